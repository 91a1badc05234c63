/*
 * Registers named handlers for a stub server that works on JSON arrays held in State: book and
 * comic details, chapter lists, tags, rankings, bookshelf and reading records, gifts and
 * monthly-ticket votes. Each handler reads parameters from the request r, looks up or appends rows
 * in st, and returns a JsonObject reply, often paged by State.page. The helpers below work out
 * sums, ranks and leaderboards by rescanning the rewards, votes, shelf and reads arrays on every
 * call, so each reply reflects every row added so far. Several handlers change shared state:
 * opening a title logs a hit and creates or touches a reading record, and gifts and votes lower
 * the giver's balances.
 */
package com.valretro.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

import static com.valretro.app.server.State.A;
import static com.valretro.app.server.State.I;
import static com.valretro.app.server.State.L;
import static com.valretro.app.server.State.S;
import static com.valretro.app.server.State.list;
import static com.valretro.app.server.State.obj;

/** Books, comics, bookshelf and reading history, gifts, monthly tickets and their leaderboards. */
final class ReadApi {
    private ReadApi() {}

    /**
     * Each key is an API name, and its lambda turns the request r into the reply body; handlers
     * that report success set r.msg before returning.
     */
    static void register(Map<String, StubServer.Api> m, State st) {
        // ---------- books ----------
        m.put("bookInfo", r -> {
            JsonObject b = st.must("books", "id", r.id("id"), "书籍不存在");
            long id = L(b, "id"), uid = r.uid();
            // The hit is logged before bookBrief runs, and bookBrief adds st.events hits to the
            // stored count, so this reply's hits figure can already include this view.
            st.event("book", id, "hit", uid);
            // Only a caller with uid > 0 gets a reading record, and read creates one with zid 0 on
            // first open; anyone else gets an empty object for the zid lookups below.
            JsonObject rec = uid > 0 ? read(st, uid, 1, id) : new JsonObject();
            JsonObject o = bookBrief(st, b, 1, uid);
            long monthCion = sum(st, "rewards", id, "cion", State.monthStart(), 0);
            long monthTicket = sum(st, "votes", id, "num", State.monthStart(), 0);
            o.addProperty("ycion", String.valueOf(monthCion));
            o.addProperty("yticket", String.valueOf(monthTicket));
            // bookRank returns {rank, gap to the book just above}; the month figures count from
            // State.monthStart, and the all-time ticket rank counts from 0.
            long[] cionRank = bookRank(st, "rewards", "cion", id, State.monthStart());
            long[] ticketRank = bookRank(st, "votes", "num", id, State.monthStart());
            long[] ticketAll = bookRank(st, "votes", "num", id, 0);
            o.addProperty("ticket_rank", String.valueOf(ticketAll[0]));
            o.addProperty("cion_rank_month", String.valueOf(cionRank[0]));
            o.addProperty("ticket_rank_month", String.valueOf(ticketRank[0]));
            o.addProperty("cion_poor_month", String.valueOf(cionRank[1]));
            o.addProperty("ticket_poor_month", String.valueOf(ticketRank[1]));
            o.addProperty("zan", uid > 0 && st.hasEvent("book", id, "like", uid) ? 1 : 0);
            o.addProperty("zid", L(rec, "zid"));
            o.addProperty("chapterId", L(rec, "zid"));
            JsonArray sources = new JsonArray();
            for (JsonElement t : A(b, "sources")) sources.add(obj("type", t.getAsString(), "name", sourceName(st, t.getAsString())));
            o.add("source", sources);
            o.add("user", obj("cion", r.user == null ? "0" : String.valueOf(L(r.user, "cion")),
                    "ticket", r.user == null ? "0" : String.valueOf(L(r.user, "ticket"))));
            // Up to six other books: those sharing this book's cid come first, then the rest, each
            // group in st.arr("books") order; the two loops' conditions are disjoint, so no book
            // is listed twice.
            JsonArray bottom = new JsonArray();
            List<JsonObject> like = new ArrayList<>();
            for (JsonObject x : list(st.arr("books"))) if (L(x, "id") != id && L(x, "cid") == L(b, "cid")) like.add(x);
            for (JsonObject x : list(st.arr("books"))) if (L(x, "id") != id && L(x, "cid") != L(b, "cid")) like.add(x);
            for (JsonObject x : like) if (bottom.size() < 6) bottom.add(obj("id", L(x, "id"), "name", S(x, "name"), "pic", S(x, "pic")));
            o.add("bottom", obj("list", bottom));
            return o;
        });
        // "comic" reads the comics table; any other type is a book source, where an empty type
        // falls back to the book's first listed source and a source the book lacks throws
        // Http.Fail.
        m.put("bookDir", r -> {
            long id = r.id("id");
            String type = r.s("type");
            JsonObject owner;
            if (type.equals("comic")) owner = st.must("comics", "id", id, "漫画不存在");
            else {
                owner = st.must("books", "id", id, "书籍不存在");
                if (type.isEmpty() && A(owner, "sources").size() > 0) type = A(owner, "sources").get(0).getAsString();
                if (!A(owner, "sources").contains(new JsonPrimitive(type))) throw new Http.Fail("该站源暂无此书");
            }
            List<JsonObject> out = chapters(st, owner, r.user);
            // The whole chapter list goes in one page; Math.max keeps the page size at least 1
            // when a title has no chapters.
            return State.page(r, out, Math.max(1, out.size()));
        });
        // Checks that the source is listed on the book and returns its display name from
        // sourceName.
        m.put("bookSource", r -> {
            JsonObject b = st.must("books", "id", r.id("did"), "书籍不存在");
            String type = r.s("type");
            if (!A(b, "sources").contains(new JsonPrimitive(type))) throw new Http.Fail("该站源暂无此书");
            return obj("type", type, "name", sourceName(st, type));
        });
        // type 1 records a like once per caller, and a second like throws Http.Fail; type 2 stores
        // the text as an error report; any other type throws. The reply's zan is 1 only for a
        // like.
        m.put("bookInit", r -> {
            JsonObject b = st.must("books", "id", r.id("bid"), "书籍不存在");
            long id = L(b, "id");
            int type = r.i("type", 0);
            if (type == 1) {
                long uid = L(r.need(), "id");
                if (st.hasEvent("book", id, "like", uid)) throw new Http.Fail("已经推荐过了");
                st.event("book", id, "like", uid);
            } else if (type == 2) {
                st.add("errors", obj("kind", "book", "did", id, "uid", r.uid(), "text", r.s("text")));
            } else throw new Http.Fail("参数错误: type");
            r.msg = "提交成功";
            return obj("id", id, "zan", type == 1 ? 1 : 0);
        });
        m.put("getBookTags", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : list(st.arr("bookTags"))) out.add(obj("id", L(t, "id"), "title", S(t, "title")));
            return State.page(r, out, 99);
        });
        m.put("getBookTagsAdd", r -> {
            JsonObject u = r.need();
            JsonObject b = st.must("books", "id", r.id("did"), "书籍不存在");
            List<String> added = new ArrayList<>();
            // Tags are comma-separated and trimmed; empty ones and ones over eight characters are
            // skipped. For "a, ,verylongtag,a" only one row for "a" is stored, but added becomes
            // [a, a], and the reply's title is "a,a".
            for (String t : r.s("tags").split(",")) {
                t = t.trim();
                if (t.isEmpty() || t.length() > 8) continue;
                boolean dup = false;
                for (JsonObject x : list(st.arr("bookTagsAdded")))
                    if (L(x, "uid") == L(u, "id") && L(x, "did") == L(b, "id") && S(x, "tag").equals(t)) dup = true;
                // A tag this caller already added to this book is not stored again but still
                // counts as added, so the request does not fail.
                if (!dup) st.add("bookTagsAdded", obj("uid", L(u, "id"), "did", L(b, "id"), "tag", t));
                added.add(t);
            }
            // This throws only when every tag was filtered out by the empty or length check.
            if (added.isEmpty()) throw new Http.Fail("请选择标签");
            r.msg = "提交成功";
            return obj("id", L(b, "id"), "title", String.join(",", added));
        });

        // ---------- comics ----------
        m.put("cartoonDetails", r -> {
            // Same flow as bookInfo, but with kind 2 and without reward or ticket ranks.
            JsonObject c = st.must("comics", "id", r.id("id"), "漫画不存在");
            long uid = r.uid();
            st.event("comic", L(c, "id"), "hit", uid);
            JsonObject rec = uid > 0 ? read(st, uid, 2, L(c, "id")) : new JsonObject();
            JsonObject o = bookBrief(st, c, 2, uid);
            o.addProperty("zid", L(rec, "zid"));
            o.addProperty("chapterId", L(rec, "zid"));
            // The comic's recommendation list is always empty.
            o.add("bottom", obj("list", new JsonArray()));
            return o;
        });
        m.put("cartoonChapter", r -> {
            JsonObject c = st.must("comics", "id", r.id("id"), "漫画不存在");
            List<JsonObject> out = chapters(st, c, r.user);
            return State.page(r, out, Math.max(1, out.size()));
        });
        // An empty author, cid 0 or state 0 leaves that filter off.
        m.put("cartoonData", r -> {
            String author = r.s("author"), sort = r.s("sort");
            long cid = r.l("cid", 0);
            int state = r.i("state", 0);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : list(st.arr("comics"))) {
                if (!author.isEmpty() && !S(c, "author").equals(author)) continue;
                if (cid > 0 && L(c, "cid") != cid) continue;
                // A comic with over equal to 1 counts as state 2 and any other value as state 1,
                // so state=2 lists finished comics.
                if (state > 0 && (I(c, "over") == 1 ? 2 : 1) != state) continue;
                rows.add(c);
            }
            ToLongFunction<JsonObject> metric;
            switch (sort) {
                case "dhits": metric = c -> L(c, "hits") + st.events("comic", L(c, "id"), "hit", 0); break;
                // The score string is scaled by 100 so it can be compared as a long: "8.75"
                // becomes 875, and an empty score counts as 0.
                case "score": metric = c -> (long) (Double.parseDouble(S(c, "score").isEmpty() ? "0" : S(c, "score")) * 100); break;
                case "id": metric = c -> L(c, "id"); break;
                default: metric = c -> L(c, "t"); // uptime
            }
            // Highest first; List.sort is stable, so ties keep their order in st.arr("comics").
            rows.sort(Comparator.comparingLong(metric).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : rows) out.add(bookBrief(st, c, 2, r.uid()));
            return State.page(r, out);
        });
        m.put("cartoonStateSubmit", r -> {
            JsonObject c = st.must("comics", "id", r.id("mid"), "漫画不存在");
            int type = r.i("type", 0);
            if (type == 1) {
                long uid = L(r.need(), "id");
                // A comic is recommended at most once per caller; the scan matches uid and did
                // only.
                for (JsonObject x : list(st.arr("recommends")))
                    if (L(x, "uid") == uid && L(x, "did") == L(c, "id")) throw new Http.Fail("已经推荐过了");
                st.add("recommends", obj("kind", "comic", "did", L(c, "id"), "uid", uid));
                r.msg = "推荐成功,感谢支持";
            } else if (type == 2) {
                st.add("errors", obj("kind", "comic", "did", L(c, "id"), "uid", r.uid(), "text", r.s("text")));
                r.msg = "提交成功,感谢支持";
            } else throw new Http.Fail("参数错误: type");
            return obj("mid", L(c, "id"));
        });

        // ---------- rankings, categories ----------
        m.put("bookData", r -> {
            String sort = r.s("sort");
            long fid = r.l("fid", 0);
            ToLongFunction<JsonObject> metric = bookMetric(st, sort);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject b : list(st.arr("books"))) if (fid <= 0 || L(b, "cid") == fid) rows.add(b);
            rows.sort(Comparator.comparingLong(metric).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject b : rows) {
                JsonObject o = bookBrief(st, b, 1, r.uid());
                // num echoes the value the row was sorted by, so the client can show the figure
                // behind the order.
                o.addProperty("num", metric.applyAsLong(b));
                out.add(o);
            }
            return State.page(r, out);
        });
        // Both category lists count their titles by matching cid to tplid in types.
        m.put("bookType", r -> types(st, r, "bookTypes", "books"));
        m.put("cartoonType", r -> types(st, r, "cartoonTypes", "comics"));

        // ---------- bookshelf, reading history ----------
        m.put("shelfAdd", r -> {
            JsonObject u = r.need();
            String type = r.s("type");
            long id = r.id("id");
            if (type.equals("book")) st.must("books", "id", id, "书籍不存在");
            else if (type.equals("comic")) st.must("comics", "id", id, "漫画不存在");
            else throw new Http.Fail("参数错误: type");
            // A title already on this caller's shelf throws Http.Fail instead of adding a second
            // row.
            if (shelf(st, L(u, "id"), type, id) != null) throw new Http.Fail("已在书架中");
            st.add("shelf", obj("uid", L(u, "id"), "type", type, "did", id, "zid", r.l("zid", 0)));
            r.msg = "添加书架成功";
            return obj("id", id, "fav", 1);
        });
        m.put("selectStoryRecord", r -> records(st, r, 1));
        m.put("cartoonRecord", r -> records(st, r, 2));
        // Deletes the caller's reading records, not shelf rows, for the listed title ids.
        m.put("delStore", r -> {
            long uid = L(r.need(), "id");
            // "comic" and "cartoon" both map to kind 2; any other value gives 0 and is rejected
            // below.
            int kind = r.s("type").equals("book") ? 1 : r.s("type").equals("comic") || r.s("type").equals("cartoon") ? 2 : 0;
            if (kind == 0) throw new Http.Fail("参数错误: type");
            List<Long> ids = State.ids(r.s("ids"));
            if (ids.isEmpty()) throw new Http.Fail("请选择要删除的记录");
            int n = 0;
            // n counts only the removals st.remove reports as done, and that count is returned as
            // num.
            for (JsonObject x : list(st.arr("reads")))
                if (L(x, "uid") == uid && I(x, "kind") == kind && ids.contains(L(x, "did")) && st.remove("reads", x)) n++;
            r.msg = "删除成功";
            return obj("num", n);
        });

        // ---------- gifts, tickets ----------
        m.put("getGiftIndex", r -> {
            List<JsonObject> out = new ArrayList<>();
            if (r.s("type").equals("ticket")) {
                int i = 1;
                // Ticket options are plain numbers, so ids are their positions: [1, 5, 10] gives
                // ids 1, 2 and 3, each named after its number.
                for (JsonElement n : st.arr("tickets")) out.add(obj("id", i++, "num", n.getAsInt(), "name", n.getAsInt() + "张"));
            } else if (r.s("type").equals("gift")) {
                for (JsonObject g : list(st.arr("gifts")))
                    out.add(obj("id", L(g, "id"), "num", I(g, "num"), "name", S(g, "name"), "pic", S(g, "pic")));
            } else throw new Http.Fail("参数错误: type");
            return State.page(r, out, 99);
        });
        // The gift's price in cion is passed to State.spend with the user before the reward row is
        // stored; the reply's num is the user's cion read afterwards.
        m.put("getGiftRewardAdd", r -> {
            JsonObject u = r.need();
            JsonObject b = st.must("books", "id", r.id("did"), "书籍不存在");
            JsonObject g = st.must("gifts", "id", r.id("gid"), "礼物不存在");
            State.spend(u, L(g, "num"));
            st.add("rewards", obj("uid", L(u, "id"), "did", L(b, "id"), "gid", L(g, "id"), "cion", L(g, "num"), "name", S(g, "name")));
            r.msg = "打赏成功";
            return obj("id", L(g, "id"), "num", L(u, "cion"));
        });
        // num must be positive and no more than the caller's ticket balance: with 5 tickets,
        // voting 3 leaves 2, which is returned as num.
        m.put("getGiftTicketAdd", r -> {
            JsonObject u = r.need();
            JsonObject b = st.must("books", "id", r.id("did"), "书籍不存在");
            long num = r.l("num", 0);
            if (num <= 0) throw new Http.Fail("请选择");
            if (L(u, "ticket") < num) throw new Http.Fail("月票不足");
            u.addProperty("ticket", L(u, "ticket") - num);
            st.add("votes", obj("uid", L(u, "id"), "did", L(b, "id"), "num", num));
            r.msg = "投票成功";
            return obj("id", L(b, "id"), "num", L(u, "ticket"));
        });
        // type 1 limits each board to the current month and any other value means all time. Fans
        // use r.l with default 0, so with no did every book's rewards are pooled.
        m.put("getGiftFansHot", r -> board(st, r, "rewards", "cion", r.l("did", 0), r.i("type", 0) == 1 ? State.monthStart() : 0, 99));
        m.put("getGiftRewardHot", r -> board(st, r, "rewards", "cion", r.id("did"), r.i("type", 0) == 1 ? State.monthStart() : 0, 10));
        m.put("getGiftTicketHot", r -> board(st, r, "votes", "num", r.id("did"), r.i("type", 0) == 1 ? State.monthStart() : 0, 10));
        // Rewards and votes on the book are merged and passed to State.newest, and at most 20
        // captions are built.
        m.put("getGiftDanmu", r -> {
            long did = r.id("did");
            List<JsonObject> rows = new ArrayList<>();
            for (String k : new String[]{"rewards", "votes"})
                for (JsonObject x : list(st.arr(k))) if (L(x, "did") == did) rows.add(x);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject x : rows) {
                String who = State.nick(st.user(L(x, "uid")));
                // Only reward rows carry gid, so its presence decides whether the caption names a
                // gift or a ticket count.
                String title = x.has("gid") ? who + " 打赏了" + S(x, "name") : who + " 投了" + L(x, "num") + "张月票";
                if (out.size() < 20) out.add(obj("id", L(x, "id"), "title", title));
            }
            return State.page(r, out, 20);
        });
    }

    // ---------- helpers ----------

    private static String sourceName(State st, String type) {
        // A type with no configured source keeps the type code as its name.
        for (JsonObject s : list(A(st.cfg(), "sources"))) if (S(s, "type").equals(type)) return S(s, "name");
        return type;
    }

    /** The user's reading record of a title, created (or touched) on opening it. kind 1 book, 2 comic. */
    private static JsonObject read(State st, long uid, int kind, long did) {
        // An existing record gets t set to now, so records lists it among the newest; a first open
        // adds a row with zid 0.
        for (JsonObject x : list(st.arr("reads")))
            if (L(x, "uid") == uid && I(x, "kind") == kind && L(x, "did") == did) {
                x.addProperty("t", State.now());
                return x;
            }
        return st.add("reads", obj("uid", uid, "kind", kind, "did", did, "zid", 0));
    }

    /**
     * First shelf row matching caller, type and title, or null when the title is not on the shelf.
     */
    private static JsonObject shelf(State st, long uid, String type, long did) {
        for (JsonObject x : list(st.arr("shelf")))
            if (L(x, "uid") == uid && S(x, "type").equals(type) && L(x, "did") == did) return x;
        return null;
    }

    /**
     * Counts shelf rows for a title whose t is at least since; bookMetric passes a week or month
     * start for period counts and 0 for all-time counts.
     */
    private static int shelfCount(State st, String type, long did, long since) {
        int n = 0;
        for (JsonObject x : list(st.arr("shelf"))) if (S(x, "type").equals(type) && L(x, "did") == did && L(x, "t") >= since) n++;
        return n;
    }

    /** A Book row (kind 1 book, 2 comic) with counts and the user's shelf flag. */
    private static JsonObject bookBrief(State st, JsonObject b, int kind, long uid) {
        // Each count is a stored base plus live rows: hits plus hit events, hitsS plus shelf rows,
        // and hitsD plus like events.
        long id = L(b, "id");
        String k = kind == 1 ? "book" : "comic";
        JsonArray ch = A(b, "chapters");
        // zName comes from the last chapter, or is empty when there are no chapters.
        JsonObject last = ch.size() == 0 ? new JsonObject() : ch.get(ch.size() - 1).getAsJsonObject();
        Set<String> tags = new LinkedHashSet<>(State.strList(A(b, "tags")));
        // Caller-added tags apply to books only; the LinkedHashSet drops repeats and keeps stored
        // tags ahead of added ones.
        for (JsonObject x : list(st.arr("bookTagsAdded"))) if (kind == 1 && L(x, "did") == id) tags.add(S(x, "tag"));
        return obj("id", id, "name", S(b, "name"), "pic", S(b, "pic"), "picBanner", S(b, "picBanner"),
                "author", S(b, "author"), "cid", L(b, "cid"), "text", S(b, "text"), "score", S(b, "score"),
                "hits", String.valueOf(L(b, "hits") + st.events(k, id, "hit", 0)),
                "hitsS", String.valueOf(L(b, "hitsS") + shelfCount(st, k, id, 0)),
                "hitsD", String.valueOf(L(b, "hitsD") + st.events(k, id, "like", 0)),
                "fav", uid > 0 && shelf(st, uid, k, id) != null ? 1 : 0, "pay", I(b, "pay"),
                "tags", State.strings(new ArrayList<>(tags)), "state", S(b, "state"), "zName", S(last, "name"),
                "updateTime", State.fmt(L(b, "t")), "chapterNum", ch.size(), "zid", 0);
    }

    /** Chapters with the user's lock: pay -1 needs login, 1 needs VIP, 0 readable. */
    private static List<JsonObject> chapters(State st, JsonObject owner, JsonObject user) {
        // The pay flag depends on the caller, so this list is built again on each request instead
        // of being stored.
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : list(A(owner, "chapters"))) {
            String lock = S(c, "lock");
            // "login" gives -1 with no user, "vip" gives 1 unless State.isVip accepts the user,
            // and any other lock gives 0.
            int pay = lock.equals("login") ? (user == null ? -1 : 0) : lock.equals("vip") ? (State.isVip(user) ? 0 : 1) : 0;
            out.add(obj("id", L(c, "id"), "zid", L(c, "id"), "mid", L(owner, "id"), "name", S(c, "name"),
                    "pic", S(c, "pic"), "pay", pay));
        }
        return out;
    }

    /**
     * did or uid at 0 or below matches every row, so sum(st, "votes", 7, "num", 0, 0) totals all
     * votes on book 7.
     */
    private static long sum(State st, String k, long did, String field, long since, long uid) {
        long n = 0;
        for (JsonObject x : list(st.arr(k)))
            if ((did <= 0 || L(x, "did") == did) && L(x, "t") >= since && (uid <= 0 || L(x, "uid") == uid)) n += L(x, field);
        return n;
    }

    /** {rank (0 = nothing yet), gap to the book ranked just above} of a book among all books. */
    private static long[] bookRank(State st, String k, String field, long did, long since) {
        // A book with nothing yet is unranked: {0, 0}.
        long mine = sum(st, k, did, field, since, 0);
        if (mine == 0) return new long[]{0, 0};
        long rank = 1, above = Long.MAX_VALUE;
        for (JsonObject b : list(st.arr("books"))) {
            long v = sum(st, k, L(b, "id"), field, since, 0);
            // The rank is 1 plus the number of other books with a strictly larger total, so ties
            // share a rank. With totals 50, 30, 30 and 10, each 30 book is rank 2 with gap 20, and
            // the 10 book is rank 4 with gap 20. Only books are scanned.
            if (L(b, "id") != did && v > mine) { rank++; above = Math.min(above, v); }
        }
        return new long[]{rank, rank == 1 ? 0 : above - mine};
    }

    /** A givers' leaderboard (GiftBaseBean): list of {uid, username, name, pic, num}, the book's and my figures. */
    private static JsonObject board(State st, Http.Req r, String k, String field, long did, long since, int size) {
        // Sums the field per giver; LinkedHashMap keeps first-seen order, and the stable sort
        // keeps tied givers in that order.
        Map<Long, Long> per = new LinkedHashMap<>();
        for (JsonObject x : list(st.arr(k)))
            if ((did <= 0 || L(x, "did") == did) && L(x, "t") >= since) per.merge(L(x, "uid"), L(x, field), Long::sum);
        List<Map.Entry<Long, Long>> rows = new ArrayList<>(per.entrySet());
        rows.sort(Map.Entry.<Long, Long>comparingByValue().reversed());
        List<JsonObject> out = new ArrayList<>();
        // myNum is 0 when the caller has given nothing in this window.
        long uid = r.uid(), myRank = 0, myNum = per.getOrDefault(uid, 0L), poor = 0;
        for (int i = 0; i < rows.size(); i++) {
            JsonObject u = st.user(rows.get(i).getKey());
            out.add(obj("uid", rows.get(i).getKey(), "username", State.nick(u), "name", State.nick(u), "pic", st.pic(u),
                    "num", rows.get(i).getValue(), "rank", i + 1));
            if (rows.get(i).getKey() == uid && uid > 0) {
                myRank = i + 1;
                // The caller's gap is measured to the giver ranked just above, and is 0 at rank 1.
                poor = i == 0 ? 0 : rows.get(i - 1).getValue() - myNum;
            }
        }
        // A caller not on the board is measured against the last giver listed: with givers at 100
        // and 40, the gap is 40.
        if (myRank == 0 && !rows.isEmpty()) poor = rows.get(rows.size() - 1).getValue() - myNum;
        JsonObject b = State.page(r, out, size);
        // Without a book, the book rank and gap stay 0, and gift_num falls back to the caller's
        // own total.
        long[] bookRank = did > 0 ? bookRank(st, k, field, did, since) : new long[]{0, 0};
        b.addProperty("gift_num", did > 0 ? sum(st, k, did, field, since, 0) : myNum);
        b.addProperty("gift_rank", bookRank[0]);
        b.addProperty("gift_poor", bookRank[1]);
        b.addProperty("my_gift_num", myNum);
        b.addProperty("my_gift_poor", poor);
        b.addProperty("my_rank", myRank);
        return b;
    }

    /**
     * bookData sorts: {z week, y month, none total} x {shits collect, dhits like, hits popularity}, and
     * {yticket, ticket, ycion, cion} (y month, else total). "" = total popularity.
     */
    private static ToLongFunction<JsonObject> bookMetric(State st, String sort) {
        // Sorts ending in ticket or cion total the votes or rewards rows: "yticket" sums vote nums
        // since the month start, and "cion" sums all cion.
        if (sort.endsWith("ticket") || sort.endsWith("cion")) {
            long since = sort.startsWith("y") ? State.monthStart() : 0;
            String k = sort.endsWith("ticket") ? "votes" : "rewards", f = sort.endsWith("ticket") ? "num" : "cion";
            return b -> sum(st, k, L(b, "id"), f, since, 0);
        }
        // "shits" and "dhits" are tested before the plain "hits" fallback because both also end in
        // "hits".
        String what = sort.endsWith("shits") ? "shits" : sort.endsWith("dhits") ? "dhits" : "hits";
        // The period is whatever precedes that suffix; Math.max keeps substring valid for "",
        // whose suffix is "hits".
        String period = sort.substring(0, Math.max(0, sort.length() - what.length()));
        long since = period.equals("z") ? State.weekStart() : period.equals("y") ? State.monthStart() : 0;
        // Stored base counts are added only for all-time sorts: "zshits" counts only shelf rows
        // since the week start, while "" adds the stored hits to every hit event. An unknown
        // period also counts as all time.
        boolean total = since == 0;
        switch (what) {
            case "shits": return b -> (total ? L(b, "hitsS") : 0) + shelfCount(st, "book", L(b, "id"), since);
            case "dhits": return b -> (total ? L(b, "hitsD") : 0) + st.events("book", L(b, "id"), "like", since);
            default: return b -> (total ? L(b, "hits") : 0) + st.events("book", L(b, "id"), "hit", since);
        }
    }

    /**
     * Each category row reports how many items in itemsKey have its tplid as cid, and repeats
     * tplid as id.
     */
    private static JsonObject types(State st, Http.Req r, String typesKey, String itemsKey) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : list(st.arr(typesKey))) {
            int n = 0;
            for (JsonObject b : list(st.arr(itemsKey))) if (L(b, "cid") == L(t, "tplid")) n++;
            out.add(obj("tplid", L(t, "tplid"), "id", L(t, "tplid"), "name", S(t, "name"), "pic", S(t, "pic"), "num", n));
        }
        return State.page(r, out, 99);
    }

    /**
     * The caller's reading records of one kind, passed through State.newest before each is joined
     * with its title row.
     */
    private static JsonObject records(State st, Http.Req r, int kind) {
        long uid = L(r.need(), "id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject x : list(st.arr("reads"))) if (L(x, "uid") == uid && I(x, "kind") == kind) rows.add(x);
        State.newest(rows);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : rows) {
            JsonObject b = st.find(kind == 1 ? "books" : "comics", "id", L(x, "did"));
            // A record whose title is no longer in the table is skipped rather than failing the
            // page.
            if (b == null) continue;
            out.add(obj("id", L(b, "id"), "name", S(b, "name"), "book_read_type", kind, "book_img", S(b, "pic"),
                    "zid", L(x, "zid"), "addtime", State.fmt(L(x, "t"))));
        }
        return State.page(r, out);
    }
}
