package com.dorrevex.android.modules.tutorial;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.core.sync.sdk.BluetoothPairingManager;
import com.sytevel.core.sync.sdk.BluetoothPairingManagerDelegate;
import com.sytevel.core.sync.sdk.TRCDevice;
import com.sytevel.core.sync.sdk.TRCManager;
import com.sytevel.core.sync.sdk.TRCManagerDelegate;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Drives a fixed list of pages shown one at a time in content_frame. It also listens to the trace
 * and pairing managers so the connect page can react to connect, disconnect and pairing events.
 */
public class TutorialActivity extends FragmentActivity implements Tutorial, TRCManagerDelegate, BluetoothPairingManagerDelegate {

	public static final int TUTORIAL_LED_DURATION = 5;

	private ArrayList<TutorialPage> pages = new ArrayList<TutorialPage>();
	private TutorialPage currentPage;

	// retry variables
	// if the user fails three times, then move to support
	private int traceConnectionAttempts = 0;
	// used to flip between the connection failed and not found states (because
	// the disconnect callback gets fired a bunch of times)
	private int traceFailedConnections = 0;

	/**
	 * This is the lowest index back navigation may reach. It is raised after login success and
	 * after the connect step, so the user cannot step back past those pages.
	 */
	private int minTutorialPageIndex = 0;

	private boolean visitedAccountPage = false;

	// trace manager
	private TRCManager traceManager;

	// state
	private boolean traceConnected = false;
	private boolean edrEnabled = false;

	private boolean pairing = false;
	private boolean paired = false;

	/**
	 * Stays empty until the trace reports EDR enabled. A non-empty value arms pairing on the next
	 * disconnect and stops later updates from replacing it.
	 */
	private String edrAddress = "";

	private BluetoothPairingManager pairingManager;

	// property updates received without an EDR answer
	private int updatePropertyCount = 0;

	//
	// Lifecycle
	//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		// setup tutorial pages
		pages.add(new TutorialWelcome());

		// Order matters: completing a page moves to index+1. The slot after the connect page
		// (index 3, TutorialSuccess) gets overwritten by the success, fail or support page.
		pages.add(new TutorialTurnOnTrace());
		pages.add(new TutorialConnectToTrace());
		pages.add(new TutorialSuccess());

		pages.add(new TutorialSolidYellow());

		pages.add(new TutorialGPS());
		pages.add(new TutorialCollecting());
		pages.add(new TutorialStopCollecting());
		pages.add(new TutorialStats());

		pages.add(new TutorialCharging());
		pages.add(new TutorialGreen());

		pages.add(new TutorialBeforeMount());
		pages.add(new TutorialBeforeMountSkis());
		pages.add(new TutorialMount());
		pages.add(new TutorialInserting());
		pages.add(new TutorialSimple());

		pages.add(new TutorialAccountHaveAccount());
		pages.add(new TutorialCreated());
		pages.add(new TutorialSport());

		// setup the trace
		traceManager = TRCManager.getInstance(this, "", "", "");
		traceManager.onCreate();
		// setup pairing manager
		pairingManager = BluetoothPairingManager.getInstance(this);

		// configure pages
		for (TutorialPage page : pages) {
			page.setTutorial(this);
			// Exact class match, so a subclass of TutorialConnectToTrace would not be given the
			// manager.
			if (page.getClass().equals(TutorialConnectToTrace.class)) {
				((TutorialConnectToTrace) page).traceManager = traceManager;
			}
		}

		// select welcome screen as default
		TutorialWelcome defaultPage = (TutorialWelcome) pages.get(0);
		currentPage = defaultPage;

		// tracking
		String tutorialPageName = currentPage.getClass().getCanonicalName();
		String packageName = currentPage.getClass().getPackage().getName();
		// "x.tutorial.TutorialWelcome" minus the package is ".TutorialWelcome", then "Welcome",
		// then "WELCOME", giving "TUTORIAL_PAGE_WELCOME". Locale.US keeps the upper-casing the
		// same on every device locale.
		tutorialPageName = tutorialPageName.replace(packageName, "").replace(".Tutorial", "").toUpperCase(Locale.US);
		ARAnalytics.track(this, "TUTORIAL_PAGE_" + tutorialPageName);

