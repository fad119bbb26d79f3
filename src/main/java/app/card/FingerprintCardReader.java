/*
 * Drives a Bluetooth reader: it opens an RFCOMM connection, sends binary frames to the device and
 * turns each received frame into calls on a ConnectionListener. Incoming frames reach
 * dispatchResponse through the inner ChannelListener. A non-zero command byte maps straight to one
 * callback; otherwise the subcommand byte selects a handler. Those handlers check a table-driven
 * two-byte checksum, parse magnetic-stripe text into the shared log string, or advance a card file
 * state machine held in cardState, where each reply triggers the next card command. connect must
 * run first, because it sets the listener and channel that every other method uses.
 */
package app.card;

import android.bluetooth.BluetoothDevice;

import app.card.transport.Frame;
import app.card.transport.bluetooth.BluetoothClientConnection;
import app.card.transport.bluetooth.RfcommConnection;

public class FingerprintCardReader {
    /**
     * Default value for readerId, which is placed in byte 2 of the card command frames.
     */
    private static final byte READER_ID = 1;

    // ── State machine & data ──────────────────────────────────
    private CardState cardState = CardState.Card_Idle;
    /**
     * Set to 3 by ChannelListener.onConnected and to 0 by onDisconnected; this class only writes
     * it and never reads it.
     */
    public int connectionState;
    /**
     * Last value from toSignalLevel, kept in the range 1..5.
     */
    int signalLevel;

    /**
     * Together with readPending, chooses the branch taken after a select fails, and whether a
     * successful EF select leads to a write or a read; with both false the chain stops in
     * Select_EF and no callback is made.
     */
    private boolean writePending  = false;
    private boolean readPending   = false;
    private int  readerId   = READER_ID;
    /**
     * Used twice: as the last byte of the read command in sendCardRead, and as the file size
     * passed to sendCreateEf.
     */
    private int  dataOffset = 0;
    /**
     * Compared with the subcommand only in dispatchResponse's default branch, to accept a
     * checksummed serial-number frame.
     */
    private byte expectedCmd;
    /**
     * Bytes that sendCardWrite sends once the EF select returns 0x9000; pendingRecord supplies the
     * EF id byte for select and create.
     */
    private byte[] pendingData;
    private byte   pendingRecord;

    /**
     * Assigned only by connect; callbacks made before that would hit a null reference.
     */
    private ConnectionListener listener;
    private RfcommConnection   channel;

    // ── Lookup tables ─────────────────────────────────────────
    private int[] crcHighTable;
    /**
     * Both tables are indexed by the same byte in computeChecksum (0..255), so each needs an entry
     * for every byte value.
     */
    private int[] crcLowTable;

    /**
     * Text built by parseMagneticTrack through appendLog and passed to onResponse after a 0x18
     * frame.
     */
    String log;

