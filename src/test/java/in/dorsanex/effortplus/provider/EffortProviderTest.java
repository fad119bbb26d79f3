/*
 * Runs EffortProvider through a ContentResolver under Robolectric, with a fresh registration
 * before each test. Rows go in through insert on the list URIs. They are then read back with the
 * same projections and selections the app's screens pass, so a change to a URI, an alias or a view
 * column breaks these tests. The works view is filled by writing straight to its source tables,
 * then read through the provider.
 */
package in.dorsanex.effortplus.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EffortProviderTest {

    /**
     * Taken from the test application, so every insert, query, update and delete goes to the
     * provider registered in setUp.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Clears the static "instance" field of both holders by reflection. The next getInstance
        // call then builds a new one, instead of keeping a database from an earlier test.
        for (Class<?> holder : new Class<?>[]{EffortDatabaseHelper.class, DatabaseManager.class}) {
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Registers the provider under its authority, so resolver calls on its URIs reach it.
        Robolectric.setupContentProvider(EffortProvider.class, EffortProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Reads pairs as key, value, key, value. Each value is stored as text, so ("emp_id", 41) puts
     * "41". An odd count overruns pairs[i + 1], and a non-String key fails the cast.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    @Test
    public void listsAreInsertedQueriedUpdatedAndDeletedThroughTheirUris() {
        // Keeps the row URI returned by insert; the update, query and delete below act on that
        // single row.
        Uri first = resolver.insert(EffortProvider.Employees.CONTENT_URI,
                values("emp_id", 41, "emp_first_name", "Asha", "emp_last_name", "Rao"));
        resolver.insert(EffortProvider.Employees.CONTENT_URI,
                values("emp_id", 42, "emp_first_name", "Ravi", "emp_last_name", "Kumar"));

        // the group members screen: ids 1-3 of the projection are emp_id, first and last name
        Cursor cursor = resolver.query(EffortProvider.Employees.CONTENT_URI, EffortProvider.Employees.ALL_COLUMNS,
                "emp_id IN (41)", null, null);
        // Only employee 41 passes the selection, although two rows exist.
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        assertEquals(41, cursor.getLong(1));
        assertEquals("Asha Rao", cursor.getString(2) + " " + cursor.getString(3));
        cursor.close();

        // Updating through the row URI changes exactly one row, with no selection needed.
        assertEquals(1, resolver.update(first, values("emp_last_name", "Menon"), null, null));
        cursor = resolver.query(first, new String[]{"emp_last_name"}, null, null, null);
        cursor.moveToNext();
        assertEquals("Menon", cursor.getString(0));
        cursor.close();

        assertEquals(1, resolver.delete(first, null, null));
        // With employee 41 deleted, only the row for 42 is left; a null projection returns every
        // column.
        cursor = resolver.query(EffortProvider.Employees.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void settingsUriAnswersTheSettingsScreenQuery() {
        resolver.insert(EffortProvider.SettingsKeys.contentUri, values("key", "employeeId", "value", "41"));
        // This key is dropped by the NOT LIKE '%secure-%' term, and "employeeId" alone matches
        // '%employee%'.
        resolver.insert(EffortProvider.SettingsKeys.contentUri, values("key", "secure-token", "value", "x"));

        Cursor cursor = resolver.query(EffortProvider.SettingsKeys.contentUri, EffortProvider.SettingsKeys.projection,
                "key NOT LIKE '%secure-%' AND key LIKE ?", new String[]{"%employee%"}, "key");
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        // Index 2 of the settings projection holds the value column.
        assertEquals("41", cursor.getString(2));
        cursor.close();
        assertEquals(EffortProvider.primaryUri, EffortProvider.SettingsKeys.contentUri);
    }

    @Test
    public void viewUrisJoinFormsWithTheirSpecsAndWorks() {
        resolver.insert(Uri.withAppendedPath(EffortProvider.AUTHORITY_URI, "form_specs"),
                values("_id", 5, "title", "Visit report", "unique_id", "u5", "visible", "true", "withdrawn", "false",
                        "is_system_defined", 0, "is_online_form", "false"));
        // The form points at spec 5 both by local id and by unique id "u5". Its identifier
        // "INV-0123" contains "12", so it matches the LIKE argument below.
        resolver.insert(EffortProvider.FormColumns.CONTENT_URI,
                values("_id", 9, "form_spec_id", 5, "form_spec_unique_id", "u5", "temporary", "false",
                        "draft", "false", "commited", "true", "form_identifier", "INV-0123"));

        // the advanced forms list: forms joined with their spec, read by Form in Forms.ALL_COLUMNS order
        Cursor cursor = resolver.query(EffortProvider.FormsContract.CONTENT_URI, EffortProvider.FormsContract.PROJECTION,
                "is_system_defined = 0 AND form_specs.is_online_form = 'false' AND forms.temporary = 'false'"
                        + " AND forms.form_identifier LIKE ?", new String[]{"%12%"}, "forms.remote_modification_time DESC");
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        // Index 0 of the forms projection is the form's own _id, 9, not the spec's 5.
        assertEquals(9, cursor.getLong(0));
        cursor.close();

        // the form spec list under the alias s1
        cursor = resolver.query(EffortProvider.FormSpecs.CONTENT_URI, new String[]{"s1._id", "s1.title"},
                "s1.visible = 'true' AND s1.withdrawn = 'false'", null, "UPPER(s1.title)");
        assertTrue(cursor.moveToNext());
        assertEquals("Visit report", cursor.getString(1));
        cursor.close();

        // the invitations screen reads the work view with its own selection; the view carries the
        // work's name field and its open invitation
        DatabaseWrapper db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getSharedDatabase();
        // The works view is fed by writing the works and fields tables directly through the shared
        // database, bypassing the provider.
        db.insert("works", null, values("_id", 3, "local_form_id", 9, "work_spec_id", 2, "temporary", "false",
                "invitation_state", 1, "is_invitation", "true", "accepted", 0));
        // The field's spec id is the work-name skeleton id, which lets the view show "Install
        // meter" as the work's name.
        db.insert("fields", null, values("local_form_id", 9, "remote_value", "Install meter",
                "field_skeleton_form_field_spec_id", EffortProvider.WorkSkeletonFieldSpecIds.workName));
        // SQL binds AND before OR. The first parenthesised group stands alone, while the second is
        // joined by AND to the last two terms.
        cursor = resolver.query(EffortProvider.Works.CONTENT_URI, EffortProvider.WorkColumns.PROJECTION,
                "(invitation_state = 1 AND is_invitation = 'true' AND invitation_accepted = 0)"
                        + " OR (accepted_action_invitations < active_action_invitations)"
                        + " AND is_actionable_to_show_work_invitation = 'true' AND completed = 'false'", null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        assertEquals(3, cursor.getLong(0));
        // Index 4 of the work projection carries the name taken from the fields row.
        assertEquals("Install meter", cursor.getString(4));
        cursor.close();
    }
}
