/*
 * Renders a timeline story saying the viewer liked or commented on someone's post or photo, as one
 * line of clickable text with a relative time beside it. bindView reads the story's verb, target
 * and target owner, then setBadgeNameOnTextView splits the line into three clickable spans. The
 * owner's name span opens that attendee's activity, and the text on either side of it routes to
 * onClick, which opens the post or photo details. The mTargetType value set in bindView also picks
 * the type icon.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.utils.Utils;

/**
 * Acts as its own click listener, both for the whole row (set in inflateView) and for the spans on
 * either side of the name.
 */
public class LikeReplyStoryViewHolder extends TimelineViewHolder implements View.OnClickListener{
    @InjectView(R.id.text)
    TextView mContentTextView;

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    /**
     * The story bound last; onClick and openAttendee read its target when tapped, so they act on
     * whatever item this holder currently shows.
     */
    private AbstractStory mStory;

    protected static final int POST = 1;
    protected static final int PHOTO = 2;
    /**
     * POST or PHOTO as chosen by the last bindView; it is 0 before any bind, and
     * getTypeIconResource treats 0 like PHOTO.
     */
    private int mTargetType;

    public LikeReplyStoryViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    public void bindView(TimeLineItem entry, Context context) {
        mStory = (AbstractStory) entry;

        String verb;
        // Only the exact verb "like" gives "Liked"; every other verb, including unknown ones, is
        // shown as "Commented".
        if(mStory.entry.verb.equals("like")){
            verb = "Liked";

        } else {
            verb = "Commented";
        }


        TimelineDetails.LikeOrReply object = mStory.entry.object;

        mTimeTextView.setText(Utils.getRelativeTimeSpanString(object.createdAt.getTime()));

        // Any target that is not a TimeLinePostContentEntry counts as a photo here, while onClick
        // checks for TimeLinePhotoContentEntry explicitly.
        mTargetType = mStory.entry.target instanceof TimeLinePostContentEntry ? POST : PHOTO;

        String type = mTargetType == POST ? "post" : "photo";

        String name = mStory.entry.target.owner.badge.attrs.name;

        // Builds text such as "Liked @Ann photo"; the postfix's leading space follows the name.
        setBadgeNameOnTextView(mContentTextView, verb + " ", name, " " + type, this);

        mContentTextView.setLinksClickable(true);
        // LinkMovementMethod is what delivers taps on the text to the ClickableSpans; it is set
        // here again after setBadgeNameOnTextView has already set it.
        mContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.adapter_item_story, parent, false);
        // Taps on the row outside the text reach onClick as well.
        v.setOnClickListener(this);
        return v;
    }

    @Override
    protected int getTypeIconResource() {
        return mTargetType == POST ? R.drawable.ic_timeline_icon_message : R.drawable.ic_timeline_icon_photo;
    }

    private void setBadgeNameOnTextView(TextView tv, String prefix, String name, String postfix,  final View.OnClickListener listener){
        int nameStart = prefix.length();

        // the name span covers the "@" and the name
        // The extra 1 covers the "@" that is inserted before the name.
        int nameEnd = nameStart + name.length() + 1;

        SpannableStringBuilder textViewString = new SpannableStringBuilder(prefix + "@" + name + postfix);
        // Span over the prefix, forwarding taps to the given listener; its updateDrawState sets no
        // link color, so the prefix keeps the normal text color and only loses the underline.
        textViewString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onClick(widget);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                }
                , 0
                , nameStart
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // Span over the postfix, from nameEnd to the end of the text, behaving like the prefix
        // span.
        textViewString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onClick(widget);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                }
                ,
                nameEnd
                , textViewString.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // Name span: unlike the other two it paints in the link color, so only "@name" looks like
        // a link, and it opens the owner's attendee page instead of calling the listener.
        textViewString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openAttendee();
                    }

                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                }
                ,
                nameStart
                , nameEnd
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        tv.setText(textViewString);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // The navigation runs inside the adapter's loginedAction rather than directly.
        getBaseSocialContentAdapter().loginedAction(() -> {
            BaseAppActivity baseAppActivity = getBaseSocialContentAdapter().getSocialAdapterContainer()
                    .getBaseActivity();

            AbstractTimeLineContentEntry target = mStory.entry.target;

            // Posts open PostDetailsFragment by id, and photos open PhotoDetailsFragment with a
            // one-element id array at index 0; any other target type does nothing.
            if (target instanceof TimeLinePostContentEntry) {
                TimeLinePostContentEntry post = (TimeLinePostContentEntry) target;
                baseAppActivity.switchContent(PostDetailsFragment.newInstance(post.id, false));
            } else if (target instanceof TimeLinePhotoContentEntry) {
                TimeLinePhotoContentEntry photo = (TimeLinePhotoContentEntry) target;
                baseAppActivity.switchContent(PhotoDetailsFragment.newInstance(new String[]{photo.id}, 0));
            }
        });
    }

    private void openAttendee() {
        // The attendee opened is the owner of the liked or commented target, taken from the
        // current mStory.
        String uId = mStory.entry.target.owner.id;
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().switchContent(AttendeeActivityFragment.newInstance(uId));
    }
}
