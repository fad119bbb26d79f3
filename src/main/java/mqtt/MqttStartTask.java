/*
 * Starts the MQTT service off the main thread, and optionally reconnects first, only when the
 * device has network and a user is logged in. The reconnect flag chooses whether connect is called
 * on the shared MqttConnectionManager.
 */
package mqtt;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;

public class MqttStartTask extends AsyncTask<String, Integer, Long> {

    Context context;
    boolean reconnect;

    public MqttStartTask(Context context, boolean reconnect) {
        this.context = context;
        this.reconnect = reconnect;
    }

    @Override
    protected Long doInBackground(String... params) {
        if (AppUtils.isNetworkAvailable(context) && AppUtils.isLoggedIn(context)) {
            try {
                // Records whether the service was already running before this task may start it.
                AppUtils.wasRunning = AppUtils.isRunning;
                if (reconnect) {
                    MqttConnectionManager.getInstance(context).connect();
                }
                if (!AppUtils.isRunning) {
                    AppUtils.startMqttService(context);
                }
            } catch (Throwable e) {
                Log.e("MqttStartTask", "Unable to start MQTT connection", e);
            }
        }
        // The result is always 0 and onPostExecute does nothing with it.
        return 0L;
    }


    @Override
    protected void onPostExecute(Long longTime) {
        super.onPostExecute(longTime);

    }
}
