package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVGImageView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;

import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.FavouriteMappingDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.FavouriteMappingsDto;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.model.QuickLinksConfiguration2;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.siemens.R;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class HomeActivity extends BaseActivity implements View.OnClickListener, Reloadable, Refreshable2,
        CompoundButton.OnCheckedChangeListener, ActionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.d_2, WorkSyncListener,
        LocationSettingsCallback, LocationCallbacks, ResultListener {

    public static boolean isLocationEnabled;
    public static GoogleApiClient googleApiClient;
    FormRepository customerStore;
    WorksDao leaveStore;
    private TerritoryDao formHelper;
    private StartWorkStopWorkDao attendanceTracker;
    AlertDialog alertDialog;
    private AnniversaryRepository calendarStore;
    private SettingsStore preferences;
    private HomeScreenIconDao attendanceStore;
    private DrawerFragment drawerFragment;
    private StatusFragment statusFragment;
    private AlertDialog actionDialog;
    private String customerPlural;
    private String formPlural;
    private String workName;
    private HashMap<Integer, String> leaveLabels;
    private FavouriteMappingDao actionDao;
    private Snackbar messageSnackbar;
    private String notWorkingLabel;
    private boolean hasInSignForm;
    private LinearLayout containerLayout;
    private int formMode;
    private String savedTitle;
    private Long pendingWorkId;
    private boolean hasSignOutForm;
    private String signOutFormSpecUniqueId;
    Context context;
    private Long lastSyncTime;
    FormSpecDao appDataHelper;
    WorkSpecRepository employeeStore2;
    private RelativeLayout mainLayout;

    private void openRoutePlans(View view) {
        AppUtils.trackEvent("actionClick", "routeplan", "From home icon", this.getClass().getSimpleName());
        Intent intent = new Intent(this, RoutePlansActivity.class);
        intent.putExtra("title", view.getTag().toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openUserRegistrations(View view) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_user_registrations");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openApprovals(View view) {
        AppUtils.trackEvent("actionClick", "workflow", "From home icon", this.getClass().getSimpleName());
        Intent i = AdvancedFormsActivity.newIntentFromHome(this, AdvancedFormsActivity.StartTab.APPROVALS, 0l, true);
        startActivity(i);
    }

    private void openWorkInvitations(View view) {
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.setAction("action_work_invitations");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onResult(com.google.android.gms.common.api.l result) {

        final Status status = result.l0();
        // Only status code 6 is acted on; every other status is ignored and nothing is shown to
        // the user.
        if (status.c1() == 6) {
            try {
                // ask the user to resolve the location settings only while GPS is still off
                boolean isGpsEnabled = AppUtils.isGpsEnabled(this, false);
                if (!isGpsEnabled)
                    status.g1(this, 456);
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    public void loadSignInSettings() {
        hasInSignForm = preferences.getBoolean("signInActivitiyVisibility", false);
        formMode = preferences.getInt("formOnSignInSignOut", 0);
        savedTitle = preferences.getStringOr("signInFormSpecUniqueId", "");
        // The stored unique id is turned into a local form id; an empty unique id is still looked
        // up.
        pendingWorkId = appDataHelper.getIdByUniqueId(savedTitle);
    }

    @Override
    public void onFormParsed(Map<String, String> map, long formSpecId) {
        if (map == null || map.isEmpty()) {
            Toast.makeText(context, "No data received from OCR detection.", Toast.LENGTH_SHORT).show();
        }
        // The intent is still built and started when the map is null or empty; the toast is only a
        // notice and does not stop the launch.
        Intent intent = AdvancedFormActivity.newIntentWithOcrData(context, map, formSpecId);
        context.startActivity(intent);
    }

    public void loadSignOutSettings() {
        hasSignOutForm = preferences.getBoolean("signOutActivitiyVisibility", false);
        formMode = preferences.getInt("formOnSignInSignOut", 0);
        signOutFormSpecUniqueId = preferences.getStringOr("signOutFormSpecUniqueId", "");
        lastSyncTime = appDataHelper.getIdByUniqueId(signOutFormSpecUniqueId);
    }

    protected void startActivityIfWorking (Intent intent) {
        startActivityWithWorkCheck(intent, true);
    }

    /**
     * An activity is blocked only when the "startWorkMandatoryForActivities" setting is on, the
     * stored "working" flag is false and the caller asked for the check. In every other case it
     * starts at once. When blocked, only a toast is shown.
     */
    protected void startActivityWithWorkCheck(Intent intent, boolean needWorkCheck) {
        boolean mandatoryIsOn = preferences.getBoolean("startWorkMandatoryForActivities",false);
        boolean lastWorkingStatus = preferences.getBoolean("working", false);
        if (mandatoryIsOn) {
            if (!lastWorkingStatus && needWorkCheck)
                Toast.makeText(context, getResources().getString(in.dorsanex.siemens.R.string.start_work_msg), Toast.LENGTH_SHORT).show();
            else
                startActivity(intent);

        } else
            startActivity(intent);

    }

    protected void saveDefaultAction(String labelOrId, Integer type) {

        String itemId;
        // Type 1 means the label is a numeric form id that is turned into a unique id first. Any
        // other type uses the text as given. A non-numeric label with type 1 throws
        // NumberFormatException.
        if (type == 1) {
            itemId = appDataHelper.getUniqueId(Long.parseLong(labelOrId));
        } else {
            itemId = labelOrId;
        }
        actionDao.deleteFavourite(itemId);
        // The menu is rebuilt in the background after each favourite change so the home icons
        // match the stored mappings.
        new SyncMenuTask().execute();
    }

    @Override
    public void reload() {
        refreshUi();
        if (statusFragment != null)
            statusFragment.refreshStatus();
        AppUtils.refreshAppState(getApplicationContext());
        new SyncMenuTask().execute();
        if(messageSnackbar != null)
            messageSnackbar.e();
    }



    protected void openCustomerView(String source) {
        final String VIEW_CUSTOMER_ACTION = "viewCustomer";
        final String EVENT_ACTION_CLICK = "actionClick";
        AppUtils.trackEvent(EVENT_ACTION_CLICK, VIEW_CUSTOMER_ACTION, source, this.getClass().getSimpleName());
        Intent intent = new Intent(this, CustomersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isFromHome", true);
        startActivity(intent);
    }

    protected void openFormView(long _id, String source) {
        boolean needWorkCheck = true;
        // Module 4 is looked up for forms and module 5 for works, both for the current app id.
        // When no module row exists, the work check stays on.
        SignInModule signInModuleFromDB = SignInModuleDao.getInstance(getApplicationContext()).findByModuleAndApp(4, attendanceStore.getAppId());

        if (signInModuleFromDB != null)
            needWorkCheck = ! (AppUtils.isExcludedFromSignIn(signInModuleFromDB, appDataHelper.getUniqueId(_id)));

        AppUtils.trackEvent("actionClick", "viewform", source, this.getClass().getSimpleName());
        startActivityWithWorkCheck(FormsActivity.newIntent(this, _id, FormsActivity.Mode.VIEW, null, null, getIntent().getExtras(), null), needWorkCheck);
    }

    @Override
    public void onLocationReady() {
        // Nothing happens unless location is enabled. The shared client is static, so a client
        // that already exists is reused. Depending on the state it reports, it is either
        // reconnected or connected again, rather than built a second time.
        if (isLocationEnabled)
            if (googleApiClient != null) {

                Log.d("google", googleApiClient.k() + "");
                if (googleApiClient.k())
                    googleApiClient.m();
                else
                    googleApiClient.d();

            } else {
                GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);

                // The location API is added, and this activity is registered for both connection
                // callbacks before the client is built and connected.
                apiBuilder.a(com.google.android.gms.location.e_2.c);
                apiBuilder.b(this);
                apiBuilder.c(this);
                googleApiClient = apiBuilder.d();
                googleApiClient.d();
            }
    }

    protected void openAddCustomEntity(long resourceSpecId) {
        final String ADD_CUSTOM_ENTITY = "addCustomEntity";
        AppUtils.trackEvent("actionClick", ADD_CUSTOM_ENTITY, "From home icon", this.getClass().getSimpleName());
        Intent intent = new Intent(this, CustomEntitiesActivity.class);
        intent.putExtra("customEntitySpecId", resourceSpecId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityIfWorking(intent);
    }

    protected void openAddCustomer(String source) {
        final String ADD_CUSTOMER_ACTION = "addCustomer";
        final String EVENT_ACTION_CLICK = "actionClick";
        AppUtils.trackEvent(EVENT_ACTION_CLICK, ADD_CUSTOMER_ACTION, source, this.getClass().getSimpleName());
        Intent intent = new Intent(this, CustomerActivity.class);
        intent.putExtra("_id", 0l);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityIfWorking(intent);
    }

    protected void openAddForm(long _id, String source) {
        String ADD_FORM_ACTION = "addForm";
        String EVENT_ACTION_CLICK = "actionClick";

        // An online-only form is refused before anything else happens while the device is offline,
        // so no analytics event is logged for the refused attempt.
        boolean isOnlineForm = appDataHelper.isOnlineForm(_id);
        if (isOnlineForm && !AppUtils.isOnline(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "This is an online form, you can fill this form only when you connected to network.", Toast.LENGTH_LONG).show();
            return;
        }
        AppUtils.trackEvent(EVENT_ACTION_CLICK, ADD_FORM_ACTION, source, this.getClass().getSimpleName());
        boolean needWorkCheck = true;
        SignInModule signInModuleFromDB = SignInModuleDao.getInstance(getApplicationContext()).findByModuleAndApp(4, attendanceStore.getAppId());
        if (signInModuleFromDB != null)
            needWorkCheck = ! (AppUtils.isExcludedFromSignIn(signInModuleFromDB, appDataHelper.getUniqueId(_id)));
        Intent intent;
        if (preferences.isModernFormEngine()) {
            intent = AdvancedFormActivity.newIntent(this, _id);
        } else {
            intent = new Intent(this, FormActivity.class);
            Bundle bundle = new Bundle();
            // For the "fillforcustomers" action, this activity's own extras bundle replaces the
            // fresh one, so the form spec id and the zero _id are added on top of the customer
            // extras passed in. If that action arrives with no extras, the bundle is null here.
            if ("fillforcustomers".equals(getIntent().getAction())) {
                intent.setAction("fillforcustomers");
                bundle = getIntent().getExtras();
            }
            bundle.putLong("form_spec_id", _id);
            // An _id of 0 marks a new entry rather than an edit, here and in the customer and work
            // launches.
            bundle.putLong("_id", 0l);
            intent.putExtras(bundle);
        }
        startActivityWithWorkCheck(intent, needWorkCheck);
    }

    protected void openViewWork(long workSpecId, String source) {
        AppUtils.trackEvent("actionClick", "viewWork", source, this.getClass().getSimpleName());
        Intent intent = new Intent(context, WorksActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("_id", workSpecId);
        intent.putExtra("default_filter", employeeStore2.getDefaultWorkSortFilter(workSpecId));
        startActivity(intent);
    }

    public boolean checkAndStartBackgroundServices() {
        AppUtils.initializeServices(getApplicationContext());
        boolean online = AppUtils.isOnline(getApplicationContext());
        boolean isLoggedIn = online && AppUtils.isLoggedIn(getApplicationContext(), false);
        // Here isLoggedIn is already false when offline, so the online test only repeats it. The
        // method reports true whenever the device is online and logged in, whatever the service
        // check finds.
        if (online && isLoggedIn) {
            if (!AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
            }
            return true;
        }
        return false;
    }

    protected void openAddWork(long workSpecId, String source) {
        boolean needWorkCheck = true;
        SignInModule signInModuleFromDB = SignInModuleDao.getInstance(getApplicationContext()).findByModuleAndApp(5, attendanceStore.getAppId());

        if (signInModuleFromDB != null)
            needWorkCheck = !(AppUtils.isExcludedFromSignIn(signInModuleFromDB, String.valueOf(workSpecId)));

        AppUtils.trackEvent("actionClick", "addWork", source, this.getClass().getSimpleName());
        Intent intent = new Intent(this, WorkActivity.class);
        intent.putExtra("_id", 0l);
        intent.putExtra("workSpecId", workSpecId);
        intent.putExtra("editMode", true);
        startActivityWithWorkCheck(intent, needWorkCheck);
    }

    public void superOnBackPressed() {
        super.onBackPressed();
    }

    protected void saveDefaultActionWithMeta(String itemUniqueIdOrName, Integer type) {
        String itemId;
        if (type == 1) {
            itemId = appDataHelper.getUniqueId(Long.parseLong(itemUniqueIdOrName));
        } else {
            itemId = itemUniqueIdOrName;
        }
        // The new mapping is saved with favourite set to 1. The id is worked out the same way as
        // when a favourite is removed, so removal finds the same entry.
        FavouriteMappingsDto favouriteMappingsDto = new FavouriteMappingsDto();
        favouriteMappingsDto.setType(type);
        favouriteMappingsDto.setFavourite(1);
        favouriteMappingsDto.setItemId(itemId);
        actionDao.insertFavourite(favouriteMappingsDto);
        new SyncMenuTask().execute();
    }

    public void handleFormDefaultAction(Long _id) {
        String actionName = preferences.getStringOr(
            "form_default_action_key_" + _id,
            "");
        // The key is read twice: the value decides which action runs, and presence tells an unset
        // key apart from one stored as an empty string.
        boolean actionSelected = preferences.hasSetting("form_default_action_key_" + _id);

        // With no stored default for this form, the view action runs. The dialog is shown only
        // when a value is stored that is neither "viewForm" nor "addForm"; the name is compared
        // without regard to case.
        if (actionName.equalsIgnoreCase("viewForm") || !actionSelected) {
            openFormView(_id, "From home icon");
        } else if (actionName.equalsIgnoreCase("addForm")) {
            openAddForm(_id, "From home icon");
        } else {
            showActionDialog("form_action", _id);
        }
    }

    @SuppressLint("InflateParams")
    View createHomeItemView(Integer id, String mediaPath, String displayname,
                                   boolean itemOnCurrentHomePage, HomeScreenIconDto item, boolean isBig) {
        return createHomeItemViewWithIcon(id, mediaPath, displayname, itemOnCurrentHomePage, item, isBig, null);
    }

    @SuppressLint("InflateParams")
    View createHomeItemViewWithIcon(Integer id, String mediaPath, String displayname,
                                    boolean itemOnCurrentHomePage, HomeScreenIconDto item, boolean isBig,
                                    QuickLinksConfiguration2 settingsButton) {
        String sourceUrl = "";
        if (settingsButton!=null) {
            sourceUrl = settingsButton.getLocalMediaPath();
        } else if (item != null) {
            sourceUrl = item.getLocalMediaPath();
        }
        View view;
        if (isBig)
            view = getLayoutInflater().inflate(in.dorsanex.siemens.R.layout.favourite_home_item, null);
        else
            view = getLayoutInflater().inflate(in.dorsanex.siemens.R.layout.custom_button, null);

        // Click handling is attached only for items on the current home page; other items are
        // created without a listener.
        if (itemOnCurrentHomePage)
            view.setOnClickListener(this);
        if (id != null)
            view.setTag(R.id.home_screen_icon_id, id);
        TextView textView = (TextView) view.findViewById(R.id.labelTextView);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        textView.setText(displayname);
        ImageView img_svg = (SVGImageView) view.findViewById(R.id.imgSvg);
        // Items with no media of their own fall back to a bundled icon, drawn at 72x72, while
        // custom media uses a 48x48 thumbnail.
        if (!AppUtils.isNotEmpty(sourceUrl)) {
            // no media of its own: use the bundled icon, tinted with the theme colour if one is set
            imageView.setVisibility(View.VISIBLE);
            img_svg.setVisibility(View.INVISIBLE);
            String path = AppUtils.getIconPath(
                context, mediaPath, 72, 72, false);

            // decodeFile returns null for a missing or unreadable file, and the drawable is then
            // built with no bitmap.
            Bitmap b = BitmapFactory.decodeFile(path);

            BitmapDrawable _bd = new BitmapDrawable(getResources(), b);
            int colorcode =AppUtils.getThemeColor(context);
            // A theme colour of 0 means none is set, so the icon is used without a tint.
            if(colorcode!=0){
                imageView.setImageDrawable(AppUtils.tintDrawable(_bd, colorcode));

            }else {
                imageView.setImageDrawable(_bd);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);

        } else {

            img_svg.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            // The media id comes from parsing the extracted text with Long.parseLong, so the null
            // check below never fires; text that is not a number throws NumberFormatException here
            // instead of skipping the image.
            Long mediaId = Long.parseLong(AppUtils.extractMediaId(sourceUrl));
            if (mediaId != null) {
                String path = AppUtils.getThumbnailPath(
                    context, sourceUrl, mediaId, 48, 48);
                // If the thumbnail can't be decoded, the full media file is tried next. If that
                // also fails, the image view is left empty.
                Bitmap b = BitmapFactory.decodeFile(path);
                if (b != null) {
                    imageView.setImageBitmap(b);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setAdjustViewBounds(true);
                } else {
                    Bitmap b2 = BitmapFactory.decodeFile(sourceUrl);
                    if (b2 != null) {
                        imageView.setImageBitmap(b2);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setAdjustViewBounds(true);
                    }
                }
            }

        }

        return view;
    }

    @Override
    public void onSyncRequested(String actionClick, CheckInOutContinueOptionsDto option,
                                boolean showCheckinOutDialog, boolean isGpsDisabled, CurrentLocationCallback currentLocationCallback) {

        // Check-in handling runs only while the customers screen is active; otherwise the tips are
        // loaded. A disabled GPS takes priority over the add-activity path, which sends the user
        // to capture the current location instead.
        if (CustomersActivity.isActive) {
            if (!isGpsDisabled && !showCheckinOutDialog && "performActionAddActivity".equalsIgnoreCase(actionClick) && null != option) {
                Long customerId = preferences.getLongOr(
                    "checkInCustomer", 0L);
                AppUtils.performCheckInAction(context, customerId, option, false);
            } else if (isGpsDisabled) {
                Intent intent = new Intent(context, CaptureCurrentLocationDialogActivity.class);
                intent.putExtra("object", currentLocationCallback);
                // Request code 1001 identifies the location capture result when it comes back.
                startActivityForResult(intent, 1001);
            }
        } else {
            new TipLoadTask().execute();
        }

    }

    View createOverflowButton(int buttonId, String displayName, long id, String group) {
        Button button = new Button(context);
        // setAllCaps is called only on API 14 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setId(buttonId);
        button.setText(displayName);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(actionDialog != null && actionDialog.isShowing())
                    actionDialog.dismiss();

                // The group is compared with == against string literals, so a branch matches only
                // when the caller passes the same interned literal. An equal string built at
                // runtime matches no branch, and the click just dismisses the dialog.
                if(group == "job_action" && buttonId == R.id.add_job) {
                    preferences.setSetting("job_default_action_key", "addJob");
                    openAddJob("From home overflowmenuicon");
                } else if(group == "job_action" && buttonId == R.id.view_job) {
                    preferences.setSetting("job_default_action_key", "viewJobs");
                    openJobs("From home overflowmenuicon");
                }

                if(group == "leave_action" && buttonId == R.id.add_leave) {
                    preferences.setSetting("leave_default_action_key", "addLeave");
                    // Key 24 of the leave labels holds the leave label passed to the leave
                    // screens. If it is missing, an empty label is used.
                    if(leaveLabels != null && leaveLabels.containsKey(24)){
                        openAddLeave("From home overflowmenuicon", leaveLabels.get(24));
                    } else {
                        openAddLeave("From home overflowmenuicon", "");
                    }
                } else if(group == "leave_action" && buttonId == R.id.view_leave) {
                    preferences.setSetting("leave_default_action_key", "viewLeaves");
                    if(leaveLabels != null && leaveLabels.containsKey(24)){
                        openLeaves("From home overflowmenuicon", leaveLabels.get(24));
                    } else {
                        openLeaves("From home overflowmenuicon", "");
                    }
                }

                if(group == "customer_action" && buttonId == R.id.add_customer) {
                    preferences.setSetting("customer_default_action_key", "addCustomer");
                    openAddCustomer("From home overflowmenuicon");
                } else if(group == "customer_action" && buttonId == R.id.view_customer) {
                    preferences.setSetting("customer_default_action_key", "viewCustomer");
                    openCustomerView("From home overflowmenuicon");
                }

                if(group == "work_specs_action" && buttonId == R.id.add_work) {
                    // Work and form defaults are stored per spec id, while job, leave and customer
                    // defaults each use one key.
                    preferences.setSetting("work_default_action_key_" + id, "addWork");
                    openAddWork(id, "From home overflowmenuicon");
                } else if(group == "work_specs_action" && buttonId == R.id.view_work) {
                    preferences.setSetting("work_default_action_key_" + id, "viewWork");
                    openViewWork(id, "From home overflowmenuicon");
                }

                if(group == "form_action" && buttonId == R.id.add_form) {
                    preferences.setSetting("form_default_action_key_" + id, "addForm");
                    openAddForm(id, "From home overflowmenuicon");
                } else if(group == "form_action" && buttonId == R.id.view_form) {
                    preferences.setSetting("form_default_action_key_" + id, "viewForm");
                    openFormView(id, "From home overflowmenuicon");
                }
            }
        });

        return button;
    }

    @SuppressLint("InflateParams")
    public void showCheckInDialog (String title, String buttonLabelName){
        alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.custom_dialog_for_checkin, null);
        TextView dialogTitle = (TextView) layout.findViewById(R.id.dialogTitle);
        Button cancelButton = (Button) layout.findViewById(R.id.negativeButton);
        Button checkOutButton = (Button)layout.findViewById(R.id.possitveButton);
        setButtonTextColor(checkOutButton);
        setButtonTextColor(cancelButton);
        dialogTitle.setText(title);
        checkOutButton.setText(buttonLabelName);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        checkOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming stores the setting as the text "false", so the checkout option is not
                // offered again on the home screen, and then the tips are reloaded.
                preferences.setSetting("showCheckoutOptionOnAgendaHome", "false");
                new TipLoadTask().execute();
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(layout);
        // Touches outside the dialog do not dismiss it; only the two buttons close it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }


    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {
        boolean isConnectedOrConnecting;

        public StartupCheckTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The connectivity check runs off the main thread. The result is used in
            // onPostExecute, on the UI thread.
            isConnectedOrConnecting = AppUtils.isConnectedOrConnecting(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This is the online check, despite the name. Sync progress starts only when the
            // device is both connecting and online; otherwise the screen is closed as if back were
            // pressed.
            boolean gpsEnabled = AppUtils.isOnline(getApplicationContext());
            if(isConnectedOrConnecting && gpsEnabled) {
                launchSyncProgress(Boolean.TRUE);
            } else {
                superOnBackPressed();
            }
        }
    }

}
