package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the values that form items hold.
 */
public class FieldValueUtils {

    private FieldValueUtils() {
    }

    /**
     * The ids picked in a list item: its local value is a comma separated id list, for example
     * "3,7" gives [3, 7]. Blank parts are skipped, and an item without a value gives an empty list.
     */
    public static List<Long> getSelectedIds(Context context, FormItem item) {
        List<Long> ids = new ArrayList<>();
        if (item == null || TextUtils.isEmpty(item.getLocalValue())) {
            return ids;
        }
        for (String part : item.getLocalValue().split(",")) {
            if (!TextUtils.isEmpty(part.trim())) {
                ids.add(Long.valueOf(part.trim()));
            }
        }
        return ids;
    }
}
