/*
 * Exercises the pmm_prodmanage goods form end to end. Each test joins BASE with its own data,
 * opens the form in ADDNEW or EDIT state and replays user steps: setting fields, clicking items,
 * answering confirms and closing dialogs. It then searches the printed trace with has and lacks.
 * Some tests also read Host.store or the model of FormRunner.current() to check what was persisted
 * or what a row holds. FULL_VERSION and SMALL_VERSION select the mall-version layout, and many
 * expectations depend on it.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.scm.pmm.formplugin.Scenario.lacks;


import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormRunner;
import kd.bos.stub.Host;
import kd.scm.pmm.formplugin.Scenario;

/** The goods form (pmm_prodmanage) driven like a user through the runner. */
class GoodsManageEditTest {
    /**
     * Present in every run: the single pmm_ecadmit row that lets the form open, with currency 7
     * whose price precision is 2; goods class 30 with its long number; four orgs of which only 100
     * is flagged fispurchase; and suppliers 8 and 9.
     */
    private static final String BASE = "'pmm_ecadmit': [{'id': 1, 'platform': '1', 'openstatus': '2', 'currency': 7}],"
            + "'bd_currency': [{'id': 7, 'priceprecision': 2}], 'mdr_goodsclass': [{'id': 30, 'longnumber': 'C1.C2.C3'}],"
            + "'bos_org': [{'id': 100, 'fispurchase': true}, {'id': 200}, {'id': 300}, {'id': 1}], 'bd_supplier': [{'id': 8}, {'id': 9}],";
    /**
     * A new goods under node 30, which the form turns into the category.
     */
    private static final String NEW = "'status': 'ADDNEW', 'params': {'node': 30}";
    private static final String EDIT = "'status': 'EDIT', 'pk': 5";
    /**
     * Template for goods 5 with %s as its protocolentry rows; callers sometimes pass text that
     * closes that array and opens another entry such as prodattributeentry, whose closing bracket
     * then comes from the template.
     */
    private static final String GOODS = "'pmm_prodmanage': [{'id': 5, 'number': 'G1', 'name': 'Shirt', 'status': 'A', 'category': 30,"
            + " 'curr': 7, 'protocolentry': [%s]}],";
    /**
     * Context params choosing the mall version: FULL_VERSION sets latestladderprice, SMALL_VERSION
     * sets defaultmalversion to false, and an empty string gives neither.
     */
    private static final String FULL_VERSION = "'latestladderprice': true";
    private static final String SMALL_VERSION = "'defaultmalversion': false";

    /**
     * Runs as user 1 in org 100 holding the permission item that the protocol query needs; runAs
     * with an empty context drops it and the query is refused.
     */
    private static String run(String params, String data, String open, String steps) {
        return runAs(", 'permissions': ['47150e89000000ac']", params, data, open, steps);
    }

    /**
     * The context text is spliced inside the context object and so must start with a comma; data
     * follows BASE, and a key repeated there, such as pmm_ecadmit or mdr_goodsclass, overrides
     * BASE's entry.
     */
    private static String runAs(String context, String params, String data, String open, String steps) {
        return Scenario.run("{'context': {'user': 1, 'org': 100" + context + ", 'params': {" + params + "}},"
                + "'data': {" + BASE + data + "}, 'open': {'form': 'pmm_prodmanage', " + open + "}, 'steps': [" + steps + "]}");
    }

    /**
     * Fills the template and swaps the status, so goods("C", "") gives goods 5 in status C with an
     * empty protocolentry.
     */
    private static String goods(String status, String rows) {
        return String.format(GOODS, rows).replace("'status': 'A'", "'status': '" + status + "'");
    }

    @Test
    void opensOnlyWhenTheSelfBuiltMallIsOpened() {
        // With the pmm_ecadmit list emptied the open is cancelled with a message; with BASE's row
        // the form opens.
        has(run(FULL_VERSION, "'pmm_ecadmit': []", NEW, ""), "open cancelled pmm_prodmanage: 自建商城未开通");
        lacks(run(FULL_VERSION, "", NEW, ""), "open cancelled");
    }

    @Test
    void unitLocksOnceASavedGoodsIsReferenced() {
        String rows = "{'entry_taxprice': 10}";
        // Any pmm_instock entry pointing at goods 5 disables the unit field, while the same goods
        // without that reference keeps it editable.
        has(run(FULL_VERSION, goods("A", rows) + "'pmm_instock': [{'id': 1, 'entryentity': [{'goods': 5}]}]", EDIT, ""),
                "enable false: unit");
        lacks(run(FULL_VERSION, goods("A", rows), EDIT, ""), "enable false: unit");
    }

    @Test
    void layoutFollowsMallVersionAndOpeningContext() {
        // Opened from spulink with isprotocolprod set, the spec columns become mandatory, header
        // price fields are hidden, supplier is locked, the spec toolbar is disabled and batchsave
        // is hidden.
        has(run(FULL_VERSION, goods("A", "").replace("'category': 30", "'category': 30, 'isprotocolprod': true"),
                "'status': 'EDIT', 'pk': 5, 'params': {'source': 'spulink'}", ""), "mustinput attributetypetext: true\nmustinput prodattributevaluetext: true",
                "visible false: mallstatus,centralpurtype,remark,taxprice,taxrateid,taxrate,price,taxcode\nenable false: supplier\n",
                "enable false: btnaddrow,btndelrow,advconbaritemap,advconbaritemap1\nvisible false: batchsave");
        // In the small version the protocol, spec, picture and pool widgets are hidden and
        // createorg is locked.
        has(run(SMALL_VERSION, goods("A", ""), EDIT, ""),
                "visible false: bar_queryprotocol,isprotocolprod,isgoodsvisible,advconap,barcode,spunumber,pl_picinfo11,mulmodel,"
                        + "videolocation,prodpoolentrypanelap\nenable false: createorg");
    }

