package app.card.transport;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs a stream connection to the card reader on the main thread: the connect, reader and writer
 * threads report back by message, and each report is turned into a call on the listener.
 * Messages: what=1 the connect thread finished, what=2 the reader thread has a frame, what=101 a
 * thread failed; a write reports with the what its caller chose.
 */
public abstract class ConnectionHandler extends Handler
{
    /** Sent by the connect thread once it finished. */
    protected static final int CONNECTED = 1;
    /** Sent by the reader thread with a received frame. */
    protected static final int FRAME_RECEIVED = 2;
    /** Set by any thread that failed. */
    protected static final int ERROR = 101;

    /** Listener told about connection changes and received frames. */
    private final ConnectionListener listener;

    /** Received data is framed; the reader thread decodes those frames. */
    private final boolean useEncoding;

    /** Thread that connects; once connected it holds the streams. */
    protected StreamConnectionThread connectThread;

    /** Thread reading the next frame, null when none is being read. */
    private InputReaderThread readerThread;

    private boolean connected=false;

    /**
     * Constructor
     * @param listener listener of connection events
     * @param useEncoding received data is framed and decoded into frames
     */
    protected ConnectionHandler(final ConnectionListener listener, boolean useEncoding)
    {
        super(Looper.getMainLooper());
        this.listener=listener;
        this.useEncoding=useEncoding;
    }

    /**
     * Starts a connect thread that sends its message when it has finished.
     */
    public abstract void startConnecting();

    public void open()
    {
        startConnecting();
    }

    /**
     * Stops reading and closes the streams; a connection that was up is reported as disconnected.
     */
    public void close()
    {
        stopReading();
        if (connectThread!=null)
        {
            connectThread.closeStreams();
            connectThread=null;
        }
        if (connected)
        {
            connected=false;
            listener.onDisconnected();
        }
    }

    /**
     * Writes the data on a writer thread, which reports with the given what, or 101 if the write
     * failed. Nothing is written before the connection is up.
     */
    public void write(byte[] data, int what)
    {
        if (!connected || connectThread==null)
        {
            return;
        }
        new OutputWriterThread(connectThread.getOutputStream(), Frame.create((byte)0, (byte)0, data), obtainMessage(what)).start();
    }

    private void startReading()
    {
        if (useEncoding && connectThread!=null)
        {
            readerThread=new InputReaderThread(connectThread.getInputStream(), obtainMessage(FRAME_RECEIVED));
            readerThread.start();
        }
    }

    private void stopReading()
    {
        if (readerThread!=null)
        {
            readerThread.cancel();
            readerThread=null;
        }
    }

    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            case CONNECTED:
                connected=true;
                listener.onConnected();
                startReading();
                break;
            case FRAME_RECEIVED:
                // Each reader thread reads one frame, so the next one is started once it is handed on.
                readerThread=null;
                listener.onFrameReceived((Frame) message.obj);
                if (connected)
                {
                    startReading();
                }
                break;
            case ERROR:
                if (connected)
                {
                    close();
                }
                else
                {
                    listener.onError(ERROR);
                }
                break;
            default:
                break;
        }
    }
}
