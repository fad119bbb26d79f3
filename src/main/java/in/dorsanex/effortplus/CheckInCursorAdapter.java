/*
 * Binds check-in records from a cursor to list cards, showing the customer title, the check-in and
 * check-out times, a day header on the first row of each day, and sync warnings. bindView reads
 * columns by fixed index (0 the record id, 2 the check-in time, 6 the check-out time, 14 the
 * customer row id), so the cursor's projection must keep that order. Titles and unsynced state are
 * looked up per row through CustomEntityDao and CheckInOutLocationDao2. isSameDayAsPrevious
 * briefly moves the shared cursor back one row and then restores it. The activities link opens
 * AdvancedFormsActivity for the row's id.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao2;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckInCursorAdapter extends app.adapters.CursorRecyclerAdapter<CheckInCursorAdapter.ViewHolder> {

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat fullDateFormat;
    private CheckInOutLocationDao2 localStore;
    private CustomEntityDao customEntityDao;
    private Context context;

    public CheckInCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        customEntityDao = CustomEntityDao.getInstance(context);
        localStore = CheckInOutLocationDao2.getInstance(context);
        timeFormat = AppUtils.getTimeFormat(context);
        dateFormat = AppUtils.getDateFormat(context);
        fullDateFormat = AppUtils.getFullDateFormat(context);
    }

    @Override
    public void bindView(CheckInCursorAdapter.ViewHolder holder, Cursor cursor) {
        long rowId = cursor.getLong(14);
        String customerName = customEntityDao.getTitle(rowId);
        holder.customerNameView.setText(customerName);

        Date checkInDate = DateUtils2.parse(cursor.getString(2));
        if (checkInDate != null) {
            holder.checkInView.setText(dateFormat.format(checkInDate));
        }

        // With no check-out, the view gets a single space instead of keeping its old text, so a
        // recycled holder does not show a previous row's check-out.
        Date checkOutDate = DateUtils2.parse(cursor.getString(6));
        if (checkOutDate != null) {
            holder.checkOutView.setText(" - " + dateFormat.format(checkOutDate));
        } else {
            holder.checkOutView.setText(" ");
        }

        // When both times exist but fall on different days, both views are overwritten with
        // fullDateFormat; same-day pairs keep the dateFormat text set above.
        if ((checkInDate != null && checkOutDate != null) && !AppUtils.isSameDay(checkInDate, checkOutDate)) {
            holder.checkInView.setText(fullDateFormat.format(checkInDate));
            holder.checkOutView.setText(" - " + fullDateFormat.format(checkOutDate));
        }

        // The date header appears only on the first row of each day. A row whose check-in time
        // does not parse shows no header.
        if (checkInDate == null || isSameDayAsPrevious(cursor)) {
            holder.dateView.setVisibility(View.GONE);
        } else {
            StringBuffer sb = new StringBuffer();
            // For a row checked in today the header reads "Today, " followed by timeFormat's
            // output; other days show only timeFormat's output.
            if (DateUtils.isToday(checkInDate.getTime())) {
                sb.append("Today, ");
            }

            sb.append(new StringBuffer(timeFormat.format(checkInDate)));
            holder.dateView.setText(sb.toString());
            holder.dateView.setVisibility(View.VISIBLE);
        }

        // The sync icon shows whenever the record has unsynced data; every check below uses the id
        // from column 0.
        if (localStore.hasUnsyncedById(cursor.getLong(0))) {
            holder.syncIcon.setVisibility(View.VISIBLE);
            // The first matching check sets the message. When none matches, the view is hidden.
            if (localStore.isCheckInDirty(cursor.getLong(0))) {
                holder.missingTimeView.setVisibility(View.VISIBLE);
                holder.missingTimeView.setText("Check in time is missing ");
            } else if (localStore.isCheckOutDirty(cursor.getLong(0))) {
                holder.missingTimeView.setVisibility(View.VISIBLE);
                holder.missingTimeView.setText("Check out time is missing ");
            } else if (localStore.hasUnfinalizedLocation(cursor.getLong(0))) {
                holder.missingTimeView.setVisibility(View.VISIBLE);
                holder.missingTimeView.setText("Waiting for the location to be captured");
            } else {
                holder.missingTimeView.setVisibility(View.GONE);
            }
        } else {
            // When nothing is unsynced, missingTimeView is hidden.
            holder.syncIcon.setVisibility(View.GONE);
            holder.missingTimeView.setVisibility(View.GONE);
        }

        // Copied into a final local so the anonymous listener can use it; each bind sets a fresh
        // listener, so a recycled holder opens the row it currently shows.
        final Long jobId = cursor.getLong(0);
        holder.activitiesView.setTextColor(getColorForTheme(context));
        holder.activitiesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = AdvancedFormsActivity.newIntent(context, AdvancedFormsActivity.StartTab.ALL, jobId);
                context.startActivity(i);
            }
        });
    }

    @Override
    public CheckInCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the layout
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layoutIdForListItem = R.layout.list_item_checkins;
        // RecyclerView attaches item views itself, so inflating must not attach to the parent.
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately);
        return new ViewHolder(view);
    }

    /**
     * Holds the card's views, looked up once per inflated layout and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView, customerNameView, checkInView, checkOutView, activitiesView;
        private ImageView syncIcon;
        private TextView missingTimeView;

        public ViewHolder(View convertView) {
            super(convertView);
            convertView.findViewById(R.id.card_view);
            dateView = (TextView) convertView.findViewById(R.id.dateTextView);
            customerNameView = (TextView) convertView.findViewById(R.id.customerNameTv);
            checkInView = (TextView) convertView.findViewById(R.id.checkInTimeTv);
            checkOutView = (TextView) convertView.findViewById(R.id.checkOutTimeTv);
            syncIcon = (ImageView) convertView.findViewById(R.id.checkInSyncPending);
            activitiesView = (TextView) convertView.findViewById(R.id.showActivitiesTv);
            missingTimeView = (TextView) convertView.findViewById(R.id.customerCheckIn);
        }
    }

    /**
     * Maps EffortApplication.themeName, ignoring case, to one of five theme primary colors, and
     * falls back to the default primary color resource for any other name.
     */
    public int getColorForTheme(Context context) {
        if (EffortApplication.themeName.equalsIgnoreCase("BlueGray")) {
            return androidx.core.content.ContextCompat.getColor(context, R.color.primary_blueGray);
        } else if (EffortApplication.themeName.equalsIgnoreCase("purple")) {
            return androidx.core.content.ContextCompat.getColor(context, R.color.primary_purple);
        } else if (EffortApplication.themeName.equalsIgnoreCase("Green")) {
            return androidx.core.content.ContextCompat.getColor(context, R.color.primary_green);
        } else if (EffortApplication.themeName.equalsIgnoreCase("Indigo")) {
            return androidx.core.content.ContextCompat.getColor(context, R.color.primary_indigo);
        } else if (EffortApplication.themeName.equalsIgnoreCase("Red")) {
            return androidx.core.content.ContextCompat.getColor(context, R.color.primary_red);
        }
        return androidx.core.content.ContextCompat.getColor(context, R.color.dorsanex_primary_color);

    }

    /**
     * Returns false at position 0 or below. Otherwise it parses column 2 on this row and on the
     * previous one, then moves back to the saved position. That restore matters because bindView
     * keeps reading columns 0 and 14-derived data after this call; without it, the sync checks and
     * click id would come from the previous record.
     */
    public boolean isSameDayAsPrevious(Cursor cursor) {
        int cursorPosition = cursor.getPosition();
        if (cursorPosition <= 0)
            return false;
        Date date = DateUtils2.parse(cursor.getString(2));
        cursor.moveToPrevious();

        Date previousDate = DateUtils2.parse(cursor.getString(2));
        cursor.moveToPosition(cursorPosition);
        return AppUtils.isSameDay(date, previousDate);
    }

}
