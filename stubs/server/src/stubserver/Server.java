package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server on the loopback
 * address (the port that the string resource server_base_url names, 8080), written from the
 * requests the app sends and the replies its parsers read. It signs devices in against the
 * accounts of its store (Store, loaded from stubs/server/seed.json), answers the sync call with
 * a zipped SQLite database of staging tables (autoId, json_data, processed, formId, entityId;
 * one record per row, as SyncResponseDao applies them), keeps the forms, works, tracks and media
 * that devices upload, and serves form and customer look-ups, online form commits, one-time
 * passwords and media.
 *
 * Start: java -cp CLASSES stubserver.Server [port] [seed file]
 */
public final class Server {

    public static final int DEFAULT_PORT = 8080;

    /** Staging columns: every table of the sync database has them. */
    private static final String STAGING_COLUMNS =
            " (autoId INTEGER PRIMARY KEY, json_data TEXT, processed INTEGER DEFAULT 0, formId INTEGER, entityId INTEGER)";

    /**
     * Server tables of uploads (they go down as the forms_data_* and works_data_* tables) and of
     * the accounts' employees; the seed's other tables are named by their path in the answer.
     */
    private static final Set<String> SERVER_TABLES = Set.of("forms", "form_fields", "form_section_fields", "works",
            "work_statuses", "work_status_histories", "day_planners", "tracks", "employees", "settings",
            "user_registrations");

    /**
     * Tables that always go down in full: the app replaces them whole on every sync, or (the form
     * specs' visibility and pages) sets them again for each form spec that comes down, which it
     * saves hidden and without pages.
     */
    private static final Set<String> FULL_TABLES = Set.of("forms/specs/formSpecVisibilityInForms", "workingHours", "homeScreenIcons",
            "forms/specs/formSpecsVisibilityMap", "forms/specs/pageSpecs");

    private final Store store;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** Parts of multi-part uploads still waiting for their last part, by employee and file. */
    private final Map<String, Map<Integer, byte[]>> parts = new LinkedHashMap<>();
    /** One-time passwords of phone number checks: password, phone number, expiry; by request id. */
    private final Map<String, Object[]> otps = new LinkedHashMap<>();
    private static final long OTP_LIFETIME_SECONDS = 300;

