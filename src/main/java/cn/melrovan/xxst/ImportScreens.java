/*
 * Builds the import, smart-import progress, promo-code and question-search screens, and keeps the
 * import form's values in fields so they survive each redraw of the page. Each screen method
 * clears and redraws the activity body. captureForm copies the live widgets back into the fields
 * before any redraw, file pick, submit or save. An upload sends the chosen file and form fields to
 * a path picked by mode and extension. A smart upload then polls its task record every two
 * seconds, and a normal upload offers to open the new bank. Callbacks compare the
 * activity.generation captured at request time with its current value and skip page updates once
 * they differ.
 */
package cn.melrovan.xxst;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImportScreens {

    private final MainActivity activity;
    private final Ui ui;

    ImportScreens(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    void importPage(boolean smart) {
        // The smart flag picks between the quota-based smart import and the template import. Both
        // modes share the same form fields further down.
        if (!activity.requireLogin()) {
            return;
        }
        activity.page(smart ? "智能导题" : "导入题库",
                smart ? "使用现有免费、赠送或已购次数解析文档" : "支持模板 Excel、Word、PDF 文档");
        LinearLayout body = activity.body;
        if (smart) {
            LinearLayout notice = ui.panel(body);
            // The quota counts arrive asynchronously and are written into the panel created just
            // above. That keeps them at the top of the page however late the response comes.
            activity.fetch("/xpay/entitlement/" + activity.uid(), response -> {
                JSONObject entitlement = Json.obj(response);
                ui.note(notice, "免费剩余 " + entitlement.optInt("freeRemaining")
                        + " 次 · 赠送 " + entitlement.optInt("bonusCredits")
                        + " 次 · 已购 " + entitlement.optInt("paidCredits") + " 次");
            });
            ui.note(body, "提交一次智能导题会消耗一次额度，解析失败按服务器规则退回。当前安卓版本不支持购买支付。");
            ui.button(body, "查看最近导题任务", () -> activity.go(this::latestTask));
            ui.button(body, "兑换优惠码", () -> activity.go(this::redeem));
        } else {
            ui.button(body, "下载 Excel 模板",
                    () -> activity.browse(activity.origin() + "/api/banks/template"));
            ui.button(body, "下载 Word 模板",
                    () -> activity.browse(activity.origin() + "/api/banks/template-word"));
            ui.button(body, "使用智能导题", () -> {
                // Captured first so that a typed bank name and the public flag carry over into the
                // smart page.
                captureForm();
                activity.go(() -> importPage(true));
            });
        }
        ui.label(body, "导入文件");
        // name stays the empty string until fileSelected or restore sets it, so the check is on
        // selected rather than on name.
        ui.note(body, selected == null ? "尚未选择文件" : name);
        ui.button(body, "选择文件", () -> {
            captureForm();
            // The picker accepts text/plain, but a normal submit rejects any name not ending in
            // xlsx, xls, docx, doc or pdf. A smart submit has no extension check.
            activity.chooseFile(smart ? "ai" : "import",
                    new String[]{
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                            "application/vnd.ms-excel",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "application/msword", "application/pdf", "text/plain"},
                    uri -> fileSelected(uri, smart));
        }).setEnabled(!uploading);
        // The widget is recreated on every redraw, so its text is restored from bankName instead
        // of being kept.
        nameField = ui.input(body, "题库名称", false);
        nameField.setText(bankName);
        activity.banks.taxonomyPicker(body, selection);
        // Smart mode has no public checkbox. published then keeps its last value, and that value
        // is still sent in the upload fields.
        if (smart) {
            publicField = null;
        } else {
            publicField = ui.check(body, "公开题库，允许他人查看与收录");
        }
        if (publicField != null) {
            publicField.setChecked(published);
        }
        // The primary button gets an empty action and the real listener is attached afterwards, so
        // the listener can pass this same button to upload, which disables and relabels it.
        Button submit = ui.primary(body,
                uploading ? "正在上传，请稍候" : (smart ? "使用一次额度并导入" : "开始导入"),
                () -> { });
        submit.setEnabled(!uploading);
        submit.setOnClickListener(v -> {
            captureForm();
            if (selected == null) {
                activity.toast("请先选择文件");
                return;
            }
            if (!activity.banks.validateTaxonomy(selection)) {
                return;
            }
            String lower = name.toLowerCase(Locale.ROOT);
            // For example, "Notes.PDF" lowercases to "notes.pdf" and passes, while "list.txt" is
            // refused here in normal mode but accepted in smart mode.
            if (!smart && !lower.matches(".*\\.(xlsx|xls|docx|doc|pdf)$")) {
                activity.toast("请选择 Excel、Word 或 PDF 文件");
                return;
            }
            // The + binds tighter than the ternary, so the public-bank suffix is only appended to
            // the normal-mode message.
            String message = smart
                    ? "本次会消耗一次智能导题额度。任务在服务器后台执行，请勿重复提交。"
                    : "将使用所选文件创建新题库"
                    + (published ? "，并公开给其他用户。" : "。");
            // A confirmation accepted after the page was left, such as a second dialog from a
            // double tap, starts no upload.
            int generation = activity.generation;
            activity.confirm("确认导入", message, "确认导入", () -> {
                if (generation == activity.generation) upload(smart, submit);
            });
        });
    }

    /**
     * nameField and publicField point at the widgets of the page currently shown and are replaced
     * on each redraw. The fields below are the form values that persist between redraws.
     */
    private EditText nameField;
    private CheckBox publicField;
    private Uri selected;
    private String name = "";
    private String bankName = "";
    /**
     * This same object is handed to the taxonomy picker and the validator, and its subject and
     * chapter are read at upload time.
     */
    private JSONObject selection = Json.of("subject", "", "chapter", "");
    private boolean published;
    /**
     * Set for the whole time a file upload is running. Both upload callbacks clear it.
     */
    private boolean uploading;

    private void captureForm() {
        // The null checks cover calls made before importPage has ever drawn the form, such as
        // save.
        if (nameField != null) {
            bankName = nameField.getText().toString();
        }
        if (publicField != null) {
            published = publicField.isChecked();
        }
    }

    void fileSelected(Uri uri, boolean smart) {
        selected = uri;
        name = activity.fileName(uri);
        // A typed name is never overwritten. Otherwise the last extension is stripped, so
        // "题库.v2.xlsx" becomes "题库.v2".
        if (bankName.isEmpty()) {
            bankName = name.replaceFirst("\\.[^.]+$", "");
        }
        // Redraws so the new file name shows, using the values captured before the picker opened.
        importPage(smart);
    }

    private void upload(boolean smart, Button button) {
        // A second guard, in case the confirmation is accepted again before the first upload
        // finishes.
        if (uploading) {
            return;
        }
        uploading = true;
        button.setEnabled(false);
        button.setText("正在上传，请稍候");
        String lower = name.toLowerCase(Locale.ROOT);
        // Smart mode always uses the AI path. Otherwise "a.PDF" goes to upload-pdf, "a.doc" or
        // "a.docx" goes to upload-word, and anything else, such as "a.xls", goes to /banks/upload.
        String path = smart ? "/xpay/ai-import/upload"
                : lower.endsWith(".pdf") ? "/banks/upload-pdf"
                : lower.endsWith(".docx") || lower.endsWith(".doc")
                ? "/banks/upload-word" : "/banks/upload";
        JSONObject fields = Json.of("userId", activity.uid(), "fileName", name,
                "bankName", bankName, "subject", selection.optString("subject"),
                "chapter", selection.optString("chapter"),
                "isPublic", published);
        // The generation and user are captured before the asynchronous call so the callbacks can
        // tell whether the page or the account changed meanwhile.
        int generation = activity.generation;
        String user = activity.uid();
        activity.api.upload(activity.getContentResolver(), selected, name, "file", path, fields,
                raw -> {
                    // The button is reset before any early return below, so it is never left
                    // disabled.
                    uploading = false;
                    button.setEnabled(true);
                    button.setText(smart ? "使用一次额度并导入" : "开始导入");
                    JSONObject response = Json.obj(raw);
                    // The response is dropped when the signed-in user differs from the one who
                    // started the upload.
                    if (!user.equals(activity.uid())) {
                        return;
                    }
                    if (smart) {
                        String recordId = response.optString("recordId");
                        if (recordId.isEmpty()) {
                            activity.message("任务状态未知", "请查看最近导题任务，不要立即重复提交。");
                            return;
                        }
                        // The record id is stored in preferences under a key that includes the
                        // user id.
                        activity.prefs.edit()
                                .putString("ai_record_" + user, recordId).apply();
                        // Opens the progress page only when the generation is unchanged, and
                        // otherwise just reports that the task was submitted.
                        if (generation == activity.generation) {
                            activity.go(() -> task(recordId));
                        } else {
                            activity.toast("导题任务已提交，可在智能导题页查看进度");
                        }
                        return;
                    }
                    // After a normal import the file has to be chosen again before another submit.
                    // The name and bank name are kept.
                    selected = null;
                    if (generation != activity.generation) {
                        activity.toast("导入完成，可在我的题库查看");
                        return;
                    }
                    JSONArray warnings = Json.arr(response.opt("warnings"));
                    StringBuilder message = new StringBuilder("成功导入 ")
                            .append(response.optInt("questionCount")).append(" 道题目。");
                    if (warnings.length() > 0) {
                        message.append("\n导入预警：");
                        for (int i = 0; i < Math.min(warnings.length(), 10); i++) {
                            message.append("\n").append(warnings.opt(i));
                        }
                    }
                    // bankId is the empty string when the response has no bank object or that
                    // object has no _id.
                    String bankId = Json.obj(response.opt("bank")).optString("_id");
                    activity.confirm("导入完成", message.toString(), "查看题库",
                            () -> activity.go(() -> activity.banks.detail(bankId)));
                },
                error -> {
                    uploading = false;
                    button.setEnabled(true);
                    button.setText(smart ? "使用一次额度并导入" : "开始导入");
                    // The button is reset whatever the generation, but the error dialog only
                    // appears while the same generation is current.
                    if (generation == activity.generation) {
                        activity.message("导入未完成", error +
                                "\n网络中断时请先检查题库或最近导题任务，避免重复导入。");
                    }
                });
    }

    void latestTask() {
        activity.page("最近导题任务", "");
        activity.fetch("/xpay/ai-import/latest?userId=" + activity.uid(), response -> {
            JSONObject record = Json.obj(response);
            // Takes recordId when it is present and non-empty, and falls back to _id otherwise.
            String id = Json.text(record, "recordId", "_id");
            if (id.isEmpty()) {
                ui.note(activity.body, "暂无导题任务");
                return;
            }
            task(id);
        });
    }

    /**
     * Each refresh redraws the page and starts a new poll chain at attempt 0. The old chain's
     * widgets are no longer shown.
     */
    void task(String recordId) {
        activity.page("智能导题进度", "离开页面后服务器仍会继续处理，可稍后查看最近任务");
        LinearLayout body = activity.body;
        TextView status = ui.note(body, "正在查询...");
        Button refresh = ui.button(body, "刷新任务状态", () -> task(recordId));
        poll(recordId, body, status, refresh, activity.generation, 0);
    }

    private void poll(String recordId, LinearLayout body, TextView status, Button refresh,
                      int generation, int attempts) {
        // Ends the chain once the generation has moved on, which also cancels any delayed retry.
        if (generation != activity.generation) {
            return;
        }
        // Refresh is disabled during each request and enabled again only if the generation is
        // still current.
        refresh.setEnabled(false);
        activity.api.request("GET", "/xpay/ai-import/records/" + recordId
                        + "?userId=" + activity.uid(), null,
                raw -> {
                    if (generation != activity.generation) {
                        return;
                    }
                    refresh.setEnabled(true);
                    JSONObject task = Json.obj(raw);
                    String state = task.optString("status");
                    // Only "done" and "failed" end polling. Any other status is treated as still
                    // running.
                    if ("done".equals(state)) {
                        status.setText("导入完成，共 " + task.optInt("resultCount") + " 道题");
                        ui.primary(body, "查看题库", () -> activity.go(
                                () -> activity.banks.detail(task.optString("bankId"))));
                    } else if ("failed".equals(state)) {
                        status.setText(task.optString("errorMsg", "解析失败")
                                + (task.optBoolean("creditRefunded") ? "\n本次消耗次数已退还。" : ""));
                    } else {
                        JSONObject progress = Json.obj(task.opt("aiProgress"));
                        status.setText("服务器解析中 · 已处理 " + progress.optInt("done")
                                + " / " + progress.optInt("total") + " 片\n已识别 "
                                + progress.optInt("questions") + " 道题");
                        // Attempts 0 to 599 each schedule another poll 2000 ms later, which is
                        // about 20 minutes in all. After that the chain stops and adds a note
                        // asking for a manual refresh.
                        if (attempts < 600) {
                            activity.handler.postDelayed(() -> poll(recordId, body, status,
                                    refresh, generation, attempts + 1), 2000L);
                            return;
                        }
                        status.append("\n任务仍在执行，请稍后手动刷新。");
                        return;
                    }
                    // Reached only for done or failed. It marks the record seen and ignores the
                    // response.
                    activity.request("POST",
                            "/xpay/ai-import/records/" + recordId + "/seen",
                            Json.of("userId", activity.uid()), null, ignored -> { });
                },
                error -> {
                    if (generation == activity.generation) {
                        refresh.setEnabled(true);
                        status.setText(error + "\n任务不会因此取消，点击刷新查看最新状态。");
                    }
                });
    }

    void redeem() {
        activity.page("优惠码兑换", "兑换后次数同步到同一账号");
        EditText code = ui.input(activity.body, "优惠码", false);
        Button button = ui.primary(activity.body, "兑换", () -> { });
        button.setOnClickListener(v -> {
            // The code is trimmed, and blank input is rejected before any request is sent.
            String value = code.getText().toString().trim();
            if (value.isEmpty()) {
                activity.toast("请输入优惠码");
                return;
            }
            activity.request("POST", "/xpay/redeem-code",
                    Json.of("userId", activity.uid(), "code", value), button, response ->
                            activity.message("兑换成功", "可在智能导题页查看可用次数。"));
        });
    }

    void search() {
        activity.page("搜题", "拍摄或输入题干，在已有题库中查找");
        EditText input = ui.input(activity.body, "输入题干关键词", true);
        Button text = ui.primary(activity.body, "搜索题目", () -> { });
        // The results column is created now but added last, so matches appear below the buttons
        // and the note.
        LinearLayout results = ui.column();
        text.setOnClickListener(v -> {
            String keyword = input.getText().toString().trim();
            if (keyword.isEmpty()) {
                activity.toast("请输入关键词");
                return;
            }
            // The search asks for at most 30 matches.
            activity.request("POST", "/questions/search",
                    Json.of("keyword", keyword, "userId", activity.uid(), "limit", 30), text,
                    response -> {
                        results.removeAllViews();
                        searchResults(results, Json.obj(response));
                    });
        });
        // The camera opens only after the user accepts the upload notice.
        ui.button(activity.body, "拍照搜题", () -> activity.confirm(
                "上传图片用于识别", "拍摄的图片将在你确认搜题后发送至服务器进行文字识别。",
                "打开相机", activity::takePhoto));
        ui.button(activity.body, "从相册选择", () -> activity.chooseFile("photo",
                new String[]{"image/*"}, this::photoSelected));
        ui.note(activity.body, "不需要相册全量访问权限，仅访问你主动选中的文件。");
        activity.body.addView(results);
    }

    void photoSelected(Uri uri) {
        activity.go(() -> {
            activity.page("图片搜题", "确认后将所选图片上传服务器识别");
            ui.note(activity.body, activity.fileName(uri));
            LinearLayout results = ui.column();
            Button button = ui.primary(activity.body, "上传并识别题目", () -> { });
            button.setOnClickListener(v -> {
                // The button is disabled for the whole upload and re-enabled in both callbacks
                // whatever the generation. Results are drawn only while the same generation is
                // current.
                button.setEnabled(false);
                int generation = activity.generation;
                activity.api.upload(activity.getContentResolver(), uri,
                        activity.fileName(uri), "image", "/questions/photo-search",
                        Json.of("userId", activity.uid()),
                        raw -> {
                            button.setEnabled(true);
                            if (generation == activity.generation) {
                                results.removeAllViews();
                                searchResults(results, Json.obj(raw));
                            }
                        },
                        error -> {
                            button.setEnabled(true);
                            if (generation == activity.generation) {
                                activity.message("识别失败", error);
                            }
                        });
            });
            activity.body.addView(results);
        });
    }

    private void searchResults(LinearLayout container, JSONObject data) {
        // The recognized-text section appears only when the response carries non-empty text, as a
        // photo search would.
        if (!data.optString("recognizedText").isEmpty()) {
            ui.label(container, "识别出的题干");
            ui.note(container, data.optString("recognizedText"));
        }
        JSONArray matches = Json.arr(data.opt("matches"));
        ui.label(container, "匹配结果（" + matches.length() + "）");
        if (matches.length() == 0) {
            ui.note(container, "未找到匹配题目，请调整关键词或拍摄更清晰的图片");
        }
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            // Each row shows content, falling back to snippet, and the bank name with its match
            // percentage.
            ui.cell(container, Json.text(match, "content", "snippet"),
                    match.optString("bankName") + " · 匹配 "
                            + match.optString("scorePercent") + "%",
                    () -> activity.go(() -> activity.banks.questionDetail(
                            match.optString("_id"), false)));
        }
    }

    void save(Bundle out) {
        // Captured first so that typing not yet copied back into the fields is saved as well.
        captureForm();
        // A missing Uri is stored as the empty string, which restore turns back into null.
        out.putString("importUri", selected == null ? "" : selected.toString());
        out.putString("importName", name);
        out.putString("importBankName", bankName);
        out.putString("importTaxonomy", selection.toString());
        out.putBoolean("importPublic", published);
    }

    void restore(Bundle saved) {
        String value = saved.getString("importUri", "");
        selected = value.isEmpty() ? null : Uri.parse(value);
        name = saved.getString("importName", "");
        bankName = saved.getString("importBankName", "");
        // An unreadable taxonomy string falls back to an empty object, not to the default subject
        // and chapter object.
        selection = Json.parse(saved.getString("importTaxonomy", "{}"));
        published = saved.getBoolean("importPublic");
    }
}
