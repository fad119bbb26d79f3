/*
 * Base of the app's screens. It gives every screen the colours of the theme the user chose in
 * ThemeSettingsActivity (EffortApplication.themeName): the primary colour, and the helpers that
 * paint buttons, texts, icons, borders and banners with it (the Default theme uses the app's own
 * primary colour); and the sync helpers that screens call.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import in.dorsanex.siemens.R;

public class BaseActivity extends AppCompatActivity {

    /** The primary colour of the chosen theme; names match case-insensitively. */
    static int getPrimaryColor(Context context) {
        String theme = EffortApplication.themeName;
        int color;
        if ("BlueGray".equalsIgnoreCase(theme)) {
            color = R.color.primary_blueGray;
        } else if ("purple".equalsIgnoreCase(theme)) {
            color = R.color.primary_purple;
        } else if ("Green".equalsIgnoreCase(theme)) {
            color = R.color.primary_green;
        } else if ("Indigo".equalsIgnoreCase(theme)) {
            color = R.color.primary_indigo;
        } else if ("Red".equalsIgnoreCase(theme)) {
            color = R.color.primary_red;
        } else {
            color = R.color.dorsanex_primary_color;
        }
        return ContextCompat.getColor(context, color);
    }

    public int getPrimaryColor() {
        return getPrimaryColor(getApplicationContext());
    }

    public int getBlackTextColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.black_text);
    }

    public int getDisabledTextColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.disabled_text);
    }

    /** Text in the theme colour while enabled, grey while disabled. */
    public void applyPrimaryTextColorStates(TextView textView) {
        textView.setTextColor(colorStates(getPrimaryColor()));
    }

    /** Text in black while enabled, grey while disabled. */
    public void applyBlackTextColorStates(TextView textView) {
        textView.setTextColor(colorStates(getBlackTextColor()));
    }

    private ColorStateList colorStates(int enabledColor) {
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{getDisabledTextColor(), enabledColor});
    }

    public void setButtonTextColor(Button button) {
        button.setTextColor(getPrimaryColor());
    }

    public void applyThemeTextColor(TextView textView) {
        textView.setTextColor(getPrimaryColor());
    }

    /** A filled button: theme colour behind the text. */
    public void applyButtonStyle(Button button) {
        if (button != null) {
            button.setBackgroundColor(getPrimaryColor());
        }
    }

    /** White text on the theme colour, as AdvancedFormActivity styles its buttons. */
    public void styleButton(Button button) {
        button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        applyButtonStyle(button);
    }

    public void applyImageTint(ImageView imageView) {
        imageView.setColorFilter(getPrimaryColor());
    }

    /** Texts take the theme colour, icons its tint and any other view its background. */
    public void setCustomTheme(View view) {
        if (view instanceof TextView) {
            applyThemeTextColor((TextView) view);
        } else if (view instanceof ImageView) {
            applyImageTint((ImageView) view);
        } else if (view != null) {
            view.setBackgroundColor(getPrimaryColor());
        }
    }

    /** The border of an item box in the theme colour; a highlighted box gets a double width. */
    public void applyStrokeColor(GradientDrawable shape, boolean highlighted) {
        int width = Math.round((highlighted ? 2 : 1) * getResources().getDisplayMetrics().density);
        shape.setStroke(width, getPrimaryColor());
    }

    public static void applyThemeBackground(TextView textView, Context context) {
        textView.setBackgroundColor(getPrimaryColor(context));
    }

    /**
     * The screen banner in the theme colour. The banner image belongs to the default look, so it
     * is shown only with the Default theme.
     */
    public void applyThemeBackgroundImage(RelativeLayout banner, ImageView bannerImage) {
        if (banner != null) {
            banner.setBackgroundColor(getPrimaryColor());
        }
        if (bannerImage != null) {
            bannerImage.setVisibility("Default".equalsIgnoreCase(EffortApplication.themeName) ? View.VISIBLE : View.GONE);
        }
    }

    /** The navigation drawer's header banner, styled like a screen banner. */
    public void setHeaderBanner(RelativeLayout banner, ImageView bannerImage) {
        applyThemeBackgroundImage(banner, bannerImage);
    }

    /** Starts a sync now, named after the screen that asked for it. */
    public void startSync() {
        AppUtils.startSync(getApplicationContext(), getClass().getSimpleName());
    }

    /** The action bar's progress indicator shows while a sync runs. */
    public void refreshSyncStatus() {
        setSupportProgressBarIndeterminateVisibility(AppUtils.isSyncRunning(getApplicationContext()));
    }

    /**
     * Installs the screen's toolbar (R.id.toolbar) as its action bar, in the theme colour, with
     * the title and an up arrow that acts as back.
     */
    void showToolbar(CharSequence title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getPrimaryColor()));
        getSupportActionBar().setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Adds a label and value row under a detail screen's container and returns it; an empty value
     * is left out (null).
     */
    View addDetailRow(ViewGroup container, String label, Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(ContextCompat.getColor(this, R.color.form_view_label_color));
        TextView valueView = new TextView(this);
        valueView.setText(value.toString());
        valueView.setTextColor(ContextCompat.getColor(this, R.color.form_view_value_color));
        row.addView(labelView);
        row.addView(valueView);
        container.addView(row);
        return row;
    }
}
