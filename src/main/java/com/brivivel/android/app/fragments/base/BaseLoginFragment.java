/*
 * Abstract fragment that signs the user in by email or through a social network, then refreshes
 * account data and navigates. The email paths reduce the server reply to a "newly registered"
 * Boolean and pass it to loginOrRegister. In the social path, onCreate builds the network manager
 * and its initialization callback registers this fragment on each network. loginWith then leads to
 * onLoginSuccess, which requests the current person, and onRequestSocialPersonSuccess logs that
 * person into the backend. Every success ends in loginedAction, which opens badge settings only
 * for new accounts.
 */
package com.brivivel.android.app.fragments.base;

import android.app.Activity;
import android.os.Bundle;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public abstract class BaseLoginFragment extends BaseAppFragment implements
        OnLoginCompleteListener,
        Injectable,
        OnRequestSocialPersonCompleteListener,
        SocialNetworkManager.OnInitializationCompleteListener {

    /**
     * When true, loginWithEmail links credentials to the current profile through profileConnect
     * and always reports "not registered", so badge settings never open on that path.
     */
    protected boolean connect = false;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    ObjectMapper mMapper;

    @Inject
    KeenHelper mKeenHelper;

    private SocialNetworkManager mSocialNetworkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before loginWith or onLoginSuccess run, since both look networks
        // up in it.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
        mSocialNetworkManager.setOnInitializationCompleteListener(this);
    }

    // EMAIL ======================================================================================

    protected void loginWithEmail(String email, String password) {

        // For example, a login reply with action register maps to true, and loginedAction then
        // shows EventBadgeSettings.
        Observable<Boolean> isRegisteredObs = connect ?
                mSocialProvider
                        .profileConnect(email, password)
                        .map(resp -> false) :
                mSocialProvider
                        .login(email, password)
                        .map(resp -> resp.action == LoginResponse.Action.register);

        loginOrRegister(isRegisteredObs);
    }

    protected void signupWithEmail(String email, String password) {
        loginOrRegister(
                mSocialProvider.register(email, password)
                        .map(resp -> resp.action == LoginResponse.Action.register)
        );
    }

    private void loginOrRegister(Observable<Boolean> isRegisteredObs) {
        // observeOn moves the result to the main thread because loginedAction drives activity
        // navigation. Errors are shown to the user rather than thrown.
        unsubscrubeOnDestroy(
                isRegisteredObs
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                registered -> loginedAction(registered, new SocialPerson()),
                                ex -> {
                                    Utils.userError(getBaseActivity(), ex, "Unknown Error", "Problem while signin/signup");
                                }
                        )
        );
    }

    /**
     * isRegistered is unboxed in both if tests, so callers must pass a non-null value. The email
     * paths pass an empty SocialPerson.
     */
    protected void loginedAction(Boolean isRegistered, SocialPerson sp) {
        Timber.d("loginedAction");
        // Profile creation is reported to KeenHelper only after the refreshed profile arrives and
        // only for new registrations. A failed fetch is just logged.
        mReactiveDataFacade
                .updateProfile()
                .subscribe(
                        profile -> {
                            if (isRegistered) {
                                mKeenHelper.reportProfileCreated();
                            }
                        },
                        ex -> Timber.e(ex, "can not fetch profile after login")
                );

        mReactiveDataFacade.updateProfile();
        mReactiveDataFacade.updateMyAttendee();
        mReactiveDataFacade.updateMyBadges();
        mReactiveDataFacade.updateEventTuplesList();

        // The two back presses run before switchContent, so the badge screen opens on top of
        // whatever remains after them.
        getBaseActivity().onBackPressed();
        getBaseActivity().onBackPressed();

        if (isRegistered) {
            EventBadgeSettings fragment = EventBadgeSettings.newInstance(ProfileDataBundle.fromSocialPerson(sp));
            getBaseActivity().switchContent(fragment);
        }
    }

    // SOCIAL =====================================================================================

    @Override
    public void onLoginSuccess(int id) {
        Timber.d("onLoginSuccess: " + id);
        // The person arrives asynchronously in onRequestSocialPersonSuccess. Failures arrive in
        // onError.
        mSocialNetworkManager.getSocialNetwork(id).requestCurrentPerson();
    }

    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        handleError(socialNetworkID, errorMessage);
    }

    @Override
    public void onRequestSocialPersonSuccess(int id, SocialPerson socialPerson) {
        Timber.d("onRequestSocialPersonSuccess: " + socialPerson.name);
        // defer rebuilds the login-plus-metadata chain on each subscription, so retry(3) repeats
        // both server calls, allowing up to four attempts, each failure logged. The flatMap
        // discards the metadata result and passes the login reply on, whose action decides
        // registration.
        unsubscrubeOnDestroy(
                Observable.defer(
                        () -> mSocialProvider.login(
                                Utils.getBrivivelSocialNetworkById(id),
                                socialPerson.id)
                                .flatMap(
                                        resp -> RxUtils.saveSocialMetadata(socialPerson, id, mSocialProvider, mMapper)
                                                .map(any -> resp)
                                )
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(ex -> Timber.e(ex, "ERROR"))
                        .retry(3)
                        .first()
                        .subscribe(
                                resp -> loginedAction(resp.action == LoginResponse.Action.register, socialPerson),
                                ex -> Utils.userError(getActivity(), ex, "Can not request user social data", "request social person error")
                        )
        );
    }

    protected void handleError(int id, String error) {
        Timber.d("handleError: " + id + " with message: " + error);

        // getActivity returns null once the fragment is detached, and in that case no alert is
        // shown.
        final Activity activity = getActivity();
        if (activity != null) {
            Utils.showAlert(activity, "ERROR: " + error);
        }
    }


    // LIB ======================================================================================

    @Override
    public void onSocialNetworkManagerInitialized() {
        // Only networks reported as initialized get listeners, and this must happen before login
        // callbacks can reach the fragment.
        for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(this);
            socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
        }
    }

    protected void loginWith(int id) {
        // An already connected network skips the login request and goes straight to fetching the
        // current person.
        if (!mSocialNetworkManager.getSocialNetwork(id).isConnected()) {
            mSocialNetworkManager.getSocialNetwork(id).requestLogin();
        } else {
            onLoginSuccess(id);
        }
    }
}
