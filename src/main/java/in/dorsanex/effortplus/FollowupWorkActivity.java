/*
 * Creates the follow-up work that a form's spec asks for, before the form itself is saved
 * (AdvancedFormActivity, request 15). A draft work of "workSpecId" is stored at once, linked to
 * the parent work ("parentLocalWorkId") and action ("parentActionSpecId"), and its form is filled
 * in FormFragment. Save lets the fragment check the form and overlapping works; it then calls
 * saveFollowupWork, which saves the form and the work and returns them ("created" true,
 * "followUpWork") with the caller's "form" and "canFormWorkFlowStatus". Leaving without saving
 * removes the draft and returns "created" false.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.Date;

import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.siemens.R;

public class FollowupWorkActivity extends BaseActivity {

    private static final int MENU_SAVE = 1;

    private WorksDao worksDao;
    private Work work;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worksDao = WorksDao.getInstance(getApplicationContext());
        long workSpecId = getIntent().getLongExtra("workSpecId", 0L);
        WorkSpec workSpec = WorkSpecRepository.getInstance(getApplicationContext()).getWorkSpec(workSpecId);
        long employeeId = SettingsStore.getInstance(getApplicationContext()).getLong("employeeId", 0L);
        if (savedInstanceState != null && savedInstanceState.containsKey("draftLocalId")) {
            worksDao.deleteWork(savedInstanceState.getLong("draftLocalId"), "follow-up draft replaced");
        }
        work = new Work();
        work.setWorkSpecId(workSpecId);
        work.setParentLocalWorkId(getIntent().getLongExtra("parentLocalWorkId", 0L));
        work.setParentActionSpecId(getIntent().getLongExtra("parentActionSpecId", 0L));
        work.setCreatedBy(employeeId);
        work.setAssignedTo(employeeId);
        work.setCreatedTime(new Date());
        work.setDeleted(Boolean.FALSE);
        work.setDirty(Boolean.TRUE);
        worksDao.saveWork(work, null, false);
        setContentView(R.layout.activity_followup_work);
        showToolbar("Follow-up " + (workSpec != null ? workSpec.getName() : "work"));
        ViewGroup details = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.followupWorkDetailsFragment).getView();
        if (workSpec != null) {
            addDetailRow(details, "Work", workSpec.getName());
        }
        FormFragment form = (FormFragment) getSupportFragmentManager().findFragmentById(R.id.followupWorkFormFragment);
        Long formSpecId = workSpec == null ? null : FormSpecDao.getInstance(getApplicationContext()).getIdByUniqueId(workSpec.getFormSpecUniqueId());
        form.loadForm(formSpecId, 0L, getIntent().getBooleanExtra("editMode", true), work.getLocalId());
    }

    /** Called by FormFragment once the form passed its checks. */
    public void saveFollowupWork() {
        FormFragment form = (FormFragment) getSupportFragmentManager().findFragmentById(R.id.followupWorkFormFragment);
        Long formId = form.saveForm();
        if (formId == null || formId == -1L) {
            return;
        }
        work.setLocalFormId(formId);
        work.setModifiedTime(new Date());
        worksDao.saveWork(work, null, false);
        finishWithResult(true);
    }

    private void finishWithResult(boolean created) {
        Intent result = new Intent();
        result.putExtra("created", created);
        result.putExtra("followUpWork", work);
        result.putExtra("form", getIntent().getSerializableExtra("form"));
        result.putExtra("canFormWorkFlowStatus", getIntent().getBooleanExtra("canFormWorkFlowStatus", false));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (work != null && work.getLocalId() != null) {
            outState.putLong("draftLocalId", work.getLocalId());
        }
    }

    @Override
    public void onBackPressed() {
        worksDao.deleteWork(work.getLocalId(), "follow-up work left unsaved");
        finishWithResult(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            ((FormFragment) getSupportFragmentManager().findFragmentById(R.id.followupWorkFormFragment)).validateAndSave(1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
