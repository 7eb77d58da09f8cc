package com.dorlarex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化。类型 5、6、7 的格式互为前缀，按字符串比较即按时间先后。
 */
public class GTime {

	/**
	 * The index is the type and must be 0..7, or FORMATS throws.
	 */
	private static final String[] FORMATS = { "", "yyyy", "yyyy-MM", "yyyyMMddHHmmssSSS", "HH:mm:ss",
			"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS" };
	// DifferenceTime 的单位：1 年，2 月，3 日，4 时，5 分
	private static final int[] FIELDS = { Calendar.MILLISECOND, Calendar.YEAR, Calendar.MONTH,
			Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE };

	public static String getTime(int type) {
		return format(new Date(), type);
	}

	public static String getLogTime() {
		return getTime(6);
	}

	/**
	 * 把 time 从 fromPattern 转成 toPattern；模式为空时分别取类型 6 和 "yyyy-MM-dd HH:mm"，无法解析时原样返回
	 */
	public static String FormatTime(String fromPattern, String toPattern, String time) {
		if (StringUtil.isEmpty(time)) {
			return "";
		}
		try {
			Date date = parse(time, fromPattern);
			return new SimpleDateFormat(StringUtil.isEmpty(toPattern) ? "yyyy-MM-dd HH:mm" : toPattern,
					Locale.CHINA).format(date);
		} catch (ParseException e) {
			return time;
		}
	}

	/**
	 * time（为空取当前时间，按 pattern 解析，pattern 为空取类型 6）加上 amount 个 unit 后，按 type 格式化
	 */
	public static String DifferenceTime(String time, String pattern, int unit, int amount, int type) {
		Calendar cal = Calendar.getInstance();
		if (!StringUtil.isEmpty(time)) {
			try {
				cal.setTime(parse(time, pattern));
			} catch (ParseException e) {
				return time;
			}
		}
		// Calendar.add carries into larger fields, so adding 1 hour to 23:30 gives 00:30 of the
		// next day.
		cal.add(FIELDS[unit], amount);
		return format(cal.getTime(), type);
	}

	private static Date parse(String time, String pattern) throws ParseException {
		// Locale.CHINA keeps output independent of the device locale. parse reads only the leading
		// part that matches and ignores trailing text.
		return new SimpleDateFormat(StringUtil.isEmpty(pattern) ? FORMATS[6] : pattern, Locale.CHINA).parse(time);
	}

	private static String format(Date date, int type) {
		return new SimpleDateFormat(FORMATS[type], Locale.CHINA).format(date);
	}
}
