/*
 * Shows a filter screen for jobs where the user picks job types, priorities, completion status and
 * time ranges, each shown as a row of removable tags under its own button. onCreate loads the job
 * types from JobTypeStore, builds the three StatusInfo lists from boolean settings, and draws a
 * tag for every checked entry. Each button opens a multi-choice dialog whose listener flips the
 * shared list item and stores it at once; OK clears and redraws that tag row while storing every
 * item's state again. Closing a tag unchecks and stores its item. The toolbar's selectedTagKeys
 * action returns RESULT_OK with no data and finishes, so the chosen filters reach the caller only
 * through the two stores.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.JobType;
import in.dorsanex.effortplus.model.StatusInfo;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists below are the live selection state: dialogs, their listeners and the tag close buttons
 * all edit the same objects in place, and the stores are kept in step after each change.
 */
public class JobsFilterActivity extends BaseActivity {

    /**
     * Read with getBoolean and a default of true when the screen opens, and written with putString
     * as the text "true" or "false" whenever a filter changes.
     */
    private SettingsStore settings;

    private Button jobTypeButton, priorityButton, statusButton, timeButton;
    /**
     * Each row holds one inflated selected_tag_view per checked item; a dialog's OK clears its row
     * with removeAllViews and refills it, so tags never pile up as duplicates.
     */
    private LinearLayout selectedJobTypeLayout, selectedPriorityLayout, selectedStatusLayout, selectedTimeLayout;

    private LayoutInflater layoutInflater;
    private String jobLabel;

