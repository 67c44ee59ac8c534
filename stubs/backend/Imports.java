/*
 * Stand-in backend, import and search: the Excel and Word templates, file import (Apache POI for
 * Excel and Word, PDFBox for PDF), text and photo search (Debian's tesseract reads the photo), promo
 * codes and smart import. Billing is a stand-in that answers unpaid: orders are only those already in
 * the store, a sync leaves a pending order pending, and paid credits stay 0. The AI parser is a
 * stand-in too: a smart import reads its file as a plain import does, one poll after it starts.
 */
package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.json.JSONObject;

final class Imports {
    static final int FREE_IMPORTS = 3;
    static final String[] TYPE_NAMES = {"单选题", "single", "多选题", "multi", "判断题", "judge", "填空题", "fill", "问答题", "essay", "任选题", "optional"};
    static final String[] HEADER = {"题型", "题干", "选项A", "选项B", "选项C", "选项D", "选项E", "选项F", "答案", "解析"};
    static final String[] TEXT_FORMAT = {
        "每道题以题号开头，选项每行一个，以“答案：”和“解析：”行结束；可加“题型：”行，不写时按选项与答案判断。",
        "1. 等差数列 1, 3, 5 的公差是？", "A. 1", "B. 2", "C. 3", "答案：B", "解析：3 - 1 = 2。",
        "2. 等比数列 2, 4, 8 的下一项是 ____。", "答案：16", "解析：公比为 2。"};
    /** Seed promo codes and the smart-import credits each gives. */
    public static final Map<String, Integer> PROMO_CODES = new HashMap<>(Map.of("XXST2026", 5, "WELCOME3", 3));
    private static final Pattern QUESTION = Pattern.compile("^\\s*\\d+\\s*[.、．)）]\\s*(.*)$"),
        OPTION = Pattern.compile("^\\s*([A-F])\\s*[.、．)）]\\s*(.*)$"),
        FIELD = Pattern.compile("^\\s*(答案|解析|题型)\\s*[:：]\\s*(.*)$");

    private final Server server;
    private final Store store;

    Imports(Server server) {
        this.server = server;
        this.store = server.store;
        server.route("GET", "/api/banks/template", r -> {
            try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                Sheet sheet = book.createSheet("题目");
                String[][] rows = {HEADER, {"单选题", "等差数列 1, 3, 5 的公差是？", "1", "2", "3", "", "", "", "B", "3 - 1 = 2。"},
                    {"填空题", "等比数列 2, 4, 8 的下一项是 ____。", "", "", "", "", "", "", "16", "公比为 2。"}};
                for (int i = 0; i < rows.length; i++) {
                    Row row = sheet.createRow(i);
                    for (int j = 0; j < rows[i].length; j++) row.createCell(j).setCellValue(rows[i][j]);
                }
                book.write(out);
                return new Server.Reply("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray());
            }
        });
        server.route("GET", "/api/banks/template-word", r -> {
            try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                for (String line : TEXT_FORMAT) document.createParagraph().createRun().setText(line);
                document.write(out);
                return new Server.Reply("application/vnd.openxmlformats-officedocument.wordprocessingml.document", out.toByteArray());
            }
        });
        for (String path : new String[]{"/api/banks/upload", "/api/banks/upload-word", "/api/banks/upload-pdf"}) {
            server.route("POST", path, r -> {
                List<String> warnings = new ArrayList<>();
                List<JSONObject> questions = read(file(r), warnings);
                if (questions.isEmpty()) throw new Server.Failure(400, "未识别到题目，请按模板格式整理文件");
                JSONObject bank = create(r, questions);
                return Server.obj("questionCount", questions.size(), "warnings", Server.list(warnings), "bank", Server.obj("_id", bank.get("_id")));
            });
        }

