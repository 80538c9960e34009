/*
 * Shows a form for name, email and phone and sends it as a demo request. onSubmitClick needs a
 * non-empty name and email, then hides the form behind a progress state while
 * HoustonProvider.requestADemo runs. A true result shows the success panel, and a false result
 * restores the form with an alert. The request subscription is passed to unsubscrubeOnDestroy from
 * the base class, tying it to the fragment's lifetime.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class RequestADemoFragment extends BaseAppFragment implements Injectable {

    /**
     * Switched to PROGRESS while the request runs and back to CONTENT when a result arrives.
     */
    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;
    @InjectView(R.id.form_container)
    protected View mFormContainer;
    /**
     * Shown only after the server reports success; the form stays hidden then.
     */
    @InjectView(R.id.success_container)
    protected View mSuccessContainer;
    @InjectView(R.id.name_edit_text)
    protected TextView mNameEditText;
    @InjectView(R.id.email_edit_text)
    protected TextView mEmailEditText;
    @InjectView(R.id.phone_edit_text)
    protected TextView mPhoneEditText;
    @InjectView(R.id.submit_button)
    protected View mSubmitButton;

    @Inject HoustonProvider mHoustonProvider;

    public static RequestADemoFragment newInstance() {
        return new RequestADemoFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_request_a_demo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick(R.id.submit_button)
    public void onSubmitClick() {
        String paramName = mNameEditText.getText().toString();
        String paramEmail = mEmailEditText.getText().toString();
        String paramPhone = mPhoneEditText.getText().toString();

        // The checks run in order, so only the first empty field is reported. Phone may be left
        // empty.
        if (TextUtils.isEmpty(paramName)) {
            Utils.showAlert(getActivity(), "Please enter your name.");
        } else if (TextUtils.isEmpty(paramEmail)) {
            Utils.showAlert(getActivity(), "Please enter email.");
        } else {
            // The form is hidden before the call, so a second submit can't be made while the
            // request is pending.
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            mFormContainer.setVisibility(View.GONE);
            // An empty string is always sent as the third value.
            unsubscrubeOnDestroy(mHoustonProvider.requestADemo(paramName, paramEmail, "", paramPhone)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> {
                        // The result is handled on the main thread, because these calls change
                        // views.
                        if (ok) {
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            mFormContainer.setVisibility(View.GONE);
                            mSuccessContainer.setVisibility(View.VISIBLE);
                        } else {
                            // On false the form comes back with the typed values still in place,
                            // so the user can submit again.
                            Utils.showAlert(getActivity(), "Error");
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            mFormContainer.setVisibility(View.VISIBLE);
                            mSuccessContainer.setVisibility(View.GONE);
                        }

                    }));
        }
    }


    @OnClick(R.id.attendee_button)
    public void onGoBackClick() {
        // Leaves through the activity's own back handling instead of replacing content directly.
        getBaseActivity().onBackPressed();
    }

    @Override
    public String getTitle(Context context) {
        // The title comes from a string resource, so it follows the given context's locale.
        return context.getString(R.string.request_a_demo);
    }
}
