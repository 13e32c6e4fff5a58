package com.lanviza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the LanviZa service, for tests and the example: a small working replacement written
 * from ApiClient's side of the protocol (see README "Protocol"), not the real service. It answers
 * from its own state and settings and keeps everything it receives in memory.
 *
 * Every call is a POST of multipart/form-data to "/services/" plus the call's name; the answers
 * are JSON. Start and resume answer HTTP 200 with "status" "ok" or "fail" (and a "code"); the
 * other calls answer 200 {"status":"ok"}, 404 for an unknown session token, 400 for a malformed
 * JSON payload. GET /sessions/(token) answers the session's record, GET /apk/(code).apk the APK.
 *
 * In-process API used by the tests; `java stubs/com/lanviza/stub/StubService.java <port> <appToken>...`
 * (from the project root, where stubs/stub-keystore.p12 is) runs it alone until killed.
 *
 * record(token) / GET of the session URL answers one JSON object:
 * {"token", "appToken", "start": {form fields of the start request},
 *  "batches": [each events payload as sent, {"events": [...], "collector": ...}],
 *  "feedback": [{form fields, "screenshotBytes": n}], "screenshots": [{params, "bytes": n}],
 *  "viewNodes": [payload], "userData": [{fields}], "crashReports": [{fields}],
 *  "files": [{"name", "bytes"}], "closed": bool}
 * A file part named X of a feedback or crash report is kept as "XBytes": its size.
 */
public final class StubService {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Set<String> appTokens = new HashSet<>();
    private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    private final Map<String, Integer> buildIds = new HashMap<>();
    private final List<Object> anonymousFeedback = new ArrayList<>();
    private String options;
    private String offerName;
    private int offerCode;
    private byte[] offerApk;
    private String redirectHost;
    private String redirectExpires;
    private String distributionStatus = "disabled";
    private String distributionUrl;

