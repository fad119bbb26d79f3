/*
 * The customer tags, each ticked or not: the customer list shows the customers of the ticked tags.
 * A tick is saved at once (TagDao.setTagSelected), and the list's tag filter ("tag_filter") is on
 * while a tag is ticked; Clear unticks them all.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.model.TagDto;
import in.dorsanex.siemens.R;

public class CustomerTagsActivity extends BaseActivity {

    private static final int MENU_CLEAR = 1;

    /**
     * Row i of the list shows tags.get(i). The click listener and Clear map a row position back to
     * its tag through this index, so the list and the adapter's names must stay in the same order.
     */
    private List<TagDto> tags;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_tags);
        showToolbar("Tags");
        final TagDao tagDao = TagDao.getInstance(getApplicationContext());
        tags = tagDao.getAllTags();
        // A null result becomes an empty list, so the loops and the adapter need no null checks.
        // The empty list then shows the "No tags" empty view.
        if (tags == null) {
            tags = new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        for (TagDto tag : tags) {
            names.add(tag.getTagName());
        }
        listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        ((android.widget.TextView) findViewById(android.R.id.empty)).setText("No tags");
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < tags.size(); i++) {
            // Boolean.TRUE.equals treats a null isSelectedTag as unticked, without the unboxing
            // error a null Boolean would cause.
            listView.setItemChecked(i, Boolean.TRUE.equals(tags.get(i).isSelectedTag()));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In CHOICE_MODE_MULTIPLE the ListView has already toggled the row before
                // onItemClick runs, so isItemChecked returns the new state, and that state is what
                // gets saved.
                tagDao.setTagSelected(tags.get(position).getTagId(), listView.isItemChecked(position));
                // Runs after the save, so the selected ids already include this change. The flag
                // is "true" while at least one tag is selected and "false" once the last one is
                // unticked.
                SettingsStore.getInstance(getApplicationContext()).setSetting("tag_filter",
                        String.valueOf(!CustomerTagDao.getInstance(getApplicationContext()).getSelectedTagIds().isEmpty()));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id MENU_CLEAR is how onOptionsItemSelected recognises this entry.
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, "Clear");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CLEAR) {
            TagDao tagDao = TagDao.getInstance(getApplicationContext());
            // Each tag is unselected both in storage and in the list, so the ticks on screen match
            // what is stored.
            for (int i = 0; i < tags.size(); i++) {
                tagDao.setTagSelected(tags.get(i).getTagId(), false);
                listView.setItemChecked(i, false);
            }
            // Written directly as "false" with no query, since every listed tag was just
            // unselected.
            SettingsStore.getInstance(getApplicationContext()).setSetting("tag_filter", "false");
            return true;
        }
        // Any item other than Clear goes to the base class.
        return super.onOptionsItemSelected(item);
    }
}
