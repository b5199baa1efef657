/*
 * Shows the exercises of the scheduled groups named in the launch intent, as pages in a ViewPager.
 * PainScaleFragment reports each pain choice through onPainScaleChange, and the choices are kept
 * per group identifier. onComplete turns the choices into one Event per group, marks each group
 * completed, saves the regime and starts an upload. It then shows a feedback dialog before
 * finishing, or finishes at once when there is no feedback message.
 */
package com.jalderex.bts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.jalderex.bts.model.BodyRegion;
import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.PainScale;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Pages through the exercises of one or more scheduled groups, each followed by its pain scale
 * page; only the last group's pain scale page carries Done, which records an attempt per group.
 */
public class ScheduledGroupActivity extends ActionBarActivity implements PainScaleFragment.PainScaleFragmentListener {

    public static final String EXTRA_SCHEDULED_GROUP_IDENTIFIERS = "ScheduledGroupIdentifiers";

    /**
     * Filled once in onCreate in the intent's order; that order decides the page order and which
     * group's pain scale page carries Done.
     */
    private ArrayList<ScheduledGroup> mScheduledGroups = new ArrayList<>();
    /**
     * Keyed by group identifier; a group whose pain scale was never chosen has no entry, so get
     * returns null for it.
     */
    private HashMap<UUID, PainScale> mPainScales = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_group);

        UUID[] identifiers = (UUID[]) getIntent().getSerializableExtra(EXTRA_SCHEDULED_GROUP_IDENTIFIERS);
        RegimeStore regimeStore = RegimeStore.getInstance(this);
        for (UUID identifier : identifiers) {
            mScheduledGroups.add(regimeStore.findScheduledGroup(identifier));
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.scheduled_group_view_pager);
        viewPager.setAdapter(new GroupPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onPainScaleChange(ScheduledGroup scheduledGroup, PainScale painScale) {
        // A later choice for the same group replaces the earlier one, so only the last choice is
        // recorded.
        mPainScales.put(scheduledGroup.getIdentifier(), painScale);
    }

    @Override
    public void onComplete() {
        GroupEventStore groupEventStore = GroupEventStore.getInstance(this);
        RegimeStore regimeStore = RegimeStore.getInstance(this);
        Provider provider = ProviderStore.getInstance(this).getProvider();
        // All attempts recorded by one Done share this single timestamp.
        Date now = new Date();
        String message = null;

        for (ScheduledGroup scheduledGroup : mScheduledGroups) {
            BodyRegion bodyRegion = scheduledGroup.getGroup().getBodyRegion();
            // A group with no pain scale choice gets an Event built with null.
            Event event = new Event(now, mPainScales.get(scheduledGroup.getIdentifier()));
            groupEventStore.addEvent(bodyRegion.getName(), bodyRegion.getGeneralID(), event);
            regimeStore.markScheduledGroupCompleted(scheduledGroup);

            // The first group whose feedback yields a message supplies it, and later groups are no
            // longer asked once a message exists.
            if (message == null) {
                // The trend already includes the attempt added just above, because addEvent runs
                // first.
                TrendClassifier.TrendClassification trend = TrendClassifier.classify(groupEventStore.findGroupEvent(bodyRegion));
                FeedbackMessageProvider feedback = new FeedbackMessageProvider(this, provider, scheduledGroup.getGroup().getEndDate());
                message = feedback.getMessage(trend, now);
            }
        }
        // The regime is saved once, after every group has been marked completed.
        regimeStore.save();
        GroupEventUploader.attemptSyncInBackground(this);

        if (message == null) {
            finish();
        } else {
            // The dialog cannot be cancelled, so the activity only finishes when OK is pressed.
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Each group takes one page per exercise and then its pain scale page.
     */
    private class GroupPagerAdapter extends FragmentPagerAdapter {

        private GroupPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            int count = 0;
            for (ScheduledGroup scheduledGroup : mScheduledGroups) {
                // Each group adds its exercises plus one pain scale page; for example, groups with
                // 3 and 2 exercises give 4 + 3 = 7 pages.
                count += scheduledGroup.getGroup().getExercises().size() + 1;
            }
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            // The position is walked through the groups by subtracting each group's page count.
            // For example, with groups of 3 and 2 exercises, position 5 is past the first group's
            // pain page at 3, so it becomes 1 and selects exercise 1 of the second group.
            for (int i = 0; i < mScheduledGroups.size(); i++) {
                ScheduledGroup scheduledGroup = mScheduledGroups.get(i);
                int exerciseCount = scheduledGroup.getGroup().getExercises().size();
                if (position < exerciseCount) {
                    return ExerciseFragment.newInstance(scheduledGroup.getIdentifier(), position);
                } else if (position == exerciseCount) {
                    // The flag is true only for the last group, so only the last pain scale page
                    // offers Done.
                    return PainScaleFragment.newInstance(scheduledGroup.getIdentifier(), i == mScheduledGroups.size() - 1);
                }
                position -= exerciseCount + 1;
            }
            // This is only reached when the position is at or beyond getCount.
            throw new IndexOutOfBoundsException("no page at " + position);
        }
    }
}
