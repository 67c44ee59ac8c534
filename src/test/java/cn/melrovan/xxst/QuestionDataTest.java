/*
 * Plain unit tests of QuestionData's option labelling and of practice-session drafts: who may
 * resume one and what its submission holds.
 */
package cn.melrovan.xxst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class QuestionDataTest {
    @Test
    public void optionsAreLabelledFromTextOrPositionAndJudgeIgnoresThem() throws Exception {
        // A prefix such as c、 sets the upper-cased label and is stripped from the text; otherwise
        // the position names the option, so Paris at index 1 is B and Oslo at index 2 is C, giving
        // two options labelled C.
        JSONObject question = new JSONObject().put("type", "single").put("options", new JSONArray()
            .put("c、Rome").put("Paris").put(new JSONObject().put("text", "Oslo")));
        assertEquals("[{\"label\":\"C\",\"text\":\"Rome\"},{\"label\":\"B\",\"text\":\"Paris\"},{\"label\":\"C\",\"text\":\"Oslo\"}]",
            QuestionData.options(question).toString());
        question.put("type", "judge");
        // Judge questions ignore their stored options and get 正确 and 错误.
        assertEquals("[{\"label\":\"正确\",\"text\":\"正确\"},{\"label\":\"错误\",\"text\":\"错误\"}]", QuestionData.options(question).toString());
    }

    @Test
    public void onlyTheOwnersUnsubmittedConsistentDraftResumesAndSubmits() throws Exception {
        JSONArray questions = new JSONArray().put(new JSONObject().put("_id", "q1")).put(new JSONObject().put("_id", "q2"));
        JSONObject session = QuestionData.session("u1", "b1", "题库", "sequence", questions);
        assertTrue(QuestionData.canResume(session, "u1"));
        assertFalse(QuestionData.canResume(session, ""));
        assertFalse(QuestionData.canResume(session, "u2"));
        assertTrue(QuestionData.canResume(session.put("status", "pending"), "u1"));
        assertFalse(QuestionData.canResume(new JSONObject(session.toString()).put("status", "submitted"), "u1"));
        // A draft resumes only for its owner when its status is absent or pending; a submitted
        // draft is refused, and so is one whose answer count differs from its two questions.
        assertFalse(QuestionData.canResume(new JSONObject(session.toString()).put("answers", new JSONArray().put("A")), "u1"));

        session.getJSONArray("answers").put(1, "AC");
        JSONObject submission = QuestionData.submission(session, "u1", 90000);
        // Spent time is clamped to 0–86400 seconds: 90000 gives 86400 and −5 gives 0; an
        // unanswered question is sent as an empty string.
        assertEquals(86400, submission.getLong("spentSeconds"));
        assertEquals(0, QuestionData.submission(session, "u1", -5).getLong("spentSeconds"));
        assertEquals("[{\"questionId\":\"q1\",\"userAnswer\":\"\"},{\"questionId\":\"q2\",\"userAnswer\":\"AC\"}]", submission.getJSONArray("answers").toString());
        questions.getJSONObject(1).remove("_id");
        assertThrows(IllegalArgumentException.class, () -> QuestionData.submission(session, "u1", 1));
    }
}
