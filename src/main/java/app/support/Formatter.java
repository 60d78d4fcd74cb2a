/*
 * Turns sizes, frequencies, voltages, durations, percentages and dates into short display strings,
 * and splits text on one character. All state is static and set once when the class loads:
 * fixed-locale timestamp and time formats, a device-locale date format and collator, and the
 * one-letter unit strings that formatDuration and formatSeconds put after each number. now, format
 * and parse share one timestamp pattern, so a string from format parses back to a Date at second
 * precision.
 */
package app.support;

import android.text.format.DateUtils;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Formatter {
	/**
	 * Maps index 0 to Monday through 6 to Sunday, the order dayOfWeekName and dayOfWeekNames use.
	 */
	private static int[] dayOfWeekIds = {
		Calendar.MONDAY,
		Calendar.TUESDAY,
		Calendar.WEDNESDAY,
		Calendar.THURSDAY,
		Calendar.FRIDAY,
		Calendar.SATURDAY,
		Calendar.SUNDAY
	};

	private static DateFormat fileTimestampFormat;
	public static DateFormat dateFormat;
	private static DateFormat timeFormat;
	private static DateFormat timeAmPmFormat;
	public static String dayUnit;
	public static String hourUnit;
	public static String minuteUnit;

	public static Collator collator;

	static {
		// Locale.US keeps the digits ASCII whatever the device language, so timestamps read the
		// same everywhere.
		Formatter.fileTimestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		// The medium date format of the device locale.
		Formatter.dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		// 24-hour time, which formatDateTime puts after the date.
		Formatter.timeFormat = new SimpleDateFormat("H:mm:ss", Locale.US);
		Formatter.timeAmPmFormat = new SimpleDateFormat("h:mm:ss aa", Locale.US);
		// With these one-letter units, formatDuration can find the hour unit with indexOf when it
		// trims days.
		Formatter.dayUnit = "d";
		Formatter.hourUnit = "h";
		Formatter.minuteUnit = "m";

		collator = Collator.getInstance(Locale.getDefault());
	}

	/**
	 * index must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static String dayOfWeekName(int index) {
		// LENGTH_LONG gives full day names.
		return DateUtils.getDayOfWeekString(Formatter.dayOfWeekIds[index], DateUtils.LENGTH_LONG);
	}

	public static String[] dayOfWeekNames() {
		String[] names = new String[7];
		int i;
		for(i = 0; i < 7; ++i) {
			names[i] = DateUtils.getDayOfWeekString(Formatter.dayOfWeekIds[i], DateUtils.LENGTH_LONG);
		}
		return names;
	}

	/**
	 * Values above 1048576 are divided by 1048576 and tagged GB, others by 1024 and tagged MB,
	 * with fewer decimals as the number grows: 5242880 gives "5.00GB", 20971520 gives "20.0GB",
	 * and exactly 1048576 stays "1024MB". String.format uses the default locale, so the decimal
	 * mark may be a comma.
	 */
	public static String formatSize(long size) {
		String str;
		if(size > 1048576) {
			float sizeGB = ((float) size) / 1048576;
			if(sizeGB > 99) {
				str = String.valueOf((int)sizeGB) + "GB";
			}
			else if(sizeGB > 9) {
				str = String.format("%.1f", Float.valueOf(sizeGB)) + "GB";
			}
			else {
				str = String.format("%.2f", Float.valueOf(sizeGB)) + "GB";
			}
		}
		else {
			float sizeMB = ((float)size) / 1024;
			if(sizeMB > 99) {
				str = String.valueOf((int)sizeMB) + "MB";
			}
			else if(sizeMB > 9) {
				str = String.format("%.1f", Float.valueOf(sizeMB)) + "MB";
			}
			else {
				str = String.format("%.2f", Float.valueOf(sizeMB)) + "MB";
			}
		}
		return str;
	}

	/**
	 * Keeps empty pieces: "a,,b" gives ["a", "", "b"], a trailing separator gives a trailing "",
	 * and "" gives [""].
	 */
	public static String[] split(String text, char c) {
		int lastpos = 0;
		ArrayList<String> list = new ArrayList();
		while(true) {
			int pos = text.indexOf(c, lastpos);
			if(pos == -1) {
				break;
			}
			list.add(text.substring(lastpos, pos));
			lastpos = pos + 1;
		}
		list.add(text.substring(lastpos));
		String[] array = new String[list.size()];
		array = list.toArray(array);
		list.clear();
		return array;
	}

	/**
	 * Same loop as split, but drops pieces that are empty or exactly one space: "a, ,b," gives
	 * ["a", "b"], while " b" keeps its space.
	 */
	static String[] splitNonEmpty(String text, char c) {
		int lastpos = 0;
		ArrayList<String> list = new ArrayList();
		while(true) {
			int pos = text.indexOf(c, lastpos);
			if(pos == -1) {
				break;
			}
			String word = text.substring(lastpos, pos);
			if(word.length() != 0 && !word.equals(" ")) {
				list.add(word);
			}
			lastpos = pos + 1;
		}
		String lastN = text.substring(lastpos);
		if(lastN.length() != 0 && !lastN.equals(" ")) {
			list.add(lastN);
		}
		String[] array = new String[list.size()];
		array = list.toArray(array);
		list.clear();
		return array;
	}

	/**
	 * Same thresholds and units as formatSize, but always with two decimals: 1536 gives "1.50MB".
	 */
	public static String formatSizeShort(long size) {
		String str;
		if(size > 1048576) {
			str = String.format("%.2f", Float.valueOf(((float)size) / 1048576)) + "GB";
		}
		else {
			str = String.format("%.2f", Float.valueOf(((float)size) / 1024)) + "MB";
		}
		return str;
	}

	/**
	 * Picks the unit by byte thresholds: 1536 gives "1.50KB", 3221225472 gives "3.00GB", and
	 * exactly 1073741824 gives "1024.00MB".
	 */
	public static String formatSizeAuto(long size) {
		String str;
		if(size > 1073741824) {
			str = String.format("%.2f", Float.valueOf(((float)size) / 1073741824)) + "GB";
		}
		else if(size > 1048576) {
			str = String.format("%.2f", Float.valueOf(((float)size) / 1048576)) + "MB";
		}
		else {
			str = String.format("%.2f", Float.valueOf(((float)size) / 1024)) + "KB";
		}
		return str;
	}

	/**
	 * Divides by 1000; at 1000 or more it divides by 10 again to get hundredths of a GHz and drops
	 * trailing zero decimals: 1512000 gives "1.51GHz", 2000000 gives "2GHz", 800000 gives
	 * "800MHz". Integer division truncates, so 1519999 also gives "1.51GHz".
	 */
	public static String formatFrequency(int frequency) {
		String str;
		if(frequency == 0) {
			str = "n/a";
		}
		else {
			frequency = frequency / 1000;
			if(frequency >= 1000) {
				frequency = frequency / 10;
				if(frequency % 100 == 0) {
					str = String.valueOf(frequency / 100) + "GHz";
				}
				else if(frequency % 10 == 0) {
					str = String.format("%.1f", Float.valueOf((float)frequency / 100)) + "GHz";
				}
				else {
					str = String.format("%.2f", Float.valueOf((float)frequency / 100)) + "GHz";
				}
			}
			else {
				str = String.valueOf(frequency) + "MHz";
			}
		}
		return str;
	}

	/**
	 * Seconds show only below a minute. From 60 up it shows minutes, then hours with zero-padded
	 * minutes, and once there are days only days and hours: 125 gives "2m", 3900 gives "1h05m",
	 * 90000 gives "1d1h".
	 */
	public static String formatDuration(long seconds) {
		if(seconds == 0 || seconds == Long.MAX_VALUE) return "n/a";

		StringBuilder builder = new StringBuilder();
		boolean isNegative = false;
		if(seconds < 0) {
			isNegative = true;
			seconds = -seconds;
		}

		if (seconds < 60)
			builder.append(seconds).append('s');
		else {
			long minutes = seconds / 60;
			long value2 = minutes % 60;

			builder.append(value2).append(minuteUnit);

			long hours = minutes / 60;
			if(hours != 0) {
				if(value2 < 10) {
					builder.insert(0, '0');
				}
				value2 = hours % 24;
				builder.insert(0, hourUnit);
				builder.insert(0, value2);
				long days = hours / 24;
				if(days != 0) {
					builder.insert(0, dayUnit);
					builder.insert(0, days);
					// Cuts everything after the first hour unit, which removes the minutes:
					// "1d1h00m" becomes "1d1h".
					builder.delete(builder.indexOf(hourUnit) + 1, builder.length());
				}
			}

		}

		if(isNegative) {
			builder.insert(0, '-');
		}

		return builder.toString();
	}

	/**
	 * Unlike formatDuration, it keeps seconds and hundredths at every size and pads only the
	 * seconds to two digits.
	 */
	public static String formatSeconds(float seconds) {
		long totalSeconds = (long)seconds;
		long secondPart = totalSeconds % 60;
		String str = "";
		// Hundredths are truncated. For example, 3725.5 gives "1h2m05.50s".
		long hundredths = ((long)(seconds * 100)) % 100;
		if(hundredths < 10) {
			str = str + ".0" + hundredths + "s";
		}
		else {
			str = str + "." + hundredths + "s";
		}
		if(secondPart < 10) {
			str = "0" + secondPart + str;
		}
		else {
			str = secondPart + str;
		}
		long totalMinutes = totalSeconds / 60;
		if(totalMinutes != 0) {
			str = totalMinutes % 60 + Formatter.minuteUnit + str;
			long totalHours = totalMinutes / 60;
			if(totalHours != 0) {
				str = totalHours % 24 + Formatter.hourUnit + str;
				long days = totalHours / 24;
				if(days != 0) {
					str = days + Formatter.dayUnit + str;
				}
			}
		}

		return str;
	}

    /**
     * Divides by 100, and a multiple of 10 gets an extra "0" so two decimals show: 1234 gives
     * "12.34%", 1250 gives "12.50%", 1200 gives "12.00%".
     */
    public static String formatPercent(long percent) {
        if (percent % 10 == 0)
            return percent / 100f + "0%";
        else
            return percent / 100f + "%";
    }

    public static String formatPlainPercent(long percent) {
        return percent + "%";
    }

	/**
	 * Values below 10 get a leading zero: 7 gives "07", 12 gives "12".
	 */
	public static String twoDigits(int value) {
		String text;
		if(value < 10) {
			text = "0" + String.valueOf(value);
		}
		else {
			text = String.valueOf(value);
		}

		return text;
	}

	/**
	 * Values under 10000 are first multiplied by 1000, then handled with formatFrequency's steps
	 * but labelled mV: 3700 gives "3700mV", 4123456 gives "4123.45mV".
	 */
	public static String formatVoltage(int voltage) {
		String str;
		if(voltage == 0) {
			str = "n/a";
		}
		else {
			if(voltage < 10000) {
				voltage *= 1000;
			}

			if(voltage >= 1000) {
				voltage = voltage / 10;
				if(voltage % 100 == 0) {
					str = String.valueOf(voltage / 100) + "mV";
				}
				else if(voltage % 10 == 0) {
					str = String.format("%.1f", Float.valueOf((float)voltage / 100)) + "mV";
				}
				else {
					str = String.format("%.2f", Float.valueOf((float)voltage / 100)) + "mV";
				}
			}
			else {
				str = String.valueOf(voltage) + "mV";
			}
		}

		return str;
	}

	public static String now() {
		return format(new Date());
	}

	public static String format(Date date) {
		return fileTimestampFormat.format(date);
	}

	/**
	 * Returns null when the text does not match the timestamp pattern.
	 */
	public static Date parse(String text) {
		Date date = null;
		try {
			date = fileTimestampFormat.parse(text);
		} catch (ParseException ignored) { }
		return date;
	}

	public static String formatDateTime(Date date) {
		return formatDateTimeSafe(date);
	}

	/**
	 * If formatting throws ArrayIndexOutOfBoundsException, the current time is formatted instead,
	 * so the result may not match the given date.
	 */
	private static String formatDateTimeSafe(Date date) {
		String datetime;

        try {
            datetime = dateFormat.format(date) + " " + timeFormat.format(date);
        }
        catch(ArrayIndexOutOfBoundsException e) {
            date = new Date();
            datetime = dateFormat.format(date) + " " + timeFormat.format(date);
        }

		return datetime;
	}

    /**
     * Texts over 50 characters keep their first 50 plus an ellipsis, so the result has at most 51
     * characters.
     */
    public static String truncate(String text) {
        if (text.length() > 50)
            text = text.substring(0, 50) + "\u2026";
        return text;
    }
}
