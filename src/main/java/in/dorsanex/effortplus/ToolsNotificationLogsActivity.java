/*
 * Lists tool notification log rows from the content provider, newest local_created_time first. The
 * list can be limited to one application through the EXTRA_LOCAL_WORK_ID extra. A CursorLoader
 * supplies the cursor and NotificationAdapter binds each row. Binding formats the row by its type
 * column (1 for a tool result, 2 for a message), marks the row read in the database, and sets a
 * card click that opens either the request summary or the work screen. The loader callbacks switch
 * between the empty view and the list.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CursorRecyclerAdapter;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.WorkSpecToolConfiguration;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.ToolGroupDao;
import in.dorsanex.effortplus.dao.ToolHistoryDao;
import in.dorsanex.effortplus.dao.ToolsNotificationLogDao;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.siemens.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToolsNotificationLogsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private TextView emptyView;
    private String emptyMessage;
    /**
     * Zero, the default when the extra is absent, means no filtering, so every log row is loaded.
     */
    private long localWorkId;

    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView createdTimeView;
        public TextView toolNameView;
        public TextView statusView;
        public TextView applicationNoView;
        public CardView cardView;
        private final LinearLayout toolNameLayout;
        /**
         * The status view's original colours, saved so a recycled holder last coloured green or
         * red can be restored for type 2 rows.
         */
        private final ColorStateList defaultStatusColors;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            applicationNoView = (TextView) itemView.findViewById(R.id.applicationNoTV);
            toolNameView = (TextView) itemView.findViewById(R.id.toolNameTv);
            statusView = (TextView) itemView.findViewById(R.id.statusTV);
            createdTimeView = (TextView) itemView.findViewById(R.id.createdTimeTV);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            toolNameLayout = (LinearLayout) itemView.findViewById(R.id.toolNameLayout);
            defaultStatusColors = statusView.getTextColors();
        }

        @Override
        public void onClick(View v) {

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools_notification_logs);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar=getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        emptyMessage = "No "+ "Notifications";
        actionBar.setTitle("Notifications");
        recyclerView = (RecyclerView) findViewById(R.id.notificationRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        localWorkId = getIntent().getLongExtra("EXTRA_LOCAL_WORK_ID",0);
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(emptyMessage);
        // The adapter starts with a null cursor, and onLoadFinished swaps in the loaded one.
        getSupportLoaderManager().initLoader(0,null,this);
        adapter = new NotificationAdapter(this,null);
        recyclerView.setAdapter(adapter);
    }

    class NotificationAdapter extends CursorRecyclerAdapter<NotificationViewHolder> {
        Context context;
        public NotificationAdapter(Context context, Cursor c) {
            super(context, c);
            this.context = context;
        }

        @Override
        public void bindView(final NotificationViewHolder holder, Cursor cursor) {
            // Column 3 holds the work reference. It is shown as text here and read as a long for
            // the history lookup and the application-id lookup below.
            holder.applicationNoView.setText(cursor.getString(3));
            // Column 8 selects the layout. Type 1 shows tool name and success state; type 2 hides
            // the tool row and shows message text.
            final int type = cursor.getInt(8);
            MobileAppTool tool = null;
            if(type == 1) {
                // Column 4 is the tool id. The tool is used again below for the time lookup and
                // the group suffix.
                tool = MobileAppToolDao.getInstance(getApplicationContext()).findById(cursor.getLong(4));
                holder.toolNameView.setText(tool.getToolName());
                // parseBoolean is true only for "true" in any case. Any other value in column 5,
                // including null, shows FAILED.
                boolean isSuccess = Boolean.parseBoolean(cursor.getString(5));
                holder.toolNameLayout.setVisibility(View.VISIBLE);
                if (isSuccess) {
                    holder.statusView.setText("SUCCESS");
                    holder.statusView.setTextColor(Color.GREEN);
                } else {
                    holder.statusView.setText("FAILED");
                    holder.statusView.setTextColor(Color.RED);
                }
            }
            if(type == 2) {
                holder.toolNameLayout.setVisibility(View.GONE);
                holder.statusView.setTextColor(holder.defaultStatusColors);
                // Column 9 supplies the message text for type 2 rows.
                holder.statusView.setText(cursor.getString(9));
            }
            // Column 7 is the read flag. The typeface is set both ways because holders are reused
            // across rows.
            boolean isRead = Boolean.parseBoolean(cursor.getString(7));
            // Unread rows are bolded; read rows are reset to the normal typeface.
            if(!isRead){
                holder.applicationNoView.setTypeface(null,Typeface.BOLD);
                holder.toolNameView.setTypeface(null,Typeface.BOLD);
                holder.statusView.setTypeface(null, Typeface.BOLD);
                holder.createdTimeView.setTypeface(null, Typeface.BOLD);

            } else {
                holder.applicationNoView.setTypeface(null,Typeface.NORMAL);
                holder.toolNameView.setTypeface(null,Typeface.NORMAL);
                holder.statusView.setTypeface(null, Typeface.NORMAL);
                holder.createdTimeView.setTypeface(null, Typeface.NORMAL);
            }
            ToolsNotificationLogDao dao = ToolsNotificationLogDao.getInstance(ToolsNotificationLogsActivity.this);
            // Binding a row marks it read in the database at once, so a row shows bold only on the
            // first load that displays it.
            dao.setReadStatus(cursor.getLong(0),true);
            if(type == 1) {
                // Type 1 rows take their time from tool history for that work and tool; all others
                // format column 10.
                String reportedTime = ToolHistoryDao.getInstance(context).getServerModifiedTime(cursor.getLong(3), tool.getToolId());
                holder.createdTimeView.setText(reportedTime);
            }else{
                // Column 10 is parsed as "yyyy-MM-dd HH:mm:ss" and re-formatted with the app's
                // date-time format. If parsing fails the raw string is shown.
                SimpleDateFormat reportedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String reportedDate = cursor.getString(10);
                try {
                    Date date = reportedFormat.parse(cursor.getString(10));
                    reportedDate = AppUtils.getDateTimeFormat(getApplicationContext()).format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                holder.createdTimeView.setText(reportedDate);
            }
            // Resolves the application id and work spec from column 3. Both are captured by the
            // click listener below.
            final Long applicationId = WorksDao.getInstance(context)
                    .getApplicationNumberId(cursor.getLong(3));
            Long workSpecId = WorksDao.getInstance(context).getWorkSpecIdFor(applicationId);
            WorkSpecToolConfiguration workSpecToolConfig = null;
            if(type == 1) {
                workSpecToolConfig = WorkSpecToolConfigStore.getInstance(context)
                        .findByToolAndWorkSpec(tool.getToolId(), workSpecId);
                // When the tool has a configuration with a non-empty group name, the label becomes
                // "ToolName (GroupName)".
                if(workSpecToolConfig != null){
                    String groupName = ToolGroupDao.getInstance(context).getGroupName(workSpecToolConfig.getWorkSpecToolGroupId());
                    if(!TextUtils.isEmpty(groupName)) {
                        holder.toolNameView.setText(tool.getToolName() + " (" + groupName + ")");
                    }
                }
            }
            // A final copy, so the anonymous click listener can capture the configuration chosen
            // above.
            final WorkSpecToolConfiguration toolConfig = workSpecToolConfig;
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WorksDao dao = WorksDao.getInstance(getApplicationContext());
                    // Opens nothing unless the application record exists on the device; otherwise
                    // a toast explains.
                    if(applicationId !=null && dao.existsLocalById(applicationId)) {
                        // Type 1 rows with a tool configuration open the request summary for that
                        // configuration. All other rows open WorkActivity read-only for the
                        // application.
                        if (type == 1 && toolConfig != null) {
                            Intent intent = RequestSummaryActivity.createIntent(NotificationAdapter.this.context,toolConfig.getWorkSpecToolConfigId(),applicationId);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ToolsNotificationLogsActivity.this, WorkActivity.class);
                            intent.putExtra("editMode", false);
                            intent.putExtra("workSpecId", workSpecId);
                            intent.putExtra("_id", applicationId);
                            intent.putExtra("globalSearchEnabled", false);
                            startActivity(intent);
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),"The Application details are not available in the device",Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tools_notification, parent, false);
            return new NotificationViewHolder(view);
        }
    }
    @Override
    @SuppressLint("LongLogTag")
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An empty selection loads every row. With a work id, only rows for its application id are
        // selected.
        String selectionClause = "";
        // The empty view shows the loading text until onLoadFinished puts back the "No
        // Notifications" message.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        if (localWorkId != 0) {
            Long applicationId = WorksDao.getInstance(getApplicationContext()).getApplicationId(localWorkId);
            selectionClause = "application_id = " + applicationId;
        }
        return new CursorLoader(getApplicationContext(), EffortProvider.ToolsNotificationLogs.CONTENT_URI,
                EffortProvider.ToolsNotificationLogs.PROJECTION, selectionClause, null, "local_created_time DESC");
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        emptyView.setText(emptyMessage);
        // Shows the list when the cursor has rows, and otherwise hides it and shows the empty
        // message.
        if (data != null && data.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        adapter.changeCursor(data);
    }
    @Override
    @SuppressLint("LongLogTag")
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads from a cursor the loader is releasing.
        adapter.changeCursor(null);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs the app's shared resume checks and refreshes, then marks the app as in the
        // foreground.
        AppUtils.runActivityResumeChecks(this);
        AppUtils.refreshOnResume(getApplicationContext());
        AppUtils.updateOnResume(getApplicationContext());
        EffortApplication.markForeground();
    }
    @Override
    protected void onPause()
    {

        super.onPause();
       EffortApplication.activityPaused(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
