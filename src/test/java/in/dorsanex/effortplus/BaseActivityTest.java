/*
 * Builds a real BaseActivity and checks that it colours views from the static
 * EffortApplication.themeName at the time of each call, not only when the screen is created. The
 * test switches the theme to green and back to Default on one screen.
 */
package in.dorsanex.effortplus;

import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import in.dorsanex.siemens.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Every screen paints its buttons and texts in the colour of the theme the user chose. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @After
    public void defaultTheme() {
        // themeName is static, so it is put back after each test for the ones that follow.
        EffortApplication.themeName = "Default";
    }

    @Test
    public void screensUseTheChosenThemeColour() {
        EffortApplication.themeName = "green";
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Button button = new Button(screen);
        screen.setButtonTextColor(button);
        assertEquals(ContextCompat.getColor(screen, R.color.primary_green), button.getCurrentTextColor());

        // an enabled text shows the theme colour, a disabled one the grey
        TextView text = new TextView(screen);
        screen.applyPrimaryTextColorStates(text);
        assertEquals(ContextCompat.getColor(screen, R.color.primary_green), text.getCurrentTextColor());
        // The colour comes from a state list, so disabling the view switches it to the disabled
        // colour without another call.
        text.setEnabled(false);
        assertEquals(ContextCompat.getColor(screen, R.color.disabled_text), text.getCurrentTextColor());

        // The screen is already created, yet the next call picks up the new theme: the colour is
        // read when the method runs.
        EffortApplication.themeName = "Default";
        screen.setButtonTextColor(button);
        assertEquals(ContextCompat.getColor(screen, R.color.dorsanex_primary_color), button.getCurrentTextColor());
    }
}
