/*
 * Draws one calendar cell's view from its DayCell on each refresh.
 */
package com.wt.calendarcard;

public interface CellRenderer {
	public void render(CheckableLayout view, DayCell cellItem);
}
