/*
 * Drives the session-recording dashboard. It shows either a start screen or a live status screen
 * with elapsed time, altitude, max speed, GPS accuracy bars and stats, and controls recording by
 * sending command intents to LocationService. State comes back through greenrobot EventBus
 * onEventMainThread handlers and is stored in the Api settings store. onCreateView restores that
 * stored state before the first updateUI, and onResume registers for events and then asks the
 * service for its logging status. onPause cancels the refresh timer, saves state and unregisters.
 * While recording runs unpaused, a one-second Timer refreshes the status screen on the UI thread.
 */
package com.dorrevex.android.modules.phonerecord;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.android.common.ARNav;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.BaseFragment;
import com.dorrevex.android.common.models.LocationSampleEvent;
import com.dorrevex.android.common.service.LocationService;
import com.dorrevex.android.common.service.UploadService;
import com.dorrevex.android.core.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionListener;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.core.wear.ByteConverter;
import com.sytevel.models.LocationLoggingStateEvent;
import com.sytevel.models.TrToolStatsEvent;
import com.sytevel.models.wear.TrToolStatCollection;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.Log;
import com.sytevel.util.DialogHolder;
import com.sytevel.util.FileRecovery;
import com.sytevel.views.SquareButton;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The single onClick below handles the start, pause, resume, send and speed views that
 * onCreateView registers with this instance. Other views use their own anonymous listeners.
 */
public class ControlsFragment extends BaseFragment implements ARlocationUpdateHandler, View.OnClickListener {

    public static final String TAG = "ControlsActivity";

    /**
     * startRecording hands off to this parent when it is set. When it is null, recording does not
     * start and a toast is shown instead.
     */
    public ControlsFragmentParent controlsParentActivity;

    //Formats
    public static DecimalFormat d1Format = new DecimalFormat("###.#", new DecimalFormatSymbols(Locale.ENGLISH));

    //Variables for UI
    private TextView speedText;
    /**
     * The altitude and speed value/unit pairs are both written by updateStatusView and by
     * quickUpdateStatusView through TraceUnitConverter.
     */
    private TextView altitudeText;
    private TextView altitudeUnitText;
    private TextView speedUnitText;
    private TextView timeText;
    /**
     * Uses the warn_power_save_layout view. Its visibility follows needGPSLostWarning each time
     * showPowerSaving runs.
     */
    private View warnGPSLostLayout;
    private View powerSavingLayout;
    /**
     * The start screen and the status screen are toggled as a pair, so exactly one is visible
     * after updateUI.
     */
    private RelativeLayout startView;
    private View statusView;
    private View contentView;
    private LinearLayout pauseLayout;
    private LinearLayout resumeLayout;
    private TabHost tabHost;
    /**
     * Holds the stats shown by the StatViewEntry fields, and null means no stats. It is restored
     * from settings, replaced by state and stats events, and set to null by startRecording and
     * sendPressed.
     */
    private TrToolStatCollection statCollection;

    /**
     * Non-null only while a periodic refresh is scheduled. startLoggingUpdates cancels any
     * existing timer first, so at most one runs at a time.
     */
    private Timer uiUpdateTimer;
    public Boolean uploading = false;

    /**
     * Session start time in epoch milliseconds, with 0 after a stop. quickUpdateStatusView derives
     * the elapsed seconds from it.
     */
    public long startTime = 0;
    /**
     * Maximum speed reported by the service. speedPressed zeroes it here and asks the service to
     * reset it too.
     */
    public double maxSpeed = 0;
    public double altitude = 0;

    /**
     * True while a session exists, paused or not; a state event sets it to loggingGPS OR paused.
     * updateUI picks the status screen when it is true and the start screen otherwise.
     */
    public boolean isLogging = false;
    /**
     * Set true in onCreateView and onResume, and false in onPause.
     */
    public boolean isRunning = false;
    public boolean isPaused = false;

    /**
     * Cleared when the power-saving dialog's "got it" is pressed. After that, updateStatusView
     * passes INVISIBLE instead of VISIBLE for the unpaused case.
     */
    private boolean needPowerSavingMessage = true;
    /**
     * Copied from each LocationLoggingStateEvent and cleared when the warning is dismissed.
     * showPowerSaving reads it to show or hide the warning.
     */
    private boolean needGPSLostWarning = false;


    //GPS accuracy
    public Integer accuracyLevel = 0;
    /**
     * Counts consecutive samples whose bucketed level is above accuracyLevel. It is reset to 0
     * whenever the level changes or a sample is not better.
     */
    public Integer accuracyCount = 0;
    /**
     * Raw accuracy value of the latest location sample, kept next to the bucketed accuracyLevel.
     */
    public double accuracy = 0;

    //Caching
    private Activity cachedActivity;

    /**
     * Filled in onCreateView. It is still empty if no view has been created, which is what the
     * stats handler checks before refreshing.
     */
    private List<StatViewEntry> statViewEntries = new ArrayList<>();