    public FingerprintCardReader() {
        // Gives the next high register byte for each index in computeChecksum.
        this.crcHighTable = new int[]{
                0, 33, 66, 99, 132, 165, 198, 231, 8, 41, 74, 107, 140, 173, 206,
                239, 49, 16, 115, 82, 181, 148, 247, 214, 57, 24, 123, 90, 189, 156,
                255, 222, 98, 67, 32, 1, 230, 199, 164, 133, 106, 75, 40, 9, 238,
                207, 172, 141, 83, 114, 17, 48, 215, 246, 149, 180, 91, 122, 25, 56,
                223, 254, 157, 188, 196, 229, 134, 167, 64, 97, 2, 35, 204, 237, 142,
                175, 72, 105, 10, 43, 245, 212, 183, 150, 113, 80, 51, 18, 253, 220,
                191, 158, 121, 88, 59, 26, 166, 135, 228, 197, 34, 3, 96, 65, 174,
                143, 236, 205, 42, 11, 104, 73, 151, 182, 213, 244, 19, 50, 81, 112,
                159, 190, 221, 252, 27, 58, 89, 120, 136, 169, 202, 235, 12, 45, 78,
                111, 128, 161, 194, 227, 4, 37, 70, 103, 185, 152, 251, 218, 61, 28,
                127, 94, 177, 144, 243, 210, 53, 20, 119, 86, 234, 203, 168, 137, 110,
                79, 44, 13, 226, 195, 160, 129, 102, 71, 36, 5, 219, 250, 153, 184,
                95, 126, 29, 60, 211, 242, 145, 176, 87, 118, 21, 52, 76, 109, 14,
                47, 200, 233, 138, 171, 68, 101, 6, 39, 192, 225, 130, 163, 125, 92,
                63, 30, 249, 216, 187, 154, 117, 84, 55, 22, 241, 208, 179, 146, 46,
                15, 108, 77, 170, 139, 232, 201, 38, 7, 100, 69, 162, 131, 224, 193,
                31, 62, 93, 124, 155, 186, 217, 248, 23, 54, 85, 116, 147, 178, 209, 240
        };
        // XORed with the previous high byte to form the next low register byte.
        this.crcLowTable = new int[]{
                0, 16, 32, 48, 64, 80, 96, 112, 129, 145, 161, 177, 193, 209, 225,
                241, 18, 2, 50, 34, 82, 66, 114, 98, 147, 131, 179, 163, 211, 195,
                243, 227, 36, 52, 4, 20, 100, 116, 68, 84, 165, 181, 133, 149, 229,
                245, 197, 213, 54, 38, 22, 6, 118, 102, 86, 70, 183, 167, 151, 135,
                247, 231, 215, 199, 72, 88, 104, 120, 8, 24, 40, 56, 201, 217, 233,
                249, 137, 153, 169, 185, 90, 74, 122, 106, 26, 10, 58, 42, 219, 203,
                251, 235, 155, 139, 187, 171, 108, 124, 76, 92, 44, 60, 12, 28, 237,
                253, 205, 221, 173, 189, 141, 157, 126, 110, 94, 78, 62, 46, 30, 14,
                255, 239, 223, 207, 191, 175, 159, 143, 145, 129, 177, 161, 209, 193,
                241, 225, 16, 0, 48, 32, 80, 64, 112, 96, 131, 147, 163, 179, 195,
                211, 227, 243, 2, 18, 34, 50, 66, 82, 98, 114, 181, 165, 149, 133,
                245, 229, 213, 197, 52, 36, 20, 4, 116, 100, 84, 68, 167, 183, 135,
                151, 231, 247, 199, 215, 38, 54, 6, 22, 102, 118, 70, 86, 217, 201,
                249, 233, 153, 137, 185, 169, 88, 72, 120, 104, 24, 8, 56, 40, 203,
                219, 235, 251, 139, 155, 171, 187, 74, 90, 106, 122, 10, 26, 42, 58,
                253, 237, 221, 205, 189, 173, 157, 141, 124, 108, 92, 76, 60, 44, 28,
                12, 239, 255, 207, 223, 175, 191, 143, 159, 110, 126, 78, 94, 46, 62, 14, 30
        };
        this.readerId = READER_ID;
        this.log = "";
        this.dataOffset = 0;
        this.writePending = false;
        this.readPending  = false;
    }

    // ── Response Handler ──────────────────────────────────────

