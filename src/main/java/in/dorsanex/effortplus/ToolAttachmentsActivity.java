/*
 * Lists the attachments of one work item under one tool, in a sectioned two-column grid, and lets
 * the user open existing attachment forms or add new ones. onCreate reads the tool and work ids,
 * loads the tool, the active work and the DAOs, and starts a background task. The task fetches the
 * tool's latest attachment configuration, the grouped section counts and an attachment cursor.
 * onPostExecute wraps the attachment adapter in a SectionedAdapter when rows exist. The add button
 * launches a fill form for result, and a successful result records a work-to-form mapping. The
 * list is reloaded on onRestart and the cursor is detached in onStop.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AttachmentAdapter;
import app.adapters.SectionedAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.MobileAppToolAttachmentDao;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.MobileAppTool;
import in.dorsanex.effortplus.model.MobileAppToolAttachmentConfiguration;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import in.dorsanex.siemens.R;

import java.util.List;

public class ToolAttachmentsActivity extends BaseActivity implements AttachmentAdapter.AttachmentClickListener {

    /**
     * Extra keys read in onCreate. A missing extra becomes 0 there.
     */
    public static final String EXTRA_MOBILE_APP_TOOL_ID = "ToolAttachmentsActivity.EXTRA_MOBILE_APP_TOOL_ID";
    public static final String EXTRA_LOCAL_WORK_ID = "ToolAttachmentsActivity.EXTRA_LOCAL_WORK_ID";
    /**
     * Request code for the fill-form launch. Only results carrying this code are handled in
     * onActivityResult.
     */
    private static final int RC_FILL_ATTACHMENT_FORM = 124;
    private Long toolId;
    private Long workId;
    private Context appContext;
    private TextView emptyTextView;
    private RecyclerView recyclerView;
    private AttachmentAdapter attachmentAdapter;
    private FloatingActionButton addButton;
    private MobileAppToolDao toolRepository;
    private MobileAppToolAttachmentDao attachmentRepository;
    private WorksDao workRepository;
    private WorkAttachmentFormMappingDao formDataStore;
    private MobileAppTool tool;
    private Work work;
    private SettingsStore appStrings;

    public static Intent createIntent(Context context, Long toolId, Long localWorkId) {
        Intent intent = new Intent(context, ToolAttachmentsActivity.class);
        intent.putExtra(EXTRA_MOBILE_APP_TOOL_ID, toolId);
        intent.putExtra(EXTRA_LOCAL_WORK_ID, localWorkId);
        return intent;
    }

    @Override
    public void onAttachmentClick(View view, int position, boolean isAutoCreatedForm, Long formId, boolean actionbasedRole,Long autoCreateWorkFormConfig) {
        // Permission here requires both that the work is not actionable by the current user and
        // that the work is editable by id. The role error only blocks attachments flagged as
        // action-based. Example: actionbasedRole true and an actionable work give canPerformAction
        // false, so a toast is shown and nothing opens.
        boolean canPerformAction = !work.isStatusCompleted() && WorkActivity.canEditWorkById(getApplicationContext(), workId, work.getWorkSpecId());
        boolean showRoleError = false;
        if (actionbasedRole && !canPerformAction)
            showRoleError = true;

        if (showRoleError) {
            Toast.makeText(this, appStrings.getStringOr("key_action_based_role_restriction_error_message", "You don't have permission to perform this action."), Toast.LENGTH_LONG).show();
            return;
        }
        // Opens the existing form in VIEW mode and passes the computed permission and the
        // attachment flags as extras.
        Intent intent = AdvancedFormActivity.createIntent(this, formId, 0L, workId, work.isStatusCompleted(),
                canPerformAction, FormController.ViewMode.VIEW, false,work.getWorkSpecId());
        intent.putExtra("action_mode", FormController.FormAction.OPEN_WORK_ATTACHMENT_FORM);
        intent.putExtra("AdvancedFormActivity.EXTRA_SLATE_DOC_CAPTURE_FROM", true);
        intent.putExtra("AdvancedFormActivity.EXTRA_IS_AUTO_CREATED_DOC_CAPTURE_FROM", isAutoCreatedForm);
        intent.putExtra("AdvancedFormActivity.EXTRA_AUTO_CREATED_WORK_FORM_CONFIG_ID",autoCreateWorkFormConfig);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful fill-form results are handled. A null or zero form id records nothing.
        if (resultCode == RESULT_OK && requestCode == RC_FILL_ATTACHMENT_FORM) {
            Long formId = AdvancedFormActivity.getLocalFormId(data);
            // This local shadows the workId field and takes the work id from the result data.
            Long workId = AdvancedFormActivity.getLocalWorkId(data);
            if (formId != null && formId.longValue() != 0) {
                WorkAttachmentsFormMappingDto workForm = formDataStore.getByWorkAndForm(workId, formId);
                // An existing mapping is saved again unchanged. A new one is created marked dirty
                // and not as a follow-up work.
                if (workForm == null) {
                    workForm = new WorkAttachmentsFormMappingDto();
                    workForm.setLocalFormId(formId);
                    workForm.setLocalWorkId(workId);
                    workForm.setFollowUpWork(false);
                    workForm.setDirty(true);
                }
                formDataStore.save(workForm);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_attachments);
        // Both ids default to 0 when the extras are missing.
        toolId = getIntent().getLongExtra(EXTRA_MOBILE_APP_TOOL_ID, 0);
        workId = getIntent().getLongExtra(EXTRA_LOCAL_WORK_ID, 0);
        appContext = getApplicationContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        toolRepository = MobileAppToolDao.getInstance(appContext);
        tool = toolRepository.getToolById(toolId);
        appStrings = SettingsStore.getInstance(appContext);
        formDataStore = WorkAttachmentFormMappingDao.getInstance(appContext);
        attachmentRepository = MobileAppToolAttachmentDao.getInstance(appContext);
        final WorkStatusStore workStatusStore = WorkStatusStore.getInstance(appContext);
        FormRepository.getInstance(appContext);
        FormSpecDao.getInstance(appContext);
        workRepository = WorksDao.getInstance(appContext);
        work = workRepository.getActiveWork(workId);
        // The title comes from the tool loaded just above.
        getSupportActionBar().setTitle(tool.getToolName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        emptyTextView = (TextView) findViewById(R.id.empty_text_view);
        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adding is refused for completed works and then for users who cannot edit the
                // work. Only after both checks is the tool's form spec resolved by unique id and
                // opened for filling.
                if (workStatusStore.isCompleted(workId)) {
                    Toast.makeText(getApplicationContext(), "Work has been completed, you can not add more attachments", Toast.LENGTH_LONG).show();
                    return;
                }
                boolean canPerformAction = WorkActivity.canEditWorkById(getApplicationContext(), workId, work.getWorkSpecId());
                if (!canPerformAction) {
                    Toast.makeText(ToolAttachmentsActivity.this, appStrings.getStringOr("key_action_based_role_restriction_error_message", "You don't have permission to perform this action."), Toast.LENGTH_LONG).show();
                    return;
                }
                FormSpecDao formSpecDao = FormSpecDao.getInstance(getApplicationContext());
                Long formSpecId = formSpecDao.getIdByUniqueId(tool.getFormSpecUniqueId());
                Intent intent = AdvancedFormActivity.buildActionFormIntent(ToolAttachmentsActivity.this, formSpecId, FormController.FormAction.FILL_WORK_ATTACHMENT_FORM, workId);
                startActivityForResult(intent, RC_FILL_ATTACHMENT_FORM);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Two columns. The adapter supplies a scroll listener bound to this layout manager.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        // The adapter starts with no cursor. LoadAttachmentsTask supplies one later.
        attachmentAdapter = new AttachmentAdapter(this, null, workId);
        attachmentAdapter.setListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(attachmentAdapter);
        recyclerView.addOnScrollListener(attachmentAdapter.createScrollListener(gridLayoutManager));
        LoadAttachmentsTask task = new LoadAttachmentsTask();
        task.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on restart lets attachments added in the form screens appear when the user
        // returns.
        LoadAttachmentsTask task = new LoadAttachmentsTask();
        task.execute();
        AppUtils.handleRestart(this);
        EffortApplication.activityResumed();
        AppUtils.runResumeChecks(this);
        AppUtils.runResumeUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.activityResumed();
        AppUtils.runResumeChecks(this);
        AppUtils.runResumeUpdates(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the cursor while the activity is stopped. onRestart loads a new one.
        attachmentAdapter.changeCursor(null);
    }

    /**
     * Its fields are written in doInBackground and read in onPostExecute on the UI thread.
     */
    private class LoadAttachmentsTask extends AsyncTask<Void, Void, Boolean> {

        private String errorMessage = null;
        private List<SectionedAdapter.Section> items;
        private Cursor cursor;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a configuration there is nothing to group or query, so it reports the error
            // and returns false.
            MobileAppToolAttachmentConfiguration config = attachmentRepository.getLatestAttachmentConfiguration(tool.getToolId());
            if (config == null) {
                errorMessage = "Tool configuration is not found!";
                return false;
            }
            items = attachmentRepository.getGroupedCounts(workId, config);
            cursor = attachmentRepository.getAttachmentCursor(workId, config);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Failure shows the message set in doInBackground.
            if (result == null || result.booleanValue() == false) {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            // With rows, a SectionedAdapter wrapping the attachment adapter replaces the grid's
            // adapter, and the section array is sized to the list. With no rows, the grid is
            // hidden and the empty text is shown.
            if (cursor != null && cursor.getCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[items.size()];
                SectionedAdapter sectionedAdapter = new SectionedAdapter(ToolAttachmentsActivity.this, R.layout.agenda_section, R.id.section_text, recyclerView, attachmentAdapter);
                sectionedAdapter.setSections(items.toArray(dummy));
                recyclerView.setAdapter(sectionedAdapter);
                emptyTextView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
            }
            // The cursor is handed to the adapter even when it is empty, so the adapter always
            // holds the latest query.
            attachmentAdapter.changeCursor(cursor);
        }

    }
}
