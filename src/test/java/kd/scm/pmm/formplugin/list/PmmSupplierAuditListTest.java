/*
 * Tests the pmm_supplieraudit list, which opens only when the self-built mall admission (platform
 * '1', openstatus '2') is present. Its rows are limited to the suppliers in user 1's
 * business-person scope and filtered by origin and status. Runs also cover the portal card, the
 * supplier link and the confirm flow. That flow locks a row while the result dialog is open and
 * unlocks it when the dialog closes or the page is released.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmSupplierAuditListTest {
    private static final String MALL = "'pmm_ecadmit': [{'id': 9, 'platform': '1', 'openstatus': '2'}],";
    /**
     * DATA closes the data object itself ("]}"), so a caller puts ", 'open'…" right after it. The
     * replace calls below need these exact fragments.
     */
    private static final String DATA = "'bd_supplier': [{'id': 11, 'name': 'Acme'}, {'id': 12, 'name': 'Beta'}],"
            + "'pur_bizperson': [{'id': 1, 'user': 1, 'supscope': 11, 'supclass': 0}],"
            + "'srm_supplierinfo': [{'id': 70, 'supplier': 11}], 'pmm_supplieraudit': ["
            + "{'id': 1, 'origin': '1', 'billstatus': 'A', 'supplier': 11},"
            + "{'id': 2, 'origin': '1', 'billstatus': 'C', 'supplier': 11, 'biztype': '1'},"
            + "{'id': 3, 'origin': '2', 'billstatus': 'A', 'supplier': 11},"
            + "{'id': 4, 'origin': '1', 'billstatus': 'A', 'cfmstatus': 'D', 'supplier': 11},"
            + "{'id': 5, 'origin': '3', 'supplier': 11}, {'id': 6, 'origin': '2', 'supplier': 12}]}";

    private static String list(String steps) {
        return run("{'context': {'user': 1}, 'data': {" + MALL + DATA + ", 'open': {'form': 'pmm_supplieraudit', 'list': true},"
                + "'steps': [" + steps + "]}");
    }

    @Test
    void theListOpensOnlyWhenTheSelfMallIsOpened() {
        // Without the MALL admission, the list is refused with "self-built mall not opened".
        has(run("{'data': {" + DATA + ", 'open': {'form': 'pmm_supplieraudit', 'list': true}}"),
                "open cancelled pmm_supplieraudit: 自建商城未开通");
    }

    @Test
    void theTreeToolbarHidesNewEditAndDelete() {
        has(list(""), "visible false: btnnew,btnedit,btndel");
    }

    @Test
    void rowsShowByOriginAndStatusWithinTheUsersSupplierScope() {
        // Row 1 (origin '1', draft, no cfmstatus) is hidden, and row 6 is hidden because supplier
        // 12 is outside the scope. Row 4 has the same origin and status as row 1 but cfmstatus
        // 'D', and it is shown.
        String out = list("");
        has(out, "list pmm_supplieraudit: 4 rows", "row id=2 ", "row id=3 ", "row id=4 ", "row id=5 ");
        lacks(out, "row id=1 ", "row id=6 ");
        // When the scope uses supplier class 8 instead, and only row 3 is in group 8, just row 3
        // is listed.
        String group = "'bd_suppliergroup': [{'id': 8}]," + DATA.replace("'supclass': 0", "'supclass': 8").replace("'id': 3,", "'id': 3, 'group': 8,");
        has(run("{'context': {'user': 1}, 'data': {" + MALL + group + ", 'open': {'form': 'pmm_supplieraudit', 'list': true}}"),
                "list pmm_supplieraudit: 1 rows\n  row id=3 ");
    }

    @Test
    void thePortalCardShowsTheRowsOfTheList() {
        // The card runs without the MALL admission and lists the same four ids as the list.
        has(run("{'context': {'user': 1}, 'data': {" + DATA + ", 'steps': [{'card': 'pmm_supplieraudit'}]}"),
                "card pmm_supplieraudit lists [2, 3, 4, 5]");
    }

    @Test
    void theSupplierNameOpensItsRegistration() {
        // The supplier name link on row 0 opens registration srm_supplierinfo for supplier 11, not
        // the audit record.
        String out = list("{'link': 'supplier_name', 'row': 0}");
        has(out, "opened srm_supplierinfo VIEW MainNewTabPage");
        lacks(out, "opened pmm_supplieraudit VIEW");
    }

    @Test
    void confirmLocksTheRowOpensTheResultDialogAndUnlocksOnClose() {
        // Confirm with no selection is cancelled. For row 2 it takes the lock first, and closing
        // the dialog releases the lock and reloads the list.
        String out = list("{'item': 'confirm'}, {'select': [2]}, {'item': 'confirm'}, {'close': {}}");
        has(out, "operation confirm cancelled\n", "lock pmm_supplieraudit#2 confirm\nopened pmm_supplierauditcfm ADDNEW Modal params "
                + "{\"biztype\":\"1\",\"suppliername\":\"Acme\",\"supplierid\":11,\"billid\":2}",
                "closed pmm_supplierauditcfm\nunlock pmm_supplieraudit#2 confirm\nlist pmm_supplieraudit: 4 rows");
        // Releasing the page also frees the lock.
        has(list("{'select': [2]}, {'item': 'confirm'}, {'form': 'pmm_supplieraudit', 'event': 'pageRelease'}"),
                "\"billid\":2}\nunlock pmm_supplieraudit#2 confirm");
        // When user 2 confirms while user 1 holds the lock, the request is refused with the
        // "another user is entering the result" tip.
        out = list("{'select': [2]}, {'item': 'confirm'}, {'user': 2}, {'form': 'pmm_supplieraudit', 'item': 'confirm'}");
        has(out, "confirm refused: locklocked by user 1\ntip: 其他用户正在录入该单据的审批结果，请稍后再试。");
        // Checks only the text after the refusal, because the earlier open by user 1 is in the
        // same transcript.
        lacks(out.substring(out.indexOf("refused")), "opened");
    }
}
