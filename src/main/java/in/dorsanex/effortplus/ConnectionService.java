/*
 * Runs as a background job that checks the MQTT connection and keeps it alive. onHandleWork does
 * nothing unless MQTT is enabled, the device is online and an employee id is stored. If the
 * manager reports it is not connected, the job tears the client down and restarts it. If it is
 * connected, the job compares the last ping publish and receive times kept in settings to choose
 * between a forced reconnect and a keep-alive plus a normal start task.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import mqtt.MqttConnectionManager;
import mqtt.MqttStartTask;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsStore;

import org.eclipse.paho.client.mqttv3.IMqttToken;


public class ConnectionService extends androidx.core.app.JobIntentService
  {

            /**
             * Waits one second, then disconnects, rebuilds the client and runs MqttStartTask with
             * true; an interrupt during the wait is ignored and the reconnect still proceeds.
             */
            private void reconnectMqtt(MqttConnectionManager connMgr) {
      try {
          Thread.sleep(1000);
      } catch (InterruptedException e) {
      }

      EffortApplication.log("ConnectionService: DISCONNECT AND RECONNECT", "Disconnecting the service and reconnect entered");
      connMgr.disconnect();
      connMgr.initClient();
      new MqttStartTask(EffortApplication.appContext().getApplicationContext(), true).execute();

  }

    /**
     * JobIntentService expects the same job id for every enqueue of a given service class.
     */
    static void enqueueWork(Context context, Intent work)
    {
        // Queues the work under job id 1007 for ConnectionService.
        androidx.core.app.JobIntentService.enqueueWork(context, ConnectionService.class, 1007, work);
    }

        private void logPingMessageId(MqttConnectionManager connMgr) {
            IMqttToken token = connMgr.sendKeepAlive();
            if(token != null) {
                token.getMessageId();
            }
        }

    @Override
    protected void onHandleWork(Intent intent)
    {
        try{

            if(AppUtils.isMqttEnabled(this.getApplicationContext()) && AppUtils.isOnline(this.getApplicationContext())) { //mqtt enabled

                SettingsStore settingsStore = SettingsStore.getInstance(this.getApplicationContext());
                String employeeId = settingsStore.getString("employeeId");
                if(TextUtils.isEmpty(employeeId)) {
                    return;
                }

                MqttConnectionManager connMgr = MqttConnectionManager.getInstance(this.getApplicationContext());
                if (connMgr.verifyConnected(ConnectionService.class.getName())) {

                    // A value of 0 means no ping time has been stored yet.
                    long lastPingMsgSend = settingsStore.getLongOr("mqttLastPingPublishedTime", 0);
                    long lastPingMsgReceive = settingsStore.getLongOr("mqttLastPingReceivedTime", 0);
                    long ONE_MINUTE = 1000 * 60;
                    // By value, TEN_MINUTES is 300000 ms (five minutes) and TWENTY_MINUTES is
                    // 1800000 ms (thirty minutes).
                    long TEN_MINUTES = ONE_MINUTE * 5;
                    long TWENTY_MINUTES = 1000 * 60 * 30;

                EffortApplication.log("LAST PING MSG SEND", DateUtils2.formatTime(lastPingMsgSend) + ": MSG RECEIVE: " + DateUtils2.formatTime(lastPingMsgReceive));

                if(lastPingMsgSend != 0) {

//                If you have received a ping resp from the server or system just booted check for delay between last ping msg time and ping resp received..
                    if (((lastPingMsgSend > lastPingMsgReceive) && (lastPingMsgSend - lastPingMsgReceive > TEN_MINUTES) ) || (System.currentTimeMillis() - lastPingMsgReceive > TWENTY_MINUTES)){
                        EffortApplication.log("RESTARTING MQTT SERVICE:",DateUtils2.currentTimeString() + ": The delay is more than 10 minutes");
                    	reconnectMqtt(connMgr);
                    }
                    else {
                        logPingMessageId(connMgr);
                        new MqttStartTask(EffortApplication.appContext().getApplicationContext(), false).execute();
                    }
                }
                else {
                    logPingMessageId(connMgr);
                }
            }
            else
            {
            	try{
            	EffortApplication.log("RESTARTING MQTT SERVICE:",DateUtils2.currentTimeString() + ": mqtt connected false");
                reconnectMqtt(connMgr);
            	} catch (Exception e){
            	    EffortApplication.logError("ConnectionService", "Reconnect failed: " + e.toString());
            	}

            }
                    }

        } catch (Throwable throwable) {
                // Catching Throwable keeps any failure in a run from escaping the job; the failure
                // is only logged.
                EffortApplication.logError("ConnectionService", "Caught throwable: " + throwable.toString());
            }

    }

 }
