package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates the app's database: every table that the DAOs and EffortProvider read and write, the
 * indexes of their frequent lookups, and the views that queries name as tables. The column lists
 * follow EffortProvider's contract arrays. On an upgrade the missing tables and columns are added
 * and the views are built again; rows are kept.
 */
public class DatabaseSchemaSetup implements ItemEventListener {

    public DatabaseSchemaSetup(Context context) {
    }

    /**
     * Skeleton field spec id of the work name field. field() matches these ids against
     * fields.field_skeleton_form_field_spec_id, not field_spec_id, so a work's system fields are
     * found through that column alone. NAME's remote_value becomes the name column, which
     * buildFilteredWorkFieldsViewQuery searches with LIKE.
     */
    private static final Long NAME = EffortProvider.WorkSkeletonFieldSpecIds.workName;
    /**
     * Its remote_value becomes the description column, the second column the search text is
     * matched against. A work whose form has no such field gets NULL here and can still match on
     * its name.
     */
    private static final Long DESCRIPTION = EffortProvider.WorkSkeletonFieldSpecIds.workDescription;
    /**
     * Used three times in the work view: its remote_value is starts, its field_visible is
     * starts_visible, and its remote_value appears again inside COALESCE for display_time, where a
     * NULL start falls back to the work's created_time.
     */
    private static final Long STARTS = EffortProvider.WorkSkeletonFieldSpecIds.workStarts;
    /**
     * Gives ends and ends_visible. Unlike STARTS it has no fallback, so ends is NULL for a work
     * form without this field.
     */
    private static final Long ENDS = EffortProvider.WorkSkeletonFieldSpecIds.workEnds;
    /**
     * Read from local_value rather than remote_value, as CUSTOMER and EMPLOYEE are too. Name,
     * description, starts and ends come from remote_value.
     */
    private static final Long PRIORITY = EffortProvider.WorkSkeletonFieldSpecIds.workPriority;
    /**
     * Its local_value is compared with customers._id by customer(), so it has to hold the
     * customer's local row id. Its field_visible is reused as customer_visible and as the
     * visibility of every phone and address column, so all of them carry the same value for a
     * given work.
     */
    private static final Long CUSTOMER = EffortProvider.WorkSkeletonFieldSpecIds.workCustomer;
    /**
     * Only its local_value is selected, as employee. The work view has no visibility column for
     * it.
     */
    private static final Long EMPLOYEE = EffortProvider.WorkSkeletonFieldSpecIds.workEmployee;

    /** Columns of the work view, in the order the screens read them by index. */
    public static final String[] WORK_VIEW_COLUMNS = {
            "_id", "local_form_id", "remote_id", "work_spec_id", "name", "description", "created_by",
            "created_time", "modified_time", "assigned_to", "completed", "starts", "starts_visible",
            "ends", "ends_visible", "priority", "priority_visible", "customer", "customer_visible",
            "phone", "phone_visible", "distance", "address_line1", "address_line1_visible",
            "address_line2", "address_line2_visible", "locality", "locality_visible", "city",
            "city_visible", "state", "state_visible", "country", "country_visible", "pincode",
            "pincode_visible", "location", "employee", "rejected", "favorite", "recurring_parent_id",
            "is_invitation", "deleted", "invitation_state", "invitation_accepted", "is_actionable",
            "is_actionable_to_subordinates", "is_work_relevant", "is_work_relevant_to_subordinates",
            "is_online_work", "is_assigned_work", "total_action_invitations",
            "accepted_action_invitations", "active_action_invitations", "history_count",
            "my_history_count", "is_actionable_to_show_work_invitation", "is_deleted",
            "hide_non_actionable_works", "hide_completed_works", "hide_overdue_works", "display_time",
            "previous_action_spec_id", "sub_task_parent_work_id", "sub_task_parent_work_local_id",
            "work_process_sub_task_spec_id", "tree_dirty", "dirty", "temporary", "read", "cached"
    };

    /** A work form's field value by skeleton field spec id. */
    private static String field(String column, Long skeletonId) {
        // Builds a correlated scalar subquery over fields that needs an outer table aliased w with
        // a local_form_id column, as works w is in getWorkFormFieldsSubquery. For example,
        // field("remote_value", NAME) reads remote_value from a fields row of the work's own form
        // whose skeleton id equals NAME, and gives NULL when the form has no such row. LIMIT 1
        // keeps the result to one value when several rows match; with no ORDER BY, SQLite decides
        // which of them it returns. The id is concatenated as a bare number, without quotes.
        return "(SELECT " + column + " FROM fields WHERE fields.local_form_id = w.local_form_id"
                + " AND fields.field_skeleton_form_field_spec_id = " + skeletonId + " LIMIT 1)";
    }

    /** A column of the work's customer. */
    private static String customer(String column) {
        // Nests field() inside a second subquery: the customer field's local_value is taken as a
        // customers._id, and the named column of that row is returned. customer("city"), for
        // instance, gives the city of the customer the work's form points at. The result is NULL
        // when the form has no customer field, when that field's local_value is NULL, or when no
        // customers row has that _id. The column name is inserted as written, so it must be a real
        // column of customers such as phone, street, landmark, area, city, state, country or
        // pin_code.
        return "(SELECT " + column + " FROM customers WHERE customers._id = " + field("local_value", CUSTOMER) + ")";
    }

    /** Keeps only the digits and commas of an id list, so it can stand in an IN clause. */
    private static String idList(String ids) {
        // Drops every character that is not a digit or a comma, then trims runs of commas from
        // both ends. "[12, 34]" becomes "12,34" and ",7,8," becomes "7,8". Null, or a string with
        // no digits, becomes the empty string, which getWorkFormFieldsSubquery treats as no
        // employee filter. A minus sign is dropped with the other characters and only the ends are
        // trimmed, so the input is expected to be plain comma-separated non-negative ids.
        return ids == null ? "" : ids.replaceAll("[^0-9,]", "").replaceAll("^,+|,+$", "");
    }

    /**
     * The work view: each work with its system fields (name, description, start, end, priority,
     * customer and employee) and their visibility, its customer's phone and address, its status,
     * invitation and history counts, and the hide options of its work spec. The work spec id, when
     * given, limits it to one spec; the employee ids, when given, limit it to the works of those
     * employees and the works that are actionable or relevant to the user.
     */
    public static String getWorkFormFieldsSubquery(Long workSpecId, String underEmps) {
        // Cleaned once and used in two places: the my_history_count subquery and the WHERE filter
        // further down. With "5,9", my_history_count counts only the history rows created_by 5 or
        // 9. With no ids it counts every history row of the work and so equals history_count.
        String employees = idList(underEmps);
        // The customer field's visibility, selected as customer_visible and again as phone_visible
        // and each address *_visible column. Every one of those columns therefore holds the same
        // value for a given work.
        String customerVisible = field("field_visible", CUSTOMER);
        // The query reads works as w and work_specs as ws, and field() and customer() rely on the
        // alias w. The LEFT JOIN keeps works whose work_spec_id matches no spec; COALESCE then
        // gives their three hide flags 'false'. completed comes from the work_statuses row with
        // the highest _id and is 'false' when the work has none. The select list follows
        // WORK_VIEW_COLUMNS in order and then adds last_work_action_performed_time. That column is
        // the largest per-row history time, where each row uses created_time, or
        // local_created_time when created_time is NULL. Because temporary must equal 'false', a
        // work whose temporary is NULL is excluded as well.
        StringBuilder sql = new StringBuilder("SELECT w._id AS _id, w.local_form_id AS local_form_id,"
                + " w.remote_id AS remote_id, w.work_spec_id AS work_spec_id, ")
                .append(field("remote_value", NAME)).append(" AS name, ")
                .append(field("remote_value", DESCRIPTION)).append(" AS description,")
                .append(" w.created_by AS created_by, w.created_time AS created_time, w.modified_time AS modified_time,")
                .append(" w.assigned_to AS assigned_to,")
                .append(" COALESCE((SELECT completed FROM work_statuses WHERE work_statuses.local_work_id = w._id")
                .append(" ORDER BY work_statuses._id DESC LIMIT 1), 'false') AS completed, ")
                .append(field("remote_value", STARTS)).append(" AS starts, ")
                .append(field("field_visible", STARTS)).append(" AS starts_visible, ")
                .append(field("remote_value", ENDS)).append(" AS ends, ")
                .append(field("field_visible", ENDS)).append(" AS ends_visible, ")
                .append(field("local_value", PRIORITY)).append(" AS priority, ")
                .append(field("field_visible", PRIORITY)).append(" AS priority_visible, ")
                .append(field("local_value", CUSTOMER)).append(" AS customer, ")
                .append(customerVisible).append(" AS customer_visible, ")
                .append(customer("phone")).append(" AS phone, ").append(customerVisible).append(" AS phone_visible,")
                .append(" w.distance AS distance, ")
                .append(customer("street")).append(" AS address_line1, ").append(customerVisible).append(" AS address_line1_visible, ")
                .append(customer("landmark")).append(" AS address_line2, ").append(customerVisible).append(" AS address_line2_visible, ")
                .append(customer("area")).append(" AS locality, ").append(customerVisible).append(" AS locality_visible, ")
                .append(customer("city")).append(" AS city, ").append(customerVisible).append(" AS city_visible, ")
                .append(customer("state")).append(" AS state, ").append(customerVisible).append(" AS state_visible, ")
                .append(customer("country")).append(" AS country, ").append(customerVisible).append(" AS country_visible, ")
                .append(customer("pin_code")).append(" AS pincode, ").append(customerVisible).append(" AS pincode_visible,")
                .append(" (SELECT remote_value FROM fields WHERE fields.local_form_id = w.local_form_id AND fields.field_type = ")
                .append(EffortProvider.FieldSpecs.TYPE_LOCATION).append(" LIMIT 1) AS location, ")
                .append(field("local_value", EMPLOYEE)).append(" AS employee,")
                .append(" w.rejected AS rejected, w.favorite AS favorite, w.recurring_parent_id AS recurring_parent_id,")
                .append(" w.is_invitation AS is_invitation, w.deleted AS deleted, w.invitation_state AS invitation_state,")
                .append(" w.accepted AS invitation_accepted, w.is_actionable AS is_actionable,")
                .append(" w.is_actionable_to_subordinates AS is_actionable_to_subordinates,")
                .append(" w.is_work_relevant AS is_work_relevant,")
                .append(" w.is_work_relevant_to_subordinates AS is_work_relevant_to_subordinates,")
                .append(" w.is_online_work AS is_online_work, w.is_assigned_work AS is_assigned_work,")
                .append(" (SELECT COUNT(*) FROM work_action_invitations i WHERE i.local_work_id = w._id) AS total_action_invitations,")
                .append(" (SELECT COUNT(*) FROM work_action_invitations i WHERE i.local_work_id = w._id AND i.accepted = 'true') AS accepted_action_invitations,")
                .append(" (SELECT COUNT(*) FROM work_action_invitations i WHERE i.local_work_id = w._id AND i.active = 'true') AS active_action_invitations,")
                .append(" (SELECT COUNT(*) FROM work_status_histories h WHERE h.local_work_id = w._id) AS history_count,")
                .append(" (SELECT COUNT(*) FROM work_status_histories h WHERE h.local_work_id = w._id")
                .append(TextUtils.isEmpty(employees) ? "" : " AND h.created_by IN (" + employees + ")").append(") AS my_history_count,")
                .append(" w.is_actionable_to_show_work_invitation AS is_actionable_to_show_work_invitation,")
                .append(" COALESCE(w.deleted, 'false') AS is_deleted,")
                .append(" COALESCE(ws.show_only_actionable, 'false') AS hide_non_actionable_works,")
                .append(" COALESCE(ws.clean_on_work_complete, 'false') AS hide_completed_works,")
                .append(" COALESCE(ws.delete_on_end_time_complete, 'false') AS hide_overdue_works,")
                .append(" COALESCE(").append(field("remote_value", STARTS)).append(", w.created_time) AS display_time,")
                .append(" w.previous_action_spec_id AS previous_action_spec_id,")
                .append(" w.sub_task_parent_work_id AS sub_task_parent_work_id,")
                .append(" w.sub_task_parent_work_local_id AS sub_task_parent_work_local_id,")
                .append(" w.work_process_sub_task_spec_id AS work_process_sub_task_spec_id,")
                .append(" w.tree_dirty AS tree_dirty, w.dirty AS dirty, w.temporary AS temporary, w.read AS read,")
                .append(" w.cached AS cached,")
                .append(" (SELECT MAX(COALESCE(h.created_time, h.local_created_time)) FROM work_status_histories h")
                .append(" WHERE h.local_work_id = w._id) AS last_work_action_performed_time")
                .append(" FROM works w LEFT JOIN work_specs ws ON ws._id = w.work_spec_id WHERE w.temporary = 'false'");
        // With a null workSpecId nothing is added, so the view spans all specs. Otherwise the id
        // is appended as a bare number: 12 appends AND w.work_spec_id = 12.
        if (workSpecId != null) {
            sql.append(" AND w.work_spec_id = ").append(workSpecId);
        }
        // Added only when idList left at least one digit. This is the same test that limits
        // my_history_count, so the two employee limits appear together or not at all.
        if (!TextUtils.isEmpty(employees)) {
            // A work passes if it is unassigned, assigned to or created by a listed id, or has
            // is_actionable or is_work_relevant set to 'true'. For underEmps "4,7" this appends
            // AND (w.assigned_to IS NULL OR w.assigned_to IN (4,7) OR w.created_by IN (4,7) OR
            // w.is_actionable = 'true' OR w.is_work_relevant = 'true'). The outer parentheses keep
            // these ORs from loosening the temporary and spec conditions before them.
            sql.append(" AND (w.assigned_to IS NULL OR w.assigned_to IN (").append(employees)
                    .append(") OR w.created_by IN (").append(employees)
                    .append(") OR w.is_actionable = 'true' OR w.is_work_relevant = 'true')");
        }
        // The SQL has no ORDER BY and no trailing semicolon. That lets it follow CREATE VIEW ...
        // AS in views() and sit inside the FROM (...) of buildFilteredWorkFieldsViewQuery.
        return sql.toString();
    }

    /**
     * Returns exactly the SQL of getWorkFormFieldsSubquery for the same arguments, so the employee
     * filter depends only on underEmps holding at least one id. A change to the work view reaches
     * every caller of this method and of the two below.
     */
    public static String buildEmployeeFilter(Long workSpecId, String underEmps) {
        return getWorkFormFieldsSubquery(workSpecId, underEmps);
    }

    /**
     * Another name for the same work view SQL. The result equals
     * getWorkFormFieldsSubquery(workSpecId, underEmps), including the behaviour described there
     * for a null spec id and for empty ids.
     */
    public static String buildWorkFieldsViewQuery(Long workSpecId, String underEmps) {
        return getWorkFormFieldsSubquery(workSpecId, underEmps);
    }

    /**
     * Same result once more. Called with two nulls, it returns the same text views() uses as the
     * body of work_form_fields_view.
     */
    public static String buildWorkFormFieldsView(Long workSpecId, String underEmps) {
        return getWorkFormFieldsSubquery(workSpecId, underEmps);
    }

