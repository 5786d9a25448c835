/*
 * Constant setter that parses a date text once at construction. Empty text leaves the value null,
 * and unparsable text throws KDBizException.
 */
package kd.scmc.ism.model.vs.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public class DateTimeConstsValueSetter extends AbstractConstsValueSetter {

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	public DateTimeConstsValueSetter(String valueStr) {
		super(valueStr);
		if (StringUtils.isNotEmpty(valueStr)) {
			this.setConstsValue(parse(valueStr.trim()));
		}
	}

	private static Date parse(String valueStr) {
		// A numeric text is taken as epoch milliseconds.
		if (valueStr.matches("\\d{9,}")) {
			return new Date(Long.parseLong(valueStr));
		}
		// The datetime pattern goes first, since the date-only pattern would accept a text with a
		// time part and drop the time. Non-lenient parsing rejects out-of-range fields.
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				return format.parse(valueStr);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("日期常量“%s”格式错误。", "DateTimeConstsValueSetter_0", "scmc-ism-form"),
				valueStr));
	}
}
