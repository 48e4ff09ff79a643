/*
 * Runs the app's main screen: a toolbar, a navigation drawer and one content container whose
 * fragment is swapped as the user moves around. Startup sets up logging, crash reporting, image
 * loading, the Facebook SDK and Play services. It then shows either the new-session screen or the
 * welcome screen, depending on whether the user is logged in. Drawer items, "trace" scheme URIs
 * from fragments, sticky NavigationEvents and FragmentOpenEvents all end in showFragment, which
 * manages the back stack and then lets the new fragment configure the shared action bar. Upload
 * and user events arrive over EventBus only between onResume and onPause, and they update the bar
 * subtitle, a status panel and the drawer header.
 */
package com.dorrevex.android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevex.android.common.ARNav;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.BaseFragmentInterface;
import com.dorrevex.android.common.OnFragmentInteractionListener;
import com.dorrevex.android.common.models.ActivityResultEvent;
import com.dorrevex.android.common.models.FragmentOpenEvent;
import com.dorrevex.android.common.models.UpdateUserEvent;
import com.dorrevex.android.common.models.UploadFilePreparedEvent;
import com.dorrevex.android.common.models.UploadProgressEvent;
import com.dorrevex.android.common.service.GCMFirebaseInstanceIDService;
import com.dorrevex.android.common.service.LocationService;
import com.dorrevex.android.common.service.LocationServiceReceiver;
import com.dorrevex.android.common.service.UploadService;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.friends.FriendListFragment;
import com.dorrevex.android.modules.friends.FriendListPresenter;
import com.dorrevex.android.modules.leaders.logic.LeaderboardFilterBuilder;
import com.dorrevex.android.modules.leaders.ui.LeadersListFragment;
import com.dorrevex.android.modules.newsfeed.NewsFeedBaseFragment;
import com.dorrevex.android.modules.newsfeed.NewsFeedTabbedFragment;
import com.dorrevex.android.modules.phonerecord.ControlsFragment;
import com.dorrevex.android.modules.phonerecord.ControlsFragmentParent;
import com.dorrevex.android.modules.profile.ui.AllTimeTotalsFragment;
import com.dorrevex.android.modules.profile.ui.PersonalRecordsFragment;
import com.dorrevex.android.modules.profile.ui.UserProfileFragment;
import com.dorrevex.android.modules.profile.ui.VisitsFragment;
import com.dorrevex.android.modules.settings.SettingsFragment;
import com.dorrevex.android.modules.sync.SyncFragment;
import com.dorrevex.android.modules.visits.CommentsListFragment;
import com.dorrevex.android.modules.welcome.LoginHandler;
import com.dorrevex.android.modules.welcome.WelcomeFragment;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.karumi.dexter.Dexter;
import com.sytevel.common.stores.ImageStore;
import com.sytevel.core.ntp.SntpClient;
import com.sytevel.core.util.ExLog;
import com.sytevel.core.util.SDCardController;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.ApiUpdateHandler;
import com.sytevel.trace.lib.FriendListInteractor;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.NetworkInteractor;
import com.sytevel.trace.lib.NetworkInteractorListener;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.WelcomeInteractor;
import com.sytevel.util.CLogImpl;
import com.sytevel.util.DialogHolder;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;

