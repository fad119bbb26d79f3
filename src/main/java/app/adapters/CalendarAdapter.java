/*
 * Binds a cursor of calendar entries to list rows, grouping the rows by the date string in column
 * 5. CursorRecyclerAdapter moves the cursor to a row and calls bindView. bindView reads the title,
 * id and type columns and picks an icon by type. It then peeks at the neighbouring rows through
 * isSameDateAsNext and isSameDateAsPrevious to decide whether to show the date labels and the
 * separator. Both helpers move the shared cursor and put it back, so bindView keeps reading the
 * current row afterwards. Clicks on a row go to an optional ItemClickListener with the adapter
 * position.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.util.Date;

public class CalendarAdapter extends CursorRecyclerAdapter<CalendarAdapter.CalendarViewHolder> {

    private Context context;
    /**
     * Set in each view holder's constructor, so it is filled once the first holder exists;
     * bindView reads it only for type 6 rows.
     */
    private WorksDao dataStore;
    /**
     * Calls getInstance on four DAOs without keeping the results; only the context is stored, and
     * the holders later use it to fetch WorksDao.
     */
    public CalendarAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        AssignedRouteStore.getInstance(context);
        CompletedActivityDao.getInstance(context);
        ActivitySpecDao.getInstance(context);
        EmployeeDao.getInstance(context);
        this.context = context;
    }

    /**
     * Reports whether the next row carries the same date as the current one, comparing the column
     * 5 strings with AppUtils.isSameDate.
     */
    public boolean isSameDateAsNext(Cursor cursor) {
        int position = cursor.getPosition();
        // No next item if no more items, i.e. this is the last
        if(position >= cursor.getCount() - 1)
            return false;
        String currentDate = cursor.getString(5);
        cursor.moveToNext();
        String nextDate = cursor.getString(5);
        // Restores the row bindView was called on; without this, bindView's later reads of column
        // 5 would read the neighbouring row instead.
        cursor.moveToPosition(position);
        return AppUtils.isSameDate(currentDate, nextDate);
    }

    /**
     * Mirror of isSameDateAsNext for the row before; position 0 returns false, so the first row
     * always shows its date.
     */
    public boolean isSameDateAsPrevious(Cursor cursor) {
        int position = cursor.getPosition();
        // No previous item if already on first position
        if(position <= 0)
            return false;
        String currentDate = cursor.getString(5);
        cursor.moveToPrevious();
        String previousDate = cursor.getString(5);
        cursor.moveToPosition(position);
        return AppUtils.isSameDate(currentDate, previousDate);
    }



    @Override
    public void bindView(CalendarViewHolder holder, Cursor cursor) {
        Log.i("TAG","onBindViewHolder");
        String title = cursor.getString(2);
        holder.titleView.setText(title);
        final long itemId = cursor.getLong(0);
        // Stores the row id on the item view under R.id.activity_item_id, so code holding the
        // clicked view can recover which entry it was.
        holder.container.setTag(R.id.activity_item_id, itemId);
        // Column 1 holds the entry type; a type with no case below, or a type 6 row whose work is
        // not found, sets no image.
        switch(cursor.getInt(1)) {
            case 1:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_jobs);
                break;
            case 2:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_holidays);
                break;
            case 3:
                holder.typeImage.setImageResource(R.drawable.ic_agenda_swd);
                break;
            case 7:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_planner);
                break;
            case 4:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_leaves);
                break;
            case 5:
                holder.typeImage.setImageResource(R.drawable.ic_drawer_completed_route);
                break;
            case 6:
                // Work item ids are offset in the calendar cursor
                Work work = dataStore.getWork(itemId - 6000000000000000L);
                if (work != null) {
                    // An invitation state of exactly 1 picks the invitation icon; null or any
                    // other value falls back to the plain work icon.
                    if (work.getInvitationState() != null && work.getInvitationState().intValue() == 1) {
                        holder.typeImage.setImageResource(R.drawable.ic_inivtation);
                    } else {
                        holder.typeImage.setImageResource(R.drawable.ic_work);
                    }
                }
                break;
        }
        // The separator shows only under the last row of a date group, so rows of one date appear
        // as a single block.
        if(isSameDateAsNext(cursor)) {
            holder.separatorView.setVisibility(View.INVISIBLE);
        } else {
            holder.separatorView.setVisibility(View.VISIBLE);
        }
        // The date and day labels show only on the first row of a date group; INVISIBLE, unlike
        // GONE, keeps the labels' space in the layout.
        if(isSameDateAsPrevious(cursor)) {
            holder.dateView.setVisibility(View.INVISIBLE);
            holder.dayView.setVisibility(View.INVISIBLE);
        } else {
            Date date = DateUtils2.parseDate(cursor.getString(5));
            StringBuffer buffer = new StringBuffer().append(AppUtils.getDateText(date));
            holder.dateView.setText(buffer.toString());
            holder.dayView.setText(AppUtils.getDayText(date));
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dayView.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public CalendarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mCurrentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_calendar, parent, false);
        CalendarViewHolder viewHolder = new CalendarViewHolder(mCurrentView);
        Log.i("TAG","onBindViewHolder");
        return viewHolder;
    }

    /**
     * Holds the views of one row; the root view is itself the clickable container.
     */
    public class CalendarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView dateView, dayView;
        private TextView titleView;
        private LinearLayout container;
        private View separatorView;
        private ImageView typeImage;
        public CalendarViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.dateView);


            dayView = (TextView) itemView.findViewById(R.id.dayView);
            titleView = (TextView) itemView.findViewById(R.id.titleTV);
            container = (LinearLayout) itemView;
            separatorView = itemView.findViewById(R.id.seperatorBar);
            typeImage = (ImageView)itemView.findViewById(R.id.typeImageView);
            container.setOnClickListener(this);
            // Each new holder fetches WorksDao again into the adapter's shared dataStore field.
            dataStore = WorksDao.getInstance(context);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, clicks are ignored; getAdapterPosition gives the row's
            // position at click time rather than at bind time.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public ItemClickListener itemClickListener;

    // Anyone can call this to set the item click listener
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        public void onItemClick(View view, int position);
    }
}
