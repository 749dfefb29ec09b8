/*
 * Checks that import keeps only rows whose platform has an enabled, opened admission in the
 * current tenant. Platform 2 is saved, while platform 3, whose admission has openstatus '1', is
 * refused with an error for row 1 that names the platform.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmUnitMappEditTest {
    @Test
    void importTakesOnlyRowsOfAnOpenedAdmittedPlatform() {
        has(run("{'context': {'tenantId': 't1'}, 'data': {'pmm_ecadmit': ["
                + "{'id': 20, 'platform': '2', 'enable': '1', 'openstatus': '2', 'tenantid': 't1'},"
                + "{'id': 21, 'platform': '3', 'enable': '1', 'openstatus': '1', 'tenantid': 't1'}]},"
                + "'open': {'form': 'pmm_unitmapping'}, 'steps': [{'import': [{'platform': '2', 'ecunit': '箱'}, {'platform': '3', 'ecunit': '件'}]}]}"),
                "imported pmm_unitmapping#1000001\nimport row 1 cancelled: 引入失败：电商平台：苏宁，不存在，不允许引入。");
    }
}
