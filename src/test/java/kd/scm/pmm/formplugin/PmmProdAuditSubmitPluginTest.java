/*
 * Submitting a product-audit bill through PmmProdAuditEditTest.run must save a pmm_prodmanage
 * record for the extra goods row, leave the bill's cfmstatus at A, and copy that row's prices onto
 * its goods record.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.scm.pmm.formplugin.edit.PmmProdAuditEditTest;

class PmmProdAuditSubmitPluginTest {
    /**
     * Parses the stored field's string form into a BigDecimal, so the caller can compare it with
     * intValue or doubleValue whatever scale was stored.
     */
    private static BigDecimal stored(String entity, long id, String field) {
        DynamicObject o = Host.store.get(entity, id);
        return new BigDecimal(o.getString(field));
    }

    @Test
    void submitMarksTheBillPendingAndWritesRowPricesToTemporaryGoods() {
        // Drops cfmstatus from the bill so the submit itself has to set it, and appends row 913
        // for goods 203 (tax price 14, price 12.39, shop price 14) after the row that ends with
        // protocolentry 601.
        String bill = PmmProdAuditEditTest.BILL.replace("'cfmstatus':'A',", "").replace("'protocolentry':601}",
                "'protocolentry':601},{'id':913,'seq':3,'goods':203,'taxprice':14,'price':12.39,'shopprice':14}");
        has(PmmProdAuditEditTest.run("", bill, PmmProdAuditEditTest.STORED, "{'op':'submit'}"), "saved ent_prodmanage#203");
        assertEquals("A", Host.store.get("pmm_prodaudit", 901L).getString("cfmstatus"));
        // Goods 203 takes all three prices of the new row, while goods 201 keeps tax price 101.7.
        assertEquals(Arrays.asList(14, 12.39, 14, 101.7), Arrays.asList(stored("pmm_prodmanage", 203, "taxprice").intValue(),
                stored("pmm_prodmanage", 203, "price").doubleValue(), stored("pmm_prodmanage", 203, "shopprice").intValue(),
                stored("pmm_prodmanage", 201, "taxprice").doubleValue()));
    }
}
