/*
 * Runs one customer search per enqueued intent on the JobIntentService worker thread. onHandleWork
 * builds the endpoint from the server base URL, the stored employee id and the search type, then
 * adds the common parameters and signs the URL. It records the URL, and any request body, through
 * ApiResponseDao. FetchCustomerService then reads the reply and saves it. The closing broadcast is
 * sent from a finally block, so it goes out even after an early return or an exception.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the customers on the cloud and saves the ones found, so that the customer list (which
 * queries the local store) shows them. Type "query" searches by the text "query"; type "object"
 * by the criteria of the customer in "query" and the advanced "fields" of form spec "formSpecId".
 * Every run ends with a SEARCH_DONE broadcast, with an "error" when the search failed.
 */
public class CustomerSearchService extends JobIntentService {

    /**
     * The content type sent with the advanced search body.
     */
    private static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");

    /**
     * JobIntentService needs one fixed job id for every enqueue of a given service.
     */
    static void enqueue(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, CustomerSearchService.class, 1006, intent);
    }

    /** The search criteria under the keys the cloud sends customers with; empty ones are left out. */
    static JSONObject toCriteria(Customer customer) throws JSONException {
        // Alternating key and value pairs, read two at a time. Name "Acme" with a null type and
        // phone "" gives {"customerName":"Acme"}.
        Object[] criteria = {"customerName", customer.getName(), "customerTypeId", customer.getCustomerTypeId(),
                "customerPhone", customer.getPhone(), "street", customer.getStreet(), "area", customer.getArea(),
                "city", customer.getCity(), "district", customer.getDistrict(), "state", customer.getState(),
                "country", customer.getCountry(), "pincode", customer.getPinCode(), "landmark", customer.getLandmark(),
                "primaryContactTitle", customer.getPcTitle(), "primaryContactFirstName", customer.getPcFirstName(),
                "primaryContactLastName", customer.getPcLastName(), "primaryContactPhone", customer.getPcPhone(),
                "primaryContactEmail", customer.getPcEmail(), "secondaryContactFirstName", customer.getScFirstName()};
        JSONObject json = new JSONObject();
        for (int i = 0; i < criteria.length; i += 2) {
            if (criteria[i + 1] != null && !TextUtils.isEmpty(criteria[i + 1].toString())) {
                json.put((String) criteria[i], criteria[i + 1]);
            }
        }
        return json;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        String error = null;
        try {
            String employeeId = SettingsStore.getInstance(context).getString("employeeId");
            Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
            String body = null;
            // Only the "object" type builds a body; any other or missing type runs the text
            // search.
            if ("object".equals(intent.getStringExtra("type"))) {
                builder.appendEncodedPath("service/customer/advance/search/" + employeeId + "/" + intent.getLongExtra("formSpecId", 0L));
                JSONObject criteria = new JSONObject();
                Customer customer = (Customer) intent.getSerializableExtra("query");
                // A missing customer still sends an empty "customer" object next to the fields.
                criteria.put("customer", customer == null ? new JSONObject() : toCriteria(customer));
                JSONArray fields = new JSONArray();
                List<?> advancedFields = (List<?>) intent.getSerializableExtra("fields");
                if (advancedFields != null) {
                    for (Object field : advancedFields) {
                        // Every element of the list must be a FormField, or the cast throws and
                        // the run ends with "Search failed.".
                        fields.put(((FormField) field).toJson(context, true));
                    }
                }
                criteria.put("fields", fields);
                body = criteria.toString();
            } else {
                String query = intent.getStringExtra("query");
                // An empty query returns before any request. The finally block still broadcasts
                // SEARCH_DONE, with no error.
                if (TextUtils.isEmpty(query)) {
                    return;
                }
                builder.appendEncodedPath("service/customer/search/" + employeeId);
                builder.appendQueryParameter("query", query);
            }
            // The URL is signed only after every parameter is added, so the signed string is the
            // final URL.
            AppUtils.appendCommonParams(context, builder, true);
            String url = AppUtils.signUrl(builder.build().toString(), "");
            ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(context);
            apiResponseDao.saveResponse("customer_search_url", url);
            okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url);
            if (body != null) {
                apiResponseDao.saveResponse("customer_search_request_json", body);
                // The advanced search is sent as a POST. With no body the builder keeps OkHttp's
                // default GET.
                request.post(okhttp3.RequestBody.create(JSON_MEDIA_TYPE, body));
            }
            // The reply is read and stored as customers; a parse failure surfaces here as
            // JSONException.
            FetchCustomerService.saveCustomerResponse(context,
                    FetchCustomerService.readResponse(request.build(), context, "customer_search_response_json"));
        } catch (IOException e) {
            error = "Network fetch failed.";
        } catch (JSONException e) {
            error = "Received unexpected response from the cloud.";
        } catch (Throwable t) {
            EffortApplication.log("CustomerSearchService", "Caught throwable: " + t);
            error = "Search failed.";
        } finally {
            Intent done = new Intent("in.dorsanex.effortplus.SEARCH_DONE");
            // The "error" extra is added only on failure, so its absence marks success.
            if (!TextUtils.isEmpty(error)) {
                done.putExtra("error", error);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(done);
        }
    }
}
