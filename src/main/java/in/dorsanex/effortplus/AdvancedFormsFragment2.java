/*
 * Lists the draft forms of the host AdvancedFormsActivity in a RecyclerView, loaded in the
 * background by a CursorLoader from the forms content provider. onCreateView sets up the adapter,
 * reads the check-in id from the activity's intent and starts loader 2. reload() restarts that
 * loader, so onCreateLoader reads the activity's search text and grouping again. Each finished
 * cursor goes to FormsAdapter, which closes the cursor it replaces and shows or hides the empty
 * view. FormViewHolder turns each row into an AdvancedForm and binds it, and the activity handles
 * card clicks using the form stored as the card's tag.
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

public class AdvancedFormsFragment2 extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Reloadable {
    FormSpecDao formSpecDao;
    SectionFieldDao sectionFieldDao;
    private AdvancedFormsActivity activity;
    private Context context;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private FormsAdapter adapter;
    /**
     * Local check-in id from the activity intent; 0, the default when the extra is absent, means
     * the list is not restricted to one check-in.
     */
    private Long checkinId;
    /**
     * Text inserted verbatim between the parentheses of an IN clause. It is only assigned when the
     * intent carries formGroupingIds, so otherwise it keeps whatever an earlier load set.
     */
    private String formGroupingIds;

    public static AdvancedFormsFragment2 newInstance() {
        return new AdvancedFormsFragment2();
    }

    private void setEmptyViewVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AdvancedFormsActivity; any other activity makes this cast throw
        // ClassCastException.
        this.activity = (AdvancedFormsActivity) activity;
        context = this.activity.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_forms_all, container, false);
        activity = (AdvancedFormsActivity) this.getActivity();
        context = activity.getApplicationContext();
        formSpecDao = FormSpecDao.getInstance(context);
        sectionFieldDao = SectionFieldDao.getInstance(context);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        checkinId = 0L;
        // A missing extra yields 0, which onCreateLoader treats as no check-in filter.
        checkinId = getActivity().getIntent().getLongExtra("localCheckinId", 0);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(getResources().getString(R.string.no_forms));
        adapter = new FormsAdapter();
        recyclerView.setAdapter(adapter);
        // Loader id 2 is also the one reload() restarts. initLoader reuses an existing loader with
        // that id on the activity's LoaderManager, so a recreated view receives the last cursor
        // instead of running a new query.
        activity.getSupportLoaderManager().initLoader(2, null, AdvancedFormsFragment2.this);
        return view;
    }

    @Override
    public void reload() {
        // Before attach or after onDetach the activity is null, and the reload request is dropped.
        if (activity != null) {
            activity.getSupportLoaderManager().restartLoader(2, null, AdvancedFormsFragment2.this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null also closes the cursor the adapter held and shows the empty view.
        adapter.swapCursor(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        context = null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A load that finishes after onDetach is ignored.
        if (activity == null) {
            return;
        }
        // Set before the swap so an empty result shows, for example, "No draft forms." when
        // getFormsLabel() returns "Forms".
        emptyView.setText("No draft " + activity.getFormsLabel().toLowerCase() + ".");
        adapter.swapCursor(cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Placeholder text shown while the query runs.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        if (getActivity().getIntent().hasExtra("formGroupingIds")) {
            formGroupingIds = ((AdvancedFormsActivity) getActivity()).getGroupingName();
        }
        // The base filter keeps only non-system, offline, non-temporary draft forms, and compares
        // the flags as the strings 'true' and 'false'. Optional clauses add the check-in id when
        // it is positive, a LIKE on the identifier when the activity has a query, and the grouping
        // IN list when one is set. Example: checkinId 7 and query "abc" append " AND
        // forms.checkin_id = 7 AND forms.form_identifier LIKE ?".
        String selection =
                "is_system_defined = 0 AND " +
                        "form_specs.is_online_form = 'false' AND " +
                        "forms.temporary = 'false' AND " +
                        "forms.draft = 'true'"
                                + (checkinId == null || checkinId <= 0 ? "" : (" AND forms.checkin_id = " + checkinId)) +
                        (TextUtils.isEmpty(activity.getQuery()) ? "" :
                                " AND forms.form_identifier LIKE ?") +
                        (TextUtils.isEmpty(formGroupingIds) ? "" :
                                (" AND form_spec_unique_id IN (" + formGroupingIds + ")"));
        // The selection arguments must match the placeholders: exactly one "%query%" argument when
        // the LIKE clause was added, otherwise null. The newest remote modification sorts first,
        // and local modification time breaks ties.
        return new CursorLoader(context, EffortProvider.FormsContract.CONTENT_URI,
                EffortProvider.FormsContract.PROJECTION,
                selection, TextUtils.isEmpty(activity.getQuery()) ? null : (new String[]{"%" + activity.getQuery() + "%"}),
                "forms.remote_modification_time DESC, forms.local_modification_time DESC");
    }

    /**
     * Owns the current cursor and closes it when it is replaced.
     */
    private class FormsAdapter extends RecyclerView.Adapter<FormViewHolder> {
        private Cursor cursor;

        public FormsAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            } else {
                return cursor.getCount();
            }
        }

        /**
         * The new cursor is installed and the list notified before the old cursor is closed, so
         * rows rebind against the new data. Errors while closing the old cursor are ignored.
         * Passing null empties the list.
         */
        public void swapCursor(Cursor newCursor) {
            final Cursor oldCursor = cursor;
            cursor = newCursor;
            notifyDataSetChanged();
            setEmptyViewVisible(cursor == null || cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable t) {
                    // fail silently
                }
            }
        }

        @Override
        public void onBindViewHolder(FormViewHolder holder, int position) {
            if (cursor == null)
                return;
            // A closed cursor or an out-of-range position leaves the holder showing whatever it
            // was last bound to.
            if (cursor.isClosed() || !cursor.moveToPosition(position))
                return;
            AdvancedForm advancedForm = new AdvancedForm();
            // readFromCursor reads the row at the cursor's current position, so moveToPosition has
            // to succeed first.
            advancedForm.readFromCursor(cursor, context);
            holder.bind(advancedForm);
        }

        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.list_item_advanced_form, parent, false);
            return new FormViewHolder(view);
        }

    }

    private class FormViewHolder extends RecyclerView.ViewHolder {
        private ImageView statusImageView;

        private TextView identifierTextView;
        private TextView formSpecTitleTextView;
        private TextView modifiedByTextView;
        private TextView modificationTimeTextView;

        private ImageView syncImageView;
        private ImageView processedImageView;

        private View cardView;

        public FormViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            statusImageView = (ImageView) view.findViewById(R.id.status_image_view);
            identifierTextView = (TextView) view.findViewById(R.id.identifier_text_view);
            formSpecTitleTextView = (TextView) view.findViewById(R.id.form_spec_title_text_view);
            modifiedByTextView = (TextView) view.findViewById(R.id.modifified_by_text_view);
            modificationTimeTextView =
                    (TextView) view.findViewById(R.id.modification_time_text_view);

            syncImageView = (ImageView) view.findViewById(R.id.sync_image_view);
            processedImageView =
                    (ImageView) view.findViewById(R.id.processed_form_image_view);

            // The activity is the click listener for every card, and it finds the clicked form
            // through the tag set in bind.
            cardView.setOnClickListener(activity);
        }

        public void bind(AdvancedForm advancedForm) {
            if (advancedForm == null)
                return;

            // Every branch below sets visibility explicitly, because holders are recycled and
            // would otherwise keep the icons of a previous row.
            cardView.setTag(advancedForm);
            AdvancedFormsActivity.setStatusIcon(statusImageView, advancedForm);
            identifierTextView.setText(advancedForm.getIdentifier());
            formSpecTitleTextView.setText(advancedForm.getFormSpecTitle());
            modifiedByTextView.setText(advancedForm.getModifiedByName());
            modificationTimeTextView.setText(
                    activity.getDateFormat().format(advancedForm.getModificationTime()));


            //sync status image
            if (advancedForm.getDraft() != null && advancedForm.getDraft()) {
                // Drafts never show the sync icon, whatever their dirty state.
                syncImageView.setVisibility(View.GONE);
            } else {
                // A non-draft form shows the sync icon only when tree-dirty is true; null counts
                // as not dirty.
                if (advancedForm.getTreeDirty() != null && advancedForm.getTreeDirty()) {
                    syncImageView.setVisibility(View.VISIBLE);
                } else {
                    syncImageView.setVisibility(View.GONE);
                }
            }

            // processed status image
            if (advancedForm.isFormProcessed()) {
                processedImageView.setVisibility(View.VISIBLE);
                processedImageView.setImageResource(R.drawable.processed);
            } else {
                // An unprocessed form shows the unprocessed icon only when sectionFieldDao reports
                // a match for the form spec's unique id. This costs two DAO lookups on every bind.
                if (sectionFieldDao.hasProcessedFormByTypeExtra(formSpecDao.getUniqueId(advancedForm.getFormSpecId()))) {
                    processedImageView.setVisibility(View.VISIBLE);
                    processedImageView.setImageResource(R.drawable.unprocessed);
                } else {
                    processedImageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
