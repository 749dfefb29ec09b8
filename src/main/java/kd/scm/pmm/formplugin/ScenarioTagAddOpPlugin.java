/*
 * Saves one pmm_scenariotag per dialog entity when the operation's transaction ends, and puts the
 * saved tag's id into the operation result for the dialog to read.
 */
package kd.scm.pmm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The tagadd operation of the scenario-tag dialog: stores the tag named in the dialog's "tag" field in
 * pmm_scenariotag, as a new tag or, when the option variable "tagid" names one, renaming that tag. The tag's id
 * goes back to the dialog as the custom data "successId".
 */
public class ScenarioTagAddOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject dialog : e.getDataEntities()) {
            // The option is the same for every entity, so with several entities and a tagid, each
            // pass renames that same tag.
            String tagId = this.getOption().getVariableValue("tagid", null);
            // Without tagid a fresh object is created; with it the tag is loaded by Long id, so a
            // non-numeric tagid throws NumberFormatException.
            DynamicObject tag = tagId == null ? BusinessDataServiceHelper.newDynamicObject("pmm_scenariotag")
                    : BusinessDataServiceHelper.loadSingle(Long.valueOf(tagId), "pmm_scenariotag");
            tag.set("name", dialog.getString("tag"));
            SaveServiceHelper.save(new DynamicObject[] {tag});
            // The key is rewritten on every pass, so only the id of the last saved tag remains.
            this.getOperationResult().getCustomData().put("successId", String.valueOf(tag.getPkValue()));
        }
    }
}