    private Server(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server for the store on the loopback address. */
    public static Server start(Store store, int port) throws IOException {
        Server server = new Server(store, port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        start(Store.load(seed), port);
        System.out.println("Stand-in backend on http://127.0.0.1:" + port + "/ with " + seed);
    }

    // ---- dispatch ---------------------------------------------------------------------------------

    /** One request: its path (no leading slash), query parameters and body. */
    private static final class Call {
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        Matcher match;

        Call(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            body = exchange.getRequestBody().readAllBytes();
        }

        boolean matches(String regex) {
            match = Pattern.compile(regex).matcher(path);
            return match.matches();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        long longParam(int group) {
            return Long.parseLong(match.group(group));
        }
    }

    /** A reply: status, content type, extra headers and body. */
    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(new Call(exchange));
        } catch (IllegalArgumentException e) {
            reply = Reply.json(400, Map.of("code", 400, "description", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, Map.of("code", 500, "description", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Call call) throws IOException {
        if (call.matches("service/init/?")) {
            return init(call);
        } else if (call.matches("service/init/login/?")) {
            return login(call);
        } else if (call.matches("service/init/otp/?")) {
            return otpLogin(call);
        } else if (call.matches("service/sync/compress/(\\d+)")) {
            return sync(call);
        } else if (call.matches("service/track/(\\d+)")) {
            return tracks(call);
        } else if (call.matches("track")) {
            return new Reply(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (call.matches("service/getServerCurrentTime")) {
            return Reply.json(200, Map.of("serverCurrentTime", time(Instant.now())));
        } else if (call.matches("service/resend/activition/code")) {
            return resendActivationCode(call);
        } else if (call.matches("service/reset/mpin/sms/(\\d+)")) {
            return resetMpin(call);
        } else if (call.matches("service/reset/mpin/(\\d+)")) {
            return changeMpin(call);
        } else if (call.matches("service/mobileOpsLoginInfo/secretkey/generation/?")) {
            return opsSecretKey(call);
        } else if (call.matches("service/mobileOpsLoginInfo/secretkey/validate/?")) {
            return opsLogin(call);
        } else if (call.matches("service/mobile/generate/otp/(\\d+)")) {
            return generateOtp(call);
        } else if (call.matches("service/mobile/verify/otp/(\\d+)")) {
            return verifyOtp(call);
        } else if (call.matches("service/form/before/all/(\\d+)/(\\d+)")) {
            return searchForms(call, false);
        } else if (call.matches("service/form/advance/search/(\\d+)/(\\d+)")) {
            return searchForms(call, true);
        } else if (call.matches("service/work/advance/search/(\\d+)/(\\d+)")) {
            return searchWorks(call);
        } else if (call.matches("service/form/details/(\\d+)/(\\d+)")) {
            return formDetails(call);
        } else if (call.matches("service/mobile/reports/showAllReports/(\\d+)")) {
            return reports(call);
        } else if (call.matches("service/tool/request")) {
            return toolRequest(call);
        } else if (call.matches("service/tool/call")) {
            return toolCall(call);
        } else if (call.matches("service/onlineForm/commit/(\\d+)")) {
            return commitOnlineForm(call);
        } else if (call.matches("service/customer/search/nearest/(\\d+)")) {
            return nearestCustomers(call);
        } else if (call.matches("service/customer/search/(\\d+)")) {
            return searchCustomers(call);
        } else if (call.matches("service/customer/(\\d+)/(\\d+)")) {
            return fetchCustomer(call);
        } else if (call.matches("media/(?:file/)?upload/part/(\\d+)")) {
            return uploadPart(call);
        } else if (call.matches("media/get/(\\d+)/(\\d+)")) {
            return getMedia(call);
        } else if (call.matches("service/signup/submit")) {
            return signUp(call);
        } else if (call.matches("service/mobile/ltf/user/registration")) {
            return userRegistration(call);
        } else if (call.matches("service/app/latest/(\\d+)")) {
            return latestApp(call);
        } else if (call.matches("service/app/apk")) {
            return apk();
        }
        return Reply.json(404, Map.of("code", 404, "description", "No such service: " + call.path));
    }

    // ---- sign-in ----------------------------------------------------------------------------------

    /** The session that EmployeeSession.parse reads from a successful sign-in. */
    private Reply session(Map<String, Object> account) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("empId", String.valueOf(account.get("empId")));
        session.put("empNo", account.get("empNo"));
        session.put("empFirstName", account.get("empFirstName"));
        session.put("rank", account.get("rank"));
        session.put("effortToken", account.get("effortToken"));
        return Reply.json(200, session);
    }

    /** A refusal as EmployeeSession.parse and SyncService read it: no empId, a code, a text. */
    private static Reply refusal(int code, String description) {
        Map<String, Object> refusal = new LinkedHashMap<>();
        refusal.put("code", code);
        refusal.put("description", description);
        return Reply.json(200, refusal);
    }

    /** Provisioning: a device already bound to an account gets its session; others must sign in. */
    private Reply init(Call call) {
        String device = (String) Json.object(call.text()).get("code");
        Map<String, Object> account = store.findAccount("deviceCode", device);
        if (account == null && store.isKnownDevice(device)) {
            // a device the server knows whose employee moved to another one: it is to be mapped again
            Map<String, Object> unmapped = new LinkedHashMap<>();
            unmapped.put("code", 4018);
            unmapped.put("description", "No employee is mapped to this device.");
            unmapped.put("smsc", setting("smsc"));
            return Reply.json(200, unmapped);
        }
        if (account == null) {
            return refusal(5020, "This device is not registered yet. Please log in.");
        }
        if (!store.isActive(account)) {
            return refusal(4028, "Your account has expired or has been suspended.");
        }
        return session(account);
    }

    private Reply login(Call call) {
        Map<String, Object> body = Json.object(call.text());
        Map<String, Object> account = store.findAccount("email", body.get("username"));
        if (account == null || !String.valueOf(account.get("password")).equals(String.valueOf(body.get("password")))) {
            return refusal(4018, "Invalid login.");
        }
        return signIn(call, account, (String) body.get("code"));
    }

    private Reply otpLogin(Call call) {
        Map<String, Object> body = Json.object(call.text());
        Map<String, Object> account = store.findAccount("empPhone", body.get("empPhone"));
        if (account == null || account.get("activationCode") == null
                || !String.valueOf(account.get("activationCode")).equals(String.valueOf(body.get("activationcode")))) {
            return refusal(4018, "Invalid login.");
        }
        return signIn(call, account, (String) body.get("code"));
    }

    /**
     * Binds the device to the account; an account in use on another device moves only when the
     * request says "override".
     */
    private Reply signIn(Call call, Map<String, Object> account, String device) {
        if (!store.isActive(account)) {
            return refusal(4028, "Your account has expired or has been suspended.");
        }
        if (device == null || device.isEmpty()) {
            return refusal(4001, "No device code.");
        }
        Object bound = account.get("deviceCode");
        if (bound != null && !bound.equals(device) && !"1".equals(call.query.get("override"))) {
            return refusal(4019, "This account is in use on another device.");
        }
        store.bindDevice(account, device);
        return session(account);
    }

    /** The account of the employee in the path, when this device is the one bound to it. */
    private Map<String, Object> boundAccount(Call call, int group) {
        return boundAccount(call, call.match.group(group));
    }

    private Map<String, Object> boundAccount(Call call, String empId) {
        Map<String, Object> account = store.findAccount("empId", empId);
        if (account == null || call.query.get("code") == null || !call.query.get("code").equals(account.get("deviceCode"))) {
            return null;
        }
        return account;
    }

    /** The account of the employee in the path, when the request carries its session token. */
    private Map<String, Object> sessionAccount(Call call, int group) {
        return sessionAccount(call, call.match.group(group));
    }

    private Map<String, Object> sessionAccount(Call call, String empId) {
        Map<String, Object> account = boundAccount(call, empId);
        if (account == null || !String.valueOf(account.get("effortToken")).equals(call.query.get("effortToken"))) {
            return null;
        }
        return account;
    }

    private static Reply unauthorized() {
        return Reply.json(401, Map.of("code", 4090, "description", "Please sign in again."));
    }

    /** A new activation code for the phone number; the SMS it would go by is printed here. */
    private Reply resendActivationCode(Call call) {
        Map<String, Object> account = store.findAccount("empPhone", call.query.get("empPhone"));
        if (account == null) {
            return Reply.json(200, Map.of("response", "failure"));
        }
        String code = digits(4);
        store.put(account, "activationCode", code);
        System.out.println("SMS to " + account.get("empPhone") + ": activation code " + code);
        return Reply.json(200, Map.of("response", "success"));
    }

    /** A new MPIN for a signed-in employee, returned to the device (and printed as its SMS). */
    private Reply resetMpin(Call call) {
        Map<String, Object> account = sessionAccount(call, 1);
        if (account == null) {
            return unauthorized();
        }
        String mpin = digits(4);
        store.put(account, "mpin", mpin);
        System.out.println("SMS to " + account.get("empPhone") + ": MPIN " + mpin);
        return Reply.json(200, Map.of("response", mpin));
    }

    /** Changes the MPIN when the old one is right. */
    private Reply changeMpin(Call call) {
        Map<String, Object> account = sessionAccount(call, 1);
        if (account == null) {
            return unauthorized();
        }
        Map<String, Object> body = Json.object(call.text());
        String newMpin = (String) body.get("newMpin");
        if (newMpin == null || newMpin.isEmpty() || !String.valueOf(account.get("mpin")).equals(body.get("oldMpin"))) {
            return Reply.json(200, Map.of("response", "failure"));
        }
        store.put(account, "mpin", newMpin);
        return Reply.json(200, Map.of("response", "success"));
    }

    /** A secret key for an operations sign-in, mailed (here printed) to the employee's address. */
    private Reply opsSecretKey(Call call) {
        Map<String, Object> account = store.findAccount("empId", call.query.get("empId"));
        if (account == null || !String.valueOf(account.get("email")).equalsIgnoreCase(call.query.get("emailId"))) {
            return Reply.json(200, Map.of("code", "4018", "description", "No employee with this id and email."));
        }
        String key = digits(6);
        store.put(account, "opsSecretKey", key);
        System.out.println("Mail to " + account.get("email") + ": secret key " + key);
        return Reply.json(200, Map.of("code", "2019", "description", "The secret key has been sent to your email."));
    }

    /** Signs the device in with the mailed secret key; the key is good once. */
    private Reply opsLogin(Call call) {
        Map<String, Object> account = store.findAccount("empId", call.query.get("empId"));
        if (account == null || account.get("opsSecretKey") == null
                || !String.valueOf(account.get("email")).equalsIgnoreCase(call.query.get("emailId"))
                || !account.get("opsSecretKey").equals(call.query.get("secretCode"))) {
            return refusal(4018, "Invalid secret key.");
        }
        store.put(account, "opsSecretKey", null);
        call.query.put("override", "1");
        return signIn(call, account, call.query.get("code"));
    }

    /** A one-time password for a phone number of a form, sent (here printed) by SMS. */
    private Reply generateOtp(Call call) {
        if (sessionAccount(call, 1) == null) {
            return unauthorized();
        }
        Object phone = Json.object(call.text()).get("phoneNo");
        if (phone == null || String.valueOf(phone).isEmpty()) {
            return Reply.json(200, Map.of("id", "0"));
        }
        String id = String.valueOf(store.nextId());
        String otp = digits(6);
        synchronized (otps) {
            otps.put(id, new Object[]{otp, phone, Instant.now().plusSeconds(OTP_LIFETIME_SECONDS)});
        }
        System.out.println("SMS to " + phone + ": one-time password " + otp);
        return Reply.json(200, Map.of("id", id));
    }

    /** Status 1 for the right password in time, -3 for a wrong one, -2 once it has expired. */
    private Reply verifyOtp(Call call) {
        if (sessionAccount(call, 1) == null) {
            return unauthorized();
        }
        Map<String, Object> body = Json.object(call.text());
        Object[] otp;
        synchronized (otps) {
            otp = otps.get(String.valueOf(body.get("id")));
        }
        if (otp == null || !otp[0].equals(String.valueOf(body.get("otp")))) {
            return Reply.json(200, Map.of("status", -3));
        }
        if (Instant.now().isAfter((Instant) otp[2])) {
            return Reply.json(200, Map.of("status", -2));
        }
        synchronized (otps) {
            otps.remove(String.valueOf(body.get("id")));
        }
        return Reply.json(200, Map.of("status", 1));
    }

    /** The value of a setting that the server gives (the store's "settings" rows); null if none. */
    private String setting(String key) {
        for (Store.Row row : store.rows("settings")) {
            if (key.equals(row.json.get("key"))) {
                return String.valueOf(row.json.get("value"));
            }
        }
        return null;
    }

    // ---- sign-up ----------------------------------------------------------------------------------

    /**
     * A trial company's sign-up: its primary contact becomes a new account bound to the device
     * that signed up ("imei"), so that the device's provisioning then signs it in. SignUpActivity
     * reads code 2000 with "Success"; any other answer shows its description.
     */
    private Reply signUp(Call call) {
        Map<String, String> query = call.query;
        for (String key : new String[]{"primaryContactFirstName", "primaryContactLastName", "primaryContactEmail",
                "primaryContactPhone", "companyName", "imei"}) {
            if (query.get(key) == null || query.get(key).isBlank()) {
                return Reply.json(200, Map.of("code", 400, "description", key + " is missing."));
            }
        }
        if (store.findAccount("email", query.get("primaryContactEmail")) != null) {
            return Reply.json(200, Map.of("code", 409, "description", "An account with this email exists already."));
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("empFirstName", query.get("primaryContactFirstName"));
        fields.put("empLastName", query.get("primaryContactLastName"));
        fields.put("rank", "Administrator");
        fields.put("empPhone", query.get("primaryContactPhone"));
        fields.put("email", query.get("primaryContactEmail"));
        fields.put("companyId", store.nextId());
        fields.put("companyName", query.get("companyName"));
        fields.put("trial", Boolean.parseBoolean(query.get("trial")));
        fields.put("numEmp", number(query.get("numEmp")));
        store.bindDevice(store.addAccount(fields), query.get("imei"));
        return Reply.json(200, Map.of("code", 2000, "description", "Success"));
    }

    /**
     * The page that UserRegistrationActivity shows to a signed-in device: a form for a new user of
     * a customer, whose customer the app's picker sets (setCustomerToSelectBox, with the server's
     * customer id). Its submission (a POST of the form) is kept in the store's user_registrations.
     */
    private Reply userRegistration(Call call) {
        Map<String, Object> account = store.findAccount("deviceCode", call.query.get("code"));
        if (account == null || !String.valueOf(account.get("effortToken")).equals(call.query.get("effortToken"))) {
            return unauthorized();
        }
        String message = "";
        if (call.body.length > 0) {
            Map<String, Object> registration = new LinkedHashMap<>();
            for (String pair : call.text().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    registration.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (String.valueOf(registration.getOrDefault("firstName", "")).isBlank() || number(registration.get("customerId")) == null) {
                message = "A first name and a customer are required.";
            } else {
                registration.put("id", store.nextId());
                registration.put("_registeredBy", account.get("empId"));
                store.put("user_registrations", registration);
                message = "Registered " + registration.get("firstName") + ".";
            }
        }
        StringBuilder options = new StringBuilder("<option value=''></option>");
        for (Map<String, Object> customer : liveCustomers()) {
            options.append("<option value='").append(customer.get("customerId")).append("'>")
                    .append(html(String.valueOf(customer.get("customerName")))).append("</option>");
        }
        String page = "<html><head><script>function setCustomerToSelectBox(id) { document.getElementById('customerId').value = id; }"
                + "</script></head><body><p>" + html(message) + "</p><form method='post'>"
                + "<p>First name <input name='firstName'></p><p>Last name <input name='lastName'></p>"
                + "<p>Phone <input name='phone'></p><p>Email <input name='email'></p>"
                + "<p>Customer <select id='customerId' name='customerId'>" + options + "</select>"
                + " <button type='button' onclick='CUSTOMER_PICKER.getCustomer()'>Pick</button></p>"
                + "<p><input type='submit' value='Register'></p></form></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private String digits(int n) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < n; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    // ---- sync -------------------------------------------------------------------------------------

    /**
     * Keeps what the device sends (new and changed forms with their field values, works, work
     * status histories, day plans), then answers with what changed since the device's last sync
     * ("syncTime"; everything on a first sync or a fetch) as a zipped SQLite database.
     */
    private Reply sync(Call call) throws IOException {
        Map<String, Object> account = store.findAccount("empId", call.match.group(1));
        String device = call.query.get("code");
        if (account == null || device == null || !device.equals(account.get("deviceCode"))) {
            return refusal(5020, "Please log in on this device.");
        }
        if (!store.isActive(account)) {
            return refusal(4028, "Your account has expired or has been suspended.");
        }
        Map<String, Object> body = Json.object(call.text());
        Map<Object, Long> newCustomers = saveUploads(account, device, body);
        Instant since = null;
        if (call.query.get("syncTime") != null && !Boolean.TRUE.equals(body.get("fetch"))) {
            try {
                since = Instant.parse(call.query.get("syncTime"));
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("syncTime: " + call.query.get("syncTime"));
            }
        }
        Reply reply = new Reply(200, "application/zip", zip("sync_data.sqlite", syncDatabase(account, device, since, newCustomers)));
        reply.headers.put("type", "SQLITE");
        return reply;
    }

    /**
     * Keeps what the device sends, and returns the server ids given to the customers it added, by
     * the device's ids.
     */
    @SuppressWarnings("unchecked")
    private Map<Object, Long> saveUploads(Map<String, Object> account, String device, Map<String, Object> body) {
        Object empId = account.get("empId");
        String name = account.get("empFirstName") + (account.get("empLastName") == null ? "" : " " + account.get("empLastName"));
        Map<String, Object> forms = (Map<String, Object>) body.getOrDefault("forms", Map.of());
        List<Object> uploaded = new ArrayList<>(Store.list(forms.get("added")));
        uploaded.addAll(Store.list(forms.get("modified")));
        for (Object item : uploaded) {
            Map<String, Object> form = (Map<String, Object>) item;
            Object clientId = form.get("clientFormId");
            Long formId = number(form.get("formId"));
            Map<String, Object> record = formId == null ? null : store.find("forms", formId);
            if (record == null && clientId == null) {
                continue;
            }
            if (record == null) {
                formId = store.uploadedId("form", device, clientId);
                Map<String, Object> again = store.find("forms", formId);
                record = again != null ? again : new LinkedHashMap<>(Map.of("filledBy", empId, "filledByName", name));
            }
            record = new LinkedHashMap<>(record);
            record.putAll(form);
            record.put("formId", formId);
            if (clientId != null) {
                record.put("clientFormId", clientId);
                record.put("_device", device);
            }
            record.put("modifiedBy", empId);
            record.put("modifiedByName", name);
            record.put("serverModifiedTime", time(Instant.now()));
            record.putIfAbsent("deleted", false);
            store.put("forms", record);
        }
        saveFields(device, Store.list(forms.get("fields")), "form_fields");
        saveFields(device, Store.list(forms.get("sectionFields")), "form_section_fields");

        Map<String, Object> works = (Map<String, Object>) body.getOrDefault("works", Map.of());
        List<Object> uploadedWorks = new ArrayList<>(Store.list(works.get("added")));
        uploadedWorks.addAll(Store.list(works.get("modified")));
        for (Object item : uploadedWorks) {
            Map<String, Object> work = new LinkedHashMap<>((Map<String, Object>) item);
            Long workId = number(work.get("workId"));
            if (workId == null || store.find("works", workId) == null) {
                if (work.get("clientWorkId") == null) {
                    continue;
                }
                workId = store.uploadedId("work", device, work.get("clientWorkId"));
                work.put("_device", device);
            }
            Map<String, Object> record = new LinkedHashMap<>(store.find("works", workId) == null ? Map.of() : store.find("works", workId));
            record.putAll(work);
            record.put("workId", workId);
            Long formId = record.get("clientFormId") == null ? null : store.knownUploadedId("form", device, record.get("clientFormId"));
            if (formId != null) {
                record.put("formId", formId);
            }
            store.put("works", record);
        }
        keepOfWorks("work_statuses", "workStatusId", "clientWorkStatusId", Store.list(body.get("workStatuses")), device);
        keepOfWorks("work_status_histories", "workStatusHistoryId", "clientWorkStatusHistoryId",
                Store.list(body.get("workStatusHistories")), device);
        for (Object plan : Store.list(body.get("dayPlanners"))) {
            Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) plan);
            record.put("_employee", empId);
            store.put("day_planners", record);
        }

        // customers are the company's; the rest are the employee's own
        Map<String, Object> customers = (Map<String, Object>) body.getOrDefault("customers", Map.of());
        Map<Object, Long> newCustomers = keep("customers", "customerId", Store.list(customers.get("added")), null, device);
        keep("customers", "customerId", Store.list(customers.get("modified")), null, device);
        Map<String, Object> leaves = (Map<String, Object>) body.getOrDefault("leaves", Map.of());
        keep("leaves", "leaveId", Store.list(leaves.get("added")), empId, device);
        keep("leaves", "leaveId", Store.list(leaves.get("modified")), empId, device);
        for (Object leaveId : Store.list(leaves.get("deleted"))) {
            Map<String, Object> leave = store.find("leaves", leaveId);
            if (leave != null) {
                leave = new LinkedHashMap<>(leave);
                leave.put("deleted", true);
                store.put("leaves", leave);
            }
        }
        Map<String, Object> locations = (Map<String, Object>) body.getOrDefault("namedLocations", Map.of());
        keep("namedLocations/local", "id", Store.list(locations.get("added")), empId, device);
        keep("namedLocations/local", "id", Store.list(locations.get("modified")), empId, device);
        keep("checkInCheckOutLocations", "id", Store.list(body.get("checkInCheckOutLocations")), empId, device);
        keep("works/data/workCheckInLocations", "id", Store.list(body.get("workCheckInLocations")), empId, device);
        keep("markMyLocations", "id", Store.list(body.get("markMyLocations")), empId, device);
        keep("startWorkStopWorkLocations", "id", Store.list(body.get("startWorkStopWorkLocations")), empId, device);
        keep("monthPlans", "id", Store.list(body.get("monthPlans")), empId, device);
        Map<String, Object> jobs = (Map<String, Object>) body.getOrDefault("jobs", Map.of());
        keep("jobs/data/jobs", "jobId", Store.list(jobs.get("added")), empId, device);
        keep("jobs/data/jobs", "jobId", Store.list(jobs.get("modified")), empId, device);
        keep("works/data/workActionInvitations", "id", Store.list(body.get("workActionInvitations")), empId, device);
        Map<String, Object> customEntities = (Map<String, Object>) body.getOrDefault("customEntities", Map.of());
        keep("customEntities", "customEntityId", Store.list(customEntities.get("added")), null, device);
        keep("customEntities", "customEntityId", Store.list(customEntities.get("modified")), null, device);
        return newCustomers;
    }

    /**
     * Keeps the statuses or the status histories of works that a device sent: one with no server
     * id (idKey) yet gets one for the device's id (clientKey), the same for every upload of it;
     * a work or form that it names by the device's id is then named by the server's too.
     */
    @SuppressWarnings("unchecked")
    private void keepOfWorks(String table, String idKey, String clientKey, List<Object> records, String device) {
        for (Object item : records) {
            Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) item);
            Long id = number(record.get(idKey));
            if (id == null) {
                if (record.get(clientKey) == null) {
                    continue;
                }
                id = store.uploadedId(table, device, record.get(clientKey));
                record.put("_device", device);
            }
            Map<String, Object> kept = new LinkedHashMap<>(store.find(table, id) == null ? Map.of() : store.find(table, id));
            kept.putAll(record);
            kept.put(idKey, id);
            Long workId = record.get("clientWorkId") == null ? null : store.knownUploadedId("work", device, record.get("clientWorkId"));
            if (workId != null) {
                kept.put("workId", workId);
            }
            Long formId = record.get("clientFormId") == null ? null : store.knownUploadedId("form", device, record.get("clientFormId"));
            if (formId != null) {
                kept.put("formId", formId);
            }
            store.put(table, kept);
        }
    }

    /**
     * Keeps records of one kind that a device sent, in the table of their path: one with no
     * server id (idKey) yet gets one, the same for every upload of it from that device, and keeps
     * the device's id ("clientSideId") so that the answer gives it back to that device. A record
     * of an employee (empId) goes down only to that employee; a form that it names by the device's
     * id ("clientFormId") is then named by the server's too. Returns the ids given, by the device's ids.
     */
    @SuppressWarnings("unchecked")
    private Map<Object, Long> keep(String table, String idKey, List<Object> records, Object empId, String device) {
        Map<Object, Long> given = new LinkedHashMap<>();
        for (Object item : records) {
            Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) item);
            Long id = number(record.get(idKey));
            Object clientId = record.get("clientSideId");
            if (id == null) {
                if (clientId == null) {
                    continue;
                }
                id = store.uploadedId(table, device, clientId);
                given.put(clientId, id);
            }
            Map<String, Object> kept = new LinkedHashMap<>(store.find(table, id) == null ? Map.of() : store.find(table, id));
            kept.putAll(record);
            kept.put(idKey, id);
            Long formId = record.get("clientFormId") == null ? null : store.knownUploadedId("form", device, record.get("clientFormId"));
            if (formId != null) {
                kept.put("formId", formId);
            }
            if (clientId != null) {
                kept.put("_device", device);
            }
            if (empId != null) {
                kept.put("_employee", empId);
            }
            store.put(table, kept);
        }
        return given;
    }

    /**
     * The field values of uploaded forms: each form whose fields came replaces all its stored
     * ones, and a field names its form by the server id or by the device's id sent with the form.
     */
    @SuppressWarnings("unchecked")
    private void saveFields(String device, List<Object> fields, String table) {
        Map<Long, List<Map<String, Object>>> byForm = new LinkedHashMap<>();
        for (Object item : fields) {
            Map<String, Object> field = new LinkedHashMap<>((Map<String, Object>) item);
            Long formId = number(field.get("formId"));
            if (formId == null && field.get("clientFormId") != null) {
                formId = store.knownUploadedId("form", device, field.get("clientFormId"));
            }
            if (formId == null || store.find("forms", formId) == null) {
                continue;
            }
            field.remove("clientFormId");
            field.put("formId", formId);
            byForm.computeIfAbsent(formId, key -> new ArrayList<>()).add(field);
        }
        for (Map.Entry<Long, List<Map<String, Object>>> form : byForm.entrySet()) {
            store.replace(table, "formId", form.getKey(), form.getValue());
        }
    }

    /**
     * Keeps the location tracks a device sends and tells it how often to send them
     * ("updateAfter", milliseconds: the account's trackFrequency, 10 minutes unless the seed says).
     */
    private Reply tracks(Call call) {
        Map<String, Object> account = boundAccount(call, 1);
        Map<String, Object> body = Json.object(call.text());
        if (account == null || !String.valueOf(account.get("effortToken")).equals(body.get("effortToken"))) {
            return unauthorized();
        }
        for (Object track : Store.list(body.get("tracks"))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) track);
            record.put("_employee", account.get("empId"));
            store.put("tracks", record);
        }
        return Reply.json(200, Map.of("updateAfter", String.valueOf(account.getOrDefault("trackFrequency", 600000L))));
    }

    /** The staging database of one sync. */
    private byte[] syncDatabase(Map<String, Object> account, String device, Instant since, Map<Object, Long> newCustomers) {
        SqliteWriter db = new SqliteWriter();
        // the time of this answer, taken before the rows: the device asks from it next time
        Instant now = Instant.now();
        stage(db, "sync_time", List.of(new Store.Row(Map.of("syncTime", time(now)), now, now)), device);
        for (String table : store.tableNames()) {
            if (!SERVER_TABLES.contains(table)) {
                List<Store.Row> rows = FULL_TABLES.contains(table) ? store.rows(table) : changedSince(store.rows(table), since);
                rows.removeIf(row -> row.json.get("_employee") != null
                        && !String.valueOf(row.json.get("_employee")).equals(String.valueOf(account.get("empId"))));
                stage(db, stagingName(table), table.equals("mobileAppTools") ? addressed(rows) : rows, device);
            }
        }
        // the server's ids of the customers that this device added, by the device's ids
        List<Store.Row> customerIds = new ArrayList<>();
        for (Map.Entry<Object, Long> customer : newCustomers.entrySet()) {
            customerIds.add(new Store.Row(Map.of(String.valueOf(customer.getKey()), customer.getValue()), now, now));
        }
        stage(db, "customers_synced_ids", customerIds, device);
        // and each customer's form, which the app links once it has the forms
        stage(db, "customers_form_ids", changedSince(store.rows("customers"), since).stream().filter(row -> row.json.get("formId") != null)
                .map(row -> new Store.Row(Map.of("customerId", row.json.get("customerId"), "customerFormId", row.json.get("formId")), now, now))
                .toList(), device);
        // and of the custom entities that it added
        List<Store.Row> customEntityIds = new ArrayList<>();
        for (Store.Row entity : store.rows("customEntities")) {
            if (device.equals(entity.json.get("_device")) && entity.json.get("clientSideId") != null) {
                customEntityIds.add(new Store.Row(Map.of(String.valueOf(entity.json.get("clientSideId")), entity.json.get("customEntityId")), now, now));
            }
        }
        stage(db, "custom_entities_data_synced_ids", customEntityIds, device);
        List<Store.Row> employees = new ArrayList<>();
        for (Map<String, Object> employee : store.employees()) {
            employees.add(new Store.Row(employee, Instant.now(), Instant.now()));
        }
        stage(db, "employees", employees, device);
        // the ids of this employee and of those who report to them, each row's json_data one id
        db.table("employee_under_ids", "CREATE TABLE employee_under_ids" + STAGING_COLUMNS);
        long underId = 0;
        for (Map<String, Object> employee : store.employees()) {
            if (String.valueOf(account.get("empId")).equals(String.valueOf(employee.get("managerId")))
                    || String.valueOf(account.get("empId")).equals(String.valueOf(employee.get("empId")))) {
                db.row("employee_under_ids", ++underId, String.valueOf(employee.get("empId")), 0L, null, null);
            }
        }

        // the other employees of the company, each row's json_data one id: those this one may chat with
        db.table("chat_contacts", "CREATE TABLE chat_contacts" + STAGING_COLUMNS);
        long contactId = 0;
        for (Map<String, Object> employee : store.employees()) {
            if (String.valueOf(account.get("companyId")).equals(String.valueOf(employee.get("companyId")))
                    && !String.valueOf(account.get("empId")).equals(String.valueOf(employee.get("empId")))) {
                db.row("chat_contacts", ++contactId, String.valueOf(employee.get("empId")), 0L, null, null);
            }
        }
        // the company's settings, and the employee's own MPIN
        List<Store.Row> settings = new ArrayList<>(store.rows("settings"));
        if (account.get("mpin") != null) {
            settings.add(new Store.Row(Map.of("key", "mPin", "value", String.valueOf(account.get("mpin"))), now, now));
        }
        stage(db, "settings", settings, device);

        Object empId = String.valueOf(account.get("empId"));
        List<Store.Row> added = new ArrayList<>();
        List<Store.Row> modified = new ArrayList<>();
        Set<Object> formIds = new HashSet<>();
        for (Store.Row form : changedSince(store.rows("forms"), since)) {
            if (empId.equals(String.valueOf(form.json.get("filledBy"))) || empId.equals(String.valueOf(form.json.get("assignTo")))) {
                (since == null || form.created.isAfter(since) ? added : modified).add(identified(form));
                formIds.add(String.valueOf(form.json.get("formId")));
            }
        }
        stage(db, "forms_data_added", added, device);
        stage(db, "forms_data_modified", modified, device);
        stage(db, "forms_data_fields", of(store.rows("form_fields"), "formId", formIds), device);
        stage(db, "forms_data_section_fields", of(store.rows("form_section_fields"), "formId", formIds), device);

        List<Store.Row> addedWorks = new ArrayList<>();
        List<Store.Row> works = new ArrayList<>();
        Set<Object> workIds = new HashSet<>();
        for (Store.Row work : store.rows("works")) {
            if (empId.equals(String.valueOf(work.json.get("assignTo"))) || device.equals(work.json.get("_device"))) {
                workIds.add(String.valueOf(work.json.get("workId")));
                if (!changedSince(List.of(work), since).isEmpty()) {
                    (since == null || work.created.isAfter(since) ? addedWorks : works).add(served(work));
                }
            }
        }
        stage(db, "works_data_added", addedWorks, device);
        stage(db, "works_data_modified", works, device);
        // the statuses and status histories of the works that go to this device
        stage(db, "works_data_work_status", of(changedSince(store.rows("work_statuses"), since), "workId", workIds), device);
        stage(db, "works_data_work_status_histories", of(changedSince(store.rows("work_status_histories"), since), "workId", workIds),
                device);
        return db.toBytes();
    }

    /**
     * A work as the server sends it: shared as its spec says unless it says itself, and numbered
     * as an application (by its id) unless it has a number.
     */
    private Store.Row served(Store.Row work) {
        Map<String, Object> json = new LinkedHashMap<>(work.json);
        Map<String, Object> spec = store.find("works/specs/workSpecs", json.get("workSpecId"));
        json.putIfAbsent("workSharing", spec != null && Boolean.TRUE.equals(spec.get("workSharing")));
        json.putIfAbsent("applicationNumber", json.get("workId"));
        return new Store.Row(json, work.changed, work.created);
    }

    /** A form as the server sends it: identified by the values of its spec's identifier fields unless it says itself. */
    private Store.Row identified(Store.Row form) {
        Map<String, Object> json = new LinkedHashMap<>(form.json);
        List<String> values = new ArrayList<>();
        for (Store.Row field : of(store.rows("form_fields"), "formId", Set.of(String.valueOf(json.get("formId"))))) {
            Map<String, Object> spec = store.find("forms/specs/fields", field.json.get("fieldSpecId"));
            if (spec != null && Boolean.TRUE.equals(spec.get("identifier")) && field.json.get("fieldValue") != null) {
                values.add(String.valueOf(field.json.get("fieldValue")));
            }
        }
        if (!values.isEmpty()) {
            json.putIfAbsent("identifier", String.join(", ", values));
        }
        return new Store.Row(json, form.changed, form.created);
    }

    /** A staging table of the rows. */
    private static void stage(SqliteWriter db, String table, List<Store.Row> rows, String device) {
        db.table(table, "CREATE TABLE " + table + STAGING_COLUMNS);
        long autoId = 0;
        for (Store.Row row : rows) {
            Map<String, Object> json = visible(row.json, device);
            db.row(table, ++autoId, Json.write(json), 0L, number(json.get("formId")), number(json.get("entityId")));
        }
    }

    /**
     * A record as the device sees it: keys starting with "_" stay on the server, and the device's
     * own ids of an uploaded form or work go only to the device that uploaded it.
     */
    private static Map<String, Object> visible(Map<String, Object> record, String device) {
        Map<String, Object> json = new LinkedHashMap<>(record);
        if (device == null || !device.equals(json.get("_device"))) {
            json.remove("clientFormId");
            json.remove("clientWorkId");
            json.remove("clientSideId");
            json.remove("clientWorkStatusId");
            json.remove("clientWorkStatusHistoryId");
        }
        json.keySet().removeIf(key -> key.startsWith("_"));
        return json;
    }

    /**
     * The staging table of a record path of the sync answer, as the app names them: "/" becomes
     * "_" and camel case snake case ("forms/data/sectionFields" is forms_data_section_fields,
     * "forms/specs/formSpecs" forms_specs_form_specs).
     */
    static String stagingName(String path) {
        return path.replace('/', '_').replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private static List<Store.Row> changedSince(List<Store.Row> rows, Instant since) {
        List<Store.Row> changed = new ArrayList<>();
        for (Store.Row row : rows) {
            // whole seconds: the device keeps its sync time to the second
            if (since == null || !row.changed.truncatedTo(ChronoUnit.SECONDS).isBefore(since)) {
                changed.add(row);
            }
        }
        return changed;
    }

    /** The rows whose key holds one of the ids (as text). */
    private static List<Store.Row> of(List<Store.Row> rows, String key, Set<Object> ids) {
        List<Store.Row> of = new ArrayList<>();
        for (Store.Row row : rows) {
            if (ids.contains(String.valueOf(row.json.get(key)))) {
                of.add(row);
            }
        }
        return of;
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- form search ------------------------------------------------------------------------------

    /**
     * The forms of a spec, newest first, as FormSyncParser reads them (forms/specs and
     * forms/data). A plain search takes the forms created (timeDependentSearchType 1) or changed
     * (2) between "from" and "to", or those before the form id "before", at most "pageSize"; an
     * advanced one those whose fields hold every value of the posted fields.
     */
    @SuppressWarnings("unchecked")
    private Reply searchForms(Call call, boolean advanced) {
        Map<String, Object> account = sessionAccount(call, 1);
        if (account == null) {
            return unauthorized();
        }
        long specId = call.longParam(2);
        List<Object> criteria = advanced ? Store.list(Json.object(call.text()).get("fields")) : List.of();
        String type = call.query.getOrDefault("timeDependentSearchType", "");
        Instant from = instant(call.query.get("from"));
        Instant to = instant(call.query.get("to"));
        Long before = number(call.query.get("before"));
        List<Store.Row> found = new ArrayList<>();
        for (Store.Row form : store.rows("forms")) {
            Map<String, Object> json = form.json;
            if (number(json.get("formSpecId")) == null || number(json.get("formSpecId")) != specId
                    || Boolean.TRUE.equals(json.get("deleted"))
                    || (before != null && number(json.get("formId")) >= before)) {
                continue;
            }
            Instant time = "2".equals(type) ? form.changed : "1".equals(type) ? instant(String.valueOf(json.get("createdTime"))) : null;
            if (time != null && ((from != null && time.isBefore(from)) || (to != null && time.isAfter(to)))) {
                continue;
            }
            if (matchesFields(json.get("formId"), criteria)) {
                found.add(form);
            }
        }
        found.sort((a, b) -> Long.compare(number(b.json.get("formId")), number(a.json.get("formId"))));
        Long pageSize = number(call.query.get("pageSize"));
        if (pageSize != null && found.size() > pageSize) {
            found = found.subList(0, pageSize.intValue());
        }
        return formsReply(found, specId, call.query.get("code"));
    }

    /** One form by its id, with its spec, as FetchFormActivity stores it; code 7000 when there is none. */
    private Reply formDetails(Call call) {
        if (sessionAccount(call, 1) == null) {
            return unauthorized();
        }
        List<Store.Row> found = new ArrayList<>();
        for (Store.Row form : store.rows("forms")) {
            if (call.match.group(2).equals(String.valueOf(form.json.get("formId"))) && !Boolean.TRUE.equals(form.json.get("deleted"))) {
                found.add(form);
            }
        }
        if (found.isEmpty()) {
            return Reply.json(200, Map.of("code", 7000, "description", "Form not found."));
        }
        return formsReply(found, number(found.get(0).json.get("formSpecId")), call.query.get("code"));
    }

    /** The forms found, their fields and their spec with its pages, as FormSyncParser reads them. */
    private Reply formsReply(List<Store.Row> found, long specId, String device) {
        Set<Object> formIds = new HashSet<>();
        List<Map<String, Object>> forms = new ArrayList<>();
        for (Store.Row form : found) {
            formIds.add(String.valueOf(form.json.get("formId")));
            forms.add(visible(identified(form).json, device));
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Store.Row field : of(store.rows("form_fields"), "formId", formIds)) {
            fields.add(field.json);
        }
        List<Map<String, Object>> specFields = new ArrayList<>();
        for (Store.Row field : store.rows("forms/specs/fields")) {
            if (number(field.json.get("formSpecId")) != null && number(field.json.get("formSpecId")) == specId) {
                specFields.add(field.json);
            }
        }
        Map<String, Object> spec = store.find("forms/specs/formSpecs", specId);
        Map<String, Object> specs = new LinkedHashMap<>();
        specs.put("formSpecs", spec == null ? List.of() : List.of(spec));
        specs.put("fields", specFields);
        List<Map<String, Object>> pages = new ArrayList<>();
        for (Store.Row page : of(store.rows("forms/specs/pageSpecs"), "formSpecId", Set.of(String.valueOf(specId)))) {
            pages.add(page.json);
        }
        specs.put("pageSpecs", pages);
        specs.put("formSpecsVisibilityMap", Map.of());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("added", forms);
        data.put("modified", List.of());
        data.put("fields", fields);
        return Reply.json(200, Map.of("forms", Map.of("specs", specs, "data", data)));
    }

    /**
     * The works whose form (of the form spec in the path) the advanced form search finds, with
     * those forms, as AdvancedWorkSearchActivity reads them ("works", "forms").
     */
    @SuppressWarnings("unchecked")
    private Reply searchWorks(Call call) {
        Reply forms = searchForms(call, true);
        if (forms.status != 200) {
            return forms;
        }
        Map<String, Object> answer = Json.object(new String(forms.body, StandardCharsets.UTF_8));
        Set<String> formIds = new HashSet<>();
        for (Object form : Store.list(((Map<String, Object>) ((Map<String, Object>) answer.get("forms")).get("data")).get("added"))) {
            formIds.add(String.valueOf(((Map<String, Object>) form).get("formId")));
        }
        List<Map<String, Object>> works = new ArrayList<>();
        for (Store.Row work : store.rows("works")) {
            if (formIds.contains(String.valueOf(work.json.get("formId"))) && !Boolean.TRUE.equals(work.json.get("deleted"))) {
                works.add(visible(work.json, call.query.get("code")));
            }
        }
        answer.put("works", works);
        return Reply.json(200, answer);
    }

    /** Whether the stored fields of the form hold each criterion's value (ignoring case). */
    @SuppressWarnings("unchecked")
    private boolean matchesFields(Object formId, List<Object> criteria) {
        for (Object item : criteria) {
            Map<String, Object> criterion = (Map<String, Object>) item;
            if (criterion.get("fieldSpecId") == null) {
                continue; // the work search's flags (actionable, incomplete works) name no field
            }
            String wanted = criterion.get("fieldValue") == null ? "" : String.valueOf(criterion.get("fieldValue")).toLowerCase();
            boolean found = false;
            for (Store.Row field : store.rows("form_fields")) {
                if (String.valueOf(formId).equals(String.valueOf(field.json.get("formId")))
                        && String.valueOf(criterion.get("fieldSpecId")).equals(String.valueOf(field.json.get("fieldSpecId")))
                        && String.valueOf(field.json.get("fieldValue")).toLowerCase().contains(wanted)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** A time the app sends: ISO with a zone, or "yyyy-MM-dd HH:mm:ss" in UTC; null if neither. */
    static Instant instant(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException e) {
            try {
                return Instant.parse(text.trim().replace(' ', 'T') + "Z");
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    /**
     * The reports page (MobileReportsActivity's web view): the employee's forms by spec, each with
     * an edit link, and an add link per spec, through the page's bridges (EDIT_REPORT_FORM,
     * ADD_REPORT_FORM).
     */
    private Reply reports(Call call) {
        Map<String, Object> account = sessionAccount(call, 1);
        if (account == null) {
            return unauthorized();
        }
        String empId = String.valueOf(account.get("empId"));
        StringBuilder page = new StringBuilder("<html><body><h3>Reports</h3>");
        for (Store.Row spec : store.rows("forms/specs/formSpecs")) {
            Object specId = spec.json.get("formSpecId");
            page.append("<h4>").append(html(spec.json.get("formTitle"))).append("</h4><ul>");
            for (Store.Row form : store.rows("forms")) {
                Map<String, Object> json = form.json;
                if (String.valueOf(specId).equals(String.valueOf(json.get("formSpecId"))) && !Boolean.TRUE.equals(json.get("deleted"))
                        && (empId.equals(String.valueOf(json.get("filledBy"))) || empId.equals(String.valueOf(json.get("assignTo"))))) {
                    page.append("<li>").append(html(json.get("formId"))).append(" (").append(html(json.get("createdTime")))
                            .append(") <a href=\"javascript:EDIT_REPORT_FORM.editReportForm('").append(html(json.get("formId")))
                            .append("')\">Edit</a></li>");
                }
            }
            page.append("</ul><a href=\"javascript:ADD_REPORT_FORM.addReportForm('")
                    .append(html(Json.write(Map.of("formSpecUniqueId", String.valueOf(spec.json.get("uniqueId")), "dateValue", ""))))
                    .append("')\">Add</a>");
        }
        return new Reply(200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Tools whose addresses the seed gives as paths of this server ("service/tool/...") go down with its address. */
    private List<Store.Row> addressed(List<Store.Row> tools) {
        String base = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
        List<Store.Row> rows = new ArrayList<>();
        for (Store.Row tool : tools) {
            Map<String, Object> json = new LinkedHashMap<>(tool.json);
            for (String key : List.of("toolURL", "serviceUrl")) {
                if (json.get(key) instanceof String && !((String) json.get(key)).contains("://")) {
                    json.put(key, base + json.get(key));
                }
            }
            rows.add(new Store.Row(json, tool.changed, tool.created));
        }
        return rows;
    }

    /**
     * A tool's request for a work (RequestSummaryActivity): the server takes the values that the
     * device read from the work's forms and answers them as the request that the tool will get.
     */
    private Reply toolRequest(Call call) {
        Map<String, Object> account = sessionAccount(call, call.query.get("empId"));
        if (account == null) {
            return unauthorized();
        }
        Map<String, Object> request = new LinkedHashMap<>(Json.object(call.text()));
        request.putIfAbsent("sections", List.of());
        return Reply.json(200, Map.of("status", "success", "response", request));
    }

    /**
     * A tool run on a work's application: the server keeps it as the work's tool history, which
     * the next sync brings down, and answers the history record.
     */
    private Reply toolCall(Call call) {
        Map<String, Object> account = sessionAccount(call, call.query.get("empId"));
        if (account == null) {
            return unauthorized();
        }
        Map<String, Object> history = new LinkedHashMap<>();
        history.put("toolHistoryId", store.nextId());
        history.put("mobileAppToolId", number(call.query.get("toolId")));
        history.put("workId", number(call.query.get("workId")));
        history.put("applicationId", number(call.query.get("applicationId")));
        history.put("empId", account.get("empId"));
        history.put("request", call.text());
        history.put("toolStatus", 2);
        history.put("serverCreatedTime", time(Instant.now()));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "success");
        answer.put("response", history);
        history.put("response", Json.write(answer));
        store.put("works/data/toolHistories", history);
        return Reply.json(200, answer);
    }

    private static String html(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
                .replace("\"", "&quot;");
    }

    // ---- online forms -------------------------------------------------------------------------------

    /**
     * Commits (commitOrRollback 1) an online form the employee submitted, or rolls it back (0):
     * the form is then deleted; "commited" tells which.
     */
    private Reply commitOnlineForm(Call call) {
        Map<String, Object> account = sessionAccount(call, call.query.get("empId"));
        if (account == null) {
            return unauthorized();
        }
        Map<String, Object> form = store.find("forms", call.longParam(1));
        if (form == null || !String.valueOf(account.get("empId")).equals(String.valueOf(form.get("filledBy")))) {
            return Reply.json(200, Map.of("commited", false));
        }
        form = new LinkedHashMap<>(form);
        boolean commit = "1".equals(call.query.get("commitOrRollback"));
        form.put(commit ? "commited" : "deleted", true);
        form.put("serverModifiedTime", time(Instant.now()));
        store.put("forms", form);
        return Reply.json(200, Map.of("commited", commit));
    }

    // ---- customers --------------------------------------------------------------------------------

    /** A customer reply as FetchCustomerService and FetchNearbyCustomersService read it. */
    private static Reply customers(List<Map<String, Object>> customers) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("customers", customers);
        reply.put("customerTags", List.of());
        reply.put("tags", List.of());
        reply.put("anniversaryEvents", List.of());
        return Reply.json(200, reply);
    }

    private List<Map<String, Object>> liveCustomers() {
        List<Map<String, Object>> customers = new ArrayList<>();
        for (Store.Row row : store.rows("customers")) {
            if (!Boolean.TRUE.equals(row.json.get("deleted"))) {
                customers.add(row.json);
            }
        }
        return customers;
    }

    private Reply fetchCustomer(Call call) {
        if (sessionAccount(call, 1) == null) {
            return unauthorized();
        }
        Map<String, Object> customer = store.find("customers", call.longParam(2));
        return customers(customer == null ? List.of() : List.of(customer));
    }

    /** Customers whose name, number or phone holds the query, ignoring case. */
    private Reply searchCustomers(Call call) {
        if (sessionAccount(call, 1) == null) {
            return unauthorized();
        }
        String query = call.query.getOrDefault("query", "").toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> customer : liveCustomers()) {
            for (String key : new String[]{"customerName", "customerNo", "customerPhone"}) {
                if (customer.get(key) != null && String.valueOf(customer.get(key)).toLowerCase().contains(query)) {
                    found.add(customer);
                    break;
                }
            }
        }
        return customers(found);
    }

    /** The customers within "radius" km of lat/lng, nearest first, at most "limit". */
    private Reply nearestCustomers(Call call) {
        if (sessionAccount(call, 1) == null) {
            return unauthorized();
        }
        double lat = Double.parseDouble(call.query.get("lat"));
        double lng = Double.parseDouble(call.query.get("lng"));
        double radius = Double.parseDouble(call.query.getOrDefault("radius", "10"));
        int limit = Integer.parseInt(call.query.getOrDefault("limit", "10"));
        List<Map<String, Object>> near = new ArrayList<>();
        Map<Map<String, Object>, Double> distances = new LinkedHashMap<>();
        for (Map<String, Object> customer : liveCustomers()) {
            Double cLat = decimal(customer.get("latitude"));
            Double cLng = decimal(customer.get("longitude"));
            if (cLat == null || cLng == null) {
                continue;
            }
            double km = distanceKm(lat, lng, cLat, cLng);
            if (km <= radius) {
                near.add(customer);
                distances.put(customer, km);
            }
        }
        near.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
        return customers(near.subList(0, Math.min(limit, near.size())));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- app update -------------------------------------------------------------------------------

    /**
     * The latest release of the app as AppVersion reads it: version, versionCode and change log
     * from the store, the address of its APK and the APK's MD5 checksum.
     */
    private Reply latestApp(Call call) throws IOException {
        if (sessionAccount(call, 1) == null) {
            return unauthorized();
        }
        Map<String, Object> release = new LinkedHashMap<>(store.release());
        release.remove("apk");
        release.put("url", "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort()
                + "/service/app/apk");
        release.put("checksum", md5(apkBytes()));
        return Reply.json(200, release);
    }

    /** The APK of the latest release. */
    private Reply apk() throws IOException {
        return new Reply(200, "application/vnd.android.package-archive", apkBytes());
    }

    private byte[] apkBytes() throws IOException {
        return Files.readAllBytes(Paths.get(String.valueOf(store.release().get("apk"))));
    }

    // ---- media ------------------------------------------------------------------------------------

    /**
     * One part of a file upload (partNo of totalPart, checked against partChecksum, an MD5); the
     * last part checks the whole file against finalChecksum and stores it as a new media id.
     */
    private Reply uploadPart(Call call) {
        if (sessionAccount(call, 1) == null) {
            return unauthorized();
        }
        if (call.query.get("partChecksum") != null && !call.query.get("partChecksum").equalsIgnoreCase(md5(call.body))) {
            return Reply.json(400, Map.of("code", 400, "description", "Part checksum does not match."));
        }
        int partNo = Integer.parseInt(call.query.getOrDefault("partNo", "1"));
        int totalPart = Integer.parseInt(call.query.getOrDefault("totalPart", "1"));
        String key = call.match.group(1) + "/" + call.query.get("fileId") + "/" + call.query.get("fileName");
        byte[] file;
        synchronized (parts) {
            Map<Integer, byte[]> received = parts.computeIfAbsent(key, k -> new LinkedHashMap<>());
            received.put(partNo, call.body);
            if (received.size() < totalPart) {
                return Reply.json(200, Map.of("partNo", partNo, "response", "success"));
            }
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (int i = 1; i <= totalPart; i++) {
                byte[] part = received.get(i);
                if (part == null) {
                    return Reply.json(400, Map.of("code", 400, "description", "Part " + i + " is missing."));
                }
                whole.write(part, 0, part.length);
            }
            parts.remove(key);
            file = whole.toByteArray();
        }
        if (call.query.get("finalChecksum") != null && !call.query.get("finalChecksum").equalsIgnoreCase(md5(file))) {
            return Reply.json(400, Map.of("code", 400, "description", "File checksum does not match."));
        }
        long mediaId = store.saveMedia(file, call.query.getOrDefault("contentType", "application/octet-stream"));
        return Reply.json(200, Map.of("mediaId", mediaId, "response", "success"));
    }

    private Reply getMedia(Call call) {
        if (sessionAccount(call, 2) == null) {
            return unauthorized();
        }
        Store.Media media = store.media(call.longParam(1));
        if (media == null) {
            return Reply.json(404, Map.of("code", 404, "description", "No such media."));
        }
        String type = media.contentType == null || !media.contentType.contains("/") ? "application/octet-stream" : media.contentType;
        return new Reply(200, type, media.bytes);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- values -----------------------------------------------------------------------------------

    /** Dates as the app sends and reads them: yyyy-MM-dd'T'HH:mm:ss'Z', in UTC. */
    static String time(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static Long number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) value);
        }
        return null;
    }

    static Double decimal(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? null : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