    private StubService(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts on the port (0: a free one), serving HTTPS with stubs/stub-keystore.p12. */
    public static StubService start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub-keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-service");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        StubService stub = new StubService(server, executor);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public static void main(String[] args) throws Exception {
        StubService stub = start(Integer.parseInt(args[0]));
        for (String token : Arrays.copyOfRange(args, 1, args.length)) {
            stub.addAppToken(token);
        }
        System.out.println("LanviZa stub service (stand-in) at https://" + stub.address() + "/services/ for app tokens "
                + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
        Thread.currentThread().join();
    }

    /** "localhost:port", what LanviZa.setServerEndpoint takes. */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** An app token the service knows; starts with other tokens fail with code 107. */
    public synchronized void addAppToken(String appToken) {
        appTokens.add(appToken);
    }

    /** Comma-separated feature names sent as "options" with every start answer. */
    public synchronized void setOptions(String features) {
        options = features;
    }

    /** Offers a newer version: starts of apps with a lower version code get code 101; the APK is served. */
    public synchronized void offerVersion(String versionName, int versionCode, byte[] apk) {
        offerName = versionName;
        offerCode = versionCode;
        offerApk = apk;
    }

    /**
     * Sends every start to another address with code 122 (expires: "yyyy-MM-dd" or null). The
     * address is given as address() gives it ("host:port"); the answer names it as
     * "https://host:port/services/".
     */
    public synchronized void redirectTo(String endpointHost, String expires) {
        redirectHost = endpointHost;
        redirectExpires = expires;
    }

    /** What fetchDistributionStatus answers. */
    public synchronized void setDistribution(String status, String autoUpdateDownloadUrl) {
        distributionStatus = status;
        distributionUrl = autoUpdateDownloadUrl;
    }

    /** Tokens of the sessions started or resumed here, in order. */
    public synchronized List<String> sessionTokens() {
        return new ArrayList<>(sessions.keySet());
    }

    /** The session's record as JSON text, or null for an unknown token. */
    public synchronized String record(String sessionToken) {
        Map<String, Object> record = sessions.get(sessionToken);
        return record == null ? null : json(record);
    }

    /** Feedback sent without a session, as a JSON array of their form fields. */
    public synchronized String anonymousFeedback() {
        return json(anonymousFeedback);
    }

    private String base() {
        return "https://" + address();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        String token = "-";
        Answer answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.startsWith("/apk/")) {
                token = call;
                call = "apk";
                answer = apk(token);
            } else if (method.equals("GET") && path.startsWith("/sessions/")) {
                token = call;
                call = "session";
                String record = record(token);
                answer = record == null ? fail(404, "unknown session") : new Answer(200, record);
            } else if (method.equals("POST") && path.startsWith("/services/")) {
                Map<String, Object> form = parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                for (String key : new String[]{"token", "appToken", "sessionToken"}) {
                    token = form.containsKey(key) ? String.valueOf(form.get(key)) : token;
                }
                synchronized (this) {
                    answer = serve(call, form);
                }
            } else {
                answer = fail(404, "no such call");
            }
        } catch (Exception e) {
            answer = fail(400, e.toString());
        }
        boolean apk = answer.body() instanceof byte[];
        byte[] bytes = apk ? (byte[]) answer.body() : ((String) answer.body()).getBytes(StandardCharsets.UTF_8);
        String result = apk ? bytes.length + " bytes" : (String) answer.body();
        System.out.println(method + " " + call + " " + token + " -> " + answer.status() + " "
                + (result.length() > 160 ? result.substring(0, 160) + "..." : result));
        exchange.getResponseHeaders().set("Content-Type", apk
                ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Answer apk(String name) {
        if (offerApk == null || !name.equals(offerCode + ".apk")) {
            return fail(404, "no such APK");
        }
        return new Answer(200, offerApk);
    }

    /** An answer: its HTTP status and JSON text, or the APK's bytes. */
    private record Answer(int status, Object body) {
    }

    private Answer serve(String call, Map<String, Object> form) {
        if (call.equals("startSession")) {
            return startSession(form);
        }
        if (call.equals("fetchDistributionStatus")) {
            if (!appTokens.contains(form.get("appToken"))) {
                return ok("status", "fail", "code", 107);
            }
            return ok("status", distributionStatus, "autoUpdateDownloadUrl", distributionUrl);
        }
        if (call.equals("sendAnonymousFeedback")) {
            // The app token, when sent, must be one the service knows.
            if (form.containsKey("token") && !appTokens.contains(form.get("token"))) {
                return new Answer(403, json(map("status", "fail", "code", 107)));
            }
            anonymousFeedback.add(fieldsAndSizes(form));
            return ok("status", "ok");
        }

        Map<String, Object> record = sessions.get(form.get("sessionToken"));
        if (record == null) {
            return fail(404, "unknown session");
        }
        switch (call) {
            case "resumeSession":
                return ok("status", "ok", "sessionToken", record.get("token"), "endpointAddress", base() + "/services/");
            case "closeSession":
                record.put("closed", true);
                break;
            case "sendEvents":
                list(record, "batches").add(new Raw(checkJson(form.get("payload"))));
                break;
            case "uploadViewNode":
                list(record, "viewNodes").add(new Raw(checkJson(form.get("viewNode"))));
                break;
            case "sendFeedback":
                list(record, "feedback").add(fieldsAndSizes(form));
                break;
            case "sendCrashReport":
                list(record, "crashReports").add(fieldsAndSizes(form));
                break;
            case "sendUserData":
                list(record, "userData").add(fieldsAndSizes(form));
                break;
            case "uploadScreenshot": {
                Map<String, Object> entry = fieldsAndSizes(form);
                entry.put("bytes", entry.remove("screenshotBytes"));
                list(record, "screenshots").add(entry);
                break;
            }
            case "attachFile": {
                Part file = (Part) form.get("file");
                list(record, "files").add(map("name", file.fileName, "bytes", file.bytes.length));
                break;
            }
            default:
                return fail(404, "no such call");
        }
        return ok("status", "ok");
    }

    private Answer startSession(Map<String, Object> form) {
        String appToken = (String) form.get("appToken");
        String version = (String) form.get("bundleVersion");
        if (appToken == null && form.get("appId") != null) {
            // an offline start names the app as "<appToken>-<package>-<versionName>-<versionCode>"
            version = ((String) form.get("appId")).replaceAll(".*-", "");
            for (String known : appTokens) {
                if (((String) form.get("appId")).startsWith(known + "-")) {
                    appToken = known;
                }
            }
        }
        if (!appTokens.contains(appToken)) {
            return ok("status", "fail", "code", 107);
        }
        if (redirectHost != null) {
            return ok("status", "fail", "code", 122, "endpointHost", "https://" + redirectHost + "/services/",
                    "endpointExpires", redirectExpires);
        }
        String startOptions = (String) form.get("options");
        boolean ignoreUpdate = startOptions != null
                && Boolean.TRUE.equals(((Map<?, ?>) new JsonReader(startOptions).read()).get("ignore-auto-update"));
        if (offerName != null && version != null && Integer.parseInt(version) < offerCode && !ignoreUpdate) {
            return ok("status", "fail", "code", 101, "appName", form.get("bundleDisplayName"), "newVersion", offerName,
                    "upgradeUrl", base() + "/apk/" + offerCode + ".apk", "isUpgradeMandatory", false);
        }

        String build = appToken + "|" + form.get("bundleIdentifier") + "|" + version + "|" + form.get("bundleShortVersion");
        buildIds.putIfAbsent(build, buildIds.size() + 1);
        String token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> record = map("token", token, "appToken", appToken, "start", fieldsAndSizes(form));
        for (String name : new String[]{"batches", "feedback", "screenshots", "viewNodes", "userData", "crashReports", "files"}) {
            record.put(name, new ArrayList<>());
        }
        record.put("closed", false);
        sessions.put(token, record);
        return ok("status", "ok", "sessionToken", token, "endpointAddress", base() + "/services/",
                "sessionUrl", base() + "/sessions/" + token, "options", options, "buildId", buildIds.get(build));
    }

    private static Answer ok(Object... keysAndValues) {
        return new Answer(200, json(map(keysAndValues)));
    }

    private static Answer fail(int status, String message) {
        return new Answer(status, json(map("status", "fail", "message", message)));
    }

    /** A map of the keys and values given in turn, leaving out null values. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> record, String name) {
        return (List<Object>) record.get(name);
    }

    /** The form's fields, with each file part X as "XBytes": its size. */
    private static Map<String, Object> fieldsAndSizes(Map<String, Object> form) {
        Map<String, Object> entry = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : form.entrySet()) {
            if (field.getValue() instanceof Part) {
                entry.put(field.getKey() + "Bytes", ((Part) field.getValue()).bytes.length);
            } else {
                entry.put(field.getKey(), field.getValue());
            }
        }
        return entry;
    }

