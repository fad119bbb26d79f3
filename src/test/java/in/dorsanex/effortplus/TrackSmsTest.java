/*
 * Works on the app database from EffortDatabaseHelper after a singleton reset. The first test
 * inserts tracks into locations and delivers SmsSentReceiver ordered broadcasts whose result code
 * is the sent result, then reads the dirty and sms_process_state flags. The second queues one row
 * in sim_card_change_messages and calls BackgroundSmsSendService.onHandleWork with the static
 * enabled switch off, then on, checking what the shadow SMS manager recorded. tearDown restores
 * that switch and the default manager's subscription, both of which outlive a test.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import in.dorsanex.effortplus.model.LocationRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tracks and SIM-change messages that go out by SMS: what the sent result does to a track, and
 * which queued messages the background sender sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackSmsTest {

    private Application context;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset();
        db = EffortDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @After
    public void tearDown() {
        // enabled is static, so the second test's off setting would otherwise reach later tests.
        BackgroundSmsSendService.enabled = true;
        // Undoes the subscription id that the second test sets on the shared default manager.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
    }

    /**
     * Inserts a finalized track with both flags set, stored as the text "true", so each sent
     * result can be seen as a change from that starting state.
     */
    private void insertTrack(long id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("purpose", 1);
        values.put("location_finalized", "true");
        values.put("dirty", "true");
        values.put("sms_process_state", "true");
        db.insertOrThrow("locations", null, values);
    }

    private String column(long id, String column) {
        // The column name is concatenated into the SQL, so only fixed names are passed; the id is
        // bound as a string argument.
        try (Cursor cursor = db.rawQuery("SELECT " + column + " FROM locations WHERE _id = ?", new String[]{"" + id})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Delivers the sent result as the SMS service does: as the result code of the broadcast. */
    private void sentResult(long trackId, boolean smsRequested, int resultCode) {
        // The record carries only the local id and the SMS-requested flag, and travels as the
        // locationDto extra.
        LocationRecord track = new LocationRecord();
        track.setLocalId(trackId);
        track.setSmsProcessState(smsRequested);
        // A distinct action per track keeps the receivers registered for earlier tracks from also
        // getting this track's broadcast.
        String action = "in.dorsanex.effortplus.test.SMS_SENT_" + trackId;
        context.registerReceiver(new SmsSentReceiver(), new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        // The result code is passed as the initial code, so the receiver reads it from
        // getResultCode.
        context.sendOrderedBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra("locationDto", track),
                null, null, null, resultCode, null, null);
        // Idling the main looper delivers the broadcast before the asserts read the table.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSentTrackStopsWaitingForUploadAndAFailedOneIsSentAgain() {
        insertTrack(1);
        insertTrack(2);
        insertTrack(3);
        sentResult(1, false, Activity.RESULT_OK);
        sentResult(2, false, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // The latest track sent while uploads fail stays for the upload.
        sentResult(3, true, Activity.RESULT_OK);

        // Track 1 (OK, not requested) stops being dirty; track 2 (failed) stays dirty with
        // sms_process_state cleared; track 3 (OK, requested) keeps both flags.
        assertEquals("false", column(1, "dirty"));
        assertEquals("true", column(1, "sms_process_state"));
        assertEquals("true", column(2, "dirty"));
        assertEquals("false", column(2, "sms_process_state"));
        assertEquals("true", column(3, "dirty"));
        assertEquals("true", column(3, "sms_process_state"));
    }

    @Test
    public void queuedSimChangeMessagesGoOutOnlyWhileSendingIsEnabled() {
        // The service can only send once SEND_SMS is granted.
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS);
        // A phone with a SIM: the default SMS manager sends through subscription 1.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        ContentValues message = new ContentValues();
        // A queued message, with status "false", for the service to pick up.
        message.put("_id", 4);
        message.put("receiver_number", "919900011122");
        message.put("message_body", "SIM changed on device 42");
        message.put("status", "false");
        db.insertOrThrow("sim_card_change_messages", null, message);
        // The service is created through Robolectric so it gets a context, and onHandleWork is
        // then called directly.
        BackgroundSmsSendService service = Robolectric.buildService(BackgroundSmsSendService.class).create().get();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        // With sending disabled, the shadow records no message.
        BackgroundSmsSendService.enabled = false;
        service.onHandleWork(new Intent());
        assertNull(sms.getLastSentTextMessageParams());

        BackgroundSmsSendService.enabled = true;
        // Once enabled, the queued number and body go out unchanged.
        service.onHandleWork(new Intent());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("919900011122", sent.getDestinationAddress());
        assertEquals("SIM changed on device 42", sent.getText());
    }
}
