/*
 * Contract for pruning a field tree in place before it is shown.
 */
package kd.scmc.ism.formplugin.config.genrule.fieldfilter;

import kd.bos.entity.tree.TreeNode;

public interface ITreeNodeFilter
{
    void filter(TreeNode node);
}
