// Stand-in for the host platform: a lock that is held, with the data and the user holding it.
package kd.bos.mutex.impl;

public class MutexLockDataInfo {

	private final String dataObjId;
	private final String entityKey;
	private final String groupId;
	private final String operationKey;
	private final String userId;

	public MutexLockDataInfo(String dataObjId, String entityKey, String groupId, String operationKey, String userId) {
		this.dataObjId = dataObjId;
		this.entityKey = entityKey;
		this.groupId = groupId;
		this.operationKey = operationKey;
		this.userId = userId;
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

	public String getOperationKey() {
		return operationKey;
	}

	public String getUserId() {
		return userId;
	}
}
