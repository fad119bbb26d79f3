/*
 * Binds option rows from a cursor to list items, showing the name from column 1 with the form icon
 * and tagging each item with the local option id from column 0. Every item is visible only when
 * the "formActivityVisibility" setting, read once in the constructor, is true. In that case the
 * first row also shows an "Activities" section header. Clicks on an item go to optionClickListener
 * with the adapter position.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.BaseActivity;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class CustomEntityOptionsAdapter extends CursorRecyclerAdapter<CustomEntityOptionsAdapter.OptionViewHolder> {
    private final boolean showForms;
    private Context context;
    private SettingsStore preferences;

    public CustomEntityOptionsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        this.preferences = SettingsStore.getInstance(context);
        showForms = this.preferences.getBoolean("formActivityVisibility", true);
    }

    /**
     * True for every cursor row after the first, whose position is 0.
     */
    private boolean isNotFirstPosition(Cursor cursor) {
        return cursor.getPosition() > 0;
    }

    @Override
    public void bindView(OptionViewHolder holder, Cursor cursor) {
        int type = cursor.getInt(2);

        String nameText = cursor.getString(1);
        long localOptionId = cursor.getLong(0);
        // The clicked view carries this id, so listeners can read it without going back to the
        // cursor.
        holder.optionLayout.setTag(R.id.customentity_option_item_id, localOptionId);
        holder.titleTextView.setText(nameText);

        holder.typeImageView.setImageResource(R.drawable.ic_drawer_form_icon);


        boolean showLayout = false;
        if (showForms) {
            showLayout = true;
        }

        holder.optionLayout.setVisibility(showLayout ? View.VISIBLE : View.GONE);

        // Holders are recycled, so the header is hidden explicitly on later rows and shown again
        // only on the first row when forms are visible.
        if (isNotFirstPosition(cursor)) {
            holder.sectionTitle.setVisibility(View.GONE);
        } else {
            holder.sectionTitle.setVisibility(View.GONE);
            if (showForms) {
                holder.sectionTitle.setVisibility(View.VISIBLE);
                holder.sectionTitle.setText("Activities");
            }
        }
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_custom_entity_options, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new OptionViewHolder(rowView);
    }
    public interface OnOptionClickListener {
        /**
         * Short click on item
         */
        void onOptionClick(View view, int position);
    }

    public OnOptionClickListener optionClickListener;

    public void setOptionClickListener(OnOptionClickListener optionClickListener) {
        this.optionClickListener = optionClickListener;
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView sectionTitle;
        private final ImageView typeImageView;
        private final TextView titleTextView;
        private final LinearLayout optionLayout;
        public OptionViewHolder(View view) {
            super(view);
            sectionTitle = view.findViewById(R.id.sectionTitle);
            ((BaseActivity) context).setCustomTheme(sectionTitle);
            typeImageView = view.findViewById(R.id.typeImageView);
            ImageView nextImageView = view.findViewById(R.id.nextImageView);
            titleTextView = view.findViewById(R.id.titleTextView);
            LinearLayout parentLayout = view.findViewById(R.id.parentLayout);
            optionLayout = view.findViewById(R.id.customEntityOptionLayout);
            optionLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Nothing happens until a listener is set with setOptionClickListener.
            if (CustomEntityOptionsAdapter.this.optionClickListener != null) {
                CustomEntityOptionsAdapter.this.optionClickListener.onOptionClick(v,getAdapterPosition());
            }

        }

    }
}
