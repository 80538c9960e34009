/*
 * Base list adapter that inflates a row layout, builds its view holder by reflection and leaves
 * binding to subclasses. getView inflates a view and injects a holder only when no view is
 * recycled, and keeps the holder in the view's tag, so recycled views reuse their holder. It then
 * wires the optional item click and calls bindView.
 */
package com.brivivel.android.app.adapters.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;

/**
 * Abstract adapter which allows us to work with different customs types of adapters
 */
public abstract class AbstractCustomViewAdapter<T, H> extends BaseAdapter {

    public OnItemClickListener<T> mOnItemClickListener;

    private final Context mContext;
    protected LayoutInflater mLayoutInflater;
    private int mResource;
    protected Class<H> mHolderClazz;

    public AbstractCustomViewAdapter(Context context, Class<H> holderClazz) {
        // Passes -1 as the layout, so a subclass built this way has to override getLayoutResource
        // or createView to get a real layout.
        this(context, -1, holderClazz);
    }

    public AbstractCustomViewAdapter(Context context, int resource, Class<H> holderClazz) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mResource = resource;
        mHolderClazz = holderClazz;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        H viewHolder;

        if (convertView == null) {
            convertView = createView(getLayoutResource(position), viewGroup, position);

            try {
                // The holder class needs a public no-argument constructor; without one, the row
                // can't be built and an IllegalStateException wraps the cause.
                viewHolder = mHolderClazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(
                        "Holder class should have default public constructor",
                        e
                );
            }

            ButterKnife.inject(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view holds the holder that was set on it when it was first inflated.
            viewHolder = (H) convertView.getTag();
        }

        final T item = (T) getItem(position);

        if (mOnItemClickListener != null) {
            // The item is captured on each bind, so a recycled row's click reports the item the
            // row now shows.
            convertView.setOnClickListener(view -> mOnItemClickListener.onItemClick(item));
        }

        bindView(viewHolder, item, position, convertView, viewGroup);

        return convertView;
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract void bindView(H viewHolder, T item, int position, View view, ViewGroup viewGroup);

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever the list changes.
        return position;
    }

    protected int getLayoutResource(int position) {
        return mResource;
    }

    protected View createView(int layoutResource, ViewGroup parent, int position) {
        return mLayoutInflater.inflate(layoutResource, parent, false);
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener<K> {
        void onItemClick(K item);
    }

}