    /**
     * Shared by all four dialogs: replaced each time one opens and set to null when its OK is
     * pressed.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Fetched once in onCreate; the JobType objects' checked flags are the selection, and
     * jobTypeListener looks items up by dialog position in this same list.
     */
    private List<JobType> jobTypes;
    private JobTypeStore jobTypeRepository;
    /**
     * The entry order in these three lists is fixed by the addFilterOption calls in onCreate, and
     * the multi-choice listeners turn a dialog index into a settings key by that order, so the two
     * must change together.
     */
    private ArrayList<StatusInfo> priorityFilters;
    private List<StatusInfo> statusFilters;
    private List<StatusInfo> timeFilters;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs_filter);
        // Job types are loaded once; later changes reach the store through updateChecked, keyed by
        // the type's name.
        jobTypeRepository = JobTypeStore.getInstance(getApplicationContext());
        jobTypes = jobTypeRepository.getJobTypes();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar has just been set as the action bar, and the check guards the
        // setDisplayHomeAsUpEnabled and setTitle calls that follow.
        AppUtils.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        jobTypeButton = (Button)findViewById(R.id.filterByJobTypes);
        setButtonTextColor(jobTypeButton);
        priorityButton = (Button)findViewById(R.id.filterByPriorityButton);
        statusButton = (Button)findViewById(R.id.filterByStatusButton);
        timeButton = (Button)findViewById(R.id.filterByTimeButton);

        setButtonTextColor(priorityButton);
        setButtonTextColor(statusButton);
        setButtonTextColor(timeButton);

        selectedJobTypeLayout = (LinearLayout) findViewById(R.id.selectedJobsByTypeLayout);
        selectedPriorityLayout = (LinearLayout) findViewById(R.id.selectedJobsByPriorityLayout);
        selectedStatusLayout = (LinearLayout) findViewById(R.id.selectedJobsByStatusLayout);
        selectedTimeLayout = (LinearLayout) findViewById(R.id.selectedJobsByTimeLayout);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        settings = SettingsStore.getInstance(getApplicationContext());
        // The singular job label drives the title, so with the default "Job" the bar reads "Job
        // filters".
        jobLabel = settings.getHtmlString("label_job_singular", "Job");
        actionBar.setTitle(jobLabel + " filters");

        priorityFilters = new ArrayList<>();
        statusFilters = new ArrayList<>();
        timeFilters = new ArrayList<>();

        // Each option starts checked unless its stored setting says false; with the default true a
        // fresh install shows all three as tags. High, Medium and Low become indices 0, 1 and 2
        // for priorityListener.
        addFilterOption("showHighPriorityJobs", priorityFilters, "priorityTypes", "High", settings.getBoolean("showHighPriorityJobs", true));
        addFilterOption("showMediumPriorityJobs", priorityFilters, "priorityTypes", "Medium", settings.getBoolean("showMediumPriorityJobs", true));
        addFilterOption("showLowPriorityJobs", priorityFilters, "priorityTypes", "Low", settings.getBoolean("showLowPriorityJobs", true));

        // Completed is index 0 and Uncompleted is index 1, matching the keys statusListener
        // writes.
        addFilterOption("showCompletedJobsForMenu", statusFilters, "statusTypes", "Completed jobs", settings.getBoolean("showCompletedJobsForMenu", true));
        addFilterOption("showUnCompletedJobsForMenu", statusFilters, "statusTypes", "Uncompleted jobs", settings.getBoolean("showUnCompletedJobsForMenu", true));

        // Past, Current and Upcoming become indices 0, 1 and 2, matching the keys timeListener
        // writes.
        addFilterOption("showPastJobsForMenu", timeFilters, "timeTypes", "Past", settings.getBoolean("showPastJobsForMenu", true));
        addFilterOption("showCurrentJobsForMenu", timeFilters, "timeTypes", "Current", settings.getBoolean("showCurrentJobsForMenu", true));
        addFilterOption("showUpcomingJobsForMenu", timeFilters, "timeTypes", "Upcoming", settings.getBoolean("showUpcomingJobsForMenu", true));

        // The first draw passes false so opening the screen only shows tags and writes nothing
        // back to the store.
        addSelectedJobTypeViews(jobTypes, selectedJobTypeLayout, false);
        jobTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJobTypeDialog(jobTypes, selectedJobTypeLayout);
            }
        });
        // With no job types there is nothing to filter by, so the button is hidden;
        // showJobTypeDialog would only show a toast.
        if (jobTypes == null || jobTypes.size() <=0) {
            jobTypeButton.setVisibility(View.GONE);
        }

        addSelectedPriorityViews(priorityFilters, selectedPriorityLayout, false);
        priorityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
                showPriorityDialog(priorityFilters, selectedPriorityLayout);
            }
        });

        addSelectedStatusViews(statusFilters, selectedStatusLayout, false);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
                showStatusDialog(statusFilters, selectedStatusLayout);
            }
        });

        addSelectedTimeViews(timeFilters, selectedTimeLayout, false);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
                showTimeDialog(timeFilters, selectedTimeLayout);
            }
        });
    }

    /**
     * statusId carries the group name, such as "priorityTypes", shared by every entry in one list,
     * while code carries the settings key for this single entry, which tag close buttons and
     * redraws use to store its state.
     */
    private void addFilterOption(String code, List<StatusInfo> statusList, String statusId, String statusName,
                                 boolean statusValue) {

        StatusInfo status = new StatusInfo();
        status.setChecked(statusValue);
        status.setStatusName(statusName);
        status.setStatusId(statusId);
        status.setCode(code);
        statusList.add(status);
    }

    // When showRemoveButton is true, the current selection is also saved to the settings.
    private void addSelectedPriorityViews(List<StatusInfo> priorities, LinearLayout selectedJobsByPriorityLayout,
                                      boolean showRemoveButton) {
        // Walks every entry in list order and adds a tag only for checked ones; with High and Low
        // checked and Medium not, the row shows two tags, "High" then "Low".
        if (priorities != null && priorities.size() > 0) {
            for (int i = 0; i < priorities.size(); i++) {
                StatusInfo tempPriorityType = priorities.get(i);
                if (tempPriorityType != null && tempPriorityType.isChecked()) {
                    View customerTagView = createPriorityTagView(tempPriorityType, selectedJobsByPriorityLayout, showRemoveButton);
                    selectedJobsByPriorityLayout.addView(customerTagView);
                }
                // Runs for every entry, checked or not, so on a redraw after OK the example above
                // stores "true", "false" and "true" under the three priority keys.
                if (showRemoveButton) {
                    settings.putString(tempPriorityType.getCode(), tempPriorityType.isChecked()+"");
                }
            }
        }
    }

    /**
     * Same walk as for priorities, with tags from createStatusTagView; only onCreate calls it, as
     * the status dialog's OK redraws through addSelectedPriorityViews, whose tag views store their
     * state the same way by code.
     */
    private void addSelectedStatusViews(List<StatusInfo> priorities, LinearLayout selectedJobsByPriorityLayout,
                                        boolean showRemoveButton) {
        if (priorities != null && priorities.size() > 0) {
            for (int i = 0; i < priorities.size(); i++) {
                StatusInfo tempPriorityType = priorities.get(i);
                if (tempPriorityType != null && tempPriorityType.isChecked()) {
                    View customerTagView = createStatusTagView(tempPriorityType, selectedJobsByPriorityLayout, showRemoveButton);
                    selectedJobsByPriorityLayout.addView(customerTagView);
                }
                if (showRemoveButton) {
                    settings.putString(tempPriorityType.getCode(), tempPriorityType.isChecked()+"");
                }
            }
        }
    }

    /**
     * Same walk again for the time options; the time dialog's OK also redraws through
     * addSelectedPriorityViews.
     */
    private void addSelectedTimeViews(List<StatusInfo> priorities, LinearLayout selectedJobsByPriorityLayout,
                                        boolean showRemoveButton) {
        if (priorities != null && priorities.size() > 0) {
            for (int i = 0; i < priorities.size(); i++) {
                StatusInfo tempPriorityType = priorities.get(i);
                if (tempPriorityType != null && tempPriorityType.isChecked()) {
                    View customerTagView = createTimeTagView(tempPriorityType, selectedJobsByPriorityLayout, showRemoveButton);
                    selectedJobsByPriorityLayout.addView(customerTagView);
                }
                if (showRemoveButton) {
                    settings.putString(tempPriorityType.getCode(), tempPriorityType.isChecked()+"");
                }
            }
        }
    }

    /**
     * Job types persist through jobTypeRepository.updateChecked keyed by name instead of settings,
     * because each JobType has no settings code.
     */
    private void addSelectedJobTypeViews(List<JobType> jobTypes, LinearLayout selectedJobsByTypeLayout,
                                           boolean showRemoveButton) {
        if (jobTypes != null && jobTypes.size() > 0) {
            for (int i = 0; i < jobTypes.size(); i++) {
                JobType tempJobType = jobTypes.get(i);
                if (tempJobType != null && tempJobType.isChecked()) {
                    View customerTagView = createJobTypeTagView(tempJobType, selectedJobsByTypeLayout, showRemoveButton);
                    selectedJobsByTypeLayout.addView(customerTagView);
                }
                // When called from the dialog's OK, every type's flag is written back, so the
                // store matches the list even for types whose flags did not change.
                if (showRemoveButton) {
                    jobTypeRepository.updateChecked(tempJobType.getName(), tempJobType.isChecked());
                }
            }
        }
    }

    /**
     * Inflates with a null parent, so the caller adds the returned view itself; the close button
     * carries the JobType, its tag view and the row in view tags for its listener.
     */
    private View createJobTypeTagView(JobType newJobType, final LinearLayout parent, boolean showRemoveButton) {
        LinearLayout tagMainView = (LinearLayout) layoutInflater.inflate(R.layout.selected_tag_view, null);
        TextView selectedTagText = (TextView) tagMainView.findViewById(R.id.selectedTagText);
        ImageButton closeButton = (ImageButton) tagMainView.findViewById(R.id.closeButton);
        selectedTagText.setText(newJobType.getName());

        closeButton.setTag(R.id.selected_tag_item, newJobType);
        closeButton.setTag(R.id.selected_tag_view, tagMainView);
        closeButton.setTag(R.id.selected_tag_view_parent, parent);
        // Unchecks the shared JobType, drops its tag and stores the change, so the next dialog
        // opens with that type unticked.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View closeButtonView) {
                JobType details = (JobType) closeButtonView.getTag(R.id.selected_tag_item);
                View tagMainView = (View) closeButtonView.getTag(R.id.selected_tag_view);
                // Only a checked item is flipped, but the value stored afterwards is false in
                // either case.
                if (details.isChecked()) {
                    details.setChecked(false);
                }
                parent.removeView(tagMainView);
                jobTypeRepository.updateChecked(details.getName(), details.isChecked());
            }
        });
        return tagMainView;
    }

    /**
     * Same tag pattern as for job types, but the close button stores through settings under the
     * item's code; removing "Medium" writes "false" under showMediumPriorityJobs.
     */
    private View createPriorityTagView(StatusInfo newCustomerType, final LinearLayout parent, boolean showRemoveButton) {
        LinearLayout tagMainView = (LinearLayout) layoutInflater.inflate(R.layout.selected_tag_view, null);
        TextView selectedTagText = (TextView) tagMainView.findViewById(R.id.selectedTagText);
        ImageButton closeButton = (ImageButton) tagMainView.findViewById(R.id.closeButton);
        selectedTagText.setText(newCustomerType.getStatusName());

        closeButton.setTag(R.id.selected_tag_item, newCustomerType);
        closeButton.setTag(R.id.selected_tag_view, tagMainView);
        closeButton.setTag(R.id.selected_tag_view_parent, parent);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View closeButtonView) {
                StatusInfo details = (StatusInfo) closeButtonView.getTag(R.id.selected_tag_item);
                View tagMainView = (View) closeButtonView.getTag(R.id.selected_tag_view);
                if (details.isChecked()) {
                    details.setChecked(false);
                }
                parent.removeView(tagMainView);
                settings.putString(details.getCode(), details.isChecked()+"");
            }
        });
        return tagMainView;
    }

    /**
     * Same as the priority tag view; closing a "Completed jobs" tag writes "false" under
     * showCompletedJobsForMenu.
     */
    private View createStatusTagView(StatusInfo newCustomerType, final LinearLayout parent, boolean showRemoveButton) {
        LinearLayout tagMainView = (LinearLayout) layoutInflater.inflate(R.layout.selected_tag_view, null);
        TextView selectedTagText = (TextView) tagMainView.findViewById(R.id.selectedTagText);
        ImageButton closeButton = (ImageButton) tagMainView.findViewById(R.id.closeButton);
        selectedTagText.setText(newCustomerType.getStatusName());

        closeButton.setTag(R.id.selected_tag_item, newCustomerType);
        closeButton.setTag(R.id.selected_tag_view, tagMainView);
        closeButton.setTag(R.id.selected_tag_view_parent, parent);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View closeButtonView) {
                StatusInfo details = (StatusInfo) closeButtonView.getTag(R.id.selected_tag_item);
                View tagMainView = (View) closeButtonView.getTag(R.id.selected_tag_view);
                if (details.isChecked()) {
                    details.setChecked(false);
                }
                parent.removeView(tagMainView);
                settings.putString(details.getCode(), details.isChecked()+"");
            }
        });
        return tagMainView;
    }

    /**
     * Same again for time tags; closing "Upcoming" writes "false" under showUpcomingJobsForMenu.
     */
    private View createTimeTagView(StatusInfo newCustomerType, final LinearLayout parent, boolean showRemoveButton) {
        LinearLayout tagMainView = (LinearLayout) layoutInflater.inflate(R.layout.selected_tag_view, null);
        TextView selectedTagText = (TextView) tagMainView.findViewById(R.id.selectedTagText);
        ImageButton closeButton = (ImageButton) tagMainView.findViewById(R.id.closeButton);
        selectedTagText.setText(newCustomerType.getStatusName());

        closeButton.setTag(R.id.selected_tag_item, newCustomerType);
        closeButton.setTag(R.id.selected_tag_view, tagMainView);
        closeButton.setTag(R.id.selected_tag_view_parent, parent);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View closeButtonView) {
                StatusInfo details = (StatusInfo) closeButtonView.getTag(R.id.selected_tag_item);
                View tagMainView = (View) closeButtonView.getTag(R.id.selected_tag_view);
                if (details.isChecked()) {
                    details.setChecked(false);
                }
                parent.removeView(tagMainView);
                settings.putString(details.getCode(), details.isChecked()+"");
            }
        });
        return tagMainView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_filter, menu);
        // The job_filter menu supplies the selectedTagKeys item handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like the back key, leaving without setting a result.
        if (id == android.R.id.home) {
            onBackPressed(); // Calling the pressed back button function to take back to previous page.
        } else if (id == R.id.selectedTagKeys) {
            // Every change is already stored by the time this runs, so the result carries no data
            // and only tells the caller to reload its filters.
            setResult(RESULT_OK, null);
            finish();
        }

        // The superclass is consulted for every item, including after finish has been called.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds two parallel arrays, labels and ticks, from the list, so dialog position i matches
     * jobTypes.get(i) in jobTypeListener; that holds because the button passes this activity's own
     * jobTypes list.
     */
    protected void showJobTypeDialog(List<JobType> jobTypes, LinearLayout parent) {
        // Any exception while building or showing the dialog is caught and dropped, so the screen
        // just stays as it was.
        try {
            if (jobTypes != null && jobTypes.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Select type");
                // add a list
                String[] jobTypeStrings = new String[jobTypes.size()];
                boolean[] selectedJobsByType = new boolean[jobTypes.size()];
                for (int i = 0; i < jobTypes.size(); i++) {
                    JobType tempJobType = jobTypes.get(i);
                    // Prefixing with an empty string turns a null name into the label "null"
                    // instead of a null array entry.
                    jobTypeStrings[i] = "" + tempJobType.getName();
                    selectedJobsByType[i] = (tempJobType != null && tempJobType.isChecked());
                }

                // The listener applies and stores each tick as it happens, so OK only has to
                // rebuild the tag row.
                dialogBuilder.setMultiChoiceItems(jobTypeStrings, selectedJobsByType, jobTypeListener);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK
                        dialog.dismiss();
                        dialogBuilder = null;
                        parent.removeAllViews();
                        // Redraws from the activity's list with true, so every type's flag is
                        // stored once more along with the new tags.
                        addSelectedJobTypeViews(JobsFilterActivity.this.jobTypes, parent, true);
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                // Tapping outside no longer closes the dialog; if it is closed another way, the
                // ticks the listener already stored remain but the tag row is not rebuilt until
                // the next OK.
                dialog.setCanceledOnTouchOutside(false);
            } else {
                // An empty or null list shows a short toast instead of an empty dialog.
                Toast.makeText(this, "No types found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }


    /**
     * Mirrors the job-type dialog for the three priorities; dialog position i is
     * priorityFilters.get(i), since the button passes that list.
     */
    protected void showPriorityDialog(List<StatusInfo> priorities, LinearLayout parent) {
        try {
            // Any failure inside is caught and ignored, as in the job-type dialog.
            if (priorities != null && priorities.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Select priorities");
                // add a list
                String[] priorityStrings = new String[priorities.size()];
                boolean[] selectedJobsByType = new boolean[priorities.size()];
                for (int i = 0; i < priorities.size(); i++) {
                    StatusInfo tempPriorityType = priorities.get(i);
                    priorityStrings[i] = "" + tempPriorityType.getStatusName();
                    selectedJobsByType[i] = (tempPriorityType != null && tempPriorityType.isChecked());
                }

                dialogBuilder.setMultiChoiceItems(priorityStrings, selectedJobsByType, priorityListener);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK
                        dialog.dismiss();
                        dialogBuilder = null;
                        parent.removeAllViews();
                        // Redraws from the priorityFilters field rather than the argument; the
                        // button passes that same list, so both are one object.
                        addSelectedPriorityViews(priorityFilters, parent, true);
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            } else {
                Toast.makeText(this, "No types found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * which is the dialog position; turning "Medium" off gives which 1, unchecks
     * priorityFilters.get(1) and stores "false" under showMediumPriorityJobs. With three entries
     * the three branches cover every position.
     */
    DialogInterface.OnMultiChoiceClickListener priorityListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // The item is updated before the key is chosen, so the tag redraw on OK sees the new
            // flag whatever branch runs.
            StatusInfo priority = priorityFilters.get(which);
            priority.setChecked(isChecked);
            if (which == 0) {
                settings.putString("showHighPriorityJobs", isChecked+"");
            } else if (which == 1) {
                settings.putString("showMediumPriorityJobs", isChecked+"");
            } else if (which == 2) {
                settings.putString("showLowPriorityJobs", isChecked+"");
            }
        }
    };

    /**
     * Mirrors the priority dialog for the two completion options, using statusListener for ticks.
     */
    protected void showStatusDialog(List<StatusInfo> statusList, LinearLayout parent) {
        try {
            if (statusList != null && statusList.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Select status");
                // add a list
                String[] statusStrings = new String[statusList.size()];
                boolean[] selectedJobsByType = new boolean[statusList.size()];
                for (int i = 0; i < statusList.size(); i++) {
                    StatusInfo tempPriorityType = statusList.get(i);
                    statusStrings[i] = "" + tempPriorityType.getStatusName();
                    selectedJobsByType[i] = (tempPriorityType != null && tempPriorityType.isChecked());
                }

                dialogBuilder.setMultiChoiceItems(statusStrings, selectedJobsByType, statusListener);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK
                        dialog.dismiss();
                        dialogBuilder = null;
                        parent.removeAllViews();
                        // Redraws the status row with the priority helper, which fills the row
                        // from statusFilters and stores each entry under its own code.
                        addSelectedPriorityViews(statusFilters, parent, true);
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            } else {
                Toast.makeText(this, "No types found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Position 0 maps to showCompletedJobsForMenu and 1 to showUnCompletedJobsForMenu, matching
     * the order the two entries were added in onCreate.
     */
    DialogInterface.OnMultiChoiceClickListener statusListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            StatusInfo priority = statusFilters.get(which);
            priority.setChecked(isChecked);
            if (which == 0) {
                settings.putString("showCompletedJobsForMenu", isChecked+"");
            } else if (which == 1) {
                settings.putString("showUnCompletedJobsForMenu", isChecked+"");
            }
        }
    };

    /**
     * Mirrors the priority dialog for the three time options, using timeListener for ticks.
     */
    protected void showTimeDialog(List<StatusInfo> statusList, LinearLayout parent) {
        try {
            if (statusList != null && statusList.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Select by time");
                // add a list
                String[] statusStrings = new String[statusList.size()];
                boolean[] selectedJobsByType = new boolean[statusList.size()];
                for (int i = 0; i < statusList.size(); i++) {
                    StatusInfo tempPriorityType = statusList.get(i);
                    statusStrings[i] = "" + tempPriorityType.getStatusName();
                    selectedJobsByType[i] = (tempPriorityType != null && tempPriorityType.isChecked());
                }

                dialogBuilder.setMultiChoiceItems(statusStrings, selectedJobsByType, timeListener);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK
                        dialog.dismiss();
                        dialogBuilder = null;
                        parent.removeAllViews();
                        // As with status, the time row is redrawn through the priority helper,
                        // storing each time entry under its own code.
                        addSelectedPriorityViews(timeFilters, parent, true);
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            } else {
                Toast.makeText(this, "No types found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Turning "Past" off gives which 0, unchecks timeFilters.get(0) and stores "false" under
     * showPastJobsForMenu; positions 1 and 2 map to the current and upcoming keys.
     */
    DialogInterface.OnMultiChoiceClickListener timeListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            StatusInfo priority = timeFilters.get(which);
            priority.setChecked(isChecked);
            if (which == 0) {
                settings.putString("showPastJobsForMenu", isChecked+"");
            } else if (which == 1) {
                settings.putString("showCurrentJobsForMenu", isChecked+"");
            } else if (which == 2) {
                settings.putString("showUpcomingJobsForMenu", isChecked+"");
            }
        }
    };



    /**
     * Needs no index-to-key table: the job type's name is its store key, so each tick goes
     * straight to updateChecked with the new flag.
     */
    DialogInterface.OnMultiChoiceClickListener jobTypeListener =
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {
                    // Reads the activity's jobTypes field, which is the same list the dialog
                    // labels came from, so position and item line up.
                    JobType tempJobType = jobTypes.get(which);
                    tempJobType.setChecked(isChecked);
                    jobTypeRepository.updateChecked(tempJobType.getName(), isChecked);
                }
            };
}
