/*
 * Base for the view of one form item. Subclasses build the view, bind and reset values, and react
 * to picks and to activity or permission results. addToContainer lays the view out and adds it to
 * the shared container. The view id it sets from the item is how findView, isAttached and
 * isChildOf locate the view later, so those find it only after addToContainer has run.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public abstract class FormField {
  protected FormController activity;
  protected FormItem form;
  protected Context context;
  protected LinearLayout container;
  private Boolean cardStyle;
  private SettingsStore preferences;

  public FormField(Context context, FormController activity, LinearLayout container,
      FormItem item) {
    this.context = context;
    this.activity = activity;
    this.container = container;
    this.form = item;
  }

  protected abstract boolean matchesFilter(VisibilityState state);

  protected abstract View createView();

  protected abstract void bindValue(DatabaseWrapper database, long offerSpecId,
                                    Integer currentTabPosition);

  protected abstract void reset();

  protected abstract void release();

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  /**
   * Depth-first search of rootView's subtree. It returns true when targetView is rootView itself
   * or any descendant, and stops at the first match.
   */
  private boolean containsView(View targetView, View rootView) {
    boolean found = false;
    if (rootView == targetView) {
      return true;
    }
    else if (rootView instanceof  ViewGroup) {
      ViewGroup p = (ViewGroup) rootView;
      int childs = p.getChildCount();
      for (int index = 0; index < childs; index++) {
        if (containsView(targetView, p.getChildAt(index))) {
          found = true;
          break;
        }
      }
    }

    return found;
  }

  public void addToContainer() {
    Resources r = context.getResources();
    int paddingLeft = r.getDimensionPixelSize(R.dimen.field_padding_left);
    int paddingRight = r.getDimensionPixelSize(R.dimen.field_padding_right);
    int paddingTop = r.getDimensionPixelSize(R.dimen.field_padding_top);
    int paddingBottom = r.getDimensionPixelSize(R.dimen.field_padding_bottom);
    View view = createView();
    if (view == null) {
      return;
    }
    preferences = SettingsStore.getInstance(context);
    // Card style is read from settings on every add, so a changed setting applies to fields added
    // afterwards.
    cardStyle = preferences.getBoolean("cardviewStyleForms", false);
    view.setId(form.getViewId());
    LinearLayout.LayoutParams params;
    // An item of type 7 in a horizontal section gets zero width and weight 1, so such items split
    // the row's width equally.
    if (form.getItemType() == 7 && form.isHorizontalSection(activity)) {
      params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    } else {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // With card style on, items other than types 3 and 2 lose their top and bottom
            // margins; otherwise 16 pixels go on every side.
            if(!cardStyle || form.getItemType() == 3 || form.getItemType() == 2){
                params.setMargins(16, 16, 16, 16);
            }else{
                params.setMargins(16, 0, 16, 0);
            }
    }

    view.setLayoutParams(params);
    // Padding is set on the whole container on each call, not only on this view.
    container.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    container.addView(view);
    // Items that are not visible and editable are still added, as GONE, so they stay findable by
    // id.
    if (form.isVisibleAndEditable(activity)) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  public View findView() {
    return container.findViewById(form.getViewId());
  }

  /**
   * For a non-null view this is false when the field's view is not in the container, because
   * findView then returns null.
   */
  protected boolean isChildOf(View view) {
    return containsView(view, findView());
  }

  protected abstract void onPickClick(View v);

  public boolean isAttached() {
    return container.findViewById(form.getViewId()) != null;
  }
}
