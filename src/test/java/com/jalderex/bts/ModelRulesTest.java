/*
 * Unit tests of rules that need no server: calendar-day arithmetic in DateSupport, the service's
 * date string in JSONSupport, Regime's schedule queries and completion, and Provider's colour
 * check. The helpers at the end build regimes and providers as service-shaped JSON. Every date and
 * time is placed relative to a fixed NOW at noon, so each case's day boundaries are known.
 */
package com.jalderex.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalderex.bts.model.Provider;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.utils.DateSupport;
import com.jalderex.bts.utils.JSONSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ModelRulesTest {

    /**
     * Fixed at noon, so results don't depend on when the tests run and a day holds groups both
     * before and after NOW.
     */
    private static final Date NOW = date(2026, Calendar.JUNE, 10, 12, 0);

    @Test
    public void dateSupportCountsCalendarDays() {
        // Two minutes apart, at the end of one month and the start of the next.
        Date lateEvening = date(2026, Calendar.JANUARY, 31, 23, 59);
        Date nextMorning = date(2026, Calendar.FEBRUARY, 1, 0, 1);

        // getDate cuts the time back to midnight of the same day.
        assertEquals(date(2026, Calendar.JANUARY, 31, 0, 0), DateSupport.getDate(lateEvening));
        // getNextDay gives the next day's midnight, and it rolls over into the next month.
        assertEquals(date(2026, Calendar.FEBRUARY, 1, 0, 0), DateSupport.getNextDay(lateEvening));
        assertTrue(DateSupport.areEqualDays(date(2026, Calendar.JANUARY, 31, 0, 0), lateEvening));
        assertFalse(DateSupport.areEqualDays(lateEvening, nextMorning));
        // two minutes apart, but across midnight
        assertEquals(1, DateSupport.getSignedDaysBetweenDates(lateEvening, nextMorning));
        // Going back from 00:01 on the next month's first day to 23:00 on this month's first day
        // spans just over 30 days of time. That is still 31 calendar days, and the sign is
        // negative because the second date is earlier.
        assertEquals(-31, DateSupport.getSignedDaysBetweenDates(nextMorning, date(2026, Calendar.JANUARY, 1, 23, 0)));
    }

    @Test
    public void parseDateReadsTheServiceFormOnlyAndIgnoresItsOffset() {
        // The offset is dropped, and the milliseconds are kept as written.
        assertEquals(new Date(1422741326739L), JSONSupport.parseDate("/Date(1422741326739+0200)/"));
        // Without an offset the test expects the epoch, Date(0), and not the milliseconds.
        assertEquals(new Date(0), JSONSupport.parseDate("/Date(1422741326739)/"));
    }

    @Test
    public void regimeAnswersTodaysAndImpendingGroupsAndCompletion() throws JSONException {
        // One group runs from 3 days ago to 5 days ahead. Its times are deliberately out of order:
        // 18:00 today is listed before 8:00 today.
        Regime regime = Regime.fromJSON(regime(
                group(day(-3), day(5), at(-1, 8), at(-1, 18), at(0, 18), at(0, 8), at(1, 8), at(2, 8), at(2, 18), at(3, 8))));

        // Today's groups come back in time order, even though the JSON has them reversed.
        assertEquals(Arrays.asList(at(0, 8), at(0, 18)), dates(regime.getTodaysScheduledGroups(NOW)));
        // only the first two days after today
        assertEquals(Arrays.asList(at(1, 8), at(2, 8), at(2, 18)),
                dates(regime.getImpendingScheduledGroups(DateSupport.getNextDay(NOW))));

        // three groups lie before noon today; two of them are done
        for (ScheduledGroup scheduledGroup : regime.getScheduledGroups()) {
            // Only yesterday's two groups fall before today's midnight, so two are marked done.
            if (scheduledGroup.getScheduledDate().before(at(0, 0))) {
                scheduledGroup.markCompleted();
            }
        }
        // Before noon lie yesterday's two groups and today's 8:00, which is three in all. Two of
        // those are done, which gives 2/3.
        assertEquals(2.0 / 3, regime.completionFractionToDate(NOW), 1e-9);
        // The end is day 5 at midnight, counted in calendar days from NOW.
        assertEquals(5, regime.getDaysRemaining(NOW));
        assertFalse(regime.isRegimeFinished(NOW));
        // A day after the end date, the regime counts as finished.
        assertTrue(regime.isRegimeFinished(day(6)));

        // a group listed first but due later leaves the soonest days to the next group
        Regime twoGroups = Regime.fromJSON(regime(group(day(-3), day(5), at(3, 8), at(4, 8)),
                group(day(-3), day(5), at(1, 8), at(2, 8))));
        // The second group's times fill days 1 and 2. The first group's days 3 and 4 fall beyond
        // the two soonest days.
        assertEquals(Arrays.asList(at(1, 8), at(2, 8)),
                dates(twoGroups.getImpendingScheduledGroups(DateSupport.getNextDay(NOW))));
    }

    @Test
    public void providerKeepsOnlyWholeHexColours() throws JSONException {
        // Six hex digits without a leading # gain one, and their case is kept.
        assertEquals("#ff00AA", Provider.fromJSON(provider("ff00AA")).getBackgroundColor());
        assertEquals("#1E88E5", Provider.fromJSON(provider("#1E88E5")).getBackgroundColor());
        // A three-digit short form and text around a colour are both rejected, which gives null.
        assertNull(Provider.fromJSON(provider("#fff")).getBackgroundColor());
        assertNull(Provider.fromJSON(provider("colour #1E88E5")).getBackgroundColor());
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar months count from zero, hence the Calendar constants. Seconds and
        // milliseconds are zero, so equality checks are exact.
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }

    /** The day so many days from today, at 00:00. */
    private static Date day(int days) {
        return at(days, 0);
    }

    /**
     * Starts from midnight of NOW's day, so the minutes stay at zero. Calendar.add carries days
     * over month ends.
     */
    private static Date at(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateSupport.getDate(NOW));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTime();
    }

    private static List<Date> dates(List<ScheduledGroup> scheduledGroups) {
        List<Date> dates = new ArrayList<>();
        for (ScheduledGroup scheduledGroup : scheduledGroups) {
            dates.add(scheduledGroup.getScheduledDate());
        }
        return dates;
    }

    /**
     * parseDate reads the milliseconds and drops the offset, so these strings parse back to the
     * same Date.
     */
    private static String serviceDate(Date date) {
        return "/Date(" + date.getTime() + "+0000)/";
    }

    private static JSONObject regime(JSONObject... groups) throws JSONException {
        return new JSONObject()
                .put("Identifier", 1)
                .put("Goals", new JSONArray().put("Walk"))
                .put("Groups", new JSONArray(Arrays.asList(groups)))
                .put("ExtraInstructions", "");
    }

    /** One group with one exercise, scheduled once at each of the given times. */
    private static JSONObject group(Date start, Date end, Date... times) throws JSONException {
        // Each time becomes one calendar entry: its day's midnight as ActualDate, plus one time
        // cycle with its hour and minute.
        JSONArray calendar = new JSONArray();
        for (Date time : times) {
            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTime(time);
            calendar.put(new JSONObject()
                    .put("ActualDate", serviceDate(DateSupport.getDate(time)))
                    .put("TimeCycles", new JSONArray().put(new JSONObject()
                            .put("StartTimeHour", calendarTime.get(Calendar.HOUR_OF_DAY))
                            .put("StartTimeMinute", calendarTime.get(Calendar.MINUTE)))));
        }
        JSONObject exercise = new JSONObject()
                .put("Id", 1).put("CanonicalExerciseId", 1).put("ExerciseIdentifiers", new JSONArray().put(1))
                .put("VideoId", 1).put("Duration", 60).put("PausePeriod", 5).put("PostPauseReps", 1)
                .put("Repetitions", 5).put("Steps", new JSONArray().put("Stretch"));
        // Start and end go through serviceDate as well, in the same form as the calendar entries.
        return new JSONObject()
                .put("BodyRegionID", 1).put("BodyRegion", "Back")
                .put("StartDate", serviceDate(start)).put("EndDate", serviceDate(end))
                .put("TotalDuration", 60)
                .put("Exercises", new JSONArray().put(exercise))
                .put("Calendar", calendar);
    }

    private static JSONObject provider(String backgroundColor) throws JSONException {
        // Only BackgroundColor changes between cases. The other fields make up a complete
        // provider.
        return new JSONObject()
                .put("Contact", new JSONObject())
                .put("FirstPaymentDate", serviceDate(NOW))
                .put("LegalName", "Clinic")
                .put("Consultant", new JSONObject().put("FirstName", "Sam").put("LastName", "Patel"))
                .put("Premise", new JSONObject().put("OpensAt", 8).put("ClosesAt", 18))
                .put("BackgroundColor", backgroundColor);
    }
}