    /**
     * The work view of one spec narrowed to the works whose name or description contains the
     * search text and that have at least the given number of actions done.
     */
    public static String buildFilteredWorkFieldsViewQuery(Long workSpecId, String underEmps, String searchText, Integer actionCount) {
        // The work view becomes a derived table, so the conditions below can name its output
        // columns name, description and history_count, each of which is a subquery inside. WHERE 1
        // = 1 lets each optional condition start with AND whether or not the other is present.
        // With empty search text and a null actionCount, every row of the work view is returned.
        StringBuilder sql = new StringBuilder("SELECT * FROM (").append(getWorkFormFieldsSubquery(workSpecId, underEmps))
                .append(") WHERE 1 = 1");
        // Null and empty search text both skip the text condition. A string of spaces is not
        // empty, so it is searched for as written.
        if (!TextUtils.isEmpty(searchText)) {
            // The % wildcards are added before escaping, so they end up inside the quoted literal:
            // "o'k" becomes '%o''k%', with sqlEscapeString doubling the quote and adding the outer
            // quotes.
            String like = DatabaseUtils.sqlEscapeString("%" + searchText + "%");
            // One literal serves both columns, and a work matches when either column contains the
            // text. SQLite's LIKE ignores case for ASCII letters by default, so "pump" also finds
            // "Pump". A NULL name or description simply fails its own half of the OR.
            sql.append(" AND (name LIKE ").append(like).append(" OR description LIKE ").append(like).append(")");
        }
        // history_count counts every work_status_histories row of the work, not just those of the
        // listed employees. actionCount 0 keeps every work, 2 keeps works with two or more history
        // rows, and null adds no condition.
        if (actionCount != null) {
            // The Integer is appended as plain digits, so it needs no quoting or escaping.
            sql.append(" AND history_count >= ").append(actionCount);
        }
        return sql.toString();
    }

    /** The leaves that are not deleted. */
    public static String getLeavesViewQuery() {
        // deleted is compared with the text 'false'. A leave whose deleted is NULL fails that test
        // and is left out along with the deleted ones. This text is the body of leaves_view.
        return "SELECT * FROM leaves WHERE deleted = 'false'";
    }

    /**
     * Views that queries name as tables. customers_view and entity_group_view are built again by
     * CustomerRepository and EntityDao once the specs are known; these first forms carry the base
     * columns.
     */
    private static String[] views() {
        // Each entry is a full CREATE VIEW without IF NOT EXISTS, so createViews has to drop the
        // same names first. customers_view adds territory, the name of the territories row with
        // the customer's territory_id, or NULL if there is none. custom_entity_fields_view takes
        // each entity's title from its first identifier field by display_order, preferring
        // display_vale over remote_value, and joins all identifier values with spaces. It takes
        // last_activity_name and last_activity_time from the latest form, by local_creation_time,
        // that has a type 32 field whose local_value is the entity's _id. It keeps entities whose
        // INTEGER deleted is NULL or 0.
        return new String[]{
                "CREATE VIEW work_form_fields_view AS " + getWorkFormFieldsSubquery(null, null),
                "CREATE VIEW leaves_view AS " + getLeavesViewQuery(),
                "CREATE VIEW customers_view AS SELECT c.*, (SELECT name FROM territories WHERE _id = c.territory_id) AS territory"
                        + " FROM customers c",
                "CREATE VIEW custom_entity_fields_view AS SELECT ce._id AS _id,"
                        + " ce.custom_entity_spec_id AS custom_entity_spec_id, ce.remote_id AS external_custom_entity_id,"
                        + " (SELECT COALESCE(f.display_vale, f.remote_value) FROM fields f JOIN field_specs fs ON fs._id = f.field_spec_id"
                        + " WHERE f.local_form_id = ce.client_form_id AND fs.identifier = 'true' ORDER BY fs.display_order LIMIT 1) AS title,"
                        + " (SELECT GROUP_CONCAT(COALESCE(f.display_vale, f.remote_value), ' ') FROM fields f JOIN field_specs fs ON fs._id = f.field_spec_id"
                        + " WHERE f.local_form_id = ce.client_form_id AND fs.identifier = 'true') AS custom_entity_identifiers,"
                        + " (SELECT f.remote_value FROM fields f WHERE f.local_form_id = ce.client_form_id AND f.field_type = "
                        + EffortProvider.FieldSpecs.TYPE_LOCATION + " LIMIT 1) AS location,"
                        + " (SELECT s.title FROM fields f JOIN forms a ON a._id = f.local_form_id JOIN form_specs s ON s._id = a.form_spec_id"
                        + " WHERE f.field_type = 32 AND f.local_value = ce._id ORDER BY a.local_creation_time DESC LIMIT 1) AS last_activity_name,"
                        + " (SELECT a.local_creation_time FROM fields f JOIN forms a ON a._id = f.local_form_id"
                        + " WHERE f.field_type = 32 AND f.local_value = ce._id ORDER BY a.local_creation_time DESC LIMIT 1) AS last_activity_time"
                        + " FROM custom_entity ce WHERE ce.deleted IS NULL OR ce.deleted = 0",
                "CREATE VIEW entity_group_view AS SELECT _id, entity_spec_id, list_identifier FROM entities",
                // leave types are the entities of the spec that the quota bounds name; the period is
                // the first entity that a leave type points to
                "CREATE VIEW leave_types AS SELECT e._id AS _id, e.list_identifier AS name,"
                        + " e.entity_spec_id AS entity_spec_id, e.remote_id AS remote_id,"
                        + " (SELECT ef.local_value FROM entity_fields ef JOIN entity_field_specs efs ON efs._id = ef.field_spec_id"
                        + " WHERE ef.local_entity_id = e._id AND efs.type = 14 LIMIT 1) AS period_id"
                        + " FROM entities e WHERE e.deleted = 'false' AND e.entity_spec_id IN"
                        + " (SELECT leave_type_entity_spec_id FROM leave_type_quota_bounds)"
        };
    }

    /**
     * Must name every view that views() creates. createViews drops these names before running the
     * CREATE VIEW statements, so a view missing from this list would still exist on an upgrade and
     * its CREATE VIEW would fail. Order does not matter, because every drop happens before any
     * create.
     */
    private static final String[] VIEW_NAMES = {
            "work_form_fields_view", "leaves_view", "customers_view", "custom_entity_fields_view", "entity_group_view",
            "leave_types"
    };

    /** Indexes of the lookups that the DAOs run on every form, field and location. */
    private static final String[] INDEXES = {
            "CREATE INDEX IF NOT EXISTS fields_local_form_id ON fields (local_form_id)",
            "CREATE INDEX IF NOT EXISTS section_fields_local_form_id ON section_fields (local_form_id)",
            "CREATE INDEX IF NOT EXISTS forms_remote_id ON forms (remote_id)",
            "CREATE INDEX IF NOT EXISTS works_local_form_id ON works (local_form_id)",
            "CREATE INDEX IF NOT EXISTS locations_for_id ON locations (purpose, for_id)",
            "CREATE INDEX IF NOT EXISTS entity_fields_local_entity_id ON entity_fields (local_entity_id)",
            "CREATE INDEX IF NOT EXISTS work_status_histories_local_work_id ON work_status_histories (local_work_id)"
    };

    /** The country list that the customer, search and form screens offer (CountryDao). */
    private static final String[] COUNTRIES = {
            "Afghanistan", "Albania", "Algeria", "American Samoa", "Andorra", "Angola", "Anguilla",
            "Antarctica", "Antigua and Barbuda", "Argentina", "Armenia", "Aruba", "Australia",
            "Austria", "Azerbaijan", "Bahamas", "Bahrain", "Bangladesh", "Barbados", "Belarus",
            "Belgium", "Belize", "Benin", "Bermuda", "Bhutan", "Bolivia",
            "Bonaire, Sint Eustatius and Saba", "Bosnia and Herzegovina", "Botswana", "Bouvet Island",
            "Brazil", "British Indian Ocean Territory", "Brunei Darussalam", "Bulgaria", "Burkina Faso",
            "Burundi", "Cabo Verde", "Cambodia", "Cameroon", "Canada", "Cayman Islands",
            "Central African Republic", "Chad", "Chile", "China", "Christmas Island",
            "Cocos (Keeling) Islands", "Colombia", "Comoros", "Congo",
            "Congo, The Democratic Republic of the", "Cook Islands", "Costa Rica", "Croatia", "Cuba",
            "Curaçao", "Cyprus", "Czechia", "Côte d'Ivoire", "Denmark", "Djibouti", "Dominica",
            "Dominican Republic", "Ecuador", "Egypt", "El Salvador", "Equatorial Guinea", "Eritrea",
            "Estonia", "Eswatini", "Ethiopia", "Falkland Islands (Malvinas)", "Faroe Islands", "Fiji",
            "Finland", "France", "French Guiana", "French Polynesia", "French Southern Territories",
            "Gabon", "Gambia", "Georgia", "Germany", "Ghana", "Gibraltar", "Greece", "Greenland",
            "Grenada", "Guadeloupe", "Guam", "Guatemala", "Guernsey", "Guinea", "Guinea-Bissau",
            "Guyana", "Haiti", "Heard Island and McDonald Islands", "Holy See (Vatican City State)",
            "Honduras", "Hong Kong", "Hungary", "Iceland", "India", "Indonesia", "Iran", "Iraq",
            "Ireland", "Isle of Man", "Israel", "Italy", "Jamaica", "Japan", "Jersey", "Jordan",
            "Kazakhstan", "Kenya", "Kiribati", "Kuwait", "Kyrgyzstan", "Laos", "Latvia", "Lebanon",
            "Lesotho", "Liberia", "Libya", "Liechtenstein", "Lithuania", "Luxembourg", "Macao",
            "Madagascar", "Malawi", "Malaysia", "Maldives", "Mali", "Malta", "Marshall Islands",
            "Martinique", "Mauritania", "Mauritius", "Mayotte", "Mexico",
            "Micronesia, Federated States of", "Moldova", "Monaco", "Mongolia", "Montenegro",
            "Montserrat", "Morocco", "Mozambique", "Myanmar", "Namibia", "Nauru", "Nepal",
            "Netherlands", "New Caledonia", "New Zealand", "Nicaragua", "Niger", "Nigeria", "Niue",
            "Norfolk Island", "North Korea", "North Macedonia", "Northern Mariana Islands", "Norway",
            "Oman", "Pakistan", "Palau", "Palestine, State of", "Panama", "Papua New Guinea",
            "Paraguay", "Peru", "Philippines", "Pitcairn", "Poland", "Portugal", "Puerto Rico", "Qatar",
            "Romania", "Russian Federation", "Rwanda", "Réunion", "Saint Barthélemy",
            "Saint Helena, Ascension and Tristan da Cunha", "Saint Kitts and Nevis", "Saint Lucia",
            "Saint Martin (French part)", "Saint Pierre and Miquelon",
            "Saint Vincent and the Grenadines", "Samoa", "San Marino", "Sao Tome and Principe",
            "Saudi Arabia", "Senegal", "Serbia", "Seychelles", "Sierra Leone", "Singapore",
            "Sint Maarten (Dutch part)", "Slovakia", "Slovenia", "Solomon Islands", "Somalia",
            "South Africa", "South Georgia and the South Sandwich Islands", "South Korea",
            "South Sudan", "Spain", "Sri Lanka", "Sudan", "Suriname", "Svalbard and Jan Mayen",
            "Sweden", "Switzerland", "Syria", "Taiwan", "Tajikistan", "Tanzania", "Thailand",
            "Timor-Leste", "Togo", "Tokelau", "Tonga", "Trinidad and Tobago", "Tunisia", "Turkmenistan",
            "Turks and Caicos Islands", "Tuvalu", "Türkiye", "Uganda", "Ukraine",
            "United Arab Emirates", "United Kingdom", "United States",
            "United States Minor Outlying Islands", "Uruguay", "Uzbekistan", "Vanuatu", "Venezuela",
            "Vietnam", "Virgin Islands, British", "Virgin Islands, U.S.", "Wallis and Futuna",
            "Western Sahara", "Yemen", "Zambia", "Zimbabwe", "Åland Islands"
    };

