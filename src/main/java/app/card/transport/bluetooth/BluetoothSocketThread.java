package app.card.transport.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import app.card.transport.StreamConnectionThread;

import java.io.IOException;

/**
 * Abstract class which is used in threads that connect to or accept bluetooth socket connection
 */
public abstract class BluetoothSocketThread extends StreamConnectionThread
{
    /** Bluetooth socket reference */
    protected BluetoothSocket socket;

    /**
     * Constructor
     */
    protected BluetoothSocketThread(Message msg)
    {
       super(msg);
    }

    /**
     * Connects or accepts connection
     */
    protected abstract void connect();

    /**
     * Attempts to get input and output streams from socket.
     *
     */
    private boolean connectStreams()
    {
        // A failed connect leaves the socket null.
        if (socket==null)
        {
            return false;
        }
        try
        {
            inputStream=socket.getInputStream();
            outputStream=socket.getOutputStream();
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Closes streams and bluetooth socket if possible.
     *
     */
    public boolean closeStreams()
    {
        // Streams are closed before the socket, and the socket is closed even if closing a stream
        // failed.
        boolean result=super.closeStreams();
        if (socket!=null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                result=false;
            }
        }
        return result;
    }

    /**
     * Calls connect once. When the socket and its streams are available sends the message to the handler,
     * otherwise sends a disconnect message.
     */
    public void run()
    {
        Log.i("BluetoothConnection","start connecting");
        connect();
        if (socket==null)
        {
            Log.e("BluetoothConnection", "Failed to connect");
            message.what = 101;
            message.sendToTarget();
            return;
        }
        if (!connectStreams())
        {
            Log.e("BluetoothConnection", "Failed to connect");
            message.what = 101;
            message.sendToTarget();
            return;
        }
        message.sendToTarget();
    }
}
