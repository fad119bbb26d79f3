/*
 * Builds the on-screen row for one form field, checks its value and stores it. createView puts
 * together a label area (label text, help icon, optional refresh button) and an input view from
 * InputHelperFactory, and wraps them in a CardView when the "cardviewStyleForms" setting is on.
 * The "label" and "input" tags set there are what findLabelView, findInputView and onPickClick
 * later look for. matchesFilter runs a fixed chain of validators; each one that fails writes an
 * error to the FormItem and saves it through the activity's database, and reportValidationResult
 * then shows that error. bindValue deletes or saves the value, using section stores when the spec
 * is a SectionFieldSpec and plain field stores otherwise.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import in.dorsanex.common.CommonUtils;
import in.dorsanex.common.DateUtils;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSectionFieldDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.RichTextFieldDao;
import in.dorsanex.effortplus.dao.RichTextFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.RichTextFormField;
import in.dorsanex.effortplus.model.RichTextFormSectionFieldsDto;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The superclass is named by its full package path because the short name FormField refers to the
 * imported model class, which is used inside saveRemoteField.
 */
public class FormFieldHelper extends in.dorsanex.effortplus.FormField{


    /**
     * This initialiser runs after the superclass constructor returns, so it depends on the
     * inherited context already being set at that point.
     */
    private SettingsStore settingsStore = SettingsStore.getInstance(context);
    /**
     * createView reloads this flag on every call, and it decides whether that call returns the
     * card wrapper or the bare row.
     */
    private boolean cardStyleEnabled;
    /**
     * All state lives in the superclass. The form argument is the FormItem that this helper
     * renders, validates and saves.
     */
    public FormFieldHelper(Context context, FormController activity, LinearLayout layout, FormItem form) {
        super(context, activity, layout, form);
    }


