/*
 * Writes one frame's data bytes, without command or sub-command, to the output stream on its own
 * thread, then sends the given Message.
 */
package app.card.transport;

import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;

/**
 *A thread that writes the frame to output stream
 **/
public class OutputWriterThread extends Thread {

    private Frame frame;
    private OutputStream outputStream;
    private Message message;

    public OutputWriterThread(OutputStream outputStream, Frame frame,Message message){
        this.frame = frame;
        this.outputStream= outputStream;
        this.message = message;
    }

    public void run(){

        try {
            outputStream.write(Frame.toBytes(frame));
            }
        catch (IOException e){

            // The Message is sent either way; only an IOException changes what to
            // ConnectionHandler.ERROR.
            message.what  =ConnectionHandler.ERROR;
        }
        message.sendToTarget();
    }
}
