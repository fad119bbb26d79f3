/*
 * List adapter that shows image URIs as rows with a check box and tracks which rows are ticked.
 * The selection is kept in two places: positions in a SparseBooleanArray and the matching URIs in
 * a list. updateSelection changes both and refreshes the list. getView reuses row views through a
 * ViewHolder tag and sets each check box from the position map on every bind.
 */
package com.scanlibrary.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.scanlibrary.Ids;
import com.scanlibrary.Layouts;

import java.util.ArrayList;
import java.util.List;

public class SelectableImageAdapter extends BaseAdapter {
    private ArrayList<Uri> images;
    private LayoutInflater inflater;
    /**
     * Holds only checked positions. Unchecked ones are deleted, so get(position) returns false for
     * them.
     */
    private SparseBooleanArray selectedPositions;
    /**
     * URIs in the order they were ticked. Removing one drops the first equal URI.
     */
    private List<Uri> selectedUris;

    private class ViewHolder {
        private ImageView imageView;
        private CheckBox checkBox;
    }

    public SelectableImageAdapter(Context context, ArrayList<Uri> images, boolean positionParam) {
        this.images = images;
        this.inflater = LayoutInflater.from(context);
        this.selectedPositions = new SparseBooleanArray();
        this.selectedUris = new ArrayList<>();
    }

    public void updateSelection(int position, boolean isChecked, Uri uri) {
        if (isChecked) {
            this.selectedUris.add(uri);
            this.selectedPositions.put(position, isChecked);
        } else {
            this.selectedPositions.delete(position);
            this.selectedUris.remove(uri);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live array. clearSelection replaces it with a new one, so a reference taken
     * earlier keeps the old selection.
     */
    public SparseBooleanArray getSelectedPositions() {
        return this.selectedPositions;
    }

    /**
     * Returns the live list. clearSelection empties it in place, so callers holding it see the
     * change.
     */
    public List<Uri> getSelectedUris() {
        return this.selectedUris;
    }

    /**
     * Both the positions and the URIs are reset, so the two stay in step.
     */
    public void clearSelection() {
        this.selectedPositions = new SparseBooleanArray();
        this.selectedUris.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.images.size();
    }

    @Override
    public Object getItem(int position) {
        return this.images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return (long) position;
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        ViewHolder imageViewHolder;
        View imageView;
        // A null itemView means there is no recycled row, so a new one is inflated and its child
        // views are cached in the tag.
        if (itemView == null) {
            imageViewHolder = new ViewHolder();
            imageView = this.inflater.inflate(Layouts.imageRow, parent, false);
            imageViewHolder.imageView = (ImageView) imageView.findViewById(Ids.image);
            imageViewHolder.checkBox = (CheckBox) imageView.findViewById(Ids.checkBox);
            imageView.setTag(imageViewHolder);
        } else {
            imageViewHolder = (ViewHolder) itemView.getTag();
            imageView = itemView;
        }
        imageViewHolder.imageView.setImageURI(this.images.get(position));
        // The tick is set on every bind because a recycled row still shows the previous position's
        // state.
        imageViewHolder.checkBox.setChecked(this.selectedPositions.get(position));
        // The listener is replaced on each bind so it captures this row's current position.
        // Clicking flips the stored state: if position 3 is unticked, get(3, false) is false, so
        // isChecked becomes true and that URI is added.
        imageViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !selectedPositions.get(position, false);
                updateSelection(position, isChecked, images.get(position));
            }
        });
        imageViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return imageView;
    }
}
