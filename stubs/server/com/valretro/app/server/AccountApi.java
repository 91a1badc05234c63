package com.valretro.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.valretro.app.server.State.A;
import static com.valretro.app.server.State.I;
import static com.valretro.app.server.State.L;
import static com.valretro.app.server.State.S;
import static com.valretro.app.server.State.list;
import static com.valretro.app.server.State.obj;

/** Startup and config, accounts, sign-in and invitations, VIP / coins / pay, messages and feedback, uploads. */
final class AccountApi {
    private AccountApi() {}

    private static final long CODE_TTL = 10 * 60_000L;

    static void register(Map<String, StubServer.Api> m, State st) {
        // ---------- startup / config ----------
        m.put("whiteList", r -> {
            JsonObject c = st.cfg();
            List<String> hosts = new ArrayList<>();
            for (JsonObject v : list(st.arr("videos")))
                for (JsonObject src : list(A(v, "play")))
                    if (S(src, "type").equals("app"))
                        for (JsonObject ji : list(A(src, "ji"))) {
                            String h = hostOf(S(ji, "playurl"));
                            if (!h.isEmpty() && !hosts.contains(h)) hosts.add(h);
                        }
            return obj("host", String.join(",", hosts), "error_url", S(c, "error_url"), "parsing_url", S(c, "parsing_url"),
                    "ads_show_url", S(c, "ads_show_url"), "ads_click_url", S(c, "ads_click_url"), "live_url", S(c, "live_url"));
        });
        m.put("init", r -> initBean(st, r));
        m.put("getInitAbout", r -> initBean(st, r));
        m.put("appInit", r -> {
            JsonObject legal = st.cfg().getAsJsonObject("legal");
            String type = r.s("type");
            if (!legal.has(type)) throw new Http.Fail("未知的协议类型");
            String app = r.has("appname") ? r.s("appname") : S(st.cfg(), "app_name");
            return obj("txt", S(legal, type).replace("{app}", app));
        });

        // ---------- accounts ----------
        m.put("getLoginType", r -> obj("regcode", I(st.cfg(), "regcode")));
        m.put("sendPhoneCode", r -> {
            String tel = r.s("tel"), type = r.s("type");
            if (tel.isEmpty()) {
                tel = S(r.need(), "tel");
                if (tel.isEmpty()) throw new Http.Fail("未绑定手机号");
            }
            checkTel(tel);
            JsonObject owner = st.userByTel(tel);
            if (type.isEmpty() && owner != null) throw new Http.Fail("该手机号已注册");
            if (type.equals("tel") && owner == null) throw new Http.Fail("该手机号未注册");
            String code = State.code6();
            st.sms.put(tel, obj("code", code, "type", type, "t", State.now()));
            // In this stub no SMS is sent: the six-digit code is only printed to the server's
            // standard output, so a tester has to read it there instead of on the phone.
            System.out.println("[StubServer] SMS code for " + tel + " (" + (type.isEmpty() ? "reg" : type) + "): " + code);
            r.msg = "发送成功";
            return obj("tel", tel);
        });
        m.put("login", r -> {
            String tel = r.s("tel"), pass = r.s("pass");
            if (tel.isEmpty() || pass.isEmpty()) throw new Http.Fail("手机号/密码不能为空");
            JsonObject u = st.userByTel(tel);
            if (u == null || !pass.equals(S(u, "pass"))) throw new Http.Fail("手机号或密码错误");
            return signIn(st, u, r, "登录成功");
        });
        m.put("loginCodelog", r -> {
            String tel = r.s("tel");
            checkTel(tel);
            checkCode(st, tel, r.s("code"), "log");
            JsonObject u = st.userByTel(tel);
            if (u == null) u = newUser(st, tel, "");
            return signIn(st, u, r, "登录成功");
        });
        m.put("register", r -> {
            String tel = r.s("tel"), pass = r.s("pass");
            if (tel.isEmpty() || pass.isEmpty()) throw new Http.Fail("手机号/密码不能为空");
            checkTel(tel);
            checkPass(pass);
            if (st.userByTel(tel) != null) throw new Http.Fail("该手机号已注册");
            return signIn(st, newUser(st, tel, pass), r, "注册成功");
        });
        m.put("userRegister", r -> {
            String tel = r.s("tel"), pass = r.s("pass");
            checkTel(tel);
            checkPass(pass);
            if (st.userByTel(tel) != null) throw new Http.Fail("该手机号已注册");
            checkCode(st, tel, r.s("code"), "", "reg");
            JsonObject u = newUser(st, tel, pass);
            st.issueToken(u);
            r.msg = "注册成功";
            return obj("token", S(u, "token"));
        });
        m.put("userPass", r -> {
            JsonObject u;
            if (r.has("tel")) {
                u = st.userByTel(r.s("tel"));
                if (u == null) throw new Http.Fail("该手机号未注册");
            } else u = r.need();
            checkPass(r.s("pass"));
            checkCode(st, S(u, "tel"), r.s("code"), "tel");
            u.addProperty("pass", r.s("pass"));
            r.msg = "修改成功";
            return st.userOut(u);
        });
        m.put("userInfo", r -> st.userOut(r.need()));
        m.put("getUserEdit", r -> {
            JsonObject u = r.need();
            String name = r.s("nickname");
            if (name.isEmpty()) throw new Http.Fail("昵称不能为空");
            if (name.length() > 16) throw new Http.Fail("昵称不能超过16个字");
            u.addProperty("nickname", name);
            r.msg = "修改成功";
            List<JsonElement> one = new ArrayList<>();
            one.add(new JsonPrimitive(name));
            return State.page(r, one);
        });
        m.put("getUserSex", r -> {
            JsonObject u = r.need();
            int sex = r.i("sex", 0);
            u.addProperty("sex", sex == 1 || sex == 2 ? sex : 0);
            return st.userOut(u);
        });
        m.put("getUserVerifytel", r -> {
            JsonObject u = r.need();
            if (r.has("pass")) {
                if (!r.s("pass").equals(S(u, "pass"))) throw new Http.Fail("密码错误");
            } else if (r.has("code")) {
                checkCode(st, S(u, "tel"), r.s("code"), "tel");
            } else throw new Http.Fail("请输入验证码或密码");
            String key = State.token();
            u.addProperty("ckey", key);
            return obj("cKey", key);
        });
        m.put("getUserEdittel", r -> {
            JsonObject u = r.need();
            if (!r.has("ckey") || !r.s("ckey").equals(S(u, "ckey"))) throw new Http.Fail("请先验证原手机号");
            String tel = r.s("tel");
            checkTel(tel);
            JsonObject other = st.userByTel(tel);
            if (other != null && other != u) throw new Http.Fail("该手机号已被绑定");
            checkCode(st, tel, r.s("code"), "log");
            u.addProperty("tel", tel);
            u.remove("ckey");
            r.msg = "更换成功";
            return st.userOut(u);
        });
        m.put("getUserCancel", r -> {
            JsonObject u = r.need();
            checkCode(st, S(u, "tel"), r.s("code"), "tel");
            long uid = L(u, "id");
            st.remove("users", u);
            for (String k : new String[]{"favs", "watch", "shelf", "reads", "follows"}) {
                JsonArray a = st.arr(k);
                for (int i = a.size() - 1; i >= 0; i--) {
                    JsonObject o = a.get(i).getAsJsonObject();
                    if (L(o, "uid") == uid || (k.equals("follows") && L(o, "fid") == uid)) a.remove(i);
                }
            }
            r.msg = "注销成功";
            return obj("id", uid);
        });
        m.put("qrcodeInit", r -> {
            JsonObject u = r.need();
            String code = r.ownToken();
            if (code.isEmpty()) throw new Http.Fail("二维码无效");
            JsonObject s = qr(st, code);
            if (s != null && !S(s, "state").equals("scanned")) throw new Http.Fail("二维码已失效");
            if (s == null) s = st.add("qr", obj("code", code));
            s.addProperty("uid", L(u, "id"));
            s.addProperty("state", "scanned");
            return s;
        });
        m.put("qrcodeLog", r -> {
            JsonObject u = r.need();
            JsonObject s = qr(st, r.ownToken());
            if (s == null || L(s, "uid") != L(u, "id") || !S(s, "state").equals("scanned"))
                throw new Http.Fail("二维码已失效");
            s.addProperty("state", "confirmed");
            s.addProperty("login_token", st.issueToken(u)); // the other device now holds a session of u
            r.msg = "登录成功";
            return s;
        });
        m.put("qrcodeDel", r -> {
            JsonObject u = r.need();
            JsonObject s = qr(st, r.ownToken());
            if (s == null || L(s, "uid") != L(u, "id")) throw new Http.Fail("二维码已失效");
            s.addProperty("state", "cancelled");
            return s;
        });
        m.put("userQuandao", r -> {
            JsonObject u = r.need();
            if (S(u, "qd_last").equals(State.today())) throw new Http.Fail("今日已签到");
            int streak = State.streak(u) + 1;
            JsonArray rewards = st.arr("signRewards");
            int reward = rewards.size() == 0 ? 0 : rewards.get((streak - 1) % rewards.size()).getAsInt();
            u.addProperty("qd_streak", streak);
            u.addProperty("qd_total", I(u, "qd_total") + 1);
            u.addProperty("qd_last", State.today());
            u.addProperty("qd_reward", reward);
            u.addProperty("qd_doubled", false);
            u.addProperty("cion", L(u, "cion") + reward);
            r.msg = "签到成功";
            return st.userOut(u);
        });
        m.put("userFanbei", r -> {
            JsonObject u = r.need();
            if (!S(u, "qd_last").equals(State.today())) throw new Http.Fail("今日还未签到");
            if (u.has("qd_doubled") && u.get("qd_doubled").getAsBoolean()) throw new Http.Fail("今日奖励已翻倍");
            u.addProperty("cion", L(u, "cion") + L(u, "qd_reward"));
            u.addProperty("qd_doubled", true);
            return st.userOut(u);
        });
        m.put("getUserShare", r -> {
            JsonObject c = st.cfg();
            Map<Long, int[]> per = new LinkedHashMap<>();
            for (JsonObject inv : list(st.arr("invites")))
                per.computeIfAbsent(L(inv, "fid"), k -> new int[2])[0]++;
            JsonArray others = new JsonArray(), my = new JsonArray();
            for (Map.Entry<Long, int[]> e : per.entrySet()) {
                int nums = e.getValue()[0];
                others.add(obj("uid", e.getKey(), "nickname", State.nick(st.user(e.getKey())), "nums", nums,
                        "vipday", nums * I(c, "invite_vip_days")));
            }
            long uid = r.uid();
            for (JsonObject inv : list(st.arr("invites")))
                if (L(inv, "fid") == uid && uid > 0)
                    my.add(obj("nickname", State.nick(st.user(L(inv, "uid"))), "vipday", I(inv, "vipday"),
                            "addtime", State.fmt(L(inv, "t"))));
            String url = S(c, "shareUrl") + (uid > 0 ? "?uid=" + uid : "");
            return obj("list", others, "my", my, "share_pic", S(c, "share_pic"), "share_rules", S(c, "share_rules"),
                    "share_text", S(c, "shareText") + " " + url, "share_url", url);
        });
        m.put("userInvitatione", r -> {
            JsonObject u = r.need();
            long fid = r.l("fid", 0), aid = r.l("aid", 0);
            if (fid <= 0 && aid <= 0) throw new Http.Fail("参数错误");
            if (L(u, "fid") > 0 || L(u, "aid") > 0) throw new Http.Fail("已绑定过邀请人");
            if (fid == L(u, "id")) throw new Http.Fail("不能邀请自己");
            if (fid > 0) {
                JsonObject inviter = st.user(fid);
                if (inviter == null) throw new Http.Fail("邀请人不存在");
                int days = I(st.cfg(), "invite_vip_days");
                State.addVipDays(inviter, days);
                st.add("invites", obj("fid", fid, "uid", L(u, "id"), "vipday", days));
                u.addProperty("fid", fid);
            }
            if (aid > 0) u.addProperty("aid", aid);
            return obj("fid", fid, "aid", aid);
        });

        // ---------- VIP, coins, pay ----------
        m.put("getPayIndex", r -> {
            JsonObject c = st.cfg();
            JsonArray l = new JsonArray();
            for (JsonObject p : list(st.arr("vipPackages")))
                l.add(obj("id", L(p, "id"), "money", I(p, "money"), "day", I(p, "day"), "name", S(p, "name")));
            JsonObject u = r.user;
            return obj("list", l, "page", 1, "pageJs", 1, "vip", State.isVip(u) ? 1 : 0,
                    "viptime", State.isVip(u) ? State.fmt(L(u, "vip_until")) : "",
                    "cion", u == null ? "0" : String.valueOf(L(u, "cion")), "alipay", I(c, "alipay"), "wxpay", I(c, "wxpay"));
        });
        m.put("getPayCion", r -> {
            JsonObject c = st.cfg();
            int rate = I(c, "rmbtocion");
            JsonArray l = new JsonArray();
            for (JsonObject p : list(st.arr("coinPackages")))
                l.add(obj("id", L(p, "id"), "money", I(p, "money"), "day", 0, "cion", I(p, "money") * rate,
                        "name", (I(p, "money") * rate) + "金币"));
            return obj("list", l, "page", 1, "pageJs", 1, "rmbtocion", rate,
                    "cion", r.user == null ? "0" : String.valueOf(L(r.user, "cion")),
                    "alipay", I(c, "alipay"), "wxpay", I(c, "wxpay"));
        });
        m.put("getPaySend", r -> {
            JsonObject u = r.need();
            String type = r.s("type");
            if (type.equals("card")) {
                if (!r.has("card")) throw new Http.Fail("请输入卡密内容");
                throw new Http.Fail("卡密无效或已被使用");
            }
            String paytype = r.s("paytype");
            if (!(paytype.equals("alipay") || paytype.equals("wxpay")) || I(st.cfg(), paytype) <= 0)
                throw new Http.Fail("请选择支付方式");
            JsonObject order;
            if (type.equals("vip")) {
                JsonObject p = pick(st, "vipPackages", "day", r.l("day", 0));
                order = obj("uid", L(u, "id"), "type", "vip", "day", I(p, "day"), "money", I(p, "money"), "cion", 0,
                        "name", "开通VIP " + I(p, "day") + "天");
            } else if (type.equals("cion")) {
                JsonObject p = pick(st, "coinPackages", "money", r.l("cion", 0));
                int cion = I(p, "money") * I(st.cfg(), "rmbtocion");
                order = obj("uid", L(u, "id"), "type", "cion", "day", 0, "money", I(p, "money"), "cion", cion,
                        "name", "充值" + cion + "金币");
            } else throw new Http.Fail("未知的订单类型");
            order.addProperty("paytype", paytype);
            order.addProperty("status", 0);
            st.add("orders", order);
            // Payment never happens in this stub. The order is stored with status 0, and this file
            // never sets it to 1, so no VIP days or coins are ever credited from it. The pay page
            // built in page() only reports the order as unpaid.
            String url = S(st.cfg(), "pay_page") + "?order=" + L(order, "id");
            order.addProperty("payurl", url);
            r.msg = "订单已创建，请完成支付";
            return obj("id", L(order, "id"), "money", I(order, "money"), "day", I(order, "day"), "payurl", url);
        });
        m.put("getPayLists", r -> {
            long uid = L(r.need(), "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : list(st.arr("orders")))
                if (L(o, "uid") == uid) rows.add(o);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : rows)
                out.add(obj("id", L(o, "id"), "name", S(o, "name"), "addtime", State.fmt(L(o, "t")),
                        "cion", String.valueOf(I(o, "money")), "day", I(o, "day"), "cid", 3,
                        "status", I(o, "status"), "text", I(o, "status") == 1 ? "已支付" : "未支付"));
            return State.page(r, out);
        });
        // Card codes are always refused, so nobody has a redemption to list.
        m.put("getPayCardList", r -> {
            r.need();
            return State.page(r, new ArrayList<JsonObject>());
        });
        m.put("getUserVip", r -> {
            JsonObject u = r.need();
            long spent = L(u, "spent");
            JsonArray l = new JsonArray();
            int level = 0;
            JsonObject next = null;
            for (JsonObject c : list(st.arr("vipClasses"))) {
                l.add(obj("vip", I(c, "vip"), "name", S(c, "name"), "money", I(c, "cion"), "day", 0, "text", S(c, "text")));
                if (spent >= L(c, "cion")) level = Math.max(level, I(c, "vip"));
                else if (next == null) next = c;
            }
            String text = next == null ? "您已是最高等级" : "再消费" + (L(next, "cion") - spent) + "金币可升级到" + S(next, "name");
            return obj("list", l, "page", 1, "pageJs", 1, "vip", level, "cion", String.valueOf(spent), "text", text,
                    "viptime", State.isVip(u) ? State.fmt(L(u, "vip_until")) : "");
        });
        m.put("getExchangeIndex", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject p : list(st.arr("exchangePackages")))
                l.add(obj("id", L(p, "id"), "day", I(p, "day"), "cion", String.valueOf(I(p, "cion")),
                        "name", "VIP " + I(p, "day") + "天"));
            JsonObject b = State.page(r, l, 15);
            b.addProperty("cion", r.user == null ? "0" : String.valueOf(L(r.user, "cion")));
            b.addProperty("vip", State.isVip(r.user) ? 1 : 0);
            return b;
        });
        m.put("getExchangeSend", r -> {
            JsonObject u = r.need();
            long day = r.l("day", 0);
            JsonObject p = null;
            for (JsonObject x : list(st.arr("exchangePackages"))) if (L(x, "day") == day && day > 0) p = x;
            if (p == null) throw new Http.Fail("兑换套餐不存在");
            State.spend(u, L(p, "cion"));
            State.addVipDays(u, day);
            if (day >= 365) u.addProperty("year_vip", 1);
            JsonObject rec = st.add("exchanges", obj("uid", L(u, "id"), "day", day, "cion", L(p, "cion"),
                    "name", "兑换VIP " + day + "天"));
            r.msg = "兑换成功";
            return obj("id", L(rec, "id"), "day", day, "name", S(rec, "name"), "cion", String.valueOf(L(u, "cion")),
                    "addtime", State.fmt(L(rec, "t")));
        });
        m.put("getExchangeLists", r -> {
            long uid = L(r.need(), "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject e : list(st.arr("exchanges"))) if (L(e, "uid") == uid) rows.add(e);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject e : rows)
                out.add(obj("id", L(e, "id"), "name", S(e, "name"), "day", I(e, "day"), "cion", "-" + L(e, "cion"),
                        "addtime", State.fmt(L(e, "t"))));
            return State.page(r, out);
        });

        // ---------- messages, feedback ----------
        m.put("messageIndex", r -> {
            long uid = L(r.need(), "id");
            int tab = r.i("sid", 1);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject msg : list(st.arr("messages")))
                if (I(msg, "tab") == tab && (L(msg, "uid") == uid || L(msg, "uid") == 0) && !hidden(msg, uid)) rows.add(msg);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject msg : rows) {
                JsonObject from = st.user(L(msg, "from"));
                out.add(obj("id", String.valueOf(L(msg, "id")), "sid", I(msg, "sid"), "title", S(msg, "title"),
                        "text", S(msg, "text"), "nickname", L(msg, "from") > 0 ? State.nick(from) : S(st.cfg(), "app_name"),
                        "pic", L(msg, "from") > 0 ? st.pic(from) : S(st.cfg(), "default_avatar"),
                        "addtime", State.fmt(L(msg, "t")),
                        "data", obj("id", L(msg, "did"), "name", S(msg, "name"))));
            }
            return State.page(r, out);
        });
        m.put("messageDel", r -> {
            long uid = L(r.need(), "id");
            JsonObject msg = st.find("messages", "id", r.id("id"));
            if (msg == null || hidden(msg, uid) || (L(msg, "uid") != uid && L(msg, "uid") != 0))
                throw new Http.Fail("消息不存在");
            if (L(msg, "uid") == uid) st.remove("messages", msg);
            else {
                if (!msg.has("hidden")) msg.add("hidden", new JsonArray());
                msg.getAsJsonArray("hidden").add(uid);
            }
            return obj("id", L(msg, "id"));
        });
        m.put("getFeedbackType", r -> State.page(r, list(st.arr("feedbackTypes")), 99));
        m.put("addFeedback", r -> {
            JsonObject u = r.need();
            String text = r.s("text");
            if (text.isEmpty()) throw new Http.Fail("信息不完善！");
            if (text.length() > 200) throw new Http.Fail("内容不能超过200字");
            JsonArray pics = new JsonArray();
            for (String p : r.s("pics").split(",")) if (!p.trim().isEmpty()) pics.add(p.trim());
            JsonObject f = st.add("feedback", obj("uid", L(u, "id"), "text", text, "pics", pics, "phone", r.s("phone"),
                    "type", r.s("type"), "reply_text", "", "reply_t", 0));
            r.msg = "提交反馈成功";
            return feedbackOut(st, f);
        });
        m.put("selectFeedback", r -> {
            long uid = L(r.need(), "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : list(st.arr("feedback"))) if (L(f, "uid") == uid) rows.add(f);
            State.newest(rows);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : rows) out.add(feedbackOut(st, f));
            return State.page(r, out);
        });
        m.put("feedbackShow", r -> {
            long uid = L(r.need(), "id");
            JsonObject f = st.find("feedback", "id", r.id("id"));
            if (f == null || L(f, "uid") != uid) throw new Http.Fail("反馈不存在");
            return feedbackOut(st, f);
        });
    }

    // ---------- helpers ----------

    private static JsonObject initBean(State st, Http.Req r) {
        JsonObject c = st.cfg();
        JsonObject up = c.getAsJsonObject("update");
        String have = r.has("version") ? r.s("version") : r.s("versionName");
        int isUpdate = !have.isEmpty() && compareVersions(have, S(up, "version")) < 0 ? 1 : 0;
        JsonArray sources = new JsonArray();
        for (JsonObject s : list(A(c, "sources"))) sources.add(obj("type", S(s, "type"), "name", S(s, "name")));
        return obj("contactEmail", S(c, "contactEmail"), "qq", S(c, "qq"), "site", S(c, "site"), "source", sources,
                "shareText", S(c, "shareText"), "shareUrl", S(c, "shareUrl"), "agreement_url", S(c, "agreement_url"),
                "privacy_url", S(c, "privacy_url"), "jxtoken", S(c, "jxtoken"), "statsAppKey", S(c, "statsAppKey"),
                "updateBean", obj("isUpdate", isUpdate, "force", isUpdate == 1 ? I(up, "force") : 0,
                        "version", S(up, "version"), "text", S(up, "text"), "url", S(up, "url")),
                "adsList", obj("banner", c.getAsJsonObject("banner_ad").deepCopy()));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    static String hostOf(String url) {
        int a = url.indexOf("//");
        if (a < 0) return "";
        int b = url.indexOf('/', a + 2);
        return b < 0 ? url.substring(a + 2) : url.substring(a + 2, b);
    }

    private static void checkTel(String tel) {
        if (tel.isEmpty()) throw new Http.Fail("手机号不能为空");
        if (!tel.matches("1\\d{10}")) throw new Http.Fail("手机号格式不对");
    }

    private static void checkPass(String pass) {
        if (pass.isEmpty()) throw new Http.Fail("密码不能为空");
        if (pass.length() < 6) throw new Http.Fail("密码不能少于6位");
    }

    /** Checks the last code sent to tel for one of the purposes; a code is good once and for ten minutes. */
    private static void checkCode(State st, String tel, String code, String... purposes) {
        if (code.isEmpty()) throw new Http.Fail("请输入验证码");
        JsonObject c = st.sms.get(tel);
        boolean purposeOk = false;
        if (c != null) for (String p : purposes) if (S(c, "type").equals(p)) purposeOk = true;
        if (c == null || !purposeOk || !S(c, "code").equals(code)) throw new Http.Fail("验证码错误");
        if (State.now() - L(c, "t") > CODE_TTL) throw new Http.Fail("验证码已过期");
        st.sms.remove(tel);
    }

    private static JsonObject newUser(State st, String tel, String pass) {
        JsonObject c = st.cfg();
        JsonObject u = obj("id", st.nextId(), "tel", tel, "pass", pass, "nickname", "用户" + tel.substring(tel.length() - 4),
                "pic", S(c, "default_avatar"), "sex", 0, "cion", L(c, "new_user_cion"), "ticket", L(c, "new_user_ticket"),
                "token", "", "vip_until", 0, "year_vip", 0, "t", State.now());
        st.arr("users").add(u);
        return u;
    }

    private static JsonObject signIn(State st, JsonObject u, Http.Req r, String msg) {
        st.reqToken = st.issueToken(u);
        st.reqUser = u;
        u.addProperty("last_login", State.now());
        r.user = u;
        r.msg = msg;
        return st.userOut(u);
    }

    private static JsonObject qr(State st, String code) {
        for (JsonObject s : list(st.arr("qr"))) if (S(s, "code").equals(code)) return s;
        return null;
    }

    private static JsonObject pick(State st, String k, String key, long value) {
        for (JsonObject p : list(st.arr(k))) if (L(p, key) == value && value > 0) return p;
        throw new Http.Fail("请选择套餐");
    }

    private static boolean hidden(JsonObject msg, long uid) {
        for (JsonElement e : A(msg, "hidden")) if (e.getAsLong() == uid) return true;
        return false;
    }

    private static JsonObject feedbackOut(State st, JsonObject f) {
        String name = S(f, "type");
        for (JsonObject t : list(st.arr("feedbackTypes"))) if (S(t, "id").equals(name)) name = S(t, "name");
        if (name.isEmpty()) name = S(f, "text").length() > 12 ? S(f, "text").substring(0, 12) + "…" : S(f, "text");
        long replyT = L(f, "reply_t");
        if (replyT == 0 && !S(f, "reply_text").isEmpty()) replyT = L(f, "t") + 3_600_000L;
        return obj("id", L(f, "id"), "name", name, "text", S(f, "text"), "pics", A(f, "pics"),
                "addtime", State.fmt(L(f, "t")), "reply_text", S(f, "reply_text"), "reply_time", replyT / 1000);
    }

    // ---------- raw uploads and web pages ----------

    /** feedback/uppic and user/uppic: store the file, answer data = encrypted {"pic_path": url}. */
    static JsonElement upload(State st, Http.Req r) {
        if (!r.folder.equals("feedback") && !r.folder.equals("user")) throw new Http.Fail("unknown upload " + r.folder);
        JsonObject u = r.folder.equals("user") ? r.need() : r.user;
        if (r.files.isEmpty()) throw new Http.Fail("没有上传文件");
        Http.Part f = r.files.get(0);
        long id = st.nextId();
        String url = S(st.cfg(), "pic_base") + "/up/" + id + ".png";
        st.add("uploads", obj("id", id, "uid", u == null ? 0 : L(u, "id"), "folder", r.folder, "field", f.field,
                "name", f.filename, "size", f.bytes.length, "type", f.contentType, "url", url));
        st.pictures.add(State.pathOf(url));
        if (r.folder.equals("user")) u.addProperty("pic", url);
        r.msg = "上传成功";
        return new JsonPrimitive(Http.encrypt(obj("pic_path", url).toString()));
    }

    /** The few web pages the app opens: legal texts, the user's pay page, an order's pay page (never paid here). */
    static String page(State st, String path, Http.Req r) {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
        JsonObject legal = st.cfg().getAsJsonObject("legal");
        String body;
        if (path.startsWith("/page/") && legal.has(name)) {
            body = S(legal, name).replace("{app}", S(st.cfg(), "app_name"));
        } else if (path.equals("/pay/order.html")) {
            JsonObject o = st.find("orders", "id", r.l("order", 0));
            if (o == null) return null;
            body = "<h3>订单 #" + L(o, "id") + "</h3><p>" + S(o, "name") + "，金额 " + I(o, "money") + " 元</p><p>状态："
                    + (I(o, "status") == 1 ? "已支付" : "未支付（本地服务不收款）") + "</p>";
        } else if (path.equals("/pay/user.html")) {
            JsonObject u = st.user(r.l("uid", 0));
            StringBuilder b = new StringBuilder("<h3>" + ("cion".equals(r.s("type")) ? "充值金币" : "开通VIP") + "</h3><ul>");
            String k = "cion".equals(r.s("type")) ? "coinPackages" : "vipPackages";
            for (JsonObject p : list(st.arr(k)))
                b.append("<li>").append(I(p, "money")).append(" 元").append(I(p, "day") > 0 ? " / " + I(p, "day") + " 天" : "")
                        .append("</li>");
            b.append("</ul><p>").append(u == null ? "未登录" : State.nick(u)).append("：支付暂不可用</p>");
            body = b.toString();
        } else return null;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>" + body
                + "</body></html>";
    }
}
