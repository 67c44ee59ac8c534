/*
 * Builds the account side of the app: login and registration, password reset, agreement text, the
 * personal hub, profile, membership and sign-in, record lists, stats, notices, orders, settings,
 * help and feedback. Each page method calls activity.page with a title and subtitle and then adds
 * widgets to activity.body through the Ui helper. Server-backed pages add their rows inside the
 * activity.fetch callback. Actions call activity.request, passing the button tied to the call, and
 * most success callbacks call the page method again so it is redrawn with fresh data. Pushed pages
 * open through activity.go, while paging and mode switches call the page method directly. The pages
 * share the activity's user JSON, prefs, handler and generation counter.
 */
package cn.melrovan.xxst;

import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the host activity and its Ui helper, so every page reads and
 * writes shared state through them.
 */
final class AccountScreens {
    private final MainActivity activity;
    private final Ui ui;

    AccountScreens(MainActivity activity) {
        this.activity = activity;
        // The activity's ui must already be set when this constructor runs, because ui is read
        // only once, here.
        this.ui = activity.ui;
    }

    /**
     * method selects the form: 0 is phone plus password, 1 is phone plus SMS code, 2 is email plus
     * password. Switching method or mode calls login again to rebuild the form instead of toggling
     * fields.
     */
    void login(int method, boolean register) {
        activity.page(register ? "注册星刷题" : "欢迎回来", "与鸿蒙端使用同一手机号或邮箱，学习记录互通");
        LinearLayout view = activity.body;
        String[] methods = {"手机号密码", "手机验证码", "邮箱密码"};
        for (int i = 0; i < methods.length; i++) {
            // SMS-code login gets no button in register mode, because registration always shows a
            // code field anyway.
            if (i == 1 && register) continue;
            // Copies i into an effectively final local so each button's lambda keeps its own
            // index.
            int next = i;
            ui.button(view, (method == i ? "当前 · " : "") + methods[i], () -> login(next, register));
        }
        EditText account = ui.input(view, method == 2 ? "邮箱" : "手机号", false);
        account.setInputType(method == 2 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
        // password stays null for SMS login, and the later null checks decide whether a password
        // is validated and sent.
        EditText password = method == 1 ? null : ui.input(view, "密码", false);
        if (password != null) password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The code field appears when registering or for SMS login. For example, register with
        // method 2 shows email, password and code together.
        EditText code = register || method == 1 ? ui.input(view, "验证码", false) : null;
        if (code != null) code.setInputType(InputType.TYPE_CLASS_NUMBER);
        CheckBox agree = ui.check(view, "我已阅读并同意用户协议和隐私政策");
        agree.setChecked(false);
        ui.button(view, "阅读用户协议", () -> activity.go(() -> agreement(false)));
        ui.button(view, "阅读隐私政策", () -> activity.go(() -> agreement(true)));
        if (code != null) {
            // Created with an empty action and then given a real listener, so the listener can
            // refer to sendCode itself for the request and the cooldown.
            Button sendCode = ui.button(view, "获取验证码", () -> {});
            sendCode.setOnClickListener(button -> {
                if (!agree.isChecked()) { activity.toast("请先阅读并勾选协议"); return; }
                String identity = account.getText().toString().trim();
                if (!validIdentity(identity, method)) return;
                // The cooldown starts only after the server accepts the send, and it is tagged
                // with the generation current when the reply arrives.
                activity.request("POST", method == 2 ? "/auth/send-email-code" : "/auth/send-sms-code", Json.of(method == 2 ? "email" : "phone", identity), sendCode, data -> { activity.toast("验证码已发送"); cooldown(sendCode, 60, activity.generation); });
            });
        }
        // Uses the same placeholder-then-listener pattern so the request can be tied to submit.
        Button submit = ui.primary(view, register ? "注册并登录" : "登录", () -> {});
        submit.setOnClickListener(button -> {
            if (!agree.isChecked()) { activity.toast("请先阅读并勾选协议"); return; }
            String identity = account.getText().toString().trim();
            if (!validIdentity(identity, method)) return;
            String secret = password == null ? "" : password.getText().toString();
            if (password != null && secret.isEmpty()) { activity.toast("请输入密码"); return; }
            // The six-character minimum applies only to registration; login accepts any non-empty
            // password.
            if (register && secret.length() < 6) { activity.toast("密码至少 6 位"); return; }
            if (code != null && code.getText().toString().trim().isEmpty()) { activity.toast("请输入验证码"); return; }
            String path;
            JSONObject body = Json.of(method == 2 ? "email" : "phone", identity);
            if (password != null) Json.put(body, "password", secret);
            if (code != null) Json.put(body, "verifyCode", code.getText().toString().trim());
            // Endpoint by case: email register goes to /auth/register, phone register to
            // /auth/register-by-phone; login uses /auth/login, /auth/login-by-sms or
            // /auth/login-by-phone for methods 2, 1 and 0.
            if (register) path = method == 2 ? "/auth/register" : "/auth/register-by-phone";
            else path = method == 2 ? "/auth/login" : method == 1 ? "/auth/login-by-sms" : "/auth/login-by-phone";
            activity.request("POST", path, body, submit, data -> {
                JSONObject user = Json.obj(data);
                // Accepts only a 24-hex-character _id. A missing _id reads as an empty string,
                // fails the match, and nothing is saved.
                if (!user.optString("_id").matches("[a-fA-F0-9]{24}")) { activity.message("登录失败", "服务器未返回有效账号"); return; }
                activity.saveUser(user);
                activity.tab(0);
            });
        });
        // Leaving SMS login for registration falls back to method 0, since register mode offers no
        // SMS-code form.
        ui.button(view, register ? "已有账号，去登录" : "没有账号，去注册", () -> login(method == 1 ? 0 : method, !register));
        if (!register) ui.button(view, "忘记邮箱密码", () -> activity.go(this::forgotPassword));
        ui.note(view, "本版暂未接入安卓华为账号 SDK。仅绑定华为账号的用户，请先在原客户端绑定手机或邮箱。");
    }

    /**
     * Emails are checked with the platform's email pattern; phone numbers must be exactly 11
     * digits starting with 1, so "13800000000" passes and "23800000000" fails. On failure it shows
     * the toast itself, so callers only return.
     */
    private boolean validIdentity(String identity, int method) {
        boolean ok = method == 2 ? Patterns.EMAIL_ADDRESS.matcher(identity).matches() : identity.matches("1\\d{10}");
        if (!ok) activity.toast(method == 2 ? "请输入有效的邮箱" : "请输入正确的手机号");
        return ok;
    }

    /**
     * Counts down by rescheduling itself once a second on the activity's handler. Starting from
     * 60, it runs 61 times, and the button stays disabled until the call with 0 restores its text
     * and posts nothing more.
     */
    private void cooldown(Button button, int seconds, int generation) {
        // Stop ticking once the page has been rebuilt.
        if (generation != activity.generation) return;
        button.setEnabled(seconds == 0);
        button.setText(seconds == 0 ? "获取验证码" : seconds + " 秒后重新获取");
        if (seconds > 0) activity.handler.postDelayed(() -> cooldown(button, seconds - 1, generation), 1_000);
    }

    void forgotPassword() {
        activity.page("找回密码", "通过已绑定的邮箱接收重置链接");
        EditText email = ui.input(activity.body, "邮箱", false);
        Button send = ui.primary(activity.body, "发送重置邮件", () -> {});
        send.setOnClickListener(view -> {
            String value = email.getText().toString().trim();
            // Reuses the method-2 check, so only a well-formed email reaches the request.
            if (!validIdentity(value, 2)) return;
            activity.request("POST", "/auth/forgot-password", Json.of("email", value), send, data -> activity.message("邮件已发送", "请前往邮箱查收密码重置链接。"));
        });
    }

    /**
     * Renders sections from the "privacy" or "terms" array in activity.harmony, each with a title
     * and a paragraphs array. If the array is absent, only the header and the back button appear.
     */
    void agreement(boolean privacy) {
        activity.page(privacy ? "隐私政策" : "用户协议", "生效日期：" + activity.harmony.optString("PRIVACY_POLICY_VERSION"));
        ui.button(activity.body, "返回", activity::back);
        JSONArray sections = activity.harmony.optJSONArray(privacy ? "privacy" : "terms");
        if (sections == null) return;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            ui.label(activity.body, section.optString("title"));
            JSONArray paragraphs = section.optJSONArray("paragraphs");
            // Checking paragraphs for null in the loop condition lets a section without paragraphs
            // show just its title.
            for (int j = 0; paragraphs != null && j < paragraphs.length(); j++) ui.note(activity.body, paragraphs.optString(j));
        }
        ui.note(activity.body, "安卓版本说明：当前安装包不包含华为账号或支付 SDK；拍照调用系统相机，文件通过系统选择器按需访问。");
    }