    private void dispatchResponse(byte cmd, byte subCmd, byte[] data) {
        // Plain commands (non-zero command byte)
        if ((cmd & 0xFF) != 0) {
            // Masked to 0..255 so cases above 0x7F, such as 0xC3, can match the signed byte;
            // unknown codes match nothing and are dropped, and the return below keeps them out of
            // the subcommand switch.
            switch (cmd & 0xFF) {

                // Always reports 0 here, while the 0x4C subcommand path passes data[1] as the
                // value.
                case 0x01: listener.onFingerprintScannerConnected(0);               break;
                case 0x02: listener.onCommandAccepted();                 break;
                // Both 0x10 here and 0x4D below hand the whole data array to
                // onFingerprintCaptured.
                case 0x10: listener.onFingerprintCaptured(data);            break;
                case 0x16: listener.onCardReadFailed();                 break;
                case 0x17: listener.onPrintFailed();                     break;
                case 0x18: listener.onDeviceReady();                         break;
                case 0x19: listener.onConnectionFailed();                       break;
                case 0x1A: listener.onDeviceBusy();             break;
                case 0x22: listener.onCaptureStarted();              break;
                case 0x23: listener.onBufferEmpty();              break;
                case 0x41: listener.onCardSwiped();                        break;
                case 0x42: listener.onCardRemoved();                        break;
                case 0x48: listener.onKeyPressed();                        break;
                case 0x4A: listener.onPowerOff();                      break;
                case 0x4B: listener.onEnrollCompleted();               break;
                case 0x4D: listener.onFingerprintCaptured(data);            break;
                case 0x50: listener.onMatchSucceeded();                  break;
                case 0x60: listener.onPowerOn();            break;
                case 0x80: listener.onReset();              break;
                case 0xC3: listener.onCardInserted();                break;
                case 0xC7: listener.onPrintCompleted();                        break;
                case 0xD1: listener.onOperationCancelled();                      break;
                case 0xDE: listener.onFingerRemoved();             break;
                case 0xE4: listener.onFirmwareUpdateStarted();                        break;
                case 0xE5: listener.onFirmwareUpdateCompleted();                        break;
                case 0xEA: listener.onTimeout();                      break;
                case 0xEC: listener.onCoverOpened();                        break;
                case 0xED: listener.onCoverClosed();                        break;
                case 0xF1: listener.onBufferFull();                 break;
                case 0xF4: listener.onPaperOut();                        break;
                case 0xF5: listener.onOverheated();                        break;
                case 0xF9: listener.onStatusReceived();        break;
                case 0xFA: listener.onConnectionLost();                break;
                case 0xFE: listener.onFirmwareUpdateFailed();        break;
                case 0xFF: listener.onCommandRejected();               break;
            }
            return;
        }

        // Data-packet commands (subcommand byte)
        switch (subCmd & 0xFF) {

            // data[0] must exist; values outside 0..8 fall through without a callback.
            case 0x01:  // finger status
                switch (data[0]) {
                    case 0: listener.onFingerPlaced();               break;
                    case 1: listener.onEnrollFailed();               break;
                    case 2: listener.onMatchFailed();               break;
                    case 3: listener.onCaptureFailed();               break;
                    case 4: listener.onSwipeFailed();               break;
                    case 5: listener.onLowBattery();               break;
                    case 6: listener.onError("Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition."); break;
                    case 7: listener.onPassportReadFailed();               break;
                    case 8: listener.onMessage("Finger acquisition competed with success.Acquiring Data..."); break;
                }
                break;

            // data[0] is passed as a signed byte, so a raw value above 127 arrives negative.
            case 0x04: listener.onProgress(data[0]);                   break;
            case 0x08: listener.onTemplateRead(data);                 break;

            case 0x15: {
                // Card payload: 2-byte little-endian length, data, 2-byte checksum
                byte[] calculated = computeChecksum(data, data.length - 2);
                boolean checksumOk = (calculated[0] == data[data.length - 2])
                        & (calculated[1] == data[data.length - 1]);

                // Length is little-endian: data[0]=0x05, data[1]=0x00 gives 5. The bound leaves
                // room for the 2 length bytes and 2 checksum bytes, so a 10-byte array can hold at
                // most 6 payload bytes; a larger length or a bad checksum is reported as
                // onSerialNumberReadFailed.
                int payloadLen = ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
                if (checksumOk && payloadLen <= data.length - 4) {
                    byte[] payload = new byte[payloadLen];
                    for (int i = 0; i < payloadLen; i++) {
                        // The payload starts right after the two length bytes.
                        payload[i] = data[i + 2];
                    }
                    listener.onCardDataRead(payload);
                } else {
                    listener.onSerialNumberReadFailed();
                }
                break;
            }

            case 0x18: {
                // Magnetic stripe track data
                int checksumHi = data.length - 2;
                int checksumLo = data.length - 1;
                byte[] checksum = computeChecksum(data, checksumHi);
                boolean checksumOk = (checksum[0] == data[checksumHi]) && (checksum[1] == data[checksumLo]);

                if (checksumOk) {
                    // Cleared first so onResponse gets only the tracks parsed from this frame,
                    // since parseMagneticTrack only appends.
                    log = "";
                    parseMagneticTrack(data);
                    listener.onResponse(log);
                } else {
                    listener.onSerialNumberReadFailed();
                }
                break;
            }

            case 0x2E: {  // card APDU response (SW status in first two bytes)
                // Status word read big-endian from the first two bytes: 0x90, 0x00 gives 0x9000,
                // which every branch below treats as success.
                int rapduStatus = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);

                // Each state either ends the exchange (back to Card_Idle plus a callback) or sends
                // the next command and moves to the state that awaits its reply.
                switch (cardState) {
                    case Card_Read:
                        // In this state the first byte is reused as the payload length and must be
                        // below data.length so that bytes 1..len exist; for example {3, a, b, c}
                        // yields {a, b, c}.
                        if (rapduStatus > 0 && (data[0] & 0xFF) < data.length) {
                            // Payload length in the first byte, payload follows it
                            int payloadLen = data[0] & 0xFF;
                            byte[] payload = new byte[payloadLen];
                            for (int i = 1; i <= payloadLen; i++) {
                                payload[i - 1] = data[i];
                            }
                            cardState = CardState.Card_Idle;
                            listener.onCardDataRead(payload);
                        } else {
                            cardState = CardState.Card_Idle;
                            listener.onCardReadFailed();
                        }
                        break;

                    // A write ends here either way; only status 0x9000 is reported as success.
                    case Card_Write:
                        cardState = CardState.Card_Idle;
                        if (rapduStatus == 0x9000) {
                            listener.onEnrollCompleted();
                        } else {
                            listener.onConnectionFailed();
                        }
                        break;

                    // The state is not reset, so every later 0x2E reply keeps going to
                    // onPassportDataRead.
                    case Card_CPU_APDU:
                        listener.onPassportDataRead(data);
                        break;

                    // After the MF is created it is selected again, and that select chains on to
                    // the EF.
                    case Create_MF:
                        if (rapduStatus == 0x9000) {
                            cardState = CardState.Select_MF;
                            sendSelectMf(readerId);
                        } else {
                            cardState = CardState.Card_Idle;
                            listener.onBufferFull();
                        }
                        break;

                    // After the EF is created it is selected again; a 0x9000 reply to that select
                    // then starts the pending write.
                    case Create_EF:
                        if (rapduStatus == 0x9000) {
                            cardState = CardState.Select_EF;
                            sendSelectEf(readerId, pendingRecord);
                        } else {
                            cardState = CardState.Card_Idle;
                            listener.onBufferFull();
                        }
                        break;

                    // On success the pending flag chooses write or read; on failure a write first
                    // creates the EF (size from dataOffset), while a read just fails.
                    case Select_EF:
                        if (rapduStatus == 0x9000) {
                            if (writePending) {
                                cardState = CardState.Card_Write;
                                sendCardWrite(readerId, pendingData);
                            } else if (readPending) {
                                cardState = CardState.Card_Read;
                                sendCardRead();
                            }
                        } else {
                            if (writePending) {
                                cardState = CardState.Create_EF;
                                sendCreateEf(readerId, dataOffset, pendingRecord);
                            } else if (readPending) {
                                cardState = CardState.Card_Idle;
                                listener.onCardReadFailed();
                            }
                        }
                        break;

                    // A successful MF select moves on to the EF whichever flag is set; a failure
                    // creates the MF only for a write.
                    case Select_MF:
                        if (rapduStatus == 0x9000) {
                            cardState = CardState.Select_EF;
                            sendSelectEf(readerId, pendingRecord);
                        } else {
                            if (writePending) {
                                cardState = CardState.Create_MF;
                                sendCreateMf(readerId);
                            } else if (readPending) {
                                cardState = CardState.Card_Idle;
                                listener.onBufferFull();
                            }
                        }
                        break;
                }
                break;
            }

            case 0X40: {  // signal level frame
                byte raw = data[0];
                // Masked to 0..255 so a raw byte above 127 is not converted as a negative number.
                signalLevel = toSignalLevel(raw & 0xFF);
                listener.onBatteryLevel(signalLevel);
                break;
            }

            case 0x4C:  // generic status ack
                // data[0] picks the callback; case 1 also needs data[1], which is passed unsigned.
                switch (data[0]) {
                    case  1: listener.onFingerprintScannerConnected(data[1] & 0xFF); break;
                    case  2: listener.onCommandAccepted();               break;
                    case 34: listener.onCaptureStarted();            break;
                    case 35: listener.onBufferEmpty();            break;
                }
                break;

            case 0x4D: listener.onFingerprintCaptured(data);                break;
            case 0x4E: listener.onDataReceived(data);                          break;

            // Frames whose subcommand differs from expectedCmd are dropped without a callback.
            default:
                if (subCmd == expectedCmd) {
                    int checkLength = data.length - 2;
                    byte[] calculated = computeChecksum(data, checkLength);

                    boolean checksumOk = (calculated[0] == data[data.length - 2])
                            & (calculated[1] == data[data.length - 1]);

                    if (checksumOk) {
                        // The trimmed copy drops the two checksum bytes before it is handed on.
                        byte[] trimmed = new byte[data.length - 2];
                        System.arraycopy(data, 0, trimmed, 0, data.length - 2);
                        listener.onDeviceSerialNumberRead(trimmed);
                    } else {
                        listener.onSerialNumberReadFailed();
                    }
                }
                break;
        }
    }

    // ── Internal helpers ──────────────────────────────────────

    private void appendLog(String text) {
        // Appends to the shared log field; parseMagneticTrack builds its whole report this way.
        log = log + text;
    }

    /**
     * Inverts and scales the raw byte, then clamps the result: raw 0 gives 255/51=5, raw 102 gives
     * 153/51=3, raw 200 gives 55/51=1, and raw 255 gives 0, which is clamped to 1.
     */
    public int toSignalLevel(int raw) {
        int signal = (255 - raw) / 51;
        if (signal < 1) signal = 1;
        if (signal > 5) signal = 5;
        return signal;
    }

    // Table-driven 16-bit CRC, returned high byte first
    private byte[] computeChecksum(byte[] data, int length) {
        // crc holds the low register byte and highByte the high one, both starting at 0; a length
        // of 0 returns {0, 0}.
        int crc = 0;
        int highByte = 0;
        for (int i = 0; i < length; i++) {
            // The table index is the low register byte XOR the next input byte.
            int idx = (crc ^ (data[i] & 0xFF)) & 0xFF;
            crc = highByte ^ crcLowTable[idx];
            highByte = crcHighTable[idx];
        }
        // The high byte comes first, matching the order in which callers compare it with
        // data[len-2] and data[len-1].
        return new byte[]{ (byte) highByte, (byte) crc };
    }

    /**
     * Walks the bytes once, collecting characters into per-field strings; control bytes switch the
     * current track, '^' and '=' move between fields, and '?' appends the collected fields for the
     * current track to log and resets them.
     */
    private void parseMagneticTrack(byte[] data) {
        int fieldIndex = 0;          // character position inside the current field
        int trackNumber = 1;           // 1, 2, or 3
        byte fieldId = 0;           // which field we're currently reading

        String cardNumber = "", formatCode = "", holderName = "";
        String expYear = "", expMonth = "", discretionary = "", serviceCode = "";

        for (int i = 0; i < data.length; i++) {

            // Control bytes select the track
            if (data[i] < 0x20 || data[i] > 0x7E) {
                // Bytes are signed, so values of 0x80 and above count as control bytes here too;
                // only 1, 2 and 3 change the track, and the rest are skipped.
                switch (data[i]) {
                    case 0x03: trackNumber = 3; break;
                    case 0x02: trackNumber = 2; break;
                    case 0x01: trackNumber = 1; break;
                }
                continue;
            }

            // Accumulate field content (separator characters are not stored)
            if (fieldId == 0) {
                // Field 0: format code
                if (data[i] != '^' && data[i] != '=' && data[i] != '?' && data[i] != '/') {
                    // Only the first printable character is ever stored here, because fieldId
                    // advances right after it.
                    formatCode += (char) data[i];
                }
                fieldId++;
                fieldIndex = 0;
            } else if (fieldId == 1) {
                // The card number collects everything up to the next separator; '/' is not
                // excluded here.
                if (data[i] != '^' && data[i] != '=' && data[i] != '?') {
                    cardNumber += (char) data[i];
                    fieldIndex++;
                }
            } else if (fieldId == 2) {
                if (data[i] != '^' && data[i] != '=' && data[i] != '?' && data[i] != '/') {
                    holderName += (char) data[i];
                    fieldIndex++;
                }
            } else if (fieldId == 3 && data[i] != '^' && data[i] != '=' && data[i] != '?') {
                // Field 3 is split by position: "2512101xyz" gives year "25", month "12", service
                // code "101" and discretionary "xyz".
                if (fieldIndex < 2)      { expYear += (char) data[i]; fieldIndex++; }
                else if (fieldIndex < 4) { expMonth += (char) data[i]; fieldIndex++; }
                else if (fieldIndex < 7) { serviceCode += (char) data[i]; fieldIndex++; }
                else                     { discretionary += (char) data[i]; fieldIndex++; }
            }

            // The character has already been filtered out of every field above, so the sentinel
            // itself is never stored.
            if (data[i] == '?') {
                // End sentinel: report the finished track
                if (trackNumber == 1) {
                    appendLog("\nTrack 1 Data : ");
                    if (!formatCode.equals(""))     { appendLog("\nFormat Code : ");         appendLog(formatCode); }
                    if (!cardNumber.equals(""))     { appendLog("\nCard Number : ");          appendLog(cardNumber); }
                    if (!holderName.equals(""))     { appendLog("\nCard Holder's Name : ");   appendLog(holderName); }
                    if (!expMonth.equals(""))       { appendLog("\nValid Upto (MMYY) : ");    appendLog(expMonth); }
                    if (!expYear.equals(""))        { appendLog(" / ");                        appendLog(expYear); }
                    if (!serviceCode.equals(""))    { appendLog("\nService Code : ");         appendLog(serviceCode); }
                    if (!discretionary.equals(""))  { appendLog("\nDiscretionary Data : ");   appendLog(discretionary); }
                    // Reset so the next track starts with empty strings.
                    cardNumber = ""; formatCode = ""; holderName = "";
                    expYear = ""; expMonth = ""; discretionary = ""; serviceCode = "";
                } else if (trackNumber == 2) {
                    appendLog("\n\nTrack 2 Data : ");
                    if (!cardNumber.equals(""))     { appendLog("\nCard Number : ");          appendLog(cardNumber); }
                    if (!expMonth.equals(""))       { appendLog("\nValid Upto (MMYY) : ");    appendLog(expMonth); }
                    if (!expYear.equals(""))        { appendLog(" / ");                        appendLog(expYear); }
                    if (!serviceCode.equals(""))    { appendLog("\nService Code : ");         appendLog(serviceCode); }
                    if (!discretionary.equals(""))  { appendLog("\nDiscretionary Data : ");   appendLog(discretionary); }
                    cardNumber = ""; expYear = ""; expMonth = ""; discretionary = ""; serviceCode = "";
                } else if (trackNumber == 3) {
                    appendLog("\n\nTrack 3 Data : ");
                    if (!cardNumber.equals(""))     { appendLog("\nCard Number : ");          appendLog(cardNumber); }
                    if (!discretionary.equals(""))  { appendLog("\nDiscretionary Data : ");   appendLog(discretionary); }
                    cardNumber = ""; discretionary = "";
                }
                // Set to 1, not 0, so the first printable character of a later track goes to the
                // card number rather than the format code.
                fieldId = 1;
                fieldIndex = 0;
            } else if (data[i] == '^' || data[i] == '=') {
                // Field separator: advance field based on current track
                if (trackNumber == 1) {
                    // On track 1 each '^' moves on one field (number, then name, then expiry), and
                    // '=' is ignored.
                    if (data[i] == '^') { fieldId++; fieldIndex = 0; }
                } else if (trackNumber == 2) {
                    // On track 2, '=' jumps straight to field 3 at the year position.
                    if (data[i] == '=') { fieldId = 3; fieldIndex = 0; }
                } else if (trackNumber == 3) {
                    // On track 3, '=' jumps to field 3 with the index set to 7, so every later
                    // character goes to discretionary.
                    if (data[i] == '=') { fieldId = 3; fieldIndex = 7; }
                }
            }
        }
    }

    // ── Binary-Device Sending ────────────────────────────

    // Card commands
    private void sendCreateMf(int readerId) {
        // Unset bytes stay 0 from array creation. In every card frame, byte 3 counts the bytes
        // from index 5 onward (26 - 5 = 21 here) and byte 9 counts the bytes from index 10 onward
        // (16 here).
        byte[] frame = new byte[26];
        frame[0] = 0x1B; frame[1] = 0x2E;
        frame[2] = (byte) readerId; frame[3] = 21;
        frame[6] = (byte) 0xE0; frame[9] = 0x10;
        frame[10] = 0x62; frame[11] = 0x0E;
        frame[12] = (byte) 0x82; frame[13] = 0x01; frame[14] = 0x38;
        frame[15] = (byte) 0x83; frame[16] = 0x02; frame[17] = 0x3F;
        frame[19] = (byte) 0x84; frame[20] = 0x05;
        frame[21] = 0x4D; frame[22] = 0x45; frame[23] = 0x54;
        frame[24] = 0x53; frame[25] = 0x4C;
        this.channel.write(frame, 0);
    }

    private void sendSelectMf(int readerId) {
        // Byte 3 = 12 - 5 = 7 and byte 9 = 2, the two bytes at indices 10 and 11; byte 11 stays 0.
        byte[] frame = new byte[12];
        frame[0] = 0x1B; frame[1] = 0x2E;
        frame[2] = (byte) readerId; frame[3] = 7;
        frame[6] = (byte) 0xA4; frame[9] = 2;
        frame[10] = 0x3F;
        this.channel.write(frame, 0);
    }

    private void sendSelectEf(int readerId, int efId) {
        byte[] frame = new byte[12];
        frame[0] = 0x1B; frame[1] = 0x2E;
        frame[2] = (byte) readerId; frame[3] = 7;
        frame[6] = (byte) 0xA4; frame[9] = 2;
        // Only the low byte of efId is sent.
        frame[10] = 0x30; frame[11] = (byte) efId;
        this.channel.write(frame, 0);
    }

    private void sendCreateEf(int readerId, int fileSize, int efId) {
        byte[] frame = new byte[24];
        frame[0] = 0x1B; frame[1] = 0x2E; frame[2] = 0x01;
        frame[3] = 19; frame[6] = (byte) 0xE0;
        frame[9] = 0x0E; frame[10] = 0x62; frame[11] = 0x0C;
        frame[12] = (byte) 0x80; frame[13] = 0x02;
        // Only the low byte of fileSize is sent, and byte 14 stays 0; for example 300 becomes 44.
        frame[15] = (byte) fileSize;
        frame[16] = (byte) 0x82; frame[17] = 0x02;
        frame[18] = 0x01; frame[19] = 0x01;
        frame[20] = (byte) 0x83; frame[21] = 0x02;
        frame[22] = 0x30; frame[23] = (byte) efId;
        this.channel.write(frame, 0);
    }

    private void sendCardRead() {
        // Uses the readerId field, since this method takes no reader parameter.
        byte[] frame = new byte[10];
        frame[0] = 0x1B; frame[1] = 0x2E;
        frame[2] = (byte) readerId; frame[3] = 5;
        frame[4] = 0; frame[5] = 0;
        frame[6] = (byte) 0xB0; frame[7] = 0; frame[8] = 0;
        frame[9] = (byte) dataOffset;
        this.channel.write(frame, 0);
        // Set after the frame is written, so the reply is read as a Card_Read response.
        this.cardState = CardState.Card_Read;
    }

    private void sendCardWrite(int readerId, byte[] data) {
        int dataLen = data.length;
        // With 4 data bytes the frame is 15 bytes: bytes 3-4 hold 10 little-endian, byte 9 holds 5
        // and byte 10 holds 4, with the data from index 11.
        byte[] frame = new byte[11 + dataLen];
        frame[0] = 0x1B; frame[1] = 0x2E;
        frame[2] = (byte) readerId;
        frame[5] = 0; frame[6] = (byte) 0xD6;
        frame[7] = 0; frame[8] = 0;
        frame[9] = (byte) (dataLen + 1);
        frame[10] = (byte) dataLen;
        // The length is written little-endian across bytes 3 and 4, unlike the one-byte length in
        // the other card frames.
        frame[3] = (byte) (dataLen + 6);
        frame[4] = (byte) ((dataLen + 6) >> 8);
        for (int i = 0; i < data.length; i++) {
            frame[11 + i] = data[i];
        }
        this.channel.write(frame, 0);
        this.cardState = CardState.Card_Write;
    }

    public void requestStatus() {
        byte[] frame = {0x1B, 0x76};
        // Sent with 3 as the second write argument, where the card frames use 0 and feedLine uses
        // 4.
        this.channel.write(frame, 3);
    }

    public void feedLine() {
        byte[] frame = new byte[]{0x0D};
        this.channel.write(frame, 4);
    }

    /**
     * Passes the bytes through unchanged, with no framing and no change to cardState.
     */
    public void write(byte[] frame) {
        this.channel.write(frame, 0);
    }

    public void connect(BluetoothDevice device, ConnectionListener listener) {
        // Stored before the channel opens, so connection callbacks raised by open already have a
        // listener.
        this.listener = listener;
        // A new ChannelListener is built for each connection and routes frames back into this
        // reader.
        this.channel  = new BluetoothClientConnection(new ChannelListener(), true, device);
        this.channel.open();
    }

    public void disconnect() {
        // Requires an earlier connect; otherwise channel is null.
        this.channel.close();
    }

    // ── Transport layer listener ──────────────────────────────

    private class ChannelListener implements app.card.transport.ConnectionListener {

        private ChannelListener() {}

        @Override public void onFrameReceived(Frame frame) {
            // Passes the frame's command, subcommand and data unchanged; all interpretation
            // happens in dispatchResponse.
            dispatchResponse(frame.command, frame.subCommand, frame.data);
        }

        @Override public void onError(int errorCode) {}

        /**
         * Records the state before forwarding, so a listener that reads connectionState sees the
         * new value.
         */
        @Override public void onConnected()    { connectionState = 3; listener.onConnected(); }
        @Override public void onDisconnected() { connectionState = 0; listener.onDisconnected(); }
    }
}
