/*
 * Stand-in backend, account side: sign-up and log-in with codes, profile and settings, member
 * levels, daily sign-in and make-up cards, records, invites, notices and feedback. The SMS and
 * e-mail gateway is a stand-in too: it writes each code and reset link to the server's log.
 */
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    static final int CODE_MINUTES = 10, SIGNIN_REWARD = 10, CARD_COST = 20, AI_CREDITS_PER_LEVEL = 2;
    /** The levels table: name, tierName, growth threshold. */
    static final Object[][] LEVELS = {
        {"Lv1", "青铜", 0}, {"Lv2", "白银", 50}, {"Lv3", "黄金", 200}, {"Lv4", "铂金", 500}, {"Lv5", "钻石", 1200}};

    private final Server server;
    private final Store store;
    /** Sent codes by phone or e-mail: {code, sentAt}. */
    private final Map<String, Object[]> codes = new HashMap<>();

    Accounts(Server server) {
        this.server = server;
        this.store = server.store;
        server.route("POST", "/api/auth/send-sms-code", r -> send(phone(r), "短信"));
        server.route("POST", "/api/auth/send-email-code", r -> send(email(r), "邮件"));
        server.route("POST", "/api/auth/register-by-phone", r -> register("phone", phone(r), r));
        server.route("POST", "/api/auth/register", r -> register("email", email(r), r));
        server.route("POST", "/api/auth/login-by-phone", r -> password(account("phone", phone(r)), r));
        server.route("POST", "/api/auth/login", r -> password(account("email", email(r)), r));
        server.route("POST", "/api/auth/login-by-sms", r -> {
            String phone = phone(r);
            JSONObject user = account("phone", phone);
            check(phone, r);
            return view(user);
        });
        server.route("POST", "/api/auth/forgot-password", r -> {
            JSONObject user = account("email", email(r));
            server.log("邮件 " + user.getString("email") + " 重置密码链接：" + server.origin()
                + "/reset-password?token=" + Server.id());
            return new JSONObject();
        });
        server.route("PUT", "/api/users/{uid}/profile", r -> {
            JSONObject user = user(r.get("uid"));
            String name = r.get("nickname").trim();
            if (name.isEmpty() || name.length() > 30) throw new Server.Failure(400, "昵称请填写 1-30 字");
            return view(user.put("nickname", name).put("mobile", r.get("mobile").trim()));
        });
        server.route("PUT", "/api/users/{uid}/wrong-master-rule", r -> {
            JSONObject user = user(r.get("uid"));
            int count = r.body.optInt("rightCount");
            if (count < 1 || count > 100) throw new Server.Failure(400, "掌握规则请填写 1-100");
            return view(user.put("wrongMasterRightCount", count));
        });
        server.route("GET", "/api/member/overview", r -> overview(user(r.get("userId"))));
        server.route("POST", "/api/signin", r -> {
            JSONObject user = user(r.get("userId"));
            if (signed(user, LocalDate.now()) != null) throw new Server.Failure(400, "今天已签到");
            store.insert("signins", Server.obj("userId", user.getString("_id"), "date", LocalDate.now().toString(), "type", "normal"));
            growth(user, SIGNIN_REWARD, "每日签到");
            points(user, SIGNIN_REWARD, "每日签到", "签到奖励");
            return new JSONObject();
        });
        server.route("GET", "/api/signin/calendar", r -> {
            JSONObject user = user(r.get("userId"));
            YearMonth month = YearMonth.now();
            JSONArray days = new JSONArray();
            for (int day = 1; day <= month.lengthOfMonth(); day++) {
                JSONObject signin = signed(user, month.atDay(day));
                days.put(Server.obj("date", month.atDay(day).toString(), "signed", signin != null,
                    "type", signin == null ? "" : signin.getString("type")));
            }
            return Server.obj("year", month.getYear(), "month", month.getMonthValue(), "days", days);
        });
        server.route("POST", "/api/signin/makeup", r -> {
            JSONObject user = user(r.get("userId"));
            LocalDate date;
            try {
                date = LocalDate.parse(r.get("date"));
            } catch (RuntimeException error) {
                throw new Server.Failure(400, "日期无效");
            }
            long diff = ChronoUnit.DAYS.between(date, LocalDate.now());
            if (diff < 1 || diff > 7 || !YearMonth.from(date).equals(YearMonth.now())) {
                throw new Server.Failure(400, "仅支持本月最近 7 天内缺签");
            }
            if (signed(user, date) != null) throw new Server.Failure(400, "这一天已签到");
            if (user.optInt("makeupCards") < 1) throw new Server.Failure(400, "补签卡不足");
            user.put("makeupCards", user.optInt("makeupCards") - 1);
            return store.insert("signins", Server.obj("userId", user.getString("_id"), "date", date.toString(), "type", "makeup"));
        });
        server.route("POST", "/api/member/makeup-card/redeem", r -> {
            JSONObject user = user(r.get("userId"));
            if (user.optInt("points") < CARD_COST) throw new Server.Failure(400, "积分不足，兑换需要 " + CARD_COST + " 积分");
            points(user, -CARD_COST, "兑换补签卡", "兑换 1 张补签卡");
            return view(user.put("makeupCards", user.optInt("makeupCards") + 1));
        });
        server.route("GET", "/api/member/records", r -> {
            String id = user(r.get("userId")).getString("_id"), kind = r.get("type");
            List<JSONObject> rows = store.find("records", x -> x.optString("userId").equals(id) && x.optString("kind").equals(kind));
            Collections.reverse(rows);
            int page = Math.max(1, parse(r.get("page"), 1)), limit = Math.max(1, parse(r.get("limit"), 20));
            int from = Math.min(rows.size(), (page - 1) * limit);
            return Server.obj("records", Server.list(rows.subList(from, Math.min(rows.size(), from + limit))), "total", rows.size());
        });
        server.route("GET", "/api/member/levels", r -> {
            JSONArray levels = new JSONArray();
            for (Object[] level : LEVELS) levels.put(Server.obj("name", level[0], "tierName", level[1], "threshold", level[2]));
            return Server.obj("aiCreditsPerLevel", AI_CREDITS_PER_LEVEL, "levels", levels);
        });
        server.route("GET", "/api/member/invite", r -> {
            JSONObject user = user(r.get("userId"));
            String code = "XX" + user.getString("uid");
            List<JSONObject> invited = store.find("users", x -> code.equals(x.optString("invitedBy")));
            int rewarded = 0;
            for (JSONObject friend : invited) if (!store.find("signins", x -> x.optString("userId").equals(friend.optString("_id"))).isEmpty()) rewarded++;
            return Server.obj("inviteCode", code, "ruleText", "好友注册并完成首次签到后，你获得 " + SIGNIN_REWARD + " 积分。",
                "invitedCount", invited.size(), "rewardedCount", rewarded, "inviteUrl", server.origin() + "/invite?code=" + code);
        });
        server.route("GET", "/api/member/notices", r -> {
            String id = user(r.get("userId")).getString("_id");
            List<JSONObject> notices = store.find("notices", x -> x.optString("userId").equals(id));
            Collections.reverse(notices);
            return Server.list(notices.subList(0, Math.min(notices.size(), Math.max(0, parse(r.get("limit"), 50)))));
        });
        server.route("POST", "/api/member/notices/{id}/seen", r -> {
            JSONObject notice = store.get("notices", r.get("id"), "通知不存在");
            if (!notice.optString("userId").equals(r.get("userId"))) throw new Server.Failure(404, "通知不存在");
            return notice.put("seen", true);
        });
        server.route("POST", "/api/feedback/submit", r -> {
            String content = r.get("content").trim();
            if (content.isEmpty() || content.length() > 2000) throw new Server.Failure(400, "反馈内容请填写 1-2000 字");
            if (content.contains("注销账号") && (r.get("contact").trim().isEmpty() || r.get("userId").isEmpty())) {
                throw new Server.Failure(400, "注销申请需要登录并填写联系方式");
            }
            return store.insert("feedback", new JSONObject(r.body.toString()).put("createdAt", LocalDateTime.now().toString()));
        });
    }

    static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    private static String phone(Server.Request r) {
        String phone = r.get("phone").trim();
        if (!phone.matches("1\\d{10}")) throw new Server.Failure(400, "请输入正确的手机号");
        return phone;
    }

    private static String email(Server.Request r) {
        String email = r.get("email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Server.Failure(400, "请输入有效的邮箱");
        return email;
    }

    private JSONObject send(String identity, String gateway) {
        Object[] last = codes.get(identity);
        if (last != null && ((LocalDateTime) last[1]).plusSeconds(60).isAfter(LocalDateTime.now())) {
            throw new Server.Failure(429, "验证码发送过于频繁，请 60 秒后再试");
        }
        String code = String.format("%06d", Server.random(1_000_000));
        codes.put(identity, new Object[]{code, LocalDateTime.now()});
        server.log(gateway + " " + identity + " 验证码：" + code);
        return new JSONObject();
    }

    /** The code sent to identity must match and be fresh; it is used up. */
    private void check(String identity, Server.Request r) {
        Object[] sent = codes.get(identity);
        if (sent == null || !sent[0].equals(r.get("verifyCode").trim())
            || ((LocalDateTime) sent[1]).plusMinutes(CODE_MINUTES).isBefore(LocalDateTime.now())) {
            throw new Server.Failure(400, "验证码错误或已过期");
        }
        codes.remove(identity);
    }

    private JSONObject register(String kind, String identity, Server.Request r) throws Exception {
        String secret = r.get("password");
        if (secret.length() < 6) throw new Server.Failure(400, "密码至少 6 位");
        if (!store.find("users", x -> identity.equals(x.optString(kind))).isEmpty()) {
            throw new Server.Failure(409, kind.equals("phone") ? "该手机号已注册" : "该邮箱已注册");
        }
        check(identity, r);
        String uid = String.valueOf(10000 + store.table("users").size() + 1);
        JSONObject user = store.insert("users", Server.obj(kind, identity, "password", secret, "uid", uid,
            "nickname", "星友" + uid, "tierName", LEVELS[0][1], "wrongMasterRightCount", 1,
            "growthValue", 0, "points", 0, "makeupCards", 0, "bonusCredits", 0));
        if (kind.equals("phone")) user.put("mobile", identity);
        return view(user);
    }

    private JSONObject account(String kind, String identity) {
        List<JSONObject> found = store.find("users", x -> identity.equals(x.optString(kind)));
        if (found.isEmpty()) throw new Server.Failure(404, kind.equals("phone") ? "该手机号未注册" : "该邮箱未注册");
        return found.get(0);
    }

    private static JSONObject password(JSONObject user, Server.Request r) throws Exception {
        if (!user.optString("password").equals(r.get("password"))) throw new Server.Failure(401, "账号或密码错误");
        return view(user);
    }

    /** The user as the app sees it: everything but the password. */
    static JSONObject view(JSONObject user) throws Exception {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    JSONObject user(String id) {
        return store.get("users", id, "用户不存在");
    }

    private JSONObject signed(JSONObject user, LocalDate date) {
        List<JSONObject> found = store.find("signins", x -> x.optString("userId").equals(user.optString("_id")) && x.optString("date").equals(date.toString()));
        return found.isEmpty() ? null : found.get(0);
    }

    private static int level(int growth) {
        int level = 0;
        while (level + 1 < LEVELS.length && growth >= (int) LEVELS[level + 1][2]) level++;
        return level;
    }

    private void record(JSONObject user, String kind, int amount, String typeText, String remark) throws Exception {
        store.insert("records", Server.obj("userId", user.getString("_id"), "kind", kind, "amount", amount,
            "typeText", typeText, "remark", remark, "date", LocalDateTime.now().withNano(0).toString().replace('T', ' ')));
    }

    void points(JSONObject user, int amount, String typeText, String remark) throws Exception {
        user.put("points", user.optInt("points") + amount);
        record(user, "points", amount, typeText, remark);
    }

    /** Adds growth; each level reached adds a notice and smart-import credits. */
    void growth(JSONObject user, int amount, String typeText) throws Exception {
        int before = level(user.optInt("growthValue"));
        user.put("growthValue", user.optInt("growthValue") + amount);
        record(user, "growth", amount, typeText, "成长值 +" + amount);
        int after = level(user.optInt("growthValue"));
        for (int level = before + 1; level <= after; level++) {
            user.put("tierName", LEVELS[level][1]).put("bonusCredits", user.optInt("bonusCredits") + AI_CREDITS_PER_LEVEL);
            store.insert("notices", Server.obj("userId", user.getString("_id"), "title", "恭喜升级到 " + LEVELS[level][0] + " " + LEVELS[level][1],
                "content", "你的成长值已达到 " + LEVELS[level][2] + "，获赠 " + AI_CREDITS_PER_LEVEL + " 次智能导题。", "seen", false));
        }
    }

    private JSONObject overview(JSONObject user) throws Exception {
        int growth = user.optInt("growthValue"), level = level(growth);
        boolean max = level == LEVELS.length - 1;
        int from = (int) LEVELS[level][2], to = max ? from : (int) LEVELS[level + 1][2];
        int streak = 0;
        LocalDate day = LocalDate.now();
        if (signed(user, day) == null) day = day.minusDays(1);
        while (signed(user, day) != null) {
            streak++;
            day = day.minusDays(1);
        }
        String id = user.getString("_id");
        JSONObject signin = Server.obj("streak", streak, "totalDays", store.find("signins", x -> x.optString("userId").equals(id)).size(),
            "todayReward", SIGNIN_REWARD, "makeupCards", user.optInt("makeupCards"),
            "signedToday", signed(user, LocalDate.now()) != null, "makeupCardPointsCost", CARD_COST);
        return Server.obj("levelName", LEVELS[level][0], "tierName", LEVELS[level][1], "growthValue", growth,
            "points", user.optInt("points"), "progress", max ? 100.0 : (growth - from) * 100.0 / (to - from),
            "isMax", max, "toNext", max ? 0 : to - growth, "signin", signin);
    }
}
