/*
 * Checks the goods–material mapping form (pmm_prodmatmapping): how it opens from the goods tree,
 * from mall goods or on a stored record, what its pickers offer, and how save, new, close and
 * import behave. scenario() wraps one shared data set around an open request and a step list for
 * Scenario.run. Results are read from the returned trace and from Host.store.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.behind;
import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class PmmProdMatMappingEditTest {
    /**
     * Classes 31 and 32 are leaves and 33 is not. Class 31 maps to material group 61, which holds
     * materials 51 and 52, while 53 is in group 62. Among the stored mappings, 71 links goods 11
     * to material 51, 72 links class 32 to material 52, and 73 uses purchase type 1.
     */
    private static String scenario(String open, String steps) {
        return "{'data': {'pmm_prodmanage': [{'id': 11, 'number': 'G1', 'category': 31}, {'id': 12, 'number': 'G2', 'category': 31},"
                + "{'id': 13, 'number': 'G2', 'name': 'v2', 'category': 31}], 'pbd_mallgoods': [{'id': 91, 'number': 'E1', 'source': '2', 'group_id': 31},"
                + "{'id': 92, 'number': 'E2', 'source': '3'}], 'bd_purchasetype': [{'id': 1}, {'id': 2}],"
                + "'mdr_goodsclass': [{'id': 31, 'isleaf': '1'}, {'id': 32, 'isleaf': '1'}, {'id': 33, 'isleaf': '0'}], 'bd_materialgroup': [{'id': 61}],"
                + "'bd_material': [{'id': 51, 'group': 61}, {'id': 52, 'group': 61}, {'id': 53, 'group': 62}],"
                + "'pmm_categorymatmapping': [{'id': 81, 'goodscategory': 31, 'materialcategory': 61}],"
                + "'pmm_prodmatmapping': [{'id': 71, 'radiogroupfield': '1', 'platform': '1', 'goods': 11, 'material': 51},"
                + "{'id': 72, 'category': 32, 'material': 52, 'platform': '1'}, {'id': 73, 'purchasetype': 1}]},"
                + "'open': " + open + ", 'steps': " + steps + "}";
    }

    @Test
    void openedFromTheGoodsTreeLocksTheCategoryAndRepointsGoodsMappings() {
        // Opening for tree node 31 fixes the category and mode 2. Saving material 52 asks because
        // mapping 71 already covers goods 11 of that class, and Yes repoints 71 before the form
        // closes.
        String out = run(scenario("{'form': 'pmm_prodmatmapping', 'params': {'openStyle': 'setmaterialmapping', 'selectType': 'treeNode', 'id': '31'}}",
                "[{'set': 'material', 'value': 52}, {'item': 'bar_save'}, {'answer': 'Yes'}]"));
        has(out, "visible false: radio_purchasetype\nvalue category = mdr_goodsclass#31\nvalue radiogroupfield = 2",
                "enable false: category\nenable false: radio_prod\nenable false: radio_sort\nvisible false: bar_new,bar_del\nenable false: platform",
                "confirm: 已有商品存在其物料对应关系，确认要更新吗？", "answer Yes\nsaved pmm_prodmatmapping#71\nclosed pmm_prodmatmapping");
        assertEquals(52L, Host.store.get("pmm_prodmatmapping", 71L).getLong("material_id"));
    }

    @Test
    void openedForMallGoodsLocksItsPlatformAndOffersTheMaterialsOfItsClass() {
        // Mall goods 91 comes from source 2, so the platform is set to 2 and locked. Its group 31
        // maps to group 61, giving materials 51 and 52, and purchase type 1 is left out since
        // mapping 73 uses it.
        String out = run(scenario("{'form': 'pmm_prodmatmapping', 'params': {'openStyle': 'setmaterialmapping', 'selectType': 'ecgoods', 'id': '91',"
                + " 'source': '2'}}", "[{'f7': 'ecgoods'}, {'f7': 'material'}, {'f7': 'purchasetype'}]"));
        has(out, "value ecgoods = pbd_mallgoods#91\nvalue radiogroupfield = 1", "value platform = 2\nenable false: ecgoods,platform",
                "f7 ecgoods lists [91]\nf7 material lists [51, 52]\nf7 purchasetype lists [2]");
    }

    @Test
    void loadedRecordShowsItsModeAndSwitchingClearsTheMaterial() {
        String out = run(scenario("{'form': 'pmm_prodmatmapping', 'pk': 72}", "[{'set': 'radiogroupfield', 'value': '1'}]"));
        // Record 72 loads in mode 2. Switching to mode 1 empties the material and locks it until
        // goods are chosen.
        has(out, "value radiogroupfield = 2\nvalue radiogroupfield = 1\nvalue material = null\nenable false: material");
    }

    @Test
    void pickersHideMappedRecordsAndOfferTheCategorysMaterials() {
        // Goods 11 is hidden because mapping 71 uses it. Class 32 is hidden because mapping 72
        // uses it, and 33 because it is not a leaf. The fuzzy search for G2 returns goods 12
        // alone.
        String out = run(scenario("{'form': 'pmm_prodmatmapping'}", "[{'set': 'radiogroupfield', 'value': '1'}, {'f7': 'goods'},"
                + "{'set': 'goods', 'value': 12}, {'f7': 'material'}, {'f7': 'category'}, {'fuzzy': 'goods', 'text': 'G2'}, {'set': 'goods', 'value': null}]"));
        has(out, "enable false: material\nf7 goods lists [12, 13]\nvalue goods = pmm_prodmanage#12\nenable true: material",
                "f7 material lists [51, 52]", "f7 category lists [31]", "fuzzy goods lists [{\"number\":\"G2\",\"name\":\"\",\"id\":12}]",
                "value goods = null\nenable false: material");
    }

    @Test
    void saveNeedsAMaterialKeepsOneGoodsKindAndNewClearsTheBasis() {
        // The first save has no material and is cancelled. Setting mall goods after goods 12
        // zeroes goods_id, so only one kind of goods is kept, and the save then passes without a
        // confirm. New clears the basis and locks the material again.
        String out = run(scenario("{'form': 'pmm_prodmatmapping'}", "[{'set': 'radiogroupfield', 'value': '1'}, {'item': 'bar_save'},"
                + "{'set': 'platform', 'value': '2'}, {'set': 'goods', 'value': 12}, {'set': 'ecgoods', 'value': 91}, {'set': 'material', 'value': 51},"
                + "{'item': 'bar_save'}, {'item': 'bar_new'}]"));
        has(out, "tip: ERP物料是必录字段，不允许为空。\nitem bar_save cancelled", "value goods_id = 0\nenable true: material\nsaved pmm_prodmatmapping#",
                "visible true: bar_new", "value ecgoods = null\nenable false: material\nvalue material = null");
        lacks(out, "confirm:");
    }

    @Test
    void closingReleasesTheLockThatTheGoodsTreeTook() {
        // behind opens the goods list with its tree. Running the mapping action on node 31 locks
        // that node, and closing the mapping form unlocks it.
        String out = behind("{'context': {'user': 1, 'org': 100}, 'data': {'pmm_ecadmit': [{'id': 1, 'platform': '1', 'openstatus': '2'}],"
                + "'mdr_goodsclass': [{'id': 31, 'parent': 0, 'standard': 944841720602823680, 'enable': '1', 'level': 3, 'isleaf': true}]},"
                + "'open': {'form': 'pmm_prodmanage', 'list': true}, 'steps': [{'node': '31'}, {'op': 'setmaterialmapping'}, {'close': {}}]}");
        has(out, "lock pmm_prodmanage#31 tblquickset", "closed pmm_prodmatmapping\nunlock pmm_prodmanage#31 tblquickset");
    }

    @Test
    void importPicksTheMallGoodsOfTheRowsPlatform() {
        String data = "{'data': {'pbd_mallgoods': [{'id': 91, 'number': 'E1', 'source': '2'}, {'id': 92, 'number': 'E1', 'source': '3'}],"
                + "'pmm_ecadmit': [{'id': 1, 'platform': '3', 'standard': 703}], 'mdr_goodsclassstandard': [{'id': 702, 'number': 'JD'},"
                + "{'id': 703, 'number': 'SN'}], 'mdr_goodsclass': [{'id': 41, 'number': 'K1', 'standard': 702}, {'id': 42, 'number': 'K1', 'standard': 703}]},"
                + "'open': {'form': 'pmm_prodmatmapping'}, 'steps': [{'import': [";
        // Without a platform the number E1 is ambiguous, since mall goods 91 and 92 both carry it.
        has(run(data + "{'ecgoods': 'E1'}]}]}"), "import row 0 cancelled: ecgoods E1 matches 2 records");
        // With platform 3, E1 resolves to goods 92 (source 3). K1 resolves to class 42, whose
        // standard 703 is the one pmm_ecadmit gives platform 3, although standard 702 also has a
        // K1 class.
        has(run(data + "{'platform': '3', 'ecgoods': 'E1', 'category': 'K1'}]}]}"), "imported pmm_prodmatmapping#1000001");
        assertEquals(92L, Host.store.get("pmm_prodmatmapping", 1000001L).getLong("ecgoods_id"));
        assertEquals(42L, Host.store.get("pmm_prodmatmapping", 1000001L).getLong("category_id"));
    }
}
