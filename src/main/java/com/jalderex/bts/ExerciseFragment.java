/*
 * Shows one exercise from a scheduled group. The screen has its steps, its repetition and hold
 * counts on the provider's colour, a video button, and a picture that cycles through the
 * exercise's images. newInstance stores the group identifier and the exercise index as arguments,
 * and onCreate resolves them through RegimeStore into mExercise, which the later methods read.
 * Between onStart and onStop a Timer ticks every two seconds and moves to the next picture on the
 * UI thread; on newer platforms it fades a foreground view in over the background. The same start
 * and stop callbacks record ExerciseStart and ExerciseEnd audit events, and the video button
 * records VideoViewed before opening VideoActivity.
 */
package com.jalderex.bts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderex.bts.model.AuditEvent;
import com.jalderex.bts.model.Exercise;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.stores.AuditEventStore;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;
import com.jalderex.bts.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ExerciseFragment extends Fragment {

    private static final String EXTRA_SCHEDULED_GROUP_IDENTIFIER = "ScheduledGroupIdentifier";
    private static final String EXTRA_EXERCISE_INDEX = "ExerciseIndex";

    private ListView mStepsListView;
    private Exercise mExercise;
    private Date mStartDate;
    /**
     * Milliseconds between picture changes. It is also the delay before the first change.
     */
    private final long IMAGE_CYCLE_PERIOD = 2000;
    /**
     * Length in milliseconds of the foreground picture's fade-in.
     */
    private final long IMAGE_ANIMATION_DURATION = 500;
    /**
     * Index into the exercise's image IDs of the picture now shown. It starts at 0, matching the
     * picture loaded in onCreateView.
     */
    private int mCurrentImageIndex = 0;
    /**
     * Created in onStart when there are pictures and cancelled in onStop. A cancelled
     * java.util.Timer cannot be scheduled again, so each start builds a new one.
     */
    private Timer mTimer;
    /**
     * These two views are stacked: the background holds the current picture and the foreground
     * fades the next one in over it.
     */
    private ImageView mExerciseImageBackground;
    private ImageView mExerciseImageForeground;

    /**
     * Values go into the arguments Bundle rather than fields, so they survive when the system
     * recreates the fragment.
     */
    public static ExerciseFragment newInstance(UUID scheduledGroupIdentifier, int exerciseIndex) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SCHEDULED_GROUP_IDENTIFIER, scheduledGroupIdentifier);
        args.putInt(EXTRA_EXERCISE_INDEX, exerciseIndex);

        ExerciseFragment fragment = new ExerciseFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UUID scheduledGroupIdentifier = (UUID) getArguments().getSerializable(EXTRA_SCHEDULED_GROUP_IDENTIFIER);
        int exerciseIndex = getArguments().getInt(EXTRA_EXERCISE_INDEX);

        RegimeStore regimeStore = RegimeStore.getInstance(getActivity());
        ScheduledGroup scheduledGroup = regimeStore.findScheduledGroup(scheduledGroupIdentifier);
        // exerciseIndex must be a valid position in the group's exercise list, or List.get throws.
        mExercise = scheduledGroup.getGroup().getExercises().get(exerciseIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exercise, container, false);

        View instructionsView = view.findViewById(R.id.instructions_view);

        ProviderStore providerStore = ProviderStore.getInstance(getActivity());
        Provider provider = providerStore.getProvider();

        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // an unknown colour, so the provider's colour string must be well formed.
        int backgroundColor = Color.parseColor(provider.getBackgroundColor());

        instructionsView.setBackgroundColor(backgroundColor);

        mStepsListView = (ListView) view.findViewById(R.id.exercise_step_list_view);
        mStepsListView.setAdapter(new StepListAdapter(getActivity(), mExercise.getSteps()));

        TextView repetitionCountTextView = (TextView) view.findViewById(R.id.repetition_count_text_view);
        TextView pauseDurationTextView = (TextView) view.findViewById(R.id.pause_duration_text_view);
        TextView postPauseRepetitionsTextView = (TextView) view.findViewById(R.id.post_pause_repetition_text_view);

        // For example, 10 repetitions gives "Do this movement 10 times". %d needs the three
        // getters to return integer types.
        repetitionCountTextView.setText(String.format("Do this movement %d times", mExercise.getRepetitions()));
        pauseDurationTextView.setText(String.format("Hold for %d seconds", mExercise.getPausePeriod()));
        postPauseRepetitionsTextView.setText(String.format("Repeat these steps %d times", mExercise.getPostPauseRepetitions()));

        int textColor = ColorUtils.visibleTextColor(backgroundColor);

        repetitionCountTextView.setTextColor(textColor);
        pauseDurationTextView.setTextColor(textColor);
        postPauseRepetitionsTextView.setTextColor(textColor);

        ImageButton videoButton = (ImageButton) view.findViewById(R.id.exercise_video_image_button);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded on every tap, before leaving the screen, whether or not the video then
                // plays.
                auditVideoViewed();

                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra(VideoActivity.EXTRA_VIDEO_IDENTIFIER, mExercise.getVideoID());
                startActivity(intent);
            }
        });

        // Below Ice Cream Sandwich the button is hidden but still takes up its space in the
        // layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            videoButton.setVisibility(View.INVISIBLE);

        mExerciseImageBackground = (ImageView) view.findViewById(R.id.exercise_image_view_background);
        mExerciseImageForeground = (ImageView) view.findViewById(R.id.exercise_image_view_foreground);

        // The first picture (index 0) goes into the background at once, and later ones come from
        // the timer.
        new LoadImageTask(getActivity(), mExerciseImageBackground) {
            @Override
            protected Bitmap loadImage(ImageStore imageStore) {
                return imageStore.getImage(mExercise.getImageIDs().get(0));
            }
        }.executeInThreadPool();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timer starts and mStartDate is set here. auditStopEvent reads mStartDate, so onStart
        // must have run before onStop.
        startImageCycleTimer();
        mStartDate = new Date();
        auditStartEvent(mStartDate);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mTimer != null) {
            // Stops the ticks while the fragment is not started, and onStart builds a fresh Timer.
            mTimer.cancel();
        }
        auditStopEvent(new Date());
    }

    private void auditStartEvent(Date timestamp) {
        List<String> context = new ArrayList<String>();
        // The context holds the regime identifier, then the exercise ID. ExerciseEnd adds the
        // duration as a third entry.
        context.add(String.valueOf(getRegimeIdentifier()));
        context.add(String.valueOf(mExercise.getID()));
        AuditEvent event = new AuditEvent("ExerciseStart", context, timestamp, true);
        AuditEventStore.getInstance(getActivity()).addAuditEvent(event);
    }

    private void auditStopEvent(Date timestamp) {
        // Whole seconds since onStart, cut off toward zero: 90,500 ms gives 90.
        long duration = (timestamp.getTime() - mStartDate.getTime()) / 1000;
        List<String> context = new ArrayList<String>();
        context.add(String.valueOf(getRegimeIdentifier()));
        context.add(String.valueOf(mExercise.getID()));
        context.add(String.valueOf(duration));
        AuditEvent event = new AuditEvent("ExerciseEnd", context, timestamp, true);
        AuditEventStore.getInstance(getActivity()).addAuditEvent(event);
    }

    private void auditVideoViewed() {
        List<String> context = new ArrayList<String>();
        // Unlike the start and end events, only the exercise ID is recorded.
        context.add(String.valueOf(mExercise.getID()));
        AuditEvent event = new AuditEvent("VideoViewed", context, new Date(), true);
        AuditEventStore.getInstance(getActivity()).addAuditEvent(event);
    }

    private int getRegimeIdentifier() {
        Regime regime = RegimeStore.getInstance(getActivity()).getRegime();
        return regime.getRegimeIdentifier();
    }

    private void startImageCycleTimer() {
        // With no pictures there is no timer, so showNextImage never takes a modulo by zero.
        if (mExercise.getImageIDs().size() > 0) {
            mTimer = new Timer();
            mTimer.schedule(new ImageCycleTimerTask(), IMAGE_CYCLE_PERIOD, IMAGE_CYCLE_PERIOD);
        }
    }

    private void showNextImage() {
        // Wraps around. With three pictures the index goes 1, 2, 0, 1 and so on. With one picture
        // it stays 0, and the same picture is loaded again on each tick.
        mCurrentImageIndex = (mCurrentImageIndex + 1) % mExercise.getImageIDs().size();

        final int imageID = mExercise.getImageIDs().get(mCurrentImageIndex);

        // Below API 12 the picture is swapped with no animation, because View.animate() first
        // appears at that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            swapNextImage(imageID);
        } else {
            transitionNextImage(imageID);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void transitionNextImage(final int imageID) {
        // Loading the next picture into the foreground starts first, and the fade from fully
        // transparent runs alongside it.
        new LoadImageTask(getActivity(), mExerciseImageForeground) {
            @Override
            protected Bitmap loadImage(ImageStore imageStore) {
                return imageStore.getImage(imageID);
            }
        }.executeInThreadPool();

        mExerciseImageForeground.setAlpha(0.0f);
        mExerciseImageForeground.setVisibility(View.VISIBLE);
        mExerciseImageForeground.animate().alpha(1.0f).setDuration(IMAGE_ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // After the fade, the same picture is loaded into the background. The foreground
                // is hidden only once that load has finished, so it covers the background until
                // the background holds the new picture too.
                new LoadImageTask(getActivity(), mExerciseImageBackground) {
                    @Override
                    protected Bitmap loadImage(ImageStore imageStore) {
                        return imageStore.getImage(imageID);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        mExerciseImageForeground.setVisibility(View.INVISIBLE);
                    }
                }.executeInThreadPool();
            }
        });
    }

    /**
     * Replaces the background picture directly, with no foreground view or fade.
     */
    private void swapNextImage(final int imageID) {
        new LoadImageTask(getActivity(), mExerciseImageBackground) {
            @Override
            protected Bitmap loadImage(ImageStore imageStore) {
                return imageStore.getImage(imageID);
            }
        }.executeInThreadPool();
    }

    private class StepListAdapter extends ArrayAdapter<String> {

        public StepListAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a non-null convertView already has the step layout, so only its
            // text is replaced.
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_exercise_step, null);

            // The step is read from mExercise. The adapter was built on the same getSteps() list.
            String step = mExercise.getSteps().get(position);

            TextView textView = (TextView) convertView.findViewById(R.id.exercise_step_text_view);
            textView.setText(step);

            return convertView;
        }
    }

    /**
     * Scheduled by startImageCycleTimer, and each run moves the picture on by one.
     */
    private class ImageCycleTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread and views may only be changed on the UI
            // thread. getActivity() is null if the fragment has been detached, and the tick is
            // then dropped.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNextImage();
                    }
                });
            }
        }
    }
}
