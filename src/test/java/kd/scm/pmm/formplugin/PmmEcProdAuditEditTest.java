/*
 * Tests the listing-audit form opened for platform goods. On open, it calls a platform flow per
 * goods source and syncs all goods into goods management. It then fills rows with prices, status
 * and source bill for the first platform's goods only. Saving refreshes each row's status.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.FormRunner;

class PmmEcProdAuditEditTest {
    /** JD goods 801 and 802, Suning goods 803, goods 804 of an unknown platform; JD's admission names supplier 2. */
    private static final String DATA = "'pmm_ecadmit':[{'id':2,'platform':'2','malsupplier':2}],'bd_supplier':[{'id':2}],'bos_org':[{'id':100}],"
            + "'bd_measureunits':[{'id':401}],'mdr_goodsclass':[{'id':301}],'pmm_mallgoods':["
            + "{'id':801,'number':'J1','name':'Pen','source':'2','barcode':'BJ1','unitid':401,'group':301,'priceinfo':[{'id':1,'price':10,"
            + "'mallprice':12}],'statusinfo':[{'id':1,'ecstatus':'A'}]},{'id':802,'number':'J2','source':'2','statusinfo':[{'id':2,'ecstatus':'B'}]},"
            + "{'id':803,'number':'S1','source':'3'},{'id':804,'number':'X1','source':'99'}]";

    private static String run(String goodsIds, String steps) {
        // srcbillidMap is a JSON string that names a source bill only for 801. The permission
        // string is passed through unchanged.
        return Scenario.run("{'context':{'user':9,'org':100,'permissions':['47150e89000000ac']},'data':{" + DATA + "},"
                + "'open':{'form':'pmm_ecprodaudit','params':{'biztype':'2','goodsids':" + goodsIds + ",'srcbilltype':'pmm_goodsrulelog',"
                + "'srcbillidMap':'{\"801\":\"L1\"}'}},'steps':[" + steps + "]}");
    }

    @Test
    void goodsAreRefreshedFromTheirPlatformsSyncedAndListedForTheFirstPlatform() {
        // Goods of sources 2 and 3 each call their own flow, with numbers grouped per source. The
        // sync receives all three ids, but only the two source-2 goods become rows, so there is no
        // row 2. The supplier comes from the source-2 admission.
        String out = run("[801,802,803]", "");
        has(out, "service isc/iscb/IscFlowService.execute [SRM_JD_GOODS_INIT_SUB, [[J1, J2]]]",
                "service isc/iscb/IscFlowService.execute [SRM_SN_GOODS_INIT_SUB, [[S1]]]",
                "service scm/mal/MallGoodsService.syncEcGoodsToGoodsManage [[801, 802, 803]]", "saved pmm_prodmanage#",
                "value platform = 2\nvalue supplier = bd_supplier#2\nrow added entryentity[0]\nrow added entryentity[1]\nvalue org = bos_org#100",
                "enable false: advconbaritemap1");
        lacks(out, "row added entryentity[2]");
        IDataModel m = FormRunner.current().getModel();
        // Row 0 takes its barcode, price 10 as taxprice, mallprice 12 as shopprice, and ecstatus A
        // from goods 801. Row 1 has srcbillid "" because 802 is not in srcbillidMap.
        assertEquals(Arrays.asList("BJ1", "10", "12", "A", "pmm_goodsrulelog", "L1", ""), Arrays.asList(m.getValue("barcode", 0),
                String.valueOf(m.getValue("taxprice", 0)), String.valueOf(m.getValue("shopprice", 0)), m.getValue("ecstatus", 0),
                m.getValue("srcbilltype", 0), m.getValue("srcbillid", 0), String.valueOf(m.getValue("srcbillid", 1))));
    }

    @Test
    void aFailingPlatformFlowIsOnlyLoggedAndNoGoodsGiveNoRows() {
        // Source 99 gets an empty flow code, yet the sync still runs.
        has(run("[804]", ""), "service isc/iscb/IscFlowService.execute [, [[X1]]]\nservice scm/mal/MallGoodsService.syncEcGoodsToGoodsManage [[804]]");
        // An empty id list calls no service and adds no rows, but biztype and org are still set.
        String none = run("[]", "");
        lacks(none, "service", "row added");
        has(none, "value biztype = 2", "value org = bos_org#100");
        // Without the permission and the params, org is never set.
        lacks(Scenario.run("{'context':{'user':9,'org':100},'data':{'bos_org':[{'id':100}]},'open':{'form':'pmm_ecprodaudit'}}"), "value org");
    }

    @Test
    void saveRefreshesTheEcStatusOfTheRows() {
        // A manual ecstatus edit is overwritten with A from the goods status before the save.
        has(run("[801,802]", "{'set':'ecstatus','value':'X','row':0},{'op':'save'}"), "value ecstatus[0] = X\nvalue ecstatus[0] = A",
                "saved pmm_ecprodaudit#");
    }
}
