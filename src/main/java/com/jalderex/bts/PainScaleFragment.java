/*
 * Shows a body-region image and a seek bar for rating pain on one scheduled group, and reports the
 * chosen pain scale to the host activity. The host is captured in onAttach, which the fragment
 * lifecycle runs before onCreateView, so the report at the end of onCreateView can reach it. Seek
 * bar progress is a zero-based offset from the store's minimum ranking: every read adds the
 * minimum back and every write subtracts it. The bar starts at the latest recorded attempt for the
 * region, if there is one, and snaps to a defined scale whenever a drag ends.
 */
package com.jalderex.bts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalderex.bts.model.BodyRegion;
import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.PainScale;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.PainScaleStore;
import com.jalderex.bts.stores.RegimeStore;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PainScaleFragment extends Fragment {

    private static final Logger sLogger = LoggerFactory.getLogger(PainScaleFragment.class);

    /**
     * Argument keys written by newInstance and read back in onCreateView; the framework keeps
     * fragment arguments when it recreates the fragment.
     */
    private static final String EXTRA_SCHEDULED_GROUP_IDENTIFIER = "ScheduledGroupIdentifier";
    private static final String EXTRA_HAS_DONE_BUTTON = "HasDoneButton";

    /**
     * Resolved from the regime in onCreateView and passed back unchanged with every pain scale
     * report.
     */
    private ScheduledGroup mScheduledGroup;
    private SeekBar mSeekBar;
    private GroupEventStore mGroupEventStore;
    private PainScaleStore mPainScaleStore;


    public interface PainScaleFragmentListener {
        void onPainScaleChange(ScheduledGroup scheduledGroup, PainScale painScale);

        void onComplete();
    }

    /**
     * Stays null when the host activity does not implement the interface, and each call site
     * checks it first.
     */
    private PainScaleFragmentListener mListener;


    /**
     * Values go into the arguments Bundle rather than constructor parameters because the framework
     * rebuilds fragments through the empty constructor and then restores these arguments.
     */
    public static Fragment newInstance(UUID scheduledGroupIdentifier, boolean hasDoneButton) {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_SCHEDULED_GROUP_IDENTIFIER, scheduledGroupIdentifier);
        extras.putBoolean(EXTRA_HAS_DONE_BUTTON, hasDoneButton);

        Fragment fragment = new PainScaleFragment();
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * Public no-argument constructor required for framework recreation.
     */
    public PainScaleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pain_scale, container, false);

        UUID scheduledGroupIdentifier = (UUID) getArguments().getSerializable(EXTRA_SCHEDULED_GROUP_IDENTIFIER);

        Regime regime = RegimeStore.getInstance(getActivity()).getRegime();

        // The next line dereferences the result, so the identifier has to match a group in the
        // current regime.
        mScheduledGroup = regime.getScheduledGroup(scheduledGroupIdentifier);

        final BodyRegion bodyRegion = mScheduledGroup.getGroup().getBodyRegion();

        mGroupEventStore = GroupEventStore.getInstance(getActivity());

        mPainScaleStore = PainScaleStore.getInstance(getActivity());

        ImageView imageView = (ImageView) v.findViewById(R.id.body_image_view);
        // The image loads off the main thread; bodyRegion is final so this anonymous subclass can
        // capture it.
        new LoadImageTask(getActivity(), imageView) {
            @Override
            protected Bitmap loadImage(ImageStore imageStore) {
                return imageStore.getBodyImage(bodyRegion.getGeneralID(), bodyRegion.getSpecificID());
            }
        }.executeInThreadPool();

        mSeekBar = (SeekBar) v.findViewById(R.id.attempt_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // snap the seek bar to the closest defined pain scale
                PainScale painScale = mPainScaleStore.getClosestPainScale(seekBar.getProgress() + mPainScaleStore.getMinimum().getRanking());
                // Example with minimum ranking 1: progress 4 becomes ranking 5, the thumb moves to
                // the returned scale's ranking minus 1, and the listener gets that snapped scale
                // rather than the raw position.
                seekBar.setProgress(painScale.getRanking() - mPainScaleStore.getMinimum().getRanking());
                if (mListener != null) {
                    mListener.onPainScaleChange(mScheduledGroup, painScale);
                }
            }
        });
        // The range is zero to maximum minus minimum, so rankings 0 to 10 give a max of 10. It is
        // set before the latest attempt is restored so setProgress clamps against this range and
        // not the default maximum of 100.
        mSeekBar.setMax(mPainScaleStore.getMaximum().getRanking() - mPainScaleStore.getMinimum().getRanking());

        TextView minimumLabel = (TextView) v.findViewById(R.id.pain_scale_minimum_label);
        TextView maximumLabel = (TextView) v.findViewById(R.id.pain_scale_maximum_label);
        minimumLabel.setText(mPainScaleStore.getMinimum().getDescription());
        maximumLabel.setText(mPainScaleStore.getMaximum().getDescription());

        ViewGroup labelsContainer = (ViewGroup) v.findViewById(R.id.pain_scale_labels_container);
        addPainScaleLabels(labelsContainer);

        // Hide the done button for some appearances
        boolean hasDoneButton = getArguments().getBoolean(EXTRA_HAS_DONE_BUTTON);

        View recordAttemptButton = v.findViewById(R.id.record_attempt_button);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        recordAttemptButton.setVisibility(hasDoneButton ? View.VISIBLE : View.INVISIBLE);
        recordAttemptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onComplete();
                }
            }
        });

        // Without a prior attempt the bar keeps whatever progress the layout gives it.
        Event event = mGroupEventStore.latestAttempt(bodyRegion.getName());
        if (event != null) {
            int latestPainAttempt = event.getPainScaleRanking() - mPainScaleStore.getMinimum().getRanking();
            mSeekBar.setProgress(latestPainAttempt);
        }

        // Reports the starting scale once so the host has a value even if the user never drags;
        // the restored ranking goes through the same closest-scale lookup as a drag.
        if (mListener != null) {
            PainScale painScale = mPainScaleStore.getClosestPainScale(mSeekBar.getProgress() + mPainScaleStore.getMinimum().getRanking());
            mListener.onPainScaleChange(mScheduledGroup, painScale);
        }

        return v;
    }

    /**
     * Builds one centred ranking label per pain scale with a zero-width, weight-1 spacer between
     * neighbours, so leftover space is shared equally and the labels spread from one end to the
     * other; 11 scales give 11 labels and 10 spacers. The container has to be a LinearLayout for
     * these params to take effect.
     */
    private void addPainScaleLabels(ViewGroup labelsContainer) {
        boolean isFirst = true;
        for (PainScale painScale : mPainScaleStore.getPainScales()) {
            if (!isFirst) {
                View spacer = new View(getActivity());
                // Each view is added before its params are read because a view has no layout
                // params until a parent assigns defaults, and copying null would fail.
                labelsContainer.addView(spacer);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(spacer.getLayoutParams());
                layoutParams.width = 0;
                layoutParams.height = 0;
                layoutParams.weight = 1;
                spacer.setLayoutParams(layoutParams);
            }
            TextView labelView = new TextView(getActivity());
            labelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            labelView.setText(Integer.toString(painScale.getRanking()));
            labelsContainer.addView(labelView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(labelView.getLayoutParams());
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            labelView.setLayoutParams(layoutParams);
            isFirst = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without the interface the fragment still works but reports nothing.
        if (activity instanceof PainScaleFragmentListener) {
            mListener = (PainScaleFragmentListener) activity;
        } else {
            sLogger.warn("activity " + activity.getClass().getName() + " should implement " + PainScaleFragmentListener.class.getName());
        }
    }
}
