/*
 * Tests the e-commerce opening wizard pmm_ecopen, opened from pmm_ecadmit with a platform param.
 * Before all tests, kd.fileservice.root is pointed at a temporary folder holding three spreadsheet
 * templates, so uploads of /cat.xlsx, /bad.xlsx and /empty.xlsx resolve to them; the property is
 * cleared afterwards. wizard() runs each scenario through Scenario.behind and tags every step with
 * the wizard form. The tests cover prefill, picker filters, step gating, help links, template
 * checks and the start of the initialisation task.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.behind;
import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.run;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PmmEcInitEditPluginTest {
    private static final String TASK = "'pmm_initconfigtask': [{'id': 200}]";
    /** The opener's params: every field that platform 5 requires but the uploaded file. mallpwd is AES("pw"). */
    private static final String PARAMS = "'id': 100, 'config': 200, 'skunum': '50', 'mallpwd': 'zajVVfWynnq8bRL3CN5Blg==', 'mallaccount': 'acc',"
            + " 'clientid': 'k', 'clientsecret': 's', 'companyorg': 11, 'mesureunits': 12, 'malsupplier': 13, 'invoicetype': 14, 'paytype': 15";

    @TempDir
    static Path files;

    @BeforeAll
    static void templates() throws Exception {
        // Upload URLs are resolved under this folder, so the property must be set before any
        // wizard runs.
        System.setProperty("kd.fileservice.root", files.toString());
        template("cat.xlsx", "mdr_goodsclass", true);
        template("bad.xlsx", "bd_material", true);
        template("empty.xlsx", "mdr_goodsclass", false);
    }

    @AfterAll
    static void defaultFolder() {
        System.clearProperty("kd.fileservice.root");
    }

    /** A category import template: entity row, option comment, field names, captions, and maybe a data row. */
    private static void template(String name, String entity, boolean data) throws Exception {
        // Row 0 names the target entity after " # ", row 1 carries the #SetNULL option, and rows 2
        // and 3 hold field names and captions. With data false, row 4 is created but left empty.
        String[][] rows = {{"商品分类 # " + entity}, {"#SetNULL"}, {"number", "name"}, {"编码", "名称"}, data ? new String[] {"01", "办公"} : new String[0]};
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(files.resolve(name))) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            book.write(out);
        }
    }

    private static String wizard(String data, String platform, String params, String steps) {
        // Every opening brace in steps receives the form key. data must start with a comma because
        // it is appended after TASK.
        return behind("{'data': {" + TASK + data + "}, 'open': {'form': 'pmm_ecopen', 'parent': 'pmm_ecadmit', 'params': {'platform': '" + platform
                + "', " + params + "}}, 'steps': [" + steps.replace("{", "{'form': 'pmm_ecopen', ") + "]}");
    }

    @Test
    void licenceGateCancelsTheOpen() {
        // Plain run opens the wizard without Scenario.behind, and the open is cancelled for lack
        // of the licence group.
        has(run("{'open': {'form': 'pmm_ecopen', 'parent': 'pmm_ecadmit', 'params': {'platform': '2'}}}"),
                "open cancelled pmm_ecopen: 没有许可分组“PRO_PMLJD”的许可");
    }

    @Test
    void openerParamsPrefillTheWizardAndThePasswordIsDecrypted() {
        String out = wizard("", "3", PARAMS, "");
        has(out, "value mallpwd = pw\n", "value clientid = k", "opened pmm_initconfigtask_edit", "label ectypename: 苏宁", "label ectypename1: 苏宁");
        has(wizard("", "2", "'mallpwd': 'pw', 'config': 200", ""), "value mallpwd = pw\n", "value external_search = true");
    }

    @Test
    void pickersAreFilteredByPlatformAndByOtherAdmissions() {
        // Platform 3 keeps invoice type 7 and pay type 21, the only pay type whose entries include
        // pool pay type 31 of emaltype 3. Supplier 2 is held by admission 101 and supplier 3 has
        // mallstatus A, so only supplier 1 remains.
        has(wizard(", 'bd_invoicetype': [{'id': 7, 'emaltype': '3'}, {'id': 8, 'emaltype': '2'}], 'bd_supplier': [{'id': 1, 'mallstatus': 'B'},"
                + " {'id': 2, 'mallstatus': 'B'}, {'id': 3, 'mallstatus': 'A'}], 'pmm_ecadmit': [{'id': 100, 'platform': '3', 'malsupplier': 1},"
                + " {'id': 101, 'platform': '2', 'malsupplier': 2}], 'pmm_emalpaytype': [{'id': 31, 'emaltype': '3'}, {'id': 32, 'emaltype': '2'}],"
                + " 'bd_paytype': [{'id': 20, 'entryentity': [{'emalpaytypenumber': 32}]}, {'id': 21, 'entryentity': [{'emalpaytypenumber': 32},"
                + " {'emalpaytypenumber': 31}]}]", "3", "'id': 100, 'config': 200", "{'f7': 'invoicetype'}, {'f7': 'paytype'}, {'f7': 'malsupplier'}"),
                "f7 invoicetype lists [7]", "f7 paytype lists [21]", "f7 malsupplier lists [1]");
    }

    @Test
    void nextIsGatedByAgreementAndDivisionCheckAndConfirmedOnStepThree() {
        StringBuilder divisions = new StringBuilder();
        // The failing run seeds 3501 enabled level-2 system divisions, while the passing run seeds
        // none, and only the first shows the failed panel.
        for (int i = 1; i <= 3501; i++) {
            divisions.append(i == 1 ? "" : ",").append("{'enable': '1', 'country': 1000001, 'level': 2, 'issystem': '1'}");
        }
        String steps = "{'click': 'btnnext'}, {'set': 'isagreed', 'value': true}, {'click': 'btnnext'}, {'click': 'check'}, {'click': 'btnnext'}";
        String failed = wizard(", 'bd_admindivision': [" + divisions + "]", "2", "'config': 200", steps);
        // The first next is cancelled until isagreed is set, and the second moves to tab page 2
        // and shows btnpre.
        has(failed, "tip: 请先勾选“我已阅读并同意”再进行下一步操作。\nclick btnnext cancelled", "tab tabap: tabpageap2\nvisible true: btnpre",
                "visible true: faildpanel", "tip: 行政区划数据校验不通过，请先升级再进行下一步。");
        // With the check passed, the next on step three asks for confirmation. Yes moves to step
        // 4, and btnpre goes back to step 3.
        String passed = wizard("", "2", "'config': 200", steps + ", {'click': 'btnnext'}, {'click': 'btnnext'}, {'answer': 'Yes'}, {'click': 'btnpre'}");
        has(passed, "visible true: successpanel", "tab tabap: tabpageap4", "confirm: 启用外部电商选品后",
                "answer Yes\nvalue currentstep = 4\nwizard wizardap: step 4 process\ntab tabap: tabpageap5",
                "operation pre (donothing)\nvalue currentstep = 3\nwizard wizardap: step 3 process\ntab tabap: tabpageap4");
    }

    @Test
    void helpLinksOpenTheDivisionListTheArticleAndThePlatformTemplate() {
        has(wizard("", "5", "'config': 200", "{'click': 'update'}, {'click': 'updatesteps'}, {'click': 'downloadexcel'}"),
                "opened list bd_admindivision", "MainNewTabPage", "open url https://forum.example/article/200248086084666112",
                "open url https://docs.example/article/238766204658530560");
    }

    @Test
    void uploadedTemplateIsCheckedAndCanBeReset() {
        String out = wizard("", "5", "'config': 200", "{'upload': 'btnupload', 'urls': ['/bad.xlsx']}, {'upload': 'btnupload', 'urls': ['/empty.xlsx']},"
                + " {'upload': 'btnupload', 'urls': ['/cat.xlsx']}, {'click': 'btnresetfile'}");
        // bad.xlsx fails on its entity and empty.xlsx on its missing data row. cat.xlsx swaps the
        // upload panel for the file panel. Reset clears both fields, deletes the file and swaps
        // the panels back.
        has(out, "error: 数据模板格式错误", "message: 未解析到有效数据。 | 请录入数据后再试。",
                "visible true: filepanel\nvisible false: uploadpanel\nvalue filename = cat.xlsx\nvalue filepath = /cat.xlsx",
                "value filename = \nvalue filepath = \nfile deleted /cat.xlsx\nvisible false: filepanel\nvisible true: uploadpanel");
    }

    @Test
    void okChecksTheFieldsThePlatformNeedsThenStartsTheInitialisation() {
        // On platform 3 with only the config given, the message lists every field the platform
        // requires, the file path included, and the click is cancelled.
        has(wizard("", "3", "'config': 200", "{'click': 'btnok'}"), "message: 以下字段：[companyorg,mesureunits,malsupplier,clientid,clientsecret,invoicetype,"
                + "paytype,filepath]不能为空，请检查。\nclick btnok cancelled");
        String out = wizard(", 'pmm_ecadmit': [{'id': 100}], 'bos_org': [{'id': 11}], 'bd_measureunits': [{'id': 12}], 'bd_supplier': [{'id': 13}],"
                + " 'bd_invoicetype': [{'id': 14}], 'bd_paytype': [{'id': 15}]", "5", PARAMS, "{'upload': 'btnupload', 'urls': ['/cat.xlsx']}, {'click': 'btnok'}");
        // The running task gets EcInitializeArgs with skunum "50" as the number 50, the decrypted
        // password, and the entity, URL and SetNULL flag read from the uploaded template.
        has(out, "opened pmm_inittaskrunning ADDNEW Modal params {\"EcInitializeArgs\":{", "\"id\":100,", "\"userPwd\":\"pw\"", "\"skuNum\":50",
                "\"BillFormId\":\"mdr_goodsclass\"", "\"Url\":\"/cat.xlsx\"", "\"SetNULL\":\"true\"", "closed pmm_ecopen");
    }
}