    @Test
    void editEntryModeCollapsesPanelsAndLocksRowsThatWereOnShelf() {
        // Pool 101 is on shelf (mallstatus A) and pool 102 is not, so in editEntry mode only row 0
        // is locked and shows the view-ladder link text, while row 1 gets the set-ladder text.
        String data = goods("C", "{'entry_taxprice': 1, 'prodpool': 101}, {'entry_taxprice': 1, 'prodpool': 102}")
                + "'pmm_prodpool': [{'id': 101, 'mallstatus': 'A', 'taxprice': 12}, {'id': 102, 'mallstatus': 'C', 'taxprice': 11}]";
        String out = run(FULL_VERSION, data, "'status': 'EDIT', 'pk': 5, 'params': {'editEntry': 'true'}", "");
        has(out, "visible false: bar_audit", "collapse pl_baseinfo: true", "enable false row 0: entry_taxprice",
                "value entrypriceedit[0] = 查看阶梯价", "value entrypriceedit[1] = 设置阶梯价");
        lacks(out, "enable false row 1");
        // Outside editEntry mode, goods in status C have their row add and delete buttons disabled
        // and row 1 is locked too.
        has(run(FULL_VERSION, data, EDIT, ""), "enable false: btnnewgoodsentry,btndeletegoodsentry", "enable false row 1: entry_taxprice");
    }

    @Test
    void priceRowsAreFilledFromTheirPools() {
        // Pool 101 carries price 12, visibility limited to orgs 100 and 200, no region
        // restriction, and three ladder tiers listed out of qtyfrom order.
        String data = goods("C", "{'entry_taxprice': 1, 'prodpool': 101}") + "'pmm_prodpool': [{'id': 101, 'mallstatus': 'C',"
                + " 'taxprice': 12, 'pricetype': 'B', 'isgoodvisible': false, 'regionrestriction': '',"
                + " 'entryentity': [{'orgname': 100}, {'orgname': 200}], 'priceentry': [{'qtyfrom': 10, 'qtyto': 50, 'ladprice': 9},"
                + " {'qtyfrom': 1, 'qtyto': 10, 'ladprice': 10}, {'qtyfrom': 50, 'qtyto': 0, 'ladprice': 8}]}]";
        // The row price comes from the pool (12 replaces 1), the org ids are copied to the tag,
        // and the tiers are sorted by qtyfrom into 1-10, 10-50, 50-0, each given the goods
        // currency 7.
        has(run(FULL_VERSION, data, EDIT, ""), "value entry_taxprice[0] = 12", "value entrybigorgnamelist_tag[0] = [100,200]",
                "value entrypricelist[0] = [{\"currId\":7,\"ladprice\":10,\"qtyfrom\":1,\"qtyto\":10},"
                        + "{\"currId\":7,\"ladprice\":9,\"qtyfrom\":10,\"qtyto\":50},{\"currId\":7,\"ladprice\":8,\"qtyfrom\":50,\"qtyto\":0}]",
                "value entryorgnameedit[0] = 指定组织可售", "value entryaddressedit[0] = 所有区域可售");
        // Without FULL_VERSION the ladder link and price-type columns are hidden.
        has(run("", data, EDIT, ""), "visible false: entrypriceedit,entry_pricetype");
    }

    @Test
    void newGoodsTakesTheNodeTheMallCurrencyAndAPermittedCreatingOrg() {
        // Node 30 becomes the category with its long number, the mall's currency 7 is taken, and
        // createorg defaults to org 100, the only fispurchase org and the only choice the F7
        // offers.
        has(run(FULL_VERSION, "", NEW, "{'f7': 'createorg'}"), "value category = mdr_goodsclass#30\nvalue catlongnumber = C1.C2.C3",
                "value curr = bd_currency#7", "value createorg = bos_org#100", "f7 createorg lists [100]");
        // A filter list naming only org 200 leaves createorg unset, and category stays empty
        // because no node param is passed.
        lacks(run(FULL_VERSION, "", "'status': 'ADDNEW', 'params': {'createOrgFilterValueList': ['200']}", ""),
                "value category", "value createorg");
        // an empty org list falls back to the permitted current org
        has(run(FULL_VERSION, "", "'status': 'ADDNEW', 'params': {'createOrgFilterValueList': []}", ""), "value createorg = bos_org#100");
    }

    @Test
    void supplierGivesTheCreatingOrgOutsideTheDefaultVersion() {
        // Supplier 9 has a request with cfmstatus B under org 300, so picking it sets createorg
        // 300; supplier 8 has no request and gets org 1.
        String data = "'ent_suprequest': [{'id': 1, 'supplier': 9, 'cfmstatus': 'B', 'org': 300}]";
        has(run(SMALL_VERSION, data, NEW, "{'set': 'supplier', 'value': 9}, {'set': 'supplier', 'value': 8}"),
                "value supplier = bd_supplier#9\nvalue createorg = bos_org#300", "value supplier = bd_supplier#8\nvalue createorg = bos_org#1");
    }

    @Test
    void copyStartsWithoutPriceRows() {
        // Copying clears protocolentry, so the following save is cancelled by the tip demanding at
        // least one price row.
        String out = run(FULL_VERSION, goods("C", "{'entry_taxprice': 1}, {'entry_taxprice': 2}"), EDIT, "{'op': 'copy'}, {'op': 'save'}");
        has(out, "copied pmm_prodmanage\nvalue createorg = bos_org#100\nentry cleared protocolentry",
                "tip: 请至少维护一行价格及可采购范围。\noperation save cancelled");
    }

    @Test
    void saveNeedsAPricedFirstRowAndPriceRowFeedsTheHeader() {
        // Saving with no row, and then with an unpriced row, both fail. Row 0 with rate 13 and tax
        // price 113 derives price 100 (113 / 1.13) and pushes 113 to the header taxprice and
        // shopprice, so the save succeeds as 1000001. Row 1 with rate 10 and price 50 derives tax
        // price 55.
        String out = run(FULL_VERSION, "", NEW, "{'set': 'name', 'value': 'Shirt'}, {'op': 'save'}, {'op': 'newgoodsentry'}, {'op': 'save'},"
                + " {'set': 'entry_taxrate', 'value': 13, 'row': 0}, {'set': 'entry_taxprice', 'value': 113, 'row': 0}, {'op': 'save'},"
                + " {'op': 'newgoodsentry'}, {'set': 'entry_taxrate', 'value': 10, 'row': 1}, {'set': 'entry_price', 'value': 50, 'row': 1}");
        has(out, "mustinput entry_taxprice: true\ntip: 请至少维护一行价格及可采购范围。\noperation save cancelled",
                "row added protocolentry[0]\nvalue entryaddressedit[0] = 所有区域可售\nvalue entryorgnameedit[0] = 所有组织可售\n"
                        + "value entrypriceedit[0] = 设置阶梯价\nmustinput entry_taxprice: true\ntip: 请至少维护一行价格及可采购范围。",
                "value entry_taxprice[0] = 113\nvalue taxprice = 113", "value entry_price[0] = 100",
                "value shopprice = 113", "saved pmm_prodmanage#1000001", "value entry_price[1] = 50\nvalue entry_taxprice[1] = 55");
        // Only the first row feeds the header, so row 1's price 50 must never reach the header
        // price.
        lacks(out, "value price = 50");
    }

