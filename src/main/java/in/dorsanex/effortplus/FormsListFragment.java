/*
 * Lists workflow forms in two sections of one RecyclerView. Forms whose
 * work_flow_status.is_in_group is 1 appear under "Waiting for my approval" and all others under
 * "Status of my requests", each below a heading row. loadCounts runs a grouped SQL query straight
 * on the database to fill per-section total, pending, approved and rejected counters for the
 * headings. A CursorLoader with id 3 on the Forms content URI fetches the rows with the same
 * filters, taken from the activity's checked spec ids, search text, grouping ids and an intent
 * check-in id. The expand button flips a section flag, and reload then recomputes the counts and
 * restarts the loader.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.model.AdvancedForm;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.List;

public class FormsListFragment extends Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> , Reloadable {
    /**
     * Application context of the host activity; set in onAttach and again in onCreateView, and
     * cleared in onDestroyView.
     */
    private Context context;
    private AdvancedFormsActivity activity;
    private ApprovalsAdapter adapter;
    private TextView emptyView;

    /**
     * Check-in id from the "localCheckinId" intent extra; null or any value of 0 or less means no
     * check-in filter is applied.
     */
    private Long checkinId;
    /**
     * Comma-separated ids taken from the activity's getGroupingName; they are spliced as-is into
     * an IN (...) clause in both queries, and the clause is left out when this is empty.
     */
    private String formGroupingIds;


    FormSpecDao repository;
    SectionFieldDao sectionFieldDao;

    /**
     * While true, rows with is_in_group 0 are left out of the loader's selection; the requests
     * heading still shows its counts.
     */
    private boolean requestsExpanded;
    /**
     * The four request counters are filled by loadCounts and shown by the requests heading,
     * independent of which rows the loader returned.
     */
    private int requestsTotal;
    private int requestsPending;
    private int requestsApproved;
    private int requestsRejected;

    /**
     * While true, rows with is_in_group 1 are left out of the loader's selection; the heading icon
     * also switches on this flag.
     */
    private boolean approvalsExpanded;
    private int approvalsTotal;
    private int approvalsPending;
    private int approvalsApproved;
    private int approvalsRejected;

    private RecyclerView recyclerView;

    /**
     * Counts forms per section and status with one synchronous grouped query, then passes the
     * approvals pending count to the activity tab. The WHERE clause matches onCreateLoader's,
     * except that it does not filter on is_in_group.
     */
    private void loadCounts() {
        // Reset first because every call adds onto the fields, so a reload would otherwise double
        // the numbers.
        requestsTotal = requestsPending = requestsApproved = requestsRejected = 0;
        approvalsTotal = approvalsPending = approvalsApproved = approvalsRejected = 0;
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();

        // Checked spec ids become a prefix ending in AND, so it can sit in front of the fixed
        // conditions; for example, filters [4, 9] give "forms.form_spec_id IN (4,9) AND ".
        String formSpecDraftFilter = "";
        if (activity.getCheckedFilters() != null && activity.getCheckedFilters().size() > 0) {
            formSpecDraftFilter = "forms.form_spec_id IN (" +
                    TextUtils.join(",", activity.getCheckedFilters()) + ") AND ";
        }
        // Result columns are 0 is_in_group, 1 status, 2 count and 3 can_approve, and the loop
        // reads them by these indexes. The LIKE placeholder comes before the check-in placeholder,
        // so the arguments below must be added in that same order.
        String query = "SELECT work_flow_status.is_in_group, " +
                "work_flow_status.status, " +
                "COUNT(forms._id)," +
                "work_flow_status.can_approve FROM " +
                "forms JOIN form_specs" +
                " ON forms.form_spec_id" +
                " = form_specs._id LEFT OUTER JOIN work_flow_entity_mappings" +
                " ON form_specs.unique_id" +
                " = work_flow_entity_mappings.mapping_entity_id" +
                " LEFT OUTER JOIN work_flow_specs" +
                " ON work_flow_entity_mappings.work_flow_id = " +
                "work_flow_specs._id" +
                " LEFT OUTER JOIN work_flow_status" +
                " ON forms._id = work_flow_status.local_form_id" +

                " WHERE "
                + formSpecDraftFilter
                + "is_system_defined = 0"
                + " AND form_specs.is_online_form = 'false'"
                + " AND forms.temporary = 'false'"
                + " AND forms.draft = 'false'"
                + " AND work_flow_status.status IS NOT NULL"
                + (TextUtils.isEmpty(activity.getQuery()) ? "" : " AND forms.form_identifier LIKE ?")
                + (!TextUtils.isEmpty(formGroupingIds) ? " AND form_spec_unique_id IN (" + formGroupingIds + ")" : "")
                + (checkinId == null || checkinId <= 0 ? "" : " AND forms.checkin_id = ?")

                + " GROUP BY work_flow_status.is_in_group, work_flow_status.status, work_flow_status.can_approve";

        Cursor cursor = null;
        try {
            // The search text is bound as a LIKE argument wrapped in % on both sides, so "ab"
            // matches any identifier containing "ab", and a positive check-in id follows it. With
            // neither, the placeholders are left out and no arguments are passed.
            List<String> args = new ArrayList<>();
            if (!TextUtils.isEmpty(activity.getQuery())) {
                args.add("%" + activity.getQuery() + "%");
            }
            if (checkinId != null && checkinId > 0) {
                args.add(String.valueOf(checkinId));
            }
            // An empty argument list is passed as null rather than a zero-length array.
            cursor = db.rawQuery(query, args.isEmpty() ? null : args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                // Rows whose group flag or status is NULL add to no counter.
                if (cursor.isNull(0) || cursor.isNull(1)) {
                    continue;
                }
                long statusId = cursor.getLong(1);
                int canApprove = cursor.getInt(3);
                // Only is_in_group 1 counts toward approvals; every other value counts toward
                // requests.
                if (cursor.getLong(0) == 1) {
                    approvalsTotal += cursor.getInt(2);
                    // Status 2 is always pending, and status 0 is pending only when can_approve is
                    // 1. A status 0 row with can_approve 0 adds to the total but to no bucket. For
                    // example, rows (1,0,3,1), (1,0,2,0) and (1,1,4,0) give total 9, pending 3,
                    // approved 4.
                    if ((canApprove == 1 && statusId == 0) || statusId == 2) {
                        approvalsPending += cursor.getInt(2);
                    } else if (statusId == 1) {
                        // Approved and rejected add up like total and pending, since the GROUP BY
                        // can give more than one row per group flag and status.
                        approvalsApproved += cursor.getInt(2);
                    } else if (statusId == -1) {
                        approvalsRejected += cursor.getInt(2);
                    }
                } else {
                    requestsTotal += cursor.getInt(2);
                    // This mirrors the approvals rule with can_approve inverted: status 0 is
                    // pending for a request only when can_approve is 0.
                    if ((canApprove == 0 && statusId == 0) || statusId == 2) {
                        requestsPending += cursor.getInt(2);
                    } else if (statusId == 1) {
                        requestsApproved += cursor.getInt(2);
                    } else if (statusId == -1) {
                        requestsRejected += cursor.getInt(2);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the approvals pending count reaches the activity; the request counters stay local
        // to the headings.
        activity.updateApprovalsTab(approvalsPending);
    }

    /**
     * The argument is not read. The empty text view is always hidden, and the list always keeps
     * its two heading rows.
     */
    private void hideEmptyView(boolean show) {

        emptyView.setVisibility(View.GONE);
    }


    public static FormsListFragment newInstance() {
        return new FormsListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the host is not an AdvancedFormsActivity.
        this.activity = (AdvancedFormsActivity) activity;
        context = this.activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_advanced_forms_all, container, false);

        // Re-read here because onDestroyView nulls these fields, and a view recreated without a
        // new attach still needs them.
        activity = (AdvancedFormsActivity) getActivity();
        context = activity.getApplicationContext();
        repository = FormSpecDao.getInstance(context);
        sectionFieldDao = SectionFieldDao.getInstance(context);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // The default of 0 means "no check-in", which both queries treat the same as null.
        checkinId = 0l;
        checkinId = getActivity().getIntent().getLongExtra("localCheckinId", 0l);

        emptyView = (TextView) layout.findViewById(android.R.id.empty);
        adapter = new ApprovalsAdapter();
        recyclerView.setAdapter(adapter);

        // Grouping ids are used only when the intent carries the "formGroupingIds" extra;
        // otherwise the field keeps its previous value.
        if (getActivity().getIntent().hasExtra("formGroupingIds")) {
            formGroupingIds = ((AdvancedFormsActivity) getActivity()).getGroupingName();
        }
        // Counts are computed before the loader starts, so the headings already have numbers when
        // the first cursor is bound.
        loadCounts();

        // Loader id 3 must match the id in reload's restartLoader, or a reload would start a
        // second loader.
        activity.getSupportLoaderManager().initLoader(3, null, this);
        return layout;
    }

    @Override
    public void reload() {
        // Null once the view is destroyed, so a late click or call from the activity does nothing
        // then.
        if (activity != null) {
            loadCounts();
            activity.getSupportLoaderManager().restartLoader(3, null, this);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // With a null cursor, getItemCount still gives 2, but onBindViewHolder binds nothing into
        // those rows.
        adapter.swapCursor(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes onLoadFinished and reload return early once the view is gone.
        activity = null;
        context = null;
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This loading text is hidden again when swapCursor calls hideEmptyView.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        String formSpecDraftFilter = "";
        if (activity.getCheckedFilters() != null && activity.getCheckedFilters().size() > 0) {
            formSpecDraftFilter = "forms.form_spec_id IN (" +
                    TextUtils.join(",", activity.getCheckedFilters()) + ") AND ";
        }
        // Collects the is_in_group values to load. For example, approvalsExpanded true and
        // requestsExpanded false gives [0], so the clause is "is_in_group IN(0)" and only request
        // rows load.
        List<Long> status = new ArrayList();
        if (!approvalsExpanded) {
            status.add(1l);
        }
        if (!requestsExpanded) {
            status.add(0l);
        }
        // The check-in id is concatenated into the text here instead of being bound, so the only
        // selection argument is the LIKE pattern.
        String selection = formSpecDraftFilter
                +

                "is_system_defined = 0"
                + " AND form_specs.is_online_form = 'false'"
                + " AND forms.temporary = 'false'"
                + " AND forms.draft = 'false'"
                + " AND work_flow_status.status IS NOT NULL"
                + " AND work_flow_status.is_in_group IN(" + TextUtils.join(",", status) + ")"
                + (checkinId == null || checkinId <= 0 ? "" : " AND forms.checkin_id = " + checkinId)
                + (TextUtils.isEmpty(activity.getQuery()) ? "" : " AND forms.form_identifier LIKE ?")
                + (!TextUtils.isEmpty(formGroupingIds) ? " AND form_spec_unique_id IN (" + formGroupingIds + ")" : "");

        // is_in_group DESC puts every approval row (1) before the request rows (0), which the
        // adapter's position arithmetic depends on. Within a section, rows run newest first by
        // remote and then local modification time.
        return new androidx.loader.content.CursorLoader(context,
                EffortProvider.Forms.CONTENT_URI,
                EffortProvider.Forms.PROJECTION,
                selection,
                TextUtils.isEmpty(activity.getQuery()) ? null : new String[]{"%" + activity.getQuery() + "%"},
                "work_flow_status.is_in_group DESC, " +
                        "forms.remote_modification_time DESC, " +
                        "forms.local_modification_time DESC");
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // A load can finish after onDestroyView has cleared the activity.
        if (activity == null) {
            return;
        }
        // This text is set, but swapCursor hides the empty view right afterwards.
        emptyView.setText("No draft " + activity.getFormsLabel().toLowerCase() + ".");
        adapter.swapCursor(data);
    }

    /**
     * Stored as the expand button's tag so its click listener knows which section flag to flip.
     */
    enum Section {
        APPROVALS, REQUESTS
    }

    private class ApprovalsAdapter extends RecyclerView.Adapter<ApprovalViewHolder> {
        /**
         * approvalCount is the number of approval rows in the current cursor; the requests heading
         * sits at position approvalCount + 1.
         */
        private int approvalCount;
        private int requestCount;
        /**
         * Owned by the adapter once swapped in; the next swapCursor closes it.
         */
        private Cursor cursor;

        @Override
        public int getItemCount() {
            // Two extra rows for the section headings
            if (cursor == null) {
                return 2;
            }
            return cursor.getCount() + 2;
        }

        public void swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            approvalCount = 0;
            requestCount = 0;
            // Scans every row to split the counts. Column 36 of EffortProvider.Forms.PROJECTION
            // must stay is_in_group, or both the counts and the heading positions go wrong.
            if (cursor != null && cursor.getCount() > 0) {
                for (int i = 0; i < this.cursor.getCount(); i++) {
                    this.cursor.moveToPosition(i);
                    // is_in_group column
                    long status = this.cursor.getLong(36);
                    if (status == 1) {
                        approvalCount++;
                    }
                    if (status == 0) {
                        requestCount++;
                    }
                }
            }
            // The old cursor is closed only after the new one is in place and the change is
            // posted, and any failure while closing is swallowed.
            notifyDataSetChanged();

            hideEmptyView(this.cursor == null || this.cursor.getCount() == 0);

            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public void onBindViewHolder(ApprovalViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            // Layout: position 0 is the approvals heading, 1 to approvalCount are approval rows,
            // approvalCount + 1 is the requests heading, and the rest are request rows. For
            // example, approvalCount 3 with 5 cursor rows gives 7 items, and the second heading is
            // at position 4.
            if (position == 0) {
                // Header
                holder.bindHeading("Waiting for my approval", false, approvalsTotal, approvalsPending, approvalsApproved, approvalsRejected, Section.APPROVALS);
                return;
            }
            if (position == approvalCount + 1) {

                holder.bindHeading("Status of my requests", true, requestsTotal, requestsPending, requestsApproved, requestsRejected, Section.REQUESTS);
                return;
            }

            // Map the adapter position to the cursor position, skipping heading rows
            if (position > approvalCount) {
                position = position - 2;
            } else if (position > 0) {
                position = position - 1;
            } else {
                position = 1;
            }
            // Skips binding when the cursor was closed by a later swap or the position is past its
            // end.
            if (cursor.isClosed() || !cursor.moveToPosition(position)) {
                return;
            }
            AdvancedForm form = new AdvancedForm();
            form.readFromCursor(cursor, context);
            // Cursor row 0 (first approval) and row approvalCount (first request) get the top
            // line. With approvalCount 3, cursor row 3 is the first request.
            holder.bindForm(form, position == 0 || position == approvalCount);
        }

        @Override
        public ApprovalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Headings and forms share one layout; bindForm and bindHeading each show their part
            // and hide the other.
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.list_item_advanced_form_approval, parent, false);
            return new ApprovalViewHolder(view);
        }
    }

    private class ApprovalViewHolder extends RecyclerView.ViewHolder {
        private TextView identifierView;
        private TextView formSpecTitleView;
        private TextView modifiedByView;
        private TextView modificationTimeView;
        private ImageView processedImageView;
        private ImageButton expandButton;
        private ImageView syncImageView;
        private ImageView statusImageView;
        private TextView headingView;
        private View cardView;
        private View headingLayout;
        private View countsLayout;
        private View separatorView;
        private TextView emptyTextView;
        private TextView pendingCountView;
        private TextView approvedCountView;
        private TextView rejectedCountView;
        private View topLine;

        public ApprovalViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.form_item);
            cardView = itemView.findViewById(R.id.card_view);
            headingLayout = itemView.findViewById(R.id.heading_layout);
            countsLayout = itemView.findViewById(R.id.counts_layout);
            separatorView = itemView.findViewById(R.id.section_separator);
            pendingCountView = (TextView) itemView.findViewById(R.id.pending_count_text_view);
            approvedCountView = (TextView) itemView.findViewById(R.id.approved_count_text_view);
            rejectedCountView = (TextView) itemView.findViewById(R.id.rejected_count_text_view);
            expandButton = (ImageButton) itemView.findViewById(R.id.expand_collapse_button);
            // Only bindHeading sets the tag, and only for a section whose total is above 0.
            // Untagged clicks are ignored; otherwise the section flag flips and reload requeries.
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() == null) {
                        return;
                    }
                    if ((Section) view.getTag() == Section.APPROVALS) {
                        approvalsExpanded = !approvalsExpanded;
                    } else {
                        requestsExpanded = !requestsExpanded;
                    }
                    reload();
                }
            });
            headingView = (TextView) itemView.findViewById(R.id.heading_text_view);
            emptyTextView = (TextView) itemView.findViewById(R.id.empty_text_view);
            statusImageView = (ImageView) itemView.findViewById(R.id.status_image_view);
            identifierView = (TextView) itemView.findViewById(R.id.identifier_text_view);
            formSpecTitleView = (TextView) itemView.findViewById(R.id.form_spec_title_text_view);
            modifiedByView = (TextView) itemView.findViewById(R.id.modifified_by_text_view);
            modificationTimeView = (TextView) itemView.findViewById(R.id.modification_time_text_view);
            syncImageView = (ImageView) itemView.findViewById(R.id.sync_image_view);
            processedImageView = (ImageView) itemView.findViewById(R.id.processed_form_image_view);
            // Card clicks go to the activity, which can read the bound AdvancedForm from the
            // card's tag.
            cardView.setOnClickListener(activity);
            topLine = itemView.findViewById(R.id.top_line);
        }

        public void bindForm(AdvancedForm form, boolean first) {
            if (form == null) {
                return;
            }
            cardView.setTag(form);
            cardView.setVisibility(View.VISIBLE);
            headingLayout.setVisibility(View.GONE);
            // Holders are recycled between heading and form rows, so each bind must reset the
            // other kind's views.
            emptyTextView.setVisibility(View.GONE);

            if (first) {
                topLine.setVisibility(View.VISIBLE);
            } else {
                topLine.setVisibility(View.GONE);
            }

            AdvancedFormsActivity.setStatusIcon(statusImageView, form);
            identifierView.setText(form.getIdentifier());
            formSpecTitleView.setText(form.getFormSpecTitle());
            modifiedByView.setText(form.getModifiedByName());
            modificationTimeView.setText(activity.getDateFormat().format(form.getModificationTime()));

            // The sync icon shows only for non-draft forms whose tree-dirty flag is true; a null
            // flag counts as false.
            if (form.getDraft() != null && form.getDraft()) {
                syncImageView.setVisibility(View.GONE);
            } else if (form.getTreeDirty() != null && form.getTreeDirty()) {
                syncImageView.setVisibility(View.VISIBLE);
            } else {
                syncImageView.setVisibility(View.GONE);
            }

            // Each bound row that is not processed runs two DAO lookups. If the spec's unique id
            // has a processed-form type extra, the unprocessed icon is shown; otherwise no icon.
            if (form.isFormProcessed()) {
                processedImageView.setVisibility(View.VISIBLE);
                processedImageView.setImageResource(R.drawable.processed);
            } else if (sectionFieldDao.hasProcessedFormByTypeExtra(repository.getUniqueId(form.getFormSpecId()))) {
                processedImageView.setVisibility(View.VISIBLE);
                processedImageView.setImageResource(R.drawable.unprocessed);
            } else {
                processedImageView.setVisibility(View.GONE);
            }

        }

        /**
         * first shows the separator above the heading; the requests heading passes true and the
         * approvals heading false.
         */
        public void bindHeading(String heading, boolean first, int total, int pending, int approved, int rejected, Section section) {
            cardView.setVisibility(View.GONE);
            headingLayout.setVisibility(View.VISIBLE);
            if (first) {
                separatorView.setVisibility(View.VISIBLE);
            } else {
                separatorView.setVisibility(View.GONE);
            }
            // With a total of 0 the counts are hidden and no tag is set on the button. For
            // example, a forms label of "Forms" gives "No forms waiting for my approval" for
            // approvals and "No forms" for requests.
            if (total == 0) {
                emptyTextView.setText("No " + activity.getFormsLabel().toLowerCase() + (section == Section.APPROVALS ? " waiting for my approval" : ""));
                emptyTextView.setVisibility(View.VISIBLE);
                countsLayout.setVisibility(View.GONE);
            } else {
                emptyTextView.setVisibility(View.GONE);
                countsLayout.setVisibility(View.VISIBLE);
                pendingCountView.setText("" + pending);
                approvedCountView.setText("" + approved);
                rejectedCountView.setText("" + rejected);
                expandButton.setTag(section);
                if (section == Section.APPROVALS) {
                    // The icon follows the same section flag that onCreateLoader uses to leave
                    // that section's rows out.
                    if (approvalsExpanded) {
                        expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    } else {
                        expandButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    }
                } else {
                    if (requestsExpanded) {
                        expandButton.setImageResource(R.drawable.ic_navigation_expand_inverse);
                    } else {
                        expandButton.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                    }

                }
            }

            headingView.setText(heading);

        }
    }

}
