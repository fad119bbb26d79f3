/*
 * A settings screen for one work spec's "show only actionable" filter. onCreate reads two flags
 * and the spec id from the launching intent and shows them on a switch. It also attaches a
 * listener that stores the choice through WorkSpecRepository for that spec and then finishes with
 * the value as the result. When a feature check allows it, a button runs a background refresh of
 * incomplete local works and their entries for the spec. A modal progress dialog stays up while
 * that refresh runs.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.siemens.R;

import java.util.List;

public class WorkFiltersActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so these hold the flags from the most recent onCreate and are shared by every
     * instance of this screen.
     */
    public static Boolean showOnlyActionable;
    public static Boolean sendOnlyActionable;
    /**
     * Created lazily by showProgressDialog and set back to null by hideProgressDialog, so each
     * refresh builds a fresh dialog.
     */
    public ProgressDialog progressDialog;

    private TextView showTextView;
    private Button reEvaluateButton;

    private Long workSpecId;
    private WorkSpecRepository workFilterPreferences;
    private WorksDao workRepository;
    private SettingsStore appPreferences;

    private SwitchCompat showActionableSwitch;

    /**
     * Dismisses only when the dialog exists and is showing, and any Throwable thrown while
     * dismissing is swallowed so the task's completion cannot crash the screen.
     */
    private void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable t) {}
    }

    /**
     * Non-cancelable, so the back key cannot dismiss the dialog while the refresh runs; the second
     * check keeps an already showing dialog from being shown twice.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(WorkFiltersActivity.this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Throwable t) {}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle stores the new value for the current workSpecId and ends the screen at once,
        // returning the same value under "showOnlyActionable" with RESULT_OK.
        Intent intent = new Intent();
        if (isChecked) {
            intent.putExtra("showOnlyActionable", true);
            workFilterPreferences.setShowOnlyActionable(true, this.workSpecId);
        } else {
            intent.putExtra("showOnlyActionable", false);
            workFilterPreferences.setShowOnlyActionable(false, this.workSpecId);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_filters);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        appPreferences = SettingsStore.getInstance(getApplicationContext());
        workFilterPreferences = WorkSpecRepository.getInstance(getApplicationContext());
        workRepository = WorksDao.getInstance(getApplicationContext());

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle("Work Filter");

        showActionableSwitch = (SwitchCompat) findViewById(R.id.showActionableWorks);
        showTextView = (TextView) findViewById(R.id.showText);
        reEvaluateButton = (Button) findViewById(R.id.reEvoluteWorkActionableFlagButton);

        // Absent extras default to false, and an absent workSpecId defaults to 0, which is then
        // used as the spec id for every stored preference.
        showOnlyActionable = getIntent().getBooleanExtra("showOnlyActionable", false);
        sendOnlyActionable = getIntent().getBooleanExtra("sendOnlyActionable", false);
        this.workSpecId = getIntent().getLongExtra("workSpecId", 0);

        final String workLabel = appPreferences.getStringOr("label_work_plural", "Works");
        // For example show=true and send=false gives a checked, enabled switch, while send=true
        // leads the next block to force it checked and disabled whatever show says, so the user
        // cannot turn it off.
        if (showOnlyActionable && !sendOnlyActionable) {
            showActionableSwitch.setChecked(true);
        } else {
            showActionableSwitch.setChecked(false);
        }
        if (sendOnlyActionable) {
            showActionableSwitch.setChecked(true);
            showActionableSwitch.setEnabled(false);
        } else {
            showActionableSwitch.setEnabled(true);
        }
        showTextView.setText("Show actionable " + workLabel);

        // A true show flag is written to storage even if the user never touches the switch, while
        // a false flag leaves the stored value as it was.
        if (showOnlyActionable) {
            workFilterPreferences.setShowOnlyActionable(true, this.workSpecId);
        }

        // The listener is attached only after the setChecked calls above, otherwise those initial
        // assignments would trigger onCheckedChanged and finish the screen immediately.
        showActionableSwitch.setOnCheckedChangeListener(this);

        if (AppUtils.isReEvaluateWorkActionableEnabled()) {
            reEvaluateButton.setVisibility(View.VISIBLE);
            styleButton(reEvaluateButton);
            reEvaluateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // THREAD_POOL_EXECUTOR lets the refresh run in parallel instead of queuing
                    // behind other AsyncTasks on the default serial executor.
                    new ApplyWorkFilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_work_search, menu);

        // Both items get icons but are then hidden, so the action bar shows only the up arrow.
        menu.findItem(R.id.action_search).setIcon(R.drawable.send_enable);
        menu.findItem(R.id.action_cancel).setIcon(R.drawable.cancel_small_white);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // onBackPressed finishes without calling setResult, so the caller receives
            // RESULT_CANCELED.
            case android.R.id.home: onBackPressed(); return true;

            case R.id.action_cancel:
                Intent intent=new Intent();
                setResult(RESULT_CANCELED,intent);
                finish();//finishing activity
                return true;

            case R.id.action_search:

                // Stores the switch state like onCheckedChanged, but reports it under the
                // "isFilter" key, not "showOnlyActionable".
                Intent resultIntent=new Intent();

                if (showActionableSwitch.isChecked()) {
                    workFilterPreferences.setShowOnlyActionable(true, workSpecId);
                    resultIntent.putExtra("isFilter",true);
                } else {
                    workFilterPreferences.setShowOnlyActionable(false, workSpecId);
                    resultIntent.putExtra("isFilter",false);
                }
                setResult(RESULT_OK,resultIntent);
                finish();//finishing activity
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * As an inner class the task holds the activity. onPreExecute and onPostExecute run on the UI
     * thread and bracket the work with the progress dialog, and doInBackground does the database
     * work off that thread.
     */
    private class ApplyWorkFilterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The id list is fetched once and passed to both refresh calls, so works and their
            // entries are refreshed for the same set, works first.
            List<Long> ids = workRepository.getIncompleteLocalWorkIds(workSpecId);
            workRepository.refreshWorks(ids);
            workRepository.refreshWorkEntries(ids);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgressDialog();
        }
    }

}
