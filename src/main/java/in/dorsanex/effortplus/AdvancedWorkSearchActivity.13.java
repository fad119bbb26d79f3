/*
 * Loads a form for a work item and shows it with tabs and an action bar, first creating a new
 * local draft when no local form exists. When the local copy is only partial, FormDetailsFetchTask
 * first downloads the full details and caches them. On success it chains into FormLoadTask, which
 * resolves field specs, tabs and auto-fill mappings in the background and then sets up the screen
 * on the UI thread. Both tasks read and write shared fields such as localFormId, formSpecId and
 * the field lists, so the fetch must finish before the load starts. RefreshThread polls pending
 * attachment transfers, and SearchTextWatcher collects field values on each edit.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.AutoFillSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkFormAutoFillMappingStore;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.JobFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.siemens.R;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements
		View.OnFocusChangeListener,  TimePickerDialog.OnTimeSetListener,
		TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
		androidx.core.app.a_2.c_2{

    // Media type given to the JSON request body that FormDetailsFetchTask posts for form details.
    public static final MediaType JSON_MEDIA_TYPE = MediaType.d("application/json; charset=utf-8");

    public enum SaveTiming {
    	AfterSaveButtonClick,
    	BeforeSaveButtonClick
    }
    
	// Both field lists are built from the same formFieldList by buildFieldList, and only while
	// still null, so a repeated load keeps lists that already exist.
	private ArrayList<FormField2> originalFields;
	private ArrayList<FormField2> secondaryFields;
	private ArrayList<JobFormAutoFillFieldMapping> fieldEntries;
	private ArrayList<WorkFormAutoFillFieldMapping> formFields;
	// Zero means there is no local form, and FormLoadTask then creates a new draft. In the
	// remote-id search mode FormDetailsFetchTask overwrites this field before the load runs.
	private long localFormId;
	// A value of zero skips the local lookup by remote id, so the details are always requested
	// from the server.
	private long remoteFormId;
    private long formSpecId;
	private long workSpecId;
	private long actionSpecId;
	// Set in FormLoadTask from attachmentRepository.hasCriteria for the current formSpecId.
	boolean extraFieldsEnabled;
	private boolean editMode;
	private boolean cameFromJobStages;
	private boolean cameFromJobWorks;
	private boolean hasFieldMappingCriteriaEnabled;
	private boolean entityPickEnabled;
	private boolean hasFieldMappings;
	// True from FormDetailsFetchTask.onPreExecute until the end of FormLoadTask.onPostExecute.
	private boolean isLoading2;
	boolean focusRequiredFields;
	private Integer textFieldType = 2;
	private Integer choiceFieldType = 4;
	// The first entry is the prompt text shown before a choice, and the answers follow at indexes
	// 1 and 2.
	private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};
	private String formName;
	private String mediaPath;
	private List<FieldSpec> formFieldList;
	private SectionFileStore attachmentStore;
	private List<SectionSpec> expandStates;
	private EmployeeDao choiceRepo;
    private VisibilityCriteriaStore attachmentRepository;
    private FormSpecDao fieldDao;
    private FieldSpecDao fieldSpecDao;
    private FormFileRepository projectRepo;
    private ListFilteringCriteriaDao expressionRepository;
    private WorkActionAssignmentDao assignmentDao;
    private FormRepository draftRepository;
    private DataSourceRequestParamDao actionParamStore;
	private SettingsStore preferences;
    // Combined with the form spec's unique id to look up the job-stage auto-fill spec.
    private int jobStateId;
    private AutoFillSpecDao formRepository;
    private AutoFillMappingStore formStore;
    private FieldValueSpecDao dependencyHelper;
    private PageSpecStore actionManager;
    private WorkSpecRepository currentForm;
    private WorkFormAutoFillSpecStore fieldLayoutBuilder;
    private WorkFormAutoFillMappingStore fieldFormBuilder;
	private TabLayout tabLayout;
    // While true, SearchTextWatcher skips collecting field values on text changes.
    private boolean capturePending;
    private String pendingSearchKey;
    private boolean isFirstLoad;
    private String formTitle;
	private TextView progressTextView;
	FormField2 actionableWork;
    private List<TabItem> formSectionList;
	ArrayList<FormField> attachments;
	Handler handler;
	Context context;
	Context appContext;
    FormField2 activeField;
    private boolean cropImage;

    // Fetches the full form details from the server when only a partial copy exists locally.
    private class FormDetailsFetchTask extends AsyncTask<String, Integer, Long> {

		/**
		 * Guards the background body so a single task instance does its work at most once.
		 */
		boolean started = false;
        /**
         * Stays true when the local copy is already complete and the method returns early, so
         * onPostExecute still goes on to load the form.
         */
        boolean success = true;
	    Bundle extras;

	    public FormDetailsFetchTask(Bundle extras) {
	        this.extras = extras;
        }

        /**
         * Appends "service/form/details/{employeeId}/{formId}" to the server base URL and then
         * adds auth parameters. For example, formId 42 gives a path ending in
         * "/details/<employeeId>/42".
         */
        private String buildDetailsUrl(long formId) {
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                    .appendEncodedPath("service/form/details/" + preferences.getValue("employeeId") + "/" + formId);
            AppUtils.addAuthToUrl(getApplicationContext(), builder, true);

            return builder.build().toString();
        }

		@Override
		protected Long doInBackground(String... params) {
			String message = "";
			if(!started) {
				started = true;
                try {
                    String detailsUrl;
                    // There are two modes. A search by remote id looks the form up by its server
                    // id, and otherwise the existing localFormId is used.
                    if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id")) {

                        Form form = null;
                        if (remoteFormId != 0) {
                            form = draftRepository.getFormWithRemoteId(remoteFormId);
                        }
                        // The server call is skipped when the local form has no remote id or is
                        // not flagged partial (false or null). In that case the local id is
                        // resolved and the method returns with success still true.
                        if (form != null && (form.getRemoteId() == null || (form.getPartial() != null && form.getPartial() == false)
                                || (form.getPartial() == null))) {

                            localFormId = draftRepository.getLocalIdForRemoteId(remoteFormId);
                            return null;
                        }
                        detailsUrl = buildDetailsUrl(remoteFormId);
                    } else {
                        Form form = null;
                        if (localFormId != 0) {
                            form = draftRepository.getForm(localFormId);
                        }
                        // In local mode a request is made only when the form exists, has a remote
                        // id and is flagged partial == true. Every other case returns without a
                        // network call.
                        if (form == null || form.getRemoteId() == null
                                || (form.getPartial() != null && !form.getPartial())
                                || form.getPartial() == null) {
                            return null;
                        }
                        detailsUrl = buildDetailsUrl(form.getRemoteId());
                    }

                    String url = AppUtils.normalizeUrl(detailsUrl, "");
                    ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                    // The URL is saved first, and the request and response bodies are saved only
                    // after a response body has been read. An IOException during the call leaves
                    // those two entries unwritten.
                    apiResponseDao.saveResponse("form_details_url", url);
                    String requestJson = AppUtils.buildRequestJson(getApplicationContext());
                    OkHttpClient httpClient = AppUtils.createHttpClient(getApplicationContext());
                    RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, requestJson);

                    Request.Builder builder = new Request.Builder();
                    builder.h(body);
                    builder.url(HttpUrl.r(url));
                    // The request runs synchronously, which is acceptable here because
                    // doInBackground runs off the UI thread.
                    String responseString = httpClient.newCall(builder.build()).execute().body().string();

                    apiResponseDao.saveResponse("form_details_request_json", requestJson);
                    apiResponseDao.saveResponse("form_details_response_json", responseString);

                    Object response = new JSONTokener(responseString).nextValue();
                    boolean isJsonObject = response instanceof JSONObject;
                    JSONObject jsonResponse = (JSONObject) response;

                    // The server's code field is checked: 7000 builds a "not found" message and
                    // 7001 a "not accessible" message, both using formName. Any other code leaves
                    // message empty, and processing continues to caching.
                    if (jsonResponse.has("code") && !jsonResponse.isNull("code")) {
                        int codeResponse = jsonResponse.getInt("code");

                        if (codeResponse == 7000) {
                            message = formName + " not found. Please give valid "
                                    + formName.toLowerCase() + " form Id.";
                        } else if (codeResponse == 7001) {
                            message = formName + " not accessible.";
                        }

                        if (!TextUtils.isEmpty(message)) {
                            final String text = message;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                                }
                            });

                            // A false success makes onPostExecute finish the activity instead of
                            // starting FormLoadTask.
                            success = false;
                            return null;
                        }
                    }

                    final FormCache formCache = new FormCache(getApplicationContext());

                    // Caches the downloaded forms locally. In remote-id mode the first cached form
                    // supplies the localFormId and formSpecId that FormLoadTask reads next.
                    formCache.cacheResponse(responseString, false);
                    if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id")) {
                        if (formCache.getForms() != null && formCache.getForms().size() > 0) {
                            Form form2 = formCache.getForms().get(0);
                            if (form2 != null) {
                                localFormId = form2.getLocalId();
                                formSpecId = form2.getFormSpecId();
                            }
                        }
                    } else {
                        // In local mode the cached form is marked as no longer partial, so a later
                        // open skips this fetch.
                        draftRepository.updatePartial(localFormId, false);
                    }
                } catch (MalformedURLException e) {
                    success = false;
                } catch (IOException e) {
                    success = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (JSONException e) {
                    success = false;
                }
			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// Closes the dialog opened in onPreExecute, and a new loading dialog is shown for
			// FormLoadTask on the success path.
			dismissDialog();
			if(success) {
                try {
                    showMessageDialog(getString(R.string.loading));
                    // Starts FormLoadTask with the same extras and waits for it through get().
                    new FormLoadTask(extras).execute().get();
                } catch (Exception e) {
                }
            } else {
			    finish();
            }
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading2 = true;
			showMessageDialog(getString(R.string.loading));
		}

	}

	// Its constructor does not keep the extras. All input comes from the activity fields set
	// earlier, mainly localFormId and formSpecId.
	class FormLoadTask extends AsyncTask<Void, Void, Void> {

		public FormLoadTask(Bundle extras) {
		}
		
		@SuppressLint("UseSparseArrays")
		@Override
		protected Void doInBackground(Void... params) {
			// With no local form this builds a new draft. editMode becomes true, formSpecId moves
			// to the latest spec version when one exists, and a dirty new Form with no remote id
			// is saved. The local id assigned by save is read back into localFormId before any
			// later step uses it.
			if(localFormId == 0) {
				editMode = true;
				Long latestFormSpecId = fieldDao.getLatestFormSpecId(formSpecId);
	            if(latestFormSpecId != null) {
	                formSpecId = latestFormSpecId;
	            }
	            
                Form work = new Form();

                work.setFormSpecId(formSpecId);
                work.setDirty(true);
                work.setRemoteId(null);
                work.setNewForm(true);
                work.setDeleted(false);
                work.setLocalModificationTime(new Date());

                draftRepository.save(work, false, null);
                localFormId = work.getLocalId();
            } else {
                // When the local form has gone, the message toast is posted through handler and
                // finish() is called.
                final String message = formName + " cannot be viewed/modified, as it no longer exists locally.";

                Form work = draftRepository.getForm(localFormId);
				if(work == null) {
                    handler.post(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }));
                    finish();
                }
			}
			
            // Both criteria flags and the field specs are looked up by formSpecId, which may have
            // just been moved to the latest version above.
            extraFieldsEnabled = attachmentRepository.hasCriteria(formSpecId);
            focusRequiredFields = expressionRepository.hasCriteria(formSpecId);
            formFieldList = fieldSpecDao.getFieldSpecs(formSpecId, false, true);
            
            expandStates = new ArrayList<SectionSpec>();
			// The number of tabs returned here decides in onPostExecute whether the TabLayout is
			// shown.
			formSectionList = actionManager.getTabs(formSpecId);

            if (originalFields == null) {
                originalFields = buildFieldList(formFieldList);
            }
            // The form spec's unique id is the key for both auto-fill lookups. It is paired with
            // jobStateId for job stages and with actionSpecId for job works.
            String autoFillskeyId = fieldDao.getUniqueId(formSpecId);
            final JobFormAutoFillSpecDto jobMapping
            		= formRepository.getAutoFillSpec(autoFillskeyId,
                    jobStateId);
			// hasFieldMappings is true whenever the job-stage spec is enabled, even with no
			// mapping rows. hasFieldMappingCriteriaEnabled becomes true only when rows exist, and
			// this method never resets it to false.
			if(cameFromJobStages && jobMapping != null && jobMapping.isEnabled()) {
					hasFieldMappings = true;
					fieldEntries = formStore.getMappings(jobMapping.getId());
					if(fieldEntries != null && fieldEntries.size() > 0){
						hasFieldMappingCriteriaEnabled = true;
					}
			} else {
				hasFieldMappings = false;
			}

			// entityPickEnabled ends up true only when three things hold: the screen came from job
			// works, the work auto-fill spec is enabled, and it has at least one mapping. Every
			// other path sets it to false.
			if(cameFromJobWorks) {
				final WorkFormAutoFillSpecDto jobMapping0
						= fieldLayoutBuilder.getAutoFillSpec(autoFillskeyId, actionSpecId);
				if(jobMapping0 != null && jobMapping0.isEnabled()) {
					formFields = fieldFormBuilder.getMappings(jobMapping0.getId());
					if(formFields != null && formFields.size() > 0) {
						entityPickEnabled = true;
					} else {
						entityPickEnabled = false;
					}
				} else {
					entityPickEnabled = false;
				}
			} else {
				entityPickEnabled = false;
			}

            if (secondaryFields == null) {
                secondaryFields = buildFieldList(formFieldList);
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			ActionBar actionBar = getSupportActionBar();
			formTitle = currentForm.getWorkSpecName(workSpecId);
			AppUtils.configureActionBar(actionBar);
			actionBar.y(true);
			actionBar.J(formTitle);
            // The subtitle is set to the form's identifier only when one exists.
            if(draftRepository.getIdentifier(localFormId) != null) {
                actionBar.H(draftRepository.getIdentifier(localFormId).toString());
            }
            if (getIntent() != null) {
				// Stores the resolved or newly created localFormId in the intent under "_id".
				getIntent().putExtra("_id", localFormId);
				o1();
            }
			// With more than one tab, each TabItem is attached as its tab's tag so the selection
			// listener can get the item back. With one tab or none the strip is hidden, and the
			// toolbar layout params are set differently in each branch.
			if(formSectionList.size() > 1) {
				tabLayout.setVisibility(View.VISIBLE);
				for(TabItem tab : formSectionList) {
                    TabLayout.Tab tab2 = tabLayout.newTab();
					tab2.setTag(tab);
					tab2.q(tab.getName());
	                tabLayout.c(tab2);
				}
				tabLayout.setOnTabSelectedListener(AdvancedWorkSearchActivity.this);

				Toolbar toolbar = findViewById(R.id.toolbar);

				AppBarLayout.LayoutParams params =
						(AppBarLayout.LayoutParams) toolbar.getLayoutParams();
				params.d(5);
				toolbar.setLayoutParams(params);
				refreshScreen(false, true, RefreshSource.FromNormal, false);
			}
			else {
				refreshScreen(false, true, RefreshSource.FromNormal, false);
				tabLayout.setVisibility(View.GONE);
				Toolbar toolbar = findViewById(R.id.toolbar);
				AppBarLayout.LayoutParams params =
						(AppBarLayout.LayoutParams) toolbar.getLayoutParams();
				params.d(4);
				toolbar.setLayoutParams(params);
			}
			// editMode is set only when a new draft was created, so file transfers restart only
			// for forms that already existed.
			if (!editMode) {
				restartFileTransfer();
			}
			// The partial flag is cleared on every load, including for forms the fetch task
			// skipped.
			draftRepository.updatePartial(localFormId, false);

            isLoading2 = false;
            o1();
			dismissDialog();
			// Runs last, after loading has been marked finished and the dialog closed.
			fetchPendingActions();
		}
		
	}

    // Refreshes the screen, then checks both repositories for pending transfers of localFormId.
    // While any are pending it sleeps one second and loops. It stops after a final refresh once
    // nothing is pending or the thread is interrupted. For example, two pending polls followed by
    // an idle one give four refreshes in total.
    private class RefreshThread extends Thread {

        @Override
        public void run() {
            while(true) {
                // This check catches interrupts that arrive outside the sleep, and an interrupt
                // during the sleep is handled by the catch below.
                if (this.isInterrupted()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshScreen(false, true, RefreshSource.FromNormal, false);
                        }
                    });
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshScreen(false, true, RefreshSource.FromNormal, false);
                    }
                });

                Context applicationContext = getApplicationContext();
                // The same sync-running state is passed to both transfer checks within one
                // iteration.
                boolean syncRunning = AppUtils.isSyncRunning(applicationContext);
                boolean capturedAttachmentsAvailable  = projectRepo.hasPendingTransfers(applicationContext,
                        localFormId, syncRunning);

                // attachmentStore is asked only when projectRepo reports no pending transfers.
                if(capturedAttachmentsAvailable || attachmentStore.hasPendingTransfers(applicationContext,
                        localFormId, syncRunning)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshScreen(false, true, RefreshSource.FromNormal, false);
                            }
                        });
                        break;
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshScreen(false, true, RefreshSource.FromNormal, false);
                        }
                    });
                    break;
                }
            }
        }
    }

	// Only onTextChanged does any work, and the before and after callbacks are left empty on
	// purpose.
	class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(!capturePending) {
                collectFieldValues(false);
            }
		}
	}

	// Passed to refreshScreen to say what caused a refresh. Every call shown here uses FromNormal.
	enum RefreshSource {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

}
