/*
 * Pick-list field over customer types. The options are type names, a chosen name is stored as its
 * numeric id, and the label is rebuilt by looking up the remote id.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.effortplus.dao.CustomerTypeDao;

import java.util.List;

public class LookupProvider extends PickListField {

    public LookupProvider(Context context, FormController formController, FormItem item){
        super(context, formController, item);
    }

    @Override
    protected String toStoredValue(String value) {
        // An empty selection is stored as null. Otherwise the id is turned into decimal text, so
        // id 7 becomes "7".
        if(TextUtils.isEmpty(value)){
            return null;
        } else {
            return "" + CustomerTypeDao.getInstance(context.getApplicationContext()).getIdByName(value);
        }
    }
    @Override
    public String getValue(){
        // The remote value must be decimal integer text, or parseInt throws NumberFormatException.
        // With no remote value the label is null.
        if(item.hasRemoteValue()){
            return CustomerTypeDao.getInstance(context.getApplicationContext()).getNameById(
                    Integer.parseInt(item.getRemoteValue()));
        }
        return null;
    }

    @Override
    protected List<String> loadOptions(){
        return CustomerTypeDao.getInstance(context.getApplicationContext()).getNames();
    }
}
