/*
 * Models a training regime parsed from JSON, where each group in the payload becomes one
 * ScheduledGroup per calendar time slot. The resulting flat list is the state that every query
 * reads. Queries copy that list, sort it by scheduled date and keep the entries a predicate
 * accepts. Results are therefore new lists in time order, while the ScheduledGroup objects inside
 * them are shared with the regime. Start and end dates, day counts and the completion fraction are
 * recomputed on each call from the groups' own dates.
 */
package com.jalderex.bts.model;

import com.jalderex.bts.utils.DateSupport;
import com.jalderex.bts.utils.Function;
import com.jalderex.bts.utils.JSONSupport;
import com.jalderex.bts.utils.Predicate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Regime {
    /**
     * Caps how many distinct dates getImpendingScheduledGroups may include; groups on any later
     * date are dropped.
     */
    private static final int FUTURE_SCHEDULE_DAYS = 2;
    private static final Logger sLogger = LoggerFactory.getLogger(Regime.class);
    /**
     * Set to the moment of parsing in fromJSON, not read from the payload.
     */
    private Date mLastUpdate;
    private int mRegimeIdentifier;
    private ArrayList<Goal> mGoals = new ArrayList<Goal>();
    /**
     * One entry per group per time slot, so a single Group object is shared by several
     * ScheduledGroups.
     */
    private ArrayList<ScheduledGroup> mScheduledGroups = new ArrayList<ScheduledGroup>();
    private String mExtraInstructions;
    private String mGreeting;

    public Date getLastUpdate() {
        return mLastUpdate;
    }

    public int getRegimeIdentifier() {
        return mRegimeIdentifier;
    }

    public ArrayList<Goal> getGoals() {
        return mGoals;
    }

    public String getExtraInstructions() {
        return mExtraInstructions;
    }

    public String getGreeting() {
        return mGreeting;
    }

    public ArrayList<ScheduledGroup> getScheduledGroups() {
        return mScheduledGroups;
    }

    /**
     * Buckets future groups by their exact scheduled Date, time of day included, so two slots on
     * one day at different times land in separate lists. Each list is in time order because the
     * input is sorted, but the HashMap values view has no defined order between lists.
     */
    public Collection<List<ScheduledGroup>> getScheduledGroupsGroupedByDate(final Date now) {
        ArrayList<ScheduledGroup> futureScheduledGroups = getFutureScheduledGroups(now);
        sLogger.debug("futureScheduledGroups is {} ", futureScheduledGroups);
        Map<Date, List<ScheduledGroup>> scheduledGroupsMap = new HashMap<Date, List<ScheduledGroup>>();
        for (ScheduledGroup scheduledGroup : futureScheduledGroups) {
            List<ScheduledGroup> list = scheduledGroupsMap.get(scheduledGroup.getScheduledDate());
            if (list == null) {
                list = new ArrayList<ScheduledGroup>();
                scheduledGroupsMap.put(scheduledGroup.getScheduledDate(), list);
            }
            list.add(scheduledGroup);
        }
        sLogger.debug("scheduledGroupsMap.values is {}", scheduledGroupsMap.values());
        return scheduledGroupsMap.values();
    }

    /**
     * Returns future groups that fall on the first FUTURE_SCHEDULE_DAYS distinct dates seen. The
     * predicate keeps state, so it relies on being run once per group in time order.
     */
    public ArrayList<ScheduledGroup> getImpendingScheduledGroups(final Date now) {
        return getScheduledGroups(new Predicate<ScheduledGroup>() {
            private Set<Date> days = new HashSet<Date>();

            @Override
            public Boolean execute(ScheduledGroup source) {
                // The day set keys on DateSupport.getDate of the scheduled date, while the future
                // check uses the full timestamp. A group that is not in the future returns false
                // without touching the set.
                Date scheduledDate = DateSupport.getDate(source.getScheduledDate());
                boolean correctDate = isFuture(source.getScheduledDate());
                // A group is kept if its key is already in the set or the set still has room.
                // Example with a limit of 2: future groups on D1, D1, D2, D3 give sets {D1}, {D1},
                // {D1,D2}; D3 is then rejected because the size is 2.
                correctDate = correctDate && (days.contains(scheduledDate) || days.size() < FUTURE_SCHEDULE_DAYS);
                if (correctDate) {
                    days.add(scheduledDate);
                }
                return correctDate;
            }

            private boolean isFuture(Date scheduledDate) {
                return scheduledDate.compareTo(now) > 0;
            }
        });
    }

    /**
     * Keeps groups on the same day as date according to DateSupport.areEqualDays, whether they are
     * past or future relative to now.
     */
    public ArrayList<ScheduledGroup> getTodaysScheduledGroups(final Date date) {
        return getScheduledGroups(new Predicate<ScheduledGroup>() {
            @Override
            public Boolean execute(ScheduledGroup scheduledGroup) {
                return DateSupport.areEqualDays(date, scheduledGroup.getScheduledDate());
            }
        });
    }

    public ArrayList<ScheduledGroup> getFutureScheduledGroups(final Date now) {
        return getScheduledGroups(new Predicate<ScheduledGroup>() {
            @Override
            public Boolean execute(ScheduledGroup source) {
                // The comparison is strict, so a group scheduled exactly at now is excluded.
                return source.getScheduledDate().compareTo(now) > 0;
            }
        });
    }

    /**
     * Shared filter for all queries; the predicate sees the groups in scheduled time order, and the
     * result is a new list in that order, so callers may change it without touching the regime.
     */
    private ArrayList<ScheduledGroup> getScheduledGroups(Predicate<ScheduledGroup> predicate) {
        // Sorting a copy leaves mScheduledGroups in parse order. Collections.sort is stable, so
        // groups with identical dates keep their parse order.
        ArrayList<ScheduledGroup> sorted = new ArrayList<ScheduledGroup>(mScheduledGroups);
        Collections.sort(sorted, new Comparator<ScheduledGroup>() {
            @Override
            public int compare(ScheduledGroup scheduledGroup, ScheduledGroup scheduledGroup2) {
                return scheduledGroup.getScheduledDate().compareTo(scheduledGroup2.getScheduledDate());
            }
        });
        ArrayList<ScheduledGroup> result = new ArrayList<ScheduledGroup>();
        for (ScheduledGroup sg : sorted) {
            if (predicate.execute(sg)) {
                result.add(sg);
            }
        }
        return result;
    }

    /**
     * Groups are deduplicated first, so a group with many slots contributes its exercises once.
     * Both sets depend on Group and Exercise equality and hashing, and the returned set has no
     * order.
     */
    public Set<Exercise> uniqueExercises() {
        HashSet<Group> groups = new HashSet<Group>();
        for (ScheduledGroup sg : mScheduledGroups) {
            groups.add(sg.getGroup());
        }
        HashSet<Exercise> exercises = new HashSet<Exercise>();
        for (Group group : groups) {
            exercises.addAll(group.getExercises());
        }
        return exercises;
    }

    /**
     * Linear search by the random UUID each ScheduledGroup gets at construction; returns null when
     * nothing matches. Because fromJSON creates new ScheduledGroups, the ids differ between two
     * regimes parsed from the same JSON.
     */
    public ScheduledGroup getScheduledGroup(UUID scheduledGroupIdentifier) {
        ScheduledGroup result = null;
        for (ScheduledGroup sg : mScheduledGroups) {
            if (sg.getIdentifier().equals(scheduledGroupIdentifier)) {
                result = sg;
                break;
            }
        }
        return result;
    }

    /**
     * Earliest group start date, but the search is seeded with the current time. If there are no
     * groups, or every start lies in the future, the result is now.
     */
    private Date getStartDate() {
        Date result = new Date();
        for (ScheduledGroup sg : mScheduledGroups) {
            if (sg.getGroup().getStartDate().before(result)) {
                result = sg.getGroup().getStartDate();
            }
        }
        return result;
    }

    /**
     * Latest group end date, seeded with the epoch, so an empty regime yields the epoch.
     */
    private Date getEndDate() {
        Date result = new Date(0);
        for (ScheduledGroup sg : mScheduledGroups) {
            if (sg.getGroup().getEndDate().after(result)) {
                result = sg.getGroup().getEndDate();
            }
        }
        return result;
    }

    public int getDaysRemaining(Date now) {
        // Counts the signed days from now to the latest group end date, using DateSupport.
        return DateSupport.getSignedDaysBetweenDates(now, getEndDate());
    }

    /**
     * Spans from getStartDate to getEndDate. The now-seeded start means that when every group
     * starts later, the count begins at today rather than at the first start.
     */
    public int getTotalDays() {
        return DateSupport.getSignedDaysBetweenDates(getStartDate(), getEndDate());
    }

    /**
     * Makes two sorted passes, one for all groups strictly before date and one for those that are
     * also completed. Example: 4 past groups with 3 completed gives 0.75.
     */
    public double completionFractionToDate(final Date date) {
        ArrayList<ScheduledGroup> allPastGroups = getScheduledGroups(new Predicate<ScheduledGroup>() {
            @Override
            public Boolean execute(ScheduledGroup source) {
                return source.getScheduledDate().compareTo(date) < 0;
            }
        });
        ArrayList<ScheduledGroup> completedPastGroups = getScheduledGroups(new Predicate<ScheduledGroup>() {
            @Override
            public Boolean execute(ScheduledGroup source) {
                return source.getScheduledDate().compareTo(date) < 0 && source.isCompleted();
            }
        });
        // With no past groups this is 0.0 divided by 0 in double arithmetic, which yields NaN
        // rather than throwing.
        return ((double) completedPastGroups.size()) / allPastGroups.size();
    }

    public boolean isRegimeFinished(Date date) {
        // True only when the latest end date is strictly before date; an empty regime has the
        // epoch as its end, so it counts as finished for any later date.
        return getEndDate().before(date);
    }

    /**
     * Identifier, Goals, Groups and ExtraInstructions are required, and a missing one throws
     * JSONException. Greeting is read through JSONSupport.getNullableString instead.
     */
    public static Regime fromJSON(JSONObject object) throws JSONException {
        Regime regime = new Regime();
        regime.mLastUpdate = new Date();
        regime.mRegimeIdentifier = object.getInt("Identifier");

        ArrayList<String> goals = JSONSupport.toStringArray(object.getJSONArray("Goals"));
        ArrayList<Goal> goalsList = new ArrayList<Goal>();
        for (String goal : goals) {
            goalsList.add(new Goal(goal));
        }
        regime.mGoals = goalsList;
        regime.mGreeting = JSONSupport.getNullableString(object, "Greeting");

        regime.mScheduledGroups = new ArrayList<ScheduledGroup>();
        // One Group is built per array entry and shared by every ScheduledGroup made from its
        // Calendar, so any state held on the Group is common to all its slots.
        JSONArray groupsArray = object.getJSONArray("Groups");
        for (int i = 0; i < groupsArray.length(); i++) {
            JSONObject groupObject = groupsArray.getJSONObject(i);
            Group group = Group.fromJSON(groupObject);
            ArrayList<Date> calendar = parseCalendar(groupObject.getJSONArray("Calendar"));
            for (Date date : calendar) {
                regime.mScheduledGroups.add(new ScheduledGroup(group, date));
            }
        }

        regime.mExtraInstructions = object.getString("ExtraInstructions");
        return regime;
    }

    private static ArrayList<Date> parseCalendar(JSONArray json) throws JSONException {
        // Each calendar entry yields one Date per time cycle: ActualDate is parsed, then its hour
        // and minute are overwritten. Seconds and milliseconds stay as parsed.
        ArrayList<ArrayList<Date>> nestedDates = JSONSupport.toArray(json, new Function<ArrayList<Date>, JSONObject>() {
            @Override
            public ArrayList<Date> execute(JSONObject source) {
                ArrayList<Date> result = new ArrayList<Date>();
                try {
                    Date activeDate = JSONSupport.parseDate(source.getString("ActualDate"));
                    // One Calendar serves all cycles of an entry. setTime at the top of each loop
                    // resets it to ActualDate, so an earlier cycle's hour never carries over, and
                    // getTime returns a new Date each time.
                    Calendar calendar = GregorianCalendar.getInstance();
                    JSONArray timeCycles = source.getJSONArray("TimeCycles");
                    for (int i = 0; i < timeCycles.length(); i++) {
                        JSONObject timeCycle = timeCycles.getJSONObject(i);
                        calendar.setTime(activeDate);
                        calendar.set(Calendar.HOUR_OF_DAY, timeCycle.getInt("StartTimeHour"));
                        calendar.set(Calendar.MINUTE, timeCycle.getInt("StartTimeMinute"));
                        result.add(calendar.getTime());
                    }
                } catch (JSONException ex) {
                    sLogger.error("exception building calendar date", ex);
                }
                return result;
            }
        });
        // Flattens the per-entry lists in the order toArray returns them; nothing is deduplicated,
        // so repeated times produce repeated slots.
        ArrayList<Date> calendar = new ArrayList<Date>();
        for (ArrayList<Date> dates : nestedDates) {
            for (Date d : dates) {
                calendar.add(d);
            }
        }
        return calendar;
    }
}
