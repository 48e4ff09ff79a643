/*
 * Shows a visit's summary header: start, end and total time, sport tab controls, per-page
 * personal-record text and a scrollable bar chart built with MPAndroidChart. The caller must
 * supply a VisitStatsPresenter, through the constructor or setStatPresenter, before calling
 * updateValues, because every chart builder and the time fields read the visit, run and track
 * segments from it. updateValues picks one of three chart builders: paddle segments give a speed
 * profile of the whole session with run markers, a snow app with a selected run gives a
 * speed-colored profile of that run, and otherwise each run becomes one bar placed by its start
 * time. The builders share and reset the entry list, color array and scratch color arrays declared
 * further down. The nested PaddleWrapper maps chart slots onto track points by index or by time.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.RunData;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.TrackPoint;
import com.sytevel.trace.lib.TrackSegment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Layout-inflated header whose child views are looked up once in init and then updated in place by
 * updateValues and the tab, header and record setters.
 */
public class BigStatsHeaderView extends LinearLayout {

    /**
     * Segmented stat-type buttons, returned to callers by getTab(0..2).
     */
    private RadioButton[] tabButtons = new RadioButton[3];
    /**
     * Both containers are shown or hidden by updateValues only when the sub-sport key changes.
     */
    private View tabButtonsLayout, complexTabsLayout;
    private VisitStatsPresenter statPresenter;
    private TabButtonManager.ComplexTab[] complexTabs;
    /**
     * txtTotalTimeView is re-pointed in init to the surf layout's field when the app is not the
     * snow app, so updateValues writes to whichever layout is visible.
     */
    private TextView txtStartTimeView, txtEndTimeView, txtTotalTimeView;
    private BarChart sessionChart;
    private BarData barData;
    private BarDataSet barDataSet;
    /**
     * Read once in init; interpolateColor(RunData, double) uses this isImperial field, while the
     * chart builders read the unit setting again into a local.
     */
    private boolean isSnow = false, isImperial = false;
    /**
     * One page header per index, matched by index with headerPRText; enableHeader shows exactly
     * the one at the given index.
     */
    private View[] headers;
    private TextView[] headerPRText;
    /**
     * Index last passed to enableHeader.
     */
    private int activeHeaderIdx = 0;
    /**
     * Sub-sport key that tab visibility was last computed for, so the layout work in updateValues
     * runs only when the key changes.
     */
    private String subSportInUse = "";

