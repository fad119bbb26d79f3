/*
 * The help screen (HelpFragment) with the help it opens: the quick tour and the legal notices.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;

import java.util.Arrays;

import in.dorsanex.siemens.R;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Help";
        showToolbar(title);
        SettingsActivity.showEntries(this, Arrays.asList("Quick tour", "Legal notices"),
                Arrays.<Class<?>>asList(QuickTourActivity.class, LegalNoticesActivity.class));
        ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment)).configure(30, title, null, null);
    }
}
