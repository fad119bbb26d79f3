/*
 * Runs a data-entry form screen whose field values live as FormItem rows in a local SQLite
 * database, so that each picker, focus or selection callback looks up its item by view id, writes
 * the new value and calls evaluateForm. onResume registers the download, download-progress,
 * download-complete and sync-done receivers, and onPause unregisters the same set, so the two must
 * stay paired. Menu actions drive printing (a local printer template or a server-built PDF fetched
 * through DownloadManager), saving while a sync may be running, discarding, favouriting and
 * workflow steps. buildPrintOutput turns a text template with section markup into byte sections
 * for the printer.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FieldOptionStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.model.FieldData;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.siemens.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class AdvancedFormActivity extends BaseActivity implements FormController,
		TabLayout.c_2, WorkSyncListener {

	private SQLiteDatabase database;
	private LinearLayout formContainer;
	private long formId;
	private Long localFormId;
	private SettingsStore preferences;
	private OfflineListUpdateDao fieldManager;
	/**
	 * Filled lazily by registerDialog; onDestroy dismisses whichever of these are still showing.
	 */
	private ArrayList<Dialog> dialogs;
	private Long actionSpecId2;
	private FormRepository formDao;
	private FieldsDao attachmentService;
	private FormSpecDao formSpecDao;
	private SectionSpecDao sectionSpecDao;
	private FieldOptionStore fieldOptionStore;
	private int activeTabIndex;
	private String formUuid;
	private boolean formSaved;
	private boolean isFormLocked;
	private boolean isDraft;
	private boolean draftEnabled;
	private Context context;
	private Button actionButton;
	private boolean allowEdit;
	private ProgressDialog progressDialog;
	private DownloadReceiver downloadReceiver;
	private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();
	private boolean discardPending = false;
	private boolean hasEditedExistingForm = false;
	private boolean reopenPending = false;
	List<Double> amounts = new ArrayList<Double>();

	BroadcastReceiver downloadCompleteReceiver;

	private boolean isSyncing = false;
	/**
	 * Keyed by field spec id; an entry may hold a null bar, and onDownloadProgress handles that
	 * case separately.
	 */
	HashMap<Long, ProgressBar> progressBars = new HashMap<Long, ProgressBar>();
	private String pdfFileName;

	private ProgressDialog syncWaitDialog;
	private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();

	private boolean isSaving = false;
	WorkSyncListener listener;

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
			item.setRemoteValue(DateTimeInputHelper.combineDateTime(item.getRemoteValue(), year, monthOfYear, dayOfMonth));
		}
		item.saveItem(database);

		FormField helper = ItemHelperFactory.createItemHelper(this, this,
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

		FormField helper = ItemHelperFactory.createItemHelper(this, this,
				formContainer, target);
		// Only views that belong to this item's helper are processed; a tagged view owned by
		// another helper is ignored.
		if (helper.isChildOf(view)) {
			VisibilityState state = new VisibilityState();
			state.setVisible(true);
			state.setEnabled(true);

			FormItem oldItem = target.copyLocalAndRemoteValues();
			helper.reset();
			helper.matchesFilter(state);

			if (!FormItem.isSameValue(oldItem, target)) {
				evaluateForm(target);
			}
		}

	}

	/**
	 * isDraft is cleared in onResume and set only by onTouch. Selections made without a touch,
	 * such as those raised while adapters are set up, only restyle the first child; a selection
	 * after a user touch refreshes the view and re-evaluates the form.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {

		if (!isDraft) {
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

			Long remoteInstanceId = formDao.getRemoteId(localFormId);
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
				List<FieldData> formFields = attachmentService.getFieldsByUniqueIds(localFormId, templateName);
				List<String> fields = null;
				if (formFields != null) {
					fields = new ArrayList<>();
					for (FieldData formField : formFields) {
						fields.add(attachmentService.formatFieldValue(formField, context));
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
			// it; dismissDialog is called in onPause.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Downloading, please wait...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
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
				checkInCustomerBeforeForm();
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
			SyncService.syncEnabled = true;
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
		// downloadCompleteReceiver.
		unregisterReceiver(downloadCompleteReceiver);
		dismissDialog();
		EffortApplication.activityPaused(this);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Values are reloaded after resume only when an existing form was edited, no discard is
		// pending and the screen is still in edit mode.
		if (hasEditedExistingForm && !discardPending && isInEditMode()) {
			loadFormValues();
			loadFormValues2();
		}
	}

	public void onRejectWorkflowButtonClick(View view) {
		// The reject and resubmit buttons share saveForm and differ only in the first argument, -1
		// here and 2 for resubmit.
		saveForm(-1, false);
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
				FormField helper = ItemHelperFactory.createItemHelper(this,
						this, formContainer, item);
				helper.onPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

	}

	public void onResubmitWorkflowButtonClick(View view) {
		saveForm(2, false);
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

		registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		// Clears the touch flag on every resume, so only touches made after this point make
		// spinner selections re-evaluate the form.
		isDraft = false;
		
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
			FormItem.backupFormItems(getApplicationContext(), database, outState);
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
			item.setRemoteValue(DateTimeInputHelper.combineDate(item.getRemoteValue(), hourOfDay, minute));
		}
		item.saveItem(database);

		FormField helper = ItemHelperFactory.createItemHelper(this, this,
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
		isDraft = true;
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
	HashMap<String, String> textValuesByKey = new HashMap<String, String>();
	HashMap<String, String> formattedCache = new HashMap<String, String>();

	/**
	 * Results are cached per key, so the store is queried only on the first call for each key; the
	 * stored value comes from getFieldExpression(formUuid).
	 */
	public String translate2(String fieldUniqueId) {

		if (!textValuesByKey.containsKey(fieldUniqueId)) {
			textValuesByKey.put(fieldUniqueId, fieldOptionStore.getFieldExpression(formUuid));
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

				FormItem formItem = FormItem.findItemByFieldSpecId(fieldSpecId, database);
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

	HashMap<String, String> defaultsByKey = new HashMap<String, String>();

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
	public void showItemMenu(final FormItem item) {

		Integer imageSource = item.getFieldSpec(this).getImageSource();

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
		
		List<AppUtils.PrintSection> printSections = new ArrayList<AppUtils.PrintSection>();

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
				printSections.add(new AppUtils.PrintSection(null, text, true));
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
						Element body=Jsoup.a(header);
						boolean skipInlineSection;
						// The flag ends true only when the first check on the parsed header passes
						// and the value read from it equals yes, ignoring case; a skipped section
						// is still printed when exportMatchingForm returns true.
						if(body.i0("body").get(0).p().get(0).f().u("skip")){
							if("yes".equalsIgnoreCase(body.i0("body").get(0).p().get(0).f().s("skip")))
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
								this.writeFormsToStream(fields.toString(), nameStr.toString(), outputStream, true);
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
						Element body=Jsoup.a(header);
						if(body.i0("body").get(0).p().get(0).f().u("skip")){
							if("yes".equalsIgnoreCase(body.i0("body").get(0).p().get(0).f().s("skip")))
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
							writeText(sectionBuffer.toString(), outputStream);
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
				printSections.add(new AppUtils.PrintSection(printBytes, null, false));
				
			} catch (IOException e) {

				Toast.makeText(this, "Could not print form.", Toast.LENGTH_LONG)
						.show();
			}

		}

		// printBytes holds the bytes of the last non-image entry processed, or null when there was
		// none.
		sendToPrinter(lineItemTemplate, printSections, printBytes);

	}

	private HashMap<Integer, Long> fieldSpecIds;
	
	@Override
	public boolean isLoading() {
		// Loading is reported from the form-locked flag.
		return isFormLocked;
	}
	
	/**
	 * Reacts only to download_progress intents that carry a percentage; a missing fieldSpecId
	 * extra reads as 0, which onDownloadProgress ignores unless a bar is registered under that id.
	 */
	public class DownloadProgressReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("download_progress")){
				if(intent.hasExtra("percentage"))
					onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
			}
		}
	}

}
