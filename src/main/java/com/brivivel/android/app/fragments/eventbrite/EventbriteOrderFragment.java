/*
 * Collects an email and order id, verifies them for the event through SocialProvider, and returns
 * the matching attendee to the target fragment. The progress layout covers the form while the
 * request runs. A failed check leaves the fragment open with an error shown so the user can
 * correct the fields. The fragment holds no state beyond the event id read from its arguments.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.os.Bundle;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Use {@link #newInstance(String)} to start fragment
 */
public class EventbriteOrderFragment extends BaseAppFragment implements Injectable {

    /**
     * The key is private, so the event id can only arrive through newInstance.
     */
    private static final String EVENT_ID = "eventId";

    @InjectView(R.id.email_edit_text)
    EditText emailEditText;

    @InjectView(R.id.order_id_edit_text)
    EditText orderEditText;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @Inject
    SocialProvider mSocialProvider;


    /**
     * Event id from the arguments, sent with the typed email and order id for verification.
     */
    private String mEventId;

    /**
     * Factory. The result is delivered to the target fragment, which must implement
     * {@link com.brivivel.android.app.fragments.eventbrite.EventbriteAttendeeReceiver}.
     *
     * @param eventId - current event id
     * @return new instance of {@link com.brivivel.android.app.fragments.eventbrite.EventbriteOrderFragment}
     */
    public static EventbriteOrderFragment newInstance(String eventId) {
        EventbriteOrderFragment fragment = new EventbriteOrderFragment();
        fragment.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_eventbrite_order;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.ok_button)
    protected void onCheckin() {
        // Progress is shown before the fields are read, and the finallyDo action restores the
        // content state after either the attendee or an error arrives.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        String email = emailEditText.getText().toString();
        String order = orderEditText.getText().toString();

        unsubscrubeOnDestroyView(
        mSocialProvider.eventbriteVerifyOrder(email, order, mEventId)
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(new Action0() {
                    @Override
                    public void call() {
                        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    }
                })
                .subscribe(
                        new Action1<EventbriteAttendee>() {
                            @Override
                            public void call(EventbriteAttendee eResponse) {
                                // The fragment closes first and then passes the attendee to its
                                // target. A target that does not implement
                                // EventbriteAttendeeReceiver fails at this cast.
                                closeFragment();
                                //noinspection ConstantConditions
                                ((EventbriteAttendeeReceiver) getTargetFragment()).onEventbriteResponse(eResponse);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable ex) {
                                // Passes the exception's message as the user-facing text, along
                                // with a fixed label for this order check.
                                Utils.userError(
                                        getActivity(), ex, ex.getMessage(),
                                        "order id verify error");
                            }
                        }
                )
       );
    }
}
