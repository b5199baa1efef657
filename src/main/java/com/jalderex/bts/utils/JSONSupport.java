/*
 * Converts org.json arrays into typed ArrayLists and translates the /Date(ms+offset)/ string form
 * of dates to and from java.util.Date. Each array helper presizes its list and reads elements by
 * index, letting any JSONException reach the caller.
 */
package com.jalderex.bts.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONSupport {
    public static ArrayList<String> toStringArray(JSONArray jsonArray) throws JSONException {
        ArrayList<String> result = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); ++i) {
            String string = jsonArray.getString(i);
            result.add(string);
        }

        return result;
    }

    public static ArrayList<Integer> toIntArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Integer> result = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); ++i) {
            int value = jsonArray.getInt(i);
            result.add(value);
        }

        return result;
    }

    public static <R> ArrayList<R> toArray(JSONArray jsonArray, Function<R, JSONObject> func) throws JSONException {
        ArrayList<R> result = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject json = jsonArray.getJSONObject(i);

            R converted = func.execute(json);
            result.add(converted);
        }

        return result;
    }

    /**
     * Group 1 captures the milliseconds and group 2 a four-digit offset; the offset must be
     * present to match but is never applied.
     */
    private static Pattern sDatePattern = Pattern.compile("/Date\\((\\d+)\\+(\\d{4})\\)/");

    public static Date parseDate(String string) {
        // dates are in the format of /Date(1422741326739+0000)/; anything
        // else yields the epoch

        Date result = new Date(0);

        Matcher matcher = sDatePattern.matcher(string);

        // The whole string must match; e.g. /Date(1000+0000)/ gives 1000 ms after the epoch.
        if (matcher.matches()) {
            String millisecondSubstring = matcher.group(1);
            // More than 19 digits overflows long and throws NumberFormatException.
            long milliseconds = Long.valueOf(millisecondSubstring);

            result = new Date(milliseconds);
        }

        return result;
    }

    public static String stringifyDate(Date date) {
        // Writes only the milliseconds, with no offset part.
        return String.format("/Date(%d)/", date.getTime());
    }

    public static String getNullableString(JSONObject json, String name) throws JSONException {
        // Returns null for an absent key or a JSON null value, rather than the string form of JSON
        // null.
        return json.isNull(name) ? null : json.getString(name);
    }
}
