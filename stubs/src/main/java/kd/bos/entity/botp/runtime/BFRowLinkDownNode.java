// Stand-in for the host platform: a row and the rows pushed from it (its targets), as a tree.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode {

	private final BFRowId rowId;
	private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

	public BFRowLinkDownNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
		return tNodes;
	}

	@Override
	public String toString() {
		return rowId + "->" + tNodes.values();
	}
}
