/*
 * Shows a URL in a WebView under a toolbar with back, forward and reload actions, and turns page
 * downloads into a local PDF that opens in PdfViewerActivity. onCreate reads the URL and title and
 * calls setupWebView, which installs the progress, error, link and download handlers before
 * loading. Those callbacks and the menu handlers share the loading flag, which onCreateOptionsMenu
 * reads to switch between the progress bar and the reload item. A download runs through
 * FileDownloadTask. On success it starts the viewer and finishes this activity.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.siemens.R;

import java.io.File;

/**
 * This is the activity used to launch any URL in a WebView. It will have a
 * Toolbar which will have Back title and buttons
 * to go back or forward in the webpage history.
 *
 */
public class IntentFactory extends BaseActivity {

    private Toolbar toolbar;

    /**
     * True while a load or navigation is in progress. onCreateOptionsMenu reads it to choose
     * between the progress bar and the reload item.
     */
    private boolean loading;
    private ProgressBar progressBar;

    private String url;
    private String title;
    private WebView webView;
    /**
     * Last URL reported by onPageFinished. It is saved in onSaveInstanceState so a recreated
     * activity reloads that page rather than the launching URL.
     */
    private String currentUrl;
    /**
     * Both history flags are refreshed from the WebView each time a page finishes.
     */
    private boolean canGoForward;
    private boolean canGoBack;

    /**
     * Local target of the latest download. FileDownloadTask.onPostExecute also reads it to open
     * the viewer.
     */
    private String downloadPath;

    private FileDownloadTask downloadTask;

    /**
     * If set, onStop deletes the file at this path.
     */
    private String filePath;


    /**
     * Receives 0 to 100 from WebChromeClient, which matches the maximum set in onCreate.
     */
    public void updateProgress(int newProgress){
        progressBar.setProgress(newProgress);

    }

