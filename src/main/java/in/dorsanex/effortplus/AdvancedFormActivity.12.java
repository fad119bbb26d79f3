/*
 * Runs a form screen that checks prices and stock for form rows and subtracts ordered quantities
 * from per-customer quantity fields. It reads item rows for configured sections from the local
 * database and hands each complete row to applyPriceDeductions or allocateStockForItem. Those
 * helpers share a quantityPerCustomer map and a priceErrors builder, and their boolean results are
 * ANDed, so one failing row makes the whole check false while later rows are still processed. The
 * deduction methods subtract the per-customer totals, save the entity fields and mark each
 * customer dirty. Separate helpers format '|'-separated rows as fixed-width text for a print byte
 * stream.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {
    private long formId;
    /**
     * When set, getAssignedRouteIds reads route ids from this saved form, and this takes
     * precedence over draftFormId.
     */
    private Long localFormId;
    private String formUuid;
  private Long customerId;
  /**
   * Consulted only in edit mode and only when localFormId is null.
   */
  private Long draftFormId;
  private boolean draftEnabled;

  /**
   * Passed to AppUtils.verifyCustomerProximity so the proximity result can be reported back.
   */
  WorkSyncListener listener;
  private SettingsStore preferences;
  private SectionSpecDao formDataStore3;
  private SQLiteDatabase database;
  List<Double> amounts = new ArrayList<>();
  private boolean isSyncing = false;
  /**
   * Stays null until loadPromotionRecords finds a field mapping for this form.
   */
  List<StringFieldsHolder> bulkRecords = null;
  List<StringFieldsHolder> secondaryRecords = null;
  private PromotionDiscountStore actionHelper;
  /**
   * Keyed by the string form of a row's view id; a missing key counts as visible, and only an
   * explicit false hides a row.
   */
  HashMap<String, Boolean> visibilityMap = new HashMap<>();
  private EntityDao actionHandler;
  private EntityFieldDao amountDao;
  /**
   * Key 19 holds the quantity field id that applyQuantityDeductions reads for every customer.
   */
  private HashMap<Integer, Long> childFormIds;
  private Integer jobStateId;
  private PromotionFormSpecDao fieldMappings;
  /**
   * Overwritten for each visible SKU row in allocateStockForItems, so afterwards it holds the map
   * built for the last such row.
   */
  private HashMap<Integer, Long> priceMap;
  /**
   * Returns the value ids stored for the section's field. A saved form is used first, then a draft
   * in edit mode, and otherwise an empty list, so callers just iterate over nothing.
   */
  private List<Integer> getAssignedRouteIds(SectionSpec section) {
    SectionFieldStore sectionFieldDataStore = SectionFieldStore.getInstance(getApplicationContext());
    List<Integer> assignedRoutes;
    if (localFormId != null) {
      assignedRoutes = sectionFieldDataStore.getFieldValueIds(localFormId, section.getId());
    } else if (isInEditMode() && draftFormId != null) {
      assignedRoutes = sectionFieldDataStore.getFieldValueIds(draftFormId, section.getId());
    } else {
      assignedRoutes = new ArrayList<>();
    }
    return assignedRoutes;
  }
  /**
   * For each customer key, subtracts that customer's total from its stored quantity field, writes
   * the result back and saves the customer entity with its dirty flag set.
   */
  private void applyQuantityDeductions(DatabaseWrapper databaseWrapper, HashMap<Long, Double> quantityPerCustomer) {
    if (quantityPerCustomer != null && quantityPerCustomer.size() > 0) {
      // Unboxing needs key 19 in childFormIds whenever the map has entries.
      long quanntityFieldid = childFormIds.get(19);
      // Database logging is switched on only while the updates run, and only when the enableLogs
      // setting is on.
      if (preferences.getBoolean("enableLogs", false)) {
        preferences.putString("dbLoggingEnabled", "true");
      }
      for (Long custId : quantityPerCustomer.keySet()) {
        AssignmentRecord entityFieldObj = amountDao.getEntityFieldFromDb(databaseWrapper, custId, quanntityFieldid);
        // A customer with no stored quantity field is skipped, and its entity is left untouched.
        if (entityFieldObj != null) {
          EffortApplication.log("ActualQuan",entityFieldObj.getValue());
          EffortApplication.log("QuantityDeduction",quantityPerCustomer.get(custId)+"");
          EffortApplication.log("QuantityFieldBeforeUpdate",entityFieldObj.toString());
          // The stored text is parsed as a double and rewritten with two decimals; for example,
          // "10" minus 2.5 is stored as "7.50".
          entityFieldObj.setValue(String.format("%.2f", Double.valueOf(entityFieldObj.getValue()) - quantityPerCustomer.get(custId)));
          AppUtils.updateEntityField(databaseWrapper, entityFieldObj, getApplicationContext());
          EffortApplication.log("QuantityFieldAfterUpdate",""+amountDao.getEntityFieldWith(databaseWrapper, entityFieldObj.getEntityId(), quanntityFieldid));
          EntityRecord customerEntityObj = actionHandler.getEntity(databaseWrapper, custId);
          if (customerEntityObj != null) {
            customerEntityObj.setDirty(true);
            EffortApplication.log("MakingEntityDirty",customerEntityObj+"");
            actionHandler.updateEntity(customerEntityObj, databaseWrapper, null);
          }
        }
      }
    }

    // This reset runs even when the map was null or empty.
    if(preferences.getBoolean("enableLogs", false)) {
      preferences.putString("dbLoggingEnabled", "false");
    }
  }

  /**
   * Reads the "job_state_id" extra through IntentExtras; the result is boxed, so callers must
   * allow null.
   */
  public static Integer getJobStateId(Intent intent) {
    return IntentExtras.getIntExtraOrNull(intent, "job_state_id", 0);
  }

    public static Long getLocalAssignedRouteId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "local_assigned_route_id", 0L);
    }

    /**
     * Forwards download progress broadcasts to onDownloadProgress, passing the field spec id and
     * the percentage.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a "download_progress" action that carries a percentage extra is handled; a
            // missing fieldSpecId extra reads as 0.
            if (action.equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")){
                int percentage = intent.getExtras().getInt("percentage");
                long fieldSpecId = intent.getExtras().getLong("fieldSpecId");
                onDownloadProgress(fieldSpecId, percentage);
            }
        }
    }

    // Writes a '|'-separated row, wrapping every cell to the same column width.
    private void writeTableRow(String text, ByteArrayOutputStream stream) throws IOException {
        // The printer width in characters comes from settings and defaults to 12.
        int printerWidth = preferences.getInt("printerColumnWidth", 12);
        String[] cells = text.split("\\|");
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cells[i].trim();
        }
        // A row without a '|' is written unchanged, untrimmed, and no separator line follows it.
        if (cells.length == 1) {
            stream.write(text.getBytes());
        } else {
            // Every cell gets the same width after reserving 3 characters per cell for " | "; for
            // example, width 40 with 3 cells gives (40 - 9) / 3 = 10.
            int cellWidth = (printerWidth - cells.length * 3) / cells.length;
            int cellCount = cells.length;
            String[] wrappedCells = new String[cellCount];
            Integer[] wrappedLengths = new Integer[cells.length];
            for (int i = 0; i < cells.length; i++) {
                StringBuilder builder = new StringBuilder();
                // A longer cell is cut into cellWidth chunks, each ending in a newline; 25
                // characters at width 10 become chunks of 10, 10 and 5.
                if (cells[i].trim().length() > cellWidth) {
                    int end;
                    for (int start = 0; start <= cells[i].length() - 1; start = end) {
                        end = cellWidth + start;
                        if (end > cells[i].length()) {
                            end = cells[i].length();
                        }
                        builder.append(cells[i].substring(start, end));
                        builder.append("\n");
                    }
                } else {
                    builder.append(cells[i]);
                }
                wrappedCells[i] = builder.toString();
                wrappedLengths[i] = builder.toString().length();
            }
            Integer longestLength = Collections.max(Arrays.asList(wrappedLengths));
            // The number of printed lines equals the chunk count of the cell whose wrapped text,
            // newlines included, is longest.
            String[] lines = wrappedCells[Arrays.asList(wrappedLengths).indexOf(longestLength)].split("\n");
            int line = 0;
            int offset = 0;
            while (line < lines.length) {
                // Each pass prints the character slice [offset, offset + cellWidth) of every cell,
                // so line n shows the nth chunk.
                int nextOffset = cellWidth + offset;
                for (int i = 0; i < cellCount; i++) {
                    int end;
                    if (nextOffset > wrappedCells[i].length()) {
                        end = wrappedCells[i].length();
                    } else {
                        end = nextOffset;
                    }
                    // A cell that has already run out before this offset is printed as blank
                    // padding instead.
                    if (end >= offset) {
                        // Removing the newlines restores the cell's continuous text, so offset
                        // indexes its original characters.
                        wrappedCells[i] = wrappedCells[i].replaceAll("\n", "");
                        stream.write(wrappedCells[i].substring(offset, end).getBytes());
                        int padding = cellWidth - (end - offset);
                        if (padding > 0) {
                            stream.write(String.format(Locale.US, "%-" + padding + "s", "").getBytes());
                        }
                        stream.write(" | ".getBytes());
                    } else {
                        stream.write(String.format(Locale.US, "%-" + cellWidth + "s", "").getBytes());
                        stream.write(" | ".getBytes());
                    }
                }
                stream.write("\n".getBytes());
                line++;
                offset = nextOffset;
            }
            // The rule under the row is one character shorter than the row; 3 cells of width 10
            // give 38 dashes.
            for (int i = 1; i < cellCount * cellWidth + cellCount * 3; i++) {
                stream.write("-".getBytes());
            }
        }
        stream.write("\n".getBytes());
    }

    // Writes a '|'-separated row using the comma-separated column widths.
    private void writeColumnsRow(boolean skipEmptyCells, String columnWidths, String text, ByteArrayOutputStream stream) throws IOException {
        int printerWidth = preferences.getInt("printerColumnWidth", 12);
        String[] cells = text.split("\\|");
        StringBuilder builder = new StringBuilder();
        // Widths are matched to cells by position; each entry must parse as an integer, or the
        // parse below throws NumberFormatException.
        String[] widths = columnWidths.split(",");
        if (!columnWidths.isEmpty()) {
            // Only non-empty trimmed cells are kept, the loop stops before the last cell, and the
            // list is rejoined with '|' so that it can be split again.
            if (skipEmptyCells) {
                for (int i = 0; i < cells.length - 1; i++) {
                    if (cells[i].trim().length() > 0) {
                        builder.append(cells[i].trim());
                        builder.append("|");
                    }
                }
            } else {
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = cells[i].trim();
                }
            }
        }
        // When skipEmptyCells finds no content, the split yields one cell, so the raw text is
        // written as a single row.
        if (skipEmptyCells) {
            cells = builder.toString().split("\\|");
        }
        // The summed widths set the length of the separator rule.
        int totalWidth = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = widths[i].trim();
            totalWidth += Integer.parseInt(widths[i]);
        }
        if (cells.length == 1) {
            stream.write(text.getBytes());
        } else {
            int length = cells.length;
            int cellCount = cells.length;
            String[] wrappedCells = new String[cellCount];
            Integer[] wrappedLengths = new Integer[cellCount];
            int widthIndex = 0;
            for (int i = 0; i < cellCount; i++) {
                StringBuilder cellBuilder = new StringBuilder();
                int cellWidth;
                // Non-empty cells take the next configured width in order; empty cells fall back
                // to the printer width shared equally, as in writeTableRow.
                if (!columnWidths.isEmpty() && cells[i].trim().length() > 0) {
                    cellWidth = Integer.parseInt(widths[widthIndex]);
                    widthIndex++;
                } else {
                    cellWidth = (printerWidth - cells.length * 3) / cells.length;
                }
                if (cells[i].trim().length() > cellWidth) {
                    int end;
                    for (int start = 0; start <= cells[i].length() - 1; start = end) {
                        end = cellWidth + start;
                        if (end > cells[i].length()) {
                            end = cells[i].length();
                        }
                        cellBuilder.append(cells[i].substring(start, end));
                        cellBuilder.append("\n");
                    }
                } else {
                    cellBuilder.append(cells[i]);
                }
                wrappedCells[i] = cellBuilder.toString();
                wrappedLengths[i] = cellBuilder.toString().length();
            }
            List<Integer> lineCounts = new ArrayList<>();
            for (int i = 0; i < cellCount; i++) {
                // Each cell's line count is its number of chunks, and the tallest cell sets how
                // many rows are printed.
                lineCounts.add(Integer.valueOf(wrappedCells[i].split("\\n").length));
            }
            int maxLines = Collections.max(lineCounts);
            for (int line = 0; line < maxLines; line++) {
                int columnIndex = 0;
                for (int i = 0; i < cells.length; i++) {
                    // Here every cell, empty or not, takes the next width, so the list must have
                    // at least as many entries as there are cells.
                    int cellWidth = Integer.parseInt(widths[columnIndex]);
                    columnIndex++;
                    int end = cellWidth;
                    if ((end > wrappedCells[i].length() ? wrappedCells[i].length() : end) >= 0) {
                        wrappedCells[i] = wrappedCells[i].replaceAll("\n", "");
                        if (end > wrappedCells[i].length()) {
                            end = wrappedCells[i].length();
                        }
                        stream.write(wrappedCells[i].substring(0, end).getBytes());
                        if (!columnWidths.isEmpty()) {
                            // With widths given, the printed prefix is removed, so the next row
                            // continues the text; for example, width 8 and "ABCDEFGHIJ" print
                            // "ABCDEFGH" and then "IJ" plus 6 spaces.
                            wrappedCells[i] = wrappedCells[i].substring(end);
                        }
                        int padding = cellWidth - end;
                        if (padding > 0) {
                            stream.write(String.format(Locale.US, "%-" + padding + "s", "").getBytes());
                        }
                        if (!columnWidths.isEmpty()) {
                            // Columns sized from configured widths are separated by one space
                            // instead of " | ".
                            stream.write(" ".getBytes());
                        } else {
                            stream.write(" | ".getBytes());
                        }
                    } else {
                        stream.write(String.format(Locale.US, "%-" + cellWidth + "s", "").getBytes());
                        if (!columnWidths.isEmpty()) {
                            stream.write(" ".getBytes());
                        } else {
                            stream.write(" | ".getBytes());
                        }
                    }
                }
                stream.write("\n".getBytes());
            }
            // Prints totalWidth + cellCount dashes, one extra per column for its separator space;
            // widths 10 and 8 give 20.
            for (int i = 1; i < totalWidth + cellCount + 1; i++) {
                stream.write("-".getBytes());
            }
        }
        stream.write("\n".getBytes());
    }

    /**
     * Any exception from writeFormattedText is swallowed, so a failed print never reaches the
     * caller.
     */
    private void writePlainText(String text, ByteArrayOutputStream stream) {
        try {
            writeFormattedText(text, stream, false);
        } catch (Exception e) {
            // printing failures are ignored
        }
    }

    /**
     * Works like applyQuantityDeductions, but takes the quantity field id from
     * EffortProvider.FieldIds rather than childFormIds.
     */
    private void applyRouteQuantityDeductions(DatabaseWrapper databaseWrapper, HashMap<Long, Double> quantityPerCustomer) {
        long quantityFieldid = ((EffortProvider.FieldIds) null).quantityFieldId;
        // formUuid must be non-null; one specific form switches to the alternate quantity field.
        if(formUuid.equals("a3334edd-1884-4601-be10-43c232e3ceff")){
            quantityFieldid = ((EffortProvider.FieldIds) null).alternateQuantityFieldId;
        }

        if (quantityPerCustomer != null && quantityPerCustomer.size() > 0) {
            if(preferences.getBoolean("enableLogs", false)) {
                preferences.putString("dbLoggingEnabled", "true");
            }
            for (Long custId : quantityPerCustomer.keySet()) {
                AssignmentRecord entityFieldObj = amountDao.getEntityFieldFromDb(databaseWrapper, custId, quantityFieldid);
                if (entityFieldObj != null) {
                    EffortApplication.log("ActualQuan",entityFieldObj.getValue());
                    EffortApplication.log("QuantityDeduction",quantityPerCustomer.get(custId)+"");
                    EffortApplication.log("QuantityFieldBeforeUpdate",entityFieldObj.toString());
                    entityFieldObj.setValue(String.format("%.2f", Double.valueOf(entityFieldObj.getValue()) - quantityPerCustomer.get(custId)));
                    AppUtils.updateEntityField(databaseWrapper, entityFieldObj, getApplicationContext());
                    EffortApplication.log("QuantityFieldAfterUpdate",""+amountDao.getEntityFieldWith(databaseWrapper, entityFieldObj.getEntityId(), quantityFieldid));
                    EntityRecord customerEntityObj = actionHandler.getEntity(databaseWrapper, custId);
                    if (customerEntityObj != null) {
                        customerEntityObj.setDirty(true);
                        EffortApplication.log("MakingEntityDirty",customerEntityObj+"");
                        actionHandler.updateEntity(customerEntityObj, databaseWrapper, null);
                    }
                }
            }
        }
        if(preferences.getBoolean("enableLogs", false)) {
            preferences.putString("dbLoggingEnabled", "false");
        }
    }
    /**
     * Checks prices for rows in two section groups, each identified by a field unique id. For each
     * row it looks up three items, and a row missing any of their values is skipped without
     * affecting the result. Empty groups return true.
     */
    private boolean applyDiscountDeductions(boolean isOnline, HashMap<Long, Double> quantityPerCustomer, StringBuilder priceErrors) {
        Long discountItems = getFieldSpecId("317fdc09-152f-411c-af6c-125f9137e38d");
        Long discountItems2 = getFieldSpecId("2cf77348-a6d9-4ef4-89f8-133d3e4af201");
        List<FormItem> products = FormItem.findSectionGroupItems(database, discountItems, false);
        List<FormItem> products2 = FormItem.findSectionGroupItems(database, discountItems2, false);
        boolean dontShowFlag = true;
        for (FormItem product : products) {
            // Items in the first group are located by selectors built from the "Discount Filter"
            // label and formUuid, and this group does not consult visibilityMap.
            FormItem productItem = FormItem.findItemBySelector(database, formatLimitedText("Discount Filter", formUuid, 2, 2), product.getInstanceId());
            FormItem customerItem = FormItem.findItemBySelector(database, resolveFormattedText("Discount Filter", formUuid, 14, 2, "Product"), product.getInstanceId());
            FormItem productUomItem = FormItem.findItemBySelector(database, resolveFormattedText("Discount Filter",formUuid, 14, 2,"UOM"), product.getInstanceId());
            if (productItem!=null && productItem.getRemoteValue() != null) {
                if (customerItem!=null && customerItem.getLocalValue() != null) {
                    if (productUomItem!=null && productUomItem.getLocalValue() != null) {
                        boolean isOk = applyPriceDeductions(isOnline, customerItem.getLocalValue(), productItem.getRemoteValue(), productUomItem.getLocalValue(), quantityPerCustomer, priceErrors);
                        // Once any row fails, the flag stays false, but later rows are still
                        // passed to applyPriceDeductions with the same map and error builder.
                        if (dontShowFlag && isOk) {
                            dontShowFlag = true;
                        } else {
                            dontShowFlag = false;
                        }
                    }
                }
            }
        }
        for (FormItem product : products2) {
            // Rows marked false in visibilityMap are left out of the price check.
            boolean isVisible = visibilityMap.containsKey(("" + product.getFormItemViewId())) ? visibilityMap.get(("" + product.getFormItemViewId())) : true;
            if (isVisible) {
                FormItem productItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "ca56d540-08d6-4b6e-8b0d-21fa2479ad9c", product.getInstanceId());
                FormItem customerItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "2cf77348-a6d9-4ef4-89f8-133d3e4af201", product.getInstanceId());
                FormItem uomItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "0cd44ce8-4d95-4801-a74e-e0fa67351a14", product.getInstanceId());

                if (productItem != null && productItem.getRemoteValue() != null) {
                    if (customerItem != null && customerItem.getLocalValue() != null) {
                        if (uomItem != null && uomItem.getLocalValue() != null) {
                            boolean isOk = applyPriceDeductions(isOnline, customerItem.getLocalValue(), productItem.getRemoteValue(), uomItem.getLocalValue(), quantityPerCustomer, priceErrors);
                            if (dontShowFlag && isOk) {
                                dontShowFlag = true;
                            } else {
                                dontShowFlag = false;
                            }
                        }
                    }
                }
            }
        }

        return dontShowFlag;
    }

    /**
     * Applies the same price check as applyDiscountDeductions to the product section and then to
     * the route section. Only route rows are filtered by visibilityMap, and the result is true
     * when no complete row fails.
     */
    private boolean applyProductDeductions(boolean isOnline, HashMap<Long, Double> quantityPerCustomer, StringBuilder priceErrors) {
        Long assignedProductId = getFieldSpecId("45fa6a04-68fa-42bf-89c3-a8f8a5847a38");
        List<FormItem> products = FormItem.findSectionGroupItems(database, assignedProductId, false);

        Long assignedRouteId = getFieldSpecId("03c922ef-5019-40f3-b2c0-e6784ed13103");
        List<FormItem> routes = FormItem.findSectionGroupItems(database, assignedRouteId, false);

        boolean dontShowFlag = true;
        for (FormItem product : products) {
            FormItem productItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "45fa6a04-68fa-42bf-89c3-a8f8a5847a38", product.getInstanceId());
            FormItem productPriceItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "ae606607-3eb8-4666-8b48-9f473fcc6a80", product.getInstanceId());
            FormItem customerItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "8525250a-0d5f-468f-965f-64a69c6a7ae3", product.getInstanceId());

            if (productPriceItem != null && productPriceItem.getRemoteValue() != null) {
                if (productItem != null && productItem.getLocalValue() != null) {
                    if (customerItem != null && customerItem.getLocalValue() != null) {
                        // The middle argument is the price item's remote value, while the other
                        // two are the local values of the product and customer items.
                        boolean isOk = applyPriceDeductions(isOnline, productItem.getLocalValue(), productPriceItem.getRemoteValue(), customerItem.getLocalValue(), quantityPerCustomer, priceErrors);
                        if (dontShowFlag && isOk) {
                            dontShowFlag = true;
                        } else {
                            dontShowFlag = false;
                        }
                    }
                }
            }
        }
            for (FormItem stop : routes) {
            boolean isVisible = visibilityMap.containsKey(("" + stop.getFormItemViewId())) ? visibilityMap.get(("" + stop.getFormItemViewId())) : true;
            if (isVisible) {
                FormItem stopItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "03c922ef-5019-40f3-b2c0-e6784ed13103", stop.getInstanceId());
                FormItem priceItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "dec4a378-27ed-4ac4-862e-151399ea9e7b", stop.getInstanceId());
                FormItem stopUomItem = FormItem.findItemByFieldUniqueIdOrInstance(database, "5d921c87-443e-44a7-80ab-9de1152bfeaf", stop.getInstanceId());

                if (priceItem != null && priceItem.getRemoteValue() != null) {
                    if (stopItem != null && stopItem.getLocalValue() != null) {
                        if (stopUomItem != null && stopUomItem.getLocalValue() != null) {
                            boolean isOk = applyPriceDeductions(isOnline, stopItem.getLocalValue(), priceItem.getRemoteValue(), stopUomItem.getLocalValue(), quantityPerCustomer, priceErrors);
                            if (dontShowFlag && isOk) {
                                dontShowFlag = true;
                            } else {
                                dontShowFlag = false;
                            }
                        }
                    }
                }
            }
        }
        return dontShowFlag;
    }

    private void loadPromotionRecords() {
        // Mapping type 2 gives field unique ids by key: 14 names the bulk section and 17 the
        // secondary one. An empty mapping leaves both lists unchanged.
        HashMap<Integer, String> fieldSpecMap = fieldMappings.getFieldSpecMap(formUuid, 2);
        if (fieldSpecMap.size() > 0) {
            bulkRecords = FormItem.findBulkRecords(fieldSpecMap, database, getFieldSpecId(fieldSpecMap.get(14)));
            secondaryRecords = FormItem.findSecondaryRecords(fieldSpecMap, database, getFieldSpecId(fieldSpecMap.get(17)));
        }
    }

    /**
     * Proceeds straight to the form when neither proximity nor check-in is required, or when
     * check-in is enforced, the current customer is the checked-in one and proximity is off. Every
     * other case goes to AppUtils for verification.
     */
    private void checkCustomerProximity() {
        SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        Long checkInCustomerId = settings.getLong("checkInCustomer");
        boolean proximityEnabled = settings.getBoolean("enableProximityForActivities", false);
        boolean checkInEnforced = settings.getBoolean("enforceCustomerCheckIn", false);
        if (!proximityEnabled && !checkInEnforced
                || checkInEnforced && AppUtils.isCheckedInCustomer(checkInCustomerId, customerId) && !proximityEnabled) {
            proceedWithForm();
        } else {
            AppUtils.verifyCustomerProximity(this, customerId, listener);
        }
    }

    /**
     * Allocates stock for every visible SKU row and returns false if any row lacks a price or
     * fails allocation. It returns true without doing any work when the form has no type 1 field
     * mapping or no stock master.
     */
    private boolean allocateStockForItems(HashMap<Long, Double> quantityPerCustomer, StringBuilder priceErrors) {
        if(preferences.getBoolean("enableLogs", false)) {
            preferences.putString("dbLoggingEnabled", "true");
        }
        // Mapping type 1 keys 4, 5 and 6 give the unique ids of the SKU section, the quantity
        // field and the UOM field.
        HashMap<Integer, String> fieldSpecMap = fieldMappings.getFieldSpecMap(formUuid, 1);
        Long skuSectionId;
        String skuUniqueId;
        String quantityUniqueId;
        String uomUniqueId;
        if (fieldSpecMap.size() > 0) {
            skuSectionId = getFieldSpecId(fieldSpecMap.get(4));
            skuUniqueId = fieldSpecMap.get(4);
            quantityUniqueId = fieldSpecMap.get(5);
            uomUniqueId = fieldSpecMap.get(6);
        } else {
            skuSectionId = null;
            uomUniqueId = "";
            quantityUniqueId = "";
            skuUniqueId = "";
        }
        String stockMaster = actionHelper.getStockMasterId(formUuid);
        // An empty stock master id becomes 0, which turns the whole allocation into the early true
        // return.
        Long entityId_stockMaster = TextUtils.isEmpty(stockMaster) ? 0L : Long.parseLong(stockMaster);
        if (skuSectionId != null && entityId_stockMaster.longValue() != 0L) {
            boolean itemOk = true;
            boolean isOk = true;
            for (FormItem item : FormItem.findSectionGroupItems(database, skuSectionId, false)) {
                boolean isVisible = visibilityMap.containsKey(("" + item.getFormItemViewId())) ? visibilityMap.get(("" + item.getFormItemViewId())) : true;
                if (isVisible) {
                    FormItem skuItem = FormItem.findItemByFieldUniqueIdOrInstance(database, skuUniqueId, item.getInstanceId());
                    FormItem quantityItem = FormItem.findItemByFieldUniqueIdOrInstance(database, quantityUniqueId, item.getInstanceId());
                    FormItem uomItem = FormItem.findItemByFieldUniqueIdOrInstance(database, uomUniqueId, item.getInstanceId());
                    // The price tree and selected SKU tree maps are looked up again for each row;
                    // a missing entity id becomes 0.
                    String priceTree = actionHelper.getPriceTreeId(formUuid);
                    Long priceTreeEntityId = actionHelper.getEntityId(formId, priceTree);
                    Long entityId_priceTree = priceTreeEntityId == null ? 0L : priceTreeEntityId.longValue();
                    priceMap = actionHelper.getFieldIdMap(entityId_priceTree, 3);
                    String selectedSkuTree = actionHelper.getSelectedSkuTreeId(formUuid);
                    Long selectedSkuTreeEntityId = actionHelper.getEntityId(formId, selectedSkuTree);
                    Long entityId_selectedSkuTree = selectedSkuTreeEntityId == null ? 0L : selectedSkuTreeEntityId.longValue();
                    HashMap<Integer, Long> selectedSkuMap = actionHelper.getFieldIdMap(entityId_selectedSkuTree, 6);
                    if (skuItem != null && skuItem.getLocalValue() != null && uomItem != null && uomItem.getLocalValue() != null
                            && quantityItem != null && quantityItem.getRemoteValue() != null) {
                        // The SKU's value is resolved through the selected SKU tree, and then the
                        // price entry that matches it and the chosen UOM is looked up.
                        String skuPriceId = amountDao.findEntityIdByLocalValue(priceMap, false,
                                amountDao.getLocalValueForForm(entityId_selectedSkuTree, selectedSkuMap, false, Long.parseLong(skuItem.getLocalValue())),
                                uomItem.getLocalValue());
                        if (fieldSpecMap.size() > 0) {
                            if (skuPriceId == null) {
                                // The message reads "<entity name>, <UOM display value> product
                                // price not defined". It is added only once, followed by a blank
                                // line.
                                String errorMessage = actionHandler.getEntityName(Long.parseLong(amountDao.getLocalValueForForm(entityId_selectedSkuTree, selectedSkuMap, false,
                                        Long.valueOf(Long.parseLong(skuItem.getLocalValue()))))) + ", " + uomItem.getDisplayValue()
                                        + " product price not defined";
                                if (!priceErrors.toString().contains(errorMessage)) {
                                    priceErrors.append(errorMessage);
                                    priceErrors.append("\n\n");
                                }
                                // A missing price fails this row, but the loop continues so that
                                // the other rows are still checked and allocated.
                                itemOk = false;
                            } else {
                                itemOk = allocateStockForItem(entityId_stockMaster, false, skuPriceId, quantityItem.getRemoteValue(), uomItem.getLocalValue(), quantityPerCustomer, priceErrors);
                            }
                        }
                        // Rows missing a SKU, UOM or quantity value never reach this point and
                        // leave the result unchanged.
                        if (isOk && itemOk) {
                            isOk = true;
                        } else {
                            isOk = false;
                        }
                    }
                }
            }
            if(preferences.getBoolean("enableLogs", false)) {
                preferences.putString("dbLoggingEnabled", "false");
            }
            // The logging preference is switched off again before the result is returned.
            return isOk;
        }
        return true;
    }
}