    void mine() {
        activity.page("我的", "账号与学习数据");
        // Logged out, the page offers only the login entry followed by the settings and help
        // cells; the profile panel and member cells are shown only when logged in.
        if (!activity.loggedIn()) ui.primary(activity.body, "登录 / 注册", () -> activity.go(() -> login(0, false)));
        else {
            LinearLayout profile = ui.panel(activity.body);
            profile.addView(ui.title(Json.text(activity.user, "nickname", "nickName")));
            ui.note(profile, "UID " + activity.user.optString("uid") + "  ·  " + Json.text(activity.user, "tierName"));
            ui.button(profile, "个人资料", () -> activity.go(this::profile));
            ui.cell(activity.body, "会员与签到", "等级、积分、补签卡与邀请", () -> activity.go(this::member));
            ui.cell(activity.body, "我的收藏", "按题库整理收藏内容", () -> activity.go(() -> activity.banks.saved(true)));
            ui.cell(activity.body, "学习统计", "答题记录与掌握情况", () -> activity.go(this::stats));
            ui.cell(activity.body, "订单记录", "查询其他端的购买与到账记录", () -> activity.go(() -> orders(1)));
            ui.cell(activity.body, "站内通知", "升级和权益消息", () -> activity.go(this::notices));
        }
        ui.cell(activity.body, "设置", "显示模式与错题掌握规则", () -> activity.go(this::settings));
        ui.cell(activity.body, "帮助与反馈", "使用说明、意见反馈及账号注销申请", () -> activity.go(this::help));
        ui.note(activity.body, "星刷题 Android 3.1.0 (3001000)");
    }

