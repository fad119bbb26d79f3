/*
 * Records the type picked for a day in MonthPlanner's entryTypes and planEntries. Route and
 * employee choices start a pick activity whose result MonthPlanner.onActivityResult completes,
 * while holiday, week off and leave are labelled on the button at once.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

class TypeMenuListener implements PopupMenu.OnMenuItemClickListener {

        final DayClickListener dayClickListener;

        TypeMenuListener(DayClickListener listener) {
            dayClickListener = listener;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String selected = (String) item.getTitle();
            final DayClickListener clickListener = dayClickListener;
            final MonthPlanner activity = clickListener.planner;
            // Set before any branch so both the immediate labels and onActivityResult update this
            // day's button.
            activity.pendingButton = clickListener.button;
            // Titles are matched case-insensitively against the same lowercased employee label
            // used when the menu was built.
            if (selected.equalsIgnoreCase(activity.preferences.getHtmlString("label_employee_plural", "Employees").toLowerCase())) {
                clickListener.planner.entryTypes.put(clickListener.day, 2);
                clickListener.planner.routeId = 0L;
                MonthPlanner.PlanEntry planEntry = activity.new PlanEntry(2, clickListener.button, clickListener.text, clickListener.day);
                activity.planEntries.put(clickListener.day, planEntry);
                // pendingDay tells onActivityResult which day gets the returned employee id;
                // request code 11 marks an employee pick.
                activity.pendingDay = clickListener.day;
                Intent intent = new Intent(activity, EmployeesActivity.class);
                intent.setAction("pick");
                activity.startActivityForResult(intent, 11);
            } else if (selected.equalsIgnoreCase("routes")) {
                activity.entryTypes.put(clickListener.day, 1);
                clickListener.planner.localEmployeeId = 0L;
                activity.pendingDay = clickListener.day;
                MonthPlanner.PlanEntry planEntry = activity.new PlanEntry(1, clickListener.button, clickListener.text, clickListener.day);
                activity.planEntries.put(clickListener.day, planEntry);
                Intent intent = new Intent(activity, AssignedRoutesActivity.class);
                intent.setAction("pick");
                activity.startActivityForResult(intent, 12);
            } else if (selected.equalsIgnoreCase("holiday")) {
                activity.entryTypes.put(clickListener.day, 3);
                MonthPlanner.PlanEntry planEntry = activity.new PlanEntry(3, clickListener.button, clickListener.text, clickListener.day);
                activity.planEntries.put(clickListener.day, planEntry);
                activity.pendingButton.setText("Holiday");
            } else if (selected.equalsIgnoreCase("weekoff")) {
                activity.entryTypes.put(clickListener.day, 4);
                MonthPlanner.PlanEntry planEntry = activity.new PlanEntry(4, clickListener.button, clickListener.text, clickListener.day);
                activity.planEntries.put(clickListener.day, planEntry);
                activity.pendingButton.setText("Weekoff");
            } else if (selected.equalsIgnoreCase("leave")) {
                activity.entryTypes.put(clickListener.day, 5);
                MonthPlanner.PlanEntry planEntry = activity.new PlanEntry(5, clickListener.button, clickListener.text, clickListener.day);
                activity.planEntries.put(clickListener.day, planEntry);
                activity.pendingButton.setText("leave");
            }
            // Always consumes the click; a title matching no branch records nothing.
            return true;
        }
    }
