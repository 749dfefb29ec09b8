/*
 * Tests the pmm_protocol list, with three protocols: 1 audited, 2 a draft, and 3 audited but with
 * a renewal (continueprobillno) and a pending listing application 50. Each run takes the
 * permissions to grant and a step script. The tests check renewal, copy, termination with its
 * permission and confirm, adding goods and abandoning. Cache values show up in the transcript as
 * the " key = value" lines that the cache stub prints.
 */
package kd.scm.pmm.formplugin.list;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmProtocolListTest {
    private static String list(String permissions, String steps) {
        // Listing application 50 belongs to protocol 3 and is unconfirmed ('A'). That is what
        // blocks terminating protocol 3.
        return run("{'context': {'user': 1, 'org': 100, 'permissions': [" + permissions + "]}, 'data': {'bos_org': [{'id': 100}],"
                + "'pmm_protocol': [{'id': 1, 'billstatus': 'C', 'org': 100}, {'id': 2, 'billstatus': 'A', 'org': 100},"
                + "{'id': 3, 'billstatus': 'C', 'continueprobillno': 9, 'org': 100}],"
                + "'pmm_ecadmit': [{'id': 9, 'platform': '1', 'openstatus': '2'}], 'pmm_prodaudit': [{'id': 50, 'protocolid': 3, 'cfmstatus': 'A'}]},"
                + "'open': {'form': 'pmm_protocol', 'list': true}, 'steps': [" + steps + "]}");
    }

    @Test
    void renewalCachesTheProtocolAndRefusesSeveralRowsOrUnauditedOrRenewedOnes() {
        // Protocol 1 puts continue and protocolnum 1 in the cache and goes ahead. Two rows give
        // the "exactly one bill" tip. Draft 2 and already renewed 3 are each cached first, then
        // refused with an error.
        String out = list("", "{'select': [1]}, {'item': 'protocolcontinue'}, {'select': [1, 2]}, {'item': 'protocolcontinue'},"
                + "{'select': [2]}, {'item': 'protocolcontinue'}, {'select': [3]}, {'item': 'protocolcontinue'}");
        has(out, " continue = true\n", " protocolnum = 1\noperation protocolcontinue on",
                "tip: 有且只能选择一张单据操作。\noperation protocolcontinue cancelled",
                " protocolnum = 2\nerror: 仅支持对已审核的协议进行续签操作。\noperation protocolcontinue cancelled",
                " protocolnum = 3\nerror: 仅支持对无续签协议的协议进行续签操作。\noperation protocolcontinue cancelled");
    }

    @Test
    void copyMarksTheListPage() {
        // Copy puts option = copy in the cache.
        has(list("", "{'item': 'tblcopy'}"), " option = copy");
    }

    @Test
    void terminationIsRefusedWhileListingApplicationsWait() {
        // Protocol 3 is refused before any confirm, because its listing application is not yet
        // approved.
        String out = list("", "{'select': [3]}, {'item': 'proend'}");
        has(out, "error: 该协议关联未审批通过的上架申请单，请先撤销上架申请，再终止协议。\noperation proend cancelled");
        lacks(out, "confirm:");
        // With nothing selected, both items give the "select data" tip and no exception line.
        out = list("", "{'item': 'proend'}, {'item': 'protocolcontinue'}");
        has(out, "tip: 请选择要执行的数据。\ntip: 请选择要执行的数据。");
        lacks(out, "exception:");
    }

    @Test
    void confirmedTerminationNeedsThePermissionThenRunsProtocolend() {
        String steps = "{'select': [1]}, {'item': 'proend'}, {'answer': 'No'}, {'item': 'proend'}, {'answer': 'Yes'}";
        // With this permission, Yes after the warning that listed goods will be delisted runs
        // protocolend on protocol 1, then reloads the list.
        String out = list("'2UY083WKU5W2'", steps);
        has(out, "answer No\noperation proend on", "confirm: 协议终止后，协议上架的商品将自动下架，是否继续？ [YesNo proend]\nanswer Yes\noperation protocolend on",
                "operation protocolend on pmm_protocol: success pks=[1]\nlist pmm_protocol: 3 rows");
        // Without the permission, Yes gives a no-permission error and protocolend never appears.
        out = list("", steps);
        has(out, "answer Yes\nerror: 无“协议签订”的“协议终止”权限，请联系管理员。");
        lacks(out, "protocolend");
    }

    @Test
    void addGoodsOpensAListingApplicationWithTheProtocols() {
        // Both selected ids go to the listing application, including draft 2.
        has(list("", "{'select': [1, 2]}, {'op': 'protocolgood'}"),
                "opened pmm_prodaudit ADDNEW MainNewTabPage params {\"protocolIds\":[1,2]}");
    }

    @Test
    void abandonRefreshesTheList() {
        // Abandoning draft 2 succeeds and the list reloads, still with 3 rows.
        has(list("", "{'select': [2]}, {'op': 'protocolabandon'}"),
                "operation protocolabandon on pmm_protocol: success pks=[2]\nlist pmm_protocol: 3 rows");
    }
}
