package app.card.transport.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import app.card.transport.ConnectionHandler;
import app.card.transport.ConnectionListener;

import java.io.IOException;
import java.util.UUID;

/**
 * Abstract class that handles Bluetooth RFCOMM connection.
 */
public abstract class RfcommConnection extends ConnectionHandler{



    /**
     * Serial Port Profile UUID used for the RFCOMM socket.
     */
    protected static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Constructor
     * @param listener Reference to listener,responsible for reacting to connection status changes.
     */
    public RfcommConnection(final ConnectionListener listener, boolean useEncoding) {
        // useEncoding is passed straight to ConnectionHandler.
        super(listener,useEncoding);
    }

    /**
     * Opens the device's serial-port socket and connects it.
     */
    public static BluetoothSocket openSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        try {
            socket.connect();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // The connect failure is the one reported.
            }
            throw e;
        }
        return socket;
    }

    /**
     * Adds nothing to ConnectionHandler's handling of messages.
     */
    @Override
    public void handleMessage(Message message){
        super.handleMessage(message);
    }
}
