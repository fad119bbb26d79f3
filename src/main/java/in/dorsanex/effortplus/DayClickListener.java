/*
 * Opens a popup of day types under one day's type button and hands the choice to TypeMenuListener.
 * It holds the planner, the button, the day number and the remark field so the listener can record
 * the choice against that day.
 */
package in.dorsanex.effortplus;

import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import in.dorsanex.siemens.R;

class DayClickListener implements View.OnClickListener {

    final MonthPlanner planner;
    final Button button;
    final int day;
    final EditText text;

    DayClickListener(MonthPlanner monthPlanner, Button typeButton, int dayNumber, EditText remarks) {
        planner = monthPlanner;
        button = typeButton;
        day = dayNumber;
        text = remarks;
    }

    @Override
    public void onClick(View viewObject) {
        PopupMenu menu = new PopupMenu(planner, button);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.monthplanner, menu.getMenu());
        menu.getMenu().add("Routes");
        // The employee item uses the lowercased label setting, which TypeMenuListener compares
        // against the same way.
        menu.getMenu().add(planner.preferences.getHtmlString("label_employee_plural", "Employees").toLowerCase());
        menu.getMenu().add("Holiday");
        menu.getMenu().add("WeekOff");
        menu.getMenu().add("Leave");
        menu.setOnMenuItemClickListener(new TypeMenuListener(this));
        menu.show();
    }
}
