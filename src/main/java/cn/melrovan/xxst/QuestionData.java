/*
 * Normalizes question-bank JSON into labeled options, builds a fresh practice session object, and
 * turns a finished session into a submission payload. session() fills one empty answer slot per
 * question, and canResume() later checks that this length still matches. submission() only
 * proceeds once canResume() passes, so a session must have an owner, be non-empty and consistent,
 * and not yet be submitted.
 */
package cn.melrovan.xxst;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuestionData {
    /**
     * Matches one letter, a separator (period, enumeration comma, closing parenthesis or
     * full-width period), optional spaces and the rest of the line. For example, "B. Paris" gives
     * label "B" and text "Paris", and "b)x" also matches because the flag makes the letter
     * case-insensitive.
     */
    private static final Pattern OPTION = Pattern.compile(
        "^([A-Z])[.、)．]\\s*(.*)$", Pattern.CASE_INSENSITIVE);

    private QuestionData() {
    }

    /**
     * For type "judge", the stored options are ignored and two fixed entries are returned, each
     * with label equal to text. For any other type, every stored entry becomes a {label, text}
     * object in order. The fallback label comes from the entry's position, so index 2 gives "C".
     */
    static JSONArray options(JSONObject q) {
        JSONArray r = new JSONArray();
        if ("judge".equals(q.optString("type"))) {
            return r.put(Json.of("label", "正确", "text", "正确"))
                .put(Json.of("label", "错误", "text", "错误"));
        }
        JSONArray original = Json.arr(q.opt("options"));
        for (int i = 0; i < original.length(); i++) {
            Object item = original.opt(i);
            String fallback = String.valueOf((char) ('A' + i));
            if (item instanceof JSONObject) {
                JSONObject o = Json.obj(item);
                String label = o.optString("label");
                if (label.isEmpty()) label = fallback;
                r.put(Json.of("label", label, "text", o.optString("text")));
            } else {
                // Entries that are not objects are turned into strings. Under the pattern,
                // "c、Rome" becomes C/Rome. A plain "Rome" at index 0 keeps its full text under
                // label A.
                String raw = String.valueOf(item);
                Matcher m = OPTION.matcher(raw);
                if (m.matches()) {
                    r.put(Json.of("label", m.group(1).toUpperCase(Locale.ROOT), "text", m.group(2)));
                } else {
                    r.put(Json.of("label", fallback, "text", raw));
                }
            }
        }
        return r;
    }

    /**
     * Answers start as one empty string per question so their indices line up with the questions.
     * The session starts at index 0, with 0 seconds and status "draft".
     */
    static JSONObject session(
        String uid, String bid, String title, String mode, JSONArray questions
    ) {
        JSONArray saved = new JSONArray();
        for (int i = 0; i < questions.length(); i++) saved.put("");
        return Json.of(
            "bankId", bid,
            "title", title,
            "mode", mode,
            "questions", questions,
            "answers", saved,
            "index", 0,
            "status", "draft",
            "owner", uid,
            "seconds", 0
        );
    }

    /**
     * Returns false for an empty uid, a different owner, no questions, an answers array of a
     * different length, or status "submitted". Any other status passes.
     */
    static boolean canResume(JSONObject s, String uid) {
        JSONArray questions = Json.arr(s.opt("questions"));
        return !uid.isEmpty()
            && uid.equals(s.optString("owner"))
            && questions.length() > 0
            && Json.arr(s.opt("answers")).length() == questions.length()
            && !"submitted".equals(s.optString("status"));
    }

    /**
     * Throws if canResume fails or any question lacks an "_id". Answers are paired with questions
     * by position. Time is clamped to 0..86400, so -5 becomes 0 and 90000 becomes 86400.
     * totalScore is always 100.
     */
    static JSONObject submission(JSONObject s, String uid, long seconds) {
        if (!canResume(s, uid)) throw new IllegalArgumentException("Invalid session owner or answers");
        JSONArray questions = Json.arr(s.opt("questions"));
        JSONArray answers = Json.arr(s.opt("answers"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.optJSONObject(i);
            if (q == null || q.optString("_id").isEmpty()) {
                throw new IllegalArgumentException("Missing question id");
            }
            out.put(Json.of(
                "questionId", q.optString("_id"),
                "userAnswer", answers.optString(i)
            ));
        }
        return Json.of(
            "userId", uid,
            "bankId", s.optString("bankId"),
            "mode", s.optString("mode"),
            "answers", out,
            "spentSeconds", Math.min(86400L, Math.max(0L, seconds)),
            "totalScore", 100
        );
    }
}
