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

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.util.Date;

/**
 * List of employees or contacts for chat, driven by a cursor. The "employeechat" argument decides
 * whether the second line shows a message preview or the identifier.
 */
public class EmployeeChatFragment extends Fragment implements View.OnClickListener{
    private EmployeesChatActivity activity;
    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private MqttMessagesDao mqttMessagesDao;
    private String emptyMessage;
    private TextView emptyView;
    private Context appContext;
    private Long employeeId;
    private SettingsStore prefs;

    public static EmployeeChatFragment newInstance(boolean employeechat, String emptyMessage){
        Bundle args = new Bundle();
        args.putBoolean("employeechat",employeechat);
        EmployeeChatFragment fragment = new EmployeeChatFragment();
        // emptyMessage is a plain field and not an argument, so it is lost if the system recreates
        // the fragment.
        fragment.emptyMessage = emptyMessage;
        fragment.setArguments(args);
        return fragment;
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(emptyMessage);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (EmployeesChatActivity) getActivity();
        appContext = activity.getApplicationContext();
        View rootView = inflater.inflate(R.layout.fragment_employees_chat, container, false);
        prefs = SettingsStore.getInstance(appContext);
        mqttMessagesDao = MqttMessagesDao.getInstance(appContext);
        // Zero means no employee id is stored, and is passed as the "0" sender in message lookups.
        employeeId = prefs.getLongOr("employeeId",0L);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, 1));
        emptyView = (TextView)rootView.findViewById(android.R.id.empty);
        adapter = new ChatAdapter();
        recyclerView.setAdapter(adapter);

        // The results of these two reads are discarded.
        prefs.getBoolean("startWorkMandatoryForActivities", false);
        prefs.getBoolean("working", false);
        return rootView;
    }

    public boolean isEmployeeChat(){
        return getArguments().getBoolean("employeechat", false);
    }

    /**
     * Cursors that arrive before onCreateView are dropped and are not closed here.
     */
    public void setCursor(Cursor cursor) {
        if (adapter == null) {
            return;
        }
        adapter.changeCursor(cursor);
    }

    private class ChatAdapter extends RecyclerView.Adapter<EmployeeViewHolder>{
        private Cursor cursor;

        public ChatAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        /**
         * The adapter owns its cursors: the old one is closed only after the new one is in place
         * and the list has been told to refresh. Close failures are ignored.
         */
        public void changeCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            setEmptyVisible(this.cursor == null || this.cursor.getCount() == 0);
            if(oldCursor != null){
                try {
                    oldCursor.close();
                } catch (Throwable t) {
                }
            }
        }

        @Override
        public void onBindViewHolder(EmployeeViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            if (!cursor.isClosed() && cursor.moveToPosition(position)) {
                holder.bind(cursor);
            }
        }

        @Override
        public EmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).
                    inflate(R.layout.list_item_employee_chat, parent, false);
            return new EmployeeViewHolder(itemView);
        }
    }


    private class EmployeeViewHolder extends RecyclerView.ViewHolder{

        private TextView nameView;
        private TextView idView;
        private TextView timeView;
        private TextView badgeView;
        private LinearLayout itemLayout;

        public EmployeeViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.employeeNameTextView);
            idView = (TextView) v.findViewById(R.id.employeeIdTextView);
            timeView = (TextView) v.findViewById(R.id.timedTextView);
            badgeView = (TextView) v.findViewById(R.id.badgeCount);
            TextView phoneNumberView = (TextView)v.findViewById(R.id.extraInfoTextView);
            itemLayout = (LinearLayout)v.findViewById(R.id.itemLayout);
            // The fragment handles every row click, using the row id stored in the tag.
            itemLayout.setOnClickListener(EmployeeChatFragment.this);
        }

        public void bind(Cursor cursor) {

            if(cursor == null){
                return;
            }

            if (itemLayout != null){
                // Column 0 is the row id, column 1 the identifier, and columns 2 and 3 the first
                // and last name.
                itemLayout.setTag(cursor.getLong(0));
            }

            if(nameView != null){
                String empName = cursor.getString(2) + " " + cursor.getString(3);
                nameView.setText(empName);
                nameView.setTextColor(Color.BLACK);
            }
            if(idView != null){
                String identifier = cursor.getString(1);
                if(isEmployeeChat()){
                    String lastMessage = mqttMessagesDao.getLastMessagePreview(identifier, true,employeeId + "");
                    idView.setText(TextUtils.isEmpty(lastMessage)?"":lastMessage.trim());
                }else{
                    idView.setText(identifier);
                }
                idView.setTextColor(Color.GRAY);
            }
            if (badgeView != null){
                // The badge and time lookups read column 1 as a long, while the preview reads it
                // as a string.
                Long identifier = cursor.getLong(1);
                int unread = mqttMessagesDao.getUnreadCountFor(identifier, false);
                if(unread > 0){
                    badgeView.setVisibility(View.VISIBLE);
                }else{
                    badgeView.setVisibility(View.INVISIBLE);
                }

                // The count is set even when the badge is hidden, so a recycled row never shows a
                // stale number.
                badgeView.setText(unread +"");
            }
            if(timeView != null){
                Long senderLong = cursor.getLong(1);
                Long sendingTime = mqttMessagesDao.getLastMessageTime(senderLong+ "",true, employeeId+ "");
                int unread = mqttMessagesDao.getUnreadCountFor(senderLong, false);
                if (sendingTime != null){
                    timeView.setVisibility(View.VISIBLE);
                    String dateStr = AppUtils.formatDate(new Date(sendingTime));
                    timeView.setText(dateStr);
                    if(unread > 0){
                        timeView.setTextColor(getResources().getColor(R.color.green_color_chat));
                    }else{
                        timeView.setTextColor(getResources().getColor(R.color.black));
                    }
                }else{
                    timeView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getTag() == null){
            return;
        }
        Long rowid = (Long) v.getTag();
        Intent intent = new Intent(activity, EmployeeChatActivity.class);
        Long employeeId = EmployeeDao.getInstance(appContext).getEmpIdByRowId(rowid);
        // The forward action is used once: clearing it stops later taps from forwarding the same
        // messages again.
        if(activity.getIntent().getAction() !=null && EmployeesChatActivity.forwardExtraKey.equalsIgnoreCase(activity.getIntent().getAction()) && activity.getIntent().hasExtra(EmployeesChatActivity.forwardIdsExtraKey)){
            activity.getIntent().setAction(null);
            AppUtils.forwardMessages(employeeId, activity.getIntent().getStringExtra(EmployeesChatActivity.forwardIdsExtraKey), false, appContext);
        }
        int activeTab = isEmployeeChat()?EmployeesChatActivity.employeesTab:EmployeesChatActivity.contactsTab;
        intent.putExtra("_id", employeeId);
        intent.putExtra("activeTab",activeTab);
        startActivity(intent);
    }
}
