// Stand-in for the host platform: names one piece of data for a lock query.
package kd.bos.mutex.impl;

public class MutexBaseInfo {

	private String dataObjId;
	private String entityKey;
	private String groupId;

	public MutexBaseInfo(String dataObjId, String entityKey, String groupId) {
		this.dataObjId = dataObjId;
		this.entityKey = entityKey;
		this.groupId = groupId;
	}

	public String getDataObjId() {
		return dataObjId;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getGroupId() {
		return groupId;
	}
}
