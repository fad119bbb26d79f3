package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a Cursor. It moves the cursor to each position before calling
 * bindView, and tracks whether the data can be read through dataValid.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> 
    extends RecyclerView.Adapter<VH> {
    private boolean dataValid;
    private Cursor cursor;
    private int rowIdColumn;
    private DataSetObserver changeObserver;
    
    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        dataValid = cursor != null;
        // A missing "_id" column gives -1 here, whereas swapCursor throws in that case.
        rowIdColumn = dataValid ? cursor.getColumnIndex("_id") : -1;
        changeObserver = new CursorChangeObserver();
        if(this.cursor != null)
            this.cursor.registerDataSetObserver(changeObserver);
    }
    
    /**
     * Returns the number of items in the data set held by the adapter.
     *
     * @return The number of items in the data set held by the adapter.
     */
    @Override
    public int getItemCount() {
        if(dataValid && cursor != null)
            return cursor.getCount();
        return 0;
    }

    /**
     * Returns the row id of the item at <code>position</code>, or 0 if the cursor
     * is not usable or cannot be moved there.
     */
    @Override
    public long getItemId(int position) {
        // getLong uses rowIdColumn, which is -1 when the constructor found no "_id" column.
        if(dataValid && cursor != null && cursor.moveToPosition(position))
            return cursor.getLong(rowIdColumn);
        return 0;
    }

    public abstract void bindView(VH holder, Cursor cursor);

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at
     * the given position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *        item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Subclasses read the current row in bindView, so the cursor has to be positioned first.
        // Those reads may move the cursor, but they must put it back.
        if(!dataValid)
            throw new IllegalStateException("this should only be called when the cursor is valid");
        if(!cursor.moveToPosition(position))
            throw new IllegalStateException("couldn't move cursor to position " + position);
        bindView(holder, cursor);
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     *
     * @param cursor the new cursor to be used
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if(old != null)
            old.close();
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing in the same cursor does nothing and returns null, so changeCursor never closes
        // the cursor that is still in use.
        if(newCursor == this.cursor)
            return null;

        Cursor oldCursor = this.cursor;

        // The observer is moved from the old cursor to the new one, so changes to the old cursor
        // no longer refresh this list.
        if(oldCursor != null && changeObserver != null)
            oldCursor.unregisterDataSetObserver(changeObserver);
        this.cursor = newCursor;
        if(newCursor != null) {
            if(changeObserver != null)
                newCursor.registerDataSetObserver(changeObserver);
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    private class CursorChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // A change notice marks the data readable again, even after an earlier invalidation.
            dataValid =true;
            notifyDataSetChanged();
        }
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // After invalidation, getItemCount reports 0 and onBindViewHolder throws until the
            // next change notice or cursor swap.
            dataValid =false;
            notifyDataSetChanged();
        }
    }
}
