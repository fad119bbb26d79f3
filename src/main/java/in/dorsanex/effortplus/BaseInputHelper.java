/*
 * Base for per-field helpers in a form: each subclass builds the view for one FormItem through
 * createView, and this class recomputes the item's value, toggles its visibility and enabled
 * state, and applies background colour and font styling. refresh and refreshDefault fetch the
 * item's current view from the host. In edit mode they run recalculate before refreshVisibility,
 * so the enabled state reflects the value just saved. recalculate writes results into the item's
 * local or remote value and persists them with saveItem on the host database. Subclasses change
 * how values are stored and read by overriding setValue and getValue.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.a4.ExprLexer;
import in.dorsanex.effortplus.a4.ExprParser;
import in.dorsanex.effortplus.a4.ExpressionEvaluator;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.dao.FormSectionFieldDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Base class for all input helper classes.
 * <p>
 * Each input field must create a sub class which implements {@link BaseInputHelper#createView()} method
 * </p>
 */
public abstract class BaseInputHelper {
    /**
     * Used to create views
     */
    protected Context context;
    /**
     * Item handled by this helper
     */
    protected FormItem item;

    /**
     * Host that holds the item's views and database
     */
    protected FormController host;

    /**
     * Constructs an instance of helper.
     *
     * @param c parameter used to create views
     * @param host_ host of the item
     * @param item to be associated
     */
    public BaseInputHelper(Context c, FormController host_, FormItem item) {
        super();
        // Stores the three collaborators that every other method uses; none of them is checked for
        // null here.
        this.context = c;
        this.host = host_;
        this.item = item;
    }

