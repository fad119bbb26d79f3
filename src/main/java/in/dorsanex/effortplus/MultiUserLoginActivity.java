/*
 * Lists every local account database and lets the user switch to one or add a new one. onCreate
 * scans the app's databases directory for .sqlite files, opens each through DatabaseFactory2,
 * reads its employeeId from SettingsStore and turns logged-in ones into AccountItem rows for
 * UserAccountAdapter. The "activeDB" entry in the "myPreferences" SharedPreferences ties the
 * screens together: adding an account points it at a fresh database name, and choosing an account
 * without an mPin points it at that account's path. Both actions start the next screen, finish the
 * task's activities and end the process.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;

public class MultiUserLoginActivity extends BaseActivity {
    Toolbar toolbar;
    Context context;
    Button addAccountButton;
    ArrayAdapter<AccountItem> adapter;
    private ListView accountList;
    private ArrayList<AccountItem> accounts = new ArrayList<>();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_user);
        context = this;

        DatabaseWrapper db = null;
        SettingsStore preferences;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        AppUtils.styleActionBar(ab);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle("Switch User accounts");

        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        preferences = SettingsStore.getInstance(context);

        accountList = (ListView) findViewById(R.id.mainListView);
        addAccountButton = (Button) findViewById(R.id.addUser);
        // When launched with the "multiUser" action the screen only offers switching, so the add
        // button is hidden.
        if ("multiUser".equalsIgnoreCase(getIntent().getAction())) {
            addAccountButton.setVisibility(View.GONE);
        } else {
            addAccountButton.setVisibility(View.VISIBLE);
        }
        addAccountButton.setText("Add Account");
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = context.getSharedPreferences("myPreferences", MODE_PRIVATE);
                if (settings != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    //removing old
                    String dbName = "EFFORT_" + System.currentTimeMillis();
                    // The new name is EFFORT_ followed by the current epoch milliseconds, with a
                    // -Secure suffix when AppUtils.isSecureDatabase() is true and .sqlite
                    // appended; the file itself is not created here.
                    if (AppUtils.isSecureDatabase())
                        dbName = "EFFORT_" + System.currentTimeMillis() + "-Secure";
                    editor.remove("activeDB");
                    editor.putString("activeDB", dbName + ".sqlite");
                    // commit writes synchronously, so the new activeDB is stored before
                    // System.exit ends the process below.
                    editor.commit();
                }
                Intent i = new Intent(MultiUserLoginActivity.this, LoginActivity.class);
                startActivity(i);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                }
                // Ending the process right after starting the next screen means nothing held in
                // memory for the previous account carries over into it.
                System.exit(0);
            }
        });
        String path = context.getApplicationInfo().dataDir + "/databases/";
        File f = new File(path);
        File file[] = f.listFiles();
        SharedPreferences settings = context.getSharedPreferences("myPreferences", MODE_PRIVATE);
        if (file != null) {
            for (File fi : file) {
                if (!fi.isDirectory() && fi.getName().endsWith(".sqlite")) {
                    db = DatabaseFactory2.openNamedDatabase(context, fi.getPath());
                    // Only databases whose stored employeeId is positive are listed, each with the
                    // employee's name from EmployeeDao and the file's full path.
                    if (preferences.getLong(db, "employeeId") > 0) {
                        accounts.add(new AccountItem(preferences.getLong(db, "employeeId"), employeeDao.getEmployeeName(db, preferences.getLong(db, "employeeId")), fi.getPath()));
                    }
                    // delete databases without a logged-in employee, except the active one
                    if (settings != null && !fi.getPath().contains(settings.getString("activeDB", "")) && preferences.getLong(db, "employeeId") == 0) {
                        AppUtils.deleteDatabaseFile(f, fi.getName());
                    }
                    // Each database is closed before the next file is opened, so at most one is
                    // open during the scan.
                    if (db != null)
                        db.close();
                }
            }
        }
        adapter = new UserAccountAdapter(context, accounts);
        accountList.setAdapter(adapter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int piont,
                                    long id) {
                SharedPreferences settings = MultiUserLoginActivity.this.context.getSharedPreferences("myPreferences", MODE_PRIVATE);
                // The local variable named MultiUserLoginActivity holds the chosen AccountItem;
                // MultiUserLoginActivity.this still refers to the enclosing activity, while
                // MultiUserLoginActivity.getDbPath() reads the item.
                AccountItem MultiUserLoginActivity = (AccountItem) accountList.getItemAtPosition(piont);
                // Outside the "multiUser" action, picking the account whose path contains the
                // current activeDB only shows a toast and changes nothing.
                if (!"multiUser".equalsIgnoreCase(getIntent().getAction())) {
                    if (settings != null && !TextUtils.isEmpty(settings.getString("activeDB", ""))
                            && MultiUserLoginActivity.getDbPath().contains(settings.getString("activeDB", ""))) {
                        Toast.makeText(MultiUserLoginActivity.this.context, "Already you have configured to this employee.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                DatabaseWrapper db = null;
                Intent i = null;
                db = DatabaseFactory2.openNamedDatabase(MultiUserLoginActivity.this.context, MultiUserLoginActivity.getDbPath());

                // An account with a stored mPin goes through MPinActivity, which receives the path
                // and the mPin, and activeDB is left as it was. Without an mPin, activeDB is
                // switched to the chosen path here and ProvisionActivity opens with
                // isProvisionDone set.
                if (!TextUtils.isEmpty(preferences.getString(db, "mPin"))) {
                    i = new Intent(MultiUserLoginActivity.this, MPinActivity.class);
                    i.putExtra("launchMpinFromMultiUserLogin", true);
                    i.putExtra("dbPath", MultiUserLoginActivity.getDbPath());
                    i.putExtra("mPin", preferences.getString(db, "mPin"));
                } else {
                    i = new Intent(MultiUserLoginActivity.this, ProvisionActivity.class);
                    i.putExtra("isProvisionDone", true);
                    SharedPreferences.Editor editor = settings.edit();
                    //removing old
                    editor.remove("activeDB");
                    editor.putString("activeDB", MultiUserLoginActivity.getDbPath());
                    editor.commit();
                }
                // The database is closed before the process ends; the mPin value was already
                // copied into the intent.
                if (db != null)
                    db.close();

                startActivity(i);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                }
                System.exit(0);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public class AccountItem {
        private long employeeId;
        private String displayName;
        private String dbPath;

        public AccountItem(long employeeId, String displayName, String path) {
            this.employeeId = employeeId;
            this.displayName = displayName;
            this.dbPath = path;
        }

        public String getDbPath() {
            return dbPath;
        }

        public long getEmployeeId() {
            return employeeId;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
