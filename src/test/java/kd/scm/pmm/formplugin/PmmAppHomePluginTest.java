/*
 * Checks which of four stub app menus the mall home page shows, with and without the
 * defaultmalversion parameter.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmAppHomePluginTest {
    private static String home(String params) {
        // Menu 3 has no formid, unlike the other three.
        return run("{'context': {'params': {" + params + "}}, 'data': {'bos_appmenu': [{'id': 1, 'name': '商品管理', 'formid': 'pmm_prodmanage'},"
                + " {'id': 2, 'name': '协议', 'formid': 'pmm_protocol'}, {'id': 3, 'name': '商品评价'}, {'id': 4, 'name': '上架申请', 'formid': 'pmm_prodaudit'}]},"
                + " 'open': {'form': 'pmm_apphome'}}");
    }

    @Test
    void reducedMallVersionHidesMenusAndRenamesTheListingAudit() {
        // With the flag false, a client callback runs and the feature panel is hidden. Only two
        // entries remain, and 上架申请 appears under the name 上架管理.
        has(home("'defaultmalversion': false"), "client callback handleAppFeature\nvisible false: appfeatureflexpanel\nnavigation: 商品管理,上架管理");
        // An empty params map leaves the flag unset. All four menus then show under their own
        // names, and the panel is never touched.
        String full = home("");
        has(full, "navigation: 商品管理,协议,商品评价,上架申请");
        lacks(full, "appfeatureflexpanel", "上架管理");
    }
}
