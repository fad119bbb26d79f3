/*
 * Text helper whose stored remote value is a normalised decimal, unless the text contains a colon.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

public class ValueInputHelper extends TextInputHelper {

    public ValueInputHelper(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    @Override
    public String getValue() {
        // Returns null rather than an empty string when the item has no remote value.
        if (item.hasRemoteValue())
            return item.getRemoteValue();
        return null;
    }

    @Override
    protected void setValue(String val) {
        // Empty input clears the value, and text containing ':' is kept as is. Any other text must
        // parse as a double and is reformatted by AppUtils.formatDecimal; an empty formatted
        // result is stored as "".
        if (TextUtils.isEmpty(val)) {
            item.setRemoteValue(null);
        } else if (val.contains(":")) {
            item.setRemoteValue(val);
        } else {
            val = AppUtils.formatDecimal(val != null ? Double.parseDouble(val) : null);
            item.setRemoteValue(TextUtils.isEmpty(val) ? "" : val);
        }
    }
}
