/*
 * Shifts a date by whole days through a Calendar in the default time zone, keeping the time of
 * day; Jan 31 plus 1 gives Feb 1.
 */
package me.cytafen.customer.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /** The date days later (earlier when negative). */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
