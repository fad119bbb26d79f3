/*
 * Declares the callbacks through which card, fingerprint, passport, printer, firmware, battery and
 * connection events reach one object; none has a default body, so an implementing class must
 * define all 54 methods, even those it ignores.
 */
package app.card;

/**
 * Events of the Bluetooth card reader and printer, reported by FingerprintCardReader on the main
 * thread as it decodes the device's responses.
 */
public interface ConnectionListener {
    /**
     * Text callbacks (onError, onMessage, onResponse) pass a String, while callbacks that deliver
     * device data pass it as a byte array.
     */
    void onError(String message);
    void onMessage(String message);
    /**
     * The int status comes through as given; this interface sets no range or meaning for it.
     */
    void onFingerprintScannerConnected(int status);
    void onConnected();
    void onStatusReceived();
    void onConnectionFailed();
    void onDataReceived(byte[] data);
    void onCardDataRead(byte[] data);
    void onTemplateRead(byte[] data);
    void onDeviceSerialNumberRead(byte[] deviceSerialNumber);
    void onFirmwareUpdateStarted();
    void onFirmwareUpdateCompleted();
    void onPassportDataRead(byte[] passportData);
    void onFingerprintCaptured(byte[] finger);
    void onSerialNumberReadFailed();
    void onKeyPressed();
    void onBufferEmpty();
    void onBufferFull();
    void onCommandRejected();
    void onOverheated();
    void onCoverClosed();
    void onCoverOpened();
    void onResponse(String response);
    void onCardReadFailed();
    void onCardSwiped();
    void onCardRemoved();
    void onSwipeFailed();
    void onFingerPlaced();
    void onEnrollFailed();
    void onFingerRemoved();
    void onCardInserted();
    void onEnrollCompleted();
    void onMatchFailed();
    void onMatchSucceeded();
    void onCaptureStarted();
    void onCaptureFailed();
    void onPrintFailed();
    void onPaperOut();
    void onFirmwareUpdateFailed();
    void onPowerOn();
    void onOperationCancelled();
    void onTimeout();
    void onPrintCompleted();
    void onReset();
    void onPowerOff();
    void onPassportReadFailed();
    /**
     * Like onProgress, the value arrives as a plain int with no range fixed here.
     */
    void onBatteryLevel(int level);
    void onProgress(int progress);
    void onDeviceReady();
    void onLowBattery();
    void onCommandAccepted();
    void onDeviceBusy();
    void onConnectionLost();
    void onDisconnected();
}
