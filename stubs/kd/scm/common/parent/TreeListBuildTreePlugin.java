// Replacement of the maker's shared library: kd.scm.common.parent.TreeListBuildTreePlugin (the base of the
// goods-class tree lists: builds the whole class tree of a goods-class standard).
package kd.scm.common.parent;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListBuildTreePlugin extends StandardTreeListPlugin {
    private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /** The root "全部" with every mdr_goodsclass of the standard under it; classes of parent 0 hang on the root. */
    public TreeNode getCloudData(String standardId) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "TreeListBuildTreePlugin_0", "scm-common"));
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mdr_goodsclass", "id,name,parent",
                new QFilter("standard", "=", Long.valueOf(standardId)).toArray(), "id")) {
            nodes.put(row.getString("id"), new TreeNode(null, row.getString("id"), row.getString("name")));
            parents.put(row.getString("id"), row.getString("parent"));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.getOrDefault(parents.get(node.getId()), root);
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
        return root;
    }
}
