/*
 * Represents one message carried over MQTT. It holds transport settings (qos, retained,
 * duplicate), addressing (source, destination and their display names), the payload, media
 * attachment details, and flags for upload, acknowledgement, reading and deletion. toContentValues
 * and populateFromCursor move it to and from a local database row: the first works by column name
 * and the second by fixed column position, so both must be kept in step with the table. toJson
 * builds a smaller JSON object under different key names. fillOutgoing prepares a new outbound
 * message from a template plus the employee id stored in settings, and the alias setters further
 * down fill the same fields under other names.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.SettingsStore;

public class MqttMessageDto implements Serializable{

    private Long id;
    private Integer type;
    private String source;
    private String destination;
    private String payload;
    /**
     * qos, retained, duplicate and status are primitive ints, and timeStamp and fileSize are
     * primitive longs. They default to 0 and never hold null, and populateFromCursor turns null
     * columns for them into 0.
     */
    private int qos;
    private int retained;
    private int duplicate;
    private long timeStamp;
    private int status;
    /**
     * true marks a message still pending upload. fillOutgoing sets it to true, and setUploaded
     * stores the inverse of its argument.
     */
    private Boolean dirty;
    /**
     * Also set through setKey. It is stored in the senderkey column but is not included in toJson.
     */
    private Long senderKey;
    private String mimeType;
    private String localMediaPath;
    private Integer transferPercentage;
    private long fileSize;
    private Boolean acknowledgementNeeded;
    private String sourceName;
    private String destinationName;
    private Boolean isGroupMsg;
    private Long ackKey;
    private Boolean read;
    private Long createdTime;
    /**
     * Read back from a cursor only when the cursor has enough columns, and otherwise left null.
     */
    private Boolean outgoing;
    private Boolean deleted;

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsGroupMsg(Boolean isGroupMsg) {
        this.isGroupMsg = isGroupMsg;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setRetained(int retained) {
        this.retained = retained;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setSenderKey(Long senderKey) {
        this.senderKey = senderKey;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTransferPercentage(Integer transferPercentage) {
        this.transferPercentage = transferPercentage;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getAcknowledgementNeeded() {
        return acknowledgementNeeded;
    }

    /**
     * The id goes under _id, and only when it is set. Most other columns follow the field names,
     * with these exceptions: timeStamp goes to mtimeStamp, senderKey to senderkey and
     * acknowledgementNeeded to acknoledge_needed. Primitive fields are always written because they
     * cannot be null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (id != null) {
            values.put("_id", id);
        }
        // The order of puts has no effect on ContentValues, and it does not match the column
        // positions populateFromCursor expects.
        AppUtils.putString(values, "payload", payload);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putString(values, "source", source);
        AppUtils.putString(values, "destination", destination);
        AppUtils.putInteger(values, "qos", qos);
        AppUtils.putInteger(values, "retained", retained);
        AppUtils.putInteger(values, "duplicate", duplicate);
        AppUtils.putLong(values, "mtimeStamp", timeStamp);
        AppUtils.putInteger(values, "status", status);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putLong(values, "senderkey", senderKey);
        AppUtils.putString(values, "mime_type", mimeType);
        AppUtils.putString(values, "local_media_path", localMediaPath);
        AppUtils.putInteger(values, "transfer_percentage", transferPercentage);
        AppUtils.putLong(values, "file_size", fileSize);
        AppUtils.putBoolean(values, "acknoledge_needed", acknowledgementNeeded);
        AppUtils.putString(values, "source_name", sourceName);
        AppUtils.putString(values, "destination_name", destinationName);
        AppUtils.putBoolean(values, "is_group_msg", isGroupMsg);
        AppUtils.putLong(values, "ack_key", ackKey);
        AppUtils.putBoolean(values, "read", read);
        AppUtils.putLong(values, "created_time", createdTime);
        AppUtils.putBoolean(values, "outgoing", outgoing);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getId() {
        return id;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Renames fields for the JSON form: source becomes sender, payload becomes message and id
     * becomes key. Destination, media details, status and read state are not included. Any
     * JSONException returns null instead of a partly filled object, so callers must handle null.
     */
    public JSONObject toJson(Context context) {
        JSONObject payloadJson = new JSONObject();
        try {
            AppUtils.putJsonInteger(payloadJson, "type", type);
            AppUtils.putJsonString(payloadJson, "sender", source);
            AppUtils.putJsonString(payloadJson, "message", payload);
            AppUtils.putJsonLong(payloadJson, "key", id);
            AppUtils.putJsonBoolean(payloadJson, "ack", acknowledgementNeeded);
            AppUtils.putJsonLong(payloadJson, "ack_key", ackKey);
            AppUtils.putJsonString(payloadJson, "sourceName", sourceName);
            AppUtils.putJsonString(payloadJson, "destinationName", destinationName);
            AppUtils.putJsonLong(payloadJson, "timeStamp", timeStamp);
            AppUtils.putJsonBoolean(payloadJson, "isGroupMsg", isGroupMsg);
        } catch (JSONException e) {
            return null;
        }
        return payloadJson;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public String getPayload() {
        return payload;
    }

    public int getQos() {
        return qos;
    }

    public int getRetained() {
        return retained;
    }

    public String getSourceName() {
        return sourceName;
    }

    public Long getSenderKey() {
        return senderKey;
    }

    public String getSource() {
        return source;
    }

    public Integer getTransferPercentage() {
        return transferPercentage;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Reads by position, so the cursor must list its columns in this order: id, type, source,
     * destination, payload, qos, retained, duplicate, timestamp, status, dirty, sender key, mime
     * type, media path, transfer percentage, file size, acknowledgement flag, source name,
     * destination name, group flag, ack key, read and created time, optionally followed by
     * outgoing and deleted.
     */
    public void populateFromCursor(Cursor cursor, Context context) {

        id = cursor.isNull(0)?null:cursor.getLong(0);
        payload = cursor.getString(4);
        type = cursor.isNull(1)?null:cursor.getInt(1);
        source = cursor.getString(2);
        destination = cursor.getString(3);
        qos = cursor.isNull(5)?0:cursor.getInt(5);
        retained = cursor.isNull(6)?0:cursor.getInt(6);
        duplicate = cursor.isNull(7)?0:cursor.getInt(7);
        timeStamp = cursor.isNull(8)?0:cursor.getLong(8);
        status = cursor.isNull(9)?0:cursor.getInt(9);
        // Booleans are read as text and parsed with Boolean.parseBoolean, so only a stored "true"
        // (in any case) gives true; any other text, "1" included, gives false.
        dirty = cursor.isNull(10)?null:Boolean.parseBoolean(cursor.getString(10));
        senderKey = cursor.isNull(11)?null:cursor.getLong(11);
        mimeType = cursor.getString(12);
        localMediaPath = cursor.getString(13);
        // No null check here, so a null percentage becomes 0. fileSize is read as a long, to
        // match the long column it is stored in.
        transferPercentage = cursor.getInt(14);
        fileSize = cursor.getLong(15);
        acknowledgementNeeded = cursor.isNull(16)?null:Boolean.parseBoolean(cursor.getString(16));
        sourceName = cursor.getString(17);
        destinationName = cursor.getString(18);
        // isGroupMsg and read fall back to false for a null column, whereas dirty,
        // acknowledgementNeeded, outgoing and deleted stay null.
        isGroupMsg = cursor.isNull(19)?false:Boolean.parseBoolean(cursor.getString(19));
        ackKey = cursor.isNull(20)?null:cursor.getLong(20);
        read = cursor.isNull(21)?false:Boolean.parseBoolean(cursor.getString(21));
        createdTime = cursor.isNull(22)?null:cursor.getLong(22);
        // The column-count checks let a cursor with only 23 or 24 columns be read without error;
        // the missing flags are then left null.
        outgoing = cursor.getColumnCount() > 23 && !cursor.isNull(23) ? Boolean.parseBoolean(cursor.getString(23)) : null;
        deleted = cursor.getColumnCount() > 24 && !cursor.isNull(24) ? Boolean.parseBoolean(cursor.getString(24)) : null;

    }

    public void setAckKey(Long ackKey) {
        this.ackKey = ackKey;
    }

    public void setAcknowledgementNeeded(Boolean acknowledgementNeeded) {
        this.acknowledgementNeeded = acknowledgementNeeded;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    // Builds an outgoing message from the current employee to the given contact.
    public void fillOutgoing(MqttMessageDto inputMsg, Long contactId,Boolean isGroupMsg,  Context context) {
        // Long.parseLong throws NumberFormatException when the stored employeeId is null or not
        // numeric, so settings must hold a numeric employee id before this is called. The full
        // name is looked up once and stored as sourceName.
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        String senderEmployeeId = settingsStore.getString("employeeId");
        String senderFullName = employeeDao.getFullNameByEmpId(Long.parseLong(senderEmployeeId));

        this.payload = inputMsg.getPayload();
        // String.valueOf turns a null contactId into the text "null".
        this.destination = String.valueOf(contactId);
        this.source = senderEmployeeId;
        this.retained = inputMsg.getRetained();
        this.qos = inputMsg.getQos();

        this.type = inputMsg.getType();
        // timeStamp and createdTime take separate clock readings and can differ slightly.
        this.timeStamp = System.currentTimeMillis();
        // A new outbound message starts pending upload, with status 0, already read and with no
        // acknowledgement requested. The id, senderKey, ackKey, destinationName, outgoing and
        // deleted fields keep whatever this object already held.
        this.dirty = true;
        this.sourceName = senderFullName;
        this.status = 0;
        this.read = true;
        this.isGroupMsg = isGroupMsg;
        this.acknowledgementNeeded = false;
        this.localMediaPath = inputMsg.getLocalMediaPath();
        this.mimeType = inputMsg.getMimeType();
        this.fileSize = inputMsg.getFileSize();
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * outgoing and deleted are not included in this text.
     */
    @Override
    public String toString() {
        return "MqttMessageDto [id=" + id + ", type=" + type + ", source=" + source + ", destination=" + destination
                + ", payLoad=" + payload + ", qos=" + qos + ", retained=" + retained + ", duplicate=" + duplicate
                + ", timeStamp=" + timeStamp + ", status=" + status + ", dirty=" + dirty + ", senderkey=" + senderKey
                + ", mimeType=" + mimeType + ", localMediaPath=" + localMediaPath + ", transferPercentage="
                + transferPercentage + ", fileSize=" + fileSize + ", acknowledgementNeeded=" + acknowledgementNeeded
                + ", sourceName=" + sourceName + ", destinationName=" + destinationName + ", isGroupMsg=" + isGroupMsg
                + ", ackKey=" + ackKey + ", read=" + read + ", createdTime=" + createdTime + "]";
    }

    /**
     * Alias accessors from here on reach the same fields under other names: getLocalId returns id,
     * getContentType returns mimeType and setMediaSize sets fileSize.
     */
    public Long getLocalId() {
        return id;
    }

    public String getContentType() {
        return mimeType;
    }

    public void setMediaSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /** A media message carries the server's media id as its payload. */
    public String getMediaId() {
        return payload;
    }

    public void setMediaId(String mediaId) {
        this.payload = mediaId;
    }

    /** An uploaded message is no longer pending; null leaves the outcome open. */
    public void setUploaded(Boolean uploaded) {
        this.dirty = uploaded == null ? null : !uploaded;
    }

    /**
     * setMessage, getSender, setSender and setTopic work directly on payload, source and
     * destination.
     */
    public void setMessage(String payload) {
        this.payload = payload;
    }

    public String getSender() {
        return source;
    }

    public void setSender(String source) {
        this.source = source;
    }

    public void setTopic(String destination) {
        this.destination = destination;
    }

    /** A group message is sent to its group's topic, the group id. */
    public String getGroupId() {
        return destination;
    }

    public void setGroupMsg(Boolean isGroupMsg) {
        this.isGroupMsg = isGroupMsg;
    }

    /**
     * Inverted: passing true for one-to-one stores isGroupMsg as false.
     */
    public void setOneToOne(boolean oneToOne) {
        this.isGroupMsg = !oneToOne;
    }

    /**
     * Fills senderKey, not id or ackKey.
     */
    public void setKey(Long senderKey) {
        this.senderKey = senderKey;
    }

    /** Read status 0 marks a message as read. */
    public void setReadStatus(int readStatus) {
        this.read = readStatus == 0;
    }

    public void setReceivingStatus(int status) {
        this.status = status;
    }

    /**
     * Stored as createdTime, the value written to the created_time column.
     */
    public void setReceivedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Stored in transferPercentage, which is written to the transfer_percentage column.
     */
    public void setAttachmentDownloadStatus(int transferPercentage) {
        this.transferPercentage = transferPercentage;
    }

    /**
     * Both setters take a primitive boolean, so after either call the field is never null.
     */
    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