    @Test
    void headerPriceAndTaxPriceFollowEachOtherOutsideTheDefaultVersion() {
        // In the small version, rate 13 with price 100 gives tax price 113. After taxtype 1, tax
        // price 226 gives price 200. Clearing the rate makes price equal the tax price, 226.
        has(run(SMALL_VERSION, "", NEW, "{'set': 'taxrate', 'value': 13}, {'set': 'price', 'value': 100},"
                + " {'set': 'taxtype', 'value': '1'}, {'set': 'taxprice', 'value': 226}, {'set': 'taxrate', 'value': null}"),
                "value price = 100\nvalue taxprice = 113", "value taxprice = 226\nvalue price = 200", "value taxrate = null\nvalue price = 226");
        // An imported row with only taxprice 113 is stored with price 113 and content_import
        // copied to content and content_tag; the record is read back under the first generated id.
        run(SMALL_VERSION, "", NEW, "{'import': [{'number': 'G9', 'taxprice': 113, 'content_import': 'Cotton'}]}");
        DynamicObject imported = Host.store.get("pmm_prodmanage", 1000001L);
        assertEquals("113 Cotton Cotton", imported.getBigDecimal("price").stripTrailingZeros().toPlainString() + " "
                + imported.get("content") + " " + imported.get("content_tag"));
    }

    @Test
    void priceDatesStayInsideTheProtocolAndLadderTypeTakesTheFirstTier() {
        // Row 0 is a type-A row with two ladder tiers on protocol 77, whose effect and invalid
        // dates bound row prices; row 1 belongs to pool 101, which points at protocol item 501
        // with its own price effect date.
        String data = goods("A", "{'entry_taxprice': 1, 'protocol': 77, 'entry_pricetype': 'A', 'entrypricelist':"
                + " '[{\"qtyfrom\":1,\"qtyto\":10,\"ladprice\":9},{\"qtyfrom\":10,\"qtyto\":0,\"ladprice\":8}]'},"
                + " {'entry_taxprice': 1, 'protocol': 77, 'prodpool': 101}")
                + "'pmm_protocol': [{'id': 77, 'effectdate': '2024-01-01', 'invaliddate': '2024-12-31', 'entryentity': [{'id': 501}]}],"
                + "'pmm_prodpool': [{'id': 101, 'protocol': 77, 'protocolentry': 501}], 'pmm_protocolentry_bd': [{'id': 501, 'priceeffectdate': '2024-03-01'}]";
        // An effect date before the protocol's start is rejected and cleared. An invalid date
        // earlier than the row's effect date is cleared as well. Switching to ladder type B sets
        // the price to the first tier's 9.
        String out = run(FULL_VERSION, data, EDIT, "{'set': 'entry_priceeffectdate', 'value': '2023-12-01', 'row': 0},"
                + " {'set': 'entry_priceeffectdate', 'value': '2024-02-01', 'row': 0}, {'set': 'entry_priceinvaliddate', 'value': '2024-01-15', 'row': 0},"
                + " {'set': 'entry_pricetype', 'value': 'B', 'row': 0}, {'set': 'entry_priceeffectdate', 'value': '2024-02-01', 'row': 1}");
        has(out, "error: “价格有效期从”不能早于协议生效日期。\nvalue entry_priceeffectdate[0] = null",
                "error: “价格有效期至”不能早于“价格有效期从”。\nvalue entry_priceinvaliddate[0] = null",
                "value entry_pricetype[0] = B\nvalue entry_price[0] = 9",
                // a row of a pool on a protocol item keeps inside the item's own dates
                "error: “价格有效期从”不能早于协议生效日期。\nvalue entry_priceeffectdate[1] = null");
    }

    @Test
    void ladderOrgScopeAndRegionDialogsWriteTheRowBack() {
        // Row 0 is a ladder-type (B) row with minimum order 10 and price 5, row 1 a type-A row.
        String data = goods("A", "{'entry_taxprice': 5, 'entry_minorderqty': 10, 'entry_pricetype': 'B'}, {'entry_taxprice': 5, 'entry_pricetype': 'A'}");
        // The ladder dialog on row 1 is refused because it is not type B. On row 0 it opens seeded
        // from the minimum order as 10-11 and 11-0 at price 5. The edits make them 10-11 at 4 and
        // 1-10 at 6. After OK the list is sorted so 1-10 comes first, and its 6 becomes the row's
        // tax price.
        String out = run(FULL_VERSION, data, EDIT, "{'link': 'entrypriceedit', 'grid': 'protocolentry', 'row': 1},"
                + " {'link': 'entrypriceedit', 'grid': 'protocolentry', 'row': 0}, {'set': 'ladprice', 'value': 4, 'row': 0},"
                + " {'set': 'qtyfrom', 'value': 1, 'row': 1}, {'set': 'qtyto', 'value': 10, 'row': 1}, {'set': 'ladprice', 'value': 6, 'row': 1}, {'click': 'btnok'}");
        has(out, "error: 只有价格类型为阶梯价才能设置阶梯价。", "opened pbd_ladderprice ADDNEW Modal params {\"ladderPrices\":"
                + "\"[{\\\"currId\\\":7,\\\"ladprice\\\":5,\\\"qtyfrom\\\":10,\\\"qtyto\\\":11},{\\\"currId\\\":7,\\\"ladprice\\\":5,\\\"qtyfrom\\\":11,\\\"qtyto\\\":0}]\",\"status\":\"0\"}",
                "closed pbd_ladderprice", "value entry_taxprice[0] = 6", "value entrypricelist[0] = [{\"currId\":7,\"ladprice\":6,\"qtyfrom\":1,\"qtyto\":10},");
        // The org-scope dialog opens with empty orgIds and status 1; its returned ids fill the row
        // tag and set centralpurtype 2, and the region dialog's restriction B and address ids fill
        // the region fields and link text.
        out = run(FULL_VERSION, data, EDIT, "{'link': 'entryorgnameedit', 'grid': 'protocolentry', 'row': 0},"
                + " {'close': {'returnData': {'isgoodvisible': false, 'orgIds': [101, 102]}}},"
                + " {'link': 'entryaddressedit', 'grid': 'protocolentry', 'row': 0}, {'close': {'returnData': {'regionrestriction': 'B', 'addressIds': [5, 6]}}}");
        has(out, "opened pmm_orgscopesetting ADDNEW Modal params {\"isgoodvisible\":false,\"orgIds\":\"\",\"openSource\":\"goodsEdit\",\"status\":\"1\"}",
                "value entrybigorgnamelist_tag[0] = [101,102]\nvalue entry_centralpurtype[0] = 2",
                "value entry_regionrestriction[0] = B\nvalue entrybigaddresslist_tag[0] = [5,6]\nvalue entryaddressedit[0] = 指定区域可售");
    }

