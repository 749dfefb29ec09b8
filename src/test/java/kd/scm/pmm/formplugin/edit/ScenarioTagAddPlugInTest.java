/*
 * Drives the pmm_scenariotagadd dialog through scripted runs and checks the transcript text each
 * run returns. Every run seeds one pmm_scenariotag row, id 5 named "Hot". Empty params open the
 * dialog for adding a tag. RENAME passes that tag, the names already used in the scenario and
 * whether goods hang on it, which opens the dialog for renaming.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.Scenario.has;
import static kd.scm.pmm.formplugin.Scenario.lacks;
import static kd.scm.pmm.formplugin.Scenario.run;

import org.junit.jupiter.api.Test;

class ScenarioTagAddPlugInTest {
    /**
     * The used names hold both "Hot" and "New". Keeping "Hot" therefore counts as unchanged, and
     * typing "New" counts as a repeat.
     */
    private static final String RENAME = "'tagid': '5', 'tagname': 'Hot', 'tagnames': ['Hot', 'New'], 'hasGoods': 'true'";

    /**
     * Params and steps are spliced in raw, so callers pass comma-joined fragments in the same
     * single-quoted notation, or empty strings for none.
     */
    private static String dialog(String params, String steps) {
        return run("{'data': {'pmm_scenariotag': [{'id': 5, 'name': 'Hot'}]},"
                + "'open': {'form': 'pmm_scenariotagadd', 'params': {" + params + "}}, 'steps': [" + steps + "]}");
    }

    @Test
    void opensInAddOrRenameMode() {
        has(dialog("", ""), "enable false: btn_remove");
        String out = dialog(RENAME, "");
        has(out, "value tag = Hot");
        lacks(out, "enable false");
    }

    @Test
    void anUnchangedOrRepeatedNameIsNotAdded() {
        // The first OK keeps "Hot" and is cancelled without a tip. The second OK tries "New",
        // which draws the duplicate-name tip, so nothing is ever saved.
        String out = dialog(RENAME, "{'item': 'btnok'}, {'set': 'tag', 'value': 'New'}, {'item': 'btnok'}");
        has(out, "value tag = Hot\noperation tagadd cancelled\n",
                "tip: 同一个场景下，标签名称不能重复，请修改标签名称。\noperation tagadd cancelled");
        lacks(out, "saved", "closed");
    }

    @Test
    void theAddedOrRenamedTagGoesBackToTheCaller() {
        has(dialog("", "{'set': 'tag', 'value': 'Sale'}, {'item': 'btnok'}"),
                "saved pmm_scenariotag#1000001", "return data {tagid=1000001, name=Sale, isaddtag=true}\nclosed pmm_scenariotagadd");
        // Renaming keeps pk 5, and the returned data carries both the edit and the add flags.
        has(dialog(RENAME, "{'set': 'tag', 'value': 'Top'}, {'item': 'btnok'}"),
                "saved pmm_scenariotag#5", "return data {tagname=Top, tagid=5, isedittag=true, name=Top, isaddtag=true}\nclosed");
    }

    @Test
    void removingATagAsksFirstOnlyWhenItHasGoods() {
        String out = dialog(RENAME, "{'item': 'btn_remove'}, {'answer': 'Cancel'}, {'item': 'btn_remove'}, {'answer': 'OK'}");
        has(out, "confirm: 该标签下已存在商品，将一并删除，确认要删除吗? [OKCancel deletetag]\nanswer Cancel\noperation remove",
                "answer OK\nreturn data {isdeletetag=true}\nclosed pmm_scenariotagadd");
        // With hasGoods false the remove runs as a do-nothing operation and closes at once, with
        // no confirm.
        out = dialog(RENAME.replace("'hasGoods': 'true'", "'hasGoods': 'false'"), "{'item': 'btn_remove'}");
        has(out, "operation remove (donothing)\nreturn data {isdeletetag=true}\nclosed pmm_scenariotagadd");
        lacks(out, "confirm:");
    }
}
