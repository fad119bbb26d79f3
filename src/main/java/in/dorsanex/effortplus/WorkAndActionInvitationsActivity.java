/*
 * Lists works that wait for the user's answer and lets the user accept or reject them. An answer
 * can be to a pending invitation for the whole work or to its open action invitations. A cursor
 * loader over the works provider feeds WorkInvitationAdapter. Its view holder binds each row,
 * gathers the work's invitations and wires the card click and the accept and reject buttons. Both
 * buttons open showInvitationDialog, which saves the answer through the DAOs, requests a sync and
 * restarts loader 0 so answered works drop out of the list. The startWorkMandatory and working
 * flags, read from settings, block the dialog and the card click until work has been started.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkAndActionInvitationsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Work spec used to filter the list; 0 means every work spec is listed.
     */
    private long workSpecId;
    /**
     * Built in onCreateLoader: the work spec id as a single string, or null when there is no
     * filter.
     */
    private String[] selectionArgs;
    private WorkInvitationAdapter adapter;
    private WorksDao worksDao;
    /**
     * Ids of the checked action invitations in the open dialog. The checkbox listeners and the OK
     * handler share this list, and it is replaced each time a dialog with invitations is built.
     */
    List<Long> invitationIds;
    private WorkSpecRepository userManager;
    private FormRepository workNameHelper;
    private WorkActionInvitationDao invitationManager;
    private WorkActionSpecDao workSpecManager;
    private SettingsStore preferences;
    /**
     * Together with working, this decides whether the dialog and the card click are allowed.
     */
    boolean startWorkMandatory;
    boolean working;
    private TextView noInvitationView;
    private RecyclerView recyclerView;
    private Toolbar toolbar;

    /**
     * Shows a confirm dialog with one checkbox per invitation, whose OK button saves the answer.
     * The accept flag chooses between accepting and rejecting. A work whose invitation state is 1
     * is answered as a whole and its checkboxes are ignored.
     */
    private void showInvitationDialog(final Work work,
                                      final List<WorkActionInvitation> invitations,
                                      final String dialogTitle,
                                      final boolean accept) {
        // Nothing is shown when the settings require work to be started first and it has not been;
        // the flags are read in onCreate and onResume, so a change while the screen stays in front
        // is not picked up.
        if (startWorkMandatory && !working) {
            Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The layout is inflated without a parent because the dialog, not a view group, becomes
        // its host through setView.
        ScrollView scrollView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_work_invitations, null);
        TextView title = (TextView) scrollView.findViewById(R.id.dialogTitle);
        title.setText(dialogTitle);
        Button ok = (Button) scrollView.findViewById(R.id.okButton);
        // With no invitations no checkboxes are added, and OK can then only act on the work
        // itself.
        if (invitations != null && invitations.size() > 0) {
            LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.action_invitations_layout);
            invitationIds = new ArrayList<>();
            for (WorkActionInvitation invitation : invitations) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 0, 0, 0);
                CheckBox checkBox = new CheckBox(WorkAndActionInvitationsActivity.this);
                checkBox.setText(workSpecManager.getActionSpec(invitation.getWorkActionSpecId()).getName());
                // Each box starts checked and its id is added to the list, so pressing OK without
                // changes answers every listed invitation.
                checkBox.setChecked(true);
                invitationIds.add(invitation.getId());
                // The tag carries the invitation id so the shared listener can tell which box
                // changed.
                checkBox.setTag(invitation.getId());
                checkBox.setLayoutParams(params);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        Long invitationId = (Long) ((CheckBox) compoundButton).getTag();
                        if (isChecked) {
                            invitationIds.add(invitationId);
                        } else {
                            // invitationId is a boxed Long, so List.remove(Object) is called and
                            // the id value is removed, not the element at that index.
                            invitationIds.remove(invitationId);
                        }
                    }
                });
                layout.addView(checkBox);

            }

        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accept) {
                    // a pending invitation for the whole work is answered directly, otherwise the checked action invitations are
                    if (work != null && work.getInvitationState() != null && work.getInvitationState().intValue() == 1) {
                        // Accepting records the answer (as the work screen does) and when it was
                        // acted on; the dirty flag marks the record for the next sync.
                        work.setInvitationAccepted(1);
                        work.setInvitationActedOn(new Date());
                        work.setDirty(true);
                        worksDao.saveWork(work, null, false);
                    } else if (invitations != null && invitations.size() > 0) {
                        if (invitationIds != null && invitationIds.size() > 0) {
                            for (Long invitationId : invitationIds) {
                                // Each invitation is reloaded by id rather than taken from the
                                // list passed in, so the stored record is the one updated. A null
                                // result means it no longer exists and only a toast is shown.
                                WorkActionInvitation invitation = invitationManager.getInvitation(invitationId);
                                if (invitation != null) {
                                    // The answering employee comes from settings, with 0 when none
                                    // is stored.
                                    invitation.setEmployeeId(preferences.getLong("employeeId", 0L));
                                    invitation.setAccepted(true);
                                    invitation.setActedOn(new Date());
                                    invitation.setDirty(true);
                                    invitationManager.saveInvitation(invitation, null);

                                    // After each save the work's visible invitations are re-read
                                    // and passed to updateActionableFlag with the work's local id,
                                    // so the flag reflects this answer.
                                    List<WorkActionInvitation> invitationsList = invitationManager.getVisibleInvitations(work);
                                    invitationManager.updateActionableFlag(invitationsList, work.getLocalId());
                                } else {
                                    Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } else {
                    if (work != null && work.getInvitationState() != null && work.getInvitationState().intValue() == 1) {
                        // Rejecting a work invitation records -1; either answer takes the work
                        // out of the list query.
                        work.setInvitationAccepted(-1);
                        work.setInvitationActedOn(new Date());
                        work.setDirty(true);
                        worksDao.saveWork(work, null, false);
                    } else if (invitations != null && invitations.size() > 0) {
                        if (invitationIds != null && invitationIds.size() > 0) {
                            for (Long invitationId : invitationIds) {
                                WorkActionInvitation invitation = invitationManager.getInvitation(invitationId);
                                if (invitation != null) {
                                    invitation.setEmployeeId(preferences.getLong("employeeId", 0L));
                                    // Rejecting also marks the invitation inactive, which
                                    // accepting does not.
                                    invitation.setRejected(true);
                                    invitation.setActive(false);
                                    invitation.setActedOn(new Date());
                                    invitation.setDirty(true);
                                    invitationManager.saveInvitation(invitation, null);
                                    List<WorkActionInvitation> invitationsList = invitationManager.getVisibleInvitations(work);
                                    invitationManager.updateActionableFlag(invitationsList, work.getLocalId());
                                } else {
                                    Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                // Whatever branch ran, the event is tracked, a sync is requested and the list
                // query runs again, so answered works disappear from the list.
                AppUtils.trackEvent(WorkAndActionInvitationsActivity.this, "WorkActionInvitationActUponOk");
                AppUtils.requestSync(getApplicationContext());

                getSupportLoaderManager().restartLoader(0, null, WorkAndActionInvitationsActivity.this);
                dialog.dismiss();
            }
        });
        dialog.setView(scrollView);
        // Only touches outside the dialog are ignored; the back key can still cancel it without
        // saving anything.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * An empty cursor swaps the list for the no-invitation text. The cursor is handed to the
     * adapter, whose swapCursor closes the previous one.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (data.getCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            noInvitationView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noInvitationView.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.swapCursor(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_and_action_invitations);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setTitle("Work and action invitations");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userManager = WorkSpecRepository.getInstance(getApplicationContext());
        workNameHelper = FormRepository.getInstance(getApplicationContext());
        invitationManager = WorkActionInvitationDao.getInstance(getApplicationContext());
        workSpecManager = WorkActionSpecDao.getInstance(getApplicationContext());
        worksDao = WorksDao.getInstance(getApplicationContext());
        preferences = SettingsStore.getInstance(getApplicationContext());

        // A saved state takes precedence over the launching intent; both default to 0, meaning no
        // filter.
        if (savedInstanceState != null) {
            workSpecId = savedInstanceState.getLong("work_spec_id", 0);
        } else {
            final Intent intent = getIntent();
            workSpecId = intent.getLongExtra("work_spec_id", 0);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noInvitationView = (TextView) findViewById(R.id.noInvitation);
        adapter = new WorkInvitationAdapter();
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(WorkAndActionInvitationsActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Read here and again in onResume; used by every dialog and card click on this screen.
        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        working = preferences.getBoolean("working", false);

        // Loader id 0 is the one later restarted by the dialog and by onResume.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * SQL AND binds tighter than OR, so the actionable and not-completed tests apply only to the
     * action-invitation branch, while the work spec filter wraps the whole condition. For example,
     * workSpecId 42 appends " AND work_spec_id = ?" with args {"42"}, and 0 adds no filter and
     * null args. The static WorksFragment.selection is overwritten each time this runs.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (workSpecId != 0) {
            selectionArgs = new String[]{String.valueOf(workSpecId)};
        } else {
            selectionArgs = null;
        }
        // pending work invitations, or open works that still have action invitations to accept
        WorksFragment.selection = "((invitation_state = 1 AND is_invitation = 'true' AND invitation_accepted = 0) OR (accepted_action_invitations < active_action_invitations) AND is_actionable_to_show_work_invitation = 'true' AND completed = 'false')"
                + (selectionArgs != null ? " AND work_spec_id = ?" : "");
        CursorLoader loader = new CursorLoader(getApplicationContext(), EffortProvider.Works.CONTENT_URI, EffortProvider.WorkColumns.PROJECTION,
                WorksFragment.selection, selectionArgs, null);
        return loader;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar's up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing the flags here picks up a change made on another screen, such as starting
        // work, when the user returns.
        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        working = preferences.getBoolean("working", false);
        // Reloads the list on return, for example after a work was answered on WorkActivity.
        getSupportLoaderManager().restartLoader(0, null, this);
        AppUtils.handleActivityResume(this);
        Utils.checkPendingSync(getApplicationContext());
        AppUtils.startBackgroundServices(getApplicationContext());
        EffortApplication.activityResumed();
    }

    /**
     * Adapter over the loader's cursor. The item count is the cursor's row count, or 0 while no
     * cursor is set.
     */
    private class WorkInvitationAdapter extends RecyclerView.Adapter<WorkInvitationViewHolder> {
        private Cursor cursor;

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        /**
         * The new cursor is installed and a rebind requested before the old cursor is closed.
         * Errors while closing are swallowed, and a null cursor empties the list.
         */
        public void swapCursor(Cursor newCursor) {
            final Cursor oldCursor = cursor;
            cursor = newCursor;
            notifyDataSetChanged();
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable ignore) {
                    // ignore
                }
            }
        }

        @Override
        public void onBindViewHolder(WorkInvitationViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            if (cursor.isClosed()) {
                return;
            }
            // moveToPosition returns false for a position outside the cursor's rows, leaving the
            // holder unbound.
            if (!cursor.moveToPosition(position)) {
                return;
            }
            holder.bind(cursor);
        }

        @Override
        public WorkInvitationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(
                    WorkAndActionInvitationsActivity.this).inflate(R.layout.list_item_work_invitation,
                    parent, false);
            return new WorkInvitationViewHolder(view);
        }

    }

    /**
     * Holds one card's views. bind fills them from the current cursor row and sets the click
     * handlers.
     */
    private class WorkInvitationViewHolder extends RecyclerView.ViewHolder {
        private TextView workNameView;
        private TextView workSpecView;
        private TextView durationView;
        private TextView elapsedTimeView;
        private View cardView;
        private Button acceptButton;
        private Button rejectButton;

        public WorkInvitationViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            workNameView = (TextView) itemView.findViewById(R.id.workNameTextView);
            workSpecView = (TextView) itemView.findViewById(R.id.workSpecTextView);
            durationView = (TextView) itemView.findViewById(R.id.durationTextView);
            elapsedTimeView = (TextView) itemView.findViewById(R.id.elapsedTimeTextView);
            acceptButton = (Button) itemView.findViewById(R.id.accept_button);
            rejectButton = (Button) itemView.findViewById(R.id.reject_button);
            setButtonTextColor(rejectButton);
            setButtonTextColor(acceptButton);
        }

        /**
         * Columns are read by position in the provider's projection. Index 0 is the work id, 1
         * goes to getWorkName, 2 is the work spec id used for the spec name and canReject, and 11
         * and 13 are parsed as the scheduled start and end.
         */
        public void bind(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            if (cursor.isClosed()) {
                return;
            }

            final Long workId = cursor.getLong(0);
            final String workName;
            // This Work object is captured by the click listeners below. Each listener checks
            // again by local id at click time, because the work may have been removed after
            // binding.
            final Work work = worksDao.getWork(workId);
            // A work that is no longer stored hides its card. Holders are recycled, so a stored
            // work sets the card back to visible.
            if (worksDao.getWork(workId) == null) {
                cardView.setVisibility(View.GONE);
                return;
            }
            cardView.setVisibility(View.VISIBLE);
            cardView.setTag(workId);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.logEvent("actionClick", "viewWork", "From works", getClass().getSimpleName());
                    // This test is the same as not mandatory or already working; the else-if is
                    // its exact complement.
                    if (!startWorkMandatory || (startWorkMandatory && working)) {
                        if (worksDao.getWork(work.getLocalId()) != null) {
                            Intent intent = new Intent(WorkAndActionInvitationsActivity.this, WorkActivity.class);
                            intent.putExtra("editMode", false);
                            intent.putExtra("workSpecId", work.getWorkSpecId());
                            intent.putExtra("_id", workId);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_SHORT).show();
                        }
                    } else if (startWorkMandatory && !working) {
                        Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            if (workNameView != null) {
                // An empty name leaves the view's current text in place.
                workName = workNameHelper.getWorkName(cursor.getLong(1), true, false);
                if (!TextUtils.isEmpty(workName)) {
                    workNameView.setText(workName);
                }
            }
            if (workSpecView != null) {
                workSpecView.setText(userManager.getWorkSpec(cursor.getLong(2)).getName());
            }
            if (durationView != null) {
                String dates = cursor.getString(11);
                String workDates = cursor.getString(13);
                Date workScheduledOn = null;
                Date workEndDate = null;

                if (!TextUtils.isEmpty(workDates)) {
                    workEndDate = DateUtils.parseDate(workDates);
                }
                if (!TextUtils.isEmpty(dates)) {
                    workScheduledOn = DateUtils.parseDate(dates);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

                if (!TextUtils.isEmpty(dates)) {
                    if (!TextUtils.isEmpty(workDates)) {
                        durationView.setVisibility(View.VISIBLE);
                        // within a day: show the date once with the start and end times
                        if ((workEndDate.getTime() - workScheduledOn.getTime()) <= 24 * 60 * 60 * 1000) {
                            String date = null;
                            String startTime = null;
                            String endTime = null;
                            if (workScheduledOn != null) {
                                date = sdfDate.format(workScheduledOn);
                                startTime = sdfTime.format(workScheduledOn);
                            }
                            if (workEndDate != null) {
                                endTime = sdfTime.format(workEndDate);
                            }
                            durationView.setText(date + " " + startTime + " " + "-" + " " + endTime);
                        } else if ((workEndDate.getTime() - workScheduledOn.getTime()) > 24 * 60 * 60 * 1000) {
                            String start = null;
                            String end = null;
                            if (workScheduledOn != null) {
                                start = sdf.format(workScheduledOn);
                            }
                            if (workEndDate != null) {
                                end = sdf.format(workEndDate);
                            }
                            durationView.setText(start + " " + "-" + " " + end);
                        }
                    } else {
                        // With a start but no end the text is also cleared; with no start only the
                        // visibility changes.
                        durationView.setVisibility(View.GONE);
                        durationView.setText("");
                    }
                } else {
                    durationView.setVisibility(View.GONE);
                }
            }
            // Work-level invitations come first, then invitations for the work's assignable action
            // specs. The second lookup runs only when the id string is non-empty.
            List<WorkActionInvitation> workInvitations = invitationManager.getWorkInvitations(workId);
            String actionSpecIds = worksDao.getAssignableActionSpecIds(DatabaseManager.getInstance(getApplicationContext()).getDatabase(), workId);
            List<WorkActionInvitation> actionInvitations = null;
            if (!TextUtils.isEmpty(actionSpecIds)) {
                actionInvitations = invitationManager.getActionInvitations(workId, actionSpecIds);
            }
            final List<WorkActionInvitation> allInvitations = new ArrayList<>();
            if (workInvitations != null && workInvitations.size() > 0) {
                allInvitations.addAll(workInvitations);
            }
            if (actionInvitations != null && actionInvitations.size() > 0) {
                allInvitations.addAll(actionInvitations);
            }
            // isWork only chooses the dialog titles and which date the waiting time is measured
            // from. It is true for a pending invitation on the work itself (state 1) or when no
            // invitations were found.
            boolean isWork = (work != null && work.getInvitationState() != null && work.getInvitationState().intValue() == 1) || allInvitations.size() <= 0;


            if (elapsedTimeView != null) {
                // The text is cleared first because recycled holders keep their previous text.
                elapsedTimeView.setText("");
                Date waitingTime = null;
                if (isWork) {
                    waitingTime = work.getInvitationDate();

                } else if (allInvitations.size() > 0) {
                    // The first entry is a work invitation whenever one exists, since those were
                    // added first.
                    waitingTime = allInvitations.get(0).getInvitationDate();
                }
                if (waitingTime != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
                    String waitingTimeAsString = simpleDateFormat.format(waitingTime);
                    if (!TextUtils.isEmpty(waitingTimeAsString)) {
                        Date currentDate = DateUtils.parseDate(DateUtils.getCurrentDateString());
                        // A time after the parsed current date gets a relative "Waiting for" text.
                        // Any other time gets the absolute "Waiting since" text in dd MMM yyyy
                        // HH:mm.
                        if (waitingTime.after(currentDate)) {
                            Long waitingHours = null;
                            Long waitingMinutes = null;
                            Long waitingTimeInMillis = System.currentTimeMillis() - waitingTime.getTime();
                            if (waitingTimeInMillis >= 1000 * 60 * 60) {
                                // For 90 minutes, 5,400,000 ms, hours = 1 and minutes = 5,400,000
                                // % 3,600,000 / 60,000 = 30, giving "Waiting for 1 hrs 30 mins".
                                // For 45 minutes, 2,700,000 ms, hours stay null and minutes = 45.
                                waitingHours = waitingTimeInMillis / (1000 * 60 * 60);
                            }
                            // At a minute or less no minutes are set; with no hours as well the
                            // text stays empty and the view stays blank.
                            if (waitingTimeInMillis > (60 * 1000)) {
                                if (waitingHours != null && waitingHours != 0) {
                                    waitingMinutes = waitingTimeInMillis % (1000 * 60 * 60) / (60 * 1000);

                                } else {
                                    waitingMinutes = (waitingTimeInMillis / (1000 * 60));
                                }
                            }
                            String waitingTimeString = (waitingHours == null ? "" : waitingHours + " hrs" + " ") + (waitingMinutes == null ? "" : waitingMinutes + " mins");
                            if (!TextUtils.isEmpty(waitingTimeString)) {
                                waitingTimeString = "Waiting for" + " " + waitingTimeString;
                                elapsedTimeView.setText(waitingTimeString);
                            }
                        } else {
                            waitingTimeAsString = "Waiting since" + " " + waitingTimeAsString;
                            elapsedTimeView.setText(waitingTimeAsString);
                        }
                    }
                }
            }
            String confirmTitle = "";
            if (isWork) {
                confirmTitle = "Are you sure you want to accept this Invitation?";
            } else {
                // The title is plural only when more than one invitation will be listed.
                confirmTitle = "Are you sure you want to accept the following action" + (allInvitations.size() > 1 ? " Invitations?" : " Invitation?");
            }
            final String acceptTitle = confirmTitle;
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The work is checked again at click time so an answer cannot be given to a
                    // work already removed by another answer.
                    if (worksDao.getWork(work.getLocalId()) != null) {
                        showInvitationDialog(work, allInvitations, acceptTitle, true);
                    } else {
                        Toast.makeText(getApplicationContext(), "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
                    }
                }
            });
            if (isWork) {
                confirmTitle = "Are you sure you want to reject this Invitation?";
            } else {
                confirmTitle = "Are you sure you want to reject the following action" + (allInvitations.size() > 1 ? " Invitations?" : " Invitation?");
            }
            final String rejectTitle = confirmTitle;
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (worksDao.getWork(work.getLocalId()) != null) {
                        showInvitationDialog(work, allInvitations, rejectTitle, false);
                    } else {
                        Toast.makeText(getApplicationContext(), "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The visibility set here is refined by the canReject result below, so both the work
            // and its work spec must allow rejection.
            if (work.getRejectAllowed() == null || work.getRejectAllowed()) {
                rejectButton.setVisibility(View.VISIBLE);
            } else {
                rejectButton.setVisibility(View.GONE);
            }
            // canReject is asked about the work spec in column 2. Its result is the second
            // condition for showing the reject button.
            boolean isExternalUser = userManager.canReject(cursor.getLong(2));

            // A null reject-allowed value counts as allowed. This if always overrides the
            // visibility set just above, so the button shows only when both tests pass.
            if (isExternalUser && (work.getRejectAllowed() == null || work.getRejectAllowed())) {
                rejectButton.setVisibility(View.VISIBLE);
            } else {
                rejectButton.setVisibility(View.GONE);
            }
        }
    }
}