    /** Every table, as "name (column definitions)". */
    private static final String[] TABLES = {
            "activity_specs (_id INTEGER PRIMARY KEY, name TEXT, form_spec_id INTEGER, deleted TEXT, "
                    + "customer_type_ids TEXT, visible TEXT, form_spec_unique_id TEXT, "
                    + "mapped_to_employee_group TEXT, visible_to_employee_group TEXT, "
                    + "mandatory_customer_type_ids TEXT)",
            "allowed_entities_for_emp_details (_id INTEGER PRIMARY KEY, id INTEGER, "
                    + "entity_spec_id INTEGER, visible TEXT, created_time TEXT, modified_time TEXT)",
            "anniversary_matters (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_customer_id TEXT, "
                    + "customer_remote_id INTEGER, entity_id INTEGER, anniversary_day INTEGER, "
                    + "anniversary_month INTEGER, anniversary_year INTEGER, is_notified TEXT, createdTime TEXT, "
                    + "dirty TEXT)",
            "app_files_info (_id INTEGER PRIMARY KEY, media_path TEXT, file_size INTEGER, "
                    + "created_time TEXT, modified_time TEXT)",
            "application_copy_configurations (_id INTEGER PRIMARY KEY, "
                    + "application_copy_configuartion_id INTEGER, work_spec_id INTEGER, "
                    + "copy_config_type INTEGER, spec_id TEXT, deleted TEXT, created_time TEXT)",
            "articles (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, media_id INTEGER, "
                    + "mime_type TEXT, local_media_path TEXT, download_requested TEXT, "
                    + "transfer_percentage INTEGER, file_size INTEGER, created_by_name TEXT, "
                    + "modified_by_name TEXT, remote_creation_time TEXT, remote_modification_time TEXT, "
                    + "got_via_search TEXT, file_type INTEGER, parent_path TEXT, parent_id INTEGER, "
                    + "is_secured TEXT, deleted TEXT, local_creation_time TEXT, local_modification_time TEXT, "
                    + "media_download_failure_count INTEGER)",
            "assigned_routes (_id INTEGER PRIMARY KEY, remote_id INTEGER, route_plan_id INTEGER, "
                    + "route_name TEXT, duration INTEGER, min_customers_to_complete INTEGER, start_date TEXT, "
                    + "end_date TEXT, status INTEGER, remote_cutomer_ids TEXT, local_added_customer_ids TEXT, "
                    + "completion_time TEXT, recurring_parent_id INTEGER, rejected TEXT, rejected_time TEXT, "
                    + "android_event_id INTEGER, dirty TEXT, cached TEXT, deleted TEXT, "
                    + "local_creation_time TEXT, local_modification_time TEXT, tree_dirty TEXT)",
            "autoFill_signOut_form_from_signIn_form (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "company_id INTEGER, app_id INTEGER, sign_in_formspec_unique_id TEXT, "
                    + "sign_in_field_spec_unique_id TEXT, sign_out_formspec_unique_id TEXT, "
                    + "sign_out_field_spec_unique_id TEXT, created_by INTEGER, created_time TEXT, "
                    + "modified_time TEXT, can_edit_value TEXT)",
            "chart_field_configurations (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, "
                    + "field_unique_id TEXT, table_field_unique_id TEXT, is_table_field TEXT)",
            "chat_group_employee_mapping (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "client_group_id INTEGER, group_id INTEGER, employee_id INTEGER, status INTEGER, "
                    + "is_admin TEXT, dirty TEXT)",
            "chat_groups (_id INTEGER PRIMARY KEY, remote_id INTEGER, name TEXT, created_by INTEGER, "
                    + "modified_by INTEGER, created_time TEXT, modified_time TEXT, created_by_name TEXT, "
                    + "modified_by_name TEXT, status INTEGER, dirty TEXT, local_modified_time TEXT)",
            "check_in_check_out_locations (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "check_in_time TEXT, check_in_loction_id INTEGER, check_in_reason_id INTEGER, "
                    + "check_in_reason TEXT, check_out_time TEXT, check_out_location_id INTEGER, "
                    + "location_created_time TEXT, location_modified_time TEXT, server_creation_time TEXT, "
                    + "dirty TEXT, server_modified_time TEXT, customer_id INTEGER, local_customer_id INTEGER, "
                    + "force_check_in TEXT, check_out_reason_id INTEGER, check_out_reason TEXT, "
                    + "check_out_before_min_time INTEGER, auto_check_out TEXT, force_check_out TEXT, "
                    + "customer_check_in_lat REAL, customer_check_in_lon REAL, customer_check_out_lat REAL, "
                    + "customer_check_out_lon REAL, check_out_without_mandatory_activities TEXT, "
                    + "check_out_reason_for_without_performing_mandatory_activities TEXT, "
                    + "auto_checkout_at_midnight INTEGER)",
            "clean_up_events (_id INTEGER PRIMARY KEY, remote_id INTEGER, event_name TEXT, "
                    + "event_local_id INTEGER, event_remote_id INTEGER, deleted_at TEXT, comment TEXT)",
            "completed_activities (_id INTEGER PRIMARY KEY, remote_activity_id INTEGER, "
                    + "client_form_id INTEGER, local_assigned_route_id INTEGER, customer_id INTEGER, "
                    + "activity_completed_time TEXT, dirty TEXT, remote_form_id INTEGER, "
                    + "remote_assigned_route_id INTEGER)",
            "countries (_id INTEGER PRIMARY KEY, name TEXT, display_order INTEGER)",
            "custom_entity (_id INTEGER PRIMARY KEY, remote_id INTEGER, custom_entity_spec_id INTEGER, "
                    + "client_form_id INTEGER, remote_form_id INTEGER, local_creation_time TEXT, "
                    + "local_modification_time TEXT, remote_creation_time TEXT, remote_modification_time TEXT, "
                    + "dirty TEXT, form_spec_id INTEGER, deleted INTEGER)",
            "custom_entity_activity_specs (_id INTEGER PRIMARY KEY, custom_entity_activity_name TEXT, "
                    + "form_spec_unique_id TEXT, deleted TEXT, custom_entity_spec_id INTEGER, "
                    + "company_id INTEGER, visibility TEXT, created_by INTEGER, modified_by INTEGER, "
                    + "created_time TEXT, modified_time TEXT)",
            "custom_entity_check_in_check_out_locations (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "check_in_time TEXT, check_in_loction_id INTEGER, check_in_reason_id INTEGER, "
                    + "check_in_reason TEXT, check_out_time TEXT, check_out_location_id INTEGER, "
                    + "location_created_time TEXT, location_modified_time TEXT, server_creation_time TEXT, "
                    + "dirty TEXT, server_modified_time TEXT, customer_id INTEGER, local_customer_id INTEGER, "
                    + "force_check_in TEXT, check_out_reason_id INTEGER, check_out_reason TEXT, "
                    + "check_out_before_min_time INTEGER, auto_check_out TEXT, force_check_out TEXT, "
                    + "customer_check_in_lat REAL, customer_check_in_lon REAL, customer_check_out_lat REAL, "
                    + "customer_check_out_lon REAL, custom_entity_spec_id INTEGER)",
            "custom_entity_filtering_criterias (_id INTEGER PRIMARY KEY, "
                    + "customEntityFilteringCritiriaId INTEGER, form_spec_id INTEGER, field_spec_id INTEGER, "
                    + "form_field_spec_unique_id TEXT, reference_field_expression_id TEXT, value TEXT, "
                    + "type INTEGER, condition INTEGER, editable TEXT, fieldType INTEGER, formFieldType INTEGER, "
                    + "customEntitySpecId INTEGER)",
            "custom_entity_histories (_id INTEGER, type INTEGER, title TEXT, created_time TEXT, "
                    + "modified_time TEXT, start_time TEXT, end_time TEXT)",
            "custom_entity_spec (_id INTEGER PRIMARY KEY, description TEXT, count INTEGER, copied_from_title TEXT, "
                    + "rejection_form_spec_id INTEGER, create_rejection_form_spec TEXT, "
                    + "rejection_form_spec_title TEXT, purpose INTEGER, form_spec_unique_id TEXT, "
                    + "form_spec_id INTEGER, title TEXT, deleted TEXT, is_system_defined INTEGER, "
                    + "product_id INTEGER, created_time TEXT, modified_time TEXT, created_by INTEGER, "
                    + "modified_by INTEGER, custom_entity_spec_id INTEGER, enable_assign_actions TEXT, "
                    + "global_search TEXT, rejection_form_spec_unique_id INTEGER, copied_from INTEGER, "
                    + "mobile_layout TEXT, remove_blank_lines TEXT, capture_rejection_reasons TEXT, "
                    + "enable_custom_entity_checkin TEXT, skeleton_custom_entity_spec_id INTEGER, "
                    + "external_custom_entity_spec_id INTEGER, import_custom_entity TEXT, "
                    + "custom_entity_sharing TEXT, can_reject_custom_entity TEXT, "
                    + "enable_custom_entiity_owner_to_perform_actions TEXT, "
                    + "sync_incompleted_custom_entities_for_mobile TEXT, "
                    + "can_reject_custom_entity_invitation TEXT, visible_only_manager_custom_entities TEXT, "
                    + "eligible_employee_ids_for_custom_entity_sync TEXT, custom_entity_spec_visibility TEXT, "
                    + "day_plan_allowed TEXT)",
            "customer_fields_configurations (_id INTEGER PRIMARY KEY, customer_field_id INTEGER, "
                    + "field_label TEXT, visible INTEGER, is_unique INTEGER, required INTEGER, "
                    + "validate_order INTEGER, visibility_on_check_in_summary_field INTEGER, "
                    + "customer_type_id INTEGER)",
            "customer_filter_labels (_id INTEGER PRIMARY KEY, company_id INTEGER, visible INTEGER, "
                    + "display_order INTEGER, created_time TEXT, modified_time TEXT, filter_label TEXT, "
                    + "label_type INTEGER, filter_id INTEGER, fieldSpecUniqueId TEXT, formSpecUniqueId TEXT)",
            "customer_filtering_criterias (_id INTEGER PRIMARY KEY, value TEXT, type INTEGER, "
                    + "condition INTEGER, form_spec_id INTEGER, field_spec_id INTEGER, "
                    + "reference_field_expression_id TEXT, customer_field_option_id INTEGER)",
            "customer_histories (_id INTEGER, type INTEGER, title TEXT, created_time TEXT, "
                    + "modified_time TEXT, start_time TEXT, end_time TEXT)",
            "customer_sort_criterias (_id INTEGER PRIMARY KEY, customer_sort_id INTEGER, "
                    + "priority INTEGER, order_type INTEGER, form_field_unique_id TEXT, "
                    + "form_field_expression TEXT, created_by INTEGER, modified_by INTEGER, created_time TEXT, "
                    + "modified_time TEXT)",
            "customer_sort_specs (_id INTEGER PRIMARY KEY, name TEXT, form_spec_unique_id TEXT, "
                    + "is_default TEXT, company_id INTEGER, created_by INTEGER, modified_by INTEGER, "
                    + "created_time TEXT, modified_time TEXT, auto_reset TEXT, period INTEGER, "
                    + "customer_sort_criteria TEXT)",
            "customer_status (_id INTEGER PRIMARY KEY, customer_id INTEGER, assigned_route_id INTEGER, "
                    + "local_assigned_route_id INTEGER, status TEXT, status_change_time TEXT, dirty TEXT, "
                    + "local_modification_time TEXT, remote_id INTEGER, local_creation_time TEXT)",
            "customer_tags (_id INTEGER PRIMARY KEY, tag_id INTEGER, local_customer_id INTEGER)",
            "customer_type_wise_check_in_configurations (id INTEGER PRIMARY KEY, "
                    + "customer_type_id INTEGER, customer_field_id INTEGER, form_field_spec_unique_id TEXT, "
                    + "visibility_order INTEGER)",
            "customer_types (_id INTEGER PRIMARY KEY, name TEXT, checked TEXT, parent TEXT, "
                    + "deleted TEXT)",
            "customers (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_form_id INTEGER, "
                    + "remote_form_id INTEGER, customer_type_id INTEGER, customer_type_name TEXT, name TEXT, "
                    + "customerNo TEXT, phone TEXT, email TEXT, website TEXT, fax TEXT, street TEXT, area TEXT, "
                    + "city TEXT, district TEXT, state TEXT, country TEXT, pin_code TEXT, landmark TEXT, "
                    + "pc_title TEXT, pc_first_name TEXT, pc_last_name TEXT, pc_phone TEXT, pc_email TEXT, "
                    + "sc_title TEXT, sc_first_name TEXT, sc_last_name TEXT, sc_phone TEXT, sc_email TEXT, "
                    + "remarks TEXT, customer_status TEXT, latitude REAL, longitude REAL, territory_id INTEGER, "
                    + "territory_name TEXT, parent_customer_id INTEGER, is_parent TEXT, work_spec_id INTEGER, "
                    + "plan_id INTEGER, visited TEXT, locked TEXT, locked_by INTEGER, favorite TEXT, "
                    + "editable TEXT, partial TEXT, fetch_requested TEXT, location_updated TEXT, "
                    + "sync_pending TEXT, dirty TEXT, deleted TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT, lock_modification_time TEXT, distance TEXT, in_use TEXT, "
                    + "from_near_by TEXT, parent TEXT, skip_customer TEXT, owner TEXT, age TEXT, credit TEXT, "
                    + "balance TEXT, credit_limit TEXT, temporary TEXT, approved TEXT, gst_number TEXT, "
                    + "pan_number TEXT, category TEXT, brand TEXT, zone TEXT)",
            "data_source_form_specs (_id INTEGER PRIMARY KEY, name TEXT, form_spec_unique_id TEXT, "
                    + "response_content_type TEXT, url TEXT, method_type TEXT, deleted TEXT, "
                    + "section_spec_id INTEGER)",
            "data_source_request_headers (_id INTEGER PRIMARY KEY, form_spec_data_source_id INTEGER, "
                    + "header_name TEXT, header_text TEXT, is_list_item TEXT, field_spec_unique_id TEXT, "
                    + "entity_field_spec_id INTEGER, entity_spec_id INTEGER, is_static TEXT, field_type INTEGER)",
            "data_source_request_params (_id INTEGER PRIMARY KEY, form_spec_data_source_id INTEGER, "
                    + "param_name TEXT, param_text TEXT, is_list_item TEXT, field_spec_unique_id TEXT, "
                    + "entity_field_spec_id INTEGER, entity_spec_id INTEGER, is_static TEXT, field_type INTEGER)",
            "data_source_response_mappings (_id INTEGER PRIMARY KEY, form_spec_data_source_id INTEGER, "
                    + "response_field_key TEXT, value_path TEXT, field_spec_unique_id TEXT, field_type INTEGER)",
            "day_plan_additional_details (_id INTEGER PRIMARY KEY, "
                    + "day_plan_additional_detail_id INTEGER, day_plan_id INTEGER, customer_id INTEGER, "
                    + "from_time TEXT, to_time TEXT)",
            "day_plan_custom_entity_status (_id INTEGER PRIMARY KEY, local_dayplan_id INTEGER, "
                    + "local_custom_entity_id INTEGER, completed TEXT, completed_time TEXT, "
                    + "completed_status_modifiedtime TEXT)",
            "day_plan_customer_status (_id INTEGER PRIMARY KEY, local_dayplan_id INTEGER, "
                    + "local_customer_id INTEGER, completed TEXT, completed_time TEXT, "
                    + "completed_status_modifiedtime TEXT)",
            "day_planners (_id INTEGER PRIMARY KEY, remote_id INTEGER, date TEXT, "
                    + "local_created_time TEXT, local_modified_time TEXT, remote_created_time TEXT, "
                    + "remote_modified_time TEXT, local_customer_ids TEXT, deleted TEXT, empId INTEGER, "
                    + "dirty TEXT, android_event_id INTEGER, local_custom_entity_ids TEXT, "
                    + "deleted_customer_ids TEXT)",
            "dayplan_filter (_id INTEGER PRIMARY KEY, day_plan_id INTEGER, filter_enabled TEXT, "
                    + "filter_customers TEXT, custom_entity_specs TEXT)",
            "device_events (_id INTEGER PRIMARY KEY, remote_id INTEGER, event_type INTEGER, "
                    + "creation_time TEXT, event_data TEXT)",
            "effort_api_responses (_id INTEGER PRIMARY KEY, key TEXT, value TEXT)",
            "employee_filtering_criterias (_id INTEGER PRIMARY KEY, value TEXT, type INTEGER, "
                    + "condition INTEGER, form_spec_id INTEGER, field_spec_id INTEGER, "
                    + "reference_field_expression_id TEXT, employee_field_option_id INTEGER, "
                    + "filter_type INTEGER, employee_field_expression TEXT, employee_field_spec_uniqueId TEXT)",
            "employee_group_names (_id INTEGER PRIMARY KEY, emp_group_id INTEGER, "
                    + "emp_group_names TEXT, emp_group_type_ids INTEGER)",
            "employee_mapped_groupIds (_id INTEGER PRIMARY KEY, emp_id INTEGER, "
                    + "emp_mapped_group_ids TEXT)",
            "employee_sign_in_reasons (_id INTEGER PRIMARY KEY, employee_sign_in_reason_Id INTEGER, "
                    + "sign_in_reason TEXT, color_code TEXT, media_id INTEGER, color_name TEXT)",
            "employee_sign_in_territories_mapping (_id INTEGER PRIMARY KEY, "
                    + "employee_sign_in_territories_mapping_id INTEGER, territory_id INTEGER, emp_id INTEGER, "
                    + "company_id INTEGER, created_by INTEGER, modified_by INTEGER, created_time TEXT, "
                    + "modified_time TEXT, deleted TEXT)",
            "employee_territory_mapping (_id INTEGER PRIMARY KEY, territories_mapping_id INTEGER, "
                    + "territory_id INTEGER, emp_id INTEGER, deleted TEXT)",
            "employees (_id INTEGER PRIMARY KEY, emp_id INTEGER UNIQUE, emp_first_name TEXT, "
                    + "emp_last_name TEXT, emp_no TEXT, emp_isd_code TEXT, emp_phone TEXT, emp_form_id INTEGER, "
                    + "company_id INTEGER, rank INTEGER, manager TEXT, manager_id INTEGER, "
                    + "employee_mapped_group_ids TEXT, media_id INTEGER, media_path TEXT, "
                    + "transfer_percentage INTEGER, role_id INTEGER, work_latitude REAL, work_longitude REAL, "
                    + "media_mime_type TEXT, media_size INTEGER, media_download_failure_count INTEGER)",
            "enable_checkout_configuration (_id INTEGER PRIMARY KEY, action_spec_id INTEGER, "
                    + "work_spec_id INTEGER, emp_id INTEGER, company_id INTEGER, created_time TEXT, "
                    + "modified_time TEXT, checkout_mandate INTEGER, checkout_confirm_dialog INTEGER)",
            "entities (_id INTEGER PRIMARY KEY, remote_id INTEGER, entity_spec_id INTEGER, "
                    + "externalId TEXT, title TEXT, employee_id INTEGER, parent_record_id INTEGER, "
                    + "status INTEGER, visible TEXT, deleted TEXT, dirty TEXT, selected_tag TEXT, "
                    + "expired_links TEXT, local_creation_time TEXT, local_modification_time TEXT, "
                    + "remote_creation_time TEXT, remote_modification_time TEXT, list_identifier TEXT, "
                    + "local_form_id INTEGER, customer_list_filter_checked TEXT)",
            "entity_field_specs (_id INTEGER PRIMARY KEY, entity_spec_id INTEGER, label TEXT, "
                    + "type INTEGER, identifier TEXT, required TEXT, display_order INTEGER, type_extra TEXT, "
                    + "selector TEXT, computed TEXT, formula TEXT, unique_id TEXT, barcode TEXT, visible TEXT, "
                    + "editable TEXT, default_field TEXT, remote_field TEXT, storeColumnType TEXT)",
            "entity_field_value_specs (_id INTEGER PRIMARY KEY, field_spec_id INTEGER, value TEXT)",
            "entity_fields (_id INTEGER PRIMARY KEY, local_entity_id INTEGER, entity_id INTEGER, "
                    + "entity_spec_id INTEGER, field_spec_id INTEGER, local_value TEXT, remote_value TEXT, "
                    + "list_identifier TEXT, remote_id INTEGER, deleted TEXT, visible TEXT)",
            "entity_filter_function_fields_mapping (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "form_spec_unique_id TEXT, function_name TEXT, field_expression TEXT, "
                    + "form_field_datatype INTEGER, field_datatype INTEGER, parameter_name TEXT, "
                    + "parameter_datatype INTEGER, source_type INTEGER, source_field_expression TEXT, "
                    + "source_data_type INTEGER, created_time TEXT, created_by INTEGER)",
            "entity_section_field_specs (_id INTEGER PRIMARY KEY, entity_spec_id INTEGER, label TEXT, "
                    + "type INTEGER, identifier TEXT, required TEXT, display_order INTEGER, type_extra TEXT, "
                    + "selector TEXT, computed TEXT, formula TEXT, section_spec_id INTEGER, unique_id TEXT, "
                    + "barcode TEXT, visible INTEGER, editable INTEGER, min_value INTEGER, max_value INTEGER, "
                    + "default_field TEXT, initial_entity_section_field_spec_id INTEGER, "
                    + "skeleton_entity_section_field_spec_id INTEGER, remote_field INTEGER, "
                    + "field_type_extra_form TEXT, media_pick_from_gallery INTEGER, "
                    + "location_pick_condition INTEGER, validation_expr TEXT, validation_error_msg TEXT)",
            "entity_section_field_value_specs (_id INTEGER PRIMARY KEY, field_spec_id INTEGER, "
                    + "value TEXT)",
            "entity_section_fields (_id INTEGER PRIMARY KEY, local_entity_id INTEGER, "
                    + "entity_spec_id INTEGER, section_spec_id INTEGER, section_field_spec_id INTEGER, "
                    + "section_instance_id INTEGER, local_value TEXT, remote_value TEXT, deleted TEXT, "
                    + "entity_id INTEGER, section_field_spec_unique_id TEXT, date_time_value INTEGER)",
            "entity_section_specs (_id INTEGER PRIMARY KEY, title TEXT, entity_spec_id INTEGER, "
                    + "min_entries INTEGER, max_entries INTEGER, display_order INTEGER, page_id INTEGER, "
                    + "initial_entity_section_spec_id INTEGER, skeleton_entity_section_spec_id INTEGER, "
                    + "instance_numbering TEXT, auto_create_section_instance TEXT, "
                    + "auto_create_field_type_extra TEXT, section_orientation_horizontal TEXT, "
                    + "group_by_categories TEXT, manual_selection TEXT, visible INTEGER)",
            "entity_specs (_id INTEGER PRIMARY KEY, title TEXT, purpose INTEGER, withdrawn TEXT, "
                    + "is_system_defined TEXT, skeleton_entity_spec_id INTEGER, mobile_layout_identifiers TEXT, "
                    + "remove_blank_lines TEXT, is_list_item TEXT, syncAll TEXT)",
            "exceptions_data_log (_id INTEGER PRIMARY KEY, tag TEXT)",
            "favourite_mappings (item_id TEXT, disporder INTEGER, favorite INTEGER, "
                    + "_id INTEGER PRIMARY KEY, type INTEGER)",
            "field_based_auto_section_instance (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, "
                    + "form_section_field_spec_unique_id TEXT, company_id INTEGER, created_time TEXT, "
                    + "modified_time TEXT, display_label TEXT)",
            "field_specs (_id INTEGER PRIMARY KEY, form_spec_id INTEGER, label TEXT, type INTEGER, "
                    + "identifier TEXT, required TEXT, display_order INTEGER, type_extra TEXT, selector TEXT, "
                    + "computed TEXT, formula TEXT, page_id INTEGER, unique_id TEXT, barcode TEXT, "
                    + "visible INTEGER, editable INTEGER, min_value INTEGER, max_value INTEGER, "
                    + "default_field TEXT, initial_form_field_spec_id INTEGER, "
                    + "skeleton_form_field_spec_id INTEGER, visible_for_client TEXT, remote_field INTEGER, "
                    + "field_type_extra_form TEXT, media_pick_from_gallery INTEGER, "
                    + "location_pick_condition INTEGER, validation_expr TEXT, validation_error_msg TEXT, "
                    + "image_size_enabled TEXT, image_size INTEGER, visible_for_creation TEXT, "
                    + "is_group_field_spec INTEGER, form_field_group_spec_id INTEGER, group_expression TEXT, "
                    + "radioButton_condition INTEGER, radioButton_default_value TEXT, "
                    + "enable_spinner_condition INTEGER, searchable_field TEXT, server_modification_time TEXT, "
                    + "textfield_multiline_value INTEGER, decimal_value_limit INTEGER, "
                    + "reminder_remarks_field TEXT, reminder_config_enabled INTEGER, "
                    + "update_form_as_processed INTEGER, restrict_to_caps INTEGER, otp_validity_seconds INTEGER, "
                    + "otp_length INTEGER, read_only INTEGER, pick_different_customer TEXT, "
                    + "custom_entity_type_extra TEXT, simple_search TEXT, pick_emps_from_groupids TEXT, "
                    + "field_label_fontId INTEGER, field_value_fontId INTEGER, guid_field INTEGER, "
                    + "read_data_from_bluetooth_weight INTEGER, group_identifier TEXT, is_function_field TEXT, "
                    + "function_name TEXT, restrict_data_from_mobile TEXT)",
            "field_validation_criterias (_id INTEGER PRIMARY KEY, form_spec_id INTEGER, "
                    + "field_spec_id INTEGER, is_section_field TEXT, condition INTEGER, number_of_days TEXT, "
                    + "value TEXT, value_id INTEGER, selector TEXT, end_value TEXT, end_selector TEXT, "
                    + "combine_type INTEGER, severity INTEGER, error_message TEXT)",
            "field_value_specs (_id INTEGER PRIMARY KEY, field_spec_id INTEGER, value TEXT)",
            "fields (_id INTEGER PRIMARY KEY, form_spec_id INTEGER, field_spec_id INTEGER, "
                    + "local_form_id INTEGER, local_value TEXT, remote_value TEXT, field_spec_unique_id TEXT, "
                    + "group_expression TEXT, display_vale TEXT, field_label TEXT, field_type INTEGER, "
                    + "field_display_order INTEGER, field_identifier INTEGER, "
                    + "field_initial_form_field_spec_id INTEGER, field_skeleton_form_field_spec_id INTEGER, "
                    + "field_visible INTEGER)",
            "follow_up_work_form_field_mappngs (_id INTEGER PRIMARY KEY, "
                    + "work_spec_form_spec_follow_up_id INTEGER, work_field_spec_unique_id TEXT, "
                    + "form_field_spec_unique_id TEXT, editable INTEGER)",
            "font_specs (_id INTEGER PRIMARY KEY, name TEXT, color TEXT, size TEXT, "
                    + "font_style_bold TEXT, font_style_italic TEXT, font_style_underLine TEXT, "
                    + "remote_created_time TEXT, remote_modified_time TEXT)",
            "form_auto_fill_section_configuration (_id INTEGER PRIMARY KEY, "
                    + "work_form_auto_fill_id INTEGER, section_spec_unique_id TEXT, "
                    + "source_action_spec_id INTEGER, source_section_spec_unique_id TEXT, "
                    + "form_auto_fill_section_fields_configuration TEXT, delete_section_instance TEXT, "
                    + "add_section_instance TEXT)",
            "form_auto_fill_section_fields_configuration (_id INTEGER PRIMARY KEY, "
                    + "form_auto_fill_section_configuration_id INTEGER, work_form_auto_fill_id INTEGER, "
                    + "field_spec_unique_id TEXT, source_field_spec_unique_id TEXT, pick_another INTEGER)",
            "form_clean_up_rules (_id INTEGER PRIMARY KEY, 'values' TEXT, created_time TEXT, "
                    + "modified_time TEXT, form_spec_unique_id TEXT, condition INTEGER, conjunction INTEGER, "
                    + "target_field_expression TEXT, target_field_data_type INTEGER, clean_up_type INTEGER, "
                    + "value TEXT)",
            "form_field_group_specs (_id INTEGER PRIMARY KEY, expression TEXT, form_spec_id INTEGER, "
                    + "print_template TEXT, page_id INTEGER, field_label_error TEXT, group_title TEXT, "
                    + "display_order INTEGER)",
            "form_field_specs_extra (_id INTEGER PRIMARY KEY, formFieldSpecExtraId INTEGER, "
                    + "fieldSpecId INTEGER, showHelpText TEXT, formSpecId INTEGER, "
                    + "numberToWordCurrencyType TEXT, enableCommaSeperator INTEGER, currencyFormat TEXT, "
                    + "enableUserInputsForTextFieldFormula INTEGER, restrictLocationPickCondition INTEGER, "
                    + "staticField TEXT, staticMediaId INTEGER, staticFieldThumbnailMediaId INTEGER)",
            "form_fields_Color_dependency_criterias (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "form_spec_id INTEGER, field_spec_id INTEGER, field_type INTEGER, dependency_type INTEGER, "
                    + "target_field_expression TEXT, value TEXT, other_value TEXT, field_data_type INTEGER, "
                    + "condition INTEGER, background_color TEXT, field_expression_1 TEXT, "
                    + "field_expression_2 TEXT)",
            "form_files (_id INTEGER PRIMARY KEY, local_form_id INTEGER, remote_form_id INTEGER, "
                    + "field_spec_id INTEGER, field_spec_unique_id TEXT, media_id INTEGER, "
                    + "local_media_path TEXT, mime_type TEXT, file_size INTEGER, file_name TEXT, "
                    + "thumbnail_path TEXT, download_requested TEXT, transfer_percentage INTEGER, "
                    + "upload_requested TEXT, static_field TEXT, status TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT, file_edit_finalized TEXT, remote_id INTEGER, "
                    + "download_progress TEXT, upload_priority INTEGER, media_download_failure_count INTEGER, "
                    + "media_download_form_url TEXT, dirty TEXT, deleted TEXT, temporary TEXT)",
            "form_filtering_criterias (_id INTEGER PRIMARY KEY, value TEXT, type INTEGER, "
                    + "condition INTEGER, field_spec_id INTEGER, form_spec_id INTEGER, "
                    + "form_field_spec_unique_id TEXT, reference_field_expression_id TEXT)",
            "form_follow_up_specs (_id INTEGER PRIMARY KEY, customer_field_spec_unique_id TEXT, "
                    + "job_type INTEGER, form_spec_unique_id TEXT, date_field_spec_unique_id TEXT, "
                    + "job_title_field_spec_unique_id TEXT, job_description_field_spec_unique_id TEXT, "
                    + "has_form_follow_up TEXT)",
            "form_section_field_specs_extra (_id INTEGER PRIMARY KEY, "
                    + "formSectionFieldSpecsExtraId INTEGER, sectionFieldSpecId INTEGER, showHelpText TEXT, "
                    + "formSpecId INTEGER, numberToWordCurrencyType TEXT, enableCommaSeperator INTEGER, "
                    + "currencyFormat TEXT, enableUserInputsForTextFieldFormula INTEGER, "
                    + "restrictLocationPickCondition INTEGER, staticField TEXT, staticMediaId INTEGER, "
                    + "staticFieldThumbnailMediaId INTEGER)",
            "form_spec_promotions_and_discounts_configuration (_id INTEGER PRIMARY KEY, id INTEGER, "
                    + "form_spec_promotions_and_discount_configuration_id INTEGER, form_spec_unique_id TEXT, "
                    + "enable_discount TEXT, discount_module_type INTEGER, discount_Master TEXT, "
                    + "enable_supplementary TEXT, supplementary_module_type INTEGER, supplementary_master TEXT, "
                    + "enable_unit_conversion TEXT, unit_conversion_module_type INTEGER, "
                    + "unit_conversion_master TEXT, enable_stock_master TEXT, stock_master_module_type INTEGER, "
                    + "stock_master TEXT, enable_product_price TEXT, product_price_module_type INTEGER, "
                    + "product_price_master TEXT, enable_product TEXT, product_module_type INTEGER, "
                    + "product_master TEXT, enable_promotion TEXT, promotion_module_type INTEGER, "
                    + "promotion_master TEXT, company_id INTEGER, created_by INTEGER, modified_by INTEGER, "
                    + "created_time TEXT, modified_time TEXT)",
            "form_spec_visibilty_in_forms (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, "
                    + "visible TEXT, app_id INTEGER, company_id INTEGER)",
            "form_specs (_id INTEGER PRIMARY KEY, title TEXT, withdrawn TEXT, visible TEXT, "
                    + "unique_id TEXT, print_template TEXT, initial_form_spec_id INTEGER, "
                    + "skeleton_form_spec_id INTEGER, is_system_defined INTEGER, purpose INTEGER, "
                    + "is_online_form TEXT, stock_form INTEGER, server_modification_time TEXT, "
                    + "list_update_on_form_approval TEXT, capture_turn_around_time TEXT, "
                    + "local_modification_time TEXT, enable_data_source_in_offline_mode TEXT, "
                    + "draftLocationEnabled INTEGER, enableSaveAndNew TEXT, enableOnlineApiForm TEXT, "
                    + "draft_syncable TEXT, showHelpText TEXT, ce_update_on_form_approval TEXT, "
                    + "enable_webprint_on_mobile TEXT, web_printTemplate_name TEXT)",
            "form_submission_instance_configuration (_id INTEGER PRIMARY KEY, "
                    + "form_submission_instance_configuration_id INTEGER, title TEXT, "
                    + "form_unique_instance_unique_id TEXT, close_form_unique_id TEXT, self_check TEXT, "
                    + "failure_message TEXT, created_time TEXT, modified_time TEXT, created_by INTEGER, "
                    + "modified_by INTEGER, company_id INTEGER, deleted TEXT)",
            "form_submission_instance_dependency_config_items (_id INTEGER PRIMARY KEY, "
                    + "form_submission_instance_dependency_config_item_id INTEGER, "
                    + "form_submission_instance_configuration_id INTEGER, refernce_form_unique_id TEXT)",
            "form_submission_instance_status (form_submission_instance_status_id INTEGER, "
                    + "form_submission_instance_configuration_id INTEGER, unique_instance_form_id INTEGER, "
                    + "emp_id INTEGER, form_unique_instance_submission_date TEXT, close_form_id INTEGER, "
                    + "status INTEGER, company_id INTEGER, client_side_id INTEGER PRIMARY KEY, client_code TEXT, "
                    + "created_time TEXT, modified_time TEXT, client_created_time TEXT, "
                    + "client_modified_time TEXT)",
            "form_to_work_auto_fill_field_mapping_specs (_id INTEGER PRIMARY KEY, "
                    + "form_auto_fill_id INTEGER, work_field_spec_unique_id TEXT, "
                    + "form_field_spec_unique_id TEXT, field_type INTEGER, allow_null TEXT)",
            "form_to_work_auto_fill_specs (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, "
                    + "enable TEXT, action_spec_id INTEGER)",
            "form_to_work_filled_location_mappings (_id INTEGER PRIMARY KEY, local_Work_id INTEGER, "
                    + "work_local_form_id INTEGER, work_location_field_spec_unique_id TEXT, "
                    + "work_action_local_form_id INTEGER, local_created_time TEXT, local_work_history_id INTEGER)",
            "forms (_id INTEGER PRIMARY KEY, remote_id INTEGER, form_spec_id INTEGER, "
                    + "filled_by_id INTEGER, filled_by_name TEXT, modified_by_id INTEGER, modified_by_name TEXT, "
                    + "assigned_to_id INTEGER, assigned_to_name TEXT, deleted TEXT, status INTEGER, cached TEXT, "
                    + "temporary TEXT, dirty TEXT, tree_dirty TEXT, remote_creation_time TEXT, "
                    + "remote_modification_time TEXT, local_creation_time TEXT, local_modification_time TEXT, "
                    + "remote_location_id INTEGER, form_spec_unique_id TEXT, draft TEXT, validated TEXT, "
                    + "form_identifier TEXT, favorite TEXT, cached_for_customer_id INTEGER, cancelled TEXT, "
                    + "commited TEXT, in_use TEXT, server_modification_time TEXT, media_commited TEXT, "
                    + "checkin_id INTEGER, stock_status INTEGER, force_perform_activity TEXT, "
                    + "form_processed TEXT, customEntity_checkIn_Id INTEGER, list_update_status INTEGER, "
                    + "turn_around_time INTEGER, cached_for_custom_entity_id INTEGER, form_update_count INTEGER, "
                    + "is_calculation_completed TEXT, is_calculation_completed_for_ce TEXT, preserve_date TEXT)",
            "forms_grouping_specs (_id INTEGER PRIMARY KEY, group_name TEXT, created_by INTEGER, "
                    + "modified_by INTEGER, created_time TEXT, modified_time TEXT)",
            "forms_groupings (_id INTEGER PRIMARY KEY, groupId INTEGER, formSpecUniqueId TEXT)",
            "forms_specs_offline_custom_entity_update_configurations (id INTEGER PRIMARY KEY, "
                    + "offline_custom_entity_update_configuration_id INTEGER, form_spec_unique_id TEXT, "
                    + "custom_entity_field_spec_unique_id TEXT, source_custom_entity_field_spec_id INTEGER, "
                    + "custom_entity_field_in_section TEXT, condition INTEGER, target_field_unique_id TEXT, "
                    + "company_id INTEGER, created_time TEXT, modified_time TEXT, stock_update_type INTEGER)",
            "hide_add_sub_task_configuration (_id INTEGER PRIMARY KEY, parent_work_spec_id INTEGER, "
                    + "work_process_sub_task_specId INTEGER, action_spec_id INTEGER)",
            "holidays (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, start_time TEXT, "
                    + "end_time TEXT)",
            "home_screen_icon_medias (_id INTEGER PRIMARY KEY, home_item_id TEXT, media_id INTEGER, "
                    + "check_sum TEXT, mime_type TEXT, local_media_path TEXT, download_requested TEXT, "
                    + "transfer_percentage INTEGER, file_size INTEGER, width INTEGER, height INTEGER, "
                    + "media_download_failure_count INTEGER)",
            "home_screen_icons (_id INTEGER PRIMARY KEY, item_id TEXT, display_order INTEGER, "
                    + "type INTEGER, item_label TEXT, visible TEXT, app_id INTEGER, sub_menu_enabled TEXT, "
                    + "default_action TEXT, media_id INTEGER)",
            "ignore_fields_for_application_copys (_id INTEGER PRIMARY KEY, "
                    + "ignore_fields_for_application_copy_id INTEGER, work_spec_id INTEGER, "
                    + "copy_config_type INTEGER, parent_spec_id TEXT, field_spec_unique_id TEXT, "
                    + "section_field TEXT, deleted TEXT, created_time TEXT, sql_computation TEXT)",
            "invitations (_id INTEGER PRIMARY KEY, remote_id INTEGER, customer_id INTEGER, "
                    + "remote_customer_id INTEGER, form_id INTEGER, remote_form_id INTEGER, title TEXT, "
                    + "description TEXT, start_time TEXT, end_time TEXT, deleted TEXT, dirty TEXT, "
                    + "local_creation_time TEXT, local_modification_time TEXT, read TEXT, local_job_id INTEGER, "
                    + "accepted TEXT, distance TEXT)",
            "job_form_auto_fill_field_mapping_specs (_id INTEGER PRIMARY KEY, "
                    + "form_auto_fill_id INTEGER, field_spec_unique_id TEXT, job_field_id INTEGER, "
                    + "field_type INTEGER, editable INTEGER)",
            "job_form_auto_fill_specs (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, enable TEXT, "
                    + "state_id INTEGER)",
            "job_form_mappings (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_job_id INTEGER, "
                    + "local_form_id INTEGER, local_parent_job_id INTEGER, local_creation_time TEXT, dirty TEXT)",
            "job_histories (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_job_id INTEGER, "
                    + "remote_job_id INTEGER, job_state_id INTEGER, local_customer_id INTEGER, "
                    + "remote_customer_id INTEGER, local_form_id INTEGER, remote_form_id INTEGER, "
                    + "local_parent_job_id INTEGER, temporary TEXT, dirty TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT)",
            "job_stage_statuses (_id INTEGER PRIMARY KEY, local_job_id INTEGER, state_id INTEGER, "
                    + "done TEXT, temporary TEXT, dirty TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT, remote_job_id INTEGER)",
            "job_states (_id INTEGER PRIMARY KEY, name TEXT, form_spec_id INTEGER, "
                    + "form_mandatory TEXT, signature_required TEXT, location_required TEXT, "
                    + "comment_required TEXT, revisitable TEXT, customer_notified TEXT, photo_required TEXT, "
                    + "visible TEXT, mandatory_for_completion TEXT)",
            "job_types (_id INTEGER PRIMARY KEY, name TEXT, code TEXT, description TEXT, "
                    + "default_type TEXT, has_follow_up_job TEXT, deleted TEXT, checked TEXT, "
                    + "follow_up_type_id INTEGER)",
            "jobs (_id INTEGER PRIMARY KEY, remote_id INTEGER UNIQUE, title TEXT, description TEXT, "
                    + "job_type_id INTEGER, job_state_id INTEGER, employee_id INTEGER, "
                    + "local_customer_id INTEGER, start_time TEXT, end_time TEXT, completed TEXT, "
                    + "completion_time TEXT, priority INTEGER, latitude REAL, longitude REAL, favorite TEXT, "
                    + "rejected TEXT, recurring_parent_id INTEGER, android_event_id INTEGER, temporary TEXT, "
                    + "dirty TEXT, deleted TEXT, local_creation_time TEXT, local_modification_time TEXT, "
                    + "status INTEGER, employee_remote_id INTEGER, remote_customer_id INTEGER, "
                    + "parent_local_job_id INTEGER, follow_up_job TEXT, locally_created TEXT, "
                    + "remote_creation_time TEXT, remote_modification_time TEXT, customer_name TEXT, "
                    + "customer_phone TEXT, customer_street TEXT, customer_area TEXT, customer_city TEXT, "
                    + "customer_state TEXT, customer_country TEXT, customer_pincode TEXT, "
                    + "customer_landmark TEXT, customer_details_copied TEXT, checked_in TEXT, "
                    + "auto_check_in TEXT, check_in_time TEXT, check_in_location_id INTEGER, check_in_flag TEXT, "
                    + "cached TEXT, late_alert_dismissed TEXT, read TEXT, distance TEXT, tree_dirty TEXT, local_form_id INTEGER)",
            "leave_quota_mappings (_id INTEGER PRIMARY KEY, local_entity_id INTEGER, used_quota REAL, "
                    + "emp_id INTEGER, pending_days REAL, empwise_leave_quota REAL)",
            "leave_status (_id INTEGER PRIMARY KEY, name TEXT)",
            "leave_type_quota_bounds (_id INTEGER PRIMARY KEY, leave_type_entity_spec_id INTEGER, "
                    + "leave_type_entity_id INTEGER, lower_bound REAL, modified_time TEXT, modified_by INTEGER, "
                    + "deleted INTEGER, company_id INTEGER)",
            "leaves (_id INTEGER PRIMARY KEY, remote_id INTEGER, emp_id INTEGER, leave_type INTEGER, "
                    + "start_time TEXT, end_time TEXT, from_half_day INTEGER, to_half_day INTEGER, "
                    + "status INTEGER, cancelled TEXT, deleted TEXT, dirty TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT, external_status INTEGER)",
            "list_filtering_criterias (_id INTEGER PRIMARY KEY, value TEXT, type INTEGER, "
                    + "condition INTEGER, field_spec_id INTEGER, form_spec_id INTEGER, "
                    + "list_field_spec_id INTEGER, reference_field_expression_id TEXT, value_format INTEGER)",
            "localize_form_fields_configuration (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "app_id INTEGER, company_id INTEGER, formSpecUniqueId TEXT, fieldSpecUniqueId TEXT, "
                    + "custom_label_name TEXT, label_name TEXT, created_by INTEGER, created_time TEXT)",
            "location_settings_for_customEntities (_id INTEGER PRIMARY KEY, "
                    + "custom_entity_spec_id INTEGER, key TEXT, value TEXT)",
            "locations (_id INTEGER PRIMARY KEY, purpose INTEGER, location_finalized TEXT, "
                    + "gps_on TEXT, gps_finalized TEXT, gps_cached TEXT, gps_fix_time TEXT, gps_accuracy REAL, "
                    + "gps_latitude REAL, gps_longitude REAL, gps_altitude REAL, gps_speed REAL, "
                    + "gps_bearing REAL, network_on TEXT, network_finalized TEXT, network_cached TEXT, "
                    + "network_fix_time TEXT, network_accuracy REAL, network_latitude REAL, "
                    + "network_longitude REAL, cell_id INTEGER, cell_lac INTEGER, cell_psc INTEGER, "
                    + "cell_mcc INTEGER, cell_mnc INTEGER, signal_strength INTEGER, battery_level INTEGER, "
                    + "connected TEXT, wifi_connected TEXT, for_id INTEGER, dirty TEXT, sms_process_state TEXT, "
                    + "local_creation_time TEXT, local_modification_time TEXT, fresh_fix TEXT, "
                    + "remote_location_id INTEGER, reason_for_tracking INTEGER, fused_on TEXT, "
                    + "fused_finalized TEXT, fused_cached TEXT, fused_fix_time TEXT, fused_accuracy REAL, "
                    + "fused_latitude REAL, fused_longitude REAL, fused_altitude REAL, fused_speed REAL, "
                    + "fused_bearing REAL, enhanced TEXT, emp_id INTEGER, address TEXT, "
                    + "reason_for_start_work INTEGER, airplane_mode INTEGER, emp_location_provider INTEGER, "
                    + "mockLocation TEXT, track_type INTEGER, location_off TEXT, connectivity_status INTEGER, "
                    + "device_status TEXT, network_type INTEGER, valid TEXT, marked TEXT, device_info TEXT, "
                    + "employee_sign_in_reason TEXT)",
            "map_on_load_logs (_id INTEGER PRIMARY KEY, emp_id INTEGER, company_id INTEGER, "
                    + "source INTEGER, map_load_time TEXT, local_created_time TEXT, local_modified_time TEXT, "
                    + "dirty TEXT, remote_id INTEGER)",
            "mapped_activities (_id INTEGER PRIMARY KEY, activity_id INTEGER, "
                    + "form_spec_unique_id TEXT, is_mapped TEXT, created_time TEXT, modified_time TEXT)",
            "mapped_custom_entity_ids (_id INTEGER PRIMARY KEY, custom_entity_spec_id INTEGER)",
            "messages (_id INTEGER PRIMARY KEY, remote_id INTEGER, message TEXT, read TEXT, "
                    + "deleted TEXT, dirty TEXT, remote_creation_time TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT)",
            "mobile_app_tool_attachment_configurations (_id INTEGER PRIMARY KEY, "
                    + "mobile_app_tool_id INTEGER, group_by_fieldSpec_unique_id TEXT, "
                    + "title_fieldSpec_unique_id TEXT, sub_title_fieldSpec_unique_id TEXT)",
            "mobile_app_tool_request_headers (_id INTEGER PRIMARY KEY, mobile_app_tool_id INTEGER, "
                    + "header_name TEXT, header_text TEXT, field_spec_unique_id TEXT)",
            "mobile_app_tool_request_param_summary (_id INTEGER PRIMARY KEY, "
                    + "mobile_app_tool_id INTEGER, param_type INTEGER, param_name TEXT, "
                    + "param_default_value TEXT, param_value_path_in_response TEXT, summery_param_order INTEGER, "
                    + "is_repetititve TEXT, param_value_display_type INTEGER, display_type_extra TEXT)",
            "mobile_app_tool_request_params (_id INTEGER PRIMARY KEY, mobile_app_tool_id INTEGER, "
                    + "param_name TEXT, param_text TEXT, field_spec_unique_id TEXT)",
            "mobile_app_tool_response_pram_summary (_id INTEGER PRIMARY KEY, "
                    + "mobile_app_tool_id INTEGER, param_type INTEGER, param_name TEXT, "
                    + "param_default_value TEXT, param_value_path_in_response TEXT, summery_param_order INTEGER, "
                    + "is_repetititve TEXT, param_value_path_in_filtered_response TEXT, "
                    + "param_value_display_type INTEGER, display_type_extra TEXT)",
            "mobile_app_tools (_id INTEGER PRIMARY KEY, tool_name TEXT, tool_description TEXT, "
                    + "tool_type INTEGER, tool_url TEXT, tool_url_method_type TEXT, response_sample_data TEXT, "
                    + "internal_api TEXT, form_spec_unique_id TEXT, action_button_text TEXT, created_time TEXT, "
                    + "success_response_key_path TEXT, success_response_value TEXT, "
                    + "error_message_response_key TEXT, deleted TEXT, response_summary_screen_type INTEGER, "
                    + "request_url TEXT)",
            "mobile_report_configurations (_id INTEGER PRIMARY KEY, id INTEGER, company_id INTEGER, "
                    + "form_unique_id TEXT, date_field_unique_id TEXT, work_hours_field_spec_unique_id TEXT, "
                    + "REST_HOURS_FIELD_SPEC_UNIQUE_ID TEXT)",
            "month_plan_day_wise_details (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "month_plan_id INTEGER, month_plan_client_id INTEGER, date TEXT, type INTEGER, "
                    + "route_plan_id INTEGER, emp_id INTEGER, objective TEXT, modified_time TEXT)",
            "month_plans (_id INTEGER PRIMARY KEY, remote_id INTEGER, company_id INTEGER, "
                    + "assign_to INTEGER, emp_id INTEGER, month_and_year TEXT, dirty TEXT, status INTEGER, "
                    + "deleted TEXT, created_time TEXT, modified_time TEXT, created_by INTEGER, "
                    + "modified_by INTEGER)",
            "mqtt_messages (_id INTEGER PRIMARY KEY, type INTEGER, source TEXT, destination TEXT, "
                    + "payload TEXT, qos INTEGER, retained INTEGER, duplicate INTEGER, mtimeStamp INTEGER, "
                    + "status INTEGER, dirty TEXT, senderkey INTEGER, mime_type TEXT, local_media_path TEXT, "
                    + "transfer_percentage INTEGER, file_size INTEGER, acknoledge_needed TEXT, source_name TEXT, "
                    + "destination_name TEXT, is_group_msg TEXT, ack_key INTEGER, read TEXT, "
                    + "created_time INTEGER, outgoing TEXT, deleted TEXT, media_download_failure_count INTEGER)",
            "my_marked_locations (_id INTEGER PRIMARY KEY, remote_id INTEGER, loction_id INTEGER, "
                    + "location_created_time TEXT, location_modified_time TEXT, dirty TEXT)",
            "named_locations (_id INTEGER PRIMARY KEY, remote_id INTEGER, name TEXT, latitude REAL, "
                    + "longitude REAL, is_local TEXT, dirty TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT, partial TEXT)",
            "neighboring_cell_infos (_id INTEGER PRIMARY KEY, cell_id INTEGER, cell_lac INTEGER, "
                    + "cell_psc INTEGER, cell_rssi INTEGER, cell_mcc INTEGER, cell_mnc INTEGER, "
                    + "location_id INTEGER)",
            "network_status (_id INTEGER PRIMARY KEY, remote_id INTEGER, start_time TEXT, "
                    + "end_time TEXT, finalized INTEGER)",
            "notes (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_job_id INTEGER, "
                    + "note_type INTEGER, note TEXT, media_id INTEGER, mime_type TEXT, local_media_path TEXT, "
                    + "file_size INTEGER, download_requested TEXT, transfer_percentage INTEGER, "
                    + "upload_requested TEXT, temporary TEXT, dirty TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT, remote_job_id INTEGER, former_job_id INTEGER, "
                    + "file_edit_finalized TEXT, upload_priority INTEGER, media_download_failure_count INTEGER)",
            "offline_list_update_configurations (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, "
                    + "list_field_spec_unique_id TEXT, source_list_field_spec_id INTEGER, "
                    + "target_field_unique_id TEXT, expression INTEGER, list_field_in_section INTEGER, "
                    + "company_id INTEGER, stock_update_type INTEGER)",
            "page_specs (_id INTEGER PRIMARY KEY, form_spec_id INTEGER, page_id INTEGER, title TEXT, "
                    + "display_order INTEGER)",
            "print_logs (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_form_id INTEGER, "
                    + "printer_mac_address TEXT, printer_error_code TEXT, print_status INTEGER, "
                    + "created_time TEXT, created_by INTEGER)",
            "promotion_and_discount_entity_spec_details (_id INTEGER PRIMARY KEY, id INTEGER, "
                    + "remote_id INTEGER, company_id INTEGER, title TEXT, entity_type INTEGER, "
                    + "promotion_and_discount_entity_spec_id INTEGER, "
                    + "promotion_and_discount_entity_spec_type INTEGER, "
                    + "promotion_and_discount_entity_field_spec_id TEXT, "
                    + "promotion_and_discount_entity_field_spec_type INTEGER, created_by INTEGER, "
                    + "modified_by INTEGER, created_time TEXT, modified_time TEXT, deleted TEXT)",
            "promotions_and_discounts_form_spec_details (_id INTEGER PRIMARY KEY, id INTEGER, "
                    + "promotion_and_discount_form_spec_detail_id INTEGER, company_id INTEGER, title TEXT, "
                    + "promotion_and_discount_form_spec_unique_id TEXT, "
                    + "promotion_and_discount_form_spec_type INTEGER, created_by INTEGER, modified_by INTEGER, "
                    + "created_time TEXT, modified_time TEXT, deleted TEXT)",
            "promotions_and_discounts_formSpec_mapping_details (_id INTEGER PRIMARY KEY, "
                    + "promotion_and_discount_form_spec_detail_id INTEGER, "
                    + "promotion_and_discount_form_field_spec_type INTEGER, "
                    + "promotion_and_discount_form_field_spec_id TEXT, company_id INTEGER, deleted TEXT, "
                    + "id INTEGER)",
            "quick_link_visibility_on_activity (_id INTEGER PRIMARY KEY, id INTEGER, "
                    + "activity_type INTEGER, quick_link_id INTEGER, app_id INTEGER, visible INTEGER, "
                    + "visible_order INTEGER)",
            "quick_links_compressed_medias (_id INTEGER PRIMARY KEY, "
                    + "quick_links_compressed_media_id INTEGER, media_id INTEGER, app_id INTEGER, "
                    + "quick_link_id TEXT, company_id INTEGER, image_height TEXT, image_width TEXT, "
                    + "image_checksum TEXT, created_by INTEGER, modified_by INTEGER, created_time TEXT, "
                    + "modified_time TEXT, file_size INTEGER, mime_type TEXT, local_media_path TEXT, "
                    + "download_requested TEXT, transfer_percentage INTEGER, "
                    + "media_download_failure_count INTEGER)",
            "quick_links_configuration_parameters (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "quick_link_id INTEGER, parameter_name TEXT, field_datatype INTEGER, field_type INTEGER, "
                    + "field_spec_unique_id TEXT, required TEXT, deleted TEXT, send_external_values TEXT, "
                    + "manual TEXT, manual_value TEXT)",
            "quick_links_configurations (_id INTEGER PRIMARY KEY, quick_link_id INTEGER, "
                    + "company_id INTEGER, app_id INTEGER, quick_link_name TEXT, quick_link_url TEXT, "
                    + "media_id INTEGER, method INTEGER, request_body_type INTEGER, source_type INTEGER, "
                    + "source_id TEXT, deleted TEXT, created_by INTEGER, modified_by INTEGER, created_time TEXT, "
                    + "modified_time TEXT, allow_global_parameters TEXT, customer_parameter_value INTEGER, "
                    + "visibility_in_form_approvals TEXT, filled_by_as_param TEXT, source_unique_id TEXT)",
            "reference_form_instance_submission (reference_form_instance_submission_id INTEGER, "
                    + "form_submission_instance_status_id INTEGER, reference_form_id INTEGER, created_time TEXT, "
                    + "client_created_time TEXT, client_code TEXT, client_side_id INTEGER PRIMARY KEY)",
            "rich_text_form_fields (local_id INTEGER PRIMARY KEY, rich_text_value_id INTEGER, "
                    + "form_spec_id INTEGER, field_spec_id INTEGER, form_id INTEGER, local_form_id INTEGER, "
                    + "value TEXT)",
            "rich_text_form_section_fields (local_id INTEGER PRIMARY KEY, "
                    + "rich_text_section_field_id INTEGER, form_spec_id INTEGER, section_spec_id INTEGER, "
                    + "section_field_spec_id INTEGER, section_instance_id INTEGER, form_id INTEGER, "
                    + "local_form_id INTEGER, value TEXT)",
            "route_plans (_id INTEGER PRIMARY KEY, name TEXT, customers TEXT, deleted TEXT, "
                    + "duration INTEGER, min_customers_to_complete INTEGER, created_time TEXT, "
                    + "modified_time TEXT)",
            "section_field_specs (_id INTEGER PRIMARY KEY, form_spec_id INTEGER, label TEXT, "
                    + "type INTEGER, identifier TEXT, required TEXT, display_order INTEGER, type_extra TEXT, "
                    + "selector TEXT, computed TEXT, formula TEXT, section_spec_id INTEGER, unique_id TEXT, "
                    + "barcode TEXT, visible TEXT, editable TEXT, min_value TEXT, max_value TEXT, "
                    + "default_field TEXT, initial_form_section_field_spec_id INTEGER, "
                    + "skeleton_form_section_field_spec_id INTEGER, remote_field TEXT, "
                    + "field_type_extra_form TEXT, media_pick_from_gallery TEXT, "
                    + "location_pick_condition INTEGER, validation_expr TEXT, validation_error_msg TEXT, "
                    + "image_size_enabled TEXT, image_size INTEGER, radioButton_condition INTEGER, "
                    + "radioButton_default_value TEXT, enable_spinner_condition INTEGER, "
                    + "server_modification_time TEXT, textfield_multiline_value TEXT, decimal_value_limit TEXT, "
                    + "values_filter INTEGER, update_form_as_processed TEXT, restrict_to_caps TEXT, "
                    + "otp_validity_seconds TEXT, otp_length TEXT, read_only TEXT, pick_different_customer TEXT, "
                    + "custom_entity_type_extra TEXT, simple_search TEXT, pick_emps_from_groupids TEXT, "
                    + "field_label_fontId INTEGER, field_value_fontId INTEGER, guid_field TEXT, "
                    + "read_data_from_bluetooth_weight TEXT, is_function_field TEXT, function_name TEXT, "
                    + "restrict_data_from_mobile TEXT, group_identifier TEXT)",
            "section_field_value_specs (_id INTEGER PRIMARY KEY, field_spec_id INTEGER, value TEXT)",
            "section_fields (_id INTEGER PRIMARY KEY, form_spec_id INTEGER, field_spec_id INTEGER, "
                    + "local_form_id INTEGER, section_spec_id INTEGER, section_instance_id INTEGER, "
                    + "local_value TEXT, remote_value TEXT, field_spec_unique_id TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT, remote_form_id INTEGER, type INTEGER, display_value TEXT, "
                    + "label TEXT, display_order INTEGER, computed INTEGER, formula TEXT)",
            "section_files (_id INTEGER PRIMARY KEY, local_form_id INTEGER, remote_form_id INTEGER, "
                    + "field_spec_id INTEGER, field_spec_unique_id TEXT, media_id INTEGER, "
                    + "local_media_path TEXT, mime_type INTEGER, file_size INTEGER, file_name TEXT, "
                    + "thumbnail_path TEXT, download_requested TEXT, transfer_percentage INTEGER, "
                    + "upload_requested TEXT, static_field TEXT, status INTEGER, local_creation_time TEXT, "
                    + "local_modification_time TEXT, section_instance_id INTEGER, file_edit_finalized TEXT, "
                    + "remote_id INTEGER, download_progress TEXT, upload_priority INTEGER, "
                    + "media_download_failure_count INTEGER, media_download_section_url TEXT, dirty TEXT, "
                    + "deleted TEXT, temporary TEXT)",
            "section_specs (_id INTEGER PRIMARY KEY, title TEXT, form_spec_id INTEGER, "
                    + "min_entries INTEGER, max_entries INTEGER, display_order INTEGER, page_id INTEGER, "
                    + "initial_form_section_spec_id INTEGER, skeleton_form_section_spec_id INTEGER, "
                    + "instance_numbering TEXT, auto_create_section_instance TEXT, "
                    + "auto_create_field_type_extra TEXT, section_orientation_horizontal TEXT, "
                    + "group_by_categories TEXT, manual_selection TEXT, visible INTEGER, "
                    + "server_modification_time TEXT, selection_type_in_device INTEGER, "
                    + "section_spec_unique_id TEXT)",
            "settings (_id INTEGER PRIMARY KEY, value TEXT, key TEXT)",
            "sign_in_modules (_id INTEGER PRIMARY KEY, module_id INTEGER, is_enabled TEXT, "
                    + "app_id INTEGER, created_time TEXT, modified_time TEXT, spec_unique_ids TEXT)",
            "sim_card_change_messages (_id INTEGER PRIMARY KEY, receiver_number INTEGER, "
                    + "message_body TEXT, status INTEGER)",
            "special_working_days (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, date TEXT)",
            "special_working_hours (_id INTEGER PRIMARY KEY, special_working_day_id INTEGER, "
                    + "title TEXT, start_time TEXT, end_time TEXT)",
            "start_work_stop_work_locations (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "start_work_time TEXT, start_work_loction_id INTEGER, start_work_reason_id INTEGER, "
                    + "start_work_reason TEXT, stop_work_time TEXT, stop_work_location_id INTEGER, "
                    + "location_created_time TEXT, location_modified_time TEXT, server_creation_time TEXT, "
                    + "dirty TEXT, server_modified_time TEXT, auto_start_work INTEGER, auto_stop_work INTEGER, "
                    + "start_work_media_id INTEGER, local_media_path TEXT, sign_in_form_id INTEGER, "
                    + "sign_out_form_id INTEGER)",
            "stock_filters (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, form_spec_id INTEGER, "
                    + "stock_field_unique_id TEXT, source_stock_list_field_spec_id INTEGER, "
                    + "target_field_unique_id TEXT, condition INTEGER, stock_field_in_section INTEGER, "
                    + "stock_form_enabled INTEGER)",
            "sync_failed_details (_id INTEGER PRIMARY KEY, module_id INTEGER, "
                    + "sync_failed_count INTEGER, first_sync_failed_time TEXT, latest_sync_failed_time TEXT, "
                    + "error_code TEXT)",
            "sync_request_response_details (_id INTEGER PRIMARY KEY, req_time TEXT, "
                    + "last_sync_time TEXT)",
            "tags (_id INTEGER PRIMARY KEY, tag_name TEXT, comapny_id INTEGER, is_list_item TEXT, "
                    + "entity_spec_id INTEGER, entity_id INTEGER, selected_tag TEXT)",
            "territories (_id INTEGER PRIMARY KEY, name TEXT, radius INTEGER, latitude REAL, "
                    + "longitude REAL, created_by INTEGER, created_time TEXT, modified_time TEXT, deleted TEXT, "
                    + "type INTEGER, coordinates TEXT, checked TEXT)",
            "tool_history (_id INTEGER PRIMARY KEY, tool_history_id INTEGER, "
                    + "mobile_app_tool_id INTEGER, work_spec_id INTEGER, work_id INTEGER, "
                    + "client_side_id INTEGER, request TEXT, response TEXT, client_request_time TEXT, "
                    + "client_response_time TEXT, server_created_time TEXT, server_modified_time TEXT, "
                    + "dirty TEXT, application_id INTEGER, process_tool INTEGER, created_by INTEGER)",
            "tools_notification_logs (_id INTEGER PRIMARY KEY, remote_id INTEGER, work_id INTEGER, "
                    + "application_id INTEGER, mobile_app_tool_id INTEGER, status TEXT, local_created_time TEXT, "
                    + "read TEXT, notification_type INTEGER, message TEXT, modified_time TEXT)",
            "travel_history_locations (_id INTEGER PRIMARY KEY, purpose INTEGER, "
                    + "location_finalized TEXT, gps_on TEXT, gps_finalized TEXT, gps_cached TEXT, "
                    + "gps_fix_time TEXT, gps_accuracy REAL, gps_latitude REAL, gps_longitude REAL, "
                    + "gps_altitude REAL, gps_speed REAL, gps_bearing REAL, network_on TEXT, "
                    + "network_finalized TEXT, network_cached TEXT, network_fix_time TEXT, "
                    + "network_accuracy REAL, network_latitude REAL, network_longitude REAL, cell_id INTEGER, "
                    + "cell_lac INTEGER, cell_psc INTEGER, cell_mcc INTEGER, cell_mnc INTEGER, "
                    + "signal_strength INTEGER, battery_level INTEGER, connected TEXT, wifi_connected TEXT, "
                    + "for_id INTEGER, dirty TEXT, sms_process_state TEXT, local_creation_time TEXT, "
                    + "local_modification_time TEXT, fresh_fix TEXT, remote_location_id INTEGER, "
                    + "reason_for_tracking INTEGER, fused_on TEXT, fused_finalized TEXT, fused_cached TEXT, "
                    + "fused_fix_time TEXT, fused_accuracy REAL, fused_latitude REAL, fused_longitude REAL, "
                    + "fused_altitude REAL, fused_speed REAL, fused_bearing REAL, enhanced TEXT, emp_id INTEGER, "
                    + "address TEXT, reason_for_start_work INTEGER, airplane_mode INTEGER, "
                    + "emp_location_provider INTEGER, mockLocation TEXT, track_type INTEGER, location_off TEXT, "
                    + "connectivity_status INTEGER, device_status TEXT, network_type INTEGER, valid TEXT, "
                    + "marked TEXT, device_info TEXT, employee_sign_in_reason TEXT)",
            "type_state_mappings (_id INTEGER PRIMARY KEY, type_id INTEGER, state_id INTEGER, "
                    + "default_state TEXT, start_state TEXT, end_state TEXT, display_order INTEGER, deleted TEXT)",
            "user_defined_customer_fields_configurations (_id INTEGER PRIMARY KEY, "
                    + "form_spec_unique_id TEXT, field_spec_unique_id TEXT, form_spec_id INTEGER, "
                    + "field_spec_id INTEGER, validate_order INTEGER, "
                    + "visibility_on_check_in_summary_field INTEGER)",
            "visibility_criterias (_id INTEGER PRIMARY KEY, value TEXT, remote_id INTEGER, "
                    + "field_type INTEGER, condition INTEGER, form_spec_id INTEGER, field_spec_id INTEGER, "
                    + "target_field_expression TEXT, field_data_type INTEGER, value_ids TEXT, "
                    + "visibility_type INTEGER, conjunction INTEGER, ignore_hidden_fields TEXT)",
            "work_action_assignments (_id INTEGER PRIMARY KEY, assignment_id INTEGER, work_id INTEGER, "
                    + "work_action_spec_id INTEGER, work_spec_id INTEGER, emp_id INTEGER, created_by INTEGER, "
                    + "modified_by INTEGER, created_time TEXT, modified_time TEXT, local_created_time TEXT, "
                    + "local_modified_time TEXT, deleted TEXT, dirty TEXT, rejected TEXT, rejected_time TEXT, "
                    + "rejected_by INTEGER, rejected_form_id INTEGER, completed TEXT)",
            "work_action_employees_map (_id INTEGER PRIMARY KEY, key TEXT, value TEXT)",
            "work_action_group_specs (_id INTEGER PRIMARY KEY, group_name TEXT, work_spec_id INTEGER, "
                    + "created_time TEXT, modified_time TEXT, deleted TEXT, display_order INTEGER)",
            "work_action_invitations (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "local_work_id INTEGER, work_action_spec_id INTEGER, accepted TEXT, rejected TEXT, "
                    + "invitation_event_time TEXT, created_by INTEGER, active TEXT, emp_id INTEGER, "
                    + "created_time TEXT, modified_time TEXT, dirty TEXT)",
            "work_action_role_mappings (_id INTEGER PRIMARY KEY, work_spec_id INTEGER, "
                    + "action_spec_id INTEGER, rank TEXT)",
            "work_action_spec_end_conditions (_id INTEGER PRIMARY KEY, work_action_spec_id INTEGER, "
                    + "work_spec_id INTEGER, target_field_expression TEXT, value TEXT, field_data_type INTEGER, "
                    + "condition INTEGER, conjunction INTEGER, created_time TEXT, modified_time TEXT, "
                    + "is_section_field INTEGER)",
            "work_action_spec_visibility_conditions (_id INTEGER PRIMARY KEY, "
                    + "work_action_spec_id INTEGER, work_spec_id INTEGER, field_type INTEGER, "
                    + "target_field_expression TEXT, value_ids TEXT, value TEXT, field_data_type INTEGER, "
                    + "condition INTEGER, visibility_type INTEGER, conjunction INTEGER, created_time TEXT, "
                    + "modified_time TEXT, oprator2 INTEGER, value2 INTEGER, error_message TEXT, "
                    + "advanced_date_criteria INTEGER, conditional_work_action_spec_id INTEGER, "
                    + "work_process_sub_task_spec_id INTEGER, condition_group_id TEXT, "
                    + "field_condition_source_action_spec_id INTEGER, consider_draft_form TEXT, all_history TEXT)",
            "work_action_specs (_id INTEGER PRIMARY KEY, work_spec_id INTEGER, name TEXT, "
                    + "description TEXT, form_spec_unique_id TEXT, deleted TEXT, created_by INTEGER, "
                    + "modified_by INTEGER, start_state TEXT, end_state TEXT, form_reuse INTEGER, "
                    + "emp_group_ids TEXT, action_assignment_enabled TEXT, manual TEXT, "
                    + "allocation_method INTEGER, action_assign_to_immediate_manager TEXT, "
                    + "override_auto_allocation TEXT, action_spec_id_of_manager INTEGER, "
                    + "assign_to_previous_action_employee TEXT, previous_action_employee_action_spec_id INTEGER, "
                    + "can_reassign_action TEXT, work_action_edit_permission TEXT, work_flow_applicable TEXT, "
                    + "server_modification_time TEXT, assign_to_work_field_emp TEXT, "
                    + "assign_to_work_field_emp_expression TEXT, send_invitation_only_when_actionable TEXT, "
                    + "restrict_action_repetition TEXT, is_system_action TEXT, no_drafts TEXT, "
                    + "mandatory_work_spec_tool_config_ids TEXT, exempted_action_spec_ids_for_no_draft TEXT, "
                    + "work_action_group_id INTEGER, display_order INTEGER, enableOnlineApiForm TEXT, "
                    + "work_action_actionable_type INTEGER, capture_location TEXT)",
            "work_action_visibility_assignments (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "work_spec_id INTEGER, work_action_spec_id INTEGER, work_id INTEGER, "
                    + "work_local_id INTEGER, deleted TEXT, emp_id INTEGER, created_by INTEGER, "
                    + "modified_by INTEGER, created_time TEXT, modified_time TEXT, company_id INTEGER, "
                    + "server_created_time TEXT, server_modified_time TEXT, dirty TEXT)",
            "work_action_visibility_configuration (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "company_id INTEGER, work_spec_id INTEGER, work_action_spec_id INTEGER, action_name TEXT, "
                    + "work_field_emp_expression TEXT, created_by INTEGER, created_time TEXT, "
                    + "modified_by INTEGER, modified_time TEXT, mobile TEXT, web TEXT)",
            "work_action_visibility_specs (_id INTEGER PRIMARY KEY, work_spec_id INTEGER, "
                    + "work_action_spec_id INTEGER, other_action_spec_id INTEGER, created_by INTEGER, "
                    + "modified_by INTEGER)",
            "work_assignment_criteria_conditions (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "field_spec_uniqueId TEXT, work_unassignment_criteria_id INTEGER, field_expression TEXT, "
                    + "section TEXT, field_datatype INTEGER, condition INTEGER, conditionValue TEXT, "
                    + "action_count INTEGER, criteria_type INTEGER)",
            "work_attachment_specs (_id INTEGER PRIMARY KEY, work_spec_id INTEGER, "
                    + "form_spec_unique_id TEXT)",
            "work_attachments_form_mappings (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "local_work_id INTEGER, local_form_id INTEGER, dirty TEXT, local_creation_time TEXT, "
                    + "follow_up_work TEXT, copied_for_tool TEXT, auto_create_work_form_configuation_id INTEGER)",
            "work_check_in_check_out_locations (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "work_check_in_location_id INTEGER, work_check_in_location_time TEXT, "
                    + "work_check_in_reason_id INTEGER, work_check_in_reason TEXT, "
                    + "work_check_out_location_id INTEGER, work_check_out_location_time TEXT, "
                    + "local_created_time TEXT, local_modified_time TEXT, server_creation_time TEXT, "
                    + "server_modified_time TEXT, work_id INTEGER, dirty TEXT, emp_id INTEGER, "
                    + "forced_work_check_in_check_out TEXT, work_check_in_lat REAL, work_check_in_long REAL, "
                    + "work_check_out_lat REAL, work_check_out_long REAL, check_out_reason_id INTEGER, "
                    + "check_out_reason TEXT, check_out_before_min_time INTEGER, auto_check_out TEXT, "
                    + "work_check_in_form_id INTEGER)",
            "work_external_action_spec_conditions (_id INTEGER PRIMARY KEY, action_spec_id INTEGER, "
                    + "work_spec_id INTEGER, can_perform_action_by_customer TEXT, expiry_time_limit INTEGER, "
                    + "can_regenerate_new_link TEXT, created_by INTEGER, modified_by INTEGER, created_time TEXT, "
                    + "modified_time TEXT, company_id INTEGER)",
            "work_fields_unique_configurations (_id INTEGER PRIMARY KEY, work_spec_id INTEGER, "
                    + "field_unique_id TEXT, unique_check_enabled TEXT, modifiedBY INTEGER, "
                    + "remote_modification_time TEXT)",
            "work_flow_entity_mappings (_id INTEGER PRIMARY KEY, work_flow_id INTEGER, "
                    + "mapping_entity_id TEXT, entity_type INTEGER, checked TEXT, remote_id INTEGER, "
                    + "default_workflow INTEGER)",
            "work_flow_histories (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_form_id INTEGER, "
                    + "status INTEGER, status_message TEXT, submitter_id INTEGER, submitter_name TEXT, "
                    + "approver_name TEXT, approved_on TEXT, employee_id INTEGER, employee_remote_id INTEGER, "
                    + "remarks TEXT, submitted_on TEXT, remote_form_id INTEGER)",
            "work_flow_specs (_id INTEGER PRIMARY KEY, name TEXT, form_spec_id INTEGER, "
                    + "can_approve TEXT, can_edit_approval_form TEXT, deleted TEXT, multi_instance TEXT)",
            "work_flow_stage (_id INTEGER PRIMARY KEY, work_flow_id INTEGER, stage_name TEXT, "
                    + "deleted TEXT)",
            "work_flow_status (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_form_id INTEGER, "
                    + "work_flow_id INTEGER, stage_id INTEGER, status INTEGER, remarks TEXT, created_by INTEGER, "
                    + "created_by_name TEXT, created_time TEXT, temporary TEXT, dirty TEXT, "
                    + "local_creation_time TEXT, local_modification_time TEXT, remote_form_id INTEGER, "
                    + "stage_name TEXT, status_message TEXT, approver_id INTEGER, approver_type INTEGER, "
                    + "approver_group_id INTEGER, stage_rank INTEGER, reviewer_id INTEGER, "
                    + "actions_allowed INTEGER, work_action_performed TEXT, is_in_group TEXT, can_approve TEXT, "
                    + "stage_type INTEGER, next_stage_id INTEGER)",
            "work_form_auto_fill_field_mapping_specs (_id INTEGER PRIMARY KEY, "
                    + "form_auto_fill_id INTEGER, work_field_spec_unique_id TEXT, "
                    + "form_field_spec_unique_id TEXT, field_type INTEGER, ediatble INTEGER, "
                    + "source_type INTEGER, source_spec_unique_id TEXT, source_spec_id INTEGER, allow_null TEXT)",
            "work_form_auto_fill_specs (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, "
                    + "enable TEXT, action_spec_id INTEGER, section_auto_fill TEXT, deleted TEXT)",
            "work_next_action_spec_conditions (_id INTEGER PRIMARY KEY, action_spec_id INTEGER, "
                    + "next_action_spec_id INTEGER, field_type INTEGER, target_field_expression TEXT, "
                    + "value TEXT, field_data_type INTEGER, condition INTEGER, conjunction INTEGER, "
                    + "work_spec_id INTEGER, work_or_action_field INTEGER)",
            "work_next_action_specs (_id INTEGER PRIMARY KEY, action_id INTEGER, "
                    + "next_action_id INTEGER, deleted TEXT, rule_name TEXT, repetition_type INTEGER)",
            "work_next_work_specs (_id INTEGER PRIMARY KEY, action_id INTEGER, "
                    + "next_work_spec_id INTEGER, deleted TEXT)",
            "work_reassignment_conditions (_id INTEGER PRIMARY KEY, work_spec_id INTEGER, "
                    + "action_spec_id INTEGER, enble_work_reassignment TEXT, reassign_form_field_unique_id TEXT, "
                    + "condition_rule INTEGER, conjuction TEXT, target_field_expression TEXT, value TEXT, "
                    + "field_data_type INTEGER, condition INTEGER)",
            "work_reassignment_group_ids (_id INTEGER PRIMARY KEY, key TEXT, value TEXT)",
            "work_sharing_mappings (_id INTEGER PRIMARY KEY, remote_work_id INTEGER, "
                    + "remote_employee_id INTEGER)",
            "work_spec_customer_call_apis (_id INTEGER PRIMARY KEY, work_spec_id INTEGER, "
                    + "service_api TEXT, remote_url_id INTEGER, phoneNum_fieldSpec_UniqueId TEXT)",
            "work_spec_field_labels (_id INTEGER PRIMARY KEY, item_id TEXT, label_name TEXT, "
                    + "custom_label_name TEXT, display_order INTEGER, item_type INTEGER, visibility TEXT, "
                    + "work_spec_id INTEGER, created_by INTEGER, modified_by INTEGER, created_time TEXT, "
                    + "modified_time TEXT)",
            "work_spec_form_spec_follow_ups (_id INTEGER PRIMARY KEY, form_spec_unique_id TEXT, "
                    + "work_form_spec_unique_id TEXT, date_field_spec_unique_id TEXT, enable TEXT)",
            "work_spec_permission_group_ids (_id INTEGER PRIMARY KEY, permission_id INTEGER, "
                    + "group_id INTEGER)",
            "work_spec_permissions (_id INTEGER PRIMARY KEY, permission_id INTEGER, "
                    + "work_spec_id INTEGER, permission_type INTEGER, enable TEXT)",
            "work_spec_tool_autocopy_configurations (_id INTEGER PRIMARY KEY, "
                    + "work_spec_tool_autocopy_config_id INTEGER, work_spec_tool_config_id INTEGER, "
                    + "action_spec_id INTEGER, source_field_spec_unique_id TEXT, "
                    + "target_field_spec_unique_id TEXT, value_type INTEGER)",
            "work_spec_tool_configurations (_id INTEGER PRIMARY KEY, work_spec_tool_config_id INTEGER, "
                    + "work_spec_id INTEGER, mobile_app_tool_id INTEGER, work_spec_tool_group_id INTEGER, "
                    + "display_order INTEGER, created_time TEXT, modified_time TEXT, async TEXT, deleted TEXT, "
                    + "allow_reinitiate_on_success TEXT, mandatory TEXT, media_id INTEGER, "
                    + "local_media_path TEXT, download_initiated TEXT)",
            "work_spec_tool_groups (_id INTEGER PRIMARY KEY, work_spec_tool_group_id INTEGER, "
                    + "group_name TEXT, work_spec_id INTEGER, display_order INTEGER, created_time TEXT, "
                    + "modified_time TEXT)",
            "work_spec_tool_request_param_conditions (_id INTEGER PRIMARY KEY, condition_id INTEGER, "
                    + "work_spec_tool_config_id INTEGER, work_spec_tool_request_param_id INTEGER, "
                    + "condition_field_spec_unique_id TEXT, condition_field_value TEXT, condition INTEGER, "
                    + "is_section_field TEXT)",
            "work_spec_tool_request_params (_id INTEGER PRIMARY KEY, work_spec_tool_config_id INTEGER, "
                    + "action_spec_id INTEGER, field_spec_unique_id TEXT, source_field_type INTEGER, "
                    + "value_type INTEGER, required TEXT, error_message TEXT, condition_based TEXT, "
                    + "is_section_field TEXT)",
            "work_spec_tool_response_auto_copy_configuration (_id INTEGER PRIMARY KEY, "
                    + "work_spec_tool_response_auto_copy_configuration_id INTEGER, "
                    + "work_spec_tool_config_id INTEGER, mobile_app_tool_id INTEGER, response_key_path TEXT, "
                    + "action_spec_id INTEGER, field_spec_unique_id TEXT, is_section_field TEXT, "
                    + "destination_field_type INTEGER, compute_type INTEGER, response_value_type INTEGER, "
                    + "response_value_type_extra TEXT)",
            "work_spec_tool_visibility_conditions (_id INTEGER PRIMARY KEY, workSpecToolId INTEGER, "
                    + "workSpecId INTEGER, fieldConditionSourceActionSpecId INTEGER, fieldType TEXT, "
                    + "targetFieldExpression TEXT, valueIds TEXT, value TEXT, fieldDataType TEXT, "
                    + "condition INTEGER, visibilityType TEXT, conjunction TEXT, createdTime TEXT, "
                    + "modifiedTime TEXT, errorMessage TEXT)",
            "work_specs (_id INTEGER PRIMARY KEY, name TEXT, description TEXT, company_id INTEGER, "
                    + "form_spec_unique_id TEXT, deleted TEXT, created_by INTEGER, modified_by INTEGER, "
                    + "visible TEXT, layout_template TEXT, remove_blank_lines TEXT, "
                    + "capture_rejection_reasons TEXT, rejection_form_spec_unique_id TEXT, work_sharing TEXT, "
                    + "work_checkin_enabled TEXT, allowing_work_owner_to_perform_actions TEXT, "
                    + "enable_assign_actions TEXT, server_modification_time TEXT, can_reject_work TEXT, "
                    + "visible_only_manager_works TEXT, eligible_employeeids_work_sync TEXT, global_search TEXT, "
                    + "allowing_work_creator_to_perform_actions TEXT, delete_on_end_time_complete TEXT, "
                    + "clean_on_work_complete TEXT, can_modify_work_when_same_unique_key_exists TEXT, "
                    + "cleanUp_not_actionable_works TEXT, restrict_hierarchy_to_perform_actions TEXT, "
                    + "show_only_actionable TEXT, allow_work_creation_from_mobile TEXT, is_online_work TEXT, "
                    + "end_time_duration_enabled TEXT, end_time_duration INTEGER, "
                    + "enable_assignment_service TEXT, limit_for_work_assignMent_service INTEGER, "
                    + "max_works_for_acceptence INTEGER, work_checkin_form_enabled TEXT, "
                    + "work_checkin_form_spec_unique_id TEXT, mobile_view_for_action_display INTEGER, "
                    + "enable_work_clone TEXT, assignment_type INTEGER, work_action_flow_mandatory TEXT, "
                    + "work_tree_structure_enabled TEXT, autoComplete TEXT, autoCompleteFieldSpecUniqueId TEXT, "
                    + "notification_content TEXT, default_work_sort_filter INTEGER, capture_location TEXT, "
                    + "enable_webprint_on_mobile TEXT, can_reject_work_action_invitations TEXT)",
            "work_status_histories (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_work_id INTEGER, "
                    + "action_spec_id INTEGER, work_spec_id INTEGER, local_form_id INTEGER, completed TEXT, "
                    + "completion_time TEXT, dirty TEXT, temporary TEXT, created_by INTEGER, "
                    + "modified_by INTEGER, created_time TEXT, local_created_time TEXT, checkin_id INTEGER, "
                    + "force_perform_work TEXT, work_checkin_id INTEGER, invalidate_work_history TEXT, "
                    + "validity INTEGER, isDraft TEXT)",
            "work_statuses (_id INTEGER PRIMARY KEY, remote_id INTEGER, local_work_id INTEGER, "
                    + "local_form_id INTEGER, work_spec_id INTEGER, action_spec_id INTEGER, completed TEXT, "
                    + "completion_time TEXT, dirty TEXT, temporary TEXT, created_time TEXT, modified_time TEXT, "
                    + "local_created_time TEXT, local_modified_time TEXT, checkin_id INTEGER, "
                    + "force_perform_work TEXT)",
            "work_sub_task (_id INTEGER PRIMARY KEY, remote_id INTEGER, parent_work_spec_id INTEGER, "
                    + "active TEXT, sub_task_name TEXT, sub_task_desccription TEXT, sub_task_work_spec_id TEXT, "
                    + "created_by INTEGER, modified_by INTEGER, created_time TEXT, modified_time TEXT, "
                    + "deleted TEXT, allow_parent_work_id TEXT)",
            "work_sub_task_employee_permissions (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "parent_work_spec_id INTEGER, work_process_sub_task_spec_id INTEGER, "
                    + "work_emp_field_spec_unique_id TEXT, view_sub_task TEXT, add_sub_task TEXT, "
                    + "perform_mandate_sub_task TEXT, created_by INTEGER, modified_by INTEGER, "
                    + "created_time TEXT, modified_time TEXT, work_emp_field_spec_label TEXT, "
                    + "work_spec_title TEXT)",
            "work_to_form_filled_location_mappings (_id INTEGER PRIMARY KEY, local_work_id INTEGER, "
                    + "dest_location_field_spec_unique_id TEXT, source_location_field_spec_unique_id TEXT, "
                    + "dest_action_local_form_id INTEGER, local_created_time TEXT, "
                    + "local_source_work_history_id INTEGER)",
            "work_to_subTask_autoFill_configuration (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "parent_work_spec_id INTEGER, work_process_subTask_spec_id INTEGER, "
                    + "subtask_work_spec_id INTEGER, company_id INTEGER, "
                    + "copy_from_work_form_fieldSpecUniqueId TEXT, copy_to_work_form_fieldSpecUniqueId TEXT, "
                    + "pick_another TEXT, created_by INTEGER, created_time TEXT)",
            "work_unassignment_criterias (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "company_id INTEGER, form_spec_uniqueId TEXT, created_by INTEGER, modified_by INTEGER, "
                    + "created_time TEXT, modified_time TEXT, action_spec_id INTEGER, conjunction INTEGER, "
                    + "work_spec_id INTEGER)",
            "workflow_entity_visibility_conditions (_id INTEGER PRIMARY KEY, remote_id INTEGER, "
                    + "work_flow_entity_map_id INTEGER, is_section_field TEXT, target_field_expression TEXT, "
                    + "value_ids TEXT, value TEXT, field_datatype INTEGER, condition INTEGER, "
                    + "visibility_type INTEGER, conjunction INTEGER, form_spec_unique_id TEXT)",
            "working_hours (_id INTEGER PRIMARY KEY, day_of_week INTEGER, title TEXT, start_time TEXT, "
                    + "end_time TEXT)",
            "works (_id INTEGER PRIMARY KEY, remote_id INTEGER, work_spec_id INTEGER, "
                    + "local_form_id INTEGER, parent_local_work_id INTEGER, parent_action_id INTEGER, "
                    + "created_by INTEGER, modified_by INTEGER, created_time TEXT, modified_time TEXT, "
                    + "local_created_time TEXT, local_modified_time TEXT, temporary TEXT, dirty TEXT, "
                    + "tree_dirty TEXT, read TEXT, cached TEXT, distance TEXT, favorite TEXT, "
                    + "recurring_parent_id INTEGER, rejected TEXT, rejected_time TEXT, assigned_to INTEGER, "
                    + "is_invitation TEXT, invitation_state INTEGER, accepted INTEGER, "
                    + "previous_action_spec_id INTEGER, next_action_spec_ids TEXT, android_event_id INTEGER, "
                    + "invitation_event_time TEXT, deleted TEXT, rejected_by INTEGER, rejected_form_id INTEGER, "
                    + "work_sharing TEXT, work_sharing_emp_ids TEXT, can_reject_invitation TEXT, "
                    + "is_sub_task_work TEXT, sub_task_parent_work_id INTEGER, "
                    + "sub_task_parent_work_local_id INTEGER, work_process_sub_task_spec_id INTEGER, "
                    + "work_fields_unique_configuration_id TEXT, is_actionable TEXT, "
                    + "is_actionable_to_show_work_invitation TEXT, local_media_path TEXT, "
                    + "is_actionable_to_subordinates TEXT, is_work_relevant TEXT, "
                    + "is_work_relevant_to_subordinates TEXT, is_online_work TEXT, "
                    + "is_work_downloaded_from_online_search TEXT, is_assigned_work TEXT, "
                    + "un_assigned_work_priority_order INTEGER, application_number INTEGER, "
                    + "current_role INTEGER, abm_authority INTEGER, current_rank_updated_count INTEGER, "
                    + "visibility_type INTEGER, extension_pending TEXT, status_locked TEXT, on_hold TEXT, "
                    + "hold_requested TEXT)"
    };

