/*
 * Lists the workflow history of the host WorkFlowDetailsActivity's work form in a RecyclerView.
 * Rows come from a CursorLoader over EffortProvider.WorkFlowHistories, filtered by local_form_id
 * with status 0 excluded. Each loaded cursor is handed to HistoryAdapter.swapCursor, which
 * refreshes the list, toggles the empty view and closes the previous cursor. The empty view text
 * changes from a loading message to a "no history" message once loading finishes. reload()
 * restarts the same loader to pull fresh rows.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.WorkFlowHistory;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WorkFlowHistoryFragment extends Fragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, Reloadable {

    private WorkFlowDetailsActivity activity;
    private Context appContext;
    /**
     * Set once in onCreateView and shared by every view holder for formatting dates.
     */
    private SimpleDateFormat dateFormat;

    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private TextView emptyView;

    /**
     * GONE rather than INVISIBLE, so a hidden empty view takes no layout space.
     */
    private void setEmptyVisible(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a WorkFlowDetailsActivity; any other activity throws
        // ClassCastException.
        activity = (WorkFlowDetailsActivity) getActivity();
        appContext = activity.getApplicationContext();

        View rootView = inflater.inflate(R.layout.fragment_work_flow_detail_history, container, false);

        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        dateFormat = AppUtils.getDateTimeFormat(appContext);

        adapter = new HistoryAdapter();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The loader belongs to the activity's LoaderManager under id 0. initLoader reuses an
        // existing loader and delivers its last cursor instead of calling onCreateLoader again.
        activity.getSupportLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Runs whenever a loader is created or restarted, so the empty view reads as "loading"
        // until onLoadFinished.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        androidx.loader.content.CursorLoader loader = new androidx.loader.content.CursorLoader(appContext,
                EffortProvider.WorkFlowHistories.CONTENT_URI,
                EffortProvider.WorkFlowHistories.FULL_PROJECTION,
                "local_form_id = ? AND status != ?",
                new String[]{"" + activity.getWorkFormId(), "0"},
                null);
        return loader;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        emptyView.setText(getResources().getString(R.string.no_work_flow_history));
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Drops the cursor so the list shows zero rows and the empty view becomes visible.
        adapter.swapCursor(null);
    }


    @Override
    public void reload() {
        // Before onCreateView has run, activity is null and the call does nothing.
        if (activity != null) {
            activity.getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    private class HistoryAdapter extends
            RecyclerView.Adapter<HistoryViewHolder> {

        private Cursor cursor;

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            } else {
                return cursor.getCount();
            }
        }

        /**
         * The new cursor is installed and the list notified before the old one is closed, so no
         * row is bound from a closed cursor. Errors from close are ignored.
         */
        public void swapCursor(Cursor newCursor) {
            Cursor oldCursor = cursor;
            this.cursor = newCursor;
            notifyDataSetChanged();
            setEmptyVisible(cursor == null || cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            // A closed cursor, or a position the cursor cannot reach, leaves the holder showing
            // whatever it held before.
            if (!cursor.isClosed() && cursor.moveToPosition(position)) {
                WorkFlowHistory history = new WorkFlowHistory();
                history.readFromCursor(cursor);
                holder.bindEntry(history);
            }

        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent,
                                        int viewType) {
            View view = LayoutInflater.from(
                    activity).inflate(
                    R.layout.list_item_work_flow_details, parent,
                    false);
            return new HistoryViewHolder(view);
        }

    }

    private class HistoryViewHolder extends
            RecyclerView.ViewHolder {

        private TextView approvedByView;
        private TextView approvedOnView;
        private TextView remarksView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            approvedByView = (TextView) itemView
                    .findViewById(R.id.approvedByTextView);
            approvedOnView = (TextView) itemView
                    .findViewById(R.id.approvedOnTextView);
            remarksView = (TextView) itemView
                    .findViewById(R.id.remarksTextView);
        }

        /**
         * Builds two lines from the status: a label with a name, and a label with a date. A status
         * outside the five handled codes gets empty labels, so only the approver name and approval
         * date appear.
         */
        public void bindEntry(WorkFlowHistory history) {
            if (history == null) {
                return;
            }
            String name = "";
            String prefixApprovedName = "";
            String prefixApprovedOn = "";
            String approvedDate = "";
            long status = history.getStatus();
            String approverName = history.getApproverName();
            if (approverName != null)
                name = history.getApproverName();
            // status codes: 1 approved, 3 cancelled, -1 rejected, 2 resubmitted, 0 submitted
            if (status == 1L) {
                prefixApprovedName = "Approved by: ";
            } else if (status == 3L) {
                prefixApprovedName = "Cancelled by: ";
            } else if (status == -1L) {
                prefixApprovedName = "Rejected by: ";
            } else if (status == 2L) {
                prefixApprovedName = "Resubmitted by: ";
            } else if (status == 0L) {
                prefixApprovedName = "Submitted by: ";
                // For submissions the submitter's id is appended in brackets, giving text like
                // "Submitted by: Name(42)".
                name = history.getSubmitterName() + "("+history.getSubmitterId()+")";
            }
            // A system rejection or cancellation message, matched ignoring case, replaces the
            // person's name.
            if(!TextUtils.isEmpty(history.getStatusMessage()) &&( history.getStatusMessage().equalsIgnoreCase("Rejected by the system")
                    || history.getStatusMessage().equalsIgnoreCase("Cancelled by the system")))
                name = history.getStatusMessage();
            approvedByView.setText(prefixApprovedName + name);

            Date approvedOnDate = history.getApprovedOn();
            // A null approval date leaves the date text empty.
            if (approvedOnDate != null)
                approvedDate = dateFormat.format(approvedOnDate);
            if (status == 1L) {
                prefixApprovedOn = "Approved on: ";
            } else if (status == 3L) {
                prefixApprovedOn = "Cancelled on: ";
            } else if (status == -1L) {
                prefixApprovedOn = "Rejected on: ";
            } else if (status == 2L) {
                prefixApprovedOn = "Resubmitted on: ";
            } else if (status == 0L) {
                prefixApprovedOn = "Submitted on: ";
                // Submissions show the submitted-on time instead of the approval time.
                approvedDate =  dateFormat.format(history.getSubmittedOn());
            }
            approvedOnView.setText(prefixApprovedOn + approvedDate);
            remarksView.setText(history.getRemarks());
        }


    }

}
