/*
 * Exercises the SPU form (pmm_spu), both standalone and embedded as the SKU page of goods 81. It
 * covers header defaults, layout, pickers, spec and SKU grid edits with their confirms, SKU
 * generation, deletes, submit and audit, and saving typed spec texts as master data. run builds
 * each scenario from the shared DATA, an open request, a step list and optional permission ids for
 * user 1 in org 100; spu and newSpu are shorthands for it. Outcomes are read from the trace with
 * has/lacks and from Host.store, which holds what the run saved.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Host;
import kd.scm.pmm.formplugin.Scenario;

/** The SPU bill (pmm_spu), on its own and as the SKU page embedded in goods P001 (pk 81), and its audit dialog. */
class PmmProdSpuEditTest {
    /**
     * SPU1 (90) binds Fabric = Cotton as its base spec and Color {Red, Blue} × Size {S} as sale
     * specs. Its SKU 931 has goods 81 and confirmstatus C, and SKU 932 has no goods and status B.
     * SPU2 (91) has Color {Red, Blue} × Size {S, L}, no text fields and no SKUs. SPU3 (92) has
     * origin 1 and SKUs 971 (goods 82, A, main), 972 (goods 83, A) and 973 (C). Goods 82 and 83
     * both carry Cotton, Blue and S.
     */
    private static final String DATA = """
            {
            "bos_org": [{"id": 100, "fispurchase": true}, {"id": 101, "fispurchase": false}],
            "mdr_goodsclass": [{"id": 10}],
            "bd_supplier": [{"id": 20}, {"id": 21}],
            "bd_malsupplier": [{"id": 20, "mallstatus": "B", "status": "C", "enable": "1"}, {"id": 21, "mallstatus": "A", "status": "C", "enable": "1"}],
            "bd_taxrate": [{"id": 70, "taxrate": 13}],
            "pmm_prodattributeclass": [{"id": 31, "name": "Color"}, {"id": 32, "name": "Size"}, {"id": 33, "name": "Fabric"}],
            "pmm_prodattributegroup": [{"id": 41, "name": "Appearance"}],
            "pmm_prodattribute": [
              {"id": 51, "name": "Color", "prodattributename": 31, "prodattributegroup": 41, "group": 10, "attributetype": "2", "status": "C", "enable": "1"},
              {"id": 52, "name": "Size", "prodattributename": 32, "group": 10, "attributetype": "2", "status": "C", "enable": "1"},
              {"id": 53, "name": "Fabric", "prodattributename": 33, "group": 10, "attributetype": "1", "status": "C", "enable": "1"}],
            "pmm_prodattributevalue": [
              {"id": 61, "name": "Red", "group": 31, "status": "C", "enable": "1"},
              {"id": 62, "name": "Blue", "group": 31, "status": "C", "enable": "1"},
              {"id": 63, "name": "S", "group": 32, "status": "C", "enable": "1"},
              {"id": 64, "name": "L", "group": 32, "status": "C", "enable": "1"},
              {"id": 65, "name": "Cotton", "group": 33, "status": "C", "enable": "1"},
              {"id": 66, "name": "Green", "group": 31, "status": "C", "enable": "1"}],
            "pmm_prodmanage": [
              {"id": 81, "number": "P001", "name": "Shirt Red S", "status": "A", "supplier": 20, "category": 10, "price": 100, "taxprice": 113, "taxrateid": 70, "thumbnail": "p.png", "spunumber": "SPU1", "mulmodel": true},
              {"id": 82, "number": "P002", "name": "Shirt Blue S", "status": "A", "supplier": 20, "category": 10, "price": 50, "taxprice": 56.5, "taxrateid": 70, "thumbnail": "b.png", "picture1": "b1.png", "prodattributeentry": [{"prodattributevalue": 65}, {"prodattributevalue": 62}, {"prodattributevalue": 63}]},
              {"id": 83, "number": "P003", "name": "Other", "status": "C", "supplier": 21, "category": 10, "prodattributeentry": [{"prodattributevalue": 65}, {"prodattributevalue": 62}, {"prodattributevalue": 63}]},
              {"id": 84, "number": "P004", "name": "Pen", "status": "A", "supplier": 20, "category": 10, "createorg": 100, "mulmodel": true}],
            "pmm_spu": [
              {"id": 90, "number": "SPU1", "name": "Shirt", "group": 10, "supplier": 20, "orgfield": 100, "status": "A", "origin": "2",
                "baseattributeentry": [{"id": 901, "prodattribute": 53, "prodattributetext": "Fabric", "prodattributevalue": 65, "prodattributevaluetext": "Cotton"}],
                "saleattributeentry": [{"id": 911, "saleprodattribute": 51, "saleatrvalueentry": [{"id": 921, "saleprodattributevalue": 61, "saleprodattrvaluetext": "Red"}, {"id": 922, "saleprodattributevalue": 62, "saleprodattrvaluetext": "Blue"}], "saleprodattributetext": "Color", "saleprodattrgrouptext": "Appearance"},
                  {"id": 912, "saleprodattribute": 52, "saleatrvalueentry": [{"id": 923, "saleprodattributevalue": 63, "saleprodattrvaluetext": "S"}], "saleprodattributetext": "Size"}],
                "spuskumapentry": [{"id": 931, "goods": 81, "skuname": "Shirt Red S", "skunumber": "P001", "confirmstatus": "C", "atrvaluename": "Red+S", "spumapids": "[{\\"key\\":51,\\"value\\":61},{\\"key\\":52,\\"value\\":63}]", "spuatrdetailentry": [{"saleprodattributeid": 51, "saleprodattributevalueid": 61}, {"saleprodattributeid": 52, "saleprodattributevalueid": 63}]},
                  {"id": 932, "confirmstatus": "B", "atrvaluename": "Blue+S", "spumapids": "[{\\"key\\":51,\\"value\\":62},{\\"key\\":52,\\"value\\":63}]", "spuatrdetailentry": [{"saleprodattributeid": 51, "saleprodattributevalueid": 62}, {"saleprodattributeid": 52, "saleprodattributevalueid": 63}]}]},
              {"id": 91, "number": "SPU2", "name": "Tee", "group": 10, "supplier": 20, "orgfield": 100, "status": "A", "origin": "2",
                "baseattributeentry": [{"id": 941, "prodattribute": 53, "prodattributevalue": 65}],
                "saleattributeentry": [{"id": 951, "saleprodattribute": 51, "saleatrvalueentry": [{"id": 961, "saleprodattributevalue": 61}, {"id": 962, "saleprodattributevalue": 62}]},
                  {"id": 952, "saleprodattribute": 52, "saleatrvalueentry": [{"id": 963, "saleprodattributevalue": 63}, {"id": 964, "saleprodattributevalue": 64}]}]},
              {"id": 92, "number": "SPU3", "name": "Cap", "group": 10, "supplier": 20, "orgfield": 100, "status": "A", "origin": "1", "enable": "1",
                "spuskumapentry": [{"id": 971, "goods": 82, "confirmstatus": "A", "spumainprod": true},
                  {"id": 972, "goods": 83, "confirmstatus": "A"},
                  {"id": 973, "confirmstatus": "C"}]}],
            "pmm_ecadmit": [{"id": 1, "platform": "1", "openstatus": "2"}],
            "bos_user": [{"id": 1}]}""";
    /** Goods P001 (pk 81) with the SPU SPU1 (pk 90) embedded. */
    private static final String EMBEDDED = "{'form': 'pmm_prodmanage', 'pk': 81}";

