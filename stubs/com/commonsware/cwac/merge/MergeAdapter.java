// Stand-in for CommonsWare's cwac-merge MergeAdapter (not served by any registry): one list adapter made of added adapters and views, in order.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of its pieces one after another: each added adapter gives its own rows, each
 * added view one row. A piece can be made inactive, which takes its rows out of the list. Changes
 * in an added adapter are passed on to this adapter's observers.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<Piece> mPieces = new ArrayList<>();

    private final DataSetObserver mPieceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(new Piece(adapter));
        adapter.registerDataSetObserver(mPieceObserver);
        notifyDataSetChanged();
    }

    /**
     * Adds a view as one row that cannot be selected or clicked.
     */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        mPieces.add(new Piece(new ViewAdapter(view, enabled)));
        notifyDataSetChanged();
    }

    /**
     * Shows (active) or leaves out (inactive) the row of a view added with addView.
     */
    public void setActive(View view, boolean active) {
        for (Piece piece : mPieces) {
            if (piece.adapter instanceof ViewAdapter && ((ViewAdapter) piece.adapter).mView == view) {
                piece.active = active;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the piece that shows the row at this position: the added adapter, or for an added
     * view a one-row adapter holding it.
     */
    public ListAdapter getAdapter(int position) {
        return locate(position).adapter;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            if (piece.active) {
                count += piece.adapter.getCount();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        final Piece piece = locate(position);
        return piece.adapter.getItem(piece.localPosition(position));
    }

    @Override
    public long getItemId(int position) {
        final Piece piece = locate(position);
        return piece.adapter.getItemId(piece.localPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Piece piece = locate(position);
        return piece.adapter.getView(piece.localPosition(position), convertView, parent);
    }

    /**
     * Every piece's view types, added up (inactive pieces included, so the number stays the same
     * while pieces are switched on and off).
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.adapter.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        final Piece piece = locate(position);
        final int type = piece.adapter.getItemViewType(piece.localPosition(position));
        if (type < 0) {
            return type;
        }
        int offset = 0;
        for (Piece other : mPieces) {
            if (other == piece) {
                break;
            }
            offset += other.adapter.getViewTypeCount();
        }
        return offset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (Piece piece : mPieces) {
            if (piece.active && !piece.adapter.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        final Piece piece = locate(position);
        return piece.adapter.isEnabled(piece.localPosition(position));
    }

    /**
     * Finds the active piece holding the row at this position and notes where its rows start.
     */
    private Piece locate(int position) {
        int start = 0;
        for (Piece piece : mPieces) {
            if (!piece.active) {
                continue;
            }
            final int size = piece.adapter.getCount();
            if (position < start + size) {
                piece.start = start;
                return piece;
            }
            start += size;
        }
        // Unlike cwac-merge's MergeAdapter, which returns null from getItem and getView for a
        // position past the last row, every lookup here throws.
        throw new IndexOutOfBoundsException("No row at position " + position + " of " + start);
    }

    private static final class Piece {
        final ListAdapter adapter;
        boolean active = true;
        int start;

        Piece(ListAdapter adapter) {
            this.adapter = adapter;
        }

        int localPosition(int position) {
            return position - start;
        }
    }

    /**
     * One row showing a fixed view; the view is its item. Its view type is ignored by the list,
     * so the view is never handed to another row.
     */
    private static final class ViewAdapter extends BaseAdapter {
        final View mView;
        private final boolean mEnabled;

        ViewAdapter(View view, boolean enabled) {
            mView = view;
            mEnabled = enabled;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }

        @Override
        public int getItemViewType(int position) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mEnabled;
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnabled;
        }
    }
}
