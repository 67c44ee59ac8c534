/*
 * The app's only activity. It owns the shared state the screens read (prefs, user, harmony, the
 * Ui helper and the HTTP client) and the page frame: each page has a header, a scrolling body and
 * the bottom tab bar. Pages are builders: go pushes the current one on a back stack and runs the
 * next, back pops and runs the previous one again, and tab clears the stack.
 */
package cn.melrovan.xxst;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Hosts every screen inside this one activity and keeps the state the screens share. onCreate
 * loads the stored user and the bundled harmony.json, creates the client, the Ui helper and the
 * four screen groups, restores import state after recreation, and opens the home tab. Each screen
 * draws itself through page, which rebuilds the whole view tree, replaces body and increments
 * generation. fetch captures that generation so that replies for a page already left are dropped.
 * Navigation stores Runnable builders: current is on screen and stack holds those to return to.
 * Picker and camera results come back through onActivityResult and are routed to a one-off
 * callback or to the import screens.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that tell onActivityResult whether the result came from the document picker or
     * the camera.
     */
    private static final int PICK = 1, PHOTO = 2;

    SharedPreferences prefs;
    Ui ui;
    LinearLayout body;
    /**
     * Increased by every page call and compared by fetch to tell whether the page that asked is
     * still shown.
     */
    int generation;
    final Handler handler = new Handler(Looper.getMainLooper());
    JSONObject user;
    JSONObject harmony;
    Api api;
    AccountScreens account;
    BankScreens banks;
    ImportScreens imports;
    StudyScreens study;

    /**
     * Going back re-runs a builder, which rebuilds its page from scratch; anything a page kept
     * only in its views is lost.
     */
    private final ArrayDeque<Runnable> stack = new ArrayDeque<>();
    private Runnable current;
    /** Routes a pick even when the activity was recreated while the picker was open. */
    private String pickKind = "";
    /**
     * Set by chooseFile. A recreated activity starts with this field null, so its results are
     * routed by pickKind alone.
     */
    private Consumer<Uri> picked;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("xxst", MODE_PRIVATE);
        // The "{}" default gives an empty user with no "_id", so loggedIn is false on first start.
        user = Json.parse(prefs.getString("user", "{}"));
        try (InputStream input = getAssets().open("harmony.json")) {
            harmony = Json.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException error) {
            harmony = new JSONObject();
        }
        api = new Api(this);
        ui = new Ui(this);
        account = new AccountScreens(this);
        banks = new BankScreens(this);
        imports = new ImportScreens(this);
        study = new StudyScreens(this);
        // Restoring before tab(0) lets the import screens and a pending pick resume; the back
        // stack itself is not saved and starts empty.
        if (saved != null) {
            imports.restore(saved);
            pickKind = saved.getString("pickKind", "");
        }
        tab(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        study.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        study.activate();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        imports.save(out);
        out.putString("pickKind", pickKind);
    }

    @Override
    public void onBackPressed() {
        // System back goes through back so an open study screen can handle leaving itself.
        back();
    }

    /** The server the app talks to; the "origin" preference points it elsewhere. */
    String origin() {
        return prefs.getString("origin", "https://api.example");
    }

    void page(String title, String subtitle) {
        // Increasing before building means any fetch started for the previous page now sees a
        // different generation and its reply is ignored.
        generation++;
        ui.theme();
        LinearLayout root = ui.column();
        root.setBackgroundColor(ui.bg);
        LinearLayout header = ui.column();
        header.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), 0);
        header.addView(ui.title(title));
        if (!subtitle.isEmpty()) ui.note(header, subtitle);
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        body = ui.column();
        body.setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(24));
        scroll.addView(body);
        // A height of 0 with weight 1 makes the scroll area take the space between the header and
        // the tab bar, which keeps the tabs at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout tabs = ui.row();
        tabs.setBackgroundColor(ui.surface);
        String[] names = {"首页", "题库", "搜题", "错题本", "我的"};
        for (int i = 0; i < names.length; i++) {
            int index = i;
            TextView item = ui.text(names[i], 14, ui.brand);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, ui.dp(12), 0, ui.dp(12));
            item.setOnClickListener(view -> tab(index));
            tabs.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        setContentView(root);
    }

    void tab(int index) {
        // The order must match the tab names in page: index 0 is home and 4 is the mine tab; any
        // other index throws.
        Runnable[] tabs = {this::home, () -> banks.list(false, ""), imports::search,
            () -> banks.saved(false), account::mine};
        // Clearing the stack means back from a tab's first page finishes the activity.
        stack.clear();
        current = tabs[index];
        current.run();
    }

    private void home() {
        page("星刷题", loggedIn() ? "你好，" + Json.text(user, "nickname", "nickName") : "");
        // Progress is keyed by user id; when logged out, uid is "" and the key is just "study_".
        if (!prefs.getString("study_" + uid(), "").isEmpty()) {
            ui.primary(body, "继续上次答题", study::resume);
        }
        if (!loggedIn()) ui.primary(body, "登录 / 注册", () -> go(() -> account.login(0, false)));
    }

    void go(Runnable builder) {
        // current is null only before the first tab call, so there is nothing to push then.
        if (current != null) stack.push(current);
        current = builder;
        builder.run();
    }

    void back() {
        if (study.isVisible()) study.leave();
        else backNow();
    }

    void backNow() {
        // With nothing left to return to, back closes the app.
        if (stack.isEmpty()) {
            finish();
            return;
        }
        // The popped builder is not pushed again, so repeated backs walk down the stack one page
        // at a time.
        current = stack.pop();
        current.run();
    }

    String uid() {
        return user.optString("_id");
    }

    boolean loggedIn() {
        return !uid().isEmpty();
    }

    boolean requireLogin() {
        if (loggedIn()) return true;
        toast("请先登录");
        // Opening login with go lets back return to the page that asked for login.
        go(() -> account.login(0, false));
        return false;
    }

    void saveUser(JSONObject value) {
        user = value;
        // The in-memory user is replaced first so callers see it at once, while apply writes the
        // preference asynchronously.
        prefs.edit().putString("user", value.toString()).apply();
    }

    /** Disables button (when given) during the call; an error is shown in a message. */
    void request(String method, String path, JSONObject data, Button button, Consumer<Object> done) {
        // Disabling blocks a second tap from sending the same request twice; both callbacks
        // re-enable the button.
        if (button != null) button.setEnabled(false);
        api.request(method, path, data, value -> {
            if (button != null) button.setEnabled(true);
            done.accept(value);
        }, error -> {
            if (button != null) button.setEnabled(true);
            message("操作失败", error);
        });
    }

    /** A GET for the page being shown: nothing happens once another page replaced it. */
    void fetch(String path, Consumer<Object> done) {
        // body is reassigned by the next page call, so the target is captured now for the error
        // note.
        int shown = generation;
        LinearLayout target = body;
        api.request("GET", path, null, value -> {
            if (shown == generation) done.accept(value);
        }, error -> {
            if (shown == generation) ui.note(target, "加载失败：" + error);
        });
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    void message(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
            .setPositiveButton("确定", null).show();
    }

    void confirm(String title, String text, String actionLabel, Runnable action) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
            .setPositiveButton(actionLabel, (dialog, which) -> action.run())
            .setNegativeButton("取消", null).show();
    }

    Dialog dialog() {
        return new Dialog(this);
    }

    LinearLayout dialogContent(String title) {
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(12));
        content.setBackgroundColor(ui.surface);
        content.addView(ui.title(title));
        return content;
    }

    void displayDialog(Dialog dialog, LinearLayout content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        dialog.setContentView(scroll);
        dialog.show();
    }

    void browse(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            toast("未找到可打开链接的应用");
        }
    }

    void share(String text) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text), "分享"));
    }

    /**
     * Asks the content provider for the display name; a null cursor, an empty result or a query
     * that throws falls back to the last path segment. For example, a file Uri ending in
     * photo-1.jpg yields "photo-1.jpg", and a Uri with no segment yields "".
     */
    String fileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // Not a content Uri with a display name: the last segment names it.
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    void chooseFile(String kind, String[] mimeTypes, Consumer<Uri> callback) {
        pickKind = kind;
        picked = callback;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes), PICK);
    }

    void takePhoto() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PHOTO);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick or capture returns without touching pickKind or picked.
        if (result != RESULT_OK || data == null) return;
        if (request == PHOTO) {
            // Without an output Uri, ACTION_IMAGE_CAPTURE returns only a small bitmap in the
            // "data" extra, which is saved to the cache as a JPEG at quality 95.
            Bitmap photo = data.getParcelableExtra("data");
            if (photo == null) return;
            // A timestamped name keeps successive photos from overwriting each other.
            File file = new File(getCacheDir(), "photo-" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException error) {
                toast("照片保存失败");
                return;
            }
            imports.photoSelected(Uri.fromFile(file));
        } else if (request == PICK && data.getData() != null) {
            Uri uri = data.getData();
            // A live callback takes precedence. Otherwise, "photo" goes to photoSelected, "ai"
            // calls fileSelected with true, and any other kind calls it with false.
            if (picked != null) picked.accept(uri);
            else if (pickKind.equals("photo")) imports.photoSelected(uri);
            else imports.fileSelected(uri, pickKind.equals("ai"));
        }
    }
}
