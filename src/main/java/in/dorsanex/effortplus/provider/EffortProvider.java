package in.dorsanex.effortplus.provider;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.LocationManager;
import android.net.Uri;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseSchemaSetup;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.MobileAppToolAttachmentConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's content provider and the contract of its database: the column lists that the DAOs
 * and screens query with (in the order the model readers take them by index), the content URIs
 * of the lists that the screens load through loaders, and the permission sets and ids that the
 * callers share. The tables themselves are created by DatabaseSchemaSetup.
 */
public class EffortProvider extends ContentProvider {

    public static final String AUTHORITY = "in.dorsanex.effortplus.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /** The settings of this app's database, and of the secondary install when one is present. */
    public static final Uri primaryUri = Uri.withAppendedPath(AUTHORITY_URI, "settings");
    public static final Uri secondaryUri = Uri.parse("content://" + AUTHORITY + ".secondary/settings");

    public static final String FINE_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String COARSE_LOCATION_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /** Tracks are sent only with location access, which the app asks for (it never asks to send SMS). */
    public static final String PERMISSION = FINE_LOCATION_PERMISSION;
    public static final String CAPTURE_ACCESS = Manifest.permission.RECORD_AUDIO;
    /** Location providers whose state the form location service checks. */
    public static final String NETWORK_SETTING = LocationManager.NETWORK_PROVIDER;
    public static final String GPS_SETTING = LocationManager.GPS_PROVIDER;
    /** The module that work invitations belong to. */
    public static final String WORKS_MODULE = "works";

    public static final String[] LOCATION_PERMISSIONS = {
            FINE_LOCATION_PERMISSION, COARSE_LOCATION_PERMISSION
    };
    /** Work tracking runs only with location access. */
    public static final String[] WORK_TRACKING_FEATURE = LOCATION_PERMISSIONS;
    public static final String[] REQUIRED_PERMISSIONS = {
            FINE_LOCATION_PERMISSION, COARSE_LOCATION_PERMISSION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /** From Android 10, while location is not granted, background location is asked with it. */
    public static final String[] REQUIRED_PERMISSIONS_Q = {
            FINE_LOCATION_PERMISSION, COARSE_LOCATION_PERMISSION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] EXTRA_PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS
    };
    public static final String[] EXTRA_PERMISSIONS_BACKGROUND = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    public static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /** Check-in with a selfie. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, FINE_LOCATION_PERMISSION, COARSE_LOCATION_PERMISSION
    };
    public static final String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
    public static final String[] CONTACT_PERMISSIONS = CONTACTS_PERMISSIONS;
    /** Scanning a document. */
    public static final String[] requiredPermissions = CAMERA_PERMISSIONS;

