/*
 * Shows a fixed list of files, each with a type icon picked from the extension of its name,
 * followed by the file name.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.FileItem;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

public class DocumentsAdapter extends ImmutableListCustomViewAdapter<FileItem, DocumentsAdapter.ViewHolder> {

    public DocumentsAdapter(Context context, List<FileItem> items) {
        super(context, R.layout.adapter_item_document, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, FileItem item, int position, View view, ViewGroup viewGroup) {
        // Only the first row draws a top border; later rows use a border without one, so stacked
        // rows share a single dividing line.
        if (position == 0) {
            Utils.setupBackgroundResource(holder.root, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(holder.root, R.drawable.border_without_top);
        }

        // When no extension matches, the icon is cleared, so a recycled row shows no other file's
        // icon.
        if (item.name.toLowerCase().endsWith(".pdf")) {
            // Matching ignores case, so "Notes.PDF" gets the PDF icon. A name such as "a.docx"
            // does not end with ".doc", so it still reaches the ".docx" branch even though that
            // check comes later.
            holder.icon.setImageResource(R.drawable.ic_pdf);
        } else if (item.name.toLowerCase().endsWith(".ppt")) {
            holder.icon.setImageResource(R.drawable.ic_ppt);
        } else if (item.name.toLowerCase().endsWith(".doc")) {
            holder.icon.setImageResource(R.drawable.ic_doc);
        } else if (item.name.toLowerCase().endsWith(".docx")) {
            holder.icon.setImageResource(R.drawable.ic_docx);
        } else {
            holder.icon.setImageDrawable(null);
        }

        holder.nameTextView.setText(item.name);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.root_container)
        View root;
    }
}
