/*
 * Owns the single MQTT client of the app and the operations on it: connect, publish, subscribe,
 * keep-alive pings and disconnect. The client is built once by initClient in the private
 * constructor with this object as its callback, so lost connections, incoming messages and
 * delivery receipts all come back here. Incoming payloads and delivery receipts are forwarded as
 * broadcasts to MqttMessageStoreReceiver. Async results of connect and publish go to an
 * MqttActionHandler, which subscribes after a successful connect. The clean-session flag lives in
 * SettingsStore: it defaults to true and is set to false once a connection is seen, so later
 * connects resume the session.
 */
package mqtt;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.MqttMessageStoreReceiver;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.MqttMessageDto;
import in.dorsanex.siemens.R;

import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class MqttConnectionManager implements MqttCallback {

    private static final String TAG = "e.a.b.a.c";

    /**
     * Public and lazily created by getInstance; it is never reset here, even after disconnect
     * nulls the client.
     */
    public static MqttConnectionManager instance;

    private MqttAndroidClient mqttClient;

    private Context context;
    /**
     * Lets publish and subscribe proceed while not yet connected when true; nothing in this class
     * sets it.
     */
    private boolean connectPending = false;

    // Constructor
    private MqttConnectionManager(Context context) {
        this.context = context;

        initClient();
    }

    /**
     * The context from the first call is kept for the life of the singleton; contexts passed later
     * are ignored.
     */
    public static MqttConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new MqttConnectionManager(context);
        }

        return instance;
    }

    /**
     * Sends a local "test" broadcast: type 1 carries only the type and also refreshes status, type
     * 0 carries the message text and time, and any other type sends nothing.
     */
    public static void broadcastMessageResult(final String message, final Integer type, final String messageTime, Context context) {
        try {
            // A null type throws on unboxing here and is swallowed by the catch, so nothing is
            // broadcast.
            if (type == 1) {
                Intent intent = new Intent("test");
                intent.putExtra("type", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                AppUtils.refreshStatus(context);
            } else if (type == 0) {
                Intent intent = new Intent("test");
                intent.putExtra("message", message);
                intent.putExtra("time", messageTime);
                intent.putExtra("type", 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (Throwable e) {
        }
    }

    public void connect() {
        EffortApplication.log(TAG, ".connect() entered");

        try {
            // An already connected client is left as is, so repeated calls do not open a second
            // connection.
            if (!verifyConnected("In connect")) {
                MqttActionHandler actionHandler =
                        new MqttActionHandler(context, EffortProvider.Mqtt.Action.CONNECTING);
                MqttConnectOptions connectOptions = new MqttConnectOptions();

                SettingsStore settingsStore = SettingsStore.getInstance(context);
                // True until verifyConnected has once seen a live connection, after which the
                // broker keeps subscriptions across reconnects.
                connectOptions.setCleanSession(
                        settingsStore.getBoolean("mqtt_clean_session", true));
                // The will goes to the topic stored as employeeId, with an empty payload at QoS 1,
                // not retained, and is sent by the broker if the client drops without
                // disconnecting.
                connectOptions.setWill(settingsStore.getString("employeeId"),
                        new byte[0], 1, false);
                // In seconds, so the broker expects traffic at least every five minutes.
                int keepAliveInt = 300;
                connectOptions.setKeepAliveInterval(keepAliveInt);

                if (this.mqttClient != null) {
                    // Returns at once; the outcome reaches the CONNECTING handler, which
                    // subscribes on success, so the log line below does not mean the connection is
                    // up.
                    mqttClient.connect(connectOptions, context, actionHandler);
                }
                EffortApplication.log(TAG, "connect() client.connect() called: .connected");
            }

        } catch (MqttException e) {
            EffortApplication.log(TAG,
                    "connect()  MqttException caught while attempting to connect to server: " + e.toString());
        } catch (Throwable e) {
            EffortApplication.log(TAG,
                    "connect()  Throwable caught while attempting to connect to server: " + e.toString());
        }

    }

    @Override
    public void connectionLost(Throwable cause) {
        // Without network nothing is retried here; a later connect call has to restore the link.
        if (AppUtils.isNetworkAvailable(context)) {
            connect();
        }
    }

    private void retryConnect() {
    }

    public void initClient() {
        EffortApplication.log(TAG, ".initMqttConnection() entered");
        try {
            // The MQTT username doubles as the client id, the same value the connect handler
            // subscribes to.
            String clientId = AppUtils.getMqttUsername(context);
            String connectionUri = context.getString(R.string.mqtt_broker_url);
            EffortApplication.log(TAG, ".connectionUri" + " : " + connectionUri);
            // MemoryPersistence keeps in-flight QoS 1 messages only in memory, so they are lost if
            // the process dies; AUTO_ACK leaves acknowledgement of received messages to the
            // library.
            mqttClient = new MqttAndroidClient(context, connectionUri, clientId,
                    new MemoryPersistence(), MqttAndroidClient.Ack.AUTO_ACK);
            // After this, connectionLost, messageArrived and deliveryComplete of this object
            // receive the client's events; if construction throws, mqttClient stays unset and
            // every later operation skips its client call.
            mqttClient.setCallback(this); // defines callback methods
            EffortApplication.log(TAG, ".end of initMqttConnection() : ");
        } catch (Throwable e) {
            EffortApplication.log(TAG, "Exception in initMqttConnection() " + e.toString());
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        try {
            MqttMessage mqttMessage = token.getMessage();
            // The token may no longer hold the message, in which case there is nothing to report.
            if (mqttMessage == null) {
                return;
            }
            String message = new String(mqttMessage.getPayload());

            EffortApplication.log(TAG, ".deliveryComplete(): " + message);
            if (TextUtils.isEmpty(message))
                return;
            // An explicit broadcast to MqttMessageStoreReceiver tagged messageDeliveryReceipt,
            // carrying the payload decoded with the platform default charset, which matches how
            // publish encodes it.
            Intent intent = new Intent(context, MqttMessageStoreReceiver.class);
            intent.putExtra("type", "messageDeliveryReceipt");
            intent.putExtra("message", message);
            context.sendBroadcast(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * Unlike isConnected this always logs and updates settings, so it is what connect uses before
     * deciding to connect.
     */
    public boolean verifyConnected(String method) {
        boolean result = false;
        try {
            if (mqttClient != null) {
                result = mqttClient.isConnected();
            }
        } catch (Throwable e) {
        }
        EffortApplication.logEvent(method, DateUtils2.getCurrentTime() + ": isMqttConnected(): " + result);
        // A live connection switches later connects to a persistent session; nothing here sets the
        // flag back to true.
        if (result) {
            SettingsStore.getInstance(context).setSetting("mqtt_clean_session",
                    "false");
        }
        return result;
    }

    /**
     * Side-effect free apart from optional logging; any exception from the client counts as not
     * connected.
     */
    public boolean isConnected(String method, boolean log) {
        boolean result = false;

        try {
            if (mqttClient != null) {
                result = mqttClient.isConnected();
            }
        } catch (Throwable e) {
        }
        if (log)
            EffortApplication.logEvent(method, DateUtils2.getCurrentTime() + ": isMqttConnected(): " + result);
        return result;
    }

    public void publish(String topic, String message, boolean retained, int qos) {
        EffortApplication.log(TAG, ".publish() entered");
        try {

            // Messages are sent only while connected or while connectPending is set.
            if (isConnected("In publish", false) || connectPending) {
                // Stored as epoch milliseconds text before the publish call, so it records the
                // attempt even if the async publish later fails.
                SettingsStore.getInstance(context).setSetting("mqttLastPublishedTime", String.valueOf(System.currentTimeMillis()));
                MqttMessage mqttMessage = new MqttMessage(message.getBytes());

                mqttMessage.setRetained(retained);
                mqttMessage.setQos(qos);
                MqttActionHandler actionHandler =
                        new MqttActionHandler(context, EffortProvider.Mqtt.Action.PUBLISH);

                EffortApplication.log(TAG,
                        ".publish() - Publishing " + message + " to: " + topic + ", with QoS: " + qos + " with retained flag set to " + retained);
                if (mqttClient != null) {
                    mqttClient.publish(topic, mqttMessage, context, actionHandler);
                }
                EffortApplication.log(TAG, "published");

            } else {
                retryConnect();
            }

        } catch (MqttPersistenceException e) {
            EffortApplication.log(TAG, ".publish() MqttPersistenceException: " + e.toString());
        } catch (MqttException e) {
            EffortApplication.log(TAG, ".publish() MqttException: " + e.toString());
        } catch (Throwable e) {
            EffortApplication.log(TAG, ".publish() Throwable: " + e.toString());
        }
    }

    /**
     * Serialises the DTO, broadcasts the current time locally under action "time", then publishes
     * at QoS 1, not retained; any error, including a null JSON, is only logged.
     */
    public void publishMessage(MqttMessageDto msg, String topic, Context context) {
        try {
            EffortApplication.log(TAG, ".publishMessage() entered");

            JSONObject json = msg.toJson(context);
            String messageTime = Long.toString(System.currentTimeMillis());
            Intent intent = new Intent("time");
            intent.putExtra("time", messageTime);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            publish(topic, json.toString(), false, 1);
            EffortApplication.log(TAG, ".publishMessage() end");
        } catch (Throwable e) {
            EffortApplication.log(TAG, ".publishMessage() Throwable: " + e.toString());
        }
    }

    /**
     * Tells the sender of a one-to-one message that it arrived: the message's JSON (without its
     * text) goes back to the sender's topic, where the sender's receiver finds its own id as the
     * sender and marks the message with that ack_key delivered.
     */
    public void sendAcknowledgement(MqttMessageDto message, String sender, Context context) {
        JSONObject json = message.toJson(context);
        // Nothing is sent when the DTO yields no JSON or the sender topic is empty.
        if (json == null || TextUtils.isEmpty(sender)) {
            return;
        }
        json.remove("message");
        publish(sender, json.toString(), false, 1);
    }

    /**
     * Returns the delivery token, or null when there is no network or the publish throws, for
     * example after disconnect has nulled the client; synchronized so two pings never run
     * together.
     */
    public synchronized IMqttDeliveryToken sendKeepAlive() {
        IMqttDeliveryToken token = null;
        try {
            SettingsStore settingsStore = SettingsStore.getInstance(context);
            if (AppUtils.isNetworkAvailable(context)) {
                // For username u1 the topic is "/users/u1/keepalive" and the payload is
                // {"type":9}.
                String topic = String.format(Locale.US, "/users/%s/keepalive", AppUtils.getMqttUsername(context));
                JSONObject json = new JSONObject();
                AppUtils.putJsonValue(json, "type", 9);
                MqttMessage mqttMessage = new MqttMessage(json.toString().getBytes());
                mqttMessage.setQos(1);
                // Published without an action listener, so its result is seen only through the
                // returned token and deliveryComplete.
                token = mqttClient.publish(topic, mqttMessage);
                EffortApplication.logEvent("PING MSG SEND", DateUtils2.getCurrentTime() + ": " + json.toString());
                // Written only after publish returns without throwing.
                settingsStore.setSetting("mqttLastPingPublishedTime", System.currentTimeMillis() + "");
            }
        } catch (Throwable e) {
            token = null;
        }
        return token;
    }

    /**
     * topics and qos are parallel arrays: qos[i] is the level for topics[i], so both must have the
     * same length.
     */
    public void subscribe(String[] topics, int[] qos) {
        EffortApplication.log(TAG, ".subscribe([],[]) entered");
        try {

            if (isConnected("In subscribe([],[])", false) || connectPending) {
                EffortApplication.log(TAG,
                        ".subscribe() - Subscribing to: " + AppUtils.joinTopics(topics) + ", with QoS: "
                                + AppUtils.joinQos(qos));
                if (mqttClient != null) {
                    mqttClient.subscribe(topics, qos);
                }
                EffortApplication.log(TAG, ".subscribe([],[]) Done");
            } else {
                retryConnect();
            }

        } catch (MqttException e) {
            EffortApplication.log(TAG, ".subscribe([],[]) MqttException: " + e.toString());
        } catch (Throwable e) {
            EffortApplication.log(TAG, ".subscribe([],[]) Throwable: " + e.toString());
        }

    }

    /**
     * Releases the client's service bindings, closes it and stops MqttService; afterwards connect,
     * publish and subscribe find no client until initClient runs again.
     */
    public void disconnect() {
        try {
            if (mqttClient != null) {
                EffortApplication.logEvent("UNREGISTERING", DateUtils2.getCurrentTime() + ": isMqttConnected(): ");
                mqttClient.unregisterResources();
                mqttClient.close();
                mqttClient = null;
                Intent intent = new Intent(context, MqttService.class);
                boolean result = context.stopService(intent);
                EffortApplication.logEvent("UNREGISTERING", DateUtils2.getCurrentTime() + ": Stopped the service: " + result);
            }
        } catch (Throwable e) {
            // Even on failure the reference is dropped so no half-closed client is reused.
            mqttClient = null;
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            String payload = new String(message.getPayload());
            // Empty payloads are dropped rather than forwarded.
            if (TextUtils.isEmpty(payload)) {
                return;
            }
            // Hands the topic and payload to MqttMessageStoreReceiver as messageReceived; all
            // processing of incoming messages happens there.
            Intent intent = new Intent(context, MqttMessageStoreReceiver.class);
            intent.putExtra("type", "messageReceived");
            intent.putExtra("topic", topic);
            intent.putExtra("message", payload);

            context.sendBroadcast(intent);
        } catch (Throwable e) {
        }
    }

}