    /**
     * Permission ids are quoted and joined into a list, or [] when none are given: ids a and b
     * become ['a', 'b'].
     */
    private static String run(String open, String steps, String... permissions) {
        return Scenario.run("{'context': {'user': 1, 'org': 100, 'permissions': " + (permissions.length == 0 ? "[]" : "['" + String.join("', '", permissions) + "']")
                + "}, 'data': " + DATA + ", 'open': " + open + ", 'steps': [" + steps + "]}");
    }

    private static String spu(long pk, String steps) {
        return run("{'form': 'pmm_spu', 'pk': " + pk + "}", steps);
    }

    /**
     * The category is set first because spec rows need one. Further steps are appended after a
     * comma only when there are any, so an empty step string still leaves a valid list.
     */
    private static String newSpu(String steps) {
        return run("{'form': 'pmm_spu'}", "{'set': 'group', 'value': 10}" + (steps.isEmpty() ? "" : ", " + steps));
    }

    @Test
    void newSpuTakesThePurchaseOrgOrTheParentGoodsHeader() {
        // Org 101 is not a purchase org (fispurchase false), so from [101, 100] the header takes
        // 100, and a list of only 101 sets nothing.
        has(run("{'form': 'pmm_spu', 'params': {'orgs': '[101, 100]'}}", ""), "value orgfield = bos_org#100");
        lacks(run("{'form': 'pmm_spu', 'params': {'orgs': '[101]'}}", ""), "value orgfield");
        // Goods 84 has no SPU number, so the embedded page opens a new SPU seeded from the goods
        // header: name, category, supplier and create org.
        has(run("{'form': 'pmm_prodmanage', 'pk': 84}", ""), "opened pmm_spu ADDNEW InContainer params {\"goodsspu\":\"pmm_prodmanage\"}\n"
                + "value name = Pen\nvalue group = mdr_goodsclass#10\nvalue supplier = bd_supplier#20\nvalue orgfield = bos_org#100");
    }

