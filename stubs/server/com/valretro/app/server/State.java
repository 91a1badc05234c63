package com.valretro.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's memory: one JSON tree, a deep copy of the data file plus the runtime lists (favourites, history,
 * orders, ...). Records made at run time carry "t" (epoch millis); seeded ones give "ago" (minutes) instead.
 */
final class State {
    /** Lists that exist only at run time (the data file may seed some of them). */
    private static final String[] RUNTIME = {"favs", "watch", "shelf", "reads", "buys", "orders", "exchanges",
            "reports", "errors", "events", "qr", "chat", "uploads", "votes", "rewards", "feedback", "messages",
            "barrage", "whitelistAdds", "forumRequests", "invites", "comments", "posts", "follows", "bookTagsAdded",
            "recommends"};
    static final long DAY = 86_400_000L;
    private static final SecureRandom RND = new SecureRandom();

    private final JsonObject seed;
    JsonObject db;
    /** Paths (as the server receives them) of every picture and media file the data names or uploads made. */
    final Set<String> pictures = new HashSet<>(), media = new HashSet<>();
    /** Where chat and barrage lines are pushed to viewers (socket.io later); null = nobody listens yet. */
    StubServer.Push push;
    /** Last SMS code per phone: {code, type, t}. */
    final Map<String, JsonObject> sms = new java.util.HashMap<>();

    State(JsonObject seed) {
        this.seed = seed;
        reset();
    }

