/*
 * Shows a timeline group of photos as a horizontal pager, with a caption and the header inherited
 * from ContentViewHolder. bindView builds a fresh PagerAdapter over the group's photo list, wires
 * page changes to the PagerContainer and to switchPhoto, then restores the page last shown for
 * this group. switchPhoto is where the current photo changes. It updates the caption, rebinds the
 * inherited header to that photo and saves the page index in the adapter's custom store under the
 * group id. A later bind of the same group therefore reopens that page.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.PagerContainer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotosViewHolder extends ContentViewHolder {

    @InjectView(R.id.text)
    TextView mMessageTextView;

    @InjectView(R.id.pager_container)
    PagerContainer mPagerContainer;

    @InjectView(R.id.pager)
    ViewPager mViewPager;

    /**
     * The group bound last; its id keys the stored page index, and it is passed whole to
     * PhotoDetailsFragment.
     */
    TimeLineDisplayGroup mDisplayGroup;
    /**
     * Photo on the visible page, set only by switchPhoto; getCurrentItemId reads it and it is null
     * until the first switchPhoto.
     */
    private TimeLinePhoto mCurrentPhoto;

    public PhotosViewHolder(TimeLineAdapter adapter) {
        super(adapter);
    }

    @Override
    public void bindView(TimeLineItem entry, Context context) {

        mDisplayGroup = (TimeLineDisplayGroup) entry;

        // Captured by the anonymous adapter and page listener below, so both keep working on this
        // bind's list.
        final List<TimeLinePhoto> content = mDisplayGroup.entry;

        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and rebuild every page whenever the adapter
                // reports a data change, instead of keeping existing pages.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                // Inflated without a parent and attached by hand below, since instantiateItem must
                // add the page to the collection itself.
                RelativeLayout layout = (RelativeLayout) LayoutInflater.from(collection.getContext()).inflate(R.layout.timeline_photo_item, null);

                final View progressBar = layout.findViewById(R.id.progress);
                final ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);
                final View hiddenView = layout.findViewById(R.id.hidden_layout);

                TimeLinePhoto photoEntry = content.get(position);

                // The progress view stays visible until Picasso reports success or error; on error
                // the error drawable is shown in place of the photo.
                Picasso.with(collection.getContext())
                        .load(photoEntry.entry.attrs.url)
                        .noFade()
                        .fit()
                        .centerCrop()
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                imageView.setImageResource(R.drawable.timeline_photo_error);
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                // The hidden overlay shows only when the photo's hidden status is true; false is
                // the fallback passed to Utils.nullSafe.
                boolean hidden = Utils.nullSafe(()-> photoEntry.entry.hidden.status, false);
                hiddenView.setVisibility(hidden ? View.VISIBLE : View.GONE);

                collection.addView(layout, 0);

                // Opens the details at the pager's current item rather than this page's position,
                // which match when the user taps the visible image.
                imageView.setOnClickListener( view -> getBaseSocialContentAdapter()
                        .getSocialAdapterContainer()
                        .getBaseActivity()
                        .switchContent(PhotoDetailsFragment.newInstance(mDisplayGroup, mViewPager.getCurrentItem())));

                return layout;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }

            @Override
            public int getCount() {
                return content.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so the key object and the view are
                // the same object.
                return view.equals(object);
            }
        };

        mViewPager.setAdapter(adapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPagerContainer.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                mPagerContainer.onPageSelected(position);

                TimeLinePhoto photoEntry = content.get(position);
                switchPhoto(position, photoEntry);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mPagerContainer.onPageScrollStateChanged(state);

                // Swipe-to-refresh is disabled while the pager is dragging or settling and
                // re-enabled once the state returns to SCROLL_STATE_IDLE.
                getBaseSocialContentAdapter().getSocialAdapterContainer().disableSwipeToRefresh(state != ViewPager.SCROLL_STATE_IDLE);
            }
        });

        // The offscreen limit equals the page count, so every page of the group stays instantiated
        // once created.
        mViewPager.setOffscreenPageLimit(mViewPager.getAdapter().getCount());
        // Gap of 10 pixels between neighbouring pages.
        mViewPager.setPageMargin(10);

        // Not clipping lets neighbouring pages draw outside the pager's bounds inside the
        // PagerContainer.
        mViewPager.setClipChildren(false);

        int initPosition = 0;

        Object stored = getBaseSocialContentAdapter().getCustomStore().get(mDisplayGroup.id);

        // The stored value is used only if it is an Integer smaller than the page count; e.g.
        // index 3 saved for a group that now holds 2 photos falls back to 0.
        if (stored != null && stored instanceof Integer && (Integer)stored < mViewPager.getAdapter().getCount()) {
            initPosition = (Integer) stored;
        }

        mViewPager.setCurrentItem(initPosition);

        // Called directly so that the caption, header and stored index are set even when
        // setCurrentItem reports no page selection. It requires at least one photo, since
        // content.get(initPosition) is read.
        switchPhoto(initPosition, content.get(initPosition));

        // The caption is hidden only for a single photo with an empty title; with several photos
        // it stays visible even if the titles are empty.
        if (mViewPager.getAdapter().getCount() == 1 && TextUtils.isEmpty(content.get(initPosition).entry.attrs.title)) {
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    private void switchPhoto(int position, TimeLinePhoto photoEntry) {

        // Assigned before super.bindView runs, so getCurrentItemId already returns this photo's id
        // during that call.
        mCurrentPhoto = photoEntry;
        mMessageTextView.setText(photoEntry.entry.attrs.title);

        // Rebinds the inherited header to the single photo on the page rather than to the whole
        // group.
        super.bindView(photoEntry, getBaseSocialContentAdapter().getContext());

        getBaseSocialContentAdapter().getCustomStore().put(mDisplayGroup.id, position);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        View view =  super.inflateView(inflater, parent);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.content_frame);
        // The photos layout goes into the content_frame of the layout built by ContentViewHolder.
        inflater.inflate(R.layout.timeline_photos, container, true);
        return view;
    }

    @Override
    protected String getCurrentItemId() {
        return mCurrentPhoto.id;
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_photo;
    }

    @Override
    public void onClick(View v) {
        // Same destination as tapping the image inside a page.
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().switchContent(PhotoDetailsFragment.newInstance(mDisplayGroup, mViewPager.getCurrentItem()));
    }
}
