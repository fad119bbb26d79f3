/*
 * Keeps forms_groupings rows, each placing a form spec (by its unique id) into a group (by
 * groupId). getVisibleFormSpecIdsForGroup combines those rows with form_specs, the visibility
 * tables and settings read through SettingsStore to list the forms a group should show, returned
 * as a quoted, comma-separated string. save inserts a mapping or, if the insert does not take,
 * updates it by group and form or by form alone, using the two exists checks. Writes go through
 * the shared database and reads through DatabaseManager.getDatabase.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormsGroupingDto;

import java.util.ArrayList;
import java.util.List;

public class FormsGroupingDao2 {
    private static FormsGroupingDao2 instance;
    private Context context;

    private FormsGroupingDao2(Context context) {
        this.context = context;
    }

    public static FormsGroupingDao2 getInstance(Context context) {
        if (instance == null) {
            instance = new FormsGroupingDao2(context);
        }
        return instance;
    }

    public synchronized void deleteByGroupId(long groupId){
        DatabaseWrapper db = DatabaseManager.getInstance(context).getSharedDatabase();
        // Removes every mapping in the group at once.
        db.delete("forms_groupings", "groupId = " + groupId, null);
    }

    public String getVisibleFormSpecIdsForGroup(Long groupId) {
        DatabaseWrapper db = DatabaseManager.getInstance(context).getDatabase();
        SettingsStore settings = SettingsStore.getInstance(context);
        String groupFormUniqueIds = "";
        List<String> uniqueids = new ArrayList<>();
        String uniqueId = settings.getStringOr("signInFormSpecUniqueId", "");
        settings.getInt("formOnSignInSignOut", 0);

        // The exclusion clauses below are applied to the query.
        boolean signInForm_visibility = settings.getBoolean("hideFormSpecForSignInActivity", false);
        String excluded_singInForm_sepc = "";
        // The sign-in form is excluded only when a unique id is stored and the hide setting is on;
        // the same rule applies to the sign-out form below.
        if (!uniqueId.isEmpty() && signInForm_visibility) {
            excluded_singInForm_sepc = " AND s1.unique_id != '" + uniqueId + "'";
        }

        boolean signOutFormStatus = settings.getBoolean("hideFormSpecForSignOutActivity", false);
        String signOutFormSpecUniqueId = settings.getStringOr("signOutFormSpecUniqueId", "");
        String excludedSignOutFormSpec = "";
        if (!signOutFormSpecUniqueId.isEmpty() && signOutFormStatus) {
            excludedSignOutFormSpec = " AND s1.unique_id != '" + signOutFormSpecUniqueId + "'";
        }

        Cursor cursor = null;


        try {
            // Joining s1 to s2 on the same unique_id with a larger _id, then keeping only rows
            // where s2._id IS NULL, leaves just the newest form_specs row per unique id. That row
            // must meet all of these: visible and not withdrawn (stored as the strings 'true' and
            // 'false'), marked visible in form_spec_visibilty_in_forms, not system-defined, not
            // tied to a hidden activity spec that isn't deleted, and mapped to this groupId. The
            // groupId test in WHERE drops rows the LEFT JOIN left unmatched.
            cursor = db.rawQuery(" SELECT s1.unique_id FROM form_specs s1" +
                    " LEFT JOIN form_specs s2 ON s1.unique_id = s2.unique_id AND s1._id< s2._id" +
                    " LEFT JOIN forms_groupings ON forms_groupings.formSpecUniqueId =  s1 . unique_id" +
                    " WHERE ( s2. _id IS NULL AND s1.visible = 'true' AND s1.withdrawn='false' AND " +
                    " s1. unique_id IN ( SELECT form_spec_visibilty_in_forms.form_spec_unique_id FROM form_spec_visibilty_in_forms" +
                    " WHERE form_spec_visibilty_in_forms. visible = 'true' ) AND (s1.is_system_defined != 1 OR " +
                    " s1. is_system_defined IS NULL ) " +
                    " AND s1 .unique_id IS NOT NULL" + excluded_singInForm_sepc + excludedSignOutFormSpec +
                    " AND s1.unique_id NOT IN (SELECT unique_id FROM form_specs" +
                    " WHERE unique_id IS NOT NULL" +
                    " AND _id IN (SELECT form_spec_id FROM activity_specs" +
                    " WHERE deleted != 'true' AND (visible = 'false' OR visible IS NULL))) AND forms_groupings.groupId = " + groupId +
                    ")",
                     null);
            while(cursor.moveToNext()) {
                uniqueids.add(cursor.getString(0));
            }
            // Each id is quoted and joined with commas, so ids A1 and B2 give 'A1','B2', ready to
            // place inside an IN (...) clause; no match leaves the empty string.
            if (uniqueids.size()>0) {
                int i = 0;
                while(i<uniqueids.size()){
                    if(i == 0) {
                        groupFormUniqueIds += "'"+uniqueids.get(i)+ "'";
                    } else {
                        groupFormUniqueIds += ",'"+uniqueids.get(i)+ "'";
                    }
                    i++;
                }
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return groupFormUniqueIds;
    }

    public boolean existsByFormSpecUniqueId(String formSpecUniqueId){
        DatabaseWrapper sdb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            // COUNT(2) counts a constant, so it counts every matching row, and its single result
            // row always exists.
            cursor = sdb.rawQuery("SELECT COUNT(2) AS count FROM forms_groupings WHERE formSpecUniqueId = ?",
                    new String[]{formSpecUniqueId});
            cursor.moveToNext();
            return cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) cursor.close();
        }
    }
    public boolean existsByGroupId(long groupId){
        DatabaseWrapper sdb = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = null;

        try {
            cursor = sdb.rawQuery("SELECT COUNT(groupId) AS count FROM forms_groupings WHERE groupId = " + groupId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) cursor.close();
        }
    }


    public synchronized void save(FormsGroupingDto formsGroupingDto){
        DatabaseWrapper sdb = DatabaseManager.getInstance(context).getSharedDatabase();

        ContentValues values = formsGroupingDto.toContentValues(null);
        long localId = sdb.insertWithOnConflict("forms_groupings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // A fresh insert is accepted when the DTO carries no local id or the new id equals it; a
        // conflict (-1) or a different id falls through to the updates below.
        if (localId != -1 && ((formsGroupingDto.getLocalId()==null) || AppUtils.areEqual(formsGroupingDto.getLocalId(), localId))) {
            return;
        }

        // existsByGroupId checks only that the group has some row, so once the group exists this
        // branch returns even if the update matched no row for this form.
        if (formsGroupingDto.getGroupId() != null && formsGroupingDto.getFormUniqueId() != null
                && existsByGroupId(formsGroupingDto.getGroupId() )) {
            // This update touches only this form's row in the group.
            sdb.update("forms_groupings", values, "groupId = " + formsGroupingDto.getGroupId()
                    + " AND formSpecUniqueId = ?", new String[]{formsGroupingDto.getFormUniqueId()});
            return;
        }
        // Otherwise every row for this form is updated, whatever group it is in; when neither
        // check matches, nothing is written.
        if (formsGroupingDto.getFormUniqueId() != null && existsByFormSpecUniqueId(formsGroupingDto
                .getFormUniqueId() )) {
            sdb.update("forms_groupings", values, "formSpecUniqueId = ?",
                    new String[]{formsGroupingDto.getFormUniqueId()});
            return;
        }

    }
}