    @Test
    void layoutFollowsStatusOriginAndMode() {
        // With SPU 90 at status B, saving and refreshing locks SKU row 1 (confirmstatus B) and
        // leaves row 0 (C) unlocked.
        String out = spu(90, "{'set': 'status', 'value': 'B'}, {'op': 'save'}, {'op': 'refresh'}");
        has(out, "row lock true spuskumapentry[1]\nrow lock false spuskumapentry[0]\nvisible true: void\nvisible false: bar_delete");
        // SPU 92 has origin 1: its editing buttons are hidden and the audit result column is
        // mandatory.
        has(spu(92, ""), "visible false: bar_save,bar_submit,bar_disable,bar_delete,void", "mustinput entryresult: true");
        // a new SPU is saved, enabled and made here: its save bar shows, its audit bar does not
        has(newSpu(""), "visible true: bar_save\nvisible false: void\nvisible false: bar_audit");
        // Embedded, the SKU grid hides its goods, status, result and note columns, row 0's SKU
        // number is fixed, both spec grids are locked and a thumbnail is required.
        has(run(EMBEDDED, ""), "visible false: goodsname,confirmstatus,entryresult,note,goods", "enable false row 0: skunumber",
                "row lock true baseattributeentry[0]", "row lock true saleattributeentry[0, 1]", "mustinput thumbnail: true");
    }

    @Test
    void loadingShowsTheBoundSpecNames() {
        // SPU 91 stores only ids. Loading fills each text column from the bound records, including
        // the group name Appearance that spec 51 takes from group 41.
        has(spu(91, ""), "value prodattributetext[0] = Fabric\nvalue prodattributevaluetext[0] = Cotton\n"
                + "value saleprodattributetext[0] = Color\nvalue saleprodattrgrouptext[0] = Appearance\nvalue saleprodattrvaluetext[0] = Red");
    }

    @Test
    void pricesFollowEachOtherOnASkuRow() {
        // Without a rate the net price copies the tax price (113 → 113). Rate 70 is 13%, so 113 /
        // 1.13 = 100, and a net price of 200 gives 200 × 1.13 = 226.
        has(spu(90, "{'set': 'taxprice', 'value': 113, 'row': 1}, {'set': 'taxrateid', 'value': 70, 'row': 1},"
                + "{'set': 'price', 'value': 200, 'row': 1}"),
                "value taxprice[1] = 113\nvalue price[1] = 113\nvalue taxrateid[1] = bd_taxrate#70\nvalue price[1] = 100\n"
                + "value price[1] = 200\nvalue taxprice[1] = 226");
        // a rate picked on a row without prices changes nothing, and the next price edit still counts
        has(spu(90, "{'set': 'taxrateid', 'value': 70, 'row': 1}, {'set': 'taxprice', 'value': 113, 'row': 1}"),
                "value taxprice[1] = 113\nvalue price[1] = 100");
    }

    @Test
    void choosingGoodsFillsTheRowAndClearingFreesTheGoods() {
        // Goods 82 on row 1 copies its name, number and pictures and sets confirmstatus C.
        // Clearing row 0's goods 81 blanks the row and saves goods 81 with an empty SPU number.
        String out = spu(90, "{'set': 'goods', 'value': 82, 'row': 1}, {'set': 'goods', 'value': null, 'row': 0}");
        has(out, "value skuname[1] = Shirt Blue S\nvalue skunumber[1] = P002", "value thumbnail[1] = b.png\nvalue picture1[1] = b1.png\n"
                + "value confirmstatus[1] = C", "value goods[0] = null\nvalue skuname[0] = \nvalue skunumber[0] = \nsaved pmm_prodmanage#81");
        assertEquals("", Host.store.get("pmm_prodmanage", 81).getString("spunumber"));
    }

    @Test
    void pickersListOnlyWhatFitsTheSpu() {
        // Each picker narrows to what fits the SPU. Goods lists only 82 of goods 81–84, and
        // supplier lists only 20. Each spec grid offers the specs not already in that grid: 53
        // sits in the base grid, 51 and 52 in the sale grid. For the Size row only value 64 (L) is
        // offered, since S is already present.
        String out = spu(90, "{'f7': 'goods', 'row': 1}, {'f7': 'supplier'}, {'f7': 'prodattribute', 'row': 0},"
                + "{'f7': 'saleprodattribute', 'row': 0}, {'rowclick': 'saleattributeentry', 'row': 1}, {'f7': 'saleprodattributevalue', 'row': 0}");
        has(out, "f7 goods lists [82]", "f7 supplier lists [20]", "f7 prodattribute lists [51, 52]", "f7 saleprodattribute lists [53]",
                "f7 saleprodattributevalue lists [64]");
        // With the given permission id, the org picker lists only purchase org 100.
        has(run("{'form': 'pmm_spu', 'pk': 90}", "{'f7': 'orgfield'}", "47150e89000000ac"), "f7 orgfield lists [100]");
        // A new base row without a spec name cannot open the value picker.
        has(newSpu("{'op': 'newentry_base'}, {'f7': 'prodattributevalue', 'row': 0}"),
                "message: 请先填写“规格名称”，再填写“规格值”。\nf7 prodattributevalue cancelled");
    }

    @Test
    void tickingPlatformMainPushLeavesOneRowAndUntickingMarksAll() {
        // Ticking row 1 moves the main flag there, and unticking falls back to row 0 as main.
        has(spu(90, "{'set': 'displaymainprod', 'value': true, 'row': 1}, {'set': 'displaymainprod', 'value': false, 'row': 1}"),
                "value displaymainprod[1] = true\nvalue spumainprod[1] = true\nvalue displaymainprod[1] = false\nvalue spumainprod[0] = true");
    }