    private boolean validateEmail(VisibilityState state) {
        // Every validator picks the label the same way: a non-empty custom label wins, and
        // otherwise the spec's field label is used.
        String fieldName;
        if (!TextUtils.isEmpty(form.getCustomFieldLabelName()))
            fieldName = form.getCustomFieldLabelName();
        else
            fieldName = form.getFieldSpec(activity).getFieldLabel();

        // An empty value is left to validateRequired, and fields of any type other than 8 are not
        // checked here.
        if(form.isRemoteValueEmpty())
            return true;

            if(form.getType()!=8)
                return true;
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            boolean isEmailValid = false;
            if(Pattern.matches(emailPattern, form.getRemoteValue()))
            {
                isEmailValid=true;
            }
            else {
                isEmailValid=false;
            }
        if (!isEmailValid) {
            String message = fieldName + " has invalid email address.";
            // The error is saved on the item so that it is still there when reportValidationResult
            // and showErrorOn read it.
            form.setError(message);
            form.saveItem(activity.getDatabase());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Evaluates the stored validation criteria for this form and field. A combined result of true
     * means the rule has fired, and the field is then rejected with the first criterion's message
     * and severity.
     */
    private boolean validateFieldRules(VisibilityState state) {
        String fieldName;
        if (!TextUtils.isEmpty(form.getCustomFieldLabelName()))
            fieldName = form.getCustomFieldLabelName();
        else
            fieldName = form.getFieldSpec(activity).getFieldLabel();

        if (form.isRemoteValueEmpty())
            return true;

        // Only types 2, 3, 11, 16 and 19 have criteria evaluated. Every type that passes this
        // check is handled by one of the two branches in the loop below.
        if (form.getType() != 2 &&
                form.getType() != 3 &&
                form.getType() != 11 &&
                form.getType() != 16 &&
                form.getType() != 19)
            return true;

        // The criteria are looked up by the activity's form id together with this item's field
        // spec id.
        List<FieldValidationCriteria> criterias = FieldValidationCriteriaDao.getInstance(activity.getApplicationContext()).getCriteriasForFormAndField(activity.getFormId(), form.getFieldSpecId());
        if (criterias.isEmpty())
            return true;

        // The first criteria's combine type decides how all results are joined (0 = any, otherwise all)
        int combineType = criterias.get(0).getCombineType();
        // The starting value is the neutral element of the join. For an "any" join over results
        // [false, true], the value goes false then true. For an "all" join over the same results,
        // it goes true then false.
        boolean valid;
        if (combineType == 0)
            valid = false;
        else
            valid = true;
        for (FieldValidationCriteria criteria : criterias) {
            // The type check above guarantees that this preset is always replaced by one of the
            // rule checks that follow.
            boolean expr = false;
            if (combineType == 0)
                expr = false;
            else
                expr = true;
            if (form.getType() == 2 || form.getType() == 16) {
                expr = checkNumericRule(form, criteria);
            } else if (form.getType() == 3 || form.getType() == 19 || form.getType() == 11) {
                // The DAO needs the numeric spec id. For section items it is resolved through the
                // section spec, and otherwise from the field spec table by unique id.
                Long currentFieldSpecId;
                if (form.hasSectionSpec()) {
                    currentFieldSpecId = SectionSpecDao.getInstance(context).getFieldSpecId(form.getFieldSpecUniqueId(), form.getSectionSpecId());
                } else
                    currentFieldSpecId = FieldSpecDao.getInstance(context).getIdByUniqueId(form.getFieldSpecUniqueId());
                // These two stored values are fetched again for each criterion. When they are
                // numeric text, checkDateRule uses them as day offsets and switches to
                // compareDateRange.
                String from = FieldValidationCriteriaDao.getInstance(context).getMaxDaysForCondition12(currentFieldSpecId);
                String to = FieldValidationCriteriaDao.getInstance(context).getMaxDaysForCondition13(currentFieldSpecId);

                if (from != null || to != null) {
                    expr = checkDateRule(form, criteria, from, to);
                } else
                    expr = checkDateRule(form, criteria, null, null);
            }

            if (combineType == 0)
                valid = valid || expr;
            else
                valid = valid && expr;
        }
        // The message, the severity and the info/error decision all come from the first criterion,
        // whichever criterion actually produced the result.
        if (valid) {
            String errorMessage = criterias.get(0).getErrorMessage();
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "Field validation specified for " + fieldName + " failed";
            }
            form.setError(errorMessage);
            // The severity is kept in the item's field index. reportValidationResult reads it back
            // and skips the toast when it equals 2.
            form.setFieldIndex(criterias.get(0).getSeverity());

            // Severity 2 is only collected as information, not as an error
            if(criterias.get(0).getSeverity().intValue() == 2) {
                // The message goes into the activity's shared static buffer and info counter. The
                // method still returns false afterwards, so matchesFilter stops at this field even
                // for an info-level rule.
                AdvancedFormActivity.infoMessages.append(" *  " + errorMessage + "\n" );
                AdvancedFormActivity.infoCount++;
                form.setError(null);
            }else {
                // This static counter is shared with AdvancedFormActivity and is only ever
                // incremented in this class.
                AdvancedFormActivity.errorCount++;
            }
            form.saveItem(activity.getDatabase());
            return false;
        } else {
            return true;
        }
    }


    /**
     * Checks the character length of the remote value against the spec's min and max, only for
     * types 1 and 9. For example, with min 3 the value "ab" fails with "cannot be shorter than 3
     * characters."
     */
    private boolean validateLength(VisibilityState state) {
        String fieldName;
        if (!TextUtils.isEmpty(form.getCustomFieldLabelName()))
            fieldName = form.getCustomFieldLabelName();
        else
            fieldName = form.getFieldSpec(activity).getFieldLabel();

        if(form.isBlankRemoteAndLocal())
            return true;

            Integer type = form.getType();
            if((type.intValue() != 1) && (type.intValue() != 9))
                return true;
            // A null min or max means that side has no limit. The min check runs first, so a value
            // that breaks both limits reports only the min message.
            Long min = form.getFieldSpec(activity).getMinValue();
            if(min != null)
            {
                if(form.getRemoteValue().length()<min)
                {
                    String message = fieldName + " cannot be shorter than "+min+" characters.";
                    form.setError(message);
                    form.saveItem(activity.getDatabase());
                    return false;
                }
            }
            Long max = form.getFieldSpec(activity).getMaxValue();
            if(max != null)
            {
                if(form.getRemoteValue().length()>max)
                {
                    String message = fieldName + " cannot be longer than "+max+" characters.";
                    form.setError(message);
                    form.saveItem(activity.getDatabase());
                    return false;
                }
            }
        return true;
    }

    /**
     * Checks type 18 values as "latitude,longitude" pairs after removing the spaces around each
     * comma-separated piece.
     */
    private boolean validateLocation(VisibilityState state) {
        String fieldName;
        if (!TextUtils.isEmpty(form.getCustomFieldLabelName()))
            fieldName = form.getCustomFieldLabelName();
        else
            fieldName = form.getFieldSpec(activity).getFieldLabel();

        if(form.isRemoteValueEmpty())
            return true;

        if(form.getType()!=18)
            return true;
        // The first number may have at most two integer digits and the second at most three, each
        // with an optional sign and decimals. "12.97,77.59" passes, while "123.4,5" fails.
        String locationPattern = "^([-+]?\\d{1,2}([.]\\d+)?),\\s*([-+]?\\d{1,3}([.]\\d+)?)$";
        boolean isValid = false;
        String formattedRemoteValue = "";
        // Splitting, trimming and rejoining turns " 12.97 , 77.59 " into "12.97,77.59" before
        // matching. String.split drops trailing empty pieces, so "12.5," becomes "12.5" and then
        // fails to match.
        String[] splitString = form.getRemoteValue().split(",");
        for(int i=0; splitString!=null && i<splitString.length; i++)
            formattedRemoteValue +=  splitString[i].trim() + "" + ((i == splitString.length - 1) ? "" : ",");

        Pattern p = Pattern.compile(locationPattern);
        Matcher match = p.matcher(formattedRemoteValue);

        if(match.matches())
        {
            isValid=true;
        }
        else {
            isValid=false;
        }
        if (!isValid) {
            String message = fieldName + " has invalid location.";
            form.setError(message);
            form.saveItem(activity.getDatabase());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares the numeric value against the spec's min and max, only for types 2 and 16.
     */
    private boolean validateNumericRange(VisibilityState state) {
        String fieldName;
        if (!TextUtils.isEmpty(form.getCustomFieldLabelName()))
            fieldName = form.getCustomFieldLabelName();
        else
            fieldName = form.getFieldSpec(activity).getFieldLabel();

        if(form.isBlankRemoteAndLocal())
            return true;

            Integer type = form.getType();
            if((type.intValue() != 16) && (type.intValue() != 2))
                return true;
            // matchesFilter runs validateNumber earlier, and that check fails for these same types
            // when the text does not parse. In that order of calls, the parse here only sees
            // parseable text.
            Double remoteValue = Double.parseDouble(form.getRemoteValue());
            Long min = form.getFieldSpec(activity).getMinValue();
            // The double value is compared with the long bounds. With min 10, a value of 9.5 fails
            // with "cannot be less than 10."
            if(min != null)
            {
                if(remoteValue<min.longValue())
                {
                    String message = fieldName + " cannot be less than "+min+".";
                    form.setError(message);
                    form.saveItem(activity.getDatabase());
                    return false;
                }
            }
            Long max = form.getFieldSpec(activity).getMaxValue();
            if(max != null)
            {
                if(remoteValue>max.longValue())
                {
                    String message = fieldName + " cannot be greater than "+max+".";
                    form.setError(message);
                    form.saveItem(activity.getDatabase());
                    AdvancedFormActivity.errorCount++;
                    return false;
                }
            }
        return true;
    }

    /**
     * Blocks type 9 fields whose spec asks for OTP digits until the item is marked as phone-number
     * verified.
     */
    private boolean validateOtpPending(VisibilityState state) {
        String fieldName;
        if (!TextUtils.isEmpty(form.getCustomFieldLabelName()))
            fieldName = form.getCustomFieldLabelName();
        else
            fieldName = form.getFieldSpec(activity).getFieldLabel();

        if(form.isBlankRemoteAndLocal())
            return true;

        if(form.getType()!=9)
            return true;

        // A null or zero digit count means the spec does not require OTP, so the field passes.
        if(form.getFieldSpec(activity).getNoOfOtpDigits()==null || form.getFieldSpec(activity).getNoOfOtpDigits()==0)
            return true;
        if (form.isPhoneNumberVerified()) {
            return true;
        } else {
            String message = "OTP verification of " + fieldName + " is still pending.";
            form.setError(message);
            form.saveItem(activity.getDatabase());
            return false;
        }
    }
    /**
     * Applies the spec's validation expression to any field type. This is also where mandatory
     * remote fields are enforced, because validateRequired skips remote fields.
     */
    private boolean validatePattern(VisibilityState state) {
        if(form.isBlankRemoteAndLocal() && !form.isRemoteField())
            return true;
        // A blank remote field fails here only when it is mandatory, and it gets the spec's
        // validation message rather than a "required" text.
        if(form.isBlankRemoteAndLocal() && form.isRemoteField() && form.isMandatory())
        {
            form.setError(form.getFieldSpec(activity).getValidationErrorMsg());
            form.saveItem(activity.getDatabase());
            return false;
        }
        String validationPattern = form.getFieldSpec(activity).getValidationExpr();
        if(TextUtils.isEmpty(validationPattern))
            return true;
        // Pattern.matches needs the whole value to match. An expression of \d{6} accepts "560001"
        // but rejects "5600011".
        if(Pattern.matches(validationPattern, form.getRemoteValue()))
            return true;
        form.setError(form.getFieldSpec(activity).getValidationErrorMsg());
        form.saveItem(activity.getDatabase());
        return false;
    }

    /**
     * Only mandatory, non-remote fields with neither a remote nor a local value fail here. Remote
     * mandatory fields are handled in validatePattern.
     */
    private boolean validateRequired(VisibilityState state) {
        String fieldName;
        if (!TextUtils.isEmpty(form.getCustomFieldLabelName()))
            fieldName = form.getCustomFieldLabelName();
        else
            fieldName = form.getFieldSpec(activity).getFieldLabel();

        if((form.isMandatory() && form.isBlankRemoteAndLocal()) && !form.isRemoteField()) {
            // A remote value that is the literal text "null" gets its own message instead of the
            // generic "required" one.
            if (form.getRemoteValue() != null && form.getRemoteValue().equals("null")) {
                form.setError(fieldName + " value cannot be null ");
            } else {
                form.setError(fieldName + " is required but not supplied.");
            }
            form.saveItem(activity.getDatabase());
            AdvancedFormActivity.errorCount++;
            return false;
        }
        else
            return true;
    }

    /**
     * Types 2 and 16 must hold parseable number text. Only the parse result is returned, and no
     * error message is set here.
     */
    private boolean validateNumber(VisibilityState state) {
        if(form.isBlankRemoteAndLocal())
            return true;

        Integer type = form.getType();
        if((type.intValue() == 16) || (type.intValue() == 2))
            return isNumeric(form.getRemoteValue());
        return true;
    }

    private View createInputView() {
        // Each call asks the factory for a fresh helper, so this class keeps no input helper
        // between calls. The same holds in onActivityResult, onPickClick, reset, release and
        // onPermissionsResult.
        return InputHelperFactory.createHelper(context, activity, form).createView();
    }

    /**
     * The label text depends on edit mode and on whether the field sits in a horizontal section,
     * and the field's label font spec is applied afterwards.
     */
    private View createLabel(LinearLayout.LayoutParams layoutParams) {
        String fieldName;
        if (!TextUtils.isEmpty(form.getCustomFieldLabelName()))
            fieldName = form.getCustomFieldLabelName();
        else
            fieldName = form.getFieldSpec(activity).getFieldLabel();

        TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        if(activity.isInEditMode())
        {
            // Fields in horizontal sections show no label text in either mode.
            if(form.isHorizontalSection(activity))
            {
                textView.setText(null);
            }
            else {
                // A custom label gets a trailing "*" when the spec is required. Otherwise the spec
                // supplies its own label with the required mark.
                if (!TextUtils.isEmpty(form.getCustomFieldLabelName())) {
                    textView.setText(fieldName + (form.getFieldSpec(activity).isRequired() ? "*" : ""));
                }else
                    textView.setText(form.getFieldSpec(activity).getLabelWithRequiredMark());
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        else {
            if (form.isHorizontalSection(activity))
                textView.setText(null);
            else {
                // Outside edit mode the label is shown without any required mark.
                textView.setText(fieldName);
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

        applyTextStyle(textView);

        return textView;
    }

    /**
     * Upserts the field's value record. Section fields go to the section field store with their
     * instance index, and other fields go to the fields DAO. Customer-linked and rich-text types
     * also get extra records.
     */
    private void saveRemoteField(DatabaseWrapper db, long localFormId, Integer fieldIndex) {
        FormRepository formRepository = FormRepository.getInstance(context);
        if (form.getFieldSpec(activity) instanceof SectionFieldSpec) {
            Answer sectionField = new Answer();
            populateSectionCommon(sectionField);
            // fieldIndex is unboxed into an int parameter here, so it must not be null for section
            // fields.
            populateSectionRemote(sectionField, localFormId, fieldIndex);
            SectionFieldStore.getInstance(activity.getApplicationContext()).saveFieldWith(db, sectionField);
            // For types 7 and 30, the customers whose ids are held in the local value are marked
            // as in use in the same database transaction handle.
            if (form.getType() == 7 || form.getType() == 30) {
                CustomerRepository.getInstance(activity.getApplicationContext()).updateInUseByIds(db, form.getLocalValue(), true);
            }
            if (form.getType() == 35) {
                RichTextFormSectionFieldsDto richTextFormSectionFields = new RichTextFormSectionFieldsDto();
                RichTextFieldDao richTextFieldSyncDao = RichTextFieldDao.getInstance(activity.getApplicationContext());

                // The remote form id is filled in only when the local form already has one. Until
                // then the rich-text record carries just local ids.
                if (formRepository.getRemoteId(activity.getLocalFormId()) != null)
                {
                    richTextFormSectionFields.setFormId(formRepository.getRemoteId(activity.getLocalFormId()));
                }
                // An existing rich-text section field id is reused so the upsert updates that row.
                // When there is none, the id is explicitly null.
                if (richTextFieldSyncDao.getRichTextSectionFieldId(activity.getLocalFormId(),form.getFieldSpecId()) != null) {
                    richTextFormSectionFields.setRichTextSectionFieldId(richTextFieldSyncDao.getRichTextSectionFieldId(activity.getLocalFormId(),form.getFieldSpecId()));
                }
                else
                    richTextFormSectionFields.setRichTextSectionFieldId(null);
                // The Integer section instance id is unboxed, so a section rich-text field needs a
                // non-null instance id.
                richTextFormSectionFields.setInstanceId((long)form.getSectionInstanceId().intValue());
                richTextFormSectionFields.setSectionFieldSpecId(form.getFieldSpecId());
                richTextFormSectionFields.setSectionSpecId(form.getSectionSpecId());
                richTextFormSectionFields.setFormSpecId(activity.getFormId());
                richTextFormSectionFields.setLocalFormId(activity.getLocalFormId());
                richTextFormSectionFields.setValue(form.getRemoteValue());
                richTextFieldSyncDao.upsertRichTextField(db, richTextFormSectionFields);
            }
        } else {
            // This FormField is the imported model class, not the superclass of this helper.
            FormField formField = new FormField();
            populateCommonFields(formField);
            populateRemoteRecord(formField, localFormId);
            FieldsDao.getInstance(activity.getApplicationContext()).upsertField(db, formField);
            // This branch tests the spec's field type for 7, while the section branch tests the
            // item's type.
            if (form.getFieldSpec(activity).getFieldType() == 7 || form.getType() == 30) {
                CustomerRepository.getInstance(activity.getApplicationContext()).updateInUseByIds(db, form.getLocalValue(), true);
            }
            // The rich-text store is given an existing value id when one is found for this form
            // and spec. Otherwise the record is saved without an id.
            if (formField.getFieldType() == 35)
            {
                RichTextFormField richTextFormField = new RichTextFormField();
                RichTextFieldStore richTextFieldStore = RichTextFieldStore.getInstance(activity.getApplicationContext());
                if (formRepository.getRemoteId(activity.getLocalFormId()) != null)
                {
                    richTextFormField.setFormId(formRepository.getRemoteId(activity.getLocalFormId()));
                }

                if (richTextFieldStore.getRichTextValueId(activity.getLocalFormId(),form.getFieldSpecId()) != null) {
                    richTextFormField.setRichTextValueId(richTextFieldStore.getRichTextValueId(activity.getLocalFormId(),form.getFieldSpecId()));
                }
                richTextFormField.setFieldSpecId(form.getFieldSpecId());
                richTextFormField.setFormSpecId(activity.getFormId());
                richTextFormField.setLocalFormId(activity.getLocalFormId());
                richTextFormField.setValue(form.getRemoteValue());
                richTextFieldStore.save(db,richTextFormField);
            }
        }
    }

    /**
     * Saves the media file record that goes with a media field, using the section file store or
     * the form file repository depending on the spec kind.
     */
    private void saveLocalField(DatabaseWrapper db, long localFormId, Integer fieldIndex) {
        if (form.getFieldSpec(activity) instanceof SectionFieldSpec) {
            Attachment sectionFile = new Attachment();
            populateSectionLocalRecord(sectionFile);
            populateSectionFileRecord(sectionFile, localFormId, fieldIndex);
            // Online forms stamp the record with the current time in milliseconds, and offline
            // forms leave the modified time unset.
            if(activity.isOnlineForm())
            {
                sectionFile.setModifiedTime(System.currentTimeMillis());
            }
            SectionFileStore.getInstance(activity.getApplicationContext()).saveSectionFile(sectionFile);
        } else {
            MediaValue formFile = new MediaValue();
            populateLocalRecord(formFile);
            populateFileRecord(formFile, localFormId);
            if(activity.isOnlineForm())
            {
                formFile.setModifiedTime(System.currentTimeMillis());
            }
            FormFileRepository.getInstance(activity.getApplicationContext()).saveFormFile(formFile);
        }
    }

    /**
     * Applies the item's label font spec, if one exists, to the label's size, colour, style and
     * underline.
     */
    private void applyTextStyle(TextView textView) {
        Long fontSpecId = form.getLabelFontSpecId();
        if(fontSpecId != null)
        {
            FontSpec fontSpec = FontSpecDao.getInstance(context.getApplicationContext()).getFontSpec(fontSpecId);
            if(fontSpec != null)
            {
                String fontSize = fontSpec.getFontSize();
                if(!TextUtils.isEmpty(fontSize))
                {
                    // Only the codes "l", "m" and "s" map to the platform Large, Medium and Small
                    // appearances. Any other code keeps the current size.
                    switch (fontSize) {
                        case "l":
                            textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                            break;
                        case "m":
                            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                            break;
                        case "s":
                            textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                            break;
                        default:
                            break;
                    }
                }
                // The colour is applied after setTextAppearance because a text appearance also
                // sets the text colour and would overwrite an earlier colour. A value of
                // Color.TRANSPARENT (0) is treated as "no colour given".
                int color = fontSpec.getColor();
                if(color != Color.TRANSPARENT)
                    textView.setTextColor(color);
                int fontStyle = fontSpec.getFontStyle();
                if(fontStyle != Typeface.NORMAL)
                {
                    // The style is combined with the current typeface, so a bold or italic spec
                    // keeps the family set by the text appearance.
                    textView.setTypeface(textView.getTypeface(), fontStyle);
                }
                if(fontSpec.getUnderLine() != null && fontSpec.getUnderLine())
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }
    }

    /**
     * Fills the spec-identity part of a non-section value record. populateRemoteRecord adds the
     * form and values.
     */
    private void populateCommonFields(FormField formField) {
        formField.setFieldType(form.getType());
        formField.setFormSpecId(form.getFieldSpec(activity).getFormSpecId());
        formField.setFieldSpecId(form.getFieldSpecId());
    }

    /**
     * Fills the spec identity of a non-section file record, including the spec's unique id.
     */
    private void populateLocalRecord(MediaValue formFile) {
        formFile.setFieldSpecId(form.getFieldSpecId());
        formFile.setFieldSpecUniqueId(form.getFieldSpec(activity).getUniqueId());
    }

    /**
     * Section counterpart of populateCommonFields, which also records the section spec id.
     */
    private void populateSectionCommon(Answer sectionField) {
        sectionField.setSectionSpecId(form.getSectionSpecId());
        sectionField.setFormSpecId(form.getFieldSpec(activity).getFormSpecId());
        sectionField.setFieldSpecId(form.getFieldSpecId());
    }

    private void populateSectionLocalRecord(Attachment sectionFile) {
        sectionFile.setFieldSpecId(form.getFieldSpecId());
        sectionFile.setFieldSpecUniqueId(form.getFieldSpec(activity).getUniqueId());
    }

    /**
     * Copies the local, remote and display values, all three taken from the item.
     */
    private void populateRemoteRecord(FormField formField, long localFormId) {
        formField.setLocalFormId(localFormId);
        formField.setLocalValue(form.getLocalValue());
        formField.setRemoteValue(form.getRemoteValue());
        formField.setDisplayValue(form.getDisplayValue());
    }

    /**
     * Fills a non-section file record. Captured files are marked for upload and get their size,
     * orientation, MIME type and capture time.
     */
    private void populateFileRecord(MediaValue formFile, long localFormId) {
        formFile.setFormId(localFormId);
        formFile.setLocalPath(form.getLocalValue());
        if (form.isCaptured()) {
            formFile.setOrientation(form.getOrientation());
            formFile.setCaptured(form.isCaptured());
            formFile.setUploadPending(true);

            File file = new File(form.getLocalValue());
            // File.length returns 0 for a path that does not exist, so a missing captured file is
            // recorded with size 0.
            long fileSize = file.length();
            formFile.setFileSize(fileSize);
            if (!TextUtils.isEmpty(form.getMimeType())) {
                formFile.setMimeType(form.getMimeType());
                formFile.setCaptureDate(new Date());
                formFile.setUploadPending(true);
            } else {
                // When the item carries no MIME type, it is derived from the local path.
                formFile.setMimeType(FormItem.getMimeTypeFromUrl(form.getLocalValue()));
                formFile.setCaptureDate(new Date());
                formFile.setUploadPending(true);
            }
        }
        if (form.hasRemoteValue()) {
            // The remote value is treated as the remote file id. Text that is not numeric throws
            // NumberFormatException here.
            formFile.setRemoteId(Long.parseLong(form.getRemoteValue()));
        }
    }

    /**
     * The value belongs to the given local form and section instance.
     */
    private void populateSectionRemote(Answer sectionField, long localFormId, int sectionInstanceId) {

        sectionField.setLocalFormId(localFormId);
        sectionField.setLocalValue(form.getLocalValue());
        sectionField.setRemoteValue(form.getRemoteValue());
        // The section instance id is stored as the record's field index, which is how section rows
        // of the same spec are told apart.
        sectionField.setFieldIndex(sectionInstanceId);
    }

    /**
     * Section counterpart of populateFileRecord, which also tags the record with the section
     * instance id.
     */
    private void populateSectionFileRecord(Attachment sectionFile, long localFormId, int sectionInstanceId) {
        sectionFile.setFormId(localFormId);
        sectionFile.setLocalPath(form.getLocalValue());
        sectionFile.setFieldIndex(sectionInstanceId);
        if (form.isCaptured()) {
            sectionFile.setOrientation(form.getOrientation());
            sectionFile.setCaptured(form.isCaptured());
            sectionFile.setUploadPending(true);

            File file = new File(form.getLocalValue());
            long fileSize = file.length();
            sectionFile.setFileSize(fileSize);
            if (!TextUtils.isEmpty(form.getMimeType())) {
                sectionFile.setMimeType(form.getMimeType());
                sectionFile.setCaptureDate(new Date());
                sectionFile.setUploadPending(true);
            } else {
                sectionFile.setMimeType(FormItem.getMimeTypeFromUrl(form.getLocalValue()));
                sectionFile.setCaptureDate(new Date());
                sectionFile.setUploadPending(true);
            }
        }
        if (form.hasRemoteValue()) {
            // As in populateFileRecord, the remote value must be numeric text when present.
            sectionFile.setRemoteId(Long.parseLong(form.getRemoteValue()));
        }
    }


    /**
     * Section rows are deleted for one instance index, while plain fields are deleted for every
     * row of the spec in the local form.
     */
    private void deleteRemoteField(DatabaseWrapper db, long localFormId, Integer fieldIndex) {

        if (form.getFieldSpec(activity) instanceof SectionFieldSpec) {
            SectionFieldStore.getInstance(activity.getApplicationContext()).deleteFieldWith(db, localFormId, form.getFieldSpecId(), fieldIndex, "deleting section fields in formFieldHelper");
        } else {
            FieldsDao.getInstance(activity.getApplicationContext()).deleteFieldBySpecIn(db, localFormId, form.getFieldSpecId(), "deleting fields in formFieldHelper");
        }
    }

    /**
     * Removes the media file rows for the field. The section variant is limited to one instance
     * index.
     */
    private void deleteLocalField(DatabaseWrapper db, long localFormId, Integer fieldIndex) {
        if (form.getFieldSpec(activity) instanceof SectionFieldSpec) {
            SectionFileStore.getInstance(activity.getApplicationContext()).removeFieldValueFrom(db, form.getFieldSpecId(), localFormId, fieldIndex, false);
        } else {
            FormFileRepository.getInstance(activity.getApplicationContext()).removeFieldMediaInDb(db, form.getFieldSpecId(), localFormId, false);
        }
    }

    /**
     * Applies a date criterion code to the field date. Code 13 is true when the field date comes
     * before the value, 12 after, 15 equal, 16 not equal, 26 on or after, 25 on or before, and 14
     * inside the inclusive range from value to end. Any other code gives true.
     */
    private boolean compareDates(int type, Date itemField, Date criteriaValue, Date endValue) {
        switch (type) {
            case 13:
                if(itemField.compareTo(criteriaValue) < 0)
                    return true;
                else
                    return false;
            case 12:
                if(itemField.compareTo(criteriaValue) > 0)
                    return true;
                else
                    return false;
            case 15:
                if(itemField.compareTo(criteriaValue) == 0)
                    return true;
                else
                    return false;
            case 14:
                // checkDateRule returns early for code 14 unless it has parsed an end date, so
                // endValue is non-null on this path. Field day 5 with a range of days 3 to 7 gives
                // true.
                if(itemField.compareTo(criteriaValue) >= 0 && itemField.compareTo(endValue) <= 0)
                    return true;
                else
                    return false;
            case 26:
                if(itemField.compareTo(criteriaValue) >= 0)
                    return true;
                else
                    return false;
            case 25:
                if(itemField.compareTo(criteriaValue) <= 0)
                    return true;
                else
                    return false;
            case 16:
                if(itemField.compareTo(criteriaValue) != 0)
                    return true;
                else
                    return false;
        }
        return true;
    }
    /**
     * Used when day offsets are configured. With an end date, codes 12 and 13 are true when the
     * field date lies outside the inclusive range. Without one, 13 means before and 12 means
     * after. Other codes give true.
     */
    private boolean compareDateRange(int type, Date itemField, Date criteriaValue, Date endValue) {
        if (endValue != null) {
            switch (type) {
                case 13:
                case 12:
                    // With a range from day 3 to day 7, a field date on day 9 gives true and day 5
                    // gives false.
                    if(itemField.compareTo(criteriaValue) < 0 || itemField.compareTo(endValue)>0)
                        return true;
                    else
                        return false;
            }
        }else {
            switch (type) {
                case 13:
                    if (itemField.compareTo(criteriaValue) < 0)
                        return true;
                    else
                        return false;
                case 12:
                    if (itemField.compareTo(criteriaValue) > 0)
                        return true;
                    else
                        return false;
            }
        }
        return true;
    }
    /**
     * Returns true when the date criterion holds, and validateFieldRules then joins that result
     * with the others.
     */
    private boolean checkDateRule(FormItem processingForm, FieldValidationCriteria criteria, String from, String to) {
        if (TextUtils.equals(processingForm.getFieldSpecUniqueId(), "8b75e679-f214-4a41-9437-540fbb301197")
                || TextUtils.equals(processingForm.getFieldSpecUniqueId(), "4227cfce-b532-4328-8f49-46b44f85fc52")
                || TextUtils.equals(processingForm.getFieldSpecUniqueId(), "cbd8dcb9-2cb8-421d-87bc-f4ba3d022bab")
                || TextUtils.equals(processingForm.getFieldSpecUniqueId(), "b48b6ef1-3c65-4052-aebe-8eb0597b0f46")) {
            // For these four field unique ids the criterion is reported as false whatever the
            // data.
            return false;
        }
        // Some time fields take their date part from a paired field
        String DEP_DATE = null;
        if(TextUtils.equals(processingForm.getFieldSpecUniqueId(), "17f1061a-179b-4c5d-8b7e-d6202bf97eb4"))
        {
            // The paired field is looked up with no section instance. If it is missing or empty,
            // the criterion counts as holding (true).
            FormItem item = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "8b75e679-f214-4a41-9437-540fbb301197" , null);
            if(item==null || !item.hasRemoteValue())
                return true;
            DEP_DATE = item.getRemoteValue();
        }else if(TextUtils.equals(processingForm.getFieldSpecUniqueId(), "ef509926-64c6-44c5-9051-9027a661cf12"))
        {
            FormItem item = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "4227cfce-b532-4328-8f49-46b44f85fc52" , null);
            if(item==null || !item.hasRemoteValue())
                return true;
            DEP_DATE = item.getRemoteValue();
        }else if(TextUtils.equals(processingForm.getFieldSpecUniqueId(), "db27d506-4e17-4cf4-816b-c54af4104e7f"))
        {
            FormItem item = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "cbd8dcb9-2cb8-421d-87bc-f4ba3d022bab" , null);
            if(item==null || !item.hasRemoteValue())
                return true;
            DEP_DATE = item.getRemoteValue();
        }else if(TextUtils.equals(processingForm.getFieldSpecUniqueId(), "8eb72759-ce6b-4ebe-818c-f84e2a0d422c"))
        {
            FormItem item = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "b48b6ef1-3c65-4052-aebe-8eb0597b0f46" , null);
            if(item==null || !item.hasRemoteValue())
                return true;
            DEP_DATE = item.getRemoteValue();
        }

        Date fieldDate;
        if (TextUtils.isEmpty(DEP_DATE)) {
            fieldDate = parseDate(processingForm.getRemoteValue(), processingForm.getType(), false);
        } else {
            // The paired date text and this field's time text are joined with a space and parsed
            // as type 19 with the ISO parser.
            fieldDate = parseDate(DEP_DATE + " " + processingForm.getRemoteValue(), 19, false);
        }

        Date fromDate = null;
        Date toDate;
        // With no literal value and no value id, the comparison date comes from another field
        // found by the criterion's selector in the same section instance. String.valueOf renders a
        // null id as the text "null".
        if (TextUtils.isEmpty(criteria.getValue()) && String.valueOf(criteria.getValueId()).equals("null")) {
            FormItem endItem = FormItem.findItemBySelector(activity.getDatabase(), criteria.getSelector(), processingForm.getSectionInstanceId());
            if (endItem == null || endItem.isRemoteValueEmpty())
                return true;
            String DEP_DATE2 = null;
            if(TextUtils.equals(endItem.getFieldSpecUniqueId(), "7af44151-df86-4c10-93bd-d68f356464e8"))
            {
                // For these target fields the date part comes from a fixed paired field, the same
                // way the field's own date was built above.
                FormItem dateItem = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "0fa5e01d-8849-4335-8dd6-0f2a2f7a6c47" , null);
                if(dateItem==null || !dateItem.hasRemoteValue())
                    return true;
                DEP_DATE2 = dateItem.getRemoteValue();
            }else if(TextUtils.equals(endItem.getFieldSpecUniqueId(), "943ac121-4ba0-40ab-8616-9601d461f7b8"))
            {
                FormItem dateItem = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "f6a2eaf3-bb65-40df-ade2-b489c0fff5ee" , null);
                if(dateItem==null || !dateItem.hasRemoteValue())
                    return true;
                DEP_DATE2 = dateItem.getRemoteValue();
            }else if(TextUtils.equals(endItem.getFieldSpecUniqueId(), "9860df11-57dd-42b9-a48b-80c3591190c9"))
            {
                FormItem dateItem = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "c8d94bcc-86f0-43ca-a5c3-ba77064ad125" , null);
                if(dateItem==null || !dateItem.hasRemoteValue())
                    return true;
                DEP_DATE2 = dateItem.getRemoteValue();
            }else if(TextUtils.equals(endItem.getFieldSpecUniqueId(), "e80ad426-1852-4aa1-a380-743f31454f08"))
            {
                FormItem dateItem = FormItem.findItemByFieldUniqueIdOrInstance(activity.getDatabase(), "dc61763a-b4e1-4f70-ad51-a7b5f7ad3d77" , null);
                if(dateItem==null || !dateItem.hasRemoteValue())
                    return true;
                DEP_DATE2 = dateItem.getRemoteValue();
            }

            if(TextUtils.isEmpty(DEP_DATE2))
                fromDate = parseDate(endItem.getRemoteValue(), endItem.getType().intValue(), false);
            else {
                fromDate = parseDate(DEP_DATE2 + " " + endItem.getRemoteValue(), 19, false);
            }

            // A selector-based comparison starts with no end date. Only code 14 fills one in
            // below.
            toDate = null;
        } else if (from == null && to == null) {
            // With no stored offsets, the criterion's literal value is parsed with onlyTime set to
            // true, which selects CommonUtils.parseDateTime for type 19.
            fromDate = parseDate(criteria.getValue(), processingForm.getType(), true);
            toDate = null;
        } else if (to != null && from != null && CommonUtils.isNumericText(to, true) && CommonUtils.isNumericText(from, true)) {
            // When both offsets are numeric, the lower bound is the start of the day at offset
            // `to` and the upper bound is the end of the day at offset `from`, both computed by
            // DateUtils.
            fromDate = parseDate(DateUtils.startOfDayFromOffset(Integer.parseInt(to)), processingForm.getType(), true);
            toDate = parseDate(DateUtils.endOfDayFromOffset(Integer.parseInt(from)), processingForm.getType(), true);
        } else if (to != null && CommonUtils.isNumericText(to, true)) {
            fromDate = parseDate(DateUtils.startOfDayFromOffset(Integer.parseInt(to)), processingForm.getType(), true);
            toDate = null;
        } else if (from == null || !CommonUtils.isNumericText(from, true)) {
            toDate = null;
        } else {
            fromDate = parseDate(DateUtils.endOfDayFromOffset(Integer.parseInt(from)), processingForm.getType(), true);
            toDate = null;
        }

        // A comparison date that is missing or unparseable makes the criterion count as holding.
        if (fromDate == null)
            return true;

        // Code 14 needs an end date. It comes either from the criterion's end value or from the
        // field found by the end selector, and if neither gives a date the criterion holds.
        if (criteria.getType().intValue() == 14) {
            if (TextUtils.isEmpty(criteria.getEndValue())) {
                FormItem endItem = FormItem.findItemBySelector(activity.getDatabase(), criteria.getEndSelector(), processingForm.getSectionInstanceId());
                if (endItem == null || endItem.isRemoteValueEmpty())
                    return true;
                toDate = parseDate(endItem.getRemoteValue(), endItem.getType(), false);
            } else {
                toDate = parseDate(criteria.getEndValue(), processingForm.getType(), true);
            }
            if (toDate == null)
                return true;
        }
        boolean validated;
        // Because && binds tighter than ||, compareDateRange is used only when at least one of to
        // and from is numeric text. Otherwise the plain comparison codes apply.
        if (to == null && from == null || !CommonUtils.isNumericText(to, true) && !CommonUtils.isNumericText(from, true)) {
            validated = compareDates(criteria.getType(), fieldDate, fromDate, toDate);
        } else {
            validated = compareDateRange(criteria.getType(), fieldDate, fromDate, toDate);
        }
        return validated;
    }

    /**
     * Evaluates a numeric criterion against the field value. The comparison value is the
     * criterion's literal value or, when that is empty, the value of the field matched by the
     * selector in the same section instance.
     */
    private boolean checkNumericRule(FormItem processingForm, FieldValidationCriteria criteria) {
        boolean validated;
        // The field value is parsed without a guard. matchesFilter has already checked these types
        // with validateNumber, so the value is parseable text in that order of calls.
        double item = Double.parseDouble(processingForm.getRemoteValue());
        double criteriaValue;
        boolean gotCriteriaValue;
        if (TextUtils.isEmpty(criteria.getValue())) {
            FormItem criteriaFormItem = FormItem.findItemBySelector(activity.getDatabase(), criteria.getSelector(), processingForm.getSectionInstanceId());
            if (criteriaFormItem != null && !criteriaFormItem.isRemoteValueEmpty()) {
                try {
                    criteriaValue = Double.parseDouble(criteriaFormItem.getRemoteValue());
                    gotCriteriaValue = true;
                } catch (Throwable ignored) {
                    criteriaValue = 0.0d;
                    gotCriteriaValue = false;
                }
            } else {
                criteriaValue = 0.0d;
                gotCriteriaValue = false;
            }
        } else {
            try {
                criteriaValue = Double.parseDouble(criteria.getValue());
                gotCriteriaValue = true;
            } catch (Throwable ignored) {
                criteriaValue = 0.0d;
                gotCriteriaValue = false;
            }
        }

        // If the comparison value is missing or not a number, the criterion counts as holding
        // (true).
        if (!gotCriteriaValue)
            return true;

        // Codes: 0 equal, 1 not equal, 2 greater, 3 less, 4 at least, 5 at most, and anything else
        // gives true. For example, a field value of 7 against 10 with code 3 gives true. Equality
        // is exact double comparison.
        switch (criteria.getType()) {
            case 0:
                if(item == criteriaValue)
                    return true;
                else
                    return false;
            case 2:
                if(item > criteriaValue)
                    return true;
                else
                    return false;
            case 3:
                if(item < criteriaValue)
                    return true;
                else
                    return false;
            case 1:
                if(item != criteriaValue)
                    return true;
                else
                    return false;
            case 4:
                if(item >= criteriaValue)
                    return true;
                else
                    return false;
            case 5:
                if(item <= criteriaValue)
                    return true;
                else
                    return false;
            default:
                validated = true;
        }
        return validated;
    }

    /**
     * Picks a parser by field type: 19 is date-time (ISO unless onlyTime is set), 11 is time and 3
     * is date. Any other type gives null, and callers treat a null comparison date as the
     * criterion holding.
     */
    private Date parseDate(String value, int type, boolean onlyTime) {
        switch (type) {
            case 19:
                if(onlyTime)
                    return CommonUtils.parseDateTime(value);
                else
                    return DateUtils.parseIsoDateTime(value);

            case 11:
                return CommonUtils.parseTime(value);
            case 3:
                return CommonUtils.parseDate(value);
        }
        return null;
    }

    private View findInputView() {
        return findInputViewIn(findView());
    }

    /**
     * Finds the descendant that createView tagged "input". Unlike findLabelViewIn, there is no
     * null check on parent.
     */
    private View findInputViewIn(View parent) {
        return parent.findViewWithTag("input");
    }

    private View findLabelView() {
        return findLabelViewIn(findView());
    }

    /**
     * Returns null when the row view is not found, and showErrorOn ignores a null view.
     */
    private View findLabelViewIn(View parent) {
        if (parent == null) {
            return null;
        }
        return parent.findViewWithTag("label");
    }

    /**
     * Runs after every validation outcome, including success. After a pass, the cleared error is
     * written to the label, which removes the indicator.
     */
    private void reportValidationResult(VisibilityState state) {
        if (state.getVisible()) {
            showLabelError();
        }
        // The field index holds the severity set by validateFieldRules, so severity 2 rules never
        // produce a toast. Disabled fields get only the label marker.
        if (state.getEnabled() && form.hasError() && form.getFieldIndex() != 2) {
            Toast.makeText(context, form.getError(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Catching Throwable also covers a null value, which gives false. "12.5" gives true, while
     * "1,200" gives false.
     */
    private boolean isNumeric(String remoteValue) {
        try
        {
            Double.parseDouble(remoteValue);
            return true;
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    protected void showLabelError() {
        View label = findLabelView();
        showErrorOn(label);
    }

    /**
     * Writes the item's error to the view's error indicator. A Spinner shows it on the currently
     * selected item view, and views of other kinds are left unchanged.
     */
    protected void showErrorOn(View view) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setError(form.getError());
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            // The selected view is cast to TextView, so the spinner's item layout must be a
            // TextView.
            TextView tview = (TextView) spinner.getSelectedView();
            tview.setError(form.getError());
        } else if (view instanceof TextView) {
            TextView tview = (TextView) view;
            tview.setError(form.getError());
        }
    }

    @Override
    protected boolean matchesFilter(VisibilityState state) {
        if (!form.isVisibleAndEditable(activity)) {
            return true;
        }

        if(!form.isEditableItem() && !form.isRemoteField())
            return true;

        if(!validateRequired(state)) {
            reportValidationResult(state);
            return false; // don't allow continuing
        }

        // The number check must come before validateNumericRange and the numeric field rules,
        // because both of those parse the value without guarding against bad text.
        if(!validateNumber(state)) {
            reportValidationResult(state);
            return false; // don't allow continuing
        }
        if(!validateLength(state)){
            reportValidationResult(state);
            return false; // don't allow continuing
        }
        if(!validateNumericRange(state)) {
            reportValidationResult(state);
            return false; // don't allow continuing
        }
        if(!validatePattern(state)) {
            reportValidationResult(state);
            return false; // don't allow continuing
        }
        if (!validateOtpPending(state)) {
            reportValidationResult(state);
            return false; // don't allow continuing
        }
        if (!validateEmail(state)) {
            reportValidationResult(state);
            return false; // don't allow continuing
        }
        if (!validateLocation(state)) {
            reportValidationResult(state);
            return false; // don't allow continuing
        }
        if (!validateFieldRules(state)) {
            reportValidationResult(state);
            return false; // don't allow continuing
        }

        // When every check passes, any earlier error is cleared and saved before the result is
        // reported.
        form.setError(null);
        form.saveItem(activity.getDatabase());
        reportValidationResult(state);
        return true; // allow continuing
    }


    @Override
    public View createView() {
        // Outside edit mode, a field with no remote or local value gets no view at all, except for
        // items where isType29 is true.
        if (!activity.isInEditMode()) {
            if (form.isBlankRemoteAndLocal()) {
                if (!form.isType29())
                    return null;
            }
        }
        // The card is created on every call but is only attached when the card setting is on.
        CardView cardView = new CardView(context);
        LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardView.setLayoutParams(cardLayout);
        cardView.setCardElevation(3);
        cardView.setUseCompatPadding(true);


        LinearLayout cardContainer = new LinearLayout(context);

        LinearLayout rowLayout = new LinearLayout(context);
        // The row gets the item's view id and "field_layout" tags so that the row can be found
        // again later.
        rowLayout.setId(form.getViewId());
        form.applyViewTags(rowLayout, "field_layout");
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);

        // labelParams ends up on both the label container and the input view. inputParams is used
        // for the label text view and, in horizontal sections, for the label container.
        LinearLayout.LayoutParams labelParams ;
        LinearLayout.LayoutParams inputParams;
        if(!form.isHorizontalSection(activity))
        {
            // With unsaved changes the label is stacked above the input. Otherwise they share a
            // horizontal row, and the label container and input both use the same 0.5-weight
            // params, so they get equal width.
            if(activity.hasUnsavedChanges()) {
                    labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowLayout.setOrientation(LinearLayout.VERTICAL);
            }else {
                labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
            inputParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,  1.0f);
        }
        else {
            // In horizontal sections the label container wraps its content while the input takes
            // the remaining width with weight 1.
            labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout labelLayout = new LinearLayout(context);
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The label is built with inputParams and the container is given inputParams for now. Both
        // are replaced below once the section kind is known.
        View label = createLabel(inputParams);
        labelLayout.setLayoutParams(inputParams);
        label.setPadding( 0 , 0 , 0 ,0 );
        form.applyViewTags(label, "label");
        // Label taps go to the activity, and onPickClick tells them apart from other views by the
        // "label" tag.
        label.setOnClickListener(activity);
        labelLayout.addView(label);

        ImageView helpIcon = new ImageView(context);
        LinearLayout.LayoutParams helpIconLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        helpIconLayout.setMargins(0, 0, 10, 0);
        helpIcon.setLayoutParams(helpIconLayout);
        helpIcon.setImageResource(R.drawable.show_help_text_icon);
        labelLayout.addView(helpIcon);

        // Help text saved for the field, plus the allowed file types in edit mode
        String info = null;
        // Items of item type 7 read help text from the section field DAO, and other items read it
        // from the field spec extra store. Both then combine it the same way.
        if(form.getItemType()==7) {
            Long fieldSpecId = form.getFieldSpecId();
            FormSectionFieldDao formSectionFieldDao = FormSectionFieldDao.getInstance(context);
            if(activity.isInEditMode())
            {
                if(form.getType() == 22){
                    info = "Allowed file types (mp3, ogg, wav, m4a)";
                }
                if(form.getType() == 27){
                    // The video limit comes from the "pickVideoFileSizeRestriction" setting, with
                    // a default of 20, which gives "Maxsize: 20MB".
                    info = "Allowed file types (mp4, ogv, webm) Maxsize: " + settingsStore.getInt("pickVideoFileSizeRestriction", 20) + "MB";
                }
                if(form.getType() == 12){
                    Integer imageSize = form.getFieldSpec(activity).getImageSize();
                    if(imageSize != null && imageSize > 0)
                        info = "Allowed file types (jpg, jpeg, png, gif, svg) Maxsize: " + imageSize + "KB";
                    else
                        info = "Allowed file types (jpg, jpeg, png, gif, svg)";
                }
                if(form.getType() == 33){
                    Integer imageSize = form.getFieldSpec(activity).getImageSize();
                    if(imageSize!=null && imageSize>0)
                        info = "Allowed file types (xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: " + imageSize + "KB";
                    else
                        info = "Allowed file types (xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: 10MB ";
                }
            }
            // Stored help text goes first and the file-type line follows it. Help "Upload bill" on
            // a type 22 field in edit mode becomes "Upload bill\nAllowed file types (mp3, ogg,
            // wav, m4a)".
            String extraInfo = formSectionFieldDao.getHelpText(fieldSpecId);
            if (info != null) {
                if (extraInfo != null)
                    info = formSectionFieldDao.getHelpText(fieldSpecId) + "\n" + info;
            } else {
                if (formSectionFieldDao.getHelpText(fieldSpecId) != null) {
                    info = formSectionFieldDao.getHelpText(fieldSpecId);
                } else
                    info = extraInfo;
            }

            // The icon is hidden when the combined text is null, empty or only whitespace.
            if (TextUtils.isEmpty(info) || info.trim().isEmpty() ) {
                helpIcon.setVisibility(View.GONE);
            } else {
                helpIcon.setVisibility(View.VISIBLE);
            }
        }
        else {
            Long fieldSpecId = form.getFieldSpecId();
            FieldSpecExtraStore fieldSpecExtraStore = FieldSpecExtraStore.getInstance(context);
            // The help text is read once here, and the lookups below read it again for the same
            // spec id.
            String extraInfo = fieldSpecExtraStore.getHelpText(fieldSpecId);

            if (activity.isInEditMode()) {
                if (form.getType() == 22) {
                    info = "Allowed file types (mp3, ogg, wav, m4a)";
                }
                if (form.getType() == 27) {
                    info = "Allowed file types (mp4, ogv, webm) Maxsize: " + settingsStore.getInt("pickVideoFileSizeRestriction", 20) + "MB";
                }
                if (form.getType() == 12) {
                    Integer imageSize = form.getFieldSpec(activity).getImageSize();
                    if (imageSize != null && imageSize > 0)
                        info = "Allowed file types (jpg, jpeg, png, gif, svg) Maxsize: " + imageSize + "KB";
                    else
                        info = "Allowed file types (jpg, jpeg, png, gif, svg)";
                }
                if (form.getType() == 33) {
                    Integer imageSize = form.getFieldSpec(activity).getImageSize();
                    if (imageSize != null && imageSize > 0)
                        info = "Allowed file types (xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: " + imageSize + "KB";
                    else
                        info = "Allowed file types (xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: 10MB ";
                }
            }
            if (info != null) {
                if (extraInfo != null)
                    info = fieldSpecExtraStore.getHelpText(fieldSpecId) + "\n" + info;
            } else {
                if (fieldSpecExtraStore.getHelpText(fieldSpecId) != null) {
                    info = fieldSpecExtraStore.getHelpText(fieldSpecId);
                } else
                    info = extraInfo;
            }

            if (TextUtils.isEmpty(info) || info.trim().isEmpty() ) {
                helpIcon.setVisibility(View.GONE);
            } else {
                helpIcon.setVisibility(View.VISIBLE);
            }
        }

        // info is reassigned above, so it cannot be captured by the anonymous listener. This
        // effectively final copy is what the dialog shows.
        String helpText = info;
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle("Info")
                        .setMessage(helpText)
                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                // Touching outside the dialog does not close it, so the dialog is closed with the
                // CLOSE button.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });

        // Horizontal sections keep the wrap-content params, and other sections switch to
        // labelParams.
        if(!form.isHorizontalSection(activity))
            labelLayout.setLayoutParams(labelParams);
        else
            labelLayout.setLayoutParams(inputParams);

        // A refresh button is added in edit mode for computed fields, remote fields and type 23.
        // Its clicks go to the activity with the "refresh_button" tag that onPickClick checks.
        if (activity.isInEditMode() && (form.isSpecComputed(activity) || form.isRemoteField() || form.getType() == 23)) {
            ImageButton refreshButton = new ImageButton(context);
            LinearLayout.LayoutParams imgViewLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imgViewLayout.gravity = Gravity.CENTER_VERTICAL;
            refreshButton.setLayoutParams(imgViewLayout);
            refreshButton.setPadding(0, 0, 0, 0);
            refreshButton.setImageDrawable(activity.getRefreshDrawable());
            refreshButton.setBackgroundColor(Color.TRANSPARENT);
            refreshButton.setOnClickListener(activity);
            form.applyViewTags(refreshButton, "refresh_button");
            labelLayout.addView(refreshButton);
        }
        rowLayout.addView(labelLayout);

        View input = createInputView();
        // The card style is read from settings each time a view is built, with a default of off.
        cardStyleEnabled = settingsStore.getBoolean("cardviewStyleForms", false);
        if (input != null) {
            if(cardStyleEnabled)
            {
                cardContainer.setLayoutParams(cardLayout);
                cardContainer.addView(cardView);

                // Types 24, 31, 20, 5 and 4 get 30 pixels of padding above and below the input
                // inside the card.
                if(form.getType()!=24 && form.getType()!=31 && form.getType()!=20 && form.getType()!=5 && form.getType()!=4) {
                    input.setLayoutParams(labelParams);
                    form.applyViewTags(input, "input");
                    rowLayout.addView(input);
                    cardView.addView(rowLayout);
                }else {
                    input.setLayoutParams(labelParams);
                    input.setPadding(0, 30, 0, 30);
                    form.applyViewTags(input, "input");
                    rowLayout.addView(input);
                    cardView.addView(rowLayout);
                }

                // The padding is in pixels, not density-independent units, and gives the row 20
                // pixels on each side within the card.
                rowLayout.setPadding(20 , 0 ,20 ,0);
            }
            else {
                input.setLayoutParams(labelParams);
                form.applyViewTags(input, "input");
                rowLayout.addView(input);
            }
        }
        // In card mode the container holds the card, which holds the row. If the input helper
        // returns no view in card mode, the container is returned empty, without the row.
        if(cardStyleEnabled)
            return cardContainer;
        return rowLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are handed to a new helper chosen for this item.
        InputHelperFactory.createHelper(context, activity, form).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPickClick(View v) {
        // Views that are neither the label nor the refresh button are passed on to the input
        // helper.
        String tag = (String) v.getTag();
        if ("label".equalsIgnoreCase(tag)) {
            if (!TextUtils.isEmpty(form.getError())) {
                Toast.makeText(context, form.getError(), Toast.LENGTH_LONG).show();
            }
            // Tapping the label repeats any stored error as a toast and moves focus to the input.
            View inputView = findInputView();
            if (inputView != null) {
                inputView.requestFocus();
            }
        } else if ("refresh_button".equalsIgnoreCase(tag)) {
            // A computed field is re-read into its view through release. A remote field instead
            // asks the activity to act on every item that affects remote fields.
            if(form.isSpecComputed(activity))
            {
               release();
            }
            else if (form.isRemoteField()) {
                for (FormItem f : FormItem.findAffectsRemoteFields(activity.getDatabase())) {
                    activity.handleItemAction(f);
                }
            }
            if (!TextUtils.isEmpty(form.getError())) {
                Toast.makeText(context, form.getError(), Toast.LENGTH_LONG).show();
            }
        } else {
            InputHelperFactory.createHelper(context, activity, form).onViewBound(v);
        }
    }

    @Override
    protected void bindValue(DatabaseWrapper db, long localFormId, Integer fieldIndex) {

        // The stored rows are deleted when the field is not an offline list or target field and it
        // is blank, hidden by a dependency, or an item of item type 7 whose section has no
        // dependency-visible page. In every other case the rows are saved.
        if (!OfflineListUpdateDao.getInstance(activity.getApplicationContext()).hasListOrTargetField(form.getFieldSpecUniqueId())
                && (form.isBlankRemoteAndLocal() || !form.isVisibleThroughDependency() || (form.getItemType() == 7 && !FormItem.hasDependencyVisiblePage(activity.getDatabase(),form.getSectionSpecId())))) {
            // This local store shadows the field of the same name. When customer-form logging is
            // on, database logging is switched on for the delete and off again afterwards.
            SettingsStore settingsStore = SettingsStore.getInstance(activity.getApplicationContext());
            if(settingsStore.getBoolean("enableLogsForCustomerForm", false))
                settingsStore.writeSetting(db,"dbLoggingEnabled","true",false);
            EffortApplication.log("Deleting field in formFieldHelper", String.valueOf(localFormId));
            deleteRemoteField(db, localFormId, fieldIndex);
            if(settingsStore.getBoolean("enableLogsForCustomerForm", false))
                settingsStore.writeSetting(db,"dbLoggingEnabled","false",false);

            // Media field types also have file rows, which are deleted or saved together with
            // the field row.
            if (form.getFieldSpec(activity).hasMediaFieldType()) {
                deleteLocalField(db, localFormId, fieldIndex);
            }
        } else {
            saveRemoteField(db, localFormId, fieldIndex);
            if (form.getFieldSpec(activity).hasMediaFieldType()) {
                saveLocalField(db, localFormId, fieldIndex);
            }
        }

    }


    @Override
    protected void reset() {
        View view = findView();
        if (view != null) {
            if (form.isVisibleAndEditable(activity)) {
                InputHelperFactory.createHelper(context, activity, form).refreshView(findInputView());
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }
    @Override
    protected void release() {
        View view = findView();
        if (view == null) {
            return;
        }

        // Unlike reset, updateView runs before the visibility check, so the input is updated even
        // when the row ends up hidden.
        InputHelperFactory.createHelper(context, activity, form).updateView(findInputView());

        if (form.isVisibleAndEditable(activity)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to a new helper for this item, the same way activity
        // results are.
        InputHelperFactory.createHelper(context, activity, form).onPermissionResult(requestCode, permissions, grantResults);
    }

}
