package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.model.LocationRecord;

/**
 * Gets the sent result of a track SMS from SendTracksService, with the track as "locationDto".
 * A track of SMS-only tracking was marked as in SMS process before it went out: once sent it no
 * longer waits for upload (not dirty), and when sending failed the mark is cleared so that the
 * next run sends it again. The latest track sent as a fallback while uploads fail carries the
 * SMS-requested flag; it stays dirty, so the upload still carries the whole record.
 */
public class SmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationRecord track = (LocationRecord) intent.getSerializableExtra("locationDto");
        if (track == null || track.getId() == null) {
            return;
        }
        boolean sent = getResultCode() == Activity.RESULT_OK;
        EffortApplication.log("SmsSentReceiver", "Track " + track.getId() + (sent ? " sent by SMS." : " not sent by SMS: " + getResultCode()));
        if (Boolean.TRUE.equals(track.getSmsProcessState())) {
            return;
        }
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        if (sent) {
            locationsDao.setLocationDirtyById(track.getId(), false);
        } else {
            locationsDao.setSmsProcessState(track.getId(), false);
        }
    }
}
