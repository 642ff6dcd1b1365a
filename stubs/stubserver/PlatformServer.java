// Stand-in for the game platform's server, for running and testing the SDK here.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small HTTP/1.1 server on 127.0.0.1 that answers the SDK's platform endpoints from
 * platform-data.json and keeps users, accounts, provider bindings and tokens in memory. Every
 * connection gets its own thread and is closed after one answer. Header names are written by hand
 * because the SDK looks up the exact key "set-cookie".
 */
public final class PlatformServer {
    // Paths as in com.dorsator.sdk.api.ServerUrls.
    private static final String STATS_API = "/sdk/stats.api";
    private static final String SERVICE_INIT_API = "/sdk/service-init.api";
    private static final String SERVICE_UPDATES_API = "/sdk/service-updates.api";
    private static final String SERVICE_CONFIG_API = "/sdk/service-config.api";
    private static final String PAY_PAGE = "/sdk/pay.html";
    private static final String GOOGLE_WALLET_RECEIPT_API = "/pay/receipt-googleWalletApi.api";
    private static final String ADMIN_LOGIN_API = "/sdk/sign-adminLoginApi.api";
    private static final String TOKEN_API = "/sdk/sign-token.api";
    private static final String GUEST_LOGIN_API = "/sdk/sign-guestLoginApi.api";
    private static final String LOGIN_API = "/sdk/sign-inApi.api";
    private static final String REGISTER_API = "/sdk/sign-registerApi.api";
    private static final String FORGET_SEND_EMAIL_API = "/sdk/sign-forgetSendEmailApi.api";
    private static final String GOOGLE_LOGIN_API = "/sdk/sign-googleSdkApi.api";
    private static final String FACEBOOK_LOGIN_API = "/sdk/sign-FBLoginApi.api";
    private static final String LINE_LOGIN_API = "/sdk/sign-lineLoginApi.api";
    private static final String TWITTER_LOGIN_API = "/sdk/sign-twitterLoginApi.api";
    private static final String LOGOUT_API = "/sdk/sign-out.api";
    private static final String BIND_API = "/sdk/sign-bindApi.api";
    private static final String FACEBOOK_BIND_API = "/sdk/sign-FBLoginBindApi.api";
    private static final String GOOGLE_BIND_API = "/sdk/sign-googleBindSdkApi.api";
    private static final String TWITTER_BIND_API = "/sdk/sign-twitterBindApi.api";
    private static final String LINE_BIND_API = "/sdk/sign-lineBindApi.api";
    private static final String SERVICE_UPLOAD_API = "/sdk/service-upload.api";

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|[;\\s])filename=\"([^\"]*)\"");

    private static final class User {
        String uid;
        String username;
        String password;
        String token;
        String email;
    }

    private static final class Upload {
        String fileName;
        int size;
    }

    private static final class Response {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        String body;
        String cookie;
    }

    private final ServerSocket serverSocket;
    private final JSONObject data;
    private final String gameId;
    private final String appKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> accounts = new HashMap<>();
    private final Map<String, User> guests = new HashMap<>();
    private final Map<String, User> bindings = new HashMap<>();
    private int nextUid = 100001;

    private PlatformServer(JSONObject data) throws IOException {
        this.data = data;
        this.gameId = data.optString("gameId");
        this.appKey = data.optString("appKey");
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer(loadData());
        Thread thread = new Thread(server::acceptLoop, "platform-server-" + server.port());
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The param maps of the requests received on path, oldest first. */
    public List<Map<String, String>> received(String path) {
        synchronized (received) {
            List<Map<String, String>> list = received.get(path);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    public String gameId() {
        return gameId;
    }

    public String appKey() {
        return appKey;
    }

    public static void main(String[] args) throws Exception {
        PlatformServer server = start();
        System.out.println("Platform stand-in listening on " + server.baseUrl());
        System.out.println("gameId " + server.gameId() + ", appKey " + server.appKey());
        System.out.println("Run the SDK with: -Dgbsdk.baseUrl=" + server.baseUrl()
                + " -Dgbsdk.editBaseUrl=" + server.baseUrl());
        while (true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    private static JSONObject loadData() throws IOException {
        try (InputStream in = PlatformServer.class.getResourceAsStream("platform-data.json")) {
            if (in == null) {
                throw new IOException("platform-data.json is not on the class path");
            }
            StringBuilder json = new StringBuilder();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().startsWith("//")) {
                    json.append(line).append('\n');
                }
            }
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IOException("platform-data.json: " + e.getMessage(), e);
        }
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // stopped
            }
            Thread thread = new Thread(() -> serve(socket), "platform-connection");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            byte[] body = readBody(in, headers);

            Response response;
            try {
                response = handle(method, target, headers, body);
            } catch (JSONException | RuntimeException e) {
                response = new Response();
                response.status = 500;
                response.contentType = "text/plain; charset=utf-8";
                response.body = "server error: " + e;
            }
            write(s.getOutputStream(), response);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                int size = sizeLine == null ? 0 : Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
                if (size == 0) {
                    while ((sizeLine = readLine(in)) != null && !sizeLine.isEmpty()) {
                        // trailers
                    }
                    return body.toByteArray();
                }
                body.write(in.readNBytes(size));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    private static void write(OutputStream out, Response response) throws IOException {
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        String reason = response.status == 200 ? "OK" : response.status == 404 ? "Not Found" : "Error";
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        if (response.cookie != null) {
            head.append("set-cookie: ").append(response.cookie).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---- requests ----

    private Response handle(String method, String target, Map<String, String> headers, byte[] body)
            throws JSONException {
        String path = target;
        Map<String, String> params = new LinkedHashMap<>();
        int question = target.indexOf('?');
        if (question >= 0) {
            path = target.substring(0, question);
            parseUrlEncoded(target.substring(question + 1), params);
        }
        String contentType = headers.getOrDefault("content-type", "");
        Upload upload = null;
        if (contentType.toLowerCase().startsWith("multipart/form-data")) {
            upload = parseMultipart(body, boundary(contentType), params);
        } else if ("POST".equalsIgnoreCase(method)) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
        }
        synchronized (received) {
            received.computeIfAbsent(path, k -> new ArrayList<>())
                    .add(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
        }

        JSONObject pages = data.optJSONObject("pages");
        if (pages != null && pages.has(path)) {
            String title = pages.optString(path);
            return html(title, escape(title) + " page of the stand-in platform server.");
        }
        if (!isApi(path)) {
            Response response = new Response();
            response.status = 404;
            response.contentType = "text/plain; charset=utf-8";
            response.body = "not found: " + path;
            return response;
        }
        if (!signatureOk(params)) {
            if (path.equals(GOOGLE_WALLET_RECEIPT_API)) {
                return receipt(false, "signature error", "");
            }
            return fail("signature error");
        }
        synchronized (this) {
            return api(path, params, upload);
        }
    }

    private static boolean isApi(String path) {
        switch (path) {
            case SERVICE_CONFIG_API: case SERVICE_UPDATES_API: case SERVICE_INIT_API: case STATS_API:
            case GUEST_LOGIN_API: case TOKEN_API: case LOGIN_API: case REGISTER_API:
            case FORGET_SEND_EMAIL_API: case GOOGLE_LOGIN_API: case FACEBOOK_LOGIN_API:
            case LINE_LOGIN_API: case TWITTER_LOGIN_API: case BIND_API: case FACEBOOK_BIND_API:
            case GOOGLE_BIND_API: case LINE_BIND_API: case TWITTER_BIND_API: case ADMIN_LOGIN_API:
            case LOGOUT_API: case GOOGLE_WALLET_RECEIPT_API: case SERVICE_UPLOAD_API: case PAY_PAGE:
                return true;
            default:
                return false;
        }
    }

    private Response api(String path, Map<String, String> p, Upload upload) throws JSONException {
        String uid = p.get("uid");
        switch (path) {
            case SERVICE_CONFIG_API: {
                JSONObject config = new JSONObject(data.getJSONObject("config").toString());
                config.put("bulletinUrl", absolute(config.optString("bulletinUrl")));
                return ok("ok", config);
            }
            case SERVICE_UPDATES_API:
                return ok("ok", data.getJSONObject("update"));
            case SERVICE_INIT_API: {
                JSONObject init = new JSONObject(data.getJSONObject("init").toString());
                for (String key : new String[] {"menu", "tips"}) {
                    JSONArray items = init.optJSONArray(key);
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        item.put("href", absolute(item.optString("href")));
                    }
                }
                return ok("ok", init);
            }
            case STATS_API:
                return ok("ok", null);
            case GUEST_LOGIN_API: {
                String deviceId = p.getOrDefault("deviceId", "");
                User user = guests.get(deviceId);
                if (user == null) {
                    user = newUser(null);
                    user.username = "Guest" + user.uid;
                    guests.put(deviceId, user);
                }
                user.token = randomHex(16);
                return userResponse(user, "login ok");
            }
            case TOKEN_API: {
                User user = users.get(uid);
                if (user == null || user.token == null || !user.token.equals(p.get("token"))) {
                    return fail("token invalid");
                }
                return userResponse(user, "login ok");
            }
            case LOGIN_API:
            case ADMIN_LOGIN_API: {
                User user = accounts.get(p.get("userName"));
                if (user == null) {
                    return fail("account does not exist");
                }
                if (!user.password.equals(p.get("password"))) {
                    return fail("wrong password");
                }
                user.token = randomHex(16);
                return userResponse(user, "login ok");
            }
            case REGISTER_API: {
                String name = p.getOrDefault("userName", "");
                String password = p.getOrDefault("password", "");
                if (name.isEmpty() || password.isEmpty()) {
                    return fail("user name and password are required");
                }
                if (accounts.containsKey(name)) {
                    return fail("account already exists");
                }
                User user = newUser(name);
                user.password = password;
                accounts.put(name, user);
                user.token = randomHex(16);
                return userResponse(user, "register ok");
            }
            case FORGET_SEND_EMAIL_API: {
                String email = p.getOrDefault("email", "");
                if (email.isEmpty()) {
                    return fail("please enter your email address");
                }
                return ok("A password reset mail has been sent to " + email + ".", null);
            }
            case GOOGLE_LOGIN_API:
                return providerLogin("GooglePlay", p.get("playerId"), p.get("displayName"), p.get("email"));
            case FACEBOOK_LOGIN_API:
                return providerLogin("Facebook", p.get("userId"), null, null);
            case LINE_LOGIN_API:
                return providerLogin("Line", p.get("playId"), p.get("playName"), null);
            case TWITTER_LOGIN_API:
                return providerLogin("Twitter", p.get("userId"), p.get("userName"), null);
            case BIND_API: {
                String account = p.getOrDefault("account", "");
                String password = p.getOrDefault("password", "");
                User user = users.get(uid);
                if (user == null) {
                    return fail("user not found");
                }
                if (account.isEmpty() || password.isEmpty()) {
                    return fail("account and password are required");
                }
                if (accounts.containsKey(account)) {
                    return fail("account already exists");
                }
                accounts.put(account, user);
                user.password = password;
                user.username = account;
                return userResponse(user, "bind ok");
            }
            case FACEBOOK_BIND_API:
                return providerBind("Facebook", p.get("userId"), uid, null);
            case GOOGLE_BIND_API:
                return providerBind("GooglePlay", p.get("playerId"), uid, p.get("email"));
            case LINE_BIND_API:
                return providerBind("Line", p.get("playId"), uid, null);
            case TWITTER_BIND_API:
                return providerBind("Twitter", p.get("userId"), uid, null);
            case LOGOUT_API: {
                User user = users.get(uid);
                if (user == null || user.token == null || !user.token.equals(p.get("token"))) {
                    return fail("token invalid");
                }
                user.token = null;
                return ok("logout ok", null);
            }
            case GOOGLE_WALLET_RECEIPT_API: {
                JSONObject purchase;
                try {
                    purchase = new JSONObject(p.getOrDefault("purchaseData", ""));
                } catch (JSONException e) {
                    return receipt(false, "unreadable purchaseData", "");
                }
                return receipt(true, "receipt accepted for " + purchase.optString("productId"),
                        purchase.optString("developerPayload"));
            }
            case SERVICE_UPLOAD_API: {
                if (upload == null) {
                    return fail("no file received");
                }
                JSONObject info = new JSONObject();
                info.put("info", p.getOrDefault("info", ""));
                info.put("fileName", upload.fileName);
                info.put("size", upload.size);
                return ok("upload ok", info);
            }
            case PAY_PAGE:
                return html("Pay", "Product: " + escape(p.getOrDefault("productId", "")));
            default:
                throw new IllegalStateException(path);
        }
    }

    private Response providerLogin(String provider, String id, String name, String email)
            throws JSONException {
        if (id == null || id.isEmpty()) {
            return fail(provider + " id is missing");
        }
        User user = bindings.get(provider + ":" + id);
        if (user == null) {
            user = newUser(name == null || name.isEmpty() ? provider + "_" + id : name);
            bindings.put(provider + ":" + id, user);
        }
        if (user.email == null && email != null && !email.isEmpty()) {
            user.email = email;
        }
        user.token = randomHex(16);
        return userResponse(user, "login ok");
    }

    private Response providerBind(String provider, String id, String uid, String email)
            throws JSONException {
        if (id == null || id.isEmpty()) {
            return fail(provider + " id is missing");
        }
        User user = users.get(uid);
        if (user == null) {
            return fail("user not found");
        }
        User bound = bindings.get(provider + ":" + id);
        if (bound != null && bound != user) {
            return fail("this " + provider + " account is already bound to another user");
        }
        bindings.put(provider + ":" + id, user);
        if (user.email == null && email != null && !email.isEmpty()) {
            user.email = email;
        }
        return userResponse(user, "bind ok");
    }

    private User newUser(String username) {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        user.username = username;
        users.put(user.uid, user);
        return user;
    }

    private boolean signatureOk(Map<String, String> params) {
        String signature = params.get("signature");
        if (signature == null || !gameId.equals(params.get("gameId"))) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("signature")) {
                text.append(entry.getValue()).append('#');
            }
        }
        text.append(appKey);
        return md5(text.toString()).equalsIgnoreCase(signature);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseUrlEncoded(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                String value = part.substring("boundary=".length());
                return value.startsWith("\"") ? value.replace("\"", "") : value;
            }
        }
        return "";
    }

    /** Puts the text fields into fields and returns the file part, or null if there is none. */
    private static Upload parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Upload upload = null;
        int pos = text.indexOf(delimiter);
        while (pos >= 0 && !boundary.isEmpty()) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            start = text.indexOf("\r\n", start);
            int end = text.indexOf("\r\n" + delimiter, start);
            if (start < 0 || end < 0) {
                break;
            }
            String part = text.substring(start + 2, end);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String partHeaders = part.substring(0, split);
                String content = part.substring(split + 4);
                Matcher name = NAME.matcher(partHeaders);
                Matcher fileName = FILENAME.matcher(partHeaders);
                if (fileName.find()) {
                    upload = new Upload();
                    upload.fileName = new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8);
                    upload.size = content.length();
                } else if (name.find()) {
                    fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
        return upload;
    }

    // ---- answers ----

    private String absolute(String path) {
        return path.startsWith("/") ? baseUrl() + path : path;
    }

    private static Response ok(String message, JSONObject data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", "1");
        json.put("message", message);
        if (data != null) {
            json.put("data", data);
        }
        return json(json);
    }

    private static Response fail(String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", "0");
        json.put("message", message);
        return json(json);
    }

    private static Response receipt(boolean status, String message, String topupId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("message", message);
        data.put("topupId", topupId);
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("message", message);
        json.put("data", data);
        return json(json);
    }

    private Response userResponse(User user, String message) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("uid", user.uid);
        data.put("username", user.username);
        data.put("token", user.token == null ? "" : user.token);
        // uid|gameId|bound email (1 or 0)|login time
        data.put("cookie", user.uid + "|" + gameId + "|" + (user.email != null ? "1" : "0") + "|"
                + System.currentTimeMillis() / 1000);
        Response response = ok(message, data);
        response.cookie = "gbsid=" + randomHex(16) + "; Path=/";
        return response;
    }

    private static Response json(JSONObject json) {
        Response response = new Response();
        response.body = json.toString();
        return response;
    }

    private static Response html(String title, String bodyHtml) {
        Response response = new Response();
        response.contentType = "text/html; charset=utf-8";
        response.body = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head>\n<body><h1>" + escape(title) + "</h1>\n<p>" + bodyHtml
                + "</p></body></html>\n";
        return response;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }
}
