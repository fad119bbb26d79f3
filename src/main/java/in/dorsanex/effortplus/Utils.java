package in.dorsanex.effortplus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CustomerHistoryDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecEndConditionsDao;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.CustomerHistory;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.WorkActionSpecEndCondition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers that only some screens and services call; the shared ones stand in AppUtils.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The integer under key, or defaultValue when the key is missing, JSON null or not a number.
     */
    public static int getIntegerFromJsonOrDefault(JSONObject json, String key, int defaultValue) {
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }

    /**
     * A time of day as time fields keep it, "HH:mm" in local time; null gives null.
     */
    public static String formatTime(Date date) {
        return date == null ? null : new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    /**
     * "HH:mm" for a message sent today, "MMM dd HH:mm" for an older one.
     */
    public static String formatChatTime(Date date) {
        Calendar sent = Calendar.getInstance();
        sent.setTime(date);
        Calendar now = Calendar.getInstance();
        boolean today = sent.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && sent.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "MMM dd HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Weekday, date and time, in the device's 12 or 24 hour clock.
     */
    public static SimpleDateFormat getFullDateTimeFormat(Context context) {
        String time = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
        return new SimpleDateFormat("EEE, dd MMM yyyy " + time, Locale.getDefault());
    }

    /**
     * Copies what the Uri points at to the file at destination, creating its folder.
     */
    public static void copyToFile(Context context, Uri source, String destination) throws IOException {
        File target = new File(destination);
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Cannot read " + source);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Keeps text too large for a saved-instance Bundle in a private file; returns the key that
     * readSavedState takes.
     */
    public static long saveState(Context context, String state) {
        long key = System.nanoTime();
        File file = new File(context.getCacheDir(), "saved-state-" + key);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(state.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return -1;
        }
        return key;
    }

    /**
     * The text saveState kept under key, removing it; null when there is none.
     */
    public static String readSavedState(Context context, long key) {
        File file = new File(context.getCacheDir(), "saved-state-" + key);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    // ---- media files that the transfer service downloads ----

    /** The app logo from the branding settings, kept in the media folder. */
    public static String getAppLogoFilePath(Context context) {
        return AppUtils.getMediaDirectory() + "/branding/app_logo";
    }

    /** The home screen banner from the branding settings. */
    public static String getAppBannerFilePath(Context context) {
        return AppUtils.getMediaDirectory() + "/branding/app_banner";
    }

    /** The banner at the top of the navigation drawer. */
    public static String getDrawerBannerFilePath(Context context) {
        return AppUtils.getMediaDirectory() + "/branding/drawer_banner";
    }

    /** A home screen icon, "home_icons/12.svg" for media 12 of type image/svg+xml. */
    public static String getHomeScreenIconFilePath(Long mediaId, String mimeType, Context context) {
        return AppUtils.getMediaDirectory() + "/home_icons/" + mediaId + "." + getExtension(mimeType);
    }

    /** The icon of a quick link, "quick_links/12.png" for media 12 of type image/png. */
    public static String getQuickLinkFilePath(Long mediaId, String mimeType, Context context) {
        return AppUtils.getMediaDirectory() + "/quick_links/" + mediaId + "." + getExtension(mimeType);
    }

    /**
     * A knowledge base article keeps its own file name in a folder of its media id, so two
     * articles of the same name don't meet; without a name it is called after the media id.
     */
    public static String getArticleFilePath(Long mediaId, String extension, Context context, String name) {
        String fileName = TextUtils.isEmpty(name) ? mediaId + "." + extension : new File(name).getName();
        return AppUtils.getMediaDirectory() + "/articles/" + mediaId + "/" + fileName;
    }

    /** The file extension of a MIME type: "svg" for image/svg+xml, "jpeg" for image/jpeg. */
    private static String getExtension(String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            return extension;
        }
        String subtype = mimeType == null ? "" : mimeType.substring(mimeType.indexOf('/') + 1);
        return subtype.contains("+") ? subtype.substring(0, subtype.indexOf('+')) : subtype;
    }

    // ---- location of forms ----

    /** The settings key of the last GPS fix times that recordGpsFix keeps. */
    private static final String GPS_FIX_TIMES = "gpsFixTimes";
    private static final int GPS_FIX_TIMES_KEPT = 10;

    /** Keeps the time of a GPS fix with the last ones (at most ten, oldest first) as a JSON array. */
    public static void recordGpsFix(SettingsStore settings, Date fixTime, Context context) throws JSONException {
        String stored = settings.getString(GPS_FIX_TIMES);
        JSONArray times = TextUtils.isEmpty(stored) ? new JSONArray() : new JSONArray(stored);
        times.put(DateUtils2.format(fixTime));
        JSONArray kept = new JSONArray();
        for (int i = Math.max(times.length() - GPS_FIX_TIMES_KEPT, 0); i < times.length(); i++) {
            kept.put(times.getString(i));
        }
        settings.setSetting(GPS_FIX_TIMES, kept.toString());
    }

    /**
     * Whether a fix comes from a provider that the "locationProvider" setting asks for: GPS for GPS
     * (1) and GPS and network (5), network for network (2) and 5, fused for fused (3) and fused
     * with GPS fallback (4). A location filled by such a fix is flagged (enhanced), and the
     * unfinalized queries leave it to no other provider.
     */
    public static boolean getProviderFlag(SettingsStore settings, String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            return AppUtils.isGpsRequired(settings);
        }
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            return AppUtils.isNetworkAllowed(settings);
        }
        return AppUtils.isFusedProvider(settings) || AppUtils.isAlternateFusedProvider(settings);
    }

    /** Locations are taken from the device's own providers (GPS, network), not the fused one. */
    public static boolean isDeviceLocationEnabled(SettingsStore settings) {
        return AppUtils.isGpsRequired(settings) || AppUtils.isNetworkAllowed(settings);
    }

    /** How far (in metres) the device moves before the nearby customers are fetched again. */
    private static final float NEARBY_REFRESH_DISTANCE = 500f;

    /**
     * In nearby mode the customers near the device are fetched again once it is more than
     * NEARBY_REFRESH_DISTANCE from the point they were last fetched for (or none was kept), and
     * the new point is kept as "nearbyLatitude" and "nearbyLongitude".
     */
    public static void checkNearbyCustomers(Context context, String nearbyLatitude, String nearbyLongitude,
                                            double latitude, double longitude) {
        if (AppUtils.isNumber(nearbyLatitude, true) && AppUtils.isNumber(nearbyLongitude, true)) {
            float[] distance = new float[1];
            Location.distanceBetween(Double.parseDouble(nearbyLatitude.trim()), Double.parseDouble(nearbyLongitude.trim()),
                    latitude, longitude, distance);
            if (distance[0] <= NEARBY_REFRESH_DISTANCE) {
                return;
            }
        }
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setSetting("nearbyLatitude", String.valueOf(latitude));
        settings.setSetting("nearbyLongitude", String.valueOf(longitude));
        FetchNearbyCustomersService.enqueueFetch(context,
                new Intent().putExtra("latitude", latitude).putExtra("longitude", longitude));
    }

    /** The pending in-process alarms, by action and request code. */
    private static final Map<String, Runnable> alarms = new HashMap<>();
    private static final Handler alarmHandler = new Handler(Looper.getMainLooper());

    /**
     * After timeout milliseconds the capture screen is told by the local broadcast
     * "in.dorsanex.effortplus.LOCATION_TIMED_OUT" that no location came; cancelAlarm with that
     * action and request code 0 calls it off.
     */
    public static void scheduleLocationTimeout(Context context, long timeout) {
        final String action = "in.dorsanex.effortplus.LOCATION_TIMED_OUT";
        final Context appContext = context.getApplicationContext();
        cancelAlarm(action, 0, context);
        Runnable alarm = new Runnable() {
            @Override
            public void run() {
                synchronized (alarms) {
                    alarms.remove(action + ":" + 0);
                }
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(action));
            }
        };
        synchronized (alarms) {
            alarms.put(action + ":" + 0, alarm);
        }
        alarmHandler.postDelayed(alarm, timeout);
    }

    /** Calls off the pending alarm of the action and request code, when there is one. */
    public static void cancelAlarm(String action, int requestCode, Context context) {
        Runnable alarm;
        synchronized (alarms) {
            alarm = alarms.remove(action + ":" + requestCode);
        }
        if (alarm != null) {
            alarmHandler.removeCallbacks(alarm);
        }
    }

    // ---- customers ----

    /**
     * The order in which a customer field is checked when the customer is saved: the order of the
     * customer screen, where the district (22) follows the pin code (11); null for another id.
     */
    public static Integer getCustomerFieldOrder(Integer customerFieldId) {
        int index = CUSTOMER_FIELD_ORDER.indexOf(customerFieldId);
        return index < 0 ? null : index + 1;
    }

    private static final List<Integer> CUSTOMER_FIELD_ORDER = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 22, 12, 13, 14,
            15, 16, 17, 18, 19, 20, 21);

    /** Histories of a customer fetched from the server, saved (or updated by id and type). */
    public static void saveCustomerHistories(JSONArray histories, Context context, long localCustomerId)
            throws JSONException, ParseException {
        CustomerHistoryDao dao = CustomerHistoryDao.getInstance(context);
        for (int i = 0; i < histories.length(); i++) {
            dao.saveCustomerHistory(CustomerHistory.fromJson(histories.getJSONObject(i), context));
        }
    }

    /** Starts a background sync when items wait to be sent. */
    public static void checkPendingSync(Context context) {
        if (AppUtils.needsSync(context)) {
            AppUtils.startBackgroundSync(context);
        }
    }

    // ---- works and jobs ----

    /*
     * The job fields that a form or work field can be filled from (jobFieldId of the job form
     * auto fill mappings): 1 title, 2 description, 3 customer, 4 start time, 5 end time,
     * 6 priority, 7 phone, 8 street, 9 area, 10 city, 11 state, 12 country, 13 pin code,
     * 14 landmark, 15 customer name. Ids above LAST_STANDARD_JOB_FIELD_ID are the job type's own
     * fields, which a job brings no value of.
     */
    public static final int JOB_FIELD_CUSTOMER_ID = 3;
    public static final int JOB_FIELD_START_TIME = 4;
    public static final int JOB_FIELD_END_TIME = 5;
    public static final int LAST_STANDARD_JOB_FIELD_ID = 15;

    /**
     * The job's value of the job field: the start and end time as Date, the customer as its local
     * id (Long), the others as text; null when the job has none.
     */
    public static Object getJobFieldValue(Context context, Job job, Integer jobFieldId) {
        if (job == null || jobFieldId == null) {
            return null;
        }
        switch (jobFieldId) {
            case 1: return job.getTitle();
            case 2: return job.getDescription();
            case JOB_FIELD_CUSTOMER_ID: return job.getLocalCustomerId();
            case JOB_FIELD_START_TIME: return job.getStartTime();
            case JOB_FIELD_END_TIME: return job.getEndTime();
            case 6: return job.getPriority() == null ? null : String.valueOf(job.getPriority());
            case 7: return job.getPhoneNumber();
            case 8: return job.getAddress();
            case 9: return job.getArea();
            case 10: return job.getCity();
            case 11: return job.getState();
            case 12: return job.getLocality();
            case 13: return job.getPincode();
            case 14: return job.getLandmark();
            case 15: return job.getCustomerName();
            default: return null;
        }
    }

    /**
     * The value a field of fieldType takes from the job by the mapping, as the field keeps it: a
     * date field the day ("yyyy-MM-dd"), a time field "HH:mm", other fields a time as the stored
     * date-time; the customer as its local id in an id field, else as its name; null when the job
     * has no value.
     */
    public static String getPrefillValue(FormController controller, int fieldType, Job job,
                                         JobFormAutoFillFieldMapping mapping, String fieldSpecUniqueId) {
        Object value = getJobFieldValue(controller.getApplicationContext(), job, mapping.getJobFieldId());
        if (value instanceof Date) {
            Date time = (Date) value;
            return fieldType == 3 ? AppUtils.formatDate(time) : fieldType == 11 ? formatTime(time) : AppUtils.formatDateTime(time);
        }
        if (value instanceof Long && !FieldSpec.isIdType(fieldType)) {
            return CustomerRepository.getInstance(controller.getApplicationContext()).getCustomerName((Long) value);
        }
        return value == null ? null : value.toString();
    }

    /** The day of the date, at midnight local time; null for null. */
    public static Date getDateOnly(Date date) {
        if (date == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /** The body of an advanced search: {"fields": [each search field in the compact form]}. */
    public static String buildSearchRequestJson(ArrayList<FormField> fields, Context context) throws JSONException {
        JSONArray array = new JSONArray();
        if (fields != null) {
            for (FormField field : fields) {
                array.put(field.toJson(context, true));
            }
        }
        return new JSONObject().put("fields", array).toString();
    }

    /** Action assignments of works from the server, saved with the sync time. */
    public static void saveWorkActionAssignments(JSONArray assignments, Context context, WorkActionAssignmentDao dao,
                                                 String syncTime) throws JSONException {
        for (int i = 0; assignments != null && i < assignments.length(); i++) {
            WorkActionAssignment assignment = WorkActionAssignment.fromJson(assignments.getJSONObject(i), context);
            if (assignment != null) {
                dao.saveAssignment(assignment, syncTime);
            }
        }
    }

    /** Action invitations of works from the server, saved with the sync time. */
    public static void saveWorkActionInvitations(JSONArray invitations, Context context, WorkActionInvitationDao dao,
                                                 String syncTime) throws JSONException {
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            WorkActionInvitation invitation = WorkActionInvitation.fromJson(invitations.getJSONObject(i), context);
            if (invitation != null) {
                dao.saveInvitation(invitation, syncTime);
            }
        }
    }

    /**
     * Whether the end conditions of the action are met by the values of its form: each condition
     * (on a field, or on any instance of a section field) is joined to the ones before it by its
     * conjunction (0 OR, else AND), starting from the first one's; false without conditions.
     */
    public static boolean isEndConditionMet(DatabaseWrapper db, Context context, Long actionSpecId, Long formId) {
        List<WorkActionSpecEndCondition> conditions = WorkActionSpecEndConditionsDao.getInstance(context)
                .findByWorkActionSpecId(db, actionSpecId);
        if (conditions == null || formId == null) {
            return false;
        }
        boolean result = !isOr(conditions.get(0));
        for (WorkActionSpecEndCondition condition : conditions) {
            boolean met = false;
            if (Integer.valueOf(1).equals(condition.getIsSectionField())) {
                for (Answer value : SectionFieldStore.getInstance(context).getFieldsByUniqueId(formId, condition.getTargetFieldExpression())) {
                    met = met || AppUtils.meetsCondition(value.getRemoteValue(), condition.getValue(),
                            condition.getFieldDataType(), condition.getCondition());
                }
            } else {
                FormField field = FieldsDao.getInstance(context).getFieldByUniqueId(formId, condition.getTargetFieldExpression());
                met = field != null && AppUtils.meetsCondition(field.getRemoteValue(), condition.getValue(),
                        condition.getFieldDataType(), condition.getCondition());
            }
            result = isOr(condition) ? result || met : result && met;
        }
        return result;
    }

    private static boolean isOr(WorkActionSpecEndCondition condition) {
        return condition.getConjunction() == null || condition.getConjunction() == 0;
    }

    /**
     * A notification of the work with the title and text, one per work; it opens the work on the
     * work screen that shows it (context).
     */
    public static void showWorkNotification(Context context, String title, String text, Long workId, Long workSpecId) {
        Intent open = new Intent(context, context.getClass()).putExtra("editMode", false)
                .putExtra("workSpecId", workSpecId).putExtra("_id", workId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), workId.intValue(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("118", "remarks_reminder", NotificationManager.IMPORTANCE_HIGH));
        }
        manager.notify(workId.intValue(), new NotificationCompat.Builder(context, "118").setAutoCancel(true)
                .setContentTitle(title).setContentText(text).setSmallIcon(AppUtils.getNotificationIcon())
                .setContentIntent(pendingIntent).build());
    }

    // ---- form input ----

    /** A text field's text option: its input is taken in capitals. */
    public static void applyTextOption(EditText editText) {
        AppUtils.addInputFilter(editText, new InputFilter.AllCaps());
    }
}
