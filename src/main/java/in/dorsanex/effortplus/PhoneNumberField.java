/*
 * Provides a form field for entering a phone number, with optional number verification. In edit
 * mode it builds a row holding an EditText, an optional contact-picker button and, when the item
 * has spec instances, Verify and Edit buttons. In view mode it builds a selectable TextView that
 * links phone numbers. Child views are found again by their tags, and onViewBound dispatches
 * clicks by tag. Both picker and verification activities are started with the item's view id as
 * request code, so their results return through onActivityResult. The item's verified flag decides
 * whether the field is locked, whether Edit is visible and whether Verify is hidden.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class PhoneNumberField extends BaseInputHelper {
    /**
     * These tags are how the finder methods and onViewBound find the child views again.
     * onViewBound compares a clicked view's tag against them case-insensitively, so they must stay
     * distinct.
     */
    private static final String VERIFY_BUTTON_TAG = "verify_button";
    private static final String EDIT_BUTTON_TAG = "edit_button";
    private static final String PICK_PHONE_CONTACTS_BUTTON_TAG = "pick_phone_contacts_button";
    private static final String PHONE_FIELD_LAYOUT_TAG = "phone_field_layout";
    private static final String PHONE_FIELD_TAG = "phone_field";
    /**
     * Created once in the constructor and reused by createView, by the Edit button listener and by
     * the text watcher, so every edit-mode row built by this helper shares this one EditText.
     */
    final EditText phoneField;
    /**
     * Read from settings in createView, with a default of true when the key is absent.
     */
    private boolean pickContactEnabled;

    public PhoneNumberField(Context context, FormController host, FormItem item) {
        super(context, host, item);
        this.phoneField = new EditText(context);
    }

    /**
     * Like the other finders, this returns null when the view is null or when neither the view nor
     * any descendant carries the tag.
     */
    private ImageButton findPickContactsButton(View view) {
        if (view != null) {
            return (ImageButton) view.findViewWithTag(PICK_PHONE_CONTACTS_BUTTON_TAG);
        }
        return null;
    }

    private EditText findPhoneField(View view) {
        if (view != null) {
            return (EditText) view.findViewWithTag(PHONE_FIELD_TAG);
        }
        return null;
    }

    /**
     * Returns null when the row has no phone field, for example the read-only TextView built in
     * view mode.
     */
    private String getPhoneNumber(View view) {
        EditText phoneField = findPhoneField(view);
        if(phoneField != null) {
            return getViewText(phoneField);
        }
        return null;
    }

    private Button findVerifyButton(View view) {
        if (view != null) {
            return (Button) view.findViewWithTag(VERIFY_BUTTON_TAG);
        }
        return null;
    }

    /**
     * With contacts permission it opens the phone-number picker, and the chosen row comes back to
     * onActivityResult. Without permission it requests it, and onPermissionResult launches the
     * same picker if the permission is granted.
     */
    private void pickPhoneContact() {
        if (AppUtils.hasPermissions(EffortProvider.CONTACTS_PERMISSIONS, context)) {
            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            host.getHostActivity().startActivityForResult(intent, item.getViewId());
        } else {
            requestContactsPermission(PICK_PHONE_CONTACTS_BUTTON_TAG);
        }
    }

    /**
     * Shows the host message keyed by the tag, then requests READ_CONTACTS alone, using the item's
     * view id as request code.
     */
    private void requestContactsPermission(String tag){
        host.setLastButtonTag(tag);
        String[] permissions;
        permissions = new String[]{Manifest.permission.READ_CONTACTS};
        if(ActivityCompat.shouldShowRequestPermissionRationale(host.getHostActivity(), Manifest.permission.READ_CONTACTS)){
            permissions = new String[]{Manifest.permission.READ_CONTACTS};
        }
        ActivityCompat.requestPermissions(host.getHostActivity(),permissions,item.getViewId());
    }

    /**
     * In this code it is applied to the Edit button. The button is shown only when the item has
     * spec instances and the number is verified, so Edit appears once verification is done. A null
     * button is ignored.
     */
    private void setVerifyButtonVisibility(Button buttonView) {
        if (buttonView == null) {
            return;
        }
        if (item.hasSpecInstances(host) && item.isPhoneNumberVerified()) {
            buttonView.setVisibility(View.VISIBLE);
        } else {
            buttonView.setVisibility(View.GONE);
        }
    }

    /**
     * A verified number with spec instances locks the field. With no spec flag, the field follows
     * the item's editability. With a spec flag it is always disabled. There is no null check, so
     * callers must pass a field that was actually found.
     */
    private void setPhoneFieldEnabled(EditText buttonView) {
        if (item.hasSpecInstances(host) && item.isPhoneNumberVerified()) {
            buttonView.setEnabled(false);
        } else if(!item.isSpecComputed(host)) {
            if(item.isEditableItem()) {
                buttonView.setEnabled(item.isEditableItem());
            } else {
                buttonView.setEnabled(false);
            }
        } else {
            buttonView.setEnabled(false);
        }
    }

    /**
     * A verified number hides Verify. Otherwise Verify is shown and enabled only for a non-empty
     * number whose length is within the inclusive min/max bounds. Example: with min 10 and max 12,
     * "98765" (length 5) leaves it disabled, and "9876543210" (length 10) enables it.
     */
    private void updateVerifyButtonState(View rootView) {
        Button buttonView = findVerifyButton(rootView);
        if (buttonView != null) {
            if (item.isPhoneNumberVerified()) {
                buttonView.setVisibility(View.GONE);
            } else {
                buttonView.setVisibility(View.VISIBLE);
                // An empty number never enables verification
                boolean enabled = false;
                String phone = getPhoneNumber(rootView);
                if (TextUtils.isEmpty(phone) == false) {
                    enabled = true;
                    // A null bound means that side is not checked.
                    if (item.getFieldSpec(host).getMinLength() != null) {
                        if (phone.length() < item.getFieldSpec(host).getMinLength()) {
                            enabled = false;
                        }
                    }
                    if (item.getFieldSpec(host).getMaxLength() != null) {
                        if (phone.length() > item.getFieldSpec(host).getMaxLength()) {
                            enabled = false;
                        }
                    }
                }
                buttonView.setEnabled(enabled);
            }
        }
    }

    private Button findEditButton(View view) {
        if (view != null) {
            return (Button) view.findViewWithTag(EDIT_BUTTON_TAG);
        }
        return null;
    }

    /**
     * Opens the system details screen for this package so the user can grant a permission they had
     * denied permanently. It is started with the item's view id, so the return also passes through
     * onActivityResult, which ignores any result other than OK.
     */
    public void openAppSettings()
    {
        Intent intent = new Intent();
        Uri uri = Uri.fromParts("package",context.getPackageName(), null);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(uri);
        host.getHostActivity().startActivityForResult(intent,item.getViewId());
    }

    @Override
    public View createView() {
        // Edit mode builds the interactive row. Otherwise a read-only text view is built.
        if (host.isInEditMode()) {
            LinearLayout phoneFieldLayout = new LinearLayout(context);
            item.applyViewTags(phoneFieldLayout, PHONE_FIELD_LAYOUT_TAG);
            LinearLayout.LayoutParams params;
            // With unsaved changes the row is horizontal, and each child gets zero width and
            // weight 0.5. Otherwise the children are stacked vertically at full width. All
            // children share this one params object.
            if (host.hasUnsavedChanges()) {
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                phoneFieldLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                phoneFieldLayout.setOrientation(LinearLayout.VERTICAL);
            }
            host.styleTextView(phoneField);
            phoneField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            // Limits typed input to the spec's maximum length when one is set.
            if(item.getFieldSpec(host).getMaxLength() !=null) {
                int maxLength = item.getFieldSpec(host).getMaxLength();
                InputFilter.LengthFilter filter = new InputFilter.LengthFilter(maxLength);
                phoneField.setFilters(new InputFilter[]{filter});
            }
            // The cast requires the context to implement OnFocusChangeListener; otherwise a
            // ClassCastException is thrown here.
            phoneField.setOnFocusChangeListener((View.OnFocusChangeListener) context);
            item.applyViewTags(phoneField, PHONE_FIELD_TAG);

            phoneFieldLayout.addView(phoneField, params);

            Button verifyButton = null;
            pickContactEnabled = SettingsStore.getInstance(context).getBoolean("pickContactFromPhoneBook", true);
            if (pickContactEnabled) {
                ImageButton pickContactsButton = new ImageButton(context);
                pickContactsButton.setImageResource(R.drawable.contacts_icon);
                pickContactsButton.setBackgroundColor(Color.TRANSPARENT);
                phoneFieldLayout.addView(pickContactsButton, params);
                item.applyViewTags(pickContactsButton, PICK_PHONE_CONTACTS_BUTTON_TAG);
                // Clicks go to the host listener. onViewBound handles the pick tag by calling
                // pickPhoneContact.
                pickContactsButton.setOnClickListener(host);
                pickContactsButton.setVisibility(View.VISIBLE);
            }
            // Verify and Edit buttons, and the text watcher, are only added when the item has spec
            // instances.
            if (!item.hasSpecInstances(host)) {
            } else {
                verifyButton = new Button(context);
                host.styleTextView(verifyButton);
                verifyButton.setText("Verify");
                // As with focus changes, the context must implement OnClickListener.
                verifyButton.setOnClickListener((View.OnClickListener) context);
                item.applyViewTags(verifyButton, VERIFY_BUTTON_TAG);
                phoneFieldLayout.addView(verifyButton, params);

                Button editButton = new Button(context);
                host.styleTextView(editButton);
                editButton.setText("Edit");

                // Edit clears the verified flag in memory only; unlike the Edit branch of
                // onViewBound, it does not save. It then restores the field text from the remote
                // value, or from the display value when remote is empty, re-evaluates the lock and
                // recomputes Verify. The lookups here search starting from the clicked button v.
                editButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        item.setPhoneNumberVerified(false);
                        Button button = findEditButton(v);
                        setVerifyButtonVisibility(button);
                        if(!TextUtils.isEmpty(item.getRemoteValue())) {
                            phoneField.setText(item.getRemoteValue());
                        } else {
                            phoneField.setText(item.getDisplayValue());
                        }
                        setPhoneFieldEnabled(phoneField);
                        updateVerifyButtonState(v);
                    }

                });

                setVerifyButtonVisibility(editButton);
                item.applyViewTags(editButton, EDIT_BUTTON_TAG);
                phoneFieldLayout.addView(editButton, params);

                // Final copy so the anonymous watcher can capture the layout.
                final View layout = phoneFieldLayout;
                // Every text change re-runs the length checks, so Verify enables and disables as
                // the user types.
                phoneField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateVerifyButtonState(layout);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            // updateView fills in the text and button states before the row is returned. The font
            // style is applied afterwards so it sits on top of the host's styling.
            updateView(phoneFieldLayout);
            applyTextStyleById(phoneField, item.getFieldFontSpecId());
            return phoneFieldLayout;
        } else {
            // Read-only mode: medium text, phone numbers linkified so they can be tapped, and text
            // made selectable on API 11 and above.
            TextView tv = new TextView(context);
            tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            tv.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tv.setTextIsSelectable(true);
            }
            updateView(tv);
            applyTextStyleById(tv, item.getFieldFontSpecId());
            return tv;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results change nothing, whether they come from the picker,
        // verification or settings.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A picker result carries a contact data URI. Only its NUMBER column is queried, and the
        // first row's value becomes both the display and remote value and is saved. An empty
        // cursor shows an error toast instead.
        Uri uri = intent.getData();
        if (uri != null) {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int column = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String phoneNumber = c.getString(column);
                    item.setDisplayValue(phoneNumber);
                    item.setRemoteValue(phoneNumber);
                    item.saveItem(host.getDatabase());
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.pick_contact_error), Toast.LENGTH_SHORT).show();
                }
                // Closed on both the success and the empty-cursor paths.
                c.close();
            }
        }
        // This runs for every OK result, including picker results, because every launch shares the
        // item's view id as request code. The verified flag is always reset from the returned
        // intent and saved.
        boolean isVerified = PhoneNumberVerificationActivity.isVerified(intent);
        item.setPhoneNumberVerified(isVerified);
        item.saveItem(host.getDatabase());
        refreshDefault();
    }

    @Override
    public void onViewBound(View view) {
        // Clicks routed here are dispatched on the clicked view's tag.
        String tag = (String) view.getTag();
        if (VERIFY_BUTTON_TAG.equalsIgnoreCase(tag)) {
            View rootView = host.getItemView(item);
            // refreshView first copies the typed text into the item and saves it, so the number
            // sent for verification matches what is stored. It is sent with the host's current
            // time and the wall-clock milliseconds.
            refreshView(rootView);
            Intent intent = PhoneNumberVerificationActivity
                    .createIntent(host, getPhoneNumber(rootView), host.getFormId(), System.currentTimeMillis(), item);
            host.getHostActivity().startActivityForResult(intent, item.getViewId());
        } else if (EDIT_BUTTON_TAG.equalsIgnoreCase(tag)) {
            // Unlike the inline Edit listener, this path saves the cleared flag before updateView
            // recomputes the row's states.
            item.setPhoneNumberVerified(false);
            item.saveItem(host.getDatabase());
            View phoneFieldLayout = host.getItemView(item);
            updateView(phoneFieldLayout);
        } else if (PICK_PHONE_CONTACTS_BUTTON_TAG.equalsIgnoreCase(tag)) {
            pickPhoneContact();
        }
    }

    @Override
    public void onPermissionResult(int requestCode,String[] permissions,int[] grantResults){
        // An empty result array (an interrupted request) only shows a toast.
        if (grantResults.length == 0) {
            Toast.makeText(context, "Permissions denied. Cannot continue.", Toast.LENGTH_LONG).show();
            return;
        }

        // Only index 0 is checked, which is READ_CONTACTS because that is the only permission
        // requested. A grant launches the same picker as pickPhoneContact.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            host.getHostActivity().startActivityForResult(intent, item.getViewId());

        } else if(!ActivityCompat.shouldShowRequestPermissionRationale(host.getHostActivity(),Manifest.permission.READ_CONTACTS)){
            AlertDialog.Builder gotoSettingsDialog =new AlertDialog.Builder(context)
                    .setMessage("You have permanently disabled the contacts permission, Click on the go to settings to enable the permission.")
                    .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    })
                    .setNegativeButton("Don't Go", null)
                    .setCancelable(false);
            AlertDialog alertDialog =gotoSettingsDialog.create();
            alertDialog.setTitle("Give permission manually");
            alertDialog.show();

        } else {
            // The remaining case is a denial where a rationale can still be shown, which gets a
            // toast.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    @Override
    protected void setViewEnabled(View itemView, boolean enabled) {
        super.setViewEnabled(itemView, enabled);
        host.setViewEnabled(findVerifyButton(itemView), enabled);
        host.setViewEnabled(findEditButton(itemView), enabled);
        // The buttons follow the enabled flag directly. The phone field is enabled only when the
        // row is enabled and the number is not yet verified.
        host.setViewEnabled(findPhoneField(itemView), (!item.isPhoneNumberVerified() && enabled));
        host.setViewEnabled(findPickContactsButton(itemView),enabled);
    }

    @Override
    public boolean refreshView(View itemView) {
        super.refreshView(itemView);

        if (itemView == null) {
            return false;
        }
        if (!item.isSpecComputed(host)) {
            String previousText = item.getRemoteValue();
            EditText phoneField = findPhoneField(itemView);
            // The local value is cleared, and both the remote and display values take the field's
            // text before saving. Example: remote "123" with field text "1234" saves "1234" and
            // returns true.
            item.setLocalValue(null);
            item.setRemoteValue(getViewText(phoneField));
            item.setDisplayValue(getViewText(phoneField));
            item.saveItem(host.getDatabase());
            return !TextUtils.equals(previousText, item.getRemoteValue());
        }
        return false;
    }

    @Override
    public void updateView(View itemView) {
        super.updateView(itemView);
        if (itemView == null) {
            return;
        }
        // The read-only view is a TextView and just shows the display value. An ImageView is left
        // alone. Anything else is treated as the edit-mode layout.
        if (itemView instanceof TextView) {
            ((TextView) itemView).setText(item.getDisplayValue());
        } else if (itemView instanceof ImageView) {
        } else {
            Button editButton = findEditButton(itemView);
            setVerifyButtonVisibility(editButton);
            EditText phoneField = findPhoneField(itemView);
            // A non-empty remote value takes precedence over the display value.
            if(!TextUtils.isEmpty(item.getRemoteValue())) {
                phoneField.setText(item.getRemoteValue());
            } else {
                phoneField.setText(item.getDisplayValue());
            }
            setPhoneFieldEnabled(phoneField);
            updateVerifyButtonState(itemView);
        }
    }
}
