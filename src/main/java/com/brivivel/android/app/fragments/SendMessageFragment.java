/*
 * A screen for writing a short timeline post, with an optional photo passed in as an argument. It
 * sends the post through SocialProvider and can then repost it to the social networks whose boxes
 * are checked. newInstance stores the photo Uri. onViewCreated starts loading the photo and builds
 * a chain that scales it, uploads it with AmazonS3Tool and caches the resulting URL. The send menu
 * item calls sendMessage, which runs inside FlowUtils.loginedAction, posts either text or photo,
 * and on success calls crossShare. Checking a network box first logs in to that network, and the
 * box only shows as checked once the login succeeds.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import amazon.AmazonS3Tool;

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnCheckedChanged;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

public class SendMessageFragment extends BaseAppFragment implements Injectable {

    /**
     * Key under which newInstance stores the photo Uri and onViewCreated reads it back.
     */
    private static final String PARAM_PHOTO_URI = "SendMessageFragment.PARAM_PHOTO_URI";

    /**
     * List order matters: crossShare and socialButtonChanged use positions 0, 1 and 2, which
     * getSocialNetworkByIndex maps to Twitter, Facebook and LinkedIn.
     */
    @InjectViews({R.id.twitter_checkbox, R.id.facebook_checkbox, R.id.linked_in_checkbox})
    List<CheckBox> mSocialCheckboxes;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.chars_left_text_view)
    TextView mCharLeftTextView;

    @InjectView(R.id.message_edit_text)
    EditText mEditText;

    @InjectView(R.id.photo_image_view)
    ImageView mPhotoImageView;

    /**
     * Null means a text-only post; it picks the branch in sendMessage and hides the preview image.
     */
    private Uri photoUri;
    /**
     * Cleared when a send starts and set back only in the error handlers; on success the screen
     * closes, so taps made while a request is running do nothing.
     */
    private boolean sendEnabled = true;

    private SocialNetworkManager mSocialNetworkManager;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    ObjectMapper mObjectMapper;

    @Inject
    KeenHelper mKeenHelper;

    @Inject
    FlowUtils mFlowUtils;

    /**
     * Uncached upload chain; the error handler in sendMessage caches it again to get a fresh
     * upload attempt. Both upload fields stay null when there is no photo.
     */
    private Observable<String> imageUploadObservable;
    private Observable<String> imageUploadUrlObservable;
    /** The box that a login is checking, whose check must not start another login. */
    private CheckBox mLoggedInCheckbox;
    /**
     * Scaled photo; crossShare also reads it after a successful photo post to write temp files.
     */
    private Observable<Bitmap> imageObservable;

    /**
     * A null Uri is allowed and gives a text-only screen.
     */
    public static SendMessageFragment newInstance(final Uri photoUri) {
        final Bundle args = new Bundle();
        args.putParcelable(PARAM_PHOTO_URI, photoUri);
        final SendMessageFragment sendMessageFragment =  new SendMessageFragment();
        sendMessageFragment.setArguments(args);
        return sendMessageFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked, and
        // the send item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_send_message, menu);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before any checkbox change or crossShare, because both look up networks through
        // this manager.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
        photoUri = getArguments().getParcelable(PARAM_PHOTO_URI);

        if (photoUri != null) {

            // Async.start runs the load once, starting now on the io scheduler, and keeps its
            // result; the map below scales it again for each subscriber.
            imageObservable = Async
                    .start(() -> {
                        try {
                            return Picasso.with(getActivity()).
                                    load(photoUri).
                                    skipMemoryCache().
                                    get();
                        } catch (IOException e) {
                            // Wrapping the IOException delivers it to subscribers as onError,
                            // where the photo send error handler shows it.
                            throw new RuntimeException(e);
                        }
                    }, Schedulers.io())
                    .map(bitmap -> Bitmap.createScaledBitmap(bitmap, 1024, 1024, false));

            // Each subscription uploads the photo again. cache() runs the upload once and replays
            // its result to every later subscriber, so repeated sends reuse one uploaded URL; a
            // failed send puts a new upload behind a replayed upload error.
            imageUploadObservable = imageObservable
                    .flatMap(bitmap -> AmazonS3Tool.uploadPhoto(bitmap))
                    .map(request -> request.getUrl());
            imageUploadUrlObservable = imageUploadObservable.cache();
        }

        if (photoUri == null) {
            mPhotoImageView.setVisibility(View.GONE);
        } else {
            // The preview is a separate load, cropped to fill the view, and does not touch the
            // upload chain.
            Picasso.with(getActivity())
                    .load(photoUri)
                    .skipMemoryCache()
                    .centerCrop()
                    .fit()
                    .into(mPhotoImageView);
        }

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                // Shows 140 minus the current length, so 150 typed characters display -10.
                mCharLeftTextView.setText(String.valueOf(140 - s.length()));
            }
        });

        mEditText.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send_send_send:
                sendMessage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void sendMessage() {
        // The subscription is tied to the view lifetime, so leaving the screen cancels a pending
        // send.
        unsubscrubeOnDestroyView(mFlowUtils.loginedAction(() -> {
            final String text = mEditText.getText().toString();
            // Text is checked for emptiness only when there is no photo; whitespace-only text with
            // a photo is sent, while "   " alone just shows the toast.
            if (photoUri == null && TextUtils.isEmpty(text.trim())) {
                Toast.makeText(getActivity(), "Message is empty", Toast.LENGTH_SHORT).show();
            } else if (sendEnabled) {
                // Cleared before subscribing, so a second tap during the request falls through
                // both branches.
                sendEnabled = false;
                Toast.makeText(getActivity(), "Sending", Toast.LENGTH_SHORT).show();
                if (photoUri == null) {
                    unsubscrubeOnDestroyView(mSocialProvider
                            .timelineCreatePost(text)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                // Reposting starts only after the timeline post succeeds, with no
                                // bitmap, so each network gets plain text.
                                crossShare(null, text);
                                mKeenHelper.reportMadePost(response[0]);
                                Toast.makeText(getActivity(), "Message sent!", Toast.LENGTH_SHORT).show();

                                final InputMethodManager imm = (InputMethodManager) getBaseActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                                // Closing the screen leaves sendEnabled false, which blocks
                                // further sends from this instance.
                                getBaseActivity().onBackPressed();
                            }, ex -> {
                                sendEnabled = true;
                                Utils.userError(getActivity(), ex, "Can not create post", "photo send error");
                                // After a failure, the profile and attendee data are refreshed as
                                // well.
                                mReactiveDataFacade.updateProfile();
                                mReactiveDataFacade.updateMyAttendee();
                            }));
                } else {
                    // Waits for the cached upload URL, then creates the photo post with it.
                    unsubscrubeOnDestroyView(
                            imageUploadUrlObservable
                                    .flatMap(imageUrl -> mSocialProvider.timelineCreatePhoto(text, imageUrl))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(response -> {
                                                mKeenHelper.reportMadePhoto(response[0]);

                                                // Subscribes to imageObservable once more and waits
                                                // on this thread for its single scaled bitmap, which
                                                // crossShare writes to a temp file for each checked
                                                // network.
                                                crossShare(imageObservable.toBlocking().single(), text);

                                                Toast.makeText(getActivity(), "Photo sent!", Toast.LENGTH_SHORT).show();
                                                Utils.hideKeyboard(getBaseActivity(), mEditText);
                                                getBaseActivity().onBackPressed();
                                            }, ex -> {
                                                sendEnabled = true;
                                                // onErrorResumeNext only reacts to errors from the
                                                // URL chain itself. If the upload succeeded and
                                                // timelineCreatePhoto failed, the next tap reuses
                                                // the cached URL. If the upload failed, the next tap
                                                // runs one new cached upload, and each such failure
                                                // adds another layer.
                                                imageUploadUrlObservable = imageUploadUrlObservable
                                                        .onErrorResumeNext(imageUploadObservable.cache());
                                                Utils.userError(getActivity(), ex, "Can not post photo", "photo send error");
                                                mReactiveDataFacade.updateProfile();
                                                mReactiveDataFacade.updateMyAttendee();
                                            }
                                    ));
                }
            }
        }, getBaseActivity()));
    }

    /**
     * Each checked box gets its own subscription, which is not tied to the fragment lifetime and
     * has a one-minute timeout. Failures are only logged, so the user is never told about them.
     */
    private void crossShare(final Bitmap bitmap, final String text) {
        for (int i = 0; i < mSocialCheckboxes.size(); i++) {
            if (mSocialCheckboxes.get(i).isChecked()) {
                final SocialNetwork socialNetwork = getSocialNetworkByIndex(i);
                (bitmap != null ? saveTempFile(bitmap) : Observable.<File>just(null))
                        .flatMap(file -> file == null
                                ? SocialManagerUtils.sendMessageObservable(socialNetwork, text)
                                : SocialManagerUtils.sendPhotoObservable(socialNetwork, text, file))
                        .timeout(1, TimeUnit.MINUTES)
                        .subscribe(ok -> Timber.d("Message send to SN %s", socialNetwork.toString()),
                                ex -> Timber.e(ex, "Message NOT send to SN %s", socialNetwork.toString())
                        );
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_send_message;
    }

    @OnCheckedChanged({R.id.twitter_checkbox, R.id.facebook_checkbox, R.id.linked_in_checkbox})
    protected void socialButtonChanged(final CheckBox checkbox, final boolean checked) {
        // Checks only, and not the checked call made after a successful login.
        if (checked && checkbox != mLoggedInCheckbox) {
            final int buttonIndex = mSocialCheckboxes.indexOf(checkbox);
            final SocialNetwork socialNetwork = getSocialNetworkByIndex(buttonIndex);
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            // The box stays unchecked until login succeeds. Unchecking fires this listener again
            // with checked false, which the if ignores, and so does the later setChecked(true),
            // made while the box is marked as the one logged in.
            checkbox.setChecked(false);
            // The login subscription is tied to the view, so leaving the screen abandons it with
            // the box still unchecked.
            unsubscrubeOnDestroyView(SocialManagerUtils
                    .loginObservable(socialNetwork)
                    .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                    .subscribe(ok -> {
                        // Marks this box, so the listener call triggered by setChecked(true) is
                        // skipped, then clears the mark.
                        mLoggedInCheckbox = checkbox;
                        checkbox.setChecked(true);
                        mLoggedInCheckbox = null;
                        // The check routine is tied to the fragment's destroy, so it outlives the
                        // view that started it.
                        unsubscrubeOnDestroy(SocialManagerUtils.startSNcheckRoutine(getActivity(),
                                socialNetwork, mReactiveDataFacade, mSocialProvider, mObjectMapper));
                    }, ex -> {
                        Toast.makeText(getActivity(), "Can not connect to social network", Toast.LENGTH_SHORT).show();
                        Timber.e(ex, "Can not connect to social network");
                    }));
        }
    }

    /**
     * Any other index gives null; this includes -1 from indexOf for a box not in the list.
     */
    private SocialNetwork getSocialNetworkByIndex(final int i) {
        final SocialNetwork socialNetwork;
        switch (i) {
            case 0:
                socialNetwork = mSocialNetworkManager.getTwitterSocialNetwork();
                break;
            case 1:
                socialNetwork = mSocialNetworkManager.getFacebookSocialNetwork();
                break;
            case 2:
                socialNetwork = mSocialNetworkManager.getLinkedInSocialNetwork();
                break;
            default:
                socialNetwork = null;
                break;
        }
        return socialNetwork;
    }

    private Observable<File> saveTempFile(final Bitmap bitmap) {
        // Writes the bitmap as PNG to a temp file on the io scheduler, starting immediately; the
        // quality argument has no effect for the lossless PNG format.
        return Async.start(() -> {
            try {
                final File file = Utils.cretateTmpFile(getActivity());
                final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                bos.close();
                return file;
            } catch (Exception e) {
                // Any failure reaches crossShare as onError and is only logged there.
                throw new RuntimeException(e);
            }
        }, Schedulers.io());
    }
}
