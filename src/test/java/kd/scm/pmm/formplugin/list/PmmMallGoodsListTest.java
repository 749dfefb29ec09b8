/*
 * Tests the pmm_mallgoods list, which behind() opens past the mall licence check. The fixture
 * holds one platform '2' admission with goods standard 500 and external search, and four goods.
 * Goods 11 and 13 share number G1, goods 12 is unaudited and goods 14 comes from source '3'. Each
 * test adds context and rows, runs list operations and checks the transcript or Host.store. The
 * tests cover toolbar visibility, upgrading and cleaning goods, deleting downloaded goods, pushing
 * the schema, external search, purchase packages and material mapping.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.behind;
import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

/** The list opens only with the mall licence, which the host refuses: the other jobs' tests begin behind that check. */
class PmmMallGoodsListTest {
    /**
     * Goods 11 has a 17-letter name, which the caption test cuts. Goods 14 (source '3') is the
     * only one from another platform, so it outlives the platform-wide delete.
     */
    private static final String DATA = "'mdr_goodsclassstandard': [{'id': 500}], 'bos_org': [{'id': 100}], 'bd_material': [{'id': 77}],"
            + "'pmm_ecadmit': [{'id': 1, 'platform': '2', 'openstatus': '2', 'standard': 500, 'external_search': true}],"
            + "'pmm_mallgoods': [{'id': 11, 'number': 'G1', 'name': 'ABCDEFGHIJKLMNOPQ', 'source': '2', 'status': 'C'},"
            + "{'id': 12, 'number': 'G2', 'name': 'Pen', 'source': '2', 'status': 'A'}, {'id': 13, 'number': 'G1', 'source': '2',"
            + "'status': 'C'}, {'id': 14, 'number': 'G9', 'source': '3', 'status': 'C'}]";

    /**
     * context and data are added after the fixture, so each must start with ", ". cmbstandardlst
     * '500' matches the admission's standard.
     */
    private static String list(String context, String data, String steps) {
        return behind("{'context': {'user': 1, 'org': 100" + context + "}, 'data': {" + DATA + data + "}, 'open': {'form': "
                + "'pmm_mallgoods', 'list': true, 'params': {'cmbstandardlst': '500'}}, 'steps': [" + steps + "]}");
    }

    @Test
    void theListDoesNotOpenWithoutTheMallLicence() {
        // A bare run(), without behind(), is refused for lack of licence group PRO_PMM.
        has(run("{'open': {'form': 'pmm_mallgoods', 'list': true}}"), "open cancelled pmm_mallgoods: 没有许可分组“PRO_PMM”的许可，请联系管理员。");
    }

    @Test
    void buttonsFollowThePlatformsOpenAdmissionAndTheMallVersion() {
        // By default, the external search bar is shown and no line mentions btn_addtopackege.
        // Setting defaultmalversion false hides that button.
        String out = list("", "", "");
        has(out, "visible true: bar_external_search");
        lacks(out, "btn_addtopackege");
        has(list(", 'params': {'defaultmalversion': false}", "", ""), "visible false: btn_addtopackege");
        // Repeating pmm_ecadmit with external_search false hides the search bar.
        has(list("", ", 'pmm_ecadmit': [{'id': 1, 'platform': '2', 'openstatus': '2', 'standard': 500, 'external_search': false}]", ""),
                "visible false: bar_external_search");
    }

    @Test
    void theMappingUpgradeJobMovesMallGoodsIntoEcgoods() {
        // Both mappings point at pmm_prodmanage ids, 11 and 20, but only goods 11 also exists in
        // pmm_mallgoods. So only mapping 61 is saved, and nothing mentions #62.
        String out = list("", ", 'pmm_prodmanage': [{'id': 11}, {'id': 20}], 'pmm_prodmatmapping': [{'id': 61, 'radiogroupfield': '1',"
                + "'goods': 11}, {'id': 62, 'radiogroupfield': '1', 'goods': 20}]", "{'item': 'mappingupgrade'}");
        has(out, "job 数据升级中 kd.scm.pmm.formplugin.task.PmmEcGoodsMappingUpgradeTask\nsaved pmm_prodmatmapping#61");
        lacks(out, "#62");
        DynamicObject mapping = Host.store.get("pmm_prodmatmapping", 61);
        // "11 2 0": mapping 61 now has ecgoods 11 and platform '2', and its goods link is cleared
        // to 0.
        assertEquals("11 2 0", mapping.getLong("ecgoods_id") + " " + mapping.getString("platform") + " " + mapping.getLong("goods_id"));
    }

    @Test
    void editingShowsTheFirstFifteenCharactersOfTheName() {
        // Name ABCDEFGHIJKLMNOPQ has 17 letters, and the caption keeps the first 15 (…O), not 16
        // (…OP).
        String out = list("", "", "{'select': [11]}, {'op': 'modify'}");
        has(out, "opened pmm_mallgoods EDIT Default caption ABCDEFGHIJKLMNO");
        lacks(out, "caption ABCDEFGHIJKLMNOP");
    }

    @Test
    void deletingDownloadedGoodsTakesTheSelectionElseAllOfThePlatform() {
        // With goods 12 selected, mapping 61, which points at 12, is deleted before the goods,
        // leaving 3 rows. With no selection, all source '2' goods go (13 last) and only 14 is
        // left.
        has(list("", ", 'pmm_prodmatmapping': [{'id': 61, 'ecgoods': 12}]", "{'select': [12]}, {'op': 'del_download'}"),
                "deleted pmm_prodmatmapping#61\ndeleted pmm_mallgoods#12\nlist pmm_mallgoods: 3 rows");
        has(list("", "", "{'op': 'del_download'}"), "deleted pmm_mallgoods#13\nlist pmm_mallgoods: 1 rows\n  row id=14");
    }

