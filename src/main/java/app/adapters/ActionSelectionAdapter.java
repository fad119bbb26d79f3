/*
 * Shows a checkbox list of work action ids, naming each one through WorkActionSpecDao. The checked
 * set is kept in the static WorkActivity.selectedActionIds. Checking or unchecking a box adds or
 * removes that id in the shared set, so the selection lives outside this adapter and is read from
 * WorkActivity.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.siemens.R;

import java.util.ArrayList;

public class ActionSelectionAdapter extends RecyclerView.Adapter<ActionSelectionAdapter.SelectionViewHolder> {
    ArrayList<Long> itemIds;
    Context context;

    public ActionSelectionAdapter(Context context, ArrayList<Long> itemIds) {
        this.context = context;
        this.itemIds = itemIds;

    }

    @Override
    public int getItemCount() {
        return itemIds.size();
    }

    @Override
    public void onBindViewHolder(final SelectionViewHolder holder, final int position) {
        Long itemId = itemIds.get(position);
        // The name is looked up by id on every bind; nothing is cached.
        holder.nameView.setText(WorkActionSpecDao.getInstance(context).getName(itemId));
        // The checkbox mirrors the shared set, so a reused holder shows the state of the id it now
        // displays.
        if (WorkActivity.selectedActionIds.contains(itemIds.get(position))) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The id is taken through holder.getAdapterPosition() at the moment the box changes, not through
                // the position captured at bind time.
                int position = holder.getAdapterPosition();
                if (isChecked) {
                    WorkActivity.selectedActionIds.add(itemIds.get(position));
                } else {
                    WorkActivity.selectedActionIds.remove(itemIds.get(position));
                }


            }
        });
    }

    @Override
    public SelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_view_actions, parent, false);
        return new SelectionViewHolder(view);
    }

    public class SelectionViewHolder extends RecyclerView.ViewHolder {


        TextView nameView;
        CheckBox checkBox;

        public SelectionViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.item_name);
            checkBox = (CheckBox) view.findViewById(R.id.checkBoxMutliSelection);

        }
    }

}
