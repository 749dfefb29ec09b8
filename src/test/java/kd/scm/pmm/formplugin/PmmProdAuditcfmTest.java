/*
 * Opens pmm_prodauditcfm as user 9 with bills 11 and 12 and type B, and clicks OK. The auditor
 * defaults to the current user, the type is copied, and confirm gets the ids as its select option.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmProdAuditcfmTest {
    @Test
    void dialogDefaultsAndConfirmReceivesTheSelectedBills() {
        String out = run("{'context': {'user': 9}, 'data': {'bos_user': [{'id': 9}]},"
                + "'open': {'form': 'pmm_prodauditcfm', 'params': {'billidlist': '11,12', 'biztype': 'B'}},"
                + "'steps': [{'click': 'btnok'}]}");
        has(out, "value auditor_id = 9", "value biztype = B", "operation confirm (donothing) option {select=11,12}");
    }
}
