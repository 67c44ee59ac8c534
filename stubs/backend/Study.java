/*
 * Stand-in backend, study side: practice and exam papers, grading of submitted answers (which
 * records every answer and keeps the wrong-answer book), the stats summary, and image files for
 * questions under /files/{name}.
 */
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class Study {
    private final Server server;
    private final Store store;

    Study(Server server) {
        this.server = server;
        this.store = server.store;
        server.route("POST", "/api/practice/start", r -> Server.list(paper(r, r.get("mode").equals("random"))));
        server.route("POST", "/api/exam/start", r -> {
            List<JSONObject> questions = paper(r, true);
            int count = r.body.optInt("questionCount");
            if (count < 1) throw new Server.Failure(400, "请输入 1-200");
            return Server.obj("questions", Server.list(questions.subList(0, Math.min(count, questions.size()))));
        });
        server.route("POST", "/api/practice/submit-batch", r -> submit(r, false));
        server.route("POST", "/api/exam/submit", r -> submit(r, true));
        server.route("GET", "/api/users/{uid}/stats-summary", r -> stats(server.accounts.user(r.get("uid"))));
        server.route("GET", "/files/{name}", r -> {
            byte[] data = server.files.get(r.get("name"));
            if (data == null) throw new Server.Failure(404, "文件不存在");
            return new Server.Reply(r.get("name").endsWith(".png") ? "image/png" : "application/octet-stream", data);
        });
    }

    /** The bank's questions, in order or shuffled. */
    private List<JSONObject> paper(Server.Request r, boolean shuffled) {
        List<JSONObject> questions = server.banks.questions(server.banks.bank(r.get("bankId")).optString("_id"));
        if (shuffled) Collections.shuffle(questions);
        return questions;
    }

    /** Whether the answer is right for the question's type; an essay is right once answered. */
    static boolean grade(JSONObject question, String answer) {
        String given = answer.trim(), expected = question.optString("answer").trim();
        switch (question.optString("type", "single")) {
            case "multi":
                return letters(given).equals(letters(expected));
            case "fill":
                return given.equals(expected);
            case "essay":
                return !given.isEmpty();
            default:
                return given.equalsIgnoreCase(expected);
        }
    }

    private static String letters(String value) {
        TreeSet<Character> set = new TreeSet<>();
        for (char letter : value.toUpperCase(Locale.ROOT).toCharArray()) if (letter >= 'A' && letter <= 'Z') set.add(letter);
        return set.toString();
    }

    private JSONObject submit(Server.Request r, boolean exam) throws Exception {
        JSONObject user = server.accounts.user(r.get("userId"));
        JSONArray answers = r.body.optJSONArray("answers");
        if (answers == null || answers.length() == 0) throw new Server.Failure(400, "没有可提交的作答");
        JSONArray results = new JSONArray();
        int correct = 0;
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            JSONObject question = server.banks.question(answer.optString("questionId"));
            String given = answer.optString("userAnswer");
            boolean right = grade(question, given);
            if (right) correct++;
            if (!given.trim().isEmpty()) {
                store.insert("answers", Server.obj("userId", user.getString("_id"), "bankId", question.getString("bankId"),
                    "questionId", question.getString("_id"), "isCorrect", right,
                    "answeredAt", LocalDateTime.now().withNano(0).toString().replace('T', ' ')));
            }
            wrongBook(user, question, right);
            results.put(Server.obj("questionId", question.getString("_id"), "isCorrect", right, "userAnswer", given,
                "correctAnswer", question.optString("answer"), "explanation", question.optString("explanation")));
        }
        JSONObject reply = Server.obj("totalCount", answers.length(), "correctCount", correct, "results", results);
        if (exam) reply.put("score", Math.round(correct * r.body.optDouble("totalScore", 100) / answers.length()));
        return reply;
    }

    /** A wrong answer puts the question in the book; right answers in a row take it out at the user's rule. */
    private void wrongBook(JSONObject user, JSONObject question, boolean right) throws Exception {
        JSONObject wrong = server.banks.activeWrong(user.getString("_id"), question.getString("_id"));
        if (!right) {
            if (wrong == null) {
                store.insert("wrong", Server.obj("userId", user.getString("_id"), "questionId", question.getString("_id"),
                    "bankId", question.getString("bankId"), "note", "", "knowledgeTags", new JSONArray(), "rightCount", 0));
            } else {
                wrong.put("rightCount", 0);
            }
            return;
        }
        if (wrong == null) return;
        wrong.put("rightCount", wrong.optInt("rightCount") + 1);
        if (wrong.getInt("rightCount") >= user.optInt("wrongMasterRightCount", 1)) wrong.put("mastered", true);
    }

    private JSONObject stats(JSONObject user) throws Exception {
        String id = user.getString("_id");
        List<JSONObject> answers = store.find("answers", x -> x.optString("userId").equals(id));
        int correct = 0;
        Map<String, int[]> banks = new LinkedHashMap<>();
        Map<String, String> last = new HashMap<>();
        for (JSONObject answer : answers) {
            int right = answer.optBoolean("isCorrect") ? 1 : 0;
            correct += right;
            int[] counts = banks.computeIfAbsent(answer.optString("bankId"), key -> new int[2]);
            counts[0]++;
            counts[1] += right;
            last.put(answer.optString("bankId"), answer.optString("answeredAt"));
        }
        int streak = 0;
        for (LocalDate day = LocalDate.now(); answeredOn(answers, day); day = day.minusDays(1)) streak++;
        List<JSONObject> progress = new ArrayList<>();
        for (Map.Entry<String, int[]> bank : banks.entrySet()) {
            int[] counts = bank.getValue();
            progress.add(Server.obj("bankId", bank.getKey(), "totalAnswered", counts[0],
                "accuracy", percent(counts[1], counts[0]), "lastAnsweredAt", last.get(bank.getKey())));
        }
        progress.sort((a, b) -> b.optString("lastAnsweredAt").compareTo(a.optString("lastAnsweredAt")));
        List<JSONObject> wrong = store.find("wrong", x -> x.optString("userId").equals(id));
        long mastered = wrong.stream().filter(x -> x.optBoolean("mastered")).count();
        return Server.obj("overview", Server.obj("totalAnswered", answers.size(), "totalCorrect", correct,
            "accuracy", percent(correct, answers.size()), "streakDays", streak,
            "totalWrongActive", wrong.size() - mastered, "totalWrongMastered", mastered, "bankCount", banks.size()),
            "bankProgress", Server.list(progress));
    }

    private static boolean answeredOn(List<JSONObject> answers, LocalDate day) {
        return answers.stream().anyMatch(x -> x.optString("answeredAt").startsWith(day.toString()));
    }

    /** A share in %, one decimal. */
    private static double percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(part * 1000.0 / whole) / 10.0;
    }
}
