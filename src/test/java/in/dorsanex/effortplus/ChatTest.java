/*
 * Runs the chat end to end against a live MQTT broker: the app under test, acting as employee
 * 1001, and a plain paho client for employee 1004, each on a topic named by its own id. The app's
 * MqttService is created by Robolectric and handed to bindService. Once the app's connection is
 * up, the chat screen sends a message that the second client receives, and the client's reply
 * shows in the list and is acknowledged back on the client's topic. The finally block tears down
 * the client, the service and the connection manager, so they do not carry over into other tests.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mqtt.MqttConnectionManager;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat over the MQTT broker that the string mqtt_broker_url names (.ci/run starts mosquitto
 * there): Asha's app and a second employee's client, Priya's, on her own topic.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void aMessageReachesTheContactsTopicAndTheReplyShowsInTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // The connection manager is reset on its own, both here and in finally, so a connection
        // from another test is not reused.
        Singletons.reset(MqttConnectionManager.class);
        AppUtils.isRunning = false;
        SQLiteDatabase db = EffortDatabaseHelper.getInstance(app).getWritableDatabase();
        insert(db, "employees", "emp_id", 1001, "emp_first_name", "Asha", "emp_last_name", "Rao");
        insert(db, "employees", "emp_id", 1004, "emp_first_name", "Priya", "emp_last_name", "Nair");
        // The app acts as employee 1001, whose id is the topic it receives on.
        SettingsStore.getInstance(app).setSetting("employeeId", "1001");
        shadowOf(app).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);
        // the platform binds the declared service
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        // Robolectric does not start declared services on bind, so the component is mapped to the
        // real service's binder, and the app's bindService reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(new Intent()));

        List<String> priyaGot = new CopyOnWriteArrayList<>();
        MqttClient priya = new MqttClient(app.getString(R.string.mqtt_broker_url), "priya", new MemoryPersistence());
        priya.connect();
        try {
            // The client subscribes before the app starts sending, so no message is published
            // before anyone listens.
            priya.subscribe("1004", (topic, message) -> priyaGot.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            AppUtils.startMqttService(app);
            await(() -> MqttConnectionManager.getInstance(app).isConnected("test", false));

            EmployeeChatActivity chat = Robolectric.buildActivity(EmployeeChatActivity.class,
                    new Intent(app, EmployeeChatActivity.class).putExtra("_id", 1004L)).setup().get();
            EditText text = chat.findViewById(R.id.chatMessageEditText);
            // A message of spaces only is not sent: the count of exactly one received message
            // further down shows it.
            text.setText("  ");
            chat.findViewById(R.id.chatSendButton).performClick();
            text.setText("Please visit Sharma Traders");
            chat.findViewById(R.id.chatSendButton).performClick();
            await(() -> !priyaGot.isEmpty());
            assertEquals(1, priyaGot.size());
            JSONObject sent = new JSONObject(priyaGot.get(0));
            assertEquals("Please visit Sharma Traders", sent.getString("message"));
            // Each sent message carries an ack_key, which the receiving side echoes back.
            assertTrue(sent.toString(), sent.has("ack_key"));

            JSONObject reply = new JSONObject().put("type", 0).put("sender", "1004").put("sourceName", "Priya Nair")
                    .put("message", "On my way").put("key", 7).put("ack_key", 7).put("isGroupMsg", false);
            // QoS 1 and not retained, published on the app's topic 1001.
            priya.publish("1001", reply.toString().getBytes(StandardCharsets.UTF_8), 1, false);
            ListView messages = chat.findViewById(R.id.chatMessagesListView);
            // Two rows: the message sent and the reply received.
            await(() -> messages.getAdapter().getCount() == 2);
            // Asha's app acknowledges the reply on Priya's topic
            await(() -> priyaGot.size() == 2);
            // The acknowledgement echoes the reply's ack_key 7 but not its text.
            assertTrue(priyaGot.get(1), priyaGot.get(1).contains("\"ack_key\":7") && !priyaGot.get(1).contains("On my way"));
        } finally {
            priya.disconnect();
            service.onDestroy();
            Singletons.reset(MqttConnectionManager.class);
        }
    }

    /** The broker's traffic comes on paho's threads and reaches the app through the main looper. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), draining the main looper each
        // time; the final assert fails the test if the condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
