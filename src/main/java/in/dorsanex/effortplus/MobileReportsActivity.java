/*
 * Shows server-built report pages inside a WebView and links them to the app's own form, customer
 * and employee screens. onCreate builds the page URL from settings and the launching intent's
 * action and extras, and onResume loads it when reloadOnResume is set. Script on the page calls
 * the ReportsJsBridge methods to open other screens; each call clears reloadOnResume so the next
 * resume keeps the current page. Picker results come back through onActivityResult and are pushed
 * into the page with evaluateJavascript. The pageLoading flag, changed by the WebView callbacks
 * and the reload item, decides through supportInvalidateOptionsMenu whether the reload item or the
 * progress bar is shown.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileReportsActivity extends BaseActivity {
    /**
     * Set in onCreate, and read by the bridge methods and onResume.
     */
    private Context activityContext;
    private Toolbar toolbar;
    private DrawerFragment drawerFragment;

    /**
     * Built once in onCreate and loaded again on each onResume where reloadOnResume is true.
     */
    private String reportUrl;
    /**
     * True from onCreate or a reload until onPageFinished or onReceivedError clears it;
     * onCreateOptionsMenu reads it to choose between the reload item and the progress bar.
     */
    private boolean pageLoading;
    private WebView reportsWebView;
    private ProgressBar progressBar;
    private Long selectedCustomerId;
    /**
     * Kept as a string because the employee picker can return either a numeric id or an employee
     * number.
     */
    private String selectedEmployeeId;
    private SettingsStore settings;
    private CustomerRepository localRepository;
    /**
     * Starts true so the first onResume after onCreate loads the page. Bridge methods set it to
     * false before they open another screen, and onResume sets it back to true afterwards, so only
     * the one resume after that screen skips the reload.
     */
    private boolean reloadOnResume = true;
    /**
     * Only hidden in onCreate; nothing else in this class changes it.
     */
    private ProgressBar progressSpinner;

    /**
     * Its methods are called from page script under the names registered in loadReportsPage. They
     * run on a WebView thread, not the UI thread.
     */
    public class ReportsJsBridge {
        @JavascriptInterface
        public void addReportForm(String formSpecUniqueId, String dateValue ) {
            reloadOnResume = false;
            Intent intent;

            FormRepository formRepo = FormRepository.getInstance(activityContext);
            Long formSpecId = formRepo.getFormSpecIdByUniqueId(formSpecUniqueId);

            if (settings.isModernFormEngine()) {
                intent = AdvancedFormActivity.buildNewFormIntent(MobileReportsActivity.this, formSpecId);
            } else {
                intent = new Intent(MobileReportsActivity.this, FormActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("form_spec_id", formSpecId);
                // The add paths pass 0 under "_id", while editReportForm passes the stored local
                // id under the same key.
                bundle.putLong("_id", 0);
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void editReportForm(String fillerSerialNo) {
            reloadOnResume = false;
            Intent intent;

            FormRepository formRepo = FormRepository.getInstance(activityContext);
            // Maps the server's serial number to a local row id, and null means no local copy.
            // Long.parseLong throws NumberFormatException if the page sends a value that is not a
            // number.
            Long localFillerSerialNo = formRepo.getIdByRemoteId(Long.parseLong(fillerSerialNo));

            if (localFillerSerialNo == null) {
                // Not stored locally: fetch it from the server when online
                if (!AppUtils.isOnline(activityContext)) {
                    Toast.makeText(getApplicationContext(), "Form doesn't exists", Toast.LENGTH_SHORT).show();
                } else {
                    intent = FetchFormActivity.createIntentWithMode(activityContext, Long.parseLong(fillerSerialNo), true);
                    startActivity(intent);
                }
            } else {
                if (settings.isModernFormEngine()) {
                    intent = AdvancedFormActivity.createIntent(MobileReportsActivity.this, localFillerSerialNo, FormController.ViewMode.EDIT);
            } else {
                intent = new Intent(MobileReportsActivity.this, FormActivity.class);
                intent.putExtra("_id", localFillerSerialNo);
                intent.putExtra("editMode", true);
            }
            startActivity(intent);
            }
        }

        @JavascriptInterface
        public void getCustomer() {
            reloadOnResume = false;
            Intent intent = new Intent(MobileReportsActivity.this, CustomersActivity.class);
            intent.setAction("pickFromReports");
            startActivityForResult(intent, 1);
        }

        @JavascriptInterface
        public void getEmployee() {
            reloadOnResume = false;
            Intent intent = new Intent(MobileReportsActivity.this, EmployeesActivity.class);
            intent.setAction("pickFromReports");
            intent.putExtra("empId", true);
            startActivityForResult(intent, 11);
        }

        @JavascriptInterface
        public void getEmployeeByNo() {
            reloadOnResume = false;
            Intent intent = new Intent(MobileReportsActivity.this, EmployeesActivity.class);
            intent.setAction("pickFromReports");
            intent.putExtra("empNo", true);
            startActivityForResult(intent, 11);
        }

        @JavascriptInterface
        public void addReportForm(String dateColumn) throws JSONException {
            reloadOnResume = false;
            FormRepository formRepo = FormRepository.getInstance(activityContext);
            JSONObject jsonObject = new JSONObject(dateColumn);
            String formSpecUniqueId = "" , dateValue = "";
            formSpecUniqueId = AppUtils.getJsonString(jsonObject, "formSpecUniqueId");
            dateValue = AppUtils.getJsonString(jsonObject, "dateValue");
            Long formSpecId = formRepo.getFormSpecIdByUniqueId(formSpecUniqueId);
            Intent intent;
            if (settings.isModernFormEngine()) {
                intent = AdvancedFormActivity.buildNewReportIntent(MobileReportsActivity.this, formSpecId, dateValue);
            } else {
                intent = new Intent(MobileReportsActivity.this, FormActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("form_spec_id", formSpecId);
                bundle.putLong("_id", 0);
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void loadReportsPage(final String pageUrl, WebView webView) {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);

            // The same bridge class is registered under four names, so page script can reach any
            // bridge method through any of these names.
            webView.addJavascriptInterface(new ReportsJsBridge(), "CUSTOMER_PICKER");
            webView.addJavascriptInterface(new ReportsJsBridge(), "ADD_REPORT_FORM");
            webView.addJavascriptInterface(new ReportsJsBridge(), "EDIT_REPORT_FORM");
            webView.addJavascriptInterface(new ReportsJsBridge(), "EMPLOYEE_PICKER");

            // One dialog is created per load and reused for every error that load reports.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // WebView reports progress from 0 to 100, which matches the setMax(100) in
                    // onCreate.
                    setReportProgress(newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    pageLoading = false;
                    progressBar.setProgress(0);
                    // Rebuilding the menu hides the progress bar and shows the reload item again,
                    // because pageLoading is now false.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    // When certificate of the site is not valid, do not load the page
                    settings.setSetting("loadHttpUrlIfAnyException", "false");
                    handler.cancel();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    String errorString = description;
                    // Only a failed host lookup gets the generic retry message; any other error
                    // shows the WebView's own description.
                    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                        errorString = "There was an error trying to load this page. "
                                + "Please try again in sometime.";
                    }
                    pageLoading = false;
                    progressBar.setProgress(0);
                    supportInvalidateOptionsMenu();
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(errorString);
                    // The button only closes the dialog.
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    // The dialog is not shown once the activity is finishing.
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets this WebView load http and https links itself, while
                    // the flag and menu rebuild show the loading state.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        // Request for http(s) url, load with this webview
                        pageLoading = true;
                        supportInvalidateOptionsMenu();
                        return false;
                    }
                    // some other protocol(like mailto, tel), find app to handle it
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this scheme; the link is ignored.
                    }
                    return true;
                }
            });
            webView.loadUrl(pageUrl);
        } catch (Exception e) {
            // ignore exceptions
        }
    }

    /**
     * Called from the WebChromeClient with values from 0 to 100.
     */
    public void setReportProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_reports);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        activityContext = this;

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        EffortApplication.setCurrentActivity(null);

        settings = SettingsStore.getInstance(getApplicationContext());
        localRepository = CustomerRepository.getInstance(getApplicationContext());

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        String actionBarTitle = "";
        try {
            // The caller's "title" extra takes priority; the label setting, with "Reports" as its
            // default, is used only when the extra is null or empty.
            actionBarTitle = getIntent().getStringExtra("title");
        } catch (Exception e) {
            // do nothing
        }
        if (TextUtils.isEmpty(actionBarTitle)) {
            actionBarTitle = settings.getHtmlString("label_mobile_reports_plural", "Reports");
        }
        actionBar.setTitle(actionBarTitle);
        actionBar.setSubtitle("(Works only online)");

        reportsWebView = (WebView) findViewById(R.id.reportsWebView);
        // Passing true also deletes the cache files on disk, so report pages are fetched again on
        // every create.
        reportsWebView.clearCache(true);
        reportsWebView.clearView();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(100);

        String serverUrl = getString(R.string.server_base_url);
        // Example: with employeeId "42" and code "ab" this becomes base +
        // "service/mobile/reports/showAllReports/42?code=ab&customerPickerSupported=1&effortToken=<token>".
        reportUrl = serverUrl + "service/mobile/reports/showAllReports";

        String employeeId = settings.getStringOr("employeeId", "");
        String employeeCode = settings.getStringOr("code", "");
        reportUrl += "/" + employeeId + "?code=" + employeeCode;

        // The pickers hand their result back through evaluateJavascript, which onActivityResult
        // only calls on KitKat or later, so the page is told whether pickers can work.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            reportUrl += "&customerPickerSupported=1";
        } else {
            reportUrl += "&customerPickerSupported=0";
        }

        reportUrl += "&effortToken="+settings.getString("effortToken");

        // Replaces the report URL and the title when the caller asks for a connection check; a
        // matching action below still replaces the URL again.
        if(getIntent().hasExtra("InternetConnectionCheck") && getIntent().getBooleanExtra("InternetConnectionCheck",false)){
            reportUrl = "https://www.connectivity-check.example/";
            actionBar.setTitle("Internet connection check");
        }
        // Each action branch replaces reportUrl completely, so none of the default query
        // parameters above carry over. The path is appended pre-encoded with the employee id
        // inserted as is, and then the shared parameters and formatUrl are applied.
        if(("action_manage_users").equalsIgnoreCase(getIntent().getAction())){
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            String encodedPath = "service/mobile/ltf/fircu/manage/users/" + employeeId;
            builder.appendEncodedPath(encodedPath);
            AppUtils.addCommonParams(getApplicationContext(), builder, true);
            reportUrl = builder.build().toString();
            reportUrl = AppUtils.formatUrl(reportUrl,"");
            actionBar.setTitle("Manage users");
        }else if (("action_user_registrations").equalsIgnoreCase(getIntent().getAction())){
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            String encodedPath = "service/mobile/ltf/fircu/user/registrations/" + employeeId;
            builder.appendEncodedPath(encodedPath);
            AppUtils.addCommonParams(getApplicationContext(), builder, true);
            reportUrl = builder.build().toString();
            reportUrl = AppUtils.formatUrl(reportUrl,"");
            actionBar.setTitle("User registrations");
        }else if (("action_work_invitations").equalsIgnoreCase(getIntent().getAction())){
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            String encodedPath = "service/mobile/work/counts/" + employeeId;
            builder.appendEncodedPath(encodedPath);
            AppUtils.addCommonParams(getApplicationContext(), builder, true);
            reportUrl = builder.build().toString();
            reportUrl = AppUtils.formatUrl(reportUrl,"");
            actionBar.setTitle("Work invitations");
        }else if (("action_dashboard").equalsIgnoreCase(getIntent().getAction())){
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            String encodedPath = "service/ltf/csr/ceo/dashboard/" + employeeId;
            builder.appendEncodedPath(encodedPath);
            AppUtils.addCommonParams(getApplicationContext(), builder, true);
            reportUrl = builder.build().toString();
            reportUrl = AppUtils.formatUrl(reportUrl,"");
            actionBar.setTitle("Dashboard");
        }else if (("action_csr_ceo_dashboard").equalsIgnoreCase(getIntent().getAction())){
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            String encodedPath = "service/ltf/csr/ceo/dashboard/" + employeeId;
            builder.appendEncodedPath(encodedPath);
            AppUtils.addCommonParams(getApplicationContext(), builder, true);
            reportUrl = builder.build().toString();
            reportUrl = AppUtils.formatUrl(reportUrl,"");
            actionBar.setTitle("Dashboard");
        }else if (("action_csr_finance_dashboard").equalsIgnoreCase(getIntent().getAction())){
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            String encodedPath = "service/ltf/csr/finance/dashboard/" + employeeId;
            builder.appendEncodedPath(encodedPath);
            AppUtils.addCommonParams(getApplicationContext(), builder, true);
            reportUrl = builder.build().toString();
            reportUrl = AppUtils.formatUrl(reportUrl,"");
            actionBar.setTitle("Dashboard");
        }else if (("action_csr_project_dashboard").equalsIgnoreCase(getIntent().getAction())){
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            String encodedPath = "service/ltf/csr/project/dashboard/" + employeeId;
            builder.appendEncodedPath(encodedPath);
            AppUtils.addCommonParams(getApplicationContext(), builder, true);
            reportUrl = builder.build().toString();
            reportUrl = AppUtils.formatUrl(reportUrl,"");
            actionBar.setTitle("Dashboard");
        }else if (("action_monthly_time_sheet").equalsIgnoreCase(getIntent().getAction())){
            long myEmpId = getIntent().getLongExtra("assignedEmpid",0);
            String from = getIntent().getStringExtra("startTime");
            String to = getIntent().getStringExtra("EndTime");
            // Each case shows a toast naming the missing time and then calls finish().
            if(TextUtils.isEmpty(from) && TextUtils.isEmpty(to)){
                Toast.makeText(activityContext, "Start time and end time of the work is not given", Toast.LENGTH_SHORT).show();
                finish();
            }else if(TextUtils.isEmpty(from)){
                Toast.makeText(activityContext, "Start time of the work is not given", Toast.LENGTH_SHORT).show();
                finish();
            }else if(TextUtils.isEmpty(to)){
                Toast.makeText(activityContext, "End time of the work is not given", Toast.LENGTH_SHORT).show();
                finish();
            }
            // Values are joined as given, for example assignedEmpid 7 gives
            // "...timeSheet/monthly?empId=7&from=<start>&to=<end>&myEmpId=<own id>".
            reportUrl = serverUrl +"service/mobile/timeSheet/monthly?empId="+myEmpId+"&from="+from+"&to="+to+"&myEmpId="+settings.getEmployeeId().toString();
            // When assignedEmpid is missing it defaults to 0, and the URL then switches to the
            // user's own monthly sheet under the path that ends in "/1".
            if(myEmpId == 0){
                reportUrl = serverUrl +"service/report/timeSheetMonthly/"+settings.getEmployeeId().toString()+"/1";
            }
            actionBar.setTitle("Monthly time sheet report");
        }else if(("action_quick_link").equalsIgnoreCase(getIntent().getAction())){
            // The quick-link URL and title are taken from the extras without changes.
            reportUrl = getIntent().getStringExtra("quickLinkUrl");
            actionBar.setTitle(getIntent().getStringExtra("itemTitle"));
        }

        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.configure(36, actionBarTitle, null, null);

        // Starting in the loading state hides the reload item until the first page finishes.
        pageLoading = true;
        progressBar.setProgress(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EffortApplication.setCurrentActivity(null);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // A result without the extra gives 0, which the > 0 check below skips.
                    selectedCustomerId = data.getLongExtra("localCustomerId", 0);
                    if (selectedCustomerId != null && selectedCustomerId > 0
                            && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        // The page's select box is given the server id, not the local row id.
                        Long remoteCustomerId = localRepository.getRemoteIdOf(selectedCustomerId);
                        reportsWebView.evaluateJavascript("setCustomerToSelectBox(" + remoteCustomerId + ")", null);
                    }
                    break;
                case 11:
                    // These flags are the ones getEmployee and getEmployeeByNo put on the request.
                    // If neither comes back, selectedEmployeeId keeps its earlier value.
                    if (data.getBooleanExtra("empId", false)) {
                        selectedEmployeeId = String.valueOf(data.getLongExtra("employeeId", 0));
                    } else if (data.getBooleanExtra("empNo", false)) {
                        selectedEmployeeId = data.getStringExtra("employeeId");
                    }
                    if (selectedEmployeeId != null
                            && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        // quote turns the value into an escaped JavaScript string literal, for
                        // example E-12 becomes "E-12".
                        reportsWebView.evaluateJavascript("setEmployeeToSelectBox("+ JSONObject.quote(selectedEmployeeId) +")", null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerFragment != null && drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerFragment.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This runs again on every supportInvalidateOptionsMenu. The progress bar is shown or
        // hidden after a 500 ms delay, while the reload item changes at once.
        getMenuInflater().inflate(R.menu.mobile_reports, menu);
        // Show page loading indicator on app-bar based on page loading status
        if (pageLoading) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, 500);
            menu.findItem(R.id.reload).setVisible(false);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            }, 500);
            menu.findItem(R.id.reload).setVisible(true);
        }
        // These two screens never show the reload item, whatever the loading state.
        if ("action_manage_users".equalsIgnoreCase(getIntent().getAction())||
                "action_user_registrations".equalsIgnoreCase(getIntent().getAction())){
            menu.findItem(R.id.reload).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the item first, and when it handles the item nothing below runs.
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.reload:
                // Setting the flag before rebuilding the menu hides reload until onPageFinished or
                // onReceivedError clears the flag.
                pageLoading = true;
                if (reportsWebView != null) {
                    reportsWebView.reload();
                }
                supportInvalidateOptionsMenu();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
        }
        // Reached for reload and home as well, after they have been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncDrawerState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Also runs after the app returns from the background, and then it reloads the page unless
        // a bridge call came just before.
        super.onResume();
        EffortApplication.activityResumed();
        AppUtils.onScreenResumed(activityContext);
        AppUtils.refreshAppState(activityContext);
        if (reloadOnResume) {
            loadReportsPage(reportUrl, reportsWebView);
        }
        // Reset after the check so that only the one resume after a bridge call is skipped.
        reloadOnResume = true;
    }

    @Override
    public boolean isFinishing() {
        return super.isFinishing();
    }

}
