/*
 * Binds a cursor of employees into RecyclerView rows showing the name and an info button that
 * opens the employee screen. When multi-select is on, each row also shows a checkbox whose state
 * is kept in the static EmployeesActivity.checkedEmployees map. That map is keyed by the employee
 * id from column 1 as a string and outlives recycled holders, so checks survive scrolling. Row
 * taps go to an ItemClickListener with the adapter position.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EmployeeActivity;
import in.dorsanex.effortplus.EmployeesActivity;
import in.dorsanex.siemens.R;

public class EmployeeListAdapter extends CursorRecyclerAdapter<EmployeeListAdapter.EmployeeViewHolder> {


    public ItemClickListener itemClickListener;
    private Context context;
    /**
     * Fixed at construction, so every holder of one adapter takes the same branch in bindView and
     * a hidden checkbox never needs showing again.
     */
    private boolean multiSelectEnabled;

    public EmployeeListAdapter(Context context, Cursor cursor, boolean multiSelectEnabled) {
        super(context, cursor);
        this.context = context;
        this.multiSelectEnabled = multiSelectEnabled;
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_employee, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new EmployeeViewHolder(v);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void bindView(EmployeeViewHolder holder, Cursor cursor) {
        // Columns 2 and 3 are joined with a space as the name, so a null part shows as the text
        // "null". Column 0 is the row id used for the tags and the info button.
        String name = cursor.getString(2) + " " + cursor.getString(3);
        Long id = cursor.getLong(0);
        holder.nameText.setText(name);
        holder.employeesLayout.setTag(R.id.employee_item_id, id);
        holder.actionButton.setTag(R.id.employee_item_id, id);
        holder.actionButton.setImageResource(R.drawable.ic_action_about);

        holder.actionButton.setVisibility(View.VISIBLE);

        if (multiSelectEnabled) {
            long employeeId = cursor.getLong(1);
            // The tag is set before setChecked because a listener left from this holder's earlier
            // bind may fire on that call. That listener reads the tag, so it writes this row's id
            // with the value just read, not the old employee's.
            holder.selectCheckBox.setTag(employeeId + "");
            Boolean isChecked = EmployeesActivity.checkedEmployees.get(employeeId + "");
            // When nothing is recorded for this employee, the checkbox is shown unchecked.
            if (isChecked != null) {
                holder.selectCheckBox.setChecked(isChecked);
            } else {
                holder.selectCheckBox.setChecked(false);
            }

            // Each change is written back under the tag's id, so once touched, the map holds true
            // for checked employees and false for unchecked ones.
            holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    EmployeesActivity.checkedEmployees.put((String) compoundButton.getTag(), isChecked);
                }
            });
        } else {
            holder.selectCheckBox.setVisibility(View.GONE);
        }

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class EmployeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView nameText;
        private final ImageButton actionButton;
        private final LinearLayout employeesLayout;
        private final CheckBox selectCheckBox;

        public EmployeeViewHolder(View v) {
            super(v);
            TextView nameTitle = (TextView) v.findViewById(R.id.contactNameTextView);
            nameText = (TextView) v.findViewById(R.id.employeeNameTextView);
            TextView typeText = (TextView) v.findViewById(R.id.customerTypeTextView);
            actionButton = (ImageButton) v.findViewById(R.id.alternateActionButton);
            employeesLayout = (LinearLayout) v.findViewById(R.id.employeesLayout);
            selectCheckBox = (CheckBox) v.findViewById(R.id.multiSelectCheckBox);
            // Opens EmployeeActivity with action "view" and the row id tagged in bindView, so the
            // button always acts on the row currently bound.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.logEvent("actionClick", "viewEmployee", "From employees", getClass().getSimpleName());
                    Intent intent = new Intent(context, EmployeeActivity.class);
                    intent.setAction("view");
                    intent.putExtra("_id", (Long) view.getTag(R.id.employee_item_id));
                    context.startActivity(intent);
                }
            });
            employeesLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored until a listener is set.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
