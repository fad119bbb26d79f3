/*
 * Shows the form templates of a FormSpecsActivity host as cards in a RecyclerView, fed by a
 * CursorLoader on the form-specs content URI. The fragment arguments choose between the withdrawn
 * and active lists. The host activity supplies the customer mode, search text and title, and the
 * launching intent may supply form grouping ids. Taps on a card or its buttons go to onClick,
 * which checks the form's instance, close-form and reference dependency records before calling
 * viewForm or addForm. Both of those then apply the start-work rule before starting another
 * activity. onResume restarts the loader each time, so the list is queried again on every return
 * to the screen.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class FormSpecsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private RecyclerView recyclerView;
    private FormSpecDao formSpecDao;
	private ActivitySpecDao activitySpecDao;
    private SettingsStore settingsStore;
    private FormSubmissionInstanceConfigDao submissionInstanceConfigDao;
    private FormSubmissionDependencyDao submissionDependencyDao;
    private FormSubmissionStatusDao submissionStatusDao;
    private FormSpecsAdapter adapter;
    private TextView emptyView;
    private SignInModuleDao signInModuleDao;
    /**
     * Read once in onCreateView from the "addForm" setting, which defaults to true. It decides
     * whether each card shows its add and view buttons.
     */
    private boolean addFormEnabled;
    /**
     * Set by a cast in onCreateView, so the host must be a FormSpecsActivity. startLoader does
     * nothing while this is still null.
     */
    private FormSpecsActivity activity;
    /**
     * Taken from the "formGroupingIds" intent extra in onCreateLoader. It is only overwritten when
     * the extra is present, so a value that was set stays for later loads.
     */
    private String formGroupingIds;

    /**
     * The application context, used for toasts, the network check and the CursorLoader.
     */
    private Context context;

    private HomeScreenIconDao homeScreenIconDao;

    private static final String ARG_WITHDRAWN = "withdrawn";


    /**
     * Create the fragment through this factory. isNotWithdrawn reads getArguments() directly, so
     * it needs the bundle set here.
     */
    public static FormSpecsFragment newInstance(boolean isWithdrawn) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_WITHDRAWN, isWithdrawn);
        FormSpecsFragment fragment = new FormSpecsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isNotWithdrawn() {
        return !getArguments().getBoolean(ARG_WITHDRAWN, false);
    }

    /**
     * Withdrawn lists use id 1 and active lists use id 0. Both fragments share the activity's
     * LoaderManager, so different ids keep each list's loader from replacing the other's.
     */
    private int loaderId() {
        return !isNotWithdrawn() ? 1 : 0;
    }

    /**
     * Holds the current loader cursor and builds a fresh FormSpec from the row for each bind.
     */
    private class FormSpecsAdapter extends RecyclerView.Adapter<FormSpecViewHolder> {
        private Cursor cursor;

        @Override
        public FormSpecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.list_item_form_spec, parent, false);
            return new FormSpecViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FormSpecViewHolder holder, int position) {
            // A null cursor appears after onLoaderReset, and a closed one can appear after
            // swapCursor closes the previous cursor. In both cases the holder is left as it is.
            if (cursor == null) {
                return;
            }
            if (cursor.isClosed()) {
                return;
            }
            if (cursor.moveToPosition(position)) {
                FormSpec formSpec = new FormSpec();
                formSpec.fromCursor(cursor);
                holder.bind(formSpec);
            }
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        /**
         * The new cursor is installed and the views are notified before the old cursor is closed,
         * so no rebind reads a closed cursor. The empty view shows when the cursor is null or has
         * zero rows. Errors from closing the old cursor are swallowed.
         */
        public void swapCursor(Cursor newCursor) {
            Cursor oldCursor = cursor;
            this.cursor = newCursor;
            notifyDataSetChanged();
            setEmptyVisible(cursor == null || cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable t) {
                    //ignore
                }
            }
        }
    }

    /**
     * The card and both buttons send clicks to the fragment's onClick. Each carries the form spec
     * id as its tag, which bind sets.
     */
    private class FormSpecViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private Button addButton;
        private Button viewButton;
        private View cardView;
        private View buttonsLayout;

        public FormSpecViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            titleView = itemView.findViewById(R.id.titleTextView);
            addButton = itemView.findViewById(R.id.add_button);
            addButton.setOnClickListener(FormSpecsFragment.this);
            viewButton = itemView.findViewById(R.id.view_button);
            viewButton.setOnClickListener(FormSpecsFragment.this);
            buttonsLayout = itemView.findViewById(R.id.card_buttons_layout);
            cardView.setOnClickListener(FormSpecsFragment.this);
            // The host activity styles both button labels once, when the holder is created.
            activity.setButtonTextColor(viewButton);
            activity.setButtonTextColor(addButton);
        }

        public void bind(FormSpec formSpec) {
            if (formSpec == null) {
                return;
            }
            // onClick reads this tag back with a Long cast. A view that has not been bound yet has
            // a null tag, and onClick ignores it.
            cardView.setTag(formSpec.getFormSpecId());
            if (titleView != null) {
                titleView.setText(formSpec.getTitle());
            }
            if (addButton != null) {
                addButton.setTag(formSpec.getFormSpecId());
            }
            if (viewButton != null) {
                viewButton.setTag(formSpec.getFormSpecId());
            }
            // The button row shows only when adding is enabled and the form is not withdrawn.
            if (addFormEnabled && formSpec.getWithdrawn() == false) {
                buttonsLayout.setVisibility(View.VISIBLE);
            } else {
                buttonsLayout.setVisibility(View.GONE);
            }

            // This setting is checked last, so it hides the row even when the rule above showed
            // it.
            if (AppUtils.shouldHideFormButtons(context)) {
                buttonsLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * restartLoader drops any earlier result and queries again, so changes in the host's search
     * text or settings show up. onResume calls this.
     */
    public void startLoader() {
        FragmentActivity activity = this.activity;
        if (activity == null) {
            return;
        }
        activity.getSupportLoaderManager().restartLoader(loaderId(), null, this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        activity = (FormSpecsActivity) getActivity();
        // The application context is kept, not the activity, for toasts and queries that may
        // outlive a tap.
        context = activity.getApplicationContext();
        View rootView = inflater.inflate(R.layout.fragment_form_specs, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        emptyView = rootView.findViewById(android.R.id.empty);
        emptyView.setText(getResources().getString(R.string.no_form_templates));
        formSpecDao = FormSpecDao.getInstance(getActivity().getApplicationContext());
        activitySpecDao = ActivitySpecDao.getInstance(getActivity().getApplicationContext());
        settingsStore = SettingsStore.getInstance(getActivity().getApplicationContext());
        signInModuleDao = SignInModuleDao.getInstance(getActivity().getApplicationContext());
        homeScreenIconDao = HomeScreenIconDao.getInstance(getActivity().getApplicationContext());
        submissionInstanceConfigDao = FormSubmissionInstanceConfigDao.getInstance(getActivity().getApplicationContext());
        submissionDependencyDao = FormSubmissionDependencyDao.getInstance(getActivity().getApplicationContext());
        submissionStatusDao = FormSubmissionStatusDao.getInstance(getActivity().getApplicationContext());
        // When the "addForm" setting is missing, adding is allowed.
        addFormEnabled = settingsStore.getBoolean("addForm", true);
        // initLoader reuses an existing loader with the same id, for example across a
        // configuration change, where restartLoader would discard it.
        getActivity().getSupportLoaderManager().initLoader(loaderId(), null, this);
        adapter = new FormSpecsAdapter();
        recyclerView.setAdapter(adapter);
        return rootView;

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the adapter also closes the previous cursor and shows the empty view.
        adapter.swapCursor(null);
    }


    @Override
    public void onResume() {
        Log.e("DEBUG", "onResume of FormSpecsFragment");
        super.onResume();
        startLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Replaces the loading text with "No " plus the host title in lowercase, so a title of
        // "Forms" gives "No forms".
        emptyView.setText("No " + activity.getTitleText().toLowerCase());
        adapter.swapCursor(cursor);
    }

    /**
     * Every dependency lookup uses the form's unique id from formSpecDao. A form with no instance,
     * close-form or reference record opens at once. An instance record whose status is active for
     * this employee opens only when self check is off; otherwise the stored failure message, or a
     * default text, is shown as a toast. An instance record that is not active opens directly.
     * After that the close-form record, and then the reference record, allow the form when active
     * and show a toast when not.
     */
    @Override
    public void onClick(View v) {

        if (v.getTag() == null) {
            return;
        }

        // Tags are set as form spec ids in bind, so this cast expects a Long.
        long formSpecId = (Long) v.getTag();
        final boolean alreadyOpenedSubmission = AppUtils.isInstanceForm(submissionInstanceConfigDao, formSpecDao.getUniqueId(formSpecId));
        final boolean alreadyFOrm = AppUtils.isCloseForm(submissionInstanceConfigDao, formSpecDao.getUniqueId(formSpecId));
        final boolean alreadyReferenceFilled = AppUtils.isReferenceForm(submissionDependencyDao, formSpecDao.getUniqueId(formSpecId));

        int id = v.getId();
        // The card and the view button share one path ending in viewForm. The add button below
        // follows the same checks but ends in addForm.
        if (id == R.id.card_view || id == R.id.view_button) {
            if (!alreadyOpenedSubmission && !alreadyReferenceFilled && !alreadyFOrm) {
                viewForm(formSpecId);
            } else if (alreadyOpenedSubmission && submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(formSpecId)), settingsStore.getEmployeeId())) {
                boolean selfCheck = submissionInstanceConfigDao.isSelfCheck(formSpecDao.getUniqueId(formSpecId));
                if (!selfCheck) {
                    viewForm(formSpecId);
                } else {
                    String failureMessage = submissionInstanceConfigDao.getFailureMessage(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(formSpecId)));
                    if (failureMessage != null) {
                        Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (alreadyOpenedSubmission && !submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(formSpecId)), settingsStore.getEmployeeId())) {
                viewForm(formSpecId);
            } else {
                // For a close-form record, the status check goes through getInstanceUniqueId to
                // reach the paired instance's config id. The failure message below comes from the
                // close-form config id instead.
                if (alreadyFOrm && (submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(submissionInstanceConfigDao.getInstanceUniqueId(formSpecDao.getUniqueId(formSpecId))), settingsStore.getEmployeeId()))) {
                    viewForm(formSpecId);
                    // The next check is the negation of this one, so returning here skips querying
                    // the same status a second time.
                    return;
                }
                if (alreadyFOrm && (submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(submissionInstanceConfigDao.getInstanceUniqueId(formSpecDao.getUniqueId(formSpecId))), settingsStore.getEmployeeId()) == false)) {
                    String closeFailureMessage = submissionInstanceConfigDao.getFailureMessage(submissionInstanceConfigDao.getIdByCloseFormUniqueId(formSpecDao.getUniqueId(formSpecId)));
                    if (closeFailureMessage != null) {
                        Toast.makeText(context, "" + closeFailureMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                } else if (alreadyReferenceFilled && submissionStatusDao.isActiveForEmployee(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(formSpecId)), settingsStore.getEmployeeId())) {
                    viewForm(formSpecId);
                } else if (alreadyReferenceFilled && (submissionStatusDao.isActiveForEmployee(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(formSpecId)), settingsStore.getEmployeeId()) == false)) {
                    String referenceFailureMessage = submissionInstanceConfigDao.getFailureMessage(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(formSpecId)));
                    if (referenceFailureMessage != null) {
                        Toast.makeText(context, "" + referenceFailureMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (id == R.id.add_button) {
            if (!alreadyOpenedSubmission && !alreadyReferenceFilled && !alreadyFOrm) {
                addForm(formSpecId);
            } else if (alreadyOpenedSubmission && submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(formSpecId)), settingsStore.getEmployeeId())) {
                boolean selfCheck = submissionInstanceConfigDao.isSelfCheck(formSpecDao.getUniqueId(formSpecId));
                if (!selfCheck) {
                    addForm(formSpecId);
                } else {
                    String failureMessage = submissionInstanceConfigDao.getFailureMessage(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(formSpecId)));
                    if (failureMessage != null) {
                        Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (alreadyOpenedSubmission && !submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecDao.getUniqueId(formSpecId)), settingsStore.getEmployeeId())) {
                addForm(formSpecId);
            } else {
                if (alreadyFOrm && (submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(submissionInstanceConfigDao.getInstanceUniqueId(formSpecDao.getUniqueId(formSpecId))), settingsStore.getEmployeeId()))) {
                    addForm(formSpecId);
                    return;
                }
                if (alreadyFOrm && (submissionStatusDao.isActiveForEmployee(submissionInstanceConfigDao.getIdByInstanceUniqueId(submissionInstanceConfigDao.getInstanceUniqueId(formSpecDao.getUniqueId(formSpecId))), settingsStore.getEmployeeId()) == false)) {
                    String closeFailureMessage = submissionInstanceConfigDao.getFailureMessage(submissionInstanceConfigDao.getIdByCloseFormUniqueId(formSpecDao.getUniqueId(formSpecId)));
                    if (closeFailureMessage != null) {
                        Toast.makeText(context, "" + closeFailureMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                } else if (alreadyReferenceFilled && submissionStatusDao.isActiveForEmployee(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(formSpecId)), settingsStore.getEmployeeId())) {
                    addForm(formSpecId);
                } else if (alreadyReferenceFilled && (submissionStatusDao.isActiveForEmployee(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(formSpecId)), settingsStore.getEmployeeId()) == false)) {
                    String referenceFailureMessage = submissionInstanceConfigDao.getFailureMessage(submissionDependencyDao.findConfigIdByReferenceFormId(formSpecDao.getUniqueId(formSpecId)));
                    if (referenceFailureMessage != null) {
                        Toast.makeText(context, "" + referenceFailureMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * A new submission always uses the latest version of the form spec, not the id that was
     * tapped. Online forms need a network connection. The modern engine builds its own intent;
     * otherwise FormActivity gets _id 0 and the version id. In fill-for-customer mode the host
     * intent's extras are passed on and the action is set to "fillforcustomers".
     */
    private void addForm(long formSpecId) {
        AppUtils.trackEvent("actionClick", "addFormspec", "From formspecs", FormSpecsFragment.class.getSimpleName());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        boolean startWorkMandatory = settingsStore.getBoolean("startWorkMandatoryForActivities", false);
        boolean isWorking = settingsStore.getBoolean("working", false);
        // This stays true unless a sign-in module record exists for this app and includes the
        // form. For example, with start work mandatory and not working, a form outside the module
        // gets the toast, but one inside the module opens.
        boolean onlySingleSignInAllowed = true;
        SignInModule workCheckInModule = signInModuleDao.findByModuleAndApp(4, homeScreenIconDao.getAppId());
        if (workCheckInModule != null) {
            onlySingleSignInAllowed = !AppUtils.isModuleFormSpec(workCheckInModule, formSpecDao.getUniqueId((Long) latestVersionId));
        }
        // Allowed when work has started, start work is not mandatory, or the form belongs to the work sign-in module
        if ((startWorkMandatory && isWorking) || (!startWorkMandatory) || !onlySingleSignInAllowed) {
            // The network check runs only after the start-work rule passes, so a blocked user sees
            // the start-work toast first.
            if (formSpecDao.isOnlineForm(latestVersionId) && !AppUtils.isNetworkAvailable(context)) {
                AppUtils.showNoNetworkToast(context);
                return;
            }
            Intent intent;
            if (settingsStore.isModernFormEngine()) {
                intent = AdvancedFormActivity.buildNewFormIntent(activity, latestVersionId);
            } else {
                intent = new Intent(activity, FormActivity.class);
                intent.putExtra("_id", 0L);
                intent.putExtra("form_spec_id", latestVersionId);
            }
            if (activity.isFillFormForCustomer()) {
                intent.setAction("fillforcustomers");
                intent.putExtras(activity.getIntent().getExtras());
            }
            startActivity(intent);
        } else {
            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the list of existing submissions for the id that was tapped, with the same start-work
     * rule as addForm. In fill-for-customer mode it uses the FILL_FOR_CUSTOMER mode, and otherwise
     * VIEW. Both modes pass the host's local customer id and intent extras.
     */
    private void viewForm(long formSpecId) {
        AppUtils.trackEvent("actionClick", "viewFormspec", "From formspecs", FormSpecsFragment.class.getSimpleName());
        boolean startWorkMandatory = settingsStore.getBoolean("startWorkMandatoryForActivities", false);
        boolean isWorking = settingsStore.getBoolean("working", false);
        boolean onlySingleSignInAllowed = true;
        SignInModule workCheckInModule = signInModuleDao.findByModuleAndApp(4, homeScreenIconDao.getAppId());
        if (workCheckInModule != null) {
            onlySingleSignInAllowed = !AppUtils.isModuleFormSpec(workCheckInModule, formSpecDao.getUniqueId((Long) formSpecId));
        }
        // Allowed when work has started, start work is not mandatory, or the form belongs to the work sign-in module
        if ((startWorkMandatory && isWorking) || (!startWorkMandatory) || !onlySingleSignInAllowed) {
            Intent intent;
            if (activity.getFormMode() == FormSpecsActivity.FormMode.FILL_FORM_FOR_CUSTOMER) {
                intent = FormsMultiSelectActivity.createIntent(activity, formSpecId, FormsMultiSelectActivity.ActivityMode.FILL_FOR_CUSTOMER, null, activity.getLocalCustomerId(), activity.getIntent().getExtras(), null);
            } else {
                intent = FormsMultiSelectActivity.createIntent(activity, formSpecId, FormsMultiSelectActivity.ActivityMode.VIEW, null, activity.getLocalCustomerId(), activity.getIntent().getExtras(), null);
            }
            startActivity(intent);
        } else {
            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (getActivity().getIntent().hasExtra("formGroupingIds")) {
            formGroupingIds = getActivity().getIntent().getStringExtra("formGroupingIds");
        }
        // The loading text stays until onLoadFinished replaces it.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));

        String selection;
        // In customer mode only forms linked to activity specs are listed. Otherwise forms for
        // visible activity specs are left out. The clause starts with " AND" because it is
        // appended after the is_system_defined test.
        if (activity.isFillFormForCustomer()) {
            selection = " AND s1. unique_id IN (" +
                    formSpecDao.joinUniqueIds(activitySpecDao.getFormSpecIds()) + ")";
        } else {
            selection = " AND s1. unique_id NOT IN (" +
                    formSpecDao.joinUniqueIds(activitySpecDao.getVisibleFormSpecIds()) + ")";
        }
        // Every column is qualified with the s1 alias, the same alias the selection uses.
        String[] projection = new String[EffortProvider.FormSpecs.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.FormSpecs.ALL_COLUMNS.length; i++) {
            projection[i] = "s1." + EffortProvider.FormSpecs.ALL_COLUMNS[i];
        }
        String signInFormSpecUniqueId = settingsStore.getStringOr("signInFormSpecUniqueId", "");
        int formOnSignInSignOut = settingsStore.getInt("formOnSignInSignOut", 0);
        boolean hideSignInForm = settingsStore.getBoolean("hideFormSpecForSignInActivity", false);
        String selectionSignInUniqueId = "";
        // The sign-in form is hidden only when its unique id is stored and the hide setting is on.
        // The id is quoted with sqlEscapeString. The sign-out clause below follows the same rule.
        if (!signInFormSpecUniqueId.isEmpty() && hideSignInForm) {
            selectionSignInUniqueId = " AND s1.unique_id != " + DatabaseUtils.sqlEscapeString(signInFormSpecUniqueId);
        }
        boolean hideSignOutForm = settingsStore.getBoolean("hideFormSpecForSignOutActivity", false);
        String signOutFormSpecUniqueId = settingsStore.getStringOr("signOutFormSpecUniqueId", "");
        String selectionSignOutUniqueId = "";
        if (!signOutFormSpecUniqueId.isEmpty() && hideSignOutForm) {
            selectionSignOutUniqueId = " AND s1.unique_id != " + DatabaseUtils.sqlEscapeString(signOutFormSpecUniqueId);
        }
        // With no grouping ids this adds nothing. Otherwise it limits the list to the quoted ids.
        String selectionFormGrouping = TextUtils.isEmpty(formGroupingIds) ? "" : " AND s1.unique_id IN (" + quoteGroupingIds(formGroupingIds) + ")";
        String searchText = activity.getSearchText();
        // Without search text the list is sorted by UPPER(title), so case does not affect the
        // order. With search text, title LIKE ? binds "%" + text + "%", so "leave" matches any
        // title containing it, and the sort uses the raw title.
        if (TextUtils.isEmpty(searchText)) {
            return new CursorLoader(context,
                    EffortProvider.FormSpecs.CONTENT_URI,
                    projection,
                    "s1."
                            + "visible"
                            + " = 'true' AND "
                            + "s1."
                            + "withdrawn"
                            + " = '"
                            + (isNotWithdrawn() ? "false" : "true")
                            + "'"
                            + " AND "
                            + "("
                            + "s1."
                            + "is_system_defined"
                            + " != 1"
                            + " OR "
                            + "s1."
                            + "is_system_defined"
                            + " IS NULL)" + selection
                            + "AND s1." + "unique_id" + " IN ( SELECT form_spec_visibilty_in_forms . form_spec_unique_id FROM form_spec_visibilty_in_forms WHERE form_spec_visibilty_in_forms .  visible = 'true')"
                    + selectionSignInUniqueId + selectionSignOutUniqueId + selectionFormGrouping,
                    null,
                    "UPPER(s1." + "title" + ")");
        } else {
            return new CursorLoader(context,
                    EffortProvider.FormSpecs.CONTENT_URI,
                    projection,
                    "s1."
                            + "visible"
                            + " = 'true' AND "
                            + "s1."
                            + "withdrawn"
                            + " = '"
                            + (isNotWithdrawn() ? "false" : "true")
                            + "' AND "
                            + "s1."
                            + "title"
                            + " LIKE ?" + " AND "
                            + "("
                            + "s1."
                            + "is_system_defined"
                            + " != 1"
                            + " OR "
                            + "s1."
                            + "is_system_defined"
                            + " IS NULL)"
                            + selection
                            + "AND s1." + "unique_id" + " IN ( SELECT form_spec_visibilty_in_forms . form_spec_unique_id FROM form_spec_visibilty_in_forms WHERE form_spec_visibilty_in_forms .  visible = 'true')" +
                            selectionSignInUniqueId + selectionSignOutUniqueId + selectionFormGrouping,
                    new String[]{
                            "%" + searchText + "%"
                    },
                    "s1."
                            + "title");
        }

    }

    /**
     * Splits on commas and trims each part. A part wrapped in single quotes loses one pair of
     * quotes and has doubled quotes reduced to one, and then each id is quoted again with
     * sqlEscapeString. For example, "'a', b" becomes 'a','b'. An empty part between two commas
     * becomes ''.
     */
    private static String quoteGroupingIds(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String part : ids.split(",")) {
            String id = part.trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1).replace("''", "'");
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(DatabaseUtils.sqlEscapeString(id));
        }
        return sb.toString();
    }
}
