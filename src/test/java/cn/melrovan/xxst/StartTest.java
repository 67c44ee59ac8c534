/*
 * Checks that a fresh start shows 星刷题 and the login entry on 首页, and that each bottom tab reaches
 * its screen, with 错题本 asking the user to log in first.
 */
package cn.melrovan.xxst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends App {
    @Test
    public void startsOnHomeAndEachTabOpensItsScreen() {
        assertNotNull(waitFor("星刷题"));
        assertEquals("星刷题", activity.getString(R.string.app_name));
        assertNotNull(find("登录 / 注册"));
        click("题库");
        waitFor("我的题库");
        click("搜题");
        waitFor("搜索题目");
        click("错题本");
        waitFor("登录后查看");
        click("我的");
        waitFor("账号与学习数据");
        click("首页");
        waitFor("登录 / 注册");
    }
}
