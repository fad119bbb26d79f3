/*
 * Maps a FormItem's numeric item type to the FormField helper that renders it, giving each helper
 * the same context, controller and parent layout.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.widget.LinearLayout;

public class ItemHelperFactory {

    public static FormField createItemHelper(Context context, FormController controller, LinearLayout parent, FormItem item) {
        int i = item.getItemType();
        switch (i) {
                case 2:
                    return new FormSectionRenderer(context, controller, parent, item);
                case 1:
                case 4:
                case 7:
                    return new FormFieldHelper(context, controller, parent, item);
                case 3:
                    return new CardFieldGroup(context, controller, parent, item);
                case 5:
                case 6:
                    // these types render the item that their view id points to
                    FormItem linkedItem = FormItem.findItemByViewId(controller.getDatabase(), item.getFormItemViewId());
                    // The renderer gets the item looked up by view id in place of the original
                    // one, so none of the original item's other fields reach it.
                    return new FormSectionRenderer(context, controller, parent, linkedItem);
                default:
                    // Any type not listed above throws, so a new item type needs a case here
                    // before it can be shown.
                    throw new RuntimeException("Item helper for type " + item.getItemType() + " is not available.");
        }
    }
}