    /**
     * Empty by default, so a subclass overrides only the hooks it needs.
     */
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

    }

    // Finds the id with the lowest discounted value, using the promotion scheme
    private String findClosestIdByMap(String uniqueId, Long promoEntityTypeId, Long promotionId, PromotionDiscountStore promotionDiscountStore,
                                      EntityFieldDao entityFieldDao, String entityId, String netAmount, String amount,
                                      String discountSchemeId, String schemeDate, String itemRatio) {

        // Looks up two field-spec maps, with the codes 1 and 4. Both must be non-empty, otherwise
        // the method returns null without running any further query.
        HashMap<Integer, Long> masterIds = promotionDiscountStore.getEntityFieldSpecs(promoEntityTypeId, 1);
        HashMap<Integer, Long> slabIds = promotionDiscountStore.getEntityFieldSpecs(promotionId, 4);

        if (masterIds.size() > 0 && slabIds.size() > 0) {
            // Narrows the candidates in stages: slab ids whose range covers netAmount, then entity
            // ids that match the master specs among those slabs, then discount transaction ids,
            // then entity ids for entityId. An empty result at any stage ends with null.
            String rangeBasedSlabIds = entityFieldDao.findEntityIdsInRange(slabIds, promotionId, uniqueId, netAmount);

            String finalEntityId = entityFieldDao.findEntityIdsBySpec(masterIds, promoEntityTypeId, uniqueId, rangeBasedSlabIds);
            // amount is parsed before the emptiness check, so a non-numeric amount throws
            // NumberFormatException even when no entity matched.
            double amountLong = Double.parseDouble(amount);
            if (!TextUtils.isEmpty(finalEntityId)) {
                List<Long> transactionIds = entityFieldDao.findDiscountEntityIds(masterIds, uniqueId, finalEntityId, discountSchemeId, amountLong, itemRatio);
                if (transactionIds != null && transactionIds.size() > 0) {
                    List<Long> entityIds = entityFieldDao.findEntityIdsByForm(masterIds, uniqueId, transactionIds, entityId);
                    if (entityIds != null && entityIds.size() > 0) {
                        Map<Long, Double> discountedValues = entityFieldDao.computeDiscountedValues(
                                masterIds, uniqueId, entityIds, Double.parseDouble(schemeDate), amount);
                        // Takes the smallest discounted value, and the loop keeps the last key
                        // whose value equals it, so ties go to whichever matching key the map
                        // yields last. Example: {5=12.0, 9=10.0, 3=10.0} gives min 10.0, and
                        // either 9 or 3 is returned depending on key iteration order.
                        Double min = Collections.min(discountedValues.values());
                        Long bestId = null;
                        for (Long List : discountedValues.keySet()) {
                            if (discountedValues.get(List).equals(min)) {
                                bestId = List;
                            }
                        }
                        if (bestId != null) {
                            return bestId.toString();
                        }
                    }


                }
            }

        }
        // null means some stage found nothing; recalculate then clears the item's local value.
        return null;
    }

    // Finds the id with the lowest discounted value, without a promotion scheme
    private String findClosestId(String uniqueId, EntityFieldDao entityFieldDao, String entityId, String netAmount, String amount,
                                 String discountSchemeId, String schemeDate, String itemRatio) {

        // Runs the same staged search as findClosestIdByMap, but through the type-based queries
        // and without the master or slab spec maps, so it needs no promotion ids.
        String finalEntityId = entityFieldDao.findEntityIdsByLocalValueList(uniqueId, entityFieldDao.findEntityIdsInRangeByType(uniqueId, netAmount));
        double amountLong = Double.parseDouble(amount);
        if (!TextUtils.isEmpty(finalEntityId)) {
            List<Long> transactionIds = entityFieldDao.findDiscountEntityIdsByType(uniqueId, finalEntityId, discountSchemeId, amountLong, itemRatio);
            if (transactionIds != null && transactionIds.size() > 0) {
                List<Long> entityIds = entityFieldDao.findEntityIdsByFormType(uniqueId, transactionIds, entityId);
                if (entityIds != null && entityIds.size() > 0) {
                    Map<Long, Double> discountedValues = entityFieldDao.computeDiscountedValuesByType(
                            uniqueId, entityIds, Double.parseDouble(schemeDate), amount);
                    // Ties resolve as in findClosestIdByMap: the last key met with the minimum
                    // value wins.
                    Double min = Collections.min(discountedValues.values());
                    Long bestId = null;
                    for (Long List : discountedValues.keySet()) {
                        if (discountedValues.get(List).equals(min)) {
                            bestId = List;
                        }
                    }
                    if (bestId != null) {
                        return bestId.toString();
                    }
                }
            }

        }
        return null;
    }

    /**
     * Refreshes the view's visibility and enabled state depending upon the item's criteria.
     *
     * @param view current input view
     */
    private void refreshVisibility(View view) {
        // Visibility is read both before and after notifyItemChanged, so the state after the host
        // has reacted can be compared with the state before. Only a change between the two touches
        // the item view.
        if (item.hasDependencyCriteria()) {
            // Notify the host that this item changed
            boolean visibleBeforeChecking = item.isVisibleAndEditable(host);
            host.notifyItemChanged(item);
            //check the field visible against item
            boolean visibleAfterChecking = item.isVisibleAndEditable(host);

            if (visibleBeforeChecking != visibleAfterChecking) {
                // The host supplies the view for this item; a null view is skipped.
                View itemView = host.createItemView(item);
                if (itemView != null) {
                    itemView.setVisibility(item.isVisibleAndEditable(host) ? View.VISIBLE : View.GONE);
                }
            }
        }
        // Computed fields and non-editable items are disabled. Every other case re-enables the
        // view, so a field that stops being computed becomes editable again.
        if (item.isSpecComputed(host) || !item.isEditableItem()) {
            setViewEnabled(view, false);
        } else {
            setViewEnabled(view, true);
        }
        // For type 23 items, the FieldSpec object returned by getFieldSpec is flagged as computed
        // on every refresh; nothing is saved here.
        if (item.getType() == 23) {
            FieldSpec fieldSpec = item.getFieldSpec(host);
            fieldSpec.setComputedField(Boolean.TRUE);
        }
    }

    /**
     * Returns entered/selected text value.
     *
     * @return entered/selected value
     */
    public String getValue() {
        // The base reads the remote value. recalculate uses getValue() to fill the display value,
        // so an override here changes what is shown after recalculation.
        return item.getRemoteValue();
    }

    /**
     * Recomputes the item's value in two independent passes: a discount lookup for function
     * fields, then formula evaluation driven by the FieldSpec. Both passes can run in one call,
     * and the second can overwrite what the first stored.
     */
    public void recalculate() {
        FieldSpec spec = item.getFieldSpec(host);
        EntityFieldDao entityFieldDao = EntityFieldDao.getInstance(host.getApplicationContext());
        PromotionDiscountStore promotionDiscountStore = PromotionDiscountStore.getInstance(host.getApplicationContext());
        // Invoice discount and promotion scheme
        if (item.isFunctionField() && host.isValidValue(host.getFormUuid(), item.getFieldSpecUniqueId())) {
            String uniqueId = item.getFieldSpecUniqueId();
            // Resolves six related items through selectors built from the form uuid. The invoice
            // and net amount items are looked up with no section instance, and the other four
            // within this item's section instance.
            FormItem invoiceAmt = FormItem.findItemBySelector(host.getDatabase(), host.formatLimitedText(uniqueId, host.getFormUuid(), 7, 1), null);
            FormItem netAmt = FormItem.findItemBySelector(host.getDatabase(), host.formatLimitedText(uniqueId, host.getFormUuid(), 3, 1), null);
            FormItem taxAmtform = FormItem.findItemBySelector(host.getDatabase(), host.formatLimitedText(uniqueId, host.getFormUuid(), 2, 2), item.getSectionInstanceId());
            FormItem taxRatioform = FormItem.findItemBySelector(host.getDatabase(), host.formatLimitedText(uniqueId, host.getFormUuid(), 16, 2), item.getSectionInstanceId());
            FormItem productItem = FormItem.findItemBySelector(host.getDatabase(), host.resolveFormattedText(uniqueId, host.getFormUuid(), 14, 2, "Product"), item.getSectionInstanceId());
            FormItem uomItem = FormItem.findItemBySelector(host.getDatabase(), host.resolveFormattedText(uniqueId, host.getFormUuid(), 14, 2, "UOM"), item.getSectionInstanceId());
            // Each of the six items must exist and carry the value read below; otherwise the
            // discount pass does nothing and the item keeps its old value.
            if (taxAmtform != null && taxAmtform.getRemoteValue() != null && productItem != null && productItem.getLocalValue() != null && taxRatioform != null && taxRatioform.getRemoteValue() != null && invoiceAmt != null && invoiceAmt.getLocalValue() != null && netAmt != null && netAmt.getRemoteValue() != null && uomItem != null && uomItem.getLocalValue() != null) {
                String getDiscountstring = promotionDiscountStore.getDiscountMaster(host.getFormUuid());
                String getPromotionstring = promotionDiscountStore.getPromotionMaster(host.getFormUuid());
                // An enabled configuration selects the promotion path. That path also needs a type
                // id and a promotion string; without them the result stays null and the item's
                // local value is cleared.
                boolean mPromotion = promotionDiscountStore.hasEnabledConfiguration(host.getFormUuid());
                Long promoEntityTypeId = promotionDiscountStore.getTypeExtra(host.getFormId(), getDiscountstring);
                // This local String shadows the item field, which is why the code below uses
                // this.item for the FormItem.
                String item = null;
                if (mPromotion) {
                    if (promoEntityTypeId != null && getPromotionstring != null) {
                        // Arguments are positional: the invoice local value goes in as entityId,
                        // the net amount as netAmount, the tax amount as amount, the product as
                        // discountSchemeId, the tax ratio as schemeDate and the UOM as itemRatio.
                        item = findClosestIdByMap(host.getFormUuid(), promoEntityTypeId, Long.valueOf(getPromotionstring), promotionDiscountStore,
                                entityFieldDao, invoiceAmt.getLocalValue(), netAmt.getRemoteValue(), taxAmtform.getRemoteValue(), productItem.getLocalValue(),
                                taxRatioform.getRemoteValue(), uomItem.getLocalValue());
                    }
                } else {
                    item = findClosestId(host.getFormUuid(), entityFieldDao, invoiceAmt.getLocalValue(), netAmt.getRemoteValue(), taxAmtform.getRemoteValue(),
                            productItem.getLocalValue(), taxRatioform.getRemoteValue(), uomItem.getLocalValue());
                }

                // A found id becomes the local value and the remote value is cleared. Whether or
                // not an id was found, the item is made non-editable through its spec and saved.
                if (item != null) {
                    this.item.setLocalValue(item);
                    this.item.setRemoteValue(null);
                    this.item.setDisplayValue(getValue());
                    this.item.setEditableThroughSpec(false);
                    this.item.saveItem(host.getDatabase());
                } else {
                    this.item.setLocalValue(null);
                    this.item.setEditableThroughSpec(false);
                    this.item.saveItem(host.getDatabase());
                }
            }
        }
        // For group A types the result goes into the local value. A default field is filled only
        // while its local value is empty, so a value already entered is kept.
        if (FieldSpec.isFieldTypeGroupA(spec.getFieldType())
                && (spec.isComputed() || (spec.isDefaultField() && item
                .isLocalValueEmpty()))) {
            // values of the other fields, used by the expression
            HashMap<String, Object> lookup = item.buildValueMap(host);
            // value might be null
            Object val = evaluateExpression(lookup);
            // A null result leaves the item unchanged and unsaved.
            if (val != null) {
                item.setLocalValue(val.toString());
                item.setRemoteValue(null);
                item.setDisplayValue(getValue());
                item.saveItem(host.getDatabase());
            }

        } else if (!FieldSpec.isFieldTypeGroupA(spec.getFieldType())
                && ((spec.isComputed() && !item.isSectionAutocopyField())
                || spec.getFieldType() == 23
                || (spec.isDefaultField() && item.isRemoteValueEmpty()))) {
            // values of the other fields, used by the expression
            HashMap<String, Object> lookup = item.buildValueMap(host);
            // value might be null
            Object val = evaluateExpression(lookup);
            // Other field types store through setValue, which writes the remote value, and clear
            // the local value. This branch runs for computed fields that are not section-autocopy
            // fields, for every type 23 field, and for default fields whose remote value is empty.
            FieldSpecExtraStore fieldSpecExtraStore = FieldSpecExtraStore.getInstance(context);
            FormSectionFieldDao formSectionFieldDao = FormSectionFieldDao.getInstance(context);
            FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
            SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(context);
            if (val != null) {

                // Type 23 turns the number into currency words. The currency type comes from the
                // form-section DAO when the item type is 7 and from the field-spec extra store
                // otherwise; val must parse as a double.
                if (spec.getFieldType() == 23) {
                    if (item.getItemType() == 7) {
                        setValue(AmountInWords.toCurrencyWords(Double.parseDouble(val.toString()), formSectionFieldDao.getNumberToWordCurrencyType(item.getFieldSpecId())));
                    } else {
                        setValue(AmountInWords.toCurrencyWords(Double.parseDouble(val.toString()), fieldSpecExtraStore.getNumberToWordCurrencyType(item.getFieldSpecId())));
                    }
                } else if (spec.getFieldType() == 2 || spec.getFieldType() == 16) {
                    // The number of decimal places falls back when the limit is null or -1: 2 for
                    // type 16, 0 for type 2. Example: a result of 3.14159 becomes "3.14" for type
                    // 16 and "3" for type 2; Locale.US keeps the dot as separator.
                    Integer decimalValueLimit = spec.getDecimalValueLimit();
                    if (decimalValueLimit == null || decimalValueLimit == -1) {
                        decimalValueLimit = spec.getFieldType() == 16 ? 2 : 0;
                    }
                    setValue(String.format(Locale.US, "%." + decimalValueLimit + "f", Double.parseDouble(val.toString())));
                } else if (item.getItemType() == 7 && spec.getFieldType() == 1 && formSectionFieldDao.isFormulaUserInputEnabled(item.getFieldSpecId(), host.getFormId())) {
                    String formula = sectionFieldDao.getFormulaById(item.getFieldSpecId(), host.getFormId());
                    if (formula != null) {
                        setValue(formula);
                        item.setFormula(formula);
                    }

                } else if (item.getItemType() != 7 && spec.getFieldType() == 1 && fieldSpecExtraStore.isUserInputsEnabledForTextFieldFormula(item.getFieldSpecId(), host.getFormId())) {
                    String formula = fieldSpecDao.getFormula(item.getFieldSpecId(), host.getFormId());
                    if (formula != null) {
                        setValue(formula);
                        item.setFormula(formula);
                    }
                } else {
                    setValue(val.toString());
                }
                // The local value is cleared so that only what setValue wrote remains stored.
                item.setLocalValue(null);
                item.setDisplayValue(getValue());
                item.saveItem(host.getDatabase());
            } else if (val == null && spec.getFieldType() == 23) {
                if (item.getItemType() == 7) {
                    setValue(AmountInWords.toCurrencyWords(0, formSectionFieldDao.getNumberToWordCurrencyType(item.getFieldSpecId())));
                } else {
                    setValue(AmountInWords.toCurrencyWords(0, fieldSpecExtraStore.getNumberToWordCurrencyType(item.getFieldSpecId())));
                }
                item.setLocalValue(null);
                item.setDisplayValue(getValue());
                item.saveItem(host.getDatabase());
            } else if (val == null && spec.getFieldType() == 1) {
                String formula = null;
                if (item.getItemType() == 7 && formSectionFieldDao.isFormulaUserInputEnabled(item.getFieldSpecId(), host.getFormId())) {
                    formula = sectionFieldDao.getFormulaById(item.getFieldSpecId(), host.getFormId());
                    if (formula != null) {
                        setValue(formula);

                    }

                } else if (item.getItemType() != 7 && fieldSpecExtraStore.isUserInputsEnabledForTextFieldFormula(item.getFieldSpecId(), host.getFormId())) {
                    formula = fieldSpecDao.getFormula(item.getFieldSpecId(), host.getFormId());
                    if (formula != null) {
                        setValue(formula);

                    }
                }
                if (formula != null) {
                    item.setFormula(formula);
                    item.saveItem(host.getDatabase());
                }
            }
        }
    }

    /**
     * The base routes the enabled state through the host; subclasses can override this for their
     * own widgets.
     */
    protected void setViewEnabled(View view, boolean enabled) {
        host.setViewEnabled(view, enabled);
    }

    /**
     * Evaluates the field's formula against the given lookup map.
     *
     * @param lookup values of the other fields
     * @return result of evaluation, or null if it failed
     */
    protected Object evaluateExpression(HashMap<String, Object> lookup) {
        /*
         * Compute the field's value using expression
         */
        int section_instance_id = (item.getSectionInstanceId() != null) ? item.getSectionInstanceId() : 0;
        // The section instance id defaults to 0 when it is absent and goes to the evaluator
        // together with the lookup map.
        ExpressionEvaluator visitor = new ExpressionEvaluator(lookup, section_instance_id);

        // The formula is read from the FieldSpec on each call. The ANTLR lexer and parser then
        // build a tree from the expression rule for the visitor.
        StringReader reader = new StringReader(item.getFieldSpec(host).getFormula());
        ANTLRInputStream antlrInputStream;
        // An IOException while reading the formula shows a toast naming the field label and
        // returns null.
        try {
            antlrInputStream = new ANTLRInputStream(reader);
        } catch (IOException e) {
            Toast.makeText(host.getContext(), "Could not compute " + item.getFieldSpec(host).getFieldLabel(), Toast.LENGTH_LONG).show();
            return null;
        }
        ExprLexer exprLexer = new ExprLexer(antlrInputStream);
        CommonTokenStream commonTokenStream = new CommonTokenStream(exprLexer);
        ExprParser.ExpressionContext parse = new ExprParser(commonTokenStream).expression();
        Object r = null;
        // Any exception raised during evaluation is swallowed, so callers see a failed evaluation
        // only as a null result.
        try {
            r = visitor.visit(parse);
        } catch (Exception ignored) {
        }

        return r;
    }

    protected String getViewText(View view) {
        // A null view yields an empty string; otherwise the text is trimmed, so "  12 " reads as
        // "12".
        TextView tv = (TextView) view;
        return tv == null ? "" : tv.getText().toString().trim();
    }

    /**
     * Applies a disabled, visible state to the item's linear layout.
     */
    protected void initLinearLayout() {
        // Only LinearLayout item views are handled, and they are given a disabled but visible
        // state through matchesFilter; any other view is left as it is.
        View view = host.createItemView(item);
        if (view instanceof LinearLayout) {
            FormField helper = ItemHelperFactory.createItemHelper(context,
                    host, (LinearLayout) view, item);
            VisibilityState state = new VisibilityState();
            state.setEnabled(false);
            state.setVisible(true);
            helper.matchesFilter(state);
        }
    }

    protected void applyBackgroundColor(View view, String backgroundColor, Integer sectionInstanceId) {
        if (view == null) {
            return;
        }
        // The colour is a hex string without the leading '#', so "FF0000" becomes "#FF0000".
        // Color.parseColor throws IllegalArgumentException for text it cannot parse.
        if (!TextUtils.isEmpty(backgroundColor)) {
            view.setBackgroundColor(Color.parseColor("#" + backgroundColor));
        } else {
            // With no colour set, an EditText gets the background of a freshly created EditText on
            // API 16 and later, which restores its stock look; every other view becomes
            // transparent.
            if (view instanceof EditText) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(new EditText(context).getBackground());
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Creates view as per type of Input Type.
     *
     * @return View as per Type
     */
    public abstract View createView();

    /**
     * Empty by default; subclasses override it to act once a view is bound.
     */
    public void onViewBound(View view) {
    }

    /**
     * Reads the item's current view from the host; if that view is null, refreshView does nothing.
     */
    public void refresh() {
        View view = host.getItemView(item);
        refreshView(view);
    }

    /**
     * Recalculation runs only in edit mode, and it runs before refreshVisibility so the enabled
     * state reflects the new value. Returns false on every path in this class.
     */
    public boolean refreshView(View view) {
        if (view == null) {
            return false;
        }
        if (host.isInEditMode()) {
            recalculate();
            refreshVisibility(view);
        }
        return false;
    }

    /**
     * Works like refresh but goes through updateView, which also applies background colours.
     */
    public void refreshDefault() {
        View view = host.getItemView(item);
        updateView(view);
    }

    public void updateView(View view) {
        if (view == null) {
            return;
        }

        if (host.isInEditMode()) {
            recalculate();
            refreshVisibility(view);
        }
        // Either target expression triggers a fresh background colour, which is saved to the
        // database before it is applied to the view.
        if (!TextUtils.isEmpty(item.getTargetFieldExpression1()) || !TextUtils.isEmpty(item.getTargetFieldExpression2())) {
            item.computeBackgroundColor(host);
            item.saveItem(host.getDatabase());
            applyBackgroundColor(view, item.getBackgroundColor(), item.getSectionInstanceId());
        }
        // With indirect criteria, the colour comes from another item picked by selector in the
        // same section instance; if no item matches, the background is left unchanged.
        if (item.hasIndirectBackgroundColorCriteria()) {
            //sets the back ground colour of the field dynamically based on condition
            FormItem fItem = FormItem.findItemBySelector(host.getDatabase(), item.getBackgroundColorSelector(), item.getSectionInstanceId());
            if (fItem != null) {
                applyBackgroundColor(view, fItem.getBackgroundColor(), item.getSectionInstanceId());
            }
        }
    }

    /**
     * Empty by default; subclasses override it to handle permission results.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * A null FontSpec leaves the view untouched.
     */
    protected void applyTextStyle(TextView textView, FontSpec fontSpec) {
        if (fontSpec != null) {
            String fontSize = fontSpec.getFontSize();
            if (!TextUtils.isEmpty(fontSize)) {
                // The size codes "l", "m" and "s" map to platform text appearances; any other code
                // keeps the current size. The appearance is applied before the colour because
                // setTextAppearance can reset the text colour.
                switch (fontSize) {
                    case "l":  // Large font size
                        textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                        break;
                    case "m":  // Medium font size
                        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        break;
                    case "s":  // Small font size
                        textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        break;
                }
            }
            int colorCode = fontSpec.getColor();
            // A colour code of 0 means no colour is applied. The link colour changes only outside
            // edit mode.
            if (colorCode != 0) {
                textView.setTextColor(colorCode);
                if (!host.isInEditMode()) {
                    textView.setLinkTextColor(colorCode);
                }
            }

            int fontStyle = fontSpec.getFontStyle();
            // The style int is applied on top of the current typeface, for example Typeface.BOLD;
            // 0 skips the change.
            if (fontStyle != 0) {
                textView.setTypeface(textView.getTypeface(), fontStyle);
            }

            if (fontSpec.getUnderLine() != null && fontSpec.getUnderLine()) {
                // OR-ing the underline flag keeps the paint flags already set.
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }
    }

    protected void applyTextStyleById(TextView textView, Long fontId) {
        if (fontId != null) {
            // A null id skips the lookup. The loaded spec, null or not, goes to applyTextStyle,
            // which ignores null.
            applyTextStyle(textView, FontSpecDao.getInstance(context.getApplicationContext()).getFontSpec(fontId));
        }
    }

    protected void setValue(String val) {
        // The base writes the remote value. The non-group-A branch of recalculate stores results
        // only through this method, so overriding it changes how computed values are kept.
        item.setRemoteValue(val);
    }
}
