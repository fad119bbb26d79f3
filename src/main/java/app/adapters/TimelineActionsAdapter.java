/*
 * Renders a list of TimeLineViewAction items as timeline entries with title, status, date and
 * time, and picks colors and an icon by status. The status text starts as pending and is replaced
 * according to the action's status enum; the later styling branch compares that text
 * case-insensitively. Ids needed to open the action are stored as tags on the action layout, and
 * taps on that layout go to the optional item click listener. The list passed in replaces the
 * empty default and is read directly, so changes to it need an adapter notification to show.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.TimeLineViewAction;
import in.dorsanex.siemens.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimelineActionsAdapter extends RecyclerView.Adapter<TimelineActionsAdapter.TimelineViewHolder> {
    /**
     * Shared with the caller; getItemCount and binding index into it directly.
     */
    public List<TimeLineViewAction> items = new ArrayList<>();
    Context context;

    public TimelineActionsAdapter(Context context, List<TimeLineViewAction> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Set on each inflated row so the root view takes taps without acting on them; only the action
     * layout forwards clicks.
     */
    private final View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    public TimelineActionsAdapter.TimelineItemClickListener itemClickListener;


    /**
     * Holders read this field when tapped, not when bound, so it can be set at any time.
     */
    public void setItemClickListener(TimelineActionsAdapter.TimelineItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    @Override
    public void onBindViewHolder(final TimelineViewHolder holder, int position) {
        TimeLineViewAction action = items.get(position);

        // Hidden actions keep their row, but their action layout is collapsed to GONE.
        if (action.isVisible()) {
            holder.actionLayout.setVisibility(View.VISIBLE);

        } else {
            holder.actionLayout.setVisibility(View.GONE);

        }
        // Stays pending for any status not handled by the branches below.
        String statusText = TimeLineViewAction.pendingStatus;

        // These tags let a click handler read the form spec id, work id, action spec id,
        // end-action flag and group heading straight from the tapped view.
        holder.actionLayout.setTag(R.id.form_spec_id, action.getWorkActionSpec().getFormSpecId());
        holder.actionLayout.setTag(R.id.work_local_id, action.getLocalWorkId());
        holder.actionLayout.setTag(R.id.action_spec_id, action.getWorkActionSpec().getActionSpecId());
        holder.actionLayout.setTag(R.id.is_end_action, action.getWorkActionSpec().isEndAction());
        holder.actionLayout.setTag(R.id.time_line_view_group_heading, action.getGroupHeading());


        if (action.getActionStatus() == TimeLineViewAction.ActionStatus.ACCOUNTANT_FEEDBACK) {
            statusText = TimeLineViewAction.accountantFeedbackStatus;

        } else if (action.getActionStatus() == TimeLineViewAction.ActionStatus.COMPLETED) {
            statusText = TimeLineViewAction.completedStatus;

        } else if (action.getActionStatus() == TimeLineViewAction.ActionStatus.DRAFT) {
            statusText = TimeLineViewAction.draftStatus;

        } else if (action.getActionStatus() == TimeLineViewAction.ActionStatus.DEVIATION) {
            statusText = TimeLineViewAction.deviationStatus;

        } else if (action.getActionStatus() == TimeLineViewAction.ActionStatus.VALIDATION) {
            statusText = TimeLineViewAction.validationStatus;
        }
        holder.statusView.setText(statusText);

        String actionTitle = action.getWorkActionSpec().getTitle();
        holder.actionLayout.setTag(R.id.local_form_id, null);
        if (action.getWorkStatusHistory() != null) {
            if (action.getWorkStatusHistory().getLocalFormHistoryId() != null) {
                action.getWorkStatusHistory().getLocalFormHistoryId();

            }
            if (action.getWorkStatusHistory().getLocalFormId() != null) {
                // The local form id tag is set only when the status history has one.
                holder.actionLayout.setTag(R.id.local_form_id, action.getWorkStatusHistory().getLocalFormId());

            }
        }


        holder.dateView.setText("");
        holder.timeView.setText("");
        if (action.getWorkStatusHistory() != null) {
            // Prefers the action's own date and falls back to the status history date; with
            // neither, the date and time views stay empty.
            Date actionDate = action.getDate();

            if (actionDate == null) {
                actionDate = action.getWorkStatusHistory().getStatusDate();
            }
            if (actionDate != null) {
                // Example: 5 March at 14:07 shows "05/03" and "14:07". Both formatters are created
                // on each bind with the default locale and time zone.
                DateFormat dateFormat = new SimpleDateFormat("dd/MM");
                DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                holder.dateView.setText(dateFormat.format(actionDate));
                holder.timeView.setText(timeFormat.format(actionDate));
            }

        }
        holder.titleView.setText(actionTitle);

        // The details view is always hidden for every action.
        holder.detailsView.setVisibility(View.GONE);
        // The state icon background must be a GradientDrawable or null; when it is null,
        // recoloring is skipped.
        GradientDrawable sampleGradientDrawable = (GradientDrawable) holder.stateIconBackground.getBackground();


        // Completed uses colorCompleted and shows the date/time block. Pending and draft below use
        // INVISIBLE, so the block keeps its space without showing.
        if (statusText.equalsIgnoreCase(TimeLineViewAction.completedStatus)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorCompleted));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.colorCompleted));
            if (sampleGradientDrawable != null) {
                sampleGradientDrawable.setColor(context.getResources().getColor(R.color.colorCompleted));
            }

            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_completed);
            holder.dateTimeLayout.setVisibility(View.VISIBLE);


        } else if (statusText.equalsIgnoreCase(TimeLineViewAction.pendingStatus)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorPending));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.colorPending));
            if (sampleGradientDrawable != null) {
                sampleGradientDrawable.setColor(context.getResources().getColor(R.color.colorPending));
            }
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_pending);
            holder.dateTimeLayout.setVisibility(View.INVISIBLE);


        } else if (statusText.equalsIgnoreCase(TimeLineViewAction.draftStatus)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.accent_blueGray));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.accent_blueGray));
            if (sampleGradientDrawable != null) {
                sampleGradientDrawable.setColor(context.getResources().getColor(R.color.accent_blueGray));
            }
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_draft);
            holder.dateTimeLayout.setVisibility(View.INVISIBLE);


        } else if (statusText.equalsIgnoreCase(TimeLineViewAction.deviationStatus)
                || statusText.equalsIgnoreCase(TimeLineViewAction.validationStatus)) {
            // Deviation and validation share the umber color and deviation icon, the same styling
            // as the fallback branch.
            holder.statusView.setTextColor(context.getResources().getColor(R.color.umber));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.umber));
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_deviation);
            holder.dateTimeLayout.setVisibility(View.VISIBLE);
            if (sampleGradientDrawable != null) {
                sampleGradientDrawable.setColor(context.getResources().getColor(R.color.umber));
            }


        } else {
            // Fallback for any other status text, styled like deviation with the date/time block
            // visible.
            holder.statusView.setTextColor(context.getResources().getColor(R.color.umber));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.umber));
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_deviation);
            holder.dateTimeLayout.setVisibility(View.VISIBLE);
            if (sampleGradientDrawable != null) {
                sampleGradientDrawable.setColor(context.getResources().getColor(R.color.umber));
            }
        }


    }

    @Override
    public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_group_actions_list, parent, false);
        view.setOnClickListener(noOpClickListener);
        return new TimelineViewHolder(view);
    }

    public class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private TextView dateView;
        private TextView timeView;
        private TextView titleView;
        private TextView detailsView;
        private TextView statusView;
        ImageView stateIcon;
        View timelineView;
        View stateIconBackground;
        LinearLayout actionLayout;
        RelativeLayout dateTimeLayout;


        public TimelineViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.actionDate);
            timeView = (TextView) itemView.findViewById(R.id.actionTime);
            titleView = (TextView) itemView.findViewById(R.id.actionTitle);
            detailsView = (TextView) itemView.findViewById(R.id.actionDetails);
            statusView = (TextView) itemView.findViewById(R.id.status);
            stateIcon = (ImageView) itemView.findViewById(R.id.actionStateIcon);
            timelineView = itemView.findViewById(R.id.actionTimeline);
            stateIconBackground = itemView.findViewById(R.id.actionStateIconBackground);
            actionLayout = (LinearLayout) itemView.findViewById(R.id.actionItem);
            dateTimeLayout = (RelativeLayout) itemView.findViewById(R.id.actionDateTimeLayout);
            // Only the action layout forwards taps; the listener receives the tapped view and the
            // value of B().
            actionLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

    }

    public interface TimelineItemClickListener {
        void onItemClick(View v, int position);
    }
}
