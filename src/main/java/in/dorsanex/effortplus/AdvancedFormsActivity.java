/*
 * Shows the user's form submissions in swipeable tabs. It shows All, Drafts and Approvals, or only
 * an Approvals tab when the intent's isFromHomeScreen extra is true. The activity also handles
 * search, filtering by workflow specs and starting new forms. The activity holds the shared screen
 * state: the search query, the checked filters, and the start-work flags read from settings in
 * onCreate. Any change to that state ends in refreshFragments, which calls reload on every page. A
 * background CleanupTask purges stale forms on creation and refreshes the pages when it finishes.
 * Opening or creating a form picks the modern or legacy form screen according to the settings'
 * form-engine flag.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.dao.FormCleanUpRuleDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.FormsGroupingDao2;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.model.AdvancedForm;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the click listener for list rows, which carry their AdvancedForm as the
 * view tag, and for the search view. It is also the Reloadable that reloads every page at once.
 */
public class AdvancedFormsActivity extends BaseActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener, Reloadable {

    /**
     * Matched in onActivityResult against the filter screen's result, so it must equal the request
     * code used when that screen is launched (1001).
     */
    private static final int FILTER_REQUEST_CODE = 1001;
    /**
     * Current search text; null or empty means no search. It is saved in onSaveInstanceState and
     * cleared whenever the search view closes or collapses.
     */
    private String query;
    private FloatingActionButton fab;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * True only when restored state held a non-empty query; onCreateOptionsMenu then re-expands
     * the search once and resets it to false.
     */
    private Boolean fromConfigChanges;
    private TabLayout tabLayout;
    private Menu menu;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private Context appContext;
    private SimpleDateFormat dateFormat;
    private DrawerFragment drawerFragment;
    private String formsLabel;
    private FormRepository formDatabase;
    private String groupingName;
    private FormsGroupingDao2 groupingManager;
    private FormCleanUpRuleDao formCleanUpRuleDao;
    private SettingsStore settings;
    /**
     * Read once in onCreate: startWorkRequired and working come from settings, and canStartWork
     * comes from the module 3 row (true when that row is absent). Together they gate opening
     * forms, the FAB and the menu items.
     */
    boolean working, startWorkRequired, canStartWork;
    /**
     * Workflow spec ids chosen on the filter screen; the whole list is replaced on each OK result,
     * and a non-empty list switches the filter icon to its blue variant.
     */
    ArrayList<String> checkedFilters = new ArrayList<>();
    /**
     * Stays 0 when the intent has no formGroupingIds extra; a non-zero value makes the FAB use
     * openFormPicker instead of the general spec selection.
     */
    private long groupingId;
    SignInModuleDao signInModuleDao;
    HomeScreenIconDao homeScreenIconDao;
    /**
     * Rows for modules 3 and 4 of the current app id, null when not configured; a non-null
     * approvalStatus loosens the start-work checks for forms whose spec unique id it lists.
     */
    SignInModule pendingStatus, approvalStatus;

    /**
     * replaceExtras drops any earlier extras, so only the start tab and check-in id are carried;
     * localCheckinId is unboxed by putLong and must not be null.
     */
    public static Intent newIntent(Context context, StartTab startTab, Long localCheckinId) {
        Intent intent = new Intent(context, AdvancedFormsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("start_on_tab", startTab);
        bundle.putLong("localCheckinId", localCheckinId);
        intent.replaceExtras(bundle);
        return intent;
    }

    /**
     * Same extras as newIntent plus isFromHomeScreen, which switches onCreate to the single-tab
     * Approvals layout and changes tab indices and menu items elsewhere.
     */
    public static Intent newIntentFromHome(Context context, StartTab startTab, Long localCheckinId, boolean isForm) {
        Intent intent = new Intent(context, AdvancedFormsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("start_on_tab", startTab);
        bundle.putLong("localCheckinId", localCheckinId);
        bundle.putBoolean("isFromHomeScreen", isForm);
        intent.replaceExtras(bundle);
        return intent;
    }

    /**
     * Each item the adapter returns is cast to Reloadable, so every page added in onCreate must
     * implement it or the cast throws; null items are skipped.
     */
    private void refreshFragments() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Reloadable item = (Reloadable) pagerAdapter.getItem(i);
            if (item != null) {
                item.reload();
            }
        }
    }

