/*
 * Exercises the unit-mapping dialog, opened with platformid for a new mapping or pkId for an
 * existing one. `dialog` signs in user 1 of org 100, plus any context extras, over one admission
 * for platform 2 and two mappings, then runs the steps. The tests cover prefill, locking of the
 * e-commerce unit, permission and required-field checks, uniqueness of a name per platform, the
 * stored values, and a save after the record was deleted from the list.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

class PmmUnitMappingEditTest {
    /**
     * Mapping 41 is on platform '5', which has no admission, so its duplicate error shows the raw
     * code 5 rather than a name.
     */
    private static final String DATA = "'pmm_ecadmit': [{'id': 20, 'platform': '2', 'name': 'JD'}], 'bd_measureunits': [{'id': 31}, {'id': 32}],"
            + "'pmm_unitmapping': [{'id': 40, 'platform': '2', 'ecunit': '箱', 'unit': 31, 'name': '箱'}, {'id': 41, 'platform': '5', 'ecunit': '个', 'unit': 31}]";

    private static String dialog(String context, String params, String steps) {
        return run("{'context': {'user': 1, 'org': 100, " + context + "}, 'data': {" + DATA + "},"
                + "'open': {'form': 'pmm_unitmappingedit', 'params': {" + params + "}}, 'steps': [" + steps + "]}");
    }

    /**
     * ADD allows saving a new mapping but, as the permission test shows, not changing mapping 40.
     */
    private static final String ADD = "'permissions': ['47156aff000000ac']";

    @Test
    void opensPrefilledFromThePlatformOrTheMapping() {
        has(dialog(ADD, "'platformid': 20", ""), "value platform = 2");
        // platformid 20 resolves to the admission's platform 2, while pkId 40 loads all three
        // fields from the mapping.
        has(dialog(ADD, "'pkId': 40", ""), "value platform = 2\nvalue ecunit = 箱\nvalue unit = bd_measureunits#31");
    }

    @Test
    void theEcUnitIsLockedOnlyWhenEditing() {
        has(dialog(ADD, "'pkId': 40", ""), "enable false: ecunit");
        lacks(dialog(ADD, "'platformid': 20", ""), "enable false: ecunit");
    }

    @Test
    void saveNeedsTheAddOrModifyPermission() {
        has(dialog("", "'platformid': 20", "{'item': 'btnok'}"), "error: 您没有“计量单位映射”的“新增”权限，请联系管理员。\noperation save cancelled");
        // A super user saves without the listed permission.
        has(dialog("'superUser': true", "'platformid': 20", "{'set': 'ecunit', 'value': '件'}, {'set': 'unit', 'value': 32}, {'item': 'btnok'}"),
                "saved pmm_unitmapping#1000001");
        has(dialog(ADD, "'pkId': 40", "{'item': 'btnok'}"), "error: 无“计量单位映射”的“修改”权限，请联系管理员。\noperation save cancelled");
    }

    @Test
    void saveNeedsBothUnits() {
        // A whitespace-only value counts as empty, and the e-commerce unit is checked before the
        // standard unit.
        has(dialog(ADD, "'platformid': 20", "{'set': 'ecunit', 'value': '  '}, {'item': 'btnok'}"), "error: 电商计量单位不能为空。");
        has(dialog(ADD, "'platformid': 20", "{'set': 'ecunit', 'value': '件'}, {'item': 'btnok'}"), "error: 标准计量单位不能为空。");
    }

    @Test
    void anEcUnitNameIsUniquePerPlatform() {
        has(dialog(ADD, "'platformid': 20", "{'set': 'ecunit', 'value': '箱'}, {'set': 'unit', 'value': 31}, {'item': 'btnok'}"),
                "error: 电商平台：JD，已存在名称为“箱”的计量单位，请录入其他名称。\noperation save cancelled");
        // Without params the platform is chosen in the form; both duplicates are refused and
        // nothing is saved.
        String picked = dialog(ADD, "", "{'set': 'platform', 'value': '2'}, {'set': 'ecunit', 'value': '箱'}, {'set': 'unit', 'value': 31}, {'item': 'btnok'},"
                + " {'set': 'platform', 'value': '5'}, {'set': 'ecunit', 'value': '个'}, {'item': 'btnok'}");
        has(picked, "error: 电商平台：JD，已存在名称为“箱”的计量单位", "error: 电商平台：5，已存在名称为“个”的计量单位");
        lacks(picked, "exception", "saved");
    }

    @Test
    void saveStoresTheMappingAndCloses() {
        String out = dialog(ADD, "'platformid': 20", "{'set': 'ecunit', 'value': '件'}, {'set': 'unit', 'value': 32}, {'item': 'btnok'}");
        has(out, "saved pmm_unitmapping#1000001\noperation save on pmm_unitmapping: success pks=[1000001]\nclosed pmm_unitmappingedit");
        DynamicObject saved = Host.store.get("pmm_unitmapping", 1000001L);
        // The saved name is copied from the e-commerce unit, and mappingresult, enable and status
        // are set to 1, 1 and C.
        assertEquals("件 件 32 2 1 1 C", String.join(" ", saved.getString("name"), saved.getString("ecunit"),
                String.valueOf(saved.getDynamicObject("unit").getPkValue()), saved.getString("platform"),
                saved.getString("mappingresult"), saved.getString("enable"), saved.getString("status")));
        // This other permission allows modifying mapping 40, which is saved under its own pk.
        has(dialog("'permissions': ['4715a0df000000ac']", "'pkId': 40", "{'set': 'unit', 'value': 32}, {'item': 'btnok'}"), "saved pmm_unitmapping#40\n");
        // The dialog opens from a list, the list deletes mapping 40, and the dialog's save must
        // then report the missing record and stay open.
        out = run("{'context': {'user': 1, 'org': 100, 'permissions': ['4715a0df000000ac']}, 'data': {" + DATA + "}, 'open': {'form': 'pmm_unitmappingedit',"
                + " 'params': {'pkId': 40}, 'parent': {'form': 'pmm_unitmapping', 'list': true, 'parent': 'bos_portal'}}, 'steps': [{'form': 'pmm_unitmapping',"
                + " 'select': [40]}, {'form': 'pmm_unitmapping', 'op': 'delete'}, {'form': 'pmm_unitmappingedit', 'item': 'btnok'}]}");
        has(out, "deleted pmm_unitmapping#40", "operation save (donothing)\nerror: 计量单位映射已不存在，请刷新后重试。");
        lacks(out, "closed pmm_unitmappingedit");
    }
}