		// launch base fragment
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, pages.get(0), "fragment").setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The pairing delegate is dropped in onPause, but the trace delegate only in onDestroy, so
		// trace callbacks still arrive while paused.
		traceManager.addDelegate(this);
		traceManager.onResume();
		pairingManager.addDelegate(this);
	}

	@Override
	public void onPause() {
		pairingManager.removeDelegate(this);
		// A finishing tutorial releases the manager before the next screen builds its own, with
		// its own directories.
		if (isFinishing()) {
			traceManager.onDestroy();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// unregister from trace manager
		if (traceManager != null) {
			traceManager.removeDelegate(this);
			pairingManager.removeDelegate(this);
		}
		pairingManager.dispose();
		super.onDestroy();
	}

	//
	// Menu
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trace_choose_sport, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	//
	// Trace manager callbacks
	//

	@Override
	public void traceManagerTraceServiceReady(TRCManager traceManager) {

	}

	@Override
	public void traceManagerDidConnectToTrace(TRCManager manager, TRCDevice trace) {
		// Only the first connect after a disconnect tracks the event and asks for EDR. Clearing
		// the address lets a fresh one be captured.
		if (!traceConnected) {
			ARAnalytics.track(this, "EVENT_TUTORIAL_TRACE_CONNECTED");
			traceConnected = true;
			pairing = false;
			edrAddress = "";

			traceManager.enabledEdr();
			traceManager.updateEdr();
		}
	}

	@Override
	public void traceManagerDidDisconnectFromTrace(TRCManager traceManager, TRCDevice trace) {
		if (traceConnected) {
			traceConnected = false;

			// start pairing over EDR if the trace reported an address
			if (!edrAddress.equalsIgnoreCase("")) {
				// Pairing starts once per disconnect, and only with EDR on and an address known.
				// Returning skips the failed/not-found flip below.
				if (edrEnabled && !pairing) {
					pairing = true;
					pairingManager.pairDevice(edrAddress);
					return;
				}
			}
		}

		// Touches page views, so it must run on the UI thread.
		this.runOnUiThread(new Runnable() {

			public void run() {
				// if the user is currently on trace connect (in a failed state), then flip back to not found
				if (currentPage.getClass().equals(TutorialConnectToTrace.class)) {
					traceFailedConnections++;
					TutorialConnectToTrace c2t = (TutorialConnectToTrace) currentPage;
					// Disconnects alternate the connect page's state: counts 1 and 2 show
					// connection failed, 3 shows not found and resets, then 1 again.
					if (traceFailedConnections < 3) {
						c2t.traceConnectionFailed();
					}
					else {
						c2t.traceNotFound();
						traceFailedConnections = 0;
					}
				}
			}
		});		
	}

	@Override
	public void traceManagerDidUpdateProperty(TRCManager manager, TRCDevice trace, String property) {
		if (!isFinishing()) {
			// Only the first edrEnabled update with EDR on records the address. Once it is set,
			// every later update falls into the retry count below.
			if (edrAddress.length() == 0 && property.equalsIgnoreCase("edrEnabled") && trace.getEdrEnabled()) {
				edrEnabled = true;
				edrAddress = trace.getEdrAddress();

				if (!pairing && !paired) {
					traceManager.stopSearchingForDevice();
				}
			}
			else {
				updatePropertyCount++;
				// The count must exceed 5, so every sixth unanswered update re-requests EDR, and
				// only while neither pairing nor paired.
				if (updatePropertyCount > 5 && !pairing && !paired) {
					updatePropertyCount = 0;
					Log.info("No enableEdr answer, force updateEdr...");
					traceManager.updateEdr();
					
				}
			}
		}
	}

	@Override
	public void traceManagerStartedSync(TRCManager traceManager) {

	}

	@Override
	public void traceManagerSyncingSession(TRCManager traceManager, Integer numberSessionsSynced, Integer totalSessions, double currentSessionProgress) {

	}

	@Override
	public void traceManagerDidSyncFile(TRCManager traceManager, String file) {

	}

	@Override
	public void traceManagerCompletedSync(TRCManager traceManager, Integer numberSessionsTransferred) {

	}

	@Override
	public void traceManagerSyncFailed(TRCManager traceManager) {

	}

	@Override
	public void traceManagerFirmwareUpdated(TRCManager traceManager, boolean success) {

	}

	@Override
	public void traceManagerStartedAGPS(TRCManager traceManager) {

	}

	@Override
	public void traceManagerAGPSComplete(TRCManager traceManager, boolean success) {

	}

	@Override
	public void onBluetoothEnabled() {
		ARAnalytics.track(this, "EVENT_TUTORIAL_BLUETOOTH_ENABLED");
		runOnUiThread(new Runnable() {

			public void run() {
				if (currentPage.getClass().equals(TutorialConnectToTrace.class)) {
					((TutorialConnectToTrace) currentPage).actionButton.setVisibility(View.VISIBLE);
				}

			}
		});		
	}

	@Override
	public void onDevicePaired(BluetoothDevice device) {
		pairing = false;
		paired = true;
		AppConfig.getApiInstance().setBoolSettingsForKey(Api.SETTING_HAS_PAIRED_TRACE_KEY, true);
		AppConfig.getApiInstance().setBoolSettingsForKey(Api.SETTING_USE_TRACE_FOR_NEW_SESSION, true);

		Log.info("onDevicePaired");

		// Set before connect() so the resulting connect callback skips the analytics and EDR
		// setup.
		traceConnected = true;

		// trace is now connected
		if (currentPage.getClass().equals(TutorialConnectToTrace.class)) {
			TutorialConnectToTrace page = (TutorialConnectToTrace) currentPage;
			page.traceConnected();
		}

		// try to connect
		traceManager.connect();
	}

	@Override
	public void onDevicePairFailed(BluetoothDevice device) {
		pairing = false;
		paired = false;

		Log.info("onDevicePairFailed");

		// A pairing failure takes the same path as a failed connect page.
		tutorialPageFailed(currentPage, null);
	}

	//
	// Tutorial Handling
	//

	@Override
	public void tutorialPageStarted(TutorialPage page) {
	}

	@Override
	public void tutorialPageFailed(TutorialPage page, Bundle data) {
		// Only the connect page has failure handling; failures from other pages are ignored.
		if (page.getClass().equals(TutorialConnectToTrace.class)) {
			int currentIndex = pages.indexOf(page);
			int newIndex = currentIndex + 1;
			// handle trace connection attempt
			traceConnectionAttempts++;
			// stop searching for the trace
			traceManager.stopSearchingForDevice();
			// The first two failures show a fail page. The third shows support and resets both
			// counters.
			if (traceConnectionAttempts < 3) {
				// show a failure screen
				TutorialFail failPage = new TutorialFail();
				failPage.setTutorial(this);
				// replace the page created for our success
				pages.set(newIndex, failPage);
				transitionPage(page, failPage);
			} else {
				// reset state
				traceConnectionAttempts = 0;
				traceFailedConnections = 0;
				// show the support page
				TutorialSupport supportPage = new TutorialSupport();
				supportPage.setTutorial(this);
				// replace the page for our support
				pages.set(newIndex, supportPage);
				transitionPage(page, supportPage);
			}
		}
	}

	@Override
	public void tutorialPageCompleted(TutorialPage page, Bundle data) {
		// indexOf returns -1 for a page not in the list, which makes newIndex 0.
		int currentIndex = pages.indexOf(page);
		int newIndex = currentIndex + 1;

		if (data != null && data.containsKey("go_back")) {
			// pop one step back
			newIndex = currentIndex - 1;
		}

		if (data != null && data.containsKey("account_login")) {
			// first add the Login fragment
			TutorialAccountLogin accountLoginPage = new TutorialAccountLogin();
			accountLoginPage.setTutorial(this);
			// Inserts before the following page, unless that slot already holds a login or signup
			// page. In that case it is replaced, so switching choices does not stack pages.
			if (!pages.get(newIndex).getClass().equals(TutorialAccountLogin.class) && !pages.get(newIndex).getClass().equals(TutorialAccountSignup.class)) {
				pages.add(newIndex, accountLoginPage);
			}
			else {
				pages.set(newIndex, accountLoginPage);
			}
		}

		if (data != null && data.containsKey("account_signup")) {
			// first add the Sign up fragment
			TutorialAccountSignup accountSignupPage = new TutorialAccountSignup();
			accountSignupPage.setTutorial(this);
			if (!pages.get(newIndex).getClass().equals(TutorialAccountLogin.class) && !pages.get(newIndex).getClass().equals(TutorialAccountSignup.class)) {
				pages.add(newIndex, accountSignupPage);
			}
			else {
				pages.set(newIndex, accountSignupPage);
			}
		}

		if (data != null && data.containsKey("login_success")) {
			// skip a page and disallow going back past it
			newIndex = newIndex + 1;
			minTutorialPageIndex = newIndex;
		}

		// if the step is about to complete, check that Bluetooth is enabled
		if (page.getClass().equals(TutorialTurnOnTrace.class) && !pairingManager.isBluetoothEnabled()) {
			pairingManager.checkThatBluetoothIsOn(this);
		}
		else {
			// A hack here, we overwrite the success page and make sure that no
			// back options are allowed
			if (page.getClass().equals(TutorialConnectToTrace.class)) {
				// reset state
				traceConnectionAttempts = 0;
				traceFailedConnections = 0;
				// add a page at the index of where success will be
				TutorialSuccess successPage = new TutorialSuccess();
				successPage.setTutorial(this);
				// replace the page created for our success
				pages.set(newIndex, successPage);
				transitionPage(page, successPage);
				// cannot backup past the success page
				minTutorialPageIndex = newIndex;
			}

			// Past the last page the tutorial ends and the main screen starts.
			if (newIndex < pages.size()) {
				// increment to the next page
				TutorialPage nextPage = pages.get(newIndex);
				transitionPage(page, nextPage);
			}
			else {
				// no more pages, move on to the home screen
				completeTutorial();
			}
		}
	}

	/**
	 * Swaps the shown fragment, tracks it and updates currentPage; the pages list is left
	 * unchanged.
	 */
	public void transitionPage(TutorialPage currentPage, TutorialPage nextPage) {

		// are we about to force this person to have an account, no cheating
		if (nextPage.getClass().equals(TutorialAccountHaveAccount.class)) {
			visitedAccountPage = true;
		}

		// tracking
		String tutorialPageName = nextPage.getClass().getCanonicalName();
		String packageName = nextPage.getClass().getPackage().getName();
		tutorialPageName = tutorialPageName.replace(packageName, "").replace(".Tutorial", "").toUpperCase(Locale.US);
		ARAnalytics.track(this, "TUTORIAL_PAGE_" + tutorialPageName);

		// transition to the new page
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, nextPage, "fragment").setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).commit();

		this.currentPage = nextPage;
	}

	public void completeTutorial() {
		// analytics
		ARAnalytics.track(this, "EVENT_TUTORIAL_COMPLETED");
		// load the main view
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finished so back from the main screen does not return to the tutorial.
		this.finish();
	}

	//
	// Android Handling
	//

	@Override
	public void onBackPressed() {
		int currentIndex = pages.indexOf(currentPage);
		int newIndex = currentIndex - 1;
		// At the floor back is swallowed, so this activity is never left by back.
		if (newIndex >= minTutorialPageIndex && newIndex < pages.size()) {
			TutorialPage lastPage = currentPage;
			// decrement back a page
			transitionPage(currentPage, pages.get(newIndex));
			// Login and signup pages are removed when left backwards, so the next account choice
			// inserts one again at the right index.
			if (lastPage.getClass().equals(TutorialAccountLogin.class) || lastPage.getClass().equals(TutorialAccountSignup.class)) {
				// remove the page so you can re-add it at a specific point
				pages.remove(lastPage);
			}
		}
	}

}
