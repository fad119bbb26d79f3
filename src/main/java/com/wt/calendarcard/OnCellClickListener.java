/*
 * Receives the clicked calendar cell and the DayCell stored as its tag.
 */
package com.wt.calendarcard;

import android.view.View;

public interface OnCellClickListener  {
    public void onCellClick(View view, DayCell item);
}
