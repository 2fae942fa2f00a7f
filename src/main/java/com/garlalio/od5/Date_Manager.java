/*
 * Reads calendar fields from one fixed date by formatting it with SimpleDateFormat patterns under
 * the locale captured at construction. Numeric fields are parsed to int and name fields are
 * returned as text. Each getter builds a fresh formatter, so the class holds no formatter state
 * between calls.
 */
package com.garlalio.od5;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Date_Manager {
    private Date today;
    private Locale locale;

    public Date_Manager(Date date) {
        today = date;
        // The default locale is read once here, so later changes to the default do not affect this
        // instance.
        locale = Locale.getDefault();
    }

    public int getDay() {
        return Integer.parseInt(new SimpleDateFormat("d", locale).format(today));
    }

    public int getDayOfWeek() {
        // Pattern "u" yields 1 for Monday through 7 for Sunday, whatever the locale's first day of
        // week.
        return Integer.parseInt(new SimpleDateFormat("u", locale).format(today));
    }

    public String getShorterDay() {
        return new SimpleDateFormat("E", locale).format(today);
    }

    public String getShortDay() {
        return new SimpleDateFormat("EEE", locale).format(today);
    }

    public String getLongDay() {
        return new SimpleDateFormat("EEEE", locale).format(today);
    }

    public String getShorterMonth() {
        // Returns the month number as text without padding, e.g. "3" for March.
        return new SimpleDateFormat("M", locale).format(today);
    }

    public String getShortMonth() {
        return new SimpleDateFormat("MMM", locale).format(today);
    }

    public String getLongMonth() {
        return new SimpleDateFormat("MMMM", locale).format(today);
    }

    public int getYear() {
        return Integer.parseInt(new SimpleDateFormat("yyyy", locale).format(today));
    }

    public int getDayInYear() {
        return Integer.parseInt(new SimpleDateFormat("D", locale).format(today));
    }

    public int getWeekInYear() {
        // Week numbering follows the locale's first day of week and minimal days in the first
        // week.
        return Integer.parseInt(new SimpleDateFormat("w", locale).format(today));
    }

    public String getGMT() {
        return new SimpleDateFormat("z", locale).format(today);
    }
}
