/*
 * Tests FormSyncParser.loadFormSpecs against a bare Robolectric Application, reading stored forms
 * back through FormRepository by their remote id. One test loads the same remote form twice with
 * opposite cached flags and expects the first flag to stay. The other passes a JSON array, which
 * fails and leaves the parser's form list empty. Singletons.reset() runs before each test.
 */
package in.dorsanex.effortplus;

import android.app.Application;
import android.content.Context;

import in.dorsanex.effortplus.dao.FormRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A forms payload fetched from the cloud (a fetched form, a search's results) is saved, and its
 * forms are saved cached or not as the fetching screen says; a form already stored keeps its flag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormSyncParserTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset();
    }

    /**
     * The smallest payload the tests feed the parser: an empty visibility map and one added form
     * with the given remote id, form spec 7 and draftForm 0.
     */
    private static String payload(long remoteFormId) {
        return "{\"forms\":{\"specs\":{\"formSpecsVisibilityMap\":{}},\"data\":{\"added\":[{\"formId\":" + remoteFormId
                + ",\"formSpecId\":7,\"draftForm\":0}]}}}";
    }

    private boolean cached(long remoteFormId) {
        return FormRepository.getInstance(context).getFormByRemoteId(remoteFormId).getCached();
    }

    @Test
    public void fetchedFormsAreSavedWithTheFetchersCachedFlag() {
        FormSyncParser fetch = new FormSyncParser(context);
        assertTrue(fetch.loadFormSpecs(payload(500), false));
        assertEquals(500L, fetch.getForms().get(0).getRemoteId().longValue());
        assertFalse(cached(500));

        assertTrue(new FormSyncParser(context).loadFormSpecs(payload(501), true));
        assertTrue(cached(501));

        // Remote id 500 was stored uncached by the first load, so reloading it with true still
        // reads back false.
        assertTrue(new FormSyncParser(context).loadFormSpecs(payload(500), true));
        assertFalse(cached(500));
    }

    @Test
    public void aPayloadThatIsNoJsonObjectSavesNothing() {
        FormSyncParser parser = new FormSyncParser(context);
        // "[]" is valid JSON but an array, not an object, so the load returns false.
        assertFalse(parser.loadFormSpecs("[]", true));
        assertTrue(parser.getForms().isEmpty());
    }
}
