/*
 * Shows a server-hosted dashboard page for the signed-in employee inside a WebView, with a
 * progress bar. onCreateView builds the page URL from values in SettingsStore and wires a chrome
 * client that drives the bar. It also wires a view client that hides the bar when loading ends or
 * fails, then starts the load. reload repeats the load with the same stored URL.
 */
package in.dorsanex.effortplus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class OnlineDashboardFragment extends Fragment {
    Context appContext, activity;
    SettingsStore prefs;

    String dashboardUrl = "";

    ProgressBar progressBar;
    View rootView;

    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();
        appContext = activity.getApplicationContext();
        prefs = SettingsStore.getInstance(appContext);
        // The result has the form
        // <base>/service/device/dashboard/<employeeId>?code=..&apiLevel=..&effortToken=..&isEmployee=1&employeeId=..;
        // appendEncodedPath adds the id as given, while appendQueryParameter percent-encodes each
        // value.
        Uri forget = Uri.parse(getString(R.string.server_base_url));
        Uri.Builder forgetUri = forget.buildUpon();
        forgetUri.appendEncodedPath("service/device/dashboard/"
                + prefs.getString("employeeId"));
        forgetUri.appendQueryParameter("code", prefs
                .getString("code"));
        forgetUri.appendQueryParameter("apiLevel",
                appContext.getString(R.string.app_level));
        forgetUri.appendQueryParameter("effortToken", prefs.getString("effortToken"));
        forgetUri.appendQueryParameter("isEmployee", "1");
        forgetUri.appendQueryParameter("employeeId", prefs.getString("employeeId"));

        String tempUrl = forgetUri.build().toString();
        // This string is kept in the field so that reload can use it without rebuilding it, which
        // means later changes to the stored settings are not picked up by reload.
        dashboardUrl = AppUtils.prepareUrl(tempUrl, "");


        rootView = inflater.inflate(R.layout.fragment_online_dashboard,
                container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // WebChromeClient reports progress as a value from 0 to 100, so a max of 100 lets each
        // value be passed straight through.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        webView=(WebView) rootView.findViewById(R.id.reportsWebView);

        // Passing true also removes disk-cached files, so each time the view is created the
        // dashboard is fetched from the server again.
        webView.clearCache(true);
        webView.clearView();
        webView.setWebChromeClient(new WebChromeClient(){
            public  void onProgressChanged(WebView view, int progress){
                progressBar.setProgress(progress);
                super.onProgressChanged(view, progress);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Resetting to 0 makes the next navigation start from an empty bar rather than
                // from the last page's 100.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base class cancels the request by default, so a page with a certificate
                // error does not load, and the bar is then hidden as for any other failure.
                super.onReceivedSslError(view, handler, error);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links stay in the WebView; other schemes are handed to the system
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // onPageFinished hid the bar, so it is shown again for each navigation that
                    // stays inside the view.
                    progressBar.setVisibility(View.VISIBLE);
                    return false;
                }
                // For schemes such as tel: or mailto:, returning true below keeps the WebView from
                // trying to load the link itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this scheme; the link is ignored.
                }
                return true;
            }
        });
        webView.loadUrl(dashboardUrl);
        webView.getSettings().setJavaScriptEnabled(true);

       return rootView;
    }

    /**
     * Relies on onCreateView having run first, since webView and dashboardUrl are only set there.
     */
    public void reload() {
        webView.clearCache(true);
        webView.clearView();
        webView.loadUrl(dashboardUrl);
    }
}
