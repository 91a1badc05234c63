/*
 * The stand-in for the app's server, which can't be had: a small working HTTP server on a loopback port that
 * answers every call the app makes (api.md) from an in-memory state seeded from a data file. Tests and the start
 * runner launch it; the app reaches it through the system property app.server.
 */
package com.valretro.app.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * One process-wide server. Every POST (or GET) is dispatched on the last path segment, the RClient method name;
 * `.../feedback/uppic` and `.../user/uppic` are the two raw uploads. GETs of the pictures and media files the data
 * names are served as generated PNGs and tiny playlists; `.html` paths as small generated pages.
 */
public final class StubServer {
    /** One API method: computes `data` from the request and the state, or throws {@link Http.Fail}. */
    interface Api {
        JsonElement call(Http.Req r);
    }

    /**
     * Extension point for socket.io pushes (live chat "new_msg", barrage lines). The server calls it after storing
     * a chat line or a barrage line; start() plugs the socket.io side (SocketIoPolling) in here.
     */
    public interface Push {
        void send(String room, String event, JsonObject payload);
    }

    private static StubServer instance;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final State st;
    private final Map<String, Api> routes = new TreeMap<>();
    private HttpServer http;
    private final SocketIoPolling socket = new SocketIoPolling();
    private final Map<String, String> failures = new java.util.concurrent.ConcurrentHashMap<>();
    private String origin;

    private StubServer(JsonObject data) {
        st = new State(data);
        AccountApi.register(routes, st);
        MediaApi.register(routes, st);
        ReadApi.register(routes, st);
        SocialApi.register(routes, st);
    }

