/*
 * Renders timeline groups as rows of three kinds: a tool-link row when a group has no action group
 * spec and is a PDF tool, a single-action row when it holds exactly one action, and otherwise an
 * expandable row listing its actions through a nested TimelineActionsAdapter. Binding stores what
 * a click needs as tags on the parent layout. It also picks a status string that then sets
 * colours, icon and date visibility. Taps on a parent layout toggle the group, open a tool URL or
 * reach the public listener. A group's child taps pass openActionForm's checks before
 * AdvancedFormActivity starts for a result.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.FormController;
import in.dorsanex.effortplus.IntentFactory;
import in.dorsanex.effortplus.TimeLineViewAction;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.WorkPendingInfo;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.WorkSpecToolConfiguration;
import in.dorsanex.effortplus.provider.TimeLineViewGroup;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionSpecVisibilityConditionsDao;
import in.dorsanex.effortplus.dao.WorkSpecToolConfigStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.siemens.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineViewHolder> {

    /**
     * Called from the holder's onClick with the tapped parent layout and its adapter position, but
     * only for rows whose expand icon is hidden and which carry no tool-link tag; while null, such
     * taps do nothing.
     */
    public OnTimelineItemClickListener listener;
    /**
     * Held by reference from the constructor; getItemCount and binding read it directly, so the
     * caller must notify the adapter after changing the list.
     */
    List<TimeLineViewGroup> items = new ArrayList<>();
    Context context;
    /**
     * Both sets stay null until their setters run and are handed unchanged to the pending-info
     * lookups in openActionForm at click time, so setting them after binding still affects later
     * clicks.
     */
    private Set<Long> allowedIds;
    private Set<Long> excludedIds;
    /**
     * Debounce state shared by every nested actions adapter this adapter creates, so the
     * two-second window spans all group rows. The initial null view lets the first click through
     * whatever the clock reads.
     */
    private Long lastClickTime = 0l;
    private View lastClickedView;
    /**
     * settings supplies the employee id for tool URLs and the restriction message; permissions
     * resolves a local work id to its remote id and application number for tool URLs.
     */
    private SettingsStore settings;
    private WorksDao permissions;
    /**
     * The given context is kept for toasts, resources and starting activities, while the
     * singletons get its application context. Child-action clicks cast it to Activity to start a
     * form for a result, so it must be an Activity when group rows are used.
     */
    public TimelineAdapter(Context context, List<TimeLineViewGroup> items) {

        this.items = items;
        this.context = context;
        this.settings = SettingsStore.getInstance(context.getApplicationContext());
        this.permissions = WorksDao.getInstance(context.getApplicationContext());
    }

    /**
     * Receives parent-row taps that neither toggle a group nor open a tool link.
     */
    public interface OnTimelineItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Holds one row's views. Only parentActionLayout is registered for clicks, so onClick always
     * receives that layout.
     */
    public class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View timelineView;
        ImageView stateIcon;
        View stateIconBackground;
        private TextView dateText;
        private TextView timeText;
        private TextView titleText;
        private TextView detailsText;
        private TextView statusText;
        ImageView expandIcon;

        RecyclerView subTreeRecyclerView;
        private LinearLayout subTreeLayout;
        private LinearLayout parentActionLayout;
        RelativeLayout dateTimeLayout;


        public TimelineViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.actionDate);
            timeText = (TextView) itemView.findViewById(R.id.actionTime);
            titleText = (TextView) itemView.findViewById(R.id.actionTitle);
            detailsText = (TextView) itemView.findViewById(R.id.actionDetails);
            statusText = (TextView) itemView.findViewById(R.id.status);
            stateIcon = (ImageView) itemView.findViewById(R.id.actionStateIcon);
            timelineView = itemView.findViewById(R.id.actionTimeline);
            expandIcon = (ImageView) itemView.findViewById(R.id.expand_group);
            stateIconBackground = itemView.findViewById(R.id.actionStateIconBackground);
            subTreeRecyclerView = (RecyclerView) itemView.findViewById(R.id.subTreeRecyclerView);
            parentActionLayout = (LinearLayout) itemView.findViewById(R.id.parentAction);
            subTreeLayout = (LinearLayout) itemView.findViewById(R.id.subTreeLayout);
            dateTimeLayout = (RelativeLayout) itemView.findViewById(R.id.actionDateTimeLayout);
            parentActionLayout.setOnClickListener(this);
        }


        /**
         * Three outcomes: a row showing its expand icon flips subTreeLayout between GONE and
         * VISIBLE and swaps the icon; a row without the tool-link tag is passed to the listener; a
         * row with it resolves config, tool and URL and opens the tool. The expand state lives on
         * the views, not on the item.
         */
        @Override
        public void onClick(View v) {
            // The expand icon is made visible only for group rows during binding.
            if (v.getId() == R.id.parentAction && expandIcon.getVisibility() == View.VISIBLE) {
                if (subTreeLayout.getVisibility() == View.GONE) {
                    subTreeLayout.setVisibility(View.VISIBLE);
                    expandIcon.setImageResource(R.drawable.collapse_group);
                } else {
                    subTreeLayout.setVisibility(View.GONE);
                    expandIcon.setImageResource(R.drawable.expand_button);
                }

            } else {
                if (listener != null) {
                    // The tool-link tag is set only by the PDF-tool branch of binding and cleared
                    // to null by the single-action branch.
                    if (v.getTag(R.id.time_line_view_pdf_link)==null) {
                        listener.onItemClick(v, getAdapterPosition());
                    }
                    else
                    {
                        // The casts require both tags to hold Long values.
                        Long workSpecToolId = (Long) v.getTag(R.id.time_line_view_pdf_link);
                        Long workLocalId = (Long) v.getTag(R.id.work_local_id);
                        // Each of the three lookups below stops with a long toast and starts
                        // nothing when its result is missing: config, then tool, then an empty
                        // tool URL.
                        WorkSpecToolConfiguration workSpecToolConfiguration = WorkSpecToolConfigStore.getInstance(context.getApplicationContext()).findByConfigId(workSpecToolId);
                        if(workSpecToolConfiguration==null)
                        {
                            Toast.makeText(context, "WorkSpecToolConfiguration is missing for id="+workSpecToolId, Toast.LENGTH_LONG).show();
                            return;
                        }
                        MobileAppTool mobileAppTool=MobileAppToolDao.getInstance(context.getApplicationContext()).getToolById(workSpecToolConfiguration.getMobileAppToolId());
                        if(mobileAppTool==null)
                        {
                            Toast.makeText(context, "MobileAppTool is missing for id="+workSpecToolConfiguration.getMobileAppToolId(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String baseUrl=mobileAppTool.getToolUrl();
                        if(TextUtils.isEmpty(baseUrl))
                        {
                            Toast.makeText(context, "No Tool Api url found...", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Four parameters are appended in this order; concatenation with an empty
                        // string turns a null remote id into the text null rather than throwing.
                        Uri.Builder url = Uri.parse(baseUrl).buildUpon()
                                .appendQueryParameter("empId", settings.getString("employeeId"))
                                .appendQueryParameter("toolId", mobileAppTool.getToolId() + "")
                                .appendQueryParameter("workId", permissions.getRemoteIdById(workLocalId) + "")
                                .appendQueryParameter("workSpecToolConfigId", String.valueOf(workSpecToolId));
                        String applicationId = permissions.getApplicationNumber(workLocalId);
                        url.appendQueryParameter("applicationId", applicationId);
                        // Defaults are appended to the same builder before it is built, so they
                        // end up in the string handed to prepareUrl.
                        AppUtils.appendDefaultQueryParameters(context.getApplicationContext(),url,true);
                        String url_ = AppUtils.prepareUrl(url.build().toString(), "");
                        // The tool screen starts with startActivity on the stored context, not for
                        // a result, unlike the form screens.
                        Intent intent = IntentFactory.createIntent(context, url_,mobileAppTool.getToolName());
                        context.startActivity(intent);
                    }
                }
            }

        }
    }

    /**
     * Every row inflates the same layout; viewType is not used, so the row kind is decided
     * entirely in onBindViewHolder.
     */
    @Override
    public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timeline_parent_actions_list, parent, false);
        return new TimelineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TimelineViewHolder holder, final int position) {
        // Starts as pending, so any action status not matched below, and any group row whose
        // actions are not all completed, is styled as pending.
        TimeLineViewGroup item = items.get(position);
        String status = TimeLineViewAction.pendingStatus;
        String heading;
        // Cleared first, because holders are recycled and no branch sets these on every row.
        holder.parentActionLayout.setTag(R.id.local_form_id, null);
        holder.dateText.setText("");
        holder.timeText.setText("");
        // Tool-link row. The group's first action supplies every value, so the list must not be
        // empty; the texts cleared above stay empty, so no date is shown.
        if (item.getWorkActionGroupSpec() == null && item.isPDFTool())
        {
            List<TimeLineViewAction> tree = item.getTimeLineViewActions();
            holder.expandIcon.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
            // These three tags are what onClick reads to build the tool URL.
            holder.parentActionLayout.setTag(R.id.work_local_id, tree.get(0).getLocalWorkId());
            holder.parentActionLayout.setTag(R.id.time_line_view_group_heading,tree.get(0).getGroupHeading());
            holder.parentActionLayout.setTag(R.id.time_line_view_pdf_link,tree.get(0).getWorkSpecToolConfigId());
            holder.detailsText.setVisibility(View.GONE);
            // Five action statuses map to their display strings; the same chain is repeated in the
            // single-action branch.
            if(tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.ACCOUNTANT_FEEDBACK ){
                status = TimeLineViewAction.accountantFeedbackStatus;
            } else if (tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.COMPLETED) {
                status = TimeLineViewAction.completedStatus;
            }else if(tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.DRAFT){
                status = TimeLineViewAction.draftStatus;
            }else if(tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.DEVIATION){
                status = TimeLineViewAction.deviationStatus;
            }else if(tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.VALIDATION){
                status = TimeLineViewAction.validationStatus;
            }
            holder.statusText.setText(status);
            heading=tree.get(0).getGroupHeading();}

        else  if (item.getTimeLineViewActions().size() == 1) {

            List<TimeLineViewAction> tree = item.getTimeLineViewActions();
            holder.expandIcon.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
            // Cleared so a holder last used for a tool-link row sends taps to the listener instead
            // of the tool URL.
            holder.parentActionLayout.setTag(R.id.time_line_view_pdf_link, null);
            // The action's form spec, work, action spec and end-action flag ride on the parent
            // layout, where the listener can read them from the view it receives.
            holder.parentActionLayout.setTag(R.id.form_spec_id, tree.get(0).getWorkActionSpec().getFormSpecUniqueId());
            holder.parentActionLayout.setTag(R.id.work_local_id, tree.get(0).getLocalWorkId());
            holder.parentActionLayout.setTag(R.id.action_spec_id, tree.get(0).getWorkActionSpec().getId());
            holder.parentActionLayout.setTag(R.id.is_end_action, tree.get(0).getWorkActionSpec().isEndAction());
            holder.parentActionLayout.setTag(R.id.time_line_view_group_heading,tree.get(0).getGroupHeading());
            holder.detailsText.setVisibility(View.GONE);

            if(tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.ACCOUNTANT_FEEDBACK ){
                status = TimeLineViewAction.accountantFeedbackStatus;
            } else if (tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.COMPLETED) {
                status = TimeLineViewAction.completedStatus;
            }else if(tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.DRAFT){
                status = TimeLineViewAction.draftStatus;
            }else if(tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.DEVIATION){
                status = TimeLineViewAction.deviationStatus;
            }
            else if(tree.get(0).getActionStatus() == TimeLineViewAction.ActionStatus.VALIDATION){
                status = TimeLineViewAction.validationStatus;
            }
            holder.statusText.setText(status);
            heading = tree.get(0).getWorkActionSpec().getName();

            // Without a status history the form id tag stays cleared and no date is shown.
            if (tree.get(0).getWorkStatusHistory() != null) {
                if (tree.get(0).getWorkStatusHistory().getLocalFormId() != null) {
                    holder.parentActionLayout.setTag(R.id.local_form_id, tree.get(0).getWorkStatusHistory().getLocalFormId());
                }

                // The action's own date comes first, and the form's date is the fallback. When
                // both are null, the date and time texts stay empty.
                Date date = tree.get(0).getDate();
                if (date == null) {
                    date = tree.get(0).getWorkStatusHistory().getStatusDate();
                }
                if (date != null) {
                    // Patterns give a two-digit day and month and a 24-hour time, both in the
                    // device's default zone and locale.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM");
                    DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                    String dateString = dateFormat.format(date);
                    String timeString = timeFormat.format(date);

                    holder.dateText.setText(dateString);
                    holder.timeText.setText(timeString);
                }
            }
        }
        else {
            // Group row: status and details texts are hidden and the expand icon shown, which
            // makes onClick toggle the nested list.
            holder.detailsText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.expandIcon.setVisibility(View.VISIBLE);
            // Only a fully completed group gets the completed status and the group's own date;
            // otherwise it stays pending and its date-time layout is hidden anyway.
            if(item.isAllActionsCompleted()==true){
                status = TimeLineViewAction.completedStatus;
                Date date = item.getDate();
                if(date!=null){
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM");
                    DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                    String dateString = dateFormat.format(date);
                    String timeString = timeFormat.format(date);

                    holder.dateText.setText(dateString);
                    holder.timeText.setText(timeString);

                }

            }

            item.getWorkActionGroupSpec().getId();

            // The server work id is captured by the click handler and by openActionForm for
            // the access, pending and reuse lookups.
            Long workId = item.getServerWorkId();


            heading = item.getWorkActionGroupSpec().getName();
            // A fresh nested adapter and click listener are built on every bind, so each captures
            // this item's action list and server work id.
            final List<TimeLineViewAction> subTree = item.getTimeLineViewActions();
            TimelineActionsAdapter timelineActionsAdapter = new TimelineActionsAdapter(context, subTree);
            timelineActionsAdapter.setItemClickListener(new TimelineActionsAdapter.TimelineItemClickListener() {
                // Order matters: debounce, read tags, block system actions, look up completion and
                // a reusable form, require a form spec id, then open. Missing tags fall back to
                // defaults rather than failing.
                @Override
                public void onItemClick(View v, int pos) {

                    // Ignore a repeated click on the same view within two seconds
                    if (SystemClock.elapsedRealtime() - lastClickTime < 2000 && lastClickedView == v) {
                        return;
                    }
                    // Recorded only for accepted clicks, so the window runs from the last click
                    // that got through: a click at 1000 ms is accepted, the same view at 2500 ms
                    // is ignored, and again at 3100 ms is accepted.
                    lastClickTime = SystemClock.elapsedRealtime();
                    lastClickedView = v;
                    // Both tags must hold Strings when present; an absent heading is null and
                    // later skips the subtitle extra.
                    String formSpecId = (String) v.getTag(R.id.form_spec_id);
                    final String groupHeading =(String) v.getTag(R.id.time_line_view_group_heading);
                    // When local_form_id is absent, 0 marks "no existing form" and sends
                    // openActionForm to the new-form path. When action_spec_id is absent, 0
                    // is passed on to the lookups.
                    Long localFormId = 0l;
                    if (v.getTag(R.id.local_form_id) != null) {
                        localFormId = (Long) v.getTag(R.id.local_form_id);
                    }
                    // An absent work id stays null and is passed to every lookup as is.
                    Long localWorkId = null;
                    if (v.getTag(R.id.work_local_id) != null) {
                        localWorkId = (Long) v.getTag(R.id.work_local_id);
                    }
                    Long actionSpecId = 0l;
                    if (v.getTag(R.id.action_spec_id) != null) {
                        actionSpecId = (Long) v.getTag(R.id.action_spec_id);
                    }
                    Long reuseFormId = null;
                    if (v.getTag(R.id.reuse_form_id) != null) {
                        Long taggedReuseFormId = (Long) v.getTag(R.id.reuse_form_id);
                    }



                    // Defaults to false; the cast unboxes a stored Boolean.
                    boolean isEndAction = false;



                    if (v.getTag(R.id.is_end_action) != null) {
                        isEndAction = (boolean) v.getTag(R.id.is_end_action);
                    }



                    WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context.getApplicationContext());
                    // Checked before any other rule, with actionSpecId possibly 0 when the tag was
                    // absent.
                    if (workActionSpecDao.isOnlineApiFormEnabled(actionSpecId)) {
                        //do not allow to start online api form
                        Toast.makeText(context.getApplicationContext(), "This is a system action. Please wait for some time.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    WorkStatusStore workStatusStore = WorkStatusStore.getInstance(context.getApplicationContext());
                    WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context.getApplicationContext());
                    boolean isWorkCompleted = workStatusStore.isCompleted(localWorkId);

                    // When the action's form is reusable, the latest form id among all actions
                    // sharing that form is used; the ids are passed as one comma-joined string,
                    // for example 4 and 9 become 4,9. Otherwise reuseFormId stays null.
                    boolean isFormReusable = workActionSpecDao.isFormReusable(workId, actionSpecId);
                    if (isFormReusable) {
                        reuseFormId = workStatusHistoryDao.getLatestFormIdByActions(localWorkId, TextUtils.join(",", workActionSpecDao.getIdsSharingForm(workId,actionSpecId)));
                    }
                    // A missing form spec id shows a short toast and opens nothing.
                    if (formSpecId == null) {
                        Toast.makeText(context, "FormSpecId is missing!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        openActionForm(formSpecId, localFormId, actionSpecId, localWorkId, reuseFormId, isWorkCompleted, isEndAction,groupHeading);
                    }
                    v.setEnabled(true);
                }

                // A nonzero localFormId means an existing form: editable ones pass the
                // restriction, visibility and pending checks and open in EDIT mode, others open in
                // VIEW mode without checks. Zero means a new entry, which first refuses a
                // completed work and then runs the same three checks plus an end-action check
                // before opening the latest spec version. Each refusal shows a toast and returns
                // before any activity starts.
                private void openActionForm(String formSpecId, Long localFormId, Long actionSpecId, Long localWorkId, Long reuseFormId, boolean isWorkCompleted, Boolean isEndAction,final String groupHeading) {
                    Intent intent = null;
                    FormRepository formRepository = FormRepository.getInstance(context.getApplicationContext());
                    // Computed once up front, since both paths consult it; null counts as nothing
                    // pending.
                    WorkPendingInfo workPendingInfo = AppUtils.getWorkPendingInfo(context.getApplicationContext(), localWorkId, workId, actionSpecId, allowedIds, excludedIds);
                    boolean isRestricted = WorkActivity.isActionRestricted(context,workId,actionSpecId,localWorkId);

                    // Unboxes localFormId, so callers pass 0 rather than null for no form, as
                    // onItemClick does.
                    if (localFormId != 0L) {
                        if (formRepository.isEditable(localFormId)) {
                            // Existing form that may be edited
                            if(isRestricted)
                            {
                                Toast.makeText(context,
                                        settings.getStringOr("key_action_based_role_restriction_error_message",
                                                "You don't have permission to perform this action."),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Check visibility rules
                            WorkActionSpecVisibilityConditionsDao visibilityConditionsDao=WorkActionSpecVisibilityConditionsDao.getInstance(context.getApplicationContext());
                            WorksDao worksDao=WorksDao.getInstance(context.getApplicationContext());
                            boolean isAllowed=true;

                            // Work rules are checked only for actions that have visibility type 5
                            // conditions; any other action counts as allowed.
                            if(visibilityConditionsDao.hasVisibilityType5Conditions(actionSpecId))
                            {
                                isAllowed=worksDao.checkWorkRules(actionSpecId,localWorkId);
                            }
                            if(!isAllowed)
                            {
                                String list = TextUtils.join(",", WorksDao.excludedKeys);
                                Toast.makeText(context,list, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Check pending data
                            if (workPendingInfo != null && (workPendingInfo.isActionFormDraftExists() ||
                                    workPendingInfo.isAttachmentDraftExists() || workPendingInfo.isToolResponsePending())) {
                                Toast.makeText(context, workPendingInfo.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            intent = AdvancedFormActivity.createIntent(context, localFormId,
                                    actionSpecId, localWorkId, isWorkCompleted,
                                    true, FormController.ViewMode.EDIT, false, workId);
                        } else {
                            // View mode never blocks; the boolean passed is true only when the
                            // user is not restricted and no attachment draft is pending, so a
                            // restricted user gets false even with nothing pending.
                            intent = AdvancedFormActivity.createIntent(context, localFormId, actionSpecId,
                                    localWorkId, isWorkCompleted, !isRestricted&&(workPendingInfo == null || !workPendingInfo.isAttachmentDraftExists()),
                                    FormController.ViewMode.VIEW, false, workId);
                        }
                    } else {

                        //Check completed
                        if (isWorkCompleted) {
                            Toast.makeText(context.getApplicationContext(), "You are not allowed to perform this action.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if(isRestricted)
                        {
                            Toast.makeText(context,
                                    settings.getStringOr("key_action_based_role_restriction_error_message",
                                            "You don't have permission to perform this action."),
                                    Toast.LENGTH_LONG).show();

                            return;
                        }
                        // Check visibility rules
                        WorkActionSpecVisibilityConditionsDao visibilityConditionsDao=WorkActionSpecVisibilityConditionsDao.getInstance(context.getApplicationContext());
                        WorksDao worksDao=WorksDao.getInstance(context.getApplicationContext());
                        boolean isAllowed=true;

                        if(visibilityConditionsDao.hasVisibilityType5Conditions(actionSpecId))
                        {
                            isAllowed=worksDao.checkWorkRules(actionSpecId,localWorkId);
                        }
                        if(!isAllowed)
                        {
                            String list = TextUtils.join(",", WorksDao.excludedKeys);
                            Toast.makeText(context,list, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Check pending data
                        if (workPendingInfo != null && (workPendingInfo.isActionFormDraftExists() ||
                                workPendingInfo.isAttachmentDraftExists() || workPendingInfo.isToolResponsePending())) {
                            Toast.makeText(context, workPendingInfo.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //Check before end action
                        if (isEndAction) {
                            WorkPendingInfo endActionPendingInfo = AppUtils.getEndActionPendingInfo(context.getApplicationContext(), localWorkId, true, workId, actionSpecId, allowedIds, excludedIds);
                            if (endActionPendingInfo.isActionFormDraftExists() || endActionPendingInfo.isAttachmentDraftExists() || endActionPendingInfo.isToolResponsePending()) {
                                Toast.makeText(context, endActionPendingInfo.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Check form for new entry
                        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
                        // The unique form spec id is resolved to its latest stored version, and
                        // reuseFormId, null unless reusable, is handed on.
                        Long latestIdByUniqueId = formSpecDao.getLatestIdByUniqueId(formSpecId);
                        intent = AdvancedFormActivity.buildFillActionIntentReuse(context, latestIdByUniqueId, actionSpecId, localWorkId, reuseFormId);
                    }
                    // The group heading becomes the form subtitle only when non-empty.
                    if(intent!=null && !TextUtils.isEmpty(groupHeading))intent.putExtra("AdvancedFormActivity.EXTRA_FORM_SUBTITLE_FOR_WORK_ACTIONS",groupHeading);
                    ((Activity) context).startActivityForResult(intent, 1);
                }
            });
            holder.subTreeRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            holder.subTreeRecyclerView.setAdapter(timelineActionsAdapter);
        }

        // Every branch sets heading: the group heading for tool rows, the action name for single
        // rows and the group spec name for group rows.
        holder.titleText.setText(heading);

        // The icon background must be a GradientDrawable; the null checks below only cover a view
        // with no background.
        GradientDrawable gd = (GradientDrawable) holder.stateIconBackground.getBackground();
        // Styling follows the status string, compared ignoring case. Completed rows show their
        // date-time layout except tool-link rows, whose date texts are never filled.
        if(status.equalsIgnoreCase(TimeLineViewAction.completedStatus)){
            holder.statusText.setTextColor(context.getResources().getColor(R.color.colorCompleted));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.colorCompleted));
            if (gd != null) {
                gd.setColor(context.getResources().getColor(R.color.colorCompleted));
            }
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_completed);
            if(item.isPDFTool())
            {
                holder.dateTimeLayout.setVisibility(View.INVISIBLE);
            }
            else if (item.getTimeLineViewActions().size() == 1) {
                holder.dateTimeLayout.setVisibility(View.VISIBLE);}
            else {

                holder.dateTimeLayout.setVisibility(View.VISIBLE);
            }
        }
        else if(status.equalsIgnoreCase(TimeLineViewAction.pendingStatus)){
            holder.statusText.setTextColor(context.getResources().getColor(R.color.colorPending));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.colorPending));
            if (gd != null) {
                gd.setColor(context.getResources().getColor(R.color.colorPending));
            }
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_pending);
            holder.dateTimeLayout.setVisibility(View.INVISIBLE);
        }
        else if(status.equalsIgnoreCase(TimeLineViewAction.draftStatus)){
            holder.statusText.setTextColor(context.getResources().getColor(R.color.accent_blueGray));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.accent_blueGray));

            if (gd != null) {
                gd.setColor(context.getResources().getColor(R.color.accent_blueGray));
            }
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_draft);
            holder.dateTimeLayout.setVisibility(View.INVISIBLE);
        }
        else if(status.equalsIgnoreCase(TimeLineViewAction.deviationStatus) || status.equalsIgnoreCase(TimeLineViewAction.validationStatus)) {
            holder.statusText.setTextColor(context.getResources().getColor(R.color.umber));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.umber));
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_deviation);
            holder.dateTimeLayout.setVisibility(View.VISIBLE);
            if (gd != null) {
                gd.setColor(context.getResources().getColor(R.color.umber));
            }
        }
        else{
            holder.statusText.setTextColor(context.getResources().getColor(R.color.umber));
            holder.timelineView.setBackgroundColor(context.getResources().getColor(R.color.umber));
            holder.stateIcon.setImageResource(R.drawable.ic_time_line_action_deviation);
            holder.dateTimeLayout.setVisibility(View.VISIBLE);
            if (gd != null) {
                gd.setColor(context.getResources().getColor(R.color.umber));
            }
        }
        // Converts 50 dp to pixels with rounding, then pulls the icon up and down by half of that:
        // at density 2.0 this gives 100 pixels and margins of -50.
        int pixels = (int) (50 * context.getResources().getDisplayMetrics().density + 0.5f);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.stateIcon.getLayoutParams();
        layoutParams.setMargins(0, (pixels/2)*-1, 0, (pixels/2)*-1);
    }
    public void setAllowedIds(Set<Long> allowedIds) {
        this.allowedIds = allowedIds;
    }
    public void setExcludedIds(Set<Long> excludedIds) {
        this.excludedIds = excludedIds;
    }
    /**
     * Counts groups, not actions; each group row's actions are counted by its nested adapter.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces any earlier listener; taps read the field at click time, so setting it after
     * binding still works.
     */
    public void setListener(OnTimelineItemClickListener listener) {
        this.listener = listener;
    }



}
