/*
 * Shows the user's private conversations as a list with one row per other party, each row holding
 * the newest message exchanged with that party. onCreate caches the user's own badge ids.
 * onViewCreated builds the adapter once those ids arrive, then combines them with the briefcase
 * stream and chat updates, so a change in any of them rebuilds the list. Messages are grouped by
 * the other side's badge and reduced to the newest one, which is dropped when a clear briefcase
 * for that badge names its id. Pull-to-refresh requests chat and badge updates together, and
 * tapping a row opens the chat with that party.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.ChatClearBriefcase;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.GroupedObservable;

import timber.log.Timber;

public class ConverstationsFragment extends BaseAppFragment implements Injectable, SwipeRefreshLayout.OnRefreshListener {
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @InjectView(R.id.swipe_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.list)
    protected ListView mListView;
    @InjectView(R.id.empty)
    View mEmptyView;
    private ConversationsAdapter mAdapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_conversations;
    }

    /**
     * Binds one Message per row. myIds tells which side of a message is the user. newMessagesMap
     * maps an opponent badge id to the last-read message id taken from ChatReadBriefcase entries.
     * The map is read only once, in the constructor, so later read markers show up only in a new
     * adapter.
     */
    public static class ConversationsAdapter extends ImmutableListCustomViewAdapter<Message, ConversationsAdapter.ViewHolder> {
        private Set<String> myIds;
        private Map<String, String> newMessagesMap;

        public ConversationsAdapter(Context context, List<String> myIds, BriefcaseHelper briefcaseHelper) {
            super(context, R.layout.adapter_item_chat, ViewHolder.class);
            this.myIds = new HashSet<>(myIds);
            this.newMessagesMap = new HashMap<>();

            // When two briefcases name the same badge, the one visited later overwrites the
            // earlier entry.
            briefcaseHelper.forEach(ChatReadBriefcase.class, briefcase -> {
                newMessagesMap.put(
                        briefcase.attrs.badge,
                        briefcase.attrs.last);
            });
        }

        @Override
        protected void bindView(ViewHolder holder, Message item, int position, View view, ViewGroup viewGroup) {
            // Each stored marker becomes a line break, so a multi-part message shows one part per
            // line.
            holder.message.setText(
                    item.entry.text.replaceAll("<!-- next message --!>", "\n"));

            holder.author.setText(
                    getOponent(item).attrs.name
            );

            holder.date.setText(Utils.getRelativeTimeSpanString(item.entry.createdAt.getTime()));


            // A missing read marker counts as unread. Otherwise the row is new only when the
            // marker id sorts before this message id as a string; for example, marker "a5" and
            // message "a7" give a negative compareTo, so the indicator is shown.
            String lastMsg = newMessagesMap.get(getOponent(item).id);
            boolean hasNew = lastMsg == null
                    || lastMsg.compareTo(item.id) < 0;
            holder.newMessagesView.setVisibility(hasNew ? View.VISIBLE : View.GONE);

            // With an empty icon no load is started and the row shows the placeholder, not the
            // image a recycled row had.
            if (TextUtils.isEmpty(getOponent(item).attrs.icon)) {
                Picasso.with(getContext()).cancelRequest(holder.iconView);
                holder.iconView.setImageResource(R.drawable.no_avatar);
            } else {
                // The rounded corner radius is round_radius minus the border width, and
                // event_icon_border is passed as the border itself.
                Picasso.with(getContext())
                        .load(getOponent(item).attrs.icon)
                        .fit()
                        .transform(new RoundedTransformation(getContext().getResources().getDimensionPixelSize(R.dimen.round_radius) - getContext().getResources().getDimensionPixelSize(R.dimen.event_icon_border), getContext().getResources().getDimensionPixelSize(R.dimen.event_icon_border)))
                        .error(R.drawable.no_avatar)
                        .placeholder(R.drawable.no_avatar)
                        .into(holder.iconView);
            }
        }

        /**
         * If the recipient is one of the user's badges, the opponent is the sender; otherwise it
         * is the recipient. A message between two of the user's own badges therefore yields the
         * sender.
         */
        public Badge getOponent(Message message) {
            return myIds.contains(message.entry.toBadge.id)
                    ? message.entry.fromBadge
                    : message.entry.toBadge;
        }

        /**
         * Fields are filled by view injection using the ids of the adapter_item_chat row layout.
         */
        public static class ViewHolder {
            @InjectView(R.id.name)
            TextView author;
            @InjectView(R.id.date)
            TextView date;
            @InjectView(R.id.message)
            TextView message;
            @InjectView(R.id.icon_image_view)
            ImageView iconView;
            @InjectView(R.id.new_messages)
            View newMessagesView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // first() takes only the first badge list. It is flattened into single badges, mapped to
        // ids and collected again. cache() lets each later subscriber in onViewCreated share one
        // upstream subscription and receive the same replayed list.
        myBadgeIds = mReactiveDataFacade.getMyBadgesUpdates().first()
                .lift(new FlattenOperator<>())
                .map(ConverstationsFragment::getBadgeId)
                .toList()
                .cache();
    }

    private static String getBadgeId(Badge badge) {
        return badge.id;
    }

    /**
     * Looks only at the first ChatClearBriefcase for this badge and ignores any later ones. The
     * result is true only when that entry's version equals the given message id; for example, a
     * clear at "m3" hides a conversation whose newest message is "m3", and a new "m4" makes it
     * visible again.
     */
    private boolean isCleared(String badgeId, String version, List<Briefcase> briefcases) {
        String lastClear = null;

        for (Briefcase briefcase: briefcases) {
            if (briefcase instanceof ChatClearBriefcase) {
                ChatClearBriefcase cb = (ChatClearBriefcase) briefcase;
                if (cb.getBadgeId().equals(badgeId)) {
                    lastClear = cb.attrs.version;
                    break;
                }
            }
        }

        return lastClear != null && lastClear.equals(version);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green, R.color.appearance_yellow, R.color.appearance_red);

        // The adapter must exist before message lists arrive; it is built from the same cached id
        // list that feeds latestMessages below.
        unsubscrubeOnDestroyView(
                myBadgeIds.first()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onBadgeIdsLoaded, ConverstationsFragment::onBadgesError));

        // combineLatest emits a new pair whenever either the id list or the briefcases change.
        // switchMap then drops the chat subscription made for the previous pair, so only lists
        // built from the newest pair reach the UI.
        Observable<List<Message>> latestMessages =
                Observable.combineLatest(
                        myBadgeIds,
                        getBaseActivity().getBriefcaseHelper().getBriefcaseObservable(),

                        Pair::new)
                        .switchMap(this::createMessagesObservable);

        unsubscrubeOnDestroyView(
                latestMessages
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onLatestMessages,
                                this::onConversationsError));
    }

    private Observable<List<Message>> createMessagesObservable(Pair<List<String>, List<Briefcase>> pair) {
        List<String> ids = pair.first;
        List<Briefcase> briefcases = pair.second;
        Observable<List<Message>> storedConversations = mReactiveDataFacade.getChatUpdates();
        return storedConversations
                .switchMap(messages -> buildLatestMessages(ids, briefcases, messages));
    }

    /**
     * For example, A (time 1, opponent x), B (time 3, opponent y) and C (time 2, opponent x) form
     * groups x {A, C} and y {B}. These reduce to C and B and are emitted in the order their groups
     * first appeared, giving [C, B] before cleared rows are filtered out.
     */
    private Observable<List<Message>> buildLatestMessages(
            List<String> myBadgeIds, List<Briefcase> briefcases, List<Message> conversations) {

        return
                Observable.from(conversations)
                .groupBy(message -> getOponentId(myBadgeIds, message))
                .map(ConverstationsFragment::reduceToLatest)
                .concatMap(ConverstationsFragment::identity) // select a Message form a reduce observable
                .filter(message -> isNotCleared(myBadgeIds, briefcases, message))
                .toList();
    }

    private Boolean isNotCleared(List<String> myBadgeIds, List<Briefcase> briefcases, Message message) {
        return !isCleared(getOponent(message, myBadgeIds).id, message.id, briefcases);
    }

    private static Observable<Message> identity(Observable<Message> obs) {
        return obs;
    }

    private static Observable<Message> reduceToLatest(GroupedObservable<String,Message> actorMessages) {
        return actorMessages.reduce(ConverstationsFragment::newerMessage);
    }

    /**
     * On equal timestamps m2 wins, so the later message in list order is kept.
     */
    private static Message newerMessage(Message m1, Message m2) {
        return (m1.entry.createdAt.getTime() > m2.entry.createdAt.getTime()) ? m1 : m2;
    }

    private static String getOponentId(List<String> myBadgeIds, Message message) {
        return getOponent(message, myBadgeIds).id;
    }
    /**
     * Applies the same rule as the adapter's getOponent, but works on a list of ids so the static
     * stream code can call it before an adapter exists.
     */
    public static Badge getOponent(Message message, List<String> myBadgeIds) {
        return myBadgeIds.contains(message.entry.toBadge.id)
                    ? message.entry.fromBadge
                    : message.entry.toBadge;
    }


    /**
     * The read markers are captured from the briefcase helper at this moment. The list switches to
     * the empty view whenever the adapter reports zero items.
     */
    private void onBadgeIdsLoaded(List ids) {
        mAdapter = new ConversationsAdapter(
                getActivity(),
                ids,
                getBaseActivity().getBriefcaseHelper());

        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);

        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mAdapter.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private static void onBadgesError(Throwable ex) {
        Timber.e(ex, "Error while badges");
    }

    private void onLatestMessages(List conversations) {
        // The whole item list is replaced on every emission, and the click listener is set again
        // each time.
        mAdapter.swap(conversations);
        mListView.setOnItemClickListener(this::onConversationClick);
    }

    private void onConversationClick(AdapterView<?> parent, View view, int position, long id) {
        Message m = mAdapter.getItem(position);
        String oponentId = mAdapter.getOponent(m).id;
        String myBadgeId = m.entry.fromBadge.id.equals(oponentId)
                ? m.entry.toBadge.id // my badge is the side of the message that is not the opponent
                : m.entry.fromBadge.id;
        String hisName = mAdapter.getOponent(m).attrs.name;
        // ChatFragment receives the opponent id, the user's own badge id and the opponent's
        // display name.
        getBaseActivity().switchContent(ChatFragment.newInstance(oponentId, myBadgeId, hisName));
    }

    private void onConversationsError(Throwable ex) {
        Utils.showAlert(getActivity(), ex.getLocalizedMessage());
        Timber.e(ex, "conversations error");
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);

        // zip emits only after both updates have produced an item. Success and error both stop the
        // spinner, and the subscription ends when the view is destroyed.
        unsubscrubeOnDestroyView(
                Observable.zip(
                    mReactiveDataFacade.updateChat(null, null, -1),
                    mReactiveDataFacade.updateMyBadges(),
                    Pair::new)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUpdateSuccess, this::onUpdateError)
        );

    }

    private void onUpdateSuccess(Pair result) {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void onUpdateError(Throwable ex) {
        mSwipeRefreshLayout.setRefreshing(false);
        Utils.showAlert(getActivity(), "Error: Can not load conversations");
        Timber.e(ex, "conversation update error");
    }


    /**
     * Assigned in onCreate and subscribed to in onViewCreated, so onCreate must run first.
     */
    private Observable<List<String>> myBadgeIds;


    public static ConverstationsFragment newInstance() {
        return new ConverstationsFragment();
    }


    @Override
    public String getTitle(Context context) {
        return "Private Messages";
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }
}
