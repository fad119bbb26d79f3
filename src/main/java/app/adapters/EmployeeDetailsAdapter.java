/*
 * Fills a list with employee detail items, one label and value per row. Spec titles and section
 * dividers are placed by comparing each item with the one before it.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.dorsanex.effortplus.EmployeeDetailsActivity;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDetailsAdapter extends ArrayAdapter<EmployeeDetailsActivity.EmployeeDetailItem> {
    private final Context context;
    private List<EmployeeDetailsActivity.EmployeeDetailItem> items;
    private EntityFieldSpecDao labelFormatter;
    private EntitySpecDao sectionFormatter;

    public EmployeeDetailsAdapter(Context context,
                                  ArrayList<EmployeeDetailsActivity.EmployeeDetailItem> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        labelFormatter = EntityFieldSpecDao.getInstance(context);
        sectionFormatter = EntitySpecDao.getInstance(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on every call instead of reusing convertView, so visibility
        // set for one position never carries into another.
        View view = inflater.inflate(R.layout.list_item_employee_details, null);
        TextView listItemText = (TextView) view.findViewById(R.id.list_item);
        TextView listData = (TextView) view.findViewById(R.id.list_value);
        TextView list_spec = (TextView) view.findViewById(R.id.list_spec);
        View divider = view.findViewById(R.id.dividerLine);
        items.get(position).getSpecId();
        items.get(position).getSectionId();

        // A lone item shows no divider. Otherwise the divider is shown where the section id
        // differs from the previous item's, and elsewhere it keeps the layout's default
        // visibility.
        if (position == 0 && items.size() == 1) {
            divider.setVisibility(View.GONE);
        } else if (position > 0 && items.get(position - 1).getSectionId() != items.get(position).getSectionId()) {
            divider.setVisibility(View.VISIBLE);
        }
        // The spec title is shown above the first item of each spec
        if (position == 0 && items.size() == 1) {
            list_spec.setVisibility(View.GONE);
        } else if (position == 0 && items.size() > 1) {
            // With spec ids A, A, B the title appears on rows 0 and 2; a single item gets no
            // title.
            list_spec.setVisibility(View.VISIBLE);
            list_spec.setText(sectionFormatter.findTitleById(items.get(position).getSpecId()));
        } else if (position > 0 && items.get(position - 1).getSpecId() != items.get(position).getSpecId()) {
            list_spec.setVisibility(View.VISIBLE);
            list_spec.setText(sectionFormatter.findTitleById(items.get(position).getSpecId()));
        }
        // The label comes from a field spec lookup by id; the value is taken straight from the
        // item.
        listItemText.setText(labelFormatter.getLabel(items.get(position).getFieldSpecId()));
        listData.setText(items.get(position).getValue());
        return view;
    }
}
