/*
 * Acquires and releases platform data mutex locks on bills for the repricing operation, and turns
 * failed acquisitions into per-bill messages for the user. requireMutexWithMessage builds one
 * strict request per bill id and entity key. For the bills that could not be locked, it looks up
 * who holds each lock, reads the holders' names and the bills' numbers, and formats a message per
 * bill. batchRelease sends matching release requests, and releaseLockBills reads the id-to-entity
 * map stored as JSON on a task log and releases those bills. Acquire and release build their
 * request maps with the same group, entity and operation values.
 */
package kd.scmc.ism.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 互斥锁工具类
 */
public class MutexLockHelper {

	private static final Log logger = LogFactory.getLog(MutexLockHelper.class);

	/**
	 * Keys of each request map passed to DataMutex; acquiring sets all five, while releasing sets
	 * every key except the strict flag.
	 */
	private static final String DATA_OBJ_ID = "dataObjId";
	private static final String GROUP_ID = "groupId";
	private static final String ENTITY_KEY = "entityKey";
	private static final String OPERATION_KEY = "operationKey";
	private static final String IS_STRICT = "isStrict";

	/**
	 * Group used for every acquire, release and lock-info lookup in this class.
	 */
	private static final String GROUP_ID_DEFAULT = "default_netctrl";
	// 重新定价操作标识
	private static final String REPRICEING_OPERATION = "ism_repricing";
	
