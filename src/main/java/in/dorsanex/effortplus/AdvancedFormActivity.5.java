/*
 * Records an entity's assignment rows and prints the current form through a text print template.
 * saveFieldRecords resolves which entity a chosen row refers to. It then writes one EntityRecord
 * plus a set of AssignmentRecord field rows that all share one record id. printForm substitutes
 * field values into the template, splitting out header and checked-value lines for one printer
 * model. It turns each resulting line into a PrintPart, either raw text or bytes built from
 * section and plain lines, and hands all parts to sendToPrinter.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvancedFormActivity extends BaseActivity implements
        FormController, TabLayout.c_2, WorkSyncListener {

    private EmployeeDao configStore;
    private FormSpecDao formSpecDao;
    /**
     * Reads and writes go through these DAOs, which are used directly without null checks, so they
     * must be assigned before saveFieldRecords or printForm runs.
     */
    private SectionSpecDao formDataStore3;
    private EntityDao actionHandler;
    private EntityFieldDao amountDao;
    private Context context;

    private boolean isSyncing = false;
    List<Double> amounts = new ArrayList<>();
    private HashMap<Integer, Long> childFormIds;

    /**
     * Passed to FormItem.findFieldsAndGroups on every substitution pass of printForm.
     */
    private SQLiteDatabase database;

    /**
     * Supplies the printer model, printer name and column width that printForm reads.
     */
    private SettingsStore preferences;

    private int activeTabIndex;
    private FormRepository formDao;
    /**
     * Id of the form whose values fill the template placeholders in printForm.
     */
    private Long localFormId;
    /**
     * Form spec id used to fetch the print template.
     */
    private long formId;


    /**
     * Uses the row at index: its first text is parsed as an entity id, its second as an amount and
     * its fourth as an entity reference. Each of these is parsed, so a null or non-numeric text
     * throws NumberFormatException before or during the writes. Rows already saved by then are not
     * rolled back here.
     */
    private void saveFieldRecords(String fieldSpecId, List<StringFieldsHolder> field1Values, String empId, int index, DatabaseWrapper database) {
        Long intendedEntityId = Long.parseLong(field1Values.get(index).getFirstText());
        // When the starting entity has a field value, the entity matching that value and the
        // fourth text under fieldSpecId replaces it. With no match, the parsed first text is kept.
        String field4Value = amountDao.getFieldValueForEntity(false,String.valueOf(intendedEntityId));
        if (field4Value != null) {
            Long entityId = amountDao.findEntityIdByFieldPairForSpec(fieldSpecId, field4Value, field1Values.get(index).getFourthText());
            if (entityId == null) {
                entityId = Long.parseLong(field1Values.get(index).getFirstText());
            }

            intendedEntityId = entityId;

        }


        // The base record belongs to the employee, so empId must be numeric.
        final EntityRecord entityRecord = new EntityRecord();
        entityRecord.setRemoteId(null);
        entityRecord.setEntityId(Long.parseLong(empId));

        EffortProvider.ColumnIds columnIds = null;
        Long recordId = columnIds.recordIdColumn;
        entityRecord.setFieldSpecId(recordId);
        entityRecord.setDeleted(false);
        entityRecord.setVersion(0);
        entityRecord.setVisible(true);
        // The display value is the name of the resolved entity, not of the entity the row first
        // named.
        entityRecord.setDisplayValue(actionHandler.getEntityName(intendedEntityId));
        entityRecord.setActive(true);
        actionHandler.saveEntityRecord(entityRecord, database,null);

        final AssignmentRecord assignmentRecord = new AssignmentRecord();
        // Every field row below reuses the same record id and entity type, which ties them to the
        // base record.
        assignmentRecord.setRecordId(recordId);
        assignmentRecord.setEntityTypeId(actionHandler.getEntityTypeId());
        assignmentRecord.setColumnId(columnIds.valueColumn);
        assignmentRecord.setRecordType(actionHandler.getEntityTypeId());
        // Stores the resolved entity id, so it can differ from the row's first text when the
        // lookup above matched.
        assignmentRecord.setValue(String.valueOf(intendedEntityId));
        amountDao.saveEntityFieldWith(assignmentRecord, database);


        final AssignmentRecord amountRecord = new AssignmentRecord();
        amountRecord.setRecordId(recordId);
        amountRecord.setEntityTypeId(actionHandler.getEntityTypeId());
        amountRecord.setColumnId(columnIds.amountColumn);
        amountRecord.setRecordType(actionHandler.getEntityTypeId());
        // Formatting with two decimals uses the default locale. For example, a second text of
        // "12.5" becomes "12.50" where the decimal separator is a dot.
        amountRecord.setTextValue(String.format("%.2f",Double.valueOf(field1Values.get(index).getSecondText())));
        amountDao.saveEntityFieldWith(amountRecord, database);

        final AssignmentRecord empRecord = new AssignmentRecord();
        empRecord.setRecordId(recordId);
        empRecord.setEntityTypeId(actionHandler.getEntityTypeId());
        empRecord.setColumnId(columnIds.employeeColumn);
        empRecord.setRecordType(actionHandler.getEntityTypeId());
        // The value holds the employee's row id from configStore, while the text keeps the raw
        // empId.
        empRecord.setValue(""+configStore.getRowIdByEmpId(Long.parseLong(empId)));
        empRecord.setTextValue(empId);
        amountDao.saveEntityFieldWith(empRecord, database);

        final AssignmentRecord entityRecord2 = new AssignmentRecord();
        entityRecord2.setRecordId(recordId);
        entityRecord2.setEntityTypeId(actionHandler.getEntityTypeId());
        entityRecord2.setColumnId(columnIds.entityColumn);
        entityRecord2.setRecordType(actionHandler.getEntityTypeId());
        // Parsing and re-concatenating normalises the number, so "007" is stored as "7".
        entityRecord2.setValue(""+Long.valueOf(field1Values.get(index).getFourthText()));
        amountDao.saveEntityFieldWith(entityRecord2, database);

        String remarkValue = amountDao.getDistinctRemoteValueForStock();

        // The remark row is written only when a non-empty value exists. A null or empty string
        // adds no row.
        if(!TextUtils.isEmpty(remarkValue)){
            final AssignmentRecord dateRecord = new AssignmentRecord();
            dateRecord.setRecordId(recordId);
            dateRecord.setEntityTypeId(actionHandler.getEntityTypeId());
            dateRecord.setColumnId(columnIds.remarkColumn);
            dateRecord.setRecordType(actionHandler.getEntityTypeId());
            dateRecord.setTextValue(remarkValue);
            amountDao.saveEntityFieldWith(dateRecord, database);
        }

        String remoteValue = amountDao.getRemoteValue(columnIds.remoteColumn,String.valueOf(intendedEntityId));
        // This row and the linked-value row below are optional and are added only when their
        // lookup returns non-null.
        if(remoteValue!=null){
            final AssignmentRecord assignmentRecord1 = new AssignmentRecord();
            assignmentRecord1.setRecordId(recordId);
            assignmentRecord1.setEntityTypeId(actionHandler.getEntityTypeId());
            assignmentRecord1.setColumnId(columnIds.remoteValueColumn);
            assignmentRecord1.setRecordType(actionHandler.getEntityTypeId());
            assignmentRecord1.setTextValue(remoteValue);
            amountDao.saveEntityFieldWith(assignmentRecord1, database);
        }

        String linkedValue = amountDao.getLinkedRemoteValueByFlag(false,String.valueOf(intendedEntityId));
        if(linkedValue!=null){
            final AssignmentRecord assignmentRecord1 = new AssignmentRecord();
            assignmentRecord1.setRecordId(recordId);
            assignmentRecord1.setEntityTypeId(actionHandler.getEntityTypeId());
            assignmentRecord1.setColumnId(columnIds.linkedValueColumn);
            assignmentRecord1.setRecordType(actionHandler.getEntityTypeId());
            assignmentRecord1.setTextValue(linkedValue);
            amountDao.saveEntityFieldWith(assignmentRecord1, database);
        }


    }


    /**
     * Forwards progress only for the "download_progress" action, matched ignoring case, and only
     * when a percentage extra is present. A missing fieldSpecId extra arrives as 0, the Bundle
     * default.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    onDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                            intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    /**
     * Builds the printable text in two stages. First, field values replace tags in the template;
     * this produces an ordered list of lines, each flagged raw or not. Second, every non-raw line
     * is parsed for section markup into printer bytes. The printer model, the template contents
     * and the settings decide which branch each step takes.
     */
    private void printForm() {
        String printerModel = preferences.getString("printerModel");

        String printTemplate = formSpecDao.getPrintTemplate(formId);

        // Templates containing "prefix" or "skip" go wholly to buildReceiptData. The
        // empty-template and printer-setting checks below are then not reached.
        if (printTemplate.contains("prefix") || printTemplate.contains("skip")) {
            buildReceiptData(printerModel,printTemplate);
            return;
        }

        if(TextUtils.isEmpty(printTemplate)){
            Toast.makeText(this, "Cannot print because mobile print template is empty. Please specify it in the web panel.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Both the printer name and the model must be set. Either being empty stops printing with
        // a message.
        if (TextUtils.isEmpty(preferences.getString("printerName")) || TextUtils.isEmpty(preferences.getString("printerModel"))) {
            Toast.makeText(this, "Please try again after choosing a printer and its model in the Settings screen.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Placeholders are filled from the stored form first, before the per-field tag replacement
        // below.
        String template = replacePlaceholders(printTemplate, formDao.getForm(localFormId));

        List<AppUtils.PrintPart> printParts = new ArrayList<>();
        // The insertion order of this map is the print order. A true value marks a line printed as
        // plain text instead of being rendered to bytes.
        Map<AppUtils.PrintLine, Boolean> lines = new LinkedHashMap<>();
        Set<String> processedFields = new HashSet<>();
        byte[] textInBytes = null;

        EmployeeDao employeeDao = EmployeeDao.getInstance(getApplicationContext());
        EntityDao entityDao = EntityDao.getInstance(getApplicationContext());
        CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());

        List<FormItem> fields;
        String fieldValue;
        // Repeats the full substitution pass while containsTag still reports tags, given the
        // selectors already split out into separate lines.
        do {
            fields = FormItem.findFieldsAndGroups(database);
            for (FormItem field : fields) {
                // Fields without a selector have no tag in the template and are skipped.
                if (TextUtils.isEmpty(field.getSelector())) {
                    continue;
                }

                fieldValue = field.getDisplayValue();
                // For these types the stored local value is an id, and its name from the matching
                // repository is printed instead of the display value. An empty local value keeps
                // the display value.
                if (field.getType() == 7) {
                    if(!TextUtils.isEmpty(field.getLocalValue())){
                        fieldValue = customerRepository.getCustomerNameById(Long.parseLong(field.getLocalValue()));
                    }
                }
                else if (field.getType() == 15) {
                    if(!TextUtils.isEmpty(field.getLocalValue())){
                        fieldValue = employeeDao.getFullNameByRowId(Long.parseLong(field.getLocalValue()));
                    }
                }else if(field.getType() == 14){
                    if(!TextUtils.isEmpty(field.getLocalValue())){
                        fieldValue = entityDao.getEntityName(Long.parseLong(field.getLocalValue()));
                    }

                }else if(field.getType() == 19){
                    // The remote value is parsed as a date and re-rendered in the app's date
                    // format.
                    if(!TextUtils.isEmpty(field.getRemoteValue())){
                        fieldValue = AppUtils.getDateFormat(context).format(
                                DateUtils2.parseDate(field.getRemoteValue()));
                    }
                }
                // Numeric values of types 2 and 16 get a "{number}," prefix, which the
                // special-cased model never receives. For example, 45 becomes "{number},45".
                if (fieldValue != null && ((field.getType() == 2 || field.getType() == 16) && !"Rongta".equalsIgnoreCase(printerModel))) {
                    String numPrefix = "{number}";
                    fieldValue = numPrefix + "," + fieldValue;
                }
                // fields without a value are printed as empty text
                String replacement = fieldValue != null ? fieldValue : "";

                if ("Rongta".equalsIgnoreCase(printerModel)) {

                    if (!field.hasSectionSpec()) {
                        // For that model, a type 12 or 13 field outside a section whose tag is in
                        // the template splits the template at that tag.
                        if (containsFormTag(template, field.getSelector()) && (field.getType() == 13 || field.getType() == 12)) {

                            String section = "<" + field.getSelector() + ">";
                            // Splitting with a limit of 2 cuts only at the first tag. For example,
                            // "Items\n<f>Total" yields the header "Items\n", and "Total" stays as
                            // the template. The selector is used as a regular expression here.
                            String[] templateParts = template.split(section, 2);
                            template = templateParts[1];

                            //print header line
                            String labelText = resolveHeaderText(templateParts[0],
                                    printerModel, employeeDao, entityDao);
                            lines.put(new AppUtils.PrintLine(labelText), false);

                            //print checked values
                            if (!TextUtils.isEmpty(field.getLocalValue())) {
                                String values = field.getLocalValue();
                                // The raw local value is kept as its own line flagged true, so it
                                // is printed as text without section parsing.
                                lines.put(new AppUtils.PrintLine( values), true);
                            }
                            processedFields.add(field.getSelector());
                            // Skipping the replace is safe because the split already consumed this
                            // tag; the selector is recorded for containsTag.
                            continue;
                        }else {
                            template = template.replace("<" + field.getSelector() + ">", replacement);
                        }

                    } else {
                        template = template.replace("<" + field.getSelector() + ">", replacement);
                    }


                } else {
                    template = template.replace("<" + field.getSelector() + ">", replacement);
                }

            }

        } while (containsTag(template, processedFields));
        // Whatever template text remains after the loop becomes the last line.
        lines.put(new AppUtils.PrintLine(template), false);

        //try printing
        for (Map.Entry<AppUtils.PrintLine, Boolean> entry : lines.entrySet()) {

            String lineText = entry.getKey().getText();
            // Lines flagged true become text-only parts and skip byte rendering.
            if (entry.getValue()) {
                printParts.add(new AppUtils.PrintPart(null, lineText, true));
                continue;
            }

            BufferedReader bufferedReader = new BufferedReader(new StringReader(lineText));

            boolean hasSection = false;

            StringBuffer sectionText = null;
            // column sizes collected over all section lines of this part
            StringBuffer columnSizes = new StringBuffer();
            StringBuffer formMetaData = null;

            String line;

            ByteArrayOutputStream printerBuffer = new ByteArrayOutputStream();

            try {
                while ((line = bufferedReader.readLine()) != null) {
                    // A one-line section has its tags stripped and is split after every '>'. Each
                    // non-blank piece must contain '|': the part before it is metadata and the
                    // part after is column text. For example, "a|b>c|d>" gives column text
                    // "b>|d>|" and metadata "a|c|".
                    if (line.contains("<section>") && line.contains("</section>")) {
                        line = line.replace("<section>", "").replace("</section>", "");
                        String[] sectionTexts = line.split("(?<=>)");
                        sectionText = new StringBuffer();
                        formMetaData = new StringBuffer();
                        for (String section : sectionTexts) {
                            if (!section.trim().isEmpty()) {
                                String[] sectionValues = section.split("\\|");
                                sectionText.append(sectionValues[1]);
                                sectionText.append("|");
                                if (!sectionValues[0].isEmpty()) {
                                    formMetaData.append(sectionValues[0]);
                                    formMetaData.append("|");
                                }
                            }
                        }

                        StringBuffer columnData = new StringBuffer();
                        int sectionSize = 0;
                        // Entries containing "size" contribute only their digits as a column size
                        // and to the running total. For example, "size10" adds 10. All other
                        // entries are column data.
                        for (String textLine : sectionText.toString().split("\\|")) {
                            if (!textLine.trim().isEmpty()) {
                                if (!textLine.contains("size")) {
                                    columnData.append(textLine);
                                    columnData.append("|");
                                } else {
                                    columnSizes.append(textLine.replaceAll("[^0-9]", ""));
                                    sectionSize += Integer.parseInt(textLine.replaceAll("[^0-9]", ""));
                                    columnSizes.append(",");
                                }
                            }
                        }

                        // Width falls back to 12 when no printer column width has been saved.
                        int width = preferences.getInt("printerColumnWidth", 12);

                        // separator line above the section
                        if (sectionSize > 0) {
                            // Writes sectionSize + pieces/2 dashes. For example, sizes 10 and 8
                            // across 2 pieces give 18 + 1 = 19 dashes.
                            for (int i = 1; i < sectionSize + (sectionTexts.length / 2) + 1; i++) {
                                printerBuffer.write("-" .getBytes());
                            }
                        } else {
                            // Without sizes, the width is shared evenly after reserving 3
                            // characters per column. For example, width 12 and 3 pieces (2
                            // columns) give numWidth (12 - 6) / 2 = 3. The loop then writes 2*3 +
                            // 2*3 - 1 = 11 dashes.
                            int numWidth = (width - (sectionTexts.length - 1) * 3) / (sectionTexts.length - 1);
                            for (int i = 1; i < (sectionTexts.length - 1) * numWidth + (sectionTexts.length - 1) * 3; i++) {
                                printerBuffer.write("-" .getBytes());
                            }
                        }
                        printerBuffer.write("\n" .getBytes());

                        // Sized sections are written with explicit column widths. Unsized ones
                        // pass the raw column text to the template writer.
                        if (sectionSize > 0) {
                            writeSizedLines(columnSizes.toString(), formMetaData.toString(), printerBuffer);
                            writeFormsToStream(columnSizes.toString(), columnData.toString(), printerBuffer, true);
                        } else {
                            writeLines(formMetaData.toString(), printerBuffer);
                            writeFormsForTemplate(sectionText.toString(), printerBuffer, true);
                        }

                        // The whole one-line section has been written, so the line gets no further
                        // handling.
                        continue;
                    }

                    // A bare opening tag starts a multi-line block. Following lines are collected
                    // until the closing tag and then written as one text block.
                    if ("<section>" .equals(line)) {
                        hasSection = true;
                        sectionText = new StringBuffer();
                        continue;
                    }

                    if ("</section>" .equals(line)) {
                        writeText(sectionText.toString(), printerBuffer);
                        hasSection = false;
                        continue;
                    }

                    // Lines inside an open block are buffered, not written, until "</section>"
                    // arrives.
                    if (hasSection) {
                        sectionText.append(line);
                        sectionText.append("\n");
                        continue;
                    }

                    // Any line outside section markup is written as an ordinary printer line.
                    writePrinterLine(line, printerBuffer);
                }

                // Each non-raw line adds one byte part. textInBytes is overwritten each time, so
                // sendToPrinter receives the bytes of the last rendered line, or null if every
                // line was raw.
                textInBytes = printerBuffer.toByteArray();
                printParts.add(new AppUtils.PrintPart(textInBytes, null, false));
            } catch (IOException e) {
                Toast.makeText(this, "Could not print form.", Toast.LENGTH_LONG).show();
            }

        }
        sendToPrinter(printerModel, printParts, textInBytes);
    }

    /**
     * Delegates to createEditIntent with the last flag set to false, passing the other arguments
     * through unchanged.
     */
    public static Intent buildIntent(Context context, long formSpecId, FormController.FormAction action, Long remoteParentFormId, Long entityId) {
        return createEditIntent(context, formSpecId, action, remoteParentFormId,
                entityId, false);
    }


}
