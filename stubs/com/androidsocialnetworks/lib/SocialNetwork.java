// Stand-in for android-social-networks' SocialNetwork (not served by any registry): a sign-in session kept on this device; no network service is reached.
package com.androidsocialnetworks.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.androidsocialnetworks.lib.listener.OnCheckIsFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.androidsocialnetworks.lib.listener.SocialNetworkListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One social network as seen from this device. It starts not connected; a login connects it with
 * an access token made here, and the session, the account id made for this device and the
 * friends added are kept in the app's preferences until logout (the account id and friends stay).
 * <p>
 * Each request answers its listener later on the main thread, as a real network would. A
 * listener given to a request (or set beforehand with a setter) stays registered for that request
 * until {@link #unregisterListeners()}; a request of a kind that is still running is refused with
 * "Request is already running".
 */
public class SocialNetwork {

    public static final int TWITTER_ID = 1;
    public static final int LINKED_IN_ID = 2;
    public static final int GOOGLE_PLUS_ID = 3;
    public static final int FACEBOOK_ID = 4;

    public static final String REQUEST_LOGIN = "SocialNetwork.REQUEST_LOGIN";
    public static final String REQUEST_GET_CURRENT_PERSON = "SocialNetwork.REQUEST_GET_CURRENT_PERSON";
    public static final String REQUEST_POST_MESSAGE = "SocialNetwork.REQUEST_POST_MESSAGE";
    public static final String REQUEST_POST_PHOTO = "SocialNetwork.REQUEST_POST_PHOTO";
    public static final String REQUEST_CHECK_IS_FRIEND = "SocialNetwork.REQUEST_CHECK_IS_FRIEND";
    public static final String REQUEST_ADD_FRIEND = "SocialNetwork.REQUEST_ADD_FRIEND";
    public static final String REQUEST_REMOVE_FRIEND = "SocialNetwork.REQUEST_REMOVE_FRIEND";

    private static final String PREFS_NAME = "com.androidsocialnetworks.lib";
    private static final String ERROR_NOT_CONNECTED = "Not logged in";

    private final int mId;
    private final String mName;
    private final SharedPreferences mPrefs;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, SocialNetworkListener> mListeners = new HashMap<>();
    /** Request id to the token of its running request. */
    private final Map<String, Object> mRunning = new HashMap<>();

    SocialNetwork(Context context, int id, String name) {
        mId = id;
        mName = name;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getID() {
        return mId;
    }

    public boolean isConnected() {
        return mPrefs.getString(key("access_token"), null) != null;
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        register(REQUEST_LOGIN, listener);
    }

    public void setOnRequestCurrentPersonCompleteListener(OnRequestSocialPersonCompleteListener listener) {
        register(REQUEST_GET_CURRENT_PERSON, listener);
    }

    /**
     * Logs in, answering the login listener set before.
     */
    public void requestLogin() {
        requestLogin(null);
    }

    public void requestLogin(OnLoginCompleteListener listener) {
        start(REQUEST_LOGIN, listener, l -> {
            if (!isConnected()) {
                // The token is a random UUID made on the device, where the real library gets one
                // from the network's sign-in. A second login here keeps the first token.
                mPrefs.edit().putString(key("access_token"), UUID.randomUUID().toString()).commit();
            }
            if (l != null) {
                ((OnLoginCompleteListener) l).onLoginSuccess(mId);
            }
        });
    }

    /**
     * Asks for the signed-in person, answering the listener set before.
     */
    public void requestCurrentPerson() {
        requestCurrentPerson(null);
    }

    /**
     * Answers the person of this device's account: its id is the account id made for this device
     * on the first login; the network knows nothing else about it.
     */
    public void requestCurrentPerson(OnRequestSocialPersonCompleteListener listener) {
        start(REQUEST_GET_CURRENT_PERSON, listener, l -> {
            if (!isConnected()) {
                fail(l, REQUEST_GET_CURRENT_PERSON, ERROR_NOT_CONNECTED);
            } else if (l != null) {
                final SocialPerson person = new SocialPerson();
                // Only the id is set. The real library fills in the person's name and pictures
                // from the network.
                person.id = accountId();
                ((OnRequestSocialPersonCompleteListener) l).onRequestSocialPersonSuccess(mId, person);
            }
        });
    }

    public void requestPostMessage(String message, OnPostingCompleteListener listener) {
        start(REQUEST_POST_MESSAGE, listener, l -> {
            if (!isConnected()) {
                fail(l, REQUEST_POST_MESSAGE, ERROR_NOT_CONNECTED);
            } else if (l != null) {
                ((OnPostingCompleteListener) l).onPostSuccessfully(mId);
            }
        });
    }

    public void requestPostPhoto(File photo, String message, OnPostingCompleteListener listener) {
        start(REQUEST_POST_PHOTO, listener, l -> {
            if (!isConnected()) {
                fail(l, REQUEST_POST_PHOTO, ERROR_NOT_CONNECTED);
            } else if (photo == null || !photo.isFile()) {
                fail(l, REQUEST_POST_PHOTO, "Photo file not found: " + photo);
            } else if (l != null) {
                ((OnPostingCompleteListener) l).onPostSuccessfully(mId);
            }
        });
    }

    /**
     * @throws SocialNetworkException "Request is already running" while a check is running
     */
    public void requestCheckIsFriend(String userID, OnCheckIsFriendCompleteListener listener) {
        start(REQUEST_CHECK_IS_FRIEND, listener, l -> {
            if (!isConnected()) {
                fail(l, REQUEST_CHECK_IS_FRIEND, ERROR_NOT_CONNECTED);
            } else if (l != null) {
                ((OnCheckIsFriendCompleteListener) l).onCheckIsFriendComplete(mId, userID, friends().contains(userID));
            }
        });
    }

    /**
     * Drops the running friend check; its listener is not answered.
     */
    public synchronized void cancelCheckIsFriendRequest() {
        mRunning.remove(REQUEST_CHECK_IS_FRIEND);
        mListeners.remove(REQUEST_CHECK_IS_FRIEND);
    }

    public void requestAddFriend(String userID, OnRequestAddFriendCompleteListener listener) {
        start(REQUEST_ADD_FRIEND, listener, l -> {
            if (!isConnected()) {
                fail(l, REQUEST_ADD_FRIEND, ERROR_NOT_CONNECTED);
            } else {
                final Set<String> friends = friends();
                friends.add(userID);
                // Friends are kept only in this device's preferences. The real library changes
                // them on the network.
                mPrefs.edit().putStringSet(key("friends"), friends).commit();
                if (l != null) {
                    ((OnRequestAddFriendCompleteListener) l).onRequestAddFriendComplete(mId, userID);
                }
            }
        });
    }

    public void requestRemoveFriend(String userID, OnRequestRemoveFriendCompleteListener listener) {
        start(REQUEST_REMOVE_FRIEND, listener, l -> {
            if (!isConnected()) {
                fail(l, REQUEST_REMOVE_FRIEND, ERROR_NOT_CONNECTED);
            } else {
                final Set<String> friends = friends();
                friends.remove(userID);
                mPrefs.edit().putStringSet(key("friends"), friends).commit();
                if (l != null) {
                    ((OnRequestRemoveFriendCompleteListener) l).onRequestRemoveFriendComplete(mId, userID);
                }
            }
        });
    }

    /**
     * Ends the session: the network is no longer connected.
     */
    public void logout() {
        mPrefs.edit().remove(key("access_token")).commit();
    }

    /**
     * Forgets the listeners set for the requests; a running request still answers the listener
     * it was started with.
     */
    public synchronized void unregisterListeners() {
        mListeners.clear();
    }

    @Override
    public String toString() {
        return mName;
    }

    private String key(String name) {
        return mId + "." + name;
    }

    private synchronized String accountId() {
        String accountId = mPrefs.getString(key("account_id"), null);
        if (accountId == null) {
            accountId = UUID.randomUUID().toString();
            mPrefs.edit().putString(key("account_id"), accountId).commit();
        }
        return accountId;
    }

    private Set<String> friends() {
        return new HashSet<>(mPrefs.getStringSet(key("friends"), new HashSet<String>()));
    }

    private synchronized void register(String requestId, SocialNetworkListener listener) {
        mListeners.put(requestId, listener);
    }

    private void fail(SocialNetworkListener listener, String requestId, String errorMessage) {
        if (listener != null) {
            listener.onError(mId, requestId, errorMessage, null);
        }
    }

    /**
     * Marks the request as running and answers it on the main thread, with the listener it was
     * started with, else the one then registered for it (null if none), unless it was dropped
     * meanwhile.
     */
    private void start(final String requestId, SocialNetworkListener listener, final Answer answer) {
        final Object request = new Object();
        synchronized (this) {
            if (mRunning.containsKey(requestId)) {
                throw new SocialNetworkException("Request is already running");
            }
            if (listener != null) {
                mListeners.put(requestId, listener);
            }
            mRunning.put(requestId, request);
        }
        mMainHandler.post(() -> {
            final SocialNetworkListener current;
            synchronized (SocialNetwork.this) {
                if (mRunning.get(requestId) != request) {
                    return;
                }
                mRunning.remove(requestId);
                current = listener != null ? listener : mListeners.get(requestId);
            }
            answer.answer(current);
        });
    }

    private interface Answer {
        void answer(SocialNetworkListener listener);
    }
}
