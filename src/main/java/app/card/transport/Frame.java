/*
 * Holds one frame exchanged with the card reader: a command byte, a sub-command byte and a data
 * payload whose size is kept in length. The constructor copies the given data, and a null array
 * becomes an empty payload with length 0.
 */
package app.card.transport;

/**
 * Represents frame being send/received to/from card reader.
 */

public class Frame
{
    /**
     * Command code.
     */
    public byte command;
    public byte subCommand;
    /**
     * Data length.
     */
    public int length;
    /**
     * Data buffer.
     */
    public byte[] data;

    public Frame(byte command, byte subCommand, byte[] data)
    {
        this.command=command;
        this.subCommand=subCommand;
        if (data!=null)
        {
            this.length = data.length;
            this.data = new byte[this.length];
            System.arraycopy(data, 0, this.data, 0, this.length);
        }
        else
        {
            this.length = 0;
            this.data = new byte[this.length];
        }
    }

    protected static Frame create(byte command, byte subCommand, byte[] data)
    {
        return new Frame(command,subCommand,data);
    }

    protected static byte[] toBytes(Frame frame)
    {
            // Returns only the payload, without command or sub-command; a length larger than
            // data.length makes arraycopy throw.
            byte[] _data = new byte[frame.length];
            System.arraycopy(frame.data, 0, _data, 0, frame.length);
            return _data;
    }



}
