/*
 * Lets the user tick any number of submissions of one form spec and returns the ticked local form
 * ids to the caller. A startup task counts forms and then starts loader 0. The loader queries the
 * content provider, filtered by spec, draft and commit state, linked forms, criteria and assignee.
 * Each load seeds checkedMap with one unchecked entry per row, applies any preselected ids once,
 * and hands the cursor to FormsAdapter. The adapter adds one trailing row whose button pages older
 * forms from the server through LoadPreviousFormsTask and then reloads. A sync-done broadcast,
 * registered only between onResume and onPause, also triggers a reload.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.dorsanex.common.DateParser;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FormsMultiSelectActivity extends BaseActivity implements Reloadable, androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener
{
    /**
     * Content type for the POST body built in LoadPreviousFormsTask.
     */
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");

    /**
     * Local id of the spec, resolved in onCreate from the "formSpecId" extra; it is used in every
     * query and in the fetch URL path.
     */
    private long formSpecLocalId;
    private FormSpec formSpec;
    private FormSpecDao formSpecStore;
    private FormRepository formStore;
    private TextView emptyView;

    private ArrayList<FormFilteringCriteria> filteringCriterias;
    private SimpleDateFormat dateFormat;

    public enum ActivityMode
    {
        PICK,
        VIEW,
        FILL_FOR_CUSTOMER
    }

    private RecyclerView recyclerView;
    private ProgressBar progressSpinner;
    private SettingsStore settings;
    private FormsAdapter formsAdapter;
    /**
     * True from the load-more click until LoadPreviousFormsTask.onPostExecute; bind uses it so a
     * rebound button stays disabled while a fetch runs.
     */
    private boolean fetchInProgress;
    /**
     * Points at the load-more button of the trailing row once bind has shown it; null before that,
     * so updateFetchMoreButton and onPostExecute test it first.
     */
    private Button fetchMoreButton;
    /**
     * When nonzero in PICK mode, forms linked to this local form are left out of the query.
     */
    private long childLocalFormId;
    private FloatingActionButton fab;
    private String formsLabelPlural;
    /**
     * Never assigned in the code shown, so getCriteriaSelection receives null here.
     */
    private String searchQuery;

    /**
     * Set once RefreshCountTask has started the loader; onResume only restarts the loader after
     * that, so the first resume does not query before the count task finishes.
     */
    private boolean countLoaded;
    private ArrayList<String> assignedToIds;

    private String formLabelSingular;
    /**
     * Remote id of the last form returned by the previous cloud fetch; the next fetch asks for
     * forms before that form's creation time. Null means start from the current time.
     */
    private Long fetchCursorId;


    /**
     * Maps a local form id, as a string, to its check state. Rows are added as false by
     * onLoadFinished, toggled by the row checkboxes, and saved across recreation in
     * onSaveInstanceState.
     */
    private HashMap<String, Boolean> checkedMap;
    /**
     * Ids from the "localFormIds" extra, read only when checkedMap starts empty; onLoadFinished
     * applies them once and clears the field.
     */
    ArrayList<String> preselectedFormIds = null;

    /**
     * Converts the numeric spec id to a string and passes null for additional extras and section
     * spec id.
     */
    public static Intent createIntent(Context context, long formSpecId, ActivityMode mode, Long localFormId, Long localCustomerId, Bundle extras, ArrayList<FormFilteringCriteria> filteringCriterias)
    {
        return createIntent(context, String.valueOf(formSpecId), mode, localFormId, localCustomerId, extras, filteringCriterias, null, null);
    }

    /**
     * Only PICK sets an action; VIEW and FILL_FOR_CUSTOMER both leave it unset, so getMode reports
     * VIEW for them. Both extras bundles are merged last, so a key in them replaces a value
     * written above, such as formSpecId.
     */
    public static Intent createIntent(Context context, String formSpecId, ActivityMode mode, Long localFormId, Long localCustomerId, Bundle extras, ArrayList<FormFilteringCriteria> filteringCriterias, Bundle additionalExtras, Long sectionSpecId)
    {
        Intent intent = new Intent(context, FormsMultiSelectActivity.class);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("sectionSpecId", sectionSpecId);

        if (localFormId != null) {
            intent.putExtra("localFormId", localFormId);
        }

        if (localCustomerId != null) {
            intent.putExtra("localCustomerId", localCustomerId);
        }

        if (filteringCriterias != null) {
            intent.putExtra("filteringCriterias", filteringCriterias);
        }

        switch (mode)
        {
            case PICK:
                intent.setAction("pick");
                break;
            default:
                break;
        }

        if (extras != null) {
            intent.putExtras(extras);
        }

        if (additionalExtras != null) {
            intent.putExtras(additionalExtras);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        // Window features must be requested before the content view is set, which is why this
        // comes before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(icicle);
        setContentView(R.layout.activity_forms_multi_select);

        settings = SettingsStore.getInstance(getApplicationContext());
        formLabelSingular = settings.getStringOr("label_form_singular", "Form");
        formsLabelPlural = settings.getStringOr("label_form_plural", "Forms");

        formSpecStore = FormSpecDao.getInstance(getApplicationContext());

        FieldsDao.getInstance(getApplicationContext());
        formStore = FormRepository.getInstance(getApplicationContext());
        formSpecStore = FormSpecDao.getInstance(getApplicationContext());
        CustomerRepository.getInstance(getApplicationContext());

        dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());

        fetchCursorId = null;

        filteringCriterias = (ArrayList<FormFilteringCriteria>) getIntent().getSerializableExtra("filteringCriterias");

        // On recreation the saved map comes back, so the caller's preselection below is only read
        // when that map is empty. With a saved map of {"7"=true}, the "localFormIds" extra is
        // ignored and the user's own ticks survive.
        if (icicle == null) {
            checkedMap = new HashMap<>();
        } else {
            checkedMap = (HashMap<String, Boolean>)icicle.getSerializable("checkedMap");
        }

        if (checkedMap.isEmpty()) {
            preselectedFormIds = getIntent().getStringArrayListExtra("localFormIds");
        }

        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No " + formsLabelPlural.toLowerCase() + ".");

        formsAdapter = new FormsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(formsAdapter);

        settings.getBoolean("startWorkMandatoryForActivities", false);
        settings.getBoolean("working", false);
        EmployeeDao.getInstance(getApplicationContext());

        assignedToIds = new ArrayList<String>();

        // fetchMoreButton is still null at this point, so this call returns at once; the button is
        // styled when bind first shows the trailing row.
        updateFetchMoreButton();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        EffortApplication.setCurrentActivity(null);

        progressSpinner = findViewById(R.id.progress_spinner);

        // The string id from the intent is turned into the local id, and that local id is used to
        // load the spec whose title fills the action bar.
        String formSpecId = getIntent().getStringExtra("formSpecId");
        formSpecLocalId = formSpecStore.getLocalId(formSpecId);
        formSpec = formSpecStore.getFormSpec(formSpecLocalId);
        if (getIntent().hasExtra("localFormId")) {
            getIntent().getLongExtra("localFormId", 0);
        }
        childLocalFormId = getIntent().getLongExtra("childLocalFormId", 0);
        getIntent().getIntExtra("sourceFormSpecPurpose", 0);


        getSupportActionBar().setTitle(formSpec.getTitle());
        getSupportActionBar().setSubtitle(formLabelSingular + " submissions");
        formSpecStore.getFormSpecTitle(formSpecLocalId);

        // The loader is not started here; RefreshCountTask.onPostExecute calls initLoader once the
        // counts have been read.
        RefreshCountTask refreshCountTask = new RefreshCountTask();
        refreshCountTask.execute("None");

        fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
    }

    /**
     * A null committed flag counts as not committed, so no commit filter is added to the query.
     */
    private boolean isFormCommitted() {
        return formSpec.getCommitted() == null ? false : formSpec.getCommitted();
    }

    /**
     * Reads the action set by createIntent; any action other than "pick", including none, gives
     * VIEW.
     */
    public ActivityMode getMode()
    {
        String action = getIntent().getAction();
        if ("pick".equals(action))
        {
            return ActivityMode.PICK;
        }

        return ActivityMode.VIEW;
    }

    /**
     * Called by SyncDoneReceiver after the cache is cleared; restarting loader 0 runs the query
     * again and refreshes checkedMap and the list.
     */
    @Override
    public void reload()
    {
        AppUtils.refreshActivityState(this);
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Builds the provider selection as one string. In PICK mode drafts are excluded and, when
     * childLocalFormId is set, so are the ids that getLinkedFormIds returns. A commit filter, a
     * criteria subquery and an assignee filter are then appended. Rows are ordered newest remote
     * creation first, then newest local creation. Only loader id 0 is handled; any other id
     * returns null.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle icicle)
    {
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        String committedClause = "";
        if (isFormCommitted()) {
            committedClause = "AND forms.commited = 'true'";
        }
        String contentSelection = "";
        if (getMode() == ActivityMode.PICK) {
            contentSelection = " AND (draft IS NULL OR draft = 'false') ";
            if (childLocalFormId != 0) {
                String toBeExecluded = formStore.getLinkedFormIds(childLocalFormId);
                if (!TextUtils.isEmpty(toBeExecluded)) {
                    contentSelection = " AND (draft IS NULL OR draft = 'false')  AND _id NOT IN (" + toBeExecluded + ")";
                }
            }

            formSpecStore.getFormSpecTitle(formSpecLocalId);
        }
        contentSelection += committedClause;

        switch (id)
        {
            case 0:
                String criterionSelection = formStore.getCriteriaSelection(filteringCriterias, searchQuery);
                String searchQuerySelection = "";
                String assignedToIdsString = "";

                // assignedToIds is created empty in onCreate and not filled in the code shown, so
                // this branch uses the signed-in employee id from settings. Forms assigned to or
                // filled by that id are matched.
                if (assignedToIds != null && assignedToIds.isEmpty()) {
                    assignedToIdsString = settings.getString("employeeId");
                } else {
                    assignedToIdsString = TextUtils.join(",", assignedToIds);
                }
                String assignedToQueryString = " AND (assigned_to_id IN (" + assignedToIdsString + ") OR filled_by_id IN (" + assignedToIdsString + "))";;

                return new androidx.loader.content.CursorLoader(getApplicationContext(),
                        EffortProvider.SpecForms.CONTENT_URI,
                        EffortProvider.SpecForms.ALL_COLUMNS,
                        "form_spec_unique_id = '" + formSpecStore.getUniqueId(formSpecLocalId) + "' AND forms.temporary = 'false' " + contentSelection + (TextUtils.isEmpty(criterionSelection) ? "" : " AND _id IN (" + criterionSelection + ")") + (TextUtils.isEmpty(searchQuerySelection) ? "" : " AND " + searchQuerySelection) + assignedToQueryString,
                        null,
                        "remote_creation_time DESC, local_creation_time DESC");
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forms_multi_select, menu);

        // Each time the menu is rebuilt, the visible pair is decided from checkedMap. The loop
        // stops at the first unchecked key and sets showSelectAll only on reaching the last key.
        // Example: {"3"=true,"5"=true} shows select_all, {"3"=true,"5"=false} shows deselect_all,
        // and an empty map also shows deselect_all.
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.deselect_all).setVisible(true);

        // select_all is shown only when every form is checked
        boolean showSelectAll = false;
        Iterator<String> iterator = checkedMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!checkedMap.get(key)) {
                break;
            }
            if (!iterator.hasNext()) {
                showSelectAll = true;
            }
        }

        if (showSelectAll) {
            menu.findItem(R.id.select_all).setVisible(true);
            menu.findItem(R.id.deselect_all).setVisible(false);
        } else {
            menu.findItem(R.id.select_all).setVisible(false);
            menu.findItem(R.id.deselect_all).setVisible(true);
        }

        MenuItem filterItem = menu.findItem(R.id.action_employee_filter);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The employee filter, search and sync items are always hidden in this screen.
        filterItem.setVisible(false);
        searchItem.setVisible(false);

        MenuItem syncItem = menu.findItem(R.id.sync);
        syncItem.setVisible(false);

        return true;
    }

    /**
     * Returns every checked key, sorted as strings, so "10" comes before "9". sectionSpecId is
     * echoed back from the starting intent, or 0 when it is absent.
     */
    public void onOKButtonClick(View view) {
        ArrayList<String> updatedFormIds = new ArrayList<>();

        for (String key : checkedMap.keySet()) {
            if (checkedMap.get(key)) {
                updatedFormIds.add(key);
            }
        }
        Collections.sort(updatedFormIds);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("localFormIds", updatedFormIds);
        intent.putExtra("sectionSpecId", getIntent().getLongExtra("sectionSpecId", 0));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                finish();
                break;

            // select_all, which is shown when every entry is ticked, clears all entries here, and
            // deselect_all ticks them all. The loader restart rebinds the rows and runs
            // onLoadFinished again, which rebuilds the menu.
            case R.id.select_all:
                uncheckAll();
                getSupportLoaderManager().restartLoader(0, null, this);
                break;
            case R.id.deselect_all:
                checkAll();
                getSupportLoaderManager().restartLoader(0, null, this);
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Pairs with the registration in onResume, so the receiver is only active while the activity
     * is in the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        EffortApplication.activityPaused(this);
        unregisterReceiver(syncDoneReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppUtils.refreshActivityState(this);
        EffortApplication.activityResumed();
        if (countLoaded)
        {
            // The repository cache is cleared before the query runs again, so the reload is not
            // served stale values after another screen changed forms.
            formStore.clearCache();
            getSupportLoaderManager().restartLoader(0, null, this);
        }

        registerReceiver(syncDoneReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));

        // Rebuilds the menu so the select and deselect items match checkedMap after returning to
        // this screen.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the map keeps the user's ticks across recreation and stops onCreate from applying
        // the caller's preselection again.
        outState.putSerializable("checkedMap", checkedMap);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor)
    {
        // Replaces the loading text set in onCreateLoader.
        emptyView.setText("No " + formsLabelPlural.toLowerCase() + ".");

        // The first column's value, as a string, is the key; bind looks entries up by the form's
        // local id as a string, so the two must agree. Existing entries keep their state, so a
        // reload does not clear ticks. This loop moves the cursor past its last row, which is
        // harmless because the adapter positions it with moveToPosition.
        while(cursor.moveToNext()) {
            if (!checkedMap.containsKey(cursor.getString(0))) {
                checkedMap.put(cursor.getString(0), false);
            }
        }

        // Preselected ids are applied on the first load finish only, and preselectedFormIds is
        // then set to null. After that, a reload no longer re-checks them.
        if (preselectedFormIds != null) {

            // Only ids that exist in the loaded rows are ticked; an id with no matching row is
            // dropped.
            for(int i = 0; i < preselectedFormIds.size();i++) {
                if (checkedMap.containsKey(preselectedFormIds.get(i))) {
                    checkedMap.put(preselectedFormIds.get(i), true);
                }
            }
            preselectedFormIds = null;
        }

        // The menu depends on checkedMap, which the loop above may have changed.
        supportInvalidateOptionsMenu();

        switch (loader.getId())
        {
            case 0:
                formsAdapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader)
    {
        formsAdapter.swapCursor(null);
    }

    /**
     * Receives the SYNC_DONE broadcast. It rebuilds the menu, clears the form cache and reloads
     * the list, and any exception is swallowed.
     */
    class SyncDoneReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                supportInvalidateOptionsMenu();
                formStore.clearCache();
                reload();
            }
            catch (Exception e)
            {

            }
        }
    }

    private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();


    /**
     * Holds one row view. Depending on the flag passed to bind, it shows either a form card with a
     * checkbox or the trailing load-more button.
     */
    private class FormViewHolder extends RecyclerView.ViewHolder
    {
        private View cardView;
        private TextView identifierTextView;
        private TextView modificationTimeTextView;
        private ImageView statusImageView;
        private TextView modifiedByTextView;
        private ImageView syncImageView;
        private Button loadMoreButton;

        public CheckBox checkBox;

        public FormViewHolder(View view)
        {
            super(view);

            cardView = view.findViewById(R.id.card_view);
            identifierTextView = (TextView) view.findViewById(R.id.identifier_text_view);

            TextView formIdTextView = (TextView) view.findViewById(R.id.form_id_text_view);

            modificationTimeTextView = (TextView) view.findViewById(R.id.modification_time_text_view);
            statusImageView = (ImageView) view.findViewById(R.id.status_image_view);
            modifiedByTextView = (TextView) view.findViewById(R.id.modifified_by_text_view);

            syncImageView = (ImageView) view.findViewById(R.id.sync_image_view);

            TextView amountTextView = (TextView) view.findViewById(R.id.amount_text_view);
            loadMoreButton = (Button) view.findViewById(R.id.load_more_button);

            checkBox = (CheckBox)view.findViewById(R.id.checkBox);


            styleButton(loadMoreButton);
            // The fetch pages backwards: with no earlier fetch, it asks for forms before now;
            // after a fetch, it asks for forms before the remote creation time of the last form
            // returned. The button is disabled and fetchInProgress set until onPostExecute runs.
            loadMoreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showProgress();
                    String lastFetchedFormCreationTime = DateParser.formatDate(AppUtils.getCurrentTime());
                    if (fetchCursorId != null) {
                        String creationTime = formStore.getRemoteCreationTime(fetchCursorId);
                        if (creationTime != null) {
                            lastFetchedFormCreationTime = DateParser.convertDate(creationTime);
                        }
                    }
                    loadMoreButton.setEnabled(false);
                    fetchInProgress = true;
                    LoadPreviousFormsTask loadPreviousFormsTask = new LoadPreviousFormsTask();
                    loadPreviousFormsTask.execute(lastFetchedFormCreationTime);
                }
            });
        }

        /**
         * When loadRemoteTasks is true, the row shows only the load-more button and records it in
         * fetchMoreButton; otherwise it shows the form card. A null form leaves the card visible
         * but unfilled.
         */
        public void bind(Form form, boolean loadRemoteTasks)
        {
            loadMoreButton.setVisibility(View.GONE);

            if (loadRemoteTasks)
            {
                loadMoreButton.setVisibility(View.VISIBLE);
                fetchMoreButton = loadMoreButton;
                loadMoreButton.setEnabled(!fetchInProgress);
                updateFetchMoreButton();

                cardView.setVisibility(View.GONE);
                return;
            }
            else
            {
                loadMoreButton.setVisibility(View.GONE);
            }
            cardView.setVisibility(View.VISIBLE);

            if (form == null)
            {
                return;
            }

            cardView.setTag(form.getLocalId());

            // A form whose approval flag is explicitly false gets the non-approval icon; true or
            // null gets the draft icon.
            if (form.getApproved() != null && !form.getApproved())
            {
                statusImageView.setImageResource(R.drawable.ic_form_non_approval_48dp);
            }
            else
            {
                statusImageView.setImageResource(R.drawable.ic_form_draft_48dp);
            }

            String identifier = form.getIdentifier();
            identifierTextView.setText(identifier);


            modificationTimeTextView.setText(dateFormat.format(form.getModificationTime()));
            modifiedByTextView.setText(form.getModifiedByName());

            // The pending-sync icon shows only for forms that are not approved and have
            // syncPending set to true.
            if (form.getApproved() != null && form.getApproved())
            {
                syncImageView.setVisibility(View.GONE);
            }
            else if (form.getSyncPending() != null && form.getSyncPending())
            {
                syncImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                syncImageView.setVisibility(View.GONE);
            }

            Boolean checked = false;
            // The tag is set before setChecked. A listener left on a recycled checkbox by an
            // earlier bind will then fire with the new tag and write the map's own value back
            // under the current form id, so no other form's state changes.
            checkBox.setTag("" + form.getLocalId());

            if (checkedMap.containsKey(String.valueOf(form.getLocalId()))) {
                checked = checkedMap.get(String.valueOf(form.getLocalId()));
            }

            if (checked != null && checked) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // Each toggle writes the new state into checkedMap under the row's tag and rebuilds
            // the menu so the select and deselect items follow.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    String tag = (String)compoundButton.getTag();
                    checkedMap.put(tag, isChecked);
                    compoundButton.setChecked(isChecked);
                    supportInvalidateOptionsMenu();
                }
            });
        }
    }

    private void setEmptyViewVisible(boolean visible)
    {
        if (visible)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the label and style each time the button is recycled or a fetch ends. It only ever
     * disables the button, never enables it.
     */
    private void updateFetchMoreButton()
    {
        if (fetchMoreButton == null) return;
        fetchMoreButton.setText("Fetch more from cloud");

        styleButton(fetchMoreButton);
        boolean dataSyncAllowed = !AppUtils.isDataSyncRestricted(getApplicationContext());

        // When data sync is restricted, the button is disabled here, and bind and onPostExecute
        // call this after their fetch-state changes so it stays disabled.
        if (dataSyncAllowed == false) {
            fetchMoreButton.setEnabled(false);
        }
    }

    /**
     * Shows one row per cursor row plus one trailing load-more row.
     */
    private class FormsAdapter extends RecyclerView.Adapter<FormViewHolder>
    {
        private Cursor cursor;

        public FormsAdapter()
        {
        }

        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(FormsMultiSelectActivity.this);
            View view = layoutInflater.inflate(R.layout.list_item_form_multi_select, viewGroup, false);
            return new FormViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FormViewHolder holder, int position)
        {
            // The activity class is not used as the adapter here; with no cursor yet, the single
            // reported row is left unbound.
            if (cursor == null)
            {
                return;
            }

            // The position just past the last cursor row is the extra row from getItemCount. With
            // 5 forms, positions 0 to 4 bind forms and position 4's successor, position 5, binds
            // the load-more button.
            if (position >= cursor.getCount())
            {
                holder.bind(null, true);
                return;
            }

            if (cursor.moveToPosition(position))
            {
                Form form = new Form();
                form.load(cursor, getApplicationContext());
                holder.bind(form, false);
            }
        }

        /**
         * Always one more than the cursor count, so the load-more row exists even when no forms
         * match.
         */
        @Override
        public int getItemCount()
        {
            if (cursor == null)
            {
                return 1;
            }

            return cursor.getCount() + 1;
        }

        /**
         * The empty view shows when there is no cursor or it has no rows; the load-more row is
         * still listed then.
         */
        public void swapCursor(Cursor cursor)
        {
            this.cursor = cursor;
            notifyDataSetChanged();

            setEmptyViewVisible(this.cursor == null || this.cursor.getCount() == 0);
        }
    }

    /**
     * Clearing preselectedFormIds keeps a pending caller preselection from ticking rows again
     * after the user has cleared them.
     */
    private void uncheckAll() {
        for (String key : checkedMap.keySet()) {
            checkedMap.put(key, false);
        }

        preselectedFormIds = null;
    }

    /**
     * Only ids already in checkedMap are ticked, which means rows that have been loaded.
     */
    private void checkAll() {
        for (String key : checkedMap.keySet()) {
            checkedMap.put(key, true);
        }
    }

    /**
     * Posts the request JSON to the "before" endpoint, hands a JSON object response to
     * FormSyncParser, and returns the remote id of the last parsed form. It returns null when
     * nothing was parsed or any handled error occurred. Each failure shows a toast through
     * runOnUiThread, because doInBackground runs off the UI thread.
     */
    private class LoadPreviousFormsTask extends AsyncTask<String, Integer, Long>
    {
        private List<Form> fetchedForms = new ArrayList<>();

        @Override
        protected Long doInBackground(String... params)
        {
            // This flag is already set on the UI thread before the task starts, and is read by
            // bind to enable or disable the button.
            fetchInProgress = true;
            settings = SettingsStore.getInstance(getApplicationContext());

            String fetchUrl = buildFetchUrl(params[0]);
            try
            {
                fetchUrl = AppUtils.prepareUrl(fetchUrl, "");

                ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                // The URL, the request JSON and the response are each saved under fixed keys
                // through ApiResponseDao.
                apiResponseDao.saveResponse("fetch_fetch_previous_forms_url", fetchUrl);

                String postJson = AppUtils.getRequestJson(getApplicationContext());
                okhttp3.OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());

                okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, postJson);

                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                builder.post(body);
                builder.url(okhttp3.HttpUrl.parse(fetchUrl));

                String responseString = client.newCall(builder.build()).execute().body().string();

                apiResponseDao.saveResponse("fetch_fetch_previous_forms_request_json", postJson);
                apiResponseDao.saveResponse("fetch_fetch_previous_forms_response_json", responseString);

                JSONTokener tokener = new JSONTokener(responseString);
                Object jsonObject = tokener.nextValue();

                // A response that is valid JSON but not an object, such as an array, is reported
                // as unexpected and yields null.
                if (jsonObject instanceof JSONObject)
                {
                    FormSyncParser formCache = new FormSyncParser(getApplicationContext());
                    formCache.loadFormSpecs(responseString, true);
                    fetchedForms = formCache.getForms();

                    if (fetchedForms.size() <= 0)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(), "There are no more old " + formsLabelPlural.toLowerCase() + " on the cloud.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // The last parsed form's remote id becomes fetchCursorId, so the next click
                    // asks for forms older than it.
                    if (fetchedForms.size() > 0)
                    {
                        return fetchedForms.get(fetchedForms.size() - 1).getRemoteId();
                    }
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            catch (MalformedURLException e)
            {
            }
            catch (IOException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            catch (JSONException e)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        /**
         * Runs on the UI thread. The list is only reloaded when forms came back. The button is
         * enabled again in every case and then passed through updateFetchMoreButton, which
         * disables it again when data sync is restricted.
         */
        @Override
        protected void onPostExecute(final Long cursorId)
        {
            super.onPostExecute(cursorId);
            fetchInProgress = false;
            hideProgress();
            if (cursorId != null)
            {
                getSupportLoaderManager().restartLoader(0, null, FormsMultiSelectActivity.this);
                fetchCursorId = cursorId;
            }
            if (fetchMoreButton != null)
            {
                fetchMoreButton.setEnabled(true);
                updateFetchMoreButton();
            }
        }

        /**
         * Builds the base URL plus the employee id and spec local id path, adds the common query
         * parameters, and asks for up to 10 forms before the given time.
         */
        private String buildFetchUrl(String notBefore)
        {
            Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/form/before/all/" + settings.getString("employeeId") + "/" + formSpecLocalId);
            AppUtils.addCommonQueryParameters(getApplicationContext(), uriBuilder, true);

            uriBuilder.appendQueryParameter("before", notBefore);
            uriBuilder.appendQueryParameter("pageSize", "" + 10);
            uriBuilder.appendQueryParameter("formsOnly", "false");

            return uriBuilder.build().toString();
        }
    }

    public void showProgress()
    {
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        progressSpinner.setVisibility(View.GONE);
    }

    /**
     * In PICK mode no counts are read; otherwise local and pending form counts are computed and
     * the cache cleared. The result is not used by onPostExecute, which only marks the counts as
     * loaded and starts loader 0.
     */
    private class RefreshCountTask extends AsyncTask<String, Integer, Long>
    {
        @Override
        protected Long doInBackground(String... params)
        {
            if (getMode() == ActivityMode.PICK)
            {
                return 0L;
            }

            long taskCount = formStore.getLocalFormCount();

            formStore.updateFormCount();
            taskCount += formStore.getPendingFormCount();

            formStore.clearCache();
            return taskCount;
        }

        @Override
        protected void onPostExecute(Long result)
        {
            super.onPostExecute(result);
            countLoaded = true;
            getSupportLoaderManager().initLoader(0, null, FormsMultiSelectActivity.this);
        }
    }


    /**
     * For request code 31 with RESULT_OK, the returned local form id, or 0 if absent, is passed
     * straight back to this activity's caller and the activity finishes. Cancelled results and
     * other codes are ignored.
     */
    @Override
    protected void onActivityResult(int icicle, int resultCode, Intent intent)
    {
        super.onActivityResult(icicle, resultCode, intent);

        if (resultCode != RESULT_OK)
        {
            return;
        }

        switch (icicle)
        {
            case 31:
                long formLocalId = intent.getLongExtra("localFormId", 0);
                Intent creationIntent = new Intent();
                creationIntent.putExtra("localFormId", formLocalId);
                setResult(RESULT_OK, creationIntent);
                finish();
                break;
        }
    }

    /**
     * Stores the toggled state under the checkbox tag like the per-row listener, then posts the
     * adapter refresh instead of calling it directly, since RecyclerView rejects data-change
     * notifications made while it is laying out or binding rows.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

         String checkboxTAg = (String) compoundButton.getTag();
         checkedMap.put(checkboxTAg, isChecked);

         //Each time check state is toggled updating the menu
        supportInvalidateOptionsMenu();

         Handler handler = new Handler();
         handler.post(new Runnable() {
             @Override
             public void run() {
                 formsAdapter.notifyDataSetChanged();
             }
         });
    }
}
