/*
 * Builds a field-selection tree for an entity while hiding a fixed set of fields by key. Both
 * filter methods reject a listed field, and the head and entry node builders skip it without
 * adding anything. Every other field becomes a child node, built by getTreeNode from the parent's
 * id, the field key and a caption. Base-data nodes are always added, with no exclusion check, and
 * are returned so the caller can hang further nodes under them.
 */
package kd.scmc.ism.common.selectstrategy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 排除指定字段的选择字段策略：指定标识的字段不出现在可选字段中，
 * 节点标识为字段标识，节点名称为字段名称
 */
public class ExcludeFieldStrategy implements IColsSelectStrategy {

	/** 需要排除的字段标识 */
	private final Set<String> excludeFields;

	public ExcludeFieldStrategy(Collection<String> excludeFields) {
		// Copying into a HashSet gives constant-time lookups, and later changes to the caller's
		// collection do not affect the strategy.
		this.excludeFields = new HashSet<>(excludeFields);
	}

	@Override
	public boolean filterBaseDataPro(BasedataProp pro) {
		return !isExclude(pro);
	}

	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		return !isExclude(pro);
	}

	@Override
	public void buildNode4Head(TreeNode headNode, IDataEntityProperty pro) {
		if (isExclude(pro)) {
			return;
		}
		headNode.addChild(getTreeNode(headNode.getId(), pro.getName(), getCaption(pro)));
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro) {
		if (isExclude(pro)) {
			return;
		}
		entryNode.addChild(getTreeNode(entryNode.getId(), pro.getName(), getCaption(pro)));
	}

	@Override
	public TreeNode buildNode4BaseData(TreeNode entryNode, BasedataProp pro, boolean needBaseDataSubAttr) {
		TreeNode node = getTreeNode(entryNode.getId(), pro.getName(), getCaption(pro));
		entryNode.addChild(node);
		return node;
	}

	private boolean isExclude(IDataEntityProperty pro) {
		// Matching is on the exact, case-sensitive property name, so the keys passed in must be
		// spelled exactly as the properties are named.
		return excludeFields.contains(pro.getName());
	}

	private static String getCaption(IDataEntityProperty pro) {
		LocaleString displayName = pro.getDisplayName();
		// A missing display name, or one with no value, falls back to the field key, so a node
		// never gets a null caption.
		if (displayName == null || displayName.getLocaleValue() == null) {
			return pro.getName();
		}
		return displayName.getLocaleValue();
	}
}