        server.route("GET", "/api/xpay/orders/{uid}", r -> {
            String uid = server.accounts.user(r.get("uid")).getString("_id");
            String since = LocalDateTime.now().minusMonths(Accounts.parse(r.get("months"), 12)).toString();
            List<JSONObject> orders = store.find("orders", x -> x.optString("userId").equals(uid) && x.optString("createdAt").compareTo(since) >= 0);
            Collections.reverse(orders);
            int page = Math.max(1, Accounts.parse(r.get("page"), 1)), from = Math.min(orders.size(), (page - 1) * 10);
            JSONArray list = new JSONArray();
            for (JSONObject order : orders.subList(from, Math.min(orders.size(), from + 10))) list.put(order(order));
            return Server.obj("list", list, "hasMore", from + 10 < orders.size());
        });
        server.route("GET", "/api/xpay/orders/{uid}/{orderId}", r -> order(owned(r.get("uid"), r.get("orderId"))));
        server.route("POST", "/api/xpay/orders/{orderId}/sync", r -> order(owned(r.get("userId"), r.get("orderId"))));
        server.route("POST", "/api/xpay/orders/{orderId}/cancel", r -> {
            JSONObject order = owned(r.get("userId"), r.get("orderId"));
            if (!"pending".equals(order.optString("status"))) throw new Server.Failure(409, "仅可取消待支付订单");
            return order(order.put("status", "cancelled"));
        });
        server.route("GET", "/api/xpay/entitlement/{uid}", r -> {
            JSONObject user = server.accounts.user(r.get("uid"));
            return Server.obj("freeRemaining", user.optInt("freeRemaining", FREE_IMPORTS), "bonusCredits", user.optInt("bonusCredits"),
                "paidCredits", user.optInt("paidCredits"));
        });
        server.route("POST", "/api/xpay/redeem-code", r -> {
            JSONObject user = server.accounts.user(r.get("userId"));
            String code = r.need("code", "请输入优惠码").toUpperCase(Locale.ROOT);
            Integer credits = PROMO_CODES.get(code);
            if (credits == null) throw new Server.Failure(404, "优惠码无效");
            String key = user.getString("_id") + "/" + code;
            if (store.table("redeemed").containsKey(key)) throw new Server.Failure(409, "该优惠码已使用");
            store.insert("redeemed", Server.obj("_id", key));
            return Accounts.view(user.put("bonusCredits", user.optInt("bonusCredits") + credits));
        });

        server.route("POST", "/api/xpay/ai-import/upload", r -> {
            JSONObject user = server.accounts.user(r.get("userId"));
            Server.Part file = file(r);
            String credit = user.optInt("freeRemaining", FREE_IMPORTS) > 0 ? "freeRemaining"
                : user.optInt("bonusCredits") > 0 ? "bonusCredits" : user.optInt("paidCredits") > 0 ? "paidCredits" : null;
            if (credit == null) throw new Server.Failure(402, "智能导题次数不足");
            user.put(credit, user.optInt(credit, FREE_IMPORTS) - 1);
            JSONObject fields = new JSONObject();
            for (String name : new String[]{"userId", "bankName", "subject", "chapter", "isPublic"}) fields.put(name, r.get(name));
            JSONObject task = store.insert("tasks", Server.obj("userId", user.getString("_id"), "status", "processing", "credit", credit,
                "fields", fields, "fileName", file.fileName));
            files.put(task.getString("_id"), file);
            return Server.obj("recordId", task.get("_id"));
        });
        server.route("GET", "/api/xpay/ai-import/latest", r -> {
            List<JSONObject> tasks = store.find("tasks", x -> x.optString("userId").equals(r.get("userId")));
            return tasks.isEmpty() ? new JSONObject() : Server.obj("recordId", tasks.get(tasks.size() - 1).get("_id"));
        });
        server.route("GET", "/api/xpay/ai-import/records/{recordId}", r -> poll(task(r)));
        server.route("POST", "/api/xpay/ai-import/records/{recordId}/seen", r -> task(r).put("seen", true));

