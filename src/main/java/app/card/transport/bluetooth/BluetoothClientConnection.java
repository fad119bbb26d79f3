package app.card.transport.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

import app.card.transport.ConnectionListener;

/**
 * Handles bluetooth RFCOMM connection initiated by this peer.
 */
public class BluetoothClientConnection extends RfcommConnection
{
    /** Device to which to connect.*/
    private final BluetoothDevice device;

    /**
     * Constructor
     * @param listener connection listener
     * @param useEncoding use frames encoding
     * @param device device which to connect to.
     */
    public BluetoothClientConnection(final ConnectionListener listener,boolean useEncoding,BluetoothDevice device)
    {
        super(listener,useEncoding);
       this.device=device;
    }

    /**
     * The message uses what=1. The thread sends it itself, unchanged on success or with what=101
     * on failure.
     */
    @Override
    public void startConnecting()
    {
        // Each call starts a new connect thread and replaces connectThread.
        Message msg=obtainMessage(1);
        connectThread =new InsecureBluetoothConnectThread(device,msg);
        connectThread.start();
    }
}
