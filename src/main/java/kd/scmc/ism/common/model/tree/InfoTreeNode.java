/*
 * Keeps a tree node: an immutable value, a parent link and an ordered list of direct children.
 * addSubNode keeps both directions consistent by moving a child away from any former parent.
 */
package kd.scmc.ism.common.model.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 信息树节点：节点值、父节点和直接子节点
 *
 * @param <T> 节点值类型
 */
public class InfoTreeNode<T> {

	private final T value;

	private InfoTreeNode<T> parent;

	private final List<InfoTreeNode<T>> subNodes = new ArrayList<>(4);

	public InfoTreeNode(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	/**
	 * 挂接子节点，子节点原有的父节点关系解除
	 */
	public void addSubNode(InfoTreeNode<T> subNode) {
		// Detaching from the old parent first prevents a node from being listed under two parents
		// at once.
		if (subNode.parent != null) {
			subNode.parent.subNodes.remove(subNode);
		}
		subNode.parent = this;
		subNodes.add(subNode);
	}

	/**
	 * 直接子节点
	 */
	public List<InfoTreeNode<T>> getAllSubNodes() {
		// Returns the live list. Adding to it directly bypasses the parent link that addSubNode
		// sets.
		return subNodes;
	}

	public boolean isRoot() {
		return parent == null;
	}
}
