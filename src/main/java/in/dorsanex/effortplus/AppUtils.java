package in.dorsanex.effortplus;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao2;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomEntityHistoryDao;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerStatusDao;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeGroupDao;
import in.dorsanex.effortplus.dao.EmployeeSignInReasonStore;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FollowUpFieldMappingStore;
import in.dorsanex.effortplus.dao.FormCleanUpRuleDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.MarkedLocationDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.NeighboringCellInfoDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.ReferenceFormInstanceSubmissionDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SpecialWorkingDayRepository;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowEntityMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowHistoryDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStageDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSharingMappingDao;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorkflowEntityVisibilityConditionDao;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.interfaces.WorkSyncCallback;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.AnniversaryDto2;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.CheckInCheckOutLocation;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CompletedActivityDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.CustomEntityCheckInCheckOut;
import in.dorsanex.effortplus.model.CustomEntityFilteringCriteria;
import in.dorsanex.effortplus.model.CustomEntityHistory;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EmployeeMap;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldSpec2;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.FieldValueSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormCleanUpRule;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormFieldColorDependencyCriteria;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.FormSpec2;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.FormSubmissionInstanceStatus;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.MqttMessageDto;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.OfflineCustomEntityUpdateConfiguration;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.model.QuickLinkParameter;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.effortplus.model.ReferenceFormInstanceSubmission;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.effortplus.model.SpecialWorkingDay;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.TagDto;
import in.dorsanex.effortplus.model.TerritoriesDto;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpecVisibilityCondition;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import in.dorsanex.effortplus.model.WorkCheckInLocationDto;
import in.dorsanex.effortplus.model.WorkFlowEntityVisibilityConditions;
import in.dorsanex.effortplus.model.WorkFlowFormSpecMapping;
import in.dorsanex.effortplus.model.WorkFlowHistory;
import in.dorsanex.effortplus.model.WorkFlowStatus;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto2;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto;
import in.dorsanex.effortplus.model.WorkSharingMapping;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUpDto;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.WorkflowStageDto;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import mqtt.MqttConnectionManager;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared helpers: JSON and ContentValues readers and writers, date and number formats,
 * server URLs with the device's auth parameters, settings reads, permission checks, view styling,
 * files and media, and the steps of check-in, sync and printing that several screens share.
 * Booleans are stored as "true"/"false" and dates in the database format of DateUtils2; JSON
 * dates use the server format of DateParser.
 */
public class AppUtils {

    // ---- ContentValues writers: a null value is stored as NULL ----

    public static void putString(ContentValues values, String key, String value) {
        values.put(key, value);
    }

    public static void putLong(ContentValues values, String key, Long value) {
        values.put(key, value);
    }

    public static void putInteger(ContentValues values, String key, Integer value) {
        values.put(key, value);
    }

    public static void putDouble(ContentValues values, String key, Double value) {
        values.put(key, value);
    }

    public static void putFloat(ContentValues values, String key, Float value) {
        values.put(key, value);
    }

    public static void putBoolean(ContentValues values, String key, Boolean value) {
        values.put(key, value == null ? null : value.toString());
    }

    public static void putDate(ContentValues values, String key, Date value) {
        values.put(key, DateUtils2.format(value));
    }

    public static void putStringValue(ContentValues values, String key, String value) {
        putString(values, key, value);
    }

    public static void putStringInValues(ContentValues values, String key, String value) {
        putString(values, key, value);
    }

    public static void putValue(ContentValues values, String key, String value) {
        putString(values, key, value);
    }

    public static void putValueOrNull(ContentValues values, String key, String value) {
        putString(values, key, value);
    }

    public static void putLongValue(ContentValues values, String key, Long value) {
        putLong(values, key, value);
    }

    public static void putLongInValues(ContentValues values, String key, Long value) {
        putLong(values, key, value);
    }

