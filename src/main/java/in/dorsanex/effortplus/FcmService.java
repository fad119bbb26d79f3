/*
 * Subclasses Firebase's instance ID service without overriding anything.
 */
package in.dorsanex.effortplus;

public class FcmService extends com.google.firebase.iid.FirebaseInstanceIdService {
}
