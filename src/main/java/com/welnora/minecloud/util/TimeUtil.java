/*
 * Converts between epoch seconds and calendar fields, and formats dates and durations for display.
 * getYear, toEpochSeconds, getMonth, getDayOfMonth and getStartOfDay use the time zone captured
 * when the class loads, while the other methods use the default zone at call time. Most helpers
 * take seconds and multiply by 1000 for Calendar, but isSameYear takes milliseconds, and the
 * Date-based formatters go through Android's DateUtils.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    private static final String TAG = TimeUtil.class.getSimpleName();

    /**
     * Captured once when the class loads, so a later change of the device time zone is not seen by
     * the methods that use it.
     */
    private final static TimeZone DEFAULT_TIME_ZONE;

    static {
        DEFAULT_TIME_ZONE = TimeZone.getDefault();
    }

    public static int getYear(long seconds) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(1000 * seconds);
        // Setting the zone after the instant keeps the instant and recomputes the fields in that
        // zone. For example, an instant just after the UTC new year reads as the previous year in
        // a zone west of UTC.
        c.setTimeZone(DEFAULT_TIME_ZONE);
        return c.get(Calendar.YEAR);
    }

    public static long toEpochSeconds(int year, int month, int day) {
        // month is zero-based, as in Calendar, so 0 is January. The result is local midnight of
        // that day, in epoch seconds.
        Calendar c = new GregorianCalendar(year, month, day);
        c.setTimeZone(DEFAULT_TIME_ZONE);
        return c.getTimeInMillis() / 1000;
    }

    public static String formatDateTime(Context context, Date date) {
        if (context == null || date == null) {
            return "";
        }

        // These flags produce only the abbreviated month name, without day or year. A null context
        // or date gives an empty string.
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH |
                DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_NO_YEAR);
    }

    public static String formatDateTimeWithFlags(Context context, Date date,
                                                 boolean bShowYear, boolean bShowTime) {
        if (context == null || date == null) {
            return "";
        }

        // Without the year, the date is shown with an abbreviated month and no year. bShowTime
        // adds the time of day to either form.
        int flag = bShowYear ? (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_ABBREV_MONTH) : (DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);

        if (bShowTime) {
            flag = flag | DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, date.getTime(), flag);
    }

    public static String formatDate(Long second) {
        // second is a boxed Long, so null throws NullPointerException on unboxing. Zero or a
        // negative value gives an empty string.
        if (second <= 0)
            return "";
        String format = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Formats in the current default time zone, not in DEFAULT_TIME_ZONE.
        return simpleDateFormat.format(new Date(second * 1000));
    }

    public static boolean isSameDaySeconds(long seconds1, long seconds2) {
        // Both calendars use the default zone at call time, not DEFAULT_TIME_ZONE.
        Calendar now = Calendar.getInstance();
        now.clear();
        now.setTimeInMillis(seconds1 * 1000);

        Calendar data = Calendar.getInstance();
        data.clear();
        data.setTimeInMillis(seconds2 * 1000);

        return isSameCalendarDay(now, data);
    }

    public static boolean isSameCalendarDay(final Calendar dt1, final Calendar dt2) {
        // Compares each calendar's local fields in its own zone. Calendars set to different zones
        // are therefore compared by their local dates, not by instant.
        return 	dt1.get(Calendar.MONTH) == dt2.get(Calendar.MONTH) &&
                dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR) &&
                dt1.get(Calendar.DAY_OF_MONTH) == dt2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameDate(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance(TimeZone.getDefault());
        // Calendar.setTime reads the date's time, so a null date throws NullPointerException.
        c1.setTime(date1);

        Calendar c2 = Calendar.getInstance(TimeZone.getDefault());
        c2.setTime(date2);

        return isSameCalendarDay(c1, c2);
    }

    public static int getMonth(long seconds) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(1000 * seconds);
        c.setTimeZone(DEFAULT_TIME_ZONE);
        // Calendar.MONTH is zero-based, so adding 1 yields 1 to 12.
        return c.get(Calendar.MONTH) + 1;
    }

    public static int getDayOfMonth(long seconds) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(1000 * seconds);
        c.setTimeZone(DEFAULT_TIME_ZONE);
        return c.get(Calendar.DATE);
    }

    public static long getStartOfDay(long seconds) {
        Calendar c1 = Calendar.getInstance();
        c1.clear();
        c1.setTimeZone(DEFAULT_TIME_ZONE);
        c1.setTimeInMillis(seconds * 1000);

        Calendar c2 = Calendar.getInstance();
        c2.clear();
        c2.setTimeZone(DEFAULT_TIME_ZONE);
        c2.set(Calendar.YEAR, c1.get(Calendar.YEAR));
        c2.set(Calendar.MONTH, c1.get(Calendar.MONTH));
        c2.set(Calendar.DAY_OF_MONTH, c1.get(Calendar.DAY_OF_MONTH));
        // Calendar.HOUR is the 12-hour field. After clear(), AM_PM resolves to AM, so 0 here means
        // midnight.
        c2.set(Calendar.HOUR, 0);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);

        // Local midnight of the given instant's day in DEFAULT_TIME_ZONE, in epoch seconds.
        return c2.getTimeInMillis() / 1000;
    }

    public static String formatDuration(long duration) {
        // Negative durations show as 0 seconds, durations under 60 as seconds, and longer ones as
        // whole minutes with the remainder dropped. For example, 59 gives 59 with the seconds
        // string and 125 gives 2 with the minute string.
        if (duration < 0) {
            return String.format(Locale.getDefault(), AppApplication.getInstance().getString(R.string
                    .seconds), 0);
        } else if (duration < 60) {
            return String.format(Locale.getDefault(), AppApplication.getInstance().getString(R.string
                    .seconds), duration);
        } else {
            return String.format(Locale.getDefault(), AppApplication.getInstance().getString(R.string
                    .minute), duration / 60);
        }
    }

    /**
     * Takes milliseconds, unlike the seconds-based helpers, and compares against the current year
     * in the default zone at call time.
     */
    public static boolean isSameYear(long millis) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        now.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == year;
    }
}
