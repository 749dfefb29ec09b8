/*
 * Checks the supplier audit bill form: it opens only with a self-mall admission, and it shows
 * confirm only while the status is 'A'. It also locks the bill while the result dialog is open and
 * opens a supplier's registration when one exists. `bill` builds two suppliers, a registration for
 * supplier 11 only, and audit bill 2, with the admission data passed in as a prefix.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmSupplierAuditEditTest {
    private static String bill(String mall, String cfmstatus, int supplier, String steps) {
        return run("{'context': {'user': 1}, 'data': {" + mall + "'bd_supplier': [{'id': 11, 'name': 'Acme'}, {'id': 12}],"
                + "'srm_supplierinfo': [{'id': 70, 'supplier': 11}], 'pmm_supplieraudit': [{'id': 2, 'cfmstatus': '" + cfmstatus
                + "', 'supplier': " + supplier + ", 'biztype': '1'}]}, 'open': {'form': 'pmm_supplieraudit', 'pk': 2, 'status': 'EDIT'},"
                + "'steps': [" + steps + "]}");
    }

    private static String bill(String cfmstatus, int supplier, String steps) {
        // The default admission row lets the bill open; passing an empty prefix drops it.
        return bill("'pmm_ecadmit': [{'id': 9, 'platform': '1', 'openstatus': '2'}],", cfmstatus, supplier, steps);
    }

    @Test
    void theBillOpensOnlyWhenTheSelfMallIsOpened() {
        has(bill("", "A", 11, ""), "open cancelled pmm_supplieraudit: 自建商城未开通");
    }

    @Test
    void confirmIsShownOnlyWhilePending() {
        has(bill("A", 11, ""), "visible true: confirm");
        has(bill("B", 11, ""), "visible false: confirm");
    }

    @Test
    void confirmLocksOpensTheResultDialogAndUnlocksOnClose() {
        // The lock is taken before the dialog opens and released only when it closes; the dialog
        // gets the supplier name from bd_supplier.
        has(bill("A", 11, "{'item': 'confirm'}, {'close': {}}"), "operation confirm (donothing)\nlock pmm_supplieraudit#2 confirm\n"
                + "opened pmm_supplierauditcfm ADDNEW Modal params {\"biztype\":\"1\",\"suppliername\":\"Acme\",\"supplierid\":11,\"billid\":2}",
                "closed pmm_supplierauditcfm\nunlock pmm_supplieraudit#2 confirm");
        String out = bill("B", 11, "{'item': 'confirm'}");
        has(out, "tip: 只有审批状态等于待审批 的资料才能录入审批结果。\nitem confirm cancelled");
        lacks(out, "lock");
        // User 1 leaves the dialog open and keeps the lock, so user 2 is refused and user 1 is
        // named.
        out = bill("A", 11, "{'item': 'confirm'}, {'user': 2}, {'form': 'pmm_supplieraudit', 'item': 'confirm'}");
        has(out, "confirm refused: locklocked by user 1\ntip: 其他用户正在录入该单据的审批结果，请稍后再试。");
        // Searching from the refusal onward skips user 1's own dialog, which appears earlier in
        // the log.
        lacks(out.substring(out.indexOf("refused")), "opened");
    }

    @Test
    void supplierInfoOpensTheRegistrationOrSaysThereIsNone() {
        has(bill("A", 11, "{'item': 'supplierinfo'}"), "opened srm_supplierinfo VIEW MainNewTabPage");
        // Supplier 12 has no registration.
        has(bill("A", 12, "{'item': 'supplierinfo'}"), "message: 非招募渠道的供应商，无商家注册信息。\nitem supplierinfo cancelled");
    }
}