    @Test
    void changingTheSupplierAsksThenClearsTheSkusOrRestores() {
        // No restores supplier 20. Yes clears the SKU grid and saves goods 81 with mulmodel false.
        String out = spu(90, "{'set': 'supplier', 'value': 21}, {'answer': 'No'}, {'set': 'supplier', 'value': 21}, {'answer': 'Yes'}");
        has(out, "confirm: 切换后将自动清空关联的SKU，是否继续？ [YesNo supplier]\nanswer No\nvalue supplier = bd_supplier#20",
                "answer Yes\nentry cleared spuskumapentry\nsaved pmm_prodmanage#81");
        assertEquals(false, Host.store.get("pmm_prodmanage", 81).getBoolean("mulmodel"));
    }

    @Test
    void specPickerFillsNamesIntoRowsAndNeedsANameBeforeValues() {
        // Clicking the text cell opens the spec list, and picking two specs fills row 0 and adds
        // row 1. Only Color has a group, so only row 0 gets group text.
        String out = newSpu("{'op': 'newentry_saleatr'}, {'click': 'saleprodattributetext'}, {'pick': [51, 52]}");
        has(out, "list pmm_prodattribute: 2 rows", "row added saleattributeentry[1]\nvalue saleprodattributetext[0] = Color\n"
                + "value saleprodattribute[0] = pmm_prodattribute#51\nvalue saleprodattrgrouptext[0] = Appearance\n"
                + "value saleprodattributetext[1] = Size\nvalue saleprodattribute[1] = pmm_prodattribute#52");
        has(newSpu("{'op': 'newentry_base'}, {'click': 'prodattributevaluetext'}"), "message: 请先填写“规格名称”，再填写“规格值”。");
    }

    @Test
    void baseSpecNameResolvesAndMayNotRepeat() {
        // Typing Fabric binds spec 53. The same name on row 1 raises the duplicate error, and the
        // text is blanked.
        String out = newSpu("{'op': 'newentry_base'}, {'set': 'prodattributetext', 'value': 'Fabric', 'row': 0}, {'op': 'newentry_base'},"
                + "{'set': 'prodattributetext', 'value': 'Fabric', 'row': 1}");
        has(out, "value prodattribute[0] = pmm_prodattribute#53", "value prodattributetext[1] = Fabric\n"
                + "error: “基本规格”第1行：存在重复的规格名称，请修改。\nvalue prodattributetext[1] = ");
    }

    @Test
    void baseSpecValueNeedsANameAndResolvesUnderIt() {
        // A value typed before its name is refused and blanked. After Fabric is entered, Cotton
        // resolves to value 65, the value under Fabric's class 33.
        String out = newSpu("{'op': 'newentry_base'}, {'set': 'prodattributevaluetext', 'value': 'Cotton', 'row': 0},"
                + "{'set': 'prodattributetext', 'value': 'Fabric', 'row': 0}, {'set': 'prodattributevaluetext', 'value': 'Cotton', 'row': 0}");
        has(out, "message: 请先填写“规格名称”，再填写“规格值”。\nvalue prodattributevaluetext[0] = ",
                "value prodattributevaluetext[0] = Cotton\nvalue prodattributevalue[0] = pmm_prodattributevalue#65");
        // On SPU 90, which has SKUs, the missing-name check comes first, so no SKU-clearing
        // confirm is shown.
        String withSkus = spu(90, "{'op': 'newentry_base'}, {'set': 'prodattributevaluetext', 'value': 'X', 'row': 1}");
        has(withSkus, "message: 请先填写“规格名称”，再填写“规格值”。\nvalue prodattributevaluetext[1] = ");
        lacks(withSkus, "confirm:");
    }

    @Test
    void groupTextMustStayWithTheBoundSpec() {
        // Color is bound to group Appearance through spec 51, so a different group text is refused
        // and restored.
        has(spu(90, "{'set': 'saleprodattrgrouptext', 'value': 'Size', 'row': 0}"),
                "error: 规格名称“Color”已存在关联的规格分组“Appearance”。\nvalue saleprodattrgrouptext[0] = Appearance");
    }

    @Test
    void renamingASaleSpecClearsItsSkusOrIsRefusedAsDuplicate() {
        // Renaming the Size row asks first. Yes clears the SKU grid and that row's values.
        has(spu(90, "{'rowclick': 'saleattributeentry', 'row': 1}, {'set': 'saleprodattributetext', 'value': 'Length', 'row': 1},"
                + "{'answer': 'Yes'}"), "confirm: 修改销售规格的规格内容，将清空关联的SKU分录，确定删除吗？ [YesNo saleprodattributetext]\n"
                + "answer Yes\nentry cleared spuskumapentry\nentry cleared saleatrvalueentry");
        // Fabric is already a base spec name, so it counts as a duplicate across grids and Size is
        // restored.
        has(spu(90, "{'set': 'saleprodattributetext', 'value': 'Fabric', 'row': 1}"),
                "error: “基本规格”第1行：存在重复的规格名称，请修改。\nvalue saleprodattributetext[1] = Size");
    }

