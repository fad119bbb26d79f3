/*
 * The settings screen (SettingsFragment) with the settings it opens: the theme, the MPIN and,
 * unless the debug menu is turned off, every stored app setting.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.siemens.R;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Settings";
        showToolbar(title);
        // Parallel to screens: the entry at index i opens the screen at index i.
        final List<String> names = new ArrayList<>();
        final List<Class<?>> screens = new ArrayList<>();
        names.add("Theme");
        screens.add(ThemeSettingsActivity.class);
        names.add("Change MPIN");
        screens.add(ResetMpinActivity.class);
        // The App settings entry is added only when the debug menu is not disabled.
        if (!AppUtils.isDebugMenuDisabled()) {
            names.add("App settings");
            screens.add(AppSettingsActivity.class);
        }
        // Static, so another BaseActivity with an android.R.id.list list can reuse it.
        showEntries(this, names, screens);
        ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment)).configure(28, title, null, null);
    }

    /** Lists the entries; a tapped one opens its screen. */
    static void showEntries(final BaseActivity activity, List<String> names, final List<Class<?>> screens) {
        // Expects the calling activity's layout to contain android.R.id.list.
        ListView listView = activity.findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes screens; the screen is opened with no extras.
                activity.startActivity(new Intent(activity, screens.get(position)));
            }
        });
    }
}
