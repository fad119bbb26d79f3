package in.dorsanex.effortplus;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Fragment that renders form field values as read-only views. It also acts as the focus, date,
 * time and permission callback for its own views.
 */
public class FormFragment extends Fragment implements android.view.View.OnFocusChangeListener, in.dorsanex.effortplus.interfaces.DPController, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
    LinearLayout.LayoutParams childLayoutParams;
    Context context;
    in.dorsanex.effortplus.dao.CustomerRepository customerStore;
    private in.dorsanex.effortplus.dao.CustomerTypeDao customerTypeStore;
    private in.dorsanex.effortplus.dao.EntityDao choiceLookup;

    Context appContext;
    private in.dorsanex.effortplus.dao.CustomEntityFilterDao dataProvider;
    private in.dorsanex.effortplus.dao.FormFileRepository attachmentStore4;
    private long lastFieldId;
    private Integer pickAction = 4;
    /**
     * Attachments whose pending request the user has cleared, keyed by local id. Only the image
     * case adds to this map, and only once per id.
     */
    private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<>();
    /**
     * When true, type 15 fields that have a skeleton spec id show placeholderText in place of
     * their value, as long as placeholderText is not empty.
     */
    private boolean hasStoredChoices;
    private String placeholderText = "";
    boolean customerSummaryActive;

    /**
     * Builds the view for one field and appends it to childLayout, then applies the field layout.
     * The media cases (12, 13, 22, 27, 33) call methods on fileAttachment without a null check, so
     * it must be non-null for those types. fileField is the already-resolved display value.
     */
    public void renderField(FormField2 cvo, final LinearLayout childLayout, final MediaValue fileAttachment, String fileField) {
        TextView fieldLabel = null;
        // text headers (type 29) get no separate label
        if (cvo.getType() != 29) {
            fieldLabel = createLabelView(this.context, cvo, childLayout, false);
        }
        switch (cvo.getType()) {
            case 35: // rich text
                RelativeLayout rteLayout = new RelativeLayout(this.context);
                RelativeLayout.LayoutParams rteLayoutParams = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rteLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                final TextView rteView = new TextView(this.context);
                rteView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                rteView.setTextColor(this.context.getResources().getColor(R.color.form_view_value_color));
                rteView.setMinLines(6);
                rteView.setMaxLines(6);
                // setViewMode is called before any extra styling, so later code that reads the
                // field's view mode gets this same TextView.
                cvo.setViewMode(rteView);
                rteView.setPadding(5, 5, 5, 5);
                rteView.setBackground(this.context.getDrawable(R.drawable.rtf_edittext_background));
                setupClickableField(this.context, cvo, fieldLabel, rteView);
                // TextUtils.isEmpty covers both null and "", so the else branch only runs with a
                // non-empty value. The null check there always holds.
                if (TextUtils.isEmpty(fileField)) {
                    rteView.setText("No Data");
                    rteView.setTextColor(Color.GRAY);
                    rteView.setTextSize(16);
                } else if (fileField != null) {
                    // Newlines are turned into <br/> before HTML parsing. Otherwise they would
                    // collapse into spaces and a multi-line value would render as one line.
                    rteView.setText(Html.fromHtml(fileField.replaceAll("\n", "<br/>")));
                }
                ImageView rteImageView = new ImageView(this.context);
                // This tinted drawable is not the one handed to the ImageView. The view loads a
                // fresh copy of the same resource.
                Drawable helpIcon = ContextCompat.getDrawable(this.context, R.drawable.show_help_text_icon);
                helpIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                rteImageView.setImageDrawable(this.context.getDrawable(R.drawable.show_help_text_icon));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rteImageView.setLayoutParams(layoutParams);
                rteImageView.setPadding(5, 5, 5, 5);
                rteLayout.addView(rteView, rteLayoutParams);
                rteLayout.addView(rteImageView);
                // Selectable text needs API 11. The guard keeps older devices from calling a
                // method they do not have.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rteView.setTextIsSelectable(true);
                }
                rteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // fileField is only null-checked here. An empty string still opens the
                        // dialog, while the inline view shows "No Data".
                        if (fileField != null) {
                            showRichTextDialog(cvo.getLabel(), fileField);
                        } else {
                            Toast.makeText(appContext,"No Data",Toast.LENGTH_SHORT).show();
                        }


                    }
                });


                childLayout.addView(rteLayout, childLayoutParams);


                break;
            case 28: // notes
                final TextView notesView = new TextView(this.context);
                notesView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                notesView.setTextColor(this.context.getResources().getColor(R.color.form_view_label_color));
                notesView.setText(fileField);
                childLayout.addView(notesView, childLayoutParams);
                break;
            case 29: // text header
                TextView textHeader = new TextView(this.context);
                textHeader.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                textHeader.setTextColor(Color.BLACK);
                textHeader.setTypeface(Typeface.DEFAULT_BOLD);
                // This cast assumes the fragment's context is a BaseActivity. Attaching the
                // fragment to any other host throws ClassCastException for a header field.
                textHeader.setBackgroundColor(((BaseActivity) context).getPrimaryColor());
                textHeader.setText(cvo.getLabel());
                // Headers use full-weight params rather than childLayoutParams, so they can
                // stretch across the row.
                childLayout.addView(textHeader, buildFullWeightParams());
                break;
            case 12:
            case 13: // images
                // The thumbnail is only added when a local path exists. The action button below is
                // still evaluated on its own, so a pending download can show a button with no
                // image.
                if (!TextUtils.isEmpty(fileAttachment.getPath())) {
                    ImageView mImageView = new ImageView(this.context);
                    mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mImageView.setAdjustViewBounds(true);
                    mImageView.setImageBitmap(AppUtils.decodeScaledBitmap(fileAttachment.getPath(), this.context));
                    // Set the click listener
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "viewImage", "From form fragment", ImageViewAction.class.getSimpleName());
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            File imageFile = new File(fileAttachment.getPath());
                            Uri uriAttachmentFile;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uriAttachmentFile = FileProvider.getUriForFile(context,
                                        "in.dorsanex.siemens.fileprovider", imageFile);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                uriAttachmentFile = Uri.fromFile(imageFile);
                            }
                            i.setDataAndType(uriAttachmentFile, fileAttachment.getMimeType());
                            // No resolveActivity check is made here, so a device with no viewer
                            // for this MIME type throws ActivityNotFoundException. Only the
                            // file-upload case guards against this.
                            startActivity(i);
                        }
                    });
                    //always use childlayout parameters
                    childLayout.addView(mImageView, childLayoutParams);
                }
                String IAactionLabel = fileAttachment.getActionLabel(this.context);
                // "Tap to view" is compared literally against the localized action label. A
                // translated label would not match, and the button would show even for viewable
                // files.
                if (!"Tap to view".equals(IAactionLabel) && fileAttachment.getPendingRequest() != null) {
                    Button IAActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        IAActionButton.setAllCaps(true);
                    }
                    // Clearing the background resource draws the button as flat text. A field
                    // background colour, when set, replaces it later.
                    IAActionButton.setBackgroundResource(0);
                    IAActionButton.setText(IAactionLabel);
                    IAActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The check is repeated at click time because the first click clears
                            // the request. Further clicks then do nothing.
                            if (fileAttachment.getPendingRequest() != null) {
                                fileAttachment.setPendingRequest(null);
                                AppUtils.requestSync(context.getApplicationContext());
                                // A null checked flag counts as false, so the first toggle always
                                // sets it to true. Later clicks flip the stored value.
                                if (fileAttachment.getChecked() == null) {
                                    fileAttachment.setChecked(true);
                                } else {
                                    fileAttachment.setChecked(!fileAttachment.getChecked());
                                }
                                // The attachment is saved before the transfer restarts, so the
                                // restarted transfer reads the updated checked state.
                                attachmentStore4.saveFormFile(fileAttachment);
                                restartFileTransfer();
                                // Of the media types, only images record the attachment in
                                // attachmentsByLocalId. Audio, video and file fields skip this
                                // step.
                                if (!attachmentsByLocalId.containsKey(fileAttachment.getLocalId())) {
                                    attachmentsByLocalId.put(fileAttachment.getLocalId(), fileAttachment);
                                }
                            }
                        }
                    });
                    childLayout.addView(IAActionButton, childLayoutParams);
                }
                break;
            case 22: // audio
                // Unlike images, audio, video and file types also require the file to exist on
                // disk before a play or view button is shown.
                if (!TextUtils.isEmpty(fileAttachment.getPath()) && AppUtils.fileExists(fileAttachment.getPath())) {
                    Button audioActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        audioActionButton.setAllCaps(true);
                    }
                    audioActionButton.setBackgroundResource(0);
                    String backgroundColor = cvo.getBackgroundColor();
                    cvo.setViewMode(audioActionButton);
                    View v = cvo.getViewMode();
                    if (backgroundColor != null) {
                        // The stored colour is hex without a leading '#'. For example, "FF0000"
                        // becomes "#FF0000". parseColor throws IllegalArgumentException if the
                        // value is malformed.
                        audioActionButton.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                        v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    }
                    audioActionButton.setText(this.context.getResources().getString(R.string.play_audio_form));
                    // Copies the parameter into a final local so the anonymous listener can
                    // capture it.
                    final MediaValue fileAttachment1 = fileAttachment;
                    audioActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "audioPlay", "From form fragment", AudioPlayAction.class.getSimpleName());
                            if (!TextUtils.isEmpty(fileAttachment1.getPath())) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                File audioFile = new File(fileAttachment1.getPath());
                                Uri uriAudioFile;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uriAudioFile = FileProvider.getUriForFile(context,
                                            "in.dorsanex.siemens.fileprovider", audioFile);
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    uriAudioFile = Uri.fromFile(audioFile);
                                }
                                i.setDataAndType(uriAudioFile, fileAttachment1.getMimeType());
                                startActivity(i);
                            }
                        }
                    });
                    //always use childlayout parameters
                    childLayout.addView(audioActionButton, childLayoutParams);
                }
                String audioActionLabel = fileAttachment.getActionLabel(this.context);
                // This is the same pending-request button as the image case, except it does not
                // record the attachment in attachmentsByLocalId.
                if (!"Tap to view".equals(audioActionLabel) && fileAttachment.getPendingRequest() != null) {
                    Button audioActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        audioActionButton.setAllCaps(true);
                    }
                    audioActionButton.setBackgroundResource(0);
                    audioActionButton.setText(audioActionLabel);
                    audioActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fileAttachment.getPendingRequest() != null) {
                                fileAttachment.setPendingRequest(null);
                                AppUtils.requestSync(context.getApplicationContext());
                                if (fileAttachment.getChecked() == null) {
                                    fileAttachment.setChecked(true);
                                } else {
                                    fileAttachment.setChecked(!fileAttachment.getChecked());
                                }
                                attachmentStore4.saveFormFile(fileAttachment);
                                restartFileTransfer();
                            }
                        }
                    });
                    childLayout.addView(audioActionButton, childLayoutParams);
                }
                break;
            case 27: // video
                if (!TextUtils.isEmpty(fileAttachment.getPath()) && AppUtils.fileExists(fileAttachment.getPath())) {
                    Button videoActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        videoActionButton.setAllCaps(true);
                    }
                    videoActionButton.setBackgroundResource(0);
                    String backgroundColor = cvo.getBackgroundColor();
                    cvo.setViewMode(videoActionButton);
                    View v = cvo.getViewMode();
                    if (backgroundColor != null) {
                        videoActionButton.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                        v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    }
                    videoActionButton.setText(this.context.getResources().getString(R.string.play_video_form));
                    final MediaValue fileAttachment1 = fileAttachment;
                    videoActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.trackEvent("actionClick", "videoPlay", "From form fragment", VideoPlayAction.class.getSimpleName());
                            if (!TextUtils.isEmpty(fileAttachment1.getPath())) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                // The variable holds the video file, despite being named
                                // audioFile.
                                File audioFile = new File(fileAttachment1.getPath());
                                Uri uriVideoFile;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uriVideoFile = FileProvider.getUriForFile(context,
                                            "in.dorsanex.siemens.fileprovider", audioFile);
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    uriVideoFile = Uri.fromFile(audioFile);
                                }
                                i.setDataAndType(uriVideoFile, fileAttachment1.getMimeType());
                                startActivity(i);
                            }
                        }
                    });
                    //always use childlayout parameters
                    childLayout.addView(videoActionButton, childLayoutParams);
                }
                String videoActionLabel = fileAttachment.getActionLabel(this.context);
                if (!"Tap to view".equals(videoActionLabel) && fileAttachment.getPendingRequest() != null) {
                    Button videoActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        videoActionButton.setAllCaps(true);
                    }
                    videoActionButton.setBackgroundResource(0);
                    videoActionButton.setText(videoActionLabel);
                    videoActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fileAttachment.getPendingRequest() != null) {
                                fileAttachment.setPendingRequest(null);
                                AppUtils.requestSync(context.getApplicationContext());
                                if (fileAttachment.getChecked() == null) {
                                    fileAttachment.setChecked(true);
                                } else {
                                    fileAttachment.setChecked(!fileAttachment.getChecked());
                                }
                                attachmentStore4.saveFormFile(fileAttachment);
                                restartFileTransfer();
                            }
                        }
                    });
                    childLayout.addView(videoActionButton, childLayoutParams);
                }
                break;
            case 33: // file upload
                if (!TextUtils.isEmpty(fileAttachment.getPath()) && AppUtils.fileExists(fileAttachment.getPath())) {
                    Button fileActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        fileActionButton.setAllCaps(true);
                    }
                    fileActionButton.setBackgroundResource(0);
                    String backgroundColor = cvo.getBackgroundColor();
                    cvo.setViewMode(fileActionButton);
                    View v = cvo.getViewMode();
                    if (backgroundColor != null) {
                        fileActionButton.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                        v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    }
                    fileActionButton.setText(this.context.getResources().getString(R.string.view));
                    final MediaValue fileAttachment1 = fileAttachment;
                    fileActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(fileAttachment1.getPath())) {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                File attachmentFile = new File(fileAttachment1.getPath());
                                Uri uriAttachmentFile;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uriAttachmentFile = FileProvider.getUriForFile(context,
                                            "in.dorsanex.siemens.fileprovider", attachmentFile);
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    uriAttachmentFile = Uri.fromFile(attachmentFile);
                                }
                                i.setDataAndType(uriAttachmentFile, fileAttachment1.getMimeType());
                                // Only file uploads check for a resolving activity first. When no
                                // app can open the MIME type, a toast is shown instead of
                                // throwing.
                                if (i.resolveActivity(context.getPackageManager()) != null) {
                                    startActivity(i);
                                }else {
                                    Toast.makeText(FormFragment.this.context, "Oops! No app found to view document.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    //always use childLayout parameters
                    childLayout.addView(fileActionButton, childLayoutParams);
                }
                String fileActionLabel = fileAttachment.getActionLabel(this.context);
                if (!"Tap to view".equals(fileActionLabel) && fileAttachment.getPendingRequest() != null) {
                    Button fileActionButton = new Button(this.context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        fileActionButton.setAllCaps(true);
                    }
                    fileActionButton.setBackgroundResource(0);
                    fileActionButton.setText(fileActionLabel);
                    fileActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fileAttachment.getPendingRequest() != null) {
                                fileAttachment.setPendingRequest(null);
                                AppUtils.requestSync(context.getApplicationContext());
                                if (fileAttachment.getChecked() == null) {
                                    fileAttachment.setChecked(true);
                                } else {
                                    fileAttachment.setChecked(!fileAttachment.getChecked());
                                }
                                attachmentStore4.saveFormFile(fileAttachment);
                                restartFileTransfer();
                            }
                        }
                    });
                    childLayout.addView(fileActionButton, childLayoutParams);
                }
                break;
            case 17: // comma separated ids, shown one per line in a nested layout
                String fieldValue = cvo.getLocalValue();
                LinearLayout labelLayout = new LinearLayout(this.context);
                labelLayout.setOrientation(LinearLayout.VERTICAL);
                if (!TextUtils.isEmpty(fieldValue)) {
                    // Each element is trimmed before parsing. For example, "12, 7" yields ids 12
                    // and 7. An empty or non-numeric element, such as from "12,,7", makes
                    // Long.parseLong throw NumberFormatException.
                    String[] unresolvedIds = fieldValue.split(",");
                    String[] names = new String[unresolvedIds.length];
                    for (int j = 0; j < unresolvedIds.length; j++) {
                        unresolvedIds[j] = unresolvedIds[j].trim();
                        // Names here come from choiceLookup. Type 30 resolves ids through
                        // customerStore instead.
                        names[j] = choiceLookup.getName(Long.parseLong(unresolvedIds[j]));

                        TextView customerView = new TextView(this.context);
                        customerView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                        customerView.setTextColor(this.context.getResources().getColor(R.color.form_view_value_color));
                        customerView.setText(names[j]);
                        // The raw id is stored as the view tag so click handling can recover which
                        // entry was tapped.
                        customerView.setTag(unresolvedIds[j]);
                        String backgroundColor = cvo.getBackgroundColor();
                        // Each iteration overwrites the view mode. Once the loop ends it is
                        // replaced by the container layout, so the field ends up pointing at the
                        // whole list.
                        cvo.setViewMode(customerView);
                        View v = cvo.getViewMode();
                        if (backgroundColor != null) {
                            customerView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                            v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                        }
                        setupClickableField(this.context, cvo, fieldLabel, customerView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            customerView.setTextIsSelectable(true);
                        }
                        // Always use child parameters
                        labelLayout.addView(customerView, childLayoutParams);
                    }
                    // The rows are nested inside one vertical layout, so the field adds a single
                    // child to childLayout. Type 30 adds each row directly.
                    childLayout.addView(labelLayout, childLayoutParams);
                    cvo.setViewMode(labelLayout);
                } else {
                    final TextView fieldView = new TextView(this.context);
                    fieldView.setText("No Data");
                    fieldView.setTextSize(16);
                    childLayout.addView(fieldView, childLayoutParams);
                }
                break;
            case 15: // plain value, or the placeholder text when stored choices apply
                final TextView fieldView = new TextView(this.context);
                fieldView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                fieldView.setTextColor(this.context.getResources().getColor(R.color.form_view_value_color));
                String backgroundColor = cvo.getBackgroundColor();
                cvo.setViewMode(fieldView);
                View v = cvo.getViewMode();
                if (backgroundColor != null) {
                    fieldView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                    v.setBackgroundColor(Color.parseColor("#" + backgroundColor));
                }
                // When the placeholder applies, no click handling is attached and the field's
                // value is not shown.
                if (hasStoredChoices && cvo.getSkeletonFormFieldSpecId() != null && !TextUtils.isEmpty(placeholderText)) {
                    fieldView.setText(placeholderText);
                } else {
                    setupClickableField(this.context, cvo, fieldLabel, fieldView);
                    fieldView.setText(fileField);
                }
                //always use childlayout parameters
                childLayout.addView(fieldView, childLayoutParams);
                break;
            // The parsing rules and NumberFormatException risk are the same as type 17. Each row
            // goes straight into childLayout, and the field's view mode ends up as the last row
            // rather than a container.
            case 30: // comma separated ids, shown one per line directly in the child layout
                String entityIdValue = cvo.getLocalValue();
                if (!TextUtils.isEmpty(entityIdValue)) {
                    String[] entityIds = entityIdValue.split(",");
                    String[] entityNames = new String[entityIds.length];
                    for (int k = 0; k < entityIds.length; k++) {
                        entityIds[k] = entityIds[k].trim();
                        entityNames[k] = customerStore.getName(Long.parseLong(entityIds[k]));
                        TextView entityView = new TextView(this.context);
                        entityView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                        // n1() is used for the colour lookup here. The other cases read it from
                        // context resources.
                        entityView.setTextColor(n1().getColor(R.color.form_view_value_color));
                        entityView.setText(entityNames[k]);
                        entityView.setTag(entityIds[k]);
                        String entityBackground = cvo.getBackgroundColor();
                        cvo.setViewMode(entityView);
                        View entityModeView = cvo.getViewMode();
                        if (entityBackground != null) {
                            entityView.setBackgroundColor(Color.parseColor("#" + entityBackground));
                            entityModeView.setBackgroundColor(Color.parseColor("#" + entityBackground));
                        }
                        setupClickableField(this.context, cvo, fieldLabel, entityView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            entityView.setTextIsSelectable(true);
                        }
                        childLayout.addView(entityView, childLayoutParams);
                    }
                } else {
                    TextView noDataView = new TextView(this.context);
                    noDataView.setText("No Data");
                    noDataView.setTextSize(16);
                    childLayout.addView(noDataView, childLayoutParams);
                }
                break;
            default:
                TextView valueView = new TextView(this.context);
                valueView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                valueView.setTextColor(this.context.getResources().getColor(R.color.form_view_value_color));
                String valueBackground = cvo.getBackgroundColor();
                cvo.setViewMode(valueView);
                View valueModeView = cvo.getViewMode();
                if (valueBackground != null) {
                    valueView.setBackgroundColor(Color.parseColor("#" + valueBackground));
                    valueModeView.setBackgroundColor(Color.parseColor("#" + valueBackground));
                }
                setupClickableField(this.context, cvo, fieldLabel, valueView);
                // type 19 holds a date that is shown in the user's date format
                if (cvo.getType() == 19) {
                    if (TextUtils.isEmpty(fileField)) {
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    } else {
                        Date date = in.dorsanex.common.DateTimeUtils.parseDate(fileField);
                        valueView.setText(AppUtils.getDateFormat(this.context.getApplicationContext()).format(date));
                    }
                } else if (TextUtils.isEmpty(fileField)) {
                    valueView.setText("No Data");
                    valueView.setTextColor(Color.GRAY);
                    valueView.setTextSize(16);
                } else {
                    valueView.setText(fileField);
                }
                // The background is applied a second time after the text is set. This has no
                // effect beyond the first application above.
                if (valueBackground != null) {
                    valueView.setBackgroundColor(Color.parseColor("#" + valueBackground));
                    valueModeView.setBackgroundColor(Color.parseColor("#" + valueBackground));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    valueView.setTextIsSelectable(true);
                }
                childLayout.addView(valueView, childLayoutParams);
                break;
        }
        // Runs after the switch, so every type, including headers and empty media fields, gets the
        // field layout applied to childLayout.
        AppUtils.applyFieldLayout(this.context, cvo, childLayout);
    }

}
