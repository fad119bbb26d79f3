package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
    Context context;
    private SettingsStore settings;
    LinearLayout.LayoutParams fieldLayoutParams;
    private SectionFieldDao fieldStore;
    private FormSpecDao customerIdRepository;
    private FieldSpecDao categoryStore;
    private FieldValueSpecDao optionStore;
    Context appContext;
    ArrayList<FieldValue> fieldValues;
    FormField2 focusedItem;
    private FormFileRepository attachmentStore4;
    private SectionFileStore mediaStore;
    private SectionFieldValueStore choiceStore4;
    private FormSubmissionInstanceConfigDao detailStore;
    private FormSubmissionDependencyDao commentStore;
    private FormSubmissionStatusDao fileStore;
    private boolean enabled;
    private Integer captureAction = 3;

    // Shrinks a captured image to the field's size limit, then refreshes the form.
    private class FileSaveTask extends AsyncTask<Void, Void, Void> {
        String path;
        FormField2 field;
        Integer maxBytes;

        FileSaveTask(String path, FormField2 field) {
            super();
            this.path = path;
            this.field = field;
            // maxBytes is set only when the size limit is switched on and positive, so a limit of
            // 200 gives 200 * 1024 = 204800 bytes. Otherwise it stays null and no compression
            // runs.
            if (field.getImageSizeEnabled() != null && field.getImageSizeEnabled() && field.getImageSize() != null && field.getImageSize() > 0)
                maxBytes = field.getImageSize() * 1024;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (maxBytes != null && maxBytes > 0)
                AppUtils.compressImage(context, path, maxBytes);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The size is read from disk only after the background step, so it reflects the
            // compressed file, not the captured one.
            MediaValue file = field.getFile();
            file.setFileSize(new File(file.getLocalPath()).length());
            // The media id is cleared once the local file has changed.
            file.setMediaId(null);
            // A field with neither a view nor a linked view gets a rebuild with the flags (false,
            // true). Any field that has one gets (true, false).
            if (field != null && field.getView() == null && field.getLinkedView() == null) {
                rebuildForm(false, true, RefreshReason.FromNormal);
            } else {
                rebuildForm(true, false, RefreshReason.FromNormal);
            }
        }
    }

    // Copies the value of a source field or answer into the target field, converting between field types.
    private void copyFieldValue(FormField2 field, FormField inputField,
                                Answer answer) {
        // The source is inputField when it is present. The answer is read only when inputField is
        // null.
        if (inputField != null) {
            FieldSpec fieldSpec2 = categoryStore.getCachedFieldSpec(inputField.getFieldSpecId());

            // When the target spec is in the cached store, copied media goes to form files. When
            // it is not, the else branch uses the section stores below.
            FieldSpec fieldSpec = categoryStore.getCachedFieldSpec(field.getFieldSpecId());

            if (fieldSpec != null) {

                // Option ids differ between specs, so the option is matched by its text, ignoring
                // case. If several choices match, the last one wins. A remote value that is not
                // numeric makes parseLong throw.
                if (fieldSpec2.getFieldType() == 5 && fieldSpec.getFieldType() == 5) {
                    if (!TextUtils.isEmpty(inputField.getRemoteValue())) {


                        String value = optionStore.getValueById(Long.parseLong(inputField.getRemoteValue()));
                        List<String> choices = optionStore.getValuesByFieldSpec(fieldSpec.getFieldSpecId());

                        if (value != null && choices != null && choices.size() > 0) {
                            for (String choice : choices) {
                                if (value.equalsIgnoreCase(choice)) {
                                    Long id = optionStore.findValueId(fieldSpec.getFieldSpecId(),
                                            choice);
                                    field.setRemoteValue(id == null ? null
                                            : id + "");
                                }
                            }
                        }

                    }

                } else if (fieldSpec2.getFieldType() == 17 && fieldSpec.getFieldType() == 17) {
                    // Values of these types are copied only when both specs carry the same type
                    // extra.
                    if (fieldSpec2.getFieldTypeExtra().equals(fieldSpec.getFieldTypeExtra())) {
                        field.setLocalValue(inputField.getLocalValue());
                        field.setRemoteValue(inputField.getRemoteValue());
                    }
                } else if (fieldSpec.getFieldType() == fieldSpec2.getFieldType() && fieldSpec.getFieldType() != 22 && fieldSpec.getFieldType() != 12 && fieldSpec.getFieldType() != 27 && fieldSpec.getFieldType() != 13
                        && fieldSpec.getFieldType() != 33) {
                    field.setRemoteValue(inputField
                            .getRemoteValue());
                    field.setLocalValue(inputField
                            .getLocalValue());
                } else if ((fieldSpec.getFieldType() != 2)
                        && fieldSpec.getFieldType() != 16) {
                    // A type 9 target accepts a value only from a type 2 source. Any other source
                    // leaves it unchanged.
                    if (fieldSpec.getFieldType() == 9) {
                        if (fieldSpec2.getFieldType() == 2) {
                            field.setRemoteValue(inputField
                                    .getRemoteValue());
                            field.setLocalValue(inputField
                                    .getLocalValue());
                        }
                    } else if (fieldSpec.getFieldType() == 1) {
                        // A type 19 source value is parsed and re-formatted in the app's date
                        // format. Its local value is copied as it is.
                        if (inputField.getRemoteValue() != null && fieldSpec2.getFieldType() == 19) {
                            field.setRemoteValue(AppUtils.getDateFormat(context).format(in.dorsanex.common.DateUtils2.parseDate(inputField.getRemoteValue())));
                            field.setLocalValue(inputField
                                    .getLocalValue());
                        } else {
                            // A throwaway field with the source's type renders the source value as
                            // display text. Only the remote value of the target is set, and its
                            // local value is left as it was.
                            FormField2 dummyField = new FormField2();
                            dummyField.setRemoteValue(inputField.getRemoteValue());
                            dummyField.setLocalValue(inputField.getLocalValue());
                            dummyField.setType(fieldSpec2.getFieldType());
                            dummyField.setFieldSpecId(fieldSpec2.getFieldSpecId());
                            field.setRemoteValue(getDisplayValue(dummyField));

                        }
                    } else if (fieldSpec.getFieldType() == 22 ||
                            fieldSpec.getFieldType() == 12 ||
                            fieldSpec.getFieldType() == 27 ||
                            fieldSpec.getFieldType() == 13 ||
                            fieldSpec.getFieldType() == 33) {
                        // Media is copied only between media types. The source file record is
                        // cloned under the target's spec ids and saved. If the source has no
                        // record, nothing is written.
                        if (fieldSpec2.getFieldType() == 22 ||
                                fieldSpec2.getFieldType() == 12 ||
                                fieldSpec2.getFieldType() == 27 ||
                                fieldSpec2.getFieldType() == 13 ||
                                fieldSpec2.getFieldType() == 33) {

                            MediaValue attachment = new MediaValue();
                            MediaValue formFileFromDb = attachmentStore4.findFormFileByUniqueId(inputField.getFieldSpecUniqueId(), inputField.getLocalFormId());
                            if (formFileFromDb != null) {
                                attachment.setMediaId(formFileFromDb.getMediaId());
                                attachment.setLocalPath(formFileFromDb.getLocalPath());
                                attachment.setFieldSpecId(field.getFieldSpecId());
                                attachment.setLocalFormId(field.getLocalFormId());
                                attachment.setRemoteUrl(formFileFromDb.getRemoteUrl());
                                attachment.setCreatedAt(formFileFromDb.getCreatedAt());
                                attachment.setFileSize(formFileFromDb.getFileSize());
                                attachment.setFieldSpecUniqueId(field.getFieldSpecUniqueId());
                                attachment.setTitle(formFileFromDb.getTitle());
                                attachment.setStatus(formFileFromDb.getStatus());
                                attachment.setRecordId(formFileFromDb.getRecordId());
                                attachment.setSortOrder(formFileFromDb.getSortOrder());
                                attachment.setVersion(formFileFromDb.getVersion());
                                attachmentStore4.saveFormFile(attachment);

                            }
                        }
                    }

                } else if (fieldSpec2.getFieldType() == 2
                        || fieldSpec2.getFieldType() == 16) {
                    field.setRemoteValue(inputField
                            .getRemoteValue());
                    field.setLocalValue(inputField
                            .getLocalValue());
                }

            } else {

                // When the target spec is not in the cache, it is looked up in the section field
                // store. In this path the field must be a SectionViewField for media copies, or
                // the cast throws.
                FieldSpec fieldSpec1OffLine = fieldStore.getFieldSpecById(field.getFieldSpecId());

                if (fieldSpec1OffLine != null) {
                    if (fieldSpec2.getFieldType() == 5 && fieldSpec1OffLine.getFieldType() == 5) {
                        if (!TextUtils.isEmpty(inputField.getRemoteValue())) {


                            String value = optionStore.getValueById(Long.parseLong(inputField.getRemoteValue()));
                            // The target's options come from the section value store, while the
                            // source text is still resolved through the form option store.
                            List<String> choices = choiceStore4.getValuesByFieldSpec(fieldSpec1OffLine.getFieldSpecId());

                            if (value != null && choices != null && choices.size() > 0) {
                                for (String choice : choices) {
                                    if (value.equalsIgnoreCase(choice)) {
                                        Long id = choiceStore4.findIdByFieldSpecAndValue(fieldSpec1OffLine.getFieldSpecId(),
                                                choice);
                                        field.setRemoteValue(id == null ? null
                                                : id + "");
                                    }
                                }
                            }

                        }

                    } else if (fieldSpec1OffLine.getFieldType() == fieldSpec2.getFieldType() && fieldSpec1OffLine.getFieldType() != 22 && fieldSpec1OffLine.getFieldType() != 12 && fieldSpec1OffLine.getFieldType() != 27 && fieldSpec1OffLine.getFieldType() != 13
                            && fieldSpec1OffLine.getFieldType() != 33) {
                        field.setRemoteValue(inputField
                                .getRemoteValue());
                        field.setLocalValue(inputField
                                .getLocalValue());
                    } else if ((fieldSpec1OffLine.getFieldType() != 2)
                            && fieldSpec1OffLine.getFieldType() != 16) {
                        if (fieldSpec1OffLine.getFieldType() == 9) {
                            if (fieldSpec2.getFieldType() == 2) {
                                field.setRemoteValue(inputField
                                        .getRemoteValue());
                                field.setLocalValue(inputField
                                        .getLocalValue());
                            }
                        } else if (fieldSpec1OffLine.getFieldType() == 1) {
                            if (inputField.getRemoteValue() != null && fieldSpec2.getFieldType() == 19) {
                                field.setRemoteValue(AppUtils.getDateFormat(context).format(in.dorsanex.common.DateUtils2.parseDate(inputField.getRemoteValue())));
                                field.setLocalValue(inputField
                                        .getLocalValue());
                            } else {
                                FormField2 dummyField = new FormField2();
                                dummyField.setRemoteValue(inputField.getRemoteValue());
                                dummyField.setLocalValue(inputField.getLocalValue());
                                dummyField.setType(fieldSpec2.getFieldType());
                                dummyField.setFieldSpecId(fieldSpec2.getFieldSpecId());
                                field.setRemoteValue(getDisplayValue(dummyField));

                            }
                        } else if (fieldSpec1OffLine.getFieldType() == 22 ||
                                fieldSpec1OffLine.getFieldType() == 12 ||
                                fieldSpec1OffLine.getFieldType() == 27 ||
                                fieldSpec1OffLine.getFieldType() == 13 ||
                                fieldSpec1OffLine.getFieldType() == 33) {
                            if (fieldSpec2.getFieldType() == 22 ||
                                    fieldSpec2.getFieldType() == 12 ||
                                    fieldSpec2.getFieldType() == 27 ||
                                    fieldSpec2.getFieldType() == 13 ||
                                    fieldSpec2.getFieldType() == 33) {

                                // The section instance id comes from the target, so the copied
                                // file is tied to that section row.
                                SectionViewField attachment1 = (SectionViewField) field;

                                Attachment attachment = new Attachment();
                                MediaValue formFileFromDb = attachmentStore4.findFormFileByUniqueId(inputField.getFieldSpecUniqueId(), inputField.getLocalFormId());
                                if (formFileFromDb != null) {
                                    attachment.setMediaId(formFileFromDb.getMediaId());
                                    attachment.setLocalPath(formFileFromDb.getLocalPath());
                                    attachment.setFieldSpecId(attachment1.getFieldSpecId());
                                    attachment.setLocalFormId(attachment1.getLocalFormId());
                                    attachment.setRemoteUrl(formFileFromDb.getRemoteUrl());
                                    attachment.setCreatedAt(formFileFromDb.getCreatedAt());
                                    attachment.setFileSize(formFileFromDb.getFileSize());
                                    attachment.setFieldSpecUniqueId(attachment1.getFieldSpecUniqueId());
                                    attachment.setTitle(formFileFromDb.getTitle());
                                    attachment.setStatus(formFileFromDb.getStatus());
                                    attachment.setRecordId(formFileFromDb.getRecordId());
                                    attachment.setSortOrder(formFileFromDb.getSortOrder());
                                    attachment.setVersion(formFileFromDb.getVersion());
                                    attachment.setSectionInstanceId(attachment1.getSectionInstanceId());
                                    mediaStore.saveSectionFile(attachment);

                                }
                            }
                        }

                    } else if (fieldSpec2.getFieldType() == 2
                            || fieldSpec2.getFieldType() == 16) {
                        field.setRemoteValue(inputField
                                .getRemoteValue());
                        field.setLocalValue(inputField
                                .getLocalValue());
                    }
                }

            }

        } else {
            if (answer != null) {
                // Both specs are looked up in the section field store, and a missing spec throws
                // on the type comparison.
                FieldSpec fieldSpec2 = fieldStore.getFieldSpecById(answer.getFieldSpecId());
                FieldSpec fieldSpec = fieldStore.getFieldSpecById(field.getFieldSpecId());

                if (fieldSpec.getFieldType() == fieldSpec2.getFieldType() && fieldSpec2.getFieldType() != 22 && fieldSpec2.getFieldType() != 12 && fieldSpec2.getFieldType() != 27 && fieldSpec2.getFieldType() != 13
                        && fieldSpec2.getFieldType() != 33) {
                    field.setRemoteValue(answer
                            .getRemoteValue());
                    field.setLocalValue(answer
                            .getLocalValue());
                } else if ((fieldSpec2.getFieldType() != 2)
                        && fieldSpec2.getFieldType() != 16) {
                    // Here the text conversion depends on the answer's spec being type 1. The
                    // value is rendered with the target spec's type and id.
                    if (fieldSpec2.getFieldType() == 1) {
                        FormField2 dummyField = new FormField2();
                        dummyField.setRemoteValue(answer.getRemoteValue());
                        dummyField.setLocalValue(answer.getLocalValue());
                        dummyField.setType(fieldSpec.getFieldType());
                        dummyField.setFieldSpecId(fieldSpec.getFieldSpecId());
                        field.setRemoteValue(getDisplayValue(dummyField));

                    } else if (fieldSpec2.getFieldType() == 22 ||
                            fieldSpec2.getFieldType() == 12 ||
                            fieldSpec2.getFieldType() == 27 ||
                            fieldSpec2.getFieldType() == 13 ||
                            fieldSpec2.getFieldType() == 33) {
                        if (fieldSpec.getFieldType() == 22 ||
                                fieldSpec.getFieldType() == 12 ||
                                fieldSpec.getFieldType() == 27 ||
                                fieldSpec.getFieldType() == 13 ||
                                fieldSpec.getFieldType() == 33) {
                            // The target must be a SectionViewField, because its section instance
                            // id is stored with the cloned file.
                            SectionViewField attachment1 = (SectionViewField) field;
                            Attachment attachment = new Attachment();
                            MediaValue formFileFromDb = attachmentStore4.findFormFileByUniqueId(answer.getFieldSpecUniqueId(), answer.getLocalFormId());
                            if (formFileFromDb != null) {
                                attachment.setMediaId(formFileFromDb.getMediaId());
                                attachment.setLocalPath(formFileFromDb.getLocalPath());
                                attachment.setFieldSpecId(attachment1.getFieldSpecId());
                                attachment.setLocalFormId(attachment1.getLocalFormId());
                                attachment.setRemoteUrl(formFileFromDb.getRemoteUrl());
                                attachment.setCreatedAt(formFileFromDb.getCreatedAt());
                                attachment.setFileSize(formFileFromDb.getFileSize());
                                attachment.setFieldSpecUniqueId(attachment1.getFieldSpecUniqueId());
                                attachment.setTitle(formFileFromDb.getTitle());
                                attachment.setStatus(formFileFromDb.getStatus());
                                attachment.setRecordId(formFileFromDb.getRecordId());
                                attachment.setSortOrder(formFileFromDb.getSortOrder());
                                attachment.setVersion(formFileFromDb.getVersion());
                                attachment.setSectionInstanceId(attachment1.getSectionInstanceId());
                                mediaStore.saveSectionFile(attachment);
                            }
                        }
                    }

                } else if (fieldSpec.getFieldType() == 2
                        || fieldSpec.getFieldType() == 16) {
                    field.setRemoteValue(answer
                            .getRemoteValue());
                    field.setLocalValue(answer
                            .getLocalValue());
                }
            }
        }
    }


    /**
     * Returns false for each listed type and true for every other type.
     */
    private boolean isVisibleType(FormField2 field) {
        return field.getType() != 13
                && field.getType() != 12
                && field.getType() != 22
                && field.getType() != 27
                && field.getType() != 6
                && field.getType() != 5
                && field.getType() != 25
                && field.getType() != 30;
    }

    private void showRichTextDialog(String title, String htmlString) {
        final Dialog tipsDialog = new Dialog(context);
        tipsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipsDialog.setContentView(R.layout.rich_text_content_dialog);
        WebView webView = tipsDialog.findViewById(R.id.rtf_web_view);
        TextView content = tipsDialog.findViewById(R.id.content_title);
        content.setText(title);
        tipsDialog.setCanceledOnTouchOutside(false);
        // A null string leaves the web view empty, but the dialog still shows.
        if (htmlString != null) {
            // Content that contains no HTML tag is shown with its line breaks kept.
            String regex = "\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>";
            Pattern htmlPattern = Pattern.compile(regex);
            Matcher one = htmlPattern.matcher(htmlString);
            if (one.find()) {
                webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
            } else {
                // Plain text has its newlines turned into <br/> so the line breaks survive HTML
                // rendering.
                String copy = htmlString.replaceAll("\n", "<br/>");
                webView.loadDataWithBaseURL(null, copy, "text/html", "UTF-8", null);
            }
        }
        Button closeBtn = tipsDialog.findViewById(R.id.rich_text_content_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
        tipsDialog.show();
    }

    private boolean isProtectedField(FormField2 f) {
        // This is always false while enabled is off or the field is null. Otherwise it is true
        // when the skeleton spec id matches any of the listed columns.
        return enabled && f != null && (AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.GeoLocation, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.SiteID, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.TemperatureSensorsData, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.TemperatureSensorsRefreshTime, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.UserName, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.UserPerformedLocalActivity, f.getSkeletonFormFieldSpecId())
                || AppUtils.isColumnMatch(EffortProvider.IdsColumnSplit.UserPerformedRemoteActivity, f.getSkeletonFormFieldSpecId()));
    }

    private void showHtmlDialog(String content, Integer action) {
        String newData = k.b.a.a.b_2.a(content);
        // The content is wrapped in a full document before loadData receives it.
        newData = "<html><body>" + newData + "</body></html>";
        final Dialog tipsDialog = new Dialog(context);
        tipsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipsDialog.setContentView(R.layout.dialog);
        // Back and outside touches dismiss the dialog without starting any capture.
        tipsDialog.setCancelable(true);
        Button acceptButton = (Button) tipsDialog.findViewById(R.id.buttonAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                // Accept leads to signature capture when the action equals captureAction, which
                // starts as 3. Any other action leads to picking an image.
                if (action == captureAction) {
                    startSignatureCapture(13);
                } else {
                    pickSignatureImage(4);
                }
            }
        });
        Button declineButton = (Button) tipsDialog.findViewById(R.id.buttonDecline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
        WebView webview = (WebView) tipsDialog.findViewById(R.id.wb_webview);
        webview.setScrollbarFadingEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        // JavaScript follows the app-wide setting rather than staying always on or always off.
        webview.getSettings().setJavaScriptEnabled(!AppUtils.isJavaScriptDisabled());
        webview.getSettings().setUserAgentString("AndroidWebView");
        // The cache is cleared so an earlier page is not shown in place of the new content.
        webview.clearCache(true);
        webview.loadData(newData, "text/html", "UTF-8");
        tipsDialog.show();
    }

    // Adds a button that opens the linked form, unless a unique-instance rule blocks it.
    void addItemButton(final FormField2 field, LinearLayout linearLayout) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View argView) {
                // The clicked field is remembered so a later result can be written back to it.
                focusedItem = field;

                Long localFormId = customerIdRepository
                        .getIdByUniqueId(field.getTypeExtraForm());

                boolean checkInstance = AppUtils.hasOpenInstance(detailStore,
                        customerIdRepository.getUniqueId(localFormId));
                boolean checkInstance2 = AppUtils.hasUnfilledInstance(detailStore, customerIdRepository.getUniqueId(localFormId));
                boolean isDependencyAvailable = AppUtils.hasUnfilledDependency(commentStore, customerIdRepository.getUniqueId(localFormId));

                // The form opens directly only when it has no open instance, no unfilled instance
                // and no unfilled dependency.
                if (!checkInstance && !isDependencyAvailable && !checkInstance2) {
                    openFieldForm(field, localFormId);
                } else if (checkInstance && fileStore.isActiveForEmployee(detailStore.getIdByInstanceUniqueId(customerIdRepository.getUniqueId(localFormId)), settings.getEmployeeId())) {
                    boolean resp = detailStore
                            .isSelfCheck(customerIdRepository.getUniqueId(localFormId));
                    // When the self check is off, the form opens even though an open instance
                    // exists.
                    if (!resp) {
                        openFieldForm(field, localFormId);
                    } else {
                        String formFilledMessage = detailStore.getFailureMessage(detailStore.getIdByInstanceUniqueId(customerIdRepository.getUniqueId(localFormId)));
                        if (formFilledMessage != null) {
                            // A configured failure message is shown trimmed. Without one, a fixed
                            // text is shown.
                            Toast.makeText(context, "" + formFilledMessage.trim(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (checkInstance && !fileStore.isActiveForEmployee(detailStore.getIdByInstanceUniqueId(customerIdRepository.getUniqueId(localFormId)), settings.getEmployeeId())) {
                    // An open instance blocks nothing when its config is not active for this
                    // employee.
                    openFieldForm(field, localFormId);
                } else if (checkInstance2 && fileStore.isActiveForEmployee(detailStore.getIdByInstanceUniqueId(detailStore.getInstanceUniqueId(customerIdRepository.getUniqueId(localFormId))), settings.getEmployeeId())) {
                    openFieldForm(field, localFormId);
                } else if (checkInstance2 && !fileStore.isActiveForEmployee(detailStore.getIdByInstanceUniqueId(detailStore.getInstanceUniqueId(customerIdRepository.getUniqueId(localFormId))), settings.getEmployeeId())) {
                    // The message lookup here uses the close-form id, not the instance id used in
                    // the check above.
                    String formFilledMessage = detailStore.getFailureMessage(detailStore.getIdByCloseFormUniqueId(customerIdRepository.getUniqueId(localFormId)));
                    if (formFilledMessage != null) {
                        Toast.makeText(context, "" + formFilledMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                } else if (isDependencyAvailable && fileStore.isActiveForEmployee(commentStore.findConfigIdByReferenceFormId(customerIdRepository.getUniqueId(localFormId)), settings.getEmployeeId())) {
                    openFieldForm(field, localFormId);
                } else if (isDependencyAvailable && !fileStore.isActiveForEmployee(commentStore.findConfigIdByReferenceFormId(customerIdRepository.getUniqueId(localFormId)), settings.getEmployeeId())) {
                    // The dependency's config id is used both for the activity check and for the
                    // message lookup.
                    String formFilledMessage = detailStore.getFailureMessage(commentStore.findConfigIdByReferenceFormId(customerIdRepository.getUniqueId(localFormId)));
                    if (formFilledMessage != null) {
                        Toast.makeText(context, "" + formFilledMessage.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The button is attached before it is stored on the field, so the field's view is never
        // set to a detached button.
        linearLayout.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.attachButton(linearLayout, button, appContext);
    }

    /**
     * Applies the first field value whose unique id matches the field's spec unique id, ignoring
     * case, and returns true. It returns false when the list is null, the id is null, or nothing
     * matches.
     */
    boolean applyMatchingOption(FormField2 field) {

        String fieldSpecUnique = field.getFieldSpecUniqueId();
        if (fieldValues != null) {
            for (FieldValue fieldValue : fieldValues) {
                if (fieldSpecUnique != null && fieldSpecUnique.equalsIgnoreCase(fieldValue.getUniqueId())) {
                    field.setAutofillFieldEditable(fieldValue.getId());
                    return true;
                }
            }
        }
        return false;
    }

}
