package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in backend: the server's data, loaded from the seed file (stubs/server/seed.json) and
 * kept in memory: the accounts that may sign in, the tables of records that sync sends down
 * (form specs, field specs, customers, ...; each record as the app's parsers read it), the forms
 * and works that devices upload, and uploaded media. Every record remembers when the server last
 * changed it, so that a sync sends what changed since the device's last one.
 */
public final class Store {

    /** A record of a table and the time the server last changed it. */
    public static final class Row {
        public final Map<String, Object> json;
        public final Instant changed;
        public final Instant created;

        Row(Map<String, Object> json, Instant changed, Instant created) {
            this.json = json;
            this.changed = changed;
            this.created = created;
        }
    }

    /** An uploaded file. */
    public static final class Media {
        public final byte[] bytes;
        public final String contentType;

        Media(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** Keys of an account that stay on the server: they never go down to a device. */
    private static final List<String> SECRET_KEYS = List.of("email", "password", "activationCode", "mpin",
            "active", "deviceCode", "effortToken", "opsSecretKey");

    private final List<Map<String, Object>> accounts = new ArrayList<>();
    private final Map<String, String> idKeys = new LinkedHashMap<>();
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Map<Long, Media> media = new LinkedHashMap<>();
    private final Map<String, Long> uploadedIds = new LinkedHashMap<>();
    /** Every device ever bound to an account: one no longer bound is known, but maps to no employee. */
    private final Set<String> devices = new HashSet<>();
    /** The latest release of the app (version, versionCode, changeLog, apk: its file). */
    private final Map<String, Object> release;
    private long lastId = 100000;

    public static Store load(Path seed) throws IOException {
        return new Store(Json.object(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
    }

    @SuppressWarnings("unchecked")
    public Store(Map<String, Object> seed) {
        Instant now = Instant.now();
        for (Object account : list(seed.get("accounts"))) {
            accounts.add(new LinkedHashMap<>((Map<String, Object>) account));
        }
        release = (Map<String, Object>) seed.getOrDefault("appRelease", Map.of());
        idKeys.put("forms", "formId");
        idKeys.put("works", "workId");
        Map<String, Object> ids = (Map<String, Object>) seed.getOrDefault("ids", Map.of());
        for (Map.Entry<String, Object> id : ids.entrySet()) {
            idKeys.put(id.getKey(), (String) id.getValue());
        }
        Map<String, Object> seedTables = (Map<String, Object>) seed.getOrDefault("tables", Map.of());
        for (Map.Entry<String, Object> table : seedTables.entrySet()) {
            List<Row> rows = table(table.getKey());
            for (Object record : list(table.getValue())) {
                rows.add(new Row(new LinkedHashMap<>((Map<String, Object>) record), now, now));
            }
        }
    }

    // ---- accounts and sessions ------------------------------------------------------------------

    /** The account whose key holds the value (compared as text, ignoring case); null if none. */
    public synchronized Map<String, Object> findAccount(String key, Object value) {
        if (value == null) {
            return null;
        }
        for (Map<String, Object> account : accounts) {
            Object held = account.get(key);
            if (held != null && String.valueOf(held).equalsIgnoreCase(String.valueOf(value))) {
                return account;
            }
        }
        return null;
    }

    /** Binds the device to the account and opens a new session. */
    public synchronized void bindDevice(Map<String, Object> account, String deviceCode) {
        devices.add(deviceCode);
        account.put("deviceCode", deviceCode);
        account.put("effortToken", UUID.randomUUID().toString());
    }

    public synchronized boolean isKnownDevice(String deviceCode) {
        return devices.contains(deviceCode);
    }

    /** A new account (its employee id and number given here), as a sign-up makes it. */
    public synchronized Map<String, Object> addAccount(Map<String, Object> fields) {
        Map<String, Object> account = new LinkedHashMap<>(fields);
        long empId = nextId();
        account.put("empId", empId);
        account.put("empNo", "E-" + empId);
        account.put("active", true);
        accounts.add(account);
        return account;
    }

    public Map<String, Object> release() {
        return release;
    }

    public synchronized boolean isActive(Map<String, Object> account) {
        return !Boolean.FALSE.equals(account.get("active"));
    }

    public synchronized void put(Map<String, Object> account, String key, Object value) {
        account.put(key, value);
    }

    /** The employee record of an account, as devices see it (no credentials). */
    public synchronized Map<String, Object> employee(Map<String, Object> account) {
        Map<String, Object> employee = new LinkedHashMap<>(account);
        employee.keySet().removeAll(SECRET_KEYS);
        return employee;
    }

    /** Every employee, as devices see them. */
    public synchronized List<Map<String, Object>> employees() {
        List<Map<String, Object>> employees = new ArrayList<>();
        for (Map<String, Object> account : accounts) {
            employees.add(employee(account));
        }
        return employees;
    }

    // ---- tables -----------------------------------------------------------------------------------

    public synchronized List<String> tableNames() {
        return new ArrayList<>(tables.keySet());
    }

    /** The rows of a table (a copy); an unknown table has none. */
    public synchronized List<Row> rows(String table) {
        return new ArrayList<>(tables.getOrDefault(table, List.of()));
    }

    /** The record of the table whose id key holds the id; null if none. */
    public synchronized Map<String, Object> find(String table, Object id) {
        Row row = findRow(table, id);
        return row == null ? null : row.json;
    }

    /**
     * Adds the record, or replaces the one with the same id (the table's id key from the seed's
     * "ids"); either way it counts as changed now, so the next sync of every device sends it.
     */
    public synchronized void put(String table, Map<String, Object> record) {
        String idKey = idKeys.get(table);
        Row old = idKey == null ? null : findRow(table, record.get(idKey));
        Instant now = Instant.now();
        List<Row> rows = table(table);
        Row row = new Row(new LinkedHashMap<>(record), now, old == null ? now : old.created);
        if (old == null) {
            rows.add(row);
        } else {
            rows.set(rows.indexOf(old), row);
        }
    }

    /** Replaces the records of the table whose key holds the value by the given ones. */
    public synchronized void replace(String table, String key, Object value, List<Map<String, Object>> records) {
        List<Row> rows = table(table);
        rows.removeIf(row -> String.valueOf(value).equals(String.valueOf(row.json.get(key))));
        Instant now = Instant.now();
        for (Map<String, Object> record : records) {
            rows.add(new Row(new LinkedHashMap<>(record), now, now));
        }
    }

    private Row findRow(String table, Object id) {
        String idKey = idKeys.get(table);
        if (idKey == null || id == null) {
            return null;
        }
        for (Row row : tables.getOrDefault(table, List.of())) {
            if (String.valueOf(id).equals(String.valueOf(row.json.get(idKey)))) {
                return row;
            }
        }
        return null;
    }

    private List<Row> table(String name) {
        return tables.computeIfAbsent(name, key -> new ArrayList<>());
    }

    // ---- uploads ----------------------------------------------------------------------------------

    /** A new id for something the server creates (a form, a work, a media file). */
    public synchronized long nextId() {
        return ++lastId;
    }

    /**
     * The server id of a record that a device uploaded under its own local id: the same one for
     * every upload of it from that device, a new one the first time.
     */
    public synchronized long uploadedId(String kind, String deviceCode, Object clientId) {
        return uploadedIds.computeIfAbsent(kind + "/" + deviceCode + "/" + clientId, key -> nextId());
    }

    /** The server id already given to a device's local id; null if it never uploaded it. */
    public synchronized Long knownUploadedId(String kind, String deviceCode, Object clientId) {
        return uploadedIds.get(kind + "/" + deviceCode + "/" + clientId);
    }

    public synchronized long saveMedia(byte[] bytes, String contentType) {
        long id = nextId();
        media.put(id, new Media(bytes, contentType));
        return id;
    }

    public synchronized Media media(long id) {
        return media.get(id);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }
}
