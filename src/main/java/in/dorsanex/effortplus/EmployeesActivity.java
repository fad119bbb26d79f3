/*
 * Shows a searchable list of employees and returns the tapped one, or in work sharing mode the
 * ticked set, to the calling screen as an activity result. onCreate reads the intent extras that
 * shape the query and sets up the list. onResume calls getSupportLoaderManager() with id 0 and this activity.
 * onCreateLoader then turns the action, the extras, the chosen action spec, the field filters and
 * the search text into an emp_id IN(...) selection. onLoadFinished takes the resulting cursor, seeds
 * checkedEmployees from every row and hands the cursor to EmployeeListAdapter, while the search
 * box and the action spec submenu change searchQuery or selectedActionId and call getSupportLoaderManager() again.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.EmployeeListAdapter;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeGroupDao;
import in.dorsanex.effortplus.dao.EmployeeGroupNameDao;
import in.dorsanex.effortplus.dao.EmployeeTerritoryMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionEmployeeDao;
import in.dorsanex.effortplus.dao.WorkReassignmentStore;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EmployeesActivity extends BaseActivity implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    private Context context;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private SettingsStore preferences;

    private EmployeeListAdapter employeesAdapter;
    /**
     * Maps the column-1 string of each loaded row to whether it is ticked. It is public and
     * static, so it is reachable outside this instance, and onCreate replaces it on every
     * creation, restoring it from the checkedMap saved state when there is one so ticks survive
     * recreation.
     */
    public static HashMap<String, Boolean> checkedEmployees;
    private EmployeeDao employeeRepository;

    private WorkReassignmentStore workReassignmentStore;
    private WorkActionEmployeeDao workActionEmployeeDao;
    private EmployeeGroupDao employeeGroupDao;
    private EmployeeGroupNameDao employeeGroupNameDao;
    private EmployeeTerritoryMappingDao employeeTerritoryMappingDao;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Action spec ids in submenu order, filled by onCreateOptionsMenu; it stays null until the
     * menu is built, which onOptionsItemSelected checks for.
     */
    private ArrayList<Long> actionSpecIds;
    /**
     * False only until the first onResume, which uses it to choose between the c and e calls on
     * getSupportLoaderManager().
     */
    private boolean resumed;
    private boolean workSharingMode;
    private ArrayList<String> pickedWorkSharingIds;
    private String workCreationEmpGroupIds;
    /**
     * Action spec picked from the actions submenu; 0 means onCreateLoader applies no action spec
     * filter.
     */
    private long selectedActionId = 0;
    /**
     * Field filters from the employeeFilteringCriterias extra, applied in list order by
     * onCreateLoader; null when the extra is absent.
     */
    private ArrayList<EmployeeFieldFilter> filteringCriterias;

    private long filterId = 0;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    private String employeePluralLabel;
    private String employeeSingularLabel;
    private String searchQuery;
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Starts empty so the first query has no name condition.
        searchQuery = "";
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        context = this;
        EffortApplication.setCurrentEntity(null);
        preferences = SettingsStore.getInstance(getApplicationContext());
        employeeRepository = EmployeeDao.getInstance(getApplicationContext());

        workReassignmentStore = WorkReassignmentStore.getInstance(getApplicationContext());
        workActionEmployeeDao = WorkActionEmployeeDao.getInstance(
                getApplicationContext());
        FieldSpecDao.getInstance(getApplicationContext());
        employeeGroupDao = EmployeeGroupDao.getInstance(
                getApplicationContext());
        employeeGroupNameDao = EmployeeGroupNameDao.getInstance(
                getApplicationContext());
        employeeTerritoryMappingDao = EmployeeTerritoryMappingDao.getInstance(
                getApplicationContext());
        employeePluralLabel = preferences.getHtmlString("label_employee_plural", "Employees");
        employeeSingularLabel = preferences.getHtmlString("label_employee_singular", "Employee");
        action = getIntent().getAction();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        AppUtils.setupActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The show_leave_quota action picks one employee whose leave is then shown, so the title
        // reads Pick plus the lower-cased singular label, such as Pick employee.
        if("show_leave_quota".equals(action))
            actionBar.setTitle("Pick " + employeeSingularLabel.toLowerCase());
        else
            actionBar.setTitle(employeePluralLabel);

        emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText("No " + preferences.getHtmlString("label_employee_plural", "Employees").toLowerCase() + ".");
        // Work sharing mode turns on multi-select: taps return nothing and the selectMultipleEmps
        // menu item returns the ticked set instead.
        if (getIntent().hasExtra("in.dorsanex.effortplus.workSharing"))
            workSharingMode = getIntent().getBooleanExtra(
                    "in.dorsanex.effortplus.workSharing", false);
        // Ids already picked by the caller; onLoadFinished ticks those that appear among the loaded rows.
        if (getIntent().hasExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds"))
            pickedWorkSharingIds = getIntent().getStringArrayListExtra(
                    "in.dorsanex.effortplus.pickedWorkSharingEmpIds");
        if (savedInstanceState != null) {
            checkedEmployees = (HashMap<String, Boolean>) savedInstanceState
                    .getSerializable("checkedMap");
        } else {
            checkedEmployees = new HashMap<String, Boolean>();
        }
        if (getIntent().hasExtra("in.dorsanex.effortplus.workCreationEmpGroupIds"))
            workCreationEmpGroupIds = getIntent()
                    .getStringExtra(
                            "in.dorsanex.effortplus.workCreationEmpGroupIds");
        if (getIntent().hasExtra("in.dorsanex.effortplus.workFieldType")) {
            getIntent().getBooleanExtra("in.dorsanex.effortplus.workFieldType", false);
        }
        if (getIntent().hasExtra("employeeFilteringCriterias"))
            filteringCriterias = (ArrayList<EmployeeFieldFilter>) getIntent()
                    .getSerializableExtra(
                            "employeeFilteringCriterias");

        recyclerView = (RecyclerView) findViewById(R.id.employeesRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Starts with no cursor; onLoadFinished supplies one when results arrive.
        employeesAdapter = new EmployeeListAdapter(context, null, workSharingMode);
        recyclerView.setAdapter(employeesAdapter);
        employeesAdapter.setItemClickListener(new EmployeeListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row view carries its local employee id as a tag; a tag of 0 is ignored and
                // nothing is returned.
                Long localEmployeeId = (Long) view.getTag(R.id.employee_item_id);
                if (localEmployeeId != 0)
                    returnSelectedEmployee(localEmployeeId);
            }
        });
    }

    @Override
    protected void onResume() {
        AppUtils.prepareResume(this);
        EffortApplication.activityResumed();
        // Every action except pick runs the app status check, and a null action runs it too.
        if (getIntent().getAction() == null
                || (getIntent().getAction() != null && !getIntent().getAction().equals("pick"))) {
            AppUtils.checkAppStatus(getApplicationContext());
        }
        super.onResume();
        AppUtils.refreshScreenState(context);
        // The first resume calls initLoader on getSupportLoaderManager() and every later resume calls restartLoader, both with id 0 and this
        // activity.
        if (resumed) {
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }
        resumed = true;
    }

    /**
     * Stores the tick map under checkedMap, the key onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("checkedMap", checkedEmployees);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id,
                                                     Bundle args) {
        emptyView.setText(getResources().getString(
                R.string.empty_view_text_before_loading_content));
        // Starts from the employeeUnderId setting, a comma separated id list that the branches
        // below replace or extend; emp holds the ids from WorkReassignmentStore.
        String employeeUnderId = preferences.getString("employeeUnderId");
        String emp = workReassignmentStore.getEmployeeIds();
        long selectedEmp = getIntent().getLongExtra("selectedEmp", 0);
        // Action names are compared ignoring case here, unlike the equals check in onResume.
        if ("pick_work_reassignment".equalsIgnoreCase(getIntent()
                .getAction())) {
            // With group ids from the intent, the list becomes the employees of those groups, but
            // only when that lookup yields ids; otherwise the setting's list is kept.
            if (!TextUtils.isEmpty(workCreationEmpGroupIds)) {
                String empIdsFromWorkGroup = employeeGroupDao
                        .getEmployeeIdsForGroups(workCreationEmpGroupIds);
                if (empIdsFromWorkGroup != null
                        && !TextUtils.isEmpty(empIdsFromWorkGroup))
                    employeeUnderId = empIdsFromWorkGroup;
            } else {
                // Without group ids, the reassignment ids are appended after a comma, for example
                // 5 and 7,8 give 5,7,8.
                if (!TextUtils.isEmpty(emp)) {
                    employeeUnderId = (TextUtils.isEmpty(employeeUnderId) ? "" : employeeUnderId + ",")
                            + emp;
                }
            }
        } else if ("pick_work_action_assignment".equalsIgnoreCase(getIntent()
                .getAction())) {
            // A missing actionSpecIdForAssignment extra reads as 0, which skips this branch and
            // keeps the setting's list.
            Long actionSpecId = getIntent().getLongExtra(
                    "actionSpecIdForAssignment", 0);
            boolean isReasigningAction = getIntent().getBooleanExtra(
                    "isActionReassignment", false);
            boolean isIncludeEligibleEmps = getIntent().getBooleanExtra(
                    "includeEligibleEmps", false);
            if (actionSpecId != null && actionSpecId > 0) {
                // Reassigning keeps the current list and appends the reassignment ids, plus the
                // ids eligible for the action spec when includeEligibleEmps is set; a first
                // assignment replaces the list with only the eligible ids.
                if (isReasigningAction) {
                    employeeUnderId += (TextUtils.isEmpty(emp) ? "" : ",")
                            + emp;
                    if (isIncludeEligibleEmps)
                        employeeUnderId += (TextUtils
                                .isEmpty(workActionEmployeeDao
                                        .getEmployeeIds(actionSpecId)) ? ""
                                : ",")
                                + workActionEmployeeDao
                                .getEmployeeIds(actionSpecId);
                } else {
                    employeeUnderId = workActionEmployeeDao
                            .getEmployeeIds(actionSpecId);
                }
            }
        }
        // When the branches leave nothing, null included, the selectedEmp extra is used, so with
        // no extra the selection becomes emp_id IN(0).
        if (TextUtils.isEmpty(employeeUnderId))
            employeeUnderId = "" + selectedEmp;
        // A chosen action spec passes the list through filterByActionSpec, after the fallback
        // above.
        if (selectedActionId != 0)
            employeeUnderId = employeeGroupDao.filterByActionSpec(
                    selectedActionId, employeeUnderId);
        // Criteria run in list order and each call receives the list left by the previous one.
        if (filteringCriterias != null) {
            Iterator<EmployeeFieldFilter> iterator = filteringCriterias
                    .iterator();
            while (iterator.hasNext()) {
                EmployeeFieldFilter criteria = iterator
                        .next();
                // A field spec id of 0 skips the criterion.
                filterId = criteria
                        .getFieldSpecId();
                // Type 1 filters by the criterion's value through employeeTerritoryMappingDao; type 2 first turns
                // the selected items into employee ids through FieldSpecDao and filters with
                // those; any other type leaves the list unchanged.
                if (filterId != 0
                        && criteria.getType() == 1) {
                    employeeUnderId = employeeTerritoryMappingDao
                            .filterEmployeeIds(
                                    employeeUnderId, filterId,
                                    criteria.getValue());
                } else if (filterId != 0
                        && criteria.getType() == 2) {
                    List<Long> empIds = null;
                    empIds = FieldSpecDao
                            .getInstance(
                                    getApplicationContext())
                            .getEmployeeIds(
                                    criteria.getSelectedItems());
                    // A null id list from FieldSpecDao skips the criterion.
                    if (empIds != null) {
                        employeeUnderId = employeeRepository
                                .filterEmployeeIds(
                                        employeeUnderId,
                                        empIds, filterId,
                                        criteria.getValue());

                    }
                }
            }
        }

        // For example the ids 5,7,8 give emp_id IN(5,7,8).
        String selection = "emp_id IN(" + employeeUnderId + ")";
        String[] selectionArgs = null;
        // The search text is bound as a parameter and matched anywhere in first name, space, last
        // name, so typing an gives the pattern %an%.
        if (!TextUtils.isEmpty(searchQuery)) {
            selection += " AND ( emp_first_name || ' ' || emp_last_name LIKE ?)";
            selectionArgs = new String[]{"%" + searchQuery + "%"};
        }
        androidx.loader.content.CursorLoader cursorLoader = null;
        // No sort order is passed, so row order is left to EffortProvider.
        cursorLoader = new androidx.loader.content.CursorLoader(
                getApplicationContext(), EffortProvider.Employees.CONTENT_URI,
                EffortProvider.Employees.PROJECTION,
                selection, selectionArgs, null);
        return cursorLoader;
    }


    /**
     * Handles the query result: it shows the empty text when the cursor is null or has no rows and
     * the list otherwise, seeds the tick map, then gives the cursor to the adapter.
     */
    @Override
    public void onLoadFinished(
            androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        emptyView.setText("No " + preferences.getHtmlString("label_employee_plural", "Employees").toLowerCase() + ".");
        emptyView.setText("No " + employeeSingularLabel.toLowerCase() + " items.");
        if (cursor != null && cursor.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else{
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        if (cursor != null) {
            // Every row's column-1 string is added unticked unless already present, so earlier
            // ticks survive a new search; the first row is handled after moveToFirst and the loop
            // then continues from the second.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                if (!checkedEmployees
                        .containsKey(cursor.getString(1))) {
                    checkedEmployees.put(cursor.getString(1), false);
                }
            }
            while (cursor.moveToNext()) {
                if (!checkedEmployees
                        .containsKey(cursor.getString(1))) {
                    checkedEmployees.put(cursor.getString(1), false);
                }

            }
        }
        // Caller-picked ids are ticked only when they match a loaded row, so an id outside the
        // current result is not added to the map.
        if (pickedWorkSharingIds != null) {
            for (int i = 0; i < pickedWorkSharingIds.size(); i++) {
                if (checkedEmployees.containsKey((pickedWorkSharingIds.get(i)))) {
                    checkedEmployees.put(pickedWorkSharingIds.get(i), true);
                }
            }
        }

        // The adapter gets the cursor only after checkedEmployees is seeded.
        employeesAdapter.swapCursor(cursor);

    }

    @Override
    public void onLoaderReset(
            androidx.loader.content.Loader<Cursor> loader) {
        // Passing null leaves the adapter without a cursor.
        employeesAdapter.swapCursor(null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.employees, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) androidx.core.view.MenuItemCompat
                .getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        // The multi-select return item shows only in work sharing mode.
        if (!workSharingMode) {
            menu.findItem(R.id.selectMultipleEmps).setVisible(false);
        } else
            menu.findItem(R.id.selectMultipleEmps).setVisible(true);
        SubMenu subMenu = menu.findItem(R.id.actions).getSubMenu();
        actionSpecIds = employeeGroupDao
                .getActionSpecIds();
        // Each action spec becomes a checkable submenu item whose id is the spec id cast to int
        // and whose title comes from employeeGroupNameDao, so spec 17 becomes item 17;
        // onOptionsItemSelected reads the spec back from that id.
        for (int i = 0; i < actionSpecIds.size(); i++) {
            String actionSpecId = String.valueOf(actionSpecIds.get(i));
            subMenu.add(0, (int) ((long) actionSpecIds.get(i)), i,
					employeeGroupNameDao.getName(actionSpecId))
                    .setCheckable(true);

        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change stores the text, an empty box meaning no name condition, and calls restartLoader on getSupportLoaderManager()
        // with id 0, as later resumes do.
        if(TextUtils.isEmpty(newText)){
            searchQuery = "";
            getSupportLoaderManager().restartLoader(0, null, this);

        } else {
            searchQuery = newText;
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchQuery = query;
        // Submitting stores the query but calls getSupportLoaderManager() only once the menu has built searchView.
        if (searchView != null) {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                break;
            default:
                // Any item besides home, the multi-select item and the actions parent is treated
                // as an action spec entry.
                if (item.getItemId() == R.id.selectMultipleEmps) {
                    returnSelectedEmployees();
                } else if (item.getItemId() != R.id.actions) {
                    // items of the action spec submenu
                    if (actionSpecIds != null) {
                        // The item's title is compared with the label stored for its id; on a
                        // match that id becomes selectedActionId, which onCreateLoader applies
                        // through filterByActionSpec, and the loop stops.
                        for (int i = 1; i <= actionSpecIds.size(); i++) {
                            String itemTitle = ""
                                    + item.getTitle();
                            String actionSpecid = String.valueOf(item
                                    .getItemId());
                            if (itemTitle
                                    .equalsIgnoreCase(employeeGroupNameDao
                                            .getName(actionSpecid))) {
							    selectedActionId = item
									    .getItemId();
                                getSupportLoaderManager().restartLoader(0, null, this);
                                break;
                            }
                        }
                    }
                }
        }
        // Every path also reaches the superclass handler, home included after onBackPressed.
        return super.onOptionsItemSelected(item);
    }

    private void returnSelectedEmployee(Long localEmployeeId) {
        // In work sharing mode a tap returns nothing; only the selectMultipleEmps item ends the
        // screen.
        if (workSharingMode)
            return;

        // Viewing leave opens LeaveTypesActivity with the name and the id from getRemoteId under
        // the localEmployeeId extra, and does not finish, so back returns to this list.
        if("show_leave_quota".equalsIgnoreCase(action)){
            AppUtils.trackEvent("actionClick", "viewLeave", "From employees", this.getClass().getSimpleName());
            Intent employeesView = new Intent(getApplicationContext(), LeaveTypesActivity.class);
            Long employeeId = employeeRepository.getRemoteId(localEmployeeId);
            employeesView.putExtra("empName", employeeRepository.getNameByRemoteId(employeeId));
            employeesView.putExtra("localEmployeeId", employeeId);
            startActivity(employeesView);
            return;
        }
        if ("pickFromReports".equalsIgnoreCase(action)) {
            Intent intent = new Intent();
            Long employeeId = employeeRepository.getRemoteId(localEmployeeId);
            String empNo = employeeRepository.getEmployeeNo(employeeId);
            // The caller chooses the form: with the empId flag the result holds the remote id as a
            // Long, with empNo it holds the employee number as a String under the same employeeId
            // key; with neither flag, or an empty number, the result carries no id and still ends
            // with RESULT_OK.
            if(getIntent().getBooleanExtra("empId", false)){
                intent.putExtra("employeeId", employeeId);
                intent.putExtra("empId", true);
            } else if(getIntent().getBooleanExtra("empNo", false)
                    && !TextUtils.isEmpty(empNo)){
                intent.putExtra("employeeId", empNo);
                intent.putExtra("empNo", true);
            }

            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // ReturnIntent
            Intent returnIntent = new Intent();
            // The default result carries both the tapped local id and its remote id, and sets
            // actionReassigned when the caller asked for a reassignment.
            Long employeeId = employeeRepository.getRemoteId(localEmployeeId);

            returnIntent.putExtra("localEmployeeId",
                    localEmployeeId);
            returnIntent.putExtra("EmployeeId", employeeId);
            if (getIntent().getBooleanExtra("isActionReassignment",
                    false)) {
                returnIntent.putExtra("actionReassigned", true);
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    private void returnSelectedEmployees() {
        // Only entries marked true are returned, whether ticked in the list or preset from the
        // picked ids.
        ArrayList<String> valueSet = new ArrayList<String>();
        for (String name : checkedEmployees.keySet()) {
            if (checkedEmployees.get(name))
                valueSet.add(name);
        }
        if (valueSet.size() > 0) {
            // Ids are sorted as strings, so 10 comes before 9.
            Collections.sort(valueSet);
            // ReturnIntent
            Intent returnIntent = new Intent();
            // localEmployeeId here is the local id matching the employeeId setting, not that of
            // any ticked row.
            returnIntent.putExtra("localEmployeeId",
                    employeeRepository
                            .getLocalId(preferences
                                    .getLong("employeeId")));
            returnIntent.putStringArrayListExtra(
                    "in.dorsanex.effortplus.workSharingEmpIds", valueSet);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            // With nothing ticked a toast shows and the screen stays open.
            Toast.makeText(getApplicationContext(), "Not selected any items",
                    Toast.LENGTH_LONG).show();
        }

    }


}
