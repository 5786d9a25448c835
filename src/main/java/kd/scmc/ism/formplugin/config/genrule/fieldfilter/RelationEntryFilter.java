/*
 * Keeps only the direct children with id "billhead" or "settlerelationdetail", removing the others
 * in place; deeper nodes are left unchanged.
 */
package kd.scmc.ism.formplugin.config.genrule.fieldfilter;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class RelationEntryFilter implements ITreeNodeFilter {
    @Override
    public void filter(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        // A node without a child list is left as is.
        if(children != null){
            children.removeIf(child ->!"billhead".equals(child.getId()) && !"settlerelationdetail".equals(child.getId()));
        }
    }
}
