/*
 * Single-method callback that is fired when a refresh is requested.
 */
package in.dorsanex.effortplus.interfaces;

public interface RefreshListener {
    void onRefresh();

}
