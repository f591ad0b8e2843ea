// Stand-in for the app's backend, which cannot be had: the REST routes and file storage on loopback (see README).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for the app's backend, which cannot be had here: the REST API under {@code api/v1/}
 * that {@code net.https.ApiService} declares, and the file storage under {@code storage/} that the
 * presigned URLs of {@code S3TransferManager}, {@code UploadManager} and {@code S3Downloader} point
 * at (the app's {@code signhere.storage.url}). Listens on loopback only; all state lives in memory.
 * <p>
 * Errors are {@code {"code": N, "message": "..."}} with the HTTP status, as ApiException reads
 * them; a missing or unknown token gives 401. The plan is free: its limits stay in force, and no
 * purchase is granted by the server (there is no store here to verify one against); only
 * {@link #setUserType} (for tests) changes a plan. Mails (verification, password reset, OTP,
 * notifications) are not sent but kept in {@link #outbox()} and printed (to, subject, link or code);
 * a verification mail's link ({@code verify_email?token=}) confirms the e-mail, a reset mail's
 * ({@code reset_password?token=}, with {@code &password=}) sets a new password. Share links carry
 * the web address that the app's link filter takes ({@link #WEB}). Storage URLs carry the access key and session
 * token that the server handed out for that one object; the signature itself is not checked.
 * <p>
 * The Phoenix socket that SocketManager joins is at {@link #socketUrl()} (the app's
 * {@code signhere.socket.url}, see {@link ChannelServer}): a change of a task goes as a socket
 * event to the members concerned, a change of a member's own templates, signatures, stamps,
 * account, preferences, plan or e-mail confirmation, and a stored template or attachment file, to
 * that member.
 */
public final class StubServer {

    private static final long DAY = 86_400_000L;
    private static final String BUCKET = "signhere";
    private static final String PUBLIC = "public";
    /** The product's web address, which the app's manifest takes links of. */
    private static final String WEB = "https://www.docportal.example/";

    private final HttpServer http;
    private final ChannelServer channels;
    private final Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();

    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Long> fileTokens = new HashMap<>();
    private final Map<String, String> fileTokenOwners = new HashMap<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final List<JsonObject> outbox = new ArrayList<>();
    private final Map<Long, String> signatureFiles = new HashMap<>();
    private int nextId = 1;

    /** One member account and what the server keeps for it. */
    private static final class Member {
        String uid, email, name, salt, passwordHash, thirdParty, language, iconUrl, verifyToken, resetToken;
        boolean confirmed, isNew = true;
        String userType = "free";
        JsonObject profile = new JsonObject(), preference = new JsonObject();
        final List<JsonObject> signatures = new ArrayList<>();
        final List<String> tags = new ArrayList<>();
        final JsonArray credits = new JsonArray(), receipts = new JsonArray();
    }

    private static final class Signer {
        int id;
        String name, email, actionType = "initial";
    }

    /** A task, or a template when {@code template} is set. */
    private static final class Task {
        int id, templateId;
        String owner, fileName, status = "draft", shareToken, otpCode;
        boolean template, guest, signAndSend, hasOrder = true, otp;
        long createdAt = System.currentTimeMillis(), modifiedAt = createdAt, deadline;
        final List<Signer> signers = new ArrayList<>();
        final Set<String> deletedBy = new LinkedHashSet<>();
        final List<String> tags = new ArrayList<>();
        final List<JsonObject> events = new ArrayList<>();
        final Map<String, List<String>> attachments = new LinkedHashMap<>();
        JsonElement stages = JsonNull.INSTANCE, otpSetting = JsonNull.INSTANCE, xfdf = JsonNull.INSTANCE;
    }

    /** Temporary credentials for one stored object. */
    private static final class Grant {
        String accessKey, secret, session, path, uid;
        boolean write;
        long expires;
    }

    private static final class Failure extends RuntimeException {
        final int status, code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private interface Handler {
        Object handle(Call call) throws IOException;
    }

    private record Route(String method, Pattern path, boolean auth, Handler handler) { }

    /** One request: its path groups, query, JSON body and (for signed-in routes) member. */
    private final class Call {
        final HttpExchange exchange;
        final Matcher match;
        final Map<String, String> query;
        final byte[] raw;
        Member me;

        Call(HttpExchange exchange, Matcher match, byte[] raw) {
            this.exchange = exchange;
            this.match = match;
            this.raw = raw;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        }

        int id() {
            try {
                return Integer.parseInt(match.group(1));
            } catch (NumberFormatException e) {
                throw new Failure(404, 404031, "The task was not found.");
            }
        }

        JsonObject body() {
            if (raw.length == 0) return new JsonObject();
            JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new Failure(400, 400, "A JSON object is expected.");
            return e.getAsJsonObject();
        }

        String str(String key) {
            JsonElement e = body().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        String required(String key) {
            String value = str(key);
            if (value == null || value.isBlank()) throw new Failure(400, 400, key + " is required.");
            return value.trim();
        }

        int page() {
            return Math.max(1, intQuery("page", 1));
        }

        int perPage() {
            return Math.max(1, intQuery("per_page", 20));
        }

        int intQuery(String key, int fallback) {
            try {
                return Integer.parseInt(query.getOrDefault(key, "" + fallback));
            } catch (NumberFormatException e) {
                throw new Failure(400, 400, key + " is not a number.");
            }
        }
    }

    /** The socket event that the app handles for each change of a task. */
    private static final Map<String, String> SOCKET_EVENTS = Map.of("created", "task_add", "sent", "task_status_change",
            "signed", "task_sign", "complete", "task_complete", "delete", "task_delete", "change_signer", "task_update");

    private StubServer(int port) throws IOException {
        channels = new ChannelServer(token -> {
            synchronized (this) {
                return tokens.get(token);
            }
        }, uid -> {
            synchronized (this) {
                if (members.containsKey(uid)) pushVerify(members.get(uid));
            }
        });
        defaultIcons();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        memberRoutes();
        signatureRoutes();
        taskRoutes();
        templateRoutes();
    }

    /** Starts a server on 127.0.0.1 at [port] (0: a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        try {
            server.channels.open();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    /**
     * Stops as a server shuts down: requests already on their way (an app's fetches started just
     * before) are still answered for up to 1 s, so that they do not fail, then the connections close;
     * the socket server is waited for up to 1 s, so that a stop never hangs.
     */
    public void stop() {
        http.stop(1);
        try {
            channels.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The API's base URL, for {@code signhere.api.url}. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The Phoenix socket's URL, for {@code signhere.socket.url}. */
    public String socketUrl() {
        return channels.url();
    }

    private static final Pattern XFDF_FIELD = Pattern.compile("<field name=\"([^\"]*)\"[^>]*><value>([^<]*)</value>(?:<appearance width=\"(\\d+)\" height=\"(\\d+)\">(\\p{XDigit}*)</appearance>)?</field>");
    private static final Pattern WIDGET_TYPE = Pattern.compile(" wtype=(\\d+) ");

    /**
     * The task's file with a fill's values (Base64 XFDF as the PDF engine stand-in exports it) written
     * into its fields' lines in the engine's saved form (stubs/kmpdf/kmpdf.c): a text field's text, a
     * box's state, a signature's image; the next signer and the completed task open it with them.
     */
    private static byte[] withValues(byte[] pdf, String xfdf) {
        String x = new String(Base64.getMimeDecoder().decode(xfdf), StandardCharsets.UTF_8);
        String file = new String(pdf, StandardCharsets.ISO_8859_1);
        int start = file.lastIndexOf("\n%KMPDF-STANDIN v1\n"), end = file.indexOf("%KMPDF-STANDIN end", Math.max(start, 0));
        if (start < 0 || end < 0) return pdf;
        String[] lines = file.substring(start, end).split("\n", -1);
        Matcher f = XFDF_FIELD.matcher(x);
        while (f.find()) {
            String name = " fname=" + hex(unescape(f.group(1))) + " ", value = unescape(f.group(2));
            for (int i = 0; i < lines.length; i++) {
                Matcher w = WIDGET_TYPE.matcher(lines[i]);
                if (!lines[i].startsWith("%A ") || !(lines[i] + " ").contains(name) || !w.find()) continue;
                String line = lines[i].replaceAll(" (text|ck|sg|ap|pix)=\\S*", "");
                switch (w.group(1)) {
                    case "3" -> lines[i] = line + " text=" + hex(value);
                    case "1", "2" -> lines[i] = line + " ck=" + (value.equals("Yes") ? 1 : 0);
                    case "6" -> { if (f.group(3) != null) lines[i] = line + " sg=1 ap=1 pix=" + f.group(3) + "x" + f.group(4) + ":" + f.group(5); }
                    default -> { }
                }
            }
        }
        return (file.substring(0, start) + String.join("\n", lines) + file.substring(end)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String hex(String s) {
        return java.util.HexFormat.of().formatHex(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unescape(String xml) {
        return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** The mails the server would have sent, oldest first: {"to", "subject", "token", "link"}. */
    public synchronized List<JsonObject> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The form values each signer of a task sent (Base64 XFDF, oldest first). */
    public synchronized JsonArray filledValues(int taskId) {
        Task t = tasks.get(taskId);
        return t != null && t.xfdf.isJsonArray() ? t.xfdf.getAsJsonArray().deepCopy() : new JsonArray();
    }

    /** Sets a member's plan (for tests only; the server itself never grants one). */
    public synchronized void setUserType(String email, String userType) {
        Member m = memberByEmail(email);
        m.userType = userType;
        push(m, "free".equals(userType) ? "pro_invalid" : "pro_valid");
        JsonObject subscribe = limitJson(m);
        subscribe.addProperty("event", "user_subscribe");
        channels.push(m.uid, subscribe);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening at " + server.url() + ", socket at " + server.socketUrl());
    }

    // ===== dispatch =====

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), auth, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readAllBytes();
            }
            try {
                if (path.startsWith("storage/")) {
                    storage(exchange, path.substring("storage/".length()), raw);
                    return;
                }
                Object result = dispatch(exchange, path, raw);
                byte[] out = result == null ? new byte[0]
                        : result instanceof byte[] ? (byte[]) result
                        : gson.toJson(result instanceof JsonElement ? result : gson.toJsonTree(result)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type",
                        result instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
                send(exchange, 200, out);
            } catch (Failure f) {
                JsonObject error = new JsonObject();
                error.addProperty("code", f.code);
                error.addProperty("message", f.getMessage());
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, f.status, error.toString().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                JsonObject error = new JsonObject();
                error.addProperty("code", 400);
                error.addProperty("message", String.valueOf(e.getMessage()));
                send(exchange, 400, error.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] out) throws IOException {
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private Object dispatch(HttpExchange exchange, String path, byte[] raw) throws IOException {
        boolean pathFound = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!m.matches()) continue;
            pathFound = true;
            if (!r.method.equals(exchange.getRequestMethod())) continue;
            Call call = new Call(exchange, m, raw);
            synchronized (this) {
                if (r.auth) call.me = signedIn(exchange);
                return r.handler.handle(call);
            }
        }
        throw pathFound ? new Failure(405, 405, "Method not allowed.") : new Failure(404, 404, "No such route: " + path);
    }

    private Member signedIn(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? null : header.replaceFirst("(?i)^Bearer\\s+", "").trim();
        String uid = token == null ? null : tokens.get(token);
        if (uid == null) throw new Failure(401, 401, "Sign in first.");
        return members.get(uid);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private String randomToken() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private void mail(String to, String subject, String token) {
        mail(to, subject, token, null);
    }

    /** Keeps a mail and prints it, with its link (or else its code). */
    private void mail(String to, String subject, String token, String link) {
        JsonObject m = new JsonObject();
        m.addProperty("to", to);
        m.addProperty("subject", subject);
        m.addProperty("token", token);
        m.addProperty("link", link);
        outbox.add(m);
        System.out.println("mail to " + to + ": " + subject + (link != null ? " " + link : token != null ? " " + token : ""));
    }

    /** The default avatars: plain placeholder images, one colour each. */
    private void defaultIcons() {
        int[] colours = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA};
        for (int i = 0; i < colours.length; i++) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 100; x++) image.setRGB(x, y, colours[i]);
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            objects.put(PUBLIC + "/default_icons/" + (i + 1) + ".png", png.toByteArray());
        }
    }

    // ===== members, profile, preferences, plan =====

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Member memberByEmail(String email) {
        if (email == null) return null;
        for (Member m : members.values()) {
            if (email.trim().equalsIgnoreCase(m.email)) return m;
        }
        return null;
    }

    private Member newMember(String email, String name) {
        Member m = new Member();
        m.uid = randomToken();
        m.email = email;
        m.name = name;
        m.profile.addProperty("full_name", name == null ? "" : name);
        m.profile.addProperty("email", email == null ? "" : email);
        members.put(m.uid, m);
        return m;
    }

    private JsonObject memberJson(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", m.uid);
        o.addProperty("email", m.email);
        o.addProperty("name", m.name);
        o.addProperty("account", m.name);
        o.addProperty("is_confirmed", m.confirmed);
        o.addProperty("is_new_member", m.isNew);
        o.add("profile_data", iconJson("icon_info", m.iconUrl));
        return o;
    }

    private static JsonObject iconJson(String key, String url) {
        JsonObject sizes = new JsonObject();
        sizes.addProperty("100", url == null ? "" : url);
        JsonObject info = new JsonObject();
        info.add("icon_url", sizes);
        JsonObject o = new JsonObject();
        o.add(key, info);
        return o;
    }

    /** The member with a fresh login token. */
    private JsonObject login(Member m) {
        String token = randomToken();
        tokens.put(token, m.uid);
        JsonObject o = memberJson(m);
        JsonObject login = new JsonObject();
        login.addProperty("token_type", "Bearer");
        login.addProperty("access_token", token);
        login.addProperty("created_at", System.currentTimeMillis() / 1000);
        o.add("login", login);
        m.isNew = false;
        return o;
    }

    /** {"user_type", "limitation": {"sign_stage", "attachment"}}: the member's plan and what it allows. */
    private static JsonObject limitJson(Member m) {
        JsonObject limitation = new JsonObject();
        limitation.addProperty("sign_stage", limit(m, "sign_stage"));
        limitation.addProperty("attachment", limit(m, "attachment"));
        JsonObject data = new JsonObject();
        data.addProperty("user_type", m.userType);
        data.add("limitation", limitation);
        return data;
    }

    private void sendVerification(Member m) {
        m.verifyToken = randomToken();
        mail(m.email, "verify_email", m.verifyToken, url() + "verify_email?token=" + m.verifyToken);
    }

    /** Tells a member's sessions whether the e-mail is confirmed (there is no other security check here). */
    private void pushVerify(Member m) {
        JsonObject payload = new JsonObject();
        payload.addProperty("event", "member_verify");
        payload.addProperty("mail_verify", m.confirmed);
        payload.addProperty("security_check", true);
        channels.push(m.uid, payload);
    }

    /** The claims of a token in the JWT form (header.claims.signature); the signature can't be checked here. */
    private static JsonObject claims(String token) {
        String[] parts = token.split("\\.");
        try {
            if (parts.length < 2) throw new IllegalArgumentException();
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(401, 401, "The token is not valid.");
        }
    }

    /** What a plan allows; -1 means no limit. */
    private static int limit(Member m, String what) {
        if (!"free".equals(m.userType)) return -1;
        return switch (what) {
            case "sign_stage" -> 3;
            case "attachment" -> 1;
            case "tasks_per_month" -> 3;
            case "templates" -> 1;
            default -> 100 * 1024 * 1024; // storage bytes
        };
    }

    /** Telephone calling codes by ISO country, for the country list (OTP by SMS). */
    private static final Map<String, String> CALLING_CODES = new HashMap<>();
    static {
        for (String e : (
            "AD376 AE971 AF93 AG1 AI1 AL355 AM374 AO244 AR54 AS1 AT43 AU61 AW297 AX358 AZ994 BA387 BB1 BD880 " +
            "BE32 BF226 BG359 BH973 BI257 BJ229 BL590 BM1 BN673 BO591 BQ599 BR55 BS1 BT975 BW267 BY375 BZ501 " +
            "CA1 CC61 CD243 CF236 CG242 CH41 CI225 CK682 CL56 CM237 CN86 CO57 CR506 CU53 CV238 CW599 CX61 " +
            "CY357 CZ420 DE49 DJ253 DK45 DM1 DO1 DZ213 EC593 EE372 EG20 EH212 ER291 ES34 ET251 FI358 FJ679 " +
            "FK500 FM691 FO298 FR33 GA241 GB44 GD1 GE995 GF594 GG44 GH233 GI350 GL299 GM220 GN224 GP590 " +
            "GQ240 GR30 GT502 GU1 GW245 GY592 HK852 HN504 HR385 HT509 HU36 ID62 IE353 IL972 IM44 IN91 IO246 " +
            "IQ964 IR98 IS354 IT39 JE44 JM1 JO962 JP81 KE254 KG996 KH855 KI686 KM269 KN1 KP850 KR82 KW965 " +
            "KY1 KZ7 LA856 LB961 LC1 LI423 LK94 LR231 LS266 LT370 LU352 LV371 LY218 MA212 MC377 MD373 ME382 " +
            "MF590 MG261 MH692 MK389 ML223 MM95 MN976 MO853 MP1 MQ596 MR222 MS1 MT356 MU230 MV960 MW265 MX52 " +
            "MY60 MZ258 NA264 NC687 NE227 NF672 NG234 NI505 NL31 NO47 NP977 NR674 NU683 NZ64 OM968 PA507 " +
            "PE51 PF689 PG675 PH63 PK92 PL48 PM508 PN64 PR1 PS970 PT351 PW680 PY595 QA974 RE262 RO40 RS381 " +
            "RU7 RW250 SA966 SB677 SC248 SD249 SE46 SG65 SH290 SI386 SJ47 SK421 SL232 SM378 SN221 SO252 " +
            "SR597 SS211 ST239 SV503 SX1 SY963 SZ268 TC1 TD235 TG228 TH66 TJ992 TK690 TL670 TM993 TN216 " +
            "TO676 TR90 TT1 TV688 TW886 TZ255 UA380 UG256 US1 UY598 UZ998 VA39 VC1 VE58 VG1 VI1 VN84 VU678 " +
            "WF681 WS685 YE967 YT262 ZA27 ZM260 ZW263").split(" ")) {
            CALLING_CODES.put(e.substring(0, 2), e.substring(2));
        }
    }

    private void memberRoutes() {
        route("POST", "api/v1/members", false, c -> {
            String email = c.required("email"), password = c.required("password");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, 400, "The e-mail address is not valid.");
            if (password.length() < 6) throw new Failure(400, 400, "The password needs at least 6 characters.");
            if (memberByEmail(email) != null) throw new Failure(400, 400, "This e-mail is already registered.");
            Member m = newMember(email, c.str("name"));
            m.salt = randomToken();
            m.passwordHash = hash(m.salt, password);
            sendVerification(m);
            JsonObject o = login(m);
            o.addProperty("is_new_member", true);
            return o;
        });
        route("POST", "api/v1/login", false, c -> {
            Member m = memberByEmail(c.str("email"));
            String password = c.str("password");
            if (m == null || m.passwordHash == null || password == null || !hash(m.salt, password).equals(m.passwordHash)) {
                throw new Failure(401, 401001, "Wrong e-mail or password.");
            }
            return login(m);
        });
        route("POST", "api/v1/login/third_party", false, c -> {
            // No provider can be asked here: the account is named by the token's claims (a Google ID
            // token's, and the sign-in service stand-in's Facebook token in the same form).
            String provider = c.required("provider");
            if (!provider.equals("facebook") && !provider.equals("google_oauth2")) throw new Failure(400, 400, "Unknown provider.");
            JsonObject claims = claims(c.required("token"));
            String email = claims.has("email") ? claims.get("email").getAsString() : null;
            String key = provider + ":" + (claims.has("sub") ? claims.get("sub").getAsString() : email);
            Member m = members.values().stream().filter(x -> key.equals(x.thirdParty)).findFirst().orElse(memberByEmail(email));
            boolean isNew = m == null;
            if (isNew) m = newMember(email, claims.has("name") ? claims.get("name").getAsString() : null);
            if (m.thirdParty == null) {
                m.thirdParty = key;
                m.confirmed = true;
            }
            JsonObject o = login(m);
            o.addProperty("is_new_member", isNew);
            return o;
        });
        route("POST", "api/v1/password/reset", false, c -> {
            Member m = memberByEmail(c.required("email"));
            if (m != null && m.passwordHash != null) {
                m.resetToken = randomToken();
                mail(m.email, "reset_password", m.resetToken, url() + "reset_password?token=" + m.resetToken);
            }
            return null;
        });
        route("GET", "reset_password", false, c -> {
            String token = c.query.get("token"), password = c.query.get("password");
            Member m = members.values().stream().filter(x -> token != null && token.equals(x.resetToken)).findFirst()
                    .orElseThrow(() -> new Failure(404, 404, "The link is not valid."));
            if (password == null) return Map.of("message", "Choose a new password: open this link with &password=NEW_PASSWORD");
            if (password.length() < 6) throw new Failure(400, 400, "The password needs at least 6 characters.");
            m.passwordHash = hash(m.salt, password);
            m.resetToken = null;
            return Map.of("message", "The password of " + m.email + " is changed.");
        });
        route("GET", "verify_email", false, c -> {
            String token = c.query.get("token");
            Member m = members.values().stream().filter(x -> token != null && token.equals(x.verifyToken)).findFirst()
                    .orElseThrow(() -> new Failure(404, 404, "The link is not valid."));
            m.confirmed = true;
            m.verifyToken = null;
            pushVerify(m);
            return memberJson(m);
        });
        route("POST", "api/v1/member/email_verification", true, c -> {
            if (c.me.email == null) throw new Failure(400, 400, "No e-mail to verify.");
            sendVerification(c.me);
            return null;
        });
        route("POST", "api/v1/member/security_verification", true, c -> {
            if (c.me.email == null) throw new Failure(400, 400, "No e-mail to send to.");
            mail(c.me.email, "security_verification", String.format("%06d", random.nextInt(1_000_000)));
            return null;
        });
        route("GET", "api/v1/member", true, c -> memberJson(c.me));
        route("PUT", "api/v1/member", true, c -> {
            JsonObject b = c.body();
            if (b.has("name")) c.me.name = c.str("name");
            if (b.has("language")) c.me.language = c.str("language");
            if (b.has("icon_id")) {
                String key = "default_icons/" + c.required("icon_id");
                if (!objects.containsKey(PUBLIC + "/" + key)) throw new Failure(404, 404038, "No such icon.");
                c.me.iconUrl = storageUrl(PUBLIC + "/" + key);
            }
            push(c.me, "profile_update");
            return null;
        });
        route("PUT", "api/v1/member/email", true, c -> {
            String email = c.required("email");
            Member other = memberByEmail(email);
            if (other != null && other != c.me) throw new Failure(400, 400, "This e-mail is already registered.");
            c.me.email = email;
            c.me.confirmed = false;
            sendVerification(c.me);
            pushVerify(c.me);
            return null;
        });
        route("GET", "api/v1/member/icon/upload_link", true, c -> {
            JsonObject o = new JsonObject();
            o.addProperty("presign_url", presignedUrl(grant(c.me, PUBLIC + "/icons/" + c.me.uid + ".png", true)));
            return o;
        });
        route("GET", "api/v1/default_icons", true, c -> {
            JsonArray list = new JsonArray();
            objects.keySet().stream().filter(k -> k.startsWith(PUBLIC + "/default_icons/")).sorted().forEach(k -> {
                JsonObject o = new JsonObject();
                o.addProperty("icon_id", k.substring(k.lastIndexOf('/') + 1));
                o.addProperty("100", storageUrl(k));
                list.add(o);
            });
            return list;
        });
        route("GET", "api/v1/member/space", true, c -> {
            JsonObject o = new JsonObject();
            o.addProperty("used_storage", usedStorage(c.me));
            o.addProperty("full_storage", limit(c.me, "storage"));
            return o;
        });
        route("GET", "api/v1/member/purchases", true, c -> {
            JsonObject o = new JsonObject();
            o.add("credits", c.me.credits.deepCopy());
            o.add("receipts", c.me.receipts.deepCopy());
            return o;
        });
        route("POST", "api/v1/member/purchases", true, c -> {
            c.required("purchase_token");
            throw new Failure(402, 402, "The purchase could not be verified.");
        });
        route("GET", "api/v1/member/token", true, c -> {
            String token = randomToken();
            fileTokens.put(token, System.currentTimeMillis() + 10 * 60_000L);
            fileTokenOwners.put(token, c.me.uid);
            return Map.of("token", token);
        });
        route("GET", "api/v1/member/limit", true, c -> Map.of("data", limitJson(c.me)));
        route("GET", "api/v1/ip_info", false, c -> {
            // Loopback callers only: the address tells no country, so the host's own is answered.
            JsonObject o = new JsonObject();
            o.addProperty("country_code", Locale.getDefault().getCountry().isEmpty() ? null : Locale.getDefault().getCountry());
            return o;
        });
        route("GET", "api/v1/countries", false, c -> {
            Locale lang = Locale.forLanguageTag(c.query.getOrDefault("lang", "en").replace('_', '-'));
            JsonArray list = new JsonArray();
            for (String code : Locale.getISOCountries()) {
                JsonObject o = new JsonObject();
                o.addProperty("name", new Locale("", code).getDisplayCountry(lang));
                o.addProperty("alpha2", code);
                o.addProperty("calling_code", CALLING_CODES.get(code));
                list.add(o);
            }
            return list;
        });
        route("GET", "api/v1/profile", true, c -> c.me.profile);
        route("PUT", "api/v1/profile", true, c -> {
            JsonObject p = new JsonObject();
            for (String k : List.of("full_name", "first_name", "email", "telephone", "organization", "nationality", "address")) {
                String v = c.str(k);
                p.addProperty(k, v == null ? "" : v);
            }
            c.me.profile = p;
            push(c.me, "profile_update");
            return p;
        });
        route("GET", "api/v1/preference", true, c -> c.me.preference);
        route("PUT", "api/v1/preference", true, c -> {
            JsonObject b = c.body();
            for (String k : List.of("forget_remind", "remind_days_before_expire", "phone_number", "phone_code",
                    "otp_via_email", "otp_via_phone", "country_name", "date_format")) {
                if (b.has(k)) c.me.preference.add(k, b.get(k));
            }
            push(c.me, "preference_update");
            return null;
        });
    }

    // ===== signatures and stamps =====

    private void signatureRoutes() {
        route("GET", "api/v1/signatures", true, c -> {
            boolean stamp = Boolean.parseBoolean(c.query.get("stamp"));
            return c.me.signatures.stream().filter(s -> stamp == "stamp".equals(s.get("category").getAsString()))
                    .collect(Collectors.toList());
        });
        route("POST", "api/v1/signatures", true, c -> {
            String category = c.required("category");
            if (!List.of("signature", "initial", "stamp").contains(category)) throw new Failure(400, 400, "Unknown category.");
            String raw = c.required("raw");
            byte[] image = Base64.getMimeDecoder().decode(raw);
            int id = nextId++;
            String key = BUCKET + "/signatures/" + c.me.uid + "/" + id + ".png";
            objects.put(key, image);
            JsonObject s = new JsonObject();
            s.addProperty("id", id);
            s.addProperty("category", category);
            s.addProperty("raw", raw);
            s.addProperty("key", key);
            s.addProperty("updated_at", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(ZoneOffset.UTC).format(java.time.Instant.now()));
            c.me.signatures.add(s);
            push(c.me, category.equals("stamp") ? "stamp_add" : "signature_add");
            return s;
        });
        route("POST", "api/v1/signatures/file", true, c -> {
            byte[] image = Base64.getMimeDecoder().decode(c.required("raw"));
            long id = nextId++;
            String key = BUCKET + "/signature_files/" + c.me.uid + "/" + id + ".png";
            objects.put(key, image);
            signatureFiles.put(id, key);
            return Map.of("id", id);
        });
        route("DELETE", "api/v1/signatures/([^/]+)", true, c -> {
            String id = c.match.group(1);
            JsonObject s = c.me.signatures.stream().filter(x -> x.get("id").getAsString().equals(id)).findFirst()
                    .orElseThrow(() -> new Failure(404, 404, "No such signature."));
            c.me.signatures.remove(s);
            objects.remove(s.get("key").getAsString());
            push(c.me, "stamp".equals(s.get("category").getAsString()) ? "stamp_delete" : "signature_delete");
            return null;
        });
    }

    // ===== storage: presigned-style URLs on this server =====

    private Grant grant(Member m, String path, boolean write) {
        Grant g = new Grant();
        g.secret = randomToken();
        g.session = randomToken();
        g.path = path;
        g.write = write;
        g.uid = m.uid;
        g.expires = System.currentTimeMillis() + 3_600_000L;
        g.accessKey = "AK" + randomToken().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        grants.put(g.accessKey, g);
        return g;
    }

    /** A URL that carries the grant's key and token the way a presigned URL does. */
    private String presignedUrl(Grant g) {
        return storageUrl(g.path) + "?X-Amz-Credential=" + g.accessKey + "%2Fstandin%2Fs3%2Faws4_request&X-Amz-Security-Token=" + g.session;
    }

    private String storageUrl(String path) {
        return url() + "storage/" + path;
    }

    /** {"credential": {"credentials": {...}}, "bucket_name", "object_key"} for one object. */
    private JsonObject objectJson(Member m, String key, boolean write) {
        Grant g = grant(m, BUCKET + "/" + key, write);
        JsonObject creds = new JsonObject();
        creds.addProperty("access_key_id", g.accessKey);
        creds.addProperty("secret_access_key", g.secret);
        creds.addProperty("session_token", g.session);
        JsonObject credential = new JsonObject();
        credential.add("credentials", creds);
        JsonObject o = new JsonObject();
        o.add("credential", credential);
        o.addProperty("bucket_name", BUCKET);
        o.addProperty("object_key", key);
        return o;
    }

    private long usedStorage(Member m) {
        return objects.entrySet().stream().filter(e -> e.getKey().contains("/" + m.uid + "/") || ownedTaskObject(m, e.getKey()))
                .mapToLong(e -> e.getValue().length).sum();
    }

    private boolean ownedTaskObject(Member m, String key) {
        Matcher k = Pattern.compile(BUCKET + "/tasks/(\\d+)/.*").matcher(key);
        if (!k.matches()) return false;
        Task t = tasks.get(Integer.parseInt(k.group(1)));
        return t != null && m.uid.equals(t.owner);
    }

    private void storage(HttpExchange exchange, String rawPath, byte[] body) throws IOException {
        String path = URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        boolean write = method.equals("PUT");
        if (!write && !method.equals("GET")) throw new Failure(405, 405, "Method not allowed.");
        synchronized (this) {
            if (!(path.startsWith(PUBLIC + "/") && !write)) {
                Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
                String credential = q.getOrDefault("X-Amz-Credential", "");
                Grant g = grants.get(credential.contains("/") ? credential.substring(0, credential.indexOf('/')) : credential);
                if (g == null || !g.session.equals(q.get("X-Amz-Security-Token")) || !g.path.equals(path)
                        || (write && !g.write) || g.expires < System.currentTimeMillis()) {
                    throw new Failure(403, 403, "Access denied.");
                }
                if (write) {
                    Member m = members.get(g.uid);
                    long old = objects.containsKey(path) ? objects.get(path).length : 0;
                    if (limit(m, "storage") >= 0 && usedStorage(m) - old + body.length > limit(m, "storage")) {
                        throw new Failure(413, 413, "The file is too large.");
                    }
                    objects.put(path, body);
                    if (path.equals(PUBLIC + "/icons/" + m.uid + ".png")) m.iconUrl = storageUrl(path);
                    uploaded(path);
                }
            }
            if (write) {
                send(exchange, 200, new byte[0]);
                return;
            }
        }
        byte[] data = objects.get(path);
        if (data == null) throw new Failure(404, 404038, "The file was not found.");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, 200, data);
    }

    /**
     * What a stored file changes: a self-signed or in-person signed file completes its task; the
     * owner is told of a template's file and of a signer's attachment (its file name as label).
     */
    private void uploaded(String path) {
        Matcher k = Pattern.compile(BUCKET + "/tasks/(\\d+)/(.+)").matcher(path);
        Task t = k.matches() ? tasks.get(Integer.parseInt(k.group(1))) : null;
        if (t == null) return;
        String file = k.group(2);
        if (file.equals("signed.pdf") && t.status.equals("signing")) {
            t.status = "completed";
            t.modifiedAt = System.currentTimeMillis();
            event(t, "complete");
        } else if (file.equals("original.pdf") && t.template) {
            push(members.get(t.owner), "template_uploaded");
        } else if (file.startsWith("attachments/")) {
            JsonObject payload = new JsonObject();
            payload.addProperty("event", "file_uploaded");
            payload.addProperty("file_label", file.substring(file.lastIndexOf('/') + 1));
            channels.push(t.owner, payload);
        }
    }

    // ===== tasks =====

    private Task task(Call c, int id) {
        Task t = tasks.get(id);
        if (t == null || t.template || !visible(t, c.me)) throw new Failure(404, 404031, "The task was not found.");
        return t;
    }

    private static boolean participant(Task t, Member m) {
        return m.uid.equals(t.owner) || t.signers.stream().anyMatch(s -> s.email != null && s.email.equalsIgnoreCase(m.email));
    }

    private static boolean visible(Task t, Member m) {
        return participant(t, m) && !t.deletedBy.contains(m.uid) && !(t.status.equals("draft") && !m.uid.equals(t.owner));
    }

    /** The signer whose turn it is, or null when all have signed. */
    private static Signer current(Task t) {
        return t.signers.stream().filter(s -> !s.actionType.equals("done")).findFirst().orElse(null);
    }

    private static boolean myTurn(Task t, Member m) {
        if (!t.status.equals("pending") || m.email == null) return false;
        if (!t.hasOrder) {
            return t.signers.stream().anyMatch(s -> !s.actionType.equals("done") && m.email.equalsIgnoreCase(s.email));
        }
        Signer s = current(t);
        return s != null && m.email.equalsIgnoreCase(s.email);
    }

    private static String category(Task t, Member m) {
        return switch (t.status) {
            case "draft" -> "draft";
            case "completed" -> "completed";
            case "signing" -> "draft";
            default -> myTurn(t, m) ? "waiting_for_me" : "waiting_for_others";
        };
    }

    private static Integer expiresInDays(Task t) {
        if (t.deadline == 0) return null;
        return (int) Math.floorDiv(t.deadline - System.currentTimeMillis(), DAY);
    }

    private boolean inList(Task t, Member m, String list) {
        String cat = category(t, m);
        Integer days = expiresInDays(t);
        boolean soon = days != null && days >= 0 && days <= 3;
        return switch (list) {
            case "me_expire_soon" -> cat.equals("waiting_for_me") && soon;
            case "others_expire_soon" -> cat.equals("waiting_for_others") && soon;
            default -> cat.equals(list);
        };
    }

    private JsonObject taskJson(Task t, Member m) {
        JsonObject o = new JsonObject();
        o.addProperty(t.template ? "template_id" : "task_id", t.id);
        if (!t.template) o.addProperty("template_id", t.templateId);
        o.addProperty("file_name", t.fileName);
        if (!t.template) {
            String cat = category(t, m);
            o.addProperty("category", cat);
            o.addProperty("after_sign_category", cat.equals("waiting_for_me")
                    ? (t.signers.stream().filter(s -> !s.actionType.equals("done")).count() <= 1 ? "completed" : "waiting_for_others") : cat);
            o.addProperty("expires_in_days", expiresInDays(t));
        }
        o.addProperty("is_sign_and_send", t.signAndSend);
        o.addProperty("is_guest_task", t.guest);
        o.addProperty("own_by_me", m.uid.equals(t.owner));
        o.addProperty("has_order", t.hasOrder);
        o.addProperty("created_at", t.createdAt / 1000);
        o.addProperty("modified_at", t.modifiedAt / 1000);
        o.addProperty("deadline", t.deadline);
        if (t.otpSetting.isJsonObject()) {
            for (String k : List.of("message", "forget_remind", "expire_remind")) {
                if (t.otpSetting.getAsJsonObject().has(k)) o.add(k, t.otpSetting.getAsJsonObject().get(k));
            }
        }
        // A task's detail begins with its sender ("send"), then each signer: "done" once signed,
        // "processing" at their turn (every unsigned signer of an unordered task), else "initial".
        JsonArray detail = new JsonArray();
        Signer now = current(t);
        Member sender = members.get(t.owner);
        if (!t.template) detail.add(signerJson(0, sender.name, sender.email, "send", m));
        for (Signer s : t.signers) {
            detail.add(signerJson(s.id, s.name, s.email, s.actionType.equals("done") ? "done"
                    : t.status.equals("pending") && (s == now || !t.hasOrder) ? "processing" : "initial", m));
        }
        o.add("detail", detail);
        o.add("stages", t.stages); // each signer's fields (a template's: each role's)
        if (t.template) {
            // A template's signers are its stages; each stage's name is that signer's role.
            int index = 0;
            for (JsonElement st : t.stages.isJsonArray() ? t.stages.getAsJsonArray() : new JsonArray()) {
                JsonObject stage = st.getAsJsonObject(), d = new JsonObject();
                d.addProperty("id", index++);
                d.add("name", stage.get("name"));
                d.add("role", stage.get("name"));
                d.add("email", stage.get("email"));
                d.addProperty("action_type", "initial");
                detail.add(d);
            }
            if (objects.containsKey(BUCKET + "/tasks/" + t.id + "/original.pdf")) { // the template's file, to be fetched
                o.addProperty("download_link", presignedUrl(grant(m, BUCKET + "/tasks/" + t.id + "/original.pdf", false)));
            }
            JsonObject tags = new JsonObject(); // each of the member's tags: whether the template has it
            m.tags.forEach(tag -> tags.addProperty(tag, t.tags.contains(tag)));
            o.add("tags", tags);
            o.addProperty("otp", t.otp ? 1 : 0);
        }
        JsonObject access = new JsonObject();
        boolean owner = m.uid.equals(t.owner);
        access.addProperty("download_task", owner || t.status.equals("completed") ? "allowed" : "denied");
        access.addProperty("delete_task", "allowed");
        JsonArray attachments = attachmentsJson(t, m);
        access.addProperty("download_attachment", owner || !attachments.isEmpty() ? "allowed" : "denied");
        o.add("access_info", access);
        o.add("attachments", attachments);
        return o;
    }

    private JsonObject signerJson(int id, String name, String email, String actionType, Member m) {
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("name", name);
        d.addProperty("email", email);
        d.addProperty("action_type", actionType);
        d.addProperty("is_me", email != null && email.equalsIgnoreCase(m.email));
        Member sm = memberByEmail(email);
        if (sm != null) d.add("icon_info", iconJson("icon_info", sm.iconUrl).get("icon_info"));
        return d;
    }

    private void event(Task t, String action) {
        event(t, action, null);
    }

    /** A change of a task; by, the member who made it, gives the timeline's role. */
    private void event(Task t, String action, Member by) {
        JsonObject e = new JsonObject();
        if (by != null) e.addProperty("role", by.uid.equals(t.owner) ? "owner" : "signer");
        e.addProperty("sign_task_id", t.id);
        e.addProperty("action_name", action);
        e.addProperty("status", t.status);
        Signer turn = t.status.equals("pending") ? current(t) : null;
        e.addProperty("turn", turn == null || turn.email == null ? "" : turn.email);
        e.addProperty("created_at", System.currentTimeMillis());
        t.events.add(e);
        push(t, SOCKET_EVENTS.get(action));
    }

    /** Tells a member's signed-in sessions that something of theirs changed. */
    private void push(Member m, String socketEvent) {
        JsonObject payload = new JsonObject();
        payload.addProperty("event", socketEvent);
        channels.push(m.uid, payload);
    }

    /** Tells the members concerned (the owner, and the signers unless it is a draft) that a task changed. */
    private void push(Task t, String socketEvent) {
        JsonObject payload = new JsonObject();
        payload.addProperty("event", socketEvent);
        payload.addProperty("task_id", t.id);
        Set<String> uids = new LinkedHashSet<>();
        uids.add(t.owner);
        for (Signer s : t.status.equals("draft") ? List.<Signer>of() : t.signers) {
            Member m = memberByEmail(s.email);
            if (m != null) uids.add(m.uid);
        }
        uids.forEach(uid -> channels.push(uid, payload));
    }

    /** The task's link on the product's web address. */
    private String shareLink(Task t) {
        if (t.shareToken == null) t.shareToken = randomToken();
        return WEB + "sign?token=" + t.shareToken;
    }

    private Task newTask(Member owner, String fileName) {
        if (fileName == null || fileName.isBlank()) throw new Failure(400, 400, "file_name is required.");
        Task t = new Task();
        t.id = nextId++;
        t.owner = owner.uid;
        t.fileName = fileName;
        tasks.put(t.id, t);
        return t;
    }

    private Signer addSigner(Task t, String name, String email) {
        if (email != null && t.signers.stream().anyMatch(s -> email.equalsIgnoreCase(s.email))) {
            throw new Failure(400, 400050, "This signer is already on the task.");
        }
        Signer s = new Signer();
        s.id = nextId++;
        s.name = name;
        s.email = email;
        t.signers.add(s);
        return s;
    }

    /** Self-sign and in-person signing: signed on the device; completes when its file is stored. */
    private JsonObject signedOnDevice(Call c, boolean guest) {
        JsonObject b = c.body();
        Task t = newTask(c.me, c.str("file_name"));
        t.guest = guest;
        t.signAndSend = true;
        t.status = "signing";
        JsonObject attachInfo = new JsonObject();
        JsonArray stages = b.has("stage") && b.get("stage").isJsonArray() ? b.getAsJsonArray("stage") : new JsonArray();
        if (!guest) addSigner(t, c.me.name, c.me.email).actionType = "done";
        for (JsonElement st : stages) {
            if (!guest || !st.isJsonObject()) continue;
            JsonObject stage = st.getAsJsonObject();
            String name = stage.has("signer_name") && !stage.get("signer_name").isJsonNull() ? stage.get("signer_name").getAsString() : null;
            addSigner(t, name, null).actionType = "done";
            JsonArray attaches = stage.has("attachment_info") && stage.get("attachment_info").isJsonArray()
                    ? stage.getAsJsonArray("attachment_info") : new JsonArray();
            if (attaches.size() > Math.max(0, limit(c.me, "attachment")) && limit(c.me, "attachment") >= 0) {
                throw new Failure(403, 403032, "Your plan does not allow more attachments.");
            }
            JsonObject perSigner = new JsonObject();
            List<String> keys = new ArrayList<>();
            for (JsonElement a : attaches) {
                String file = a.getAsJsonObject().get("file_name").getAsString();
                keys.add("tasks/" + t.id + "/attachments/" + name + "/" + file);
                perSigner.add(file, uploadJson(c.me, keys.get(keys.size() - 1)));
            }
            if (!keys.isEmpty()) t.attachments.put(String.valueOf(name), keys);
            attachInfo.add(name == null ? "" : name, perSigner);
        }
        t.stages = stages;
        event(t, "created", c.me);
        JsonObject o = taskJson(t, c.me);
        o.add("upload_info", uploadJson(c.me, "tasks/" + t.id + "/signed.pdf"));
        if (guest) o.add("attachment_upload_info", attachInfo);
        return o;
    }

    /**
     * A signer's files for the attachments that their stage asks for ("attachment_setting": each
     * request's name as file_name, force when required), named in the fill's "attachment_info"
     * (attachment_type: the request, file_name: the file): a required one missing, or more than the
     * plan allows, refuses the fill; each named one gets its upload slot, answered per signer.
     */
    private JsonObject attachmentSlots(Task t, Member m, JsonObject b) {
        Map<String, Boolean> asked = new LinkedHashMap<>();
        for (JsonElement st : t.stages.isJsonArray() ? t.stages.getAsJsonArray() : new JsonArray()) {
            JsonObject stage = st.getAsJsonObject();
            if (!stage.has("email") || stage.get("email").isJsonNull() || !m.email.equalsIgnoreCase(stage.get("email").getAsString())) continue;
            if (!stage.has("attachment_setting") || !stage.get("attachment_setting").isJsonArray()) continue;
            for (JsonElement a : stage.getAsJsonArray("attachment_setting")) {
                JsonObject ask = a.getAsJsonObject();
                asked.put(ask.get("file_name").getAsString(), ask.has("force") && ask.get("force").getAsBoolean());
            }
        }
        Map<String, String> given = new LinkedHashMap<>();
        if (b.has("attachment_info") && b.get("attachment_info").isJsonArray()) {
            for (JsonElement a : b.getAsJsonArray("attachment_info")) {
                given.put(a.getAsJsonObject().get("attachment_type").getAsString(), a.getAsJsonObject().get("file_name").getAsString());
            }
        }
        for (Map.Entry<String, Boolean> ask : asked.entrySet()) {
            if (ask.getValue() && !given.containsKey(ask.getKey())) throw new Failure(400, 400, "A required attachment is missing: " + ask.getKey());
        }
        if (limit(m, "attachment") >= 0 && given.size() > limit(m, "attachment")) {
            throw new Failure(403, 403032, "Your plan does not allow more attachments.");
        }
        JsonObject slots = new JsonObject();
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> file : given.entrySet()) {
            if (!asked.containsKey(file.getKey())) throw new Failure(400, 400, "The task asks for no attachment " + file.getKey());
            String key = "tasks/" + t.id + "/attachments/" + m.email + "/" + file.getKey() + "/" + file.getValue();
            slots.add(file.getKey(), uploadJson(m, key));
            keys.add(key);
        }
        if (!keys.isEmpty()) t.attachments.put(m.email.toLowerCase(Locale.ROOT), keys);
        JsonObject perSigner = new JsonObject();
        perSigner.add(m.email, slots);
        return perSigner;
    }

    /** The task's stored attachments that [m] may fetch (the owner's: all; a signer's: their own), each with its file. */
    private JsonArray attachmentsJson(Task t, Member m) {
        JsonArray list = new JsonArray();
        t.attachments.forEach((signer, keys) -> {
            if (!m.uid.equals(t.owner) && !signer.equalsIgnoreCase(m.email)) return;
            for (String key : keys) {
                if (!objects.containsKey(BUCKET + "/" + key)) continue;
                JsonObject a = new JsonObject(), infos = new JsonObject();
                a.addProperty("task_id", t.id);
                a.addProperty("file_name", key.substring(key.lastIndexOf('/') + 1));
                infos.add("attachment", objectJson(m, key, false));
                a.add("download_infos", infos);
                list.add(a);
            }
        });
        return list;
    }

    private JsonObject uploadJson(Member m, String key) {
        JsonObject o = new JsonObject();
        o.addProperty("id", key);
        o.addProperty("mission_id", nextId++);
        o.add("upload_info", objectJson(m, key, true));
        return o;
    }

    private void setForm(Task t, Member me, JsonObject b) {
        if (b.has("file_name") && !b.get("file_name").isJsonNull()) t.fileName = b.get("file_name").getAsString();
        t.otp = b.has("otp") && b.get("otp").getAsBoolean();
        t.otpSetting = b.has("otp_setting") ? b.get("otp_setting") : JsonNull.INSTANCE;
        if (t.otpSetting.isJsonObject() && t.otpSetting.getAsJsonObject().has("deadline")) {
            long d = t.otpSetting.getAsJsonObject().get("deadline").getAsLong();
            t.deadline = d <= 0 ? 0 : d < 100_000_000_000L ? d * 1000 : d; // seconds or milliseconds
        }
        JsonArray stages = b.has("stages") && b.get("stages").isJsonArray() ? b.getAsJsonArray("stages") : new JsonArray();
        if (limit(me, "sign_stage") >= 0 && stages.size() > limit(me, "sign_stage")) {
            throw new Failure(403, 403032, "Your plan does not allow more signers.");
        }
        t.signers.clear();
        for (JsonElement st : stages) {
            if (!st.isJsonObject()) continue;
            JsonObject s = st.getAsJsonObject();
            String email = s.has("email") && !s.get("email").isJsonNull() ? s.get("email").getAsString() : null;
            if (email == null || email.isBlank()) throw new Failure(400, 400, "Every signer needs an e-mail.");
            addSigner(t, s.has("name") && !s.get("name").isJsonNull() ? s.get("name").getAsString() : null, email);
        }
        t.stages = stages;
        t.modifiedAt = System.currentTimeMillis();
    }

    private Map<String, Object> data(Task t, Member m) {
        Map<String, Object> o = new HashMap<>();
        o.put("data", taskJson(t, m));
        return o;
    }

    private JsonArray page(List<Task> list, Call c) {
        JsonArray out = new JsonArray();
        list.stream().sorted(Comparator.comparingLong((Task t) -> t.modifiedAt).thenComparingInt(t -> t.id).reversed())
                .skip((long) (c.page() - 1) * c.perPage()).limit(c.perPage()).forEach(t -> out.add(taskJson(t, c.me)));
        return out;
    }

    private Member fileTokenMember(String token) {
        Long until = token == null ? null : fileTokens.get(token);
        if (until == null || until < System.currentTimeMillis()) throw new Failure(401, 401, "The token is not valid.");
        return members.get(fileTokenOwners.get(token));
    }

    private long startedThisMonth(Member m) {
        LocalDate first = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1);
        long since = first.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return tasks.values().stream().filter(t -> !t.template && m.uid.equals(t.owner) && !t.signAndSend
                && !t.status.equals("draft") && t.createdAt >= since).count();
    }

    private void taskRoutes() {
        route("GET", "api/v1/tasks", true, c -> {
            String list = c.query.getOrDefault("category", "");
            return page(tasks.values().stream().filter(t -> !t.template && visible(t, c.me) && inList(t, c.me, list)).toList(), c);
        });
        route("GET", "api/v1/tasks/summary", true, c -> {
            List<Task> mine = tasks.values().stream().filter(t -> !t.template && visible(t, c.me)).toList();
            JsonObject o = new JsonObject();
            o.addProperty("me_expire_soon", mine.stream().filter(t -> inList(t, c.me, "me_expire_soon")).count());
            o.addProperty("others_expire_soon", mine.stream().filter(t -> inList(t, c.me, "others_expire_soon")).count());
            return o;
        });
        route("GET", "api/v1/tasks/search", true, c -> {
            String kw = c.query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            boolean byName = Boolean.parseBoolean(c.query.getOrDefault("by_file_name", "true"));
            return page(tasks.values().stream().filter(t -> !t.template && visible(t, c.me)).filter(t -> byName
                    ? t.fileName.toLowerCase(Locale.ROOT).contains(kw)
                    : t.signers.stream().anyMatch(s -> (s.name + " " + s.email).toLowerCase(Locale.ROOT).contains(kw))).toList(), c);
        });
        route("GET", "api/v1/timelines", true, c -> {
            long from = dateMillis(c.query.get("start_date"), 0), to = dateMillis(c.query.get("end_date"), Long.MAX_VALUE - DAY) + DAY;
            List<JsonObject> out = new ArrayList<>();
            for (Task t : tasks.values()) {
                if (t.template || !participant(t, c.me)) continue;
                for (JsonObject e : t.events) {
                    if (!e.has("role")) continue; // the timeline lists who created, sent or signed; each entry carries the status and deletion
                    long at = e.get("created_at").getAsLong();
                    if (at < from || at >= to) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("sign_task_id", t.id);
                    o.add("action_name", e.get("action_name"));
                    o.addProperty("file_name", t.fileName);
                    String status = e.get("status").getAsString();
                    o.addProperty("file_status", status.equals("pending")
                            ? (e.get("turn").getAsString().equalsIgnoreCase(String.valueOf(c.me.email)) ? "waiting_for_me" : "waiting_for_others")
                            : status.equals("signing") ? "draft" : status);
                    o.add("role", e.get("role"));
                    o.addProperty("task_deleted", t.deletedBy.contains(c.me.uid));
                    Integer days = expiresInDays(t);
                    o.addProperty("task_expired", days != null && days < 0);
                    o.addProperty("created_at", at / 1000);
                    out.add(0, o); // newest first within the same second as well
                }
            }
            out.sort(Comparator.comparingLong((JsonObject o) -> o.get("created_at").getAsLong()).reversed());
            return out.stream().skip((long) (c.page() - 1) * c.perPage()).limit(c.perPage()).collect(Collectors.toList());
        });
        route("GET", "api/v1/tasks/web", true, c -> {
            String token = c.query.get("token");
            Task t = tasks.values().stream().filter(x -> token != null && token.equals(x.shareToken)).findFirst()
                    .orElseThrow(() -> new Failure(404, 404031, "The task was not found."));
            return taskJson(t, c.me);
        });
        route("POST", "api/v1/tasks/self_sign", true, c -> signedOnDevice(c, false));
        route("POST", "api/v1/tasks/guest_sign", true, c -> signedOnDevice(c, true));
        route("POST", "api/v1/tasks", true, c -> {
            Task t = newTask(c.me, c.str("file_name"));
            try {
                setForm(t, c.me, c.body());
            } catch (Failure f) {
                tasks.remove(t.id);
                throw f;
            }
            event(t, "created", c.me);
            JsonObject o = taskJson(t, c.me);
            JsonObject infos = new JsonObject();
            infos.add("original", uploadJson(c.me, "tasks/" + t.id + "/original.pdf"));
            o.add("upload_infos", infos);
            return Map.of("data", o);
        });
        route("GET", "api/v1/tasks/(\\d+)", true, c -> taskJson(task(c, c.id()), c.me));
        route("PUT", "api/v1/tasks/(\\d+)", true, c -> {
            Task t = task(c, c.id());
            if (!t.status.equals("draft") || !c.me.uid.equals(t.owner)) throw new Failure(400, 400, "Only a draft can be changed.");
            setForm(t, c.me, c.body());
            Map<String, Object> o = data(t, c.me);
            JsonObject infos = new JsonObject(); // the draft's file may be uploaded again
            infos.add("original", uploadJson(c.me, "tasks/" + t.id + "/original.pdf"));
            ((JsonObject) o.get("data")).add("upload_infos", infos);
            return o;
        });
        route("DELETE", "api/v1/tasks/(\\d+)", true, c -> {
            Task t = task(c, c.id());
            if (t.status.equals("draft") || t.status.equals("signing")) {
                tasks.remove(t.id);
                objects.keySet().removeIf(k -> k.startsWith(BUCKET + "/tasks/" + t.id + "/"));
                push(t, "task_delete");
            } else {
                t.deletedBy.add(c.me.uid);
                event(t, "delete");
            }
            return null;
        });
        route("GET", "api/v1/tasks/(\\d+)/download_infos", true, c -> {
            Task t = task(c, c.id());
            JsonObject o = taskJson(t, c.me);
            JsonObject infos = new JsonObject();
            String base = "tasks/" + t.id + "/";
            if (objects.containsKey(BUCKET + "/" + base + "original.pdf")) infos.add("original", objectJson(c.me, base + "original.pdf", false));
            if (t.status.equals("draft") && infos.has("original")) infos.add("full", objectJson(c.me, base + "original.pdf", false)); // a draft's saved form
            String done = t.signAndSend ? "signed.pdf" : "completed.pdf";
            if (objects.containsKey(BUCKET + "/" + base + done)) {
                infos.add("completed", objectJson(c.me, base + done, false));
                infos.add("full", objectJson(c.me, base + done, false));
            }
            o.add("download_infos", infos);
            return o;
        });
        route("POST", "api/v1/tasks/(\\d+)/email_me", true, c -> {
            Task t = task(c, c.id());
            if (c.me.email == null) throw new Failure(400, 400, "No e-mail to send to.");
            mail(c.me.email, "task_file:" + t.id, null);
            return null;
        });
        route("GET", "api/v1/tasks/(\\d+)/share_link", true, c -> {
            Task t = task(c, c.id());
            return Map.of("data", Map.of("shareLink", shareLink(t)));
        });
        route("POST", "api/v1/tasks/(\\d+)/notify", true, c -> {
            Task t = task(c, c.id());
            String email = c.required("email");
            if (t.signers.stream().noneMatch(s -> email.equalsIgnoreCase(s.email))) throw new Failure(404, 404, "Not a signer of the task.");
            mail(email, "remind:" + t.id, null, shareLink(t));
            return null;
        });
        route("PUT", "api/v1/signers/(\\d+)", true, c -> {
            int id = c.id();
            Task t = tasks.values().stream().filter(x -> x.signers.stream().anyMatch(s -> s.id == id)).findFirst()
                    .orElseThrow(() -> new Failure(404, 404031, "The task was not found."));
            task(c, t.id);
            String email = c.required("email");
            Signer s = t.signers.stream().filter(x -> x.id == id).findFirst().orElseThrow();
            if (s.actionType.equals("done")) throw new Failure(400, 400, "The signer has already signed.");
            if (t.signers.stream().anyMatch(x -> email.equalsIgnoreCase(x.email))) throw new Failure(400, 400050, "This signer is already on the task.");
            s.email = email;
            s.name = null;
            t.modifiedAt = System.currentTimeMillis();
            event(t, "change_signer");
            if (t.status.equals("pending") && current(t) == s) mail(email, "sign_request:" + t.id, null, shareLink(t));
            return data(t, c.me);
        });
        route("POST", "api/v1/tasks/(\\d+)/otp", true, c -> {
            Task t = task(c, c.id());
            String email = c.str("email") == null ? c.me.email : c.str("email");
            t.otpCode = String.format("%06d", random.nextInt(1_000_000));
            mail(email, "otp:" + t.id, t.otpCode);
            return null;
        });
        route("PUT", "api/v1/tasks/(\\d+)/otp_setting", true, c -> {
            Task t = task(c, c.id());
            if (!c.me.uid.equals(t.owner)) throw new Failure(403, 403, "Only the owner may change this.");
            JsonObject b = c.body();
            t.otpSetting = b;
            t.otp = b.has("need_otp_verify") && b.get("need_otp_verify").getAsBoolean();
            if (b.has("deadline")) {
                long d = b.get("deadline").getAsLong();
                t.deadline = d <= 0 ? 0 : d < 100_000_000_000L ? d * 1000 : d;
            }
            return null;
        });
        route("POST", "api/v1/tasks/(\\d+)/start", true, c -> {
            Task t = task(c, c.id());
            if (!t.status.equals("draft") || !c.me.uid.equals(t.owner)) throw new Failure(400, 400, "Only a draft can be started.");
            if (t.signers.isEmpty()) throw new Failure(400, 400, "The task has no signer.");
            if (!objects.containsKey(BUCKET + "/tasks/" + t.id + "/original.pdf")) throw new Failure(404, 404038, "The file was not found.");
            if (limit(c.me, "tasks_per_month") >= 0 && startedThisMonth(c.me) >= limit(c.me, "tasks_per_month")) {
                throw new Failure(403, 403032, "Your plan does not allow more tasks.");
            }
            t.status = "pending";
            t.createdAt = t.modifiedAt = System.currentTimeMillis();
            event(t, "sent", c.me);
            Signer s = current(t);
            if (s != null) mail(s.email, "sign_request:" + t.id, null, shareLink(t));
            return data(t, c.me);
        });
        route("POST", "api/v1/tasks/(\\d+)/fill", true, c -> {
            Task t = task(c, c.id());
            if (!myTurn(t, c.me)) throw new Failure(400, 400, "It is not your turn to sign.");
            JsonObject b = c.body();
            JsonObject attachInfo = attachmentSlots(t, c.me, b);
            if (t.otp) {
                String given = b.has("verify_info") && b.get("verify_info").isJsonObject()
                        && b.getAsJsonObject("verify_info").has("otp") ? b.getAsJsonObject("verify_info").get("otp").getAsString() : null;
                if (given == null) {
                    // The first try without a code: the signer is sent one.
                    t.otpCode = String.format("%06d", random.nextInt(1_000_000));
                    mail(c.me.email, "otp:" + t.id, t.otpCode);
                    throw new Failure(406, 406030, "A one-time password was sent to you.");
                }
                if (t.otpCode == null || !t.otpCode.equals(given)) throw new Failure(406, 406031, "The one-time password is wrong.");
                t.otpCode = null;
            }
            Signer s = t.signers.stream().filter(x -> !x.actionType.equals("done") && c.me.email.equalsIgnoreCase(x.email)).findFirst().orElseThrow();
            s.actionType = "done";
            JsonArray xfdf = t.xfdf.isJsonArray() ? t.xfdf.getAsJsonArray() : new JsonArray();
            if (b.has("xfdf")) xfdf.add(b.get("xfdf"));
            t.xfdf = xfdf;
            String file = BUCKET + "/tasks/" + t.id + "/original.pdf";
            if (objects.containsKey(file) && b.has("xfdf") && !b.get("xfdf").isJsonNull()) objects.put(file, withValues(objects.get(file), b.get("xfdf").getAsString()));
            t.modifiedAt = System.currentTimeMillis();
            Signer next = current(t);
            if (next == null) t.status = "completed";
            // recorded with the status that the signature leaves, completed when it was the last
            event(t, "signed", c.me);
            if (next == null) {
                // The task's file, with every signer's values written in (not flattened here), is the completed file.
                if (objects.containsKey(file)) objects.put(BUCKET + "/tasks/" + t.id + "/completed.pdf", objects.get(file));
                event(t, "complete");
            } else if (t.hasOrder) {
                mail(next.email, "sign_request:" + t.id, null, shareLink(t));
            }
            Map<String, Object> o = data(t, c.me);
            ((JsonObject) o.get("data")).add("attachment_upload_info", attachInfo);
            return o;
        });
        route("POST", "api/v1/tasks/form", false, c -> {
            Member me = fileTokenMember(c.query.get("token"));
            c.me = me;
            Task t = task(c, c.intQuery("task_id", 0));
            Task tpl = tasks.get(c.intQuery("template_id", 0));
            if (tpl == null || !tpl.template || !me.uid.equals(tpl.owner)) throw new Failure(404, 404, "No such template.");
            if (!t.status.equals("draft") || !me.uid.equals(t.owner)) throw new Failure(400, 400, "Only a draft takes a form.");
            t.templateId = tpl.id;
            byte[] file = objects.get(BUCKET + "/tasks/" + tpl.id + "/original.pdf"); // the template's stored file
            if (file != null) objects.put(BUCKET + "/tasks/" + t.id + "/original.pdf", file);
            if (!t.stages.isJsonArray() || t.stages.getAsJsonArray().isEmpty()) t.stages = tpl.stages.deepCopy(); // else the signers' own
            t.otp = tpl.otp;
            t.modifiedAt = System.currentTimeMillis();
            return null;
        });
        route("GET", "api/v1/tasks/file", false, c -> {
            c.me = fileTokenMember(c.query.get("token"));
            Task t = task(c, c.intQuery("task_id", 0));
            String base = BUCKET + "/tasks/" + t.id + "/";
            byte[] data = objects.getOrDefault(base + "completed.pdf", objects.getOrDefault(base + "signed.pdf", objects.get(base + "original.pdf")));
            if (data == null) throw new Failure(404, 404038, "The file was not found.");
            return data;
        });
    }

    private static long dateMillis(String value, long fallback) {
        if (value == null || value.isBlank()) return fallback;
        if (value.matches("\\d+")) {
            long n = Long.parseLong(value);
            return n < 100_000_000_000L ? n * 1000 : n;
        }
        return LocalDate.parse(value.substring(0, Math.min(10, value.length()))).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    // ===== templates and tags =====

    private Task template(Call c, int id) {
        Task t = tasks.get(id);
        if (t == null || !t.template || !c.me.uid.equals(t.owner)) throw new Failure(404, 404, "No such template.");
        return t;
    }

    private long templateCount(Member m) {
        return tasks.values().stream().filter(t -> t.template && m.uid.equals(t.owner)).count();
    }

    private void checkTemplateAllowed(Member m) {
        int max = limit(m, "templates");
        if (max >= 0 && templateCount(m) >= max) throw new Failure(403, 403042, "Your plan does not allow more templates.");
    }

    private List<String> tags(JsonObject b, Member m) {
        List<String> tags = new ArrayList<>();
        if (b.has("tags") && b.get("tags").isJsonArray()) b.getAsJsonArray("tags").forEach(e -> tags.add(e.getAsString()));
        for (String tag : tags) {
            if (!m.tags.contains(tag)) throw new Failure(404, 404, "No such tag: " + tag);
        }
        return tags;
    }

    private void setTemplate(Task t, Member m, JsonObject b) {
        if (b.has("name") && !b.get("name").isJsonNull()) t.fileName = b.get("name").getAsString();
        if (t.fileName == null || t.fileName.isBlank()) throw new Failure(400, 400, "name is required.");
        t.otp = b.has("otp") && b.get("otp").getAsInt() == 1;
        t.tags.clear();
        t.tags.addAll(tags(b, m));
        t.stages = b.has("stages") ? b.get("stages") : new JsonArray();
        t.modifiedAt = System.currentTimeMillis();
    }

    private String newTag(Call c, String key, Member m) {
        String tag = c.required(key);
        if (tag.length() > 30) throw new Failure(400, 400064, "The tag name is too long.");
        if (m.tags.contains(tag)) throw new Failure(400, 400054, "This tag already exists.");
        return tag;
    }

    private void templateRoutes() {
        route("GET", "api/v1/templates", true, c -> {
            String tag = c.query.get("tag"), kw = c.query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            return page(tasks.values().stream().filter(t -> t.template && c.me.uid.equals(t.owner))
                    .filter(t -> tag == null || tag.isEmpty() || t.tags.contains(tag))
                    .filter(t -> t.fileName.toLowerCase(Locale.ROOT).contains(kw)).toList(), c);
        });
        route("GET", "api/v1/templates/usable", true, c -> {
            String action = c.query.getOrDefault("action", "");
            if (action.equals("create")) checkTemplateAllowed(c.me);
            else if (limit(c.me, "templates") == 0) throw new Failure(403, 403042, "Your plan does not allow templates.");
            return null;
        });
        route("GET", "api/v1/templates/(\\d+)", true, c -> taskJson(template(c, c.id()), c.me));
        route("POST", "api/v1/templates", true, c -> {
            checkTemplateAllowed(c.me);
            Task t = new Task();
            setTemplate(t, c.me, c.body());
            t.id = nextId++;
            t.owner = c.me.uid;
            t.template = true;
            tasks.put(t.id, t);
            push(c.me, "template_create");
            JsonObject o = taskJson(t, c.me);
            o.add("upload_info", uploadJson(c.me, "tasks/" + t.id + "/original.pdf")); // where its file is stored
            return o;
        });
        route("PUT", "api/v1/templates/(\\d+)", true, c -> {
            Task t = template(c, c.id());
            setTemplate(t, c.me, c.body());
            return taskJson(t, c.me);
        });
        route("PUT", "api/v1/templates/(\\d+)/name", true, c -> {
            Task t = template(c, c.id());
            t.fileName = c.required("name");
            t.modifiedAt = System.currentTimeMillis();
            return null;
        });
        route("PUT", "api/v1/templates/(\\d+)/tags", true, c -> {
            Task t = template(c, c.id());
            List<String> tags = tags(c.body(), c.me);
            t.tags.clear();
            t.tags.addAll(tags);
            return null;
        });
        route("DELETE", "api/v1/templates", true, c -> {
            JsonObject b = c.body();
            List<Task> doomed = new ArrayList<>();
            if (b.has("ids") && b.get("ids").isJsonArray()) b.getAsJsonArray("ids").forEach(e -> doomed.add(template(c, e.getAsInt())));
            for (Task tpl : doomed) {
                boolean linked = tasks.values().stream().anyMatch(t -> !t.template && t.templateId == tpl.id && t.status.equals("draft"));
                if (linked) throw new Failure(400, 404035, "The template still has tasks linked to it.");
            }
            doomed.forEach(t -> tasks.remove(t.id));
            if (!doomed.isEmpty()) push(c.me, "template_delete");
            return null;
        });
        route("GET", "api/v1/template_tags", true, c -> c.me.tags);
        route("POST", "api/v1/template_tags", true, c -> {
            c.me.tags.add(newTag(c, "tag", c.me));
            return c.me.tags;
        });
        route("PUT", "api/v1/template_tags", true, c -> {
            String tag = c.required("tag");
            int at = c.me.tags.indexOf(tag);
            if (at < 0) throw new Failure(404, 404, "No such tag.");
            String renamed = newTag(c, "new_tag", c.me);
            c.me.tags.set(at, renamed);
            tasks.values().stream().filter(t -> t.template && c.me.uid.equals(t.owner))
                    .forEach(t -> t.tags.replaceAll(x -> x.equals(tag) ? renamed : x));
            return c.me.tags;
        });
        route("DELETE", "api/v1/template_tags", true, c -> {
            String tag = c.required("tag");
            if (!c.me.tags.remove(tag)) throw new Failure(404, 404, "No such tag.");
            tasks.values().stream().filter(t -> t.template && c.me.uid.equals(t.owner)).forEach(t -> t.tags.remove(tag));
            return c.me.tags;
        });
        route("PUT", "api/v1/template_tags/order", true, c -> {
            String tag = c.required("tag"), behind = c.str("behind_tag");
            if (!c.me.tags.remove(tag)) throw new Failure(404, 404, "No such tag.");
            int at = behind == null || behind.isEmpty() ? 0 : c.me.tags.indexOf(behind) + 1;
            if (at == 0 && behind != null && !behind.isEmpty()) {
                c.me.tags.add(tag);
                throw new Failure(404, 404, "No such tag: " + behind);
            }
            c.me.tags.add(at, tag);
            return c.me.tags;
        });
    }
}
