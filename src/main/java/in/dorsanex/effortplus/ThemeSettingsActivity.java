/*
 * Lists six theme swatches and lets the user pick one. Tapping a swatch opens a confirmation
 * dialog. On OK the theme name is stored in settings, the application theme is reset, and the app
 * restarts at SplashActivity in a fresh task so every screen is rebuilt with the new colours.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class ThemeSettingsActivity extends BaseActivity {

    /**
     * Kept as the context for building the confirmation dialog.
     */
    private ThemeSettingsActivity activity;
    private LinearLayout themeLayout;
    private LayoutInflater inflater;
    private SettingsStore prefs;
    private Toolbar toolbar;

    private void showApplyThemeDialog(final String themeName){

        AlertDialog applyThemedialog = new AlertDialog.Builder(activity)
                .setTitle("Apply Theme?")
                .setMessage("Do you want to confirm this "+themeName+" theme?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the exact string passed to addThemeItem, for example "Purple"
                        // with its capital, under LocalThemeColor.
                        prefs.setValue("LocalThemeColor", themeName);

                        EffortApplication.getInstance().resetTheme();

                        Intent splashIntent = new Intent(ThemeSettingsActivity.this, SplashActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every existing activity, so no
                        // screen keeps the old theme.
                        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                        System.gc();
                        startActivity(splashIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        // The dialog can be closed only with its two buttons.
        applyThemedialog.setCanceledOnTouchOutside(false);
        applyThemedialog.show();

    }

    private void addThemeItem(String theme) {
        // Each swatch is inflated from theme_item and appended to themeLayout, so the order of
        // addThemeItem calls is the display order.
        View view = inflater.inflate(R.layout.theme_item, null);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageView);
        TextView textView = (TextView) view.findViewById(R.id.textColor);

        // Names are matched ignoring case, so "Purple" matches the "purple" branch. A name with no
        // branch keeps the layout's own background.
        if (theme.equalsIgnoreCase("BlueGray")) {
            imageButton.setBackgroundColor(getResources().getColor(R.color.primary_blueGray));
        } else if (theme.equalsIgnoreCase("purple")) {
            imageButton.setBackgroundColor(getResources().getColor(R.color.primary_purple));
        } else if (theme.equalsIgnoreCase("Green")) {
            imageButton.setBackgroundColor(getResources().getColor(R.color.primary_green));
        } else if (theme.equalsIgnoreCase("Indigo")) {
            imageButton.setBackgroundColor(getResources().getColor(R.color.primary_indigo));
        } else if (theme.equalsIgnoreCase("Default")) {
            imageButton.setBackgroundColor(getResources().getColor(R.color.dorsanex_primary_color));
        } else if (theme.equalsIgnoreCase("Red")) {
            imageButton.setBackgroundColor(getResources().getColor(R.color.primary_red));
        }

        textView.setText(theme);
        themeLayout.addView(view);
        // The tag carries the theme name to the click listener, so one listener shape serves every
        // swatch.
        view.setTag(theme);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String themeName=(String)v.getTag();
                showApplyThemeDialog(themeName);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_settings);

        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        prefs=SettingsStore.getInstance(getApplicationContext());
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        themeLayout = (LinearLayout) findViewById(R.id.themeLayout);
        // Any name added here needs a colour branch in addThemeItem and must be a value the theme
        // reset can handle.
        addThemeItem("BlueGray");
        addThemeItem("Purple");
        addThemeItem("Green");
        addThemeItem("Indigo");
        addThemeItem("Default");
        addThemeItem("Red");

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_theme_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home arrow behaves exactly like the back key.
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