    /**
     * The modern engine opens the saved form by local id in VIEW mode; the legacy screen instead
     * gets the local id under _ID plus the form_spec_id extra.
     */
    private void openForm(AdvancedForm advancedForm) {
        Intent intent = null;
        if (settings.isModernFormEngine()) {
            intent = AdvancedFormActivity.createIntent(this, advancedForm.getLocalId(), FormController.ViewMode.VIEW);
        } else {
            intent = new Intent(this, FormActivity.class);
            intent.putExtra(BaseColumns._ID, advancedForm.getLocalId());
            intent.putExtra("form_spec_id", advancedForm.getFormSpecId());
        }

        startActivity(intent);
    }

    /**
     * Passes local id, workflow name, identifier and stage name so the details screen can show the
     * form's position in its workflow.
     */
    private void openWorkFlowDetails(AdvancedForm advancedForm) {
        Intent intent = new Intent(this, WorkFlowDetailsActivity.class);
        intent.putExtra("localFormId", advancedForm.getLocalId());
        intent.putExtra("workflowName", advancedForm.getWorkflowName());
        intent.putExtra("formIdentifier", advancedForm.getIdentifier());
        intent.putExtra("stageName", advancedForm.getWorkflowStageName());
        startActivity(intent);
    }

    /**
     * Static so list adapters can reuse it. A null or true draft flag shows the draft icon.
     * Otherwise the workflow status picks the icon: null is non-approval, 0 pending, 1 approved,
     * -1 rejected, 2 resubmitted, and 3 cancelled. Any other value leaves the image as it was.
     */
    public static void setStatusIcon(ImageView today_status, AdvancedForm advancedForm) {

        if (advancedForm.getDraft() != null && !advancedForm.getDraft()) {
            if (advancedForm.getWorkflowStatus() == null) {
                today_status.setImageResource(R.drawable.ic_form_non_approval_48dp);
            } else if (advancedForm.getWorkflowStatus() == 0L) {
                today_status.setImageResource(R.drawable.ic_form_pending_48dp);
            } else if (advancedForm.getWorkflowStatus() == 1L) {
                today_status.setImageResource(R.drawable.ic_form_approved_48dp);
            } else if (advancedForm.getWorkflowStatus() == -1L) {
                today_status.setImageResource(R.drawable.ic_form_rejected_48dp);
            } else if (advancedForm.getWorkflowStatus() == 3L) {
                if (advancedForm.getWorkflowStatusMessage() != null && advancedForm.getWorkflowStatusMessage().toLowerCase().contains("system")) {
                    today_status.setImageResource(R.drawable.ic_form_canceled_by_system_48dp);
                } else {
                    today_status.setImageResource(R.drawable.ic_form_canceled_by_system_48dp);
                }
            } else if (advancedForm.getWorkflowStatus() == 2L) {
                today_status.setImageResource(R.drawable.ic_form_resubmitted_48dp);
            }
        } else {
            today_status.setImageResource(R.drawable.ic_form_draft_48dp);
        }

    }

    /**
     * Example: empty query with the plural label "Forms" gives the title "All forms"; query
     * "audit" gives "Matching audit".
     */
    private void updateTitle() {
        if (TextUtils.isEmpty(query)) {
            getSupportActionBar().setTitle("All " + settings.getStringOr("label_form_plural", "Forms").toLowerCase());
        } else {
            getSupportActionBar().setTitle("Matching " + query);
        }
    }

    @Override
    public void reload() {
        refreshFragments();
    }

