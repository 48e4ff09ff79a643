/*
 * A compound view that inflates its layout and shows a loading label until data arrives, then a
 * paged leaderboard with a title, a date line and a sub-sport button. setAdapter connects a
 * LeaderboardPageAdapter to the ViewPager and the circle indicator and gives the adapter a toggle
 * callback. Each toggle flips isFullMode and runs showFullBoard, which animates the pager height
 * between two dimension resources and passes the new mode to the adapter partway through.
 * setHeader switches between the empty state and the data state and builds the heading text. reset
 * reapplies the stored mode's height and runs setAdapter again with the stored adapter, so
 * setAdapter must have run before reset or showFullBoard.
 */
package com.dorrevex.android.modules.newsfeed.leaderboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.sytevel.models.wear.LeaderboardCollection;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

public class LeaderboardView extends RelativeLayout {

    private TextView titleText;
    private TextView titleDateText;
    private Button changeSportButton;
    private ViewPager pager;
    private CircleIndicator indicator;
    private TextView loadingText;
    /**
     * Mode shared by the toggle callback, reset and setAdapter; it starts false, so the pager
     * first uses the minimum-height mode.
     */
    private boolean isFullMode = false;
    private LeaderboardPageAdapter adapter;
    /**
     * Bound to the main looper, so the delayed adapter update in showFullBoard runs on the UI
     * thread.
     */
    private Handler mainHandler;

    public LeaderboardView(Context context) {
        super(context);
        init();
    }

    public LeaderboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeaderboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors. setHeader(null) at the end puts the titles into the
     * no-data state and labels the button with the current sport.
     */
    private void init() {
        inflate(getContext(), R.layout.leaderboard_view, this);

        titleText = (TextView) findViewById(R.id.li_title);
        titleDateText = (TextView) findViewById(R.id.li_title_date);
        changeSportButton = (Button) findViewById(R.id.li_btn_sub_sport);
        pager = (ViewPager) findViewById(R.id.li_pager);
        indicator = (CircleIndicator) findViewById(R.id.li_pager_indicator);
        loadingText = (TextView) findViewById(R.id.li_loading);

        // INVISIBLE keeps the pager's layout space while the loading label shows; setHeader swaps
        // them once a non-empty collection arrives.
        pager.setVisibility(INVISIBLE);
        loadingText.setVisibility(VISIBLE);

        mainHandler = new Handler(Looper.getMainLooper());

        setHeader(null);
    }

    /**
     * Set page adapter
     */
    public void setAdapter(LeaderboardPageAdapter adapter) {
        this.adapter = adapter;
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);

        //Synchronize indicator positions on count data change
        adapter.registerDataSetObserver(indicator.getDataSetObserver());