    @Test
    void editingAUsedSaleValueUpdatesTheSkusOrIsRefused() {
        // %1$d fills the value row in three places and %2$s is the new text, so one template
        // serves every row and value.
        String select = "{'rowclick': 'saleattributeentry', 'row': 0}, {'rowclick': 'saleatrvalueentry', 'row': %1$d},"
                + "{'selectrows': 'saleatrvalueentry', 'rows': [%1$d]}, {'set': 'saleprodattrvaluetext', 'value': '%2$s', 'row': %1$d}";
        // Embedded, Red (value row 0) becomes Green, the stored value 66. After Yes, SKU row 0's
        // id map changes 51:61 to 51:66, and its value name and SKU name switch from Red to Green.
        has(run(EMBEDDED, String.format(select, 0, "Green") + ", {'answer': 'Yes'}"),
                "answer Yes\nvalue spumapids[0] = [{\"key\":51,\"value\":66},{\"key\":52,\"value\":63}]\nvalue atrvaluename[0] = Green+S\n"
                + "value skuname[0] = Shirt Green S\nvalue saleprodattributevalueid_id[0] = 66\n"
                + "value saleprodattributevalue[0] = pmm_prodattributevalue#66");
        // Greeen matches no stored value, so the edit is refused and Red restored.
        has(run(EMBEDDED, String.format(select, 0, "Greeen")), "error: 当前规格值已被SKU引用，无法修改。\nvalue saleprodattrvaluetext[0] = Red");
        // Standalone, editing Blue, the value of SKU row 1, is refused with a tip.
        has(spu(90, String.format(select, 1, "Green")),
                "tip: 规格值“[Blue]”已被引用，无法修改。\nvalue saleprodattrvaluetext[1] = Blue");
    }

    @Test
    void specRowsNeedACategory() {
        // Before a category is set, adding a base row is cancelled; after category 10 it succeeds.
        has(run("{'form': 'pmm_spu'}", "{'op': 'newentry_base'}, {'set': 'group', 'value': 10}, {'op': 'newentry_base'}"),
                "error: 商品分类不能为空。\noperation newentry_base cancelled", "value group = mdr_goodsclass#10\nrow added baseattributeentry[0]");
    }

    @Test
    void addingSpecsWithSkusAsksAndClearsTheSkus() {
        // Adding a sale spec while SKUs exist asks. Yes clears them and appends row 2 after Color
        // and Size.
        has(spu(90, "{'item': 'newentry_saleatr'}, {'answer': 'Yes'}"),
                "confirm: 新增销售规格将清空关联的SKU分录，确定新增吗？ [YesNo newentry_saleatr]\nanswer Yes\n"
                + "entry cleared spuskumapentry\nrow added saleattributeentry[2]");
        // The grid-level add on a selected base row is cancelled first and goes on after Yes. With
        // no selection only a tip appears.
        has(spu(90, "{'selectrows': 'baseattributeentry', 'rows': [0]}, {'item': 'newentry'}, {'answer': 'Yes'}"),
                "item newentry cancelled\nanswer Yes\nentry cleared spuskumapentry\nrow added baseattributeentry[1]");
        has(spu(90, "{'item': 'newentry'}"), "tip: 请选择要执行的数据。");
    }

    @Test
    void deletingSaleSpecsAsksOrIsRefusedWhenSkusUseThem() {
        // The first delete has no selection and only tips. After Size is selected, Yes deletes it
        // and clears the SKU grid.
        has(spu(90, "{'item': 'deleteentry_saleatr'}, {'selectrows': 'saleattributeentry', 'rows': [1]}, {'item': 'deleteentry_saleatr'},"
                + "{'answer': 'Yes'}"), "tip: 请选择要执行的数据。\nconfirm: 删规格值删除后，关联的SKU分录也会清空，确定删除吗？",
                "answer Yes\nrows deleted saleattributeentry[1]\nentry cleared spuskumapentry");
        // Embedded, the SKU of goods 81 uses Size, so deleting row 2 is cancelled.
        has(run(EMBEDDED, "{'selectrows': 'saleattributeentry', 'rows': [1]}, {'op': 'deleteentry_saleno'}"),
                "error: “销售规格”第2行：已存在关联SKU，无法删除。\noperation deleteentry_saleno cancelled");
    }

    @Test
    void deletingSaleValuesRemovesTheirSkusUnlessConfirmed() {
        String select = "{'rowclick': 'saleattributeentry', 'row': 0}, {'selectrows': 'saleatrvalueentry', 'rows': [%d]},"
                + "{'item': 'deleteentry_saleval'}";
        // Red is used by SKU row 0. After Yes that SKU row is deleted first, then the value row.
        has(spu(90, String.format(select, 0) + ", {'answer': 'Yes'}"), "confirm: 规格值删除后，关联的SKU分录也会清空，确定删除吗？",
                "answer Yes\nrows deleted spuskumapentry[0]\nrows deleted saleatrvalueentry[0]");
        // Deleting Blue is refused with a tip and the item is cancelled.
        has(spu(90, String.format(select, 1)), "tip: 规格值“[Blue]”已被引用，无法删除。\nitem deleteentry_saleval cancelled");
    }

