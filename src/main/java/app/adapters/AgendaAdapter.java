/*
 * Binds the rows of an agenda cursor into grid cells, choosing each cell's subtitle, type icon,
 * status badge, priority tint and check-in mark from the integer type code in column 1. For job,
 * route plan and work rows, bindView subtracts a fixed offset from the row id in column 0 to get a
 * local id, then loads the full record from singleton stores fetched in the constructor. Every
 * bind of those rows therefore performs store lookups. onCreateViewHolder inflates one layout per
 * cell, and each holder passes clicks on its item layout, with the adapter position, to the
 * listener set through setItemClickListener.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AgendaAdapter extends CursorRecyclerAdapter<AgendaAdapter.AgendaViewHolder> {
    /**
     * Used only by work rows, to ask whether the work's form counts as completed.
     */
    private final WorkStatusStore workStatusHelper;
    /**
     * Time-of-day format, used for the start of every row type other than day plans and route
     * plans.
     */
    private final SimpleDateFormat timeFormat;
    /**
     * Date format, used for the start of day plan and route plan rows.
     */
    private final SimpleDateFormat dayFormat;
    private JobsDao jobRepository;
    private AssignedRouteStore routePlanRepository;
    private WorksDao workRepository;
    private WorkActionInvitationDao checkInManager;

    private Context context;

    /**
     * May stay null; the holder checks for null before each call, so clicks are ignored until a
     * listener is set.
     */
    public AgendaItemClickListener itemClickListener;

    public interface AgendaItemClickListener {
        void onItemClick(View view, int pos);
    }

    public void setItemClickListener(AgendaItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    /**
     * Every store is fetched as a singleton from the given context, and the context is kept
     * because work rows read SettingsStore while binding.
     */
    public AgendaAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        jobRepository = JobsDao.getInstance(context);
        routePlanRepository = AssignedRouteStore.getInstance(context);
        workRepository = WorksDao.getInstance(context);
        workStatusHelper = WorkStatusStore.getInstance(context);

        dayFormat = AppUtils.getDateFormat(context);
        timeFormat = AppUtils.getTimeFormat(context);
        DayPlannerDao.getInstance(context);
        checkInManager = WorkActionInvitationDao.getInstance(context);
        WorkActionAssignmentDao.getInstance(context);
    }

    @Override
    public void bindView(AgendaViewHolder viewHolder, Cursor cursor) {
        boolean isItemRecurring;
        // Update the view holder
        int type = cursor.getInt(1);
        long id = cursor.getLong(0);
        // Stores the raw row id, with its offset still included, on the item layout under
        // R.id.agenda_item_id, so code that gets the clicked view can read it back.
        viewHolder.itemLayout.setTag(R.id.agenda_item_id, id);
        viewHolder.titleView.setText(cursor.getString(2));

        StringBuffer dateDetails = new StringBuffer();
        // parseDate may give null; a null start leaves the time text empty, and a null end
        // disables the overdue checks that use it.
        Date startDate = DateUtils2.parseDate(cursor.getString(5));
        Date endDate = DateUtils2.parseDate(cursor.getString(6));
        // Types 7 and 5 are the ones given the "Day plan" and "Route plan" subtitles below, so
        // they show a calendar date; every other type shows only a time of day.
        if ((type == 7) || (type == 5)) {
            // Day plan or route plan
            if (startDate != null) {
                dateDetails.append(new StringBuffer(dayFormat.format(startDate)));
            }
        } else {
            if (startDate != null) {
                dateDetails.append(new StringBuffer(timeFormat.format(startDate)));
            }
        }
        viewHolder.timeView.setText(dateDetails.toString().trim());

        // Holders are recycled, so the badge and the check-in mark are reset first; without this a
        // check-in mark left over from a work row would stay visible on a later holiday or job
        // row.
        viewHolder.typeView.setVisibility(View.INVISIBLE);
        viewHolder.checkInView.setVisibility(View.GONE);
        switch (type) {
            // Day plan: the overdue badge shows once the current time is past the end date from
            // column 6; there is no priority indicator.
            case 7:
                viewHolder.indicatorView.setVisibility(View.GONE);
                viewHolder.typeView.setVisibility(View.INVISIBLE);

                Date today = new Date();


                if (endDate != null && today.after(endDate)) {
                    viewHolder.typeView.setImageResource(R.drawable.grid_over_due);
                    viewHolder.typeView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.typeView.setVisibility(View.INVISIBLE);
                }


                viewHolder.subtitleView.setText("Day plan");
                viewHolder.typeImageView.setImageResource(R.drawable.dayplanner_home);
                break;

            // Holidays, special working days and leaves only set a subtitle and an icon; the badge
            // keeps the INVISIBLE state set before the switch.
            case 2:
                viewHolder.indicatorView.setVisibility(View.GONE);
                viewHolder.subtitleView.setText("Holiday");
                viewHolder.typeImageView.setImageResource(R.drawable.holidays_home);
                break;

            case 3:
                viewHolder.indicatorView.setVisibility(View.GONE);
                viewHolder.subtitleView.setText("Special working day");
                viewHolder.typeImageView.setImageResource(R.drawable.ic_agenda_swd);
                break;

            case 4:
                viewHolder.indicatorView.setVisibility(View.GONE);
                viewHolder.subtitleView.setText("Leave");
                viewHolder.typeImageView.setImageResource(R.drawable.leaves_home);
                break;

            // Job rows choose the icon in this order: rejected, then completed, then overdue, then
            // open, each in a recurring or one-off variant.
            case 1:
                viewHolder.subtitleView.setText("Job");
                viewHolder.typeView.setVisibility(View.INVISIBLE);
                int recurrenceValue = 0;
                // The local job id is the row id minus 1000000000000000, so a row id of
                // 1000000000000042 loads job 42.
                Job job = jobRepository.getJob(cursor.getLong(0) - 1000000000000000L);
                if (job != null) {
                    Long recurringParentId = job.getRecurringParentId();
                    // A job counts as recurring only when its recurring parent id is present and
                    // not 0.
                    if (recurringParentId != null && !AppUtils.longEquals(recurringParentId, 0L)) {
                        recurrenceValue = 1;
                    }
                    // isRejected and isCompleted return Boolean objects, so a null is treated as
                    // false and the job falls through to the next check.
                    if (job.isRejected() != null && job.isRejected()) {
                        if (recurrenceValue != 0) {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_recurring_job_rejected);
                        } else {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_job_rejected);
                        }
                    } else if (job.isCompleted() != null && job.isCompleted()) {
                        if (recurrenceValue != 0) {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_recurring_job_completed);
                        } else {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_job_completed);
                        }
                        viewHolder.typeView.setVisibility(View.INVISIBLE);
                    } else {
                        today = new Date();
                        // Overdue is decided from the job's own due date, not from the end date in
                        // the cursor row.
                        if (today.after(job.getDueDate())) {
                            if (recurrenceValue != 0) {
                                viewHolder.typeImageView.setImageResource(R.drawable.item_job_recurring);
                            } else {
                                viewHolder.typeImageView.setImageResource(R.drawable.job_home);
                            }
                            viewHolder.typeView.setImageResource(R.drawable.grid_over_due);
                            viewHolder.typeView.setVisibility(View.VISIBLE);
                        } else {
                            if (recurrenceValue != 0) {
                                viewHolder.typeImageView.setImageResource(R.drawable.item_job_recurring);
                            } else {
                                viewHolder.typeImageView.setImageResource(R.drawable.job_home);
                            }
                            viewHolder.typeView.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Tints the indicator by priority: null or 0 gives red, 1 orange and 2 white;
                    // any other value leaves the tint from the cell's previous bind.
                    Integer priority = job.getPriority();
                    if (priority == null || priority == 0) {
                        ColorStateList colorStateList = viewHolder.indicatorView.getResources().getColorStateList(R.color.red);
                        // mutate gives this view its own drawable state, so the tint does not
                        // spread to other cells sharing the same drawable resource.
                        Drawable indicatorDrawable = DrawableCompat.wrap(viewHolder.indicatorView.getDrawable().mutate());
                        DrawableCompat.setTintList(indicatorDrawable, colorStateList);
                    } else if (priority == 1) {
                        ColorStateList colorStateList = viewHolder.indicatorView.getResources().getColorStateList(R.color.orange);
                        Drawable indicatorDrawable = DrawableCompat.wrap(viewHolder.indicatorView.getDrawable().mutate());
                        DrawableCompat.setTintList(indicatorDrawable, colorStateList);
                    } else if (priority == 2) {
                        ColorStateList colorStateList = viewHolder.indicatorView.getResources().getColorStateList(R.color.white);
                        Drawable indicatorDrawable = DrawableCompat.wrap(viewHolder.indicatorView.getDrawable().mutate());
                        DrawableCompat.setTintList(indicatorDrawable, colorStateList);
                    }

                    viewHolder.indicatorView.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.typeImageView.setImageResource(R.drawable.job_home);
                }
                break;

            case 5:
                viewHolder.indicatorView.setVisibility(View.GONE);
                viewHolder.typeView.setVisibility(View.INVISIBLE);
                viewHolder.subtitleView.setText("Route plan");
                // The local route plan id is the row id minus 5000000000000000; a row id of
                // 5000000000000007 looks up route plan 7.
                RoutePlan2 routePlan = routePlanRepository.findRouteByLocalId(cursor.getLong(0) - 5000000000000000L);
                int routePlanValue = 0;
                // The parent id is read before the null checks below, so a missing route plan
                // counts as not recurring.
                Long recurringParentId = routePlan != null ? routePlan.getRecurringParentId() : null;

                if (recurringParentId != null && !AppUtils.longEquals(recurringParentId, 0L)) {
                    routePlanValue = 1;
                }
                if (routePlan != null && routePlan.isRejected() != null && routePlan.isRejected()) {
                    if (routePlanValue != 0) {
                        viewHolder.typeImageView.setImageResource(R.drawable.item_recurring_route_plan_rejected);
                    } else {
                        viewHolder.typeImageView.setImageResource(R.drawable.item_route_plan_rejected);
                    }
                } else if (routePlan != null && routePlan.getStatus() != null && routePlan.getStatus() == 2) {
                    if (routePlanValue != 0) {
                        viewHolder.typeImageView.setImageResource(R.drawable.item_recurring_route_plan_completed);
                    } else {
                        viewHolder.typeImageView.setImageResource(R.drawable.item_route_plan_completed);
                    }
                    viewHolder.typeView.setVisibility(View.INVISIBLE);
                } else {
                    today = new Date();
                    // A missing route plan skips the overdue check and gets the plain route plan
                    // icon, because routePlanValue stays 0.
                    if (routePlan != null && today.after(routePlan.getEndDate())) {
                        if (routePlanValue != 0) {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_route_plan_recurring);
                        } else {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_route_plan);
                        }
                        viewHolder.typeView.setImageResource(R.drawable.grid_over_due);
                        viewHolder.typeView.setVisibility(View.VISIBLE);
                    } else {
                        if (routePlanValue != 0) {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_route_plan_recurring);
                        } else {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_route_plan);
                        }
                        viewHolder.typeView.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            // Work rows show either an invitation or a work item; for a plain work the badge
            // reports rejected, completed, overdue, in progress or yet to start.
            case 6:
                viewHolder.indicatorView.setVisibility(View.GONE);
                viewHolder.typeView.setVisibility(View.INVISIBLE);
                Long rowId = cursor.getLong(0);
                // The local work id is the row id minus 6000000000000000; a row id of
                // 6000000000000015 gives work 15.
                Long localWorkId = rowId - 6000000000000000L;
                Work workData = workRepository.getWork(localWorkId);
                // A missing work counts as not recurring.
                Long workRecurringParentId = workData != null ? workData.getRecurringParentId() : null;
                if (workRecurringParentId != null && !AppUtils.longEquals(workRecurringParentId, 0L)) {
                    isItemRecurring = true;
                } else {
                    isItemRecurring = false;
                }

                // Show the check-in indicator for the work that is currently checked in
                SettingsStore settingsStorage = SettingsStore.getInstance(context);
                Long workCheckIn = rowId - 6000000000000000L;
                // The mark shows only when this id equals the "checkInWork" setting, and never for
                // an id of 0, so a zero setting and a zero id cannot match.
                if (AppUtils.longEquals(workCheckIn, settingsStorage.getLong("checkInWork")) && workCheckIn != 0) {
                    viewHolder.checkInView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkInView.setVisibility(View.GONE);
                }


                checkInManager.getPendingInvitations(localWorkId);
                checkInManager.getAcceptedInvitations(localWorkId);
                checkInManager.getRejectedInvitations(localWorkId);

                // Both values stay null when the work is missing, which sends the row to the plain
                // work branch.
                Integer invitationState = workData != null ? workData.getInvitationState() : null;
                Integer invitationAccepted = workData != null ? workData.getInvitationAccepted() : null;

                // A non-null invitationState implies workData is not null, so isInvitation can be
                // called here without a further check.
                if ((invitationState != null) && (invitationState == 1) && workData.isInvitation() != null && workData.isInvitation()) {
                    viewHolder.subtitleView.setText("Invitation");
                    // invitationAccepted 1 selects the accepted icon, -1 the rejected icon, and
                    // anything else, null included, the pending invitation icon; the badge stays
                    // hidden.
                    if (invitationAccepted != null && invitationAccepted == 1) {
                        viewHolder.typeImageView.setImageResource(R.drawable.item_work_invitation_accepted);
                    } else if (invitationAccepted != null && invitationAccepted == -1) {
                        viewHolder.typeImageView.setImageResource(R.drawable.item_work_invitation_rejected);
                    } else {
                        viewHolder.typeImageView.setImageResource(R.drawable.item_work_invitation);
                    }
                } else {
                    viewHolder.subtitleView.setText("Work");

                    // Rejected comes first, and it shows the reject badge on both the recurring
                    // and the one-off icon.
                    if (workData != null && workData.getRejected() != null && workData.getRejected()) {
                        if (isItemRecurring) {
                            viewHolder.typeImageView.setImageResource(R.drawable.item_recurring_work_rejected);
                            viewHolder.typeView.setImageResource(R.drawable.grid_reject);
                            viewHolder.typeView.setVisibility(View.VISIBLE);
                        } else {

                            viewHolder.typeImageView.setImageResource(R.drawable.item_work_reject);
                            viewHolder.typeView.setImageResource(R.drawable.grid_reject);
                            viewHolder.typeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Completion comes from the work status store, and it is only acted on
                        // when the work record also exists.
                        boolean isFormSubmitted = workStatusHelper.isCompleted(localWorkId);
                        if (workData != null && isFormSubmitted) {
                            if (isItemRecurring) {
                                viewHolder.typeImageView.setImageResource(R.drawable.item_recurring_work_completed);
                                viewHolder.typeView.setImageResource(R.drawable.grid_completed);
                                viewHolder.typeView.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.typeImageView.setImageResource(R.drawable.item_work_complete);
                                viewHolder.typeView.setImageResource(R.drawable.grid_completed);
                                viewHolder.typeView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Date now = new Date();
                            // Unlike the job branch, work rows use the cursor's end date from
                            // column 6 to decide that they are overdue.
                            if (endDate != null && now.after(endDate)) {
                                if (isItemRecurring) {
                                    viewHolder.typeImageView.setImageResource(R.drawable.item_work_recurring);
                                    viewHolder.typeView.setImageResource(R.drawable.grid_over_due);
                                    viewHolder.typeView.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.typeImageView.setImageResource(R.drawable.item_work);
                                    viewHolder.typeView.setImageResource(R.drawable.grid_over_due);
                                    viewHolder.typeView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Both form states are queried; when both are true, in progress
                                // wins because yetToFill is tested first, and when neither is true
                                // the badge is hidden.
                                boolean yetToFill = workRepository.isFormOpen(localWorkId, false);
                                boolean yetToStart = workRepository.isFormOpen(localWorkId, true);
                                if (isItemRecurring) {
                                    viewHolder.typeImageView.setImageResource(R.drawable.item_work_recurring);
                                    if (yetToFill) {
                                        viewHolder.typeView.setImageResource(R.drawable.grid_inprogress);
                                        viewHolder.typeView.setVisibility(View.VISIBLE);
                                        Log.e("WorkTag", "In Progress");
                                    } else if (yetToStart) {
                                        viewHolder.typeView.setImageResource(R.drawable.grid_yet_to_start);
                                        viewHolder.typeView.setVisibility(View.VISIBLE);
                                        Log.e("WorkTag", "Yet To Start");
                                    } else {
                                        Log.e("WorkTag", "InVisible");
                                        viewHolder.typeView.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    viewHolder.typeImageView.setImageResource(R.drawable.item_work);
                                    if (yetToFill) {
                                        viewHolder.typeView.setImageResource(R.drawable.grid_inprogress);
                                        viewHolder.typeView.setVisibility(View.VISIBLE);
                                        Log.e("WorkTag" , "In Progress");
                                    } else if (yetToStart) {
                                        viewHolder.typeView.setImageResource(R.drawable.grid_yet_to_start);
                                        viewHolder.typeView.setVisibility(View.VISIBLE);
                                        Log.e("WorkTag", "Yet To Start");
                                    } else {
                                        Log.e("WorkTag", "InVisible");
                                        viewHolder.typeView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the item view itself.
     */
    @Override
    public AgendaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_grid_item,
                parent, false);

        return new AgendaViewHolder(view);
    }

    /**
     * An inner class, not a static one, so onClick can reach the adapter's itemClickListener
     * field.
     */
    public class AgendaViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final LinearLayout itemLayout;
        private final ImageView indicatorView;
        public TextView titleView;
        public TextView timeView;
        public TextView subtitleView;
        private final ImageView typeImageView;
        private final ImageView checkInView;
        private final ImageView typeView;

        public AgendaViewHolder(View view) {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.agendaItem);
            typeView = (ImageView) view.findViewById(R.id.typeView);
            typeImageView = (ImageView) view.findViewById(R.id.typeImageView);
            indicatorView = (ImageView) view.findViewById(R.id.indicatorView);
            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(R.id.subtitle);
            timeView = (TextView) view.findViewById(R.id.time);
            checkInView = (ImageView) view.findViewById(R.id.workCheckInImageView);

            // Only the item layout is clickable through this holder; clicks on the views inside it
            // that take their own clicks do not reach it.
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the item was
                // removed before layout, so listeners get that value in that case.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

}
