/*
 * First step of password reset: the user enters an email, the fragment asks SocialProvider to send
 * a reset code, and on success it opens the second step with that same email. A progress overlay
 * covers the form while the request runs, and both the success and the error path clear it.
 */
package com.brivivel.android.app.fragments.profile;

import android.widget.EditText;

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

public class ResetPasswordStep1Fragment extends BaseAppFragment implements Injectable {


    @Inject SocialProvider mSocialProvider;

    public static ResetPasswordStep1Fragment newInstance() {
        return new ResetPasswordStep1Fragment();
    }

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reset_step_1_password;
    }

    @OnClick(R.id.request_reset_code_btn)
    public void onRequestResetCodeClick() {

        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        // The email is sent exactly as typed, with no emptiness or format check here, so any
        // rejection comes back through the error callback.
        final String paramEmail = mEmailEditText.getText().toString();

        // Results are observed on the main thread because both callbacks touch views, and the
        // subscription is passed to unsubscrubeOnDestroyView.
        unsubscrubeOnDestroyView(mSocialProvider.profileForgotPassword(paramEmail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            // The email is carried forward because step two sends it with the
                            // reset code.
                            getBaseActivity().switchContent(ResetPasswordStep2Fragment.newInstance(paramEmail));
                        }, ex -> {
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            Utils.showAlert(getActivity(), "Error, please check your email.");
                        }
                ));
    }
}
