/*
 * Reads and deletes queued SIM card change messages in sim_card_change_messages through
 * DatabaseManager's shared database, with both methods synchronized on the singleton.
 * getUnprocessedMessages returns messages whose status column holds the text "false", oldest _id
 * first, and delete removes one message by its id.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SimChangeMessage;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class SimCardChangeDao {

    private static SimCardChangeDao instance;

    private Context context;

    private SimCardChangeDao(Context context) {
        this.context = context;
    }

    public static SimCardChangeDao getInstance(Context context) {
        if (instance == null) {
            instance = new SimCardChangeDao(context);
        }
        return instance;
    }

    public synchronized void delete(SimChangeMessage simChangeMessage) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // The id is turned into text by concatenation, so a null id becomes "null" and matches no
        // row.
        String[] whereArgs = new String[]{"" + simChangeMessage.getId()};
        db.delete("sim_card_change_messages", "_id = ?", whereArgs);
    }

    public synchronized List<SimChangeMessage> getUnprocessedMessages() {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        Cursor cursor = null;
        List<SimChangeMessage> simChangeMessages = new ArrayList<SimChangeMessage>();
        try {
            // "" + false is the string "false", so only rows that store status as that text match.
            cursor = db.query("sim_card_change_messages", EffortProvider.SimCardChangeMessages.ALL_COLUMNS, "status = ?",
                    new String[]{"" + false},
                    null, null, "_id");
            // The empty list created above is replaced by one sized to the cursor. With no rows,
            // the empty list is returned, never null.
            if (cursor.getCount() > 0) {
                simChangeMessages = new ArrayList<SimChangeMessage>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                SimChangeMessage simChangeMessage = new SimChangeMessage();
                simChangeMessage.readFromCursor(cursor);
                simChangeMessages.add(simChangeMessage);
            }
            return simChangeMessages;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
