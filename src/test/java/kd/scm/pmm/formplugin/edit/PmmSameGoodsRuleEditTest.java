/*
 * Drives the same-goods rule form in edit mode through scripted steps and matches fragments of the
 * returned log. `rule` opens one record with pk 1 over shared reference data, and `has` or `lacks`
 * look for picker lists, values, confirmations and errors. The scenarios cover the mapping and
 * price-rule pickers, price-range and threshold checks on both price entries, the confirmation
 * before an entry is cleared, header switch dependencies and the monitor dimension dialog.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class PmmSameGoodsRuleEditTest {
    /**
     * Only mappings 1 to 3 are in the config entry, so mapping 4 is never offered by the same-rule
     * picker.
     */
    private static final String DATA = "'pbd_esconfig': [{'id': 1560871593289408512, 'entryentity': [{'esmapping': 1}, {'esmapping': 2}, {'esmapping': 3}]}],"
            + " 'pbd_esmapping': [{'id': 1, 'number': 'brand', 'name': '品牌'}, {'id': 2, 'number': 'model', 'name': '型号'},"
            + " {'id': 3, 'number': 'color', 'name': '颜色'}, {'id': 4, 'number': 'x', 'name': 'X'}],"
            + " 'pmm_pricerule': [{'id': 5, 'thresholdtype': '2'}, {'id': 6, 'thresholdtype': '1'}], 'pmm_monitordim': [{'id': 101}, {'id': 102}, {'id': 103}]";

    /** Opens rule 1 (its fields given as JSON members) and performs the steps. */
    private static String rule(String fields, String steps) {
        // Fields and steps are spliced in bare, so callers pass comma-separated JSON members and
        // step objects without enclosing braces or brackets.
        return run("{'data': {" + DATA + ", 'pmm_samegoodsrule': [{'id': 1, " + fields + "}]},"
                + " 'open': {'form': 'pmm_samegoodsrule', 'status': 'EDIT', 'pk': 1}, 'steps': [" + steps + "]}");
    }

    @Test
    void sameRulePickerOffersTheConfiguredMappingsAndTheNoteDescribesThePick() {
        // The stored value has an empty segment, yet only mappings 1 and 2, whose numbers it
        // names, are listed; two picks join the names with 、 in the note.
        String out = rule("'fields': 'brand,,model', 'entryentity': [{}, {}]", "{'f7': 'samerule', 'row': 0, 'pick': [1]}, {'f7': 'samerule', 'row': 1, 'pick': [1, 2]}");
        has(out, "f7 samerule lists [1, 2]", "value note[0] = 品牌相同的情况下，系统自动识别为同款。",
                "value note[1] = 品牌相同、型号相同，这些规则都满足的情况下。，系统自动识别为同款。");
        has(rule("'entryentity': [{}]", "{'f7': 'samerule', 'row': 0}"), "f7 samerule lists [1, 2, 3]");
    }

    @Test
    void priceRulePickerHidesRulesOfOverlappingRangesOrAllUsedRules() {
        String entry = "'samecompareentry': [{'startprice': 0, 'endprice': 100, 'pricerule': 5}, {'startprice': 50}, {'startprice': 100}]";
        // Row 0 covers 0 to 100 with rule 5. Row 1 starts at 50 with no end, overlaps it and loses
        // rule 5. Row 2 starts at 100, only touches the shared bound, and sees both rules.
        has(rule("'iscomparesameprice': true, " + entry, "{'f7': 'pricerule', 'row': 1}, {'f7': 'pricerule', 'row': 2}"),
                "f7 pricerule lists [6]\nf7 pricerule lists [5, 6]");
        // With comparison off, ranges are ignored and any rule already used by another row is
        // hidden.
        has(rule(entry, "{'f7': 'pricerule', 'row': 2}"), "f7 pricerule lists [6]");
    }

    @Test
    void switchingPriceComparisonClearsTheEntryOnlyAfterYes() {
        // The first switch, answered No, must restore true and keep the price columns; only the
        // Yes answer clears the entry.
        String out = rule("'iscomparesameprice': true, 'samecompareentry': [{'pricerule': 5}]", "{'set': 'iscomparesameprice', 'value': false},"
                + " {'answer': 'No'}, {'set': 'iscomparesameprice', 'value': false}, {'answer': 'Yes'}");
        has(out, "confirm: 切换参数状态，同时会清除表格已有数据，是否继续？ [YesNo iscomparesameprice]\nanswer No\nvalue iscomparesameprice = true\n"
                + "visible true: startprice,endprice\nvalue iscomparesameprice = false\nconfirm:", "answer Yes\nentry cleared samecompareentry\nvisible false: startprice,endprice");
    }

    @Test
    void rowChecksRestoreBadPricesAndThresholdsAndFollowRuleAndControlType() {
        String out = rule("'samecompareentry': [{'startprice': 100, 'endprice': 200, 'pricerule': 5, 'issameautodown': true}]",
                "{'set': 'endprice', 'row': 0, 'value': 50}, {'set': 'endprice', 'row': 0, 'value': 0}, {'set': 'startprice', 'row': 0, 'value': 150},"
                + " {'set': 'samethreshold', 'row': 0, 'value': '5'}, {'set': 'samethreshold', 'row': 0, 'value': 'abc'},"
                + " {'set': 'samethreshold', 'row': 0, 'value': '-1'}, {'set': 'pricerule', 'row': 0, 'value': 6}, {'set': 'controltype', 'row': 0, 'value': '1'}");
        // An end of 50 goes back to 200, but 0 is kept and then lets a start of 150 pass, so 0
        // means no upper limit; bad or negative thresholds restore 5%.
        has(out, "value endprice[0] = 50\nvalue endprice[0] = 200\nerror: 价格上限不能小于等于价格下限。", "value endprice[0] = 0\nvalue startprice[0] = 150\n",
                "value samethreshold[0] = 5\nvalue samethreshold[0] = 5%", "value samethreshold[0] = 5%\nerror: 只能输入数字",
                "value samethreshold[0] = 5%\nerror: 只能输入正数。", "value pricerule[0] = pmm_pricerule#6\nvalue samethreshold[0] = \n",
                "value controltype[0] = 1\nvalue issameautodown[0] = false");
        // The start of 150 raises no error because the end was 0 at that point.
        lacks(out, "价格下限不能大于等于价格上限");
    }

    @Test
    void priceMonitorEntryHasItsOwnRangePickerAndRowChecks() {
        String out = rule("'ispricesameprice': true, 'pricemonitorentry': [{'monitorendprice': 100, 'monitorpricerule': 5}, {'monitorstartprice': 50},"
                + " {'monitorstartprice': 100, 'monitorendprice': 200}]", "{'f7': 'monitorpricerule', 'row': 1}, {'f7': 'monitorpricerule', 'row': 2},"
                + " {'set': 'monitorsamethreshold', 'row': 0, 'value': '5'}, {'set': 'monitorstartprice', 'row': 2, 'value': 300},"
                + " {'set': 'monitorpricerule', 'row': 0, 'value': 6}, {'set': 'monitorsamethreshold', 'row': 1, 'value': '7'}");
        // Raising row 2's start to 300, above its end of 200, restores 100. Row 1 has no rule and
        // keeps 7 without the percent sign that rule 5 gave row 0.
        has(out, "f7 monitorpricerule lists [6]\nf7 monitorpricerule lists [5, 6]", "value monitorsamethreshold[0] = 5%",
                "value monitorstartprice[2] = 100\nerror: 价格下限不能大于等于价格上限。", "value monitorpricerule[0] = pmm_pricerule#6\nvalue monitorsamethreshold[0] = \nvalue monitorsamethreshold[1] = 7");
        lacks(out, "exception");
    }

    @Test
    void aBoundedRangeHidesTheRuleOfARangeItContainsOrOverlapsFromAbove() {
        // Row 1, with only an end of 200, contains 50 to 100, and row 2, from 80 to 300, overlaps
        // it from above, so both lose rule 5.
        String out = rule("'iscomparesameprice': true, 'ispricesameprice': true, 'samecompareentry': [{'startprice': 50, 'endprice': 100, 'pricerule': 5},"
                + " {'endprice': 200}, {'startprice': 80, 'endprice': 300}], 'pricemonitorentry': [{'monitorstartprice': 50, 'monitorendprice': 100,"
                + " 'monitorpricerule': 5}, {'monitorendprice': 200}]", "{'f7': 'pricerule', 'row': 1}, {'f7': 'pricerule', 'row': 2}, {'f7': 'monitorpricerule', 'row': 1}");
        has(out, "f7 pricerule lists [6]\nf7 pricerule lists [6]\nf7 monitorpricerule lists [6]");
    }

    @Test
    void aClearedPriceOfAnotherRowCountsAsNoLimitInThePicker() {
        // Row 1's start of 100 only touches row 0's end, but once that end is null, row 0 runs
        // unbounded from 50 and hides rule 5.
        String out = rule("'ispricesameprice': true, 'pricemonitorentry': [{'monitorstartprice': 50, 'monitorendprice': 100, 'monitorpricerule': 5},"
                + " {'monitorstartprice': 100}]", "{'set': 'monitorendprice', 'row': 0, 'value': null}, {'f7': 'monitorpricerule', 'row': 1}");
        has(out, "value monitorendprice[0] = null\nf7 monitorpricerule lists [6]");
    }

    @Test
    void headerSwitchesAndConditionLabels() {
        String out = rule("'issamekind': true, 'isautocompare': true, 'isgoodsmonitor': true, 'isdim': true, 'entryentity': [{}, {}]",
                "{'set': 'issamekind', 'value': false}, {'set': 'isgoodsmonitor', 'value': false}, {'op': 'newentry'},"
                + " {'rowclick': 'entryentity', 'row': 0}, {'op': 'deleteentry'}");
        // isautocompare is switched off and disabled along with issamekind, and isdim follows
        // isgoodsmonitor; condition labels are renumbered by position after an add and after a
        // delete.
        has(out, "value condition[0] = 条件1\nvalue condition[1] = 条件2", "value isautocompare = false\nenable false: isautocompare",
                "value isdim = false", "row added entryentity[2]\nvalue condition[2] = 条件3", "value condition[0] = 条件1\nvalue condition[1] = 条件2\n");
    }

    @Test
    void monitorDialogAddsUpdatesAndDeletesDimensionRows() {
        String out = rule("'dimensionentry': [{'dimension': 102, 'dimpricerange': true, 'muldimendprice': 100, 'muldimrule': 5, 'muldimthreshold': '3'},"
                + " {'dimension': 102, 'dimpricerange': true, 'muldimstartprice': 100, 'muldimrule': 6}]",
                "{'op': 'setmonitor'}, {'close': {}}, {'form': 'pmm_samegoodsrule', 'op': 'setmonitor'}, {'close': {'returnData': {'monitordim': 101,"
                + " 'pricerange': true, 'entry': [{'dimendprice': 100, 'dimrule': 5, 'dimthreshold': '3', 'dimcontroltype': '1'}]}}},"
                + " {'form': 'pmm_samegoodsrule', 'link': 'dimension', 'grid': 'dimensionentry', 'row': 0}, {'close': {'returnData': {'monitordim': 102,"
                + " 'pricerange': true, 'entry': [{'dimstartprice': 0, 'dimendprice': 100, 'dimrule': 5, 'dimthreshold': '9', 'dimcontroltype': '1'}]}}},"
                + " {'form': 'pmm_samegoodsrule', 'link': 'dimension', 'grid': 'dimensionentry', 'row': 1}");
        // The dialog gets the dimensions in use, with duplicates kept, and editing a 102 row
        // passes only 101. Returning one range for 102 updates row 0 and deletes the other 102
        // row, so row 1 is then the 101 row.
        has(out, "opened pmm_monitorrulesetting ADDNEW Modal params {\"dimIds\":[102,102]}", "closed pmm_monitorrulesetting\noperation setmonitor",
                "closed pmm_monitorrulesetting\nrow added dimensionentry[2]", "\"dimIds\":[101],\"status\":\"EDIT\"",
                "value muldimcontroltype[0] = 1\nvalue muldimthreshold[0] = 9\nrows deleted dimensionentry[1]", "\"monitordim\":101}");
    }

    @Test
    void aRuleViewedReadOnlyOpensTheMonitorDialogReadOnly() {
        // In VIEW status the dialog opens read-only, with its panel disabled and confirm hidden.
        has(run("{'data': {" + DATA + ", 'pmm_samegoodsrule': [{'id': 1, 'dimensionentry': [{'dimension': 102, 'muldimrule': 5}]}]},"
                + " 'open': {'form': 'pmm_samegoodsrule', 'status': 'VIEW', 'pk': 1}, 'steps': [{'link': 'dimension', 'grid': 'dimensionentry', 'row': 0}]}"),
                "\"status\":\"VIEW\"}", "enable false: flexpanelap\nvisible false: confirm");
    }

    @Test
    void changingTheDimensionOfALinkReplacesAllRowsOfTheOldOne() {
        String out = rule("'dimensionentry': [{'dimension': 102, 'muldimrule': 5}, {'dimension': 103, 'muldimrule': 6}, {'dimension': 102, 'muldimrule': 6}]",
                "{'link': 'dimension', 'grid': 'dimensionentry', 'row': 0}, {'close': {'returnData': {'monitordim': 101, 'pricerange': false,"
                + " 'entry': [{'dimrule': 6, 'dimcontroltype': '1'}]}}}");
        // Both dimension-102 rows are deleted, leaving 103 at index 0, so the single returned row
        // is added at index 1.
        has(out, "closed pmm_monitorrulesetting\nrows deleted dimensionentry[0, 2]\nrow added dimensionentry[1]");
    }
}