    void profile() {
        // requireLogin gates the page, and returning before activity.page leaves the current page
        // untouched.
        if (!activity.requireLogin()) return;
        activity.page("个人资料", "请勿在昵称中填写敏感信息");
        EditText nickname = ui.input(activity.body, "昵称", false);
        nickname.setText(Json.text(activity.user, "nickname", "nickName"));
        EditText mobile = ui.input(activity.body, "手机号", false);
        mobile.setText(activity.user.optString("mobile"));
        mobile.setInputType(InputType.TYPE_CLASS_PHONE);
        ui.note(activity.body, "邮箱：" + activity.user.optString("email", "未绑定"));
        Button save = ui.primary(activity.body, "保存资料", () -> {});
        save.setOnClickListener(view -> {
            String name = nickname.getText().toString().trim();
            // The nickname is trimmed before the 1–30 character check, so input made only of
            // spaces is rejected.
            if (name.isEmpty() || name.length() > 30) { activity.toast("昵称请填写 1-30 字"); return; }
            activity.request("PUT", "/users/" + activity.uid() + "/profile", Json.of("nickname", name, "mobile", mobile.getText().toString().trim()), save, data -> {
                // The local user copy is changed and persisted only after the server accepts the
                // update, so a failed save leaves the stored profile as it was.
                Json.put(activity.user, "nickname", name); Json.put(activity.user, "mobile", mobile.getText().toString().trim()); activity.saveUser(activity.user); activity.toast("资料已保存");
            });
        });
    }

