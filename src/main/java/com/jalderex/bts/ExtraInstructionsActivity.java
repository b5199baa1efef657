/*
 * Shows a screen with the provider logo, a personal greeting that counts today's exercises,
 * optional HTML extra instructions from the regime, and a Done button that closes the activity.
 * The activity only hosts ExtraInstructionsFragment. That fragment reads ProviderStore,
 * RegimeStore and ClientStore when its view is created and fills the views from them.
 */
package com.jalderex.bts;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalderex.bts.model.Client;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.stores.ClientStore;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;
import com.jalderex.bts.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Date;

public class ExtraInstructionsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_instructions);
        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ExtraInstructionsFragment())
                    .commit();
        }
    }

    public static class ExtraInstructionsFragment extends Fragment {

        /**
         * A public no-argument constructor lets the system recreate this fragment.
         */
        public ExtraInstructionsFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_extra_instructions, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            ProviderStore providerStore = ProviderStore.getInstance(getActivity());
            Provider provider = providerStore.getProvider();

            ImageView logoImageView = (ImageView) view.findViewById(R.id.logo_image_view);
            TextView greetingTextView = (TextView) view.findViewById(R.id.greeting_text_view);
            TextView extraInstructionsTextView = (TextView) view.findViewById(R.id.extra_instructions_text_view);

            Regime regime = RegimeStore.getInstance(getActivity()).getRegime();

            new LoadImageTask(getActivity(), logoImageView) {
                @Override
                protected Bitmap loadImage(ImageStore imageStore) {
                    return imageStore.getProviderLogo();
                }
            }.executeInThreadPool();

            // getProgressText may return null, and that value is what the greeting view is given.
            greetingTextView.setText(getProgressText());

            String extraInstructions = regime.getExtraInstructions();
            // Null or empty instructions hide the view completely (GONE takes no space). Otherwise
            // the HTML is shown as styled text.
            if (extraInstructions == null || extraInstructions.isEmpty()) {
                extraInstructionsTextView.setVisibility(View.GONE);
            } else {
                Spanned spannedText = Html.fromHtml(regime.getExtraInstructions());
                extraInstructionsTextView.setText(spannedText);
                extraInstructionsTextView.setVisibility(View.VISIBLE);
            }

            // With no provider or no colour, the layout's own colours stay.
            if (provider != null && provider.getBackgroundColor() != null) {
                int backgroundColor = Color.parseColor(provider.getBackgroundColor());
                int textColor = ColorUtils.visibleTextColor(backgroundColor);
                greetingTextView.setBackgroundColor(backgroundColor);
                extraInstructionsTextView.setBackgroundColor(backgroundColor);
                greetingTextView.setTextColor(textColor);
                extraInstructionsTextView.setTextColor(textColor);
            }

            view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Done closes the whole activity, not only the fragment.
                    getActivity().finish();
                }
            });
        }

        /**
         * Returns null unless the regime, its greeting and the client are all present.
         */
        private String getProgressText() {
            Regime regime = RegimeStore.getInstance(getActivity()).getRegime();
            Client client = ClientStore.getInstance(getActivity()).getClient();
            String progressText = null;

            if (regime != null && regime.getGreeting() != null && client != null) {
                // Counts the exercises across every group scheduled for today: groups of 3 and 2
                // give 5.
                ArrayList<ScheduledGroup> groups = regime.getTodaysScheduledGroups(new Date());
                int exerciseCount = 0;
                for (ScheduledGroup group : groups) {
                    exerciseCount += group.getGroup().getExercises().size();
                }

                // Fills both placeholders, and String.replace changes every occurrence. With "Hi
                // {clientName}, you have {exercisesToday} exercises" and a count of 0, the text
                // reads "...you have no exercises".
                progressText = regime.getGreeting()
                        .replace("{clientName}", client.getClientName())
                        .replace("{exercisesToday}", (exerciseCount == 0 ? "no" : Integer.toString(exerciseCount)));
            }

            return progressText;
        }
    }
}