    @Test
    void onlyTemporaryPoolRowsAreDeletedAfterAConfirm() {
        // Pool 101 is off shelf (C) and pool 102 on shelf (A).
        String data = goods("A", "{'entry_taxprice': 5, 'prodpool': 101}, {'entry_taxprice': 7, 'prodpool': 102}")
                + "'pmm_prodpool': [{'id': 101, 'mallstatus': 'C', 'taxprice': 5}, {'id': 102, 'mallstatus': 'A', 'taxprice': 7}]";
        // Deleting row 1 is refused because its pool was on shelf. Deleting row 0 is cancelled
        // pending a confirm, and the Yes answer removes it, so the header tax price moves to the
        // remaining row's 7. The save then passes 101 in deleteProdPoolIds, and only that pool is
        // deleted.
        String out = run(FULL_VERSION, data, EDIT, "{'selectrows': 'protocolentry', 'rows': [1]}, {'op': 'deletegoodsentry'},"
                + " {'selectrows': 'protocolentry', 'rows': [0]}, {'op': 'deletegoodsentry'}, {'answer': 'Yes'}, {'op': 'save'}");
        has(out, "tip: 进行过上架的商品行不支持删除。\noperation deletegoodsentry cancelled",
                "confirm: 行删除后无法恢复，确定要删除吗？ [OKCancel deletegoodsentry]\noperation deletegoodsentry cancelled",
                "rows deleted protocolentry[0]\nvalue taxprice = 7",
                "operation save with {batchspulinkgoods=true, isSaveFromEdit=true, deleteProdPoolIds=101}\nsaved pmm_prodmanage#5",
                "deleted pmm_prodpool#101");
        lacks(out, "deleted pmm_prodpool#102");
    }

    /**
     * Spec base data: classes Color (1) and Size (2), group Appearance (3), attribute 11 Color
     * bound to group 3, attribute 12 Size with no group, both under goods class 30, and value 21
     * Red under class 1.
     */
    private static final String SPEC = "'pmm_prodattributeclass': [{'id': 1, 'name': 'Color'}, {'id': 2, 'name': 'Size'}],"
            + "'pmm_prodattributegroup': [{'id': 3, 'name': 'Appearance'}],"
            + "'pmm_prodattribute': [{'id': 11, 'name': 'Color', 'prodattributename': 1, 'prodattributegroup': 3, 'attributetype': '1',"
            + " 'group': 30, 'status': 'C', 'enable': '1'}, {'id': 12, 'name': 'Size', 'prodattributename': 2, 'attributetype': '1',"
            + " 'group': 30, 'status': 'C', 'enable': '1'}], 'pmm_prodattributevalue': [{'id': 21, 'name': 'Red', 'group': 1, 'status': 'C', 'enable': '1'}],";
    /**
     * Clicks the spec toolbar's add-row item; the trailing comma and space let copies be
     * concatenated into one step list.
     */
    private static final String ADD_ROW = "{'item': 'btnaddrow', 'toolbar': 'tb_auxptytoolbar'}, ";

    @Test
    void singleSpecRowsAreCheckedOnSaveAndSubmit() {
        // Goods 5 with one spec row naming Color but with an empty value text.
        String data = String.format(GOODS, "{'entry_taxprice': 5}], 'prodattributeentry': [{'attributetypetext': '1',"
                + " 'prodattributetext': 'Color', 'prodattribute': 11, 'prodattributevaluetext': ''}") + SPEC;
        // Save and submit both fail on the missing value in row 1. After Red is filled in, typing
        // a group other than Color's Appearance is rejected and cleared. The next save still fails
        // because name and group do not match.
        has(run(FULL_VERSION, data, EDIT, "{'op': 'save'}, {'op': 'submit'}, {'set': 'prodattributevaluetext', 'value': 'Red', 'row': 0},"
                + " {'set': 'prodattributegrouptext', 'value': 'Look', 'row': 0}, {'op': 'save'}"),
                "message: 保存失败。 | 请填写“商品规格”第1行：“规格值”。", "message: 提交失败。 | 请填写“商品规格”第1行：“规格值”。",
                "error: 规格名称“Color”已存在关联的规格分组“Appearance”。\nvalue prodattributegrouptext[0] = \n",
                "message: 处理失败。 | “商品规格”第1行：“规格名称”无法匹配“规格分组”，请修改。");
    }