    /**
     * The clients and download listener are installed before loadUrl, so the first load already
     * reports progress and errors. Any exception during setup is caught silently and no page is
     * loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(String url, WebView webView) {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            // A single dialog is created up front and reused for every load error. Its title,
            // message and button are overwritten each time.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    updateProgress(progress);
                    super.onProgressChanged(view, progress);
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clears the loading state and resets the bar, then records the history flags
                    // and the URL the page actually ended on.
                    loading = false;
                    progressBar.setProgress(0);
                    supportInvalidateOptionsMenu();
                    if(view.canGoBack()){
                        canGoBack=true;
                    } else{
                        canGoBack=false;
                    }
                    if(view.canGoForward()) {
                        canGoForward=true;
                    } else{
                        canGoForward=false;
                    }
                    currentUrl=view.getUrl();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    // For error code -2 the platform description is replaced with a generic retry
                    // message. Other codes show the description as given.
                    if (errorCode == -2) {
                        description = "There was an error trying to load this page. Please try again in sometime.";
                    }
                    loading = false;
                    progressBar.setProgress(0);
                    supportInvalidateOptionsMenu();
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(description);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Every navigation the page starts is sent to an external app as a PDF view
                    // intent. Because this returns true, the WebView never loads the link itself.
                    // If no app handles the intent, nothing happens.
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Do nothing for now
                    }

                    return true;
                }

            });

            //  To download CIBIL file
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // The target is a fixed file name in a folder named after the app inside
                    // internal files storage. Each download therefore replaces the previous one,
                    // and the old file is deleted before the task fetches the URL passed to the
                    // listener.
                    downloadPath = EffortApplication.getInstance().getFilesDir().getAbsolutePath() +
                            "/" + EffortApplication.getInstance().getApplicationContext().getString(R.string.app_name) +
                            "/CIBIL.pdf";

                    File downloadFile = new File(downloadPath);
                    if (downloadFile.exists()) {
                        downloadFile.delete();
                    }
                    downloadTask = new FileDownloadTask(url, downloadPath);
                    downloadTask.execute();
                }
            });

            webView.loadUrl(url);
        } catch (Exception e) {
        }
    }


    /**
     * The extra keys must match those read in onCreate.
     */
    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, IntentFactory.class);
        intent.putExtra("URL_EXTRA", url);
        intent.putExtra("TITLE_EXTRA", title);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Supporting custom ActionBar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before any content is set, which is why it precedes
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_link_launch);
        // A fresh launch takes the URL and title from the intent. A recreated activity uses the
        // values saved by onSaveInstanceState and reopens the last finished page, or the
        // launching URL when no page had finished.
        if (savedInstanceState == null) {
            url = getIntent().getStringExtra("URL_EXTRA");
            title = getIntent().getStringExtra("TITLE_EXTRA");
        } else {
            url = savedInstanceState.getString("currentUrl", getIntent().getStringExtra("URL_EXTRA"));
            title = savedInstanceState.getString("title");
        }
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        webView = findViewById(R.id.quickLinkWebView);
        progressBar = findViewById(R.id.progressBar);
        // A maximum of 100 matches the 0 to 100 progress values from WebChromeClient.
        progressBar.setMax(100);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        setupWebView(url, webView);
        // The flag is set after the load is queued. The menu, built afterwards, reads it to show
        // the progress bar and hide reload.
        loading = true;
        progressBar.setProgress(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quick_link_launch, menu);
        // While loading, reload is hidden and the progress bar is shown; once idle, the reverse.
        // The visibility change is posted to the main thread 500 ms later.
        if (loading) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, 500);
            menu.findItem(R.id.reload).setVisible(false);
            setSupportProgressBarIndeterminateVisibility(true);
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            }, 500);
            menu.findItem(R.id.reload).setVisible(true);
            setSupportProgressBarIndeterminateVisibility(false);
        }
        menu.findItem(R.id.reload).setIcon(R.drawable.ic_navigation_refresh);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (downloadTask != null) {
            downloadTask.cancel(false);
            if (downloadTask.progressDialog != null && downloadTask.progressDialog.isShowing()) {
                downloadTask.progressDialog.dismiss();
            }
            downloadTask = null;
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.previous:
                // Each navigation sets loading before calling the WebView. onPageFinished or
                // onReceivedError clears it again.
                loading = true;
                if (webView != null) {
                    webView.goBack();
                }
                supportInvalidateOptionsMenu();
                break;
            case R.id.next:
                loading = true;
                if (webView != null) {
                    webView.goForward();
                }
                supportInvalidateOptionsMenu();
                break;
            case R.id.reload:
                loading = true;
                if (webView != null) {
                    webView.reload();
                }
                supportInvalidateOptionsMenu();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // Home finishes the activity. Every item, handled or not, still falls through to the
        // superclass result.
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
        AppUtils.onActivityResume(this);
        EffortApplication.activityResumed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentUrl is assigned only in onPageFinished, so if no page has finished yet, null is
        // saved here.
        outState.putString("currentUrl", currentUrl);
        outState.putString("title", title);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the file at filePath when the activity stops, provided a path is set and the
        // file exists.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Downloads a URL to a local path off the main thread behind a modal progress dialog. It then
     * either opens the PDF viewer and closes the activity, or shows a toast.
     */
    public class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        private String url;
        private String filePath;

        public FileDownloadTask(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The Boolean returned by BackgroundFileTransferService decides which branch
            // onPostExecute takes.
            return BackgroundFileTransferService.downloadFile(getApplicationContext(), url, filePath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
            // A null result counts as failure. On success the viewer opens the outer downloadPath,
            // which holds the same path this task received. The activity then finishes so Back
            // skips the web page.
            if (result != null && result) {
                Intent intent = PdfViewerActivity.createIntent(IntentFactory.this, downloadPath, title);
                startActivity(intent);
                IntentFactory.this.finish();
            } else {
                Toast.makeText(getApplicationContext(), "Unable to download file, please try again", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {

            // The dialog cannot be dismissed by touch or Back, so it stays up until onPostExecute
            // cancels it.
            progressDialog = new ProgressDialog(IntentFactory.this);
            progressDialog.setMessage("Downloading, please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }
}
