/*
 * Picks several entities of one list ("_id" the entity spec), narrowed by the caller's
 * "filteringCriterias". The entities in "ids" start ticked. Done returns RESULT_OK with the ticked
 * local ids as "localEntityIds" (text) and the caller's "section_spec_id" back.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntitySpecDao;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.siemens.R;

public class EntitiesForMultiListActivity extends BaseActivity {

    private static final int MENU_DONE = 1;

    private ListView listView;
    private Cursor cursor;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long entitySpecId = getIntent().getLongExtra("_id", 0L);
        ArrayList<FilterCriteria> filteringCriterias = (ArrayList<FilterCriteria>) getIntent().getSerializableExtra("filteringCriterias");
        setContentView(R.layout.activity_entities_for_multi_list);
        showToolbar(EntitySpecDao.getInstance(getApplicationContext()).getTitle(entitySpecId));
        String where = "deleted = 'false' AND entity_spec_id = "
                + EntityDao.getInstance(getApplicationContext()).buildEntityWhereClause(filteringCriterias, null, entitySpecId);
        cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().query("entities",
                new String[]{"_id", "list_identifier"}, where, null, null, null, "list_identifier");
        listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, cursor,
                new String[]{"list_identifier"}, new int[]{android.R.id.text1}, 0));
        List<String> selected = selectedIds(getIntent().getSerializableExtra("ids"));
        for (int position = 0; cursor.moveToPosition(position); position++) {
            listView.setItemChecked(position, selected.contains(cursor.getString(0)));
        }
    }

    /** The "ids" extra comes as a String array or a list of ids. */
    private static List<String> selectedIds(Serializable ids) {
        List<String> selected = new ArrayList<>();
        if (ids instanceof Object[]) {
            ids = new ArrayList<>(Arrays.asList((Object[]) ids));
        }
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                selected.add(String.valueOf(id).trim());
            }
        }
        return selected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            ArrayList<String> localEntityIds = new ArrayList<>();
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i) && cursor.moveToPosition(checked.keyAt(i))) {
                    localEntityIds.add(cursor.getString(0));
                }
            }
            Intent result = new Intent();
            result.putStringArrayListExtra("localEntityIds", localEntityIds);
            result.putExtra("section_spec_id", getIntent().getLongExtra("section_spec_id", 0L));
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        cursor.close();
        super.onDestroy();
    }
}
