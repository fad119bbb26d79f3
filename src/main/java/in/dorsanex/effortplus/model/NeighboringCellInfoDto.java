/*
 * Holds one neighbouring cell's identifiers and signal reading, linked to a location row by
 * locationId. It moves that data between a database row (readFromCursor, toContentValues) and a
 * JSON object (toJson). Fields are boxed so a missing value stays null through each conversion.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class NeighboringCellInfoDto implements Serializable {

    private Long localId;
    private Integer cellId;
    private Integer cellLac;
    private Integer cellPsc;
    private Integer cellMcc;
    private Integer cellMnc;
    private Integer cellRssi;
    private Long locationId;

    /**
     * Fills the caller's ContentValues, or a new one when null is passed, and returns it. _id is
     * written only when localId is set, so a DTO without one leaves the key out.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }

        if (localId != null) {
            contentValues.put("_id", localId);
        }

        AppUtils.putInteger(contentValues, "cell_id", cellId);
        AppUtils.putInteger(contentValues, "cell_lac", cellLac);
        AppUtils.putInteger(contentValues, "cell_psc", cellPsc);
        AppUtils.putInteger(contentValues, "cell_rssi", cellRssi);
        AppUtils.putInteger(contentValues, "cell_mcc", cellMcc);
        AppUtils.putInteger(contentValues, "cell_mnc", cellMnc);
        AppUtils.putLong(contentValues, "location_id", locationId);

        return contentValues;
    }

    /**
     * Emits only cell id, lac, mcc, mnc and rssi, the last under the key signalStrength; psc,
     * localId and locationId are left out. A JSONException from any put makes the whole result
     * null rather than a partial object, and the context is not used.
     */
    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            AppUtils.putJsonInteger(jsonObject, "cellId", cellId);
            AppUtils.putJsonInteger(jsonObject, "lac", cellLac);
            AppUtils.putJsonInteger(jsonObject, "mcc", cellMcc);
            AppUtils.putJsonInteger(jsonObject, "mnc", cellMnc);
            AppUtils.putJsonInteger(jsonObject, "signalStrength", cellRssi);
        } catch (JSONException ignore) {
            return null;
        }
        return jsonObject;

    }


    /**
     * Reads by fixed column position: 0 _id, 1 cell id, 2 lac, 3 psc, 4 rssi, 5 mcc, 6 mnc, 7
     * location id, the same order in which toContentValues lists its keys. The cursor must already
     * sit on a row, and each NULL column gives a null field.
     */
    public void readFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        cellId = cursor.isNull(1) ? null : cursor.getInt(1);
        cellLac = cursor.isNull(2) ? null : cursor.getInt(2);
        cellPsc = cursor.isNull(3) ? null : cursor.getInt(3);
        cellMcc = cursor.isNull(5) ? null : cursor.getInt(5);
        cellMnc = cursor.isNull(6) ? null : cursor.getInt(6);
        cellRssi = cursor.isNull(4) ? null : cursor.getInt(4);
        locationId = cursor.isNull(7) ? null : cursor.getLong(7);
    }

    public void setCellId(Integer cellId) {
        this.cellId = cellId;
    }

    public void setCellLac(Integer cellLac) {
        this.cellLac = cellLac;
    }

    public void setCellPsc(Integer cellPsc) {
        this.cellPsc = cellPsc;
    }

    public void setCellRssi(Integer cellRssi) {
        this.cellRssi = cellRssi;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    @Override
    public String toString() {
        return "NeighboringCellInfoDto [localId=" + localId + ", cellId=" + cellId + ", cellLac=" + cellLac + ", cellPsc=" + cellPsc + ", cellMcc=" + cellMcc + ", cellMnc=" + cellMnc + ", cellRssi=" + cellRssi + ", locationId=" + locationId + "]";
    }

    /**
     * Alias of setCellLac; setPsc and setSignalStrength below likewise write cellPsc and cellRssi,
     * so either setter name reaches the same field.
     */
    public void setLac(Integer lac) {
        this.cellLac = lac;
    }

    public void setPsc(Integer psc) {
        this.cellPsc = psc;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.cellRssi = signalStrength;
    }
}
