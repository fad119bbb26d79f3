/*
 * Renders a form field that holds several chosen values, stored in the item's remote value as a
 * comma-separated list of ids. Labels and ids come from FieldValueSpecDao when the item has no
 * section spec, and from SectionFieldValueStore otherwise. In edit mode the pick button opens a
 * multi-choice dialog and each row's remove button drops one id. Both paths rewrite the remote
 * value, recompute the display value with getValue, save the item and redraw through updateView,
 * which rebuilds the rows with renderItems. Clicks reach this class through the host and are
 * routed by view tag in onViewBound.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.siemens.R;

import java.util.ArrayList;

/**
 * This class defines the items field present in the form
 */

public class MultiItemField extends BaseInputHelper {

	private FieldValueSpecDao localStore;
	private SectionFieldValueStore remoteStore;

	public MultiItemField(Context context, FormController activity,
			FormItem formItem) {
		super(context, activity, formItem);
		localStore =  FieldValueSpecDao.getInstance(activity
				.getApplicationContext());
		remoteStore = SectionFieldValueStore.getInstance(activity
				.getApplicationContext());
	}

	private void removeItem(View view) {
		// renderItems puts this id tag on each remove button; a view without it is ignored.
		Long itemId = (Long) view.getTag(R.id.tag_local_object_id);
		if (itemId == null)
			return;
		if (item.isRemoteValueEmpty())
			return;

		String[] itemIds = AppUtils.splitIds(item.getRemoteValue());
		ArrayList<String> tempItemList = new ArrayList<String>();
		// Rebuilds the id list without the clicked id; for example "3, 7, 9" with id 7 gives "3,
		// 9", and any repeat of 7 is dropped as well.
		for (String currentItemId : itemIds) {
			long id = Long.parseLong(currentItemId);
			if (id != itemId) {
				tempItemList.add(String.valueOf(id));
			}
		}
		item.setRemoteValue(TextUtils.join(", ", tempItemList));
		item.setDisplayValue(getValue());
		item.saveItem(host.getDatabase());
		// The host supplies the field's current view so the rows are redrawn from the saved value.
		updateView(host.getItemView(item));
	}

	private String getItemLabel(long itemId) {
		if (item.hasNoSectionSpec())
			return localStore.getValueById(itemId);
		return remoteStore.getValue(itemId);
	}

	private Long getItemId(String label) {
		if (item.hasNoSectionSpec())
			return localStore.findValueId(item.getFieldSpecId(), label);
		return remoteStore.findIdByFieldSpecAndValue(item.getFieldSpecId(),
				label);
	}

