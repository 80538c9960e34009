/*
 * Shows a chat between the user's badge and an opponent badge, backed by the facade's conversation
 * stream for the opponent. Each new message list replaces the adapter contents and is marked read
 * by saving a ChatReadBriefcase both locally and through SocialProvider. While the fragment is
 * resumed, a 10-second timer passes a range of message IDs around the visible rows to updateChat.
 * Pull-to-refresh asks for 30 messages keyed on the first adapter item. Sending posts the text,
 * puts the new message at position 0, then calls updateChat again. The fragment instance is
 * retained across configuration changes, and its arguments come only from newInstance.
 */
package com.brivivel.android.app.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.ChatAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.briefcase.ChatClearBriefcase;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class ChatFragment extends BaseAppFragment implements Injectable {
    private static final String PARAM_BADGE_ID = "ChatFragment.PARAM_BADGE_ID";
    private static final String PARAM_MY_BADGE_ID = "ChatFragment.PARAM_MY_BADGE_ID";
    private static final String PARAM_NAME = "ChatFragment.PARAM_NAME";

    @Inject
    protected SocialProvider mSocialProvider;
    @Inject
    protected ObjectMapper mMapper;
    @Inject
    protected ReactiveDataFacade mReactiveDataFacade;
    @Inject
    KeenHelper mKeenHelper;

    private String mOponentBadgeId;
    private String mMyBadgeId;
    private String mName;

    @InjectView(R.id.listView)
    protected ListView mListView;
    @InjectView(R.id.messageEditText)
    protected EditText messageEditText;
    @InjectView(R.id.empty)
    protected View mEmptyView;
    @InjectView(R.id.swipe_layout)
    protected SwipeRefreshLayout mSwipeLayout;

    private ChatAdapter mAdapter;

    private NotificationManager mNotificationManager;

    /**
     * The three values are read back in onCreate; a fragment built without this factory has no
     * arguments to read.
     */
    public static ChatFragment newInstance(String oponentBadgeId, String myBadgeId, String name) {
        Bundle args = new Bundle();
        args.putString(PARAM_BADGE_ID, oponentBadgeId);
        args.putString(PARAM_MY_BADGE_ID, myBadgeId);
        args.putString(PARAM_NAME, name);
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(args);
        return chatFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_chat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields and skips onCreate when the activity is recreated,
        // so the argument reads and title setup below run once per instance.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mOponentBadgeId = getArguments().getString(PARAM_BADGE_ID);
        mMyBadgeId = getArguments().getString(PARAM_MY_BADGE_ID);
        mName = getArguments().getString(PARAM_NAME);

        getBaseActivity().setupTitle(this);

        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(mMyBadgeId);
    }

    private void initializeViews(String myBadgeId) {
        // Conversation updates are keyed by the opponent badge only; the user's badge goes to the
        // adapter so it can tell the two sides apart.
        Observable<List<Message>> messageObservable = mReactiveDataFacade.getConversationUpdates(mOponentBadgeId);
        messageObservable = messageObservable.observeOn(AndroidSchedulers.mainThread());

        mAdapter = new ChatAdapter(getActivity(), myBadgeId);
        mListView.setAdapter(mAdapter);

        // Shows the empty view when the adapter has no messages and hides it otherwise, on every
        // data change.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mAdapter.getCount() != 0) {
                    mEmptyView.setVisibility(View.GONE);
                }else{
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        // distinctUntilChanged skips lists equal to the previous one, so a repeated list triggers
        // no swap and no read marking.
        unsubscrubeOnDestroyView(
                messageObservable
                        .distinctUntilChanged()
                        .subscribe(
                                list -> {
                                    mAdapter.swap(list);
                                    markRead(list);
                                }
                        )
        );

        // A separate subscription stops the spinner on every emission, including ones the
        // subscription above filters out as duplicates.
        unsubscrubeOnDestroyView(messageObservable.subscribe(list -> mSwipeLayout.setRefreshing(false)));

        mSwipeLayout.setOnRefreshListener(() -> {
            // firstId stays null when the list is empty; otherwise it is the ID of the message at
            // position 0.
            String firstId = null;
            int count = mAdapter.getCount();
            if (count > 0) {
                firstId = mAdapter.getItem(0).id;
            }
            mReactiveDataFacade.updateChat(null, firstId, 30)
                    .observeOn(AndroidSchedulers.mainThread())
                    .finallyDo(() -> mSwipeLayout.setRefreshing(false))
                    .subscribe(
                            ok -> {

                            },
                            ex -> {
                                Timber.e(ex, "chat load older fail");
                                Utils.showAlert(getActivity(), "Loading error");
                            });
        });
        mSwipeLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every 10 seconds, refresh the messages around the visible part of the list, read on the
        // main thread
        unsubscrubeOnPause(
                Observable.timer(0, 10, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> {
                            // Header rows are removed from the positions so they index the
                            // adapter, and a negative start is clamped to 0.
                            int firstDisplayedPos = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
                            firstDisplayedPos = Math.max(0, firstDisplayedPos);
                            int lastDisplayedPos = mListView.getLastVisiblePosition() - mListView.getHeaderViewsCount();
                            // The window is extended past the last visible row by the visible
                            // span, then capped at the last adapter item. Example: first 2, last
                            // 6, no headers gives 6+4=10; with 8 messages it is capped at 7.
                            lastDisplayedPos = lastDisplayedPos + lastDisplayedPos - firstDisplayedPos;
                            lastDisplayedPos = Math.min(lastDisplayedPos, mAdapter.getCount() - 1);
                            if (firstDisplayedPos >= 0 && lastDisplayedPos >= firstDisplayedPos) {
                                String firstId;
                                // When the window reaches the last adapter item, firstId is null;
                                // in the example above, firstId is null and lastId is the ID at
                                // position 2.
                                if (lastDisplayedPos == mAdapter.getCount() - 1) {
                                    firstId = null;
                                } else {
                                    firstId = mAdapter.getItem(lastDisplayedPos).id;
                                }
                                String lastId = mAdapter.getItem(firstDisplayedPos).id;

                                mReactiveDataFacade.updateChat(firstId, lastId, -1);
                            }
                        })

        );
    }

    private void markRead(List<Message> msgs) {
        // Empty lists have no maximum, and lists that arrive while the fragment is paused are not
        // marked read.
        if (msgs.size() < 1 || !isResumed()) {
            return;
        }
        // Collections.max uses the natural ordering of Message to pick the message recorded as
        // read.
        Message maxMessage = Collections.max(msgs);
        // Clears the chat notification tagged with the opponent badge ID.
        mNotificationManager.cancel(mOponentBadgeId, GcmIntentService.CHAT_NOTIFICATION_ID);

        // The entry is saved locally first, then sent through SocialProvider; a failed send is
        // only logged.
        ChatReadBriefcase briefcaseEntry = new ChatReadBriefcase(maxMessage.getId(), mOponentBadgeId, mMyBadgeId);
        getBaseActivity().getBriefcaseHelper().saveLocal(briefcaseEntry);

        mSocialProvider.briefcaseSave(briefcaseEntry)
                .subscribe(
                        ok -> {

                        },
                        ex -> {
                            Timber.e(ex, "caht read briefcase save failed");
                        });
    }

    @OnClick(R.id.sendButton)
    public void send() {

        String message = messageEditText.getText().toString();
        // Text that is only whitespace is refused with a toast, but a non-empty message is sent
        // untrimmed.
        if (TextUtils.isEmpty(message.trim())) {
            Toast.makeText(getActivity(), "Message is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        unsubscrubeOnDestroyView(
                mSocialProvider.chatSend(mMyBadgeId, mOponentBadgeId, message)
                        .map(messageIdAndRev -> new Message(messageIdAndRev[0], message, mMyBadgeId))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(msg -> {
                            mKeenHelper.reportChatSend(msg.id);
                            List<Message> list;
                            // An empty adapter gets a fresh list; otherwise the adapter's own list
                            // gets the new message.
                            if (mAdapter.getCount() == 0) {
                                list = new ArrayList<>();
                            } else {
                                list = mAdapter.getItems();
                            }
                            // Position 0 is where a message the user just sent goes.
                            list.add(0, msg);
                            mAdapter.swap(list);
                            mReactiveDataFacade.updateChat(null, msg.getId(), -1);
                        }, ex -> Utils.userError(getActivity(), ex, "Can not send message", "chat send error"))

        );
        // The input is cleared right after the send starts, so it is cleared whether or not the
        // send succeeds.
        messageEditText.setText(null);
    }

    @Override
    public String getTitle(Context context) {
        return mName;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.chat_clear) {
            // Records the item at the last adapter position in a local ChatClearBriefcase, then
            // empties the adapter. An empty chat saves nothing, but the item is still reported as
            // handled.
            if (mAdapter.getCount() > 0) {
                Message m = mAdapter.getItem(mAdapter.getCount() - 1);
                getBaseActivity().getBriefcaseHelper().saveLocal(new ChatClearBriefcase(mOponentBadgeId, m.id, mMyBadgeId));
                mAdapter.swap(Collections.<Message>emptyList());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
