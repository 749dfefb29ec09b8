/*
 * Checks that picking a supplier copies its business partner onto the surcharge. It also checks
 * that save replaces the fee cache entry, keyed by extfee_ plus the new pk, with the saved record.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmSurchargeEditTest {
    private static final String DATA = "'data': {'bd_supplier': [{'id': 1, 'bizpartner': 7}], 'bd_bizpartner': [{'id': 7}]},"
            + "'open': {'form': 'pmm_surcharge'},";

    @Test
    void supplierFillsBizpartnerAndSaveRefillsTheFeeCache() {
        String out = run("{" + DATA + "'steps': [{'set': 'supplier', 'value': 1}, {'op': 'save'}]}");
        // The old entry is removed before the new one is put.
        has(out, "value bizpartner = bd_bizpartner#7\nsaved pmm_surcharge#1000001",
                "cache removed extfee_1000001\ncache put extfee_1000001 = {\"id\":1000001,\"billstatus\":\"A\",\"supplier\":1,\"bizpartner\":7}");
    }

    @Test
    void clearingTheSupplierKeepsTheBizpartner() {
        // Clearing the supplier must leave the business partner as it was and raise no exception.
        String out = run("{" + DATA + "'steps': [{'set': 'supplier', 'value': 1}, {'set': 'supplier', 'value': null}]}");
        has(out, "value supplier = null");
        lacks(out, "value bizpartner = null", "exception");
    }
}