    @Test
    void pushingTheSchemaEnablesTheFlowsOfThePlatformsReleaseTask() {
        // The transcript expects the work on a thread named after
        // PmmMallGoodsList.afterDoOperation. It enables flow 41 of the platform's release task
        // with ishasright=true and isStrict=false.
        has(list("", ", 'isc_service_flow': [{'id': 41}], 'pmm_inittask': [{'id': 3, 'platform': '2', 'enable': '1', 'classname': "
                + "'kd.scm.pmm.service.ecinit.action.EcIscSchemaReleaseAction', 'entryentity': [{'flow_id': 41}]}]",
                "{'op': 'update_ec_isc_schema'}"), "thread kd.scm.pmm.formplugin.list.PmmMallGoodsList.afterDoOperation\n"
                + "operation enable on isc_service_flow with {ishasright=true, isStrict=false}\n"
                + "operation enable on isc_service_flow: success pks=[41]");
    }

    @Test
    void cleaningKeepsTheOldestGoodsOfEachNumber() {
        // Goods 13 shares number G1 with goods 11, and 13 is the one deleted.
        String out = list("", "", "{'op': 'clean_duplicate_items'}");
        has(out, "deleted pmm_mallgoods#13");
        lacks(out, "deleted pmm_mallgoods#11", "list pmm_mallgoods: 3");
    }

    @Test
    void theExternalSearchOpensResultsOnlyForGivenParameters() {
        // Closing the parameter page without return data opens nothing before the second search.
        // Closing it with {'k': 'cup'} opens mal_ecsearch_v1 in a new window, with those
        // parameters as a JSON string and source "2".
        String out = list("", "", "{'op': 'external_search'}, {'close': {}}, {'op': 'external_search'}, {'close': {'returnData': {'k': 'cup'}}}");
        has(out, "opened mal_search_parampage ADDNEW Modal params {\"malSearchParam\":{\"sources\":\"2\"}}\nclosed mal_search_parampage\n"
                + "operation external_search", "opened mal_ecsearch_v1 ADDNEW NewWindow params {\"param_search\":\"{\\\"k\\\":\\\"cup\\\"}\","
                + "\"ec_search_source\":\"2\"}");
    }

    @Test
    void onlyAuditedGoodsGoIntoAPurchasePackage() {
        // The permission item granted in context for the package tests.
        String perm = ", 'permissions': ['47156aff000000ac']";
        // Goods 11 is audited and 12 is not, so the confirm counts 2 selected and 1 eligible.
        // After Yes, only id 11 goes in allprodids.
        has(list(perm, "", "{'select': [11, 12]}, {'op': 'addtopackege'}, {'answer': 'Yes'}"), "confirm: 已选 2条数据加入采购套餐，1条符合条件，"
                + "是否继续？ [YesNo addtopackege]\nanswer Yes\nopened pmm_packageselection ADDNEW MainNewTabPage params "
                + "{\"cur_org\":\"100\",\"source\":\"pbd_mallgoods\",\"allprodids\":\"11\"}");
        // With only unaudited goods selected, the tip names the goods by number plus name (G2Pen).
        has(list(perm, "", "{'select': [12]}, {'op': 'addtopackege'}"), "tip: 商品G2Pen未审核，不允许加入采购套餐。");
        // Without the permission, the tip says there is no "add" permission for purchase packages.
        has(list("", "", "{'select': [11]}, {'op': 'addtopackege'}"), "tip: 无“采购套餐”的“新增”权限，请联系管理员。");
        // an administrator holds the item on all orgs
        has(list(", 'superUser': true", "", "{'select': [11]}, {'op': 'addtopackege'}"), "opened pmm_packageselection ADDNEW MainNewTabPage params "
                + "{\"cur_org\":\"100\",\"source\":\"pbd_mallgoods\",\"allprodids\":\"11\"}");
    }

    @Test
    void mappingToAMaterialCreatesNewMappingsAndOverwritesOldOnesAfterAConfirm() {
        // Goods 11 has no mapping, so picking material 77 saves a new mapping. Goods 13 already
        // has mapping 61, so the overwrite confirm comes first. After Yes the picker is closed
        // without a pick.
        String out = list("", ", 'pmm_prodmatmapping': [{'id': 61, 'radiogroupfield': '1', 'ecgoods': 13}]",
                "{'select': [11]}, {'op': 'setmaterialmapping'}, {'pick': [77]}, {'select': [13]}, {'op': 'setmaterialmapping'},"
                + "{'answer': 'Yes'}, {'close': {}}");
        has(out, "opened list bd_material ADDNEW Modal", "saved pmm_prodmatmapping#1000001\n", "success: 已成功设置物料关系。",
                "confirm: 已存在物料对应关系，确认要更新吗？ [YesNo setMultipleMaterialMappingDynConfirm]\nanswer Yes\nopened list bd_material");
        // "2 77 0": the new mapping #1000001 has platform '2' and material 77, while mapping 61
        // keeps material 0 because nothing was picked.
        assertEquals("2 77 0", Host.store.get("pmm_prodmatmapping", 1000001).getString("platform") + " "
                + Host.store.get("pmm_prodmatmapping", 1000001).getLong("material_id") + " "
                + Host.store.get("pmm_prodmatmapping", 61).getLong("material_id"));
    }
}
