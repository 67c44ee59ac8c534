/*
 * Builds the question-bank screens: listing the user's own or public banks, a bank's detail page
 * with study and owner actions, the bank and question editors, bank notes, favorites and the
 * wrong-answer book. Each screen method starts a page with activity.page, adds widgets to
 * activity.body, fills them from server responses through activity.fetch and sends changes through
 * activity.request. Navigation passes a lambda that rebuilds the target screen to activity.go, so
 * most methods are page builders that can be called again at any time. The only state kept between
 * calls is the cached taxonomy, which the subject and chapter pickers load lazily and clear after
 * a chapter is created. Long lists render 30 rows at a time behind a load-more button.
 */
package cn.melrovan.xxst;

import android.app.Dialog;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-page state apart from the taxonomy cache; every other value lives in widgets and
 * lambdas created for the page being built.
 */
final class BankScreens {

    private final MainActivity activity;
    private final Ui ui;
    /**
     * Cached subject entries from /banks/taxonomy, each read for a "subject" string and a
     * "chapters" array; an empty array means not loaded yet, so the pickers fetch before showing a
     * list.
     */
    private JSONArray taxonomy = new JSONArray();

    BankScreens(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    /**
     * In private mode the create and import buttons are added before the login check, so they
     * appear even when logged out, and the method then returns with only a login prompt.
     */
    void list(boolean publicMode, String search) {
        activity.page(publicMode ? "公共题库" : "我的题库", publicMode ? "查找并收录公开的学习资料" : "选择题库，开始练习或模拟考试");
        LinearLayout body = activity.body;
        EditText field = ui.input(body, "搜索题库名称", false);
        field.setText(search);
        // Rebuilds the page in place by calling list directly, with the trimmed text, rather than
        // going through activity.go as the other navigation buttons do.
        ui.button(body, "搜索", () -> list(publicMode, field.getText().toString().trim()));

        if (!publicMode) {
            ui.button(body, "浏览公共题库", () -> activity.go(() -> list(true, "")));
            ui.button(body, "创建题库", () -> activity.go(() -> edit(new JSONObject())));
            ui.button(body, "导入文件", () -> activity.go(() -> activity.imports.importPage(false)));
            if (!activity.loggedIn()) {
                ui.note(body, "登录后查看自己的题库");
                ui.primary(body, "登录", () -> activity.go(() -> activity.account.login(0, false)));
                return;
            }
        }

        LinearLayout list = ui.column();
        body.addView(list);
        if (publicMode) ui.note(list, "每次最多展示 50 个匹配题库，可输入关键词缩小范围。");
        // Public mode leaves filtering and the 50-row cap to the server and URL-encodes the
        // keyword; private mode fetches all of the user's banks and filters them on the client
        // below.
        String url = publicMode
                ? "/banks/public/list?limit=50&userId=" + activity.uid() + "&keyword=" + Uri.encode(search)
                : "/banks/" + activity.uid();
        activity.fetch(url, response -> {
            JSONArray banks = Json.arr(response);
            JSONArray matched = new JSONArray();
            for (int i = 0; i < banks.length(); i++) {
                JSONObject bank = banks.optJSONObject(i);
                // Public results are all kept because the server already matched them; private
                // ones need a case-insensitive substring match on the name, with Locale.ROOT so
                // lowercasing does not change with the device language. For example, the search
                // "Math" keeps a bank named "advanced math".
                if (bank != null && (publicMode || search.isEmpty()
                        || bank.optString("name").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) {
                    matched.put(bank);
                }
            }
            if (matched.length() == 0) ui.note(list, "暂无匹配题库");
            // Only non-null objects reach matched, so renderBanks can read every row without a
            // null check.
            renderBanks(list, matched, 0);
        });
    }

    /**
     * Renders rows start to start+30 and, if more remain, a button that renders the next slice.
     * With 75 banks the calls cover 0–29, then 30–59, then 60–74, and no button follows the last
     * slice.
     */
    private void renderBanks(LinearLayout list, JSONArray banks, int start) {
        int end = Math.min(start + 30, banks.length());
        for (int i = start; i < end; i++) {
            JSONObject bank = banks.optJSONObject(i);
            // Each cell's lambda captures its own bank, so the tap opens that bank's "_id" even
            // though the loop keeps running.
            ui.cell(list, bank.optString("name"),
                    bank.optInt("questionCount") + " 道题 · " + bank.optString("subject") + " / " + bank.optString("chapter"),
                    () -> activity.go(() -> detail(bank.optString("_id"))));
        }
        if (end < banks.length()) {
            // The click action is set afterwards because the handler must remove the button
            // itself, and a lambda cannot refer to the local it is being assigned to;
            // setOnClickListener replaces whatever listener ui.button attached.
            Button more = ui.button(list, "加载更多", () -> {
            });
            more.setOnClickListener(v -> {
                list.removeView(more);
                renderBanks(list, banks, end);
            });
        }
    }

    /**
     * Loads one bank and offers the three practice modes, which all start at count 0, plus exam,
     * notes and favorites. Only the owner, meaning a logged-in user whose uid equals the bank's
     * "userId", gets the management section; everyone else gets a collect button and the method
     * returns.
     */
    void detail(String bankId) {
        activity.page("题库详情", "");
        LinearLayout body = activity.body;
        activity.fetch("/banks/detail/" + Uri.encode(bankId) + "?userId=" + activity.uid(), response -> {
            JSONObject bank = Json.obj(response);
            body.addView(ui.title(bank.optString("name")));
            ui.note(body, bank.optString("description"));
            ui.note(body, bank.optInt("questionCount") + " 道题 · " + bank.optString("subject") + " / " + bank.optString("chapter"));
            ui.primary(body, "顺序练习", () -> activity.study.start(bankId, bank.optString("name"), "sequence", 0));
            ui.button(body, "随机练习", () -> activity.study.start(bankId, bank.optString("name"), "random", 0));
            ui.button(body, "背题模式", () -> activity.study.start(bankId, bank.optString("name"), "read", 0));
            ui.button(body, "模拟考试", () -> examOptions(bank));
            ui.button(body, "题库笔记", () -> activity.go(() -> notes(bankId)));
            ui.button(body, "本题库收藏", () -> activity.go(() -> favoriteBank(bankId, bank.optString("name"))));
            if (!activity.loggedIn() || !activity.uid().equals(bank.optString("userId"))) {
                ui.button(body, "收录到我的题库", () -> {
                    if (activity.requireLogin()) activity.request("POST", "/banks/" + bankId + "/collect",
                            Json.of("userId", activity.uid()), null,
                            ignored -> activity.message("已收录", "现在可以在“我的题库”查看。"));
                });
                return;
            }
            ui.label(body, "管理题库");
            ui.button(body, "编辑题库信息", () -> activity.go(() -> edit(bank)));
            ui.button(body, "管理题目", () -> activity.go(() -> manage(bank)));
            // The new flag is the negation of the value loaded with this page, and success calls
            // detail again so the label and the flag come back fresh from the server.
            ui.button(body, bank.optBoolean("isPublic") ? "设为私有" : "设为公开", () -> activity.confirm(
                    "更改公开状态",
                    bank.optBoolean("isPublic") ? "将停止公开展示此题库。"
                            : "公开后其他用户可以查看与收录，请确认你有权分享这些内容。",
                    "确认", () -> activity.request("PUT", "/banks/" + bankId + "/public",
                            Json.of("userId", activity.uid(),
                                    "isPublic", !bank.optBoolean("isPublic")), null,
                            ignored -> detail(bankId))));
            // After a delete the bank page no longer applies, so control moves to tab 1, the same
            // tab shown after a new bank is created.
            ui.button(body, "删除题库", () -> activity.confirm("删除题库",
                    "此操作不可恢复，请先确认已备份。", "确认删除", () -> activity.request(
                            "DELETE", "/banks/" + bankId, Json.of("userId", activity.uid()), null,
                            ignored -> activity.tab(1))));
        });
    }

    /**
     * Asks for an exam size in a dialog, defaulting to 20, and starts an "exam" session with it.
     */
    private void examOptions(JSONObject bank) {
        if (!activity.requireLogin()) return;
        Dialog dialog = activity.dialog();
        LinearLayout content = activity.dialogContent("模拟考试");
        EditText count = ui.input(content, "题目数量（1-200）", false);
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        count.setText("20");
        ui.note(content, "题量不足时取全部题目；整卷满分 100 分，由服务器判分。");
        ui.primary(content, "开始考试", () -> {
            int n;
            // Empty or non-numeric input throws, becomes 0 and then fails the range check, so the
            // dialog stays open with a toast; "250" is rejected the same way, while "20" passes.
            try {
                n = Integer.parseInt(count.getText().toString());
            } catch (Exception e) {
                n = 0;
            }
            if (n < 1 || n > 200) {
                activity.toast("请输入 1-200");
                return;
            }
            dialog.dismiss();
            activity.study.start(bank.optString("_id"), bank.optString("name"), "exam", n);
        });
        ui.button(content, "取消", dialog::dismiss);
        activity.displayDialog(dialog, content);
    }

    /**
     * An object without "_id" means create, and callers pass an empty JSONObject for that;
     * otherwise the fields are filled from the existing bank and the save becomes a PUT.
     */
    void edit(JSONObject source) {
        if (!activity.requireLogin()) return;
        boolean isNew = source.optString("_id").isEmpty();
        activity.page(isNew ? "创建题库" : "编辑题库", "学科与章节为必选项");
        EditText name = ui.input(activity.body, "题库名称", false);
        name.setText(source.optString("name"));
        EditText description = ui.input(activity.body, "题库描述", true);
        description.setText(source.optString("description"));

        // A separate mutable object that taxonomyPicker writes subject and chapter into, so the
        // save handler reads the current picks from it rather than from source.
        JSONObject category = Json.of("subject", source.optString("subject"),
                "chapter", source.optString("chapter"));
        taxonomyPicker(activity.body, category);
        CheckBox makePublic = ui.check(activity.body, "公开此题库，允许其他用户查看与收录");
        makePublic.setChecked(source.optBoolean("isPublic"));
        // When editing, the checkbox is hidden but still holds the loaded isPublic value, so the
        // PUT resends the current flag instead of clearing it.
        makePublic.setVisibility(isNew ? View.VISIBLE : View.GONE);
        // The listener is attached afterwards because the save handler passes save itself to
        // activity.request.
        Button save = ui.primary(activity.body, "保存题库", () -> {
        });
        save.setOnClickListener(view -> {
            String title = name.getText().toString().trim();
            if (title.isEmpty()) {
                activity.toast("请填写题库名称");
                return;
            }
            if (!validateTaxonomy(category)) return;
            JSONObject body = Json.of("userId", activity.uid(), "name", title,
                    "description", description.getText().toString(),
                    "subject", category.optString("subject"),
                    "chapter", category.optString("chapter"),
                    "category", source.optString("category", "default"),
                    "isPublic", makePublic.isChecked());
            activity.request(isNew ? "POST" : "PUT", isNew ? "/banks"
                    : "/banks/" + source.optString("_id"), body, save, response -> {
                activity.toast("题库已保存");
                if (isNew) activity.tab(1);
                else activity.backNow();
            });
        });
    }

    /**
     * Adds subject and chapter buttons plus an add-chapter action that all edit target in place;
     * the chapter choice depends on the chosen subject, and the taxonomy cache is shared across
     * every picker this object builds.
     */
    void taxonomyPicker(LinearLayout parent, JSONObject target) {
        Button subjectButton = ui.button(parent, "学科：" +
                (target.optString("subject").isEmpty() ? "请选择" : target.optString("subject")), () -> {
        });
        Button chapterButton = ui.button(parent, "章节：" +
                (target.optString("chapter").isEmpty() ? "请选择" : target.optString("chapter")), () -> {
        });

        subjectButton.setOnClickListener(view -> {
            Runnable show = () -> {
                String[] subjects = new String[taxonomy.length()];
                for (int i = 0; i < subjects.length; i++) {
                    subjects[i] = taxonomy.optJSONObject(i).optString("subject");
                }
                // Picking a subject clears the chapter, because chapters belong to one subject;
                // validateTaxonomy then blocks saving until a new chapter is chosen.
                select("选择学科", subjects, subject -> {
                    Json.put(target, "subject", subject);
                    Json.put(target, "chapter", "");
                    subjectButton.setText("学科：" + subject);
                    chapterButton.setText("章节：请选择");
                });
            };
            // Fetches the taxonomy only when the cache is empty, stores it, and then shows the
            // list; if the server returns no subjects, the cache stays empty and every tap fetches
            // again.
            if (taxonomy.length() == 0) activity.fetch("/banks/taxonomy",
                    response -> {
                        taxonomy = Json.arr(Json.obj(response).opt("subjects"));
                        show.run();
                    });
            else show.run();
        });

        // A chapter can only be picked after a subject, since the list is looked up by target's
        // subject.
        chapterButton.setOnClickListener(view -> {
            if (target.optString("subject").isEmpty()) {
                activity.toast("请先选择学科");
                return;
            }
            // The argument is ignored and the chapters always come from the cached taxonomy; if no
            // subject matches, the list stays empty and select shows its no-options note. If
            // several entries share the subject, the last one wins.
            Consumer<Object> show = response -> {
                JSONArray chapters = new JSONArray();
                for (int i = 0; i < taxonomy.length(); i++) {
                    JSONObject item = taxonomy.optJSONObject(i);
                    if (target.optString("subject").equals(item.optString("subject"))) {
                        chapters = Json.arr(item.opt("chapters"));
                    }
                }
                String[] names = new String[chapters.length()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = Json.obj(chapters.opt(i)).optString("name");
                }
                select("选择章节", names, chapter -> {
                    Json.put(target, "chapter", chapter);
                    chapterButton.setText("章节：" + chapter);
                });
            };
            if (taxonomy.length() == 0) activity.fetch("/banks/taxonomy",
                    response -> {
                        taxonomy = Json.arr(Json.obj(response).opt("subjects"));
                        show.accept(response);
                    });
            else show.accept(null);
        });
        // Creates a chapter under the current subject, selects it at once and empties the cache so
        // the next picker opening reloads a list that includes it.
        ui.button(parent, "在当前学科新增章节", () -> {
            if (target.optString("subject").isEmpty()) {
                activity.toast("请先选择学科");
                return;
            }
            Dialog dialog = activity.dialog();
            LinearLayout content = activity.dialogContent("新增章节");
            EditText chapter = ui.input(content, "章节名称", false);
            Button create = ui.primary(content, "创建", () -> {
            });
            create.setOnClickListener(view -> {
                String name = chapter.getText().toString().trim();
                if (name.isEmpty()) {
                    activity.toast("请输入章节名称");
                    return;
                }
                activity.request("POST", "/banks/taxonomy/chapters",
                        Json.of("subject", target.optString("subject"), "name", name,
                                "userId", activity.uid()), create, response -> {
                            Json.put(target, "chapter", name);
                            chapterButton.setText("章节：" + name);
                            taxonomy = new JSONArray();
                            dialog.dismiss();
                        });
            });
            activity.displayDialog(dialog, content);
        });
    }

    /**
     * Shows a toast and returns false unless both subject and chapter are non-empty; callers stop
     * on false.
     */
    boolean validateTaxonomy(JSONObject category) {
        if (category.optString("subject").isEmpty() || category.optString("chapter").isEmpty()) {
            activity.toast("请选择学科与章节");
            return false;
        }
        return true;
    }

    /**
     * Shows one button per item and hands the chosen string to selected after closing the dialog;
     * with no items it shows a note, and cancel never calls selected.
     */
    void select(String title, String[] items, Consumer<String> selected) {
        Dialog dialog = activity.dialog();
        LinearLayout content = activity.dialogContent(title);
        for (String item : items) {
            ui.button(content, item, () -> {
                dialog.dismiss();
                selected.accept(item);
            });
        }
        if (items.length == 0) ui.note(content, "暂无可选内容");
        ui.button(content, "取消", dialog::dismiss);
        activity.displayDialog(dialog, content);
    }

    void notes(String bankId) {
        if (!activity.requireLogin()) return;
        activity.page("题库笔记", "保存后可在其他端查看");
        EditText note = ui.input(activity.body, "笔记内容", true);
        Button save = ui.primary(activity.body, "保存笔记", () -> {
        });
        // Saving stays disabled until the stored note has loaded into the field, so an early tap
        // cannot overwrite it with empty text.
        save.setEnabled(false);
        activity.fetch("/banks/" + bankId + "/notes/" + activity.uid(), response -> {
            note.setText(Json.obj(response).optString("content"));
            save.setEnabled(true);
        });
        save.setOnClickListener(view -> activity.request("PUT", "/banks/" + bankId + "/notes/"
                        + activity.uid(), Json.of("content", note.getText().toString()), save,
                response -> activity.toast("笔记已保存")));
    }

    /**
     * Lists rows grouped by bank for either favorites or the wrong-answer book, showing a login
     * button instead when logged out.
     */
    void saved(boolean favorites) {
        activity.page(favorites ? "我的收藏" : "错题本",
                favorites ? "收藏内容按题库分组" : "复习错题，达到掌握规则后移出错题本");
        LinearLayout body = activity.body;
        if (!activity.loggedIn()) {
            ui.primary(body, "登录后查看", () -> activity.go(() -> activity.account.login(0, false)));
            return;
        }
        String url = favorites ? "/favorites/user/" + activity.uid() + "/grouped"
                : "/wrong/" + activity.uid();
        activity.fetch(url, response -> {
            JSONArray rows = Json.arr(response);
            if (rows.length() == 0) ui.note(body, favorites ? "还没有收藏题目" : "暂无待复习错题");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                ui.cell(body, row.optString("bankName"),
                        row.optInt("questionCount") + " 道题",
                        () -> activity.go(() -> {
                            if (favorites) favoriteBank(row.optString("bankId"),
                                    row.optString("bankName"));
                            else wrongBank(row);
                        }));
            }
        });
    }

    /**
     * Uses the questions embedded in the row without any fetch, and starts practice with that
     * exact list in "wrong" mode.
     */
    void wrongBank(JSONObject source) {
        activity.page(source.optString("bankName"), "错题复习");
        JSONArray questions = Json.arr(source.opt("questions"));
        ui.primary(activity.body, "开始错题练习", () -> activity.study.begin(
                source.optString("bankId"), source.optString("bankName"), "wrong", questions));
        showQuestions(activity.body, questions, 0, true);
    }

    void favoriteBank(String bankId, String name) {
        if (!activity.requireLogin()) return;
        activity.page(name, "收藏题目");
        LinearLayout body = activity.body;
        String url = "/favorites/bank/" + bankId + "/user/" + activity.uid();
        activity.fetch(url, response -> {
            JSONArray questions = Json.arr(Json.obj(response).opt("questions"));
            // The practice button appears only when there is at least one favorite question to
            // start from.
            if (questions.length() > 0) ui.primary(body, "练习收藏题",
                    () -> activity.study.begin(bankId, name, "favorite", questions));
            showQuestions(body, questions, 0, false);
        });
    }

    /**
     * Numbers rows by their absolute index plus one, so the second slice continues at 31; the
     * empty note can only appear on the first call, since later calls require remaining rows.
     */
    void showQuestions(LinearLayout parent, JSONArray questions, int start, boolean wrong) {
        if (questions.length() == 0) ui.note(parent, "暂无题目");
        int end = Math.min(start + 30, questions.length());
        for (int index = start; index < end; index++) {
            JSONObject item = questions.optJSONObject(index);
            ui.cell(parent, (1 + index) + ". " + Json.text(item, "content", "question", "stem"),
                    StudyScreens.typeName(item.optString("type")),
                    () -> activity.go(() -> questionDetail(item.optString("_id"), wrong, item)));
        }
        if (end < questions.length()) {
            Button more = ui.button(parent, "加载更多", () -> {
            });
            more.setOnClickListener(v -> {
                parent.removeView(more);
                showQuestions(parent, questions, end, wrong);
            });
        }
    }

    /**
     * Entry point without wrong-answer state, using an empty object so the note and tag fields
     * start blank.
     */
    void questionDetail(String questionId, boolean wrong) {
        questionDetail(questionId, wrong, new JSONObject());
    }

    /**
     * Fetches the full question to show text, options, answer and explanation. wrongState supplies
     * the note and tags to prefill, and is updated in place after a save.
     */
    private void questionDetail(String questionId, boolean wrong, JSONObject wrongState) {
        activity.page("题目详情", "");
        LinearLayout body = activity.body;
        activity.fetch("/questions/" + questionId, response -> {
            JSONObject question = Json.obj(response);
            activity.study.questionText(body, question);
            activity.study.optionText(body, question);
            ui.label(body, "参考答案");
            ui.note(body, question.optString("answer"));
            ui.label(body, "解析");
            ui.note(body, Json.text(question, "explanation", "analysis"));
            ui.button(body, "收藏 / 取消收藏", () -> {
                if (activity.requireLogin()) activity.request("POST", "/favorites/" + questionId
                                + "/toggle", Json.of("userId", activity.uid()), null,
                        value -> activity.toast(Json.obj(value).optBoolean("collected")
                                ? "已收藏" : "已取消收藏"));
            });
            // Outside the wrong-answer book the page ends after the favorite toggle.
            if (!wrong) return;
            // After a question is mastered it leaves the wrong-answer list, so control moves to
            // tab 3 instead of staying on its detail.
            ui.button(body, "标记已掌握", () -> activity.confirm("标记已掌握",
                    "将此题移出待复习错题。", "确认", () -> activity.request("PUT",
                            "/wrong/master", Json.of("userId", activity.uid(),
                                    "questionId", questionId), null,
                            ignored -> activity.tab(3))));
            EditText note = ui.input(body, "错题笔记（最多 120 字）", true);
            note.setText(wrongState.optString("note"));
            note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
            EditText keywords = ui.input(body, "知识点标签（逗号分隔）", false);
            // Stored tags are joined with commas for editing and sent back as that raw text; the
            // saved note and the "knowledgeTags" returned by the server are then written into
            // wrongState.
            JSONArray tags = Json.arr(wrongState.opt("knowledgeTags"));
            ArrayList<String> tagValues = new ArrayList<>();
            for (int i = 0; i < tags.length(); i++) tagValues.add(tags.optString(i));
            keywords.setText(String.join(",", tagValues));
            ui.button(body, "保存错题笔记", () -> activity.request("PUT", "/wrong/metadata",
                    Json.of("userId", activity.uid(), "questionId", questionId,
                            "note", note.getText().toString(), "knowledgeTags", keywords.getText().toString()),
                    null, metadata -> {
                        Json.put(wrongState, "note", Json.obj(metadata).optString("note"));
                        Json.put(wrongState, "knowledgeTags", Json.obj(metadata).opt("knowledgeTags"));
                        activity.toast("已保存");
                    }));
        });
    }

    /**
     * Offers a new-question button with an empty question and lists the bank's questions for
     * editing.
     */
    void manage(JSONObject bank) {
        activity.page("管理题目", bank.optString("name"));
        LinearLayout body = activity.body;
        ui.primary(body, "新增题目", () -> activity.go(() -> editQuestion(bank, new JSONObject())));
        activity.fetch("/questions/bank/" + bank.optString("_id"), response ->
                manageRows(body, bank, Json.arr(response), 0));
    }

    /**
     * Same 30-row paging as renderBanks, with each row opening editQuestion for that question.
     */
    private void manageRows(LinearLayout parent, JSONObject bank, JSONArray questions, int start) {
        int end = Math.min(start + 30, questions.length());
        for (int i = start; i < end; i++) {
            JSONObject item = questions.optJSONObject(i);
            ui.cell(parent, (i + 1) + ". " + Json.text(item, "content", "question"),
                    StudyScreens.typeName(item.optString("type")),
                    () -> activity.go(() -> editQuestion(bank, item)));
        }
        if (end < questions.length()) {
            Button more = ui.button(parent, "加载更多", () -> {
            });
            more.setOnClickListener(v -> {
                parent.removeView(more);
                manageRows(parent, bank, questions, end);
            });
        }
    }

    void editQuestion(JSONObject bank, JSONObject question) {
        activity.page(question.optString("_id").isEmpty() ? "新增题目" : "编辑题目",
                "填空题的原始空格、括号与下划线会完整保留");
        // Type codes offered in the picker; the stored code, not its label, is sent to the server.
        String[] values = {"single", "multi", "judge", "fill", "essay", "optional"};
        // A one-element array so the picker lambda can change the chosen type while the local
        // stays effectively final; questions without a type start as "single".
        final String[] selectedType = {question.optString("type", "single")};
        Button typeButton = ui.button(activity.body, "题型：" +
                StudyScreens.typeName(selectedType[0]), () -> {
        });
        typeButton.setOnClickListener(view -> {
            String[] labels = new String[values.length];
            for (int i = 0; i < values.length; i++) labels[i] = StudyScreens.typeName(values[i]);
            // Maps the picked label back to its code by position; this relies on typeName giving
            // distinct labels, and if two were equal the later code would win.
            select("题型", labels, label -> {
                for (int i = 0; i < labels.length; i++) {
                    if (labels[i].equals(label)) selectedType[0] = values[i];
                }
                typeButton.setText("题型：" + label);
            });
        });
        EditText content = ui.input(activity.body, "题干", true);
        content.setText(Json.text(question, "content", "question"));
        EditText optionsText = ui.input(activity.body, "选项（每行一项，如 A. 内容）", true);
        JSONArray options = Json.arr(question.opt("options"));
        StringBuilder optionBuilder = new StringBuilder();
        // Object options are shown as "label. text", any other value as its string form, one
        // option per line, matching the format the save handler parses.
        for (int i = 0; i < options.length(); i++) {
            Object option = options.opt(i);
            if (i > 0) optionBuilder.append('\n');
            if (option instanceof JSONObject) optionBuilder.append(Json.obj(option).optString("label"))
                    .append(". ").append(Json.obj(option).optString("text"));
            else optionBuilder.append(option);
        }
        optionsText.setText(optionBuilder.toString());
        EditText answer = ui.input(activity.body, "参考答案", true);
        answer.setText(question.optString("answer"));
        EditText explanation = ui.input(activity.body, "答案解析", true);
        explanation.setText(Json.text(question, "explanation", "analysis"));
        Button save = ui.primary(activity.body, "保存题目", () -> {
        });
        save.setOnClickListener(view -> {
            if (content.getText().toString().trim().isEmpty()
                    || answer.getText().toString().trim().isEmpty()) {
                activity.toast("请填写题干与答案");
                return;
            }
            JSONArray optionArray = new JSONArray();
            // The -1 limit keeps trailing empty lines, which are then skipped, so blank lines
            // never become options.
            for (String line : optionsText.getText().toString().split("\\n", -1)) {
                if (line.trim().isEmpty()) continue;
                int ordinal = optionArray.length();
                // Label used when a line has no prefix: the letter after the options so far, so a
                // plain third line gets "C".
                String fallback = String.valueOf((char) ('A' + ordinal));
                // Accepts a letter of either case followed by ".", "、", ")" or "．", and keeps the
                // rest after any spaces as the text; "b) foo" becomes label "B" with text "foo".
                Matcher matcher = Pattern
                        .compile("^([A-Z])[.、)．]\\s*(.*)$", Pattern.CASE_INSENSITIVE)
                        .matcher(line);
                if (matcher.matches()) {
                    optionArray.put(Json.of("label", matcher.group(1).toUpperCase(Locale.ROOT),
                            "text", matcher.group(2)));
                } else {
                    optionArray.put(Json.of("label", fallback, "text", line));
                }
            }
            JSONObject body = Json.of("userId", activity.uid(), "bankId", bank.optString("_id"),
                    "type", selectedType[0], "content", content.getText().toString(),
                    "options", optionArray, "answer", answer.getText().toString(),
                    "explanation", explanation.getText().toString());
            // Same rule as the page title: no "_id" means POST to /questions, otherwise PUT to
            // that question's path.
            boolean isNew = question.optString("_id").isEmpty();
            activity.request(isNew ? "POST" : "PUT", isNew ? "/questions"
                    : "/questions/" + question.optString("_id"), body, save, response -> {
                activity.toast("题目已保存");
                activity.backNow();
            });
        });
        // Only questions already on the server get a delete button; success returns to the
        // previous page.
        if (!question.optString("_id").isEmpty()) ui.button(activity.body, "删除题目",
                () -> activity.confirm("删除题目", "此操作不可恢复。", "确认删除",
                () -> activity.request("DELETE", "/questions/" + question.optString("_id"),
                        Json.of("userId", activity.uid()), null, response -> activity.backNow())));
    }
}
