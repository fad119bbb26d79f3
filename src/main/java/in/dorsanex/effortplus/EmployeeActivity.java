/*
 * One employee's details, shown in ViewEmployeeFragment: name, employee number, phone and manager.
 * "_id" is the employee's local row id. The phone opens the dialer.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.siemens.R;

public class EmployeeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an "_id" extra the row id is 0.
        long rowId = getIntent().getLongExtra("_id", 0L);
        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        Employee employee = employeeDao.getEmployeeByRowId(rowId);
        setContentView(R.layout.activity_employee);
        showToolbar(employee.getName());
        // The fragment comes from the layout just set, so it can only be looked up after
        // setContentView, and its root view holds the rows.
        ViewGroup details = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.viewEmployeeFragment).getView();
        addDetailRow(details, "Name", employee.getName());
        addDetailRow(details, "Employee no", employeeDao.getEmployeeNoByRowId(rowId));
        // Without a number the phone is null; otherwise any country code is put before it, so "+1"
        // and "5550100" give "+15550100".
        final String phone = TextUtils.isEmpty(employee.getPhoneNumber()) ? null
                : (TextUtils.isEmpty(employee.getCountryCode()) ? "" : employee.getCountryCode()) + employee.getPhoneNumber();
        View phoneRow = addDetailRow(details, "Phone", phone);
        if (phoneRow != null) {
            // ACTION_DIAL only fills in the dialer, so no call permission is needed.
            phoneRow.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))));
        }
        // The manager row is added only when a manager id is set.
        if (employee.getManagerId() != null) {
            addDetailRow(details, "Manager", employeeDao.getFullNameByEmpId(employee.getManagerId()));
        }
    }
}
