/*
 * Shows a user's profile: avatar, name, follower counts, a progression bar chart with stat,
 * time-range and sub-sport selectors, up to seven recent visit rows, and links to records, totals
 * and leaderboards. onCreate links a UserProfileHandler and a UserProfileInteractor in both
 * directions and passes the user id to the interactor. onCreateView then inflates the layout and
 * stores its views in fields, many of them public so code holding the fragment can fill them.
 * onResume attaches click listeners that forward each tap to the handler and then calls loadAll;
 * onPause tears down the interactor and hides the progress bar. Scrolling moves the background
 * frame at half the content speed, and an over-scroll pull enlarges the background image and
 * animates it back afterwards.
 */
package com.dorrevex.android.modules.profile.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.android.common.BaseFragment;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.logic.UserProfileInteractor;
import com.github.mikephil.charting.charts.BarChart;
import com.sytevel.util.SubSportSelectDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter;

public class UserProfileFragment extends BaseFragment {

    public static final String TAG = "UserProfile";

    private static final String ARG_USER_ID = "userId";

    /**
     * Stays 0 when the fragment was created neither through newInstance nor with arguments
     * carrying the id.
     */
    private long userId;

    private UserProfileHandler handler;
    private UserProfileInteractor interactor;

    public CircleImageView imgAvatar;
    public ImageView imgAvatarBadge;

    public TextView txtUserName;
    public TextView txtResort;

    public TextView txtFollowersCount;
    public TextView txtFollowingCount;

    public Button   btnFindFriends;
    public LinearLayout llFollowers;
    public LinearLayout llFollowing;

    public Button   btnProgressionStat1;
    public Button   btnProgressionStat2;
    public Button   btnProgressionStat3;
    public Button   btnProgressionStat4;
    public RadioButton btnProgressionTime1;
    public RadioButton btnProgressionTime2;
    public RadioButton btnProgressionTime3;
    public Button    btnSubSport;
    private ProgressBar mainProgress;
    public BarChart progressionChart;
    public TextView txtProgressionMaxValue;
    public TextView txtProgressionAvgValue;
    public TextView txtProgressionTotalValue;

    private View activeChartView;
    private View noActiveChartView;

    public RelativeLayout btnPersonalRecords;
    public RelativeLayout btnAllTimeTotals;
    public RelativeLayout btnLeaderboards;

    /**
     * The list order sets the index each row reports to visitSelectedAtIndex, 0 for vv_visit1
     * through 6 for vv_visit7.
     */
    public List<RichVisitView>  visitViews = new ArrayList<>();
    public Button    btnMoreSessions;
    private View noActiveSessionsView;
    private View recentSessionsView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ObservableScrollView mainScrollView;
    private FrameLayout backgroundFrame;
    private ImageView backImageView;

    private TextView chartTitleView;

    public UserProfileFragment() {
    }

