package in.dorsanex.effortplus;

/**
 * Target of the network-provider updates that LocationCaptureServiceForForm requests for form
 * captures (request code 2). A class of its own so that its PendingIntent differs from
 * GpsReceiver's and each can be removed alone; the fix is handed on as GpsReceiver does.
 */
public class NetworkReceiver extends GpsReceiver {
}
