/*
 * Runs the profile settings panel: a messaging toggle, a badge count, a badges link, logout, and
 * two bundled legal pages. onViewCreated adds a switch or checkbox to the messages container and
 * subscribes to profile, app-config and badge streams, each handed to unsubscrubeOnDestroyView.
 * Changing the toggle writes the disable_messaging setting through SocialProvider and then calls
 * updateProfile. Logout empties each event's preference file, calls the social logout, clears
 * shared preferences and social network sessions, then restarts MainActivity.
 */
package com.brivivel.android.app.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;

import okio.BufferedSource;
import okio.Okio;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

public class ProfileSettingsFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.private_messages_container) ViewGroup mPrivateMessagesContainer;
    @InjectView(R.id.badges_count_textview) TextView mBadgesCountTextView;
    @InjectView(R.id.badges_button) View badgesButton;

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject HoustonProvider mHoustonProvider;
    @ForApplication @Inject SharedPreferences mSharedPreferences;

    @Inject SocialProvider mSocialProvider;
    @AppId @Inject String appId;

    private SocialNetworkManager mSocialNetworkManager;

    public static ProfileSettingsFragment newInstance() {
        return new ProfileSettingsFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.panel_general_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is set up in onCreate, and logout later walks the social networks it has
        // initialized.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

    }

    /**
     * This profile setting holds a boolean as a string, and "true" means messaging is off, so the
     * toggle always shows the inverse of the stored value.
     */
    private static final String DISABLE_MESSAGING = "disable_messaging";

    @Override
    @SuppressLint("NewApi")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // configuring uiswitch for individual messages
        final LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchParams.gravity = Gravity.CENTER_VERTICAL;

        final CompoundButton uiSwitch;
        // Switch exists only from API 14 on, which is why NewApi is suppressed; older devices get
        // a CheckBox, and both share the CompoundButton calls used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiSwitch = new Switch(getActivity());
        } else {
            uiSwitch = new CheckBox(getActivity());
        }

        mPrivateMessagesContainer.addView(uiSwitch, switchParams);

        // Boolean.parseBoolean returns false for null or for any text other than "true" (in any
        // case), so a missing key shows messaging as enabled; a stored "true" leaves the toggle
        // unchecked.
        unsubscrubeOnDestroyView(
            mReactiveDataFacade.getProfileUpdates()
                .filter(profile -> profile != null)
                .map(prof -> !Boolean.parseBoolean(prof.settings.get(DISABLE_MESSAGING)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uiSwitch::setChecked)
        );

        // When an incoming profile changes the state through setChecked, this listener fires as
        // well.
        uiSwitch.setOnCheckedChangeListener((button, checked) -> {
            // The stored value is the inverse of the toggle, so unchecking it sends "true" for
            // disable_messaging; after that request, updateProfile runs, and any error in the
            // chain is only logged.
            unsubscrubeOnDestroyView(
                    mSocialProvider.profileSettings(DISABLE_MESSAGING, Boolean.toString(!checked))
                            .flatMap(ok -> mReactiveDataFacade.updateProfile())
                            .subscribe(profile -> {
                            }, ex -> Timber.e(ex,"disable messages error"))
            );
        });

        // Single-app configurations hide the badges button completely instead of disabling it.
        unsubscrubeOnDestroyView(
            mHoustonProvider.getApplicationConfig()
                .map(appData -> appData.data.isSingle())
                .subscribe(isSingle -> badgesButton.setVisibility(isSingle ? View.GONE : View.VISIBLE)));


        // A null badge list is shown as a count of 0.
        unsubscrubeOnDestroyView(
                mReactiveDataFacade.getMyBadgesUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(badges -> mBadgesCountTextView.setText(Integer.toString(badges != null ? badges.size() : 0)))
        );
    }

    @OnClick(R.id.badges_button)
    protected void showBadges() {
        getBaseActivity().switchContent(BadgesListFragment.newInsance());
    }

    /**
     * firstOrDefault takes only the current event list, or an empty one if the stream completes
     * first, and the list is flattened into events whose ids are cleared one by one.
     * lastOrDefault(null) then collapses them into a single item, so the social logout runs once
     * even when there are zero events.
     */
    @OnClick(R.id.logout)
    protected void logout() {

        // clears the stored data of every known event, then logs out
        unsubscrubeOnDestroy(
            mReactiveDataFacade.getEventListUpdates()
                .map(resp -> resp.items)
                .firstOrDefault(Collections.emptyList())
                .lift(new FlattenOperator<>())
                .map(event -> event.id)
                .doOnNext(this::clearEventData)
                .lastOrDefault(null)
                .flatMap(any -> mSocialProvider.logout())
                .doOnNext(ok -> {
                    // Clears the app-wide preferences, then clears the per-event file for a null
                    // id; String.format writes null as "null", so that file is
                    // storate_<appId>_null.
                    mSharedPreferences.edit().clear().apply();
                    clearEventData(null);
                    // Also ends the session of each social network the manager has initialized.
                    for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
                        socialNetwork.logout();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    // Restarts MainActivity with the app id and a null second argument, and
                    // finishes the current activity so it is not left under the new one.
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    BaseAppActivity.putArgs(intent, appId, null);
                    startActivity(intent);
                    getActivity().finish();
                }, ex -> Utils.userError(getActivity(), ex, "Can not logout now", "can not logout"))
        );

    }

    /**
     * Empties the private preferences file without deleting it, and apply writes the change
     * asynchronously; for example, appId a1 and event 7 give storate_a1_7.
     */
    private void clearEventData(String eventId) {
        String storageName = String.format("storate_%s_%s", appId, eventId);
        getActivity().getSharedPreferences(storageName, Context.MODE_PRIVATE).edit().clear().apply();
    }

    @OnClick(R.id.private_policy)
    protected void openPrivatePolicy() {
        openAssetResource("privacy_policy.html", getString(R.string.private_policy));
    }

    @OnClick(R.id.terms_of_services)
    protected void openTermsOfServices() {
        openAssetResource("terms.html", getString(R.string.terms_of_services));
    }

    /**
     * Reads the whole asset as UTF-8 on the io scheduler and then opens it in a WebViewFragment on
     * the main thread. An IOException is rethrown unchecked so it reaches the error callback,
     * which only logs the asset name.
     */
    private void openAssetResource(final String assetFileName, String labelText) {
        Async
                .start(() -> {
                    // try-with-resources closes the buffered source, and with it the asset stream,
                    // once reading ends, whether or not it succeeds.
                    try (BufferedSource source = Okio.buffer(Okio.source(getActivity().getAssets().open(assetFileName)))) {
                        return source.readUtf8();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    getBaseActivity().switchContent(WebViewFragment.newInstance(labelText, text, false));
                }, ex -> Timber.e(ex, "Error opening %s", assetFileName));
    }

}
