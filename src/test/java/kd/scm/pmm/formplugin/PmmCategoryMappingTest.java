/*
 * Tests the category-mapping form, which links platform categories in pbd_jdclass to a self-built
 * goods class. The tree shows root categories, the entry lists level-3 categories, and confirm
 * writes the class id into mappingid of each ticked row.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class PmmCategoryMappingTest {
    private static String scenario(String params, String steps) {
        // Roots are the parent-0 rows 1 and 4. Category 3 sits two levels under 1, while 5 is a
        // level-3 row directly under 4.
        return "{'data': {'mdr_goodsclass': [{'id': 900, 'name': 'Office'}], 'pbd_jdclass': ["
                + "{'id': 1, 'name': '电脑', 'parent': 0, 'level': 1, 'source': '2'}, {'id': 2, 'name': '笔记本', 'parent': 1, 'level': 2, 'source': '2'},"
                + "{'id': 3, 'name': '轻薄本', 'parent': 2, 'level': 3, 'source': '2'}, {'id': 4, 'name': '手机', 'parent': 0, 'level': 1, 'source': '2'},"
                + "{'id': 5, 'name': '5G手机', 'parent': 4, 'level': 3, 'source': '2'}]},"
                + "'open': {'form': 'pmm_categorymapping', 'params': " + params + "}, 'steps': " + steps + "}";
    }

    @Test
    void opensWithTheTreeAndThePreselectedCategoryAndMapsIt() {
        // The preselected category 5 lands in row 1 as the ticked row, so only #5 is saved, not
        // #3.
        String out = run(scenario("{'selectclass': '900', 'selectcate': ['5']}", "[{'op': 'confirm'}]"));
        has(out, "value prodclass = mdr_goodsclass#900\ntree 全部: 电脑, 手机", "row added entryentity[1]", "saved pbd_jdclass#5\ntip: 分类对应成功。");
        lacks(out, "saved pbd_jdclass#3");
        // The stored mappingid is the class id as the string "900".
        assertEquals("900", Host.store.get("pbd_jdclass", 5L).getString("mappingid"));
    }

    @Test
    void clickingANodeListsItsLevel3Categories() {
        // Clicking node 1 clears the entry and lists its level-3 descendant 3. Ticking row 0
        // therefore saves only #3.
        String out = run(scenario("{'selectclass': '900'}", "[{'node': '1', 'tree': 'treeviewap'}, {'selectrows': 'entryentity', 'rows': [0]}, {'op': 'confirm'}]"));
        has(out, "entry cleared entryentity\nrow added entryentity[0]\nsaved pbd_jdclass#3");
        lacks(out, "saved pbd_jdclass#5");
    }

    @Test
    void confirmNeedsAClassAndATick() {
        // Confirm refuses a missing class first, then a missing tick.
        has(run(scenario("{'selectcate': ['5']}", "[{'op': 'confirm'}]")), "message: 自建分类不能为空。");
        has(run(scenario("{'selectclass': '900'}", "[{'op': 'confirm'}]")), "message: 至少勾选一个分类。");
    }
}
