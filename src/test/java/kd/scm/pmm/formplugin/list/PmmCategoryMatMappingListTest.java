/*
 * Scripts the category-to-material mapping list for tenant t1 and checks the transcript. The mall
 * standard's classes form a three-level tree (1, then 2, then 3 and 6), with 4 also at the top. Of
 * these, 6 and 4 are disabled and 3 is already mapped to material group 61. The admitted JD
 * standard 702 has one class, 5, which is mapped too.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmCategoryMatMappingListTest {
    /**
     * Spliced into every class row that belongs to the mall standard.
     */
    private static final String ZJ = "'standard': 944841720602823680";

    /**
     * Unlike the other helpers, steps come as a whole array with its brackets.
     */
    private static String scenario(String steps) {
        return "{'context': {'tenantId': 't1'}, 'data': {'pmm_ecadmit': [{'id': 1, 'platform': '2', 'enable': '1', 'openstatus': '2',"
                + "'tenantid': 't1', 'standard': 702}], 'mdr_goodsclassstandard': [{'id': 702, 'number': 'JD', 'name': '京东分类'}, {'id': 944841720602823680}],"
                + "'mdr_goodsclass': [{'id': 1, 'name': 'Office', " + ZJ + ", 'parent': 0, 'level': 1, 'longnumber': '01', 'isleaf': false, 'enable': '1'},"
                + "{'id': 2, 'name': 'Paper', " + ZJ + ", 'parent': 1, 'level': 2, 'longnumber': '01.01', 'isleaf': false, 'enable': '1'},"
                + "{'id': 3, 'name': 'A4', " + ZJ + ", 'parent': 2, 'level': 3, 'longnumber': '01.01.01', 'isleaf': true, 'enable': '1'},"
                + "{'id': 6, 'name': 'A5', " + ZJ + ", 'parent': 2, 'level': 3, 'longnumber': '01.01.02', 'isleaf': true, 'enable': '0'},"
                + "{'id': 4, 'name': 'Pens', " + ZJ + ", 'parent': 0, 'level': 1, 'longnumber': '02', 'isleaf': true, 'enable': '0'},"
                + "{'id': 5, 'name': 'JD电脑', 'standard': 702, 'parent': 0, 'level': 1, 'longnumber': 'J1', 'isleaf': true, 'enable': '1'}],"
                + "'bd_materialgroup': [{'id': 61}], 'pmm_categorymatmapping': [{'id': 81, 'goodscategory': 3, 'materialcategory': 61},"
                + "{'id': 82, 'goodscategory': 5, 'materialcategory': 61}]}, 'open': {'form': 'pmm_categorymatmapping', 'list': true}, 'steps': " + steps + "}";
    }

    @Test
    void opensOnTheMallStandardWithItsTreeAndTheAdmittedStandards() {
        String out = run(scenario("[{'expand': '1'}]"));
        // The combo lists the mall standard first, then the admitted one. Mapping 82 belongs to
        // the JD class, so it stays out of the opening list.
        has(out, "value cmbstandardlst = 944841720602823680\ntree 全部: Office, Pens",
                "combo cmbstandardlst: 944841720602823680 商城商品分类标准(00000801), 702 京东分类(JD)",
                "visible false: tblnew\nvisible false: baritemap1\nvisible false: tblquery", "tree Office: Paper");
        lacks(out, "row id=82");
    }

    @Test
    void aClassListsTheMappingsOfItsDescendantsAndSwitchingStandardRebuildsTheTree() {
        // Focusing class 1 lists mapping 81 of its grandchild 3. Switching to 702 rebuilds the
        // tree and lists 82.
        String out = run(scenario("[{'node': '1'}, {'set': 'cmbstandardlst', 'value': '702'}]"));
        has(out, "row id=81 materialcategory=61 goodscategory=3\nvalue cmbstandardlst = 702\nlist pmm_categorymatmapping: 1 rows\n  row id=82",
                "tree 全部: JD电脑");
    }

    @Test
    void newNeedsAnUnmappedEnabledLevel3Class() {
        // Class 2 is level 2, class 3 is already mapped and class 6 is disabled, so each new is
        // refused with its own tip.
        String out = run(scenario("[{'node': '2'}, {'op': 'new'}, {'node': '3'}, {'op': 'new'}, {'node': '6'}, {'op': 'new'}]"));
        has(out, "tip: 请选择3级商品分类后再新增。", "tip: 商品分类已关联物料分类，不可新增。", "tip: 商品分类已禁用，不能维护对应关系。");
    }

    @Test
    void batchMaintainOpensTheDialogForAnEnabledUpperClass() {
        // No node and leaf 3 both fail the level rule. Class 5 is top-level with no level-3
        // children, and 4 is disabled. Only 1 opens the dialog, and closing it reloads the list.
        String out = run(scenario("[{'op': 'batchmaintain'}, {'node': '3'}, {'op': 'batchmaintain'}, {'node': '5'}, {'op': 'batchmaintain'},"
                + " {'node': '4'}, {'op': 'batchmaintain'}, {'node': '1'}, {'op': 'batchmaintain'}, {'close': {}}]"));
        has(out, "tip: 请选择一、二级商品分类后再批量维护。\noperation batchmaintain cancelled\nlist pmm_categorymatmapping: 1 rows\n"
                + "  row id=81 materialcategory=61 goodscategory=3\ntip: 请选择一、二级商品分类后再批量维护。", "tip: 该分类下无可用的三级分类，无需批量维护。",
                "tip: 商品分类已禁用，请先启用后再批量维护。",
                "opened pmm_batchcategorymapping ADDNEW Modal params {\"classId\":\"1\"}\nclosed pmm_batchcategorymapping\nlist pmm_categorymatmapping");
    }
}
