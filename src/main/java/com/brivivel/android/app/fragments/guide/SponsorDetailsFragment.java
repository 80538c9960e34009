/*
 * Shows one sponsor's profile, logo, name, bookmark mark and contact buttons, looked up by the id
 * passed in the fragment arguments. onViewCreated reads the id and subscribes to the application
 * config; when the config arrives, onApplicationConfigLoaded finds the sponsor among all sponsor
 * features and fills the views. The name text view is only set once a sponsor is found, so the
 * bookmark refresh and the click handlers depend on that lookup having run. A
 * GeneralBookmarkController built for the header calls back to refresh the bookmark icon when
 * bookmarks change.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SponsorDetailsFragment extends BaseAppFragment {

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_sponsor_details;
    }

    /**
     * The sponsor id travels in the arguments under PARAM_SPONSOR, which onViewCreated reads back.
     */
    public static SponsorDetailsFragment newInstance(String sponsorId) {
        SponsorDetailsFragment result = new SponsorDetailsFragment();
        result.setArguments(Utils.fromStringPair(PARAM_SPONSOR, sponsorId));
        return result;
    }

    public static final String PARAM_SPONSOR = "SponsorDetailsFragment.PARAM_SPONSOR";

    private Sponsor mSponsor;

    @InjectView(R.id.website_button)
    protected BrivivelButton mWebSiteButton;

    @InjectView(R.id.email_button)
    protected BrivivelButton mEmailButton;

    @InjectView(R.id.phone_button)
    protected BrivivelButton mPhoneButton;

    @InjectView(R.id.description_web_view)
    protected WebView mWebView;

    @InjectView(R.id.header_container)
    protected FrameLayout mHeaderContainer;

    private TextView mNameTextView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String sponsorId = getArguments().getString(PARAM_SPONSOR);
        // The config subscription is tied to the view's lifetime, so a config arriving after the
        // view is destroyed does not touch the released views.
        unsubscrubeOnDestroyView(
                getBaseActivity().
                        getHoustonProvider().
                        getApplicationConfig().
                        subscribe(conf -> onApplicationConfigLoaded(sponsorId, conf)));
    }

    private void onApplicationConfigLoaded(String sponsorId, AppStageConfig conf) {
        List<SponsorsFeature> features = conf.data.getFeaturesByClass(SponsorsFeature.class);
        // The labeled break leaves both loops at the first sponsor whose id matches, so a sponsor
        // listed in several features is taken from the first feature that holds it. If no id
        // matches, mSponsor stays null and the screen is left unfilled.
        loop: for (SponsorsFeature feature : features) {
            for (Sponsor sponsor : feature.sponsors) {
                if (sponsorId.equals(sponsor.id)) {
                    mSponsor = sponsor;
                    break loop;
                }
            }
        }
        if (mSponsor != null) {
            // The profile is HTML text loaded straight into the WebView with no base URL.
            mWebView.loadDataWithBaseURL(null, mSponsor.profile, "text/html", "utf-8", null);
            // The header row uses the sponsor list item layout, inflated into mHeaderContainer,
            // and the bookmark controller wires its bookmark action to this sponsor.
            View headerView = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer, R.layout.adapter_item_sponsor);
            GeneralBookmarkController bookmarkController = new GeneralBookmarkController(getBaseActivity().getBriefcaseHelper(), getBaseActivity().getAppStageID(), mSponsor, headerView);
            bookmarkController.setOnBookmarksNeedInvalidateListener(this::onBookmarksNeedInvalidate);
            Utils.setupBackgroundResource(headerView, R.drawable.border);
            ImageView logo = (ImageView) headerView.findViewById(R.id.photo_image_view);
            mNameTextView = (TextView) headerView.findViewById(R.id.name_text_view);
            // With no logo the load gets a null URL, and Picasso then shows the sponsor
            // placeholder.
            Picasso.with(getActivity())
                    .load(mSponsor.logo != null ? mSponsor.logo.origin.cropUrl : null)
                    .noFade()
                    .fit()
                    .centerInside()
                    .error(R.drawable.placeholder_sponsors)
                    .placeholder(R.drawable.placeholder_sponsors)
                    .into(logo);
            mNameTextView.setText(mSponsor.company);
            updateButton(mWebSiteButton, mSponsor.website);
            updateButton(mEmailButton, mSponsor.email);
            updateButton(mPhoneButton, mSponsor.phone);
            // Runs last because it needs mNameTextView, set a few lines above.
            invalidateBookmarkStatus();
        }
    }

    private void onBookmarksNeedInvalidate() {
        invalidateBookmarkStatus();
    }

    /**
     * A bookmarked sponsor gets the bookmark icon to the left of its name with a small gap;
     * otherwise all compound drawables are cleared.
     */
    private void invalidateBookmarkStatus() {
        if (getBaseActivity().getBriefcaseHelper().isBookmarked(mSponsor)) {
            mNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            mNameTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Sponsor";
    }

    /**
     * An empty or null value hides the button entirely; a non-empty value only sets its text and
     * leaves visibility as it was.
     */
    private void updateButton(BrivivelButton button, String text) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
        }
    }

    @OnClick(R.id.website_button)
    public void onWebsiteClick() {
        // Opens the website with whatever app handles VIEW for that URI; if none exists the alert
        // is shown instead of crashing.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(mSponsor.website));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(), "Can't find browser.");
        }
    }

    @OnClick(R.id.email_button)
    public void onEmailClick() {
        // The message/rfc822 type and the chooser steer the send toward mail apps, with the
        // sponsor's address as the only recipient.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{mSponsor.email});
        try {
            startActivity(Intent.createChooser(i, "Send mail"));
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(), "There are no email clients installed.");
        }
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick() {
        // DIAL only opens the dialer with the number filled in, for example "tel:123" for phone
        // "123", and does not place the call.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mSponsor.phone));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(), "Can't find app to call.");
        }
    }
}