    /**
     * Clearing the query before invalidateOptionsMenu and refreshFragments makes the rebuilt menu
     * and every page see the unfiltered state.
     */
    @Override
    public boolean onClose() {
        query = "";
        updateTitle();
        MenuItemCompat.collapseActionView(searchMenuItem);
        invalidateOptionsMenu();
        refreshFragments();
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    /**
     * The legacy screen receives _ID 0 to open an empty form for the spec; appContext is this
     * activity, so the new screen starts on this task.
     */
    public void openNewForm(Intent intent, Long formSpecId) {
        Intent formIntent;
        if (settings.isModernFormEngine()) {
            formIntent = AdvancedFormActivity.buildNewFormIntent(appContext, formSpecId);
        } else {
            formIntent = new Intent(appContext, FormActivity.class);
            formIntent.putExtra(BaseColumns._ID, 0L);
            formIntent.putExtra("form_spec_id", formSpecId);
        }
        appContext.startActivity(formIntent);
    }

    /**
     * Returns the live list, not a copy; onActivityResult swaps in a new list, so callers should
     * read it again after a filter change.
     */
    public ArrayList<String> getCheckedFilters() {
        return checkedFilters;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public String getGroupingName() {
        return groupingName;
    }

    public String getFormsLabel() {
        return formsLabel;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The Approvals tab sits at index 0 in the home-screen layout and at 2 in the full layout. For
     * example, count 3 gives "Approvals (3)", and zero or a negative count restores the plain
     * label.
     */
    public void updateApprovalsTab(int count) {
        if (count > 0) {
            if (getIntent().getBooleanExtra("isFromHomeScreen", false)) {
                tabLayout.getTabAt(0).setText("Approvals (" + count + ")");
            } else {
                tabLayout.getTabAt(2).setText("Approvals (" + count + ")");
            }
        } else {
            if (getIntent().getBooleanExtra("isFromHomeScreen", false)) {
                tabLayout.getTabAt(0).setText("Approvals");
            } else {
                tabLayout.getTabAt(2).setText("Approvals");
            }
        }
    }

    /**
     * Only an OK result from the filter screen counts; its checkedMap extra replaces the filters,
     * invalidateOptionsMenu recolours the filter icon, and the pages reload with the new filter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                checkedFilters = (ArrayList<String>) data.getSerializableExtra("checkedMap");
                invalidateOptionsMenu();
                refreshFragments();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A click on the search view puts the retained query back without submitting it. Any other
     * view must carry an AdvancedForm tag, and a null tag is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == searchView) {
            searchView.setQuery(query, false);
        } else {
            AdvancedForm advancedForm = (AdvancedForm) v.getTag();
            boolean allowed = true;
            if (advancedForm == null) {
                return;
            }
            // allowed turns false when the form's spec unique id is listed in the module 4 row; a
            // false value lets the form open even before work has started.
            if (approvalStatus != null) {
                allowed = !AppUtils.isUniqueIdInModule(approvalStatus, formDatabase.getFormSpecUniqueId(advancedForm.getLocalId()));
            }
            boolean isApprovalTabVisible = false;
            // The approvals tab is recognised by its title text, so the count suffix added by
            // updateApprovalsTab still matches.
            if (AppUtils.hasApprovalsTab()) {
                isApprovalTabVisible = tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText().toString().toLowerCase().contains("approvals");
            }
            // Workflow forms open their details screen, and plain forms open in the form screen.
            // Either opens when the approvals tab is showing, start work is not required, work has
            // started, or the form is not allowed. Only workflow forms also open when launched
            // from home while the module 3 row disables start work. Otherwise a start-work toast
            // is shown.
            if (advancedForm.getWorkflowStatus() != null) {
                if (isApprovalTabVisible || (!startWorkRequired || working) || startWorkRequired && ((getIntent().getBooleanExtra("isFromHomeScreen", false) && !canStartWork) || !allowed)) {
                    openWorkFlowDetails(advancedForm);
                } else if (startWorkRequired && !working) {
                    Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (isApprovalTabVisible || ((!startWorkRequired || working) || startWorkRequired && !allowed)) {
                    openForm(advancedForm);
                } else if (startWorkRequired && !working) {
                    Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Settings and DAOs are loaded first because the start-work flags, grouping and module rows
     * below all depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_forms);
        appContext = this;
        fromConfigChanges = false;
        settings = SettingsStore.getInstance(getApplicationContext());
        formDatabase = FormRepository.getInstance(getApplicationContext());
        signInModuleDao = SignInModuleDao.getInstance(getApplicationContext());
        homeScreenIconDao=HomeScreenIconDao.getInstance(getApplicationContext());
        settings.getStringOr("label_form_singular", "Form");
        formsLabel = settings.getStringOr("label_form_plural", "Forms");
        dateFormat = AppUtils.createDateFormat(getApplicationContext());
        startWorkRequired = settings.getBoolean("startWorkMandatoryForActivities", false);
        // With no module 3 row, canStartWork defaults to true, so only an existing disabled row
        // blocks the home-screen shortcut in onClick and the menu.
        pendingStatus = signInModuleDao.findByModuleAndApp(3,homeScreenIconDao.getAppId());
        if (pendingStatus!=null){
            canStartWork = pendingStatus.isEnabled();
        }else{
            canStartWork = true;
        }
        working = settings.getBoolean("working", false);
        groupingManager = FormsGroupingDao2.getInstance(getApplicationContext());
        formCleanUpRuleDao = FormCleanUpRuleDao.getInstance(getApplicationContext());
        // groupingName holds the group's visible spec unique ids as one string, later passed to
        // getFormSpecsByUniqueIds and forwarded as formGroupingIds.
        if (getIntent().hasExtra("formGroupingIds")) {
            groupingId = getIntent().getLongExtra("formGroupingIds", 0);
            groupingName = groupingManager.getVisibleFormSpecIdsForGroup(groupingId);
        }
        // The task's onPostExecute runs on the main thread after onCreate returns, so the pager
        // adapter built below exists by the time it refreshes the pages.
        new CleanupTask().execute("None");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentActivity(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitle(formsLabel);

        // The saved query is restored before updateTitle so a rotated screen keeps its "Matching"
        // title.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            fromConfigChanges = savedInstanceState.getBoolean("from_config_changes");
        }
        approvalStatus = signInModuleDao.findByModuleAndApp(4,homeScreenIconDao.getAppId());
        updateTitle();
        // The order of addFragment calls fixes the tab indices that updateApprovalsTab and the
        // start-tab switch rely on.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            if (getIntent().getBooleanExtra("isFromHomeScreen", false)) {
                pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
                pagerAdapter.addFragment(FormsListFragment.newInstance(), "Approvals");
                viewPager.setAdapter(pagerAdapter);
            } else {
                pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
                pagerAdapter.addFragment(AdvancedFormsFragment.newInstance(), "All");
                pagerAdapter.addFragment(AdvancedFormsFragment2.newInstance(), "Drafts");
                pagerAdapter.addFragment(FormsListFragment.newInstance(), "Approvals");
                viewPager.setAdapter(pagerAdapter);
            }
        }
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Maps the requested start tab to an index; in the home-screen layout APPROVALS uses index
        // 0 and also tints the indicator with the primary colour.
        StartTab startTab = (StartTab) getIntent().getSerializableExtra("start_on_tab");
        switch (startTab) {
            case ALL:
                tabLayout.getTabAt(0).select();
                break;
            case DRAFTS:
                tabLayout.getTabAt(1).select();
                break;
            case APPROVALS:
                if (getIntent().getBooleanExtra("isFromHomeScreen", false)) {
                    tabLayout.setSelectedTabIndicatorColor(getPrimaryColor());
                    tabLayout.getTabAt(0).select();
                } else
                    tabLayout.getTabAt(2).select();
                break;
        }

        // The FAB opens the spec chooser when start work is not required, work has started or the
        // module 4 row exists. Grouping id 0 uses the general selection and any other id uses
        // openFormPicker. Otherwise the FAB shows the start-work toast.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((!startWorkRequired || working) || (startWorkRequired && approvalStatus != null)) {
                    if (groupingId == 0)
                        FormSpecsActivity.startFormSelection(AdvancedFormsActivity.this);
                    else {
                        openFormPicker(AdvancedFormsActivity.this);
                    }
                } else if (startWorkRequired && !working) {
                    Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                }
            }
        });

        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.configure(40, formsLabel, null, this);
    }

    /**
     * Runs on creation and after every invalidateOptionsMenu, so each visibility, enablement and
     * icon rule below is reapplied from current state each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_advanced_forms, menu);
        this.menu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint("Search for " + formsLabel.toLowerCase());
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // The query is kept across expandActionView and then submitted with setQuery(query, true),
        // which calls onQueryTextSubmit and reloads the pages with the restored search.
        if (fromConfigChanges) {
            fromConfigChanges = false;
            String queryRetained = query;
            MenuItemCompat.expandActionView(searchMenuItem);
            query = queryRetained;
            this.menu.findItem(R.id.action_forms).setVisible(false);
            searchView.setQuery(query, true);
        }
        if (getIntent().getBooleanExtra("isFromHomeScreen", false)) {
            this.menu.findItem(R.id.action_forms).setVisible(false);
            this.menu.findItem(R.id.filter).setVisible(true);
        }
        // Collapsing clears the query, rebuilds the menu and reloads the pages; expanding only
        // hides the forms action while search is open.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                /* First, invalidate the querystring. */
                query = "";
                updateTitle();
                invalidateOptionsMenu();
                refreshFragments();
                AdvancedFormsActivity.this.menu.findItem(R.id.action_forms).setVisible(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AdvancedFormsActivity.this.menu.findItem(R.id.action_forms).setVisible(false);
                return true;
            }
        });

        // The addForm setting shows or hides the FAB, but disabled form entry overrides it and
        // also hides search.
        if (settings.getBoolean("addForm", true)) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
        if (AppUtils.isFormEntryDisabled(getApplicationContext())) {
            fab.setVisibility(View.GONE);
            menu.findItem(R.id.action_search).setVisible(false);
        }
        // With start work required but not started, search and the forms action stay enabled only
        // when launched from home with start work disabled, or when a module 4 row exists; that
        // row is queried again on each rebuild.
        if (startWorkRequired && !working) {
            if ((this.getIntent().getBooleanExtra("isFromHomeScreen", false) && !canStartWork) || (signInModuleDao.findByModuleAndApp(4,homeScreenIconDao.getAppId()) != null)) {
                menu.findItem(R.id.action_search).setEnabled(true);
                searchView.setEnabled(true);
                searchMenuItem.setEnabled(true);
                menu.findItem(R.id.action_forms).setEnabled(true);
            } else {
                menu.findItem(R.id.action_search).setEnabled(false);
                searchView.setEnabled(false);
                searchMenuItem.setEnabled(false);
                menu.findItem(R.id.action_forms).setEnabled(false);
            }

        }
        if (checkedFilters != null && checkedFilters.size() > 0) {
            this.menu.findItem(R.id.filter).setIcon(R.drawable.ic_content_filter_blue);
        } else {
            this.menu.findItem(R.id.filter).setIcon(R.drawable.ic_content_filter);
        }
        return true;
    }

