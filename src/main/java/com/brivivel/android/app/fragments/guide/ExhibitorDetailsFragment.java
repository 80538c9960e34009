/*
 * Shows one exhibitor's details: the profile HTML in a web view, a header row with logo, company,
 * booth and bookmark mark, and website, email and phone buttons that hand off to other apps. The
 * exhibitor id comes from the arguments set by newInstance. Each application config emitted by the
 * provider runs loadExhibitor, which finds the exhibitor, fills the views and keeps it in
 * mExhibitor for the click handlers and the bookmark refresh. A bookmark controller on the header
 * calls back so that the name's bookmark icon is redrawn whenever bookmarks change.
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
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

public class ExhibitorDetailsFragment extends BaseAppFragment implements Injectable {

    public static final String PARAM_EXHIBITOR = "SponsorDetailsFragment.PARAM_EXHIBITOR";

    @InjectView(R.id.header_container)
    protected FrameLayout mHeaderContainer;

    @InjectView(R.id.website_button)
    protected BrivivelButton mWebSiteButton;

    @InjectView(R.id.email_button)
    protected BrivivelButton mEmailButton;

    @InjectView(R.id.description_web_view)
    protected WebView mWebView;

    @InjectView(R.id.phone_button)
    protected BrivivelButton mPhoneButton;

    /**
     * Set by loadExhibitor; the click handlers and invalidateBookmarkStatus read it, so they rely
     * on a successful load having happened.
     */
    private Exhibitor mExhibitor;

    /**
     * Name view inside the header built by loadExhibitor; the bookmark icon is drawn beside it.
     */
    private TextView mNameTextView;

    /**
     * Stores only the id; the exhibitor itself is looked up in the config once the view exists.
     */
    public static ExhibitorDetailsFragment newInstance(String exhibitorId) {
        Bundle args = new Bundle();
        args.putString(PARAM_EXHIBITOR, exhibitorId);

        ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_exhibitor_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String exhibitorID = getArguments().getString(PARAM_EXHIBITOR);

        // Every config the observable emits reloads the exhibitor and rebuilds the header; the
        // subscription is dropped when the view is destroyed.
        unsubscrubeOnDestroyView(
                getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> loadExhibitor(exhibitorID, config))
        );
    }

    private void loadExhibitor(String eid, AppStageConfig ac) {
        // Stops at the first exhibitor with a matching id across all exhibitor features. If none
        // matches, the screen is left, as for an unknown speaker.
        mExhibitor = null;
        search:
        for (ExhibitorsFeature ef : ac.data.getFeaturesByClass(ExhibitorsFeature.class))
            for (Exhibitor exhibitor : ef.exhibitors)
                if (exhibitor.getId().equals(eid)) {
                    mExhibitor = exhibitor;
                    break search;
                }
        if (mExhibitor == null) {
            Utils.showAlert(getActivity(), "No such exhibitor");
            getBaseActivity().onBackPressed();
            return;
        }

        // The profile is rendered as HTML from a string; with no base URL, relative links in it
        // have nothing to resolve against.
        mWebView.loadDataWithBaseURL(null, mExhibitor.profile, "text/html", "utf-8", null);

        // header
        View rootView = GeneralBookmarkController.initializeRootView(
                getActivity(), mHeaderContainer, R.layout.adapter_item_exhibitor);

        // The controller binds the bookmark control in the header to this exhibitor for the
        // current app stage.
        GeneralBookmarkController bookmarkController = new GeneralBookmarkController(
                getBaseActivity().getBriefcaseHelper(),
                getBaseActivity().getAppStageID(),
                mExhibitor,
                rootView);

        // When bookmarks change, the name's icon is refreshed to match.
        bookmarkController.setOnBookmarksNeedInvalidateListener(this::onBookmarksInvalidated);

        Utils.setupBackgroundResource(rootView, R.drawable.border);

        ImageView photoImageView = (ImageView) rootView.findViewById(R.id.photo_image_view);
        mNameTextView = (TextView) rootView.findViewById(R.id.name);
        TextView boothTextView = (TextView) rootView.findViewById(R.id.booth);

        // A missing logo loads a null URL, which leaves the placeholder drawable in place.
        Picasso.with(getActivity())
                .load(mExhibitor.logo == null ? null :  mExhibitor.logo.getURL())
                .fit()
                .centerInside()
                .noFade()
                .error(R.drawable.placeholder_exhibitors)
                .placeholder(R.drawable.placeholder_exhibitors)
                .into(photoImageView);

        // Empty company or booth values hide their views rather than show blank text.
        Utils.setValueOrHide(mExhibitor.company, mNameTextView);
        Utils.setValueOrHide(mExhibitor.booth, boothTextView);

        // Buttons with no value are hidden and shown again when a later config gives a value.
        updateButton(mWebSiteButton, mExhibitor.website);
        updateButton(mEmailButton, mExhibitor.email);
        updateButton(mPhoneButton, mExhibitor.phone);

        // Sets the bookmark icon once for the initial state; later changes arrive through the
        // listener.
        invalidateBookmarkStatus();
    }

    private void onBookmarksInvalidated() {
        invalidateBookmarkStatus();
    }

    /**
     * A bookmarked exhibitor gets an icon to the left of its name with a small gap; otherwise the
     * name's compound drawables are cleared.
     */
    private void invalidateBookmarkStatus() {
        if (getBaseActivity().getBriefcaseHelper().isBookmarked(mExhibitor)) {
            mNameTextView.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            mNameTextView.setCompoundDrawablePadding(
                    getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            mNameTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Exhibitor";
    }

    /**
     * Empty or null values hide the button; anything else shows it with the value as its label.
     */
    private void updateButton(BrivivelButton button, String value) {
        if (TextUtils.isEmpty(value)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(value);
        }
    }

    @OnClick(R.id.website_button)
    public void onWebsiteClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mExhibitor.website));
        // If no app handles the intent, startActivity throws and the user sees an alert instead of
        // a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "Can't find browser.");
        }
    }

    @OnClick(R.id.email_button)
    public void onEmailClick() {
        // The message/rfc822 type narrows the chooser to apps that handle email; the address goes
        // in as a one-element recipient array.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ mExhibitor.email });
        try {
            startActivity(Intent.createChooser(i, "Send mail"));
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(), "There are no email clients installed.");
        }
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick() {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mExhibitor.phone));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "Can't find app to call.");
        }
    }
}
