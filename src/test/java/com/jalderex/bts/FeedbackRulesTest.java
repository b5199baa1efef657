/*
 * Checks two feedback rules directly, with no server. TrendClassifier compares the pain ranking of
 * a group's newest attempt with the attempt just before it. FeedbackMessageProvider picks a phrase
 * array from that trend and from how far off the regime's end is. Every attempt and end time is an
 * hour offset from one shared NOW.
 */
package com.jalderex.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalderex.bts.TrendClassifier.TrendClassification;
import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.GroupEvent;
import com.jalderex.bts.model.PainScale;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackRulesTest {

    /**
     * Kept as a long, so that hours * HOUR in later multiplies in long arithmetic and cannot
     * overflow int.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * Set once when the class loads, so both tests measure all their times from the same instant.
     */
    private static final Date NOW = new Date();

    @Test
    public void theTrendComparesTheNewestAttemptWithTheOneBefore() throws JSONException {
        GroupEvent back = new GroupEvent(3, "Lower back");
        // With no attempts, and at 36 with only one, there is nothing to compare, and the test
        // expects Stable.
        assertEquals(TrendClassification.Stable, TrendClassifier.classify(back));
        back.addEvent(3, attempt(-48, 4));
        assertEquals(TrendClassification.Stable, TrendClassifier.classify(back));
        back.addEvent(3, attempt(-24, 2));
        // Ranking 2 at -24h is now newest and lower than 4 at -48h, so the trend is Improving.
        assertEquals(TrendClassification.Improving, TrendClassifier.classify(back));
        back.addEvent(3, attempt(0, 6));
        assertEquals(TrendClassification.Worsening, TrendClassifier.classify(back));
        // an older attempt recorded late does not count as the newest
        back.addEvent(3, attempt(-72, 0));
        assertEquals(TrendClassification.Worsening, TrendClassifier.classify(back));
        back.addEvent(3, attempt(1, 6));
        // The attempt at +1h becomes newest, and its ranking 6 equals the 6 at 0h, so equal
        // rankings give Stable.
        assertEquals(TrendClassification.Stable, TrendClassifier.classify(back));
    }

    @Test
    public void feedbackPutsWorseningFirstThenTheEndThenImproving() {
        Context context = RuntimeEnvironment.getApplication();
        // The regime ends 12 hours, 73 hours and 10 days from NOW.
        FeedbackMessageProvider lastDay = new FeedbackMessageProvider(context, null, later(12));
        FeedbackMessageProvider nearEnd = new FeedbackMessageProvider(context, null, later(3 * 24 + 1));
        FeedbackMessageProvider farEnd = new FeedbackMessageProvider(context, null, later(10 * 24));

        // On the last day a worsening trend still gets negative phrases, while an improving one
        // gets completion phrases.
        assertIn(R.array.trend_negative_phrases, lastDay.getMessage(TrendClassification.Worsening, NOW));
        assertIn(R.array.trend_completion_phrases, lastDay.getMessage(TrendClassification.Improving, NOW));
        assertIn(R.array.trend_near_completion_phrases, nearEnd.getMessage(TrendClassification.Stable, NOW));
        assertIn(R.array.trend_positive_phrases, farEnd.getMessage(TrendClassification.Improving, NOW));
        // Far from the end, a stable trend gets no message at all.
        assertNull(farEnd.getMessage(TrendClassification.Stable, NOW));
    }

    private static Event attempt(int hoursFromNow, int ranking) throws JSONException {
        // The ranking serves as both identifier and ranking, so each value makes its own pain
        // scale.
        PainScale painScale = PainScale.fromJSON(new JSONObject().put("Identifier", ranking).put("Ranking", ranking));
        return new Event(later(hoursFromNow), painScale);
    }

    private static Date later(int hours) {
        return new Date(NOW.getTime() + hours * HOUR);
    }

    private static void assertIn(int phrases, String message) {
        String[] expected = RuntimeEnvironment.getApplication().getResources().getStringArray(phrases);
        // The message is the failure text, so a miss shows which phrase came back.
        assertTrue(message, Arrays.asList(expected).contains(message));
    }
}
