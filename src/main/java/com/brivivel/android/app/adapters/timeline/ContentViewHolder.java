/*
 * Binds one timeline content post, showing the owner badge, the relative time, the like and reply
 * icons and their counts, and wires the row's actions. Likes, hiding and reporting go through the
 * adapter's SocialProvider and are observed on the main thread; on success they call requestUpdate
 * so the list redraws. Like and the more menu run only through loginedAction. Reply opens the
 * post's details and the badge opens the owner's activity. Like and details use post.id, while
 * hide, unhide and reporting use the id from the subclass's getCurrentItemId.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.utils.Utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public abstract class ContentViewHolder extends TimelineViewHolder {

    @InjectView(R.id.time_text_view)
    TextView time;

    @InjectView(R.id.badge_layout)
    View badgeLayout;
    @InjectView(R.id.badge_icon)
    ImageView badgeIcon;
    @InjectView(R.id.name_text_view)
    TextView badgeName;
    @InjectView(R.id.position_text_view)
    TextView badgePosition;
    @InjectView(R.id.company_text_view)
    TextView badgeCompany;

    @InjectView(R.id.likeButton)
    View likeButton;
    @InjectView(R.id.replyButton)
    View replyButton;
    @InjectView(R.id.moreButton) View moreButton;

    @InjectView(R.id.iconLiked)
    ImageView liked;

    @InjectView(R.id.iconReplied)
    ImageView replied;

    @InjectView(R.id.likes_count_text_view)
    TextView likesCountTextView;
    @InjectView(R.id.comments_count_text_view)
    TextView commentsCountTextView;

    /**
     * This field is replaced on every bind, and the click listeners read it when clicked, so they
     * act on the post bound last.
     */
    private AbstractTimeLineContentItem post;

    public ContentViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    protected abstract String getCurrentItemId();

    @Override
    public void bindView(TimeLineItem item, Context context) {
        // Throws ClassCastException if the item is not an AbstractTimeLineContentItem.
        post = (AbstractTimeLineContentItem) item;

        AbstractTimeLineContentEntry content = post.getContent();

        time.setText(Utils.getRelativeTimeSpanString(post.getTimeStamp().getTime()));

        String badgeIconUrl = content.owner.badge.attrs.icon;

        Utils.loadAvatarOrDefault(context, badgeIconUrl, badgeIcon);

        badgeName.setText(content.owner.badge.attrs.name);
        Utils.setValueOrHide(content.owner.badge.attrs.position, badgePosition);
        Utils.setValueOrHide(content.owner.badge.attrs.company, badgeCompany);

        liked.setImageResource(content.isLiked ? R.drawable.ic_timeline_icon_like_active : R.drawable.ic_timeline_icon_like_normal);
        replied.setImageResource(content.isReplied ? R.drawable.ic_timeline_icon_comment_active : R.drawable.ic_timeline_icon_comment_normal);

        // A count shows only when it is positive: 0 likes hides the view, and 3 likes shows "3".
        if (content.likes > 0) {
            likesCountTextView.setVisibility(View.VISIBLE);
            likesCountTextView.setText("" + content.likes);
        } else {
            likesCountTextView.setVisibility(View.GONE);
        }

        if (content.replies > 0) {
            commentsCountTextView.setVisibility(View.VISIBLE);
            commentsCountTextView.setText("" + content.replies);
        } else {
            commentsCountTextView.setVisibility(View.GONE);
        }

        likeButton.setClickable(true);
        likeButton.setOnClickListener(v -> getBaseSocialContentAdapter().loginedAction(() -> {
            // The liked state is read at click time, not at bind time, so after each success the
            // next tap sends the opposite request.
            final boolean liked = post.getContent().isLiked;

            Observable<String> action;

            if (liked) {
                action = getBaseSocialContentAdapter().mSocialProvider.unlike(post.id);
            } else {
                action = getBaseSocialContentAdapter().mSocialProvider.like(post.id);
            }

            action
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            o -> {
                                // Only the local flag is flipped here; requestUpdate then notifies
                                // the list, so the rebind draws the icon from the new flag.
                                post.getContent().isLiked = !liked;
                                mBaseSocialContentAdapter.requestUpdate();
                            },
                            throwable -> Utils.userError(context, throwable, "Network error", "like/dislike error"));
        }));

        replyButton.setOnClickListener(v -> {
            // isImage is true when this holder is an instance of PhotosViewHolder, and it is
            // passed on to the details screen.
            boolean isImage = ContentViewHolder.this instanceof PhotosViewHolder;
            getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                    .switchContent(PostDetailsFragment.newInstance(post.id, isImage));
        });

        badgeLayout.setOnClickListener(v -> getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(AttendeeActivityFragment.newInstance(post.getContent().owner.id)));

        moreButton.setOnClickListener(v -> getBaseSocialContentAdapter().loginedAction(() -> {
            // The menu is built inside loginedAction, so it appears only when FlowUtils runs the
            // action.
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);

            // The user's own posts get Hide or Unhide; anyone else's posts get Mark as
            // Inappropriate, and so does every post when getMyId is null.
            if (content.owner.id.equals(getBaseSocialContentAdapter().getMyId())) {

                // Unhide appears only when the post is hidden and hidden.by is "owner"; an own
                // post that is not hidden, or is hidden by anyone else, offers Hide.
                if (content.hidden.status
                        && content.hidden.by.equals("owner")
                        && content.owner.id.equals(getBaseSocialContentAdapter().getMyId())) {
                    MenuItem unhideMenu = popupMenu.getMenu().add("Unhide");
                    unhideMenu.setOnMenuItemClickListener(menuItem -> {
                        mBaseSocialContentAdapter.mSocialProvider.contentUnhide(getCurrentItemId())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(o -> getBaseSocialContentAdapter().requestUpdate(), throwable -> {
                                    Timber.e(throwable, "unable to unhide content");
                                    Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not unhide");
                                });
                        // Returning true marks the menu click as handled.
                        return true;
                    });
                } else {
                    MenuItem hideMenu = popupMenu.getMenu().add("Hide");
                    hideMenu.setOnMenuItemClickListener(menuItem -> {
                        mBaseSocialContentAdapter.mSocialProvider.contentHide(getCurrentItemId())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(o -> {
                                    // Only hiding confirms success with an alert, shown before the
                                    // list update.
                                    Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Content was hidden");
                                    getBaseSocialContentAdapter().requestUpdate();
                                }, throwable -> {
                                    Timber.e(throwable, "unable to hide content");
                                    Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not hide");
                                });
                        return true;
                    });
                }
            } else {
                MenuItem inappropriateMenu = popupMenu.getMenu().add("Mark as Inappropriate");
                inappropriateMenu.setOnMenuItemClickListener(menuItem -> {
                    // As with hide and unhide, a failure is logged with Timber and shown as an
                    // alert, and the list is not refreshed.
                    mBaseSocialContentAdapter.mSocialProvider.contentMarkInappropriate(getCurrentItemId())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(o -> getBaseSocialContentAdapter().requestUpdate(),
                                    throwable -> {
                                        Timber.e(throwable, "unable to mark as inaproppriate");

                                        Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not mark as inappropriate");
                                    });
                    return true;
                });
            }
            popupMenu.show();
        }));
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_content, parent, false);
    }
}
