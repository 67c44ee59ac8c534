package cn.melrovan.xxst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import backend.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in backend and the app from its launcher intent, and works its screens by text. */
abstract class App {
    Server server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = new Server();
        RuntimeEnvironment.getApplication().getSharedPreferences("xxst", 0).edit()
            .putString("origin", server.origin()).commit();
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("cn.melrovan.xxst");
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The showing dialog's views, else the activity's. */
    View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    List<TextView> views(View view, List<TextView> found) {
        if (view instanceof TextView && view.isShown()) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** The view showing text, or its nearest clickable parent when one is. */
    View find(String text) {
        View shown = null;
        for (TextView view : views(root(), new ArrayList<>())) {
            if (!view.getText().toString().equals(text)) continue;
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            if (target.isClickable()) return target;
            if (shown == null) shown = view;
        }
        return shown;
    }

    String texts() {
        StringBuilder all = new StringBuilder();
        for (TextView view : views(root(), new ArrayList<>())) all.append(view.getText()).append('\n');
        return all.toString();
    }

    /** Runs what the main looper has, after a moment for replies to come. */
    void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a reply: idles the main looper until the text shows, up to 10 s. */
    View waitFor(String text) {
        for (int i = 0; i < 500; i++) {
            View view = find(text);
            if (view != null) return view;
            idle();
        }
        fail("not shown: " + text + "\n--- shown:\n" + texts());
        return null;
    }

    /** Waits until the view showing text is there and enabled. */
    View ready(String text) {
        View view = waitFor(text);
        for (int i = 0; i < 500 && !view.isEnabled(); i++, idle()) view = waitFor(text);
        assertTrue(text + " is enabled", view.isEnabled());
        return view;
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    void click(String text) {
        ready(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the input with the hint, once it shows. */
    void type(String hint, String text) {
        for (int i = 0; i < 500; i++, idle()) {
            for (TextView view : views(root(), new ArrayList<>())) {
                if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) {
                    view.setText(text);
                    return;
                }
            }
        }
        fail("no input: " + hint);
    }

    /** Accepts the dialog still showing under one already answered, as a double tap leaves, then waits. */
    void confirmLeftover() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        for (int i = 0; i < 50; i++) idle();
    }

    /** Waits for a toast with the text. */
    void toast(String text) {
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The last code that the stand-in gateway logged. */
    String code() {
        String last = server.log.get(server.log.size() - 1);
        return last.substring(last.length() - 6);
    }

    JSONObject bank(String owner, String name, boolean open) throws Exception {
        return server.store.insert("banks", new JSONObject().put("userId", owner).put("name", name)
            .put("subject", "数学").put("chapter", "数列").put("isPublic", open));
    }

    JSONObject question(JSONObject bank, String type, String content, String answer, String... options) throws Exception {
        return server.store.insert("questions", new JSONObject().put("bankId", bank.get("_id")).put("type", type)
            .put("content", content).put("answer", answer).put("options", new JSONArray(options)).put("explanation", "解析：" + content));
    }

    /** Logs in as a new user made in the store, as registration would. */
    JSONObject login() throws Exception {
        JSONObject user = server.store.insert("users", new JSONObject().put("uid", "10001")
            .put("nickname", "小星").put("tierName", "青铜").put("wrongMasterRightCount", 1)
            .put("phone", "13800000000").put("email", "star@mail.example").put("password", "secret1"));
        activity.saveUser(user);
        activity.tab(0);
        return user;
    }
}
