/*
 * Reads the device clock three ways: as a KMPDFDate built from calendar fields, as a compact digit
 * string, and as a test of whether today falls inside an inclusive yyyy-MM-dd range.
 */
package com.briribex.kmpdfkit.utils;

import android.text.format.Time;

import com.briribex.kmpdfkit.common.KMPDFDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KMTimeUtil {

    public static KMPDFDate getCurrentDate(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added to get 1 to 12.
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        KMPDFDate date = new KMPDFDate(year,month,day,hour,minute,sec,8);
        return date;
    }

    public static String getCurrentTimeString(){
        String regex = "yyyyMMddHHmmss";
        SimpleDateFormat format = new SimpleDateFormat(regex);
        // Yields 14 digits from year down to second, using the default locale and time zone.
        String str = format.format(new Date(System.currentTimeMillis()));

        return str;
    }

    /**在表示时间区间中（"yyyy-MM-dd";）
     * @param firstTime
     * @param secondTime
     * @return
     */
    public static boolean inTimeArea(String firstTime, String secondTime) {

        String[] first = firstTime.split("-");
        String[] second = secondTime.split("-");

        int firstYear, firstMonth, firstDay;
        int secondYear, secondMonth, secondDay;
        // Fewer than three dash-separated parts or a non-numeric part lands in the catch and
        // returns false; a null string throws earlier, at split.
        try
        {
            firstYear = Integer.parseInt(first[0]);
            firstMonth = Integer.parseInt(first[1]);
            firstDay = Integer.parseInt(first[2]);

            secondYear = Integer.parseInt(second[0]);
            secondMonth = Integer.parseInt(second[1]);
            secondDay = Integer.parseInt(second[2]);
        }
        catch(Exception e)
        {
            return false;
        }

        int nowYear,nowMonth,nowDay;
        Time now = new Time();
        now.setToNow();
        nowYear = now.year;
        // Time.month is also 0-based.
        nowMonth = now.month+1;
        nowDay = now.monthDay;

        // Month and day each fill two decimal digits, so comparing these integers compares dates;
        // both ends count as inside.
        int firstValue = firstYear*10000+firstMonth*100+firstDay;
        int secondValue = secondYear*10000+secondMonth*100+secondDay;
        int nowValue = nowYear*10000+nowMonth*100+nowDay;

        return (nowValue>=firstValue && nowValue<=secondValue) ;
    }
}
