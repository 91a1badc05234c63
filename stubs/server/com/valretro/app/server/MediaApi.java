/*
 * Registers handlers by method name that read and change the shared State's JSON collections
 * (videos, categories, watch, favs, buys, barrage, ads, myopia) and return JsonObjects. Most video
 * lists pass through filter, which keeps the videos that match the query fields and sorts them in
 * descending order by the metric that `sort` names. The home and category modules, the love list
 * and search build on filter. Handlers that need a login call r.need(), and required ids go
 * through r.id(); both refuse with Http.Fail. Hit, share, show, click and watch updates change the
 * stored objects in place.
 */
package com.valretro.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.ToDoubleFunction;

import static com.valretro.app.server.State.A;
import static com.valretro.app.server.State.I;
import static com.valretro.app.server.State.L;
import static com.valretro.app.server.State.S;
import static com.valretro.app.server.State.list;
import static com.valretro.app.server.State.obj;

/** Videos, search and filters, stars, topics, ads, live, short videos, video favourites and watch history. */
final class MediaApi {
    private MediaApi() {}

    static void register(Map<String, StubServer.Api> m, State st) {
        // ---------- video ----------
        m.put("getVodIndex", r -> {
            long uid = r.uid();
            JsonArray modules = new JsonArray();
            List<JsonObject> banner = new ArrayList<>();
            for (JsonElement e : A(st.cfg(), "home_banner")) {
                JsonObject v = st.video(e.getAsLong());
                if (v != null) banner.add(v);
            }
            modules.add(module(st, "banner", obj(), banner, uid, 0));
            JsonObject hot = st.find("topics", "id", L(st.cfg(), "hot_topic"));
            if (hot != null) {
                List<JsonObject> vids = filter(st, obj("tid", L(hot, "id"), "sort", "rhits"));
                modules.add(module(st, S(hot, "name"), obj("tid", String.valueOf(L(hot, "id")), "sort", "rhits"), vids, uid, 0));
            }
            for (JsonObject c : list(st.arr("categories"))) {
                List<JsonObject> vids = filter(st, obj("cid", L(c, "id"), "sort", "addtime"));
                modules.add(module(st, S(c, "name"), obj("cid", String.valueOf(L(c, "id"))), vids, uid, L(c, "id")));
            }
            return obj("notice", S(st.cfg(), "notice"), "list", modules);
        });
        m.put("getVodLists", r -> {
            long uid = r.uid(), cid = r.id("cid");
            JsonObject c = st.must("categories", "id", cid, "分类不存在");
            JsonArray modules = new JsonArray();
            List<JsonObject> top = filter(st, obj("cid", cid, "sort", "hits"));
            modules.add(module(st, "banner", obj(), top.subList(0, Math.min(3, top.size())), uid, cid));
            modules.add(module(st, "最新" + S(c, "name"), obj("cid", String.valueOf(cid), "sort", "addtime"),
                    filter(st, obj("cid", cid, "sort", "addtime")), uid, cid));
            for (JsonObject sub : list(A(c, "subtypes"))) {
                List<JsonObject> vids = filter(st, obj("cid", cid, "fid", L(sub, "id"), "sort", "hits"));
                if (!vids.isEmpty())
                    modules.add(module(st, S(sub, "name"), obj("cid", String.valueOf(cid), "fid", String.valueOf(L(sub, "id"))),
                            vids, uid, cid));
            }
            return obj("notice", S(st.cfg(), "notice"), "list", modules);
        });
        m.put("getVodInfo", r -> {
            JsonObject v = st.video(r.id("id"));
            if (v == null) throw new Http.Fail("视频不存在");
            long vid = L(v, "vid"), uid = r.uid();
            st.event("vod", vid, "hit", uid);
            if (r.i("search", 0) == 1) st.event("vod", vid, "search", uid);
            JsonObject o = st.videoBrief(v, uid);
            JsonObject c = st.cfg();
            int trial = I(c, "trial_seconds");
            o.addProperty("down", I(v, "down"));
            o.addProperty("actor", S(v, "actor"));
            o.addProperty("share_text", S(c, "shareText") + "《" + S(v, "name") + "》");
            o.addProperty("share_url", S(c, "shareUrl") + "?vid=" + vid + (uid > 0 ? "&uid=" + uid : ""));
            o.add("user", obj("vip", State.isVip(r.user) ? 1 : 0));
            o.add("proved", obj("time", trial, "init", trial > 0 ? 1 : 0));
            JsonObject w = watch(st, uid, vid);
            o.add("watch", obj("zid", L(w, "zid"), "jid", L(w, "jid"), "duration", I(w, "duration")));
            JsonArray stars = new JsonArray();
            for (JsonElement e : A(v, "stars")) {
                JsonObject s = st.find("stars", "id", e.getAsLong());
                if (s != null) stars.add(obj("id", L(s, "id"), "name", S(s, "name"), "pic", S(s, "pic")));
            }
            o.add("starlist", stars);
            JsonArray love = new JsonArray();
            for (JsonObject x : love(st, v)) if (love.size() < 6) love.add(st.videoBrief(x, uid));
            o.add("lovelist", love);
            JsonArray play = new JsonArray();
            for (JsonObject src : list(A(v, "play"))) {
                JsonArray ji = new JsonArray();
                for (JsonObject j : list(A(src, "ji")))
                    ji.add(obj("id", L(j, "id"), "name", S(j, "name"), "playurl", S(j, "playurl"), "pay", I(j, "pay"),
                            "cion", I(j, "cion"), "is_buy", bought(st, uid, L(j, "id")) ? 1 : 0, "download_state", 0));
                play.add(obj("id", L(src, "id"), "name", S(src, "name"), "type", S(src, "type"), "ji", ji));
            }
            o.add("play", play);
            return o;
        });
        m.put("getVodLove", r -> {
            JsonObject v = st.video(r.id("id"));
            if (v == null) throw new Http.Fail("视频不存在");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject x : love(st, v)) out.add(st.videoBrief(x, r.uid()));
            return State.page(r, out, 6);
        });
        m.put("parsingUrl", r -> {
            String token = r.ownToken();
            if (!token.isEmpty() && !token.equals(S(st.cfg(), "jxtoken"))) throw new Http.Fail("解析令牌无效");
            String vid = r.s("vid");
            if (vid.isEmpty()) { // the (sourceId, position) overload
                long sid = r.l("sourceId", r.l("zid", 0));
                int pos = r.i("position", -1);
                for (JsonObject v : list(st.arr("videos")))
                    for (JsonObject src : list(A(v, "play")))
                        if (L(src, "id") == sid && pos >= 0 && pos < A(src, "ji").size())
                            vid = S(A(src, "ji").get(pos).getAsJsonObject(), "playurl");
            }
            if (vid.isEmpty()) throw new Http.Fail("解析地址为空");
            String url = resolve(st, vid);
            if (url == null) throw new Http.Fail("解析失败");
            return obj("vid", vid, "playurl", url, "status", 1, "url", url, "cookie", "");
        });
        m.put("whiteListAdd", r -> {
            String url = r.s("playurl");
            if (url.isEmpty()) throw new Http.Fail("播放地址为空");
            st.add("whitelistAdds", obj("playurl", url, "host", AccountApi.hostOf(url), "uid", r.uid()));
            r.msg = "已提交";
            return obj("playurl", url, "host", AccountApi.hostOf(url));
        });
        m.put("movieBuy", r -> {
            JsonObject u = r.need();
            long cid = r.id("cid");
            JsonObject ji = null, owner = null;
            for (JsonObject v : list(st.arr("videos")))
                for (JsonObject src : list(A(v, "play")))
                    for (JsonObject j : list(A(src, "ji"))) if (L(j, "id") == cid) { ji = j; owner = v; }
            if (ji == null) throw new Http.Fail("剧集不存在");
            if (I(ji, "pay") != 2) throw new Http.Fail("该集无需购买");
            if (bought(st, L(u, "id"), cid)) throw new Http.Fail("已购买过该集");
            State.spend(u, L(ji, "cion"));
            st.add("buys", obj("uid", L(u, "id"), "cid", cid, "vid", L(owner, "vid"), "cion", L(ji, "cion")));
            r.msg = "购买成功";
            return obj("cid", cid, "cion", String.valueOf(L(u, "cion")));
        });
        m.put("getBarrageIndex", r -> {
            String yhuid = r.s("yhuid");
            long vid = r.l("vid", 0), jid = r.l("jid", 0);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject b : list(st.arr("barrage")))
                if ((!yhuid.isEmpty() && yhuid.equals(S(b, "yhuid"))) || (vid > 0 && L(b, "vid") == vid && L(b, "jid") == jid))
                    rows.add(b);
            rows.sort(Comparator.comparingLong(b -> L(b, "time")));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject b : rows)
                out.add(obj("id", L(b, "id"), "time", I(b, "time"), "color", S(b, "color"), "text", S(b, "text")));
            return State.page(r, out, Math.max(1, out.size()));
        });
        m.put("getBarrageSend", r -> {
            JsonObject u = r.need();
            String text = r.s("text");
            if (text.isEmpty()) throw new Http.Fail("弹幕内容不能为空");
            if (text.length() > 50) throw new Http.Fail("弹幕不能超过50字");
            String color = r.s("color").matches("#[0-9a-fA-F]{6}") ? r.s("color") : "#FFFFFF";
            JsonObject b = st.add("barrage", obj("uid", L(u, "id"), "vid", r.l("vid", 0), "zid", r.l("zid", 0),
                    "jid", r.l("jid", 0), "yhuid", r.s("yhuid"), "text", text, "time", r.l("duration", 0), "color", color));
            JsonObject out = obj("id", L(b, "id"), "time", I(b, "time"), "color", color, "text", text);
            st.push(r.has("yhuid") ? r.s("yhuid") : "vod-" + r.l("vid", 0), "barrage", out);
            r.msg = "发送成功";
            return out;
        });

        // ---------- short video ----------
        m.put("myopiaInfo", r -> {
            JsonObject s = st.must("myopia", "id", r.id("id"), "视频不存在");
            return myopiaOut(st, s, r.uid());
        });
        m.put("myopiaIndex", r -> {
            List<JsonObject> rows = list(st.arr("myopia"));
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : rows) out.add(myopiaOut(st, s, r.uid()));
            return State.page(r, out, 10);
        });
        m.put("myopiaHits", r -> {
            JsonObject s = st.must("myopia", "id", r.id("did"), "视频不存在");
            s.addProperty("hits", L(s, "hits") + 1);
            return obj("id", L(s, "id"), "hits", L(s, "hits"));
        });
        m.put("myopiaShare", r -> {
            JsonObject s = st.must("myopia", "id", r.id("did"), "视频不存在");
            s.addProperty("share_num", L(s, "share_num") + 1);
            return obj("id", L(s, "id"), "share_num", String.valueOf(L(s, "share_num")));
        });

        // ---------- search, classify ----------
        m.put("getVodSearch", r -> {
            JsonObject counts = st.db.getAsJsonObject("searches");
            List<JsonObject> words = new ArrayList<>();
            for (JsonObject w : list(st.arr("hotWords")))
                words.add(obj("name", S(w, "name"), "n", L(w, "weight") + L(counts, S(w, "name"))));
            for (Map.Entry<String, JsonElement> e : counts.entrySet()) {
                boolean known = false;
                for (JsonObject w : words) if (S(w, "name").equals(e.getKey())) known = true;
                if (!known) words.add(obj("name", e.getKey(), "n", e.getValue().getAsLong()));
            }
            words.sort(Comparator.comparingLong((JsonObject w) -> L(w, "n")).reversed());
            JsonArray hot = new JsonArray(), love = new JsonArray();
            for (JsonObject w : words) if (hot.size() < 10) hot.add(obj("name", S(w, "name")));
            for (JsonObject v : filter(st, obj("sort", "hits")))
                if (love.size() < 6)
                    love.add(obj("id", L(v, "vid"), "name", S(v, "name"), "pic", S(v, "pic"), "state", S(v, "state"),
                            "pay", I(v, "pay")));
            return obj("hot", hot, "love", love);
        });
        m.put("getVodData", r -> {
            JsonObject q = new JsonObject();
            for (Map.Entry<String, String> e : r.p.entrySet()) q.addProperty(e.getKey(), e.getValue());
            String key = r.s("key");
            if (!key.isEmpty() && r.i("page", 1) <= 1) {
                JsonObject counts = st.db.getAsJsonObject("searches");
                counts.addProperty(key, L(counts, key) + 1);
            }
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject v : filter(st, q)) out.add(st.videoBrief(v, r.uid()));
            return State.page(r, out);
        });
        m.put("getVodClassify", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : list(st.arr("categories"))) out.add(obj("id", L(c, "id"), "name", S(c, "name")));
            return State.page(r, out, 20);
        });
        m.put("getVodType", r -> {
            long cid = r.l("cid", 0);
            JsonArray types = new JsonArray();
            JsonObject c = st.find("categories", "id", cid);
            if (cid > 0 && c == null) throw new Http.Fail("分类不存在");
            if (c != null) for (JsonObject sub : list(A(c, "subtypes"))) types.add(obj("id", L(sub, "id"), "name", S(sub, "name")));
            TreeSet<String> lang = new TreeSet<>(), area = new TreeSet<>(), letter = new TreeSet<>();
            TreeSet<String> year = new TreeSet<>(Comparator.reverseOrder());
            for (JsonObject v : list(st.arr("videos"))) {
                if (cid > 0 && L(v, "cid") != cid) continue;
                lang.add(S(v, "lang"));
                area.add(S(v, "area"));
                letter.add(S(v, "zm").toUpperCase());
                year.add(S(v, "year"));
            }
            return obj("type", types, "lang", State.strings(new ArrayList<>(lang)), "area", State.strings(new ArrayList<>(area)),
                    "letter", State.strings(new ArrayList<>(letter)), "year", State.strings(new ArrayList<>(year)));
        });
        m.put("getForumSearch", r -> {
            String key = r.s("key");
            if (key.isEmpty()) throw new Http.Fail("请输入片名");
            st.db.addProperty("forum_key_" + (r.uid() > 0 ? r.uid() : 0), key);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : list(st.arr("forums"))) out.add(obj("id", L(f, "id"), "name", S(f, "name"), "txt", key));
            return State.page(r, out, 99);
        });
        m.put("getForumSend", r -> {
            JsonObject f = st.must("forums", "id", r.id("id"), "站点不存在");
            String key = S(st.db, "forum_key_" + (r.uid() > 0 ? r.uid() : 0));
            if (key.isEmpty()) throw new Http.Fail("请先搜索片名");
            st.add("forumRequests", obj("fid", L(f, "id"), "key", key, "uid", r.uid()));
            r.msg = "提交成功";
            return obj("id", L(f, "id"), "name", S(f, "name"), "txt", key);
        });

        // ---------- stars, topics ----------
        m.put("getStarIndex", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject g : list(st.arr("starGroups"))) {
                JsonArray stars = new JsonArray();
                for (JsonObject s : list(st.arr("stars")))
                    if (L(s, "cid") == L(g, "id")) stars.add(obj("id", L(s, "id"), "name", S(s, "name"), "pic", S(s, "pic")));
                out.add(obj("id", L(g, "id"), "name", S(g, "name"), "star", stars));
            }
            return State.page(r, out);
        });
        m.put("getStarData", r -> {
            long cid = r.l("cid", 0);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : list(st.arr("stars"))) if (cid == 0 || L(s, "cid") == cid) out.add(starOut(st, s));
            return State.page(r, out, 12);
        });
        m.put("getStarInfo", r -> starOut(st, st.must("stars", "id", r.id("id"), "明星不存在")));
        m.put("getTopicIndex", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : list(st.arr("topics"))) out.add(topicBrief(st, t, r.uid()));
            return State.page(r, out);
        });
        m.put("getTopicInfo", r -> {
            JsonObject t = st.must("topics", "id", r.id("id"), "专题不存在");
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : A(t, "vids")) {
                JsonObject v = st.video(e.getAsLong());
                if (v != null) out.add(st.videoBrief(v, r.uid()));
            }
            JsonObject b = State.page(r, out);
            JsonObject info = topicBrief(st, t, r.uid());
            b.add("info", info);
            return b;
        });

        // ---------- ads ----------
        m.put("adsIndex", r -> {
            String type = r.s("type");
            boolean known = false;
            JsonObject out = obj("ads", new JsonArray(), "heng", new JsonArray(), "player", new JsonArray(), "banner", new JsonArray());
            for (JsonObject a : list(st.arr("ads"))) {
                if (!S(a, "slot").equals(type)) continue;
                known = true;
                out.getAsJsonArray(S(a, "group")).add(adOut(a));
            }
            if (!known && !A(st.cfg(), "ad_slots").contains(new com.google.gson.JsonPrimitive(type)))
                throw new Http.Fail("未知广告位");
            return out;
        });
        m.put("adsShow", r -> countAd(st, r, "show"));
        m.put("adsClick", r -> countAd(st, r, "click"));

        // ---------- live ----------
        m.put("getLiveDatas", r -> {
            JsonObject live = st.db.getAsJsonObject("live");
            JsonObject ad = null;
            for (JsonObject a : list(st.arr("ads"))) if (S(a, "slot").equals("live")) ad = adOut(a);
            JsonArray channels = new JsonArray();
            for (JsonObject c : list(A(live, "channels"))) {
                JsonArray entries = new JsonArray();
                for (JsonObject e : list(A(c, "list"))) entries.add(obj("name", S(e, "name"), "playurl", S(e, "playurl")));
                channels.add(obj("name", S(c, "name"), "list", entries));
            }
            return obj("type", S(live, "type"), "vid", S(live, "vid"),
                    "ads", ad != null ? ad : obj("id", "0", "url", "", "pic", "", "text", ""), "channel", channels);
        });
        m.put("sendChat", r -> {
            String text = r.s("text");
            if (text.isEmpty()) throw new Http.Fail("内容不能为空");
            if (text.length() > 100) throw new Http.Fail("内容不能超过100字");
            String nick = r.user != null ? State.nick(r.user) : r.has("nickname") ? r.s("nickname") : "游客";
            String room = S(st.db.getAsJsonObject("live"), "vid");
            JsonObject row = st.add("chat", obj("uid", r.uid(), "nickname", nick, "text", text, "room", room));
            JsonObject out = obj("id", L(row, "id"), "uid", r.uid(), "nickname", nick, "text", text,
                    "vip", State.isVip(r.user) ? 1 : 0, "time", State.fmt(L(row, "t")));
            st.push(room, "new_msg", out);
            r.msg = "提交成功";
            return out;
        });

        // ---------- video and topic favourites, watch history ----------
        m.put("getFavAdd", r -> {
            JsonObject u = r.need();
            String type = r.s("type");
            long did = r.id("did");
            if (type.equals("vod")) { if (st.video(did) == null) throw new Http.Fail("视频不存在"); }
            else if (type.equals("topic")) st.must("topics", "id", did, "专题不存在");
            else throw new Http.Fail("未知的收藏类型");
            JsonObject f = st.fav(L(u, "id"), type, did);
            if (f != null) {
                st.remove("favs", f);
                r.msg = "取消收藏";
            } else {
                st.add("favs", obj("uid", L(u, "id"), "type", type, "did", did));
                r.msg = "收藏成功";
            }
            return obj("vid", did, "fav", f == null ? 1 : 0);
        });
        m.put("getFavVod", r -> favList(st, r, "vod"));
        m.put("getFavTopic", r -> favList(st, r, "topic"));
        m.put("getFavMyopia", r -> favList(st, r, "myopia"));
        m.put("getWatchSend", r -> {
            JsonObject u = r.need();
            long vid = r.id("vid");
            if (st.video(vid) == null) throw new Http.Fail("视频不存在");
            JsonObject w = watch(st, L(u, "id"), vid);
            if (!w.has("uid")) {
                w = obj("uid", L(u, "id"), "vid", vid);
                st.add("watch", w);
            }
            w.addProperty("zid", r.l("zid", 0));
            w.addProperty("jid", r.l("jid", 0));
            w.addProperty("duration", r.l("duration", 0));
            w.addProperty("t", State.now());
            return obj("vid", vid, "watch", obj("zid", L(w, "zid"), "jid", L(w, "jid"), "duration", I(w, "duration")));
        });
        m.put("getWatchIndex", r -> {
            long uid = L(r.need(), "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject w : list(st.arr("watch"))) if (L(w, "uid") == uid && st.video(L(w, "vid")) != null) rows.add(w);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject w : rows) {
                JsonObject o = st.videoBrief(st.video(L(w, "vid")), uid);
                o.add("watch", obj("zid", L(w, "zid"), "jid", L(w, "jid"), "duration", I(w, "duration")));
                o.addProperty("jname", chapterName(st, L(w, "jid")));
                o.addProperty("addtime", State.fmt(L(w, "t")));
                out.add(o);
            }
            return State.page(r, out);
        });
        m.put("getWatchDel", r -> {
            long uid = L(r.need(), "id");
            List<Long> vids = State.ids(r.s("vid"));
            if (vids.isEmpty()) throw new Http.Fail("请选择要删除的记录");
            int n = 0;
            for (JsonObject w : list(st.arr("watch")))
                if (L(w, "uid") == uid && vids.contains(L(w, "vid")) && st.remove("watch", w)) n++;
            r.msg = "删除成功";
            return obj("num", n);
        });
    }

    // ---------- helpers ----------

    private static JsonObject module(State st, String name, JsonObject query, List<JsonObject> vids, long uid, long type) {
        JsonArray vod = new JsonArray();
        for (JsonObject v : vids) if (vod.size() < 6) vod.add(st.videoBrief(v, uid));
        return obj("name", name, "query", query, "vod", vod, "type", type);
    }

    /** True when a query value means "all". */
    private static boolean all(String v) { return v.isEmpty() || v.equals("0") || v.equals("全部"); }

    /**
     * The video filter behind getVodData and the home modules: key, cid, fid, lang, area, zm, year, tags, tid
     * (topic; a tid naming no topic, like the home's "热门推荐" tid 1, filters nothing), state (1 serial,
     * 2 finished); sort addtime|id|uptime|hits|rhits|dhits|zhits|yhits|shits|score (rhits/dhits views of the
     * day, zhits of 7 days, yhits of the month, then all views), or the labels 最新/最热/好评. Unknown keys pass through.
     */
    static List<JsonObject> filter(State st, JsonObject q) {
        List<JsonObject> out = new ArrayList<>();
        String key = S(q, "key"), tags = S(q, "tags");
        JsonObject topic = all(S(q, "tid")) ? null : st.find("topics", "id", L(q, "tid"));
        for (JsonObject v : list(st.arr("videos"))) {
            if (!key.isEmpty() && !(S(v, "name").contains(key) || S(v, "director").contains(key) || S(v, "actor").contains(key)))
                continue;
            // cid and fid each match the category or the subtype (disjoint ids): the filter screen sends the
            // category as fid and the subtype as cid.
            if (!all(S(q, "cid")) && L(v, "cid") != L(q, "cid") && L(v, "fid") != L(q, "cid")) continue;
            if (!all(S(q, "fid")) && L(v, "fid") != L(q, "fid") && L(v, "cid") != L(q, "fid")) continue;
            if (!eq(q, v, "lang") || !eq(q, v, "area") || !eq(q, v, "year")) continue;
            if (!all(S(q, "zm")) && !S(v, "zm").equalsIgnoreCase(S(q, "zm"))) continue;
            if (!all(S(q, "state")) && (I(v, "over") == 1 ? 2 : 1) != I(q, "state")) continue;
            if (!all(tags)) {
                boolean hit = false;
                for (String t : tags.split(",")) if (A(v, "tags").contains(new com.google.gson.JsonPrimitive(t.trim()))) hit = true;
                if (!hit) continue;
            }
            if (topic != null && !A(topic, "vids").contains(new com.google.gson.JsonPrimitive(L(v, "vid"))))
                continue;
            out.add(v);
        }
        String sort = S(q, "sort");
        ToDoubleFunction<JsonObject> metric;
        switch (sort) {
            case "hits": case "最热": metric = v -> st.videoHits(v); break;
            case "rhits": case "dhits": metric = v -> st.events("vod", L(v, "vid"), "hit", State.dayStart()) * 1e9 + st.videoHits(v); break;
            case "zhits": metric = v -> st.events("vod", L(v, "vid"), "hit", State.now() - 7L * 86_400_000L) * 1e9 + st.videoHits(v); break;
            case "yhits": metric = v -> st.events("vod", L(v, "vid"), "hit", State.monthStart()) * 1e9 + st.videoHits(v); break;
            case "shits": metric = v -> st.favCount("vod", L(v, "vid")); break;
            case "score": case "好评": metric = v -> parse(S(v, "score")); break;
            case "id": metric = v -> L(v, "vid"); break;
            default: metric = v -> L(v, "t"); // addtime, uptime, 最新
        }
        out.sort(Comparator.comparingDouble(metric).reversed());
        return out;
    }

    private static boolean eq(JsonObject q, JsonObject v, String k) { return all(S(q, k)) || S(v, k).equals(S(q, k)); }

    private static double parse(String s) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
    }

    /** "You may like": the same category first, then the rest, by hits; never the video itself. */
    private static List<JsonObject> love(State st, JsonObject v) {
        List<JsonObject> same = new ArrayList<>(), rest = new ArrayList<>();
        for (JsonObject x : filter(st, obj("sort", "hits"))) {
            if (L(x, "vid") == L(v, "vid")) continue;
            (L(x, "cid") == L(v, "cid") ? same : rest).add(x);
        }
        same.addAll(rest);
        return same;
    }

    private static boolean bought(State st, long uid, long cid) {
        if (uid <= 0) return false;
        for (JsonObject b : list(st.arr("buys"))) if (L(b, "uid") == uid && L(b, "cid") == cid) return true;
        return false;
    }

    /** The user's watch row of a video, or an empty object. */
    private static JsonObject watch(State st, long uid, long vid) {
        if (uid > 0) for (JsonObject w : list(st.arr("watch"))) if (L(w, "uid") == uid && L(w, "vid") == vid) return w;
        return new JsonObject();
    }

    private static String chapterName(State st, long jid) {
        for (JsonObject v : list(st.arr("videos")))
            for (JsonObject src : list(A(v, "play")))
                for (JsonObject j : list(A(src, "ji"))) if (L(j, "id") == jid) return S(j, "name");
        return "";
    }

    /** A third-party source id or page into a playable url: the data file's parse table, or a known media url. */
    static String resolve(State st, String vid) {
        JsonObject table = st.db.getAsJsonObject("parse");
        if (table != null && table.has(vid)) return S(table, vid);
        if ((vid.startsWith("http://") || vid.startsWith("https://")) && st.media.contains(State.pathOf(vid))) return vid;
        return null;
    }

    static JsonObject myopiaOut(State st, JsonObject s, long uid) {
        long id = L(s, "id");
        JsonObject author = st.user(L(s, "uid"));
        int comments = 0;
        for (JsonObject c : list(st.arr("comments"))) if (L(c, "did") == id && L(c, "fid") == 0) comments++;
        return obj("id", String.valueOf(id), "upic", st.pic(author), "nickname", State.nick(author), "uid", L(s, "uid"),
                "text", S(s, "text"), "pic", S(s, "pic"), "zan", String.valueOf(L(s, "zan") + st.favCount("myopia", id)),
                "is_zan", uid > 0 && st.fav(uid, "myopia", id) != null ? 1 : 0, "comment_num", comments,
                "share_num", String.valueOf(L(s, "share_num")), "hits", L(s, "hits"), "type", I(s, "type"),
                "playurl", S(s, "playurl"), "share_url", S(st.cfg(), "shareUrl") + "?did=" + id);
    }

    private static JsonObject starOut(State st, JsonObject s) {
        int vods = 0;
        for (JsonObject v : list(st.arr("videos")))
            if (A(v, "stars").contains(new com.google.gson.JsonPrimitive(L(s, "id")))) vods++;
        return obj("id", L(s, "id"), "cid", L(s, "cid"), "name", S(s, "name"), "pic", S(s, "pic"),
                "nationality", S(s, "nationality"), "city", S(s, "city"), "constellation", S(s, "constellation"),
                "text", S(s, "text"), "vod_num", vods, "share_text", S(st.cfg(), "shareText") + " " + S(s, "name"),
                "share_url", S(st.cfg(), "shareUrl") + "?sid=" + L(s, "id"));
    }

    private static JsonObject topicBrief(State st, JsonObject t, long uid) {
        long id = L(t, "id");
        return obj("vid", id, "id", id, "name", S(t, "name"), "pic", S(t, "pic"), "text", S(t, "text"),
                "total", A(t, "vids").size(), "fav", uid > 0 && st.fav(uid, "topic", id) != null ? 1 : 0);
    }

    private static JsonObject adOut(JsonObject a) {
        return obj("id", S(a, "id"), "url", S(a, "url"), "pic", S(a, "pic"), "text", S(a, "text"),
                "type", S(a, "type"), "time", I(a, "time"), "vod", S(a, "vod"));
    }

    private static JsonObject countAd(State st, Http.Req r, String what) {
        String aid = r.s("aid");
        JsonObject ad = null;
        for (JsonObject a : list(st.arr("ads"))) if (S(a, "id").equals(aid)) ad = a;
        if (ad == null) throw new Http.Fail("广告不存在");
        ad.addProperty(what, L(ad, what) + 1);
        return obj("id", aid, "show", L(ad, "show"), "click", L(ad, "click"));
    }

    private static JsonObject favList(State st, Http.Req r, String type) {
        long uid = L(r.need(), "id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : list(st.arr("favs"))) if (L(f, "uid") == uid && S(f, "type").equals(type)) rows.add(f);
        State.newest(rows);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : rows) {
            long did = L(f, "did");
            JsonObject o;
            if (type.equals("vod")) {
                JsonObject v = st.video(did);
                if (v == null) continue;
                o = st.videoBrief(v, uid);
            } else if (type.equals("topic")) {
                JsonObject t = st.find("topics", "id", did);
                if (t == null) continue;
                o = topicBrief(st, t, uid);
            } else {
                JsonObject s = st.find("myopia", "id", did);
                if (s == null) continue;
                JsonObject b = myopiaOut(st, s, uid);
                o = obj("vid", did, "name", S(s, "text"), "pic", S(s, "pic"), "zan", S(b, "zan"), "fav", 1);
            }
            o.addProperty("addtime", State.fmt(L(f, "t")));
            out.add(o);
        }
        return State.page(r, out);
    }
}
