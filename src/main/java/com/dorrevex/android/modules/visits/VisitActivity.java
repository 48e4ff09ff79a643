/*
 * Shows one recorded visit: its map, run-by-run stats, overview card and the visitor's avatar. A
 * visit interactor loads the data and reports back through a listener stub, and the activity
 * copies each result into one shared VisitData. That object is handed to the map fragment and the
 * stats presenter, which redraw when the user changes the selected run. The selected run index is
 * -1 for all runs or 0-based for one run, and each view reads it on every refresh. The owner can
 * also delete the visit, change its sport or attach a photo, each finishing in an interactor
 * callback.
 */
package com.dorrevex.android.modules.visits;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevex.android.common.ARNav;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.StoryEvent;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.logic.PersonalRecordsProvider;
import com.dorrevex.android.modules.visits.logic.RunEventStatType;
import com.dorrevex.android.modules.visits.logic.StatTableChangedEvent;
import com.dorrevex.android.modules.visits.logic.VisitOverviewControl;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.common.stores.ImageStore;
import com.sytevel.common.stores.LinkClickableHelper;
import com.sytevel.common.stores.ShareHelper;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Leader;
import com.sytevel.trace.lib.LeaderboardFilter;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.NewsFeedInteractor;
import com.sytevel.trace.lib.NewsFeedInteractorListener;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.Story;
import com.sytevel.trace.lib.TrackSegment;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.VisitInteractor;
import com.sytevel.trace.lib.VisitInteractorListener;
import com.sytevel.trace.lib.VisitSegment;
import com.sytevel.util.RecyclerViewPositionHelper;
import com.sytevel.util.SubSportSelectDialog;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also the click handler for the previous-run and next-run buttons, registered in onCreate.
 */