    /**
     * The columns prefixed with the table name; when index is not -1 the column there is
     * replaced by the given one.
     */
    private static String[] qualify(String table, String[] columns, int index, String replacement) {
        String[] qualified = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            qualified[i] = i == index ? replacement : table + "." + columns[i];
        }
        return qualified;
    }

    /** Columns of activity_specs, in the order its readers take them by index. */
    public static final class ActivitySpecColumns {
        public static final String[] PROJECTION = {
                "_id", "name", "form_spec_id", "deleted", "customer_type_ids", "visible",
                "form_spec_unique_id", "mapped_to_employee_group", "visible_to_employee_group",
                "mandatory_customer_type_ids"
        };
    }

    /** Columns of articles, in the order its readers take them by index. */
    public static final class Articles {
        public static final String[] ALL_COLUMNS = {
                "_id", "title", "description", "media_id", "mime_type", "local_media_path",
                "download_requested", "transfer_percentage", "file_size", "created_by_name",
                "modified_by_name", "remote_creation_time", "remote_modification_time",
                "got_via_search", "file_type", "parent_path", "parent_id", "is_secured", "deleted",
                "local_creation_time", "local_modification_time"
        };
    }

    /** Columns of assigned_routes, in the order its readers take them by index. */
    public static final class AssignedRouteColumns {
        public static final String[] projection = {
                "_id", "remote_id", "route_plan_id", "route_name", "duration",
                "min_customers_to_complete", "start_date", "end_date", "status", "remote_cutomer_ids",
                "local_added_customer_ids", "completion_time", "recurring_parent_id", "rejected",
                "rejected_time", "android_event_id", "dirty", "cached", "deleted",
                "local_creation_time", "local_modification_time"
        };
    }

    /** Columns of work_assignment_criteria_conditions, in the order its readers take them by index. */
    public static final class AssignmentCriteriaConditions {
        public static final String[] COLUMNS = {
                "_id", "remote_id", "field_spec_uniqueId", "work_unassignment_criteria_id",
                "field_expression", "section", "field_datatype", "condition", "conditionValue",
                "action_count", "criteria_type"
        };
    }

    /** Columns of job_form_auto_fill_field_mapping_specs, in the order its readers take them by index. */
    public static final class AutoFillMappingColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_auto_fill_id", "field_spec_unique_id", "job_field_id", "field_type",
                "editable"
        };
    }

    /** Columns of autoFill_signOut_form_from_signIn_form, in the order its readers take them by index. */
    public static final class AutoFillSignOutFormFromSignInForm {
        public static final String[] COLUMNS = {
                "_id", "remote_id", "company_id", "app_id", "sign_in_formspec_unique_id",
                "sign_in_field_spec_unique_id", "sign_out_formspec_unique_id",
                "sign_out_field_spec_unique_id", "created_by", "created_time", "modified_time",
                "can_edit_value"
        };
    }

    /** Columns of chat_group_employee_mapping, in the order its readers take them by index. */
    public static final class ChatGroupEmployeeMappings {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "client_group_id", "group_id", "employee_id", "status", "is_admin",
                "dirty"
        };
    }

    /** Columns of chat_groups, in the order its readers take them by index. */
    public static final class ChatGroups {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "name", "created_by", "modified_by", "created_time",
                "modified_time", "created_by_name", "modified_by_name", "status", "dirty",
                "local_modified_time"
        };
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "chat_groups");
        public static final String[] PROJECTION = ALL_COLUMNS;
    }

    /** Columns of check_in_check_out_locations, in the order its readers take them by index. */
    public static final class CheckInCheckOutLocationCursor {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "check_in_time", "check_in_loction_id", "check_in_reason_id",
                "check_in_reason", "check_out_time", "check_out_location_id", "location_created_time",
                "location_modified_time", "server_creation_time", "dirty", "server_modified_time",
                "customer_id", "local_customer_id", "force_check_in", "check_out_reason_id",
                "check_out_reason", "check_out_before_min_time", "auto_check_out", "force_check_out",
                "customer_check_in_lat", "customer_check_in_lon", "customer_check_out_lat",
                "customer_check_out_lon", "check_out_without_mandatory_activities",
                "check_out_reason_for_without_performing_mandatory_activities",
                "auto_checkout_at_midnight"
        };
    }

    /** Columns of clean_up_events, in the order its readers take them by index. */
    public static final class CleanUpEvents {
        public static final String[] COLUMNS = {
                "_id", "remote_id", "event_name", "event_local_id", "event_remote_id", "deleted_at",
                "comment"
        };
    }

    /** Columns of section_fields, in the order its readers take them by index. */
    public static final class Columns {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "field_spec_id", "local_form_id", "section_spec_id",
                "section_instance_id", "local_value", "remote_value", "field_spec_unique_id",
                "local_creation_time", "local_modification_time", "remote_form_id", "type",
                "display_value", "label", "display_order", "computed", "formula"
        };
        /** Ids of the content fields of a shared note. */
        public static final Long CONTENT = 571L;
        public static final Long DATA2 = 572L;
    }

    /** Columns of completed_activities, in the order its readers take them by index. */
    public static final class CompletedActivities {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_activity_id", "client_form_id", "local_assigned_route_id",
                "customer_id", "activity_completed_time", "dirty", "remote_form_id",
                "remote_assigned_route_id"
        };
    }

    /** Columns of custom_entity, in the order its readers take them by index. */
    public static final class CustomEntities {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "custom_entity_spec_id", "client_form_id", "remote_form_id",
                "local_creation_time", "local_modification_time", "remote_creation_time",
                "remote_modification_time", "dirty", "form_spec_id", "deleted"
        };
    }

    /** Columns of custom_entity_activity_specs, in the order its readers take them by index. */
    public static final class CustomEntityActivitySpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "custom_entity_activity_name", "form_spec_unique_id", "deleted",
                "custom_entity_spec_id", "company_id", "visibility", "created_by", "modified_by",
                "created_time", "modified_time"
        };
    }

    /** Columns of custom_entity_check_in_check_out_locations, in the order its readers take them by index. */
    public static final class CustomEntityCheckInCheckOutLocations {
        public static final String[] projection = {
                "_id", "remote_id", "check_in_time", "check_in_loction_id", "check_in_reason_id",
                "check_in_reason", "check_out_time", "check_out_location_id", "location_created_time",
                "location_modified_time", "server_creation_time", "dirty", "server_modified_time",
                "customer_id", "local_customer_id", "force_check_in", "check_out_reason_id",
                "check_out_reason", "check_out_before_min_time", "auto_check_out", "force_check_out",
                "customer_check_in_lat", "customer_check_in_lon", "customer_check_out_lat",
                "customer_check_out_lon", "custom_entity_spec_id"
        };
    }

    /** Columns of custom_entity_filtering_criterias, in the order its readers take them by index. */
    public static final class CustomEntityFilteringCriterias {
        public static final String[] ALL_COLUMNS = {
                "_id", "customEntityFilteringCritiriaId", "form_spec_id", "field_spec_id",
                "form_field_spec_unique_id", "reference_field_expression_id", "value", "type",
                "condition", "editable", "fieldType", "formFieldType", "customEntitySpecId"
        };
    }

    /** Columns of custom_entity_histories, in the order its readers take them by index. */
    public static final class CustomEntityHistoryColumns {
        public static final String[] projection = {
                "_id", "type", "title", "created_time", "modified_time", "start_time", "end_time"
        };
    }

    /** Columns of customer_fields_configurations, in the order its readers take them by index. */
    public static final class CustomerFieldsConfigurations {
        public static final String[] PROJECTION = {
                "customer_field_id", "field_label", "visible", "is_unique", "required",
                "validate_order", "visibility_on_check_in_summary_field"
        };
    }

    /** Columns of customer_filtering_criterias, in the order its readers take them by index. */
    public static final class CustomerFilteringCriterias {
        public static final String[] ALL_COLUMNS = {
                "_id", "value", "type", "condition", "form_spec_id", "field_spec_id",
                "reference_field_expression_id", "customer_field_option_id"
        };
    }

    /** Columns of customer_filter_labels, in the order its readers take them by index. */
    public static final class CustomerFilterLabelColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "company_id", "visible", "display_order", "created_time", "modified_time",
                "filter_label", "label_type", "filter_id", "fieldSpecUniqueId", "formSpecUniqueId"
        };
    }

    /** Columns of customer_histories, in the order its readers take them by index. */
    public static final class CustomerHistoryColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "type", "title", "created_time", "modified_time", "start_time", "end_time"
        };
    }

    /** Columns of customers, in the order its readers take them by index. */
    public static final class Customers {
        // the customer list adapters read name 1, type 2, distance 5, address 7-13 and 19, location 14-15, lock 16-17
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "customer_type_id", "remote_id", "phone", "distance", "customerNo",
                "street", "area", "city", "state", "country", "landmark", "pin_code", "latitude", "longitude",
                "locked", "locked_by", "local_form_id", "district", "remote_form_id",
                "customer_type_name", "email", "website", "fax",
                "pc_title", "pc_first_name", "pc_last_name", "pc_phone", "pc_email", "sc_title",
                "sc_first_name", "sc_last_name", "sc_phone", "sc_email", "remarks", "customer_status",
                "territory_id", "territory_name", "parent_customer_id",
                "is_parent", "work_spec_id", "plan_id", "visited", "favorite",
                "editable", "partial", "fetch_requested", "location_updated", "sync_pending", "dirty",
                "deleted", "local_creation_time", "local_modification_time", "lock_modification_time",
                "in_use", "from_near_by", "parent", "skip_customer", "temporary", "approved",
                "gst_number", "pan_number", "category", "brand", "zone"
        };
        /** The customers view: the table with the territory name and one val_ column per customer form field. */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "customers");
    }

    /** Columns of anniversary_matters, in the order its readers take them by index. */
    public static final class AnniversaryMatters {
        public static final String[] columns = {
                "_id", "remote_id", "local_customer_id", "customer_remote_id", "entity_id",
                "anniversary_day", "anniversary_month", "anniversary_year", "is_notified",
                "createdTime", "dirty"
        };
        /** Anniversaries and reminders of the coming days, see AnniversaryRepository.getReminderQuery. */
        public static final Uri contentUri = Uri.withAppendedPath(AUTHORITY_URI, "anniversaries");
    }

    /** Columns of customer_sort_criterias, in the order its readers take them by index. */
    public static final class CustomerSortCriteriaColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "customer_sort_id", "priority", "order_type", "form_field_unique_id",
                "form_field_expression", "created_by", "modified_by", "created_time", "modified_time"
        };
    }

    /** Columns of customer_sort_specs, in the order its readers take them by index. */
    public static final class CustomerSortSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "form_spec_unique_id", "is_default", "company_id", "created_by",
                "modified_by", "created_time", "modified_time", "auto_reset", "period",
                "customer_sort_criteria"
        };
    }

    /** Columns of customer_status, in the order its readers take them by index. */
    public static final class CustomerStatusColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "customer_id", "assigned_route_id", "local_assigned_route_id", "status",
                "status_change_time", "dirty", "local_modification_time"
        };
    }

    /** Columns of customer_types, in the order its readers take them by index. */
    public static final class CustomerTypes {
        public static final String[] ALL_COLUMNS = {
                "_id", "name"
        };
    }

    /** Columns of data_source_form_specs, in the order its readers take them by index. */
    public static final class DataSourceFormSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "form_spec_unique_id", "response_content_type", "url", "method_type",
                "deleted", "section_spec_id"
        };
    }

    /** Columns of data_source_request_headers, in the order its readers take them by index. */
    public static final class DataSourceRequestHeaders {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_data_source_id", "header_name", "header_text", "is_list_item",
                "field_spec_unique_id", "entity_field_spec_id", "entity_spec_id", "is_static",
                "field_type"
        };
    }

    /** Columns of data_source_request_params, in the order its readers take them by index. */
    public static final class DataSourceRequestParams {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_data_source_id", "param_name", "param_text", "is_list_item",
                "field_spec_unique_id", "entity_field_spec_id", "entity_spec_id", "is_static",
                "field_type"
        };
    }

    /** Columns of data_source_response_mappings, in the order its readers take them by index. */
    public static final class DataSourceResponseMappings {
        public static final String[] COLUMNS = {
                "_id", "form_spec_data_source_id", "response_field_key", "value_path",
                "field_spec_unique_id", "field_type"
        };
    }

    /** Columns of day_plan_additional_details, in the order its readers take them by index. */
    public static final class DayPlanAdditionalDetailsCursor {
        public static final String[] ALL_COLUMNS = {
                "_id", "day_plan_additional_detail_id", "day_plan_id", "customer_id", "from_time",
                "to_time"
        };
    }

    /** Columns of day_plan_custom_entity_status, in the order its readers take them by index. */
    public static final class DayPlanCustomEntityStatus {
        public static final String[] COLUMNS = {
                "_id", "local_dayplan_id", "local_custom_entity_id", "completed", "completed_time",
                "completed_status_modifiedtime"
        };
    }

    /** Columns of day_plan_customer_status, in the order its readers take them by index. */
    public static final class DayPlanCustomerStatuses {
        public static final String[] ALL_COLUMNS = {
                "_id", "local_dayplan_id", "local_customer_id", "completed", "completed_time",
                "completed_status_modifiedtime"
        };
    }

    /** Columns of dayplan_filter, in the order its readers take them by index. */
    public static final class DayPlanFilter {
        public static final String[] ALL_COLUMNS = {
                "day_plan_id", "filter_enabled", "filter_customers", "custom_entity_specs"
        };
    }

    /** Columns of day_planners, in the order its readers take them by index. */
    public static final class DayPlanners {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "date", "local_created_time", "local_modified_time",
                "remote_created_time", "remote_modified_time", "local_customer_ids", "deleted",
                "empId", "dirty", "android_event_id", "local_custom_entity_ids",
                "deleted_customer_ids"
        };
    }

    /** Columns of device_events, in the order its readers take them by index. */
    public static final class DeviceEvents {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "event_type", "creation_time", "event_data"
        };
    }

    /** Columns of employee_filtering_criterias, in the order its readers take them by index. */
    public static final class EmployeeFilteringColumns {
        public static final String[] projection = {
                "_id", "value", "type", "condition", "form_spec_id", "field_spec_id",
                "reference_field_expression_id", "employee_field_option_id", "filter_type",
                "employee_field_expression", "employee_field_spec_uniqueId"
        };
    }

    /** Columns of employees, in the order its readers take them by index. */
    public static final class Employees {
        public static final String[] ALL_COLUMNS = {
                "_id", "emp_id", "emp_first_name", "emp_last_name", "emp_no", "emp_isd_code",
                "emp_phone", "emp_form_id", "company_id", "rank", "manager", "manager_id",
                "employee_mapped_group_ids", "media_id", "media_path", "transfer_percentage",
                "role_id", "work_latitude", "work_longitude", "media_mime_type", "media_size"
        };
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "employees");
        public static final String[] PROJECTION = ALL_COLUMNS;
    }

    /** Columns of entities, in the order its readers take them by index. */
    public static final class Entities {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "entity_spec_id", "externalId", "title", "employee_id",
                "parent_record_id", "status", "visible", "deleted", "dirty", "selected_tag",
                "expired_links", "local_creation_time", "local_modification_time",
                "remote_creation_time", "remote_modification_time"
        };
    }

    /** Columns of entity_fields, in the order its readers take them by index. */
    public static final class EntityField {
        public static final String[] ALL_COLUMNS = {
                "_id", "local_entity_id", "entity_id", "entity_spec_id", "field_spec_id",
                "local_value", "remote_value", "list_identifier"
        };
    }

    /** Columns of entity_field_specs, in the order its readers take them by index. */
    public static final class EntityFieldSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "entity_spec_id", "label", "type", "identifier", "required", "display_order",
                "type_extra", "selector", "computed", "formula", "unique_id", "barcode"
        };
    }

    /** Columns of entity_section_fields, in the order its readers take them by index. */
    public static final class EntitySectionFields {
        public static final String[] ALL_COLUMNS = {
                "_id", "local_entity_id", "entity_spec_id", "section_spec_id", "section_field_spec_id",
                "section_instance_id", "local_value", "remote_value", "deleted", "entity_id",
                "section_field_spec_unique_id", "date_time_value"
        };
    }

    /** Columns of entity_section_field_specs, in the order its readers take them by index. */
    public static final class EntitySectionFieldSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "entity_spec_id", "label", "type", "identifier", "required", "display_order",
                "type_extra", "selector", "computed", "formula", "section_spec_id", "unique_id",
                "barcode", "visible", "editable", "min_value", "max_value", "default_field",
                "initial_entity_section_field_spec_id", "skeleton_entity_section_field_spec_id",
                "remote_field", "field_type_extra_form", "media_pick_from_gallery",
                "location_pick_condition", "validation_expr", "validation_error_msg"
        };
    }

    /** Columns of entity_section_specs, in the order its readers take them by index. */
    public static final class EntitySectionSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "title", "entity_spec_id", "min_entries", "max_entries", "display_order",
                "page_id", "initial_entity_section_spec_id", "skeleton_entity_section_spec_id",
                "instance_numbering", "auto_create_section_instance", "auto_create_field_type_extra",
                "section_orientation_horizontal", "group_by_categories", "manual_selection", "visible"
        };
    }

    /** Columns of entity_specs, in the order its readers take them by index. */
    public static final class EntitySpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "title", "purpose", "withdrawn", "is_system_defined", "skeleton_entity_spec_id",
                "mobile_layout_identifiers", "remove_blank_lines", "is_list_item", "syncAll"
        };
    }

    /** Columns of fields, in the order its readers take them by index. */
    public static final class FieldColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "field_spec_id", "local_form_id", "local_value", "remote_value",
                "field_spec_unique_id", "group_expression", "display_vale", "field_label",
                "field_type", "field_display_order", "field_identifier",
                "field_initial_form_field_spec_id", "field_skeleton_form_field_spec_id",
                "field_visible"
        };
    }

    /** Columns of field_specs, in the order its readers take them by index. */
    public static final class FieldSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "label", "type", "identifier", "required", "display_order",
                "type_extra", "selector", "computed", "formula", "page_id", "unique_id", "barcode",
                "visible", "editable", "min_value", "max_value", "default_field",
                "initial_form_field_spec_id", "skeleton_form_field_spec_id", "visible_for_client",
                "remote_field", "field_type_extra_form", "media_pick_from_gallery",
                "location_pick_condition", "validation_expr", "validation_error_msg",
                "image_size_enabled", "image_size", "visible_for_creation", "is_group_field_spec",
                "form_field_group_spec_id", "group_expression", "radioButton_condition",
                "radioButton_default_value", "enable_spinner_condition", "searchable_field",
                "server_modification_time", "textfield_multiline_value", "decimal_value_limit",
                "reminder_remarks_field", "reminder_config_enabled", "update_form_as_processed",
                "restrict_to_caps", "otp_validity_seconds", "otp_length", "read_only",
                "pick_different_customer", "custom_entity_type_extra", "simple_search",
                "pick_emps_from_groupids", "field_label_fontId", "field_value_fontId", "guid_field",
                "read_data_from_bluetooth_weight", "group_identifier", "is_function_field",
                "function_name", "restrict_data_from_mobile"
        };
        /** Field type of location fields. */
        public static final int TYPE_LOCATION = 18;
        public static final Long CUSTOMER_TYPE = WorkSkeletonFieldSpecIds.workCustomer;
        /** Skeleton field of a customer date (anniversaries) and of the custom entity title. */
        public static final Long SKELETON_DATE_FIELD_SPEC_ID = 561L;
        public static final Long SKELETON_FIELD_SPEC_ID = 562L;
    }

    /** Columns of field_validation_criterias, in the order its readers take them by index. */
    public static final class FieldValidationCriterias {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "field_spec_id", "is_section_field", "condition",
                "number_of_days", "value", "value_id", "selector", "end_value", "end_selector",
                "combine_type", "severity", "error_message"
        };
    }

    /** Columns of follow_up_work_form_field_mappngs, in the order its readers take them by index. */
    public static final class FollowUpWorkFormFieldMappings {
        public static final String[] ALL_COLUMNS = {
                "_id", "work_spec_form_spec_follow_up_id", "work_field_spec_unique_id",
                "form_field_spec_unique_id", "editable"
        };
    }

    /** Columns of font_specs, in the order its readers take them by index. */
    public static final class FontSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "color", "size", "font_style_bold", "font_style_italic",
                "font_style_underLine", "remote_created_time", "remote_modified_time"
        };
    }

    /** Columns of form_auto_fill_section_configuration, in the order its readers take them by index. */
    public static final class FormAutoFillSectionConfigurations {
        public static final String[] ALL_COLUMNS = {
                "_id", "work_form_auto_fill_id", "section_spec_unique_id", "source_action_spec_id",
                "source_section_spec_unique_id", "form_auto_fill_section_fields_configuration",
                "delete_section_instance", "add_section_instance"
        };
    }

    /** Columns of form_auto_fill_section_fields_configuration, in the order its readers take them by index. */
    public static final class FormAutoFillSectionFieldColumns {
        public static final String[] PROJECTION = {
                "_id", "form_auto_fill_section_configuration_id", "work_form_auto_fill_id",
                "field_spec_unique_id", "source_field_spec_unique_id", "pick_another"
        };
    }

    /** Columns of form_fields_Color_dependency_criterias, in the order its readers take them by index. */
    public static final class FormFieldColorDependencyCriterias {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "form_spec_id", "field_spec_id", "field_type", "dependency_type",
                "target_field_expression", "value", "other_value", "field_data_type", "condition",
                "background_color", "field_expression_1", "field_expression_2"
        };
    }

    /** Columns of form_field_group_specs, in the order its readers take them by index. */
    public static final class FormFieldGroupSpecs {
        public static final String[] PROJECTION = {
                "_id", "expression", "form_spec_id", "print_template", "page_id", "field_label_error",
                "group_title", "display_order"
        };
    }

    /** Columns of form_files, in the order its readers take them by index. */
    public static final class FormFileColumns {
        public static final String[] columns = {
                "_id", "local_form_id", "remote_form_id", "field_spec_id", "field_spec_unique_id",
                "media_id", "local_media_path", "mime_type", "file_size", "file_name",
                "thumbnail_path", "download_requested", "transfer_percentage", "upload_requested",
                "static_field", "status", "local_creation_time", "local_modification_time"
        };
    }

    /** Columns of form_filtering_criterias, in the order its readers take them by index. */
    public static final class FormFilteringCriterias {
        public static final String[] ALL_COLUMNS = {
                "_id", "value", "type", "condition", "field_spec_id", "form_spec_id",
                "form_field_spec_unique_id", "reference_field_expression_id"
        };
    }

    /** Columns of form_follow_up_specs, in the order its readers take them by index. */
    public static final class FormFollowUpSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "customer_field_spec_unique_id", "job_type", "form_spec_unique_id",
                "date_field_spec_unique_id", "job_title_field_spec_unique_id",
                "job_description_field_spec_unique_id", "has_form_follow_up"
        };
    }

    /** Columns of forms, in the order its readers take them by index. */
    public static final class Forms {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "form_spec_id", "filled_by_id", "filled_by_name", "modified_by_id",
                "modified_by_name", "assigned_to_id", "assigned_to_name", "deleted", "status",
                "cached", "temporary", "dirty", "tree_dirty", "remote_creation_time",
                "remote_modification_time", "local_creation_time", "local_modification_time",
                "remote_location_id", "form_spec_unique_id", "draft", "validated", "form_identifier",
                "favorite", "cached_for_customer_id", "cancelled", "commited", "in_use",
                "server_modification_time", "media_commited", "checkin_id", "stock_status",
                "force_perform_activity", "form_processed", "customEntity_checkIn_Id",
                "list_update_status", "turn_around_time", "cached_for_custom_entity_id",
                "form_update_count", "is_calculation_completed", "is_calculation_completed_for_ce",
                "preserve_date"
        };
        /** Forms with their spec and workflow status: the forms' first 30 columns, then 30-38 as AdvancedForm reads them. */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "forms_with_workflow");
        public static final String[] PROJECTION = java.util.stream.Stream.concat(Arrays.stream(qualify("forms", Arrays.copyOf(ALL_COLUMNS, 30), -1, null)),
                java.util.stream.Stream.of("form_specs.title", "work_flow_specs._id", "work_flow_specs.name", "work_flow_status.status",
                        "work_flow_status.status_message", "work_flow_status.stage_name", "work_flow_status.is_in_group",
                        "forms.form_processed", "work_flow_status.can_approve")).toArray(String[]::new);
    }

    /** Columns of form_specs, in the order its readers take them by index. */
    public static final class FormSpecContract {
        public static final String[] ALL_COLUMNS = {
                "_id", "title", "withdrawn", "visible", "unique_id", "print_template",
                "initial_form_spec_id", "skeleton_form_spec_id", "is_system_defined", "purpose",
                "is_online_form", "stock_form", "server_modification_time",
                "list_update_on_form_approval", "capture_turn_around_time", "local_modification_time",
                "enable_data_source_in_offline_mode", "draftLocationEnabled", "enableSaveAndNew",
                "enableOnlineApiForm", "draft_syncable", "showHelpText", "ce_update_on_form_approval",
                "enable_webprint_on_mobile", "web_printTemplate_name"
        };
        /** Form specs under the alias s1. */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "form_specs");
    }

    /** Columns of form_submission_instance_status, in the order its readers take them by index. */
    public static final class FormSubmissionInstanceStatuses {
        public static final String[] ALL_COLUMNS = {
                "form_submission_instance_status_id", "form_submission_instance_configuration_id",
                "unique_instance_form_id", "emp_id", "form_unique_instance_submission_date",
                "close_form_id", "status", "company_id", "client_side_id", "client_code",
                "created_time", "modified_time", "client_created_time", "client_modified_time"
        };
    }

    /** Columns of form_to_work_auto_fill_field_mapping_specs, in the order its readers take them by index. */
    public static final class FormToWorkAutoFillFieldMappingSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_auto_fill_id", "work_field_spec_unique_id", "form_field_spec_unique_id",
                "field_type", "allow_null"
        };
    }

    /** Columns of form_to_work_auto_fill_specs, in the order its readers take them by index. */
    public static final class FormToWorkAutoFillSpecs {
        public static final String[] COLUMNS = {
                "_id", "form_spec_unique_id", "enable", "action_spec_id"
        };
    }

    /** Columns of form_to_work_filled_location_mappings, in the order its readers take them by index. */
    public static final class FormToWorkLocationMappingCursor {
        public static final String[] ALL_COLUMNS = {
                "_id", "local_Work_id", "work_local_form_id", "work_location_field_spec_unique_id",
                "work_action_local_form_id", "local_created_time", "local_work_history_id"
        };
    }

    /** Columns of holidays, in the order its readers take them by index. */
    public static final class Holidays {
        public static final String[] ALL_COLUMNS = {
                "_id", "title", "description", "start_time", "end_time"
        };
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "holidays");
    }

    /** Columns of home_screen_icon_medias, in the order its readers take them by index. */
    public static final class HomeScreenIconMediaColumns {
        public static final String[] PROJECTION = {
                "_id", "home_item_id", "media_id", "check_sum", "mime_type", "local_media_path",
                "download_requested", "transfer_percentage", "file_size", "width", "height"
        };
    }

    /** Columns of home_screen_icons, in the order its readers take them by index. */
    public static final class HomeScreenIcons {
        public static final String[] ALL_COLUMNS = {
                "_id", "item_id", "display_order", "type", "item_label", "visible", "app_id",
                "sub_menu_enabled", "default_action", "media_id"
        };
    }

    /** Columns of invitations, in the order its readers take them by index. */
    public static final class InvitationColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "customer_id", "remote_customer_id", "form_id", "remote_form_id",
                "title", "description", "start_time", "end_time", "deleted", "dirty",
                "local_creation_time", "local_modification_time"
        };
    }

    /** Columns of job_form_auto_fill_specs, in the order its readers take them by index. */
    public static final class JobFormAutoFillSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "enable", "state_id"
        };
    }

    /** Columns of job_form_mappings, in the order its readers take them by index. */
    public static final class JobFormMappingColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_job_id", "local_form_id", "local_parent_job_id",
                "local_creation_time", "dirty"
        };
    }

    /** Columns of job_histories, in the order its readers take them by index. */
    public static final class JobHistories {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_job_id", "remote_job_id", "job_state_id",
                "local_customer_id", "remote_customer_id", "local_form_id", "remote_form_id",
                "local_parent_job_id", "temporary", "dirty", "local_creation_time",
                "local_modification_time"
        };
    }

    /** Columns of job_stage_statuses, in the order its readers take them by index. */
    public static final class JobStageStatusColumns {
        public static final String[] projection = {
                "_id", "local_job_id", "state_id", "done", "temporary", "dirty", "local_creation_time",
                "local_modification_time", "remote_job_id"
        };
    }

    /** Columns of job_states, in the order its readers take them by index. */
    public static final class JobStateColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "form_spec_id", "form_mandatory", "signature_required",
                "location_required", "comment_required", "revisitable", "customer_notified",
                "photo_required", "visible"
        };
    }

    /** Columns of jobs, in the order its readers take them by index. */
    public static final class JobColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "title", "description", "job_type_id", "job_state_id",
                "employee_id", "local_customer_id", "start_time", "end_time", "completed",
                "completion_time", "priority", "latitude", "longitude", "favorite", "rejected",
                "recurring_parent_id", "android_event_id", "temporary", "dirty", "deleted",
                "local_creation_time", "local_modification_time", "status", "employee_remote_id",
                "remote_customer_id", "parent_local_job_id", "follow_up_job", "locally_created",
                "remote_creation_time", "remote_modification_time", "customer_name", "customer_phone",
                "customer_street", "customer_area", "customer_city", "customer_state",
                "customer_country", "customer_pincode", "customer_landmark", "customer_details_copied",
                "checked_in", "auto_check_in", "check_in_time", "check_in_location_id",
                "check_in_flag"
        };
    }

    /** Columns of job_types, in the order its readers take them by index. */
    public static final class JobTypes {
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "code", "description", "default_type", "has_follow_up_job", "deleted",
                "checked", "follow_up_type_id"
        };
    }

    /** Columns of leaves, in the order its readers take them by index. */
    public static final class LeaveColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "emp_id", "leave_type", "start_time", "end_time", "from_half_day",
                "to_half_day", "status", "cancelled", "deleted", "dirty", "local_creation_time",
                "local_modification_time"
        };
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "leaves");
        public static final String[] PROJECTION = ALL_COLUMNS;
    }

    /** Columns of list_filtering_criterias, in the order its readers take them by index. */
    public static final class ListFilteringCriterias {
        public static final String[] COLUMNS = {
                "_id", "value", "type", "condition", "field_spec_id", "form_spec_id",
                "list_field_spec_id", "reference_field_expression_id", "value_format"
        };
    }

    /** Columns of localize_form_fields_configuration, in the order its readers take them by index. */
    public static final class LocalizeFormFieldColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "app_id", "company_id", "formSpecUniqueId", "fieldSpecUniqueId",
                "custom_label_name", "label_name", "created_by", "created_time"
        };
    }

    /** Columns of locations, in the order its readers take them by index. */
    public static final class LocationColumns {
        public static final String[] PROJECTION = {
                "_id", "purpose", "location_finalized", "gps_on", "gps_finalized", "gps_cached",
                "gps_fix_time", "gps_accuracy", "gps_latitude", "gps_longitude", "gps_altitude",
                "gps_speed", "gps_bearing", "network_on", "network_finalized", "network_cached",
                "network_fix_time", "network_accuracy", "network_latitude", "network_longitude",
                "cell_id", "cell_lac", "cell_psc", "cell_mcc", "cell_mnc", "signal_strength",
                "battery_level", "connected", "wifi_connected", "for_id", "dirty", "sms_process_state",
                "local_creation_time", "local_modification_time", "fresh_fix", "remote_location_id",
                "reason_for_tracking", "fused_on", "fused_finalized", "fused_cached", "fused_fix_time",
                "fused_accuracy", "fused_latitude", "fused_longitude", "fused_altitude", "fused_speed",
                "fused_bearing", "enhanced", "emp_id", "address", "reason_for_start_work",
                "airplane_mode", "emp_location_provider", "mockLocation", "track_type", "location_off",
                "connectivity_status", "device_status", "network_type", "valid", "marked",
                "device_info"
        };
    }

    /** Columns of map_on_load_logs, in the order its readers take them by index. */
    public static final class MapOnLoadLogs {
        public static final String[] ALL_COLUMNS = {
                "_id", "emp_id", "company_id", "source", "map_load_time", "local_created_time",
                "local_modified_time", "dirty", "remote_id"
        };
    }

    /** Columns of my_marked_locations, in the order its readers take them by index. */
    public static final class MarkedLocationColumns {
        public static final String[] PROJECTION = {
                "_id", "remote_id", "loction_id", "location_created_time", "location_modified_time",
                "dirty"
        };
    }

    /** Columns of messages, in the order its readers take them by index. */
    public static final class Messages {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "message", "read", "deleted", "dirty", "remote_creation_time",
                "local_creation_time", "local_modification_time"
        };
    }

    /** Columns of mobile_app_tool_attachment_configurations, in the order its readers take them by index. */
    public static final class MobileAppToolAttachmentConfigurations {
        public static final String[] ALL_COLUMNS = {
                "_id", "mobile_app_tool_id", "group_by_fieldSpec_unique_id",
                "title_fieldSpec_unique_id", "sub_title_fieldSpec_unique_id"
        };
    }

    /** Columns of mobile_app_tool_request_headers, in the order its readers take them by index. */
    public static final class MobileAppToolRequestHeaderColumns {
        public static final String[] PROJECTION = {
                "_id", "mobile_app_tool_id", "header_name", "header_text", "field_spec_unique_id"
        };
    }

    /** Columns of mobile_app_tools, in the order its readers take them by index. */
    public static final class MobileAppTools {
        public static final String[] ALL_COLUMNS = {
                "_id", "tool_name", "tool_description", "tool_type", "tool_url",
                "tool_url_method_type", "response_sample_data", "internal_api", "form_spec_unique_id",
                "action_button_text", "created_time", "success_response_key_path",
                "success_response_value", "error_message_response_key", "deleted",
                "response_summary_screen_type", "request_url"
        };
    }

    /** Columns of month_plan_day_wise_details, in the order its readers take them by index. */
    public static final class MonthPlanDayWiseDetailColumns {
        public static final String[] projection = {
                "_id", "remote_id", "month_plan_id", "month_plan_client_id", "date", "type",
                "route_plan_id", "emp_id", "objective", "modified_time"
        };
    }

    /** Columns of month_plan_day_wise_details, in the order its readers take them by index. */
    public static final class MonthPlanDetails {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "month_plan_id", "month_plan_client_id", "date", "type",
                "route_plan_id", "emp_id", "objective", "modified_time"
        };
    }

    /** Columns of month_plans, in the order its readers take them by index. */
    public static final class MonthPlans {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "company_id", "assign_to", "emp_id", "month_and_year", "dirty",
                "status", "deleted", "created_time", "modified_time", "created_by", "modified_by"
        };
    }

    /** Columns of mqtt_messages, in the order its readers take them by index. */
    public static final class MqttMessages {
        public static final String[] ALL_COLUMNS = {
                "_id", "type", "source", "destination", "payload", "qos", "retained", "duplicate",
                "mtimeStamp", "status", "dirty", "senderkey", "mime_type", "local_media_path",
                "transfer_percentage", "file_size", "acknoledge_needed", "source_name",
                "destination_name", "is_group_msg", "ack_key", "read", "created_time", "outgoing",
                "deleted"
        };
    }

    /** Columns of named_locations, in the order its readers take them by index. */
    public static final class NamedLocations {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "name", "latitude", "longitude", "is_local", "dirty",
                "local_creation_time", "local_modification_time"
        };
    }

    /** Columns of neighboring_cell_infos, in the order its readers take them by index. */
    public static final class NeighboringCellInfos {
        public static final String[] ALL_COLUMNS = {
                "_id", "cell_id", "cell_lac", "cell_psc", "cell_rssi", "cell_mcc", "cell_mnc",
                "location_id"
        };
    }

    /** Columns of network_status, in the order its readers take them by index. */
    public static final class NetworkStatusColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "start_time", "end_time", "finalized"
        };
    }

    /** Columns of notes, in the order its readers take them by index. */
    public static final class NotesColumns {
        public static final String[] columns = {
                "_id", "remote_id", "local_job_id", "note_type", "note", "media_id", "mime_type",
                "local_media_path", "file_size", "download_requested", "transfer_percentage",
                "upload_requested", "temporary", "dirty", "local_creation_time",
                "local_modification_time", "remote_job_id", "former_job_id"
        };
    }

    /** Columns of forms_specs_offline_custom_entity_update_configurations, in the order its readers take them by index. */
    public static final class OfflineCustomEntityUpdateConfigurations {
        public static final String[] ALL_COLUMNS = {
                "id", "offline_custom_entity_update_configuration_id", "form_spec_unique_id",
                "custom_entity_field_spec_unique_id", "source_custom_entity_field_spec_id",
                "custom_entity_field_in_section", "condition", "target_field_unique_id", "company_id",
                "created_time", "modified_time", "stock_update_type"
        };
    }

    /** Columns of offline_list_update_configurations, in the order its readers take them by index. */
    public static final class OfflineListUpdateConfigurations {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "list_field_spec_unique_id", "source_list_field_spec_id",
                "target_field_unique_id", "expression", "list_field_in_section", "company_id",
                "stock_update_type"
        };
    }

    /** Columns of page_specs, in the order its readers take them by index. */
    public static final class PageSpecColumns {
        public static final String[] PROJECTION = {
                "_id", "form_spec_id", "page_id", "title", "display_order"
        };
    }

    /** Columns of print_logs, in the order its readers take them by index. */
    public static final class PrintLogs {
        public static final String[] COLUMNS = {
                "_id", "remote_id", "local_form_id", "printer_mac_address", "printer_error_code",
                "print_status", "created_time", "created_by"
        };
    }

    /** Columns of quick_links_compressed_medias, in the order its readers take them by index. */
    public static final class QuickLinksCompressedMedias {
        public static final String[] ALL_COLUMNS = {
                "_id", "quick_links_compressed_media_id", "media_id", "app_id", "quick_link_id",
                "company_id", "image_height", "image_width", "image_checksum", "created_by",
                "modified_by", "created_time", "modified_time", "file_size", "mime_type",
                "local_media_path", "download_requested", "transfer_percentage"
        };
    }

    /** Columns of quick_links_configuration_parameters, in the order its readers take them by index. */
    public static final class QuickLinksParameterProjection {
        public static final String[] DATA_COLUMNS = {
                "_id", "remote_id", "quick_link_id", "parameter_name", "field_datatype", "field_type",
                "field_spec_unique_id", "required", "deleted", "send_external_values", "manual",
                "manual_value"
        };
    }

    /** Columns of quick_links_configurations, in the order its readers take them by index. */
    public static final class QuickLinksProjection {
        public static final String[] DATA_COLUMNS = {
                "_id", "quick_link_id", "company_id", "app_id", "quick_link_name", "quick_link_url",
                "media_id", "method", "request_body_type", "source_type", "source_id", "deleted",
                "created_by", "modified_by", "created_time", "modified_time",
                "allow_global_parameters", "customer_parameter_value", "visibility_in_form_approvals",
                "filled_by_as_param", "source_unique_id"
        };
    }

    /** Columns of reference_form_instance_submission, in the order its readers take them by index. */
    public static final class ReferenceFormSubmissionColumns {
        public static final String[] ALL_COLUMNS = {
                "reference_form_instance_submission_id", "form_submission_instance_status_id",
                "reference_form_id", "created_time", "client_created_time", "client_code",
                "client_side_id"
        };
    }

    /** Columns of route_plans, in the order its readers take them by index. */
    public static final class RoutePlanColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "customers", "deleted", "duration", "min_customers_to_complete",
                "created_time", "modified_time"
        };
        public static final String[] projection = ALL_COLUMNS;
    }

    /** Columns of section_field_specs, in the order its readers take them by index. */
    public static final class SectionFieldSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_id", "label", "type", "identifier", "required", "display_order",
                "type_extra", "selector", "computed", "formula", "section_spec_id", "unique_id",
                "barcode", "visible", "editable", "min_value", "max_value", "default_field",
                "initial_form_section_field_spec_id", "skeleton_form_section_field_spec_id",
                "remote_field", "field_type_extra_form", "media_pick_from_gallery",
                "location_pick_condition", "validation_expr", "validation_error_msg",
                "image_size_enabled", "image_size", "radioButton_condition",
                "radioButton_default_value", "enable_spinner_condition", "server_modification_time",
                "textfield_multiline_value", "decimal_value_limit", "values_filter",
                "update_form_as_processed", "restrict_to_caps", "otp_validity_seconds", "otp_length",
                "read_only", "pick_different_customer", "custom_entity_type_extra", "simple_search",
                "pick_emps_from_groupids", "field_label_fontId", "field_value_fontId", "guid_field",
                "read_data_from_bluetooth_weight", "is_function_field", "function_name",
                "restrict_data_from_mobile", "group_identifier"
        };
    }

    /** Columns of section_files, in the order its readers take them by index. */
    public static final class SectionFiles {
        public static final String[] ALL_COLUMNS = {
                "_id", "local_form_id", "remote_form_id", "field_spec_id", "field_spec_unique_id",
                "media_id", "local_media_path", "mime_type", "file_size", "file_name",
                "thumbnail_path", "download_requested", "transfer_percentage", "upload_requested",
                "static_field", "status", "local_creation_time", "local_modification_time",
                "section_instance_id"
        };
    }

    /** Columns of section_specs, in the order its readers take them by index. */
    public static final class SectionSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "title", "form_spec_id", "min_entries", "max_entries", "display_order",
                "page_id", "initial_form_section_spec_id", "skeleton_form_section_spec_id",
                "instance_numbering", "auto_create_section_instance", "auto_create_field_type_extra",
                "section_orientation_horizontal", "group_by_categories", "manual_selection", "visible",
                "server_modification_time", "selection_type_in_device", "section_spec_unique_id"
        };
    }

    /** Columns of sim_card_change_messages, in the order its readers take them by index. */
    public static final class SimCardChangeMessages {
        public static final String[] ALL_COLUMNS = {
                "_id", "receiver_number", "message_body", "status"
        };
    }

    /** Columns of start_work_stop_work_locations, in the order its readers take them by index. */
    public static final class StartWorkColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "start_work_time", "start_work_loction_id", "start_work_reason_id",
                "start_work_reason", "stop_work_time", "stop_work_location_id",
                "location_created_time", "location_modified_time", "server_creation_time", "dirty",
                "server_modified_time", "auto_start_work", "auto_stop_work", "start_work_media_id",
                "local_media_path", "sign_in_form_id", "sign_out_form_id"
        };
    }

    /** Columns of stock_filters, in the order its readers take them by index. */
    public static final class StockFilters {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "form_spec_id", "stock_field_unique_id",
                "source_stock_list_field_spec_id", "target_field_unique_id", "condition",
                "stock_field_in_section", "stock_form_enabled"
        };
    }

    /** Columns of tags, in the order its readers take them by index. */
    public static final class Tags {
        public static final String[] ALL_COLUMNS = {
                "_id", "tag_name", "comapny_id", "is_list_item", "entity_spec_id", "entity_id",
                "selected_tag"
        };
    }

    /** Columns of territories, in the order its readers take them by index. */
    public static final class TerritoryColumns {
        public static final String[] PROJECTION = {
                "_id", "name", "radius", "latitude", "longitude", "created_by", "created_time",
                "modified_time", "deleted", "type", "coordinates", "checked"
        };
    }

    /** Columns of tools_notification_logs, in the order its readers take them by index. */
    public static final class ToolsNotificationLogs {
        public static final String[] PROJECTION = {
                "_id", "remote_id", "work_id", "application_id", "mobile_app_tool_id", "status",
                "local_created_time", "read", "notification_type", "message", "modified_time"
        };
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tools_notification_logs");
    }

    /** Columns of type_state_mappings, in the order its readers take them by index. */
    public static final class TypeStateMappings {
        public static final String[] PROJECTION = {
                "_id", "type_id", "state_id", "default_state", "start_state", "end_state",
                "display_order", "deleted"
        };
    }

    /** Columns of visibility_criterias, in the order its readers take them by index. */
    public static final class VisibilityCriteriaColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "value", "remote_id", "field_type", "condition", "form_spec_id",
                "field_spec_id", "target_field_expression", "field_data_type", "value_ids",
                "visibility_type", "conjunction", "ignore_hidden_fields"
        };
    }

    /** Columns of work_flow_histories, in the order its readers take them by index. */
    public static final class WorkFlowHistories {
        public static final String[] FULL_PROJECTION = {
                "_id", "remote_id", "local_form_id", "status", "status_message", "submitter_id",
                "submitter_name", "approver_name", "approved_on", "employee_id", "employee_remote_id",
                "remarks", "submitted_on", "remote_form_id"
        };
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "work_flow_histories");
    }

    /** Columns of work_action_assignments, in the order its readers take them by index. */
    public static final class WorkActionAssignmentColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "assignment_id", "work_id", "work_action_spec_id", "work_spec_id", "emp_id",
                "created_by", "modified_by", "created_time", "modified_time", "local_created_time",
                "local_modified_time", "deleted", "dirty", "rejected", "rejected_time", "rejected_by",
                "rejected_form_id", "completed"
        };
    }

    /** Columns of work_action_invitations, in the order its readers take them by index. */
    public static final class WorkActionInvitations {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_work_id", "work_action_spec_id", "accepted", "rejected",
                "invitation_event_time", "created_by", "active", "emp_id", "created_time",
                "modified_time", "dirty"
        };
    }

    /** Columns of work_action_spec_end_conditions, in the order its readers take them by index. */
    public static final class WorkActionSpecEndConditions {
        public static final String[] ALL_COLUMNS = {
                "_id", "work_action_spec_id", "work_spec_id", "target_field_expression", "value",
                "field_data_type", "condition", "conjunction", "created_time", "modified_time",
                "is_section_field"
        };
    }

    /** Columns of work_action_specs, in the order its readers take them by index. */
    public static final class WorkActionSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "work_spec_id", "name", "description", "form_spec_unique_id", "deleted",
                "created_by", "modified_by", "start_state", "end_state", "form_reuse", "emp_group_ids",
                "action_assignment_enabled", "manual", "allocation_method",
                "action_assign_to_immediate_manager", "override_auto_allocation",
                "action_spec_id_of_manager", "assign_to_previous_action_employee",
                "previous_action_employee_action_spec_id", "can_reassign_action",
                "work_action_edit_permission", "work_flow_applicable", "server_modification_time",
                "assign_to_work_field_emp", "assign_to_work_field_emp_expression",
                "send_invitation_only_when_actionable", "restrict_action_repetition",
                "is_system_action", "no_drafts", "mandatory_work_spec_tool_config_ids",
                "exempted_action_spec_ids_for_no_draft", "work_action_group_id", "display_order",
                "enableOnlineApiForm", "work_action_actionable_type", "capture_location"
        };
    }

    /** Columns of work_action_spec_visibility_conditions, in the order its readers take them by index. */
    public static final class WorkActionSpecVisibilityConditions {
        public static final String[] ALL_COLUMNS = {
                "_id", "work_action_spec_id", "work_spec_id", "field_type", "target_field_expression",
                "value_ids", "value", "field_data_type", "condition", "visibility_type", "conjunction",
                "created_time", "modified_time", "oprator2", "value2", "error_message",
                "advanced_date_criteria", "conditional_work_action_spec_id",
                "work_process_sub_task_spec_id", "condition_group_id",
                "field_condition_source_action_spec_id", "consider_draft_form", "all_history"
        };
    }

    /** Columns of work_action_visibility_assignments, in the order its readers take them by index. */
    public static final class WorkActionVisibilityAssignments {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "work_spec_id", "work_action_spec_id", "work_id", "work_local_id",
                "deleted", "emp_id", "created_by", "modified_by", "created_time", "modified_time",
                "company_id", "server_created_time", "server_modified_time", "dirty"
        };
    }

    /** Columns of work_attachments_form_mappings, in the order its readers take them by index. */
    public static final class WorkAttachmentsFormMappings {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_work_id", "local_form_id", "dirty", "local_creation_time",
                "follow_up_work", "copied_for_tool", "auto_create_work_form_configuation_id"
        };
    }

    /** Columns of work_check_in_check_out_locations, in the order its readers take them by index. */
    public static final class WorkCheckInCheckOutLocations {
        public static final String[] COLUMNS = {
                "_id", "remote_id", "work_check_in_location_id", "work_check_in_location_time",
                "work_check_in_reason_id", "work_check_in_reason", "work_check_out_location_id",
                "work_check_out_location_time", "local_created_time", "local_modified_time",
                "server_creation_time", "server_modified_time", "work_id", "dirty", "emp_id",
                "forced_work_check_in_check_out", "work_check_in_lat", "work_check_in_long",
                "work_check_out_lat", "work_check_out_long", "check_out_reason_id", "check_out_reason",
                "check_out_before_min_time", "auto_check_out", "work_check_in_form_id"
        };
    }

    /** Columns of work_fields_unique_configurations, in the order its readers take them by index. */
    public static final class WorkFieldsUniqueConfigurations {
        public static final String[] ALL_COLUMNS = {
                "_id", "work_spec_id", "field_unique_id", "unique_check_enabled", "modifiedBY",
                "remote_modification_time"
        };
    }

    /** Columns of work_flow_entity_mappings, in the order its readers take them by index. */
    public static final class WorkFlowEntityMappings {
        public static final String[] ALL_COLUMNS = {
                "_id", "work_flow_id", "mapping_entity_id", "entity_type", "checked", "remote_id",
                "default_workflow"
        };
    }

    /** Columns of workflow_entity_visibility_conditions, in the order its readers take them by index. */
    public static final class WorkflowEntityVisibilityConditions {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "work_flow_entity_map_id", "is_section_field",
                "target_field_expression", "value_ids", "value", "field_datatype", "condition",
                "visibility_type", "conjunction", "form_spec_unique_id"
        };
    }

    /** Columns of work_flow_specs, in the order its readers take them by index. */
    public static final class WorkFlowSpecColumns {
        public static final String[] PROJECTION = {
                "_id", "name", "form_spec_id", "can_approve", "can_edit_approval_form", "deleted",
                "multi_instance"
        };
    }

    /** Columns of work_flow_stage, in the order its readers take them by index. */
    public static final class WorkFlowStages {
        public static final String[] ALL_COLUMNS = {
                "_id", "work_flow_id", "stage_name", "deleted"
        };
    }

    /** Columns of work_flow_status, in the order its readers take them by index. */
    public static final class WorkFlowStatusColumns {
        public static final String[] PROJECTION = {
                "_id", "remote_id", "local_form_id", "work_flow_id", "stage_id", "status", "remarks",
                "created_by", "created_by_name", "created_time", "temporary", "dirty",
                "local_creation_time", "local_modification_time", "remote_form_id", "stage_name",
                "status_message", "approver_id", "approver_type", "approver_group_id", "stage_rank",
                "reviewer_id", "actions_allowed", "work_action_performed", "stage_type", "next_stage_id"
        };
    }

    /** Columns of work_form_auto_fill_field_mapping_specs, in the order its readers take them by index. */
    public static final class WorkFormAutoFillFieldMappingSpecs {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_auto_fill_id", "work_field_spec_unique_id", "form_field_spec_unique_id",
                "field_type", "ediatble", "source_type", "source_spec_unique_id", "source_spec_id"
        };
    }

    /** Columns of work_form_auto_fill_specs, in the order its readers take them by index. */
    public static final class WorkFormAutoFillSpecs {
        public static final String[] PROJECTION = {
                "_id", "form_spec_unique_id", "enable", "action_spec_id", "section_auto_fill",
                "deleted"
        };
    }

    /** Columns of working_hours, in the order its readers take them by index. */
    public static final class WorkingHoursColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "day_of_week", "title", "start_time", "end_time"
        };
    }

    /** Columns of work_specs, in the order its readers take them by index. */
    public static final class WorkSpecColumns {
        public static final String[] ALL_COLUMNS = {
                "_id", "name", "description", "company_id", "form_spec_unique_id", "deleted",
                "created_by", "modified_by", "visible", "layout_template", "remove_blank_lines",
                "capture_rejection_reasons", "rejection_form_spec_unique_id", "work_sharing",
                "work_checkin_enabled", "allowing_work_owner_to_perform_actions",
                "enable_assign_actions", "server_modification_time", "can_reject_work",
                "visible_only_manager_works", "eligible_employeeids_work_sync", "global_search",
                "allowing_work_creator_to_perform_actions", "delete_on_end_time_complete",
                "clean_on_work_complete", "can_modify_work_when_same_unique_key_exists",
                "cleanUp_not_actionable_works", "restrict_hierarchy_to_perform_actions",
                "show_only_actionable", "allow_work_creation_from_mobile", "is_online_work",
                "end_time_duration_enabled", "end_time_duration", "enable_assignment_service",
                "limit_for_work_assignMent_service", "max_works_for_acceptence",
                "work_checkin_form_enabled", "work_checkin_form_spec_unique_id",
                "mobile_view_for_action_display", "enable_work_clone", "assignment_type",
                "work_action_flow_mandatory", "work_tree_structure_enabled", "autoComplete",
                "autoCompleteFieldSpecUniqueId", "notification_content", "default_work_sort_filter",
                "capture_location", "enable_webprint_on_mobile", "can_reject_work_action_invitations"
        };
        public static final String[] PROJECTION = ALL_COLUMNS;
        public static final String[] FULL_PROJECTION = ALL_COLUMNS;
    }

    /** Columns of work_spec_field_labels, in the order its readers take them by index. */
    public static final class WorkSpecFieldLabels {
        public static final String[] ALL_COLUMNS = {
                "_id", "item_id", "label_name", "custom_label_name", "display_order", "item_type",
                "visibility", "work_spec_id", "created_by", "modified_by", "created_time",
                "modified_time"
        };
    }

    /** Columns of work_spec_form_spec_follow_ups, in the order its readers take them by index. */
    public static final class WorkSpecFormSpecFollowUps {
        public static final String[] ALL_COLUMNS = {
                "_id", "form_spec_unique_id", "work_form_spec_unique_id", "date_field_spec_unique_id",
                "enable"
        };
    }

    /** Columns of work_statuses, in the order its readers take them by index. */
    public static final class WorkStatuses {
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "local_work_id", "local_form_id", "work_spec_id", "action_spec_id",
                "completed", "completion_time", "dirty", "temporary", "created_time", "modified_time",
                "local_created_time", "local_modified_time", "checkin_id", "force_perform_work"
        };
    }

    /** Columns of work_to_form_filled_location_mappings, in the order its readers take them by index. */
    public static final class WorkToFormFilledLocationMappingColumns {
        public static final String[] PROJECTION = {
                "_id", "local_work_id", "dest_location_field_spec_unique_id",
                "source_location_field_spec_unique_id", "dest_action_local_form_id",
                "local_created_time", "local_source_work_history_id"
        };
    }

    /** Columns of work_unassignment_criterias, in the order its readers take them by index. */
    public static final class WorkUnassignmentCriterias {
        public static final String[] PROJECTION = {
                "_id", "remote_id", "company_id", "form_spec_uniqueId", "created_by", "modified_by",
                "created_time", "modified_time", "action_spec_id", "conjunction", "work_spec_id"
        };
    }

    /** Forms alone, with the columns Form reads. */
    public static final class FormColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "forms");
        public static final String[] ALL_COLUMNS = Forms.ALL_COLUMNS;
    }

    /** Forms joined with their specs, so the selection can test the spec's columns. */
    public static final class FormsContract {
        public static final Uri CONTENT_URI = Forms.CONTENT_URI;
        public static final String[] PROJECTION = Forms.PROJECTION;
    }

    /** The forms of one spec for the multi-select screen. */
    public static final class SpecForms {
        public static final Uri CONTENT_URI = FormColumns.CONTENT_URI;
        public static final String[] ALL_COLUMNS = Forms.ALL_COLUMNS;
    }

    /** Form specs under the alias s1, with the columns FormSpec reads. */
    public static final class FormSpecs {
        public static final Uri CONTENT_URI = FormSpecContract.CONTENT_URI;
        public static final String[] ALL_COLUMNS = FormSpecContract.ALL_COLUMNS;
    }

    /** Customer check-ins, in the order CheckInCheckOutLocation reads them. */
    public static final class CheckIns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "check_ins");
        public static final String[] PROJECTIONS = CheckInCheckOutLocationCursor.ALL_COLUMNS;
    }

    /** Customers of a route plan and the customer looked up by id (path /id). */
    public static final class CustomerContract {
        public static final Uri CONTENT_URI = Customers.CONTENT_URI;
        public static final Uri contentUri = Customers.CONTENT_URI;
        public static final String[] PROJECTION = Customers.ALL_COLUMNS;
        public static final String[] projection = Customers.ALL_COLUMNS;
        public static final String[] LOCATION_PROJECTION = {
                "_id", "remote_id", "name", "latitude", "longitude", "local_creation_time"
        };
    }

    /** Rows of the anniversary list: the customer dates and the reminders. */
    public static final class AnniversaryColumns {
        public static final String[] projection = {
                "_id", "customerId", "remoteId", "anniversaryTypeId", "day", "month", "year",
                "cust_name", "workSpec_name", "remarks"
        };
    }

    /**
     * A customer's history: jobs, forms, route plans and works of that customer, and the histories
     * fetched from the server. The selection is the customer's local id. Each row id carries its
     * kind: 10^15 jobs, 2*10^15 forms, 3*10^15 route plans, 4*10^15 works, 5*10^15 fetched rows.
     */
    public static final class CustomerHistories {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "customer_histories");
        public static final String[] PROJECTION = {
                "_id", "type", "title", "time", "extra_info", "start_time", "end_time", "dirty"
        };
    }

    /** The same history for a custom entity; the selection is the entity's local id. */
    public static final class CustomEntityHistories {
        public static final Uri uri = Uri.withAppendedPath(AUTHORITY_URI, "custom_entity_histories");
        public static final String[] projection = CustomerHistories.PROJECTION;
    }

    /** List identifiers of the entities of one spec; the spec id is the selection argument. */
    public static final class EntityListItems {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "entity_list_items");
    }

    /** Leave types: the entities of the leave type spec, with their period. */
    public static final class LeaveTypes {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "leave_types");
        public static final String[] PROJECTION = {
                "_id", "name", "entity_spec_id", "remote_id", "period_id"
        };
    }

    /** Assigned route plans; RoutePlanAdapter reads the id and the name. */
    public static final class Routes {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "assigned_routes");
        public static final String[] PROJECTION = {
                "_id", "type", "route_name", "start_date", "end_date", "completion_time", "dirty"
        };
    }

    /** The settings table, and the keys and defaults its callers share. */
    public static final class SettingsKeys {
        public static final Uri contentUri = Uri.withAppendedPath(AUTHORITY_URI, "settings");
        public static final String[] projection = {"_id", "key", "value"};
        public static final boolean DEFAULT_SHOW_STOP_WORK_DIALOG = true;
        /** Value of the showCustomersMapped setting: only the customers mapped to the employee. */
        public static final Long MAPPED_CUSTOMERS_ONLY = 1L;
        /** Value of the showCustomersMapped setting (its default): every customer. */
        public static final Long NO_TERRITORY_MAPPING = 0L;
    }

    /** Values of the customer mapping setting, as CustomerRepository compares them. */
    public static final class CustomerMapping {
        public static final Long ALL = SettingsKeys.NO_TERRITORY_MAPPING;
        public static final Long MAPPED = SettingsKeys.MAPPED_CUSTOMERS_ONLY;
    }

    /** The forms attached to a work: form id, spec id, creation time and identifier value. */
    public static final class WorkAttachmentForms {
        public static final String[] ALL_COLUMNS = {
                "forms._id AS _id", "forms.form_spec_id AS form_spec_id",
                "forms.local_creation_time AS local_creation_time", "fields.local_value AS identifier"
        };
    }

    /** Passed where WorkAttachmentFormMappingDao takes a projection for the attached forms. */
    public static final class WorkAttachmentFormMappings {
        public static final String[] PROJECTION = WorkAttachmentForms.ALL_COLUMNS;
    }

    /** Columns of work_status_histories, in the order WorkStatusHistoryDto reads them. */
    public static final class HistoryColumns {
        public static final String[] columns = {
                "_id", "remote_id", "local_work_id", "action_spec_id", "work_spec_id", "local_form_id",
                "completed", "completion_time", "dirty", "temporary", "created_by", "modified_by",
                "created_time", "local_created_time", "checkin_id", "force_perform_work",
                "work_checkin_id", "invalidate_work_history", "validity", "isDraft"
        };
    }

    /** Columns of works, in the order Work reads them by index. */
    public static final class Works {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "works");
        public static final String[] ALL_COLUMNS = {
                "_id", "remote_id", "work_spec_id", "local_form_id", "parent_local_work_id",
                "parent_action_id", "created_by", "modified_by", "created_time", "modified_time",
                "local_created_time", "local_modified_time", "temporary", "dirty", "tree_dirty", "read",
                "cached", "distance", "favorite", "recurring_parent_id", "rejected", "rejected_time",
                "assigned_to", "is_invitation", "invitation_state", "accepted", "previous_action_spec_id",
                "next_action_spec_ids", "android_event_id", "invitation_event_time", "deleted",
                "rejected_by", "rejected_form_id", "work_sharing", "work_sharing_emp_ids",
                "can_reject_invitation", "is_sub_task_work", "sub_task_parent_work_id",
                "sub_task_parent_work_local_id", "work_process_sub_task_spec_id",
                "work_fields_unique_configuration_id", "is_actionable",
                "is_actionable_to_show_work_invitation", "local_media_path", "is_actionable_to_subordinates",
                "is_work_relevant", "is_work_relevant_to_subordinates", "is_online_work",
                "is_work_downloaded_from_online_search", "is_assigned_work",
                "un_assigned_work_priority_order", "application_number", "current_role", "abm_authority",
                "current_rank_updated_count", "visibility_type", "extension_pending", "status_locked",
                "local_media_path", "on_hold", "hold_requested"
        };
        public static final String[] EXTENDED_COLUMNS = ALL_COLUMNS;
    }

    /** Columns of the work view (DatabaseSchemaSetup.getWorkFormFieldsSubquery), by index. */
    public static final class WorkFormFields {
        public static final String[] PROJECTION = DatabaseSchemaSetup.WORK_VIEW_COLUMNS;
    }

    /**
     * The works list of the invitations screen reads the work view, by index: its id, form, spec
     * (2, where the view has the remote id), start (11) and end (13).
     */
    public static final class WorkColumns {
        public static final String[] PROJECTION = WorkFormFields.PROJECTION.clone();

        static {
            PROJECTION[2] = "work_spec_id";
            PROJECTION[3] = "remote_id";
        }
    }

    /** The attachments of a tool, grouped by the configured group-by field. */
    public static final class MobileAppToolAttachments {
        /**
         * The forms attached to the work with the configured group, title and subtitle fields:
         * _id, local_work_id, group_by_field_id, group_by_field_vale, form_spec_id, title, subtitle,
         * thumbnail path, draft, local_creation_time, remote_id, editable, work status id.
         */
        public static String buildQuery(Long workId, MobileAppToolAttachmentConfiguration configuration) {
            String group = DatabaseUtils.sqlEscapeString(String.valueOf(configuration.getGroupByFieldUid()));
            String title = DatabaseUtils.sqlEscapeString(String.valueOf(configuration.getTitleFieldUid()));
            String subTitle = DatabaseUtils.sqlEscapeString(String.valueOf(configuration.getSubTitleFieldUid()));
            return "SELECT f._id AS _id, m.local_work_id AS local_work_id,"
                    + " (SELECT g.field_spec_id FROM fields g WHERE g.local_form_id = f._id AND g.field_spec_unique_id = " + group + ") AS group_by_field_id,"
                    + " (SELECT g.remote_value FROM fields g WHERE g.local_form_id = f._id AND g.field_spec_unique_id = " + group + ") AS group_by_field_vale,"
                    + " f.form_spec_id AS form_spec_id,"
                    + " (SELECT t.remote_value FROM fields t WHERE t.local_form_id = f._id AND t.field_spec_unique_id = " + title + ") AS title,"
                    + " (SELECT s.remote_value FROM fields s WHERE s.local_form_id = f._id AND s.field_spec_unique_id = " + subTitle + ") AS subtitle,"
                    + " (SELECT ff.local_media_path FROM form_files ff WHERE ff.local_form_id = f._id AND ff.local_media_path IS NOT NULL LIMIT 1) AS thumbnail,"
                    + " f.draft AS draft, f.local_creation_time AS local_creation_time, f.remote_id AS remote_id,"
                    + " f.draft AS editable,"
                    + " (SELECT h._id FROM work_status_histories h WHERE h.local_form_id = f._id LIMIT 1) AS work_status_id"
                    + " FROM work_attachments_form_mappings m JOIN forms f ON f._id = m.local_form_id"
                    + " WHERE m.local_work_id = " + workId + " AND f.temporary = 'false'"
                    + " ORDER BY group_by_field_id, f.local_creation_time";
        }
    }

    /** The identifier flag a form field carries when it names the form's customer. */
    public static final class FormFieldIdentifiers {
        public static final Boolean CUSTOMER = Boolean.TRUE;
    }

    /** Skeleton field spec ids of a work's system fields, as the server sends them. */
    public static final class WorkSkeletonFieldSpecIds {
        public static final Long workName = 1L;
        public static final Long workDescription = 2L;
        public static final Long workStarts = 3L;
        public static final Long workEnds = 4L;
        public static final Long workPriority = 5L;
        public static final Long workCustomer = 6L;
        public static final Long workEmployee = 7L;
    }

    /** The work fields that FormFragment fills for a work form. */
    public static final class WorkFields {
        public static final Long START_TIME_ID = WorkSkeletonFieldSpecIds.workStarts;
        public static final Long END_TIME_ID = WorkSkeletonFieldSpecIds.workEnds;
        public static final Long EMPLOYEE_ID = WorkSkeletonFieldSpecIds.workEmployee;
    }

    /**
     * Skeleton and configured field spec ids. The work fields share the work skeleton ids; the
     * others are the ids of the system forms and lists (customer form, stock, unit conversion,
     * promotions, discounts, periods, leads) as the server configures them.
     */
    public static final class ColumnIds {
        public static final Long startDateFieldId = WorkSkeletonFieldSpecIds.workStarts;
        public static final Long endDateFieldId = WorkSkeletonFieldSpecIds.workEnds;
        public static final Long START_SKELETON_ID = WorkSkeletonFieldSpecIds.workStarts;
        public static final Long ENDING_DATE = WorkSkeletonFieldSpecIds.workEnds;
        public static final Long SCHEDULED_TIME_FIELD_SPEC_ID = WorkSkeletonFieldSpecIds.workStarts;
        public static final Long COMPLETED_TIME_FIELD_SPEC_ID = WorkSkeletonFieldSpecIds.workEnds;
        public static final Long CUSTOMER_SELECTOR = WorkSkeletonFieldSpecIds.workCustomer;
        public static final Long EMPLOYEE_FIELD_SPEC_ID = WorkSkeletonFieldSpecIds.workEmployee;
        public static final Long SKELETON_FIELD_SPEC_EMPLOYEE_ID = WorkSkeletonFieldSpecIds.workEmployee;
        public static final Long SKELETON_FIELD_SPEC_REFERENCE_ID = 8L;
        public static final Long INCLUDE_FIELD_SPECS_WITH_LABEL = 9L;
        public static final Long AUTOFILL_HIDDEN_SPEC_ID = 10L;
        public static final Long skeletonSpecIdColumn = 11L;

        // customer form
        public static final Long flagFieldId = 21L;
        public static final Long customerIdFieldId = 22L;
        public static final Long nameFieldId = 23L;
        public static final Long secondaryFieldId = 24L;
        public static final Long phoneFieldId = 25L;
        public static final Long ownerFieldId = 26L;
        public static final Long contactFieldId = 27L;
        public static final Long categoryFieldId = 28L;
        public static final Long emailFieldId = 29L;
        public static final Long taxFieldId = 30L;
        public static final Long locationFieldId = 31L;

        // leads and assignments
        public static final Long entitySpecId = 41L;
        public static final Long leadFieldSpecId = 42L;
        public static final Long amountFieldSpecId = 43L;
        public static final Long employeeFieldSpecId = 44L;
        public static final Long referenceFieldSpecId = 45L;
        public static final Long uniqueIdFieldSpecId = 46L;
        public static final Long assignmentCodeFieldSpecId = 47L;
        public static final Long lastLeadCodeFieldSpecId = 48L;
        public static final Long linkedCodeFieldSpecId = 49L;
        public static final Long recordIdColumn = 50L;
        public static final Long valueColumn = 51L;
        public static final Long amountColumn = 52L;
        public static final Long employeeColumn = 53L;
        public static final Long entityColumn = 54L;
        public static final Long remarkColumn = 55L;
        public static final Long remoteColumn = 56L;
        public static final Long remoteValueColumn = 57L;
        public static final Long linkedValueColumn = 58L;
        public static final Long MobileRemainingQuantity = 59L;
        public static final Long MobileAdvancedRemainingQuantity = 60L;

        // stock list, per configuration (no suffix, B)
        public static final Long STOCK_ENTITY_SPEC_ID = 101L;
        public static final Long STOCK_PRODUCT_FIELD_ID = 102L;
        public static final Long STOCK_QUANTITY_FIELD_ID = 103L;
        public static final Long STOCK_UOM_FIELD_ID = 104L;
        public static final Long STOCK_EMPLOYEE_FIELD_ID = 105L;
        public static final Long STOCK_REMOTE_ID_FIELD_ID = 106L;
        public static final Long STOCK_ENTITY_SPEC_ID_B = 111L;
        public static final Long STOCK_PRODUCT_FIELD_ID_B = 112L;
        public static final Long STOCK_QUANTITY_FIELD_ID_B = 113L;
        public static final Long STOCK_UOM_FIELD_ID_B = 114L;
        public static final Long STOCK_EMPLOYEE_FIELD_ID_B = 115L;
        public static final Long STOCK_REMOTE_ID_FIELD_ID_B = 116L;

        // unit of measure and conversion lists
        public static final Long UOM_PRODUCT_FIELD_ID = 121L;
        public static final Long UOM_UNIT_FIELD_ID = 122L;
        public static final Long UOM_PRODUCT_FIELD_ID_B = 123L;
        public static final Long UOM_UNIT_FIELD_ID_B = 124L;
        public static final Long CONVERSION_ENTITY_SPEC_ID = 131L;
        public static final Long CONVERSION_PRODUCT_FIELD_ID = 132L;
        public static final Long CONVERSION_FROM_UNIT_FIELD_ID = 133L;
        public static final Long CONVERSION_TO_UNIT_FIELD_ID = 134L;
        public static final Long CONVERSION_MULTIPLIER_FIELD_ID = 135L;
        public static final Long CONVERSION_ENTITY_SPEC_ID_B = 141L;
        public static final Long CONVERSION_PRODUCT_FIELD_ID_B = 142L;
        public static final Long CONVERSION_FROM_UNIT_FIELD_ID_B = 143L;
        public static final Long CONVERSION_TO_UNIT_FIELD_ID_B = 144L;
        public static final Long CONVERSION_MULTIPLIER_FIELD_ID_B = 145L;
        public static final Long PRODUCT_LINKED_VALUE_FIELD_ID = 151L;
        public static final Long PRODUCT_LINKED_VALUE_FIELD_ID_B = 152L;

        // promotions, per configuration (no suffix, B, C)
        public static final Long PROMOTION_ENTITY_SPEC_ID = 201L;
        public static final Long PROMOTION_PRODUCT_FIELD_ID = 202L;
        public static final Long PROMOTION_FROM_QUANTITY_FIELD_ID = 203L;
        public static final Long PROMOTION_TO_QUANTITY_FIELD_ID = 204L;
        public static final Long PROMOTION_ITEM_FIELD_ID = 205L;
        public static final Long PROMOTION_ITEM_GROUP_FIELD_ID = 206L;
        public static final Long PROMOTION_ITEM_LINK_TYPE_FIELD_ID = 207L;
        public static final Long PROMOTION_DOC_NO_FIELD_ID = 208L;
        public static final Long PROMOTION_LOOKUP_FIELD_ID = 209L;
        public static final Long PROMOTION_ENTITY_SPEC_ID_B = 211L;
        public static final Long PROMOTION_PRODUCT_FIELD_ID_B = 212L;
        public static final Long PROMOTION_FROM_QUANTITY_FIELD_ID_B = 213L;
        public static final Long PROMOTION_TO_QUANTITY_FIELD_ID_B = 214L;
        public static final Long PROMOTION_ITEM_FIELD_ID_B = 215L;
        public static final Long PROMOTION_ITEM_GROUP_FIELD_ID_B = 216L;
        public static final Long PROMOTION_ITEM_LINK_TYPE_FIELD_ID_B = 217L;
        public static final Long PROMOTION_DOC_NO_FIELD_ID_B = 218L;
        public static final Long PROMOTION_LOOKUP_FIELD_ID_B = 219L;
        public static final Long PROMOTION_ENTITY_SPEC_ID_C = 221L;
        public static final Long PROMOTION_PRODUCT_FIELD_ID_C = 222L;
        public static final Long PROMOTION_FROM_QUANTITY_FIELD_ID_C = 223L;
        public static final Long PROMOTION_TO_QUANTITY_FIELD_ID_C = 224L;
        public static final Long PROMOTION_ITEM_FIELD_ID_C = 225L;
        public static final Long PROMOTION_ITEM_GROUP_FIELD_ID_C = 226L;
        public static final Long PROMOTION_ITEM_LINK_TYPE_FIELD_ID_C = 227L;
        public static final Long PROMOTION_DOC_NO_FIELD_ID_C = 228L;

        // discounts, per configuration (no suffix, B, C)
        public static final Long DISCOUNT_ENTITY_SPEC_ID = 301L;
        public static final Long DISCOUNT_PRODUCT_FIELD_ID = 302L;
        public static final Long DISCOUNT_FROM_QUANTITY_FIELD_ID = 303L;
        public static final Long DISCOUNT_TO_QUANTITY_FIELD_ID = 304L;
        public static final Long DISCOUNT_ITEM_FIELD_ID = 305L;
        public static final Long DISCOUNT_ITEM_GROUP_FIELD_ID = 306L;
        public static final Long DISCOUNT_ITEM_LINK_TYPE_FIELD_ID = 307L;
        public static final Long DISCOUNT_DOC_NO_FIELD_ID = 308L;
        public static final Long DISCOUNT_AMOUNT_FIELD_ID = 309L;
        public static final Long DISCOUNT_PERCENTAGE_FIELD_ID = 310L;
        public static final Long DISCOUNT_ENTITY_SPEC_ID_B = 311L;
        public static final Long DISCOUNT_PRODUCT_FIELD_ID_B = 312L;
        public static final Long DISCOUNT_FROM_QUANTITY_FIELD_ID_B = 313L;
        public static final Long DISCOUNT_TO_QUANTITY_FIELD_ID_B = 314L;
        public static final Long DISCOUNT_ITEM_FIELD_ID_B = 315L;
        public static final Long DISCOUNT_ITEM_GROUP_FIELD_ID_B = 316L;
        public static final Long DISCOUNT_ITEM_LINK_TYPE_FIELD_ID_B = 317L;
        public static final Long DISCOUNT_DOC_NO_FIELD_ID_B = 318L;
        public static final Long DISCOUNT_AMOUNT_FIELD_ID_B = 319L;
        public static final Long DISCOUNT_PERCENTAGE_FIELD_ID_B = 320L;
        public static final Long DISCOUNT_ENTITY_SPEC_ID_C = 321L;
        public static final Long DISCOUNT_PRODUCT_FIELD_ID_C = 322L;
        public static final Long DISCOUNT_FROM_QUANTITY_FIELD_ID_C = 323L;
        public static final Long DISCOUNT_TO_QUANTITY_FIELD_ID_C = 324L;
        public static final Long DISCOUNT_ITEM_FIELD_ID_C = 325L;
        public static final Long DISCOUNT_ITEM_GROUP_FIELD_ID_C = 326L;
        public static final Long DISCOUNT_ITEM_LINK_TYPE_FIELD_ID_C = 327L;
        public static final Long DISCOUNT_DOC_NO_FIELD_ID_C = 328L;
        public static final Long DISCOUNT_AMOUNT_FIELD_ID_C = 329L;
        public static final Long DISCOUNT_PERCENTAGE_FIELD_ID_C = 330L;

        // periods (no suffix, C)
        public static final Long PERIOD_ENTITY_SPEC_ID = 401L;
        public static final Long PERIOD_FROM_DATE_FIELD_ID = 402L;
        public static final Long PERIOD_TO_DATE_FIELD_ID = 403L;
        public static final Long PERIOD_ENTITY_SPEC_ID_C = 411L;
        public static final Long PERIOD_FROM_DATE_FIELD_ID_C = 412L;
        public static final Long PERIOD_TO_DATE_FIELD_ID_C = 413L;

        /** Filter of the leaves screen. */
        public enum LeaveStatus {
            ALL, APPROVED, PENDING, REJECTED
        }
    }

    /** Skeleton ids of the system fields that some forms carry. */
    public static final class IdsColumnSplit {
        public static final Long GeoLocation = 501L;
        public static final Long SiteID = 502L;
        public static final Long TemperatureSensorsData = 503L;
        public static final Long TemperatureSensorsRefreshTime = 504L;
        public static final Long UserName = 505L;
        public static final Long UserPerformedLocalActivity = 506L;
        public static final Long UserPerformedRemoteActivity = 507L;
    }

    /** Stock fields of the stock form. */
    public static final class StockFieldSpecs {
        public static final Long quantityFieldSpecId = 511L;
        public static final Long valueFieldSpecId = 512L;
        public static final Long warehouseQuantityFieldSpecId = 513L;
        public static final Long warehouseValueFieldSpecId = 514L;
    }

    /** Quantity fields of the order form. */
    public static final class FieldIds {
        public static final Long quantityFieldId = 521L;
        public static final Long alternateQuantityFieldId = 522L;
    }

    /** Unit price list fields; the value is the field spec id as text. */
    public static final class UnitPriceEntityEntry {
        public static final String COLUMN_COMMISSION = "531";
        public static final String COLUMN_CP = "532";
    }

    /** Skeleton entity specs. */
    public static final class SkeletonSpecs {
        public static final Long firstSpecId = 541L;
        public static final Long secondSpecId = 542L;
    }

    /** Skeleton field of the invisible system fields. */
    public static final class SkeletonFields {
        public static final Long INVISIBLE_SYSTEM_FIELDS = 551L;
    }

    /** MQTT client states reported to MqttActionHandler. */
    public static final class Mqtt {
        public enum Action {
            CONNECTED, CONNECTING, PUBLISH, SUBSCRIBE, DISCONNECTED
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase database() {
        return DatabaseManager.getInstance(getContext()).getDatabase().getDatabaseHandle();
    }

    /**
     * The table, join or view that a URI's first path segment names. The history and list-item
     * URIs take their key in the selection (see query), so they are built there.
     */
    private String tableFor(String path) {
        switch (path) {
            case "forms_with_specs":
                return "forms JOIN form_specs ON forms.form_spec_id = form_specs._id";
            case "forms_with_workflow":
                return "forms JOIN form_specs ON forms.form_spec_id = form_specs._id"
                        + " LEFT OUTER JOIN work_flow_entity_mappings ON form_specs.unique_id = work_flow_entity_mappings.mapping_entity_id"
                        + " LEFT OUTER JOIN work_flow_specs ON work_flow_entity_mappings.work_flow_id = work_flow_specs._id"
                        + " LEFT OUTER JOIN work_flow_status ON forms._id = work_flow_status.local_form_id";
            case "form_specs":
                return "form_specs s1";
            case "check_ins":
                return "check_in_check_out_locations";
            case "customers":
                return "customers_view";
            case "anniversaries":
                return "(" + AnniversaryRepository.getInstance(getContext()).getReminderQuery() + ")";
            case "works":
                return "(" + DatabaseSchemaSetup.getWorkFormFieldsSubquery(null,
                        SettingsStore.getInstance(getContext()).getString("employeeUnderId")) + ") AS work_form_fields_view";
            default:
                return path;
        }
    }

    /** The table that inserts, updates and deletes on a URI go to. */
    private static String baseTable(String path) {
        switch (path) {
            case "forms_with_specs":
            case "forms_with_workflow":
                return "forms";
            case "check_ins":
                return "check_in_check_out_locations";
            case "anniversaries":
                return "anniversary_matters";
            default:
                return path;
        }
    }

    private static String idColumn(String path) {
        switch (path) {
            case "forms_with_specs":
            case "forms_with_workflow":
                return "forms._id";
            case "form_specs":
                return "s1._id";
            default:
                return "_id";
        }
    }

    /**
     * A customer's or custom entity's history: its jobs, forms, route plans and works, each row
     * id offset by its kind, and the rows fetched from the server, newest first.
     */
    private static String historyQuery(String key, boolean customEntity) {
        String customerFields = "SELECT local_form_id FROM fields WHERE field_type = "
                + (customEntity ? "32" : "7") + " AND local_value = " + key;
        StringBuilder sql = new StringBuilder();
        if (!customEntity) {
            sql.append("SELECT _id + 1000000000000000 AS _id, 1 AS type, title, start_time AS time, description AS extra_info,"
                    + " start_time, end_time, dirty FROM jobs WHERE temporary = 'false' AND local_customer_id = ").append(key)
                    .append(" UNION ALL SELECT a._id + 3000000000000000 AS _id, 3 AS type, a.route_name AS title, a.start_date AS time,"
                            + " '' AS extra_info, a.start_date AS start_time, a.end_date AS end_time, a.dirty FROM assigned_routes a"
                            + " WHERE a.deleted != 'true' AND a._id IN (SELECT local_assigned_route_id FROM customer_status WHERE customer_id = ")
                    .append(key).append(") UNION ALL ");
        }
        sql.append("SELECT f._id + 2000000000000000 AS _id, 2 AS type, s.title AS title, f.local_creation_time AS time,"
                + " f.form_identifier AS extra_info, f.local_creation_time AS start_time, f.local_modification_time AS end_time,"
                + " f.dirty FROM forms f JOIN form_specs s ON s._id = f.form_spec_id WHERE f.temporary = 'false'"
                + " AND f._id NOT IN (SELECT local_form_id FROM works) AND f._id IN (").append(customerFields).append(")")
                .append(" UNION ALL SELECT w._id + 4000000000000000 AS _id, 4 AS type, ws.name AS title, w.created_time AS time,"
                        + " '' AS extra_info, w.created_time AS start_time, w.modified_time AS end_time, w.dirty FROM works w"
                        + " JOIN work_specs ws ON ws._id = w.work_spec_id WHERE w.temporary = 'false' AND w.local_form_id IN (")
                .append(customerFields).append(")")
                .append(" UNION ALL SELECT _id + 5000000000000000 AS _id, type, title, created_time AS time, '' AS extra_info,"
                        + " start_time, end_time, 'false' AS dirty FROM ")
                .append(customEntity ? "custom_entity_histories" : "customer_histories");
        return sql.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String path = segments.get(0);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (path) {
            case "customer_histories":
            case "custom_entity_histories":
                // the selection carries the customer's or entity's local id
                builder.setTables("(" + historyQuery(String.valueOf(Long.parseLong(selection)),
                        "custom_entity_histories".equals(path)) + ")");
                selection = null;
                selectionArgs = null;
                if (sortOrder == null) {
                    sortOrder = "start_time DESC";
                }
                break;
            case "entity_list_items":
                // the selection is the caller's title for the list; the argument is the spec id
                builder.setTables("entities");
                selection = "entity_spec_id = ? AND deleted = 'false'";
                break;
            case "customers":
                // the view holds a part of the table's columns (CustomerRepository.rebuildCustomersView)
                builder.setTables(tableFor(path));
                projection = heldColumns(tableFor(path), projection);
                break;
            case "assigned_routes":
                // the routes list (RoutePlansFragment): the assigned routes, then the route plans,
                // each row id offset by its kind (1, 2); its loaders hand their tab's number where a
                // sort order goes
                builder.setTables("(SELECT _id + 1000000000000000 AS _id, 1 AS type, route_name, start_date, end_date,"
                        + " completion_time, dirty, deleted, cached FROM assigned_routes UNION ALL SELECT _id + 2000000000000000,"
                        + " 2, name, NULL, NULL, NULL, 'false', deleted, 'false' FROM route_plans)");
                if (sortOrder == null || sortOrder.matches("\\d+")) {
                    sortOrder = "type, start_date";
                }
                break;
            default:
                builder.setTables(tableFor(path));
        }
        if (segments.size() > 1) {
            builder.appendWhere(idColumn(path) + " = ");
            builder.appendWhereEscapeString(segments.get(1));
        }
        Cursor cursor = builder.query(database(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** The columns of the projection that the table or view holds, in the projection's order. */
    private String[] heldColumns(String table, String[] projection) {
        if (projection == null) {
            return null;
        }
        Cursor cursor = database().rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        List<String> held = Arrays.asList(cursor.getColumnNames());
        cursor.close();
        List<String> kept = new ArrayList<>();
        for (String column : projection) {
            // an expression (RoutePlanDetailActivity's route order) stays
            if (held.contains(column) || !column.trim().matches("\\w+")) {
                kept.add(column);
            }
        }
        return kept.toArray(new String[0]);
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return (segments.size() > 1 ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + AUTHORITY + "." + segments.get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database().insert(baseTable(uri.getPathSegments().get(0)), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id == -1 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        int count = database().update(baseTable(segments.get(0)), values, withId(segments, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        int count = database().delete(baseTable(segments.get(0)), withId(segments, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String withId(List<String> segments, String selection) {
        if (segments.size() < 2) {
            return selection;
        }
        String idClause = "_id = " + DatabaseUtils.sqlEscapeString(segments.get(1));
        return selection == null ? idClause : idClause + " AND (" + selection + ")";
    }
}
