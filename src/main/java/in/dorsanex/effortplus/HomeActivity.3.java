package in.dorsanex.effortplus;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.siemens.R;
import java.util.HashMap;

public class HomeActivity extends BaseActivity implements
        View.OnClickListener, CustomEntityListHost, SessionListener, CompoundButton.OnCheckedChangeListener,
        in.dorsanex.effortplus.interfaces.ActionListener, com.google.android.gms.common.api.f_2.b_2,
        com.google.android.gms.common.api.f_2.c_2, com.google.android.gms.location.d_2,
        in.dorsanex.effortplus.interfaces.WorkSyncListener, NavigationListener,
        in.dorsanex.effortplus.interfaces.LocationCallbacks, RefreshListener {
    JobsDao employeeStore;
    FormSpecDao appDataHelper;
    Context context;
    private SettingsStore preferences;
    FormRepository customerStore;
    private FormSubmissionInstanceConfigDao dayStore;
    private FormSubmissionDependencyDao dailyStore;
    private StartWorkStopWorkDao attendanceTracker;
    private FormSubmissionStatusDao permissionChecker;

    private String jobPlural;
    private String customerPlural;
    private String jobName;
    private String workName;
    private String formName;
    private String formPlural;
    private String customerName;
    private RelativeLayout mainLayout;
    private LinearLayout containerLayout;
    private HashMap<Integer,String> leaveLabels;
    Location lastLocation;
    private boolean hasSignOutForm;
    private DrawerFragment drawerFragment;
    private DrawerLayout drawerLayout;
    private int activeTab;

    /**
     * Checks the network off the UI thread, then reads the location setting in onPostExecute on
     * the UI thread. Sync progress starts only when both the network and location are available;
     * otherwise the activity falls back to the normal back-press behaviour.
     */
    private class StartupCheckTask extends AsyncTask<Void, Void, Void> {
        boolean connected;

        public StartupCheckTask() {}

        @Override
        protected Void doInBackground(Void... params) {
            // The network check runs in the background so a slow lookup cannot block the UI
            // thread. The result is kept in a field for onPostExecute to read.
            connected = AppUtils.isNetworkAvailable(context, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean gpsEnabled = AppUtils.isLocationEnabled(getApplicationContext());
            if (connected && gpsEnabled) {
                launchSyncProgress(true);
            } else {
                superOnBackPressed();
            }
        }

    }

    // Builds and shows the popup of actions for a home screen icon.
    private void showItemMenu(View v) {
        // A view without a tag shows no popup at all. Any tag that is not a HomeScreenIconDto
        // throws ClassCastException on the cast below.
        if(v.getTag()!=null) {
            HomeScreenIconDto iconDto = (HomeScreenIconDto) v.getTag();
            // The id starts at 0 so that an empty data string matches none of the numbered
            // branches and the popup shows no entries. Data that is not numeric makes parseLong
            // throw NumberFormatException.
            Long id = 0L;

            String data = iconDto.getData();
            final PopupMenu popup = new PopupMenu(this, v, Gravity.RIGHT);
            String label = iconDto.getLabel();
            int userProduct = preferences.getInt("productCode", 0);
            if( iconDto.getType() == 3){
                if(!TextUtils.isEmpty(data)){
                    id = Long.parseLong(data);
                }
                // The id is a boxed Long, and comparing it with an int literal unboxes it, so this
                // is a numeric comparison, not a reference check.
                if(id == 12) {
                    // The default key is seeded only when it is absent, so a fresh install marks
                    // the view entry as "(default)". A reset later stores "" rather than removing
                    // the key.
                    if (!preferences.hasSetting("job_default_action_key")) {
                        preferences.setSetting("job_default_action_key", "viewJobs");
                    }

                    String defaultActionKey = preferences.getSetting("job_default_action_key");

                    // The add entry is left out when the addJob flag is false, when productCode is
                    // 1, or when the app is offline. productCode falls back to 0 when it is unset.
                    if((preferences.getBoolean("addJob", true) && userProduct != 1) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        if("addJob".equalsIgnoreCase(defaultActionKey)){
                            popup.getMenu().add(65536, R.id.add_job, 0, "Add "+ jobName.toLowerCase()+" (default)");

                        } else {
                            popup.getMenu().add(65536, R.id.add_job, 0, "Add "+ jobName.toLowerCase());

                        }
                    }

                    if("viewJobs".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.view_job, 0, "View "+ jobPlural.toLowerCase()+" (default)");

                    } else {
                        popup.getMenu().add(65536, R.id.view_job, 0, "View "+ jobPlural.toLowerCase());
                    }

                    // After a reset the key holds "", so the reset entry disappears until a
                    // default is chosen again. It is also hidden while offline.
                    if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.job_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                } else if(id == 2){

                    if (!preferences.hasSetting("customer_default_action_key")) {
                        preferences.setSetting("customer_default_action_key", "viewCustomer");
                    }

                    String defaultActionKey = preferences.getSetting("customer_default_action_key");

                    if((preferences.getBoolean("addCustomer", true)) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        if("addCustomer".equalsIgnoreCase(defaultActionKey)){
                            popup.getMenu().add(65536, R.id.add_customer, 0, "Add "+ customerName.toLowerCase()+" (default)");

                        } else {

                            popup.getMenu().add(65536, R.id.add_customer, 0,"Add "+ customerName.toLowerCase());
                        }
                    }

                    if("viewCustomer".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.view_customer, 0, "View "+ customerPlural.toLowerCase()+" (default)");

                    } else {
                        popup.getMenu().add(65536, R.id.view_customer, 0, "View "+ customerPlural.toLowerCase());
                    }

                    if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.customer_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                } else if(id == 24){
                    String label_defaulr_viewLeave;
                    // An empty icon label falls back to the fixed text "view leaves". Any other
                    // label is used exactly as given, with no lower-casing.
                    if (TextUtils.isEmpty(label)) {
                        label_defaulr_viewLeave = "View "+ "Leaves".toLowerCase();

                    } else {
                        label_defaulr_viewLeave = "View "+ label;
                    }
                    if (!preferences.hasSetting("leave_default_action_key")) {
                        preferences.setSetting("leave_default_action_key", "viewLeaves");
                    }

                    String defaultActionKey = preferences.getSetting("leave_default_action_key");

                    if((preferences.getBoolean("addLeave", true)) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        if("addLeave".equalsIgnoreCase(defaultActionKey)){
                            popup.getMenu().add(65536, R.id.add_leave, 0, "Apply for leave ( default)");

                        } else {

                            popup.getMenu().add(65536, R.id.add_leave, 0,"Apply for leave");
                        }
                    }

                    if("viewLeaves".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.view_leave, 0,label_defaulr_viewLeave + " (default)");

                    } else {
                        popup.getMenu().add(65536, R.id.view_leave, 0, label_defaulr_viewLeave);
                    }

                    if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.leave_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }

                } else if(id == 34){
                    // The tag is cast to long, which unboxes it, so it must be stored as a Long.
                    // An Integer tag throws ClassCastException, and a missing tag throws
                    // NullPointerException.
                    long workSpecId = (long) v.getTag(R.id.work_spec_id);
                    // The default key is stored per work spec id, so each work icon keeps its own
                    // default action.
                    if (!preferences.hasSetting("work_default_action_key_"+workSpecId)) {
                        preferences.setSetting("work_default_action_key_"+workSpecId,"viewWork");
                    }

                    // Reading with a "" fallback means a missing key behaves like a reset one, and
                    // the reset entry is hidden.
                    String defaultActionKey = preferences.getSettingOrDefault("work_default_action_key_"+workSpecId, "");

                    // Adding work is gated by the same addJob flag that the job icon uses. No
                    // productCode check applies here.
                    if((preferences.getBoolean("addJob", true)) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        if("addWork".equalsIgnoreCase(defaultActionKey)){
                            popup.getMenu().add(65536, R.id.add_work, 0, "Add "+ workName + " (default)");

                        } else {

                            popup.getMenu().add(65536, R.id.add_work, 0, "Add "+ workName);
                        }
                    }

                    if("viewWork".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.view_work, 0, "View "+ workName + " (default)");

                    } else {
                        popup.getMenu().add(65536, R.id.view_work, 0, "View "+ workName);
                    }

                    if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                        popup.getMenu().add(65536, R.id.work_menu_reset, 0, getResources().getString(R.string.menu_reset));
                    }
                }
            } else if( iconDto.getType() == 4){
                // Type 4 icons get the same work menu as the work branch of type 3, keyed by the
                // work spec id tag.
                long workSpecId = (long) v.getTag(R.id.work_spec_id);
                if (!preferences.hasSetting("work_default_action_key_"+workSpecId)) {
                    preferences.setSetting("work_default_action_key_"+workSpecId,"viewWork");
                }

                String defaultActionKey = preferences.getSettingOrDefault("work_default_action_key_"+workSpecId, "");

                if((preferences.getBoolean("addJob", true)) && !AppUtils.isOfflineMode(getApplicationContext())) {
                    if("addWork".equalsIgnoreCase(defaultActionKey)){
                        popup.getMenu().add(65536, R.id.add_work, 0, "Add "+ workName + " (default)");

                    } else {

                        popup.getMenu().add(65536, R.id.add_work, 0, "Add "+ workName);
                    }
                }

                if("viewWork".equalsIgnoreCase(defaultActionKey)){
                    popup.getMenu().add(65536, R.id.view_work, 0, "View "+ workName + " (default)");

                } else {
                    popup.getMenu().add(65536, R.id.view_work, 0, "View "+ workName);
                }

                if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                    popup.getMenu().add(65536, R.id.work_menu_reset, 0, getResources().getString(R.string.menu_reset));
                }
            }  else if( iconDto.getType() == 1){
                boolean addForm = preferences.getBoolean("addForm", true);

                // The form spec id tag must be a Long, for the same unboxing reason as the work
                // spec id.
                long formSpecId = (long) v.getTag(R.id.form_spec_id);
                if (!preferences.hasSetting("form_default_action_key_"+formSpecId)) {
                    preferences.setSetting("form_default_action_key_"+formSpecId,"viewForm");
                }
                String defaultActionKey = preferences.getSettingOrDefault("form_default_action_key_" +
                                formSpecId,
                        "");
                // When no form spec is found, the add entry is left out and only the view entry
                // and the reset entry can appear.
                FormSpec formSpec = appDataHelper.getFormSpec(formSpecId);
                // Adding a form needs all of these: the addForm flag, productCode not equal to 1,
                // a found spec that is not add-disabled, and online mode.
                if(addForm) {
                    if(userProduct != 1) {
                        if(formSpec != null) {
                            if(!formSpec.isAddDisabled() && !AppUtils.isOfflineMode(getApplicationContext())){
                                if("addForm".equalsIgnoreCase(defaultActionKey)){
                                    popup.getMenu().add(65536, R.id.add_form, 0, "Add "+ formName.toLowerCase() + " (default)");

                                } else {

                                    popup.getMenu().add(65536, R.id.add_form, 0, "Add "+ formName.toLowerCase());
                                }
                            }
                        }
                    }
                }

                if("viewForm".equalsIgnoreCase(defaultActionKey)){
                    popup.getMenu().add(65536, R.id.view_form, 0, "View "+ formPlural.toLowerCase() + " (default)");

                } else {
                    popup.getMenu().add(65536, R.id.view_form, 0, "View "+ formPlural.toLowerCase());
                }

                if(!TextUtils.isEmpty(defaultActionKey) && !AppUtils.isOfflineMode(getApplicationContext())) {
                    popup.getMenu().add(65536, R.id.form_menu_reset, 0, getResources().getString(R.string.menu_reset));
                }


            }

            // The listener is attached right after show. Both calls run on the UI thread, so no
            // click can arrive in between.
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A menu item with id 0 handles nothing and only shows a toast.
                    if (item.getItemId() != 0) {
                        if (item.getItemId() == R.id.add_job){
                            openAddJob("From home popup");
                        }  else if (item.getItemId() == R.id.view_job){
                            openJobs("From home popup");
                        }else  if (item.getItemId() == R.id.add_leave){
                            // When leaveLabels is null or has no entry for 24, an empty label is
                            // passed instead of null.
                            if(leaveLabels != null && leaveLabels.containsKey(24)){
                                openAddLeave("From home popup", leaveLabels.get(24));
                            } else {
                                openAddLeave("From home popup", "");
                            }
                        } else if (item.getItemId() == R.id.view_leave){
                            if(leaveLabels != null && leaveLabels.containsKey(24)){
                                openLeaves("From home popup", leaveLabels.get(24));
                            } else{
                                openLeaves("From home popup", "");
                            }
                        } else if (item.getItemId() == R.id.leave_menu_reset){
                            // Resetting writes "" instead of removing the key, so the seeding
                            // check above does not restore the view default on the next open.
                            preferences.setSetting("leave_default_action_key","");
                        }   else if (item.getItemId() == R.id.job_menu_reset){
                            preferences.setSetting("job_default_action_key","");
                        } else  if (item.getItemId() == R.id.add_customer) {
                            openAddCustomer("From home popup");
                        } else if (item.getItemId() == R.id.view_customer) {
                            openCustomerView("From home popup");
                        } else if (item.getItemId() == R.id.customer_menu_reset) {
                            preferences.setSetting("customer_default_action_key", "");
                        } else if(item.getItemId()==R.id.add_work){
                            // The spec ids are read from the view's tag at click time, so they
                            // reflect whatever the view carries when the item is picked.
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            openAddWork(workSpecId,"From home popup");
                        } else if(item.getItemId()==R.id.view_work){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            openViewWork(workSpecId,"From home popup");
                        } else if(item.getItemId()==R.id.work_menu_reset){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            preferences.setSetting("work_default_action_key_"+workSpecId,"");
                        } else if(item.getItemId()==R.id.add_form){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);

                            boolean isUniqueInstance = AppUtils.hasInstanceConfig(dayStore,appDataHelper.getUniqueId(formSpecId));
                            boolean isDependency = AppUtils.hasDependencyConfig(dayStore,appDataHelper.getUniqueId(formSpecId));
                            boolean isDailDep = AppUtils.hasSubmissionDependency(dailyStore,appDataHelper.getUniqueId(formSpecId));
                            // The branches are tried in order and the first match wins. So when a
                            // form has an instance config, the dependency and
                            // submission-dependency branches are never reached, even if those
                            // configs also exist.
                            if(!isUniqueInstance && !isDailDep && !isDependency) {
                                openAddForm(formSpecId, "From home popup");
                            } else if(isUniqueInstance && permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                if(!dayStore.isSelfCheck(appDataHelper.getUniqueId(formSpecId))) {
                                    openAddForm(formSpecId,"From home popup");
                                } else {
                                    String errorMesage = dayStore.getFailureMessage(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)));
                                    if(errorMesage != null){
                                        Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                    }  else {
                                        Toast.makeText(context,"Please Close Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else if(isUniqueInstance && !permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                openAddForm(formSpecId,"From home popup");
                            } else if(isDependency && permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(dayStore.getInstanceUniqueId(appDataHelper.getUniqueId(formSpecId))),preferences.getEmployeeId())){
                                openAddForm(formSpecId,"From home popup");
                            } else if(isDependency && !permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(dayStore.getInstanceUniqueId(appDataHelper.getUniqueId(formSpecId))),preferences.getEmployeeId())){
                                String errorMesage = dayStore.getFailureMessage(dayStore.getIdByCloseFormUniqueId(appDataHelper.getUniqueId(formSpecId)));
                                if(errorMesage != null){
                                    Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                }  else {
                                    Toast.makeText(context,"Please Fill Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                }
                            } else if(isDailDep && permissionChecker.isActiveForEmployee(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                openAddForm(formSpecId,"From home popup");
                            } else if(isDailDep && !permissionChecker.isActiveForEmployee(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                String errorMesage = dayStore.getFailureMessage(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)));
                                if(errorMesage != null){
                                    Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                }  else {
                                    Toast.makeText(context,"Please Fill Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }  else if(item.getItemId()==R.id.view_form){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);

                            boolean isUniqueInstance = AppUtils.hasInstanceConfig(dayStore,appDataHelper.getUniqueId(formSpecId));
                            boolean isDependency = AppUtils.hasDependencyConfig(dayStore,appDataHelper.getUniqueId(formSpecId));
                            boolean isDailDep = AppUtils.hasSubmissionDependency(dailyStore,appDataHelper.getUniqueId(formSpecId));
                            // This follows the same gate as the add branch above, so viewing is
                            // blocked or allowed under exactly the same conditions as adding.
                            if(!isUniqueInstance && !isDailDep && !isDependency) {
                                openFormView(formSpecId, "From home popup");
                            } else if(isUniqueInstance && permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                if(!dayStore.isSelfCheck(appDataHelper.getUniqueId(formSpecId))) {
                                openFormView(formSpecId,"From home popup");
                            } else {
                                    String errorMesage = dayStore.getFailureMessage(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)));
                                    if(errorMesage != null){
                                        Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                    }  else {
                                        Toast.makeText(context,"Please Close Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else if(isUniqueInstance && !permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                openFormView(formSpecId,"From home popup");
                            }  else if(isDependency && permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(dayStore.getInstanceUniqueId(appDataHelper.getUniqueId(formSpecId))),preferences.getEmployeeId())){
                                openFormView(formSpecId,"From home popup");
                            }  else if(isDependency && !permissionChecker.isActiveForEmployee(dayStore.getIdByInstanceUniqueId(dayStore.getInstanceUniqueId(appDataHelper.getUniqueId(formSpecId))),preferences.getEmployeeId())){
                                String errorMesage = dayStore.getFailureMessage(dayStore.getIdByCloseFormUniqueId(appDataHelper.getUniqueId(formSpecId)));
                                if(errorMesage != null){
                                    Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                }  else {
                                    Toast.makeText(context,"Please Fill Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                }
                            } else if(isDailDep && permissionChecker.isActiveForEmployee(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                openFormView(formSpecId,"From home popup");
                            } else if(isDailDep && !permissionChecker.isActiveForEmployee(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)),preferences.getEmployeeId())){
                                String errorMesage = dayStore.getFailureMessage(dailyStore.findConfigIdByReferenceFormId(appDataHelper.getUniqueId(formSpecId)));
                                if(errorMesage != null){
                                    Toast.makeText(context,""+errorMesage.trim(),Toast.LENGTH_SHORT).show();

                                }  else {
                                    Toast.makeText(context,"Please Fill Form Unique Instance Form",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }else if(item.getItemId()==R.id.form_menu_reset){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);
                            preferences.setSetting("form_default_action_key_"+formSpecId,"");
                        } else if(item.getItemId()==R.id.favourite_job){
                            // The favourite and unfavourite items pass type 3 for job, leave,
                            // customer and work ids, and type 1 for form spec ids.
                            saveDefaultActionWithMeta("12",3);
                        } else if(item.getItemId()==R.id.unfavourite_job){
                            saveDefaultAction("12",3);
                        } else if(item.getItemId()==R.id.favourite_leave){
                            saveDefaultActionWithMeta("24",3);
                        } else if(item.getItemId()==R.id.unfavourite_leave){
                            saveDefaultAction("24",3);
                        } else if(item.getItemId()==R.id.favourite_customer){
                            saveDefaultActionWithMeta("2",3);
                        } else if(item.getItemId()==R.id.unfavourite_customer){
                            saveDefaultAction("2",3);
                        } else if(item.getItemId()==R.id.favourite_formspec){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);
                            saveDefaultActionWithMeta(formSpecId+"",1);
                        } else if(item.getItemId()==R.id.unfavourite_formspec){
                            long formSpecId = (long) v.getTag(R.id.form_spec_id);
                            saveDefaultAction(formSpecId+"",1);
                        }  else if(item.getItemId()==R.id.favourite_work){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            saveDefaultActionWithMeta(workSpecId+"",3);
                        } else if(item.getItemId()==R.id.unfavourite_work){
                            long workSpecId = (long) v.getTag(R.id.work_spec_id);
                            saveDefaultAction(workSpecId+"",3);
                        }

                    } else {
                        Toast.makeText(HomeActivity.this,"item id not available",Toast.LENGTH_SHORT).show();
                    }
                    // Returning true marks every click as handled, including ids that match no
                    // branch.
                    return true;
                }
            });
        }

    }

}
