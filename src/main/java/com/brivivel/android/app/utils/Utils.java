package com.brivivel.android.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.PlaceFragment;
import com.brivivel.android.app.fragments.guide.SessionFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func0;

import timber.log.Timber;

public final class Utils {

    /** Ids of the sign-in library's networks. */
    private static final int TWITTER_ID = 1;
    /**
     * The two switches below map these ids both ways, so a new network needs a case in each.
     */
    private static final int LINKED_IN_ID = 2;
    private static final int GOOGLE_PLUS_ID = 3;
    private static final int FACEBOOK_ID = 4;

    /**
     * In milliseconds, used for both halves of the crossfade.
     */
    private static final long CROSSFADE_DURATION = 300;
    /**
     * %s takes the event id after URL-encoding.
     */
    private static final String EVENTBRITE_EVENT_URL = "https://www.eventbrite.com/e/%s";

    private Utils() {
    }

    // dialogs and errors //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A dialog with the message and an OK button. Without an activity (e.g. from a service) the
     * message is a toast; nothing is shown without a context or for a finishing activity.
     */
    public static void showAlert(Context context, String message) {
        if (context == null) {
            return;
        }
        // A dialog needs an activity window, so any other context gets a toast.
        if (!(context instanceof Activity)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        // A finishing activity's window may already be gone, and showing a dialog on it can throw.
        if (((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Logs the error and alerts the user. An {@link ExplainedException} carries a message meant
     * for the user, which is shown in place of the given one.
     */
    public static void userError(Context context, Throwable ex, String userMessage, String logMessage) {
        Timber.e(ex, logMessage);
        final Throwable explained = findExplained(ex);
        // An ExplainedException with an empty message falls back to userMessage.
        final String message = explained != null && !TextUtils.isEmpty(explained.getMessage())
                ? explained.getMessage()
                : userMessage;
        showAlert(context, message);
    }

    private static Throwable findExplained(Throwable ex) {
        // Walks the cause chain from the outermost throwable and returns the first
        // ExplainedException it meets.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof ExplainedException) {
                return t;
            }
            // Stops on a throwable that names itself as its cause, which would otherwise loop
            // forever.
            if (t.getCause() == t) {
                break;
            }
        }
        return null;
    }

    // null handling //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The value of {@code f}, or {@code defaultValue} when it is null or a null was met on the
     * way (e.g. {@code () -> a.b.c} with a null {@code b}).
     */
    public static <T> T nullSafe(Func0<T> f, T defaultValue) {
        // Any NullPointerException inside f gives the default, not only one from the chain itself.
        // Other exceptions still propagate.
        try {
            final T value = f.call();
            return value != null ? value : defaultValue;
        } catch (NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * Runs the action, skipping the rest of it when it meets a null.
     */
    public static void nullSafe(Action0 action) {
        // Side effects that ran before the null stay done.
        try {
            action.call();
        } catch (NullPointerException e) {
            Timber.d("null met in action: %s", e.getMessage());
        }
    }

    public static Bundle fromStringPair(String key, String value) {
        final Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    // views //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Shows the value, or hides the view when the value is empty. A missing (optional) view is
     * skipped.
     */
    public static void setValueOrHide(CharSequence value, TextView view) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(value)) {
            view.setVisibility(View.GONE);
        } else {
            // VISIBLE is set again because an earlier empty value may have hidden this view.
            view.setText(value);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void crossfade(View show, View hide) {
        crossfade(show, hide, null);
    }

    /**
     * Fades {@code show} in and {@code hide} out (then GONE); the listener hears the end of the
     * fade-out.
     */
    public static void crossfade(final View show, final View hide, final Animator.AnimatorListener listener) {
        // Alpha is set to 0 before the view becomes visible, so it doesn't flash at full opacity.
        show.setAlpha(0f);
        show.setVisibility(View.VISIBLE);
        // A view's animate() returns the same animator every time. Clearing its listener drops one
        // left from an earlier crossfade that hid this view and would set it GONE.
        show.animate()
                .alpha(1f)
                .setDuration(CROSSFADE_DURATION)
                .setListener(null);

        hide.animate()
                .alpha(0f)
                .setDuration(CROSSFADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only onAnimationEnd is passed on to the listener.
                        hide.setVisibility(View.GONE);
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
    }

    /**
     * Sets a background drawable without losing the view's padding (a nine-patch background
     * would otherwise replace it).
     */
    public static void setupBackgroundResource(View view, int resId) {
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Makes each occurrence of {@code clickableText} in the view's text a link that runs the
     * action. Links set by earlier calls are kept.
     */
    public static void clickify(TextView view, final String clickableText, final Action0 action) {
        final CharSequence text = view.getText();
        // Text that is already Spannable is edited in place, which keeps the spans of earlier
        // calls.
        final Spannable spannable = text instanceof Spannable
                ? (Spannable) text
                : new SpannableString(text);

        final String plain = text.toString();
        int start = plain.indexOf(clickableText);
        // When the text is missing, the view's text and movement method are left untouched.
        if (start < 0) {
            Timber.w("\"%s\" not found in \"%s\"", clickableText, plain);
            return;
        }
        while (start >= 0) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    action.call();
                }
            }, start, start + clickableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after each match, so occurrences don't overlap: "aa" in "aaa"
            // gets one link, at 0..2.
            start = plain.indexOf(clickableText, start + clickableText.length());
        }

        // SPANNABLE makes getText() return a Spannable, so a later clickify call adds to the same
        // spans.
        view.setText(spannable, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod, a ClickableSpan never gets its taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static ButterKnife.Action<View> visibilityAction(final int visibility) {
        // For ButterKnife.apply over a list of bound views.
        return (view, index) -> view.setVisibility(visibility);
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dipToPixels(Context context, float dip) {
        // Rounded to the nearest pixel: 1 dp at density 1.5 gives 1.5, then 2 px. 10 dp at density
        // 2 gives 20 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Loads the avatar, or shows the default one when there is no url or it fails to load.
     */
    public static void loadAvatarOrDefault(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            // Cancels a pending load so an older request can't later replace the default on a
            // reused ImageView.
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageResource(R.drawable.no_avatar);
        } else {
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.no_avatar)
                    .error(R.drawable.no_avatar)
                    .into(imageView);
        }
    }

    // colors, time //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reads a config colour: "#RRGGBB"/"#AARRGGBB", one of the app's appearance colours by name
     * ("green", "light_blue", "red", "yellow"), or a colour name Android knows. -1 when the value
     * is empty or unknown.
     */
    public static int getColor(Context context, String color) {
        if (TextUtils.isEmpty(color)) {
            // -1 is the same int as opaque white "#FFFFFFFF".
            return -1;
        }
        final String value = color.trim();
        try {
            if (value.startsWith("#")) {
                return Color.parseColor(value);
            }
            // "Light Blue" or "light-blue" becomes "appearance_light_blue". Locale.US keeps the
            // lowercasing independent of the device language.
            final String name = "appearance_" + value.toLowerCase(Locale.US).replace('-', '_').replace(' ', '_');
            final int resId = context.getResources().getIdentifier(name, "color", context.getPackageName());
            // getIdentifier returns 0 when no such colour resource exists.
            if (resId != 0) {
                return context.getResources().getColor(resId);
            }
            // Android's own colour names come last, so an appearance colour with the same name
            // wins. An unknown name throws and gives -1.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            Timber.w("unknown color %s", color);
            return -1;
        }
    }

    /**
     * The same hue at 80% of the brightness, alpha kept.
     */
    public static int darkerColor(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness changes: V 0.5 becomes 0.4, while hue and saturation stay.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * "5 minutes ago", "in 2 hours", "Yesterday"...
     */
    public static CharSequence getRelativeTimeSpanString(long time) {
        // The resolution is one minute, so differences under a minute aren't shown in seconds.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    // navigation //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Marks the fragment as opened from the guide (read back by
     * {@link BaseAppFragment#PARAM_IS_LAUNCHED_FROM_GUIDE}).
     */
    public static void launchedFromGuide(Fragment fragment) {
        Bundle args = fragment.getArguments();
        // Existing arguments are kept and added to. New ones are set only when there are none,
        // since a fragment that is already added refuses setArguments.
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putBoolean(BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE, true);
    }

    /**
     * The details screen of a list item, or null for items without one (e.g. section titles).
     */
    public static BaseAppFragment getItemDetailsFragment(Object item) {
        if (item instanceof Speaker) {
            final Speaker speaker = (Speaker) item;
            // A null name part is formatted as "null", e.g. "Ann null".
            return SpeakerDetailsFragment.newInstance(speaker.id,
                    String.format("%s %s", speaker.firstName, speaker.lastName));
        } else if (item instanceof Sponsor) {
            return SponsorDetailsFragment.newInstance(((Sponsor) item).id);
        } else if (item instanceof Exhibitor) {
            return ExhibitorDetailsFragment.newInstance(((Exhibitor) item).id);
        } else if (item instanceof Session) {
            return SessionFragment.newInstance(((Session) item).id);
        } else if (item instanceof Place) {
            return PlaceFragment.newInstance(((Place) item).id);
        } else if (item instanceof Attendee) {
            return AttendeeActivityFragment.newInstance(((Attendee) item).id);
        } else if (item instanceof AboutItem) {
            final AboutItem about = (AboutItem) item;
            return AboutDetailsFragment.newInstance(about.title, about.content);
        }
        return null;
    }

    /**
     * Opens the Eventbrite page of the event in a browser.
     */
    public static void openEventbriteBuyTicketsPage(Context context, String eventbriteEventId) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(EVENTBRITE_EVENT_URL, Uri.encode(eventbriteEventId))));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles an http VIEW intent.
            showAlert(context, "Can't find browser.");
        }
    }

    // files //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A new empty JPEG file that other apps (the camera) can write, in the app's external
     * pictures folder, or in the cache folder when there is no external storage.
     */
    public static File cretateTmpFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage isn't available. A folder that
        // can't be created also falls back to the cache folder.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            dir = context.getCacheDir();
        }
        try {
            // createTempFile creates the empty file and adds a random part, so two calls in the
            // same millisecond don't clash: "IMG_<millis>_<random>.jpg".
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
        } catch (IOException e) {
            // Unchecked, so callers get no checked IOException to handle.
            throw new RuntimeException("can not create a temporary file in " + dir, e);
        }
    }

    // social networks //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The app's network for a sign-in library network id; null for an unknown id.
     */
    public static SocialNetwork getBrivivelSocialNetworkById(int id) {
        // The reverse of getSocialNetworkId. Both must stay in step with the ids above.
        switch (id) {
            case TWITTER_ID:
                return SocialNetwork.twitter;
            case LINKED_IN_ID:
                return SocialNetwork.linkedin;
            case GOOGLE_PLUS_ID:
                return SocialNetwork.google;
            case FACEBOOK_ID:
                return SocialNetwork.facebook;
            default:
                return null;
        }
    }

    /**
     * The sign-in library's network for one of the app's networks; null for the app's own
     * (email) account.
     */
    public static com.androidsocialnetworks.lib.SocialNetwork getSocialNetworkByBrivivelSn(
            SocialNetworkManager manager, SocialNetwork socialNetwork) {
        final int id = getSocialNetworkId(socialNetwork);
        // -1 marks a network the sign-in library doesn't handle.
        return id == -1 ? null : manager.getSocialNetwork(id);
    }

    private static int getSocialNetworkId(SocialNetwork socialNetwork) {
        // A null network throws NullPointerException here, as a switch on a null enum does.
        switch (socialNetwork) {
            case twitter:
                return TWITTER_ID;
            case linkedin:
                return LINKED_IN_ID;
            case google:
                return GOOGLE_PLUS_ID;
            case facebook:
                return FACEBOOK_ID;
            default:
                return -1;
        }
    }

    /**
     * The display name of a network keyed as in {@code Profile.social}, e.g. "linkedin".
     */
    public static String getSocialNetworkName(String key, Context context) {
        // A null key throws NullPointerException. Unknown keys are shown exactly as given.
        switch (key) {
            case "twitter":
                return "Twitter";
            case "linkedin":
                return "LinkedIn";
            case "google":
                return "Google+";
            case "facebook":
                return "Facebook";
            default:
                return key;
        }
    }

    public static int getSocialNetworkIconResource(String key) {
        switch (key) {
            case "twitter":
                return R.drawable.ic_friending_twitter_active;
            case "linkedin":
                return R.drawable.ic_profile_linkedin_active;
            default:
                // Networks without their own icon, google and facebook included, get the generic
                // share icon.
                return android.R.drawable.ic_menu_share;
        }
    }

    /**
     * Connects the signed-in social account to the profile, then stores the account's public
     * data (name, nickname...) in the profile settings.
     */
    public static Observable<String> profileConnectAndFill(final SocialPerson person,
                                                           final com.androidsocialnetworks.lib.SocialNetwork socialNetwork,
                                                           final SocialProvider socialProvider,
                                                           final ObjectMapper objectMapper) {
        final int networkId = socialNetwork.getID();
        // The metadata is saved only after the connect call emits. A connect error skips the save
        // and reaches the subscriber.
        return socialProvider
                .profileConnect(getBrivivelSocialNetworkById(networkId), person.id)
                .flatMap(ok -> RxUtils.saveSocialMetadata(person, networkId, socialProvider, objectMapper));
    }

    // backend //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Lowercase hex SHA-256 of the UTF-8 value.
     */
    public static String sign(String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // UTF-8 is named explicitly so the hash doesn't depend on the device's default
            // charset.
            final byte[] hash = digest.digest(value.getBytes(Charset.forName("UTF-8")));
            final StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two hex digits, high nibble first. Masking with 0xf drops sign
                // extension, so byte 0xA5 (-91) gives "a5".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm, so this isn't expected in practice.
            throw new IllegalStateException(e);
        }
    }

    // static maps //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Builds a Google Static Maps image url. Sizes are in pixels; with scale 2 the map is asked
     * at half the size and double density, so the image still has the requested pixel size.
     */
    public static final class StatiGoogleMapBuilder {

        private static final String BASE_URL = "https://maps.googleapis.com/maps/api/staticmap";
        /** Largest size the service serves, per side, before scaling. */
        private static final int MAX_SIZE = 640;

        private final int mWidth;
        private final int mHeight;
        private final int mScale;
        private Integer mZoom;
        private String mCenter;
        private final List<String> mMarkers = new ArrayList<>();

        private StatiGoogleMapBuilder(int width, int height, int scale) {
            // Scale is at least 1, so the division never divides by zero. For example, 1000x500 at
            // scale 2 asks for 500x250, and a 1600-pixel width becomes 800, then 640.
            mScale = Math.max(1, scale);
            mWidth = clamp(width / mScale);
            mHeight = clamp(height / mScale);
        }

        public static StatiGoogleMapBuilder create(int width, int height, int scale) {
            return new StatiGoogleMapBuilder(width, height, scale);
        }

        public StatiGoogleMapBuilder zoom(int zoom) {
            mZoom = zoom;
            return this;
        }

        public StatiGoogleMapBuilder center(double lat, double lng) {
            mCenter = latLng(lat, lng);
            return this;
        }

        public StatiGoogleMapBuilder addMarker(double lat, double lng) {
            mMarkers.add(latLng(lat, lng));
            return this;
        }

        public String build() {
            final Uri.Builder uri = Uri.parse(BASE_URL).buildUpon()
                    .appendQueryParameter("size", mWidth + "x" + mHeight)
                    .appendQueryParameter("scale", Integer.toString(mScale));
            if (mZoom != null) {
                uri.appendQueryParameter("zoom", mZoom.toString());
            }
            if (mCenter != null) {
                uri.appendQueryParameter("center", mCenter);
            }
            if (!mMarkers.isEmpty()) {
                // All markers go in one parameter separated by "|". Uri.Builder percent-encodes
                // the pipe and the commas.
                uri.appendQueryParameter("markers", TextUtils.join("|", mMarkers));
            }
            return uri.build().toString();
        }

        private static int clamp(int size) {
            // At least 1 pixel, so a zero or negative size still gives a valid size value.
            return Math.max(1, Math.min(MAX_SIZE, size));
        }

        private static String latLng(double lat, double lng) {
            // Locale.US forces a dot decimal. A comma-decimal locale would write "52,520000",
            // which would clash with the comma between lat and lng.
            return String.format(Locale.US, "%.6f,%.6f", lat, lng);
        }
    }
}
