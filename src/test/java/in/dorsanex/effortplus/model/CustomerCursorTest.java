/*
 * Checks that Customer.loadFromCursor reads a single cursor row by column name. It uses an
 * in-memory MatrixCursor, so no database or provider is involved.
 */
package in.dorsanex.effortplus.model;

import android.app.Application;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The customer lists read customers from projections of the customers table that leave columns
 * out; a customer is read by column name, so missing and null columns give null members.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomerCursorTest {

    @Test
    public void aCustomerIsReadByColumnNameAndLeftOutOrNullColumnsStayNull() {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "name", "_id", "customer_type_id", "latitude", "locked", "dirty", "city"});
        // Values come in mixed forms: the id columns are longs, and the flag columns are text in
        // different cases. The null city tests a column that is present but empty, as distinct
        // from one left out.
        cursor.addRow(new Object[] {"Acme Stores", 7L, 3L, 12.5d, "true", "FALSE", null});
        cursor.moveToFirst();

        Customer customer = new Customer();
        customer.loadFromCursor(cursor);

        assertEquals("Acme Stores", customer.getName());
        assertEquals(Long.valueOf(7L), customer.getLocalId());
        // The long 3 must come back as an Integer, so the column is narrowed when read.
        assertEquals(Integer.valueOf(3), customer.getCustomerTypeId());
        assertEquals(12.5d, customer.getLatitude(), 0d);
        // The text "true" reads as true and the text "FALSE" as false, so the flag parsing does
        // not depend on case.
        assertTrue(customer.getLocked());
        assertFalse(customer.isDirty());
        assertNull(customer.getCity());
        // Remote id, phone and favorite are not in the projection at all, so each stays null
        // instead of failing.
        assertNull(customer.getRemoteId());
        assertNull(customer.getPhone());
        assertNull(customer.getFavorite());
    }
}
