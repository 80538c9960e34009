/*
 * Shows a swipeable pager of photos from a list of post ids, with the owner's badge and the like
 * and reply counts for the selected page. newInstance stores the ids and the starting index in the
 * arguments. onCreate starts one details request per id, saves each result in mDetailses and
 * pushes its position through updates. onViewCreated builds one ImageView per page and subscribes
 * to updates, so selectImage runs both when details arrive and when the user swipes. selectImage
 * draws the photo for any loaded page and, only for the selected page, the badge and the buttons.
 * Liking or unliking reloads that page's details through the same path.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class PhotoDetailsFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.pager)
    ViewPager mViewPager;
    @InjectView(R.id.badgeAvatar)
    ImageView mBadgeAvatarImageView;
    @InjectView(R.id.badge_name_text_view)
    TextView mBadgeNameTextView;
    @InjectView(R.id.badge_company_text_view)
    TextView mBadgeCompanyTextView;
    @InjectView(R.id.badge_position_text_view)
    TextView mBadgePositionTextView;
    @InjectView(R.id.likeButton)
    Button likeButton;
    @InjectView(R.id.replyButton)
    Button replyButton;

    @Inject
    KeenHelper mKeenHelper;
    @Inject
    SocialProvider mSocialProvider;

    /**
     * Index of the page whose badge and buttons are shown. It starts from the arguments and then
     * follows swipes.
     */
    private int mSelectedItem;
    /**
     * Number of post ids. It sizes both arrays and the adapter.
     */
    private int count;
    private String[] photoPostIds;
    // Emits the position whose details were loaded so its page can be refreshed
    private BehaviorSubject<Integer> updates;

    /**
     * Filled by the adapter as pages are created, indexed by page position.
     */
    private ImageView[] mImageViews;
    /**
     * An entry stays null until the request for that position returns; selectImage skips null
     * entries.
     */
    private TimelineDetails[] mDetailses;

    /**
     * Entry ids are copied in order, so selected indexes the same list. Example: a group of 3
     * entries with selected 1 opens on the second photo.
     */
    public static PhotoDetailsFragment newInstance(TimeLineDisplayGroup displayGroup, int selected) {
        String[] ids = new String[displayGroup.entry.size()];
        for (int i = 0 ;i < displayGroup.entry.size(); i++) {
            ids[i] = displayGroup.entry.get(i).id;
        }
        return newInstance(ids, selected);
    }

    /**
     * The ids and index go into the arguments rather than fields, so they are read back in
     * onCreate after the fragment is created.
     */
    public static PhotoDetailsFragment newInstance(String[] photoEntryIds, int selected) {
        Bundle args = new Bundle();
        args.putInt("selected", selected);
        args.putStringArray("photoPostIds", photoEntryIds);
        PhotoDetailsFragment fragment = new PhotoDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_photo_details;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoPostIds = getArguments().getStringArray("photoPostIds");
        mSelectedItem = getArguments().getInt("selected");
        // An empty id array gives count 0, no requests and an empty pager.
        count = photoPostIds.length;
        mDetailses = new TimelineDetails[count];
        mImageViews = new ImageView[count];

        // Every position is requested at once; only the selected one reports a content view to
        // KeenHelper.
        for (int position = 0; position < count; position++) {
            requestUpdateFor(position, mSelectedItem == position);
        }

        // Results are delivered on the main thread, which is busy running onCreate, so no callback
        // reaches updates before this line. Seeding with mSelectedItem makes the first subscriber
        // try to draw the selected page at once.
        updates = BehaviorSubject.create(mSelectedItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden while this fragment is in the foreground and shown again in
        // onPause.
        getBaseActivity().getSupportActionBar().hide();
    }

    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().getSupportActionBar().show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager.setAdapter(new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                ImageView imageView = new ImageView(collection.getContext());
                // The page's view is recorded by position so selectImage can load that photo into
                // it later.
                mImageViews[position] = imageView;
                collection.addView(imageView, 0);
                return imageView;
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its ImageView, so a page matches only its own view.
                return view.equals(object);
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // mSelectedItem is updated before selectImage so the badge branch runs for the new
                // page.
                mSelectedItem = position;
                selectImage(position);
            }
        });
        // A limit equal to count keeps every page alive, so each ImageView stays in mImageViews
        // once created.
        mViewPager.setOffscreenPageLimit(count);
        mViewPager.setCurrentItem(mSelectedItem);

        // This subscription ends with the view because it writes into views. The requests in
        // requestUpdateFor end only with the fragment, so their results still land in mDetailses
        // while no view exists.
        unsubscrubeOnDestroyView(updates
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> selectImage(position)));

    }

    /**
     * reportSelectedEvent is true only for the first load of the starting page; reloads after a
     * like pass false.
     */
    private void requestUpdateFor(final int position, final boolean reportSelectedEvent) {
        final String id = photoPostIds[position];
        unsubscrubeOnDestroy(mSocialProvider.fetchTimelinePhotoThread(id)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                (details) -> {
                    if (reportSelectedEvent) {
                        mKeenHelper.reportViewContentScreenOf(details.owner.id, id);
                    }
                    mDetailses[position] = details;
                    updates.onNext(position);
                }, ex -> Utils.userError(getActivity(), ex, "Photo loading error", "photo details error")));
    }

    /**
     * Nothing is drawn until the details for position exist. Example: a swipe to page 2 before it
     * loads draws nothing. When the load finishes, updates emits 2, and because mSelectedItem is 2
     * the badge and buttons are filled then.
     */
    private void selectImage(int position) {
        TimelineDetails details = mDetailses[position];
        if (details != null) {
            Picasso.with(getActivity())
                    .load(details.attrs.get("url"))
                    .fit()
                    .centerInside()
                    .into(mImageViews[position]);

            if (mSelectedItem == position) {
                Attributes attr = details.owner.badge.attrs;
                mBadgeNameTextView.setText(attr.name);
                mBadgeCompanyTextView.setText(attr.company);
                mBadgePositionTextView.setText(attr.position);

                Utils.loadAvatarOrDefault(getActivity(), attr.icon, mBadgeAvatarImageView);
                int likeIcon = details.isLiked ? R.drawable.ic_timeline_icon_like_active : R.drawable.ic_timeline_icon_like_normal;
                int replyIcon = details.isReplied ? R.drawable.ic_timeline_icon_comment_active : R.drawable.ic_timeline_icon_comment_normal;

                likeButton.setCompoundDrawablesWithIntrinsicBounds(likeIcon, 0, 0, 0);
                replyButton.setCompoundDrawablesWithIntrinsicBounds(replyIcon, 0, 0, 0);

                // Only likes that are not hidden are counted. Example: 3 likes with one hidden
                // shows "2". Blocking is fine here because the source is an in-memory collection.
                likeButton.setText(""+ Observable.from(details.likes)
                        .filter(like -> !like.hidden.status).count().toBlocking().single());
                replyButton.setText(""+ Observable.from(details.replies)
                        .filter(reply -> !reply.hidden.status).count().toBlocking().single());


            }
        }
    }

    @OnClick(R.id.likeButton)
    protected void likeUnlike() {
        // The position is captured before the network call, so a swipe during the call still
        // reloads the page that was liked.
        final int likedPosition = mSelectedItem;
        TimelineDetails details = mDetailses[mSelectedItem];
        // The current isLiked value decides between unlike and like. The emitted flag is not used,
        // because the page is reloaded to get its new state and counts.
        if (details != null) {
            (details.isLiked
                    ? mSocialProvider.unlike(details.id).map(ok -> false)
                    : mSocialProvider.like(details.id).map(ok -> true))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(liked ->
                                    requestUpdateFor(likedPosition, false),
                            ex -> Utils.userError(getActivity(), ex, "Network error", "like/dislike error")
                    );
        }
    }

    @OnClick(R.id.replyButton)
    protected void openReplies() {
        // Opens the post details for the id of the selected page.
        getBaseActivity().switchContent(PostDetailsFragment.newInstance(photoPostIds[mSelectedItem], true));
    }

}