    @Test
    void embeddedBaseRowsUsedBySkusCannotBeDeleted() {
        has(run(EMBEDDED, "{'selectrows': 'baseattributeentry', 'rows': [0]}, {'op': 'deleteentry_base'}"),
                "error: “基本规格”第1行：已存在关联SKU，不允许删除。\noperation deleteentry_base cancelled");
    }

    @Test
    void skuMapIsTheProductOfTheSaleValues() {
        // Color {Red, Blue} × Size {S, L} gives 2 × 2 = 4 rows in Color-major order: Red+S, Red+L,
        // Blue+S, Blue+L. Each row's spumapids pairs spec id with value id, and its result is 1.
        // The second run finds every combination present and is cancelled.
        String out = spu(91, "{'op': 'skumapinit'}, {'op': 'skumapinit'}");
        has(out, "value atrvaluename[0] = Red+S\nvalue spumapids[0] = [{\"key\":51,\"value\":61},{\"key\":52,\"value\":63}]\n"
                + "value entryresult[0] = 1", "value atrvaluename[1] = Red+L", "value atrvaluename[2] = Blue+S", "value atrvaluename[3] = Blue+L",
                "error: 没有可以生成的规格值组合。\noperation skumapinit cancelled");
        // With both Color values deleted, generation stops at the spec that has no values.
        has(spu(91, "{'rowclick': 'saleattributeentry', 'row': 0}, {'selectrows': 'saleatrvalueentry', 'rows': [0, 1]},"
                + "{'item': 'deleteentry_saleval'}, {'op': 'skumapinit'}"), "tip: Color：请先添加规格值。\noperation skumapinit cancelled");
    }

    @Test
    void embeddedSkuMapNeedsTheParentsBasicsAndTakesItsPrices() {
        // Embedded, adding L to Size and generating is refused until the parent goods has a create
        // org; steps with 'form' address the parent or the SPU page. The two new rows follow Red+S
        // and Blue+S, join the SPU name with their values (Shirt Red L) and take the parent's
        // prices 113 and 100.
        has(run(EMBEDDED, "{'rowclick': 'saleattributeentry', 'row': 1}, {'op': 'newentry_atrval'}, {'set': 'saleprodattrvaluetext', 'value': 'L', 'row': 1},"
                + "{'op': 'skumapinit'}, {'form': 'pmm_prodmanage', 'set': 'createorg', 'value': 100}, {'form': 'pmm_spu', 'op': 'skumapinit'}"),
                "tip: 请录入基本信息：创建组织。\noperation skumapinit cancelled", "value skuname[2] = Shirt Red L\nvalue taxprice[2] = 113",
                "value price[2] = 100", "value skuname[3] = Shirt Blue L");
    }

    @Test
    void deletingSkuRowsSparesConfirmedOnesAndUnlinksTheParentGoods() {
        // Row 1 (status B) is refused, while the next delete of row 0 (status C) goes through.
        has(spu(90, "{'selectrows': 'spuskumapentry', 'rows': [1]}, {'op': 'deleteentry_map'}, {'selectrows': 'spuskumapentry', 'rows': [0]},"
                + "{'op': 'deleteentry_map'}"), "tip: 待确认或已确认的行，不允许删除。\noperation deleteentry_map cancelled\n"
                + "rows deleted spuskumapentry[0]");
        // Embedded, row 0 is goods 81 itself, so deleting asks. Yes unlinks and saves 81, then
        // deletes both rows and saves the SPU.
        has(run(EMBEDDED, "{'selectrows': 'spuskumapentry', 'rows': [0, 1]}, {'op': 'deleteentry_map'}, {'answer': 'Yes'}"),
                "confirm: 删除商品，将取消当前商品的SPU关系，是否继续？ [OKCancel deletecurgoods]", "saved pmm_prodmanage#81",
                "rows deleted spuskumapentry[0, 1]\nsaved pmm_spu#90");
        assertEquals("", Host.store.get("pmm_prodmanage", 81).getString("spunumber"));
    }

    @Test
    void newSkuOpensGoodsWithTheRowsSpecs() {
        // atrMap pairs each spec id with the row's value id: the sale specs of Blue+S (51 → 62, 52
        // → 63) plus base spec 53 → 65. The SPU number, supplier, category and org are passed next
        // to it.
        has(spu(90, "{'selectrows': 'spuskumapentry', 'rows': [1]}, {'op': 'newsku'}"), "opened pmm_prodmanage ADDNEW MainNewTabPage params "
                + "{\"atrMap\":\"{\\\"51\\\":\\\"62\\\",\\\"52\\\":\\\"63\\\",\\\"53\\\":\\\"65\\\"}\",\"number\":\"SPU1\",\"supplierId\":\"20\","
                + "\"categoryId\":\"10\",\"orgId\":\"100\"} caption 新增商品");
        // A new SPU without base specs, and SPU 90 with no SKU row selected, are each refused with
        // a tip.
        has(newSpu("{'op': 'newsku'}"), "tip: 请先填写“基本规格”。");
        has(spu(90, "{'op': 'newsku'}"), "tip: 请选择要执行的数据。");
    }

