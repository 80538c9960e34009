/*
 * Login screen that checks the entered email and password and passes them to the base class's
 * email login. Each social button calls loginWith with its own fixed number, and the
 * forgot-password text opens the first reset-password step. The layout comes from
 * getLayoutResource, and the fields are bound through ButterKnife's @InjectView, so they are set
 * only once the view is created.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.utils.Utils;

public class LoginFragment extends BaseLoginFragment {

    @InjectView(R.id.email_edit_text)
    EditText emailEditText;

    @InjectView(R.id.password_edit_text)
    EditText passwordEditText;

    @InjectView(R.id.forgot_password_text_view)
    TextView forgotPasswordTextView;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profile_login;
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes the "Forgot Password?" text a clickable link that replaces the current content
        // with the reset screen.
        Utils.clickify(forgotPasswordTextView, "Forgot Password?", () -> {
            getBaseActivity().switchContent(ResetPasswordStep1Fragment.newInstance());
        });

        passwordEditText.setTypeface(Typeface.DEFAULT);
        // Resets the field's typeface to the default and masks the typed characters.
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @OnClick(R.id.signin_button)
    protected void signin() {
        final String email = emailEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        // Email is checked first, so when both fields are empty only the email field gets the
        // error and focus. isEmpty checks only length, so whitespace-only input still passes.
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError("Please enter your email here");
            emailEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordEditText.setError("Please enter your password here");
            passwordEditText.requestFocus();
        } else {
            super.loginWithEmail(email, password);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Log In";
    }

    @OnClick(R.id.linkedin_image_button)
    public void onLinkedInClick() {
        // The buttons pass 2, 4, 1 and 3 for the LinkedIn, Facebook, Twitter and Google+ buttons
        // respectively. loginWith decides what each number selects.
        loginWith(2);
    }

    @OnClick(R.id.facebook_image_button)
    public void onFacebookClick() {
        loginWith(4);
    }

    @OnClick(R.id.twitter_image_button)
    public void onTwitterClick() {
        loginWith(1);
    }

    @OnClick(R.id.google_plus_image_button)
    public void onGooglePlusClick() {
        loginWith(3);
    }
}
