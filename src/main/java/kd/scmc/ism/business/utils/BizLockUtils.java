/*
 * Locks IDs per operation through an app cache named "ism-lock-" plus the operation. Each lock is
 * stored under the key "oper-id" with the value "LOCK-" plus the lock time in milliseconds. An
 * existing lock is taken over only once its stored time is at least the timeout old. doAllLock
 * locks all the IDs or none of them, while doLock locks each free ID on its own. Both return the
 * IDs they could not lock, and releaseLock removes the keys.
 */
package kd.scmc.ism.business.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *
 *<h1> 业务锁加锁、解锁工具类</h1>
 */
public class BizLockUtils {
    private static final Log logger = LogFactory.getLog(BizLockUtils.class);

    public static final String OPER_SETTLE = "SETTLE";

    public static Set<Long> doLock(Collection<Long> needLockIds, String oper){
        // The default 30*60*1000 = 1,800,000 is compared against a difference in milliseconds, so
        // it acts as 30 minutes.
        return doLock(needLockIds,oper,30*60*1000L);
    }

    public static Set<Long> doAllLock(Collection<Long> needLockIds, String oper){
        return doAllLock(needLockIds,oper,30*60*1000L);
    }

    /**
     * Both lock methods are static synchronized, so within one JVM their check-then-put sequences
     * do not interleave.
     */
    public static synchronized Set<Long> doAllLock(Collection<Long> needLockIds, String oper, long outTimeSec){
        logger.info(String.format("组织间结算业务锁【%s】加锁：【%s】",oper,needLockIds));
        IAppCache appCache = AppCache.get("ism-lock-" + oper);
        Set<Long> failLockIds = new HashSet<>(needLockIds.size());
        Map<Long,String> canLockIds = new HashMap<>();
        long current = System.currentTimeMillis();
        for (Long needLockId : needLockIds) {
            String key = oper + "-" + needLockId;
            String lock = (String) appCache.get(oper + "-" + needLockId,String.class);
            if (StringUtils.isEmpty(lock)) {
                canLockIds.put(needLockId,key);
            } else {
                String[] split = lock.split("-");
                // A value that does not split into exactly two parts counts as held. For example,
                // with a stamp of 1,000,000, a current time of 2,000,000 and a timeout of
                // 1,800,000, the difference is 1,000,000, so the ID fails.
                if (split.length != 2 || (current - Long.parseLong(split[1])) < outTimeSec) {
                    failLockIds.add(needLockId);
                } else {
                    canLockIds.put(needLockId,key);
                }
            }
        }
        // The cache is written only when no ID failed, so any failure leaves every key untouched.
        // An empty input returns an empty set.
        if(failLockIds.isEmpty()){
            String lockMark = "LOCK-" + System.currentTimeMillis();
            for (String remarkLocKey : canLockIds.values()) {
                appCache.put(remarkLocKey,lockMark);
            }
        }
        return failLockIds;
    }

    /**
     * Unlike doAllLock, each lockable ID is written at once even when other IDs fail, so the
     * caller holds the locks it did not get back as failed.
     */
    public static synchronized Set<Long> doLock(Collection<Long> needLockIds, String oper, long outTimeSec) {
        logger.info(String.format("组织间结算业务锁【%s】加锁：【%s】",oper,needLockIds));
        IAppCache appCache = AppCache.get("ism-lock-" + oper);
        Set<Long> failLockIds = new HashSet<>(needLockIds.size());
        long current = System.currentTimeMillis();
        String lockMark = "LOCK-" + System.currentTimeMillis();
        for (Long needLockId : needLockIds) {
            String key = oper + "-" + needLockId;
            String lock = (String) appCache.get(oper + "-" + needLockId,String.class);
            if (StringUtils.isEmpty(lock)) {
                appCache.put(key,lockMark);
            } else {
                String[] split = lock.split("-");
                if (split.length != 2 || (current - Long.parseLong(split[1])) < outTimeSec) {
                    failLockIds.add(needLockId);
                } else {
                    appCache.put(key,lockMark);
                }
            }
        }
        return failLockIds;
    }

    /**
     * Each key is removed without checking its stored mark.
     */
    public static void releaseLock(Collection<Long> releaseLockIds, String oper){
        IAppCache appCache = AppCache.get("ism-lock-" + oper);
        for (Long releaseLock : releaseLockIds) {
            String key = oper + "-" + releaseLock;
            appCache.remove(key);
        }
        logger.info(String.format("组织间结算业务锁【%s】解锁：【%s】",oper,releaseLockIds));
    }
}
