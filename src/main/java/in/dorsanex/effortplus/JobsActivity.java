/*
 * The employee's jobs, narrowed by the choices saved in JobsFilterActivity: the checked job types,
 * the priorities (1 high, 2 medium, 3 low), completed or not, and past, current or upcoming. From
 * the pending tasks screen "_id" limits the list to one job type. With the "pendingInvitations"
 * action it lists the job invitations instead. A job opens in JobActivity; Add makes a new one.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.InvitationDao;
import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class JobsActivity extends BaseActivity implements Reloadable {

    private static final int MENU_ADD = 1;
    private static final int MENU_FILTER = 2;

    private SettingsStore settings;
    private boolean invitations;
    private SimpleCursorAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = SettingsStore.getInstance(getApplicationContext());
        invitations = "pendingInvitations".equals(getIntent().getAction());
        String jobPlural = settings.getHtmlString("label_job_plural", "Jobs");
        String title = invitations ? jobPlural + " invitations" : getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : jobPlural;
        setContentView(R.layout.activity_jobs);
        showToolbar(title);
        emptyView = findViewById(android.R.id.empty);
        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(emptyView);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"title", "start_time"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (invitations) {
                    InvitationDao.getInstance(getApplicationContext()).updateRead(id, true);
                } else {
                    startActivity(new Intent(JobsActivity.this, JobActivity.class).putExtra("_id", id));
                }
            }
        });
        ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment)).configure(12, title, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.activityResumed(this);
        reload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    public void reload() {
        List<String> args = new ArrayList<>();
        String sql;
        if (invitations) {
            sql = "SELECT _id, title, start_time FROM invitations WHERE deleted = 'false' AND (accepted IS NULL OR accepted != 'true')"
                    + " ORDER BY start_time";
        } else {
            sql = "SELECT _id, title, start_time FROM jobs WHERE temporary = 'false' AND deleted = 'false'" + filterClause(args)
                    + " ORDER BY start_time";
        }
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(sql, args.toArray(new String[0]));
        emptyView.setText("No " + settings.getHtmlString("label_job_plural", "Jobs").toLowerCase());
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /** The saved job filters as SQL conditions; every option is on until it is saved off. */
    private String filterClause(List<String> args) {
        StringBuilder where = new StringBuilder();
        long jobTypeId = getIntent().getLongExtra("_id", 0L);
        if (jobTypeId != 0L) {
            where.append(" AND job_type_id = ?");
            args.add(String.valueOf(jobTypeId));
        } else {
            String checkedTypes = JobTypeStore.getInstance(getApplicationContext()).getCheckedIdsClause();
            if (!"()".equals(checkedTypes)) {
                where.append(" AND job_type_id IN ").append(checkedTypes);
            }
        }
        String[] priorityKeys = {"showHighPriorityJobs", "showMediumPriorityJobs", "showLowPriorityJobs"};
        for (int priority = 1; priority <= priorityKeys.length; priority++) {
            if (!settings.getBoolean(priorityKeys[priority - 1], true)) {
                where.append(" AND (priority IS NULL OR priority != ").append(priority).append(")");
            }
        }
        if (!settings.getBoolean("showCompletedJobsForMenu", true)) {
            where.append(" AND (completed IS NULL OR completed != 'true')");
        }
        if (!settings.getBoolean("showUnCompletedJobsForMenu", true)) {
            where.append(" AND completed = 'true'");
        }
        String now = DateUtils2.getNow();
        List<String> times = new ArrayList<>();
        if (settings.getBoolean("showPastJobsForMenu", true)) {
            times.add("end_time < ?");
            args.add(now);
        }
        if (settings.getBoolean("showCurrentJobsForMenu", true)) {
            times.add("(start_time <= ? AND end_time >= ?)");
            args.add(now);
            args.add(now);
        }
        if (settings.getBoolean("showUpcomingJobsForMenu", true)) {
            times.add("start_time > ?");
            args.add(now);
        }
        where.append(" AND (").append(times.isEmpty() ? "0" : TextUtils.join(" OR ", times)).append(")");
        return where.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!invitations) {
            menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "Add").setIcon(R.drawable.add_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, "Filter").setIcon(R.drawable.ic_content_filter)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                startActivity(new Intent(this, JobActivity.class).putExtra("_id", 0L));
                return true;
            case MENU_FILTER:
                startActivity(new Intent(this, JobsFilterActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
