package in.dorsanex.effortplus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The reason shown for a failed sync, by the code it failed with: the HTTP status of the sync
 * call, or the "code" of a sync response that reports a failure.
 */
public class SyncModuleNames {

    private static final Map<Integer, String> REASON_MESSAGES;

    static {
        Map<Integer, String> messages = new HashMap<>();
        messages.put(400, "The cloud could not read the data sent.");
        messages.put(401, "The login has expired.");
        messages.put(403, "The cloud refused the request.");
        messages.put(404, "The sync service was not found.");
        messages.put(408, "The cloud took too long to answer.");
        messages.put(500, "The cloud failed while processing the data.");
        messages.put(502, "The cloud could not be reached.");
        messages.put(503, "The cloud is unavailable.");
        messages.put(504, "The cloud took too long to answer.");
        REASON_MESSAGES = Collections.unmodifiableMap(messages);
    }

    private SyncModuleNames() {
    }

    public static Map<Integer, String> getReasonMessages() {
        return REASON_MESSAGES;
    }
}
