/*
 * Receives broadcasts carrying MQTT traffic and routes them by their "type" extra, either to
 * incoming-message handling or to delivery-receipt handling. Both paths first stamp the
 * last-received time and the clean-session flag in SettingsStore, then parse the JSON payload and
 * update MqttMessagesDao. Incoming messages are deduplicated by ack_key, stored, acknowledged for
 * one-to-one chats, rebroadcast through MqttConnectionManager and, while the app is in the
 * background, shown as a notification. Any Throwable inside either handler is caught and dropped,
 * so a bad payload stops only that one broadcast.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.MqttMessageDto;
import in.dorsanex.effortplus.provider.EffortProvider;
import mqtt.MqttConnectionManager;

import org.json.JSONObject;

public class MqttMessageStoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the required permissions the broadcast is ignored entirely, so neither the
        // timestamps nor the message tables are touched.
        if (AppUtils.hasPermissions(EffortProvider.REQUIRED_PERMISSIONS, context)) {
            String type = "";
            if (intent.hasExtra("type")) {
                type = intent.getStringExtra("type");
            }
            // Type matching ignores case; a missing or unrecognised type leaves the broadcast
            // unhandled.
            if ("messageReceived".equalsIgnoreCase(type)) {
                handleMessageReceived(context, intent);
            } else if ("messageDeliveryReceipt".equalsIgnoreCase(type)) {
                handleDeliveryReceipt(context, intent);
            }
        }
    }

    private void handleDeliveryReceipt(Context context, Intent intent) {
        try {
            SettingsStore SettingsStore = in.dorsanex.effortplus.dao.SettingsStore.getInstance(context);
            // These settings are written before the empty-message check, so even a receipt with no
            // payload counts as recent MQTT activity.
            SettingsStore.setValue("mqttLastReceivedTime", String.valueOf(System.currentTimeMillis()));
            SettingsStore.setValue("mqtt_clean_session", "false");
            String stringMessage = "";
            if (intent.hasExtra("message")) {
                stringMessage = intent.getStringExtra("message");
            }
            EffortApplication.logMqtt("MqttMessageStoreReceiver", ".deliveryComplete(): " + stringMessage);
            if (TextUtils.isEmpty(stringMessage))
                return;
            MqttMessagesDao MqttMessagesDao = in.dorsanex.effortplus.dao.MqttMessagesDao.getInstance(EffortApplication.getInstance().getApplicationContext());
            String employeeId = SettingsStore.getValue("employeeId");
            JSONObject jsonObject = new JSONObject(stringMessage);
            // type 9 is a ping message
            if (AppUtils.getJsonInteger(jsonObject, "type") == 9) {
                EffortApplication.logInfo("PING MSG RECEIVED", DateUtils2.getCurrentDateTime() + ": " + stringMessage);
                SettingsStore.setValue("mqttLastPingReceivedTime", "" + System.currentTimeMillis());
            } else {
                Long ackKey = jsonObject.optLong("ack_key");
                String sender = jsonObject.optString("sender");
                boolean isReceipt = false;
                boolean isSuccessReceipt = false;
                MqttMessagesDao.updateReceiptStatus(isReceipt, ackKey, isSuccessReceipt);
                // Receipts for messages this employee sent also get message status 1; receipts for
                // other senders' messages only get the receipt update a second time.
                if (employeeId.equalsIgnoreCase(sender)) {
                    MqttMessagesDao.updateMessageStatus(isReceipt, ackKey, 1);
                } else {
                    MqttMessagesDao.updateReceiptStatus(isReceipt, ackKey, isSuccessReceipt);
                }
                // Listeners registered through LocalBroadcastManager for the "test" action get the
                // raw receipt JSON plus the handling time as a decimal string of epoch
                // milliseconds.
                Intent msgIntent = new Intent("test");
                msgIntent.putExtra("message", stringMessage);
                msgIntent.putExtra("time", Long.toString(System.currentTimeMillis()));
                LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Static, so it runs without a receiver instance; the payload comes from the "message" extra
     * and the topic from the "topic" extra, both defaulting to empty.
     */
    public static void handleMessageReceived(Context context, Intent intent) {
        try {
            String stringMessage = "";
            String topic = "";
            if (intent.hasExtra("message")) {
                stringMessage = intent.getStringExtra("message");
            }

            if (intent.hasExtra("topic")) {
                topic = intent.getStringExtra("topic");
            }
            SettingsStore SettingsStore = in.dorsanex.effortplus.dao.SettingsStore.getInstance(context);
            SettingsStore.setValue("mqttLastReceivedTime", String.valueOf(System.currentTimeMillis()));
            SettingsStore.setValue("mqtt_clean_session", "false");
            if (TextUtils.isEmpty(stringMessage))
                return;

            EffortApplication.logMqtt("MqttMessageStoreReceiver", "messageArrived: " + stringMessage + " topic: " + topic);
            String Id = SettingsStore.getValue("employeeId");

            JSONObject jsonObject = new JSONObject(stringMessage);
            Integer type = AppUtils.getJsonInteger(jsonObject, "type");
            String sender = AppUtils.getJsonString(jsonObject, "sender");
            String sourceName = AppUtils.getJsonString(jsonObject, "sourceName");
            String mqttMessageString = AppUtils.getJsonString(jsonObject, "message");
            Long key = AppUtils.getJsonLong(jsonObject, "key");
            Long ackKey = AppUtils.getJsonLong(jsonObject, "ack_key");
            Boolean isGroupMsg = AppUtils.getJsonBoolean(jsonObject, "isGroupMsg");
            if (isGroupMsg == null)
                isGroupMsg = false;
            Long timeStampLong = AppUtils.getJsonLong(jsonObject, "timeStamp");
            // A missing timeStamp falls back to the moment of handling; the value is kept as a
            // string for broadcastMessage and parsed back to a long for the DTO.
            timeStampLong = (timeStampLong == null) ? System.currentTimeMillis() : timeStampLong;
            String timeStamp = timeStampLong.toString();

            MqttMessagesDao MqttMessagesDao = in.dorsanex.effortplus.dao.MqttMessagesDao.getInstance(context);
            // Group messages already stored under this ack_key are dropped before any other work,
            // so redelivery creates no duplicate row or repeat notification.
            if (isGroupMsg != null && isGroupMsg) {
                if (ackKey != null && MqttMessagesDao.hasGroupMessage(ackKey))
                    return;
            }

            // A message whose sender is this employee is the echo of one sent from this device:
            // its sending status becomes 3 and it is rebroadcast, but no row is stored. Messages
            // with a null ack_key match neither branch and are only logged.
            if (ackKey != null && Id.equalsIgnoreCase(sender)) {
                MqttMessagesDao.updateSendingStatus(ackKey, 3, false, false);
                MqttConnectionManager.broadcastMessageResult(stringMessage, type, timeStamp, context);
                return;
            } else if (ackKey != null && !MqttMessagesDao.hasMessage(ackKey)) {
                MqttMessageDto mqttMessage = new MqttMessageDto();
                mqttMessage.setMessage(mqttMessageString);
                mqttMessage.setType(type);
                mqttMessage.setSender(sender);
                mqttMessage.setSourceName(sourceName);
                mqttMessage.setGroupMsg(isGroupMsg);
                mqttMessage.setTopic(topic);
                // Incoming rows start with read status 1, attachment download status 0 and
                // receiving status 2; one-to-one is the inverse of isGroupMsg.
                mqttMessage.setReadStatus(1);
                mqttMessage.setAttachmentDownloadStatus(0);
                mqttMessage.setTimeStamp(Long.parseLong(timeStamp));
                mqttMessage.setOutgoing(false);
                mqttMessage.setKey(key);
                mqttMessage.setReceivingStatus(2);
                mqttMessage.setReceivedTime(System.currentTimeMillis());
                if (isGroupMsg)
                    mqttMessage.setOneToOne(false);
                else
                    mqttMessage.setOneToOne(true);

                mqttMessage.setAckKey(ackKey);
                mqttMessage.setDeleted(false);

                MqttMessagesDao.insert(mqttMessage);

                // Only one-to-one messages are acknowledged back to their sender; the
                // acknowledgement runs on its own thread so onReceive does not wait on it.
                if (!isGroupMsg) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MqttConnectionManager.getInstance(context).sendAcknowledgement(mqttMessage, mqttMessage.getSender(), context);
                        }
                    }).start();
                }

                MqttConnectionManager.broadcastMessageResult(stringMessage, type, timeStamp, context);
                // Notifications appear only while the app is not in the foreground. A group
                // notification also needs mappedChatGroupIds to be non-empty and to contain the
                // group id as text, and is titled with the group name from ChatGroupDao;
                // one-to-one notifications use the source name.
                if (!EffortApplication.isAppInForeground()) {
                    if (isGroupMsg) {
                        Long groupId = Long.parseLong(mqttMessage.getGroupId());
                        String mappedChatGroupIds = SettingsStore.getValue("mappedChatGroupIds");
                        if (TextUtils.isEmpty(mappedChatGroupIds))
                            return;
                        else if (groupId == null)
                            return;
                        else if (!mappedChatGroupIds.contains(groupId.toString()))
                            return;
                        AppUtils.showMessageNotification(context, mqttMessage, "", ChatGroupDao.getInstance(context).getGroupName(groupId), true);
                    } else
                        AppUtils.showMessageNotification(context, mqttMessage, "", mqttMessage.getSourceName(), false);
                }
            }

            // Every early return above skips this closing log.
            EffortApplication.logMqtt("MqttMessageStoreReceiver", "messageArrived end: " + stringMessage + " topic: " + topic);
        } catch (Throwable t) {
            EffortApplication.logMqtt("MqttMessageStoreReceiver", "messageArrived failed: " + t);
        }

    }
}
