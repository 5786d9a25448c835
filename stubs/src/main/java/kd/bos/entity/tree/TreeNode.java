// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree shown by a tree control or field picker.
 */
public class TreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String parentid;
	private String id;
	private String text;
	private List<TreeNode> children;

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	/** The node with the id in this subtree, or null. */
	public TreeNode getTreeNode(String nodeId) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (children != null) {
			for (TreeNode child : children) {
				TreeNode found = child.getTreeNode(nodeId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return id + (children == null ? "" : children.toString());
	}
}