    @Test
    void skuNumberLinkOpensItsGoods() {
        // Row 1 has no goods and opens nothing, while row 0 opens goods 81.
        String out = spu(90, "{'link': 'skunumber', 'grid': 'spuskumapentry', 'row': 1}, {'link': 'skunumber', 'grid': 'spuskumapentry', 'row': 0}");
        has(out, "opened pmm_prodmanage VIEW MainNewTabPage params {\"source\":\"spulink\"}");
        // Splitting on the marker gives one piece more than its occurrences, so 2 − 1 = 1 opening.
        assertEquals(1, out.split("opened pmm_prodmanage").length - 1);
    }

    @Test
    void switchingSkuRowsSwapsTheParentDescriptions() {
        // The parent's packing list is kept per SKU row: A goes to row 0, row 1 shows empty, and
        // going back to row 0 shows A again.
        has(run(EMBEDDED, "{'form': 'pmm_prodmanage', 'set': 'packinglist', 'value': 'A'}, {'rowclick': 'spuskumapentry', 'row': 1},"
                + "{'rowclick': 'spuskumapentry', 'row': 0}"), "value packinglist[0] = A", "value packinglist = \n", "value packinglist = A\n");
        // saving reselects the parent's own row: its goods (status A) opens the parent's panels again
        String out = run(EMBEDDED, "{'set': 'goods', 'value': 83, 'row': 1}, {'rowclick': 'spuskumapentry', 'row': 1}, {'op': 'save'}");
        // Clicking row 1, now goods 83 with status C, disables the parent panels.
        has(out, "enable false: flexpanelap,pl_bizinfo");
        // Only the trace after the last SPU save is checked; there the reselected row 0 (goods 81,
        // status A) enables the panels again.
        has(out.substring(out.lastIndexOf("saved pmm_spu#90")), "enable true: flexpanelap,pl_bizinfo");
    }

    @Test
    void uploadedPicturesFillTheSkuRows() {
        // The upload dialog returns increase. The URLs fill row 0's picture slots in order, and
        // row 0's thumbnail and pictures are copied to row 1.
        has(spu(90, "{'set': 'thumbnail', 'value': 't.png', 'row': 0}, {'upload': 'sputoolbarap', 'urls': ['u0', 'u1']},"
                + "{'close': {'returnData': 'increase'}}"), "opened pbd_picuploadcmf ADDNEW Modal params {\"param\":\"batchimportpics\",\"hiddenLabel\":\"increase\"}",
                "value picture1[0] = u0\nvalue picture2[0] = u1\nvalue thumbnail[1] = t.png\nvalue picture1[1] = u0\nvalue picture2[1] = u1");
        // SPU 91 has no SKU rows, so the upload is refused.
        has(spu(91, "{'upload': 'sputoolbarap', 'urls': ['u0']}"), "message: 批导图片前，请先维护SKU分录数据。");
    }

    @Test
    void submitAndUnsubmitGoThroughTheValidator() {
        // Of rows 0 and 1, row 1 (status B) fails as already submitted, giving 1 success and 1
        // failure. Unsubmitting row 0 then succeeds.
        has(spu(90, "{'selectrows': 'spuskumapentry', 'rows': [0, 1]}, {'op': 'submit'}, {'selectrows': 'spuskumapentry', 'rows': [0]},"
                + "{'op': 'unsubmit'}"), "message: 提交成功1条，失败1条。 | 第2行：已提交或已审核，不能重复提交。\nsaved pmm_spu#90\n"
                + "operation submit cancelled", "success: 撤销提交成功。");
        // After submit and unsubmit, row 0 is back at C in the store.
        assertEquals("C", Host.store.get("pmm_spu", 90).getDynamicObjectCollection("spuskumapentry").get(0).getString("confirmstatus"));
    }

    @Test
    void auditWritesResultsAndTheSpuNumberToApprovedGoods() {
        // Row 1 gets result 0 before rows 0 and 1 are confirmed. Goods 82 of row 0 receives SPU3
        // as its number, and row 1 ends at status D.
        has(spu(92, "{'set': 'entryresult', 'value': '0', 'row': 1}, {'selectrows': 'spuskumapentry', 'rows': [0, 1]}, {'op': 'confirm'}"),
                "saved pmm_spu#92\nsaved pmm_prodmanage#82", "success: 审批成功。");
        assertEquals("SPU3", Host.store.get("pmm_prodmanage", 82).getString("spunumber"));
        assertEquals("D", Host.store.get("pmm_spu", 92).getDynamicObjectCollection("spuskumapentry").get(1).getString("confirmstatus"));
        // Confirming without a selected SKU row is refused.
        has(spu(92, "{'op': 'confirm'}"), "tip: 请先勾选关联SKU分录。");
    }

