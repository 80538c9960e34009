/*
 * Robolectric tests of private messages, with the server started before each test and stopped
 * after it. Each test starts the app and logs in as Ada. It then reaches a chat through People's
 * Messages tab (openMessages) or through an attendee's profile (chatFromProfile); both go through
 * people(), which opens People from the menu only when it is not already shown. The checks cover
 * the conversation and thread rows, adapter counts, the local ChatReadBriefcase entry and exact
 * lines of the server log. back presses back and then runs posted work, so the screen after it can
 * be checked at once.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.alertMessage;
import static com.brivivel.android.app.Screens.await;
import static com.brivivel.android.app.Screens.child;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.idle;
import static com.brivivel.android.app.Screens.logInFromMenu;
import static com.brivivel.android.app.Screens.openMenu;
import static com.brivivel.android.app.Screens.rowsButTimes;
import static com.brivivel.android.app.Screens.socialProvider;
import static com.brivivel.android.app.Screens.startApp;
import static com.brivivel.android.app.Screens.tapRow;
import static com.brivivel.android.app.Screens.type;
import static com.brivivel.android.app.Screens.waitForRows;
import static com.brivivel.android.app.Screens.waitForToast;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        MainActivity main = startApp(true, true);
        logInFromMenu(main, "ada@example.org", "lovelace1815");

        ListView conversations = openMessages(main);
        // Grace's two messages make one conversation, with the newest message, not read yet
        waitForRows(conversations, "Grace Hopper | Sure, they are on the timeline.");
        // The conversation is still unread, so the first row's new-messages mark is visible.
        assertEquals(View.VISIBLE, newMark(conversations));

        tapRow(conversations, "Grace Hopper");
        View chat = content(main, ChatFragment.class).getView();
        assertEquals("Grace Hopper", main.getActionBar().getTitle());
        ListView thread = (ListView) chat.findViewById(R.id.listView);
        waitForRows(thread, "Could you share your slides?", "Sure, they are on the timeline.");

        type(main, R.id.messageEditText, "See you at the coffee bar");
        click(main, R.id.sendButton);
        // The sent message appears as a third row after the two seeded ones.
        waitUntil(() -> thread.getAdapter().getCount() == 3);
        assertEquals("See you at the coffee bar", rowsButTimes(thread).get(2));
        assertEquals("", ((TextView) chat.findViewById(R.id.messageEditText)).getText().toString());
        // The test relies on the first item of the server's chat list being the message just sent.
        Message sent = await(socialProvider(main).chatFetch(null)).items.get(0);
        assertEquals("See you at the coffee bar", sent.entry.text);
        assertEquals("b-grace", sent.entry.toBadge.id);

        // the thread was read up to its newest message, here and on the server
        waitUntil(() -> sent.id.equals(main.getBriefcaseHelper()
                .getBriefcasesByType(ChatReadBriefcase.class).get(0).attrs.last));
        // The read marker also reached the server through a successful briefcase.save.
        waitUntil(() -> mServer.log().contains("POST /v4/rpc briefcase.save 200"));
        back(main);
        ListView after = openMessages(main);
        waitForRows(after, "Grace Hopper | See you at the coffee bar");
        assertEquals(View.GONE, newMark(after));
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        MainActivity main = startApp(true, true);
        logInFromMenu(main, "ada@example.org", "lovelace1815");
        tapRow(openMessages(main), "Grace Hopper");
        View chat = content(main, ChatFragment.class).getView();

        // A whitespace-only message counts as empty: a toast is shown, the text stays in the field
        // and no chat.send is logged.
        type(main, R.id.messageEditText, "   ");
        click(main, R.id.sendButton);

        waitForToast("Message is empty");
        assertEquals("   ", ((TextView) chat.findViewById(R.id.messageEditText)).getText().toString());
        assertFalse(mServer.log().toString().contains("chat.send"));
    }

    @Test
    public void clearingAThreadHidesTheConversationUntilANewerMessage() {
        MainActivity main = startApp(true, true);
        logInFromMenu(main, "ada@example.org", "lovelace1815");
        tapRow(openMessages(main), "Grace Hopper");
        ListView thread = (ListView) content(main, ChatFragment.class).getView().findViewById(R.id.listView);
        waitUntil(() -> thread.getAdapter().getCount() == 2);

        // The clear item may not exist until the options menu is built, so the null check comes
        // before isVisible.
        waitUntil(() -> shadowOf(main).getOptionsMenu().findItem(R.id.chat_clear) != null
                && shadowOf(main).getOptionsMenu().findItem(R.id.chat_clear).isVisible());
        shadowOf(main).clickMenuItem(R.id.chat_clear);
        idle();
        assertEquals(0, thread.getAdapter().getCount());
        assertEquals(View.VISIBLE, content(main).getView().findViewById(R.id.empty).getVisibility());
        back(main);
        ListView conversations = openMessages(main);
        // the list takes taps once the conversations have come
        waitUntil(() -> conversations.getOnItemClickListener() != null);
        assertEquals(0, conversations.getAdapter().getCount());
        View empty = child(content(main), ConverstationsFragment.class).getView().findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // a new message from Grace's profile brings the conversation back, with only that message
        View chat = chatFromProfile(main, "Grace Hopper");
        ListView newThread = (ListView) chat.findViewById(R.id.listView);
        idle();
        // Messages before the clear stay hidden, so the reopened thread starts empty.
        assertEquals(0, newThread.getAdapter().getCount());
        type(main, R.id.messageEditText, "Coffee at eleven?");
        click(main, R.id.sendButton);
        waitUntil(() -> newThread.getAdapter().getCount() == 1);
        back(main);
        // The chat was opened from Grace's profile, so back returns to that profile before a
        // second back leaves it.
        assertTrue(content(main) instanceof AttendeeActivityFragment);
        back(main);
        waitForRows(openMessages(main), "Grace Hopper | Coffee at eleven?");
    }

    @Test
    public void aMessageThatTheServerRefusesIsReportedAndTheChatGoesOn() {
        MainActivity main = startApp(true, true);
        logInFromMenu(main, "ada@example.org", "lovelace1815");
        // Alan has turned his private messages off
        View chat = chatFromProfile(main, "Alan Turing");
        ListView thread = (ListView) chat.findViewById(R.id.listView);

        type(main, R.id.messageEditText, "A game of chess at lunch?");
        click(main, R.id.sendButton);
        // The server answers chat.send with error -32004 for Alan, and the app reports it in an
        // alert.
        assertEquals("Can not send message", alertMessage());

        // the chat stays, without the message, and answers the next one as well
        assertSame(chat, content(main).getView());
        assertEquals(0, thread.getAdapter().getCount());
        type(main, R.id.messageEditText, "Or tomorrow?");
        click(main, R.id.sendButton);
        assertEquals("Can not send message", alertMessage());
        // Two identical error lines show both attempts reached the server.
        assertEquals(2, Collections.frequency(mServer.log(), "POST /v4/rpc chat.send error -32004"));
    }

    /** People, opened from the left menu unless it shows. */
    private static View people(MainActivity main) {
        if (!(content(main) instanceof PeopleFragment)) {
            openMenu(main, "People");
        }
        return content(main, PeopleFragment.class).getView();
    }

    /** People's Messages tab: the list of conversations. */
    private static ListView openMessages(MainActivity main) {
        click(people(main).findViewById(R.id.messages_tab_text_view));
        // The conversations list sits in a fragment nested inside People, so child looks it up
        // under the content fragment.
        return (ListView) child(content(main), ConverstationsFragment.class).getView().findViewById(R.id.list);
    }

    /** The chat that Send message opens on the profile of the attendee, from People's attendees tab. */
    private static View chatFromProfile(MainActivity main, String name) {
        click(people(main).findViewById(R.id.attendees_tab_text_view));
        tapRow((ListView) child(content(main), AttendeeFragment.class).getView().findViewById(R.id.list), name);
        View send = content(main, AttendeeActivityFragment.class).getView().findViewById(R.id.send_message_button);
        // the button opens a chat once the profile has come: rx's click stream then replaced
        // the listener that ButterKnife bound
        waitUntil(() -> shadowOf(send).getOnClickListener().getClass().getName().startsWith("rx."));
        // Clicking before the listener changed would hit the listener bound first, not the one
        // that opens the chat.
        click(send);
        return content(main, ChatFragment.class).getView();
    }

    /** The back key, and what it posts. */
    private static void back(MainActivity main) {
        main.onBackPressed();
        idle();
    }

    private static int newMark(ListView conversations) {
        // Builds a fresh view for row 0 from the adapter instead of reading a laid-out child, so
        // the mark can be read without a layout pass.
        return conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.new_messages).getVisibility();
    }
}