        server.route("POST", "/api/questions/search", r ->
            Server.obj("matches", search(r.get("userId"), r.need("keyword", "请输入关键词"), Accounts.parse(r.get("limit"), 30))));
        server.route("POST", "/api/questions/photo-search", r -> {
            String text = ocr(r.parts.get("image"));
            return Server.obj("recognizedText", text, "matches", text.isEmpty() ? new JSONArray() : search(r.get("userId"), text, 30));
        });
    }

    /** Uploaded files of smart-import tasks, by task id. */
    private final Map<String, Server.Part> files = new HashMap<>();

    private static Server.Part file(Server.Request r) {
        Server.Part file = r.parts.get("file");
        if (file == null || file.fileName == null || file.data.length == 0) throw new Server.Failure(400, "请选择文件");
        return file;
    }

    private JSONObject create(Server.Request r, List<JSONObject> questions) throws Exception {
        JSONObject bank = store.insert("banks", Server.obj("userId", server.accounts.user(r.get("userId")).getString("_id"),
            "name", r.need("bankName", "请填写题库名称"), "description", "", "subject", r.need("subject", "请选择学科"),
            "chapter", r.need("chapter", "请选择章节"), "category", "default", "isPublic", "true".equals(r.get("isPublic"))));
        for (JSONObject question : questions) store.insert("questions", question.put("bankId", bank.get("_id")));
        return bank;
    }

    /** Reads the questions of a file by its extension: Excel rows, else numbered text. */
    static List<JSONObject> read(Server.Part file, List<String> warnings) throws Exception {
        String name = file.fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".xlsx") || name.endsWith(".xls")) return sheet(file.data, warnings);
        String text;
        if (name.endsWith(".docx")) {
            try (XWPFWordExtractor word = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(file.data)))) {
                text = word.getText();
            }
        } else if (name.endsWith(".doc")) {
            try (WordExtractor word = new WordExtractor(new ByteArrayInputStream(file.data))) {
                text = word.getText();
            }
        } else if (name.endsWith(".pdf")) {
            try (PDDocument pdf = Loader.loadPDF(file.data)) {
                text = new PDFTextStripper().getText(pdf);
            }
        } else {
            text = new String(file.data, StandardCharsets.UTF_8);
        }
        return text(text, warnings);
    }

    private static List<JSONObject> sheet(byte[] data, List<String> warnings) throws Exception {
        List<JSONObject> questions = new ArrayList<>();
        DataFormatter format = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(data))) {
            for (Row row : book.getSheetAt(0)) {
                if (row.getRowNum() == 0) continue;
                String[] cells = new String[HEADER.length];
                for (int i = 0; i < cells.length; i++) cells[i] = format.formatCellValue(row.getCell(i)).trim();
                if (String.join("", cells).isEmpty()) continue;
                JSONArray options = new JSONArray();
                for (int i = 2; i < 8; i++) if (!cells[i].isEmpty()) options.put(Server.obj("label", String.valueOf((char) ('A' + i - 2)), "text", cells[i]));
                add(questions, warnings, "第 " + (row.getRowNum() + 1) + " 行", cells[0], cells[1], options, cells[8], cells[9]);
            }
        }
        return questions;
    }

    /** Numbered questions, "A. …" option lines, then 答案：/解析： (and an optional 题型：) lines. */
    static List<JSONObject> text(String text, List<String> warnings) throws Exception {
        List<JSONObject> questions = new ArrayList<>();
        String[] block = null;
        JSONArray options = null;
        int number = 0, field = 0;
        for (String line : (text + "\n0. ").split("\\r?\\n")) {
            Matcher question = QUESTION.matcher(line), option = OPTION.matcher(line), named = FIELD.matcher(line);
            if (question.matches()) {
                if (block != null) add(questions, warnings, "第 " + number + " 题", block[0], block[1], options, block[2], block[3]);
                number++;
                block = new String[]{"", question.group(1).trim(), "", ""};
                options = new JSONArray();
                field = 1;
            } else if (block == null || line.trim().isEmpty()) {
                continue;
            } else if (option.matches() && field == 1) {
                options.put(Server.obj("label", option.group(1), "text", option.group(2).trim()));
            } else if (named.matches()) {
                field = named.group(1).equals("答案") ? 2 : named.group(1).equals("解析") ? 3 : 0;
                block[field] = named.group(2).trim();
            } else if (options.length() > 0 && field == 1) {
                JSONObject last = options.getJSONObject(options.length() - 1);
                last.put("text", last.getString("text") + line.trim());
            } else {
                block[field] = (block[field] + "\n" + line.trim()).trim();
            }
        }
        return questions;
    }

    private static void add(List<JSONObject> questions, List<String> warnings, String where, String type, String content,
                            JSONArray options, String answer, String explanation) throws Exception {
        if (content.isEmpty() || answer.isEmpty()) {
            warnings.add(where + "：缺少题干或答案，已跳过");
            return;
        }
        String code = null;
        for (int i = 0; i < TYPE_NAMES.length; i += 2) if (type.equals(TYPE_NAMES[i]) || type.equals(TYPE_NAMES[i + 1])) code = TYPE_NAMES[i + 1];
        if (code == null && !type.isEmpty()) {
            warnings.add(where + "：无法识别的题型“" + type + "”，已跳过");
            return;
        }
        if (code == null) {
            code = options.length() > 0 ? (answer.replaceAll("[^A-Fa-f]", "").length() > 1 ? "multi" : "single")
                : answer.matches("正确|错误|对|错|√|×") ? "judge" : "fill";
        }
        if (code.equals("judge")) answer = answer.matches("正确|对|√") ? "正确" : answer.matches("错误|错|×") ? "错误" : answer;
        if (code.equals("multi") || code.equals("single") || code.equals("optional")) answer = answer.toUpperCase(Locale.ROOT).replaceAll("[^A-F]", "");
        if (options.length() == 0 && (code.equals("single") || code.equals("multi"))) {
            warnings.add(where + "：选择题缺少选项，已跳过");
            return;
        }
        questions.add(Server.obj("type", code, "content", content, "options", options, "answer", answer, "explanation", explanation));
    }

    private static JSONObject order(JSONObject order) throws Exception {
        String status = order.optString("status");
        return Server.obj("orderId", order.get("_id"), "outTradeNo", order.optString("outTradeNo"), "status", status,
            "statusText", status.equals("paid") ? "已支付" : status.equals("cancelled") ? "已取消" : "待支付",
            "amountYuan", order.optString("amountYuan"), "creditStatusText", status.equals("paid") ? "次数已到账" : "次数未到账",
            "createTimeText", order.optString("createdAt").replace('T', ' '));
    }

    private JSONObject owned(String uid, String orderId) {
        JSONObject order = store.get("orders", orderId, "订单不存在");
        if (!order.optString("userId").equals(uid)) throw new Server.Failure(404, "订单不存在");
        return order;
    }

    private JSONObject task(Server.Request r) {
        JSONObject task = store.get("tasks", r.get("recordId"), "导题任务不存在");
        if (!task.optString("userId").equals(r.get("userId"))) throw new Server.Failure(404, "导题任务不存在");
        return task;
    }

    /** The first poll shows the task processing; the next one reads the file and ends it. */
    private JSONObject poll(JSONObject task) throws Exception {
        if (task.optString("status").equals("processing") && !task.optBoolean("started")) {
            task.put("started", true).put("aiProgress", Server.obj("done", 0, "total", 1, "questions", 0));
        } else if (task.optString("status").equals("processing")) {
            List<JSONObject> questions = new ArrayList<>();
            try {
                questions = read(files.remove(task.getString("_id")), new ArrayList<>());
            } catch (Exception unreadable) {
                // An unreadable file yields no question, so the task fails below.
            }
            if (questions.isEmpty()) {
                JSONObject user = server.accounts.user(task.getString("userId"));
                user.put(task.getString("credit"), user.optInt(task.getString("credit")) + 1);
                task.put("status", "failed").put("errorMsg", "未识别到题目，请检查文件内容").put("creditRefunded", true);
            } else {
                Server.Request fields = new Server.Request();
                fields.body = task.getJSONObject("fields");
                JSONObject bank = create(fields, questions);
                task.put("status", "done").put("resultCount", questions.size()).put("bankId", bank.get("_id"))
                    .put("aiProgress", Server.obj("done", 1, "total", 1, "questions", questions.size()));
            }
        }
        return task;
    }

    /** Questions the user can see (own, collected and public banks), by how much of the keyword each holds. */
    private JSONArray search(String uid, String keyword, int limit) throws Exception {
        String wanted = keyword.replaceAll("[\\s\\p{P}]", "");
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject bank : store.find("banks", x -> x.optBoolean("isPublic") || server.banks.visible(uid, x))) {
            for (JSONObject question : server.banks.questions(bank.getString("_id"))) {
                String content = question.optString("content");
                int hits = 0;
                for (int i = 0; i < wanted.length(); i++) if (content.indexOf(wanted.charAt(i)) >= 0) hits++;
                int score = wanted.isEmpty() ? 0 : content.contains(wanted) ? 100 : hits * 100 / wanted.length();
                if (score >= 50) matches.add(Server.obj("_id", question.get("_id"), "content", content,
                    "bankName", bank.optString("name"), "scorePercent", score));
            }
        }
        matches.sort((a, b) -> b.optInt("scorePercent") - a.optInt("scorePercent"));
        return Server.list(matches.subList(0, Math.min(limit, matches.size())));
    }

    /** The photo's text, read by tesseract (Chinese and English). */
    private static String ocr(Server.Part image) throws Exception {
        if (image == null || image.data.length == 0) throw new Server.Failure(400, "请选择图片");
        File file = File.createTempFile("photo", ".img");
        try {
            Files.write(file.toPath(), image.data);
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "chi_sim+eng", "--psm", "6").redirectErrorStream(false).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new Server.Failure(422, "图片无法识别，请换一张清晰的图片");
            return text.replaceAll("(?<=[\\u4e00-\\u9fa5])\\s+(?=[\\u4e00-\\u9fa5])", "").replaceAll("\\s+", " ").trim();
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }
}