    @Test
    void auditDialogRecordsTheResultWhenPermitted() {
        String steps = "{'selectrows': 'spuskumapentry', 'rows': [0, 2]}, {'op': 'confirm'}, {'answer': 'Yes'}, {'set': 'result', 'value': 'A'},"
                + "{'set': 'note', 'value': 'ok'}, {'click': 'btnok'}";
        // Of rows 0 and 2, only row 0 (971) is at A, so the confirm warns and the dialog gets
        // entry 971 alone, with user 1 as auditor.
        has(run("{'form': 'pmm_spu', 'pk': 92}", steps, "47162f66000000ac"), "confirm: 仅待确认的分录可以审核，请确认是否继续？ [OKCancel auditCfm]",
                "opened pmm_spuauditcfm ADDNEW Modal params {\"entryIds\":\"971\",\"ids\":\"92\"}\nvalue auditor = bos_user#1",
                "saved pmm_spu#92\nsaved pmm_prodmanage#82\nclosed pmm_spuauditcfm");
        // Result A writes the note, gives goods 82 the SPU number and keeps it as main goods.
        assertEquals("SPU3", Host.store.get("pmm_prodmanage", 82).getString("spunumber"));
        assertEquals("ok", Host.store.get("pmm_spu", 92).getDynamicObjectCollection("spuskumapentry").get(0).getString("note"));
        assertEquals(true, Host.store.get("pmm_prodmanage", 82).getBoolean("spumainprod"));
        // Result B leaves the row at D with result 0, checked as one joined string, and clears
        // goods 82's SPU number.
        run("{'form': 'pmm_spu', 'pk': 92}", steps.replace("'value': 'A'", "'value': 'B'"), "47162f66000000ac");
        assertEquals("D0", Host.store.get("pmm_spu", 92).getDynamicObjectCollection("spuskumapentry").get(0).getString("confirmstatus")
                + Host.store.get("pmm_spu", 92).getDynamicObjectCollection("spuskumapentry").get(0).getString("entryresult"));
        assertEquals("", Host.store.get("pmm_prodmanage", 82).getString("spunumber"));
        // Without the permission id the audit is refused.
        has(run("{'form': 'pmm_spu', 'pk': 92}", steps), "error: 无“商品SPU”的“审核”权限，请联系管理员。");
    }

    @Test
    void savingTurnsTypedSpecTextsIntoMasterData() {
        String out = newSpu("{'op': 'newentry_base'}, {'set': 'prodattributetext', 'value': 'Wool', 'row': 0},"
                + "{'set': 'prodattributegrouptext', 'value': 'Material', 'row': 0}, {'set': 'prodattributevaluetext', 'value': 'Fine', 'row': 0},"
                + "{'op': 'save'}");
        // The typed texts create a group, a spec class, and audited spec and value records, and
        // the row is bound to the new ids.
        has(out, "saved pmm_prodattributegroup#", "saved pmm_prodattributeclass#", "operation audit on pmm_prodattribute: success",
                "operation audit on pmm_prodattributevalue: success", "value prodattribute[0] = pmm_prodattribute#",
                "value prodattributevalue[0] = pmm_prodattributevalue#");
        // Index 6 follows the six values of DATA, so it is the value just saved.
        assertEquals("Fine", Host.store.all("pmm_prodattributevalue").get(6).getString("name"));
        // a new base spec named like an existing spec class (Color) with a known value takes that class, so its values stay pickable
        has(newSpu("{'op': 'newentry_base'}, {'set': 'prodattributetext', 'value': 'Color', 'row': 0}, {'set': 'prodattributevaluetext', 'value': 'Red',"
                + "'row': 0}, {'op': 'save'}, {'f7': 'prodattributevalue', 'row': 0}"), "f7 prodattributevalue lists [61, 62, 66]");
        // one value text under two new specs, and a spec renamed away from its bound value: each row gets its own spec's value
        newSpu("{'op': 'newentry_base'}, {'set': 'prodattributetext', 'value': 'Wool', 'row': 0}, {'set': 'prodattributevaluetext', 'value': 'Fine', 'row': 0},"
                + "{'op': 'newentry_base'}, {'set': 'prodattributetext', 'value': 'Silk', 'row': 1}, {'set': 'prodattributevaluetext', 'value': 'Fine', 'row': 1},"
                + "{'op': 'newentry_base'}, {'set': 'prodattributetext', 'value': 'Color', 'row': 2}, {'set': 'prodattributevaluetext', 'value': 'Red', 'row': 2},"
                + "{'set': 'prodattributetext', 'value': 'Hue', 'row': 2}, {'op': 'save'}");
        // Index 3 follows the three SPUs of DATA, so it is the SPU just saved.
        DynamicObjectCollection rows = Host.store.all("pmm_spu").get(3).getDynamicObjectCollection("baseattributeentry");
        // Each row's value belongs to its own row's spec class: Fine once under Wool and once
        // under Silk, and Red under the renamed Hue, not under Color.
        assertEquals("Wool Silk Hue", rows.get(0).getString("prodattributevalue.group.name") + " " + rows.get(1).getString("prodattributevalue.group.name")
                + " " + rows.get(2).getString("prodattributevalue.group.name"));
    }
}
