// Stand-in for android-social-networks' SocialNetworkManager (not served by any registry): a retained fragment holding the activity's social networks.
package com.androidsocialnetworks.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one {@link SocialNetwork} per network chosen with the {@link Builder}. Added to the
 * activity by tag, it is retained across configuration changes; once created it tells its
 * {@link OnInitializationCompleteListener} that the networks are ready.
 */
public class SocialNetworkManager extends Fragment {

    private static final String ARG_NETWORK_IDS = "SocialNetworkManager.NETWORK_IDS";

    private Context mAppContext;
    private List<SocialNetwork> mSocialNetworks;
    private boolean mInitialized;
    private OnInitializationCompleteListener mOnInitializationCompleteListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mAppContext == null) {
            mAppContext = activity.getApplicationContext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mInitialized = true;
        if (mOnInitializationCompleteListener != null) {
            mOnInitializationCompleteListener.onSocialNetworkManagerInitialized();
        }
    }

    /**
     * The listener is told at once when the networks are already initialized.
     */
    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        mOnInitializationCompleteListener = listener;
        if (mInitialized && listener != null) {
            listener.onSocialNetworkManagerInitialized();
        }
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return Collections.unmodifiableList(socialNetworks());
    }

    /**
     * @throws SocialNetworkException when the network was not chosen with the builder
     */
    public SocialNetwork getSocialNetwork(int id) {
        for (SocialNetwork socialNetwork : socialNetworks()) {
            if (socialNetwork.getID() == id) {
                return socialNetwork;
            }
        }
        throw new SocialNetworkException("Social network with id = " + id + " not found");
    }

    public SocialNetwork getTwitterSocialNetwork() {
        return getSocialNetwork(SocialNetwork.TWITTER_ID);
    }

    public SocialNetwork getLinkedInSocialNetwork() {
        return getSocialNetwork(SocialNetwork.LINKED_IN_ID);
    }

    public SocialNetwork getFacebookSocialNetwork() {
        return getSocialNetwork(SocialNetwork.FACEBOOK_ID);
    }

    private synchronized List<SocialNetwork> socialNetworks() {
        if (mSocialNetworks == null) {
            mSocialNetworks = new ArrayList<>();
            for (int id : getArguments().getIntArray(ARG_NETWORK_IDS)) {
                mSocialNetworks.add(new SocialNetwork(mAppContext, id, nameOf(id)));
            }
        }
        return mSocialNetworks;
    }

    private static String nameOf(int id) {
        switch (id) {
            case SocialNetwork.TWITTER_ID:
                return "Twitter";
            case SocialNetwork.LINKED_IN_ID:
                return "LinkedIn";
            case SocialNetwork.GOOGLE_PLUS_ID:
                return "Google+";
            case SocialNetwork.FACEBOOK_ID:
                return "Facebook";
            default:
                return "SocialNetwork " + id;
        }
    }

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    /**
     * Chooses the networks of a new manager. The app keys are those the real networks would ask
     * for; no network is reached here, so they are not used.
     */
    public static class Builder {

        private final Context mAppContext;
        private final List<Integer> mNetworkIds = new ArrayList<>();

        private Builder(Context context) {
            mAppContext = context.getApplicationContext();
        }

        public static Builder from(Activity activity) {
            return new Builder(activity);
        }

        public Builder twitter(String consumerKey, String consumerSecret) {
            mNetworkIds.add(SocialNetwork.TWITTER_ID);
            return this;
        }

        public Builder linkedIn(String consumerKey, String consumerSecret, String permissions) {
            mNetworkIds.add(SocialNetwork.LINKED_IN_ID);
            return this;
        }

        public Builder googlePlus() {
            mNetworkIds.add(SocialNetwork.GOOGLE_PLUS_ID);
            return this;
        }

        public Builder facebook() {
            mNetworkIds.add(SocialNetwork.FACEBOOK_ID);
            return this;
        }

        public SocialNetworkManager build() {
            final int[] ids = new int[mNetworkIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mNetworkIds.get(i);
            }
            final Bundle args = new Bundle();
            args.putIntArray(ARG_NETWORK_IDS, ids);
            final SocialNetworkManager manager = new SocialNetworkManager();
            manager.setArguments(args);
            manager.mAppContext = mAppContext;
            return manager;
        }
    }
}
