/*
 * The signed-in employee's profile: the fields of the entities that belong to the employee, one
 * section per entity, grouped by entity spec and in display order, as EmployeeDetailsAdapter lays
 * them out.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import app.adapters.EmployeeDetailsAdapter;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class EmployeeDetailsActivity extends BaseActivity {

    /** One field of the profile: its entity spec (section title), entity (section) and value. */
    public static class EmployeeDetailItem {
        private final long specId;
        private final long sectionId;
        private final long fieldSpecId;
        private final String value;

        EmployeeDetailItem(long specId, long sectionId, long fieldSpecId, String value) {
            this.specId = specId;
            this.sectionId = sectionId;
            this.fieldSpecId = fieldSpecId;
            this.value = value;
        }

        public long getSpecId() {
            return specId;
        }

        public long getSectionId() {
            return sectionId;
        }

        public long getFieldSpecId() {
            return fieldSpecId;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long employeeId = SettingsStore.getInstance(getApplicationContext()).getLong("employeeId", 0L);
        setContentView(R.layout.activity_employee_details);
        showToolbar(EmployeeDao.getInstance(getApplicationContext()).getFullNameByEmpId(employeeId));
        ArrayList<EmployeeDetailItem> items = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT e.entity_spec_id, e._id, ef.field_spec_id, ef.local_value, ef.remote_value, efs.type FROM entities e"
                        + " JOIN entity_fields ef ON ef.local_entity_id = e._id"
                        + " JOIN entity_field_specs efs ON efs._id = ef.field_spec_id"
                        + " WHERE e.employee_id = ? AND e.deleted = 'false'"
                        + " ORDER BY e.entity_spec_id, e._id, efs.display_order",
                new String[]{String.valueOf(employeeId)});
        try {
            while (cursor.moveToNext()) {
                items.add(new EmployeeDetailItem(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                        EntityDao.formatFieldValue(getApplicationContext(), cursor.getString(3), cursor.getString(4), cursor.getInt(5))));
            }
        } finally {
            cursor.close();
        }
        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        ((android.widget.TextView) findViewById(android.R.id.empty)).setText("No details");
        listView.setAdapter(new EmployeeDetailsAdapter(this, items));
    }
}
