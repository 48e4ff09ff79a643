// Stand-in for the app's web service: an HTTP server on 127.0.0.1 (port 18080) serving /api/v1/ from an in-memory store, plus /weather, /firmware, /files and Dropbox's current-account call.
package com.dorrevex.stubs.webservice;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start it with {@link #start()} (tests and the app's start run it in-process), clear it with
 * {@link #reset()}, stop it with {@link #stop()}. Every answer is built from {@link #store()}.
 */
public class WebServiceStub {

    public static final int DEFAULT_PORT = 18080;
    public static final String API = "/api/v1/";

    private static final WebServiceStore sStore = new WebServiceStore();
    private static WebServiceStub sRunning;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final int mPort;

    /** An uploaded file part. */
    static class Upload {
        String fileName = "";
        String contentType = "application/octet-stream";
        byte[] bytes;
    }

    /** One request: its method, path below the API base, parameters (query and body) and files. */
    static class Call {
        String method;
        String path;
        String authorization;
        Map<String, String> params = new HashMap<>();
        Map<String, Upload> files = new HashMap<>();
    }

    private WebServiceStub(int port) throws IOException {
        mPort = port;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        mExecutor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "webservice-stub");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "application/json; charset=utf-8", error("server_error", String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public static synchronized WebServiceStub start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Starts the server on the port (once; a second call returns the running one). */
    public static synchronized WebServiceStub start(int port) throws IOException {
        if (sRunning == null) {
            sRunning = new WebServiceStub(port);
            sStore.setBaseUrl("http://127.0.0.1:" + port);
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning.mExecutor.shutdownNow();
            sRunning = null;
        }
    }

    /** Empties the store back to its seed (locations and firmware releases). */
    public static void reset() {
        sStore.reset();
    }

    public static WebServiceStore store() {
        return sStore;
    }

    public static synchronized boolean isRunning() {
        return sRunning != null;
    }

    public static String baseUrl() {
        return sStore.baseUrl();
    }

    public int port() {
        return mPort;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Web service stand-in on " + baseUrl() + API);
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---- request handling ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        Call call = new Call();
        call.method = exchange.getRequestMethod().toUpperCase(Locale.US);
        call.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, call);
        } else if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        }
        try {
            if (path.startsWith(API) || (path + "/").equals(API)) {
                call.path = path.length() > API.length() ? path.substring(API.length()) : "";
                if (call.path.endsWith("/")) {
                    call.path = call.path.substring(0, call.path.length() - 1);
                }
                JsonObject data = api(call);
                JsonObject envelope = new JsonObject();
                envelope.addProperty("success", true);
                envelope.add("data", data);
                sendJson(exchange, 200, envelope.toString());
            } else {
                call.path = path;
                outside(exchange, call);
            }
        } catch (WebServiceStore.StoreException e) {
            sendJson(exchange, e.status, error(e.id, e.getMessage()));
        }
    }

    private static String error(String id, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("id", id);
        err.addProperty("message", message == null ? "" : message);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", false);
        envelope.add("error", err);
        return envelope.toString();
    }

    private static final Pattern USER = Pattern.compile("users/(\\d+|self)(?:/(visits|stats|follow|unfollow|following|followers|notifications|avatar|credentials/facebook|android/notifications/register))?");
    private static final Pattern STORY = Pattern.compile("stories/(\\d+)/(like|unlike|comments)");
    private static final Pattern VISIT = Pattern.compile("visits/(\\d+)(?:/(delete|reprocess|photo|comment))?");

    private JsonObject api(Call call) throws WebServiceStore.StoreException {
        WebServiceStore store = sStore;
        String p = call.path;
        boolean get = call.method.equals("GET");
        boolean post = call.method.equals("POST");
        if (p.equals("users/login") || p.equals("users/signup") || p.equals("users/login/facebook")) {
            store.authenticate(call.authorization, false);
            needMethod(post);
            if (p.equals("users/login")) {
                return store.login(call.params.get("email"), call.params.get("password"));
            }
            if (p.equals("users/signup")) {
                return store.signup(call.params);
            }
            return store.loginWithFacebook(call.params);
        }
        WebServiceStore.Account me = store.authenticate(call.authorization, true);
        if (p.equals("users/find_by_emails")) {
            needMethod(post);
            return store.findByEmails(me, call.params.get("emails"));
        }
        if (p.equals("users/search")) {
            needMethod(get);
            return store.search(me, call.params.get("q"));
        }
        Matcher m = USER.matcher(p);
        if (m.matches()) {
            long id = m.group(1).equals("self") ? me.id : Long.parseLong(m.group(1));
            String action = m.group(2) == null ? "" : m.group(2);
            boolean self = id == me.id;
            if (action.equals("")) {
                if (post) {
                    needSelf(self);
                    return store.updateUser(me, call.params);
                }
                needMethod(get);
                return store.user(me, id);
            }
            if (action.equals("visits")) {
                needMethod(get);
                return store.userVisits(me, id, (int) WebServiceStore.parseLong(call.params.get("limit"), 100));
            }
            if (action.equals("stats")) {
                needMethod(get);
                return store.stats(id, call.params.get("stats"), WebServiceStore.parseLong(call.params.get("days"), 0),
                        call.params.get("sport"), call.params.get("interval"));
            }
            if (action.equals("follow") || action.equals("unfollow")) {
                needMethod(post);
                return store.followUser(me, id, action.equals("follow"));
            }
            if (action.equals("following") || action.equals("followers")) {
                needMethod(get);
                return store.friends(me, id, action.equals("following"));
            }
            needSelf(self);
            if (action.equals("notifications")) {
                needMethod(get);
                return store.notifications(me, (int) WebServiceStore.parseLong(call.params.get("limit"), 50));
            }
            needMethod(post);
            if (action.equals("avatar")) {
                Upload avatar = call.files.get("avatar");
                return store.updateAvatar(me, avatar == null ? null : avatar.bytes, imageType(avatar));
            }
            if (action.equals("credentials/facebook")) {
                return store.setFacebookCredentials(me, call.params);
            }
            return store.registerPushToken(me, call.params);
        }
        if (p.equals("stories")) {
            needMethod(get);
            return store.stories(me, WebServiceStore.parseLong(call.params.get("type"), -1),
                    (int) WebServiceStore.parseLong(call.params.get("limit"), 50));
        }
        m = STORY.matcher(p);
        if (m.matches()) {
            long id = Long.parseLong(m.group(1));
            String action = m.group(2);
            if (action.equals("comments")) {
                if (get) {
                    return store.comments(me, id);
                }
                needMethod(post);
                return store.comment(me, id, call.params.get("message"));
            }
            needMethod(post);
            return store.like(me, id, action.equals("like"));
        }
        if (p.equals("visits/upload")) {
            needMethod(post);
            Upload file = call.files.get("file");
            return store.upload(me, file == null ? "" : file.fileName, file == null ? null : file.bytes,
                    call.params.get("sport"), call.params.get("device_type"));
        }
        m = VISIT.matcher(p);
        if (m.matches()) {
            long id = Long.parseLong(m.group(1));
            String action = m.group(2) == null ? "" : m.group(2);
            if (action.equals("")) {
                needMethod(get);
                return store.visitDetail(me, id);
            }
            needMethod(post);
            if (action.equals("delete")) {
                return store.deleteVisit(me, id);
            }
            if (action.equals("reprocess")) {
                return store.reprocessVisit(me, id, call.params.get("sport"));
            }
            if (action.equals("photo")) {
                Upload photo = call.files.get("photo");
                return store.visitPhoto(me, id, photo == null ? null : photo.bytes, imageType(photo));
            }
            Upload image = call.files.get("image");
            return store.visitComment(me, id, call.params, image == null ? null : image.bytes, imageType(image));
        }
        if (p.equals("videos/upload")) {
            needMethod(post);
            Upload video = call.files.get("video");
            return store.uploadVideo(me, video == null ? "" : video.fileName, video == null ? null : video.bytes);
        }
        if (p.equals("leaderboards")) {
            needMethod(get);
            return store.leaderboard(me, call.params);
        }
        if (p.equals("leaderboards/config")) {
            needMethod(get);
            return store.leaderboardConfig(call.params.get("sport"));
        }
        if (p.equals("locations")) {
            needMethod(get);
            return store.locations(call.params);
        }
        throw new WebServiceStore.StoreException(404, "not_found", "no endpoint " + call.method + " " + p);
    }

    /** The image type of an uploaded picture, from its file name first (clients send a generic type). */
    private static String imageType(Upload upload) {
        if (upload == null) {
            return "";
        }
        String name = upload.fileName.toLowerCase(Locale.US);
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".gif")) {
            return "image/gif";
        }
        if (!name.endsWith(".jpg") && !name.endsWith(".jpeg") && upload.contentType.startsWith("image/")) {
            return upload.contentType;
        }
        return "image/jpeg";
    }

    private static void needMethod(boolean ok) throws WebServiceStore.StoreException {
        if (!ok) {
            throw new WebServiceStore.StoreException(405, "method_not_allowed", "wrong method");
        }
    }

    private static void needSelf(boolean ok) throws WebServiceStore.StoreException {
        if (!ok) {
            throw new WebServiceStore.StoreException(403, "forbidden", "only for the token's own user");
        }
    }

    private static final Pattern TRACK = Pattern.compile("/files/tracks/(\\d+)(-paddle)?\\.json");
    private static final Pattern SHEET = Pattern.compile("/files/sheets/(\\d+)\\.png");

    /** Paths outside the API: weather, firmware and files. No OAuth. */
    private void outside(HttpExchange exchange, Call call) throws IOException, WebServiceStore.StoreException {
        String p = call.path;
        if (p.equals("/2/users/get_current_account") && call.method.equals("POST")) {
            dropboxCurrentAccount(exchange, call.authorization);
            return;
        }
        if (!call.method.equals("GET") && !call.method.equals("HEAD")) {
            throw new WebServiceStore.StoreException(405, "method_not_allowed", "wrong method");
        }
        if (p.equals("/weather")) {
            String lat = call.params.containsKey("lat") ? call.params.get("lat") : call.params.get("latitude");
            String lon = call.params.containsKey("lon") ? call.params.get("lon") : call.params.get("longitude");
            if (lat == null || lon == null) {
                throw new WebServiceStore.StoreException(400, "invalid_parameters", "lat and lon required");
            }
            double la = WebServiceStore.parseDouble(lat);
            double lo = WebServiceStore.parseDouble(lon);
            sendJson(exchange, 200, WeatherModel.at(la, lo).json(la, lo));
            return;
        }
        if (p.equals("/firmware/index.json")) {
            sendJson(exchange, 200, sStore.firmwareIndex());
            return;
        }
        if (p.startsWith("/firmware/files/")) {
            byte[] zip = sStore.firmwareZip(p.substring("/firmware/files/".length()));
            if (zip != null) {
                send(exchange, 200, "application/zip", zip);
                return;
            }
        }
        Matcher m = TRACK.matcher(p);
        if (m.matches()) {
            String track = sStore.trackFile(Long.parseLong(m.group(1)), m.group(2) != null);
            if (track != null) {
                sendJson(exchange, 200, track);
                return;
            }
        }
        m = SHEET.matcher(p);
        if (m.matches()) {
            byte[] png = sStore.sessionSheet(Long.parseLong(m.group(1)));
            if (png != null) {
                send(exchange, 200, "image/png", png);
                return;
            }
        }
        WebServiceStore.StoredFile file = sStore.file(p);
        if (file != null) {
            send(exchange, 200, file.contentType, file.bytes);
            return;
        }
        throw new WebServiceStore.StoreException(404, "not_found", "no file " + p);
    }

    // ---- HTTP helpers ----

    /**
     * Dropbox API v2's current-account call, which the app's Dropbox client sends here (string
     * dropbox_api_host): any bearer token stands for one basic account derived from it.
     */
    private static void dropboxCurrentAccount(HttpExchange exchange, String authorization) throws IOException {
        // Any non-empty bearer token is accepted here, unlike Dropbox, whose get_current_account
        // checks the token and answers 401 with invalid_access_token for one that is not valid; no
        // request ever leaves this process.
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        if (token.length() == 0) {
            sendJson(exchange, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            return;
        }
        // Dropbox account ids are "dbid:" and 35 more characters.
        String id = String.format("%035x", token.hashCode() & 0xffffffffL);
        // The name, email, locale and basic account type are the same fixed values for every
        // token, where Dropbox returns the token owner's own details; only the ids differ, taken
        // from the token's hashCode, so two tokens with equal hash codes get the same account.
        JsonObject name = new JsonObject();
        name.addProperty("given_name", "Dropbox");
        name.addProperty("surname", "User");
        name.addProperty("familiar_name", "Dropbox");
        name.addProperty("display_name", "Dropbox User");
        name.addProperty("abbreviated_name", "DU");
        JsonObject type = new JsonObject();
        type.addProperty(".tag", "basic");
        JsonObject root = new JsonObject();
        root.addProperty(".tag", "user");
        root.addProperty("root_namespace_id", id);
        root.addProperty("home_namespace_id", id);
        JsonObject account = new JsonObject();
        account.addProperty("account_id", "dbid:" + id);
        account.add("name", name);
        account.addProperty("email", "dropbox-" + id + "@example.com");
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "http://127.0.0.1/referrals/" + id);
        account.addProperty("is_paired", false);
        account.add("account_type", type);
        account.add("root_info", root);
        sendJson(exchange, 200, account.toString());
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String raw, Map<String, String> out) {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to files. */
    static void parseMultipart(byte[] body, String contentType, Call call) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            String t = part.trim();
            if (t.toLowerCase(Locale.US).startsWith("boundary=")) {
                boundary = t.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() >= 2) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            readPart(body, start, end, call);
            pos = next;
        }
    }

    private static void readPart(byte[] body, int start, int end, Call call) {
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, crlf2, start);
        int dataStart = headerEnd + 4;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            dataStart = headerEnd + 2;
            if (headerEnd < 0 || headerEnd > end) {
                return;
            }
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        String type = null;
        for (String line : headers.split("\r?\n")) {
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith("content-disposition:")) {
                name = headerParam(line, "name");
                fileName = headerParam(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) {
            return;
        }
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (fileName != null) {
            Upload upload = new Upload();
            upload.fileName = fileName;
            if (type != null) {
                upload.contentType = type;
            }
            upload.bytes = data;
            call.files.put(name, upload);
        } else {
            call.params.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String headerParam(String line, String param) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + param + "=\"([^\"]*)\"").matcher(line);
        if (m.find()) {
            return m.group(1);
        }
        m = Pattern.compile("(?i)[;\\s]" + param + "=([^;\\s]*)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
