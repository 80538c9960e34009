/*
 * Asks the user for an event's access code and checks it against the code supplied when the
 * fragment was made. newInstance stores the expected code, the event id and a boolean flag in the
 * arguments bundle, and onCheckInClick reads them back when the check-in button is tapped. On a
 * match it closes itself with a back press and passes the flag and event id to its target
 * fragment; otherwise it shows an alert.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;

public class EventPasswordFragment extends BaseAppFragment {

    /**
     * Keys into the arguments bundle, prefixed with the class name so they cannot clash with other
     * keys in the same bundle.
     */
    private static final String PARAM_CODE = "EventPasswordFragment.PARAM_CODE";
    private static final String PARAM_EVENT_ID = "EventPasswordFragment.PARAM_EVENT_ID";
    private static final String PARAM_IS_EVENTBRITE = "EventPasswordFragment.PARAM_IS_EVENTBRITE";

    @InjectView(R.id.access_code) EditText accessCode;

    public static EventPasswordFragment newInstance(final String code,
                                                    final boolean isEventbrite,
                                                    final String eventID) {
        // Values go into arguments rather than fields because Android keeps a fragment's arguments
        // when it recreates the fragment.
        Bundle args = new Bundle();
        args.putString(PARAM_CODE, code);
        args.putString(PARAM_EVENT_ID, eventID);
        args.putBoolean(PARAM_IS_EVENTBRITE, isEventbrite);

        EventPasswordFragment eventPasswordFragment = new EventPasswordFragment();
        eventPasswordFragment.setArguments(args);

        return eventPasswordFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_password;
    }

    @OnClick(R.id.check_in)
    public void onCheckInClick() {
        String paramAccessCode =  getArguments().getString(PARAM_CODE);
        String paramEventID =  getArguments().getString(PARAM_EVENT_ID);
        boolean paramIsEventbrite =  getArguments().getBoolean(PARAM_IS_EVENTBRITE);
        String code = accessCode.getText().toString();

        // Exact, case-sensitive match: an expected "abc" rejects a typed "ABC".
        if (paramAccessCode.equals(code)) {
            // Back press comes first to leave this screen; the target must have been set to an
            // EventCardFragment, or the cast throws.
            getBaseActivity().onBackPressed();
            ((EventCardFragment) getTargetFragment()).onEnterAccessCode(paramIsEventbrite, paramEventID);
        } else {
            Utils.showAlert(getActivity(), "Not correct");
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Event Password";
    }
}
