/*
 * Lets the user create or edit a profile badge with a name, company, position, objective and an
 * avatar photo, then saves it through the social provider. The badge is loaded once into a cached
 * observable that both fills the form and decides later whether saving creates or updates. A click
 * on the avatar asks the image picker for a picture, which goes to the crop tool. The crop result
 * is shown at once and uploaded in the background. Each avatar source is pushed into a subject of
 * URL observables, which both the avatar display and save() read from.
 */
package com.brivivel.android.app.fragments.settings;

import amazon.AmazonS3Tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.InjectView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.ImagePickFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.util.async.Async;

import timber.log.Timber;

public class BadgePanelFragment extends BaseAppFragment implements Injectable {

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject HoustonProvider mHoustonProvider;
    @Inject SocialProvider mSocialProvider;

    @InjectView(R.id.name_edit_text) protected EditText mNameEditText;
    @InjectView(R.id.company_edit_text) protected EditText mCompanyEditText;
    @InjectView(R.id.position_edit_text) protected EditText mPositionEditText;
    @InjectView(R.id.objective_edit_text) protected EditText mObjectiveEditText;
    @InjectView(R.id.avatar_image_view) ImageView mAvatarImageView;

    /**
     * Cached single-value stream of the badge being edited, or a single null for a new badge;
     * shared by bindBadge and saveBadge so the badge is fetched only once.
     */
    private Observable<Badge> mBadgeObservable;
    /**
     * Holds the latest source of the avatar URL, seeded with a just-null source so save() gets a
     * null image URL at once when no photo was chosen.
     */
    private BehaviorSubject<Observable<String>> imageObservables = BehaviorSubject.create(Observable.just(null));

    protected static final String BADGE_ID = "badgeId";
    public static final String DATA = "data";

    private SocialNetworkManager mSocialNetworkManager;
    private ImagePickFragment mImagePickFragment;

    private boolean mIsNewBadge;
    /**
     * Read from the "isSingle" argument, which neither newInstance sets, so it is false unless
     * another caller adds it.
     */
    private boolean mIsSingle;

    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_TAG";


    /**
     * Passing a badge id makes the fragment edit that existing badge.
     */
    public static BadgePanelFragment newInstance(String badgeId) {
        BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
        Bundle b = new Bundle();
        b.putString(BADGE_ID, badgeId);
        badgePanelFragment.setArguments(b);
        return badgePanelFragment;
    }

    /**
     * Without a badge id the fragment creates a new badge, prefilled from these data in bindBadge.
     */
    public static BadgePanelFragment newInstance(ProfileDataBundle data) {
        BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
        Bundle b = new Bundle();
        b.putParcelable(DATA, data);
        badgePanelFragment.setArguments(b);
        return badgePanelFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        // reuse the image picker fragment if the activity already holds one
        mImagePickFragment = (ImagePickFragment) getActivity().getSupportFragmentManager().findFragmentByTag(IMAGE_PICKER_TAG);
        // Added without a container, so the picker has no UI of its own and only serves image
        // requests.
        if (mImagePickFragment == null) {
            mImagePickFragment = new ImagePickFragment();
            getActivity().getSupportFragmentManager().beginTransaction().add(mImagePickFragment, IMAGE_PICKER_TAG).commit();
        }

        String badgeId = getArguments().getString(BADGE_ID);
        // A missing id means a new badge, so loadBadge emits null and save() later creates rather
        // than updates.
        mIsNewBadge = (badgeId == null);
        mIsSingle = getArguments().getBoolean("isSingle");

        // first() plus cache() make every later subscriber get the same single badge without
        // reloading the config or the badge list.
        mBadgeObservable = mHoustonProvider.getApplicationConfig()
                .flatMap(config -> loadBadge(badgeId, config))
                .first()
                .cache()
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * For an existing badge, the latest badge list is flattened and filtered by id; if no badge
     * matches, first() upstream ends in an error, so onBadgeLoadError shows a message and closes
     * the fragment.
     */
    private Observable loadBadge(String badgeId, AppStageConfig config) {
        return !mIsNewBadge
                ? mReactiveDataFacade.updateMyBadges()
                    .first()
                    .lift(new FlattenOperator<>())
                    .filter(badge -> badge.id.equals(badgeId))
                : Observable.just(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Three subscriptions follow, each released when the view is destroyed: bind the badge,
        // turn avatar clicks into crop requests, and show whatever URL the latest image source
        // yields.
        super.onViewCreated(view, savedInstanceState);

        // fill data when it's ready
        unsubscrubeOnDestroyView(mBadgeObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        badge -> bindBadge(badge), ex -> onBadgeLoadError(ex)
                ));

        // image stuff
        unsubscrubeOnDestroyView(
                mReactiveDataFacade.getProfileUpdates()
                    .switchMap(profile -> avatarClicks(profile))
                    .flatMap(profile -> requestAvatarImage(profile))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            uri -> startCrop(uri),
                            ex -> onImageProcessingError(ex)
                    )
        );

        // switchOnNext follows only the newest source pushed into imageObservables, so a slower
        // earlier upload is dropped once a newer image arrives; empty URLs become null before
        // display.
        unsubscrubeOnDestroyView(
                Observable
                        .switchOnNext(imageObservables.map(obs -> obs.onErrorResumeNext(ex -> null)))
                .map(url -> TextUtils.isEmpty(url) ? null : url)
                .subscribe(
                        url -> showAvatar(url)
                ));
    }