    /** Creates every table, index and view of a new database, and fills the country list. */
    @Override
    public void onItemSelected(DatabaseWrapper db) {
        // Runs for a new database in a fixed order: tables first, then indexes on their columns,
        // then the views that read them, and the country rows last.
        for (String table : TABLES) {
            // IF NOT EXISTS stops an existing table from raising an error. An existing table is
            // left as it is and gets none of the column checks that onItemMoved makes.
            db.execSql("CREATE TABLE IF NOT EXISTS " + table);
        }
        // Each INDEXES entry is a complete statement that carries its own IF NOT EXISTS and runs
        // as written.
        for (String index : INDEXES) {
            db.execSql(index);
        }
        // createViews drops every view name before creating it, so this step also succeeds if some
        // of the views exist already.
        createViews(db);
        // The countries go in array order, one row per name; SQLite assigns _id and display_order
        // stays NULL. Existing rows are not checked, so this expects an empty countries table, and
        // a second run would store each country twice.
        for (String country : COUNTRIES) {
            // The name is bound as an argument, so names with an apostrophe such as "Côte
            // d'Ivoire" need no quoting.
            db.execSql("INSERT INTO countries (name) VALUES (?)", new Object[]{country});
        }
    }

    /**
     * Brings a database of an earlier version up to this one: the tables that are missing are
     * created, the columns that are missing are added, and the views are built again.
     */
    @Override
    public void onItemMoved(DatabaseWrapper db, int oldVersion, int newVersion) {
        // Compares each TABLES entry with the live table, so the same steps bring any older schema
        // up to date without per-version code. Columns are only added, never dropped or retyped,
        // and existing rows remain.
        for (String table : TABLES) {
            // The table name is the text before the first space: "countries (_id INTEGER PRIMARY
            // KEY, ...)" gives "countries". Every TABLES entry must keep that name, space,
            // parenthesis form.
            String name = table.substring(0, table.indexOf(' '));
            Set<String> existing = columnsOf(db, name);
            if (existing.isEmpty()) {
                // The table is missing, so it is created whole with every column. continue then
                // skips the column comparison, which has nothing left to add.
                db.execSql("CREATE TABLE " + table);
                continue;
            }
            // The column list is the text between the first '(' and the last ')'. For countries
            // this gives "_id INTEGER PRIMARY KEY, name TEXT, display_order INTEGER".
            String definition = table.substring(table.indexOf('(') + 1, table.lastIndexOf(')'));
            // Definitions are split on a comma followed by a space, so each TABLES entry must
            // separate its columns exactly that way. The countries example yields "_id INTEGER
            // PRIMARY KEY", "name TEXT" and "display_order INTEGER".
            for (String column : definition.split(", ")) {
                // The column name is the word before the first space, with single quotes removed
                // so that the quoted 'values' column of form_clean_up_rules compares as values.
                String columnName = column.substring(0, column.indexOf(' ')).replace("'", "");
                if (!existing.contains(columnName.toLowerCase()) && !column.contains("PRIMARY KEY")) {
                    // The definition is passed as written, so the new column gets its declared
                    // type. No default is given, so existing rows read NULL in it. For a countries
                    // table that lacks display_order, this runs ALTER TABLE countries ADD COLUMN
                    // display_order INTEGER.
                    db.execSql("ALTER TABLE " + name + " ADD COLUMN " + column);
                }
            }
        }
        // Adds the indexes an older database lacks, while IF NOT EXISTS leaves the existing ones
        // alone. This runs after the column step, so every indexed column is already present.
        for (String index : INDEXES) {
            db.execSql(index);
        }
        // The views are rebuilt last, once tables and columns are in place, so the new definitions
        // can name any column just added.
        createViews(db);
    }

    private static Set<String> columnsOf(DatabaseWrapper db, String table) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                // Lower-cased so that onItemMoved can compare these names with its own lower-cased
                // column names.
                columns.add(cursor.getString(1).toLowerCase());
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return columns;
    }

    /**
     * Drops every name in VIEW_NAMES, then runs every CREATE VIEW. Doing all the drops first means
     * no view is created while an older one of the same name exists, and an edited definition in
     * views() replaces the stored one on the next call.
     */
    private static void createViews(DatabaseWrapper db) {
        for (String view : VIEW_NAMES) {
            // IF EXISTS lets this run on a new database, where none of the views exists yet.
            db.execSql("DROP VIEW IF EXISTS " + view);
        }
        // views() builds its statements afresh on each call, so work_form_fields_view always
        // reflects the current getWorkFormFieldsSubquery(null, null).
        for (String view : views()) {
            db.execSql(view);
        }
    }
}