    @Test
    void savingCreatesTheMissingSpecBaseDataAndLinksIt() {
        // Adds value 22 L under class 2 and types two rows: Size/L matches existing base data,
        // Material/Cotton matches nothing.
        String out = run(FULL_VERSION, goods("A", "{'entry_taxprice': 5}") + SPEC.replace("'pmm_prodattributevalue': [", "'pmm_prodattributevalue': ["
                + "{'id': 22, 'name': 'L', 'group': 2}, "), EDIT, ADD_ROW + ADD_ROW + "{'set': 'attributetypetext', 'value': '1', 'row': 0},"
                + " {'set': 'prodattributetext', 'value': 'Size', 'row': 0}, {'set': 'prodattributevaluetext', 'value': 'L', 'row': 0},"
                + " {'set': 'attributetypetext', 'value': '1', 'row': 1}, {'set': 'prodattributetext', 'value': 'Material', 'row': 1},"
                + " {'set': 'prodattributevaluetext', 'value': 'Cotton', 'row': 1}, {'rowclick': 'prodattributeentry', 'row': 0}, {'op': 'save'}");
        // L links value 22 at once; on save the missing class, attribute and value are created as
        // 1000004 to 1000006, the last two with billstatus C, and row 1 is linked to them before
        // goods 5 is saved.
        has(out, "value prodattributevaluetext[0] = L\nvalue prodattributevalue[0] = pmm_prodattributevalue#22",
                "saved pmm_prodattributeclass#1000004", "saved pmm_prodattribute#1000005 billstatus=C",
                "saved pmm_prodattributevalue#1000006 billstatus=C", "value prodattribute[1] = pmm_prodattribute#1000005\n"
                        + "value prodattributevalue[1] = pmm_prodattributevalue#1000006\nsaved pmm_prodmanage#5");
        // Row 0's link to value 22 must survive the save.
        lacks(out, "value prodattributevalue[0] = null");
    }

    @Test
    void typedSpecTextsAreCheckedAndMatchedToBaseData() {
        // Row 0's Color/Red match attribute 11 and value 21 and fill group Appearance. Row 1
        // repeats Color, which is rejected and cleared, so its value Big is refused for lacking a
        // name. Row 0's group cannot change to Size. Changing its type to 2 asks first: Cancel
        // restores type 1, and Yes clears the group, name and attribute.
        String out = run(FULL_VERSION, goods("A", "{'entry_taxprice': 5}") + SPEC, EDIT, ADD_ROW + ADD_ROW
                + "{'set': 'attributetypetext', 'value': '1', 'row': 0}, {'set': 'prodattributetext', 'value': 'Color', 'row': 0},"
                + " {'set': 'prodattributevaluetext', 'value': 'Red', 'row': 0}, {'set': 'prodattributetext', 'value': 'Color', 'row': 1},"
                + " {'set': 'prodattributevaluetext', 'value': 'Big', 'row': 1}, {'rowclick': 'prodattributeentry', 'row': 0},"
                + " {'set': 'prodattributegrouptext', 'value': 'Size', 'row': 0}, {'set': 'attributetypetext', 'value': '2', 'row': 0}, {'answer': 'Cancel'},"
                + " {'set': 'attributetypetext', 'value': '2', 'row': 0}, {'answer': 'Yes'}");
        has(out, "value prodattribute[0] = pmm_prodattribute#11\nvalue prodattributegrouptext[0] = Appearance",
                "value prodattributevalue[0] = pmm_prodattributevalue#21",
                "error: “商品规格”第1行：存在重复的规格名称，请修改。\nvalue prodattributetext[1] = ",
                "message: 请先录入“规格名称”，再录入“规格值”。\nvalue prodattributevaluetext[1] = ",
                "error: 规格名称“Color”已存在关联的规格分组“Appearance”。\nvalue prodattributegrouptext[0] = Appearance",
                "answer Cancel\nvalue attributetypetext[0] = 1",
                "answer Yes\nvalue prodattributegrouptext[0] = \nvalue prodattributetext[0] = \nvalue prodattribute[0] = null");
    }

    @Test
    void specPickersFillConsecutiveRowsAndF7sAreFiltered() {
        // Goods class 30 maps to material group 40, so the materiel F7 lists materials 51 and 52
        // but not 53 of group 41.
        String data = goods("A", "{'entry_taxprice': 5}") + SPEC + "'pmm_categorymatmapping': [{'id': 1, 'goodscategory': 30, 'materialcategory': 40}],"
                + "'bd_materialgroup': [{'id': 40}], 'bd_material': [{'id': 51, 'group': 40}, {'id': 52, 'group': 40}, {'id': 53, 'group': 41}]";
        // The value F7 on a row without a name is refused. Picking attributes 11 and 12 fills
        // consecutive rows from row 0, and picking value 21 fills row 0. Picking 11 again in row 2
        // is rejected as a duplicate.
        String out = run(FULL_VERSION, data, EDIT, ADD_ROW + ADD_ROW + "{'f7': 'prodattributevalue', 'row': 0},"
                + " {'set': 'attributetypetext', 'value': '1', 'row': 0}, {'rowclick': 'prodattributeentry', 'row': 0}, {'click': 'prodattributetext'},"
                + " {'pick': [11, 12]}, {'click': 'prodattributevaluetext'}, {'pick': [21]}, {'f7': 'prodattribute', 'row': 2, 'pick': [11]},"
                + " {'f7': 'materiel'}");
        has(out, "message: 请先录入“属性名称”，再录入属性内容。\nf7 prodattributevalue cancelled",
                "row added prodattributeentry[1]\nvalue prodattributetext[0] = Color", "value prodattributetext[1] = Size\n"
                        + "value prodattribute[1] = pmm_prodattribute#12\nvalue attributetypetext[1] = 1",
                "value prodattributevaluetext[0] = Red\nvalue prodattributevalue[0] = pmm_prodattributevalue#21",
                "error: 存在重复的规格名称，请重新选择。\nvalue prodattribute[2] = null", "f7 materiel lists [51, 52]");
    }

