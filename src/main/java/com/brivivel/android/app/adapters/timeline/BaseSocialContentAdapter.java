/*
 * Holds what the timeline list adapters and their view holders share: injected providers and
 * helpers, the hosting container, the current attendee id, a key-value map for state that must
 * outlive view recycling, and a stream of update requests. requestUpdate emits on that stream and
 * then redraws the list. loginedAction runs an action through FlowUtils with the container's
 * activity.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.widget.BaseAdapter;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.subjects.PublishSubject;

public abstract class BaseSocialContentAdapter extends BaseAdapter {

    /**
     * A PublishSubject delivers each null signal only to the subscribers present when it is
     * emitted; getUpdatesRequests exposes it read-only through asObservable.
     */
    private final PublishSubject updates = PublishSubject.create();

    private final Map<String, Object> customStore = new HashMap<>();

    private final SocialAdapterContainer mSocialAdapterContainer;

    protected Context mContext;
    protected final SocialProvider mSocialProvider;
    protected final ReactiveDataFacade mReactiveDataFacade;
    public final FlowUtils mFlowUtils;
    protected final ObjectMapper mObjectMapper;
    private final String myAttendeeId;

    public BaseSocialContentAdapter(SocialProvider socialProvider, ObjectMapper objectMapper,
                                    SocialAdapterContainer socialAdapterContainer, Attendee attendee,
                                    ReactiveDataFacade reactiveDataFacade,
                                    FlowUtils flowUtils) {
        mSocialAdapterContainer = socialAdapterContainer;
        mReactiveDataFacade = reactiveDataFacade;
        mFlowUtils = flowUtils;
        // The context is the container's base activity, fixed when the adapter is built.
        mContext  = socialAdapterContainer.getBaseActivity();
        mSocialProvider = socialProvider;
        mObjectMapper = objectMapper;
        // With no attendee the id is null, so getMyId matches no owner id.
        myAttendeeId = attendee != null ? attendee.id : null;
    }

    public Context getContext() {
        return mContext;
    }

    public Map<String, Object> getCustomStore() {
        return customStore;
    }

    protected void requestUpdate() {
        updates.onNext(null);
        notifyDataSetChanged();
    }

    public Observable getUpdatesRequests() {
        return updates.asObservable();
    }

    public SocialAdapterContainer getSocialAdapterContainer() {
        return mSocialAdapterContainer;
    }

    public String getMyId() {
        return myAttendeeId;
    }

    public Subscription loginedAction(Action0 action) {
        return mFlowUtils.loginedAction(action, getSocialAdapterContainer().getBaseActivity());
    }
}
