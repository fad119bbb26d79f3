package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.siemens.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches one whole customer from the cloud ("remoteCustomerId"), for a customer that is stored
 * only partially, and saves it with its tags and anniversaries over the local copy. Every run ends
 * with a FETCH_CUSTOMER_DONE broadcast that names the customer's "localCustomerId", or carries an
 * "error".
 */
public class FetchCustomerService extends JobIntentService {

    static void enqueue(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, FetchCustomerService.class, 1004, intent);
    }

    /**
     * Saves the customers, customer tags, tags and anniversary events of a customer response; the
     * customers sent replace the local ones.
     */
    static void saveCustomerResponse(Context context, JSONObject response) throws JSONException {
        CustomerTagDao customerTagDao = CustomerTagDao.getInstance(context);
        AnniversaryRepository anniversaries = AnniversaryRepository.getInstance(context);
        AppUtils.importCustomers(AppUtils.getJsonArray(response, "customers"), CustomerRepository.getInstance(context), context,
                true, true, customerTagDao, true, null, anniversaries);
        AppUtils.syncCustomerTags(AppUtils.getJsonArray(response, "customerTags"), context, customerTagDao);
        AppUtils.syncTags(AppUtils.getJsonArray(response, "tags"), context, TagDao.getInstance(context));
        AppUtils.syncAnniversaries(AppUtils.getJsonArray(response, "anniversaryEvents"), context, anniversaries);
    }

    /** The reply as a JSON object; anything else is an unexpected response. */
    static JSONObject readResponse(okhttp3.Request request, Context context, String logKey) throws IOException, JSONException {
        String response = AppUtils.getHttpClient(context).newCall(request).execute().body().string();
        ApiResponseDao.getInstance(context).saveResponse(logKey, response);
        Object json = new JSONTokener(response).nextValue();
        if (!(json instanceof JSONObject)) {
            throw new JSONException("Not a JSON object");
        }
        return (JSONObject) json;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        long remoteCustomerId = intent.getLongExtra("remoteCustomerId", 0L);
        String error = null;
        try {
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                    .appendEncodedPath("service/customer/" + SettingsStore.getInstance(context).getString("employeeId") + "/" + remoteCustomerId);
            AppUtils.appendCommonParams(context, builder, true);
            String url = AppUtils.signUrl(builder.build().toString(), "");
            ApiResponseDao.getInstance(context).saveResponse("fetch_customer_url", url);
            saveCustomerResponse(context, readResponse(new okhttp3.Request.Builder().url(url).build(), context, "fetch_customer_response_json"));
        } catch (IOException e) {
            error = "Network fetch failed.";
        } catch (JSONException e) {
            error = "Received unexpected response from the cloud.";
        } catch (Throwable t) {
            EffortApplication.log("FetchCustomerService", "Caught throwable: " + t);
            error = "Failed to fetch details.";
        } finally {
            Intent done = new Intent("in.dorsanex.effortplus.FETCH_CUSTOMER_DONE");
            Long localCustomerId = CustomerRepository.getInstance(context).getCustomerIdByRemoteId(remoteCustomerId);
            if (localCustomerId != null) {
                done.putExtra("localCustomerId", localCustomerId.longValue());
            }
            if (!TextUtils.isEmpty(error)) {
                done.putExtra("error", error);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(done);
        }
    }
}
