/*
 * Drives the pmm_prodmanagewobench workbench through FormRunner. Its tabs come from
 * pur_wobenchlistcfg rows. Each tab embeds a list of its entrykey, filtered by filterfield and
 * filtervalue. An asynchronous client callback then writes each tab's row count into its caption.
 * Without tab configuration the form refuses to open unless isPur is false.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmProdmanageWobenchFormPluginTest {
    /**
     * Two tabs on the same entity, one filtering status A and one status C; against the three
     * goods seeded by workbench (ids 1 and 3 in A, id 2 in C) they count 2 and 1.
     */
    private static final String TABS = "'pur_wobenchlistcfg': ["
            + "{'wobenchbill': 'pmm_prodmanagewobench', 'tabkey': 'tobeauditedprods_tab', 'name': 'A', 'entrykey': 'ent_prodmanage', 'filterfield': 'status', 'filtervalue': 'A'},"
            + "{'wobenchbill': 'pmm_prodmanagewobench', 'tabkey': 'auditedprods_tab', 'name': 'C', 'entrykey': 'ent_prodmanage', 'filterfield': 'status', 'filtervalue': 'C'}],";

    /**
     * The data argument is prepended to the fixed goods rows and must end with a comma when
     * non-empty; params go to the opened form and steps run in order after opening.
     */
    private static String workbench(String data, String params, String steps) {
        return run("{'data': {" + data + "'pmm_prodmanage': [{'id': 1, 'status': 'A'}, {'id': 2, 'status': 'C'}, {'id': 3, 'status': 'A'}]},"
                + "'open': {'form': 'pmm_prodmanagewobench', 'params': {" + params + "}}, 'steps': [" + steps + "]}");
    }

    @Test
    void openingShowsTheToBeAuditedTabWithItsList() {
        // The first configured tab is selected on open, the list params carry its key as
        // invoiceCfgNumber, and only ids 1 and 3 pass the status A filter.
        has(workbench(TABS, "", ""), "tab tabap: tobeauditedprods_tab\nopened list ent_prodmanage ADDNEW InContainer params "
                + "{\"invoiceCfgNumber\":\"tobeauditedprods_tab\",\"entryKey\":\"ent_prodmanage\",\"wobenchbill\":\"pmm_prodmanagewobench\"}",
                "list ent_prodmanage: 2 rows\n  row id=1\n  row id=3\n");
    }

    @Test
    void aTabOpensItsListOnceAndTheEntityFollowsTheParams() {
        String tab = "{'form': 'pmm_prodmanagewobench', 'tab': 'tabap', 'page': ";
        // Switching to the second tab opens the list again under the C filter, which leaves only
        // id 2.
        String out = workbench(TABS, "", tab + "'tobeauditedprods_tab'}, " + tab + "'auditedprods_tab'}");
        has(out, "tab tabap: tobeauditedprods_tab\ntab tabap: auditedprods_tab\nopened list ent_prodmanage", "list ent_prodmanage: 1 rows\n  row id=2");
        // Without tab rows the open is cancelled, unless isPur is false: then the list opens
        // unfiltered with all three goods under a fixed caption, and an entryKey param replaces
        // the listed entity.
        has(workbench("", "", ""), "open cancelled pmm_prodmanage");
        has(workbench("", "'isPur': 'false'", ""), "opened list ent_prodmanage ADDNEW InContainer", "} caption 商品工作台", "list ent_prodmanage: 3 rows");
        has(workbench("", "'entryKey': 'foo'", ""), "opened list foo ADDNEW InContainer");
    }

    @Test
    void theClientCallBackCountsEachTab() {
        // The callback is registered with zero duration, then each caption becomes name(count), so
        // A(2) and C(1); with no tabs no control is touched.
        has(workbench(TABS, "", ""), "client action addClientCallBack {name=updateTabCount, duration=0, async=true}\n"
                + "control tobeauditedprods_tab {text=A(2)}\ncontrol auditedprods_tab {text=C(1)}");
        lacks(workbench("", "", ""), "control ");
    }
}
