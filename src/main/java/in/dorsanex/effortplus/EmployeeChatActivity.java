/*
 * The chat with one employee, or with a group when the action is chatType. "_id" is the
 * employee's or group's server id. The conversation is read from the stored MQTT messages, marked
 * read when shown and read again when a message arrives (the "test" broadcast). A sent message is
 * stored as an outgoing message and published to the partner's topic.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.MqttMessageDto;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;
import mqtt.MqttConnectionManager;

public class EmployeeChatActivity extends BaseActivity {

    /** The action that opens a group chat. */
    public static final String chatType = "groupChat";
    /** The view id that rows of the phone number pickers share. */
    public static int counter;

    private long partnerId;
    private boolean isGroup;
    private String employeeId;
    private SimpleCursorAdapter adapter;
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getStringExtra("message"))) {
                showMessages();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        partnerId = getIntent().getLongExtra("_id", 0L);
        isGroup = chatType.equals(getIntent().getAction());
        employeeId = SettingsStore.getInstance(getApplicationContext()).getString("employeeId");
        setContentView(R.layout.activity_employee_chat);
        showToolbar(isGroup ? ChatGroupDao.getInstance(getApplicationContext()).getChatGroupName(partnerId)
                : EmployeeDao.getInstance(getApplicationContext()).getFullNameByEmpId(partnerId));
        if (isGroup) {
            // a tap on the group's title shows its members
            findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(EmployeeChatActivity.this, GroupMembersActivity.class).putExtra("topic", partnerId));
                }
            });
        }

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"source_name", "payload"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ((ListView) findViewById(R.id.chatMessagesListView)).setAdapter(adapter);
        final EditText messageText = findViewById(R.id.chatMessageEditText);
        findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageText.getText().toString().trim();
                if (!text.isEmpty()) {
                    send(text);
                    messageText.setText("");
                }
            }
        });
        showMessages();
    }

    private void send(String text) {
        MqttMessageDto input = new MqttMessageDto();
        input.setPayload(text);
        input.setType(0);
        MqttMessageDto message = new MqttMessageDto();
        message.fillOutgoing(input, partnerId, isGroup, getApplicationContext());
        MqttMessagesDao dao = MqttMessagesDao.getInstance(getApplicationContext());
        dao.save(message);
        // its row id is its key on both ends: the receiver stores it once, its acknowledgement finds it
        message.setAckKey(message.getId());
        dao.updateAckKey(message.getId(), message.getId());
        MqttConnectionManager.getInstance(getApplicationContext())
                .publishMessage(message, message.getDestination(), getApplicationContext());
        showMessages();
    }

    private void showMessages() {
        String partner = String.valueOf(partnerId);
        // A group's conversation is every message sent to the group; a person's is the messages
        // between the two of them outside groups.
        String where = isGroup ? "destination = ? AND is_group_msg = 'true'"
                : "((source = ? AND destination = ?) OR (source = ? AND destination = ?)) AND (is_group_msg IS NULL OR is_group_msg != 'true')";
        String[] args = isGroup ? new String[]{partner} : new String[]{partner, employeeId, employeeId, partner};
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().query("mqtt_messages",
                EffortProvider.MqttMessages.ALL_COLUMNS, where, args, null, null, "created_time");
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
        MqttMessagesDao.getInstance(getApplicationContext()).markAsRead(partnerId, true, isGroup);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.setChatScreenVisible(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("test"));
        showMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.setChatScreenVisible(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