    @Test
    void linksPreviewProtocolQueryAndPictureUpload() {
        // Protocol 77 belongs to org 100 and 78 to org 200; the goods already has a thumbnail and
        // picture2.
        String data = String.format(GOODS, "{'entry_taxprice': 5, 'protocol': 77}, {'entry_taxprice': 5, 'protocol': 78}], 'thumbnail': 't.png',"
                + " 'picture2': 'p.png', 'prodattributeentry': [{'prodattributetext': 'Color', 'prodattribute': 11}, {'prodattributetext': 'Size'}")
                + SPEC + "'pmm_protocol': [{'id': 77, 'org': 100}, {'id': 78, 'org': 200}]";
        // The spec-name link opens attribute 11 for view, while row 1 without an attribute opens
        // nothing. Preview opens the product detail page for goods 5. The protocol query lists
        // only org 100's protocol. An increase upload fills empty slots, skipping the filled
        // picture2, and a cover upload writes from thumbnail onward.
        String out = run(FULL_VERSION, data, EDIT, "{'link': 'prodattributetext', 'grid': 'prodattributeentry', 'row': 0}, {'close': {}},"
                + " {'rowclick': 'prodattributeentry', 'row': 1}, {'link': 'prodattributetext', 'grid': 'prodattributeentry', 'row': 1},"
                + " {'item': 'bar_preview', 'toolbar': 'tbmain'}, {'close': {}}, {'item': 'bar_queryprotocol', 'toolbar': 'tbmain'}, {'close': {}},"
                + " {'upload': 'buttonap', 'urls': ['a.png', 'b.png']}, {'close': {'returnData': 'increase'}},"
                + " {'upload': 'buttonap', 'urls': ['c.png']}, {'close': {'returnData': 'cover'}}");
        has(out, "opened pmm_prodattribute VIEW MainNewTabPage\nclosed pmm_prodattribute\nopened mal_newproductdetail ADDNEW MainNewTabPage"
                        + " params {\"origin\":\"pur\",\"productSelfId\":\"5\"} caption 商品预览",
                "list pmm_protocol: 1 rows\n  row id=77", "opened pbd_picuploadcmf ADDNEW Modal params {\"param\":\"batchimportpics\",\"hiddenLabel\":\"increase\"}",
                "value picture1 = a.png\nvalue picture3 = b.png", "return data cover\nclosed pbd_picuploadcmf\nvalue thumbnail = c.png");
        // On a goods without pictures the upload fills thumbnail first, then picture1.
        has(run(FULL_VERSION, goods("A", ""), EDIT, "{'upload': 'buttonap', 'urls': ['a.png', 'b.png']}"), "value thumbnail = a.png\nvalue picture1 = b.png");
        has(runAs("", FULL_VERSION, data, EDIT, "{'item': 'bar_queryprotocol', 'toolbar': 'tbmain'}"), "error: 无“协议签订”的“查询”权限，请联系管理员。");
        // an administrator holding the item sees the protocols of all orgs
        has(runAs(", 'superUser': true, 'permissions': ['47150e89000000ac']", FULL_VERSION, data, EDIT, "{'item': 'bar_queryprotocol', 'toolbar': 'tbmain'}"),
                "list pmm_protocol: 2 rows");
    }

    /**
     * Goods 5 is multi-spec on SPU1, whose SKU map also holds goods 6; class 31 is added so a
     * category change can be tried.
     */
    private static final String MULTI = "'pmm_prodmanage': [{'id': 5, 'number': 'G1', 'name': 'Shirt', 'status': 'A', 'category': 30, 'curr': 7,"
            + " 'mulmodel': true, 'spunumber': 'SPU1', 'protocolentry': [{'entry_taxprice': 5}]}, {'id': 6, 'number': 'G2', 'status': 'A'}],"
            + "'pmm_spu': [{'id': 60, 'number': 'SPU1', 'group': 30, 'spuskumapentry': [{'goods': 5}, {'goods': 6}]}],"
            + "'mdr_goodsclass': [{'id': 30, 'longnumber': 'C1.C2.C3'}, {'id': 31, 'longnumber': 'C1.C2.C4'}],";

    @Test
    void multiSpecSwitchEmbedsTheSpuPage() {
        // Single-spec goods with two spec rows.
        String data = String.format(GOODS, "{'entry_taxprice': 5}], 'prodattributeentry': [{'prodattributetext': 'Color'}, {'prodattributetext': 'Size'}");
        // Opened with operate setmulsku, mulmodel switches on and asks to confirm. On Yes the SPU
        // container shows and pmm_spu is embedded with the goods name and group. The spec rows are
        // cleared, and supplier, createorg, category and curr stay locked.
        has(run(FULL_VERSION, data, "'status': 'EDIT', 'pk': 5, 'params': {'operate': 'setmulsku'}", "{'answer': 'Yes'}"),
                "value mulmodel = true\nconfirm: 开启后，将清空“商品规格”，确定开启？ [OKCancel mulmodel]\nenable false: mulmodel",
                "enable false: supplier,createorg,category,curr",
                "answer Yes\nvisible true: spucontent\nvisible false: advconap\nenable true: mulmodel\n"
                        + "opened pmm_spu ADDNEW InContainer params {\"goodsspu\":\"pmm_prodmanage\"}\nvalue name = Shirt\nvalue group = mdr_goodsclass#30",
                "entry cleared prodattributeentry");
        // On new goods, switching mulmodel on without a category is undone with an error. With
        // category 30 it embeds the SPU page, and switching it off asks first, where Cancel
        // restores true.
        String out = run(FULL_VERSION, "", "'status': 'ADDNEW'", "{'set': 'mulmodel', 'value': true}, {'set': 'category', 'value': 30},"
                + " {'set': 'mulmodel', 'value': true}, {'set': 'mulmodel', 'value': false, 'form': 'pmm_prodmanage'}, {'answer': 'Cancel'}");
        has(out, "value mulmodel = true\nvalue mulmodel = false\nerror: 请录入基本信息：商品分类。", "opened pmm_spu ADDNEW InContainer",
                "confirm: 关闭后，将清空“商品规格”、“关联SKU”，确定关闭？ [OKCancel mulmodel]\nanswer Cancel\nvalue mulmodel = true");
    }

