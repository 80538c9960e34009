/*
 * Wraps the social network library's callback requests in RxJava Observables: login, fetching the
 * current person, posting text or a photo, and adding, removing or checking a friend. Each
 * Observable registers a library listener when subscribed. It passes the success value on, or a
 * RuntimeException from createSocialException on failure, and calls unregisterListeners on the
 * network once the subscriber unsubscribes. initializeSocialManager creates or reuses the manager
 * fragment. startSNcheckRoutine joins the current person with a profile update and may ask a
 * yes/no question, so that the profile's stored id for a network matches the account that is
 * logged in.
 */
package com.brivivel.android.app.utils.rx;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkException;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnCheckIsFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.R;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class SocialManagerUtils {
    /**
     * Tag of the manager fragment in the activity's FragmentManager; initializeSocialManager looks
     * it up first, so one attached instance is reused instead of being rebuilt.
     */
    public static final String SN_MANAGER_TAG = "SN_MANAGER_TAG";

    /**
     * Returns the manager attached to the fragment's activity, building and adding one only when
     * the tag lookup finds nothing; the fragment must be attached, since getActivity() is
     * dereferenced directly.
     */
    public static SocialNetworkManager initializeSocialManager(Fragment fragment) {
        final FragmentActivity activity = fragment.getActivity();
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        SocialNetworkManager socialNetworkManager =
                (SocialNetworkManager) fragmentManager.findFragmentByTag(SN_MANAGER_TAG);

        if (socialNetworkManager == null) {
            // Registers Twitter, Google+, Facebook and LinkedIn; the Twitter and LinkedIn keys,
            // secrets and permissions come from string resources.
            socialNetworkManager = SocialNetworkManager.Builder.from(fragment.getActivity()).
                    twitter(fragment.getString(R.string.twitter_key), fragment.getString(R.string.twitter_secret)).
                    googlePlus().
                    facebook().
                    linkedIn(fragment.getString(R.string.linkedin_consumer_key),
                            fragment.getString(R.string.linkedin_consumer_secret),
                            fragment.getString(R.string.linked_in_permissions)).
                    build();

            // commit() only schedules the add, so findFragmentByTag sees the new manager once the
            // transaction has run.
            fragmentManager.beginTransaction().add(socialNetworkManager, SN_MANAGER_TAG).commit();
        }

        return socialNetworkManager;
    }

    /**
     * Emits the network's id once and completes, logging in only when the network is not yet
     * connected.
     */
    public static Observable<Integer> loginObservable(final SocialNetwork socialNetwork) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                // A subscriber that is already gone gets nothing and no login is started.
                if (subscriber.isUnsubscribed()) return;

                // Already connected: emits synchronously with no request and no listener, so no
                // cleanup is registered on this path.
                if (socialNetwork.isConnected()) {
                    subscriber.onNext(socialNetwork.getID());
                    subscriber.onCompleted();
                } else {
                    // Added before the request so that unsubscribing at any later point, or the
                    // unsubscribe that follows a terminal event, runs unregisterListeners on the
                    // network.
                    subscriber.add(Subscriptions.create(socialNetwork::unregisterListeners));

                    socialNetwork.requestLogin(new OnLoginCompleteListener() {
                        @Override
                        public void onLoginSuccess(int socialNetworkID) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                            // For example id 4, message "denied" gives "login failed for sn 4,
                            // reason: denied".
                            subscriber.onError(createSocialException(socialNetworkID, "login", errorMessage));
                        }
                    });
                }
            }
        });
    }

    /**
     * Emits the logged-in user's SocialPerson once and completes; the request is made on every
     * subscribe, with no check on whether the subscriber is still there.
     */
    public static Observable<SocialPerson> requestPersonObservable(final SocialNetwork socialNetwork) {
        return Observable.create(new Observable.OnSubscribe<SocialPerson>() {
            @Override
            public void call(final Subscriber<? super SocialPerson> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::unregisterListeners));

                socialNetwork.requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
                    @Override
                    public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
                        subscriber.onNext(socialPerson);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "request person", errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Builds a plain unchecked exception carrying the operation, the numeric network id and the
     * library's message, so callers can't tell failures apart by type.
     */
    private static RuntimeException createSocialException(int socialNetworkId, String operationName,
                                                          String errorMessage) {
        return new RuntimeException(String.format(
                "%s failed for sn %d, reason: %s",
                operationName,
                socialNetworkId,
                errorMessage));
    }

    /**
     * Posts str as a message and emits the network's id on success.
     */
    public static Observable<Integer> sendMessageObservable(final SocialNetwork socialNetwork, final String str) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::unregisterListeners));

                socialNetwork.requestPostMessage(str, new OnPostingCompleteListener() {
                    @Override
                    public void onPostSuccessfully(int socialNetworkID) {
                        // Success is only passed on to a live subscriber, while onError is
                        // forwarded unguarded.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "post message", errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Posts the photo file with message as its text and emits the network's id on success.
     */
    public static Observable<Integer> sendPhotoObservable(final SocialNetwork socialNetwork, final String message,
                                                           final File photo) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::unregisterListeners));

                socialNetwork.requestPostPhoto(photo, message, new OnPostingCompleteListener() {
                    @Override
                    public void onPostSuccessfully(int socialNetworkID) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "post message", errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Sends a friend request to the user id and emits the network id, not the user id.
     */
    public static Observable<Integer> addFirendObservable(final SocialNetwork socialNetwork, final String id) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::unregisterListeners));
                socialNetwork.requestAddFriend(id, new OnRequestAddFriendCompleteListener() {
                    @Override
                    public void onRequestAddFriendComplete(int socialNetworkID, String userID) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "post photo", errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Removes the user id from friends and emits the network id on success.
     */
    public static Observable<Integer> removeFirendObservable(final SocialNetwork socialNetwork, final String id) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::unregisterListeners));
                socialNetwork.requestRemoveFriend(id, new OnRequestRemoveFriendCompleteListener() {
                    @Override
                    public void onRequestRemoveFriendComplete(int socialNetworkID, String userID) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(socialNetworkID);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "remove friend", errorMessage));
                    }
                });
            }
        });
    }

    /**
     * Emits whether the user id is a friend of the logged-in account, then completes.
     */
    public static Observable<Boolean> checkFriendObservable(final SocialNetwork socialNetwork, final String id) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                subscriber.add(Subscriptions.create(socialNetwork::unregisterListeners));

                OnCheckIsFriendCompleteListener listener = new OnCheckIsFriendCompleteListener() {
                    @Override
                    public void onCheckIsFriendComplete(int socialNetworkID, String userID, boolean isFriend) {
                        // Both checks are needed because onNext can lead to unsubscribing, after
                        // which onCompleted must not be sent.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(isFriend);
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onCompleted();
                            }
                        }
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "check is Friend", errorMessage));
                    }
                };
                // One listener object is shared by the first attempt and the retry.
                try {
                    socialNetwork.requestCheckIsFriend(id, listener);
                } catch (SocialNetworkException e) {
                    // If a check is already running, cancels it and retries once; a second
                    // failure, or any other SocialNetworkException, propagates out of call.
                    if ("Request is already running".equals(e.getMessage())) {
                        socialNetwork.cancelCheckIsFriendRequest();
                        socialNetwork.requestCheckIsFriend(id, listener);
                    } else {
                        throw e;
                    }
                }
            }
        });
    }

    /**
     * Subscribes at once and returns the Subscription; unsubscribing drops the library listeners
     * and dismisses the dialog if it is showing. Each outcome, including a handled failure, ends
     * as a log line.
     */
    public static Subscription startSNcheckRoutine(Context context, SocialNetwork socialNetwork,
                                            ReactiveDataFacade reactiveDataFacade,
                                            SocialProvider socialProvider,
                                            ObjectMapper objectMapper) {
        // zip pairs the first person with the first profile update; since the person Observable
        // emits once, at most one pair is produced.
        return
                Observable.zip(
                        requestPersonObservable(socialNetwork),
                        reactiveDataFacade.getProfileUpdates(),
                        (socialPerson, profile) -> new Pair<>(socialPerson, profile)
                ).flatMap(socialPersonProfilePair -> {
                    final SocialPerson person = socialPersonProfilePair.first;
                    final Profile profile = socialPersonProfilePair.second;
                    // The app-side network matching the library's id; its name() is the key into
                    // profile.social.
                    final com.brivivel.android.app.model.SocialNetwork sn = Utils.getBrivivelSocialNetworkById(socialNetwork.getID());
                    final String snKey = sn.name();
                    // Null when the key is absent, which TextUtils.isEmpty treats as empty, so the
                    // connect branch runs.
                    final String currentSocial = profile.social.get(snKey);

                    if (TextUtils.isEmpty(currentSocial)) {
                        // the profile has no id for this sn yet: connect it
                        // and refresh the profile
                        return Utils.profileConnectAndFill(person, socialNetwork, socialProvider, objectMapper)
                                .flatMap( ok -> reactiveDataFacade.updateProfile())
                                .map((a) -> "new SN connected")
                                .onErrorReturn( (a) -> "new SN connect failed");
                    } else if (!currentSocial.equals(person.id) && !isLast(snKey, profile.social)) {
                        // the sn id differs from the connected one.
                        // Asking user if he wants to swap user profile.
                        return
                                showYesNoDialog(context, "Swap social network", "Do you want to change this account")
                                        .flatMap(reconnect -> {
                                            if (reconnect) {
                                                // Disconnects the old stored id, connects the
                                                // current person, then refreshes the profile; a
                                                // failure at any step becomes "SN reconnection
                                                // failed" instead of an error.
                                                return socialProvider.profileDisconnect(sn, currentSocial)
                                                        .flatMap(ok -> Utils.profileConnectAndFill(person, socialNetwork,
                                                                socialProvider, objectMapper))
                                                        .flatMap(ok -> reactiveDataFacade.updateProfile())
                                                        .map((a) -> "SN reconnected")
                                                        .onErrorReturn( (a) -> "SN reconnection failed");
                                            } else {
                                                return Observable.from("User dont want to reconnect SN");
                                            }
                                        });
                    } else {
                        // Reached when the stored id equals person.id, or when no other network
                        // has a stored id, so the only connected network is never swapped.
                        return Observable.from("SN is the same, OK");
                    }
                })
                .subscribe(d -> Timber.d(d), e -> Timber.e(e, "Error while SN check routine"));
    }

    /**
     * True when no key other than id has a non-empty value. For example {FACEBOOK:"1", TWITTER:""}
     * with id FACEBOOK gives true; with TWITTER:"7" it gives false.
     */
    private static boolean isLast(final String id, final Map<String, String> social) {
        for (final String key : social.keySet()) {
            if (!key.equals(id) && !TextUtils.isEmpty(social.get(key))) return false;
        }
        return true;
    }

    /**
     * Emits true for Yes and false for No or cancel; subscribeOn runs the dialog setup on the main
     * thread, whatever thread subscribes.
     */
    public static Observable<Boolean> showYesNoDialog(Context context, String title, String message) {
        return Observable.create(new YesNoDialogOnSubscribe(context, title, message))
                .subscribeOn(AndroidSchedulers.mainThread());
    }
}
