/*
 * Shows a server-hosted registration form in a WebView and lets the page pick a customer through a
 * native screen. onCreate builds the form URL from the server base URL plus auth parameters, and
 * onResume loads it each time, except on the resume that follows a customer pick. A
 * WebChromeClient feeds page progress into a progress bar. A WebViewClient keeps the loading flag
 * that onCreateOptionsMenu reads to show either the progress bar or a reload item. The page can
 * call CUSTOMER_PICKER.getCustomer() to open CustomersActivity, and the picked local id is mapped
 * to a remote id and pushed back into the page through JavaScript.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class UserRegistrationActivity extends BaseActivity {
    /**
     * Local id of the customer last returned by the picker; 0 when the result carries no id.
     */
    private Long selectedCustomerId;
    private WebView reportsWebView;
    private String reportUrl;
    private ProgressBar progressBar;
    private SettingsStore preferences;
    private CustomerRepository customerRepository;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    private Context activityContext;
    /**
     * True from the start of a navigation or reload until the page finishes or fails;
     * onCreateOptionsMenu reads it to show either the progress bar or the reload item.
     */
    private boolean loading;
    /**
     * Cleared by the JavaScript bridge before the picker opens, so the onResume that follows the
     * pick skips reloading and the page keeps its form input; onResume sets it back to true
     * afterwards.
     */
    private boolean reloadOnResume = true;


    /**
     * Configures the WebView and starts loading the URL; because onResume calls it, each resume
     * re-adds the bridge and replaces both clients before loading again. JavaScript is off in
     * kiosk mode, so the page then cannot reach the CUSTOMER_PICKER bridge.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void loadReportPage(final String reportUrl, final WebView reportsWebView) {
        try {
            WebSettings webSettings = reportsWebView.getSettings();

            webSettings.setJavaScriptEnabled(!AppUtils.isKioskMode());
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);

            reportsWebView.addJavascriptInterface(new CustomerPickerBridge(), "CUSTOMER_PICKER");

            // One dialog is created per setup and reused for every load error reported to this
            // client.
            final AlertDialog alertDialog = new AlertDialog.Builder(UserRegistrationActivity.this).create();

            reportsWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int i) {
                    updateProgress(i);
                    super.onProgressChanged(webView, i);

                }
            });
            reportsWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each path that changes loading calls supportInvalidateOptionsMenu afterwards so the menu and progress
                    // bar reflect the new state.
                    loading = false;
                    progressBar.setProgress(0);
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    // The default handling in the super call cancels the load; the preference then
                    // records "false" under loadHttpUrlIfAnyException.
                    preferences.putString("loadHttpUrlIfAnyException", "false");
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    String errorDescription = description;
                    // A host lookup failure, for example with no network, gets a fixed message
                    // instead of the WebView's own description.
                    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                        errorDescription = "There was an error trying to load this page. Please try again in sometime.";
                    }
                    loading = false;
                    progressBar.setProgress(0);
                    supportInvalidateOptionsMenu();
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(errorDescription);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links that are neither http nor https, such as tel: or mailto:, go to
                    // another app and the WebView does not navigate; http(s) links return false so
                    // the WebView loads them itself after loading is set.
                    if ((!url.startsWith("http:") && !url.startsWith("https:"))) {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles this scheme; the link is ignored.
                        }
                        return true;
                    } else {
                        loading = true;
                        supportInvalidateOptionsMenu();
                        return false;
                    }

                }

            });

            reportsWebView.loadUrl(reportUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Receives 0 to 100 from the WebChromeClient, matching the max of 100 set in onCreate.
     */
    public void updateProgress(int i) {
        progressBar.setProgress(i);
    }

    public class CustomerPickerBridge {
        public CustomerPickerBridge() {

        }

        @JavascriptInterface
        public void getCustomer() {
            // Must be cleared before the picker starts, because when the picker returns,
            // onActivityResult runs before onResume.
            reloadOnResume = false;
            Intent intent = new Intent(UserRegistrationActivity.this, CustomersActivity.class);
            intent.setAction("pickFromReports");
            // Request code 1 is the one onActivityResult matches.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EffortApplication.setCurrentActivity(null);
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1 is handled; cancelling the picker leaves the page
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            selectedCustomerId = data.getLongExtra("localCustomerId", 0L);
            // evaluateJavascript needs API 19; a missing extra gives 0, which is skipped.
            if (selectedCustomerId != null && selectedCustomerId > 0L && Build.VERSION.SDK_INT >= 19) {
                Long remoteCustomerId = customerRepository.getRemoteIdOf(selectedCustomerId);
                // Calls the page's setCustomerToSelectBox with the remote id, for example
                // setCustomerToSelectBox(42); the result callback is null.
                reportsWebView.evaluateJavascript("setCustomerToSelectBox(" + remoteCustomerId + ")", null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);
        toolbar = findViewById(R.id.toolbar);
        activityContext = this;
        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentActivity(null);
        preferences = SettingsStore.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        ActionBar actionBar = getSupportActionBar();
        AppUtils.setupActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(preferences.getHtmlString("label_mobile_reports_plural", "Reports"));
        reportsWebView = findViewById(R.id.reportsWebView);
        // Passing true also clears disk-cached files, so the form is fetched fresh.
        reportsWebView.clearCache(true);
        reportsWebView.clearView();
        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(100);
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url))
                .buildUpon().appendEncodedPath("service/mobile/ltf/user/registration");
        AppUtils.appendAuthParams(getApplicationContext(), uriBuilder, true);
        reportUrl = AppUtils.buildUrl(uriBuilder.build().toString(), "");
        // Replaces the preference-based title set above.
        actionBar.setTitle("Registration form");
        // Starts in the loading state, so the first menu hides reload before onResume loads the
        // page.
        loading = true;
        progressBar.setProgress(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_registration, menu);
        if (loading) {
            // The progress bar's visibility changes after 500 ms, while the reload item's
            // visibility changes at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, 500);
            menu.findItem(R.id.reload).setVisible(false);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            }, 500);

            menu.findItem(R.id.reload).setVisible(true);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns to SplashActivity, reusing it if it is already on top, and finishes
                // this activity.
                Intent i = new Intent(UserRegistrationActivity.this, SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
                break;
            case R.id.reload:
                // Loading is set before invalidating so the rebuilt menu hides reload and shows
                // the progress bar.
                loading = true;
                if (reportsWebView != null) {
                    reportsWebView.reload();
                }
                supportInvalidateOptionsMenu();
                break;
        }

        // Both handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onAppPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.onAppResumed();
        AppUtils.checkDeviceState(activityContext);
        AppUtils.refreshDeviceState(activityContext);
        // Skipped once after a customer pick; the flag is restored for later resumes.
        if (reloadOnResume) {
            loadReportPage(reportUrl, reportsWebView);
        }
        reloadOnResume = true;
    }
}
