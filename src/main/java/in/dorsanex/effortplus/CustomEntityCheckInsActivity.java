/*
 * The check-ins at custom entities, newest first, grouped by day and flagged while they wait to
 * sync, as CheckInCursorAdapter shows them.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class CustomEntityCheckInsActivity extends BaseActivity {

    private CheckInCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_entity_check_ins);
        showToolbar("Check-ins");
        // Only rows with a check-in time are read, newest first. The query runs once here and is
        // never re-run, so the list is a snapshot taken when the screen opens.
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().query(
                "custom_entity_check_in_check_out_locations", EffortProvider.CustomEntityCheckInCheckOutLocations.projection,
                "check_in_time IS NOT NULL", null, null, null, "check_in_time DESC");
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No check-ins");
        // The row count is read once, so the empty text shows only when the query found nothing at
        // creation.
        emptyView.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is the only holder of this cursor; onDestroy lets go of it there.
        adapter = new CheckInCursorAdapter(this, cursor);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Takes the cursor away from the adapter before the activity goes, so nothing reads it
        // afterwards.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
