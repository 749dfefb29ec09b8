/*
 * Scripts the pmm_prodmanage goods list against one shared data set and checks the transcript it
 * returns, along with rows left in Host.store after some runs. DATA seeds the mall admission, a
 * class tree under STD with one disabled class, two suppliers, labels, pools with ladder prices
 * and regions, SPUs and four goods of differing status, origin and standard. list() puts any
 * run-specific rows ahead of DATA, adds context members and opens the list behind the licence
 * check, so every test starts from the same state. Store reads must follow the run whose saves
 * they inspect.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.behind;
import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class GoodsManageListTest {
    /**
     * The class standard shared by the tree and the goods. Goods 4 carries standard 5 instead, so
     * it never lists.
     */
    private static final String STD = "944841720602823680";
    /**
     * The rows the tests lean on are these. Class 12 is disabled, and 1111 is the only level-3
     * leaf. Pool 51 stores its ladder prices out of order (qtyfrom 10, 1, 5) and has two
     * addresses, while pool 52 has neither. Labels 81 and 82 have supplier 0, 83 is supplier 7's
     * and 84 is supplier 8's. Goods 1 is audited and names SPU1 (row 90). Goods 2 is a
     * supplier-origin draft naming SPU9, which no SPU row has.
     */
    private static final String DATA = "'pmm_ecadmit': [{'id': 1, 'platform': '1', 'openstatus': '2'}],"
            + "'mdr_goodsclassstandard': [{'id': " + STD + "}, {'id': 5}], 'bos_org': [{'id': 100, 'fispurchase': '1'}],"
            + "'mdr_goodsclass': [{'id': 11, 'name': 'Office', 'parent': 0, 'standard': " + STD + ", 'enable': '1', 'level': 1, 'isleaf': false},"
            + "{'id': 12, 'name': 'Old', 'parent': 0, 'standard': " + STD + ", 'enable': '0', 'level': 1},"
            + "{'id': 111, 'name': 'Paper', 'parent': 11, 'standard': " + STD + ", 'enable': '1', 'level': 2},"
            + "{'id': 1111, 'name': 'A4', 'parent': 111, 'standard': " + STD + ", 'enable': '1', 'level': 3, 'isleaf': true}],"
            + "'bd_supplier': [{'id': 7, 'name': 'Acme', 'mallstatus': 'B'}, {'id': 8, 'name': 'Zed', 'mallstatus': 'A'}],"
            + "'bd_currency': [{'id': 1}], 'bd_admindivision': [{'id': 901}, {'id': 902}], 'bd_material': [{'id': 501}],"
            + "'pmm_prodlabel': [{'id': 81, 'number': 'L81', 'name': 'New', 'supplier': 0}, {'id': 82, 'number': 'L82', 'name': 'Hot', 'supplier': 0},"
            + "{'id': 83, 'number': 'L83', 'name': 'Eco', 'supplier': 7}, {'id': 84, 'number': 'L84', 'name': 'Bulk', 'supplier': 8}],"
            + "'pmm_prodpool': [{'id': 51, 'goods': 1, 'pricetype': 'B', 'prodlabel': [81, 82], 'regionrestriction': 'B',"
            + "'addressentry': [{'id': 511, 'address': 901}, {'id': 512, 'address': 902}], 'priceentry': [{'id': 521, 'qtyfrom': 10,"
            + "'ladprice': 8}, {'id': 522, 'qtyfrom': 1, 'qtyto': 5, 'ladprice': 10}, {'id': 523, 'qtyfrom': 5, 'qtyto': 10, 'ladprice': 9}]},"
            + "{'id': 52, 'goods': 2, 'pricetype': 'A', 'prodlabel': [82, 83]}],"
            + "'pmm_prodattribute': [{'id': 31, 'attributetype': '1'}, {'id': 32, 'attributetype': '2'}],"
            + "'pmm_prodattributevalue': [{'id': 41}, {'id': 42}], 'pmm_spu': [{'id': 91, 'origin': '1', 'status': 'A',"
            + "'spuskumapentry': [{'id': 911, 'goods': 3, 'confirmstatus': 'A'}]}, {'id': 90, 'number': 'SPU1', 'supplier': 7,"
            + "'orgfield': 100, 'baseattributeentry': [{'id': 901, 'prodattributevalue': 41}], 'spuskumapentry': [{'id': 902,"
            + "'spuatrdetailentry': [{'id': 903, 'saleprodattributevalueid': 42}]}]}],"
            + "'pmm_prodmanage': [{'id': 1, 'number': 'G1', 'name': 'Fountain pen with gold nib', 'standard': " + STD + ", 'status': 'C',"
            + "'origin': '1', 'category': 1111, 'supplier': 7, 'curr': 1, 'centralpurtype': '1', 'protocolentry': [{'id': 11, 'prodpool': 51}],"
            + "'spunumber': 'SPU1', 'createorg': 100, 'prodattributeentry': [{'id': 13, 'prodattribute': 31, 'prodattributevalue': 41},"
            + "{'id': 14, 'prodattribute': 32, 'prodattributevalue': 42}]},"
            + "{'id': 2, 'number': 'G2', 'name': 'Ink', 'standard': " + STD + ", 'status': 'A', 'origin': '2', 'supplier': 8, 'spunumber': 'SPU9',"
            + "'protocolentry': [{'id': 21, 'prodpool': 52}]},"
            + "{'id': 3, 'number': 'G3', 'name': 'Pad', 'standard': " + STD + ", 'status': 'A', 'origin': '1'},"
            + "{'id': 4, 'number': 'G4', 'name': 'Cup', 'standard': 5, 'status': 'C', 'origin': '1'}]";

    /** The goods list, opened behind its licence check, with the run's extra data, context members and steps. */
    private static String list(String data, String context, String steps) {
        // The extra data sits before DATA, so it must end with a comma. The context fragment
        // follows the org member, so it must start with one.
        return behind("{'context': {'user': 1, 'org': 100" + context + "}, 'data': {" + data + DATA + "},"
                + "'open': {'form': 'pmm_prodmanage', 'list': true}, 'steps': [" + steps + "]}");
    }

    /**
     * Shortcut for runs that need only steps.
     */
    private static String list(String steps) {
        return list("", "", steps);
    }

    @Test
    void theListDoesNotOpenWithoutTheMallLicenceOrTheOpenedSelfMall() {
        // A plain run skips the licence set-up. With DATA the open is cancelled for lack of the
        // licence; with no data at all it is cancelled because the self-built mall is not opened.
        // So the admission is checked before the licence.
        has(run("{'data': {" + DATA + "}, 'open': {'form': 'pmm_prodmanage', 'list': true}}"),
                "open cancelled pmm_prodmanage: 没有许可分组“PRO_PMM”的许可");
        has(run("{'open': {'form': 'pmm_prodmanage', 'list': true}}"), "open cancelled pmm_prodmanage: 自建商城未开通");
        // Opened through behind, the list does open, and the licence text only shows as a message.
        has(list(""), "message: 没有许可分组“PRO_PMM”的许可");
    }

    @Test
    void listShowsAuditedGoodsAndSupplierGoodsOfTheMallStandard() {
        // Goods 1 is audited (status C), and goods 2 is a supplier-origin draft, so both list.
        // Goods 3 is an own draft and is dropped. Goods 4 is audited but belongs to standard 5 and
        // is dropped too.
        String out = list("");
        has(out, "list pmm_prodmanage: 2 rows", "row id=1 ", "row id=2 ");
        lacks(out, "number=G3", "number=G4");
    }

    @Test
    void classTreeShowsTheEnabledClassesOfTheStandard() {
        // Expanding class 11 shows its child Paper. Class 12 is disabled, so "Old" never enters
        // the tree.
        String out = list("{'expand': '11'}");
        has(out, "visible false: flexpanel_treebtn", "tree 商品分类: Office\n", "tree Office: Paper");
        lacks(out, "Old");
    }

    @Test
    void switchingTheTreeNeedsTheRootFocused() {
        // Switching while a non-root node is focused is cancelled, and the supplier tree never
        // shows. Setting changetree alone already swaps the tree. Two clicks on the switch with
        // nothing focused go to suppliers and back to classes without the goods-selection tip.
        String out = list("{'node': '1111'}, {'set': 'changetree', 'value': '2'}, {'item': 'tblswitchtree'}");
        has(out, "message: 请先选择根节点再进行切换。", "item tblswitchtree cancelled");
        lacks(out, "tree 供应商");
        has(list("{'set': 'changetree', 'value': '2'}"), "value changetree = 2\ntree 供应商: Acme\n");
        out = list("{'item': 'tblswitchtree'}, {'item': 'tblswitchtree'}");
        has(out, "operation switchtree on pmm_prodmanage: success pks=[]\ntree 供应商: Acme\n",
                "operation switchtree on pmm_prodmanage: success pks=[]\ntree 商品分类: Office\n");
        lacks(out, "tip: 请至少选择一件商品。");
    }

    @Test
    void aSupplierNodeShowsThatSuppliersGoods() {
        // Supplier node 7 narrows the list to goods 1, since goods 2 belongs to supplier 8.
        String out = list("{'set': 'changetree', 'value': '2'}, {'node': '7'}");
        has(out, "tree 供应商: Acme\n", "list pmm_prodmanage: 1 rows\n  row id=1 ");
    }

    @Test
    void newGoodsTakesTheFocusedLevelThreeClass() {
        // A focused level-3 class is handed to the new form as node. After closing, focusing
        // level-1 class 11 passes no node, and the createorg filter value goes along instead.
        String out = list("{'node': '1111'}, {'op': 'new'}, {'close': {}}, {'node': '11'}, {'filter': 'createorg.id', 'value': [100]},"
                + "{'op': 'new'}");
        has(out, "opened pmm_prodmanage ADDNEW Default params {\"node\":\"1111\"} caption 新增商品",
                "list pmm_prodmanage: 1 rows", "opened pmm_prodmanage ADDNEW Default params {\"createOrgFilterValueList\":[100]} caption 新增商品");
        lacks(out, "请至少选择一件商品。");
    }

    @Test
    void editingGoodsIsCaptionedWithItsName() {
        // The caption is cut to fifteen characters, so "Fountain pen with gold nib" becomes
        // "Fountain pen wi".
        has(list("{'select': [1]}, {'op': 'modify'}"), "opened pmm_prodmanage EDIT Default caption Fountain pen wi\n");
    }

    @Test
    void auditedGoodsAreWrittenBackToTheirSpu() {
        // G1 names SPU1 and is written into SPU 90. G2 names SPU9, which has no row, so it is
        // reported, and G3 is not listed after it.
        String out = list("{'select': [1, 2, 3]}, {'op': 'audit'}");
        has(out, "saved pmm_spu#90", "message: 商品关联SPU失败。 | G2");
        lacks(out, "G2\nG3");
        // The first sku map row of SPU 90 now carries G1's number.
        DynamicObject row = Host.store.get("pmm_spu", 90L).getDynamicObjectCollection("spuskumapentry").get(0);
        assertEquals("G1", row.getString("skunumber"));
    }

    @Test
    void signingGoodsForPurchaseSkipsSignedOnesAfterAConfirm() {
        // Goods 1 is already signed (centralpurtype 1), so the mixed selection asks first. Yes
        // signs goods 2, and an index sync is logged for both rows.
        String out = list("{'select': [1, 2]}, {'op': 'setcentral'}, {'answer': 'Yes'}");
        has(out, "confirm: 以下商品不符合条件，请确认是否继续？ [OKCancel true]\nanswer Yes",
                "success: 设置签约商品成功。", "list pmm_prodmanage: 2 rows", "search index pmm_prodmanage#1 synced\nsearch index pmm_prodmanage#2 synced");
        assertEquals("1", Host.store.get("pmm_prodmanage", 2L).getString("centralpurtype"));
        // With only signed goods selected nothing qualifies, and each good's reason is appended to
        // the message. Unsigning twice succeeds once, then reports that G1 is no longer signed.
        has(list("{'select': [1]}, {'op': 'setcentral'}"), "message: 所选商品均不符合规则。 | 商品编码等于G1的商品已经是签约商品。");
        has(list("{'select': [1]}, {'op': 'setuncentral'}, {'select': [1]}, {'op': 'setuncentral'}"), "success: 取消签约商品成功。",
                "message: 所选商品均不符合规则。 | 商品编码等于G1的商品不是签约商品。");
    }

    @Test
    void previewOpensTheMallDetailOfOneGood() {
        // The goods pk goes to the mall detail page as a string, and exactly one good must be
        // selected.
        has(list("{'select': [1]}, {'op': 'preview'}"),
                "opened mal_newproductdetail ADDNEW MainNewTabPage params {\"origin\":\"pur\",\"productSelfId\":\"1\"} caption 商品预览");
        has(list("{'select': [1, 2]}, {'op': 'preview'}"), "tip: 只能选择一件商品预览。");
    }

    @Test
    void batchImageImportGetsTheSelectedGoods() {
        // Ids go to the import form as numbers. With none selected a tip is shown, and more than
        // 100 are refused.
        has(list("{'select': [1, 2]}, {'op': 'batchimportimage'}"),
                "opened pmm_importpicture ADDNEW MainNewTabPage params {\"origin\":\"pmm\",\"goodsIds\":[1,2]}");
        has(list("{'op': 'batchimportimage'}"), "tip: 请至少选择一件商品。");
        // Builds ids 1 to 101, one over the limit.
        String many = java.util.stream.IntStream.rangeClosed(1, 101).mapToObj(String::valueOf).collect(Collectors.joining(","));
        has(list("{'select': [" + many + "]}, {'op': 'batchimportimage'}"), "tip: 选择的商品数量超过100个，请重新选择。");
    }

    @Test
    void adjustToolGetsTheSelectedGoods() {
        has(list("{'select': [1, 2]}, {'op': 'adjust'}"), "opened pmm_prodadjusttool ADDNEW Modal params {\"allProd\":[\"1\",\"2\"]}");
    }

    @Test
    void selectedGoodsAreMappedToThePickedMaterial() {
        // Goods 2 is already mapped to material 502, which makes the run ask before overwriting.
        // After 501 is picked, both goods map to it.
        String mapped = "'pmm_prodmatmapping': [{'id': 601, 'goods': 2, 'material': 502}],";
        String out = list(mapped, "", "{'select': [1, 2]}, {'op': 'setmaterialmapping'}, {'answer': 'Yes'}, {'pick': [501]}");
        has(out, "confirm: 部分商品已关联了物料，重新关联将覆盖更新，是否继续？", "opened list bd_material ADDNEW Modal",
                "success: 已成功设置物料关系。");
        // Only mappings to 501 are collected and then sorted, so the order of saving does not
        // matter.
        List<Object> goods = Host.store.all("pmm_prodmatmapping").stream().filter(m -> m.getLong("material_id") == 501L)
                .map(m -> m.get("goods_id")).collect(Collectors.toList());
        assertEquals(List.of(1L, 2L), goods.stream().sorted().collect(Collectors.toList()));
        // Closing the material picker without a pick saves no mapping.
        lacks(list(mapped, "", "{'select': [1]}, {'op': 'setmaterialmapping'}, {'close': {}}"), "saved pmm_prodmatmapping");
    }

    @Test
    void aLeafClassIsMappedInTheMappingForm() {
        // A focused leaf class is locked first, then its id goes to the mapping form as a
        // tree-node selection.
        has(list("{'node': '1111'}, {'op': 'setmaterialmapping'}"), "lock pmm_prodmanage#1111 tblquickset\n"
                + "opened pmm_prodmatmapping ADDNEW Modal params {\"openStyle\":\"setmaterialmapping\",\"selectType\":\"treeNode\",\"id\":\"1111\"}");
        // With no node focused the operation tips that only last-level classes map. Focusing
        // non-leaf class 11 makes the mapping button cancel.
        String out = list("{'op': 'setmaterialmapping'}, {'node': '11'}, {'item': 'tblmapping'}");
        has(out, "tip: 仅支持对末级分类设置物料对应关系。", "tip: 请选择叶子节点。\nitem tblmapping cancelled");
        // with no class node picked, the mapping button goes on to the selected rows
        out = list("{'select': [1]}, {'item': 'tblmapping'}");
        lacks(out, "exception", "item tblmapping cancelled");
        // An existing mapping on category 1111 brings a Yes/No confirm, and Yes opens that mapping
        // for edit.
        has(list("'pmm_prodmatmapping': [{'id': 602, 'category': 1111}],", "", "{'node': '1111'}, {'op': 'setmaterialmapping'},"
                + "{'answer': 'Yes'}"), "confirm: 已存在物料对应关系，确认要更新吗？ [YesNo setMaterialMappingTreeConfirm]",
                "opened pmm_prodmatmapping EDIT Modal params {\"openStyle\":\"setmaterialmapping\"");
    }

    @Test
    void infoChangeOpensTheChangeBillOfOneGood() {
        // The permission item is passed as given. Runs without it are refused with a permission
        // error and cancelled.
        String perm = ", 'permissions': ['47156aff000000ac']";
        has(list("", perm, "{'select': [1]}, {'item': 'tblinfochange'}"), "opened pmm_prodinfochange EDIT MainNewTabPage");
        // Goods 2 appears on an order line, so an OK-only notice comes before its change bill,
        // which is opened with hasOrder true.
        has(list("'mal_order': [{'id': 70, 'entryentity': [{'id': 71, 'goods': 2}]}],", perm, "{'select': [2]}, {'op': 'infochange'},"
                + "{'answer': 'OK'}"), "confirm: 商品已关联订单，商品名称、规格型号、税率编码字段无法修改。 [OK infoChangeConfirm]",
                "opened pmm_prodinfochange EDIT MainNewTabPage params {\"hasOrder\":\"true\"}");
        has(list("", perm, "{'select': [1, 2]}, {'item': 'tblinfochange'}"), "tip: 仅支持同时对一个商品进行信息变更。");
        has(list("{'select': [1]}, {'op': 'infochange'}"), "error: 无“商品变更管理”的“新增”权限，请联系管理员。\noperation infochange cancelled");
    }

    @Test
    void deletedGoodsLeaveTheSearchIndex() {
        // Deleting also removes the search index entry. With nothing selected the delete is
        // cancelled.
        has(list("{'select': [2]}, {'op': 'delete'}"), "deleted pmm_prodmanage#2", "search index pmm_prodmanage#2 removed");
        has(list("{'op': 'delete'}"), "operation delete cancelled");
    }

    @Test
    void onlyAuditedGoodsJoinAPurchasePackage() {
        // Of goods 1 and 2 only goods 1 is audited, so the confirm counts 2 selected and 1
        // eligible. Yes passes only id 1 along with the current org.
        String out = list("", ", 'permissions': ['47156aff000000ac']", "{'select': [1, 2]}, {'op': 'addtopackege'}, {'answer': 'Yes'}");
        has(out, "confirm: 已选 2条数据加入采购套餐，符合条件的1条，是否继续？ [YesNo addtopackege]",
                "opened pmm_packageselection ADDNEW MainNewTabPage params {\"cur_org\":\"100\",\"source\":\"pmm_prodmanage\",\"allprodids\":\"1\"}");
        has(list("{'select': [1]}, {'op': 'addtopackege'}"), "tip: 您没有“采购套餐”的“新增”权限，请联系管理员。");
        // an administrator holds the item on all orgs
        has(list("", ", 'superUser': true", "{'select': [1]}, {'op': 'addtopackege'}"),
                "opened pmm_packageselection ADDNEW MainNewTabPage params {\"cur_org\":\"100\",\"source\":\"pmm_prodmanage\",\"allprodids\":\"1\"}");
        // A lone unaudited good is refused outright, named by its number followed by its name.
        has(list("", ", 'permissions': ['47156aff000000ac']", "{'select': [2]}, {'op': 'addtopackege'}"), "tip: 商品G2Ink未审核，不允许加入采购套餐。");
    }

    @Test
    void severalSkusAreKeptForOneDraftGood() {
        // Goods 2, a draft outside any SPU sku map, opens for several skus. A pair is refused, as
        // is goods 1 (audited), and goods 3 because it sits in SPU 91's sku map and that SPU was
        // started by the supplier. With no selection a tip is shown rather than an exception.
        has(list("{'select': [2]}, {'op': 'setmulsku'}"), "opened pmm_prodmanage EDIT MainNewTabPage params {\"operate\":\"setmulsku\"}");
        has(list("{'select': [1, 2]}, {'op': 'setmulsku'}"), "error: 不支持批量维护多个SKU，请选择一个商品。");
        has(list("{'select': [1]}, {'op': 'setmulsku'}"), "error: 不支持对数据状态为“已提交或已审核”的商品维护多个SKU。");
        has(list("{'select': [3]}, {'op': 'setmulsku'}"), "error: 当前商品关联SPU的发起方为供应商，不支持维护多个SKU。");
        String none = list("{'op': 'setmulsku'}");
        has(none, "tip: 请选择要执行的数据。");
        lacks(none, "exception:");
    }

    @Test
    void productLabelsDropTheUnpickedCommonOnesAndThoseOfAnotherSupplier() {
        // Rows carry their protocol entry, so entry 11 changes pool 51 and entry 21 changes pool
        // 52. The picker starts with 82, the only label both pools share. Picking just 84 drops 82
        // from both, while 81, held by one pool only, stays.
        String out = list("{'select': [{'id': 1, 'entry': 11}, {'id': 2, 'entry': 21}]}, {'op': 'set_prodlabel'}, {'pick': [84]}");
        has(out, "opened list pmm_prodlabel ADDNEW Modal params {\"selectedRows\":[82]");
        // label 84 is supplier 8's, not goods 1's (supplier 7); label 83, held by goods 2 (supplier 8), is supplier 7's
        assertEquals(List.of(81L), labels(51L));
        assertEquals(List.of(84L), labels(52L));
        // Closing the picker without a pick saves no pool.
        lacks(list("{'select': [{'id': 1, 'entry': 11}]}, {'op': 'set_prodlabel'}, {'close': {}}"), "saved pmm_prodpool");
    }

    /**
     * Reads the label ids of the pool's multi-select entry, sorted so the comparison does not
     * depend on stored order.
     */
    private static List<Object> labels(long pool) {
        return Host.store.get("pmm_prodpool", pool).getDynamicObjectCollection("prodlabel").stream()
                .map(l -> l.get("fbasedataid_id")).sorted().collect(Collectors.toList());
    }

    @Test
    void ladderPricesOfAPoolAreShownInOrder() {
        // Entry 11's pool has ladder prices, so its row offers the ladder-price operation; entry
        // 21's pool has none, so asking there errors and cancels. The prices are sent sorted by
        // qtyfrom, starting with qtyfrom 1 at price 10, though they are stored as 10, 1, 5.
        String out = list("{'rowclick': {'id': 1, 'entry': 11}}, {'op': 'viewladdderprice'}, {'close': {}},"
                + "{'select': [{'id': 2, 'entry': 21}]}, {'op': 'viewladdderprice'}");
        has(out, "operations of entry 11: viewladdderprice,viewregion\n", "operations of entry 21: viewregion\n",
                "opened pbd_ladderprice ADDNEW Modal params {\"ladderPrices\":\"[{\\\"currId\\\":1,\\\"ladprice\\\":10,\\\"qtyfrom\\\":1,",
                "error: 商品未录阶梯价。\noperation viewladdderprice cancelled");
    }

    @Test
    void saleRegionOfAPoolIsShown() {
        // The pool's region restriction and both address ids go to the region form.
        has(list("{'select': [{'id': 1, 'entry': 11}]}, {'op': 'viewregion'}"),
                "opened pbd_goodsregionsetting ADDNEW Modal params {\"regionrestriction\":\"B\",\"addressIds\":\"[901,902]\",\"status\":\"1\"}");
    }

    @Test
    void aVideoIsUploadedForOneGood() {
        // More than one good is cancelled with a tip, and a single good runs the operation on its
        // pk.
        has(list("{'select': [1, 2]}, {'op': 'uploadvideo'}"), "tip: 仅支持对单个商品上传视频。\noperation uploadvideo cancelled");
        has(list("{'select': [1]}, {'op': 'uploadvideo'}"), "operation uploadvideo on pmm_prodmanage: success pks=[1]");
    }
}
