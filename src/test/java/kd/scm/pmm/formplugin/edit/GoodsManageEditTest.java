package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;

import org.junit.jupiter.api.Test;

import kd.scm.pmm.formplugin.Scenario;

/** The goods form (pmm_prodmanage) driven like a user through the runner. */
class GoodsManageEditTest {
    private static final String BASE = "'pmm_ecadmit': [{'id': 1, 'platform': '1', 'openstatus': '2', 'currency': 7}],"
            + "'bd_currency': [{'id': 7, 'priceprecision': 2}], 'mdr_goodsclass': [{'id': 30, 'longnumber': 'C1.C2.C3'}],"
            + "'bos_org': [{'id': 100, 'fispurchase': true}, {'id': 200}, {'id': 300}, {'id': 1}], 'bd_supplier': [{'id': 8}, {'id': 9}],";
    private static final String NEW = "'status': 'ADDNEW', 'params': {'node': 30}";
    private static final String EDIT = "'status': 'EDIT', 'pk': 5";
    private static final String GOODS = "'pmm_prodmanage': [{'id': 5, 'number': 'G1', 'name': 'Shirt', 'status': 'A', 'category': 30,"
            + " 'curr': 7, 'protocolentry': [%s]}],";
    private static final String FULL_VERSION = "'latestladderprice': true";
    private static final String SMALL_VERSION = "'defaultmalversion': false";

    private static String run(String params, String data, String open, String steps) {
        return Scenario.run("{'context': {'user': 1, 'org': 100, 'permissions': ['47150e89000000ac'], 'params': {" + params + "}},"
                + "'data': {" + BASE + data + "}, 'open': {'form': 'pmm_prodmanage', " + open + "}, 'steps': [" + steps + "]}");
    }

    private static String goods(String status, String rows) {
        return String.format(GOODS, rows).replace("'status': 'A'", "'status': '" + status + "'");
    }

    @Test
    void opensOnlyWhenTheSelfBuiltMallIsOpened() {
        has(run(FULL_VERSION, "'pmm_ecadmit': []", NEW, ""), "open cancelled pmm_prodmanage: 自建商城未开通");
        lacks(run(FULL_VERSION, "", NEW, ""), "open cancelled");
    }

    @Test
    void unitLocksOnceASavedGoodsIsReferenced() {
        String rows = "{'entry_taxprice': 10}";
        has(run(FULL_VERSION, goods("A", rows) + "'pmm_instock': [{'id': 1, 'entryentity': [{'goods': 5}]}]", EDIT, ""),
                "enable false: unit");
        lacks(run(FULL_VERSION, goods("A", rows), EDIT, ""), "enable false: unit");
    }

    @Test
    void layoutFollowsMallVersionAndOpeningContext() {
        has(run(FULL_VERSION, goods("A", ""), "'status': 'EDIT', 'pk': 5, 'params': {'source': 'spulink'}", ""),
                "visible false: mallstatus,centralpurtype,remark,taxprice,taxrateid,taxrate,price,taxcode",
                "enable false: btnaddrow,btndelrow,advconbaritemap,advconbaritemap1\nvisible false: batchsave");
        has(run(SMALL_VERSION, goods("A", ""), EDIT, ""),
                "visible false: bar_queryprotocol,isprotocolprod,isgoodsvisible,advconap,barcode,spunumber,pl_picinfo11,mulmodel,"
                        + "videolocation,prodpoolentrypanelap\nenable false: createorg");
    }

    @Test
    void editEntryModeCollapsesPanelsAndLocksRowsThatWereOnShelf() {
        String data = goods("C", "{'entry_taxprice': 1, 'prodpool': 101}, {'entry_taxprice': 1, 'prodpool': 102}")
                + "'pmm_prodpool': [{'id': 101, 'mallstatus': 'A', 'taxprice': 12}, {'id': 102, 'mallstatus': 'C', 'taxprice': 11}]";
        String out = run(FULL_VERSION, data, "'status': 'EDIT', 'pk': 5, 'params': {'editEntry': 'true'}", "");
        has(out, "visible false: bar_audit", "collapse pl_baseinfo: true", "enable false row 0: entry_taxprice",
                "value entrypriceedit[0] = 查看阶梯价", "value entrypriceedit[1] = 设置阶梯价");
        lacks(out, "enable false row 1");
        has(run(FULL_VERSION, data, EDIT, ""), "enable false: btnnewgoodsentry,btndeletegoodsentry", "enable false row 1: entry_taxprice");
    }

