/*
 * Tests the pmm_ecadmit list, where each row admits one e-commerce platform. Each test sets
 * context params and extra rows, runs scripted steps and checks the transcript or the rows stored
 * in Host.store. They cover hiding controls for the reduced mall version, upgrading cart lines,
 * one-row checks, licence refusals, shutting a platform, viewing init results and editing. The
 * opened helper skips the list's feature check: it calls the plug-in's afterDoOperation and
 * confirmCallBack directly on the view the run leaves open.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.FormRunner;
import kd.bos.stub.Host;

class PmmEcadmitListTest {
    /**
     * Row 1 is platform '2' with openstatus '1' and carries client_id, supplier 8 and a mall
     * account. Row 2 is platform '1' with openstatus '4'. Both rows are audited ('C').
     */
    private static final String DATA = "'bd_supplier': [{'id': 8}], 'pmm_ecadmit': [{'id': 1, 'platform': '2', 'openstatus': '1',"
            + "'status': 'C', 'client_id': 'cid', 'malsupplier': 8, 'entryentity': [{'mallaccount': 'acc'}]},"
            + "{'id': 2, 'platform': '1', 'openstatus': '4', 'status': 'C'}]";

    /**
     * params go into the context's params. data is added after DATA, so it must start with ", ".
     */
    private static String list(String params, String data, String steps) {
        return run("{'context': {'user': 1, 'org': 100, 'params': {" + params + "}}, 'data': {" + DATA + data + "},"
                + "'open': {'form': 'pmm_ecadmit', 'list': true}, 'steps': [" + steps + "]}");
    }

    @Test
    void theReducedMallVersionHidesTheExternalMallControls() {
        // With defaultmalversion false, the external_search column and the tblopen and viewresult
        // items are hidden. With no params, no line contains "visible false".
        has(list("'defaultmalversion': false", "", ""), "column external_search visible false", "visible false: tblopen",
                "visible false: viewresult");
        lacks(list("", "", ""), "visible false");
    }

    @Test
    void jdCartLinesAreUpgradedToOwnGoods() {
        String out = list("", ", 'mal_shopcartbill': [{'id': 90, 'goodsource': '2', 'remark': 'SKU1'}, {'id': 91, 'remark': 'SKU1'}],"
                + "'pbd_mallgoods': [{'id': 77, 'number': 'SKU1', 'source': '2', 'status': 'C', 'enable': '1'}]", "{'item': 'updateshop'}");
        has(out, "saved pmm_prodmanage#77\nsaved mal_shopcartbill#90\nsuccess: 数据已完成升级。");
        DynamicObject goods = Host.store.get("pmm_prodmanage", 77);
        // "B8" is mallstatus B followed by supplier 8, the malsupplier of admission row 1, the row
        // whose platform is '2'.
        assertEquals("B8", goods.getString("mallstatus") + goods.getLong("supplier_id"));
        // With no cart lines and no goods, the upgrade saves nothing and shows no success message.
        lacks(list("", "", "{'item': 'updateshop'}"), "saved", "success");
    }

    @Test
    void openShutAndViewResultTakeExactlyOneRow() {
        // Selecting two rows gives the "only one row can be selected" tip and cancels shut.
        // viewresult with no selection is cancelled while both rows stay listed.
        has(list("", "", "{'select': [1, 2]}, {'item': 'tblshut'}"), "tip: 只能选择一行数据。\noperation shut cancelled");
        has(list("", "", "{'item': 'viewresult'}"), "list pmm_ecadmit: 2 rows\n  row id=1", "operation viewresult cancelled");
    }

    @Test
    void openingIsRefusedWithoutTheMallOrEcFeature() {
        // Row 1 (platform '2') needs licence group PRO_PMLJD and row 2 (platform '1') needs
        // PRO_PMM. In both cases the bos_licensetip modal opens with that message and open is
        // cancelled.
        has(list("", "", "{'select': [1]}, {'item': 'tblopen'}"), "opened bos_licensetip ADDNEW Modal params "
                + "{\"entityId\":\"pmm_ecadmit\",\"msg\":\"没有许可分组“PRO_PMLJD”的许可，请联系管理员。\"}\noperation open cancelled");
        has(list("", "", "{'select': [2]}, {'item': 'tblopen'}"), "许可分组“PRO_PMM”", "operation open cancelled");
    }

    /** Behind the feature check: the open operation has passed it; the opening page keeps its own licence check. */
    private static String opened(int row) {
        // Only selects the row. The open operation itself is never run through the list, so its
        // feature check is never reached.
        list("", "", "{'select': [" + row + "]}");
        ListView view = (ListView) FormRunner.current();
        // Takes the view's first plug-in as the list plug-in that handles open.
        AbstractFormPlugin plugin = view.getPlugins().get(0);
        // Passes a "donothing" FormOperate keyed "open", an empty OperationResult and the view's
        // current selection.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("open", "donothing", OperateOption.create(), view),
                "open", new OperationResult(), view.getSelectedRows()));
        // Answers Yes to the open_continue confirm, which afterDoOperation asks for a row that is
        // still initialising.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "open_continue", MessageBoxResult.Yes, null));
        // Host.lines holds the run's transcript together with the lines printed by the two direct
        // calls.
        return String.join("\n", Host.lines);
    }

    @Test
    void anOpenedPlatformShowsItsOpeningPageAfterTheInitialisingConfirm() {
        // Row 1 has openstatus '1': pmm_ecopen is refused by its own licence check, but the
        // refusal shows row 1's client id, mall account and platform in the params.
        has(opened(1), "open cancelled pmm_ecopen: 没有许可分组“PRO_PMLJD”的许可，请联系管理员。 | params {", "\"clientid\":\"cid\"", "\"mallaccount\":\"acc\"", "\"platform\":\"2\"");
        // Row 2 has openstatus '4': the "platform is initialising, continue opening?" confirm
        // comes first, and after Yes pmm_selfopen opens.
        has(opened(2), "confirm: 该电商正在初始化中，是否继续开通？ [YesNo open_continue]\nopened pmm_selfopen ADDNEW Modal");
    }

    @Test
    void shuttingInvalidatesThePlatformsApisAndDisablesItsFlowsAfterTheGoodsOperationConfirm() {
        // API set 5 has entries for systype '2' and '3', both valid. Init task 3 for platform '2'
        // runs the release action over flows 41 and 1289691211753349120.
        String data = ", 'isc_service_flow': [{'id': 41}, {'id': 1289691211753349120}],"
                + "'pbd_extsys_apiset': [{'id': 5, 'entryentity': [{'systype': '2', 'valid': 1}, {'systype': '3', 'valid': 1}]}],"
                + "'pmm_inittask': [{'id': 3, 'platform': '2', 'type': '1', 'status': 'C', 'enable': '1', 'classname': "
                + "'kd.scm.pmm.service.ecinit.action.EcIscSchemaReleaseAction', 'entryentity': [{'flow_id': 41}, {'flow_id': 1289691211753349120}]}]";
        // With ec_product_op on, shut first asks the "confirm deactivation?" question, and
        // answering No saves nothing.
        String out = list("'ec_product_op': true", data, "{'select': [1]}, {'item': 'tblshut'}, {'answer': 'No'}");
        has(out, "确定要停用吗？ [YesNo shut_confirm]\nanswer No");
        lacks(out, "saved");
        // Without that param there is no question. Row 1 is saved with openstatus 3 and the API
        // set is saved. The disabled pks list only 41.
        out = list("", data, "{'select': [1]}, {'item': 'tblshut'}");
        has(out, "saved pmm_ecadmit#1\nsaved pbd_extsys_apiset#5\nsuccess: 停用成功。\nlist pmm_ecadmit: 2 rows\n  row id=1 openstatus=3",
                "operation disable on isc_service_flow: success pks=[41]");
        // "01": the systype '2' entry, which matches row 1's platform, is set to invalid, and the
        // systype '3' entry stays valid.
        assertEquals("01", Host.store.get("pbd_extsys_apiset", 5).getDynamicObjectCollection("entryentity").get(0).getString("valid")
                + Host.store.get("pbd_extsys_apiset", 5).getDynamicObjectCollection("entryentity").get(1).getString("valid"));
    }

    @Test
    void viewResultOpensTheNewestInitResult() {
        // Of the two init results, id 8 has the later modifytime, and it is the one opened in
        // VIEW.
        has(list("", ", 'pmm_initresult': [{'id': 7, 'emalauth': 1, 'modifytime': '2026-01-01'}, {'id': 8, 'emalauth': 1,"
                + "'modifytime': '2026-02-01'}]", "{'select': [1]}, {'item': 'viewresult'}"), "opened pmm_initresult VIEW MainNewTabPage");
        assertEquals("8", String.valueOf(FormRunner.current().getModel().getDataEntity().getPkValue()));
        // With no pmm_initresult rows, the "no initialisation result found" tip is shown.
        has(list("", "", "{'select': [1]}, {'item': 'viewresult'}"), "tip: 未查询到初始化结果信息。");
    }

    @Test
    void editingOneRecordResetsItToDraft() {
        // Modify on two rows changes nothing, so row 1 stays audited 'C'.
        list("", "", "{'select': [1, 2]}, {'item': 'tblmodify'}");
        assertEquals("C", Host.store.get("pmm_ecadmit", 1).getString("status"));
        // With one row, the record is saved back to draft 'A' before it opens in EDIT.
        has(list("", "", "{'select': [1]}, {'item': 'tblmodify'}"), "saved pmm_ecadmit#1\nopened pmm_ecadmit EDIT");
        assertEquals("A", Host.store.get("pmm_ecadmit", 1).getString("status"));
    }
}
