/*
 * Robolectric tests of the import, smart-import, order, search and recreation flows, checked both
 * on screen and in server.store. openImport logs in, opens 导入文件, optionally switches to smart
 * import and picks subject 数学 and chapter 数列. Input files come from file, which writes lines into
 * a fresh temp directory, or are built with POI and PDFBox. pick then returns a file as the result
 * of the picker that the step before it started.
 */
package cn.melrovan.xxst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ImportTest extends App {
    /**
     * One single-choice question with options and an explanation, plus one fill-in question, so
     * imports of it expect two questions.
     */
    static final String[] QUESTIONS = {"1. 等差数列 1, 3, 5 的公差是？", "A. 1", "B. 2", "答案：B", "解析：3 - 1 = 2。", "2. 等比数列 2, 4, 8 的下一项是 ____。", "答案：16"};

    private File file(String name, String... lines) throws Exception {
        File file = new File(Files.createTempDirectory("import").toFile(), name);
        Files.writeString(file.toPath(), String.join("\n", lines));
        return file;
    }

    /** Answers the system picker that the last button opened with the file. */
    private void pick(File file) {
        // Takes the next activity started for result, so the step before must have opened a
        // picker; with none pending, Robolectric returns null and .intent throws.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private void openImport(boolean smart) throws Exception {
        login();
        click("题库");
        click("导入文件");
        if (smart) click("使用智能导题");
        click("学科：请选择");
        click("数学");
        click("章节：请选择");
        click("数列");
    }

    @Test
    public void templatesAreRealFilesAtTheStandInsUrls() throws Exception {
        login();
        click("题库");
        click("导入文件");
        click("下载 Excel 模板");
        String excel = shadowOf(activity).getNextStartedActivity().getDataString();
        assertEquals(server.origin() + "/api/banks/template", excel);
        // The test fetches the template from that URL itself, and the first cell of its first
        // sheet must be the 题型 header.
        try (InputStream in = new URL(excel).openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals("题型", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        }
        click("下载 Word 模板");
        // Only the Word template's text is checked, not its URL.
        String word = shadowOf(activity).getNextStartedActivity().getDataString();
        try (InputStream in = new URL(word).openStream(); XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(in))) {
            assertTrue(text.getText().contains("答案：B"));
        }
    }

    @Test
    public void importsExcelWordAndPdfAfterTheFormsChecks() throws Exception {
        login();
        click("题库");
        click("导入文件");
        // The form's checks run in order: no file, then no subject and chapter, and only after
        // both does it refuse the .txt type.
        click("开始导入");
        toast("请先选择文件");
        click("选择文件");
        pick(file("题目.txt", QUESTIONS));
        click("开始导入");
        toast("请选择学科与章节");
        click("学科：请选择");
        click("数学");
        click("章节：请选择");
        click("数列");
        click("开始导入");
        toast("请选择 Excel、Word 或 PDF 文件");

        File excel = new File(Files.createTempDirectory("import").toFile(), "数列.xlsx");
        try (InputStream in = new URL(server.origin() + "/api/banks/template").openStream(); XSSFWorkbook book = new XSSFWorkbook(in);
             FileOutputStream out = new FileOutputStream(excel)) {
            // createRow(3) is zero-based, so this is sheet row 4; since it holds only a type, it
            // is expected to be skipped with a warning while two questions still import.
            book.getSheetAt(0).createRow(3).createCell(0).setCellValue("单选题");
            book.write(out);
        }
        click("选择文件");
        pick(excel);
        click("开始导入");
        click("确认导入");
        waitFor("成功导入 2 道题目。\n导入预警：\n第 4 行：缺少题干或答案，已跳过");
        click("查看题库");
        waitFor("2 道题 · 数学 / 数列");

        File word = new File(Files.createTempDirectory("import").toFile(), "数列.docx");
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(word)) {
            for (String line : QUESTIONS) document.createParagraph().createRun().setText(line);
            document.write(out);
        }
        File pdf = new File(Files.createTempDirectory("import").toFile(), "数列.pdf");
        try (PDDocument document = new PDDocument(); InputStream font = getClass().getResourceAsStream("/fonts/DroidSansFallback.ttf")) {
            PDPage page = new PDPage();
            document.addPage(page);
            // Standard 14 Helvetica encodes only single-byte WinAnsi text and cannot show Chinese,
            // so CJK runs use a Type0 font embedded from DroidSansFallback.ttf.
            PDFont chinese = PDType0Font.load(document, font), latin = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                // Each newLine drops 16 units from the first baseline at (50, 700), so the seven
                // lines end at y 604.
                text.setLeading(16);
                text.newLineAtOffset(50, 700);
                for (String line : QUESTIONS) {
                    // The zero-width lookarounds split only where ASCII meets non-ASCII, so each
                    // run holds one kind: 1. 等差数列 1, 3, 5 的公差是？ gives "1. ", "等差数列", " 1, 3, 5 "
                    // and "的公差是？".
                    for (String run : line.split("(?<=\\p{ASCII})(?=\\P{ASCII})|(?<=\\P{ASCII})(?=\\p{ASCII})")) {
                        // Each run is uniform, so its first character picks the font; the
                        // full-width ？ is above 127.
                        text.setFont(run.charAt(0) < 128 ? latin : chinese, 12);
                        text.showText(run);
                    }
                    text.newLine();
                }
                text.endText();
            }
            document.save(pdf);
        }
        for (File file : new File[]{word, pdf}) {
            click("题库");
            click("导入文件");
            click("选择文件");
            pick(file);
            click("开始导入");
            click("确认导入");
            waitFor("成功导入 2 道题目。");
            click("取消");
        }
        // With no bank name typed, each of the three imports must create its own bank named 题目
        // with two questions, which makes six in all.
        assertEquals(3, server.store.find("banks", bank -> bank.optString("name").equals("题目")).size());
        assertEquals(6, server.store.table("questions").size());
    }

    @Test
    public void smartImportUsesACreditAndGivesItBackWhenNothingIsFound() throws Exception {
        openImport(true);
        waitFor("免费剩余 3 次 · 赠送 0 次 · 已购 0 次");
        click("选择文件");
        pick(file("讲义.txt", QUESTIONS));
        click("使用一次额度并导入");
        click("确认导入");
        waitFor("服务器解析中 · 已处理 0 / 1 片\n已识别 0 道题");
        // Advancing the main looper's clock by two seconds runs the work queued on it for that
        // span, after which the job is expected to be done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("导入完成，共 2 道题");
        click("查看题库");
        waitFor("2 道题 · 数学 / 数列");

        activity.onBackPressed();
        // Back on the smart form, the counter shows one credit spent: 3 free became 2.
        activity.onBackPressed();
        waitFor("免费剩余 2 次 · 赠送 0 次 · 已购 0 次");
        click("选择文件");
        pick(file("空白.txt", "没有题目"));
        click("使用一次额度并导入");
        click("确认导入");
        waitFor("服务器解析中 · 已处理 0 / 1 片\n已识别 0 道题");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("未识别到题目，请检查文件内容\n本次消耗次数已退还。");
        // The count is still 2 after the empty file, so its credit came back; iterator().next()
        // reads the first user in the store.
        assertEquals(2, server.store.table("users").values().iterator().next().getInt("freeRemaining"));
        activity.onBackPressed();
        click("查看最近导题任务");
        waitFor("未识别到题目，请检查文件内容\n本次消耗次数已退还。");
    }

    @Test
    public void aSecondConfirmOfOneSmartImportUsesNoSecondCredit() throws Exception {
        openImport(true);
        click("选择文件");
        pick(file("讲义.txt", QUESTIONS));
        // Two clicks before confirming must still spend only one of the 3 free credits.
        View button = ready("使用一次额度并导入");
        button.performClick();
        button.performClick();
        click("确认导入");
        waitFor("服务器解析中 · 已处理 0 / 1 片\n已识别 0 道题");
        confirmLeftover();
        assertEquals(2, server.store.table("users").values().iterator().next().getInt("freeRemaining"));
    }

    @Test
    public void promoCodes() throws Exception {
        openImport(true);
        click("兑换优惠码");
        // An empty code, an unknown code and xxst2026 each get their own reply; the last one
        // raises the gifted count to 5.
        click("兑换");
        toast("请输入优惠码");
        type("优惠码", "NOPE");
        click("兑换");
        waitFor("优惠码无效");
        click("确定");
        type("优惠码", "xxst2026");
        click("兑换");
        waitFor("兑换成功");
        click("确定");
        activity.onBackPressed();
        waitFor("免费剩余 3 次 · 赠送 5 次 · 已购 0 次");
    }

    @Test
    public void ordersPageDetailSyncAndCancel() throws Exception {
        String uid = login().getString("_id");
        // Order i costs i yuan and is 12 − i days old, so T11 is the newest and the only pending
        // order, and T1 is the oldest.
        for (int i = 1; i <= 11; i++) {
            server.store.insert("orders", new JSONObject().put("userId", uid).put("status", i == 11 ? "pending" : "paid")
                .put("amountYuan", i + ".00").put("outTradeNo", "T" + i).put("createdAt", java.time.LocalDateTime.now().minusDays(12 - i).toString()));
        }
        click("我的");
        click("订单记录");
        waitFor("已支付 · ¥2.00");
        // The list shows newest first in pages of ten: page one runs from T11 down to T2 at ¥2.00,
        // so T1 appears only after 下一页.
        assertNull(find("已支付 · ¥1.00"));
        click("下一页");
        click("已支付 · ¥1.00");
        waitFor("订单号：T1");
        assertNull(find("取消订单"));
        activity.onBackPressed();
        click("待支付 · ¥11.00");
        // Syncing leaves the pending order unpaid, so it can still be cancelled.
        click("同步订单状态");
        waitFor("同步订单状态");
        waitFor("待支付");
        click("取消订单");
        click("确认取消");
        waitFor("已取消");
    }

    @Test
    public void textSearchFindsAndOpensQuestions() throws Exception {
        // Both banks belong to a fresh id; only the public question contains both keywords, so one
        // match is expected.
        question(bank(backend.Server.id(), "公开数列", true), "fill", "等比数列 2, 4, 8 的下一项是？", "16");
        question(bank(backend.Server.id(), "私有数列", false), "fill", "等比数列的私有题", "1");
        login();
        click("搜题");
        click("搜索题目");
        toast("请输入关键词");
        type("输入题干关键词", "等比数列 下一项");
        click("搜索题目");
        waitFor("匹配结果（1）");
        click("等比数列 2, 4, 8 的下一项是？");
        waitFor("参考答案");
        waitFor("16");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoSearchFromGalleryAndCamera() throws Exception {
        question(bank(login().getString("_id"), "数列练习", false), "fill", "等差数列的公差是多少", "2");
        Bitmap photo = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        canvas.drawText("等差数列的公差是多少", 40, 100, paint);
        File gallery = new File(Files.createTempDirectory("photo").toFile(), "题目.png");
        try (FileOutputStream out = new FileOutputStream(gallery)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click("搜题");
        click("从相册选择");
        pick(gallery);
        click("上传并识别题目");
        waitFor("识别出的题干");
        click("等差数列的公差是多少");
        waitFor("参考答案");

        click("搜题");
        click("拍照搜题");
        click("打开相机");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The reply puts the bitmap in the data extra, as the capture intent does when no output
        // file is given.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        click("上传并识别题目");
        waitFor("识别出的题干");
        waitFor("等差数列的公差是多少");
    }

    @Test
    public void importFormSurvivesRecreation() throws Exception {
        openImport(false);
        type("题库名称", "保留的名字");
        click("公开题库，允许他人查看与收录");
        click("选择文件");
        activity = controller.recreate().get();
        // The picker result goes straight to the recreated instance, which must accept it and
        // still hold the name, checkbox, subject and chapter set earlier.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("题目.pdf", "x"))));
        waitFor("题目.pdf");
        waitFor("学科：数学");
        waitFor("章节：数列");
        assertTrue(((CheckBox) find("公开题库，允许他人查看与收录")).isChecked());
        assertFalse(find("保留的名字") == null);
    }
}
