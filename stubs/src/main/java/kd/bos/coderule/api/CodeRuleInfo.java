// Stand-in for the host platform: a numbering rule of an entity (a bos_coderule record in the store).
package kd.bos.coderule.api;

public class CodeRuleInfo {

	private final Object id;
	private final String bizObjectId;
	private final String prefix;
	private final int serialLength;

	public CodeRuleInfo(Object id, String bizObjectId, String prefix, int serialLength) {
		this.id = id;
		this.bizObjectId = bizObjectId;
		this.prefix = prefix;
		this.serialLength = serialLength;
	}

	public Object getId() {
		return id;
	}

	public String getBizObjectId() {
		return bizObjectId;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getSerialLength() {
		return serialLength;
	}
}