    void member() {
        if (!activity.requireLogin()) return;
        activity.page("会员中心", "成长值定等级，积分用于兑换；结算以服务器为准");
        LinearLayout view = activity.body;
        // The whole page is built inside the callback; signing in or redeeming a card calls member
        // again to reload the overview.
        activity.fetch("/member/overview?userId=" + activity.uid(), data -> {
            JSONObject overview = Json.obj(data);
            LinearLayout level = ui.panel(view);
            level.addView(ui.title(overview.optString("levelName") + "  " + overview.optString("tierName")));
            ui.note(level, "成长值 " + overview.optInt("growthValue") + "    积分 " + overview.optInt("points"));
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            // The double is truncated, for example 42.9 becomes 42, and shown against the bar's
            // default maximum of 100.
            progress.setProgress((int) overview.optDouble("progress", 0));
            level.addView(progress);
            ui.note(level, overview.optBoolean("isMax") ? "已达到最高等级" : "距离下一等级还需 " + overview.optInt("toNext") + " 成长值");
            JSONObject signin = Json.obj(overview.opt("signin"));
            ui.label(view, "每日签到");
            ui.note(view, "连续 " + signin.optInt("streak") + " 天 · 累计 " + signin.optInt("totalDays") + " 天\n今日奖励 " + signin.optInt("todayReward") + " · 补签卡 " + signin.optInt("makeupCards") + " 张");
            Button check = ui.primary(view, signin.optBoolean("signedToday") ? "今日已签到" : "立即签到", () -> {});
            // When today's sign-in is already recorded, the button is disabled, so no second
            // sign-in request is sent from here.
            check.setEnabled(!signin.optBoolean("signedToday"));
            check.setOnClickListener(button -> activity.request("POST", "/signin", Json.of("userId", activity.uid()), check, ignored -> member()));
            ui.button(view, "签到日历 / 补签", () -> activity.go(this::calendar));
            // The redeem button appears only when the server supplies a cost, and the cost is
            // shown in both the label and the confirm dialog.
            if (signin.has("makeupCardPointsCost")) {
                int cost = signin.optInt("makeupCardPointsCost");
                Button redeemCard = ui.button(view, cost + " 积分兑换补签卡", () -> {});
                redeemCard.setOnClickListener(button -> activity.confirm("兑换补签卡", "消耗 " + cost + " 积分兑换一张补签卡。", "确认兑换", () -> activity.request("POST", "/member/makeup-card/redeem", Json.of("userId", activity.uid()), redeemCard, ignored -> member())));
            } else ui.note(view, "服务器尚未提供兑换价格，安卓端暂不开放积分兑换；已有补签卡可正常使用。");
            ui.cell(view, "成长值明细", "查看获取记录", () -> activity.go(() -> records("growth", 1)));
            ui.cell(view, "积分明细", "查看积分收支", () -> activity.go(() -> records("points", 1)));
            ui.cell(view, "等级规则", "等级与成长值门槛", () -> activity.go(this::levels));
            ui.cell(view, "邀请好友", "邀请码和邀请奖励", () -> activity.go(this::invite));
        });
    }

