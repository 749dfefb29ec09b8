/*
 * Drives the product audit bill (pmm_prodaudit) through scripted sessions and checks what the form
 * did. Each call to run takes four fragments: extra context, stored data, the open request and the
 * UI steps. It returns a trace of values set, rows changed, dialogs and messages, which has and
 * Scenario.lacks search for fragments. BILL, STORED and run come from PmmProdAuditEditTest, so
 * both classes work on the same stored bill. model() reads the form left by the latest run, so
 * each model assertion must follow the run it checks and come before the next one.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.edit.PmmProdAuditEditTest.BILL;
import static kd.scm.pmm.formplugin.edit.PmmProdAuditEditTest.STORED;
import static kd.scm.pmm.formplugin.edit.PmmProdAuditEditTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.FormRunner;
import kd.scm.pmm.formplugin.Scenario;

class PmmProdAuditProtocolEditTest {
    /**
     * Bill 906: row 0 ladder-priced goods 202 on protocol item 602 and pool 103, row 1 fixed price without goods, row 2 goods 201 on
     * item 601, row 3 goods 201 without a protocol.
     */
    private static final String BILL906 = "'pmm_prodaudit':[{'id':906,'billstatus':'A','biztype':'1','org':100,'supplier':1,'curr':5,"
            + "'entryentity':[{'id':961,'seq':1,'goods':202,'entrysupplier':2,'protocol':501,'protocolentry':602,'taxprice':120,'pricetype':'B',"
            + "'minorderqty':5,'prodpool':103,'subentryentity':[{'id':971,'qtyfrom':1,'qtyto':10,'ladprice':120},{'id':972,'qtyfrom':10,"
            + "'qtyto':0,'ladprice':110}]},{'id':962,'seq':2,'taxprice':8,'pricetype':'A'},{'id':963,'seq':3,'goods':201,'taxprice':100,"
            + "'protocol':501,'protocolentry':601},{'id':964,'seq':4,'goods':201,'taxprice':135.6}]}],";

    private static final String OPEN906 = "'pk':906,'status':'EDIT'";

    /**
     * Each run replaces the current form, so this returns the model of the form the last run
     * opened.
     */
    private static IDataModel model() {
        return FormRunner.current().getModel();
    }

    @Test
    void newBillIsFilledFromPoolsAndFromAListLessProtocol() {
        // The two pool ids in allProd end in two entry rows, and the header takes biztype 2 from
        // the parameters.
        has(run("", "", "'params':{'allProd':'101,102','biztype':'2'}", ""), "value biztype = 2\nvalue supplier = bd_supplier#1",
                "row added entryentity[0]\nrow added entryentity[1]", "value ladprice[0] = 12.5");
        // The row count is read from this run's model before the next run replaces it.
        assertEquals(2, model().getEntryRowCount("entryentity"));
        // With a protocol id and a source bill type, the new bill points at protocol 502. The
        // value L1 of srcbillidMap, a JSON object carried inside a string, lands in row 0's
        // srcbillid together with the source bill type.
        has(run("", "", "'params':{'protocolIds':[502],'allProd':'102','srcbilltype':'pmm_goodsrulelog','srcbillidMap':'{\"2025020\":\"L1\"}'}", ""),
                "value protocolid = pmm_protocol#502", "value srcbillid[0] = L1\nvalue srcbilltype[0] = pmm_goodsrulelog");
        // The date is formatted with yyyy-MM-dd so the check ignores the time part of the Date the
        // model holds.
        assertEquals("2024-02-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(model().getValue("priceeffectdate", 0)));
        assertEquals("{\"regionrestriction\":\"A\",\"addressIds\":[]}", model().getValue("entryaddressdata_tag", 0));
        // Without any parameters a new bill starts with no entry rows.
        run("", "", "", "");
        assertEquals(0, model().getEntryRowCount("entryentity"));
    }

    @Test
    void resubmitCopiesOnlyTheRowsNotYetApproved() {
        // Bill 905 is past approval (billstatus C, cfmstatus D), with one row at entryresult '1'
        // and two at '0', and it is opened from the list page as parent.
        String bill = "'pmm_prodaudit':[{'id':905,'billstatus':'C','cfmstatus':'D','org':100,'supplier':1,'entryentity':[{'id':951,'seq':1,"
                + "'goods':201,'entryresult':'1'},{'id':952,'seq':2,'goods':201,'entryresult':'0'},{'id':953,'seq':3,'goods':203,'entryresult':'0'}]}],";
        has(run("", bill, "'pk':905,'status':'EDIT','parent':'pmm_prodauditlist'", "{'op':'resubmit'}"), "visible true: resubmit",
                "resubmit = true\ncopied pmm_prodaudit", "rows deleted entryentity[0]");
        // After the copy drops its first row, both rows left read entryresult '1', and the model
        // reports no unsaved change.
        assertEquals(Arrays.asList("1", "1", false), Arrays.asList(model().getValue("entryresult", 0), model().getValue("entryresult", 1),
                model().isDataChanged()));
        // The stored BILL opened with STORED keeps the resubmit button hidden.
        has(run("", BILL, STORED, ""), "visible false: resubmit");
    }

    @Test
    void layoutFollowsModeParametersAndBizType() {
        // latestladderprice comes in with the context and a protocol list with the open params.
        // The toolbar buttons show, org and supplier are locked, goods is not mandatory, and the
        // price-type and ladder columns show.
        has(run(",'params':{'latestladderprice':true}", "", "'params':{'protocolIds':[501]}", ""),
                "visible true: bar_export,bar_import,bar_refresh,quickcreategoods\nenable false: org,supplier",
                "mustinput goods: false", "visible true: pricetype,ladderprice");
        // Switching BILL to biztype 2 and opening with pmm_goodsrulelog as source hides the
        // price-type and ladder columns. It also locks the price columns, adding and deleting
        // entries, and each row's goods.
        has(run("", BILL.replace("'biztype':'1'", "'biztype':'2'"), STORED + ",'params':{'srcbilltype':'pmm_goodsrulelog'}", ""),
                "visible false: pricetype,ladderprice", "enable false row -1: priceeffectdate,priceinvaliddate,class,pricetype,taxprice",
                "enable false: newentry,deleteentry\nenable false row 0: goods\nenable false row 1: goods");
    }

    @Test
    void priceLimitsCompareWithThePoolAndTheProtocol() {
        // Row 0 starts at 120 against a base of 100, so its limit is (120 − 100) / 100 = 20.00%.
        // The edit to 90 gives (90 − 100) / 100 = −10.00%, and the cell colour switches with it.
        String out = run("", BILL906, OPEN906, "{'set':'taxprice','value':90,'row':0}");
        // Row 3 takes the path without a protocol: (135.6 − 113) / 113 = 22.6 / 113 = 20.00%. Past
        // approval the log's last price 60 is the base, so row 0 gives (120 − 60) / 60 = 100.00%.
        has(out, "value pricelimit[0] = 20.00%\nvalue beforesetprice[0] = 100\nvalue protocolpricelimit[0] = 140.00%",
                "cell style pricelimit[0] #D9001B", "value pricelimit[0] = -10.00%", "cell style pricelimit[0] #404040");
        // row 3 has no protocol: its base price is that of goods 201's pool without a protocol (113)
        has(out, "value pricelimit[3] = 20.00%");
        // past the approval, the bill's own price log gives the base price
        has(run("", BILL906.replace("'billstatus':'A'", "'billstatus':'C'") + "'pmm_newpricelog':[{'id':1,'goods':202,'srcbillid':'906',"
                + "'lastprice':60,'adjustdate':'2024-05-01','goodspool':103}],", OPEN906, ""), "value pricelimit[0] = 100.00%\nvalue beforesetprice[0] = 60");
    }

    @Test
    void exportNeedsASavedBill() {
        // A bill that was never saved cannot be exported, so the operation is cancelled with an
        // error.
        has(run("", "", "", "{'op':'exportlist'}"), "error: 请先保存一下。\noperation exportlist cancelled");
        has(run("", BILL, STORED, "{'op':'exportlist'}"), "operation exportlist (exportlist)");
    }

    @Test
    void ladderPricesOpenForLadderRowsAndComeBackToTheRow() {
        // Row 1 has price type A, not the type B of the ladder row 0, so the ladder dialog is
        // refused.
        has(run("", BILL906, OPEN906, "{'selectrows':'entryentity','rows':[1]},{'op':'setladderprice'}"),
                "error: 只有价格类型为阶梯价才能设置阶梯价。\noperation setladderprice cancelled");
        // Row 1 is rebuilt as a ladder row with price 20 and minimum 5. The row click that follows
        // the selection of row 0 decides which row the dialog serves.
        String out = run("", BILL906.replace("'taxprice':8,'pricetype':'A'", "'goods':201,'taxprice':20,'minorderqty':5,'pricetype':'B'"), OPEN906,
                "{'selectrows':'entryentity','rows':[0]},{'rowclick':'entryentity','row':1},{'op':'setladderprice'},"
                + "{'set':'ladprice','value':15,'row':0},{'click':'btnok'}");
        // The dialog is seeded from row 1 alone: one tier from the minimum 5 to 6 and one from 6
        // with qtyto 0, both at the row price 20 in currency 5.
        has(out, "opened pbd_ladderprice ADDNEW Modal params {\"ladderPrices\":\"[{\\\"currId\\\":5,\\\"ladprice\\\":20,\\\"qtyfrom\\\":5,"
                + "\\\"qtyto\\\":6},{\\\"currId\\\":5,\\\"ladprice\\\":20,\\\"qtyfrom\\\":6,\\\"qtyto\\\":0}]\",\"status\":\"0\"}");
        // On OK both tiers come back into row 1's sub-entries.
        assertEquals(2, model().getEntryEntity("entryentity").get(1).getDynamicObjectCollection("subentryentity").size());
        // The row price takes the first tier's edited price 15. compareTo ignores BigDecimal
        // scale, which equals would not.
        assertEquals(0, new java.math.BigDecimal(15).compareTo((java.math.BigDecimal) model().getValue("taxprice", 1)));
    }

    @Test
    void purchaseOrgScopeNeedsGoods() {
        // Row 0 has goods 202, so the org scope dialog opens with its protocol 501, item 602 and
        // pool 103. Row 1 has no goods and gets an error instead. The close step dismisses the
        // first dialog before the second request.
        has(run("", BILL906, OPEN906, "{'selectrows':'entryentity','rows':[0]},{'op':'viewpurorg'},{'close':{}},"
                + "{'selectrows':'entryentity','rows':[1]},{'op':'viewpurorg'}"),
                "opened pmm_orgscopesetting ADDNEW Modal params {\"protocolid\":501,\"goodsid\":[202],\"differentarea\":false,"
                + "\"prodPoolIds\":[103],\"protocolentryid\":602,\"status\":\"0\"}", "error: 请先录入商品再查看采购组织范围。");
        // a clicked row stands in for a grid selection, for the org scope and the ladder alike
        has(run("", BILL906, OPEN906, "{'rowclick':'entryentity','row':0},{'op':'viewpurorg'},{'close':{}},{'op':'setladderprice'},"
                + "{'set':'ladprice','value':115,'row':0},{'click':'btnok'}"), "opened pmm_orgscopesetting ADDNEW Modal",
                "opened pbd_ladderprice ADDNEW Modal", "value taxprice[0] = 115");
    }

    @Test
    void minimumOrderQuantitySyncsTheLadderOrAsks() {
        // With tiers 1–10 and 10–0, a minimum of 4 is copied into the first tier's qtyfrom, while
        // 12 brings a confirm. Answering No puts 4 back.
        has(run("", BILL906, OPEN906, "{'set':'minorderqty','value':4,'row':0},{'set':'minorderqty','value':12,'row':0},{'answer':'No'}"),
                "value minorderqty[0] = 4\nvalue qtyfrom[0] = 4", "confirm: 已存在阶梯价，修改起订量后清空阶梯价，需重设。",
                "answer No\nvalue minorderqty[0] = 4");
        // Yes keeps the new minimum and empties the ladder sub-entries.
        has(run("", BILL906, OPEN906, "{'set':'minorderqty','value':12,'row':0},{'answer':'Yes'}"), "answer Yes\nentry cleared subentryentity");
        // A fractional 5.7 is cut to 5, not rounded to 6, both in the row and in the first tier.
        String out = run("", BILL906, OPEN906, "{'set':'minorderqty','value':5.7,'row':0}");
        has(out, "value minorderqty[0] = 5\nvalue qtyfrom[0] = 5");
        Scenario.lacks(out, "value qtyfrom[0] = 5.7");
    }

    @Test
    void priceDatesMustLieWithinTheProtocol() {
        // Row 2 sits on protocol item 601. A start before the protocol's start and an end after
        // its end are each refused and cleared to null. A start inside the protocol's span is
        // kept.
        has(run("", BILL906, OPEN906, "{'set':'priceeffectdate','value':'2023-12-01','row':2},{'set':'priceinvaliddate','value':'2025-01-01',"
                + "'row':2},{'set':'priceeffectdate','value':'2024-02-01','row':2}"),
                "error: 价格生效日期不能早于协议生效日期。\nvalue priceeffectdate[2] = null",
                "error: 价格失效日期不能晚于协议失效日期。\nvalue priceinvaliddate[2] = null",
                "value priceeffectdate[2] = Thu Feb 01 00:00:00 UTC 2024");
    }

    @Test
    void temporaryGoodsAreDeletedWhenTheyLeaveTheBill() {
        // Row 1 is deleted before row 0 so the second selection still points at the first row of
        // the original order. Deleting the temporary goods 203 also saves bill 901.
        String out = run("", BILL, STORED, "{'selectrows':'entryentity','rows':[1]},{'op':'deleteentry'},{'selectrows':'entryentity','rows':[0]},{'op':'deleteentry'}");
        has(out, "rows deleted entryentity[1]", "deleted pmm_prodmanage#203", "saved pmm_prodaudit#901", "rows deleted entryentity[0]");
        // the next row delete, of goods that is not temporary, deletes no goods again
        Scenario.lacks(out, "operation delete on pmm_prodmanage: success pks=[]");
        // Clearing the goods field has the same effect as deleting the row: 203 is removed and 201
        // is kept.
        out = run("", BILL, STORED, "{'set':'goods','value':null,'row':1},{'set':'goods','value':null,'row':0}");
        has(out, "deleted pmm_prodmanage#203");
        Scenario.lacks(out, "deleted pmm_prodmanage#201");
        // the cleared row keeps its protocol item, whose ladder comes back
        assertEquals(113, model().getEntryEntity("entryentity").get(1).getDynamicObjectCollection("subentryentity").get(0).getInt("ladprice"));
    }

    @Test
    void labelPickerShowsTheRowSuppliersLabels() {
        // Only label 1, of supplier 1, is listed; label 3 of supplier 2 is left out.
        has(run("", BILL + "'pmm_prodlabel':[{'id':1,'number':'L1','name':'Eco','supplier':1},{'id':3,'number':'L3','name':'Bulk','supplier':2}],", STORED, "{'f7':'prodlabel','row':0}"),
                "f7 prodlabel lists [1]");
    }
}
