/*
 * Lists saved forms in a RecyclerView, loaded through a CursorLoader on the forms content URI of
 * EffortProvider. onCreateView sets up the views and DAOs and reads the check-in id from the host
 * intent, then starts loader 1. onCreateLoader builds the filter from that id, the activity's
 * search query and any grouping ids, and onLoadFinished switches between the empty text and the
 * list before handing the cursor to the adapter. reload restarts the same loader so a changed
 * query takes effect. Card clicks go to the host, which must be an AdvancedFormsActivity.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.model.AdvancedForm;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class AdvancedFormsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Reloadable {

    private AdvancedFormsActivity activity;

    private RecyclerView recyclerView;

    private TextView emptyTextView;

    private FormsAdapter formsAdapter;

    private Context appContext;
    private String formGroupingIds;
    private Long checkinId;
    FormSpecDao formStore;
    SectionFieldDao sectionFieldDao;

    /**
     * Only the empty text is toggled here; the list's own visibility is switched in
     * onLoadFinished.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public AdvancedFormsFragment() {
    }

    public static AdvancedFormsFragment newInstance() {
        return new AdvancedFormsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        this.activity = (AdvancedFormsActivity) activity;
        appContext = this.activity.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_forms_all, container, false);
        // Reassigned here as well as in onAttach, so the loader callbacks and adapter find both
        // fields set once the view exists.
        activity = (AdvancedFormsActivity) getActivity();
        appContext = activity.getApplicationContext();
        formStore = FormSpecDao.getInstance(appContext);
        sectionFieldDao = SectionFieldDao.getInstance(appContext);
        checkinId=0l;
        // getLongExtra yields 0 when the extra is absent, and 0 means no check-in filter in
        // onCreateLoader.
        checkinId = getActivity().getIntent().getLongExtra("localCheckinId",0l);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        // Placeholder only; onCreateLoader and then onLoadFinished replace this text.
        emptyTextView.setText(getResources().getString(R.string.no_forms));

        formsAdapter = new FormsAdapter();
        recyclerView.setAdapter(formsAdapter);

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // With id 1 an existing loader is reused across configuration changes, otherwise
        // onCreateLoader runs; reload relies on the same id.
        loaderManager.initLoader(1, null, this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        appContext = null;
    }

    @Override
    public void reload() {
        // activity is null after onDetach, and onCreateLoader dereferences it, so no restart is
        // attempted then.
        if (activity != null) {
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            // restartLoader drops the current loader and calls onCreateLoader again, so the
            // selection is rebuilt from the current query.
            loaderManager.restartLoader(1, null, this);
        }
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Built from the host's label, so a label "Forms" gives "No forms.".
        emptyTextView.setText("No " + activity.getFormsLabel().toLowerCase() + ".");
        if (cursor != null && cursor.getCount() > 0) {
            emptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // The adapter takes the new cursor and closes the one it held before.
        formsAdapter.swapCursor(cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        emptyTextView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        // The grouping ids come from getGroupingName, not from the extra's value, and once set
        // they are kept for later reloads.
        if(getActivity().getIntent().hasExtra("formGroupingIds")){
            formGroupingIds = ((AdvancedFormsActivity) getActivity()).getGroupingName();
        }
        // Keeps non-system, non-temporary forms, and online forms only once committed. With
        // checkinId 42 and query "abc" this appends " AND forms.checkin_id = 42 AND
        // forms.form_identifier LIKE ?"; grouping ids are inserted as a literal IN list.
        String selection = "is_system_defined = 0 AND((form_specs.is_online_form = 'true' AND forms.commited = 'true') OR form_specs.is_online_form = 'false') AND forms.temporary = 'false' " + ((checkinId!=null && checkinId>0)?" AND forms.checkin_id = "+checkinId:"") + (TextUtils.isEmpty(activity.getQuery()) ? "" : " AND forms.form_identifier LIKE ?") + (TextUtils.isEmpty(formGroupingIds)?"": " AND form_spec_unique_id IN ("+formGroupingIds+")");
        // The argument array exists only when the LIKE placeholder was added, so placeholders and
        // arguments always match: none, or one such as "%abc%".
        String[] selectionArgs = TextUtils.isEmpty(activity.getQuery()) ? null : new String[]{
                "%" + activity.getQuery() + "%"
        };
        // Newest remote modification first; local modification time orders forms with equal remote
        // times.
        String sortOrder = "forms.remote_modification_time DESC, forms.local_modification_time DESC";
        return new CursorLoader(appContext, EffortProvider.FormsContract.CONTENT_URI, EffortProvider.FormsContract.PROJECTION, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so no bind reads from data the loader is releasing.
        formsAdapter.swapCursor(null);
    }

    /**
     * Holds the current cursor; each bind moves that one cursor to the row being shown.
     */
    private class FormsAdapter extends RecyclerView.Adapter<FormViewHolder> {

        private Cursor cursor;

        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_advanced_form, parent, false);
            return new FormViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FormViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            // A closed cursor or an out-of-range position leaves the holder showing whatever it
            // was last bound to.
            if (!cursor.isClosed() && cursor.moveToPosition(position)) {
                AdvancedForm form = new AdvancedForm();
                // readFromCursor reads the cursor's current row, so moveToPosition must come
                // first.
                form.readFromCursor(cursor, appContext);
                holder.bind(form);
            }
        }

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        /**
         * The new cursor is installed and the list notified before the old one is closed; errors
         * from close are ignored.
         */
        public void swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            setEmptyVisible(this.cursor == null || this.cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable t) {

                }
            }
        }

    }

    private class FormViewHolder extends RecyclerView.ViewHolder {

        private View cardView;

        private TextView identifierTextView;

        private TextView modifiedByTextView;

        private TextView formTitleTextView;

        private TextView modificationTimeTextView;

        private ImageView statusImageView;

        private ImageView syncImageView;
        private ImageView processedImageView;

        public FormViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            statusImageView = (ImageView) itemView.findViewById(R.id.status_image_view);
            identifierTextView = (TextView) itemView.findViewById(R.id.identifier_text_view);
            formTitleTextView = (TextView) itemView.findViewById(R.id.form_spec_title_text_view);
            modifiedByTextView = (TextView) itemView.findViewById(R.id.modifified_by_text_view);
            modificationTimeTextView = (TextView) itemView.findViewById(R.id.modification_time_text_view);
            syncImageView = (ImageView) itemView.findViewById(R.id.sync_image_view);
            processedImageView = (ImageView) itemView.findViewById(R.id.processed_form_image_view);

            // Clicks go to the activity, which reads the AdvancedForm that bind stores as the
            // card's tag.
            cardView.setOnClickListener(activity);
        }

        public void bind(AdvancedForm form) {
            if (form == null) {
                return;
            }
            cardView.setTag(form);
            AdvancedFormsActivity.setStatusIcon(statusImageView, form);
            identifierTextView.setText(form.getIdentifier());
            formTitleTextView.setText(form.getFormSpecTitle());
            modifiedByTextView.setText(form.getModifiedByName());
            modificationTimeTextView.setText(activity.getDateFormat().format(form.getModificationTime()));

            // Drafts never show the sync icon; a non-draft shows it only when its tree is dirty.
            // Null flags count as false.
            if (form.getDraft() != null && form.getDraft() == true) {
                syncImageView.setVisibility(View.GONE);
            } else if (form.getTreeDirty() != null && form.getTreeDirty() == true) {
                syncImageView.setVisibility(View.VISIBLE);
            } else {
                syncImageView.setVisibility(View.GONE);
            }

            // A processed form gets the processed icon. Otherwise the unprocessed icon appears
            // when sectionFieldDao reports true for the spec's unique id from formStore. These are
            // two DAO calls on each bind.
            if (form.isFormProcessed()) {
                processedImageView.setVisibility(View.VISIBLE);
                processedImageView.setImageResource(R.drawable.processed);
            } else if (sectionFieldDao.hasProcessedFormByTypeExtra(formStore.getUniqueId(form.getFormSpecId()))) {
                processedImageView.setVisibility(View.VISIBLE);
                processedImageView.setImageResource(R.drawable.unprocessed);
            } else {
                processedImageView.setVisibility(View.GONE);
            }
        }

    }

}
