package in.dorsanex.effortplus;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Whether a sync response counts as a success decides between applying it and recording a
 * failure against every sync module.
 */
public class SyncCounterTest {

    @Test
    public void aResponseFailsOnlyWithAnErrorCodeOrWhenItIsNoJsonObject() {
        SyncCounter counter = new SyncCounter(null);
        assertTrue(counter.isSuccess("{\"serverTime\":\"2020-01-05T18:30:00Z\"}"));
        assertTrue(counter.isSuccess("{\"code\":0}"));
        assertTrue(counter.isSuccess("{\"code\":200}"));
        assertTrue(counter.isSuccess("{\"code\":null}"));
        assertFalse(counter.isSuccess("{\"code\":401}"));
        assertFalse(counter.isSuccess("<html>busy</html>"));
        assertFalse(counter.isSuccess(null));
    }
}
