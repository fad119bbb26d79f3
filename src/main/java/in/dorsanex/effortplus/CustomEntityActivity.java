/*
 * One custom entity: its title and identifiers in ViewCustomEntityFragment and its form in
 * FormFragment. The entity comes as "_id" or EXTRA_LOCAL_ID; a new one is filled for the spec in
 * EXTRA_SPEC_ID. Save asks FormFragment to validate (validateCustomEntityForm); it calls back
 * onFieldsValidated, or continueAfterWarning once the user accepts its warnings, and the form is
 * then saved and the entity stored as changed for the next sync.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.Date;

import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.model.CustomEntityDto;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.siemens.R;

public class CustomEntityActivity extends BaseActivity {

    /**
     * The local id and spec id extras; "_id" is also accepted for the local id.
     */
    public static final String EXTRA_LOCAL_ID = "in.dorsanex.effortplus.CustomEntityActivity.LocalCustomEntityId";
    public static final String EXTRA_SPEC_ID = "in.dorsanex.effortplus.CustomEntityActivity.CustomEntitySpecId";

    private static final int MENU_EDIT = 1;
    private static final int MENU_SAVE = 2;
    private static final int MENU_HISTORY = 3;

    /**
     * Created once in onCreate and used for every lookup and for the save.
     */
    private CustomEntityDao customEntityDao;
    /**
     * Null while a new entity has not been saved; onFieldsValidated creates it on the first save.
     */
    private CustomEntityDto entity;
    private long customEntitySpecId;
    private long formSpecId;
    /**
     * True shows the form editable with Save; false shows it read-only with Edit and History.
     */
    private boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customEntityDao = CustomEntityDao.getInstance(getApplicationContext());
        // "_id" takes precedence, then EXTRA_LOCAL_ID; 0 means no existing entity.
        long localId = getIntent().getLongExtra("_id", getIntent().getLongExtra(EXTRA_LOCAL_ID, 0L));
        entity = localId == 0L ? null : customEntityDao.findEntity(localId);
        // An existing entity brings its own spec; a new one uses the spec in EXTRA_SPEC_ID.
        customEntitySpecId = entity != null ? entity.getCustomEntitySpecId() : getIntent().getLongExtra(EXTRA_SPEC_ID, 0L);
        CustomEntitySpec spec = CustomEntitySpecStore.getInstance(getApplicationContext()).getSpec(customEntitySpecId);
        Long clientFormId = entity != null ? entity.getClientFormId() : null;
        // An existing entity uses the form spec of its saved form; a new one uses the spec's form
        // spec, looked up by its unique id.
        formSpecId = clientFormId != null ? FormRepository.getInstance(getApplicationContext()).getFormSpecIdByFormId(clientFormId)
                : FormSpecDao.getInstance(getApplicationContext()).getIdByUniqueId(spec.getFormSpecUniqueId());
        // A new entity opens straight in edit mode.
        editMode = entity == null;
        setContentView(R.layout.activity_custom_entity);
        showToolbar(entity != null ? customEntityDao.getTitle(entity.getLocalId()) : spec.getTitle());
        // An existing entity also shows rows for its identifiers and last activity; addDetailRow
        // leaves out an empty one.
        if (entity != null) {
            ViewGroup details = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.viewCustomEntityFragment).getView();
            addDetailRow(details, "Identifiers", customEntityDao.getCustomEntityIdentifiers(entity.getLocalId()));
            addDetailRow(details, "Last activity", customEntityDao.getLastActivityName(entity.getLocalId()));
        }
        showForm();
    }

    private TrackingController getForm() {
        return (TrackingController) getSupportFragmentManager().findFragmentById(R.id.customEntityFormFragment);
    }

    private void showForm() {
        Long clientFormId = entity != null ? entity.getClientFormId() : null;
        // Passing 0 for the form id means no saved form exists yet.
        getForm().loadForm(formSpecId, clientFormId != null ? clientFormId : 0L, editMode, 0L);
        // Rebuilds the menu so that Save or Edit and History match editMode after each switch.
        supportInvalidateOptionsMenu();
    }

    /** FormFragment found no errors or warnings: the entity is saved. */
    public void onFieldsValidated() {
        // A null or -1 form id means the form was not saved, so the entity is left unchanged and
        // the screen stays open.
        Long formId = getForm().saveForm();
        if (formId == null || formId == -1L) {
            return;
        }
        // Creation fields are set only the first time; a later save keeps the creation time.
        if (entity == null) {
            entity = new CustomEntityDto();
            entity.setCustomEntitySpecId(customEntitySpecId);
            entity.setLocalCreationTime(new Date());
            entity.setDeleted(0);
        }
        entity.setClientFormId(formId);
        entity.setFormSpecId(formSpecId);
        // Marking the entity dirty, together with the sync started below, sends the change at the
        // next sync.
        entity.setDirty(true);
        entity.setLocalModificationTime(new Date());
        customEntityDao.saveEntity(entity, null);
        AppUtils.startSync(getApplicationContext(), "CustomEntityActivity");
        // A caller that asked for a result receives the saved local id.
        setResult(RESULT_OK, new Intent().putExtra("localCustomEntityId", entity.getLocalId()));
        finish();
    }

    /** The user accepted FormFragment's warnings. */
    public void continueAfterWarning() {
        // Accepted warnings lead to the same save as a clean validation.
        onFieldsValidated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode) {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, "Edit").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "History");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EDIT:
                // Switching to edit mode reloads the form as editable and swaps the menu to Save.
                editMode = true;
                showForm();
                return true;
            case MENU_SAVE:
                // Validation answers through onFieldsValidated or continueAfterWarning, so the
                // save happens there and not here.
                getForm().validateCustomEntityForm();
                return true;
            case MENU_HISTORY:
                // History is only offered for an existing entity, so entity is set here.
                startActivity(new Intent(this, CustomEntityHistoriesActivity.class)
                        .putExtra("localCustomEntityId", entity.getLocalId()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
