/*
 * Binds holiday rows from a cursor into list items that show a date and an optional description,
 * and forwards taps on an item to a listener. Each row's date comes from column 3, its title
 * from column 1 and its description from column 2. The click listener is a public field that the caller assigns after
 * construction; until then, taps do nothing.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HolidayAdapter extends CursorRecyclerAdapter<HolidayAdapter.HolidayViewHolder> {
    /**
     * Built once from the context and reused for every bound row.
     */
    private final SimpleDateFormat dateFormat;
    public HolidayItemClickListener itemClickListener;

    public HolidayAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        dateFormat = AppUtils.getDisplayDateFormat(context);
    }

    @Override
    public void bindView(HolidayViewHolder viewHolder, Cursor cursor) {

        Log.i("TAG","onBindViewHolder");
        // Column 3 holds the date string; the parsed date is used below both for the today check
        // and for formatting.
        Date creationDate = DateUtils2.parseDate(cursor.getString(3));


        StringBuffer stringBuffer = new StringBuffer();
        // Example: a row dated today shows "Today, " followed by the formatted date, while any
        // other day shows only the formatted date.
        if (DateUtils.isToday(creationDate.getTime())) {
            stringBuffer = stringBuffer.append("Today, ");
        }
        stringBuffer = stringBuffer.append(new StringBuffer(dateFormat.format(creationDate)));
        viewHolder.timeView.setText(stringBuffer.toString());
        viewHolder.timeView.setVisibility(View.VISIBLE);
        viewHolder.titleView.setText(cursor.getString(1));
        String description = cursor.getString(2);
        viewHolder.descriptionView.setText(description);
        // The description view is hidden when the text is empty, so items without a description
        // take no space. Visibility is set again on every bind because holders are reused.
        viewHolder.descriptionView.setVisibility(AppUtils.isNotEmpty(description) ? View.VISIBLE : View.GONE);
    }

    @Override
    public HolidayViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_holiday, parent, false);
        Log.i("TAG","onBindViewHolder");
        return new HolidayViewHolder(view);
    }

    public interface HolidayItemClickListener {
        void onItemClick(View v, int position);
    }

    public class HolidayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView timeView;
        public TextView titleView;
        public TextView descriptionView;
        public LinearLayout itemLayout;

        public HolidayViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.timeTextView);
            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            descriptionView = (TextView) itemView.findViewById(R.id.descriptionTextView);

            itemLayout = itemView.findViewById(R.id.holidaysItem);
            itemLayout.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The listener is optional and taps are ignored without one; the value of B() is
                // passed as the position argument.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

    }
}
