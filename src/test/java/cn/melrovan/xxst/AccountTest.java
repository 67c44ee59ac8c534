/*
 * Drives the account screens end to end by tapping visible texts, against the server that App
 * starts. The flows covered are registration by phone and email, the three login methods with
 * their input checks, password reset, the agreements, the profile, the member centre, makeup
 * sign-in, level-up notices, settings, and help and feedback. Verification codes are read from the
 * server's log through code(). Many tests assert both what the screen shows and the rows the
 * server stored.
 */
package cn.melrovan.xxst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends App {
    private void openLogin() {
        click("我的");
        click("登录 / 注册");
    }

    @Test
    public void registersByPhoneThenByEmail() {
        openLogin();
        click("没有账号，去注册");
        type("手机号", "13812345678");
        type("密码", "secret1");
        click("我已阅读并同意用户协议和隐私政策");
        click("获取验证码");
        // Right after a code is sent, the button shows the countdown and is disabled, so a second
        // request is blocked.
        assertFalse(waitFor("60 秒后重新获取").isEnabled());
        type("验证码", code());
        click("注册并登录");
        waitFor("你好，星友10001");
        // The phone number typed at registration comes back under "mobile" in the user the app
        // saved.
        assertEquals("13812345678", activity.user.optString("mobile"));

        // Replacing the in-memory user is enough for loggedIn to be false, so the login entry
        // appears again; the preference still holds the earlier user.
        activity.user = new JSONObject();
        openLogin();
        click("没有账号，去注册");
        click("邮箱密码");
        type("邮箱", "new@mail.example");
        type("密码", "secret2");
        click("我已阅读并同意用户协议和隐私政策");
        click("获取验证码");
        waitFor("60 秒后重新获取");
        type("验证码", code());
        click("注册并登录");
        // The second new account gets the next number, 10002, in its default nickname.
        waitFor("你好，星友10002");
    }

    @Test
    public void logsInWithEachMethodAfterTheAppsOwnChecks() throws Exception {
        JSONObject user = login();
        activity.user = new JSONObject();
        openLogin();
        type("手机号", "13800000000");
        type("密码", "secret1");
        // The app checks before sending anything, in this order: the agreement box, then the phone
        // format (a number starting with 2 is rejected), then an empty password; each failure is a
        // toast.
        click("登录");
        toast("请先阅读并勾选协议");
        click("我已阅读并同意用户协议和隐私政策");
        type("手机号", "23800000000");
        click("登录");
        toast("请输入正确的手机号");
        type("手机号", "13800000000");
        type("密码", "");
        click("登录");
        toast("请输入密码");
        type("密码", "wrong");
        click("登录");
        // A wrong password does reach the server, and its message is shown in a dialog that must
        // be closed with 确定.
        waitFor("账号或密码错误");
        click("确定");
        type("密码", "secret1");
        click("登录");
        waitFor("你好，小星");

        activity.user = new JSONObject();
        openLogin();
        click("手机验证码");
        type("手机号", "13800000000");
        click("我已阅读并同意用户协议和隐私政策");
        click("获取验证码");
        waitFor("60 秒后重新获取");
        type("验证码", code());
        click("登录");
        waitFor("你好，小星");

        activity.user = new JSONObject();
        openLogin();
        click("邮箱密码");
        type("邮箱", "star@mail.example");
        type("密码", "secret1");
        click("我已阅读并同意用户协议和隐私政策");
        click("登录");
        waitFor("你好，小星");
        // All three login methods sign in to the same stored user.
        assertEquals(user.getString("_id"), activity.uid());
    }

    @Test
    public void forgotPasswordSendsTheLinkToAKnownEmailOnly() throws Exception {
        login();
        activity.user = new JSONObject();
        openLogin();
        click("忘记邮箱密码");
        type("邮箱", "nobody@mail.example");
        click("发送重置邮件");
        waitFor("该邮箱未注册");
        click("确定");
        type("邮箱", "star@mail.example");
        click("发送重置邮件");
        waitFor("邮件已发送");
        // The last log entry must carry the reset link for the registered address.
        assertTrue(server.log.get(server.log.size() - 1).contains("star@mail.example 重置密码链接：https://"));
    }

    @Test
    public void agreementsShowTheirSections() {
        openLogin();
        click("阅读用户协议");
        waitFor("一、账号");
        click("返回");
        click("阅读隐私政策");
        waitFor("四、第三方 SDK");
    }

    @Test
    public void mineAndProfile() throws Exception {
        click("我的");
        waitFor("登录 / 注册");
        // The member entry is absent while logged out.
        assertNull(find("会员与签到"));
        JSONObject user = login();
        click("我的");
        waitFor("小星");
        click("个人资料");
        // A name of a single space fails the 1-30 length check.
        type("昵称", " ");
        click("保存资料");
        toast("昵称请填写 1-30 字");
        type("昵称", "新昵称");
        click("保存资料");
        waitFor("新昵称");
        toast("资料已保存");
        // This reads the same object that login inserted, so it passes only when the server
        // updates that stored row.
        assertEquals("新昵称", user.getString("nickname"));
        activity.onBackPressed();
        // Back re-runs the mine page's builder, so the page is rebuilt with the new nickname.
        waitFor("新昵称");
    }

    @Test
    public void memberCentreSignInCardsRecordsLevelsAndInvite() throws Exception {
        JSONObject user = login();
        // 15 points plus today's reward of 10 gives 25, enough for the 20-point card. The twenty
        // older records push the oldest entry onto the next page.
        user.put("points", 15);
        for (int i = 0; i < 20; i++) server.store.insert("records", new JSONObject().put("userId", user.get("_id")).put("kind", "points").put("typeText", "旧记录").put("amount", 1));
        click("我的");
        click("会员与签到");
        click("立即签到");
        assertFalse(waitFor("今日已签到").isEnabled());
        click("20 积分兑换补签卡");
        click("确认兑换");
        waitFor("连续 1 天 · 累计 1 天\n今日奖励 10 · 补签卡 1 张");
        click("积分明细");
        waitFor("兑换补签卡  -20");
        click("下一页");
        waitFor("旧记录  1");
        activity.onBackPressed();
        click("等级规则");
        waitFor("Lv2 · 白银");
        activity.onBackPressed();
        click("邀请好友");
        click("分享邀请链接");
        // The share goes through a chooser, so the actual text intent is inside EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("邀请你使用星刷题\n" + server.origin() + "/invite?code=XX10001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void calendarMakesUpAMissedDayWithACard() throws Exception {
        LocalDate day = LocalDate.now().minusDays(1);
        // Skips the test when yesterday falls in the previous month, as on the 1st, since the
        // calendar must show yesterday.
        assumeTrue(day.getMonth() == LocalDate.now().getMonth());
        login().put("makeupCards", 1);
        click("我的");
        click("会员与签到");
        click("签到日历 / 补签");
        waitFor(day.toString());
        click("缺签，点击使用补签卡");
        click("确认补签");
        waitFor("已补签");
    }

    @Test
    public void levelUpNoticeOpensAndIsMarkedSeen() throws Exception {
        // Starting at 45 growth, one sign-in is enough here to reach Lv2 and create the notice.
        login().put("growthValue", 45);
        click("我的");
        click("会员与签到");
        click("立即签到");
        waitFor("Lv2  白银");
        activity.onBackPressed();
        click("站内通知");
        click("恭喜升级到 Lv2 白银");
        waitFor("确定");
        assertTrue(server.store.table("notices").values().iterator().next().getBoolean("seen"));
    }

    @Test
    public void settingsThemeMasteryRuleAndLogout() throws Exception {
        JSONObject user = login();
        // Saved progress for this user, so the test can check that logout deletes it.
        activity.prefs.edit().putString("study_" + user.getString("_id"), "{}").commit();
        click("我的");
        click("设置");
        click("深色");
        waitFor("显示模式");
        assertEquals(Ui.color("#141B27"), activity.ui.bg);
        // 101 is outside 1-100 and must be rejected before saving.
        type("连续答对次数（1-100）", "101");
        click("保存掌握规则");
        toast("请输入 1-100");
        click("3 次");
        click("保存掌握规则");
        waitFor("显示模式");
        toast("已保存");
        assertEquals(3, user.getInt("wrongMasterRightCount"));
        click("退出登录");
        // The second tap confirms the logout dialog.
        click("退出登录");
        waitFor("登录 / 注册");
        assertFalse(activity.prefs.contains("user"));
        assertFalse(activity.prefs.contains("study_" + user.getString("_id")));
    }

    @Test
    public void helpFeedbackAndCancellationRequest() throws Exception {
        click("我的");
        click("帮助与反馈");
        waitFor("如何导入题库");
        click("提交意见反馈");
        type("反馈内容（最多 2000 字）", "题目加载慢");
        click("提交");
        waitFor("提交成功");
        // Feedback sent while logged out is stored with an empty userId.
        assertEquals("", server.store.table("feedback").values().iterator().next().getString("userId"));
        click("确定");
        activity.onBackPressed();
        click("申请注销账号");
        // Unlike feedback, a cancellation request requires login.
        toast("请先登录");
        login();
        click("我的");
        click("帮助与反馈");
        click("申请注销账号");
        click("提交");
        toast("请填写联系方式以便核验");
        type("联系方式", "13800000000");
        click("提交");
        waitFor("提交成功");
        assertEquals(2, server.store.table("feedback").size());
    }
}
