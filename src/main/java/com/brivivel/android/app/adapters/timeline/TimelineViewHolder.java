package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;

/**
 * One timeline row. The subclass inflates the row content; this class puts it next to the
 * timeline rail (a vertical line with the row's type icon on it), injects the subclass views and
 * keeps itself as the view tag so the adapter can rebind recycled rows.
 */
public abstract class TimelineViewHolder implements View.OnClickListener {

    /**
     * Where the row sits on the rail: the line runs above the icon unless the row is at the TOP,
     * and below it unless the row is at the BOTTOM; a SINGLE row has no line at all.
     */
    public enum Position {
        SINGLE,
        TOP,
        CENTER,
        BOTTOM
    }

    protected final BaseSocialContentAdapter mBaseSocialContentAdapter;

    private View mLineTop;
    private View mLineBottom;
    private ImageView mTypeIcon;

    protected TimelineViewHolder(BaseSocialContentAdapter adapter) {
        mBaseSocialContentAdapter = adapter;
    }

    public BaseSocialContentAdapter getBaseSocialContentAdapter() {
        return mBaseSocialContentAdapter;
    }

    /**
     * Builds the row for the item and binds it once.
     */
    public View createView(LayoutInflater inflater, ViewGroup parent, TimeLineItem item, Position position) {
        // The frame holds the rail, and the subclass content goes into its content slot.
        View root = inflater.inflate(R.layout.timeline_item_frame, parent, false);
        ViewGroup contentFrame = (ViewGroup) root.findViewById(R.id.timeline_row_content);

        View content = inflateView(inflater, contentFrame);
        contentFrame.addView(content);

        mLineTop = root.findViewById(R.id.timeline_line_top);
        mLineBottom = root.findViewById(R.id.timeline_line_bottom);
        mTypeIcon = (ImageView) root.findViewById(R.id.timeline_type_icon);

        // Injection runs after the content is added, so the subclass's @InjectView ids inside the
        // content can be found.
        ButterKnife.inject(this, root);

        // Only holders with their own click handling take the row click; the others leave it to
        // the list's item click listener.
        if (handlesClicks()) {
            content.setOnClickListener(this);
        }

        // The adapter gets this holder back from the tag when it rebinds a recycled row.
        root.setTag(this);

        // A new row is bound at once, so it never shows empty.
        bindView(item, inflater.getContext(), position);

        return root;
    }

    /**
     * Binds the item, then draws the rail: the type icon is read after the subclass bind, since
     * it may depend on the item.
     */
    public void bindView(TimeLineItem item, Context context, Position position) {
        bindView(item, context);

        // TOP shows only the lower line, BOTTOM only the upper line, CENTER both and SINGLE
        // neither.
        mLineTop.setVisibility(position == Position.CENTER || position == Position.BOTTOM ? View.VISIBLE : View.INVISIBLE);
        mLineBottom.setVisibility(position == Position.CENTER || position == Position.TOP ? View.VISIBLE : View.INVISIBLE);
        mTypeIcon.setImageResource(getTypeIconResource());
    }

    protected abstract void bindView(TimeLineItem item, Context context);

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup parent);

    protected abstract int getTypeIconResource();

    /**
     * Row click; does nothing unless a subclass overrides it.
     */
    @Override
    public void onClick(View v) {
    }

    private boolean handlesClicks() {
        try {
            // getMethod resolves on the runtime class, so the declaring class differs from this
            // class only when a subclass overrides onClick.
            return getClass().getMethod("onClick", View.class).getDeclaringClass() != TimelineViewHolder.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
