/*
 * Turns a form spec into saved form items, and reacts to sync, download and PDF broadcasts while
 * the form is open. populateFormFields reads the field specs for formId and builds one FormItem
 * for each. It layers values onto that item from several sources in a fixed order: OCR text,
 * tagged edit data, radio defaults, the local form, the customer context, a draft, source-form
 * rules, sign-out auto-fill and generated GUIDs. It then saves the item to database. The receivers
 * work on shared activity state: the wait and progress dialogs, formId, localFormId and
 * pdfFileName. collectChartValues and writeMatchingItemSections later read the saved items back
 * through the same database handle.
 *
 * Builds the local item rows for one form from its stored specs, decides which actions (edit,
 * modify, draft, submit) the current user may take, and allocates stock quantities for product
 * lines. loadFormData writes rows in a fixed order: field group rows (type 0), offline update
 * action rows (type 3), page items, then each section row (type 2) followed at once by that
 * section's instance groups from createFormItems. Most steps share formId, formUuid, localFormId,
 * draftFormId, actionMode, preferences and the database handle, so these must be set before any
 * builder runs. The stock methods take a running per-entry tally map from the caller and add to
 * it, so repeated calls for several lines see what earlier lines already consumed.
 *
 * Android screen that creates, fills in or displays one form, started through the static intent
 * builders below, which record the spec id, local ids and view/action mode as extras. Instance
 * fields hold the open form's state: local form id, spec unique id, action spec id, and the dirty,
 * busy and sync flags. Form rows are read and written through FormItem helpers on the shared
 * SQLite database. After a save, online forms go to a commit screen and offline forms finish
 * locally; the screen can also launch follow-up work or jobs, printing, location capture and a
 * discard confirmation. Several filter routines compare the chosen article and remote-id values
 * against configured records and delete form rows whose ids are not in the allowed list.
 *
 * Turns the data of an advanced form into printable receipt templates, stored entity records and
 * cleaned-up form sections, and builds the intents that open the screen. buildReceiptData resolves
 * each field's display value into a map for buildPrintOutput, and fillTemplateTags replaces the
 * selector tags in a template with prefix and value text. saveFieldValues writes one calculated
 * line as a new entity record plus its field assignments, all through the caller's
 * DatabaseWrapper. applyMatchedFields and removeChildFields change the form database and the views
 * in formContainer together, and copyDatabasesToGroups builds groups_ tables by attaching the user
 * database.
 *
 * Records an entity's assignment rows and prints the current form through a text print template.
 * saveFieldRecords resolves which entity a chosen row refers to. It then writes one EntityRecord
 * plus a set of AssignmentRecord field rows that all share one record id. printForm substitutes
 * field values into the template, splitting out header and checked-value lines for one printer
 * model. It turns each resulting line into a PrintPart, either raw text or bytes built from
 * section and plain lines, and hands all parts to sendToPrinter.
 *
 * Runs the screen for filling in, saving and approving a form, and supplies the intents that open
 * it for editing or for a workflow view. The save dialog reads preferences, the form spec and the
 * workflow status to decide which save actions to offer. Each action then sets a few instance
 * flags and calls a shared save path, so those flags must be set before that call. saveFieldValues
 * writes a new entity record and its field values through one DatabaseWrapper, and each value is
 * tied to the entity saved just before it. Two broadcast receivers react to sync completion and to
 * download progress.
 *
 * Lets the user fill in a multi-item form, checks it against stock, free-of-charge (FOC) and
 * unit-conversion rules, and then writes it to the local database. saveOrSubmitForm is the entry
 * point. It either submits a saved draft online or calls saveFormWithChecks, which guards against
 * missing network and running syncs before validating. On the non-draft path, saveFormWithChecks
 * fills the shared deductedQuantities, bulkRecords and secondaryRecords collections and runs the
 * checks in a fixed order, stopping at the first failure with a dialog. saveFormRecord persists
 * the form header, its rebound field values, check-in links and location inside the shared
 * dbTransaction. The two allocate methods spread a requested quantity across stock entries,
 * accumulating usage in a caller-owned map.
 *
 * Hosts the screen for viewing, filling and editing forms, and provides static helpers that build
 * launch intents carrying the form spec id, view mode, action and extra context. Callers pick a
 * builder; in EDIT mode the builder swaps in the newest spec version before the activity starts.
 * Visibility rules are checked by isConditionMet, which first turns a control's stored local value
 * into a comparable string and then applies the criterion by data type and condition code. The two
 * validity helpers use a caller-owned used-amount map, so repeated calls draw down the same parent
 * balances. Submitting for approval upserts a dirty workflow status row for the saved form, to be
 * synced later.
 *
 * Fills, edits and saves dynamic forms whose layout comes from locally stored form specs. Static
 * builders create the launch intents, and each one swaps the given spec id for its latest version
 * id before packing the view mode and action mode into extras. When one field changes, dependent
 * items get fresh input helpers and a refreshDefault call. Submitted item rows adjust quantity and
 * linked-value fields of entity records through EntityFieldDao and EntityDao, always writing
 * through the database wrapper the caller passes. After a save, handleAfterSave reads the
 * activity's flags to decide whether to reopen, chain follow-up job or work, print or finish.
 *
 * Hosts a form-filling screen whose field items live as FormItem rows in a private in-memory
 * SQLite database, with DAO singletons supplying form, work, entity and stock data. Static factory
 * methods build the launching Intent, always setting "mode" and "action_mode" and usually
 * "formSpecId". When a field changes, dependent items, linked list fields and employee-filtered
 * fields are found in that database and refreshed through InputHelperFactory. Submission goes
 * through commitForm, which saves the form and optionally the owning work, while deductStock
 * checks quantities across units of measure. initServices must run before any method that reads
 * the DAO fields, and the FormItem table must exist before saved state is restored.
 *
 * Runs a tabbed form screen and, once a form is saved, pushes the entered quantities into stored
 * entity and custom-entity fields, checks and deducts stock, and updates workflow action statuses.
 * It also formats lines for receipt printers and copies remote data-source responses into form
 * fields. onFormSaved is the post-save path: it updates next-action statuses, then marks a
 * sign-out record, then, unless told to skip, applies list updates, custom-entity updates and
 * quantity deductions. The stock checks fill deductedQuantities and a shared message buffer that
 * the later deductions read. When an existing form is re-edited, previousValueMaps, amounts,
 * previousCustomValueMaps and historyTotals hold the earlier values so that only the change is
 * applied.
 *
 * Runs a form screen that checks prices and stock for form rows and subtracts ordered quantities
 * from per-customer quantity fields. It reads item rows for configured sections from the local
 * database and hands each complete row to applyPriceDeductions or allocateStockForItem. Those
 * helpers share a quantityPerCustomer map and a priceErrors builder, and their boolean results are
 * ANDed, so one failing row makes the whole check false while later rows are still processed. The
 * deduction methods subtract the per-customer totals, save the entity fields and mark each
 * customer dirty. Separate helpers format '|'-separated rows as fixed-width text for a print byte
 * stream.
 *
 * Runs a multi-tab form screen whose field answers live in a local SQLite database and are read
 * through FormItem. It validates those answers and turns them into printer output. Printing takes
 * a text template and replaces each <identifier> placeholder with a field's display value, or with
 * an employee or entity name found through the DAOs. The filled text is then streamed line by line
 * into a ByteArrayOutputStream by the column and line writers. Data-source requests take their
 * header and parameter values from stored constants or live answers. formUuid selects the
 * form-specific identifiers that several helpers use.
 *
 * Activity that displays a dynamic form whose items (pages, fields, groups and section instances)
 * are read as FormItem records from a SQLite database, and keeps dependent state in step as values
 * change. A changed item flows through evaluateForm, which re-runs visibility and editability
 * rules (notifyItemChanged), remote data-source triggers (handleItemAction) and related handlers
 * over the item and its linked items. Several HashMap and ConcurrentHashMap fields memoize DAO
 * lookups for the activity's lifetime, keyed by strings built from the lookup arguments. Workflow
 * actions (resubmit, reject, cancel) update the stored workflow status for localFormId, request a
 * sync and close the screen.
 *
 * Acts as the controller for a dynamic form screen, with the form items stored in the SQLite
 * database held in the database field. Lookups from the DAOs are cached in string-keyed maps, so
 * repeated rendering calls reach the database only once per key. Results from screens started by
 * this activity come back through onActivityResult, which first moves focus to a suitable field
 * and then branches on the request code to save, check in or out, add section rows, or pass the
 * result to an item helper. submitForm splits page items into plain fields and section answers
 * before posting the JSON, and the remarks dialog sends workflow actions to approve, reject,
 * resubmit or cancel.
 *
 * Hosts a form screen that fills, edits, views or submits a form defined by a form spec, chosen by
 * the launching intent's extras. onCreate reads those extras and stored settings, decides the view
 * mode and the form's flags, builds the tab and button UI, starts a background details task and
 * opens the form database, then sets up swipe navigation between tabs. A background sync is paused
 * while the screen is open: SyncService.sendEnabled is cleared in onCreate and set again only when
 * the user leaves by discard or back navigation. Clicks, radio changes and download broadcasts are
 * sent to per-item helpers looked up through the view id tag. onCreateOptionsMenu then shows or
 * hides each action based on mode, ownership, kiosk mode and spec flags.
 *
 * Runs a data-entry form screen whose field values live as FormItem rows in a local SQLite
 * database, so that each picker, focus or selection callback looks up its item by view id, writes
 * the new value and calls evaluateForm. onResume registers the download, download-progress,
 * download-complete and sync-done receivers, and onPause unregisters the same set, so the two must
 * stay paired. Menu actions drive printing (a local printer template or a server-built PDF fetched
 * through DownloadManager), saving while a sync may be running, discarding, favouriting and
 * workflow steps. buildPrintOutput turns a text template with section markup into byte sections
 * for the printer.
 *
 * Hosts a dynamic form screen and acts as the controller its field helpers call back into. It
 * keeps several caches (field specs, field values, translations, section specs).
 * refreshFieldGroups, collectGroupIds and the two item-creation methods all read and rewrite
 * FormItem rows in the shared database and the matching views under formContainer, so each step
 * deletes stale rows and views before adding new ones. Approvals are written to the workflow
 * status store and left for sync. FormSubmitTask posts the form JSON off the main thread, then
 * either marks the save as failed and reloads, or returns the saved ids to the caller and runs
 * handleAfterSave.
 *
 * Runs an Android form screen along with its broadcast receivers and background tasks.
 * FormDetailsTask fetches the details of the current local form from the server, records the URL,
 * request and response through ApiResponseDao, and caches the details through FormSyncParser. Its
 * UI-thread step then clears the form container and either shows a loading dialog or schedules a
 * reload. RemoteFieldsTask runs a prepared request and hands any JSON object it returns to
 * applyRemoteValues. The download receivers forward per-field progress and react once the last
 * pending download ends. localFormId, activityId, progressBars and the dialogs are state shared by
 * the inner classes and the activity.
 *
 * Saves a filled form in the background and then routes the user onward, while also listening for
 * download progress broadcasts. SaveFormTask shows a blocking dialog, then on a worker thread
 * stores an optional location record and its neighboring cell rows, the form record, and workflow
 * data when an image changed, all through one transaction database. Back on the main thread it
 * either reopens this activity as a read-only preview or returns the saved form's identifiers to
 * the caller, and then updates the form submission status. The dbTransaction field is shared
 * between the worker step and the main-thread step. A failed write instead ends the transaction
 * without marking it successful and only shows a message.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.AutoFillSignOutFormDao;
import in.dorsanex.effortplus.dao.ChartFieldConfigDao;
import in.dorsanex.effortplus.dao.CustomEntityActivityDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EmployeeGroupDao;
import in.dorsanex.effortplus.dao.EntityFilterFunctionFieldsMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FormAutoFillSectionDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.LocalizeFormFieldDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.ReferenceFormInstanceSubmissionDao;
import in.dorsanex.effortplus.dao.ReportConfigDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.model.ChartFieldConfig;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec2;
import in.dorsanex.effortplus.model.LocalizeFormFieldsConfiguration;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.MonthPlan;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.FormFollowUpSpecDao;
import in.dorsanex.effortplus.dao.OfflineCustomEntityUpdateDao;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.model.WorkFlowStatus;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import in.dorsanex.effortplus.model.JobDto;
import in.dorsanex.effortplus.model.OfflineCustomEntityUpdateConfiguration;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUpDto;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.io.BufferedReader;
import java.io.StringReader;
import android.os.Bundle;
import android.view.ViewGroup;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.WorkFlowFormSpecMapping;
import java.io.Serializable;
import android.content.SharedPreferences;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.FormSpec;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import java.util.HashSet;
import java.util.Set;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;
import in.dorsanex.siemens.R;
import org.json.JSONException;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao2;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.model.ActivitySpec;
import in.dorsanex.effortplus.model.CustomEntityActivitySpec;
import java.util.Iterator;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.appbar.AppBarLayout;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.WorkFlowEntityMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowStageDao;
import in.dorsanex.effortplus.dao.WorkflowEntityVisibilityConditionDao;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.model.WorkflowStageDto;
import java.util.Locale;
import android.text.Html;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.dao.EmployeeFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.PromotionFormSpecDetailDao;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatusDto;
import android.database.Cursor;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.model.WorkActionSpec;
import org.json.JSONObject;
import java.util.Arrays;
import java.util.Collections;
import android.util.Log;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import androidx.core.view.GestureDetectorCompat;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormSectionFieldDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import android.widget.EditText;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.RadioGroup;
import in.dorsanex.effortplus.model.ReferenceFormInstanceSubmission;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.graphics.Color;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import java.text.ParseException;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.SectionFileStore;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONTokener;
import in.dorsanex.effortplus.dao.NeighboringCellInfoDao;

// Form activity: builds the form items of a form spec and handles their data.
/**
 * The activity is its own tab-selection and work-sync listener, and showButton registers it as the
 * click listener of form buttons, so all these callbacks arrive on this one instance.
 */
/**
 * The form and the save choices are kept as instance state. The dialog's click handlers differ
 * only in which of these fields they set before they call onSaveFormClicked or saveFormWithChecks.
 */
/**
 * Acts as the FormController handed to item helpers and listens for tab and sync events. Every
 * failure branch of the save flow re-enables the saveForm menu item and ends any open
 * dbTransaction, so a new attempt can start cleanly.
 */
/**
 * <p>This activity is used to view/edit different types of forms in the application.
 */
/**
 * Passes itself as the FormController argument to every input and item helper it creates, so those
 * helpers call back into this activity while reading from the shared database field.
 */
/**
 * Passes itself as the FormController argument to FormSectionRenderer, InputHelperFactory and
 * ItemHelperFactory, so those helpers call back into this activity.
 */
/**
 * Screen controller that also serves as the FormController passed to field helpers, so views and
 * cached lookups are resolved through this instance.
 */
/**
 * Implements the form controller callbacks used by field helpers, the tab selection callbacks, and
 * the work sync listener; most overrides either return a field or memoize a DAO query.
 */
/**
 * Passes itself as the FormController to every helper built by ItemHelperFactory.createItemHelper,
 * so the getters below are what those helpers see.
 */
/**
 * Form screen that implements FormController, TabLayout.OnTabSelectedListener and WorkSyncListener; its many fields
 * carry the form's identity, mode and caller context, which the save task reads when deciding
 * where to go next.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.OnTabSelectedListener, WorkSyncListener {

    /**
     * Reacts only to the SYNC_DONE action and only while a wait dialog is showing. Any exception
     * from the dismissal is swallowed, so a dialog whose window is already gone does not crash the
     * receiver.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())
                        && AdvancedFormActivity.this.syncWaitDialog != null
                        && AdvancedFormActivity.this.syncWaitDialog.isShowing()) {
                    AdvancedFormActivity.this.syncWaitDialog.dismiss();
                    // Clearing the field makes a repeated SYNC_DONE broadcast a no-op, because the
                    // null check above then fails.
                    AdvancedFormActivity.this.syncWaitDialog = null;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Passes per-field download progress to updateDownloadProgress. The fieldSpecId extra tells
     * each report apart, so several downloads can report at once.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with any other action, or without a percentage extra, are ignored.
            if(action.equalsIgnoreCase("download_progress")) {
                if(intent.hasExtra("percentage")) {
                    // Bundle.getLong yields 0 when the fieldSpecId extra is absent, so the sender
                    // must always include it.
                    Long id = intent.getExtras().getLong("fieldSpecId");
                    int percentage = intent.getExtras().getInt("percentage");
                    onDownloadProgress(id, percentage);
                }
            }
        }
    }
    /**
     * These statics are shared by every instance and outlive any single activity.
     * autoPopulatedDate decides whether populateFormFields loads a report config and pre-fills its
     * date field.
     */
    public static String autoPopulatedDate;
    public static BluetoothSocket bluetoothSocket;
    public static boolean printerConnected;
    public static StringBuilder printContent;
    public static int printCopies;
    public static int printerType;
    private Long workId;
    /**
     * FormDetailsTask sets this in the background to the form's remote id, then uses it on the UI
     * thread to look up localFormId again.
     */
    private Long activityId;
    /**
     * Created lazily while a sync is running and set back to null by SyncDoneReceiver once
     * dismissed, so the next sync conflict builds a new dialog.
     */
    private ProgressDialog syncWaitDialog;
    private Long sourceFormSpecId;
    private Long routeId;
    private Handler handler;
    private Long customerId;
    private Integer currentPageId;
    private androidx.core.view.GestureDetectorCompat viewHelper;
    /**
     * Job exposed to field helpers through getJob.
     */
    private Job formDataStore;
    private int selectedPosition;
    private Context context;
  /**
   * Consulted only in edit mode and only when localFormId is null.
   */
  private Long draftFormId;
    private long lastClickTime;
    private Long employeeRouteId;
    private boolean isSubForm;
	/**
	 * The view whose click was last accepted; used with lastSyncTime so that only repeat taps on
	 * the same view are dropped.
	 */
	private View lastClickedView;
    private boolean allowEdit;
    private Long sourceFormId;
    /** The spec is an online form: it is never a draft, and afterFormSaved sends it to the online commit screen. */
    private boolean onlineForm = false;
    private boolean isSubmitted;
    private boolean isDirty;
    private boolean isSaved;
    private boolean isLoaded;
	/**
	 * Starts from the "mode" extra but is forced to EDIT when the stored form is a draft.
	 */
	private FormController.ViewMode editMode;
    private boolean isPrinting;
    /**
     * Compared against the sign-in, sign-out and check-in actions to relabel the save button, and
     * against OPEN_WORKFLOW_FORM to decide whether workflow buttons are shown.
     */
    private FormController.FormAction actionMode;
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout footerLayout;
    private boolean isTabbed;
    private View headerView;
    private String action;
    private String lastButtonTag;
    private Button actionButton;
    private Boolean locationRequired;
    private Button nextButton;
    private Location location;
    private Button positiveButton;
    private String address;
    /**
     * Dialogs tracked by the activity; showDialog removes entries, and does nothing while the list
     * is null.
     */
    private ArrayList<Dialog> dialogs;
    private FormController.FormAction checkInActionMode;
    private DownloadReceiver internetReceiver;
    /**
     * Null when the form is not tied to a work action; canSubmitForApproval then skips the
     * action-enabled and status checks.
     */
    private Long actionSpecId2;
	private boolean isDraftSaved;
    /**
     * Supplies the printer model, printer name and column width that printForm reads.
     */
    private SettingsStore preferences;
    private EmployeeDao employeeDao;
    private FormSpecDao formSpecDao;
    /**
     * Created lazily by putValue and keyed as "entitySpecId_fieldSpecId"; stays null until the
     * first put.
     */
    private ConcurrentHashMap<String, Object> valueCache;
    private FieldSpecDao fieldSpecLookupDao;
    private ConcurrentHashMap<Long, SectionSpec> sectionSpecMap;
    private LocationRecord currentLocation;
    private FormRepository formDao;
    private FieldsDao fieldsDao;
    /**
     * Keyed by local entity id. Left null until it is filled, and getEntity then returns null for
     * every id.
     */
    private ConcurrentHashMap<Long, FieldSpec> fieldCache;
    private FormSubmissionStatusDao submissionStatusDao;
    private WorkActionSpecDao actionSpecRepo;
    private ConcurrentHashMap<Long, SectionFieldSpec> sectionFieldSpecMap;
    private FormRepository formRepository;
    private OfflineListUpdateDao fieldManagerDao;
    private AlertDialog alertDialog;
    private ReferenceFormInstanceSubmissionDao referenceSubmissionDao;
    private ActivitySpecDao activitySpecDao;
    private StockFilterDao stockFilterDao;
    private WorkStatusHistoryDao workStatusHistoryDao;
    private OfflineListUpdateConfigDto listUpdateConfig;
    private CustomEntityActivityDao customEntityActivityDao;
    private int pageIndex;
    private PromotionDiscountStore promotionDiscountStore;
    /**
     * Holds the last parsed single-field chart value. It is deliberately not reset between configs
     * in collectChartValues.
     */
    private Double chartValue;
    private SettingsStore settings;
    private String formTitle;
    /**
     * Replaced with a fresh map for each table chart config; each map is then appended to
     * tableChartValueList.
     */
    HashMap<String, Double> tableChartValues;
    private PromotionDiscountStore discountStore;
    private String printTemplate;
    private WorkFormAutoFillSpecStore autoFillSpecStore;
    private String selectedDeviceAddress;
    private SectionFieldDao sectionFieldDao;
    private boolean locationFetched;
    Menu optionsMenu;
    private FormAutoFillSectionDao autoFillSectionDao;
    private ReportConfigDao reportConfigDao;
    /**
     * Read by populateFormFields for the date field unique id that autoPopulatedDate fills.
     */
    private MonthPlan reportConfig;
    /**
     * Maps a field label to recognised text; it pre-fills type 1 and type 2 items whose label is
     * an exact key.
     */
    Map<String, String> ocrResponse;
    private ChartFieldConfigDao chartFieldConfigDao;
    private EntityDao entityDao;
    private MonthPlan monthPlan;
    private EntityFieldDao entityFieldDao;
    private long locationTime;
    private EntityFilterFunctionFieldsMappingDao filterMappingDao;
    WorkSyncListener workSyncListener;
    private Double totalAmount;
    private EntityRecord checkInEntity;
    HashMap<String, Double> tableTotals;
    private FormSubmissionDependencyDao dependencyDao;
    private boolean isFromRoutePlan;
    private FormSubmissionInstanceConfigDao instanceConfigDao;
    private LinearLayout sectionLayout;
    private LocalizeFormFieldDao entityStore;
    private ProgressDialog pdfProgressDialog;
    private FormController.FieldOptions fieldOptions;
    private long startTime;
    private String pdfFileName;
    /**
     * Spec id used to look up the spec for online checks and to scope filter criteria in
     * processEntityForms; applyFormAmounts also passes it to look up the price master id.
     */
    private long formId;
    private long endTime;
    /**
     * Selects stock field specs and record-creation paths in applyAmountsByForm and is passed to
     * every stock lookup, so it must be set before either amounts method runs.
     */
    private String formUuid;
	/**
	 * Holds the elapsedRealtime of the last accepted click, not a sync time; onClick compares
	 * against it to drop repeated taps.
	 */
	private long lastSyncTime;
    /**
     * A fresh in-memory database per initDatabase call; its FormItem rows exist only while the
     * process lives, which is why initDatabase hands saved state to restoreState.
     */
    private SQLiteDatabase database;
    private DatabaseWrapper formHelper;
    boolean locationUpdated;
    /**
     * Null until the first save of a new form; saveFormRecord then sets it from the saved form's
     * local id, so later saves update that same row.
     */
    private Long localFormId;
    private boolean isViewOnly;
    boolean locationRequested;
    private Long parentFormId;
    private boolean isReviewMode;
    private DownloadReceiver downloadReceiver;
    private boolean isFormLoaded = false;
    /**
     * When true, edits of an existing form apply the full entered quantity instead of the change
     * from the earlier value.
     */
    private boolean discardPending = false;
    private boolean isPrintRequested = false;
    private boolean isBackPressed = false;
    private boolean isTabChanged = false;
    private boolean isValidated = false;
    /**
     * Stays null unless the sign-out form is being filled; otherwise it holds the rows used to
     * auto-fill its fields.
     */
    private ArrayList<AutoFillSignOutFromSignInForm> sectionItems = null;
    private boolean isLoadingSections = false;
    public boolean isLoading = false;
    List<HashMap> tableChartValueList = new ArrayList<>();
    List<Double> chartValues = new ArrayList<>();
    private boolean hasPrinted = false;
    HashMap<Long, ProgressBar> downloadProgressBars = new HashMap<>();
    private boolean isSubmitting = false;
    /**
     * Initialised to false.
     */
    private boolean draftAllowed = false;
    private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();
    HashMap<Long, Double> numericFieldValues = new HashMap<>();
    List<Answer> answers = null;
    List<Answer> previousAnswers = null;
    HashMap<String, Long> fieldIdsByUniqueId = new HashMap<>();
    HashMap<String, FieldSpec> fieldSpecsByUniqueId = new HashMap<>();
    HashMap<String, EntityFieldSpec> entityFieldSpecs = new HashMap<>();
    HashMap<String, Boolean> fieldVisibility = new HashMap<>();
    HashMap<String, String> fieldValues = new HashMap<>();
    HashMap<String, String> fieldLabels = new HashMap<>();
    HashMap<String, String> defaultValues = new HashMap<>();
    HashMap<String, String> computedValues = new HashMap<>();
    HashMap<String, String> formulaValues = new HashMap<>();
    HashMap<String, String> previousValues = new HashMap<>();
    HashMap<String, Long> entityIdsByUniqueId = new HashMap<>();
    HashMap<String, Boolean> fieldEditability = new HashMap<>();
    private HashMap<Integer, HashMap<String, String>> tableRowValues;
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> nestedTableRowValues;
    private boolean isTableEdited;
    private HashMap<Integer, Long> tabPageIds;
    private HashMap<Integer, Long> tabSectionIds;
    private HashMap<Integer, Long> tabFieldIds;
    //previous/old field values for the detail sections of the list update configurations
    List<HashMap> previousValueMaps = new ArrayList<>();
    List<Double> previousChartValues;
    /**
     * Maps a field spec id to the value of its static media file. populateFormFields replaces it
     * on every call.
     */
    HashMap<Long, Long> fieldIdMapping;
    BroadcastReceiver pdfDownloadReceiver;
    /**
     * Static, so it is shared by every instance; createFormItems resets it to false whenever a
     * group-selection section with device selection type 2 is built in edit mode.
     */
    public static boolean bluetoothConnected;
    /**
     * When true, validateAllForms adds a stock check after the field checks pass.
     */
    private boolean isCancelling;
    private SectionFieldStore assignmentStore;
    private WorkStatusHistoryDao formStateRepo;
    private WorkStatusHistoryDao templateCache;
    private WorkFormAutoFillSpecStore formTracker;
    /**
     * Reads and writes go through these DAOs, which are used directly without null checks, so they
     * must be assigned before saveFieldRecords or printForm runs.
     */
    private SectionSpecDao formDataStore3;
    private FormAutoFillSectionDao formPrinter;
    /**
     * Reads and writes the entity field values in saveFieldValues, including the lookups that
     * resolve which lead the new record points to.
     */
    private EntityFieldDao amountDao;
    /**
     * EntityDao used by saveFieldValues to insert entity records, look up entity names and supply
     * the current section instance id.
     */
    private EntityDao actionHandler;
    private PromotionDiscountStore actionHelper;
    private PromotionFormSpecDao fieldMappings;
    private boolean isSaving = false;
    private boolean editStarted = false;
    List<Double> amounts = new ArrayList<Double>();
    /**
     * Turns on change-only updates; when set, the previous-value lists must already hold one entry
     * per configuration, or the index lookups fail.
     */
    private boolean hasEditedExistingForm = false;
    /**
     * Overwritten on every allocateStockForItem call, so it only reflects the most recent item.
     */
    private HashMap<Integer, Long> childFormIds;
  /**
   * Overwritten for each visible SKU row in allocateStockForItems, so afterwards it holds the map
   * built for the last such row.
   */
  private HashMap<Integer, Long> priceMap;
    /**
     * Replaced on every computeLineAmount call with the map for the current form spec, then passed
     * to the conversion lookups.
     */
    private HashMap<Integer, Long> fieldSpecIds;
    HashMap<Long, Long> entityIdMap;
    BroadcastReceiver downloadCompleteReceiver;
    private LinearLayout formContainer;
    /**
     * Unsaved-edit marker; resetFlags clears it together with the sync, busy and follow-up flags.
     */
    private boolean dataChanged = false;
    /**
     * Set to true only by the "Save & print" handler, just before saving.
     */
    private boolean isBusy = false;
    /**
     * Transaction shared by the save paths: it is ended when location capture for request code 1
     * is cancelled, and it is handed to saveForm and populateEmployee for request code 15.
     */
    private DatabaseWrapper dbTransaction;
    /**
     * Only when this is true does discard delete the stored form, so forms opened from storage
     * survive a discard.
     */
    private boolean createdLocally;
    private String formLabel;
    private boolean draftEnabled;
    /**
     * This flag and the three that follow are read only in handleAfterSave, where each one
     * independently triggers its own step, so several can fire after one save.
     */
    private boolean followUpJobRequested;
    private ArrayList<Dialog> openDialogs;
    /**
     * Workflow record this form belongs to; onFormSaved updates next-action statuses only when
     * both this and actionSpecId2 are set.
     */
    private Long localWorkId;
    private boolean isOnlineForm;
    private ProgressDialog progressDialog;
    private boolean isWorkflowForm = false;
    /**
     * Set to true by every handler that includes "submit for approval", which marks an approval
     * save apart from a plain one.
     */
    private boolean imageChanged = false;
  /**
   * Passed to AppUtils.verifyCustomerProximity so the proximity result can be reported back.
   */
  WorkSyncListener listener;
    private FormSpec formSpec;
    private Double fieldSpecId;
    private ArrayList<Dialog> registeredDialogs;
    private EmployeeDao configStore;
    private int activeTabIndex;
    private Long remoteFormId;
    private Long localCustomerId;
    private boolean isForced;
    private FormSubmissionStatusDao formStatusDao;
    /**
     * When null, the whole workflow layout is hidden. Otherwise its flags pick exactly one button
     * layout, in a fixed order of priority.
     */
    private FormController.FieldOptions approvalOptions;
    /**
     * Gate for finishEditing: while false, no views are built and only a warning is logged.
     */
    private boolean hasLocalForms = false;
    /**
     * Lowercased into the follow-up button labels, so it must be non-null whenever those buttons
     * are shown.
     */
    private String followUpWorkName;
    private String followUpJobName;
    /**
     * Together with startTime, a nonzero pair lets saveFormRecord add closedAtTime minus startTime
     * to the form's turnaround time.
     */
    private long closedAtTime;
    private boolean captureTurnAroundTime = false;
    /**
     * Set by the dialog buttons in the save flow: true only when the user chooses Continue on the
     * warning dialog, false when a failure or cancel dialog is dismissed.
     */
    public boolean isDirty2 = false;
    private long durationMillis;
    private Integer jobStateId;
    private Long selectedEntityId;
    private FieldsDao attachmentService;
    private SectionFieldDao fieldIdMapper;
    private CustomEntityActivityDao formCustomEntityDao;
    private ActivitySpecDao appStateStore;
    private boolean forcePerformActivity;
    private boolean hasUnitConversion;
    private OfflineListUpdateDao fieldManager;
    private boolean inputControlVertical;
    /**
     * Static, so shared by every instance. When validation fails, errorCount of 0 together with
     * infoCount above 0 turns the failure into a warning the user may override.
     */
    public static int infoCount;
    /**
     * Static, so it is shared by every instance and outlives any one screen; showSubmitWarning
     * uses its current contents as the dialog message.
     */
    public static StringBuilder infoMessages;
    public static int errorCount;
    /**
     * Per-entry quantities already taken during the current save attempt. It is cleared before the
     * stock checks run and again when a stock or FOC failure dialog is dismissed.
     */
    HashMap<Long, Double> deductedQuantities = new HashMap<>();
    /**
     * Records fed to the product unit-conversion check. The list is cleared, not replaced, at the
     * start of each non-draft save.
     */
    List<StringFieldsHolder> bulkRecords = null;
    /**
     * Records fed to the FOC unit-conversion check, cleared in the same way as bulkRecords.
     */
    List<StringFieldsHolder> secondaryRecords = null;
    private Long actionSpecId;
    private Long localEmployeeId;
    private Long stageId;
    /**
     * Value sent for data-source parameters whose source type is -100; "-1" is sent instead while
     * it is null.
     */
    private Long fallbackEmployeeId;
    private boolean formSaved;
    private Button negativeButton;
    /**
     * Holds the one progress dialog that showProgressDialog creates; dismissDialog is called
     * before each new one is built.
     */
    private AlertDialog activeAlertDialog;
    /**
     * Only used to switch the dbLoggingEnabled setting on around the workflow log calls and off
     * again afterwards.
     */
    private SettingsStore appSettings;
    private SectionSpecDao sectionSpecDao;
    private DatabaseWrapper databaseWrapper;
    List<Double> amountValues = new ArrayList<>();
    private boolean imageResourceFound = false;
    private FormAction requestedActionMode;
    private EntityFieldDao entityFieldStore;
    private PromotionDiscountStore productStockHelper;
    private boolean isSyncPending = false;
    /**
     * Field specs cached by key; entries are reused for as long as this activity instance lives.
     */
    HashMap<String, FieldSpec> fieldSpecCacheByKey = new HashMap<>();
    private HashMap<Integer, Long> hierarchyData;
    private ArrayList<Dialog> activeDialogs;
    private SettingsStore settingsStore;
    private FieldSpecDao fieldSpecDao;
    private FormSubmissionStatusDao formSubmissionStatusDao;
    private FormSubmissionInstanceConfigDao formSubmissionInstanceConfigDao;
    private QuickLinkDao quickLinkDao;
    private FormSubmissionDependencyDao formSubmissionDependencyDao;
    private ReferenceFormInstanceSubmissionDao referenceFormInstanceSubmissionDao;
    private OfflineListUpdateDao offlineListUpdateDao;
    private WorkActionSpecDao workActionSpecDao;
    private WorkFlowStatusDao workFlowStatusDao;
    /**
     * Filled by the same WorkFlowStatusDao.getInstance call that fills workFlowStatusDao in
     * initServices.
     */
    private WorkFlowStatusDao workFlowStatusStore;
    private WorkFormAutoFillSpecStore workFormAutoFillSpecStore;
    private FormAutoFillSectionDao formAutoFillSectionDao;
    private EntityFieldDao stockQuantityDao;
    /**
     * Read by commitForm only when updateWork is true, so it must be set before such a commit.
     */
    private Work work;
    private EntityFilterFunctionFieldsMappingDao entityFilterFunctionFieldsMappingDao;
    private PromotionFormSpecDao promotionFormSpecDao;
    /**
     * Restricts the list and employee filter lookups in getLinkedForms and openSpecialForms to
     * criteria defined for this form spec.
     */
    private long formSpecId;
    private DatabaseWrapper mainDatabase;
    private StockFilterDao formLoader;
    WorkSyncListener syncListener;
    /**
     * Keyed by a field id rendered as a string; validatePrices treats a missing key as visible, so
     * only entries set to false exclude a row.
     */
    HashMap<String, Boolean> visibilityMap = new HashMap<>();
    private HashMap<Integer, Long> childFormIds2;
    //previous/old field values for the detail sections of the custom entity update configurations
    List<HashMap> previousCustomValueMaps = new ArrayList<>();
    //previous/old amounts for the non-detail custom entity update configurations
    List<Double> historyTotals = new ArrayList<>();
    /**
     * Working value for loadPreviousCustomEntityValues: the last number parsed from a non-section field, which is
     * appended to historyTotals.
     */
    private Double lastValue;
    /**
     * Rebuilt for each section configuration in loadPreviousCustomEntityValues; keys are instance positions as
     * strings, values are parsed answers.
     */
    HashMap<String, Double> numericValues;
    /**
     * Memo used by resolveText, keyed prefix + "_" + field, so each distinct pair is looked up
     * once per activity instance.
     */
    HashMap<String, String> errorsByKey = new HashMap<>();
    List<HashMap> historyRows;
    private String key;
    private Long referenceId;
    private Long localCustomEntityId;
    private Boolean isForceCheckIn;
    private LinearLayout expandQuickLinks;
    private Boolean cardViewStyle;
    private Button secondaryButton;
    private Location lastLocation;
    private boolean isRestored;
    /**
     * Number of root pages; set by finishEditing and read by dispatchTouchEvent, which hands
     * touches to the gesture detector only when there is more than one page.
     */
    private int pageCount;
    private GestureDetectorCompat gestureDetector;
    private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();
    private EntityFilterFunctionFieldsMappingDao fieldOptionStore;
    private Work followUpWork;
    /**
     * Set only by FormSubmitTask when a submit does not succeed.
     */
    private boolean hasSaveFailed = false;
    /**
     * Created lazily by cacheSectionSpec; getCachedSectionSpec returns null for every id until the first save.
     */
    private ConcurrentHashMap<Long, SectionSpec> fieldSpecCache;
    /**
     * Keyed by item view id; cacheFormMap overwrites the entry for that id on every call.
     */
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> fieldMapByGroup;
    /**
     * Memo for getOrCreateRecordId, keyed "parentSpecId_lookupKey".
     */
    HashMap<String, Long> longValuesByKey = new HashMap<>();
    HashMap<String, Double> amountsByKey;
    /**
     * Memo for isValidValue, keyed by defaultValue alone, so a later call with the same
     * defaultValue gets the first stored answer whatever functionName it passes.
     */
    HashMap<String, Boolean> booleanValuesByKey = new HashMap<>();
	HashMap<String, String> formattedCache = new HashMap<String, String>();
    private Boolean draftMode;
    /**
     * Maps a section record index to its field spec; created lazily by cacheSectionFieldSpec, so
     * getCachedSectionFieldSpec returns null until the first update.
     */
    private ConcurrentHashMap<Long, SectionFieldSpec> fieldDefinitionMap;
    private boolean formInitialized;
    private long followUpWorkStatusId;
    private FormRepository formDataDao;
    private WorkFlowSpecDao workflowDao;
    private boolean touched = false;
    private boolean isFieldSaved = false;
    /**
     * These four memo maps last for the life of the activity and are never evicted, so changes in
     * the underlying tables after the first lookup are not seen here.
     */
    HashMap<String, EntityFieldSpec> fieldDefinitionCache = new HashMap<>();
    HashMap<String, String> formattedValueCache = new HashMap<>();
    HashMap<String, String> stringCache = new HashMap<>();
    HashMap<String, Long> specIdCache = new HashMap<>();
    /**
     * Holds earlier field values for hasPendingChanges to compare against; read through
     * getFieldValues.
     */
    private HashMap<Integer, HashMap<String, String>> formValuesByField;
    private HashMap<Integer, Long> sectionRecordIds;
	public static boolean sectionGroupingEnabled;
    private Long localAssignedRouteId;
    private Long activityId2;
	private Job stageJob;
    private String checkInReason;
    private Long checkInFormSpecId;
	boolean isOnlineApiForm;
	private ReferenceFormInstanceSubmission referenceSubmission;
	HashMap<String, Double> fieldAmounts;
	boolean startWorkMandatory;
	boolean isCompleted;
	/**
	 * Keyed by field spec id; an entry may hold a null bar, and onDownloadProgress handles that
	 * case separately.
	 */
	HashMap<Long, ProgressBar> progressBars = new HashMap<Long, ProgressBar>();
    private boolean isFromApproval;
	private boolean reopenPending = false;
	HashMap<String, String> textValuesByKey = new HashMap<String, String>();
	HashMap<String, String> defaultsByKey = new HashMap<String, String>();
    private Job formInfo;
    /**
     * Emptied by notifyDataChanged, so entries are reloaded after any data change.
     */
    private ConcurrentHashMap<Long, SectionSpec> sectionSpecCache;
    private SectionFieldStore sectionFieldStore;
    private Double amount;
    private LocalizeFormFieldDao localizeFormFieldDao;
    private boolean primaryAmountFormat = false;
    /**
     * Set to true when FormDetailsTask finishes, whether the fetch succeeded, failed or stopped
     * early.
     */
    private boolean formDetailsLoaded = false;
    private ReferenceFormInstanceSubmission formDataStore2;
    private ReferenceFormInstanceSubmissionDao formSpecStore;
    private FormSubmissionInstanceConfigDao fieldIdResolver;
    private FormSubmissionStatusDao sectionStore;
    private FormSubmissionDependencyDao promptStore;
    private DownloadReceiver formReceiver;

    /**
     * Sets up the table and tab maps, then builds the PDF receiver. That receiver reads formId,
     * localFormId and pdfFileName when a broadcast arrives, not when the activity is constructed.
     */
    public AdvancedFormActivity() {
        new HashMap<>();
        tableRowValues = new HashMap<>();
        nestedTableRowValues = new HashMap<>();
        isTableEdited = false;
        new HashMap<>();
        new HashMap<>();
        tabPageIds = new HashMap<>();
        tabSectionIds = new HashMap<>();
        tabFieldIds = new HashMap<>();
        previousValueMaps = new ArrayList<>();
        previousChartValues = new ArrayList<>();
        fieldIdMapping = new HashMap<>();
        // Shows where the downloaded PDF was stored and offers to open it.
        pdfDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressDialog dialog = AdvancedFormActivity.this.pdfProgressDialog;
                List list = null;
                // The progress dialog is cancelled and nulled, so a second broadcast skips this
                // block instead of touching a dismissed dialog.
                if (dialog != null && AdvancedFormActivity.this.pdfProgressDialog.isShowing()) {
                    AdvancedFormActivity.this.pdfProgressDialog.cancel();
                    AdvancedFormActivity.this.pdfProgressDialog = null;
                }
                // The spec title is the default. When the spec names title fields, the title
                // becomes the display values of those fields joined by commas. For example, two
                // fields showing "North" and "42" give "North,42". An empty field list gives an
                // empty title.
                String title = AdvancedFormActivity.this.formSpecDao.getFormTitle(AdvancedFormActivity.this.formId);
                String titleFieldUniqueIds = AdvancedFormActivity.this.formSpecDao
                        .getTitleFieldUniqueIds(AdvancedFormActivity.this.formId);
                if (titleFieldUniqueIds != null) {
                    List<FormField> titleFields = AdvancedFormActivity.this.fieldsDao
                            .getFields(AdvancedFormActivity.this.localFormId, titleFieldUniqueIds);
                    if (titleFields != null) {
                        list = new ArrayList<>();
                        for (FormField field : titleFields) {
                            list.add(AdvancedFormActivity.this.fieldsDao.getDisplayValue(field,
                                    AdvancedFormActivity.this.context));
                        }
                    }
                    if (list != null) {
                        title = TextUtils.join(",", list);
                    }
                }
                // The path is only shown in the toast and opened; nothing checks that the file
                // exists.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
                        + AdvancedFormActivity.this.pdfFileName;
                File file = new File(path);
                Toast.makeText(AdvancedFormActivity.this, "pdf downloaded at:" + file.getPath(), Toast.LENGTH_LONG).show();
                AdvancedFormActivity activity = AdvancedFormActivity.this;
                activity.getContext();
                AlertDialog openDialog = new AlertDialog.Builder(activity).setTitle(title)
                        .setMessage("Do you want to open PDF?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent viewIntent = new Intent();
                        viewIntent.setAction("android.intent.action.VIEW");
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(AdvancedFormActivity.this, "in.dorsanex.siemens.fileprovider", file);
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        viewIntent.setDataAndType(uri, "application/pdf");
                        // The activity finishes only when a viewer starts. With no PDF app
                        // installed, the exception is swallowed and the form screen stays open.
                        try {
                            AdvancedFormActivity.this.startActivity(viewIntent);
                            AdvancedFormActivity.this.finish();
                        } catch (ActivityNotFoundException e) {}
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Declining also finishes the activity, so either answer ends the form screen.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        AdvancedFormActivity.this.finish();
                    }
                }).create();
                // Touches outside no longer dismiss the dialog, so it closes through one of its
                // buttons or the back key.
                openDialog.setCanceledOnTouchOutside(false);
                openDialog.show();
            }
        };
    }

    // Collects the numeric values of the chart fields configured for this form.
    private void collectChartValues() {
        // With no configs nothing is added. Both lists are only appended to here and are never
        // cleared, so the caller owns their reset.
        List<ChartFieldConfig> configs = ChartFieldConfigDao.getInstance(getApplicationContext()).getByFormUuid(formUuid);
        if (configs != null && configs.size() != 0) {
            for (ChartFieldConfig config : configs) {
                // Table configs collect one value per row of the table field instead of a single
                // value, and skip the single-value path through continue.
                if (config.isTableField()) {
                    Long tableFieldSpecId = fieldSpecDao.getFieldSpecId(config.getTableFieldUniqueId());
                    SQLiteDatabase database = this.database;
                    // The table field's unique id must resolve to a spec id, because unboxing a
                    // null here throws a NullPointerException.
                    long longValue = tableFieldSpecId;
                    int rowIndex = 0;
                    List<FormItem> rows = FormItem.findSectionGroupItems(database, longValue, false);
                    tableChartValues = new HashMap<>();
                    for (FormItem row : rows) {
                        // Each cell is found by its field unique id and its row's id, and stored
                        // under the row's position as a string key. For rows holding "5", no value
                        // and "7.5", the map is {"0":5.0, "2":7.5}. The index still advances past
                        // the empty row, so keys keep matching row positions.
                        FormItem valueItem = FormItem.findItemByFieldUniqueIdOrInstance(this.database, config.getFieldUniqueId(), row.getSectionInstanceId());
                        if (valueItem != null && valueItem.getRemoteValue() != null) {
                            // Text that is not numeric throws a NumberFormatException, which
                            // leaves the method and stops collection.
                            tableChartValues.put("" + rowIndex, Double.parseDouble(valueItem.getRemoteValue()));
                        }
                        rowIndex++;
                    }
                    previousValueMaps.add(tableChartValues);
                    continue;
                }
                // A null row id looks the field up outside any table. If it has no value, the
                // previous chartValue is added again. For example, config A holding "3" followed
                // by an empty config B gives [3.0, 3.0].
                FormItem valueItem = FormItem.findItemByFieldUniqueIdOrInstance(this.database, config.getFieldUniqueId(), null);
                if (valueItem != null && valueItem.getRemoteValue() != null) {
                    chartValue = Double.parseDouble(valueItem.getRemoteValue());
                }
                this.amounts.add(chartValue);
            }
        }
    }

    /**
     * Returns true only when every gate passes. The form must not be in edit mode, must have a
     * local form id and must not be a draft. A spec template must exist, and the workflow spec
     * must be found. The employee must not both rank above zero and use a multi-instance spec, and
     * the action must not be OPEN_WORKFLOW_FORM. The cheap in-memory checks run before the
     * database lookups.
     */
    private boolean isSignInRequired() {
        if (isInEditMode()) {
            return false;
        }
        Long localFormId = this.localFormId;
        if (localFormId == null) {
            return false;
        }
        Form form = formRepository.getForm(localFormId);
        if (form != null && form.isDraft()) {
            return false;
        }
        if (!hasSpecTemplate()) {
            return false;
        }

        Long epmRank = EmployeeDao.getInstance(getApplicationContext()).getRank(preferences.getEmployeeId());
        FormSpec2 formSpec = WorkFlowSpecDao.getInstance(getApplicationContext()).getByUuid(formUuid);
        if (formSpec == null) {
            return false;
        }
        // For example, an employee with rank 2 on a multi-instance spec gets false here. With rank
        // 0 the same spec falls through to the action check.
        if (AppUtils.isGreaterThan(epmRank, 0L) && formSpec.isMultiInstance()) {
            return false;
        }
        return actionMode != FormController.FormAction.OPEN_WORKFLOW_FORM;
    }

    /**
     * Builds, fills and saves one FormItem per field spec, in the order of the spec list. Later
     * value sources overwrite earlier ones; for example, an OCR value set early can be replaced by
     * a local form value further down. Each item is saved before handleItemAction runs for it.
     */
    private void populateFormFields() {
        FieldSpecExtraStore extraStore = FieldSpecExtraStore.getInstance(getApplicationContext());
        FormFileRepository formFileRepository = FormFileRepository.getInstance(getApplicationContext());
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        AutoFillSignOutFormDao formUniqueIdFetch = AutoFillSignOutFormDao.getInstance(getApplicationContext());
        HomeScreenIconDao homeScreenIconDao = HomeScreenIconDao.getInstance(getApplicationContext());
        String signInFormSpecUniqueId = settingsStore.getStringOr("signInFormSpecUniqueId", "");
        String signOutFormSpecUniqueId = settingsStore.getStringOr("signOutFormSpecUniqueId", "");
        formSpecDao.getLatestUniqueId(signInFormSpecUniqueId);
        // The latest unique id of the sign-out spec. It keys the auto-fill rows loaded below and
        // gates the auto-fill step inside the loop.
        String signOutLatestUniqueId = formSpecDao.lookupUniqueId(signOutFormSpecUniqueId);
        FieldsDao fieldsDao = FieldsDao.getInstance(getApplicationContext());

        List<FieldSpec> fieldSpecList = fieldSpecDao.getFormFields(formId, false, false);

        // Auto-fill rows load only when filling a sign-out form whose uuid matches the configured
        // sign-out spec, compared without regard to case and limited to the current app id.
        if (actionMode == FormController.FormAction.FILL_SIGN_OUT_FORM && formUuid.equalsIgnoreCase(signOutFormSpecUniqueId)) {
            sectionItems = formUniqueIdFetch.getByFormUniqueIdAndAppId(signOutLatestUniqueId, homeScreenIconDao.getAppId());
        }

        // A report config is fetched only when a static auto-populated date was set.
        if (!TextUtils.isEmpty(AdvancedFormActivity.autoPopulatedDate)) {
            reportConfig = reportConfigDao.getConfig();
        }
        // Built from every field spec id of this form; only ids present as keys count as static
        // fields below.
        fieldIdMapping = extraStore.getStaticMediaIds(fieldSpecDao.getIdListForForm(formId), formId);

        boolean fillSignInAutoTrigger = false;
        for (FieldSpec fieldSpec : fieldSpecList) {

            FormItem formItem = new FormItem();

            // reportConfig is dereferenced for every field, so it must already be non-null,
            // either from the config loaded above or set earlier.
            if (reportConfig.getDateFieldUniqueId() != null) {
                if (fieldSpec.getUniqueId().equalsIgnoreCase(reportConfig.getDateFieldUniqueId())) {
                    formItem.setRemoteValue(autoPopulatedDate);
                }
            }

            // A field with a positive group spec id becomes an item of type 4, tied to its group's
            // view. Every other field becomes type 1.
            if (fieldSpec.getFormFieldGroupSpecId() != null && fieldSpec.getFormFieldGroupSpecId() > 0) {
                formItem.setItemType(4);
                formItem.setGroupSpecId(fieldSpec.getFormFieldGroupSpecId());
                formItem.setFormItemViewId(FormItem.findGroupViewId(database, formItem.getGroupSpecId()));
            } else {
                formItem.setItemType(1);
            }

            // Mark the field ID of the static files using fieldIdMapping
            if (fieldIdMapping.containsKey(fieldSpec.getFieldSpecId())) {
                Boolean isStatic = Boolean.TRUE;
                formItem.setStaticField(isStatic);

                // A MediaValue that carries the mapped value is saved for each static field.
                // fillSignInAutoTrigger then makes isEditable run after the loop.
                MediaValue formFile = new MediaValue();
                formFile.setId(123L);
                formFile.setFieldSpecId(fieldSpec.getFieldSpecId());
                formFile.setValue(fieldIdMapping.get(fieldSpec.getFieldSpecId()));
                formFile.setUniqueId(fieldSpec.getUniqueId());
                formFile.setStatic(isStatic);
                formFileRepository.saveFormFile(formFile);
                fillSignInAutoTrigger = true;

            }

            formItem.setFieldSpecId(fieldSpec.getFieldSpecId());
            formItem.setFieldSpecUniqueId(fieldSpec.getUniqueId());
            formItem.setSelector(fieldSpec.getSelector());
            formItem.setType(fieldSpec.getFieldType());
            refreshItem(formItem);
            formItem.setMandatoryThroughSpec(fieldSpec.isRequired());
            formItem.loadDependencyCriteria(this, formId);
            formItem.setDisplayOrder(fieldSpec.getDisplayOrder());
            // Type 23 is always computed, whatever the spec's computed flag says.
            if (formItem.getType() == 23) {
                formItem.setComputed(Boolean.TRUE);
            } else {
                formItem.setComputed(fieldSpec.isComputed());
            }

            formItem.setDefaultField(fieldSpec.isDefaultField());
            formItem.setFunctionField(fieldSpec.isFunctionField());
            formItem.setFunctionName(fieldSpec.getFunctionName());
            formItem.setFormula(fieldSpec.getFormula());

            // In edit mode, fields for which isNotesField is true are hidden; otherwise the
            // spec's visibility applies.
            if (isInEditMode() && fieldSpec.isNotesField()) {
                formItem.setVisibleThroughSpec(false);
            } else {
                formItem.setVisibleThroughSpec(fieldSpec.isVisible());
            }
            formItem.setEditableThroughSpec(fieldSpec.isEditable());

            formItem.setPageId(fieldSpec.getPageId());
            formItem.setRemoteField(fieldSpec.isRemoteField());
            updateAffectsRemoteFields(formItem);
            formItem.setReadOnly(fieldSpec.isReadOnly());

            // The custom label takes priority over the plain label name, which is used when the
            // custom label is empty. Without a configuration the item keeps its default label.
            LocalizeFormFieldsConfiguration localizeFormFieldsConfiguration = localizeFormFieldDao.getFieldConfiguration(formUuid, fieldSpec.getUniqueId(), homeScreenIconDao.getAppId());
            if (localizeFormFieldsConfiguration != null) {
                String fieldLabel = localizeFormFieldsConfiguration.getCustomLabelName();
                if (TextUtils.isEmpty(fieldLabel)) {
                    fieldLabel = localizeFormFieldsConfiguration.getLabelName();
                }

                formItem.setCustomFieldLabelName(fieldLabel);
            }

            // OCR values match on the spec's field label as an exact map key and apply only to
            // types 1 and 2. Steps further down can still replace them.
            if (ocrResponse != null && !ocrResponse.isEmpty()) {
                if (formItem.getType() == 1
                        || formItem.getType() == 2) {

                    if (ocrResponse.containsKey(fieldSpec.getFieldLabel())) {
                        formItem.setRemoteValue(ocrResponse.get(fieldSpec.getFieldLabel()));
                    }
                }

            }


            if (isInEditMode()) {
                if (stageJob != null) {
                    formItem.applyPrefill(this, stageJob, fieldSpec.getFieldType());
                }
            }

            // default value for radio button / checkbox fields that have no value in the local form
            if (isInEditMode() && (formItem.getType() == 4 || formItem.getType() == 5)) {
                // Empty defaults and the "-1" marker are skipped. For an existing local form, the
                // default applies only when no stored field has this unique id, so a saved answer
                // is never replaced.
                if (!TextUtils.isEmpty(fieldSpec.getRadioButtonDefaultValue()) && !TextUtils.equals("-1", fieldSpec.getRadioButtonDefaultValue())) {
                    if (localFormId == null) {
                        formItem.setRemoteValue(fieldSpec.getRadioButtonDefaultValue());
                    } else {
                        FormField formRadiobuttonField = fieldsDao.getFieldByUniqueId(localFormId, fieldSpec.getUniqueId());
                        if (formRadiobuttonField == null) {
                            formItem.setRemoteValue(fieldSpec.getRadioButtonDefaultValue());
                        }
                    }
                }
            }

            // On an activity form opened for a customer with a local form, a type 7 field that
            // can't pick a different customer is locked, unless tagged data was supplied.
            if (!(localFormId == null) && !(customerId == null) && actionMode == FormController.FormAction.FILL_ACTIVITY_FORM && isInEditMode()) {
                if (fieldSpec.getFieldType() == 7 && !fieldSpec.isPickDiffCustomer() && stageJob == null) {
                    formItem.setEditableThroughSpec(false);
                }
            }
            // Values come from one source in priority order: the local form first, then the
            // customer context, then a draft. For example, with no local form, customerId 15,
            // FILL_CUSTOMER_FORM and edit mode, a type 7 field gets local value "15" and is locked
            // when there is no tagged data.
            if (localFormId != null) {
                FormField localFormField = fieldsDao.getFieldByUniqueId(localFormId, fieldSpec.getUniqueId());
                formItem.applyFieldValue(this, localFormField);
                // Forms opened from a route plan also lock the customer field to the stored
                // customer.
                if (fieldSpec.getFieldType() == 7 && !fieldSpec.isPickDiffCustomer() && isFromRoutePlan) {
                    formItem.setEditableThroughSpec(false);
                }
            } else if (isInEditMode() && fieldSpec.getFieldType() == 7 && !fieldSpec.isPickDiffCustomer() && customerId != null && (actionMode == FormController.FormAction.FILL_CUSTOMER_FORM || actionMode == FormController.FormAction.FILL_ACTIVITY_FORM || actionMode == FormController.FormAction.OPEN_CUSTOMER_HISTORY_FORM)) {
                formItem.setLocalValue(String.valueOf(customerId));
                if (stageJob == null) {
                    formItem.setEditableThroughSpec(false);
                }
            } else if (isInEditMode()) {

                // A draft is consulted only when no local form exists and the customer branch did
                // not apply.
                if (draftFormId != null) {
                    FormField localTableFormField = fieldsDao.getFieldByUniqueId(draftFormId, fieldSpec.getUniqueId());
                    formItem.applyFieldValue(this, localTableFormField);
                }
            }
            // Source form rules take precedence. Sign-out auto-fill runs only when there is no
            // source form and spec, the sign-out id is non-empty and rows were loaded.
            if (isInEditMode() && sourceFormId != null && sourceFormSpecId != null) {

                formItem.applyWorkFormAutoFill(this, discardPending);

            } else if (isInEditMode() && !TextUtils.isEmpty(signOutLatestUniqueId)) {
                if (sectionItems != null && sectionItems.size() > 0) {
                    String autoFillUniqueId = fieldSpec.getUniqueId();
                    formItem.applyAutoFillMappings(this, sectionItems, autoFillUniqueId, currentLocation);
                }
            }

            if (isInEditMode() && fieldSpec.getFieldType() == 32) {
                if (localCustomEntityId != null) {
                    formItem.setLocalValue(String.valueOf(localCustomEntityId));
                    if (stageJob == null) {
                        formItem.setEditableThroughSpec(false);
                    }
                }
            }

            // A GUID text field reuses the stored value for an existing local form. Otherwise it
            // gets a fresh random UUID each time the fields are built, so rebuilding a new form
            // changes it. It is always non-editable.
            if (fieldSpec.getFieldType() == 1 && fieldSpec.isGuidField()) {
                if (localFormId != null) {
                    FormField localFormField = fieldsDao.getFieldByUniqueId(localFormId, fieldSpec.getUniqueId());
                    formItem.applyFieldValue(this, localFormField);
                } else
                    formItem.setRemoteValue(UUID.randomUUID().toString());
                formItem.setEditableThroughSpec(false);
            }
            linkEntity(fieldSpec, formItem, this);
            formItem.loadBackgroundColorCriteria(this, formId);
            formItem.setLabelFontSpecId(fieldSpec.getFieldLabelFontId());
            formItem.setFieldFontSpecId(fieldSpec.getFieldValueFontId());
            formItem.setPickEmpsFromGroups(fieldSpec.getPickEmployeesFromGroupIds());
            formItem.saveItem(database);
            handleItemAction(formItem);
        }
        // Runs once after the loop, and only in edit mode, with network available and at least one
        // static field found.
        if (isInEditMode() && AppUtils.isNetworkAvailable(context) && fillSignInAutoTrigger) {
            isEditable();
        }
    }

    // Writes the section of every form item whose fields are referenced as <uniqueId> in the template.
    private void writeMatchingItemSections(String title, String template, ByteArrayOutputStream stream, boolean flag) throws IOException {
        for (FormItem item : FormItem.getAllSectionHeaders(database)) {
            List<String> fieldUniqueIds = FormItem.getFieldUniqueIds(database, item.getSectionSpecId());
            String lastExpression = "";
            for (String expression : AppUtils.findBracedExpressions(template)) {
                lastExpression = expression.substring(1, expression.length() - 1);
            }
            // The break writes an item at most once, even when several of its fields appear as
            // <uniqueId>. For example, an item with fields b and c in the template above is
            // written once, on b. With no braced expression, lastExpression stays empty and only
            // the template check decides.
            for (String uniqueId : fieldUniqueIds) {
                if (!lastExpression.contains("<" + uniqueId + ">") && !template.contains("<" + uniqueId + ">")) {
                    continue;
                }
                writeFormTemplateWithSource(title, template, stream, item.getSectionSpecId(), flag);
                break;
            }
        }
    }

    /**
     * Rescales the quantity held in the second text of unitPricesValues by a unit conversion
     * factor. The first text must be a numeric unit price entity id and the second a numeric
     * quantity. The forward factor is tried first and divides the quantity; if none exists, the
     * reverse factor is tried and multiplies it. Returns false only when neither factor exists,
     * after appending the product's name to missingValues. Example: quantity "10" with forward
     * factor "5" becomes "2.0"; with only a reverse factor "5" it becomes "50.0".
     */
    private boolean convertStockQuantity(boolean isLocalValue, StringFieldsHolder unitPricesValues, String deliveryYesOrNo, StringBuilder missingValues) {

        // find the product of the unit price entry
        String unitField = isLocalValue ? EffortProvider.UnitPriceEntityEntry.COLUMN_COMMISSION : EffortProvider.UnitPriceEntityEntry.COLUMN_CP;
        // The product id is read from the commission column for local values and from the CP
        // column otherwise; it is then the key for both factor lookups.
        String productsValue = entityFieldDao.getEntityField(Long.parseLong(unitPricesValues.getFirstText()), unitField).getValue();
        String currentStock;
        if (isLocalValue) {
            currentStock = entityFieldDao.getRemoteValueByThreeFields(productsValue, unitPricesValues.getThirdText(), deliveryYesOrNo, true);
        } else {

            // The last argument true asks for the forward conversion; the fallback below repeats
            // the lookup with false.
            currentStock = entityFieldDao.getRemoteValueForPair(productsValue, unitPricesValues.getThirdText(), deliveryYesOrNo, true);
        }
        if (currentStock == null) {
            String reverseStock;

            if (isLocalValue) {
                reverseStock = entityFieldDao.getRemoteValueByThreeFields(productsValue, unitPricesValues.getThirdText(), deliveryYesOrNo, false);
            } else {
                reverseStock = entityFieldDao.getRemoteValueForPair(productsValue, unitPricesValues.getThirdText(), deliveryYesOrNo, false);
            }
            if (reverseStock != null) {
                // String concatenation stores the double's default text form, so even whole
                // results gain a ".0" suffix.
                unitPricesValues.setSecondText("" + Double.parseDouble(unitPricesValues.getSecondText()) * Double.parseDouble(reverseStock));
                return true;
            } else {
                // The product id is parsed as a long, so a non-numeric value here throws instead
                // of being reported as missing.
                String productName = entityDao.getEntityName(Long.parseLong(productsValue));
                missingValues.append(productName);
                return false;
            }


        } else {
            unitPricesValues.setSecondText("" + Double.parseDouble(unitPricesValues.getSecondText()) / Double.parseDouble(currentStock));
        }
        return true;
    }

    /**
     * True only when every step succeeds: the form has a follow-up, the follow-up record loads,
     * and the item for its date field exists and already carries a remote value.
     */
    private boolean isFormAvailableOffline() {
        FormFollowUpSpecDao formFollowUpSpecDao = FormFollowUpSpecDao.getInstance(getApplicationContext());
        if (!formFollowUpSpecDao.hasFollowUp(formUuid)) {
            return false;
        }

        JobDto job = formFollowUpSpecDao.getByFormSpecId(formUuid);
        if (job == null) {
            return false;
        }

        FormItem followUpStartItem = FormItem.findItemByFieldUniqueIdOrInstance(database, job.getDateFieldSpecUniqueId(), null);
        if (followUpStartItem != null) {
            return followUpStartItem.hasRemoteValue();
        }
        return false;
    }

    /**
     * In edit mode nothing counts as a template until editing has started, whatever the spec
     * stores.
     */
    private boolean hasFormTemplate() {
        if (isInEditMode() && !editStarted) {
            return false;
        }
        return !TextUtils.isEmpty(formSpecDao.getPrintTemplate(formId));
    }

    /**
     * The order is the order rows are written: drafts before action rows, action rows before page
     * items, and createFormControls last, since it also adds section instance groups.
     */
    private void loadFormData() {
        createEmptyForm();
        createFormDrafts();
        createActionForms();
        populateFormFields();
        createFormControls();
    }

    /**
     * Reserves the quantity given in uniqueId, which must be numeric, against stock entries for
     * the entity and records each reservation in accumulativeInstanceMap. It returns true at once
     * when entityId is null or when the entity has no type 5 field specs. Example: an entry with
     * stock 8 already tallied at 3 has 5 left; a request of 4 fits and the tally becomes 7. A
     * request of 6 does not fit: the tally is set to the full 8 and the remainder 1 goes to
     * deductStock.
     */
    private boolean allocateStockForItem(Long entityId, boolean isLocalValue, String productYesOrNo, String uniqueId, String deliveryYesOrNo, HashMap<Long, Double> accumulativeInstanceMap, StringBuilder missingValues) {
        EffortApplication.log("formSpecId", formId + "");
        if (entityId == null) return true;
        childFormIds = promotionDiscountStore.getEntityFieldSpecs(entityId, 5);
        if (childFormIds.size() > 0) {
            //stock from same price list
            HashMap<Long, Double> currentStockQuantity = entityFieldDao.getStockQuantityForSpec(entityId, childFormIds, productYesOrNo, deliveryYesOrNo, formUuid);

            Double newStock = 0.0;
            Double stock = 0.0;
            Double entityValue = Double.parseDouble(uniqueId);
            String productForm = promotionDiscountStore.getProductPriceMaster(formUuid);
            Long productMasterPriceFormId = promotionDiscountStore.getTypeExtra(formId, productForm);
            // A missing price master form id becomes 0 so the spec lookup below still receives a
            // value.
            if (productMasterPriceFormId == null) {
                productMasterPriceFormId = 0L;
            }
            priceMap = promotionDiscountStore.getEntityFieldSpecs(productMasterPriceFormId, 3);
            String productValue = entityFieldDao.getLocalValueOfField(priceMap, isLocalValue, productYesOrNo);
            String stockForm = promotionDiscountStore.getUnitConversionMaster(formUuid);
            Long productMasterStockFormId = 0L;
            // With no unit conversion master the id stays 0; a non-empty value must be numeric, or
            // parseLong throws.
            if (!TextUtils.isEmpty(stockForm)) {
                productMasterStockFormId = Long.parseLong(stockForm);
            }
            fieldSpecIds = promotionDiscountStore.getEntityFieldSpecs(productMasterStockFormId, 7);

            // These are the candidate conversions for the product found in the price master,
            // passed to deductStock when same-unit stock runs short.
            List<String> stockFields = entityFieldDao.findStockQuantityValues(productMasterStockFormId, fieldSpecIds, productValue, deliveryYesOrNo, true);
            EffortApplication.log("ProductFromPP", productValue);
            if (currentStockQuantity != null && currentStockQuantity.size() > 0) {
                EffortApplication.log("StockQuan from same unit ", currentStockQuantity.toString());
                // HashMap keys come in no fixed order, and the loop stops after the first entry in
                // every branch, so only one entry is ever checked here.
                for (Long stockEntityId : currentStockQuantity.keySet()) {
                    if (accumulativeInstanceMap.containsKey(stockEntityId)) {
                        // Available stock is the entry's total minus what earlier calls already
                        // reserved on it.
                        stock = currentStockQuantity.get(stockEntityId) - accumulativeInstanceMap.get(stockEntityId);
                    } else {
                        stock = currentStockQuantity.get(stockEntityId);

                    }
                    if (stock >= entityValue) {
                        if (accumulativeInstanceMap.containsKey(stockEntityId)) {
                            accumulativeInstanceMap.put(stockEntityId, accumulativeInstanceMap.get(stockEntityId) + entityValue);
                        } else {
                            accumulativeInstanceMap.put(stockEntityId, entityValue);
                        }

                        EffortApplication.log("Sufficient Stock available ", stockEntityId + "," + accumulativeInstanceMap);
                        //StockQuantity with same unit
                        break;
                    } else {
                        // The shortfall is only carried over to other units when both the
                        // conversion and price master specs exist; otherwise it goes to deductStock
                        // as it is, which reports it when no other unit covers it.
                        if (fieldSpecIds.size() > 0 && priceMap.size() > 0) {
                            Double getExistingQuantity = currentStockQuantity.get(stockEntityId);
                            // The entry is marked fully used before the remainder is computed, so
                            // later calls see no stock left on it.
                            accumulativeInstanceMap.put(stockEntityId, currentStockQuantity.get(stockEntityId));
                            newStock = entityValue - stock;
                            //now stockQuantity from diff unit
                            EffortApplication.log("Deducting stock from same unit first ,Quantity", String.valueOf(stock));
                            return deductStock(entityId, childFormIds, productMasterStockFormId, fieldSpecIds, priceMap, isLocalValue, productYesOrNo, deliveryYesOrNo, accumulativeInstanceMap, missingValues, getExistingQuantity, newStock, entityValue, productValue, stockFields);
                        }
                        return deductStock(entityId, childFormIds, productMasterStockFormId, fieldSpecIds, priceMap, isLocalValue, productYesOrNo, deliveryYesOrNo, accumulativeInstanceMap, missingValues, currentStockQuantity.get(stockEntityId), entityValue - stock, entityValue, productValue, stockFields);

                    }

                }
            } else {
                // With no same-unit stock at all, the existing quantity passed on is 0 and the
                // whole request is both the remainder and the total.
                return deductStock(entityId, childFormIds, productMasterStockFormId, fieldSpecIds, priceMap, isLocalValue, productYesOrNo, deliveryYesOrNo, accumulativeInstanceMap, missingValues, newStock, entityValue, entityValue, productValue, stockFields);
            }
        }
        return true;
    }

    /**
     * Same test as isFormAvailableOffline, but reads the enabled work spec follow-up instead of
     * the offline one.
     */
    private boolean isFormAvailableOnline() {
        WorkSpecFormSpecFollowUpDao formFollowUpDao = WorkSpecFormSpecFollowUpDao.getInstance(getApplicationContext());
        if (!formFollowUpDao.hasEnabledFollowUp(formUuid)) {
            return false;
        }

        WorkSpecFormSpecFollowUpDto workSpecFormSpecFollowUpDto = formFollowUpDao.getEnabledFollowUp(formUuid);
        if (workSpecFormSpecFollowUpDto == null) {
            return false;
        }
        FormItem followUpStartItem = FormItem.findItemByFieldUniqueIdOrInstance(database, workSpecFormSpecFollowUpDto.getDateFieldSpecUniqueId(), null);
        if (followUpStartItem != null) {
            return followUpStartItem.hasRemoteValue();
        }
        return false;
    }

    /**
     * Without a sign-in requirement this is always false; with one, the result comes from
     * shouldProceed(false).
     */
    private boolean canSubmitForm() {
        if (isSignInRequired()) {
            return shouldProceed(false);
        }
        return false;
    }

    /**
     * Writes one type 3 row for each field group spec of the form: its title as display value,
     * its id as group spec id, and its page id and display order.
     */
    private void createActionForms() {
        for (FormFieldGroupSpec formFieldGroupSpec : FormFieldGroupStore.getInstance(getApplicationContext()).getByFormSpec(formId)) {
            FormItem actionFormItem = new FormItem();
            actionFormItem.setItemType(3);
            actionFormItem.setDisplayValue(formFieldGroupSpec.getGroupTitle());
            actionFormItem.setGroupSpecId(formFieldGroupSpec.getFormFieldGroupSpecId());
            actionFormItem.setPageId(formFieldGroupSpec.getPageId());
            actionFormItem.setDisplayOrder(formFieldGroupSpec.getDisplayOrder());
            actionFormItem.setExpanded(true);
            actionFormItem.setDirty(false);

            // Each row is saved as soon as it is built, marked not dirty and expanded.
            actionFormItem.saveItem(database);

        }
    }

    /**
     * Fills the fixed tokens <-100> and <-101> with the filled-by and modified-by names, or
     * removes them when a name is empty. <-102> and <-103> take the creation and modification
     * times, preferring the server time over the local one. When both times are null the token
     * stays in the text. Example: "By <-100>" with filled-by name "Ravi" gives "By Ravi"; with no
     * name it gives "By ".
     */
    private String replacePlaceholders(String template, Form form) {
        if (!TextUtils.isEmpty(form.getFilledByName())) {
            template = template.replace("<-100>", form.getFilledByName());
        } else {
            template = template.replace("<-100>", "");
        }
        if (!TextUtils.isEmpty(form.getModifiedByName())) {
            template = template.replace("<-101>", form.getModifiedByName());
        } else {
            template = template.replace("<-101>", "");
        }
        if (form.getCreationTime() != null) {
            template = template.replace("<-102>", AppUtils.getDateTimeFormat(this).format(form.getCreationTime()));
        } else if (form.getLocalCreationTime() != null) {
            template = template.replace("<-102>", AppUtils.getDateTimeFormat(this).format(form.getLocalCreationTime()));
        }
        if (form.getModificationTime() != null) {
            template = template.replace("<-103>", AppUtils.getDateTimeFormat(this).format(form.getModificationTime()));
        } else if (form.getLocalModificationTime() != null) {
            template = template.replace("<-103>", AppUtils.getDateTimeFormat(this).format(form.getLocalModificationTime()));
        }
        return template;
    }

    /**
     * Price-list variant of allocateStockForItem: productYesOrNo holds the requested quantity and
     * must be numeric, while stock entries come from the spec keyed by uniqueId. Reservations are
     * added to accumulativeInstanceMap in the same way. As in the item variant, a shortfall
     * always goes on to deductFromUoms, but with no check that conversion specs exist.
     */
    private boolean allocateStockForPrice(boolean isLocalValue, String uniqueId, String productYesOrNo, String deliveryYesOrNo, HashMap<Long, Double> accumulativeInstanceMap, StringBuilder missingValues) {
        EffortApplication.log("formSpecId", formId + "");

        HashMap<Long, Double> currentStockQuantity = entityFieldDao.getStockQuantityMapForSpec(uniqueId, deliveryYesOrNo, formUuid);
        Double newStock = 0.0;
        Double stock = 0.0;
        Double entityValue = Double.parseDouble(productYesOrNo);
        String productValue = entityFieldDao.getFieldValueForEntity(isLocalValue, uniqueId);
        // The remote list is always fetched, but it is only used when isLocalValue is false; local
        // values take the local list.
        List<String> availableStockRemoteList = entityFieldDao.getStockLocalValuesByConfig(productValue, deliveryYesOrNo, true);
        List<String> availableStockLocalList;
        if (isLocalValue) {
            availableStockLocalList = entityFieldDao.getStockLocalValues(productValue, deliveryYesOrNo, true);
        } else {
            availableStockLocalList = availableStockRemoteList;
        }
        List<String> getAvailableStockList = availableStockLocalList;

        EffortApplication.log("ProductFromPP", productValue);
        if (currentStockQuantity != null && currentStockQuantity.size() > 0) {
            EffortApplication.log("StockQuan from same unit ", currentStockQuantity.toString());
            for (Long stockEntityId : currentStockQuantity.keySet()) {
                if (accumulativeInstanceMap.containsKey(stockEntityId)) {
                    // Remaining stock for the entry is its total minus what is already reserved in
                    // the tally.
                    stock = currentStockQuantity.get(stockEntityId) - accumulativeInstanceMap.get(stockEntityId);
                } else {
                    stock = currentStockQuantity.get(stockEntityId);

                }
                if (stock >= entityValue) {
                    if (accumulativeInstanceMap.containsKey(stockEntityId)) {
                        accumulativeInstanceMap.put(stockEntityId, accumulativeInstanceMap.get(stockEntityId) + entityValue);
                    } else {
                        accumulativeInstanceMap.put(stockEntityId, entityValue);
                    }

                    EffortApplication.log("Sufficient Stock available ", stockEntityId + "," + accumulativeInstanceMap);
                    //StockQuantity with same unit
                    break;
                } else {
                    Double getExistingQuantity = currentStockQuantity.get(stockEntityId);
                    // The entry is recorded as fully consumed before the remaining quantity is
                    // handed to deductFromUoms.
                    accumulativeInstanceMap.put(stockEntityId, currentStockQuantity.get(stockEntityId));
                    newStock = entityValue - stock;
                    //now stockQuantity from diff unit
                    EffortApplication.log("Deducting stock from same unit first ,Quantity", String.valueOf(stock));
                    return deductFromUoms(isLocalValue, uniqueId, deliveryYesOrNo, accumulativeInstanceMap, missingValues, getExistingQuantity, newStock, entityValue, productValue, getAvailableStockList);
                }

            }
        } else {
            // No stock in the same unit, so the whole quantity is the remainder and the existing
            // quantity passed on is 0.
            return deductFromUoms(isLocalValue, uniqueId, deliveryYesOrNo, accumulativeInstanceMap, missingValues, newStock, entityValue, entityValue, productValue, getAvailableStockList);
        }
        return true;
    }

    /**
     * Editing is refused while a save is running and for the listed fill modes. Otherwise it is
     * allowed only when canSubmitForApproval is false and the form has neither an online nor an offline
     * follow-up whose date field already holds a remote value.
     */
    private boolean canEditForm() {

        if (isSaving) {
            return false;
        }

        if (actionMode == FormAction.FILL_SIGN_IN_FORM
                || actionMode == FormAction.FILL_SIGN_OUT_FORM
                || actionMode == FormAction.FILL_WORK_REJECTION_FORM
                || actionMode == FormAction.FILL_WORK_ACTION_REJECTION_FORM
                || actionMode == FormAction.FILL_WORK_ATTACHMENT_FORM
                || actionMode == FormAction.FILL_ACTION_FORM
                || actionMode == FormAction.FILL_ACTIVITY_FORM
                || actionMode == FormAction.FILL_CUSTOMER_FORM
                || actionMode == FormAction.FILL_CHECK_IN_FORM) {
            return false;
        }
        return !canSubmitForApproval() && !isFormAvailableOnline() && !isFormAvailableOffline();
    }

    /**
     * Inverse of the sign-in check: submission is only blocked when sign-in is required and
     * shouldProceed(true) refuses.
     */
    private boolean isSubmitBlocked() {
        if (isSignInRequired()) {
            return !shouldProceed(true);
        }
        return false;
    }

    /**
     * Inserts the section record, then creates group items only for those queried pairs whose
     * first element appears in the section's group id list; pairs with other ids are skipped. The
     * external flag is passed unchanged to each created group item.
     */
    private void createFormFieldsForFieldSpec(SectionSpec sectionSpec, boolean external) {
        long fieldId = this.insertRecord(sectionSpec);
        long recordId = this.getRecordId(sectionSpec);
        List<String> groupSpecIds = collectGroupIds(sectionSpec);
        List<String[]> items = queryGroupNames(sectionSpec);

        for (String[] item : items) {
            if (groupSpecIds.contains(item[0])) {
                FormItem.createGroupFormItem(this, sectionSpec, item[1], item[0], fieldId, recordId, external);
            }
        }
    }

    /**
     * Does nothing when the form has no current workflow stage. Otherwise it opens the workflow
     * details screen with the local form id, the title of the form's spec, and the stage shown as
     * name and code, for example "Review(R1)".
     */
    private void openWorkFlowDetails() {
        WorkFlowStatus currentFormStatus = this.getCurrentFormStatus();
        if (currentFormStatus == null) {
            return;
        }
        Intent intent = new Intent(this, WorkFlowDetailsActivity.class);
        intent.putExtra("localFormId", this.localFormId);
        intent.putExtra("workflowName", this.formSpecDao.getTitleById(this.formRepository.getFormSpecIdByFormId(this.localFormId)));
        intent.putExtra("formIdentifier", "");
        intent.putExtra("stageName", currentFormStatus.getStageName() + "(" + currentFormStatus.getStageId() + ")");
        this.startActivity(intent);
    }

    /**
     * Rules are checked in order and the first match decides. Edit mode and cancelling refuse, and
     * so does a form that does not load. A draft is allowed whenever adding forms is allowed,
     * before the modify preference is read. After that, the modify preference, a lock on the form
     * and the workflow spec's edit flag can each refuse. Without a workflow stage, the user must
     * be the assignee or filler, and open-workflow mode refuses. With a stage, stage type 3
     * refuses and only the listed cases fall back to allowEdit.
     */
    private boolean canModifyForm() {
        if (isInEditMode()) {
            return false;
        }

        if (isCancelling) {
            return false;
        }

        // Both permission preferences default to true when unset.
        boolean canCreate = preferences.getBoolean("addForm", true);
        Form form = formRepository.getForm(localFormId);
        if (form == null) {
            return false;
        }

        // The stage is read before the draft check, though only the later rules use it.
        WorkFlowStatus action = getCurrentFormStatus();

        if (canCreate && form.isDraft()) {
            return true;
        }

        boolean canModify = preferences.getBoolean("modifyForm", true);
        if (!canModify) {
            return false;
        }

        Long employeeId = preferences.getEmployeeId();

        if (localFormId != null) {
            if (formRepository.isLocked(localFormId)) {
                return false;
            }
        }

        FormSpec2 currentFormStatus = loadCurrentFormStatus();

        if (currentFormStatus != null && !currentFormStatus.isEditAllowed()) {
            return false;
        }

        if (action == null) {
            if (actionMode == FormAction.OPEN_WORKFLOW_FORM) {
                return false;
            }
            if (!(form.isAssignedTo(employeeId) || form.isFilledBy(employeeId))) {
                return false;
            }
            return allowEdit;
        }


        // Stage type 3 refuses before any assignee check, so even an assignee cannot modify at
        // that stage.
        if (AppUtils.isEqual(action.getStageType(), 3L)) {
            return false;
        }

        Long rank = EmployeeDao.getInstance(getApplicationContext()).getRank(employeeId);
        boolean isAssignedTo = AppUtils.isStageAssignee(action.getApproverType(), rank, action.getApproverId(), action.getStageRank(), action.getApproverGroupId(), action.getStageType(), employeeId, getApplicationContext(), action.getApproverGroupId() == null ? null : EmployeeGroupDao.getInstance(getApplicationContext()).getEmployeeIds(String.valueOf(action.getApproverGroupId())));

        if (isAssignedTo) {
            return allowEdit;
        }

        // A stage of type 0 with no next stage returns allowEdit even for users who are not
        // assignees.
        if (AppUtils.isEqual(action.getStageType(), 0L) && action.getNextStage() == null) {
            return allowEdit;
        }

        // Non-assignees may still edit at stage type 0 or 2 when the spec allows edits and the
        // approval status is 1.
        if ((AppUtils.isEqual(action.getStageType(), 0L) || AppUtils.isEqual(action.getStageType(), 2L)) && currentFormStatus != null && currentFormStatus.isEditAllowed() && action.getStatus() == 1) {
            return allowEdit;
        }

        return false;
    }

    /**
     * Looks up the workflow spec for formId through the shared database instance.
     */
    private FormSpec2 loadCurrentFormStatus() {
        return findFormStatus(DatabaseManager.getInstance(getApplicationContext()).getDatabase());
    }

    /**
     * Adds the instance groups of one section after its header row. Auto-create sections with an
     * enabled auto-fill size themselves from a matching source section in the latest related form.
     * Auto-create sections without auto-fill build group or linked items from the section's
     * selection settings. All other sections use the assigned page ids or the minimum entry count,
     * clamped when auto-fill supplies a count.
     */
    private void createFormItems(SectionSpec sectionSpec) {
        if (sectionSpec.isAutoCreateSectionInstance()) {
            WorkFormAutoFillSpecDto workFormAutoFillSpecDto = workFormAutoFillSpecStore.findEnabledAutoFill(getFormUuid(), getCustomerId());
            if (workFormAutoFillSpecDto != null) {
                List<Integer> newPageIds = null;
                int size;
                if (isInEditMode()) {
                    // A new form in edit mode, with neither a local nor a draft id, starts with
                    // the section's minimum entries; any other form in edit mode uses as many
                    // entries as it has assigned ids.
                    size = localFormId == null && draftFormId == null ? sectionSpec.getMinEntries() : getAssignedRouteIds(sectionSpec).size();
                } else {
                    newPageIds = getAssignedRouteIds(sectionSpec);
                    size = newPageIds.size();
                }
                WorkFormAutoFillSpec workFormAutoFillSpec = formAutoFillSectionDao.getSectionConfiguration(workFormAutoFillSpecDto.getWorkFormAutoFillId(), sectionSpec.getSectionSpecUniqueId());
                Long formLocalId = null;
                if (workFormAutoFillSpec != null) {
                    String sourceSectionUniqueId = workFormAutoFillSpec.getSourceSectionSpecUniqueId();
                    if (sourceSectionUniqueId != null) {
                        formLocalId = workStatusHistoryDao.getLatestFormId(getCurrentId());
                        if (formLocalId != null) {
                            Long sourceFormSpecId = sectionFieldStore.getFormSpecId(formLocalId);
                            if (sourceFormSpecId != null) {
                                Long sourceSectionSpecId = sectionSpecDao.getSectionSpecId(sourceSectionUniqueId, sourceFormSpecId);
                                if (sourceSectionSpecId != null) {
                                    int availableCount = sectionFieldStore.countInstances(formLocalId, sourceSectionSpecId);
                                    // Here any positive source count replaces size directly, with
                                    // no clamp to the section's min and max entries, unlike the
                                    // non-auto-create path below.
                                    if (availableCount > 0) size = availableCount;
                                }
                            }
                        }
                    }
                }
                // Indexes start at 1; in the non-edit branch index - 1 selects the matching
                // assigned page id, so size must not exceed that list unless the auto-fill branch
                // is taken.
                for (int index = 1; index <= size; index++) {
                    if (workFormAutoFillSpecDto != null && formLocalId != null) {
                        FormItem.addSectionGroup(this, sectionSpec.getSectionSpecId(), null, null, null, null, null, index);
                    } else if (!isInEditMode()) {
                        FormItem.addSectionGroupForEdit(this, sectionSpec.getSectionSpecId(), null, null, null, null, null, newPageIds.get(index - 1));
                    } else {
                        FormItem.addSectionGroupAppended(this, sectionSpec.getSectionSpecId(), null, null, null, null, null);

                    }
                }
            } else {
                long groupId = getRecordId(sectionSpec);
                long fieldId = insertRecord(sectionSpec);
                if (sectionSpec.hasGroupByCategories()) {
                    if (isInEditMode()) {
                        if (!sectionSpec.isManualSelection() && sectionSpec.getSelectionTypeInDevice() == 1) {
                            List<String> groupValues = FormItem.getGroupValues(this, sectionSpec);
                            List<String> groupKeys = FormItem.getGroupKeys(this, sectionSpec);
                            // Group keys and values are read as parallel lists and paired by
                            // position, so both must have the same length.
                            for (int i = 0; i < groupValues.size(); i++) {
                                FormItem.createGroupFormItem(this, sectionSpec, groupKeys.get(i), groupValues.get(i), fieldId, groupId, false);
                            }
                        } else if (sectionSpec.isManualSelection() && localFormId != null && sectionSpec.getSelectionTypeInDevice() == 1) {
                            createFormFieldsForFieldSpec(sectionSpec, false);
                        } else if (sectionSpec.getSelectionTypeInDevice() == 2) {
                            bluetoothConnected = false;
                            // Selection type 2 marks the created items as external and clears the
                            // shared bluetoothConnected flag first.
                            createFormFieldsForFieldSpec(sectionSpec, true);
                        }
                    } else {
                        createFormFieldsForFieldSpec(sectionSpec, false);
                    }
                } else {
                    List<Long> groupSpecIds = null;
                    if (isInEditMode()) {
                        if (localFormId != null) {
                            // An existing form, or any form outside edit mode, uses its linked
                            // ids; only a new form in edit mode falls back to findRelatedIds.
                            groupSpecIds = getLinkedIds(sectionSpec);
                        } else {
                            groupSpecIds = findRelatedIds(sectionSpec);
                        }
                    } else {
                        groupSpecIds = getLinkedIds(sectionSpec);
                    }
                    if (groupSpecIds != null) {
                        // Because && binds tighter than ||, this reads as: type 1 always, type 2
                        // outside edit mode, or type 2 in edit mode for a form that already has a
                        // local id.
                        if (sectionSpec.getSelectionTypeInDevice() == 1 || sectionSpec.getSelectionTypeInDevice() == 2 && !isInEditMode() || (localFormId != null && isInEditMode() && sectionSpec.getSelectionTypeInDevice() == 2)) {
                            for (long groupSpecId : groupSpecIds) {
                                FormItem.addSectionGroupAppended(this, sectionSpec.getSectionSpecId(), fieldId, groupSpecId, null, null, groupId);
                            }
                        }
                    }
                }
            }
        } else {
            List<Integer> newPageIds = null;
            int size;
            if (isInEditMode()) {
                size = localFormId == null && draftFormId == null ? sectionSpec.getMinEntries() : getAssignedRouteIds(sectionSpec).size();
            } else {
                newPageIds = getAssignedRouteIds(sectionSpec);
                size = newPageIds.size();
            }
            WorkFormAutoFillSpecDto workFormAutoFillSpecDto = workFormAutoFillSpecStore.findEnabledAutoFill(getFormUuid(), getCustomerId());
            Long formLocalId = null;
            if (workFormAutoFillSpecDto != null) {
                WorkFormAutoFillSpec workFormAutoFillSpec = formAutoFillSectionDao.getSectionConfiguration(workFormAutoFillSpecDto.getWorkFormAutoFillId(), sectionSpec.getSectionSpecUniqueId());
                if (workFormAutoFillSpec != null) {
                    String sourceSectionUniqueId = workFormAutoFillSpec.getSourceSectionSpecUniqueId();
                    if (sourceSectionUniqueId != null) {
                        formLocalId = workStatusHistoryDao.getLatestFormId(getCurrentId());
                        if (formLocalId != null) {
                            Long sourceFormSpecId = sectionFieldStore.getFormSpecId(formLocalId);
                            if (sourceFormSpecId != null) {
                                Long sourceSectionSpecId = sectionSpecDao.getSectionSpecId(sourceSectionUniqueId, sourceFormSpecId);
                                if (sourceSectionSpecId != null) {
                                    int availableInstances = sectionFieldStore.countInstances(formLocalId, sourceSectionSpecId);
                                    if (availableInstances > 0) {
                                        // clamp the auto-filled instance count to the section's entry limits
                                        int max = sectionSpec.getMaxEntries();
                                        int min = sectionSpec.getMinEntries();
                                        // Example: max 5 and min 1 with 8 source instances gives
                                        // 5, and 3 gives 3; min 4 with 2 instances gives 4.
                                        size = availableInstances > max ? max : (availableInstances < min ? min : availableInstances);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int index = 1; index <= size; index++) {
                if (workFormAutoFillSpecDto != null && formLocalId != null) {
                    FormItem.addSectionGroup(this, sectionSpec.getSectionSpecId(), null, null, null, null, null, index);
                } else if (!isInEditMode()) {
                    FormItem.addSectionGroupForEdit(this, sectionSpec.getSectionSpecId(), null, null, null, null, null, newPageIds.get(index - 1));
                } else {
                    FormItem.addSectionGroupAppended(this, sectionSpec.getSectionSpecId(), null, null, null, null, null);
                }
            }
        }
    }

    /**
     * Scans the text line by line for the literal "<tag>"; a tag split across lines, or written
     * with attributes or as "<tag/>", is not found. Any read error is reported as not found.
     */
    private boolean containsFormTag(String printContent, String tag) {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(printContent));
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("<" + tag + ">")) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Reads the workflow spec for formId through the caller's database wrapper rather than opening
     * a new one.
     */
    private FormSpec2 findFormStatus(DatabaseWrapper database) {
        return WorkFlowSpecDao.getInstance(getApplicationContext()).getBySpecIdWithDatabase(database, formId);
    }

    /**
     * Writes one type 0 row for each page spec of the form, saved at once as expanded and not
     * dirty: its title as display value, its id as page spec id and its page id.
     */
    private void createFormDrafts() {
        List<TabItem> pageSpecs = PageSpecStore.getInstance(getApplicationContext()).getPageSpecsForForm(formId);
        for (TabItem pageSpec : pageSpecs) {
            FormItem formItem = new FormItem();
            formItem.setItemType(0);
            formItem.setDisplayValue(pageSpec.getTitle());
            formItem.setPageSpecId(pageSpec.getId());
            formItem.setPageId(pageSpec.getPageId());
            formItem.setExpanded(true);
            formItem.setDirty(false);

            formItem.saveItem(database);
        }
    }

    /**
     * Removes instance rows of the field mapped under key 4 whose stored local value is not in
     * latestEntries. Views belonging to that field's section group items are excluded from the
     * search and so are never deleted. Each remaining instance's local value must parse as a long.
     * Example: latestEntries [11, 12] with instances holding 11 and 13 deletes only the instance
     * view holding 13.
     */
    private void deleteStaleFormEntries(List<Long> latestEntries) {
        HashMap<Integer, String> fieldSpecMap = promotionFormSpecDao.getFieldSpecMapByType(formUuid, 1, 4);
        if (fieldSpecMap.size() > 0) {
            List<FormItem> groupItems = FormItem.findSectionGroupItems(database, lookupId(fieldSpecMap.get(4)), true);
            List<Integer> viewIds = new ArrayList<>();
            for (FormItem item : groupItems) {
                viewIds.add(item.getViewId());
            }
            // Stays empty when the field has no group items, so the search below excludes no view
            // ids.
            String groupViewIdExclude = "";
            if (viewIds.size() > 0) {
                groupViewIdExclude = TextUtils.join(",", viewIds);
            }

            List<FormItem> instanceFundItems = FormItem.findInstanceItems(database, lookupId(fieldSpecMap.get(4)), fieldSpecMap.get(4), groupViewIdExclude);
            for (int i = 0; i < instanceFundItems.size(); i++) {
                if (!latestEntries.contains(Long.parseLong(instanceFundItems.get(i).getLocalValue()))) {
                    FormItem.deleteItemsByInstanceView(database, instanceFundItems.get(i).getInstanceViewId());
                }
            }
        }
    }

    /**
     * Refused for sign-in, sign-out, rejection and check-in fills, and for a locked or cancelling
     * form. It then follows the draft preference, which defaults to true. An already saved form
     * that is neither temporary nor a draft can no longer be saved as a draft.
     */
    private boolean canSaveDraft() {
        if (actionMode == FormAction.FILL_SIGN_IN_FORM
                || actionMode == FormAction.FILL_SIGN_OUT_FORM
                || actionMode == FormAction.FILL_WORK_REJECTION_FORM
                || actionMode == FormAction.FILL_WORK_ACTION_REJECTION_FORM
                || actionMode == FormAction.FILL_CHECK_IN_FORM
                || onlineForm
                || isCancelling) {
            return false;
        }

        boolean showDraftButton = preferences.getBoolean("allowUserToSaveFormAsDraft", true);
        if (!showDraftButton) {
            return false;
        }

        if (localFormId != null) {
            Form form = formRepository.getForm(localFormId);
            if (form != null && !form.isTemporary() && !form.isDraft()) {
                return false;
            }
        }

        // Every refusing case has already returned, so this is always true.
        return showDraftButton;
    }

    /**
     * Reads the form's current workflow stage record through the shared database instance; null
     * means the form has no stage.
     */
    private WorkFlowStatus getCurrentFormStatus() {
        DatabaseManager instance = DatabaseManager.getInstance(getApplicationContext());
        DatabaseWrapper database = instance.getDatabase();
        return getFormRecord(database);
    }

    /**
     * Writes one type 2 header row for each section of the form, with its visibility and
     * dependency criteria loaded from the spec. The header row is saved before createFormItems
     * adds that section's instance groups, so each section's rows follow its header.
     */
    private void createFormControls() {
        List<SectionSpec> sectionSpecs = SectionSpecDao.getInstance(getApplicationContext()).getSectionSpecsForForm(formId);
        for (SectionSpec sectionSpec : sectionSpecs) {
            FormItem formItem = new FormItem();
            formItem.setItemType(2);
            formItem.setDisplayValue(sectionSpec.getSectionTitle());
            formItem.setSectionSpecId(sectionSpec.getSectionSpecId());
            formItem.setPageId(sectionSpec.getPageId());
            formItem.setDisplayOrder(sectionSpec.getDisplayOrder());
            formItem.setExpanded(true);
            formItem.setDirty(false);
            formItem.setVisibleThroughSpec(sectionSpec.isVisible());
            formItem.loadDependencyCriteria(this, formId);
            formItem.saveItem(database);
            createFormItems(sectionSpec);
        }
    }

    /**
     * Every builder swaps the given spec id for getLatestVersionId, so new and filled forms always
     * open against the newest spec version; the result is unboxed with longValue, so the spec must
     * resolve to a non-null version.
     */
    public static Intent buildNewFormIntent(Context context, long formSpecId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecDao.getLatestVersionId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", FormAction.NEW_FORM);
        return intent;
    }

    public static Intent buildFillActionIntent(Context context, long formSpecId, long actionSpecId,
                                               long localWorkId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecDao.getLatestVersionId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", FormAction.FILL_ACTION_FORM);
        return intent;
    }

    /**
     * The reuse id is added only when non-null, so the receiver can tell the two cases apart with
     * hasExtra instead of reading a sentinel value.
     */
    public static Intent buildFillActionIntentReuse(Context context, long formSpecId, long actionSpecId,
                                                    long localWorkId, Long reuseLocalFormId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecDao.getLatestVersionId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", FormAction.FILL_ACTION_FORM);
        if (reuseLocalFormId != null) {
            intent.putExtra("reuse_local_form_id", reuseLocalFormId);
        }
        return intent;
    }

    /**
     * Same as a new form but with a caller-chosen action and the capture-from flag always set to
     * true.
     */
    public static Intent buildActionFormIntent(Context context, long formSpecId, FormAction action,
                                               long localWorkId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecDao.getLatestVersionId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", action);
        intent.putExtra("AdvancedFormActivity.EXTRA_SLATE_DOC_CAPTURE_FROM", true);
        return intent;
    }

    /**
     * The spec id is read from the stored form rather than passed in. Only EDIT mode with a
     * positive spec id upgrades it to the latest version and uses FILL_ACTION_FORM; any other
     * mode, or a missing spec, opens read-only with OPEN_ACTION_FORM and the stored version. For
     * example, VIEW mode with allowEdit true still gets OPEN_ACTION_FORM.
     */
    public static Intent buildOpenFormIntent(Context context, long localFormId, long actionSpecId,
                                             long localWorkId, boolean isWorkComplete, boolean allowEdit,
                                             ViewMode viewMode, boolean isForcedForm) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormRepository formDao = FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formDao.getFormSpecIdByFormId(localFormId);
        if (viewMode == ViewMode.EDIT && formSpecId > 0) {
            FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
            formSpecId = formSpecDao.getLatestVersionId(formSpecId);
            intent.putExtra("action_mode", FormAction.FILL_ACTION_FORM);
        }
        else {
            intent.putExtra("action_mode", FormAction.OPEN_ACTION_FORM);
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("isWorkComplete", isWorkComplete);
        intent.putExtra("allowEdit", allowEdit);
        intent.putExtra("mode", viewMode);
        intent.putExtra("is_forced", isForcedForm);
        return intent;
    }

    /**
     * A preference value of "2" suppresses the capture dialog and passes the value on as the
     * required accuracy; any other value, including the default "1", shows the dialog. saveAsDraft
     * travels in the extras so the result of request code 1 can tell which kind of save asked for
     * the location.
     */
    private void startLocationCapture(boolean saveAsDraft) {
        String locServCheckInCheckOut = preferences.getStringOr("locServCheckInCheckOut", "1");
        Intent i = LocationCaptureActivity.createIntent(getApplicationContext());
        Bundle bun=new Bundle();
        bun.putBoolean("isLocationCheckMandatory",false);
        if(locServCheckInCheckOut.equals("2")) {
            bun.putBoolean("showDialog", false);
            bun.putString("key_reqLocAccuracy",locServCheckInCheckOut);
        }else{
            bun.putBoolean("showDialog", true);
        }
        bun.putBoolean("captureSelfie", false);
        int currentAction = 5;
        bun.putInt("currentAction", currentAction);
        bun.putBoolean("saveAsDraft",saveAsDraft);
        i.putExtras(bun);
        startActivityForResult(i, 1);
    }

    /**
     * Leaves discardPending, draftEnabled and isWorkflowForm untouched; only the five listed flags go
     * back to false.
     */
    private void resetFlags() {
        draftAllowed = false;
        dataChanged = false;
        followUpJobRequested = false;
        createdLocally = false;
        isBusy = false;
    }

    /**
     * Outside edit mode the new state is written to the stored form at once through setFavorite;
     * in edit mode only the field changes. In both cases the options menu is rebuilt so it shows
     * the new state.
     */
    private void toggleDraft() {
        draftEnabled = !draftEnabled;
        if (!isInEditMode()) {
            formRepository.setFavorite(localFormId, draftEnabled);
        }
        supportInvalidateOptionsMenu();
    }

    private void showDiscardDialog() {
        // Re-enables the save item first, so a cancelled discard leaves saving available.
        if (this.optionsMenu != null) {
            this.optionsMenu.findItem(in.dorsanex.siemens.R.id.saveForm).setEnabled(true);
        }

        String dialogMsg;
        String message;
        // In kiosk mode, discarding also closes the app, so the dialog text warns about that.
        if (AppUtils.isKioskMode(this.getApplicationContext())) {
            dialogMsg = "App will be closed if you discard the form";
            message = "OK";
        } else {
            dialogMsg = "Are you sure you want to delete? ";
            message = "DELETE";
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdvancedFormActivity.this);

        // Setting Dialog Title
        alertDialog.setTitle("Confirmation");

        // Setting Dialog Message
        alertDialog.setMessage(dialogMsg);

        // Setting Positive "DELETE" Button
        alertDialog.setPositiveButton(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.logEvent("menuActionClick", "discard", "From form", getClass().getSimpleName());
                        // A pending draft discard takes priority: this dialog closes and the draft
                        // dialog decides, with nothing deleted and the activity still open.
                        if (discardPending) {
                            dialog.cancel();
                            showDiscardDraftDialog();
                            return;
                        }
                        // if a new form with draft saved, then delete the form
                        if (createdLocally && formRepository.existsForm(localFormId)) {
                            formRepository.deleteForm(localFormId, "deleting discarded form");
                        }
                        AdvancedFormActivity.this.setResult(RESULT_CANCELED);
                        SyncService.sendEnabled = true;
                        AdvancedFormActivity.this.finish();
                        // In kiosk mode, finishing this screen is not enough. finishAffinity
                        // closes the task's activities on API 16 and later, and System.exit then
                        // ends the process on every version.
                        if(AppUtils.isKioskMode(AdvancedFormActivity.this.getApplicationContext())){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            }
                            System.exit(0);
                        }

                    }
                });

        // Setting Negative "CANCEL" Button
        alertDialog.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        Dialog d = alertDialog.create();
        // Touching outside must not dismiss the dialog; only one of the two buttons closes it.
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    /**
     * Makes the button visible, applies the shared text styling and routes its clicks to this
     * activity.
     */
    private void showButton(Button button) {
        button.setVisibility(View.VISIBLE);
        styleTextView(button);
        button.setOnClickListener(this);
    }

    /**
     * Each group item's local value is parsed as a numeric id. Any item whose id is not in
     * filteredIds loses its rows by view id and has its view detached from its parent. For
     * example, with filteredIds [4, 9] and items holding 4, 7 and 9, only the view for 7 is
     * removed. The view must still be in formContainer, and its parent must be a LinearLayout.
     */
    private void removeUnlistedViews(FormItem item, List<Long> filteredIds) {
        List<FormItem> articleViews = FormItem.findSectionGroupItems(database,item.getSectionSpecId(), true);
        for (FormItem viewToCheck : articleViews) {
            long articleId = Long.valueOf(viewToCheck.getLocalValue());
            // if current view is not in qualified list, remove the view from the form
            if (!filteredIds.contains(articleId)) {
                FormItem.deleteItemsByInstanceView(database, viewToCheck.getViewId());
                int viewId = viewToCheck.getViewId();
                View view = formContainer.findViewById(viewId);
                ViewGroup layout = (LinearLayout) view.getParent();
                layout.removeView(view);
            }
        }
    }

    // Whether this form can be submitted for approval
    private boolean canSubmitForApproval() {
        // Each check below can veto: no mapping, a disabled mapping, no approval, a missing
        // manager when the approval needs one, a disabled action, or a stored form that no longer
        // exists. Only when all pass is true returned, except in the unsubmitted case checked
        // later.
        FormSpec2 mapping = WorkFlowSpecDao.getInstance(getApplicationContext()).getByFormSpecUniqueId(formUuid);
        if (mapping == null) {
            return false;
        }
        if (!mapping.isEnabled()) {
            return false;
        }
        Long managerId = EmployeeDao.getInstance(getApplicationContext()).getManagerId(settingsStore.getEmployeeId());
        FormSpec2 approval = WorkFlowSpecDao.getInstance(getApplicationContext()).getByFormSpecUniqueId(formUuid);
        if (approval == null) {
            return false;
        }
        // A manager id equal to 0 is treated as having no manager, which blocks only approvals
        // that require one.
        if (AppUtils.isEqual(managerId, 0L) && approval.requiresManager()) {
            return false;
        }
        if (actionSpecId2 != null && !WorkActionSpecDao.getInstance(getApplicationContext()).hasValidState(actionSpecId2)) {
            return false;
        }
        if (localFormId != null) {
            Form form = FormRepository.getInstance(getApplicationContext()).getForm(localFormId);
            if (form == null) {
                return false;
            }
            // An unsubmitted, unlocked form under an action passes only if its workflow status row
            // exists with status id -1. Submitted or locked forms, and forms not under an action,
            // fall through to true.
            if (!form.isSubmitted() && !form.isLocked() && actionSpecId2 != null) {
                WorkFlowStatus status = WorkFlowStatusDao.getInstance(getApplicationContext()).findByLocalFormIdFromDefaultDb(localFormId);
                return status != null && status.getStatusId().longValue() == -1L;
            }
        }
        return true;
    }

    /**
     * Returns null for a form never stored, and otherwise reads the status row inside the caller's
     * transaction so it sees uncommitted writes.
     */
    private WorkFlowStatus getFormRecord(DatabaseWrapper dbTransaction) {
        if (this.localFormId == null)
            return null;
        return WorkFlowStatusDao.getInstance(this.getApplicationContext()).findByLocalFormId(dbTransaction,this.localFormId);
    }

    private void applyRuleSet(Long localFormId, String article) {
        // Load the Map of Field Specs mapped to their ids
        HashMap<Integer,String> articles = promotionFormSpecDao.getFieldSpecMap(article,1);

        if (articles.size() > 0) {
            Long fixId = lookupId(articles.get(7));
            // When the name does not resolve, 0 is passed to the record loader.
            long fi = (fixId != null) ? (fixId.longValue()) : 0;
            List<StringFieldsHolder> configuredValues = FormItem.loadRecordsByMappedIds7To9(articles,database,fi);

            FormItem articleItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,articles.get(2),null);
            FormItem remoteIdItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,articles.get(3),null);
            // If both article and remote id have values, select rows matching the article, which are
            // mapped to the remote id.
            if ((articleItem != null) && (remoteIdItem != null) &&
                    (articleItem.getLocalValue()) != null && (remoteIdItem.getRemoteValue()) != null) {
                // Filtering happens only when both items hold values and configured records exist;
                // otherwise the form is left as it is.
                if (configuredValues != null && configuredValues.size() > 0) {
                    List<Long> filteredIds = AppUtils.filterArticleIdsForForm(
                            localFormId, article, articleItem.getLocalValue(),
                            remoteIdItem.getRemoteValue(),
                            configuredValues);
                    // if filtered ids list is not empty, remove content from view elements
                    // which aren't present in filtered list
                    if (filteredIds != null && filteredIds.size() > 0) {
                        deleteStaleFormEntries(filteredIds);
                    } else {
                        // we got nothing in filtered list, remove any item present in the form
                        List<FormItem> items = FormItem.getSectionHeaders(database,lookupId(articles.get(4)));
                        for (FormItem item : items) {
                            removeChildFields(item);
                        }
                    }
                }
            }
        }

    }

    /**
     * The success toast always appears first. An online form in an offline build stops there, so
     * handleAfterSave is not reached on that path.
     */
    private void afterFormSaved(Boolean saveResult) {
        Toast.makeText(this, formLabel + " saved successfully.", Toast.LENGTH_LONG).show();
        if (onlineForm) {
            if (AppUtils.isOfflineBuild()) {
                Toast.makeText(this, "In this build you can't sync online form", Toast.LENGTH_LONG).show();
                return;
            }
            // The sync source tells the sync service that this run comes from an online form.
            AppUtils.startSync(getApplicationContext(), Boolean.FALSE, Boolean.TRUE, "OnlineFormInAdvFormAct");
            List<String> customerIds = new ArrayList<>();
            // Only items of type 25 that hold a local value are considered. Each entity is cast to
            // Customer, and its id is kept only when its status matches 1.
            for (FormItem item : FormItem.getSectionItemsByType(database, 25)) {
                if (item.hasLocalValue()) {
                    EntityRecord entity = EntityDao.getInstance(this).getEntity(Long.parseLong(item.getLocalValue()));
                    if (AppUtils.matchesStatus(1, entity.getStatus())) {
                        customerIds.add(item.getLocalValue());
                    }
                }
            }
            // For example, ids "12" and "40" join to "12,40", while an empty list gives null
            // instead of an empty string.
            String joinedIds = customerIds.size() > 0 ? TextUtils.join(",", customerIds) : null;
            // The commit screen returns through request code 16, and the locally stored form id
            // must be non-null by this point because it is unboxed.
            startActivityForResult(OnlineFormCommitActivity.createIntent(this, localFormId.longValue(), joinedIds), 16);
        } else {
            handleAfterSave(saveResult);
        }
    }

    /**
     * The printer model is matched case-insensitively. Two models receive the prepared byte
     * content, a third receives the lines list as a Serializable, an empty model asks the user to
     * pick one in Settings, and any other name gets an unsupported-model message.
     */
    private void printForm(String printerModel, List<AppUtils.PrintLine> lines, byte[] content) {
        if ("Evolute".equalsIgnoreCase(printerModel)) {
            Intent intent = new Intent(this, EvolutePrintActivity.class);
            intent.putExtra("title", formSpecDao.getFormTitle(formId));
            intent.putExtra("content", content);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if ("Maesteros".equalsIgnoreCase(printerModel)) {
            Intent intent = new Intent(this, MaesterosPrintActivity.class);
            intent.putExtra("title", formSpecDao.getFormTitle(formId));
            intent.putExtra("content", content);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if ("Rongta".equalsIgnoreCase(printerModel)) {
            Intent intent = new Intent(this, RongtaPrintActivity.class);
            intent.putExtra("title", formSpecDao.getFormTitle(formId));
            intent.putExtra("content", (Serializable) lines);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if (TextUtils.isEmpty(printerModel)) {
            Toast.makeText(this, "Please select printer and its model from Settings.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    "The printer model '" + printerModel + " is not supported yet. Please contact technical support.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless the form spec unique id matches the one fixed id checked below, ignoring
     * case.
     */
    private void applyServiceFilter(String article) {
        Long fixId = lookupId("45fa6a04-68fa-42bf-89c3-a8f8a5847a38");
        if(formUuid.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")){
            // Load the Map of Field Specs mapped to their ids
            long fi = (fixId != null) ? (fixId.longValue()) : 0;
            List<StringFieldsHolder> configuredValues = FormItem.loadRecordsByFixedIdSetC(database,fi);

            FormItem articleItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,"ad966d7d-279c-495a-ae7a-51eef22f82bd",null);
            FormItem remoteIdItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,"61a87dfa-2af2-453a-9b80-b55f0632de3e",null);
            // If both article and remote id have values, select rows matching the article, which are
            // mapped to the remote id.
            FormItem articleItem2 = FormItem.findItemBySelector(database,articleItem.getSelector(),null);
            FormItem remoteIdItem2 = FormItem.findItemBySelector(database,remoteIdItem.getSelector(),null);
            if ((articleItem2 != null) && (remoteIdItem2 != null) &&
                    (articleItem2.getLocalValue()) != null && (remoteIdItem2.getRemoteValue()) != null) {
                if (configuredValues != null && configuredValues.size() > 0) {
                    List<Long> filteredIds = AppUtils.filterArticleIds(
                            article, articleItem2.getLocalValue(),
                            remoteIdItem2.getRemoteValue(),
                            configuredValues);
                    // if filtered ids list is not empty, remove content from view elements
                    // which aren't present in filtered list
                    if (filteredIds != null && filteredIds.size() > 0) {
                        pruneServiceItems(filteredIds);
                    } else {
                        // we got nothing in filtered list, remove any item present in the form
                        List<FormItem> items = FormItem.getSectionHeaders(database,lookupId("c1436ab4-663f-4bad-b359-8b2f1ce0289f"));
                        for (FormItem item : items) {
                            removeChildFields(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * The view ids of the section's group rows are joined into a comma list, for example 101 and
     * 102 give "101,102", or an empty string if there are none. That list is excluded from the
     * instance query so only the repeated rows are examined. A row is deleted by instance view id
     * when its parsed local value is not allowed, and a non-numeric local value throws
     * NumberFormatException.
     */
    private void pruneServiceItems(List<Long> filteredIds) {
        // Collect the view ids of the existing group rows
        List<FormItem> groups = FormItem.findSectionGroupItems(database,lookupId("c1436ab4-663f-4bad-b359-8b2f1ce0289f"), true);
        List<Integer> doExcludeViewIds = new ArrayList<>();
        for (FormItem group : groups) {
            doExcludeViewIds.add(group.getViewId());
        }
        String doExcludeIds = "";
        if (doExcludeViewIds.size() > 0) {
            doExcludeIds = TextUtils.join(",", doExcludeViewIds);
        }
        List<FormItem> services = FormItem.findInstanceItems(database,lookupId("c1436ab4-663f-4bad-b359-8b2f1ce0289f"),
                "c1436ab4-663f-4bad-b359-8b2f1ce0289f", doExcludeIds);
        for (int i = 0; i < services.size(); ++i) {
            if (!filteredIds.contains(Long.parseLong(services.get(i).getLocalValue()))) {
                FormItem.deleteItemsByInstanceView(database, services.get(i).getInstanceViewId());
            }
        }
    }

    /**
     * Works on the same section id as pruneDiscountItems with the same exclude-then-delete steps:
     * group view ids are excluded, and rows whose parsed id is not in filteredIds are removed.
     */
    private void pruneFilterItems(List<Long> filteredIds) {
        // Load ids of all discounts
        List<FormItem> groups = FormItem.findSectionGroupItems(database,lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"), true);
        List<Integer> doExcludeViewIds = new ArrayList<>();
        for (FormItem group : groups) {
            doExcludeViewIds.add(group.getViewId());
        }
        String doExcludeIds = "";
        if (doExcludeViewIds.size() > 0) {
            doExcludeIds = TextUtils.join(",", doExcludeViewIds);
        }
        List<FormItem> discounts = FormItem.findInstanceItems(database,lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"),
                "62fc7cbe-b347-4c15-9ea8-45b0879e74c5", doExcludeIds);
        for (int i = 0; i < discounts.size(); ++i) {
            if (!filteredIds.contains(Long.parseLong(discounts.get(i).getLocalValue()))) {
                FormItem.deleteItemsByInstanceView(database, discounts.get(i).getInstanceViewId());
            }
        }
    }

    /**
     * Deletes only database rows by instance view id and leaves any on-screen views alone, unlike
     * removeUnlistedViews.
     */
    private void pruneDiscountItems(List<Long> filteredIds) {
        // Load ids of all discounts
        List<FormItem> groups = FormItem.findSectionGroupItems(database,lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"), true);
        List<Integer> doExcludeViewIds = new ArrayList<>();
        for (FormItem group : groups) {
            doExcludeViewIds.add(group.getViewId());
        }
        String doExcludeIds = "";
        if (doExcludeViewIds.size() > 0) {
            doExcludeIds = TextUtils.join(",", doExcludeViewIds);
        }
        List<FormItem> discounts = FormItem.findInstanceItems(database,lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"),
                "62fc7cbe-b347-4c15-9ea8-45b0879e74c5", doExcludeIds);
        for (int i = 0; i < discounts.size(); ++i) {
            if (!filteredIds.contains(Long.parseLong(discounts.get(i).getLocalValue()))) {
                FormItem.deleteItemsByInstanceView(database, discounts.get(i).getInstanceViewId());
            }
        }
    }

    /**
     * The discount records come from a fixed-id loader, and 0 is used when that id's name does not
     * resolve.
     */
    private void applyDiscountFilter(String article) {
        Long fixId = lookupId("317fdc09-152f-411c-af6c-125f9137e38d");

        // Load the Map of Field Specs mapped to their ids
        long fi = (fixId != null) ? (fixId.longValue()) : 0;
        List<StringFieldsHolder> configuredValues = FormItem.loadRecordsByFixedIdSetF(database,fi);

        // The article and remote-id items are located by selectors built from formatLimitedText
        // with "Discount Filter", the form spec unique id and the values 7 and 3.
        FormItem articleItem = FormItem.findItemBySelector(database,formatLimitedText(
                "Discount Filter", formUuid, 7, 1),null);
        FormItem remoteIdItem = FormItem.findItemBySelector(database,formatLimitedText(
                "Discount Filter", formUuid, 3, 1),null);

        // If both article and remote id have values, select rows matching the article, which are
        // mapped to the remote id.
        if ((articleItem != null) && (remoteIdItem != null) &&
                (articleItem.getLocalValue() != null) && (remoteIdItem.getRemoteValue()) != null) {
            if (configuredValues != null && configuredValues.size() > 0) {
                List<Long> filteredIds = AppUtils.filterArticleIds(
                        article, articleItem.getLocalValue(),
                        remoteIdItem.getRemoteValue(), configuredValues);
                // if filtered ids list is not empty, remove content from view elements
                // which aren't present in filtered list
                if (filteredIds != null && filteredIds.size() > 0) {
                    pruneDiscountItems(filteredIds);
                } else {
                    // we got nothing in filtered list, remove any item present in the form
                    List<FormItem> items = FormItem.getSectionHeaders(database,lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"));
                    for (FormItem item : items) {
                        removeChildFields(item);
                    }
                }
            }
        }
    }

    /**
     * Nothing starts unless there is both an enabled follow-up and a work spec id for this form
     * spec. The parent action and local work ids go along so the follow-up work can be linked
     * back, and the result returns with request code 15.
     */
    private void openFollowupWork(Form form, boolean canFormWorkFlowStatus) {
        WorkSpecFormSpecFollowUpDao followUpDao = WorkSpecFormSpecFollowUpDao.getInstance(this.getApplicationContext());
        WorkSpecFormSpecFollowUpDto followUpDto = followUpDao.getEnabledFollowUp(this.formUuid);
        Long workSpecId = followUpDao.getWorkSpecId(this.formUuid);
        if (followUpDto != null && workSpecId != null) {

            Intent intent = new Intent(this, FollowupWorkActivity.class);
            intent.putExtra("canFormWorkFlowStatus", canFormWorkFlowStatus);
            intent.putExtra("editMode", true);
            intent.putExtra("workSpecId", workSpecId);
            intent.putExtra("form", form);
            intent.putExtra("parentActionSpecId", actionSpecId2);
            intent.putExtra("parentLocalWorkId", localWorkId);
            startActivityForResult(intent, 15);
        }
    }

    /**
     * Only the job type, the form and the workflow flag are always sent. The customer, date, title
     * and description extras are added only when their items exist and hold values, and the
     * customer value is parsed as a long, so it must be numeric.
     */
    private void openFollowUpJob(Form form, boolean canFormWorkFlowStatus) {
        JobDto jobDto = FormFollowUpSpecDao.getInstance(getApplicationContext()).getByFormSpecId(formUuid);
        if (jobDto != null) {
            Intent intent = new Intent(this, FollowUpJobActivity.class);
            intent.putExtra("jobType", jobDto.getJobType());
            FormItem customerItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,jobDto.getCustomerFieldSpecUniqueId(),null);
            if(customerItem != null && customerItem.hasLocalValue()) {
                intent.putExtra("customer", Long.parseLong(customerItem.getLocalValue()));
            }
            FormItem dateItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,jobDto.getDateFieldSpecUniqueId(),null);
            if(dateItem != null && dateItem.hasRemoteValue()) {
                intent.putExtra("date", dateItem.getRemoteValue());
            }
            FormItem jtitle = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,jobDto.getJobTitle(),null);
            if(jtitle != null && jtitle.hasRemoteValue()) {
                intent.putExtra("title", jtitle.getRemoteValue());
            }
            FormItem jDescription = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,jobDto.getJobDescription(),null);
            if(jDescription != null && jDescription.hasRemoteValue()) {
                intent.putExtra("description", jDescription.getRemoteValue());
            }
            intent.putExtra("canFormWorkFlowStatus", canFormWorkFlowStatus);
            intent.putExtra("form", form);
            startActivityForResult(intent, 14);
        }
    }

    /**
     * Returns true when there are no rows. Otherwise it resolves the product price master and the
     * type id (0 when missing) to get the entity field specs for that type.
     */
    private boolean recalculateFields(StockFilterDao helper, String typeName, List<StringFieldsHolder> fieldValues,
                                      StringBuilder err) {
        HashMap<Integer, Long> entityFields = null;
        String productPrice;
        if (fieldValues != null && fieldValues.size() >= 0) {
            productPrice = promotionDiscountStore.getProductPriceMaster(formUuid);
            Long typeId = promotionDiscountStore.getTypeExtra(formId, productPrice);
            typeId = (typeId != null) ? typeId : 0L;
            entityFields = promotionDiscountStore.getEntityFieldSpecs(typeId, 3);
            boolean success = true;

            // recalculate the amount of every row whose stored value differs from the current one
            for (StringFieldsHolder instanceFieldValues : fieldValues) {
                // Rows missing any of the first three texts are skipped and do not count against
                // success.
                if (instanceFieldValues.getSecondText() != null && instanceFieldValues.getFirstText() != null && instanceFieldValues.getThirdText() != null) {
                    if (entityFields.size() > 0) {
                        // The entity id comes from the row's first text, and the field is
                        // entity-field key 15; the lookup result is the row's current product
                        // type.
                        String productType = entityFieldDao.getLocalValueByFieldAndEntity(entityFields.get(15), Long.parseLong(instanceFieldValues.getFirstText()));
                        // The fourth text is always overwritten, and a null lookup is stored as
                        // the literal text "null" because of the string concatenation.
                        instanceFieldValues.setFourthText("" + productType);
                        // Recalculation runs only when the looked-up type differs from the stored
                        // third text. For example, stored "A" and current "B" recompute the row,
                        // while "A" and "A" leave it alone.
                        if (productType != null && !productType.equals(instanceFieldValues.getThirdText())) {
                            // computeLineAmount is evaluated before the && so every changed row is
                            // recomputed even after an earlier failure, while success still keeps
                            // any false.
                            success = computeLineAmount(entityFields, false, instanceFieldValues, productType, err) && success;
                        }
                    }
                }
            }
            return success;
        }
        return true; //no error
    }

    /**
     * Builds a map from form item to printable text for every item that has a selector, then hands
     * it with the resolved display name and type to buildPrintOutput.
     */
    private void buildReceiptData(String type, String displayName) {
        HashMap<FormItem, String> template = new HashMap<>();
        Form form = formRepository.getForm(localFormId);
        if (form != null) {
            // Placeholders in the display name are replaced only when the form exists; otherwise
            // the name is used as passed in.
            displayName = replacePlaceholders(displayName, form);
        }
        List<FormItem> items = FormItem.getFieldsAndGroups(database);
        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
        for (FormItem item : items
        ) {
            if (!TextUtils.isEmpty(item.getSelector())) {
                String displayValue = item.getDisplayValue();
                // Types 7, 15 and 14 keep a local id, which is parsed with Long.parseLong (throws
                // on non-numeric text) and swapped for the customer, employee or entity name.
                if (item.getType() == 7) {
                    if (!TextUtils.isEmpty(item.getLocalValue())) {
                        displayValue = customerRepository.getCustomerName(Long.parseLong(item.getLocalValue()));

                    }
                } else if (item.getType() == 15) {
                    if (!TextUtils.isEmpty(item.getLocalValue())) {
                        displayValue = employeeDao.getEmployeeName(Long.parseLong(item.getLocalValue()));

                    }
                } else if (item.getType() == 14) {
                    if (!TextUtils.isEmpty(item.getLocalValue())) {
                        displayValue = entityDao.getEntityName(Long.parseLong(item.getLocalValue()));

                    }
                } else if (item.getType() == 19) {
                    // Type 19 keeps its remote value as a date string, which is parsed and
                    // reformatted with the app's date format.
                    if (!TextUtils.isEmpty(item.getRemoteValue())) {
                        Date date = DateUtils2.parseDate(item.getRemoteValue());
                        displayValue = AppUtils.getDateFormat(context).format(date);
                    }
                }
                // A null value becomes an empty string and so never gets the number prefix below.
                if (displayValue == null) {
                    displayValue = "";
                } else {
                    // Types 2 and 16 get a marker prefix unless the type is the one compared here,
                    // e.g. "12.5" becomes "{number},12.5".
                    if (item.getType() == 2 || item.getType() == 16) {
                        if (!"Rongta".equalsIgnoreCase(type)) {
                            displayValue = "{number}," + displayValue;
                        }
                    }
                }
                // The display value is used for every other receipt type and for items with a
                // section spec; only section-less items of the special type take the branch below.
                if (!"Rongta".equalsIgnoreCase(type) || item.hasSectionSpec()) {
                    template.put(item, displayValue);
                } else {
                    // Rongta printers take image fields by their local path
                    if (item.getType() == 13 || item.getType() == 12) {
                        template.put(item, item.getLocalValue());
                    } else {
                        template.put(item, displayValue);
                    }
                }
            }
        }

        buildPrintOutput(template, displayName, type);
    }

    /**
     * Stores calculation result i as a new local, selected entity record under the child spec id,
     * then inserts assignments for fieldIdMapping keys 13, 19, 5 and 25 every time, and for keys
     * 20, 16 and 2 only when a value is found; every insert goes through dbWrapper.
     */
    private void saveFieldValues(Long parentRecordId, HashMap<Integer, Long> fieldIdMapping, HashMap<Integer,
            Long> fieldIdMapping2, String selector, List<StringFieldsHolder> calculationResults, String childFieldUniqueId, int i, DatabaseWrapper dbWrapper, HashMap<Integer, Long> uomFieldMapping) {
        AssignmentRecord fieldValueRecord;
        String idOrCode;
        Long entityId = Long.parseLong(calculationResults.get(i).getFirstText());
        // The entity id from the result can be remapped: when a code exists, findEntityId looks it
        // up by selector, code and line number, and the original id is used again when that lookup
        // gives null.
        idOrCode = entityFieldDao.getEntityCode(fieldIdMapping2, false, String.valueOf(entityId));
        if (idOrCode != null) {
            Long id = entityFieldDao.findEntityId(fieldIdMapping2, selector, idOrCode, calculationResults.get(i).getFourthText());
            if (id == null) {
                id = Long.parseLong(calculationResults.get(i).getFirstText());
            }
            entityId = id;
        }
        EntityRecord entityRecord = new EntityRecord();
        entityRecord.setId(null);
        entityRecord.setEntitySpecId(Long.parseLong(childFieldUniqueId));
        entityRecord.setParentRecordId(parentRecordId);
        entityRecord.setDeleted(false);
        entityRecord.setStatus(0);
        entityRecord.setLocal(true);
        // The name comes from the remapped entity id, so the record and the key-13 assignment
        // refer to the same entity.
        entityRecord.setName(entityDao.getEntityName(entityId));
        entityRecord.setSelected(true);

        entityDao.saveEntityRecord(entityRecord, dbWrapper, null);

        fieldValueRecord = new AssignmentRecord();
        fieldValueRecord.setRecordId(parentRecordId);
        // Section id and section instance id are both set to the current instance id, read after
        // the entity record insert.
        fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
        fieldValueRecord.setFieldSpecId(fieldIdMapping.get(13));
        fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
        fieldValueRecord.setLocalValue("" + entityId);
        entityFieldDao.insertAssignment(fieldValueRecord, dbWrapper);

        fieldValueRecord = new AssignmentRecord();
        fieldValueRecord.setRecordId(parentRecordId);
        fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
        fieldValueRecord.setFieldSpecId(fieldIdMapping.get(19));
        fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
        // The amount is written with two decimals, e.g. 12.345 becomes "12.35"; String.format uses
        // the default locale, so the decimal separator follows the device.
        fieldValueRecord.setRemoteValue(String.format(Locale.US, "%.2f", Double.parseDouble(calculationResults.get(i).getThirdText())));
        entityFieldDao.insertAssignment(fieldValueRecord, dbWrapper);

        fieldValueRecord = new AssignmentRecord();
        fieldValueRecord.setRecordId(parentRecordId);
        fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
        fieldValueRecord.setFieldSpecId(fieldIdMapping.get(5));
        fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
        // Local value is the server id found for the child spec id; the remote value keeps the
        // child spec id text itself.
        fieldValueRecord.setLocalValue("" + employeeDao.getRemoteId(Long.parseLong(childFieldUniqueId)));
        fieldValueRecord.setRemoteValue(childFieldUniqueId);
        entityFieldDao.insertAssignment(fieldValueRecord, dbWrapper);

        fieldValueRecord = new AssignmentRecord();
        fieldValueRecord.setRecordId(parentRecordId);
        fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
        fieldValueRecord.setFieldSpecId(fieldIdMapping.get(25));
        fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
        fieldValueRecord.setLocalValue("" + Long.valueOf(calculationResults.get(i).getFourthText()));
        entityFieldDao.insertAssignment(fieldValueRecord, dbWrapper);

        // A date assignment (key 20) is added only when the parent record yields a non-empty date.
        String date = entityFieldDao.getDateValue(parentRecordId, fieldIdMapping);
        if (!TextUtils.isEmpty(date)) {
            fieldValueRecord = new AssignmentRecord();
            fieldValueRecord.setRecordId(parentRecordId);
            fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
            fieldValueRecord.setFieldSpecId(fieldIdMapping.get(20));
            fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
            fieldValueRecord.setRemoteValue(date);
            entityFieldDao.insertAssignment(fieldValueRecord, dbWrapper);
        }

        // The comment is looked up with the field id under key 16 of fieldIdMapping2 and the
        // remapped entity id.
        String comment = entityFieldDao.getCommentValue(fieldIdMapping2.get(16), String.valueOf(entityId));
        if (comment != null) {
            fieldValueRecord = new AssignmentRecord();
            fieldValueRecord.setRecordId(parentRecordId);
            fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
            fieldValueRecord.setFieldSpecId(fieldIdMapping.get(16));
            fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
            fieldValueRecord.setRemoteValue(comment);
            entityFieldDao.insertAssignment(fieldValueRecord, dbWrapper);
        }

        // The unit value, if any, is stored under key 2 of fieldIdMapping.
        String uom = entityFieldDao.getUomValue(uomFieldMapping, fieldIdMapping2, false, String.valueOf(entityId));
        if (uom != null) {
            fieldValueRecord = new AssignmentRecord();
            fieldValueRecord.setRecordId(parentRecordId);
            fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
            fieldValueRecord.setFieldSpecId(fieldIdMapping.get(2));
            fieldValueRecord.setLocalEntityId(entityDao.getLastEntityId());
            fieldValueRecord.setRemoteValue(uom);
            entityFieldDao.insertAssignment(fieldValueRecord, dbWrapper);
        }
    }

    /**
     * Acts only for the one form uuid compared below; the id resolved by name defaults to 0 when
     * the lookup returns null.
     */
    private void applyMatchedFields(String operator) {
        long aFixedIdSetG = 0;
        Long idByName = lookupId("317fdc09-152f-411c-af6c-125f9137e38d");
        if (idByName != null) {
            aFixedIdSetG = idByName;
        }

        if (formUuid.equalsIgnoreCase("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {


            String op21Field = "ad966d7d-279c-495a-ae7a-51eef22f82bd";
            String op22Field = "61a87dfa-2af2-453a-9b80-b55f0632de3e";
            List<StringFieldsHolder> fixedIdSetG = FormItem.loadRecordsByFixedIdSetG(database, aFixedIdSetG);
            // The two fields are found by unique id, and their selectors are then used to fetch
            // the items that hold the match value (local) and the filter value (remote).
            FormItem formItem21 = FormItem.findItemByFieldUniqueIdOrInstance(database, op21Field, null);
            FormItem formItem22 = FormItem.findItemByFieldUniqueIdOrInstance(database, op22Field, null);

            FormItem matchFormItem = FormItem.findItemBySelector(database, formItem21.getSelector(), null);
            FormItem filterFormItem = FormItem.findItemBySelector(database, formItem22.getSelector(), null);


            // All items, both values and a non-empty record list are required; otherwise the form
            // is left unchanged.
            if (matchFormItem != null && filterFormItem != null && matchFormItem.getLocalValue() != null && filterFormItem.getRemoteValue() != null && fixedIdSetG != null && fixedIdSetG.size() > 0) {
                List<Long> matchedId = AppUtils.findMatchingIds(operator, matchFormItem.getLocalValue(), filterFormItem.getRemoteValue(), fixedIdSetG);
                // Matching ids go to pruneFilterItems; an empty or null result clears the section
                // instead.
                if (matchedId != null && matchedId.size() > 0) {
                    pruneFilterItems(matchedId);
                } else {
                    // nothing matched: drop the child fields of every item in the section
                    for (FormItem item : FormItem.getSectionHeaders(database, lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"))) {
                        removeChildFields(item);
                    }
                }
            }
        }
    }

    /**
     * For every instance of the item's section spec, deletes the stored items for its view id and
     * removes that view from its parent, which must be a LinearLayout or the cast throws.
     */
    private void removeChildFields(FormItem item) {
        List<FormItem> formItems = FormItem.findSectionGroupItems(database, item.getSectionSpecId(), true);
        for (FormItem formItem : formItems
        ) {
            FormItem.deleteItemsByInstanceView(database, formItem.getViewId());
            View view = formContainer.findViewById(formItem.getViewId());
            LinearLayout parent = (LinearLayout) view.getParent();
            parent.removeView(view);
        }
    }

    /**
     * Returns false once any stock conversion has returned false; later mismatches are still
     * converted but cannot turn the result back to true, e.g. results giving true, false, true
     * return false. A null list returns true.
     */
    private boolean updateFieldValues(String selector, List<StringFieldsHolder> calculationResults, StringBuilder displayName) {
        boolean panaltyCheck = true;
        if (calculationResults == null || calculationResults.size() < 0) {
            return true;
        }
        boolean advancedProductMode = false;

        // Only the first two selectors switch on advanced mode; the other two branches keep the
        // default false.
        if ((selector.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")
                || selector.equalsIgnoreCase("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")
        )) {
            advancedProductMode = true;
        } else if (selector.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307")) {
            advancedProductMode = false;
        } else if (selector.equalsIgnoreCase("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
            advancedProductMode = false;
        }

        for (StringFieldsHolder calculationResult : calculationResults
        ) {
            // Results missing amount, entity id or stock quantity are skipped and keep their
            // current stock unset.
            if (calculationResult.getThirdText() != null && calculationResult.getFirstText() != null
                    && calculationResult.getSecondText() != null) {

                // Advanced mode reads the advanced remaining-quantity column; otherwise the plain
                // one.
                String qtyStr = entityFieldDao.getRemainingQuantity(advancedProductMode ? EffortProvider.ColumnIds.MobileAdvancedRemainingQuantity : EffortProvider.ColumnIds.MobileRemainingQuantity, Long.parseLong(calculationResult.getFirstText()));
                // String concatenation stores the text "null" when no quantity is found.
                calculationResult.setFourthText("" + qtyStr);
                if (qtyStr != null) {
                    // Comparison is on text, so "5" and "5.0" count as different and trigger a
                    // conversion.
                    if (!qtyStr.equals(calculationResult.getSecondText())) {
                        if (panaltyCheck) {
                            panaltyCheck = convertStockQuantity(advancedProductMode, calculationResult, qtyStr, displayName);
                        } else {
                            convertStockQuantity(advancedProductMode, calculationResult, qtyStr, displayName);
                        }
                    }
                }

            }
        }
        return panaltyCheck;
    }

    /**
     * Returns true when location capture was started: first if the captureLocationInFormUpdate
     * setting is on, else for a pending discard or the three fill and new-form action modes.
     */
    private boolean captureLocationIfNeeded(boolean continueLater) {
        if (SettingsStore.getInstance(getApplicationContext()).getBoolean("captureLocationInFormUpdate", false)) {
            startLocationCapture(continueLater);
            return true;
        } else if (discardPending || actionMode == FormAction.FILL_ACTION_FORM || actionMode == FormAction.NEW_FORM || actionMode == FormAction.FILL_CUSTOMER_FORM) {
            startLocationCapture(continueLater);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces every tag named by the item's selector in the template with prefix and value text,
     * and returns the rewritten template.
     */
    public static String fillTemplateTags(String reportTemplate, FormItem formItem, LinkedHashMap<AppUtils.PrintLine, Boolean> inInputValid, HashMap<FormItem, String> formFieldLocalValues, String type) {
        // Pipes already in the template become "{pipe}", so they stay apart from the " | "
        // separators this method inserts.
        reportTemplate = reportTemplate.replace("|", "{pipe}");
        String prefix;
        StringBuilder reportString = new StringBuilder(reportTemplate);
        String value = "";
        int start = 0;
        int end = 0;
        //select the sections based upon selectors
        Element doc = null;
        // Matches "<selector>" or "<selector attrs>", e.g. "<qty>" and "<qty prefix=Qty:
        // skip=yes>"; the selector goes into the regex unquoted.
        String patternTag = "(<" + formItem.getSelector() + ">" + "|" + "<" + formItem.getSelector() + " [^<]*>)";
        Pattern p = Pattern.compile(patternTag);
        Matcher matcher = p.matcher(reportString.toString());

        //while template with selector is found
        while (matcher.find()) {
            // The matched tag text is parsed with Jsoup, and the result decides whether the prefix
            // branch runs.
            doc = Jsoup.parse(matcher.group());
            String prefixHtml = doc.select("body").get(0).children().get(0).attributes().hasKey("prefix") ? "yes" : "no";
            if ("yes".equals(prefixHtml)) {
                StringBuilder template = new StringBuilder(matcher.group());
                String patternPrefix = "(prefix[^<]*>)";
                Pattern pattern2 = Pattern.compile(patternPrefix);
                Matcher matcher2 = pattern2.matcher(template.toString());
                // The prefix is the text after "="; text from "skip" on is cut first, e.g.
                // "prefix=Qty: skip=yes>" gives "Qty: ".
                if (matcher2.find()) {
                    prefix = matcher2.group();
                    if (prefix.contains("skip")) {
                        String[] prefix2 = prefix.split("skip", 2);
                        prefix = prefix2[0].split("=")[1];
                    } else
                        prefix = prefix.split("=")[1];
                } else {
                    // With no prefix text found, only the matched tag text is returned and the
                    // scan ends.
                    return template.toString();
                }
            } else {
                prefix = "";
            }
            value = formFieldLocalValues.get(formItem);
            // An empty value on a tag whose skip attribute is "yes" turns the tag into "{Skip
            // Line}".
            if ((value == null || value.isEmpty() || TextUtils.isEmpty(value)) && "yes".equalsIgnoreCase(doc.select("body").get(0).children().get(0).attributes().hasKey("skip") ? doc.select("body").get(0).children().get(0).attributes().get("skip") : "no")) {
                start = matcher.start();
                end = matcher.end();
                reportString.replace(start, end, "{Skip Line}");
            } else if ("Rongta".equalsIgnoreCase(type) && (formItem.getType() == 13 || formItem.getType() == 12)) {
                if (value != null) {
                    value = value.replace(" ", "{Image}");
                }
                prefix = prefix.replace(" ", "{prefix}");
                start = matcher.start();
                end = matcher.end();
                reportString.replace(start, end, "<F1000 prefix =" + prefix + " path" + (value != null ? "=" + value : "") + ">");

            } else {
                start = matcher.start();
                end = matcher.end();
                // Otherwise the tag becomes prefix plus " | " and the value, e.g. "Qty: " and "5"
                // give "Qty:  | 5"; a null value leaves only the prefix.
                reportString.replace(start, end, prefix + (value != null ? (" | " + value) : ""));
            }

            // Each replacement shifts offsets, so the search restarts over the new text and ends
            // once no selector tag remains.
            matcher = p.matcher(reportString.toString());
        }
        return reportString.toString();
    }

    /**
     * Opens a saved form by its local id in the given mode, as createOpenFormIntent does.
     */
    public static Intent createIntent(Context context, long localFormId, ViewMode mode) {
        return createOpenFormIntent(context, localFormId, mode);
    }

    /**
     * In EDIT mode the form's stored spec id is mapped to the current spec id and the action is
     * FILL_ACTION_FORM; in any other mode the stored spec id is used with OPEN_ACTION_FORM.
     */
    public static Intent createIntent(Context context, long localFormId, long specId, long taskRecordId, boolean isWorkCompleted, boolean fillAction, ViewMode mode, boolean isWorkDone, Long specformId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = 0;
        long formTaskId = FormRepository.getInstance(context.getApplicationContext()).getFormSpecId(localFormId);
        if (mode == ViewMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(formTaskId);
            intent.putExtra("action_mode", FormAction.FILL_ACTION_FORM);
        } else {
            formSpecId = formTaskId;
            intent.putExtra("action_mode", FormAction.OPEN_ACTION_FORM);
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("localWorkId", taskRecordId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("action_spec_id", specId);
        intent.putExtra("isWorkComplete", isWorkCompleted);
        intent.putExtra("allowEdit", fillAction);
        intent.putExtra("mode", mode);
        intent.putExtra("is_forced", isWorkDone);
        // The work spec extra is added only when an id is given.
        if (specformId != null) {
            intent.putExtra("work_spec_id", specformId);
        }

        return intent;
    }

    /**
     * The intent carries only the current spec id resolved from localFormId, the EDIT mode and the
     * given action, with no form id extra.
     */
    public static Intent createEditIntent(Context context, long localFormId, FormAction editFormAction) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", editFormAction);
        return intent;
    }

    /**
     * Same as createEditIntent, plus the work record id under "localWorkId".
     */
    public static Intent createEditIntentForWork(Context context, long localFormId, FormAction editFormAction, long taskRecordId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("localWorkId", taskRecordId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", editFormAction);
        return intent;
    }

    // Builds the local groups_ tables of grouped sections from the active user database
    private void copyDatabasesToGroups() {
        Context docContext = getApplicationContext();
        // All app databases live in the databases folder under the app data dir; listFiles returns
        // null if it cannot be listed, hence the check.
        String databasePath = docContext.getApplicationInfo().dataDir + "/databases/";
        File folder = new File(databasePath);
        // Starts from the path of the database named by the db_name resource; a .sqlite file whose
        // path contains the stored "activeDB" name replaces it, and the last match wins.
        String userDbName = docContext.getDatabasePath(docContext.getString(in.dorsanex.siemens.R.string.db_name)).getAbsolutePath();
        if (folder.listFiles() != null) {
            for (File eachFile : folder.listFiles()) {
                if (!eachFile.isDirectory() && eachFile.getName().endsWith(".sqlite")) {
                    // Every .sqlite file found is opened through DatabaseFactory2 while scanning.
                    DatabaseFactory2.openNamedDatabase(getApplicationContext(), eachFile.getPath());
                    SharedPreferences pref = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
                    String value = pref.getString("activeDB", "");
                    if (eachFile.getPath().contains(value)) {
                        userDbName = eachFile.getAbsolutePath();
                    }
                }
            }
        }


        // Each section spec with group-by categories gets its own table, built from the query that
        // EntityDao builds for the categories and a newly inserted record.
        List<SectionSpec> sectionSpecsForForm = SectionSpecDao.getInstance(getApplicationContext()).getSectionSpecsForForm(formId);
        for (SectionSpec sectionSpec : sectionSpecsForForm) {
            if (!TextUtils.isEmpty(sectionSpec.getGroupByCategories())) {
                // The user database is attached as "effort" and detached again after each table,
                // so the alias is free for the next section.
                database.execSQL("ATTACH DATABASE '" + userDbName + "' AS effort");
                Long entityRecordId = insertRecord(sectionSpec);
                EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
                String groupCategories = sectionSpec.getGroupByCategories();
                String groupTableName = "main.groups_" + sectionSpec.getSectionSpecId();
                String finalSelect;
                finalSelect = entityDao.buildGroupedEntityQuery(
                        groupCategories, entityRecordId);


                // The table is created in the main database as groups_ plus the section spec id;
                // SQLite raises an error if that table already exists.
                database.execSQL("CREATE TABLE " + groupTableName + " AS " + finalSelect);
                database.execSQL("DETACH DATABASE effort");
            }
        }
    }

    /**
     * Uses the row at index: its first text is parsed as an entity id, its second as an amount and
     * its fourth as an entity reference. Each of these is parsed, so a null or non-numeric text
     * throws NumberFormatException before or during the writes. Rows already saved by then are not
     * rolled back here.
     */
    private void saveFieldRecords(String fieldSpecId, List<StringFieldsHolder> field1Values, String empId, int index, DatabaseWrapper database) {
        Long intendedEntityId = Long.parseLong(field1Values.get(index).getFirstText());
        // When the starting entity has a field value, the entity matching that value and the
        // fourth text under fieldSpecId replaces it. With no match, the parsed first text is kept.
        String field4Value = entityFieldDao.getFieldValueForEntity(false,String.valueOf(intendedEntityId));
        if (field4Value != null) {
            Long entityId = entityFieldDao.findEntityIdByFieldPairForSpec(fieldSpecId, field4Value, field1Values.get(index).getFourthText());
            if (entityId == null) {
                entityId = Long.parseLong(field1Values.get(index).getFirstText());
            }

            intendedEntityId = entityId;

        }


        // The base record belongs to the employee, so empId must be numeric.
        final EntityRecord entityRecord = new EntityRecord();
        entityRecord.setRemoteId(null);
        entityRecord.setEntityId(Long.parseLong(empId));

        EffortProvider.ColumnIds columnIds = null;
        Long recordId = columnIds.recordIdColumn;
        entityRecord.setEntitySpecId(recordId);
        entityRecord.setDeleted(false);
        entityRecord.setStatus(0);
        entityRecord.setVisible(true);
        // The display value is the name of the resolved entity, not of the entity the row first
        // named.
        entityRecord.setName(entityDao.getEntityName(intendedEntityId));
        entityRecord.setActive(true);
        entityDao.saveEntityRecord(entityRecord, database,null);

        final AssignmentRecord assignmentRecord = new AssignmentRecord();
        // Every field row below reuses the same record id and entity type, which ties them to the
        // base record.
        assignmentRecord.setRecordId(recordId);
        assignmentRecord.setEntitySpecId(entityDao.getEntityTypeId());
        assignmentRecord.setFieldSpecId(columnIds.valueColumn);
        assignmentRecord.setEntitySpecId(entityDao.getEntityTypeId());
        // Stores the resolved entity id, so it can differ from the row's first text when the
        // lookup above matched.
        assignmentRecord.setValue(String.valueOf(intendedEntityId));
        entityFieldDao.saveEntityFieldWith(assignmentRecord, database);


        final AssignmentRecord amountRecord = new AssignmentRecord();
        amountRecord.setRecordId(recordId);
        amountRecord.setEntitySpecId(entityDao.getEntityTypeId());
        amountRecord.setFieldSpecId(columnIds.amountColumn);
        amountRecord.setEntitySpecId(entityDao.getEntityTypeId());
        // Formatting with two decimals uses the default locale. For example, a second text of
        // "12.5" becomes "12.50" where the decimal separator is a dot.
        amountRecord.setTextValue(String.format(Locale.US, "%.2f",Double.valueOf(field1Values.get(index).getSecondText())));
        entityFieldDao.saveEntityFieldWith(amountRecord, database);

        final AssignmentRecord empRecord = new AssignmentRecord();
        empRecord.setRecordId(recordId);
        empRecord.setEntitySpecId(entityDao.getEntityTypeId());
        empRecord.setFieldSpecId(columnIds.employeeColumn);
        empRecord.setEntitySpecId(entityDao.getEntityTypeId());
        // The value holds the employee's row id from employeeDao, while the text keeps the raw
        // empId.
        empRecord.setValue(""+employeeDao.getRowIdByEmpId(Long.parseLong(empId)));
        empRecord.setTextValue(empId);
        entityFieldDao.saveEntityFieldWith(empRecord, database);

        final AssignmentRecord entityRecord2 = new AssignmentRecord();
        entityRecord2.setRecordId(recordId);
        entityRecord2.setEntitySpecId(entityDao.getEntityTypeId());
        entityRecord2.setFieldSpecId(columnIds.entityColumn);
        entityRecord2.setEntitySpecId(entityDao.getEntityTypeId());
        // Parsing and re-concatenating normalises the number, so "007" is stored as "7".
        entityRecord2.setValue(""+Long.valueOf(field1Values.get(index).getFourthText()));
        entityFieldDao.saveEntityFieldWith(entityRecord2, database);

        String remarkValue = entityFieldDao.getDistinctRemoteValueForStock();

        // The remark row is written only when a non-empty value exists. A null or empty string
        // adds no row.
        if(!TextUtils.isEmpty(remarkValue)){
            final AssignmentRecord dateRecord = new AssignmentRecord();
            dateRecord.setRecordId(recordId);
            dateRecord.setEntitySpecId(entityDao.getEntityTypeId());
            dateRecord.setFieldSpecId(columnIds.remarkColumn);
            dateRecord.setEntitySpecId(entityDao.getEntityTypeId());
            dateRecord.setTextValue(remarkValue);
            entityFieldDao.saveEntityFieldWith(dateRecord, database);
        }

        String remoteValue = entityFieldDao.getRemoteValue(columnIds.remoteColumn,String.valueOf(intendedEntityId));
        // This row and the linked-value row below are optional and are added only when their
        // lookup returns non-null.
        if(remoteValue!=null){
            final AssignmentRecord assignmentRecord1 = new AssignmentRecord();
            assignmentRecord1.setRecordId(recordId);
            assignmentRecord1.setEntitySpecId(entityDao.getEntityTypeId());
            assignmentRecord1.setFieldSpecId(columnIds.remoteValueColumn);
            assignmentRecord1.setEntitySpecId(entityDao.getEntityTypeId());
            assignmentRecord1.setTextValue(remoteValue);
            entityFieldDao.saveEntityFieldWith(assignmentRecord1, database);
        }

        String linkedValue = entityFieldDao.getLinkedRemoteValueByFlag(false,String.valueOf(intendedEntityId));
        if(linkedValue!=null){
            final AssignmentRecord assignmentRecord1 = new AssignmentRecord();
            assignmentRecord1.setRecordId(recordId);
            assignmentRecord1.setEntitySpecId(entityDao.getEntityTypeId());
            assignmentRecord1.setFieldSpecId(columnIds.linkedValueColumn);
            assignmentRecord1.setEntitySpecId(entityDao.getEntityTypeId());
            assignmentRecord1.setTextValue(linkedValue);
            entityFieldDao.saveEntityFieldWith(assignmentRecord1, database);
        }


    }

    /**
     * Builds the printable text in two stages. First, field values replace tags in the template;
     * this produces an ordered list of lines, each flagged raw or not. Second, every non-raw line
     * is parsed for section markup into printer bytes. The printer model, the template contents
     * and the settings decide which branch each step takes.
     */
    private void printForm() {
        String printerModel = preferences.getString("printerModel");

        String printTemplate = formSpecDao.getPrintTemplate(formId);

        // Templates containing "prefix" or "skip" go wholly to buildReceiptData. The
        // empty-template and printer-setting checks below are then not reached.
        if (printTemplate.contains("prefix") || printTemplate.contains("skip")) {
            buildReceiptData(printerModel,printTemplate);
            return;
        }

        if(TextUtils.isEmpty(printTemplate)){
            Toast.makeText(this, "Cannot print because mobile print template is empty. Please specify it in the web panel.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Both the printer name and the model must be set. Either being empty stops printing with
        // a message.
        if (TextUtils.isEmpty(preferences.getString("printerName")) || TextUtils.isEmpty(preferences.getString("printerModel"))) {
            Toast.makeText(this, "Please try again after choosing a printer and its model in the Settings screen.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Placeholders are filled from the stored form first, before the per-field tag replacement
        // below.
        String template = replacePlaceholders(printTemplate, formRepository.getForm(localFormId));

        List<AppUtils.PrintLine> printParts = new ArrayList<>();
        // The insertion order of this map is the print order. A true value marks a line printed as
        // plain text instead of being rendered to bytes.
        Map<AppUtils.PrintLine, Boolean> lines = new LinkedHashMap<>();
        Set<String> processedFields = new HashSet<>();
        byte[] textInBytes = null;

        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());

        List<FormItem> fields;
        String fieldValue;
        // Repeats the full substitution pass while containsTag still reports tags, given the
        // selectors already split out into separate lines.
        do {
            fields = FormItem.getFieldsAndGroups(database);
            for (FormItem field : fields) {
                // Fields without a selector have no tag in the template and are skipped.
                if (TextUtils.isEmpty(field.getSelector())) {
                    continue;
                }

                fieldValue = field.getDisplayValue();
                // For these types the stored local value is an id, and its name from the matching
                // repository is printed instead of the display value. An empty local value keeps
                // the display value.
                if (field.getType() == 7) {
                    if(!TextUtils.isEmpty(field.getLocalValue())){
                        fieldValue = customerRepository.getCustomerNameById(Long.parseLong(field.getLocalValue()));
                    }
                }
                else if (field.getType() == 15) {
                    if(!TextUtils.isEmpty(field.getLocalValue())){
                        fieldValue = employeeDao.getFullNameByRowId(Long.parseLong(field.getLocalValue()));
                    }
                }else if(field.getType() == 14){
                    if(!TextUtils.isEmpty(field.getLocalValue())){
                        fieldValue = entityDao.getEntityName(Long.parseLong(field.getLocalValue()));
                    }

                }else if(field.getType() == 19){
                    // The remote value is parsed as a date and re-rendered in the app's date
                    // format.
                    if(!TextUtils.isEmpty(field.getRemoteValue())){
                        fieldValue = AppUtils.getDateFormat(context).format(
                                DateUtils2.parseDate(field.getRemoteValue()));
                    }
                }
                // Numeric values of types 2 and 16 get a "{number}," prefix, which the
                // special-cased model never receives. For example, 45 becomes "{number},45".
                if (fieldValue != null && ((field.getType() == 2 || field.getType() == 16) && !"Rongta".equalsIgnoreCase(printerModel))) {
                    String numPrefix = "{number}";
                    fieldValue = numPrefix + "," + fieldValue;
                }
                // fields without a value are printed as empty text
                String replacement = fieldValue != null ? fieldValue : "";

                if ("Rongta".equalsIgnoreCase(printerModel)) {

                    if (!field.hasSectionSpec()) {
                        // For that model, a type 12 or 13 field outside a section whose tag is in
                        // the template splits the template at that tag.
                        if (containsFormTag(template, field.getSelector()) && (field.getType() == 13 || field.getType() == 12)) {

                            String section = "<" + field.getSelector() + ">";
                            // Splitting with a limit of 2 cuts only at the first tag. For example,
                            // "Items\n<f>Total" yields the header "Items\n", and "Total" stays as
                            // the template. The selector is used as a regular expression here.
                            String[] templateParts = template.split(section, 2);
                            template = templateParts[1];

                            //print header line
                            String labelText = replacePlaceholders(templateParts[0],
                                    printerModel, employeeDao, entityDao);
                            lines.put(new AppUtils.PrintLine(labelText), false);

                            //print checked values
                            if (!TextUtils.isEmpty(field.getLocalValue())) {
                                String values = field.getLocalValue();
                                // The raw local value is kept as its own line flagged true, so it
                                // is printed as text without section parsing.
                                lines.put(new AppUtils.PrintLine( values), true);
                            }
                            processedFields.add(field.getSelector());
                            // Skipping the replace is safe because the split already consumed this
                            // tag; the selector is recorded for containsTag.
                            continue;
                        }else {
                            template = template.replace("<" + field.getSelector() + ">", replacement);
                        }

                    } else {
                        template = template.replace("<" + field.getSelector() + ">", replacement);
                    }


                } else {
                    template = template.replace("<" + field.getSelector() + ">", replacement);
                }

            }

        } while (containsTag(template, processedFields));
        // Whatever template text remains after the loop becomes the last line.
        lines.put(new AppUtils.PrintLine(template), false);

        //try printing
        for (Map.Entry<AppUtils.PrintLine, Boolean> entry : lines.entrySet()) {

            String lineText = entry.getKey().getText();
            // Lines flagged true become text-only parts and skip byte rendering.
            if (entry.getValue()) {
                printParts.add(new AppUtils.PrintLine(null, lineText, true));
                continue;
            }

            BufferedReader bufferedReader = new BufferedReader(new StringReader(lineText));

            boolean hasSection = false;

            StringBuffer sectionText = null;
            // column sizes collected over all section lines of this part
            StringBuffer columnSizes = new StringBuffer();
            StringBuffer formMetaData = null;

            String line;

            ByteArrayOutputStream printerBuffer = new ByteArrayOutputStream();

            try {
                while ((line = bufferedReader.readLine()) != null) {
                    // A one-line section has its tags stripped and is split after every '>'. Each
                    // non-blank piece must contain '|': the part before it is metadata and the
                    // part after is column text. For example, "a|b>c|d>" gives column text
                    // "b>|d>|" and metadata "a|c|".
                    if (line.contains("<section>") && line.contains("</section>")) {
                        line = line.replace("<section>", "").replace("</section>", "");
                        String[] sectionTexts = line.split("(?<=>)");
                        sectionText = new StringBuffer();
                        formMetaData = new StringBuffer();
                        for (String section : sectionTexts) {
                            if (!section.trim().isEmpty()) {
                                String[] sectionValues = section.split("\\|");
                                sectionText.append(sectionValues[1]);
                                sectionText.append("|");
                                if (!sectionValues[0].isEmpty()) {
                                    formMetaData.append(sectionValues[0]);
                                    formMetaData.append("|");
                                }
                            }
                        }

                        StringBuffer columnData = new StringBuffer();
                        int sectionSize = 0;
                        // Entries containing "size" contribute only their digits as a column size
                        // and to the running total. For example, "size10" adds 10. All other
                        // entries are column data.
                        for (String textLine : sectionText.toString().split("\\|")) {
                            if (!textLine.trim().isEmpty()) {
                                if (!textLine.contains("size")) {
                                    columnData.append(textLine);
                                    columnData.append("|");
                                } else {
                                    columnSizes.append(textLine.replaceAll("[^0-9]", ""));
                                    sectionSize += Integer.parseInt(textLine.replaceAll("[^0-9]", ""));
                                    columnSizes.append(",");
                                }
                            }
                        }

                        // Width falls back to 12 when no printer column width has been saved.
                        int width = preferences.getInt("printerColumnWidth", 12);

                        // separator line above the section
                        if (sectionSize > 0) {
                            // Writes sectionSize + pieces/2 dashes. For example, sizes 10 and 8
                            // across 2 pieces give 18 + 1 = 19 dashes.
                            for (int i = 1; i < sectionSize + (sectionTexts.length / 2) + 1; i++) {
                                printerBuffer.write("-" .getBytes());
                            }
                        } else {
                            // Without sizes, the width is shared evenly after reserving 3
                            // characters per column. For example, width 12 and 3 pieces (2
                            // columns) give numWidth (12 - 6) / 2 = 3. The loop then writes 2*3 +
                            // 2*3 - 1 = 11 dashes.
                            int numWidth = (width - (sectionTexts.length - 1) * 3) / (sectionTexts.length - 1);
                            for (int i = 1; i < (sectionTexts.length - 1) * numWidth + (sectionTexts.length - 1) * 3; i++) {
                                printerBuffer.write("-" .getBytes());
                            }
                        }
                        printerBuffer.write("\n" .getBytes());

                        // Sized sections are written with explicit column widths. Unsized ones
                        // pass the raw column text to the template writer.
                        if (sectionSize > 0) {
                            writeTemplateLines(columnSizes.toString(), formMetaData.toString(), printerBuffer);
                            writeMatchingItemSections(columnSizes.toString(), columnData.toString(), printerBuffer, true);
                        } else {
                            writeLines(formMetaData.toString(), printerBuffer);
                            writeFormsForTemplate(sectionText.toString(), printerBuffer, true);
                        }

                        // The whole one-line section has been written, so the line gets no further
                        // handling.
                        continue;
                    }

                    // A bare opening tag starts a multi-line block. Following lines are collected
                    // until the closing tag and then written as one text block.
                    if ("<section>" .equals(line)) {
                        hasSection = true;
                        sectionText = new StringBuffer();
                        continue;
                    }

                    if ("</section>" .equals(line)) {
                        writePlainText(sectionText.toString(), printerBuffer);
                        hasSection = false;
                        continue;
                    }

                    // Lines inside an open block are buffered, not written, until "</section>"
                    // arrives.
                    if (hasSection) {
                        sectionText.append(line);
                        sectionText.append("\n");
                        continue;
                    }

                    // Any line outside section markup is written as an ordinary printer line.
                    writePrinterLine(line, printerBuffer);
                }

                // Each non-raw line adds one byte part. textInBytes is overwritten each time, so
                // sendToPrinter receives the bytes of the last rendered line, or null if every
                // line was raw.
                textInBytes = printerBuffer.toByteArray();
                printParts.add(new AppUtils.PrintLine(textInBytes, null, false));
            } catch (IOException e) {
                Toast.makeText(this, "Could not print form.", Toast.LENGTH_LONG).show();
            }

        }
        printForm(printerModel, printParts, textInBytes);
    }

    /**
     * Delegates to createEditIntent with the last flag set to false, passing the other arguments
     * through unchanged.
     */
    public static Intent buildIntent(Context context, long formSpecId, FormController.FormAction action, Long remoteParentFormId, Long entityId) {
        return createEditIntent(context, formSpecId, action, remoteParentFormId,
                entityId, false);
    }

    // Shows the save actions that fit the form, or saves at once when none of them is offered.
    private void showSaveOptionsDialog() {
        // This flag is set before reset() runs, on every path through this method, including the
        // direct save at the end.
        hasLocalForms = true;
        reset();
        // Missing preference defaults to false. When true, most buttons start hidden, and the
        // dialog is shown only if at least one action is still visible at the end; otherwise the
        // form is saved at once.
        final boolean alwaysShowConfirmDialog = preferences.getBoolean("showConfirmationDialogOnSave", false);
        boolean saveAndNewEnabled = formSpecDao.isSaveAndNewEnabled(formId);

        // The dialog is created before the listeners and held in a final variable so that each
        // click handler can dismiss it.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returns false, so the event is not consumed, only for the release of the back
                // key. Every other key event, including the back key press, returns true and is
                // consumed here.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return false;
                }
                return true;
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        ScrollView dialogLayout = (ScrollView) inflater.inflate(R.layout.custom_dialog_for_form, null);
        TextView messageTv = (TextView) dialogLayout.findViewById(R.id.dialogTitle);
        // formLabel must be non-null here, since it is lowercased for the title.
        messageTv.setText("Select action for " + formLabel.toLowerCase());
        final Button saveButton = (Button) dialogLayout.findViewById(R.id.formSaveButton);
        final Button saveAndNewButton = (Button) dialogLayout.findViewById(R.id.formSaveAndNewButton);
        final Button saveAsDraftButton = (Button) dialogLayout.findViewById(R.id.formSaveDraftButton);
        final Button saveAndSubmitForApprovalButton = (Button) dialogLayout.findViewById(R.id.formSaveWorkflowButton);
        final Button saveAndCreateFollowUpJobButton = (Button) dialogLayout.findViewById(R.id.formSaveFollowUpJobButton);
        final Button saveAndCreateFollowUpWorkButton = (Button) dialogLayout.findViewById(R.id.formSaveFollowUpWorkButton);
        final Button saveAndCreateFollowUpJobApprovalButton = (Button) dialogLayout.findViewById(R.id.formSaveFollowUpJobAndCreateWorkflowButton);
        final Button saveAndCreateFollowUpWorkApprovalButton = (Button) dialogLayout.findViewById(R.id.formSaveFollowUpWorkAndCreateWorkflowButton);
        final Button discardButton = (Button) dialogLayout.findViewById(R.id.formDiscardButton);
        final Button saveAndPrintButton = (Button) dialogLayout.findViewById(R.id.formSaveAndPrint);
        // Every button is styled, even those that are hidden later, because visibility is decided
        // only after this point.
        styleTextView(saveButton);
        styleTextView(saveAsDraftButton);
        styleTextView(saveAndSubmitForApprovalButton);
        styleTextView(saveAndCreateFollowUpJobButton);
        styleTextView(saveAndCreateFollowUpWorkButton);
        styleTextView(saveAndCreateFollowUpJobApprovalButton);
        styleTextView(saveAndCreateFollowUpWorkApprovalButton);
        styleTextView(discardButton);
        styleTextView(saveAndNewButton);
        styleTextView(saveAndPrintButton);
        // These buttons are hidden first in confirm mode, but later steps can show some again. The
        // save button can be reshown by the draft, approval and final confirm checks, and discard
        // by the draft and online follow-up checks. Print is decided afresh by its own check
        // below.
        if (alwaysShowConfirmDialog) {
            saveButton.setVisibility(View.GONE);
            saveAndNewButton.setVisibility(View.GONE);
            saveAndCreateFollowUpJobButton.setVisibility(View.GONE);
            saveAndCreateFollowUpJobApprovalButton.setVisibility(View.GONE);
            discardButton.setVisibility(View.GONE);
            saveAndPrintButton.setVisibility(View.GONE);
        }
        // The saved form is loaded only for an existing local form, and only to tell whether it is
        // still a draft.
        Form savedForm=null;
        if (localFormId != null) {
            savedForm = formRepository.getForm(localFormId);
        }

        // Sign-in, sign-out and check-in only relabel the save button. For them the draft relabel
        // below is never reached, even when a draft exists.
        if (actionMode == FormAction.FILL_SIGN_IN_FORM) {
            saveButton.setText("Sign-in");
            if (alwaysShowConfirmDialog)discardButton.setVisibility(View.GONE);
        }
        else if (actionMode == FormAction.FILL_SIGN_OUT_FORM) {
            saveButton.setText("Sign-out");
            if (alwaysShowConfirmDialog)discardButton.setVisibility(View.GONE);
        }
        else if (actionMode == FormAction.FILL_CHECK_IN_FORM) {
            saveButton.setText("Check-in");
            if (alwaysShowConfirmDialog)discardButton.setVisibility(View.GONE);
        }
        else if (savedForm != null && savedForm.getDraft() != null && savedForm.getDraft()) {
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setText("Save as " + formLabel.toLowerCase());
        }
        else{
            saveButton.setText("Save");
        }


        // "Save & new" needs all three: an editable form, no confirm mode and the spec's
        // permission. Failing any one of them hides it.
        if (canEditForm() && !alwaysShowConfirmDialog && saveAndNewEnabled) {
            saveAndNewButton.setVisibility(View.VISIBLE);
            saveAndNewButton.setText("Save & new");
        } else {
            saveAndNewButton.setVisibility(View.GONE);
        }
        // This check ignores confirm mode, so it overrides the earlier hiding. With form content
        // and both printer name and model non-empty, print is shown again even when confirmations
        // are on. An empty printer name hides it.
        if (hasFormTemplate() && !TextUtils.isEmpty(preferences.getString("printerName")) && !TextUtils
                .isEmpty(preferences.getString("printerModel"))) {
            saveAndPrintButton.setVisibility(View.VISIBLE);
            saveAndPrintButton.setText("Save & print");
        } else {
            saveAndPrintButton.setVisibility(View.GONE);
        }
        // In confirm mode, offering a draft also brings back the save and discard buttons, so a
        // draft is never the only choice on offer.
        if (canSaveDraft() && !isDraftSaved) {
            saveAsDraftButton.setVisibility(View.VISIBLE);
            saveAsDraftButton.setText("Save as draft");
            if (alwaysShowConfirmDialog){
                saveButton.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (alwaysShowConfirmDialog)discardButton.setVisibility(View.GONE);
            saveAsDraftButton.setVisibility(View.GONE);
        }
        // Submitting for approval and plain save are made exclusive here: when one is visible the
        // other is hidden.
        if (canSubmitForApproval()) {
            saveAndSubmitForApprovalButton.setText("Save & submit for approval");
            if (localFormId != null) {
                // The workflow status is looked up by local form id. A status of -1 turns the
                // label into "Update & submit for approval". A completed value of 1 swaps back to
                // plain save. A null result leaves submit visible.
                WorkFlowStatusDao workFlowStatusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
                WorkFlowStatus buttonStyle = workFlowStatusDao.findByLocalFormIdFromDefaultDb(localFormId);
                if (buttonStyle != null && buttonStyle.getStatus() == -1) {
                    saveAndSubmitForApprovalButton.setText("Update & submit for approval");
                }
                if (buttonStyle != null && buttonStyle.getStatus() == 1) {
                    saveAndSubmitForApprovalButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                }
                else {
                    saveAndSubmitForApprovalButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                }
            }
            else {
                saveAndSubmitForApprovalButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);

            }
        } else {
            saveAndSubmitForApprovalButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        }
        // In confirm mode, the final save visibility is decided in order. Without approval, an
        // online form shows save and hides discard. Without approval, a draftable form shows save.
        // Any other case hides save, even if it was shown above.
        if ((alwaysShowConfirmDialog) && !canSubmitForApproval() && isFormAvailableOnline()) {
            discardButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        } else if (alwaysShowConfirmDialog && canSaveDraft() && !canSubmitForApproval()) {
            saveButton.setVisibility(View.VISIBLE);
        } else if (alwaysShowConfirmDialog){
            saveButton.setVisibility(View.GONE);
        }

        // Follow-up job actions are never offered in confirm mode. The final visibility check
        // below relies on that, since it leaves these two buttons out.
        if (isFormAvailableOffline() && !canSubmitForApproval() && !alwaysShowConfirmDialog) {
            saveAndCreateFollowUpJobButton.setText("Save & create follow up " + followUpJobName.toLowerCase());
            saveAndCreateFollowUpJobButton.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpJobButton.setVisibility(View.GONE);
        }
        // Unlike the job variant, this button is allowed in confirm mode, and it also makes
        // discard visible.
        if (isFormAvailableOnline() && !canSubmitForApproval()) {
            saveAndCreateFollowUpWorkButton.setText("Save & create follow up " + followUpWorkName.toLowerCase());
            saveAndCreateFollowUpWorkButton.setVisibility(View.VISIBLE);
            discardButton.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpWorkButton.setVisibility(View.GONE);
        }

        if (isFormAvailableOffline() && canSubmitForApproval() && !alwaysShowConfirmDialog) {
            saveAndCreateFollowUpJobApprovalButton.setText("Save, submit for approval & create follow up " + followUpJobName.toLowerCase());
            saveAndCreateFollowUpJobApprovalButton.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpJobApprovalButton.setVisibility(View.GONE);
        }
        // Like the plain follow-up work button, this one is allowed in confirm mode and also makes
        // discard visible.
        if (isFormAvailableOnline() && canSubmitForApproval()) {
            saveAndCreateFollowUpWorkApprovalButton.setText("Save, submit for approval & create follow up " + followUpWorkName.toLowerCase());
            saveAndCreateFollowUpWorkApprovalButton.setVisibility(View.VISIBLE);
            discardButton.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpWorkApprovalButton.setVisibility(View.GONE);
        }


        discardButton.setText("Discard");

        // This is the only handler that passes true to saveFormWithChecks, and unlike the others
        // it does not call clearLog.
        saveAsDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(true);
            }
        });
        // Plain save goes through onSaveFormClicked rather than saveFormWithChecks. A
        // JSONException there is only printed, and the dialog is already dismissed by then.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    resetFlags();
                    clearLog();
                    if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                        closedAtTime = System.currentTimeMillis();
                    try {
                        saveOrSubmitForm();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        // Save & new differs from the other saveFormWithChecks paths only by setting dataChanged
        // to true first.
        saveAndNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                    closedAtTime = System.currentTimeMillis();
                dataChanged=true;
                saveFormWithChecks(false);
            }
        });

        // Takes the same onSaveFormClicked path as plain save. Only imageChanged, set to true,
        // marks it as an approval save.
        saveAndSubmitForApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                imageChanged=true;
                if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                    closedAtTime = System.currentTimeMillis();
                try {
                    saveOrSubmitForm();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Combines followUpJobRequested with a non-draft save. The approval variant below sets
        // imageChanged as well.
        saveAndCreateFollowUpJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                followUpJobRequested = true;
                if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        // createdLocally set to true is what marks this path as a follow-up work save.
        saveAndCreateFollowUpWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                createdLocally = true;
                if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        saveAndCreateFollowUpJobApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                followUpJobRequested = true;
                imageChanged=true;
                if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        saveAndCreateFollowUpWorkApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                createdLocally = true;
                imageChanged=true;
                if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        // isBusy set to true is the only state that marks this as a print save.
        saveAndPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                isBusy=true;
                if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        // Discard does not save anything. It dismisses this dialog and opens a separate one.
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDiscardDialog();
            }
        });
        // Outside confirm mode the dialog is always shown. In confirm mode it is shown only if any
        // listed button is visible; the two follow-up job buttons are left out because they are
        // always hidden in that mode. If nothing is visible, the form is saved at once.
        if (!alwaysShowConfirmDialog) {
            dialog.setView(dialogLayout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (alwaysShowConfirmDialog && (saveButton.getVisibility() == View.VISIBLE || saveAndSubmitForApprovalButton.getVisibility() == View.VISIBLE || saveAsDraftButton.getVisibility() == View.VISIBLE || saveAndNewButton.getVisibility() == View.VISIBLE || saveAndCreateFollowUpWorkApprovalButton.getVisibility() == View.VISIBLE  || saveAndCreateFollowUpWorkButton.getVisibility() == View.VISIBLE || discardButton.getVisibility() == View.VISIBLE || saveAndPrintButton.getVisibility() == View.VISIBLE)) {
            // Whenever the dialog is shown in confirm mode, discard is forced visible, even where
            // earlier steps hid it.
            discardButton.setVisibility(View.VISIBLE);

            dialog.setView(dialogLayout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
       else {
            resetFlags();
            if(AppUtils.isFormTimeTrackingEnabled() && captureTurnAroundTime)
                closedAtTime = System.currentTimeMillis();
            saveFormWithChecks(false);
        }
    }

    /**
     * The intent always opens in EDIT mode, on the latest version of the given spec rather than
     * the id passed in.
     */
    public static Intent createEditIntent(final Context context, final long formSpecId, final FormAction actionMode, Long localCustomerId, Long remoteCustomerId, boolean isForced) {
        final Intent intent = new Intent(context, AdvancedFormActivity.class);
        // longValue() unboxes the Long returned by getLatestVersionId, so the extra is stored as a
        // primitive long.
        intent.putExtra("formSpecId", FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(formSpecId).longValue());
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("is_forced", isForced);
        // A local customer id takes priority. The remote id is looked up only when no local id is
        // given, and the extra is added only when a local id results.
        if(localCustomerId == null && remoteCustomerId!=null){
            CustomerRepository customerDao = CustomerRepository.getInstance(context.getApplicationContext());
            localCustomerId = customerDao.getCustomerIdByRemoteId(remoteCustomerId);
        }
        if (localCustomerId != null) {
            intent.putExtra("localCustomerId", localCustomerId);
        }
        return intent;
    }

    /**
     * Runs a SaveFormTask with the draft flag and two null arguments. Nothing here waits for the
     * task, so callers get control back before it finishes.
     */
    private void saveInBackground(boolean isDraft) {
        SaveFormTask saveFormTask = new SaveFormTask(isDraft, null, null);
        saveFormTask.execute();
    }

    // Creates a new entity record for the employee and stores its field values.
    private void saveFieldValues(String empIdAsString, List<StringFieldsHolder> listOfFields, String empId, int index, DatabaseWrapper dbTransaction) {
        // The holder at index supplies the lead id as its first text. A non-numeric value makes
        // Long.parseLong throw before anything is written.
        Long localLeadId = Long.parseLong(listOfFields.get(index).getFirstText());
        // When this lookup returns a value, the code searches for an entity matching
        // empIdAsString, that value and the holder's fourth text. If none matches, it falls back
        // to the same first-text id, so localLeadId changes only when a match is found.
        String valueToCheckIfsplitterLead = entityFieldDao.getFieldValueForEntity(true, String.valueOf(localLeadId));
        if (valueToCheckIfsplitterLead != null) {
            Long localMasterLeadId = entityFieldDao.findEntityIdByFieldPairForSpec(empIdAsString, valueToCheckIfsplitterLead,
                    listOfFields.get(index).getFourthText());
            if (localMasterLeadId == null) {
                localMasterLeadId = Long.parseLong(listOfFields.get(index).getFirstText());
            }
            localLeadId = localMasterLeadId;
        }
        // The new record has no remote id, status 0, is not deleted, and is marked dirty and
        // locally created.
        Long entityId = null;
        EntityRecord crmLead = new EntityRecord();
        crmLead.setRemoteId(entityId);
        crmLead.setEmployeeId(Long.parseLong(empId));
        crmLead.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmLead.setDeleted(false);
        crmLead.setStatus(0);
        crmLead.setDirty(true);
        crmLead.setLocallyCreated(true);
        // The reference is copied from the resolved lead, which may be the matched entity instead
        // of the first-text id.
        String leadRef = entityDao.getExternalIdById(localLeadId);
        crmLead.setReference(leadRef);
        // Every field value below is keyed by getLastEntityId(). So this save must come first, and
        // no other entity may be saved in between.
        entityDao.saveEntityRecord(crmLead, dbTransaction, null);

        AssignmentRecord crmEntityFieldValue = new AssignmentRecord();
        crmEntityFieldValue.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmEntityFieldValue.setLocalEntityId(entityDao.getLastEntityId());
        crmEntityFieldValue.setEntityId(entityDao.getLastEntityId());
        crmEntityFieldValue.setFieldSpecId(EffortProvider.ColumnIds.leadFieldSpecId);
        // Stores the resolved lead id as the local value. For example, a match to entity 42 stores
        // "42" even if the first text was another id.
        crmEntityFieldValue.setLocalValue(String.valueOf(localLeadId));
        entityFieldDao.saveEntityFieldWith(crmEntityFieldValue, dbTransaction);

        AssignmentRecord crmEntityFieldValue2 = new AssignmentRecord();
        crmEntityFieldValue2.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmEntityFieldValue2.setEntityId(entityDao.getLastEntityId());
        crmEntityFieldValue2.setLocalEntityId(entityDao.getLastEntityId());
        crmEntityFieldValue2.setFieldSpecId(EffortProvider.ColumnIds.amountFieldSpecId);
        // The amount is parsed from the second text and written with two decimals; for example,
        // "12.5" becomes "12.50". Non-numeric text makes Double.valueOf throw.
        crmEntityFieldValue2.setRemoteValue(String.format(Locale.US, "%.2f", Double.valueOf(listOfFields.get(index).getSecondText())));
        entityFieldDao.saveEntityFieldWith(crmEntityFieldValue2, dbTransaction);

        AssignmentRecord crmEntityFieldValue3 = new AssignmentRecord();
        crmEntityFieldValue3.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmEntityFieldValue3.setEntityId(entityDao.getLastEntityId());
        crmEntityFieldValue3.setFieldSpecId(EffortProvider.ColumnIds.employeeFieldSpecId);
        crmEntityFieldValue3.setLocalEntityId(entityDao.getLastEntityId());
        // The local value is the employee's row id, found by empId, and the remote value is empId
        // itself.
        crmEntityFieldValue3.setLocalValue(employeeDao.getRowIdByEmpId(Long.parseLong(empId)) + "");
        crmEntityFieldValue3.setRemoteValue(empId);
        entityFieldDao.saveEntityFieldWith(crmEntityFieldValue3, dbTransaction);

        AssignmentRecord crmEntityFieldValue4 = new AssignmentRecord();
        crmEntityFieldValue4.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmEntityFieldValue4.setEntityId(entityDao.getLastEntityId());
        crmEntityFieldValue4.setFieldSpecId(EffortProvider.ColumnIds.referenceFieldSpecId);
        crmEntityFieldValue4.setLocalEntityId(entityDao.getLastEntityId());
        // The fourth text goes through Long.valueOf and back to text, so "007" is stored as "7",
        // and non-numeric text throws.
        crmEntityFieldValue4.setLocalValue(Long.valueOf(listOfFields.get(index).getFourthText()) + "");
        entityFieldDao.saveEntityFieldWith(crmEntityFieldValue4, dbTransaction);

        // A unique id field is written only when getDistinctRemoteValue returns a non-empty value.
        String leadUniqueId = entityFieldDao.getDistinctRemoteValue();
        if (!TextUtils.isEmpty(leadUniqueId)) {
            AssignmentRecord uniqueId = new AssignmentRecord();
            uniqueId.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
            uniqueId.setEntityId(entityDao.getLastEntityId());
            uniqueId.setFieldSpecId(EffortProvider.ColumnIds.uniqueIdFieldSpecId);
            uniqueId.setLocalEntityId(entityDao.getLastEntityId());
            uniqueId.setRemoteValue(leadUniqueId);
            entityFieldDao.saveEntityFieldWith(uniqueId, dbTransaction);
        }
        // The lead code stored under the assignment-code field of the resolved lead is copied as
        // the last lead code, but only when one exists.
        String oldLeadCode = entityFieldDao.getRemoteValue(EffortProvider.ColumnIds.assignmentCodeFieldSpecId, String.valueOf(localLeadId));
        if (oldLeadCode != null) {
            AssignmentRecord lastLeadRemoteCode = new AssignmentRecord();
            lastLeadRemoteCode.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
            lastLeadRemoteCode.setLocalEntityId(entityDao.getLastEntityId());
            lastLeadRemoteCode.setFieldSpecId(EffortProvider.ColumnIds.lastLeadCodeFieldSpecId);
            lastLeadRemoteCode.setEntityId(entityDao.getLastEntityId());
            lastLeadRemoteCode.setRemoteValue(oldLeadCode);
            entityFieldDao.saveEntityFieldWith(lastLeadRemoteCode, dbTransaction);
        }
        // A linked code of the resolved lead is carried over in the same way, only when the lookup
        // finds one.
        String oldLinkedCode = entityFieldDao.getLinkedRemoteValueByFlag(true, String.valueOf(localLeadId));
        if (oldLinkedCode != null) {
            AssignmentRecord lastLeadRemoteCode = new AssignmentRecord();
            lastLeadRemoteCode.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
            lastLeadRemoteCode.setLocalEntityId(entityDao.getLastEntityId());
            lastLeadRemoteCode.setFieldSpecId(EffortProvider.ColumnIds.linkedCodeFieldSpecId);
            lastLeadRemoteCode.setEntityId(entityDao.getLastEntityId());
            lastLeadRemoteCode.setRemoteValue(oldLinkedCode);
            entityFieldDao.saveEntityFieldWith(lastLeadRemoteCode, dbTransaction);
        }
    }

    // Shows the workflow buttons that fit the approval options of the opened form.
    private void updateWorkflowButtons() {
        // Outside workflow mode, or in edit mode, the workflow layout is left exactly as it is.
        if (actionMode == FormAction.OPEN_WORKFLOW_FORM) {
            if (!isInEditMode()) {
                View layout = findViewById(R.id.workflowLayout);
                // The null check also guards every read of approvalOptions below.
                if ((approvalOptions==null) || (AppUtils.isWorkflowActionHidden(getApplicationContext()))) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                    View acceptRejectLayout = findViewById(R.id.workflowAcceptRejectLayout);
                    View rejectResubmitLayout = findViewById(R.id.workflowRejectResubmitLayout);
                    View resubmitCancelLayout = findViewById(R.id.workflowResubmitCancelLayout);

                    styleTextView((Button)findViewById(R.id.rejectButton));
                    styleTextView((Button)findViewById(R.id.approveButton));
                    styleTextView((Button)findViewById(R.id.resubmitButton));
                    styleTextView((Button)findViewById(R.id.cancelButton));
                    styleTextView((Button)findViewById(R.id.rejectButton2));
                    styleTextView((Button)findViewById(R.id.resubmitButton2));
                    // The first true flag wins: required, then enabled, then readOnly, then
                    // visible. For example, with required and enabled both true, only the
                    // resubmit/cancel layout shows.
                    if ((approvalOptions.required)) {
                        resubmitCancelLayout.setVisibility(View.VISIBLE);
                        rejectResubmitLayout.setVisibility(View.GONE);
                        acceptRejectLayout.setVisibility(View.GONE);
                    } else if ((approvalOptions.enabled)) {
                        resubmitCancelLayout.setVisibility(View.GONE);
                        rejectResubmitLayout.setVisibility(View.GONE);
                        acceptRejectLayout.setVisibility(View.VISIBLE);
                    } else if ((approvalOptions.readOnly)) {
                        resubmitCancelLayout.setVisibility(View.GONE);
                        rejectResubmitLayout.setVisibility(View.VISIBLE);
                        acceptRejectLayout.setVisibility(View.GONE);
                    } else if ((approvalOptions.visible) && (!approvalOptions.enabled)) {
                        resubmitCancelLayout.setVisibility(View.GONE);
                        rejectResubmitLayout.setVisibility(View.GONE);
                        acceptRejectLayout.setVisibility(View.VISIBLE);
                        View rejectButton = findViewById(R.id.rejectButton);
                        rejectButton.setEnabled(true);
                        View acceptButton = findViewById(R.id.approveButton);
                        acceptButton.setEnabled(false);
                    } else {
                        resubmitCancelLayout.setVisibility(View.GONE);
                        rejectResubmitLayout.setVisibility(View.GONE);
                        acceptRejectLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * viewMode only chooses which spec version is stored. The mode extra is always VIEW, even when
     * viewMode is EDIT.
     */
    public static Intent createViewWorkflowIntent(final Context context, final long formId, final FormController.FieldOptions approvalOptions, final ViewMode viewMode) {
        final Intent intentalue = new Intent(context, AdvancedFormActivity.class);
        final Context appContext = context.getApplicationContext();
        final long formSpecId = FormRepository.getInstance(appContext).getFormSpecIdByFormId(formId);
        // In EDIT the latest version of the form's spec is used; otherwise the spec the form was
        // saved with.
        final long actualFormSpecId = (viewMode == ViewMode.EDIT) ? FormSpecDao.getInstance(appContext).getLatestVersionId(formSpecId) : formSpecId;
        intentalue.putExtra("localFormId", formId);
        intentalue.putExtra("formSpecId", actualFormSpecId);
        intentalue.putExtra("mode", ViewMode.VIEW);
        intentalue.putExtra("action_mode", FormAction.OPEN_WORKFLOW_FORM);
        intentalue.putExtra("approval_options", approvalOptions);
        return intentalue;
    }

    /**
     * Saves the form in two passes. The first save creates or updates the header so a local id
     * exists. Old field rows are then deleted and every page item rebinds its value under that id,
     * after which the form is saved again with its final flags and check-in links. The location
     * record and intent data are attached last. Everything goes through dbTransaction, which this
     * method does not commit.
     */
    private void saveFormRecord(boolean isDraft, LocationRecord locationRecord) {
        SettingsStore settingsStore = SettingsStore.getInstance(this.getApplicationContext());
        CustomerRepository.getInstance(this.getApplicationContext());
        Form form;
        boolean formVisible;
        Date formCreationTime = new Date();
        // With no page items there is nothing to bind. The transaction is ended and a toast is
        // posted on the UI thread instead of saving an empty form.
        List<FormItem> formItems = FormItem.findPageItems(database, null);
        if (formItems.isEmpty()) {
            if (null != dbTransaction && dbTransaction.inTransaction()) {
                dbTransaction.endTransaction();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), formLabel + " fields data missing, please try again.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // A new form starts as temporary and uncached and stays invisible. An existing form keeps
        // the processed flag it already had, which is written back further down.
        if (null == localFormId) {
            form = new Form();
            form.setTemporary(true);
            form.setCached(false);

            form.setFilledById(settingsStore.getEmployeeId());
            form.setFilledByName(settingsStore.getEmployeeName());
            form.setCreationTime(formCreationTime);
            formVisible = false;
        } else {
            form = formRepository.getForm(localFormId);
            formVisible = form.isFormProcessed();
        }

        // The isDirty flag is stored in the form's favorite flag.
        form.setFavorite(this.isDirty);
        form.setFormSpecId(formId);
        form.setDirty(true);
        form.setTreeDirty(true);
        form.setModifiedById(settingsStore.getEmployeeId());
        form.setModifiedByName(settingsStore.getEmployeeName());
        form.setModificationTime(formCreationTime);

        // The first save is needed so that getLocalId returns the id used to delete and rebind the
        // field rows below.
        formRepository.saveFormInDb(dbTransaction, form, false, null);
        localFormId = form.getLocalId();

        // Database logging is switched on only around the field deletes, and only when
        // enableLogsForCustomerForm is set.
        if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
            settingsStore.writeSetting(dbTransaction, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.logDebug("Delete fields method from AdvancedFormAct", String.valueOf(localFormId));
        // Both plain and section field rows are removed before rebinding. Without this, values the
        // user cleared would stay in the database next to the new ones.
        fieldsDao.deleteFormFieldsIn(dbTransaction, localFormId, "deleting form fields before form save");
        sectionFieldStore.deleteFormFieldsWith(dbTransaction, localFormId, "deleting section form fields before form save");
        if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
            settingsStore.writeSetting(dbTransaction, "dbLoggingEnabled", "false", false);
        }

        // Turnaround time accumulates across saves. For example, startTime 1,000 and closedAtTime
        // 61,000 give 60,000 ms, which is added to a stored 30,000 for a total of 90,000.
        if (startTime != 0 && closedAtTime != 0 && AppUtils.isTurnAroundTimeEnabled()) {
            durationMillis = closedAtTime - startTime;
            if (form.getTurnAroundTime() != null) {
                form.setTurnAroundTime(durationMillis + form.getTurnAroundTime());
            } else {
                form.setTurnAroundTime(durationMillis);
            }
        }

        // Each item gets a helper built for its type, and that helper writes its current value
        // into rows keyed by localFormId.
        for (FormItem formItem : formItems) {
            ItemHelperFactory.createItemHelper(this, this, formContainer, formItem).bindValue(dbTransaction, localFormId, null);
        }
        // The form is no longer temporary once its fields are bound. Validation is reset to false
        // so the saved form is validated again later.
        form.setTemporary(false);
        form.setDraft(isDraft);
        form.setForcePerformActivity(isDirty);

        form.setValidated(false);
        form.setFormProcessed(formVisible);

        // A cancelling save clears the stock status.
        if (isCancelling) {
            form.setStockStatus(0);
        }
        // When hasUnitConversion is set, the list-update status is reset unless the spec's stock
        // update type is 1.
        if (hasUnitConversion) {
            int stockUpdationType = offlineListUpdateDao.getStockUpdateType(formUuid);
            if (stockUpdationType != 1) {
                form.setListUpdateStatus(0);
            }
        }

        // The form is linked to the latest check-in of the checked-in customer only if three
        // things hold: a customer is checked in, the spec has activity specs, and some item of
        // type 7 holds that customer id as its local value.
        Long selectedCustomerId = settingsStore.getLongFrom(dbTransaction, "checkInCustomer");
        List<ActivitySpec> activitySpecList = activitySpecDao.getActivitySpecsByFormUniqueId(formSpecDao.getUniqueId(getFormId()));
        if (selectedCustomerId != null && activitySpecList != null) {
            if (activitySpecList.size() > 0) {
                List<FormItem> formItemList = FormItem.getItemsByTypeAndLocalValue(database, 7, String.valueOf(selectedCustomerId));
                if (formItemList.size() > 0) {
                    Long checkInRecordId = CheckInLocationDao.getInstance(getApplicationContext())
                            .queryLatestIdByCustomer(dbTransaction, selectedCustomerId);
                    form.setCheckinId(checkInRecordId);
                }
            }
        }
        //for custom entity
        Long selectedCustomerEntityId = settingsStore.getLongFrom(dbTransaction, "checkInCustomEntity");
        List<CustomEntityActivitySpec> customEntityActivitySpecs = customEntityActivityDao.getBySpecUniqueId(formSpecDao.getUniqueId(getFormId()));
        if (selectedCustomerEntityId != null && customEntityActivitySpecs != null) {
            if (customEntityActivitySpecs.size() > 0) {
                List<FormItem> customEntityFormItemList = FormItem.getItemsByTypeAndLocalValue(database, 32, String.valueOf(selectedCustomerEntityId));
                if (customEntityFormItemList.size() > 0) {
                    Long checkOutRecordId = CheckInOutLocationDao2.getInstance(getApplicationContext())
                            .getLatestIdByCustomerId(dbTransaction, selectedCustomerEntityId);
                    form.setCustomEntityCheckInId(checkOutRecordId);
                }
            }
        }
        // The second save writes the final flags, turnaround time and check-in ids that were set
        // after the first save.
        formRepository.saveFormInDb(dbTransaction, form, false, null);

        settingsStore.setSetting("dbLoggingEnabled", "true");
        EffortApplication.logDebug("LocalFormId", ""+form.getLocalId());
        settingsStore.setSetting("dbLoggingEnabled", "false");
        LocationsDao locationStore = LocationsDao.getInstance(getApplicationContext());
        // A location is attached only if it is not yet tied to a form, so a record already linked
        // elsewhere is left as it is.
        if (locationRecord != null && locationRecord.getLocalFormId() == null) {
            locationRecord.setLocalFormId(localFormId);
            locationStore.upsertLocation(dbTransaction, locationRecord);
        }

        if (settingsStore.getBoolean("enableLogsForCustomerForm", false)) {
            settingsStore.writeSetting(dbTransaction, "dbLoggingEnabled", "true", false);
        }
        // Intent-supplied data and links are processed after the form has its local id and final
        // state.
        AppUtils.processFormIntentData(getApplicationContext(), dbTransaction, form, getIntent(), formId);
        AppUtils.processFormIntentLinks(getApplicationContext(), dbTransaction, form, getIntent(), formId);
        if (settingsStore.getBoolean("enableLogsForCustomerForm", false)) {
            settingsStore.writeSetting(dbTransaction, "dbLoggingEnabled", "false", false);
        }
    }

    /**
     * A null intent counts as "not edited". Otherwise the has_edited_existing_form extra is read,
     * defaulting to false.
     */
    public static boolean hasEditedExistingForm(Intent intent) {
        if (null == intent) {
            return false;
        }
        return intent.getBooleanExtra("has_edited_existing_form", false);
    }

    /**
     * Delegates to buildFormIntent with the OPEN_FORM action and a true flag.
     */
    public static Intent createOpenFormIntent(Context context, long aFormSpecId, ViewMode viewMode) {
        return buildFormIntent(context, aFormSpecId, viewMode, FormAction.OPEN_FORM, true);
    }

    /**
     * Returns true when a save was started or when a draft was handled. It returns false when the
     * network check fails, when a sync is running, or when validation fails without the warning
     * dialog. When a check fails and a dialog is shown, it returns isDirty2 as it stands at that
     * moment, because the dialog's buttons only change it later.
     */
    private boolean saveFormWithChecks(boolean isDraft) {
        // Forms that allow editing need a network connection before any save.
        if (allowEdit && !AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoNetworkAlert(this);
            return false;
        }
        // An active sync or file upload blocks the save, and this path always ends with false. If
        // the sync-wait setting is on, the dialog lets the user interrupt; otherwise the sync
        // state is reset and a sync is started at once.
        if (AppUtils.isSyncRunning(context) || BackgroundFileTransferService.uploadProgressActive) {
            if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                if (syncWaitDialog == null)
                    syncWaitDialog = new ProgressDialog(context);
                syncWaitDialog.setMessage("Sync in progress, please try again.");
                syncWaitDialog.setCancelable(false);
                syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSyncState();
                        startSync();
                        dialog.dismiss();
                    }
                });
                syncWaitDialog.show();
            } else {
                resetSyncState();
                startSync();
            }
        } else {
            // Automatic sync is switched off before the save proceeds.
            SyncService.sendEnabled = false;
            // A draft skips validation and all stock checks. If the spec enables draft location,
            // saving and the toast happen here only when captureLocationIfNeeded did not start a
            // location request.
            if (isDraft) {
                int allowDraftLocation = formSpecDao.getDraftLocationEnabled(formUuid);
                if (allowDraftLocation == 1) {
                    boolean requestLocation = captureLocationIfNeeded(isDraft);
                    if (!requestLocation) {
                        saveInBackground(isDraft);
                        Toast.makeText(this, formLabel + " saved successfully .", Toast.LENGTH_LONG).show();
                    }
                } else {
                    saveInBackground(isDraft);
                    Toast.makeText(this, formLabel + " saved successfully .", Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (validateAllForms()) {
                // The accumulators are reset so that quantities from an earlier failed attempt do
                // not count against stock again.
                deductedQuantities.clear();
                if (bulkRecords != null) {
                    bulkRecords.clear();
                }
                if (secondaryRecords != null) {
                    secondaryRecords.clear();
                }
                // Promotion-enabled specs use the rule-set path and its own checks. Other specs
                // apply discount, service and matched-field filters and use the direct checks. The
                // same flag picks the variant at every step below.
                boolean promotionEnabled = promotionDiscountStore.hasEnabledConfiguration(formUuid);
                if (promotionEnabled) {
                    loadPromotionRecords();
                    applyRuleSet(formId, formUuid);
                } else {
                    loadFormLists();
                    applyDiscountFilter(formUuid);
                    applyServiceFilter(formUuid);
                    applyMatchedFields(formUuid);
                }
                // One message builder collects the details for whichever check fails first.
                StringBuilder msgBuilder = new StringBuilder();
                boolean isStockAvailable;
                if (promotionEnabled) {
                    isStockAvailable = checkStockForForm(deductedQuantities, msgBuilder);
                } else {
                    isStockAvailable = checkStockForProduct(deductedQuantities, msgBuilder);
                }
                // First check: stock quantities. Dismissing the failure dialog also clears
                // deductedQuantities.
                if (!isStockAvailable) {
                    AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Insufficient Stock").setMessage(msgBuilder.toString()).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isDirty2 = false;
                            deductedQuantities.clear();
                        }
                    }).create();
                    updateFormMsg.setCanceledOnTouchOutside(false);
                    updateFormMsg.show();
                    if (optionsMenu != null) {
                        if (optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                    }
                    if (null != dbTransaction && dbTransaction.inTransaction()) {
                        dbTransaction.endTransaction();
                    }
                    return isDirty2;
                } else {
                    // Second check, reached only when stock suffices: FOC availability, using the
                    // same deductedQuantities.
                    boolean isFocAvailable;
                    if (promotionEnabled) {
                        isFocAvailable = allocateStockForItems(deductedQuantities, msgBuilder);
                    } else {
                        isFocAvailable = validatePrices(deductedQuantities, msgBuilder);
                    }
                    if (!isFocAvailable) {
                        AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Insufficient FOC !").setMessage(msgBuilder.toString()).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                isDirty2 = false;
                                deductedQuantities.clear();
                            }
                        }).create();
                        updateFormMsg.setCanceledOnTouchOutside(false);
                        updateFormMsg.show();
                        if (optionsMenu != null) {
                            if (optionsMenu.findItem(R.id.saveForm) != null) {
                                optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                            }
                        }
                        if (null != dbTransaction && dbTransaction.inTransaction()) {
                            dbTransaction.endTransaction();
                        }
                        return isDirty2;
                    } else {
                        // Third check: unit conversion for the product records in bulkRecords.
                        boolean isUnitConversionAvailable;
                        if (promotionEnabled) {
                            isUnitConversionAvailable = checkStockAvailable(formUuid, bulkRecords, msgBuilder);
                        } else {
                            isUnitConversionAvailable = checkStockDirect(formUuid, bulkRecords, msgBuilder);
                        }

                        if (!isUnitConversionAvailable) {
                            AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Unit conversion is not available for the products").setMessage(msgBuilder.toString()).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    isDirty2 = false;
                                    bulkRecords.clear();
                                }
                            }).create();
                            updateFormMsg.setCanceledOnTouchOutside(false);
                            updateFormMsg.show();
                            if (optionsMenu != null) {
                                if (optionsMenu.findItem(R.id.saveForm) != null) {
                                    optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                                }
                            }
                            if (null != dbTransaction && dbTransaction.inTransaction()) {
                                dbTransaction.endTransaction();
                            }
                            return isDirty2;
                        } else {
                            // Fourth check: unit conversion for the FOC records in
                            // secondaryRecords.
                            boolean isFOCUnitConversionAvailable;
                            if (promotionEnabled) {
                                isFOCUnitConversionAvailable = checkStockAvailable(formUuid, secondaryRecords, msgBuilder);
                            } else {
                                isFOCUnitConversionAvailable = checkStockDirect(formUuid, secondaryRecords, msgBuilder);
                            }

                            if (!isFOCUnitConversionAvailable) {
                                AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Unit conversion is not available for the FOC").setMessage(msgBuilder.toString()).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        isDirty2 = false;
                                        secondaryRecords.clear();
                                    }
                                }).create();
                                updateFormMsg.setCanceledOnTouchOutside(false);
                                updateFormMsg.show();
                                if (optionsMenu != null) {
                                    if (optionsMenu.findItem(R.id.saveForm) != null) {
                                        optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                                    }
                                }
                                if (null != dbTransaction && dbTransaction.inTransaction()) {
                                    dbTransaction.endTransaction();
                                }
                                return isDirty2;
                            } else {
                                // After all four checks pass, the final save runs now unless a
                                // location request was started by captureLocationIfNeeded.
                                boolean requestLocation = captureLocationIfNeeded(isDraft);
                                if (!requestLocation) {
                                    saveInBackground(false);
                                }
                            }
                        }
                    }
                }
                return true;
            } else {
                // Validation failed. Here the saveForm item is re-enabled without checking whether
                // findItem found it.
                if (optionsMenu != null) {
                    optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                }
                // No errors but a page beyond the first produces a warning. Continue saves anyway
                // with isDirty2 set to true, while cancel ends the transaction.
                if (errorCount == 0 && infoCount > 0) {
                    AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Warning !").setMessage(infoMessages).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isDirty2 = true;
                            saveInBackground(false);
                        }
                    }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isDirty2 = false;
                            if (null != dbTransaction && dbTransaction.inTransaction()) {
                                dbTransaction.endTransaction();
                            }
                        }
                    }).create();
                    updateFormMsg.setCanceledOnTouchOutside(false);
                    updateFormMsg.show();
                    return isDirty2;
                } else {
                    // Either a generic toast or the stored stock-configuration message is shown,
                    // depending on the displayed flag. Dismissing the message resets both settings
                    // so it appears only once.
                    if (!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                        Toast.makeText(this, "Please give valid input for the highlighted fields and try again.", Toast.LENGTH_LONG).show();
                    }
                    if (preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                        AlertDialog stockMsg = new AlertDialog.Builder(getContext()).setMessage(preferences.getStringOr("errorMessageForStockConfiguration", "")).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                preferences.setSetting("errorMessageForStockConfigurationDisplayed", "false");
                                preferences.setSetting("errorMessageForStockConfiguration", "");
                                isDirty2 = false;
                            }
                        }).create();
                        stockMsg.setCanceledOnTouchOutside(false);
                        stockMsg.show();
                    }
                    if (null != dbTransaction && dbTransaction.inTransaction()) {
                        dbTransaction.endTransaction();
                    }
                }
            }
        }
        return false;
    }

    // Spreads the requested quantity over the available stock entries, recording the used share per entry.
    private HashMap<String, Double> allocateProductStock(HashMap<Integer, Long> productFieldsMap, Long productId, HashMap<Integer, Long> uomFieldsMap, Long uomId, HashMap<Integer, Long> focFieldsMap, String formUniqueId, boolean isIntegerId, String focName, String uomLocalValue, Double key, Double remainingStock, HashMap<Long, Double> allocatedStockMap, StringBuilder msgBuilder) {
        // The FOC field's local value is looked up here and passed into both the quantity query
        // and the multiplier query.
        String localFocId = entityFieldDao.getLocalValueOfField(productFieldsMap, isIntegerId, focName);
        HashMap<Long, Double> availableEntityMap = entityFieldDao.getQuantityMapWithFields(productFieldsMap, productId, uomFieldsMap, uomId, focFieldsMap, formUniqueId, false, localFocId, uomLocalValue, true);
        HashMap<String, Double> allocationResult = new HashMap<>();
        if (availableEntityMap != null && availableEntityMap.size() > 0) {
            Iterator<Long> entKeyIterator = availableEntityMap.keySet().iterator();
            Double currentRequested = remainingStock;
            while (entKeyIterator.hasNext()) {
                double multiplier = 0;
                Long currEntKey = entKeyIterator.next();
                multiplier = entityFieldDao.getMultiplierForEntity(productId, uomFieldsMap, uomId, focFieldsMap, formUniqueId, localFocId, uomLocalValue, currEntKey, true);

                Double currAvailable = 0.0;
                // Earlier allocations are converted back to request units with the multiplier and
                // subtracted. For example, 8 available with 2 already allocated at multiplier 2
                // leaves 4.
                if (allocatedStockMap.containsKey(currEntKey)) {
                    currAvailable = availableEntityMap.get(currEntKey) - (allocatedStockMap.get(currEntKey) * multiplier);
                } else {
                    currAvailable = availableEntityMap.get(currEntKey);
                }
                // For example, with a request of 10 and multiplier 2, entry A with 6 fails: A is
                // recorded as 3, and 4 is still needed. Entry B with 8 then succeeds: 2 is added
                // for B, and the result is isValid 1.0 with remainingQuan 4.
                if (currAvailable >= currentRequested) {
                    if (allocatedStockMap.containsKey(currEntKey)) {
                        allocatedStockMap.put(currEntKey, allocatedStockMap.get(currEntKey) + (currentRequested / multiplier));
                    } else {
                        allocatedStockMap.put(currEntKey, currentRequested / multiplier);
                    }
                    allocationResult.put("isValid", 1.0);
                    // On success, remainingQuan is the amount taken from this last entry, not
                    // zero.
                    allocationResult.put("remainingQuan", currentRequested);
                    return allocationResult;
                } else {
                    // The entry is recorded as its full availability in entry units, replacing any
                    // earlier value for that key.
                    allocatedStockMap.put(currEntKey, (availableEntityMap.get(currEntKey) / multiplier));
                    currentRequested -= currAvailable;
                    allocationResult.put("isValid", 0.0);
                    allocationResult.put("remainingQuan", currentRequested);
                }
            }
        }
        return allocationResult;
    }

    /**
     * A null intent counts as "not deleted". Otherwise the form_deleted extra is read, defaulting
     * to false.
     */
    public static boolean isFormDeleted(Intent intent) {
        if (null == intent) {
            return false;
        }
        return intent.getBooleanExtra("form_deleted", false);
    }

    /**
     * Delegates to buildLinkedFormIntent with the fixed flag true, passing the linked id and flag
     * through.
     */
    public static Intent createLinkedFormIntent(Context context, long aFormSpecId, ViewMode viewMode, FormAction action, long linkedId, boolean linkedFlag) {
        return buildFormIntentForCustomer(context, aFormSpecId, viewMode, action, true, linkedId, linkedFlag);
    }

    /**
     * Forms saved as drafts are submitted online: this needs a network connection and full
     * validation, and a confirmation step when activeTabIndex is above 0. All other forms go
     * through saveFormWithChecks as a final, non-draft save.
     */
    private void saveOrSubmitForm() throws JSONException {
        if (isDraftSaved) {
            if (AppUtils.isNetworkAvailable(context)) {
                if (optionsMenu != null) {
                    optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                }
                if (validateAllForms()) {
                    if (activeTabIndex > 0) {
                        showSubmitWarning();
                    } else {
                        submitForm();
                    }
                } else {
                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                    }
                    if (!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                        Toast.makeText(this, "Please give valid input for the highlighted fields and try again.", Toast.LENGTH_LONG).show();
                    }
                    // The stock-configuration flag is cleared after a failed validation, so its
                    // message is not carried over to the next attempt.
                    preferences.setSetting("errorMessageForStockConfigurationDisplayed", "false");
                }
            } else {
                Toast.makeText(context, "This is an online form you can fill this only when you connected to network.", Toast.LENGTH_LONG).show();
                if (optionsMenu != null) {
                    optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                }
            }
        } else {
            saveFormWithChecks(false);
        }
    }

    // Spreads the requested FOC quantity over the available entries, recording the used share per entry.
    private HashMap<String, Double> allocateFocStock(String productLocalId, boolean isIntegerId, String focName, String uomLocalValue, Double key, Double remainingFoc, HashMap<Long, Double> allocatedFocMap, StringBuilder msgBuilder) {
        String localFocId = entityFieldDao.getFieldValueForEntity(isIntegerId, focName);
        HashMap<Long, Double> availableFoc = null;
        if (isIntegerId) {
            availableFoc = entityFieldDao.getStockQuantityMap(productLocalId, true, localFocId, uomLocalValue, true);
        } else {
            availableFoc = entityFieldDao.getDiscountAmounts(productLocalId, false, localFocId, uomLocalValue, true);
        }
        HashMap<String, Double> allocationResult = new HashMap<>();
        if (availableFoc != null && availableFoc.size() > 0) {
            Iterator<Long> focKeyIterator = availableFoc.keySet().iterator();
            Double currentRequested = remainingFoc;
            while (focKeyIterator.hasNext()) {
                double multiplier = 0;
                Long currFocKey = focKeyIterator.next();
                if (isIntegerId) {
                    multiplier = entityFieldDao.getMultiplierByProductForConfig(productLocalId, localFocId, uomLocalValue, currFocKey, true);
                } else {
                    multiplier = entityFieldDao.getMultiplierByProduct(productLocalId, localFocId, uomLocalValue, currFocKey, true);
                }
                Double currAvailable = 0.0;
                // Earlier FOC allocations, converted back with the multiplier, are subtracted from
                // this entry's availability.
                if (allocatedFocMap.containsKey(currFocKey)) {
                    currAvailable = availableFoc.get(currFocKey) - (allocatedFocMap.get(currFocKey) * multiplier);
                } else {
                    currAvailable = availableFoc.get(currFocKey);
                }
                // If this entry covers what is still requested, the request divided by the
                // multiplier is added to its allocation and the method returns isValid 1.0.
                if (currAvailable >= currentRequested) {
                    if (allocatedFocMap.containsKey(currFocKey)) {
                        allocatedFocMap.put(currFocKey, allocatedFocMap.get(currFocKey) + (currentRequested / multiplier));
                    } else {
                        allocatedFocMap.put(currFocKey, currentRequested / multiplier);
                    }
                    allocationResult.put("isValid", 1.0);
                    allocationResult.put("remainingQuan", currentRequested);
                    return allocationResult;
                } else {
                    // If the entry falls short, it is recorded as fully used, its availability is
                    // subtracted from the request, and the loop moves on to the next entry.
                    allocatedFocMap.put(currFocKey, (availableFoc.get(currFocKey) / multiplier));
                    currentRequested -= currAvailable;
                    allocationResult.put("isValid", 0.0);
                    allocationResult.put("remainingQuan", currentRequested);
                }
            }
        }
        return allocationResult;
    }

    /**
     * Builds the intent for opening an existing form by its local id. The spec id is read from the
     * stored form; in EDIT mode it is replaced by the latest version of that spec, so edits use
     * the current layout while viewing keeps the layout the form was filled with.
     */
    public static Intent buildFormIntent(Context context, long formId, FormController.ViewMode mode, FormController.FormAction action, boolean allowEdit) {
        Intent formIntent = new Intent(context, AdvancedFormActivity.class);
        FormRepository formDao = FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formDao.getFormSpecIdByFormId(formId);
        if (mode == FormController.ViewMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(Long.valueOf(formSpecId)).longValue();
        }
        formIntent.putExtra("localFormId", formId);
        formIntent.putExtra("formSpecId", formSpecId);
        formIntent.putExtra("mode", mode);
        formIntent.putExtra("action_mode", action);
        formIntent.putExtra("allowEdit", allowEdit);
        return formIntent;
    }

    /**
     * Runs the workflow save on the app-wide database wrapper rather than the activity's own
     * fields.
     */
    private boolean submitForWorkflow() {
        return saveToWorkflow(DatabaseHelper.getInstance(getApplicationContext()).getWritableConnection());
    }

    /**
     * Checks whether parent amounts can cover one more quantityIncrement, booking it in usedMap
     * when they can. usedMap keeps amounts multiplied by each parent's conversion factor, so the
     * remaining balance is amount minus used divided by the factor. Example: amount 10, factor 2,
     * used 8 leaves 10 - 4 = 6; an increment of 5 fits, used becomes 8 + 10 = 18, and isValid is
     * 1.0. The next call leaves 10 - 9 = 1, so isValid is 0.0.
     */
    private HashMap<String, Double> evaluateValidity(Long localEmployeeId, HashMap<Integer, Long> parentItemsLocalValue, Long entityId, HashMap<Integer, Long> childParentItemsLocalValue, HashMap<Integer, Long> parentIds, String stockDetails, boolean isFilledFromItems, String productCode2, String uomCode2, Double evaluatingAmount, Double quantityIncrement, HashMap<Long, Double> usedMap, StringBuilder stringBuilder) {
        String productCode = entityFieldDao.getLocalValueOfField(parentIds, isFilledFromItems, productCode2);

        HashMap<String, Double> stringDoubleHashMap = new HashMap<String, Double>();

        HashMap<Long, Double> amounts;

        // The product code resolved above replaces productCode2 for this lookup and the conversion
        // factor lookups below.
        amounts = entityFieldDao.getQuantityMapWithFields(parentIds,localEmployeeId, parentItemsLocalValue,entityId,childParentItemsLocalValue,stockDetails, isFilledFromItems, productCode,uomCode2,false);

        // With no parent amounts the returned map stays empty and carries no isValid key, so
        // callers must treat a missing key on its own terms.
        if(amounts != null && amounts.size() >0) {
            for(Long parentLocalId : amounts.keySet()) {
                Double conversionFactor = entityFieldDao.getMultiplierForEntity(localEmployeeId, parentItemsLocalValue,entityId,childParentItemsLocalValue,stockDetails,productCode, uomCode2,parentLocalId,false);
                // balance left after subtracting what was already used, in the unit of the amounts
                double totalAmount = amounts.get(parentLocalId);
                if(usedMap.containsKey(parentLocalId)) {
                    totalAmount = amounts.get(parentLocalId) - (usedMap.get(parentLocalId) / conversionFactor);
                }
                Double calculatedAmount = totalAmount;
                // Every parent with enough balance gets the increment booked, and isValid is
                // overwritten each pass, so the parent visited last in HashMap order decides the
                // final flag.
                if(calculatedAmount >= quantityIncrement) {
                    if(usedMap.containsKey(parentLocalId)) {
                        usedMap.put(parentLocalId, usedMap.get(parentLocalId)+(quantityIncrement * conversionFactor));
                    } else {
                        usedMap.put(parentLocalId, quantityIncrement * conversionFactor);
                    }

                    stringDoubleHashMap.put("isValid", 1.0);
                } else {
                    stringDoubleHashMap.put("isValid", 0.0);
                }
            }
        }
        return stringDoubleHashMap;
    }

    /**
     * Evaluates one visibility criterion against a control's value. A non-empty remoteValue
     * argument takes precedence over the control's own remote value. Condition codes mean
     * different things per data type: text uses 1 to 5, numbers 6 to 11, dates 12 to 16,
     * multi-value pickers 21 to 24 and booleans 19 and 20. Any code not valid for its data type
     * yields false.
     */
    public static boolean isConditionMet(FormItem controlItem, VisibilityCriteria visibilityCriteria,
                                         String remoteValue) {
        FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(EffortApplication.getAppContext());
        SectionFieldValueStore sectionFieldValueStore = SectionFieldValueStore.getInstance(EffortApplication.getAppContext());
        if (visibilityCriteria == null) {
            return false;
        }
        String conditionValue = visibilityCriteria.getValue();
        // An explicit value from the caller is left untouched here, though a picker control with a
        // local value still overrides it below.
        if (!TextUtils.isEmpty(remoteValue)) {
            // the given value is used as it is
        } else if (controlItem != null) {
            remoteValue = controlItem.getRemoteValue();
        } else {
            remoteValue = null;
        }

        // For picker controls, resolve the stored local id to its display value
        if (controlItem != null && !TextUtils.isEmpty(controlItem.getLocalValue())) {

            switch (controlItem.getType()) {
                case 7:
                    remoteValue = "" + EntityDao.getInstance(EffortApplication.getAppContext()).getNameById(Long.parseLong(controlItem.getLocalValue()));
                    break;
                case 14:
                    remoteValue = "" + EntityDao.getInstance(EffortApplication.getAppContext()).getValueName(Long.parseLong(controlItem.getLocalValue()));
                    break;
                case 15:
                    remoteValue = "" + CustomerRepository.getInstance(EffortApplication.getAppContext()).getRemoteIdOf(Long.parseLong(controlItem.getLocalValue()));
                    break;
                case 17:
                    remoteValue = TextUtils.join(", ", EntityDao.getInstance(EffortApplication.getAppContext()).getValueNames(controlItem.getLocalValue()));
                    break;
            }
        }

        int conditionDataType = visibilityCriteria.getFieldDataType();
        // The control is dereferenced here with no null check, so by this point the caller must
        // supply a control item.
        int controlType = controlItem.getItemType();

        // conditions 23 and 24 check for an empty / non-empty value on picker data types
        if (conditionDataType == 5 ||
                conditionDataType == 6 ||
                conditionDataType == 7 ||
                conditionDataType == 14 ||
                conditionDataType == 15 || conditionDataType == 17) {
            if (visibilityCriteria.getCondition() == 23 || visibilityCriteria.getCondition() == 24) {
                if (visibilityCriteria.getCondition() == 23) {
                    return TextUtils.isEmpty(remoteValue);
                } else if (visibilityCriteria.getCondition() == 24) {
                    return !TextUtils.isEmpty(remoteValue);
                }
            } else {
                if (TextUtils.isEmpty(remoteValue) || TextUtils.isEmpty(conditionValue)) {
                    return false;
                }
            }
        } else {
            if (TextUtils.isEmpty(remoteValue) || TextUtils.isEmpty(conditionValue)) {
                return false;
            }
        }

        // Both sides are lowercased once with a fixed locale, so every text, list and boolean
        // comparison below ignores case.
        remoteValue = remoteValue.toLowerCase(Locale.ENGLISH);
        conditionValue = conditionValue.toLowerCase(Locale.ENGLISH);
        // Text types use 1 for equals, 2 for contains, 3 for does not contain, 4 for starts with
        // and 5 for ends with.
        if (conditionDataType == 1 || conditionDataType == 8 || conditionDataType == 9 || conditionDataType == 10) {

            if (visibilityCriteria.getCondition() == 1) {
                if (!remoteValue.equalsIgnoreCase(conditionValue))
                    return false;
            } else if (visibilityCriteria.getCondition() == 2) {
                if (remoteValue.indexOf(conditionValue) == -1)
                    return false;
            } else if (visibilityCriteria.getCondition() == 3) {
                if (remoteValue.indexOf(conditionValue) != -1)
                    return false;
            } else if (visibilityCriteria.getCondition() == 4) {
                if (!remoteValue.startsWith(conditionValue))
                    return false;
            } else if (visibilityCriteria.getCondition() == 5) {
                if (!remoteValue.endsWith(conditionValue))
                    return false;
            } else {
                return false;
            }
        } else if (conditionDataType == 2 || conditionDataType == 16) {
            if (visibilityCriteria.getCondition() == 6) {
                if (!(Double.parseDouble(remoteValue) < Double.parseDouble(conditionValue)))
                    return false;
            } else if (visibilityCriteria.getCondition() == 7) {
                if (!(Double.parseDouble(remoteValue) >= Double.parseDouble(conditionValue)))
                    return false;
            } else if (visibilityCriteria.getCondition() == 8) {
                if (!(Double.parseDouble(remoteValue) <= Double.parseDouble(conditionValue)))
                    return false;
            } else if (visibilityCriteria.getCondition() == 9) {
                if (Double.parseDouble(remoteValue) != Double.parseDouble(conditionValue))
                    return false;
            } else if (visibilityCriteria.getCondition() == 10) {
                if (Double.parseDouble(remoteValue) == Double.parseDouble(conditionValue))
                    return false;
            } else if (visibilityCriteria.getCondition() == 11) {
                if (!(Double.parseDouble(remoteValue) > Double.parseDouble(conditionValue))) {
                    return false;
                }
            } else {
                return false;
            }
        }  else if (conditionDataType == 3 || conditionDataType == 11) {
            // Date types use 12 for after, 13 for before, 15 for equal and 16 for not equal, which
            // is the final branch. Type 3 parses plain dates and 11 parses date-times.
            if (visibilityCriteria.getCondition() == 12 || visibilityCriteria.getCondition() == 13 || visibilityCriteria.getCondition() == 15 || visibilityCriteria.getCondition() == 16) {
                Date value;
                Date conditionDate;
                if (conditionDataType == 3) {
                    value = AppUtils.parseDate(remoteValue);
                    conditionDate = AppUtils.parseDate(conditionValue);
                } else if (conditionDataType == 11) {
                    value = AppUtils.parseDateTime(remoteValue);
                    conditionDate = AppUtils.parseDateTime(conditionValue);
                } else {
                    conditionDate = null;
                    value = null;
                }
                if (visibilityCriteria.getCondition() == 12) {
                    if (!(value.after(conditionDate))) {
                        return false;
                    }
                } else if (visibilityCriteria.getCondition() == 13) {
                    if (!(value.before(conditionDate))) {
                        return false;
                    }
                } else if (visibilityCriteria.getCondition() == 15) {
                    if (!(value.equals(conditionDate))) {
                        return false;
                    }
                } else if (value.equals(conditionDate)) {
                    return false;
                }
            }
            else if ( visibilityCriteria.getCondition() == 14 ) {
                // condition value holds "min,max"
                Date value;
                Date minDate;
                Date maxDate;
                if ( conditionDataType == 3 ) {

                    value = AppUtils.parseDate(remoteValue);
                    String minMaxValues[] = conditionValue.split(",");
                    minDate = AppUtils.parseDate(minMaxValues[0]);
                    maxDate = AppUtils.parseDate(minMaxValues[1]);

                }
                else if ( conditionDataType == 11 ) {

                    value = AppUtils.parseDateTime(remoteValue);
                    String minMaxValues[] = conditionValue.split(",");
                    minDate = AppUtils.parseDateTime(minMaxValues[0]);
                    maxDate = AppUtils.parseDateTime(minMaxValues[1]);

                }
                else {
                    maxDate = null;
                    minDate = null;
                    value = null;
                }
                if ( value.compareTo(minDate) < 0 || value.compareTo(maxDate) > 0 ) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else if (conditionDataType == 5 || conditionDataType == 6 || conditionDataType == 7 || conditionDataType == 14
                || conditionDataType == 15 || conditionDataType == 17 || conditionDataType == 24) {
            // List types compare comma-separated entries. For types 5 and 6 each entry is an id,
            // turned into display text from the section field value store or, for control types 1,
            // 3 and 4, from the field value spec store. Other types compare the text directly.
            String conditionValueArray[] = conditionValue.split(",");
            ArrayList<String> conditionValues = new ArrayList<>();
            String remoteValueArray[] = remoteValue.split(",");
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i< conditionValueArray.length; i++) {
                if ( conditionDataType != 5 && conditionDataType != 6 ) {
                    conditionValues.add(conditionValueArray[i]);
                }
                else if ( controlType != 1 && controlType != 3 && controlType != 4 ) {
                    conditionValues.add(sectionFieldValueStore.getValue(Long.parseLong(conditionValueArray[i].trim())));
                }
                else {
                    conditionValues.add(fieldValueSpecDao.getValueById( Long.valueOf( Long.parseLong(conditionValueArray[i].trim()))));
                }
            }
            for (int i = 0; i< remoteValueArray.length; i++) {
                if ( conditionDataType != 5 && conditionDataType != 6 ) {
                    values.add(remoteValueArray[i]);
                }
                else if ( controlType != 1 && controlType != 3 && controlType != 4 ) {
                    values.add(sectionFieldValueStore.getValue(Long.parseLong(remoteValueArray[i].trim())));
                }
                else {
                    values.add(fieldValueSpecDao.getValueById( Long.valueOf( Long.parseLong(remoteValueArray[i].trim()))));
                }
            }

            // Counts every pair of entries that match after trimming. Example: condition "a,b"
            // against value "b, c" gives 1 match.
            int matchingValues = 0;
            for(int j = 0; j<values.size(); j++) {

                for(int k = 0; k<conditionValues.size(); k++) {

                    if (values.get(j).trim().equalsIgnoreCase(conditionValues.get(k).trim())) {

                        matchingValues++;
                    }
                }

            }

            // Condition 21 holds when at least one entry matches and 22 when none do. Codes 23 and
            // 24 reach this point only for data type 24: 23 returns false with no matches and 24
            // returns false with any match, and in every other case control falls through to true.
            boolean result = visibilityCriteria.getCondition() == 21 ? matchingValues > 0
                    : visibilityCriteria.getCondition() == 22 && matchingValues == 0;
            if (visibilityCriteria.getCondition() == 23 ? matchingValues <= 0
                    : visibilityCriteria.getCondition() != 24 || matchingValues != 0) {
                return result;
            }

        }
        else if (conditionDataType == 4) {
            // Booleans compare against the literal text true for 19 and false for 20, ignoring
            // case.
            if (visibilityCriteria.getCondition() == 19) {

                if (!(remoteValue.equalsIgnoreCase("True"))) {
                    return false;
                }
            } else if (visibilityCriteria.getCondition() == 20) {
                if (!(remoteValue.equalsIgnoreCase("False"))) {
                    return false;
                }
            } else {
                return false;
            }

        } else {
            return false;
        }

        // Reached only when no branch above rejected the value.
        return true;
    }

    /**
     * Same as buildFormIntent, with the customer id and the is_from_view_activities flag added as
     * extras.
     */
    public static Intent buildFormIntentForCustomer(Context context, long formId, FormController.ViewMode mode, FormController.FormAction action, boolean allowEdit, long localCustomerId, boolean isFromViewActivities) {
        Intent formIntent = new Intent(context, AdvancedFormActivity.class);
        FormRepository formDao = FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formDao.getFormSpecIdByFormId(formId);
        if (mode == FormController.ViewMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(Long.valueOf(formSpecId)).longValue();
        }
        formIntent.putExtra("localFormId", formId);
        formIntent.putExtra("formSpecId", formSpecId);
        formIntent.putExtra("mode", mode);
        formIntent.putExtra("action_mode", action);
        formIntent.putExtra("allowEdit", allowEdit);
        formIntent.putExtra("localCustomerId", localCustomerId);
        formIntent.putExtra("is_from_view_activities", isFromViewActivities);
        return formIntent;
    }

    /**
     * Creates or updates the workflow status row for the saved form. The method returns true on
     * every path, including the early exits when there is no saved form, no filled spec or no
     * matching workflow spec. The caller cannot tell from the result whether a row was written.
     */
    private boolean saveToWorkflow(DatabaseWrapper dbWrapper) {

        WorkFlowStatusDao workFlowStatusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkflowEntityVisibilityConditionDao workflowEntityVisibilityConditionDao = WorkflowEntityVisibilityConditionDao.getInstance(getApplicationContext());
        WorkFlowEntityMappingDao workFlowEntityMappingDao = WorkFlowEntityMappingDao.getInstance(getApplicationContext());
        WorkFlowSpecDao workFlowSpecDao = WorkFlowSpecDao.getInstance(getApplicationContext());
        if ( localFormId == null ) {
            return true;
        }
        FormSpec2 filledFormSpec = findFormStatus(dbWrapper);
        if ( filledFormSpec == null ) {
            return true;
        }

        List<Long> ids = workflowEntityVisibilityConditionDao.getMapIdsByFormSpecUniqueId(dbWrapper,formUuid);
        Long workFlowId2 = workFlowEntityMappingDao.getDefaultWorkFlowId(dbWrapper,formUuid);
        // The workflow spec lookup uses the form's mapping ids and its default workflow id; a null
        // result means the form has no applicable workflow.
        filledFormSpec = AppUtils.findWorkFlowSpec(dbWrapper,
                workflowEntityVisibilityConditionDao,workFlowEntityMappingDao,workFlowSpecDao,
                formUuid,localFormId,formId,filledFormSpec,ids,workFlowId2);

        if ( filledFormSpec == null ) {
            return true;
        }
        Long workFlowId = filledFormSpec.getWorkFlowId();
        WorkFlowStageDao workFlowStageDao = WorkFlowStageDao.getInstance(context);

        // Starts from the form's existing record when there is one, or from a new object
        // otherwise.
        WorkFlowStatus workFlowStatus = getFormRecord(dbWrapper);
        if ( workFlowStatus == null ) {
            workFlowStatus = new WorkFlowStatus();
        }
        // If form is being resubmitted get the records form workflow status to update
        WorkFlowStatus prevWorkFlowStatus = workFlowStatusDao.findByLocalFormId(dbWrapper,localFormId);
        // This is treated as a resubmission only if an earlier status with a message exists and
        // the form already has a server id. In that case the stored status row is reused with
        // status 2; otherwise the row starts at status 0 with the message Waiting.
        if( prevWorkFlowStatus != null && prevWorkFlowStatus.getMessage() != null && formRepository.getRemoteIdInDb(localFormId,dbWrapper) != null ) {
            filledFormSpec = AppUtils.findWorkFlowSpec(dbWrapper,
                    workflowEntityVisibilityConditionDao, workFlowEntityMappingDao, workFlowSpecDao,
                    formUuid, localFormId, formId, filledFormSpec, ids, workFlowId2);
            workFlowId = filledFormSpec.getWorkFlowId();
            workFlowStatus = workFlowStatusDao.findByLocalFormId(dbWrapper,localFormId);
            workFlowStatus.setStatus(2L);
            workFlowStatus.setMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        }
        else {
            workFlowStatus.setStatus(0L);
            workFlowStatus.setMessage("Waiting");
        }
        workFlowStatus.setFormId(localFormId);
        workFlowStatus.setEmployeeId(preferences.getEmployeeId());
        workFlowStatus.setEmployeeName(preferences.getEmployeeName());
        workFlowStatus.setWorkflowId(workFlowId);
        // One timestamp is shared by the created, updated, sync and submitted dates, so all of
        // them stay equal for a new submission.
        Date now = new Date();
        workFlowStatus.setCreatedDate(now);
        workFlowStatus.setLocalModificationTime(now);

        // find stage using workflow id
        WorkflowStageDto workFlowStageDto = workFlowStageDao.findStageByWorkFlowId(dbWrapper,workFlowId);
        // When the workflow has no stage, the stage name and id keep whatever the reused or new
        // record already held.
        if(workFlowStageDto != null) {
            workFlowStatus.setStageName(workFlowStageDto.getStageName());
            workFlowStatus.setStageId(workFlowStageDto.getStageId());
        }
        workFlowStatus.setWorkflowId(workFlowId);
        workFlowStatus.setSubmittedDate(now);
        // The dirty flag marks the row as pending upload for the sync process.
        workFlowStatus.setDirty(Boolean.TRUE);
        WorkFlowStatusDao workFlowStatusDao1 = WorkFlowStatusDao.getInstance(context);
        appSettings.setSetting("dbLoggingEnabled","true");
        EffortApplication.log("workFlowStatusDao", "" +  workFlowStatusDao1);
        EffortApplication.log("workFlowSpec", "" +  filledFormSpec);
        EffortApplication.log("saveworkflowFormid", "" +  localFormId);
        appSettings.setSetting("dbLoggingEnabled","false");

        // Toasts must run on the UI thread, so the call is posted there, which also lets this
        // method run on a worker thread.
        workFlowStatusDao1.upsert(dbWrapper,workFlowStatus,null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AdvancedFormActivity.this.getApplicationContext(), "Saved to workflow", Toast.LENGTH_SHORT).show();
            }
        });

        return true;
    }

    /**
     * Does the same draw-down check as evaluateValidity, but picks item amounts and item
     * conversion factors when isFilledFromItems is set, and the other lookups otherwise. The
     * usedMap bookkeeping, the empty-result behaviour and the last-parent-wins isValid flag are
     * the same.
     */
    private HashMap<String, Double> checkValidity(String stockDetails, boolean isFilledFromItems, String productCode2, String uomCode2, Double evaluatingAmount, Double quantityIncrement, HashMap<Long, Double> usedMap, StringBuilder stringBuilder) {

        String productCode = entityFieldDao.getFieldValueForEntity(isFilledFromItems, productCode2);

        HashMap<String, Double> stringDoubleHashMap = new HashMap<String, Double>();

        HashMap<Long, Double> amounts;
        if(isFilledFromItems) {
            amounts = entityFieldDao.getStockQuantityMap(stockDetails,isFilledFromItems,productCode,uomCode2,false);
        } else {
            amounts = entityFieldDao.getDiscountAmounts(stockDetails,isFilledFromItems,productCode,uomCode2,false);
        }

        if(amounts != null && amounts.size() >0) {
            for(Long parentLocalId : amounts.keySet()) {
                Double conversionFactor;
                if (isFilledFromItems) {
                    conversionFactor = entityFieldDao.getMultiplierByProduct(stockDetails,productCode,uomCode2,parentLocalId,false);
                } else {
                    conversionFactor = entityFieldDao.getMultiplierByProductForConfig(stockDetails,productCode,uomCode2,parentLocalId,false);
                }
                double totalAmount = amounts.get(parentLocalId);
                if(usedMap.containsKey(parentLocalId)) {
                    totalAmount = amounts.get(parentLocalId) - (usedMap.get(parentLocalId) / conversionFactor);
                }
                Double calculatedAmount = totalAmount;
                if(calculatedAmount >= quantityIncrement) {
                    if(usedMap.containsKey(parentLocalId)) {
                        usedMap.put(parentLocalId, usedMap.get(parentLocalId)+(quantityIncrement * conversionFactor));
                    } else {
                        usedMap.put(parentLocalId, quantityIncrement * conversionFactor);
                    }
                    stringDoubleHashMap.put("isValid", 1.0);
                } else {
                    stringDoubleHashMap.put("isValid", 0.0);
                }
            }
        }
        return stringDoubleHashMap;
    }

    /**
     * The result depends only on formLocalId and the database field: true when at least one
     * section group item exists for that form.
     */
    private boolean hasRecords(String sectionId, ByteArrayOutputStream stream, long formLocalId, boolean isBuiltIn) {

        List<?> items = FormItem.findSectionGroupItems(database
                , formLocalId, true);
        if (items.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Shorthand for buildFormIntent with the OPEN_FORM action.
     */
    public static Intent buildOpenFormIntent(Context context, long formId, FormController.ViewMode mode,  boolean allowEdit) {
        return buildFormIntent(context, formId, mode, FormController.FormAction.OPEN_FORM, allowEdit);
    }

    /**
     * Both buttons clear the log and close the activity; only Submit writes the workflow status
     * first. Touching outside does not dismiss the dialog, but the back key still can, since
     * cancelable is left at its default. formLabel must be non-null before this is called.
     */
    private void showSubmitDialog() {

        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Submit for approval?")
                .setMessage("Do you want to submit this " + formLabel.toLowerCase() + " for approval process?")
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {

                        clearLog();
                        submitForWorkflow();
                        AdvancedFormActivity.this.finish();
                    }

                })
                .setNegativeButton("Don't submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        clearLog();
                        AdvancedFormActivity.this.finish();
                    }

                })
                .create();

        alert.setCanceledOnTouchOutside(false);

        alert.show();
    }

    /**
     * Exceptions from dismiss are swallowed so that closing a dialog whose window is already gone
     * does not crash; nulling the field makes repeat calls do nothing.
     */
    private void dismissDialog() {
        try {
            if (activeAlertDialog != null) {
                activeAlertDialog.dismiss();
                activeAlertDialog = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * A null intent or a missing action_mode extra counts as not a rejection form.
     */
    public static boolean isRejectionForm(Intent i) {

        if(i == null)
            return false;

        FormController.FormAction action = (FormController.FormAction) i.getSerializableExtra("action_mode");
        if(action == null) {
            return false;
        }
        return action == FormController.FormAction.FILL_WORK_ACTION_REJECTION_FORM ? true : false;
    }

    /**
     * The given id is passed straight to the latest-version lookup, so it must be a form spec id.
     * No localFormId is added, so the activity opens a new, unsaved form in EDIT mode with a date
     * to prefill.
     */
    public static Intent buildNewReportIntent(Context context, long formId, String autoPopulatedDateForReport) {
        Intent formIntent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long formSpecId = formSpecDao.getLatestVersionId(Long.valueOf(formId)).longValue();
        formIntent.putExtra("formSpecId", formSpecId);
        formIntent.putExtra("mode", FormController.ViewMode.EDIT);
        formIntent.putExtra("action_mode", FormController.FormAction.NEW_FORM);
        formIntent.putExtra("autoPopulatedDateForReport", autoPopulatedDateForReport);
        return formIntent;
    }

    /**
     * The toolbar's layout params must come from an AppBarLayout for the cast to work. The action
     * bar is configured after setSupportActionBar, so a layout with no toolbar relies on an action
     * bar from the theme.
     */
    private void setupToolbarAndTabs() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = formSpecDao.getTitleById(formId);
        if (toolbar != null) {

            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            toolbar.setLayoutParams(params);
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        getSupportActionBar().setTitle(title);
        // A saved form that already has a server id passes that id, as a string, to the action
        // bar.
        if (localFormId != null) {
            Long remoteFormId = formRepository.getRemoteId(localFormId);
            if (remoteFormId != null) {
                getSupportActionBar().setSubtitle(String.valueOf(remoteFormId));
            }
        }
        List<TabItem> tabs = PageSpecStore.getInstance(getApplicationContext()).getPageSpecsForForm(formId);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // With more than one page, each page spec becomes a tab that keeps its TabItem as the tag
        // for the selection callbacks, and the paging buttons are shown. A single page hides the
        // tabs and both paging buttons.
        if (tabs.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            showButton(positiveButton);
            showButton(nextButton);
            for (TabItem tab : tabs) {
                TabLayout.Tab tabItem =  tabLayout.newTab();
                tabItem.setTag(tab);
                tabItem.setText(tab.getTitle());
                tabLayout.addTab(tabItem);
            }
            tabLayout.setOnTabSelectedListener(this);
        } else {
            tabLayout.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        // Runs in both branches so the button state matches the tab setup just done.
        updateTabButtons();
    }

    /**
     * Calls the post-save handler with false.
     */
    private void clearFlag() {
        handleAfterSave(Boolean.FALSE);
    }

    /**
     * All three extras must be present; an intent with only some of them returns false.
     */
    public static boolean hasFormExtras(Intent i) {

        return i != null && i.hasExtra("formSpecId")
                && i.hasExtra("localWorkId") && i.hasExtra("action_spec_id");
    }

    /**
     * Opens a new form on the latest version of the spec, with OCR key-value results attached. The
     * map must be a Serializable implementation such as HashMap, or the cast throws
     * ClassCastException.
     */
    public static Intent buildOcrFormIntent(Context context, Map<String, String> ocrResponse, long formId) {
        Intent formIntent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long formSpecId = formSpecDao.getLatestVersionId(Long.valueOf(formId)).longValue();
        formIntent.putExtra("formSpecId", formSpecId);
        formIntent.putExtra("mode", FormController.ViewMode.EDIT);
        formIntent.putExtra("action_mode", FormController.FormAction.NEW_FORM);
        formIntent.putExtra("ocr_response", (Serializable) ocrResponse);
        return formIntent;
    }

    /**
     * The checks run in a fixed order and do not exclude each other: reopening, the follow-up job,
     * follow-up work and printing can all run for the same save before the activity finishes.
     */
    private void handleAfterSave(Boolean isSaved) {
        if (dataChanged) {
            Intent menuIntent = buildNewFormIntent(this, formId);
            startActivity(menuIntent);
        }
        if (followUpJobRequested) {
            // The form is reloaded by localFormId so the follow-up sees the saved state, not the
            // in-memory one.
            Form form = formRepository.getForm(localFormId);
            openFollowUpJob(form, canSubmitForm());
        }
        if (createdLocally) {
            Form form = formRepository.getForm(localFormId);
            openFollowupWork(form, canSubmitForm());
        }
        if (isBusy) {
            printForm();
        }
        // A locally created form keeps this activity open after openFollowUpWork; every other save
        // ends it here.
        if (!createdLocally) {
            finish();
        }
        // Sync is re-enabled and the event recorded only for forms that were not created locally
        // and are not filled in FILL_ACTION_FORM mode.
        if (!createdLocally && actionMode != FormAction.FILL_ACTION_FORM) {
            SyncService.sendEnabled = true;
            AppUtils.trackEvent(getApplicationContext(), "AdvFormActAfterFormSaveSuccessfully");
        }
    }

    /**
     * Returns true only when the intent carries an action_mode extra equal to
     * FILL_WORK_REJECTION_FORM; a null intent or a missing extra gives false.
     */
    public static boolean isWorkRejectionIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        FormAction actionMode = (FormAction) intent.getSerializableExtra("action_mode");
        if (actionMode == null) {
            return false;
        } else return actionMode == FormAction.FILL_WORK_REJECTION_FORM;

    }

    /**
     * The spec id is replaced with its latest version, so an edit always opens against the newest
     * spec. The local custom entity id is added only when non-null, so a missing extra means none
     * was given.
     */
    public static Intent buildEditFormIntent(Context context,
                                             long formSpecId, FormAction actionMode, Long localCustomEntityId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        if (localCustomEntityId != null) {
            intent.putExtra("localCustomEntityId", localCustomEntityId);
        }
        return intent;
    }

    /**
     * Walks every page item and, for each one, checks the distinct selectors of its section. It
     * returns hasRecords for the first section with a selector that appears as "<selector>" in the
     * raw tags or in translatedForms. It returns false when nothing matches.
     */
    private boolean exportMatchingForm(String formTags, ByteArrayOutputStream csv, boolean appendFileName) {
        List<FormItem> formItems = FormItem.getAllSectionHeaders(database);

        //if tag matches with other tags
        for (FormItem formItem : formItems) {
            List<String> selectors = FormItem.getSectionSelectors(database, formItem.getSectionSpecId());
            // Each pass through the tag loop overwrites translatedForms, so only the last
            // extracted tag is kept, minus its first and last characters. For example, a tag
            // "(<qty>)" yields "<qty>".
            String translatedForms = "";
            List<String> tags = AppUtils.extractTags(formTags);
            for (String tag : tags) {
                translatedForms = tag.substring(1, tag.length() - 1);
            }
            for (String selector : selectors) {

                // A match ends the whole search, so later page items are never examined once one
                // selector matches.
                if (translatedForms.contains("<" + selector + ">") || formTags.contains("<" + selector + ">")) {
                    return hasRecords(formTags, csv, formItem.getSectionSpecId(), appendFileName);
                }
            }
        }
        return false;
    }

    /**
     * True when loadCurrentFormStatus finds a status for the current form.
     */
    private boolean hasSpecTemplate() {
        return loadCurrentFormStatus() != null;
    }

    /**
     * The action mode is fixed to FILL_FORM_FOR_ENTITIES. The entity id and entity spec id travel
     * as separate extras so the form can be prefilled from that entity.
     */
    public static Intent buildFillFromEntitiesIntent(Context context,
                                                     long formSpecId, long entityId, long entitySpecId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", FormAction.FILL_FORM_FOR_ENTITIES);

        intent.putExtra("entity_spec_id_for_form_fill_from_entities", entitySpecId);
        intent.putExtra("entity_id_for_form_fill_from_entities", entityId);
        return intent;
    }

    /**
     * Offers two ways out: delete the saved draft and every row linked to it, or leave without
     * saving the edits made in this session.
     */
    private void showDiscardDraftDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout linearLayout = (LinearLayout) inflater.inflate(in.dorsanex.siemens.R.layout.custome_dialog_buttons, null);

        TextView textView = (TextView) linearLayout.findViewById(in.dorsanex.siemens.R.id.dialogTitle);
        textView.setText("Delete options");
        Button btnDraftDelete = (Button) linearLayout
                .findViewById(in.dorsanex.siemens.R.id.button1);
        Button btnDiscard = (Button) linearLayout.findViewById(in.dorsanex.siemens.R.id.button2);
        setButtonTextColor(btnDraftDelete);
        setButtonTextColor(btnDiscard);

        btnDraftDelete.setText(in.dorsanex.siemens.R.string.delete_draft);
        btnDiscard.setText(in.dorsanex.siemens.R.string.discard_changes);

        TextView note = (TextView) linearLayout.findViewById(in.dorsanex.siemens.R.id.dialogNote);
        note.setText(Html.fromHtml(("<font color=\"red\">Note: </font>"+"<font color=\"black\">" +getString(in.dorsanex.siemens.R.string.note_delete_drafts)+"</font>")));

        btnDraftDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the deletions so it is not left on screen while
                // the activity finishes.
                alertDialog.dismiss();
                // Rows keyed by localFormId are removed first: completed activity, job history,
                // work status history and attachment mappings. The work status data is refreshed
                // in between, and the form itself is deleted last.
                CompletedActivityDao.getInstance(AdvancedFormActivity.this.getApplicationContext()).deleteForCustomerLogged(localFormId, "Deleting because user is discarding");
                JobHistoryDao.getInstance(AdvancedFormActivity.this.getApplicationContext()).deleteByLocalFormId(localFormId, "Deleting because user is discarding");
                WorkStatusHistoryDao.getInstance(AdvancedFormActivity.this.getApplicationContext()).deleteByFormId(localFormId,"user is discarding the work");
                WorkStatusStore.getInstance(AdvancedFormActivity.this.getApplicationContext()).refreshFormData(localFormId);
                WorkAttachmentFormMappingDao.getInstance(AdvancedFormActivity.this.getApplicationContext()).deleteByFormId(localFormId,"Deleting because user is discarding the work");
                formRepository.deleteForm(localFormId,"Draft form deleted");
                Toast.makeText(getApplicationContext(), "Draft deleted.", Toast.LENGTH_LONG).show();
                Intent returnIntent = new Intent();
                // RESULT_OK together with form_deleted=true tells the caller that the draft no
                // longer exists.
                returnIntent.putExtra("form_deleted", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                AppUtils.trackMenuAction("menuActionClick", "discard", "From form", getClass().getSimpleName());

                // Discarding leaves the stored draft untouched and only closes the screen with
                // RESULT_CANCELED.
                finish();
                setResult(RESULT_CANCELED);
            }
        });
        alertDialog.setView(linearLayout);
        // Touching outside the dialog does nothing, so the user must choose one of the two
        // buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Runs only for items that have direct background colour criteria. Every item whose background
     * colour depends on this item's selector gets a new input helper, and its default is
     * recomputed.
     */
    private void processChildForms(FormItem item) {
        if (!item.hasDirectBackgroundColorCriteria()) {
            return;
        }
        List<FormItem> backgroundColorItems = FormItem.getItemsByExpressionSelector(database, item.getSelector());
        for (FormItem backgroundColorItem : backgroundColorItems) {
            BaseInputHelper inputHelper = InputHelperFactory.createHelper(this, this,
                    backgroundColorItem);
            inputHelper.refreshDefault();
        }
    }

    private boolean shouldProceed(boolean fromSync) {
        return needsStatusCheck(fromSync);
    }

    /**
     * Also carries the assigned route, activity and customer ids, plus a flag marking that the
     * form was opened from route plan activities; null ids are stored as null extras.
     */
    public static Intent buildRoutePlanFormIntent(Context context, long formSpecId, FormAction action, Long localAssignedRouteId, Long activityId, Long localCustomerId) {
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        ActivitySpecDao.getInstance(context.getApplicationContext());

        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", action);
        intent.putExtra("local_assigned_route_id", localAssignedRouteId);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("is_from_route_plan_activities", true);

        return intent;
    }

    /**
     * One-time notice that form data is removed from the device after a successful upload.
     */
    private void showFormCleanUpDialog() {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Information");
        alertDialogBuilder
                .setMessage("Please note that Form data will be cleaned up on the mobile app after successfully uploading data to the cloud, just to save the space on mobile.");

        alertDialogBuilder.setPositiveButton("I UNDERSTAND",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The setting is stored as the string "false", so any reader must compare
                        // text, not a boolean.
                        preferences.setSetting("canShowFormCleanUpDialog",String.valueOf(false));
                        dialog.cancel();
                    }
                });

        Dialog alertDialog = alertDialogBuilder.create();
        // Outside touches are ignored, so the only way out is the acknowledge button that records
        // the setting.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Acts only on items of type 24. It fetches the filter conditions that reference this item's
     * selector within the current form spec, then refreshes the defaults of every item bound to
     * each condition's field spec.
     */
    private void processEntityForms(FormItem item) {
        if (item.getType() != 24) {
            return;
        }
        String selector = item.getSelector();
        CustomerFilterStore dao = CustomerFilterStore.getInstance(getApplicationContext());
        List<FormFieldCondition> criteriaForReference = dao.getCriteriaForReference(selector,formId);
        for (FormFieldCondition formFieldCondition : criteriaForReference) {
            List<FormItem> formItems = FormItem.getItemsByFieldSpecId(database, formFieldCondition.getFieldSpecId());
            for (FormItem status : formItems) {
                BaseInputHelper inputHelper = InputHelperFactory.createHelper(this,this,status);
                inputHelper.refreshDefault();
            }
        }
    }

    /**
     * Each row in formDetails is one submitted line item. The first text is a product id, the
     * second a quantity delta, and the third and fourth are numeric keys that identify the stock
     * entity. The row's delta is added to the matching stock record's quantity field, the other
     * field is set to the product's linked value, and the record is marked processed. When no
     * stock record can be found, saveFieldValues is called with the row's index.
     */
    private void applyFormAmounts(DatabaseWrapper database, List<StringFieldsHolder> formDetails) {
        String employeeId = preferences.getString("employeeId");

        if (formDetails != null && formDetails.size() > 0) {
            String formName = promotionDiscountStore.getProductPriceMaster(formUuid);
            Long prodPriceId = promotionDiscountStore.getTypeExtra(formId, formName);
            // A missing price master gives 0, which is then used as the lookup id for the entity
            // field specs.
            prodPriceId = prodPriceId == null ? 0 : prodPriceId;

            HashMap<Integer, Long> entityFieldSpecIds = promotionDiscountStore.getEntityFieldSpecs(prodPriceId, 3);

            String stockName = promotionDiscountStore.getStockMaster(formUuid);
            // An empty stock master name gives 0. Any other value is parsed as a long, so a
            // non-numeric name throws NumberFormatException.
            Long warStockId = TextUtils.isEmpty(stockName) ? 0 : Long.parseLong(stockName);
            //stock fields
            HashMap<Integer, Long> stocksFieldSpecIds = promotionDiscountStore.getEntityFieldSpecs(warStockId, 5);
            // Nothing is written unless both the stock and the price field spec maps are
            // non-empty.
            if (stocksFieldSpecIds.size() > 0 && entityFieldSpecIds.size() > 0) {

                long qtyFieldSpecId = stocksFieldSpecIds.get(19);
                long date_value = stocksFieldSpecIds.get(2);

                String stockMaster = promotionDiscountStore.getProductMaster(formUuid);

                Long prodId = TextUtils.isEmpty(stockMaster) ? 0 : Long.parseLong(stockMaster);
                HashMap<Integer, Long> entityFieldSpecIds2 = promotionDiscountStore.getEntityFieldSpecs(prodId, 2);
                for (int i = 0; i < formDetails.size(); i++) {
                    // The first lookup keys the stock record on the row's first and third texts,
                    // both parsed as longs.
                    Long stockId = entityFieldDao.findStockEntityId(warStockId == null ? 0 : warStockId,stocksFieldSpecIds,formUuid,Long.parseLong(formDetails.get(i).getFirstText()), Long.parseLong(formDetails.get(i).getThirdText()));
                    // In parallel, the product's name is resolved from the first text and combined
                    // with the fourth text to find a product entity id. That id is used only when
                    // the direct stock lookup fails.
                    String productName = entityFieldDao.getLocalValueOfField(entityFieldSpecIds, false, formDetails.get(i).getFirstText());
                    Long productNamePId = entityFieldDao.findEntityIdByProductAndUom(entityFieldSpecIds, formUuid, productName, formDetails.get(i).getFourthText());
                    if (stockId != null) {
                        AssignmentRecord quantityField = entityFieldDao.getEntityField(stockId, qtyFieldSpecId);
                        AssignmentRecord dateField = entityFieldDao.getEntityField(stockId, date_value);
                        if (quantityField != null) {
                            // The delta is added to the stored quantity and the result kept to two
                            // decimals. For example, a stored "10.5" plus a row value of "2" saves
                            // "12.50".
                            quantityField.setValue(String.format(Locale.US, "%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(formDetails.get(i).getSecondText())));
                            String prodPrice = entityFieldDao.getLinkedRemoteValue(entityFieldSpecIds2, entityFieldSpecIds, false, formDetails.get(i).getFirstText());
                            if (dateField != null) {
                                // A missing linked value is saved as an empty string rather than
                                // left unchanged.
                                dateField.setValue(prodPrice == null ? "" : prodPrice);
                                entityFieldDao.saveEntityFieldWith(dateField, database);
                            }
                            entityFieldDao.saveEntityFieldWith(quantityField, database);
                            EntityRecord stockRecord = entityDao.findEntityRecord(database, stockId);
                            if (stockRecord != null) {
                                // Marking the record processed and saving it through the same
                                // wrapper keeps it in step with the field writes above.
                                stockRecord.setDirty(Boolean.TRUE);
                                entityDao.saveRecord(stockRecord, database, null);
                            }
                        }
                    } else if (productNamePId != null) {
                        // The fallback looks up a stock record by product entity id and the fourth
                        // text; the same lookup runs a second time to get the id.
                        if (entityFieldDao.findStockEntityId(warStockId == null ? 0 : warStockId,stocksFieldSpecIds,formUuid,productNamePId, Long.parseLong(formDetails.get(i).getFourthText()))!=null) {
                            Long entityId = entityFieldDao.findStockEntityId(warStockId == null ? 0 : warStockId,stocksFieldSpecIds,formUuid, productNamePId, Long.parseLong(formDetails.get(i).getFourthText()));
                            AssignmentRecord quantityField = entityFieldDao.getEntityField(entityId, qtyFieldSpecId);
                            AssignmentRecord dateField = entityFieldDao.getEntityField(entityId, date_value);
                            if (quantityField != null) {
                                quantityField.setValue(String.format(Locale.US, "%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(formDetails.get(i).getSecondText())));
                                String prodPrice = entityFieldDao.getLinkedRemoteValue(entityFieldSpecIds2, entityFieldSpecIds, false, String.valueOf(productNamePId));
                                if (dateField != null) {
                                    dateField.setValue(prodPrice == null ? "" : prodPrice);
                                    entityFieldDao.saveEntityFieldWith(dateField, database);
                                }
                                entityFieldDao.saveEntityFieldWith(quantityField, database);
                                EntityRecord stockRecord = entityDao.findEntityRecordById(entityId);
                                if (stockRecord != null) {
                                    stockRecord.setDirty(Boolean.TRUE);
                                    entityDao.saveRecord(stockRecord, database, null);
                                }
                            }
                        } else {
                            // No existing stock record matches this row, so saveFieldValues
                            // handles row i.
                            saveFieldValues(warStockId, stocksFieldSpecIds, entityFieldSpecIds, formUuid, formDetails, employeeId, i, database, entityFieldSpecIds2);
                        }
                    } else {
                        saveFieldValues(warStockId, stocksFieldSpecIds, entityFieldSpecIds, formUuid, formDetails, employeeId, i, database, entityFieldSpecIds2);
                    }
                }
            }
        }
    }

    /**
     * For each item on the given item's page, builds an item helper against the layout. Helpers
     * that are already attached are released, and the rest are added to the container.
     */
    private void addFormFieldViews(FormItem formItem, LinearLayout linearLayout) {
        List<FormItem> pageItems = FormItem.findPageItems(database, formItem.getPageId());
        for (FormItem item : pageItems) {
            in.dorsanex.effortplus.FormField formField = ItemHelperFactory.createItemHelper(this,this,linearLayout,item);
            if (formField.isAttached()) {
                formField.release();
            } else {
                formField.addToContainer();
                // On API levels below 11 the root view is also added to the layout for every item
                // that gets attached.
                if (Build.VERSION.SDK_INT < 11) {
                    linearLayout.addView(getRootView());
                }
            }
        }
    }

    /**
     * Builds a request for a data-source-backed field and either runs RemoteFieldsTask or applies
     * values straight away with applyRemoteValues.
     */
    private void sendFormRequest(FormSpecDataSource dataSource,
                                 Integer numericFieldType, FormItem item) {
        String uri = buildFormUri(dataSource, numericFieldType);

        // A data source that yields no uri ends the call without sending anything.
        if (uri == null) {
            return;
        }

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(uri);

        // If fillFieldValues reports failure, the request is dropped and no values are applied.
        boolean success = fillFieldValues(dataSource, numericFieldType, builder);
        if (!success) {
            return;
        }

        // For online-enabled specs, the task runs only when the field has no NA-style value and a
        // network is available. Otherwise values are applied straight away with a null response
        // and "NO" when the NA check was true, "YES" when it was false.
        if (formSpecDao.isOnlineForm(formId)) {
            boolean isValueNA = fieldsDao.hasFieldWithValue(item.getFieldSpecUniqueId(), item.getType(), item.getDisplayValue());
            if (!isValueNA && AppUtils.isNetworkAvailable(getApplicationContext())) {
                new RemoteFieldsTask(dataSource, numericFieldType, builder.build()).execute();
            } else {
                applyRemoteValues(dataSource, numericFieldType, null, isValueNA ? "NO" : "YES");
            }
        } else {
            // Specs that are not online-enabled always start the task, with no network check.
            new RemoteFieldsTask(dataSource, numericFieldType, builder.build()).execute();
        }
    }

    /**
     * Works like applyFormAmounts, except the quantity and value field spec ids come from
     * EffortProvider constants instead of the entity field spec maps. hasWH picks which flag is
     * sent to the product name and linked value lookups.
     */
    private void applyAmountsByForm(DatabaseWrapper wrapper, List<StringFieldsHolder> recordDtos) {
        // the warehouse form uses its own stock field specs
        long qtyFieldSpecId = EffortProvider.StockFieldSpecs.quantityFieldSpecId;
        long dateFieldSpecId = EffortProvider.StockFieldSpecs.valueFieldSpecId;
        boolean hasWH = false;
        // Only this uuid switches to the warehouse field spec ids and sets hasWH.
        if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
            qtyFieldSpecId = EffortProvider.StockFieldSpecs.warehouseQuantityFieldSpecId;
            dateFieldSpecId = EffortProvider.StockFieldSpecs.warehouseValueFieldSpecId;
            hasWH = true;
        }
        String employeeId = preferences.getString("employeeId");

        if (recordDtos != null && recordDtos.size() > 0) {
            // Each row's texts are read as in applyFormAmounts: first is a product id, second a
            // quantity delta, third and fourth the numeric keys for the stock record.
            for (int i = 0; i < recordDtos.size(); i++) {
                // The warehouse and non-warehouse branches are the same except for the boolean
                // passed to getFieldValueForEntity and getLinkedRemoteValueByFlag.
                if (hasWH) {
                    Long stockId = entityFieldDao.findStockEntityIdByEmployee(formUuid, Long.parseLong(recordDtos.get(i).getFirstText()), Long.parseLong(recordDtos.get(i).getThirdText()));
                    String productName = entityFieldDao.getFieldValueForEntity(true, recordDtos.get(i).getFirstText());
                    Long productNamePId = entityFieldDao.findEntityIdByFieldPair(formUuid, productName, recordDtos.get(i).getFourthText());
                    if (stockId != null) {
                        AssignmentRecord quantityField = entityFieldDao.getEntityField(stockId, qtyFieldSpecId);
                        AssignmentRecord dateField = entityFieldDao.getEntityField(stockId, dateFieldSpecId);
                        if (quantityField != null) {
                            // The row's quantity is added to the stored value, which is then kept
                            // to two decimals. For example, "4" plus "1.25" becomes "5.25".
                            quantityField.setValue(String.format(Locale.US, "%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(recordDtos.get(i).getSecondText())));
                            String prodPrice = entityFieldDao.getLinkedRemoteValueByFlag(true, recordDtos.get(i).getFirstText());
                            if (dateField != null) {
                                dateField.setValue(prodPrice == null ? "" : prodPrice);
                                entityFieldDao.saveEntityFieldWith(dateField, wrapper);
                            }
                            entityFieldDao.saveEntityFieldWith(quantityField, wrapper);
                            EntityRecord stockRecord = entityDao.findEntityRecord(wrapper, stockId);
                            if (stockRecord != null) {
                                stockRecord.setDirty(Boolean.TRUE);
                                entityDao.saveRecord(stockRecord, wrapper, null);
                            }
                        }
                    } else if (productNamePId != null) {
                        // When no stock record matches the first and third texts, a second lookup
                        // uses the product entity found by name together with the fourth text.
                        if (entityFieldDao.findStockEntityIdByEmployee(formUuid, productNamePId, Long.parseLong(recordDtos.get(i).getFourthText())) != null) {
                            Long entityId = entityFieldDao.findStockEntityIdByEmployee(formUuid, productNamePId, Long.parseLong(recordDtos.get(i).getFourthText()));
                            AssignmentRecord quantityField = entityFieldDao.getEntityField(entityId, qtyFieldSpecId);
                            AssignmentRecord dateField = entityFieldDao.getEntityField(entityId, dateFieldSpecId);
                            if (quantityField != null) {
                                quantityField.setValue(String.format(Locale.US, "%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(recordDtos.get(i).getSecondText())));
                                String prodPrice = entityFieldDao.getLinkedRemoteValueByFlag(true, String.valueOf(productNamePId));
                                if (dateField != null) {
                                    dateField.setValue(prodPrice == null ? "" : prodPrice);
                                    entityFieldDao.saveEntityFieldWith(dateField, wrapper);
                                }
                                entityFieldDao.saveEntityFieldWith(quantityField, wrapper);
                                EntityRecord stockRecord = entityDao.findEntityRecordById(entityId);
                                if (stockRecord != null) {
                                    stockRecord.setDirty(Boolean.TRUE);
                                    entityDao.saveRecord(stockRecord, wrapper, null);
                                }
                            }
                        } else {
                            // When no stock record exists, a new one is created only for the two
                            // uuids checked here. For any other form, the row is skipped without
                            // an error.
                            if (formUuid.equals("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
                                saveFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                            } else if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
                                saveFieldValues(formUuid, recordDtos, employeeId, i, wrapper);
                            }
                        }
                    } else {
                        if (formUuid.equals("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
                            saveFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                        } else if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
                            saveFieldValues(formUuid, recordDtos, employeeId, i, wrapper);
                        }
                    }
                } else {
                    // The non-warehouse path keeps the default stock field spec ids and passes
                    // false to the name and linked value lookups.
                    Long stockId = entityFieldDao.findStockEntityIdByEmployee(formUuid, Long.parseLong(recordDtos.get(i).getFirstText()), Long.parseLong(recordDtos.get(i).getThirdText()));
                    String productName = entityFieldDao.getFieldValueForEntity(false, recordDtos.get(i).getFirstText());
                    Long productNamePId = entityFieldDao.findEntityIdByFieldPair(formUuid, productName, recordDtos.get(i).getFourthText());
                    if (stockId != null) {
                        AssignmentRecord quantityField = entityFieldDao.getEntityField(stockId, qtyFieldSpecId);
                        AssignmentRecord dateField = entityFieldDao.getEntityField(stockId, dateFieldSpecId);
                        if (quantityField != null) {
                            // A quantity delta that cannot be parsed throws NumberFormatException,
                            // which ends the loop and leaves the remaining rows unprocessed.
                            quantityField.setValue(String.format(Locale.US, "%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(recordDtos.get(i).getSecondText())));
                            String prodPrice = entityFieldDao.getLinkedRemoteValueByFlag(false, recordDtos.get(i).getFirstText());
                            if (dateField != null) {
                                dateField.setValue(prodPrice == null ? "" : prodPrice);
                                entityFieldDao.saveEntityFieldWith(dateField, wrapper);
                            }
                            entityFieldDao.saveEntityFieldWith(quantityField, wrapper);
                            EntityRecord stockRecord = entityDao.findEntityRecord(wrapper, stockId);
                            if (stockRecord != null) {
                                stockRecord.setDirty(Boolean.TRUE);
                                entityDao.saveRecord(stockRecord, wrapper, null);
                            }
                        }
                    } else if (productNamePId != null) {
                        if (entityFieldDao.findStockEntityIdByEmployee(formUuid, productNamePId, Long.parseLong(recordDtos.get(i).getFourthText())) != null) {
                            Long entityId = entityFieldDao.findStockEntityIdByEmployee(formUuid, productNamePId, Long.parseLong(recordDtos.get(i).getFourthText()));
                            AssignmentRecord quantityField = entityFieldDao.getEntityField(entityId, qtyFieldSpecId);
                            AssignmentRecord dateField = entityFieldDao.getEntityField(entityId, dateFieldSpecId);
                            if (quantityField != null) {
                                quantityField.setValue(String.format(Locale.US, "%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(recordDtos.get(i).getSecondText())));
                                String prodPrice = entityFieldDao.getLinkedRemoteValueByFlag(false, String.valueOf(productNamePId));
                                if (dateField != null) {
                                    dateField.setValue(prodPrice == null ? "" : prodPrice);
                                    entityFieldDao.saveEntityFieldWith(dateField, wrapper);
                                }
                                entityFieldDao.saveEntityFieldWith(quantityField, wrapper);
                                EntityRecord stockRecord = entityDao.findEntityRecordById(entityId);
                                if (stockRecord != null) {
                                    stockRecord.setDirty(Boolean.TRUE);
                                    entityDao.saveRecord(stockRecord, wrapper, null);
                                }
                            }
                        } else {
                            // This fallback is identical to the warehouse branch, so record
                            // creation depends only on formUuid and not on hasWH.
                            if (formUuid.equals("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
                                saveFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                            } else if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
                                saveFieldValues(formUuid, recordDtos, employeeId, i, wrapper);
                            }
                        }
                    } else {
                        if (formUuid.equals("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
                            saveFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                        } else if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
                            saveFieldValues(formUuid, recordDtos, employeeId, i, wrapper);
                        }
                    }
                }

            }
        }
    }

    /**
     * Carries a job state id and the Job itself as "stage_job", so the form opens for that job
     * stage with the given view mode.
     */
    public static Intent buildJobStateIntent(Context context, long formSpecId, ViewMode mode, FormAction actionMode, int jobState, Job job, Long localCustomerId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("job_state_id", jobState);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("stage_job", job);

        return intent;
    }

    /**
     * Also carries the temporary-job and forced flags plus the current localFormId, which may be
     * null when no form has been saved yet.
     */
    public static Intent buildTemporaryJobIntent(Context context, long formSpecId, ViewMode mode, FormAction actionMode, int jobState, Job job, boolean isTemporary, Long localCustomerId, boolean isForced, Long currentFormId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("job_state_id", jobState);
        intent.putExtra("stage_job", job);
        intent.putExtra("is_temporary_job", isTemporary);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("is_forced", isForced);
        intent.putExtra("localFormId", currentFormId);
        return intent;
    }

    /**
     * Shows a loading dialog, then posts finishEditing and the dialog dismissal 50 ms later.
     * Posting instead of running inline lets the dialog be shown before the work starts.
     */
    private void reloadFormAfterDelay() {
        showProgressDialog(getString(in.dorsanex.siemens.R.string.loading));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishEditing();
                dismissDialog();
            }
        }, 50);
    }

    /**
     * Finds the computed items in the same section instance that relate to the changed item,
     * clears them and refreshes their defaults. It returns only those whose formula names the
     * item's selector directly.
     */
    private List<FormItem> collectRelatedForms(FormItem item) {
        List<FormItem> computedItems = FormItem.getComputedItems(database,
                item.getSectionInstanceId(),
                item.getSelector());
        List<FormItem> relatedItems = new ArrayList<>();

        for (FormItem computedItem : computedItems) {
            // A computed item whose remote value passes isValidValue is cleared and refreshed
            // before its formula is checked, so it can be refreshed again below.
            if (computedItem.getRemoteValue() != null && isValidValue(formUuid, computedItem.getRemoteValue())) {
                computedItem.clearValuesAndSave(database);
                BaseInputHelper inputHelper2 = InputHelperFactory.createHelper(this, this, computedItem);
                inputHelper2.refreshDefault();
            }
            Set<String> fieldsUsedInFormula = computedItem.getFieldsUsedInFormula(this);
            // Items with no formula fields have already had the remote value check above and need
            // nothing more.
            if (fieldsUsedInFormula == null) {
                continue;
            }
            for (String fieldSelector : fieldsUsedInFormula) {
                // Everything from the first underscore on is dropped before comparing. For
                // example, "qty_2" is compared as "qty".
                if (fieldSelector.contains("_")) {
                    fieldSelector = fieldSelector.split("_")[0];
                }
                // Because suffixes are stripped, a formula using both "qty_1" and "qty_2" adds the
                // same item to the result twice.
                if (fieldSelector.equals(item.getSelector())) {
                    computedItem.clearValuesAndSave(database);
                    BaseInputHelper inputHelper2 = InputHelperFactory.createHelper(this, this, computedItem);
                    relatedItems.add(computedItem);
                    inputHelper2.refreshDefault();
                } else if (fieldSelector.equals(translate2(formUuid))) {
                    if (computedItem.isComputed() || (computedItem.isDefaultField() && hasPendingChanges(computedItem))) {
                        computedItem.clearValuesAndSave(database);
                    }
                    BaseInputHelper inputHelper2 = InputHelperFactory.createHelper(this, this, computedItem);
                    inputHelper2.refreshDefault();
                }
            }
        }
        // Only the items that depend directly on the changed item are returned; items refreshed
        // for other reasons are left out.
        return relatedItems;
    }

    /**
     * Fills the DAO fields from application-context singletons. PromotionFormSpecDetailDao is
     * fetched without keeping the result, so the only effect is whatever its getInstance does.
     */
    private void initServices() {
        settingsStore = SettingsStore.getInstance(getApplicationContext());
        preferences = settingsStore;
        formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        fieldsDao = FieldsDao.getInstance(getApplicationContext());
        sectionSpecDao = SectionSpecDao.getInstance(getApplicationContext());
        formRepository = FormRepository.getInstance(getApplicationContext());
        activitySpecDao = ActivitySpecDao.getInstance(getApplicationContext());
        customEntityActivityDao = CustomEntityActivityDao.getInstance(getApplicationContext());
        quickLinkDao = QuickLinkDao.getInstance(getApplicationContext());
        reportConfigDao = ReportConfigDao.getInstance(getApplicationContext());
        workActionSpecDao = WorkActionSpecDao.getInstance(getApplicationContext());
        employeeDao = EmployeeDao.getInstance(getApplicationContext());
        offlineListUpdateDao = OfflineListUpdateDao.getInstance(getApplicationContext());
        workFlowStatusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
        localizeFormFieldDao = LocalizeFormFieldDao.getInstance(getApplicationContext());
        fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
        entityFieldDao = EntityFieldDao.getInstance(getApplicationContext());
        entityFilterFunctionFieldsMappingDao = EntityFilterFunctionFieldsMappingDao.getInstance(getApplicationContext());
        stockQuantityDao = EntityFieldDao.getInstance(getApplicationContext());
        entityDao = EntityDao.getInstance(getApplicationContext());
        fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
        formSubmissionStatusDao = FormSubmissionStatusDao.getInstance(getApplicationContext());
        formSubmissionInstanceConfigDao = FormSubmissionInstanceConfigDao.getInstance(getApplicationContext());
        formSubmissionDependencyDao = FormSubmissionDependencyDao.getInstance(getApplicationContext());
        referenceFormInstanceSubmissionDao = ReferenceFormInstanceSubmissionDao.getInstance(getApplicationContext());
        workFlowStatusStore = WorkFlowStatusDao.getInstance(getApplicationContext());
        workFormAutoFillSpecStore = WorkFormAutoFillSpecStore.getInstance(getApplicationContext());
        formAutoFillSectionDao = FormAutoFillSectionDao.getInstance(getApplicationContext());
        promotionDiscountStore = PromotionDiscountStore.getInstance(getApplicationContext());
        stockFilterDao = StockFilterDao.getInstance(getApplicationContext());
        workStatusHistoryDao = WorkStatusHistoryDao.getInstance(getApplicationContext());
        PromotionFormSpecDetailDao.getInstance(getApplicationContext());
        promotionFormSpecDao = PromotionFormSpecDao.getInstance(getApplicationContext());
        sectionFieldDao = SectionFieldDao.getInstance(getApplicationContext());
        fieldIdMapper = SectionFieldDao.getInstance(getApplicationContext());
        sectionFieldStore = SectionFieldStore.getInstance(getApplicationContext());
    }

    /**
     * Resolves the spec id from uniqueId when the Intent is built, not when the screen opens, and
     * opens the form for editing in APP_TOOL_FORM mode.
     */
    public static Intent createAppToolFormIntent(Context context,
                                                 String uniqueId, Long mobileAppToolId, Long localWorkId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", FormSpecDao.getInstance(context.getApplicationContext()).getIdByUniqueId(uniqueId));
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.APP_TOOL_FORM);
        intent.putExtra("mobileAppToolId", mobileAppToolId);
        intent.putExtra("localWorkId", localWorkId);
        return intent;
    }

    /**
     * Replaces any current dialog with a message-only dialog that neither back nor an outside
     * touch can close. Any exception during dismiss, build or show is dropped, so the caller gets
     * no sign that nothing appeared.
     */
    private void showProgressDialog(String message) {
        try {
            dismissDialog();
            activeAlertDialog = new AlertDialog.Builder(this).create();
            activeAlertDialog.setCancelable(false);
            activeAlertDialog.setCanceledOnTouchOutside(false);
            activeAlertDialog.setMessage(message);
            activeAlertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the items that depend on formItem within its own section instance. Items of type 2
     * are handled by a section renderer; every other item only has its default value recomputed.
     */
    private void openSubForms(FormItem formItem) {
        List<FormItem> dependantItems = FormItem.getDependentItems(database, formItem.getSectionInstanceId(), formItem);
        for (FormItem dependantItem : dependantItems) {
            if (dependantItem.getItemType() == 2) {
                in.dorsanex.effortplus.FormField formSectionRenderer = new FormSectionRenderer(this, this, formContainer, dependantItem);
                // Adds the section view only when it is not already in the container, so repeated
                // changes to the same field don't stack copies of the section.
                if (formSectionRenderer.findView() == null) {
                    formSectionRenderer.addToContainer();
                }
                // Released on both paths once the section view is in place, so the renderer is not
                // kept beyond this loop.
                formSectionRenderer.release();
            } else {
                InputHelperFactory.createHelper(this, this, dependantItem).refreshDefault();
            }
        }
    }

    /**
     * The order matters: the database is opened, databases are copied, the FormItem table is
     * created, and only then can restoreState write rows into it.
     */
    private void initDatabase(Bundle savedInstanceState) {
        database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        copyDatabasesToGroups();
        FormItem.createTable(database);

        restoreState(savedInstanceState);
    }

    /**
     * Opens a saved form read-only. The spec id is the one the form was saved with, not the latest
     * version, and "is_from_route_plan_activities" is always true here.
     */
    public static Intent createViewFormIntent(Context context, long localFormId,
                                              Long assignedRouteId, Long activityId, Long localCustomEntityId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormRepository.getInstance(context.getApplicationContext()).getFormSpecIdByFormId(localFormId);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", FormController.ViewMode.VIEW);
        intent.putExtra("action_mode", FormController.FormAction.OPEN_FORM);
        intent.putExtra("local_assigned_route_id", assignedRouteId);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("localCustomerId", localCustomEntityId);
        intent.putExtra("is_from_route_plan_activities", true);
        return intent;
    }

    /**
     * Finds list filter criteria whose reference expression equals this item's selector within the
     * current form spec. Every item built from each criterion's field spec gets its default
     * recomputed and is collected. For example, two criteria matching three items each return six
     * items, in criteria order.
     */
    private List<FormItem> getLinkedForms(FormItem formItem) {
        ListFilteringCriteriaDao formListDao = ListFilteringCriteriaDao.getInstance(getApplicationContext());
        List<FilterCriteria> formListDtoList = formListDao.getByReferenceExpressionAndFormSpecId(formItem.getSelector(), formSpecId);
        List<FormItem> subFormList = new ArrayList<>();
        for (FilterCriteria listDto : formListDtoList) {
            List<FormItem> linkedForms = FormItem.getItemsByFieldSpecId(database, listDto.getFieldSpecId());
            for (FormItem linkedForm : linkedForms) {
                BaseInputHelper linkedFormField = InputHelperFactory.createHelper(this, this, linkedForm);
                subFormList.add(linkedForm);
                linkedFormField.refreshDefault();
            }
        }
        return subFormList;
    }

    /**
     * Saves a single placeholder row with item type -1 and view id 201, so the table is not empty
     * when the form has no real items yet.
     */
    private void createEmptyForm() {
        FormItem spinner = new FormItem();
        spinner.setItemType(-1);
        spinner.setViewId(201);
        spinner.saveItem(database);
    }

    /**
     * Links the form, the work and the action spec through extras; getActionSpecId reads the
     * "action_spec_id" key back on the receiving side.
     */
    public static Intent createActionFormIntent(Context context, long localFormId,
                                                long formSpecId, long actionSpecId, long localWorkId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.FILL_ACTION_FORM);
        return intent;
    }

    /**
     * Asks before submitting, showing whatever infoMessages holds at that moment. "Continue"
     * dismisses and then calls submitForm, and any JSONException it throws is ignored. "cancel"
     * only dismisses. An outside touch does not close the dialog, but setCancelable is not called,
     * so back still does.
     */
    private void showSubmitWarning() {
        getContext();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Warning !")
                .setMessage(infoMessages)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            submitForm();
                        } catch (JSONException e) {
                        }
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Acts only on fields of type 31. For each employee filter tied to this selector and form
     * spec, the defaults of the filtered fields are recomputed. Unlike getLinkedForms, it returns
     * nothing.
     */
    private void openSpecialForms(FormItem formItem) {
        if (formItem.getType().intValue() != 31) {
            return;
        }

        EmployeeFilteringCriteriaDao employeeListDao = EmployeeFilteringCriteriaDao.getInstance(getApplicationContext());
        List<EmployeeFieldFilter> employeeListDtoList = employeeListDao.getByFormAndExpression(formItem.getSelector(), formSpecId);
        for (EmployeeFieldFilter listDto : employeeListDtoList) {
            List<FormItem> linkedForms = FormItem.getItemsByFieldSpecId(database, listDto.getFieldSpecId());
            for (FormItem linkedForm : linkedForms) {
                BaseInputHelper linkedFormField = InputHelperFactory.createHelper(this, this, linkedForm);
                linkedFormField.refreshDefault();
            }
        }
    }

    // Field types listed here are excluded
    private boolean isSupportedFieldType(FormItem formItem) {
        // Returns false if the type equals any of the eight listed codes and true otherwise;
        // getType() is unboxed, so an item with a null type throws NullPointerException.
        return formItem.getType().intValue() != 13 && formItem.getType().intValue() != 12 && formItem.getType().intValue() != 22
                && formItem.getType().intValue() != 27 && formItem.getType().intValue() != 6 && formItem.getType().intValue() != 5
                && formItem.getType().intValue() != 25 && formItem.getType().intValue() != 30;
    }

    /**
     * Looks up the spec the saved form was built on and then its latest version, so the form is
     * refilled against the newest spec. The customer id goes under "localCustomerId".
     */
    public static Intent createFillActivityIntentByLocalForm(Context context, long localFormId, long customId) {
        long baseFormSpecId = FormRepository.getInstance(context).getFormSpecIdByFormId(localFormId);
        long latestFormSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(baseFormSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", latestFormSpecId);
        intent.putExtra("localCustomerId", customId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM);
        return intent;
    }

    /**
     * Splits a message into text and image-path chunks in order, returning the text after the last
     * tag. Each pass finds the first "<F1000...>" tag, which runs up to the first ">" with no "<"
     * before it. The text before the tag is stored with false and the file path with true, and
     * LinkedHashMap keeps that interleaving. For example, "A<F1000 x>B<F1000 y>C" stores A, a
     * path, B and a path, then returns "C". A null strMsg throws from the StringBuilder
     * constructor.
     */
    public static String extractImageTags(String strMsg, LinkedHashMap<AppUtils.PrintLine, Boolean> imageList) {
        String filePath;
        Pattern k;
        Matcher u;
        String[] d;
        StringBuilder checkMsg = new StringBuilder(strMsg);
        strMsg = checkMsg.toString();
        while (true) {
            // regex for <F1000 ....>
            k = Pattern.compile("(<F1000[^<]*>)");
            u = k.matcher(strMsg);
            //condition will false once no tag is found in the msg
            if (u.find()) {
                // The limit of 2 splits only at the first match, the same tag find() located, so
                // d[1] keeps any later tags for the next pass.
                d = strMsg.split("(<F1000[^<]*>)", 2);
                Element preValuesDoc = Jsoup.parse(u.group());
                Element body = preValuesDoc.select("body").get(0);//body of the tag from reg ex
                if (body.children().get(0).attributes().hasKey("path")) {//path is the path of the file
                    // The "{Image}" placeholder becomes a space. The prefix, with "{prefix}" also
                    // turned into a space, is added on a new line after the preceding text, so it
                    // sits just before the image in the output.
                    filePath = body.children().get(0).attributes().get("path").replace("{Image}", " ");
                    //get the prefix file from the body
                    String prefix = body.children().get(0).attributes().get("prefix").replace("{prefix}", " ");
                    //get prefix till the image tage
                    d[0] = new StringBuilder(d[0]).append("\n" + prefix).toString();
                } else {
                    // With no path, an empty string is still stored as an image chunk, so each tag
                    // always adds exactly two entries.
                    filePath = "";
                }
                imageList.put(new AppUtils.PrintLine(d[0]), false);
                imageList.put(new AppUtils.PrintLine(filePath), true);
                strMsg = d[1];//this the remaing part of the whole msg after the image tag is replace
            } else {
                break;
            }
        }
        // normal text if tags removed
        return strMsg;
    }

    /**
     * Reads the "action_spec_id" extra that createActionFormIntent writes, passing 0L to
     * IntentExtras.getLongExtraOrNull.
     */
    public static Long getActionSpecId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "action_spec_id", 0L);
    }

    /**
     * A stored WorkStatusDto for localWorkId gives false. With no stored status, a work that has a
     * work flow gives the caller's defaultResult, and one without gives true. For example,
     * needsStatusCheck(false) for a new work with a work flow returns false.
     */
    private boolean needsStatusCheck(boolean defaultResult) {
        WorkFlowStatusDao statusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkStatusDto workStatus = WorkStatusStore.getInstance(getApplicationContext()).find(localWorkId);
        if (workStatus != null) {
            return false;
        }
        if (workStatus == null) {
            if (statusDao.hasWorkFlow(localWorkId)) {
                return defaultResult;
            }
            return true;
        }
        return false;
    }

    /**
     * Same as createFillActivityIntentByLocalForm, except that the id goes under
     * "localCustomEntityId" rather than "localCustomerId", so the receiver treats it as a custom
     * entity.
     */
    public static Intent createFillActivityIntentCustomEntity(Context context, long localFormId, long customId) {
        long baseFormSpecId = FormRepository.getInstance(context).getFormSpecIdByFormId(localFormId);
        long latestFormSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(baseFormSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", latestFormSpecId);
        intent.putExtra("localCustomEntityId", customId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM);
        return intent;
    }

    /**
     * Re-evaluates the form only when resetting the focused field really changed its value. It
     * stops quietly when nothing has focus, the view has no view-id tag, or no row matches that
     * id.
     */
    private void onFocusedFieldAction() {
        View focusedVIew = formContainer.findFocus();
        if (focusedVIew == null) {
            return;
        }

        Integer viewId = (Integer) focusedVIew.getTag(in.dorsanex.siemens.R.id.tag_view_id);
        if (viewId == null) {
            return;
        }

        FormItem formItem = FormItem.findItemByViewId(database, viewId);
        if (formItem == null) {
            return;
        }

        in.dorsanex.effortplus.FormField formField = ItemHelperFactory.createItemHelper(this, this, formContainer, formItem);
        // The snapshot must be taken before reset(), since reset changes formItem and the
        // comparison needs the earlier values.
        FormItem originalFormItem = formItem.copyValues();
        formField.reset();
        if (FormItem.haveSameValues(originalFormItem, formItem)) {
            return;
        }
        evaluateForm(formItem);
    }

    /**
     * Reads the "activity_id" extra set by createFillActivityIntent and createViewFormIntent.
     */
    public static Long getActivityId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "activity_id", 0L);
    }

    /**
     * Unlike checkStockDirect, this passes stockFilterDao to recalculateFields. productLabel
     * collects the shortage messages for the caller.
     */
    private boolean checkStockAvailable(String username, List<StringFieldsHolder> deductFieldSpecList1, StringBuilder productLabel) {
        return recalculateFields(stockFilterDao, username, deductFieldSpecList1, productLabel);
    }

    /**
     * Uses the spec the saved form was built on, unlike the ByLocalForm variant, which moves to
     * the latest version.
     */
    public static Intent createFillActivityIntent(Context context, long localFormId,
                                                  Long assignedRouteId, Long activityId, Long localCustomerId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormRepository.getInstance(context.getApplicationContext()).getFormSpecIdByFormId(localFormId);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM);
        intent.putExtra("local_assigned_route_id", assignedRouteId);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("localCustomerId", localCustomerId);
        return intent;
    }

    /**
     * Marks the form final (not temporary, not draft) and saves it. If updateWork is set, it also
     * marks the owning work as not draft, saves it, updates the work's forms, resets the
     * status-history sync flag and notifies listeners. settingsStore must already be set by
     * initServices.
     */
    private void commitForm(Form form, boolean isNewForm, boolean isEditMode, boolean updateWork, boolean isOfflineSave,
                            DatabaseWrapper db) {
        // The modification time is taken from the client-side time, so the saved record reflects
        // when the user edited it rather than when this commit ran.
        form.setModificationTime(form.getLocalModificationTime());
        Boolean flagOff = Boolean.FALSE;
        form.setTemporary(flagOff);
        // The filler id and name are filled from settings only when missing, so editing someone
        // else's form keeps the original filler; the modifier fields just below are always
        // overwritten with the current employee.
        if (form.getFilledById() == null) {
            form.setFilledById(settingsStore.getLong(db, "employeeId"));
        }
        if (TextUtils.isEmpty(form.getFilledByName())) {
            form.setFilledByName(settingsStore.getString(db, "employeeName"));
        }
        form.setModifiedById(settingsStore.getLong(db, "employeeId"));
        form.setModifiedByName(settingsStore.getString(db, "employeeName"));
        form.setDraft(flagOff);
        formRepository.saveFormInDb(db, form, false, null);
        if (updateWork) {
            followUpWork.setTemporary(flagOff);
            // The work is saved before updating its forms and status history, which then act on
            // the non-draft state; listeners are notified last, once all three writes are done.
            WorksDao.getInstance(getApplicationContext()).saveWork(db, followUpWork, null, false);
            formRepository.updateFormsForWork(followUpWork.getLocalId(), false);
            WorkStatusHistoryDao.getInstance(getApplicationContext()).updateSyncStatus(workId, false);
            AppUtils.notifyWorkChanged(followUpWork.getLocalId().intValue(), getApplicationContext());
        }
    }

    /**
     * Builds a throwaway item, never saved to the database, with type 14 and the field's value and
     * spec id, so FieldValueUtils.getSelectedIds can parse the raw value the way it does a field
     * item.
     */
    private List<Long> getSelectedListIds(FormField fieldData) {
        FormItem formItem = new FormItem();
        formItem.setLocalValue(fieldData.getValue());
        formItem.setType(14);
        formItem.setFieldSpecId(fieldData.getFieldSpecId());
        return FieldValueUtils.getSelectedIds(this, formItem);
    }

    /**
     * Goes to updateFieldValues without the stock filter DAO, in contrast to checkStockAvailable.
     */
    private boolean checkStockDirect(String username, List<StringFieldsHolder> deductFieldSpecList1, StringBuilder productLabel) {
        return updateFieldValues(username, deductFieldSpecList1, productLabel);
    }

    /**
     * Puts the EntityRecord and Location objects straight into the extras, so the receiver reads
     * them back from the Intent. The spec id comes from getLatestVersionId(localFormId), while
     * localFormId itself is not stored as an extra.
     */
    public static Intent createCheckInIntent(Context context, Long localWorkId,
                                             EntityRecord checkInCustomerDto, String reason, boolean forceCheckIn,
                                             Location location, String action, FormController.FormAction formAction, Long localFormId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        Long formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(localFormId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("entity", checkInCustomerDto);
        intent.putExtra("checkInReason", reason);
        intent.putExtra("isForceCheckIn", forceCheckIn);
        intent.putExtra("location", location);
        intent.putExtra("action", action);
        intent.putExtra("action_mode", formAction);
        intent.putExtra("formSpecId", formSpecId);
        return intent;
    }

    /**
     * Returns null when appendQueryParameters reports failure, so callers must handle a null URI
     * string as well as a built one.
     */
    private String buildFormUri(FormSpecDataSource formSpecDataSource, Integer formItemId) {
        Uri.Builder builder = Uri.parse(formSpecDataSource.getUrl()).buildUpon();
        if (!appendQueryParameters(formSpecDataSource, formItemId, builder)) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Resolves the latest spec version through localFormId and carries only that spec id, the
     * action mode and the location record.
     */
    public static Intent createLocationIntent(Context context, long localFormId,
                                              FormController.FormAction formAction, LocationRecord locationDto) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId",
                FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(Long.valueOf(localFormId)).longValue());
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", formAction);
        intent.putExtra("locationDto", locationDto);
        return intent;
    }

    /**
     * Returns true as soon as one unit of measure yields a result whose "isValid" is 1. Higher
     * units from toUomlist are tried first, and each call gets the previous call's nonzero
     * "remainingQuan", or otherwise the running remainingQuan. For example, deducting 10 where the
     * first unit returns isValid 0 and remainingQuan 4 makes the next call use 4. On failure it
     * appends a shortage line to productLabel and returns false.
     */
    private boolean deductStock(Long productFieldGroupNo, HashMap<Integer, Long> map, Long productFieldSpecId,
                                HashMap<Integer, Long> productFieldIndex, HashMap<Integer, Long> uomFieldIndexMap,
                                boolean upStreamDeduction, String selectedProduct, String uName,
                                HashMap<Long, Double> productUomQuan, StringBuilder productLabel, Double stockAvailable,
                                Double deductQuan, Double productUomFactor, String productUom, List<String> toUomlist) {
        HashMap productUomResult = new HashMap<>();
        Double remainingQuan = deductQuan;
        for (String toUomList : toUomlist) {
            EffortApplication.logDebug("FromUOM for the Product", selectedProduct + "," + toUomList);
            productUomResult = allocateProductStock(uomFieldIndexMap, productFieldGroupNo, map, productFieldSpecId, productFieldIndex,
                    toUomList, upStreamDeduction,
                    selectedProduct, uName, stockAvailable,
                    productUomResult.get("remainingQuan") != null && (double) productUomResult.get("remainingQuan") != 0
                            ? (Double) productUomResult.get("remainingQuan") : remainingQuan,
                    productUomQuan, productLabel);
            if (productUomResult != null && productUomResult.size() > 0) {
                EffortApplication.logDebug("Deduct from higher Quan", selectedProduct + "," + productUomResult);
                if (((double) productUomResult.get("isValid")) == 1) {
                    EffortApplication.logDebug("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
                remainingQuan = (Double) productUomResult.get("remainingQuan");
            }
        }

        //check lower uom only if higher uom conversion fails
        if (productUomResult.size() == 0 || productUomResult.size() > 0 && ((double) productUomResult.get("isValid")) == 0) {
            List<String> productUoms = new ArrayList<String>();
            HashMap<String, Double> productUomResult1 = new HashMap<>();
            productUoms = stockQuantityDao.findStockQuantityValues(productFieldSpecId, productFieldIndex, productUom, uName, false);
            for (String ToUom : productUoms) {
                EffortApplication.logDebug("ToUom for the Product", selectedProduct + "," + ToUom);
                productUomResult1 = evaluateValidity(productFieldGroupNo, map, productFieldSpecId, productFieldIndex, uomFieldIndexMap,
                        ToUom, upStreamDeduction,
                        selectedProduct, uName, stockAvailable,
                        productUomResult1 != null && productUomResult1.size() > 0 && productUomResult1.get("remainingQuan") != null
                                && productUomResult1.get("remainingQuan").doubleValue() != 0
                                ? productUomResult1.get("remainingQuan") : remainingQuan,
                        productUomQuan, productLabel);
                // "isValid" is stored as a double, so success is the value 1.0. Each lower-unit
                // call carries the previous call's nonzero remaining quantity, the same way the
                // higher-unit loop does.
                if (productUomResult1 != null && productUomResult1.size() > 0 && productUomResult1.get("isValid").doubleValue() == 1) {
                    EffortApplication.logDebug("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
            }
        }
        // selectedProduct must be a numeric id string, since Long.parseLong throws
        // NumberFormatException otherwise.
        String product = entityDao.getDisplayName(Long.parseLong(selectedProduct));
        // Double concatenation prints a decimal, so a stockAvailable of 5 gives "<name> has 5.0
        // stock"; zero or a negative value gives the "not available" wording instead.
        if (stockAvailable > 0) {
            productLabel.append(product + " has " + stockAvailable + " stock");
        } else {
            productLabel.append(product + " stock not available");
        }
        productLabel.append("\n");

        return false;
    }

    /**
     * The position is incremented only when it is below tabCount - 1. With four tabs, positions 0
     * to 2 move to the next index and position 3 stays put. updateTabButtons runs in both cases,
     * so the buttons are refreshed even on the last tab.
     */
    private void selectNextTab(View view) {
        TabLayout tabs = (TabLayout) findViewById(in.dorsanex.siemens.R.id.tabs);
        int tabCount = tabs.getTabCount();
        int selectedTabPosition = tabs.getSelectedTabPosition();
        if (selectedTabPosition < tabCount - 1) {
            selectedTabPosition++;
            tabs.getTabAt(selectedTabPosition).select();
        }
        updateTabButtons();
    }

    // Applies the difference between the old and new quantities to the configured custom entity fields
    private void applyFieldEntries(DatabaseWrapper db) {
        OfflineCustomEntityUpdateDao dao = OfflineCustomEntityUpdateDao.getInstance(getApplicationContext());
        FormSpecDao formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        CustomEntityDao customEntityDao = CustomEntityDao.getInstance(getApplicationContext());
        // The configurations are read in a fixed order, and the two counters below depend on that
        // order.
        List<OfflineCustomEntityUpdateConfiguration> offlineUpdateConfigurations = dao.getByFormSpecId(formUuid);
        int stockType = dao.findStockUpdateType(formUuid);
        boolean update = formSpecDao.isCeUpdateOnFormApproval(formUuid);
        // No update runs when there are no configurations, when the stock type is 2, or when
        // custom-entity updates are disabled for this form.
        if (offlineUpdateConfigurations != null && offlineUpdateConfigurations.size() != 0 && stockType != 2 && !update) {
            FieldsDao fieldsDao = FieldsDao.getInstance(getApplicationContext());
            // decimalFieldCount counts detail-section configurations and indexes
            // previousCustomValueMaps; index counts the other configurations and indexes
            // historyTotals, so both lists must be built in this same configuration order.
            int decimalFieldCount = 0;
            int index = 0;
            for (OfflineCustomEntityUpdateConfiguration config : offlineUpdateConfigurations) {
                if (config.isCustomEntityFieldInSection()) {
                    String section = config.getCustomEntityFieldSpecUniqueId();
                    Long sectionSpecId = fieldIdMapper.getSectionIdByUniqueId(section);
                    int j = 0;
                    // Each row of the detail section is visited, and the entity and quantity
                    // fields are read from that row's section instance.
                    List<FormItem> list = FormItem.findSectionGroupItems(database, sectionSpecId, false);
                    for (FormItem listItem : list) {
                        FormItem formItem = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getCustomEntityFieldSpecUniqueId(), listItem.getSectionInstanceId());
                        FormItem formItem2 = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getTargetFieldUniqueId(), listItem.getSectionInstanceId());
                        if (formItem != null && formItem.hasValue()) {
                            Double previousAmount = 0.0;
                            Double newAmount;
                            if (formItem2 != null && formItem2.getLocalValue() != null) {
                                // Operation 3 always applies the full entered quantity, even when
                                // an existing form is being edited.
                                if (hasEditedExistingForm && !discardPending && config.getCondition() != 3) {
                                    // The earlier row values are keyed by row position as a string
                                    // ("0", "1", ...), so rows must come back in the order they
                                    // were recorded. For example, an earlier 5 and a new 8 give a
                                    // change of 3.
                                    String previousItemAmount = previousCustomValueMaps.get(decimalFieldCount).get(j + "").toString();
                                    newAmount = Double.parseDouble(formItem2.getLocalValue()) - Double.parseDouble(previousItemAmount);
                                } else {
                                    newAmount = Double.parseDouble(formItem2.getLocalValue());
                                }
                                // The form stores the entity's remote id, which is turned into a
                                // local id before the target field is looked up.
                                Long entityLocalId = customEntityDao.getLocalId(Long.parseLong(formItem.getRemoteValue()));
                                FormField field = fieldsDao.getFieldByUniqueId(entityLocalId, config.getTargetFieldUniqueId());
                                if (field != null && field.getValue() != null) {
                                    // The stored field value is the starting amount; an empty
                                    // field counts as 0.
                                    previousAmount = Double.parseDouble(field.getValue());
                                }
                                AppUtils.applyCustomEntityUpdate(db, previousAmount, newAmount, field, config, getApplicationContext());
                            }
                        }
                        // Advances for every row, including rows with no entity, so positions stay
                        // aligned with the recorded earlier values.
                        j++;
                    }
                    decimalFieldCount++;
                } else {
                    Double previousUnitPrice = 0.0;
                    Double currentUnitPrice = 0.0;
                    FormField field;
                    // Fields outside a detail section are looked up with a null section instance.
                    FormItem newUnitPrice = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getTargetFieldUniqueId(), null);
                    FormItem formItem = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getCustomEntityFieldSpecUniqueId(), null);

                    String entityId = null;
                    if (formItem != null) {
                        entityId = formItem.getRemoteValue();
                    }

                    // Without a chosen entity nothing is applied, but index still advances below
                    // so the later configurations read the right earlier total.
                    if (entityId != null) {
                        Long entityIdAsNumber = customEntityDao.getLocalId(Long.parseLong(entityId));

                        // An entity with no local copy yields a null field, which is still passed
                        // on.
                        if (entityIdAsNumber == null) {
                            field = null;
                        } else {
                            field = fieldsDao.getFieldByUniqueId(entityIdAsNumber, config.getTargetFieldUniqueId());
                        }

                        if (field != null && field.getValue() != null) {
                            currentUnitPrice = Double.parseDouble(field.getValue());
                        }
                        if (newUnitPrice != null && newUnitPrice.getLocalValue() != null) {
                            Double amountEntered;
                            if (hasEditedExistingForm && !discardPending && config.getCondition() != 3) {
                                // Change-only mode: an entered 10 with an earlier total of 4
                                // applies 6.
                                amountEntered = Double.parseDouble(newUnitPrice.getLocalValue()) - historyTotals.get(index).doubleValue();
                            } else {
                                amountEntered = Double.parseDouble(newUnitPrice.getLocalValue());
                            }
                            // Despite its name, this holds the amount to apply; it stays 0 when no
                            // quantity is entered.
                            previousUnitPrice = amountEntered;
                        }
                        AppUtils.applyCustomEntityUpdate(db, currentUnitPrice, previousUnitPrice, field, config, getApplicationContext());
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Tries to cover a stock shortfall through other units of measure and returns true as soon as
     * one attempt reports success. First each from-unit value goes through allocateFocStock,
     * carrying the still-uncovered quantity forward; if that fails, the stored stock values for
     * the unit field go through checkValidity. On failure a line naming the product and its stock
     * is added to sb.
     */
    private boolean deductFromUoms(boolean isPromotion, String entityId,
                                   String formUuid, HashMap<Long, Double> deductedQuantities, StringBuilder sb, Double currentStockLevel, Double decrement,
                                   Double stockChange, String entityUomField, List<String> toValues) {
        HashMap<String, Double> amounts = new HashMap<>(), amounts2 = new HashMap<>();
        for (String val : toValues) {
            EffortApplication.log("FromUOM for the Product", entityId + "," + val);
            // A non-zero remainder from the previous attempt replaces the original decrement, so
            // each unit only tries to cover what is still missing.
            amounts = allocateFocStock(val, isPromotion, entityId, formUuid,
                    currentStockLevel,
                    amounts.get("remainingQuan") != null && amounts.get("remainingQuan") != 0.0 ? amounts.get("remainingQuan") : decrement
                    , deductedQuantities, sb);
            if (amounts != null && amounts.size() > 0) {
                EffortApplication.log("Deduct from higher Quan", entityId + "," + amounts);
                // An isValid of 1.0 means the quantity was fully covered.
                if (amounts.get("isValid") == 1.0) {
                    EffortApplication.log("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                } else {
                    decrement = amounts.get("remainingQuan");
                }
            }
        }

        // The second pass runs only when the first pass produced no result, or its last result was
        // not valid.
        if (amounts.size() == 0 || amounts.size() > 0 && amounts.get("isValid") == 0.0) {
            List<String> values2 = new ArrayList<String>();
            // The promotion flag chooses which of the two stored value lists is used for the
            // second pass.
            if (isPromotion) {
                values2 = entityFieldDao.getStockLocalValues(entityUomField, formUuid, false);
            } else {
                values2 = entityFieldDao.getStockLocalValuesByConfig(entityUomField, formUuid, false);
            }
            for (String val : values2) {
                EffortApplication.log("ToUom for the Product", entityId + "," + val);
                amounts2 = checkValidity(val, isPromotion, entityId, formUuid, currentStockLevel,
                        (amounts2 != null && amounts2.size() > 0 && amounts2.get("remainingQuan") != null && amounts2.get("remainingQuan") != 0.0) ? amounts2.get("remainingQuan") : decrement,
                        deductedQuantities, sb);
                if (amounts2 != null && amounts2.size() > 0) {
                    if (amounts2.get("isValid") == 1.0) {
                        EffortApplication.log("Sufficient Stock Deducted from higher Quan", "true");
                        return true;
                    }
                }
            }
        }
        String productName = entityDao.getEntityName(Long.parseLong(entityId));
        // Messages read like "<name> has 3.0 stock" or "<name> stock not available", one per line,
        // so several failing products build up in the same buffer.
        if (currentStockLevel > 0.0)
            sb.append(productName + " has " + currentStockLevel + " stock");
        else
            sb.append(productName + " stock not available");
        sb.append("\n");
        return false;
    }

    /**
     * Moves one tab to the left unless the first tab is selected; the tab buttons are refreshed in
     * both cases.
     */
    private void selectPreviousTab(View view) {
        TabLayout tabLayout = (TabLayout) findViewById(in.dorsanex.siemens.R.id.tabs);
        int selected = tabLayout.getSelectedTabPosition();
        if (selected > 0) {
            selected--;
            tabLayout.getTabAt(selected).select();
        }
        updateTabButtons();
    }

    // Applies the difference between the old and new quantities to the configured entity fields
    private void applyProductEntries(DatabaseWrapper db) {
        OfflineListUpdateDao dao = OfflineListUpdateDao.getInstance(getApplicationContext());
        FormSpecDao formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        List<OfflineListUpdateConfigDto> offlineUpdateConfigurationDtos = dao.getByFormSpecId(formUuid);
        int stockType = dao.getStockUpdateType(formUuid);
        boolean update = formSpecDao.isListUpdateOnFormApproval(formUuid);
        // Unlike the custom-entity version, an empty configuration list is not rejected here; the
        // loop simply does nothing.
        if (offlineUpdateConfigurationDtos != null && stockType != 2 && !update) {
            EntityFieldDao contactFieldDao = EntityFieldDao.getInstance(getApplicationContext());
            // decimalFieldCount indexes previousValueMaps for detail configurations and index
            // indexes amounts for the others, both in configuration order.
            int decimalFieldCount = 0;
            int index = 0;
            for (OfflineListUpdateConfigDto config : offlineUpdateConfigurationDtos) {
                if (config.isListFieldInSection()) {
                    String section = config.getListFieldSpecUniqueId();
                    Long sectionSpecId = fieldIdMapper.getSectionIdByUniqueId(section);
                    int j = 0;
                    List<FormItem> list = FormItem.findSectionGroupItems(database, sectionSpecId, false);
                    for (FormItem listItem : list) {
                        FormItem formItem = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getListFieldSpecUniqueId(), listItem.getSectionInstanceId());
                        FormItem formItem2 = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getTargetFieldUniqueId(), listItem.getSectionInstanceId());
                        if (formItem != null && formItem.hasValue()) {
                            Double previousAmount = 0.0;
                            Double newAmount;
                            if (formItem2 != null && formItem2.getLocalValue() != null) {
                                if (hasEditedExistingForm && !discardPending && config.getExpression().intValue() != 3) {
                                    // Earlier row values are keyed by row position, so an earlier
                                    // 2 and a new 7 in the same row apply 5.
                                    String previousItemAmount = previousValueMaps.get(decimalFieldCount).get(j + "").toString();
                                    newAmount = Double.parseDouble(formItem2.getLocalValue()) - Double.parseDouble(previousItemAmount);
                                } else {
                                    newAmount = Double.parseDouble(formItem2.getLocalValue());
                                }
                                // The entity's remote id is used directly here, with no local-id
                                // conversion.
                                AssignmentRecord contactFieldDto = contactFieldDao.getEntityField(Long.parseLong(formItem.getRemoteValue()), config.getTargetFieldUniqueId());
                                if (contactFieldDto != null && contactFieldDto.getValue() != null) {
                                    previousAmount = Double.parseDouble(contactFieldDto.getValue());
                                }
                                AppUtils.applyEntityFieldUpdate(db, previousAmount, newAmount, contactFieldDto, config, getApplicationContext(), localFormId);
                            }
                        }
                        // Advances for every row so row positions match the recorded earlier
                        // values.
                        j++;
                    }
                    decimalFieldCount++;
                } else {
                    Double previousUnitPrice = 0.0;
                    Double currentUnitPrice = 0.0;
                    FormItem newUnitPrice = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getTargetFieldUniqueId(), null);
                    FormItem formItem = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getListFieldSpecUniqueId(), null);

                    String entityId = null;
                    if (formItem != null) {
                        entityId = formItem.getRemoteValue();
                    }

                    if (entityId != null) {
                        // Looked up only when an entity is chosen; a missing field value leaves
                        // the current amount at 0.
                        AssignmentRecord contactFieldDto = contactFieldDao.getEntityField(Long.valueOf(Long.parseLong(entityId)), config.getTargetFieldUniqueId());

                        if (contactFieldDto != null && contactFieldDto.getValue() != null) {
                            currentUnitPrice = Double.parseDouble(contactFieldDto.getValue());
                        }
                        if (newUnitPrice != null && newUnitPrice.getLocalValue() != null) {
                            Double amountEntered;
                            if (hasEditedExistingForm && !discardPending && config.getExpression().intValue() != 3) {
                                // this.amounts is the field list of earlier totals, matched to
                                // this configuration by index.
                                amountEntered = Double.parseDouble(newUnitPrice.getLocalValue()) - this.amounts.get(index).doubleValue();
                            } else {
                                amountEntered = Double.parseDouble(newUnitPrice.getLocalValue());
                            }
                            previousUnitPrice = amountEntered;
                        }
                        AppUtils.applyEntityFieldUpdate(db, currentUnitPrice, previousUnitPrice, contactFieldDto, config, getApplicationContext(), localFormId);
                    }
                    // Advances even when no entity was chosen, keeping later configurations
                    // aligned with their earlier totals.
                    index++;
                }
            }
        }
    }

    /**
     * Returns true when the form has no stock filter or no product is chosen; otherwise the result
     * comes from AppUtils.checkStockLevel. Only the first stock filter is used.
     */
    private boolean checkStockAvailable() {
        List<StockFilterDto> stockFilters = stockFilterDao.findByFormSpecId(formUuid);
        if (stockFilters == null || stockFilters.size() == 0) {
            return true;
        } else {
            StockFilterDto stockFilter = stockFilters.get(0);
            if (stockFilter == null) return true;
            else {
                if (stockFilter.isStockFieldInSection()) {
                    // Quantities are summed per product remote id across all rows. For example,
                    // two rows for product 17 with 2 and 3 give {17: 5}.
                    HashMap<String, Double> hashMap = new HashMap<>();
                    Long detailId = fieldIdMapper.getSectionIdByUniqueId(stockFilter.getStockFieldUniqueId());
                    List<FormItem> list = FormItem.findSectionGroupItems(database, detailId, false);
                    for (FormItem listItem : list) {
                        FormItem formItem3 = FormItem.findItemByFieldUniqueIdOrInstance(database, stockFilter.getStockFieldUniqueId(), listItem.getSectionInstanceId());
                        FormItem formItem4 = FormItem.findItemByFieldUniqueIdOrInstance(database, stockFilter.getTargetFieldUniqueId(), listItem.getSectionInstanceId());
                        if (formItem3 != null && formItem3.hasValue()) {
                            // This is null the first time a product appears, so the row's quantity
                            // is stored as it is.
                            Double priorAmount = hashMap.get(formItem3.getRemoteValue());
                            Double newAmount = 0.0;
                            if (formItem4 != null && formItem4.getLocalValue() != null) {
                                newAmount = Double.parseDouble(formItem4.getLocalValue());
                            }
                            if (priorAmount != null) {
                                newAmount = priorAmount + newAmount;
                            }
                            hashMap.put(formItem3.getRemoteValue(), newAmount);
                        }
                    }
                    // For detail sections the per-product totals map carries the data, and -1 is
                    // passed for the single-product stock, quantity and entity arguments.
                    return AppUtils.checkStockLevel(-1.0, -1.0, -1L, stockFilter, hashMap, getApplicationContext(), formUuid);
                } else {
                    FormItem formItem = FormItem.findItemByFieldUniqueIdOrInstance(database, stockFilter.getTargetFieldUniqueId(), null);
                    FormItem formItem2 = FormItem.findItemByFieldUniqueIdOrInstance(database, stockFilter.getStockFieldUniqueId(), null);
                    String productId = null;
                    if (formItem2 != null) {
                        productId = formItem2.getRemoteValue();
                    }
                    if (productId != null) {
                        Long entityId = Long.parseLong(productId);
                        // The current stock comes from the product's stock field and the quantity
                        // from the form; either one counts as 0 when missing.
                        Double previousStockLevel = 0.0;
                        EntityFieldDao entityFieldDao = EntityFieldDao.getInstance(getApplicationContext());
                        AssignmentRecord entityFieldDto = entityFieldDao.getEntityField(entityId, stockFilter.getStockFieldUniqueId());
                        if (entityFieldDto != null && entityFieldDto.getValue() != null) {
                            previousStockLevel = Double.parseDouble(entityFieldDto.getValue());
                        }
                        Double quan = previousStockLevel;
                        Double decrement = 0.0;
                        if (formItem != null && formItem.getLocalValue() != null) {
                            decrement = Double.parseDouble(formItem.getLocalValue());
                        }
                        return AppUtils.checkStockLevel(quan, decrement, entityId, stockFilter, null, getApplicationContext(), formUuid);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs after a form is stored. The order is: workflow statuses, the sign-out record, then the
     * stock and field updates. skipUpdates suppresses the first and last steps, but the sign-out
     * step still runs.
     */
    private void onFormSaved(DatabaseWrapper db, Boolean skipUpdates) {

        if (!skipUpdates && actionSpecId2 != null && localWorkId != null) {
            WorkNextActionStore workNextActionStore = WorkNextActionStore.getInstance(context);
            // Only the actions that follow the action this form was opened for are considered.
            List<WorkActionSpec> nextWorkActions = workNextActionStore.queryNextActions(db, actionSpecId2, localWorkId, true);
            for (WorkActionSpec workActionSpec : nextWorkActions) {
                if (workActionSpec.getWorkActionActionableType() != null) {
                    WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
                    // Only statuses 2 and 3 are copied onto the work's status history; any other
                    // status is ignored.
                    if (workActionSpec.getWorkActionActionableType() == 2)
                        workStatusHistoryDao.updateValidity(localWorkId, workActionSpec.getActionSpecId(), 2);
                    else if (workActionSpec.getWorkActionActionableType() == 3)
                        workStatusHistoryDao.updateValidity(localWorkId, workActionSpec.getActionSpecId(), 3);
                }
            }
        }

        // The sign-out record is marked only when the device is online, the sign-out flag is set,
        // and the saved form belongs to the configured sign-out form spec.
        if (AppUtils.isOnline(getApplicationContext())) {
            String formSpecUniqueId = preferences.getStringOr("signOutFormSpecUniqueId", "");
            Long formSpecId = formSpecDao.getIdByUniqueId(formSpecUniqueId);
            boolean signOutActivitiyVisibility = preferences.getBoolean("signOutActivitiyVisibility", false);
            if (signOutActivitiyVisibility && formSpecId != null && formSpecId.equals(formId)) {
                // The newest local form of that spec is linked to the record, when one exists.
                Long localFormId = formRepository.getLatestFormId(formSpecId);
                // Defaults to 0 when no start-work id is stored; if no record is found for the id,
                // nothing is saved.
                Long stopWorkId = preferences.getLongOr("startWorkForId", 0L);
                StartWorkStopWorkDao startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(getApplicationContext());
                StartWorkStopWorkLocation stopWorkLocation = startWorkStopWorkDao.getById(stopWorkId);
                if (stopWorkLocation != null) {
                    stopWorkLocation.setDirty(Boolean.TRUE);
                    if (localFormId != null) {
                        stopWorkLocation.setSignOutFormId(localFormId);
                    }
                    startWorkStopWorkDao.saveStartWorkWithFlag(stopWorkLocation, null, false);
                }
            }
        }

        if (!skipUpdates) {
            // List and custom-entity updates run first, then the quantity deductions gathered
            // during the stock checks.
            applyProductEntries(db);
            applyFieldEntries(db);
            // The stock setting picks between form-level and route-level deductions, and the
            // chosen amount step is applied to both record lists.
            if (promotionDiscountStore.hasEnabledConfiguration(formUuid)) {
                applyQuantityDeductions(db, deductedQuantities);
                applyFormAmounts(db, bulkRecords);
                applyFormAmounts(db, secondaryRecords);
            } else {
                applyRouteQuantityDeductions(db, deductedQuantities);
                applyAmountsByForm(db, bulkRecords);
                applyAmountsByForm(db, secondaryRecords);
            }
        }
    }

    /**
     * Returns [id, name] pairs from the group table named by the field's suffix, without
     * duplicates and sorted by name ignoring case; the result is empty when there are no rows.
     */
    private List<String[]> queryGroupNames(SectionSpec groupField) {
        List<String[]> groups = new ArrayList<String[]>();
        String idField = groupField.getGroupIdExpression(), nameField = groupField.getGroupNameExpression();
        // Column and table names come from the field spec and are joined straight into the SQL.
        Cursor cursor = database.rawQuery(
                "SELECT DISTINCT " + idField + " AS group_ids, " + nameField +
                        " AS group_names FROM groups_" + groupField.getSectionSpecId() +
                        " ORDER BY UPPER(group_names)", null);
        while (cursor.moveToNext())
            groups.add(new String[]{cursor.getString(0), cursor.getString(1)});
        // The cursor is closed only after every row has been copied.
        cursor.close();
        return groups;
    }

    /**
     * Checks stock for the linked stock form spec, turning database logging on for the duration
     * when logs are enabled and off again afterwards.
     */
    private boolean checkStockForForm(HashMap<Long, Double> deductedQuantities, StringBuilder sb) {
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "true");
        }
        boolean finalResult = true;
        String stockSpecId = promotionDiscountStore.getStockMaster(formUuid);
        // An empty stock spec id becomes 0, which skips the check and returns true.
        Long formSpecId = TextUtils.isEmpty(stockSpecId) ? 0L : Long.parseLong(stockSpecId);
        if (formSpecId > 0L) {
            finalResult = checkStockForFormSpec(formSpecId, false, deductedQuantities, sb);
        }
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "false");
        }

        return finalResult;
    }

    /**
     * Copies values into the form fields mapped to a data source. A non-null value is written to
     * every mapped field; otherwise each field takes the response entry under its response key.
     */
    private void applyRemoteValues(FormSpecDataSource dataConfig, Integer datePositionId,
                                   JSONObject result, String value) {
        DataSourceResponseMappingDao dao = DataSourceResponseMappingDao.getInstance(getApplicationContext());
        List<DataSourceResponseMapping> responseMappings = dao.getByDataSourceId(dataConfig.getFormSpecDataSourceId());
        // With no mappings configured, nothing is changed.
        if (responseMappings == null)
            return;
        for (DataSourceResponseMapping mapping : responseMappings) {
            FormItem formItem;
            // Outside a section, a mapping with field type 2 is matched through the type-7 lookup
            // instead of the plain one.
            if (datePositionId == null && mapping.getFieldType() != null && mapping.getFieldType().longValue() == 2L) {
                formItem = FormItem.findByUniqueId(database, mapping.getFieldSpecUniqueId(), datePositionId, 7);
            } else {
                formItem = FormItem.findItemByFieldUniqueIdOrInstance(database, mapping.getFieldSpecUniqueId(), datePositionId);
            }
            if (formItem == null)
                continue;
            String val = null;
            String key = mapping.getValuePath();
            // When the response lacks the key or cannot be read, val stays null and the field is
            // cleared. A read error also shows a toast.
            if (value != null)
                val = value;
            else {
                try {
                    if (result.has(key)) {
                        key = result.getString(key);
                        val = key;
                    }
                } catch (JSONException je) {
                    Toast.makeText(AdvancedFormActivity.this, "Error reading " + key +
                            " from remote data source response.", Toast.LENGTH_LONG).show();
                }
            }

            // Local and remote values are set to the same string before saving.
            formItem.setLocalValue(val);

            formItem.setRemoteValue(val);

            formItem.saveItem(database);
            // After the item is saved, the input helper built for it is run against this activity.
            InputHelperFactory.createHelper(AdvancedFormActivity.this,
                    AdvancedFormActivity.this, formItem).refreshDefault();
        }
    }

    /**
     * Only two fixed form UUIDs get a product-level stock check: the first with the promotion flag
     * on, the second with it off. Any other form returns true without checking.
     */
    private boolean checkStockForProduct(HashMap<Long, Double> deductedQuantities, StringBuilder sb) {
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "true");
        }
        boolean finalResult = true;
        if (formUuid.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            finalResult = applyProductDeductions(true, deductedQuantities, sb);
        } else if (formUuid.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307")) {
            finalResult = applyDiscountDeductions(false, deductedQuantities, sb);
        }
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "false");
        }
        return finalResult;
    }

    /**
     * Writes one printer line. A "label|value" line becomes the label padded to a fixed width,
     * then " : ", then the value. Lines containing {Skip Line} are dropped, and a line with no "|"
     * is written as it is.
     */
    private void writePrinterLine(String line, ByteArrayOutputStream out) throws IOException {
        String printerModel = preferences.getString("printerModel");
        if (line.contains("{Skip Line}"))
            return;
        // The label column is 25 characters wide by default, and narrower for the two named
        // printer models.
        int labelWidth = 25;
        if ("Evolute".equalsIgnoreCase(printerModel)) {
            labelWidth = 19;
        } else if ("Maesteros".equalsIgnoreCase(printerModel)) {
            labelWidth = 10;
        }
        String[] tokens = line.split("\\|");
        for (int i = 0; i < tokens.length; i++)
            tokens[i] = tokens[i].trim();
        if (tokens.length == 1) {
            out.write(line.getBytes());
        } else {
            // A label longer than the column is printed on its own line, followed by a blank
            // padded column so the value still lines up.
            if (tokens[0].trim().length() > labelWidth) {
                out.write(tokens[0].getBytes());
                out.write("\n".getBytes());
                String format = "%-" + labelWidth + "s";
                out.write(String.format(Locale.US, format, "").getBytes());
            } else {
                String format = "%-" + labelWidth + "s";
                out.write(String.format(Locale.US, format, tokens[0]).getBytes());
            }
            out.write(" : ".getBytes());
            // A value like "{number},12.5" is printed as 12.50; if the text after the comma is not
            // a number, it is printed unchanged. Any tokens after the second are ignored.
            if (tokens[1].contains("{number},")) {
                String[] strArray = tokens[1].split(",");
                String stringToConvert = strArray[1];
                Double number = null;
                try {
                    number = Double.parseDouble(stringToConvert);
                } catch (NumberFormatException nfe) {
                }
                if (number != null) {
                    String format = "%" + labelWidth + ".2f";
                    // The width padding is trimmed away, so only the two-decimal number itself is
                    // written.
                    out.write(String.format(Locale.US, format, number).trim().getBytes());
                } else out.write(stringToConvert.getBytes());
            } else out.write(tokens[1].getBytes());
        }
        // Every line that is printed ends with a newline.
        out.write("\n".getBytes());
    }

    /**
     * Checks stock for every row of the two mapped sections, sending each row to
     * allocateStockForItem, and returns true only if every checked row passes. With no field
     * mappings it returns true.
     */
    private boolean checkStockForFormSpec(Long formSpecId, boolean isPromotion, HashMap<Long, Double> deductedQuantities, StringBuilder sb) {
        // keys 7-9 and 10-12 hold the entity, quantity and unit fields of two sections
        HashMap<Integer, String> ffMappings = promotionFormSpecDao.getFieldSpecMap(formUuid, 1);
        boolean finalResult = true;
        if (ffMappings.size() > 0) {
            // The section ids are looked up by the names held in the entity-field mappings; a
            // missing id falls back to section 0.
            Long parentId = lookupId(ffMappings.get(7));
            Long parentId2 = lookupId(ffMappings.get(10));
            List<FormItem> list = FormItem.findSectionGroupItems(database, parentId == null ? 0L : parentId.longValue(), false);
            List<FormItem> list2 = FormItem.findSectionGroupItems(database, parentId2 != null ? parentId2.longValue() : 0L, false);
            for (FormItem listItem : list) {
                FormItem formItem = FormItem.findItemByFieldUniqueIdOrInstance(database, ffMappings.get(8), listItem.getSectionInstanceId());
                FormItem formItem2 = FormItem.findItemByFieldUniqueIdOrInstance(database, ffMappings.get(7), listItem.getSectionInstanceId());
                FormItem formItem3 = FormItem.findItemByFieldUniqueIdOrInstance(database, ffMappings.get(9), listItem.getSectionInstanceId());
                // A row is checked only when its quantity, entity and unit fields all have values;
                // other rows are skipped and do not affect the result.
                if (formItem != null && formItem.getLocalValue() != null && formItem2 != null && formItem2.getRemoteValue() != null
                        && formItem3 != null && formItem3.getRemoteValue() != null) {
                    boolean result = allocateStockForItem(formSpecId, isPromotion, formItem2.getRemoteValue(), formItem.getLocalValue(), formItem3.getRemoteValue(), deductedQuantities, sb);
                    // The allocation call runs before the AND, so every row is still processed
                    // after a failure and sb gathers a message for each failing product.
                    finalResult = finalResult && result;
                }
            }
            for (FormItem listItem : list2) {
                // entries without a visibility flag count as visible
                boolean visible = visibilityMap.containsKey("" + listItem.getViewId())
                        ? visibilityMap.get("" + listItem.getViewId()).booleanValue() : true;
                // Rows in the second section that are flagged as not visible are left out of the
                // check.
                if (visible) {
                    FormItem formItem = FormItem.findItemByFieldUniqueIdOrInstance(database, ffMappings.get(11), listItem.getSectionInstanceId());
                    FormItem formItem2 = FormItem.findItemByFieldUniqueIdOrInstance(database, ffMappings.get(10), listItem.getSectionInstanceId());
                    FormItem formItem3 = FormItem.findItemByFieldUniqueIdOrInstance(database, ffMappings.get(12), listItem.getSectionInstanceId());
                    if (formItem != null && formItem.getLocalValue() != null && formItem2 != null && formItem2.getRemoteValue() != null
                            && formItem3 != null && formItem3.getRemoteValue() != null) {
                        boolean result = allocateStockForItem(formSpecId, isPromotion, formItem2.getRemoteValue(), formItem.getLocalValue(), formItem3.getRemoteValue(), deductedQuantities, sb);
                        finalResult = finalResult && result;
                    }
                }
            }
        }
        return finalResult;
    }

  /**
   * Returns the value ids stored for the section's field. A saved form is used first, then a draft
   * in edit mode, and otherwise an empty list, so callers just iterate over nothing.
   */
  private List<Integer> getAssignedRouteIds(SectionSpec section) {
    SectionFieldStore sectionFieldDataStore = SectionFieldStore.getInstance(getApplicationContext());
    List<Integer> assignedRoutes;
    if (localFormId != null) {
      assignedRoutes = sectionFieldDataStore.getInstanceIds(localFormId, section.getId());
    } else if (isInEditMode() && draftFormId != null) {
      assignedRoutes = sectionFieldDataStore.getInstanceIds(draftFormId, section.getId());
    } else {
      assignedRoutes = new ArrayList<>();
    }
    return assignedRoutes;
  }

  /**
   * For each customer key, subtracts that customer's total from its stored quantity field, writes
   * the result back and saves the customer entity with its dirty flag set.
   */
  private void applyQuantityDeductions(DatabaseWrapper dbTransaction, HashMap<Long, Double> quantityPerCustomer) {
    if (quantityPerCustomer != null && quantityPerCustomer.size() > 0) {
      // Unboxing needs key 19 in childFormIds whenever the map has entries.
      long quanntityFieldid = childFormIds.get(19);
      // Database logging is switched on only while the updates run, and only when the enableLogs
      // setting is on.
      if (preferences.getBoolean("enableLogs", false)) {
        preferences.putString("dbLoggingEnabled", "true");
      }
      for (Long custId : quantityPerCustomer.keySet()) {
        AssignmentRecord entityFieldObj = entityFieldDao.getEntityFieldFromDb(dbTransaction, custId, quanntityFieldid);
        // A customer with no stored quantity field is skipped, and its entity is left untouched.
        if (entityFieldObj != null) {
          EffortApplication.log("ActualQuan",entityFieldObj.getValue());
          EffortApplication.log("QuantityDeduction",quantityPerCustomer.get(custId)+"");
          EffortApplication.log("QuantityFieldBeforeUpdate",entityFieldObj.toString());
          // The stored text is parsed as a double and rewritten with two decimals; for example,
          // "10" minus 2.5 is stored as "7.50".
          entityFieldObj.setValue(String.format(Locale.US, "%.2f", Double.valueOf(entityFieldObj.getValue()) - quantityPerCustomer.get(custId)));
          AppUtils.updateEntityField(dbTransaction, entityFieldObj, getApplicationContext());
          EffortApplication.log("QuantityFieldAfterUpdate",""+entityFieldDao.getEntityFieldWith(dbTransaction, entityFieldObj.getEntityId(), quanntityFieldid));
          EntityRecord customerEntityObj = entityDao.findEntityRecord(dbTransaction, custId);
          if (customerEntityObj != null) {
            customerEntityObj.setDirty(true);
            EffortApplication.log("MakingEntityDirty",customerEntityObj+"");
            entityDao.saveEntityRecord(customerEntityObj, dbTransaction, null);
          }
        }
      }
    }

    // This reset runs even when the map was null or empty.
    if(preferences.getBoolean("enableLogs", false)) {
      preferences.putString("dbLoggingEnabled", "false");
    }
  }

  /**
   * Reads the "job_state_id" extra through IntentExtras; the result is boxed, so callers must
   * allow null.
   */
  public static Integer getJobStateId(Intent intent) {
    return IntentExtras.getIntExtraOrNull(intent, "job_state_id", 0);
  }

    public static Long getLocalAssignedRouteId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "local_assigned_route_id", 0L);
    }

    // Writes a '|'-separated row, wrapping every cell to the same column width.
    private void writeTableRow(String text, ByteArrayOutputStream stream) throws IOException {
        // The printer width in characters comes from settings and defaults to 12.
        int printerWidth = preferences.getInt("printerColumnWidth", 12);
        String[] cells = text.split("\\|");
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cells[i].trim();
        }
        // A row without a '|' is written unchanged, untrimmed, and no separator line follows it.
        if (cells.length == 1) {
            stream.write(text.getBytes());
        } else {
            // Every cell gets the same width after reserving 3 characters per cell for " | "; for
            // example, width 40 with 3 cells gives (40 - 9) / 3 = 10.
            int cellWidth = (printerWidth - cells.length * 3) / cells.length;
            int cellCount = cells.length;
            String[] wrappedCells = new String[cellCount];
            Integer[] wrappedLengths = new Integer[cells.length];
            for (int i = 0; i < cells.length; i++) {
                StringBuilder builder = new StringBuilder();
                // A longer cell is cut into cellWidth chunks, each ending in a newline; 25
                // characters at width 10 become chunks of 10, 10 and 5.
                if (cells[i].trim().length() > cellWidth) {
                    int end;
                    for (int start = 0; start <= cells[i].length() - 1; start = end) {
                        end = cellWidth + start;
                        if (end > cells[i].length()) {
                            end = cells[i].length();
                        }
                        builder.append(cells[i].substring(start, end));
                        builder.append("\n");
                    }
                } else {
                    builder.append(cells[i]);
                }
                wrappedCells[i] = builder.toString();
                wrappedLengths[i] = builder.toString().length();
            }
            Integer longestLength = Collections.max(Arrays.asList(wrappedLengths));
            // The number of printed lines equals the chunk count of the cell whose wrapped text,
            // newlines included, is longest.
            String[] lines = wrappedCells[Arrays.asList(wrappedLengths).indexOf(longestLength)].split("\n");
            int line = 0;
            int offset = 0;
            while (line < lines.length) {
                // Each pass prints the character slice [offset, offset + cellWidth) of every cell,
                // so line n shows the nth chunk.
                int nextOffset = cellWidth + offset;
                for (int i = 0; i < cellCount; i++) {
                    int end;
                    if (nextOffset > wrappedCells[i].length()) {
                        end = wrappedCells[i].length();
                    } else {
                        end = nextOffset;
                    }
                    // A cell that has already run out before this offset is printed as blank
                    // padding instead.
                    if (end >= offset) {
                        // Removing the newlines restores the cell's continuous text, so offset
                        // indexes its original characters.
                        wrappedCells[i] = wrappedCells[i].replaceAll("\n", "");
                        stream.write(wrappedCells[i].substring(offset, end).getBytes());
                        int padding = cellWidth - (end - offset);
                        if (padding > 0) {
                            stream.write(String.format(Locale.US, "%-" + padding + "s", "").getBytes());
                        }
                        stream.write(" | ".getBytes());
                    } else {
                        stream.write(String.format(Locale.US, "%-" + cellWidth + "s", "").getBytes());
                        stream.write(" | ".getBytes());
                    }
                }
                stream.write("\n".getBytes());
                line++;
                offset = nextOffset;
            }
            // The rule under the row is one character shorter than the row; 3 cells of width 10
            // give 38 dashes.
            for (int i = 1; i < cellCount * cellWidth + cellCount * 3; i++) {
                stream.write("-".getBytes());
            }
        }
        stream.write("\n".getBytes());
    }

    // Writes a '|'-separated row using the comma-separated column widths.
    private void writeColumnsRow(boolean skipEmptyCells, String columnWidths, String text, ByteArrayOutputStream stream) throws IOException {
        int printerWidth = preferences.getInt("printerColumnWidth", 12);
        String[] cells = text.split("\\|");
        StringBuilder builder = new StringBuilder();
        // Widths are matched to cells by position; each entry must parse as an integer, or the
        // parse below throws NumberFormatException.
        String[] widths = columnWidths.split(",");
        if (!columnWidths.isEmpty()) {
            // Only non-empty trimmed cells are kept, the loop stops before the last cell, and the
            // list is rejoined with '|' so that it can be split again.
            if (skipEmptyCells) {
                for (int i = 0; i < cells.length - 1; i++) {
                    if (cells[i].trim().length() > 0) {
                        builder.append(cells[i].trim());
                        builder.append("|");
                    }
                }
            } else {
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = cells[i].trim();
                }
            }
        }
        // When skipEmptyCells finds no content, the split yields one cell, so the raw text is
        // written as a single row.
        if (skipEmptyCells) {
            cells = builder.toString().split("\\|");
        }
        // The summed widths set the length of the separator rule.
        int totalWidth = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = widths[i].trim();
            totalWidth += Integer.parseInt(widths[i]);
        }
        if (cells.length == 1) {
            stream.write(text.getBytes());
        } else {
            int length = cells.length;
            int cellCount = cells.length;
            String[] wrappedCells = new String[cellCount];
            Integer[] wrappedLengths = new Integer[cellCount];
            int widthIndex = 0;
            for (int i = 0; i < cellCount; i++) {
                StringBuilder cellBuilder = new StringBuilder();
                int cellWidth;
                // Non-empty cells take the next configured width in order; empty cells fall back
                // to the printer width shared equally, as in writeTableRow.
                if (!columnWidths.isEmpty() && cells[i].trim().length() > 0) {
                    cellWidth = Integer.parseInt(widths[widthIndex]);
                    widthIndex++;
                } else {
                    cellWidth = (printerWidth - cells.length * 3) / cells.length;
                }
                if (cells[i].trim().length() > cellWidth) {
                    int end;
                    for (int start = 0; start <= cells[i].length() - 1; start = end) {
                        end = cellWidth + start;
                        if (end > cells[i].length()) {
                            end = cells[i].length();
                        }
                        cellBuilder.append(cells[i].substring(start, end));
                        cellBuilder.append("\n");
                    }
                } else {
                    cellBuilder.append(cells[i]);
                }
                wrappedCells[i] = cellBuilder.toString();
                wrappedLengths[i] = cellBuilder.toString().length();
            }
            List<Integer> lineCounts = new ArrayList<>();
            for (int i = 0; i < cellCount; i++) {
                // Each cell's line count is its number of chunks, and the tallest cell sets how
                // many rows are printed.
                lineCounts.add(Integer.valueOf(wrappedCells[i].split("\\n").length));
            }
            int maxLines = Collections.max(lineCounts);
            for (int line = 0; line < maxLines; line++) {
                int columnIndex = 0;
                for (int i = 0; i < cells.length; i++) {
                    // Here every cell, empty or not, takes the next width, so the list must have
                    // at least as many entries as there are cells.
                    int cellWidth = Integer.parseInt(widths[columnIndex]);
                    columnIndex++;
                    int end = cellWidth;
                    if ((end > wrappedCells[i].length() ? wrappedCells[i].length() : end) >= 0) {
                        wrappedCells[i] = wrappedCells[i].replaceAll("\n", "");
                        if (end > wrappedCells[i].length()) {
                            end = wrappedCells[i].length();
                        }
                        stream.write(wrappedCells[i].substring(0, end).getBytes());
                        if (!columnWidths.isEmpty()) {
                            // With widths given, the printed prefix is removed, so the next row
                            // continues the text; for example, width 8 and "ABCDEFGHIJ" print
                            // "ABCDEFGH" and then "IJ" plus 6 spaces.
                            wrappedCells[i] = wrappedCells[i].substring(end);
                        }
                        int padding = cellWidth - end;
                        if (padding > 0) {
                            stream.write(String.format(Locale.US, "%-" + padding + "s", "").getBytes());
                        }
                        if (!columnWidths.isEmpty()) {
                            // Columns sized from configured widths are separated by one space
                            // instead of " | ".
                            stream.write(" ".getBytes());
                        } else {
                            stream.write(" | ".getBytes());
                        }
                    } else {
                        stream.write(String.format(Locale.US, "%-" + cellWidth + "s", "").getBytes());
                        if (!columnWidths.isEmpty()) {
                            stream.write(" ".getBytes());
                        } else {
                            stream.write(" | ".getBytes());
                        }
                    }
                }
                stream.write("\n".getBytes());
            }
            // Prints totalWidth + cellCount dashes, one extra per column for its separator space;
            // widths 10 and 8 give 20.
            for (int i = 1; i < totalWidth + cellCount + 1; i++) {
                stream.write("-".getBytes());
            }
        }
        stream.write("\n".getBytes());
    }

    /**
     * Any exception from writeFormattedText is swallowed, so a failed print never reaches the
     * caller.
     */
    private void writePlainText(String text, ByteArrayOutputStream stream) {
        try {
            writeFormsForTemplate(text, stream, false);
        } catch (Exception e) {
            // printing failures are ignored
        }
    }

    /**
     * Works like applyQuantityDeductions, but takes the quantity field id from
     * EffortProvider.FieldIds rather than childFormIds.
     */
    private void applyRouteQuantityDeductions(DatabaseWrapper dbTransaction, HashMap<Long, Double> quantityPerCustomer) {
        long quantityFieldid = ((EffortProvider.FieldIds) null).quantityFieldId;
        // formUuid must be non-null; one specific form switches to the alternate quantity field.
        if(formUuid.equals("a3334edd-1884-4601-be10-43c232e3ceff")){
            quantityFieldid = ((EffortProvider.FieldIds) null).alternateQuantityFieldId;
        }

        if (quantityPerCustomer != null && quantityPerCustomer.size() > 0) {
            if(preferences.getBoolean("enableLogs", false)) {
                preferences.putString("dbLoggingEnabled", "true");
            }
            for (Long custId : quantityPerCustomer.keySet()) {
                AssignmentRecord entityFieldObj = entityFieldDao.getEntityFieldFromDb(dbTransaction, custId, quantityFieldid);
                if (entityFieldObj != null) {
                    EffortApplication.log("ActualQuan",entityFieldObj.getValue());
                    EffortApplication.log("QuantityDeduction",quantityPerCustomer.get(custId)+"");
                    EffortApplication.log("QuantityFieldBeforeUpdate",entityFieldObj.toString());
                    entityFieldObj.setValue(String.format(Locale.US, "%.2f", Double.valueOf(entityFieldObj.getValue()) - quantityPerCustomer.get(custId)));
                    AppUtils.updateEntityField(dbTransaction, entityFieldObj, getApplicationContext());
                    EffortApplication.log("QuantityFieldAfterUpdate",""+entityFieldDao.getEntityFieldWith(dbTransaction, entityFieldObj.getEntityId(), quantityFieldid));
                    EntityRecord customerEntityObj = entityDao.findEntityRecord(dbTransaction, custId);
                    if (customerEntityObj != null) {
                        customerEntityObj.setDirty(true);
                        EffortApplication.log("MakingEntityDirty",customerEntityObj+"");
                        entityDao.saveEntityRecord(customerEntityObj, dbTransaction, null);
                    }
                }
            }
        }
        if(preferences.getBoolean("enableLogs", false)) {
            preferences.putString("dbLoggingEnabled", "false");
        }
    }

    /**
     * Checks prices for rows in two section groups, each identified by a field unique id. For each
     * row it looks up three items, and a row missing any of their values is skipped without
     * affecting the result. Empty groups return true.
     */
    private boolean applyDiscountDeductions(boolean isOnline, HashMap<Long, Double> quantityPerCustomer, StringBuilder priceErrors) {
        Long discountItems = lookupId("317fdc09-152f-411c-af6c-125f9137e38d");
        Long discountItems2 = lookupId("2cf77348-a6d9-4ef4-89f8-133d3e4af201");
        List<FormItem> products = FormItem.findSectionGroupItems(database, discountItems, false);
        List<FormItem> products2 = FormItem.findSectionGroupItems(database, discountItems2, false);
        boolean dontShowFlag = true;
        for (FormItem product : products) {
            // Items in the first group are located by selectors built from the "Discount Filter"
            // label and formUuid, and this group does not consult visibilityMap.
            FormItem productItem = FormItem.findItemBySelector(database, formatLimitedText("Discount Filter", formUuid, 2, 2), product.getSectionInstanceId());
            FormItem customerItem = FormItem.findItemBySelector(database, resolveFormattedText("Discount Filter", formUuid, 14, 2, "Product"), product.getSectionInstanceId());
            FormItem productUomItem = FormItem.findItemBySelector(database, resolveFormattedText("Discount Filter",formUuid, 14, 2,"UOM"), product.getSectionInstanceId());
            if (productItem!=null && productItem.getRemoteValue() != null) {
                if (customerItem!=null && customerItem.getLocalValue() != null) {
                    if (productUomItem!=null && productUomItem.getLocalValue() != null) {
                        boolean isOk = allocateStockForPrice(isOnline, customerItem.getLocalValue(), productItem.getRemoteValue(), productUomItem.getLocalValue(), quantityPerCustomer, priceErrors);
                        // Once any row fails, the flag stays false, but later rows are still
                        // passed to applyPriceDeductions with the same map and error builder.
                        if (dontShowFlag && isOk) {
                            dontShowFlag = true;
                        } else {
                            dontShowFlag = false;
                        }
                    }
                }
            }
        }
        for (FormItem product : products2) {
            // Rows marked false in visibilityMap are left out of the price check.
            boolean isVisible = visibilityMap.containsKey(("" + product.getFormItemViewId())) ? visibilityMap.get(("" + product.getFormItemViewId())) : true;
            if (isVisible) {
                FormItem productItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "ca56d540-08d6-4b6e-8b0d-21fa2479ad9c", product.getSectionInstanceId());
                FormItem customerItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "2cf77348-a6d9-4ef4-89f8-133d3e4af201", product.getSectionInstanceId());
                FormItem uomItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "0cd44ce8-4d95-4801-a74e-e0fa67351a14", product.getSectionInstanceId());

                if (productItem != null && productItem.getRemoteValue() != null) {
                    if (customerItem != null && customerItem.getLocalValue() != null) {
                        if (uomItem != null && uomItem.getLocalValue() != null) {
                            boolean isOk = allocateStockForPrice(isOnline, customerItem.getLocalValue(), productItem.getRemoteValue(), uomItem.getLocalValue(), quantityPerCustomer, priceErrors);
                            if (dontShowFlag && isOk) {
                                dontShowFlag = true;
                            } else {
                                dontShowFlag = false;
                            }
                        }
                    }
                }
            }
        }

        return dontShowFlag;
    }

    /**
     * Applies the same price check as applyDiscountDeductions to the product section and then to
     * the route section. Only route rows are filtered by visibilityMap, and the result is true
     * when no complete row fails.
     */
    private boolean applyProductDeductions(boolean isOnline, HashMap<Long, Double> quantityPerCustomer, StringBuilder priceErrors) {
        Long assignedProductId = lookupId("45fa6a04-68fa-42bf-89c3-a8f8a5847a38");
        List<FormItem> products = FormItem.findSectionGroupItems(database, assignedProductId, false);

        Long assignedRouteId = lookupId("03c922ef-5019-40f3-b2c0-e6784ed13103");
        List<FormItem> routes = FormItem.findSectionGroupItems(database, assignedRouteId, false);

        boolean dontShowFlag = true;
        for (FormItem product : products) {
            FormItem productItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "45fa6a04-68fa-42bf-89c3-a8f8a5847a38", product.getSectionInstanceId());
            FormItem productPriceItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "ae606607-3eb8-4666-8b48-9f473fcc6a80", product.getSectionInstanceId());
            FormItem customerItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "8525250a-0d5f-468f-965f-64a69c6a7ae3", product.getSectionInstanceId());

            if (productPriceItem != null && productPriceItem.getRemoteValue() != null) {
                if (productItem != null && productItem.getLocalValue() != null) {
                    if (customerItem != null && customerItem.getLocalValue() != null) {
                        // The middle argument is the price item's remote value, while the other
                        // two are the local values of the product and customer items.
                        boolean isOk = allocateStockForPrice(isOnline, productItem.getLocalValue(), productPriceItem.getRemoteValue(), customerItem.getLocalValue(), quantityPerCustomer, priceErrors);
                        if (dontShowFlag && isOk) {
                            dontShowFlag = true;
                        } else {
                            dontShowFlag = false;
                        }
                    }
                }
            }
        }
            for (FormItem stop : routes) {
            boolean isVisible = visibilityMap.containsKey(("" + stop.getFormItemViewId())) ? visibilityMap.get(("" + stop.getFormItemViewId())) : true;
            if (isVisible) {
                FormItem stopItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "03c922ef-5019-40f3-b2c0-e6784ed13103", stop.getSectionInstanceId());
                FormItem priceItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "dec4a378-27ed-4ac4-862e-151399ea9e7b", stop.getSectionInstanceId());
                FormItem stopUomItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "5d921c87-443e-44a7-80ab-9de1152bfeaf", stop.getSectionInstanceId());

                if (priceItem != null && priceItem.getRemoteValue() != null) {
                    if (stopItem != null && stopItem.getLocalValue() != null) {
                        if (stopUomItem != null && stopUomItem.getLocalValue() != null) {
                            boolean isOk = allocateStockForPrice(isOnline, stopItem.getLocalValue(), priceItem.getRemoteValue(), stopUomItem.getLocalValue(), quantityPerCustomer, priceErrors);
                            if (dontShowFlag && isOk) {
                                dontShowFlag = true;
                            } else {
                                dontShowFlag = false;
                            }
                        }
                    }
                }
            }
        }
        return dontShowFlag;
    }

    private void loadPromotionRecords() {
        // Mapping type 2 gives field unique ids by key: 14 names the bulk section and 17 the
        // secondary one. An empty mapping leaves both lists unchanged.
        HashMap<Integer, String> fieldSpecMap = promotionFormSpecDao.getFieldSpecMap(formUuid, 2);
        if (fieldSpecMap.size() > 0) {
            bulkRecords = FormItem.getMappedPrimaryRows(fieldSpecMap, database, lookupId(fieldSpecMap.get(14)));
            secondaryRecords = FormItem.getMappedExtendedRows(fieldSpecMap, database, lookupId(fieldSpecMap.get(17)));
        }
    }

    /**
     * Proceeds straight to the form when neither proximity nor check-in is required, or when
     * check-in is enforced, the current customer is the checked-in one and proximity is off. Every
     * other case goes to AppUtils for verification.
     */
    private void checkCustomerProximity() {
        SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        Long checkInCustomerId = settings.getLong("checkInCustomer");
        boolean proximityEnabled = settings.getBoolean("enableProximityForActivities", false);
        boolean checkInEnforced = settings.getBoolean("enforceCustomerCheckIn", false);
        if (!proximityEnabled && !checkInEnforced
                || checkInEnforced && AppUtils.isCheckedInCustomer(checkInCustomerId, customerId) && !proximityEnabled) {
            relaunchInEditMode();
        } else {
            AppUtils.verifyCustomerProximity(this, customerId, listener);
        }
    }

    /**
     * Allocates stock for every visible SKU row and returns false if any row lacks a price or
     * fails allocation. It returns true without doing any work when the form has no type 1 field
     * mapping or no stock master.
     */
    private boolean allocateStockForItems(HashMap<Long, Double> quantityPerCustomer, StringBuilder priceErrors) {
        if(preferences.getBoolean("enableLogs", false)) {
            preferences.putString("dbLoggingEnabled", "true");
        }
        // Mapping type 1 keys 4, 5 and 6 give the unique ids of the SKU section, the quantity
        // field and the UOM field.
        HashMap<Integer, String> fieldSpecMap = promotionFormSpecDao.getFieldSpecMap(formUuid, 1);
        Long skuSectionId;
        String skuUniqueId;
        String quantityUniqueId;
        String uomUniqueId;
        if (fieldSpecMap.size() > 0) {
            skuSectionId = lookupId(fieldSpecMap.get(4));
            skuUniqueId = fieldSpecMap.get(4);
            quantityUniqueId = fieldSpecMap.get(5);
            uomUniqueId = fieldSpecMap.get(6);
        } else {
            skuSectionId = null;
            uomUniqueId = "";
            quantityUniqueId = "";
            skuUniqueId = "";
        }
        String stockMaster = promotionDiscountStore.getStockMaster(formUuid);
        // An empty stock master id becomes 0, which turns the whole allocation into the early true
        // return.
        Long entityId_stockMaster = TextUtils.isEmpty(stockMaster) ? 0L : Long.parseLong(stockMaster);
        if (skuSectionId != null && entityId_stockMaster.longValue() != 0L) {
            boolean itemOk = true;
            boolean isOk = true;
            for (FormItem item : FormItem.findSectionGroupItems(database, skuSectionId, false)) {
                boolean isVisible = visibilityMap.containsKey(("" + item.getFormItemViewId())) ? visibilityMap.get(("" + item.getFormItemViewId())) : true;
                if (isVisible) {
                    FormItem skuItem = FormItem.findItemByFieldUniqueIdOrInstance(database, skuUniqueId, item.getSectionInstanceId());
                    FormItem quantityItem = FormItem.findItemByFieldUniqueIdOrInstance(database, quantityUniqueId, item.getSectionInstanceId());
                    FormItem uomItem = FormItem.findItemByFieldUniqueIdOrInstance(database, uomUniqueId, item.getSectionInstanceId());
                    // The price tree and selected SKU tree maps are looked up again for each row;
                    // a missing entity id becomes 0.
                    String priceTree = promotionDiscountStore.getProductPriceMaster(formUuid);
                    Long priceTreeEntityId = promotionDiscountStore.getItemEntitySpecId(formId, priceTree);
                    Long entityId_priceTree = priceTreeEntityId == null ? 0L : priceTreeEntityId.longValue();
                    priceMap = promotionDiscountStore.getEntityFieldSpecIds(entityId_priceTree, 3);
                    String selectedSkuTree = promotionDiscountStore.getProductMaster(formUuid);
                    Long selectedSkuTreeEntityId = promotionDiscountStore.getItemEntitySpecId(formId, selectedSkuTree);
                    Long entityId_selectedSkuTree = selectedSkuTreeEntityId == null ? 0L : selectedSkuTreeEntityId.longValue();
                    HashMap<Integer, Long> selectedSkuMap = promotionDiscountStore.getEntityFieldSpecIds(entityId_selectedSkuTree, 6);
                    if (skuItem != null && skuItem.getLocalValue() != null && uomItem != null && uomItem.getLocalValue() != null
                            && quantityItem != null && quantityItem.getRemoteValue() != null) {
                        // The SKU's value is resolved through the selected SKU tree, and then the
                        // price entry that matches it and the chosen UOM is looked up.
                        String skuPriceId = entityFieldDao.findEntityIdByLocalValue(priceMap, false,
                                entityFieldDao.getLocalValueForForm(entityId_selectedSkuTree, selectedSkuMap, false, Long.parseLong(skuItem.getLocalValue())),
                                uomItem.getLocalValue());
                        if (fieldSpecMap.size() > 0) {
                            if (skuPriceId == null) {
                                // The message reads "<entity name>, <UOM display value> product
                                // price not defined". It is added only once, followed by a blank
                                // line.
                                String errorMessage = entityDao.getEntityName(Long.parseLong(entityFieldDao.getLocalValueForForm(entityId_selectedSkuTree, selectedSkuMap, false,
                                        Long.valueOf(Long.parseLong(skuItem.getLocalValue()))))) + ", " + uomItem.getDisplayValue()
                                        + " product price not defined";
                                if (!priceErrors.toString().contains(errorMessage)) {
                                    priceErrors.append(errorMessage);
                                    priceErrors.append("\n\n");
                                }
                                // A missing price fails this row, but the loop continues so that
                                // the other rows are still checked and allocated.
                                itemOk = false;
                            } else {
                                itemOk = allocateStockForItem(entityId_stockMaster, false, skuPriceId, quantityItem.getRemoteValue(), uomItem.getLocalValue(), quantityPerCustomer, priceErrors);
                            }
                        }
                        // Rows missing a SKU, UOM or quantity value never reach this point and
                        // leave the result unchanged.
                        if (isOk && itemOk) {
                            isOk = true;
                        } else {
                            isOk = false;
                        }
                    }
                }
            }
            if(preferences.getBoolean("enableLogs", false)) {
                preferences.putString("dbLoggingEnabled", "false");
            }
            // The logging preference is switched off again before the result is returned.
            return isOk;
        }
        return true;
    }

    /**
     * For each section instance of the given spec, fills one copy of the template and writes its
     * lines to the buffer. Example: a spec with three instances can produce three filled blocks.
     * An instance whose copy ends up identical to the template, because no placeholder matched,
     * writes nothing.
     */
    private void writeFormTemplate(String templateName, ByteArrayOutputStream buffer, long formSpecId, boolean hideTotal) throws IOException {
        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        List<FormItem> sections = FormItem.findSectionGroupItems(database, formSpecId, true);
        for (FormItem section : sections) {
            List<FormItem> children = FormItem.findItemsByInstance(database, formSpecId, section.getSectionInstanceId());
            // The placeholders come from the template, not from the filled copy, so the same list
            // is used for every instance.
            List<String> matches = AppUtils.extractPlaceholders(templateName);
            // Each section instance fills its own copy of the template
            String filled = templateName;
            if (matches != null && matches.size() > 0) {
                for (String match : matches) {
                    // Underscore placeholders are read as identifier_format_extra. Example:
                    // "<abc_x_y>" gives match1 "abc_x_y" and the parts "abc", "x" and "y". A match
                    // with fewer than two underscores makes the [2] index throw.
                    if (match.contains("_")) {
                        String match1 = match.substring(1, match.length() - 1);
                        String formUuid = match1.split("_")[0];
                        String dateFormat = match1.split("_")[1];
                        String size = match1.split("_")[2];
                        FormItem io = FormItem.findItemByFieldUniqueIdOrInstance(database, formUuid, section.getSectionInstanceId());
                        if (io != null && io.getRemoteValue() != null) {
                            // The current time, the field's remote value and the two placeholder
                            // parts are handed to resolvePlaceholder, and its result replaces the
                            // whole bracketed token.
                            String formDate = AppUtils.resolvePlaceholder(getFormId(), io.getRemoteValue(), formUuid, dateFormat, size);
                            filled = filled.replace("<" + match1 + ">", formDate);
                        }
                    }
                }
            }
            for (FormItem io : children) {
                if (!TextUtils.isEmpty(io.getFieldSpecUniqueId())) {
                    String formValue = io.getDisplayValue();
                    // For type 15 the remote value is treated as an employee row id and replaced
                    // by that employee's full name; type 14 likewise maps to an entity name. An
                    // empty remote value keeps the display value.
                    if (io.getType().intValue() == 15) {
                        if (!TextUtils.isEmpty(io.getRemoteValue())) {
                            formValue = employeeDao.getFullNameByRowId(Long.parseLong(io.getRemoteValue()));
                        }
                    } else if (io.getType().intValue() == 14) {
                        if (!TextUtils.isEmpty(io.getRemoteValue())) {
                            formValue = entityDao.getName(Long.parseLong(io.getRemoteValue()));
                        }
                    }
                    // For type 19 the raw stored value is parsed and reformatted with the app date
                    // format, overriding any name found above.
                    if (io.getType().intValue() == 19 && io.getRemoteValue() != null) {
                        formValue = AppUtils.getDateFormat(context).format(DateUtils2.parseDate(io.getRemoteValue()));
                    }
                    // A missing value becomes an empty string so the placeholder is still removed.
                    // Types 2 and 16 get a "{number}," prefix unless hideTotal is set or the
                    // configured printer model matches the excluded string.
                    if (null == formValue) {
                        formValue = "";
                    } else if (!hideTotal && (io.getType().intValue() == 2 || io.getType().intValue() == 16) && !"Rongta".equalsIgnoreCase(preferences.getString("printerModel"))) {
                        formValue = "{number}," + formValue;
                    }
                    filled = filled.replace("<" + io.getFieldSpecUniqueId() + ">", formValue);
                }
            }
            // Comparing against the original template means the block is skipped when none of this
            // instance's fields matched.
            if (filled != null && !filled.equals(templateName)) {
                BufferedReader reader = new BufferedReader(new StringReader(filled));
                String temp = null;
                while ((temp = reader.readLine()) != null) {
                    // hideTotal also decides the writer: wrapped columns when set, plain printer
                    // lines otherwise.
                    if (hideTotal) {
                        writeTableRow(temp, buffer);
                    } else {
                        writePrinterLine(temp, buffer);
                    }
                }
            }
        }
    }

    /**
     * Chooses which pair of record lists to load from the current form's identifier. Each list is
     * queried with a spec id resolved by getIdByName. Other forms leave both lists as they were.
     */
    private void loadFormLists() {
        if (formUuid.equalsIgnoreCase("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
            bulkRecords = FormItem.getStandardRows(database, lookupId("110de3a5-2b3d-46bc-aa05-53821f2222d8"));
            secondaryRecords = FormItem.getExtendedRows(database, lookupId("bf3f71a8-760c-4509-8057-1a3740f00d74"));
        } else if (formUuid.equalsIgnoreCase("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
            bulkRecords = FormItem.getAlternateRows(database, lookupId("98e87053-cfeb-4422-ba5e-4c895012a872"));
            secondaryRecords = FormItem.getAlternateExtendedRows(database, lookupId("38eb6606-be2a-4946-95f5-3823e1cdd022"));
        }
    }

    /**
     * Pairs each stored header of the data source with a value and hands key and value to the
     * builder. Constant headers use their stored value. The others use the display value of the
     * matching field in the instance given by fieldId. Returns true when no headers exist.
     */
    private boolean fillFieldValues(FormSpecDataSource dataSource, Integer fieldId, okhttp3.Request.Builder httpRequestBuilder) {
        List<DataSourceRequestHeader> headers = DataSourceRequestHeaderDao.getInstance(getApplicationContext()).getHeadersByDataSourceId(dataSource.getFormSpecDataSourceId());
        if (headers == null) {
            return true;
        }
        for (DataSourceRequestHeader header : headers) {
            String key = header.getHeaderName();
            if (header.isStatic()) {
                httpRequestBuilder.addHeader(key, header.getHeaderText());
            } else {
                FormItem field = FormItem.findItemByFieldUniqueIdOrInstance(database, header.getFieldSpecUniqueId(), fieldId);
                // A header whose field cannot be found stops the loop with false; headers handed
                // over before it are not taken back.
                if (field == null) {
                    return false;
                }
                httpRequestBuilder.addHeader(key, field.getDisplayValue());
            }
        }
        return true;
    }

    /**
     * The draft's stored answers for the given spec, for a new form in edit mode; each answer
     * value must parse as a long, as in getLinkedIds.
     */
    private List<Long> findRelatedIds(SectionSpec fieldSpec) {
        SectionFieldStore store = SectionFieldStore.getInstance(getApplicationContext());
        List<Long> ids = new ArrayList<>();
        if (draftFormId != null) {
            List<Answer> answers = store.getFieldsBySpec(draftFormId, getRecordId(fieldSpec));
            for (Answer answer : answers) {
                ids.add(Long.parseLong(answer.getValue()));
            }
        }
        return ids;
    }

    /**
     * Collects the ids stored as answers for the given spec in the local form. Each answer value
     * must parse as a long, or Long.parseLong throws.
     */
    private List<Long> getLinkedIds(SectionSpec fieldSpec) {
        SectionFieldStore store = SectionFieldStore.getInstance(getApplicationContext());
        List<Long> ids = new ArrayList<>();
        if (localFormId != null) {
            List<Answer> answers = store.getFieldsBySpec(localFormId, getRecordId(fieldSpec));
            for (Answer answer : answers) {
                ids.add(Long.parseLong(answer.getValue()));
            }
        }
        return ids;
    }

    /**
     * Checks that each visible line of the two price-checked forms has a defined price and that
     * stock can be allocated for it. Messages go into error. Any other form returns true straight
     * away.
     */
    private boolean validatePrices(HashMap<Long, Double> allocStock, StringBuilder error) {
        // Database logging is switched on for the duration of the check when enableLogs is set,
        // and switched off again at the end.
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "true");
        }

        Long formSpecId = null;
        String itemField = "";
        String priceField = "";
        String quantityField = "";
        boolean batch = false;

        if (formUuid.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307")) {
            formSpecId = lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5");
            priceField = "37d280ee-ea7c-4fb4-98ff-e61a64316727";
            quantityField = "62fc7cbe-b347-4c15-9ea8-45b0879e74c5";
            itemField = "e61181f0-56f4-4dab-9ff1-21e726015d88";
        } else if (formUuid.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            // Only the second form runs in batch mode, which changes how product and price ids are
            // looked up through entityFieldDao.
            batch = true;
            formSpecId = lookupId("c1436ab4-663f-4bad-b359-8b2f1ce0289f");
            priceField = "2dae9013-e4c4-4f0e-abea-d5bb3a647d80";
            quantityField = "c1436ab4-663f-4bad-b359-8b2f1ce0289f";
            itemField = "7990d7d4-b73e-45fb-b3b1-d51551221642";
        }

        if (formSpecId == null) {
            return true;
        }

        boolean valid1 = true;
        boolean valid2 = true;

        List<FormItem> fields = FormItem.findSectionGroupItems(database, formSpecId, false);
        for (FormItem field : fields) {
            // A row is checked unless visibilityMap holds false for its id; ids never recorded
            // count as visible.
            boolean isVisible = visibilityMap.containsKey(field.getViewId() + "") ? visibilityMap.get(field.getViewId() + "") : true;

            if (isVisible) {
                FormItem quantityItem = FormItem.findItemByFieldUniqueIdOrInstance(database, quantityField, field.getSectionInstanceId());
                FormItem priceItem = FormItem.findItemByFieldUniqueIdOrInstance(database, priceField, field.getSectionInstanceId());
                FormItem unitItem = FormItem.findItemByFieldUniqueIdOrInstance(database, itemField, field.getSectionInstanceId());

                // Rows missing the product remote value, the unit remote value or the price value
                // are skipped rather than counted as failures.
                if (quantityItem != null && quantityItem.getRemoteValue() != null && unitItem != null && unitItem.getRemoteValue() != null && priceItem != null && priceItem.getRemoteValue() != null) {
                    // The product id is derived from quantityItem's remote value and then combined
                    // with the unit to find a price id.
                    String priceId = entityFieldDao.findEntityIdByFieldPairWithFlag(batch, entityFieldDao.getLocalValueForEntitySpec(batch, Long.parseLong(quantityItem.getRemoteValue())), unitItem.getRemoteValue());

                    if (formUuid.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307") ||
                            formUuid.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
                        if (priceId == null) {
                            Long itemId = Long.parseLong(entityFieldDao.getLocalValueForEntitySpec(batch, Long.parseLong(quantityItem.getRemoteValue())));
                            String err = entityDao.getName(itemId) + ", " + unitItem.getDisplayValue() + " product price not defined";
                            // The same product and unit message is added only once, even when
                            // several rows repeat the pair. Each message is followed by a blank
                            // line.
                            if (!error.toString().contains(err)) {
                                error.append(err).append("\n\n");
                            }
                            valid1 = false;
                        } else {
                            // allocateStockForPrice receives the allocStock map shared across
                            // rows, so earlier rows' allocations can affect later ones.
                            valid1 = allocateStockForPrice(batch, priceId, priceItem.getRemoteValue(), unitItem.getRemoteValue(), allocStock, error);
                        }
                    }

                    // valid2 becomes false once any row fails and never turns back to true, while
                    // valid1 reflects only the latest checked row.
                    if (valid2 && valid1) {
                        valid2 = true;
                    } else {
                        valid2 = false;
                    }
                }
            }
        }

        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "false");
        }

        return valid2;
    }

    /**
     * Renders the template once for each section spec whose identifiers appear in it as
     * <identifier>. printColumn is passed on as writeFormTemplate's hideTotal flag.
     */
    private void writeFormsForTemplate(String templateBody, ByteArrayOutputStream buffer, boolean printColumn) throws IOException {
        List<FormItem> allSections = FormItem.getAllSectionHeaders(database);
        for (FormItem section : allSections) {
            List<String> formUuids = FormItem.getFieldUniqueIds(database, section.getSectionSpecId());
            String containsKey = "";
            List<String> matches = AppUtils.extractPlaceholders(templateBody);
            // After the loop containsKey holds the inner text of the last placeholder only; it
            // stays empty when the template has none.
            for (String match : matches) {
                containsKey = match.substring(1, match.length() - 1);
            }
            for (String formUuid : formUuids) {
                if (containsKey.contains("<" + formUuid + ">") || templateBody.contains("<" + formUuid + ">")) {
                    writeFormTemplate(templateBody, buffer, section.getSectionSpecId(), printColumn);
                    // One matching identifier is enough; the break stops the same spec from being
                    // rendered twice.
                    break;
                }
            }
        }
    }

    @Override
    public View getItemView(FormItem field) {
        // Finds the field's container by its view id, then the child tagged "input". Returns null
        // if either lookup fails.
        View view = formContainer.findViewById(field.getViewId());
        if (view != null) {
            view = view.findViewWithTag("input");
        }
        return view;
    }

    /**
     * Appends each stored request parameter of the data source to the URI. Values come from
     * constants, the employee id setting, the fallback employee id or a field answer. Returns
     * false when a field-based value cannot be resolved.
     */
    private boolean appendQueryParameters(FormSpecDataSource dataSource, Integer fieldId, Uri.Builder uriBuilder) {
        List<DataSourceRequestParam> params = DataSourceRequestParamDao.getInstance(getApplicationContext()).findByFormSpecDataSourceId(dataSource.getFormSpecDataSourceId());
        if (params == null) {
            return true;
        }
        for (DataSourceRequestParam param : params) {
            String key = param.getParamName();
            if (param.isStatic()) {
                uriBuilder.appendQueryParameter(key, param.getParamText());
            } else {
                // The field is first looked up without an instance. If it turns out to belong to a
                // section instance, it is fetched again from the instance given by fieldId.
                FormItem field = FormItem.findItemByFieldUniqueIdOrInstance(database, param.getFieldSpecUniqueId(), null);
                Long employeeSourceType = -15L;
                String value = "";
                if (field != null && field.getSectionInstanceId() != null) {
                    field = FormItem.findItemByFieldUniqueIdOrInstance(database, param.getFieldSpecUniqueId(), fieldId);
                }
                // Source type -15 always takes the employeeId setting, and -100 takes
                // fallbackEmployeeId, or "-1" when that is null; neither needs a field.
                if (TextUtils.equals("" + param.getFieldType(), "" + employeeSourceType)) {
                    value = preferences.getString("employeeId");
                } else if (TextUtils.equals("" + param.getFieldType(), "" + -100)) {
                    value = fallbackEmployeeId != null ? "" + fallbackEmployeeId : "-1";
                } else if (field != null && field.getType() != null) {
                    // Types 11 and 3 send the raw stored value, while every other type sends the
                    // display value.
                    if (field.getType().intValue() == 11) {
                        value = field.getRemoteValue();
                    } else if (field.getType().intValue() == 3) {
                        value = field.getRemoteValue();
                    } else {
                        value = field.getDisplayValue();
                    }
                }

                // With no field, only -15 and -100 can still produce a value. Any other source
                // type returns false, and parameters already appended stay on the builder.
                if (field == null && !TextUtils.equals("" + param.getFieldType(), "" + employeeSourceType)) {
                    if (TextUtils.equals("" + param.getFieldType(), "" + -100)) {
                        value = fallbackEmployeeId != null ? "" + fallbackEmployeeId : "-1";
                    } else {
                        return false;
                    }
                }
                uriBuilder.appendQueryParameter(key, value);
            }
        }
        return true;
    }

    /**
     * Validates every field with mandatory checks on and draft mode off. The loop does not stop at
     * the first failure, so each field's validate runs.
     */
    private boolean validateAllForms() {
        List<FormItem> items = FormItem.findPageItems(database, null);
        boolean isValid = true;

        for (FormItem item : items) {
            in.dorsanex.effortplus.FormField field = ItemHelperFactory.createItemHelper(this, this, formContainer, item);
            VisibilityState state = new VisibilityState();
            state.setVisible(true);
            state.setEnabled(false);

            if (!field.matchesFilter(state)) {
                isValid = false;
            }
        }

        // The stock check runs only after all fields pass and only while isCancelling is set.
        if (isValid && isCancelling) {
            return checkStockAvailable();
        }

        return isValid;
    }

    /**
     * Reads the localFormId extra with 0L passed as the default.
     */
    public static Long getLocalFormId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "localFormId", 0L);
    }

    public static Long getLocalWorkId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "localWorkId", 0L);
    }

    /**
     * Writes each line of the content as wrapped columns; an exception during writing is
     * swallowed, leaving whatever was already written.
     */
    private void writeLines(String content, ByteArrayOutputStream buffer) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(content));
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                writeTableRow(temp, buffer);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when a sync is running or an upload is flagged. It clears the static run flags of
     * the file, SMS and track services and empties syncStartedAtMillis.
     */
    private void resetSyncState() {
        if (AppUtils.isSyncRunning(getApplicationContext()) || BackgroundFileTransferService.uploadProgressActive) {
            BackgroundSmsSendService.enabled = false;
            SendTracksService.sendEnabled = false;
            BackgroundFileTransferService.serviceActive = false;
            BackgroundFileTransferService.uploadProgressActive = false;
            BackgroundFileEditService.enabled = false;
            androidx.work.WorkManager.getInstance().cancelAllWorkByTag(SyncService.TAG);
            preferences.setSetting("syncStartedAtMillis", "");
        }
    }

    /**
     * Writes each line using the template's column widths. An exception is only logged, so output
     * up to that point remains in the buffer.
     */
    private void writeTemplateLines(String template, String content, ByteArrayOutputStream buffer) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(content));
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                writeColumnsRow(true, template, temp, buffer);
            }
        } catch (Exception e) {
            Log.d("Exce", e.toString());
        }
    }

    /**
     * Enables actionButton only when a later tab exists and nextButton only when an earlier one
     * does. Example: with 3 tabs and index 0, actionButton is enabled and nextButton disabled; at
     * index 2 it is the reverse.
     */
    private void updateTabButtons() {
        TabLayout tabLayout = (TabLayout) findViewById(in.dorsanex.siemens.R.id.tabs);
        int tabCount = tabLayout.getTabCount();
        int tabIndex = tabLayout.getSelectedTabPosition();

        actionButton.setEnabled(tabIndex < tabCount - 1);
        nextButton.setEnabled(tabIndex > 0);
    }

    /**
     * For each offline update configuration of this form, gathers numeric answers into the history
     * lists. Section fields yield one map per configuration, and plain fields yield one total.
     */
    private void loadPreviousCustomEntityValues() {
        List<OfflineCustomEntityUpdateConfiguration> configs = OfflineCustomEntityUpdateDao.getInstance(getApplicationContext()).getByFormSpecId(formUuid);
        if (configs == null || configs.size() == 0) {
            return;
        }
        for (OfflineCustomEntityUpdateConfiguration config : configs) {
            if (config.isCustomEntityFieldInSection()) {
                long formSpecId = fieldIdMapper.getSectionIdByUniqueId(config.getCustomEntityFieldSpecUniqueId());
                List<FormItem> items = FormItem.findSectionGroupItems(database, formSpecId, false);
                numericValues = new HashMap<>();
                // index counts every instance, including ones with no value. Example: values "5",
                // null, "2" give keys "0" and "2" only.
                int index = 0;
                for (FormItem item : items) {
                    FormItem field = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getTargetFieldUniqueId(), item.getSectionInstanceId());
                    if (field.getRemoteValue() != null) {
                        numericValues.put(index + "", Double.parseDouble(field.getRemoteValue()));
                    }
                    index++;
                }
                previousCustomValueMaps.add(numericValues);
            } else {
                FormItem field = FormItem.findItemByFieldUniqueIdOrInstance(database, config.getTargetFieldUniqueId(), null);
                if (field != null && field.getRemoteValue() != null) {
                    lastValue = Double.parseDouble(field.getRemoteValue());
                }
                historyTotals.add(lastValue);
            }
        }
    }

    /**
     * Builds the submission URL from the server base URL, the submission path and the employeeId
     * setting. Common parameters are added, and the body returned by getResponse is passed back.
     */
    private String fetchSubmission() {
        SettingsStore preferences = SettingsStore.getInstance(context);
        Uri.Builder uriBuilder = Uri.parse(context.getString(in.dorsanex.siemens.R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/online/form/submission/" + preferences.getString("employeeId"));
        AppUtils.appendCommonParams(context, uriBuilder, true);
        String url = uriBuilder.build().toString();
        return AppUtils.getResponse(url, "");
    }

    /**
     * Loads fresh data when there is no saved state or the screen is not in edit mode; otherwise
     * answers are restored from the bundle.
     */
    private void restoreState(Bundle state) {
        if (null == state || !isInEditMode()) {
            loadFormData();
        } else {
            FormItem.restoreState(getApplicationContext(), database, state);
        }
    }

    /**
     * Same section-by-section filling as writeFormTemplate, but the template text comes from
     * value. When printColumn is set, templateName supplies the column widths for
     * writeColumnsWithWidths. printColumn also suppresses the "{number}," prefix.
     */
    private void writeFormTemplateWithSource(String templateName, String value, ByteArrayOutputStream buffer, long entityId2, boolean printColumn) throws IOException {
        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        List<FormItem> templateFields = FormItem.findSectionGroupItems(database, entityId2, true);
        for (FormItem field : templateFields) {
            List<FormItem> subFields = FormItem.findItemsByInstance(database, entityId2, field.getSectionInstanceId());
            List<String> matches = AppUtils.extractPlaceholders(value);
            // Each section instance fills its own copy of the template
            String filled = value;
            if (matches != null && matches.size() > 0) {
                for (String match : matches) {
                    // Placeholders containing "size" are left for the column writer, so they are
                    // not treated as identifier_format_extra tokens.
                    if (match.contains("_") && !match.contains("size")) {
                        String match1 = match.substring(1, match.length() - 1);
                        String formUuid = match1.split("_")[0];
                        String dateFormat = match1.split("_")[1];
                        String type = match1.split("_")[2];
                        FormItem io = FormItem.findItemByFieldUniqueIdOrInstance(database, formUuid, field.getSectionInstanceId());

                        if (io != null && io.getRemoteValue() != null) {
                            String formDate = AppUtils.resolvePlaceholder(getFormId(), io.getRemoteValue(), formUuid, dateFormat, type);
                            filled = filled.replace("<" + match1 + ">", formDate);
                        }
                    }
                }
            }

            for (FormItem io : subFields) {
                if (TextUtils.isEmpty(io.getFieldSpecUniqueId())) {
                    continue;
                }
                String formValue = io.getDisplayValue();
                if (io.getType().intValue() == 15) {
                    if (!TextUtils.isEmpty(io.getRemoteValue())) {
                        formValue = employeeDao.getFullNameByRowId(Long.parseLong(io.getRemoteValue()));
                    }
                } else if (io.getType().intValue() == 14) {
                    if (!TextUtils.isEmpty(io.getRemoteValue())) {
                        formValue = entityDao.getName(Long.parseLong(io.getRemoteValue()));
                    }
                }

                if (io.getType().intValue() == 19 && io.getRemoteValue() != null) {
                    formValue = AppUtils.getDateFormat(context).format(DateUtils2.parseDate(io.getRemoteValue()));
                }

                if (null == formValue) {
                    formValue = "";
                } else if (!printColumn && (io.getType().intValue() == 2 || io.getType().intValue() == 16) && !"Rongta".equalsIgnoreCase(preferences.getString("printerModel"))) {
                    formValue = "{number}," + formValue;
                }

                filled = filled.replace("<" + io.getFieldSpecUniqueId() + ">", formValue);
            }

            if (filled != null && !filled.equals(value)) {
                BufferedReader reader = new BufferedReader(new StringReader(filled));
                String temp = null;
                while ((temp = reader.readLine()) != null) {
                    if (printColumn) {
                        writeColumnsRow(false, templateName, temp, buffer);
                    } else {
                        writePrinterLine(temp, buffer);
                    }
                }
            }
        }
    }

    /**
     * Converts the holder's quantity with a factor looked up for its product, unit and value. The
     * result is stored as the converted quantity. Returns false, with the product name appended to
     * error, when neither lookup finds a factor.
     */
    private boolean computeLineAmount(HashMap<Integer, Long> fieldIds, boolean batch, StringFieldsHolder holder, String value, StringBuilder error) {
        String itemId = entityFieldDao.getEntityField(Long.parseLong(holder.getFirstText()), fieldIds.get(13).longValue()).getValue();
        Long formSpecId = 0L;

        // formSpecId stays 0 when no spec id is stored for the form, and that 0 is used for the
        // field spec map lookup.
        String fileId = promotionDiscountStore.getUnitConversionMaster(formUuid);
        if (!TextUtils.isEmpty(fileId)) {
            formSpecId = Long.parseLong(fileId);
        }

        fieldSpecIds = promotionDiscountStore.getEntityFieldSpecs(formSpecId, 7);

        // A factor from the first lookup divides the quantity: quantity "10" with factor "2"
        // stores "5.0".
        String amountText = entityFieldDao.findEntityRemoteValue(fieldSpecIds, itemId, holder.getThirdText(), value, true);
        if (amountText == null) {
            // Only when the first lookup fails is the second tried, and its factor multiplies
            // instead: quantity "10" with factor "12" stores "120.0".
            String amount = entityFieldDao.findEntityRemoteValue(fieldSpecIds, itemId, holder.getThirdText(), value, false);
            if (amount != null) {
                holder.setSecondText(Double.parseDouble(holder.getQuantity()) * Double.parseDouble(amount) + "");
            } else {
                // The name is appended with no separator, so repeated failures run together in the
                // same builder.
                error.append(entityDao.getName(Long.parseLong(itemId)));
                return false;
            }
        } else {
            holder.setSecondText(Double.parseDouble(holder.getQuantity()) / Double.parseDouble(amountText) + "");
        }
        return true;
    }

    /**
     * Fills every <identifier> in the text with values from all fields of the form, whatever their
     * section. Employee, entity and date handling match the per-section writers. The "{number},"
     * prefix test compares templateUuid against the excluded printer model string instead of
     * reading the setting.
     */
    public String replacePlaceholders(String form, String templateUuid, EmployeeDao employeeDao, EntityDao entityDao) {
        List<FormItem> formItems = FormItem.getAllFields(database);

        for (FormItem item : formItems) {
            if (!TextUtils.isEmpty(item.getFieldSpecUniqueId())) {
                String fieldValue = item.getDisplayValue();
                if (item.getType().intValue() == 15) {
                    if (!TextUtils.isEmpty(item.getRemoteValue())) {
                        fieldValue = employeeDao.getFullNameByRowId(Long.parseLong(item.getRemoteValue()));
                    }
                } else if (item.getType().intValue() == 14) {
                    if (!TextUtils.isEmpty(item.getRemoteValue())) {
                        fieldValue = entityDao.getName(Long.parseLong(item.getRemoteValue()));
                    }
                } else if (item.getType().intValue() == 19 && !TextUtils.isEmpty(item.getRemoteValue())) {
                    fieldValue = AppUtils.getDateFormat(this.context).format(DateUtils2.parseDate(item.getRemoteValue()));
                }

                if (fieldValue == null) {
                    fieldValue = "";
                } else if ((item.getType().intValue() == 2 || item.getType().intValue() == 16) && !"Rongta".equalsIgnoreCase(templateUuid)) {
                    fieldValue = "{number}," + fieldValue;
                }

                form = form.replace("<" + item.getFieldSpecUniqueId() + ">", fieldValue);
            }
        }
        return form;
    }

    /**
     * Returns the memoised lookup for the field and prefix pair. A null result is stored as well,
     * and because containsKey is true for it, later calls return null without repeating the
     * lookup.
     */
    @Override
    public String resolveText(String field, String prefix) {
        String fieldValue;
        String key = prefix + "_" + field;
        if (errorsByKey.containsKey(key)) {
            fieldValue = errorsByKey.get(key);
        } else {
            fieldValue = entityFieldDao.getLocalValueForEntity(field, prefix);
            errorsByKey.put(key, fieldValue);
        }
        return fieldValue;
    }

    @Override
    public String resolveFormattedText(String token, String expr, Integer index, Integer offset, String rootToken) {
        // All five arguments are joined with underscores, e.g. expr "E", index 0, token "T",
        // offset 1, rootToken "R" give "E_0_T_1_R"; a null argument appears as "null" in the key.
        String key = expr + "_" + index + "_" + token+ "_" + offset + "_" + rootToken;
        // containsKey rather than a null check, so a null answer from the DAO is cached and the
        // query runs once per key.
        if (!formattedCache.containsKey(key)) {
            String val = entityFilterFunctionFieldsMappingDao.getSourceFieldExpressionByParameter(token, expr, index,offset,rootToken);
            formattedCache.put(key, val);
        }
        return formattedCache.get(key);
    }

    @Override
    public long insertRecord(SectionSpec spec) {
        // The spec value must hold a decimal long; anything else makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(spec.getAutoCreateFieldTypeExtra());
    }

    void resubmitForm(String message, boolean relaunch) {
        // Marks the stored workflow status for this form as a pending resubmission (status 2,
        // dirty) with the user's message as its note, then asks for a sync so the server can
        // confirm.
        WorkFlowStatusDao store = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkFlowStatus item = store.findByLocalFormIdFromDefaultDb(localFormId);
        item.setStatus(2L);
        item.setMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        item.setDirty(true);
        item.setNote(message);
        store.save(item, null);
        AppUtils.requestSync(getApplicationContext(), "ResubmitFormInAdvFormAct");
        // With relaunch, the same intent is started again after finish so the screen reopens on
        // the current form; otherwise the activity just closes.
        if (relaunch) {
            Intent launchIntent = getIntent();
            finish();
            startActivity(launchIntent);
        } else {
            finish();
        }
    }

    void rejectForm(String message) {
        WorkFlowStatusDao store = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkFlowStatus item = store.findByLocalFormIdFromDefaultDb(localFormId);
        // Same sequence as resubmitForm, with status -1 marking a rejection; the activity always
        // closes afterwards.
        item.setStatus(-1L);
        item.setMessage("Your Rejection is Recorded. Waiting for sync to confirm.");
        item.setDirty(true);
        item.setNote(message);
        store.save(item, null);
        AppUtils.requestSync(getApplicationContext(), "RejectFormInAdvFormAct");
        finish();
    }

    @Override
    public Drawable getRemoveDrawable() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_content_remove_inverse);
    }

    /**
     * Tab callback: hides the soft keyboard for whichever view inside the form layout holds focus,
     * then refreshes the tab buttons.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        View focusedViewFail = findViewById(in.dorsanex.siemens.R.id.formLinearLayout).findFocus();
        if (focusedViewFail != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedViewFail.getWindowToken(), 0);
        }
        updateTabButtons();
    }

    @Override
    public ArrayList<FormFilteringCriteria> getChildItems(FormItem item) {
        FormFilteringDao store = FormFilteringDao.getInstance(getApplicationContext());
        // Filter type 1 is used for items outside any section instance and 2 for items inside one.
        int type = (item.getSectionInstanceId() == null) ? 1 : 2;
        ArrayList<FormFilteringCriteria> filters = store.getFilteringCriterias(formId, item.getFieldSpecId(), type);
        if (filters != null) {
            for (FormFilteringCriteria filter : filters) {
                // Only filters that reference another field get a value; the referenced item is
                // searched within the requesting item's section instance.
                if (!TextUtils.isEmpty(filter.getReferenceFieldExpressionId())) {
                    FormItem referenced = FormItem.findItemBySelector(database, filter.getReferenceFieldExpressionId(), item.getSectionInstanceId());
                    String referencedValue = null;
                    if (referenced != null) {
                        // Item types decide how the referenced value is turned into the value sent
                        // with the filter: 3, 4, 11 and 19 use the remote value, 7, 14 and 15 map
                        // a local row id to a server-side id, 25 depends on both sides being form
                        // dropdowns, and anything else uses the display text.
                        switch (referenced.getType()) {
                            case 3:
                            case 4:
                                referencedValue = referenced.getRemoteValue();
                                break;
                            case 7:
                                // An empty local value leaves referencedValue null, so the filter
                                // is sent without a value.
                                if (!TextUtils.isEmpty(referenced.getLocalValue())) {
                                    // e.g. a local value of "42" is looked up as customer row 42
                                    // and its remote id is concatenated into a string.
                                    long localRecordId = Long.parseLong(referenced.getLocalValue());
                                    referencedValue = "" + CustomerRepository.getInstance(getApplicationContext()).getRemoteIdOf(localRecordId);
                                }
                                break;
                            case 14:
                                if (!TextUtils.isEmpty(referenced.getLocalValue())) {
                                    long localEntityId = Long.parseLong(referenced.getLocalValue());
                                    referencedValue = "" + EntityDao.getInstance(getApplicationContext()).getRemoteIdByLocalId(localEntityId);
                                }
                                break;
                            case 15:
                                if (!TextUtils.isEmpty(referenced.getLocalValue())) {
                                    long localEmployeeRowId = Long.parseLong(referenced.getLocalValue());
                                    referencedValue = "" + EmployeeDao.getInstance(getApplicationContext()).getEmpIdByRowId(localEmployeeRowId);
                                }
                                break;
                            case 11:
                            case 19:
                                referencedValue = referenced.getRemoteValue();
                                break;
                            case 25:
                                FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
                                FieldSpec referencedForm = fieldSpecDao.getFieldSpecByUniqueId(filter.getReferenceFormFieldSpecUniqueId());
                                FieldSpec requestingItem = fieldSpecDao.getCachedFieldSpec(filter.getFieldSpecId());
                                FieldSpec item2 = SectionFieldDao.getInstance(getApplicationContext()).getFieldSpecById(filter.getFieldSpecId());
                                // Form dropdowns on both sides resolve to the referenced form's server id
                                if (!TextUtils.isEmpty(referenced.getLocalValue())
                                        && referencedForm.getFieldType() == 25
                                        && ((requestingItem != null && requestingItem.getFieldType() == 25)
                                        || (item2 != null && item2.getFieldType() == 25))) {
                                    // The referenced item's local value is a local form id here;
                                    // the repository maps it to the form's remote id.
                                    long referencedLocalFormId = Long.parseLong(referenced.getLocalValue());
                                    FormRepository formStore = FormRepository.getInstance(getApplicationContext());
                                    referencedValue = "" + formStore.getRemoteId(referencedLocalFormId);
                                } else {
                                    // When either side is not a form dropdown or the referenced
                                    // item has no local value, the visible text is used instead.
                                    referencedValue = referenced.getDisplayValue();
                                }
                                break;
                            default:
                                referencedValue = referenced.getDisplayValue();
                                break;
                        }
                    }
                    // Runs even when the referenced item was not found, so any earlier value on
                    // the filter is replaced with null.
                    filter.setValue(referencedValue);
                }
            }
        }
        return filters;
    }

    @Override
    public void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);
    }

    @Override
    public void reset() {

        // Every field, group and instance is refreshed through its input helper; when the helper
        // reports that the view was cleared, dependent rules are re-run for that item. Items with
        // no view on screen are skipped.
        List<FormItem> elements = FormItem.getAllFields(database);
        for (FormItem element : elements) {
            BaseInputHelper util = InputHelperFactory.createHelper(this, this, element);
            View view = getItemView(element);
            if (view != null) {
                boolean wasCleared = util.refreshView(view);
                if (wasCleared) {
                    evaluateForm(element);
                }
            }
        }
    }

    @Override
    public void cacheSectionSpec(long fieldSpecId, SectionSpec spec) {
        // Lazy creation lets getCachedSectionSpec distinguish "nothing saved yet" (null map) from a missing
        // id.
        if (fieldSpecCache == null) {
            fieldSpecCache = new ConcurrentHashMap<>();
        }
        fieldSpecCache.put(fieldSpecId, spec);
    }

    void cancelForm(String message) {
        // Same sequence as rejectForm, with status 3 marking a cancellation.
        WorkFlowStatusDao store = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkFlowStatus item = store.findByLocalFormIdFromDefaultDb(localFormId);
        item.setStatus(3L);
        item.setMessage("Your Cancellation is Recorded. Waiting for sync to confirm.");
        item.setDirty(true);
        item.setNote(message);
        store.save(item, null);
        AppUtils.requestSync(getApplicationContext(), "CancelFormInAdvFormAct");
        finish();
    }

    @Override
    public boolean hasUnsavedChanges() {
        return isDirty;
    }

    public void relaunchInEditMode() {
        Intent i = getIntent();
        launchEditMode(i);
    }

    @Override
    public SectionSpec getCachedSectionSpec(long fieldSpecId) {
        if (fieldSpecCache == null) {
            return null;
        }
        return fieldSpecCache.get(fieldSpecId);
    }

    @Override
    public String getLastButtonTag() {
        return lastButtonTag;
    }

    public void launchEditMode(Intent i) {
        // The relaunched screen opens in EDIT mode and carries the approval flag taken from
        // isWorkflowForm.
        i.putExtra("mode", ViewMode.EDIT);
        i.putExtra("is_from_Approval", isWorkflowForm);

        // A missing extra yields 0, which is still passed to getLatestVersionId so the form is
        // opened with the latest version of its spec.
        Long formSpecId = i.getLongExtra("formSpecId", 0);
        if (formSpecId != null) {
            formSpecId = formSpecDao.getLatestVersionId(formSpecId);
            i.putExtra("formSpecId", formSpecId);
        }
        boolean isActionMode = false;
        // Action mode holds only when the stored action_mode is exactly OPEN_ACTION_FORM.
        if (i.hasExtra("action_mode")) {
            isActionMode = ((FormAction) i.getSerializableExtra("action_mode")) == FormAction.OPEN_ACTION_FORM;
        }
        // An action form does not restart itself: it returns RESULT_FIRST_USER with
        // NeedToLaunchFormAgainWithEditAction and the ids needed, so the caller can launch it
        // again; otherwise the same intent is restarted with EDIT_FORM.
        if (isActionMode) {
            Intent result = new Intent();
            result.putExtra("NeedToLaunchFormAgainWithEditAction", true);
            result.putExtra("formSpecId", formSpecId);
            result.putExtra("localWorkId", localWorkId);
            result.putExtra("action_spec_id", actionSpecId2);
            result.putExtra("localFormId", localFormId);
            setResult(RESULT_FIRST_USER, result);
            finish();
        } else {
            if (localFormId != null) {
                i.putExtra("localFormId", localFormId);
            }
            i.putExtra("action_mode", FormAction.EDIT_FORM);
            finish();
            startActivity(i);
        }
    }

    @Override
    public void cacheFieldSpec(long fieldSpecId, FieldSpec spec) {
        if (fieldCache == null) {
            fieldCache = new ConcurrentHashMap<>();
        }
        fieldCache.put(fieldSpecId, spec);
    }

    @Override
    public long getRecordId(SectionSpec spec) {
        // Looks up a field spec id by type 14 within the spec's form, matched on the spec's value.
        return SectionFieldDao.getInstance(getApplicationContext()).getFieldSpecIdByTypeExtra(spec.getSectionSpecId(), 14, spec.getAutoCreateFieldTypeExtra());
    }

    @Override
    public void notifyItemChanged(FormItem modifiedItem) {
        VisibilityCriteriaStore specStore = VisibilityCriteriaStore.getInstance(getApplicationContext());
        List<VisibilityCriteria> groups;
        // Page items (type 2) find their criteria by page spec id; all other items use the field
        // spec id, together with the dependency level.
        if (modifiedItem.getItemType() == 2) {
            groups = specStore.getCriteriaList(formId, modifiedItem.getSectionSpecId(), modifiedItem.getDependencyLevel());
        } else {
            groups = specStore.getCriteriaList(formId, modifiedItem.getFieldSpecId(), modifiedItem.getDependencyLevel());
        }
        if (groups == null) {
            return;
        }
        // The starting value comes from the first criterion's conjunction: 0 starts from false
        // (OR-style), any other value starts from true (AND-style), so each combination starts
        // from its neutral value.
        boolean anyActive = false;
        if (groups.get(0).getConjunction() == 0)
            anyActive = false;
        else
            anyActive = true;
        for (VisibilityCriteria spec : groups) {
            FormItem needed;
            String targetId = spec.getTargetFieldExpression();
            // Targets whose expression starts with "F" are searched without a section instance;
            // all others are searched within the changed item's section instance.
            if (targetId.startsWith("F")) {
                needed = FormItem.findItemBySelector(database, targetId, null);
            } else {
                needed = FormItem.findItemBySelector(database, targetId, modifiedItem.getSectionInstanceId());
            }
            if (needed == null) {
                continue;
            }
            // With ignoreHiddenFields set, a target that is hidden or read-only leaves the running
            // result untouched.
            if (spec.isIgnoreHiddenFields() && !needed.isVisibleAndEditable(this)) {
                continue;
            }
            boolean result = isConditionMet(needed, spec, null);
            boolean anyOld = anyActive;
            // Each criterion's own conjunction decides how its result merges: e.g. conjunctions 0,
            // 0 with results false, true give false||false = false, then false||true = true.
            if (spec.getConjunction() == 0) {
                anyActive = anyOld || result;
            } else {
                anyActive = anyOld && result;
            }
        }
        // Flag 2 makes the item read-only while the rules hold, flag 1 hides it, and flag 3 makes
        // it mandatory; the item is then saved back to the database.
        if (AppUtils.isFlagSet(modifiedItem.getDependencyType(), 2)) {
            modifiedItem.setEditableThroughDependency(!anyActive);
        }
        if (AppUtils.isFlagSet(modifiedItem.getDependencyType(), 1)) {
            modifiedItem.setVisibleThroughDependency(!anyActive);
        }
        if (AppUtils.isFlagSet(modifiedItem.getDependencyType(), 3)) {
            modifiedItem.setMandatoryThroughDependency(anyActive);
        }
        modifiedItem.saveItem(database);
    }

    @Override
    public void finishEditing() {
        if (!formDetailsLoaded) {
            Log.w("AdvancedFormActivity", "showData before mFetchFormDataFinished");
            return;
        }
        // Each root item is one page; its vertical layout is reused when already present,
        // otherwise it is created with the item's view id, tagged "page" and added to the
        // container.
        List<FormItem> groups = FormItem.getRootItems(database);
        pageCount = groups.size();
        for (FormItem group : groups) {
            LinearLayout layout = formContainer.findViewById(group.getViewId());
            if (layout == null) {
                layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setId(group.getViewId());
                group.applyViewTags(layout, "page");
                if (Build.VERSION.SDK_INT >= 11) {
                    // Dividers are drawn between rows only when the card style is off.
                    if (!cardViewStyle) {
                        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                        layout.setDividerDrawable(getDividerDrawable());
                    }
                }
                formContainer.addView(layout);
            }
            addFormFieldViews(group, layout);
            // With several pages, only the layout whose page id matches the selected tab's TabItem
            // stays visible; the tab's tag must be a TabItem.
            if (groups.size() > 1) {
                TabLayout tabStrip = findViewById(in.dorsanex.siemens.R.id.tabs);
                int selectedTabPosition = tabStrip.getSelectedTabPosition();
                TabLayout.Tab tab = tabStrip.getTabAt(selectedTabPosition);
                TabItem selectedTab = (TabItem) tab.getTag();
                if (group.getPageId() == selectedTab.getPageId().intValue()) {
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public Long getCustomerId() {
        return actionSpecId;
    }

    @Override
    public void clearFields() {
        // Only edit mode resets the views; the delayed reload runs in every mode.
        if (isInEditMode()) {
            reset();
        }
        reloadFormAfterDelay();
    }

    @Override
    public Drawable getIconDrawable() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.horizontal);
    }

    @Override
    public void updateAffectsRemoteFields(FormItem modifiedItem) {
        // Works out whether this item's field feeds any data source request, and stores the answer
        // on the item for handleItemAction.
        if (!formSpecDao.canAccess(formId)) {
            modifiedItem.setAffectsRemoteFields(false);
            return;
        }
        DataSourceFormSpecDao dataSourceStore = DataSourceFormSpecDao.getInstance(getApplicationContext());

        List<FormSpecDataSource> dataSources = dataSourceStore.findByFormSpecUniqueId(formUuid);

        if (dataSources == null) {
            modifiedItem.setAffectsRemoteFields(false);
            return;
        }
        String source = modifiedItem.getFieldSpec(this).getUniqueId();
        DataSourceRequestHeaderDao headerStore = DataSourceRequestHeaderDao.getInstance(getApplicationContext());
        DataSourceRequestParamDao paramStore = DataSourceRequestParamDao.getInstance(getApplicationContext());
        // The first data source whose headers or parameters name this field sets the flag to true;
        // if none match, the flag keeps whatever value it already had.
        for (FormSpecDataSource source1 : dataSources) {
            List<DataSourceRequestHeader> headers = headerStore.getHeaders(source1.getFormSpecDataSourceId(), source);
            if (headers.size() > 0) {
                modifiedItem.setAffectsRemoteFields(true);
                return;
            }
            List<DataSourceRequestParam> params = paramStore.findByFormSpecIdAndFieldUniqueId(source1.getFormSpecDataSourceId(), source);
            if (params.size() > 0) {
                modifiedItem.setAffectsRemoteFields(true);
                return;
            }
        }
    }

    /**
     * Tab callback: clears the fields and then refreshes the tab buttons.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        clearFields();
        updateTabButtons();
    }

    public void clearLog() {
        // Empties the static warning buffer in place, so any other holder of the same reference
        // sees it empty too.
        infoMessages.delete(0, infoMessages.length());

        infoCount = 0;
        errorCount = 0;
    }

    @Override
    public Job getJob() {
        return stageJob;
    }

    @Override
    public boolean isValidValue(String defaultValue, String functionName) {
        boolean hasMapping;
        if (!booleanValuesByKey.containsKey(defaultValue)) {
            hasMapping = entityFilterFunctionFieldsMappingDao.existsByFunctionName(defaultValue, functionName);
            hasMapping = hasMapping && functionName.equalsIgnoreCase("Discount Filter");
            booleanValuesByKey.put(defaultValue, hasMapping);
        }

        return booleanValuesByKey.get(defaultValue);
    }

    /**
     * Tab callback that only refreshes the tab buttons.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        updateTabButtons();
    }

    @Override
    public boolean applyItemState(FormItem item, Boolean visible) {
        // The view id as a string keys the map; the stored state is replaced by the passed one and
        // then returned.
        String key = "" + item.getViewId();

        if (!visibilityMap.containsKey(key)) {
            visibilityMap.put(key, visible);
        }
        if (visibilityMap.containsKey(key) && (visibilityMap.get(key) != visible)) {
            visibilityMap.put(key, visible);
        }
        return visibilityMap.get(key);
    }

    void saveAndExit() {
        // When a follow-up work exists, makes sure a mapping links this form to it; a new mapping
        // is marked follow-up and dirty so it is synced, while an existing one is saved again as
        // found.
        if (followUpWork != null) {
            WorkAttachmentFormMappingDao store = WorkAttachmentFormMappingDao.getInstance(getApplicationContext());
            WorkAttachmentsFormMappingDto follower = store.getByWorkAndForm(followUpWork.getLocalId(), localFormId);
            if (follower == null) {
                follower = new WorkAttachmentsFormMappingDto();
                follower.setLocalFormId(localFormId);
                follower.setLocalWorkId(followUpWork.getLocalId());
                follower.setFollowUpWork(true);
                follower.setDirty(true);
            }
            store.save(follower);
        }
        finish();
    }

    @Override
    public int getJobStateId() {
        // jobStateId is unboxed here, so it must be set before this is called or a
        // NullPointerException follows.
        return jobStateId;
    }

    // Only the first tag of the set is checked
    public boolean containsTag(String entry, Set<String> tags) {
        // e.g. tags {"a"} and entry "x<a>y" give true; an empty set gives false, and which tag is
        // first depends on the set's iteration order.
        Iterator<String> iterator = tags.iterator();
        return iterator.hasNext() && entry.contains("<" + iterator.next() + ">");
    }

    @Override
    public Drawable getRefreshDrawable() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_action_refresh);
    }

    @Override
    public void unregisterDialog(Dialog dialog) {
        // Removes the dialog from the tracked list and displays nothing; nothing happens while the
        // list is null.
        if (dialogs == null) {
            return;
        }
        dialogs.remove(dialog);
    }

    @Override
    public void handleItemAction(FormItem modifiedItem) {
        // Only items that removeItem flagged as feeding remote fields go on, which avoids querying
        // data sources for every change.
        if (!modifiedItem.affectsRemoteFields()) {
            return;
        }
        List<FormSpecDataSource> dataSources = DataSourceFormSpecDao.getInstance(getApplicationContext()).findByFormSpecUniqueId(formUuid);
        String source = modifiedItem.getFieldSpec(this).getUniqueId();
        for (FormSpecDataSource formSpecDataSource : dataSources) {
            DataSourceRequestHeaderDao headerStore = DataSourceRequestHeaderDao.getInstance(getApplicationContext());
            List<DataSourceRequestHeader> headers = headerStore.getHeaders(formSpecDataSource.getFormSpecDataSourceId(), source);
            DataSourceRequestParamDao paramStore = DataSourceRequestParamDao.getInstance(getApplicationContext());
            List<DataSourceRequestParam> params = paramStore.findByFormSpecIdAndFieldUniqueId(formSpecDataSource.getFormSpecDataSourceId(), source);
            if (headers.isEmpty() && params.isEmpty()) {
                continue;
            }
            // A data source tied to a section spec (id > 0) sends one request per instance of that
            // section; otherwise a single form-level request is sent.
            if (formSpecDataSource.getSectionSpecId() > 0) {
                List<FormItem> groups = FormItem.findSectionGroupItems(database, formSpecDataSource.getSectionSpecId(), false);
                for (FormItem group : groups) {
                    sendFormRequest(formSpecDataSource, group.getSectionInstanceId(), modifiedItem);
                }
            } else {
                sendFormRequest(formSpecDataSource, null, modifiedItem);
            }
        }
    }

    @Override
    public void styleButton(Button button) {
        // The white text color is applied only to a non-null button, while applyButtonStyle
        // receives the button either way.
        if (button != null) {
            button.setTextColor(getResources().getColor(in.dorsanex.siemens.R.color.white));
        }
        applyButtonStyle(button);
    }

    @Override
    public boolean isEditable() {
        FormFileRepository photoStore = FormFileRepository.getInstance(getApplicationContext());
        NoteStore audioStore = NoteStore.getInstance(getApplicationContext());
        boolean isOnline = AppUtils.isOnline(getApplicationContext());
        // Uses short-circuit evaluation: pending photo and audio uploads for this form are checked
        // only when background sync is on and allowed now.
        boolean hasPhotosWaitingForUpload = AppUtils.isBackgroundSyncEnabled(getApplicationContext())
                && AppUtils.canSyncNow(getApplicationContext(), false)
                && (photoStore.hasPendingMedia(getApplicationContext(), localFormId, isOnline)
                || audioStore.hasPendingUploads(getApplicationContext(), localFormId, isOnline));
        // Returns true whenever uploads are pending, and queues the transfer service first unless
        // it is already running.
        if (hasPhotosWaitingForUpload) {
            boolean isSyncRunning = AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService");
            if (isSyncRunning) {
                return true;
            }

            Intent startFileSyncIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
            BackgroundFileTransferService.enqueue(getApplicationContext(), startFileSyncIntent);
            return true;
        }
        return false;
    }

    @Override
    public long getOrCreateRecordId(long parentSpecId, String lookupKey, long fieldSpecId) {
        // e.g. parentSpecId 5 and lookupKey "F1" give key "5_F1"; fieldSpecId is not part of the
        // key, so the first result for a pair is reused.
        String key = parentSpecId + "_" + lookupKey;
        if (!longValuesByKey.containsKey(key)) {
            SectionFieldDao fieldIdMapper = SectionFieldDao.getInstance(getApplicationContext());
            FormSectionFieldDao sectionMapper = FormSectionFieldDao.getInstance(getApplicationContext());
            SectionFieldSpec section;
            // When fieldSpecId is mapped to the parent, the field is matched by formula; otherwise
            // it is matched by form and selector.
            if (sectionMapper.isFormulaUserInputEnabled(fieldSpecId, parentSpecId)) {
                section = fieldIdMapper.getFieldSpecByFormulaLike(parentSpecId, lookupKey);
            } else {
                section = fieldIdMapper.getFieldSpecByFormAndSelector(parentSpecId, lookupKey);
            }
            // The lookup must find a section field, since its section spec id is read without a
            // null check.
            longValuesByKey.put(key, section.getSectionSpecId());
        }
        return longValuesByKey.get(key);
    }

    public HashMap<Integer, HashMap<String, String>> cacheFormMap(FormItem item, HashMap<Integer, HashMap<String, String>> values) {
        nestedTableRowValues.put(item.getViewId(), values);
        return nestedTableRowValues.get(item.getViewId());
    }

    @Override
    public String getFormUuid() {
        return formUuid;
    }

    @Override
    public Long getLocalCustomEntityId() {
        return localCustomEntityId;
    }

    public void evaluateForm(FormItem modifiedItem) {
        // Stores the "evaluate" setting as "true" before the pass starts.
        preferences.setSetting("evaluate", "true");
        List<FormItem> parents = getLinkedForms(modifiedItem);
        List<FormItem> related = collectRelatedForms(modifiedItem);
        List<FormItem> dependents = new ArrayList<>();
        // The first pass covers the changed item, its related items and the items linked to it;
        // linked items found during that pass get a second pass, so changes spread two levels
        // deep.
        related.addAll(parents);
        related.add(modifiedItem);
        for (FormItem importPage : related) {
            collectRelatedForms(importPage);
            openSubForms(importPage);
            processEntityForms(importPage);
            openSpecialForms(importPage);
            processChildForms(importPage);
            // handleItemAction runs last in each pass, after the other handlers have updated the
            // item.
            handleItemAction(importPage);
            dependents.addAll(getLinkedForms(importPage));
        }
        for (FormItem linked : dependents) {
            collectRelatedForms(linked);
            openSubForms(linked);
            processEntityForms(linked);
            openSpecialForms(linked);
            processChildForms(linked);
            handleItemAction(linked);
            getLinkedForms(linked);
        }
    }

    @Override
    public long getFormId() {
        return formId;
    }

    @Override
    public Long getPendingId() {
        return customerId;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swipes between pages are consumed only when there is more than one page; all other
        // touches go through normal dispatch.
        if (pageCount > 1) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public FieldSpec findEntity(long parentSpecId, String selector) {
        // Key is "parentSpecId_selector"; the spec found on the first call is served on later
        // calls for the same pair.
        String key = parentSpecId + "_" + selector;
        if (!fieldSpecCacheByKey.containsKey(key)) {
            FieldSpecDao fieldRegistry = FieldSpecDao.getInstance(getApplicationContext());
            FieldSpec spec = fieldRegistry.findBySelector(parentSpecId, selector);
            fieldSpecCacheByKey.put(key, spec);
        }
        return fieldSpecCacheByKey.get(key);
    }

    /**
     * Memoizes the amount DAO lookup under "discountId_format", so discountId "7" with format "A"
     * is stored as "7_A". A null result is cached too, because containsKey is true after the put,
     * and later calls return null without querying again.
     */
    @Override
    public String formatValue(String format, String discountId) {

        String key = discountId + "_" + format;

        if (!stringCache.containsKey(key)) {
            String value = entityFieldDao.getRemoteValueForDiscount(format, discountId);
            stringCache.put(key, value);
        }
        return stringCache.get(key);

    }

    @Override
    public void putValue(long entitySpecId, String fieldSpecId, Object value) {

        if (valueCache == null) {
            valueCache = new ConcurrentHashMap<String, Object>();
        }
        // Formats the key as "entitySpecId_fieldSpecId": entity spec 12 with field "f3" gives
        // "12_f3". A later put with the same pair replaces the earlier value.
        valueCache.put(String.format("%d_%s", entitySpecId, fieldSpecId),
                value);

    }

    @Override
    public void linkEntity(FieldSpec fieldSpec, FormItem item,
                           FormController controller) {

        // All four conditions must hold: the form is in edit mode, the field type is 14, the
        // activity was opened to fill a form for entities, and the field's entity spec equals the
        // spec id passed in the intent, which defaults to 0 when absent.
        if (controller.isInEditMode()
                && fieldSpec.getFieldType().intValue() == 14
                && actionMode == FormController.FormAction.FILL_FORM_FOR_ENTITIES
                && Long.valueOf(fieldSpec.getEntitySpecId()).longValue() == getIntent()
                .getLongExtra("entity_spec_id_for_form_fill_from_entities",
                        0L)) {

            // Writes the entity id as a decimal string, so a missing extra gives "0".
            item.setLocalValue(String.valueOf(getIntent().getLongExtra(
                    "entity_id_for_form_fill_from_entities", 0L)));

        }

    }

    /**
     * The action code picks the outcome when the user submits: 1 approves, -1 rejects, 2 resubmits
     * and 3 cancels, and each gets the typed remarks. Any other code closes the dialog with no
     * effect. The resubmit flag is used only by action 2.
     */
    void showRemarksDialog(final long action, final boolean resubmit) {

        final EditText remarksInput = new EditText(this);
        AppUtils.styleEditText(remarksInput, getApplicationContext());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Remarks")
                .setMessage(in.dorsanex.siemens.R.string.workflow_remarks_label)
                .setView(remarksInput)
                .setPositiveButton(in.dorsanex.siemens.R.string.workflow_remarks_submit_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String remarks = remarksInput.getText()
                                        .toString();
                                if (action == 1) {
                                    recordApproval(remarks);
                                } else if (action == -1) {
                                    rejectForm(remarks);
                                }else if (action == 2) {

                                    // Resubmission runs only when the stock check passes;
                                    // otherwise the dialog closes and nothing is sent.
                                    if (checkStockAvailable()) {
                                        resubmitForm(remarks, resubmit);
                                    }

                                }else if (action == 3) {
                                    cancelForm(remarks);
                                }
                            }
                        })
                .setNegativeButton(in.dorsanex.siemens.R.string.workflow_remarks_cancel_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        // Touching outside does not close the dialog, so the user has to pick submit or cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public EntityFieldSpec getFieldInfo(long entitySpecId, String fieldSpecId) {


        // The key joins the entity spec id and the field selector, so 3 and "name" give "3_name".
        // A null spec from the DAO is cached and returned on every later call.
        String key = entitySpecId + "_" + fieldSpecId;


        if (!fieldDefinitionCache.containsKey(key)) {


            EntityFieldSpec fieldSpec = EntityFieldSpecDao.getInstance(getApplicationContext())
                    .getBySelector(entitySpecId, fieldSpecId);
            fieldDefinitionCache.put(key, fieldSpec);


        }

        return fieldDefinitionCache.get(key);

    }

    @Override
    public boolean isInEditMode() {
        return editMode == FormController.ViewMode.EDIT;
    }

    @Override
    public String formatLimitedText(String text, String parentSectionSpecIds,
                                    Integer fractionMax, Integer positiveMax) {

        // The key order is parentSectionSpecIds, fractionMax, text, positiveMax. For example "5",
        // 2, "abc", 10 gives "5_2_abc_10", and null integers appear as "null" in the key.
        String key = parentSectionSpecIds + "_" + fractionMax + "_" + text + "_" + positiveMax;

        if (!formattedValueCache.containsKey(key)) {
            String value = entityFilterFunctionFieldsMappingDao.getSourceFieldExpression(text,
                    parentSectionSpecIds, fractionMax, positiveMax);
            formattedValueCache.put(key, value);
        }
        return formattedValueCache.get(key);
    }

    @Override
    public Long lookupId(String selector) {
        // Caches the section id for each unique selector, including a null result, so a selector
        // is resolved through SectionFieldDao at most once.
        if (!specIdCache.containsKey(selector)) {
            SectionFieldDao sectionSpecDao  = SectionFieldDao.getInstance(getApplicationContext());
            specIdCache.put(selector,sectionSpecDao.getSectionIdByUniqueId(selector));
        }
        return specIdCache.get(selector);
    }

    @Override
    public Drawable getErrorIcon() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.summary1);
    }

    @Override
    public void setLayoutRes(int id) {

        // The item is looked up by its view id twice, once for the helper and once for
        // evaluateForm; both calls depend on the id matching a stored item.
        in.dorsanex.effortplus.FormField helper = ItemHelperFactory.createItemHelper(this, this,
                formContainer, FormItem.findItemByViewId(database, id));
        evaluateForm(FormItem.findItemByViewId(database, id));

        // A state that is visible but disabled is passed to the helper's filter check before the
        // field groups are refreshed and the reload is scheduled.
        VisibilityState state = new VisibilityState();
        state.setEnabled(false);
        state.setVisible(true);
        helper.matchesFilter(state);


        refreshFieldGroups();

        reloadFormAfterDelay();

    }

    /**
     * Reuses the stored form when localFormId is nonzero and otherwise starts a new Form.
     * localFormId must be non-null here, because comparing it with 0 unboxes it.
     */
    void saveForm(DatabaseWrapper db) {
        Form form;
        if (localFormId != 0) {
            form = formRepository.getForm(localFormId);
        } else {
            form = new Form();
        }
        form.setDraft(true);
        form.setCommitted(false);
        // Sets the modification time equal to the creation time, and the force-perform flag
        // follows isDirty.
        form.setModificationTime(form.getCreationTime());
        form.setForcePerformActivity(isDirty);
        formRepository.saveFormInDb(db, form, false, null);
    }

    @Override
    public SectionFieldSpec getCachedSectionFieldSpec(long recordId) {
        if (fieldDefinitionMap == null) {
            return null;
        }
        return fieldDefinitionMap.get(recordId);
    }

    /**
     * Collects the current values behind each field key and compares them with earlier values,
     * returning true when they differ or when no earlier value exists. The result starts as true
     * and becomes false only at the end, when nothing differed and the item has a value or a
     * reference value.
     */
    public boolean hasPendingChanges(FormItem items) {
        boolean isPendingChanges = true;

        HashMap<String, String> map = new HashMap<String, String>();
        HashMap<Integer, HashMap<String, String>> formFieldMap = new HashMap<>();

        Set<String> json = items.getFieldsUsedInFormula(this);
        if (json != null) {

            for (String key : json) {
                // Only the first "_" segment is used as the selector: "S12_3" gives "S12", which
                // takes the section path, while "45_2" gives "45", which is looked up as a single
                // item.
                String[] fieldKeys = TextUtils.split(key, "_");
                String prefix = fieldKeys[0];
                if (prefix.startsWith("S")) {
                    HashMap<String, String> sMap = new HashMap<String, String>();
                    List<FormItem> sectionItems = FormItem
                            .getSectionItemsBySelector(database, prefix,
                                    items.getSectionInstanceId());
                    if (sectionItems != null && sectionItems.size() > 0) {
                        for (FormItem formItem : sectionItems) {
                            if(formItem!=null){
                                if (isSupportedFieldType(formItem)) {
                                    // Editable items record their plain value, except types 14, 7,
                                    // 15, 17 and 30, which record their reference value.
                                    // Non-editable items are skipped unless they are one of those
                                    // types.
                                    if(formItem.getType()!=14 && formItem.getType()!=7 && formItem.getType()!=15 && formItem.getType()!=17 && formItem.getType()!=30){
                                        sMap.put(key, formItem.getRemoteValue());
                                        // One sMap is shared by every item in the section, so each
                                        // section index it is stored under points to the same map.
                                        formFieldMap.put(formItem.getSectionInstanceId(),sMap);
                                    }else{
                                        sMap.put(key, formItem.getLocalValue());
                                        formFieldMap.put(formItem.getSectionInstanceId(),sMap);
                                    }

                                }else{
                                    if(formItem.getType()!=14 && formItem.getType()!=7 && formItem.getType()!=15 && formItem.getType()!=17 && formItem.getType()!=30){
                                        continue;
                                    } else{
                                        sMap.put(key, formItem.getLocalValue());
                                        formFieldMap.put(formItem.getSectionInstanceId(),sMap);
                                    }
                                }
                            }

                        }
                    }
                } else {
                    FormItem formItem = FormItem.findItemBySelector(database,
                            prefix, null);
                    if (formItem != null) {
                        if (isSupportedFieldType(formItem)) {
                            if(formItem.getType()!=14 && formItem.getType()!=7 && formItem.getType()!=15 && formItem.getType()!=17 && formItem.getType()!=30){
                                map.put(key, formItem.getRemoteValue());
                            }else{
                                map.put(key, formItem.getLocalValue());
                            }

                        }else{
                            if(formItem.getType()!=14 && formItem.getType()!=7 && formItem.getType()!=15 && formItem.getType()!=17 && formItem.getType()!=30){
                                continue;
                            } else{
                                map.put(key, formItem.getLocalValue());
                            }
                        }
                    }
                }
            }
            // The flat path is taken whenever any non-section value was found; in that case the
            // section maps are never compared.
            if (map.size() > 0) {

                if (!AppUtils.mapsEqual(getFieldValues(items, map), map)) {
                    isPendingChanges = true;
                    getFieldValues(items, map);

                    return isPendingChanges;
                }
            } else {
                // With neither flat nor section values the method reports pending changes at once.
                if (formFieldMap.size() <= 0) {
                    return isPendingChanges;
                }

                HashMap<Integer, HashMap<String, String>> formMap = getFormFieldMap(items, formFieldMap);
                // When no earlier section map is stored, the current one is cached for next time
                // and the change is treated as pending.
                if (formMap == null) {
                    cacheFormMap(items, formFieldMap);
                    isPendingChanges = true;
                    return isPendingChanges;
                }
                Object[] keys = formMap.keySet().toArray();
                boolean sectionChanged = false;
                // Every stored section index is checked, and a single differing section is enough
                // to cache the new maps and report a change.
                for (int i = 0; i < keys.length; i++) {
                    if (!AppUtils.mapsEqual(formMap.get(keys[i]),
                            formFieldMap.get(keys[i]))) {
                        sectionChanged = true;
                    }
                }
                if (sectionChanged) {
                    isPendingChanges = true;
                    cacheFormMap(items, formFieldMap);
                    return isPendingChanges;
                }

            }

            // Reached only when no difference was found; the item still counts as changed unless
            // it has a value or a reference value.
            if (items.getRemoteValue() != null || items.getLocalValue() != null) {

                isPendingChanges = false;
            }
        }

        return isPendingChanges;
    }

    /**
     * The section index comes from getRecordId before the loop, so every appended group uses the
     * same index. Each id string must parse as a long, otherwise Long.parseLong throws
     * NumberFormatException.
     */
    public void addEntitiesToSection(Long sectionSpecId,
                                     List<String> localEntityIdStrings) {



        SectionSpec sectionSpec = SectionSpecDao.getInstance(getApplicationContext()).getSectionSpec(sectionSpecId);
        long sectionIndex = getRecordId(sectionSpec);



        for (int index = 0; index < localEntityIdStrings.size(); index++) {
            // check if entity already added to section
            boolean hasLocalValueInSection = FormItem.isGroupAdded(
                    database, sectionSpecId,
                    Long.parseLong(localEntityIdStrings.get(index)));
            // Entities already present in the section are skipped, so duplicate ids add one row at
            // most; a new record is inserted for each entity that is appended.
            if (!hasLocalValueInSection) {
                FormItem.addSectionGroupAppended(this, sectionSpecId,
                        insertRecord(sectionSpec),
                        Long.valueOf(localEntityIdStrings.get(index)), null,
                        null, sectionIndex);



            }
        }
        // Runs once after all entities are handled, including when the list was empty.
        clearFields();
    }

    @Override
    public Drawable getDividerDrawable() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.divider);
    }

    @Override
    public View createItemView(FormItem item) {
        // Does not create a view: it finds the existing view with the item's view id under
        // formContainer, and returns null if none is there.
        return formContainer.findViewById(item.getViewId());
    }

    public void submitForm() throws JSONException {
        // disable syncing while the form is submitted
        SyncService.sendEnabled = false;

        // Sync is switched off through the static flag before the URL is fetched and the payload
        // is built.
        String url = fetchSubmission();

        FormJsonBuilder builder = new FormJsonBuilder(context);

        // The next local form id is the last stored id plus one, for example 41 becomes 42, and
        // every field and answer built below carries it.
        Long formServerId = formRepository.getLastFormId() + 1L;

        List<FormItem> items = FormItem.findPageItems(database, null);
        List<FormField> fieldList = new ArrayList<>();
        List<Answer> answerList = new ArrayList<>();

        List<FormItem> sectionItemsList = new ArrayList<>();
        List<FormItem> fieldItemsList = new ArrayList<>();
        List<FormItem> dependentItemList = new ArrayList<>();

        for (FormItem item : items) {
            // Items of type 2 are sections: each of their sub-items becomes an Answer with its
            // section index. All other page items become FormFields with a display order.
            if (item.getItemType() == 2) {
                List<FormItem> subItems = FormItem.findSectionItems(database,
                        item.getSectionSpecId());

                for (FormItem subItem : subItems) {
                    Answer answer = new Answer();
                    answer.setLocalFormId(formServerId);
                    answer.setSectionSpecId(subItem.getSectionSpecId());
                    answer.setFieldSpecId(subItem.getFieldSpecId());
                    answer.setRemoteValue(subItem.getRemoteValue());
                    answer.setLabel(subItem.getCustomFieldLabelName());
                    // The field type is copied only when present, because passing a null Integer
                    // to the setter would unbox it.
                    if (subItem.getType() != null) {
                        answer.setType(subItem.getType());
                    }
                    answer.setFieldIndex(subItem.getSectionInstanceId());
                    answer.setLocalValue(subItem.getLocalValue());
                    answer.setFormSpecId(formId);
                    answerList.add(answer);

                    // Field types 12, 13, 27, 22 and 33 also go to the payload builder in separate
                    // lists. Section sub-items join sectionItemsList and dependentItemList, and
                    // page items join sectionItemsList and fieldItemsList.
                    if (subItem.getType() != null
                            && (subItem.getType() == 12 || subItem.getType() == 13
                            || subItem.getType() == 27 || subItem.getType() == 22 || subItem.getType() == 33)) {
                        sectionItemsList.add(subItem);
                        dependentItemList.add(subItem);
                    }
                }

            } else {
                FormField formField = new FormField();
                formField.setFieldSpecId(item.getFieldSpecId());
                formField.setValue(item.getRemoteValue());
                formField.setFieldLabel(item.getCustomFieldLabelName());
                if (item.getType() != null) {
                    formField.setFieldType(item.getType());
                }
                formField.setLocalValue(item.getLocalValue());
                formField.setDisplayOrder(item.getDisplayOrder());
                formField.setFormSpecId(formId);

                formField.setLocalFormId(formServerId);
                fieldList.add(formField);

                if (item.getType() != null
                        && (item.getType() == 12 || item.getType() == 13 || item.getType() == 27 || item.getType() == 22 || item.getType() == 33)) {
                    sectionItemsList.add(item);
                    fieldItemsList.add(item);
                }
            }
        }

        String json = builder.buildPayload(actionSpecId, localWorkId, formId,
                fieldList, sectionItemsList, answerList, fieldItemsList,dependentItemList);
        // The finished JSON is posted to the fetched URL by FormSubmitTask.
        new FormSubmitTask(url, json).execute();
    }

    @Override
    public void setLastButtonTag(String tag) {
        // Only stores the tag; nothing is displayed.
        lastButtonTag = tag;
    }

    @Override
    public void cacheSectionFieldSpec(long sectionIndex, SectionFieldSpec spec) {
        if (fieldDefinitionMap == null) {
            fieldDefinitionMap = new ConcurrentHashMap<Long, SectionFieldSpec>();
        }
        // A later spec for the same section index replaces the earlier one.
        fieldDefinitionMap.put(sectionIndex, spec);
    }

    public HashMap<String, String> getFieldValues(FormItem items,
                                                  HashMap<String, String> json) {
        return tableRowValues.get(items);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        // Before the request code is handled, focus moves back to the nearest earlier field of
        // type 1, 2 or 16. For example, a result for view 305, a type-5 field, moves to 304 if 304
        // is type 2. Every lower view id reached during the walk must map to an item.
        super.onActivityResult(requestCode, resultCode, data);

        SectionFieldDao fieldSpecDao = SectionFieldDao.getInstance(getApplicationContext());
        FormItem item = FormItem.findItemByViewId(database, requestCode);
        FieldSpec baseSpec = null;
        int currentRequestCode = requestCode;
        if (item != null) {
            baseSpec = fieldSpecDao.getFieldSpecById(item.getFieldSpecId());
        }
        // step back to the nearest item whose field type is 1, 2 or 16 and focus it
        while (baseSpec != null && baseSpec.getFieldType() != 1 && baseSpec.getFieldType() != 2 && baseSpec.getFieldType() != 16 ) {
            currentRequestCode--;
            baseSpec = fieldSpecDao.getFieldSpecById(FormItem.findItemByViewId(database, currentRequestCode).getFieldSpecId());
        }

        FormItem item2 = FormItem.findItemByViewId(database, currentRequestCode);
        if (item2 != null) {
            View view = createItemView(item2);
            if (view != null) {
                view.requestFocus();
            }
        }
        // Every cancelled result returns here before any branch runs; only request code 1 also
        // ends the pending transaction.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 1 ) {
                if (dbTransaction != null) {
                    dbTransaction.endTransaction();
                }
            }
            return;
        }
        if (resultCode == RESULT_OK
                && requestCode == 5001 && data != null) {
            // Relaunching in edit mode needs a local form id; without one the result is ignored.
            if (localFormId != null) {
                relaunchInEditMode();
            }
        } else if (resultCode == RESULT_OK
                && requestCode == 1202 && data != null) {

            LocationRecord location = LocationCaptureActivity.extractLocation(data);
            ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.extractNeighboringCellInfos(data);
            boolean forceCheckin = data.getBooleanExtra("forceCheckIn",false);
            // Check-in from the form runs only when a local form exists, and the location, cell
            // info and force flag come from the capture result.
            if (localFormId != null) {
                Intent sourceIntent = getIntent();
                AppUtils.checkInFromForm(customerId,null,listener,this,forceCheckin,location,neighboringCellInfo,false,localFormId,false,null,true, sourceIntent);
            }
        } else if (resultCode == RESULT_OK
                && requestCode == 2200 && data != null) {
            LocationRecord location = LocationCaptureActivity.extractLocation(data);
            ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.extractNeighboringCellInfos(data);
            boolean forceCheckin = data.getBooleanExtra("forceCheckIn",false);
            // Check-in and check-out both pass 1202 as the request code for their next step, so
            // that step's result returns to the branch above.
            AppUtils.performCheckIn(customerId,null,listener,this,forceCheckin,location,neighboringCellInfo,1202);

        } else if (resultCode == RESULT_OK
                && requestCode == 4200 && data != null) {
            LocationRecord location = LocationCaptureActivity.extractLocation(data);
            ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.extractNeighboringCellInfos(data);
            boolean forceCheckin = data.getBooleanExtra("forceCheckIn",false);
            AppUtils.performCheckOut(customerId,null,listener,this,forceCheckin,location,neighboringCellInfo,1202);
        }  else if (resultCode == RESULT_OK
                && requestCode == 5004 && data != null) {
            Long parentEntitySpecId = SettingsStore.getInstance(getApplicationContext()).getLong("checkInCustomer");

            // This local customerId hides the field; the form opened for the customer uses the id
            // from the result, defaulting to 0, together with the parent entity spec saved under
            // "checkInCustomer".
            long customerId = Long.valueOf(data.getLongExtra(LocationCaptureActivity.localCustomerKey,0));
            FormController.FormAction mode = FormController.FormAction.FILL_CUSTOMER_FORM;
            Intent intent = AdvancedFormActivity.createEditIntent(this, customerId,
                    mode, parentEntitySpecId, null, false);
            startActivity(intent);

        } else if (requestCode == 1) {
            // This branch does not check for RESULT_OK, since cancellations have already returned.
            // A missing location skips the save, and saveAsDraft defaults to false.
            LocationRecord location = LocationCaptureActivity.extractLocation(data);
            if (location != null) {
                boolean isDraft = false;
                if(data.hasExtra("saveAsDraft")){
                    isDraft =  data.getBooleanExtra("saveAsDraft",false);
                }

                ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.extractNeighboringCellInfos(data);
                new SaveFormTask(isDraft, location,neighboringCellInfo).execute();

            }
        } else if (requestCode == 16) {
            clearFlag();
        } else if (requestCode == 15) {

            // Whether a follow-up was created decides the save path: populateEmployee when it was,
            // otherwise a plain draft save. Both use the shared transaction.
            boolean create = data.getBooleanExtra("created", false);
            followUpWork = (Work) data.getSerializableExtra("followUpWork");
            followUpWorkStatusId = data.getLongExtra("followUpWorkStatusId", 0);
            if (create) {
                Form form = (Form) data.getSerializableExtra("form");
                boolean canFormWorkFlowStatus = data.getBooleanExtra("canFormWorkFlowStatus", false);
                commitForm(form, canFormWorkFlowStatus, false, true, false, dbTransaction);
            } else {
                saveForm(dbTransaction);
            }
        }  else if (requestCode == 112) {
            List<String> localFormIds = data
                    .getStringArrayListExtra("localFormIds");

            // Each returned local form id is added as a section group at the next index under the
            // section spec from the result, defaulting to 0; the fields are cleared once
            // afterwards.
            if (localFormIds != null && localFormIds.size() > 0) {

                hasLocalForms = false;
                for (String localFormIdStr : localFormIds) {
                    FormItem.addSectionGroupAtNextIndex(this,
                            data.getLongExtra("sectionSpecId", 0), null, null,
                            null, null, null,
                            Long.parseLong(localFormIdStr));
                }

                clearFields();

            }
        } else if (requestCode == 119) {
            // A form with an enabled configuration uses its mapped type-4 field to find the target
            // section. Without one, only the listed form ids map to fixed section selectors, and
            // any other form adds nothing.
            if (promotionDiscountStore.hasEnabledConfiguration(formUuid)) {
                HashMap<Integer, String> fieldSpecMap = promotionFormSpecDao
                        .getFieldSpecMapByType(formUuid, 1, 4);
                if (fieldSpecMap.size() > 0) {
                    createSupplementaryItems(lookupId(fieldSpecMap.get(4)),
                            (List<Long>) data
                                    .getSerializableExtra("localEntityIds"),
                            fieldSpecMap);
                }
            } else if (formUuid.equals("306df11d-967e-46c3-ae98-cb48a42bd307")) {
                Long sectionSpecIds = lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5");
                createFieldItems(sectionSpecIds,
                        (List<Long>) data
                                .getSerializableExtra("localEntityIds"));
            } else if (formUuid.equals("a3334edd-1884-4601-be10-43c232e3ceff")) {
                Long sectionSpecIds = lookupId("c1436ab4-663f-4bad-b359-8b2f1ce0289f");
                createFieldItems(sectionSpecIds,
                        (List<Long>) data
                                .getSerializableExtra("localEntityIds"));
            } else if (formUuid.equals("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
                Long sectionSpecIds = lookupId("62fc7cbe-b347-4c15-9ea8-45b0879e74c5");
                createFieldItems(sectionSpecIds,
                        (List<Long>) data
                                .getSerializableExtra("localEntityIds"));
            }
        } else if (requestCode == 1112) {
            bluetoothConnected = false;

            long sectionSpecId = data.getLongExtra("section_spec_id", 0);
            List<String> localEntityIdStrings = data
                    .getStringArrayListExtra("localEntityIds");
            addEntitiesToSection(sectionSpecId, localEntityIdStrings);
        } else if (requestCode > 201) {
            in.dorsanex.effortplus.FormField helper = ItemHelperFactory.createItemHelper(this, this,
                    formContainer, FormItem.findItemByViewId(database, requestCode));
             helper.onActivityResult(requestCode, resultCode, data);
             evaluateForm(FormItem.findItemByViewId(database, requestCode));

            VisibilityState state = new VisibilityState();
            state.setEnabled(false);
            state.setVisible(true);
            helper.matchesFilter(state);

        // Runs only in this branch, after the helper has handled the result and the form has been
        // re-evaluated.
        refreshFieldGroups();
    }
    }

    /**
     * Opens the remarks dialog with action 1, which approves; the resubmit flag is not used for
     * that action.
     */
    public void onApproveWorkflowButtonClick(View view) {
        showRemarksDialog(1L, false);
    }

	@Override
	public void onBackPressed() {
		// Re-enables the save menu item before the dialog, so it can be used again if the user
		// stays on the form.
		if(optionsMenu!=null){
			if(optionsMenu.findItem(R.id.saveForm)!=null){
				optionsMenu.findItem(R.id.saveForm).setEnabled(true);
			}
		}

		String message ="";
		String negativeButton ="";
		String positiveButton ="";
		// The wording depends on whether the app closes on discard: OK/CANCEL in that case,
		// SAVE/DISCARD otherwise.
		if (AppUtils.shouldCloseApp(getApplicationContext())) {
			message="App will be closed if you discard the form";
			negativeButton ="CANCEL";
			positiveButton ="OK";
		}else {
			message ="Do you want to save your changes? ";
			negativeButton ="DISCARD";
			positiveButton ="SAVE";
		}

		// The confirmation appears only in EDIT mode; in any other mode back navigation re-enables
		// sync and closes the screen at once.
		if (editMode == ViewMode.EDIT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Confirmation");
			builder.setMessage(message);
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// When the app is to close, finishAffinity runs only on API 16 and above, and
					// System.exit then ends the process on every version.
					if (AppUtils.shouldCloseApp(getApplicationContext())) {
						if (Build.VERSION.SDK_INT >= 16) {
							finishAffinity();
						}
						System.exit(0);
					}else{
						AppUtils.logEvent("menuActionClick", "save", "From form", getClass().getSimpleName());
						// Saving is not offered while a sync runs: either the sync state is reset
						// without asking, or a non-cancellable wait dialog appears, depending on
						// the isSyncWaitDialogEnabled setting.
						if(AppUtils.isSyncInProgress(context)){
							if(!preferences.getBoolean("isSyncWaitDialogEnabled", false)){
								resetSyncState();
							}else {
								if(syncWaitDialog == null) {
									syncWaitDialog = new ProgressDialog(context);
								}
								syncWaitDialog.setMessage("Sync in progress, please try again.");
								syncWaitDialog.setCancelable(false);
								syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								syncWaitDialog.show();
							}
						}else {
							// With no sync running, the save options dialog is shown and the
							// result is set to cancelled.
							showSaveOptionsDialog();
							setResult(RESULT_CANCELED);
						}
					}
				}
			});
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// In close-app mode the negative button only closes the dialog and keeps the
					// form open; otherwise it discards the changes, re-enables sync and finishes.
					if (AppUtils.shouldCloseApp(getApplicationContext())) {
						dialog.cancel();
					}else {
						dialog.cancel();
						setResult(RESULT_CANCELED);
						SyncService.sendEnabled = true;
						finish();
					}
				}
			});
			final Dialog dialog = builder.create();
			// Touching outside the dialog must not dismiss it, so the user has to pick one of the
			// two buttons.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			SyncService.sendEnabled = true;
			super.onBackPressed();
		}
	}

	public void onCancelWorkflowButtonClick(View v) {
		// Passes the fixed status value 3 with the flag false to updateWorkflowStatus.
		showRemarksDialog(3L,false);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The view id tag links the radio group to its stored form item; a group without the tag
		// is ignored.
		Integer MyViewTag = (Integer) radioGroup.getTag(R.id.tag_view_id);
		if(MyViewTag != null){
			FormItem item = FormItem.findItemByViewId(database,MyViewTag);
			InputHelperFactory.createHelper(this, this, item).refreshView(radioGroup);
			// The view is refreshed first and the form is then re-evaluated for the changed item.
			evaluateForm(item);
		}
	}

	@Override
	public void onClick(View v) {

		// ignore a repeated click on the same view within one second
		if ((SystemClock.elapsedRealtime() - lastSyncTime < 1000) && lastClickedView != null && lastClickedView == v) {
			return;
		} else {
			lastSyncTime = SystemClock.elapsedRealtime();
			lastClickedView = v;
		}

		// In edit mode the focused field's pending action runs before the click is handled.
		if (isInEditMode()) {
			onFocusedFieldAction();
		}
		// The three footer buttons are matched by identity: refresh clears the fields, "next tab"
		// moves forward and "previous tab" moves back. Any other view is treated as a form item
		// view.
		if (positiveButton == v) {
			clearFields();
		}else if(actionButton==v) {
			selectNextTab(v);
		}else if(nextButton==v){
			selectPreviousTab(v);
		}else {
			// A view with no matching form item, such as one without the view id tag, is ignored.
			FormItem item = FormItem.findItemByViewId(database, (Integer) v.getTag(R.id.tag_view_id));
			if(item == null) {
				return;
			}

			in.dorsanex.effortplus.FormField helper = ItemHelperFactory.createItemHelper(this, this, formContainer, item);
			// Item type 33 views can carry a download button; a progress bar is added only when
			// the button's tag is "download_button" and its label is not "VIEW".
			if(item.getType() != null && item.getType().intValue() == 33) {
				if (v instanceof Button && ((String) v.getTag()).equalsIgnoreCase("download_button") &&
						!((Button) v).getText().toString().equalsIgnoreCase("VIEW")) {
					if(AppUtils.isOnline(getApplicationContext())) {
						{
							ProgressBar progressBar;
							LinearLayout c = (LinearLayout) v.getParent();
							LinearLayout opdoc_linlayout = (LinearLayout) c.getParent();
							// The bar is looked up by the field spec id tag in the grandparent
							// layout, so a second tap reuses the existing bar instead of adding
							// another one.
							progressBar = (ProgressBar) opdoc_linlayout.findViewWithTag(item.getFieldSpecId());
							if (progressBar == null) {
								progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
								// The id is the item's view id plus its type, for example 100 + 33
								// = 133.
								progressBar.setId(item.getViewId() + item.getType().intValue());
								progressBar.setTag(item.getFieldSpecId());
								int size = getResources().getDimensionPixelSize(R.dimen.login_layout_image_icon_bottom_margin);
								LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(size, size);
								layout.gravity = Gravity.CENTER;
								progressBar.setMax(100);
								progressBar.setProgress(0);
								progressBar.setIndeterminate(false);
								progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.download_progressbar));
								progressBar.setVisibility(View.VISIBLE);
								progressBar.setMinimumHeight(size);
								progressBar.setMinimumWidth(size);
								c.addView(progressBar, layout);
								// The bar is stored so that DownloadProgressReceiver updates can
								// reach it by field spec id.
								progressBars.put(item.getFieldSpecId(), progressBar);
								if (isInEditMode()) {
									for (int j = 0, len = c.getChildCount(); j < len; j++) {
										View def = c.getChildAt(j);
										// In edit mode, children of the button row whose tag is
										// not the same object as the field spec id are hidden, and
										// the tapped button is hidden as well.
										if (!(def.getTag() == item.getFieldSpecId())) {
											def.setVisibility(View.GONE);
										}
									}
								}
								v.setVisibility(View.GONE);
							}
						}
					}else
						Toast.makeText(context, "Please check your Internet Connection!", Toast.LENGTH_SHORT).show();
				}
			}
			// Runs for every form item view, including type 33 when offline, after any progress
			// bar setup.
			helper.onPickClick(v);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form);

		System.currentTimeMillis();
		// The preference and dao fields read below are used only after this call.
		initServices();
		touched = false;
		context = this;
		listener = this;
		// Resets the static counters and message buffer shared by all instances, so each new form
		// starts at zero.
		infoCount = 0;
		errorCount = 0;
		infoMessages = new StringBuilder();
		sectionGroupingEnabled = true;
		formLabel = preferences.getHtmlString("label_form_singular","Form");

		followUpJobName = preferences.getHtmlString("label_job_singular","Job");
		followUpWorkName = preferences.getHtmlString("label_work_singular","Work");
		// Defaults to 0 when the launching intent carries no spec id; the unique id, online flag,
		// draft-existence and unit-conversion checks all derive from it.
		formId = getIntent().getLongExtra("formSpecId", 0);
		formUuid = formSpecDao.getUniqueId(formId);
		onlineForm = formSpecDao.isOnlineForm(formId);
		isDraftSaved = stockFilterDao.existsByFormSpecId(formUuid);
		appSettings = SettingsStore.getInstance(context);
		hasUnitConversion = offlineListUpdateDao.existsForFormSpec(formUuid);
		cardViewStyle = preferences.getBoolean("cardviewStyleForms", false);
		handler = new Handler();
		ocrResponse = (Map<String, String>) getIntent().getSerializableExtra("ocr_response");
		// An active sync or file upload is either reset straight away or shown as a blocking wait
		// dialog; SyncDoneReceiver dismisses the dialog when the sync finishes.
		if (AppUtils.isSyncInProgress(context) || BackgroundFileTransferService.uploadProgressActive) {
			if(!preferences.getBoolean("isSyncWaitDialogEnabled", false)){
				resetSyncState();
			}else {
				if(syncWaitDialog == null) {
					syncWaitDialog = new ProgressDialog(context);
				}
				syncWaitDialog.setMessage("Sync in progress, please wait...");
				syncWaitDialog.setCancelable(false);
				syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetSyncState();
						dialog.dismiss();
					}
				});
				syncWaitDialog.show();
			}
		}
		// Sync stays off for the life of this screen and is turned back on only in the discard and
		// back paths of onBackPressed.
		SyncService.sendEnabled = false;
		localFormId = IntentExtras.getLongExtraOrNull(getIntent(), "localFormId", 0L);
		customerId = IntentExtras.getLongExtraOrNull(getIntent(), "localCustomerId", 0L);
		localAssignedRouteId = IntentExtras.getLongExtraOrNull(getIntent(), "local_assigned_route_id", 0L);
		activityId2 = IntentExtras.getLongExtraOrNull(getIntent(), "activity_id", 0L);
		jobStateId = IntentExtras.getIntExtraOrNull(getIntent(), "job_state_id", 0);
		stageJob = (Job) getIntent().getSerializableExtra("stage_job");
		getIntent().getBooleanExtra("is_temporary_job", false);
		isDirty = getIntent().getBooleanExtra("is_forced", false);
		draftFormId = IntentExtras.getLongExtraOrNull(getIntent(), "reuse_local_form_id", 0L);
		localCustomEntityId = IntentExtras.getLongExtraOrNull(getIntent(),"localCustomEntityId",0L);
		reportConfig = new MonthPlan();
		referenceSubmission = new ReferenceFormInstanceSubmission();
		if(getIntent().hasExtra("autoPopulatedDateForReport")){
			autoPopulatedDate = getIntent().getStringExtra("autoPopulatedDateForReport");
		}
		Form form = null;
		// A non-null local form id means an existing stored form is opened; its remote id and the
		// edited-existing flag are recorded.
		if (localFormId != null) {
			form = formRepository.getForm(localFormId);
			fallbackEmployeeId = form.getRemoteId();
			hasEditedExistingForm = true;
		}

        if (AppUtils.isTrackingEnabled()) {
            if( formSpecDao.getFormSpecById(formId).getCaptureTurnAroundTime() !=null){
                captureTurnAroundTime = formSpecDao.getFormSpecById(formId).getCaptureTurnAroundTime();
            }

            // With tracking on and the spec flag set, timing starts only for new forms or stored
            // drafts, not for completed stored forms.
            if ((localFormId == null || form.isDraft()) && captureTurnAroundTime) {
                startTime = System.currentTimeMillis();
            }
        }

		// On recreation the favorite flag comes from the saved state; on first creation it comes
		// from the stored form, if there is one.
		if (savedInstanceState != null) {
			stageJob = (Job) getIntent().getSerializableExtra("stageJob");
			draftEnabled = savedInstanceState.getBoolean("marked_as_favorite", false);
		} else {
            if(localFormId != null) {
				draftEnabled = form.isFavorite();
			}
		}

		localWorkId = IntentExtras.getLongExtraOrNull(getIntent(), "localWorkId", 0L);
		if(localWorkId != null) {
			actionSpecId = WorksDao.getInstance(getApplicationContext()).getFormIdForWork(localWorkId);
		}

		actionSpecId2 = IntentExtras.getLongExtraOrNull(getIntent(), "action_spec_id",0L);
		allowEdit = getIntent().getBooleanExtra("allowEdit", true);
		formSaved = getIntent().getBooleanExtra("isWorkComplete", false);
		editMode = (ViewMode) getIntent().getSerializableExtra("mode");
		isFromApproval = getIntent().getBooleanExtra("is_from_Approval",false);

		// The action spec lookup is skipped for a null or 0 id; the draft-allowed flag it returns
		// later controls the edit menu item.
		if(actionSpecId2!=null&&actionSpecId2!=0){
			draftAllowed = workActionSpecDao.getActionSpec(actionSpecId2).isDraftAllowed();
		}
		isOnlineApiForm = workActionSpecDao.isOnlineApiFormEnabled(actionSpecId2);

		// A stored draft always opens editable, overriding the requested mode.
		if(form != null && form.isDraft()) {
			discardPending = true;
			editMode = ViewMode.EDIT;
		}

		actionMode = (FormAction) getIntent().getSerializableExtra("action_mode");
		isFromRoutePlan = getIntent().getBooleanExtra("is_from_view_activities",false) || getIntent().getBooleanExtra("is_from_route_plan_activities",false);
		currentLocation = (LocationRecord) getIntent().getSerializableExtra("locationDto");
		// Workflow forms carry approval options, and the flag set here is passed on to the quick
		// links setup.
		if (actionMode == FormAction.OPEN_WORKFLOW_FORM){
			approvalOptions = (FormController.FieldOptions) getIntent().getSerializableExtra("approval_options");
			isWorkflowForm = true;
		}
		// Check-in forms keep the check-in entity, reason, force flag, location, action and spec
		// id from the intent.
		if (actionMode == FormAction.FILL_CHECK_IN_FORM){
			Intent i = getIntent();
			i.getLongExtra("localWorkId", 0);
			checkInEntity = (EntityRecord) i.getSerializableExtra("entity");
			checkInReason = i.getStringExtra("checkInReason");
			isForceCheckIn = i.getBooleanExtra("isForceCheckIn",false);
			location = i.getExtras().getParcelable("location");
			action = i.getStringExtra("action");
			checkInActionMode = (FormAction) i.getSerializableExtra("action_mode");
			checkInFormSpecId = i.getLongExtra("formSpecId", 0);
		}

		// An online-only form, either by spec or through an online-API action spec, cannot be
		// opened for editing or filling while offline; viewing is still allowed.
		if((onlineForm || isOnlineApiForm) && !AppUtils.isOnline(getApplicationContext()) && editMode != ViewMode.VIEW){
			AppUtils.showNoInternetMessage(this);
			finish();
		}

		formContainer = (LinearLayout) findViewById(R.id.formLinearLayout);
		positiveButton = (Button) findViewById(R.id.refreshButton);
		actionButton = (Button) findViewById(R.id.nextTabButton);
		nextButton = (Button) findViewById(R.id.previousTabButton);
		footerLayout = (LinearLayout)findViewById(R.id.headerQuickLinks);
		expandQuickLinks = (LinearLayout)findViewById(R.id.expandQuickLinks);
		headerView = findViewById(R.id.quickLinksViewId);
		contentLayout = (LinearLayout)findViewById(R.id.quickLinksLayout);
		// The refresh button, which clears the fields, exists only in EDIT mode.
		if (editMode == ViewMode.EDIT) {
			styleTextView(positiveButton);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setOnClickListener(this);
		} else {
			positiveButton.setVisibility(View.GONE);
		}
		findViewById(R.id.workflowLayout).setVisibility(View.GONE);
		formContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		// The divider drawable is set only in the list style, not in card view style.
		if (!cardViewStyle) {
			formContainer.setDividerDrawable(getDividerDrawable());
		}

		inputControlVertical = preferences.getBoolean("inputControlVertical", false);
		setupToolbarAndTabs();
		// Form details load on the thread pool while the database setup continues on the main
		// thread.
		new FormDetailsTask(savedInstanceState).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		initDatabase(savedInstanceState);
		updateWorkflowButtons();
		downloadReceiver = new DownloadReceiver();

		// Quick links are built only outside EDIT mode.
		if(editMode != ViewMode.EDIT ) {
			AppUtils.setupQuickLinks(context,expandQuickLinks,footerLayout,contentLayout,headerView,localFormId,null,1,isWorkflowForm,formUuid,null,null);
		}

		// A left swipe moves to the next tab and a right swipe to the previous one, the same as
		// the footer buttons with a null view.
		gestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener() {
			@Override
			public void onSwipeLeft() {
				selectNextTab(null);
			}

			@Override
			public void onSwipeRight() {
				selectPreviousTab(null);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that onBackPressed can re-enable the save item later.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.form, menu);
		menu.findItem(R.id.saveForm).setVisible(editMode == ViewMode.EDIT);
		menu.findItem(R.id.discardForm).setVisible(editMode == ViewMode.EDIT);
		menu.findItem(R.id.editForm).setVisible(canModifyForm());
		startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
		isCompleted = preferences.getBoolean("working", false);
		// In view mode, a workflow form's edit item is disabled when starting work is mandatory
		// and the "working" setting is false.
		if (menu.findItem(R.id.editForm).isVisible() && actionMode == FormAction.OPEN_WORKFLOW_FORM){
			if (!isInEditMode()) {
				if (startWorkMandatory && !isCompleted) {
					menu.findItem(R.id.editForm).setEnabled(false);
				}
			}
		}

		menu.findItem(R.id.refresh).setVisible(false);
		menu.findItem(R.id.saveWorkflow).setVisible(canSubmitForm());
		menu.findItem(R.id.viewWorkflowStatus).setVisible(hasSpecTemplate());
		menu.findItem(R.id.favorite).setVisible(true);
		if (draftEnabled) {
			menu.findItem(R.id.favorite).setIcon(R.drawable.ic_favorite);
			menu.findItem(R.id.favorite).setTitle("Unfavorite");
		} else {
			menu.findItem(R.id.favorite).setIcon(R.drawable.ic_un_favaorite);
			menu.findItem(R.id.favorite).setTitle("Favorite");
		}
		menu.findItem(R.id.printForm).setVisible(hasFormTemplate());
		if(isInEditMode()){
			menu.findItem(R.id.printWebForm).setVisible(false);
		}else{
			menu.findItem(R.id.printWebForm).setVisible(formSpecDao.isWebPrintEnabledOnMobile(formId));
		}
		// Kiosk mode hides the edit, print, save, discard, workflow submit and favorite items.
		if (AppUtils.isKioskMode(getApplicationContext())) {
			menu.findItem(R.id.editForm).setVisible(false);
			menu.findItem(R.id.printForm).setVisible(false);
			menu.findItem(R.id.saveForm).setVisible(false);
			menu.findItem(R.id.discardForm).setVisible(false);
			menu.findItem(R.id.saveWorkflow).setVisible(false);
			menu.findItem(R.id.favorite).setVisible(false);
		}
		boolean isSubmitter = false;
		// The user counts as the submitter only when the stored form's filledById equals the saved
		// employee id; a new form has no stored record, so the flag stays false.
		Form formValue = formRepository.getForm(localFormId);
		Long empId = preferences.getLong("employeeId");
		if ( formValue != null && formValue.getFilledById() != null && formValue.getFilledById().equals(empId)) {
			isSubmitter = true;
		}
		// These checks run after the kiosk block, so they can make the edit item visible again:
		// when the work is not complete, drafts are allowed and the user is the submitter, it
		// shows if histories exist, the form is online, or a draft exists.
		if(!formSaved && isSubmitter && draftAllowed && !isInEditMode() ) {
			if (workStatusHistoryDao.hasFormHistories(localFormId) || onlineForm || isDraftSaved) {
				menu.findItem(R.id.editForm).setVisible(true);
			}
		}
        FormSpec2 formSpec = loadCurrentFormStatus();
        // A submitter viewing the form also gets the edit item when the current form spec status
        // is enabled.
        if(!isInEditMode() && isSubmitter && formSpec!=null){

            if(formSpec.isEnabled()){
                menu.findItem(R.id.editForm).setVisible(true);
            }
        }

		return true;
	}

	/**
	 * Date picker callback: the picker's view id doubles as the FormItem view id. Type 3 items get
	 * both an ISO remote value and a localized display value, while type 19 items only have the
	 * date merged into their existing remote value. The item is saved before evaluateForm so the
	 * evaluation reads the new value.
	 */
	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
			int dayOfMonth) {

		int viewId = datePicker.getId();
		FormItem item = FormItem.findItemByViewId(database, viewId);
		if (item.getType() == 3) {
			item.setRemoteValue(DateField.formatIsoDate(year, monthOfYear, dayOfMonth));
			item.setDisplayValue(DateField.formatLocalDate(getApplicationContext(), year, monthOfYear, dayOfMonth));
		} else if (item.getType() == 19) {
			item.setRemoteValue(DateTimeInputHelper.combineDate(item.getRemoteValue(), year, monthOfYear, dayOfMonth));
		}
		item.saveItem(database);

		in.dorsanex.effortplus.FormField helper = ItemHelperFactory.createItemHelper(this, this,
				formContainer, item);
		helper.release();

		evaluateForm(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dialogs != null) {
			for (Dialog dialog : dialogs) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}

	/**
	 * Work happens only when a view loses focus. The item is copied before helper.reset so that
	 * evaluateForm runs only when the reset actually changed the local or remote value, which
	 * avoids re-evaluating the form on every blur.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		if (hasFocus) {
			return;
		}
		clearLog();

		Integer viewId = (Integer) view.getTag(R.id.tag_view_id);
		if (viewId == null) {
			return;
		}
		FormItem target = FormItem.findItemByViewId(database, viewId);
		if (target == null) {
			return;
		}

		in.dorsanex.effortplus.FormField helper = ItemHelperFactory.createItemHelper(this, this,
				formContainer, target);
		// Only views that belong to this item's helper are processed; a tagged view owned by
		// another helper is ignored.
		if (helper.isChildOf(view)) {
			VisibilityState state = new VisibilityState();
			state.setVisible(true);
			state.setEnabled(true);

			FormItem oldItem = target.copyValues();
			helper.reset();
			helper.matchesFilter(state);

			if (!FormItem.haveSameValues(oldItem, target)) {
				evaluateForm(target);
			}
		}

	}

	/**
	 * touched is cleared in onResume and set only by onTouch. Selections made without a touch,
	 * such as those raised while adapters are set up, only restyle the first child; a selection
	 * after a user touch refreshes the view and re-evaluates the form.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {

		if (!touched) {
			Integer viewId = (Integer) adapterView
					.getTag(R.id.tag_view_id);
			if (viewId != null) {
				FormItem target = FormItem.findItemByViewId(database, viewId);
				if (target != null) {
					BaseInputHelper inputHelper = InputHelperFactory
							.createHelper(this, this, target);
					// The first child of the adapter view is the displayed selection, styled with
					// the item's font spec id.
					if (inputHelper != null)
						inputHelper.applyTextStyleById((TextView) adapterView.getChildAt(0),
								target.getFieldFontSpecId());
				}

			}
		} else {
			Integer viewId = (Integer) adapterView
					.getTag(R.id.tag_view_id);
			if (viewId != null) {
				FormItem target = FormItem.findItemByViewId(database, viewId);
				BaseInputHelper helper = InputHelperFactory
						.createHelper(this, this, target);
				helper.refreshView(adapterView);
				evaluateForm(target);
			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.printForm:
			AppUtils.trackEvent("menuActionClick", "print", "From form",
					this.getClass().getSimpleName());
			printForm();
			break;

		// Needs both a network connection and a server-side id; without the id the form has not
		// been synced, so no download URL can be built.
		case R.id.printWebForm:
			if (!AppUtils.isNetworkAvailable(context)) {
				Toast.makeText(
						context,
						"Please ensure that you are connected to the Internet to download the pdf",
						Toast.LENGTH_LONG).show();
				break;
			}

			Long remoteInstanceId = formRepository.getRemoteId(localFormId);
			if (remoteInstanceId == null) {
				Toast.makeText(context, "Please Sync the form first in order to download the pdf", Toast.LENGTH_LONG).show();
				break;
			}
			String name = formSpecDao.getTitleById(formId);
			// Default name is remoteId-timestamp.pdf. When a print template name is set and fields
			// match it, the formatted values are comma-joined in front, for example remote id 42
			// with values A and B gives A,B(42-<timestamp>).pdf.
			String fileName = remoteInstanceId + "-" + AppUtils.getFileTimestamp() + ".pdf";
			String templateName = formSpecDao.getWebPrintTemplateName(formId);
			if (templateName != null) {
				List<FormField> formFields = fieldsDao.getFieldsByUniqueIds(localFormId, templateName);
				List<String> fields = null;
				if (formFields != null) {
					fields = new ArrayList<>();
					for (FormField formField : formFields) {
						fields.add(fieldsDao.formatFieldValue(formField, context));
					}
				}
				if (fields != null) {
					fileName = TextUtils.join(",", fields) + "(" + remoteInstanceId + "-" + AppUtils.getFileTimestamp() + ")" + ".pdf";
				}
			}

			// Resulting URL is
			// server_base_url/service/process/pdf/download/<employeeId>/<remoteId>?entityType=1.
			Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
					.appendEncodedPath("service/process/pdf/download/" + preferences.getString("employeeId")
							+ "/" + remoteInstanceId);
			builder.appendQueryParameter("entityType","1");

			String downloadUrl = builder.build().toString();
			// The dialog cannot be cancelled by touch or back, so it stays up until code dismisses
			// it; pdfDownloadReceiver cancels it when the download completes.
			pdfProgressDialog = new ProgressDialog(this);
			pdfProgressDialog.setMessage("Downloading, please wait...");
			pdfProgressDialog.setCanceledOnTouchOutside(false);
			pdfProgressDialog.setCancelable(false);
			pdfProgressDialog.show();
			// Kept in a field because the download finishes asynchronously and the name is needed
			// after enqueue returns.
			pdfFileName = fileName;
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(downloadUrl))
					.setMimeType("application/pdf")
					.setTitle(name)
					.setDescription("Downloaded from " + AppUtils.getAppName())
					.setNotificationVisibility(
							DownloadManager.Request.VISIBILITY_VISIBLE)
					.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS, pdfFileName)
					.setAllowedOverRoaming(true);
			request.allowScanningByMediaScanner();
			DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			manager.enqueue(request);

			break;
		case R.id.editForm:
			// Only when the launching intent carries is_from_view_activities set to true does
			// editing go through the customer check-in; otherwise the form reopens in edit mode
			// directly.
			if(getIntent().hasExtra("is_from_view_activities") && getIntent().getBooleanExtra("is_from_view_activities",false)) {
				checkCustomerProximity();
			}else {
				AppUtils.trackEvent("menuActionClick", "editForm", "From form",
						this.getClass().getSimpleName());
				relaunchInEditMode();
			}
			break;

		case R.id.favorite:
			AppUtils.trackEvent("menuActionClick", "Favourite", "From form",
					"AdvancedFormActivity");
			toggleDraft();
			break;
		case R.id.saveForm:
			AppUtils.trackEvent("menuActionClick", "save", "From form",
					this.getClass().getSimpleName());

			// Saving is blocked while a sync or a background file upload is active. With
			// isSyncWaitDialogEnabled the user sees a non-cancellable dialog whose only button
			// interrupts the sync, and the menu item stays enabled so saving can be tried again.
			// Without it the sync is interrupted at once and the save options appear.
			if (AppUtils.isSyncInProgress(context) || BackgroundFileTransferService.uploadProgressActive) {

				if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
					// One dialog instance is reused across taps; its message and button are set
					// again each time.
					if (syncWaitDialog == null) {
						syncWaitDialog = new ProgressDialog(context);
					}
					syncWaitDialog.setMessage("Sync in progress, please try again.");
					syncWaitDialog.setCancelable(false);
					syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							"Interrupt Sync & Let me work",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									resetSyncState();
									refreshSyncStatus();
									dialog.dismiss();

								}
							});
					syncWaitDialog.show();
					item.setEnabled(true);
				} else {
					resetSyncState();
					refreshSyncStatus();
					item.setEnabled(false);
					showSaveOptionsDialog();
				}
			} else {
				// Disabled before the save options dialog opens, so a second tap cannot start
				// another save while it is showing.
				item.setEnabled(false);
				showSaveOptionsDialog();
			}

			break;
		case R.id.discardForm:
			showDiscardDialog();
			break;
			
			
		case R.id.saveWorkflow:
			AppUtils.trackEvent("menuActionClick", "saveWorkFlow", "From form",
					this.getClass().getSimpleName());
			showSubmitDialog();
			break;
			
		case R.id.viewWorkflowStatus:
			AppUtils.trackEvent("menuActionClick", "viewFlowStatusFlow", "From form",
					this.getClass().getSimpleName());
			openWorkFlowDetails();
			// Sync is switched on before this screen finishes, since the workflow details screen
			// takes over.
			SyncService.sendEnabled = true;
			AdvancedFormActivity.this.finish();
			break;
		}
		// Every case falls through to the superclass, which still receives the item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadProgressReceiver);

		LocalBroadcastManager.getInstance(context).unregisterReceiver(syncDoneReceiver);
		// Platform receivers, unlike local-broadcast ones, throw if unregistered without a
		// matching registration, so this relies on onResume having registered
		// pdfDownloadReceiver.
		unregisterReceiver(pdfDownloadReceiver);
		dismissDialog();
		EffortApplication.activityPaused(this);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Values are reloaded after resume only when an existing form was edited, no discard is
		// pending and the screen is still in edit mode.
		if (hasEditedExistingForm && !discardPending && isInEditMode()) {
			collectChartValues();
			loadPreviousCustomEntityValues();
		}
	}

	public void onRejectWorkflowButtonClick(View view) {
		// The reject and resubmit buttons share saveForm and differ only in the first argument, -1
		// here and 2 for resubmit.
		showRemarksDialog(-1L, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		AppUtils.handlePermissionsResult(this, permissions, grantResults);
		// Helpers request permissions using their item's view id as the request code, so the code
		// is matched against every page item to route the result to the helper that asked.
		for (FormItem item : FormItem.findPageItems(database, null)) {
			if (item.getViewId() == requestCode) {
				in.dorsanex.effortplus.FormField helper = ItemHelperFactory.createItemHelper(this,
						this, formContainer, item);
				helper.onPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

	}

	public void onResubmitWorkflowButtonClick(View view) {
		showRemarksDialog(2L, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		long t1 = System.currentTimeMillis();
		IntentFilter filter = new IntentFilter();
		filter.addAction("download_progress");
		LocalBroadcastManager.getInstance(context).registerReceiver(downloadProgressReceiver, filter);

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("download");
		LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, filter1);

		registerReceiver(pdfDownloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		// Clears the touch flag on every resume, so only touches made after this point make
		// spinner selections re-evaluate the form.
		touched = false;
		
		boolean isItEditMode = reopenPending;
		// The reopen flag is consumed here, so it affects at most one resume.
		reopenPending = false;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");
		LocalBroadcastManager.getInstance(context).registerReceiver(syncDoneReceiver, intentFilter);
		refreshSyncStatus();

		AppUtils.onActivityResume(this);
		AppUtils.refreshActivityState(this);
		AppUtils.refreshAppState(getApplicationContext());
		EffortApplication.activityResumed();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// In edit mode, pending state is reset and every form item is backed up into the bundle so
		// edits survive recreation; the favourite flag is stored in every mode.
		if (isInEditMode()) {
			reset();
			FormItem.saveState(getApplicationContext(), database, outState);
		}
		outState.putBoolean("marked_as_favorite", draftEnabled);
	}

	/**
	 * Time picker counterpart of onDateSet: type 11 items get a formatted remote and display time,
	 * and type 19 items merge the hour and minute into their existing remote value.
	 */
	@Override
	public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

		int viewId = timePicker.getId();
		FormItem item = FormItem.findItemByViewId(database, viewId);
		if (item.getType() == 11) {
			item.setRemoteValue(TimeField.formatHourMinute(hourOfDay, minute));
			item.setDisplayValue(TimeField.formatDate(getApplicationContext(), hourOfDay, minute));
		} else if (item.getType() == 19) {
			item.setRemoteValue(DateTimeInputHelper.combineDateTime(item.getRemoteValue(), hourOfDay, minute));
		}
		item.saveItem(database);

		in.dorsanex.effortplus.FormField helper = ItemHelperFactory.createItemHelper(this, this,
				formContainer, item);
		helper.release();

		evaluateForm(item);
	}

	/**
	 * Marks that the user touched a control, which onItemSelected checks. Spinners are made
	 * focusable and focused so the previous field loses focus and onFocusChange commits it.
	 * Returning false lets normal touch handling continue.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touched = true;
		if (v !=null && v instanceof Spinner) {
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
		}

		return false;
	}

	@Override
	public void registerDialog(Dialog dialog) {

		if (dialogs == null) {
			dialogs = new ArrayList<Dialog>();
		}

		this.dialogs.add(dialog);
	}

	@Override
	public Long getCurrentId() {
		return actionSpecId2;
	}

	/**
	 * Results are cached per key, so the store is queried only on the first call for each key; the
	 * stored value comes from getFieldExpression(formUuid).
	 */
	public String translate2(String fieldUniqueId) {

		if (!textValuesByKey.containsKey(fieldUniqueId)) {
			textValuesByKey.put(fieldUniqueId, entityFilterFunctionFieldsMappingDao.getFieldExpression(formUuid));
		}

		return textValuesByKey.get(fieldUniqueId);

	}

	/**
	 * Ignored for field spec ids that have no entry in progressBars. With a bar, progress is set
	 * and the download and delete buttons in the bar's parent row are hidden. With a null entry
	 * and an item of type 33, the first views tagged download_button and delete_button anywhere in
	 * the form container are hidden instead.
	 */
	public void onDownloadProgress(Long fieldSpecId, int percentage) {
		if (progressBars.containsKey(fieldSpecId)) {
			ProgressBar pb = progressBars.get(fieldSpecId);
			if (pb != null) {
				pb.setProgress(percentage);
				LinearLayout ll = ((LinearLayout) pb.getParent());
				if(ll != null) {
					View v = ll.findViewWithTag("download_button");
					if(v != null) v.setVisibility(View.GONE);
					v = ll.findViewWithTag("delete_button");
					if(v != null) v.setVisibility(View.GONE);
				}
			}else {

				FormItem formItem = FormItem.findByFieldSpecId(fieldSpecId, database);
				if(formItem.getType() != null && formItem.getType() == 33) {
					View v = formContainer.findViewWithTag("download_button");
					if(v != null && v.getTag() !=null && v.getTag().toString().equalsIgnoreCase("download_button")){
						v.setVisibility(View.GONE);
					}
					v = formContainer.findViewWithTag("delete_button");
					if(v != null) v.setVisibility(View.GONE);
				}

			}
		}

	}

	@Override
	public void styleTextView(TextView textView) {

		// Buttons get the primary colour states on a transparent background; all other text views
		// get black colour states.
		if (textView instanceof Button) {
			applyPrimaryTextColorStates(textView);
			textView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			applyBlackTextColorStates(textView);
		}
	}

	@Override
	public void refreshItem(final FormItem item) {

		Integer imageSource = item.getFieldSpec(this).getMediaPickCondition();

		final int IMAGE_FROM_INTERNAL_SOURCE = 0;
		final int IMAGE_FROM_EXTERNAL_SOURCE = 1;

		// Image source 1 allows picking from the gallery and 0 forbids it; any other value, or
		// none, falls back to the pickFromGallary preference, which defaults to true.
		if (imageSource != null && imageSource == IMAGE_FROM_EXTERNAL_SOURCE) {
			item.setCanPickFromGallery(true);

		} else if (imageSource != null
				&& imageSource == IMAGE_FROM_INTERNAL_SOURCE) {
			item.setCanPickFromGallery(false);
		} else {
			item.setCanPickFromGallery(preferences.getBoolean("pickFromGallary", true));
		}

	}

	/**
	 * Each item fills its tags into the template in turn, then image tags are pulled out into the
	 * ordered map. The remaining template is added last as a non-image line, so image entries
	 * (value true) keep their place ahead of it. Image entries become text-only sections. Other
	 * entries are read line by line: one-line sections are drawn as tables, multi-line sections
	 * are buffered until a line that is exactly </section>, and other lines go straight to
	 * writePrinterLine.
	 */
	public void buildPrintOutput(HashMap<FormItem, String> itemsMap,
			String template, String lineItemTemplate) {
		
		List<AppUtils.PrintLine> printSections = new ArrayList<AppUtils.PrintLine>();

		LinkedHashMap<AppUtils.PrintLine, Boolean> tplAttachmentsMap = new LinkedHashMap<AppUtils.PrintLine, Boolean>();

		String tpl = template;

		for (Map.Entry<FormItem, String> entry : itemsMap.entrySet()) {

			tpl = fillTemplateTags(tpl, entry.getKey(), tplAttachmentsMap,
					itemsMap, lineItemTemplate);
		}

		tpl = extractImageTags(tpl, tplAttachmentsMap);

		tplAttachmentsMap.put(new AppUtils.PrintLine(tpl), false);
		
		ByteArrayOutputStream outputStream = null;
		byte[] printBytes = null;

		for (Map.Entry<AppUtils.PrintLine, Boolean> printLine : tplAttachmentsMap.entrySet()) {
			String text = printLine.getKey().getText();
			// {pipe} is restored to a literal pipe before parsing, so restored pipes are also
			// treated as cell separators in inline sections.
			text = text.replace("{pipe}", "|");

			if(printLine.getValue()){
				printSections.add(new AppUtils.PrintLine(null, text, true));
				continue;
			}
			
			StringReader stringReader = new StringReader(text);
			BufferedReader bufferedReader = new BufferedReader(stringReader);

			
			// A fresh stream for each entry, so each non-image entry becomes its own byte section.
			outputStream = new ByteArrayOutputStream();

			String line = "";
			boolean section=false,skipSection=false;
			StringBuffer sectionBuffer = null;

			try {
				while ((line = bufferedReader.readLine()) != null) {

					if (line.contains("<section") && line.contains("</section>")) {
						// whole section on one line: render it as a table
						Pattern pt=Pattern.compile("(<section[^<]*>)");
						Matcher match = pt.matcher(line);
						match.find();
						String header = match.group();
						Element body=Jsoup.parse(header);
						boolean skipInlineSection;
						// The flag ends true only when the first check on the parsed header passes
						// and the value read from it equals yes, ignoring case; a skipped section
						// is still printed when exportMatchingForm returns true.
						if(body.select("body").get(0).children().get(0).attributes().hasKey("skip")){
							if("yes".equalsIgnoreCase(body.select("body").get(0).children().get(0).attributes().get("skip")))
								skipInlineSection=true;
							else
								skipInlineSection=false;
						}
						else
							skipInlineSection=false;
					
						StringBuilder sb = new StringBuilder(line);
						StringBuffer fields=new StringBuffer(); 
						// After the header and closing tag are removed, the line is split after
						// every >, and each non-blank piece is read as width|content: content goes
						// into sectionBuffer and a non-empty width into width.
						String[]strs=sb.replace(match.start(), match.end(), "").toString()
								.replace("</section>", "").split("(?<=>)");
						
						sectionBuffer = new StringBuffer();
						StringBuffer width=new StringBuffer();
						
						for(String str:strs){
							if(!str.trim().isEmpty()){
								String [] sub=str.split("\\|");
								sectionBuffer.append(sub[1]);
								sectionBuffer.append("|");
								if(!sub[0].isEmpty()){
									width.append(sub[0]);
									width.append("|");
								}
							}
						}
						
					
						StringBuffer nameStr=new StringBuffer();
						String[]subStr=sectionBuffer.toString().split("\\|");
						int totalSize=0;
						for(String str:subStr){
							if(!str.trim().isEmpty()){
								// Cells containing size add only their digits to the column list
								// and the total, so size=10 and size=8 give fields 10,8, and
								// totalSize 18; other cells become column names.
								if(!str.contains("size")){
									nameStr.append(str);
									nameStr.append("|");
								}
								else
								{
									fields.append(str.replaceAll("[^0-9]", ""));
									totalSize+=Integer.parseInt(str.replaceAll("[^0-9]", ""));
									fields.append(",");
								}
							}		
						}

						int lineLength = preferences.getInt(
							"printerColumnWidth", 12);

						if (!skipInlineSection || this.exportMatchingForm(sectionBuffer.toString(), outputStream, true)) {
							// separator line above the table
							if(totalSize>0){
								for (int index = 1; index < totalSize+strs.length/2+1; index++)
									outputStream.write("-".getBytes());
							}
							else{
								int sz=(lineLength-(strs.length-1)*3)/(strs.length-1);
								for (int index = 1; index < (strs.length-1) * sz+(strs.length-1)*3; index++)
									outputStream.write("-".getBytes());
							}
							
							outputStream.write("\n"
								.getBytes());
							// Sized tables use the size-based writers; unsized ones use the plain
							// width and template writers.
							if(totalSize>0){
								this.writeTemplateLines(fields.toString(),width.toString(), outputStream);
								this.writeMatchingItemSections(fields.toString(), nameStr.toString(), outputStream, true);
							}else{
								this.writeLines(width.toString(), outputStream);
								this.writeFormsForTemplate(sectionBuffer.toString(), outputStream, true);
								
							}
							
						}

					} else if (line.contains("<section")) {
						Pattern pt=Pattern.compile("(<section[^<]*>)");
						Matcher match = pt.matcher(line);
						match.find();
						String header = match.group();
						Element body=Jsoup.parse(header);
						if(body.select("body").get(0).children().get(0).attributes().hasKey("skip")){
							if("yes".equalsIgnoreCase(body.select("body").get(0).children().get(0).attributes().get("skip")))
								skipSection=true;
							else
								skipSection=false;
						}
						else
							skipSection=false;
						sectionBuffer = new StringBuffer();
						section=true;

					} else if ("</section>".equals(line)) {
						if (!skipSection || (this.exportMatchingForm(sectionBuffer.toString(), outputStream, true)))
							writePlainText(sectionBuffer.toString(), outputStream);
						section=false;
					} else {
						if (section) {
							sectionBuffer.append(line);
							sectionBuffer.append("\n");
						} else {
							this.writePrinterLine(line, outputStream);
						}

					}

				}

				// On an IOException a toast is shown and this entry adds no section, while later
				// entries still run.
				printBytes = outputStream.toByteArray();
				printSections.add(new AppUtils.PrintLine(printBytes, null, false));
				
			} catch (IOException e) {

				Toast.makeText(this, "Could not print form.", Toast.LENGTH_LONG)
						.show();
			}

		}

		// printBytes holds the bytes of the last non-image entry processed, or null when there was
		// none.
		printForm(lineItemTemplate, printSections, printBytes);

	}

	@Override
	public boolean isOnlineForm() {
		// Set from the form spec when the screen is created.
		return onlineForm;
	}

    /**
     * Returns the distinct group ids for the group values chosen in each instance of the section.
     * The result is empty when no form is stored locally yet or no instance has a value.
     */
    public List<String> collectGroupIds(SectionSpec sectionSpec) {

        List<String> groupIds = new ArrayList<>();
        if (this.localFormId == null) return groupIds;

        String groupColumn = sectionSpec.getGroupIdExpression();
        // Finds the section's type-14 field whose type extra matches the section's auto-create
        // type extra; its answer in each instance holds a row id of that section's groups table.
        long groupField = SectionFieldDao.getInstance(getApplicationContext())
                .getFieldSpecIdByTypeExtra(sectionSpec.getSectionSpecId(),
                        14, sectionSpec.getAutoCreateFieldTypeExtra());

        SectionFieldStore repository = SectionFieldStore.getInstance(getApplicationContext());
        List<Integer> instances = repository.getInstanceIds(this.localFormId, sectionSpec.getSectionSpecId());
        List<String> groupValues = new ArrayList<>();

        // Blank or missing answers are skipped. For example, instances 1, 2 and 3 answering "7",
        // "" and "9" give the arguments {"7","9"}.
        for (Integer instance : instances) {
            int i = instance;
            Answer value = repository.findFieldBySpecAndInstance(localFormId, groupField, i);
            if (value != null && !TextUtils.isEmpty(value.getValue())) {
                groupValues.add(value.getValue());
            }
        }

        // With no values the query is skipped and the empty list is returned. Otherwise the
        // example gives "?,?" as placeholders, one bound argument each.
        if (groupValues.size() > 0) {
            // values are bound as query arguments, one placeholder each
            String placeholders = TextUtils.join(",", Collections.nCopies(groupValues.size(), "?"));
            // The table name is groups_ followed by the section spec id, and the column expression
            // comes from the section spec, so both must match the schema of that table.
            String query = "SELECT DISTINCT " + groupColumn + " AS group_ids FROM groups_" + sectionSpec.getSectionSpecId()
                    + " WHERE _id IN (" + placeholders + ")";
            Cursor cursor = this.database.rawQuery(query, groupValues.toArray(new String[0]));
            while (cursor.moveToNext()) {
                groupIds.add(cursor.getString(0));
            }
            cursor.close();
        }
        return groupIds;
    }

    /**
     * Brings auto-created section groups in line with the entities now matched by each section's
     * picker. Only sections set to auto-create instances with device selection type 1 are touched.
     * Stale header rows and views are removed, then missing headers and groups are added.
     */
    public void refreshFieldGroups() {

        List<FormItem> pageItems = FormItem.getAllSectionHeaders(this.database);
        for (FormItem item : pageItems) {
            SectionSpec sectionSpec = item.getSectionSpec(this);

            if (sectionSpec.isAutoCreateSectionInstance() && sectionSpec.getSelectionTypeInDevice().intValue() == 1) {
                FormItem groupFormItem = new FormItem();
                groupFormItem.setSectionSpecId(item.getSectionSpecId());

                // One new instance id is shared by all headers created for this section in this
                // pass.
                long instanceId = insertRecord(sectionSpec);
                long groupFieldSpecId = getRecordId(sectionSpec);
                groupFormItem.setFieldSpecId(groupFieldSpecId);
                groupFormItem.setType(14);

                // Builds a type-14 FormItem that exists only in memory, so the picker matching
                // logic can be asked which entity ids qualify now.
                List<Long> groupIds = EntityPickerField.findMatchingEntityIds(this, groupFormItem);
                // Sections grouped by category get header items read from groups_<id>, with names
                // sorted without regard to case. Other sections only get appended groups.
                if (sectionSpec.hasGroupByCategories()) {
                    String groupIdColumn = sectionSpec.getGroupIdExpression();
                    String groupNameColumn = sectionSpec.getGroupNameExpression();

                    String query = "SELECT DISTINCT " + groupIdColumn + " AS group_ids, " +
                            groupNameColumn + " AS group_names FROM groups_" + sectionSpec.getSectionSpecId() +
                            " WHERE _id IN (" + TextUtils.join(",", groupIds) + ") ORDER BY UPPER(group_names)";
                    Cursor cursor = this.database.rawQuery(query, null);

                    List<String> groupIdList = new ArrayList<>();
                    List<String> groupNameList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        groupIdList.add(cursor.getString(0));
                        groupNameList.add(cursor.getString(1));
                    }
                    cursor.close();

                    // Each header whose group id is gone from the query result loses its database
                    // rows and its view. Both are needed, or the screen and the stored form would
                    // drift apart.
                    List<FormItem> headerItems = FormItem.findGroupHeaderItems(this.database, item.getSectionSpecId());
                    for (FormItem headerItem : headerItems) {
                        if (!groupIdList.contains(headerItem.getSectionGroupIds())) {
                            FormItem.deleteItemsByView(this.database, headerItem.getViewId());
                            View headerView = this.formContainer.findViewById(headerItem.getViewId());
                            ((LinearLayout) headerView.getParent()).removeView(headerView);
                        }
                    }

                    if (!sectionSpec.isManualSelection()) {
                        // Headers are read again after the deletions, so removed headers are not
                        // counted as existing when missing ones are created.
                        List<FormItem> existingHeaders = FormItem.findGroupHeaderItems(this.database, item.getSectionSpecId());

                        for (int i = 0; i < groupIdList.size(); i++) {
                            boolean headerExists = false;
                            for (FormItem existingHeader : existingHeaders) {
                                if (TextUtils.equals(existingHeader.getSectionGroupIds(), groupIdList.get(i))) {
                                    headerExists = true;
                                    break;
                                }
                            }
                            if (!headerExists) {
                                FormItem.createGroupFormItem(this, sectionSpec, groupNameList.get(i),
                                        groupIdList.get(i), instanceId, groupFieldSpecId, false);
                            }
                        }
                    }

                    // Drops the views of entities that are no longer in groupIds.
                    removeUnlistedViews(item, groupIds);

                    if (!sectionSpec.isManualSelection()) {
                        for (int i = 0; i < groupIds.size(); i++) {
                            long groupId = groupIds.get(i);
                            // A group is appended only when the section holds no local value for
                            // that entity, so running this again does not add duplicates. Each
                            // appended group gets its own instance from insertRecord.
                            if (!FormItem.isGroupAdded(this.database, item.getSectionSpecId(), groupId)) {
                                // Looks up the group id string by the same index i as the entity
                                // id.
                                String groupIdString = groupIdList.get(i);
                                FormItem.addSectionGroupAppended(this, item.getSectionSpecId(), insertRecord(sectionSpec), groupId,
                                        groupIdString, FormItem.findSectionGroupViewId(this.database, item.getSectionSpecId(), groupIdString),
                                        groupFieldSpecId);
                            }
                        }
                    }
                } else if (groupIds != null) {
                    // In this branch groups are appended without a group id string or a header
                    // view id.
                    removeUnlistedViews(item, groupIds);

                    if (!sectionSpec.isManualSelection() && groupIds != null && groupIds.size() > 0) {
                        for (int i = 0; i < groupIds.size(); i++) {
                            long groupId = groupIds.get(i);

                            if (!FormItem.isGroupAdded(this.database, item.getSectionSpecId(), groupId)) {
                                FormItem.addSectionGroupAppended(this, item.getSectionSpecId(), insertRecord(sectionSpec), groupId,
                                        null, null, groupFieldSpecId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The parent reported to field helpers is the local work id.
     */
    @Override
    public Long getLocalWorkId() {
        return localWorkId;
    }

    /**
     * The fieldData argument is not read. The result comes only from nestedTableRowValues for the
     * item's view id, and is null when there is no entry.
     */
    public HashMap<Integer, HashMap<String, String>> getFormFieldMap(FormItem formItem, final HashMap<Integer, HashMap<String, String>> fieldData) {

        return nestedTableRowValues.get(formItem.getViewId());
    }

    @Override
    public FieldSpec getEntity(long localEntityId) {
        return fieldCache == null ? null : fieldCache.get(localEntityId);
    }

    /**
     * Looks each key up once through SectionFieldDao.getSelectorByUniqueId and answers later calls
     * from defaultsByKey.
     */
    @Override
    public String translate(String key) {
        if (!defaultsByKey.containsKey(key)) {
            SectionFieldDao dao = SectionFieldDao.getInstance(getApplicationContext());
            defaultsByKey.put(key, dao.getSelectorByUniqueId(key));
        }
        return defaultsByKey.get(key);
    }

    @Override
    public Long getLastId() {
        return draftFormId;
    }

    /**
     * Builds a new full-width separator view each call, with its height taken from the
     * field_separator_height dimension.
     */
    @Override
    public View getRootView(){

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.field_separator_height));
        View view = new View(this);
        view.setBackgroundResource(R.color.separatorBackground);
        view.setLayoutParams(layoutParams);
        return view;

    }

    /**
     * Returns the expand icon. getCollapseDrawable below returns the matching collapse icon.
     */
    @Override
    public Drawable getExpandDrawable(){

        return getResources().getDrawable(R.drawable.ic_navigation_expand_inverse);

    }

@Override
    public Drawable getCollapseDrawable(){

        return getResources().getDrawable(R.drawable.ic_navigation_collapse_inverse);

    }

    /**
     * Replaces the items of a supplementary section with one item per entity id. It also fills
     * each new picker item as if the user had chosen that entity.
     */
    public void createSupplementaryItems(Long instanceId, List<Long> entityIds, HashMap<Integer, String> fieldValues) {

        String masterUuid = promotionDiscountStore.getSupplementaryMaster(formUuid);

        Long fallbackId = 0L;
        // Without a type extra for the supplementary master nothing is changed.
        Long targetId = promotionDiscountStore.getTypeExtra(formId, masterUuid);
        if(targetId == null) return;
        String entityPickerField;
        // With field values, the picker field name is read from key 4. With none, the target id
        // becomes 0 and the picker field name is empty.
        if(fieldValues.size() > 0 && targetId != null){
            entityPickerField = fieldValues.get(4);
        } else {
            targetId = fallbackId;
            entityPickerField = "";
        }
        SQLiteDatabase sQLiteDatabase = this.database;
        FormItem pageItem = FormItem.findItemByViewId(sQLiteDatabase, FormItem.findSectionViewId(sQLiteDatabase, instanceId));
        // Items already in the picker's section are removed first, so a second run replaces the
        // items instead of adding to them.
        List<FormItem> childItems = FormItem.getSectionHeaders(this.database, lookupId(entityPickerField));

        //delete page items previously added
        for(FormItem item : childItems){
            removeChildFields(item);
        }

        // Adds one section group per entity. The page item is saved again each time as an
        // expanded, computed type-14 item with no error.
        for (int index = 0; index < entityIds.size(); index++) {
            FormItem.addSectionGroupAppended(this, pageItem.getSectionSpecId(), targetId, null, null, null, null);
            pageItem.setType(14);
            pageItem.setExpanded(true);
            pageItem.setComputed(Boolean.TRUE);
            pageItem.setError(null);
            pageItem.saveItem(this.database);
        }

        // The view ids of the section group items are joined into a list such as "12,15,20" and
        // used to narrow findInstanceItems.
        List<Integer> viewIds = new ArrayList<>();
        List<FormItem> sectionGroups = FormItem.findSectionGroupItems(this.database, instanceId, true);

        for (FormItem item : sectionGroups) {
            viewIds.add(Integer.valueOf(item.getViewId()));
        }
        String viewIdsString = "";
        if (viewIds.size() > 0) {
            viewIdsString = TextUtils.join(",", viewIds);
        }
        List<FormItem> _formItems = FormItem.findInstanceItems(this.database, instanceId, entityPickerField, viewIdsString);
        // Items are matched to entity ids by position: item 0 gets entity 0, and so on.
        for (int index = 0; index < _formItems.size(); index++) {
            //to add auto picked suppFormItem
            FormItem formItem = _formItems.get(index);
            in.dorsanex.effortplus.FormField fieldItem = ItemHelperFactory.createItemHelper(this, this, formContainer, formItem);
            Intent data = new Intent();
            // The result intent is marked with disableSupplementaryItem so that setting the entity
            // does not create supplementary items again. It is then passed to the helper's
            // onActivityResult with RESULT_OK, as a real pick would be.
            data.putExtra("disableSupplementaryItem", true);
            data.putExtra("localEntityId", entityIds.get(index));
            fieldItem.onActivityResult(formItem.getViewId(), Activity.RESULT_OK, data);


        }
        clearFields();
    }

    @Override
    public Object getFieldValue(long fieldId, String key) {
        // For example, field 12 with key "max" is read from "12_max". The result is null when the
        // cache is not built or the entry is absent.
        return valueCache == null ? null : valueCache.get(String.format("%d_%s", fieldId, key));
    }

    @Override
    public boolean isTouched() {
        // True after the user touched a control, until the next resume.
        return touched;
    }

    /**
     * Does the same replace-and-fill steps as createSupplementaryItems, but the picker field and
     * target id are picked by the form's uuid instead of being looked up.
     */
    public void createFieldItems(Long instanceId, List<Long> entityIds) {
        String entityPickerField = "62fc7cbe-b347-4c15-9ea8-45b0879e74c5";
        Long targetId = EffortProvider.Columns.CONTENT;
        // For the first uuid both defaults are kept, and for the second only the picker field
        // changes. For the third only the target id becomes DATA2, and for any other form the
        // picker field is cleared.
        if(!this.formUuid.equals("306df11d-967e-46c3-ae98-cb48a42bd307")){
            if(this.formUuid.equals("a3334edd-1884-4601-be10-43c232e3ceff")){
                entityPickerField = "c1436ab4-663f-4bad-b359-8b2f1ce0289f";
            }
            else if(this.formUuid.equals("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")){
                targetId = EffortProvider.Columns.DATA2;
            }
            else {
                entityPickerField = "";
            }
        }

        SQLiteDatabase sQLiteDatabase = this.database;
        FormItem pageItem = FormItem.findItemByViewId(sQLiteDatabase, FormItem.findSectionViewId(sQLiteDatabase, instanceId));
        // Removes the previous items of the picker's section before new ones are added.
        List<FormItem> childItems = FormItem.getSectionHeaders(this.database, lookupId(entityPickerField));
        //delete page items previously added
        for(FormItem item : childItems){
            removeChildFields(item);
        }

        for (int index = 0; index < entityIds.size(); index++) {
            FormItem.addSectionGroupAppended(this, pageItem.getSectionSpecId(), targetId, null, null, null, null);
            pageItem.setType(14);
            pageItem.setExpanded(true);
            pageItem.setComputed(Boolean.TRUE);
            pageItem.setError(null);
            pageItem.saveItem(this.database);
        }

        List<Integer> viewIds = new ArrayList<>();
        List<FormItem> sectionGroups = FormItem.findSectionGroupItems(this.database, instanceId, true);

        for (FormItem item : sectionGroups) {
                viewIds.add(Integer.valueOf(item.getViewId()));
                }
        String viewIdsString = "";
        if (viewIds.size() > 0) {
            viewIdsString = TextUtils.join(",", viewIds);
        }
        List<FormItem> _formItems = FormItem.findInstanceItems(this.database, instanceId, entityPickerField, viewIdsString);
        // Each found item is given the entity at the same position through a simulated successful
        // pick result.
        for (int index = 0; index < _formItems.size(); index++) {
            //to add auto picked formItem
            FormItem formItem = _formItems.get(index);
            in.dorsanex.effortplus.FormField fieldItem = ItemHelperFactory.createItemHelper(this, this, formContainer, formItem);
            Intent data = new Intent();
            data.putExtra("disableSupplementaryItem", true);
            data.putExtra("localEntityId", entityIds.get(index));
            fieldItem.onActivityResult(formItem.getViewId(), Activity.RESULT_OK, data);
            }

            // Runs once after all items have been filled.
            clearFields();
            }

    @Override
    public void notifyDataChanged(){
        // Clearing the cache makes the next section spec lookups load fresh data.
        if(this.fieldSpecCache!=null) this.fieldSpecCache.clear();
    }

    /**
     * Marks the current form's workflow status as approved (status 1), with sync status 0 and the
     * dirty flag set so it waits for sync. The user message and remarks are saved, then an event
     * is tracked and the screen is closed. The status row must already exist for localFormId.
     */
    void recordApproval(String remarks) {
        WorkFlowStatusDao statusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkFlowStatus status = statusDao.findByLocalFormIdFromDefaultDb(localFormId);
        status.setStatus(1L);
        status.setStatusMessage("Your Approval is Recorded. Waiting for sync to confirm.");
        status.setDirty(Boolean.TRUE);
        status.setRemarks(remarks);
        statusDao.save(status, null);
        AppUtils.trackEvent(getApplicationContext(), "ApproveFormInAdvFormAct");
        finish();
    }

    @Override
    public Long getLocalFormId() {
        return localFormId;
    }

    @Override
    public boolean hasValue(String key) {
        // No field is ever reported as disabled.
        return false;
    }

    @Override
    public androidx.appcompat.app.AppCompatActivity getHostActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Option selection and empty selection need no action on this screen.
     */
    @Override
    public void onSyncRequested(String key, CheckInOutContinueOptionsDto optionItem, boolean selected, boolean notify, CurrentLocationCallback optionSource) {}

    @Override
    public void onNothingSelected(AdapterView<?> view) {}

    /**
     * Posts the form JSON to url in the background. Returns true only when a database download
     * comes back and the upgrade succeeds.
     */
    private class FormSubmitTask extends AsyncTask<String, Integer, Boolean> {
        String url;
        String jsonBody;
        public FormSubmitTask(String url, String jsonBody) {
            this.url = url;
            this.jsonBody = jsonBody;
        }


        /**
         * The varargs are not read; the url and body come from the constructor.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            okhttp3.OkHttpClient client = AppUtils.createHttpClient(context);
            // The body uses the JSON media type and also gets an explicit UTF-8 JSON content-type
            // header.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(WorkActivity.JSON_MEDIA_TYPE, this.jsonBody);
            okhttp3.Request.Builder httpRequestBuilder = new okhttp3.Request.Builder();
            httpRequestBuilder.post(body);
            httpRequestBuilder.header("Content-Type", "application/json;charset=UTF-8");
            httpRequestBuilder.url(this.url);
            okhttp3.Request httpRequest = httpRequestBuilder.build();

            boolean returnValue = false;
            String message = "";

            try {
                okhttp3.Response httpResponse = client.newCall(httpRequest).execute();
                // The value from c() is checked against 200 first. Only that case can set
                // returnValue, and 400, 502, 504 and 4034 each map to a fixed message.
                if (httpResponse.code() == 200) {

                    // A response whose "type" header is SQLITE carries a database. It is applied,
                    // the sync counter is created, and returnValue is taken from the upgrade
                    // result.
                    if (TextUtils.equals("SQLITE", httpResponse.header("type"))) {

                        if (AppUtils.handleDatabaseResponse(context, httpResponse)) {
                            AppUtils.reportSyncProgress("Download finished...", context, false);
                            new SyncCounter(context);
                            DatabaseUpgrader dbUpgrader = new DatabaseUpgrader(context);
                            AppUtils.reportSyncProgress("Processing..", context,false);
                            returnValue = dbUpgrader.upgradeDatabase(context);
                        }
                    } else {

                        // Any other 200 response is parsed as JSON, and its "desc" text becomes
                        // the message. The task still reports failure.
                        String responseBody = httpResponse.body().string();
                        JSONObject responseObject = new JSONObject(responseBody);

                        if (responseObject.has("desc"))
                            message = responseObject.getString("desc");
                    }

                } else if (httpResponse.code() == 400) {
                    message =  "Bad Request";
                } else if (httpResponse.code() == 502) {
                    message =  "Internal Server Error";
                } else if (httpResponse.code() == 504) {
                    message =  "Gateway Timeout";
                } else if (httpResponse.code() == 4034) {
                    message = "formField error";
                }
            } catch (IOException e) {
            } catch (JSONException e) {
            } finally {
                // The toast is posted to the UI thread because doInBackground runs off it. It is
                // shown only when some branch set a message, and that check also runs after a
                // caught exception.
                if (!TextUtils.isEmpty(message)) {
                    final String finalMessage = message;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, finalMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // On failure the flag is set, isInEditMode is called for forms with more than one page
            // spec, and the form is reloaded after a delay.
            if (!isSuccess) {
                hasSaveFailed = true;
                if(PageSpecStore.getInstance(getApplicationContext()).getPageSpecsForForm(formId).size() > 1)isInEditMode();
                reloadFormAfterDelay();
            } else {
                dismissDialog();
                // The saved form's id is taken as the newest form id in the repository.
                localFormId = formRepository.getLastFormId();
                // A result intent is returned only for forms not created locally. Optional ids are
                // added only when they are non-null.
                if (!createdLocally) {

                    Intent sendBackIntent = new Intent();
                    sendBackIntent.putExtra("localFormId", localFormId);
                    sendBackIntent.putExtra("action_mode", actionMode);
                    if (localWorkId != null)
                        sendBackIntent.putExtra("localWorkId", localWorkId);
                    if (actionSpecId != null)
                        sendBackIntent.putExtra("action_spec_id", actionSpecId);
                    if (localAssignedRouteId != null)
                        sendBackIntent.putExtra("local_assigned_route_id", localAssignedRouteId);
                    if (activityId != null)
                        sendBackIntent.putExtra("activity_id", activityId);
                    if (jobStateId != null)
                        sendBackIntent.putExtra("job_state_id", jobStateId);
                    // In check-in mode the entity, reason, force flag, location, action and form
                    // spec id are returned too. checkInActionMode replaces action_mode because putExtra
                    // with the same key overwrites it.
                    if (actionMode == FormController.FormAction.FILL_CHECK_IN_FORM) {
                        sendBackIntent.putExtra("entity", checkInEntity);
                        sendBackIntent.putExtra("checkInReason", checkInReason);
                        sendBackIntent.putExtra("isForceCheckIn", isForceCheckIn);
                        sendBackIntent.putExtra("location", location);
                        sendBackIntent.putExtra("action", action);
                        sendBackIntent.putExtra("action_mode", checkInActionMode);
                        sendBackIntent.putExtra("formSpecId", checkInFormSpecId);
                    }
                    sendBackIntent.putExtra("has_edited_existing_form", hasEditedExistingForm);
                    AdvancedFormActivity.this.setResult(RESULT_OK, sendBackIntent);
                }

                // Runs after every successful save, whether or not a result intent was set.
                handleAfterSave(Boolean.FALSE);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading dialog is visible for
            // the whole request.
            showProgressDialog(getString(R.string.loading));
        }
    }

    /**
     * Handles "download" broadcasts, which can carry a progress percentage, a finished file's
     * localId, or both.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FormFileRepository formFileRepository = FormFileRepository.getInstance(getApplicationContext());
            SectionFileStore sectionFileStore = SectionFileStore.getInstance(getApplicationContext());
            if(intent.getAction().equalsIgnoreCase("download")) {
                if(intent.hasExtra("percentage")){
                    onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                    // The entry is dropped only after onDownloadProgress has received the
                    // percentage, so that call can still reach the bar.
                    if(progressBars.containsKey(intent.getExtras().getLong("fieldSpecId"))){
                        progressBars.remove(intent.getExtras().getLong("fieldSpecId"));
                    }
                }
                if(intent.hasExtra("localId")){
                    // A missing extra gives 0, which is then looked up like any other id.
                    Long localId = intent.getLongExtra("localId", 0L);
                    MediaValue mediaValue = formFileRepository.getFormFileById(localId);
                    List<MediaValue> mediaValueList = formFileRepository.getPendingDownloadsForForm();
                    // Any download still pending for the form ends handling here, so the finish
                    // and reload steps below run only after the last download completes.
                    if(mediaValueList != null && mediaValueList.size() > 0){
                        return;
                    }
                    // A form file whose media id is 123 dismisses the dialog and finishes editing.
                    // This check runs before the form-id checks and ends handling.
                    if(mediaValue != null && mediaValue.getMediaId().longValue() == 123L){

                        dismissDialog();
                        finishEditing();
                        return;
                    }
                    if(mediaValue != null && AppUtils.isSameId(mediaValue.getMediaId(), localFormId)){
                        reloadFormAfterDelay();
                        return;
                    }
                    // The same localId is looked up again in the section file store when the form
                    // file store gave no match for the current form.
                    MediaValue sectionMediaValue =  sectionFileStore.findById(localId);
                    if(sectionMediaValue != null && AppUtils.isSameId(sectionMediaValue.getMediaId(), localFormId)){
                        reloadFormAfterDelay();
                        return;
                    }

                }

            }
        }
    }

    /**
     * Fetches and caches form details off the UI thread. onPreExecute shows the loading dialog and
     * onPostExecute dismisses it.
     */
    private class FormDetailsTask extends AsyncTask<String, Integer, Long> {

        /**
         * Makes any repeated doInBackground call on the same task return null at once.
         */
        boolean started = false;

        public FormDetailsTask(Bundle arguments) {
        }

        /**
         * Builds base URL + "service/form/details/{employeeId}/{remoteFormId}". The
         * isActionForm=true query parameter is added only for action forms, then auth parameters
         * are appended. Example: employee "7", form 42, action form gives
         * ".../service/form/details/7/42?isActionForm=true" followed by the auth parameters.
         */
        private String buildFormDetailsUrl(long remoteFormId, boolean isActionForm) {
            final Uri.Builder uriBuilder = Uri.parse(AdvancedFormActivity.this.getString(R.string.server_base_url)).buildUpon()
                    .appendEncodedPath("service/form/details/" + preferences.getString("employeeId") + "/" + remoteFormId);
            if (isActionForm) {
                uriBuilder.appendQueryParameter("isActionForm", "" + isActionForm);
            }
            AppUtils.appendAuthParams(getApplicationContext(), uriBuilder, true);
            return uriBuilder.build().toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            String message = "";
            if (started) {
                return null;
            }
            started = true;

            try {
                FormRepository formDao = FormRepository.getInstance(getApplicationContext());
                WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(getApplicationContext());
                Form form = null;
                // A null or zero local id stops the task before any lookup or network call.
                if (localFormId != null && localFormId != 0){
                    form = formDao.getForm(localFormId);
                } else {
                    return null;
                }

                // Together with the next check, a fetch happens only when the form exists, has a
                // remote id, and its cached flag is exactly true.
                if (form == null || form.getRemoteId() == null || form.getCached() != null && !form.getCached()) {
                    return null;
                }

                if (form.getCached() == null) {
                    return null;
                }

                Long workId = workStatusHistoryDao.getLocalWorkIdByFormId(localFormId);
                if (form.getRemoteId() != null) {
                    activityId = form.getRemoteId();
                }

                // The form counts as an action form only when the work status history maps it to a
                // positive local work id.
                boolean isActionForm = workId != null && workId > 0;
                final String formWorkDetailsUrl = AppUtils.valueOrDefault(buildFormDetailsUrl(form.getRemoteId(), isActionForm), "");

                ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                // The URL, request body and raw response are each saved under a fixed key as the
                // request proceeds.
                apiResponseDao.saveResponse("form_details_url", formWorkDetailsUrl);

                final String formRequestJson = AppUtils.buildRequestBody(getApplicationContext());
                OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
                final RequestBody requestBody = RequestBody.create(WorkActivity.JSON_MEDIA_TYPE,
                        formRequestJson);
                final Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.post(requestBody);
                requestBuilder.url(formWorkDetailsUrl);
                final Request request = requestBuilder.build();

                apiResponseDao.saveResponse("form_details_request_json", formRequestJson);
                // A blocking call is acceptable here because doInBackground runs off the UI
                // thread.
                String jsonResponse = httpClient.newCall(request)
                        .execute().body().string();
                apiResponseDao.saveResponse("form_details_response_json", jsonResponse);

                Object json = new JSONTokener(jsonResponse)
                        .nextValue();
                // Treats the whole response as a JSON object.
                JSONObject jsonObject = (JSONObject) json;
                // Codes 7000 and 7001 are turned into a toast and stop the task before caching.
                // Any other code, or no code, falls through to caching.
                if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                    int code = jsonObject.getInt("code");
                    if (code == 7000) {
                        message = "Form not found. Please give valid form Id.";
                    } else if (code == 7001) {
                        message = "Form not accessible.";
                    }
                    if (!TextUtils.isEmpty(message)) {
                        final String messageCopy = message;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), messageCopy, Toast.LENGTH_LONG).show();
                            }
                        });
                        return null;
                    }
                }

                FormSyncParser formCache = new FormSyncParser(getApplicationContext());
                formCache.loadFormSpecs(jsonResponse, false);
                // Clearing the cached flag after saving makes the next run of this task stop at
                // the cached check instead of fetching again.
                formDao.setCached(localFormId, false);

            } catch (final MalformedURLException e) {
                // do nothing

            } catch (final IOException e) {
                // The toast is posted to the UI thread because this catch runs on the background
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
            }
            // Every path returns null, and onPostExecute does not read the result.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            // Runs after every outcome, including early returns and caught exceptions.
            dismissDialog();
            formDetailsLoaded = true;
            formContainer.removeAllViews();
            boolean isAdvancedForm = FieldSpecExtraStore.getInstance(context).hasStaticFields(formId);
            // In edit mode, when online and the form has static fields, a loading dialog is shown.
            // In every other case the form reloads after a delay.
            if (isInEditMode() && AppUtils.isOnline(context) && isAdvancedForm) {

                showProgressDialog(getString(R.string.loading));
            } else {
                reloadFormAfterDelay();
            }
            if (activityId != null) {
                // localFormId is looked up again from the remote id captured in doInBackground.
                localFormId = formRepository.getIdByRemoteId(activityId);
            }


            // The cleanup dialog is offered only in view mode, only when the launching intent
            // carries the extra, and only when the preference allows it. It appears 250 ms later
            // through the handler.
            if (!isInEditMode() && getIntent() != null && getIntent().hasExtra("can_show_from_cleanUp_dialog") && preferences.getBoolean("canShowFormCleanUpDialog", false)) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showFormCleanUpDialog();
                    }
                }, 250L);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.loading));
        }
    }

    /**
     * Executes a prebuilt request and applies the JSON object it returns to formRecord at
     * formVersion. A non-cancelable progress dialog stays registered while the task runs.
     */
    private class RemoteFieldsTask extends AsyncTask<Void, Void, String> {
        private FormSpecDataSource formRecord;
        private Integer formVersion;
        private Request request;
        private ProgressDialog progressDialog;

        public RemoteFieldsTask(FormSpecDataSource formRecord, Integer formVersion, Request request) {
            this.formRecord = formRecord;
            this.formVersion = formVersion;
            this.request = request;
            progressDialog = new ProgressDialog(AdvancedFormActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            getContext();
            OkHttpClient httpClient = AppUtils.getHttpClient(AdvancedFormActivity.this);
            try {
                // On IOException the stack trace is logged, a toast is requested and null is
                // returned, which makes onPostExecute skip parsing.
                return httpClient.newCall(request).execute().body()
                        .string();
            } catch (IOException e) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));

                AppUtils.logError(writer.toString());
                AppUtils.showToast(AdvancedFormActivity.this, "Could not fetch remote fields. Please check your network connection.", Toast.LENGTH_LONG);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String jsonString) {
            if (jsonString != null) {
                JSONTokener jsonTokener = new JSONTokener(jsonString);
                Object json;
                try {
                    json = jsonTokener.nextValue();
                } catch (JSONException e) {
                    Toast.makeText(AdvancedFormActivity.this, "Received unexpected response from remote data source. Please try again or contact support.", Toast.LENGTH_LONG).show();
                    // Each early return dismisses and unregisters the dialog itself, because the
                    // shared dismissal at the end of the method is skipped.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        unregisterDialog(progressDialog);
                    }
                    return;
                }
                if (json instanceof JSONObject) {
                    // Only a top-level JSON object is applied. Arrays and other values get the
                    // toast below.
                    applyRemoteValues(formRecord, formVersion, (JSONObject) json, null);
                } else {
                    Toast.makeText(AdvancedFormActivity.this, "Remote data source did not return JSON object. Please try again or contact support.", Toast.LENGTH_LONG).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        unregisterDialog(progressDialog);
                    }
                    return;
                }
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                unregisterDialog(progressDialog);
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Fetching remote fields...");
            // The dialog is registered before it is shown and unregistered whenever it is
            // dismissed.
            registerDialog(progressDialog);
            progressDialog.show();
        }
    }

    /**
     * Runs a full save: onPreExecute shows the dialog, doInBackground writes to the database, and
     * onPostExecute navigates and updates the status; autoSave changes the write and suppresses
     * navigation and the status update. A failed write shows its message and does neither.
     */
    private class SaveFormTask extends AsyncTask<Void, Void, String> {
        private boolean autoSave;
        private LocationRecord locationRecord;
        private ArrayList<NeighboringCellInfoDto> cellInfos;
        private ProgressDialog progressDialog;

        /**
         * The dialog is made non-cancelable so the user cannot dismiss it while the save is still
         * running.
         */
        public SaveFormTask(boolean autoSave, LocationRecord locationRecord, ArrayList<NeighboringCellInfoDto> cellInfos) {
            this.autoSave = autoSave;
            this.locationRecord = locationRecord;
            this.cellInfos = cellInfos;
            this.progressDialog = new ProgressDialog(AdvancedFormActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The transaction database is kept in the outer field so onPostExecute can reuse
                // it.
                dbTransaction = DatabaseManager.getInstance(getApplicationContext()).getTransactionDatabase();
                if (locationRecord != null) {
                    // The location is linked to the local form id and given a sync status before
                    // the upsert; an auto-save also marks it dirty.
                    locationRecord.setSyncStatus(4);
                    locationRecord.setFormId(localFormId);
                    LocationsDao locationRecordDao = LocationsDao.getInstance(getApplicationContext());
                    if (autoSave) {
                        locationRecord.setDirty(true);
                    }
                    locationRecordDao.upsertLocation(dbTransaction, locationRecord);
                    // The id is read after the upsert, and each cell row gets it only when it is
                    // non-null; otherwise the row is inserted without a location link.
                    Long locationId = locationRecord.getId();
                    if (cellInfos != null) {
                        NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                        for (NeighboringCellInfoDto neighboringCellInfoDto : cellInfos) {
                            if (locationId != null) {
                                neighboringCellInfoDto.setLocationId(locationId);
                            }
                            neighboringCellInfoDao.insert(dbTransaction, neighboringCellInfoDto);
                        }
                    }
                }
                // The form record is saved first, and onFormSaved then runs on the same
                // transaction.
                saveFormRecord(autoSave, locationRecord);
                onFormSaved(dbTransaction, autoSave);

                // Database logging is switched on only around this one debug entry, which records
                // whether a workflow save will follow.
                appSettings.setSetting("dbLoggingEnabled", "true");
                EffortApplication.logDebug("mSaveWorkFlowAfterSave", "" + imageChanged);
                appSettings.setSetting("dbLoggingEnabled", "false");
                if (imageChanged) {
                    saveToWorkflow(dbTransaction);
                }
                // The commit is made only while a transaction is still open, marking it successful
                // before ending it.
                if (dbTransaction.inTransaction()) {
                    dbTransaction.setTransactionSuccessful();
                    dbTransaction.endTransaction();
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                AppUtils.logError(errors.toString());
                // A failed save ends its transaction without marking it successful, and its
                // message goes to onPostExecute.
                if (dbTransaction != null && dbTransaction.inTransaction()) {
                    dbTransaction.endTransaction();
                }
                return formLabel + " fields data missing, please try again.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                unregisterDialog(progressDialog);
            }
            // A failed save shows its message and stays on the form.
            if (s != null) {
                Toast.makeText(AdvancedFormActivity.this, s, Toast.LENGTH_LONG).show();
                return;
            }
            SettingsStore appSettings = SettingsStore.getInstance(getApplicationContext());

            // A missing "form_preview" setting defaults to "Yes", so the preview is on unless it
            // is switched off.
            Boolean formPreview = "Yes".equals(appSettings.getStringOr("form_preview", "Yes"));

            // Only forward to the preview activity if this is a new form and the user is supposed to see the preview.
            if (!imageChanged && !createdLocally && formPreview && (actionMode == FormAction.NEW_FORM || actionMode == FormAction.EDIT_FORM || actionMode == FormAction.FILL_CUSTOMER_FORM || actionMode == FormAction.FILL_CUSTOM_ENTITY_FORM) && !autoSave && !onlineForm) {
                // Reuses the launching intent so its original extras carry over, switching it to
                // VIEW mode and OPEN_FORM. For example, a manual save of an unlocked new form with
                // the preview enabled reopens the form read-only.
                Intent newIntent = getIntent();
                newIntent.setAction(Intent.ACTION_VIEW);
                newIntent.putExtra("mode", FormController.ViewMode.VIEW);
                newIntent.putExtra("action_mode", FormController.FormAction.OPEN_FORM);
                newIntent.putExtra("localFormId", localFormId);
                newIntent.putExtra("formSpecId", formId);

                if (actionMode == FormAction.FILL_CHECK_IN_FORM) {
                    newIntent.putExtra("entity", checkInEntity);
                    newIntent.putExtra("checkInReason", checkInReason);
                    newIntent.putExtra("isForceCheckIn", isForceCheckIn);
                    newIntent.putExtra("location", location);
                    newIntent.putExtra("action", action);
                    newIntent.putExtra("action_mode", checkInActionMode);
                    newIntent.putExtra("formSpecId", checkInFormSpecId);
                }
                // The route-plan flag is always written, true for customer forms or when opened
                // from a route plan, so the preview never inherits a stale value from the reused
                // intent.
                if (actionMode == FormAction.FILL_CUSTOMER_FORM || isFromRoutePlan) {
                    newIntent.putExtra("is_from_route_plan_activities", true);
                } else {
                    newIntent.putExtra("is_from_route_plan_activities", false);
                }

                if (preferences.getBoolean("canShowFormCleanUpDialog", false)) {
                    newIntent.putExtra("can_show_from_cleanUp_dialog", true);
                }
                // This editor closes and the same activity restarts as the viewer with the
                // modified intent.
                finish();
                startActivity(newIntent);
            }
            // Otherwise pass the saved form back to the calling activity.
            else if (!createdLocally) {
                // Optional identifiers are added only when they are non-null, so the caller sees
                // absent extras rather than nulls.
                Intent data = new Intent();
                data.putExtra("localFormId", localFormId);
                data.putExtra("action_mode", actionMode);
                if (localWorkId != null) {
                    data.putExtra("localWorkId", localWorkId);
                }
                if (actionSpecId2 != null) {
                    data.putExtra("action_spec_id", actionSpecId2);
                }
                if (localAssignedRouteId != null) {
                    data.putExtra("local_assigned_route_id", localAssignedRouteId);
                }
                if (activityId2 != null) {
                    data.putExtra("activity_id", activityId2);
                }
                if (jobStateId != null) {
                    data.putExtra("job_state_id", jobStateId);
                }
                if (locationRecord != null) {
                    data.putExtra("location_details", locationRecord);
                }
                // Check-in forms also carry the entity, reason, force flag, location and action
                // back, and override action_mode and formSpecId with the check-in values.
                if (actionMode == FormAction.FILL_CHECK_IN_FORM) {
                    data.putExtra("entity", checkInEntity);
                    data.putExtra("checkInReason", checkInReason);
                    data.putExtra("isForceCheckIn", isForceCheckIn);
                    data.putExtra("location", location);
                    data.putExtra("action", action);
                    data.putExtra("action_mode", checkInActionMode);
                    data.putExtra("formSpecId", checkInFormSpecId);
                }
                data.putExtra("has_edited_existing_form", hasEditedExistingForm);
                setResult(Activity.RESULT_OK, data);
            }

            // The status update is skipped for auto-filled forms and auto-saves. Only the first
            // matching case runs: a saved form not active for the employee passes (true, false,
            // false), an active draft passes (false, false, true), and an active prompt passes
            // (false, true, false).
            if (!isFromApproval && !autoSave) {
                if (AppUtils.isFormSaved(formSubmissionInstanceConfigDao, formUuid) && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formUuid), appSettings.getEmployeeId())) {
                    AppUtils.updateFormSubmissionStatus(dbTransaction, preferences, employeeDao, formSubmissionInstanceConfigDao, formSubmissionStatusDao, formSubmissionDependencyDao,
                            referenceFormInstanceSubmissionDao, referenceSubmission, formUuid, localFormId, true, false, false);
                } else if (AppUtils.isFormDraft(formSubmissionInstanceConfigDao, formUuid) && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(formUuid)), appSettings.getEmployeeId())) {
                    AppUtils.updateFormSubmissionStatus(dbTransaction, preferences, employeeDao, formSubmissionInstanceConfigDao, formSubmissionStatusDao, formSubmissionDependencyDao,
                            referenceFormInstanceSubmissionDao, referenceSubmission, formUuid, localFormId, false, false, true);
                } else if (AppUtils.isPromptField(formSubmissionDependencyDao, formUuid) && formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formUuid), appSettings.getEmployeeId())) {
                    AppUtils.updateFormSubmissionStatus(dbTransaction, preferences, employeeDao, formSubmissionInstanceConfigDao, formSubmissionStatusDao, formSubmissionDependencyDao,
                            referenceFormInstanceSubmissionDao, referenceSubmission, formUuid, localFormId, false, true, false);
                }
            }
            // Called on every saved path, after navigation and the status update, with only the
            // auto-save flag.
            afterFormSaved(autoSave);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is registered with the activity before it is shown.
            progressDialog.setMessage("Saving form please wait...");
            registerDialog(progressDialog);
            progressDialog.show();
        }
    }
}
