/*
 * Holds a calendar cell's day number and date. The setters return the cell so calls can be
 * chained.
 */
package com.wt.calendarcard;

import java.util.Calendar;

public class DayCell {
    private Integer  dayNumber;
    /**
     * Set only for days of the displayed month and left null for the cells of the neighbouring
     * months.
     */
    private Calendar date;
    
    public DayCell(Integer dayNumber) {
        setDayNumber(dayNumber);
    }

    public Calendar getDate() {
        return date;
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public DayCell setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public DayCell setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
        return this;
    }

    public DayCell setInCurrentMonth(boolean inCurrentMonth) {
        return this;
    }
}