    @Test
    void savedMultiSpecGoodsKeepsItsCategoryAndMirrorsItsNameToTheSpu() {
        // Because SPU1 maps SKUs, the category change is refused and reverted. viewskus opens the
        // SKU map for SPU1. Edits to name, packing list and picture are mirrored into the embedded
        // SPU's first SKU row.
        String out = run(FULL_VERSION, MULTI, EDIT, "{'set': 'category', 'value': 31, 'form': 'pmm_prodmanage'},"
                + " {'item': 'viewskus', 'toolbar': 'tbmain', 'form': 'pmm_prodmanage'}, {'close': {}}, {'set': 'name', 'value': 'Shirt L', 'form': 'pmm_prodmanage'},"
                + " {'set': 'packinglist', 'value': 'box', 'form': 'pmm_prodmanage'}, {'set': 'picture1', 'value': 'z.png', 'form': 'pmm_prodmanage'}");
        has(out, "enable false: supplier,createorg,category,curr", "tip: “商品分类”已存在关联SKU，无法修改。\nvalue category = mdr_goodsclass#30",
                "opened pmm_spumap ADDNEW Modal params {\"spuNumber\":\"SPU1\"}", "value name = Shirt L\nvalue skuname[0] = Shirt L",
                "value packinglist[0] = box", "value picture1[0] = z.png");
        // With base attributes but no SKU map, a category change asks to clear the SPU data:
        // Cancel reverts to 30, while Yes clears both attribute entries and moves the SPU group to
        // 31.
        out = run(FULL_VERSION, MULTI.replace("'spuskumapentry': [{'goods': 5}, {'goods': 6}]", "'baseattributeentry': [{'prodattributetext': 'Color'}]"), EDIT,
                "{'set': 'category', 'value': 31, 'form': 'pmm_prodmanage'}, {'answer': 'Cancel'}, {'set': 'category', 'value': 31, 'form': 'pmm_prodmanage'}, {'answer': 'Yes'}");
        has(out, "confirm: 修改“商品分类”将清空SPU相关信息，确定修改吗？ [OKCancel category]\nentry cleared prodattributeentry\nanswer Cancel\n"
                + "value category = mdr_goodsclass#30", "answer Yes\nentry cleared baseattributeentry\nentry cleared saleattributeentry\nvalue group = mdr_goodsclass#31");
        // Goods without an SPU have no other SKUs, so viewskus is cancelled.
        has(run(FULL_VERSION, goods("A", "{'entry_taxprice': 5}"), EDIT, "{'item': 'viewskus', 'toolbar': 'tbmain'}"),
                "error: 没有其他SKU数据。\noperation viewskus cancelled");
    }

    @Test
    void theMainTabTitleFollowsTheName() {
        // Inside a portal main tab the tab title follows the name, cut to its first 15 characters,
        // so the 24-character name becomes Ultra-light run.
        has(run(FULL_VERSION, goods("A", ""), EDIT + ", 'parent': {'form': 'pmm_apphome', 'parent': 'bos_portal'}",
                "{'tab': '_submaintab_', 'page': 'goods', 'form': 'bos_portal'}, {'set': 'name', 'value': 'Ultra-light running shoe', 'form': 'pmm_prodmanage'}"),
                "tab name _submaintab_.goods = Ultra-light run");
    }

    @Test
    void newSkuFromTheSpuPageTakesItsSpecRow() {
        // atrMap maps attribute 11 to value 21, and the other params supply category, org,
        // supplier and SPU number.
        String params = "'params': {'atrMap': '{\"11\":\"21\"}', 'categoryId': '30', 'orgId': '100', 'supplierId': '9', 'number': 'SPU1'}";
        String out = run(FULL_VERSION, SPEC, "'status': 'ADDNEW', " + params, "");
        has(out, "value supplier = bd_supplier#9\nvalue spunumber = SPU1\nvalue mulmodel = true", "enable false: supplier,category");
        // The first spec row is read from the live model: Color, Red, the attribute's group
        // Appearance, and both ids.
        DynamicObject row = FormRunner.current().getModel().getEntryEntity("prodattributeentry").get(0);
        assertEquals("Color Red Appearance 11 21", row.get("prodattributetext") + " " + row.get("prodattributevaluetext") + " "
                + row.get("prodattributegrouptext") + " " + row.getLong("prodattribute_id") + " " + row.getLong("prodattributevalue_id"));
    }

    @Test
    void auditLinksTheSkuToItsSpuAndDeleteSyncsTheSearchIndex() {
        // Goods 5 on SPU1 with supplier 9, org 100 and spec Color/Red.
        String data = String.format(GOODS, "{'entry_taxprice': 5}], 'spunumber': 'SPU1', 'supplier': 9, 'createorg': 100,"
                + " 'prodattributeentry': [{'prodattributetext': 'Color', 'prodattribute': 11, 'prodattributevalue': 21}") + SPEC;
        // SPU 60 matches the goods on supplier, org and attribute 11 with value 21, and already
        // has one SKU row.
        String spu = "'pmm_spu': [{'id': 60, 'number': 'SPU1', 'supplier': 9, 'orgfield': 100, 'baseattributeentry': [{'prodattribute': 11,"
                + " 'prodattributevalue': 21}], 'spuskumapentry': [{'skuname': 'x'}]}]";
        // Audit succeeds and saves SPU 60, and delete removes goods 5 from the search index; with
        // the SPU's supplier changed to 8 the audit reports G1 as not linked.
        has(run(FULL_VERSION, data + spu, EDIT, "{'op': 'audit'}, {'op': 'delete'}"), "operation audit on pmm_prodmanage: success pks=[5]\nsaved pmm_spu#60",
                "operation delete with {batchspulinkgoods=true}\ndeleted pmm_prodmanage#5", "search index pmm_prodmanage#5 removed");
        has(run(FULL_VERSION, data + spu.replace("'supplier': 9", "'supplier': 8"), EDIT, "{'op': 'audit'}"), "message: 商品未自动关联SPU，请先关联。 | G1");
    }

    /**
     * Two SKUs of SPU1, goods 5 and 6, each with one price row on an off-shelf pool (101 at 10,
     * 102 at 12), listed in the SPU's SKU map as G1 and G2.
     */
    private static final String SPU_GOODS = "'bd_measureunits': [{'id': 1}], 'pmm_prodmanage': [{'id': 5, 'number': 'G1', 'name': 'Shirt', 'status': 'A',"
            + " 'category': 30, 'curr': 7, 'unit': 1, 'taxprice': 10, 'mulmodel': true, 'spunumber': 'SPU1', 'supplier': 9, 'createorg': 100,"
            + " 'protocolentry': [{'entry_taxprice': 10, 'prodpool': 101}]}, {'id': 6, 'number': 'G2', 'name': 'Shirt2', 'status': 'A', 'unit': 1,"
            + " 'taxprice': 12, 'protocolentry': [{'entry_taxprice': 12, 'prodpool': 102}]}],"
            + "'pmm_prodpool': [{'id': 101, 'mallstatus': 'C', 'taxprice': 10}, {'id': 102, 'mallstatus': 'C', 'taxprice': 12}],"
            + "'pmm_spu': [{'id': 60, 'number': 'SPU1', 'name': 'Shirt', 'group': 30, 'supplier': 9, 'orgfield': 100, 'baseattributeentry':"
            + " [{'prodattribute': 11, 'prodattributetext': 'Color', 'prodattributevalue': 21, 'prodattributevaluetext': 'Red'}], 'spuskumapentry':"
            + " [{'goods': 5, 'skuname': 'Shirt', 'skunumber': 'G1', 'taxprice': 10, 'thumbnail': 'a.png'},"
            + " {'goods': 6, 'skuname': 'Shirt2', 'skunumber': 'G2', 'taxprice': 12, 'thumbnail': 'b.png'}]}],";

