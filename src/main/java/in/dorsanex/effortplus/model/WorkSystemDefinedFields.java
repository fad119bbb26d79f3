/*
 * Reads the system-defined work values (name, description, start, end, priority, customer,
 * employee) that are stored as ordinary field rows of one work form. load runs a single pivot
 * query that turns the form's field rows into one row of seven columns. fillFromCursor then maps
 * those columns by position into the fields and records the work and form ids passed in. Getters
 * expose the employee id and the start and end dates.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.Serializable;
import java.util.Date;

public final class WorkSystemDefinedFields implements Serializable{

    private String workName;
    private String workDescription;
    private Date worksStarts;
    private Date worksEnds;
    private String workPriority;
    private Long workCustomer;
    private Long workEmployeeId;
    private Long localWorkId;
    private Long localWorkFormId;

    /**
     * Returns null when the form has no field for any of the skeleton specs. The form id is
     * concatenated into the SQL, so a null workFormId becomes the text null and matches no row.
     */
    public static WorkSystemDefinedFields load(DatabaseWrapper db, Long forWorkId, Long workFormId) {
        Cursor c = null;
        try {
            // Each skeleton spec id comes from EffortProvider and is turned to text for the CASE
            // branches. The IN list below concatenates the same Long values directly, which gives
            // the same digits.
            Long workSkeletonName = EffortProvider.WorkSkeletonFieldSpecIds.workName;
            String _workSkeletonName = String.valueOf(workSkeletonName);
            Long workSkeletonDescription = EffortProvider.WorkSkeletonFieldSpecIds.workDescription;
            String _workSkeletonDescription = String.valueOf(workSkeletonDescription);
            Long workSkeletonStarts = EffortProvider.WorkSkeletonFieldSpecIds.workStarts;
            String _workSkeletonStarts = String.valueOf(workSkeletonStarts);
            Long workSkeletonEnds = EffortProvider.WorkSkeletonFieldSpecIds.workEnds;
            String _workSkeletonEnds = String.valueOf(workSkeletonEnds);
            Long workSkeletonPriority = EffortProvider.WorkSkeletonFieldSpecIds.workPriority;
            String _workSkeletonPriority = String.valueOf(workSkeletonPriority);
            Long workSkeletonCustomer = EffortProvider.WorkSkeletonFieldSpecIds.workCustomer;
            String _workSkeletonCustomer = String.valueOf(workSkeletonCustomer);
            Long workSkeletonEmpId = EffortProvider.WorkSkeletonFieldSpecIds.workEmployee;
            String _workSkeletonEmpId = String.valueOf(workSkeletonEmpId);


            // Produces one output row per form. Each group_concat keeps only the values of fields
            // whose spec matches its CASE, so the seven columns pivot the form's field rows. Text
            // values use remote_value, while customer and employee use local_value. If a form has
            // two fields for the same spec, SQLite joins them with a comma, so A and B become A,B.
            String wsdfQuery =
                    "SELECT "
                            + "group_concat(CASE fs.skeleton_form_field_spec_id WHEN " + _workSkeletonName +
                            " THEN fie.remote_value ELSE NULL END) AS work_name, "
                            + "group_concat(CASE fs.skeleton_form_field_spec_id WHEN " + _workSkeletonDescription +
                            " THEN fie.remote_value ELSE NULL END) AS work_desc, "
                            + "group_concat(CASE fs.skeleton_form_field_spec_id WHEN " + _workSkeletonStarts +
                            " THEN fie.remote_value ELSE NULL END) AS work_starts, "
                            + "group_concat(CASE fs.skeleton_form_field_spec_id WHEN " + _workSkeletonEnds +
                            " THEN fie.remote_value ELSE NULL END) AS work_ends, "
                            + "group_concat(CASE fs.skeleton_form_field_spec_id WHEN " + _workSkeletonPriority +
                            " THEN fie.remote_value ELSE NULL END) AS work_priority, "
                            + "group_concat(CASE fs.skeleton_form_field_spec_id WHEN " + _workSkeletonCustomer +
                            " THEN fie.local_value ELSE NULL END) AS work_customer, "
                            + "group_concat(CASE fs.skeleton_form_field_spec_id WHEN " + _workSkeletonEmpId +
                            " THEN fie.local_value ELSE NULL END) AS work_emp_local_id "
                            + " FROM fields fie "
                            + "JOIN forms f ON fie.local_form_id = f._id " +
                            "AND f._id = " + workFormId + " "
                            + "JOIN field_specs fs ON fie.field_spec_id = fs._id "
                            + "WHERE "
                            + " fs.skeleton_form_field_spec_id"
                            + " IN (" +
                            workSkeletonName + ","
                            + workSkeletonDescription + ","
                            + workSkeletonStarts + ","
                            + workSkeletonEnds + ","
                            + workSkeletonPriority + ","
                            + workSkeletonCustomer + ","
                            + workSkeletonEmpId +
                            ") GROUP BY fie.local_form_id";

            // No bind arguments are passed; every value is already in the SQL text.
            c = db.rawQuery(
                    wsdfQuery,
                    null);
            // GROUP BY over the single joined form yields at most one row, so only the first is
            // read. No matching field rows means no row at all.
            if (c.moveToNext()) {
                WorkSystemDefinedFields workSystemDefinedFields = new WorkSystemDefinedFields();
                workSystemDefinedFields.fillFromCursor(c, forWorkId, workFormId);
                return workSystemDefinedFields;
            }
            return null;
        } finally {
            // The cursor is also closed when fillFromCursor throws or when the method returns a
            // result.
            if (c != null) c.close();
        }

    }

    public Long getWorkEmployeeId() {
        return workEmployeeId;
    }

    public Date getWorksEnds() {
        return worksEnds;
    }

    public Date getWorksStarts() {
        return worksStarts;
    }

    /**
     * Column indices 0 to 6 follow the SELECT order in load: work_name, work_desc, work_starts,
     * work_ends, work_priority, work_customer, work_emp_local_id. Changing either side alone
     * assigns values to the wrong fields.
     */
    public void fillFromCursor(Cursor c, Long forWorkId, Long workFormId) {
        workName = c.isNull(0) ? null : c.getString(0);
        workDescription = c.isNull(1) ? null : c.getString(1);
        worksStarts = c.isNull(2) ? null : DateUtils2.parseDate(c.getString(2));
        worksEnds = c.isNull(3) ? null : DateUtils2.parseDate(c.getString(3));
        workPriority = c.isNull(4) ? null : c.getString(4);
        // Customer and employee come from local_value text and are read by the cursor as longs.
        workCustomer = c.isNull(5) ? null : c.getLong(5);
        workEmployeeId = c.isNull(6) ? null : c.getLong(6);
        // The work and form ids are not in the query result, so they are kept from the arguments.
        this.localWorkFormId = workFormId;
        this.localWorkId = forWorkId;

    }

    @Override
    public String toString() {
        return "WorkSystemDefinedFields{" +
                "workName='" + workName + '\'' +
                ", workDescription='" + workDescription + '\'' +
                ", worksStarts=" + worksStarts +
                ", worksEnds=" + worksEnds +
                ", workPriority='" + workPriority + '\'' +
                ", workCustomer=" + workCustomer +
                ", workEmployeeId=" + workEmployeeId +
                ", localWorkId=" + localWorkId +
                ", localWorkFormId=" + localWorkFormId +
                '}';
    }
}
