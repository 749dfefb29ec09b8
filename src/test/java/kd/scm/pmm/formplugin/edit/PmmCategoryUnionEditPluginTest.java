/*
 * Runs the category mapping form through Scenario against one fixture: two admissions, three class
 * standards with their classes, and three stored mappings, all for tenant t1. Each test builds a
 * scenario from the opener's params and a list of steps, then matches fragments of the event log.
 * Platform 1 with a classid opens a mode keyed on one own class, while another platform with a
 * classid opens a mode keyed on one mall class. The mode decides which fields are enabled, visible
 * and required. The import test also reads the created record back from Host.store.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class PmmCategoryUnionEditPluginTest {
    private static String scenario(String params, String steps) {
        // Admission 1 has openstatus 2 on platform 2 with standard 702, and admission 2 has
        // openstatus 1 on platform 3. Classes 201 and 202 belong to standard 944841720602823680,
        // and 301 to 304 to standard 702. The stored mappings link 201 to 301 and 302, and 202 to
        // 303.
        return "{'context': {'tenantId': 't1'}, 'data': {'pmm_ecadmit': ["
                + "{'id': 1, 'platform': '2', 'enable': '1', 'openstatus': '2', 'tenantid': 't1', 'standard': 702, 'name': '京东'},"
                + "{'id': 2, 'platform': '3', 'enable': '1', 'openstatus': '1', 'tenantid': 't1', 'standard': 703, 'name': '苏宁'}],"
                + "'mdr_goodsclassstandard': [{'id': 702, 'number': 'JD'}, {'id': 703, 'number': 'SN'}, {'id': 944841720602823680}],"
                + "'mdr_goodsclass': [{'id': 201, 'number': 'C1', 'standard': 944841720602823680}, {'id': 202, 'standard': 944841720602823680},"
                + "{'id': 301, 'number': 'C1', 'standard': 702}, {'id': 302, 'standard': 702}, {'id': 303, 'standard': 702}, {'id': 304, 'standard': 702}],"
                + "'pmm_categoryunion': [{'id': 401, 'selfclass': 201, 'ecclass': 301}, {'id': 402, 'selfclass': 201, 'ecclass': 302},"
                + "{'id': 403, 'selfclass': 202, 'ecclass': 303}]},"
                + "'open': {'form': 'pmm_categoryunion', 'params': " + params + "}, 'steps': " + steps + "}";
    }

    @Test
    void selfClassModeShowsItsMallClassesAndKeepsEcclassInStep() {
        String out = run(scenario("{'platform': '1', 'classid': '201'}", "[{'f7': 'selfclass'}, {'f7': 'mulecclass'},"
                + "{'set': 'mulecclass', 'value': [302, 304]}, {'set': 'mulecclass', 'value': [304]}]"));
        // Class 201 already maps to 301 and 302, so those preset mulecclass and the first of them
        // becomes ecclass. Each later multi-select again copies its first entry into ecclass.
        has(out, "value selfclass = mdr_goodsclass#201\nvalue mulecclass = [mdr_goodsclass#301, mdr_goodsclass#302]\nvalue ecclass = mdr_goodsclass#301\nvalue platform = 2",
                "enable false: selfclass", "visible false: ecclass\nmustinput mulecclass: true", "f7 selfclass lists [201, 202]",
                "f7 mulecclass lists [201, 202, 301, 302, 304]", "value mulecclass = [mdr_goodsclass#302, mdr_goodsclass#304]\nvalue ecclass = mdr_goodsclass#302",
                "value mulecclass = [mdr_goodsclass#304]\nvalue ecclass = mdr_goodsclass#304");
    }

    @Test
    void closingAChangedFormAsksOutsideTheSelfClassMode() {
        String asked = run(scenario("{}", "[{'set': 'selfclass', 'value': 202}, {'close': {}}]"));
        has(asked, "confirm:");
        lacks(asked, "closed pmm_categoryunion");
        // A changed form outside the own-class mode asks before closing. An edit to mulecclass in
        // the own-class mode closes without a prompt.
        String closed = run(scenario("{'platform': '1', 'classid': '201'}", "[{'set': 'mulecclass', 'value': [304]}, {'close': {}}]"));
        has(closed, "closed pmm_categoryunion");
        lacks(closed, "confirm:");
    }

    @Test
    void mallClassModePresetsTheClassAndItsPlatform() {
        String out = run(scenario("{'platform': '3', 'classid': '301'}", "[]"));
        has(out, "value platform = 3\nvalue ecclass = mdr_goodsclass#301\nvalue platform = 2",
                "enable true: selfclass\nenable false: ecclass\nvisible false: mulecclass\nmustinput ecclass: true");
    }

    @Test
    void importRejectsAPlatformThatIsNotOpenedAndFindsEachClassCodeInItsOwnStandard() {
        String out = run(scenario("{}", "[{'import': [{'platform': '3', 'selfclass': 201, 'ecclass': 304}, {'platform': '5', 'selfclass': 201, 'ecclass': 304}]}]"));
        has(out, "import row 0 cancelled: 引入失败，提示电商苏宁未开通。", "import row 1 cancelled: 引入失败，提示电商5未开通。");
        lacks(out, "imported pmm_categoryunion");
        // Code C1 exists in both standards. It resolves to 201 as selfclass and 301 as ecclass
        // because each code is looked up in its own standard, and the new record is stored under
        // 1000001.
        has(run(scenario("{}", "[{'import': [{'platform': '2', 'selfclass': 'C1', 'ecclass': 'C1'}]}]")), "imported pmm_categoryunion#1000001");
        assertEquals(201L, Host.store.get("pmm_categoryunion", 1000001L).getLong("selfclass_id"));
        assertEquals(301L, Host.store.get("pmm_categoryunion", 1000001L).getLong("ecclass_id"));
    }
}
