/*
 * Opens the package selection list for a user in org 100 and checks that only that org's packages,
 * P1 and P3, are listed, while P2 of org 200 is not.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PackageSelectionListTest {
    @Test
    void listShowsThePackagesOfTheCurrentOrg() {
        String out = run("{'context': {'user': 1, 'org': 100}, 'data': {'bos_org': [{'id': 100}, {'id': 200}],"
                + "'pmm_packageselection': [{'id': 1, 'number': 'P1', 'org': 100}, {'id': 2, 'number': 'P2', 'org': 200},"
                + "{'id': 3, 'number': 'P3', 'org': 100}]}, 'open': {'form': 'pmm_packageselection', 'list': true}}");
        has(out, "list pmm_packageselection: 2 rows", "row id=1 number=P1 org=100", "row id=3 number=P3");
        lacks(out, "number=P2");
    }
}
