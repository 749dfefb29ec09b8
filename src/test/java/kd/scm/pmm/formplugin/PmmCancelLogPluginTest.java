/*
 * Tests the void dialog opened from goods monitoring logs. Confirm needs a manual-handling right
 * and a reason. It then runs operatecancel on the parent's ids, with a msg built from the reason
 * and the user name, and closes the dialog.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmCancelLogPluginTest {
    private static String cancel(String permissions, String steps) {
        // The ids reach the dialog as the string '[11,12]', and userName Li is the name that
        // appears in msg.
        return run("{'context': {'user': 5, 'userName': 'Li', 'permissions': [" + permissions + "]},"
                + " 'data': {'pmm_goodsrulelog': [{'id': 11}, {'id': 12}]},"
                + " 'open': {'form': 'pmm_cancellog', 'parent': 'pmm_goodsrulelog', 'params': {'ids': '[11,12]'}}, 'steps': [" + steps + "]}");
    }

    @Test
    void withoutTheManualHandlingRightNothingIsVoided() {
        // The missing right stops confirm before the reason is checked, so the empty-reason error
        // never shows even though a reason was set.
        String out = cancel("", "{'set': 'cancelreason', 'value': 'x'}, {'op': 'confirm'}");
        has(out, "error: 无“商品监控日志”的“人工处理”权限，请联系管理员。\noperation confirm cancelled");
        lacks(out, "operatecancel", "作废原因不能为空");
    }

    @Test
    void aReasonIsRequiredThenTheLogsAreVoidedWithIt() {
        // The first confirm, without a reason, is refused. The second voids both logs with
        // isStrict false and closes the dialog.
        has(cancel("'4/BI8I=LMU5J'", "{'op': 'confirm'}, {'set': 'cancelreason', 'value': 'duplicate'}, {'op': 'confirm'}"),
                "error: 作废原因不能为空。\noperation confirm cancelled",
                "operation operatecancel on pmm_goodsrulelog with {ishasright=true, isStrict=false, msg=作废原因：duplicate；作废人：Li。}\n"
                        + "operation operatecancel on pmm_goodsrulelog: success pks=[11, 12]\nclosed pmm_cancellog");
        // Without an ids parameter, confirm does nothing: nothing is voided, the dialog stays open
        // and nothing throws.
        String out = run("{'context': {'permissions': ['4/BI8I=LMU5J']}, 'open': {'form': 'pmm_cancellog', 'parent': 'pmm_goodsrulelog'},"
                + " 'steps': [{'set': 'cancelreason', 'value': 'x'}, {'op': 'confirm'}]}");
        has(out, "operation confirm (donothing)");
        lacks(out, "operatecancel", "closed", "exception");
    }
}
