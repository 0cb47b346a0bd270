/*
 * Replacement for the iBot server, which can't be had here. Serves the app over HTTPS/WSS on
 * 127.0.0.1 from state the run gives it through this class's Java API, and lets the run act as the
 * server side of the websocket. URL layout (prefixes the app reaches through its settings):
 *   /auth/oauth2/token                          OAuth refresh (AUTH_URL = url("/auth"))
 *   /rwapi/iupload/...                          upload token (RW_API_URL = url("/rwapi"))
 *   /upload/<path>?sig=..  PUT                  signed upload target (stores bytes)
 *   /files/<feedId>/<name>?sig=..               signed feed files (RSS document, articles)
 *   .../calling_blacklist.json                  calling blacklist (anywhere, e.g. under /s3/)
 *   /ibot/session (POST), /ibot/session/<id>?token=.. (websocket), /ibot/device/<id>,
 *   /ibot/media/<id>, /ibot/conversations[/<cid>[/messages[/<mid>[/transcription]]]],
 *   /ibot/feed/<feedId>[/<file>]
 * Frames on the websocket are flat JSON objects: {"name": "<event_name>", <fields>...}.
 */
package com.mitador.spectre.ibotserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class IbotServer implements Closeable {
    public static final String CLIENT_ID = "spectre-app", CLIENT_SECRET = "spectre-secret";
    public static final String FEED_FILE = "feed.rss";

    /** Access and refresh token of one subscriber. */
    public static final class Tokens {
        public final String accessToken, refreshToken;
        Tokens(String a, String r) { accessToken = a; refreshToken = r; }
    }

    // ---------------------------------------------------------------- TLS
    /**
     * The server's key and certificate (for localhost and 127.0.0.1) come from the PKCS12 store
     * named by the system property ibot.keyStore (password "changeit"). app/ibot-tls.sh makes it
     * at build time beside a trust store holding the certificate, which the tests and the start
     * name in javax.net.ssl.trustStore: the app's HTTPS clients trust this server unchanged.
     */
    private static SSLSocketFactory serverSocketFactory() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("ibot.keyStore")))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to load the iBot server's key", e);
        }
    }

    // ---------------------------------------------------------------- state
    private static final class Conversation {
        final List<JsonObject> messages = new ArrayList<>(); // oldest first
        final Map<String, byte[]> audio = new HashMap<>();
        final Map<String, String> transcriptions = new HashMap<>();
        final Map<String, String> lastRead = new LinkedHashMap<>(); // user id -> message id
    }

    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final MockWebServer server = new MockWebServer();
    private volatile String clientId = CLIENT_ID, clientSecret = CLIENT_SECRET;
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();  // token -> subscriber
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token -> subscriber
    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();    // id -> {subscriber, user}
    private final Map<String, Conversation> conversations = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> locations = new ConcurrentHashMap<>();
    private final Map<String, String> feedUrls = new ConcurrentHashMap<>();
    private final Map<String, byte[]> feedFiles = new ConcurrentHashMap<>();   // "feedId/name" -> bytes
    private final Map<String, String> signatures = new ConcurrentHashMap<>();  // sig -> signed path
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final JsonArray blacklist = new JsonArray();
    private final List<JsonObject> frames = new ArrayList<>(); // guarded by itself
    private final BitSet taken = new BitSet();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final AtomicLong counter = new AtomicLong(), lastTs = new AtomicLong();
    private volatile Consumer<JsonObject> frameHandler;

    // ---------------------------------------------------------------- lifecycle
    /** Starts on 127.0.0.1 at the given port (0 = any free port); the app reaches it on 443 only, as its hosts setting carries no port. */
    public IbotServer start(int port) throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.useHttps(serverSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return route(request); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public void stop() throws IOException { server.shutdown(); }
    @Override public void close() throws IOException { stop(); }
    public int port() { return server.getPort(); }
    /** Absolute URL on this server, e.g. url("/auth") for AUTH_URL. */
    public String url(String path) { return "https://127.0.0.1:" + port() + path; }

    // ---------------------------------------------------------------- the run's side
    public void setClientCredentials(String id, String secret) { clientId = id; clientSecret = secret; }

    public Tokens issueTokens(String subscriberId) {
        Tokens t = new Tokens(newId("at"), newId("rt"));
        accessTokens.put(t.accessToken, subscriberId);
        refreshTokens.put(t.refreshToken, subscriberId);
        return t;
    }

    public void expireAccessToken(String accessToken) { accessTokens.remove(accessToken); }
    public void revokeRefreshToken(String refreshToken) { refreshTokens.remove(refreshToken); }
    /** A refused subscriber gets 400 from POST /ibot/session (the app reads it as "socket stolen"). */
    public void refuseSubscriber(String subscriberId, boolean refuse) {
        if (refuse) refused.add(subscriberId); else refused.remove(subscriberId);
    }
    public Set<String> sessionIds() { return new java.util.HashSet<>(sessions.keySet()); }

    public void addConversation(String conversationId) { conversations.putIfAbsent(conversationId, new Conversation()); }

    /** Adds a message (newest so far) with its Ogg/Opus audio; returns the message event served. */
    public JsonObject addMessage(String conversationId, String messageId, byte[] oggAudio) {
        addConversation(conversationId);
        Conversation c = conversations.get(conversationId);
        JsonObject params = new JsonObject();
        params.addProperty("encoding", "opus");
        params.addProperty("rate", "16000");
        params.addProperty("ptime", "20");
        params.addProperty("language", "en-US");
        JsonObject e = new JsonObject();
        e.addProperty("id", messageId);
        e.addProperty("conversation_id", conversationId);
        e.addProperty("type", "audio");
        e.addProperty("source", "ibot");
        e.addProperty("timestamp", TS.format(Instant.ofEpochMilli(
                lastTs.updateAndGet(l -> Math.max(l + 1, System.currentTimeMillis())))));
        e.add("params", params);
        synchronized (c) {
            e.addProperty("sequence_number", c.messages.size() + 1);
            c.messages.add(e);
            c.audio.put(messageId, oggAudio);
        }
        return e.deepCopy();
    }

    public void setTranscription(String conversationId, String messageId, String text) {
        addConversation(conversationId);
        Conversation c = conversations.get(conversationId);
        synchronized (c) { c.transcriptions.put(messageId, text); }
    }

    /** Last message id the user (device id) marked read in the conversation, or null. */
    public String lastReadMessageId(String conversationId, String userId) {
        Conversation c = conversations.get(conversationId);
        if (c == null) return null;
        synchronized (c) { return c.lastRead.get(userId); }
    }

    public void addMedia(String mediaCacheId, byte[] bytes) { media.put(mediaCacheId, bytes); }

    /** Location object as the app reads it (lat, long, address, timestamp, accuracy, geofence_*...). */
    public void setDeviceLocation(String deviceId, JsonObject location) { locations.put(deviceId, location.deepCopy()); }

    public void setDeviceLocation(String deviceId, double lat, double lon, String address) {
        JsonObject l = new JsonObject();
        l.addProperty("lat", lat);
        l.addProperty("long", lon);
        l.addProperty("address", address);
        l.addProperty("accuracy", 10.0);
        l.addProperty("timestamp", TS.format(Instant.now()));
        setDeviceLocation(deviceId, l);
    }

    /** Feed whose feed_url is FEED_FILE, served (signed) with the given RSS document. */
    public void addFeed(String feedId, String rssXml) {
        feedUrls.put(feedId, FEED_FILE);
        addFeedFile(feedId, FEED_FILE, rssXml.getBytes(StandardCharsets.UTF_8));
    }

    /** A file of the feed (e.g. an article's audio); RSS item links name these files. */
    public void addFeedFile(String feedId, String name, byte[] bytes) { feedFiles.put(feedId + "/" + name, bytes); }

    public void addBlacklistedDevice(String manufacturer, String model) {
        JsonObject d = new JsonObject();
        d.addProperty("manufacturer", manufacturer);
        d.addProperty("model", model);
        synchronized (blacklist) { blacklist.add(d); }
    }

    /** Sends {"name": name, ...payload fields} to every open app socket; false if none is open. */
    public boolean sendEvent(String name, JsonObject payload) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        if (payload != null) payload.entrySet().forEach(en -> { if (!"name".equals(en.getKey())) f.add(en.getKey(), en.getValue().deepCopy()); });
        return sendRaw(f.toString());
    }

    public boolean sendRaw(String text) {
        boolean sent = false;
        for (WebSocket ws : sockets) sent |= ws.send(text);
        return sent;
    }

    /** Closes the app's sockets from the server side (close code 1001), so the app reconnects. */
    public void dropSocket() {
        for (WebSocket ws : sockets) ws.close(1001, "dropped");
        sockets.clear();
    }

    public int openSockets() { return sockets.size(); }

    public boolean awaitSocket(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (frames) {
            while (sockets.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                frames.wait(left);
            }
            return true;
        }
    }

    /** Every frame the app sent, parsed, in arrival order. */
    public List<JsonObject> frames() { synchronized (frames) { return new ArrayList<>(frames); } }

    /** Waits for the first frame of that name not yet returned by awaitFrame; null on timeout. */
    public JsonObject awaitFrame(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (frames) {
            while (true) {
                for (int i = 0; i < frames.size(); i++) {
                    if (!taken.get(i) && name.equals(nameOf(frames.get(i)))) { taken.set(i); return frames.get(i); }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                frames.wait(left);
            }
        }
    }

    /** Called (on the socket's thread) for each frame the app sends, after it is recorded. */
    public void onFrame(Consumer<JsonObject> handler) { frameHandler = handler; }

    /** Uploaded objects: token path -> bytes. */
    public Map<String, byte[]> uploads() { return new HashMap<>(uploads); }

    public List<RecordedRequest> requests() { return new ArrayList<>(requests); }

    // ---------------------------------------------------------------- routing
    private MockResponse route(RecordedRequest req) {
        requests.add(req);
        try {
            HttpUrl url = req.getRequestUrl();
            List<String> s = url.pathSegments();
            String m = req.getMethod();
            if (url.encodedPath().equals("/auth/oauth2/token")) return is(m, "POST") ? oauth(req) : notAllowed();
            if (s.get(s.size() - 1).equals("calling_blacklist.json")) {
                synchronized (blacklist) { return json(200, blacklist); }
            }
            if (s.get(0).equals("files") || s.get(0).equals("upload")) return signed(req, url, s, m);
            if (s.size() == 3 && s.get(0).equals("ibot") && s.get(1).equals("session")) {
                return webSocket(req, s.get(2), url.queryParameter("token"));
            }
            String sub = bearer(req);
            if (sub == null) return error(401, "unauthorized", "Missing, unknown or expired access token.");
            String qs = url.queryParameter("subscriber_id");
            if (qs != null && !qs.isEmpty() && !qs.equals(sub)) return error(403, "forbidden", "Token belongs to another subscriber.");
            if (s.size() >= 4 && s.get(0).equals("rwapi") && s.get(1).equals("iupload")) {
                return is(m, "GET") ? uploadToken(url, s) : notAllowed();
            }
            if (!s.get(0).equals("ibot") || s.size() < 2) return notFound("resource");
            switch (s.get(1)) {
                case "session": return s.size() == 2 && is(m, "POST") ? session(url) : notAllowed();
                case "device":
                    if (s.size() != 3 || !is(m, "GET")) return notAllowed();
                    JsonObject loc = locations.get(s.get(2));
                    if (loc == null) return notFound("device");
                    JsonObject details = new JsonObject(), dev = new JsonObject();
                    details.add("location", loc.deepCopy());
                    dev.addProperty("device_id", s.get(2));
                    dev.add("device_details", details);
                    return json(200, dev);
                case "media":
                    if (s.size() < 3 || !is(m, "GET")) return notAllowed();
                    byte[] b = media.get(String.join("/", s.subList(2, s.size())));
                    return b == null ? notFound("media") : bytes(b, "audio/ogg");
                case "conversations": return conversations(req, url, s, m);
                case "feed": return feed(s, m);
                default: return notFound("resource");
            }
        } catch (Exception e) {
            return error(500, "internal_error", String.valueOf(e));
        }
    }

    private String bearer(RecordedRequest req) {
        for (String v : req.getHeaders().values("Authorization")) {
            if (v.startsWith("Bearer ") && accessTokens.containsKey(v.substring(7))) return accessTokens.get(v.substring(7));
        }
        return null;
    }

    private MockResponse oauth(RecordedRequest req) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(req.getHeader("Authorization"))) return error(401, "invalid_client", "Bad client credentials.");
        Map<String, String> form = new HashMap<>();
        for (String pair : req.getBody().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (!"refresh_token".equals(form.get("grant_type"))) return error(400, "unsupported_grant_type", "Only refresh_token is supported.");
        String rt = form.get("refresh_token"), sub = rt == null ? null : refreshTokens.get(rt);
        if (sub == null) return error(400, "invalid_grant", "Unknown refresh token.");
        String at = newId("at");
        accessTokens.put(at, sub);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", at);
        o.addProperty("refresh_token", rt); // not rotated: the app keeps its stored refresh token
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        return json(200, o);
    }

    private MockResponse session(HttpUrl url) {
        String sub = url.queryParameter("subscriber_id"), user = url.queryParameter("user_id");
        if (sub == null || sub.isEmpty() || user == null || user.isEmpty()) {
            return error(400, "bad_request", "subscriber_id and user_id are required.");
        }
        if (refused.contains(sub)) return error(400, "session_refused", "Session refused for this subscriber.");
        String id = newId("session");
        sessions.put(id, new String[] {sub, user});
        JsonObject o = new JsonObject();
        o.addProperty("session_id", id);
        return json(200, o);
    }

    private MockResponse webSocket(RecordedRequest req, String sessionId, String token) {
        if (!"websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) return error(400, "bad_request", "Websocket upgrade expected.");
        String sub = token == null ? null : accessTokens.get(token);
        if (sub == null) return error(401, "unauthorized", "Missing, unknown or expired token.");
        String[] session = sessions.get(sessionId);
        if (session == null || !session[0].equals(sub)) return error(403, "forbidden", "Unknown session.");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                sockets.add(ws);
                synchronized (frames) { frames.notifyAll(); }
            }

            @Override public void onMessage(WebSocket ws, String text) {
                JsonObject f;
                try {
                    f = JsonParser.parseString(text).getAsJsonObject();
                } catch (Exception e) {
                    f = new JsonObject();
                    f.addProperty("raw", text);
                }
                synchronized (frames) { frames.add(f); frames.notifyAll(); }
                if ("ping_request_event".equals(nameOf(f))) ws.send("{\"name\":\"ping_response_event\"}");
                Consumer<JsonObject> h = frameHandler;
                if (h != null) h.accept(f);
            }

            @Override public void onClosing(WebSocket ws, int code, String reason) { sockets.remove(ws); ws.close(1000, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { sockets.remove(ws); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { sockets.remove(ws); }
        });
    }

    private MockResponse conversations(RecordedRequest req, HttpUrl url, List<String> s, String m) throws IOException {
        String user = url.queryParameter("user_id");
        if (s.size() == 2) {
            if (!is(m, "GET")) return notAllowed();
            JsonArray arr = new JsonArray();
            for (Map.Entry<String, Conversation> en : snapshot()) {
                Conversation c = en.getValue();
                synchronized (c) {
                    JsonObject o = new JsonObject(), reads = new JsonObject();
                    o.addProperty("conversation_id", en.getKey());
                    o.addProperty("unread_count", unread(c, user));
                    o.addProperty("message_count", c.messages.size());
                    c.lastRead.forEach((u, id) -> reads.add(u, latest(id)));
                    o.add("last_read_msgs", reads);
                    arr.add(o);
                }
            }
            return json(200, arr);
        }
        Conversation c = conversations.get(s.get(2));
        if (c == null) return notFound("conversation");
        synchronized (c) {
            if (s.size() == 3) {
                if (!is(m, "PUT")) return notAllowed();
                if (user == null || user.isEmpty()) return error(400, "bad_request", "user_id is required.");
                JsonElement body;
                try {
                    body = TypeAdapters.JSON_ELEMENT.read(new JsonReader(new StringReader(req.getBody().readUtf8()))); // strict
                } catch (Exception e) {
                    return error(400, "bad_request", "Body is not valid JSON.");
                }
                JsonElement id = body.isJsonObject() ? body.getAsJsonObject().get("last_read_message_id") : null;
                if (id == null || !id.isJsonPrimitive() || !c.audio.containsKey(id.getAsString())) {
                    return error(400, "bad_request", "last_read_message_id must name a message of the conversation.");
                }
                c.lastRead.put(user, id.getAsString());
                JsonObject o = new JsonObject();
                o.addProperty("conversation_id", s.get(2));
                o.addProperty("last_read_message_id", id.getAsString());
                return json(200, o);
            }
            if (!s.get(3).equals("messages") || !is(m, "GET")) return notAllowed();
            if (s.size() == 4) {
                String l = url.queryParameter("limit");
                int limit = l == null ? Integer.MAX_VALUE : Integer.parseInt(l);
                JsonArray events = new JsonArray();
                for (int i = c.messages.size() - 1; i >= 0 && events.size() < limit; i--) events.add(c.messages.get(i).deepCopy());
                JsonObject info = new JsonObject(), o = new JsonObject();
                info.addProperty("count", events.size());
                o.add("message_events", events);
                o.add("response_info", info);
                return json(200, o);
            }
            String mid = s.get(4);
            if (s.size() == 5) return c.audio.containsKey(mid) ? bytes(c.audio.get(mid), "audio/ogg") : notFound("message");
            if (s.size() == 6 && s.get(5).equals("transcription")) {
                // A message without a transcription answers without the field; only an unknown message is 404.
                if (!c.audio.containsKey(mid)) return notFound("message");
                JsonObject o = new JsonObject();
                o.addProperty("message_id", mid);
                String t = c.transcriptions.get(mid);
                if (t != null) o.addProperty("transcription", t);
                return json(200, o);
            }
            return notFound("resource");
        }
    }

    private List<Map.Entry<String, Conversation>> snapshot() {
        synchronized (conversations) { return new ArrayList<>(conversations.entrySet()); }
    }

    private static int unread(Conversation c, String user) {
        String last = user == null ? null : c.lastRead.get(user);
        for (int i = c.messages.size() - 1; i >= 0; i--) {
            if (c.messages.get(i).get("id").getAsString().equals(last)) return c.messages.size() - 1 - i;
        }
        return c.messages.size();
    }

    private static JsonObject latest(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("latest_msg_id", id);
        return o;
    }

    private MockResponse feed(List<String> s, String m) {
        if (s.size() < 3 || !is(m, "GET")) return notAllowed();
        String feedId = s.get(2);
        JsonObject o = new JsonObject();
        if (s.size() == 3) {
            String u = feedUrls.get(feedId);
            if (u == null) return notFound("feed");
            o.addProperty("feed_id", feedId);
            o.addProperty("feed_url", u);
            return json(200, o);
        }
        String name = String.join("/", s.subList(3, s.size()));
        if (!feedFiles.containsKey(feedId + "/" + name)) name = s.get(s.size() - 1); // full URL given: use its last part
        if (!feedFiles.containsKey(feedId + "/" + name)) return notFound("feed file");
        o.addProperty("signed_url", sign(HttpUrl.get(url("/")).newBuilder().addPathSegment("files")
                .addPathSegment(feedId).addPathSegments(name)));
        return json(200, o);
    }

    private MockResponse uploadToken(HttpUrl url, List<String> s) {
        String prefix = url.queryParameter("prefix");
        String path = String.join("/", s.subList(2, s.size())) + "/"
                + (prefix == null || prefix.isEmpty() ? "" : prefix + "-") + counter.incrementAndGet();
        JsonObject o = new JsonObject();
        o.addProperty("path", path);
        o.addProperty("bucket", "ibot-uploads");
        o.addProperty("location", sign(HttpUrl.get(url("/")).newBuilder().addPathSegment("upload").addPathSegments(path)));
        o.addProperty("id", UUID.randomUUID().toString());
        o.addProperty("timestamp", TS.format(Instant.now()));
        o.addProperty("gzip", false);
        return json(200, o);
    }

    private String sign(HttpUrl.Builder b) {
        String sig = newId("sig");
        HttpUrl u = b.build();
        signatures.put(sig, u.encodedPath());
        return u.newBuilder().addQueryParameter("sig", sig).build().toString();
    }

    private MockResponse signed(RecordedRequest req, HttpUrl url, List<String> s, String m) {
        String sig = url.queryParameter("sig");
        if (sig == null || !url.encodedPath().equals(signatures.get(sig))) return error(403, "signature_mismatch", "Bad or missing signature.");
        String rest = String.join("/", s.subList(1, s.size()));
        if (s.get(0).equals("upload")) {
            if (!is(m, "PUT")) return notAllowed();
            uploads.put(rest, req.getBody().readByteArray());
            return new MockResponse().setResponseCode(200);
        }
        if (!is(m, "GET")) return notAllowed();
        byte[] b = feedFiles.get(rest);
        if (b == null) return notFound("file");
        return bytes(b, rest.endsWith(".rss") || rest.endsWith(".xml") ? "application/rss+xml" : "audio/ogg");
    }

    // ---------------------------------------------------------------- helpers
    private String newId(String kind) { return kind + "-" + UUID.randomUUID(); }
    private static boolean is(String m, String want) { return want.equals(m); }
    private static String nameOf(JsonObject f) {
        JsonElement n = f.get("name");
        return n != null && n.isJsonPrimitive() ? n.getAsString() : null;
    }

    /** JSON in UTF-8, with the charset named as servers commonly do. */
    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse bytes(byte[] b, String type) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(b));
    }

    /** Error shape: {"error": code-word, "message": text} with the HTTP status. */
    private static MockResponse error(int code, String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("message", message);
        return json(code, o);
    }

    private static MockResponse notFound(String what) { return error(404, "not_found", "Unknown " + what + "."); }
    private static MockResponse notAllowed() { return error(405, "method_not_allowed", "Method or path not supported."); }
}
