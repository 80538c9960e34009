/*
 * Lets an attendee prove they hold a ticket by typing an email and order id, by scanning a barcode
 * in BarcodeScannerFragment, or with a built-in demo pair, and offers a link to buy tickets. Each
 * successful check ends in onEventbriteResponse. That method saves the attendee to shared
 * preferences and then moves on according to the hosting activity and the isSingle flag. Instances
 * must come from newInstance so that onCreate finds both ids in the arguments.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Use {@link #newInstance(String, String)} factory method
 * to create an instance of this fragment.
 */
public class EventbriteLoginFragment extends BaseAppFragment implements EventbriteAttendeeReceiver,
         Injectable {

    /**
     * The injected ids mCurrentEventId and mAppId are passed to MainActivity, while mEventId, read
     * from the arguments, is the id sent for verification and scanning.
     */
    @EventId @Inject String mCurrentEventId;
    @AppId   @Inject String mAppId;
    /**
     * When true, and the activity is not a ModalEventActivity, onEventbriteResponse takes the
     * FlowUtils path.
     */
    @IsSingle @Inject boolean isSingle;

    @Inject ObjectMapper mMapper;
    @Inject @ForApplication SharedPreferences mSharedPreferences;
    @Inject FlowUtils mFlowUtils;
    @Inject SocialProvider mSocialProvider;

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;
    @InjectView(R.id.order_id_edit_text)
    EditText mOrderIdEditText;

    public static final String EVENT_ID = "event_id";
    /**
     * Key for the Eventbrite-side event id, which is used only to open the ticket purchase page.
     */
    public static final String EVENTBRITE_EVENT_ID = "eventbriteEventId";

    private String mEventId;
    private String mEventbriteEventId;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param eventId Flavor Event id
     *
     * @return A new instance of fragment {@link EventbriteLoginFragment}.
     */
    public static EventbriteLoginFragment newInstance(String eventId, String eventbriteEventId) {
        EventbriteLoginFragment f = new EventbriteLoginFragment();
        Bundle b = Utils.fromStringPair(EVENT_ID, eventId);
        b.putString(EVENTBRITE_EVENT_ID, eventbriteEventId);
        f.setArguments(b);
        return f;
    }

    /**
     * Required empty constructor
     */
    public EventbriteLoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
        mEventbriteEventId = getArguments().getString(EVENTBRITE_EVENT_ID);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_eventbrite_login;
    }

    @OnClick(R.id.scan_button)
    protected void scan() {
        BarcodeScannerFragment fragment =
                BarcodeScannerFragment.newInstance(mEventId);
        // The scanner casts this target to EventbriteAttendeeReceiver and later reports its result
        // through onEventbriteResponse here.
        fragment.setTargetFragment(this, 98);
        getBaseActivity().switchContent(fragment);
    }

    @OnClick(R.id.login_button)
    protected void login() {
        String email = mEmailEditText.getText().toString();
        String order = mOrderIdEditText.getText().toString();

        // A fixed demo email with an order id of the app id followed by "demo" skips the network
        // check. For app id "abc" the order must be "abcdemo". The attendee produced has only its
        // name set.
        if(email.equals("demo@company.example") && order.equals(mAppId + "demo")){
            EventbriteAttendee demo = new EventbriteAttendee();
            demo.name = "Demo";
            onEventbriteResponse(demo);
        } else {
            unsubscrubeOnDestroyView(
                    mSocialProvider.eventbriteVerifyOrder(email, order, mEventId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    new Action1<EventbriteAttendee>() {
                                        @Override
                                        public void call(EventbriteAttendee attendee) {
                                            // success
                                            onEventbriteResponse(attendee);
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable ex) {
                                            // The user sees the exception's own message, unlike
                                            // the scanner, which shows fixed text.
                                            Utils.userError(
                                                    getActivity(), ex, ex.getMessage(),
                                                    "order id verify error");
                                        }
                                    }
                            )
            );
        }
    }

    @OnClick(R.id.buy_tickets_button)
    protected void buyTickets() {
        Utils.openEventbriteBuyTicketsPage(getActivity(), mEventbriteEventId);
    }

    // eventbrite values stored into prefs and switch content

    @Override
    public void onEventbriteResponse(EventbriteAttendee attendee) {
        // save values to sharedPreferences
        attendee.saveToPrefs(mSharedPreferences, mMapper);

        // There are three exclusive outcomes after saving. A modal activity is replaced by
        // MainActivity carrying the app and event ids. A single-event app switches to the fragment
        // FlowUtils emits, passing true for both switchContent flags. Otherwise the fragment
        // closes and forwards the attendee to its target, which must implement
        // EventbriteAttendeeReceiver.
        if(getActivity() instanceof ModalEventActivity){
            Intent mainActivity = new Intent(getBaseActivity(), MainActivity.class);
            BaseAppActivity.putArgs(mainActivity, mAppId, mCurrentEventId);
            startActivity(mainActivity);
            // Finishing the modal activity leaves the newly started MainActivity as the one shown.
            getActivity().finish();
        } else if(isSingle) {
            unsubscrubeOnDestroyView(
                    mFlowUtils.loginOrCompleteProfileFragment()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<BaseAppFragment>() {
                                @Override
                                public void call(BaseAppFragment f) {
                                    getBaseActivity().switchContent(f, true, true);
                                }
                            })
            );
        } else {
            closeFragment();
            ((EventbriteAttendeeReceiver) getTargetFragment()).onEventbriteResponse(attendee);
        }
    }
}
