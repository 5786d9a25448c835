// Stand-in for the host platform: data locks held in memory, keyed by group, entity and data id.
// A lock on data that is already locked fails; release frees it.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;

public class DataMutex implements Closeable {

	private static final Map<String, MutexLockDataInfo> LOCKS = new HashMap<>();

	public static DataMutex create() {
		return new DataMutex();
	}

	/** Locks each item (dataObjId, groupId, entityKey, operationKey); returns dataObjId -> locked. */
	public Map<String, Boolean> batchrequire(List<Map<String, Object>> items) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		String userId = String.valueOf(RequestContext.get().getCurrUserId());
		synchronized (LOCKS) {
			for (Map<String, Object> item : items) {
				String dataObjId = str(item.get("dataObjId"));
				String entityKey = str(item.get("entityKey"));
				String groupId = str(item.get("groupId"));
				String key = key(groupId, entityKey, dataObjId);
				if (LOCKS.containsKey(key)) {
					result.put(dataObjId, Boolean.FALSE);
				} else {
					LOCKS.put(key, new MutexLockDataInfo(dataObjId, userId));
					result.put(dataObjId, Boolean.TRUE);
				}
			}
		}
		return result;
	}

	/** Frees each item's lock; returns dataObjId -> whether a lock was freed. */
	public Map<String, Boolean> batchRelease(List<Map<String, Object>> items) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		synchronized (LOCKS) {
			for (Map<String, Object> item : items) {
				String dataObjId = str(item.get("dataObjId"));
				String key = key(str(item.get("groupId")), str(item.get("entityKey")), dataObjId);
				result.put(dataObjId, LOCKS.remove(key) != null);
			}
		}
		return result;
	}

	/** The locks held on the given data; data without a lock is left out. */
	public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> infos) {
		List<MutexLockDataInfo> held = new ArrayList<>();
		synchronized (LOCKS) {
			for (MutexBaseInfo info : infos) {
				MutexLockDataInfo lock = LOCKS.get(key(info.getGroupId(), info.getEntityKey(), info.getDataObjId()));
				if (lock != null) {
					held.add(lock);
				}
			}
		}
		return held;
	}

	@Override
	public void close() throws IOException {
	}

	private static String key(String groupId, String entityKey, String dataObjId) {
		return groupId + "|" + entityKey + "|" + dataObjId;
	}

	private static String str(Object value) {
		return value == null ? null : String.valueOf(value);
	}
}
