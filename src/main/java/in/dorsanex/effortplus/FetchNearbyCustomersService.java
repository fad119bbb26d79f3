/*
 * Queries the server for customers near a given latitude and longitude and merges the answer into
 * the local stores. enqueueFetch hands the intent to JobIntentService.enqueueWork. onHandleWork then reads the coordinates from that
 * intent and builds the query from settings and the ids of customers already stored. It signs the
 * URL, gets the response text through httpClient, and passes the parsed JSON arrays to the
 * AppUtils sync methods for customers, customer tags, tags and anniversaries. The URL, the query
 * and the raw response are stored in ApiResponseDao along the way. Whatever happens, g ends by
 * sending a FETCH_NEARBY_DONE intent, with an error extra when a failure occurred.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches nearby customers from cloud and syncs them to local data store.
 */
public class FetchNearbyCustomersService extends JobIntentService {

	/**
	 * Content type given to the request body built in g.
	 */
	public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
	private double latitude;
	private double longitude;
	private AnniversaryRepository anniversaryRepository;
	private CustomerTagDao customerTagStore;
	private TagDao tagStore;

	SettingsStore settings;

	static void enqueueFetch(Context context, Intent intent) {
		JobIntentService.enqueueWork(context, FetchNearbyCustomersService.class, 1005, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		settings = SettingsStore.getInstance(getApplicationContext());
		customerTagStore = CustomerTagDao.getInstance(getApplicationContext());
		tagStore = TagDao.getInstance(getApplicationContext());
		CustomerRepository customerStore = CustomerRepository.getInstance(getApplicationContext());
		customerStore = CustomerRepository.getInstance(getApplicationContext());
		anniversaryRepository = AnniversaryRepository.getInstance(getApplicationContext());
		Intent doneIntent = null;
		String errMsg = null;
		try {
			Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath("service/customer/search/nearest/" + settings.getString("employeeId"));
			AppUtils.addCommonParams(getApplicationContext(), builder, true);
			// Missing extras default to 0.0, which the next check treats as no location.
			latitude = intent.getDoubleExtra("latitude", 0.0D);
			longitude = intent.getDoubleExtra("longitude", 0.0D);
			// Either coordinate at exactly 0.0 ends the run early. The finally block still sends
			// the done intent, with no error extra because errMsg is still null. A real point on
			// the equator or the prime meridian is skipped the same way.
			if (latitude == 0.0D || longitude == 0.0D) {
				return;
			}
			okhttp3.OkHttpClient httpClient = AppUtils.createHttpClient(getApplicationContext());
			String url = builder.build().toString();
			okhttp3.HttpUrl.Builder httpUrlBuilder = okhttp3.HttpUrl.parse(url).newBuilder();
			httpUrlBuilder.addQueryParameter("lat", String.valueOf(latitude));
			httpUrlBuilder.addQueryParameter("lng", String.valueOf(longitude));
			String limit = settings.getString("defaultNbcLimit");
			// An empty or missing setting falls back to 10. For example, defaultNbcLimit "25"
			// sends limit=25, and an unset value sends limit=10; radius below follows the same
			// rule.
			if (!TextUtils.isEmpty(limit)) {
				httpUrlBuilder.addQueryParameter("limit", limit);
			} else {
				httpUrlBuilder.addQueryParameter("limit", "10");
			}
			String radius = settings.getString("defaultNbcRadius");
			if (!TextUtils.isEmpty(radius)) {
				httpUrlBuilder.addQueryParameter("radius", radius);
			} else {
				httpUrlBuilder.addQueryParameter("radius", "10");
			}
			List<Long> customerIds = customerStore.getCustomerIds();
			// Ids are comma-joined, so [12, 40] is sent as "12,40"; a null list sends an empty
			// parameter.
			if (customerIds != null) {
				httpUrlBuilder.addQueryParameter("customerIds", TextUtils.join(",", customerIds));
			} else {
				httpUrlBuilder.addQueryParameter("customerIds", "");
			}
			String isTagAware = "true";
			httpUrlBuilder.addQueryParameter("isTagAware", isTagAware);
			ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
			// The URL stored here lacks lat, lng and the other query parameters, which appear only
			// in the request_json entry below.
			apiResponseDao.put("fetch_nearby_customers_url", url);
			apiResponseDao.put("fetch_nearby_customers_request_json", httpUrlBuilder.toString());
			// The string returned by AppUtils.signPayload, not the unsigned builder output,
			// becomes the request target; the body itself is empty.
			url = AppUtils.signPayload(httpUrlBuilder.build().toString(), "");
			okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, "");
			okhttp3.Request httpRequest = (new okhttp3.Request.Builder()).post(requestBody).url(url).build();
			String resultStr = httpClient.newCall(httpRequest).execute().body().string();
			apiResponseDao.put("fetch_nearby_customers_response_json", resultStr);
			// nextValue may yield an array, a string or another value; anything but an object is
			// reported as an unexpected response.
			Object jsonResult = (new JSONTokener(resultStr)).nextValue();
			if (!(jsonResult instanceof JSONObject)) {
				errMsg = "Received unexpected response from the cloud.";
				return;
			}
			JSONObject jsonObject = (JSONObject)jsonResult;
			Object customersObject = jsonObject.opt("customers");
			// Customers are synced only when the key holds an array, while the other three arrays
			// go to their sync methods unconditionally.
			if (customersObject instanceof JSONArray) {
				AppUtils.syncCustomers(AppUtils.getJsonArray(jsonObject, "customers"), customerStore, getApplicationContext(), false, true, customerTagStore, true, null, anniversaryRepository);
			}
			AppUtils.syncCustomerTags(AppUtils.getJsonArray(jsonObject, "customerTags"), getApplicationContext(), customerTagStore);
			AppUtils.syncTags(AppUtils.getJsonArray(jsonObject, "tags"), getApplicationContext(), tagStore);
			AppUtils.syncAnniversaries(AppUtils.getJsonArray(jsonObject, "anniversaryEvents"), getApplicationContext(), anniversaryRepository);
			return;
		} catch (MalformedURLException malformedURLException) {
			errMsg = "Bad URL";
			return;
		} catch (IOException iOException) {
			errMsg = "Network fetch failed.";
			return;
		} catch (JSONException jSONException) {
			errMsg = "Received unexpected response from the cloud.";
			return;
		} catch (ParseException e) {
			errMsg = "Received unexpected response from the cloud.";
			return;
		} catch (Throwable throwable) {
			EffortApplication.log("FtchNCustomersService", "Caught throwable: " + throwable.toString());
			errMsg = "Failed to fetch nearby customers.";
			return;
		} finally {
			// Always report completion, with the error message if there was one.
			doneIntent = new Intent("in.dorsanex.effortplus.FETCH_NEARBY_DONE");
			if (!TextUtils.isEmpty(errMsg)) {
				doneIntent.putExtra("error", errMsg);
			}
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(doneIntent);
		}
	}
}