    void calendar() {
        activity.page("签到日历", "仅支持最近 7 天内缺签；补签卡当月有效");
        LinearLayout view = activity.body;
        // Each day in the returned month becomes one cell; only eligible missed days get a tap
        // action.
        activity.fetch("/signin/calendar?userId=" + activity.uid(), data -> {
            JSONObject root = Json.obj(data);
            ui.label(view, root.optInt("year") + " 年 " + root.optInt("month") + " 月");
            JSONArray days = Json.arr(root.opt("days"));
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.optJSONObject(i);
                String date = day.optString("date");
                boolean signed = day.optBoolean("signed");
                long diff = -1;
                // diff counts days from the given date to today. An unparseable date leaves it at
                // -1, which disables makeup for that day.
                try { diff = ChronoUnit.DAYS.between(LocalDate.parse(date), LocalDate.now()); } catch (Exception ignored) {}
                // Example: if today is the 10th, the 3rd gives diff 7 and qualifies, the 2nd gives
                // 8 and does not, and today gives 0 and does not.
                boolean canMakeup = !signed && diff >= 1 && diff <= 7;
                // Passes null as the action for cells that cannot be made up. A successful makeup
                // calls calendar again to refresh the marks.
                ui.cell(view, date, signed ? ("makeup".equals(day.optString("type")) ? "已补签" : "已签到") : canMakeup ? "缺签，点击使用补签卡" : "未签到", canMakeup ? () -> activity.confirm("补签 " + date, "本次消耗 1 张补签卡。", "确认补签", () -> activity.request("POST", "/signin/makeup", Json.of("userId", activity.uid(), "date", date), null, ignored -> calendar())) : null);
            }
        });
    }

    void records(String type, int page) {
        activity.page(type.equals("growth") ? "成长值明细" : "积分明细", "第 " + page + " 页");
        LinearLayout view = activity.body;
        // Pages hold 20 records, matching the limit sent in the query and the arithmetic used for
        // the next-page button.
        activity.fetch("/member/records?userId=" + activity.uid() + "&type=" + type + "&page=" + page + "&limit=20", data -> {
            JSONObject root = Json.obj(data);
            JSONArray records = Json.arr(root.opt("records"));
            if (records.length() == 0) ui.note(view, "暂无记录");
            for (int i = 0; i < records.length(); i++) {
                JSONObject item = records.optJSONObject(i);
                ui.cell(view, item.optString("typeText") + "  " + item.optInt("amount"), item.optString("date") + "\n" + item.optString("remark"), null);
            }
            if (page > 1) ui.button(view, "上一页", () -> records(type, page - 1));
            // Example with total 45: page 2 covers up to 40 < 45 and shows "next"; page 3 covers
            // up to 60 and does not.
            if (page * 20 < root.optInt("total")) ui.button(view, "下一页", () -> records(type, page + 1));
        });
    }

    void levels() {
        activity.page("等级规则", "等级门槛与权益以服务器配置为准");
        LinearLayout view = activity.body;
        // Read-only page: the note and one cell per level come straight from the server response,
        // with no actions.
        activity.fetch("/member/levels", data -> {
            JSONObject root = Json.obj(data);
            ui.note(view, "每升级一级赠送 " + root.optInt("aiCreditsPerLevel") + " 次智能导题。成长值累计不减，消费积分不降级。");
            JSONArray levels = Json.arr(root.opt("levels"));
            for (int i = 0; i < levels.length(); i++) {
                JSONObject item = levels.optJSONObject(i);
                ui.cell(view, item.optString("name") + " · " + item.optString("tierName"), "成长值门槛 " + item.optInt("threshold"), null);
            }
        });
    }

    void invite() {
        activity.page("邀请好友", "好友注册并完成首次签到后结算奖励");
        LinearLayout view = activity.body;
        activity.fetch("/member/invite?userId=" + activity.uid(), data -> {
            JSONObject invite = Json.obj(data);
            view.addView(ui.title(invite.optString("inviteCode")));
            ui.note(view, invite.optString("ruleText"));
            ui.note(view, "已邀请 " + invite.optInt("invitedCount") + " 人 · 已奖励 " + invite.optInt("rewardedCount") + " 人");
            // Shares a fixed greeting followed by the server-provided inviteUrl through the
            // activity's share method.
            ui.primary(view, "分享邀请链接", () -> activity.share("邀请你使用星刷题\n" + invite.optString("inviteUrl")));
        });
    }

    void stats() {
        if (!activity.requireLogin()) return;
        activity.page("学习统计", "根据云端真实作答记录汇总");
        LinearLayout view = activity.body;
        activity.fetch("/users/" + activity.uid() + "/stats-summary", data -> {
            JSONObject root = Json.obj(data), stats = Json.obj(root.opt("overview"));
            // Each pair maps a key in the overview object to its label; missing keys display "0".
            for (String[] item : new String[][]{{"totalAnswered", "累计答题"}, {"totalCorrect", "答对题数"}, {"accuracy", "正确率（%）"}, {"streakDays", "连续学习（天）"}, {"totalWrongActive", "待复习错题"}, {"totalWrongMastered", "已掌握错题"}, {"bankCount", "题库数"}})
                ui.cell(view, item[1], stats.optString(item[0], "0"), null);
            ui.label(view, "最近学习的题库");
            JSONArray banks = Json.arr(root.opt("bankProgress"));
            for (int i = 0; i < banks.length(); i++) {
                JSONObject bank = banks.optJSONObject(i);
                // Each recent bank row opens that bank's detail page by its bankId.
                ui.cell(view, bank.optInt("totalAnswered") + " 次作答 · 正确率 " + bank.optDouble("accuracy", 0) + "%", bank.optString("lastAnsweredAt"), () -> activity.go(() -> activity.banks.detail(bank.optString("bankId"))));
            }
        });
    }

    void notices() {
        activity.page("站内通知", "最近 50 条消息");
        LinearLayout view = activity.body;
        activity.fetch("/member/notices?userId=" + activity.uid() + "&limit=50", data -> {
            JSONArray notices = Json.arr(data);
            if (notices.length() == 0) ui.note(view, "暂无通知");
            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = notices.optJSONObject(i);
                // Tapping a notice first posts the seen mark, using the id from Json.text over
                // "id" and "_id", and shows the full message only after that request succeeds.
                ui.cell(view, notice.optString("title"), notice.optString("content"), () -> activity.request("POST", "/member/notices/" + Json.text(notice, "id", "_id") + "/seen", Json.of("userId", activity.uid()), null, ignored -> activity.message(notice.optString("title"), notice.optString("content"))));
            }
        });
    }

    void orders(int page) {
        activity.page("订单记录", "最近 12 个月 · 第 " + page + " 页");
        LinearLayout view = activity.body;
        // Unlike the record list, paging here relies on the server's hasMore flag rather than a
        // total count.
        activity.fetch("/xpay/orders/" + activity.uid() + "?months=12&page=" + page, data -> {
            JSONObject root = Json.obj(data);
            JSONArray list = Json.arr(root.opt("list"));
            if (list.length() == 0) ui.note(view, "暂无订单");
            for (int i = 0; i < list.length(); i++) {
                JSONObject order = list.optJSONObject(i);
                ui.cell(view, order.optString("statusText") + " · ¥" + order.optString("amountYuan"), order.optString("createTimeText"), () -> activity.go(() -> orderDetail(Json.text(order, "orderId", "id", "_id"))));
            }
            if (page > 1) ui.button(view, "上一页", () -> orders(page - 1));
            if (root.optBoolean("hasMore")) ui.button(view, "下一页", () -> orders(page + 1));
            ui.note(view, "安卓支付渠道尚未接入，本版不创建待支付订单。已购次数由服务器同步。");
        });
    }

    void orderDetail(String orderId) {
        activity.page("订单详情", "");
        LinearLayout view = activity.body;
        activity.fetch("/xpay/orders/" + activity.uid() + "/" + orderId, data -> {
            JSONObject order = Json.obj(data);
            ui.cell(view, order.optString("statusText"), "¥" + order.optString("amountYuan"), null);
            ui.note(view, "订单号：" + Json.text(order, "outTradeNo", "orderNo", "id"));
            ui.note(view, order.optString("creditStatusText") + "\n" + order.optString("createTimeText"));
            // Sync and cancel both reload this page on success, so the status shown reflects the
            // server's answer.
            ui.button(view, "同步订单状态", () -> activity.request("POST", "/xpay/orders/" + orderId + "/sync", Json.of("userId", activity.uid()), null, ignored -> orderDetail(orderId)));
            // Cancel is offered only when the status is exactly "pending", and it still asks for
            // confirmation first.
            if ("pending".equals(order.optString("status"))) ui.button(view, "取消订单", () -> activity.confirm("取消订单", "仅取消当前尚未支付的订单。", "确认取消", () -> activity.request("POST", "/xpay/orders/" + orderId + "/cancel", Json.of("userId", activity.uid()), null, ignored -> orderDetail(orderId))));
        });
    }

    void settings() {
        activity.page("设置", "显示偏好保存在本机");
        ui.label(activity.body, "显示模式");
        String[] keys = {"light", "warm", "dark"}, names = {"浅色", "暖色护眼", "深色"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // Stores the chosen key under "theme" in prefs and redraws this page.
            ui.button(activity.body, names[i], () -> { activity.prefs.edit().putString("theme", key).apply(); settings(); });
        }
        ui.note(activity.body, "护眼模式使用暖色背景降低视觉刺激；实际屏幕色温由设备决定。");
        if (activity.loggedIn()) {
            ui.label(activity.body, "错题掌握规则");
            EditText count = ui.input(activity.body, "连续答对次数（1-100）", false);
            count.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Shows the stored rule, or 1 when the user object has none.
            count.setText(String.valueOf(activity.user.optInt("wrongMasterRightCount", 1)));
            for (int i = 1; i <= 3; i++) {
                int value = i;
                // The quick buttons only fill the field; nothing is sent until the save button is
                // pressed.
                ui.button(activity.body, i + " 次", () -> count.setText(String.valueOf(value)));
            }
            Button save = ui.primary(activity.body, "保存掌握规则", () -> {});
            save.setOnClickListener(view -> {
                int value;
                // Non-numeric or empty input becomes 0, which the range check then rejects.
                try { value = Integer.parseInt(count.getText().toString()); } catch (Exception ignored) { value = 0; }
                if (value < 1 || value > 100) { activity.toast("请输入 1-100"); return; }
                // A second, effectively final copy is needed because value is assigned in more
                // than one place and so cannot be captured by the lambda.
                int selected = value;
                activity.request("PUT", "/users/" + activity.uid() + "/wrong-master-rule", Json.of("rightCount", value), save, data -> { Json.put(activity.user, "wrongMasterRightCount", selected); activity.saveUser(activity.user); activity.toast("已保存"); });
            });
            // Clears the active study state and removes the study_ key before activity.user is
            // replaced with an empty object, then returns to the first tab.
            ui.button(activity.body, "退出登录", () -> activity.confirm("退出登录", "将清除本机登录状态，云端数据不会删除。", "退出登录", () -> { activity.study.clearActive(); activity.prefs.edit().remove("study_" + activity.uid()).remove("user").apply(); activity.user = new JSONObject(); activity.tab(0); }));
        }
        ui.cell(activity.body, "用户协议", "", () -> activity.go(() -> agreement(false)));
        ui.cell(activity.body, "隐私政策", "", () -> activity.go(() -> agreement(true)));
        ui.note(activity.body, "版本 3.1.0 · 版本码 3001000\n" + activity.harmony.optString("ICP_BEIAN"));
    }

    void help() {
        activity.page("帮助与反馈", "星刷题 Android");
        ui.cell(activity.body, "如何导入题库", "在题库页选择导入，下载模板并填写，选择学科与章节后上传。PDF 或非模板文档可使用智能导题。", null);
        ui.cell(activity.body, "学习数据同步", "请使用原账号登录。未绑定手机或邮箱的华为账号，需要先在原客户端绑定。", null);
        ui.cell(activity.body, "答题与考试", "练习支持顺序、随机与背题。答题草稿保存在本机，交卷后由后端判分并更新错题本。", null);
        ui.button(activity.body, "提交意见反馈", () -> activity.go(() -> feedback(false)));
        // The same feedback form serves account-cancellation requests, switched by the boolean
        // flag.
        ui.button(activity.body, "申请注销账号", () -> activity.go(() -> feedback(true)));
        ui.note(activity.body, "客服邮箱：support@mail.example");
    }

    void feedback(boolean cancellation) {
        // Only cancellation requires login; plain feedback can be sent logged out.
        if (cancellation && !activity.requireLogin()) return;
        activity.page(cancellation ? "申请注销账号" : "意见反馈", cancellation ? "注销影响所有客户端，客服核实身份后处理；申请不等于已注销。" : "请尽量描述复现步骤和问题现象");
        EditText content = ui.input(activity.body, "反馈内容（最多 2000 字）", true);
        // Cancellation pre-fills the content, so the length check passes unless the user clears
        // it.
        if (cancellation) content.setText("申请注销账号。请联系客服核验身份及确认数据删除范围。");
        EditText contact = ui.input(activity.body, "联系方式", false);
        Button submit = ui.primary(activity.body, "提交", () -> {});
        submit.setOnClickListener(view -> {
            String value = content.getText().toString().trim();
            // Content is trimmed before the 1–2000 character check.
            if (value.isEmpty() || value.length() > 2000) { activity.toast("反馈内容请填写 1-2000 字"); return; }
            if (cancellation && contact.getText().toString().trim().isEmpty()) { activity.toast("请填写联系方式以便核验"); return; }
            // Cancellation also insists on a contact value. On success only the content field is
            // cleared, so the contact stays for the next submission.
            activity.request("POST", "/feedback/submit", Json.of("content", value, "contact", contact.getText().toString().trim(), "userId", activity.uid(), "nickname", Json.text(activity.user, "nickname", "nickName"), "source", "android", "type", "other"), submit, data -> { activity.message("提交成功", "感谢反馈，我们会尽快处理。"); content.setText(""); });
        });
    }
}
