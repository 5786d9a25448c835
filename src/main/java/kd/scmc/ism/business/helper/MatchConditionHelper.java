/*
 * Checks whether a business date falls within a validity window, compared by whole days with both
 * ends included; a null bound leaves that side open.
 */
package kd.scmc.ism.business.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * 匹配条件助手类
 */
public class MatchConditionHelper {

	private MatchConditionHelper() {
	}

	/**
	 * 业务日期是否在生效期内（按天比较，包含起止日期）
	 * <p>
	 * 未设置生效日期或失效日期时，该端不限制；业务日期为空时按当前日期判断
	 * </p>
	 * 
	 * @param bizTime   业务日期
	 * @param startDate 生效日期
	 * @param endDate   失效日期
	 * @return 是否生效
	 */
	public static boolean isOnEffective(Date bizTime, Date startDate, Date endDate) {
		Date curDate = bizTime == null ? new Date() : bizTime;
		// Only the bounds are widened, the start to 00:00:00.000 and the end to 23:59:59.999 of
		// their days, while bizTime is compared as is; e.g. 2 PM on the end day still passes, and
		// 11 PM on the day before the start fails.
		if (startDate != null && curDate.before(getDayStart(startDate))) {
			return false;
		}
		if (endDate != null && curDate.after(getDayEnd(endDate))) {
			return false;
		}
		return true;
	}

	private static Date getDayStart(Date date) {
		// Calendar.getInstance uses the JVM default time zone, so day boundaries follow the
		// server's zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private static Date getDayEnd(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
}
