/*
 * Tests the listing-audit bill pmm_prodaudit through Scenario. run() wraps every scenario with
 * user 9, org 100 and one permission, the shared DATA fixture plus extra records, the open
 * parameters and the steps. BILL supplies stored bill 901, which is opened in EDIT through STORED.
 * Tests vary the bill by replacing single fields in its string, such as biztype, cfmstatus or
 * billstatus. The tests follow the bill from opening and defaults through row filling, pricing,
 * pickers, links, quick goods creation and import, matching fragments of the event log.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.scm.pmm.formplugin.Scenario;

public class PmmProdAuditEditTest {
    /** Self mall opened; suppliers 1, 2; protocol 501 with items 601 (material 701), 602 and list-less 502; goods 201-204; pools 101-105. */
    public static final String DATA = "'pmm_ecadmit':[{'id':1,'platform':'1','openstatus':'2','currency':5}],'bd_currency':[{'id':5}],"
            + "'bos_org':[{'id':100}],'bd_bizpartner':[{'id':7},{'id':8}],'bd_supplier':[{'id':1,'number':'S1','bizpartner':7},{'id':2,'bizpartner':8}],"
            + "'mdr_goodsclass':[{'id':301}],'bd_measureunits':[{'id':401}],'bd_admindivision':[{'id':77}],'bd_materialgroup':[{'id':801}],"
            + "'bd_material':[{'id':701,'number':'M1','name':'Bolt','group':801}],"
            + "'pmm_categorymatmapping':[{'id':1,'goodscategory':301,'materialcategory':801}],"
            + "'pmm_protocol':[{'id':501,'billno':'P1','org':100,'partyb':1,'effectdate':'2024-01-01','invaliddate':'2024-12-31',"
            + "'confirmstatus':'C','billstatus':'C','protocolstatus':'A','entryentity':[{'id':601,'seq':1,'material':701,'unit':401,"
            + "'price':100,'taxrate':13,'taxprice':113,'subentryentity':[{'id':611,'qtyfrom':1,'qtyto':10,'ladprice':113}]},"
            + "{'id':602,'seq':2,'material':701,'taxprice':50}]},"
            + "{'id':502,'billno':'P2','org':100,'partyb':1,'effectdate':'2024-02-01','invaliddate':'2024-11-30','confirmstatus':'C',"
            + "'billstatus':'C','protocolstatus':'B'}],"
            + "'pmm_prodmanage':[{'id':201,'number':'G1','supplier':1,'category':301,'barcode':'B1','unit':401,'taxrate':13,'taxtype':'1',"
            + "'price':90,'taxprice':101.7,'shopprice':120,'status':'C','protocolentry':[{'id':221,'prodpool':101}]},"
            + "{'id':202,'number':'G2','supplier':2,'category':301,'unit':401,'status':'C','protocolentry':[{'id':222,'prodpool':102}]},"
            + "{'id':203,'number':'G3','supplier':1,'category':301,'unit':401,'taxrate':13,'taxtype':'1','taxprice':10,'status':'A','mallstatus':'C'},"
            + "{'id':204,'number':'G4','supplier':1,'category':301,'unit':401,'status':'C','protocolentry':[{'id':224,'prodpool':104},{'id':225,'prodpool':105}]}],"
            + "'pmm_prodpool':[{'id':101,'goods':201,'price':100,'taxprice':113,'shopprice':120,'unit':401,'mallstatus':'A',"
            + "'priceeffectdate':'2024-03-01','leadtime':3,'minorderqty':2,'minpackageqty':1,'priceentry':[{'id':11,'qtyfrom':1,'qtyto':10,"
            + "'ladprice':12.5},{'id':12,'qtyfrom':10,'qtyto':0,'ladprice':11}]},{'id':102,'goods':202,'price':50,'taxprice':56.5,"
            + "'shopprice':60,'unit':401,'mallstatus':'C','regionrestriction':'B','addressentry':[{'id':21,'address':77}]},"
            + "{'id':103,'goods':202,'protocol':501,'protocolentry':602,'taxprice':100,'mallstatus':'A'},"
            + "{'id':104,'goods':204,'mallstatus':'C'},{'id':105,'goods':204,'protocol':501,'protocolentry':602,'mallstatus':'C'}],";

    /** Stored bill 901 (saved, biztype 1): row 0 goods 201 with two tiers, row 1 quick goods 203 on protocol item 601. */
    public static final String BILL = "'pmm_prodaudit':[{'id':901,'billno':'A1','billstatus':'A','cfmstatus':'A','biztype':'1','org':100,'supplier':1,"
            + "'entryentity':[{'id':911,'seq':1,'goods':201,'entrysupplier':1,'taxprice':113,'pricetype':'A','subentryentity':[{'id':921,"
            + "'qtyfrom':1,'qtyto':10,'ladprice':12.5},{'id':922,'qtyfrom':10,'qtyto':0,'ladprice':11}]},{'id':912,'seq':2,'goods':203,"
            + "'entrysupplier':1,'taxprice':12,'price':10.62,'shopprice':12,'protocol':501,'protocolentry':601}]}],";

    public static final String STORED = "'pk':901,'status':'EDIT'";

    /** Runs pmm_prodaudit: context additions, extra records, the open parameter's fields and the user's steps. */
    public static String run(String context, String data, String open, String steps) {
        // data goes straight after DATA, whose last record ends with a comma, so extra records
        // must also end with one. context goes inside the context object, so it must start with a
        // comma.
        return Scenario.run("{'context':{'user':9,'org':100,'permissions':['47150e89000000ac']" + context + "},'data':{" + DATA + data
                + "},'open':{'form':'pmm_prodaudit'," + open + "},'steps':[" + steps + "]}");
    }

    @Test
    void openingIsRefusedWithoutTheSelfMallAndTheCaptionFollowsTheMallVersion() {
        // With no pmm_ecadmit records, the self-mall check cancels the open.
        has(run(",'params':{'defaultmalversion':false}", "", "", ""), "opened pmm_prodaudit ADDNEW Default caption 上架管理");
        has(run("", "'pmm_ecadmit':[],", "", ""), "open cancelled pmm_prodaudit: 自建商城未开通");
    }

    @Test
    void newBillDefaultsOrgAndHidesResultColumnsAndSubmitAndAudit() {
        has(run("", "", "", ""), "value org = bos_org#100", "visible false: entryresult", "visible false: submitandaudit");
        // Under an enabled workflow, a stored biztype 2 bill only disables submitandaudit, whereas
        // a new bill hides it.
        String out = run(",'workflow':{'enabled':['pmm_prodaudit']}", BILL.replace("'biztype':'1'", "'biztype':'2'"), STORED, "");
        has(out, "enable false: submitandaudit");
        lacks(out, "visible false: submitandaudit");
    }

    @Test
    void confirmOpensTheResultDialogOnlyForPendingBillsOutsideAWorkflow() {
        // The stored bill with cfmstatus A is saved before the result dialog opens in batch mode
        // with its biztype and its id as billidlist.
        has(run("", "'bos_user':[{'id':9}]," + BILL, STORED, "{'item':'confirm'},{'close':{}}"),
                "saved pmm_prodaudit#901", "opened pmm_prodauditcfm ADDNEW Modal params {\"mode\":\"batch\",\"biztype\":\"1\","
                + "\"class\":{},\"entryNote\":{},\"billidlist\":\"901\"}", "closed pmm_prodauditcfm");
        // A bill already in a running workflow, or one whose cfmstatus is not A, is refused before
        // any dialog opens.
        has(run(",'workflow':{'inProcess':['901']}", BILL, STORED, "{'item':'confirm'}"), "tip: 单据已在流程中流转，不能审批。");
        has(run("", BILL.replace("'cfmstatus':'A'", "'cfmstatus':'B'"), STORED, "{'item':'confirm'}"),
                "tip: 只有审批状态等于待审批的单据才能录入审批结果。", "item confirm cancelled");
    }

    @Test
    void submitRefreshesTheBill() {
        // Submitting with an empty cfmstatus also saves the quick goods 203 of row 1. The refresh
        // afterwards writes "-" to row 1's pricelimit and shows the confirm item.
        String out = run("", BILL.replace("'cfmstatus':'A'", "'cfmstatus':''"), STORED, "{'op':'submit'}");
        has(out, "saved ent_prodmanage#203", "operation submit on pmm_prodaudit: success pks=[901]\nvalue pricelimit[1] = -",
                "visible true: confirm");
    }

    @Test
    void newRowTakesTheHeaderProtocolDefaults() {
        // A new bill already holds row 0, so the added row is 1. After supplier 1 and protocol 501
        // are set, that row copies the supplier, the protocol and its validity dates, with all
        // regions sellable.
        has(run("", "", "", "{'set':'supplier','value':1},{'set':'protocolid','value':501},{'op':'newentry'}"),
                "row added entryentity[1]\nvalue entryaddressedit[1] = 所有区域可售\nvalue entrysupplier[1] = bd_supplier#1\n"
                + "value priceeffectdate[1] = Mon Jan 01 00:00:00 UTC 2024\nvalue priceinvaliddate[1] = Tue Dec 31 00:00:00 UTC 2024\n"
                + "value protocol[1] = pmm_protocol#501");
    }

    @Test
    void supplierResetsTheRowsAndRowSupplierDropsForeignGoods() {
        String out = run("", "", "", "{'op':'newentry'},{'set':'goods','value':201,'row':0},{'set':'entrysupplier','value':1,'row':0},"
                + "{'set':'entrysupplier','value':2,'row':0},{'set':'supplier','value':2}");
        // Goods 201 belong to supplier 1, so switching the row supplier to 2 clears them. Changing
        // the header supplier to 2 sets its bizpartner 8 and replaces all rows with one empty row.
        has(out, "value entrysupplier[0] = bd_supplier#2\nvalue goods[0] = null",
                "value supplier = bd_supplier#2\nvalue bizpartner = bd_bizpartner#8\nentry cleared entryentity\nrow added entryentity[0]");
    }

    @Test
    void goodsFillTheRowAndTaxPriceGivesThePrice() {
        String out = run("", "", "", "{'op':'newentry'},{'set':'goods','value':201,'row':0},{'set':'taxprice','value':113,'row':0},"
                + "{'set':'goods','value':null,'row':0}");
        // Goods 201 copy their unit, class, barcode and prices into the row. Tax price 113 at tax
        // rate 13 gives price 113 / 1.13 = 100 and is copied to shopprice. Clearing the goods
        // clears these fields.
        has(out, "value goods[0] = pmm_prodmanage#201\nvalue unit[0] = bd_measureunits#401\nvalue class[0] = mdr_goodsclass#301\n"
                + "value barcode[0] = B1\nvalue price[0] = 90\nvalue taxprice[0] = 101.7",
                "value shopprice[0] = 120\nvalue entrysupplier[0] = bd_supplier#1",
                "value taxprice[0] = 113\nvalue price[0] = 100\nvalue shopprice[0] = 113",
                "value goods[0] = null\nvalue unit[0] = null\nvalue price[0] = null\nvalue taxprice[0] = null");
        // Without goods, the tax price 5 is logged but not kept, so the model reads it back as
        // null.
        has(run("", "", "", "{'op':'newentry'},{'set':'taxprice','value':5,'row':0}"), "value taxprice[0] = 5");
        assertNull(kd.bos.stub.FormRunner.current().getModel().getValue("taxprice", 0));
    }

    @Test
    void ladderPriceTypeTakesTheFirstTier() {
        // Ladder pricing takes tier 921's 12.5 as the tax price, and 12.5 / 1.13 rounds to 11.06.
        has(run("", BILL, STORED, "{'set':'pricetype','value':'B','row':0}"),
                "value pricetype[0] = B\nvalue taxprice[0] = 12.5\nvalue price[0] = 11.06");
    }

    @Test
    void goodsPickerListsListedGoodsForDelistingAndOthersForListing() {
        // With bill supplier 1 and biztype 2, only goods 201 are offered.
        has(run("", BILL.replace("'biztype':'1'", "'biztype':'2'"), STORED, "{'f7':'goods','row':0}"), "f7 goods lists [201]");
        has(run("", "", "", "{'op':'newentry'},{'f7':'goods','row':0}"), "f7 goods lists [202, 203, 204]");
        // Stored bill 901 with supplier 1 lists 203 and 204, while a new bill without a supplier
        // also lists supplier 2's goods 202.
        has(run("", BILL, STORED, "{'f7':'goods','row':0}"), "f7 goods lists [203, 204]");
        // goods 204: each of its two pools is excluded by one of the two pool filters, which hold on one entry row
        has(run("", "", "'params':{'protocolIds':[501]}", "{'f7':'goods','row':0}"), "f7 goods lists [201, 203]");
    }

    @Test
    void pickedPoolGoodsFillConsecutiveRows() {
        String out = run("", "", "", "{'op':'newentry'},{'op':'newentry'},{'f7':'goods','row':0,'pick':[201,202],'entries':[221,222]}");
        // The two picked pool entries fill rows 0 and 1 in order. Row 0 takes pool 101's prices,
        // dates and quantities, clears the sub-entry and gets pricetype B. Row 1 stores pool 102's
        // restriction B with address 77 as JSON in the tag field.
        has(out, "value price[0] = 100\nvalue taxprice[0] = 113\nvalue priceeffectdate[0] = Fri Mar 01 00:00:00 UTC 2024\n"
                + "value leadtime[0] = 3\nvalue minorderqty[0] = 2\nvalue minpackageqty[0] = 1\nentry cleared subentryentity\n"
                + "value pricetype[0] = B", "value prodpool_id[0] = 101",
                "value entryaddressdata_tag[1] = {\"regionrestriction\":\"B\",\"addressIds\":[77]}\nvalue prodpool_id[1] = 102\n"
                + "value entryaddressedit[1] = 指定区域可售");
        // With nothing picked, the typed text G2 is matched by goods number and fills pool 102,
        // while the unknown G9 fills nothing.
        has(run("", "", "", "{'op':'newentry'},{'f7':'goods','row':0,'pick':[],'text':'G2'}"), "value prodpool_id[0] = 102");
        lacks(run("", "", "", "{'op':'newentry'},{'f7':'goods','row':0,'pick':[],'text':'G9'}"), "prodpool_id");
    }

    @Test
    void orgAndProtocolPickersAreLimited() {
        // Of orgs 100 and 101 only 100 is offered. With pending bill 902 on protocol 502, the
        // protocol picker for supplier 1 lists only 501.
        has(run("", "'bos_org':[{'id':100},{'id':101}],", "", "{'f7':'org'}"), "f7 org lists [100]");
        has(run("", "'pmm_prodaudit':[{'id':902,'cfmstatus':'A','protocolid':502}],", "", "{'set':'supplier','value':1},{'f7':'protocolid'},"
                + "{'set':'protocolid','value':501},{'viewdetail':'protocolid'}"), "f7 protocolid lists [501]", "opened pmm_protocol VIEW Modal");
        // with the header org still empty, the protocols are not narrowed to an org
        has(run("", "", "", "{'set':'org','value':null},{'f7':'protocolid'}"), "f7 protocolid lists [501, 502]");
    }

    @Test
    void linksOpenTheGoodsAndTheProtocol() {
        // Row 0 has no protocol, while row 1's protocol link opens protocol 501; no link raises an
        // exception.
        String out = run("", BILL, STORED, "{'grid':'entryentity','link':'goods','row':0},{'form':'pmm_prodaudit','grid':'entryentity',"
                + "'link':'protocol','row':0},{'form':'pmm_prodaudit','grid':'entryentity','link':'protocol','row':1}");
        has(out, "opened pmm_prodmanage VIEW MainNewTabPage", "opened pmm_protocol VIEW MainNewTabPage");
        lacks(out, "exception");
    }

    @Test
    void regionLinkStoresTheChosenRestriction() {
        String out = run("", BILL, STORED, "{'grid':'entryentity','link':'entryaddressedit','row':0},"
                + "{'close':{'returnData':{'regionrestriction':'B','addressIds':[77]}}}");
        // The region dialog receives the row's restriction, which defaults to A with no addresses,
        // and status 0 for billstatus A or 1 for B. The returned data goes into the tag field and
        // the caption changes.
        has(out, "opened pbd_goodsregionsetting ADDNEW Modal params {\"regionrestriction\":\"A\",\"addressIds\":\"\",\"status\":\"0\"}",
                "value entryaddressdata_tag[0] = {\"regionrestriction\":\"B\",\"addressIds\":[77]}\nvalue entryaddressedit[0] = 指定区域可售");
        has(run("", BILL.replace("'billstatus':'A'", "'billstatus':'B'"), STORED, "{'grid':'entryentity','link':'entryaddressedit','row':0}"),
                "\"status\":\"1\"}");
    }

    @Test
    void quickCreateMakesGoodsForProtocolItems() {
        String steps = "{'selectrows':'entryentity','rows':[0]},{'op':'quickcreategoods'}";
        // In protocol mode the rows come from protocol 501. Quick create makes goods 1000001 for
        // the selected row's material 701, finds class 301 through the mapping of material group
        // 801, and saves the bill as 1000002.
        has(run("", "", "'params':{'protocolIds':[501]}", steps), "saved pmm_prodmanage#1000001",
                "value goods[0] = pmm_prodmanage#1000001\nvalue class[0] = mdr_goodsclass#301", "saved pmm_prodaudit#1000002");
        // Without a category mapping, the class list opens, and the picked class 301 is used
        // before the goods are saved.
        has(run("", "'pmm_categorymatmapping':[],", "'params':{'protocolIds':[501]}", steps + ",{'pick':[301]}"),
                "opened list mdr_goodsclass ADDNEW Modal", "closed mdr_goodsclass\noperation save on pmm_prodmanage",
                "value class[0] = mdr_goodsclass#301");
        // With no row selected, quick create only shows a tip.
        has(run("", "", "'params':{'protocolIds':[501]}", "{'op':'quickcreategoods'}"), "tip: 请选择要执行的数据。");
        // Row 0 of bill 901 has no protocol item and therefore no material to build goods from.
        has(run("", BILL, STORED, "{'selectrows':'entryentity','rows':[0]},{'op':'quickcreategoods'}"), "没有找到物料，无法自动创建商品。");
        // Row 1 already holds goods 203, so overwriting must be confirmed first.
        has(run("", BILL, STORED, "{'selectrows':'entryentity','rows':[1]},{'op':'quickcreategoods'}"), "confirm: 该行已存在商品，是否覆盖？");
    }

    @Test
    void batchImageImportOpensForTheSelectedGoods() {
        // The goods ids of the selected rows are passed in row order, and no selection gives a
        // tip.
        has(run("", BILL, STORED, "{'selectrows':'entryentity','rows':[0,1]},{'op':'batchimportimage'}"),
                "opened ent_importpicture ADDNEW MainNewTabPage params {\"origin\":\"ent\",\"goodsIds\":[201,203]}");
        has(run("", BILL, STORED, "{'op':'batchimportimage'}"), "tip: 请选择一条数据。");
    }

    @Test
    void protocolRowsCannotBeDeletedInProtocolMode() {
        String out = run("", "", "'params':{'protocolIds':[501]}", "{'selectrows':'entryentity','rows':[0]},{'op':'deleteentry'}");
        has(out, "error: 关联协议清单的商品明细分录不允许删除。", "operation deleteentry cancelled");
    }

    @Test
    void importChecksThePriceDatesThenFillsTheGoodsAndRecomputesThePrice() {
        String data = "'pmm_prodaudit':[{'id':903,'billno':'R1','supplier':1,'protocolid':501}],";
        String row = "'billno':'R1','supplier':{'number':'S1'},'protocolid':{'billno':'P1'},'entryentity':[{'priceeffectdate':";
        // Bill R1 is found by its billno. The first row's effective date precedes protocol P1's
        // and is rejected. The second row fills goods G1 and recomputes 120 / 1.13 to 106.19.
        String out = run("", data, "", "{'import':[{" + row + "'2023-12-31'}]}]},{'import':[{" + row + "'2024-02-01','goods':{'number':'G1'},'taxprice':120}]}]}");
        has(out, "import row 0 cancelled: row 0: 价格生效日期不能早于协议生效日期。", "value class[0] = mdr_goodsclass#301",
                "value taxprice[0] = 120\nvalue price[0] = 106.19", "imported pmm_prodaudit#");
    }
}
