/*
 * Shows a cursor of workflow specs as rows with a title from column 1 and a checkbox keyed by the
 * id in column 0. Checkbox state is kept in the static checkedStates map of WorkFlowSpecsActivity,
 * keyed by that id as a string, so it survives holder reuse and rebinding. A sync request simply
 * rebinds every row.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.WorkFlowSpecsActivity;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class WorkFlowSpecsAdapter extends CursorRecyclerAdapter<WorkFlowSpecsAdapter.SpecViewHolder> implements WorkSyncListener {

    public OnSpecClickListener specClickListener;

    public interface OnSpecClickListener {
        void onSpecClick(View v, int pos);
    }

    public OnSpecCheckedListener specCheckedListener;

    public interface OnSpecCheckedListener {
        void onSpecChecked(View v, boolean isChecked);

    }

    public WorkFlowSpecsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        SettingsStore.getInstance(context);
    }


    /**
     * Ignores all its arguments and rebinds every row from the current cursor and map.
     */
    @Override
    public void onSyncRequested(String reason, CheckInOutContinueOptionsDto options, boolean onClickOfView, boolean isBackgroundWork, CurrentLocationCallback implementedObject) {
        notifyDataSetChanged();

    }

    @Override
    public void bindView(SpecViewHolder holder, Cursor cursor) {
        holder.titleText.setText(cursor.getString(1));
        holder.checkBox.setTag(cursor.getLong(0)+"");
        // A null entry means the spec was never toggled, so it shows unchecked.
        Boolean checkBoxVal=WorkFlowSpecsActivity.checkedStates.get(cursor.getLong(0)+"");

        holder.checkBox.setChecked((checkBoxVal != null && checkBoxVal));
        // The tag is updated before setChecked, so a listener left from an earlier binding that
        // fires here writes, under the new id, the very value just shown.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                WorkFlowSpecsActivity.checkedStates.put((String) buttonView.getTag(), isChecked);

            }
        });
    }

    @Override
    public SpecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_workflowspec, parent, false);
        return new SpecViewHolder(view);
    }

    /**
     * Forwards clicks and checkbox changes to the public listener fields, doing nothing while they
     * are null.
     */
    public class SpecViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private final TextView titleText;
        public CheckBox checkBox;

        public SpecViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.formSpecTitle);
            checkBox = (CheckBox) itemView.findViewById(R.id.pickFormSpec);
        }

        @Override
        public void onClick(View v) {
            if (specClickListener != null) {
                specClickListener.onSpecClick(v, getAdapterPosition());
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (specCheckedListener != null) {
                specCheckedListener.onSpecChecked(buttonView, isChecked);
            }
        }
    }
}
