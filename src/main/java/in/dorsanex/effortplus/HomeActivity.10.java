package in.dorsanex.effortplus;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import in.dorsanex.common.TipManager;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener, Reloadable, Refreshable2, CompoundButton.OnCheckedChangeListener, ActionListener, com.google.android.gms.common.api.f_2.b_2, com.google.android.gms.common.api.f_2.c_2, com.google.android.gms.location.d_2
        , WorkSyncListener, ResultCallback, LocationCallbacks, ResultListener {

    List<QuickLinksConfiguration2> items = new ArrayList<>();
    private RelativeLayout mainLayout;
    private DrawerFragment drawerFragment;
    private StartWorkStopWorkDao attendanceTracker;
    private SettingsStore preferences;
    private String displayName;
    private String appTitle;
    private LinearLayout progressContainer, containerLayout, footerContainer;
    private String lastUserKey;
    private String savedTitle;
    private boolean locationEnabled;
    private String customerPlural;
    private Object[] extras;
    private CollapsingToolbarLayout collapsingToolbar;
    Context context;
    CustomerRepository appSettings;
    FormSpecDao appDataHelper;
    EmployeeDao employeeRepo;
    WorkSpecRepository employeeStore2;

    private class HideLayoutTask extends AsyncTask<Void, Void, Void> {
        private int productCode;
        int count;
        private boolean viewJobInvitationAllowed;

        @Override
        protected void onPreExecute() {
            // The progress container is hidden before the background work starts.
            progressContainer.setVisibility(View.GONE);
            super.onPreExecute();
        }
    }

    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {
        boolean connected;

        public StartupCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the main thread so the network check does not block the UI; the result is
            // read back in onPostExecute.
            this.connected = Utils.isNetworkAvailable(context, false);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean logged_in = Utils.isLoggedIn(getApplicationContext());
            // Sync is started only when the background check found a network and the user is
            // logged in; otherwise the back press falls through to the default handling instead of
            // syncing.
            if (connected && logged_in) {
                launchSyncProgress(Boolean.TRUE);
            } else {
                superOnBackPressed();
            }
        }
    }

    // Shows the checkout tip for the customer the user is currently checked in at.
    private class TipLoadTask extends AsyncTask<Void, Void, Void> {
        Customer tip = null;
        long checkInId;
        boolean alreadyCheckedOut = false;
        boolean showCheckout;

        public TipLoadTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            showCheckout = preferences.getBoolean("showCheckoutOptionOnAgendaHome", true);
            // A stored id of 0 means no check-in, so the locked lookup below is skipped and no tip
            // is shown.
            checkInId = preferences.getLongOr("checkInCustomer", 0L);
            tip = appSettings.getCustomerById(checkInId);
            if (checkInId != 0) {
                alreadyCheckedOut = appSettings.isLocked(checkInId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LinearLayout tipContainer = (LinearLayout) findViewById(R.id.tipContainer);
            // Cleared on every run so a tip from an earlier check-in does not stay after checkout
            // or a reload.
            tipContainer.removeAllViews();
            // All four conditions must hold: the preference allows it, a check-in id exists, that
            // customer is not locked, and the customer record was found.
            if (showCheckout && checkInId != 0 && !alreadyCheckedOut && tip != null)
                TipManager.getInstance().showTip(context, tip.getName(), "1",
                        R.id.tipContainer, HomeActivity.this, true);
        }
    }

    private class TitleLoadTask extends AsyncTask<Void, Void, Void> {
        String employeeName;
        String employeeLabel;
        Long employeeId;

        public TitleLoadTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            appTitle = preferences.getString("appTitle");
            employeeName = preferences.getString("employeeName");
            employeeId = preferences.getLongOr("employeeId", 0L);
            employeeLabel = employeeRepo.getFullNameByEmpId(employeeId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            q1().J(appTitle);
            // The label from the employee table wins over the stored name; for example, a blank
            // label with a stored name shows the stored name. With no stored name the subtitle is
            // left unchanged.
            if (employeeName != null) {
                if (!TextUtils.isEmpty(employeeLabel)) {
                    displayName = employeeLabel;
                } else {
                    displayName = employeeName;
                }
                q1().H(displayName);
            }
            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            // The expanded title is made transparent, so the text set below shows only once the
            // toolbar collapses.
            collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.transparent));
            // If displayName was never set, the collapsed title falls back to the app title.
            if (displayName != null) {
                collapsingToolbar.setTitle(displayName);
            } else {
                collapsingToolbar.setTitle(appTitle);
            }
        }
    }
}
