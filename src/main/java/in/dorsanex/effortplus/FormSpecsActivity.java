/*
 * Shows form templates in two tab pages, active and withdrawn, and restarts each page's loader
 * whenever the search query, the tab or a reload request changes. The query is held in
 * searchQuery. The static helpers pick a form: pickAndOpenForm opens the single visible spec or a
 * chooser whose pick is gated on instance, close-form and reference status. launchFormOrWarn then
 * opens the form editor or, in capture mode, goes through startCaptureIfPermitted to captureImage.
 * The pick travels in the static selectedIndex and is resolved against a reloaded spec list, so
 * that list must keep its order until the capture.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.List;

/**
 * Lists active and withdrawn form templates, with search.
 */
public class FormSpecsActivity extends BaseActivity
        implements Reloadable, SearchView.OnQueryTextListener,
        TabLayout.OnTabSelectedListener, SearchView.OnCloseListener, View.OnClickListener {

    /**
     * Form spec of the latest capture, set in captureImage just before the camera starts so it can
     * still be read after the camera returns.
     */
    public static Long lastFormSpecId;
    /**
     * Position in the visible form spec list chosen for capture. It is set by pickAndOpenForm or
     * launchFormOrWarn and read by captureImage, possibly after a permission round trip.
     */
    private static int selectedIndex;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private String titleText;
    private String formPluralLabel;
    private String searchQuery;
    private Menu optionsMenu;
    private MenuItem searchMenuItem;
    private DrawerFragment drawerFragment;
    /**
     * Set to this activity in onCreate and used where a Context is needed, including the
     * permission toasts.
     */
    private Context activeContext;
    private SearchView searchView;
    /**
     * Read from the launch extra in onCreate. getLongExtra gives 0 rather than null when
     * createLaunchIntent had no customer id.
     */
    private Long localCustomerId;
    private SettingsStore prefs;
    private ViewPager viewPager;

    /**
     * Requests the camera and storage permissions if they are missing, otherwise
     * starts the image capture.
     */
    public static void startCaptureIfPermitted(Context context) {
        // Capture proceeds if the camera permissions are held and the device has a camera;
        // otherwise permissions are requested and the capture waits for the permission result.
        boolean canCaptureImage = false;
        boolean templatesHaveImageFields = AppUtils.isColumnAvailable(EffortProvider.CAMERA_PERMISSIONS, context);
        if (templatesHaveImageFields && AppUtils.hasCameraHardware()) {
            canCaptureImage = true;
        }
        if (!canCaptureImage) {
            requestCameraPermissions(context);
            return;
        }
        // When hasStorageAccess reports false, the method ends here and no capture starts.
        if (!AppUtils.hasStorageAccess(context, true)) {
            return;
        }
        captureImage(context);
    }

    /**
     * Only FILL_FORM_FOR_CUSTOMER sets an action, which is the string getFormMode and
     * isFillFormForCustomer compare against. SHOW_FORM_SPECS leaves the action unset, and the
     * customer extra is added only when non-null.
     */
    public static Intent createLaunchIntent(Context context, FormMode mode, Long localCustomerId) {
        Intent intent = new Intent(context, FormSpecsActivity.class);
        switch (mode) {
            case FILL_FORM_FOR_CUSTOMER:
                intent.setAction("fill_form_for_customer");
                break;
            case SHOW_FORM_SPECS:
                break;
        }
        if (localCustomerId != null) {
            intent.putExtra("local_customer_id", localCustomerId);
        }
        return intent;
    }

    /**
     * Used by the chooser branches. It dismisses the dialog and applies the start-work rule, then
     * either opens the spec at position which or starts the capture flow for it.
     */
    public static void launchFormOrWarn(DialogInterface dialog, SignInModule module, List<FormSpec> formSpecs, int which, boolean startWorkMandatoryForActivities, boolean working, SettingsStore prefs, Context context, boolean capture) {
        dialog.dismiss();
        // A spec that belongs to the sign-in module is exempt from the start-work rule, and with
        // no module every spec is subject to it. Example: work required, not working, spec in
        // module gives dropPinForm false, so the form still opens.
        boolean dropPinForm = true;
        if (module != null) {
            dropPinForm = !AppUtils.isSpecInModule(module, formSpecs.get(which).getUniqueId());
        }
        if (startWorkMandatoryForActivities && !working && startWorkMandatoryForActivities && dropPinForm) {
            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
        } else {
            if (!capture) {
                Intent intent;
                // The engine setting picks the editor. The modern one gets its intent from
                // AdvancedFormActivity, while the classic FormActivity gets _id 0 and the form
                // spec id as extras.
                if (prefs.isModernFormEngine()) {
                    intent = AdvancedFormActivity.buildNewFormIntent(context, formSpecs.get(which).getFormSpecId());
                } else {
                    intent = new Intent(context, FormActivity.class);
                    intent.putExtra("_id", 0L);
                    intent.putExtra("form_spec_id", formSpecs.get(which).getFormSpecId());
                }
                context.startActivity(intent);
            } else {
                // The index is stored before capture because captureImage may run later, from
                // onRequestPermissionsResult, with only this static field to go on.
                selectedIndex = which;
                startCaptureIfPermitted(context);
            }
        }
    }

    /**
     * Starts the camera to capture an image for the selected form spec.
     */
    public static void captureImage(Context context) {
        AppUtils.prepareCaptureDirectory(context);
        // The photo goes to one fixed file in an app-named folder on external storage, so each
        // capture replaces the previous image.
        String path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/img-ocr.jpg";
        File photo = new File(path);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, "in.dorsanex.siemens.fileprovider", photo);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(photo);
        }
        // Creates the image folder when absent so the camera can write the file.
        File parentDir = new File(photo.getParent());
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        // Reloads the visible specs and indexes them with selectedIndex, so this list must match
        // the one the pick came from.
        List<FormSpec> formSpecs = FormSpecDao.getInstance(context).getVisibleFormSpecs(context);
        lastFormSpecId = formSpecs.get(selectedIndex).getFormSpecId();
        // The camera writes to imageUri. The cast below requires an Activity context, and the
        // result returns to that activity under request code 1234.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraIntent.putExtra("FORM_SPEC_ID", formSpecs.get(selectedIndex).getFormSpecId());
        ((Activity) context).startActivityForResult(cameraIntent, 1234);
    }

    private void refreshPages() {
        // Restarts the loader of every page the adapter returns; null pages are skipped.
        for (int i = 0; i != pagerAdapter.getCount(); ++i) {
            FormSpecsFragment page = (FormSpecsFragment) pagerAdapter.getItem(i);
            if (page == null) {
                continue;
            }
            page.startLoader();
        }
    }

    private static void requestCameraPermissions(Context context) {
        String[] permissions;
        // READ_EXTERNAL_STORAGE exists only from Jelly Bean on, so older versions ask for camera
        // and write access alone. The answer arrives in the activity's onRequestPermissionsResult
        // under code 10112.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        androidx.core.app.ActivityCompat.requestPermissions((Activity) context, permissions, 10112);
    }

    public static void startFormSelection(Context context) {
        pickAndOpenForm(context, false);
    }

    /**
     * Loads the visible specs and the start-work settings once, then opens the only spec directly
     * or shows a chooser; with no visible specs nothing happens. capture selects the photo flow
     * instead of the editor.
     */
    public static void pickAndOpenForm(final Context context, final boolean capture) {
        final FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        SignInModuleDao signInModuleDao = SignInModuleDao.getInstance(context.getApplicationContext());
        HomeScreenIconDao homeScreenIconDao = HomeScreenIconDao.getInstance(context.getApplicationContext());

        final SettingsStore prefs = SettingsStore.getInstance(context.getApplicationContext());

        final List<FormSpec> formSpecs = formSpecDao.getVisibleFormSpecs(context);
        final boolean startWorkMandatoryForActivities = prefs.getBoolean("startWorkMandatoryForActivities", false);
        final boolean working = prefs.getBoolean("working", false);

        // Sign-in module 4 of the current app, kept in a final one-element array that the dialog
        // listener reads.
        final SignInModule[] module = {signInModuleDao.findByModuleAndApp(4, homeScreenIconDao.getAppId())};
        // Titles are filled in list order, so the chooser position which indexes formSpecs
        // directly.
        final String[] formSpecNames = new String[formSpecs.size()];
        for (int i = 0; i != formSpecs.size(); ++i) {
            formSpecNames[i] = formSpecs.get(i).getTitle();
        }
        // A single spec skips the chooser and its dependency checks, but applies the same
        // start-work rule and engine choice as launchFormOrWarn.
        if (formSpecs != null && formSpecs.size() == 1) {
            final long formSpecId = formSpecs.get(0).getFormSpecId();
            boolean dropPinForm = true;
            if (module[0] != null) {
                dropPinForm = !AppUtils.isSpecInModule(module[0], formSpecs.get(0).getUniqueId());
            }
            if (startWorkMandatoryForActivities && !working && startWorkMandatoryForActivities && dropPinForm) {
                Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            } else {
                if (!capture) {
                    Intent intent;
                    if (prefs.isModernFormEngine()) {
                        intent = AdvancedFormActivity.buildNewFormIntent(context, formSpecId);
                    } else {
                        intent = new Intent(context, FormActivity.class);
                        intent.putExtra("_id", 0L);
                        intent.putExtra("form_spec_id", formSpecId);
                    }
                    context.startActivity(intent);
                } else {
                    selectedIndex = 0;
                    startCaptureIfPermitted(context);
                }
            }
        } else if (formSpecs.size() > 1) {
            // The chooser shows titles only, and each pick is checked against the spec's
            // dependency records before anything opens.
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder
                    .setItems(formSpecNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FormSubmissionInstanceConfigDao formSubmissionInstanceConfigDao = FormSubmissionInstanceConfigDao.getInstance(context);
                            FormSubmissionDependencyDao formSubmissionDependencyDao = FormSubmissionDependencyDao.getInstance(context);
                            FormSubmissionStatusDao formSubmissionStatusDao = FormSubmissionStatusDao.getInstance(context);
                            // The spec's unique id is looked up three ways: as an instance-config
                            // form, as a close form, and as a reference form in the dependency
                            // table.
                            boolean isForm = AppUtils.hasInstanceConfig(formSubmissionInstanceConfigDao, formSpecs.get(which).getUniqueId());
                            boolean isCloseForm = AppUtils.hasCloseFormInstance(formSubmissionInstanceConfigDao, formSpecs.get(which).getUniqueId());
                            boolean isReferenceForm = AppUtils.hasReferenceDependency(formSubmissionDependencyDao, formSpecs.get(which).getUniqueId());
                            // A spec with none of the three dependencies opens without further
                            // checks.
                            if (!isForm && !isReferenceForm && !isCloseForm) {
                                launchFormOrWarn(dialog, module[0], formSpecs, which, startWorkMandatoryForActivities, working, prefs, context, capture);
                            } else if (isForm && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecs.get(which).getUniqueId()), prefs.getEmployeeId())) {
                                if (!formSubmissionInstanceConfigDao.isSelfCheck(formSpecs.get(which).getUniqueId())) {
                                    launchFormOrWarn(dialog, module[0], formSpecs, which, startWorkMandatoryForActivities, working, prefs, context, capture);
                                } else {
                                    String failureMessage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecs.get(which).getUniqueId()));
                                    if (failureMessage != null) {
                                        Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else if (isForm && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSpecs.get(which).getUniqueId()), prefs.getEmployeeId())) {
                                // An instance-config spec whose config is not active for the
                                // employee opens normally. Since the two branches above cover both
                                // outcomes, the close-form and reference branches run only for
                                // specs without an instance config.
                                launchFormOrWarn(dialog, module[0], formSpecs, which, startWorkMandatoryForActivities, working, prefs, context, capture);
                            } else if (isCloseForm && formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(formSpecs.get(which).getUniqueId())), prefs.getEmployeeId())) {
                                launchFormOrWarn(dialog, module[0], formSpecs, which, startWorkMandatoryForActivities, working, prefs, context, capture);
                            } else if (isCloseForm && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionInstanceConfigDao.getIdByInstanceUniqueId(formSubmissionInstanceConfigDao.getInstanceUniqueId(formSpecs.get(which).getUniqueId())), prefs.getEmployeeId())) {
                                // Otherwise the message comes from the config found by the close
                                // form's own id, trimmed, with a default text when none is stored.
                                String failureMessage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionInstanceConfigDao.getIdByCloseFormUniqueId(formSpecs.get(which).getUniqueId()));
                                if (failureMessage != null) {
                                    Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                }
                            } else if (isReferenceForm && formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecs.get(which).getUniqueId()), prefs.getEmployeeId())) {
                                // A reference form opens only when its referenced config is active
                                // for the employee; otherwise that config's failure message, or a
                                // default, is shown.
                                launchFormOrWarn(dialog, module[0], formSpecs, which, startWorkMandatoryForActivities, working, prefs, context, capture);
                            } else if (isReferenceForm && !formSubmissionStatusDao.isActiveForEmployee(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecs.get(which).getUniqueId()), prefs.getEmployeeId())) {
                                String failureMessage = formSubmissionInstanceConfigDao.getFailureMessage(formSubmissionDependencyDao.findConfigIdByReferenceFormId(formSpecs.get(which).getUniqueId()));
                                if (failureMessage != null) {
                                    Toast.makeText(context, "" + failureMessage.trim(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
            builder.show();
        }
    }

    /**
     * Needs titleText set first, as onCreate does. Example: with default labels the subtitle reads
     * All form templates, and after submitting pump it reads Matching pump.
     */
    private void updateTitle() {
        if (TextUtils.isEmpty(searchQuery)) {
            getSupportActionBar().setSubtitle("All " + titleText.toLowerCase());
        } else {
            getSupportActionBar().setSubtitle("Matching " + searchQuery);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        refreshPages();
    }

    @Override
    public void reload() {
        refreshPages();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        refreshPages();
    }

    @Override
    public boolean onClose() {
        // Returning true overrides the search view's own close handling, so this method resets the
        // query, subtitle, action view, menu and pages itself.
        searchQuery = "";
        updateTitle();
        androidx.core.view.MenuItemCompat.collapseActionView(searchMenuItem);
        supportInvalidateOptionsMenu();
        refreshPages();
        if (this.searchView != null) {
            this.searchView.clearFocus();
        }
        return true;
    }

    public String getTitleText() {
        return titleText;
    }

    public FormMode getFormMode() {
        // Compares against the action set by createLaunchIntent; any other or missing action means
        // SHOW_FORM_SPECS.
        if ("fill_form_for_customer".equals(getIntent().getAction())) {
            return FormMode.FILL_FORM_FOR_CUSTOMER;
        } else {
            return FormMode.SHOW_FORM_SPECS;
        }
    }

    public String getSearchText() {
        return searchQuery;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public boolean isFillFormForCustomer() {
        return "fill_form_for_customer".equals(getIntent().getAction());
    }

    @Override
    public void onBackPressed() {
        // An open search is closed first, so back leaves the screen only when the search is
        // iconified. searchView is assigned in onCreateOptionsMenu, which must have run.
        if (!searchView.isIconified()) {
            onClose();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == this.searchView) {
            // Clicking the search view refills it with the last submitted query without submitting
            // it again.
            this.searchView.setQuery(searchQuery, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerFragment.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_specs);
        activeContext = this;
        localCustomerId = getIntent().getLongExtra("local_customer_id", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        EffortApplication.setActivity(null);

        prefs = SettingsStore.getInstance(getApplicationContext());
        // Labels come from stored settings with defaults, so with none stored the title is Form
        // templates and the drawer label is Forms.
        formPluralLabel = prefs.getStringOr("label_form_plural", "Forms");
        titleText = prefs.getStringOr("label_form_singular", "Form") + " templates";
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titleText);
        updateTitle();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            // Page 0 lists active specs and page 1 withdrawn ones, created with false and true;
            // refreshPages walks the pages in this order.
            pagerAdapter.addFragment(FormSpecsFragment.newInstance(false), "Active");
            pagerAdapter.addFragment(FormSpecsFragment.newInstance(true), "Withdrawn");
            viewPager.setAdapter(pagerAdapter);
        }
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab changes reach onTabSelected and onTabReselected, both of which restart the page
        // loaders.
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);

        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.configure(10, formPluralLabel, null, this);
        FormSpecDao.getInstance(activeContext.getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_specs, menu);
        optionsMenu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);
        // The search widget exists only once the menu is inflated, so searchView is null until
        // this runs.
        searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint("Search for " + titleText.toLowerCase());
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search action clears the query and reloads the pages unfiltered,
                // as onClose does.
                searchQuery = "";
                updateTitle();
                supportInvalidateOptionsMenu();
                refreshPages();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance at every item; the home button then acts as back, which
        // closes an open search before leaving.
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncDrawerState(savedInstanceState);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not filter. Only an emptied field resets the search, and new text takes
        // effect on submit.
        if (TextUtils.isEmpty(newText)) {
            searchQuery = "";
            updateTitle();
            refreshPages();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query replaces the previous one, shows in the subtitle and reloads every
        // page.
        searchQuery = query;
        updateTitle();
        refreshPages();
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, stops the flow with a toast.
        if (grantResults.length == 0) {
            Toast.makeText(activeContext, "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
            return;
        }
        // One denied permission stops the flow. The request code is not checked, so any result
        // with every grant starts the capture.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(activeContext, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Resumes the capture with the selectedIndex stored before the request.
        captureImage(activeContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.registerScreen(this);
        AppUtils.refreshSession(activeContext);
        EffortApplication.onActivityResumed();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    public enum FormMode {
        FILL_FORM_FOR_CUSTOMER,

        SHOW_FORM_SPECS
    }
}
