/*
 * Lists chat groups from a cursor handed in through swapCursor, showing each group's name, last
 * message preview, unread count and last message time. Cursor columns give the local id, remote id
 * and name, while the preview, counts and time come from MqttMessagesDao queries run during
 * binding. Tapping a row opens EmployeeChatActivity for the group's remote id. When the host was
 * started with the forward action, the pending messages are forwarded to that group first. The
 * host must be an EmployeesChatActivity.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.util.Date;

public class EmployeesGroupChatFragment extends Fragment implements View.OnClickListener {

    private EmployeesChatActivity activity;

    private android.content.Context appContext;
    private SettingsStore preferences;
    private Long employeeId;
    private MqttMessagesDao mqttMessagesDao;
    private ChatGroupDao chatGroupDao;
    private RecyclerView recyclerView;
    private GroupsAdapter groupsAdapter;

    private TextView emptyTextView;

    /**
     * Sets the fixed "No groups available" text each time the list is empty.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText("No groups available");
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public EmployeesGroupChatFragment() {
    }

    public static EmployeesGroupChatFragment newInstance() {
        Bundle args = new Bundle();
        EmployeesGroupChatFragment fragment = new EmployeesGroupChatFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (EmployeesChatActivity) getActivity();
        appContext = activity.getApplicationContext();

        View view = inflater.inflate(R.layout.fragment_employees_group_chat, container, false);
        preferences = SettingsStore.getInstance(appContext);
        chatGroupDao = ChatGroupDao.getInstance(appContext);
        // Falls back to 0 when no employee id is stored; the value is passed to the DAO as a
        // decimal string.
        employeeId = preferences.getLongOr("employeeId", 0L);
        mqttMessagesDao = MqttMessagesDao.getInstance(appContext);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, 1);
        recyclerView.addItemDecoration(dividerItemDecoration);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);

        groupsAdapter = new GroupsAdapter();
        recyclerView.setAdapter(groupsAdapter);
        return view;
    }

    /**
     * A cursor arriving before onCreateView created the adapter is dropped, not kept for later.
     */
    public void swapCursor(Cursor cursor) {
        if (groupsAdapter == null) {
            return;
        }
        groupsAdapter.swapCursor(cursor);
    }

    @Override
    public void onClick(View v) {
        // The tag is the local group id set in setupItem; views without one are ignored.
        if (v.getTag() == null) {
            return;
        }
        Long _id = (Long) v.getTag();

        Intent i = new Intent(activity, EmployeeChatActivity.class);
        // The row tag holds the local id; the chat screen and forwarding both use the remote id.
        Long remoteId = chatGroupDao.getRemoteIdByLocalId(_id);
        i.setAction(EmployeeChatActivity.chatType);

        String action = activity.getIntent().getAction();
        // The action is compared case-insensitively. It is cleared before forwarding, so the
        // messages go to one group only, even if another row is tapped later.
        if (action != null && EmployeesChatActivity.forwardExtraKey.equalsIgnoreCase(action) ) {
            if (activity.getIntent().hasExtra(EmployeesChatActivity.forwardIdsExtraKey)) {
                activity.getIntent().setAction(null);
                AppUtils.forwardMessages(remoteId, activity.getIntent().getStringExtra(EmployeesChatActivity.forwardIdsExtraKey), true, appContext);
            }
        }

        // The "_id" extra carries the remote id, not the local id from the tag.
        i.putExtra("_id", remoteId);
        i.putExtra("activeTab", 1);
        startActivity(i);
    }

    private class GroupsAdapter extends RecyclerView.Adapter<GroupViewHolder> {

        private Cursor cursor;

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.list_item_employee_group_chat, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            // Skipped when the cursor is closed or the position is out of range, so the holder
            // keeps its old contents.
            if (!cursor.isClosed() && cursor.moveToPosition(position)) {
                holder.bind(cursor);
            }
        }

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        /**
         * Closes the previous cursor after the new one is in place; close errors are ignored.
         */
        public void swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            setEmptyVisible(this.cursor == null || this.cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable t) {

                }
            }
        }

    }
    private class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTextView;
        private TextView employeeIdTextView;
        private TextView badgeCountTextView;
        private TextView timeTextView;

        private LinearLayout itemLayout;
        /**
         * Expects column 0 as the local id, column 1 as the group's remote id (read both as text
         * and as a number) and column 2 as the name. Each view is null-checked before use.
         */
        private void setupItem(Cursor cursor) {
            if (itemLayout != null) {
                itemLayout.setTag(cursor.getLong(0));
            }

            if (nameTextView != null) {
                String groupName = cursor.getString(2);
                nameTextView.setText(groupName);
                nameTextView.setTextColor(Color.BLACK);
            }
            if (employeeIdTextView != null) {

                String groupId = cursor.getString(1);
                // The preview is trimmed, and a missing or empty preview shows as blank.
                String lastMessagePreview = mqttMessagesDao.getLastMessagePreview(groupId,false,""+employeeId);
                employeeIdTextView.setText(TextUtils.isEmpty(lastMessagePreview) ? "" : lastMessagePreview.trim());
                employeeIdTextView.setTextColor(Color.GRAY);
            }
            if (badgeCountTextView != null) {
                Long remoteId = cursor.getLong(1);
                // INVISIBLE keeps the badge's space in the row, and the count text is set even
                // when it is 0.
                int unreadMessageCount = mqttMessagesDao.getUnreadCountFor(remoteId, true);
                if (unreadMessageCount > 0) {
                    badgeCountTextView.setVisibility(View.VISIBLE);
                } else {
                    badgeCountTextView.setVisibility(View.INVISIBLE);
                }
                badgeCountTextView.setText("" + unreadMessageCount);
            }
            if (timeTextView != null) {
                // The unread count is queried again here so the time turns green when unread
                // messages exist, black otherwise.
                Long remoteId = cursor.getLong(1);
                Long lastMessageTime = mqttMessagesDao.getLastMessageTime(remoteId+"",false, ""+employeeId);
                int unreadMessageCount = mqttMessagesDao.getUnreadCountFor(remoteId, true);
                // A null time means no message was found, so the time view is hidden instead of
                // showing a date.
                if (lastMessageTime != null) {
                    timeTextView.setVisibility(View.VISIBLE);
                    String timeVal = Utils.formatChatTime(new Date(lastMessageTime) );
                    timeTextView.setText(timeVal);
                    if (unreadMessageCount > 0) {
                        timeTextView.setTextColor(getResources().getColor(R.color.green_color_chat));
                    } else {
                        timeTextView.setTextColor(getResources().getColor(R.color.black));
                    }
                } else {
                    timeTextView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public GroupViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.employeeNameTextView);
            employeeIdTextView = (TextView) itemView.findViewById(R.id.employeeIdTextView);
            timeTextView = (TextView) itemView.findViewById(R.id.timedTextView);
            badgeCountTextView = (TextView) itemView.findViewById(R.id.badgeCount);
            TextView extraInfoTextView = (TextView) itemView.findViewById(R.id.extraInfoTextView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.itemLayout);
            // The fragment handles row clicks and reads the group id from the layout's tag.
            itemLayout.setOnClickListener(EmployeesGroupChatFragment.this);
        }

        public void bind(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            setupItem(cursor);
        }

    }
}
