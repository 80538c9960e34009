/*
 * Second step of password reset: it reads the email passed from step one out of its arguments,
 * checks the typed reset code and the twice-entered new password, and sends all three to
 * SocialProvider. On success it shows the sign-up entry screen with a toast, and on failure it
 * shows an alert and leaves the form as typed.
 */
package com.brivivel.android.app.fragments.profile;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class ResetPasswordStep2Fragment extends BaseAppFragment implements Injectable {

    /**
     * Argument key, prefixed with the class name so it is unlikely to collide with other keys in
     * the same bundle.
     */
    private static final String PARAM_EMAIL = "ResetPasswordStep2Fragment.PARAM_EMAIL";

    @Inject SocialProvider mSocialProvider;
    /**
     * Use this factory rather than the constructor so the email lands in the arguments, which
     * onRequestResetCodeClick reads back.
     */
    public static ResetPasswordStep2Fragment newInstance(String email) {
        ResetPasswordStep2Fragment resetPasswordStep2Fragment = new ResetPasswordStep2Fragment();
        resetPasswordStep2Fragment.setArguments(Utils.fromStringPair(PARAM_EMAIL, email));
        return resetPasswordStep2Fragment;
    }

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.reset_code) EditText resetCode;
    @InjectView(R.id.new_password) EditText newPassword;
    @InjectView(R.id.repeat) EditText repeat;


    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reset_step_2_password;
    }

    @OnClick(R.id.reset_password_btn)
    public void onRequestResetCodeClick() {

        // A fragment created without newInstance has no arguments, and getArguments would return
        // null here.
        final String paramEmail = getArguments().getString(PARAM_EMAIL);

        final String paramResetCode = resetCode.getText().toString();
        final String paramNewPassword = newPassword.getText().toString();
        final String paramRepeat = repeat.getText().toString();

        // Checks run in order and only the first failure is shown. For example, code "1234",
        // password "abc" and repeat "abd" pass the first two checks and stop at "Passwords don't
        // match", with no request sent.
        if(TextUtils.isEmpty(paramResetCode)) {
            Utils.showAlert(getActivity(), "Please enter reset code");
        } else if(TextUtils.isEmpty(paramNewPassword) || TextUtils.isEmpty(paramRepeat)) {
            Utils.showAlert(getActivity(), "Please enter new password");
        } else if(!paramNewPassword.equals(paramRepeat)){
            Utils.showAlert(getActivity(), "Passwords don't match");
        } else {
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            unsubscrubeOnDestroyView(mSocialProvider.profileResetPassword(paramEmail, paramResetCode, paramNewPassword)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> {
                                mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                                // After a successful reset the user is sent to
                                // SignupStep1Fragment, whose sign-in button leads to the login
                                // screen.
                                getBaseActivity().switchContent(SignupStep1Fragment.newInstance(), true, false);
                                Toast.makeText(getActivity(), "Success", Toast.LENGTH_LONG).show();
                            }, ex -> {
                                mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                                Utils.showAlert(getActivity(), "Error, please check your email for event code.");
                            }
                    ));
        }
    }
}
