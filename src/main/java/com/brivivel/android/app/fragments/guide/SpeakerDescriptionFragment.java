/*
 * Shows a speaker's HTML description along with optional email and phone buttons. newInstance
 * packs the three strings into the arguments. onViewCreated reads them back, loads the description
 * into the web view and hides each button whose value is null or empty. It keeps email and phone
 * in fields for the click handlers. The email button opens a chooser for a send intent addressed
 * to the stored email, the phone button opens the dialer, and when no app takes the intent an
 * alert is shown instead.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;

public class SpeakerDescriptionFragment extends BaseAppFragment {
  public static final String PARAM_DESCRIPTION = "SpeakerDescriptionFragment.PARAM_DESCRIPTION";
  public static final String PARAM_EMAIL = "SpeakerDescriptionFragment.PARAM_EMAIL";
  public static final String PARAM_PHONE = "SpeakerDescriptionFragment.PARAM_PHONE";

  @InjectView(R.id.description_web_view) WebView mWebView;
  @InjectView(R.id.email_button) BrivivelButton mEmailButton;
  @InjectView(R.id.phone_button) BrivivelButton mPhoneButton;

  private String mEmail;
  private String mPhone;

  public static SpeakerDescriptionFragment newInstance(String description, String email, String phone) {
    Bundle arguments = new Bundle();
    arguments.putString(PARAM_DESCRIPTION, description);
    arguments.putString(PARAM_EMAIL, email);
    arguments.putString(PARAM_PHONE, phone);

    SpeakerDescriptionFragment fragment = new SpeakerDescriptionFragment();
    fragment.setArguments(arguments);

    return fragment;
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.fragment_speaker_description;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Bundle arguments = getArguments();

    String description = arguments.getString(PARAM_DESCRIPTION);
    mEmail = arguments.getString(PARAM_EMAIL);
    mPhone = arguments.getString(PARAM_PHONE);

    // With a null base URL, the description loads against about:blank, so relative links in it
    // have no page to resolve against.
    mWebView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);

    updateButton(mEmailButton, mEmail);
    updateButton(mPhoneButton, mPhone);
  }

  private void updateButton(BrivivelButton button, String value) {
    // TextUtils.isEmpty treats null and an empty string alike, so a missing value hides the button
    // and its click handler cannot be reached.
    if (TextUtils.isEmpty(value)) {
      button.setVisibility(View.GONE);
    } else {
      button.setText(value);
    }
  }

  @OnClick(R.id.email_button)
  public void onEmailClick() {
    Intent i = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type narrows the chooser to apps that handle mail messages.
    i.setType("message/rfc822");
    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
    try {
      startActivity(Intent.createChooser(i, "Send mail"));
    } catch (ActivityNotFoundException ex) {
      Utils.showAlert(getActivity(), "There are no email clients installed.");
    }
  }

  @OnClick(R.id.phone_button)
  public void onPhoneClick() {
    // ACTION_DIAL only fills the number into a dialer; it does not place the call itself.
    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhone));

    try {
      startActivity(callIntent);
    } catch (ActivityNotFoundException e) {
      Utils.showAlert(getActivity(), "Can't find app to call.");
    }
  }
}
