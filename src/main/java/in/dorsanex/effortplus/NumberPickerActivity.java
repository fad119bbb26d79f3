/*
 * Screen for editing a single number: the caller builds the intent with createIntent, passing the
 * initial text and a title, and receives the edited text back. Buttons and horizontal swipes on
 * the field step the value by one through adjustValue, and the done menu item returns the raw text
 * as the "PickedNumber" extra with RESULT_OK.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.siemens.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberPickerActivity extends BaseActivity {
    private Toolbar toolbar;
    private EditText numberEditText;
    private Button incrementButton;
    private Button decrementButton;

    public static Intent createIntent(Context context, String numberExtra, String fieldLabel) {
        Intent intent = new Intent(context, NumberPickerActivity.class);
        intent.putExtra("numberExtra", numberExtra);
        intent.putExtra("fieldLabelExtra", fieldLabel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_picker);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        numberEditText = (EditText) findViewById(R.id.numberEditText);
        // The keyboard accepts signed decimals, but adjustValue never writes a negative result, so
        // stepping only moves within zero and above.
        numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // A right swipe steps up and a left swipe steps down, matching the two buttons.
        numberEditText.setOnTouchListener(new SwipeGestureListener2(NumberPickerActivity.this) {
            @Override
            public void onSwipeRight() {
                adjustValue(1d);
            }

            @Override
            public void onSwipeLeft() {
                adjustValue(-1d);
            }
        });

        incrementButton = (Button) findViewById(R.id.incrementButton);
        decrementButton = (Button) findViewById(R.id.decrementButton);

        incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustValue(1d);
            }
        });

        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustValue(-1d);
            }
        });

        String numberExtra = getIntent().getStringExtra("numberExtra");
        if (!TextUtils.isEmpty(numberExtra)) {
            numberEditText.setText(numberExtra);
        }

        String fieldLabel = getIntent().getStringExtra("fieldLabelExtra");
        // An empty or missing label falls back to the default title.
        actionBar.setTitle(TextUtils.isEmpty(fieldLabel) ? "Pick a Number" : fieldLabel);
    }

    /**
     * Parses the current text as a double, adds the offset and writes back only non-negative
     * results. Examples: "2.5" with +1 becomes "3.5"; "0.5" with -1 gives -0.5, so the text stays
     * "0.5"; an empty field with +1 becomes "1" and with -1 becomes "0".
     */
    private void adjustValue(double offset) {
        String value = numberEditText.getText().toString();
        double num = 0;
        // The pattern prints up to nine fraction digits and drops trailing zeros, so 3.0 shows as
        // "3" and one third as 0.333333333.
        DecimalFormat df = new DecimalFormat("#.#########", DecimalFormatSymbols.getInstance(Locale.US));
        if (!TextUtils.isEmpty(value)) {
            try {
                num = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return;
            }
            num += offset;
        } else {
            if (offset > 0) {
                num = 0 + offset;
            }
        }
        if (num >= 0)
            numberEditText.setText(df.format(num));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.number_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.done:
                Intent resultIntent = new Intent();
                // The text is returned exactly as typed, without parsing or reformatting; leaving
                // through the home button sets no result here.
                resultIntent.putExtra("PickedNumber", numberEditText.getText().toString());
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onResume report this screen's lifecycle to EffortApplication, and each
        // resume also runs the app's resume, service and pending-job checks.
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.handleResume(this);
        AppUtils.ensureServicesRunning(getApplicationContext());
        AppUtils.checkPendingJobs(getApplicationContext());
        EffortApplication.activityResumed();
    }


}
