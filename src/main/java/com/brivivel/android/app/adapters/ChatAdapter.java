package com.brivivel.android.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.utils.Utils;

/**
 * Messages of one conversation as chat bubbles: mine on one side, the other person's on the
 * other. The list given to swap is newest first, as the chat stream delivers it; the rows show it
 * the other way round, so the oldest message is at the top and the newest at the bottom. That
 * makes getItem(0) the oldest message and getItem(getCount() - 1) the newest.
 */
public class ChatAdapter extends ImmutableListCustomViewAdapter<Message, ChatAdapter.ViewHolder> {

    private static final int TYPE_MINE = 0;
    private static final int TYPE_THEIRS = 1;

    private final String mMyBadgeId;

    public ChatAdapter(Context context, String myBadgeId) {
        // This is only the default layout. getLayoutResource picks one per row.
        super(context, R.layout.adapter_item_chat_message_theirs, ViewHolder.class);
        mMyBadgeId = myBadgeId;
    }

    @Override
    public Message getItem(int position) {
        // Reverses the newest-first list. For example, with 5 messages position 0 reads index 4,
        // the oldest, and position 4 reads index 0, the newest.
        return super.getItem(getCount() - 1 - position);
    }

    @Override
    public int getViewTypeCount() {
        // There are two types, so recycled views are reused only within the same side. A "mine"
        // bubble is never rebound as "theirs".
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isMine(getItem(position)) ? TYPE_MINE : TYPE_THEIRS;
    }

    @Override
    protected int getLayoutResource(int position) {
        return getItemViewType(position) == TYPE_MINE
                ? R.layout.adapter_item_chat_message_mine
                : R.layout.adapter_item_chat_message_theirs;
    }

    @Override
    protected void bindView(ViewHolder holder, Message item, int position, View view, ViewGroup viewGroup) {
        // Several messages sent together arrive joined by this marker; each part gets its own line.
        holder.message.setText(item.entry.text == null ? null
                : item.entry.text.replaceAll("<!-- next message --!>", "\n"));

        if (item.entry.createdAt != null) {
            holder.time.setVisibility(View.VISIBLE);
            // The time is shown relative to now, for example "5 minutes ago".
            holder.time.setText(Utils.getRelativeTimeSpanString(item.entry.createdAt.getTime()));
        } else {
            holder.time.setVisibility(View.GONE);
        }
    }

    private boolean isMine(Message message) {
        // A message without a sender badge always counts as theirs.
        return message.entry.fromBadge != null && TextUtils.equals(message.entry.fromBadge.id, mMyBadgeId);
    }

    public static class ViewHolder {
        @InjectView(R.id.message)
        TextView message;
        @InjectView(R.id.time_text_view)
        TextView time;
    }
}
