/*
 * Handles date and time change broadcasts, but only while the app's provider is enabled and
 * automatic network time is off. It logs the change as a device event and then fetches the
 * server's current time on an AsyncTask. ServerTimeTask builds the endpoint from the base-URL
 * string resource and saves the URL and the raw response through ApiResponseDao. When the reply is
 * a JSON object with a non-empty serverCurrentTime, it stores the parsed time and passes it to
 * AppUtils.applyServerTime.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DateChangedReceiver extends BroadcastReceiver {
	public DateChangedReceiver() {
		new Handler();
	}
	@Override
	public void onReceive(final Context context, Intent intent) {
		// useSecondaryProvider picks which provider URI to check; if that provider is not enabled,
		// the broadcast does nothing.
		if(AppUtils.useSecondaryProvider() ? AppUtils.isEnabled(EffortProvider.secondaryUri, context):AppUtils.isEnabled(EffortProvider.primaryUri, context))
		{
			// The AUTO_TIME setting is read from Settings.Global on API 17 and later and from
			// Settings.System before that. A missing value defaults to 0, which counts as manual
			// time, so only manual clock changes go further.
			if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.getInt( context.getContentResolver(), Settings.Global.AUTO_TIME, 0 ) : Settings.System.getInt( context.getContentResolver(), Settings.System.AUTO_TIME, 0 )) == 0 )
			{
				// store the date/time change event in the DB
				DeviceEvent deviceEvent = new DeviceEvent();
				// Only these two actions save an event. Any other action saves nothing but still
				// starts the server fetch below.
				if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED)){
					deviceEvent.setEventType(7);
					DeviceEventStore.getInstance(context).saveEvent(deviceEvent);
				}else
				if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED)){
					deviceEvent.setEventType(8);
					DeviceEventStore.getInstance(context).saveEvent(deviceEvent);
				}
				// now fetch the current time from the server
				new ServerTimeTask(context).execute();
			}
		}
	}

	/**
	 * Keeps the context passed from onReceive for the settings store, the DAO and the HTTP client.
	 * Its Long result is always null.
	 */
	private class ServerTimeTask extends AsyncTask<String, Integer, Long> {
		Context context;

		public ServerTimeTask(Context context){
			this.context = context;
		}

		private String buildServerTimeUrl(Context context) {
			Uri uri = Uri.parse(context.getString(R.string.server_base_url));
			Uri.Builder builder = uri.buildUpon();
			builder.appendEncodedPath("service/getServerCurrentTime");
			return builder.build().toString();
		}

		@Override
		protected Long doInBackground(String... params) {
			SettingsStore settingsStore = SettingsStore.getInstance(context);
			Date serverCurrentTime = null;
			try {
				// get url
				String serverTimeUrl = buildServerTimeUrl(context);
				if (serverTimeUrl == null)
					return null;

				ApiResponseDao apiResponseDao = ApiResponseDao
						.getInstance(context);
				// The URL is saved before the request, so it stays recorded even if the request
				// fails.
				apiResponseDao.saveResponse(
						"fetch_server_current_time_url",
						serverTimeUrl);

				// get json
				okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(context);
				okhttp3.Request.Builder httpRequestBuilder = new okhttp3.Request.Builder();
				httpRequestBuilder.url(serverTimeUrl);
				// A blocking call, which works here because doInBackground runs off the main
				// thread. The whole response body is read into one string.
				String serverTimeJson = httpClient.newCall(httpRequestBuilder.build()).execute()
						.body().string();
				apiResponseDao.saveResponse(
						"fetch_server_current_time_response_json",
						serverTimeJson);

				// parse json
				JSONTokener responseTokener = new JSONTokener(serverTimeJson);
				Object nextValue = responseTokener.nextValue();

				// A top-level array or any other JSON value is ignored, so nothing is stored.
				if (nextValue instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) nextValue;
					String dateStr = AppUtils.getJsonString(jsonObject,
							"serverCurrentTime");
					// A missing or empty serverCurrentTime leaves the stored setting unchanged.
					if (!TextUtils.isEmpty(dateStr)) {
						serverCurrentTime = DateParser.parse(dateStr);
						settingsStore.setSetting("serverCurrentTime",
								DateUtils2.format(serverCurrentTime));
						AppUtils.applyServerTime(settingsStore, serverCurrentTime, context);
					}
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (JSONException e) {
			} catch (ParseException e) {
			}
			// Reached both on success and after any caught failure. A failure leaves no new server
			// time, but the URL and any response already saved remain.
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
		}
	}

}
