/*
 * Declares one no-argument callback, onRefresh, for implementers to run.
 */
package in.dorsanex.effortplus;

public interface RefreshCallback {
    void onRefresh();
}