public class VisitActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult matches to tell the photo picker's result apart from any
     * other result.
     */
    private static final int PHOTO_REQUEST_CODE = 466;

    private ProgressBar mainProgress;
    VisitMapFragment mapFragment;
    /**
     * Both ids come from the launching intent and are -1 when the extra is missing.
     */
    private long visitId;
    private long userId;
    /**
     * One instance for the whole activity: loads fill it in place and the same object is passed to
     * the map fragment and the stats presenter, so they see every refresh.
     */
    private VisitData visit = new VisitData();
    private VisitStatsPresenter statPresenter;
    private NewsFeedInteractor newsFeedInteractor;
    private VisitInteractor visitInteractor;
    private VisitOverviewControl visitOverviewControl;
    /**
     * -1 means all runs are shown; 0..runCount-1 picks one run. The buttons, the home button and
     * stat-row taps change it, and updateMap and updateViewsForVisit copy it into the map fragment
     * and the presenter.
     */
    private Integer selectedRunIndex = -1;
    private Toolbar actionToolbar;
    private ListView statView;
    private RecyclerView statRecycleView;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    /**
     * Shared by delete and sport change; the matching result callback dismisses it and sets it
     * back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Both handlers post to the main looper. handler defers UI work after list rebuilds, and
     * mainHandler runs the delayed reload after a photo upload.
     */
    private Handler handler;
    private Handler mainHandler;
    private CircleImageView userAvatar = null;
    private RecyclerViewPositionHelper recyclerViewPositionHelper;

    /**
     * The news-feed interactor is created with this no-op listener, so its loading and list
     * callbacks change nothing on this screen.
     */
    private NewsFeedInteractorListener newsFeedInteractorListener = new EmptyNewsFeedInteractorListener();

    private static class EmptyNewsFeedInteractorListener extends NewsFeedInteractorListener {
        @Override
        public void onLoadingStarted() {}

        @Override
        public void onLoadingCompleted() {}

        @Override
        public void onStoriesChanged(ArrayList<Story> stories) {}

        @Override
        public void onLeadersChanged(LeaderboardFilter filter, ArrayList<Leader> leaders, boolean mode, boolean isDailyActivity) {}

        @Override
        public void onFollowFriendCompleted(boolean createFollowing) {}
    }

    //looks dirty approach but it need for avoid memory leak with activity
    private static class VisitInteractorListenerStub extends VisitInteractorListener {
        /**
         * Set to null by onFinish through setActivity, after which every callback below returns
         * without touching the finished activity.
         */
        private VisitActivity activity;
        public VisitInteractorListenerStub(VisitActivity activity) { this.activity = activity; }

        public void setActivity(VisitActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLoadingStarted() {
            if (activity != null) {
                activity.mainProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoadingCompleted() {
            if (activity != null) {
                activity.mainProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onUserChanged() {
            // The avatar view exists only if onCreate found an action bar to inflate the custom
            // view into, hence the null check.
            if (activity != null) {
                User currentUser = activity.visitInteractor.user();
                if (currentUser != null && activity.userAvatar != null) {
                    ImageLoader.getInstance().displayImage(currentUser.getAvatarUrl(), activity.userAvatar);
                }
            }
        }

        @Override
        public void onVisitChanged() {
            if (activity != null) {
                // Re-reads every piece of the visit from the interactor and redraws, rather than
                // applying a delta.
                activity.loadVisitFromCache();
            }
        }

        @Override
        public void onTrackChanged() {
            if (activity != null) {
                activity.onTrackFileUpdatedEvent(false);
            }
        }

        @Override
        public void onPersonalRecordsChanged() {
            if (activity != null) {
                activity.loadPersonalRecordsEvent();
            }
        }

        @Override
        public void onStoryChanged() {
            if (activity != null) {
                // Wraps the interactor's story with its current likes and comments so the overview
                // card shows all three together.
                StoryEvent storyEvent = new StoryEvent(activity.visitInteractor.story());
                storyEvent.setLikes(activity.visitInteractor.likes());
                storyEvent.setComments(activity.visitInteractor.comments());
                activity.visitOverviewControl.setEvent(storyEvent);
            }
        }

        @Override
        public void onWeatherChanged() {
            if (activity != null) {
                // Weather is read from the interactor inside updateViewsForVisit, so a full stat
                // rebuild picks it up.
                activity.updateViewsForVisit();
            }
        }

        @Override
        public void onVisitRemoved() {
            if (activity != null) {
                // Removal is reported only through this callback and always passes true, which
                // closes the screen.
                activity.onVisitDeletedEvent(true);
            }
        }

        @Override
        public void onVisitReprocessed(boolean success) {
            if (activity != null) {
                activity.onVisitReprocessedEvent(success);
            }
        }

        @Override
        public void onVisitPhotoUploaded(boolean success) {
            if (activity != null) {
                // Waits 10 seconds after an upload, whatever its result, before resetting the
                // photo preview and reloading. The runnable checks the activity again because it
                // may have finished or been detached in the meantime.
                activity.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null && !activity.isFinishing()) {
                            activity.visitOverviewControl.resetSessionSheetPreview(false);
                            activity.loadVisit();
                        }
                    }
                }, 10 * 1000);
            }
        }

    }

    /**
     * The one listener handed to the visit interactor; onFinish clears its activity reference so
     * late callbacks do nothing.
     */
    private VisitInteractorListenerStub visitInteractorListener = new VisitInteractorListenerStub(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);

        // Created before the interactor, because the photo-upload callback posts to it.
        mainHandler = new Handler(Looper.getMainLooper());

        statRecycleView = (RecyclerView) findViewById(R.id.stat_recycle_view);

        actionToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Session Details");
            actionBar.setDisplayShowTitleEnabled(false);
            // The custom action bar view carries the avatar image; the default title is hidden in
            // its favour.
            LayoutInflater inflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View customActionView = inflater.inflate(R.layout.action_bar_layout, null);
            userAvatar = (CircleImageView) customActionView.findViewById(R.id.img_user_avatar);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(customActionView, layout);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        setTitle("Session Details");

        Intent intent = getIntent();
        visitId = intent.getLongExtra("visit_id", -1);
        userId = intent.getLongExtra("user_id", -1);

        // Both interactors must exist before VisitOverviewControl and the comment listener, which
        // use them.
        newsFeedInteractor = AppConfig.getApiInstance().createNewsFeedInteractor(newsFeedInteractorListener);
        visitInteractor = AppConfig.getApiInstance().createVisitInteractor(visitId, userId, visitInteractorListener);

        Button nextRunButton = (Button) findViewById(R.id.btn_next_run);
        nextRunButton.setOnClickListener(this);

        Button prevRunButton = (Button) findViewById(R.id.btn_prev_run);
        prevRunButton.setOnClickListener(this);

        mainProgress = (ProgressBar) findViewById(R.id.main_progress);

        mapFragment = (VisitMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Starts the map on the same all-runs selection (-1) as this activity.
        mapFragment.selectedRunIndex = selectedRunIndex;
        visitOverviewControl = new VisitOverviewControl(new VisitOverview(this), newsFeedInteractor);
        visitOverviewControl.setUserClickedListener(new LinkClickableHelper.LinkClickListener() {
            @Override
            public void onLinkClicked(URI uriClicked) {
                // The whole query string of the clicked link is passed on as the profile's
                // user_id.
                String userId = uriClicked.getQuery();
                EventBus.getDefault().postSticky(new NavigationEvent().path("/profile")
                        .param("user_id", userId)
                        .build());
            }
        });

        visitOverviewControl.setShareListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Instagram button is told apart from any other share button by identity;
                // every other view shares through the general path.
                if (v == visitOverviewControl.getOverview().getButtonInstaShare()) {
                    shareVisitInstagram();
                } else {
                    shareVisit();
                }
            }
        });

        visitOverviewControl.setPhotoSelectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddPhotoPressed();
            }
        });
        visitOverviewControl.setCommentListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARAnalytics.track(VisitActivity.this, "EVENT_SESSION_DETAIL_COMMENT");
                // Uses the ids of the visit being viewed, not of the signed-in user.
                ARNav.startCommentsActivity(VisitActivity.this, userId, visitId, visitInteractor.story().getStoryId());
            }
        });

        final TextView moreTextView = (TextView) findViewById(R.id.more_stat_txt);
        final ImageView moreImageView = (ImageView) findViewById(R.id.more_stat_shevron);

        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The caption and chevron rotation mirror the panel: expanded shows back-to-map
                // with the arrow turned 180 degrees, any other state shows more-stats.
                if (newState == PanelState.EXPANDED) {
                    moreTextView.setText(R.string.back_to_map_cap);
                    moreImageView.setRotation(180f);
                } else {
                    moreTextView.setText(R.string.more_stats_cap);
                    moreImageView.setRotation(0f);
                }
                // The action bar hides as soon as the panel leaves COLLAPSED and returns only when
                // it is COLLAPSED again, so it stays hidden while dragging.
                if (previousState == PanelState.COLLAPSED) {
                    actionBar.hide();
                }
                if (newState == PanelState.COLLAPSED) {
                    actionBar.show();
                }
            }
        });

        // The presenter needs the overview control and the panel before init, and the visit after;
        // the same VisitData instance is passed that later loads fill.
        statPresenter = new VisitStatsPresenter(this);
        statPresenter.setVisitOverviewControl(visitOverviewControl);
        statPresenter.setSlidingPanel(slidingUpPanelLayout);
        statPresenter.init();

        // Cached personal records are used only when the visit belongs to the signed-in user.
        statPresenter.getPersonalRecordsProvider().setUseCache(isMe());

        statPresenter.setVisit(visit);

        handler = new Handler(Looper.getMainLooper());

        // Must run after the presenter exists, because it takes the presenter's adapters and
        // creates the scroll helper that updateViewsForVisit reads.
        initListView();

        // Opened for a specific event: after one second the panel is expanded and the list is
        // scrolled to the overview row, but only if that row is past the first.
        if (intent.hasExtra("event_id")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slidingUpPanelLayout.setPanelState(PanelState.EXPANDED);
                    final int pos = VisitActivity.this.statPresenter.getOverviewPosition();
                    if (pos > 0) {
                        if (statRecycleView != null) {
                            statRecycleView.smoothScrollToPosition(pos);
                        }
                        if (statView != null) {
                            statView.smoothScrollToPosition(pos);
                        }
                    }
                }
            }, 1000);
        }

        View homeButton = findViewById(R.id.btn_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the all-runs view and redraws the text, the map and the chart.
                selectedRunIndex = -1;
                updateAll();
            }
        });
        View.OnClickListener slideUp = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel: any state other than EXPANDED expands it, and EXPANDED
                // collapses it.
                slidingUpPanelLayout.setPanelState(
                        slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED ? SlidingUpPanelLayout.PanelState.EXPANDED :
                                SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        };

        View slideUpButton = findViewById(R.id.btn_scrollup);
        slideUpButton.setOnClickListener(slideUp);

        View dragView = findViewById(R.id.drag_bar_view);
        dragView.setOnClickListener(slideUp);

        // The image loader is set up before the avatar is shown from whatever user the interactor
        // already holds; onUserChanged updates it later.
        ImageStore.setupImageLoader(this);
        final User currentUser = visitInteractor.user();
        if (!TextUtils.isEmpty(currentUser.getAvatarUrl()) && userAvatar != null) {
            ImageLoader.getInstance().displayImage(currentUser.getAvatarUrl(), userAvatar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ARAnalytics.track(this, "PAGE_VISIT");

        // Registers only once, because registering a subscriber twice is an error in greenrobot
        // EventBus; onPause undoes it.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }

        // Runs on every resume, because onPause stops the interactors.
        load();

        // Each resume shows the first stats tab again.
        statPresenter.getTabButtonManager().setInitialTab(0);
    }

    @Override
    public void onPause() {
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
        super.onPause();

        if (visitInteractor != null) {
            // Stops interactor work while the screen is in the background; the next onResume
            // starts loading again.
            visitInteractor.forceStop();
        }
        if (newsFeedInteractor != null) {
            newsFeedInteractor.forceStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * May run twice when the back key is used, since the default back handling calls finish, which
     * calls this too. The null check on visitInteractor makes the second pass only clear the
     * listener again.
     */
    public void onFinish() {
        visitInteractorListener.setActivity(null);
        if (visitInteractor != null) {
            visitInteractor.forceStop();
            newsFeedInteractor.forceStop();

            visitInteractor = null;
            newsFeedInteractor = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Detaches the listener and stops the interactors, then plays the slide-out transition.
        onFinish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onFinish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items other than home are matched by title text, so a title string resource must
        // match its menu item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.visit_share))) {
            shareVisit();
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.visit_delete))) {
            confirmDelete();
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.visit_reload))) {
            // The reload result comes back through the listener's change callbacks.
            visitInteractor.reload();
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.visit_change_sport))) {
            confirmSportChange();
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.visit_share_insta))) {
            shareVisitInstagram();
        }
        return true;
    }

    private void confirmDelete() {
        // Only the owner of the visit gets the dialog; for anyone else the menu item does nothing.
        if (isMe()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.visit_delete_message);
            builder.setTitle(R.string.visit_delete_title);
            builder.setCancelable(false);

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A non-cancelable spinner blocks the screen until onVisitRemoved leads to
                    // onVisitDeletedEvent, which dismisses it.
                    progressDialog = new ProgressDialog(VisitActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMax(100);
                    progressDialog.setMessage(getResources().getString(R.string.visit_deleting_message));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                    visitInteractor.removeVisit();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void confirmSportChange() {
        // As with delete, only the owner can change the sport.
        if (isMe()) {
            final SubSportSelectDialog dialog = new SubSportSelectDialog(this)
                    .setListValues(R.array.subsport_keys_upload, R.array.subsport_names_upload);
            dialog.setSubSportKey(visit.getVisit().getSport());
            dialog.setResultCallback(new SubSportSelectDialog.ValueChosen() {
                @Override
                public void onValueChosen(String subSportName, String subSportKey) {
                    // Picking the current sport again does nothing; any other key shows a blocking
                    // spinner and asks the interactor to reprocess the visit with the chosen
                    // sport.
                    if (!subSportKey.equals(visit.getVisit().getSport())) {
                        progressDialog = new ProgressDialog(VisitActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMax(100);
                        progressDialog.setMessage(getResources().getString(R.string.visit_changing_sport_message));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                        visitInteractor.reprocessVisit(new Sport(subSportName, subSportKey));
                    }
                }
            });
            dialog.setCancelCallback(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Called from the listener stub after reprocessing; dismisses the sport-change spinner and
     * shows an error dialog only on failure.
     */
    public void onVisitReprocessedEvent(boolean success) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (!success) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.visit_cant_change_sport_message);
            builder.setTitle(R.string.visit_cant_change_title);
            builder.setCancelable(false);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * On success finish closes the screen, which also detaches the listener; on failure the
     * spinner goes and a dialog explains.
     */
    public void onVisitDeletedEvent(boolean success) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (success) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.visit_cant_delete_message);
            builder.setTitle(R.string.visit_cant_delete_title);
            builder.setCancelable(false);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_visit, menu);

        return true;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();

        // Stays 0 while the visit is empty, so cycling can only land back on -1.
        int runCount = 0;

        if (!visit.isEmpty()) {
            runCount = visit.getRunCount();
        }

        // Cycles through -1 (all runs) then 0..runCount-1 and wraps. With 3 runs, next from 2
        // gives 3, which becomes -1, and previous from -1 gives -2, which becomes 2.
        if (vid == R.id.btn_prev_run) {
            selectedRunIndex--;
            if (selectedRunIndex < -1) {
                selectedRunIndex = runCount - 1;
            }

            updateAll();

        } else if (vid == R.id.btn_next_run) {
            selectedRunIndex++;
            if (selectedRunIndex >= runCount) {
                selectedRunIndex = -1;
            }

            updateAll();

        }
    }

    private void updateAll() {
        updateViews();
        updateMap();
        updateChart();
    }

    /**
     * True when the visit's owner id from the intent equals the signed-in user's id.
     */
    private boolean isMe() {
        return (userId == AppConfig.getApiInstance().currentUser().getUserId());
    }

    private void load() {
        // Takes whatever visit the interactor already holds to decide between a network load and a
        // cached draw.
        visit.setVisit(visitInteractor.visit());
        // Only an id of exactly 0 closes the screen; the -1 default for a missing extra goes on to
        // load.
        if (userId == 0) {
            finish();
        } else if (visit.isEmpty()) {
            // With no visit yet, asks the interactor to load; its callbacks later call
            // loadVisitFromCache.
            loadVisit();
        } else {
            loadVisitFromCache();
            setupOverview(visit);
        }
    }

    private void setupOverview(VisitData visit) {
        visitOverviewControl.setVisit(visit.getVisit(), userId == AppConfig.getApiInstance().currentUser().getUserId());
    }

    /**
     * Copies visit, runs, events and trails from the interactor into the shared VisitData, then
     * calls init once all parts are set. Only after that does it hand the visit to the map and
     * presenter and redraw.
     */
    public void loadVisitFromCache() {
        visit.setVisit(visitInteractor.visit());
        visit.setRuns(visitInteractor.segments());
        visit.setVisitEvents(visitInteractor.events());
        visit.setVisitTrails(visitInteractor.trails());

        visit.init();

        mapFragment.setVisit(visit);

        statPresenter.setVisit(visit);

        updateViews();
        // Track segments can already be present, in which case they are drawn now instead of
        // waiting for onTrackChanged.
        updateTrackFile();
    }

    public void loadVisit() {
        Log.info("VisitActivity - start syncing for visit " + visitId);

        visitInteractor.load(visitId, userId);
    }

    private void loadPersonalRecordsEvent() {
        // Feeds the interactor's records to the provider right away, but posts the presenter
        // update to the main looper so the stat list changes on the UI thread.
        final PersonalRecordsProvider provider = statPresenter.getPersonalRecordsProvider();
        provider.statProgressionsLoaded(visitInteractor.personalRecords().toArray(new StatProgression[0]));
        handler.post(new Runnable() {
            @Override
            public void run() {
                statPresenter.updatePersonalRecords(provider.getStatProgressions());
            }
        });
    }

    public void updateTrackFile() {
        if (visit.isEmpty()) {
            Log.info("VisitActivity - skip updating track files - visit is null");
        } else {
            Log.info("VisitActivity - updating track file: " + visit.getVisit().getTrackUrl());
            // Draws only when the interactor already has track segments; otherwise drawing waits
            // for the track-changed callback.
            if (visitInteractor.trackSegments().size() > 0) { //including a check if the track file loaded correctly
                onTrackFileUpdatedEvent(false);
            }

        }
    }

    /**
     * Only false is handled: the segments go to the presenter and the map field, paddle segments
     * are added when present, then the map redraws. True only logs.
     */
    public void onTrackFileUpdatedEvent(boolean isPaddle) {
        if (!isPaddle) {
            List<TrackSegment> segments = visitInteractor.trackSegments();
            if (segments.size() == 0) {
                Log.warn("VisitActivity can't download track file, gmap will show nothing!");
            }
            // The presenter turns the segments into stats and returns the point count, which is
            // used only in the log line.
            int points = statPresenter.setTrackSegments(segments);
            mapFragment.trackSegments = segments;
            Log.info("VisitActivity processed trackfile to segments: " + mapFragment.trackSegments.size() + ", points: " + points);
            List<TrackSegment> paddleSegments = visitInteractor.trackPaddleSegments();
            if (paddleSegments != null && !paddleSegments.isEmpty()) {
                statPresenter.setPaddleSegments(paddleSegments);
            }
            updateMap();
        } else {
            Log.warn("Paddle segments have not supported yet");
        }

    }

    /**
     * greenrobot EventBus delivers this on the main thread because of the method name; rebuilds
     * the stats only once a visit is loaded.
     */
    public void onEventMainThread(StatTableChangedEvent statTableChangedEvent) {
        if (!visit.isEmpty()) {
            updateViewsForVisit();
        }
    }

    private void changeFailedMessage(final int titleRes, final int bodyRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleRes)
                .setMessage(bodyRes)
                .setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }


    private void onAddPhotoPressed() {
        // From API 16 up the storage read permission is checked first. If it is missing, Dexter
        // asks for it and a grant re-enters this method, which then passes the check. The return
        // stops the picker from opening without it, and a denial does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Dexter.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionListener() {
                    @Override
                    public void onPermissionGranted(String permission) {
                        onAddPhotoPressed();
                    }

                    @Override
                    public void onPermissionDenied(String permission) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(String permission, PermissionToken token) {
                        token.continuePermissionRequest();

                    }
                });
                return;
            }
        }
        // Opens the system gallery picker; the chosen image comes back in onActivityResult under
        // PHOTO_REQUEST_CODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, PHOTO_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful photo pick with a non-null URI is handed to the overview control for
        // upload; the outcome returns through onVisitPhotoUploaded.
        if (requestCode == PHOTO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();

                if (selectedImage != null) {
                    visitOverviewControl.changeSessionSheet(selectedImage, visitInteractor);
                }
            }
        }
    }

    private void shareVisit() {
        // The interactor is null after onFinish, so sharing then does nothing.
        if (visitInteractor != null) {
            ShareHelper.shareVisit(this, userId, visitInteractor.user(), visitId, visit.getVisit());
        }
    }

    private void shareVisitInstagram() {
        if (visitInteractor != null) {
            ShareHelper.shareVisitInstagram(this, userId, visitInteractor.user(), visitId, visit.getVisit());
        }
    }

    private void updateMap() {
        // The fragment reads the selected run from its field when it redraws, so the field is set
        // first. The visit is passed only once loaded.
        mapFragment.selectedRunIndex = selectedRunIndex;
        if (!visit.isEmpty()) {
            mapFragment.setVisit(visit);
        }
        mapFragment.updateViews();
    }

    private void updateChart() {
    }

    /**
     * Builds the run caption from the presenter's run name. With 5 runs and index 1 it reads
     * "name: 2 / 5"; with index -1 it shows the all-runs text, as in "name: all runs / 5".
     */
    private void updateViews() {
        if (!visit.isEmpty()) {
            TextView txtSelectedRun = (TextView) findViewById(R.id.txt_selected_run);

            if (selectedRunIndex < 0) {
                txtSelectedRun.setText(statPresenter.getRunDisplayName() + ": "
                        + getResources().getString(R.string.visit_all_runs) + " / " + visit.getRunCount());
            } else {
                Integer runNumber = selectedRunIndex + 1;
                txtSelectedRun.setText(statPresenter.getRunDisplayName() + ": " + runNumber + " / " + visit.getRunCount());
            }

            updateViewsForVisit();
        }
    }

    /**
     * Wires taps on stat rows. In run mode the tapped event is shown on the map; otherwise the run
     * whose segment id matches the event's is selected, everything redraws, then the event is
     * shown. With no match only the panel collapses.
     */
    private void initListView() {
        if (statView != null) {
            statView.setAdapter(statPresenter.getListAdapter());
            statView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof RunEventStatType) {
                        slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
                        if (statPresenter.isRunMode()) {
                            RunEventStatType statItem = (RunEventStatType) item;
                            mapFragment.showRunEvent(statItem.event);
                        } else {
                            RunEventStatType statItem = (RunEventStatType) item;
                            if (statItem.event != null) {
                                long runId = statItem.event.getVisitEvent().getSegmentId();
                                List<VisitSegment> runs = visit.getRuns();
                                for (int i = 0; i < runs.size(); i++) {
                                    if (runs.get(i).getSegmentId() == runId) {
                                        selectedRunIndex = i;
                                        updateAll();
                                        mapFragment.showRunEvent(statItem.event);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } else {
            // The RecyclerView path also creates the position helper that updateViewsForVisit uses
            // to keep the scroll position.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            statRecycleView.setLayoutManager(layoutManager);
            statRecycleView.setAdapter(statPresenter.getItemsAdapter());
            statPresenter.setOnRunStatActionListener(new VisitStatsPresenter.OnRunStatActionListener() {
                @Override
                public void onClick(RunEventStatType statType) {
                    slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
                    if (statPresenter.isRunMode()) {
                        RunEventStatType statItem = statType;
                        mapFragment.showRunEvent(statItem.event);
                    } else {
                        RunEventStatType statItem = statType;
                        if (statItem.event != null) {
                            long runId = statItem.event.getVisitEvent().getSegmentId();
                            List<VisitSegment> runs = visit.getRuns();
                            for (int i = 0; i < runs.size(); i++) {
                                if (runs.get(i).getSegmentId() == runId) {
                                    selectedRunIndex = i;
                                    updateAll();
                                    mapFragment.showRunEvent(statItem.event);
                                    return;
                                }
                            }
                        }
                    }
                }
            });
            recyclerViewPositionHelper = RecyclerViewPositionHelper.createHelper(statRecycleView);
        }

    }

    private void updateViewsForVisit() {

        // Read before build, because rebuilding the adapter would lose the scroll offset that is
        // restored below.
        final int position = recyclerViewPositionHelper.findFirstCompletelyVisibleItemPosition();

        // Weather goes into the visit before build, so the rebuilt table includes it.
        visit.setWeather(visitInteractor.weather());

        // The presenter must know the selected run before build, so the rebuilt table covers only
        // that run or, with -1, all runs.
        statPresenter.setRunIdx(selectedRunIndex);
        statPresenter.build();
        visitOverviewControl.setVisit(visit.getVisit(), userId == AppConfig.getApiInstance().currentUser().getUserId());

        // restore the list scroll position after the rebuild
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls back only when the saved row was past the first and still exists in the
                // rebuilt list, so a shorter table never gets an out-of-range position.
                if (position > 0 && position < statPresenter.getItemsAdapter().getItemCount()) {
                    statRecycleView.smoothScrollToPosition(position);
                }
            }
        });

        boolean imperial = AppConfig.getApiInstance().isImperial();

        VisitStatType bigStat = statPresenter.getBigStat1();


        TextView txtBigStat1Name = (TextView) findViewById(R.id.txt_stat1_name);
        TextView txtBigStat1Value = (TextView) findViewById(R.id.txt_stat1_value);
        // Label and value go through the unit converter with the same imperial flag, so units
        // match the user's setting. The same pattern repeats for all three big stats; a table
        // with fewer than two stats has none, and its slots stay as they are.
        if (bigStat != null) {
            txtBigStat1Name.setText(TraceUnitConverter.textWithUnitType(bigStat.label, bigStat.value.doubleValue(), bigStat.format, imperial));
            txtBigStat1Value.setText(TraceUnitConverter.formatValue(bigStat.value.doubleValue(), bigStat.format, imperial, false));
        }

        bigStat = statPresenter.getBigStat2();

        TextView txtBigStat2Name = (TextView) findViewById(R.id.txt_stat2_name);
        TextView txtBigStat2Value = (TextView) findViewById(R.id.txt_stat2_value);
        if (bigStat != null) {
            txtBigStat2Name.setText(TraceUnitConverter.textWithUnitType(bigStat.label, bigStat.value.doubleValue(), bigStat.format, imperial));
            txtBigStat2Value.setText(TraceUnitConverter.formatValue(bigStat.value.doubleValue(), bigStat.format, imperial, false));
        }

        bigStat = statPresenter.getBigStat3();

        TextView txtBigStat3Name = (TextView) findViewById(R.id.txt_stat3_name);
        TextView txtBigStat3Value = (TextView) findViewById(R.id.txt_stat3_value);
        if (bigStat != null) {
            txtBigStat3Name.setText(TraceUnitConverter.textWithUnitType(bigStat.label, bigStat.value.doubleValue(), bigStat.format, imperial));
            txtBigStat3Value.setText(TraceUnitConverter.formatValue(bigStat.value.doubleValue(), bigStat.format, imperial, false));
        }

        TextView txtStartTime = (TextView) findViewById(R.id.txt_date);

        Date startTime = statPresenter.getStartTime();
        // A missing start time clears the date text instead of formatting a null.
        txtStartTime.setText(startTime == null ? "" : TraceUnitConverter.formatValue(startTime.getTime(), "date", imperial, false));

        TextView txtResortName = (TextView) findViewById(R.id.txt_resort_name);
        txtResortName.setText(statPresenter.getResortName());

        // The big-stats header refreshes its values last, after the presenter has been rebuilt.
        statPresenter.getBigStatsHeaderView().updateValues();
    }
}
