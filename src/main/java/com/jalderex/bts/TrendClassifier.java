package com.jalderex.bts;

import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.GroupEvent;

import java.util.ArrayList;

/**
 * Classifies the pain trend of one body region from its attempts, which GroupEvent keeps oldest
 * first.
 */
public class TrendClassifier {

    public enum TrendClassification {
        Improving,
        Stable,
        Worsening
    }

    /**
     * Compares the newest pain ranking with the one before it; with fewer than two attempts there
     * is no trend, so the result is Stable.
     */
    public static TrendClassification classify(GroupEvent groupEvent) {
        ArrayList<Event> events = groupEvent.getEvents();
        TrendClassification result = TrendClassification.Stable;

        if (events.size() >= 2) {
            int latest = events.get(events.size() - 1).getPainScaleRanking();
            int previous = events.get(events.size() - 2).getPainScaleRanking();

            if (latest < previous) {
                result = TrendClassification.Improving;
            } else if (latest > previous) {
                result = TrendClassification.Worsening;
            }
        }

        return result;
    }
}