    /**
     * The forms action passes the grouping's spec ids so the spec list shows only that group; the
     * filter action sends the current ids for preselection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_forms) {
            Intent intent = FormSpecsActivity.createLaunchIntent(this, FormSpecsActivity.FormMode.SHOW_FORM_SPECS, null);
            if (!TextUtils.isEmpty(groupingName))
                intent.putExtra("formGroupingIds", groupingName);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.filter) {
            Intent intent = new Intent(this, WorkFlowSpecsActivity.class);
            intent.putExtra("ids", checkedFilters);
            startActivityForResult(intent, 1001);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Typing alone does not filter; only an emptied field resets the query and reloads, while a
     * search runs on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        /* First, invalidate the querystring. */
        if (TextUtils.isEmpty(newText)) {
            query = "";
            refreshFragments();
        }
        return true;
    }

    /**
     * The submitted text becomes the shared query that the pages read when refreshFragments
     * reloads them.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.query = query;
        refreshFragments();
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    /**
     * Reloading on every resume shows forms that were added or changed on the screens opened from
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshFragments();

        AppUtils.refreshAuthToken(appContext);
        AppUtils.refreshSyncTimers(appContext);
        AppUtils.refreshLocale(appContext);
    }

    /**
     * from_config_changes is true only for a non-empty query, so a cleared search is not
     * re-expanded after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        /* Persist the querystring across screen orientation changes. */
        outState.putString("query", query);
        outState.putBoolean("from_config_changes", !TextUtils.isEmpty(query));
    }

    /**
     * doInBackground runs the purge steps off the main thread in a fixed order. The returned count
     * adds only deleteUnusedForms and deleteTemporaryForms, and the "None" argument is not read.
     */
    private class CleanupTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            formDatabase.deleteCachedForms();
            String formIds = formCleanUpRuleDao.getFormIdsToCleanUp();
            long formsDeleted = formDatabase.deleteUnusedForms("Deleting the old form due to clean up", formIds);
            formDatabase.deleteUncommittedOnlineForms();
            formsDeleted += formDatabase.deleteTemporaryForms();
            formDatabase.updateTreeDirtyFlags();

            return formsDeleted;
        }

        @Override
        protected void onPostExecute(Long formsDeleted) {
            super.onPostExecute(formsDeleted);
            refreshFragments();
        }
    }

    /**
     * Loads the specs of the current grouping. A single spec is checked and opened directly.
     * Several specs are listed by title in a dialog, and the chosen one goes through the same
     * checks.
     */
    public void openFormPicker(Context context) {
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        SignInModuleDao signInModuleDao = SignInModuleDao.getInstance(context.getApplicationContext());
        HomeScreenIconDao homeScreenIconDao = HomeScreenIconDao.getInstance(context.getApplicationContext());
        FormSubmissionInstanceConfigDao formSubmissionInstanceConfigDao = FormSubmissionInstanceConfigDao.getInstance(getApplicationContext());
        FormSubmissionDependencyDao formSubmissionDependencyDao = FormSubmissionDependencyDao.getInstance(getApplicationContext());
        final FormSubmissionStatusDao formSubmissionStatusDao = FormSubmissionStatusDao.getInstance(getApplicationContext());
        final SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());

        groupingName = groupingManager.getVisibleFormSpecIdsForGroup(groupingId);
        final List<FormSpec> specs = formSpecDao.getFormSpecsByUniqueIds(groupingName);
        final SignInModule currentStatus = signInModuleDao.findByModuleAndApp(4,homeScreenIconDao.getAppId());
        String specTexts[] = new String[specs.size()];
        for (int i = 0; i < specs.size(); i++) {
            specTexts[i] = specs.get(i).getTitle();
        }
        // With exactly one spec, the dialog is skipped and that spec goes straight to the
        // start-work and configuration checks.
        if ((specs != null) && (specs.size() == 1)) {
            Long typeLocalId = specs.get(0).getFormSpecId();
            boolean isFormAllowed = true;
            if (currentStatus != null) {
                isFormAllowed = !AppUtils.isUniqueIdInModule(currentStatus, specs.get(0).getUniqueId());
            }
            // The form may proceed when start work is not required, work has started, or the spec
            // is listed in the module 4 row.
            if ((startWorkRequired && working) || (!startWorkRequired) || (startWorkRequired && !isFormAllowed)) {
                // All three flags are derived from the spec's unique id and decide which rule
                // chain below applies.
                boolean isInstanceConfigured = AppUtils.isInstanceConfigured(formSubmissionInstanceConfigDao, formSpecDao.getUniqueId(typeLocalId));
                boolean isClosePending = AppUtils.isCloseFormPending(formSubmissionInstanceConfigDao, formSpecDao.getUniqueId(typeLocalId));
                boolean isDependencyConfigured = AppUtils.hasReferenceDependency(formSubmissionDependencyDao, formSpecDao.getUniqueId(typeLocalId));
                // The branches are tested in order, and the instance-config branches come first.
                // So a spec with both an instance config and a pending close never reaches the
                // close-pending branches. Each blocked case shows the configured failure message,
                // trimmed, or a default text.
                if (!isInstanceConfigured && !isDependencyConfigured && !isClosePending) {
                    openNewForm(null, typeLocalId);
                } else if (isInstanceConfigured && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId)), settingsStore.getEmployeeId())) {
                    if (!formSubmissionInstanceConfigDao.isSelfCheck(formSpecDao.getUniqueId(typeLocalId))) {
                        openNewForm(null, typeLocalId);
                    } else {
                        String failureMessageText = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId)));
                        if (failureMessageText != null) {
                            Toast.makeText(context, "" + failureMessageText.trim(), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                } else if (isInstanceConfigured && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId)), settingsStore.getEmployeeId())) {
                    openNewForm(null, typeLocalId);
                } else if (isClosePending && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId))), settingsStore.getEmployeeId())) {
                    openNewForm(null, typeLocalId);
                } else if (isClosePending && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId))), settingsStore.getEmployeeId())) {
                    String failureMessageText = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByCloseFormUniqueId(formSpecDao.getUniqueId(typeLocalId)));
                    if (failureMessageText != null)
                        Toast.makeText(context, "" + failureMessageText.trim(), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                } else if (isDependencyConfigured && formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(typeLocalId)), settingsStore.getEmployeeId())) {
                    openNewForm(null, typeLocalId);
                } else if (isDependencyConfigured && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(typeLocalId)), settingsStore.getEmployeeId())) {
                    String failureMessageText = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(typeLocalId)));
                    if (failureMessageText != null)
                        Toast.makeText(context, "" + failureMessageText.trim(), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();

                }
            } else {
                Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            }
        } else {
            // With zero or several specs, a dialog lists the titles; each item's position indexes
            // specs directly.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(specTexts, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    // The dialog is dismissed before the checks so a toast or new screen is not
                    // shown behind it.
                    dialog.dismiss();
                    Long typeLocalId = specs.get(pos).getFormSpecId();
                    boolean isFormAllowed = true;
                    if (currentStatus != null) {
                        isFormAllowed = !AppUtils.isUniqueIdInModule(currentStatus, specs.get(pos).getUniqueId());
                    }
                    // Applies the same start-work gate and rule chain as the single-spec path,
                    // keyed on the chosen spec.
                    if (startWorkRequired && working || !startWorkRequired || (startWorkRequired && !isFormAllowed)) {
                        boolean isInstanceConfigured = AppUtils.isInstanceConfigured(formSubmissionInstanceConfigDao, formSpecDao.getUniqueId(typeLocalId));
                        boolean isClosePending = AppUtils.isCloseFormPending(formSubmissionInstanceConfigDao, formSpecDao.getUniqueId(typeLocalId));
                        boolean isDependencyConfigured = AppUtils.hasReferenceDependency(formSubmissionDependencyDao, formSpecDao.getUniqueId(typeLocalId));
                        if (!isInstanceConfigured && !isDependencyConfigured && !isClosePending) {
                            openNewForm(null, typeLocalId);
                        } else if (isInstanceConfigured && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId)), settingsStore.getEmployeeId())) {
                            if (!formSubmissionInstanceConfigDao.isSelfCheck(formSpecDao.getUniqueId(typeLocalId))) {
                                openNewForm(null, typeLocalId);
                            } else {
                                String failureMessageText = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId)));
                                if (failureMessageText != null)
                                    Toast.makeText(context, "" + failureMessageText.trim(), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                            }
                        } else if (isInstanceConfigured && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId)), settingsStore.getEmployeeId())) {
                            openNewForm(null, typeLocalId);
                        } else if (isClosePending && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId))), settingsStore.getEmployeeId())) {
                            openNewForm(null, typeLocalId);
                        } else if (isClosePending && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(formSpecDao.getUniqueId(typeLocalId))), settingsStore.getEmployeeId())) {
                            String failureMessageText = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByCloseFormUniqueId(formSpecDao.getUniqueId(typeLocalId)));
                            if (failureMessageText != null)
                                Toast.makeText(context, "" + failureMessageText.trim(), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        } else if (isDependencyConfigured && formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(typeLocalId)), settingsStore.getEmployeeId())) {
                            openNewForm(null, typeLocalId);
                        } else if (isDependencyConfigured && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(typeLocalId)), settingsStore.getEmployeeId())) {
                            String failureMessageText = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(typeLocalId)));
                            if (failureMessageText != null)
                                Toast.makeText(context, "" + failureMessageText.trim(), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Serialized into the start_on_tab extra by the intent builders and read back in onCreate to
     * select the first tab.
     */
    public enum StartTab {ALL, DRAFTS, APPROVALS}
}
