/*
 * Email sign-up form: it validates the email, the password and its repeat field one at a time,
 * then either signs up or, when the fragment was created with connect set, logs in with the same
 * credentials. The connect flag arrives through the arguments written by newInstance and is read
 * in onCreate, so it is in place before any click. The view setup links the TOS and privacy
 * phrases and keeps both password fields masked.
 */
package com.brivivel.android.app.fragments.profile;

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
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.utils.Utils;

public class SignupStep2Fragment extends BaseLoginFragment {

    @InjectView(R.id.sign_up_info_text_view)
    TextView signUpInfoTextView;

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @InjectView(R.id.password_edit_text)
    EditText mPasswordEditText;

    @InjectView(R.id.password_repeat_edit_text)
    EditText mPasswordRepeatEditText;

    /**
     * Argument key for the connect flag, written by newInstance and read by onCreate.
     */
    protected static final String CONNECT = "connect";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without the key, as when SignupStep1Fragment creates this fragment with the plain
        // constructor, connect keeps whatever value it already had.
        if (args != null && args.containsKey(CONNECT)) {
            connect = args.getBoolean(CONNECT);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profile_sign_up_step_2;
    }

    @OnClick(R.id.sign_up_btn)
    protected void useEmail() {
        final String email = mEmailEditText.getText().toString();
        final String password = mPasswordEditText.getText().toString();
        final String passwordRepleat = mPasswordRepeatEditText.getText().toString();

        // Checks run top to bottom and stop at the first failure, marking that field with an error
        // and moving focus to it. The email test only requires an "@" somewhere, so "@" alone
        // passes. A password of "abc12" has length 5 and fails the six-character minimum.
        if (TextUtils.isEmpty(email)) {
            mEmailEditText.setError("Please enter your email here");
            mEmailEditText.requestFocus();
            return;
        } else if (!email.contains("@")) {
            mEmailEditText.setError("Email address is not valid");
            mEmailEditText.requestFocus();
            return;
        } else if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError("Password can not be empty");
            mPasswordEditText.requestFocus();
            return;
        } else if (password.length() < 6) {
            mPasswordEditText.setError("Password is too short");
            mPasswordEditText.requestFocus();
            return;
        } else if (!password.equals(passwordRepleat)) {
            mPasswordRepeatEditText.setError("Passwords don't match");
            mPasswordRepeatEditText.requestFocus();
            return;
        }
        // In connect mode the e-mail account is linked to the logged-in profile.
        if (connect) {
            loginWithEmail(email, password);
        } else {
            signupWithEmail(email, password);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Sign Up";
    }

    public static SignupStep2Fragment newInstance(boolean connect) {
        Bundle b = new Bundle();
        b.putBoolean(CONNECT, connect);
        SignupStep2Fragment fragment = new SignupStep2Fragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.clickify(signUpInfoTextView, "TOS", () -> {
            getBaseActivity().switchContent(
                    WebViewFragment.newInstance("TOS", "file:///android_asset/terms.html", true));
        });

        Utils.clickify(signUpInfoTextView, "Privacy Policy", () -> {
            getBaseActivity().switchContent(
                    WebViewFragment.newInstance("Privacy Policy", "file:///android_asset/privacy_policy.html", true));
        });

        // Setting the default typeface before applying PasswordTransformationMethod keeps the
        // fields in the default font while still masking each character.
        mPasswordEditText.setTypeface(Typeface.DEFAULT);
        mPasswordRepeatEditText.setTypeface(Typeface.DEFAULT);
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordRepeatEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @OnClick(R.id.signin_btn)
    public void onAlreadyHaveAProfileClick() {
        // Goes back first and then opens the login screen, so this form is left before
        // LoginFragment is shown.
        getBaseActivity().onBackPressed();
        getBaseActivity().switchContent(LoginFragment.newInstance());
    }
}
