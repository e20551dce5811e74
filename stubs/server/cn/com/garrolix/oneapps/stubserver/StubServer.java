// Stand-in for the product's backend: the portal (auth and api hosts) and each environment's business/CRM host,
// served from data.json on loopback ports. Compiled with the tests; no part of the app.
package cn.com.garrolix.oneapps.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class StubServer {
    /** Lifetime of the access tokens, in seconds. */
    private static final int TOKEN_SECONDS = 3600;
    /** While true every request is dropped unanswered, as if the server were down. */
    public static volatile boolean down;
    private static StubServer running;

    private final KeyPair keys;
    private final String base;
    private final JsonObject data;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Stored> files = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    private record Token(String user, long expiresAt) {}
    private record Stored(String name, byte[] bytes) {}

    private static class Fail extends RuntimeException {
        final int code;
        final String error;

        Fail(int code, String error, String description) {
            super(description);
            this.code = code;
            this.error = error;
        }
    }

    /** Starts the server once per class loader; data from system property stubserver.data, the class path or stubs/server. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            String path = System.getProperty("stubserver.data", "stubs/server/cn/com/garrolix/oneapps/stubserver/data.json");
            InputStream in = StubServer.class.getResourceAsStream("data.json");
            byte[] bytes = in != null ? in.readAllBytes() : Files.readAllBytes(new File(path).toPath());
            running = new StubServer(new String(bytes, StandardCharsets.UTF_8));
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Stand-in server: " + start().baseUrl());
        Thread.currentThread().join();
    }

    private StubServer(String json) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Every start opens one loopback listener for the portal and one more per environment,
        // each on a free port the system picks, and writes those URLs into the data in place of
        // {api} and {env}; the RSA keys are made anew each start, so nothing encrypted in an
        // earlier run decrypts.
        base = open(null);
        data = JsonParser.parseString(json.replace("{api}", base)).getAsJsonObject();
        JsonArray envs = data.getAsJsonArray("environments");
        for (int i = 0; i < envs.size(); i++) {
            String id = envs.get(i).getAsJsonObject().get("environmentId").getAsString();
            String url = open(id);
            JsonObject env = JsonParser.parseString(envs.get(i).toString().replace("{env}", url)).getAsJsonObject();
            env.addProperty("url", url);
            envs.set(i, env);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("files").entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject();
            byte[] bytes = f.has("base64") ? Base64.getDecoder().decode(f.get("base64").getAsString())
                    : f.has("zip") ? zip(f.getAsJsonObject("zip")) : f.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
            files.put(e.getKey(), new Stored(f.get("name").getAsString(), bytes));
        }
    }

    /** The portal's URL (auth and api host), e.g. http://127.0.0.1:40123/ */
    public String baseUrl() {
        return base;
    }

    /** Lets every access token issued so far expire, as time would. */
    public void expireTokens() {
        tokens.replaceAll((key, token) -> new Token(token.user(), 0));
    }

    /** The live data (tests may change e.g. "updates"). */
    public JsonObject data() {
        return data;
    }

    /** The verify code last sent to the user by api/mfa/factor (the stand-in "SMS"). */
    public String verifyCode(String userName) {
        return codes.get(userName);
    }

    private String open(String envId) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ex -> handle(ex, envId));
        server.start();
        String host = loopback.getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex, String envId) throws IOException {
        // While down is set the connection is closed with no status line, so a client sees a
        // dropped connection rather than an HTTP error.
        if (down) {
            ex.close();
            return;
        }
        int code = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            out = envId == null ? portal(ex, path, query, body) : business(ex, environment(envId), path, body);
        } catch (Fail f) {
            code = f.code;
            JsonObject error = new JsonObject();
            error.addProperty("error", f.error);
            error.addProperty("error_description", f.getMessage());
            out = error;
        } catch (RuntimeException e) {
            code = 400;
            out = result(1, String.valueOf(e), JsonNull.INSTANCE);
        }
        byte[] bytes;
        if (out instanceof Stored) {
            bytes = ((Stored) out).bytes;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            bytes = new Gson().toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object portal(HttpExchange ex, String path, Map<String, String> query, byte[] body) {
        JsonObject tenant = data.getAsJsonObject("tenant");
        String appId = tenant.get("appId").getAsString();
        if (path.equals("api/security/publicKey")) {
            return result(0, "success", new JsonPrimitive(publicKey()));
        }
        if (path.equals("connect/token")) {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            if ("refresh_token".equals(form.get("grant_type"))) {
                return refresh(form);
            }
            // Tenant code and app id must arrive RSA-encrypted with the key from
            // api/security/publicKey; the token issued here has no user, so business endpoints
            // answer it with 401.
            if (!tenant.get("code").getAsString().equals(decrypt(form.get("tenantCode")))
                    || !appId.equals(decrypt(form.get("appId")))) {
                throw new Fail(400, "invalid_client", "租户码或应用不存在");
            }
            return issue(null);
        }
        if (path.startsWith("api/files/") && ex.getRequestMethod().equals("GET")) {
            return file(path.substring("api/files/".length()));
        }
        authorize(ex);
        String[] segments = path.split("/");
        if (path.equals("api/apps/default")) {
            JsonObject app = new JsonObject();
            for (String key : new String[]{"appId", "name", "logo", "config"}) {
                app.add(key, tenant.get(key));
            }
            return result(0, "success", app);
        }
        if (path.equals("api/apps/default/environments")) {
            return result(0, "success", data.get("environments"));
        }
        if (segments.length == 4 && path.startsWith("api/apps/") && segments[2].equals(appId)) {
            if (segments[3].equals("checkupgrade")) {
                JsonElement update = data.getAsJsonObject("updates").get(query.get("platform"));
                return result(update == null ? 1 : 0, update == null ? "没有该平台的版本" : "success", update);
            }
            if (segments[3].equals("descriptionurl")) {
                return result(0, "success", data.get("descriptionUrl"));
            }
        }
        if (path.equals("api/jpushsound") && appId.equals(query.get("appId"))) {
            JsonObject sounds = data.getAsJsonObject("sounds").deepCopy();
            // When the client's time matches the data's, the sound list comes back empty; the data
            // is copied first so the live data stays as it was.
            if (sounds.get("time").getAsString().equals(query.get("time"))) {
                sounds.add("jpushSounds", new JsonArray());
            }
            return result(0, "success", sounds);
        }
        if (path.equals("api/files/posts")) {
            return upload(ex, body);
        }
        throw new Fail(404, "not_found", "接口不存在: " + path);
    }

    private Object business(HttpExchange ex, JsonObject env, String path, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.equals("api/PortalPassword/GetCryptoPublicKey")) {
            return result(0, "success", new JsonPrimitive(publicKey()));
        }
        boolean crm = env.get("loginType").getAsInt() == 2;
        if (path.equals(crm ? "oauth2/token" : "token")) {
            Map<String, String> form = form(text);
            if ("refresh_token".equals(form.get("grant_type"))) {
                return refresh(form);
            }
            String user = checkUser(form);
            // With MFA on, a login needs the code that api/mfa/factor last made for that user, and
            // the code works only once.
            if (env.get("enableMFA").getAsBoolean()) {
                String code = form.get("verifyCode");
                if (code == null || !code.equals(codes.get(user))) {
                    throw new Fail(400, "invalid_grant", "验证码错误");
                }
                codes.remove(user);
            }
            return issue(user);
        }
        if (path.equals("api/mfa/factor")) {
            String user = checkUser(form(text));
            codes.put(user, String.format("%06d", new SecureRandom().nextInt(1000000)));
            System.out.println("Stand-in server: verify code for " + user + ": " + codes.get(user));
            return result(0, "验证码已发送", JsonNull.INSTANCE);
        }
        Token token = authorize(ex);
        if (token.user == null) {
            throw new Fail(401, "invalid_token", "需要用户登录");
        }
        if (path.equals("api/app/getuserinfo")) {
            return result(0, "success", user(token.user));
        }
        String[] segments = path.split("/");
        String version = env.has("crmApiVersion") ? env.get("crmApiVersion").getAsString() : "v8.2";
        if (segments.length == 4 && path.startsWith("api/data/") && segments[2].equals(version)) {
            switch (segments[3]) {
                case "new_getouteruseridbylogin":
                    return result(0, "success", user(JsonParser.parseString(text).getAsJsonObject().get("login").getAsString()));
                case "new_getlanguagelist":
                    JsonObject languages = new JsonObject();
                    languages.addProperty("languageList", data.get("languages").toString());
                    return result(0, "success", languages);
                case "new_version_getupdateinfo":
                    return result(0, "success", data.get("crmH5"));
            }
        }
        JsonObject crmH5 = data.getAsJsonObject("crmH5");
        if (path.equals("api/attachment/download/version/" + crmH5.get("version").getAsString())) {
            return file(crmH5.get("fileId").getAsString());
        }
        throw new Fail(404, "not_found", "接口不存在: " + path);
    }

    private JsonObject environment(String id) {
        for (JsonElement e : data.getAsJsonArray("environments")) {
            if (e.getAsJsonObject().get("environmentId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(404, "not_found", "环境不存在");
    }

    private JsonObject user(String userName) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            if (u.get("userName").getAsString().equals(userName)) {
                u.remove("password");
                return u;
            }
        }
        throw new Fail(404, "not_found", "用户不存在");
    }

    private String checkUser(Map<String, String> form) {
        String name = form.get("username");
        String password = decrypt(form.get("password"));
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("userName").getAsString().equals(name) && u.get("password").getAsString().equals(password)) {
                return name;
            }
        }
        throw new Fail(400, "invalid_grant", "用户名或密码错误");
    }

    private JsonObject issue(String user) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        int seconds = TOKEN_SECONDS;
        tokens.put(access, new Token(user, System.currentTimeMillis() + seconds * 1000L));
        // Refresh tokens are kept for the server's life and may be used again; refresh reads only
        // their user, so the 0 expiry here is never checked.
        refreshTokens.put(refresh, new Token(user, 0));
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", refresh);
        token.addProperty("expires_in", String.valueOf(seconds));
        token.addProperty("token_type", "Bearer");
        return token;
    }

    private JsonObject refresh(Map<String, String> form) {
        Token token = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        if (token == null) {
            throw new Fail(400, "invalid_grant", "refresh token 无效");
        }
        return issue(token.user);
    }

    private Token authorize(HttpExchange ex) {
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Token token = tokens.get(header.replaceFirst("^Bearer ", ""));
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new Fail(401, "invalid_token", "token 无效或已过期");
        }
        return token;
    }

    private Stored file(String id) {
        Stored stored = files.get(id);
        if (stored == null) {
            throw new Fail(404, "not_found", "文件不存在");
        }
        return stored;
    }

    /** multipart/form-data: every part with a file name is stored; the first one is answered. */
    private JsonObject upload(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // The boundary is everything after boundary= in Content-Type, taken as is; parts are cut
        // on it in ISO-8859-1 so file bytes survive the string round trip, and the CRLF before the
        // next boundary is dropped.
        String boundary = "--" + type.replaceFirst(".*boundary=", "");
        JsonObject first = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            String headers = split < 0 ? "" : new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            int name = headers.indexOf("filename=\"");
            if (name < 0) {
                continue;
            }
            String fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
            byte[] bytes = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String id = UUID.randomUUID().toString().replace("-", "");
            files.put(id, new Stored(fileName, bytes));
            if (first == null) {
                first = new JsonObject();
                first.addProperty("id", id);
                first.addProperty("fileName", fileName);
                first.addProperty("url", base + "api/files/" + id);
            }
        }
        if (first == null) {
            throw new Fail(400, "invalid_request", "没有文件");
        }
        return result(0, "success", first);
    }

    private String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(400, "invalid_request", "解密失败");
        }
    }

    private static JsonObject result(int errorCode, String message, JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("errorCode", errorCode);
        result.addProperty("message", message);
        result.add("data", data);
        return result;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static byte[] zip(JsonObject entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
