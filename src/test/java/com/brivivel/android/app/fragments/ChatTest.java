package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.fragments.PeopleChatScreens.await;
import static com.brivivel.android.app.fragments.PeopleChatScreens.child;
import static com.brivivel.android.app.fragments.PeopleChatScreens.content;
import static com.brivivel.android.app.fragments.PeopleChatScreens.idle;
import static com.brivivel.android.app.fragments.PeopleChatScreens.logIn;
import static com.brivivel.android.app.fragments.PeopleChatScreens.openMenu;
import static com.brivivel.android.app.fragments.PeopleChatScreens.rows;
import static com.brivivel.android.app.fragments.PeopleChatScreens.social;
import static com.brivivel.android.app.fragments.PeopleChatScreens.startSocialApp;
import static com.brivivel.android.app.fragments.PeopleChatScreens.tapRow;
import static com.brivivel.android.app.fragments.PeopleChatScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * Private messages: the conversations under People, a conversation's thread, sending, reading and
 * clearing it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ChatTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws IOException {
        mServer = StandInServer.startForApp();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void aConversationOpensItsThreadWhichSendsAndIsMarkedRead() {
        MainActivity main = startSocialApp(true);
        logIn(main, "ada@example.org", "lovelace1815");

        ListView conversations = openMessages(main);
        waitUntil(() -> conversations.getAdapter().getCount() == 1);
        // Grace's two messages make one conversation, with the newest message, not read yet
        assertEquals(Arrays.asList("Grace Hopper | Sure, they are on the timeline."),
                rows(conversations));
        assertEquals(View.VISIBLE, newMark(conversations));

        tapRow(conversations, "Grace Hopper");
        waitUntil(() -> content(main) instanceof ChatFragment);
        assertEquals("Grace Hopper", main.getActionBar().getTitle());
        View chat = content(main).getView();
        ListView thread = (ListView) chat.findViewById(R.id.listView);
        waitUntil(() -> thread.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Could you share your slides?", "Sure, they are on the timeline."), rows(thread));

        TextView text = (TextView) chat.findViewById(R.id.messageEditText);
        text.setText("See you at the coffee bar");
        chat.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> thread.getAdapter().getCount() == 3);
        assertEquals("See you at the coffee bar", rows(thread).get(2));
        assertEquals("", text.getText().toString());
        Message sent = await(social(main).chatFetch(null)).items.get(0);
        assertEquals("See you at the coffee bar", sent.entry.text);
        assertEquals("b-grace", sent.entry.toBadge.id);

        // the thread was read up to its newest message, here and on the server
        waitUntil(() -> mServer.log().contains("POST /v4/rpc briefcase.save 200"));
        ChatReadBriefcase read = main.getBriefcaseHelper().getBriefcasesByType(ChatReadBriefcase.class).get(0);
        assertEquals(sent.id, read.attrs.last);
        main.onBackPressed();
        ListView after = openedMessages(main);
        waitUntil(() -> rows(after).equals(Arrays.asList("Grace Hopper | See you at the coffee bar")));
        assertEquals(View.GONE, newMark(after));
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        MainActivity main = startSocialApp(true);
        logIn(main, "ada@example.org", "lovelace1815");
        tapRow(openMessages(main), "Grace Hopper");
        waitUntil(() -> content(main) instanceof ChatFragment);
        View chat = content(main).getView();

        ((TextView) chat.findViewById(R.id.messageEditText)).setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        idle();

        assertEquals("Message is empty", ShadowToast.getTextOfLatestToast());
        assertEquals("   ", ((TextView) chat.findViewById(R.id.messageEditText)).getText().toString());
        assertFalse(mServer.log().toString().contains("chat.send"));
    }

    @Test
    public void clearingAThreadHidesTheConversationUntilANewerMessage() {
        MainActivity main = startSocialApp(true);
        logIn(main, "ada@example.org", "lovelace1815");
        tapRow(openMessages(main), "Grace Hopper");
        waitUntil(() -> content(main) instanceof ChatFragment);
        ListView thread = (ListView) content(main).getView().findViewById(R.id.listView);
        waitUntil(() -> thread.getAdapter().getCount() == 2);

        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.chat_clear).isVisible());
        shadowOf(main).clickMenuItem(R.id.chat_clear);
        idle();
        assertEquals(0, thread.getAdapter().getCount());
        assertEquals(View.VISIBLE, content(main).getView().findViewById(R.id.empty).getVisibility());
        main.onBackPressed();
        ListView conversations = openedMessages(main);
        // the list takes taps once the conversations have come
        waitUntil(() -> conversations.getOnItemClickListener() != null);
        assertEquals(0, conversations.getAdapter().getCount());
        View empty = child(content(main), ConverstationsFragment.class).getView().findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // a new message from Grace's profile brings the conversation back, with only that message
        content(main).getView().findViewById(R.id.attendees_tab_text_view).performClick();
        ListView attendees = (ListView) child(content(main), AttendeeFragment.class).getView().findViewById(R.id.list);
        tapRow(attendees, "Grace Hopper");
        waitUntil(() -> content(main) instanceof AttendeeActivityFragment);
        View sendButton = content(main).getView().findViewById(R.id.send_message_button);
        waitUntil(sendButton::isShown);
        sendButton.performClick();
        waitUntil(() -> content(main) instanceof ChatFragment);
        View chat = content(main).getView();
        ListView newThread = (ListView) chat.findViewById(R.id.listView);
        idle();
        assertEquals(0, newThread.getAdapter().getCount());
        ((TextView) chat.findViewById(R.id.messageEditText)).setText("Coffee at eleven?");
        chat.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> newThread.getAdapter().getCount() == 1);
        main.onBackPressed();
        waitUntil(() -> content(main) instanceof AttendeeActivityFragment);
        main.onBackPressed();
        ListView back = openMessages(main);
        waitUntil(() -> rows(back).equals(Arrays.asList("Grace Hopper | Coffee at eleven?")));
    }

    /** People, then its Messages tab. */
    private static ListView openMessages(MainActivity main) {
        if (!(content(main) instanceof PeopleFragment)) {
            openMenu(main, "People");
        }
        return openedMessages(main);
    }

    private static ListView openedMessages(MainActivity main) {
        waitUntil(() -> content(main) instanceof PeopleFragment && content(main).getView() != null);
        content(main).getView().findViewById(R.id.messages_tab_text_view).performClick();
        idle();
        ListView list = (ListView) child(content(main), ConverstationsFragment.class).getView().findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static int newMark(ListView conversations) {
        return conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.new_messages).getVisibility();
    }
}
