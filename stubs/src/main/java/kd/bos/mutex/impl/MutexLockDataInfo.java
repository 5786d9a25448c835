// Stand-in for the host platform: a lock that is held, with the data and the user holding it.
package kd.bos.mutex.impl;

public class MutexLockDataInfo {

	private final String dataObjId;
	private final String userId;

	public MutexLockDataInfo(String dataObjId, String userId) {
		this.dataObjId = dataObjId;
		this.userId = userId;
	}

	public String getDataObjId() {
		return dataObjId;
	}

	public String getUserId() {
		return userId;
	}
}
