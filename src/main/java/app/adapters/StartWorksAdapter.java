/*
 * Lists start and stop work records from a cursor, grouping them under day headers and flagging
 * records that still wait to sync. Each row shows the start time from column 2 and the stop time
 * from column 6, switching both to a date-time format when they fall on different days. A day
 * header appears only on the first row and on rows whose day differs from the row before, which
 * isSameDayAsPrevious finds by stepping the cursor back and then restoring it. The sync icon and
 * status message come from StartWorkStopWorkDao queries keyed by the row id in column 0.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartWorksAdapter extends CursorRecyclerAdapter<StartWorksAdapter.StartWorkViewHolder> {


    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat shortDateFormat;
    private StartWorkStopWorkDao workService;


    public StartWorksAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        CustomerRepository.getInstance(context);
        workService = StartWorkStopWorkDao.getInstance(context);

        CheckInLocationDao.getInstance(context);
        dateFormat = AppUtils.getDayHeaderFormat(context);
        // shortDateFormat holds the time-only format and timeFormat below holds the date-time
        // format; binding uses them in that sense.
        shortDateFormat = AppUtils.getTimeFormat(context);

        timeFormat = AppUtils.getDateTimeFormat(context);

    }
    
    
    /**
     * Expects the cursor on the row being bound. Position 0 or less counts as a new day, so the
     * first row always gets a header.
     */
    public boolean isSameDayAsPrevious(Cursor cursor) {
        int position = cursor.getPosition();
        boolean result;
        if (position <= 0) {
            result = false;
        } else {
            String currentCreationTime = cursor.getString(2);
            Date currentCreationDate = DateUtils2.parseDate(currentCreationTime);
            cursor.moveToPrevious();
            String previousCreationTime = cursor.getString(2);
            Date previousCreationDate = DateUtils2.parseDate(previousCreationTime);
            // Restoring the position matters because onBindViewHolder keeps reading column 0 from
            // this cursor after the call.
            cursor.moveToPosition(position);
            result = AppUtils.isSameDay(currentCreationDate, previousCreationDate);

        }
        return result;
    }

    @Override
    public void bindView(StartWorkViewHolder viewHolder, Cursor cursor) {
        Date startDate = DateUtils2.parseDate(cursor.getString(2));
        if(startDate!=null) {
            viewHolder.startTimeView.setText(shortDateFormat.format(startDate)+" - ");
        }
        else {
            viewHolder.startTimeView.setText(" ");
        }
        Date stopDate = DateUtils2.parseDate(cursor.getString(6));
        if(stopDate!=null) {
            viewHolder.stopTimeView.setText(shortDateFormat.format(stopDate));
        }
        else {
            // A missing stop time shows a blank, so a reused holder does not keep an older stop
            // time.
            viewHolder.stopTimeView.setText(" ");
        }


        // Example: a record started at 22:00 one day and stopped at 06:00 the next switches both
        // views from time only to the date-time format.
        if(startDate!=null && stopDate!=null && !AppUtils.isSameDay(startDate,stopDate)) {
            viewHolder.startTimeView.setText(timeFormat.format(startDate)+" - ");
            viewHolder.stopTimeView.setText(timeFormat.format(stopDate));
        }
        // Rows on the same day as the previous row hide the header, so only the first row of each
        // day shows the date.
        if (isSameDayAsPrevious(cursor)) {
            viewHolder.dateView.setVisibility(View.GONE);


        } else if (startDate == null) {
            viewHolder.dateView.setVisibility(View.GONE);
        } else {

            StringBuffer stringBuffer = new StringBuffer();
            if (DateUtils.isToday(startDate.getTime())) {
                stringBuffer = stringBuffer.append("Today, ");
            }
            stringBuffer = stringBuffer.append(new StringBuffer(dateFormat.format(startDate)));
            viewHolder.dateView.setText(stringBuffer.toString());
            viewHolder.dateView.setVisibility(View.VISIBLE);
        }
        String currentDate = DateUtils2.getCurrentDate();
        // The pending check combines today's date from DateUtils2 with the row id.
        if (workService.isPendingSync(currentDate, cursor.getLong(0))) {
            viewHolder.syncIcon.setVisibility(View.VISIBLE);

            // Messages are checked in order: missing start, missing stop, then waiting for
            // location. When none applies, the last branch hides the status view.
            if (workService.isStartDirty(cursor.getLong(0))) {
                viewHolder.statusView.setVisibility(View.VISIBLE);
                viewHolder.statusView.setText("Start work time is missing");
            } else  if  (workService.isStopDirty(cursor.getLong(0))) {
                viewHolder.statusView.setVisibility(View.VISIBLE);
                viewHolder.statusView.setText("Stop work time is missing");

            }
            else  if  (workService.isReadyToFinalize(cursor.getLong(0))) {
                viewHolder.statusView.setVisibility(View.VISIBLE);
                viewHolder.statusView.setText("Waiting for the location to be captured");

            }
            else{
                viewHolder.statusView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.syncIcon.setVisibility(View.GONE);
            viewHolder.statusView.setVisibility(View.GONE);
        }

    }

    @Override
    public StartWorkViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_start_works, parent, false);
        return new StartWorkViewHolder(view);
    }

    public class StartWorkViewHolder extends RecyclerView.ViewHolder {


        private TextView dateView;
        private TextView startTimeView;
        private TextView stopTimeView;
        private ImageView syncIcon;
        private TextView statusView;

        public StartWorkViewHolder(View itemView) {
            super(itemView);
            CardView cardView = (CardView) itemView.findViewById(R.id.card_view);
            startTimeView = (TextView) itemView.findViewById(R.id.startWorkTimeTv);
            stopTimeView = (TextView) itemView.findViewById(R.id.stopWorkTimeTv);
            dateView = (TextView) itemView.findViewById(R.id.dateTextView);
            syncIcon = (ImageView) itemView.findViewById(R.id.syncPending);
            statusView = (TextView) itemView.findViewById(R.id.startWork);


        }

    }
}