	private void showPickerDialog() {
		final ArrayList<String> allItems;
		if (item.hasNoSectionSpec()) {
			allItems = (ArrayList<String>) localStore
					.getValuesByFieldSpec(item.getFieldSpecId());
		} else {
			allItems = (ArrayList<String>) remoteStore
					.getValuesByFieldSpec(item.getFieldSpecId());
		}

		final int n = allItems.size();

		final String[] arrItems = AppUtils.toStringArray(allItems);
		final boolean[] checkedItems = new boolean[n];

		// Stored ids are turned back into labels and matched by text; when a label appears twice,
		// indexOf only checks the first one, and a label no longer offered stays unchecked.
		if (item.hasRemoteValue()) {
			String[] selectedIdArr = AppUtils.splitIds(item.getRemoteValue());
			for (int i = 0; i < selectedIdArr.length; i++) {
				selectedIdArr[i] = getItemLabel(Long.parseLong(selectedIdArr[i]));
				if (allItems.contains(selectedIdArr[i])) {
					checkedItems[allItems.indexOf(selectedIdArr[i])] = true;
				}
			}

		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.pick_values);
		dialog.setMultiChoiceItems(arrItems, checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {

					public void onClick(DialogInterface dialogInterface, int which,
							boolean isChecked) {
						// checkedItems is shared with the OK handler, so it always holds the live
						// selection.
						checkedItems[which] = isChecked;
					}
				});

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();

				ArrayList<String> selectedItemIds = new ArrayList<String>();
				// Checked labels are looked up again to get their ids; a label with no id is
				// skipped, and the saved order follows the dialog list, not the previous value.
				for (int i = 0; i < checkedItems.length; i++) {
					if (checkedItems[i]) {
						Long id = getItemId(arrItems[i]);
						if (id != null)
							selectedItemIds.add(String.valueOf(id));
					}
				}

				// For example, ids 4 and 12 become "4, 12"; with nothing checked the remote value
				// becomes an empty string.
				String selectedItems = TextUtils.join(", ", selectedItemIds);

				item.setRemoteValue(selectedItems);
				item.setDisplayValue(getValue());
				item.saveItem(host.getDatabase());
				updateView(host.getItemView(item));
			}
		});
		AlertDialog alert = dialog.create();

		// There is no cancel button and back or an outside touch is blocked, so the dialog closes
		// only through OK, which always saves.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);

		alert.show();

	}

	private void renderItems(LinearLayout items) {
		// Cleared first so repeated updateView calls do not stack duplicate rows.
		items.removeAllViews();
		String[] itemIds = AppUtils.splitIds(item.getRemoteValue());
		FontSpecDao fontStore = FontSpecDao.getInstance(context
				.getApplicationContext());
		FontSpec fontSpec = fontStore.getFontSpec(item.getFieldFontSpecId());
		for (String currentItemId : itemIds) {
			long itemId = Long.parseLong(currentItemId);
			String itemLabel = getItemLabel(itemId);
			// This local row layout shadows the item field, which is why the field is reached as
			// this.item further down.
			LinearLayout item = new LinearLayout(context);
			item.setOrientation(LinearLayout.HORIZONTAL);
			// Width 0 with weight 1 lets the label take the remaining width and pushes the remove
			// button to the right; height -1 is MATCH_PARENT.
			LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(
					0, -1, 1.0f);

			TextView itemName = new TextView(context);
			itemName.setText(itemLabel);
			itemName.setPadding(0, 0, 0, 0);
			itemName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			itemName.setLayoutParams(itemLP);
			applyTextStyle(itemName, fontSpec);
			item.addView(itemName);

			if (host.isInEditMode()) {
				ImageButton removeItem = new ImageButton(context);
				removeItem
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				removeItem.setPadding(0, 0, 0, 0);
				removeItem.setImageDrawable(host
						.getRemoveDrawable());
				removeItem.setBackgroundColor(Color.TRANSPARENT);
				removeItem.setOnClickListener(host);
				this.item.applyViewTags(removeItem, "remove_item_button");
				removeItem.setTag(R.id.tag_local_object_id, itemId);
				item.addView(removeItem);
			}

			items.addView(item);
		}
	}

	@Override
	public String getValue() {
		String value = null;
		// Returns null when there is no value; otherwise each id is mapped to its label and the
		// labels are joined with ", " in stored order.
		if (!item.isRemoteValueEmpty()) {

			String[] itemIds = AppUtils.splitIds(item.getRemoteValue());
			ArrayList<String> itemList = new ArrayList<String>();
			for (String currentItemId : itemIds) {
				long itemId = Long.parseLong(currentItemId);
				String itemLabel = getItemLabel(itemId);
				itemList.add(itemLabel);
			}
			value = TextUtils.join(", ", itemList);
		}
		return value;
	}

	@Override
	public View createView() {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		LinearLayout items = new LinearLayout(context);
		item.applyViewTags(items, "items_layout");
		items.setOrientation(LinearLayout.VERTICAL);

		container.addView(items);

		// The pick button exists only in edit mode; its clicks go to the host and come back
		// through onViewBound.
		if (host.isInEditMode()) {

			Button pickValues = new Button(context);
			item.applyViewTags(pickValues, "pick_items_button");
			host.styleTextView(pickValues);
			pickValues.setText(R.string.pick_values);
			pickValues.setOnClickListener(host);
			applyTextStyleById(pickValues, (item.getFieldFontSpecId()));
			container.addView(pickValues);
		}
		// Fills the rows before the view is returned, so a saved value shows at once.
		updateView(container);
		return container;
	}

	@Override
	public void onViewBound(View view) {
		super.onViewBound(view);
		// The plain tag set by applyViewTags tells the buttons apart; equalsIgnoreCase on a
		// literal also copes with a null tag.
		String tag = (String) view.getTag();

		if ("pick_items_button".equalsIgnoreCase(tag)) {
			showPickerDialog();
		} else if ("remove_item_button".equalsIgnoreCase(tag)) {
			removeItem(view);
		}
	}

	@Override
	protected void setViewEnabled(View view, boolean enabled) {
		LinearLayout items = (LinearLayout) view.findViewWithTag("items_layout");

		for (int i = 0; i < items.getChildCount(); i++) {
			LinearLayout item = (LinearLayout) items.getChildAt(i);
			View removeButton = item.findViewWithTag("remove_item_button");
			// INVISIBLE rather than GONE keeps the button's space, so the labels do not shift when
			// editing is toggled.
			int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
			removeButton.setVisibility(visibility);
		}
		host.setViewEnabled(view.findViewWithTag("pick_items_button"),
				enabled);
	}

	@Override
	public void updateView(View view) {
		// With no view there is nothing to find, so only the base update runs.
		if (view == null) {
			super.updateView(view);
			return;
		}
		LinearLayout items = (LinearLayout) view.findViewWithTag("items_layout");
		// Rows are hidden while both the remote and the local value are blank.
		if (item.isBlankRemoteAndLocal())
			items.setVisibility(View.GONE);
		else {
			items.setVisibility(View.VISIBLE);
			renderItems(items);
		}
		super.updateView(view);
	}

	@Override
	public boolean refreshView(View v) {
		return false;
	}

}
