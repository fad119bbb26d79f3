package app.card.transport;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base thread that holds the input and output streams of a connection.
 */
public abstract class StreamConnectionThread extends Thread
{
    /**
     * Input stream.
     */
    protected InputStream inputStream;

    /**
     * Output stream.
     */
    protected OutputStream outputStream;

    /**
     * Message sent to the handler with the result.
     */
    protected Message message;

    /**
     * Subclasses fill in inputStream and outputStream. Both stay null until that happens.
     */
    protected StreamConnectionThread(Message message)
    {
        this.message=message;
    }

    /**
     * Closes input and output streams if possible.
     *
     */
    public boolean closeStreams()
    {
        boolean result=true;
        try
        {
            if (inputStream!=null)
            {
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            result=false;
        }
        try
        {
            if (outputStream!=null)
            {
                outputStream.close();
            }
        }
        catch (IOException e)
        {
            result=false;
        }
        inputStream=null;
        outputStream=null;
        return result;
    }

    public InputStream getInputStream(){
        return inputStream;
    }

    public OutputStream getOutputStream(){
        return outputStream;
    }


}
