/*
 * Tests the monitoring-rule dialog. It reopens saved settings passed as params and shows price
 * columns only when pricerange is on. It limits the dimension and rule pickers, checks threshold
 * and price edits as they are made, and on confirm validates all rows and returns the data to the
 * parent.
 */
package kd.scm.pmm.formplugin;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmMonitorRuleSettingPluginTest {
    /**
     * A complete row covering prices 0 to 200 with rule 5, a 10% threshold, control type 2 and
     * auto-down on.
     */
    private static final String ROW1 = "{'dimstartprice': 0, 'dimendprice': 200, 'dimrule': 5, 'dimthreshold': '10%', 'dimcontroltype': '2', 'dimautodown': true}";

    private static String scenario(String params, String steps) {
        // Rules 5, 6 and 7 have threshold types 2, 1 and 3. Dimensions 101 and 102 are type 4, and
        // 103 is type 3.
        return "{'data': {'pmm_pricerule': [{'id': 5, 'thresholdtype': '2'}, {'id': 6, 'thresholdtype': '1'}, {'id': 7, 'thresholdtype': '3'}],"
                + "'pmm_monitordim': [{'id': 101, 'type': '4'}, {'id': 102, 'type': '4'}, {'id': 103, 'type': '3'}]},"
                + "'open': {'form': 'pmm_monitorrulesetting', 'params': " + params + "}, 'steps': " + steps + "}";
    }

    private static String saved(boolean pricerange, String rows) {
        // dimIds marks 101 as already used.
        return "{'dimIds': [101], 'data': {'pricerange': " + pricerange + ", 'monitordim': 101, 'entry': [" + rows + "]}}";
    }

    @Test
    void reopensSavedSettingsAndConfirmReturnsThem() {
        // Confirm returns the entry rows with pricerange and monitordim and closes the dialog
        // without any confirmation prompt.
        String out = run(scenario(saved(true, ROW1), "[{'op': 'confirm'}]"));
        has(out, "row added entryentity[0]\nvalue pricerange = true\nvalue monitordim = pmm_monitordim#101\nvisible true: dimstartprice,dimendprice",
                "return data {entry=[{dimrule=5, dimendprice=200, dimautodown=true, dimstartprice=0, dimcontroltype=2, dimthreshold=10%}],"
                        + " pricerange=true, monitordim=101}\nclosed pmm_monitorrulesetting");
        lacks(out, "confirm:");
    }

    @Test
    void viewStatusIsReadOnly() {
        // View mode hides the price columns, disables the panel and hides confirm.
        has(run(scenario("{'status': 'VIEW'}", "[]")), "visible false: dimstartprice,dimendprice", "enable false: flexpanelap\nvisible false: confirm");
    }

    @Test
    void pickersHideUsedDimensionsAndOverlappingRules() {
        // The dimension picker offers only 102: 101 is used and 103 is of another type. Rule 5,
        // already in row 0 with no price range, is left out for row 1.
        has(run(scenario(saved(false, "{'dimrule': 5}, {}"), "[{'f7': 'monitordim'}, {'f7': 'dimrule', 'row': 1}]")),
                "f7 monitordim lists [102]", "f7 dimrule lists [6, 7]");
        String ranges = saved(true, ROW1 + ", {'dimstartprice': 50, 'dimendprice': 80}, {'dimstartprice': 300, 'dimendprice': 0}, {'dimstartprice': 100, 'dimendprice': 250}");
        // Row 1 (50–80) and row 3 (100–250) overlap row 0 (0–200), so rule 5 is hidden for them.
        // Row 2 (from 300, end 0 meaning no upper limit) overlaps none, so rule 5 is offered.
        has(run(scenario(ranges, "[{'f7': 'dimrule', 'row': 1}, {'f7': 'dimrule', 'row': 2}, {'f7': 'dimrule', 'row': 3}]")),
                "f7 dimrule lists [6, 7]\nf7 dimrule lists [5, 6, 7]\nf7 dimrule lists [6, 7]");
    }

    @Test
    void anEmptyPriceCountsAsNoLimitInTheRulePickerAndOnConfirm() {
        // Row 2's missing start counts as 0. Its range 0–80 overlaps row 0, so rule 5 is hidden,
        // and confirm still returns data without throwing.
        String out = run(scenario(saved(true, ROW1 + ", {'dimstartprice': 300, 'dimrule': 5, 'dimthreshold': '5%', 'dimcontroltype': '1'}, {'dimendprice': 80}"),
                "[{'f7': 'dimrule', 'row': 2}, {'op': 'confirm'}]"));
        has(out, "f7 dimrule lists [6, 7]", "return data");
        lacks(out, "exception");
    }

    @Test
    void switchingPriceRangeAsksBeforeClearingTheRows() {
        // Answering No puts pricerange back to false and keeps the columns hidden. Yes clears the
        // entry and shows the columns.
        String out = run(scenario(saved(false, ROW1), "[{'set': 'pricerange', 'value': true}, {'answer': 'No'}, {'set': 'pricerange', 'value': true}, {'answer': 'Yes'}]"));
        has(out, "answer No\nvalue pricerange = false\nvisible false: dimstartprice,dimendprice",
                "answer Yes\nentry cleared entryentity\nvisible true: dimstartprice,dimendprice");
    }

    @Test
    void rowEditsAreCheckedAndCompleted() {
        // Edits: '5' gains a % sign. 'abc' and '-3' are refused, and the value reverts to 5%. End
        // 0 means no upper limit, so start 100 is accepted, but end 80 below start reverts to 0.
        // Control type 1 turns auto-down off, and a new rule clears the threshold.
        String out = run(scenario(saved(true, ROW1), "[{'set': 'dimthreshold', 'value': '5', 'row': 0}, {'set': 'dimthreshold', 'value': 'abc', 'row': 0},"
                + "{'set': 'dimthreshold', 'value': '-3', 'row': 0}, {'set': 'dimendprice', 'value': 0, 'row': 0}, {'set': 'dimstartprice', 'value': 100, 'row': 0},"
                + "{'set': 'dimendprice', 'value': 80, 'row': 0}, {'set': 'dimcontroltype', 'value': '1', 'row': 0}, {'set': 'dimrule', 'value': 6, 'row': 0}]"));
        has(out, "value dimthreshold[0] = 5\nvalue dimthreshold[0] = 5%", "value dimthreshold[0] = 5%\nerror: 只能输入数字",
                "value dimthreshold[0] = 5%\nerror: 只能输入正数", "value dimendprice[0] = 80\nvalue dimendprice[0] = 0\nerror: 价格上限不能小于等于价格下限。",
                "value dimcontroltype[0] = 1\nvalue dimautodown[0] = false", "value dimrule[0] = pmm_pricerule#6\nvalue dimthreshold[0] = ");
        lacks(out, "价格下限不能大于等于价格上限");
    }

    @Test
    void confirmRefusesMissingDimensionAndConflictingRanges() {
        has(run(scenario("{}", "[{'op': 'confirm'}]")), "error: 监控维度不能为空。\noperation confirm cancelled");
        // Row 2 lacks threshold and control type and also overlaps row 1's 0–200. Row 3's end of
        // 250 is below its start of 300. All messages are reported together.
        String out = run(scenario(saved(true, ROW1 + ", {'dimstartprice': 10, 'dimendprice': 100, 'dimrule': 5}, {'dimstartprice': 300, 'dimendprice': 250,"
                + " 'dimrule': 7, 'dimthreshold': '1', 'dimcontroltype': '1'}"), "[{'op': 'confirm'}]"));
        has(out, "message: 确认失败 | 商品信息变动监控规则分录第“2”行阈值不能为空。\n商品信息变动监控规则分录第“2”行控制方式不能为空。\n",
                "商品信息变动规则中，分录第“3”行价格上限小于等于价格下限。", "第“2”行与第“1”行存在价格范围冲突。", "operation confirm cancelled");
        lacks(out, "return data");
        // An empty entry is refused first. In the new row, start 150 above end 100 is refused and
        // start reverts to 0.
        out = run(scenario(saved(false, ""), "[{'op': 'confirm'}, {'set': 'pricerange', 'value': true}, {'op': 'newentry'},"
                + " {'set': 'dimendprice', 'row': 0, 'value': 100}, {'set': 'dimstartprice', 'row': 0, 'value': 150}]"));
        has(out, "error: 监控维度分录不能为空。\noperation confirm cancelled\nvalue pricerange = true\nvisible true: dimstartprice,dimendprice",
                "value dimstartprice[0] = 0\nerror: 价格下限不能大于等于价格上限。");
    }
}
