/*
 * Builds and refreshes the input controls for a search form's fields: a location picker, a lookup
 * button, a multi-select button, a form button, a list of picked entities, and image or signature
 * button rows. Each add method creates views, attaches them to a parent layout and stores them on
 * the FormField2 through setView and setSubView. The matching refresh method later reads them back
 * from field.getView() to set text, enabled state and colors from the mode and the field's flags.
 * A click records the field as activeField along with a sub view id, then starts another activity
 * with a request code, so a later refresh can give focus back to the tapped control. Filtered
 * option lists are cached in cachedFilteringResults, keyed by selector.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.StringListHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity acts as its own listener for focus changes, clicks, tab events and date or time
 * picker results, so the views it builds are handed this same instance.
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class AdvancedWorkSearchActivity extends BaseActivity
		implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2,
		View.OnClickListener, DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {

	String actionableFilter;

	int currentMode;

	private View focusedView;

	// Paired with visibility dependencies: when true, location text boxes of fields that other
	// fields' visibility depends on get this activity as focus listener.
	boolean extraFieldsEnabled;

	private ProgressDialog progressDialog;

	// Paired with filtering dependencies: when true, location text boxes of fields that other
	// fields are filtered by get this activity as focus listener.
	boolean focusRequiredFields;

	Handler handler;

	private LinearLayout fieldsLayout;

	private Button actionButton;

	// Option lists from loadFilteredItems, keyed by the field selector, or by the selector plus
	// "[instanceId]" for section fields. Each entry's title holds the filter key it was built
	// from, so a changed key forces a reload.
	HashMap<String, StringListHolder> cachedFilteringResults;

	private View selectedView;

	LinearLayout.LayoutParams buttonLayoutParams;

	private ArrayList<FormField2> fields;

	LinearLayout.LayoutParams rowParams;

	private SettingsStore preferences;

	private AutoFillMappingStore autoFillMappingStore;

	private FieldValueSpecDao dependencyHelper;

	SectionFieldStore sectionFieldStore;

	private CustomerRepository customerLookup;

	private EntityDao dateTimeFormatter;

	private boolean hasFieldMappingCriteriaEnabled;

	private SimpleDateFormat dateFormat;

	private SectionFieldValueStore sectionFieldValueStore;

	// Field the user last acted on; the refresh methods compare each field with it to restore
	// focus on its recorded sub view.
	FormField2 activeField;

	Context appContext;

	Set<Long> selectedIds = new HashSet<Long>();

	private int selectedIndex = -1;

	int currentSectionIndex = 0;

	// Ids of the sub view within a field's controls that the user last acted on
	private Integer PRIMARY_VIEW = 1;

	// In the image controls these ids select the view, delete, capture and pick buttons in that
	// order. The location picker uses PRIMARY_VIEW for its text box and VIEW_USER_CHOICE for its
	// button.
	private Integer DEFAULT_GROUP = 2;

	private Integer VIEW_TAPPED = 3;

	private Integer VIEW_USER_CHOICE = 4;

	// Tags why a reload is requested; the value is passed to reloadFields and refreshFieldViews.
	enum RefreshSource {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

	// Builds a vertical layout with a coordinate text box above a pick button, adds it to
	// parentLayout and stores it as the field's view. refreshLocationPicker later finds both
	// children by their ids, so those ids must stay set.
	void addLocationPicker(final FormField2 field,
			LinearLayout parentLayout) {

		final EditText latLongText = new EditText(this);

		latLongText.setId(in.dorsanex.siemens.R.id.pick_location_edittext);

		final Button pickButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		// Removes the default button background, leaving only text in the primary color.
		pickButton.setBackgroundResource(0);
		pickButton.setTextColor(getPrimaryColor());

		latLongText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		pickButton.setId(in.dorsanex.siemens.R.id.pick_location_button);
		pickButton.setText(in.dorsanex.siemens.R.string.pick_a_location);
		pickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Records the field and the tapped button so a later refresh can give focus back
				// to this button instead of the text box.
				field.setSubViewId(VIEW_USER_CHOICE);
				field.setSubView(pickButton);

				activeField = field;
				reloadAfterSave(field);

				Intent i = new Intent(AdvancedWorkSearchActivity.this,
						LocationPickerFromMapActivity.class);
				// If either coordinate part is not a number, parseDouble throws before
				// startActivityForResult runs, so the map picker does not open.
				try {
					// Prefills the map only when the remote value contains a comma, e.g.
					// "12.5,77.6" sends latitude 12.5 and longitude 77.6. A value without a comma
					// opens the picker with no start point.
					if (!TextUtils.isEmpty(field.getRemoteValue())) {
						if (field.getRemoteValue().indexOf(",") != -1) {
							String str[] = field.getRemoteValue().split(",");
							i.putExtra("latitude", Double.parseDouble(str[0]));
							i.putExtra("longitude",
									Double.parseDouble(str[1]));
						}
					}
					// Request code 7 marks the result as a picked location.
					startActivityForResult(i, 7);
				} catch (NumberFormatException e) {
				}
			}
		});

		LinearLayout bll = new LinearLayout(this);
		bll.setOrientation(LinearLayout.VERTICAL);
		bll.addView(latLongText, rowParams);
		bll.addView(pickButton, rowParams);
		parentLayout.addView(bll, rowParams);

		// Registers this activity as focus listener when another field is filtered by this one, or
		// shown depending on it, and the matching flag is on.
		if ((focusRequiredFields && field
				.isFilteringOfOtherFieldsDependsOnThis())
				|| (extraFieldsEnabled && field
						.isVisibilityOfOtherFieldsDependsOnThis())) {
			latLongText.setOnFocusChangeListener(this);
		}

		// Only a first build makes the text box the default sub view; a sub view already chosen by
		// a click is kept.
		if (field.getSubView() == null) {
			field.setSubViewId(PRIMARY_VIEW);
			field.setSubView(latLongText);
		}

		field.setView(bll);
		latLongText.setTag(field);
		// Focus changes on the text box can read the field back from the tag set on the line
		// above.
		latLongText.setOnFocusChangeListener(this);
		AppUtils.decorateFieldView(parentLayout, latLongText, appContext);
	}

	// Updates a lookup field's button. A field hidden by criteria loses its values. Otherwise the
	// allowed options are loaded, for lArraySize 1 as a plain field or for 2 as a section field at
	// sectionPosition, and a value not among them is cleared. The label and enabled state are set
	// last.
	void refreshLookupButton(FormField2 field, int mode,
			String currentValue, int lArraySize, int sectionPosition) {
		Button cBtn = (Button) field.getView();
		// A hidden field shows the prompt "Pick <label>" because currentValue is emptied here.
		if (field.isItVisibleByCriteria() == false) {
			field.setLocalValue(null);
			field.setRemoteValue(null);
			currentValue = "";
		} else {
			List<String> options = new ArrayList<String>();
			if (lArraySize == 1) {
				ArrayList<FilterCriteria> args = (ArrayList<FilterCriteria>) populateOptionValues(
						field, 1, null);
				// The key is built from the filter criteria and the type extra id; it is compared
				// with the cached entry's title to detect a change.
				String key = dateTimeFormatter.buildFilterKey(args, "",
						Long.parseLong(field.getTypeExtra()));
				StringListHolder cacheItem = cachedFilteringResults.get(field
						.getSelector());
				// A cached list is dropped when isWithinAnyBound rejects the current local value,
				// parsed as an id, against its items.
				if (!TextUtils.isEmpty(field.getLocalValue())) {
					if (cacheItem == null
							|| !isWithinAnyBound(
									cacheItem.getItems(),
									Long.parseLong(field.getLocalValue()))) {
						cacheItem = null;
					}
				}
				// Reloads when nothing is cached or the cached title differs from the key,
				// ignoring case, e.g. after a parent filter value changed.
				if (cacheItem == null
						|| (cacheItem != null && !key
								.equalsIgnoreCase(cacheItem.getTitle()))) {

					cacheItem = dateTimeFormatter.loadFilteredItems(
							key, Long.parseLong(field.getTypeExtra()));
				}
				cacheItem.handleInput(field.getSelector());
				cachedFilteringResults.put(field.getSelector(), cacheItem);
				options = cacheItem.getItems();
			} else if (lArraySize == 2) {

				String selector = "";
				// Section fields keep a cache entry per instance. A field with no value yet uses
				// "[-1]", e.g. selector "S1" becomes "S1[-1]"; otherwise the section instance id
				// is appended, e.g. "S1[42]".
				if (field.getLocalValue() == null
						&& field.getRemoteValue() == null) {
					selector = field.getSelector() + "[-1]";
				} else {
					selector = field.getSelector() + "["
							+ ((SectionViewField) field).getSectionInstanceId()
							+ "]";
				}
				ArrayList<FilterCriteria> args = (ArrayList<FilterCriteria>) populateOptionValues(
						field, 2, sectionPosition);
				String key = dateTimeFormatter.buildFilterKey(args, "",
						Long.parseLong(field.getTypeExtra()));
				StringListHolder cacheItem = cachedFilteringResults
						.get(selector);

				// Drop a cached result that no longer holds the current value
				if (!TextUtils.isEmpty(field.getLocalValue())) {
					if (cacheItem == null
							|| !isWithinAnyBound(
									cacheItem.getItems(),
									Long.parseLong(field.getLocalValue()))) {
						cacheItem = null;
					}
				}

				if (cacheItem == null
						|| (cacheItem != null && !key
								.equalsIgnoreCase(cacheItem.getTitle()))) {

					cacheItem = dateTimeFormatter.loadFilteredItems(
							key, Long.parseLong(field.getTypeExtra()));
				}
				cacheItem.handleInput(selector);
				cachedFilteringResults.put(selector, cacheItem);
				options = cacheItem.getItems();
			}

			// With null options, or more than one option, a local value not found among them is
			// cleared. A single option leaves the value as it is.
			if (options == null || options.size() > 1) {
				if (AppUtils.indexOfValue(options,
						field.getLocalValue()) == -1) {
					field.setLocalValue(null);
					field.setRemoteValue(null);
					currentValue = "";
				}
			}
		}

		if (TextUtils.isEmpty(currentValue)) {
			cBtn.setText("Pick " + field.getLabel());
		} else {
			cBtn.setText(currentValue);
		}
		// The button is disabled when the field is marked not editable (0), the mode is 2, or the
		// field's remote flag is 1. The same rule recurs in the other refresh methods.
		if ((field.getEditable() != null && field.getEditable() == 0)
				|| mode == 2
				|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {
			cBtn.setEnabled(false);
		} else {
			cBtn.setEnabled(true);
		}
		cBtn.setTextColor(field.getColor());
	}

	// Builds a button that opens a multi-choice picker. fieldTypeId 1 reads options through the
	// field value spec DAO and 2 through the customer repository; any other id leaves the list
	// empty.
	void addMultiSelectButton(final FormField2 field,
			LinearLayout parentLayout, final int fieldTypeId) {
		final Button pickButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);
		pickButton.setTextColor(getPrimaryColor());
		List<String> items = new ArrayList<String>();
		if (fieldTypeId == 1) {
			if (field.getRequired()) {
				items = dependencyHelper.getValuesByFieldSpec(field
						.getFieldSpecId());
			} else {
				items = dependencyHelper.getValuesByFieldSpec(field
						.getFieldSpecId());
			}
		} else if (fieldTypeId == 2) {
			if (field.getRequired()) {
				items = customerLookup.getValuesByFieldSpec(field
						.getFieldSpecId());
			} else {
				items = customerLookup.getValuesByFieldSpec(field
						.getFieldSpecId());
			}
		}

		// Options are copied into an array with a parallel checks array, so checks[i] marks
		// allItems[i].
		final String allItems[];
		final int noOfItems = items.size();
		allItems = (items.toArray(new String[items.size()]));
		final boolean[] checks = new boolean[noOfItems];

		// Pre-checks the stored selection. The remote value is a comma list of ids; spaces are
		// removed, and each id is mapped to its display text and checked when found among the
		// options, e.g. "3, 7" checks the items whose ids are 3 and 7.
		if (!TextUtils.isEmpty(field.getRemoteValue())) {
			String values = field.getRemoteValue();

			if (!TextUtils.isEmpty(values)) {
				values = values.replace(" ", "");
				if (!TextUtils.isEmpty(values)) {
					String valuesArr[] = values.split(",");
					if (valuesArr != null) {
						for (int i = 0; i < valuesArr.length; i++) {

							valuesArr[i] = valuesArr[i].trim();

							if (fieldTypeId == 1) {
								valuesArr[i] = dependencyHelper
										.getValueById(Long
												.parseLong(valuesArr[i]));
							} else if (fieldTypeId == 2) {
								valuesArr[i] = customerLookup
										.getValue(Long.parseLong(valuesArr[i]));
							}

							// An id whose text is not among the options is ignored. If two options
							// share a text, only the first is checked, because indexOf finds the
							// first match.
							if (items.contains(valuesArr[i])) {
								checks[items.indexOf(valuesArr[i])] = true;
							}

						}
					}
				}
			}
		}

		View.OnClickListener lis = new PickerClickListener(AdvancedWorkSearchActivity.this, field, allItems, checks, pickButton);

		pickButton.setOnClickListener(lis);
		parentLayout.addView(pickButton, rowParams);
		field.setView(pickButton);
		AppUtils.decorateFieldView(parentLayout, pickButton, appContext);
	}

	// Shows the current value, or a prompt built from the label_form_singular setting lowercased,
	// with "Form" as default, e.g. "Pick a form".
	void refreshFormButton(FormField2 field, int mode,
			String currentValue) {

		Button cBtn = (Button) field.getView();
		if (TextUtils.isEmpty(currentValue)) {
			cBtn.setText("Pick a "
					+ preferences.getHtmlString("label_form_singular", "Form")
							.toLowerCase());
		} else {
			cBtn.setText(currentValue);
		}

		if ((field.getEditable() != null && field.getEditable() == 0)
				|| mode == 2
				|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {
			cBtn.setEnabled(false);
		} else {
			cBtn.setEnabled(true);
		}
		cBtn.setTextColor(field.getColor());
	}

	// Builds the list of selected entities, one row with a name and an X per id in the local
	// value, above a pick button. The list layout becomes the field's view and the button its sub
	// view.
	void addMultiListPicker(final FormField2 field,
			LinearLayout parentLayout) {

		final LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final Button pickButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);

		String selValues = field.getLocalValue();

		// The local value may be bracketed, e.g. "[4, 9]" gives ids "4" and "9" once the brackets
		// are stripped and each part is trimmed.
		if (!TextUtils.isEmpty(selValues)) {
			selValues = selValues.replace("[", "");
			selValues = selValues.replace("]", "");
			selValues = selValues.trim();
			final String selValuesIds[] = selValues.split(",");
			if (selValuesIds != null && selValuesIds.length > 0) {
				for (int x = 0; x < selValuesIds.length; x++) {

					selValuesIds[x] = selValuesIds[x].trim();

					LinearLayout ll1 = new LinearLayout(this);
					ll1.setOrientation(LinearLayout.HORIZONTAL);

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					lp.leftMargin = 0;
					lp.rightMargin = 0;
					lp.topMargin = 0;
					lp.bottomMargin = 0;
					TextView t = new TextView(this);
					t.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					t.setPadding(0, 10, 0, 5);
					t.setText(dateTimeFormatter.getEntityName(Long.parseLong(selValuesIds[x])));
					ll1.addView(t, lp);

					lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = 6;
					lp.rightMargin = 0;
					lp.topMargin = 0;
					lp.bottomMargin = 0;
					TextView delete = new TextView(this);
					delete.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					delete.setPadding(0, 10, 0, 5);
					delete.setText(" X ");
					// Each X keeps its own id in a tag, so the click handler knows which entry to
					// remove.
					delete.setTag(in.dorsanex.siemens.R.id.delete_list_item, selValuesIds[x]);
					delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String id = (String) v.getTag(in.dorsanex.siemens.R.id.delete_list_item);
							// Re-reads the local value at click time rather than the value the row
							// was built from, removes the tapped id, then reloads all fields so
							// the list is rebuilt without it.
							String selValues = field.getLocalValue();
							if (!TextUtils.isEmpty(selValues)
									&& !TextUtils.isEmpty(id)) {
								String selValuesIds[] = selValues.split(",");
								selValues = AppUtils.removeValue(
										selValuesIds, id);
								field.setLocalValue(selValues);
							}
							activeField = field;
							reloadFields(RefreshSource.FromNormal);
						}
					});
					ll1.addView(delete, lp);

					ll.addView(ll1, buttonLayoutParams);
					AppUtils.styleListLayout(this, ll);
				}
				ll.setBackgroundColor(getResources().getColor(in.dorsanex.siemens.R.color.light_grey));
			}
		}

		pickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activeField = field;
				reloadAfterSave(field);
				// Collects ids to preselect: the local value with spaces removed, or else the
				// remote value's ids mapped through findEntityId, keeping an id as it is when no
				// mapping is found. With neither value, ids stays null.
				String ids[] = null;
				if (!TextUtils.isEmpty(field.getLocalValue())) {

					String selValues = field.getLocalValue();

					if (!TextUtils.isEmpty(selValues)) {
						ids = selValues.replaceAll(" ", "").split(",");
					}
				} else if (!TextUtils.isEmpty(field.getRemoteValue())) {
					String selValues = field.getRemoteValue();
					if (!TextUtils.isEmpty(selValues)) {
						selValues.replace(" ", "");
						ids = selValues.split(",");
						for (int x = 0; x < ids.length; x++) {
							ids[x] = ids[x].trim();
							Long lId = dateTimeFormatter.findEntityId(
									Long.parseLong(ids[x]));
							if (lId != null) {
								ids[x] = lId + "";
							}
						}
					}
				}
				Intent intent = new Intent(AdvancedWorkSearchActivity.this,
						EntitiesForMultiListActivity.class);
				// Opens the entity picker in pick mode for the entity type id held in the type
				// extra, with request code 9.
				intent.setAction("pick");
				intent.putExtra("ids", ids);
				intent.putExtra(
						"_id",
						Long.parseLong(field.getTypeExtra()));
				startActivityForResult(intent, 9);
			}
		});

		parentLayout.addView(ll, rowParams);
		parentLayout.addView(pickButton, rowParams);
		field.setView(ll);
		field.setColor(getPrimaryColor());
		field.setSubView(pickButton);
		pickButton.setText("Click to pick " + field.getLabel());
	}

	// Shows the view and delete row only when the field has a file path or a media id. View is
	// enabled only with a local path, since it opens that file.
	void refreshImageControls(FormField2 field, int mode) {

		LinearLayout viewLayout = (LinearLayout) field.getView();
		MediaValue lValue = field.getFile();

		LinearLayout editControls = (LinearLayout) viewLayout
				.findViewById(in.dorsanex.siemens.R.id.edit_controls_layout);

		Button viewButton = (Button) viewLayout
				.findViewById(in.dorsanex.siemens.R.id.view_button);
		Button deleteButton = (Button) viewLayout
				.findViewById(in.dorsanex.siemens.R.id.delete_button);
		Button captureButton = (Button) viewLayout
				.findViewById(in.dorsanex.siemens.R.id.capture_button);
		Button pickButton = (Button) viewLayout
				.findViewById(in.dorsanex.siemens.R.id.pick_button);

		if (lValue == null
				|| (TextUtils.isEmpty(lValue.getFilePath()) && lValue
						.getMediaId() == null)) {
			editControls.setVisibility(View.GONE);

		} else {

			editControls.setVisibility(View.VISIBLE);
			viewButton.setEnabled(!TextUtils.isEmpty(lValue.getFilePath()));
			// Let us set the buttons based on whether user can
			// modify, delete, add etc

			if ((field.getEditable() != null && field.getEditable() == 0)
					|| mode == 2
					|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {

				deleteButton.setEnabled(false);

			} else {
				deleteButton.setEnabled(true);
			}

			editControls.setVisibility(View.VISIBLE);
		}

		// Let us set the buttons based on whether user can
		// modify, delete, add etc

		if ((field.getEditable() != null && field.getEditable() == 0)
				|| mode == 2
				|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {
			captureButton.setEnabled(false);
			pickButton.setEnabled(false);
		} else {
			captureButton.setEnabled(true);
			pickButton.setEnabled(true);
		}
		// Gallery pick stays disabled when the pickFromGallary setting is false, even for editable
		// fields; the setting defaults to true.
		boolean pickFromGallary = preferences.getBoolean(
				"pickFromGallary", true);
		if (!pickFromGallary) {
			pickButton.setEnabled(false);
		}

		viewButton.setTextColor(field.getColor());
		deleteButton.setTextColor(field.getColor());
		captureButton.setTextColor(field.getColor());
		pickButton.setTextColor(field.getColor());

		// This shall give the focus back to current field
		if (activeField != null && field.equals(activeField)
				&& activeField.getSubView() != null
				&& activeField.getSubViewId() != null) {
			// Maps the recorded sub view id back to the newly found button, e.g. id 3 after a
			// capture tap points focus at the capture button.
			if (activeField.getSubViewId() == PRIMARY_VIEW) {
				activeField.setSubView(viewButton);
				field.setSubView(viewButton);
			} else if (activeField.getSubViewId() == DEFAULT_GROUP) {
				activeField.setSubView(deleteButton);
				field.setSubView(deleteButton);
			} else if (activeField.getSubViewId() == VIEW_TAPPED) {
				activeField.setSubView(captureButton);
				field.setSubView(captureButton);
			} else if (activeField.getSubViewId() == VIEW_USER_CHOICE) {
				activeField.setSubView(pickButton);
				field.setSubView(pickButton);
			}
			focusCurrentField();
		}
	}

	// Builds two button rows: view and delete in a row with the edit_controls_layout id, and
	// capture and pick below it. The ids set here are how refreshImageControls finds each button.
	void addImageControls2(final FormField2 field,
			LinearLayout parentLayout) {

		LinearLayout containerLL = new LinearLayout(this);
		containerLL.setOrientation(LinearLayout.VERTICAL);

		LinearLayout editableLL = new LinearLayout(this);
		editableLL.setOrientation(LinearLayout.HORIZONTAL);

		final Button viewButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Set the relevant property only if API is 14 and above
			viewButton.setAllCaps(true);
		}
		viewButton.setBackgroundResource(0);
		viewButton.setText(in.dorsanex.siemens.R.string.view_image_or_signature_form);
		viewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				field.setSubViewId(PRIMARY_VIEW);
				field.setSubView(viewButton);

				activeField = field;
				focusCurrentField();
				reloadAfterSave(field);

				MediaValue lValue = field
						.getFile();

				// Only a local file can be opened; a value holding just a media id does nothing on
				// view.
				if (!TextUtils.isEmpty(lValue.getFilePath())) {

					final Intent viewIntent = new Intent();

					viewIntent.setAction(android.content.Intent.ACTION_VIEW);

					final File file = new File(
							lValue.getFilePath());
					Uri uri = null;

					// Grant the viewer read and write access
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// From Android N a file uri cannot be handed to another app, so a
						// FileProvider uri is used with read and write access granted. Older
						// versions use the plain file uri.
						uri = FileProvider.getUriForFile(
								AdvancedWorkSearchActivity.this,
								"in.dorsanex.siemens.fileprovider", file);
						viewIntent
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
										| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(file);
					}

					// The stored mime type lets the system choose a matching viewer.
					viewIntent.setDataAndType(
							uri,
							lValue.getMimeType());
					startActivity(viewIntent);
				}
			}
		});
		viewButton.setId(in.dorsanex.siemens.R.id.view_button);
		editableLL.addView(viewButton, createWeightedLayoutParams());

		final Button deleteButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Set the relevant property only if API is 14 and above
			deleteButton.setAllCaps(true);
		}
		deleteButton.setBackgroundResource(0);
		deleteButton.setText(in.dorsanex.siemens.R.string.delete_image_or_signature_form);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				field.setSubViewId(DEFAULT_GROUP);
				field.setSubView(deleteButton);

				activeField = field;

				MediaValue lValue = field
						.getFile();
				// The path is read before it is cleared, so the file can be deleted after the
				// field is emptied and redrawn.
				String mediaPath = lValue.getFilePath();
				lValue.setFilePath(null);
				lValue.setMediaId(null);
				refreshFieldViews(true, false,
						RefreshSource.FromNormal, false);

				// Only files under the app's media directory are deleted. When isFieldNameTaken
				// returns true for the path, the method returns early and reloadAfterSave is
				// skipped as well.
				if (!TextUtils.isEmpty(mediaPath)
						&& (mediaPath.startsWith(AppUtils
								.getMediaDirectory()))) {
					if (isFieldNameTaken(mediaPath)) {
						return;
					}
					File f = new File(mediaPath);
					boolean res = f.delete();
					if (res) {
						Toast.makeText(AdvancedWorkSearchActivity.this,
								"Deleted " + mediaPath, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(AdvancedWorkSearchActivity.this,
								"Could not delete " + mediaPath,
								Toast.LENGTH_LONG).show();
					}
				}

				reloadAfterSave(field);
			}
		});
		deleteButton.setId(in.dorsanex.siemens.R.id.delete_button);
		editableLL.addView(deleteButton, createWeightedLayoutParams());

		editableLL.setId(in.dorsanex.siemens.R.id.edit_controls_layout);

		containerLL.addView(editableLL, rowParams);

		// Add edit controls

		LinearLayout editableLL2 = new LinearLayout(this);
		editableLL2.setOrientation(LinearLayout.HORIZONTAL);

		final Button captureButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Set the relevant property only if API is 14 and above
			captureButton.setAllCaps(true);
		}
		captureButton.setBackgroundResource(0);
		captureButton.setText(in.dorsanex.siemens.R.string.capture_image_or_signature_form);
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				field.setSubViewId(VIEW_TAPPED);
				field.setSubView(captureButton);

				activeField = field;
				reloadAfterSave(field);
				// Request code 13 marks the result as a capture for this field.
				launchSignatureCapture(13);
			}
		});
		captureButton.setId(in.dorsanex.siemens.R.id.capture_button);
		editableLL2.addView(captureButton, createWeightedLayoutParams());

		final Button pickButton = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Set the relevant property only if API is 14 and above
			pickButton.setAllCaps(true);
		}
		pickButton.setBackgroundResource(0);
		pickButton.setText(in.dorsanex.siemens.R.string.pick_image_or_signature_form);
		pickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// User tapped on pick button at any given point
				field.setSubViewId(VIEW_USER_CHOICE);
				field.setSubView(pickButton);

				activeField = field;
				reloadAfterSave(field);
				// Request code 4 marks the result as a picked image for this field.
				pickSignatureImage(4);
			}
		});
		pickButton.setId(in.dorsanex.siemens.R.id.pick_button);
		editableLL2.addView(pickButton, createWeightedLayoutParams());
		containerLL.addView(editableLL2, rowParams);

		parentLayout.addView(containerLL, rowParams);

		// The outer container is the field's view; refreshImageControls looks up the buttons
		// inside it by id.
		field.setView(containerLL);

		field.setColor(getPrimaryColor());
	}

	// Refreshes the coordinate text box and button found by id inside the field's layout. The hint
	// reads Required or Optional, the text shows the given value, and both controls follow the
	// edit rule.
	void refreshLocationPicker(FormField2 field, int mode, String string) {
		LinearLayout latLongLayout = (LinearLayout) field.getView();

		EditText view = (EditText) latLongLayout
				.findViewById(in.dorsanex.siemens.R.id.pick_location_edittext);

		view.setHint(field.getRequired() ? "Required" : "Optional");
		view.setText(string);

		Button imagebutton = (Button) latLongLayout
				.findViewById(in.dorsanex.siemens.R.id.pick_location_button);

		if ((field.getEditable() != null && field.getEditable() == 0)
				|| mode == 2
				|| (field.getRemoteField() != null && field.getRemoteField() == 1)) {
			view.setEnabled(false);
			imagebutton.setEnabled(false);
		} else {
			view.setEnabled(true);
			imagebutton.setEnabled(true);
		}

		applyTextColors(field);

		view.setTextColor(field.getColor());

		// This shall give the focus back to current field
		// And also set the current field
		if (activeField != null && field.equals(activeField)
				&& activeField.getSubView() != null
				&& activeField.getSubViewId() != null) {
			// Only the text box id and the button id are mapped. Any other id keeps the old sub
			// view, but focusCurrentField still runs.
			if (activeField.getSubViewId() == PRIMARY_VIEW) {
				activeField.setSubView(view);
				field.setSubView(view);
			} else if (activeField.getSubViewId() == VIEW_USER_CHOICE) {
				activeField.setSubView(imagebutton);
				field.setSubView(imagebutton);
			}
			focusCurrentField();
		}
	}

}
