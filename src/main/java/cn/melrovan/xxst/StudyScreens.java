/*
 * Runs one question-answering session at a time: it fetches practice, exam or read-through
 * questions from the server, keeps the session as a JSON draft in SharedPreferences under a
 * per-user key, renders one question per screen, submits the answers and lists the graded results.
 * Control runs start → begin → render. Every answer change or move goes through setAnswer or move,
 * which call persist, and most then call render again. The session object, the active-time clock
 * and the submitting flag are shared by all methods. Call pause before leaving the screen so
 * elapsed time is saved, and activate on return so the clock restarts. A submit marks the draft
 * "pending" before sending, so a lost response can be checked before it is ever resent.
 */
package cn.melrovan.xxst;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudyScreens {
    private final MainActivity activity;
    private final Ui ui;
    /**
     * Holds questions, a parallel answers array, index, mode, title, status ("draft", "pending" or
     * "submitted"), owner and seconds; null when no session is loaded.
     */
    private JSONObject session;
    /**
     * elapsedRealtime in milliseconds when the current active stretch began; 0 means the clock is
     * paused and seconds() adds nothing.
     */
    private long activeSince;
    private long recordedSeconds;
    /**
     * True from the confirmed submit until the server replies; while set, answer edits, moves and
     * a second submit are ignored or disabled.
     */
    private boolean submitting;
    private boolean visible;
    /**
     * The activity generation captured by the last render; once navigation changes
     * activity.generation, isVisible turns false even if visible was never reset.
     */
    private int screenGeneration;

    StudyScreens(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    boolean isVisible() {
        return visible && screenGeneration == activity.generation;
    }

    /**
     * Any code not listed, including "single", falls through to the single-choice label.
     */
    static String typeName(String value) {
        switch (value) {
            case "multi":
                return "多选题";
            case "judge":
                return "判断题";
            case "fill":
                return "填空题";
            case "essay":
                return "问答题";
            case "optional":
                return "任选题";
            default:
                return "单选题";
        }
    }

    /**
     * Read mode is sent to the server as "sequence" but stays "read" locally. An exam reply is an
     * object holding "questions", while a practice reply is the question array itself.
     */
    void start(String bank, String name, String mode, int count) {
        if (!activity.requireLogin()) return;
        String path = mode.equals("exam") ? "/exam/start" : "/practice/start";
        activity.request("POST", path, Json.of("userId", activity.uid(), "bankId", bank, "mode", mode.equals("read") ? "sequence" : mode, "questionCount", count), null, value -> {
            JSONArray questions = mode.equals("exam") ? Json.arr(Json.obj(value).opt("questions")) : Json.arr(value);
            begin(bank, name, mode, questions);
        });
    }

    /**
     * An empty question list shows a message and creates no session. If a saved draft exists,
     * startNew runs only when the user confirms overwriting it, so cancelling keeps the old draft.
     */
    void begin(String bank, String name, String mode, JSONArray questions) {
        if (!activity.requireLogin()) return;
        if (questions.length() == 0) {
            activity.message("暂无题目", "请先向题库添加题目。");
            return;
        }
        Runnable startNew = () -> {
            session = QuestionData.session(activity.uid(), bank, name, mode, questions);
            // The clock and the submitting flag are reset before persist, so the new draft is
            // saved with seconds 0 and can be edited.
            recordedSeconds = 0;
            activeSince = SystemClock.elapsedRealtime();
            submitting = false;
            persist();
            activity.go(this::render);
        };
        String draftKey = "study_" + activity.uid();
        if (!activity.prefs.getString(draftKey, "").isEmpty()) {
            activity.confirm("开始新的练习", "本机还有未完成的答题草稿。继续将覆盖旧草稿；取消后可从首页恢复。", "开始并覆盖", startNew);
            return;
        }
        startNew.run();
    }

    void resume() {
        // A missing draft parses from "{}", which canResume is expected to reject, and the draft
        // must also belong to the current uid.
        session = Json.parse(activity.prefs.getString("study_" + activity.uid(), "{}"));
        if (!QuestionData.canResume(session, activity.uid())) {
            activity.message("无法恢复", "未找到当前账号的答题草稿。");
            return;
        }
        // Time already spent is restored from the saved seconds and a new active stretch starts
        // now; status is left as stored, so a pending draft shows its verification notice in
        // render.
        recordedSeconds = session.optLong("seconds", 0);
        activeSince = SystemClock.elapsedRealtime();
        submitting = false;
        activity.go(this::render);
    }

    /**
     * Rebuilds the whole body for the current question; with no session, or one already submitted,
     * it switches to tab 1 instead.
     */
    void render() {
        if (session == null) {
            activity.tab(1);
            return;
        }
        if ("submitted".equals(session.optString("status"))) {
            activity.tab(1);
            return;
        }
        visible = true;
        JSONArray questions = Json.arr(session.opt("questions"));
        JSONArray answers = Json.arr(session.opt("answers"));
        // Clamps the saved index into range; for example, index 7 with 5 questions renders
        // question 5 (index 4), and a negative index renders the first.
        int index = Math.max(0, Math.min(session.optInt("index"), questions.length() - 1));
        JSONObject question = questions.optJSONObject(index);
        String mode = session.optString("mode");
        boolean reading = mode.equals("read");
        activity.page(session.optString("title"), (mode.equals("exam") ? "模拟考试" : reading ? "背题模式" : "练习")
                + " · " + (index + 1) + " / " + questions.length() + " · " + typeName(question.optString("type")));
        // Captured here so isVisible reports true only until the next screen change.
        screenGeneration = activity.generation;
        LinearLayout body = activity.body;
        // A pending status while not submitting means an earlier submit never got a reply, through
        // an error or the app being closed. The user can check stats or, after confirming, reset
        // the status to draft so submit is enabled again.
        if (!submitting && "pending".equals(session.optString("status"))) {
            ui.note(body, "上次交卷结果尚未确认。请先到学习统计核对，避免重复提交。");
            ui.button(body, "返回查看学习统计", () -> {
                visible = false;
                activity.go(activity.account::stats);
            });
            ui.button(body, "确认服务器未收到，恢复交卷", () -> activity.confirm("确认未重复提交", "只有确认上次交卷未入库后才继续。重新交卷可能重复累计作答记录。", "已核对，继续", () -> {
                Json.put(session, "status", "draft");
                persist();
                render();
            }));
        }
        questionText(body, question);
        String type = question.optString("type", "single");
        // An unanswered slot reads as an empty string, so no option starts selected.
        String answer = answers.optString(index);
        if (reading) {
            optionText(body, question);
            ui.label(body, "参考答案");
            ui.note(body, question.optString("answer"));
            ui.label(body, "答案解析");
            ui.note(body, Json.text(question, "explanation", "analysis"));
        } else if (type.equals("single") || type.equals("multi") || type.equals("optional") || type.equals("judge")) {
            JSONArray options = options(question);
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                String label = option.optString("label");
                String text = type.equals("judge") ? label : label + ". " + option.optString("text");
                // Multi-choice answers are stored as concatenated labels, so stored "AC" checks
                // boxes A and C through a substring test.
                boolean selected = type.equals("multi") ? answer.contains(label) : answer.equals(label);
                if (type.equals("multi")) {
                    CheckBox check = ui.check(body, text);
                    check.setChecked(selected);
                    check.setEnabled(!submitting);
                    check.setOnCheckedChangeListener((button, checked) -> {
                        // Rebuild the sorted set of chosen labels from the stored answer and this change
                        List<String> letters = new ArrayList<>();
                        // Reads the live stored answer instead of the captured one, because
                        // several boxes change without a re-render between them; with "AC" stored,
                        // unchecking C gives "A" and checking B gives "ABC".
                        String current = answers.optString(index);
                        for (int j = 0; j < options.length(); j++) {
                            String letter = options.optJSONObject(j).optString("label");
                            if (letter.equals(label) && checked || !letter.equals(label) && current.contains(letter)) {
                                letters.add(letter);
                            }
                        }
                        Collections.sort(letters);
                        setAnswer(index, String.join("", letters));
                    });
                } else {
                    // Choosing replaces the whole answer with this label and re-renders, so the
                    // chosen button gains the "已选" prefix.
                    Button button = ui.button(body, (selected ? "已选 · " : "") + text, () -> {
                        setAnswer(index, label);
                        render();
                    });
                    button.setEnabled(!submitting);
                }
            }
        } else {
            EditText input = ui.input(body, type.equals("fill") ? "填写答案（按原题要求填写）" : "写下你的作答", true);
            // The text is set before the watcher is attached, so filling in the saved answer does
            // not write it back or persist again.
            input.setText(answer);
            input.setEnabled(!submitting);
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke stores the full current text and persists the draft.
                    setAnswer(index, s.toString());
                }
                public void afterTextChanged(Editable s) {}
            });
            if (type.equals("essay")) {
                ui.note(body, "问答题按现有后端规则记录是否作答，不能代替人工评阅，请对照参考答案复盘。");
            }
        }
        // Created with an empty action and then given its real listener, because the request call
        // needs a reference to this same button.
        Button favorite = ui.button(body, "收藏 / 取消收藏", () -> {});
        favorite.setOnClickListener(v -> activity.request("POST", "/favorites/" + question.optString("_id") + "/toggle", Json.of("userId", activity.uid()), favorite,
                value -> activity.toast(Json.obj(value).optBoolean("collected") ? "已收藏" : "已取消收藏")));
        if (index > 0) ui.button(body, "上一题", () -> move(index - 1)).setEnabled(!submitting);
        if (index + 1 < questions.length()) ui.primary(body, "下一题", () -> move(index + 1)).setEnabled(!submitting);
        // Paging and the answer sheet are disabled while a submit is in flight, matching the early
        // return in move.
        ui.button(body, "答题卡", this::answerSheet).setEnabled(!submitting);
        if (reading) {
            // Read mode has no submit: ending it deletes the saved draft and the in-memory
            // session.
            ui.button(body, "结束背题", () -> {
                clearDraft();
                clearActive();
                activity.backNow();
            });
        } else {
            // Disabled while pending, so an answer set that may already be stored on the server is
            // not sent again without the user's confirmation.
            ui.primary(body, submitting ? "正在交卷，请稍候" : "交卷并查看结果", this::submit)
                    .setEnabled(!submitting && !"pending".equals(session.optString("status")));
        }
    }

    /**
     * No change is made during a submit, so the payload being sent matches what was saved.
     * org.json pads the array with nulls when index is past its end and throws only for a negative
     * index, which is rethrown unchecked.
     */
    private void setAnswer(int index, String answer) {
        if (submitting) return;
        try {
            Json.arr(session.opt("answers")).put(index, answer);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        persist();
    }

    private void move(int index) {
        if (submitting) return;
        Json.put(session, "index", index);
        persist();
        render();
    }

    /**
     * One entry per element of the answers array. Whitespace-only answers count as unanswered, and
     * choosing an entry closes the dialog and jumps through move.
     */
    private void answerSheet() {
        Dialog dialog = activity.dialog();
        LinearLayout root = activity.dialogContent("答题卡");
        JSONArray answers = Json.arr(session.opt("answers"));
        for (int i = 0; i < answers.length(); i++) {
            int target = i;
            ui.button(root, (i + 1) + " · " + (answers.optString(i).trim().isEmpty() ? "未作答" : "已作答"), () -> {
                dialog.dismiss();
                move(target);
            });
        }
        activity.displayDialog(dialog, root);
    }

    private void submit() {
        // Only a draft can be submitted; pending or submitted sessions, or a submit already
        // running, return without effect.
        if (submitting || session == null || !"draft".equals(session.optString("status"))) return;
        JSONArray answers = Json.arr(session.opt("answers"));
        JSONArray questions = Json.arr(session.opt("questions"));
        int answered = 0;
        for (int i = 0; i < answers.length(); i++) if (!answers.optString(i).trim().isEmpty()) answered++;
        if (answered == 0) {
            activity.toast("请至少作答一道题");
            return;
        }
        // For example, 10 questions with 7 non-blank answers warn that 3 are unanswered; with 0
        // answered nothing is sent.
        int unanswered = questions.length() - answered;
        String message = unanswered > 0 ? "还有 " + unanswered + " 道题未作答，交卷后按未答计分。" : "全部题目已作答，确认提交？";
        activity.confirm("确认交卷", message, "确认交卷", () -> {
            // Checked again because the confirm action may run after another submit has already
            // started or finished.
            if (submitting || !"draft".equals(session.optString("status"))) return;
            submitting = true;
            // Marked pending before sending so an interrupted submit is not silently repeated
            Json.put(session, "status", "pending");
            persist();
            boolean exam = session.optString("mode").equals("exam");
            // Time is measured at this moment and the clock keeps running; it is not paused.
            JSONObject submission = QuestionData.submission(session, activity.uid(), seconds());
            // Re-renders at once so every control shows as disabled and the submit button shows
            // its waiting label.
            render();
            activity.api.request("POST", exam ? "/exam/submit" : "/practice/submit-batch", submission, value -> {
                submitting = false;
                // Setting submitted makes persist skip from now on, so the removed draft is never
                // written back.
                Json.put(session, "status", "submitted");
                clearDraft();
                visible = false;
                result(Json.obj(value), questions);
            }, error -> {
                // The status stays pending and is saved, so the next render shows the verification
                // notice and keeps submit disabled until the user resets it.
                submitting = false;
                persist();
                render();
                activity.message("交卷结果待确认", error + "\n请先核对云端记录，草稿已保留。");
            });
        });
    }

    private void result(JSONObject value, JSONArray questions) {
        activity.page("本次答题结果", "结果已由服务器保存，错题与学习统计同步更新");
        visible = false;
        // The total falls back to the local question count if the server omits it. For example, 7
        // of 9 correct gives 77.8, shown as 78%, and a zero total shows 0%.
        int total = value.optInt("totalCount", questions.length());
        int correct = value.optInt("correctCount");
        activity.body.addView(ui.title(correct + " / " + total));
        ui.note(activity.body, "正确率 " + (total == 0 ? 0 : Math.round(correct * 100f / total)) + "%"
                + (value.has("score") ? " · 得分 " + value.optString("score") : ""));
        ui.primary(activity.body, "返回题库", () -> {
            // Dropping the session here keeps a later render from showing the finished session
            // again.
            session = null;
            activity.tab(1);
        });
        ui.button(activity.body, "查看错题本", () -> {
            session = null;
            activity.tab(3);
        });
        ui.label(activity.body, "逐题复盘");
        resultRows(activity.body, Json.arr(value.opt("results")), questions, 0);
    }

    /**
     * Adds up to 25 rows starting at from; the "load more" button removes itself and appends the
     * next batch, so 60 results show as rows 1–25, 26–50 and 51–60.
     */
    private void resultRows(LinearLayout target, JSONArray results, JSONArray questions, int from) {
        int end = Math.min(from + 25, results.length());
        for (int i = from; i < end; i++) {
            JSONObject result = results.optJSONObject(i);
            String content = "";
            // Finds the question text by a linear match on _id; a result whose questionId matches
            // nothing shows an empty stem.
            for (int q = 0; q < questions.length(); q++) {
                if (questions.optJSONObject(q).optString("_id").equals(result.optString("questionId"))) {
                    content = Json.text(questions.optJSONObject(q), "content", "question");
                    break;
                }
            }
            ui.cell(target, (i + 1) + ". " + (result.optBoolean("isCorrect") ? "正确" : "待复习") + "\n" + content,
                    "你的答案：" + result.optString("userAnswer") + "\n参考答案：" + result.optString("correctAnswer") + "\n" + result.optString("explanation"),
                    null);
        }
        if (end < results.length()) {
            Button more = ui.button(target, "加载更多结果", () -> {});
            more.setOnClickListener(v -> {
                target.removeView(more);
                resultRows(target, results, questions, end);
            });
        }
    }

    JSONArray options(JSONObject question) {
        return QuestionData.options(question);
    }

    void optionText(LinearLayout target, JSONObject question) {
        JSONArray options = options(question);
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            ui.note(target, option.optString("label") + ". " + option.optString("text"));
        }
    }

    /**
     * Adds the selectable stem, then one image view per entry in images. An entry may be an object
     * with a url field or a plain value, and a path starting with "/" is resolved against the
     * activity origin.
     */
    void questionText(LinearLayout target, JSONObject question) {
        TextView stem = ui.text(Json.text(question, "content", "question", "stem"), 18, ui.text);
        stem.setLineSpacing(0, 1.85f);
        stem.setTextIsSelectable(true);
        target.addView(stem);
        JSONArray images = Json.arr(question.opt("images"));
        int scope = activity.generation;
        for (int i = 0; i < images.length(); i++) {
            Object item = images.opt(i);
            String sourceUrl = item instanceof JSONObject ? Json.obj(item).optString("url") : String.valueOf(item);
            if (sourceUrl.startsWith("/")) sourceUrl = activity.origin() + sourceUrl;
            // Only https URLs are loaded; any other URL gets a note in place of the image.
            if (!sourceUrl.startsWith("https://")) {
                ui.note(target, "题目图片链接不可用");
                continue;
            }
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(ui.dp(420));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("题目配图 " + (i + 1));
            // The empty view is added before loading, so images stay in question order whatever
            // order the downloads finish in.
            target.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            String url = sourceUrl;
            // Results are ignored once the screen has been replaced
            activity.api.run(() -> downloadImage(url), bitmap -> {
                if (scope == activity.generation) {
                    image.setImageBitmap((Bitmap) bitmap);
                    image.setOnClickListener(v -> activity.browse(url));
                }
            }, message -> {
                if (scope == activity.generation) ui.note(target, "配图加载失败，可联网后重试");
            });
        }
    }

    /**
     * Redirects are not followed, so the given URL must serve the image directly. The body is
     * buffered in memory and the download aborts once it would pass 12 MiB.
     */
    private Bitmap downloadImage(String raw) throws Exception {
        URL url = new URL(raw);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 12 * 1024 * 1024) throw new IOException("图片过大");
                output.write(buffer, 0, read);
            }
            byte[] data = output.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first decode reads only the dimensions, so an image that cannot be decoded is
            // rejected before any pixels are allocated.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("图片无法解码");
            // Downsample by powers of two until both sides fit within 1600 px
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / options.inSampleSize > 1600 || bounds.outHeight / options.inSampleSize > 1600) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) throw new IOException("图片无法解码");
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    private long seconds() {
        // Adds the current stretch to the saved total; a paused clock adds 0, a negative
        // difference counts as 0, and the sum is capped at 86400 seconds.
        long elapsed = activeSince == 0 ? 0 : Math.max(0, SystemClock.elapsedRealtime() - activeSince) / 1000;
        return Math.min(86400, recordedSeconds + elapsed);
    }

    /**
     * Folds the running stretch into recordedSeconds and stops the clock, so time spent away is
     * not counted.
     */
    void pause() {
        recordedSeconds = seconds();
        activeSince = 0;
        persist();
    }

    void activate() {
        // Restarts the clock only for a visible session that is paused, so an already running
        // stretch is not restarted and its time lost.
        if (isVisible() && activeSince == 0) activeSince = SystemClock.elapsedRealtime();
    }

    void persist() {
        // Skips writing when there is no session, when it is submitted, or when its owner is not
        // the current uid, so a draft never lands under another account's key.
        if (session == null || "submitted".equals(session.optString("status")) || !activity.uid().equals(session.optString("owner"))) {
            return;
        }
        Json.put(session, "seconds", seconds());
        activity.prefs.edit().putString("study_" + activity.uid(), session.toString()).apply();
    }

    void leave() {
        // Leaving is refused while a submit is running; otherwise, after confirmation, the clock
        // is paused and saved before the screen closes.
        if (submitting) {
            activity.toast("正在提交，请等待结果");
            return;
        }
        activity.confirm("暂时离开", "作答草稿已保存在本机，可从首页继续。", "保存并返回", () -> {
            pause();
            visible = false;
            activity.backNow();
        });
    }

    private void clearDraft() {
        // Removes only the stored copy; the in-memory session stays until clearActive or a result
        // button drops it.
        activity.prefs.edit().remove("study_" + activity.uid()).apply();
    }

    void clearActive() {
        session = null;
        submitting = false;
        visible = false;
    }
}
