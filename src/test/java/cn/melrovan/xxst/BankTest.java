/*
 * Exercises the bank screens by seeding rows straight into the server's store with App's bank and
 * question helpers, then tapping through the UI. The areas covered are paging and case-insensitive
 * search, browsing and collecting public banks, and creating a bank with a new chapter before
 * renaming it. It also covers toggling visibility and deleting, and editing questions, including
 * how option lines are parsed. The last tests cover bank notes, favourites grouped by bank, and
 * the wrong book's notes, tags and mastery. Assertions often read the seeded objects, which the
 * server updates in place.
 */
package cn.melrovan.xxst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankTest extends App {
    /**
     * Set in each test from the user that login creates.
     */
    private String uid;

    private void openBank(String name) throws Exception {
        click("题库");
        click(name);
        // Waits for a bank-detail button so the page has loaded before the test continues.
        waitFor("顺序练习");
    }

    @Test
    public void myBanksListSearchAndLoadMore() throws Exception {
        uid = login().getString("_id");
        // Thirty-one banks in all: Advanced Math shows only after 加载更多, so the first page does not
        // hold all of them.
        for (int i = 1; i <= 30; i++) bank(uid, "Bank " + i, false);
        bank(uid, "Advanced Math", false);
        click("题库");
        waitFor("Bank 30");
        assertNull(find("Advanced Math"));
        click("加载更多");
        waitFor("Advanced Math");
        // Upper-case MATH still matches Advanced Math, and Bank 1 must drop out of the results.
        type("搜索题库名称", "MATH");
        click("搜索");
        waitFor("Advanced Math");
        assertNull(find("Bank 1"));
    }

    @Test
    public void publicBankIsFoundAndCollected() throws Exception {
        // Both banks belong to another id; only the public one may appear when browsing.
        bank(backend.Server.id(), "公开的数列题", true);
        bank(backend.Server.id(), "私有的数列题", false);
        login();
        click("题库");
        click("浏览公共题库");
        type("搜索题库名称", "数列");
        click("搜索");
        waitFor("公开的数列题");
        assertNull(find("私有的数列题"));
        click("公开的数列题");
        click("收录到我的题库");
        waitFor("已收录");
        click("确定");
        click("题库");
        waitFor("公开的数列题");
    }

    @Test
    public void createsABankWithANewChapterThenEditsIt() throws Exception {
        login();
        click("题库");
        click("创建题库");
        // The checks run in order: the name first, then the subject and chapter together.
        click("保存题库");
        toast("请填写题库名称");
        type("题库名称", "我的新题库");
        click("学科：请选择");
        click("数学");
        click("保存题库");
        toast("请选择学科与章节");
        click("在当前学科新增章节");
        type("章节名称", "立体几何");
        click("创建");
        waitFor("章节：立体几何");
        click("保存题库");
        waitFor("我的新题库");
        toast("题库已保存");
        click("我的新题库");
        click("编辑题库信息");
        type("题库名称", "改名后的题库");
        click("保存题库");
        waitFor("改名后的题库");
        // The new chapter is still stored after the rename.
        assertEquals("立体几何", server.store.table("banks").values().iterator().next().getString("chapter"));
    }

    @Test
    public void ownerTogglesPublicAndDeletes() throws Exception {
        JSONObject bank = bank(login().getString("_id"), "数列练习", false);
        openBank("数列练习");
        click("设为公开");
        click("确认");
        waitFor("设为私有");
        // The seeded row itself changes, so visibility is checked on the server side.
        assertTrue(bank.getBoolean("isPublic"));
        click("设为私有");
        click("确认");
        waitFor("设为公开");
        click("删除题库");
        click("确认删除");
        waitFor("暂无匹配题库");
    }

    @Test
    public void managesQuestions() throws Exception {
        bank(login().getString("_id"), "数列练习", false);
        openBank("数列练习");
        click("管理题目");
        click("新增题目");
        type("题干", "1+1=?");
        // The lines "A. 2", "b) 3" and "四" become labels A, B and C: the lower-case b is
        // capitalised and the unlabelled line takes the next letter, as the assertion below
        // checks.
        type("选项（每行一项，如 A. 内容）", "A. 2\nb) 3\n四");
        type("参考答案", "A");
        click("保存题目");
        click("1. 1+1=?");
        JSONObject saved = server.store.table("questions").values().iterator().next();
        assertEquals("[{\"label\":\"A\",\"text\":\"2\"},{\"label\":\"B\",\"text\":\"3\"},{\"label\":\"C\",\"text\":\"四\"}]", saved.get("options").toString());
        type("题干", "2+2=?");
        click("保存题目");
        click("1. 2+2=?");
        click("删除题目");
        click("确认删除");
        waitFor("新增题目");
        // Extra idling lets the delete reply arrive before the store is checked.
        for (int i = 0; i < 20; i++) idle();
        assertTrue(server.store.table("questions").isEmpty());
        assertNull(find("1. 2+2=?"));
    }

    @Test
    public void bankNotesLoadAndSave() throws Exception {
        bank(login().getString("_id"), "数列练习", false);
        openBank("数列练习");
        click("题库笔记");
        ready("保存笔记");
        type("笔记内容", "等差数列求和公式");
        click("保存笔记");
        toast("笔记已保存");
        activity.onBackPressed();
        click("题库笔记");
        waitFor("等差数列求和公式");
    }

    @Test
    public void questionDetailTogglesFavouritesGroupedByBank() throws Exception {
        uid = login().getString("_id");
        JSONObject bank = bank(uid, "数列练习", false);
        JSONObject question = question(bank, "single", "首项为 1 的数列", "A", "A. 对", "B. 错");
        // A favourite's id is the user id and question id joined by "/".
        server.store.insert("favorites", new JSONObject().put("_id", uid + "/" + question.get("_id")).put("userId", uid).put("questionId", question.get("_id")));
        click("我的");
        click("我的收藏");
        click("数列练习");
        waitFor("练习收藏题");
        click("1. 首项为 1 的数列");
        waitFor("B. 错");
        click("收藏 / 取消收藏");
        toast("已取消收藏");
        assertTrue(server.store.table("favorites").isEmpty());
        click("收藏 / 取消收藏");
        toast("已收藏");
        activity.onBackPressed();
        activity.onBackPressed();
        // Two backs return to the favourites list, which counts the question again after it was
        // re-added.
        waitFor("1 道题");
    }

    @Test
    public void wrongBookNoteTagsAndMastery() throws Exception {
        uid = login().getString("_id");
        JSONObject bank = bank(uid, "数列练习", false);
        JSONObject question = question(bank, "fill", "等比数列公比", "2");
        JSONObject wrong = server.store.insert("wrong", new JSONObject().put("userId", uid).put("questionId", question.get("_id")).put("bankId", bank.get("_id")));
        click("错题本");
        click("数列练习");
        waitFor("开始错题练习");
        click("1. 等比数列公比");
        type("错题笔记（最多 120 字）", "记住公式");
        // Splitting accepts both full-width and ASCII commas, trims spaces and drops the empty
        // tail, giving ["数列","等比"].
        type("知识点标签（逗号分隔）", "数列， 等比,");
        click("保存错题笔记");
        toast("已保存");
        assertEquals("[\"数列\",\"等比\"]", wrong.get("knowledgeTags").toString());
        click("标记已掌握");
        click("确认");
        waitFor("暂无待复习错题");
        assertTrue(wrong.getBoolean("mastered"));
        // Marking the question mastered keeps the note that was saved earlier.
        assertFalse(wrong.optString("note").isEmpty());
    }
}
