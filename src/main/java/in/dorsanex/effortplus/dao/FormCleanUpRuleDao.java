/*
 * Reads and writes form clean-up rules in SQLite and works out which stored forms should be
 * cleaned up. getFormIdsToCleanUp drives the main path: getFormSpecIdsWithCleanUp lists the specs
 * that have type-1 rules, getRulesForFormSpec loads each spec's rules, a parameterised self-join
 * over fields and field_specs finds the forms those rules match, and a final query returns the
 * other forms of the same specs. saveRule inserts a rule or, when its local id already exists,
 * overwrites that row, using exists for the check.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormCleanUpRule;

import java.util.ArrayList;

public class FormCleanUpRuleDao {

    private static FormCleanUpRuleDao instance;
    private Context context;

    private FormCleanUpRuleDao(Context context) {
        this.context = context;
    }

    /**
     * The instance is created on the first call and returned by every later one, so the Context
     * passed first is the one all later calls use.
     */
    public static FormCleanUpRuleDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormCleanUpRuleDao(context);
        }
        return instance;
    }

    /**
     * Removes the rules of every spec unique id that any form with this form_spec_id refers to;
     * the id is written into the SQL as a quoted literal. Being synchronized, it never interleaves
     * with saveRule on this instance.
     */
    public synchronized void deleteRulesByFormSpecId(Long formSpecId) {
        DatabaseManager.getInstance(context).getSharedDatabase().execSql("DELETE FROM form_clean_up_rules WHERE form_spec_unique_id IN (  SELECT forms.form_spec_unique_id FROM forms WHERE forms . form_spec_id = '" + formSpecId + "')");
    }

    /**
     * COUNT always yields exactly one row, so moving to it and reading column 0 works even when no
     * rule has this _id, giving 0 and therefore false.
     */
    public boolean exists(long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        long count;
        Cursor cursor = null;
        try {
            String selectStatement = "SELECT COUNT(_id) AS count FROM form_clean_up_rules WHERE _id = " + localId;

            cursor = database.rawQuery(selectStatement, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (count > 0);
    }

    /**
     * Returns the rules with clean_up_type '1' whose spec unique id joins to the form_specs row
     * with this _id. It returns null, not an empty list, when no row matches, and
     * getFormIdsToCleanUp relies on that null to keep every form of the spec.
     */
    public ArrayList<FormCleanUpRule> getRulesForFormSpec(Long localId) {
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;
        ArrayList<FormCleanUpRule> formCleanUpRules = null;
        try {
            String selectStatement = " SELECT * FROM form_clean_up_rules JOIN form_specs ON form_clean_up_rules.form_spec_unique_id = form_specs.unique_id WHERE form_clean_up_rules.clean_up_type = '1' AND form_specs._id = "
                    + localId;

            cursor = database.rawQuery(selectStatement, null);
            FormCleanUpRule formCleanUpRule;

            // The list is created only for a non-empty result, sized to the row count; with zero
            // rows the loop below never runs, so the null list is never used.
            if (cursor.getCount() > 0) {
                formCleanUpRules = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                formCleanUpRule = new FormCleanUpRule();
                formCleanUpRule.readFromCursor(cursor);
                formCleanUpRules.add(formCleanUpRule);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formCleanUpRules;
    }

    /**
     * Lists each form_spec_id once that has at least one form whose spec unique id carries a
     * type-1 rule; the list is empty, never null, when there is none.
     */
    public ArrayList<Long> getFormSpecIdsWithCleanUp() {
        ArrayList<Long> formSpecIds = new ArrayList<>();
        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            String selectStatement = " SELECT DISTINCT forms . form_spec_id FROM forms JOIN form_clean_up_rules ON forms. form_spec_unique_id=form_clean_up_rules.form_spec_unique_id WHERE form_clean_up_rules.clean_up_type = '1'";

            cursor = database.rawQuery(selectStatement, null);
            while (cursor.moveToNext()) {
                formSpecIds.add(cursor.getLong(0));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return formSpecIds;
    }

    /**
     * For each spec with rules, runs a query for the local form ids whose field values satisfy the
     * spec's rules and collects them, then returns, as a comma-separated string, the ids of the
     * forms of those specs that were not collected. Example: spec 7 has forms 10, 11 and 12 and
     * its rules match 11, so the result is "10,12". An empty string is returned when nothing is
     * left over.
     */
    public String getFormIdsToCleanUp() {

        DatabaseWrapper database = DatabaseManager.getInstance(context).getDatabase();
        EmployeeDao.getEmployeeIds(context);
        // Collects the local form ids that matched a spec's rules, or every form of a spec whose
        // rules build no expression; these ids are left out of the result.
        ArrayList<Long> employeeIdsList = new ArrayList<>();
        Cursor cursor = null;

        // Only specs returned here are processed or named in the final query, so forms of specs
        // without type-1 rules are never returned.
        ArrayList<Long> formSpecIds = getFormSpecIdsWithCleanUp();
        // Used by the final query, so it is limited to specs that have rules.
        String formSpecIdStrList = "";
        if (formSpecIds.size() > 0) {
            formSpecIdStrList = TextUtils.join(",", formSpecIds);
        }
        // Holds the conjunction of the rule being processed, which joins its expression onto the
        // spec's expressions before it.
        String criteriaConjunction = null;
        // loop to select form ids for each form specId using form clean up rules
        for (Long formSpecId : formSpecIds) {
            // May be null when the spec has no type-1 rules; every form of the spec is then
            // kept.
            ArrayList<FormCleanUpRule> cleanUpRuleList = getRulesForFormSpec(formSpecId);
            StringBuilder queryFromClause = new StringBuilder();
            StringBuilder queryWhereClause = new StringBuilder();
            queryWhereClause.append("SELECT DISTINCT ( f0.local_form_id ) FROM ");
            ArrayList<String> queryArgs = new ArrayList<>();


            // preparing where condition to fetch form ids
            if (cleanUpRuleList != null) {
                ArrayList<String> expressionList = new ArrayList<>();
                String ruleValue = null;
                for (int i = 0; i < cleanUpRuleList.size(); i++) {
                    FormCleanUpRule rule = cleanUpRuleList.get(i);
                    String fieldTableAlias = "f" + i;
                    StringBuilder ruleExpression = new StringBuilder();
                    // Each rule gets its own aliases, f<i> for a field row and fs<i> for its field
                    // spec; f0 anchors the form and every later field row is joined on the same
                    // local_form_id. With two rules the FROM clause reads fields f0 JOIN
                    // field_specs fs0 ... JOIN fields f1 ON f1.local_form_id = f0.local_form_id
                    // JOIN field_specs fs1 ..., and DISTINCT collapses the repeated rows these
                    // joins produce. A rule that builds no expression still adds its joins.
                    if (i == 0) {
                        queryFromClause.append("fields f0 ");
                        queryFromClause.append(" JOIN field_specs fs0 ON f0.field_spec_id = fs0._id ");
                    } else {
                        queryFromClause.append(" JOIN fields f" + i
                                + " ON f" + i + ".local_form_id = f0.local_form_id"
                                + " JOIN field_specs fs" + i
                                + " ON f" + i + ".field_spec_id = fs" + i + "._id ");
                    }

                    // Only data type 14 with condition 21 or 22 and a non-empty value, or data
                    // type 4 with condition 19 or 20, builds an expression; any other rule adds no
                    // term.
                    int dataType = rule.getTargetFieldDataType();
                    // single select field
                    if (dataType == 14 && (rule.getCondition() == 21 || rule.getCondition() == 22) &&
                            !TextUtils.isEmpty(rule.getValue())) {
                        ruleExpression.append(" ");
                        ruleExpression.append("(" + "fs" + i + ".");
                        ruleExpression.append("type = "
                                + rule.getTargetFieldDataType());
                        ruleExpression.append(" AND ");
                        ruleExpression.append("fs" + i + ".");
                        ruleExpression.append("selector = ?");
                        // Bind arguments are appended in the same order as their ? placeholders
                        // appear: for each rule in turn its selector and then its values, and the
                        // spec id last. The FROM clause has no placeholders, so this order holds
                        // only while expressions are concatenated in rule order.
                        queryArgs.add(rule.getTargetFieldExpression());
                        ruleExpression.append(" AND ");
                        ruleExpression.append("f" + i + ".");
                        ruleExpression.append("local_value");
                        // Conditions 21 and 22 choose IN or NOT IN; rules with any other
                        // condition build no expression.
                        if (rule.getCondition() == 21) {
                            ruleExpression.append(" IN ");
                        } else if (rule.getCondition() == 22) {
                            ruleExpression.append(" NOT IN ");
                        }
                        ruleExpression.append("(");
                        // The value is split on commas and each token is unquoted and bound on its
                        // own, so the value 'a','b''c' becomes IN (?,?) with arguments a and b'c.
                        String[] valueTokens = rule.getValue().split(",");
                        for (int v = 0; v < valueTokens.length; v++) {
                            if (v > 0) {
                                ruleExpression.append(",");
                            }
                            ruleExpression.append("?");
                            queryArgs.add(unquoteValue(valueTokens[v]));
                        }
                        ruleExpression.append("))");
                    }
                    // boolean field
                    if (dataType == 4 && (rule.getCondition() == 19 || rule.getCondition() == 20)) {

                        // Conditions 19 and 20 map to the stored text 'true' or 'false'. Rules
                        // with any other condition build no expression.
                        if (rule.getCondition() == 19) {
                            ruleValue = "true";
                        } else if (rule.getCondition() == 20) {
                            ruleValue = "false";
                        }
                        ruleExpression.append("(" + "fs" + i + ".");
                        ruleExpression.append("type");
                        ruleExpression.append(" = ");
                        ruleExpression.append(rule.getTargetFieldDataType());
                        ruleExpression.append(" AND ");
                        ruleExpression.append("fs" + i + " .");
                        ruleExpression.append("selector = ?");
                        queryArgs.add(rule.getTargetFieldExpression());
                        ruleExpression.append(" AND ");
                        ruleExpression.append("f" + i + ".");
                        // Unlike the select case, a boolean rule compares remote_value, and its
                        // 'true' or 'false' is written into the SQL as a literal rather than
                        // bound.
                        ruleExpression.append("remote_value");
                        ruleExpression.append(" = ");
                        ruleExpression.append("'");
                        ruleExpression.append(ruleValue);
                        ruleExpression.append("')");
                    }
                    // A conjunction of 1 means AND and any other value OR; the first rule's
                    // conjunction never joins anything, since its expression starts the list.
                    criteriaConjunction = rule.getConjunction() == 1 ? " AND " : " OR ";
                    // Rules that built no expression are skipped, so the join below has no empty
                    // terms. Each later expression is joined by its own rule's conjunction onto
                    // all before it, in rule order, so the list keeps a single expression.
                    if (!TextUtils.isEmpty(ruleExpression.toString())) {
                        if (expressionList.isEmpty()) {
                            expressionList.add(ruleExpression.toString());
                        } else {
                            // Example: rules giving E0, then E1 with conjunction 1, then E2 with
                            // conjunction 2 produce ((E0) AND E1) OR E2.
                            expressionList.set(0, "(" + expressionList.get(0) + ")" + criteriaConjunction + ruleExpression);
                        }
                    }
                }

                // With an expression present the query becomes SELECT DISTINCT ( f0.local_form_id
                // ) FROM <joins> WHERE (<expression>) AND f0.form_spec_id = ?. Because the list
                // holds one element, the separator passed to join has no effect.
                if (!expressionList.isEmpty()) {
                    queryWhereClause.append(queryFromClause);
                    queryWhereClause.append(" WHERE (");
                    queryWhereClause.append(TextUtils.join(criteriaConjunction, expressionList));
                    queryWhereClause.append(") AND f0.form_spec_id = ?");
                    queryArgs.add(String.valueOf(formSpecId));
                }
            }

            // Without a WHERE no rule built an expression, or the spec has no rules, so the query
            // instead selects every form of the spec from forms under the alias f0, and all those
            // ids are kept.
            if (queryWhereClause.indexOf(" WHERE ") < 0) {
                queryWhereClause.append("(SELECT _id AS local_form_id, form_spec_id FROM forms) f0 WHERE f0.form_spec_id = ?");
                queryArgs.add(String.valueOf(formSpecId));
            }
            String selectQuery = queryWhereClause.toString();
            try {
                cursor = database.rawQuery(selectQuery,
                        queryArgs.isEmpty() ? null : queryArgs.toArray(new String[0]));
                while (cursor.moveToNext()) {
                    employeeIdsList.add(cursor.getLong(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }


        ArrayList<Long> formsToDeleteIdList = new ArrayList<>();
        try {

            StringBuilder deleteQuery = new StringBuilder();
            // The final query picks forms of the specs with rules whose _id is not among the
            // collected ids; both id lists are written in as comma-joined literals, e.g. NOT IN (
            // 11) AND forms.form_spec_id IN(7).
            deleteQuery.append(" SELECT forms._id FROM forms WHERE forms._id NOT IN ( ");
            String employeeIds;
            if (employeeIdsList.size() > 0) {
                employeeIds = TextUtils.join(",", employeeIdsList);
            } else {
                employeeIds = "";
            }
            deleteQuery.append(employeeIds);
            deleteQuery.append(") AND ");
            deleteQuery.append("forms.form_spec_id IN(" + formSpecIdStrList + ")");

            cursor = database.rawQuery(deleteQuery.toString(), null);
            while (cursor.moveToNext()) {
                formsToDeleteIdList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return formsToDeleteIdList.size() > 0 ?
                TextUtils.join(",", formsToDeleteIdList) : "";
    }

    /**
     * Trims the token and, when single quotes wrap it, strips them and turns each doubled quote
     * into one, so 'it''s' becomes it's. A lone quote or unquoted text is returned trimmed but
     * otherwise unchanged.
     */
    private static String unquoteValue(String token) {
        String value = token.trim();
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    /**
     * Tries an insert that is ignored on conflict. When that reports -1, or a row id different
     * from the rule's local id, and the local id names an existing row, that row is overwritten
     * with the rule's values. A rule without a local id whose insert is ignored stays unsaved.
     */
    public synchronized void saveRule(FormCleanUpRule rule) {

        DatabaseWrapper database = DatabaseManager.getInstance(context).getSharedDatabase();
        ContentValues contentValues = rule.toContentValues(null);

        long rowId = database.insertWithOnConflict(
                "form_clean_up_rules",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
        );

        if (rowId == -1 || (rule.getLocalId() != null && !AppUtils.areEqual(rule.getLocalId(), rowId))) {
            if (rule.getLocalId() != null && exists(rule.getLocalId())) {
                database.update(
                        "form_clean_up_rules",
                        rule.toContentValues(null),
                        "_id = " + rule.getLocalId(),
                        null
                );

            }
        }
    }
}
