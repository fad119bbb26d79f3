/*
 * Fragment whose view is inflated from the fragment_my_effort layout without attaching it to the
 * container: the dashboard of the employee's effort, each visible work spec with its counts
 * (DashboardWorkMetrics).
 */
package in.dorsanex.effortplus;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.dao.WorkSpecRepository;

import java.util.List;

public class MyEffortFragment extends Fragment {

    /** Days within which a lead counts as touched: the window that DashboardWorkMetrics starts with. */
    private static final int TOUCHED_WINDOW_DAYS = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(in.dorsanex.siemens.R.layout.fragment_my_effort, container, false);
        List<DashboardWorkMetrics> allMetrics = DashboardWorkMetrics.buildMetrics(getContext(),
                WorkSpecRepository.getInstance(getContext()).getVisibleWorkSpecs(), TOUCHED_WINDOW_DAYS);
        if (allMetrics == null) {
            addText(view, "No works assigned", false);
            return view;
        }
        for (DashboardWorkMetrics metrics : allMetrics) {
            addText(view, metrics.getWorkSpecTitle(), true);
            addText(view, "Assigned: " + metrics.getAssigned() + "  Touched: " + metrics.getTouched()
                    + "  Not touched: " + metrics.getNotTouched() + "\nToday: " + metrics.getTodayAssigned()
                    + "  Overdue: " + metrics.getOverdue() + "  Incomplete: " + metrics.getInComplete(), false);
        }
        return view;
    }

    private void addText(ViewGroup parent, String text, boolean title) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setPadding(24, title ? 24 : 4, 24, 4);
        if (title) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        parent.addView(textView);
    }
}
