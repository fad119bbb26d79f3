/*
 * Callbacks for connection setup, loss, int-coded errors and each received Frame.
 */
package app.card.transport;

public interface ConnectionListener {
    public void onConnected();
    public void onDisconnected();
    public void onError(int message);
    void onFrameReceived(Frame frame);

}