    public static void putInt(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putIntValue(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putIntegerValue(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putIntegerInValues(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putValue(ContentValues values, String key, Integer value) {
        putInteger(values, key, value);
    }

    public static void putDoubleInValues(ContentValues values, String key, Double value) {
        putDouble(values, key, value);
    }

    public static void putBooleanValue(ContentValues values, String key, Boolean value) {
        putBoolean(values, key, value);
    }

    public static void putBooleanInValues(ContentValues values, String key, Boolean value) {
        putBoolean(values, key, value);
    }

    public static void putFlag(ContentValues values, String key, Boolean value) {
        putBoolean(values, key, value);
    }

    public static void putValue(ContentValues values, String key, Boolean value) {
        putBoolean(values, key, value);
    }

    public static void putDateValue(ContentValues values, String key, Date value) {
        putDate(values, key, value);
    }

    public static void putDateInValues(ContentValues values, String key, Date value) {
        putDate(values, key, value);
    }

    // ---- JSON writers: a null value leaves the key out, the nullable ones send JSON null ----

    public static void putJsonValue(JSONObject json, String key, Object value) throws JSONException {
        json.put(key, value instanceof Date ? DateParser.format((Date) value) : value);
    }

    public static void putNullableValue(JSONObject json, String key, Object value) throws JSONException {
        putJsonValue(json, key, value == null ? JSONObject.NULL : value);
    }

    public static void putJsonString(JSONObject json, String key, String value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonLong(JSONObject json, String key, Long value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonInteger(JSONObject json, String key, Integer value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonDouble(JSONObject json, String key, Double value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonBoolean(JSONObject json, String key, Boolean value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonDate(JSONObject json, String key, Date value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putJsonInt(JSONObject json, String key, Integer value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putString(JSONObject json, String key, String value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putLong(JSONObject json, String key, Long value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putInt(JSONObject json, String key, Integer value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putStringInJson(JSONObject json, String key, String value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putLongInJson(JSONObject json, String key, Long value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putIntegerInJson(JSONObject json, String key, Integer value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putDoubleInJson(JSONObject json, String key, Double value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putBooleanInJson(JSONObject json, String key, Boolean value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putDateInJson(JSONObject json, String key, Date value) throws JSONException {
        putJsonValue(json, key, value);
    }

    public static void putNullableLong(JSONObject json, String key, Long value) throws JSONException {
        putNullableValue(json, key, value);
    }

    public static void putNullableInt(JSONObject json, String key, Integer value) throws JSONException {
        putNullableValue(json, key, value);
    }

    public static void putNullableBoolean(JSONObject json, String key, Boolean value) throws JSONException {
        putNullableValue(json, key, value);
    }

    public static void putNullableDate(JSONObject json, String key, Date value) throws JSONException {
        putNullableValue(json, key, value);
    }

    // ---- JSON readers: a missing key or JSON null reads as null, nothing throws ----

    public static String getJsonString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static Long getJsonLong(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optLong(key);
    }

    public static Integer getJsonInteger(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optInt(key);
    }

    public static Double getJsonDouble(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optDouble(key);
    }

    public static Boolean getJsonBoolean(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optBoolean(key);
    }

    public static Date getJsonDate(JSONObject json, String key) {
        return DateUtils2.parse(getJsonString(json, key));
    }

    public static Object getJsonValue(JSONObject json, String key) {
        return json.isNull(key) ? null : json.opt(key);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    /** The object under the key, or at the slash-separated path; null when there is none. */
    public static JSONObject getJsonObject(JSONObject json, String path) {
        Object value = getValueAtPath(json, path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** A list of numbers, or null when the key holds no array. */
    public static List<Long> jsonLongList(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optLong(i));
        }
        return list;
    }

    /**
     * Follows a slash-separated path of keys, for example "forms/specs/formSpecs"; an array met on
     * the way is entered at its first element. Null when a step is missing.
     */
    public static Object getValueAtPath(JSONObject json, String path) {
        Object value = json;
        for (String key : path.split("/")) {
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).opt(0);
            }
            if (!(value instanceof JSONObject) || ((JSONObject) value).isNull(key)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        return value;
    }

    public static JSONArray getJsonSection(JSONObject json, String path) {
        Object value = getValueAtPath(json, path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static String getString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String optString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String readString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String jsonString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String getStringOrNull(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String getNullableString(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String getStringFromJson(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String optStringValue(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static String getJsonField(JSONObject json, String key) {
        return getJsonString(json, key);
    }

    public static Long getLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long optLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long readLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long jsonLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long getLongOrNull(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long getNullableLong(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long getLongFromJson(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long getLongValue(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Long optLongValue(JSONObject json, String key) {
        return getJsonLong(json, key);
    }

    public static Integer getInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getInt(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getJsonInt(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer optInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer optIntegerValue(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer readInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer jsonInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getIntegerOrNull(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getNullableInteger(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getIntegerFromJson(JSONObject json, String key) {
        return getJsonInteger(json, key);
    }

    public static Integer getIntOrDefault(JSONObject json, String key, int defaultValue) {
        return json.isNull(key) ? defaultValue : getJsonInteger(json, key);
    }

    public static Double readDouble(JSONObject json, String key) {
        return getJsonDouble(json, key);
    }

    public static Double getDoubleFromJson(JSONObject json, String key) {
        return getJsonDouble(json, key);
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean optBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean readBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean jsonBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getBooleanOrNull(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getNullableBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getBooleanFromJson(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getBooleanValue(JSONObject json, String key) {
        return getJsonBoolean(json, key);
    }

    public static Boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue) {
        return json.isNull(key) ? defaultValue : getJsonBoolean(json, key);
    }

    public static Boolean optBooleanWithDefault(JSONObject json, String key, boolean defaultValue) {
        return getBooleanOrDefault(json, key, defaultValue);
    }

    public static Date getDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date optDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date readDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date jsonDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date getDateOrNull(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date getNullableDate(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date getDateFromJson(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date getDateValue(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static Date optDateValue(JSONObject json, String key) {
        return getJsonDate(json, key);
    }

    public static JSONArray optJsonArray(JSONObject json, String key) {
        return getJsonArray(json, key);
    }

    public static JSONArray jsonArray(JSONObject json, String key) {
        return getJsonArray(json, key);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return getJsonArray(json, key);
    }

    public static JSONObject optJsonObject(JSONObject json, String key) {
        return getJsonObject(json, key);
    }

    public static List<Long> optLongList(JSONObject json, String key) {
        return jsonLongList(json, key);
    }

    // ---- equality: numbers compare by value, whatever their boxed type; null equals only null ----

    public static boolean areEqual(Object first, Object second) {
        if (first instanceof Number && second instanceof Number) {
            return first instanceof Double || first instanceof Float || second instanceof Double || second instanceof Float
                    ? ((Number) first).doubleValue() == ((Number) second).doubleValue()
                    : ((Number) first).longValue() == ((Number) second).longValue();
        }
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean valuesEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean valuesMatch(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean areSameValues(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalBooleans(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalDates(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalDateTimes(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalLongs(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean equalsLong(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean longEquals(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean longsEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean integerEquals(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean integersEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isEqualId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSame(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameValue(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameDouble(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameTimestamp(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameEntity(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameWork(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameFieldSpec(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isSameClientSideId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean matchesId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean matchesLocalId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean matchesFlag(Object expected, Object flag) {
        return areEqual(expected, flag);
    }

    public static boolean matchesStatus(Object expected, Object status) {
        return areEqual(expected, status);
    }

    public static boolean matchesPage(Object pageId, Object tabPageId) {
        return areEqual(pageId, tabPageId);
    }

    /** A value spec id is valid for a field when it belongs to the field's own spec. */
    public static boolean isValidFieldValue(Long fieldSpecId, Long valueFieldSpecId) {
        return areEqual(fieldSpecId, valueFieldSpecId);
    }

    public static boolean areMapsEqual(Map<String, String> first, Map<String, String> second) {
        return areEqual(first, second);
    }

    // ---- ids and lists ----

    /** True when the list holds the id, or an entry whose id it is. */
    public static boolean containsId(List<?> list, Long id) {
        if (list != null) {
            for (Object item : list) {
                Object itemId = item instanceof WorkStatusHistoryDto ? ((WorkStatusHistoryDto) item).getId()
                        : item instanceof Work ? ((Work) item).getLocalId() : item;
                if (areEqual(itemId, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsWork(List<Work> works, Long localId) {
        return containsId(works, localId);
    }

    public static boolean containsDayPlanner(List<?> dayPlannerIds, Long localId) {
        return containsId(dayPlannerIds, localId);
    }

    public static boolean containsEntityId(List<?> entityIds, Long remoteId) {
        return containsId(entityIds, remoteId);
    }

    public static WorkStatusDto findWorkStatus(List<?> statuses, Long localId) {
        if (statuses != null) {
            for (Object status : statuses) {
                if (status instanceof WorkStatusDto && areEqual(((WorkStatusDto) status).getLocalId(), localId)) {
                    return (WorkStatusDto) status;
                }
            }
        }
        return null;
    }

    /** Adds each staged text holding one id to ids. */
    public static void collectIds(Collection<String> texts, List<Long> ids) {
        for (String text : texts) {
            Long id = parseLongOrNull(text);
            if (id != null) {
                ids.add(id);
            }
        }
    }

    public static void parseIds(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static void parseLongs(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static void parseRemoteIds(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static void toLongList(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static void parseLongIds(Collection<String> texts, List<Long> ids) {
        collectIds(texts, ids);
    }

    public static Long parseLongOrNull(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The parts of a comma-separated list, each trimmed ("4, 9" as MultiItemField joins ids); none for an empty or null text. */
    public static String[] splitIds(String text) {
        return TextUtils.isEmpty(text) ? new String[0] : text.trim().split("\\s*,\\s*");
    }

    public static String[] splitValues(String text) {
        return splitIds(text);
    }

    public static String[] toIdsExtra(String text) {
        return splitIds(text);
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /** The list without the given value, joined with commas again. */
    public static String removeValue(String[] values, String value) {
        List<String> kept = new ArrayList<>();
        for (String item : values) {
            if (!item.trim().equals(value.trim())) {
                kept.add(item);
            }
        }
        return TextUtils.join(",", kept);
    }

    public static String removeFromArray(String[] values, String value) {
        return removeValue(values, value);
    }

    public static String removeId(String[] values, String value) {
        return removeValue(values, value);
    }

    public static String removeItem(String[] values, String value) {
        return removeValue(values, value);
    }

    /** The ids of the first comma-separated list that the second does not hold. */
    public static String removeIds(String ids, String idsToRemove) {
        List<String> remove = Arrays.asList(splitIds(idsToRemove));
        List<String> kept = new ArrayList<>();
        for (String id : splitIds(ids)) {
            if (!remove.contains(id)) {
                kept.add(id);
            }
        }
        return TextUtils.join(",", kept);
    }

    /** True when the two comma-separated lists share an id. */
    public static boolean hasMatchingIds(String ids, String otherIds) {
        List<String> others = Arrays.asList(splitIds(otherIds));
        for (String id : splitIds(ids)) {
            if (others.contains(id)) {
                return true;
            }
        }
        return false;
    }

    public static int indexOf(Object[] values, Object value) {
        return indexOf(Arrays.asList(values), value);
    }

    public static int indexOf(List<?> values, Object value) {
        for (int i = 0; values != null && i < values.size(); i++) {
            if (areEqual(values.get(i), value)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfString(String[] values, String value) {
        return indexOf(values, value);
    }

    public static int indexOfString(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int indexOfItem(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int indexOfValue(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int findIndex(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int findIndexOf(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int getSelectionIndex(List<String> values, String value) {
        return indexOf(values, value);
    }

    public static int findIndexInList(List<String> values, String value, Context context) {
        return indexOf(values, value);
    }

    public static String joinTopics(String[] topics) {
        return TextUtils.join(", ", topics);
    }

    public static String joinQos(int[] qos) {
        return Arrays.toString(qos);
    }

    // ---- text ----

    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean isNotBlank(String text) {
        return hasText(text);
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** The trimmed text of the input, or null when it is blank. */
    public static String getTrimmedText(EditText editText) {
        if (editText == null || editText.getText() == null) {
            return null;
        }
        String text = editText.getText().toString().trim();
        return text.length() == 0 ? null : text;
    }

    public static String readText(EditText editText) {
        return getTrimmedText(editText);
    }

    public static String getText(EditText editText) {
        return getTrimmedText(editText);
    }

    public static String getEditTextValue(EditText editText) {
        return getTrimmedText(editText);
    }

    public static Double getDoubleOrNull(EditText editText) {
        String text = getTrimmedText(editText);
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whole or decimal digits; a leading minus only when signed is true. The empty text is not a
     * number.
     */
    public static boolean isNumber(String text, boolean signed) {
        return text != null && text.trim().matches((signed ? "-?" : "") + "\\d+(\\.\\d+)?");
    }

    public static boolean isNumeric(String text, boolean signed) {
        return isNumber(text, signed);
    }

    /** An empty address passes unless one is required. */
    public static boolean isValidEmail(String email, boolean required) {
        return TextUtils.isEmpty(email) ? !required : Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidPhone(String phone, boolean required) {
        return TextUtils.isEmpty(phone) ? !required : phone.trim().matches("\\+?[0-9]{7,15}");
    }

    /** A device id is made of letters and digits and is not all zeros. */
    public static boolean isValidDeviceId(String deviceId) {
        return deviceId != null && deviceId.matches("[0-9A-Za-z]{8,}") && !deviceId.matches("0+");
    }

    public static boolean isValidFilePath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isValidMediaPath(String path) {
        return isValidFilePath(path);
    }

    public static Integer toIntegerValue(Number value) {
        return value == null ? null : value.intValue();
    }

    /** The 0-31 ASU reading of the radio as a 0-4 bar level. */
    public static Integer toSignalStrength(int asu) {
        return asu <= 2 || asu == 99 ? 0 : asu >= 12 ? 4 : asu >= 8 ? 3 : asu >= 5 ? 2 : 1;
    }

    public static LatLng toLatLng(double latitude, double longitude) {
        return new LatLng(latitude, longitude);
    }

    /** Null when the record holds no location. */
    public static LatLng toLatLng(LocationRecord location) {
        return location == null || !location.hasLocation() ? null : toLatLng(location.getLatitude(), location.getLongitude());
    }

    // ---- dates: the database form is DateUtils2's, the local text forms are these ----

    private static final String LOCAL_DATE = "yyyy-MM-dd";
    private static final String LOCAL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final List<String> MONTH_NAMES = new ArrayList<>();

    private static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Reads local "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text; null when it is neither. */
    private static Date parseLocal(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        text = text.trim();
        return new SimpleDateFormat(text.length() > 10 ? LOCAL_DATE_TIME : LOCAL_DATE, Locale.US).parse(text, new ParsePosition(0));
    }

    /**
     * Moves local date text by the amount of the calendar field, keeping its form; text that is no
     * date moves from now.
     */
    private static String shift(String text, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        Date date = parseLocal(text);
        if (date != null) {
            calendar.setTime(date);
        }
        calendar.add(field, amount);
        return format(calendar.getTime(), text != null && text.trim().length() > 10 ? LOCAL_DATE_TIME : LOCAL_DATE);
    }

    public static String addDays(String date, int days) {
        return shift(date, Calendar.DATE, days);
    }

    public static String subtractDays(String date, int days) {
        return addDays(date, -days);
    }

    public static String addMonths(String date, int months) {
        return shift(date, Calendar.MONTH, months);
    }

    public static String addYears(String date, int years) {
        return shift(date, Calendar.YEAR, years);
    }

    /** Local text compares in time order; text that is no date is after nothing. */
    public static boolean isDateAfter(String date, String otherDate) {
        Date value = parseLocal(date), other = parseLocal(otherDate);
        return value != null && other != null && value.after(other);
    }

    /** From the start (included) up to the end (excluded); text that is no date is in no range. */
    public static boolean isDateInRange(String start, String end, String date) {
        Date value = parseLocal(date), from = parseLocal(start), to = parseLocal(end);
        return value != null && from != null && to != null && !value.before(from) && value.before(to);
    }

    /** The day of the date's month given by monthStarts (1 when unset), as "yyyy-MM-dd". */
    public static String getMonthStartDate(String date, String monthStarts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseLocal(date));
        calendar.set(Calendar.DAY_OF_MONTH, isNumber(monthStarts, false) ? Integer.parseInt(monthStarts.trim()) : 1);
        return format(calendar.getTime(), LOCAL_DATE);
    }

    /** The day named by weekStarts ("Monday", or 1-7 from Sunday) in the date's week, as "yyyy-MM-dd". */
    public static String getWeekStartDate(String date, String weekStarts) {
        int day = Calendar.SUNDAY;
        String[] names = new DateFormatSymbols(Locale.US).getWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            if (names[i].equalsIgnoreCase(weekStarts) || String.valueOf(i).equals(weekStarts)) {
                day = i;
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseLocal(date));
        calendar.set(Calendar.DAY_OF_WEEK, day);
        return format(calendar.getTime(), LOCAL_DATE);
    }

    public static void initMonthNames() {
        if (MONTH_NAMES.isEmpty()) {
            MONTH_NAMES.addAll(Arrays.asList(new DateFormatSymbols(Locale.US).getMonths()).subList(0, 12));
        }
    }

    /** Month names to their number, "January" to 1. */
    public static HashMap<String, Integer> getMonthIndexMap() {
        initMonthNames();
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < MONTH_NAMES.size(); i++) {
            map.put(MONTH_NAMES.get(i), i + 1);
        }
        return map;
    }

    /** Local "yyyy-MM-dd HH:mm:ss". */
    public static String formatDateTime(Date date) {
        return format(date, LOCAL_DATE_TIME);
    }

    /** The value a date field stores: the local day as "yyyy-MM-dd". */
    public static String formatStoredDate(Date date) {
        return format(date, LOCAL_DATE);
    }

    public static String formatDate(Date date) {
        return formatStoredDate(date);
    }

    public static String formatRemoteDate(Date date) {
        return formatStoredDate(date);
    }

    public static String formatDateForStorage(Date date) {
        return formatStoredDate(date);
    }

    public static String getTodayDate() {
        return formatStoredDate(new Date());
    }

    public static Date parseDate(String text) {
        return DateUtils2.parse(text);
    }

    public static Date parseDateTime(String text) {
        return parseDate(text);
    }

    public static Date normalizeDate(String text) {
        return parseDate(text);
    }

    /** A stored date or date-time, or an "HH:mm" time of today. */
    public static Date parseStoredDate(String text) {
        if (text != null && text.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            String[] parts = text.trim().split(":");
            return buildTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
        return parseDate(text);
    }

    /** An "HH:mm" time as minutes after midnight. */
    public static long parseTime(String text) {
        String[] parts = text.trim().split(":");
        return Long.parseLong(parts[0].trim()) * 60 + Long.parseLong(parts[1].trim().substring(0, 2));
    }

    /** A stored date (or "HH:mm" time) is allowed when it can be read; an empty one when not required. */
    public static boolean isDateAllowed(String value, boolean required) {
        return TextUtils.isEmpty(value) ? !required : parseStoredDate(value) != null;
    }

    public static boolean isTimeAllowed(String value, boolean required) {
        return isDateAllowed(value, required);
    }

    /** Today at the given hour and minute. */
    public static Date buildTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getTime(int hour, int minute) {
        return buildTime(hour, minute);
    }

    public static Date getTimeAsDate(int hour, int minute) {
        return buildTime(hour, minute);
    }

    public static Date dateForTime(int hour, int minute) {
        return buildTime(hour, minute);
    }

    public static Date createTime(int hour, int minute) {
        return buildTime(hour, minute);
    }

    public static Date toTime(int hour, int minute) {
        return buildTime(hour, minute);
    }

    public static Date makeTime(int hour, int minute) {
        return buildTime(hour, minute);
    }

    public static Date timeOfDay(int hour, int minute) {
        return buildTime(hour, minute);
    }

    public static Date getTimeOfDay(int hour, int minute) {
        return buildTime(hour, minute);
    }

    public static Date buildTimeOfDay(int hour, int minute) {
        return buildTime(hour, minute);
    }

    /** A new job starts at the next full hour and ends an hour later. */
    public static Date defaultStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date defaultEndTime() {
        return new Date(defaultStartTime().getTime() + 60 * 60 * 1000L);
    }

    /** Moves the working hour's start and end times onto today, keeping their times of day. */
    public static void adjustToToday(WorkingHour workingHour) {
        workingHour.setStartTime(onToday(workingHour.getStartTime()));
        workingHour.setEndTime(onToday(workingHour.getEndTime()));
    }

    private static Date onToday(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        return buildTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public static boolean isSameDay(Date first, Date second) {
        return first != null && second != null && format(first, LOCAL_DATE).equals(format(second, LOCAL_DATE));
    }

    /** Stored date texts on the same local day. */
    public static boolean isSameDate(String first, String second) {
        return isSameDay(parseDate(first), parseDate(second));
    }

    public static boolean isSameDayString(String first, String second) {
        return isSameDate(first, second);
    }

    public static Date currentDate() {
        return new Date();
    }

    public static Date getCurrentTime() {
        return currentDate();
    }

    public static Date getStartOfDay() {
        return DateUtils2.parse(DateUtils2.getStartOfDay(Calendar.getInstance()));
    }

    public static Date getEndOfDay() {
        return new Date(getStartOfDay().getTime() + 24 * 60 * 60 * 1000L - 1000);
    }

    /** The stored form of local midnight, the given number of days after the calendar's day. */
    public static String getDayBoundary(Calendar day, int daysAfter) {
        Calendar calendar = (Calendar) day.clone();
        calendar.add(Calendar.DATE, daysAfter);
        return DateUtils2.getStartOfDay(calendar);
    }

    /** Stored form of the first moment of the calendar's month (field MONTH) or year (YEAR). */
    private static String periodBoundary(Calendar day, int field, boolean end) {
        Calendar calendar = (Calendar) day.clone();
        if (field == Calendar.YEAR) {
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (end) {
            calendar.add(field, 1);
        }
        String start = DateUtils2.getStartOfDay(calendar);
        return end ? DateUtils2.format(new Date(DateUtils2.parse(start).getTime() - 1000)) : start;
    }

    public static String getStartOfMonth(Calendar day) {
        return periodBoundary(day, Calendar.MONTH, false);
    }

    public static String getEndOfMonth(Calendar day) {
        return periodBoundary(day, Calendar.MONTH, true);
    }

    public static String getStartOfYear(Calendar day) {
        return periodBoundary(day, Calendar.YEAR, false);
    }

    public static String getEndOfYear(Calendar day) {
        return periodBoundary(day, Calendar.YEAR, true);
    }

    public static Date getDateHoursAgo(int hours) {
        return new Date(System.currentTimeMillis() - hours * 60 * 60 * 1000L);
    }

    /** The stored form of the time the given number of hours ago. */
    public static String getTimeBeforeHours(int hours) {
        return DateUtils2.format(getDateHoursAgo(hours));
    }

    public static String getCleanupCutoff(int hours) {
        return getTimeBeforeHours(hours);
    }

    public static String getCutoffTime(int hours) {
        return getTimeBeforeHours(hours);
    }

    /** A timestamp for file names, "yyyyMMdd_HHmmss". */
    public static String getTimestamp() {
        return format(new Date(), "yyyyMMdd_HHmmss");
    }

    public static String getTimeStamp() {
        return getTimestamp();
    }

    public static String timestampNow() {
        return getTimestamp();
    }

    public static String getFileTimestamp() {
        return getTimestamp();
    }

    public static String getUniqueFileSuffix() {
        return getTimestamp() + "_" + (System.nanoTime() % 1000);
    }

    public static Date getLocationTime(LocationRecord location) {
        return location == null ? null : location.getLocationTime();
    }

    // ---- display formats: the user's 12 or 24 hour clock ----

    public static SimpleDateFormat getDateFormat(Context context) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    }

    public static SimpleDateFormat getTimeFormat(Context context) {
        return new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a", Locale.getDefault());
    }

    public static SimpleDateFormat getDateTimeFormat(Context context) {
        return new SimpleDateFormat(getDateFormat(context).toPattern() + " " + getTimeFormat(context).toPattern(), Locale.getDefault());
    }

    public static SimpleDateFormat getLocalDateFormat(Context context) {
        return getDateFormat(context);
    }

    public static SimpleDateFormat createDateFormat(Context context) {
        return getDateFormat(context);
    }

    public static SimpleDateFormat createTimeFormat(Context context) {
        return getTimeFormat(context);
    }

    public static SimpleDateFormat getTimeOfDayFormat(Context context) {
        return getTimeFormat(context);
    }

    public static SimpleDateFormat getDisplayFormat(Context context) {
        return getTimeFormat(context);
    }

    public static SimpleDateFormat getFormDateFormat(Context context) {
        return getDateTimeFormat(context);
    }

    /** Weekday first, for example "Mon, 05 Jan 2020". */
    public static SimpleDateFormat getDisplayDateFormat(Context context) {
        return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
    }

    public static SimpleDateFormat getDayHeaderFormat(Context context) {
        return new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault());
    }

    public static SimpleDateFormat getFullDateFormat(Context context) {
        return new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
    }

    public static SimpleDateFormat getShortDateFormat(Context context) {
        return new SimpleDateFormat("dd MMM", Locale.getDefault());
    }

    public static String formatDisplayDate(Date date) {
        return format(date, "dd MMM yyyy hh:mm a");
    }

    public static String getDateText(Date date) {
        return format(date, "dd MMM");
    }

    public static String getDayText(Date date) {
        return format(date, "EEE");
    }

    // ---- numbers ----

    public static NumberFormat getNumberFormat(Context context) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(3);
        return format;
    }

    public static NumberFormat getDecimalFormat(Context context) {
        return getNumberFormat(context);
    }

    /** A number in the US form ("1,234.5"); text that is not a number throws android.net.ParseException. */
    public static double parseNumber(String text) {
        try {
            return NumberFormat.getNumberInstance(Locale.US).parse(text.trim()).doubleValue();
        } catch (ParseException e) {
            throw new android.net.ParseException(e.getMessage());
        }
    }

    public static double parseDecimal(String text) {
        return parseNumber(text);
    }

    /** The value rounded half up to the given number of decimals, for example "2.345" to "2.35". */
    public static String applyDecimalLimit(FormField2 field, int decimals, String value) {
        return new BigDecimal(value.trim()).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
    }

    public static String formatFieldValue(FormField2 field, int precision, String value) {
        return TextUtils.isEmpty(value) ? "" : applyDecimalLimit(field, precision, value);
    }

    /** Plain decimal text without a trailing ".0"; null for null. */
    public static String formatDecimal(Double value) {
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    /** Indian grouping with two decimals, for example 1234567.5 as "12,34,567.50". */
    public static String formatAmount(Double value) {
        if (value == null) {
            return null;
        }
        String plain = new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).abs().toPlainString();
        String whole = plain.substring(0, plain.indexOf('.'));
        String grouped = whole.length() <= 3 ? whole : whole.substring(whole.length() - 3);
        for (whole = whole.length() <= 3 ? "" : whole.substring(0, whole.length() - 3); whole.length() > 0;
             whole = whole.substring(0, Math.max(whole.length() - 2, 0))) {
            grouped = whole.substring(Math.max(whole.length() - 2, 0)) + "," + grouped;
        }
        return (value < 0 ? "-" : "") + grouped + plain.substring(plain.indexOf('.'));
    }

    /** "12 customers". */
    public static String formatCount(int count, String label) {
        return count + " " + label;
    }

    // ---- server requests: the device's auth parameters, signed URLs, the HTTP client ----

    /** The cipher that wraps the device secret for the server. */
    public static final String transformation = "RSA/ECB/PKCS1Padding";
    private static OkHttpClient httpClient;

    /**
     * Adds the device code and the API level, and with withSession also the session token the
     * server gave at login.
     */
    public static void addAuthParams(Context context, Uri.Builder builder, boolean withSession) {
        SettingsStore settings = SettingsStore.getInstance(context);
        builder.appendQueryParameter("code", settings.getString("code"));
        builder.appendQueryParameter("apiLevel", context.getString(R.string.app_level));
        if (withSession) {
            builder.appendQueryParameter("effortToken", settings.getString("effortToken"));
        }
    }

    public static void addAuthToUrl(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void addCommonParams(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void addCommonQueryParameters(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void addCommonQueryParams(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void addDeviceParams(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void appendAuthParams(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void appendCommonParams(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void appendCommonQueryParams(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void appendDefaultQueryParameters(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void appendRequestParams(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    public static void appendSessionParams(Context context, Uri.Builder builder, boolean withSession) {
        addAuthParams(context, builder, withSession);
    }

    /**
     * The URL with a "signature" parameter: UrlSigner's signature of the URL and the request body
     * (empty for a GET), keyed with the device secret.
     */
    public static String signUrl(String url, String body) {
        String signature = UrlSigner.signUrl(url, body == null ? "" : body, getDeviceSecret(EffortApplication.getAppContext()));
        return Uri.parse(url).buildUpon().appendQueryParameter("signature", signature).build().toString();
    }

    public static String getSignedUrl(String url, String body) {
        return signUrl(url, body);
    }

    public static String prepareUrl(String url, String body) {
        return signUrl(url, body);
    }

    public static String formatUrl(String url, String body) {
        return signUrl(url, body);
    }

    public static String buildUrl(String url, String body) {
        return signUrl(url, body);
    }

    public static String normalizeUrl(String url, String body) {
        return signUrl(url, body);
    }

    public static String fetchOrDefault(String url, String body) {
        return signUrl(url, body);
    }

    public static String appendCredentials(String url, String body) {
        return signUrl(url, body);
    }

    public static String appendJsonToUrl(String url, String body) {
        return signUrl(url, body);
    }

    public static String appendQueryParam(String url, String body) {
        return signUrl(url, body);
    }

    public static String buildRequestUrl(String url, String body) {
        return signUrl(url, body);
    }

    public static String getRequestUrl(String url, String body) {
        return signUrl(url, body);
    }

    /** The body the detail requests post: the device code. */
    public static String buildRequestJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", SettingsStore.getInstance(context).getString("code"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static String buildRequestBody(Context context) {
        return buildRequestJson(context);
    }

    public static String getRequestJson(Context context) {
        return buildRequestJson(context);
    }

    /** Gets the signed URL and returns the response body; null when the request fails. */
    public static String getResponse(String url, String body) {
        try (Response response = getHttpClient(EffortApplication.getAppContext())
                .newCall(new Request.Builder().url(signUrl(url, body)).build()).execute()) {
            return !response.isSuccessful() || response.body() == null ? null : response.body().string();
        } catch (IOException e) {
            EffortApplication.logError("AppUtils", "Request failed: " + e);
            return null;
        }
    }

    /** One client for the app, with the long timeouts that large sync responses need. */
    public static synchronized OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES).build();
        }
        return httpClient;
    }

    public static OkHttpClient createHttpClient(Context context) {
        return getHttpClient(context);
    }

    public static OkHttpClient buildHttpClient(Context context) {
        return getHttpClient(context);
    }

    /** A random key made once per installation, URL-safe Base64, kept in settings. */
    public static synchronized String getDeviceSecret(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);
        String secret = settings.getString("deviceSecret");
        if (TextUtils.isEmpty(secret)) {
            byte[] key = new byte[24];
            new SecureRandom().nextBytes(key);
            secret = Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_WRAP);
            settings.setSetting("deviceSecret", secret);
        }
        return secret;
    }

    /** Whether the device secret is sent to the server, as the "encryptionEnabled" setting says. */
    public static boolean isEncryptionEnabled() {
        return SettingsStore.getInstance(EffortApplication.getAppContext()).getBoolean("encryptionEnabled", false);
    }

    /** The data encrypted with the server's X.509 public key (Base64), as Base64 text. */
    public static String encryptWithPublicKey(byte[] data, String publicKey, String transformation) throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }

    // ---- connectivity and session ----

    private static SettingsStore settings(Context context) {
        return SettingsStore.getInstance(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context, boolean showMessage) {
        return checkConnectivity(context, showMessage);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context, boolean showMessage) {
        return checkConnectivity(context, showMessage);
    }

    public static boolean isInternetReachable(Context context) {
        return isNetworkAvailable(context);
    }

    /** Whether a network is up; without one, and when asked, the user is told. */
    public static boolean checkConnectivity(Context context, boolean showMessage) {
        boolean connected = isNetworkAvailable(context);
        if (!connected && showMessage) {
            showNoNetworkMessage(context);
        }
        return connected;
    }

    public static void showNoNetworkMessage(Context context) {
        showToast(context, "No active internet connection found. Please make sure you are connected to network.");
    }

    /** Uploads may use mobile data unless the "uploadVia" setting says "wifi". */
    public static boolean isMobileDataAllowed(Context context) {
        return !"wifi".equalsIgnoreCase(settings(context).getString("uploadVia"));
    }

    /** Data may not move now: only Wi-Fi is allowed and Wi-Fi is off. */
    public static boolean isDataSyncRestricted(Context context) {
        return !isMobileDataAllowed(context) && !isWifiConnected(context);
    }

    public static boolean isSyncBlocked(Context context) {
        return isDataSyncRestricted(context);
    }

    /** A network is up and the data settings let it be used; showMessage tells the user otherwise. */
    public static boolean isSyncAllowed(Context context, boolean showMessage) {
        return checkConnectivity(context, showMessage) && !isDataSyncRestricted(context);
    }

    public static boolean canSyncNow(Context context, boolean showMessage) {
        return isSyncAllowed(context, showMessage);
    }

    public static boolean isSyncDue(Context context, boolean showMessage) {
        return isSyncAllowed(context, showMessage);
    }

    public static boolean isConnectionAllowed(Context context, boolean showMessage) {
        return isSyncAllowed(context, showMessage);
    }

    public static boolean isFileTransferAllowed(Context context, boolean showMessage) {
        return isSyncAllowed(context, showMessage);
    }

    /** Signed in: an employee id is stored. */
    public static boolean isLoggedIn(Context context) {
        Long employeeId = settings(context).getLong("employeeId");
        return employeeId != null && employeeId != 0;
    }

    public static boolean isLoggedIn(Context context, boolean showMessage) {
        return isLoggedIn(context);
    }

    public static boolean isSessionActive(Context context) {
        return isLoggedIn(context);
    }

    /** Signed in through the one-time-password login of OppLoginActivity. */
    public static boolean isUserLoggedIn() {
        return "yes".equalsIgnoreCase(EffortApplication.getAppContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                .getString(OppLoginActivity.otpValidatedKey, "No"));
    }

    /** Whether an activity of the class (its full name) is on top of one of the app's tasks. */
    public static boolean isActivityRunning(Context context, String className) {
        for (ActivityManager.AppTask task : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks()) {
            ComponentName top = task.getTaskInfo().topActivity;
            if (top != null && top.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a service of the app whose class name ends with the name is running. */
    public static boolean isServiceRunning(Context context, String name) {
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().endsWith(name)) {
                return true;
            }
        }
        return false;
    }

    // ---- sync ----

    private static long lastProgressBroadcast;

    /**
     * Starts the sync worker unless one is queued or running (then false); with nobody signed in
     * the sync provisions the device (SyncService's init request). fullSync asks for all data
     * again, manualSync marks a sync the user asked for.
     */
    public static boolean startSync(Context context, boolean fullSync, Boolean manualSync, String source) {
        if (isSyncRunning(context)) {
            return false;
        }
        Data data = new Data.Builder().putBoolean("fullSync", fullSync).putBoolean("manualSync", Boolean.TRUE.equals(manualSync))
                .putString("syncSource", source).build();
        WorkManager.getInstance(context).enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(SyncService.class).setInputData(data).addTag(SyncService.TAG).build());
        return true;
    }

    public static boolean startSync(Context context, String source) {
        return startSync(context, false, false, source);
    }

    public static boolean startSync(Context context) {
        return startSync(context, "AppUtils");
    }

    public static void startManualSync(Context context, String source) {
        startSync(context, false, true, source);
    }

    public static void triggerSync(Context context, String source, boolean manualSync) {
        startSync(context, false, manualSync, source);
    }

    public static void requestSync(Context context, String source) {
        startSync(context, source);
    }

    public static void requestSync(Context context) {
        startSync(context);
    }

    public static void requestImmediateSync(Context context) {
        startManualSync(context, "requestImmediateSync");
    }

    public static void scheduleSync(Context context, String source) {
        startSync(context, source);
    }

    public static void scheduleSync(Context context) {
        startSync(context);
    }

    public static void startBackgroundSync(Context context) {
        if (canStartBackgroundSync(context)) {
            startSync(context, "startBackgroundSync");
        }
    }

    public static void syncData(Context context) {
        startSync(context, "syncData");
    }

    public static void setupSync(Context context) {
        startSync(context, "setupSync");
    }

    /** Starts a sync when the network allows it; false when it could not start. */
    public static boolean startSyncIfAllowed(Context context) {
        return isSyncAllowed(context, true) && startSync(context, "startSyncIfAllowed");
    }

    /** The next periodic sync is due a sync interval from now. */
    public static void scheduleNextSync(Context context) {
        EffortApplication.restartSyncAlarms();
    }

    public static void schedulePeriodicSync(Context context) {
        scheduleNextSync(context);
    }

    public static void refreshSyncTimers(Context context) {
        scheduleNextSync(context);
    }

    public static void refreshSyncPreferences(Context context) {
        scheduleNextSync(context);
    }

    /** Sync frequency in minutes, from the working or off-work frequency setting (milliseconds). */
    public static int getSyncFrequency(Context context) {
        int millis = isWorking(context) ? settings(context).getInt("workOnSyncFrequency", 5 * 60 * 1000)
                : settings(context).getInt("workOffSyncFrequency", 30 * 60 * 1000);
        return Math.max(millis / 60000, 1);
    }

    public static boolean isSyncRunning(Context context) {
        return SyncService.isSyncRunning();
    }

    public static boolean isSyncServiceRunning(Context context) {
        return isSyncRunning(context);
    }

    /** A sync has started and not yet ended ("syncStartedAtMillis" is set) or the worker runs. */
    public static boolean isSyncInProgress(Context context) {
        return !TextUtils.isEmpty(settings(context).getString("syncStartedAtMillis")) || isSyncRunning(context);
    }

    /** A sync runs without the progress screen in front. */
    public static boolean isBackgroundSyncActive(Context context) {
        return isSyncRunning(context) && !isActivityRunning(context, SyncProgressActivity.class.getName());
    }

    public static boolean isSyncDisabled() {
        return !SyncService.sendEnabled;
    }

    public static boolean isSyncEnabled(Context context) {
        return !isSyncDisabled();
    }

    /** Automatic syncs run unless "stopAutoSync" is set. */
    public static boolean isBackgroundSyncEnabled(Context context) {
        return !settings(context).getBoolean("stopAutoSync", false);
    }

    public static boolean canStartBackgroundSync(Context context) {
        return isBackgroundSyncEnabled(context) && isSyncAllowed(context, false);
    }

    /** The last sync response was flagged as huge ("hugeResponseInsync"). */
    public static boolean isLargeSyncData() {
        return settings(EffortApplication.getAppContext()).getBoolean("hugeResponseInsync", false);
    }

    /** The progress screen is shown for syncs when "showSyncStatusDialog" is on (off unless set, as its readers take it). */
    public static boolean shouldShowSyncProgress(Context context) {
        return settings(context).getBoolean("showSyncStatusDialog", false);
    }

    public static boolean isSyncProgressEnabled(Context context) {
        return shouldShowSyncProgress(context);
    }

    /**
     * Tells the sync screens how far the sync is. A null message reports the rows handled so far;
     * throttled updates are sent at most twice a second.
     */
    public static void showSyncProgress(String message, Context context, boolean throttled) {
        long now = System.currentTimeMillis();
        if (throttled && now - lastProgressBroadcast < 500) {
            return;
        }
        lastProgressBroadcast = now;
        Intent intent = new Intent("in.dorsanex.effortplus.SYNC_PROCESS");
        intent.putExtra("msg", message != null ? message : "Processing data... "
                + (SyncCounter.count + SyncCounter.processedCount + SyncCounter.processedRecordCount) + " records");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void updateSyncProgress(String message, Context context, boolean throttled) {
        showSyncProgress(message, context, throttled);
    }

    public static void updateProgress(String message, Context context, boolean throttled) {
        showSyncProgress(message, context, throttled);
    }

    public static void notifyProgress(String message, Context context, boolean throttled) {
        showSyncProgress(message, context, throttled);
    }

    public static void refreshSyncProgress(String message, Context context, boolean throttled) {
        showSyncProgress(message, context, throttled);
    }

    /** Progress starts from zero for the data that follows. */
    public static void clearSyncProgress(Context context) {
        SyncCounter.count = 0;
        SyncCounter.processedCount = 0;
        SyncCounter.processedRecordCount = 0;
        showSyncProgress("Processing data...", context, false);
    }

    public static void prepareSyncState(Context context) {
        clearSyncProgress(context);
    }

    public static void clearSyncStatus(Context context) {
        settings(context).setSetting("syncStartedAtMillis", "");
    }

    public static void clearSyncMessage(Context context) {
        cancelNotification(context, SYNC_NOTIFICATION_ID);
    }

    /** Items waiting to go to the server; with tracks, also unsent location tracks. */
    public static int countPendingItems(Context context, boolean withTracks) {
        String now = DateUtils2.getCurrentDateTime();
        int count = CustomerRepository.getInstance(context).countDirtyCustomers() + JobsDao.getInstance(context).countDirtyJobs()
                + WorkFlowStatusDao.getInstance(context).countDirty() + LeaveStore.getInstance(context).countDirty()
                + NamedLocationStore.getInstance(context).countDirty() + AssignedRouteStore.getInstance(context).countDirty()
                + MarkedLocationDao.getInstance(context).countDirtyModifiedBefore(now)
                + CheckInLocationDao.getInstance(context).countPendingSync() + CheckInOutLocationDao2.getInstance(context).countUnsynced()
                + StartWorkStopWorkDao.getInstance(context).countDirtyReady(now);
        for (FormSpec formSpec : FormRepository.getInstance(context).getDirtyFormSpecs()) {
            count += formSpec.getUnSyncedFormCount();
        }
        for (WorkSpec workSpec : WorksDao.getInstance(context).getDirtyWorks()) {
            count += workSpec.getUnSyncedWorksCount();
        }
        for (CustomEntitySpec spec : CustomEntityDao.getInstance(context).getDirtyCustomEntitySpecs()) {
            count += spec.getUnSyncedItems();
        }
        return count + (withTracks ? getPendingTracksCount(context) : 0);
    }

    public static int countPendingSyncItems(Context context, boolean withTracks) {
        return countPendingItems(context, withTracks);
    }

    public static int getPendingItemCount(Context context, boolean withTracks) {
        return countPendingItems(context, withTracks);
    }

    public static int getPendingItemsCount(Context context, boolean withTracks) {
        return countPendingItems(context, withTracks);
    }

    public static int getPendingSyncCount(Context context, boolean withTracks) {
        return countPendingItems(context, withTracks);
    }

    public static int getPendingCount(Context context) {
        return countPendingItems(context, false);
    }

    public static boolean hasPendingItems(Context context, boolean withTracks) {
        return countPendingItems(context, withTracks) > 0;
    }

    public static boolean hasPendingMessages(Context context, boolean withTracks) {
        return hasPendingItems(context, withTracks);
    }

    public static boolean hasPendingSyncData(Context context, boolean withTracks) {
        return hasPendingItems(context, withTracks);
    }

    public static boolean isSyncPending(Context context, boolean withTracks) {
        return hasPendingItems(context, withTracks);
    }

    public static boolean needsSync(Context context) {
        return hasPendingItems(context, false);
    }

    /** Location tracks not yet sent. */
    public static int getPendingTracksCount(Context context) {
        List<?> pending = LocationsDao.getInstance(context).getPendingUploads();
        return pending == null ? 0 : pending.size();
    }

    public static int getPendingTrackCount(Context context) {
        return getPendingTracksCount(context);
    }

    public static int getUnsyncedTrackCount(Context context) {
        return getPendingTracksCount(context);
    }

    /** Files still to upload: form attachments and section media. */
    public static int getPendingUploadsCount(Context context) {
        return FormFileRepository.getInstance(context).countUnsyncedFormFiles() + SectionFileStore.getInstance(context).countMissingMedia();
    }

    public static boolean hasPendingUploads(Context context) {
        return getPendingUploadsCount(context) > 0 || hasPendingItems(context, false);
    }

    // ---- messages, logs and events ----

    /** Handlers on the main thread, for work posted from background threads. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler handler = mainHandler;

    /** A toast from any thread. */
    public static void showToast(final Context context, final String message, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, duration).show();
            }
        });
    }

    /** Progress text for the sync screens. */
    public static void reportSyncProgress(String message, Context context, boolean throttled) {
        showSyncProgress(message, context, throttled);
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, String message, int duration) {
        showToast(context, message, duration);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showErrorMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showNoNetworkToast(Context context) {
        showNoNetworkMessage(context);
    }

    public static void showOfflineMessage(Context context) {
        showNoNetworkMessage(context);
    }

    public static void showNoInternetMessage(Context context) {
        showNoNetworkMessage(context);
    }

    public static void showNoNetworkAlert(Context context) {
        showNoNetworkMessage(context);
    }

    /** An alert with an OK button on an activity; elsewhere a toast. */
    public static void showErrorDialog(Context context, String title, String message) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        } else {
            showToast(context, message);
        }
    }

    /** Analytics of a tap or screen: category, action, label and the screen it came from. */
    public static void logEvent(String category, String action, String label, String screen) {
        EffortApplication.logEvent(category, action + " " + label + " (" + screen + ")");
    }

    public static void trackEvent(String category, String action, String label, String screen) {
        logEvent(category, action, label, screen);
    }

    public static void trackAction(String category, String action, String label, String screen) {
        logEvent(category, action, label, screen);
    }

    public static void trackMenuAction(String category, String action, String label, String screen) {
        logEvent(category, action, label, screen);
    }

    public static void logAction(String category, String action, String label, String screen) {
        logEvent(category, action, label, screen);
    }

    public static void logActionClick(String category, String action, String label, String screen) {
        logEvent(category, action, label, screen);
    }

    public static void logAnalyticsEvent(String category, String action, String label, String screen) {
        logEvent(category, action, label, screen);
    }

    public static void logUserAction(String category, String action, String label, String screen) {
        logEvent(category, action, label, screen);
    }

    public static void trackEvent(Context context, String message) {
        logEvent(context, message);
    }

    public static void logEvent(Context context, String message) {
        EffortApplication.logEvent(context.getClass().getSimpleName(), message);
    }

    public static void logScreenEvent(Context context, String screen) {
        logEvent(context, "Screen " + screen);
    }

    public static void trackScreen(Context context, String screen) {
        logScreenEvent(context, screen);
    }

    public static void trackActivity(Activity activity) {
        logScreenEvent(activity, activity.getClass().getSimpleName());
    }

    public static void beginScreenTracking(Activity activity) {
        logScreenEvent(activity, activity.getClass().getSimpleName() + " shown");
    }

    public static void endScreenTracking(Activity activity) {
        logScreenEvent(activity, activity.getClass().getSimpleName() + " ready");
    }

    public static void initAnalytics(Context context) {
        logEvent(context, "Analytics started");
    }

    public static void logError(String message) {
        EffortApplication.logError("AppUtils", message);
    }

    public static void logLockUpdate(Context context, String message) {
        logEvent(context, message);
    }

    public static void logReceiverCall(Context context, String receiver, boolean handled) {
        logEvent(context, receiver + (handled ? " handled" : " skipped"));
    }

    /** A device event of the given type, sent to the server with the next sync. */
    public static void logEvent(Context context, String data, int eventType) {
        DeviceEvent event = new DeviceEvent();
        event.setEventType(eventType);
        event.setEventData(data);
        event.setCreationTime(new Date());
        DeviceEventStore.getInstance(context.getApplicationContext()).saveEvent(event);
    }

    public static void recordSyncReason(Context context, String reason, int eventType) {
        logEvent(context, reason, eventType);
    }

    public static void recordWorkEvent(Context context, int eventType) {
        logEvent(context, "", eventType);
    }

    public static void addLog(Context context, String what, Long id, Long parentId, String details) {
        logDeletion(context, what, id, parentId, details);
    }

    /** Notes a deletion in the app log: what, which record (and its parent), and why. */
    public static void logDeletion(Context context, String what, Long id, Long parentId, String reason, DatabaseWrapper db) {
        EffortApplication.logDeletion(what, "id " + id + ", parent " + parentId + ": " + reason, db);
    }

    public static void logDeletion(Context context, String what, Long id, Long parentId, String reason) {
        logDeletion(context, what, id, parentId, reason, null);
    }

    public static void logDeletionWith(Context context, String what, Long id, Long parentId, String reason, DatabaseWrapper db) {
        logDeletion(context, what, id, parentId, reason, db);
    }

    public static void logDeletionWithDatabase(Context context, String what, Long id, Long parentId, String reason, DatabaseWrapper db) {
        logDeletion(context, what, id, parentId, reason, db);
    }

    public static void logWorkDeletion(Context context, String what, Long id, Long parentId, String reason, DatabaseWrapper db) {
        logDeletion(context, what, id, parentId, reason, db);
    }

    public static void logWorkDeletion(Context context, String what, Long id, Long parentId, String reason) {
        logDeletion(context, what, id, parentId, reason);
    }

    public static void logCustomerDeletion(Context context, String what, Long id, Long parentId, String reason) {
        logDeletion(context, what, id, parentId, reason);
    }

    public static void logDayPlanDeletion(Context context, String what, Long id, Long parentId, String reason) {
        logDeletion(context, what, id, parentId, reason);
    }

    public static void logRecordDeletion(Context context, String what, Long id, Long parentId, String reason) {
        logDeletion(context, what, id, parentId, reason);
    }

    public static void recordDeletion(Context context, String what, Long id, Long parentId, String reason) {
        logDeletion(context, what, id, parentId, reason);
    }

    // ---- app and device ----

    public static boolean isWorking(Context context) {
        return settings(context).getBoolean("working", false);
    }

    public static boolean isAppInForeground(Context context) {
        return EffortApplication.isAppInForeground();
    }

    public static boolean isDebugMode() {
        return (EffortApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The installed version of a package, or null when it is not installed. */
    public static String getInstalledAppVersion(String packageName, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        return getInstalledAppVersion(context.getPackageName(), context);
    }

    public static String getCurrentAppVersion(Context context) {
        return getVersionName(context);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getAppVersionCode(Context context) {
        return getVersionCode(context);
    }

    public static String getAppName() {
        return EffortApplication.getAppContext().getString(R.string.app_name);
    }

    public static String getAppFolderName() {
        return getAppName();
    }

    /** The employee id that pending files are kept under. */
    public static Long getUserId(Context context) {
        return settings(context).getEmployeeId();
    }

    // ---- resume checks ----

    /** Opens the update screen when the server names a newer app version ("versionCode"). */
    public static void checkAppUpdate(Context context) {
        String versionCode = settings(context).getString("versionCode");
        if (isNumber(versionCode, false) && getVersionCode(context) < Integer.parseInt(versionCode.trim())) {
            context.startActivity(new Intent(context, AppUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void checkAppUpdate(Context context, SettingsStore settings) {
        checkAppUpdate(context);
    }

    public static void checkForUpdates(Context context) {
        checkAppUpdate(context);
    }

    public static void checkForceUpdate(Context context) {
        checkAppUpdate(context);
    }

    public static boolean isAutoTimeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    /** Reminds the user to use automatic date and time when the device clock is set by hand. */
    public static void checkAutoTimeSettings(Context context) {
        if (!isAutoTimeEnabled(context)) {
            showToast(context, "Please turn on automatic date and time.");
        }
    }

    public static void checkAutoTimeEnabled(Context context) {
        checkAutoTimeSettings(context);
    }

    public static boolean isMockLocationEnabled(Context context) {
        return settings(context).getBoolean("mockLocation", false);
    }

    /** Warns while a mock location was seen. */
    public static void checkDeveloperOptions(Context context) {
        if (isMockLocationEnabled(context)) {
            showToast(context, "Mock locations are not allowed. Please turn them off.");
        }
    }

    public static void flagMockLocation(Context context) {
        settings(context).setSetting("mockLocation", "true");
    }

    public static void clearMockLocationFlag(Context context) {
        settings(context).setSetting("mockLocation", "false");
    }

    /** Asks for location services when the work needs them and they are off. */
    public static void checkLocationServices(Context context) {
        if (isLoggedIn(context) && !isLocationEnabled(context)) {
            showLocationServicesAlert(context, "Please turn on location services.");
        }
    }

    public static boolean checkLocationSettings(Context context) {
        checkLocationServices(context);
        return isLocationEnabled(context);
    }

    /**
     * What every screen does when it comes to the front: a newer app version, the device clock,
     * and location tracking while the employee works.
     */
    public static void runResumeChecks(Context context) {
        if (!isLoggedIn(context)) {
            return;
        }
        checkAppUpdate(context);
        checkAutoTimeSettings(context);
        if (isWorking(context)) {
            EffortApplication.startTracking();
        }
    }

    public static void checkAppState(Context context) {
        runResumeChecks(context);
    }

    public static void checkAppStatus(Context context) {
        runResumeChecks(context);
    }

    public static void checkDeviceState(Context context) {
        runResumeChecks(context);
    }

    public static void checkOnResume(Context context) {
        runResumeChecks(context);
    }

    public static void checkPendingJobs(Context context) {
        runResumeChecks(context);
    }

    public static void checkPendingUpdates(Context context) {
        runResumeChecks(context);
    }

    public static void checkPermissions(Context context) {
        runResumeChecks(context);
    }

    public static void checkResumeState(Context context) {
        runResumeChecks(context);
    }

    public static void checkServices(Context context) {
        runResumeChecks(context);
    }

    public static void checkSession(Context context) {
        runResumeChecks(context);
    }

    public static void checkSessionState(Context context) {
        runResumeChecks(context);
    }

    public static void checkSettings(Context context) {
        runResumeChecks(context);
    }

    public static void ensureServicesRunning(Context context) {
        runResumeChecks(context);
    }

    public static void ensureSessionStarted(Context context) {
        runResumeChecks(context);
    }

    public static void ensureTrackingServices(Context context) {
        runResumeChecks(context);
    }

    public static void finishResume(Context context) {
        runResumeChecks(context);
    }

    public static void handleActivityResume(Context context) {
        runResumeChecks(context);
    }

    public static void handleResume(Context context) {
        runResumeChecks(context);
    }

    public static void handleRestart(Context context) {
        runResumeChecks(context);
    }

    public static void initCaches(Context context) {
        runResumeChecks(context);
    }

    public static void initDataStores(Context context) {
        runResumeChecks(context);
    }

    public static void initDefaults(Context context) {
        runResumeChecks(context);
    }

    public static void initialiseApp(Context context) {
        runResumeChecks(context);
    }

    public static void initialize(Context context) {
        runResumeChecks(context);
    }

    public static void initializeAlarms(Context context) {
        runResumeChecks(context);
    }

    public static void initializeForms(Context context) {
        runResumeChecks(context);
    }

    public static void initializeLabels(Context context) {
        runResumeChecks(context);
    }

    public static void initializeServices(Context context) {
        runResumeChecks(context);
    }

    public static void initializeSettings(Context context) {
        runResumeChecks(context);
    }

    public static void initQueues(Context context) {
        runResumeChecks(context);
    }

    public static void initServices(Context context) {
        runResumeChecks(context);
    }

    public static void initSession(Context context) {
        runResumeChecks(context);
    }

    public static void initUserContext(Context context) {
        runResumeChecks(context);
    }

    public static void onActivityResume(Context context) {
        runResumeChecks(context);
    }

    public static void onActivityResumed(Context context) {
        runResumeChecks(context);
    }

    public static void refreshAppState(Context context) {
        runResumeChecks(context);
    }

    public static void refreshDeviceState(Context context) {
        runResumeChecks(context);
    }

    public static void refreshResumeState(Context context) {
        runResumeChecks(context);
    }

    public static void refreshScreenState(Context context) {
        runResumeChecks(context);
    }

    public static void refreshServiceState(Context context) {
        runResumeChecks(context);
    }

    public static void refreshSession(Context context) {
        runResumeChecks(context);
    }

    public static void resumeActivity(Context context) {
        runResumeChecks(context);
    }

    public static void resumeCheck(Context context) {
        runResumeChecks(context);
    }

    public static void resumeChecks(Context context) {
        runResumeChecks(context);
    }

    public static void resumeContextCheck(Context context) {
        runResumeChecks(context);
    }

    public static void resumeServices(Context context) {
        runResumeChecks(context);
    }

    public static void resumeSetupCheck(Context context) {
        runResumeChecks(context);
    }

    public static void runResumeTasks(Context context) {
        runResumeChecks(context);
    }

    public static void runResumeUpdates(Context context) {
        runResumeChecks(context);
    }

    public static void syncSessionState(Context context) {
        runResumeChecks(context);
    }

    public static void updateOnResume(Context context) {
        runResumeChecks(context);
    }

    public static void validateOnResume(Context context) {
        runResumeChecks(context);
    }

    public static void refreshOnResume(Context context) {
        runResumeChecks(context);
    }

    public static void refreshActivityState(Context context) {
        runResumeChecks(context);
    }


    public static void startServices(Context context) {
        runResumeChecks(context);
    }

    public static void setupActivity(Context context) {
        runResumeChecks(context);
    }

    public static void refreshLocationState(Context context) {
        runResumeChecks(context);
    }

    public static void refreshWorkState(Context context) {
        runResumeChecks(context);
    }


    public static void refreshSyncState(Context context) {
        runResumeChecks(context);
    }

    public static void updateSyncState(Context context) {
        runResumeChecks(context);
    }

    public static void updateActivityState(Context context) {
        runResumeChecks(context);
    }

    // ---- theme and view styling ----

    /** The primary colour of the chosen theme, or 0 for the default theme. */
    public static int getThemeColor(Context context) {
        String theme = EffortApplication.themeName;
        int color = "BlueGray".equalsIgnoreCase(theme) ? R.color.primary_blueGray : "purple".equalsIgnoreCase(theme) ? R.color.primary_purple
                : "Green".equalsIgnoreCase(theme) ? R.color.primary_green : "Indigo".equalsIgnoreCase(theme) ? R.color.primary_indigo
                : "Red".equalsIgnoreCase(theme) ? R.color.primary_red : 0;
        return color == 0 ? 0 : ContextCompat.getColor(context, color);
    }

    public static int getIconTintColor(Context context) {
        return getThemeColor(context);
    }

    /** The theme colour, else the app's primary colour. */
    public static ColorStateList getAccentColor(Context context) {
        int color = getThemeColor(context);
        return ColorStateList.valueOf(color != 0 ? color : ContextCompat.getColor(context, R.color.dorsanex_primary_color));
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable tinted = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /** The action bar in the theme colour, when a theme is chosen. */
    public static void styleActionBar(ActionBar actionBar) {
        Objects.requireNonNull(actionBar);
        int color = getThemeColor(actionBar.getThemedContext());
        if (color != 0) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public static void applyActionBarStyle(ActionBar actionBar) {
        styleActionBar(actionBar);
    }

    public static void applyToolbarStyle(ActionBar actionBar) {
        styleActionBar(actionBar);
    }

    public static void configureActionBar(ActionBar actionBar) {
        styleActionBar(actionBar);
    }

    public static void setupActionBar(ActionBar actionBar) {
        styleActionBar(actionBar);
    }

    public static void checkNotNull(ActionBar actionBar) {
        styleActionBar(actionBar);
    }

    /** Styles the resumed screen's action bar and records the screen as the one in front. */
    public static void applyTheme(Activity activity) {
        EffortApplication.activityResumed(activity);
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            styleActionBar(((AppCompatActivity) activity).getSupportActionBar());
        }
    }

    public static void applyActivityState(Activity activity) {
        applyTheme(activity);
    }

    /** Tints the input of a form row (an edit text, spinner, button or text input) in the theme colour. */
    public static void styleFieldRow(View row, View input, Context context) {
        int color = getThemeColor(context);
        if (color == 0) {
            return;
        }
        if (input instanceof Button) {
            ((Button) input).setTextColor(color);
        } else if (input instanceof TextInputLayout) {
            ((TextInputLayout) input).setBoxStrokeColor(color);
        } else {
            ViewCompat.setBackgroundTintList(input, ColorStateList.valueOf(color));
        }
    }

    public static void applyFieldStyle(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void bindEditField(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void attachButton(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void attachSpinner(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void attachToLayout(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void decorateFieldView(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void styleFieldButton(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void styleFieldView(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void styleSpinner(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    /** Cursor highlight and underline of a text input in the theme colour. */
    public static void styleTextInput(EditText editText, Context context) {
        int color = getThemeColor(context);
        if (color != 0) {
            editText.setHighlightColor(color);
            ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
        }
    }

    public static void applyInputStyle(EditText editText, Context context) {
        styleTextInput(editText, context);
    }

    public static void applyEditTextStyle(EditText editText, Context context) {
        styleTextInput(editText, context);
    }

    public static void applyTextStyle(EditText editText, Context context) {
        styleTextInput(editText, context);
    }

    public static void configureInput(EditText editText, Context context) {
        styleTextInput(editText, context);
    }

    public static void styleEditText(EditText editText, Context context) {
        styleTextInput(editText, context);
    }

    public static void addInputFilter(EditText editText, InputFilter filter) {
        InputFilter[] filters = Arrays.copyOf(editText.getFilters(), editText.getFilters().length + 1);
        filters[filters.length - 1] = filter;
        editText.setFilters(filters);
    }

    /** A thin grey line after a form field. */
    public static void addDivider(Context context, FormField2 field, LinearLayout layout) {
        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey));
        layout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    public static void addFieldFooter(Context context, FormField2 field, LinearLayout layout) {
        addDivider(context, field, layout);
    }

    public static void decorateField(Context context, FormField2 field, LinearLayout layout) {
        addDivider(context, field, layout);
    }

    /** The inner padding of a form field's layout. */
    public static void applyFieldLayout(Context context, FormField2 field, LinearLayout layout) {
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);
    }

    /** Padding around a list of picked values. */
    public static void styleListLayout(Context context, LinearLayout layout) {
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
    }

    public static void decorateList(Context context, LinearLayout layout) {
        styleListLayout(context, layout);
    }

    public static void styleValueList(Context context, LinearLayout layout) {
        styleListLayout(context, layout);
    }

    public static void applyLayoutStyle(Context context, LinearLayout layout) {
        styleListLayout(context, layout);
    }

    public static boolean anyVisible(View... views) {
        for (View view : views) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public static boolean anyViewVisible(View... views) {
        return anyVisible(views);
    }

    /** Shows the layout, growing it from nothing to its full height. */
    public static void expandView(final View view, Context context) {
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        final int height = view.getMeasuredHeight();
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, height);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                view.getLayoutParams().height = value == height ? ViewGroup.LayoutParams.WRAP_CONTENT : value;
                view.requestLayout();
            }
        });
        animator.setDuration(250).start();
    }

    public static void animateExpand(View view, Context context) {
        expandView(view, context);
    }

    /** Fades the layout in. */
    public static void animateLayout(Context context, View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300).start();
    }

    /** Dials the number when the text is tapped. */
    public static void linkPhoneNumber(final Context context, TextView view, final String phone) {
        if (TextUtils.isEmpty(phone)) {
            view.setOnClickListener(null);
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    /**
     * Opens the map at the coordinates, or searches the address when there are none and the
     * address is to be used, when the view is tapped; the text is underlined then.
     */
    public static void bindLocationLink(final Context context, TextView view, final String address, String label,
                                        final Double latitude, final Double longitude, boolean useAddress) {
        final String query = latitude != null && longitude != null ? latitude + "," + longitude
                : useAddress && !TextUtils.isEmpty(address) ? address : null;
        if (query == null) {
            return;
        }
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    public static void bindExtraInfo(Context context, TextView view, String address, String label, Double latitude, Double longitude, Boolean useAddress) {
        bindLocationLink(context, view, address, label, latitude, longitude, Boolean.TRUE.equals(useAddress));
    }

    public static void displayAddress(Context context, TextView view, String address, String label, Double latitude, Double longitude, boolean useAddress) {
        bindLocationLink(context, view, address, label, latitude, longitude, useAddress);
    }

    public static void showLocation(Context context, TextView view, String address, String label, Double latitude, Double longitude, boolean useAddress) {
        bindLocationLink(context, view, address, label, latitude, longitude, useAddress);
    }

    /** The row opens the map as well as its label. */
    public static void setLocationLabel(Context context, TextView view, LinearLayout row, String address, String label,
                                        Double latitude, Double longitude, boolean useAddress) {
        bindLocationLink(context, view, address, label, latitude, longitude, useAddress);
        if (view.hasOnClickListeners()) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.performClick();
                }
            });
        }
    }

    /** The non-empty address parts joined with commas. */
    public static String buildAddress(String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (hasText(part)) {
                present.add(part.trim());
            }
        }
        return TextUtils.join(", ", present);
    }

    public static String formatAddress(Customer customer) {
        return buildAddress(customer.getStreet(), customer.getArea(), customer.getLandmark(), customer.getCity(),
                customer.getState(), customer.getPincode(), customer.getCountry());
    }

    /** Shows the downloaded branding banner behind the home screen; false when there is none. */
    public static boolean applyCustomBackground(Context context, RelativeLayout layout, ImageView banner) {
        Bitmap bitmap = BitmapFactory.decodeFile(Utils.getAppBannerFilePath(context));
        if (bitmap == null) {
            return false;
        }
        banner.setImageBitmap(bitmap);
        banner.setVisibility(View.VISIBLE);
        return true;
    }

    // ---- permissions ----

    public static boolean hasPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(String[] permissions, Context context) {
        for (String permission : permissions) {
            if (!hasPermission(permission, context)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(String[] permissions, Context context) {
        return hasPermissions(permissions, context);
    }

    public static boolean hasPermissionFor(String[] permissions, Context context) {
        return hasPermissions(permissions, context);
    }

    public static boolean isFeatureEnabled(String[] permissions, Context context) {
        return hasPermissions(permissions, context);
    }

    public static boolean hasCaptureAccess(String permission, Context context) {
        return hasPermission(permission, context);
    }

    /** Whether every requested permission was granted; when not and asked, the user is told which. */
    public static boolean allPermissionsGranted(int[] grantResults, String[] permissions, boolean showMessage, Context context) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i].substring(permissions[i].lastIndexOf('.') + 1));
            }
        }
        if (!denied.isEmpty() && showMessage) {
            showToast(context, "Permissions required: " + TextUtils.join(", ", denied));
        }
        return grantResults.length > 0 && denied.isEmpty();
    }

    public static boolean areAllPermissionsGranted(int[] grantResults, String[] permissions, boolean showMessage, Context context) {
        return allPermissionsGranted(grantResults, permissions, showMessage, context);
    }

    public static boolean arePermissionsGranted(int[] grantResults, String[] permissions, boolean showMessage, Context context) {
        return allPermissionsGranted(grantResults, permissions, showMessage, context);
    }

    public static boolean handlePermissionResult(int[] grantResults, String[] permissions, boolean showMessage, Context context) {
        return allPermissionsGranted(grantResults, permissions, showMessage, context);
    }

    public static void handleLocationPermissionResult(int[] grantResults, String[] permissions, boolean showMessage, Context context) {
        if (allPermissionsGranted(grantResults, permissions, showMessage, context) && isWorking(context)) {
            EffortApplication.startTracking();
        }
    }

    public static void processPermissionResult(int[] grantResults, String[] permissions, boolean showMessage, Context context) {
        handleLocationPermissionResult(grantResults, permissions, showMessage, context);
    }

    /** Keeps the last answers to permission requests ("permissions", "grantResults"). */
    public static void savePermissionResults(Context context, String[] permissions, int[] grantResults) {
        settings(context).setSetting("permissions", TextUtils.join(",", permissions));
        settings(context).setSetting("grantResults", Arrays.toString(grantResults).replaceAll("[\\[\\] ]", ""));
    }

    public static void recordPermissionResult(Context context, String[] permissions, int[] grantResults) {
        savePermissionResults(context, permissions, grantResults);
    }

    public static void logPermissionResult(Context context, String[] permissions, int[] grantResults) {
        savePermissionResults(context, permissions, grantResults);
    }

    public static void handlePermissionResult(Context context, String[] permissions, int[] grantResults) {
        savePermissionResults(context, permissions, grantResults);
    }

    public static void handlePermissionResults(Context context, String[] permissions, int[] grantResults) {
        savePermissionResults(context, permissions, grantResults);
    }

    public static void handlePermissionsResult(Context context, String[] permissions, int[] grantResults) {
        savePermissionResults(context, permissions, grantResults);
    }

    /** Asks an activity for the permissions the app needs that are missing. */
    public static void requestPermissions(Context context) {
        if (context instanceof Activity && !hasPermissions(EffortProvider.REQUIRED_PERMISSIONS, context)) {
            ActivityCompat.requestPermissions((Activity) context, EffortProvider.REQUIRED_PERMISSIONS, 1330);
        }
    }

    public static boolean isCameraAvailable() {
        return EffortApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isDeviceCapable() {
        return EffortApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /** Permissions are asked for at run time only from Android 6. */
    public static boolean shouldSkipPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /** Without a network the app works offline. */
    public static boolean isOfflineMode(Context context) {
        return !isNetworkAvailable(context);
    }

    public static boolean isOfflineMode() {
        return isOfflineMode(EffortApplication.getAppContext());
    }

    /** Audio can be recorded: the permission is held; when not and asked, the user is told. */
    public static boolean checkAudioPermission(Context context, boolean showMessage) {
        boolean granted = hasPermission(EffortProvider.CAPTURE_ACCESS, context);
        if (!granted && showMessage) {
            showToast(context, "Please allow the app to record audio.");
        }
        return granted;
    }

    // ---- storage and files ----

    /** Storage can take new media; when not and asked, the user is told. */
    public static boolean isStorageReady(Context context, boolean showMessage) {
        boolean ready = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!ready && showMessage) {
            showToast(context, "Storage is not available. Please check the SD card.");
        }
        return ready;
    }

    public static boolean isStorageAvailable(Context context, boolean showMessage) {
        return isStorageReady(context, showMessage);
    }

    public static boolean hasStorageAccess(Context context, boolean showMessage) {
        return isStorageReady(context, showMessage);
    }

    public static boolean ensureStorageAccess(Context context, boolean showMessage) {
        return isStorageReady(context, showMessage);
    }

    public static boolean checkStorageAccess(Context context, boolean showMessage) {
        return isStorageReady(context, showMessage);
    }

    public static boolean checkStoragePermission(Context context, boolean showMessage) {
        return isStorageReady(context, showMessage);
    }

    public static boolean canSaveImage(Context context, boolean showMessage) {
        return isStorageReady(context, showMessage);
    }

    /** The folder that media the app takes or downloads is kept in. */
    public static String getMediaDirectory() {
        return new File(EffortApplication.getAppContext().getFilesDir(), "media").getAbsolutePath();
    }

    public static String getMediaDirectoryPath() {
        return getMediaDirectory();
    }

    public static String getMediaDirPath() {
        return getMediaDirectory();
    }

    public static String getMediaFolderPath() {
        return getMediaDirectory();
    }

    /** Creates the media folder when it is missing. */
    public static void prepareMediaDirectory(Context context) {
        new File(getMediaDirectory()).mkdirs();
    }

    public static void prepareMediaFolder(Context context) {
        prepareMediaDirectory(context);
    }

    public static void prepareMediaStorage(Context context) {
        prepareMediaDirectory(context);
    }

    public static void prepareStorage(Context context) {
        prepareMediaDirectory(context);
    }

    public static void prepareCaptureDirectory(Context context) {
        prepareMediaDirectory(context);
    }

    public static void initMediaStorage(Context context) {
        prepareMediaDirectory(context);
    }

    public static void ensureMediaDirectories(Context context) {
        prepareMediaDirectory(context);
    }

    public static void ensureStorageReady(Context context) {
        prepareMediaDirectory(context);
    }

    public static void ensureStorageSetup(Context context) {
        prepareMediaDirectory(context);
    }

    public static void initFileTransfers(Context context) {
        prepareMediaDirectory(context);
    }

    /** A new file in the media folder: prefix, a timestamp and the extension (with its dot). */
    public static String buildFilePath(String extension, Context context) {
        return getMediaDirectory() + "/" + getUniqueFileSuffix() + extension;
    }

    public static String createImageFilePath(Context context) {
        return buildFilePath(".jpg", context);
    }

    public static String getMediaPath(Context context) {
        return createImageFilePath(context);
    }

    public static String getNewImagePath(Context context) {
        return createImageFilePath(context);
    }

    public static String createSignatureFilePath(Context context) {
        return buildFilePath(".png", context);
    }

    public static String getNewSignatureImagePath(Context context) {
        return createSignatureFilePath(context);
    }

    public static String createAudioFilePath(Context context) {
        return buildFilePath(".amr", context);
    }

    public static String createVideoFilePath(Context context) {
        return buildFilePath(".mp4", context);
    }

    public static String getVideoFilePath(Context context) {
        return createVideoFilePath(context);
    }

    /** A downloaded file keeps its name in the media folder. */
    public static String getMediaPathForFileName(Context context, String fileName) {
        return getMediaDirectory() + "/" + new File(fileName).getName();
    }

    public static String getMediaPathFromFileName(Context context, String fileName) {
        return getMediaPathForFileName(context, fileName);
    }

    /** A downloaded file without a name is called after its media id, "12.jpeg". */
    public static String getMediaPathForMediaId(Context context, Long mediaId, String extension) {
        return getMediaDirectory() + "/" + mediaId + "." + extension;
    }

    public static String getMediaPathFromMediaId(Context context, Long mediaId, String extension) {
        return getMediaPathForMediaId(context, mediaId, extension);
    }

    /** The media id a media file is named after: its name up to the first dot. */
    public static String getMediaId(String path) {
        String name = new File(path).getName();
        return name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
    }

    public static String extractMediaId(String path) {
        return getMediaId(path);
    }

    /** A scaled copy of a media image, made once: media/thumbs/id_WxH.png. */
    public static String getThumbnailPath(Context context, String path, Long mediaId, int width, int height) {
        File thumb = new File(getMediaDirectory() + "/thumbs/" + mediaId + "_" + width + "x" + height + ".png");
        if (!thumb.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                thumb.getParentFile().mkdirs();
                writeBitmap(Bitmap.createScaledBitmap(bitmap, scaled(width, context), scaled(height, context), true), thumb.getPath(),
                        Bitmap.CompressFormat.PNG, 100);
            }
        }
        return thumb.getPath();
    }

    public static String getResizedMediaPath(Context context, String path, Long mediaId, int width, int height, boolean tint) {
        return getThumbnailPath(context, path, mediaId, width, height);
    }

    private static int scaled(int dp, Context context) {
        return Math.max(1, (int) (dp * context.getResources().getDisplayMetrics().density));
    }

    /** An SVG bundled in the app's assets, as a path for loadSvgDrawable. */
    public static String getSvgPath(Context context, String assetPath) {
        return assetPath;
    }

    /** An SVG file, or an asset path, drawn at the given size in dp; null when it can't be read. */
    public static Drawable loadSvgDrawable(Context context, Object svgPath, int width, int height) {
        Bitmap bitmap = renderSvg(context, String.valueOf(svgPath), width, height);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    private static Bitmap renderSvg(Context context, String path, int width, int height) {
        try {
            SVG svg = new File(path).exists() ? loadSvg(path) : SVG.getFromAsset(context.getAssets(), path);
            if (svg == null) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(scaled(width, context), scaled(height, context), Bitmap.Config.ARGB_8888);
            svg.setDocumentWidth(bitmap.getWidth());
            svg.setDocumentHeight(bitmap.getHeight());
            svg.renderToCanvas(new Canvas(bitmap));
            return bitmap;
        } catch (SVGParseException | IOException e) {
            return null;
        }
    }

    public static SVG loadSvg(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return SVG.getFromInputStream(in);
        } catch (SVGParseException | IOException e) {
            return null;
        }
    }

    /** Renders an SVG icon to a PNG in the media folder and returns its path. */
    public static String renderSvgToFile(Context context, String svgPath, int width, int height, boolean tint) {
        File file = new File(getMediaDirectory() + "/icons/" + new File(svgPath).getName() + "_" + width + "x" + height + ".png");
        Bitmap bitmap = renderSvg(context, svgPath, width, height);
        if (bitmap != null) {
            file.getParentFile().mkdirs();
            writeBitmap(bitmap, file.getPath(), Bitmap.CompressFormat.PNG, 100);
        }
        return file.getPath();
    }

    /** A home screen icon: the media file at that size, or the bundled SVG of that name. */
    public static String getIconPath(Context context, String mediaPath, int width, int height, boolean tint) {
        return isValidMediaPath(mediaPath) && !mediaPath.endsWith(".svg")
                ? getThumbnailPath(context, mediaPath, (long) mediaPath.hashCode(), width, height)
                : renderSvgToFile(context, mediaPath, width, height, tint);
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static void createFolder(String path, Context context) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).mkdirs();
        }
    }

    public static void ensureDirectory(String path) {
        createFolder(path, null);
    }

    /** Deletes the files in the folder, leaving the folder. */
    public static void cleanDirectory(Context context, String path) {
        File[] files = new File(path).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            }
        }
    }

    /** Copies the file; a failure is logged. */
    public static void copyFile(Context context, String source, String target) {
        copyFileChecked(source, target);
    }

    /** Copies and, when asked and the copy succeeded, deletes the source afterwards. */
    public static void copyFile(Context context, String source, String target, boolean deleteSource) {
        if (copyFileChecked(source, target) && deleteSource) {
            new File(source).delete();
        }
    }

    private static boolean copyFileChecked(String source, String target) {
        new File(target).getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            logError("Could not copy " + source + ": " + e);
            return false;
        }
    }

    public static void copyFileTo(Context context, String source, String target) {
        copyFile(context, source, target);
    }

    public static void copyFileToPath(Context context, String source, String target) {
        copyFile(context, source, target);
    }

    public static void copyUriToFile(Context context, Uri uri, String target) {
        new File(target).getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } catch (IOException e) {
            logError("Could not copy " + uri + ": " + e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // nothing to do: the stream is done with
        }
    }

    /** A file picked through a content URI copied into the media folder; its path. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = getMediaDirectory() + "/" + getUniqueFileSuffix() + "_" + uri.getLastPathSegment().replaceAll("[^A-Za-z0-9._-]", "_");
        copyUriToFile(context, uri, path);
        return path;
    }

    /** The MIME type for the file's extension. */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /** Lets the gallery know of a new media file. */
    public static void scanMediaFile(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** The MD5 of the file as hex, or null when it can't be read. */
    public static String computeMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            return String.format(Locale.US, "%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }

    public static String computeChecksum(String path) {
        return computeMd5(path);
    }

    /** Zips the files of the folder and of parent (the databases) into zipPath; false when nothing could be written. */
    public static boolean zipFolder(String zipPath, String folder, File parent) throws IOException {
        File[] files = new File(folder).listFiles();
        File[] parentFiles = parent.listFiles();
        if (files == null || parentFiles == null) {
            return false;
        }
        new File(zipPath).getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : org.apache.commons.lang3.ArrayUtils.addAll(files, parentFiles)) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, zip);
                    }
                    zip.closeEntry();
                }
            }
        }
        return true;
    }

    /** The folder backups are zipped into, with a trailing slash. */
    public static String getBackupDir() {
        return EffortApplication.getAppContext().getFilesDir() + "/backup/";
    }

    /** The folder a backup's files are gathered in, with a trailing slash. */
    public static String getExportDir() {
        return EffortApplication.getAppContext().getFilesDir() + "/export/";
    }

    /** Deletes the app's log file of that name (files/name.log). */
    public static void deleteLogFile(String name, Context context) {
        new File(context.getFilesDir(), name + ".log").delete();
    }

    public static String getApkDownloadPath(Context context) {
        return new File(context.getExternalFilesDir(null), "update.apk").getPath();
    }

    // ---- images ----

    private static void writeBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            logError("Could not write " + path + ": " + e);
        }
    }

    /** The image, scaled down so that its longer side is at most maxSide pixels. */
    private static Bitmap decodeScaled(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmap(String path, Context context) {
        return decodeScaled(path, 1600);
    }

    public static Bitmap decodeBitmap(byte[] data, Context context) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap decodeCapturedImage(byte[] data, Context context) {
        return decodeBitmap(data, context);
    }

    public static Bitmap loadBitmap(String path, Context context) {
        return decodeBitmap(path, context);
    }

    public static Bitmap decodeImage(String path, Context context) {
        return decodeBitmap(path, context);
    }

    public static Bitmap getBitmapFromPath(String path, Context context) {
        return decodeBitmap(path, context);
    }

    public static Bitmap decodeScaledBitmap(String path, Context context) {
        return decodeBitmap(path, context);
    }

    public static Bitmap decodeThumbnail(String path, Context context) {
        return decodeScaled(path, 256);
    }

    /** Re-saves a JPEG upright, turned as its EXIF orientation says. */
    public static void normalizeImage(String path, Context context) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            Bitmap bitmap = degrees == 0 ? null : decodeBitmap(path, context);
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                writeBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true), path,
                        Bitmap.CompressFormat.JPEG, 90);
            }
        } catch (IOException e) {
            logError("Could not read " + path + ": " + e);
        }
    }

    public static void processImageFile(String path, Context context) {
        normalizeImage(path, context);
    }

    public static void processCapturedImage(String path, Context context) {
        normalizeImage(path, context);
    }

    public static void prepareImageFile(String path, Context context) {
        normalizeImage(path, context);
    }

    public static void prepareFile(String path, Context context) {
        normalizeImage(path, context);
    }

    /** A JPEG copy of the image at target, its longer side at most 1280 pixels. */
    public static void compressImage(Context context, String source, String target) {
        Bitmap bitmap = decodeScaled(source, 1280);
        if (bitmap != null) {
            writeBitmap(bitmap, target, Bitmap.CompressFormat.JPEG, 80);
        }
    }

    public static void compressImage(String path, Context context) {
        compressImage(context, path, path);
    }

    public static void compressMedia(String path, Context context) {
        compressImage(path, context);
    }

    /** Lowers the JPEG quality of the image until the file is at most maxBytes long. */
    public static void compressImage(Context context, String path, Integer maxBytes) {
        Bitmap bitmap = new File(path).length() > maxBytes ? decodeBitmap(path, context) : null;
        for (int quality = 90; bitmap != null && new File(path).length() > maxBytes && quality >= 10; quality -= 10) {
            writeBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, quality);
        }
    }

    public static void compressImageToSize(Context context, String path, Integer maxBytes) {
        compressImage(context, path, maxBytes);
    }

    public static void compressToLimit(Context context, String path, Integer maxBytes) {
        compressImage(context, path, maxBytes);
    }

    public static void compressToMaxSize(Context context, String path, Integer maxBytes) {
        compressImage(context, path, maxBytes);
    }

    /**
     * Writes the capture time, and the location text when there is one, onto the photo (at the
     * bottom for position 1, else at the top) and saves it to path. A "landscape" photo taken
     * upright is turned first.
     */
    public static void applyGeoTagToBitmap(Bitmap bitmap, Context context, String path, boolean withLocation, String location,
                                           int position, String orientation) {
        Bitmap photo = orient(bitmap, orientation).copy(Bitmap.Config.ARGB_8888, true);
        drawGeoTag(new Canvas(photo), photo.getWidth(), position == 1 ? photo.getHeight() : 0, position == 1, context,
                withLocation ? location : null);
        writeBitmap(photo, path, Bitmap.CompressFormat.JPEG, 90);
    }

    /** As applyGeoTagToBitmap, but the text goes on a strip added below the photo. */
    public static void applyGeoTagSeparateBitmap(Bitmap bitmap, Context context, String path, boolean withLocation, String location,
                                                 int position, String orientation) {
        Bitmap photo = orient(bitmap, orientation);
        int strip = Math.max(photo.getWidth() / 8, 60);
        Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight() + strip, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(photo, 0, 0, null);
        drawGeoTag(canvas, result.getWidth(), result.getHeight(), true, context, withLocation ? location : null);
        writeBitmap(result, path, Bitmap.CompressFormat.JPEG, 90);
    }

    public static void stampGeoTag(Bitmap bitmap, Context context, String path, boolean withLocation, String location, int position, String orientation) {
        applyGeoTagToBitmap(bitmap, context, path, withLocation, location, position, orientation);
    }

    public static void stampGeoTagSeparate(Bitmap bitmap, Context context, String path, boolean withLocation, String location, int position, String orientation) {
        applyGeoTagSeparateBitmap(bitmap, context, path, withLocation, location, position, orientation);
    }

    public static void saveProcessedBitmap(Bitmap bitmap, Context context, String path, boolean withLocation, String location, int position, String orientation) {
        applyGeoTagToBitmap(bitmap, context, path, withLocation, location, position, orientation);
    }

    private static Bitmap orient(Bitmap bitmap, String orientation) {
        if (!"landscape".equalsIgnoreCase(orientation) || bitmap.getWidth() >= bitmap.getHeight()) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The time, and the location below it, in white on a shadow, from the top or up from the bottom edge y. */
    private static void drawGeoTag(Canvas canvas, int width, int y, boolean fromBottom, Context context, String location) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(width / 30f, 14f));
        paint.setShadowLayer(3f, 1f, 1f, Color.BLACK);
        List<String> lines = new ArrayList<>();
        lines.add(getDateTimeFormat(context).format(new Date()));
        if (!TextUtils.isEmpty(location)) {
            lines.add(location);
        }
        float lineHeight = paint.getTextSize() * 1.3f;
        float top = fromBottom ? y - lineHeight * lines.size() : y;
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), paint.getTextSize() / 2, top + lineHeight * (i + 1) - paint.getTextSize() * 0.3f, paint);
        }
    }

    // ---- more comparisons ----

    public static boolean idEquals(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean idsEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isIdEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isIdMatching(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean sameId(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean objectsEqual(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isUnchanged(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isColumnMatch(Object first, Object second) {
        return areEqual(first, second);
    }

    public static boolean isFieldType(Object type, Object expected) {
        return areEqual(type, expected);
    }

    public static boolean isToolTypeMatch(Object type, Object expected) {
        return areEqual(type, expected);
    }

    public static boolean isVisibilityType(Object type, Object expected) {
        return areEqual(type, expected);
    }

    public static boolean pageMatches(Object pageId, Object tabPageId) {
        return areEqual(pageId, tabPageId);
    }

    public static boolean notEquals(Object first, Object second) {
        return !areEqual(first, second);
    }

    public static boolean mapsEqual(Map<String, String> first, Map<String, String> second) {
        return areEqual(first, second);
    }

    public static boolean sameFormulaValues(Map<String, String> first, Map<String, String> second) {
        return areEqual(first, second);
    }

    public static boolean isGreaterThan(Long value, long limit) {
        return value != null && value > limit;
    }

    /** A single value or a comma-separated list of them holds the value. */
    public static boolean hasValue(Object values, int value) {
        for (String item : splitIds(values == null ? null : values.toString())) {
            if (item.trim().equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFlagSet(Object flags, int flag) {
        return hasValue(flags, flag);
    }

    /** The ids of both comma-separated lists, each once. */
    public static String mergeIds(String ids, String otherIds) {
        Set<String> merged = new LinkedHashSet<>(Arrays.asList(splitIds(ids)));
        merged.addAll(Arrays.asList(splitIds(otherIds)));
        return TextUtils.join(",", merged);
    }

    public static boolean hasMandatoryFieldExists(String mandatoryIds, String autoFilledIds) {
        return !TextUtils.isEmpty(removeIds(mandatoryIds, autoFilledIds));
    }

    public static boolean isFieldSpecInItems(Long fieldSpecId, List<FormItem> items) {
        for (FormItem item : items) {
            if (areEqual(item.getFieldSpecId(), fieldSpecId)) {
                return true;
            }
        }
        return false;
    }

    /** Image, signature, audio, video and document fields carry a media file. */
    public static boolean isMediaItem(FormItem item) {
        return hasValue("12,13,22,27,33", item.getType());
    }

    /** The module lists the form spec's unique id. */
    public static boolean isSpecInModule(SignInModule module, String specUniqueId) {
        return module != null && specUniqueId != null && Arrays.asList(splitIds(module.getSpecUniqueIds())).contains(specUniqueId);
    }

    public static boolean isModuleFormSpec(SignInModule module, String specUniqueId) {
        return isSpecInModule(module, specUniqueId);
    }

    public static boolean isUniqueIdInModule(SignInModule module, String specUniqueId) {
        return isSpecInModule(module, specUniqueId);
    }

    /** A form that another form's submission depends on, as the dependency configuration names it. */
    public static boolean isPromptField(FormSubmissionDependencyDao dao, String formUniqueId) {
        return dao.findConfigIdByReferenceFormId(formUniqueId) != null;
    }

    /** Keeps a named on/off flag in settings. */
    public static void setFlag(Context context, String name, boolean value) {
        settings(context).setSetting(name, String.valueOf(value));
    }

    // ---- field validation: empty values pass unless required ----

    private static EffortApplication.ValidationResult validate(String value, boolean required, boolean wellFormed) {
        return TextUtils.isEmpty(value) ? (required ? EffortApplication.ValidationResult.Invalid : EffortApplication.ValidationResult.ValidWithoutData)
                : wellFormed ? EffortApplication.ValidationResult.ValidWithData : EffortApplication.ValidationResult.Invalid;
    }

    public static EffortApplication.ValidationResult validateRequired(String value, boolean required) {
        return validate(value, required, true);
    }

    public static EffortApplication.ValidationResult validateNumber(String value, Boolean required) {
        return validate(value, Boolean.TRUE.equals(required), isNumber(value, true));
    }

    public static EffortApplication.ValidationResult checkNumber(String value, Boolean required) {
        return validateNumber(value, required);
    }

    public static EffortApplication.ValidationResult validateEmail(String value, Boolean required) {
        return validate(value, Boolean.TRUE.equals(required), isValidEmail(value, false));
    }

    public static EffortApplication.ValidationResult checkEmail(String value, Boolean required) {
        return validateEmail(value, required);
    }

    public static EffortApplication.ValidationResult validateDate(String value, boolean required) {
        return validate(value, required, parseDate(value) != null);
    }

    public static EffortApplication.ValidationResult validateDateTime(String value, boolean required) {
        return validateDate(value, required);
    }

    public static EffortApplication.ValidationResult validateTime(String value, boolean required) {
        return validate(value, required, value != null && value.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?"));
    }

    /** A location value is "latitude,longitude". */
    public static EffortApplication.ValidationResult validateLocation(String value, boolean required) {
        return validate(value, required, value != null && value.trim().matches("-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?"));
    }

    /** Text matching the field's regular expression, when it has one. */
    public static EffortApplication.ValidationResult validateExpression(String value, boolean required, String expression) {
        return validate(value, required, TextUtils.isEmpty(value) || TextUtils.isEmpty(expression) || value.matches(expression));
    }

    /** The message to append to the field label when the number is outside its bounds; null when within. */
    public static String validateNumberRange(String value, boolean required, Long min, Long max) {
        if (!isNumber(value, true)) {
            return null;
        }
        double number = Double.parseDouble(value.trim());
        return min != null && number < min ? " should not be less than " + min
                : max != null && number > max ? " should not be more than " + max : null;
    }

    /** The message to append to the field label when the text is too short or too long; null when it fits. */
    public static String validateTextLength(String value, boolean required, Long min, Long max) {
        int length = value == null ? 0 : value.length();
        if (length == 0 && !required) {
            return null;
        }
        return min != null && length < min ? " should have at least " + min + " characters"
                : max != null && max > 0 && length > max ? " should have at most " + max + " characters" : null;
    }

    // ---- device state ----

    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /** The type of the active network (ConnectivityManager.TYPE_...), or -1 without one. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /** 1 when connected, 0 when not; -1 when the state can't be read. */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? -1 : isNetworkAvailable(context) ? 1 : 0;
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnectedOrConnecting(Context context, boolean showMessage) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected = info != null && info.isConnectedOrConnecting();
        if (!connected && showMessage) {
            showNoNetworkMessage(context);
        }
        return connected;
    }

    /** The device as text: maker, model, Android version and app version. */
    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", app " + getVersionName(context);
    }

    public static String getDeviceDetails(Context context) {
        return getDeviceInfo(context);
    }

    /** 1 while the device is in use (its screen on), 0 while idle. */
    /** How the device was when a location was taken: screen on or off, and power saving. */
    public static String getDeviceStatus(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return (power.isInteractive() ? "screen on" : "screen off") + (power.isPowerSaveMode() ? ", power saving" : "");
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return getInstalledAppVersion(packageName, context) != null;
    }

    /** The app's language ("languageId" setting, 1 for English). */
    public static int getLanguageId(Context context) {
        return settings(context).getInt("languageId", 1);
    }

    /** The language an approver reads in ("approverLanguageId"), else the app's. */
    public static int getApproverLanguageId(Context context) {
        return settings(context).getInt("approverLanguageId", getLanguageId(context));
    }

    public static void hideKeyboard(View view, Context context) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---- location ----

    /** The "locationProvider" setting: 1 GPS, 2 network, 3 fused, 4 fused with GPS fallback, 5 GPS and network. */
    private static int locationProvider(SettingsStore settings) {
        String provider = settings.getStringOr("locationProvider", "3");
        return isNumber(provider, false) ? Integer.parseInt(provider.trim()) : 3;
    }

    public static boolean isGpsOnlyProvider(SettingsStore settings) {
        return locationProvider(settings) == 1;
    }

    public static boolean isNetworkOnlyProvider(SettingsStore settings) {
        return locationProvider(settings) == 2;
    }

    public static boolean isFusedProvider(SettingsStore settings) {
        return locationProvider(settings) == 3;
    }

    public static boolean isAlternateFusedProvider(SettingsStore settings) {
        return locationProvider(settings) == 4;
    }

    public static boolean isGpsAndNetworkProvider(SettingsStore settings) {
        return locationProvider(settings) == 5;
    }

    public static boolean isGpsRequired(SettingsStore settings) {
        return isGpsOnlyProvider(settings) || isGpsAndNetworkProvider(settings);
    }

    public static boolean isNetworkAllowed(SettingsStore settings) {
        return isNetworkOnlyProvider(settings) || isGpsAndNetworkProvider(settings);
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isGpsEnabled(Context context) {
        return locationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** GPS is on; when it is off and asked, the user is told. */
    public static boolean isGpsEnabled(Context context, boolean showMessage) {
        boolean enabled = isGpsEnabled(context);
        if (!enabled && showMessage) {
            showLocationServicesAlert(context, "Please turn on GPS.");
        }
        return enabled;
    }

    public static boolean isGpsOn(Context context) {
        return isGpsEnabled(context);
    }

    public static boolean isGpsAvailable(Context context) {
        return isGpsEnabled(context, true);
    }

    /** GPS or the network provider is on. */
    public static boolean isLocationEnabled(Context context) {
        return isGpsEnabled(context) || locationManager(context).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isLocationEnabled(Context context, boolean showMessage) {
        boolean enabled = isLocationEnabled(context);
        if (!enabled && showMessage) {
            showLocationServicesAlert(context, "Please turn on location services.");
        }
        return enabled;
    }

    public static boolean isLocationOn(Context context) {
        return isLocationEnabled(context);
    }

    public static boolean checkLocationEnabled(Context context, boolean showMessage) {
        return isLocationEnabled(context, showMessage);
    }

    public static void checkLocationEnabled(Context context) {
        isLocationEnabled(context, true);
    }

    /**
     * An alert that opens the location settings, on an activity; elsewhere a toast. A screen with
     * its own location client (LocationCallbacks) asks through Play services instead: with
     * HomeActivity.isLocationEnabled set, its client connects, checks the location settings and
     * starts their resolution (request 456, which the screen answers).
     */
    public static void showLocationServicesAlert(final Context context, String message) {
        if (context instanceof in.dorsanex.effortplus.interfaces.LocationCallbacks && context instanceof Activity && !((Activity) context).isFinishing()) {
            HomeActivity.isLocationEnabled = true;
            ((in.dorsanex.effortplus.interfaces.LocationCallbacks) context).onLocationReady();
            return;
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            showToast(context, message);
            return;
        }
        new AlertDialog.Builder(context).setMessage(message).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).show();
    }

    public static void showLocationAlert(Context context, String message) {
        showLocationServicesAlert(context, message);
    }

    public static void showLocationError(Context context, String message) {
        showLocationServicesAlert(context, message);
    }

    /** Tracking applies now: always for track type 2, else while working or checked in at a customer. */
    public static boolean isTrackingEnabled(Context context) {
        SettingsStore settings = settings(context);
        int trackType = settings.getInt("empTrackTypeId", 2);
        return trackType == 2 || isWorking(context) || settings.getLongOr("checkInCustomer", 0L) != 0;
    }

    public static boolean isTrackingEnabled() {
        return isTrackingEnabled(EffortApplication.getAppContext());
    }

    public static boolean isWorkTrackingEnabled(SettingsStore settings) {
        return settings.getInt("empTrackTypeId", 2) != 2;
    }

    public static boolean isTrackingActive(Context context) {
        return isGpsOn(context) && isTrackingEnabled(context);
    }

    /** The track type when tracking applies now, else -1. */
    public static int getTrackType(Context context) {
        return isTrackingEnabled(context) ? settings(context).getInt("empTrackTypeId", 2) : -1;
    }

    public static boolean canTrack(Context context) {
        return isTrackingEnabled(context) && hasPermissions(EffortProvider.LOCATION_PERMISSIONS, context);
    }

    /** Tracks go by SMS only ("trackBy" 2). */
    public static boolean isOfflineTrackingMode(SettingsStore settings) {
        return settings.getInt("trackBy", 1) == 2;
    }

    public static boolean canSendSms(Context context) {
        return hasPermission(Manifest.permission.SEND_SMS, context)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** A location can be taken: the permission is held and a provider is on. */
    public static boolean canCaptureLocation(Context context, int purpose) {
        boolean possible = hasPermissions(EffortProvider.LOCATION_PERMISSIONS, context) && isLocationEnabled(context);
        if (!possible) {
            EffortApplication.log("AppUtils", "Location for purpose " + purpose + " not captured: no permission or provider.");
        }
        return possible;
    }

    /** Large syncs should not be slowed by track fixes while they run. */
    public static boolean shouldSkipLocationUpdate(Context context) {
        return isLargeSyncData();
    }

    public static boolean shouldSkipTracking(Context context) {
        return shouldSkipLocationUpdate(context);
    }

    /** The app's own reason codes of tracking, as the server takes them. */
    public static Integer mapTrackReason(int reason) {
        return reason;
    }

    /** The last fix of a provider ("gps", "network", "fused") as saveLocation kept it; null when none. */
    private static Location getLastLocation(SettingsStore settings, String provider) {
        String latitude = settings.getString(provider + "LastLatitude");
        String longitude = settings.getString(provider + "LastLongitude");
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
            return null;
        }
        Location location = new Location(provider);
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        location.setAccuracy(Float.parseFloat(settings.getStringOr(provider + "LastAccuracy", "0")));
        location.setTime(settings.getLongOr(provider + "LastTime", System.currentTimeMillis()));
        return location;
    }

    public static Location getLastGpsLocation(SettingsStore settings) {
        return getLastLocation(settings, LocationManager.GPS_PROVIDER);
    }

    public static Location getLastNetworkLocation(SettingsStore settings) {
        return getLastLocation(settings, LocationManager.NETWORK_PROVIDER);
    }

    public static Location getLastFusedLocation(SettingsStore settings) {
        return getLastLocation(settings, "fused");
    }

    /** Puts a fix of the provider into the record, marking it as cached or final. */
    public static void applyLocation(LocationRecord record, String provider, Location location, boolean cached, boolean finalized, Context context) {
        Date time = new Date(location.getTime());
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            record.setNetworkLatitude(location.getLatitude());
            record.setNetworkLongitude(location.getLongitude());
            record.setNetworkAccuracy(location.getAccuracy());
            record.setNetworkFixTime(time);
            record.setNetworkCached(cached);
            record.setNetworkFinalized(finalized);
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            record.setGpsLatitude(location.getLatitude());
            record.setGpsLongitude(location.getLongitude());
            record.setGpsAccuracy(location.getAccuracy());
            record.setGpsAltitude(location.getAltitude());
            record.setGpsSpeed(location.getSpeed());
            record.setGpsBearing(location.getBearing());
            record.setGpsFixTime(time);
            record.setGpsCached(cached);
            record.setGpsFinalized(finalized);
        } else {
            record.setFusedLatitude(location.getLatitude());
            record.setFusedLongitude(location.getLongitude());
            record.setFusedAccuracy(location.getAccuracy());
            record.setFusedFixTime(time);
            record.setFusedCached(cached);
            record.setFusedFinalized(finalized);
        }
    }

    /**
     * Saves a fix as a location of the purpose (1 track, 50 start work, 60 stop work ...) for the
     * record forId, and keeps it as the provider's and the app's last known location.
     */
    public static void saveLocation(Context context, Location location, boolean cached, int purpose, Long localFormId, Long forId) {
        if (location == null) {
            return;
        }
        String provider = location.getProvider() == null ? "fused" : location.getProvider();
        SettingsStore settings = settings(context);
        settings.setSetting(provider + "LastLatitude", String.valueOf(location.getLatitude()));
        settings.setSetting(provider + "LastLongitude", String.valueOf(location.getLongitude()));
        settings.setSetting(provider + "LastAccuracy", String.valueOf(location.getAccuracy()));
        settings.setSetting(provider + "LastTime", String.valueOf(location.getTime()));
        settings.setSetting("lastknownLatitude", String.valueOf(location.getLatitude()));
        settings.setSetting("lastknownLongitude", String.valueOf(location.getLongitude()));
        LocationRecord record = new LocationRecord();
        record.setPurpose(purpose);
        record.setForId(forId);
        record.setLocalFormId(localFormId);
        applyLocation(record, provider, location, cached, true, context);
        record.setLocationFinalized(true);
        record.setBatteryLevel(getBatteryLevel(context));
        record.setConnected(isNetworkAvailable(context));
        record.setWifiConnected(isWifiConnected(context));
        record.setDirty(true);
        record.setSmsProcessState(false);
        record.setLocalCreationTime(new Date());
        record.setLocalModificationTime(new Date());
        LocationsDao.getInstance(context).saveLocation(record);
    }

    public static void recordLocation(Context context, Location location, boolean cached, int purpose, Long localFormId, Long forId) {
        saveLocation(context, location, cached, purpose, localFormId, forId);
    }

    /** "latitude,longitude" of the record, or null without a location. */
    public static String getLocationValue(LocationRecord location) {
        return location == null || !location.hasLocation() ? null : location.getLatitude() + "," + location.getLongitude();
    }

    // ---- notifications ----

    private static final String CHANNEL_ID = "effort";
    private static final int SYNC_NOTIFICATION_ID = 20;
    private static final int LOCATION_NOTIFICATION_ID = 9;
    private static final int MESSAGE_NOTIFICATION_ID = 30;
    private static final int WORKFLOW_NOTIFICATION_ID = 31;
    private static final int GROUP_MESSAGE_NOTIFICATION_ID = 35;
    private static final int SYNC_SUMMARY_NOTIFICATION_ID = 16;
    private static final int INVITATION_NOTIFICATION_ID = 32;
    private static final int ACTIONABLE_NOTIFICATION_ID = 33;
    private static final int WORK_STATUS_NOTIFICATION_ID = 34;
    /** The pending sync items' notification, which SyncService removes once none are left. */
    private static final int PENDING_ITEMS_NOTIFICATION_ID = 24;

    /** The app's notification channel, made once. */
    public static boolean isNotificationChannelReady(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getAppName(), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return true;
    }

    /** The app's icon, else the system's default app icon. */
    public static int getNotificationIcon() {
        int icon = EffortApplication.getAppContext().getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    public static boolean useCustomIcon() {
        return useAlternateLogo();
    }

    public static boolean usesCustomBrandIcon() {
        return useCustomIcon();
    }

    private static NotificationCompat.Builder notification(Context context, String title, String text) {
        isNotificationChannelReady(context);
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class)
                .putExtra("launchedFromNotification", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(getNotificationIcon()).setContentTitle(title)
                .setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(open).setAutoCancel(true);
    }

    private static void notify(Context context, int id, String title, String text) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification(context, title, text).build());
    }

    public static void showNotification(Context context, String title, String text) {
        notify(context, LOCATION_NOTIFICATION_ID, title, text);
    }

    public static void showNotification(Context context, String text) {
        showNotification(context, getAppName(), text);
    }

    public static void showLocationCaptureFailure(Context context, String text) {
        showNotification(context, text);
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static void removeNotification(int id, Context context) {
        cancelNotification(context, id);
    }

    public static void cancelLocationNotification(Context context) {
        cancelNotification(context, LOCATION_NOTIFICATION_ID);
    }

    public static void clearLocationCaptureFailure(Context context) {
        cancelLocationNotification(context);
    }

    public static void dismissLocationWarning(Context context) {
        cancelLocationNotification(context);
    }

    /** The ongoing notification of a foreground service. */
    public static Notification buildForegroundNotification(Context context, String text) {
        return notification(context, getAppName(), text).setOngoing(true).setAutoCancel(false).build();
    }

    public static Notification buildForegroundNotification(Context context) {
        return buildForegroundNotification(context, "Running in the background");
    }

    public static Notification buildSyncNotification(Context context) {
        return buildForegroundNotification(context, "Syncing...");
    }

    public static void finishSyncNotifications(Context context) {
        cancelNotification(context, SYNC_NOTIFICATION_ID);
    }

    public static void showSyncSummaryNotification(Context context, String summary) {
        notify(context, SYNC_SUMMARY_NOTIFICATION_ID, "Sync", summary);
    }

    public static void showWorkflowNotification(Context context, String summary) {
        notify(context, WORKFLOW_NOTIFICATION_ID, "Workflow", summary);
    }

    /** A chat message from a person or a group. */
    public static void showMessageNotification(Context context, MqttMessageDto message, String title, String sender, boolean group) {
        notify(context, group ? GROUP_MESSAGE_NOTIFICATION_ID : MESSAGE_NOTIFICATION_ID, TextUtils.isEmpty(title) ? sender : title,
                (group ? sender + ": " : "") + message.getPayload());
    }

    /** Tells of works waiting to be accepted. */
    public static void showWorkInvitationNotification(Context context) {
        Integer count = WorksDao.getInstance(context).countPendingInvitations();
        if (count != null && count > 0) {
            notify(context, INVITATION_NOTIFICATION_ID, "Work invitations", count + (count == 1 ? " work is" : " works are") + " waiting for you.");
        }
    }

    public static void notifyPendingInvitations(Context context) {
        showWorkInvitationNotification(context);
    }

    public static void handlePendingInvitations(Context context) {
        showWorkInvitationNotification(context);
    }

    /** Tells of works that wait for the employee's action, when there are any. */
    public static void showActionableNotification(Context context, boolean afterSync) {
        int count = 0;
        for (Integer specCount : WorksDao.getInstance(context).countActionableBySpec().values()) {
            count += specCount;
        }
        if (count > 0) {
            notify(context, ACTIONABLE_NOTIFICATION_ID, "Pending actions", count + " work" + (count == 1 ? "" : "s") + " need your action.");
        } else {
            cancelNotification(context, ACTIONABLE_NOTIFICATION_ID);
        }
    }

    public static void refreshActionableWorks(Context context, boolean afterSync) {
        showActionableNotification(context, afterSync);
    }

    public static void refreshNotifications(Context context) {
        showActionableNotification(context, false);
    }

    /** The ongoing "working since" notification while the employee works; removed otherwise. */
    public static void updateWorkStatusNotification(Context context) {
        if (isWorking(context)) {
            StartWorkStopWorkLocation latest = StartWorkStopWorkDao.getInstance(context).getLatest();
            String since = latest == null || latest.getStartWorkTime() == null ? "" : " since " + getTimeFormat(context).format(latest.getStartWorkTime());
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(WORK_STATUS_NOTIFICATION_ID,
                    notification(context, getAppName(), "Working" + since).setOngoing(true).setAutoCancel(false).build());
        } else {
            cancelNotification(context, WORK_STATUS_NOTIFICATION_ID);
        }
    }

    public static void refreshStatusNotification(Context context) {
        updateWorkStatusNotification(context);
    }

    public static void refreshStatus(Context context) {
        updateWorkStatusNotification(context);
    }

    /** Tells of items still to be synced; tapping the notice syncs them (PendingItemSyncService). */
    public static void showPendingAlerts(Context context) {
        int pending = countPendingItems(context, false);
        if (pending > 0) {
            PendingIntent sync = PendingIntent.getService(context, PENDING_ITEMS_NOTIFICATION_ID, new Intent(context, PendingItemSyncService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(PENDING_ITEMS_NOTIFICATION_ID,
                    notification(context, "Pending sync items", "You have " + pending + " pending item" + (pending == 1 ? "" : "s")
                            + " to be synced. Please sync your app to send to the cloud.").setContentIntent(sync).build());
        }
    }

    /** A work that changed or was rejected: its own notification is removed, lists are told to reload. */
    public static void notifyWorkChanged(int workId, Context context) {
        cancelNotification(context, workId);
        context.getContentResolver().notifyChange(EffortProvider.Works.CONTENT_URI, null);
    }

    public static void notifyWorkRejected(int workId, Context context) {
        notifyWorkChanged(workId, context);
    }

    public static void notifyRouteChanged(ContentResolver resolver, Object route) {
        resolver.notifyChange(EffortProvider.Routes.CONTENT_URI, null);
    }

    public static void notifyDataChanged(String message, Context context, boolean throttled) {
        showSyncProgress(message, context, throttled);
    }

    // ---- alarms and reminders ----

    private static void setAlarm(Context context, long at, PendingIntent operation) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, operation);
    }

    private static PendingIntent broadcast(Context context, int requestCode, Intent intent) {
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The check-out reminder of the customer still checked in. */
    public static void scheduleCheckoutAlarm(Context context, long at, Long localCustomerId) {
        Intent intent = new Intent(context, CheckOutAlarmReceiver.class).putExtra("localCustomerId", localCustomerId);
        setAlarm(context, at, broadcast(context, 40, intent));
    }

    public static void scheduleTimeSpentReminder(Context context, long at, Long localCustomerId) {
        scheduleCheckoutAlarm(context, at, localCustomerId);
    }

    /** The "stop work" reminder at the end of the working day. */
    public static void scheduleWorkEndAlarm(Context context, long at) {
        setAlarm(context, at, broadcast(context, 41, new Intent(context, StopWorkAlarmReceiver.class)));
    }

    public static void setWorkEndAlarm(Context context, long at) {
        scheduleWorkEndAlarm(context, at);
    }

    /** A snoozed "stop work" reminder comes back fifteen minutes later. */
    public static void scheduleStopWorkAlarm(Context context, long from) {
        scheduleWorkEndAlarm(context, from + 15 * 60 * 1000L);
    }

    /** Today's working hours, when there are any. */
    private static WorkingHour todaysWorkingHour(Context context) {
        return WorkingHoursDao.getInstance(context).findByDayOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /** While working, the stop-work reminder at the end of today's working hours. */
    public static void scheduleWorkAlarms(Context context, Date at) {
        WorkingHour today = todaysWorkingHour(context);
        Date end = at != null ? at : today == null ? null : today.getEndTime();
        if (isWorking(context) && end != null && end.after(new Date())) {
            scheduleWorkEndAlarm(context, end.getTime());
        }
    }

    public static void scheduleAlarms(Context context) {
        scheduleWorkAlarms(context, null);
        scheduleStartWorkReminder(context);
    }

    public static void checkPendingAlarms(Context context) {
        scheduleAlarms(context);
    }

    public static void updateAlarmState(Context context) {
        scheduleAlarms(context);
    }

    public static void enableWorkReminders(Context context) {
        scheduleWorkAlarms(context, null);
    }

    public static void disableWorkReminders(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(broadcast(context, 41, new Intent(context, StopWorkAlarmReceiver.class)));
    }

    /** Before work has started, a reminder at the start of today's working hours. */
    public static void scheduleStartWorkReminder(Context context) {
        WorkingHour today = todaysWorkingHour(context);
        if (isWorking(context) || today == null || today.getStartTime() == null || !today.getStartTime().after(new Date())) {
            return;
        }
        Data data = new Data.Builder().putString("title", "Start work reminder").putString("text", "Did you forget to start work?").build();
        WorkManager.getInstance(context).enqueueUniqueWork("startWorkReminder", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(ReminderWorker.class).setInputData(data)
                        .setInitialDelay(today.getStartTime().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS).build());
    }

    /** Posts the notification a reminder was scheduled with. */
    public static class ReminderWorker extends Worker {
        public ReminderWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Result doWork() {
            if (!isWorking(getApplicationContext())) {
                showNotification(getApplicationContext(), getInputData().getString("title"), getInputData().getString("text"));
            }
            return Result.success();
        }
    }

    /** A work's reminder with its remarks, due at the stored date-time. */
    public static void scheduleReminder(Context context, String time, String remarks, Long workId, Long workSpecId) {
        Date due = parseDate(time);
        if (due == null || workId == null) {
            return;
        }
        Intent intent = new Intent(context, RemarksRemindersReceiver.class).setAction("reminderStart").setData(Uri.parse("reminder://" + workId))
                .putExtra("remarks", remarks).putExtra("workSpecid", workSpecId == null ? 0L : workSpecId).putExtra("workId", workId)
                .putExtra("remiderDate", due.getTime());
        setAlarm(context, due.getTime(), broadcast(context, 42, intent));
    }

    /** Drops the reminders of works that are gone. */
    public static void cancelWorkReminders(List<Long> workIds, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Long workId : workIds) {
            alarmManager.cancel(broadcast(context, 42, new Intent(context, RemarksRemindersReceiver.class).setAction("reminderStart")
                    .setData(Uri.parse("reminder://" + workId))));
            cancelNotification(context, workId.intValue());
        }
    }

    /** Wakes the tracking service at each track interval ("trackFrequency", ten minutes by default). */
    public static void scheduleTrackingAlarms(Context context) {
        long interval = settings(context).getLongOr("trackFrequency", 600000L);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval, interval, trackingAlarm(context));
    }

    public static void cancelTrackingAlarms(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(trackingAlarm(context));
    }

    private static PendingIntent trackingAlarm(Context context) {
        Intent intent = new Intent(context, WakeAlarmsService.class);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, 43, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(context, 43, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Tracking resumes when the working hours start. */
    public static void scheduleWorkingHourAlarm(Context context, long at) {
        setAlarm(context, at, trackingAlarm(context));
    }

    public static void startTrackingServices(Context context) {
        EffortApplication.startTracking();
    }

    public static void startWorkingHourServices(Context context) {
        startTrackingServices(context);
    }

    public static void stopWorkingHourServices(Context context) {
        EffortApplication.stopTracking();
    }

    public static void refreshTrackingSettings() {
        EffortApplication.reloadTrackFrequency();
    }

    public static void updateTrackingState(Context context) {
        if (isWorking(context)) {
            scheduleTrackingAlarms(context);
            startTrackingServices(context);
        } else {
            cancelTrackingAlarms(context);
        }
    }

    public static void updateTrackingState() {
        updateTrackingState(EffortApplication.getAppContext());
    }

    public static void updateLocationTracking(Context context) {
        updateTrackingState(context);
    }

    public static void updateLocationTracking(Context context, Location location, boolean cached, int purpose, Long localFormId, Long forId) {
        saveLocation(context, location, cached, purpose, localFormId, forId);
    }

    // ---- build and device flags: kept in the "myPreferences" preferences, so that they can be
    // read before the database is open ----

    private static boolean preference(String key, boolean defaultValue) {
        Context context = EffortApplication.getAppContext();
        return context == null ? defaultValue : context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static boolean isDatabaseDisabled() {
        return preference("databaseDisabled", false);
    }

    public static boolean isTransactionEnabled() {
        return preference("transactionsEnabled", true);
    }

    public static boolean isBulkTransactionEnabled() {
        return preference("bulkTransactionsEnabled", true);
    }

    public static boolean isSharedDatabaseEnabled() {
        return preference("sharedDatabaseEnabled", true);
    }

    public static boolean usesSharedDatabase() {
        return isSharedDatabaseEnabled();
    }

    public static boolean isSecondaryDatabaseEnabled() {
        return preference("secondaryDatabaseEnabled", false);
    }

    public static boolean isSecondaryDb() {
        return isSecondaryDatabaseEnabled();
    }

    public static boolean useSecondaryProvider() {
        return isSecondaryDatabaseEnabled();
    }

    public static boolean shouldUseSecondaryUri() {
        return isSecondaryDatabaseEnabled();
    }

    public static boolean isSecureDatabase() {
        return preference("secureDatabase", false);
    }

    public static boolean isSecureCheckEnabled() {
        return preference("secureCheckEnabled", false);
    }

    public static boolean isEventBufferingEnabled() {
        return preference("eventBufferingEnabled", true);
    }

    /** Events are held back while a large sync response is applied. */
    public static boolean isEventBufferingRequired(Context context) {
        return isLargeSyncData();
    }

    public static boolean isOfflineBuild() {
        return preference("offlineBuild", false);
    }

    public static boolean isKioskMode() {
        return preference("kioskMode", false);
    }

    public static boolean isKioskMode(Context context) {
        return isKioskMode();
    }

    public static boolean shouldCloseApp(Context context) {
        return isKioskMode();
    }

    public static boolean isJavaScriptDisabled() {
        return isKioskMode();
    }

    public static boolean useAlternateLogo() {
        return preference("useCustomBrandIcon", false);
    }

    public static boolean useCustomLauncher() {
        return useAlternateLogo();
    }

    public static boolean isCustomTheme() {
        return !"Default".equalsIgnoreCase(EffortApplication.theme);
    }

    public static boolean isDebugMenuDisabled() {
        return !isDebugMode();
    }

    public static boolean isResetMpinDisabled() {
        return preference("resetMpinDisabled", false);
    }

    public static boolean isSwitchAccountDisabled() {
        return preference("switchAccountDisabled", false);
    }

    public static boolean isSingleUserDevice() {
        return preference("singleUserDevice", false);
    }

    public static boolean isReEvaluateWorkActionableEnabled() {
        return preference("reEvaluateWorkActionable", false);
    }

    public static boolean isRootCheckForced() {
        return preference("forceRootCheck", false);
    }

    /** Rooted devices may not sync unless "allowRootedDevices" is on. */
    public static boolean isRootSyncEnabled() {
        return !settings(EffortApplication.getAppContext()).getBoolean("allowRootedDevices", false);
    }

    public static void markRootCheckRequired(Context context) {
        settings(context).setSetting("allowRootedDevices", "false");
    }

    /** A system built with test keys. */
    public static boolean isRootCheckRequiredForDevice() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public static boolean isDeviceSecured(Context context) {
        return isRootCheckRequiredForDevice();
    }

    /** An su binary is present. */
    public static boolean isRootAccessAllowed(Context context) {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeviceRooted(Context context) {
        return isDeviceSecured(context) || isRootAccessAllowed(context);
    }

    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isPermissionCheckNotNeeded() {
        return shouldSkipPermissions();
    }

    public static boolean shouldSkipPermissionCheck() {
        return shouldSkipPermissions();
    }

    /** Background location is asked for separately from Android 10. */
    public static boolean useBackgroundPermissionSet() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Fixes already at hand may be used instead of waiting for a fresh one. */
    public static boolean useAvailableLocations(SettingsStore settings) {
        return settings.getBoolean("useAvailableLocations", false);
    }

    public static boolean isModernFlow(SettingsStore settings) {
        return settings.isModernFormEngine();
    }

    /** An inactive employee may look but not change anything. */
    public static boolean isReadOnlyMode(Context context) {
        return settings(context).getBoolean("isEmployeeInactive", false);
    }

    public static boolean isRestrictedMode(Context context) {
        return isReadOnlyMode(context);
    }

    public static boolean isRestricted(Context context) {
        return isReadOnlyMode(context);
    }

    /** Lists show only what is on the device while there is no network. */
    public static boolean isLocalOnly(Context context) {
        return isOfflineMode(context);
    }

    /** The device is saving battery, so background work should wait. */
    public static boolean isDeviceBusy(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    /** Tracking by the separate tracker app: its package is installed. */
    public static boolean isEffortTaskRunning(Context context) {
        return isPackageInstalled(context, "com.dorsanex.efforttracker");
    }

    /** Chat messages over MQTT, unless "mqttEnabled" is off. */
    public static boolean isMqttEnabled(Context context) {
        return settings(context).getBoolean("mqttEnabled", true) && isLoggedIn(context);
    }

    /** Works are listed unless the works screen is hidden ("workActivityVisibility"). */
    public static boolean isWorkListingEnabled(Context context) {
        return settings(context).getInt("workActivityVisibility", 1) != 0;
    }

    /** The app's content provider for the URI is installed and enabled. */
    public static boolean isProviderAvailable(Uri uri, Context context) {
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return provider != null && provider.enabled;
    }

    public static boolean isEnabled(Uri uri, Context context) {
        return isProviderAvailable(uri, context);
    }

    /** A location provider ("network", "gps") is switched on. */
    public static boolean isEnabled(String provider, Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(provider);
    }

    public static boolean isUriAvailable(Uri uri, Context context) {
        return isProviderAvailable(uri, context);
    }

    public static boolean isLoginInitDone(Uri uri, Context context) {
        return isProviderAvailable(uri, context) && isLoggedIn(context);
    }

    // ---- importing server data: each object of a section array is read by its model and saved ----

    private interface JsonStep {
        void apply(JSONObject json) throws JSONException;
    }

    /** Runs the step for each object of the array; anything but an array does nothing. */
    private static void forEach(Object array, JsonStep step) throws JSONException {
        for (int i = 0; array instanceof JSONArray && i < ((JSONArray) array).length(); i++) {
            JSONObject json = ((JSONArray) array).optJSONObject(i);
            if (json != null) {
                step.apply(json);
            }
        }
    }

    /** A form spec replaces its earlier version: the configurations that come in their own sections are cleared first. */
    public static void processFormRecord(FormSpecDao formSpecDao, PageSpecStore pageSpecStore, DataSourceFormSpecDao dataSourceDao,
                                         DataSourceRequestHeaderDao headerDao, DataSourceRequestParamDao paramDao,
                                         DataSourceResponseMappingDao mappingDao, FormSpec formSpec, WorkSpecFormSpecFollowUpDao followUpDao,
                                         FieldValidationCriteriaDao validationDao, StockFilterDao stockFilterDao,
                                         ListFilteringCriteriaDao listFilterDao, FormFilteringDao formFilterDao, FormCleanUpRuleDao cleanUpDao,
                                         OfflineListUpdateDao offlineListDao, CustomEntityFilterDao customEntityFilterDao) {
        if (formSpec == null || formSpec.getFormSpecId() == null) {
            return;
        }
        long formSpecId = formSpec.getFormSpecId();
        List<Long> sourceIds = dataSourceDao.getFormSpecDataSourceIds(formSpec.getUniqueId());
        String dataSourceIds = sourceIds == null ? "" : TextUtils.join(",", sourceIds);
        headerDao.deleteByDataSourceIds(dataSourceIds);
        paramDao.deleteByFormSpecIds(dataSourceIds);
        mappingDao.deleteByDataSourceIds(dataSourceIds);
        dataSourceDao.deleteByIds(dataSourceIds);
        pageSpecStore.deletePageSpecsForForm(formSpecId);
        followUpDao.deleteByFormSpecUniqueId(formSpec.getUniqueId());
        validationDao.deleteByFormSpecId(formSpecId);
        stockFilterDao.deleteByFormSpecId(formSpec.getUniqueId());
        listFilterDao.deleteByFormSpecId(formSpecId);
        formFilterDao.deleteByFormSpecId(formSpecId);
        cleanUpDao.deleteRulesByFormSpecId(formSpecId);
        offlineListDao.deleteByFormSpecId(formSpec.getUniqueId());
        customEntityFilterDao.deleteByFormSpec(formSpecId);
        formSpecDao.saveFormSpec(formSpec);
    }

    public static void importFormSpecs(Object array, FormSpecDao formSpecDao, PageSpecStore pageSpecStore, DataSourceFormSpecDao dataSourceDao,
                                       DataSourceRequestHeaderDao headerDao, DataSourceRequestParamDao paramDao,
                                       DataSourceResponseMappingDao mappingDao, WorkSpecFormSpecFollowUpDao followUpDao, Context context,
                                       FieldValidationCriteriaDao validationDao, StockFilterDao stockFilterDao,
                                       ListFilteringCriteriaDao listFilterDao, FormFilteringDao formFilterDao, FormCleanUpRuleDao cleanUpDao,
                                       OfflineListUpdateDao offlineListDao, CustomEntityFilterDao customEntityFilterDao) throws JSONException {
        forEach(array, json -> processFormRecord(formSpecDao, pageSpecStore, dataSourceDao, headerDao, paramDao, mappingDao,
                FormSpec.fromJson(json, context), followUpDao, validationDao, stockFilterDao, listFilterDao, formFilterDao, cleanUpDao,
                offlineListDao, customEntityFilterDao));
    }

    public static void importPageSpecs(Object array, PageSpecStore dao, Context context) throws JSONException {
        forEach(array, json -> dao.savePageSpec(TabItem.fromJson(json, context)));
    }

    public static void importFormFieldGroups(Object array, FormFieldGroupStore dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(FormFieldGroupSpec.fromJson(json, context)));
    }

    /** Entities are read into the list; the caller saves them. */
    public static void importEntities(Object array, Context context, boolean resolveLocalIds, EntityDao dao, List<EntityRecord> entities)
            throws JSONException {
        HashMap<Long, Long> localIds = new HashMap<>();
        forEach(array, json -> entities.add(EntityRecord.fromJson(json, context, resolveLocalIds ? localIds : null, dao)));
    }

    public static void importEntityFields(Object array, Context context, EntityFieldDao dao, List<AssignmentRecord> fields) throws JSONException {
        forEach(array, json -> fields.add(AssignmentRecord.fromJson(json, context, null)));
    }

    public static void importVisibilityCriteria(Object array, VisibilityCriteriaStore dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(VisibilityCriteria.fromJson(json, context)));
    }

    public static void importColorCriteria(Object array, ColorDependencyDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.saveCriteria(FormFieldColorDependencyCriteria.fromJson(json, context)));
    }

    public static void importCustomerFilters(Object array, CustomerFilterStore dao, Context context) throws JSONException {
        forEach(array, json -> dao.saveCriteria(FormFieldCondition.fromJson(json, context)));
    }

    public static void importFieldValidations(Object array, FieldValidationCriteriaDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(FieldValidationCriteria.fromJson(json, context)));
    }

    public static void importListFilters(Object array, ListFilteringCriteriaDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(FilterCriteria.fromJson(json, context)));
    }

    public static void importCustomEntityFilters(Object array, CustomEntityFilterDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.saveFilteringCriteria(CustomEntityFilteringCriteria.fromJson(json, context)));
    }

    public static void importTerritories(Object array, Context context, TerritoryDao dao) throws JSONException {
        forEach(array, json -> dao.upsert(TerritoriesDto.fromJson(json, context)));
    }

    public static void importStockConfigs(Object array, StockFilterDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(StockFilterDto.fromJson(json, context)));
    }

    public static void importOfflineListConfigs(Object array, OfflineListUpdateDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(OfflineListUpdateConfigDto.fromJson(json, context)));
    }

    public static void importFormSpecDataSources(Object array, DataSourceFormSpecDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(FormSpecDataSource.fromJson(json, context)));
    }

    public static void importRequestHeaders(Object array, DataSourceRequestHeaderDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(DataSourceRequestHeader.fromJson(json, context)));
    }

    public static void importRequestParams(Object array, DataSourceRequestParamDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(DataSourceRequestParam.fromJson(json, context)));
    }

    public static void importResponseMappings(Object array, DataSourceResponseMappingDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(DataSourceResponseMapping.fromJson(json, context)));
    }

    public static void importFields(Object array, FieldSpecDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.saveFieldSpec(FieldSpec.fromJson(json, context)));
    }

    public static void importFieldValidValues(Object array, FieldValueSpecDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(FieldValueSpec.fromJson(json, context)));
    }

    public static void importSections(Object array, SectionSpecDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.saveSectionSpec(SectionSpec.fromJson(json, context)));
    }

    public static void importSectionFields(Object array, SectionFieldDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.saveFieldSpec(SectionFieldSpec.fromJson(json, context)));
    }

    public static void importSectionFieldValidValues(Object array, SectionFieldValueStore dao, Context context) throws JSONException {
        forEach(array, json -> dao.save(FieldValueSpec.fromJson(json, context)));
    }

    public static void importFollowUps(Object array, Context context, WorkSpecFormSpecFollowUpDao dao, FollowUpFieldMappingStore mappingStore)
            throws JSONException {
        forEach(array, json -> dao.saveFollowUp(WorkSpecFormSpecFollowUpDto.fromJson(json, context)));
    }

    public static void importFormFieldMaps(Object array, Context context, FollowUpFieldMappingStore dao) throws JSONException {
        forEach(array, json -> dao.saveFieldMapping(FieldSpec2.fromJson(json, context)));
    }

    public static void importWorkflows(Object array, Context context, WorkFlowSpecDao dao) throws JSONException {
        forEach(array, json -> dao.save(FormSpec2.fromJson(json, context)));
    }

    public static void importWorkflowEntityMaps(Object array, Context context, WorkFlowEntityMappingDao dao) throws JSONException {
        forEach(array, json -> dao.saveOrUpdate(WorkFlowFormSpecMapping.fromJson(json, context)));
    }

    public static void importWorkflowStages(Object array, Context context, WorkFlowStageDao dao) throws JSONException {
        forEach(array, json -> dao.save(WorkflowStageDto.fromJson(json, context)));
    }

    /** Statuses newer than finalizedTime (all when null) overwrite the stored ones. */
    public static void importWorkflowFormStatuses(Object array, Context context, WorkFlowStatusDao dao, String finalizedTime) throws JSONException {
        forEach(array, json -> dao.save(WorkFlowStatus.fromJson(json, context), finalizedTime));
    }

    public static void importWorkflowHistory(Object array, Context context, WorkFlowHistoryDao dao) throws JSONException {
        forEach(array, json -> dao.saveWorkFlowHistory(WorkFlowHistory.fromJson(json, context)));
    }

    public static void importFormFilters(Object array, Context context, FormFilteringDao dao) throws JSONException {
        forEach(array, json -> dao.saveCriteria(FormFilteringCriteria.fromJson(json, context)));
    }

    public static void importFormCleanUpRules(Object array, FormCleanUpRuleDao dao, Context context) throws JSONException {
        forEach(array, json -> dao.saveRule(FormCleanUpRule.fromJson(json, context)));
    }

    /** Forms are read into the list; with save, each is stored at once as well. */
    public static void importForms(Object array, List<Form> forms, Context context, boolean save, FormRepository dao)
            throws JSONException, ParseException {
        forEach(array, json -> {
            Form form = Form.fromJson(json, context);
            forms.add(form);
            if (save) {
                dao.saveForm(form, false, null);
            }
        });
    }

    public static void importFormFields(Object array, List<FormField> fields, Context context) throws JSONException {
        forEach(array, json -> fields.add(FormField.fromJson(json, context, null)));
    }

    /**
     * Saves a customer from the server. With replaceRelated its tags and anniversaries are
     * cleared first, as the ones sent with it replace them.
     */
    public static void saveCustomer(CustomerRepository repository, CustomerTagDao tagDao, Customer customer, String modifiedBefore,
                                    boolean replaceRelated, AnniversaryRepository anniversaries) {
        if (replaceRelated && customer.getLocalId() != null) {
            tagDao.deleteCustomerTags(customer.getLocalId());
        }
        if (replaceRelated && customer.getRemoteId() != null) {
            anniversaries.deleteByCustomerRemoteId(customer.getRemoteId());
        }
        repository.saveCustomer(customer, modifiedBefore);
    }

    /**
     * Customers from the server; unless overwrite is set, one with unsynced local changes is
     * kept as it is.
     */
    public static void importCustomers(Object array, CustomerRepository repository, Context context, boolean overwrite, boolean markFetched,
                                       CustomerTagDao tagDao, boolean replaceRelated, String modifiedBefore,
                                       AnniversaryRepository anniversaries) throws JSONException {
        forEach(array, json -> {
            Customer customer = Customer.fromJson(json, context);
            Customer local = customer.getLocalId() == null ? null : repository.getCustomerById(customer.getLocalId());
            if (overwrite || local == null || !local.isModified()) {
                saveCustomer(repository, tagDao, customer, modifiedBefore, replaceRelated, anniversaries);
            }
        });
    }

    public static void saveCustomers(Object array, CustomerRepository repository, Context context, boolean overwrite, boolean markFetched,
                                     CustomerTagDao tagDao, boolean replaceRelated, String modifiedBefore,
                                     AnniversaryRepository anniversaries) throws JSONException {
        importCustomers(array, repository, context, overwrite, markFetched, tagDao, replaceRelated, modifiedBefore, anniversaries);
    }

    /** As importCustomers, under the signature its callers (FetchNearbyCustomersService, RoutePlanDetailActivity) catch. */
    public static void syncCustomers(Object array, CustomerRepository repository, Context context, boolean overwrite, boolean markFetched,
                                     CustomerTagDao tagDao, boolean replaceRelated, String modifiedBefore,
                                     AnniversaryRepository anniversaries) throws JSONException, ParseException {
        importCustomers(array, repository, context, overwrite, markFetched, tagDao, replaceRelated, modifiedBefore, anniversaries);
    }

    public static void importCustomerTags(Object array, Context context, CustomerTagDao dao) throws JSONException {
        forEach(array, json -> dao.saveCustomerTag(CustomerTag.fromJson(json, context)));
    }

    public static void syncCustomerTags(Object array, Context context, CustomerTagDao dao) throws JSONException {
        importCustomerTags(array, context, dao);
    }

    public static void importTags(Object array, Context context, TagDao dao) throws JSONException {
        forEach(array, json -> dao.saveTag(TagDto.fromJson(json, context)));
    }

    public static void syncTags(Object array, Context context, TagDao dao) throws JSONException {
        importTags(array, context, dao);
    }

    /** Anniversaries from the server, stored as not deleted. */
    public static void importAnniversaries(Object array, Context context, AnniversaryRepository dao) throws JSONException {
        forEach(array, json -> dao.save(AnniversaryDto2.fromJson(json, context), "false"));
    }

    public static void syncAnniversaries(Object array, Context context, AnniversaryRepository dao) throws JSONException {
        importAnniversaries(array, context, dao);
    }

    public static void saveAnniversaryEvents(Object array, Context context, AnniversaryRepository dao) throws JSONException {
        importAnniversaries(array, context, dao);
    }

    public static void saveTerritories(Object array, Context context, TerritoryDao dao) throws JSONException {
        importTerritories(array, context, dao);
    }

    public static void syncRemarks(Object array, Context context, TerritoryDao dao) throws JSONException {
        importTerritories(array, context, dao);
    }

    /** Visit statuses of the route's customers; with maxTime, only the ones modified up to then. */
    public static void syncCustomerStatus(Object array, Context context, CustomerStatusDao dao, LocationsDao locationsDao, String maxTime)
            throws JSONException {
        forEach(array, json -> dao.save(CustomerStatus.fromJson(json, context), maxTime));
    }

    public static void saveWorkStatuses(Object array, Context context, WorkStatusStore store, String modifiedBefore) throws JSONException {
        forEach(array, json -> store.saveWorkStatus(WorkStatusDto.fromJson(json, context), modifiedBefore));
    }

    public static void saveStatusHistories(Object array, Context context, WorkStatusHistoryDao dao, LocationsDao locationsDao) throws JSONException {
        forEach(array, json -> dao.save(WorkStatusHistoryDto.fromJson(json, context)));
    }

    public static void saveFormMappings(Object array, Context context, WorkAttachmentFormMappingDao dao) throws JSONException {
        forEach(array, json -> dao.save(WorkAttachmentsFormMappingDto.fromJson(json, context)));
    }

    public static void saveSharingMappings(Object array, Context context, WorkSharingMappingDao dao) throws JSONException {
        forEach(array, json -> dao.saveSharingMapping(WorkSharingMapping.fromJson(json, context)));
    }

    /** Histories of a custom entity fetched from the server (CustomEntityHistoriesActivity catches ParseException too). */
    public static void saveHistories(Object array, Context context, long localCustomEntityId) throws JSONException, ParseException {
        CustomEntityHistoryDao dao = CustomEntityHistoryDao.getInstance(context);
        forEach(array, json -> dao.save(CustomEntityHistory.fromJson(json, context)));
    }

    /** Works found by a search, read into the list. */
    public static void parseWorks(Object array, List<Work> works, Context context) throws JSONException {
        forEach(array, json -> works.add(Work.fromJson(json, context, false)));
    }

    /** One staged working-hour row. */
    public static void saveWorkingHours(String json, WorkingHoursDao dao, Context context) throws JSONException, ParseException {
        dao.save(WorkingHour.fromJson(new JSONObject(json), context));
    }

    /** Staged special working days. */
    public static void processFormSpecs(List<String> items, FormSpecDao formSpecDao, SpecialWorkingDayRepository repository, Context context)
            throws JSONException, ParseException {
        for (String item : items) {
            repository.insertSpecialWorkingDays(SpecialWorkingDay.fromJson(new JSONObject(item), context));
        }
    }

    /**
     * Keeps how far the device clock is from the server's ("serverTimeOffset", milliseconds), so
     * that times can be checked against the server.
     */
    public static void applyServerTime(SettingsStore settings, Date serverTime, Context context) {
        settings.setSetting("serverTimeOffset", String.valueOf(serverTime.getTime() - System.currentTimeMillis()));
    }

    /** The server and device times of the finished sync ("syncTimestamps") and the clock offset. */
    public static void saveSyncTimestamps(SettingsStore settings, Date serverTime, Context context) throws JSONException {
        JSONObject timestamps = new JSONObject();
        timestamps.put("serverTime", DateUtils2.format(serverTime));
        timestamps.put("deviceTime", DateUtils2.format(new Date()));
        settings.setSetting("syncTimestamps", timestamps.toString());
        applyServerTime(settings, serverTime, context);
    }

    // ---- screens, session and services ----

    public static void onScreenResumed(Context context, String screen) {
        logScreenEvent(context, screen);
        runResumeChecks(context);
    }

    public static void setCurrentActivity(Activity activity) {
        EffortApplication.setCurrentActivity(activity);
    }

    public static void prepareActionBar(ActionBar actionBar) {
        styleActionBar(actionBar);
    }

    public static void registerView(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    public static void refreshView(Context context, LinearLayout layout) {
        styleListLayout(context, layout);
    }

    /** Asks an activity for the permissions a screen needs, when they are missing. */
    public static void registerColumnIds(String[] permissions, Context context) {
        if (context instanceof Activity && !hasPermissions(permissions, context)) {
            ActivityCompat.requestPermissions((Activity) context, permissions, 5);
        }
    }

    /** Drops the fragment with the tag, so that it is built afresh when shown again. */
    public static void removeFragmentByTag(String tag, FragmentManager manager) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public static void registerFormFragment(String tag, FragmentManager manager) {
        removeFragmentByTag(tag, manager);
    }

    public static void openHomeScreen(Context context) {
        context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * The works list of a visible work spec, as the drawer's works entry opens it; with several
     * specs the employee picks one first, with none nothing opens.
     */
    public static void openWorkList(final Context context) {
        final in.dorsanex.effortplus.dao.WorkSpecRepository repository =
                in.dorsanex.effortplus.dao.WorkSpecRepository.getInstance(context.getApplicationContext());
        final List<WorkSpec> workSpecs = repository.getVisibleWorkSpecs();
        String[] names = new String[workSpecs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = workSpecs.get(i).getName();
        }
        DialogInterface.OnClickListener open = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long workSpecId = workSpecs.get(which).getId();
                context.startActivity(new Intent(context, WorksActivity.class).putExtra("_id", workSpecId)
                        .putExtra("default_filter", repository.getDefaultWorkSortFilter(workSpecId)));
            }
        };
        if (workSpecs.size() == 1) {
            open.onClick(null, 0);
        } else if (workSpecs.size() > 1) {
            new AlertDialog.Builder(context).setItems(names, open).show();
        }
    }

    public static void openWorks(Context context) {
        openWorkList(context);
    }

    /** Notes which screen the employee has been on ("MapActivityVisited" ...). */
    public static void markMapVisited(Context context, String screen, boolean visited) {
        settings(context).setSetting(screen + "Visited", String.valueOf(visited));
    }

    public static void reportFormEvent(Context context, String source) {
        logEvent(context, "Form saved in " + source);
    }

    /** The customers module is shown unless its visibility label says otherwise. */
    public static boolean usesCustomers(Context context) {
        return settings(context).getInt("label_customer_visibility", 1) != 0;
    }

    /** Gets the app ready: its notification channel and its media folder. */
    public static void init(Context context) {
        isNotificationChannelReady(context);
        prepareMediaDirectory(context);
    }

    public static void initDatabase(Context context) {
        DatabaseManager.getInstance(context).getSharedDatabase();
    }

    /** Forgets who is signed in: the employee, the session token, work and check-in state. */
    public static void clearSessionData(Context context) {
        SettingsStore settings = settings(context);
        for (String key : new String[]{"employeeId", "effortToken", "checkInCustomer", "checkInWork", "checkInCustomEntity"}) {
            settings.setSetting(key, "");
        }
        settings.setSetting("working", "false");
    }

    /** Stops what runs in the background for the employee: syncs, tracking and reminders. */
    public static void resetAppState(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(SyncService.TAG);
        EffortApplication.stopTracking();
        cancelTrackingAlarms(context);
        disableWorkReminders(context);
        updateWorkStatusNotification(context);
    }

    public static void clearSession(Context context) {
        clearSessionData(context);
        resetAppState(context);
    }

    /** Without a session token, a sync signs the device in again. */
    public static void refreshAuthToken(Context context) {
        if (isLoggedIn(context) && TextUtils.isEmpty(settings(context).getString("effortToken"))) {
            startAuthRequest(context, false, "refreshAuthToken");
        }
    }

    /** A sync that asks the server for a new session ("isFromAuthReq"). */
    public static void startAuthRequest(Context context, Boolean override, String source) {
        Data data = new Data.Builder().putBoolean("isFromAuthReq", true).putBoolean("override", Boolean.TRUE.equals(override))
                .putBoolean("manualSync", true).putString("syncSource", source).build();
        WorkManager.getInstance(context).enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(SyncService.class).setInputData(data).addTag(SyncService.TAG).build());
    }

    /** The language chosen for the app ("appLanguage", a language tag) becomes the default locale. */
    public static void refreshLocale(Context context) {
        String language = settings(context).getString("appLanguage");
        if (!TextUtils.isEmpty(language)) {
            Locale.setDefault(Locale.forLanguageTag(language));
        }
    }

    /** Home screen widgets of the app redraw with the synced data. */
    public static void refreshWidgets(Context context) {
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()));
    }

    public static void refreshAppWidgets(Context context) {
        refreshWidgets(context);
    }

    /** After a sync: notifications, reminders and the work status follow the new data. */
    public static void onSyncDone(Context context) {
        refreshNotifications(context);
        scheduleAlarms(context);
        updateWorkStatusNotification(context);
    }

    public static void onSyncFinished(Context context) {
        onSyncDone(context);
    }

    /** Works whose actions became possible in the last sync are forgotten. */
    public static void clearPendingState() {
        SyncCounter.pendingWorkIds.clear();
    }

    /** Drops forms downloaded only for viewing. */
    public static void clearCachedFormData(Context context) {
        FormRepository.getInstance(context).deleteCachedForms();
    }

    /** Rendered icons are dropped with their media, so they are drawn again. */
    public static void onHomeScreenIconMediasCleared(Context context) {
        for (String folder : new String[]{"/thumbs", "/icons"}) {
            cleanDirectory(context, getMediaDirectory() + folder);
        }
    }

    public static void clearQuickLinks() {
        onHomeScreenIconMediasCleared(EffortApplication.getAppContext());
    }

    /** While working, tracking runs. */
    public static void startLocationService(Context context) {
        if (isWorking(context)) {
            startTrackingServices(context);
        }
    }

    public static void startBackgroundServices(Context context) {
        startLocationService(context);
        startMediaDownload(context);
    }

    /** Starts the file transfers (media up and down). */
    public static void startMediaDownload(Context context) {
        BackgroundFileTransferService.enqueue(context, new Intent(context, BackgroundFileTransferService.class));
    }

    /** Whether the chat connection has been started in this process. */
    public static boolean isRunning;
    public static boolean wasRunning;

    /** Connects the chat client. */
    public static void startMqttService(Context context) {
        MqttConnectionManager manager = MqttConnectionManager.getInstance(context);
        manager.initClient();
        manager.connect();
        isRunning = true;
    }

    /** The chat user is the employee. */
    public static String getMqttUsername(Context context) {
        return String.valueOf(settings(context).getEmployeeId());
    }

    /** Logs when the network goes away while a sync runs. */
    public static void startNetworkMonitor(Context context, Handler handler) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        synchronized (AppUtils.class) {
            if (networkMonitor != null) {
                manager.unregisterNetworkCallback(networkMonitor);
            }
            networkMonitor = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLost(Network network) {
                        EffortApplication.logWarning("SyncService", "Network lost during sync");
                    }
                };
            manager.registerDefaultNetworkCallback(networkMonitor, handler);
        }
    }

    private static ConnectivityManager.NetworkCallback networkMonitor;

    public static OkHttpClient newHttpClient(Context context) {
        return getHttpClient(context);
    }

    public static int getSmallIconSize(Context context) {
        return scaled(24, context);
    }

    public static int getLargeIconSize(Context context) {
        return scaled(48, context);
    }

    public static int getDefaultImageSize(Context context) {
        return getLargeIconSize(context);
    }

    public static int getFullImageSize(Context context) {
        return scaled(144, context);
    }

    public static boolean hasCameraHardware() {
        return isCameraAvailable();
    }

    /** An image or SVG file drawn at the size in dp; null when it can't be read. */
    public static Drawable loadDrawable(Context context, String path, int width, int height) {
        if (path.endsWith(".svg")) {
            return loadSvgDrawable(context, path, width, height);
        }
        Bitmap bitmap = decodeScaled(path, Math.max(scaled(width, context), scaled(height, context)));
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The file's stream, or null when it can't be opened. */
    public static InputStream openInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static void linkAddressToMap(Context context, TextView view, String address, String label, Double latitude, Double longitude,
                                        boolean useAddress) {
        bindLocationLink(context, view, address, label, latitude, longitude, useAddress);
    }

    public static void onContextResume(Context context) {
        runResumeChecks(context);
    }

    public static void onContextResumed(Context context) {
        runResumeChecks(context);
    }

    public static void onScreenResumed(Context context) {
        runResumeChecks(context);
    }

    public static void prepareOnResume(Context context) {
        runResumeChecks(context);
    }

    public static void prepareResume(Context context) {
        runResumeChecks(context);
    }

    public static void runActivityResumeChecks(Context context) {
        runResumeChecks(context);
    }

    public static void registerScreen(Context context) {
        runResumeChecks(context);
    }

    public static void registerSession(Context context) {
        runResumeChecks(context);
    }

    public static void registerCallbacks(Context context) {
        runResumeChecks(context);
    }

    public static void startSessionWatch(Context context) {
        runResumeChecks(context);
    }

    // ---- form submission instances: a form that opens an instance, one that closes it, and
    // forms that refer to an open instance ----

    /** The form opens an instance of its configuration. */
    public static boolean hasInstanceConfig(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return dao.existsByInstanceUniqueId(formUniqueId);
    }

    public static boolean isInstanceConfigured(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasInstanceConfig(dao, formUniqueId);
    }

    public static boolean isInstanceForm(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasInstanceConfig(dao, formUniqueId);
    }

    public static boolean isInstanceUniqueForm(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasInstanceConfig(dao, formUniqueId);
    }

    public static boolean isUniqueInstanceForm(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasInstanceConfig(dao, formUniqueId);
    }

    public static boolean isFillFormRequired(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasInstanceConfig(dao, formUniqueId);
    }

    public static boolean isFormSaved(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasInstanceConfig(dao, formUniqueId);
    }

    /** The form closes the instance of its configuration. */
    public static boolean hasCloseFormInstance(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return dao.existsByCloseFormUniqueId(formUniqueId);
    }

    public static boolean isCloseForm(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasCloseFormInstance(dao, formUniqueId);
    }

    public static boolean isCloseFormRequired(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasCloseFormInstance(dao, formUniqueId);
    }

    public static boolean isCloseFormPending(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasCloseFormInstance(dao, formUniqueId);
    }

    public static boolean isCloseUniqueForm(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasCloseFormInstance(dao, formUniqueId);
    }

    public static boolean hasDependencyConfig(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasCloseFormInstance(dao, formUniqueId);
    }

    public static boolean isDependentInstanceForm(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasCloseFormInstance(dao, formUniqueId);
    }

    public static boolean isFormDraft(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasCloseFormInstance(dao, formUniqueId);
    }

    /** The form's instance is open. */
    public static boolean hasOpenInstance(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return dao.isInstanceOpen(formUniqueId);
    }

    /** The form opens an instance and none is open yet. */
    public static boolean hasUnfilledInstance(FormSubmissionInstanceConfigDao dao, String formUniqueId) {
        return hasInstanceConfig(dao, formUniqueId) && !hasOpenInstance(dao, formUniqueId);
    }

    /** The form may only be filled while an instance it refers to is open. */
    public static boolean hasReferenceDependency(FormSubmissionDependencyDao dao, String formUniqueId) {
        return dao.hasDependency(formUniqueId);
    }

    public static boolean hasSubmissionDependency(FormSubmissionDependencyDao dao, String formUniqueId) {
        return hasReferenceDependency(dao, formUniqueId);
    }

    public static boolean hasUnfilledDependency(FormSubmissionDependencyDao dao, String formUniqueId) {
        return hasReferenceDependency(dao, formUniqueId);
    }

    public static boolean isDependentForm(FormSubmissionDependencyDao dao, String formUniqueId) {
        return hasReferenceDependency(dao, formUniqueId);
    }

    public static boolean isReferenceForm(FormSubmissionDependencyDao dao, String formUniqueId) {
        return hasReferenceDependency(dao, formUniqueId);
    }

    public static boolean isOnlineFormRequired(FormSubmissionDependencyDao dao, String formUniqueId) {
        return hasReferenceDependency(dao, formUniqueId);
    }

    /**
     * Records what a saved form does to submission instances: opens one (open), closes the open
     * one (close) or is recorded against the open one it refers to (reference).
     */
    public static void updateFormSubmissionStatus(DatabaseWrapper db, SettingsStore settings, EmployeeDao employeeDao,
                                                  FormSubmissionInstanceConfigDao configDao, FormSubmissionStatusDao statusDao,
                                                  FormSubmissionDependencyDao dependencyDao, ReferenceFormInstanceSubmissionDao referenceDao,
                                                  ReferenceFormInstanceSubmission submission, String formUniqueId, Long localFormId,
                                                  boolean open, boolean reference, boolean close) {
        Date now = new Date();
        if (open) {
            FormSubmissionInstanceStatus status = new FormSubmissionInstanceStatus();
            status.setFormSubmissionInstanceConfigurationId(configDao.getIdByInstanceUniqueId(formUniqueId));
            status.setEmpId(settings.getEmployeeId());
            status.setUniqueInstanceFormId(localFormId);
            status.setStatus(1);
            status.setClientCode(settings.getString("code"));
            status.setClientCreatedTime(now);
            status.setClientModifiedTime(now);
            statusDao.saveStatusWith(db, status);
        } else if (close) {
            FormSubmissionInstanceStatus status = statusDao.findActiveByConfigurationId(db, configDao.getIdByCloseFormUniqueId(formUniqueId));
            if (status != null) {
                status.setCloseFormId(localFormId);
                status.setStatus(2);
                status.setClientModifiedTime(now);
                statusDao.saveStatusWith(db, status);
            }
        } else if (reference) {
            FormSubmissionInstanceStatus status = statusDao.findActiveByConfigurationId(db, dependencyDao.findConfigIdByReferenceFormId(formUniqueId));
            if (status != null) {
                ReferenceFormInstanceSubmission record = submission != null ? submission : new ReferenceFormInstanceSubmission();
                record.setFormSubmissionInstanceStatusId(status.getFormSubmissionInstanceStatusId());
                record.setReferenceFormId(localFormId);
                record.setClientCode(settings.getString("code"));
                record.setClientCreatedTime(now);
                referenceDao.insertWithDb(db, record);
            }
        }
    }

    // ---- workflow approvals ----

    /**
     * Whether the employee is who a workflow stage is assigned to: by id (type 1), by rank
     * (type 2) or as one of the listed members of a group (type 3).
     */
    public static boolean isStageAssignee(Object assigneeType, Long employeeRank, Object assigneeId, Object assigneeRank, Object assigneeGroup,
                                          Object stageType, Long employeeId, Context context, Object members) {
        return areEqual(assigneeType, 2) ? areEqual(assigneeRank, employeeRank)
                : areEqual(assigneeType, 3) ? employeeId != null && hasValue(members, employeeId.intValue())
                : areEqual(assigneeId, employeeId);
    }

    /** The employee may act on a workflow status that waits (status 0) at a stage assigned to them. */
    public static boolean canPerformWorkAction(Long approverId, Long localEmployeeId, Integer approverType, Long approverGroupId, Long stageRank,
                                               Long status, Long employeeId, Context context, Long createdBy) {
        if (status == null || status != 0) {
            return false;
        }
        Long rank = employeeId == null ? null : EmployeeDao.getInstance(context).getRank(employeeId);
        return isStageAssignee(approverType, rank, approverId, stageRank, approverGroupId, null, employeeId, context,
                approverGroupId == null ? null : EmployeeGroupDao.getInstance(context).getEmployeeIds(String.valueOf(approverGroupId)))
                || areEqual(approverId, localEmployeeId);
    }

    // ---- templates and captions ----

    /** The texts between each prefix and the suffix after it; null when there are none. */
    public static String[] extractBetween(String text, String prefix, String suffix) {
        List<String> parts = new ArrayList<>();
        for (int start = text.indexOf(prefix); start >= 0; start = text.indexOf(prefix, start + 1)) {
            int end = text.indexOf(suffix, start + prefix.length());
            if (end < 0) {
                break;
            }
            parts.add(text.substring(start + prefix.length(), end));
        }
        return parts.isEmpty() ? null : parts.toArray(new String[0]);
    }

    private static List<String> matches(String text, String regex) {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
        while (matcher.find()) {
            found.add(matcher.group());
        }
        return found;
    }

    /** The names inside the template's "<name>" placeholders. */
    public static List<String> extractPlaceholders(String template) {
        List<String> names = new ArrayList<>();
        for (String placeholder : findBracedExpressions(template)) {
            names.add(placeholder.substring(1, placeholder.length() - 1));
        }
        return names;
    }

    /** The template's "<name>" placeholders, brackets included. */
    public static List<String> findBracedExpressions(String template) {
        return matches(template, "<[^<>]+>");
    }

    /** The "(...)" groups of the text, parentheses included. */
    public static List<String> extractTags(String text) {
        return matches(text, "\\([^()]*\\)");
    }

    /**
     * A date placeholder's text: the field's date in the given pattern, cut to size characters
     * when size is a number; the current time stands in for a value that is not a date.
     */
    public static String resolvePlaceholder(Object now, String value, String fieldId, String pattern, String size) {
        Date date = parseDate(value);
        String text = new SimpleDateFormat(pattern, Locale.getDefault()).format(date != null ? date : now instanceof Date ? (Date) now : new Date());
        return isNumber(size, false) && Integer.parseInt(size) < text.length() ? text.substring(0, Integer.parseInt(size)) : text;
    }

    public static String resolveUrl(String url, String body) {
        return signUrl(url, body);
    }

    /** Customer field n (the numbers of CustomerFieldConfig2.FIELD_IDS) as text. */
    public static String getCustomerCaptionValue(int fieldId, Customer customer, CustomerRepository repository) {
        switch (fieldId) {
            case 1: return customer.getName();
            case 2: return customer.getCustomerNo();
            case 3: return customer.getPhone();
            case 4: return customer.getLatitude() == null || customer.getLongitude() == null ? null : customer.getLatitude() + "," + customer.getLongitude();
            case 5: return customer.getStreet();
            case 6: return customer.getArea();
            case 7: return customer.getCity();
            case 8: return customer.getLandmark();
            case 9: return customer.getState();
            case 10: return customer.getCountry();
            case 11: return customer.getPincode();
            case 12: return customer.getPcFirstName();
            case 13: return customer.getPcLastName();
            case 14: return customer.getPcTitle();
            case 15: return customer.getPcEmail();
            case 16: return customer.getPcPhone();
            case 17: return customer.getScFirstName();
            case 18: return customer.getScLastName();
            case 19: return customer.getScTitle();
            case 20: return customer.getScEmail();
            case 21: return customer.getScPhone();
            case 22: return customer.getDistrict();
            case 23: return customer.getCustomerTypeName();
            case 24: return customer.getTerritoryName();
            case 26: {
                Customer parent = customer.getParentId() == null ? null : repository.getCustomerById(customer.getParentId());
                return parent == null ? null : parent.getName();
            }
            default: return null;
        }
    }

    public static String getEmployeeCaptionValue(int fieldId, Employee employee) {
        return employee.getFieldValue(fieldId);
    }

    /** What a field takes, by its type: "Number", "Email", "Phone" ...; empty for plain text. */
    public static String getFieldTypeLabel(FormField2 field) {
        switch (field.getType() == null ? 0 : field.getType()) {
            case 2: return "Number";
            case 16: return "Decimal";
            case 8: return "Email";
            case 7: return "Phone";
            case 18: return "Latitude,Longitude";
            default: return "";
        }
    }

    public static String getFieldHint(FormField2 field) {
        return getFieldTypeLabel(field);
    }

    public static String getHintText(FormField2 field) {
        return getFieldTypeLabel(field);
    }

    public static String getLabelSuffix(FormField2 field) {
        return getFieldTypeLabel(field);
    }

    public static String getUnitSuffix(FormField2 field) {
        return getFieldTypeLabel(field);
    }

    /** Compares two texts by the operator ("=", "!=", "contains", "<", ">" ...), as numbers when both are. */
    private static boolean compare(String operator, String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        boolean numbers = isNumber(first, true) && isNumber(second, true);
        int order = numbers ? Double.compare(Double.parseDouble(first.trim()), Double.parseDouble(second.trim())) : first.compareToIgnoreCase(second);
        switch (operator == null ? "=" : operator.trim()) {
            case "!=": case "<>": return order != 0;
            case "<": return order < 0;
            case "<=": return order <= 0;
            case ">": return order > 0;
            case ">=": return order >= 0;
            case "contains": return first.toLowerCase(Locale.US).contains(second.toLowerCase(Locale.US));
            default: return order == 0;
        }
    }

    /**
     * The record ids (third texts) of the configured rows whose first text matches the value by
     * the operator and whose second text is the reference value.
     */
    public static List<Long> findMatchingIds(String operator, String value, String reference, List<StringFieldsHolder> rows) {
        List<Long> ids = new ArrayList<>();
        for (StringFieldsHolder row : rows) {
            Long id = parseLongOrNull(row.getThirdText());
            if (id != null && compare(operator, row.getFirstText(), value) && areEqual(row.getSecondText(), reference)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static List<Long> filterArticleIds(String operator, String value, String reference, List<StringFieldsHolder> rows) {
        return findMatchingIds(operator, value, reference, rows);
    }

    public static List<Long> filterArticleIdsForForm(Long localFormId, String operator, String value, String reference, List<StringFieldsHolder> rows) {
        return findMatchingIds(operator, value, reference, rows);
    }

    // ---- conditions: the codes of AdvancedFormActivity.isConditionMet ----

    /**
     * Whether the value meets the condition. Text (data types 1, 8, 9, 10): 1 equals, 2 contains,
     * 3 does not contain, 4 starts with, 5 ends with. Numbers (2, 16): 6 less, 7 at least, 8 at
     * most, 9 equal, 10 not equal, 11 greater. Dates (3, 11): 12 after, 13 before, 14 between
     * "min,max", 15 equal, 16 not equal. Booleans (4): 19 true, 20 false. Lists: 21 shares an
     * entry, 22 shares none, 23 empty, 24 not empty. Text is compared ignoring case.
     */
    public static boolean meetsCondition(String value, String conditionValue, Integer dataType, Integer condition) {
        int type = dataType == null ? 1 : dataType;
        int code = condition == null ? 0 : condition;
        if (code == 23 || code == 24) {
            return TextUtils.isEmpty(value) == (code == 23);
        }
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(conditionValue)) {
            return false;
        }
        String text = value.toLowerCase(Locale.ENGLISH).trim();
        String expected = conditionValue.toLowerCase(Locale.ENGLISH).trim();
        switch (type) {
            case 1: case 8: case 9: case 10:
                return code == 1 ? text.equals(expected) : code == 2 ? text.contains(expected) : code == 3 ? !text.contains(expected)
                        : code == 4 ? text.startsWith(expected) : code == 5 && text.endsWith(expected);
            case 2: case 16: {
                if (!isNumber(text, true) || !isNumber(expected, true)) {
                    return false;
                }
                int order = Double.compare(Double.parseDouble(text), Double.parseDouble(expected));
                return code == 6 ? order < 0 : code == 7 ? order >= 0 : code == 8 ? order <= 0 : code == 9 ? order == 0
                        : code == 10 ? order != 0 : code == 11 && order > 0;
            }
            case 3: case 11: {
                Date date = parseDate(text);
                if (date == null) {
                    return false;
                }
                if (code == 14) {
                    String[] bounds = expected.split(",");
                    Date min = parseDate(bounds[0]);
                    Date max = bounds.length > 1 ? parseDate(bounds[1]) : null;
                    return min != null && max != null && !date.before(min) && !date.after(max);
                }
                Date other = parseDate(expected);
                return other != null && (code == 12 ? date.after(other) : code == 13 ? date.before(other) : code == 15 ? date.equals(other)
                        : code == 16 && !date.equals(other));
            }
            case 4:
                return code == 19 ? "true".equals(text) : code == 20 && "false".equals(text);
            default: {
                int shared = 0;
                for (String entry : text.split(",")) {
                    if (Arrays.asList(expected.replace(" ", "").split(",")).contains(entry.trim())) {
                        shared++;
                    }
                }
                return code == 21 ? shared > 0 : code == 22 && shared == 0;
            }
        }
    }

    public static boolean evaluateCondition(FormField field, WorkActionSpecVisibilityCondition condition) {
        return meetsCondition(field.getRemoteValue(), condition.getValue(), condition.getFieldDataType(), condition.getCondition());
    }

    public static boolean evaluateCondition(DatabaseWrapper db, FormField field, WorkActionSpecVisibilityCondition condition) {
        return evaluateCondition(field, condition);
    }

    public static boolean evaluateCondition(FormField field, WorkNextActionSpecConditionsDto condition) {
        return meetsCondition(field.getRemoteValue(), condition.getFieldValue(), condition.getFieldDataType(), condition.getFieldCondition());
    }

    /** The field's value against a condition given by its value, code and data type. */
    public static boolean evaluateCondition(FormField field, String value, Integer condition, Integer dataType, Object unused, int from, int to) {
        return meetsCondition(field.getRemoteValue(), value, dataType, condition);
    }

    public static boolean evaluateCondition(DatabaseWrapper db, String localValue, String value, Integer fieldType,
                                            WorkNextActionSpecConditionsDto2 condition) {
        return meetsCondition(value, condition.getFieldValue(), condition.getFieldDataType(), condition.getFieldCondition());
    }

    public static boolean evaluateNextActionCondition(DatabaseWrapper db, String localValue, String value, Integer fieldType,
                                                      WorkNextActionSpecConditionsDto2 condition) {
        return evaluateCondition(db, localValue, value, fieldType, condition);
    }

    public static boolean compareFieldValues(DatabaseWrapper db, String localValue, String value, Integer fieldType,
                                             WorkNextActionSpecConditionsDto2 condition) {
        return evaluateCondition(db, localValue, value, fieldType, condition);
    }

    public static boolean matchesCondition(String localValue, String value, Integer fieldType, WorkNextActionSpecConditionsDto2 condition) {
        return evaluateCondition(null, localValue, value, fieldType, condition);
    }

    public static boolean isCriteriaSatisfied(FormField2 field, VisibilityCriteria criteria) {
        return meetsCondition(field.getRemoteValue(), criteria.getValue(), criteria.getFieldDataType(), criteria.getCondition());
    }

    public static boolean criteriaSatisfied(FormField2 field, VisibilityCriteria criteria) {
        return isCriteriaSatisfied(field, criteria);
    }

    public static boolean evaluateCriteria(FormField2 field, VisibilityCriteria criteria) {
        return isCriteriaSatisfied(field, criteria);
    }

    /** The criteria's background colour when the value (else the field's) meets it; null otherwise. */
    public static String getColorForCriteria(FormField2 field, String value, FormFieldColorDependencyCriteria criteria,
                                             List<FormField2> fields, boolean editMode, Context context) {
        return meetsCondition(value != null ? value : field.getRemoteValue(), criteria.getValue(), criteria.getFieldDataType(),
                criteria.getCondition()) ? criteria.getBackgroundColor() : null;
    }

    public static String resolveColorHex(FormField2 field, FormFieldColorDependencyCriteria rule, List<FormField2> fields, boolean editMode,
                                         Context context) {
        return getColorForCriteria(field, field.getRemoteValue(), rule, fields, editMode, context);
    }

    /**
     * The field's date lies between the start and the stop date (either may be missing); a field
     * without a value passes. A failure puts the rule's message on the field.
     */
    public static boolean validateDateRange(String stopDate, String startDate, FormField2 field, FieldValidationCriteria criteria,
                                            boolean systemGenerated, Context context) {
        Date value = parseDate(field.getRemoteValue());
        Date start = parseDate(startDate);
        Date stop = parseDate(stopDate);
        boolean valid = value == null || (start == null || !value.before(start)) && (stop == null || !value.after(stop));
        if (!valid) {
            field.setErrorMsg(criteria.getErrorMessage());
        }
        return valid;
    }

    public static boolean validateDateRangeWithLimits(String stopDate, String startDate, FormField2 field, FieldValidationCriteria criteria,
                                                      boolean systemGenerated, Context context) {
        return validateDateRange(stopDate, startDate, field, criteria, systemGenerated, context);
    }

    /** The number lies between the rule's value and end value (either may be missing). */
    public static boolean validateNumber(String value, FormField2 field, FieldValidationCriteria criteria) {
        if (!isNumber(value, true)) {
            return TextUtils.isEmpty(value);
        }
        double number = Double.parseDouble(value.trim());
        boolean valid = (!isNumber(criteria.getValue(), true) || number >= Double.parseDouble(criteria.getValue().trim()))
                && (!isNumber(criteria.getEndValue(), true) || number <= Double.parseDouble(criteria.getEndValue().trim()));
        if (!valid) {
            field.setErrorMsg(criteria.getErrorMessage());
        }
        return valid;
    }

    // ---- printing ----

    /**
     * One item for a printer: a line of text, bytes already laid out for the printer, or an
     * image (then text holds the file path).
     */
    public static class PrintLine implements Serializable {
        private final byte[] bytes;
        private final String text;
        private final boolean image;

        public PrintLine(String text) {
            this(null, text, false);
        }

        public PrintLine(byte[] bytes, String text, boolean image) {
            this.bytes = bytes;
            this.text = text;
            this.image = image;
        }

        public String getText() {
            return text;
        }

        /** The bytes to send; for a text line its UTF-8 bytes. */
        public byte[] getBytes() {
            return bytes != null ? bytes : text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        }

        public boolean isImage() {
            return image;
        }

        /** The image file of an image item. */
        public String getPath() {
            return text;
        }
    }

    // ---- databases: the app's own (EffortDatabaseHelper) and the one a sync downloads ----

    /** The schema follows the app version, so an update brings the tables up to date. */
    public static int getDatabaseVersion(Context context) {
        return Math.max(getVersionCode(context), 1);
    }

    public static int getCurrentDatabaseVersion(Context context) {
        return getDatabaseVersion(context);
    }

    /** The schema version the downloaded data was last applied with. */
    public static void setStoredDatabaseVersion(Context context, int version) {
        context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putInt("databaseVersion", version).apply();
    }

    /** A new file name for the app's database: EFFORT_ and the time, "-Secure" for a secure one. */
    public static String getDefaultDatabaseName(Context context) {
        return "EFFORT_" + System.currentTimeMillis() + (isSecureDatabase() ? "-Secure" : "") + ".sqlite";
    }

    /** The database file EffortDatabaseHelper opens ("activeDB"). */
    public static void setActiveDatabaseName(Context context, String name) {
        context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                .putString("activeDB", context.getDatabasePath(name).getPath()).commit();
    }

    /** Moves a database file that is no longer active into the "archive" folder beside it. */
    public static void archiveDatabase(File databasesDir, String path) {
        File file = new File(path);
        File archive = new File(databasesDir, "archive");
        if (file.exists() && (archive.isDirectory() || archive.mkdirs())) {
            file.renameTo(new File(archive, file.getName()));
        }
    }

    /** Deletes a database file with its journal files. */
    public static void deleteDatabaseFile(File databasesDir, String name) {
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            new File(databasesDir, name + suffix).delete();
        }
    }

    /**
     * The downloaded sync database, without its extension (".zip" as downloaded, ".sqlite" unpacked),
     * kept out of databases/, whose .sqlite files are the accounts' own.
     */
    public static String getDatabaseBasePath(Context context) {
        return new File(context.getFilesDir(), "sync_data").getPath();
    }

    public static String getDatabasePath(Context context) {
        return getDatabaseBasePath(context) + ".sqlite";
    }

    public static String getDatabaseFilePath(Context context) {
        return getDatabasePath(context);
    }

    /**
     * Saves the sync response, a zipped SQLite database, and unpacks it as the sync database;
     * false when it could not be read or written.
     */
    public static boolean downloadSqliteData(Context context, Response response) {
        File zip = new File(getDatabaseBasePath(context) + ".zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(zip)) {
            copy(in, out);
        } catch (IOException e) {
            logError("Could not download the sync data: " + e);
            return false;
        }
        try (ZipInputStream unzip = new ZipInputStream(new FileInputStream(zip))) {
            if (unzip.getNextEntry() == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(getDatabasePath(context))) {
                copy(unzip, out);
            }
            return true;
        } catch (IOException e) {
            logError("Could not unpack the sync data: " + e);
            return false;
        }
    }

    public static boolean handleDatabaseResponse(Context context, Response response) {
        return downloadSqliteData(context, response);
    }

    // ---- check-in and check-out ----

    /*
     * A check-in is kept in three places: the setting of the checked-in id ("checkInCustomer",
     * "checkInCustomEntity", "checkInWork"), its record (CheckInCheckOutLocation,
     * CustomEntityCheckInCheckOut, WorkCheckInLocationDto) and the locations captured for it
     * (purposes 140/150 customer, 160/170 custom entity, 80/90 work, for_id the record). A customer
     * check-in is confirmed, then LocationCaptureActivity captures the location for the caller's
     * request code: 1202 check in, 4200 check out, 2200 check out of the checked-in customer and
     * check in here. The custom entity dialogs (2001 check in, 2002 check out, 2003 switch) record
     * at the last known location, as no screen takes their capture result.
     */

    public static volatile boolean gpsReceiverOn;
    public static volatile boolean networkReceiverOn;

    private static final int ENTITY_CHECK_IN = 2001;
    private static final int ENTITY_CHECK_OUT = 2002;
    private static final int ENTITY_SWITCH = 2003;
    private static final int CUSTOMER_SWITCH = 2200;

    /** The id stored under a check-in setting; 0 when nothing is checked in. */
    private static long checkedIn(Context context, String key) {
        return settings(context).getLongOr(key, 0L);
    }

    public static boolean isCheckedInCustomer(Long checkedInId, Long customerId) {
        return checkedInId != null && checkedInId != 0 && areEqual(checkedInId, customerId);
    }

    public static boolean isCheckedInToCustomer(Long checkedInId, Long customerId) {
        return isCheckedInCustomer(checkedInId, customerId);
    }

    public static boolean isCheckedInWork(long workId, Long checkedInWorkId) {
        return isCheckedInCustomer(checkedInWorkId, workId);
    }

    /**
     * A check-in to the customer (or, without one, to the checked-in one) may start: its last
     * check-out is older than the restriction window; else the user is told so.
     */
    public static boolean canCheckIn(Long checkedInId, Context context, String message, Long customerId) {
        Long id = customerId != null ? customerId : checkedInId;
        if (id == null || id == 0 || CheckInLocationDao.getInstance(context).canCheckInAfterPreviousCheckOut(id)) {
            return true;
        }
        showToast(context, message != null ? message : "You can check in here again only "
                + settings(context).getLongOr("durationForRestictingCheckIn", 0L) + " minutes after your last check-out");
        return false;
    }

    public static boolean canCheckInToCustomer(Long checkedInId, Context context, String message, Long customerId) {
        return canCheckIn(checkedInId, context, message, customerId);
    }

    public static boolean canProceedWithCheckIn(Long checkedInId, Context context, String message, Long customerId) {
        return canCheckIn(checkedInId, context, message, customerId);
    }

    /** The customer has an open check-in to check out of; else the user is told so. */
    public static boolean canCheckOut(Long customerId, Context context, String message, Long unused) {
        if (customerId != null && customerId != 0 && CheckInLocationDao.getInstance(context).getOpenRecordByCustomer(customerId) != null) {
            return true;
        }
        showToast(context, message != null ? message : "You are not checked in here");
        return false;
    }

    public static boolean isCustomerCheckOutValid(Long customerId, Context context, String message, Long unused) {
        return canCheckOut(customerId, context, message, unused);
    }

    /** The check-out is for the customer the flow started with (any customer when none was given). */
    public static boolean canCheckOut(Long customerId, Long localCustomerId) {
        return localCustomerId == null || areEqual(customerId, localCustomerId);
    }

    /** Checking in or out is possible: the employee may change data and location services are on. */
    public static boolean isCheckInOutAllowed(Context context) {
        if (isReadOnlyMode(context)) {
            showToast(context, "Your account is inactive; you cannot check in or out");
            return false;
        }
        if (!isLocationEnabled(context)) {
            showLocationServicesAlert(context, context.getString(R.string.location_services_are_not_enabled_msg));
            return false;
        }
        return true;
    }

    public static boolean isCheckInAllowed(Context context) {
        return isCheckInOutAllowed(context);
    }

    public static boolean canCheckInOut(Context context) {
        return isCheckInOutAllowed(context);
    }

    public static boolean isCheckoutAllowed(FragmentActivity activity) {
        return isCheckInOutAllowed(activity);
    }

    // ---- location rules of actions ----

    /*
     * Action codes, as LocationCaptureActivity gets them in "currentAction": 1 start work, 2 stop
     * work, 5 work action, 6 route completion, 7 work check-out and check-in, 8 customer check-in
     * for a work action, 9 work check-in. Start and stop follow "locServSignInOut", the others
     * "locServCheckInCheckOut" ("1" any fix, "2" an accurate fix, "0" no location).
     */

    /** A location has to be taken for the action: the employee is tracked and its mode asks for one. */
    public static boolean isLocationCheckRequired(Context context, int action) {
        SettingsStore settings = settings(context);
        String mode = settings.getStringOr(action == 1 || action == 2 ? "locServSignInOut" : "locServCheckInCheckOut", "1");
        return settings.getInt("empTrackTypeId", 2) != 3 && !"0".equals(mode);
    }

    /** The location of the action is to be captured and can be captured now (its mode asks for one, and it can be taken). */
    public static boolean isFeatureAllowed(Context context, int action) {
        return isLocationCheckRequired(context, action) && canCaptureLocation(context, action);
    }

    /** The action may go on: it needs no location, or location services are on (else the user is asked to turn them on). */
    public static boolean checkFeatureAccess(Activity activity, int action) {
        if (!isLocationCheckRequired(activity, action) || isLocationEnabled(activity)) {
            return true;
        }
        showLocationServicesAlert(activity, activity.getString(R.string.location_services_are_not_enabled_msg));
        return false;
    }

    public static boolean isConfirmedForAction(Activity activity, int action) {
        return checkFeatureAccess(activity, action);
    }

    public static boolean isConfirmed(Activity activity) {
        return checkFeatureAccess(activity, 9);
    }

    /** Work actions need an accurate fix when the employee is tracked and work action locations are strict. */
    public static boolean isGpsRequiredForAction(Context context, Long actionSpecId, long statusId) {
        return actionSpecId != null && isLocationCheckRequired(context, 5)
                && "2".equals(settings(context).getStringOr("locServCheckInCheckOut", "1"));
    }

    public static boolean isLocationCaptureRequired(Context context, Long actionSpecId, long statusId) {
        return isGpsRequiredForAction(context, actionSpecId, statusId);
    }

    // ---- proximity ----

    /** The last fix the app kept (fused, then GPS, then network); null when there is none. */
    public static Location getLastKnownLocation(Context context) {
        SettingsStore settings = settings(context);
        Location location = getLastFusedLocation(settings);
        if (location == null) {
            location = getLastGpsLocation(settings);
        }
        return location != null ? location : getLastNetworkLocation(settings);
    }

    /**
     * The location is within radius metres of the point; a point without coordinates can't be
     * checked and counts as near, a missing location as not near. A radius of 0 or less checks nothing.
     */
    private static boolean isWithin(Location location, Double latitude, Double longitude, int radius) {
        if (radius <= 0 || latitude == null || longitude == null) {
            return true;
        }
        if (location == null) {
            return false;
        }
        int distance = LocationCaptureActivity.distanceBetweenMeters(new LatLng(location.getLatitude(), location.getLongitude()), new LatLng(latitude, longitude));
        return distance < 0 || distance <= radius;
    }

    private static int customerRadius(Context context) {
        return settings(context).getInt("defaultLocationMandatoryCheckRadius", 0);
    }

    /** Near the customer's own location, within "defaultLocationMandatoryCheckRadius" metres. */
    public static boolean isNearCustomer(Context context, Location location, Long customerId) {
        Customer customer = customerId == null ? null : CustomerRepository.getInstance(context).getCustomerById(customerId);
        return customer == null || isWithin(location, customer.getLatitude(), customer.getLongitude(), customerRadius(context));
    }

    public static boolean isWithinCustomerRadius(Context context, Location location, Long customerId) {
        return isNearCustomer(context, location, customerId);
    }

    /** Near where the open check-in at the customer was captured. */
    public static boolean isWithinCheckInRadius(Context context, Location location, long customerId) {
        CheckInCheckOutLocation checkIn = CheckInLocationDao.getInstance(context).getOpenRecordByCustomer(customerId);
        LocationRecord at = checkIn == null ? null : LocationsDao.getInstance(context).getLatestPurpose140(checkIn.getLocalId());
        return at == null || isWithin(location, at.getLatitude(), at.getLongitude(), customerRadius(context));
    }

    /** Within radius metres of the employee's work location. */
    public static boolean isWithinWorkRadius(Context context, int radius, LatLng position) {
        Employee employee = EmployeeDao.getInstance(context).getEmployeeByEmpId(settings(context).getEmployeeId());
        Location location = new Location("fused");
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        return employee == null || isWithin(location, employee.getLatitude(), employee.getLongitude(), radius);
    }

    /**
     * For the action at the checked-in customer: checked in (when "enforceCustomerCheckIn") and,
     * with "enableProximityForActivities", near the customer. Without a location the caller is
     * asked for the current one (onSyncRequested with requestCurrentLocation) and false returned.
     */
    public static boolean validateCheckIn(String suffix, Context context, Long customerId, WorkSyncListener listener, String action,
                                          CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback, Activity activity) {
        SettingsStore settings = settings(context);
        if (settings.getBoolean("enforceCustomerCheckIn", false) && !isCheckedInCustomer(settings.getLongOr("checkInCustomer", 0L), customerId)) {
            showToast(context, "Please check in" + suffix);
            return false;
        }
        if (!settings.getBoolean("enableProximityForActivities", false)) {
            return true;
        }
        if (location == null) {
            CurrentLocationCallback request = callback != null ? callback : new CurrentLocationCallback();
            request.setLocalCustomerId(customerId);
            request.setAction(action);
            request.setCheckInOutContinueOptionsDto(options);
            if (listener != null) {
                listener.onSyncRequested(action, options, false, true, request);
            }
            return false;
        }
        if (isNearCustomer(context, location, customerId)) {
            return true;
        }
        showToast(context, "You have to be within " + customerRadius(context) + " metres of the customer" + suffix);
        return false;
    }

    public static boolean verifyAccess(String suffix, Context context, Long customerId, WorkSyncListener listener, String action,
                                       CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback, Activity activity) {
        return validateCheckIn(suffix, context, customerId, listener, action, options, location, callback, activity);
    }

    public static boolean ensureCheckInAllowed(String suffix, Context context, Long customerId, WorkSyncListener listener, String action,
                                               CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback, Activity activity) {
        return validateCheckIn(suffix, context, customerId, listener, action, options, location, callback, activity);
    }

    public static boolean checkLocationForCheckIn(String suffix, Context context, Long customerId, WorkSyncListener listener, String action,
                                                  CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback, Activity activity) {
        return validateCheckIn(suffix, context, customerId, listener, action, options, location, callback, activity);
    }

    public static boolean confirmPerformAction(String suffix, Context context, Long customerId, WorkSyncListener listener, String action,
                                               CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback, Activity activity) {
        return validateCheckIn(suffix, context, customerId, listener, action, options, location, callback, activity);
    }

    /** Before a customer form: near the customer by the last known location, else the form asks for the current one. */
    public static void verifyCustomerProximity(Activity activity, Long customerId, WorkSyncListener listener) {
        if (validateCheckIn(" to fill this form.", activity, customerId, listener, "performActionAddActivity", null,
                getLastKnownLocation(activity), null, activity) && listener != null) {
            listener.onSyncRequested("performActionAddActivity", null, false, false, null);
        }
    }

    /**
     * Goes on with the activity chosen at the checked-in customer: its form is opened after the
     * location capture (request code 5004, which the screens answer with the customer's form).
     */
    public static void continueCheckInOut(Context context, Long customerId, CheckInOutContinueOptionsDto options, boolean earlierCheckOut) {
        Long formSpecId = options == null ? null : options.getFormSpecId() != null ? options.getFormSpecId()
                : options.getActivity() != null ? options.getActivity().getFormSpecId() : null;
        if (formSpecId == null || !(context instanceof Activity)) {
            EffortApplication.log("AppUtils", "No form to continue with for customer " + customerId);
            return;
        }
        Intent intent = LocationCaptureActivity.createIntent(context);
        intent.putExtra(LocationCaptureActivity.LOCAL_CUSTOMER_ID, customerId);
        intent.putExtra(LocationCaptureActivity.EXTRA_FORM_SPEC_ID, formSpecId);
        intent.putExtra("currentAction", 8);
        intent.putExtra("isAlreadyCheckedIn", isCheckedInCustomer(checkedIn(context, "checkInCustomer"), customerId));
        intent.putExtra("earlierCheckOut", earlierCheckOut);
        ((Activity) context).startActivityForResult(intent, 5004);
    }

    public static void performCheckInAction(Context context, Long customerId, CheckInOutContinueOptionsDto options, boolean earlierCheckOut) {
        continueCheckInOut(context, customerId, options, earlierCheckOut);
    }

    public static void runCheckInAction(Context context, Long customerId, CheckInOutContinueOptionsDto options, boolean earlierCheckOut) {
        continueCheckInOut(context, customerId, options, earlierCheckOut);
    }

    public static void recordCheckIn(Context context, Long customerId, CheckInOutContinueOptionsDto options, boolean earlierCheckOut) {
        continueCheckInOut(context, customerId, options, earlierCheckOut);
    }

    // ---- customer check-in records ----

    /** Saves a captured location for the purpose and record, with the cells seen with it. */
    private static void saveCapturedLocation(Context context, LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, int purpose, Long forId) {
        if (location == null) {
            return;
        }
        location.setPurpose(purpose);
        location.setForId(forId);
        if (purpose == 50 || purpose == 60) {
            location.setStartStopWorkId(forId);
        }
        location.setDirty(true);
        LocationsDao.getInstance(context).saveLocation(location);
        if (cells != null) {
            for (NeighboringCellInfoDto cell : cells) {
                cell.setLocationId(location.getId());
                NeighboringCellInfoDao.getInstance(context).save(cell);
            }
        }
    }

    /** A location record of the fix, or null without one. */
    private static LocationRecord toRecord(Context context, Location location) {
        if (location == null) {
            return null;
        }
        LocationRecord record = new LocationRecord();
        applyLocation(record, location.getProvider(), location, false, true, context);
        record.setLocationFinalized(true);
        record.setLocalCreationTime(new Date());
        record.setLocalModificationTime(new Date());
        return record;
    }

    /** Opens a check-in at the customer; the customer becomes the checked-in one and tracking starts. */
    private static void openCustomerCheckIn(Context context, Long customerId, boolean force, String reason, LocationRecord location, ArrayList<NeighboringCellInfoDto> cells) {
        CheckInCheckOutLocation checkIn = new CheckInCheckOutLocation();
        checkIn.setLocalCustomerId(customerId);
        checkIn.setCheckInTime(new Date());
        checkIn.setForceCheckIn(force);
        checkIn.setCheckInReason(reason);
        Customer customer = CustomerRepository.getInstance(context).getCustomerById(customerId);
        if (customer != null) {
            checkIn.setCustomerCheckinLat(customer.getLatitude());
            checkIn.setCustomerCheckinLon(customer.getLongitude());
        }
        checkIn.setDirty(true);
        CheckInLocationDao.getInstance(context).save(checkIn, null);
        saveCapturedLocation(context, location, cells, 140, checkIn.getLocalId());
        SettingsStore settings = settings(context);
        settings.setSetting("checkInCustomer", String.valueOf(customerId));
        settings.setSetting("checkInCustomerTime", String.valueOf(System.currentTimeMillis()));
        // the screens' location and add-activity results now go to the checked-in customer
        CustomersActivity.checkInEnabled = true;
        scheduleTimeSpentReminder(context, System.currentTimeMillis() + settings.getLongOr("timeSpentAtCustomer", 900000L), customerId);
        startTrackingServices(context);
        triggerSync(context, "CheckIn", false);
    }

    /** Closes the open check-in at the customer; forced when away from it. Clears the checked-in customer. */
    private static void closeCustomerCheckIn(Context context, Long customerId, boolean auto, boolean force, LocationRecord location, ArrayList<NeighboringCellInfoDto> cells) {
        CheckInLocationDao dao = CheckInLocationDao.getInstance(context);
        CheckInCheckOutLocation checkIn = customerId == null ? null : dao.getOpenRecordByCustomer(customerId);
        if (checkIn != null) {
            checkIn.setCheckOutTime(new Date());
            checkIn.setForceCheckOut(force);
            checkIn.setAutoCheckout(auto);
            Customer customer = CustomerRepository.getInstance(context).getCustomerById(customerId);
            if (customer != null) {
                checkIn.setCustomerCheckoutLat(customer.getLatitude());
                checkIn.setCustomerCheckoutLon(customer.getLongitude());
            }
            checkIn.setDirty(true);
            dao.save(checkIn, null);
            saveCapturedLocation(context, location, cells, 150, checkIn.getLocalId());
        }
        if (isCheckedInCustomer(checkedIn(context, "checkInCustomer"), customerId)) {
            settings(context).setSetting("checkInCustomer", "");
            settings(context).setSetting("checkInCustomerTime", "");
            CustomersActivity.checkInEnabled = false;
        }
        cancelNotification(context, customerId == null ? 0 : customerId.intValue());
        triggerSync(context, "CheckOut", false);
    }

    /**
     * Takes a captured location for the customer: checks out there when checked in there, else
     * checks out of any other customer and checks in; then tells the listener.
     */
    private static void completeCapture(Context context, Long customerId, WorkSyncListener listener, boolean force,
                                        LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, CheckInOutContinueOptionsDto options) {
        long checkedIn = checkedIn(context, "checkInCustomer");
        String action;
        if (isCheckedInCustomer(checkedIn, customerId)) {
            closeCustomerCheckIn(context, customerId, false, force, location, cells);
            action = "checkout_action";
        } else {
            if (checkedIn != 0) {
                closeCustomerCheckIn(context, checkedIn, false, force, location, cells);
            }
            openCustomerCheckIn(context, customerId, force, null, location, cells);
            action = "checkin_action";
        }
        if (listener != null) {
            listener.onSyncRequested(action, options, false, false, null);
        }
    }

    /** Checks out of the checked-in customer at this location, then captures the location again to check in to the customer. */
    private static void switchCapture(Activity activity, Long customerId, WorkSyncListener listener, boolean force,
                                      LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, int requestCode) {
        long checkedIn = checkedIn(activity, "checkInCustomer");
        if (checkedIn != 0 && !isCheckedInCustomer(checkedIn, customerId)) {
            closeCustomerCheckIn(activity, checkedIn, false, force, location, cells);
        }
        captureLocation(activity, null, customerId, null, requestCode, null);
    }

    public static void processCheckIn(Long customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                      LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, boolean unused1, Object unused2, boolean unused3, Object unused4, boolean unused5, Object unused6) {
        completeCapture(activity, customerId, listener, force, location, cells, options);
    }

    public static void startLocationCheckWithOptions(Long customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                                     LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, boolean unused1, Object unused2, boolean unused3, Object unused4, boolean unused5, Object unused6) {
        completeCapture(activity, customerId, listener, force, location, cells, options);
    }

    public static void performCheckInWithOptions(String customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                                 LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, boolean unused1, Object unused2, boolean unused3, Object unused4, boolean unused5, Object unused6) {
        completeCapture(activity, parseLongOrNull(customerId), listener, force, location, cells, options);
    }

    /** The capture of a check-in from a form: as processCheckIn, and the form is linked to the check-in. */
    public static void checkInFromForm(Long customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                       LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, boolean unused1, Long localFormId, boolean unused3, Object unused4, boolean unused5, Intent source) {
        completeCapture(activity, customerId, listener, force, location, cells, options);
        if (localFormId != null && source != null) {
            source.putExtra("checkInId", CheckInLocationDao.getInstance(activity).getLatestIdByCustomer(customerId));
        }
    }

    public static void processCheckOut(Long customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                       LocationRecord location, ArrayList<NeighboringCellInfoDto> cells) {
        completeCapture(activity, customerId, listener, force, location, cells, options);
    }

    public static void performCheckIn(String customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                      LocationRecord location, ArrayList<NeighboringCellInfoDto> cells) {
        completeCapture(activity, parseLongOrNull(customerId), listener, force, location, cells, options);
    }

    /** requestCode: the code a follow-up capture would use; a check-out needs none. */
    public static void performCheckOut(Long customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                       LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, int requestCode) {
        completeCapture(activity, customerId, listener, force, location, cells, options);
    }

    /** The capture came from the location dialog, with the callback the dialog was opened for. */
    public static void startLocationCheck(CurrentLocationCallback callback, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                          LocationRecord location, ArrayList<NeighboringCellInfoDto> cells) {
        completeCapture(activity, callback == null ? null : callback.getLocalCustomerId(), listener, force, location, cells,
                options != null || callback == null ? options : callback.getCheckInOutContinueOptionsDto());
    }

    /** The capture came as a plain fix (AgendaActivity's 4200). */
    public static void checkInWithLocation(Location location, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                           LocationRecord record, ArrayList<NeighboringCellInfoDto> cells) {
        completeCapture(activity, checkedIn(activity, "checkInCustomer"), listener, force, record != null ? record : toRecord(activity, location), cells, options);
    }

    public static void performCheckIn(Long customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                      LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, int requestCode) {
        switchCapture(activity, customerId, listener, force, location, cells, requestCode);
    }

    public static void performCheckInWithCode(String customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                              LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, int requestCode) {
        switchCapture(activity, parseLongOrNull(customerId), listener, force, location, cells, requestCode);
    }

    public static void captureCheckInLocation(Long customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                              LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, int requestCode) {
        switchCapture(activity, customerId, listener, force, location, cells, requestCode);
    }

    public static void startLocationCheck(Long customerId, CheckInOutContinueOptionsDto options, WorkSyncListener listener, Activity activity, boolean force,
                                          LocationRecord location, ArrayList<NeighboringCellInfoDto> cells, int requestCode) {
        switchCapture(activity, customerId, listener, force, location, cells, requestCode);
    }

    /** Checks out of the checked-in customer (on stop work, at midnight ...); forced when away from it. */
    public static void checkOutCustomer(Context context, LocationRecord location, boolean auto, boolean force) {
        long customerId = checkedIn(context, "checkInCustomer");
        if (customerId != 0) {
            closeCustomerCheckIn(context, customerId, auto, force, location, null);
        }
    }

    /** Checks out when near the customer, or forced away from it when "forceCustomerCheckOut"; else stays checked in. */
    public static void checkOutCustomerWithProximity(Context context, LocationRecord location) {
        long customerId = checkedIn(context, "checkInCustomer");
        boolean near = isNearCustomer(context, location == null ? null : location.toLocation(), customerId);
        if (near || settings(context).getBoolean("forceCustomerCheckOut", false)) {
            checkOutCustomer(context, location, true, !near);
        }
    }

    /** The customer check-out asked for by a notification or the stop of work, at the last known location. */
    public static void performCustomerAction(Context context, WorkSyncListener listener, CheckInOutContinueOptionsDto options, Long customerId, String action,
                                             Location location, CurrentLocationCallback callback, boolean withoutVisiting, boolean force) {
        Location at = location != null ? location : getLastKnownLocation(context);
        if ("checkout_action".equalsIgnoreCase(action)) {
            closeCustomerCheckIn(context, customerId, true, force || !isNearCustomer(context, at, customerId), toRecord(context, at), null);
        } else {
            openCustomerCheckIn(context, customerId, force, null, toRecord(context, at), null);
        }
        if (listener != null) {
            listener.onSyncRequested(action, options, false, false, callback);
        }
    }

    /** Location services came back on for a pending check-out ("enableLocForCheckOut"): check out there now. */
    public static void performCheckOut(Long customerId, Context context, WorkSyncListener listener, CheckInOutContinueOptionsDto options) {
        if (customerId != null && customerId != 0) {
            performCustomerAction(context, listener, options, customerId, "checkout_action", null, null, false, false);
        }
    }

    public static void retryCustomerCheckOut(Long customerId, Context context, WorkSyncListener listener, CheckInOutContinueOptionsDto options) {
        performCheckOut(customerId, context, listener, options);
    }

    /** A check-in chosen in the location dialog (CustomerCheckClickListener), at the fix of the dialog. */
    public static void saveCheckInLocation(Context context, long customerId, String reason, Long reasonId, boolean withoutVisiting,
                                           Location location, CurrentLocationCallback callback, String action) {
        long checkedIn = checkedIn(context, "checkInCustomer");
        if (checkedIn != 0 && checkedIn != customerId) {
            closeCustomerCheckIn(context, checkedIn, false, false, toRecord(context, location), null);
        }
        openCustomerCheckIn(context, customerId, withoutVisiting, reason, toRecord(context, location), null);
        if (reasonId != null) {
            CheckInLocationDao dao = CheckInLocationDao.getInstance(context);
            CheckInCheckOutLocation checkIn = dao.getOpenRecordByCustomer(customerId);
            checkIn.setCheckInReasonId(reasonId);
            dao.save(checkIn, null);
        }
    }

    /** A check-out chosen in the location dialog; out of range it is saved as forced. */
    public static void submitCheckOut(boolean withinRadius, long customerId, String action, CheckInOutContinueOptionsDto options, WorkSyncListener listener,
                                      Context context, Location location, CurrentLocationCallback callback, EntityRecord record, boolean force,
                                      String reason, Long reasonId) {
        updateEntityRecord(context, record, true, false);
        CheckInLocationDao dao = CheckInLocationDao.getInstance(context);
        CheckInCheckOutLocation checkIn = dao.getOpenRecordByCustomer(customerId);
        if (checkIn != null && (reason != null || reasonId != null)) {
            checkIn.setCheckOutReason(reason);
            checkIn.setCheckOutReasonId(reasonId);
            dao.save(checkIn, null);
        }
        closeCustomerCheckIn(context, customerId, false, force || !withinRadius, toRecord(context, location), null);
        if (listener != null) {
            listener.onSyncRequested(action, options, false, false, callback);
        }
    }

    /** Marks the chosen row changed (dirty) or deleted and saves it. */
    public static void updateEntityRecord(Context context, EntityRecord record, boolean dirty, boolean deleted) {
        if (record != null) {
            record.setDirty(dirty);
            record.setDeleted(deleted);
            EntityDao.getInstance(context).saveEntity(record);
        }
    }

    /** Asks why the check-in happens (the reasons in "checkInReasons", or free text), then checks in with it. */
    public static void showCheckInReasonDialog(final Context context, final long customerId, final WorkSyncListener listener, final String action,
                                               final CheckInOutContinueOptionsDto options, final boolean withoutVisiting, final Location location,
                                               final CurrentLocationCallback callback) {
        final EditText input = new EditText(context);
        input.setHint("Reason");
        new AlertDialog.Builder(context).setTitle("Reason for check-in").setView(input)
                .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> {
                    saveCheckInLocation(context, customerId, input.getText().toString().trim(), null, withoutVisiting, location, callback, action);
                    if (listener != null) {
                        listener.onSyncRequested(action, options, false, false, callback);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSyncRequested("cancel", options, false, false, callback);
                    }
                }).show();
    }

    /**
     * The check-in or check-out offered in the location dialog: the title and a button; the button
     * carries the customer as its row (CustomerCheckClickListener does the rest).
     */
    public static void startCheckInAction(String title, Long customerId, Context context, WorkSyncListener listener, String action,
                                          CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback) {
        showCheckChoice(context, title, customerId, listener, action, options, location, callback, callback != null && callback.isWithoutVisiting());
    }

    private static void showCheckChoice(Context context, String title, Long customerId, WorkSyncListener listener, String action,
                                        CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback, boolean withoutVisiting) {
        if (customerId == null) {
            showToast(context, "customer missing");
            return;
        }
        Button button = new Button(context);
        button.setText("checkout_action".equalsIgnoreCase(action) ? R.string.check_out : R.string.check_in);
        EntityRecord record = new EntityRecord();
        record.setEntityId(customerId);
        button.setTag(record);
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(title).setView(button)
                .setNegativeButton(R.string.cancel, (d, which) -> {
                    if (listener != null) {
                        listener.onSyncRequested("cancel", options, false, false, callback);
                    }
                }).create();
        button.setOnClickListener(new CustomerCheckClickListener(context, settings(context), action, location, customerId,
                options, listener, callback, dialog, withoutVisiting));
        dialog.show();
    }

    public static void performCallbackAction(String title, String action, Context context, WorkSyncListener listener, Long customerId,
                                             CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback) {
        startCheckInAction(title, customerId, context, listener, action, options, location, callback);
    }

    public static void handleLocationCallback(String title, Long customerId, Context context, WorkSyncListener listener, String action,
                                              CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback callback) {
        startCheckInAction(title, customerId, context, listener, action, options, location, callback);
    }

    public static void performCheckInAction(Context context, WorkSyncListener listener, CheckInOutContinueOptionsDto options, String action,
                                            boolean withoutVisiting, Location location, CurrentLocationCallback callback, boolean unused, boolean unused2) {
        showCheckChoice(context, callback == null ? null : callback.getTitle(), callback == null ? null : callback.getLocalCustomerId(),
                listener, action, options, location, callback, withoutVisiting);
    }

    public static void startCheckIn(Context context, WorkSyncListener listener, CheckInOutContinueOptionsDto options, String action, Long customerId,
                                    Location location, CurrentLocationCallback callback, boolean withoutVisiting, boolean unused) {
        showCheckChoice(context, callback == null ? null : callback.getTitle(), customerId, listener, action, options, location, callback, withoutVisiting);
    }

    // ---- check-in dialogs ----

    /** Starts LocationCaptureActivity for the request code with the record's id, the options and a flag of the flow. */
    private static void captureLocation(Activity activity, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode, String flag) {
        SettingsStore settings = settings(activity);
        String mode = settings.getStringOr("locServCheckInCheckOut", "1");
        CurrentLocationCallback callback = new CurrentLocationCallback();
        callback.setTitle(title);
        callback.setLocalCustomerId(id);
        callback.setCheckInOutContinueOptionsDto(options);
        Intent intent = LocationCaptureActivity.createIntent(activity)
                .putExtra(LocationCaptureActivity.LOCAL_CUSTOMER_ID, id)
                .putExtra("object", callback)
                .putExtra("isLocationCheckMandatory", settings.getBoolean("locationMandatoryCheck", false))
                .putExtra("showDialog", !"2".equals(mode))
                .putExtra("key_reqLocAccuracy", mode)
                .putExtra("currentAction", 8);
        if (flag != null) {
            intent.putExtra(flag, true);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks to confirm the title. Yes: a customer's location is captured for the request code, a
     * custom entity (codes 2001-2003) is checked in or out at once. No: the listener hears "cancel".
     */
    private static void confirmCheck(final Activity activity, final WorkSyncListener listener, String title, final Long id,
                                     final CheckInOutContinueOptionsDto options, final int requestCode, final String flag) {
        new AlertDialog.Builder(activity).setTitle("Confirmation").setMessage(title).setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> {
                    if (requestCode >= ENTITY_CHECK_IN && requestCode <= ENTITY_SWITCH) {
                        checkEntity(activity, id, requestCode != ENTITY_CHECK_OUT, listener, options);
                    } else {
                        captureLocation(activity, title, id, options, requestCode, flag);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSyncRequested("cancel", options, false, false, null);
                    }
                }).show();
    }

    public static void showCheckInDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        confirmCheck(activity, listener, title, id, options, requestCode, null);
    }

    public static void showCheckOutDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        confirmCheck(activity, listener, title, id, options, requestCode, "isAlreadyCheckedIn");
    }

    public static void showCheckOutAndCheckInDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        confirmCheck(activity, listener, title, id, options, requestCode, "CheckOutFromPreviousCustomerAndCheckIn");
    }

    public static void showCustomerCheckInDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckInDialog(activity, listener, title, id, options, requestCode);
    }

    public static void showCustomerCheckOutDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckOutDialog(activity, listener, title, id, options, requestCode);
    }

    public static void showEntityCheckInDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckInDialog(activity, listener, title, id, options, requestCode);
    }

    public static void showEntityCheckOutDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckOutDialog(activity, listener, title, id, options, requestCode);
    }

    public static void showSwitchCustomerCheckInDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckOutAndCheckInDialog(activity, listener, title, id, options, requestCode);
    }

    public static void showSwitchEntityCheckInDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckOutAndCheckInDialog(activity, listener, title, id, options, requestCode);
    }

    public static void showSwitchCustomerDialog(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckOutAndCheckInDialog(activity, listener, title, id, options, requestCode);
    }

    public static void startCheckIn(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckInDialog(activity, listener, title, id, options, requestCode);
    }

    public static void startCheckOut(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckOutDialog(activity, listener, title, id, options, requestCode);
    }

    public static void startCheckOutFlow(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckOutDialog(activity, listener, title, id, options, requestCode);
    }

    public static void startCheckOutAndIn(Activity activity, WorkSyncListener listener, String title, Long id, CheckInOutContinueOptionsDto options, int requestCode) {
        showCheckOutAndCheckInDialog(activity, listener, title, id, options, requestCode);
    }

    /**
     * Before a work action at a customer: when the customer was checked in less than
     * "minimumTimeAtCustomer" minutes ago, tells how long is left and returns true (the action waits).
     */
    public static boolean showCheckTimeDialog(Activity activity, Long customerId, Object unused, String action,
                                              CheckInOutContinueOptionsDto options) {
        SettingsStore settings = settings(activity);
        long minimum = settings.getLongOr("minimumTimeAtCustomer", 0L) * 60000L;
        long since = settings.getLongOr("checkInCustomerTime", 0L);
        if (minimum <= 0 || since <= 0 || !isCheckedInCustomer(checkedIn(activity, "checkInCustomer"), customerId)
                || System.currentTimeMillis() - since >= minimum) {
            return false;
        }
        long minutesLeft = (minimum - (System.currentTimeMillis() - since) + 59999L) / 60000L;
        new AlertDialog.Builder(activity).setTitle("Please wait")
                .setMessage("You can perform this action after " + minutesLeft + " more minute(s) at the customer.")
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }

    // ---- custom entity check-in ----

    /** Checks in to (or out of) the custom entity at the last known location; a check-in first closes any other. */
    private static void checkEntity(Context context, Long entityId, boolean checkIn, WorkSyncListener listener, CheckInOutContinueOptionsDto options) {
        LocationRecord location = toRecord(context, getLastKnownLocation(context));
        long checkedIn = checkedIn(context, "checkInCustomEntity");
        if (checkedIn != 0 && (!checkIn || !areEqual(checkedIn, entityId))) {
            closeEntityCheckIn(context, checkedIn, location);
        }
        if (checkIn) {
            CustomEntityCheckInCheckOut record = new CustomEntityCheckInCheckOut();
            record.setLocalCustomerId(entityId);
            record.setCheckInTime(new Date());
            record.setForceCheckIn(false);
            record.setDirty(true);
            CheckInOutLocationDao2.getInstance(context).saveLocation(record, null);
            saveCapturedLocation(context, location, null, 160, record.getLocalId());
            settings(context).setSetting("checkInCustomEntity", String.valueOf(entityId));
        }
        triggerSync(context, checkIn ? "EntityCheckIn" : "EntityCheckOut", false);
        if (listener != null) {
            listener.onSyncRequested(checkIn ? "checkin_action" : "checkout_action", options, false, false, null);
        }
    }

    private static void closeEntityCheckIn(Context context, long entityId, LocationRecord location) {
        CheckInOutLocationDao2 dao = CheckInOutLocationDao2.getInstance(context);
        CustomEntityCheckInCheckOut record = dao.findOpenByCustomerId(entityId);
        if (record != null) {
            record.setCheckOutTime(new Date());
            record.setForceCheckOut(false);
            record.setDirty(true);
            dao.saveLocation(record, null);
            saveCapturedLocation(context, location, null, 170, record.getLocalId());
        }
        settings(context).setSetting("checkInCustomEntity", "");
    }

    /** The entity check-in of a work (WorkActivity's capture result), with its reason and form. */
    public static void startEntityCheckIn(Activity activity, Long workId, EntityRecord entity, String reason, Boolean force, Location location,
                                          String action, Long formSpecUniqueId) {
        if (entity == null) {
            return;
        }
        long checkedIn = checkedIn(activity, "checkInCustomEntity");
        if (checkedIn != 0) {
            closeEntityCheckIn(activity, checkedIn, toRecord(activity, location));
        }
        if ("checkout_action".equalsIgnoreCase(action)) {
            return;
        }
        CustomEntityCheckInCheckOut record = new CustomEntityCheckInCheckOut();
        record.setLocalCustomerId(entity.getEntityId());
        record.setCheckInTime(new Date());
        record.setCheckInReason(reason);
        record.setForceCheckIn(Boolean.TRUE.equals(force));
        record.setDirty(true);
        CheckInOutLocationDao2.getInstance(activity).saveLocation(record, null);
        saveCapturedLocation(activity, toRecord(activity, location), null, 160, record.getLocalId());
        settings(activity).setSetting("checkInCustomEntity", String.valueOf(entity.getEntityId()));
        triggerSync(activity, "EntityCheckIn", false);
    }

    // ---- work check-in ----

    /** Closes the open check-in of the checked-in work; auto when the app does it (work done, stop of work). */
    public static void checkOutWork(Context context, LocationRecord location, boolean force, boolean auto) {
        long workId = checkedIn(context, "checkInWork");
        if (workId == 0) {
            return;
        }
        CheckInOutLocationDao dao = CheckInOutLocationDao.getInstance(context);
        WorkCheckInLocationDto checkIn = dao.findOpen(workId);
        if (checkIn != null) {
            checkIn.setWorkCheckOutLocationTime(new Date());
            checkIn.setWorkAutoCheckout(auto);
            checkIn.setDirty(true);
            dao.save(checkIn, null);
        }
        saveCapturedLocation(context, location, null, 90, workId);
        settings(context).setSetting("checkInWork", "");
        triggerSync(context, "WorkCheckOut", false);
    }

    public static void checkOutWork(Context context, LocationRecord location, boolean force) {
        checkOutWork(context, location, force, true);
    }

    public static void clearCheckIn(Context context, LocationRecord location, boolean force, boolean auto) {
        checkOutWork(context, location, force, auto);
    }

    public static void performCheckOut(Context context, LocationRecord location, boolean force, boolean auto) {
        checkOutWork(context, location, force, auto);
    }

    public static void startCheckIn(Context context, LocationRecord location, boolean force, boolean auto) {
        checkOutWork(context, location, force, auto);
    }

    public static void updateCheckInStatus(Context context, LocationRecord location, boolean force, boolean auto) {
        checkOutWork(context, location, force, auto);
    }

    public static void updateActionPopup(Context context, LocationRecord location, boolean force, boolean auto) {
        checkOutWork(context, location, force, auto);
    }

    /** The checked-in work is going away: it is checked out and the user told so. */
    public static void sendCheckOutAlert(Context context, LocationRecord location, boolean force, boolean auto) {
        checkOutWork(context, location, force, auto);
        showNotification(context, "Work checked out", "The work you were checked in to was removed, so you were checked out of it.");
    }

    /**
     * A work check-in or check-out (work_checkin_action / work_checkout_action), at the location when
     * given; the callback then continues the screen's flow.
     */
    public static void sendCallbackAction(String message, Long workId, Activity activity, WorkSyncCallback callback, String action,
                                          CheckInOutContinueOptionsDto options, Location location, CurrentLocationCallback locationCallback, boolean force) {
        LocationRecord record = toRecord(activity, location);
        if ("work_checkout_action".equalsIgnoreCase(action)) {
            checkOutWork(activity, record, force, false);
        } else {
            if (checkedIn(activity, "checkInWork") != 0) {
                checkOutWork(activity, record, force, false);
            }
            WorkCheckInLocationDto checkIn = new WorkCheckInLocationDto();
            checkIn.setWorkId(workId);
            checkIn.setEmpId(settings(activity).getEmployeeId());
            checkIn.setWorkCheckInLocationTime(new Date());
            checkIn.setWorkForceCheckIn(force);
            checkIn.setDirty(true);
            CheckInOutLocationDao.getInstance(activity).save(checkIn, null);
            saveCapturedLocation(activity, record, null, 80, workId);
            settings(activity).setSetting("checkInWork", String.valueOf(workId));
            triggerSync(activity, "WorkCheckIn", false);
        }
        if (callback != null) {
            callback.onSyncRequested(action, options, false, false, locationCallback);
        }
    }

    /** The customer's check-out was noted (reason dialog): the stored check-in is released. */
    public static void updateCheckOutStatus(Long customerId, Context context) {
        CheckInLocationDao dao = CheckInLocationDao.getInstance(context);
        CheckInCheckOutLocation checkIn = customerId == null ? null : dao.getOpenRecordByCustomer(customerId);
        if (checkIn != null) {
            checkIn.setDirty(true);
            dao.save(checkIn, null);
        }
    }

    /** The location capture for the customer's check-out, or null when there is nothing to check out of. */
    public static Intent getCheckOutIntent(Activity activity, Long customerId, String title) {
        if (customerId == null || CheckInLocationDao.getInstance(activity).getOpenRecordByCustomer(customerId) == null) {
            return null;
        }
        CurrentLocationCallback callback = new CurrentLocationCallback();
        callback.setTitle(title);
        callback.setLocalCustomerId(customerId);
        return LocationCaptureActivity.createIntent(activity).putExtra(LocationCaptureActivity.LOCAL_CUSTOMER_ID, customerId)
                .putExtra("object", callback).putExtra("isAlreadyCheckedIn", true);
    }

    // ---- start and stop of work ----

    public static boolean canStartWork(SettingsStore settings) {
        return settings.getBoolean("startStopWork", true);
    }

    /** Work may be started or stopped by hand: "startStopWork" is on and the employee may change data. */
    public static boolean isWorkStatusChangeAllowed(FragmentActivity activity) {
        if (canStartWork(settings(activity)) && !isReadOnlyMode(activity)) {
            return true;
        }
        showToast(activity, "You are not allowed to start or stop work");
        return false;
    }

    /** The location the start (1) or stop (2) needs can be had. */
    public static boolean canChangeWorkStatus(FragmentActivity activity) {
        return checkFeatureAccess(activity, isWorking(activity) ? 2 : 1);
    }

    /** Work can't stop while checked in at a customer that stopping won't check out of. */
    public static boolean isWorkStatusLocked(FragmentActivity activity) {
        SettingsStore settings = settings(activity);
        if (!isWorking(activity) || checkedIn(activity, "checkInCustomer") == 0 || settings.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
            return false;
        }
        showToast(activity, "Please check out from the customer before you stop work");
        return true;
    }

    /** Starts work: the start record (new, or the one given) gets the reason and media, and the start location. */
    private static void recordStartWork(Context context, String reason, Location location, Long recordId, Long mediaId, String mediaPath,
                                        LocationRecord record, ArrayList<NeighboringCellInfoDto> cells) {
        StartWorkStopWorkDao dao = StartWorkStopWorkDao.getInstance(context);
        StartWorkStopWorkLocation start = recordId == null ? null : dao.getById(recordId);
        if (start == null) {
            start = new StartWorkStopWorkLocation();
            start.setStartWorkTime(new Date());
        }
        start.setStartWorkReason(reason);
        if (mediaId != null && mediaId != 0) {
            start.setStartWorkMediaId(mediaId);
        }
        if (mediaPath != null) {
            start.setLocalMediaPath(mediaPath);
        }
        start.setDirty(true);
        dao.saveStartWork(start, null);
        SettingsStore settings = settings(context);
        settings.setSetting("startWorkForId", String.valueOf(start.getLocalId()));
        settings.setSetting("working", "true");
        saveCapturedLocation(context, record != null ? record : toRecord(context, location), cells, 50, start.getLocalId());
        startTrackingServices(context);
        triggerSync(context, "StartWork", true);
    }

    /** Stops work: the latest start record gets its stop time, the stop location is taken and check-ins are closed as configured. */
    private static void recordStopWork(Context context, Location location, boolean auto) {
        StartWorkStopWorkDao dao = StartWorkStopWorkDao.getInstance(context);
        StartWorkStopWorkLocation start = dao.getLatestStartWork();
        SettingsStore settings = settings(context);
        if (start != null) {
            start.setStopWorkTime(new Date());
            start.setAutoStopWork(auto ? 1 : 0);
            start.setDirty(true);
            dao.saveStartWork(start, null);
            if (location != null) {
                saveCapturedLocation(context, toRecord(context, location), null, 60, start.getLocalId());
            } else {
                processStopWork(context, 60, start.getLocalId());
            }
        }
        settings.setSetting("working", "false");
        if (settings.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
            checkOutCustomer(context, toRecord(context, location), true, false);
        }
        if (settings.getBoolean("checkOutWorkOnStopWork", false)) {
            checkOutWork(context, toRecord(context, location), false, true);
        }
        EffortApplication.stopTracking();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(HomeActivity.refreshHomeAction));
        triggerSync(context, "StopWork", true);
    }

    /**
     * The reason-then-start flow: asks the reason of starting (one of the employee's sign-in
     * reasons, or free text), starts work with it and tells the listener the action; Cancel tells
     * it "cancel". Called while working, it stops work instead.
     */
    public static void sendStartWork(final Context context, final ActionListener listener, final String action, final Location location,
                                     final Long recordId, final Long mediaId, final String mediaPath, final LocationRecord record,
                                     final ArrayList<NeighboringCellInfoDto> cells) {
        if (isWorking(context)) {
            recordStopWork(context, location, false);
            listener.onActionSelected(action);
            return;
        }
        final List<String> reasons = EmployeeSignInReasonStore.getInstance(context).getReasons();
        final EditText input = new EditText(context);
        input.setHint("Reason");
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Reason for starting work").setCancelable(false)
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onActionSelected("cancel"));
        if (reasons != null && !reasons.isEmpty()) {
            builder.setItems(reasons.toArray(new String[0]), (dialog, which) -> {
                recordStartWork(context, reasons.get(which), location, recordId, mediaId, mediaPath, record, cells);
                listener.onActionSelected(action);
            });
        } else {
            builder.setView(input).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                recordStartWork(context, input.getText().toString().trim(), location, recordId, mediaId, mediaPath, record, cells);
                listener.onActionSelected(action);
            });
        }
        builder.show();
    }

    public static void startWorkWithReasonAndLocation(Context context, ActionListener listener, String action, Location location,
                                                      Long recordId, Long mediaId, String mediaPath, LocationRecord record,
                                                      ArrayList<NeighboringCellInfoDto> cells) {
        sendStartWork(context, listener, action, location, recordId, mediaId, mediaPath, record, cells);
    }

    public static void showStartWorkReasonDialog(Context context, ActionListener listener, String action, Location location,
                                                 Long recordId, long mediaId, String mediaPath) {
        sendStartWork(context, listener, action, location, recordId, mediaId, mediaPath, null, null);
    }

    public static void startWorkWithReason(Context context, ActionListener listener, String action, Location location,
                                           Long recordId, long mediaId, String mediaPath) {
        sendStartWork(context, listener, action, location, recordId, mediaId, mediaPath, null, null);
    }

    public static void runAction(Context context, ActionListener listener, String action, Location location,
                                 Long recordId, long mediaId, String mediaPath) {
        sendStartWork(context, listener, action, location, recordId, mediaId, mediaPath, null, null);
    }

    /** Takes the location of the purpose (60 stop of work ...) for the record in the background. */
    public static void processStopWork(Context context, int purpose, Long forId) {
        context.startService(new Intent(context, LocationCaptureServiceForForm.class).putExtra("purpose", purpose)
                .putExtra("for_id", forId == null ? 0L : forId));
    }

    /** The end-of-day alarm: work still going is stopped, marked as stopped by the app. */
    public static void stopWorkAtEndOfDay(Context context, Location location) {
        if (isWorking(context)) {
            recordStopWork(context, location, true);
        }
    }

    /** Today's work ends at the time of day of endTime: kept, and the end-of-work alarm set for it. */
    public static void saveLastWorkTime(Context context, long endTime) {
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endTime);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, end.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, end.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        settings(context).setSetting("lastWorkTime", String.valueOf(today.getTimeInMillis()));
        scheduleWorkEndAlarm(context, today.getTimeInMillis());
    }

    // ---- location updates for tracking ----

    private static PendingIntent trackReceiver(Context context, Class<?> receiver, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, new Intent(context, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** Asks the provider for fixes every "trackFrequency" milliseconds, sent to the receiver. */
    private static boolean requestTrackUpdates(Context context, String provider, Class<?> receiver, int requestCode) {
        try {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(provider,
                    settings(context).getLongOr("trackFrequency", 600000L), 0, trackReceiver(context, receiver, requestCode));
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            EffortApplication.log("AppUtils", "Could not request " + provider + " updates: " + e);
            return false;
        }
    }

    /** Tracks by the network provider (NetworkTrackReceiver). */
    public static void requestLocationUpdates(Context context) {
        networkReceiverOn = requestTrackUpdates(context, LocationManager.NETWORK_PROVIDER, NetworkTrackReceiver.class, 8);
    }

    /** Tracks by GPS (GpsTrackReceiver), asked again after a fix could not be had. */
    public static void requestLocationRetry(Context context) {
        gpsReceiverOn = requestTrackUpdates(context, LocationManager.GPS_PROVIDER, GpsTrackReceiver.class, 7);
    }

    /** Stops GPS tracking; unless forced, only when no GPS fix is still awaited. */
    public static void stopGpsUpdates(Context context, boolean force) {
        if (force || !LocationsDao.getInstance(context).hasUnfinalizedGps()) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(trackReceiver(context, GpsTrackReceiver.class, 7));
            gpsReceiverOn = false;
        }
    }

    public static void stopNetworkUpdates(Context context, boolean force) {
        if (force || !LocationsDao.getInstance(context).hasUnfinalizedNetwork()) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(trackReceiver(context, NetworkTrackReceiver.class, 8));
            networkReceiverOn = false;
        }
    }

    public static void stopFusedUpdates(Context context, boolean force) {
        if (force || !LocationsDao.getInstance(context).hasUnfinalizedFused()) {
            EffortApplication.stopTracking();
        }
    }

    /** A new fix of the device: kept as the last known location, and the distances of works and customers follow it. */
    public static void updateCurrentLocation(Location location, Context context) {
        if (location == null) {
            return;
        }
        SettingsStore settings = settings(context);
        settings.setSetting("lastknownLatitude", String.valueOf(location.getLatitude()));
        settings.setSetting("lastknownLongitude", String.valueOf(location.getLongitude()));
        updateWorkDistances(location, context);
        CustomerRepository.getInstance(context).updateDistances(location);
    }

    /** The distance of every work from the location (the last known one when null). */
    public static void updateWorkDistances(Location location, Context context) {
        for (Long workId : queryIds(context, "SELECT _id FROM works WHERE deleted IS NULL OR deleted = 'false'")) {
            WorksDao.updateDistance(location, context, workId);
        }
    }

    /** The first column of the query's rows, as ids. */
    private static List<Long> queryIds(Context context, String sql) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getInstance(context).getDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    public static void updateLocationRecord(LocationRecord record, String provider, Location location, boolean cached, boolean finalized, Context context) {
        applyLocation(record, provider, location, cached, finalized, context);
    }

    /** No location is taken while the location is faked or the employee is inactive. */
    public static boolean isCaptureBlocked(Context context) {
        return isMockLocationEnabled(context) || isReadOnlyMode(context);
    }

    /** Location services being off is worth an alert while tracked, at most once an hour. */
    public static boolean shouldAlertLocationOff(Context context) {
        SettingsStore settings = settings(context);
        if (!isTrackingEnabled(context) || System.currentTimeMillis() - settings.getLongOr("locationOffAlertTime", 0L) < 3600000L) {
            return false;
        }
        settings.setSetting("locationOffAlertTime", String.valueOf(System.currentTimeMillis()));
        return true;
    }

    private static boolean locationPromptShown;

    /** The location settings prompt was shown already (it is shown once until location is on); reset forgets it. */
    public static boolean isLocationDialogShown(Context context, boolean reset) {
        if (reset || isLocationEnabled(context)) {
            locationPromptShown = false;
        }
        boolean shown = locationPromptShown;
        locationPromptShown = true;
        return shown;
    }

    public static boolean shouldSkipLocationPrompt(Context context, boolean reset) {
        return isLocationDialogShown(context, reset);
    }

    /** Location can be read: the permission is held and location services are on. */
    public static boolean isLocationAllowed(String permission, Context context) {
        return hasPermission(permission, context) && isLocationEnabled(context);
    }

    public static boolean isColumnAvailable(String[] permissions, Context context) {
        return hasPermissions(permissions, context);
    }

    /** The camera may be used; without the permission it is asked for (when ask and there is a screen) and false returned. */
    public static boolean requestCameraAccess(Context context, boolean ask) {
        if (hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context)) {
            return true;
        }
        if (ask && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, EffortProvider.CAMERA_PERMISSIONS, 100);
        } else {
            showToast(context, "Please allow the camera for this app");
        }
        return false;
    }

    /** Returning from an outside picker must not count as the app coming back from the background. */
    public static void prepareExternalPick(Context context) {
        EffortApplication.setLastPausedActivity(null);
    }

    /** The degrees to turn a picture of the camera facing that way so that it stands as the screen does. */
    public static int getCameraRotation(Activity activity, int facing, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                break;
            }
        }
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
    }

    public static Bitmap loadPreview(String path, Context context) {
        return decodeScaled(path, 512);
    }

    // ---- tracks for the tracker app ----

    /** When tracks last went to the server (the last sync), in epoch milliseconds; 0 before any. */
    public static long getTracksLastSyncTime(Context context) {
        Date time = DateUtils2.parse(getTracksLastSyncTimeString(context));
        return time == null ? 0L : time.getTime();
    }

    public static String getTracksLastSyncTimeString(Context context) {
        return settings(context).getStringOr("remoteSyncTime", "");
    }

    public static void syncRecords(Context context) {
        startSync(context, "AIDLTrackerService");
    }

    /** Sends the waiting tracks now, without a full sync. */
    public static void syncPendingTracks(Context context) {
        SendTracksService.startSync(context, new Intent(context, SendTracksService.class).putExtra("manualSync", true));
    }

    /** A working employee's start record is refreshed from the server by a sync. */
    public static void syncWorkStatus(Context context, String source) {
        if (isWorking(context) && StartWorkStopWorkDao.getInstance(context).isStartDirty(checkedIn(context, "startWorkForId"))) {
            triggerSync(context, source == null ? "WorkStatus" : source, false);
        }
    }

    public static void sendSms(String destination, String text, PendingIntent sentIntent) {
        SmsManager sms = SmsManager.getDefault();
        ArrayList<String> parts = sms.divideMessage(text);
        if (parts.size() == 1) {
            sms.sendTextMessage(destination, null, text, sentIntent, null);
        } else {
            ArrayList<PendingIntent> sent = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                sent.add(i == parts.size() - 1 ? sentIntent : null);
            }
            sms.sendMultipartTextMessage(destination, null, parts, sent, null);
        }
    }


    // ---- what the employee may see and do ----

    public static boolean canViewCustomer(SettingsStore settings, CustomerRepository customers, long customerId) {
        return settings.getBoolean("viewCustomer", true) && customers.existsCustomerId(customerId);
    }

    public static boolean isCustomerViewable(SettingsStore settings, CustomerRepository customers, long customerId) {
        return canViewCustomer(settings, customers, customerId);
    }

    public static boolean canViewCustomEntity(SettingsStore settings, CustomEntityDao entities, long entityId) {
        return settings.getBoolean("viewCustomEntity", true) && entities.findEntity(entityId) != null;
    }

    /** Adding is closed to an inactive employee. */
    public static boolean isAddRestricted(Context context) {
        return isReadOnlyMode(context);
    }

    /** Actions are closed to an inactive employee, and to one not working when activities need started work. */
    public static boolean isActionRestricted(Context context) {
        return isReadOnlyMode(context) || settings(context).getBoolean("startWorkMandatoryForActivities", false) && !isWorking(context);
    }

    public static boolean isFormEntryDisabled(Context context) {
        return isAddRestricted(context);
    }

    public static boolean shouldHideFormButtons(Context context) {
        return isAddRestricted(context);
    }

    public static boolean shouldHideWorkflowButtons(Context context) {
        return isAddRestricted(context);
    }

    public static boolean isWorkflowActionHidden(Context context) {
        return isAddRestricted(context);
    }

    /** The forms screen has an Approvals tab when a workflow is active. */
    public static boolean hasApprovalsTab() {
        return !TextUtils.isEmpty(WorkFlowEntityMappingDao.getInstance(EffortApplication.getAppContext()).getActiveWorkFlowIds());
    }

    /** A module ("works" ...) is on unless its "view" setting ("viewWork") is off. */
    public static boolean isModuleEnabled(String module, Context context) {
        String singular = module.endsWith("s") ? module.substring(0, module.length() - 1) : module;
        return settings(context).getBoolean("view" + Character.toUpperCase(singular.charAt(0)) + singular.substring(1), true);
    }

    /** The form or work spec belongs to the sign-in module, so it needs no started work. */
    public static boolean isExcludedFromSignIn(SignInModule module, String specUniqueId) {
        return isUniqueIdInModule(module, specUniqueId);
    }

    public static boolean isSignInOutForm(SignInModule module, String specUniqueId) {
        return isUniqueIdInModule(module, specUniqueId);
    }

    public static boolean isSignInLayoutHidden(Context context) {
        return !canStartWork(settings(context));
    }

    /** A stop of work waits for its sign-out form when forms go with start and stop ("formOnSignInSignOut" 1). */
    public static boolean isSignOutFormCheckEnabled() {
        return settings(EffortApplication.getAppContext()).getInt("formOnSignInSignOut", 0) == 1;
    }

    /** Forms record how long they were open ("captureTurnAroundTime"). */
    public static boolean isTurnAroundTimeEnabled() {
        return settings(EffortApplication.getAppContext()).getBoolean("captureTurnAroundTime", false);
    }

    public static boolean isFormTimeTrackingEnabled() {
        return isTurnAroundTimeEnabled();
    }

    /** The sync status bar is worth showing: a sync runs or data waits to go. */
    public static boolean shouldShowSyncSnackbar(Context context) {
        return isSyncRunning(context) || getPendingSyncCount(context, false) > 0;
    }

    /** The screens follow the stored theme and language. */
    public static void applyPreferences(Context context, SettingsStore settings) {
        EffortApplication.themeName = settings.getStringOr("remoteThemeColor", EffortApplication.theme);
        refreshLocale(context);
    }

    /** Puts right what an interrupted flow left: working without a start record, check-ins without an open record. */
    public static void validateSettings(Context context, SettingsStore settings) {
        if (settings.getBoolean("working", false) && StartWorkStopWorkDao.getInstance(context).getLatestStartWork() == null) {
            settings.setSetting("working", "false");
        }
        long customerId = settings.getLongOr("checkInCustomer", 0L);
        if (customerId != 0 && CheckInLocationDao.getInstance(context).getOpenRecordByCustomer(customerId) == null) {
            settings.setSetting("checkInCustomer", "");
            settings.setSetting("checkInCustomerTime", "");
        }
        long entityId = settings.getLongOr("checkInCustomEntity", 0L);
        if (entityId != 0 && CheckInOutLocationDao2.getInstance(context).findOpenByCustomerId(entityId) == null) {
            settings.setSetting("checkInCustomEntity", "");
        }
    }

    // ---- customer lists ----

    /** Local ids of the customers mapped to the employee, directly ("customerMappingVia" 1) or by territory, comma separated. */
    public static String getMappedCustomerIds(Context context) {
        SettingsStore settings = settings(context);
        CustomerRepository customers = CustomerRepository.getInstance(context);
        return "1".equals(settings.getStringOr("customerMappingVia", "1"))
                ? customers.getCustomerIdsByRemoteIds(settings.getStringOr("mappedCustomers", "")) : customers.getMappedTerritoryCustomerIds();
    }

    /** The mapped customers when only those are shown, else null (no filter). */
    public static String getCustomerIdsFilter(Context context) {
        return matchesId(EffortProvider.CustomerMapping.MAPPED, settings(context).getLongOr("showCustomersMapped", 0L)) ? getMappedCustomerIds(context) : null;
    }

    public static String getFilteredTerritoryIds(Context context) {
        return TerritoryDao.getInstance(context).getCheckedIdsJoined();
    }

    public static boolean isCustomerTypeFilterApplied(Context context) {
        return CustomerTypeDao.getInstance(context).hasChecked();
    }

    public static boolean isCustomerTypeMapped(Context context) {
        List<?> types = CustomerTypeDao.getInstance(context).getMappedCustomerTypes();
        return types != null && !types.isEmpty();
    }

    public static boolean isTagFilterApplied(Context context) {
        return settings(context).getBoolean("tag_filter", false) && !TextUtils.isEmpty(CustomerTagDao.getInstance(context).getSelectedTagIds());
    }

    /** The local ids of the route's customers that exist here, in the route's order. */
    public static List<String> getRouteCustomerIds(Context context, String customerIds, Long planId) {
        List<String> ids = new ArrayList<>();
        CustomerRepository customers = CustomerRepository.getInstance(context);
        for (String id : splitIds(customerIds)) {
            // the route names its customers by the server's ids (remote_cutomer_ids)
            Long localId = isNumber(id, false) ? customers.getCustomerIdByRemoteId(Long.parseLong(id)) : null;
            if (localId != null && !ids.contains(String.valueOf(localId))) {
                ids.add(String.valueOf(localId));
            }
        }
        return ids;
    }

    /** The route's customers that still exist, by name. */
    public static List<String> getRouteCustomerIdsSorted(Context context, String customerIds, Long planId) {
        final CustomerRepository customers = CustomerRepository.getInstance(context);
        List<String> ids = getRouteCustomerIds(context, customerIds, planId);
        Collections.sort(ids, (a, b) -> String.valueOf(customers.getCustomerNameById(Long.parseLong(a)))
                .compareToIgnoreCase(String.valueOf(customers.getCustomerNameById(Long.parseLong(b)))));
        return ids;
    }

    /** Ids of every form spec, for the form search. */
    public static String getFormSpecIds(Context context) {
        return TextUtils.join(",", FormSpecDao.getInstance(context).getAllIds());
    }

    // ---- employee map logs ----

    private static EmployeeMap employeeMap(Long empId, Long companyId, int source, Date time) {
        EmployeeMap map = new EmployeeMap();
        map.setEmpId(empId);
        map.setCompanyId(companyId);
        map.setSource(source);
        map.setMapLoadTime(time);
        map.setDirty(true);
        return map;
    }

    /** A record that the map was opened (source 2 the app), for the server's map-use log. */
    public static EmployeeMap buildEmployeeMap(Long companyId, Long empId, int source, Date time) {
        return employeeMap(empId, companyId, source, time);
    }

    public static EmployeeMap createMapLoadLog(Long empId, Long companyId, int source, Date time) {
        return employeeMap(empId, companyId, source, time);
    }

    public static EmployeeMap createEmployeeMap(Long empId, String name, int source, Date time) {
        return employeeMap(empId, null, source, time);
    }

    // ---- work actions ----

    /** Why an action can't start now: restricted (inactive employee), blocked (drafts of other actions) or disabled (work closed). */
    public static class ActionBlockResult {
        private final boolean restricted;
        private final boolean blocked;
        private final boolean disabled;
        private final String message;

        public ActionBlockResult(boolean restricted, boolean blocked, boolean disabled, String message) {
            this.restricted = restricted;
            this.blocked = blocked;
            this.disabled = disabled;
            this.message = message;
        }

        public boolean isRestricted() {
            return restricted;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * What is still pending in the work before the action: draft forms of the other actions among
     * allowedIds (histories, excludedIds left out) and, for an end action, draft attachment forms.
     */
    private static WorkPendingInfo pendingInfo(Context context, Long localWorkId, boolean endAction, Long actionSpecId,
                                               Set<Long> allowedIds, Set<Long> excludedIds) {
        WorkPendingInfo info = new WorkPendingInfo();
        if (localWorkId == null) {
            return info;
        }
        info.setActionFormDraftExists(allowedIds != null && !allowedIds.isEmpty()
                && WorkStatusHistoryDao.getInstance(context).countDraftFormsExcluding(localWorkId, actionSpecId, excludedIds, allowedIds, null) > 0);
        info.setAttachmentDraftExists(endAction && WorkAttachmentFormMappingDao.getInstance(context).countDraftForms(localWorkId) > 0);
        if (info.isActionFormDraftExists()) {
            info.setMessage("Please submit the draft forms of this work's other actions first");
        } else if (info.isAttachmentDraftExists()) {
            info.setMessage("Please submit the draft attachment forms of this work first");
        }
        return info;
    }

    public static WorkPendingInfo getWorkPendingInfo(Context context, Long localWorkId, Long workId, Long actionSpecId,
                                                     Set<Long> allowedIds, Set<Long> excludedIds) {
        return pendingInfo(context, localWorkId, false, actionSpecId, allowedIds, excludedIds);
    }

    public static WorkPendingInfo getEndActionPendingInfo(Context context, Long localWorkId, boolean endAction, Long workId, Long actionSpecId,
                                                          Set<Long> allowedIds, Set<Long> excludedIds) {
        return pendingInfo(context, localWorkId, endAction, actionSpecId, allowedIds, excludedIds);
    }

    private static ActionBlockResult blockResult(Context context, Long localWorkId, boolean endAction, Long actionSpecId,
                                                 Set<Long> skippedIds, Set<Long> relatedIds) {
        WorkPendingInfo pending = pendingInfo(context, localWorkId, endAction, actionSpecId, relatedIds, skippedIds);
        Work work = localWorkId == null ? null : WorksDao.getInstance(context).getWorkByLocalId(localWorkId);
        boolean disabled = work != null && work.isStatusLocked();
        boolean restricted = isReadOnlyMode(context);
        String message = restricted ? "Your account is inactive" : disabled ? "This work is locked" : pending.getMessage();
        return new ActionBlockResult(restricted, pending.isActionFormDraftExists() || pending.isAttachmentDraftExists(), disabled, message);
    }

    public static ActionBlockResult getActionBlockResult(Context context, Long localWorkId, long workSpecId, Long actionSpecId,
                                                         Set<Long> skippedIds, Set<Long> relatedIds) {
        return blockResult(context, localWorkId, false, actionSpecId, skippedIds, relatedIds);
    }

    public static ActionBlockResult getEndActionBlockResult(Context context, Long localWorkId, boolean endAction, long workSpecId, Long actionSpecId,
                                                            Set<Long> skippedIds, Set<Long> relatedIds) {
        return blockResult(context, localWorkId, endAction, actionSpecId, skippedIds, relatedIds);
    }

    /** An online work's next action waits until its earlier actions reached the server. */
    public static boolean isActionBlocked(Context context, WorkStatusHistoryDao histories, Work work) {
        return Boolean.TRUE.equals(work.getOnlineWork()) && histories.hasDirtyHistories(work.getLocalId());
    }

    /** The action's form is submitted (saved, not a draft) and has reached the server. */
    public static boolean isActionCompleted(Context context, Long actionId, Long formId) {
        Form form = formId == null ? null : FormRepository.getInstance(context).getForm(formId);
        return actionId != null && form != null && !form.isDraft() && form.getRemoteId() != null;
    }

    /** The work form's field values by label (the key: label and a space), kept with the work for its templates. */
    public static void updateWorkFieldValue(Context context, String value, String key, Long workId, Long workSpecId) {
        SettingsStore settings = settings(context);
        String setting = "workFieldValues" + workId;
        try {
            JSONObject values = new JSONObject(settings.getStringOr(setting, "{}"));
            values.put(key.trim(), value == null ? JSONObject.NULL : value);
            settings.setSetting(setting, values.toString());
        } catch (JSONException e) {
            settings.setSetting(setting, "{}");
        }
    }

    // ---- offline updates of lists and stock ----

    /** The value after the operation: 1 adds the amount, 2 takes it away, 3 (or any other) sets it. */
    private static String applyOperation(Integer operation, Double previous, Double amount) {
        double before = previous == null ? 0 : previous;
        double change = amount == null ? 0 : amount;
        double after = operation != null && operation == 1 ? before + change : operation != null && operation == 2 ? before - change : change;
        return BigDecimal.valueOf(after).stripTrailingZeros().toPlainString();
    }

    /** Applies the form's amount to the custom entity's target field, as the configuration's operation says. */
    public static void applyCustomEntityUpdate(DatabaseWrapper db, Double previous, Double amount, FormField field,
                                               OfflineCustomEntityUpdateConfiguration config, Context context) {
        if (field != null) {
            field.setValue(applyOperation(config.getCondition(), previous, amount));
            FieldsDao.getInstance(context).saveField(field);
        }
    }

    /** Applies the form's amount to the list entity's field, as the configuration's operation says. */
    public static void applyEntityFieldUpdate(DatabaseWrapper db, Double previous, Double amount, AssignmentRecord field,
                                              OfflineListUpdateConfigDto config, Context context, Long localFormId) {
        if (field != null) {
            field.setValue(applyOperation(config.getExpression(), previous, amount));
            updateEntityField(db, field, context);
        }
    }

    public static void updateEntityField(DatabaseWrapper db, AssignmentRecord field, Context context) {
        EntityFieldDao.getInstance(context).saveEntityFieldWith(field, db);
    }

    /**
     * Enough stock for the quantity (or, with totals, for each product's total by remote id); else
     * the user is told, and the save may go on only when the filter just warns (condition 2).
     */
    public static boolean checkStockLevel(Double stock, Double quantity, Long entityId, StockFilterDto filter,
                                          HashMap<String, Double> totals, Context context, String formUuid) {
        if (totals != null) {
            for (Map.Entry<String, Double> total : totals.entrySet()) {
                AssignmentRecord field = EntityFieldDao.getInstance(context).getEntityField(Long.parseLong(total.getKey()), filter.getStockFieldUniqueId());
                Double level = field == null || field.getValue() == null ? 0.0 : Double.parseDouble(field.getValue());
                if (!checkStockLevel(level, total.getValue(), Long.parseLong(total.getKey()), filter, null, context, formUuid)) {
                    return false;
                }
            }
            return true;
        }
        if (quantity == null || stock == null || quantity <= stock) {
            return true;
        }
        showToast(context, "Not enough stock: " + BigDecimal.valueOf(stock).stripTrailingZeros().toPlainString() + " available");
        return filter.getCondition() != null && filter.getCondition() == 2;
    }

    /** The work's customer fields (type 7) take the customer. */
    public static void copyCustomerToWork(DatabaseWrapper db, Customer customer, Work work) {
        if (customer == null || work.getLocalFormId() == null) {
            return;
        }
        FieldsDao fields = FieldsDao.getInstance(EffortApplication.getAppContext());
        List<FormField> formFields = fields.queryFieldsForForm(db, work.getLocalFormId());
        for (FormField field : formFields == null ? Collections.<FormField>emptyList() : formFields) {
            if (field.getFieldType() == 7) {
                field.setLocalValue(String.valueOf(customer.getLocalId()));
                field.setRemoteValue(customer.getRemoteId() == null ? null : String.valueOf(customer.getRemoteId()));
                fields.saveField(field);
            }
        }
    }

    // ---- workflows of forms ----

    /**
     * The workflow the filled form goes to: that of the first mapping whose conditions the form's
     * values meet, else the form's default workflow; with neither, the form's own workflow when it
     * has no conditional mappings, else none (null).
     */
    public static FormSpec2 findWorkFlowSpec(DatabaseWrapper db, WorkflowEntityVisibilityConditionDao conditions, WorkFlowEntityMappingDao mappings,
                                             WorkFlowSpecDao specs, String formUuid, Long localFormId, long formId, FormSpec2 current,
                                             List<Long> mapIds, Long defaultWorkFlowId) {
        FieldsDao fields = FieldsDao.getInstance(EffortApplication.getAppContext());
        for (Long mapId : mapIds == null ? Collections.<Long>emptyList() : mapIds) {
            List<WorkFlowEntityVisibilityConditions> list = conditions.getConditionsByMapId(db, mapId);
            // Folded left to right; a first conjunction of 0 (OR) starts from false, any other (AND) from true.
            boolean met = list != null && !list.isEmpty() && !isZero(list.get(0).getConjunction());
            for (WorkFlowEntityVisibilityConditions condition : list == null ? Collections.<WorkFlowEntityVisibilityConditions>emptyList() : list) {
                FormField field = localFormId == null ? null : fields.getFieldByFormAndUniqueId(localFormId, condition.getTargetFieldExpression());
                boolean matches = meetsCondition(field == null ? null : field.getValue(), condition.getValue(), condition.getFieldDataType(), condition.getCondition());
                met = isZero(condition.getConjunction()) ? met || matches : met && matches;
            }
            FormSpec2 spec = met ? specs.getById(db, mappings.getWorkFlowIdById(db, mapId)) : null;
            if (spec != null) {
                return spec;
            }
        }
        if (defaultWorkFlowId != null) {
            return specs.getById(db, defaultWorkFlowId);
        }
        return mapIds == null || mapIds.isEmpty() ? current : null;
    }

    private static boolean isZero(Integer value) {
        return value != null && value == 0;
    }

    // ---- links a form gets from the screen that opened it ----

    /**
     * The saved form is tied to the check-in it was filled at: the customer's ("localCustomerId")
     * or custom entity's ("localCustomEntityId") open check-in, when that one is checked in.
     */
    public static void processFormIntentData(Context context, DatabaseWrapper db, Form form, Intent intent, long formId) {
        boolean changed = false;
        long customerId = intent.getLongExtra("localCustomerId", 0L);
        if (customerId != 0 && isCheckedInCustomer(checkedIn(context, "checkInCustomer"), customerId)) {
            CheckInCheckOutLocation checkIn = CheckInLocationDao.getInstance(context).getOpenRecordByCustomer(customerId);
            if (checkIn != null) {
                form.setCheckinId(checkIn.getLocalId());
                changed = true;
            }
        }
        long entityId = intent.getLongExtra("localCustomEntityId", 0L);
        if (entityId != 0 && isCheckedInCustomer(checkedIn(context, "checkInCustomEntity"), entityId)) {
            CustomEntityCheckInCheckOut checkIn = CheckInOutLocationDao2.getInstance(context).findOpenByCustomerId(entityId);
            if (checkIn != null) {
                form.setCustomEntityCheckInId(checkIn.getLocalId());
                changed = true;
            }
        }
        if (changed) {
            FormRepository.getInstance(context).saveFormInDb(db, form, false, null);
        }
    }

    /** A form filled from a route plan's activities counts as an activity done on that route. */
    public static void processFormIntentLinks(Context context, DatabaseWrapper db, Form form, Intent intent, long formId) {
        long routeId = intent.getLongExtra("local_assigned_route_id", 0L);
        if (routeId != 0 && intent.getBooleanExtra("is_from_route_plan_activities", false) && !form.isDraft()) {
            CompletedActivityDto activity = new CompletedActivityDto();
            activity.setClientFormId(form.getLocalId());
            activity.setLocalRouteId(routeId);
            db.insertWithOnConflict("completed_activities", null, activity.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * A line of the notes template with its "<field unique id>" placeholders filled from the form;
     * "" when one of them has no value, so that the line is left out.
     */
    public static String resolveNoteLine(Context context, String line, String unused, Long formId, Long skeletonFormSpecId) {
        String resolved = line;
        FieldsDao fields = FieldsDao.getInstance(context);
        for (String placeholder : findBracedExpressions(line)) {
            FormField field = formId == null ? null : fields.getFieldByFormAndUniqueId(formId, placeholder.substring(1, placeholder.length() - 1));
            String value = field == null ? null : field.getDisplayValue() != null ? field.getDisplayValue() : field.getValue();
            if (TextUtils.isEmpty(value)) {
                return "";
            }
            resolved = resolved.replace(placeholder, value);
        }
        return resolved.trim();
    }

    /** Locations of the uploaded files (form_files or section_files, the table groupBy names) taken for the purpose. */
    public static Cursor queryMediaWithLocations(String selection, String[] selectionArgs, String groupBy, Context context, int purpose) {
        String files = groupBy.substring(0, groupBy.indexOf('.'));
        String[] columns = new String[EffortProvider.LocationColumns.PROJECTION.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = "locations." + EffortProvider.LocationColumns.PROJECTION[i];
        }
        return DatabaseManager.getInstance(context).getDatabase().query(files + " JOIN locations ON locations.purpose = " + purpose
                + " AND locations.for_id = " + files + "._id", columns, selection, selectionArgs, groupBy, null, null);
    }

    public static Cursor queryForType(String selection, String[] selectionArgs, String groupBy, Context context, int purpose) {
        return queryMediaWithLocations(selection, selectionArgs, groupBy, context, purpose);
    }

    // ---- device calendar ----

    /**
     * Writes the event into the first visible device calendar (updating the event when it still
     * exists) and returns its id; without the calendar permission nothing is written.
     */
    private static Long writeCalendarEvent(ContentResolver resolver, Long eventId, String title, Date start, Date end, boolean allDay) {
        Context context = EffortApplication.getAppContext();
        if (start == null || !hasPermission(Manifest.permission.WRITE_CALENDAR, context)) {
            return eventId;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start.getTime());
        values.put(CalendarContract.Events.DTEND, (end != null && end.after(start) ? end : new Date(start.getTime() + 3600000L)).getTime());
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        if (eventId != null && resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null) > 0) {
            return eventId;
        }
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + " = 1", null, null)) {
            if (calendars == null || !calendars.moveToFirst()) {
                return null;
            }
            values.put(CalendarContract.Events.CALENDAR_ID, calendars.getLong(0));
        }
        Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
        return uri == null ? null : ContentUris.parseId(uri);
    }

    /** The job's event in the device calendar follows the job. */
    public static void syncCalendarEvent(ContentResolver resolver, Job job) {
        Long eventId = writeCalendarEvent(resolver, job.getAndroidEventId(), job.getTitle(), job.getStartTime(), job.getEndTime(), false);
        if (eventId != null && !eventId.equals(job.getAndroidEventId()) && job.getId() != null) {
            JobsDao.getInstance(EffortApplication.getAppContext()).setAndroidEventId(job.getId(), eventId);
        }
    }

    /** The day plan is an all-day event of its date. */
    public static void syncDayPlanner(ContentResolver resolver, DayPlanner dayPlanner) {
        Date day = parseStoredDate(dayPlanner.getDate());
        if (day != null) {
            day = new Date(day.getTime() + TimeZone.getDefault().getOffset(day.getTime()));
        }
        Long eventId = writeCalendarEvent(resolver, dayPlanner.getAndroidEventId(), "Day plan", day, day == null ? null : new Date(day.getTime() + 86400000L), true);
        dayPlanner.setAndroidEventId(eventId);
    }

    /** The work's event in the device calendar, from its creation, under its name. */
    public static void updateWorkMedia(DatabaseWrapper db, ContentResolver resolver, Work work) {
        Long eventId = writeCalendarEvent(resolver, work.getAndroidEventId(), WorksDao.getInstance(EffortApplication.getAppContext()).getWorkName(work.getLocalId()),
                work.getCreatedTime() != null ? work.getCreatedTime() : work.getLocalCreatedTime(), null, false);
        work.setAndroidEventId(eventId);
    }

    public static void deleteCalendarEvent(ContentResolver resolver, Long eventId) {
        if (eventId == null || !hasPermission(Manifest.permission.WRITE_CALENDAR, EffortApplication.getAppContext())) {
            return;
        }
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
    }

    public static void deleteAndroidEvent(ContentResolver resolver, Long eventId) {
        deleteCalendarEvent(resolver, eventId);
    }

    /** Removes a work's media file, and its entry in the device's media store. */
    public static void deleteMediaFile(ContentResolver resolver, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        new File(path).delete();
        try {
            resolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
        } catch (SecurityException | IllegalArgumentException e) {
            EffortApplication.log("AppUtils", "Media store entry of " + path + " not removed: " + e);
        }
    }

    /** The works the server took away are deleted here too. */
    public static void deleteWorkRecords(List<Long> workIds, Context context) {
        for (Long workId : new ArrayList<>(workIds)) {
            WorksDao.getInstance(context).deleteWork(workId, "Work removed on the server");
        }
    }

    // ---- chat ----

    /** Sends copies of the chat messages (comma separated ids) to the employee or group. */
    public static void forwardMessages(Long toId, String messageIds, boolean toGroup, Context context) {
        MqttMessagesDao dao = MqttMessagesDao.getInstance(context);
        SettingsStore settings = settings(context);
        for (String id : splitIds(messageIds)) {
            MqttMessageDto message = isNumber(id, false) ? dao.getMessageById(Long.parseLong(id)) : null;
            if (message == null) {
                continue;
            }
            long now = System.currentTimeMillis();
            MqttMessageDto copy = new MqttMessageDto();
            copy.setPayload(message.getPayload());
            copy.setType(message.getType());
            copy.setMimeType(message.getMimeType());
            copy.setLocalMediaPath(message.getLocalMediaPath());
            copy.setFileSize(message.getFileSize());
            copy.setSource(String.valueOf(settings.getEmployeeId()));
            copy.setSourceName(settings.getEmployeeName());
            copy.setDestination(String.valueOf(toId));
            copy.setIsGroupMsg(toGroup);
            copy.setTimeStamp(now);
            copy.setCreatedTime(now);
            copy.setSenderKey(now);
            copy.setRead(true);
            copy.setDirty(true);
            copy.setAcknowledgementNeeded(true);
            dao.save(copy);
        }
        startMqttService(context);
    }

    // ---- sync screens and debug info ----

    /** The files are uploaded: the sync screen closes as after a sync. */
    public static void handleFileUploadsDone(Context context, boolean fromAppExit, boolean debugInfo, String source) {
        EffortApplication.log("AppUtils", "File uploads done (" + source + (fromAppExit ? ", app exit" : "") + ")");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(debugInfo
                ? "in.dorsanex.effortplus.DEBUG_INFO_SENT" : "in.dorsanex.effortplus.SYNC_DONE"));
    }

    /** The splash's upload of the backup (BackupUploadTask), named by the custom sync id, with its progress shown. */
    public static void sendDebugInfo(Context context, String customSyncId) {
        ((SplashActivity) context).startSyncTask(customSyncId, false);
    }

    public static void sendDebugInfoWithoutVideos(Context context) {
        sendDebugInfo(context, "");
    }

    public static String signRequestUrl(String url, String body) {
        return signUrl(url, body);
    }

    public static String signPayload(String url, String body) {
        return signUrl(url, body);
    }

    // ---- quick links ----

    /**
     * The quick links of the source (type 1 a form, by formUuid; others the app's) as buttons in
     * content, each opening its URL with its fixed parameters and the employee; the expand view
     * shows and hides them, and both go away when there are none.
     */
    public static void setupQuickLinks(final Context context, LinearLayout expand, LinearLayout header, final LinearLayout content, View headerView,
                                       Long id, Customer customer, int type, boolean syncing, String formUuid, Object unused1, Object unused2) {
        QuickLinkDao dao = QuickLinkDao.getInstance(context);
        Long appId = HomeScreenIconDao.getInstance(context).getAppId();
        List<QuickLinksConfiguration2> links = type == 1 && formUuid != null ? dao.getQuickLinksBySource(formUuid, appId, false) : dao.getQuickLinksForApp(false, appId);
        content.removeAllViews();
        boolean none = links == null || links.isEmpty() || syncing;
        for (View view : new View[]{expand, header, headerView}) {
            if (view != null) {
                view.setVisibility(none ? View.GONE : View.VISIBLE);
            }
        }
        if (none) {
            return;
        }
        for (final QuickLinksConfiguration2 link : links) {
            Button button = new Button(context);
            button.setText(link.getQuickLinkName());
            button.setOnClickListener(v -> openQuickLink(context, link, customer));
            content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (expand != null) {
            expand.setOnClickListener(v -> content.setVisibility(content.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        }
    }

    private static void openQuickLink(Context context, QuickLinksConfiguration2 link, Customer customer) {
        if (TextUtils.isEmpty(link.getQuickLinkUrl())) {
            return;
        }
        Uri.Builder url = Uri.parse(link.getQuickLinkUrl()).buildUpon();
        List<QuickLinkParameter> parameters = QuickLinkDao.getInstance(context).getParameters(link.getQuickLinkId());
        for (QuickLinkParameter parameter : parameters == null ? Collections.<QuickLinkParameter>emptyList() : parameters) {
            if (Boolean.TRUE.equals(parameter.getManual()) && parameter.getManualValue() != null) {
                url.appendQueryParameter(parameter.getParameterName(), parameter.getManualValue());
            }
        }
        if (Boolean.TRUE.equals(link.getFilledByAsParam())) {
            url.appendQueryParameter("empId", String.valueOf(settings(context).getEmployeeId()));
        }
        if (customer != null && customer.getRemoteId() != null) {
            url.appendQueryParameter("customerId", String.valueOf(customer.getRemoteId()));
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, url.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void setupWorkDetailViews(Context context, LinearLayout expand, LinearLayout header, LinearLayout content, View headerView,
                                            Long id, Customer customer, int type, boolean syncing, String formUuid, long workSpecId, Work work) {
        setupQuickLinks(context, expand, header, content, headerView, id, customer, type, syncing, formUuid, workSpecId, work);
    }

    /** The picked entries of a list field stack one below the other. */
    public static void updateListLayout(Context context, LinearLayout layout) {
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
    }

    // ---- form rules (also FormUtils' names in CustomerFormFragment) ----

    /** The visibility rule holds for the field's value; the customer type, when given, stands in for the value. */
    public static boolean isCriteriaMatched(FormField2 field, VisibilityCriteria criteria, String type) {
        String value = !TextUtils.isEmpty(type) ? type : field == null ? null : field.getRemoteValue();
        return meetsCondition(value, criteria.getValue(), criteria.getFieldDataType(), criteria.getCondition());
    }

    public static boolean evaluateRule(FormField2 field, VisibilityCriteria rule) {
        return isCriteriaMatched(field, rule, null);
    }

    /** The colour the criterion gives the field, as hex without '#'; null when it doesn't hold. */
    public static String resolveColorValue(FormField2 field, FormFieldColorDependencyCriteria criteria, List<FormField2> fields,
                                           boolean editMode, Context context) {
        String color = resolveColorHex(field, criteria, fields, editMode, context);
        return color == null ? null : color.startsWith("#") ? color.substring(1) : color;
    }

    public static void decorateField(View row, View input, Context context) {
        styleFieldRow(row, input, context);
    }

    /** The field's row gets the form's spacing. */
    public static void applyFieldStyle(Context context, FormField2 field, View row) {
        int padding = Math.round(6 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
    }

    /** A section is framed by a thin grey border with rounded corners. */
    public static void addSectionBackground(Context context, FormField2 field, LinearLayout section) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(4 * density);
        frame.setStroke(Math.max(1, Math.round(density)), ContextCompat.getColor(context, R.color.light_grey));
        section.setBackground(frame);
    }
//@@END
}
