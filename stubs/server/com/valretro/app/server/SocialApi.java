package com.valretro.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.valretro.app.server.State.A;
import static com.valretro.app.server.State.I;
import static com.valretro.app.server.State.L;
import static com.valretro.app.server.State.S;
import static com.valretro.app.server.State.list;
import static com.valretro.app.server.State.obj;

/**
 * Comments (on videos `vid`, posts `bid`, books and short videos `did`; books and short videos have disjoint ids),
 * community posts, follows, likes of posts and short videos, favourite deletion. Comment notices go to the
 * author of the content or comment (messages tab 1).
 */
final class SocialApi {
    private SocialApi() {}

    static void register(Map<String, StubServer.Api> m, State st) {
        // ---------- comments ----------
        m.put("getCommentIndex", r -> {
            String key;
            long target;
            if (r.has("vid")) { key = "vid"; target = r.id("vid"); }
            else if (r.has("bid")) { key = "bid"; target = r.id("bid"); }
            else if (r.has("did")) { key = "did"; target = r.id("did"); }
            else if (r.has("id")) { key = "did"; target = r.id("id"); } // a book
            else throw new Http.Fail("评论对象不存在");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : list(st.arr("comments"))) if (L(c, key) == target && L(c, "fid") == 0) rows.add(c);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : rows) out.add(commentOut(st, c, r.uid()));
            return State.page(r, out);
        });
        m.put("getCommentAdd", r -> {
            JsonObject u = r.need();
            String text = r.s("text");
            if (text.isEmpty()) throw new Http.Fail("评论内容不能为空");
            if (text.length() > 500) throw new Http.Fail("评论不能超过500字");
            long fid = r.l("fid", 0);
            JsonObject c = obj("uid", L(u, "id"), "vid", 0, "bid", 0, "did", 0, "fid", fid, "root", 0, "text", text,
                    "zans", new JsonArray());
            JsonObject parent = null;
            if (fid > 0) { // a reply: the target is the parent's, whatever the caller sent
                parent = st.find("comments", "cid", fid);
                if (parent == null) throw new Http.Fail("评论不存在");
                for (String k : new String[]{"vid", "bid", "did"}) c.addProperty(k, L(parent, k));
                c.addProperty("root", L(parent, "root") > 0 ? L(parent, "root") : fid);
            } else if (r.has("vid")) {
                if (st.video(r.id("vid")) == null) throw new Http.Fail("视频不存在");
                c.addProperty("vid", r.id("vid"));
            } else if (r.has("bid")) {
                st.must("posts", "id", r.id("bid"), "帖子不存在");
                c.addProperty("bid", r.id("bid"));
            } else if (r.has("did")) {
                long did = r.id("did");
                if (st.find("books", "id", did) == null && st.find("myopia", "id", did) == null)
                    throw new Http.Fail("评论对象不存在");
                c.addProperty("did", did);
            } else throw new Http.Fail("评论对象不存在");
            long cid = st.nextId();
            c.addProperty("cid", cid);
            c.addProperty("id", cid);
            st.add("comments", c);
            JsonObject notify = parent != null ? st.user(L(parent, "uid")) : owner(st, c);
            notice(st, notify, u, c, parent != null ? "回复了你的评论：" + text : "评论了你的内容：" + text);
            r.msg = "评论成功";
            return commentOut(st, c, L(u, "id"));
        });
        m.put("getCommentReply", r -> {
            JsonObject c = st.must("comments", "cid", r.id("id"), "评论不存在");
            long cid = L(c, "cid");
            boolean root = L(c, "fid") == 0;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject x : list(st.arr("comments")))
                if (root ? L(x, "root") == cid : L(x, "fid") == cid) rows.add(x);
            rows.sort(Comparator.comparingLong(x -> L(x, "t")));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject x : rows) out.add(commentOut(st, x, r.uid()));
            JsonObject b = State.page(r, out);
            b.add("comment", commentOut(st, c, r.uid()));
            b.addProperty("nums", rows.size());
            return b;
        });
        m.put("getCommentZan", r -> {
            JsonObject u = r.need();
            JsonObject c = st.must("comments", "cid", r.id("id"), "评论不存在");
            JsonArray zans = A(c, "zans");
            JsonPrimitive me = new JsonPrimitive(L(u, "id"));
            boolean liked = zans.contains(me);
            if (liked) zans.remove(me);
            else {
                zans.add(me);
                notice(st, st.user(L(c, "uid")), u, c, "赞了你的评论：" + S(c, "text"));
            }
            c.add("zans", zans);
            r.msg = liked ? "取消点赞" : "点赞成功";
            return obj("cid", L(c, "cid"), "is_zan", liked ? 0 : 1, "zanNUm", zans.size());
        });
        m.put("getCommentDel", r -> {
            JsonObject u = r.need();
            JsonObject c = st.must("comments", "cid", r.id("id"), "评论不存在");
            if (L(c, "uid") != L(u, "id")) throw new Http.Fail("只能删除自己的评论");
            long cid = L(c, "cid");
            int n = 0;
            for (JsonObject x : list(st.arr("comments")))
                if ((x == c || L(x, "root") == cid || L(x, "fid") == cid) && st.remove("comments", x)) n++;
            r.msg = "删除评论成功";
            return obj("cid", cid, "num", n);
        });
        m.put("getCommentMy", r -> {
            long uid = L(r.need(), "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : list(st.arr("comments"))) if (L(c, "uid") == uid) rows.add(c);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : rows) out.add(commentOut(st, c, uid));
            return State.page(r, out);
        });
        m.put("getCommentReportType", r -> {
            List<JsonElement> out = new ArrayList<>();
            for (JsonElement e : st.arr("reportTypes")) out.add(e);
            return State.page(r, out, 99);
        });
        m.put("getCommentReport", r -> {
            JsonObject u = r.need();
            JsonObject c = st.must("comments", "cid", r.id("id"), "评论不存在");
            if (!r.has("type")) throw new Http.Fail("请选择举报类型");
            st.add("reports", obj("uid", L(u, "id"), "cid", L(c, "cid"), "type", r.s("type"), "text", r.s("text")));
            r.msg = "提交成功";
            return obj("id", L(c, "cid"));
        });

        // ---------- posts ----------
        m.put("bbsTags", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : list(st.arr("bbsTags"))) {
                int n = 0;
                for (JsonObject p : list(st.arr("posts"))) if (L(p, "cid") == L(t, "id")) n++;
                out.add(obj("id", String.valueOf(L(t, "id")), "name", S(t, "name"), "pic", S(t, "pic"), "num", n));
            }
            return State.page(r, out, 20);
        });
        m.put("bbsAdd", r -> addPost(st, r));
        m.put("bbsAddHasImg", r -> addPost(st, r));
        m.put("bbsDataList", r -> {
            long cid = r.l("cid", 0);
            boolean byZan = r.s("sort").equals("zan");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : list(st.arr("posts"))) if (cid <= 0 || L(p, "cid") == cid) rows.add(p);
            Comparator<JsonObject> cmp = byZan ? Comparator.comparingLong(p -> zan(st, p))
                    : Comparator.comparingLong((JsonObject p) -> L(p, "ding")).thenComparingLong(p -> L(p, "t"));
            rows.sort(cmp.reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : rows) out.add(postOut(st, p, r.uid()));
            return State.page(r, out);
        });
        m.put("bbsDataInfo", r -> postOut(st, st.must("posts", "id", r.id("id"), "帖子不存在"), r.uid()));
        m.put("fansSend", r -> {
            JsonObject u = r.need();
            long target = r.id("uid");
            if (st.user(target) == null) throw new Http.Fail("用户不存在");
            if (target == L(u, "id")) throw new Http.Fail("不能关注自己");
            JsonObject f = follow(st, L(u, "id"), target);
            if (f != null) st.remove("follows", f);
            else st.add("follows", obj("uid", L(u, "id"), "fid", target));
            r.msg = f != null ? "已取消关注" : "关注成功";
            return obj("uid", String.valueOf(target), "is_funco", f != null ? 0 : 1);
        });
        m.put("fansFunco", r -> {
            long uid = L(r.need(), "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : list(st.arr("follows"))) if (L(f, "uid") == uid) rows.add(f);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : rows) out.add(userBean(st, st.user(L(f, "fid")), L(f, "fid"), uid));
            return State.page(r, out);
        });
        m.put("fansIndex", r -> {
            long uid = L(r.need(), "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : list(st.arr("follows"))) if (L(f, "fid") == uid) rows.add(f);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : rows) out.add(userBean(st, st.user(L(f, "uid")), L(f, "uid"), uid));
            return State.page(r, out);
        });

        // ---------- likes of posts and short videos, favourite lists ----------
        m.put("favAdd", r -> {
            JsonObject u = r.need();
            String type = r.s("type");
            JsonObject target = likeTarget(st, type, r.id("did"));
            long did = r.id("did");
            if (st.fav(L(u, "id"), type, did) != null) throw new Http.Fail("已经点过赞了");
            st.add("favs", obj("uid", L(u, "id"), "type", type, "did", did));
            if (type.equals("bbs")) notice(st, st.user(L(target, "uid")), u, obj("bid", did), "赞了你的帖子");
            r.msg = "操作成功";
            return obj("did", did, "is_zan", 1, "zan", likes(st, type, target));
        });
        m.put("favDel", r -> {
            JsonObject u = r.need();
            String type = r.s("type");
            JsonObject target = likeTarget(st, type, r.id("did"));
            JsonObject f = st.fav(L(u, "id"), type, r.id("did"));
            if (f == null) throw new Http.Fail("还没有点赞");
            st.remove("favs", f);
            r.msg = "操作成功";
            return obj("did", r.id("did"), "is_zan", 0, "zan", likes(st, type, target));
        });
        m.put("getFavBBs", r -> {
            long uid = L(r.need(), "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : list(st.arr("favs"))) if (L(f, "uid") == uid && S(f, "type").equals("bbs")) rows.add(f);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : rows) {
                JsonObject p = st.find("posts", "id", L(f, "did"));
                if (p != null) out.add(postOut(st, p, uid));
            }
            return State.page(r, out);
        });
        m.put("getFavDel", r -> {
            long uid = L(r.need(), "id");
            String type = r.s("type");
            List<Long> ids = State.ids(r.s("did"));
            if (ids.isEmpty()) throw new Http.Fail("请选择");
            int n = 0;
            for (JsonObject f : list(st.arr("favs")))
                if (L(f, "uid") == uid && S(f, "type").equals(type) && ids.contains(L(f, "did")) && st.remove("favs", f)) n++;
            r.msg = "删除成功";
            return obj("num", n);
        });
    }

    // ---------- helpers ----------

    /** Sid of a comment's target in notices: 1 video, 2 short video, 3 post, 4 book. */
    private static int kind(State st, JsonObject c) {
        if (L(c, "vid") > 0) return 1;
        if (L(c, "bid") > 0) return 3;
        return st.find("myopia", "id", L(c, "did")) != null ? 2 : 4;
    }

    private static long targetId(JsonObject c) {
        return L(c, "vid") > 0 ? L(c, "vid") : L(c, "bid") > 0 ? L(c, "bid") : L(c, "did");
    }

    private static String targetName(State st, JsonObject c) {
        switch (kind(st, c)) {
            case 1: return S(st.video(L(c, "vid")), "name");
            case 3: return S(st.find("posts", "id", L(c, "bid")), "name");
            case 2: return S(st.find("myopia", "id", L(c, "did")), "text");
            default: return S(st.find("books", "id", L(c, "did")), "name");
        }
    }

    /** The author of the commented content (posts and short videos have one), or null. */
    private static JsonObject owner(State st, JsonObject c) {
        int k = kind(st, c);
        if (k == 3) return st.user(L(st.find("posts", "id", L(c, "bid")), "uid"));
        if (k == 2) return st.user(L(st.find("myopia", "id", L(c, "did")), "uid"));
        return null;
    }

    /** A comment notice (messages tab 1) to `to` about content c, unless to is the actor. */
    private static void notice(State st, JsonObject to, JsonObject from, JsonObject c, String text) {
        if (to == null || L(to, "id") == L(from, "id")) return;
        st.add("messages", obj("uid", L(to, "id"), "tab", 1, "sid", kind(st, c), "did", targetId(c), "from", L(from, "id"),
                "name", targetName(st, c), "title", State.nick(from), "text", text));
    }

    private static JsonObject commentOut(State st, JsonObject c, long uid) {
        JsonObject a = st.user(L(c, "uid"));
        int replies = 0;
        boolean root = L(c, "fid") == 0;
        for (JsonObject x : list(st.arr("comments")))
            if (root ? L(x, "root") == L(c, "cid") : L(x, "fid") == L(c, "cid")) replies++;
        String text = S(c, "text");
        if (L(c, "fid") > 0 && L(c, "fid") != L(c, "root")) {
            JsonObject p = st.find("comments", "cid", L(c, "fid"));
            if (p != null) text = "回复@" + State.nick(st.user(L(p, "uid"))) + "：" + text;
        }
        JsonArray zans = A(c, "zans");
        return obj("cid", L(c, "cid"), "uid", L(c, "uid"), "pic", st.pic(a), "username", State.nick(a), "replyContent", text,
                "time", State.fmt(L(c, "t")), "zanNUm", zans.size(), "is_zan", uid > 0 && zans.contains(new JsonPrimitive(uid)) ? 1 : 0,
                "is_del", uid > 0 && L(c, "uid") == uid ? 1 : 0, "reply_num", replies, "vip", State.isVip(a) ? 1 : 0,
                "vid", L(c, "vid"), "bid", L(c, "bid"), "did", L(c, "did"), "fid", L(c, "fid"),
                "type", kind(st, c), "name", targetName(st, c));
    }

    private static JsonObject follow(State st, long uid, long fid) {
        for (JsonObject f : list(st.arr("follows"))) if (L(f, "uid") == uid && L(f, "fid") == fid) return f;
        return null;
    }

    private static JsonObject userBean(State st, JsonObject u, long id, long me) {
        int fans = 0, posts = 0;
        for (JsonObject f : list(st.arr("follows"))) if (L(f, "fid") == id) fans++;
        for (JsonObject p : list(st.arr("posts"))) if (L(p, "uid") == id) posts++;
        return obj("id", String.valueOf(id), "nickname", State.nick(u), "pic", st.pic(u),
                "is_funco", follow(st, me, id) != null ? 1 : 0, "fans", fans, "posts", posts, "vip", State.isVip(u) ? 1 : 0);
    }

    private static long zan(State st, JsonObject p) { return L(p, "zan") + st.favCount("bbs", L(p, "id")); }

    private static JsonObject likeTarget(State st, String type, long did) {
        if (type.equals("bbs")) return st.must("posts", "id", did, "帖子不存在");
        if (type.equals("myopia")) return st.must("myopia", "id", did, "视频不存在");
        throw new Http.Fail("参数错误: type");
    }

    private static long likes(State st, String type, JsonObject target) {
        return L(target, "zan") + st.favCount(type, L(target, "id"));
    }

    static JsonObject postOut(State st, JsonObject p, long uid) {
        JsonObject a = st.user(L(p, "uid"));
        JsonObject tag = st.find("bbsTags", "id", L(p, "cid"));
        int comments = 0;
        for (JsonObject c : list(st.arr("comments"))) if (L(c, "bid") == L(p, "id")) comments++;
        return obj("id", String.valueOf(L(p, "id")),
                "user", obj("id", String.valueOf(L(p, "uid")), "pic", st.pic(a), "nickname", State.nick(a)),
                "is_admin", a != null ? I(a, "admin") : 0, "ding", I(p, "ding"), "comment_num", comments,
                "name", S(p, "name"), "text", S(p, "text"), "share_url", S(st.cfg(), "shareUrl") + "?bid=" + L(p, "id"),
                "pics", A(p, "pics"),
                "label", tag == null ? null : obj("id", String.valueOf(L(tag, "id")), "name", S(tag, "name"), "pic", S(tag, "pic")),
                "is_funco", uid > 0 && follow(st, uid, L(p, "uid")) != null ? 1 : 0,
                "is_zan", uid > 0 && st.fav(uid, "bbs", L(p, "id")) != null ? 1 : 0, "zan", zan(st, p),
                "addtime", State.fmt(L(p, "t")));
    }

    /** bbsAdd and bbsAddHasImg (images in parts file1..file9). */
    private static JsonObject addPost(State st, Http.Req r) {
        JsonObject u = r.need();
        long cid = r.l("cid", 0);
        if (st.find("bbsTags", "id", cid) == null) throw new Http.Fail("请选择标签");
        String name = r.s("name"), text = r.s("text");
        if (name.isEmpty()) throw new Http.Fail("请输入标题");
        if (text.isEmpty()) throw new Http.Fail("请输入内容");
        if (text.length() > 300) throw new Http.Fail("不能超过300个字符");
        JsonArray pics = new JsonArray();
        for (Http.Part f : r.files) {
            if (!f.field.startsWith("file")) continue;
            if (pics.size() >= 9) throw new Http.Fail("最多上传9张图片");
            long id = st.nextId();
            String url = S(st.cfg(), "pic_base") + "/up/" + id + ".png";
            st.add("uploads", obj("id", id, "uid", L(u, "id"), "folder", "bbs", "field", f.field, "name", f.filename,
                    "size", f.bytes.length, "type", f.contentType, "url", url));
            st.pictures.add(State.pathOf(url));
            pics.add(url);
        }
        JsonObject p = st.add("posts", obj("uid", L(u, "id"), "cid", cid, "name", name, "text", text, "pics", pics,
                "ding", 0, "zan", 0));
        r.msg = "发布成功";
        return postOut(st, p, L(u, "id"));
    }
}
