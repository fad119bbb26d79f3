/*
 * Shows check-in records from a cursor as cards, each with the customer name, check-in and
 * check-out times, a date header, sync status and a link to the visit's activities. bindView reads
 * the row id (column 0), the check-in time (column 2), the check-out time (column 6) and the
 * customer id (column 14). It looks up the customer name in CustomerRepository and the sync state
 * in CheckInLocationDao. Times are formatted with the formats fetched once in the constructor. A
 * date header appears only where a row's check-in day differs from the row above;
 * isSameDateAsPrevious finds this by moving the shared cursor and moving it back. Tapping the
 * activities label opens AdvancedFormsActivity for that check-in.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AdvancedFormsActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckInAdapter extends CursorRecyclerAdapter<CheckInAdapter.CheckInViewHolder> {

    private CustomerRepository catalog;
    private CheckInLocationDao checkInStatus;
    /**
     * Fetched from AppUtils once at construction and reused for every row.
     */
    private SimpleDateFormat dateFormat, timeFormat, dateTimeFormat;
    private Context context;

    public CheckInAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        catalog = CustomerRepository.getInstance(context);
        checkInStatus = CheckInLocationDao.getInstance(context);
        dateFormat = AppUtils.getDateFormat(context);
        timeFormat = AppUtils.getTimeFormat(context);
        dateTimeFormat = AppUtils.getDateTimeFormat(context);
    }

    @Override
    public void bindView(CheckInViewHolder holder, Cursor cursor) {

        // Column 14 is the customer id; the displayed name comes from CustomerRepository rather
        // than from the cursor.
        long customerId = cursor.getLong(14);
        String customerName =  catalog.getCustomerName(customerId);
        holder.customerName.setText(customerName);

        final Date checkInTime = DateUtils2.parseDate(cursor.getString(2));
        if (checkInTime != null) {
            holder.checkInText.setText(timeFormat.format(checkInTime));
        }
        // When parseDate yields null for the check-out, a single space replaces the text, clearing
        // whatever a recycled holder showed before.
        final Date checkOutTime = DateUtils2.parseDate(cursor.getString(6));
        if (checkOutTime != null) {
            holder.checkOutText.setText(" - " + timeFormat.format(checkOutTime));
        } else {
            holder.checkOutText.setText(" ");
        }

        // When a visit spans midnight, both ends switch to date-time format; for example, check-in
        // 23:30 and check-out 01:10 the next day would otherwise read as 23:30 - 01:10, with no
        // sign of the day change.
        if (checkInTime != null && checkOutTime != null && !AppUtils.isSameDay(checkInTime, checkOutTime)) {
            holder.checkInText.setText(dateTimeFormat.format(checkInTime));
            holder.checkOutText.setText(" - " + dateTimeFormat.format(checkOutTime));
        }

        // The header is shown on the first row of each check-in day; a row whose check-in time
        // does not parse never shows it.
        boolean hidedate = checkInTime == null || isSameDateAsPrevious(cursor);
        if (hidedate) {
            holder.dateText.setVisibility(View.GONE);
        } else {
            // Builds the header text, prefixed with "Today, " when the check-in falls on the
            // current day by the device clock.
            StringBuffer dateString = new StringBuffer();
            // A row whose check-in time failed to parse never reaches this branch, so checkInTime
            // is set here.
            if (DateUtils.isToday(checkInTime.getTime()))
                dateString.append("Today, ");
            dateString.append(new StringBuffer(dateFormat.format(checkInTime)));
            holder.dateText.setText(dateString.toString());
            holder.dateText.setVisibility(View.VISIBLE);
        }

        // Only rows pending sync show the sync icon and a reason. The checks run in order (missing
        // check-in, then missing check-out, then pending location), and the first that matches
        // sets the message.
        if (checkInStatus.isPendingSyncById(cursor.getLong(0))) {
            holder.syncIcon.setVisibility(View.VISIBLE);
            // The message is set on every bind, so a recycled holder never keeps old text.
            if(checkInStatus.isPendingCheckIn(cursor.getLong(0))){
                holder.customerCheckInText.setVisibility(View.VISIBLE);
                holder.customerCheckInText.setText("Check in time is missing ");
            }else if(checkInStatus.isPendingCheckOut(cursor.getLong(0))){
                holder.customerCheckInText.setVisibility(View.VISIBLE);
                holder.customerCheckInText.setText("Check out time is missing ");
            }else if (checkInStatus.isLocationPending(cursor.getLong(0))){
                holder.customerCheckInText.setVisibility(View.VISIBLE);
                holder.customerCheckInText.setText("Waiting for the location to be captured");
            } else {
                // The label is hidden when no message applies, here and for rows that are not
                // pending sync.
                holder.customerCheckInText.setVisibility(View.GONE);
            }
        } else {
            holder.syncIcon.setVisibility(View.GONE);
            holder.customerCheckInText.setVisibility(View.GONE);
        }

        // Read into a final local so the click listener below captures this row's id; the listener
        // is replaced on each bind, so a recycled holder opens the row it now shows.
        final Long checkInId = cursor.getLong(0);

        // The link colour follows the current theme through themeColor on every bind.
        holder.activitiesText.setTextColor(themeColor(context));
        holder.activitiesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = AdvancedFormsActivity.newIntent(context, AdvancedFormsActivity.StartTab.ALL, checkInId);
                context.startActivity(i);
            }
        });
    }

    @Override
    public CheckInViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mCurrentView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_checkins, parent, false);
        return new CheckInViewHolder(mCurrentView);
    }

    /**
     * Maps EffortApplication.theme, matched ignoring case, to that theme's primary colour; any
     * name not listed, such as "Orange", gets the default primary colour.
     */
    public int themeColor(Context context) {
        if(EffortApplication.theme.equalsIgnoreCase("BlueGray")) {
            return ContextCompat.getColor(context, R.color.primary_blueGray);
        } else if(EffortApplication.theme.equalsIgnoreCase("purple")) {
            return ContextCompat.getColor(context, R.color.primary_purple);
        } else if(EffortApplication.theme.equalsIgnoreCase("Green")) {
            return ContextCompat.getColor(context, R.color.primary_green);
        } else if(EffortApplication.theme.equalsIgnoreCase("Indigo")) {
            return ContextCompat.getColor(context, R.color.primary_indigo);
        } else if(EffortApplication.theme.equalsIgnoreCase("Red")) {
            return ContextCompat.getColor(context, R.color.primary_red);
        }
        return ContextCompat.getColor(context, R.color.dorsanex_primary_color);
    }
    /**
     * Holds the card's views for one check-in row; every view lookup happens once, when the holder
     * is created.
     */
    public class CheckInViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText, customerName, checkInText, checkOutText;
        private ImageView syncIcon;
        private TextView activitiesText;
        private TextView customerCheckInText;
        public CheckInViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.card_view);
            dateText = (TextView)itemView.findViewById(R.id.dateTextView);
            customerName = (TextView)itemView.findViewById(R.id.customerNameTv);
            checkInText = (TextView)itemView.findViewById(R.id.checkInTimeTv);
            checkOutText = (TextView)itemView.findViewById(R.id.checkOutTimeTv);
            syncIcon = (ImageView)itemView.findViewById(R.id.checkInSyncPending);
            activitiesText = (TextView)itemView.findViewById(R.id.showActivitiesTv);
            customerCheckInText = (TextView) itemView.findViewById(R.id.customerCheckIn);
        }
    }

    /**
     * Compares the parsed check-in times (column 2) of this row and the row above by calendar day,
     * then restores the cursor so bindView's later reads still target its own row; the first row
     * returns false.
     */
    public boolean isSameDateAsPrevious(Cursor cursor) {
        int position = cursor.getPosition();

        if (position <= 0)
            return false;

        final Date currdate = DateUtils2.parseDate(cursor.getString(2));

        cursor.moveToPrevious();

        final Date previousdate = DateUtils2.parseDate(cursor.getString(2));
        cursor.moveToPosition(position);

        return AppUtils.isSameDay(currdate, previousdate);
    }
}
