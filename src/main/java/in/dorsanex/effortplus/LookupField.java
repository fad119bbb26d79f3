/*
 * Extends the pick list so the chosen label is stored as the id of a predefined value. Fields
 * outside a section use FieldValueSpecDao, and fields with a section spec use
 * SectionFieldValueStore, for saving, displaying and listing alike.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;

import java.util.List;

public class LookupField extends PickListField {
    public LookupField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    @Override
    protected String toStoredValue(String label) {
        if (item.getSectionSpecId() == null) {
            return "" + FieldValueSpecDao.getInstance(host.getApplicationContext()).findValueId(item.getFieldSpecId(), label);
        } else {
            return "" + SectionFieldValueStore.getInstance(host.getApplicationContext()).findIdByFieldSpecAndValue(item.getFieldSpecId(), label);
        }
    }

    @Override
    public String getValue() {
        if (item.hasRemoteValue()) {
            if (item.getSectionSpecId() == null) {
                return FieldValueSpecDao.getInstance(host.getApplicationContext()).getValueById(Long.parseLong(item.getRemoteValue()));
            } else {
                return SectionFieldValueStore.getInstance(host.getApplicationContext()).getValue(Long.parseLong(item.getRemoteValue()));
            }
        }
        return null;
    }

    @Override
    protected List<String> loadOptions() {
        if (item.getSectionSpecId() == null) {
            return FieldValueSpecDao.getInstance(host.getApplicationContext()).getValuesByFieldSpec(item.getFieldSpecId());
        } else {
            return SectionFieldValueStore.getInstance(host.getApplicationContext()).getValuesByFieldSpec(item.getFieldSpecId());
        }

    }
}
