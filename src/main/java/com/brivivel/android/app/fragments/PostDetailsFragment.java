/*
 * Shows one timeline post or photo thread with its replies, and lets the user like it and reply to
 * it. A BehaviorSubject of Void acts as a reload trigger. onCreate maps each emission to a fetch
 * from SocialProvider and shares the latest result, and onViewCreated subscribes to that result to
 * fill the header and the reply list and to drive the like button. A successful like or unlike, a
 * sent reply and a local broadcast naming this post each push into the subject to reload. The
 * fragment is retained, so the subject and the shared stream outlive the views, which are rebuilt
 * and subscribed again each time.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.timeline.RepliesAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.AndroidObservable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class PostDetailsFragment extends BaseAppFragment implements Injectable {

    @Inject SocialProvider mSocialProvider;
    @Inject KeenHelper mKeenHelper;

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.sendButton) TextView sendButton;
    @InjectView(R.id.post_time_text_view) @Optional TextView mPostTimeTextView;
    @InjectView(R.id.message_text_view) @Optional TextView messageTextView;
    @InjectView(R.id.comment_edit_text) EditText commmentEditText;

    @InjectView(R.id.likeBadgesLayout) @Optional LinearLayout likesLinearLayout;
    @InjectView(R.id.likeButton) @Optional TextView likeButton;

    @InjectView(R.id.photo_image_view) @Optional ImageView badgeIconImageView;
    @InjectView(R.id.name_text_view)  @Optional TextView badgeNameTextView;
    @InjectView(R.id.company_text_view)   @Optional TextView badgeCompanyTextView;
    @InjectView(R.id.position_text_view)  @Optional TextView badgePositionTextView;

    private String postId;
    private boolean hasImage;

    // each emission triggers a reload of the post details
    private final BehaviorSubject<Void> updates = BehaviorSubject.create((Void)null);
    private Observable<TimelineDetails> mDetailsObservable;

    /**
     * onCreate reads the arguments back under the same keys. hasImage chooses both the fetch call
     * and whether the header with text and likes is shown.
     */
    public static PostDetailsFragment newInstance(String feedId, boolean hasImage) {
        Bundle arguments = new Bundle();
        arguments.putString("postId", feedId);
        arguments.putBoolean("hasImage", hasImage);
        PostDetailsFragment f = new PostDetailsFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_post_details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_details,container, false);

        // hasImage is already set here because onCreate runs before onCreateView. The header is
        // added before ButterKnife.inject runs on rootView.
        if(!hasImage){
            ListView listView = (ListView) rootView.findViewById(R.id.list);
            View header = inflater.inflate(R.layout.post_details_header, listView, false);
            listView.addHeaderView(header);
        }

        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        postId = getArguments().getString("postId");
        hasImage = getArguments().getBoolean("hasImage");

        // Retaining the instance keeps postId, the subject and mDetailsObservable alive across
        // configuration changes while the views are rebuilt.
        setRetainInstance(true);

        // flatMap turns each trigger into a fetch. replay(1).refCount() lets both subscriptions in
        // onViewCreated share one fetch per trigger and hands the latest details to a subscriber
        // that joins late. The subject starts with a value, so the first subscription loads at
        // once. Results arrive on the main thread because the subscribers touch views.
        mDetailsObservable = updates.
                flatMap(PostDetailsFragment.this::fetchDetails).
                replay(1).
                refCount().
                observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The argument only marks a trigger. The photo thread is fetched when hasImage is set, and the
     * post thread otherwise.
     */
    private Observable fetchDetails(Void nothing) {
        if(hasImage) {
            return mSocialProvider.fetchTimelinePhotoThread(postId);
        } else {
            return mSocialProvider.fetchTimelinePostThread(postId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps the send button enabled only while the comment field has text. The true flag emits
        // the current text at once, so an empty field starts with the button disabled.
        unsubscrubeOnDestroyView(ViewObservable.input(commmentEditText, true).
                map(TextUtils::isEmpty).
                subscribe((isEmpty) -> {
                    sendButton.setEnabled(!isEmpty);
                }));

        unsubscrubeOnDestroyView(mDetailsObservable.
                subscribe((details) -> {
                    // Reports the owner id and the post id through KeenHelper on every load,
                    // including reloads after likes and replies.
                    mKeenHelper.reportViewContentScreenOf(details.owner.id, details.id);

                    // The header fields are filled only under the same hasImage check that decided
                    // in onCreateView whether the header was added.
                    if(!hasImage) {
                        messageTextView.setText(details.attrs.get("text"));

                        likeButton.setCompoundDrawablesWithIntrinsicBounds((details.isLiked) ? R.drawable.ic_timeline_icon_like_active : R.drawable.ic_timeline_icon_like_normal, 0, 0, 0);
                        likesLinearLayout.removeAllViews();

                        // Only likes whose hidden status is false are counted and drawn. For
                        // example, three likes with one hidden give two badges and the text "2
                        // likes".
                        int count = 0;
                        for (TimelineDetails.Like like : details.likes) {
                            if(!like.hidden.status) {
                                ImageView badgeImage = new ImageView(getActivity());
                                badgeImage.setBackgroundResource(R.drawable.border);
                                // Each badge gets 2dp padding inside a border background, a square
                                // size taken from like_avatar_icon_size and a right margin that
                                // separates it from the next badge.
                                int padding = Utils.dipToPixels(this.getBaseActivity(), 2);
                                badgeImage.setPadding(padding, padding, padding, padding);
                                int width = this.getResources().getDimensionPixelSize(R.dimen.like_avatar_icon_size);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                                params.setMargins(0, 0, this.getResources().getDimensionPixelSize(R.dimen.extra_small_margin), 0);
                                likesLinearLayout.addView(badgeImage, params);
                                String badgeIcon = like.owner.badge.attrs.icon;
                                // An empty icon URL falls back to the no_avatar drawable instead
                                // of a Picasso load.
                                if (TextUtils.isEmpty(badgeIcon)) {
                                    badgeImage.setImageResource(R.drawable.no_avatar);
                                } else {
                                    Picasso.with(getActivity()).load(badgeIcon).into(badgeImage);
                                }
                                count++;
                            }
                        }
                        if (count == 0) {
                            likeButton.setText("no likes");
                        } else if (count == 1) {
                            likeButton.setText("1 like");
                        } else {
                            likeButton.setText(String.format("%d likes", count));
                        }

                        Attributes imageAttrs = details.owner.badge.attrs;
                        // With no icon, the author image view is left unchanged.
                        if (!TextUtils.isEmpty(imageAttrs.icon)) {
                            Picasso.with(getActivity()).load(imageAttrs.icon).fit().centerInside().into(badgeIconImageView);
                        }
                        mPostTimeTextView.setText(Utils.getRelativeTimeSpanString(details.createdAt.getTime()));
                        Utils.setValueOrHide(imageAttrs.name, badgeNameTextView);
                        Utils.setValueOrHide(imageAttrs.company, badgeCompanyTextView);
                        Utils.setValueOrHide(imageAttrs.position, badgePositionTextView);
                    }

                    // A new replies adapter replaces the old one on every load, for photos as well
                    // as posts.
                    RepliesAdapter repliesAdapter = new RepliesAdapter(getActivity(), details.replies);
                    mListView.setAdapter(repliesAdapter);

                }, (ex) -> {
                    // Any load error shows a message and closes the fragment. The error also ends
                    // the shared details stream for its subscribers.
                    Utils.userError(getActivity(), ex, "Comments loading error", "like/dislike error");
                    closeFragment();
                }));

        // switchMap rebinds clicks to each new details, so a click uses the isLiked value of the
        // latest load. Clicks before the first load are not observed. A successful like or unlike
        // triggers a reload, which refreshes the icon and the count; a failed one is logged and
        // the next click tries again.
        unsubscrubeOnDestroyView(mDetailsObservable.
                switchMap((details) -> ViewObservable.clicks(likeButton, false).
                        map(v -> details.isLiked)).
                flatMap((isLiked) -> (isLiked ? mSocialProvider.unlike(postId) : mSocialProvider.like(postId)).
                        onErrorResumeNext((Throwable ex) -> {
                            Timber.e(ex, "Not liked/unliked");
                            return Observable.<String>empty();
                        })).
                subscribe((ok) -> {
                    updates.onNext(null);
                }, (ex) -> {
                    // Reached only if the details stream itself fails, because per-request errors
                    // have already been turned into an empty stream.
                    Timber.e(ex, "Not liked/unliked");
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and released on pause, so broadcasts sent while the fragment is
        // paused do not trigger a reload.
        unsubscrubeOnPause(AndroidObservable.
                fromLocalBroadcast(getActivity(), new IntentFilter("COM.BRIVIVEL.LIKE_REPLY_UPDATE")).
                observeOn(Schedulers.computation()).
                subscribe((intent) -> {
                    // itemId is split on slashes and only its first segment is compared with
                    // postId. For example, an itemId of p1/r2 reloads the post p1.
                    String[] parts = intent.getStringExtra("itemId").split("/");
                    if(postId.equals(parts[0])) {
                        updates.onNext(null);
                    }
                }));
    }

    @OnClick(R.id.sendButton)
    protected void comment() {
        String text = commmentEditText.getText().toString();

        // Empty text sends nothing. The stream in onViewCreated also keeps the button disabled in
        // that case.
        if(!TextUtils.isEmpty(text)) {
            // This is tied to the destruction of the fragment rather than its view. On success the
            // field is cleared, the details are reloaded so the new reply appears, and the
            // keyboard is hidden.
            unsubscrubeOnDestroy(mSocialProvider.replyTo(postId, text).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe((String[] idAndRev) -> {
                        commmentEditText.setText("");
                        updates.onNext(null);
                        Utils.hideKeyboard(getActivity(), commmentEditText);
                    }, (ex) -> {
                        Timber.e(ex, "Not commented");
                    }));
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Comments";
    }
}
