/*
 * Shows the client's exercise schedule in one ListView. The rows are a greeting with progress
 * badges or a completion message, one row per group scheduled today, a button naming when the next
 * group is due, and, once that button expands the list, the upcoming groups. When the view is
 * created, the fragment reads the regime, provider and client from their stores and registers as
 * an observer of all three. Each later update refreshes the list, and regime and client updates
 * also replace the stored value. Every date decision uses one timestamp taken at view creation,
 * and tapping a group row opens ScheduledGroupActivity for that group.
 */
package com.jalderex.bts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderex.bts.model.Client;
import com.jalderex.bts.model.Consultant;
import com.jalderex.bts.model.Exercise;
import com.jalderex.bts.model.Group;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.stores.ClientStore;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;
import com.jalderex.bts.utils.ColorUtils;
import com.jalderex.bts.utils.DateSupport;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleFragment extends Fragment implements Observer {

    private final static Logger sLogger = LoggerFactory.getLogger(ScheduleFragment.class);

    private static final String LOG_TAG = ScheduleFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult when a group detail screen is opened.
     */
    private static final int SHOW_GROUP_REQUEST_CODE = 1;
    /**
     * Reference time for every "today", "tomorrow", days-remaining and completion check; it is set
     * only in onCreateView, so these checks keep that timestamp for the life of the view.
     */
    private Date mNow;
    /**
     * Groups scheduled from the day after mNow, listed after the upcoming button only while
     * mIsExpanded is true.
     */
    private ArrayList<ScheduledGroup> mFutureGroups;
    /**
     * Groups scheduled today, shown at positions 1 through size right after the greeting row.
     */
    private ArrayList<ScheduledGroup> mTodaysGroups;
    private ListView mListView;
    /**
     * Toggled by the upcoming button; when true, getCount adds the future groups to the row count.
     */
    private boolean mIsExpanded;
    private Client mClient;
    private Regime mRegime;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        // Find the ListView in the inflated view.
        mListView = (ListView) view.findViewById(R.id.exercise_list_view);

        // Capture the current time once for the whole view.
        mNow = new Date();

        Context context = getActivity();
        RegimeStore regimeStore = RegimeStore.getInstance(context);
        ProviderStore providerStore = ProviderStore.getInstance(context);
        ClientStore clientStore = ClientStore.getInstance(context);

        // setRegime runs first so that, when a regime exists, both group lists are filled before
        // the provider and client calls may build the adapter through refreshListView.
        setRegime(regimeStore.getRegime());
        setProvider(providerStore.getProvider());
        setClient(clientStore.getClient());

        // The fragment registers only after the initial values are applied, so its update method
        // handles later changes.
        regimeStore.addObserver(this);
        providerStore.addObserver(this);
        clientStore.addObserver(this);

        // Override the OnItemClick method to display the appropriate ScheduledGroupActivity.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent , View view, int position, long id) {
                showGroup(position);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The stores outlive this view, so they stop calling the fragment once the view is gone.
        RegimeStore.getInstance(getActivity()).deleteObserver(this);
        ProviderStore.getInstance(getActivity()).deleteObserver(this);
        ClientStore.getInstance(getActivity()).deleteObserver(this);
    }

    /**
     * Show the Exercise Group detail screen with either today's or a future scheduled group.
     * @param position the position clicked in the list view.
     */
    private void showGroup(int position) {
        // Position 0 is the greeting row and opens nothing. Example: with 3 today groups, position
        // 2 maps to today index 1, and position 5 maps to future index 5 - 3 - 2 = 0.
        if (position > 0) {
            ScheduledGroup scheduledGroup;
            if (position < mTodaysGroups.size() + 1) {
                // Today position is past the initial greeting.
                scheduledGroup = mTodaysGroups.get(position - 1);
            } else {
                // Future position is past the list of today's groups, initial greeting and future
                // button.
                scheduledGroup = mFutureGroups.get(position - mTodaysGroups.size() - 2);
            }
            Intent intent = new Intent(getActivity(), ScheduledGroupActivity.class);
            // The extra is an array holding a single identifier, the tapped group's.
            intent.putExtra(ScheduledGroupActivity.EXTRA_SCHEDULED_GROUP_IDENTIFIERS,
                    new UUID[]{scheduledGroup.getIdentifier()});
            startActivityForResult(intent, SHOW_GROUP_REQUEST_CODE);
        }
    }

    /**
     * The provider value is not stored; the greeting row reads it from ProviderStore each time, so
     * this only redraws.
     */
    private void setProvider(Provider provider) {
        if (provider != null) {
            refreshListView();
        }
    }

    private void setRegime(Regime regime) {
        mRegime = regime;
        if (regime != null) {
            Date startDate = mNow;
            Date endDate = DateSupport.getNextDay(mNow);
            // Today's groups are taken from mNow, and the upcoming groups from the start of the
            // next day, so the two lists are split at the day boundary.
            mTodaysGroups = regime.getTodaysScheduledGroups(startDate);
            mFutureGroups = regime.getImpendingScheduledGroups(endDate);
            // mRegime is assigned above, so the adapter counts rows and builds the greeting
            // against this regime.
            refreshListView();
        }
    }

    private void setClient(Client client) {
        mClient = client;
        if (client != null) {
            refreshListView();
        }
    }

    /**
     * The adapter is created once, on the first refresh. After that, a change notification is
     * enough because getCount and getView read mTodaysGroups, mFutureGroups and mRegime directly,
     * so new lists assigned by setRegime show up without a new adapter.
     */
    private void refreshListView() {
        ExerciseListAdapter listAdapter = (ExerciseListAdapter) mListView.getAdapter();
        if (listAdapter==null) {
            listAdapter = new ExerciseListAdapter(getActivity(), mTodaysGroups);
            mListView.setAdapter(listAdapter);
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the completion text when the regime has ended at mNow, the progress text otherwise,
     * and null when there is no regime.
     */
    private CharSequence getGreetingText() {
        CharSequence result = null;
        if (mRegime != null) {
            if (mRegime.isRegimeFinished(mNow)) {
                result = getCompletionText();
            } else {
                result = getProgressText();
            }
        }
        return result;
    }

    /**
     * Builds two styled phrases separated by a tab. Example: 1 exercise and 5 days gives a large
     * bold "1" then " exercise today", a tab, a large bold "5" then " days to go"; the plural "s"
     * is dropped only when a count is exactly 1.
     */
    private CharSequence getProgressText() {
        CharSequence result;
        int exercisesToday = getExercisesTodayCount();
        int daysRemaining = mRegime.getDaysRemaining(mNow);

        SpannableStringBuilder spannableString = new SpannableStringBuilder();

        // Compose the first part of the greeting: "x exercise(s) today".
        appendLargeBold(spannableString, Integer.toString(exercisesToday));
        spannableString.append(String.format(" exercise%s today\t",
                exercisesToday == 1 ? "" : "s" ));

        // Compose the second part of the greeting: "x day(s) to go".
        appendLargeBold(spannableString, Integer.toString(daysRemaining));
        spannableString.append(String.format(" day%s to go",
                daysRemaining == 1 ? "" : "s" ));

        // Copies the builder into an immutable SpannedString that keeps the spans.
        result = new SpannedString(spannableString);
        return result;
    }

    /**
     * The spans cover only the text appended by this call, from the old length to the new one, so
     * earlier text keeps its own styling.
     */
    private void appendLargeBold(SpannableStringBuilder spannableString, String string) {
        int start = spannableString.length();
        spannableString.append(string);
        int end = spannableString.length();
        // Fresh span objects are made on every call, because setting the same span instance again
        // on a Spannable moves it instead of adding a second copy.
        spannableString.setSpan(getBoldStyleSpan(), start, end, 0);
        spannableString.setSpan(getLargeSizeSpan(), start, end, 0);
    }

    private RelativeSizeSpan getLargeSizeSpan() {
        // Text under this span is drawn at three times the surrounding size.
        return new RelativeSizeSpan(3.0f);
    }

    private StyleSpan getBoldStyleSpan() {
        return new StyleSpan(Typeface.BOLD);
    }

    /**
     * Returns the fixed message when both a client and a consultant are present, otherwise null.
     * The replace calls substitute client and consultant names only where the matching brace
     * placeholders occur in the text.
     */
    private String getCompletionText() {
        final String replaceCandidate = "Congratulations! It looks like the pre-set time period for your exercise programme has come to an end. To renew, please contact us.";
        String result = null;
        ProviderStore providerStore = ProviderStore.getInstance(getActivity());
        Provider provider = providerStore.getProvider();
        Consultant consultant = provider.getConsultant();
        if (mClient != null && consultant != null) {
            result = replaceCandidate.replace("{clientName}", mClient.getClientName())
                    .replace("{consultantName}", consultant.getFullName());
        }
        return result;
    }

    /**
     * Dispatches on which store sent the notification and re-reads that store's current value.
     */
    public void update(Observable observable, Object data) {
        if (observable instanceof ClientStore) {
            setClient(((ClientStore)observable).getClient());
        } else if (observable instanceof RegimeStore) {
            setRegime(((RegimeStore)observable).getRegime());
        } else if (observable instanceof ProviderStore) {
            setProvider(((ProviderStore)observable).getProvider());
        }
    }

    /**
     * Sums the exercise counts of all groups scheduled today. Example: groups with 4 and 3
     * exercises give 7.
     */
    public int getExercisesTodayCount() {
        int exercisesToday = 0;
        for (ScheduledGroup group : mTodaysGroups) {
            exercisesToday += group.getGroup().getExercises().size();
        }
        return exercisesToday;
    }

    /**
     * Maps list positions onto three row kinds. Position 0 is the greeting, positions 1 to n are
     * today's groups, n+1 is the upcoming button, and n+2 onward are future groups while expanded.
     */
    private class ExerciseListAdapter extends ArrayAdapter<ScheduledGroup> {
        private static final int ITEM_VIEW_TYPE_GREETING = 0;
        private static final int ITEM_VIEW_TYPE_SCHEDULED_GROUP = 1;
        private static final int ITEM_VIEW_TYPE_FUTURE_SCHEDULED_GROUPS_BUTTON = 2;

        private DateFormat mTimeFormat;
        private DateFormat mDateFormat;

        private ExerciseListAdapter(Context context, ArrayList<ScheduledGroup> scheduledGroups) {
            super(context, 0, scheduledGroups);
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
            mDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns, so the ListView
            // keeps separate recycling pools and each convertView has the layout its configure
            // method expects.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEM_VIEW_TYPE_GREETING;
            } else if (position == mTodaysGroups.size() + 1) {
                return ITEM_VIEW_TYPE_FUTURE_SCHEDULED_GROUPS_BUTTON;
            } else {
                return ITEM_VIEW_TYPE_SCHEDULED_GROUP;
            }
        }

        @Override
        public int getCount() {
            // The button row is left out once the regime has finished, so with n today groups the
            // list ends at position n.
            boolean isRegimeFinished = mRegime != null && mRegime.isRegimeFinished(mNow);
            int greeting = 1;
            int button = isRegimeFinished ? 0 : 1;

            int numToday = mTodaysGroups.size();
            int numFuture = mIsExpanded ? mFutureGroups.size() : 0;
            // Example: 3 today groups, 2 future groups, expanded and not finished gives 1 + 3 + 2
            // + 1 = 7 rows; collapsed it gives 5.
            int numRows = greeting + numToday + numFuture + button;
            return numRows;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;

            if (position == 0) {
                result = configureGreetingView(convertView);
            } else if (position == mTodaysGroups.size() + 1) {
                result = configureUpcomingButton(convertView);
            } else {
                ScheduledGroup scheduledGroup;
                if (position < mTodaysGroups.size() + 1) {
                    // Today position is past the initial greeting.
                    scheduledGroup = mTodaysGroups.get(position - 1);
                } else {
                    // Future position is past the list of today's groups, initial greeting and
                    // future button.
                    scheduledGroup = mFutureGroups.get(position - mTodaysGroups.size() - 2);
                }
                result = configureScheduledGroupView(scheduledGroup, convertView);
            }
            return result;
        }

        /**
         * Inflates the greeting layout only when no recycled view is given. It then themes it from
         * the provider's background colour, loads the logo, and shows either the completion
         * message or the three progress badges.
         */
        private View configureGreetingView(View convertView) {
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_greeting, null);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.provider_logo_image_view);
            ProviderStore providerStore = ProviderStore.getInstance(getActivity());
            Provider provider = providerStore.getProvider();
            // White background with black text is used when there is no provider or it has no
            // background colour.
            int backgroundColor = Color.WHITE;
            int color = Color.BLACK;
            if (provider != null && provider.getBackgroundColor() != null) {
                backgroundColor = Color.parseColor(provider.getBackgroundColor());
                // The text and icon colour is derived from the parsed background by ColorUtils, so
                // both badges and labels are drawn in that colour.
                color = ColorUtils.visibleTextColor(backgroundColor);
            }
            setThemeColor(convertView, color, R.id.exercises_today_layout);
            setThemeColor(convertView, color, R.id.days_remaining_layout);
            setThemeColor(convertView, color, R.id.compliance_layout);

            // An inline LoadImageTask names the image to fetch, the provider logo from ImageStore;
            // executeInThreadPool runs the task and it targets the logo view.
            new LoadImageTask(getActivity(), imageView) {
                @Override
                protected Bitmap loadImage(ImageStore imageStore) {
                    return imageStore.getProviderLogo();
                }
            }.executeInThreadPool();

            View progressView = convertView.findViewById(R.id.schedule_progress_view);
            View completedView = convertView.findViewById(R.id.schedule_completed_view);
            progressView.setBackgroundColor(backgroundColor);

            // The two child views swap visibility both ways, so a recycled greeting row never
            // shows both states.
            if (mRegime.isRegimeFinished(mNow)) {
                progressView.setVisibility(View.GONE);
                completedView.setVisibility(View.VISIBLE);
                TextView completedTextView = (TextView)
                        convertView.findViewById(R.id.schedule_completed_text_view);
                completedTextView.setText(getCompletionText());
            } else {
                progressView.setVisibility(View.VISIBLE);
                completedView.setVisibility(View.GONE);

                ViewGroup daysRemainingView =
                        (ViewGroup) convertView.findViewById(R.id.days_remaining_layout);
                configureDaysRemaining(daysRemainingView, color);

                ViewGroup exercisesTodayView =
                        (ViewGroup) convertView.findViewById(R.id.exercises_today_layout);
                configureExercisesToday(exercisesTodayView, color);

                ViewGroup greetingBadgeView =
                        (ViewGroup) convertView.findViewById(R.id.compliance_layout);
                configureCompliance(greetingBadgeView, color);
            }

            return convertView;
        }

        private void configureCompliance(ViewGroup container, int color) {
            // The completion fraction is scaled to a percentage. The arc receives the unrounded
            // value and the title the rounded one; example: 0.456 gives 45.6 to the arc and "46%"
            // as text, with %% producing the literal percent sign.
            double rawCompliance = mRegime.completionFractionToDate(mNow) * 100.0;
            ArcView arc = (ArcView)container.findViewById(R.id.greeting_badge_arc_view);
            arc.setProgressPercentage(rawCompliance);
            arc.setColor(color);
            int compliance = (int) Math.round(rawCompliance);
            TextView title = (TextView)container.findViewById(R.id.greeting_badge_title_text_view);
            title.setText(String.format("%d%%", compliance));
            TextView subtitle =
                    (TextView)container.findViewById(R.id.greeting_badge_subtitle_text_view);
            subtitle.setText("success so far");
        }

        private void configureExercisesToday(ViewGroup container, int color) {
            int exercisesToday = getExercisesTodayCount();
            Calendar date = Calendar.getInstance();
            date.setTime(mNow);
            int imageId = R.drawable.disco2;
            // The icon alternates by day of year: even days use disco1 and odd days disco2.
            // Example: day 40 gives disco1.
            if (date.get(Calendar.DAY_OF_YEAR) % 2 == 0) {
                imageId = R.drawable.disco1;
            }
            configureGreetingBadgeImageView(container, imageId,
                    Integer.toString(exercisesToday), "exercises today", color);
        }

        private void configureDaysRemaining(ViewGroup container, int color) {
            int daysRemaining = mRegime.getDaysRemaining(mNow);
            int totalDays = mRegime.getTotalDays();
            // Fraction of the regime's days already passed, with a total of zero or less treated
            // as nothing passed.
            double completedFraction = (totalDays > 0)
                    ? ((double)(totalDays - daysRemaining)) / totalDays
                    : 0.0;
            int[] resIds = {R.drawable.calendar1, R.drawable.calendar2,
                    R.drawable.calendar3, R.drawable.calendar4};
            // Spreads the fraction over the four calendar images. Example: 30 total days with 10
            // remaining gives 20/30 = 0.667, then round(3 × 0.667) = 2, which selects calendar3; a
            // fraction of 0 selects calendar1.
            int index = (int) Math.round((resIds.length - 1) * completedFraction);

            int resId = resIds[index];
            configureGreetingBadgeImageView(container, resId,
                    Integer.toString(daysRemaining), "days remaining", color);
        }

        private void configureGreetingBadgeImageView(ViewGroup container, int imageId,
                String title, String subtitle, int color) {
            ImageView imageView =
                    (ImageView) container.findViewById(R.id.greeting_badge_image_view);
            imageView.setImageResource(imageId);
            // The badge image is tinted with the same colour as the badge text so it stays visible
            // on the provider background.
            imageView.setColorFilter(color);
            TextView titleView =
                    (TextView) container.findViewById(R.id.greeting_badge_title_text_view);
            titleView.setText(title);
            TextView subtitleView =
                    (TextView) container.findViewById(R.id.greeting_badge_subtitle_text_view);
            subtitleView.setText(subtitle);
        }

        private void setThemeColor(View convertView, int color,
                int greetingBadgeViewId) {
            ViewGroup greetingBadgeView =
                    (ViewGroup) convertView.findViewById(greetingBadgeViewId);
            // Only direct TextView children of the container are recoloured; text views nested
            // deeper keep their own colour.
            for (int idx=0; idx < greetingBadgeView.getChildCount(); ++idx) {
                View child = greetingBadgeView.getChildAt(idx);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(color);
                }
            }

        }

        /**
         * Each configure step below sets its field in every case, so a recycled row keeps nothing
         * from the group it showed before.
         */
        private View configureScheduledGroupView(ScheduledGroup scheduledGroup,
                View convertView) {
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_scheduled_group, null);
            }
            configureDate(convertView, scheduledGroup);
            configureGroupName(convertView, scheduledGroup);
            configureGroupDurationText(convertView, scheduledGroup);
            configureThumbnail(convertView, scheduledGroup);
            return convertView;
        }

        private void configureDate(View convertView, ScheduledGroup scheduledGroup) {
            Date scheduledDate = scheduledGroup.getScheduledDate();

            TextView dateTextView =
                    (TextView)convertView.findViewById(R.id.scheduled_date_textview);
            String dateTextViewString;
            String dateStringFormat = "%s %s";
            String scheduledDateString;
            // Rows for the current day read "Today" followed by the time; other rows use the
            // locale's medium date followed by the time.
            if (DateSupport.areEqualDays(scheduledGroup.getScheduledDate(), mNow)) {
                scheduledDateString = "Today";
            } else {
                scheduledDateString = mDateFormat.format(scheduledDate);
            }
            String scheduledTimeString = mTimeFormat.format(scheduledDate);
            dateTextViewString = String.format(dateStringFormat, scheduledDateString,
                    scheduledTimeString);
            dateTextView.setText(dateTextViewString);
        }

        private void configureGroupName(View convertView, ScheduledGroup scheduledGroup) {
            TextView groupNameTextView =
                    (TextView)convertView.findViewById(R.id.group_name_text_view);
            Group group = scheduledGroup.getGroup();
            groupNameTextView.setText(group.getBodyRegion().getName());
        }

        private void configureGroupDurationText(View convertView,
                                                ScheduledGroup scheduledGroup) {
            TextView groupDurationTextView =
                    (TextView)convertView.findViewById(R.id.group_duration_text_view);
            String groupDurationStringFormat = "%d exercise%s, %d minute%s";
            String groupDurationString;
            // Completed groups show "Complete!" in place of the exercise and minute counts.
            if (scheduledGroup.isCompleted()) {
                groupDurationString = "Complete!";
            } else {
                Group group = scheduledGroup.getGroup();
                int numExercises = group.getExercises().size();
                int totalSeconds = group.getTotalDuration();
                // Seconds are rounded to whole minutes with a floor of one. Example: 90 seconds
                // gives 1.5, which rounds to "2 minutes"; 20 seconds rounds to 0 and is raised to
                // "1 minute".
                int totalMinutes = Math.max(1, (int)Math.round(totalSeconds / 60.0));
                groupDurationString = String.format(groupDurationStringFormat,
                        numExercises, (numExercises == 1) ? "" : "s",
                        totalMinutes, (totalMinutes == 1) ? "" : "s");
            }
            groupDurationTextView.setText(groupDurationString);
        }

        private void configureThumbnail(View convertView,
                                        final ScheduledGroup scheduledGroup) {
            ImageView thumbnailImageView =
                    (ImageView)convertView.findViewById(R.id.thumbnail_image_view);
            Group group = scheduledGroup.getGroup();
            // The thumbnail is the first image of the group's first exercise, so every shown group
            // needs at least one exercise with at least one image ID.
            Exercise exercise = group.getExercises().get(0);
            final int imageID = exercise.getImageIDs().get(0);

            // The image ID is captured as a final local so the anonymous task can read it when it
            // loads on the thread pool.
            new LoadImageTask(getContext(), thumbnailImageView) {
                @Override
                protected Bitmap loadImage(ImageStore imageStore) {
                    return imageStore.getImage(imageID);
                }
            }.executeInThreadPool();

            ImageView completedImageView = (ImageView)convertView.findViewById(R.id.completed_image);
            // INVISIBLE, rather than GONE, keeps the completion mark's space in the row, so
            // completed and pending rows line up.
            completedImageView.setVisibility(scheduledGroup.isCompleted() ?
                    View.VISIBLE : View.INVISIBLE);

        }

        private View configureUpcomingButton(View convertView) {
            if (convertView == null) {
                final LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_future_scheduled_groups_button, null);
            }
            Button futureScheduledGroupsButton =
                    (Button)convertView.findViewById(R.id.future_scheduled_groups_button);

            // With upcoming groups the button is active and labelled with the next one; with none
            // it is disabled and shows the empty text.
            if (mFutureGroups.size() > 0) {
                configureActiveUpcomingButton(futureScheduledGroupsButton);
            } else {
                configureInactiveUpcomingButton(futureScheduledGroupsButton);
            }
            return convertView;
        }

        private void configureActiveUpcomingButton(Button futureScheduledGroupsButton) {
            String futureScheduledGroupsButtonFormat;
            String futureScheduledGroupsButtonString;

            // Display when the next exercise group is scheduled.
            ScheduledGroup scheduledGroup = mFutureGroups.get(0);
            Date scheduledDate = scheduledGroup.getScheduledDate();
            String waitTime;
            // The first future group names the wait time: "Tomorrow" when it falls on the day
            // after mNow, otherwise the medium date, and in both cases followed by its time.
            if (DateSupport.areEqualDays(scheduledDate,
                    DateSupport.getNextDay(mNow))) {
                waitTime = "Tomorrow";
            } else {
                waitTime = mDateFormat.format(scheduledDate);
            }
            waitTime += " " + mTimeFormat.format(scheduledDate);
            futureScheduledGroupsButtonFormat =
                    getResources().getString(R.string.future_scheduled_groups_button_format);
            futureScheduledGroupsButtonString =
                    String.format(futureScheduledGroupsButtonFormat, waitTime);
            futureScheduledGroupsButton.setText(futureScheduledGroupsButtonString);
            futureScheduledGroupsButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // Toggle mIsExpanded and refresh the list to show or hide future groups.
                    mIsExpanded = !mIsExpanded;
                    // The change notification makes getCount add or drop the future rows and
                    // redraws this button with the opposite arrow.
                    ExerciseListAdapter.this.notifyDataSetChanged();
                }
            });
            // The button is enabled explicitly because a recycled button row may have been
            // disabled by the inactive path.
            futureScheduledGroupsButton.setEnabled(true);
            Resources resources = getContext().getResources();
            // The up arrow shows while expanded, meaning a tap collapses the list; the down arrow
            // shows while collapsed.
            int drawableResId = mIsExpanded ? R.drawable.up_arrowhead : R.drawable.down_arrowhead;
            Drawable drawable = resources.getDrawable(drawableResId);
            float scaleFactor = 0.5f;
            int intrinsicWidth = (int) (drawable.getIntrinsicWidth() * scaleFactor);
            int intrinsicHeight = (int) (drawable.getIntrinsicHeight() * scaleFactor);
            // setCompoundDrawables uses the drawable's own bounds, so they are set here to half
            // its intrinsic size. Example: 48 by 48 becomes 24 by 24.
            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
            futureScheduledGroupsButton.setCompoundDrawables(null, null, drawable, null);
        }

        private void configureInactiveUpcomingButton(Button futureScheduledGroupsButton) {
            int resId = R.string.future_scheduled_groups_button_empty_text;
            String futureScheduledGroupsButtonString = getResources().getString(resId);
            futureScheduledGroupsButton.setText(futureScheduledGroupsButtonString);
            // A disabled button takes no clicks, so the list cannot be expanded while there are no
            // upcoming groups.
            futureScheduledGroupsButton.setEnabled(false);
        }
    }
}