/**
 * Serves three roles: the drawer's item listener, the URI router for its fragments, and the
 * ControlsFragment parent that runs the checks that come before recording starts.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener, ControlsFragmentParent {
    /**
     * Public so other code can start an image pick with this request code; onActivityResult
     * rebroadcasts every result as an ActivityResultEvent, carrying the request code.
     */
    public static final int ACTIVITY_RESULT_PICK_IMAGE = 3564;
    /**
     * onRequestPermissionsResult matches this code to recognise the answer to the fine-location
     * prompt raised by checkLocationPermissions.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 36;
    /**
     * Created lazily by setupActionBar; setupStandardActionBar uses it without a null check, so it
     * is only reached through setupActionBar.
     */
    private LayoutInflater inflater;

    // upload state shown in the action bar subtitle and progress bar
    private class ActionBarInfo {
        /**
         * Kept across action bar rebuilds, so a standard bar built in the middle of an upload
         * shows the subtitle and progress bar again.
         */
        boolean isProcessing;
        String subTitle;
        /**
         * Points at the views of the most recently built standard bar; updateActionBarInfo writes
         * to these directly.
         */
        TextView subTitleView;
        ProgressBar progressBar;
    }
    /**
     * One instance for the life of the activity; only its fields are replaced.
     */
    private ActionBarInfo actionBarInfo = new ActionBarInfo();
    /**
     * Assigned a new tracker each time setupAccessTokenTracking runs, which happens at startup
     * when logged in and again after a "/logged" interaction.
     */
    private AccessTokenTracker accessTokenTrackers;

    /**
     * Tracks the fragment that is currently displayed.
     */
    private Fragment mCurrentFragment;
    /**
     * Set in doStart from AppConfig and read by onNewIntent, onResume and the routing code, so
     * doStart must run first; onCreate calls it before onNewIntent.
     */
    private Api mApi;
    /**
     * Wraps the drawer's header view and is refreshed with the current user on resume, after login
     * and on a matching UpdateUserEvent.
     */
    private DrawerHeader mDrawerHeader;

    private AppBarLayout appBarLayout;
    private DrawerLayout mDrawer;
    private Toolbar mToolbar;
    private ActionBarDrawerToggle mToggle;

    /**
     * Main-looper handler that defers work until the current callback returns: fragment switches
     * from onNewIntent and onActivityResult, and the settings write after a Facebook token update.
     */
    private Handler mainHandler;

    /**
     * Completion callback for the news feed refresh started in onNewIntent; it only logs the
     * outcome and the change count.
     */
    private ApiUpdateHandler updateHandler = new ApiUpdateHandler() {
        @Override
        public void apiUpdateOperationCompleted(String dataType, boolean isSuccessful, long changes) {
            Log.debug("Updated news feed after notification with " + isSuccessful + ", changes " + changes);
        }
    };
    /**
     * Created on first use by getNetworkInteractor and reused for every Facebook credential post
     * afterwards.
     */
    NetworkInteractor networkInteractor;
    /**
     * Registered in onCreate and released in onDestroy through its own selfRegister and
     * selfUnregister.
     */
    private LocationServiceReceiver locationServiceReceiver = new LocationServiceReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logging and AppConfig are set up before super.onCreate, so code that runs while the
        // superclass restores saved fragments can already log and read configuration.
        ExLog.initLog(this, new CLogImpl());
        AppConfig.getInstance(this);
        Log.debug("MainActivity::onCreate");
        super.onCreate(savedInstanceState);
        // The guard keeps Crashlytics from being initialised a second time when the activity is
        // recreated in the same process.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }
        mainHandler = new Handler(Looper.getMainLooper());
        Dexter.initialize(this);
        setupImageLoader();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // When Play services are missing or not usable, the library shows its own resolution
        // prompt; startup continues either way.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS){
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }

        // The layout must be in place before setupMainUI looks up the toolbar, drawer and
        // navigation view by id.
        setContentView(R.layout.activity_main);
        locationServiceReceiver.selfRegister(this);
        setupMainUI();

        // doStart queues the first fragment; onNewIntent then runs with the launch intent, so a
        // launch from a notification ends on the news feed, whose switch is posted after that
        // first transaction.
        doStart();
        onNewIntent(getIntent());
    }

    /**
     * Show the first fragment depending on the login state
     */
    private void doStart() {
        AppConfig config = AppConfig.getInstance(this);
        // Cached in mApi for the rest of the activity; the login check below decides which screen
        // opens first.
        mApi = config.getApi();
        // Logged in: the session screen opens as top-level, Facebook token tracking starts, and
        // the push token is registered when one is already available.
        if (mApi.loggedIn()) {
            showNewSessionFragment(true);
            setupAccessTokenTracking();

            try {
                // A null or empty token skips registration. Any exception here is only logged, so
                // a token failure cannot stop the first screen from showing.
                String token = FirebaseInstanceId.getInstance().getToken();
                if (!TextUtils.isEmpty(token)) {
                    GCMFirebaseInstanceIDService.registerGcmToken(token, this);
                }
            } catch (Exception ex) {
                ExLog.logEx("Getting GSM firebase token ", ex);
            }
        } else {
            // Not logged in: the welcome screen also locks the drawer and hides the action bar
            // through setDrawerState(false).
            showWelcomeFragment();
        }

        // sync the sntp server
        try {
            // Time sync runs in both branches against the server named in resources; any exception
            // is logged and ignored.
            SntpClient.setAppContext(getApplicationContext());
            SntpClient.sync(getString(R.string.ntp_server));
        } catch (Exception e) {
            ExLog.logEx("sntp sync exception ", e);
        }
    }

    private void setupMainUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = drawer;
        // The toggle ties the drawer to the toolbar's navigation icon; syncState sets the icon to
        // match the drawer's current open or closed state.
        mToggle = new ActionBarDrawerToggle(
                this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(mToggle);
        mToggle.syncState();
        // Replaces the toggle's default click handling: with entries on the back stack the icon
        // acts as Back, otherwise it opens the drawer with animation.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    onBackPressed();
                } else {
                    drawer.openDrawer(GravityCompat.START, true);
                }
            }
        });
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Header index 0 is the navigation view's first header layout, which DrawerHeader fills
        // with user data.
        mDrawerHeader = new DrawerHeader(this, mDrawer, navigationView.getHeaderView(0));
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // The action bar is shared by all fragments, so after every push or pop the fragment now
        // visible gets to rebuild it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                BaseFragmentInterface fragment = getVisibleBaseFragment();
                if (fragment != null) {
                    setupActionBar(fragment);
                }
                // The up indicator is turned on only at two or more back stack entries; with one
                // or none, only the home display flag is set.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
            }
        });

    }

    /**
     * Turn the drawer on or off.  By default its on.
     */
    public void setDrawerState(boolean isEnabled){
        // Locked closed plus a hidden bar is the welcome-screen state; unlocking restores the
        // hamburger icon and shows the bar again. syncState follows each indicator change so the
        // icon redraws.
        if ( isEnabled ) {
            mDrawer.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
            mToggle.setDrawerIndicatorEnabled(true);  // turn on hamburger bars
            mToggle.syncState();
            getSupportActionBar().show();
        } else {
            mDrawer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
            mToggle.setDrawerIndicatorEnabled(false);  // hide hamburger bars
            mToggle.syncState();
            getSupportActionBar().hide();
        }
    }

    /**
     * We get this event if MainActivity gets an Intent from an outside source
     *
     * @param intent Some Intent Data to set/change our current intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Also called directly from onCreate with the launch intent. Every exception in the body
        // is swallowed, including one from a null intent.
        try {
            // if switching between apps will have null intents
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Any intent that carries extras refreshes the news feed while logged in, not only
                // intents coming from a notification.
                if (mApi.loggedIn()) {
                    AppConfig.getApiInstance().updateNewsfeed("notification", updateHandler);
                }
                if (intent.hasExtra("notification")) {
                    // someone just clicked on the notification
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // false pushes the feed under "/newsfeed", so Back returns to the
                            // screen that was showing before.
                            showNewsFeedFragment(false);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.debug("MainActivity::onResume");
        // Registering in onResume and unregistering in onPause must stay paired. Upload and user
        // events reach this activity only while it is in the foreground; a navigation event
        // posted sticky from another activity is routed here once it is back in front.
        if (mApi.loggedIn()) {
            // Each resume refreshes the header with the current user and sends an upload command
            // so any pending upload work is picked up.
            mDrawerHeader.update(mApi.currentUser());
            UploadService.sendUploadCommand(this);
        }
        // registerSticky also delivers the latest sticky event of each subscribed type at once,
        // which is how a NavigationEvent posted elsewhere is routed here on return.
        EventBus.getDefault().registerSticky(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.debug("MainActivity::onPause");

        // While paused, events posted to the bus do not reach this activity; sticky ones are
        // delivered on the next registerSticky.
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onDestroy() {
        // Releases the receiver registered in onCreate and closes the log before the superclass
        // teardown; any exception in this block is swallowed.
        try {
            locationServiceReceiver.selfUnregister(this);
            Log.debug("MainActivity::onDestroy");
            Log.shutdownLog();
            super.onDestroy();
        } catch (Exception e){
            // ignore
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it pop the back stack
        // or leave the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the settings item counts as handled; every other item is left to the
        // superclass.
        boolean consumed = true;
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            showSettingsFragment();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }


    /**
     * Call this method before @ControlsFragment.startRecording().  If this method
     * returns false you should consider stopping the recording activity.
     * onRequestPermissionsResult() will try to start the Controls Fragment recording again.
     */
    @Override
    public boolean checkLocationPermissions() {
        // Returns true only when fine location is already granted. Otherwise it starts the system
        // prompt, which answers asynchronously, and returns false; onRequestPermissionsResult
        // calls startRecording again on a grant.
        boolean retCode = true;
        // Here, we are dealing with Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

            retCode = false;
            // The callback method gets the result of the request.
        }
        return retCode;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the location request code is handled. A denial, or a cancelled prompt with empty
        // arrays, leaves recording unstarted and shows nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-enters startRecording, which checks the permission again (now granted)
                    // and continues to the GPS and SD card checks.
                    startRecording();
                }
            } break;

        }
    }
    /**
     * ControlsFragment calls this to start recording.
     */
    @Override
    public void startRecording(){
        // Three checks in order: location permission, GPS provider enabled, SD card available. The
        // first one that fails shows its prompt or dialog, and the service is not started.
        if ( checkLocationPermissions() ) {
            // have permission to access location
            if ( !isGpsEnabled() ) {
                DialogHolder.showEnableGPSDialog(this, null);
            } else if ( !SDCardController.SDCardAvailable() ) {
                DialogHolder.showSDCardNotMountedDialog(this,null,null);
            } else {
                // LocationService receives the start-logging command along with the current user's
                // email and the imperial-units flag as intent extras.
                Intent cmdIntent = new Intent(this, LocationService.class);
                cmdIntent.putExtra("cmd", LocationService.CMD_START_LOGGING);
                cmdIntent.putExtra("email", AppConfig.getApiInstance().currentUser().getEmail());
                cmdIntent.putExtra("isImperial", AppConfig.getApiInstance().isImperial());
                startService(cmdIntent);
            }
        }
    }

    /**
     * Returns true if GPS is enabled. False otherwise
     */
    private boolean isGpsEnabled() {
        // Checks only the GPS provider, so a device with just network location turned on counts as
        // disabled and gets the enable-GPS dialog.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // New session, news feed, profile and leaderboard pass true and so clear the back stack as
        // top-level screens; settings is pushed under "/settings" instead.
        if (id == R.id.nav_new_session) {
            Log.debug("NavigationItem: new session");
            showNewSessionFragment(true);
        } else if (id == R.id.nav_video) {
            Log.debug("NavigationItem: new video");

        } else if (id == R.id.nav_newsfeed) {
            Log.debug("NavigationItem: newsfeed");
            showNewsFeedFragment(true);
        } else if (id == R.id.nav_profile) {
            Log.debug("NavigationItem: profile");

            showProfileFragment(mApi.currentUser().getUserId(), true);
        } else if (id == R.id.nav_settings) {
            Log.debug("NavigationItem: settings");
            showSettingsFragment();
        } else if (id == R.id.nav_leaderboard) {
            Log.debug("NavigationItem: Leaderboards");

            // In the snow app the sport key is empty; otherwise the current sport's key is the
            // leaderboard filter.
            showLeaderboardFragment(AppConfig.getApiInstance().currentUser().getUserId(),
                    AppConfig.isSnowApp() ? "" : AppConfig.getApiInstance().currentSport().getKey(), true);
        }

        // The drawer closes after any item, matched or not, and returning true marks the item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is rebroadcast so fragments subscribed on the bus can handle results of
        // requests they started; only subscribers registered at this moment receive it.
        EventBus.getDefault().post(new ActivityResultEvent(requestCode,resultCode,data));

        // For request code 9014 with RESULT_OK the session screen is shown again as top-level,
        // posted so it runs after this callback.
        if (requestCode == 9014 && resultCode == RESULT_OK) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNewSessionFragment(true);
                }
            });

        }
    }

    public void setupImageLoader() {
        // Delegates to ImageStore with this activity; onCreate calls it before any fragment is
        // shown.
        ImageStore.setupImageLoader(this);
    }

    private void showFragment(BaseFragmentInterface fragment, String uri) {
        // A null fragment is ignored. A non-empty uri becomes the back stack entry name, and a
        // null or empty one marks a top-level switch.
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            // avoid backing up the fragments in the backstack if uri is empty string.
            if (TextUtils.isEmpty(uri)) {
                // A null or empty uri marks top-level navigation. The whole back stack is popped
                // at once, so the bar of the fragment popped to is set before the new one's, and
                // the new fragment gets no back stack entry, so Back from it leaves the activity.
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            FragmentTransaction ft = fm.beginTransaction();
            // mCurrentFragment is null only before the first fragment of this instance is shown.
            // The first fragment is added when R.id.content is empty; otherwise the fragment
            // replaces whatever sits in R.id.content, including one restored after recreation.
            if (mCurrentFragment == null && fm.findFragmentById(R.id.content) == null) {
                mCurrentFragment = (Fragment) fragment;
                ft.add(R.id.content, mCurrentFragment);
            } else {
                mCurrentFragment = (Fragment) fragment;
                ft.replace(R.id.content, mCurrentFragment);
            }
            if (!TextUtils.isEmpty(uri)) {
                // Back pops this named entry and restores the fragment that was replaced;
                // popBackStack on "/back" does the same.
                ft.addToBackStack(uri);
            }
            // The commit is allowed after onSaveInstanceState, so event and posted-runnable
            // callers do not throw; a switch made then may be lost if the saved state is later
            // restored.
            ft.commitAllowingStateLoss();
            // The bar is set up as soon as the transaction is queued, before it executes, because
            // the commit is asynchronous.
            setupActionBar(fragment);
        }
    }


    private void setupActionBar(BaseFragmentInterface fragment) {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        ActionBar actionBar = getSupportActionBar();
        // A fragment returns true when it configured the bar itself; false falls back to the
        // standard bar with its title and the upload status.
        if (!fragment.setupActionBar(actionBar, inflater)) {
            setupStandardActionBar(fragment);
        }
    }

    private void setupStandardActionBar(BaseFragmentInterface fragment) {
        ActionBar actionBar = getSupportActionBar();
        // Each call inflates a fresh custom view that replaces the previous one and moves
        // ActionBarInfo to its subtitle and progress views.
        View actionBarView = inflater.inflate(R.layout.action_bar_upload, null);
        if (actionBarView != null) {
            // we stash these UI elements in ActionBarInfo so upload events can update them later
            TextView textView = (TextView) actionBarView.findViewById(R.id.abar_title);
            textView.setText(fragment.getFragmentTitle());

            TextView subTitle = actionBarInfo.subTitleView = (TextView)actionBarView.findViewById(R.id.abar_subtitle);
            ProgressBar bar = actionBarInfo.progressBar = (ProgressBar)actionBarView.findViewById(R.id.abar_upload_progress);
            // Upload state held in ActionBarInfo is replayed onto the new view, so changing
            // fragments during an upload keeps the subtitle and progress showing.
            if (actionBarInfo.isProcessing) {
                subTitle.setVisibility(View.VISIBLE);
                subTitle.setText(actionBarInfo.subTitle);
                bar.setVisibility(View.VISIBLE);
            } else {
                subTitle.setVisibility(View.GONE);
                bar.setVisibility(View.GONE);
            }
            // The default title is hidden because the custom view shows the fragment's title;
            // MATCH_PARENT in both directions lets the view fill the bar.
            actionBar.setDisplayShowTitleEnabled(false);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(actionBarView, params);
            actionBar.setDisplayShowCustomEnabled(true);
        }

    }

    private void updateActionBarInfo(String subTitle, boolean isProcessing, double progress) {
        // State is stored first so later bars built by setupStandardActionBar replay it; the
        // current bar's subtitle and progress bar are then shown or hidden.
        actionBarInfo.subTitle = subTitle;
        actionBarInfo.isProcessing = isProcessing;
        if (actionBarInfo.isProcessing) {
            actionBarInfo.subTitleView.setVisibility(View.VISIBLE);
            actionBarInfo.subTitleView.setText(actionBarInfo.subTitle);
            actionBarInfo.progressBar.setVisibility(View.VISIBLE);
        } else {
            actionBarInfo.subTitleView.setVisibility(View.GONE);
            actionBarInfo.progressBar.setVisibility(View.GONE);
        }
    }

    private void showWelcomeFragment() {
        // The handler and interactor are wired both ways: the interactor is created with the
        // handler as its output, then set back as the handler's input before the fragment gets the
        // handler.
        LoginHandler handler = new LoginHandler();
        WelcomeInteractor interactor = mApi.createWelcomeInteractor(handler);
        handler.setInput(interactor);
        WelcomeFragment fragment = WelcomeFragment.newInstance(handler);
        setDrawerState(false);  // Turn the drawer off because we are on the welcome screen.
        // A null uri clears the back stack, so Back from the welcome screen leaves the activity.
        showFragment(fragment, null);
    }

    private void showProfileFragment(long userId, boolean finishAll) {
        UserProfileFragment fragment = UserProfileFragment.newInstance(userId);
        // finishAll true is the drawer's top-level case with no entry; false pushes "/profile" so
        // Back returns to the caller.
        showFragment(fragment, finishAll ? null : "/profile");
    }

    private void showSessionCommentsFragment(long userId, long visitId, long storyId) {
        CommentsListFragment fragment = CommentsListFragment.newInstance(this, userId, visitId, storyId);
        // Always pushed, so Back from the comments returns to the screen that asked for them.
        showFragment(fragment, "/session/comments");
    }

    private void showAllUserVisitsFragment(long userId) {
        VisitsFragment fragment = VisitsFragment.newInstance(userId, this);
        showFragment(fragment, "/visits");
    }

    private void showPersonalRecordsFragment(long userId, String subSportKey) {
        PersonalRecordsFragment fragment = PersonalRecordsFragment.newInstance(userId, subSportKey);
        showFragment(fragment, "/personal/records");
    }

    private void showPersonalTotalsFragment(long userId, String subSportKey) {
        AllTimeTotalsFragment fragment = AllTimeTotalsFragment.newInstance(userId, subSportKey);
        showFragment(fragment, "/personal/totals");
    }

    private void showFollowingFragment(long userId) {
        // The presenter is created first because the interactor is built with it as its listener;
        // both are then handed to the fragment. This method differs from showFollowersFragment
        // only in the true flag and the entry name.
        FriendListPresenter presenter = new FriendListPresenter();
        FriendListInteractor interactor = mApi.createFriendListInteractor(userId, true, presenter);
        FriendListFragment fragment = FriendListFragment.newInstance(interactor, presenter);
        showFragment(fragment, "/friends/following");
    }

    private void showFollowersFragment(long userId) {
        FriendListPresenter presenter = new FriendListPresenter();
        FriendListInteractor interactor = mApi.createFriendListInteractor(userId, false, presenter);
        FriendListFragment fragment = FriendListFragment.newInstance(interactor, presenter);
        showFragment(fragment, "/friends/followers");
    }

    private void showNewsFeedFragment(boolean noBackStack) {
        // Skips the switch when the visible fragment already has the news feed's name, so repeated
        // notification taps do not stack copies of the feed.
        BaseFragmentInterface currentFragment = getVisibleBaseFragment();
        if ( currentFragment == null || !currentFragment.getFragmentName().equals(NewsFeedTabbedFragment.TAG) ) {
            NewsFeedBaseFragment fragment = NewsFeedTabbedFragment.newInstance(this);
            showFragment(fragment, noBackStack ? null : "/newsfeed");
        }
    }

    private void showSettingsFragment() {
        // Always pushed under "/settings", whether it comes from the drawer or from the options
        // menu.
        SettingsFragment fragment = SettingsFragment.newInstance(mApi, this);
        showFragment(fragment, "/settings");
    }

    private void showNewSessionFragment(boolean noBackStack) {
        // The "use_trace_for_new_session" setting chooses between the sync flow and the phone
        // recording controls.
        if (AppConfig.getApiInstance().getSettingBoolForKey("use_trace_for_new_session")) {
            showSyncFragment(noBackStack);
        } else {
            ControlsFragment controlsFragment = ControlsFragment.newInstance(this);
            // The fragment gets this activity as its ControlsFragmentParent, whose startRecording
            // runs the permission, GPS and SD card checks.
            controlsFragment.controlsParentActivity = this;
            showFragment(controlsFragment, noBackStack ? null : "/newsession");
        }
    }

    private void showSyncFragment(boolean noBackStack) {
        // When "setting_has_paired_trace" is false, the tutorial activity opens and the current
        // fragment stays where it is.
        if (AppConfig.getApiInstance().getSettingBoolForKey("setting_has_paired_trace")) {
            SyncFragment fragment = SyncFragment.newInstance();
            showFragment(fragment, noBackStack ? null : "/sync");
        } else {
            ARNav.startTutorialActivity(this);
        }
    }

    private void showLeaderboardFragment(long userId, String subSportKey, boolean noBackStack) {
        // The builder restores the saved filter and then overrides its sport with the given key,
        // which is empty when opened from the drawer in the snow app.
        LeaderboardFilterBuilder build = new LeaderboardFilterBuilder().restore().setSport(subSportKey);
        LeadersListFragment fragment = LeadersListFragment.newInstance(this, userId, build);
        showFragment(fragment, noBackStack ? null : "/leaderboards");
    }

    public void showSessionActivity(long visitId, long userId) {
        // These three open separate activities through ARNav, so the fragment back stack of this
        // activity is left unchanged.
        ARNav.startVisitActivity(this, visitId, userId);
    }

    public void showCommentsActivity(long userId, long visitId, long storyId) {
        ARNav.startCommentsActivity(this, userId, visitId, storyId);
    }

    public void showFindFriendsActivity() {
        ARNav.startFindFriends(this);
    }

    @Override
    public void onFragmentInteraction(Fragment fragment, Uri uri) {
        // Routes on the URI path; query values go through parseLong, so absent or malformed
        // numbers become 0. The fragment argument is not read, which lets onEventMainThread pass
        // null.
        String scheme = uri.getScheme();
        String event = uri.getPath();
        Log.debug("MainActivity::onFragmentInteraction uri: " + uri.toString());
        // only "trace" scheme URIs are handled here
        if (!scheme.equalsIgnoreCase("trace")) {
            return;
        }
        // popBackStack is asynchronous; the back stack listener then lets the newly visible
        // fragment rebuild the action bar.
        if (event.equalsIgnoreCase("/back")) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
        } else if (event.equalsIgnoreCase("/profile")) {
            setDrawerState(true);  // Return the drawer to its normal state
            long userId = parseLong(uri.getQueryParameter("user_id"));
            if (userId == 0) {
                userId = mApi.currentUser().getUserId();
            }
            showProfileFragment(userId, false);
        } else if (event.equalsIgnoreCase("/logged")) {
            // After login: tracking starts, the drawer is unlocked, the header shows the new user,
            // and the session screen opens as top-level, clearing the back stack.
            setupAccessTokenTracking();
            setDrawerState(true);  // Return the drawer to its normal state
            mDrawerHeader.update(mApi.currentUser());
            showNewSessionFragment(true);
        } else if (event.equalsIgnoreCase("/welcome")) {
            showWelcomeFragment();
        } else if (event.equalsIgnoreCase("/friends/following")) {
            // Unlike "/profile", a missing user_id stays 0 here and is passed on unchanged; the
            // same holds for the other routes below.
            long userId = parseLong(uri.getQueryParameter("user_id"));
            showFollowingFragment(userId);
        } else if (event.equalsIgnoreCase("/friends/followers")) {
            long userId = parseLong(uri.getQueryParameter("user_id"));
            showFollowersFragment(userId);
        } else if (event.equalsIgnoreCase("/friends/find")) {
            showFindFriendsActivity();
        } else if (event.equalsIgnoreCase("/session")) {
            long visitId = parseLong(uri.getQueryParameter("visit_id"));
            long userId = parseLong(uri.getQueryParameter("user_id"));
            showSessionActivity(visitId, userId);
        } else if (event.equalsIgnoreCase("/session/comments")) {
            long userId = parseLong(uri.getQueryParameter("user_id"));
            long visitId = parseLong(uri.getQueryParameter("visit_id"));
            long storyId = parseLong(uri.getQueryParameter("story_id"));
            showSessionCommentsFragment(userId, visitId, storyId);
        } else if (event.equalsIgnoreCase("/session/comments/activity")) {
            long userId = parseLong(uri.getQueryParameter("user_id"));
            long visitId = parseLong(uri.getQueryParameter("visit_id"));
            long storyId = parseLong(uri.getQueryParameter("story_id"));
            showCommentsActivity(userId, visitId, storyId);
        } else if (event.equalsIgnoreCase("/webpage/gettrace")) {
            ARNav.openGetTraceWebPage(this);
        } else if (event.equalsIgnoreCase("/visits")) {
            long userId = parseLong(uri.getQueryParameter("user_id"));
            showAllUserVisitsFragment(userId);
        } else if (event.equalsIgnoreCase("/personal/records")) {
            long userId = parseLong(uri.getQueryParameter("user_id"));
            // sub_sport is passed on as read, so it is null when the query lacks it.
            String subSportKey = uri.getQueryParameter("sub_sport");
            showPersonalRecordsFragment(userId, subSportKey);
        } else if (event.equalsIgnoreCase("/personal/totals")) {
            long userId = parseLong(uri.getQueryParameter("user_id"));
            String subSportKey = uri.getQueryParameter("sub_sport");
            showPersonalTotalsFragment(userId, subSportKey);
        } else if (event.equalsIgnoreCase("/leaderboards")) {
            long userId = parseLong(uri.getQueryParameter("user_id"));
            String subSportKey = uri.getQueryParameter("sub_sport");
            showLeaderboardFragment(userId, subSportKey, false);
        } else if (event.equalsIgnoreCase("/contact/support")) {
            ARNav.startContactSupportActivity(this);
        } else if (event.equalsIgnoreCase("/sync")) {
            showNewSessionFragment(false);
        }
    }

    private long parseLong(String svalue) {
        // Returns 0 when Long.parseLong throws, which covers null, empty and non-numeric input:
        // "42" gives 42, while "4x" and null give 0.
        long longValue = 0;
        try {
            longValue = Long.parseLong(svalue);
        } catch (NumberFormatException ex) {
            // ignore
        }
        return longValue;
    }


    /**
     * Get the visible base fragment or null.
     */
    public BaseFragmentInterface getVisibleBaseFragment() {
        // Scans the manager's list in order and keeps the last visible match, so when several
        // qualify the later one in the list wins.
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        BaseFragmentInterface topFragment = null;
        // Both the list and its entries are null-checked before use.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible() && fragment instanceof BaseFragmentInterface) {
                    topFragment = (BaseFragmentInterface) fragment;
                }
            }
        }
        return topFragment;
    }

    public void hideUploadStatusView() {
        // A no-op when the current layout has no upload panel.
        View view = this.findViewById(R.id.view_upload_progress);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * backgroundColor is a drawable or color resource id set with setBackgroundResource, and
     * textId is a string resource. allowClick takes precedence over allowRetry; with neither, the
     * listener is cleared so an action from an earlier call does not stay attached.
     */
    public void showUploadStatusView(int backgroundColor, int textId, double progress,
                                     boolean showClose, boolean allowClick, boolean allowRetry) {
        View view = this.findViewById(R.id.view_upload_progress);
        if (view != null) {
            view.setBackgroundResource(backgroundColor);
            view.setVisibility(View.VISIBLE);

            if (allowClick) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.info("MainActivity.showUploadStatusView completed upload and showing profile view");
                        // Tapping a completed upload opens the current user's profile as a pushed
                        // screen, then clears show_upload_panel so the default progress branch
                        // stops showing the panel again.
                        showProfileFragment(AppConfig.getApiInstance().currentUser().getUserId(), false);
                        // dismiss the view
                        AppConfig.getApiInstance().setBoolSettingsForKey("show_upload_panel", false);
                        hideUploadStatusView();
                    }
                });
            }
            else if (allowRetry) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.info("MainActivity.showUploadStatusView failed upload and retrying");

                        // Retry sends the upload command again and hides the panel until the next
                        // progress event shows it.
                        UploadService.sendUploadCommand(MainActivity.this);
                        hideUploadStatusView();
                    }
                });
            }
            else {
                view.setOnClickListener(null);
            }
            TextView text = (TextView)this.findViewById(R.id.txt_upload_status_title);
            if (text != null) {
                text.setText(this.getString(textId));
            }
            //  always have a progress of at least 3
            if (progress < 3) {
                // Example: progress 0 draws as 3, and 57.9 draws as 57 because the cast truncates.
                progress = 3;
            }
            ProgressBar progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setProgress((int)progress);
            }
            Button button = (Button)this.findViewById(R.id.btn_upload_status_close);

            // Close clears show_upload_panel and hides the panel like a tap, but without opening
            // the profile.
            if (showClose) {
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // dismiss the view
                            AppConfig.getApiInstance().setBoolSettingsForKey("show_upload_panel", false);
                            hideUploadStatusView();
                        }
                    });
                }
            }
            else {
                if (button != null) {
                    button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Occurs as a result of UploadService posting this event after running the pre-upload step of the
     * upload process. This event leads to the final step, creation of the visit.
     * @param event
     */
    public void onEventMainThread(final UploadFilePreparedEvent event) {
        // The progress dialog closes for either outcome. When the file is not prepared, a dialog
        // with a dismiss-only button explains why; when it is prepared, the add-comment activity
        // gets the data file.
        DialogHolder.hideProgressDialog();
        if (!event.isPrepared) {
            // A framework AlertDialog built on a themed context so it takes the AppCompat light
            // dialog look.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Base_Theme_AppCompat_Light_Dialog));
            builder.setCancelable(true);
            builder.setTitle(R.string.main_dialog_short_recording_title);
            builder.setMessage(R.string.main_dialog_short_recording_message);
            builder.setPositiveButton(R.string.main_dialog_short_recording_button, new android.app.AlertDialog.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
        else {
            ARNav.startAddVisitCommentActivity(this, event.dataFile);
        }
    }
    public void onEventMainThread(final UploadProgressEvent event) {
        // Statuses 128 and 2 show the processing or uploading subtitle. 4 and 8 show the completed
        // panel, and 32, 256 and 64 show failure panels with retry. 16 hides the panel and opens a
        // dialog, and anything else goes to default.
        switch (event.getStatus())
        {
            case 128: {
                updateActionBarInfo(getString(R.string.main_upload_status_processing), true, event.getProgress());
                break;
            }
            case 2: {
                updateActionBarInfo(getString(R.string.main_upload_status_uploading), true, event.getProgress());
                break;
            }
            case 4:
            case 8: {
                updateActionBarInfo("", false, 0);
                // The stored flag lets later events that fall to the default branch keep redrawing
                // the completed panel until the user taps or closes it.
                AppConfig.getApiInstance().setBoolSettingsForKey("show_upload_panel", true);
                showUploadStatusView(R.color.main_upload_status_complete_color, R.string.main_upload_status_complete_visit, event.getProgress(), true, true, false);
                break;
            }
            case 32: {
                updateActionBarInfo("", false, 0);
                // Failure panels pass progress 0 (drawn as 3), no close button and a retry tap,
                // each with its own message resource.
                showUploadStatusView(R.color.main_upload_status_failed_color, R.string.main_upload_status_failed, 0, false, false, true);
                break;
            }
            case 256: {
                updateActionBarInfo("", false, 0);
                showUploadStatusView(R.color.main_upload_status_failed_color, R.string.main_upload_status_failed_no_inet, 0, false, false, true);
                break;
            }
            case 64: {
                updateActionBarInfo("", false, 0);
                showUploadStatusView(R.color.main_upload_status_failed_color, R.string.main_upload_status_failed_videos_need_wifi, 0, false, false, true);
                break;
            }
            case 16: {
                updateActionBarInfo("", false, 0);
                hideUploadStatusView();

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Base_Theme_AppCompat_Light_Dialog));
                builder.setCancelable(true);
                builder.setTitle(R.string.main_dialog_no_visits_title);
                builder.setMessage(R.string.main_dialog_no_visits_message);
                builder.setPositiveButton(R.string.main_dialog_no_visits_button, new android.app.AlertDialog.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                break;
            }
           default: {
               // keep showing the completed upload panel until the user dismisses it
               Boolean showUploadPanel = AppConfig.getApiInstance().getSettingBoolForKey("show_upload_panel");
               // When the flag is set, the completed panel is redrawn with this event's progress;
               // otherwise the subtitle and panel are cleared.
               if (showUploadPanel) {
                   showUploadStatusView(R.color.main_upload_status_complete_color, R.string.main_upload_status_complete_visit, event.getProgress(), true, true, false);
               } else {
                   updateActionBarInfo("", false, 0);
                   hideUploadStatusView();
               }
               break;
            }
        }
    }

    public void onEventMainThread(final UpdateUserEvent event) {
        User user = mApi.currentUser();
        // The header is refreshed only when the event concerns the signed-in user; updates about
        // other users are ignored.
        if (user.getUserId() == event.getUserId()) {
            mDrawerHeader.update(user);
        }
    }

    public void onEventMainThread(final NavigationEvent event) {
        // A sticky event is routed once. Navigation events go through the same URI routing as
        // fragment interactions.
        EventBus.getDefault().removeStickyEvent(event);
        // A URI without the "trace" scheme is dropped by onFragmentInteraction, after the sticky
        // copy has already been removed.
        onFragmentInteraction((Fragment)null, event.getUri());
    }

    public void onEventMainThread(final FragmentOpenEvent event) {
        // Lets other components push a fragment through the bus; the url name follows
        // showFragment's rule, where an empty name clears the stack and any other name becomes the
        // entry.
        showFragment(event.getFragment(), event.getUrlName());
    }


    private void setupAccessTokenTracking() {
        // The tracker forwards each new non-null token that has both a user id and a token string
        // to the server; a null token, as on logout, is not sent.
        accessTokenTrackers = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    String facebookId = currentAccessToken.getUserId();
                    String facebookToken = currentAccessToken.getToken();
                    if (facebookId != null && facebookToken != null) {
                        updateFacebookTokenOnServer(facebookId, facebookToken);
                    }
                }
            }
        };
        // Asks the Facebook SDK to refresh the current token in the background; a resulting token
        // change reaches the tracker above.
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    private NetworkInteractor getNetworkInteractor() {
        // Created once and reused; the listener ignores the completion result, so a failed post
        // goes unreported here.
        if (networkInteractor == null) {
            networkInteractor = mApi.createNetworkInteractor(new NetworkInteractorListener() {
                @Override
                public void onNetworkRequestCompleted(boolean success, String path, String method) {

                }
            });
        }
        return networkInteractor;
    }

    /**
     * Posts the id and token to "users/self/credentials/facebook", then stores the token locally
     * through the main handler, so the write happens on the main thread and does not wait for the
     * request's outcome.
     */
    public void updateFacebookTokenOnServer(String facebookId, final String facebookToken) {
        NetworkInteractor networkInteractor = getNetworkInteractor();
        HashMap<String, String> params = new HashMap<>();
        params.put("facebook_id", facebookId);
        params.put("facebook_token", facebookToken);
        networkInteractor.makePostRequest("users/self/credentials/facebook", params);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppConfig.getApiInstance().setStringSettingForKey("facebook_token",facebookToken);
            }
        });

    }
}
