package app.card.transport.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * A thread that connects to remote device using bluetooth
 */
public class InsecureBluetoothConnectThread extends BluetoothSocketThread
{
    /** Device to connect to. */
    protected final BluetoothDevice device;

    /**
     * Constructor
     *
     * @param device device to connect to
     * @param message message sent when connecting has finished
     */
    public InsecureBluetoothConnectThread(BluetoothDevice device, Message message)
    {
        super(message);
        this.device = device;
    }

    /**
     * On failure socket is left null, which run() reports as what=101.
     */
    @Override
    protected void connect()
    {
        // an insecure socket is created first, then replaced by one bound to SERIAL_PORT_UUID
        try {
            // Looked up by reflection because createInsecureRfcommSocket is not public API. If the
            // method is missing, the catch below leaves the socket null.
            Method tmp=device.getClass().getMethod("createInsecureRfcommSocket",
                    new Class[] { int.class });
            socket = (BluetoothSocket)tmp.invoke(device,  1);
            // Replaces the insecure socket just made. The insecure socket is never connected or
            // closed.
            socket=device.createRfcommSocketToServiceRecord(RfcommConnection.SERIAL_PORT_UUID);
        } catch (Exception e) {

            socket = null;

            return;
        }
        boolean success=true;
        int totalRetries=0;
        // The first connect plus up to 5 retries makes 6 attempts in all, with no delay between
        // them. After the sixth failure the socket is set to null.
        while(true) {
            try {
                if(socket != null) {
                    socket.connect();

                }
                break;
            }
            catch (IOException e) {
                totalRetries++;
                if (totalRetries<=5){
                    continue;
                } else {
                    success = false;
                    break;
                }
            }
        }

        if (success==false) socket=null;
    }
}
