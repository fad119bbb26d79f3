/*
 * Lists, for each kind of data, how many locally changed records still wait to be sent to the
 * server, and lets the user open the matching screen or start a sync. LoadPendingItemsTask reads
 * each store's count off the main thread and builds rows through addPendingItem into its own list.
 * On completion it swaps that list into pendingItems and calls showPendingItems to rebuild the
 * views. Each ListConfig serves as a row record: maxCount holds a numeric type code, minCount the
 * count, sortOrder the icon resource and parentId the spec id. With the pendingTracks extra set,
 * only the queued track count is listed.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao2;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.MarkedLocationDao;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.ListConfig;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.siemens.R;

import java.util.ArrayList;

public class PendingTasksActivity extends BaseActivity implements Reloadable {

    private LinearLayout labelHeadings;
    private LinearLayout itemLayout;
    private LayoutInflater inflater;

    private TextView emptyTextView;
    private ProgressBar progressSpinner;
    /**
     * Rows currently drawn; the finishing load task replaces the whole list rather than adding to
     * it.
     */
    private ArrayList<ListConfig> pendingItems;
    /**
     * Points at the running task's own list so addPendingItem can append to it; doInBackground
     * sets it before any row is added.
     */
    private ArrayList<ListConfig> loadingItems;

    private DrawerFragment drawerFragment;
    private Toolbar toolbar;
    /**
     * True when the intent asked for tracks only; it switches the title, the rows loaded and what
     * the sync action does.
     */
    private boolean pendingTracks;

    /**
     * Store singletons obtained from the application context in onCreate; doInBackground reads
     * their pending counts.
     */
    CustomerRepository customerManager;
    CustomEntityDao customEntityManager;
    FormRepository formManager;
    WorksDao worksDao;
    JobsDao jobManager;
    WorkFlowStatusDao approvalManager;
    LeaveStore leaveManager;
    NamedLocationStore namedLocationStore;
    AssignedRouteStore routePlanManager;
    MarkedLocationDao markedLocationManager;
    SettingsStore labelManager;
    CheckInLocationDao checkInManager;
    CheckInOutLocationDao2 customEntityCheckInManager;
    StartWorkStopWorkDao startWorkManager;
    SectionFileStore mediaFileManager;
    FormFileRepository attachmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_tasks);
        toolbar = findViewById(R.id.toolbar);
        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        customerManager = CustomerRepository.getInstance(getApplicationContext());
        customEntityManager = CustomEntityDao.getInstance(getApplicationContext());
        formManager = FormRepository.getInstance(getApplicationContext());
        worksDao = WorksDao.getInstance(getApplicationContext());
        jobManager = JobsDao.getInstance(getApplicationContext());
        approvalManager = WorkFlowStatusDao.getInstance(getApplicationContext());
        leaveManager = LeaveStore.getInstance(getApplicationContext());
        namedLocationStore = NamedLocationStore.getInstance(getApplicationContext());
        routePlanManager = AssignedRouteStore.getInstance(getApplicationContext());
        markedLocationManager = MarkedLocationDao.getInstance(getApplicationContext());
        labelManager = SettingsStore.getInstance(getApplicationContext());
        checkInManager = CheckInLocationDao.getInstance(getApplicationContext());
        startWorkManager = StartWorkStopWorkDao.getInstance(getApplicationContext());
        customEntityCheckInManager = CheckInOutLocationDao2.getInstance(getApplicationContext());
        mediaFileManager = SectionFileStore.getInstance(getApplicationContext());
        attachmentManager = FormFileRepository.getInstance(getApplicationContext());

        // The extra is read only when present, so pendingTracks otherwise stays false.
        if(getIntent().hasExtra("pendingTracks"))
        {
           pendingTracks = getIntent().getBooleanExtra("pendingTracks",false);
        }
        final ActionBar actionBar = getSupportActionBar();
        AppUtils.applyActionBarStyle(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        String title = "Pending items for sync";
        if(pendingTracks)
        {
            title = "Pending Tracks for sync";
        }
        actionBar.setTitle(title);

        emptyTextView = findViewById(R.id.emptyTextView);
        labelHeadings = findViewById(R.id.labelHeadings);
        itemLayout = findViewById(R.id.itemLayout);

        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        // The drawer shows the same title chosen above for the normal or tracks mode.
        drawerFragment.configure(R.drawable.ic_sync_pending, title, null, this);

        // The list is created before the task runs because onRestart and reload clear it; each
        // task fills its own list and hands it over when it finishes.
        pendingItems = new ArrayList<ListConfig>();
        new LoadPendingItemsTask().execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer toggle adjusts to the new configuration.
        drawerFragment.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer toggle in line with the restored drawer state.
        drawerFragment.syncDrawerState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pending_tasks, menu);
        // The pending icon appears when anything waits to sync or at least 10 tracks are queued;
        // with 9 tracks and nothing else pending, the plain refresh icon shows.
        if (AppUtils.getPendingSyncCount(getApplicationContext(), false) > 0
                || AppUtils.getPendingTracksCount(getApplicationContext()) >= 10) {
            menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_sync_pending_items));
        } else {
            menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_navigation_refresh));
        }
        // While a sync runs, the sync action is hidden and the spinner shown in its place;
        // supportInvalidateOptionsMenu calls elsewhere rerun this method to update both.
        if (AppUtils.isSyncInProgress(getApplicationContext())) {
            menu.findItem(R.id.sync).setVisible(false);
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            menu.findItem(R.id.sync).setVisible(true);
            progressSpinner.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * The list is cleared before reloading; the task replaces it with a freshly built list when it
     * finishes.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        pendingItems.clear();
        new LoadPendingItemsTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.handleActivityResume(this);
        EffortApplication.activityResumed();
        AppUtils.refreshOnResume(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The drawer toggle gets the first chance to consume the tap.
        if (drawerFragment.onOptionsItemSelected(menuItem)) {
            return true;
        } else if (menuItem.getItemId() == android.R.id.home) {
            finish();
        } else if (menuItem.getItemId() == R.id.sync) {
            // Offline, the method returns false right away without calling super.
            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "Please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // Tracks are synced on their own only in tracks mode with at least 10 queued;
            // otherwise, for example tracks mode with 9, a full sync is started.
            if(pendingTracks && AppUtils.getPendingTracksCount(getApplicationContext()) >= 10)
            {
               AppUtils.syncPendingTracks(getApplicationContext());
            }
            else
            {
               AppUtils.logEvent("menuActionClick", "sync",
                       "From pending tasks", getClass().getSimpleName());
               AppUtils.startSync(getApplicationContext(), "PendingTasksActivity");
            }
            // Rebuilds the menu so the sync action and spinner reflect a sync that may now be
            // running.
            supportInvalidateOptionsMenu();

        }
        // Home and sync taps also fall through to the superclass handler.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list is cleared here too; LoadPendingItemsTask replaces it with its own list when done.
     */
    @Override
    public void reload() {
        pendingItems.clear();
        new LoadPendingItemsTask().execute();
    }


    public void showPendingItems() {
        // Cleared first so each call redraws the whole list instead of adding to the rows already
        // shown.
        itemLayout.removeAllViews();
        int typeIcon;
        // A null or empty list hides the column headings and shows the empty message.
        if (pendingItems == null || pendingItems.size() <= 0) {
            labelHeadings.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            labelHeadings.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);

            for (int i = 0; i < pendingItems.size(); i++) {
                final ListConfig item = pendingItems.get(i);
                final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pending_task_item, null);
                final LinearLayout taskLayout = layout.findViewById(R.id.pendingTask);
                final TextView headerView = layout.findViewById(R.id.headerView);
                setCustomTheme(headerView);
                final TextView typeTextView = layout.findViewById(R.id.textEntityType);
                final TextView entityTextView = layout.findViewById(R.id.textPendingEntity);
                final ImageView iconImage = layout.findViewById(R.id.pending_task_icon);
                final ImageView nextImageView = layout.findViewById(R.id.nextImageView);
                // sortOrder carries the drawable resource id that addPendingItem stored for this
                // row type.
                typeIcon = item.getSortOrder();
                iconImage.setImageResource(typeIcon);
                // The header stays hidden unless the row is enabled and its type code is 10 or 34.
                headerView.setVisibility(View.GONE);
                if (item.isEnabled()) {
                    if (item.getMaxCount() == 10) {
                        headerView.setText("Forms");
                        headerView.setVisibility(View.VISIBLE);
                    } else if (item.getMaxCount() == 34) {
                        headerView.setText("Works");
                        headerView.setVisibility(View.VISIBLE);
                    }
                }
                // The row's ListConfig is kept as the view tag so the click handler reads it back
                // from the tapped view.
                taskLayout.setTag(item);
                typeTextView.setText(item.getName() + "");
                // Appending "" turns the int into a String; setText with a bare int would look it
                // up as a string resource id.
                entityTextView.setText(item.getMinCount() + "");
                itemLayout.addView(layout);

                // media files have no screen to open
                if (item.getMaxCount() == 54) {
                    nextImageView.setVisibility(View.INVISIBLE);
                }

                taskLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
                        ListConfig listConfig = (ListConfig) v.getTag();
                        if (listConfig != null) {
                            // item types as set by LoadPendingItemsTask
                            int type = listConfig.getMaxCount();
                            // Types 10, 34 and 53 open a screen only when the row carries a spec
                            // id; types 54 and 56 match no branch, so intent stays null and the
                            // tap does nothing.
                            if (type == 2) {
                                intent = new Intent(PendingTasksActivity.this, CustomersActivity.class);
                                intent.setAction("sync_pending");
                            } else if (type == 6) {
                                intent = new Intent(PendingTasksActivity.this, LocationsActivity.class);
                            } else if (type == 10) {
                                // Forms open in view mode limited to the form spec whose id sits
                                // in parentId; the bundle repeats that id under "_id".
                                if (listConfig.getParentId() != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("_id", listConfig.getParentId());
                                    intent = FormsMultiSelectActivity.createIntent(PendingTasksActivity.this, listConfig.getParentId(), FormsMultiSelectActivity.ActivityMode.VIEW,
                                            null, null, bundle, null);
                                } else {
                                    intent = null;
                                }
                            } else if (type == 12) {
                                intent = new Intent(PendingTasksActivity.this, JobsActivity.class);
                            } else if (type == 20) {
                                // Opens the approvals tab, passing 0L as the id.
                                intent = AdvancedFormsActivity.newIntent(PendingTasksActivity.this,
                                        AdvancedFormsActivity.StartTab.APPROVALS, 0L);
                            } else if (type == 24) {
                                intent = new Intent(PendingTasksActivity.this, LeavesActivity.class);
                            } else if (type == 34) {
                                if (listConfig.getParentId() != null) {
                                    // The works screen receives the work spec id and a flag
                                    // marking that it was opened from this list.
                                    intent = new Intent(PendingTasksActivity.this, WorksActivity.class);
                                    intent.putExtra("_id", listConfig.getParentId());
                                    intent.putExtra("fromPendingTasks", true);
                                } else {
                                    intent = null;
                                }
                            } else if (type == 50) {
                                intent = new Intent(PendingTasksActivity.this, CheckInsActivity.class);
                            } else if (type == 51) {
                                intent = new Intent(PendingTasksActivity.this, StartWorksActivity.class);
                            } else if (type == 53) {
                                if(listConfig.getParentId() != null){
                                    intent = new Intent(PendingTasksActivity.this, CustomEntitiesActivity.class);
                                    intent.putExtra("customEntitySpecId", listConfig.getParentId());
                                }
                            } else if (type == 52) {
                                intent = new Intent(PendingTasksActivity.this, CustomEntityCheckInsActivity.class);
                            } else if (type == 18) {
                                intent = new Intent(PendingTasksActivity.this, RoutePlansActivity.class);
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }
    /**
     * Builds one row and appends it to loadingItems, so it must only run after doInBackground has
     * pointed loadingItems at a task's list; the type code later decides which screen a tap opens.
     */
    private void addPendingItem(int type, int count, Long parentId, String entityType,
                                boolean header, int typeIcon) {
        ListConfig item = new ListConfig();
        item.setMinCount(count);
        item.setMaxCount(type);
        item.setName(entityType);
        item.setEnabled(false);
        item.setSortOrder(typeIcon);
        // Rows that stand for a whole store pass 0L and leave parentId unset, while per-spec rows
        // pass the spec id the click handler needs for types 10, 34 and 53.
        if (parentId != 0) {
            item.setParentId(parentId);
        }
        loadingItems.add(item);
    }

    /**
     * Each task owns its items list; only onPostExecute hands it over to pendingItems, so the rows
     * on screen stay as they are until loading finishes.
     */
    private class LoadPendingItemsTask extends AsyncTask<Void, Void, Void> {
        private final ArrayList<ListConfig> items = new ArrayList<ListConfig>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until onPostExecute hides it.
            progressSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends addPendingItem's appends into this task's list.
            loadingItems = items;
            // Rows are added in a fixed order that the screen keeps: single-count stores first,
            // then one row per form, work and custom entity spec, then check-ins, start works and
            // media.
            if(!pendingTracks) {
                int count = customerManager.countDirtyCustomers();
                if (count > 0) {
                    addPendingItem(2, count, 0L, labelManager.getHtmlString(
                            "label_customer_plural", "Customers"), false,
                            R.drawable.ic_drawer_customers);
                }
                count = jobManager.countDirtyJobs();
                if (count > 0) {
                    addPendingItem(12, count, 0L, labelManager.getHtmlString(
                            "label_job_plural", "Jobs"), false,
                            R.drawable.ic_drawer_jobs);
                }
                count = approvalManager.countDirty();
                if (count > 0) {
                    addPendingItem(20, count, 0L, "Approval Status", false,
                            R.drawable.ic_drawer_work_flow);
                }
                count = leaveManager.countDirty();
                if (count > 0) {
                    addPendingItem(24, count, 0L, "Leaves", false, R.drawable.ic_drawer_leaves);
                }
                count = namedLocationStore.countDirty();
                if (count > 0) {
                    addPendingItem(6, count, 0L, "Named Locations", false,
                            R.drawable.ic_drawer_locations);
                }
                count = routePlanManager.countDirty();
                if (count > 0) {
                    addPendingItem(18, count, 0L, "Assigned Routes", false,
                            R.drawable.ic_drawer_routeplan);
                }
                // Only marked locations changed before the current date-time are counted.
                count = markedLocationManager
                        .countDirtyModifiedBefore(DateUtils2.getCurrentDateTime());
                if (count > 0) {
                    addPendingItem(56, count, 0L, "Marked locations", false,
                            R.drawable.ic_drawer_locations);
                }
                // Each form spec with unsynced forms gets its own row with the spec's count and
                // id; for example, specs with 3 and 1 unsynced forms give two type-10 rows showing
                // 3 and 1.
                ArrayList<FormSpec> formSpecs = formManager.getDirtyFormSpecs();
                for (int i = 0; i < formSpecs.size(); i++) {
                    addPendingItem(10, formSpecs.get(i).getUnSyncedFormCount(),
                            formSpecs.get(i).getFormSpecId(), formSpecs.get(i).getTitle(),
                            i == 0, R.drawable.ic_drawer_forms);
                }

                ArrayList<WorkSpec> workSpecs = worksDao.getDirtyWorks();
                for (int i = 0; i < workSpecs.size(); i++) {
                    addPendingItem(34, workSpecs.get(i).getUnSyncedWorksCount(),
                            workSpecs.get(i).getId(), workSpecs.get(i).getName(),
                            i == 0, R.drawable.ic_work);
                }

                ArrayList<CustomEntitySpec> customEntitySpecs = customEntityManager.getDirtyCustomEntitySpecs();
                for (int i = 0; i < customEntitySpecs.size(); i++) {
                    addPendingItem(53, customEntitySpecs.get(i).getUnSyncedItems(),
                            customEntitySpecs.get(i).getCustomEntitySpecId(), customEntitySpecs.get(i).getTitle(),
                            i == 0, R.drawable.ic_drawer_custom_entities);
                }

                // The current date-time string, passed to countDirtyReady below.
                String today = DateUtils2.getCurrentDateTime();
                count = checkInManager.countPendingSync();
                if (count > 0) {
                    addPendingItem(50, count, 0L, "Check ins",
                            false, R.drawable.ic_drawer_checkins);
                }
                count = customEntityCheckInManager.countUnsynced();
                if (count > 0) {
                    addPendingItem(52, count, 0L, "Custom Entity Check ins",
                            false, R.drawable.ic_drawer_checkins);
                }
                count = startWorkManager.countDirtyReady(today);
                if (count > 0) {
                    addPendingItem(51, count, 0L, "Start works", false,
                            R.drawable.ic_drawer_startworks);
                }
                // Unsynced form attachments and missing section media share one row; for example,
                // 2 attachments and 1 missing file show as a single count of 3.
                count = attachmentManager.countUnsyncedFormFiles() + mediaFileManager.countMissingMedia();
                if (count > 0) {
                    addPendingItem(54, count, 0L, "media files",
                            false, R.drawable.ic_film_unselected);
                }
            }
            else
            {
               // In tracks mode a single row is listed only at 10 or more queued tracks, the same
               // threshold the menu uses; below that the list stays empty.
               int count = AppUtils.getPendingTracksCount(getApplicationContext());
               if(count >= 10) {
                   addPendingItem(53, count, 0L, "Sync Pending Tracks",
                           false, R.drawable.location_update);
               }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after loading, so the views can be touched here.
            progressSpinner.setVisibility(View.GONE);
            // The menu is rebuilt so the sync icon reflects the counts just loaded.
            supportInvalidateOptionsMenu();
            pendingItems = items;
            showPendingItems();
        }
    }
}
