/*
 * Lists leave records from a cursor that the host LeavesActivity supplies through swapCursor;
 * onCreateView asks the host to refresh. Each row reads a Leave from the cursor and shows its
 * status, employee name, type, date range and a day count. The "leaveApplyMode" setting decides
 * whether half days are counted and labelled. Tapping a row opens LeaveActivity with the leave's
 * id. The adapter never closes the cursors it replaces, so they stay owned by the caller.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.LeaveStatusCache;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class LeavesFragment extends Fragment implements View.OnClickListener {

    private String emptyText;

    private LeavesActivity activity;

    private Context appContext;

    private RecyclerView recyclerView;

    private TextView emptyTextView;

    private LeavesAdapter leavesAdapter;

    private SettingsStore preferences;

    private EmployeeDao employeeStore;

    private EntityDao leaveStore;

    private String employeeLabel;

    private Refreshable leavesHost;

    private SimpleDateFormat dateFormat;

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public LeavesFragment() {
    }

    public static LeavesFragment newInstance(boolean myLeaves, String emptyText) {
        Bundle args = new Bundle();
        args.putBoolean("myleaves",myLeaves);
        args.putString("emptyText", emptyText);
        LeavesFragment fragment = new LeavesFragment();
        // emptyText is also kept in the arguments bundle so it survives fragment recreation.
        fragment.emptyText = emptyText;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (LeavesActivity) getActivity();
        appContext = activity.getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_leaves, container, false);
        LeaveStatusCache.getInstance(appContext);
        preferences = SettingsStore.getInstance(appContext);
        AppUtils.initialize(appContext);
        leaveStore = EntityDao.getInstance(appContext);
        employeeStore = EmployeeDao.getInstance(appContext);
        LeaveStore.getInstance(appContext);
        dateFormat = AppUtils.getDateFormat(appContext);
        // Defaults to "Employee" and prefixes each name, as in "Employee: name".
        employeeLabel = preferences.getHtmlString("label_employee_singular", "Employee");
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        // The field is empty after the fragment is recreated, so the text is read back from the
        // arguments.
        if (emptyText == null && getArguments() != null) {
            emptyText = getArguments().getString("emptyText");
        }
        emptyTextView.setText(emptyText);
        leavesAdapter = new LeavesAdapter();
        recyclerView.setAdapter(leavesAdapter);
        // The host must implement Refreshable; rows appear only once a cursor reaches swapCursor.
        leavesHost = activity;
        leavesHost.refresh();
        return view;
    }

    /**
     * Cursors arriving before the view and adapter exist are ignored.
     */
    public void swapCursor(Cursor cursor) {
        if (leavesAdapter == null) {
            return;
        }
        leavesAdapter.swapCursor(cursor);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) {
            return;
        }
        // The tag is the leave id set in bind; unboxing it assumes a Long tag.
        long _id = (Long) v.getTag();
        Intent i = new Intent(activity, LeaveActivity.class);
        i.putExtra("_id", _id);
        startActivity(i);
    }

    private class LeavesAdapter extends RecyclerView.Adapter<LeaveViewHolder> {

        private Cursor cursor;

        @Override
        public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_leave, parent, false);
            return new LeaveViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LeaveViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            if (!cursor.isClosed() && cursor.moveToPosition(position)) {
                Leave leave = new Leave();
                leave.readFromCursor(cursor);
                holder.bind(leave);
            }
        }

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        /**
         * Unlike the other list adapters in this package, the replaced cursor is not closed here.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
            setEmptyVisible(this.cursor == null || this.cursor.getCount() == 0);
        }

    }

    private class LeaveViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLayout;

        private TextView statusTextView;
        private TextView empTextView;
        private TextView leaveTypeTextView;
        private TextView fromTimeTextView;
        private TextView toTimeTextView;
        private TextView dayscountTextView;

        public LeaveViewHolder(View itemView) {
            super(itemView);
            statusTextView = (TextView) itemView.findViewById(R.id.statusTextView);
            empTextView = (TextView) itemView.findViewById(R.id.empTextView);
            leaveTypeTextView = (TextView) itemView.findViewById(R.id.leaveTypeTextView);
            fromTimeTextView = (TextView) itemView.findViewById(R.id.fromTimeTextView);
            toTimeTextView = (TextView) itemView.findViewById(R.id.toTimeTextView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.itemLayout);
            TextView noOfDaysTextView = (TextView) itemView.findViewById(R.id.noofdays);
            dayscountTextView = (TextView) itemView.findViewById(R.id.dayscount);
            itemLayout.setOnClickListener(LeavesFragment.this);
        }

        public void bind(Leave leave) {
            if (leave == null) {
                return;
            }

            if (itemLayout != null) {
                itemLayout.setTag(leave.getId());
            }

            if (statusTextView != null) {
                // Cancelled overrides status. Status 2 is rejected, 1 approved and 0 applied. Any
                // other value leaves the text from the holder's previous row, and a null status
                // throws.
                if (!leave.isCancelled()) {
                    if (leave.getStatus().intValue() == 2) {
                        statusTextView.setTextColor(getResources().getColor(R.color.leaves_red));
                        statusTextView.setText("Leave Rejected");
                    } else if (leave.getStatus().intValue() == 1) {
                        statusTextView.setTextColor(getResources().getColor(R.color.green_color_chat));
                        statusTextView.setText("Leave Approved");
                    } else if (leave.getStatus().intValue() == 0) {
                        statusTextView.setTextColor(getResources().getColor(R.color.blue));
                        statusTextView.setText("Applied for leave");
                    }
                } else {
                    statusTextView.setTextColor(getResources().getColor(R.color.grey));
                    statusTextView.setText("Leave Cancelled");
                }
            }

            if (empTextView != null) {
                // A null or 0 employee id falls back to the logged-in employee. If that id is also
                // 0, the text is left as it was.
                Long _managerId = leave.getEmployeeId();
                if (_managerId == null || _managerId.longValue() == 0l) {
                    Long loggedInEmployeeId = preferences.getLong("employeeId");
                    if (loggedInEmployeeId.longValue() != 0l) {
                        String empFullName = employeeStore.getFullNameByEmpId(loggedInEmployeeId);
                        empTextView.setText(TextUtils.isEmpty(empFullName) ? "" : employeeLabel + ": " + empFullName);
                    }
                } else {
                    String empFullName = employeeStore.getFullNameByEmpId(_managerId);
                    empTextView.setText(TextUtils.isEmpty(empFullName) ? "" : employeeLabel + ": " + empFullName);
                }
            }

            if (leaveTypeTextView != null) {
                // A null type shows "Type: None", 0 shows "Type: Leave", and an unknown id shows
                // "Type: ".
                Long leaveTypeId = leave.getLeaveTypeId();
                if (leaveTypeId != null) {
                    if (leaveTypeId.longValue() != 0l) {
                        String leaveType = leaveStore.getLeaveTypeName(leaveTypeId);
                        leaveTypeTextView.setText("Type: " + (TextUtils.isEmpty(leaveType) ? "" : leaveType));
                    } else {
                        leaveTypeTextView.setText("Type: Leave");
                    }
                } else {
                    leaveTypeTextView.setText("Type: None");
                }

            }
            SettingsStore settingsStore = SettingsStore.getInstance(EffortApplication.getInstance().getApplicationContext());
            // Defaults to 1; only mode 3 uses the half-day fields below.
            int leaveApplyMode = settingsStore.getInt("leaveApplyMode", 1);
            if (fromTimeTextView != null && toTimeTextView != null) {
                Date from = leave.getFromDate();
                Date to = leave.getToDate();
                // Counts whole days between the dates, so the same date gives 0 before the
                // adjustments below.
                long days = daysBetween(from,to);
                Integer fromTimeOfLeave = leave.getFromTimeOfLeave();
                Integer toTimeOfLeave = leave.getToTimeOfLeave();
                // apply mode 3 allows half days: 0 = full day, 1 = first half, 2 = second half
                if (leaveApplyMode == 3 && fromTimeOfLeave != null && toTimeOfLeave != null && ((fromTimeOfLeave == 1 && toTimeOfLeave == 1) || (fromTimeOfLeave == 0 && toTimeOfLeave == 1) || (fromTimeOfLeave == 2 && toTimeOfLeave == 0) || (fromTimeOfLeave == 2 && toTimeOfLeave == 2))) {
                    double totalDaysCount = days+0.5;
                    dayscountTextView.setText(""+totalDaysCount);
                } else if(leaveApplyMode == 3 && fromTimeOfLeave != null && toTimeOfLeave != null && fromTimeOfLeave == 2 && toTimeOfLeave == 1){
                    double totalDaysCount = days;
                    dayscountTextView.setText(""+totalDaysCount);
                } else{
                    double totalDaysCount = days+1;
                    dayscountTextView.setText(""+totalDaysCount);
                }

                // For an end value outside 0 to 2 neither label is updated. For a start value
                // outside that range the text "null" appears in place of the start date.
                if (leaveApplyMode == 3 && fromTimeOfLeave != null && toTimeOfLeave != null) {
                    String fromHalf = null;
                    if (fromTimeOfLeave == 0) {
                        fromHalf = dateFormat.format(from) + " (full day)";
                    } else if (fromTimeOfLeave == 1) {
                        fromHalf = dateFormat.format(from) + " (first half)";
                    } else if (fromTimeOfLeave == 2) {
                        fromHalf = dateFormat.format(from) + " (second half)";
                    }
                    if (toTimeOfLeave == 0) {
                        fromTimeTextView.setText("From : " + fromHalf);
                        toTimeTextView.setText("To      : " + dateFormat.format(to)+" (full day) ");
                    } else if (toTimeOfLeave == 1) {
                        fromTimeTextView.setText("From : " + fromHalf);
                        toTimeTextView.setText("To      : " + dateFormat.format(to) + "  (first half)");
                    } else if (toTimeOfLeave == 2) {
                        fromTimeTextView.setText("From : " + fromHalf);
                        toTimeTextView.setText("To      : " + dateFormat.format(to)+"  (second half)");
                    }
                } else {
                    fromTimeTextView.setText("From : "+dateFormat.format(from));
                    toTimeTextView.setText("To      : "+dateFormat.format(to));
                }
            }
        }

        /**
         * Measures local wall-clock time, so a DST change does not shorten the count; partial days
         * truncate toward zero. Throws if either date is null.
         */
        public long daysBetween(Date from, Date to) {
            long diff = to.getTime() - from.getTime();
            TimeZone tz = TimeZone.getDefault();
            // Across a spring-forward night, midnight to the next midnight is 23 hours raw; the
            // one-hour offset difference restores 24 hours, so the result is 1.
            diff += tz.getOffset(to.getTime()) - tz.getOffset(from.getTime());
            return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }

    }

}
