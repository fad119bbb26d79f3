/*
 * Pick-list field whose options are territory names from TerritoryDao. The name the user picks is
 * stored as the territory id in string form, and getValue maps the stored id back to a name.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.effortplus.dao.TerritoryDao;

import java.util.List;

public class TerritoryTypeField extends PickListField {

    public TerritoryTypeField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    @Override
    protected String toStoredValue(String displayValue) {
        // An empty selection is stored as null; any other name is looked up and its id is turned
        // into a string.
        return (TextUtils.isEmpty(displayValue)) ? null
                : ("" + TerritoryDao.getInstance(host.getApplicationContext())
                .findIdByName(displayValue));
    }

    @Override
    protected List<String> loadOptions() {
        return TerritoryDao.getInstance(host.getApplicationContext())
                .getNames();
    }

    @Override
    public String getValue() {
        if (item.hasRemoteValue()) {
            TerritoryDao dao = TerritoryDao.getInstance(host.getApplicationContext());
            String out;
            // A null remote value, or the literal text "null", is shown as "No territory types".
            // Any other value must parse as a long or Long.parseLong throws.
            if (item.getRemoteValue() == null || item.getRemoteValue().equalsIgnoreCase("null"))
                out = "No territory types";
            else
                out = dao.getName(Long.parseLong(item.getRemoteValue()));
            return out;
        } else {
            return null;
        }
    }

}
