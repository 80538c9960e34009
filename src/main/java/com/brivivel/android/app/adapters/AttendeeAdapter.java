/*
 * Fills attendee rows for a list whose items can be bookmarked. It hands its row layout, holder
 * class, repository and app stage id to BookmarkableItemAdapter, then binds each row from the
 * attendee's badge attributes and marks its bookmark state on the name view.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BookmarkableItemAdapter;

import java.util.List;

/**
 * Lists attendees by their badge: avatar, name (with the bookmark mark), position and company.
 */
public class AttendeeAdapter extends BookmarkableItemAdapter<Attendee, AttendeeAdapter.ViewHolder> {

    /**
     * Starts empty; the attendees come later through swap.
     */
    public AttendeeAdapter(Context context, HelperRepository helperRepository, String appStageId) {
        // The app stage id reaches the bookmarkable base along with the repository.
        super(context, R.layout.adapter_item_attendee, ViewHolder.class, helperRepository, appStageId);
    }

    public AttendeeAdapter(Context context, List<Attendee> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_attendee, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder holder, Attendee item, int position, View view, ViewGroup viewGroup) {
        super.bindView(holder, item, position, view, viewGroup);

        // The bookmark mark goes on the name view before its text is set below.
        updateBookmarkStatus(item, holder.nameTextView);

        // An attendee without a badge, or a badge without attributes, throws a
        // NullPointerException here.
        Attributes attrs = item.badge.attrs;

        Utils.setValueOrHide(attrs.name, holder.nameTextView);
        Utils.setValueOrHide(attrs.position, holder.positionTextView);
        Utils.setValueOrHide(attrs.company, holder.companyTextView);

        Utils.loadAvatarOrDefault(getContext(), attrs.icon, holder.badgeIcon);
    }

    /**
     * ButterKnife fills these package-private fields by view id, so each id has to exist in
     * adapter_item_attendee.
     */
    public static class ViewHolder {
        @InjectView(R.id.badge_icon)
        ImageView badgeIcon;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.position_text_view)
        TextView positionTextView;
        @InjectView(R.id.company_text_view)
        TextView companyTextView;
    }
}
