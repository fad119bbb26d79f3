/*
 * The legacy form screen, used when the "use_legacy_form_engine" setting turns the modern engine
 * (AdvancedFormActivity) off. It hosts FormFragment, which renders and saves the form, and takes
 * the callers' extras: "_id" the local form (0 for a new one), "form_spec_id" its spec, the work it
 * belongs to under "currentWorkId" or "workId", and an action. Actions starting with "fill" fill a
 * form; "action_search_by_remote_form_id" opens the form with the "remote_id" server id, fetching
 * it when it is not stored here. A form is shown read-only when it already exists, or when
 * "blockEdit" or "view" say so, and the Edit item then switches to editing. Save returns RESULT_OK
 * with the saved form's local id under "localFormId"; a form that fails validation stays open.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;


import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.siemens.R;

public class FormActivity extends BaseActivity {

    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");

    private static final int MENU_SAVE = 1;
    private static final int MENU_EDIT = 2;

    private long formSpecId;
    private long localFormId;
    private long workId;
    private boolean editMode;
    private boolean editBlocked;
    private boolean signForm;

    /** An intent that fills a new sign-in (or sign-out) form of the given spec. */
    public static Intent createIntent(Context context, Long formSpecId, boolean signIn) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.setAction(signIn ? "fillSignInForm" : "fillSignOutForm");
        intent.putExtra("_id", 0L);
        intent.putExtra("form_spec_id", formSpecId);
        return intent;
    }

    /**
     * Marks the screen that opens a form, so that coming back from the form does not count as the
     * app returning from the background.
     */
    public static void launchForm(Activity activity) {
        EffortApplication.setPendingLaunch(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction() == null ? "" : intent.getAction();
        FormRepository formRepository = FormRepository.getInstance(getApplicationContext());
        localFormId = intent.getLongExtra("_id", 0L);
        formSpecId = intent.getLongExtra("form_spec_id", 0L);
        if ("action_search_by_remote_form_id".equals(action)) {
            long remoteFormId = intent.getLongExtra("remote_id", 0L);
            Long storedId = formRepository.getIdByRemoteId(remoteFormId);
            if (storedId == null) {
                startActivity(FetchFormActivity.createIntent(this, remoteFormId));
                finish();
                return;
            }
            localFormId = storedId;
            formSpecId = formRepository.getFormSpecIdByFormId(storedId);
        }
        workId = intent.getLongExtra("currentWorkId", intent.getLongExtra("workId", 0L));
        editBlocked = intent.getBooleanExtra("blockEdit", false) || intent.getLongExtra("view", 0L) == 1L;
        signForm = action.equals("fillSignInForm") || action.equals("fillSignOutForm");
        editMode = !editBlocked && (localFormId == 0L || action.startsWith("fill"));

        setContentView(R.layout.form_activity);
        showToolbar(FormSpecDao.getInstance(getApplicationContext()).getTitleById(formSpecId));
        showForm();
    }

    private TrackingController getForm() {
        return (TrackingController) getSupportFragmentManager().findFragmentById(R.id.formFragment);
    }

    private void showForm() {
        getForm().loadForm(formSpecId, localFormId, editMode, workId);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode) {
            String saveLabel = signForm ? ("fillSignInForm".equals(getIntent().getAction()) ? "Sign-in" : "Sign-out") : "Save";
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, saveLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (!editBlocked) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, "Edit").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EDIT:
                editMode = true;
                showForm();
                return true;
            case MENU_SAVE:
                // The fragment validates and saves; -1 means the form was not saved.
                Long savedId = getForm().saveForm();
                if (savedId != null && savedId != -1L) {
                    setResult(RESULT_OK, new Intent().putExtra("localFormId", savedId.longValue()));
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
