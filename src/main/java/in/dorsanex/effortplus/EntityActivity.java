/*
 * One entity, an item of a list ("_id" its local id): each field of its entity spec, in display
 * order, with the value the entity holds.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.ViewGroup;

import java.util.List;

import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.siemens.R;

public class EntityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long entityId = getIntent().getLongExtra("_id", getIntent().getLongExtra("localEntityId", 0L));
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        setContentView(R.layout.activity_entity);
        showToolbar(entityDao.getListIdentifierById(entityId));
        ViewGroup details = findViewById(R.id.detailsLayout);
        EntityFieldDao fieldDao = EntityFieldDao.getInstance(getApplicationContext());
        List<EntityFieldSpec> fieldSpecs = EntityFieldSpecDao.getInstance(getApplicationContext())
                .getAllBySpec(entityDao.getEntitySpecIdById(entityId));
        if (fieldSpecs == null) {
            return;
        }
        for (EntityFieldSpec fieldSpec : fieldSpecs) {
            AssignmentRecord field = fieldDao.getEntityField(entityId, fieldSpec.getLocalId());
            if (field != null) {
                addDetailRow(details, fieldSpec.getLabel(), EntityDao.formatFieldValue(getApplicationContext(),
                        field.getLocalValue(), field.getRemoteValue(), fieldSpec.getType()));
            }
        }
    }
}
