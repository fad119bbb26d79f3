/*
 * Shows one form's workflow: a details tab (WorkFlowDetailFragment: title, stage, who submitted
 * it and the approve, reject, resubmit and cancel actions) and a history tab
 * (WorkFlowHistoryFragment). The opening screen passes the local form id, the workflow name, the
 * form identifier and the current stage name; the fragments read them through the getters.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class WorkFlowDetailsActivity extends BaseActivity {

    private long workFormId;
    private String workflowTitle;
    private String stageName;
    private String formIdentifier;

    public long getWorkFormId() {
        return workFormId;
    }

    public String getWorkflowTitle() {
        return workflowTitle;
    }

    public String getStageName() {
        return stageName;
    }

    /** The singular label of forms, as the rest of the app names them. */
    public String getEntityName() {
        return SettingsStore.getInstance(getApplicationContext()).getHtmlString("label_form_singular", "Form");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workFormId = getIntent().getLongExtra("localFormId", 0L);
        workflowTitle = getIntent().getStringExtra("workflowName");
        formIdentifier = getIntent().getStringExtra("formIdentifier");
        stageName = getIntent().getStringExtra("stageName");
        setContentView(R.layout.activity_work_flow_details);
        showToolbar(workflowTitle);
        if (!TextUtils.isEmpty(formIdentifier)) {
            getSupportActionBar().setSubtitle(formIdentifier);
        }
        ViewPager viewPager = findViewById(R.id.viewpager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new WorkFlowDetailFragment(), "Details");
        pagerAdapter.addFragment(new WorkFlowHistoryFragment(), "History");
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }
}