	/**
	 * 申请互斥锁
	 * @param billInfos 单据Id和数据实体对应关系
	 * @return 申请失败的单据Id
	 */
	private static Set<Long> requireMutex(Map<Long, String> billInfos) throws Exception {
		// One request map per bill holds the id as a string, the entity key from the map value,
		// the shared group, the repricing operation and strict mode on.
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(billInfos.size());
		for (Map.Entry<Long, String> billInfo :billInfos.entrySet()) {
			Map<String, Object> requireParam = new HashMap<>(8);
			requireParam.put(DATA_OBJ_ID, billInfo.getKey().toString());
			requireParam.put(GROUP_ID, GROUP_ID_DEFAULT);
			requireParam.put(ENTITY_KEY, billInfo.getValue());
			requireParam.put(OPERATION_KEY, REPRICEING_OPERATION);
			requireParam.put(IS_STRICT, true);
			mutexRequireList.add(requireParam);
		}
		Set<Long> failIds = new HashSet<>(billInfos.size());
		
		// The try-with-resources closes the DataMutex even when batchrequire throws; the exception
		// then propagates to requireMutexWithMessage.
		try (DataMutex dataMutex = DataMutex.create()){
			//申请互斥锁
			Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
			// Each result key is parsed back to a Long bill id, and only entries whose value is
			// false are reported, so an empty set means every lock was granted.
			for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
				String objId = mutexItem.getKey();
				Boolean required = mutexItem.getValue();
	            if (!required) {
	            	failIds.add(Long.parseLong(objId));
	            }
			}
		}
		return failIds;
	}
	
	/**
	 * Returns a map from bill id to failure message; an empty map means every bill was locked.
	 */
	public static Map<Long, String> requireMutexWithMessage(Map<Long, String> billInfos) {
		Map<Long, String> failMessages = new HashMap<>(billInfos.size());
		Set<Long> failIds;
		try {
			failIds = requireMutex(billInfos);
		}catch (Exception exception) {
			// If the acquisition call throws, every input bill gets this same message carrying the
			// exception text, so the whole batch counts as failed.
			String errorMsg = ResManager.loadKDString("申请互斥锁出错:{0}", "MutexLockHelper_4", "scmc-ism-form", exception.getMessage());
			for (Long id:billInfos.keySet()) {
				failMessages.put(id, errorMsg);
			}
			return failMessages;
		}
		if (!failIds.isEmpty()) {
			// Restricts the lookup to the failed ids and keeps each one's entity key, so the
			// holder and bill number can be queried.
			Map<Long, String> failBillInfos = new HashMap<>(failIds.size());
			for (Long failId: failIds) {
				failBillInfos.put(failId, billInfos.get(failId));
			}
			failMessages.putAll(buildErrorMessage(failBillInfos));
			// Failed bills for which buildErrorMessage produced nothing, for example when no lock
			// info came back, get a generic retry message; putIfAbsent keeps the specific
			// messages.
			for (Long failId : failIds) {
				failMessages.putIfAbsent(failId, ResManager.loadKDString("申请互斥锁失败，请稍后再试或联系管理员。", "MutexLockHelper_5", "scmc-ism-form"));
			}
		}
		return failMessages;
	}
	
	/**
	 * 释放互斥锁
	 * @param billInfos 单据Id和数据实体对应关系
	 */
	public static void batchRelease(Map<Long, String> billInfos) throws IOException {
		// Same request maps as requireMutex minus the strict flag, so the release names the same
		// bill, entity, group and operation.
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(billInfos.size());
		for (Map.Entry<Long, String> billInfo :billInfos.entrySet()) {
			Map<String, Object> requireParam = new HashMap<>(8);
			requireParam.put(DATA_OBJ_ID, billInfo.getKey().toString());
			requireParam.put(GROUP_ID, GROUP_ID_DEFAULT);
			requireParam.put(ENTITY_KEY, billInfo.getValue());
			requireParam.put(OPERATION_KEY, REPRICEING_OPERATION);
			mutexRequireList.add(requireParam);
		}
        try (DataMutex dataMutex = DataMutex.create()){
            dataMutex.batchRelease(mutexRequireList);
        }catch(Exception exception) {
        	// Logged here and rethrown, unlike releaseLockBills, which only logs.
        	logger.error(exception);
        	throw exception;
        }
	}
	
	/**
	 * 构建提示信息
	 * @param billInfos 单据Id和数据实体对应关系
	 * @return 单据Id和提示信息对应关系
	 */
	private static Map<Long, String> buildErrorMessage(Map<Long, String> billInfos) {
	    List<MutexBaseInfo> lockInfoList = new ArrayList<>(billInfos.size());
	    for (Map.Entry<Long, String> entry:billInfos.entrySet()) {
	    	lockInfoList.add(new MutexBaseInfo(String.valueOf(entry.getKey()), entry.getValue(), GROUP_ID_DEFAULT));
	    }
	    // Lock info is fetched only for the bills passed in; a null or empty list means no holder
	    // is known, and the caller then falls back to its generic message.
	    List<MutexLockDataInfo> lockDataList = MutexFactory.createDataMutex().getLockInfo(lockInfoList);
	    if (lockDataList == null || lockDataList.isEmpty()) {
	        return new HashMap<>(4);
	    }
	    // 加锁人集合
	    Set<Long> userIds = new HashSet<>(16);
	    // Holder ids are gathered into a set so each user is read from bos_user once; records
	    // without a user id are skipped here.
	    for (MutexLockDataInfo lockData : lockDataList) {
	        String userId = lockData.getUserId();
	        if (userId != null) {
	            userIds.add(Long.parseLong(userId));
	        }
	    }
	    //加锁人信息
	    Map<Long, String> userMaps = getUsers(userIds);
	    // 单据类型 -> ID列表
	    Map<String, Set<Long>> idsByType = new HashMap<>(16);
	    // Bills are grouped by entity key so bill numbers are fetched with one query per entity;
	    // for example, ids 1 and 2 of entity A and id 3 of B make two queries.
	    for (Map.Entry<Long, String> entry : billInfos.entrySet()) {
            idsByType.computeIfAbsent(entry.getValue(), k -> new HashSet<>(16)).add(entry.getKey());
	    }
	    // 加锁单据ID -> 编号
	    Map<Long, String> billNos = new HashMap<>(16);
	    for (Map.Entry<String, Set<Long>> typeEntry : idsByType.entrySet()) {
	        billNos.putAll(getBillNoMap(typeEntry.getKey(), typeEntry.getValue()));
	    }
	    // 构造提示语 单据ID -> 提示语
	    Map<Long, String> errorMessages = new HashMap<>(billInfos.size());
	    // One message per lock record, keyed by its data object id, with the bill number first and
	    // the holder name second; a name or number that was not found is formatted as the text
	    // null.
	    for (MutexLockDataInfo lockData : lockDataList) {
	        Long id = Long.parseLong(lockData.getDataObjId());
	        Long userId = Long.parseLong(lockData.getUserId());
	        String name = userMaps.get(userId);
	        String billNo = billNos.get(id);
	        String message = String.format(
	                ResManager.loadKDString("%1$s:%2$s正在PC端编辑该记录，请稍后再试或联系管理员。\n", "MutexLockUtils_0",
	                        "scmc-ism-form"),
	                billNo, name);
	        errorMessages.put(id, message);
	    }
	    return errorMessages;
	}
	
	/**
	 * 根据用户id批量获取用户名称
	 * @param userList 用户id集合
	 * @return 用户id和名称对应关系
	 */
	private static Map<Long, String> getUsers(Set<Long> userList){
		Map<Long, String> userMaps = new HashMap<>(16);
		
		// A single query against bos_user with an in-clause on the given ids; ids with no matching
		// user are simply absent from the result.
		DynamicObjectCollection query = QueryServiceHelper.query(
				"bos_user",
                "id,name",
                new QFilter[] {new QFilter("id", "in", userList)});
		for (DynamicObject ob:query) {
            userMaps.put((Long) ob.get("id"), (String)ob.get("name"));
        }
		return userMaps;
	}
	
	/**
	 * 根据单据类型和单据id批量获取编号
	 * @param billType 单据类型
	 * @param ids 单据id
	 * @return 单据id和编号对应关系
	 */
	private static Map<Long, String> getBillNoMap(String billType, Set<Long> ids){
		Map<Long, String> billNos = new HashMap<>(16);
		
		// billType is used as the entity to query, so it must name an entity that has id and
		// billno fields.
		DynamicObjectCollection query = QueryServiceHelper.query(
				billType,
                "id, billno",
                new QFilter[] {new QFilter("id", "in", ids)});
		for (DynamicObject ob:query) {
			billNos.put((Long) ob.get("id"), (String)ob.get("billno"));
		}
		return billNos;
	}
	
	/**
	 * 根据传入的日志总头信息释放相应的锁记录
	 * @param taskLog 日志总头信息
	 */
    public static void releaseLockBills(DynamicObject taskLog) {
        // An absent or empty tag means no locks were recorded, and nothing is released.
        String lockBillsTag = taskLog.getString("lockbills_tag");
        if (lockBillsTag == null || "".equals(lockBillsTag)) {
            return;
        }

        try {
            Map<Long, String> billInfos = new HashMap<>(16);
            // The tag is a JSON object from bill id string to entity key, e.g. {"1001":"billA"}
            // becomes 1001L mapped to billA; a non-numeric key throws and is caught below.
            JSONObject lockObj = JSONObject.parseObject(lockBillsTag);
            if (lockObj != null) {
                for (Map.Entry<String, Object> entry : lockObj.entrySet()) {
                    billInfos.put(Long.parseLong(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            if (!billInfos.isEmpty()) {
                MutexLockHelper.batchRelease(billInfos);
            }
        } catch (Exception e) {
            // Failures are only logged with the task log id, so releasing never interrupts the
            // caller.
            logger.error("释放锁失败, taskLogId={}", taskLog.getLong("id"), e);
        }
    }
}
