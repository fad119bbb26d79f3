/*
 * Runs a server search for works on the IntentService worker thread. Each intent may send an HTTP
 * GET whose JSON reply is stored raw, then split into form specs, customers, territories,
 * anniversary events, works and work statuses, each handed to FormSyncParser or AppUtils for
 * saving. Every path through onHandleIntent ends with a WORK_SEARCH_DONE local broadcast. That
 * broadcast carries an error extra only for a malformed URL or an I/O failure.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WorksSearchService extends android.app.IntentService {
  static {
    okhttp3.MediaType.parse("application/json; charset=utf-8");
  }

  private SettingsStore  employeeStore;
  private CustomerRepository  formStore;
  private CustomerTagDao customerStore;
  private WorksDao      workStore;
  private WorkStatusStore       workStatusStore;
  private TerritoryDao       territoryStore;
  private AnniversaryRepository     anniversaryStore;

  public WorksSearchService() {
    super("WorksSearchService");
  }

  @Override protected void onHandleIntent(Intent intent) {
    // The finally block builds a fresh intent, so this one is sent only by the null-intent branch.
    Intent done = new Intent("in.dorsanex.effortplus.WORK_SEARCH_DONE");
    String log = "WorksSearchService";
    // Stores are looked up here, not in the constructor, because a service's context is attached
    // only after construction.
    employeeStore = SettingsStore.getInstance(getApplicationContext());
    formStore = CustomerRepository.getInstance(getApplicationContext());
    customerStore = CustomerTagDao.getInstance(getApplicationContext());
    workStore =WorksDao.getInstance(getApplicationContext());
    workStatusStore = WorkStatusStore.getInstance(getApplicationContext());
    List<Work> workItems = new ArrayList();
    String error = null;
    // A null intent still gets the completion broadcast, so a listener hears completion on every
    // call.
    if (intent == null) {
      if (!TextUtils.isEmpty(error)) {
        done.putExtra("error", error);
      }
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(done);
    } else {
      try {
        // Defaults to 0 when absent and becomes the last path segment of the search URL.
        long formSpecId = intent.getLongExtra("formSpecId", 0L);
        String jsonResponse;
        ApiResponseDao apiStore;
        String type = intent.getStringExtra("type");
        String query = "";
        // Only the "query" type reads a search term; any other type keeps the empty query string.
        if ("query".equalsIgnoreCase(type)) {
          query = intent.getStringExtra("query");
              if (TextUtils.isEmpty(query)) {
            // the finally block sends the completion broadcast
            return;
          }
        }
        // For employeeId 42, formSpecId 7 and query "pump", this yields base URL +
        // service/work/search/42/7?query=pump plus the common parameters.
        String     urlAsString = buildSearchUrl(query,  Long.valueOf(formSpecId));
        apiStore = ApiResponseDao.getInstance(getApplicationContext());
        // Stored before the request, so the URL is kept even when the fetch fails.
        apiStore.saveResponse("work_search_url", urlAsString);
        okhttp3.Response response = null;
        okhttp3.OkHttpClient clientFactory=  AppUtils.getHttpClient(getApplicationContext());
        if ("query".equalsIgnoreCase(type)) {
          String requestBody="";
          String requestUrl = AppUtils.getRequestUrl(urlAsString, requestBody);
          okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
          // No method or body is set on the builder, so OkHttp sends a GET.
          requestBuilder.url(requestUrl);
          requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

          response = clientFactory.newCall(requestBuilder.build()).execute();
        }
        jsonResponse = response.body().string();
        Log.w(log, "response " + jsonResponse);
        // Saved raw before parsing, so a reply that is not a JSON object is still recorded.
        apiStore.saveResponse("fetch_searched_works_response_json", jsonResponse);
        Object value = new JSONTokener(jsonResponse).nextValue();
        // A top-level array or plain value ends the method here; finally still broadcasts with no
        // error extra.
        if (!(value instanceof JSONObject)) {
          return;
        }
        JSONObject object = (JSONObject) value;
        FormSyncParser formCache=  new FormSyncParser(getApplicationContext());
        // opt returns null when "forms" is absent, so a response without that key still saves
        // everything below.
        if (object.opt("forms") instanceof JSONObject) {
          // The full reply text, not the parsed object, goes to loadFormSpecs.
          formCache.loadFormSpecs(jsonResponse, true);
        }
        AppUtils.saveCustomers(AppUtils.optJsonArray(object, "customers"), formStore, getApplicationContext(), false, false, customerStore, false,null, anniversaryStore);
        AppUtils.saveTerritories(AppUtils.optJsonArray(object, "territories"), getApplicationContext(), territoryStore);
        AppUtils.saveAnniversaryEvents(AppUtils.optJsonArray(object, "anniversaryEvents"), getApplicationContext(), anniversaryStore);
        AppUtils.parseWorks(AppUtils.optJsonArray(object, "works"), workItems,getApplicationContext());
        Iterator iterator = workItems.iterator();
        while (iterator.hasNext()) {
          Work work = (Work) iterator.next();
          // A work whose cached flag the server left unset is marked cached; an explicit false is
          // kept.
          if (work.isCached() == null) {
            work.setCached( true);
          }
          workStore.saveWorkDefault(work, null, false);
        }
        AppUtils.saveWorkStatuses(AppUtils.optJsonArray(object, "workStatus"), getApplicationContext(),workStatusStore, null);

        // Returning from try still runs finally, which sends the completion broadcast.
        return;
      } catch (MalformedURLException e) {
        error = "Bad URL";
      } catch (IOException e) {
        error = "Network fetch failed.";
      } catch (Throwable e) {
        EffortApplication.writeLog(log, "Caught throwable: " + e.toString());
        Log.e(log, "Caught throwable: " + e.toString(), e);
      } finally {
        done = new Intent("in.dorsanex.effortplus.WORK_SEARCH_DONE");
        if (!TextUtils.isEmpty(error)) {
          done.putExtra("error", error);
        }

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(done);
      }

    }
  }

  private String buildSearchUrl(String query,  Long formSpecId) {
    Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
    // The employeeId setting and formSpecId go into the path unescaped, while appendQueryParameter
    // percent-encodes the query.
    builder.appendEncodedPath("service/work/search/" + this.employeeStore.getString("employeeId") + "/" + formSpecId);
    builder.appendQueryParameter("query", query);
    AppUtils.appendCommonParams(getApplicationContext(), builder, true);

    return builder.build().toString();
  }
}