    /**
     * While the user drags or pinches the chart, touch on the presenter's sliding panel is turned
     * off so the gesture scrolls the chart instead of moving the panel, then turned back on when
     * the gesture ends; the other callbacks do nothing.
     */
    private OnChartGestureListener onChartGestureListener = new OnChartGestureListener() {
        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            statPresenter.getSlidingPanel().setTouchEnabled(false);
        }

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            statPresenter.getSlidingPanel().setTouchEnabled(true);
        }

        @Override
        public void onChartLongPressed(MotionEvent me) {

        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {

        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {

        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

        }

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {

        }
    };

    public BigStatsHeaderView(Context context) {
        super(context);
        inflate();
    }

    public BigStatsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate();
    }

    public BigStatsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate();
    }

    /**
     * Stores the presenter before inflating, so it is in place before any chart build; the other
     * constructors leave it null until setStatPresenter is called.
     */
    public BigStatsHeaderView(Context context, VisitStatsPresenter presenter) {
        super(context);
        this.statPresenter = presenter;
        inflate();
    }

    /**
     * Children must be inflated into this view before init runs, because init finds them with
     * findViewById.
     */
    private void inflate() {
        Context context = getContext();
        inflate(context, R.layout.stat_big_header, this);
        init();
    }

    private void init() {
        txtStartTimeView = (TextView) findViewById(R.id.txt_start_time_val);
        txtEndTimeView = (TextView) findViewById(R.id.txt_end_time_val);
        txtTotalTimeView = (TextView) findViewById(R.id.txt_total_time_val);
        complexTabs = new TabButtonManager.ComplexTab[3];
        // Each complex tab bundles a container, button, underline and label id and binds them
        // against this inflated view.
        complexTabs[0] = new TabButtonManager.ComplexTab(R.id.stats_tab_lay, R.id.btn_visit_stats_tab, R.id.underline_visit_stats_tab, R.id.stats_text).init(this);
        complexTabs[1] = new TabButtonManager.ComplexTab(R.id.jumps_tab_lay, R.id.btn_visit_jumps_tab, R.id.underline_jump_stats_tab, R.id.jumps_text).init(this);
        complexTabs[2] = new TabButtonManager.ComplexTab(R.id.turns_tab_lay, R.id.btn_visit_turns_tab, R.id.underline_turn_stats_tab, R.id.jumps_text).init(this);
        this.tabButtons[0] = (RadioButton) findViewById(R.id.btn_stat_type1);
        this.tabButtons[1] = (RadioButton) findViewById(R.id.btn_stat_type2);
        this.tabButtons[2] = (RadioButton) findViewById(R.id.btn_stat_type3);
        headers = new View[3];
        headers[0] = findViewById(R.id.header_stat_page);
        headers[1] = findViewById(R.id.header_jump_page);
        headers[2] = findViewById(R.id.header_turn_page);
        headerPRText = new TextView[3];
        headerPRText[0] = (TextView) findViewById(R.id.header_stat_pr);
        headerPRText[1] = (TextView) findViewById(R.id.header_jump_pr);
        headerPRText[2] = (TextView) findViewById(R.id.header_turn_pr);
        complexTabsLayout = findViewById(R.id.btn_tabs_lay);
        tabButtonsLayout = findViewById(R.id.segmented_stat_btns);
        sessionChart = (BarChart) findViewById(R.id.session_chart);
        // Unit system and app flavor are cached here and decide which summary layout is shown.
        isImperial = AppConfig.getApiInstance().isImperial();
        isSnow = AppConfig.isSnowApp();
        View snowLay = findViewById(R.id.summary_lay_snow);
        View surfLay = findViewById(R.id.summary_lay_surf);
        // Non-snow apps show the surf summary layout, so the total time goes into its own text
        // view instead of the snow one.
        if(!isSnow) {
            txtTotalTimeView = (TextView) findViewById(R.id.txt_total_time_val1);
            surfLay.setVisibility(View.VISIBLE);
            snowLay.setVisibility(View.GONE);
        }
        else {
            surfLay.setVisibility(View.GONE);
            snowLay.setVisibility(View.VISIBLE);
        }
    }

    public void setStatPresenter(VisitStatsPresenter statPresenter) {
        this.statPresenter = statPresenter;
    }
    /**
     * Returns the earliest run start time, or 0 for an empty list; seeding from the first run
     * keeps a 0 seed from winning the comparison.
     */
    private long getMinTime(List<RunData> runs) {
        long mTime = 0;
        if(runs.size() > 0) {
            mTime = runs.get(0).getRun().getStartTime();
        }
        for(RunData run : runs) {
            long val = run.getRun().getStartTime();
            if (mTime > val) {
                mTime = val;
            }
        }
        return mTime;
    }

    /**
     * Returns the latest run start time; the 0 seed only works because start times are positive,
     * and an empty list also gives 0.
     */
    private long getMaxTime(List<RunData> runs) {
        long mTime = 0;
        for(RunData run : runs) {
            long val = run.getRun().getStartTime();
            if (mTime < val) {
                mTime = val;
            }
        }
        return mTime;
    }

    /**
     * Lays runs out on a time axis: numRuns * 15 slots cover the span from the first to the last
     * start plus padding, each run's bar sits in the slot proportional to its start time, and its
     * height is the run's max speed. Example: starts 1000 and 4000, two runs: span 3000, pad 1000,
     * axis 0..5000 over 30 slots, so the runs land in slots 6 and 24. Does nothing when the visit
     * is null or has no runs.
     */
    private void setupChart() {
        VisitData visit = statPresenter.getVisit();
        if(visit != null && visit.getRuns().size() != 0) {
            RunData currentRun = statPresenter.getRun();
            long runId = 0;
            if(currentRun != null) {
                // The selected run is matched by segment id here, while setupChartWithPaddle
                // matches by run id.
                runId = currentRun.getRun().getSegmentId();
            }
            int runOffsetX = 0;
            // The shared entry list is reused across builds, so it is emptied before being
            // refilled.
            barEntries.clear();
            final int trace_blue = getContext().getResources().getColor(R.color.trace_blue);
            final int trace_green = getContext().getResources().getColor(R.color.trace_green);
            final BarChart chart = sessionChart;
            chart.setDrawBorders(false);
            chart.setDescription("");
            chart.setDrawGridBackground(false);
            chart.getLegend().setEnabled(false);
            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(13f);
            xAxis.setTypeface(Typeface.DEFAULT_BOLD);
            xAxis.setYOffset(10f);
            xAxis.setAxisLineColor(trace_blue);
            xAxis.setAxisLineWidth(3f);
            YAxis yAxisR = chart.getAxisRight();
            yAxisR.setEnabled(false);
            YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawGridLines(true);
            yAxis.setGridColor(trace_blue);
            yAxis.setLabelCount(3,false);
            yAxis.setDrawTopYLabelEntry(true);
            yAxis.setAxisLineColor(trace_blue);
            yAxis.setTextColor(trace_blue);
            ArrayList<String> xVals = new ArrayList<String>();
            int numRuns = visit.getRunCount();
            List<RunData> runs = visit.getRunDatas();
            float maxY = 0;
            long minTime = getMinTime(runs);
            long maxTime = getMaxTime(runs);
            long st2et = maxTime - minTime;
            // When every run starts at the same time the span is 0; 120 seconds is used instead so
            // the slot calculation below never divides by zero.
            if(st2et <= 0) {
                st2et = 120;       // 2 minutes
            }
            // Adds one step of span/(numRuns+1) before the first and after the last run so neither
            // bar sits on the chart edge.
            long ht = st2et / (numRuns + 1);    // padding before the first and after the last run
            long st = minTime - ht;
            st2et = st2et + 2 * ht;
            int totalLen = numRuns * 15;
            // Start times are in seconds (they are multiplied by 1000 before date formatting);
            // this value and the run start below are scaled to milliseconds and back, so
            // timeOffset is again in seconds.
            long startTimePoint = st * 1000;
            int idx = 0;
            barColors = new int[totalLen];
            final SimpleDateFormat dateFormat = new SimpleDateFormat("h:mma");
            boolean isImperial = AppConfig.getApiInstance().isImperial();
            // Every slot first gets a zero-height blue bar and an empty label, so runs can later
            // replace single slots by index with set.
            for(int i = 0; i < barColors.length; i++) {
                barEntries.add(new BarEntry(0, i));
                barColors[i] = trace_blue;
                xVals.add("");
            }
            int highlightIndex = -1;
            for (int i = 0; i < runs.size(); i++) {
                RunData run = runs.get(i);
                long startTimeRun = run.getRun().getStartTime() * 1000;
                long timeOffset = (startTimeRun - startTimePoint) / 1000;
                // Slot = totalLen * secondsFromPaddedStart / paddedSpan, computed in long before
                // the int cast.
                idx = (int) (totalLen * timeOffset / st2et);
                // Runs that fall outside the slot range are skipped; a later run mapped to an
                // already used slot replaces the earlier one.
                if(idx >= 0 && idx < totalLen) {
                    double md1 = run.getRunStats().getDValue("max_speed", 0d);
                    float val = (float)TraceUnitConverter.convertValue(md1, "speed", isImperial);
                    if(maxY < val) {
                        maxY = val;
                    }
                    barEntries.set(idx, new RunBarEntry(run, val, idx));
                    // The selected run is drawn in the highlight color below rather than by its
                    // bar color; the view is scrolled so it appears 15 slots from the left edge.
                    if (run.getRun().getSegmentId() == runId) {
                        // An offset of exactly 0 (selected run in slot 15) is handled below the
                        // same as no selection, so no scroll or highlight happens then.
                        runOffsetX = idx - 15;
                        highlightIndex = idx;
                    } else {
                        barColors[idx] = trace_blue;
                    }
                    // Label is the run's start as lowercase "h:mma", for example "9:05am".
                    xVals.set(idx, dateFormat.format(run.getRun().getStartTime() * 1000).toLowerCase());
                }
            }
            barDataSet = new BarDataSet(barEntries, "DataSet");
            barDataSet.setBarSpacePercent(35f);
            barDataSet.setDrawValues(false);
            barDataSet.setColors(barColors);
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(barDataSet);
            barData = new BarData(xVals, dataSets);
            barData.setHighlightEnabled(false);
            barData.setValueTextSize(13f);
            // Leaves 10 percent headroom above the tallest bar: a max of 20 gives an axis top of
            // 22.
            yAxis.setAxisMaxValue(maxY / 10 + maxY);
            xAxis.setLabelsToSkip(0);
            // Shows a label only if it is non-empty and at least 10 slots after the last label
            // shown; lastIdx starts at -15 so slot 0 qualifies, and it resets to 0 when the index
            // goes backwards, as at the start of a new draw pass. Example: labels at 6 and 12 show
            // only the one at 6.
            xAxis.setValueFormatter(new XAxisValueFormatter() {
                int lastIdx = -15;
                @Override
                public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
                    if(index < lastIdx) {
                        lastIdx = 0;
                    }
                    final int labelSkip = 10;
                    if (index - lastIdx < labelSkip || TextUtils.isEmpty(original)) {
                        original = "";
                    } else {
                        lastIdx = index;
                    }
                    return original;
                }
            });
            chart.setData(barData);
            // Fixes the window to 60 slots; longer data is reached by dragging.
            chart.setVisibleXRange(60, 60);
            chart.setDragEnabled(true);
            barDataSet.setHighLightColor(trace_green);
            barDataSet.setHighlightEnabled(true);
            // Clears any earlier highlight before the selected run is highlighted.
            chart.highlightValue(-1, 0);
            chart.setDrawHighlightArrow(false);
            if(runOffsetX != 0) {
                chart.moveViewToX(runOffsetX);
                chart.highlightValue(highlightIndex, 0);
            }
            chart.invalidate();
            chart.setOnChartGestureListener(onChartGestureListener);
        }
    }

    /**
     * Draws the whole session's speed profile from the paddle track points over (numRuns + 1) * 15
     * slots, overlays one bar per run at its start time with the run's max speed, and shades the
     * slots between consecutive runs from yellow to red. Returns the total track point count, or
     * -1 when the visit, its run list or the paddle segments are null.
     */
    public int setupChartWithPaddle() {
        VisitData visit = statPresenter.getVisit();
        if(visit != null && statPresenter.getPaddleSegments() != null && visit.getRuns() != null) {
            int numRuns = visit.getRunCount();
            int totalLen = (numRuns + 1) * 15;
            RunData currentRun = statPresenter.getRun();
            long runId = 0;
            if(currentRun != null) {
                runId = currentRun.getRunId();
            }
            int runOffsetX = 0;
            // Slots are mapped onto track points by point index, and runs onto slots by time,
            // through this wrapper.
            PaddleWrapper paddleWrapper = new PaddleWrapper(statPresenter.getPaddleSegments(), totalLen);
            barEntries.clear();
            final int trace_blue = getContext().getResources().getColor(R.color.trace_blue);
            final int trace_yellow = getContext().getResources().getColor(R.color.trace_yellow);
            final int trace_red = getContext().getResources().getColor(R.color.trace_red);
            final int trace_green = getContext().getResources().getColor(R.color.trace_green);
            final BarChart chart = sessionChart;
            chart.setDrawBorders(false);
            chart.setDescription("");
            chart.setDrawGridBackground(false);
            chart.getLegend().setEnabled(false);
            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(13f);
            xAxis.setTypeface(Typeface.DEFAULT_BOLD);
            xAxis.setYOffset(10f);
            xAxis.setAxisLineColor(trace_blue);
            xAxis.setAxisLineWidth(3f);
            YAxis yAxisR = chart.getAxisRight();
            yAxisR.setEnabled(false);
            YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawGridLines(true);
            yAxis.setGridColor(trace_blue);
            yAxis.setLabelCount(3,false);
            yAxis.setDrawTopYLabelEntry(true);
            yAxis.setAxisLineColor(trace_blue);
            yAxis.setTextColor(trace_blue);
            ArrayList<String> xVals = new ArrayList<String>();
            List<RunData> runs = visit.getRunDatas();
            float maxY = 0;
            barColors = new int[totalLen];
            final SimpleDateFormat dateFormat = new SimpleDateFormat("h:mma");
            boolean isImperial = AppConfig.getApiInstance().isImperial();
            float preVal = 0;
            // Each slot takes the speed of the point at its proportional index, made non-negative.
            // Below 1 the value is replaced by the mean of the next slot's point speed and the
            // previous bar: previous 2.0 and next 0.4 give 1.2. For the last slot getPointByLine(i
            // + 1) returns null, so the next value counts as 0.
            for(int i = 0; i < barColors.length; i++) {
                TrackPoint p = paddleWrapper.getPointByLine(i);
                float val = p == null ? 0: (float) p.getSpeed();
                val = Math.abs(val);
                if(val < 1) {    // smaller than 1m/s,just take a middle value
                    p = paddleWrapper.getPointByLine(i + 1);
                    float val1 = p == null ? 0: (float) p.getSpeed();
                    val = (val1 + preVal) / 2;
                }
                if(maxY < val) {
                    maxY = val;
                }
                barEntries.add(new BarEntry(val, i));
                barColors[i] = trace_yellow;
                xVals.add("");
                preVal = val;
            }
            int lastIdx = 0;
            int idx = 0;
            int highlightIndex = -1;
            for (int i = 0; i < runs.size(); i++) {
                RunData run = runs.get(i);
                // Run start time mapped linearly onto the slots between the first and last track
                // point time and clamped to the slot range.
                idx = paddleWrapper.getLineByTime(run.getRun().getStartTime());
                double md1 = run.getRunStats().getDValue("max_speed", 0d);
                float val = (float)TraceUnitConverter.convertValue(md1, "speed", isImperial);
                if(maxY < val) {
                    maxY = val;
                }
                // Slots strictly between the previous run and this one fade from yellow to red by
                // position. Example: runs at slots 10 and 20 give fraction 0.1 at slot 11 up to
                // 0.9 at slot 19. Nothing is shaded when this run's slot is not after the previous
                // one.
                float fLen = idx - lastIdx;
                for(int j = lastIdx + 1; j < idx; j++) {
                    barColors[j] = interpolateColor(trace_yellow, trace_red, (j - lastIdx) / fLen);
                }
                // The run's max speed bar replaces the speed sample at its slot.
                barEntries.set(idx, new RunBarEntry(run, val, idx));
                if (run.getRunId() == runId) {
                    runOffsetX = idx - 15;
                    highlightIndex = idx;
                } else {
                    // Other runs are marked blue; the selected run keeps the profile color and is
                    // shown by the green highlight.
                    barColors[idx] = trace_blue;
                }
                xVals.set(idx, dateFormat.format(run.getRun().getStartTime() * 1000).toLowerCase());
                lastIdx = idx;
            }

            barDataSet = new BarDataSet(barEntries, "DataSet");
            barDataSet.setBarSpacePercent(35f);
            barDataSet.setDrawValues(false);
            barDataSet.setColors(barColors);
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(barDataSet);
            barData = new BarData(xVals, dataSets);
            barData.setHighlightEnabled(false);
            barData.setValueTextSize(13f);
            yAxis.setAxisMaxValue(maxY / 10 + maxY);
            xAxis.setLabelsToSkip(0);
            xAxis.setValueFormatter(new XAxisValueFormatter() {
                int lastIdx = -15;
                @Override
                public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
                    if(index < lastIdx) {
                        lastIdx = 0;
                    }
                    final int labelSkip = 10;
                    if (index - lastIdx < labelSkip || TextUtils.isEmpty(original)) {
                        original = "";
                    } else {
                        lastIdx = index;
                    }
                    return original;
                }
            });
            chart.setData(barData);
            chart.setVisibleXRange(60, 60);
            chart.setDragEnabled(true);
            barDataSet.setHighLightColor(trace_green);
            barDataSet.setHighlightEnabled(true);
            chart.highlightValue(-1, 0);
            chart.setDrawHighlightArrow(false);
            if(runOffsetX != 0) {
                chart.moveViewToX(runOffsetX);
                chart.highlightValue(highlightIndex, 0);
            }
            chart.invalidate();
            chart.setOnChartGestureListener(onChartGestureListener);
            // Total point count across all paddle segments, as summed by PaddleWrapper.init.
            return paddleWrapper.totalPoints;
        }
        return -1;
    }

    /**
     * Draws the selected run's own speed profile over 60 slots taken from the track segment with
     * the run's segment id, each bar colored from green through yellow to red by speed relative to
     * the run's average and max speed. updateValues calls this only when a run is selected, which
     * matters because initMinMax and the color step read the run. Returns the total point count
     * over all track segments, or -1 without a visit or track segments.
     */
    public int setupChartWithRunValues() {
        VisitData visit = statPresenter.getVisit();
        int totalLen = 60;
        if (visit != null && statPresenter.getTrackSegments() != null) {
            RunData currentRun = statPresenter.getRun();
            PaddleWrapper paddleWrapper = new PaddleWrapper(statPresenter.getTrackSegments(), totalLen);
            // Sets the wrapper's minVal and maxVal from the speeds of this run's segment points.
            paddleWrapper.initMinMax(currentRun, true);
            barEntries.clear();
            final int trace_blue = getContext().getResources().getColor(R.color.trace_blue);
            final int trace_green = getContext().getResources().getColor(R.color.trace_green);
            final int trace_yellow = getContext().getResources().getColor(R.color.trace_yellow);
            final int trace_red = getContext().getResources().getColor(R.color.trace_red);
            // The green, yellow and red stops are split into channels here;
            // interpolateColor(RunData, double) reads these shared arrays, so they must be filled
            // before the bar loop.
            red[0] = Color.red(trace_green);
            red[1] = Color.red(trace_yellow);
            red[2] = Color.red(trace_red);
            green[0] = Color.green(trace_green);
            green[1] = Color.green(trace_yellow);
            green[2] = Color.green(trace_red);
            blue[0] = Color.blue(trace_green);
            blue[1] = Color.blue(trace_yellow);
            blue[2] = Color.blue(trace_red);
            final int trace_green_highlight = getContext().getResources().getColor(R.color.trace_green);
            final BarChart chart = sessionChart;
            chart.setDrawBorders(false);
            chart.setDescription("");
            chart.setDrawGridBackground(false);
            chart.getLegend().setEnabled(false);
            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(13f);
            xAxis.setTypeface(Typeface.DEFAULT_BOLD);
            xAxis.setYOffset(10f);
            xAxis.setAxisLineColor(trace_blue);
            xAxis.setAxisLineWidth(3f);
            YAxis yAxisR = chart.getAxisRight();
            yAxisR.setEnabled(false);
            YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawGridLines(true);
            yAxis.setGridColor(trace_blue);
            yAxis.setLabelCount(3,false);
            yAxis.setDrawTopYLabelEntry(true);
            yAxis.setAxisLineColor(trace_blue);
            yAxis.setTextColor(trace_blue);
            ArrayList<String> xVals = new ArrayList<String>();
            float maxY = 0;
            barColors = new int[totalLen];
            float preVal = 0;
            // Same sampling and low-speed averaging as the paddle chart, but the index is taken
            // within the run's own segment only.
            for(int i = 0; i < barColors.length; i++) {
                TrackPoint p = paddleWrapper.getPointByLineRun(currentRun, i);
                float val = p == null ? 0: (float) p.getSpeed();
                val = Math.abs(val);
                if(val < 1) {    // smaller than 1m/s,just take a middle value
                    p = paddleWrapper.getPointByLineRun(currentRun, i + 1);
                    float val1 = p == null ? 0: (float) p.getSpeed();
                    val = (val1 + preVal) / 2;
                }
                if(maxY < val) {
                    maxY = val;
                }
                barEntries.add(new BarEntry(val, i));
                // Color is taken from the bar value after the low-speed averaging, not from the
                // raw point speed.
                barColors[i] = interpolateColor(currentRun, val);
                xVals.add("");
                preVal = val;
            }

            barDataSet = new BarDataSet(barEntries, "DataSet");
            barDataSet.setBarSpacePercent(35f);
            barDataSet.setDrawValues(false);
            barDataSet.setColors(barColors);
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(barDataSet);
            barData = new BarData(xVals, dataSets);
            barData.setHighlightEnabled(false);
            barData.setValueTextSize(13f);
            yAxis.setAxisMaxValue(maxY / 10 + maxY);
            xAxis.setLabelsToSkip(0);
            xAxis.setValueFormatter(new XAxisValueFormatter() {
                // Same label thinning as the other builders, but with a gap of at least 40 slots.
                int lastIdx = -60;
                @Override
                public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
                    if(index < lastIdx) {
                        lastIdx = 0;
                    }
                    final int labelSkip = 40;
                    if (index - lastIdx < labelSkip || TextUtils.isEmpty(original)) {
                        original = "";
                    } else {
                        lastIdx = index;
                    }
                    return original;
                }
            });
            chart.setData(barData);
            // The whole run fits in one 60-slot window.
            chart.setVisibleXRange(totalLen, totalLen);
            chart.setDragEnabled(true);
            barDataSet.setHighLightColor(trace_green_highlight);
            // Bars in this chart are never highlighted.
            barDataSet.setHighlightEnabled(false);
            chart.invalidate();
            chart.setOnChartGestureListener(onChartGestureListener);
            return paddleWrapper.totalPoints;
        }
        return -1;
    }

    /**
     * Fills the chart with generated data instead of presenter data: 500 bars repeating every 30
     * slots, each value 3*k*sin(3.2*k/30) + 30 minus a random 0..23, with k the position in the
     * cycle. At k = 0 the value is 30 minus the random amount.
     */
    private void setupChartTest() {
        final int trace_blue = getContext().getResources().getColor(R.color.trace_blue);
        final BarChart chart = sessionChart;
        chart.setDrawBorders(false);
        chart.setDescription("");
        chart.setDrawGridBackground(false);
        chart.getLegend().setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setTextSize(13f);
        xAxis.setTypeface(Typeface.DEFAULT_BOLD);
        xAxis.setYOffset(10f);
        YAxis yAxisR = chart.getAxisRight();
        yAxisR.setEnabled(false);
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(trace_blue);
        yAxis.setLabelCount(3,false);
        yAxis.setDrawTopYLabelEntry(true);
        yAxis.setAxisLineColor(trace_blue);
        yAxis.setTextColor(trace_blue);
        ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
        ArrayList<String> xVals = new ArrayList<String>();
        int[] colors = new int[500];
        final int trace_yellow = getContext().getResources().getColor(R.color.trace_yellow);
        final int trace_red = getContext().getResources().getColor(R.color.trace_red);
        int totalLen = 30;
        float maxY = totalLen;
        Random rnd = new Random();
        float val;
        int idx = 0;
        for(int i = 0; i < colors.length; i++) {
            idx = i % totalLen;
            val = 3 * idx * (float)Math.sin(3.2f * idx / totalLen) + totalLen - rnd.nextInt(24);
            if(maxY < val) {
                maxY = val;
            }
            // Each cycle after the first starts with a blue bar at the running maximum divided by
            // 1.3, and every cycle start carries the same fixed time label.
            if(idx == 0 && i > 0) {
                yVals.add(new BarEntry(maxY / 1.3f, i));    //roughly scale y
                colors[i] = trace_blue;
            } else {
                yVals.add(new BarEntry(val, i));
                colors[i] = interpolateColor(trace_yellow, trace_red, (float)idx / totalLen);
            }
            xVals.add(idx == 0 ? "12:00pm" : "");
        }
        BarDataSet set1 = new BarDataSet(yVals, "DataSet");
        set1.setBarSpacePercent(35f);
        set1.setDrawValues(false);
        set1.setColors(colors);
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);
        BarData data = new BarData(xVals, dataSets);
        data.setHighlightEnabled(false);
        data.setValueTextSize(13f);
        yAxis.setAxisMaxValue(maxY / 10 + maxY);
        chart.setData(data);
        chart.setVisibleXRange(60, 60);
        chart.setDragEnabled(true);
        // Bars grow upward over 500 ms.
        chart.animateY(500);
        chart.invalidate();
    }

    /**
     * Bar entry that also carries the RunData it was built from.
     */
    private static class RunBarEntry extends BarEntry {

        RunData run;

        public RunBarEntry(RunData run, float val, int xIndex) {
            super(val, xIndex);
            this.run = run;
        }
    }

    /**
     * Shared across the chart builders: the entry list is cleared and refilled and barColors
     * reallocated per build. col1 and col2 are ARGB scratch arrays for interpolateColor(int, int,
     * float), and red, green and blue hold the green, yellow and red stops used by
     * interpolateColor(RunData, double).
     */
    private ArrayList<BarEntry> barEntries = new ArrayList<BarEntry>();
    private int[] barColors, col1 = new int[4], col2 = new int[4], red = new int[3], green = new int[3], blue = new int[3];
    /**
     * Maps chart slots, called lines here, onto the track points of a list of segments, either
     * proportionally by point index or linearly by time.
     */
    private class PaddleWrapper {
        List<TrackSegment> segments;
        int totalLines, totalPoints;
        double startTime = -1, endTime = -1;
        float minVal, maxVal;
        Date date = new Date();

        PaddleWrapper(List<TrackSegment> segments, int totalLines) {
            this.segments = segments;
            this.totalLines = totalLines;
            init();
        }

        /**
         * startTime is the first point of the first non-empty segment in list order, not a
         * minimum; endTime is the latest last-point time. Both stay -1 and totalPoints stays 0
         * when every segment is empty.
         */
        void init() {
            totalPoints = 0;
            startTime = -1;
            endTime = -1;
            for(TrackSegment seg : segments) {
                if(seg.getPoints().size() > 0) {
                    if(startTime < 0) {
                        startTime = seg.getPoints().get(0).getTime();
                    }
                    double end = seg.getPoints().get(seg.getPoints().size() - 1).getTime();
                    if(end > endTime) {
                        endTime = end;
                    }
                    totalPoints += seg.getPoints().size();
                }
            }
        }

        TrackPoint getPointByLine(int line){
            int idx  = totalPoints * line / totalLines;
            int count = 0;
            for(TrackSegment seg : segments) {
                if(seg.getPoints().size() == 0) {
                    continue;
                }
                int lastPointCount = count + seg.getPoints().size();
                if(idx >= count && idx < lastPointCount) {
                    return seg.getPoints().get(idx - count);
                }
                count = lastPointCount;
            }
            return null;
        }

        /**
         * Uses only the segment whose id equals the run's segment id string and indexes within it
         * proportionally; returns null when no segment matches or the index is out of range.
         */
        TrackPoint getPointByLineRun(RunData run, int line) {
            for(TrackSegment seg : segments) {
                if(!seg.getSegmentId().equals(run.getSegmentIdString())) {
                    continue;
                }
                int idx = seg.getPoints().size() * line / totalLines;
                if(idx >= 0 && idx < seg.getPoints().size()) {
                    return seg.getPoints().get(idx);
                }
            }
            return null;
        }

        /**
         * minVal starts at 100000 and maxVal at 0, and both stay there when no segment matches the
         * run.
         */
        public void initMinMax(RunData run, boolean isSpeed) {
            minVal = 100000;
            maxVal = 0;
            float val;
            for(TrackSegment seg : segments) {
                if(!seg.getSegmentId().equals(run.getSegmentIdString())) {
                    continue;
                }
                for(TrackPoint p : seg.getPoints()) {
                    val = isSpeed ? (float) p.getSpeed() : (float) p.getAltitude();
                    if(val < minVal) {
                        minVal = val;
                    }
                    if(val > maxVal) {
                        maxVal = val;
                    }
                }
            }
        }

        /**
         * Returns the same Date instance each time, reset to the point's time in seconds times
         * 1000, so a caller that keeps it sees it change on the next call.
         */
        public Date getDate(TrackPoint point) {
            date.setTime((long)(point.getTime()*1000));
            return date;
        }

        /**
         * Linear map of a time in seconds onto lines. Example: start 1000, end 2000, 45 lines,
         * time 1500 gives 0.5 * 45 = 22. If end equals start the double division gives infinity,
         * which the clamp turns into the last line, or NaN, which the int cast turns into 0.
         */
        public int getLineByTime(long time) {
            int line = (int)((time - startTime) / (endTime - startTime) * totalLines);
            if(line < 0) {
                line = 0;
            } else if(line >= totalLines) {
                line = totalLines - 1;
            }
            return line;
        }
    }

    /**
     * Blends one 0..255 channel by an integer percentage and clamps the result: 0 to 200 at 50
     * gives 100.
     */
    private static int calcColorPart(int col1, int col2, int frac100) {
        int ret = col1 + (col2 - col1) * frac100 / 100;
        if(ret > 255) {
            ret = 255;
        } else if(ret < 0) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Blends each ARGB channel linearly by fraction, truncating toward zero and masking to 8 bits:
     * 0 to 255 at 0.5 gives 127. It writes into the shared col1 and col2 arrays, so it is not safe
     * to call from two threads at once.
     */
    private int interpolateColor(int color1, int color2, float fraction) {
        col1[0] = Color.alpha(color1);
        col2[0] = Color.alpha(color2);
        col1[1] = Color.red(color1);
        col2[1] = Color.red(color2);
        col1[2] = Color.green(color1);
        col2[2] = Color.green(color2);
        col1[3] = Color.blue(color1);
        col2[3] = Color.blue(color2);
        for (int i = 0; i < col1.length; i++) {
            col1[i] = (int) (col1[i] + fraction * (col2[i] - col1[i]))&0xff;
        }
        return Color.argb(col1[0], col1[1], col1[2], col1[3]);
    }

    /**
     * Three-stop speed color: at or below avg_speed*3.6/1.8 it is pure green, up to the change
     * point (max_speed*3.6/1.05)/1.6 it blends green to yellow, and above that yellow to red in 5
     * percent steps. Example: avg 5 and max 10 give thresholds 10, 21.43 and 34.29; value 15
     * blends green to yellow at 43 percent, and value 30 gives 66, stepped down to 65 percent,
     * yellow to red.
     */
    private int interpolateColor(RunData run, double val) {
        int color;
        double min_speed = run.getRunStats().getDValue("avg_speed", 0d) * 3.6 / 1.8;
        double max_speed = run.getRunStats().getDValue("max_speed", 0d) * 3.6 / 1.05;
        double ch_speed = max_speed / 1.6;      //color changing point
        // With imperial units the value is multiplied by 1.60934 before it is compared with the
        // thresholds.
        if(isImperial) {
            val *= 1.60934;
        }
        if(val <= min_speed) {
            color = Color.rgb(red[0], green[0] , blue[0]);
        } else if(val <= ch_speed) {
            int p100 = (int)(100 * (val - min_speed) / (ch_speed - min_speed));
            int r = calcColorPart(red[0], red[1], p100);
            int g = calcColorPart(green[0], green[1], p100);
            int b = calcColorPart(blue[0], blue[1], p100);
            color = Color.rgb(r, g, b);
        } else {
            // If max and change point are equal, as when max_speed is 0, the division gives
            // infinity, the int cast gives Integer.MAX_VALUE, and the cap below turns that into
            // full red.
            int p100 = (int)(100 * (val - ch_speed) / (max_speed - ch_speed));
            p100 = p100 - p100 % 5; //make color changing slow
            if(p100 > 100) {
                p100 = 100;
            }
            int r = calcColorPart(red[1], red[2], p100);
            int g = calcColorPart(green[1], green[2], p100);
            int b = calcColorPart(blue[1], blue[2], p100);
            color = Color.rgb(r, g, b);
        }
        return color;
    }

    /**
     * Refreshes the header from the presenter. Tab visibility is recomputed only on a sub-sport
     * change, the three time fields are always rewritten, and then exactly one chart builder runs:
     * paddle data first, then the snow app's per-run chart when a run is selected, else the
     * per-run time chart.
     */
    public void updateValues() {
        String subSportKey = statPresenter.getSubSportKey();
        if(!subSportInUse.equalsIgnoreCase(subSportKey)) {
            int visibleTabCount = statPresenter.getTabButtonManager().getNumVisible();
            // With fewer than two visible tabs both tab rows are hidden; otherwise only the
            // segmented buttons are shown, and the complex tab row stays hidden either way.
            if(visibleTabCount < 2) {
                complexTabsLayout.setVisibility(GONE);
                tabButtonsLayout.setVisibility(GONE);
            } else {
                complexTabsLayout.setVisibility(GONE);
                tabButtonsLayout.setVisibility(VISIBLE);
            }
            subSportInUse = subSportKey;
        }
        boolean isImperial = AppConfig.getApiInstance().isImperial();
        Date startDate = statPresenter.getStartTime();
        txtStartTimeView.setText(TraceUnitConverter.formatValue(startDate.getTime(), "timeofday", isImperial, false));
        Date date = statPresenter.getEndTime();
        txtEndTimeView.setText(TraceUnitConverter.formatValue(date.getTime(), "timeofday", isImperial, false));
        // Duration is end minus start in milliseconds, formatted in seconds.
        long msTime = date.getTime() - startDate.getTime();
        txtTotalTimeView.setText(TraceUnitConverter.formatValue(msTime / 1000d, "time", isImperial, true));
        if(statPresenter.getPaddleSegments() != null) {
            setupChartWithPaddle();
        } else if(isSnow && statPresenter.getRun() != null) {
            setupChartWithRunValues();
        } else {
            setupChart();
        }
    }

    /**
     * Only 0..2 are valid; any other index throws ArrayIndexOutOfBoundsException.
     */
    public RadioButton getTab(int idx) {
        return tabButtons[idx];
    }

    /**
     * Shows the header at idx and hides the others; an index outside 0..2 hides all of them.
     */
    public void enableHeader(int idx) {
        activeHeaderIdx = idx;
        for(int i = 0; i < headers.length; i++) {
            headers[i].setVisibility(i == idx ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * type selects the page's record label (0..2). The text reads "<title> PR: <value>", with the
     * value formatted by unit type and unit system, and the label is made visible.
     */
    public void setPersonalRecord(int type, String typeTitle,String unitType,  StatProgression statPr, boolean isImperial) {
        TextView textView = headerPRText[type];
        textView.setText(String.format("%s PR: %s", typeTitle, TraceUnitConverter.formatValue(statPr.getPersonalRecordValue(), unitType, isImperial, true)));
        textView.setVisibility(View.VISIBLE);
    }

    public void hidePersonalRecord(int type) {
        headerPRText[type].setVisibility(View.GONE);
    }
}