        // The stored mode is flipped before animating, so a later reset or setAdapter restores the
        // mode the user last chose.
        adapter.setToggleViewModeCallback(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFullMode = !isFullMode;
                showFullBoard(isFullMode);
            }
        });

        // Sends the current mode without animation, so rows rebuilt after reset match the height
        // reset just set.
        adapter.showFullBoard(isFullMode);
    }

    /**
     * Show/hide full board
     * Set extended height of pager
     */
    public void showFullBoard(final boolean isFull) {
        int height_extended = getContext().getResources().getDimensionPixelSize(R.dimen.leaderboard_view_max_height);
        int height_min = getContext().getResources().getDimensionPixelSize(R.dimen.leaderboard_view_min_height);

        // Arguments are (view, target, start). Expanding goes from min to max and collapsing from
        // max to min; with max 600 px and min 300 px, isFull true animates 300 to 600.
        ResizeAnimation a = new ResizeAnimation(
                pager,
                isFull ? height_extended : height_min,
                !isFull ? height_extended : height_min);

        a.setDuration(400);
        // The delayed post below fires at 200 ms, half of this 400 ms duration.
        pager.startAnimation(a);

        //Send view mode info halfway through the animation
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the captured isFull, not isFullMode, and reads whichever adapter the field
                // holds when the post runs.
                adapter.showFullBoard(isFull);
            }
        }, 200);
    }

    /**
     * Get localized name of subsport
     */
    public String getSubSportName(String subSportType) {
        // Keys and names are parallel arrays matched by index. An unknown type falls back to the
        // first name, and so does null, because equals(null) is false.
        String[] subsportCodes = getResources().getStringArray(R.array.subsport_keys);
        String[] subsportNames = getResources().getStringArray(R.array.subsport_names);
        for (int i = 0; i < subsportCodes.length; i++) {
            if (subsportCodes[i].equals(subSportType)) return subsportNames[i];
        }
        return subsportNames[0];
    }

    /**
     * Set daily/total headings and sport key
     */
    public void setHeader(LeaderboardCollection collection) {
        // The data state needs a non-null collection with at least one entry; anything else takes
        // the no-data branch.
        if (collection != null && collection.data.length > 0) {
            loadingText.setVisibility(GONE);
            pager.setVisibility(VISIBLE);
            titleDateText.setVisibility(VISIBLE);
            titleText.setVisibility(VISIBLE);

            changeSportButton.setText(getSubSportName(collection.sportType));

            Calendar now = Calendar.getInstance();
            // Daily versus total is decided only by the first entry's isTotal flag.
            if (!collection.data[0].isTotal) {
                titleText.setText(R.string.leader_top_daily);
                // Locale.US keeps day and month names in English whatever the device locale,
                // giving text like "Monday, March 04".
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd", Locale.US);
                titleDateText.setText(sdf.format(now.getTime()));

            } else {
                titleText.setText(R.string.leader_top_total);
                int currentYear = now.get(Calendar.YEAR);
                if (AppConfig.isSnowApp()) {
                    //Season, example: "Season 2015-16"; months before July belong to the previous season
                    if (now.get(Calendar.MONTH) < 6) {
                        currentYear--;
                    }
                    // Example: March 2016 has month index 2 (< 6), so the year becomes 2015 and
                    // the text is "Season 2015-16". September 2016 gives "Season 2016-17", and
                    // %02d pads 2008 to "2008-09".
                    titleDateText.setText(String.format(Locale.US, "Season %d-%02d", currentYear, (currentYear % 100 + 1)));
                } else {
                    //run,bike,etc.
                    titleDateText.setText(String.format(Locale.US, "Season %d", currentYear));
                }
            }

        } else {
            //No data
            titleDateText.setVisibility(INVISIBLE);
            // Loading and pager visibility are left as they are, so a null arriving after data
            // keeps the pager visible.
            titleText.setVisibility(INVISIBLE);
            // With no collection, the button label comes from the API's current sport key.
            changeSportButton.setText(getSubSportName(AppConfig.getApiInstance().currentSport().getKey()));
        }
    }

    /**
     * Reset view
     * Set view height to current mode (MAX/MIN)
     */
    public void reset() {
        // Sets the height directly, without animation, because a recycled row must match the
        // stored mode at once.
        int height_extended = (int) getContext().getResources().getDimensionPixelSize(R.dimen.leaderboard_view_max_height);
        int height_min = (int) getContext().getResources().getDimensionPixelSize(R.dimen.leaderboard_view_min_height);
        pager.getLayoutParams().height = isFullMode ? height_extended : height_min;
        pager.requestLayout();
        // Rebinds pager and indicator and resends the mode. The adapter field must already be set.
        setAdapter(adapter);
    }

    /**
     * Exposed so the owner attaches its own click handling for choosing a sub-sport.
     */
    public Button getChangeSportButton() {
        return changeSportButton;
    }

    //**************************************************************************************
    //  Resize animation
    //**************************************************************************************

    public class ResizeAnimation extends Animation {
        final int targetHeight;
        View view;
        int startHeight;

        public ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation between the two heights; for example, start 300, target 600 and
            // interpolatedTime 0.5 give 450.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Returning true tells the framework the animation changes layout bounds, not just
            // drawing.
            return true;
        }
    }
}
