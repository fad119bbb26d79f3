/*
 * The messages the company sent, newest first. A tapped message opens in MessageActivity; a long
 * press deletes it (kept as deleted until the next sync tells the server). Mark all read clears the
 * unread state of every message.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.siemens.R;

/**
 * Unlike the locations screen, loading happens in onResume, so the list is current after returning
 * from a message or a delete.
 */
public class MessagesActivity extends BaseActivity implements Reloadable {

    /**
     * Item id of the Mark all read action.
     */
    private static final int MENU_ALL_READ = 1;

    /**
     * Owns the current cursor; the replaced cursor is closed in reload() and the last one in
     * onDestroy.
     */
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Messages";
        showToolbar(title);
        ListView listView = findViewById(android.R.id.list);
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No messages");
        listView.setEmptyView(emptyView);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"message", "remote_creation_time"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the "_id" column of the tapped row, which MessageActivity looks up by that
                // id.
                startActivity(new Intent(MessagesActivity.this, MessageActivity.class).putExtra("_id", id));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row deleted and then reloads; the query's filter removes the row from
                // the list.
                MessageDao.getInstance(getApplicationContext()).markDeleted(id);
                reload();
                // Returning true consumes the long press, so the tap handler does not also open
                // the message.
                return true;
            }
        });
        ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment)).configure(22, title, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is also the first load, since onCreate does not call reload().
        reload();
    }

    @Override
    public void reload() {
        // The deleted flag is compared as the text 'true'. Newest messages come first, and
        // remote_creation_time is shown as stored, without formatting.
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT _id, message, remote_creation_time FROM messages WHERE deleted != 'true'"
                        + " ORDER BY remote_creation_time DESC", null);
        // Closes the cursor that the swap replaced.
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ALL_READ, Menu.NONE, "Mark all read");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ALL_READ) {
            // Changes only the stored read state; the listed columns do not include it, so the
            // list is left as it is.
            MessageDao.getInstance(getApplicationContext()).setAllRead(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Detaches the cursor before closing it.
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