    @Test
    void multiSpecSaveChecksTheSpuPageAndAsksToGenerateSkus() {
        // Unlinking goods 6 and renumbering its SKU row G1 makes both map rows clash on the
        // number.
        String duplicate = SPU_GOODS.replace("{'goods': 6, 'skuname': 'Shirt2', 'skunumber': 'G2'", "{'skuname': 'Shirt2', 'skunumber': 'G1'");
        has(run(FULL_VERSION, duplicate + SPEC, EDIT, "{'op': 'save', 'form': 'pmm_prodmanage'}"),
                "message: 处理失败。 | “关联SKU”第1行：“商品编码”已存在，请修改。\n“关联SKU”第2行：“商品编码”已存在，请修改。");
        // Renumbered G3, the unlinked row counts as one SKU to generate, which is confirmed before
        // the save succeeds.
        has(run(FULL_VERSION, duplicate.replace("'skunumber': 'G1', 'taxprice': 12", "'skunumber': 'G3', 'taxprice': 12") + SPEC, EDIT,
                "{'op': 'save', 'form': 'pmm_prodmanage'}, {'answer': 'Yes'}"), "confirm: 将按规格自动生成1个SKU，确定生成吗？ [OKCancel batchsavesku]",
                "answer Yes", "operation save on pmm_prodmanage: success pks=[5]");
        // Tax price 0 is copied into SKU row 0 and fails the save on its missing price. After tax
        // price 11 and a keyword change, the save asks whether to sync other SKUs. No saves goods
        // 5 alone with an empty deleteProdPoolIds.
        has(run(FULL_VERSION, SPU_GOODS + SPEC, EDIT, "{'set': 'taxprice', 'value': 0, 'form': 'pmm_prodmanage'}, {'op': 'save', 'form': 'pmm_prodmanage'},"
                + " {'set': 'taxprice', 'value': 11, 'form': 'pmm_prodmanage'}, {'set': 'keyword', 'value': 'shirt', 'form': 'pmm_prodmanage'},"
                + " {'op': 'save', 'form': 'pmm_prodmanage'}, {'answer': 'No'}"), "value taxprice[0] = 0\nmustinput entry_taxprice: true\nmessage: 处理失败。 | 请填写“关联SKU”第1行：“结算价”。",
                "是否同步更新其他规格商品（已上架除外）？ [YesNoCancel fieldcompare]", "answer No\nmustinput entry_taxprice: true\noperation save with {isSaveFromEdit=true, deleteProdPoolIds=}\nsaved pmm_prodmanage#5");
    }

    @Test
    void multiSpecSaveSavesTheSpuAndGivesEverySkuNewAuditedPools() {
        // With operate setmulsku the save also saves SPU 60, deletes both old pools, and creates
        // and audits pools 1000005 and 1000006.
        String out = run(FULL_VERSION, SPU_GOODS + SPEC, "'status': 'EDIT', 'pk': 5, 'params': {'operate': 'setmulsku'}",
                "{'op': 'save', 'form': 'pmm_prodmanage'}");
        has(out, "operation save on pmm_spu: success pks=[60]", "deleted pmm_prodpool#101\ndeleted pmm_prodpool#102",
                "operation audit on pmm_prodpool: success pks=[1000005, 1000006]");
        // Each goods' first price row now points at its new pool, which keeps that goods' tax
        // price: 10 for goods 5 and 12 for goods 6.
        assertEquals("1000005 10 1000006 12", Host.store.get("pmm_prodmanage", 5L).getDynamicObjectCollection("protocolentry").get(0)
                .getLong("prodpool_id") + " " + Host.store.get("pmm_prodpool", 1000005L).getBigDecimal("taxprice").stripTrailingZeros().toPlainString() + " "
                + Host.store.get("pmm_prodmanage", 6L).getDynamicObjectCollection("protocolentry").get(0).getLong("prodpool_id") + " "
                + Host.store.get("pmm_prodpool", 1000006L).getBigDecimal("taxprice").stripTrailingZeros().toPlainString());
    }

    @Test
    void infoChangeBillKeepsPriceRowsReadOnlyAndClearsSpecsOnANewCategory() {
        // Adds class 31 so the change bill can move the category.
        String data = String.format(GOODS, "{'entry_taxprice': 5}], 'prodattributeentry': [{'prodattributetext': 'Color'}")
                + "'mdr_goodsclass': [{'id': 30, 'longnumber': 'C1.C2.C3'}, {'id': 31, 'longnumber': 'C1.C2.C4'}],";
        // Built by hand because run always opens pmm_prodmanage; the change bill locks price rows,
        // and a new category refreshes the long number and clears specs before saving.
        String change = Scenario.run("{'context': {'user': 1, 'org': 100, 'params': {" + FULL_VERSION + "}}, 'data': {" + BASE + data + "},"
                + "'open': {'form': 'pmm_prodinfochange', " + EDIT + "}, 'steps': [{'set': 'category', 'value': 31}, {'op': 'save'}]}");
        has(change, "opened pmm_prodinfochange EDIT", "enable false row 0: entry_taxprice", "value catlongnumber = C1.C2.C4\nentry cleared prodattributeentry",
                "saved pmm_prodinfochange#5");
        // The change bill neither collapses panels nor shows mulmodel, and the plain goods form
        // leaves row 0's price editable.
        lacks(change, "collapse", "visible true: mulmodel");
        lacks(run(FULL_VERSION, data, EDIT, ""), "enable false row 0: entry_taxprice");
    }
}
