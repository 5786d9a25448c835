/*
 * Takes business locks on bills for one operation and records for each bill whether its lock was
 * obtained or why not. create does the locking, and getLockedIds and getLockFailedInfos report the
 * outcome. close releases only the ids this instance locked. As an AutoCloseable it fits
 * try-with-resources, and close empties its set, so a second close releases nothing.
 */
package kd.scmc.ism.model.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.utils.BizLockUtils;
import kd.scmc.ism.lang.ModelLang;

/**
 * 单据业务锁：按操作（如 SETTLE）对单据加锁，关闭时释放本次加上的锁。
 * 锁与 BizLockUtils 共用，可由 BizLockUtils.releaseLock 手工释放
 */
public class BizLocker implements AutoCloseable {

	private static final Log log = LogFactory.getLog(BizLocker.class);

	private static final String LOCKED_CODE = "ISM-BIZLOCKED";

	private static final String LOCK_FAIL_CODE = "ISM-BIZLOCKFAIL";

	private final String oper;

	private final Set<Long> lockedIds = new LinkedHashSet<>(16);

	private final Map<Long, ErrorCode> lockFailedInfos = new HashMap<>(16);

	private BizLocker(String oper) {
		this.oper = oper;
	}

	public static BizLocker create(Collection<Long> billIds, String oper) {
		return create(billIds, oper, false);
	}

	/**
	 * 对单据加锁
	 * 
	 * @param billIds
	 *            单据ID
	 * @param oper
	 *            操作
	 * @param strictLock
	 *            是否严格加锁：严格时任一单据已被锁定则全部不加锁
	 * @return 加锁结果
	 */
	public static BizLocker create(Collection<Long> billIds, String oper, boolean strictLock) {
		BizLocker locker = new BizLocker(oper);
		// Duplicate and null ids are dropped while keeping the caller's order; an input of only
		// nulls returns an empty locker without calling BizLockUtils.
		Set<Long> needLockIds = new LinkedHashSet<>(billIds);
		needLockIds.remove(null);
		if (needLockIds.isEmpty()) {
			return locker;
		}
		try {
			// Both calls return the ids that could not be locked; in strict mode any such id marks
			// the whole request as failed.
			Set<Long> failIds = strictLock ? BizLockUtils.doAllLock(needLockIds, oper)
					: BizLockUtils.doLock(needLockIds, oper);
			ErrorCode locked = new ErrorCode(LOCKED_CODE, ModelLang.billBizLocked());
			if (strictLock && !failIds.isEmpty()) {
				// All or nothing: no id was locked.
				for (Long billId : needLockIds) {
					locker.lockFailedInfos.put(billId, locked);
				}
				return locker;
			}
			// In non-strict mode, for ids 1, 2 and 3 with 2 already locked, ids 1 and 3 end up
			// locked and id 2 is recorded with the locked error code.
			for (Long billId : needLockIds) {
				if (failIds.contains(billId)) {
					locker.lockFailedInfos.put(billId, locked);
				} else {
					locker.lockedIds.add(billId);
				}
			}
		} catch (Exception e) {
			log.error("组织间结算业务锁加锁失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
			// Nothing is released here, since the ids may be held by another task.
			ErrorCode lockFail = new ErrorCode(LOCK_FAIL_CODE, ModelLang.billBizLockFail(e.getMessage()));
			// On an exception every id is recorded with the lock-fail code carrying the exception
			// message, and lockedIds is emptied so that close releases nothing.
			locker.lockedIds.clear();
			for (Long billId : needLockIds) {
				locker.lockFailedInfos.put(billId, lockFail);
			}
		}
		return locker;
	}

	public Set<Long> getLockedIds() {
		return Collections.unmodifiableSet(lockedIds);
	}

	public Map<Long, ErrorCode> getLockFailedInfos() {
		// The map is returned as is, so callers get the same instance the locker filled.
		return lockFailedInfos;
	}

	/**
	 * 释放本次加上的锁
	 */
	@Override
	public void close() {
		if (!lockedIds.isEmpty()) {
			BizLockUtils.releaseLock(lockedIds, oper);
			lockedIds.clear();
		}
	}
}
