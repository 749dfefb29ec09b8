/*
 * Tests the component configuration form through Scenario. config() opens either a new record or
 * stored config 7 over a shared fixture and runs the steps, and each test matches the resulting
 * log. The fixture holds org 100 and two admissions, of which only the platform 2 one has
 * openstatus 2 and standard 501. It also holds component groups tied to form metadata, a class
 * tree with one disabled class and one branch in another standard, and two stored configs ranked 3
 * and 4. The tests cover new-record defaults, subtree picking, save checks and row deletion.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

class PmmCompconfigEditNewTest {
    /**
     * DATA ends inside the still open pmm_compconfig array, so config() must append either nothing
     * or record 7, followed by the closing bracket.
     */
    private static final String DATA = "'bos_org': [{'id': 100}], 'mdr_goodsclassstandard': [{'id': 501}],"
            + " 'pmm_ecadmit': [{'id': 1, 'enable': '1', 'openstatus': '2', 'tenantid': 't', 'platform': '2', 'standard': 501},"
            + " {'id': 2, 'enable': '1', 'openstatus': '1', 'tenantid': 't', 'platform': '3'}],"
            + " 'bos_formmeta': [{'id': 41, 'number': 'pmm_logo'}, {'id': 43, 'number': 'pmm_floor'}, {'id': 44, 'number': 'pmm_banner'}],"
            + " 'pmm_compgroup': [{'id': 40, 'number': 'pmm_logo', 'name': '企业logo', 'compobject': 41}, {'id': 42, 'name': '楼层', 'compobject': 43},"
            + " {'id': 45, 'name': '横幅', 'compobject': 44}],"
            + " 'pmm_component': [{'id': 50, 'group': 40}, {'id': 51, 'group': 42}, {'id': 52, 'group': 42}, {'id': 53, 'group': 45}, {'id': 54, 'group': 45}],"
            + " 'mdr_goodsclass': [{'id': 1, 'number': '01', 'longnumber': '01', 'level': 1, 'enable': '1', 'standard': 501},"
            + " {'id': 2, 'number': '02', 'longnumber': '01.02', 'level': 2, 'parent': 1, 'enable': '1', 'standard': 501},"
            + " {'id': 5, 'number': '05', 'longnumber': '01.02.05', 'level': 3, 'parent': 2, 'enable': '1', 'standard': 501},"
            + " {'id': 6, 'number': '06', 'longnumber': '01.02.06', 'level': 3, 'parent': 2, 'enable': '0', 'standard': 501},"
            + " {'id': 3, 'number': '03', 'longnumber': '03', 'level': 1, 'enable': '1', 'standard': 777},"
            + " {'id': 32, 'number': '02', 'longnumber': '03.02', 'level': 2, 'parent': 3, 'enable': '1'},"
            + " {'id': 321, 'number': '01', 'longnumber': '03.02.01', 'level': 3, 'parent': 32, 'enable': '1'}],"
            + " 'pmm_compconfig': [{'id': 1, 'number': 'A', 'isnew': true, 'rank': 3}, {'id': 2, 'number': 'B', 'isnew': true, 'rank': 4}";

    /** Opens config 7 (its fields given as JSON members), or a new one when fields is null. */
    private static String config(String fields, String steps) {
        return run("{'context': {'org': 100, 'tenantId': 't'}, 'data': {" + DATA + (fields == null ? "" : ", {'id': 7, " + fields + "}") + "]},"
                + " 'open': {'form': 'pmm_compconfig', 'status': '" + (fields == null ? "ADDNEW'" : "EDIT', 'pk': 7") + "}, 'steps': [" + steps + "]}");
    }

    @Test
    void newConfigGetsTheOrgAndThePlatformsOfOpenAdmissions() {
        // Only platform 2 of the admission with openstatus 2 joins option 1 in the goodsclass
        // combo. A save without a component of the logo group is cancelled.
        has(config(null, "{'set': 'number', 'value': 'C'}, {'op': 'save'}"), "value org = bos_org#100\ncombo goodsclass: 1 自建商城, 2 京东\n",
                "error: 企业logo未添加，无法保存。", "operation save cancelled");
    }

    @Test
    void pickedCategoryBringsItsEnabledSubtreeAndAPlatformChangeClearsTheTree() {
        String out = config("'goodsclass': '2', 'categoryentry': [{}], 'entryentity': [{'component': 50}, {}]", "{'f7': 'category', 'row': 0, 'pick': [1]},"
                + " {'cellclick': 'component', 'grid': 'entryentity', 'row': 1}, {'f7': 'component', 'row': 1}, {'set': 'goodsclass', 'value': '1'}");
        // The picker lists classes 1, 2, 5 and 6, but picking 1 adds rows only for its enabled
        // descendants 2 and 5, each with sort 1; disabled 6 is left out. Row 1's component picker
        // omits component 50, which sits in row 0. Switching goodsclass clears categoryentry.
        has(out, "f7 category lists [1, 2, 5, 6]\nvalue category[0] = mdr_goodsclass#1\nrow added categoryentry[1]\nvalue category_id[1] = 2\n"
                + "value sort[1] = 1\nrow added categoryentry[2]\nvalue category_id[2] = 5\nvalue sort[2] = 1\n", "f7 component lists [51, 52, 53, 54]",
                "value goodsclass = 1\nentry cleared categoryentry");
        // A row 3 would exist only if disabled class 6 had been added.
        lacks(out, "category_id[3]");
    }

    @Test
    void saveNeedsTheLogoAndOneComponentPerTypeAndDropsBlankCategoryRows() {
        String out = config("'number': 'C', 'entryentity': [{'component': 50}, {'component': 53}, {'component': 54}], 'categoryentry': [{'category': 1},"
                + " {}, {'category': 3}]", "{'op': 'save'}");
        // Before the save is rejected, the category rows are locked and given sort values 1 and 2,
        // and blank row 1 is deleted. The save is rejected because components 53 and 54 share
        // group 45.
        has(out, "enable false row 0: category\nvalue sort[0] = 1\nenable false row 2: category\nvalue sort[2] = 2",
                "tip: [横幅]类型组件只能存在一个。", "rows deleted categoryentry[1]", "operation save cancelled");
        // Components 51 and 52 share group 42, yet this save succeeds. The operation-column click
        // on blank row 3 logs nothing, while the click on row 1 opens group 42's form pmm_floor.
        has(config("'number': 'C', 'isnew': true, 'entryentity': [{'component': 50}, {'component': 51}, {'component': 52}, {}]",
                "{'op': 'save'}, {'cellclick': 'operationcolumnap', 'grid': 'entryentity', 'row': 3},"
                + " {'cellclick': 'operationcolumnap', 'grid': 'entryentity', 'row': 1}"),
                "operation save on pmm_compconfig: success pks=[7]\nsaved pmm_compconfig#7\nopened pmm_floor EDIT Modal");
        // The saved rank is 3, while stored configs 1 and 2 hold ranks 3 and 4.
        assertEquals(3, Host.store.get("pmm_compconfig", 7L).getInt("rank"));
    }

    @Test
    void deletingACategoryRowTakesItsSubtreeAndInsertedCategoriesBringTheirParents() {
        String out = config("'categoryentry': [{'category': 1}, {'category': 2}, {'category': 5}, {'category': 3}]",
                "{'rowclick': 'categoryentry', 'row': 0}, {'op': 'delete_categoryentry'}, {'op': 'insertclass'}, {'pick': [321]}");
        // Deleting the clicked row 0 first removes its descendants 2 and 5 at rows 1 and 2, then
        // class 1 itself, which leaves class 3 at row 0. Inserting 321 adds its parent 32 ahead of
        // it, and both get sort 1.
        has(out, "rows deleted categoryentry[1, 2]\n", "rows deleted categoryentry[0]\n", "opened list mdr_goodsclass ADDNEW Modal",
                "closed mdr_goodsclass\nrow added categoryentry[1]\nvalue category_id[1] = 32\nvalue sort[1] = 1\nrow added categoryentry[2]\n"
                        + "value category_id[2] = 321\nvalue sort[2] = 1");
        // A delete over selected rows removes only rows 0 and 3, not the descendants at rows 1 and
        // 2. The remaining rows are locked again.
        out = config("'categoryentry': [{'category': 1}, {'category': 2}, {'category': 5}, {'category': 3}]",
                "{'selectrows': 'categoryentry', 'rows': [0, 3]}, {'op': 'delete_categoryentry'}");
        has(out, "rows deleted categoryentry[0, 3]\nenable false row 0: category\nenable false row 1: category\n");
        lacks(out, "rows deleted categoryentry[1");
    }
}
