/*
 * Form input for choosing a custom entity. In edit mode it shows a button that opens the entity
 * list in pick mode; otherwise it shows read-only text that may link to the chosen entity.
 * onViewBound builds the pick request with the entity spec id, and adds the criteria from
 * loadFilters only when every one resolved to a value. onActivityResult stores the returned id on
 * the item, saves it and redraws the view. getValue turns the stored id into a title for display.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.model.CustomEntityFilteringCriteria;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.SettingsStore;

import java.util.ArrayList;

public class CustomEntityPickerField extends BaseInputHelper {
  public CustomEntityPickerField(Context context, FormController activity,
      FormItem form) {
    super(context, activity, form);
  }

  @Override
  public boolean refreshView(View view) {
    return false;
  }

  private void validateState() {
    if (item.isLocalValueEmpty()) {
    }
  }

  private void setupEntityLink(final TextView view) {
    if (item.hasLocalValue()) {
      // The local value holds the entity id as a decimal string; a non-numeric value makes
      // parseLong throw NumberFormatException.
      final long entityId = Long.parseLong(item.getLocalValue());
      linkToEntity(host, view, entityId);
    }
  }

  /**
   * Styles the text as an underlined link that opens the entity, but only when AppUtils allows
   * viewing this id. Otherwise the text is just set black and no listeners are attached here. It
   * is public and static so other views can reuse it.
   */
  public static void linkToEntity(final FormController host, final TextView view,
      final long entityId) {
    if (AppUtils.canViewCustomEntity(SettingsStore.getInstance(host.getApplicationContext()),
        CustomEntityDao.getInstance(host.getApplicationContext()),
        entityId)) {
      view.setTextColor(0xFF0000EE);
      int textFlags = view.getPaintFlags();
      textFlags |= Paint.UNDERLINE_TEXT_FLAG;
      view.setPaintFlags(textFlags);
      // The host receives touch events, so isTouched can report whether the focus change below
      // came from a tap.
      view.setOnTouchListener(host);
      view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // After a touch, focusing the link opens the entity, so the tap that gives focus
          // also opens it.
          if (hasFocus) {
            if (host.isTouched()) {
              v.performClick();
            }
          }
        }
      });

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AppUtils.logEvent("actionClick", "viewCustomEntity",
              "From form", CustomEntityPickerField.class.getSimpleName());
          Intent intent = new Intent(host.getContext(), CustomEntityActivity.class);
          // The viewer receives the entity id under the "_id" extra.
          intent.putExtra("_id", entityId);
          host.getHostActivity().startActivity(intent);
        }
      });
    }
    else {
      view.setTextColor(Color.BLACK);
    }
  }

  /**
   * The local value wins over the remote one. With local "12", the title for id 12 is queried with
   * mode 1; with only a remote "7", id 7 is queried with mode 2. Both empty gives null, and a
   * non-numeric id makes Long.valueOf throw.
   */
  @Override
  public String getValue() {
    final String value;

    if (item.isLocalValueEmpty() && item.isRemoteValueEmpty()) {
      value = null;
    }
    else {
      CustomEntityDao dao = CustomEntityDao.getInstance(host.getApplicationContext());
      if (!item.isLocalValueEmpty()) {
        value = dao.queryTitle(Long.valueOf(item.getLocalValue()), 1);
      }
      else {
        value = dao.queryTitle(Long.valueOf(item.getRemoteValue()), 2);
      }
    }

    return value;
  }

  @Override
  public View createView() {
    // In edit mode a button is shown instead; its clicks go to the host and no entity link is set
    // up.
    if (host.isInEditMode()) {
      Button button = new Button(context);
      host.styleButton(button);
      button.setOnClickListener(host);
      updateView(button);
      applyTextStyleById(button, item.getFieldFontSpecId());
      return button;
    }

    TextView view = new TextView(context);
    view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
    // setTextIsSelectable exists only from API 11, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      view.setTextIsSelectable(true);
    }
    updateView(view);
    setupEntityLink(view);
    applyTextStyleById(view, item.getFieldFontSpecId());
    return view;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or failed pick leaves the current value untouched.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    // A missing extra reads as 0, which is handled like an id that no longer exists: both clear
    // the value and the display value.
    long localCustomEntityId = data.getLongExtra("localCustomEntityId", 0L);
    final CustomEntityDao dao = CustomEntityDao.getInstance(host.getApplicationContext());
    if (localCustomEntityId != 0L
        && dao.existsById(localCustomEntityId)) {
      item.setLocalValue(localCustomEntityId + "");
      item.setDisplayValue(getValue());
    }
    else {
      item.setLocalValue(null);
      item.setDisplayValue(null);
    }
    // The item is saved in both branches, so a cleared pick is persisted too.
    item.saveItem(host.getDatabase());
    updateView(host.getItemView(item));
  }

  @Override
  public void onViewBound(View v) {
    super.onViewBound(v);
    // Builds and launches the pick request; the item's view id is used as the request code.
    final Intent intent = new Intent(context, CustomEntitiesActivity.class);
    intent.setAction("pick");
    ArrayList<CustomEntityFilteringCriteria> filteringCriteria = loadFilters();
    // The criteria are only passed on when every one of them has a value
    if (filteringCriteria != null) {
      boolean isValid = true;
      for (CustomEntityFilteringCriteria criteria : filteringCriteria) {
        if (TextUtils.isEmpty(criteria.getValue())) {
          isValid = false;
          break;
        }
      }
      // One empty value drops the whole list. For example, two criteria with values "A" and null
      // send no criteria at all.
      filteringCriteria = isValid ? filteringCriteria : null;
    }
    // The spec id must parse as a long, or parseLong throws.
    intent.putExtra("customEntitySpecId", Long.parseLong(item.getFieldSpec(host).getCustomEntitySpecId()));
    if (filteringCriteria != null) {
      intent.putExtra("filteringCriterias", filteringCriteria);
    }
    host.getHostActivity().startActivityForResult(intent, item.getViewId());
  }

  @Override
  public void updateView(View view) {
    super.updateView(view);
    if (view == null) {
      return;
    }

    validateState();

    // The cast holds for both views from createView, since Button extends TextView.
    TextView picker = (TextView) view;
    String value = null;
    if (!item.isBlankRemoteAndLocal()) {
      value = getValue();
    }
    // A null or empty title shows the placeholder, including when an id's title lookup returns
    // empty.
    picker.setText(TextUtils.isEmpty(value) ? "Pick a custom entity" : value);
  }

  /**
   * Loads the filter criteria for this form, field spec and dependency level, then fills in the
   * value of each criterion that refers to another source. Criteria without a reference id keep
   * their loaded value.
   */
  protected ArrayList<CustomEntityFilteringCriteria> loadFilters() {
    CustomEntityFilterDao customEntityFilterDao = CustomEntityFilterDao.getInstance
        (host.getApplicationContext());
    ArrayList<CustomEntityFilteringCriteria> customEntityFilteringCriteriaList =
        customEntityFilterDao.getFilteringCriteria(host.getFormId(), item.getFieldSpecId(),
            item.getDependencyLevel());
    if (customEntityFilteringCriteriaList != null) {
      for (CustomEntityFilteringCriteria customEntityFilteringCriteria :
          customEntityFilteringCriteriaList) {
        if (!TextUtils.isEmpty(customEntityFilteringCriteria.getReferenceFieldExpressionId())) {
          String value = null;
          // The referenced item is looked up within the same section instance, so each instance of
          // a section filters by its own item's value.
          FormItem overlappingItem = FormItem.findItemBySelector(host.getDatabase(),
              customEntityFilteringCriteria.getReferenceFieldExpressionId(),
              item.getSectionInstanceId());
          if (overlappingItem != null) {
            value = FormItem.formatDisplayValue(host, item, overlappingItem,
                customEntityFilteringCriteria.getFormFieldSpecUniqueId(), null);
          }
          else if (!TextUtils.isEmpty(customEntityFilteringCriteria.
          getReferenceFieldExpressionId()) && customEntityFilteringCriteria.
              getReferenceFieldExpressionId().equalsIgnoreCase("-15")) {
            value = SettingsStore.getInstance(host.getApplicationContext()).getString("employeeId");
          }

          customEntityFilteringCriteria.setValue(value);
        }
      }
    }

    return customEntityFilteringCriteriaList;
  }
}
