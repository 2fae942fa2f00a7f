/*
 * Checks that a Date_Manager built for 2026-12-15T10:08:30Z, with the default zone set to UTC and
 * the locale to US, reports that date's numeric and named parts and its zone. The locale is
 * switched to French after construction, so the English names prove the names follow the locale in
 * force when the object was made.
 */
package com.garlalio.od5;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Date_ManagerTest {

    @Test
    public void formatsThePartsOfAFixedDateInTheLocaleOfItsCreation() {
        // The zone and locale defaults are JVM-wide, so they are saved here and restored in
        // finally for the tests that run after this one.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Locale.setDefault(Locale.US);
            Date_Manager date = new Date_Manager(Date.from(Instant.parse("2026-12-15T10:08:30Z")));
            Locale.setDefault(Locale.FRANCE);

            assertEquals(15, date.getDay());
            assertEquals(2, date.getDayOfWeek());
            assertEquals("Tue", date.getShorterDay());
            assertEquals("Tue", date.getShortDay());
            assertEquals("Tuesday", date.getLongDay());
            assertEquals("12", date.getShorterMonth());
            assertEquals("Dec", date.getShortMonth());
            assertEquals("December", date.getLongMonth());
            assertEquals(2026, date.getYear());
            // 2026 is not a leap year, so 1 December is day 335 and the 15th is day 349.
            assertEquals(349, date.getDayInYear());
            assertEquals(51, date.getWeekInYear());
            assertEquals("UTC", date.getGMT());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
