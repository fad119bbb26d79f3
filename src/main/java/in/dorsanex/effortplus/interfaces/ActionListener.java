/*
 * Callback that receives a chosen action as a plain string.
 */
package in.dorsanex.effortplus.interfaces;

public interface ActionListener {
    void onActionSelected(String action);
}
