/*
 * Scripts the product-pool view of the goods list, whose rows are protocol entries, and checks the
 * transcript. DATA gives G1 and G2, audited goods of supplier 7 on saleable pools 51 and 52 under
 * protocol 61 in org 100, and G3, an unaudited good of supplier 8 on unsaleable pool 53. Goods 4
 * has no protocol entry, and a second protocol 62 sits in org 200. The two-argument list() grants
 * the permission item and passes mall parameters such as defaultmalversion or directupload; the
 * three-argument one lets a test set its own context. rows() builds the selection.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.behind;
import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;

import org.junit.jupiter.api.Test;

class GoodsManageProdPoolListTest {
    /** Goods pks are long, as the host's are. */
    private static final String G1 = "3000000001";
    private static final String G2 = "3000000002";
    private static final String G3 = "3000000003";
    private static final String DATA = "'pmm_ecadmit': [{'id': 1, 'platform': '1', 'openstatus': '2'}], 'bos_org': [{'id': 100}, {'id': 200}],"
            + "'bd_supplier': [{'id': 7}, {'id': 8}], 'pmm_protocol': [{'id': 61, 'partyb': 7, 'protocolstatus': 'A', 'confirmstatus': 'C',"
            + "'org': 100}, {'id': 62, 'partyb': 7, 'protocolstatus': 'A', 'confirmstatus': 'C', 'org': 200}], 'pmm_prodpool': [{'id': 51, 'goods': " + G1 + ", 'salestatus': '1'}, {'id': 52, 'goods': " + G2 + ","
            + "'salestatus': '1'}, {'id': 53, 'goods': " + G3 + ", 'salestatus': '0'}],"
            + "'pmm_prodmanage': [{'id': " + G1 + ", 'number': 'G1', 'status': 'C', 'supplier': 7, 'protocolentry': [{'id': 11, 'prodpool': 51,"
            + "'protocol': 61}]}, {'id': " + G2 + ", 'number': 'G2', 'status': 'C', 'supplier': 7, 'protocolentry': [{'id': 21, 'prodpool': 52,"
            + "'protocol': 61}]}, {'id': " + G3 + ", 'number': 'G3', 'status': 'A', 'supplier': 8, 'protocolentry': [{'id': 31, 'prodpool': 53,"
            + "'protocol': 61}]}, {'id': 4, 'number': 'G4', 'status': 'C', 'supplier': 7}]";

    /** The product-pool list with the run's parameters and steps; rows are protocol entries ({'id', 'entry'}). */
    private static String list(String params, String steps) {
        // A test that passes its own context loses this permission unless it repeats it.
        return list(", 'permissions': ['47150e89000000ac']", params, steps);
    }

    /**
     * The context fragment follows the org member, so it must start with a comma. hideFields is
     * always sent, which keeps brand.name hidden in every run.
     */
    private static String list(String context, String params, String steps) {
        return behind("{'context': {'user': 1, 'org': 100" + context + ", 'params': {" + params + "}},"
                + "'data': {" + DATA + "}, 'open': {'form': 'pmm_prodmanage_pool', 'list': true, 'params': {'hideFields': '[\"brand.name\"]'}},"
                + "'steps': [" + steps + "]}");
    }

    /**
     * Takes pk and entry id in alternating pairs, so the count must be even, or the last pair
     * throws ArrayIndexOutOfBoundsException. For example, rows(G1, "11") gives {'select': [{'id':
     * 3000000001, 'entry': 11}]}.
     */
    private static String rows(String... goodsAndEntries) {
        StringBuilder rows = new StringBuilder("{'select': [");
        for (int i = 0; i < goodsAndEntries.length; i += 2) {
            rows.append(i == 0 ? "" : ", ").append("{'id': ").append(goodsAndEntries[i]).append(", 'entry': ").append(goodsAndEntries[i + 1]).append('}');
        }
        return rows.append("]}").toString();
    }

    @Test
    void filterPanelFieldsFollowTheMallVersion() {
        // The default mall version offers pool fields in the filter panel. Turning
        // defaultmalversion off shows the goods' own mallstatus and centralpurtype instead.
        has(list("", ""), "filter common: createorg.name, isprotocolprod\n",
                "filter scheme: prodpool.mallstatus, prodpool.centralpurtype, isprotocolprod, barcode\n");
        has(list("'defaultmalversion': false", ""), "filter common: createorg.name, centralpurtype, mallstatus\n",
                "filter scheme: mallstatus\n");
    }

    @Test
    void orgChoicesAreThePermittedPurchaseOrgs() {
        // The user in org 100 holding the item is offered only org 100, although org 200 exists.
        has(list("", "{'filtercolumn': 'createorg.name'}, {'filterf7': 'bos_org'}"),
                "filter createorg.name lists [100]", "filter f7 bos_org lists [100]");
    }

    @Test
    void columnsFollowTheMallVersion() {
        String out = list("", "");
        // The non-default version swaps which tax-price column is visible.
        has(out, "column number fixed true", "column thumbnail fixed true", "column brand.name visible false");
        lacks(out, "column taxprice visible");
        has(list("'defaultmalversion': false", ""), "column prodpool.taxprice visible false", "column taxprice visible true");
    }

    @Test
    void toolbarFollowsTheMallVersionAndLadderPriceTheParameter() {
        // latestladderprice shows the ladderprice button. The non-default version hides protocol,
        // org-scope and other items, as well as that button.
        has(list("'latestladderprice': true", ""), "visible true: flexpanel_treebtn\nvisible false: btnnew,btnedit,btndel",
                "visible false: tbladjust,tblquickset\nvisible true: ladderprice");
        has(list("'defaultmalversion': false", ""), "visible false: tblrelateprotocol,tblsetorgscope,tblimportimage,tblinfochange,"
                + "materialmapping1,setting,tbledtientry\nvisible false: ladderprice");
    }

    @Test
    void uploadContinuesInAListingApplicationOfThePools() {
        // Without direct upload, the selected goods of one supplier open a listing application
        // with their pool ids joined by commas. Goods 4, with no pool, opens none, and neither
        // does a direct upload.
        has(list("'directupload': false", rows(G1, "11", G2, "21") + ", {'op': 'upload'}"),
                "opened pmm_prodaudit ADDNEW MainNewTabPage params {\"allProd\":\"51,52\",\"supplier\":7}");
        lacks(list("'directupload': false", "{'select': [4]}, {'op': 'upload'}"), "pmm_prodaudit");
        lacks(list("'directupload': true", rows(G1, "11") + ", {'op': 'upload'}"), "pmm_prodaudit");
    }

    @Test
    void downloadGoesThroughADelistingApplicationOrThePools() {
        // Without direct download, the default version opens a delisting application with biztype
        // 2, while the non-default version runs download on the pool itself.
        has(list("'directdownload': false", rows(G1, "11") + ", {'op': 'download'}"),
                "opened pmm_prodaudit ADDNEW MainNewTabPage params {\"biztype\":\"2\",\"allProd\":\"51\"}");
        has(list("'directdownload': false, 'defaultmalversion': false", rows(G1, "11") + ", {'op': 'download'}"),
                "operation download on pmm_prodpool: success pks=[51]", "success: 下架成功");
    }

    @Test
    void aPartlyFailedUploadIsRerunOnTheGoodsThatPassed() {
        // G3 is unaudited on an unsaleable pool, so the upload partly fails. Yes reruns it on G1
        // alone and opens the application for pool 51. No stops everything.
        String out = list("'directupload': false", rows(G1, "11", G3, "31") + ", {'op': 'upload'}, {'answer': 'Yes'}");
        has(out, "confirm: 存在部分无法上架或下架的商品，是否忽略这些商品？ [YesNo upload]\nanswer Yes\n",
                "operation upload on pmm_prodmanage: success pks=[" + G1 + "]",
                "opened pmm_prodaudit ADDNEW MainNewTabPage params {\"allProd\":\"51\",\"supplier\":7}");
        lacks(list("'directupload': false", rows(G1, "11", G3, "31") + ", {'op': 'upload'}, {'answer': 'No'}"), "success pks", "pmm_prodaudit");
    }

    @Test
    void entriesOfOneGoodAreEdited() {
        // A single good opens itself for entry editing. Two goods are refused, and none selected
        // gives a tip rather than an exception.
        has(list("", rows(G1, "11") + ", {'op': 'editentry'}"), "opened pmm_prodmanage EDIT MainNewTabPage params {\"editEntry\":\"true\"}");
        has(list("", rows(G1, "11", G2, "21") + ", {'op': 'editentry'}"), "tip: 仅支持对一个商品进行操作。\noperation editentry cancelled");
        String none = list("", "{'op': 'editentry'}");
        has(none, "tip: 请选择要执行的数据。");
        lacks(none, "exception:");
    }

    @Test
    void orgScopeIsSetForSaleableGoodsOfOneProtocol() {
        // Both goods share protocol 61 and saleable pools, so the form gets the protocol, goods
        // and pool ids. Adding G3, whose pool has salestatus 0, is refused.
        has(list("", rows(G1, "11", G2, "21") + ", {'op': 'setorgscope'}"), "opened pmm_orgscopesetting ADDNEW Modal params "
                + "{\"protocolid\":61,\"goodsid\":[" + G1 + "," + G2 + "],\"differentarea\":false,\"protocolentryid\":0,"
                + "\"prodPoolIds\":[51,52],\"status\":\"1\"} caption 采购组织设置");
        has(list("", rows(G1, "11", G3, "31") + ", {'op': 'setorgscope'}"), "tip: 仅支持对可售状态为可售的商品，进行批量组织范围及可售设置。");
    }

    @Test
    void auditedGoodsAreLinkedToAPickedMallProtocolAndUploaded() {
        // The protocol picker lists only org 100's protocol. Picking it opens the listing
        // application with that protocol id, and closing the picker uploads nothing.
        String out = list("'directupload': false", rows(G1, "11", G2, "21") + ", {'op': 'relateprotocol'}, {'pick': [61]}");
        has(out, "opened list pmm_protocol_bd ADDNEW Modal caption 商城协议\nlist pmm_protocol: 1 rows",
                "opened pmm_prodaudit ADDNEW MainNewTabPage params {\"protocolIds\":[61],\"allProd\":\"51,52\",\"supplier\":7}");
        // an administrator holding the item picks from the protocols of all orgs
        has(list(", 'superUser': true, 'permissions': ['47150e89000000ac']", "", rows(G1, "11") + ", {'op': 'relateprotocol'}"), "list pmm_protocol: 2 rows");
        // Any unaudited good in the selection stops the linking.
        has(list("", rows(G1, "11", G3, "31") + ", {'op': 'relateprotocol'}"), "tip: 商品还未审核，不允许关联商城协议。");
        lacks(list("'directupload': false", rows(G1, "11") + ", {'op': 'relateprotocol'}, {'close': {}}"), "upload", "exception");
    }

    @Test
    void theProtocolNameOpensTheProtocol() {
        // The protocol-name link on an entry opens that protocol for viewing.
        has(list("", "{'link': 'protocol_protocolname', 'row': 0, 'entry': 11}"), "opened pmm_protocol VIEW MainNewTabPage");
    }
}
