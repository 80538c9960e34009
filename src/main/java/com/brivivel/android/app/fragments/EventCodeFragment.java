/*
 * Lets the user type an event code and opens the matching event's card. A tap on the find button
 * takes one snapshot of the event-tuple list and scans it on the main thread for a card whose code
 * equals the typed text. On a match, the content is replaced by the events list and then the event
 * card is switched in. A miss, or an error from the list stream, shows an alert instead.
 */
package com.brivivel.android.app.fragments;

import android.text.TextUtils;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class EventCodeFragment extends BaseAppFragment implements Injectable {
    @InjectView(R.id.enter_code)
    EditText mEnterCode;

    @Inject ReactiveDataFacade mReactiveDataFacade;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_enter_code;
    }

    @OnClick(R.id.find_event_button)
    public void onFindEventClick() {
        final String eventCode = mEnterCode.getText().toString();
        // Empty text shows an alert and never queries the list.
        if (TextUtils.isEmpty(eventCode)) {
            Utils.showAlert(getActivity(), "Please enter code");
        } else {
            // Each tap searches the current list once, with the code typed at tap time; later
            // list updates search no more.
            unsubscrubeOnDestroyView(mReactiveDataFacade.getEventTuplesListUpdates()
                .first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((eventCardTuples) -> findEventByCode(eventCode, eventCardTuples),
                    (e) -> onFindEventError(e)));
        }
    }

    /**
     * The comparison is exact and case-sensitive. Cards with an empty code are skipped, so they
     * never match. The scan stops at the first match, so duplicate codes open only the earlier
     * event.
     */
    private void findEventByCode(String eventCode, List<ReactiveDataFacade.EventCardTuple> eventCardTuples) {
        boolean found = false;
        for (ReactiveDataFacade.EventCardTuple eventCardTuple : eventCardTuples) {
            if (!TextUtils.isEmpty(eventCardTuple.second.eventCode)) {
                if (eventCardTuple.second.eventCode.equals(eventCode)) {
                    // The events list is switched in before the card, with different flags on the
                    // two calls. The keyboard is hidden only after a match.
                    getBaseActivity().switchContent(EventsListFragment.newInstance(), true, false);
                    BaseFragment eventCardFragment = EventCardFragment
                        .newInstance(eventCardTuple.first.id);
                    getBaseActivity().switchContent(eventCardFragment, false, true);
                    found = true;
                    Utils.hideKeyboard(getBaseActivity(), mEnterCode);
                    break;
                }
            }
        }
        if (!found) {
            Utils.showAlert(getActivity(), "Nothing found");
        }
    }

    /**
     * Logs the error from the list stream and shows a generic alert; no navigation happens.
     */
    private void onFindEventError(Throwable e) {
        Timber.e(e, "ERROR");
        Utils.showAlert(getActivity(), "Unknown error");
    }

    public static EventCodeFragment newInstance() {
        return new EventCodeFragment();
    }
}
