package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.dorsanex.siemens.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;

import stubserver.Server;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does (the manifest's MAIN/LAUNCHER activity, inside
 * EffortApplication) against the server stand-in (stubs/server, on server_base_url's port), signs
 * in on the login screen as the seed's employee and prints each screen that shows: its title and
 * visible texts.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostJobs.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostJobs.startProcess(app);
        Server server = Server.start(Store.load(Paths.get("stubs/server/seed.json")),
                Uri.parse(app.getString(R.string.server_base_url)).getPort());
        try {
            Activity last = run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            assertEquals(HomeActivity.class, last.getClass());
        } finally {
            server.stop();
        }
    }

    /** Shows each screen that the app opens, from the intent on; returns the last one. */
    private Activity run(Intent intent) throws Exception {
        Activity activity = null;
        for (int screen = 0; screen < 8 && intent != null; screen++) {
            activity = Robolectric.buildActivity(loadClass(intent), intent).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            intent = null;
            for (int wait = 0; wait < 10 && intent == null; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                answerDialog();
                answerPermissionRequest(activity);
                signIn(activity);
                launchApp(activity);
                HostJobs.runQueuedWork();
                intent = firstStartedActivity();
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("   [opens outside the app: " + intent.getAction() + "]");
                    intent = null;
                } else if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        && intent.getComponent().getClassName().equals(activity.getClass().getName())) {
                    intent = null; // reaches the screen on top again (onNewIntent), no new screen
                }
            }
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first screen that the app opened since the last look (an earlier one finished on its way). */
    private static Intent firstStartedActivity() {
        Intent first = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            first = next;
        }
        return first;
    }

    /** On the login screen, signs in as the seed's employee (stubs/server/seed.json) would. */
    private static void signIn(Activity activity) {
        EditText email = activity.findViewById(R.id.emailEditText);
        if (email != null && email.isShown() && email.getText().length() == 0) {
            email.setText("asha.rao@example.com");
            ((EditText) activity.findViewById(R.id.passwordEditText)).setText("asha-pass");
            System.out.println("   [signs in as asha.rao@example.com]");
            activity.findViewById(R.id.signInButton).performClick();
        }
    }

    /** On the provisioning screen, once the employee is provisioned, goes on to the app ("Launch app"). */
    private static void launchApp(Activity activity) {
        Button launch = activity.findViewById(R.id.dontSendButton);
        if (launch != null && launch.isShown() && "Launch app".contentEquals(launch.getText())) {
            System.out.println("   [presses Launch app]");
            launch.performClick();
        }
    }

    /** Shows a dialog that is up, and answers it as the user who goes on would (its positive button). */
    private static void answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        System.out.println("   [dialog]");
        print(dialog.getWindow().getDecorView());
        Button go = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
        if (go != null) {
            go.performClick();
        } else {
            dialog.dismiss();
        }
    }

    /** The system's permission prompt, answered by a user who allows what the app asks for. */
    private static ShadowActivity.PermissionsRequest answered;

    private static void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
