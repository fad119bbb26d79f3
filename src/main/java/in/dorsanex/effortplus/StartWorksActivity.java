/*
 * The employee's start and stop work records, newest first, grouped by day and flagged while they
 * wait to sync, as StartWorksAdapter shows them.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.StartWorksAdapter;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

/**
 * The screen reads the table straight from the shared database and has no loader or refresh path,
 * so what it shows is fixed at the moment onCreate ran.
 */
public class StartWorksActivity extends BaseActivity {

    /**
     * Kept as a field so that onDestroy can reach the cursor that onCreate handed over.
     */
    private StartWorksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_works);
        showToolbar("Start and stop work");
        // Runs on the UI thread. Rows with no start_work_time are left out. The cursor is not
        // closed here; it passes to the adapter below.
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().query("start_work_stop_work_locations",
                EffortProvider.StartWorkColumns.ALL_COLUMNS, "start_work_time IS NOT NULL", null, null, null, "start_work_time DESC");
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No start work records");
        // Set once from the count at creation. It is not updated if rows arrive while the screen
        // stays open.
        emptyView.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StartWorksAdapter(this, cursor);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Passing null to changeCursor before super.onDestroy is the only place this screen lets
        // go of the cursor it opened in onCreate.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
