/*
 * Reads one response frame from the reader's input stream on its own thread and hands it to a
 * handler through the single Message given at construction. run reads a 4-byte header, works out
 * the payload length from it, optionally reads a 4-byte extended length, then reads the payload in
 * chunks and sends a Frame as message.obj. A non-zero first header byte ends the read early with a
 * one-byte frame, and stream end or an unexpected exception sends message.what set to
 * ConnectionHandler.ERROR. cancel sets a flag that every read loop checks.
 */
package app.card.transport;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 A thread that reads inputstream and returns data obj to message
 **/
public class InputReaderThread extends Thread {
    private final InputStream inputStream;
    private Message message;
    /**
     * Volatile so that cancel, called from another thread, is seen by the read loops in run.
     */
    private volatile boolean stopped = false;

    public InputReaderThread(InputStream inputStream, Message message){
        this.inputStream= inputStream;
        this.message = message;

    }

    /**
     * Reads four bytes ending at offset, with arr[offset] as the lowest byte and arr[offset-3] as
     * the highest, so offset must be at least 3. For bytes {0x00, 0x00, 0x01, 0x02} and offset 3
     * the result is 0x0102 = 258.
     */
    public int readBigEndianInt(byte[] arr, int offset)
    {
        int result=0;
        for (int i=0; i<4; i++)
            result+=(arr[offset-i] & 0xff) <<(8*i);
        return result;
    }
    protected void cancel(){
        stopped= true;
    }

    /**
     * Sends the Message at most once: each error path sends and returns, and a frame is sent only
     * when the computed length is above zero, so a zero-length response ends the thread with
     * nothing sent.
     */
    public void run(){
          byte[] header = new byte[4];
        int receivedDescLength = 0;
        while(!stopped && receivedDescLength < 4 ) {
        try{
            int read = inputStream.read(header, receivedDescLength, header.length - receivedDescLength);

            // Checked after every read, even a partial one; a non-zero first byte ends the read at
            // once with a frame holding that byte as command, sub-command 0 and a single zero data
            // byte.
            if(header[0]!=0) {
                Frame frame = Frame.create(header[0], (byte)0, new byte[1]);
                try {
                    message.obj = frame;
                    message.sendToTarget();
                } catch(Exception e)        {
                    e.printStackTrace();
                }
                return;
            }
            if (read != -1) {
                receivedDescLength += read;
            } else {
                /* The stream ended before the header arrived. The device may have disconnected.*/
                try{
                    message.what = ConnectionHandler.ERROR;
                    message.sendToTarget();
                }catch (Exception e1) {}
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            // Errors whose message contains "Try again" are retried. Other errors are reported as
            // what=101. An exception without a message is reported as well.
            if(e.getMessage() != null && e.getMessage().contains("Try again")){
            }
            else{
                          /* There was an unexpected error. The device may have disconnected.*/
                try{
                    message.what = ConnectionHandler.ERROR;
                    message.sendToTarget();
                }catch (Exception e1) {}
                return;
            }
        }
        }
                     // Length is little-endian in bytes 2 and 3: header[2]=0x10 and header[3]=0x01
                     // give 0x0110 = 272.
                     int length = ((header[3]&0xFF)<<8) + (header[2]&0xFF) ;
                       // these response types carry two extra bytes after the data
                       switch(header[1]&0xFF)
                       {
                                case 0:
                                 case 2:
                                 case 3:
                                 case 16:
                                 case 21:
                                 case 24:
                                 case 53:
                                 case 55:
                                 case 65:
                                 case 108:
                                 case 109:
                                 case 110:
                                 case 111:
                                 case 125:
                                 case 126:
                                 case 127:
                                 case 243: {
                                     length += 2;
                                 }
                       }
                        // Both length bytes 0xFF mark an extended length in the next four bytes,
                        // which replaces the value computed above, including any 2 added for the
                        // listed types.
                        if(header[3]== (byte)(0xFF) && header[2]== (byte)(0xFF)) {
                                   byte[] headerEx = new byte[4];
                            receivedDescLength = 0;
                            while(!stopped && receivedDescLength < 4 ) {
                                int read = 0;
                                try{
                                    read = inputStream.read(headerEx, receivedDescLength, 4 - receivedDescLength);
                                    if (read != -1) {
                                        receivedDescLength += read;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    if(e.getMessage() != null && e.getMessage().contains("Try again")){
                                    }
                                    else{

                                        try{
                                            message.what = ConnectionHandler.ERROR;
                                            message.sendToTarget();
                                        }catch (Exception e1) {}
                                        return;
                                    }
                                }
                                // A read that returns nothing waits 50 ms before trying again
                                // instead of spinning.
                                if(read==0) {
                                    try {
                                        sleep(50);
                                    }
                                    catch (InterruptedException x) {
                                    }
                                }
                            }
                            // Offset 3 makes headerEx[0] the highest byte, so the extended length
                            // is big-endian, unlike the two-byte length in the header.
                            length = readBigEndianInt(headerEx,3);
                        }

                        if(length > 0 ) {
                            receivedDescLength = 0;
                            // the buffer grows with the bytes actually received instead of the announced length
                            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 4096));
                            byte[] chunk = new byte[Math.min(length, 4096)];
                            while(!stopped && receivedDescLength < length)        {
                                int read = 0;
                                try{
                                    // Never asks for more than the bytes still owed, so bytes
                                    // after this frame stay in the stream.
                                    read = inputStream.read(chunk, 0, Math.min(chunk.length, length - receivedDescLength));
                                    if (read != -1) {
                                        receivedDescLength += read;
                                        received.write(chunk, 0, read);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    if(e.getMessage() != null && e.getMessage().contains("Try again")){

                                    }
                                    else{
                                                                /* There was an unexpected error. The device may have disconnected.*/
                                        try{
                                            message.what = ConnectionHandler.ERROR;
                                            message.sendToTarget();
                                        }catch (Exception e1) {}
                                        return;
                                    }
                                }
                                if(read==0) {
                                    try {
                                        sleep(10);
                                    }
                                    catch (InterruptedException x) {
                                    }
                                }
                            }
                            // If cancel ends the loop early, the bytes received so far are still
                            // sent as the frame data.
                            byte[] data = received.toByteArray();
                            Frame frame = Frame.create(header[0], header[1], data);
                            try {
                                message.obj = frame;
                                message.sendToTarget();
                            } catch(Exception e)        {
                                e.printStackTrace();
                            }


                        }

        // Reached after every path that does not return early, including when nothing was sent.
        System.out.println("Out of Thread");

    }

}