    private static String checkJson(Object text) {
        new JsonReader((String) text).read();
        return (String) text;
    }

    // ---- multipart/form-data

    /** A file part: its filename and content. */
    private record Part(String fileName, byte[] bytes) {
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** Fields as Strings, file parts as Part, in the order sent. */
    private static Map<String, Object> parseMultipart(byte[] body, String contentType) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object> form = new LinkedHashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (!name.find()) {
                throw new IllegalArgumentException("part without a name");
            }
            form.put(name.group(1), fileName.find()
                    ? new Part(fileName.group(1), content) : new String(content, StandardCharsets.UTF_8));
            at = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- JSON

    /** JSON text kept as it was received. */
    private record Raw(String json) {
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            out.append(value);
        } else if (value instanceof Raw) {
            out.append(((Raw) value).json());
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }

    /** Reads JSON text: objects as Map, arrays as List, numbers as BigDecimal; malformed text throws. */
    private static final class JsonReader {
        private final String text;
        private int at;

        JsonReader(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            space();
            if (at != text.length()) {
                throw new IllegalArgumentException("malformed JSON at " + at);
            }
            return value;
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (!take('}')) {
                    do {
                        space();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (take(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                at++;
                List<Object> list = new ArrayList<>();
                if (!take(']')) {
                    do {
                        list.add(value());
                    } while (take(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (Object literal : new Object[]{true, false, null}) {
                if (text.startsWith(String.valueOf(literal), at)) {
                    at += String.valueOf(literal).length();
                    return literal;
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return new BigDecimal(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    int index = "btnfr".indexOf(c);
                    if (c == 'u') {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    } else {
                        out.append(index >= 0 ? "\b\t\n\f\r".charAt(index) : c);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private boolean take(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + at);
            }
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
