/*
 * The activities that can be filled for one custom entity ("localCustomEntityId", of the spec
 * "customEntitySpecId"), listed by CustomEntityOptionsAdapter. A tapped activity opens its form
 * for filling, tied to the entity.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CustomEntityOptionsAdapter;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class CustomEntityOptionsActivity extends BaseActivity {

    /**
     * Kept for fillActivity; it is 0 when the extra is absent.
     */
    private long localCustomEntityId;
    private CustomEntityOptionsAdapter adapter;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localCustomEntityId = getIntent().getLongExtra("localCustomEntityId", 0L);
        // The spec id is needed only to filter the query below.
        long customEntitySpecId = getIntent().getLongExtra("customEntitySpecId", 0L);
        setContentView(R.layout.activity_custom_entity_options);
        showToolbar(CustomEntityDao.getInstance(getApplicationContext()).getTitle(localCustomEntityId));
        // Column 3 is the activity's form spec unique id, which the click handler reads. The
        // explicit NULL test keeps rows with no deleted value, because in SQL `deleted != 'true'`
        // is NULL, not true, for a NULL column.
        cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT _id, custom_entity_activity_name, 1 AS type, form_spec_unique_id FROM custom_entity_activity_specs"
                        + " WHERE custom_entity_spec_id = ? AND (deleted IS NULL OR deleted != 'true')"
                        + " ORDER BY custom_entity_activity_name",
                new String[]{String.valueOf(customEntitySpecId)});
        // The count is taken once, so the empty text only reflects the list as first loaded.
        findViewById(android.R.id.empty).setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        ((android.widget.TextView) findViewById(android.R.id.empty)).setText("No activities");
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomEntityOptionsAdapter(this, cursor);
        adapter.setOptionClickListener(new CustomEntityOptionsAdapter.OnOptionClickListener() {
            @Override
            public void onOptionClick(View view, int position) {
                // moveToPosition returns false for a position outside the cursor, and the tap is
                // then ignored.
                if (cursor.moveToPosition(position)) {
                    // The unique id from column 3 is turned into the local form spec id that both
                    // form screens expect.
                    fillActivity(FormSpecDao.getInstance(getApplicationContext()).getIdByUniqueId(cursor.getString(3)));
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void fillActivity(long formSpecId) {
        // The stored engine setting picks the screen. The modern form gets the spec, the entity,
        // EDIT mode and the fill-activity action. The legacy form gets the same spec and entity
        // under its own key names, with the "fillforcustomentity" action and "_id" 0.
        Intent intent = SettingsStore.getInstance(getApplicationContext()).isModernFormEngine()
                ? new Intent(this, AdvancedFormActivity.class).putExtra("formSpecId", formSpecId)
                .putExtra("localCustomEntityId", localCustomEntityId).putExtra("mode", FormController.ViewMode.EDIT)
                .putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM)
                : new Intent(this, FormActivity.class).setAction("fillforcustomentity").putExtra("_id", 0L)
                .putExtra("form_spec_id", formSpecId).putExtra("localCustomEntityId", localCustomEntityId);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Detaches the query cursor from the adapter before the activity is torn down.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
