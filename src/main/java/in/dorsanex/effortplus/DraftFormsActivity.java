/*
 * The drafts saved on the device, in DraftFormsAdapter's sections: 1 works (row id the work),
 * 2 forms filled for a customer, 3 forms filled for a custom entity (column 3 holds the customer
 * or entity) and 4 the other forms (row id the form). A draft reopens for filling.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.DraftFormsAdapter;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.siemens.R;

public class DraftFormsActivity extends BaseActivity implements DraftFormsAdapter.SectionToggleListener {

    private DraftFormsAdapter adapter;
    private RecyclerView recyclerView;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft_forms);
        showToolbar("Drafts");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and gets its cursor in onResume.
        adapter = new DraftFormsAdapter(this, null);
        adapter.setItemClickListener(new DraftFormsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (cursor != null && cursor.moveToPosition(position)) {
                    // Column 1 is the section type and column 0 the row id, a work id for type 1
                    // and a form id otherwise.
                    openDraft(cursor.getInt(1), cursor.getLong(0));
                }
            }
        });
        recyclerView.setAdapter(adapter);
        ((android.widget.TextView) findViewById(android.R.id.empty)).setText("No drafts");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only drafts are kept whose draft flag is the text 'true' and that are not marked
        // deleted.
        String drafts = "SELECT f._id, f.form_spec_id, f.form_identifier FROM forms f WHERE f.draft = 'true' AND (f.deleted IS NULL OR f.deleted != 'true')";
        // Each use of this prefix is completed with a field type, 7 or 32.
        String linked = "SELECT local_form_id FROM fields WHERE field_type = ";
        // Drafts attached to a work appear only as works. Among the others, a form with a type 7
        // field goes to section 2 and one with a type 32 field to section 3. Because UNION ALL
        // keeps duplicates, a form with both appears in both sections. Its details are one such
        // field's local value. For example, form 12 with a type 7 field holding "Acme" gives (12,
        // 2, its spec title, "Acme").
        cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT w._id AS _id, 1 AS type, ws.name AS title, d.form_identifier AS details FROM (" + drafts + ") d"
                        + " JOIN works w ON w.local_form_id = d._id JOIN work_specs ws ON ws._id = w.work_spec_id"
                        + " UNION ALL SELECT d._id, 2, s.title, (SELECT local_value FROM fields WHERE local_form_id = d._id AND field_type = 7 LIMIT 1)"
                        + " FROM (" + drafts + ") d JOIN form_specs s ON s._id = d.form_spec_id WHERE d._id IN (" + linked + "7)"
                        + " AND d._id NOT IN (SELECT local_form_id FROM works WHERE local_form_id IS NOT NULL)"
                        + " UNION ALL SELECT d._id, 3, s.title, (SELECT local_value FROM fields WHERE local_form_id = d._id AND field_type = 32 LIMIT 1)"
                        + " FROM (" + drafts + ") d JOIN form_specs s ON s._id = d.form_spec_id WHERE d._id IN (" + linked + "32)"
                        + " AND d._id NOT IN (SELECT local_form_id FROM works WHERE local_form_id IS NOT NULL)"
                        + " UNION ALL SELECT d._id, 4, s.title, d.form_identifier FROM (" + drafts + ") d JOIN form_specs s ON s._id = d.form_spec_id"
                        + " WHERE d._id NOT IN (" + linked + "7) AND d._id NOT IN (" + linked + "32) AND d._id NOT IN (SELECT local_form_id FROM works WHERE local_form_id IS NOT NULL)"
                        + " ORDER BY type, title", null);
        // The "No drafts" text shows only when the query returns no rows.
        findViewById(android.R.id.empty).setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        // The query reruns on every resume, so drafts saved or submitted on other screens show up
        // when the list returns.
        adapter.changeCursor(cursor);
    }

    /** The adapter folds the section; the list keeps its header in view. */
    @Override
    public void onSectionToggle(int position) {
        // Scrolling to the toggled header keeps it on screen after its rows fold or unfold.
        recyclerView.scrollToPosition(position);
    }

    private void openDraft(int type, long id) {
        Intent intent;
        if (type == 1) {
            // The work screen opens in edit mode and also needs the work's spec id, read from the
            // stored work.
            intent = new Intent(this, WorkActivity.class).putExtra("_id", id).putExtra("editMode", true)
                    .putExtra("workSpecId", WorksDao.getInstance(getApplicationContext()).getWork(id).getWorkSpecId());
        } else if (SettingsStore.getInstance(getApplicationContext()).isModernFormEngine()) {
            // Every form draft opens in whichever form engine the settings choose.
            intent = AdvancedFormActivity.createIntent(this, id, FormController.ViewMode.EDIT);
        } else {
            intent = new Intent(this, FormActivity.class).setAction("fill").putExtra("_id", id)
                    .putExtra("form_spec_id", FormRepository.getInstance(getApplicationContext()).getFormSpecIdByFormId(id));
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The adapter gives up the cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
