/*
 * Runs the pmm_component list through scripted steps over one shared fixture of form metadata,
 * component groups and components, then checks the printed transcript of each run. In the fixture,
 * compobject links group 10 to pmm_floor and group 13 to pmm_carousel. Group 11 is preset, group
 * 12 is not a leaf, and component 23 has no isnew flag. The list helper adds each test's extra
 * rows to the fixture and opens the list as a list view. The tests cover where New and Modify
 * route, refusing to delete preset types, and filtering for the new home page.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmComponentListNewTest {
    /**
     * The string ends without a comma, so any extra data passed to list must begin with ", ".
     * Group 11 has no compobject, and the expected output shows New on it opening pmm_component
     * itself as a Modal.
     */
    private static final String GROUPS = "'bos_formmeta': [{'id': 1, 'number': 'pmm_floor'}, {'id': 2, 'number': 'pmm_carousel'}], 'pmm_compgroup': [{'id': 13, 'compobject': 2, 'isleaf': true},{'id': 10, 'name': '楼层', 'compobject': 1,"
            + " 'isleaf': true, 'isnew': true, 'enable': true}, {'id': 11, 'name': '广告', 'isleaf': true, 'isnew': true, 'enable': true, 'ispreset': true},"
            + " {'id': 12, 'name': '其他', 'isnew': true, 'enable': true}, {'id': 986214218145516544, 'name': '旧', 'isleaf': true, 'isnew': true, 'enable': true}],"
            + " 'pmm_component': [{'id': 20, 'number': 'F1', 'group': 10, 'isnew': true}, {'id': 21, 'number': 'O1', 'group': 986214218145516544, 'isnew': true},"
            + " {'id': 23, 'number': 'X', 'group': 10}]";

    private static String list(String data, String steps) {
        return run("{'data': {" + GROUPS + data + "}, 'open': {'form': 'pmm_component', 'list': true}, 'steps': [" + steps + "]}");
    }

    @Test
    void newOpensTheFormOfTheSelectedLeafTypeAndItsCloseRefreshesTheList() {
        // Pressing New with no node selected, and again on non-leaf group 12, only gives the
        // leaf-node tip. On group 10 it opens pmm_floor with group_id 10, and closing that form
        // reloads the tree and list. On group 11 it opens pmm_component.
        String out = list("", "{'item': 'tblnew'}, {'node': '12'}, {'item': 'tblnew'}, {'node': '10'}, {'item': 'tblnew'}, {'close': {}},"
                + " {'node': '11'}, {'item': 'tblnew'}");
        // The first fragment also expects 0 rows while group 12 is selected, since no component
        // has group 12.
        has(out, "tip: 请在左树选择合适的组件类型(叶节点)，再“新增”或“修改”组件。\nitem tblnew cancelled\nlist pmm_component: 0 rows\ntip: 请在左树",
                "opened pmm_floor ADDNEW MainNewTabPage params {\"group_id\":10}\nitem tblnew cancelled\nclosed pmm_floor\ntree 全部: 楼层, 广告, 其他, 旧\nlist pmm_component: 1 rows",
                "opened pmm_component ADDNEW Modal params {\"group_id\":11}");
    }

    @Test
    void modifyAndTheNumberLinkOpenTheComponentInItsTypeForm() {
        // Modify with nothing selected gives the "select one record" tip. Component 20 is in group
        // 10, so both Modify and the number link on row 0 open it in pmm_floor.
        String out = list("", "{'item': 'tblmodify'}, {'select': [20]}, {'item': 'tblmodify'}, {'form': 'pmm_component', 'link': 'number', 'row': 0}");
        has(out, "tip: 请选择一条数据。\nitem tblmodify cancelled\nopened pmm_floor EDIT MainNewTabPage params {\"group_id\":10}\nitem tblmodify cancelled\n"
                + "opened pmm_floor EDIT");
        // the carousel is a component too: it opens the component's record with its pictures
        has(list(", 'pmm_carousel': [{'id': 24, 'group': 13, 'entryentity': [{'picture': 'a.png'}]}]", "{'select': [24]}, {'item': 'tblmodify'}"),
                "opened pmm_carousel EDIT MainNewTabPage params {\"group_id\":13}");
    }

    @Test
    void presetTypesCannotBeDeletedFromTheTree() {
        // Group 11 is preset, so its delete gives the "deleting preset component types is
        // forbidden" tip and nothing is deleted. Group 12 is deleted, and 其他 leaves the tree.
        String out = list("", "{'node': '11'}, {'treebutton': 'btndel'}, {'node': '12'}, {'treebutton': 'btndel'}");
        has(out, "tip: 禁止删除预置组件类型。", "deleted pmm_compgroup#12\ntree 全部: 楼层, 广告, 旧");
        lacks(out, "deleted pmm_compgroup#11");
    }

    @Test
    void newHomePageHidesThreeTypesAndOnlyNewComponentsAreListed() {
        // With enableMainPage_v1 = 'Y', 旧 (group 986214218145516544) leaves the tree and only F1
        // is listed. Without the parameter, O1 in that group is listed too. X has no isnew and
        // appears in neither case.
        has(list(", 'pur_updateparamconfig': [{'paramkey': 'enableMainPage_v1', 'paramvalue': 'Y'}]", ""),
                "tree 全部: 楼层, 广告, 其他\nlist pmm_component: 1 rows\n  row id=20 number=F1");
        has(list("", ""), "tree 全部: 楼层, 广告, 其他, 旧\nlist pmm_component: 2 rows\n  row id=20 number=F1 isnew=true group=10\n  row id=21");
    }
}