    /**
     * userId is held in a field and in the arguments Bundle, so a recreated fragment reads it back.
     */
    public static UserProfileFragment newInstance(long userId) {
        UserProfileFragment f = new UserProfileFragment();
        f.userId = userId;
        Bundle args = new Bundle();
        args.putLong(ARG_USER_ID, userId);
        f.setArguments(args);
        return f;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return "Profile";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments Bundle is the source that survives recreation; the field set by
        // newInstance is lost when the system rebuilds the fragment.
        if (getArguments() != null && getArguments().containsKey(ARG_USER_ID)) {
            userId = getArguments().getLong(ARG_USER_ID);
        }
        // The handler and interactor are connected both ways before interactor.setup receives the
        // user id.
        handler = new UserProfileHandler();
        handler.setFragment(this);
        interactor = new UserProfileInteractor(getActivity());
        interactor.setOutput(handler);
        handler.setInput(interactor);
        interactor.setup(userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        imgAvatar = (CircleImageView)v.findViewById(R.id.img_avatar);
        imgAvatarBadge = (ImageView)v.findViewById(R.id.img_avatar_badge);
        txtUserName = (TextView)v.findViewById(R.id.txt_user_name);
        txtResort = (TextView)v.findViewById(R.id.txt_resort);
        txtFollowersCount = (TextView)v.findViewById(R.id.txt_followers_count);
        txtFollowingCount = (TextView)v.findViewById(R.id.txt_following_count);
        btnFindFriends = (Button)v.findViewById(R.id.btn_find_friends);
        llFollowers = (LinearLayout)v.findViewById(R.id.ll_followers);
        llFollowing = (LinearLayout)v.findViewById(R.id.ll_following);
        btnProgressionStat1 = (Button)v.findViewById(R.id.btn_progression_stat1);
        btnProgressionStat2 = (Button)v.findViewById(R.id.btn_progression_stat2);
        btnProgressionStat3 = (Button)v.findViewById(R.id.btn_progression_stat3);
        btnProgressionStat4 = (Button)v.findViewById(R.id.btn_progression_stat4);
        btnProgressionTime1 = (RadioButton)v.findViewById(R.id.btn_progression_time1);
        btnProgressionTime2 = (RadioButton)v.findViewById(R.id.btn_progression_time2);
        btnProgressionTime3 = (RadioButton)v.findViewById(R.id.btn_progression_time3);
        btnSubSport = (Button)v.findViewById(R.id.btn_sub_sport);
        // Initial selections are the first stat (index 0 in its listener) and the second time
        // range, whose listener passes 90.
        btnProgressionStat1.setSelected(true);
        btnProgressionTime2.setChecked(true);
        mainProgress = (ProgressBar)v.findViewById(R.id.prof_progress);
        progressionChart = (BarChart)v.findViewById(R.id.bc_progression_chart);
        txtProgressionMaxValue = (TextView)v.findViewById(R.id.txt_progression_max_value);
        txtProgressionAvgValue = (TextView)v.findViewById(R.id.txt_progression_avg_value);
        txtProgressionTotalValue = (TextView)v.findViewById(R.id.txt_progression_total_value);
        activeChartView = v.findViewById(R.id.ll_active_chart_view);
        noActiveChartView = v.findViewById(R.id.ll_no_active_chart_view);
        btnPersonalRecords = (RelativeLayout)v.findViewById(R.id.rl_personal_records);
        btnAllTimeTotals = (RelativeLayout)v.findViewById(R.id.rl_all_time_totals);
        btnLeaderboards = (RelativeLayout)v.findViewById(R.id.rl_leaderboards);
        // A boolean resource decides whether the leaderboard row appears at all; its listener is
        // still attached in onResume.
        if (!getResources().getBoolean(R.bool.profile_leaderboard_enabled)) {
            btnLeaderboards.setVisibility(View.GONE);
        }
        // onCreateView can run again on the same fragment instance after its view was destroyed,
        // so clearing stops the list from keeping old rows and growing past seven.
        visitViews.clear();
        visitViews.add((RichVisitView)v.findViewById(R.id.vv_visit1));
        visitViews.add((RichVisitView)v.findViewById(R.id.vv_visit2));
        visitViews.add((RichVisitView)v.findViewById(R.id.vv_visit3));
        visitViews.add((RichVisitView)v.findViewById(R.id.vv_visit4));
        visitViews.add((RichVisitView)v.findViewById(R.id.vv_visit5));
        visitViews.add((RichVisitView)v.findViewById(R.id.vv_visit6));
        visitViews.add((RichVisitView)v.findViewById(R.id.vv_visit7));
        noActiveSessionsView = v.findViewById(R.id.ll_no_active_session_view);
        recentSessionsView = v.findViewById(R.id.ll_recent_sessions_view);
        btnMoreSessions = (Button)v.findViewById(R.id.btn_more_sessios);
        swipeRefreshLayout   = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
        mainScrollView       = (ObservableScrollView)v.findViewById(R.id.profile_main_scrollview);
        backgroundFrame = (FrameLayout)v.findViewById(R.id.profile_back_frame);
        backImageView = (ImageView)v.findViewById(R.id.profile_back_image);


        /* Configure the scrolling for the background image (parallax at half speed) */
        mainScrollView.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int deltaX, int deltaY) {
                // The absolute scroll position is used rather than the deltas: scrollY 400
                // translates the frame by 200, so the background moves up 200 pixels while the
                // content moves up 400.
                int sY = mainScrollView.getScrollY();
                backgroundFrame.setTranslationY(sY * 0.5f);
            }
        });

        chartTitleView = (TextView)v.findViewById(R.id.txt_chart_caption);

        // The decorator wraps the scroll view through this adapter; its constructor also registers
        // it as its own over-scroll state listener.
        IOverScrollDecoratorAdapter  scrollViewAdapter = new ScrollViewOverScrollDecorAdapter(mainScrollView);
        VerticalOverScrollBounceEffectDecorator bouncer = new OverScrollDecorator(scrollViewAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup the UI and go
        btnFindFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.friendButtonPressed();
            }
        });
        llFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.presentFollowersList();
            }
        });
        llFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.presentFollowingList();
            }
        });
        btnProgressionStat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.selectedStatProgressionChanged(0, btnProgressionStat1);
            }
        });
        btnProgressionStat2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.selectedStatProgressionChanged(1, btnProgressionStat2);
            }
        });
        btnProgressionStat3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.selectedStatProgressionChanged(2, btnProgressionStat3);
            }
        });
        btnProgressionStat4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.selectedStatProgressionChanged(3, btnProgressionStat4);
            }
        });
        // The three time buttons pass the range values 30, 90 and 366 to the handler.
        btnProgressionTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.selectedStateProgressionTimeRangeChanged(30);
            }
        });
        btnProgressionTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.selectedStateProgressionTimeRangeChanged(90);
            }
        });
        btnProgressionTime3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.selectedStateProgressionTimeRangeChanged(366);
            }
        });
        btnPersonalRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.personalRecordsSelected();
            }
        });
        btnAllTimeTotals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.allTimeTotalsSelected();
            }
        });
        btnLeaderboards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.leaderboardSelected();
            }
        });
        btnSubSport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubSportSelector();
            }
        });
        // idx is a fresh final copy on each pass, so each row's listener keeps its own position
        // instead of the loop's final value.
        for (int i=0; i<visitViews.size(); ++i) {
            final int idx = i;
            visitViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.visitSelectedAtIndex(idx);
                }
            });
        }
        btnMoreSessions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.presentVisitsList();
            }
        });

        // The interactor gets the current activity on each resume, before loadAll starts loading.
        interactor.setContext(getActivity());
        handler.loadAll();
    }

    @Override
    public void onPause() {
        // The interactor is torn down on every pause, and onResume sets its context again before
        // calling loadAll.
        interactor.tearDown();
        stopRefreshing();
        super.onPause();
    }

    /**
     * The progress bar is always hidden here; the sub-sport label is refreshed from the handler's
     * key only when the fragment is attached, since getContext returns null once it is detached.
     */
    public void stopRefreshing() {

        if (getContext() != null) {
            btnSubSport.setText(handler.getSubSportKey());
        }
        mainProgress.setVisibility(View.GONE);
    }

    public void startRefreshing() {
        mainProgress.setVisibility(View.VISIBLE);
    }

    /**
     * The two views always take opposite states, so either the visit list or the empty message is
     * shown, never both.
     */
    public void setRecentSessionsVisibility(boolean hasVisits) {
        recentSessionsView.setVisibility(hasVisits? View.VISIBLE : View.GONE);
        noActiveSessionsView.setVisibility(hasVisits? View.GONE : View.VISIBLE);
    }

    public void setProgressionChartVisibility(boolean hasVisits) {
        activeChartView.setVisibility(hasVisits? View.VISIBLE : View.GONE);
        noActiveChartView.setVisibility(hasVisits? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the title's space in the layout, so the chart area does not shift when
        // the title is hidden.
        chartTitleView.setVisibility(hasVisits? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * The dialog opens with the current key preselected, and the chosen name and key go to
     * handler.setSubSport.
     */
    private void openSubSportSelector() {
        SubSportSelectDialog dialog = new SubSportSelectDialog(getActivity());
        dialog.setSubSportKey(handler.getSubSportKey());
        dialog.setResultCallback(new SubSportSelectDialog.ValueChosen() {
            @Override
            public void onValueChosen(String subSportName, String subSportKey) {
                handler.setSubSport(subSportName, subSportKey);
            }
        });
        dialog.show();
    }

    public void setCharTitle(String title) {
        chartTitleView.setText(title);
    }

    public void setProfileBackImage(int imageResourceId) {
        backImageView.setImageResource(imageResourceId);
    }


    /**
     * Zooms the background image in while over-scrolling and bounces it back afterwards
     */
    private class OverScrollDecorator  extends VerticalOverScrollBounceEffectDecorator implements IOverScrollStateListener {

        /**
         * Over-scroll distance driving the image scale, clamped to zero or above and reset to 0
         * once the bounce-back animation starts.
         */
        private float totalY = 0;

        public OverScrollDecorator(IOverScrollDecoratorAdapter viewAdapter) {
            super(viewAdapter);
            setOverScrollStateListener(this);
        }

        @Override
        protected void translateView(View view, float offset) {
            // Offsets add up here, and a negative total is clamped to 0 so the image never scales
            // below 1. For an image 600 tall, a total of 150 gives scale 1 + 150/600 = 1.25 on
            // both axes.
            totalY += offset;
            totalY = totalY < 0 ? 0 : totalY;
            float scale = 1 + totalY / (float)backImageView.getHeight();
            backImageView.setScaleX(scale);
            backImageView.setScaleY(scale);
        }

        @Override
        protected void translateViewAndEvent(View view, float offset, MotionEvent event) {

            // Here the offset replaces the running total instead of adding to it, then goes
            // through the same clamp and scale formula.
            totalY = offset;
            totalY = totalY < 0 ? 0 : totalY;
            float scale = 1 + totalY / (float)backImageView.getHeight();
            backImageView.setScaleX(scale);
            backImageView.setScaleY(scale);

            final float offsetX = offset - event.getY(0);
            event.offsetLocation(offsetX, 0);
        }

        @Override
        public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
            // The animation runs only when the state becomes idle or bounce-back from a state
            // other than idle.
            if ((newState == IOverScrollState.STATE_IDLE || newState == IOverScrollState.STATE_BOUNCE_BACK) && oldState != IOverScrollState.STATE_IDLE) {

                if (totalY == 0)    // These seem to get called a lot, so this stops us spamming
                    return;

                // Duration is proportional to the share of the image height pulled: 300 of 600
                // gives 400 ms. The 200 ms floor applies below that, for example 60 of 600 gives
                // 80 ms, which becomes 200.
                float bounceBackDuration  = ((Math.abs(totalY) / (float)backImageView.getHeight())) * 800.0f;   // Swipe all the way down should take about a second

                ObjectAnimator yAnim = ObjectAnimator.ofFloat(backImageView,
                        View.SCALE_Y,
                        1);
                yAnim.setDuration(Math.max((int) bounceBackDuration, 200));
                yAnim.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator xAnim = ObjectAnimator.ofFloat(backImageView,
                        View.SCALE_X,
                        1);
                xAnim.setDuration(Math.max((int) bounceBackDuration, 200));
                xAnim.setInterpolator(new DecelerateInterpolator());

                // Both axes animate back to scale 1 together with the same duration, so the image
                // keeps its proportions while shrinking.
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(yAnim, xAnim);
                animatorSet.start();
                // Resetting makes the early return above skip the repeated state changes that
                // follow the one that started the animation.
                totalY = 0;
            }
        }
    }
}
