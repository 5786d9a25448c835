/*
 * Takes and releases mutual-exclusion locks on the bills behind a list of couple records, and
 * records per instance what it got. lockBills comes first: it requests locks for every bill that
 * has a type and adds the granted ones to lockSuccessInfos as bill id to bill type. It adds the
 * refused ones to lockFailInfos with the string the helper returned. releaseLockBySuccess frees
 * every held lock except those of the couples it is given, and releaseLock passes all recorded
 * locks to the helper.
 */
package kd.scmc.ism.common.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.common.entity.CoupleInfo;
import kd.scmc.ism.common.entity.VBillInfo;

public class IsmMutexLock {
    private static final Log logger = LogFactory.getLog(IsmMutexLock.class);
    private Map<Long, String> lockSuccessInfos = new HashMap<>(1 << 4);
    private Map<Long, String> lockFailInfos = new HashMap<>(1 << 4);

    public boolean lockBills(List<CoupleInfo> rowCoupleMap) {
        Map<String, Set<Long>> lockMaps = new HashMap<>();
        for (CoupleInfo coupleInfo : rowCoupleMap) {
            List<VBillInfo> allBills = coupleInfo.getAllBills();
            for (VBillInfo allBill : allBills) {
                if (allBill.billType != null) {
                    CommonUtils.mapGetSetValue(lockMaps, allBill.billType).add(allBill.billId);
                }
            }
        }
        // Flattens type -> ids into id -> type, the form the lock helper takes; bills with no type
        // were skipped above and are never requested.
        Map<Long, String> lockIds = new HashMap<Long, String>();
        for (Map.Entry<String, Set<Long>> entry : lockMaps.entrySet()) {
            for (Long billId : entry.getValue()) {
                lockIds.put(billId, entry.getKey());
            }
        }
        Map<Long, String> failInfos = MutexLockHelper.requireMutexWithMessage(lockIds);
        Map<Long, String> successIds = new HashMap<Long, String>();
        // Every requested id that is missing from the failure map counts as locked.
        successIds.putAll(lockIds);
        // 减去失败的就是成功的
        successIds.keySet().removeAll(failInfos.keySet());
        // Granted locks are recorded even when others fail, so the release methods can still free
        // them; results accumulate across calls on the same instance.
        lockSuccessInfos.putAll(successIds);
        if (failInfos.isEmpty()) {
            return true;
        }
        lockFailInfos.putAll(failInfos);
        return false;
    }

    public void releaseLockBySuccess(List<CoupleInfo> rowCoupleMap) {
        // Bills of the given couples keep their locks; every other lock this instance recorded as
        // taken is released.
        Set<Long> coupleBillIds = new HashSet<Long>();
        for (CoupleInfo coupleInfo : rowCoupleMap) {
            for (VBillInfo allBill : coupleInfo.getAllBills()) {
                coupleBillIds.add(allBill.billId);
            }
        }
        Map<Long, String> lockIds = new HashMap<Long, String>();
        // 排除
        for (Map.Entry<Long, String> entry : lockSuccessInfos.entrySet()) {
            if (!coupleBillIds.contains(entry.getKey())) {
                lockIds.put(entry.getKey(), entry.getValue());
            }
        }
        try {
            MutexLockHelper.batchRelease(lockIds);
            // Released ids leave the success map only when batchRelease completes; on IOException
            // the error is logged and the ids stay listed.
            lockSuccessInfos.keySet().removeAll(lockIds.keySet());
        } catch (IOException e) {
            logger.error("释放锁失败", e);
        }
    }

    public void releaseLock() {
        try {
            // Passes every recorded lock to the helper, and the success map itself is left as it
            // is.
            MutexLockHelper.batchRelease(lockSuccessInfos);
        } catch (IOException e) {
            logger.error("释放锁失败", e);
        }
    }

    /**
     * Returns the live map, so caller changes reach this instance; getLockSuccessInfos returns a
     * read-only view instead.
     */
    public Map<Long, String> getLockFailInfos() {
        return lockFailInfos;
    }

    public Map<Long, String> getLockSuccessInfos() {
        return Collections.unmodifiableMap(lockSuccessInfos);
    }
}