    @Test
    void priceRowsAreFilledFromTheirPools() {
        String data = goods("C", "{'entry_taxprice': 1, 'prodpool': 101}") + "'pmm_prodpool': [{'id': 101, 'mallstatus': 'C',"
                + " 'taxprice': 12, 'pricetype': 'B', 'isgoodvisible': false, 'regionrestriction': '',"
                + " 'entryentity': [{'orgname': 100}, {'orgname': 200}], 'priceentry': [{'qtyfrom': 10, 'qtyto': 50, 'ladprice': 9},"
                + " {'qtyfrom': 1, 'qtyto': 10, 'ladprice': 10}, {'qtyfrom': 50, 'qtyto': 0, 'ladprice': 8}]}]";
        has(run(FULL_VERSION, data, EDIT, ""), "value entry_taxprice[0] = 12", "value entrybigorgnamelist_tag[0] = [100,200]",
                "value entrypricelist[0] = [{\"currId\":7,\"ladprice\":10,\"qtyfrom\":1,\"qtyto\":10},"
                        + "{\"currId\":7,\"ladprice\":9,\"qtyfrom\":10,\"qtyto\":50},{\"currId\":7,\"ladprice\":8,\"qtyfrom\":50,\"qtyto\":0}]",
                "value entryorgnameedit[0] = 指定组织可售", "value entryaddressedit[0] = 所有区域可售");
        has(run("", data, EDIT, ""), "visible false: entrypriceedit,entry_pricetype");
    }

    @Test
    void newGoodsTakesTheNodeTheMallCurrencyAndAPermittedCreatingOrg() {
        has(run(FULL_VERSION, "", NEW, ""), "value category = mdr_goodsclass#30\nvalue catlongnumber = C1.C2.C3",
                "value curr = bd_currency#7", "value createorg = bos_org#100");
        lacks(run(FULL_VERSION, "", "'status': 'ADDNEW', 'params': {'createOrgFilterValueList': ['200']}", ""),
                "value category", "value createorg");
    }

    @Test
    void supplierGivesTheCreatingOrgOutsideTheDefaultVersion() {
        String data = "'ent_suprequest': [{'id': 1, 'supplier': 9, 'cfmstatus': 'B', 'org': 300}]";
        has(run(SMALL_VERSION, data, NEW, "{'set': 'supplier', 'value': 9}, {'set': 'supplier', 'value': 8}"),
                "value supplier = bd_supplier#9\nvalue createorg = bos_org#300", "value supplier = bd_supplier#8\nvalue createorg = bos_org#1");
    }

    @Test
    void copyStartsWithoutPriceRows() {
        String out = run(FULL_VERSION, goods("C", "{'entry_taxprice': 1}, {'entry_taxprice': 2}"), EDIT, "{'op': 'copy'}, {'op': 'save'}");
        has(out, "copied pmm_prodmanage\nvalue createorg = bos_org#100\nentry cleared protocolentry",
                "tip: 请至少维护一行价格及可采购范围。\noperation save cancelled");
    }

    @Test
    void saveNeedsAPricedFirstRowAndPriceRowFeedsTheHeader() {
        String out = run(FULL_VERSION, "", NEW, "{'set': 'name', 'value': 'Shirt'}, {'op': 'save'}, {'op': 'newgoodsentry'},"
                + " {'set': 'entry_taxrate', 'value': 13, 'row': 0}, {'set': 'entry_taxprice', 'value': 113, 'row': 0}, {'op': 'save'}");
        has(out, "mustinput entry_taxprice: true\ntip: 请至少维护一行价格及可采购范围。\noperation save cancelled",
                "row added protocolentry[0]\nvalue entryaddressedit[0] = 所有区域可售\nvalue entryorgnameedit[0] = 所有组织可售\n"
                        + "value entrypriceedit[0] = 设置阶梯价",
                "value entry_taxprice[0] = 113\nvalue taxprice = 113", "value entry_price[0] = 100",
                "value shopprice = 113\nsaved pmm_prodmanage#1000001");
    }
}
