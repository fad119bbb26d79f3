package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.siemens.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormFragment extends Fragment implements OnFocusChangeListener, TrackingController,
    TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener,
    ActivityCompat.OnRequestPermissionsResultCallback {

  private static final int FIELD_VISIBLE = 1;
  private static final int PICK_ENTITY_ACTIVITY = 0x5;
  private static final int PICK_EMPLOYEE_ACTIVITY = 0xb;
  private static final int PICK_AUDIO_ACTIVITY = 0x15;

  private CustomEntityFilterDao dataProvider;
  private FormFileRepository attachmentStore4;

  FormField2 focusedItem;

  private boolean editMode;

  LinearLayout.LayoutParams fieldLayoutParams;
  private Integer playAction = 1;
  private Integer deleteAction = 2;
  private Integer pickAction = 4;
  private boolean hasStoredChoices;
  private Button actionButton;
  private Long employeeFilterId;
  private Long endFilterId;


  private boolean contactPickerEnabled;
  private long parentRowId;

  private FormField2 lastItem;
  private long lastFieldId;

  Context context;
  Context appContext;

  private SettingsStore settings;

  private TaggedDatePickerDialog commonHelper;

  private Long selectedId;

  private ArrayList<String> choiceList;

  private RefreshThread downloadThread;


  private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<>();


  class EmptyTextWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  }


  void addFormField(final FormField2 formField, LinearLayout fieldsLayout) {
    boolean computedValue = false;
    // A null computed flag counts as not computed; computed fields are shown disabled with a hint
    // and get no barcode button.
    if (formField.isComputed() != null) {
      computedValue = formField.isComputed();
    }


    TextInputLayout textInputLayout = new TextInputLayout(context);
    ImageView helpHintIcon = new ImageView(context);



    EditText editField = new EditText(context);
    if (computedValue) {
      editField.setEnabled(false);
      editField.setHint("Computed field");
    }
    switch (formField.getType()) {
      case 1:
        Integer mode3 = formField.getTextOption();

        editField.addTextChangedListener(new EmptyTextWatcher());

        // A null text option would throw on unboxing here, so text fields need a text option set.
        if (mode3 > 0) {
          Utils.applyTextOption(editField);
        }

        editField.setGravity(Gravity.TOP);


        Integer lines = formField.getMinLines();
        // A positive minimum line count switches the field to multi-line input; null or zero keeps
        // the single-line default.
        if (lines != null && lines > 0) {
          editField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
              | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
          editField.setMinLines(lines);
          editField.setSelection(0);
        }
        break;
      case 10:
        editField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        break;


      case 35:
        Integer mode5 = formField.getTextOption();

        editField.addTextChangedListener(new EmptyTextWatcher());

        if (mode5 > 0) {
          Utils.applyTextOption(editField);
        }
        editField.setGravity(Gravity.TOP);
        editField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editField.setBackground(context.getDrawable(R.drawable.rtf_edittext_background));
        editField.setMinLines(6);
        editField.setMaxLines(6);
        editField.setSelection(0);
        editField.setPadding(5, 5, 5, 5);
        editField.setVerticalScrollBarEnabled(true);
        editField.isVerticalScrollBarEnabled();
        // Keep the parent from scrolling while the text area itself is being scrolled.
        editField.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Touch handling is taken away from the parent until the finger lifts, so swipes
            // scroll the fixed six-line area instead of the page; returning false lets the text
            // field still handle the touch.
            if (v.getId() == editField.getId()) {
              v.getParent().requestDisallowInterceptTouchEvent(true);
              switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                  v.getParent().requestDisallowInterceptTouchEvent(false);
                  break;
              }
            }
            return false;
          }
        });
        break;
      case 2:
      case 16:
        editField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Computed numeric fields get no text watcher, since the user can't edit them.
        if (!computedValue) {
          editField.addTextChangedListener(new EmptyTextWatcher());
        }
        break;
      case 8:
        editField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        break;
      case 9:
        editField.setInputType(InputType.TYPE_CLASS_PHONE);
        break;
    }

    boolean enableBarcodeScanning = formField.isBarcodeScanEnabled() == null ? false : formField.isBarcodeScanEnabled();
    ImageButton scanBarCodeView = new ImageButton(context);

    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);


    textInputLayout.addView(editField, fieldLayoutParams);

    if (formField.getType() != 35) {
      helpHintIcon.setImageResource(R.drawable.show_help_text_icon);
    }

    LinearLayout.LayoutParams helpIconParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    linearLayout.addView(textInputLayout, createWeightedLayoutParams());
    linearLayout.addView(helpHintIcon, helpIconParams);


    FieldSpecExtraStore fieldSpecExtraStore = FieldSpecExtraStore.getInstance(context);

    String helpHintMessage = fieldSpecExtraStore.getHelpText(formField.getSpecId());
    String allowedFileType = null;
    // The allowed-type hints are added only in edit mode, when files can be picked; the video size
    // limit comes from settings and defaults to 20 MB.
    if (editMode) {
      helpHintIcon.setImageResource(R.drawable.show_help_text_icon);
      allowedFileType = null;
      if (formField.getType() == 22) {
        allowedFileType = "Allowed file types (mp3, ogg, wav, m4a)";
      }
      if (formField.getType() == 27) {
        allowedFileType = "Allowed file types (mp4, ogv, webm) " + "Maxsize: " + settings
            .getInt("pickVideoFileSizeRestriction", 20) + "MB";
      }
      if (formField.getType() == 12) {
        allowedFileType = "Allowed file types (jpg, jpeg, png, gif, svg)";
      }
      if (formField.getType() == 33) {
        allowedFileType = "Allowed file types(xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) "
            + "Maxsize: 10MB ";
      }
    }
    // The file-type hint is appended on a new line after any configured help text, or stands alone
    // when there is none.
    if (allowedFileType != null) {
      if (helpHintMessage != null) {
        helpHintMessage = fieldSpecExtraStore.getHelpText(formField.getSpecId()) + "\n" + allowedFileType;
      } else {
        helpHintMessage = allowedFileType;
      }
    } else {
      if (fieldSpecExtraStore.getHelpText(formField.getSpecId()) != null) {
        helpHintMessage = fieldSpecExtraStore.getHelpText(formField.getSpecId());
      }
    }


    // The help icon stays hidden when the message is null, empty or only whitespace, so the dialog
    // never opens with no text.
    if (TextUtils.isEmpty(helpHintMessage) || helpHintMessage.trim().isEmpty()) {
      helpHintIcon.setVisibility(View.GONE);
    } else {
      helpHintIcon.setVisibility(View.VISIBLE);
    }

    final String dialogMessage = helpHintMessage;
    helpHintIcon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("Info")
            .setMessage(dialogMessage)
            .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
      }

    });

    // The barcode button is offered only for editable, non-computed fields with scanning switched
    // on; the tapped field becomes focusedItem so the scan result knows where to go.
    if (!computedValue && enableBarcodeScanning && editMode) {
      linearLayout.addView(scanBarCodeView);
      formField.setSubView(scanBarCodeView);
      scanBarCodeView.setImageResource(R.drawable.barcode);
      scanBarCodeView.setBackgroundColor(Color.TRANSPARENT);

      scanBarCodeView.setPadding(0, 0,
          context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right), 0);
      LinearLayout.LayoutParams scanCodeParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      scanCodeParams.gravity = Gravity.CENTER_VERTICAL;
      scanBarCodeView.setLayoutParams(scanCodeParams);
      scanBarCodeView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          focusedItem = formField;
          startBarcodeScan();
        }
      });
    }

    // The phone-book picker is shown by default unless the setting turns it off.
    if (formField.getType() == 9) {
      contactPickerEnabled = settings.getBoolean("pickContactFromPhoneBook", true);

      if (contactPickerEnabled) {
        ImageButton contactPickerView = new ImageButton(context);
        linearLayout.addView(contactPickerView);
        formField.setSubView(contactPickerView);
        contactPickerView.setImageResource(R.drawable.contacts_icon);
        contactPickerView.setBackgroundColor(Color.TRANSPARENT);

        contactPickerView.setPadding(0, 0, 6, 0);
        LinearLayout.LayoutParams pickContactIconParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickContactIconParams.gravity = Gravity.CENTER_VERTICAL;
        contactPickerView.setLayoutParams(pickContactIconParams);

        contactPickerView.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            focusedItem = formField;
            pickContact();
          }

        });

      }
    }


    fieldsLayout.addView(linearLayout, createWeightedLayoutParams());


    // The field is linked to its view both ways, so the shared focus listener can find the
    // FormField2 from the tag.
    formField.setView(editField);
    formField.setInputLayout(textInputLayout);
    editField.setTag(formField);
    editField.setOnFocusChangeListener(this);
    textInputLayout.setId(R.id.label_for_view);
    Utils.decorateField(fieldsLayout, textInputLayout, appContext);
    Utils.styleEditText(editField, appContext);

    setEditorActionListener(editField, formField);
  }


  void focusField(View view, FormField2 formField) {

    // Focus moves to the next editable field after the given one; lastItem follows it and becomes
    // null when no editable field remains.
    focusedItem = findNextEditableField(formField);
    lastItem = focusedItem;
    if (focusedItem != null) {

      if (focusedItem.getView() != null) {
        // The keyboard is hidden only when the next field is not a text field, so moving between
        // text fields keeps it open.
        if (!(focusedItem.getView() instanceof EditText)) {
          InputMethodManager im = (InputMethodManager) view.getContext()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        focusCurrentField();
      }

    }
  }


  @Override
  public void updateWorkAction(Long workId, Long formId, boolean hasForm, boolean isActionCompleted,
      Long departmentFilterId, Long workTypeFilterId, boolean reachedNearLocation) {

    // The department and work-type ids are kept as the employee and end filters before the action
    // status is refreshed.
    employeeFilterId = departmentFilterId;
    endFilterId = workTypeFilterId;
    updateActionStatus(workId, formId, reachedNearLocation, hasForm, isActionCompleted, false);
  }


  void addAttachmentControls(final FormField2 formField, LinearLayout fieldsLayout) {

    final LinearLayout attachFieldsLayout = new LinearLayout(context);
    attachFieldsLayout.setOrientation(LinearLayout.VERTICAL);

    LinearLayout controlLayout = new LinearLayout(context);
    controlLayout.setOrientation(LinearLayout.HORIZONTAL);

    final Button deleteButton = new Button(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      deleteButton.setAllCaps(true);
    }
    final Button downloadButton = new Button(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      downloadButton.setAllCaps(true);
    }

    downloadButton.setBackgroundResource(0);


    downloadButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        formField.setSubViewId(playAction);
        formField.setSubView(downloadButton);
        focusedItem = formField;
        focusCurrentField();
        MediaValue currentVal = formField.getMediaValue();

        if (!TextUtils.isEmpty(
            currentVal.getLocalPath())) {
          try {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            File targetFile = new File(currentVal.getLocalPath());
            Uri outputFileUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              outputFileUri = FileProvider.getUriForFile(context,
                  "in.dorsanex.siemens.fileprovider", targetFile);
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
              outputFileUri = Uri.fromFile(targetFile);
            }

            intent.setDataAndType(outputFileUri, currentVal.getMimeType());
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to view document", Toast.LENGTH_SHORT).show();
          }
        } else if (TextUtils.isEmpty(currentVal.getLocalPath()) && currentVal.getRemoteId() != null) {
          Utils.initTracking(appContext);
          Utils.trackEvent("actionClick", "viewMedia", "From form", ViewMediaAction.class.getSimpleName());

          if (currentVal.getRemoteId() != null) {
            currentVal.setLocalPath(null);
            // Toggle the download request for this attachment.
            if (currentVal.isDownloadRequested() == null) {
              currentVal.setDownloadRequested(true);
            } else if (currentVal.isDownloadRequested() != null && currentVal.isDownloadRequested() == false) {
              currentVal.setDownloadRequested(!currentVal.isDownloadRequested());
            }
            // While a download is queued or running, the delete button is hidden so the attachment
            // can't be cleared mid-transfer; the label shows progress, for example "40%
            // downloaded..", or the queued text when no progress exists yet.
            if (currentVal.isDownloadRequested()) {
              if (currentVal.getDownloadProgress() != null) {
                downloadButton.setText(currentVal.getDownloadProgress() + "% downloaded..");
                deleteButton.setVisibility(View.GONE);
              } else {
                downloadButton
                    .setText(context.getResources().getString(R.string.download_in_queue));
                deleteButton.setVisibility(View.GONE);
              }
            } else {
              downloadButton.setText(context.getResources().getString(R.string.download));
            }

            // The request is persisted first and the value is added to the in-memory map only on
            // its first tap, so repeated taps keep one entry per local id before the transfer
            // restarts.
            attachmentStore4.save(currentVal);
            if (!attachmentsByLocalId.containsKey(currentVal.getLocalId())) {
              attachmentsByLocalId.put(currentVal.getLocalId(), currentVal);
            }

            restartFileTransfer();
          }
        }
      }
    });

    downloadButton.setId(R.id.view_button);

    // In edit mode with no running transfer thread the button starts with the download label;
    // otherwise its text is left for whatever sets it later.
    if (editMode && downloadThread == null) {
      downloadButton.setText(context.getResources().getString(R.string.download));
    }

    controlLayout.addView(downloadButton, buildHalfWeightParams());


    deleteButton.setBackgroundResource(0);
    deleteButton.setText(R.string.delete_image_or_signature_form);
    deleteButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        formField.setSubViewId(deleteAction);
        formField.setSubView(deleteButton);
        focusedItem = formField;
        MediaValue currentVal = formField.getMediaValue();
        // The path is captured before the value is cleared, because the form is rebuilt from the
        // cleared value and the old path is still needed to delete the file.
        String imageOrAudioUriString = currentVal.getLocalPath();
        currentVal.setLocalPath(null);
        currentVal.setRemoteId(null);

        rebuildForm(true, false, RefreshReason.FromNormal);

        // Only files under the app's media directory are deleted; paths elsewhere are only
        // unlinked from the field.
        if (!TextUtils.isEmpty(imageOrAudioUriString) && imageOrAudioUriString
            .startsWith(Utils.getMediaDirectory())) {
          // If another value still points at the same file, the file is kept and only this field
          // is cleared.
          if (isValueInUse(imageOrAudioUriString)) {
            return;
          }

          File file = new File(imageOrAudioUriString);
          boolean deleted = file.delete();
          if (deleted) {
            Toast.makeText(context, "Deleted " + imageOrAudioUriString, Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(context, "Could not delete " + imageOrAudioUriString, Toast.LENGTH_LONG)
                .show();
          }
        }
      }
    });

    deleteButton.setId(R.id.delete_button);
    controlLayout.addView(deleteButton, buildHalfWeightParams());
    controlLayout.setId(R.id.edit_controls_layout);
    attachFieldsLayout.addView(controlLayout, fieldLayoutParams);


    LinearLayout controlLayoutPick = new LinearLayout(context);
    controlLayoutPick.setOrientation(LinearLayout.HORIZONTAL);


    final Button pickAudioButton = new Button(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      pickAudioButton.setAllCaps(true);
    }
    pickAudioButton.setBackgroundResource(0);
    pickAudioButton.setText(R.string.pick_audio_form);
    pickAudioButton.setBackgroundResource(0);

    pickAudioButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        formField.setSubViewId(pickAction);
        formField.setSubView(pickAudioButton);
        focusedItem = formField;
        openDocumentPicker(PICK_AUDIO_ACTIVITY);
      }
    });

    controlLayoutPick.addView(pickAudioButton, buildHalfWeightParams());

    attachFieldsLayout.addView(controlLayoutPick, fieldLayoutParams);

    pickAudioButton.setId(R.id.pick_button);

    fieldsLayout.addView(attachFieldsLayout, fieldLayoutParams);
    formField.setView(attachFieldsLayout);
    formField.setPickView(pickAudioButton);
  }


  void focusCurrentField() {
    if (focusedItem != null && focusedItem.getView() != null) {
      // Media, signature and similar types are wrapped in a container, so focus goes to the
      // last-used sub-control, or to the pick button when no sub-control was used yet.
      if (focusedItem.getType() == 12 || focusedItem.getType() == 13 || focusedItem.getType() == 27
          || focusedItem.getType() == 22 || focusedItem.getType() == 18 || focusedItem.getType() == 19) {


        if (focusedItem.getSubView() != null) {
          focusedItem.getSubView().setFocusable(true);
          focusedItem.getSubView().setFocusableInTouchMode(true);
          if (!focusedItem.getSubView().hasFocus()) {
            focusedItem.getSubView().requestFocus();
            focusedItem.getSubView().requestFocusFromTouch();
          }
          // Buttons are made touch-focusable only long enough to take focus; leaving them that way
          // would make the first tap focus the button instead of clicking it.
          if (focusedItem.getSubView() instanceof Button) {
            focusedItem.getSubView().setFocusableInTouchMode(false);
          }
        } else if (focusedItem.getPickView() != null) {
          focusedItem.getPickView().setFocusable(true);
          focusedItem.getPickView().setFocusableInTouchMode(true);
          if (!focusedItem.getPickView().hasFocus()) {
            focusedItem.getPickView().requestFocus();
            focusedItem.getPickView().requestFocusFromTouch();
          }
          if (focusedItem.getPickView() instanceof Button) {
            focusedItem.getPickView().setFocusableInTouchMode(false);
          }
        }
      } else {
        focusedItem.getView().setFocusable(true);
        focusedItem.getView().setFocusableInTouchMode(true);
        if (!focusedItem.getView().hasFocus()) {
          focusedItem.getView().requestFocus();
          focusedItem.getView().requestFocusFromTouch();
        }
        if (focusedItem.getView() instanceof Button) {
          focusedItem.getView().setFocusableInTouchMode(false);
        }
      }
    }
  }

  void addEmployeePicker(final FormField2 formField, LinearLayout fields) {
    final Button actionsButton = new Button(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      actionsButton.setAllCaps(true);
    }
    actionsButton.setBackgroundResource(0);
    actionsButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        focusedItem = formField;
        Intent intent = new Intent(context, EmployeesActivity.class);

        List<EmployeeFieldFilter> lookups = loadLookupItems(formField);

        List<Long> empGroupIds = new ArrayList<Long>();

        for (EmployeeFieldFilter lookup : lookups) {

          if (lookup.getEmpGroupId() != null) {
            empGroupIds.add(lookup.getEmpGroupId());
          }

        }


        // Filter criteria are passed only when at least one lookup names an employee group.
        if (lookups.size() != 0 && empGroupIds.size() != 0) {
          intent.putExtra("employeeFilteringCriterias", (Serializable) lookups);
        }


        intent.putExtra("in.dorsanex.effortplus.workCreationEmpGroupIds", formField.getEmpGroupIds());
        intent.putExtra("in.dorsanex.effortplus.workFieldType", focusedItem.getSkeletonFormFieldSpecId() != null);
        intent.setAction("pick_work_reassignment");
        // Work-sharing mode and the earlier picks apply only to fields tied to a skeleton form
        // field spec while stored choices exist.
        if (hasStoredChoices && focusedItem.getSkeletonFormFieldSpecId() != null) {
          intent.putExtra("in.dorsanex.effortplus.workSharing", true);
          if (choiceList != null) {
            intent.putStringArrayListExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds", choiceList);
          }

        }
        startActivityForResult(intent, PICK_EMPLOYEE_ACTIVITY);
      }
    });
    fields.addView(actionsButton, fieldLayoutParams);
    formField.setView(actionsButton);
    Utils.decorateField(fields, actionsButton, appContext);
  }


  void addEntityPicker(final FormField2 formField, LinearLayout fields, final int readOnly, int dependentId) {
    final Button product = new Button(context);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      product.setAllCaps(true);
    }


    product.setBackgroundResource(0);


    product.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // Values are recomputed before the filters are built, so dependent filters see current
        // field values.
        recalculateValues();
        focusedItem = formField;


        List<FilterCriteria> filterValues = new ArrayList<FilterCriteria>();


        // Filters are resolved only for fields flagged visible; all others open the picker with an
        // empty filter list.
        if (readOnly == FIELD_VISIBLE) {
          filterValues = resolveDisplayValues(formField, FIELD_VISIBLE);
        }

        final Intent customEntityActivityIntent = new Intent(context, EntitiesActivity.class);
        customEntityActivityIntent.setAction("pick");

        // The type extra must hold the entity type id as a number; anything else makes parseLong
        // throw.
        customEntityActivityIntent.putExtra("_id", Long.parseLong(formField.getTypeExtra()));


        customEntityActivityIntent.putExtra("filteringCriterias", (ArrayList) filterValues);

        startActivityForResult(customEntityActivityIntent, PICK_ENTITY_ACTIVITY);
      }
    });

    fields.addView(product, fieldLayoutParams);
    formField.setView(product);
    Utils.decorateField(fields, product, appContext);
  }


  enum RefreshReason {

    FromOnActivityResult,
    FromSectionAdd,
    FromSectionDelete,
    FromNormal,
    FromExpandCollapseIndividual,
    FromExpandCollapseAll;

  }

}
