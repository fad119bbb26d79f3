/*
 * Shows a month grid as a compound view. init labels seven columns from Monday and wires each cell
 * so a click checks only that cell and reports its DayCell to the listener. refreshCells fills the
 * cells in order: trailing days of the previous month, each day of the displayed month, then
 * leading days of the next month, and hides any cells left over. Days of the displayed month that
 * have calendar items in the jobs DAO get a green background. onLayout sizes the cells from the
 * view width. setDateDisplay changes only the title, so refresh must be called afterwards to
 * redraw the grid.
 */
package com.wt.calendarcard;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarCardForAllItems extends RelativeLayout {

    private TextView                   titleView;
    private LinearLayout               gridLayout;
    private Calendar                   dateDisplay;
    /**
     * Only init reads this, and init runs inside the constructor, so setItemLayout does not change
     * cells that are already built.
     */
    private int                        itemLayout    = R.layout.card_item_simple;
    private CellRenderer                         defaultRenderer;
    private CellRenderer itemRenderer;
    private OnCellClickListener cellClickListener;
    /**
     * Holds every grid cell in row-major order. refreshCells fills them by index from 0, so the
     * grid needs enough cells for the leading blanks, the month and the trailing blanks, or
     * cells.get throws.
     */
    private ArrayList<CheckableLayout> cells         = new ArrayList<CheckableLayout>();
    /**
     * Used only to count calendar items for each day of the displayed month.
     */
    JobsDao dateComparer;
   
    public CalendarCardForAllItems(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void init(final Context context) {
        // Skip initialization in the layout editor.
        if (isInEditMode()) return;
        DayPlannerDao.getInstance(context);
        SettingsStore.getInstance(context);
        // Initialize UI
        dateComparer = JobsDao.getInstance(context);
        // Inflated without a parent and attached through addView once the cells are wired.
        View layout = LayoutInflater.from(context).inflate(R.layout.calendar_card_view, null, false);
        if (dateDisplay == null) dateDisplay = Calendar.getInstance();
        titleView = (TextView) layout.findViewById(R.id.cardTitle);
        gridLayout = (LinearLayout) layout.findViewById(R.id.cardGrid);
        titleView.setText(new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(dateDisplay.getTime()));

        Calendar start = Calendar.getInstance();
        // Setting DAY_OF_WEEK to MONDAY moves to the Monday of the current week, and each add of
        // one day gives the next name. The headers therefore read Monday to Sunday, matching the
        // Monday-first blank counts below.
        start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        TextView dayName1 = (TextView) layout.findViewById(R.id.cardDay1);
        dayName1.setText(start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        start.add(Calendar.DAY_OF_WEEK, 1);
        TextView dayName2 = (TextView) layout.findViewById(R.id.cardDay2);
        dayName2.setText(start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        start.add(Calendar.DAY_OF_WEEK, 1);
        TextView dayName3 = (TextView) layout.findViewById(R.id.cardDay3);
        dayName3.setText(start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        start.add(Calendar.DAY_OF_WEEK, 1);
        TextView dayName4 = (TextView) layout.findViewById(R.id.cardDay4);
        dayName4.setText(start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        start.add(Calendar.DAY_OF_WEEK, 1);
        TextView dayName5 = (TextView) layout.findViewById(R.id.cardDay5);
        dayName5.setText(start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        start.add(Calendar.DAY_OF_WEEK, 1);
        TextView dayName6 = (TextView) layout.findViewById(R.id.cardDay6);
        dayName6.setText(start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        start.add(Calendar.DAY_OF_WEEK, 1);
        TextView dayName7 = (TextView) layout.findViewById(R.id.cardDay7);
        dayName7.setText(start.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

        LinearLayout row;
        CheckableLayout cell;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int rows = 0; rows < gridLayout.getChildCount(); rows++) {
            row = (LinearLayout) gridLayout.getChildAt(rows);
            for (int cols = 0; cols < row.getChildCount(); cols++) {
                cell = (CheckableLayout) row.getChildAt(cols);
                // Unchecks every cell, checks the clicked one and passes its DayCell tag to the
                // listener. refreshCells disables the blank cells, so their clicks never reach
                // this handler.
                cell.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (CheckableLayout cell : cells)
                            cell.setChecked(false);
                        ((CheckableLayout) v).setChecked(true);
                        if (getOnCellItemClick() != null) getOnCellItemClick().onCellClick(v, (DayCell) v.getTag());
                    }

                });
                // Every cell gets exactly one child, and the renderers and refreshCells treat
                // child 0 as that item and cast it to TextView.
                cell.addView(inflater.inflate(itemLayout, cell, false));
                cells.add(cell);
            }
        }

        addView(layout);

        // Draws the day number as bold small text, centred and aligned to the top of the cell,
        // with its margins and padding cleared.
        defaultRenderer = new CellRenderer() {

            @Override
            public void render(CheckableLayout view, DayCell cellItem) {
                // Day number
                ((TextView) view.getChildAt(0)).setText(cellItem.getDayNumber().toString());
                ((TextView) view.getChildAt(0)).setTextAppearance(context, R.style.TextAppearance_AppCompat_Small);
                ((TextView) view.getChildAt(0)).setTypeface(null, Typeface.BOLD);
                ((TextView) view.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams dayLayoutParams = (RelativeLayout.LayoutParams) view.getChildAt(0).getLayoutParams();
                dayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                dayLayoutParams.setMargins(0, 0, 0, 0);
                view.getChildAt(0).setLayoutParams(dayLayoutParams);
                view.getChildAt(0).setPadding(0, 0, 0, 0);
            }

        };

        // The first fill shows the current month, because dateDisplay was set to now above.
        refreshCells();
    }

    /**
     * Converts the DAY_OF_WEEK of the month's first day (Sunday 1 to Saturday 7) into the number
     * of cells before it in a Monday-first row. Monday 2 gives 0, Wednesday 4 gives 2 and Sunday 1
     * gives 6.
     */
    private int getLeadingBlanks(int startday) {
        return startday == 1 ? 6 : startday - 2;
    }

    /**
     * Counts the cells after the last day needed to complete its Monday-first row. Sunday gives 0,
     * Monday 2 gives 6 and Friday 6 gives 2.
     */
    private int getTrailingBlanks(int endday) {
        return endday == Calendar.SUNDAY ? 0 : 8 - endday;
    }

    private void refreshCells() {

        // Clones the calendar so that moving through the days never alters dateDisplay.
        Calendar current = dateDisplay != null ? (Calendar) dateDisplay.clone() : Calendar.getInstance();
        current.set(Calendar.DAY_OF_MONTH, 1);

        // Fill the cells before the first day with the previous month's last days
        int cnt = 0;
        int blanks = getLeadingBlanks(current.get(Calendar.DAY_OF_WEEK));
        if (blanks > 0) {
            Calendar previous = (Calendar) current.clone();
            previous.add(Calendar.MONTH, -1);
            // Finds the first earlier-month day to show. Example: a 30-day previous month with 2
            // blanks gives dayStart 29, so the cells show 29 and 30.
            int dayStart = (previous.getActualMaximum(Calendar.DAY_OF_MONTH) - blanks) + 1;
            previous.set(Calendar.DAY_OF_MONTH, dayStart);
            for (int i = 0; i < blanks; i++) {
                CheckableLayout cell = cells.get(cnt++);
                DayCell cellItem = new DayCell(previous.get(Calendar.DAY_OF_MONTH));
                cellItem.setInCurrentMonth(false);
                cell.setTag(cellItem);
                cell.setEnabled(false);
                (itemRenderer != null ? itemRenderer : defaultRenderer).render(cell, (DayCell) cell.getTag());
                previous.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // Populate the actual calendar
        int start = current.get(Calendar.DAY_OF_MONTH);
        current.set(Calendar.DAY_OF_MONTH, current.getActualMaximum(Calendar.DAY_OF_MONTH));
        int end = current.get(Calendar.DAY_OF_MONTH) + 1;
        for (int day = start; day < end; day++) {
            // Sets current to the day before and adds one day on a clone, so cal lands on day. For
            // day 1, DAY_OF_MONTH 0 rolls back to the previous month's last day, and adding one
            // day returns to the 1st.
            current.set(Calendar.DAY_OF_MONTH, day - 1);

            Calendar cal = (Calendar) current.clone();
            cal.add(Calendar.DATE, 1);
            Calendar date = (Calendar) cal.clone();
            DayCell cellItem = new DayCell(day);
            date.add(Calendar.MILLISECOND, date.getTime().getTimezoneOffset());
            CheckableLayout cell = cells.get(cnt++);
            cellItem.setInCurrentMonth(true);
            cellItem.setDate(cal);
            cell.setTag(cellItem);
            cell.setEnabled(true);
            cell.setVisibility(View.VISIBLE);
            boolean dateIsPresent = false;
            // Computes the boundaries of this day and the next and passes them to
            // countCalendarItems. Any count above zero marks the day as having items.
            String dayStart = AppUtils.getDayBoundary(date, 0);
            String nextDayStart = AppUtils.getDayBoundary(date, 1);
            int count = dateComparer.countCalendarItems(dayStart, nextDayStart);
            if (count > 0) dateIsPresent = true;
            if (dateIsPresent) {
                // The child is 10 pixels shorter than the cell (see onLayout), so the green cell
                // background shows at the edges the white child leaves uncovered.
                cell.setBackgroundColor(getResources().getColor(R.color.green));
                cell.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                cell.setBackgroundColor(getResources().getColor(R.color.white));
                cell.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.white));
            }
            (itemRenderer != null ? itemRenderer : defaultRenderer).render(cell, (DayCell) cell.getTag());
            if (!dateIsPresent) {
                AppUtils.formatDate(Calendar.getInstance().getTime());
            }
        }

        // Figure leading next month blanks
        current = dateDisplay != null ? (Calendar) dateDisplay.clone() : Calendar.getInstance();
        current.set(Calendar.DAY_OF_MONTH, current.getActualMaximum(Calendar.DAY_OF_MONTH));
        blanks = getTrailingBlanks(current.get(Calendar.DAY_OF_WEEK));
        if (blanks > 0) {
            for (int i = 0; i < blanks; i++) {
                CheckableLayout cell = cells.get(cnt++);
                // Days of the next month are numbered from 1.
                DayCell cellItem = new DayCell(i + 1);
                cellItem.setInCurrentMonth(false);
                cell.setTag(cellItem);
                cell.setEnabled(false);
                cell.setVisibility(View.VISIBLE);
                (itemRenderer != null ? itemRenderer : defaultRenderer).render(cell, (DayCell) cell.getTag());
            }
        }

        // Hides every cell after the last one filled, so rows the month does not reach collapse.
        if (cnt < cells.size()) {
            for (int i = cnt; i < cells.size(); i++) {
                cells.get(i).setVisibility(GONE);
            }
        }

        // Each disabled cell, meaning each day outside the displayed month, is greyed and its text
        // cleared. Those cells therefore look blank even after a renderer wrote a number into
        // them.
        for (int i = 0; i < cells.size(); i++) {
            CheckableLayout cell = cells.get(i);
            if (!cell.isEnabled()) {
                cell.setBackgroundColor(getResources().getColor(R.color.grid_bg));
                cell.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.grid_bg));
                ((TextView) cell.getChildAt(0)).setText("");
            }
        }

    }

    /**
     * Redraws the grid, for example after setDateDisplay or after calendar items change.
     */
    public void refresh() {
        refreshCells();
    }

    public Calendar getDateDisplay() {
        return dateDisplay;
    }

    public int getItemLayout() {
        return itemLayout;
    }

    public OnCellClickListener getOnCellItemClick() {
        return cellClickListener;
    }

    public CellRenderer getOnItemRender() {
        return itemRenderer;
    }

    /**
     * Each cell's height is the width divided by 12. Example: 720 px gives 60 px cells with 50 px
     * items. It only runs when the bounds change and the cells exist.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && cells.size() > 0) {
            int size = (right - left) / 12;
            for (CheckableLayout cell : cells) {
                cell.getLayoutParams().height = size;
                cell.getChildAt(0).getLayoutParams().height = size - 10;
            }
        }
    }

    /**
     * Stores the calendar itself, so later changes to the passed object show up at the next
     * refresh. The grid keeps the old month until refresh is called.
     */
    public void setDateDisplay(Calendar dateDisplay) {
        this.dateDisplay = dateDisplay;

        titleView.setText(new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(dateDisplay.getTime()));
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    public void setOnCellItemClick(OnCellClickListener onCellItemClick) {
        this.cellClickListener = onCellItemClick;
    }

    /**
     * Used for every cell in place of the default renderer from the next refresh on.
     */
    public void setOnItemRender(CellRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }
}
