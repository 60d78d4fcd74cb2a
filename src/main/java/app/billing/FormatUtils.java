/*
 * Static helpers that turn raw numbers and dates into display strings: sizes, CPU frequencies,
 * voltages, durations, percentages, day names and timestamps, plus two string splitters and a
 * truncater. The DateFormat, Collator and unit fields are shared static state. The day, hour and
 * minute unit strings are public, so the labels used by formatDuration and formatSeconds can be
 * replaced. Numbers formatted through String.format follow the default locale, so the decimal
 * separator may be a comma.
 */
package app.billing;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class FormatUtils
{
	/**
	 * Index 0 is Monday and index 6 is Sunday, whatever the locale's first day of the week is.
	 */
	private static int[]        dayOrder            = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

	/**
	 * A fixed US-locale pattern with no colons or spaces, so stamps can go into file names;
	 * parseTimestamp reads the same pattern back.
	 */
	private static DateFormat   fileStampFormat     = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    public static DateFormat    dateFormat          = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	private static DateFormat   time24Format        = new SimpleDateFormat("H:mm:ss", Locale.US);
	private static DateFormat   time12Format        = new SimpleDateFormat("h:mm:ss aa", Locale.US);


    public static String        dayUnit             = "d";
    public static String        hourUnit            = "h";
    public static String        minuteUnit          = "m";

    public static Collator      collator            = Collator.getInstance(Locale.getDefault());

	/**
	 * A day outside 0 to 6 throws ArrayIndexOutOfBoundsException.
	 */
	public static String dayName(int day)
	{
		// LENGTH_LONG gives the full day name.
		return DateUtils.getDayOfWeekString(dayOrder[day], DateUtils.LENGTH_LONG);
	}

	public static String[] dayNames()
	{
		String[] names = new String[7];
		for (int i = 0; i < 7; i++)
			names[i] = DateUtils.getDayOfWeekString(dayOrder[i], DateUtils.LENGTH_LONG);
		return names;
	}

	/**
	 * The input is in kilobytes: above 1048576 it is shown in GB, otherwise in MB, and the
	 * decimals drop as the value grows (two up to 9, one up to 99, none above). For example, 2048
	 * gives 2.00MB, 20480 gives 20.0MB, 5242880 gives 5.00GB, and exactly 1048576 gives 1024MB.
	 */
	public static String formatSize(long size)
	{
		float floatVal;
		if (size > 1048576)
		{
			floatVal = (float)size / 1048576.0F;

			if (floatVal > 99.0F)
				return Integer.toString((int)floatVal) + "GB";
			if (floatVal > 9.0F)
				return String.format("%.1f", new Object[] { Float.valueOf(floatVal) }) + "GB";
			return String.format("%.2f", new Object[] { Float.valueOf(floatVal) }) + "GB";
		}

		floatVal = (float)size / 1024.0F;
		if (floatVal > 99.0F)
			return Integer.toString((int)floatVal) + "MB";
		if (floatVal > 9.0F)
			return String.format("%.1f", new Object[] { Float.valueOf(floatVal) }) + "MB";
		return String.format("%.2f", new Object[] { Float.valueOf(floatVal) }) + "MB";
	}

	/**
	 * Keeps every empty piece, unlike String.split, which takes a regex and drops trailing
	 * empties. For example, "a,,b," on ',' gives a, empty, b, empty, and an empty text gives one
	 * empty string.
	 */
	public static String[] split(String text, char sep) {
		ArrayList<String> parts = new ArrayList<String>();

		int j = 0;

		int index = text.indexOf(sep, j);
		while (true) {
			if (index == -1) {
				String s = text.substring(j);
				parts.add(s);
				String[] result = parts.toArray(new String[parts.size()]);
				parts.clear();
				return result;
			}
			parts.add(text.substring(j, index));
			j = index + 1;
			index = text.indexOf(sep, j);
		}
	}

    /**
     * Drops pieces that are empty or exactly one space; for example, "a, ,b," on ',' gives just a
     * and b.
     */
    static String[] splitNonEmpty(String text, char sep)
    {
        ArrayList<String> arrayList = new ArrayList<String>();
        int index = 0, last = 0;

        for(;;)
        {
            last = text.indexOf(sep, index);
            if (last == -1) {
                String value = text.substring(index);
                if (value.length() != 0 && !value.equals(" "))
                    arrayList.add(value);
                String[] split = arrayList.toArray(new String[arrayList.size()]);
                arrayList.clear();
                return split;
            }
            String value = text.substring(index, last);
            if (value.length() != 0 && !value.equals(" "))
                arrayList.add(value);
            index = last+1;
        }
    }

	/**
	 * Takes the same kilobyte input as formatSize but always shows two decimals; for example, 1536
	 * gives 1.50MB.
	 */
	public static String formatSizeMb(long size)
	{
		float f;
		if (size > 1048576L)
		{
			f = (float)size / 1048576.0F;
			return String.format("%.2f", new Object[] { Float.valueOf(f) }) + "GB";
		}
		f = (float)size / 1024.0F;
		return String.format("%.2f", new Object[] { Float.valueOf(f) }) + "MB";
	}

	/**
	 * Takes bytes and picks KB, MB or GB by strictly greater thresholds, always with two decimals;
	 * for example, 1536 gives 1.50KB, and exactly 1048576 stays at 1024.00KB.
	 */
	public static String formatSizeAuto(long size)
	{
		float f;
		if (size > 1073741824L) {
			f = (float)size / 1024.0F / 1024.0F / 1024.0F;
			return String.format("%.2f", f) + "GB";
		}
		if (size > 1048576L) {
			f = (float)size / 1024.0F / 1024.0F;
			return String.format("%.2f", f) + "MB";
		}
		f = (float)size / 1024.0F;
		return String.format("%.2f", f) + "KB";
	}

	/**
	 * Divides by 1000 and shows MHz below 1000, otherwise GHz without trailing zeros. For example,
	 * 1512000 gives 1.51GHz, 1500000 gives 1.5GHz, 2000000 gives 2GHz, 300000 gives 300MHz, and
	 * zero gives n/a.
	 */
	public static String formatFrequency(int frequency)
	{
		if (frequency == 0) {
			return "n/a";
		}
		frequency /= 1000;
		if (frequency >= 1000)
		{
			// Integer division drops the last MHz digit, so 1518 MHz also shows as 1.51GHz.
			int i = frequency / 10;
			if (i % 100 == 0) {
				return Integer.toString(i / 100) + "GHz";
			}
			if (i % 10 == 0) {
				return String.format("%.1f", new Object[] { Float.valueOf(i / 100.0F)}) + "GHz";
			}
			return String.format("%.2f", new Object[] { Float.valueOf(i / 100.0F) }) + "GHz";
		}
		return Integer.toString(frequency) + "MHz";
	}

	/**
	 * Zero and Long.MAX_VALUE mean no value. Under a minute it shows seconds, so 45 gives 45s.
	 * From a minute on, seconds are dropped, minutes get two digits once hours appear, and days
	 * replace the minutes: 3725 gives 1h02m and 90000 gives 1d1h with the default units.
	 */
	public static String formatDuration(long seconds)
	{
		if ((seconds == 0L) || (seconds == Long.MAX_VALUE)) {
			return "n/a";
		}
		StringBuilder builder = new StringBuilder();
		boolean neg = false;
		if (seconds < 0) {
			seconds = -seconds;
			neg = true;
		}
		if (seconds >= 60)
		{
			long s = seconds / 60L;
			long h = s / 60L;
			s = s % 60;
			builder.append(s).append(minuteUnit);
			if (h != 0L)
			{
				if (s < 10)
					builder.insert(0, "0");
				builder.insert(0, hourUnit);
				builder.insert(0, h % 24L);
				long d = h / 24L;
				if (d != 0L) {
					builder.insert(0, dayUnit);
					builder.insert(0, d);
					// Deletes everything after the hour unit, so with days only days and hours
					// remain.
					builder.delete(builder.indexOf(hourUnit) + 1, builder.length());
				}
			}
		}
		else {
			builder.append(seconds).append('s');
		}
		if (neg)
			builder.insert(0, "-");
		return builder.toString();
	}

	/**
	 * Always shows two-digit seconds with truncated hundredths, adding unpadded minutes, then
	 * hours and days, only when they are non-zero. For example, 5.25 gives 05.25s, 125.5 gives
	 * 2m05.50s and 3725.0 gives 1h2m05.00s.
	 */
	public static String formatSeconds(float value)
	{
		long l1 = (long)value;
		String str;
		long s = l1 % 60;
		long ms = (long)(value * 100.0F) % 100;
		if (ms < 10)
			str = ".0" + ms + "s";
		else
			str = "." + ms + "s";
		if (s < 10)
			str = "0" + s + str;
		else {
			str = s + str;
		}
		long l2 = l1 / 60;
		if (l2 != 0)
		{
			l2 %= 60;
			str = l2 + minuteUnit + str;
			l1 = l1 / 60 / 60;
			if (l1 != 0)
			{
				str = l1 % 24 + hourUnit + str;
				l1 = l1 / 24;
				if (l1 != 0) {
					str = l1 + dayUnit + str;
				}
			}
		}
		return str;
	}

    /**
     * The value is in hundredths of a percent. A zero last digit adds back the zero that float
     * printing drops, so 1250 gives 12.50%, 1200 gives 12.00% and 1234 gives 12.34%.
     */
    public static String formatPercent(long value) {
        if (value % 10 == 0)
            return value/100.0f + "0%";
        return value/100.0f + "%";
    }

    public static String formatPercentInt(long value) {
        return value + "%";
    }

    /**
     * Pads 0 to 9 with a leading zero; for example, 7 gives 07.
     */
    public static String twoDigits(int n) {
        return (n<10) ? "0"+String.valueOf(n):String.valueOf(n);
    }

    /**
     * Values under 10000 are first multiplied by 1000, so 3800 and 3800000 both give 3800mV.
     * Otherwise the last digit is dropped and the rest is shown with up to two decimals, so
     * 3812345 gives 3812.34mV; zero gives n/a.
     */
    public static String formatVoltage(int voltage)
    {
        if (voltage == 0) {
            return "n/a";
        }
        if (voltage < 10000)
            voltage *= 1000;

        if (voltage >= 1000)
        {
            int i = voltage / 10;
            if (i % 100 == 0) {
                return Integer.toString(i / 100) + "mV";
            }
            if (i % 10 == 0) {
                return String.format("%.1f", new Object[] { Float.valueOf(i / 100.0F) }) + "mV";
            }
            return String.format("%.2f", new Object[] { Float.valueOf(i / 100.0F) }) + "mV";
        }
        return Integer.toString(voltage) + "mV";
    }

	public static String currentTimestamp()
	{
		return fileStampFormat.format(new Date());
	}

	public static String formatTimestamp(Date date) {
		return fileStampFormat.format(date);
	}

	/**
	 * Logs and returns null when the text does not match the stamp pattern.
	 */
	public static Date parseTimestamp(String timeStamp) {
		try {
			return fileStampFormat.parse(timeStamp);
		} catch (ParseException e) {
			Log.w("android_tuner", "Failed to parse " + timeStamp, e);
		}
		return null;
	}

	public static String formatDate(Date date) {
		return formatDateTime(null, date);
	}
	
	/**
	 * A null context forces the 24-hour clock. If 24-hour formatting throws
	 * ArrayIndexOutOfBoundsException, the current time is shown instead of the given date.
	 */
	public static String formatDateTime(Context context, Date date) {
		if (context == null || android.text.format.DateFormat.is24HourFormat(context))
		{
			try
			{
				return dateFormat.format(date) + " " + time24Format.format(date);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				Date now = new Date();
				return dateFormat.format(now) + " " + time24Format.format(now);
			}
		}
		return dateFormat.format(date) + " " + time12Format.format(date);
	}
	
	/**
	 * Keeps at most 50 characters and marks a cut with an ellipsis; for example, a 51-character
	 * text becomes its first 50 characters plus one ellipsis.
	 */
	public static String truncate(String input) {
		if (input.length() <= 50) {
			return input;
		}
		return input.substring(0, 50) + "\u2026";
	}

}
