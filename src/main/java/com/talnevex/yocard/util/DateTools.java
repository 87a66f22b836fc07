/*
 * Static helpers that convert dates between SQL text, "/Date(ms±hhmm)/" JSON strings, Unix
 * seconds, and formatted strings, and that build a localized coupon expiry label. Parsers log
 * failures and return null or a caller-supplied fallback instead of throwing. toSQL and fromSQL
 * share the single SQL_DATE_FORMAT instance.
 */
package com.talnevex.yocard.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.tools.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTools {
    /**
     * Sentinel that toTimestamp returns for a null date and that fromTimestamp maps back to null.
     */
    public static long EMPTY_TIMESTAMP = -1;
    public static int MILLISECONDS_IN_ONE_SECOND = 1000;
    public static int SECOND_IN_ONE_MINUTE = 60;

    private static final String TAG = "DateUtils";// must be up to 23 chars!

    private static final SimpleDateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A null date becomes the empty string.
     */
    public static String toSQL(Date date) {
        return date == null ? "" : SQL_DATE_FORMAT.format(date);
    }

    /**
     * Returns null for empty or unparsable text; a parse error is logged.
     */
    public static Date fromSQL(String dateString) {
        Date date = null;
        if (!TextUtils.isEmpty(dateString)) {
            try {
                date = SQL_DATE_FORMAT.parse(dateString);
            } catch (ParseException e) {
                Utils.logError(TAG, e);
            }
        }
        return date;
    }

    /**
     * Returns the text between the first "(" and the first ")", offset included, e.g.
     * "/Date(1400000000000+0200)/" gives "1400000000000+0200". Null, empty or "null" input yields
     * null. The input is expected to contain both parentheses.
     */
    public static String parseJsonDate(String jsonDate) {
        String milliseconds = null;

        if (jsonDate != null && jsonDate.length() != 0 && !"null".equals(jsonDate)) {
            milliseconds = jsonDate.substring(jsonDate.indexOf("(")
                    + 1, jsonDate.indexOf(")"));
        }

        return milliseconds;
    }

    public static Date parseDateFromJson(String jsonDate) {
        return parseDateFromJson(jsonDate, null);
    }

    public static Date parseDateFromJson(String jsonDate, Date falback) {
        Date result = falback;

        if (jsonDate != null && jsonDate.length() != 0 && !"null".equals(jsonDate)) {
            // Group 2 captures the milliseconds, lazily and with an optional leading minus. Group
            // 3 captures an optional offset starting with + or -, e.g.
            // "/Date(1400000000000+0200)/" gives "1400000000000" and "+0200".
            String JSONDateToMilliseconds = "\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/";
            Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
            Matcher matcher = pattern.matcher(jsonDate);

            // The match result is ignored; if the text does not match, group(3) throws
            // IllegalStateException, which is caught, and the fallback is returned.
            matcher.matches();

            try {
                String tzone = matcher.group(3);
                // Because the pattern matched the whole string, this leaves only group 2, the
                // millisecond count.
                String resultString = matcher.replaceAll("$2");
                Calendar calendar = new GregorianCalendar();
                if (tzone != null) {
                    // The zone changes only the calendar's fields; getTime returns the same
                    // instant with or without it.
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT" + tzone));
                }

                calendar.setTimeInMillis(Long.valueOf(resultString));
                result = calendar.getTime();
            } catch (Exception e) {
                Utils.logError(TAG, e);
            }
        }

        return result;
    }

    /**
     * Unlike parseDateFromJson, this adds the offset's raw value to the instant, e.g. "+0200" adds
     * 7,200,000 ms. With no offset the ID becomes "GMTnull", which resolves to GMT and adds 0.
     */
    public static Date parseDateFromJsonNet(String jsonDate, Date falback) {
        Date result = falback;

        if (jsonDate != null && jsonDate.length() != 0 && !"null".equals(jsonDate)) {
            String JSONDateToMilliseconds = "\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/";
            Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
            Matcher matcher = pattern.matcher(jsonDate);

            matcher.matches();

            try {
                String tzone = matcher.group(3);                               
                String resultString = matcher.replaceAll("$2");
                Calendar calendar = new GregorianCalendar();
                TimeZone timeZone = TimeZone.getTimeZone("GMT" + tzone);

                calendar.setTimeInMillis(Long.valueOf(resultString));
                calendar.add(Calendar.MILLISECOND,timeZone.getRawOffset());
                result = calendar.getTime();
            } catch (Exception e) {
                Utils.logError(TAG, e);
            }
        }

        return result;
    }

    /**
     * The tzone is appended to "GMT", e.g. "+0200". A new formatter is created on each call.
     */
    public static String formatDate(Date date,String tzone){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"+tzone));
        return  sdf.format(date);
    }

    public static String dateToJsonNet(Calendar date){
        String result = "";
        if(date != null){
            // Whole hours of the raw offset only, without daylight saving. +5:30 gives 19,800,000
            // / 3,600,000 = 5, so the suffix is "+0500".
            long offsetHours = (long)(date.getTimeZone().getRawOffset() / DateUtils.HOUR_IN_MILLIS);
            String hoursOffset = String.format("%02d",Math.abs(offsetHours));
            // For example, 1000 ms in a UTC calendar gives "/Date(1000+0000)/"; a null calendar
            // gives "".
            result = String.format("/Date(%s%s00)/", date.getTimeInMillis(), offsetHours >= 0 ? "+" + hoursOffset : "-" + hoursOffset);
        }
        return result;
    }

    public static long parseDateFromUnixString(String unix, int falback) {
        long unixTime;
        try{
            // Parses at most the first 13 characters, the length of a millisecond epoch; text that
            // is not numeric logs the error and returns falback.
            unixTime = Long.parseLong(TextUtils.substring(unix, 0, 13));
        }catch (NumberFormatException e){
            Utils.logError(TAG, e);
            unixTime = falback;
        }
        return unixTime;
    }

    /**
     * Seconds since the epoch, with the milliseconds truncated; a null date gives EMPTY_TIMESTAMP.
     */
    public static long toTimestamp(Date date) {
        return date != null ? date.getTime() / 1000 : EMPTY_TIMESTAMP;
    }

    public static Date fromTimestamp(long timeStamp) {
        return timeStamp != EMPTY_TIMESTAMP ? new Date(timeStamp * 1000) : null;
    }

    /**
     * Treats the time left until validToDate as a UTC date counted from the epoch, so the calendar
     * fields read as elapsed years, months and days. For 40 days the date is 1970-02-10: month 1,
     * week (10-1)/7 = 1, giving coupon_month with 1. A day of month of 22 or more makes week 3,
     * which rounds the month up. Less than one full day left, or a past date, returns null.
     */
    public static String simpleCouponDateExpiration(Context context, Date validFromDate, Date validToDate) {
        String expDate = null;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        final long timeDelta =
                validToDate.getTime() - System.currentTimeMillis();

        calendar.setTimeInMillis(timeDelta);

        int days = (int) Math.floor(timeDelta / DateUtils.DAY_IN_MILLIS);

        if (days > 0) {
            int year = calendar.get(Calendar.YEAR) - 1970;
            int month = calendar.get(Calendar.MONTH);
            int week = (calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7;
            int day = calendar.get(Calendar.DAY_OF_MONTH) - 1;

            if (year > 0) {
                expDate = context.getResources().getString(R.string.coupon_years, year);
            } else if (month > 0) {
                if (week > 2) {
                    month++;
                }
                expDate = context.getResources().getString(R.string.coupon_month, month);
            } else if (week > 0) {
                expDate = context.getResources().getString(R.string.coupon_weeks, week);
            } else if (day > 0) {
                expDate = context.getResources().getString(R.string.coupon_days, day);
            } else {
                expDate = DateFormat.format("dd.MM.yyyy", validToDate).toString();
            }
        }

        return expDate;
    }
}
