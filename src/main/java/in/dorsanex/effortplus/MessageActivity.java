/*
 * One message from the company ("_id"; from a notification, the latest message), marked read
 * once shown.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.ViewGroup;

import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.model.Message2;
import in.dorsanex.siemens.R;

public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageDao messageDao = MessageDao.getInstance(getApplicationContext());
        // 0 means no "_id" extra was given, and the latest message is shown instead.
        long messageId = getIntent().getLongExtra("_id", 0L);
        Message2 message = messageId != 0L ? messageDao.getById(messageId) : messageDao.getLatestMessage();
        setContentView(R.layout.activity_message);
        showToolbar("Message");
        // With no message the screen stays empty, and nothing is marked read.
        if (message == null) {
            return;
        }
        ViewGroup details = findViewById(R.id.detailsLayout);
        addDetailRow(details, "Message", message.getText());
        // Passes null when the message has no remote creation time.
        addDetailRow(details, "Received", message.getRemoteCreationTime() == null ? null
                : AppUtils.getDateTimeFormat(getApplicationContext()).format(message.getRemoteCreationTime()));
        // Uses the message's own local id, because the extra may have been 0.
        messageDao.setRead(message.getLocalId(), true);
    }
}
