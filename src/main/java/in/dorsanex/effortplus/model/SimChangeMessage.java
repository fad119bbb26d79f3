/*
 * Holds one queued text message (receiver, body and send status) read from a database row;
 * readFromCursor must run before the getters return anything but null.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

public class SimChangeMessage implements Serializable {
    private Long id;

    private String receiverNumber;

    private String messageBody;

    private String sentStatus;

    /**
     * Reads columns by position: 0 id, 1 receiver, 2 body, 3 status. Only the id is checked for
     * NULL, and sentStatus is visible only through toString.
     */
    public void readFromCursor(Cursor cursor) {
        this.id = cursor.isNull(0) ? null : cursor.getLong(0);
        this.receiverNumber = cursor.getString(1);
        this.messageBody = cursor.getString(2);
        this.sentStatus = cursor.getString(3);
    }

    public Long getId() {
        return id;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public String getReceiverNumber() {
        return receiverNumber;
    }

    @Override
    public String toString() {
        return "SimChangeMessage [id=" + id + ", receiverNumber=" + receiverNumber + ", messageBody=" + messageBody + ", sentStatus=" + sentStatus + "]";
    }
}
