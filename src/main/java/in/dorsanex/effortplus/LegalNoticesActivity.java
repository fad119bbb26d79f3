/*
 * Shows a static screen whose only content is a fixed text pointing to the device's open-source
 * license settings, under a toolbar with an up button that closes the activity. The layout's
 * progress spinner is hidden at creation, and nothing in this class shows it again. The pause and
 * resume hooks report the activity's state to EffortApplication and AppUtils.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.siemens.R;

@SuppressLint("SetJavaScriptEnabled")
public class LegalNoticesActivity extends BaseActivity {
    private TextView legalNoticesText;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal_notices);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        EffortApplication.prepareScreen(null);
        ActionBar ab = getSupportActionBar();
        AppUtils.prepareActionBar(ab);
        ab.setDisplayHomeAsUpEnabled(true);

        legalNoticesText = (TextView) findViewById(R.id.legalNoticesTextView);
        // The notice is a fixed string set in code, so it does not follow the app's string
        // resources.
        legalNoticesText.setText("Please see license information at Settings > Google > Open Source");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity; the item is still passed to the superclass handler
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.handleActivityResume(this);
        EffortApplication.activityResumed();
    }

}
