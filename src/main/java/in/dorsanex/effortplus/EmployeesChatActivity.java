/*
 * Lists chat partners in three tabs: the employees from getChatPartnerIds, the mapped chat groups,
 * and the employees in the employeeCanChatWith setting, with each tab's index used as the query
 * id. onCreate builds the pager with one fragment per tab in index order and calls initLoader on getSupportLoaderManager() for
 * the employees tab. Tab selection and onResume call restartLoader on getSupportLoaderManager() for the selected tab.
 * onCreateLoader builds the selection for the given id and onLoadFinished hands the cursor to the fragment at
 * that index, while ChatReceiver calls e for id 0 when a test broadcast carries a message and no
 * query is running.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.ChatGroupEmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class EmployeesChatActivity extends BaseActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, Reloadable {

    public static String forwardExtraKey = "forward";
    public static String forwardIdsExtraKey = "forwardIds";

    private Context context;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Long employeeId;
    private SettingsStore preferences;
    private DrawerFragment drawerFragment;
    private String title = "";
    private EmployeesChatActivity.ChatReceiver chatReceiver = new EmployeesChatActivity.ChatReceiver();
    private MqttMessagesDao mqttMessagesDao;
    private String chatLabel;
    /**
     * True from onCreateLoader until onLoadFinished finishes; ChatReceiver drops broadcasts while it is set.
     */
    public boolean loading;
    private String emptyMessage;

    /**
     * Tab indices that double as query ids; they must match the order in which onCreate adds the
     * fragments.
     */
    public static int employeesTab = 0;
    public static int groupsTab = 1;
    public static int contactsTab = 2;

    /**
     * Maps the selected tab position to the query id of the same value; a position outside 0 to 2,
     * such as -1 when no tab is selected, calls nothing.
     */
    private void reloadCurrentTab() {
        int currentTabIndex = tabLayout.getSelectedTabPosition();
        if (currentTabIndex == employeesTab) {
            getSupportLoaderManager().restartLoader(employeesTab, null, this);
        } else if (currentTabIndex == groupsTab) {
            getSupportLoaderManager().restartLoader(groupsTab, null, this);
        } else if (currentTabIndex == contactsTab) {
            getSupportLoaderManager().restartLoader(contactsTab, null, this);
        }
    }

    @Override
    public void reload() {
        // Always uses id 0, the employees tab, whichever tab is showing.
        getSupportLoaderManager().restartLoader(0, null, this);
    }


    public class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving while a query is running are dropped, not queued.
            if (loading)
                return;

            // Only test with a non-empty message calls getSupportLoaderManager(); time passes the filter but matches no
            // branch here.
            if (intent.getAction().equalsIgnoreCase("test")) {
                if (TextUtils.isEmpty(intent.getStringExtra("message")))
                    return;

                getSupportLoaderManager().restartLoader(0, null, EmployeesChatActivity.this);

            } else if (intent.getAction().equalsIgnoreCase(
                    "connected")) {
                // nothing to do when the connection comes back
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(5);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees_chat);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        EffortApplication.setCurrentEntity(null);
        EmployeeDao.getInstance(getApplicationContext());
        preferences = SettingsStore.getInstance(getApplicationContext());
        ChatGroupDao.getInstance(getApplicationContext());
        ChatGroupEmployeeDao.getInstance(getApplicationContext());
        mqttMessagesDao = MqttMessagesDao.getInstance(getApplicationContext());

        chatLabel = preferences.getHtmlString("label_chat_messages_plural", "Chat");
        employeeId = preferences.getLongOr("employeeId", 0L);

        getIntent().getAction();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        AppUtils.setupActionBar(actionBar);
        emptyMessage = "No chats";
        title = chatLabel;
        // A non-empty title extra replaces the chat label in the action bar, the drawer and the
        // employees tab, and the empty text becomes No plus that title, so title Team gives No
        // Team.
        try {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
                title = getIntent().getStringExtra("title");
                emptyMessage = "No " + title;
            }
        } catch (Exception e) {
        }
        actionBar.setTitle(title);

        actionBar.setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Fragments go in at indices 0, 1, 2 to match employeesTab, groupsTab and contactsTab,
        // since onLoadFinished fetches them by those indices; with no pager the adapter stays null.
        if (viewPager != null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(EmployeeChatFragment.newInstance(true, emptyMessage), title);
            pagerAdapter.addFragment(EmployeesGroupChatFragment.newInstance(), "Groups");
            pagerAdapter.addFragment(EmployeeChatFragment.newInstance(false, "No contacts"), "Contacts");
            viewPager.setAdapter(pagerAdapter);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout
                .setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        super.onTabSelected(tab);
                        // After the default tab handling, reloadCurrentTab runs for the newly
                        // selected tab.
                        reloadCurrentTab();
                    }
                });
        // Only the employees tab's id is passed to initLoader here; the other ids first reach getSupportLoaderManager() through
        // reloadCurrentTab.
        getSupportLoaderManager().initLoader(employeesTab, null, this);
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(
                R.id.drawerFragment);
        drawerFragment.configure(42, title, null,
                this);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        loading = true;
        // The stored id strings are spliced into the IN lists as they are, so 3,9 gives emp_id IN
        // (3,9).
        String unreadChatPartnerIds = mqttMessagesDao.getChatPartnerIds(employeeId);
        String canChatWithIds = preferences.getString("employeeCanChatWith");
        if (employeesTab == id) {
            String selection = "emp_id IN (" + unreadChatPartnerIds + ")";
            return new androidx.loader.content.CursorLoader(getApplicationContext(),
                    EffortProvider.Employees.CONTENT_URI, EffortProvider.Employees.PROJECTION, selection, null,
                    null);
        } else if (groupsTab == id) {
            // Groups also need status 1 and a remote_id listed in the mappedChatGroupIds setting.
            String groupIds = preferences.getString("mappedChatGroupIds");
            return new androidx.loader.content.CursorLoader(getApplicationContext(),
                    EffortProvider.ChatGroups.CONTENT_URI, EffortProvider.ChatGroups.PROJECTION, "status = 1 AND remote_id IN (" + groupIds + ")", null,
                    null);
        } else {
            String selection = "emp_id IN (" + canChatWithIds + ")";
            return new androidx.loader.content.CursorLoader(getApplicationContext(),
                    EffortProvider.Employees.CONTENT_URI, EffortProvider.Employees.PROJECTION, selection, null,
                    null);
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        // The cursor goes to the fragment whose index equals loader.getId(); loading is cleared
        // whichever branch ran.
        if (loader.getId() == employeesTab) {
            ((EmployeeChatFragment) pagerAdapter.getItem(employeesTab)).setCursor(cursor);
        } else if (loader.getId() == groupsTab)
            ((EmployeesGroupChatFragment) pagerAdapter.getItem(groupsTab))
                    .swapCursor(cursor);
        else if (loader.getId() == contactsTab)
            ((EmployeeChatFragment) pagerAdapter.getItem(contactsTab)).setCursor(cursor);
        loading = false;
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer sees the item first; only items it does not take reach home handling and the
        // superclass.
        if (drawerFragment.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncDrawerState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerFragment.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        EffortApplication.setChatScreenVisible(false);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(chatReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadCurrentTab();
        EffortApplication.activityResumed();
        EffortApplication.setChatScreenVisible(true);
        AppUtils.refreshScreenState(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("test");
        intentFilter.addAction("time");
        intentFilter.addAction("connected");

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .registerReceiver(chatReceiver, intentFilter);
    }


}
