/*
 * Receives the outcome of one asynchronous Paho MQTT operation, tagged at creation with the action
 * it belongs to, and reacts on the shared MqttConnectionManager singleton. A successful connect
 * subscribes to the user's topic at QoS 1 and starts the MQTT service task if it is not running. A
 * success while the action is DISCONNECTED triggers a reconnect when the network is up. Failures
 * of publish, connect and subscribe are logged; the other actions ignore failure.
 */
package mqtt;

import android.content.Context;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public class MqttActionHandler implements IMqttActionListener {

    private static final String TAG = "e.a.b.a.a";

    private EffortProvider.Mqtt.Action action;
    private Context context;
    /**
     * Set on each onSuccess and read afterwards by the topic and message-id helpers; it stays null
     * if only onFailure has run.
     */
    private IMqttToken token;
    private MqttConnectionManager connection;

    public MqttActionHandler(Context context, EffortProvider.Mqtt.Action action) {
        this.context = context;
        this.action = action;
        // Always the process-wide singleton, so the context passed here only matters if it is the
        // first call to getInstance.
        connection = MqttConnectionManager.getInstance(context);
    }

    private void handleConnectSuccess() {
        EffortApplication.log(TAG, ".handleConnectSuccess() entered");
        // messages to this employee come on the employee's own topic
        connection.subscribe(new String[]{AppUtils.getMqttUsername(context)}, new int[]{1});
        // reconnect is false so the task only starts the service and does not call connect again
        // from inside a connect callback.
        if (!AppUtils.isRunning) {
            MqttStartTask serviceTask = new MqttStartTask(EffortApplication.appContext().getApplicationContext(), false);
            serviceTask.execute();
        }
    }

    private void handleConnectFailure(Throwable exception) {
        if (exception != null) {
            EffortApplication.log(TAG, ".handleConnectFailure() entered: Exception toString: " + exception.toString());
            EffortApplication.log(TAG, ".handleConnectFailure() entered: Exception getCause: " + exception.getCause());
        }
    }

    private void handleSubscribeFailure(Throwable exception) {
        if (exception != null) {
            // Subscribe failures go to Logcat only, while the other failures go through
            // EffortApplication.log.
            Log.e(TAG, ".handleSubscribeFailure() entered");
            Log.e(TAG, ".handleSubscribeFailure() - Failed with exception", exception.getCause());
        }
    }

    private void handlePublishFailure(Throwable exception) {
        if (exception != null) {
            EffortApplication.log(TAG, ".handlePublishFailure() entered: Exception toString: " + exception.toString());
            EffortApplication.log(TAG, ".handlePublishFailure() entered: Exception getCause: " + exception.getCause());
        }
    }

    private void logSubscribedTopics() {
        try {
            token.getTopics();
        } catch (Throwable e) {
        }
    }

    private void logPublishMessageId() {
        try {
            token.getMessageId();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // Kept so the log helpers below can read the completed token's topics or message id.
        token = asyncActionToken;

        switch (action) {
            case CONNECTED:
                handleConnectSuccess();
                break;
            // Both connection states run the same path: subscribe, then start the service if
            // needed.
            case CONNECTING:
                handleConnectSuccess();
                break;
            case PUBLISH:
                logPublishMessageId();
                break;
            case SUBSCRIBE:
                logSubscribedTopics();
                break;
            case DISCONNECTED:
                // Reconnects only with network and a manager present; the case then falls through
                // to default, which does nothing.
                if (AppUtils.isNetworkAvailable(context) && connection != null) {
                    connection.connect();
                }
            default:
                break;
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // CONNECTED and DISCONNECTED failures reach default and are ignored.
        switch (action) {
            case PUBLISH:
                handlePublishFailure(exception);
                break;
            case CONNECTING:
                handleConnectFailure(exception);
                break;
            case SUBSCRIBE:
                handleSubscribeFailure(exception);
                break;
            default:
                break;
        }
    }
}
