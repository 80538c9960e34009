/*
 * Shows one event's card (description, venue, address, header and a static map) and drives the
 * check-in button from the current event data and login state. onViewCreated combines two streams:
 * the live event-tuple list, narrowed to the tuple whose event id matches the id from the
 * arguments, and a logged-in flag from profile updates. Each combined emission redraws the card on
 * the main thread. Depending on state, the button's handler leads to login, a password or
 * Eventbrite login screen, the badge picker, or a direct check-in. The badge picker calls back
 * onBadgeSelected, and a successful check-in refreshes the tuple list, reports to KeenHelper and
 * reopens the event in MainActivity.
 */
package com.brivivel.android.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteAttendeeReceiver;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.HeaderView;
import com.squareup.picasso.Picasso;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Results from child screens come back here: a badge choice through BadgeSelectListener, an
 * Eventbrite attendee through EventbriteAttendeeReceiver, and the access-code result through
 * onEnterAccessCode.
 */
public class EventCardFragment
    extends BaseAppFragment
    implements Injectable,
               BadgesListFragment.BadgeSelectListener,
               EventbriteAttendeeReceiver {

    @InjectView(R.id.description)
    TextView description;
    @InjectView(R.id.location)
    TextView location;
    @InjectView(R.id.venue)
    TextView venue;
    @InjectView(R.id.check_in_button)
    BrivivelButton mCheckInButton;
    @InjectView(R.id.buy_tickets)
    View mBuyTicketsButton;
    @InjectView(R.id.header_view)
    HeaderView mHeaderView;
    @InjectView(R.id.mapImageView)
    ImageView staticMapImageView;

    /**
     * Filled by javax.inject injection. appId and mEventId together address the event when
     * MainActivity is opened in openEvent.
     */
    @AppId @Inject String appId;
    @ForApplication @Inject SharedPreferences mAppSharedPreferences;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject KeenHelper mKeenHelper;

    /**
     * Key under which newInstance stores the event id in the fragment's arguments.
     */
    protected static final String EVENT_ID = "eventId";
    private String mEventId;
    /**
     * Set only by onEventbriteResponse. Once it is non-null, onBadgeSelected routes the check-in
     * through Eventbrite instead of a plain badge check-in.
     */
    private EventbriteAttendee mEventbriteAttendee;

    /**
     * The id is kept in the arguments bundle rather than a field, so it survives re-creation of
     * the fragment; onCreate reads it back.
     */
    public static EventCardFragment newInstance(String eventId) {
        EventCardFragment eventCardFragment = new EventCardFragment();
        eventCardFragment.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return eventCardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every match in findEventCardTuple and every check-in request compares against or sends
        // this id.
        mEventId = getArguments().getString(EVENT_ID);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_card;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       super.onViewCreated(view, savedInstanceState);
       // Pixel radius used for the map's rounded corners.
       final int imageRadius = getResources()
           .getDimensionPixelSize(R.dimen.extra_small_margin);
       // A null profile maps to false. An error in the profile stream also becomes false instead
       // of ending the combined stream, so a profile failure shows the logged-out button states.
       Observable<Boolean> loginedObservable =
           mReactiveDataFacade
               .getProfileUpdates()
               .map((Profile p) -> p != null)
               .onErrorReturn((Throwable e) -> false);

       // Each list update is narrowed to this event's tuple. If the event is absent,
       // findEventCardTuple throws, the stream fails, and onEventCardError leaves the screen.
       Observable<EventCardTuple> eventObservable =
           mReactiveDataFacade
                   .getEventTuplesListUpdates()
                   .map(eventCardTuples ->
                       findEventCardTuple(eventCardTuples));

       // combineLatest emits only after both streams have emitted, then again whenever either
       // changes, so the whole card is redrawn on every update. The subscription is handed to
       // unsubscrubeOnDestroyView so it ends with the view.
       unsubscrubeOnDestroyView(
           Observable.combineLatest(
               eventObservable,
               loginedObservable,
               (a, b) ->
                   new Pair<EventCardTuple, Boolean>(a, b)
           )
           .observeOn(AndroidSchedulers.mainThread())
           .subscribe(tuple -> updateCheckInButton(imageRadius, tuple),
               e -> onEventCardError(e)));
    }

    /**
     * Linear scan that returns the first tuple whose event id equals mEventId. In a tuple, first
     * is the Event and second is the EventCard.
     */
    private EventCardTuple findEventCardTuple(List<EventCardTuple> eventCardTuples) {
        for (EventCardTuple eventCardTuple : eventCardTuples) {
            if (eventCardTuple.first.id.equals(mEventId)) {
                return eventCardTuple;
            }
        }
        throw new IllegalStateException("No such event");
    }

    /**
     * The order of branches sets the button state. A checked-in attendee comes first, then a
     * "date" start not yet reached, then a "date" end already passed, then logged out, then
     * attended versus not attended, each split by Eventbrite. For example, a logged-out user with
     * a future start date sees "Check in starts in …", not "Check In".
     */
    private void updateCheckInButton(int imageRadius, Pair<EventCardTuple, Boolean> tuple) {
        EventCard eventCard = tuple.first.second;
        Event event = tuple.first.first;
        Boolean logined = tuple.second;

        // Eventbrite styling and the Eventbrite access flow apply only when the card has
        // Eventbrite and its ticketing requires login; otherwise the plain blue check-in path is
        // used.
        boolean hasEventbrite = eventCard.hasEventbrite() &&
            eventCard.ticketing.settingsRequireLogin;

        Timber.d("Setup check in button");
        // The attendee's checked-in flag is read only when logged in and the attendee is non-null.
        if (logined && event.attendee != null && event.attendee.checkedIn) {
            Timber.d("isLogined && event.attendee != null && event.attendee.checkedIn");
            mCheckInButton.setText("Open event");
            mCheckInButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_action_ok));
            mCheckInButton.setBackgroundDrawableColor(
                getResources().getColor(R.color.brivivel_blue));
            mCheckInButton.setOnClickListener(EventCardFragment.this::openEventClicked);
        } else {
            Timber.d("eventCard.startCheckins: " + eventCard.startCheckins);
            Timber.d("eventCard.startCheckinsDate : " + eventCard.startCheckinsDate);
            // The start window counts only when startCheckins is exactly the string "date" and a
            // date is set. A current time strictly before the start time shows the countdown, and
            // tapping explains when check-in opens.
            if(eventCard.startCheckins != null && eventCard.startCheckinsDate != null &&
                   eventCard.startCheckins.equals("date") &&
                   System.currentTimeMillis() < eventCard.startCheckinsDate.getTime()) {
                Timber.d("checkin is not available yet...");
                mCheckInButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_action_checkin_starts_in));
                mCheckInButton.setBackgroundDrawableColor(0xFF9BCEED);
                mCheckInButton.setText("Check in starts in " +
                    Utils.getRelativeTimeSpanString(eventCard.startCheckinsDate.getTime()));
                mCheckInButton.setOnClickListener((v) ->
                    showCheckInStartsAlert(eventCard, v));
            } else if(eventCard.endCheckins != null && eventCard.endCheckinsDate != null &&
                        eventCard.endCheckins.equals("date") &&
                        System.currentTimeMillis() > eventCard.endCheckinsDate.getTime()) {
                // Reached when endCheckins is "date" and the current time is strictly after the
                // end time. At exactly the end time, check-in stays open.
                Timber.d("checkin is already closed...");
                mCheckInButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_action_checkin_closed));
                mCheckInButton.setBackgroundDrawableColor(0xFF9BCEED);
                mCheckInButton.setText("Check in is now closed");
                mCheckInButton.setOnClickListener((v) ->
                    showCheckInClosedAlert(v));
            } else if (!logined) {
                Timber.d("!isLogined");
                mCheckInButton.setText("Check In");
                mCheckInButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_action_ok));
                mCheckInButton.setBackgroundDrawableColor(
                    getResources().getColor(R.color.brivivel_blue));
                mCheckInButton.setOnClickListener((v) -> loginClicked(v));
            } else {
                Timber.d("loginned...");
                // An attended event reuses the attendee's existing badge id, captured now for the
                // click handler. That check-in skips the badge picker and is reported with
                // isFirstTime false.
                if (event.attended) {
                    Timber.d("event.attended");
                    final String badge = event.attendee.badge.id;
                    mCheckInButton.setText("Check In");

                    if (hasEventbrite) {
                        mCheckInButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_event_card_eventbrite));
                        mCheckInButton.setBackgroundDrawableColor(0xFFEE6632);
                    } else {
                        mCheckInButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_action_ok));
                        mCheckInButton.setBackgroundDrawableColor(
                            getResources().getColor(R.color.brivivel_blue));
                    }
                    mCheckInButton.setOnClickListener((v) -> checkInWithBadgeClicked(badge, v));
                } else {
                    Timber.d("not attended");
                    if (hasEventbrite) {
                        Timber.d("eventbright");
                        // Buy-tickets visibility is changed only on this path; every other path
                        // leaves it as it was.
                        mBuyTicketsButton.setVisibility(
                            eventCard.ticketing.settingsSellTickets ? View.VISIBLE : View.GONE);
                        mCheckInButton.setText("Check In");
                        mCheckInButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_event_card_eventbrite));
                        mCheckInButton.setBackgroundDrawableColor(0xFFEE6632);
                        // openEventAccess picks between the password screen and Eventbrite login,
                        // based on the card's visibility.
                        mCheckInButton.setOnClickListener(
                            (v) -> openEventAccess(eventCard, v));
                    } else {
                        Timber.d("not eventbright");
                        mCheckInButton.setText("Check In");
                        mCheckInButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_action_ok));
                        mCheckInButton.setBackgroundDrawableColor(
                            getResources().getColor(R.color.brivivel_blue));
                        mCheckInButton.setOnClickListener(
                            (v) -> onCheckInClicked(eventCard, v));
                    }
                }
            }

        }
        // The handler is attached on every path, even where the button is hidden. openBuyTickets
        // reads card.ticketing.
        mBuyTicketsButton.setOnClickListener((v) -> openBuyTickets(eventCard, v));

        Utils.setValueOrHide(eventCard.venue, venue);
        Utils.setValueOrHide(eventCard.address, location);
        // With no about text, the empty description gets padding instead.
        if (!TextUtils.isEmpty(eventCard.about)) {
            description.setText(eventCard.about);
        } else {
            int padding = getResources().getDimensionPixelSize(R.dimen.extra_small_margin);
            description.setPadding(padding, padding, padding, padding);
        }
        // Any exception from setEventCard falls back to the placeholder. When no APP_COLOR is
        // stored in the shared preferences, 0xFF249CDD is the default colour.
        try {
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderView.setEventCard(eventCard,
                mAppSharedPreferences.getInt(BaseAppActivity.APP_COLOR, 0xFF249CDD));
        } catch (Exception e) {
            mHeaderView.showPlaceholder();
        }

        // The map image is requested at the view's measured size with a scale of 2. Before the
        // view has been laid out, these measurements are 0.
        int mapWidth = staticMapImageView.getMeasuredWidth();
        int mapHeight = staticMapImageView.getMeasuredHeight();
        // The map is centred on the event's coordinates at zoom 13, with one marker at the same
        // point.
        String staticMapUrl = Utils.StatiGoogleMapBuilder
            .create(mapWidth, mapHeight, 2)
            .zoom(13)
            .center(eventCard.lat, eventCard.lng)
            .addMarker(eventCard.lat, eventCard.lng)
            .build();

        // Picasso fetches the map image, rounds its corners with imageRadius, and places it into
        // the view.
        Picasso.with(getActivity())
            .load(staticMapUrl)
            .transform(new RoundedTransformation(imageRadius, 0))
            .into(staticMapImageView);
    }

    private void openEventClicked(View view) {
        openEvent();
    }
    /**
     * The date is formatted with abbreviated names and the year shown. The dialog has a single OK
     * button with no action.
     */
    private void showCheckInStartsAlert(EventCard card, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Alert");
        builder.setMessage("This event opens for check in\non " + DateUtils.formatDateTime(getActivity(),
            card.startCheckinsDate.getTime(),
            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR));
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void showCheckInClosedAlert(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Alert");
        builder.setMessage("This event is now closed and\nno longer accepting check ins.");
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void loginClicked(View view) {
        login();
    }
    /**
     * Passes false so the report treats this as a repeat check-in.
     */
    private void checkInWithBadgeClicked(String badge, View view) {
        checkInWithBadge(badge, false);
    }
    /**
     * Protected events open the password screen with request code 31 and the Eventbrite event id.
     * Other events go straight to Eventbrite login with request code 42. setTargetFragment records
     * this fragment and the code for the opened screen.
     */
    private void openEventAccess(EventCard card, View view) {
        if (card.visibility.equals("protected")) {
            EventPasswordFragment ep = EventPasswordFragment.newInstance(card.eventCode, true, card.ticketing.eventId);
            ep.setTargetFragment(this, 31);
            getBaseActivity().switchContent(ep);
        } else {
            EventbriteLoginFragment f = EventbriteLoginFragment.newInstance(mEventId, card.ticketing.eventId);
            f.setTargetFragment(this, 42);
            getBaseActivity().switchContent(f);
        }
    }
    /**
     * The visibility test goes through Utils.nullSafe with a false default. A protected card opens
     * the password screen with no Eventbrite id; any other card opens the badge picker without
     * initial data.
     */
    private void onCheckInClicked(EventCard card, View view) {
        Boolean isProtected = Utils.nullSafe(() ->
                card.visibility.equals("protected"), false);
        if(isProtected){
            EventPasswordFragment ep = EventPasswordFragment.newInstance(card.eventCode, false, null);
            ep.setTargetFragment(this, 31);
            getBaseActivity().switchContent(ep);
        } else {
            openBadgeSelector(null);
        }
    }
    private void openBuyTickets(EventCard card, View view) {
        Utils.openEventbriteBuyTicketsPage(getBaseActivity(), card.ticketing.eventId);
    }

    /**
     * Logs the failure, shows an alert, and backs out of the card, since there is nothing to
     * display.
     */
    private void onEventCardError(Throwable e) {
        Timber.e(e, "failed to show eventCard");
        Utils.showAlert(getActivity(), "Even can not be shown");
        getBaseActivity().onBackPressed();
    }

    /**
     * This fragment is passed as the listener, so the chosen badge arrives in onBadgeSelected. A
     * non-null attendee pre-fills the picker with profile data built from it.
     */
    private void openBadgeSelector(EventbriteAttendee er) {
        BadgesListFragment fragment = BadgesListFragment.newInsance(this);
        if (er != null) {
            fragment.setInitialData(ProfileDataBundle.fromEventbriteAttendee(er));
        }
        getBaseActivity().switchContent(fragment);
    }

    private void login() {
        FlowUtils.showCreateProfileFragment(new SignupStep1Fragment(), getBaseActivity());
    }

    /**
     * Two back presses run before MainActivity is started with the app id and event id.
     */
    private void openEvent() {
        getBaseActivity().onBackPressed();
        getBaseActivity().onBackPressed();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        BaseAppActivity.putArgs(intent, appId, mEventId);
        startActivity(intent);
    }

    /**
     * isFirstTime is passed through to metaCheckin and on to the check-in report.
     */
    private void checkInWithBadge(String badgeId, boolean isFirstTime) {
        Observable<String[]> ob = mSocialProvider.checkin(mEventId, badgeId);
        metaCheckin(ob, isFirstTime);
    }

    private void checkInWithEventbrite(String badgeId, EventbriteAttendee er) {
        // Sends the attendee's email, order id and barcode, together with the badge id and event
        // id.
        Observable<String[]> ob = mSocialProvider
            .eventbriteCheckin(badgeId, er.email, er.orderId, er.barcode, mEventId);
        //Eventbrite is a first checkin
        metaCheckin(ob, true);
    }

    /**
     * Subscribing starts the request. doOnNext refreshes the tuple list before the success handler
     * runs, so the card's data updates as openEvent navigates away. Errors go to onCheckinError.
     */
    private void metaCheckin(Observable<String[]> o, boolean isFirstTime){
        o
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext((s) -> onCheckinDone(s))
            .subscribe((s) -> onCheckinSuccess(isFirstTime, s),
                (e) -> onCheckinError(e));
    }

    private void onCheckinDone(String[] b) {
        mReactiveDataFacade.updateEventTuplesList();
    }

    private void onCheckinSuccess(boolean isFirstTime, String[] b) {
        mKeenHelper.reportCheckin(mEventId, isFirstTime);
        openEvent();
    }

    /**
     * The alert is skipped when the fragment is no longer attached to an activity; the error is
     * logged either way.
     */
    private void onCheckinError( Throwable e) {
        if (getActivity() != null) {
            Utils.showAlert(getActivity(), "error: " + e.getMessage());
        }
        Timber.e(e, "error while checkin");
    }


    /**
     * With an Eventbrite attendee stored, the check-in goes through Eventbrite. Otherwise it is a
     * plain badge check-in. Both are reported as first-time.
     */
    @Override
    public void onBadgeSelected(String badgeId) {
        if (mEventbriteAttendee != null) {
            checkInWithEventbrite(badgeId, mEventbriteAttendee);
        } else {
            checkInWithBadge(badgeId, true);
        }
    }

    @Override
    public void onEventbriteResponse(EventbriteAttendee response) {
        mEventbriteAttendee = response;
        openBadgeSelector(mEventbriteAttendee);
    }

    @Override
    public String getTitle(Context context) {
        return "About Event";
    }

    /**
     * An Eventbrite event goes on to Eventbrite login with request code 42. Any other event goes
     * straight to the badge picker.
     */
    public void onEnterAccessCode(boolean isEventbright, String eventbriteId){
        if(isEventbright){
            EventbriteLoginFragment f =
                    EventbriteLoginFragment.newInstance(mEventId, eventbriteId);
            f.setTargetFragment(EventCardFragment.this, 42);
            getBaseActivity().switchContent(f);
        } else {
            openBadgeSelector(null);
        }
    }

}
