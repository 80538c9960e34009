/*
 * Scans a ticket barcode with the camera and checks it against the event, then hands the matching
 * attendee back to the fragment that opened it. Decoded text arrives in handleResult, which sends
 * it with the event id from the arguments to SocialProvider while progress is shown. On success
 * the fragment closes and the receiver is called; on failure an error is shown and the camera
 * restarts. The order button opens EventbriteOrderFragment as a fallback with this fragment as its
 * target. That result comes back through onEventbriteResponse and is forwarded the same way.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.os.Bundle;
import android.view.View;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.google.zxing.Result;

import javax.inject.Inject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public class BarcodeScannerFragment extends BaseAppFragment implements
        EventbriteAttendeeReceiver, ZXingScannerView.ResultHandler, Injectable {

    /**
     * Argument key under which newInstance stores the event id and onCreate reads it back.
     */
    public static final String EVENT_ID = "eventId";

    @InjectView(R.id.scanner_view)
    ZXingScannerView mScannerView;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @Inject
    SocialProvider mSocialProvider;


    private String mEventId;
    /**
     * Taken from the target fragment in onCreate, so callers must set a target that implements
     * EventbriteAttendeeReceiver before the fragment is created, or the cast fails there.
     */
    private EventbriteAttendeeReceiver mReceiver;

    public static BarcodeScannerFragment newInstance(String eventId){
        BarcodeScannerFragment fragment = new BarcodeScannerFragment();
        fragment.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
        mReceiver = (EventbriteAttendeeReceiver) getTargetFragment();
    }

    @Override
    public void handleResult(Result result) {
        String barcode = result.getText();
        // Progress covers the scanner while the barcode is checked, and the finallyDo block
        // switches back to content whether the check succeeds or fails.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        unsubscrubeOnDestroyView(
                mSocialProvider.eventbriteVerifyBarcode(barcode, mEventId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .finallyDo(new Action0() {
                            @Override
                            public void call() {
                                // This runs on the main thread after either outcome, so the camera
                                // is live again for another attempt when the ticket is not found.
                                mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                                mScannerView.startCamera();
                            }
                        })
                        .subscribe(
                                new Action1<EventbriteAttendee>() {
                                    @Override
                                    public void call(EventbriteAttendee eResponse) {
                                        // On a match the scanner closes itself and hands the
                                        // attendee to the receiver, the same path that
                                        // onEventbriteResponse takes.
                                        closeFragment();
                                        mReceiver.onEventbriteResponse(eResponse);
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable ex) {
                                        Utils.userError(
                                                getActivity(), ex, "Ticket not found",
                                                "barcode verify error");
                                    }
                                }
                        )
        );

    }

    @OnClick(R.id.enter_order_button)
    protected void enterOrder() {
        EventbriteOrderFragment fragment = EventbriteOrderFragment.newInstance(mEventId);
        // Making this fragment the target lets the order fragment's result return through
        // onEventbriteResponse below, which passes it on to the receiver.
        fragment.setTargetFragment(this, 99);
        getBaseActivity().switchContent(fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScannerView.setResultHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden and the camera started each time the fragment resumes, and
        // onPause reverses both, so the camera is held only while the fragment is resumed.
        getActivity().getActionBar().hide();
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        getActivity().getActionBar().show();
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_barcode_scanner;
    }

    @Override
    public void onEventbriteResponse(EventbriteAttendee response) {
        closeFragment();
        mReceiver.onEventbriteResponse(response);
    }
}