    private void bindBadge(Badge badge) {
        // A new badge always arrives here as null, so this branch is taken for every new badge and
        // prefills from the DATA argument instead of badge attributes.
        if (!(badge != null && !mIsSingle) && mIsNewBadge) {
            // With no prefill data the form stays blank and the seeded null image source is kept.
            ProfileDataBundle d = getArguments().getParcelable(DATA);
            if (d == null) {
                return;
            }

            mNameEditText.setText(d.name);
            mPositionEditText.setText(d.position);
            mCompanyEditText.setText(d.company);

            // Pushing the prefill URL, even an empty one, makes save() use it as the badge image
            // unless the user picks a new photo.
            imageObservables.onNext(Observable.just(d.iconUrl));
            if (!TextUtils.isEmpty(d.iconUrl)) {
                Picasso.with(getActivity())
                        .load(d.iconUrl)
                        .placeholder(R.drawable.badge_settings_add_photo)
                        .error(R.drawable.badge_settings_add_photo)
                        .fit()
                        .transform(new RoundedTransformation(getActivity().getResources().getDimensionPixelSize(R.dimen.extra_small_margin) - getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin), getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin)))
                        .into(mAvatarImageView);
            } else {
                Picasso.with(getActivity())
                        .load(R.drawable.badge_settings_add_photo)
                        .fit()
                        .transform(new RoundedTransformation(getActivity().getResources().getDimensionPixelSize(R.dimen.extra_small_margin) - getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin), getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin)))
                        .into(mAvatarImageView);
            }
            return;
        }

        // From here on the badge is an existing one with attributes to copy into all four fields.
        Attributes attrs = badge.attrs;
        mNameEditText.setText(attrs.name);
        mCompanyEditText.setText(attrs.company);
        mPositionEditText.setText(attrs.position);
        mObjectiveEditText.setText(attrs.objective);

        // With no stored icon the previous image source stays, so save() keeps sending null.
        if (!TextUtils.isEmpty(attrs.icon)) {
            imageObservables.onNext(Observable.just(attrs.icon));
        }
    }

    private void onBadgeLoadError(Throwable ex) {
        Utils.userError(getActivity(), ex, "Can not load badge now", "badge fetching error");
        closeFragment();
    }

    private Observable<Profile> avatarClicks(Profile profile) {
        // The click stream is rebuilt on every profile update by switchMap, so each click carries
        // the newest profile to the image request.
        return ViewObservable.clicks(mAvatarImageView, false)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(any -> profile);
    }

    private Observable<Uri> requestAvatarImage(Profile profile) {
        return mImagePickFragment.requestImage(profile, mSocialNetworkManager, getActivity());
    }

    private void startCrop(Uri uri) {
        // The crop output always goes to the same cache file; deleting it first keeps a stale
        // image from an earlier crop from being read back.
        File outputFile = new File(getBaseActivity().getCacheDir(), "cropped");
        if (outputFile.exists()) {
            outputFile.delete();
        }

        // Crops to a square of at most 1024 by 1024 pixels; the result comes back through
        // onActivityResult with Crop.REQUEST_CROP.
        new Crop(uri)
                .output(Uri.fromFile(outputFile))
                .withMaxSize(1024, 1024)
                .asSquare()
                .start(getBaseActivity());
    }

    private void onImageProcessingError(Throwable ex) {
        Utils.userError(getActivity(), ex, "Sorry, image processing error", "Image uploading failed");
    }

    private void showAvatar(String url) {
        Timber.d("image upladed and url=%s", url);

        Picasso.with(getActivity()).load(url)
                .placeholder(mAvatarImageView.getDrawable())
                .error(R.drawable.badge_settings_add_photo)
                .fit()
                .transform(new RoundedTransformation(getActivity().getResources().getDimensionPixelSize(R.dimen.extra_small_margin) - getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin), getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin)))
                .into(mAvatarImageView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled crops and other request codes are ignored, leaving the current avatar and
        // image source unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == Crop.REQUEST_CROP) {
            showAndUploadImage(Crop.getOutput(data));
            Timber.d("image from crop tool received");
        }
    }

    private void showAndUploadImage(Uri imageUri) {
        // Shows the local cropped file right away, keeping the current drawable as placeholder,
        // before the upload finishes.
        Picasso.with(getBaseActivity())
                .load(imageUri)
                .placeholder(mAvatarImageView.getDrawable())
                .fit()
                .transform(new RoundedTransformation(getActivity().getResources().getDimensionPixelSize(R.dimen.extra_small_margin) - getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin), getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin)))
                .into(mAvatarImageView);

        // cache() lets the display subscription and a later save() share one upload instead of
        // starting two; on failure an alert is shown once and the stream yields null, so save()
        // then stores no image.
        Observable<String> uploading = loadImage(imageUri)
                .flatMap(bitmap -> uploadBitmap(bitmap))
                .map(uploadedUrl -> uploadedUrl.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(ex -> showImageLoadError(ex))
                .onErrorReturn(ex -> null)
                .cache();

        // From now on save() waits for this upload's URL before saving.
        imageObservables.onNext(uploading);
    }

    private static Observable<AmazonS3Tool.UploadedPhoto> uploadBitmap(Bitmap bm) {
        return AmazonS3Tool.uploadPhoto(bm);
    }

    private void showImageLoadError(Throwable ex) {
        Utils.showAlert(getActivity(), "Sorry, error happened durin image loading");
    }

    protected Observable<String[]> save() {
        String name = mNameEditText.getText().toString();
        String company = mCompanyEditText.getText().toString();
        String position = mPositionEditText.getText().toString();
        String objective = mObjectiveEditText.getText().toString();

        // An empty name fails at once; otherwise first() takes one URL from the newest image
        // source, so a save during an upload waits for that upload, and with no photo it gets the
        // seeded null.
        return TextUtils.isEmpty(name)
                ? Observable.error(new ExplainedException("Profile is empty"))
                : Observable.switchOnNext(imageObservables)
                .first()
                .flatMap(imageUrl -> saveBadge(name, company, position, objective, imageUrl))
                ;
    }

    private Observable saveBadge(String name, String company, String position, String objective, String imageUrl) {
        // Reuses the cached badge, so it costs no second load and matches what bindBadge showed.
        return mBadgeObservable
                .flatMap(badge -> createOrSaveBadge(name, imageUrl, company, position, objective, badge));
    }

    private Observable createOrSaveBadge(String name, String imageUrl, String company, String position, String objective, Badge badge) {
        // A null badge means create; otherwise the existing id and rev are sent with the new
        // values so the stored badge is updated.
        return badge == null
                ? mSocialProvider.badgeCreate(name, imageUrl, company, position, objective)
                : mSocialProvider.badgeSave(badge.id, badge.rev, name, imageUrl, company, position, objective);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_badge_settings;
    }


    private Observable<Bitmap> loadImage(Uri imageUri) {
        // Decodes on the io scheduler because decodeBitmap blocks on the Picasso get() call.
        return Async.start(() -> decodeBitmap(imageUri), Schedulers.io());
    }

    private Bitmap decodeBitmap(Uri imageUri) {
        try {
            Timber.d("loading %s", imageUri.toString());
            // Skips the memory cache because the crop file path is reused, so a cached bitmap
            // could be an older crop; ARGB_4444 uses half the memory of ARGB_8888.
            return Picasso.with(getActivity()).load(imageUri).skipMemoryCache().config(Bitmap.Config.ARGB_4444).get();
        } catch (IOException e) {
            // Wrapping the checked IOException makes it an error in the upload stream, which
            // triggers the image error alert.
            throw new RuntimeException(e);
        }
    }
}
