/*
 * Practice-flow tests. openBank seeds a private bank with a single-choice question (answer B) and
 * a multi-choice question (answer AC), adds judge, fill and essay questions when all is set, and
 * then opens the bank. Because random and mock orders vary, first builds the expected subtitle for
 * whichever question comes first, and submit confirms the hand-in. Drafts are read from
 * activity.prefs under study_ plus the user id.
 */
package cn.melrovan.xxst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import backend.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyTest extends App {
    private JSONObject bank;

    /** Logs in and opens a bank holding one question of each type. */
    private void openBank(boolean all) throws Exception {
        bank = bank(login().getString("_id"), "数列练习", false);
        question(bank, "single", "单选题干", "B", "A. 甲", "B. 乙");
        question(bank, "multi", "多选题干", "AC", "A. 一", "B. 二", "C. 三");
        if (all) {
            question(bank, "judge", "判断题干", "正确");
            question(bank, "fill", "填空题干", "3");
            question(bank, "essay", "问答题干", "略");
        }
        click("题库");
        click("数列练习");
    }

    /** The subtitle of the first question shown, whichever it is. */
    private String first(String mode) {
        waitFor("收藏 / 取消收藏");
        return mode + " · 1 / 2 · " + (find("单选题干") != null ? "单选题" : "多选题");
    }

    private void submit() {
        click("交卷并查看结果");
        click("确认交卷");
    }

    @Test
    public void sequencePracticeThroughSubmitAndResults() throws Exception {
        openBank(true);
        click("顺序练习");
        waitFor("单选题干");
        click("交卷并查看结果");
        toast("请至少作答一道题");
        click("B. 乙");
        waitFor("已选 · B. 乙");
        click("下一题");
        click("A. 一");
        click("C. 三");
        click("下一题");
        click("错误");
        click("下一题");
        type("填写答案（按原题要求填写）", "3");
        // Going back from the fill question shows that the judge choice is still held.
        click("上一题");
        waitFor("已选 · 错误");
        click("答题卡");
        click("5 · 未作答");
        waitFor("问答题干");
        click("交卷并查看结果");
        waitFor("还有 1 道题未作答，交卷后按未答计分。");
        click("确认交卷");
        // Of the five, single, multi and fill are right, judge 错误 against 正确 is wrong, and the
        // essay is unanswered: that gives 3 / 5 and two entries in the wrong book.
        waitFor("3 / 5");
        waitFor("3. 待复习\n判断题干");
        click("查看错题本");
        waitFor("2 道题");
    }

    @Test
    public void randomPractice() throws Exception {
        openBank(false);
        click("随机练习");
        waitFor(first("练习"));
    }

    @Test
    public void readModeShowsAnswersAndEndingDropsTheDraft() throws Exception {
        openBank(false);
        click("背题模式");
        waitFor("参考答案");
        waitFor("解析：单选题干");
        assertTrue(activity.prefs.contains("study_" + activity.uid()));
        click("结束背题");
        waitFor("顺序练习");
        assertFalse(activity.prefs.contains("study_" + activity.uid()));
    }

    @Test
    public void mockExamChecksItsSizeAndShowsTheScore() throws Exception {
        openBank(false);
        // Sizes 0, 250 and empty all fall outside 1-200 and give the same toast.
        for (String size : new String[]{"0", "250", ""}) {
            click("模拟考试");
            type("题目数量（1-200）", size);
            click("开始考试");
            toast("请输入 1-200");
            click("取消");
        }
        click("模拟考试");
        type("题目数量（1-200）", "5");
        click("开始考试");
        // Asking for 5 questions from a two-question bank still shows 1 / 2.
        waitFor(first("模拟考试"));
        // Only the first question is answered correctly and the other is left blank, so the result
        // is 50% and a score of 50.
        for (String option : find("B. 乙") != null ? new String[]{"B. 乙"} : new String[]{"A. 一", "C. 三"}) click(option);
        submit();
        waitFor("正确率 50% · 得分 50");
    }

    @Test
    public void wrongBookAndFavouritePracticeMasterAtTheRule() throws Exception {
        String uid = login().getString("_id");
        bank = bank(uid, "数列练习", false);
        JSONObject single = question(bank, "single", "单选题干", "B", "A. 甲", "B. 乙");
        // Seeds the single question straight into the user's wrong book and favourites.
        server.store.insert("wrong", new JSONObject().put("userId", uid).put("questionId", single.get("_id")).put("bankId", bank.get("_id")));
        server.store.insert("favorites", new JSONObject().put("userId", uid).put("questionId", single.get("_id")));
        click("错题本");
        click("数列练习");
        click("开始错题练习");
        click("B. 乙");
        submit();
        waitFor("1 / 1");
        click("查看错题本");
        // One right answer clears the question from the wrong book under the mastering rule in
        // force; a wrong answer in favourites practice puts it back.
        waitFor("暂无待复习错题");
        click("我的");
        click("我的收藏");
        click("数列练习");
        click("练习收藏题");
        click("A. 甲");
        submit();
        waitFor("0 / 1");
        click("查看错题本");
        waitFor("1 道题");
    }

    @Test
    public void draftIsKeptResumedAndNotOverwrittenUnasked() throws Exception {
        openBank(false);
        click("顺序练习");
        click("B. 乙");
        click("下一题");
        activity.onBackPressed();
        click("保存并返回");
        waitFor("顺序练习");
        click("首页");
        click("继续上次答题");
        waitFor("练习 · 2 / 2 · 多选题");
        click("上一题");
        waitFor("已选 · B. 乙");
        // The saved draft records elapsed seconds.
        assertTrue(Json.parse(activity.prefs.getString("study_" + activity.uid(), "")).has("seconds"));
        activity.onBackPressed();
        click("保存并返回");
        click("题库");
        click("数列练习");
        click("随机练习");
        // With a draft present, random practice asks first; 取消 keeps the draft, whose index is 0
        // because 上一题 was the last move before saving.
        click("取消");
        assertTrue(activity.prefs.getString("study_" + activity.uid(), "").contains("\"index\":0"));
        click("随机练习");
        click("开始并覆盖");
        waitFor(first("练习"));
    }

    @Test
    public void lostSubmitStaysPendingUntilConfirmed() throws Exception {
        openBank(false);
        click("顺序练习");
        click("B. 乙");
        // The replacement server gets the users, banks and questions but not the app's origin, so
        // the submit is lost and must stay pending. Submit stays disabled until the origin pref
        // points at the new server and the loss is confirmed.
        server.stop();
        Server restarted = new Server();
        for (String table : new String[]{"users", "banks", "questions"}) restarted.store.table(table).putAll(server.store.table(table));
        server = restarted;
        submit();
        waitFor("交卷结果待确认");
        click("确定");
        waitFor("上次交卷结果尚未确认。请先到学习统计核对，避免重复提交。");
        assertFalse(find("交卷并查看结果").isEnabled());
        activity.prefs.edit().putString("origin", server.origin()).commit();
        click("确认服务器未收到，恢复交卷");
        click("已核对，继续");
        submit();
        waitFor("1 / 2");
    }

    @Test
    public void aSecondConfirmOfOneSubmitSendsNothing() throws Exception {
        openBank(false);
        click("顺序练习");
        click("B. 乙");
        View button = ready("交卷并查看结果");
        button.performClick();
        // Two clicks on one submit button must send only one submission: the answer count after
        // the leftover prompt equals the count after the first submission.
        button.performClick();
        click("确认交卷");
        waitFor("1 / 2");
        int answers = server.store.table("answers").size();
        confirmLeftover();
        assertEquals(answers, server.store.table("answers").size());
    }

    @Test
    public void httpsImagesShowAndOthersAreRefused() throws Exception {
        bank = bank(login().getString("_id"), "数列练习", false);
        // One image path is served from server.files; the other is a plain http address and is
        // expected to give 题目图片链接不可用.
        question(bank, "single", "看图作答", "A", "A. 甲").put("images", new JSONArray().put("/files/a.png").put("http://127.0.0.1/b.png"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        server.files.put("a.png", png.toByteArray());
        click("题库");
        click("数列练习");
        click("顺序练习");
        waitFor("题目图片链接不可用");
        ArrayList<View> found = new ArrayList<>();
        // The image loads after the screen appears, so this polls for up to 300 idle rounds until
        // the view described as 题目配图 1 has a drawable.
        for (int i = 0; i < 300 && (found.isEmpty() || ((ImageView) found.get(0)).getDrawable() == null); i++) {
            idle();
            found.clear();
            activity.getWindow().getDecorView().findViewsWithText(found, "题目配图 1", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        assertNotNull(((ImageView) found.get(0)).getDrawable());
    }

    @Test
    public void statsSummariseTheAnswers() throws Exception {
        openBank(false);
        click("顺序练习");
        click("B. 乙");
        click("下一题");
        click("B. 二");
        submit();
        waitFor("1 / 2");
        click("我的");
        click("学习统计");
        // B. 二 is wrong for AC, so one of two answers is right, which gives 50.0%; the total is
        // the second child of the parent of the 累计答题 label.
        waitFor("2 次作答 · 正确率 50.0%");
        TextView total = (TextView) ((ViewGroup) find("累计答题").getParent()).getChildAt(1);
        assertEquals("2", total.getText().toString());
    }
}
