// Stand-in for the host platform: a row and the rows it was pushed from (its sources), as a tree.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode {

	private final BFRowId rowId;
	private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
		return sNodes;
	}

	@Override
	public String toString() {
		return rowId + "<-" + sNodes.values();
	}
}
