/*
 * Presets a pair of date fields to the last thirty days, with both ends at midnight in the JVM
 * default time zone.
 */
package kd.scmc.ism.common.utils.control;

import java.util.Calendar;
import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 日期范围控件工具
 */
public class DataRangeUtils {

	private static final int THIRTY_DAYS = 30;

	private DataRangeUtils() {
	}

	/**
	 * 日期范围默认为最近三十天：结束日期为今天，开始日期为三十天前
	 *
	 * @param model 数据模型
	 * @param startKey 开始日期字段
	 * @param endKey 结束日期字段
	 */
	public static void setThirtyDays(IDataModel model, String startKey, String endKey) {
		Calendar calendar = Calendar.getInstance();
		// Clearing the time fields makes the end date today at 00:00; for example, a call at 15:20
		// gives an end of today 00:00 and a start of 00:00 thirty days earlier.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date endDate = calendar.getTime();
		// Adding to DAY_OF_MONTH rolls across month and year boundaries, so the start date can
		// fall in an earlier month or year.
		calendar.add(Calendar.DAY_OF_MONTH, -THIRTY_DAYS);
		Date startDate = calendar.getTime();
		model.setValue(startKey, startDate);
		model.setValue(endKey, endDate);
	}
}