    /** Starts the server once on 127.0.0.1 and a free port, sets app.server, returns the origin. */
    public static synchronized String start() {
        if (instance == null) {
            StubServer s = new StubServer(loadData());
            try {
                s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot bind a loopback port", e);
            }
            s.http.createContext("/", s::handle);
            s.http.createContext("/socket.io/", s.socket);
            s.setPush(s.socket::emit);
            s.http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, so the dispatcher thread is a daemon too and never keeps the JVM alive.
            Thread starter = new Thread(s.http::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            s.origin = "http://127.0.0.1:" + s.http.getAddress().getPort();
            instance = s;
            System.out.println("[StubServer] listening on " + s.origin);
        }
        System.setProperty("app.server", instance.origin);
        return instance.origin;
    }

    /** The running instance (null before {@link #start()}). */
    public static StubServer get() { return instance; }

    public String origin() { return origin; }

    private static JsonObject loadData() {
        String path = System.getProperty("server.data");
        try (Reader in = path != null && !path.isEmpty()
                ? Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)
                : new InputStreamReader(resource(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the server data file", e);
        }
    }

    private static InputStream resource() {
        InputStream in = StubServer.class.getResourceAsStream("/server-data.json");
        if (in == null) throw new IllegalStateException("server-data.json is not on the class path");
        return in;
    }

    // ---------- what tests use ----------

    /** The last SMS code "sent" to tel (null if none). */
    public String lastSmsCode(String tel) {
        synchronized (st) {
            JsonObject c = st.sms.get(tel);
            return c == null ? null : State.S(c, "code");
        }
    }

    /** The live state tree: users, favs, comments, posts, watch, shelf, orders, ... Read it under {@link #lock()}. */
    public JsonObject state() { return st.db; }

    /** The monitor every request holds while it runs. */
    public Object lock() { return st; }

    /** A deep copy of one account's record (by phone), or null. */
    public JsonObject account(String tel) {
        synchronized (st) {
            JsonObject u = st.userByTel(tel);
            return u == null ? null : u.deepCopy();
        }
    }

    /** The User bean userInfo would answer for the account with this phone, or null. */
    public JsonObject userBean(String tel) {
        synchronized (st) {
            JsonObject u = st.userByTel(tel);
            return u == null ? null : st.userOut(u);
        }
    }

    /** Logs the account in directly (as `login` would) and returns its new token. */
    public String tokenFor(String tel) {
        synchronized (st) {
            JsonObject u = st.userByTel(tel);
            if (u == null) throw new IllegalArgumentException("no account " + tel);
            return st.issueToken(u);
        }
    }

    /** A copy of the named top-level list or object of the state (e.g. "comments", "favs", "config"). */
    public JsonElement snapshot(String key) {
        synchronized (st) {
            JsonElement e = st.db.get(key);
            return e == null ? null : e.deepCopy();
        }
    }

    /** The admin answers a feedback item: it then shows reply_text and a positive reply_time. */
    public void replyFeedback(long id, String text) {
        synchronized (st) {
            JsonObject f = st.find("feedback", "id", id);
            if (f == null) throw new IllegalArgumentException("no feedback " + id);
            f.addProperty("reply_text", text);
            f.addProperty("reply_t", State.now());
        }
    }

    /** Re-seeds the whole state from the data file (tokens and SMS codes are dropped). */
    public void reset() {
        synchronized (st) { st.reset(); }
    }

    /** Plugs in the push channel. */
    public void setPush(Push push) {
        synchronized (st) { st.push = push; }
    }

    // ---------- HTTP ----------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String low = path.toLowerCase();
            if (low.endsWith(".png") || low.endsWith(".jpg") || low.endsWith(".jpeg")) {
                boolean known;
                synchronized (st) { known = st.pictures.contains(path); }
                if (!known) { Http.send(ex, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8)); return; }
                Http.send(ex, 200, "image/png", Http.png(64, 0x404040 | (path.hashCode() & 0xbfbfbf)));
                return;
            }
            if (low.endsWith(".apk")) {
                Http.send(ex, 200, "application/vnd.android.package-archive", "PK-stand-in".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (low.endsWith(".m3u8") || low.endsWith(".mp4") || low.endsWith(".ts")) {
                // A playlist names three 10-second segments <name>-<n>.ts; a segment is a run of empty TS packets.
                String media = low.endsWith(".ts") ? path.replaceAll("-\\d+\\.ts$", ".m3u8") : path;
                boolean known;
                synchronized (st) { known = st.media.contains(media); }
                if (!known) { Http.send(ex, 404, "text/plain", "no such media".getBytes(StandardCharsets.UTF_8)); return; }
                if (low.endsWith(".ts")) {
                    byte[] ts = new byte[188 * 64];
                    for (int i = 0; i < ts.length; i += 188) ts[i] = 0x47;
                    Http.send(ex, 200, "video/mp2t", ts);
                    return;
                }
                String name = path.substring(path.lastIndexOf('/') + 1).replace(".m3u8", "").replace(".mp4", "");
                StringBuilder body = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
                for (int i = 0; i < 3; i++) body.append("#EXTINF:10.0,\n").append(name).append('-').append(i).append(".ts\n");
                body.append("#EXT-X-ENDLIST\n");
                Http.send(ex, 200, "application/vnd.apple.mpegurl", body.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Http.Req r = Http.parse(ex);
            if (low.endsWith(".html")) {
                String page;
                synchronized (st) { page = AccountApi.page(st, path, r); }
                Http.send(ex, page == null ? 404 : 200, "text/html; charset=utf-8",
                        (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject reply;
            int status = 200;
            synchronized (st) {
                for (String t : r.tokens)
                    if (r.user == null && (r.user = st.userByToken(t)) != null) r.authToken = t;
                st.reqUser = r.user;
                st.reqToken = r.authToken;
                String failure = failures.remove(r.method);
                Api api = failure != null ? x -> { throw new Http.Fail(failure); }
                        : r.method.equals("uppic") ? x -> AccountApi.upload(st, x)
                        : r.method.equals("send") && r.folder.equals("chat") ? routes.get("sendChat")
                        : routes.get(r.method);
                if (api == null) {
                    status = 404;
                    reply = Http.fail("unknown method " + r.method);
                } else {
                    try {
                        JsonElement data = api.call(r);
                        reply = Http.ok(data == null ? new JsonObject() : data, r.msg);
                    } catch (Http.Fail f) {
                        reply = Http.fail(f.getMessage());
                    }
                }
            }
            Http.send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.send(ex, 500, "application/json; charset=utf-8",
                    GSON.toJson(Http.fail("server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The next call of [method] fails with [msg] (a server outage as the app sees it). */
    public void failNext(String method, String msg) {
        failures.put(method, msg);
    }

    /** socket.io clients now connected. */
    public int socketClients() {
        return socket.connectedClients();
    }

    /** Pushes [event] over socket.io to the clients in [room] (all when null). */
    public void push(String room, String event, JsonObject payload) {
        socket.emit(room, event, payload);
    }

    /** Events the socket.io clients sent, oldest first, as [event, payload]. */
    public java.util.List<String[]> socketEvents() {
        synchronized (socket.received) {
            return new java.util.ArrayList<>(socket.received);
        }
    }

    /** Every method name the server answers (for reports and checks). */
    public java.util.Set<String> methods() { return routes.keySet(); }
}
