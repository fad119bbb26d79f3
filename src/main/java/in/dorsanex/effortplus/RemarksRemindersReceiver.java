/*
 * Posts a notification for a work item's remark reminder when a "reminderStart" broadcast arrives.
 * The extras carry the remark text, work spec id, work id and reminder time. The work is loaded
 * from WorksDao and notified only when the reminder time has passed, the work is not rejected, and
 * it is assigned to or shared with the employee id stored in settings. Tapping the notification
 * opens WorkActivity in view mode for that work, and the work id serves as both the PendingIntent
 * request code and the notification id.
 */
package in.dorsanex.effortplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Remarks Remainders broadcast receiver
 */
@SuppressWarnings({"deprecation", "JavadocReference"})
public class RemarksRemindersReceiver extends BroadcastReceiver {

  // Fields are filled on each onReceive call. When the intent has no extras, the reminder values
  // keep whatever this instance held before.
  SettingsStore prefs;
  Long workSpecId, workId, reminderDate;
  String remarks;
  WorksDao workRepository;
  String workName = "", remarksText = "";
  WorkSpecRepository workSpecStore;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    workSpecStore = WorkSpecRepository.getInstance(context);
    workRepository = WorksDao.getInstance(context);
    prefs = SettingsStore.getInstance(context);

    if (TextUtils.equals(action, "reminderStart")) {
      if (intent.getExtras() != null) {
        remarks = intent.getExtras().getString("remarks");
        // Missing longs default to 0. The keys "workSpecid" and "remiderDate" are read exactly as
        // spelt, so a sender must use the same keys.
        workSpecId = intent.getExtras().getLong("workSpecid", 0);
        workId = intent.getExtras().getLong("workId", 0);
        reminderDate = intent.getExtras().getLong("remiderDate", 0);
      }
      Work workRow = workRepository.getWork(workId);
      Long employeeId = prefs.getLong("employeeId");
      boolean isSharedWithMe = false;
      if (workRow != null
          && !TextUtils.isEmpty(workRow.getWorkSharingEmpIds())) {
        // The sharing list is a comma-separated id string. Example: employee 42 with "17,42"
        // splits into ["17","42"], which contains "42", so the work counts as shared.
        List<String> sharedEmployeeIds = new ArrayList<String>(Arrays.asList(
            TextUtils.split(workRow.getWorkSharingEmpIds(), ",")));
        if (sharedEmployeeIds.contains(String.valueOf(employeeId))) {
          isSharedWithMe = true;
        }
      }
      // notify only once the reminder time has passed and the work is assigned to or shared with the current employee
      if (System.currentTimeMillis() > reminderDate
          && workRow != null
          && !workRow.getRejected()
          && (AppUtils.isSameId(workRow.getAssignedTo(), employeeId)
          || isSharedWithMe)) {
        workName = workSpecStore.getWorkSpecName(workSpecId);
        remarksText = remarks;
        String contentText = remarks;
        Intent goBackIntent = new Intent(context, WorkActivity.class);
        goBackIntent.putExtra("editMode", false);
        goBackIntent.putExtra("workSpecId", workSpecId);
        goBackIntent.putExtra("_id", workId);

        // The work id is the request code, so each work gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of one already held for that work.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context.getApplicationContext(), workId.intValue(),
            goBackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int notificationIcon = AppUtils.isCustomTheme() ? R.drawable.kalpataru : AppUtils.getNotificationIcon();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        Notification notification;
        // API 26+ requires a channel. Creating the same "118" channel on every reminder is
        // harmless, since an existing id is kept rather than duplicated.
        if (Build.VERSION.SDK_INT >= 26) {
          String channelId = "118";
          String channelName = "remarks_reminder";
          NotificationChannel mChannel =
              new NotificationChannel(channelId, channelName,
                  NotificationManager.IMPORTANCE_HIGH);
          notificationManager.createNotificationChannel(mChannel);
          NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
              context, channelId);
          mBuilder.setAutoCancel(true);
          // -1 is DEFAULT_ALL: default sound, vibration and lights.
          mBuilder.setDefaults(-1);
          mBuilder.setContentTitle(workName);
          mBuilder.setContentText(remarksText);
          mBuilder.setTicker(contentText);
          mBuilder.setSmallIcon(notificationIcon);
          mBuilder.setContentIntent(pendingIntent);
          notification = mBuilder.build();
        } else {
          NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
              context.getApplicationContext());
          mBuilder.setAutoCancel(true);
          mBuilder.setDefaults(-1);
          mBuilder.setContentTitle(workName);
          mBuilder.setContentText(remarksText);
          mBuilder.setTicker(contentText);
          mBuilder.setSmallIcon(notificationIcon);
          mBuilder.setContentIntent(pendingIntent);
          notification = mBuilder.build();
        }

        // Notifying with the work id means a later reminder for the same work replaces the shown
        // notification instead of adding a second one.
        notificationManager.notify(workId.intValue(), notification);
      }
    }
  }
}
