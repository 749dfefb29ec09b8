/*
 * Tests the picture-import form end to end. Zips built once in a static temp dir are uploaded and
 * PmmPictureTask sorts them; the form fills rows, asks about covering existing pictures, and runs
 * PmmImportPictureTask to write the goods. Direct picture uploads and save checks are covered too.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class PmmImportPicturePluginTest {
    /**
     * Static so the zips made once in BeforeAll serve every test. scenario passes the directory to
     * the stub as context files.
     */
    @TempDir
    static Path files;

    @BeforeAll
    static void zips() throws IOException {
        // Slots 1 and 3 are imported, and slot 9 exceeds the limit, which gives the 2-picture,
        // over-limit message.
        zip("pics.zip", "G02_1.jpg", "G02_3.png", "G02_9.jpg");
        // Holds only a folder entry.
        zip("folder.zip", "sub/");
        // Holds one non-picture file.
        zip("text.zip", "readme.txt");
        // Has no entries at all.
        zip("empty.zip");
        // bad.jpg has no underscore, so it triggers the naming-error message.
        zip("g01.zip", "G01_1.jpg", "bad.jpg");
        // Its entry is one byte over 1 MB.
        zip("big.zip", "big_1.jpg");
    }

    private static void zip(String name, String... entries) throws IOException {
        try (OutputStream out = Files.newOutputStream(files.resolve(name)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String entry : entries) {
                // Stored entries carry their size, which the 1 MB check reads.
                byte[] bytes = entry.startsWith("big") ? new byte[(1 << 20) + 1] : entry.getBytes();
                ZipEntry zipEntry = new ZipEntry(entry);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                // ZipOutputStream needs size and CRC set before putNextEntry for STORED entries
                // and throws ZipException otherwise.
                zipEntry.setMethod(ZipEntry.STORED);
                zipEntry.setSize(bytes.length);
                zipEntry.setCrc(crc.getValue());
                zip.putNextEntry(zipEntry);
                zip.write(bytes);
                zip.closeEntry();
            }
        }
    }

    private static String scenario(String goodsIds, String steps) {
        // Backslashes become slashes so Windows paths survive in the scenario string. Goods 1
        // already has a thumbnail and goods 2 has none, which decides whether the cover dialog
        // opens.
        return ("{'context': {'files': '" + files.toString().replace('\\', '/') + "', 'domain': 'http://mall'},"
                + "'data': {'pmm_prodmanage': [{'id': 1, 'number': 'G01', 'thumbnail': 'pmm/g01.jpg'}, {'id': 2, 'number': 'G02'}]},"
                + "'open': {'form': 'pmm_importpicture', 'params': {'goodsIds': " + goodsIds + "}}, 'steps': " + steps + "}");
    }

    @Test
    void zipImportFillsTheRowsAndSaveWritesTheGoods() {
        // Only goods 2 is loaded, so no cover question is asked before saving.
        String out = run(scenario("[2]", "[{'upload': 'batchupload', 'urls': ['pics.zip']}, {'op': 'save'}]"));
        has(out, "row added entryentity[0]", "job 图片上传中。 kd.scm.pmm.formplugin.task.PmmPictureTask",
                "enable false: bar_save", "saved bos_attachment#",
                "confirm: 上传成功，有效导入2张图片，部分商品的图片超出系统限制，仅支持上传5张图片。",
                "job 图片保存中。 kd.scm.pmm.formplugin.task.PmmImportPictureTask (can go to background)\nsaved pmm_prodmanage#2",
                "success: 保存图片成功。");
        DynamicObject goods = Host.store.get("pmm_prodmanage", 2L);
        assertTrue(goods.getString("thumbnail").matches("tempfile/.+/G02_1\\.jpg") && goods.getString("picture2").endsWith("/G02_3.png"));
    }

    @Test
    void existingPicturesAskCoverOrKeepFirst() {
        // Goods 1's existing thumbnail opens the cover dialog. Keep imports 0 pictures, because
        // the thumbnail stays and bad.jpg fails; cover imports 1.
        String out = run(scenario("[1, 2]", "[{'upload': 'batchupload', 'urls': ['g01.zip']}, {'close': {'returnData': 'keep'}},"
                + " {'upload': 'batchupload', 'urls': ['g01.zip']}, {'close': {'returnData': 'cover'}}]"));
        has(out, "opened pbd_picuploadcmf ADDNEW Modal params {\"param\":\"coverageConfirm\",\"hiddenLabel\":\"increase\"}",
                "closed pbd_picuploadcmf\njob 图片上传中。", "confirm: 上传成功，有效导入0张图片，部分商品图片命名格式错误，导入失败。",
                "confirm: 上传成功，有效导入1张图片，部分商品图片命名格式错误，导入失败。");
    }

    @Test
    void badZipsAreRejected() {
        // Each bad zip is refused with its own error.
        has(run(scenario("[2]", "[{'upload': 'batchupload', 'urls': ['folder.zip']}]")), "error: 图片压缩包内含有文件夹，请重新上传图片资源包。");
        has(run(scenario("[2]", "[{'upload': 'batchupload', 'urls': ['text.zip']}]")), "error: 检测到readme.txt文件不属于图片文件，请重新上传图片资源包。");
        has(run(scenario("[2]", "[{'upload': 'batchupload', 'urls': ['big.zip']}]")), "error: 图片(big_1.jpg)大小不能超过1M。");
        String out = run(scenario("[2]", "[{'upload': 'batchupload', 'urls': ['empty.zip']}]"));
        // An empty zip is refused before any job starts.
        has(out, "error: 图片压缩包内没有图片文件，请重新上传图片资源包。");
        lacks(out, "job ");
    }

    @Test
    void uploadedPicturesFillAnEmptyRowOrCoverEveryRowAfterAsking() {
        // Direct uploads fill the row in order, thumbnail then picture1. With no existing
        // pictures, no dialog opens.
        String out = run(scenario("[2]", "[{'upload': 'batchimportpics', 'urls': ['a.png', 'b.png']}]"));
        has(out, "value thumbnail[0] = a.png\nvalue picture1[0] = b.png");
        lacks(out, "opened pbd_picuploadcmf");
        // Goods 1's thumbnail opens the dialog, and cover writes both rows.
        out = run(scenario("[1, 2]", "[{'upload': 'batchimportpics', 'urls': ['a.png', 'b.png']}, {'close': {'returnData': 'cover'}}]"));
        has(out, "opened pbd_picuploadcmf", "value thumbnail[0] = a.png\nvalue picture1[0] = b.png\nvalue thumbnail[1] = a.png\nvalue picture1[1] = b.png");
    }

    @Test
    void saveRefusesRowsWithoutMainPicture() {
        // Goods 2 lacks a main picture, so save is cancelled with a row-2 message and no job
        // starts.
        String out = run(scenario("[1, 2]", "[{'op': 'save'}]"));
        has(out, "message: 保存图片失败。 | 第2行主图为空。", "operation save cancelled");
        lacks(out, "job ");
    }
}
