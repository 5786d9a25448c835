// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Builds the field tree of an entity: a root with a "billhead" node for the head fields and one
 * node per entry holding its fields. Field node ids are the field names.
 */
public class FormTreeBuilder {

	public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
		TreeNode root = new TreeNode("", entityType.getName(), entityType.getDisplayName().getLocaleValue());
		for (EntityType type : entityType.getAllEntities().values()) {
			if (type instanceof SubEntryType && !option.isIncludeChildEntity()) {
				continue;
			}
			String nodeId = type == entityType ? "billhead" : type.getName();
			TreeNode node = new TreeNode(root.getId(), nodeId, type.getDisplayName().getLocaleValue());
			for (IDataEntityProperty prop : type.getProperties()) {
				if (prop instanceof EntryProp || !accepts(prop, option)) {
					continue;
				}
				String text = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
				node.addChild(new TreeNode(nodeId, prop.getName(), text));
			}
			root.addChild(node);
		}
		return root;
	}

	private static boolean accepts(IDataEntityProperty prop, PropTreeBuildOption option) {
		if (!option.isIncludePKField() && "id".equals(prop.getName())) {
			return false;
		}
		IDataEntityProperty matched = option.getMatchedProperty();
		return matched == null || matched.getClass() == prop.getClass();
	}
}
