/*
 * Yes/No pick list over a boolean stored value. The options are always "Yes" then "No", and
 * toStoredValue maps them case-insensitively to "true" and "false", with any other text giving
 * null. getValue maps the remote value back, so any text other than "true" in any case shows as
 * "No", and it returns null when there is no remote value.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class YesNoField extends PickListField {

    public YesNoField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    @Override protected String toStoredValue(String userValue) {
        if (userValue == null) return null;
        if ("Yes".equalsIgnoreCase(userValue)) return "true";
        if ("No".equalsIgnoreCase(userValue)) return "false";
        return null;
    }

    @Override
    public String getValue() {
        String value = null;
        if (item.hasRemoteValue()) {
            value = Boolean.parseBoolean(item.getRemoteValue()) ? "Yes" : "No";
        }
        return value;
    }

    @Override
    protected List<String> loadOptions() {
        List<String> options = new ArrayList<String>();
        options.add("Yes");
        options.add("No");
        return options;
    }
}
