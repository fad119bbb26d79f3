/*
 * Form input helper that shows nothing: createView returns no view, so the item gets no widget.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.view.View;

public class EmptyField extends BaseInputHelper {


    public EmptyField(Context context, FormController formController, FormItem item) {
        super(context, formController, item);
    }

    @Override
    public View createView() {
        return null;
    }
}
