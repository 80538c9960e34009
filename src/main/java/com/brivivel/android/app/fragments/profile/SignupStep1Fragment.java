/*
 * Entry screen for sign-up: it offers email sign-up, a jump to the login screen and four social
 * login buttons, and it turns the phrases TOS and Privacy Policy in its info text into links to
 * bundled HTML pages. Social logins go through BaseLoginFragment's loginWith. This class raises
 * the progress overlay when a login starts and lowers it when the base class reports a login error
 * or calls loginedAction.
 */
package com.brivivel.android.app.fragments.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

public class SignupStep1Fragment extends BaseLoginFragment {

   @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    @InjectView(R.id.sign_up_info_text_view)
    TextView signUpInfoTextView;

    public static SignupStep1Fragment newInstance() {
        return new SignupStep1Fragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profile_sign_up_step_1;
    }

    @OnClick(R.id.use_email_btn)
    protected void useEmail() {
        getBaseActivity().switchContent(new SignupStep2Fragment());
    }

    @OnClick(R.id.signin_btn)
    protected void signin() {
        getBaseActivity().switchContent(LoginFragment.newInstance());
    }

    @OnClick(R.id.login_linkedin_btn)
    public void onLinkedInClick() {
        // Each social button passes its own fixed number to loginWith, then covers the form until
        // a result arrives.
        loginWith(2);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.login_fb_btn)
    public void onFacebookClick() {
        loginWith(4);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.login_twitter_btn)
    public void onTwitterClick() {
        loginWith(1);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.login_google_plus_btn)
    public void onGooglePlusClick() {
        loginWith(3);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }


    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        super.onError(socialNetworkID, requestID, errorMessage, data);
        // Only errors for the two login request IDs lower the overlay. Errors for other requests
        // leave it as it is, since the overlay is raised only for login.
        if ("SocialNetwork.REQUEST_LOGIN".equals(requestID) || "SocialNetwork.REQUEST_LOGIN2".equals(requestID)) {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        }
    }

    @Override
    public void onRequestSocialPersonSuccess(int id, SocialPerson socialPerson) {
        super.onRequestSocialPersonSuccess(id, socialPerson);
    }


    @Override
    protected void loginedAction(Boolean isRegistered, SocialPerson sp) {
        // The overlay is lowered before the base class handles the logged-in person.
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        super.loginedAction(isRegistered, sp);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Links the phrase "TOS" in the info text to a WebViewFragment showing the bundled terms
        // page, and the second call does the same for the privacy policy page.
        Utils.clickify(signUpInfoTextView, "TOS", () -> {
            getBaseActivity().switchContent(
                    WebViewFragment.newInstance("TOS", "file:///android_asset/terms.html", true));
        });

        Utils.clickify(signUpInfoTextView, "Privacy Policy", () -> {
            getBaseActivity().switchContent(
                    WebViewFragment.newInstance("Privacy Policy", "file:///android_asset/privacy_policy.html", true));
        });
    }

}
