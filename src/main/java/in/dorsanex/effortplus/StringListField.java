/*
 * Picker field whose options are the country names from CountryDao, fetched with the host's
 * application context whenever PickListField calls loadOptions.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.dao.CountryDao;

import java.util.List;

public class StringListField extends PickListField {

    public StringListField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    @Override
    protected List<String> loadOptions() {
        CountryDao catalogEntries = CountryDao.getInstance(host.getApplicationContext());
        return catalogEntries.getCountryNames();
    }
}
