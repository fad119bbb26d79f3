package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.model.SectionFieldSpec;

/**
 * Rules on section fields that are read from their stored specs.
 */
public class FieldRules {

    private FieldRules() {
    }

    /**
     * A customer field is locked when its spec does not let the user pick a customer other than
     * the one the form was opened with. lockKey is the field spec's unique id; an unknown key is
     * not locked.
     */
    public static boolean isLocked(Context context, String lockKey) {
        SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(context);
        Long fieldSpecId = sectionFieldDao.getFieldSpecIdByUniqueId(lockKey);
        if (fieldSpecId == null) {
            return false;
        }
        SectionFieldSpec spec = sectionFieldDao.getSectionFieldSpec(fieldSpecId);
        return spec != null && !spec.isPickDiffCustomer();
    }
}