    void reset() {
        db = seed.deepCopy();
        for (String k : RUNTIME) if (!db.has(k)) db.add(k, new JsonArray());
        if (!db.has("searches")) db.add("searches", new JsonObject());
        long now = now();
        long max = 0;
        for (Map.Entry<String, JsonElement> e : db.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                if (o.has("ago")) o.addProperty("t", now - L(o, "ago") * 60_000L);
                for (String idKey : new String[]{"id", "vid", "cid"})
                    if (o.has(idKey) && o.get(idKey).isJsonPrimitive() && o.get(idKey).getAsJsonPrimitive().isNumber())
                        max = Math.max(max, L(o, idKey));
            }
        }
        db.addProperty("seq", Math.max(10_000, max + 1));
        for (JsonObject u : list(arr("users"))) {
            if (!u.has("token")) u.addProperty("token", "");
            long days = L(u, "vip_days");
            u.addProperty("vip_until", days > 0 ? now + days * DAY : 0);
        }
        sms.clear();
        pictures.clear();
        media.clear();
        collect(db);
    }

    private void collect(JsonElement el) {
        if (el.isJsonObject()) for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) collect(e.getValue());
        else if (el.isJsonArray()) for (JsonElement c : el.getAsJsonArray()) collect(c);
        else if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String s = el.getAsString();
            if (!s.startsWith("http://") && !s.startsWith("https://")) return;
            String path = pathOf(s), low = path.toLowerCase();
            if (low.endsWith(".png") || low.endsWith(".jpg") || low.endsWith(".jpeg")) pictures.add(path);
            else if (low.endsWith(".m3u8") || low.endsWith(".mp4")) media.add(path);
        }
    }

    static String pathOf(String url) {
        try { return URI.create(url).getPath(); } catch (IllegalArgumentException e) { return url; }
    }

    void push(String room, String event, JsonObject payload) {
        if (push != null) push.send(room, event, payload);
    }

    // ---------- tree access ----------

    JsonObject cfg() { return db.getAsJsonObject("config"); }

    JsonArray arr(String k) {
        if (!db.has(k)) db.add(k, new JsonArray());
        return db.getAsJsonArray(k);
    }

    JsonObject find(String k, String idKey, long id) {
        for (JsonElement el : arr(k)) {
            JsonObject o = el.getAsJsonObject();
            if (o.has(idKey) && L(o, idKey) == id) return o;
        }
        return null;
    }

    JsonObject must(String k, String idKey, long id, String msg) {
        JsonObject o = find(k, idKey, id);
        if (o == null) throw new Http.Fail(msg);
        return o;
    }

    long nextId() {
        long v = db.get("seq").getAsLong();
        db.addProperty("seq", v + 1);
        return v;
    }

    /** Appends a record with a fresh id and the current time. */
    JsonObject add(String k, JsonObject o) {
        if (!o.has("id")) o.addProperty("id", nextId());
        o.addProperty("t", now());
        arr(k).add(o);
        return o;
    }

    static List<JsonObject> list(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) for (JsonElement el : a) if (el.isJsonObject()) out.add(el.getAsJsonObject());
        return out;
    }

    static long L(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return 0;
        try { return (long) e.getAsDouble(); } catch (NumberFormatException x) { return 0; }
    }

    static int I(JsonObject o, String k) { return (int) L(o, k); }

    static String S(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray A(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, com.google.gson.JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray strings(List<String> items) {
        JsonArray a = new JsonArray();
        for (String s : items) a.add(new JsonPrimitive(s));
        return a;
    }

    static List<String> strList(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    /** Splits "1,2,3" into ids. */
    static List<Long> ids(String csv) {
        List<Long> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            try { out.add((long) Double.parseDouble(s)); } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    // ---------- time ----------

    static long now() { return System.currentTimeMillis(); }

    static String fmt(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

    static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t)); }

    static String today() { return LocalDate.now().toString(); }

    static long dayStart() { return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    static long monthStart() {
        return LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static long weekStart() { return now() - 7 * DAY; }

    static String token() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) b.append(String.format("%02x", RND.nextInt(256)));
        return b.toString();
    }

    static String code6() { return String.format("%06d", RND.nextInt(1_000_000)); }

    // ---------- events (views, likes) with time, for the period rankings ----------

    void event(String kind, long id, String e, long uid) {
        add("events", obj("k", kind, "did", id, "e", e, "uid", uid));
    }

    int events(String kind, long id, String e, long since) {
        int n = 0;
        for (JsonObject o : list(arr("events")))
            if (S(o, "k").equals(kind) && L(o, "did") == id && S(o, "e").equals(e) && L(o, "t") >= since) n++;
        return n;
    }

    boolean hasEvent(String kind, long id, String e, long uid) {
        for (JsonObject o : list(arr("events")))
            if (S(o, "k").equals(kind) && L(o, "did") == id && S(o, "e").equals(e) && L(o, "uid") == uid) return true;
        return false;
    }

    // ---------- users ----------

    /** The account one of whose live tokens (the last few logins) this is. */
    JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JsonObject u : list(arr("users")))
            if (token.equals(S(u, "token")) || A(u, "tokens").contains(new JsonPrimitive(token))) return u;
        return null;
    }

    /** A new login token for the account; the previous few stay valid (other devices). */
    String issueToken(JsonObject u) {
        String t = token();
        JsonArray all = A(u, "tokens");
        all.add(t);
        while (all.size() > 5) all.remove(0);
        u.add("tokens", all);
        u.addProperty("token", t);
        return t;
    }

    JsonObject user(long id) { return find("users", "id", id); }

    JsonObject userByTel(String tel) {
        for (JsonObject u : list(arr("users"))) if (tel.equals(S(u, "tel"))) return u;
        return null;
    }

    static boolean isVip(JsonObject u) { return u != null && L(u, "vip_until") > now(); }

    static String nick(JsonObject u) { return u == null ? "已注销用户" : S(u, "nickname"); }

    String pic(JsonObject u) { return u == null ? S(cfg(), "default_avatar") : S(u, "pic"); }

    /** Current streak: the stored one while the last sign-in was today or yesterday, else 0. */
    static int streak(JsonObject u) {
        String last = S(u, "qd_last");
        if (last.equals(today()) || last.equals(LocalDate.now().minusDays(1).toString())) return I(u, "qd_streak");
        return 0;
    }

    JsonArray signRewards() {
        JsonArray a = new JsonArray();
        for (JsonElement e : arr("signRewards")) a.add(obj("cion", e.getAsInt()));
        return a;
    }

    /** The request's account and the token it came with: userOut answers that token, not another device's. */
    JsonObject reqUser;
    String reqToken;

    /** The User bean of an account, balances as strings. */
    JsonObject userOut(JsonObject u) {
        boolean vip = isVip(u);
        String token = u == reqUser && reqToken != null && userByToken(reqToken) == u ? reqToken : S(u, "token");
        int st = streak(u), cycle = Math.max(1, arr("signRewards").size());
        return obj("id", L(u, "id"), "token", token, "tel", S(u, "tel"), "nickname", S(u, "nickname"),
                "pic", pic(u), "sex", I(u, "sex"), "vip", vip ? 1 : 0,
                "viptime", vip ? fmt(L(u, "vip_until")) : "",
                "year_vip", vip ? I(u, "year_vip") : 0,
                "payurl", S(cfg(), "payurl") + "?uid=" + L(u, "id"),
                "cion", String.valueOf(L(u, "cion")), "ticket", String.valueOf(L(u, "ticket")),
                "qdday", st, "qdznum", I(u, "qd_total"), "qdnum", st == 0 ? 0 : (st - 1) % cycle + 1,
                "qdtoday", S(u, "qd_last").equals(today()) ? 1 : 0,
                "qdlist", signRewards(), "login", true);
    }

    /** Spends coins or refuses with a msg containing 不足. */
    static void spend(JsonObject u, long cion) {
        if (L(u, "cion") < cion) throw new Http.Fail("金币不足");
        u.addProperty("cion", L(u, "cion") - cion);
        u.addProperty("spent", L(u, "spent") + cion);
    }

    static void addVipDays(JsonObject u, long days) {
        long base = Math.max(now(), L(u, "vip_until"));
        u.addProperty("vip_until", base + days * DAY);
    }

    // ---------- favourites ----------

    JsonObject fav(long uid, String type, long did) {
        for (JsonObject f : list(arr("favs")))
            if (L(f, "uid") == uid && S(f, "type").equals(type) && L(f, "did") == did) return f;
        return null;
    }

    int favCount(String type, long did) {
        int n = 0;
        for (JsonObject f : list(arr("favs"))) if (S(f, "type").equals(type) && L(f, "did") == did) n++;
        return n;
    }

    boolean remove(String k, JsonObject o) {
        JsonArray a = arr(k);
        for (int i = 0; i < a.size(); i++) if (a.get(i) == o) { a.remove(i); return true; }
        return false;
    }

    // ---------- videos ----------

    JsonObject video(long vid) { return find("videos", "vid", vid); }

    long videoHits(JsonObject v) { return L(v, "hits") + events("vod", L(v, "vid"), "hit", 0); }

    /** A VideoBean row for lists: the fields the list screens draw, with the user's favourite flag. */
    JsonObject videoBrief(JsonObject v, long uid) {
        long vid = L(v, "vid");
        return obj("vid", vid, "name", S(v, "name"), "pic", S(v, "pic"), "picx", S(v, "picx"),
                "state", S(v, "state"), "score", S(v, "score"), "hits", videoHits(v), "pay", I(v, "pay"),
                "year", S(v, "year"), "area", S(v, "area"), "lang", S(v, "lang"), "director", S(v, "director"),
                "tags", A(v, "tags"), "text", S(v, "text"), "cid", L(v, "cid"),
                "fav", uid > 0 && fav(uid, "vod", vid) != null ? 1 : 0, "aid", "");
    }

    // ---------- paging ----------

    /** BaseBean {list, page, pageJs, total}: page 0 is 1; size from size/limit, else def. */
    static JsonObject page(Http.Req r, List<? extends JsonElement> items, int def) {
        int size = r.i("size", r.i("limit", def));
        if (size <= 0) size = def;
        int page = Math.max(1, r.i("page", 1));
        int total = items.size();
        int pageJs = Math.max(1, (total + size - 1) / size);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(total, page * size); i++) list.add(items.get(i));
        return obj("list", list, "page", page, "pageJs", pageJs, "total", total);
    }

    static JsonObject page(Http.Req r, List<? extends JsonElement> items) { return page(r, items, 10); }

    /** Newest first by "t". */
    static void newest(List<JsonObject> l) { l.sort(Comparator.comparingLong((JsonObject o) -> L(o, "t")).reversed()); }
}
