/*
 * Shows the forms of one form spec that match a search, merging rows already stored on the device
 * with rows fetched from the server. onCreate reads the search from the intent extras, starts a
 * cursor loader over the local forms table and launches FetchFormsTask. When the fetch yields a
 * non-null remote id for the last parsed form, the loader restarts so the newly stored rows
 * appear. Search type 1 filters by creation time, 2 by modification time and 3 by field values. In
 * pick mode a tap returns the form's local id to the caller; otherwise it opens the form in one of
 * two form screens.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FormsSearchResultsActivity extends BaseActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, Reloadable, View.OnClickListener {

    /**
     * Content type of the POST body that carries the field filters for search type 3.
     */
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    private String formSingularLabel;
    private String fromDateText;
    private String toDateText;

    /**
     * Field filters read from the "fields" bundle, set only for search type 3; they drive both the
     * local id lookup in onCreateLoader and the request body in FetchFormsTask.
     */
    ArrayList<FormField> searchFields;

    /*SHOW PROGRESS*/
    private ProgressBar progressBar;
    /**
     * Taken from the "form_spec_id" extra, default 0; it forms part of the server path and,
     * through its unique id, scopes the local query.
     */
    private long formSpecId;

    /**
     * The mode becomes the intent action "pick" or "view", which getMode and onCreateLoader read
     * back. Null dates, criteria, fields and filters are simply left out of the extras, yet
     * onCreate formats both dates for search types 1 and 2 and reads the "fields" bundle for type
     * 3, so callers must supply those for the matching type.
     */
    public static Intent createIntent(Context context, ResultAction mode, int searchType, long formSpecId, Date fromDate, Date toDate, String searchCriteria,Bundle fields,ArrayList<FormFilteringCriteria>filteringCriterias) {
        Intent i = new Intent(context, FormsSearchResultsActivity.class);
        switch (mode) {
            case PICK:
                i.setAction("pick");
                break;
            case VIEW:
                i.setAction("view");
                break;
        }
        i.putExtra("search_type", searchType);
        i.putExtra("form_spec_id", formSpecId);
        if (fromDate != null) {
            i.putExtra("form_time_xsd", fromDate);
        }
        if (toDate != null) {
            i.putExtra("to_time_xsd", toDate);
        }
        if (searchCriteria != null) {
            i.putExtra("search_criteria", searchCriteria);
        }
        if (fields != null) {
            i.putExtra("fields", fields);
        }
        if (filteringCriterias != null) {

            i.putExtra("filteringCriterias",filteringCriterias);

        }
        return i;
    }

    /**
     * Id of the only loader; onLoadFinished and onCreateLoader act only on this id.
     */
    private static final int LOCAL = 0;
    private TextView emptyView;
    private SettingsStore settingsStore;
    /**
     * A value of 0 makes onCreateLoader return no loader; onCreate overwrites it from the
     * "search_type" extra, which defaults to 1.
     */
    private int searchType = 0;
    private FormSpecDao formSpecRepository;
    private Context activityContext;
    private FormRepository formRepository;
    private TextView searchCriteriaView;
    private String pluralLabel;
    private RecyclerView recyclerView;
    private SimpleDateFormat dateFormat;
    private ResultsAdapter adapter;
    private Date fromDate;
    private Date toDate;

    private void setEmptyVisible(boolean value) {
        if (value) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void reload() {
        // Restarting rather than reusing the loader rebuilds the query from the current fields and
        // triggers onCreateLoader again.
        getSupportLoaderManager().restartLoader(LOCAL, null, this);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Passing null makes swapCursor close the old cursor and show the empty view.
        adapter.swapCursor(null);
    }

    public ResultAction getMode() {
        // Any action other than "pick", including no action at all, is treated as VIEW.
        if ("pick".equals(getIntent().getAction()))
            return ResultAction.PICK;
        else
            return ResultAction.VIEW;
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
         {
            // Replaces the loading text that onCreateLoader put in the empty view; with the
            // default plural label "Forms" this reads "No forms.".
            emptyView.setText("No " + pluralLabel.toLowerCase() + ".");
            switch (loader.getId()) {
                case LOCAL:
                    adapter.swapCursor(data);
                    break;
            }
        }
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Search type 3 uses the advance-search path and sends no time parameters; every other type
     * uses the before/all path with the type, from and to as query parameters, e.g. type 2 adds
     * timeDependentSearchType=2. Both paths embed the stored employeeId and formSpecId.
     */
    private String buildSearchUrl(String fromTime, String toTime, int searchType) {

        String formSearchUrl = getString(R.string.server_base_url);
        Uri.Builder builtUri;

        if (searchType == 3) {
            builtUri = Uri.parse(formSearchUrl).buildUpon()
                    .appendEncodedPath("service/form/advance/search/" + settingsStore.getString("employeeId") + "/" + formSpecId);
        } else {
            builtUri = Uri.parse(formSearchUrl).buildUpon()
                    .appendEncodedPath("service/form/before/all/" + settingsStore.getString("employeeId") + "/" + formSpecId);

            builtUri.appendQueryParameter("timeDependentSearchType", searchType + "");
            builtUri.appendQueryParameter("from", fromTime + "");
            builtUri.appendQueryParameter("to", toTime);
        }
        AppUtils.appendCommonQueryParams(getApplicationContext(), builtUri, true);
        return builtUri.build().toString();
    }

    @Override
    public void onClick(View v) {
        AppUtils.logEvent("actionClick", "viewform", "From forms", this.getClass().getSimpleName());
        // The tag holds the local form id set in ResultHolder.bind; clicks on views without a tag
        // are ignored.
        if (v.getTag() == null) return;
        long localFormId = (long) v.getTag();
        if (getMode() == ResultAction.PICK) {
            // In pick mode the form is marked in use before its id is returned under "localFormId"
            // with RESULT_OK.
            formRepository.setInUse(localFormId, true);
            Intent data = new Intent();
            data.putExtra("localFormId", localFormId);
            setResult(RESULT_OK, data);
            finish();
        } else {
            Form form = formRepository.getForm(localFormId);
            // getCached is a Boolean, so it is null-checked before unboxing; a cached form is not
            // opened while offline, and a toast is shown instead.
            if (form != null && form.getCached()!=null && form.getCached() && !AppUtils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "No active internet connection found. Please make sure you are connected to network.", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = null;
            // The engine setting picks the screen: AdvancedFormActivity in view mode, or
            // FormActivity, which receives the id as "_id" together with the spec id.
            if (settingsStore.isModernFormEngine()) {
                intent = AdvancedFormActivity.createIntent(this, localFormId, FormController.ViewMode.VIEW);
            } else {
                intent = new Intent(this, FormActivity.class);
                intent.putExtra("_id", localFormId);
                intent.putExtra("form_spec_id", formSpecId);

            }
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms_search_results);
        EffortApplication.setCurrentScreen(null);
        activityContext = this;

        //Initialize the progress bar
        progressBar = findViewById(R.id.progress_spinner);
        // The spinner stays up until FetchFormsTask.onPostExecute hides it, whether or not the
        // fetch succeeded.
        showProgress();

        dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
        formRepository = FormRepository.getInstance(getApplicationContext());
        formSpecRepository = FormSpecDao.getInstance(getApplicationContext());
        settingsStore = SettingsStore.getInstance(getApplicationContext());
        formSingularLabel = settingsStore.getHtmlString("label_form_singular", "Form");
        pluralLabel = settingsStore.getHtmlString("label_form_plural", "Forms");

        emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No " + pluralLabel.toLowerCase() + ".");
        searchCriteriaView = findViewById(R.id.searchCriteriaTV);
        formSpecId = getIntent().getLongExtra("form_spec_id", 0);
        searchType = getIntent().getIntExtra("search_type", 1);

        fromDate = (Date) getIntent().getSerializableExtra("form_time_xsd");
        toDate = (Date) getIntent().getSerializableExtra("to_time_xsd");

        // The same dates are used in three formats: DateParser text for the server request,
        // DateUtils2 for the database query, and dateFormat for display.
        fromDateText = DateParser.format(fromDate);
        toDateText = DateParser.format(toDate);


        // Used only in pick mode, where onCreateLoader turns it into an id filter.
        filteringCriterias = (ArrayList<FormFilteringCriteria>) getIntent().getSerializableExtra("filteringCriterias");




        String searchCriteriaStr = "";
        // Types 1 and 2 format both dates here and therefore need both date extras; type 3 needs
        // the "fields" bundle and takes its caption from the "search_criteria" extra instead.
        if (searchType == 1) {
            searchCriteriaStr = "Created between " + dateFormat.format(fromDate) + " and " + dateFormat.format(toDate);
        } else if (searchType == 2) {
            searchCriteriaStr = "Modified between " + dateFormat.format(fromDate) + " and " + dateFormat.format(toDate);
        } else if (searchType == 3) {
            Bundle fieldsBundle = getIntent().getBundleExtra("fields");
            searchFields = (ArrayList<FormField>) fieldsBundle.getSerializable("fields");
            searchCriteriaStr = getIntent().getStringExtra("search_criteria");
        }
        searchCriteriaView.setText(searchCriteriaStr);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(formSingularLabel + " search results");
        // The subtitle is the title of the searched form spec.
        actionBar.setSubtitle(formSpecRepository.getTitleById(formSpecId));

        recyclerView = findViewById(R.id.recycler_view);
        adapter = new ResultsAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The local query starts before the fetch so stored results show at once; the fetch later
        // restarts this loader if it brought in forms.
        getSupportLoaderManager().initLoader(LOCAL, null, this);
        // The task receives the server-format date strings and the search type captured here.
        new FetchFormsTask(fromDateText, toDateText, searchType).execute();
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Shown while the query loads. onLoadFinished replaces it with the "No …" text.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        // onCreateLoader builds a selection that always starts with the spec's unique id, then
        // adds the type-specific filter and, in pick mode, the pick filter.
        androidx.loader.content.Loader<Cursor> loader;
        switch (id) {
            case LOCAL:
                String whereQuery = null;
                String filterCriteria = "";

                String fromTime = DateUtils2.formatForDb(fromDate);
                String toTime = DateUtils2.formatForDb(toDate);
                String where = "";
                // Pick mode excludes drafts (draft NULL or 'false') and, when buildFilterQuery
                // returns a non-empty id list, also limits rows to those ids.
                boolean forPick = "pick".equalsIgnoreCase(getIntent().getAction());
                if(forPick){
                    filterCriteria = " AND (draft IS NULL OR draft = 'false') ";
                    String filterIds = formRepository.buildFilterQuery(filteringCriterias,null);
                    if(!TextUtils.isEmpty(filterIds)){
                        filterCriteria += " AND _id IN ("+filterIds +")";

                    }
                }
                // Type 0 returns before any loader is built.
                if (searchType == 0) {
                    return null;
                }
                if(searchType == 3) {
                    // Field filters are resolved against local data into ids, joined with commas,
                    // e.g. ids 4 and 9 give "_id IN (4,9)".
                    List<Long> ids = formRepository.getFormIdsByFieldFilters(searchFields);
                    String searchIdFilter = TextUtils.join(",", ids);
                    where = (searchType == 3) ? ("_id IN (" +
                            searchIdFilter + ")"+filterCriteria) : "";
                }else {

                    // Non-temporary forms whose creation time (type 1) or modification time (any
                    // other type) lies inclusively between the bounds; the bounds are compared as
                    // quoted strings, so they rely on formatForDb producing text that sorts in
                    // time order.
                    whereQuery = "(forms.temporary = 'false' AND remote_creation_time >= '" + fromTime + "' AND remote_creation_time <= '" + toTime + "')"+filterCriteria;
                    String whereQueryForModificationTime = "(forms.temporary = 'false' AND remote_modification_time >= '" + fromTime + "' AND remote_modification_time <= '" + toTime + "')"+filterCriteria;
                    where = (searchType == 1) ? whereQuery : whereQueryForModificationTime;
                }

                // Rows come back in ascending remote_creation_time order, with all columns read by
                // Form.readFromCursor.
                loader = new androidx.loader.content.CursorLoader(
                        getApplicationContext(),
                        EffortProvider.FormColumns.CONTENT_URI, // Table to query
                        EffortProvider.FormColumns.ALL_COLUMNS, // Projection to return
                        "form_spec_unique_id = '" + formSpecRepository.getUniqueId(formSpecId) + "' AND " + where,
                        null,            // No selection arguments
                        "remote_creation_time"             // Sort order
                );
                break;
            default:
                loader = null;
                break;
        }
        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forms_search_criteria, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button finishes the screen, and the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResume(this);
        EffortApplication.onActivityResumed();
        AppUtils.onContextResume(activityContext);
        // Dirty flags are refreshed before the loader restarts, so the sync icons in bind reflect
        // changes made while the screen was paused.
        formRepository.updateTreeDirtyFlags();
        getSupportLoaderManager().restartLoader(LOCAL, null, this);
    }

    public enum ResultAction {
        PICK, VIEW
    }

    private ArrayList<FormFilteringCriteria> filteringCriterias;

    /**
     * Binds rows straight from the loader's cursor, building a fresh Form from the current row on
     * each bind.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {
        private Cursor cursor;

        public ResultsAdapter() {
        }

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        /**
         * The new cursor is installed and the list refreshed before the old one is closed, so
         * binding never reads a closed cursor; errors from closing are ignored. The empty view is
         * shown for a null or zero-row cursor.
         */
        public void swapCursor(Cursor cursor) {
            Cursor old = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            setEmptyVisible(this.cursor == null || this.cursor.getCount() == 0);
            if (old != null) try {
                old.close();
            } catch (Throwable t) {
            }
        }

        @Override
        public void onBindViewHolder(ResultHolder holder, int position) {
            if (cursor == null) return;
            // If the cursor is closed or cannot move to the row, the holder keeps whatever it
            // showed before.
            if (cursor.isClosed() || !cursor.moveToPosition(position)) return;
            Form form = new Form();
            form.readFromCursor(cursor, getApplicationContext());
            holder.bind(form);
        }

        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(
                    FormsSearchResultsActivity.this).inflate(R.layout.list_item_form, parent, false);
            return new ResultHolder(view);
        }


    }

    /**
     * Runs the server search off the main thread. Its result is the remote id of the last parsed
     * form, or null when nothing was parsed or any handled error occurred; onPostExecute reloads
     * the list only for a non-null result.
     */
    private class FetchFormsTask extends AsyncTask<String, Integer, Long> {

        private List<Form> results = new ArrayList<Form>();
        String fromDate;
        String toDate;
        int searchType;

        public FetchFormsTask( String fromDate, String toDate,int searchType) {
            this.searchType = searchType;
            this.fromDate = fromDate;
            this.toDate = toDate;
        }

        /**
         * Produces {"fields":[...]} from each field's toJson output; a null or empty list gives
         * {"fields":[]}.
         */
        private String buildFieldsJson(ArrayList<FormField> fields) throws JSONException {

            try {
                JSONObject json = new JSONObject();
                JSONArray fieldsArray = new JSONArray();
                if(fields != null && fields.size()>0) {
                    for(FormField field: fields) {
                        fieldsArray.put(field.toJson(getApplicationContext(),true));
                    }
                }
                json.put("fields", fieldsArray);
                return json.toString();
            }catch (Throwable t){
                throw t;
            }
        }

        @Override
        protected Long doInBackground(String... params) {
            // buildSearchUrl reads the employee id from settingsStore, so the store is fetched
            // here as well.
            settingsStore = SettingsStore.getInstance(getApplicationContext());
            try {
                String formSearchUrl = buildSearchUrl(fromDate, toDate, searchType);

                formSearchUrl = AppUtils.prepareUrl(formSearchUrl, "");

                // The URL, request payload and raw response are each saved to ApiResponseDao under
                // their own keys.
                ApiResponseDao.getInstance(getApplicationContext()).saveResponse("key_fetch_search_forms_url", formSearchUrl);

                okhttp3.OkHttpClient client = AppUtils.getHttpClient(getBaseContext());

                okhttp3.Request request = null;
                // Type 3 POSTs the field JSON with identity encoding; other types send a GET with
                // the form spec ids from AppUtils added as the formSpecIds query parameter.
                if(searchType == 3) {
                    String fieldsJson = buildFieldsJson(searchFields);
                    okhttp3.RequestBody fields = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, fieldsJson);
                    request = new okhttp3.Request.Builder().post(fields).url(okhttp3.HttpUrl.parse(formSearchUrl)).header("Accept-Encoding", "identity").build();
                    ApiResponseDao.getInstance(getApplicationContext()).saveResponse("fetch_fetch_search_forms_request_json", fieldsJson);
                } else {
                    String formSpecIds = AppUtils.getFormSpecIds(getApplicationContext());
                    okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(formSearchUrl).newBuilder();
                    urlBuilder.addQueryParameter("formSpecIds", formSpecIds);
                    String formSearchUrlWithQueryParams = urlBuilder.build().toString();
                    request = new okhttp3.Request.Builder().url(formSearchUrlWithQueryParams).build();
                    ApiResponseDao.getInstance(getApplicationContext()).saveResponse("fetch_fetch_search_forms_request_json", formSpecIds);
                }
                String responseBody = client.newCall(request).execute().body().string();
                ApiResponseDao.getInstance(getApplicationContext()).saveResponse("key_fetch_search_forms_response_json", responseBody);

                Object json = new JSONTokener(responseBody).nextValue();
                // Any top-level value other than a JSON object, such as an array, is rejected with
                // a toast posted to the UI thread and a null result.
                if (!(json instanceof JSONObject)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                    return null;
                }

                FormSyncParser cache = new FormSyncParser(getApplicationContext());
                // Parsing the response with FormSyncParser stores the forms locally, so the reload in
                // onPostExecute can find them.
                cache.loadFormSpecs(responseBody, true);

                results = cache.getForms();
                // For example, if forms with remote ids 10, 11 and 12 are parsed in that order,
                // the task returns 12 and the list reloads.
                if (results.size() > 0) {
                    Form lastForm = results.get(results.size() - 1);
                    return lastForm.getRemoteId();
                }
            } catch (final MalformedURLException ume) {
                // nothing fetched; the local results stay as they are
            } catch (IOException ioe) {
                // Only network errors are reported to the user; the toast is posted to the UI
                // thread because this runs in the background.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException je) {
                // nothing fetched; the local results stay as they are
            }
            return null;
        }


        @Override
        protected void onPostExecute(Long cursor) {
            super.onPostExecute(cursor);
            // A null result means nothing new was stored, so the current list is kept; the spinner
            // is hidden in both cases.
            if (cursor != null) {
                getSupportLoaderManager().restartLoader(LOCAL, null, FormsSearchResultsActivity.this);
            }
            hideProgress();
        }


    }

    /**
     * Each card routes its click to the activity's onClick, which reads the local form id from the
     * card's tag.
     */
    private class ResultHolder extends RecyclerView.ViewHolder {

        private View cardView;
        private TextView identifierView;
        private TextView formIdView;
        private TextView modificationTimeView;
        private TextView modifiedByView;
        private ImageView statusImageView;
        private ImageView syncImageView;

        public ResultHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            identifierView = itemView.findViewById(R.id.identifier_text_view);
            formIdView = (TextView) itemView.findViewById(R.id.form_id_text_view);
            modificationTimeView = (TextView) itemView.findViewById(R.id.modification_time_text_view);
            modifiedByView = (TextView) itemView.findViewById(R.id.modifified_by_text_view);
            syncImageView = itemView.findViewById(R.id.sync_image_view);
            statusImageView = itemView.findViewById(R.id.status_image_view);
            cardView.setOnClickListener(FormsSearchResultsActivity.this);
        }

        public void bind(Form form) {
            if (form == null) return;

            // The tag is what onClick uses to find the form.
            cardView.setTag(form.getLocalId());
            if (form.getDraft() != null && !form.getDraft()) {
                statusImageView.setImageResource(R.drawable.ic_drawer_work_flow);
            } else {
                statusImageView.setImageResource(R.drawable.ic_drawer_work_flow);
            }
            identifierView.setText(form.getIdentifier());
            // The remote id line is shown only when the form has a remote id and is hidden
            // otherwise, so recycled views do not keep a stale id.
            if (form.getRemoteId() != null) {
                formIdView.setText(form.getRemoteId() + "");
                formIdView.setVisibility(View.VISIBLE);
            } else {
                formIdView.setVisibility(View.GONE);
            }
            // The modification time uses the same display format as the search caption.
            modificationTimeView.setText(dateFormat.format(form.getModificationTime()));
            modifiedByView.setText(form.getModifiedByName());
            // The sync icon appears only when the tree-dirty flag is true; a null flag hides it.
            if (form.getTreeDirty()!=null && form.getTreeDirty()) {
                syncImageView.setVisibility(View.VISIBLE);
            } else {
                syncImageView.setVisibility(View.GONE);
            }
        }
    }
}
