/*
 * The dashboard: the employee's effort (MyEffortFragment), or with the "action_online_dashboard"
 * action the server's dashboard page (OnlineDashboardFragment).
 */
package in.dorsanex.effortplus;

import android.os.Bundle;

import in.dorsanex.siemens.R;

public class MyEffortActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_effort);
        // Uses the "title" extra, or "Dashboard" when there is none.
        showToolbar(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Dashboard");
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, so no second copy is stacked.
        if (savedInstanceState == null) {
            // The intent action decides between the online dashboard and the local effort view.
            getSupportFragmentManager().beginTransaction().add(R.id.myEffortContainer,
                    "action_online_dashboard".equals(getIntent().getAction()) ? new OnlineDashboardFragment() : new MyEffortFragment())
                    .commit();
        }
    }
}