    /**
     * The context argument is not used, and a plain new instance is returned.
     */
    public static ControlsFragment newInstance(Context context) {
        return new ControlsFragment();
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return "New Session";
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Replaces the shared static formatter with one that always prints exactly one fraction
        // digit using English symbols, for example 3 becomes "3.0" and 12.345 becomes "12.3".
        // Because the field is static, every instance sees this formatter.
        d1Format = new DecimalFormat();
        d1Format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
        d1Format.setMinimumFractionDigits(1);
        d1Format.setMaximumFractionDigits(1);
        d1Format.setParseIntegerOnly(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// contentView is needed later by updateGpsStatusViews and updateGpsAccuracyViews. Both
		// look up views through it and return early while it is null.
		contentView = inflater.inflate(R.layout.activity_dashboard, container, false);

		isRunning = true;

		startView = (RelativeLayout) contentView.findViewById(R.id.start_view);
		statusView = contentView.findViewById(R.id.status_view);
		SquareButton btnStart = (SquareButton) contentView.findViewById(R.id.start_button);
		speedText = (TextView) contentView.findViewById(R.id.speed_textview);
		altitudeText = (TextView) contentView.findViewById(R.id.altitude_textview);
		timeText = (TextView) contentView.findViewById(R.id.elapsed_time_textview);
		ImageButton btnPause = (ImageButton) contentView.findViewById(R.id.pause_button);
		Button btnResume = (Button) contentView.findViewById(R.id.resume_button);
		Button btnSend = (Button) contentView.findViewById(R.id.send_button);
		pauseLayout = (LinearLayout) contentView.findViewById(R.id.pause_layout);
		resumeLayout = (LinearLayout) contentView.findViewById(R.id.resume_layout);

		altitudeUnitText = (TextView) contentView.findViewById(R.id.alt_metrics_textview);
		speedUnitText = (TextView) contentView.findViewById(R.id.speed_metrics_textview);

		//Trace learn more button
		Button btnLearnMore = (Button) contentView.findViewById(R.id.btn_learn_more_trace);
        // Opens a fixed web address in whatever app handles ACTION_VIEW.
        btnLearnMore.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.learnmore.example"));
                startActivity(myIntent);
            }
        });

		Button btnPairTrace = (Button) contentView.findViewById(R.id.btn_pair_trace);
		// Before launching pairing on API 23 and above, fine location must be granted. If it is
		// not, a Dexter request is made and the method returns. On grant, the listener calls this
		// same onClick with the saved view, so the launch runs then. On denial only a log line is
		// written.
		btnPairTrace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				//WARNING::TRACE DATA RECORDING CODE
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int result = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

					if (result != PackageManager.PERMISSION_GRANTED) {
						PermissionListener permissionListener = new PermissionListener() {
							@Override
							public void onPermissionGranted(String s) {
								Log.debug("CtrlFrag: " + "permissions granted");
								onClick(view);
							}

							@Override
							public void onPermissionDenied(String s) {
								Log.debug("CtrlFrag: " + "permissions denied");
							}

							@Override
							public void onPermissionRationaleShouldBeShown(String s, PermissionToken permissionToken) {
								permissionToken.continuePermissionRequest();
							}
						};
						Dexter.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionListener);
						return;
					}
				}

				// Pairing needs API 18. The action name is built from the app_intent_prefix string
				// resource, and the result with request code 9014 goes to the hosting activity
				// because it starts the activity.
				if (Build.VERSION.SDK_INT >= 18) {
					String intentPrefix = getString(R.string.app_intent_prefix);
					Intent intent = new Intent(intentPrefix + ".SportTutorial.action.launch");
					getActivity().startActivityForResult(intent, 9014);
				} else {
					Toast.makeText(getContext(), "Required Android 4.3 or higher!", Toast.LENGTH_LONG).show();
				}
			}
		});

		tabHost = (TabHost) contentView.findViewById(R.id.tabHost);
		// setup() must be called before addTab when the TabHost is found through findViewById
		// rather than hosted by a TabActivity.
		tabHost.setup();

		TabHost.TabSpec tab0 = tabHost.newTabSpec("Trace").setContent(R.id.trace_tab).setIndicator(createTabView(getString(R.string.controls_trace_tab)));
		tabHost.addTab(tab0);

		TabHost.TabSpec tab1 = tabHost.newTabSpec("Phone").setContent(R.id.phone_tab).setIndicator(createTabView(getString(R.string.controls_phone_tab)));
		tabHost.addTab(tab1);
		// Index 0 is the "Trace" tab and index 1 is the "Phone" tab.
		tabHost.setCurrentTab(1);	//TabView with index 1 should be the default tab

		// BLE support is only queried on API 18 and above. On older devices it stays false.
		boolean isBleSupport = false;
		boolean isBleRecording = getResources().getBoolean(R.bool.app_data_recording_enabled);
		if (Build.VERSION.SDK_INT >= 18) {
			isBleSupport = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}

		// When data recording is disabled, tab 0 is forced and the tab bar is hidden. When
		// recording is enabled but BLE is missing, the bar is hidden but the phone tab chosen
		// above stays current.
		if (! isBleRecording) {
			tabHost.setCurrentTab(0);
			tabHost.getTabWidget().setVisibility(View.GONE);
		} else {
			//recording is enabled but the device does not support BLE
			if (! isBleSupport) {
				tabHost.getTabWidget().setVisibility(View.GONE);
			}
		}

		// These five views all route to this fragment's onClick, which dispatches on view id.
		btnStart.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnResume.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		speedText.setOnClickListener(this);


		//Setup stat fields
		statViewEntries.add(new StatViewEntry(contentView, "distance", "distance", R.id.distance_textview, R.id.distance_metrics_textview));
		statViewEntries.add(new StatViewEntry(contentView, "calories", "integer", R.id.calories_textview, R.id.vertical_metrics_textview));
		statViewEntries.add(new StatViewEntry(contentView, "runs", "integer", R.id.runs_textview, R.id.runs_metrics_textview));
		statViewEntries.add(new StatViewEntry(contentView, "susSpeed", "speed", R.id.susspeed_textview, R.id.susspeed_metrics_textview));
		// A metric id of 0 makes StatViewEntry keep no unit view, so slope time is shown without a
		// unit label.
		statViewEntries.add(new StatViewEntry(contentView, "slopeTime", "time", R.id.slope_time_textview, 0));
		statViewEntries.add(new StatViewEntry(contentView, "vertical", "vertical", R.id.vertical_textview, R.id.vertical_metrics_textview));

		//add on click listener for all trace get info fields
		int[] traceLayoutElems = {
				R.id.trace1_value_layout, R.id.trace2_value_layout, R.id.trace3_value_layout,
				R.id.trace21_value_layout, R.id.trace22_value_layout, R.id.trace23_value_layout
		};

		// Each of the listed layouts opens the same web page. An id missing from the inflated
		// layout is skipped by the null check.
		for (int elem : traceLayoutElems) {
			View traceElem = contentView.findViewById(elem);
			if (traceElem != null) {
				traceElem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ARNav.openGetTraceWebPage(getContext());
					}
				});
			}
		}

		// The layout and its help button both open the same power-saving dialog.
		powerSavingLayout = contentView.findViewById(R.id.controls_power_save_layout);
		powerSavingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openPowerSavingHelpDialog();
			}
		});
		Button powerHelpButton = (Button) powerSavingLayout.findViewById(R.id.power_save_but);
		powerHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openPowerSavingHelpDialog();
			}
		});

		warnGPSLostLayout = contentView.findViewById(R.id.warn_power_save_layout);
		TextView warnOk = (TextView) contentView.findViewById(R.id.warn_got_it);
		warnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the warning, clears the flag and sends CMD_RESET_WARNING. The warning
				// reappears only when a later LocationLoggingStateEvent sets needGPSLostWarning
				// again and showPowerSaving runs.
				warnGPSLostLayout.setVisibility(View.GONE);
				needGPSLostWarning = false;
				LocationService.sendCommand(getContext(), LocationService.CMD_RESET_WARNING);
			}
		});

		// Restoring first lets updateUI choose the screen from the persisted isLogging and
		// isPaused rather than from field defaults.
		restoreStateFromSettings();
		updateUI();

		return contentView;
	}

    private View createTabView(String text) {
        // Inflated without a parent so it can be handed to setIndicator as a free-standing view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.session_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);

        return view;
    }

    //***************Public************************

    public void onResume() {

        isRunning = true;
        super.onResume();

        // Records that the new-session page was viewed.
        ARAnalytics.track(getParentActivity(), "PAGE_NEW_SESSION");

        //Getting started view handling
        try {
            // When the stored flag reads true, the start screen is hidden and state is restored
            // and redrawn. Otherwise a settings flag is written. Any exception from the settings
            // store is swallowed, so registration and the status request below still run.
            boolean showGettingStarted = AppConfig.getApiInstance().getSettingBoolForKey("shown_getting_started_view");
            if (! showGettingStarted) {
                AppConfig.getApiInstance().setBoolSettingsForKey("show_getting_started_view", true);
            } else {
                startView.setVisibility(View.GONE);
                restoreStateFromSettings();
                updateUI();
            }
        } catch (Exception e) {}

        // This registers the onEventMainThread handlers. It runs before the status request so
        // replies delivered as events can reach this fragment.
        EventBus.getDefault().register(this);

        // Asks LocationService for its current logging state.
        onLocationServiceReady();

        UploadService.sendGetUploadStatusCommand(getParentActivity());
    }

    /**
     * The timer is cancelled before saving so no tick refreshes the view after pause.
     * Unregistering mirrors the register call in onResume.
     */
    public void onPause() {

        if (uiUpdateTimer != null) {
            uiUpdateTimer.cancel();
            uiUpdateTimer = null;
        }

        saveStateToSettings();

        isRunning = false;
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Only defers to the superclass.
     */
    public void onDestroy() {
		super.onDestroy();
	}

    /**
     * Reads the four fields from fixed settings keys. statCollection is replaced only when the
     * stored string is non-empty and decodes without error, otherwise it keeps its current value.
     */
    public void restoreStateFromSettings() {
        Api api = AppConfig.getApiInstance();
        isPaused = api.getSettingBoolForKey("DashboardActivity_isPaused");
        isLogging = api.getSettingBoolForKey("DashboardActivity_isLogging");
        altitude = api.getSettingDoubleForKey("DashboardActivity_altitude");
        startTime = api.getSettingIntegerForKey("DashboardActivity_startTime");

        //restore stat collection
        String statData = api.getSettingStringForKey("DashboardActivity_statCol");
        if (! TextUtils.isEmpty(statData)) {
            try {
                statCollection = ByteConverter.fromBytes(statData.getBytes(), TrToolStatCollection.class);
            } catch (Exception e) {}
        }
    }

    /**
     * A null statCollection writes nothing, so the previously stored stats string stays.
     * startPressed clears it by storing an empty collection instead. Any exception is swallowed,
     * so a save can fail silently.
     */
    public void saveStateToSettings() {
        try {
            Api api = AppConfig.getApiInstance();
            api.setBoolSettingsForKey("DashboardActivity_isPaused", isPaused);
            api.setBoolSettingsForKey("DashboardActivity_isLogging", isLogging);
            api.setDoubleSettingForKey("DashboardActivity_altitude", altitude);
            api.setIntegerSettingForKey("DashboardActivity_startTime", startTime);

            //save stat collection
            if (statCollection != null) {
                api.setStringSettingForKey("DashboardActivity_statCol", ByteConverter.getString(statCollection, TrToolStatCollection.class));

            }

        } catch (Exception e) {}
    }

    /**
     * The single place that chooses between the status screen and the start screen.
     */
    public void updateUI() {
        if (isLogging) {
            updateStatusView();
        } else {
            updateMainView();
        }

    }

    /**
     * show is a View visibility constant. Below API 23 the power-saving layout always ends GONE,
     * whatever is passed. The GPS-lost warning ignores show and follows needGPSLostWarning.
     */
    public void showPowerSaving(int show) {

        //Hide by default
        powerSavingLayout.setVisibility(View.GONE);

        //Show only what is needed
        if (Build.VERSION.SDK_INT >= 23) {
            powerSavingLayout.setVisibility(show);
        }

        //show gps lost warning
        warnGPSLostLayout.setVisibility(needGPSLostWarning ? View.VISIBLE : View.GONE);
    }

    /**
     * Not cancelable, so only the buttons close it. "Got it" clears needPowerSavingMessage and
     * passes INVISIBLE, which keeps the layout's space. "More info" opens the help page.
     */
    private void openPowerSavingHelpDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.power_saving_title);
        builder.setMessage(R.string.power_saving_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                needPowerSavingMessage = false;
                showPowerSaving(View.INVISIBLE);
            }
        });
        builder.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openHelpLink();
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Any exception, such as no activity able to handle the link, is swallowed, so the tap simply
     * does nothing.
     */
    private void openHelpLink() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(getResources().getString(R.string.gpshelp_url)));
            startActivity(browserIntent);
        } catch (Exception e) {}
    }

    /**
     * Switches to the status screen and sets the pause/resume rows and status text for the paused
     * flag. The time and stats are then filled by quickUpdateStatusView.
     */
    public void updateStatusView() {
        startView.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);

        //from settings
        boolean imperial = AppConfig.getApiInstance().isImperial();


        TraceUnitConverter.setTextValue(altitudeText, altitudeUnitText, altitude, "altitude", imperial);
        TraceUnitConverter.setTextValue(speedText, speedUnitText, maxSpeed, "speed", imperial);


        if (isPaused) {
            pauseLayout.setVisibility(View.GONE);
            resumeLayout.setVisibility(View.VISIBLE);
            showPowerSaving(View.GONE);
            updateGpsStatusViews(R.string.controls_wait_for_stop);
        } else {
            pauseLayout.setVisibility(View.VISIBLE);
            resumeLayout.setVisibility(View.GONE);
            showPowerSaving(needPowerSavingMessage ? View.VISIBLE : View.INVISIBLE);
            updateGpsStatusViews(R.string.controls_wait_for_start);
        }

        quickUpdateStatusView();
    }

    public void quickUpdateStatusView() {

        // Elapsed seconds since startTime. For example, startTime 3,725,000 ms before now gives
        // 3725. With startTime 0 the result is the current epoch time in seconds, far above the
        // limit below.
        int elapsed = (int) ((System.currentTimeMillis() - startTime)/1000);

        //from settings
        boolean imperial = AppConfig.getApiInstance().isImperial();

        TraceUnitConverter.setTextValue(altitudeText, altitudeUnitText, altitude, "altitude", imperial);
        TraceUnitConverter.setTextValue(speedText, speedUnitText, maxSpeed, "speed", imperial);

        // 720000 seconds is 200 hours. Anything beyond that, including an unset startTime, shows a
        // placeholder instead of a clock.
        if (elapsed > 720000) {
            timeText.setText("--:--:--");
        } else {
            timeText.setText(TraceUnitConverter.formatValue(elapsed, "chrono", false, false));
        }

        //update stats
        boolean hasStats = statCollection != null && statCollection.success;
        for (StatViewEntry viewEntry : statViewEntries) {

            Double value = null;
            if (hasStats) {
                // A key absent from dataMap yields null, which takes the empty-value branch for
                // that field alone.
                value = statCollection.dataMap.get(viewEntry.key);
            }

            if (value != null) {
                viewEntry.valueView.setText(TraceUnitConverter.formatValue(value, viewEntry.format, imperial, false));
                if (viewEntry.metricView != null) {
                    viewEntry.metricView.setText(TraceUnitConverter.unitForFormatType(value, viewEntry.format, imperial));
                }
            } else {
                viewEntry.valueView.setText(R.string.controls_value_empty);
                if (viewEntry.metricView != null) {
                    viewEntry.metricView.setText("");
                }
            }
        }
    }

    public void updateMainView() {
        // Guards calls made before onCreateView has found the two screens.
        if (startView == null || statusView == null) return;

        startView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);

        updateGpsStatusViews(R.string.controls_wait_for_start);
    }

    /**
     * textId selects which one of the four status texts is visible. Only the logging-in-progress
     * case shows the real accuracyLevel, and the other three draw zero bars. An id outside these
     * four changes nothing.
     */
    public void updateGpsStatusViews(int textId) {

        if (contentView == null) return;

        TextView txtStatusLogging = (TextView) contentView.findViewById(R.id.status_textview_logging);
        TextView txtStatusWait = (TextView) contentView.findViewById(R.id.status_textview_waiting);
        TextView txtStatusStart = (TextView) contentView.findViewById(R.id.status_textview_start);
        TextView txtStatusStop = (TextView) contentView.findViewById(R.id.status_textview_stop);


        if (textId == R.string.controls_logging_in_progress) {
            txtStatusLogging.setVisibility(View.VISIBLE);
            txtStatusWait.setVisibility(View.GONE);
            txtStatusStart.setVisibility(View.GONE);
            txtStatusStop.setVisibility(View.GONE);

            txtStatusLogging.setText(R.string.controls_logging_in_progress);

            updateGpsAccuracyViews(accuracyLevel);

        } else if (textId == R.string.controls_wait_for_fix) {
            txtStatusLogging.setVisibility(View.GONE);
            txtStatusWait.setVisibility(View.VISIBLE);
            txtStatusStart.setVisibility(View.GONE);
            txtStatusStop.setVisibility(View.GONE);

            updateGpsAccuracyViews(0);

        } else if (textId == R.string.controls_wait_for_start) {
            txtStatusLogging.setVisibility(View.GONE);
            txtStatusWait.setVisibility(View.GONE);
            txtStatusStart.setVisibility(View.VISIBLE);
            txtStatusStop.setVisibility(View.GONE);

            updateGpsAccuracyViews(0);

        } else if (textId == R.string.controls_wait_for_stop) {
            txtStatusLogging.setVisibility(View.GONE);
            txtStatusWait.setVisibility(View.GONE);
            txtStatusStart.setVisibility(View.GONE);
            txtStatusStop.setVisibility(View.VISIBLE);

            updateGpsAccuracyViews(0);
        }

    }

    /**
     * Last drawable set on each of the five bars, starting as black. Each bar's image is replaced
     * only when its drawable changes.
     */
    Integer lastD1 = R.drawable.gps_bar_black;
    Integer lastD2 = R.drawable.gps_bar_black;
    Integer lastD3 = R.drawable.gps_bar_black;
    Integer lastD4 = R.drawable.gps_bar_black;
    Integer lastD5 = R.drawable.gps_bar_black;

    /**
     * Maps a level from 1 to 5 onto five bars, for example 3 gives bars 1 to 3 orange and bars 4
     * and 5 black. 0 or any out-of-range value gives all black. When a bar view or the activity is
     * missing it returns before the last-drawable fields are updated.
     */
    public void updateGpsAccuracyViews(int accuracyLevel) {

        ImageView imgLevel1 = (ImageView) contentView.findViewById(R.id.img_acc_level1);
        ImageView imgLevel2 = (ImageView) contentView.findViewById(R.id.img_acc_level2);
        ImageView imgLevel3 = (ImageView) contentView.findViewById(R.id.img_acc_level3);
        ImageView imgLevel4 = (ImageView) contentView.findViewById(R.id.img_acc_level4);
        ImageView imgLevel5 = (ImageView) contentView.findViewById(R.id.img_acc_level5);

        if (imgLevel1 == null || imgLevel2 == null || imgLevel3 == null || imgLevel4 == null || imgLevel5 == null) return;

        if (getParentActivity() == null) return;

        int d1 = R.drawable.gps_bar_black;
        int d2 = R.drawable.gps_bar_black;
        int d3 = R.drawable.gps_bar_black;
        int d4 = R.drawable.gps_bar_black;
        int d5 = R.drawable.gps_bar_black;


        switch (accuracyLevel) {
            case 1:
                //Only one red
                d1 = R.drawable.gps_bar_red;
                break;

            case 2:

                // Two red
                d1 = R.drawable.gps_bar_red;
                d2 = R.drawable.gps_bar_red;
                break;

            case 3:

                // Three orange
                d1 = R.drawable.gps_bar_orange;
                d2 = R.drawable.gps_bar_orange;
                d3 = R.drawable.gps_bar_orange;
                break;

            case 4:

                //four green
                d1 = R.drawable.gps_bar_green;
                d2 = R.drawable.gps_bar_green;
                d3 = R.drawable.gps_bar_green;
                d4 = R.drawable.gps_bar_green;
                break;

            case 5:

                //five green
                d1 = R.drawable.gps_bar_green;
                d2 = R.drawable.gps_bar_green;
                d3 = R.drawable.gps_bar_green;
                d4 = R.drawable.gps_bar_green;
                d5 = R.drawable.gps_bar_green;
                break;

            default:
                break;
        }

        // The Integer field is unboxed, so this compares resource ids by value.
        if (d1 != lastD1)
            imgLevel1.setImageDrawable(getParentActivity().getResources().getDrawable(d1));
        if (d2 != lastD2)
            imgLevel2.setImageDrawable(getParentActivity().getResources().getDrawable(d2));
        if (d3 != lastD3)
            imgLevel3.setImageDrawable(getParentActivity().getResources().getDrawable(d3));
        if (d4 != lastD4)
            imgLevel4.setImageDrawable(getParentActivity().getResources().getDrawable(d4));
        if (d5 != lastD5)
            imgLevel5.setImageDrawable(getParentActivity().getResources().getDrawable(d5));

        lastD1 = d1;
        lastD2 = d2;
        lastD3 = d3;
        lastD4 = d4;
        lastD5 = d5;
    }

    /**
     * Restarting cancels any running timer first. Ticks begin after one second and repeat every
     * second on the Timer's own thread, so the view update is posted to the UI thread. If no
     * activity is available the timer cancels itself.
     */
    public void startLoggingUpdates() {
        stopLoggingUpdates();

        logMessage("ControlsFragment.startLoggingUpdates");

        uiUpdateTimer = new Timer();
        uiUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getParentActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            quickUpdateStatusView();
                        }
                    });
                } else {
                    uiUpdateTimer.cancel();
                    uiUpdateTimer = null;
                }
            }
        }, 1000, 1000);
    }

    /**
     * Cancels and forgets the timer. It is harmless when none is running.
     */
    public void stopLoggingUpdates() {
        if (uiUpdateTimer != null) {
            uiUpdateTimer.cancel();
            uiUpdateTimer = null;
        }
    }

    /**
     * The ids are distinct, so at most one branch runs. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.start_button) {
            startPressed();
        }

        if (viewId == R.id.pause_button) {
            pausedPressed();
        }

        if (viewId == R.id.resume_button) {
            resumePressed();
        }

        if (viewId == R.id.send_button) {
            sendPressed();
        }

        if (viewId == R.id.speed_textview) {
            speedPressed();
        }
    }

    /**
     * Falls back to "unknown" when the current user's email is null or empty. The result is sent
     * with every service command.
     */
    public String getUserEmail() {
        String email = AppConfig.getApiInstance().currentUser().getEmail();
        if (TextUtils.isEmpty(email)) {
            email = "unknown";
        }
        return email;
    }

    /**
     * Resets the session fields before calling the parent, so updateUI shows a fresh status
     * screen. accuracyLevel starts at 1, which draws one red bar once logging is shown.
     */
    public void startRecording() {
        logMessage("ControlsFragment.startRecording");

        //clear stat collection
        statCollection = null;

        accuracyLevel = 1;
        maxSpeed = 0;
        altitude = 0;
        startTime = System.currentTimeMillis();
        isLogging = true;
        isPaused = false;



        if (controlsParentActivity != null) {
            controlsParentActivity.startRecording();
            updateUI();
            startLoggingUpdates();
        } else {
            Toast.makeText(getParentActivity(), "Unable to start GPS recording, please try restarting Trace Snow", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The stored stats are overwritten with an empty collection before the permission check. They
     * stay cleared even if recording never starts.
     */
    public void startPressed() {
        logMessage("ControlsFragment.startPressed");

        //Clear current stat data
        AppConfig.getApiInstance().setStringSettingForKey("DashboardActivity_statCol",
                ByteConverter.getString(new TrToolStatCollection(), TrToolStatCollection.class));


        checkPermissionsThenStartRecording();
    }

    /**
     * On API 23 and above, fine location is checked first, then external storage. Each grant
     * callback re-enters this method, so both are confirmed in that order before startRecording
     * runs. Below API 23 it starts directly.
     */
    private void checkPermissionsThenStartRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                getLocationPermission();
                return;
            } else if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                getWriteExternalStoragePermission();
                return;
            }
        }
        startRecording();
    }

    /**
     * On denial, a non-cancelable dialog explains the need. OK re-runs the permission check and
     * Cancel ends the attempt. An IllegalStateException from Dexter is caught and ignored, so no
     * request is made in that case.
     */
    private void getLocationPermission() {

        try {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted(String s) {
                    Log.debug("CtrlFrag: " + "permissions FINE_LOC granted");

                    checkPermissionsThenStartRecording();
                }

                @Override
                public void onPermissionDenied(String s) {

                    Log.debug("CtrlFrag: " + "permissions FINE_LOC denied");


                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Access to Fine Location Needed");
                    builder.setMessage("We need to access fine location on your phone in order to record your session.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkPermissionsThenStartRecording();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(String s, PermissionToken permissionToken) {
                    permissionToken.continuePermissionRequest();
                }
            };
            Dexter.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionListener);
        } catch (IllegalStateException ex) {

        }
    }

    /**
     * Same flow as the location request, but for external storage. A grant returns to
     * checkPermissionsThenStartRecording, which can then call startRecording.
     */
    private void getWriteExternalStoragePermission() {

        try {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted(String s) {
                    Log.debug("CtrlFrag: " + "permissions WRITE_STORAGE granted");

                    checkPermissionsThenStartRecording();
                }

                @Override
                public void onPermissionDenied(String s) {

                    Log.debug("CtrlFrag: " + "permissions WRITE STORAGE denied");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("External Storage Permission Needed");
                    builder.setMessage("We need to access to your external storage in order to save your session information.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkPermissionsThenStartRecording();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(String s, PermissionToken permissionToken) {
                    permissionToken.continuePermissionRequest();
                }
            };
            Dexter.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionListener);
        } catch (IllegalStateException ex) {

        }
    }

    /**
     * Refuses with a toast when in the low-battery state. Otherwise it clears the paused flag,
     * sends CMD_RESUME_LOGGING, redraws and restarts the one-second refresh. accuracyLevel is
     * reset to 1 so the bars rebuild from new samples.
     */
    public void resumePressed() {
        logMessage("ControlsFragment.resumePressed");

        if (isInLowBatteryState()) {
            Toast.makeText(getParentActivity(), R.string.controls_low_battery_state, Toast.LENGTH_LONG).show();
            return;
        }
        accuracyLevel = 1;
        isPaused = false;

        Intent cmdIntent = new Intent(getParentActivity(), LocationService.class);
        cmdIntent.putExtra("cmd", LocationService.CMD_RESUME_LOGGING);
        cmdIntent.putExtra("email", getUserEmail());
        getParentActivity().startService(cmdIntent);

        updateStatusView();
        startLoggingUpdates();
    }

    /**
     * The timer is stopped before redrawing so the paused screen does not keep ticking.
     * updateStatusView then shows the resume row and the wait-for-stop text.
     */
    public void pausedPressed() {
        logMessage("ControlsFragment.pausePressed");

        isPaused = true;

        Intent cmdIntent = new Intent(getParentActivity(), LocationService.class);
        cmdIntent.putExtra("cmd", LocationService.CMD_PAUSE_LOGGING);
        cmdIntent.putExtra("email", getUserEmail());
        getParentActivity().startService(cmdIntent);

        stopLoggingUpdates();
        updateStatusView();
    }

    /**
     * Pauses only when not already paused, so no second pause command is sent. The low-battery
     * toast is shown either way.
     */
    public void onLowBatteryGPSPause() {
        if (!isPaused) {
            pausedPressed();
        }
        Toast.makeText(getParentActivity(), R.string.controls_low_battery_state, Toast.LENGTH_LONG).show();
    }

    /**
     * Pauses if needed and then stops the session through sendPressed, which also starts the stop
     * command to the service.
     */
    public void onLowBatteryGPSStop() {
        if (!isPaused) {
            pausedPressed();
        }
        sendPressed();
        Toast.makeText(getParentActivity(), R.string.controls_low_battery_state, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the accelerometer-only pause command. isPaused and the screen are left unchanged.
     */
    public void onLowBatteryAccelerometerPause() {
        if (!isPaused) {
            Intent cmdIntent = new Intent(getParentActivity(), LocationService.class);
            cmdIntent.putExtra("cmd", LocationService.CMD_PAUSE_LOGGING_ACCEL_ONLY);
            cmdIntent.putExtra("email", getUserEmail());
            getParentActivity().startService(cmdIntent);

        }
    }

    /**
     * Sends the same accelerometer-only pause command as onLowBatteryAccelerometerPause when not
     * paused.
     */
    public void onLowBatteryAccelerometerStop() {
        if (!isPaused) {
            Intent cmdIntent = new Intent(getParentActivity(), LocationService.class);
            cmdIntent.putExtra("cmd", LocationService.CMD_PAUSE_LOGGING_ACCEL_ONLY);
            cmdIntent.putExtra("email", getUserEmail());
            getParentActivity().startService(cmdIntent);

        }
    }

    /**
     * Shows a progress dialog that is not dismissed here. Local state is cleared and the start
     * screen shown before CMD_STOP_LOGGING is sent to the service.
     */
    public void sendPressed() {
        logMessage("ControlsFragment.sendPressed");

        DialogHolder.showProgressDialog(getParentActivity(), R.string.controls_preparing_data, R.string.controls_please_wait);

        stopLoggingUpdates();
        isLogging = false;
        isPaused = false;
        startTime = 0;
        altitude = 0;
        maxSpeed = 0;
        statCollection = null;
        updateUI();

        Intent cmdIntent = new Intent(getParentActivity(), LocationService.class);
        cmdIntent.putExtra("cmd", LocationService.CMD_STOP_LOGGING);
        cmdIntent.putExtra("email", getUserEmail());
        getParentActivity().startService(cmdIntent);

        logMessage("ControlsFragment.sendPressed");
    }

    /**
     * Only acts when a positive max speed is shown. The value is zeroed both locally and in the
     * service, then redrawn immediately.
     */
    public void speedPressed() {
        if (maxSpeed > 0) {
            maxSpeed = 0;

            Intent cmdIntent = new Intent(getParentActivity(), LocationService.class);
            cmdIntent.putExtra("cmd", LocationService.CMD_RESET_MAX_SPEED);
            cmdIntent.putExtra("email", getUserEmail());
            getParentActivity().startService(cmdIntent);

            quickUpdateStatusView();
        }
    }

    //**************ARlocationUpdateHandler*************


    public void onEventMainThread(LocationSampleEvent event) {
        // Each sample marks logging as in progress and copies altitude, start time and max speed
        // from the event.
        logMessage("ControlsFragment.onLocationupdate");

        updateGpsStatusViews(R.string.controls_logging_in_progress);

        altitude = event.getLocation().getAltitude();
        startTime = event.getStartedTime();
        maxSpeed = event.getMaxSpeed();

        // Buckets accuracy into levels, where a lower value is better: below 5 gives 5, below 10
        // gives 4, below 15 gives 3, below 20 gives 2, and anything else gives 1. For example, 12
        // gives level 3.
        int accLevel = 0;
        if (event.getAccuracy() < 5) {
            accLevel = 5;
        } else if (event.getAccuracy() < 10) {
            accLevel = 4;
        } else if (event.getAccuracy() < 15) {
            accLevel = 3;
        } else if (event.getAccuracy() < 20) {
            accLevel = 2;
        } else {
            accLevel = 1;
        }

        accuracy = event.getAccuracy();

        // Better samples raise the level by only one step after 10 consecutive better samples. A
        // worse or equal sample sets the level at once. For example, at level 2, ten samples of
        // level 5 lift it to 3 and reset the count, and ten more lift it to 4. A single sample of
        // 18 drops it straight back to 2.
        if (accLevel > accuracyLevel) {
            accuracyCount++;
            if (accuracyCount >= 10) {
                //Reset accuracy count
                accuracyCount = 0;
                accuracyLevel++;
            }
        } else {
            accuracyCount = 0;
            accuracyLevel = accLevel;
        }

        // Keeps the level within the five bars.
        if (accuracyLevel > 5) {
            accuracyLevel = 5;
        }


        // The first sample after a restart or resume starts the refresh if none is running. A
        // paused session never starts it here.
        if (uiUpdateTimer == null && !isPaused) {
            //Start timer to refresh ui once per second
            startLoggingUpdates();
        }
    }

    /**
     * Clears the live values, shows the start screen and requests an upload of the recorded data.
     */
    public void onLocationLoggingStopped(boolean serverUpload) {

        logMessage("ControlsFragment.onLocationLoggingStopped");

        altitude = 0;
        maxSpeed = 0;
        isLogging = false;
        isPaused = false;

        updateUI();

        startDataUpload(true);
    }

    public void onGPSLoggingFailed() {

        // The work is posted to the UI thread and uses the cached activity. It acts only while
        // logging, clearing the session flags and attempting file recovery before redrawing.
        // startTime is left as it was.
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLogging) {

                    //Show toast message
                    Toast.makeText(getParentActivity(), "DorreVex has stopped GPS logging due to an error.", Toast.LENGTH_LONG).show();

                    altitude = 0;
                    maxSpeed = 0;
                    isLogging = false;
                    isPaused = false;

                    //Attempt to recover data from file left from crashed gps logging session
                    FileRecovery.recoverLostFiles(getActivity());

                    updateUI();
                }
            }
        });

    }

    /**
     * The service's state replaces the local session flags, and a paused session still counts as
     * logging.
     */
    public void onEventMainThread(LocationLoggingStateEvent event) {

        startTime = event.getStartTime();
        isLogging = event.isLoggingGPS() || event.isPaused();
        isPaused = event.isPaused();

        TrToolStatCollection collection = event.getTrToolStatCollection();
        // An event with a null or empty collection keeps the stats already held.
        if (collection != null && ! collection.dataMap.isEmpty()) {
            statCollection = collection;
        }

        needGPSLostWarning = event.isNoGPSWarn();

        // A zero or negative altitude or speed in the event keeps the last known value.
        if (event.getAltitude() >0) {
            altitude = event.getAltitude();
        }
        if (event.getMaxSpeed() > 0) {
            maxSpeed = event.getMaxSpeed();
        }

        // The timer is stopped before redrawing when paused, and restarted after redrawing when
        // logging unpaused. This keeps the refresh in step with the service state. The result is
        // then persisted.
        if (isPaused) {
            stopLoggingUpdates();
        }

        updateUI();

        if (isLogging && !isPaused) {
            //Start timer to refresh ui once per second
            startLoggingUpdates();
        }

        saveStateToSettings();
    }


    public void onLocationServiceReady() {
        // Requests a logging status report from the service; onResume calls this each time.
        LocationService.sendLoggingStatusCommand(getParentActivity());
    }

    public void startDataUpload(boolean immediate) {

        logMessage("ControlsFragment.startDataUpload");

        // The immediate argument does not change what is sent. The upload service always gets the
        // same command.
        UploadService.sendUploadCommand(getParentActivity());
    }

    //**************Private***************************

    private boolean isGpsEnabled() {
        // Reports whether the GPS location provider is currently enabled.
        LocationManager locationManager = (LocationManager) getParentActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //**************Utility***************************
    private Activity getParentActivity() {
        // Returns the attached activity and remembers it. After detachment it falls back to the
        // last one seen, so timer ticks and late callbacks still get an Activity, or null if none
        // was ever attached.
        Activity cachedActivity = getActivity();
        if (cachedActivity == null) {
            cachedActivity = this.cachedActivity;
        } else {
            this.cachedActivity = cachedActivity;
        }

        return cachedActivity;
    }

    /**
     * Returns false, so resumePressed always continues past its low-battery check.
     */
    private boolean isInLowBatteryState() {
        return false;
    }

    /**
     * Prefixes messages with the fragment tag. Logging failures are printed and never propagate to
     * the caller.
     */
    private void logMessage(String message) {
        try {
            Log.info("CtrlFrag: " + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links a stat key in the collection's dataMap to a format type and to its value and unit
     * views. A metricId of 0 means the stat has no unit view.
     */
    private class StatViewEntry {
        String key;
        String format;
        TextView valueView;
        TextView metricView;

        StatViewEntry(View view, String key, String format, int valueId, int metricId) {
            this.key = key;
            this.format = format;
            this.valueView = (TextView) view.findViewById(valueId);
            this.metricView = (metricId != 0) ? ((TextView) view.findViewById(metricId)) : null;
        }
    }

    public void onEventMainThread(TrToolStatsEvent event) {

        // A failed stats event keeps the previous collection, but the screen is still refreshed
        // and state saved.
        if (event.success) {
            //Save stat collection and update UI
            statCollection = event.collection;
        }

        // Skips the refresh when no view has been built yet, because the entries are added only in
        // onCreateView.
        if (! statViewEntries.isEmpty()) {
            quickUpdateStatusView();
        }
        saveStateToSettings();
    }

}
