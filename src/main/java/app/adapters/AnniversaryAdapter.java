/*
 * Lists reminder and anniversary rows from a cursor as cards. When the form in column 0 and the
 * customer in column 1 have a reminder field, the card shows the work spec name, the reminder
 * remarks, the reminder date and time, and a completed mark. Otherwise it shows the customer name,
 * the location, the anniversary date and the days to or from it. The date of today is captured
 * once in the constructor and used for every day count. Either way the card's tag gets a form id,
 * which the holder's click handler uses to open the customer screen or the work screen.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AnniversaryAdapter extends CursorRecyclerAdapter<AnniversaryAdapter.AnniversaryViewHolder> {
    public CustomerRepository customerRepository;
    Calendar calendar;
    /**
     * currentMonth is stored 1-based, to match the month in cursor column 5 and the "dd MM yyyy"
     * parse below.
     */
    int currentYear, currentMonth, currentDay;
    ArrayList<Long> pendingIds = new ArrayList<>();
    public WorksDao workRepository;
    public FieldsDao reminderRepository;
    public EntityDao locationRepository;
    private Context context;
    /**
     * Indexed by month - 1, so the cursor month must be in the range 1 to 12, or the lookup
     * throws.
     */
    String monthNames[] = {
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
    };

    public AnniversaryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        calendar = Calendar.getInstance();

        this.context = context;
        calendar = Calendar.getInstance();
        // Captured once: an adapter kept alive past midnight keeps counting days from the day it
        // was created.
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        workRepository = WorksDao.getInstance(context);
        customerRepository = CustomerRepository.getInstance(context);
        reminderRepository = FieldsDao.getInstance(context);
        locationRepository = EntityDao.getInstance(context);
        WorkSpecRepository.getInstance(context);
    }

    @Override
    public void bindView(AnniversaryAdapter.AnniversaryViewHolder holder, Cursor cursor) {
        Log.i("TAG", "onBindViewHolder");
        Long localCustomerId = cursor.getLong(1);

        Long remoteCustomerId = cursor.getLong(2);
        Long localFormId = cursor.getLong(0);
        new ArrayList<>();
        SimpleDateFormat dayFormat = AppUtils.getDateFormat(context);
        SimpleDateFormat timeFormat = AppUtils.getTimeOfDayFormat(context);
        // Reminder branch: taken whenever the form and customer pair has a reminder field.
        if (reminderRepository.findReminderField(localFormId, localCustomerId) != null) {
            ArrayList<Long> reminderIdList = reminderRepository.getReminderFieldIds(localFormId, localCustomerId);
            if (reminderIdList != null) {
                // Each field overwrites the same views, so when several reminder fields exist, the
                // last one in the list is what stays on screen.
                for (Long fieldId : reminderIdList) {
                    FormField field = reminderRepository.getFieldById(fieldId);
                    reminderRepository.getReminderRemarksValue(field);
                    holder.nameView.setText(WorkSpecRepository.getInstance(context).getWorkSpecName(workRepository.getWorkSpecIdByForm(localFormId)));
                    LinkedHashMap<String, String> remarksData = FieldsDao.getInstance(context).getReminderRemarksMap(field);
                    if (remarksData != null) {
                        holder.eventView.setVisibility(View.VISIBLE);
                        // Only the last remarks entry stays visible; with entries "Visit: Done"
                        // then "Note: Call", the text ends as "Note: Call".
                        for (Map.Entry<String, String> fieldMapData : remarksData.entrySet()) {
                            String eventName = fieldMapData.getKey();
                            String eventValue = fieldMapData.getValue();
                            holder.eventView.setText(eventName + ": " + eventValue);
                        }
                    } else {
                        holder.eventView.setVisibility(View.GONE);
                    }
                    // The reminder date is the field's remote value, shown with the date format
                    // followed by the time-of-day format.
                    Date utilDate = DateUtils2.parseDate(field.getRemoteValue());
                    holder.dateView.setText("Reminder: " + dayFormat.format(utilDate) + " " + timeFormat.format(utilDate));
                    holder.intervalView.setVisibility(View.GONE);
                    if (DateUtils.isToday(utilDate.getTime())) {
                        holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.dorsanex_seperator_calendar_item));
                    } else {
                        holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white_color));
                    }
                    Work work = workRepository.getWorkByFormId(localFormId);
                    // "Completed" is shown when the work's status row is marked completed.
                    if (work != null && work.isStatusCompleted()) {
                        holder.workStatusText.setVisibility(View.VISIBLE);
                        holder.workStatusText.setText("Completed");
                        holder.workStatusText.setTextColor(context.getResources().getColor(R.color.completed_color));
                    } else {
                        holder.workStatusText.setVisibility(View.GONE);
                    }
                    holder.cardView.setTag(localFormId);
                }
            }
        } else {
            // A local id of 0 falls back to a lookup by the remote customer id from column 2.
            if (localCustomerId == null || localCustomerId == 0) {
                localCustomerId = customerRepository.getCustomerIdByRemoteId(remoteCustomerId);
            }
            if (localCustomerId != null) {
                holder.eventView.setVisibility(View.VISIBLE);
                // Each customer id is added to this list only once, however often its row is
                // bound again while scrolling.
                if (!pendingIds.contains(localCustomerId)) {
                    pendingIds.add(localCustomerId);
                }
                long EntityId = cursor.getLong(3);
                String customerName = customerRepository.getCustomerNameById(localCustomerId);
                String locationName = locationRepository.getEntityName(EntityId);
                int date = cursor.getInt(4);
                int month = cursor.getInt(5);
                int year = cursor.getInt(6);
                cursor.getLong(3);

                holder.nameView.setText(customerName);
                holder.eventView.setText(locationName);
                holder.workStatusText.setVisibility(View.GONE);
                // A year of 0 or -1 means no year: the text reads like "5 March", and the day
                // count below uses the current year instead.
                if (year != 0 && year != -1) {
                    holder.dateView.setText(date + " " + monthNames[month - 1] + " " + year);
                } else {
                    holder.dateView.setText(date + " " + monthNames[month - 1]);
                }
                // Both strings use the same pattern, so the difference is between two midnights;
                // an event 4 days after today gives "4 days left..", one 4 days before gives "4
                // days ago..", and the same day gives " Today..".
                String dateText = date + " " + month + " " + ((year != 0 && year != -1) ? year : currentYear);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy");
                try {
                    Date eventDate = sdf.parse(dateText);
                    Date currentDate = sdf.parse(currentDay + " " + currentMonth + " " + currentYear);
                    // Days are computed from whole-day midnights, so rounding the milliseconds
                    // to whole days gives the day count, even when a DST shift inside the range
                    // adds or removes an hour.
                    Long timeDifference = eventDate.getTime() - currentDate.getTime();
                    // Yearless events are always placed in the current year, so one whose day has
                    // passed this year counts as days ago rather than days until next year.
                    long difInDays = Math.round(timeDifference / (double) TimeUnit.DAYS.toMillis(1));
                    if (difInDays < 0) {
                        holder.intervalView.setVisibility(View.VISIBLE);
                        holder.intervalView.setText(Math.abs(difInDays) + " days ago..");
                    } else if (difInDays > 0) {
                        holder.intervalView.setVisibility(View.VISIBLE);
                        holder.intervalView.setText(Math.abs(difInDays) + " days left..");
                    } else {
                        holder.intervalView.setVisibility(View.VISIBLE);
                        holder.intervalView.setText(" Today..");
                    }
                } catch (ParseException e1) {
                }

                // All three parts must match, so a yearless row (year 0 or -1) never gets the
                // highlight, even on its day.
                if (date == currentDay && month == currentMonth && year == currentYear) {
                    holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.dorsanex_seperator_calendar_item));
                } else {
                    holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
                }
                // The card's tag is the form id linked to this customer, which onClick uses to
                // find what to open.
                Long formId = customerRepository.getLocalFormIdByCustomerId(localCustomerId);
                holder.cardView.setTag(formId);
            }
        }
    }

    @Override
    public AnniversaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.anniversary_date_list, parent, false);
        Log.i("TAG", "onBindViewHolder");
        return new AnniversaryViewHolder(view);
    }


    public class AnniversaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public TextView dateView;
        public TextView eventView;
        public TextView intervalView;
        public CardView cardView;
        public TextView workStatusText;

        public AnniversaryViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.nameTxt);
            eventView = (TextView) itemView.findViewById(R.id.eventTxt);
            intervalView = (TextView) itemView.findViewById(R.id.interval);
            dateView = (TextView) itemView.findViewById(R.id.dateTxt);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            ImageView viewCustomer = (ImageView) itemView.findViewById(R.id.view_customer);
            workStatusText = (TextView) itemView.findViewById(R.id.workStatusText);
            // The listener sits on the whole item view, and onClick reads that view's tag.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag must be a Long form id. A customer linked to the form opens the customer
            // screen with its id under "_id"; otherwise a work linked to the form opens the work
            // screen in view mode. When neither exists, nothing happens.
            if (v != null && v.getTag() != null) {
                Customer customer = customerRepository.getCustomerByLocalFormId((Long) v.getTag());
                Long customerId = customerRepository.getCustomerIdByLocalFormId((Long) v.getTag());
                if (customer != null) {
                    Intent intent = new Intent(context, CustomerActivity.class);
                    intent.putExtra("_id", customerId);
                    context.startActivity(intent);
                } else {
                    Long localFormId = (Long) v.getTag();
                    Work work = workRepository.getWorkByFormId(localFormId);
                    if (work != null) {
                        Long workSpecId = work.getWorkSpecId();
                        Intent intent = new Intent(context, WorkActivity.class);
                        intent.putExtra("editMode", false);
                        intent.putExtra("workSpecId", workSpecId);
                        intent.putExtra("_id", work.getLocalId());
                        context.startActivity(intent);
                    }
                }
            }
        }
    }
}
