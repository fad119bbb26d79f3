/*
 * The works list of WorksActivity: the works of one work spec, read from the works view through a
 * loader. The selection is kept in the static fields that other screens share: the search text and
 * action count that FieldCountQuery also filters by, the selection string itself, the work spec
 * and the criteria of the last advanced search. Works that an advanced search found on the server
 * (WorksActivity.onlineWorkIds) are listed alone until the search is cleared. A row opens the work;
 * its buttons copy the work (CopyClickListener) or call the people linked to it
 * (ContactOptionsClickListener), which collects their numbers in groupHeaders.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSpecCustomerCallApiDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldSummary;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpecCustomerCallApis;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class WorksFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    static String savedSearchText;
    /** When set, only works with at least this many actions done are listed. */
    static Integer actionCount;
    static String selection;
    static ArrayList<FormField> advancedSearchResults;
    static Long workSpecId;

    Context activityContext;
    Context appContext;
    SettingsStore prefs;
    WorkSpecCustomerCallApiDao workFormRepo;
    EmployeeDao workSpecStore;
    boolean startWorkMandatory;
    boolean isWorking;
    /** The numbers offered by the contact button, keyed by number, each with its label. */
    final LinkedHashMap<String, FieldSummary> groupHeaders = new LinkedHashMap<>();

    private WorksDao worksDao;
    private FormRepository formRepository;
    private WorksAdapter adapter;
    private TextView emptyView;
    private boolean showOnlyActionable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityContext = getActivity();
        appContext = activityContext.getApplicationContext();
        prefs = SettingsStore.getInstance(appContext);
        workFormRepo = WorkSpecCustomerCallApiDao.getInstance(appContext);
        workSpecStore = EmployeeDao.getInstance(appContext);
        worksDao = WorksDao.getInstance(appContext);
        formRepository = FormRepository.getInstance(appContext);
        startWorkMandatory = prefs.getBoolean("startWorkMandatoryForActivities", false);
        isWorking = prefs.getBoolean("working", false);
        workSpecId = getActivity().getIntent().getLongExtra("_id", 0L);
        showOnlyActionable = getActivity().getIntent().getBooleanExtra("showOnlyActionableFromHome", false)
                || WorkSpecRepository.getInstance(appContext).isShowOnlyActionable(workSpecId);

        View view = inflater.inflate(R.layout.fragment_works, container, false);
        emptyView = view.findViewById(android.R.id.empty);
        RecyclerView recyclerView = view.findViewById(R.id.worksRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        adapter = new WorksAdapter(this);
        recyclerView.setAdapter(adapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    void setShowOnlyActionable(boolean showOnlyActionable) {
        this.showOnlyActionable = showOnlyActionable;
        reload();
    }

    void reload() {
        isWorking = prefs.getBoolean("working", false);
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        emptyView.setText(R.string.empty_view_text_before_loading_content);
        List<String> selectionArgs = new ArrayList<>();
        StringBuilder where = new StringBuilder("work_spec_id = ? AND deleted = 'false'");
        selectionArgs.add(String.valueOf(workSpecId));
        String sortOrder = "created_time DESC";
        Intent intent = getActivity().getIntent();
        if ("showLastThreeWorks".equals(intent.getAction())) {
            // The latest three works whose form holds the same value in the given field.
            where.append(" AND local_form_id IN (SELECT local_form_id FROM fields WHERE field_spec_id = ? AND remote_value = ?)");
            selectionArgs.add(String.valueOf(intent.getLongExtra("fieldSpecId", 0L)));
            selectionArgs.add(String.valueOf(intent.getStringExtra("remoteValue")));
            sortOrder = "created_time DESC LIMIT 3";
        }
        if (showOnlyActionable) {
            where.append(" AND is_actionable = 'true'");
        }
        if (!TextUtils.isEmpty(savedSearchText)) {
            where.append(" AND (name LIKE ? OR description LIKE ?)");
            selectionArgs.add("%" + savedSearchText + "%");
            selectionArgs.add("%" + savedSearchText + "%");
        }
        if (actionCount != null) {
            where.append(" AND history_count >= ?");
            selectionArgs.add(String.valueOf(actionCount));
        }
        if (advancedSearchResults != null) {
            // each field that the advanced search was given: works whose form holds its value
            for (FormField criterion : advancedSearchResults) {
                if (criterion.getFieldSpecId() != null && !TextUtils.isEmpty(criterion.getRemoteValue())) {
                    where.append(" AND local_form_id IN (SELECT local_form_id FROM fields WHERE field_spec_id = ? AND remote_value LIKE ?)");
                    selectionArgs.add(String.valueOf(criterion.getFieldSpecId()));
                    selectionArgs.add("%" + criterion.getRemoteValue() + "%");
                }
            }
        }
        if (WorksActivity.worksAddedFromServer) {
            where.append(" AND _id IN (").append(TextUtils.join(",", WorksActivity.onlineWorkIds)).append(")");
        }
        selection = where.toString();
        return new CursorLoader(appContext, EffortProvider.Works.CONTENT_URI, EffortProvider.WorkColumns.PROJECTION,
                selection, selectionArgs.toArray(new String[0]), sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        String workPlural = prefs.getStringOr("label_work_plural", "Works");
        emptyView.setText("No " + workPlural.toLowerCase());
        emptyView.setVisibility(cursor != null && cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /** Copies the work with a copy of its form, and opens the copy for editing. */
    void cloneWork(Work work) {
        Long formCopyId = work.getLocalFormId() == null ? null : formRepository.duplicateForm(work.getLocalFormId(), false);
        Long copyId = worksDao.cloneWork(work.getLocalId(), formCopyId, null);
        if (copyId == null) {
            Toast.makeText(activityContext, "This work no longer exists", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activityContext, WorkActivity.class);
        intent.putExtra("editMode", true);
        intent.putExtra("workSpecId", work.getWorkSpecId());
        intent.putExtra("_id", copyId);
        startActivity(intent);
    }

    private void openWork(long workId) {
        if (startWorkMandatory && !isWorking) {
            Toast.makeText(activityContext, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activityContext, WorkActivity.class);
        intent.putExtra("editMode", false);
        intent.putExtra("workSpecId", workSpecId);
        intent.putExtra("_id", workId);
        startActivity(intent);
    }

    /**
     * Asks the work spec's call service to connect the employee's phone with the given number; the
     * service answers with a message that is shown to the employee.
     */
    class CustomerCallTask extends AsyncTask<Void, Void, String> {
        private final WorkSpecCustomerCallApis callApis;
        private final Work work;
        private final String number;

        CustomerCallTask(WorkSpecCustomerCallApis callApis, Work work, String number) {
            this.callApis = callApis;
            this.work = work;
            this.number = number;
        }

        @Override
        protected String doInBackground(Void... params) {
            Uri.Builder builder = Uri.parse(callApis.getServiceApi()).buildUpon();
            builder.appendQueryParameter("workId", String.valueOf(work.getRemoteId()));
            builder.appendQueryParameter("phoneNumber", number);
            AppUtils.appendCommonParams(appContext, builder, true);
            try {
                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(AppUtils.prepareUrl(builder.build().toString(), null)).get().build();
                try (okhttp3.Response response = AppUtils.getHttpClient(appContext).newCall(request).execute()) {
                    return response.isSuccessful() ? response.body().string() : null;
                }
            } catch (java.io.IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String message) {
            if (isAdded()) {
                Toast.makeText(activityContext, TextUtils.isEmpty(message) ? "Could not place the call" : message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    class WorksAdapter extends RecyclerView.Adapter<WorksAdapter.WorkViewHolder> {
        final WorksFragment fragment;
        private Cursor cursor;

        WorksAdapter(WorksFragment fragment) {
            this.fragment = fragment;
        }

        void swapCursor(Cursor newCursor) {
            cursor = newCursor;
            notifyDataSetChanged();
        }

        /** Offers a number under the given label; an empty number is left out. */
        void addPhoneNumber(String number, String label) {
            if (TextUtils.isEmpty(number)) {
                return;
            }
            Employee labelHolder = new Employee();
            labelHolder.setName(label);
            FieldSummary summary = new FieldSummary();
            summary.setHeader(labelHolder);
            fragment.groupHeaders.put(number, summary);
        }

        /** Offers an employee's phone, labelled with the role and, for shared works, the name. */
        void addEmployeePhone(Long employeeId, String label, boolean withName) {
            if (employeeId == null) {
                return;
            }
            String name = withName ? fragment.workSpecStore.getFullNameByEmpId(employeeId) : null;
            addPhoneNumber(fragment.workSpecStore.getEmployeePhone(employeeId),
                    TextUtils.isEmpty(name) ? label : label + " - " + name);
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public WorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WorkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_works, parent, false));
        }

        @Override
        public void onBindViewHolder(WorkViewHolder holder, int position) {
            if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
                return;
            }
            final long workId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            Work work = worksDao.getWork(workId);
            int formColumn = cursor.getColumnIndexOrThrow("local_form_id");
            String name = cursor.isNull(formColumn) ? null : formRepository.getWorkName(cursor.getLong(formColumn), true, false);
            holder.nameView.setText(TextUtils.isEmpty(name) ? cursor.getString(cursor.getColumnIndexOrThrow("name")) : name);
            holder.detailsView.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWork(workId);
                }
            });
            holder.copyButton.setOnClickListener(new CopyClickListener(this, work));
            holder.contactButton.setOnClickListener(new ContactOptionsClickListener(this, work, workId));
        }

        class WorkViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView detailsView;
            final ImageButton copyButton;
            final ImageButton contactButton;

            WorkViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.workNameTextView);
                detailsView = itemView.findViewById(R.id.workDetailsTextView);
                copyButton = itemView.findViewById(R.id.copyWorkButton);
                contactButton = itemView.findViewById(R.id.contactWorkButton);
                ((BaseActivity) activityContext).applyImageTint(copyButton);
                ((BaseActivity) activityContext).applyImageTint(contactButton);
            }
        }
    }
}
