/*
 * Callback interface that delivers one true-or-false result to its caller.
 */
package in.dorsanex.effortplus;

public interface BooleanCallback {

    public void onResult(boolean result);
}
