/*
 * Picks a phrase to show the user from one of four string-array resources, based on a trend
 * classification and the whole days left before a fixed end date. getMessage chooses a category in
 * priority order and passes that resource array to a shared random picker. It returns null when no
 * category applies.
 */
package com.jalderex.bts;

import android.content.Context;

import com.jalderex.bts.model.Provider;

import java.util.Date;

public class FeedbackMessageProvider {
    private Context mContext;
    private Provider mProvider;
    private Date mEndDate;

    private static final int NEAR_COMPLETION_DAYS = 4;

    public FeedbackMessageProvider(Context context, Provider provider, Date endDate){
        mContext = context;
        mProvider = provider;
        mEndDate = endDate;
    }

    /**
     * A Worsening trend outranks every date case; otherwise the date is checked before the trend.
     * For example, an Improving trend with 3 days left gives a near-completion phrase, with 10
     * days left a positive phrase, and any other trend with 10 days left gives null.
     */
    public String getMessage(TrendClassifier.TrendClassification trend, Date currentDate){

        // Whole days remaining, truncated toward zero: 36 hours left gives 1, and 23 hours left
        // gives 0. A current date past the end gives a negative count, which counts as completion.
        long daysLeft = (mEndDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24);

        String message;
        if (trend == TrendClassifier.TrendClassification.Worsening){
            message = buildWorseningMessage();
        }else if(daysLeft <= 0){
            message = buildCompletionMessage();
        }else if(daysLeft <= NEAR_COMPLETION_DAYS){
            message = buildNearCompletionMessage();
        }else if(trend == TrendClassifier.TrendClassification.Improving){
            message = buildImprovingMessage();
        }else{
            message = null;
        }
        return message;
    }

    private String buildWorseningMessage(){
        String[] messages = mContext.getResources().getStringArray(R.array.trend_negative_phrases);
        return selectRandomMessage(messages);
    }
    private String buildCompletionMessage(){
        String[] messages = mContext.getResources().getStringArray(R.array.trend_completion_phrases);
        return selectRandomMessage(messages);
    }
    private String buildNearCompletionMessage(){
        String[] messages = mContext.getResources().getStringArray(R.array.trend_near_completion_phrases);
        return selectRandomMessage(messages);
    }

    private String buildImprovingMessage(){
        String[] messages = mContext.getResources().getStringArray(R.array.trend_positive_phrases);
        return selectRandomMessage(messages);
    }

    /**
     * Math.random is in [0, 1), so the index runs from 0 to length - 1: with 3 phrases, 0.7 gives
     * floor(2.1) = 2. The array must not be empty.
     */
    private static String selectRandomMessage(String[] messages){
        int index = (int)Math.floor(Math.random() * messages.length);
        return messages[index];
    }
}
