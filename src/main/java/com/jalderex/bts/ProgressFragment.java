/*
 * Shows a line chart of pain rankings over time, one series per body region, above a checklist of
 * the regime's goals whose boxes save completion straight to the regime store. onCreateView sets
 * up the stores, draws both parts, then registers the fragment as an observer of the three stores;
 * onDestroyView unregisters it. Store notifications arrive in update, which redraws the chart for
 * event or pain-scale changes and refreshes the list for regime changes. Each part is drawn only
 * when its stores report they are loaded. The goal list and empty-goals text take a text colour
 * derived from the provider's background colour.
 */
package com.jalderex.bts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.Goal;
import com.jalderex.bts.model.GroupEvent;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.PainScaleStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;
import com.jalderex.bts.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ProgressFragment extends Fragment implements Observer{

    /**
     * 86,400,000 ms, which fits an int, so the product does not overflow before widening to long.
     */
    private static final long MILLIS_IN_ONE_DAY = 1000 * 60 * 60 * 24;

    private GroupEventStore mGroupEventStore;
    private PainScaleStore mPainScaleStore;
    private RegimeStore mRegimeStore;

    private ListView mGoalListView;
    private TextView mEmptyGoalsView;

    /**
     * Rebuilt on every graph refresh; only the latest chart sits in the placeholder.
     */
    private GraphicalView mGraphView;

    public ProgressFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progress, container, false);

        Provider provider = ProviderStore.getInstance(getActivity()).getProvider();

        mGroupEventStore = GroupEventStore.getInstance(getActivity());
        mRegimeStore = RegimeStore.getInstance(getActivity());
        mPainScaleStore = PainScaleStore.getInstance(getActivity());


        mGoalListView = (ListView) v.findViewById(R.id.progress_goal_list_view);
        ArrayList<Goal> goals = mRegimeStore.getRegime().getGoals();
        // Stays 0, a fully transparent colour, when there is no provider or it has no background
        // colour; parseColor throws IllegalArgumentException for an unrecognised string.
        int backgroundColor = 0;
        if (provider != null && provider.getBackgroundColor() != null) {
            backgroundColor = Color.parseColor(provider.getBackgroundColor());
        }
        int foregroundColor = ColorUtils.visibleTextColor(backgroundColor);
        // Resource id 0 is passed because the adapter's getView inflates its own row layout.
        mGoalListView.setAdapter(new GoalListAdapter(getActivity(), 0, goals, foregroundColor));
        mGoalListView.setBackgroundColor(backgroundColor);

        mEmptyGoalsView = (TextView) v.findViewById(R.id.empty_goals_text_view);
        mEmptyGoalsView.setTextColor(foregroundColor);

        // Both calls skip drawing while the stores they depend on are not yet loaded.
        refreshGraph(v);
        refreshGoals();

        // Registered after the first draw; each registration is removed again in onDestroyView.
        mGroupEventStore.addObserver(this);
        mRegimeStore.addObserver(this);
        mPainScaleStore.addObserver(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The stores outlive this view, so they stop calling the fragment once the view is gone.
        mGroupEventStore.deleteObserver(this);
        mRegimeStore.deleteObserver(this);
        mPainScaleStore.deleteObserver(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On the first attach onCreateView has not run yet, so the store fields are null and both
        // refresh guards skip drawing.
        refreshGraph(getView());
        refreshGoals();
    }

    private void refreshGraph(View progressView) {
        if (mGroupEventStore != null && mGroupEventStore.isLoaded() &&
                mPainScaleStore != null && mPainScaleStore.isLoaded()) {
            refreshProgressGraphView(progressView);
        }
    }

    private void refreshGoals() {
        // The list's loaded check is on the regime store, which is where the adapter reads its
        // goals.
        if (mGroupEventStore != null && mRegimeStore.isLoaded()) {
            refreshGoalsListView();
        }
    }

    /**
     * Each GroupEvent becomes one series named by its body region, and each point is whole days
     * since the store's start date against the pain ranking. The Y axis spans the minimum to
     * maximum ranking, and panning and zooming are off.
     */
    private void refreshProgressGraphView(View view) {

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        int padding = 60;
        renderer.setMargins(new int[]{padding, 80, padding, 40});
        renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01)); // transparent

        renderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_text_size));
        renderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_text_size));
        renderer.setLabelsColor(Color.BLACK);
        renderer.setAxesColor(Color.BLACK);

        renderer.setYTitle("Pain scale");
        renderer.setYAxisMin(mPainScaleStore.getMinimum().getRanking());
        renderer.setYAxisMax(mPainScaleStore.getMaximum().getRanking());
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsPadding(16);
        renderer.setYLabelsColor(0, Color.BLACK); // color of y labels
        renderer.setZoomInLimitY(11);

        renderer.setXTitle("Day");
        renderer.setXLabelsColor(Color.BLACK);

        renderer.setLegendTextSize(getResources().getDimension(R.dimen.graph_text_size));

        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);

        Date startDate = mGroupEventStore.getStartDate();

        int seriesCount = 0;
        int[] colors = getColors();

        for (GroupEvent groupEvent: mGroupEventStore.getGroupEvents()) {
            XYSeries series = new XYSeries(groupEvent.getBodyRegionName());

            for (Event event: groupEvent.getEvents()) {
                long difference = event.getAttemptDate().getTime() - startDate.getTime();
                // Integer division truncates: an attempt 36 hours after the start date gives
                // 129,600,000 / 86,400,000 = 1, so it plots on day 1.
                int day = (int)(difference / MILLIS_IN_ONE_DAY);
                int painScale = event.getPainScaleRanking();
                series.add(day, painScale);
            }

            dataset.addSeries(series);

            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
            // Colours cycle through the four graph colours, so a fifth series reuses the first.
            // Renderers are added in the same order as the series, which is how the chart pairs
            // each renderer with its series.
            seriesRenderer.setColor(colors[seriesCount % colors.length]);
            seriesRenderer.setLineWidth(2);

            renderer.addSeriesRenderer(seriesRenderer);
            seriesCount ++;
        }

        mGraphView = ChartFactory.getLineChartView(getActivity(), dataset, renderer);

        FrameLayout placeholder = (FrameLayout) view.findViewById(R.id.progress_graph_placeholder);
        // Clearing first makes a redraw replace the old chart instead of stacking a second one.
        placeholder.removeAllViews();
        placeholder.addView(mGraphView);
    }

    private int[] getColors() {
        int[] colors = new int[] {
            Color.parseColor(this.getString(R.color.graph_color_1)),
            Color.parseColor(this.getString(R.color.graph_color_2)),
            Color.parseColor(this.getString(R.color.graph_color_3)),
            Color.parseColor(this.getString(R.color.graph_color_4)),
        };
        return colors;
    }

    private void refreshGoalsListView() {
        // This is the GoalListAdapter set in onCreateView; notifyDataSetChanged makes the list
        // query getCount and getView again, and both read the regime's goals afresh.
        ArrayAdapter<Goal> goalListAdapter = (ArrayAdapter<Goal>) mGoalListView.getAdapter();
        goalListAdapter.notifyDataSetChanged();
        // The empty-goals text shows only when the regime has no goals.
        mEmptyGoalsView.setVisibility(mRegimeStore.getRegime().getGoals().size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Counting and row building ignore the list handed to the superclass and read goals from the
     * regime store on each call, so regime changes appear after notifyDataSetChanged.
     */
    private class GoalListAdapter extends ArrayAdapter<Goal> {

        private int mTextColor;

        public GoalListAdapter(Context context, int resource, ArrayList<Goal> objects, int textColor) {
            super(context, resource, objects);
            mTextColor = textColor;
        }

        private ArrayList<Goal> getGoals() {
            // A null regime yields an empty list, so getCount returns 0 and no rows are built.
            return mRegimeStore.getRegime() == null ? new ArrayList<Goal>() : mRegimeStore.getRegime().getGoals();
        }

        @Override
        public int getCount() {
            return getGoals().size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: an existing convertView is reused and only its text, colour and
            // checkbox state are reset.
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_goal, null);

            TextView goalNameView = (TextView) convertView.findViewById(R.id.goal_name);
            CheckBox goalCheckBox = (CheckBox) convertView.findViewById(R.id.goal_check_box);

            final Goal goal = getGoals().get(position);

            goalNameView.setText(goal.getName());
            goalNameView.setTextColor(mTextColor);
            // A recycled row's listener belongs to its previous goal, so it is dropped before the
            // box is set. Each change saves the entire regime.
            goalCheckBox.setOnCheckedChangeListener(null);
            goalCheckBox.setChecked(goal.isComplete());
            goalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    goal.setComplete(isChecked);
                    mRegimeStore.save();
                }
            });

            return convertView;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications that arrive while the fragment is not attached are ignored.
        if (isAdded()) {
            if ((observable instanceof GroupEventStore) || (observable instanceof PainScaleStore)) {  // graph data changed
                refreshGraph(getView());
            } else if (observable instanceof RegimeStore) {
                refreshGoals();
            }
        }
    }
}
