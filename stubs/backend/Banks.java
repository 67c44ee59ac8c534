/*
 * Stand-in backend, question banks: subject and chapter taxonomy (seed data below), banks and their
 * owners, collecting public banks, notes, questions, favourites and the wrong-answer book.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Banks {
    static final Set<String> TYPES = Set.of("single", "multi", "judge", "fill", "essay", "optional");
    /** Seed taxonomy: each subject, then its chapters. */
    static final String[][] SUBJECTS = {
        {"数学", "函数与导数", "数列", "概率与统计"},
        {"语文", "古诗文", "现代文阅读"},
        {"英语", "语法", "词汇"},
        {"计算机", "数据结构", "计算机网络", "操作系统"}};

    private final Store store;
    private final Map<String, List<String>> taxonomy = new LinkedHashMap<>();

    Banks(Server server) {
        this.store = server.store;
        for (String[] subject : SUBJECTS) taxonomy.put(subject[0], new ArrayList<>(List.of(subject).subList(1, subject.length)));
        server.route("GET", "/api/banks/taxonomy", r -> {
            JSONArray subjects = new JSONArray();
            for (Map.Entry<String, List<String>> subject : taxonomy.entrySet()) {
                JSONArray chapters = new JSONArray();
                for (String chapter : subject.getValue()) chapters.put(Server.obj("name", chapter));
                subjects.put(Server.obj("subject", subject.getKey(), "chapters", chapters));
            }
            return Server.obj("subjects", subjects);
        });
        server.route("POST", "/api/banks/taxonomy/chapters", r -> {
            List<String> chapters = taxonomy.get(r.get("subject"));
            if (chapters == null) throw new Server.Failure(404, "学科不存在");
            String name = r.need("name", "请输入章节名称");
            if (chapters.contains(name)) throw new Server.Failure(409, "该章节已存在");
            chapters.add(name);
            return Server.obj("subject", r.get("subject"), "name", name);
        });
        server.route("GET", "/api/banks/public/list", r -> {
            String keyword = r.get("keyword").toLowerCase(Locale.ROOT);
            JSONArray result = new JSONArray();
            for (JSONObject bank : store.find("banks", x -> x.optBoolean("isPublic")
                && x.optString("name").toLowerCase(Locale.ROOT).contains(keyword))) {
                if (result.length() < Accounts.parse(r.get("limit"), 50)) result.put(counted(bank));
            }
            return result;
        });
        server.route("GET", "/api/banks/detail/{bankId}", r -> {
            JSONObject bank = bank(r.get("bankId"));
            if (!bank.optBoolean("isPublic") && !visible(r.get("userId"), bank)) throw new Server.Failure(403, "该题库未公开");
            return counted(bank);
        });
        server.route("GET", "/api/banks/{uid}", r -> {
            String uid = r.get("uid");
            JSONArray result = new JSONArray();
            for (JSONObject bank : store.find("banks", x -> visible(uid, x))) result.put(counted(bank));
            return result;
        });
        server.route("POST", "/api/banks/{bankId}/collect", r -> {
            JSONObject bank = bank(r.get("bankId"));
            String uid = r.need("userId", "请先登录");
            if (!bank.optBoolean("isPublic")) throw new Server.Failure(403, "该题库未公开");
            if (visible(uid, bank)) throw new Server.Failure(409, "题库已在我的题库中");
            return store.insert("collections", Server.obj("userId", uid, "bankId", bank.getString("_id")));
        });
        server.route("PUT", "/api/banks/{bankId}/public", r -> owned(r, r.get("bankId")).put("isPublic", r.body.optBoolean("isPublic")));
        server.route("DELETE", "/api/banks/{bankId}", r -> {
            JSONObject bank = owned(r, r.get("bankId"));
            store.table("banks").remove(bank.getString("_id"));
            for (String table : new String[]{"questions", "collections", "wrong"}) {
                store.table(table).values().removeIf(x -> x.optString("bankId").equals(bank.optString("_id")));
            }
            return new JSONObject();
        });
        server.route("POST", "/api/banks", r -> store.insert("banks", fill(new JSONObject().put("userId", r.need("userId", "请先登录")), r)));
        server.route("PUT", "/api/banks/{bankId}", r -> fill(owned(r, r.get("bankId")), r));
        server.route("GET", "/api/banks/{bankId}/notes/{uid}", r -> {
            JSONObject note = store.table("notes").get(r.get("uid") + "/" + r.get("bankId"));
            return note == null ? Server.obj("content", "") : note;
        });
        server.route("PUT", "/api/banks/{bankId}/notes/{uid}", r -> store.insert("notes",
            Server.obj("_id", r.get("uid") + "/" + bank(r.get("bankId")).getString("_id"), "content", r.get("content"))));

        server.route("GET", "/api/questions/bank/{bankId}", r -> Server.list(questions(r.get("bankId"))));
        server.route("GET", "/api/questions/{id}", r -> question(r.get("id")));
        server.route("POST", "/api/questions", r -> store.insert("questions",
            fillQuestion(new JSONObject().put("bankId", owned(r, r.get("bankId")).getString("_id")), r)));
        server.route("PUT", "/api/questions/{id}", r -> {
            JSONObject question = question(r.get("id"));
            owned(r, question.getString("bankId"));
            return fillQuestion(question, r);
        });
        server.route("DELETE", "/api/questions/{id}", r -> {
            JSONObject question = question(r.get("id"));
            owned(r, question.getString("bankId"));
            store.table("questions").remove(question.getString("_id"));
            return new JSONObject();
        });

        server.route("POST", "/api/favorites/{questionId}/toggle", r -> {
            String uid = r.need("userId", "请先登录"), id = question(r.get("questionId")).getString("_id");
            boolean collected = store.table("favorites").remove(uid + "/" + id) == null;
            if (collected) store.insert("favorites", Server.obj("_id", uid + "/" + id, "userId", uid, "questionId", id));
            return Server.obj("collected", collected);
        });
        server.route("GET", "/api/favorites/user/{uid}/grouped", r -> {
            Map<String, JSONArray> groups = favorites(r.get("uid"));
            JSONArray result = new JSONArray();
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                result.put(Server.obj("bankId", group.getKey(), "bankName", bank(group.getKey()).optString("name"),
                    "questionCount", group.getValue().length()));
            }
            return result;
        });
        server.route("GET", "/api/favorites/bank/{bankId}/user/{uid}", r ->
            Server.obj("questions", favorites(r.get("uid")).getOrDefault(r.get("bankId"), new JSONArray())));

        server.route("GET", "/api/wrong/{uid}", r -> {
            Map<String, JSONArray> groups = new LinkedHashMap<>();
            for (JSONObject wrong : store.find("wrong", x -> x.optString("userId").equals(r.get("uid")) && !x.optBoolean("mastered"))) {
                JSONObject question = store.table("questions").get(wrong.optString("questionId"));
                if (question == null) continue;
                groups.computeIfAbsent(question.getString("bankId"), key -> new JSONArray()).put(new JSONObject(question.toString())
                    .put("note", wrong.optString("note")).put("knowledgeTags", wrong.optJSONArray("knowledgeTags")));
            }
            JSONArray result = new JSONArray();
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                result.put(Server.obj("bankId", group.getKey(), "bankName", bank(group.getKey()).optString("name"),
                    "questionCount", group.getValue().length(), "questions", group.getValue()));
            }
            return result;
        });
        server.route("PUT", "/api/wrong/master", r -> wrong(r).put("mastered", true));
        server.route("PUT", "/api/wrong/metadata", r -> {
            String note = r.get("note");
            if (note.length() > 120) throw new Server.Failure(400, "错题笔记最多 120 字");
            JSONArray tags = new JSONArray();
            for (String tag : r.get("knowledgeTags").split("[,，]")) if (!tag.trim().isEmpty()) tags.put(tag.trim());
            wrong(r).put("note", note).put("knowledgeTags", tags);
            return Server.obj("note", note, "knowledgeTags", tags);
        });
    }

    JSONObject bank(String id) {
        return store.get("banks", id, "题库不存在");
    }

    JSONObject question(String id) {
        return store.get("questions", id, "题目不存在");
    }

    List<JSONObject> questions(String bankId) {
        return store.find("questions", x -> x.optString("bankId").equals(bankId));
    }

    /** The user's own and collected banks. */
    boolean visible(String uid, JSONObject bank) {
        return bank.optString("userId").equals(uid) || store.table("collections").values().stream()
            .anyMatch(x -> x.optString("userId").equals(uid) && x.optString("bankId").equals(bank.optString("_id")));
    }

    private JSONObject counted(JSONObject bank) throws Exception {
        return new JSONObject(bank.toString()).put("questionCount", questions(bank.getString("_id")).size());
    }

    /** The bank, when the request's userId owns it. */
    private JSONObject owned(Server.Request r, String bankId) {
        JSONObject bank = bank(bankId);
        if (!bank.optString("userId").equals(r.get("userId"))) throw new Server.Failure(403, "仅题库创建者可以操作");
        return bank;
    }

    private static JSONObject fill(JSONObject bank, Server.Request r) throws Exception {
        return bank.put("name", r.need("name", "请填写题库名称")).put("description", r.get("description"))
            .put("subject", r.need("subject", "请选择学科")).put("chapter", r.need("chapter", "请选择章节"))
            .put("category", r.get("category").isEmpty() ? "default" : r.get("category"))
            .put("isPublic", r.body.optBoolean("isPublic"));
    }

    private static JSONObject fillQuestion(JSONObject question, Server.Request r) throws Exception {
        if (!TYPES.contains(r.get("type"))) throw new Server.Failure(400, "题型无效");
        return question.put("type", r.get("type")).put("content", r.need("content", "请填写题干"))
            .put("options", r.body.optJSONArray("options") == null ? new JSONArray() : r.body.optJSONArray("options"))
            .put("answer", r.need("answer", "请填写答案")).put("explanation", r.get("explanation"));
    }

    /** The user's favourite questions by bank id. */
    private Map<String, JSONArray> favorites(String uid) {
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (JSONObject favorite : store.find("favorites", x -> x.optString("userId").equals(uid))) {
            JSONObject question = store.table("questions").get(favorite.optString("questionId"));
            if (question != null) groups.computeIfAbsent(question.optString("bankId"), key -> new JSONArray()).put(question);
        }
        return groups;
    }

    private JSONObject wrong(Server.Request r) {
        JSONObject wrong = activeWrong(r.get("userId"), r.get("questionId"));
        if (wrong == null) throw new Server.Failure(404, "错题不存在");
        return wrong;
    }

    /** The user's wrong-book entry for the question while not mastered, else null. */
    JSONObject activeWrong(String uid, String questionId) {
        List<JSONObject> found = store.find("wrong", x -> x.optString("userId").equals(uid)
            && x.optString("questionId").equals(questionId) && !x.optBoolean("mastered"));
        return found.isEmpty() ? null : found.get(0);
    }
}
