/*
 * Runs the sync screen for a tracking device. It drives a shared TRCManager through connecting,
 * status refresh, session download, firmware and AGPS updates, and shows each TRCServiceState by
 * changing which of six child fragments are visible. onCreate builds the managers and storage
 * paths. onResume binds the child fragments and runs the permission chain, which ends in
 * setupTraceManager registering this fragment as delegate; onPause unregisters it. Manager
 * callbacks may arrive on any thread, so view work goes through updateViews or runOnUiThread.
 * Lifecycle and callbacks share state: traceDevice, the progress counters, the active flag and the
 * completed-screen flag.
 */
package com.dorrevex.android.modules.sync;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.BaseFragment;
import com.dorrevex.android.common.service.UploadService;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.sync.utils.FileRecoveryDelegate;
import com.dorrevex.android.modules.sync.utils.ProfileLauncher;
import com.dorrevex.android.modules.sync.utils.TraceFirmwareManager;
import com.dorrevex.android.modules.sync.utils.TraceFirmwareManagerListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionListener;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.core.sync.sdk.BluetoothPairingManager;
import com.sytevel.core.sync.sdk.BluetoothPairingManagerDelegate;
import com.sytevel.core.sync.sdk.TRCDevice;
import com.sytevel.core.sync.sdk.TRCManager;
import com.sytevel.core.sync.sdk.TRCManagerDelegate;
import com.sytevel.core.sync.sdk.TRCService;
import com.sytevel.core.sync.sdk.TRCServiceState;
import com.sytevel.core.sync.sdk.TRCStatus;
import com.sytevel.core.util.ExLog;
import com.sytevel.core.util.SDCardController;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.Sport;
import com.sytevel.util.SubSportSelectDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the delegate for the device manager, the firmware manager, the Bluetooth pairing manager
 * and file recovery, so every callback below lands on this one fragment and shares its fields.
 */
public class SyncFragment extends BaseFragment implements TRCManagerDelegate, TraceFirmwareManagerListener, BluetoothPairingManagerDelegate, FileRecoveryDelegate {

    public static final String TAG = "Sync";
    @Override
    public String getFragmentName() {
        return TAG;
    }
    @Override
    public String getFragmentTitle() {
        return "New Session";
    }
    public static SyncFragment newInstance() {
        return new SyncFragment();
    }

    /**
     * Comes from the "trace_sport" setting and defaults to "surf" when empty; the state and
     * completed fragments show snow text for any value other than "surf", case-insensitively.
     */
    public String currentSport;

    /**
     * traceDevice caches the latest device handed over by the manager. It is nulled on disconnect
     * and replaced on each connect or property callback, so code that reads it must allow for
     * null.
     */
    public TRCManager traceManager;
    public TRCDevice traceDevice;
    public TraceFirmwareManager firmwareManager;

    /**
     * Looked up by id from the child fragment manager in onResume and nulled again by removeAll;
     * updateViews null-checks each one.
     */
    public TraceStateFragment traceStateFragment;
    public TraceStatusFragment traceStatusFragment;
    public TraceDownloadingFragment traceDownloadingFragment;
    public TraceCompletedFragment traceCompletedFragment;
    public TraceControlsFragment traceControlsFragment;
    public TraceUploadStatusFragment traceUploadStatusFragment;

    /**
     * The download progress shown by the downloading fragment: progress is a whole percentage, and
     * the two counts come from the sync callbacks or are reset before a sync starts.
     */
    public int progress = 0;
    public int downloadedFiles = 0;
    public int totalFiles = 0;

    /**
     * active is true only between onResume and onPause and gates auto-connect, the firmware check
     * and reconnect on Bluetooth enable. checkingPermissions blocks a second permission chain
     * while a request is outstanding. readyToCheckFirmware makes the firmware check run once.
     * showingCompletedFragment overrides the service state in updateViews.
     */
    public boolean active = false;
    public boolean checkingPermissions = false;
    public boolean readyToCheckFirmware = false;
    public boolean showingCompletedFragment = false;

    /**
     * Dialog references are kept so that later callbacks or lifecycle methods can dismiss the
     * dialog another method opened.
     */
    AlertDialog updatingFirmwareDialog;
    AlertDialog firmwareUpdatedDialog;
    AlertDialog agpsDialog;
    AlertDialog promptFirmwareUpdateDialog;

    /**
     * Shared instance from getInstance; this fragment is added as a delegate in onCreate and the
     * manager is disposed in onDestroy.
     */
    BluetoothPairingManager pairingManager;

    public SyncFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        logMessage("onCreate");

        // TextUtils.isEmpty is true for both null and "", so a missing setting also falls back to
        // "surf".
        currentSport = AppConfig.getInstance(getContext()).getApi().getSettingStringForKey("trace_sport");
        currentSport = TextUtils.isEmpty(currentSport) ? "surf" : currentSport;

        // Required to manage Trace Service
        SDCardController.getRootDirectoryPath(getContext());
        // Only the process, outbox and downloads paths are kept, and they go to
        // TRCManager.getInstance in the order downloads, process, outbox; the results of the other
        // directory calls are not used.
        String processDirectoryPath = SDCardController.getProcessDirectoryPath(getContext());
        String outboxDirectoryPath = SDCardController.getOutboxDirectoryPath(getContext());
        String downloadsDirectoryPath = SDCardController.getDownloadsDirectoryPath(getContext());
        SDCardController.getLogsDirectoryPath(getContext());

        SDCardController.cleanUpLogFiles(getContext());

        SDCardController.getFirmwareDirectoryPath(getContext());

        // The manager is a shared instance tied to the activity; its onCreate, onResume, onPause
        // and onDestroy are called from the matching lifecycle methods of this fragment.
        traceManager = TRCManager.getInstance(getActivity(), downloadsDirectoryPath, processDirectoryPath, outboxDirectoryPath);
        traceManager.onCreate();

        // Firmware management
        firmwareManager = new TraceFirmwareManager();
        // Update checks report back through traceFirmwareUpdateAvailable, and firmware downloads
        // through traceFirmwareDownloadAvailable.
        firmwareManager.setListener(this);

        // pairing manager
        pairingManager = BluetoothPairingManager.getInstance(getActivity());
        pairingManager.addDelegate(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout declares the six child fragments that onResume looks up by id.
        return inflater.inflate(R.layout.activity_trace_main, container, false);
    }

    @Override
    public void onDestroyView() {
        // Clears the child fragment fields, so the null check in the next onResume binds them
        // again to the fragments of the new view.
        removeAll();
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();

        try  {
            // Version data is only logged; any lookup failure is logged and the resume goes on.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            String versionName = pinfo.versionName;
            logMessage("onResume " +  versionName + "/" + versionNumber);
        } catch (Exception ex) { ExLog.logEx("onResume",ex); }

        // The binding runs on the first resume and after onDestroyView. Only the status fragment
        // gets initial "connecting" text, because it is the one visible for TRC_NOCONNECTION.
        if (traceStatusFragment==null) {

            FragmentManager fm = getChildFragmentManager();

            traceStatusFragment = (TraceStatusFragment) fm.findFragmentById(R.id.fragment_status);
            traceStatusFragment.setSport(currentSport);
            traceStatusFragment.setTitle(getString(R.string.main_connecting_title));
            traceStatusFragment.setSubTitle(getString(R.string.main_connection_description));

            traceDownloadingFragment = (TraceDownloadingFragment) fm.findFragmentById(R.id.fragment_downloading);
            traceCompletedFragment = (TraceCompletedFragment) fm.findFragmentById(R.id.fragment_completed);
            traceStateFragment = (TraceStateFragment) fm.findFragmentById(R.id.fragment_state);
            traceControlsFragment = (TraceControlsFragment) fm.findFragmentById(R.id.fragment_controls);
            traceUploadStatusFragment = (TraceUploadStatusFragment) fm.findFragmentById(R.id.fragment_upload_status);
        }

        // Set before the permission chain, because setupTraceManager ends in
        // traceManagerTraceServiceReady, which connects only while active is true.
        active = true;
        // Read again on every resume, so a sport setting changed while this screen was paused
        // shows up.
        currentSport = AppConfig.getInstance(getContext()).getApi().getSettingStringForKey("trace_sport");
        currentSport = TextUtils.isEmpty(currentSport) ? "surf" : currentSport;

        // Shows the disconnected layout first. setupTraceManager replaces it with the real state,
        // but only once the permissions are granted.
        updateViews(TRCServiceState.TRC_NOCONNECTION);

        TRCServiceState state = traceManager.getServiceState();
        // onPause dismisses the updating dialog, so an update still running on return needs the
        // blocking dialog shown again.
        if (state==TRCServiceState.TRC_CONNECTED_UPDATING) {
            showFirmwareUpdatingDialog();
        }

        // force permissions and register delegates if needed
        if (!checkingPermissions) {
            // Skipped while a request is pending, for example when the system permission prompt
            // pauses and resumes the fragment mid-request.
            checkPermissionsThenSetup();
        }

    }

    /**
     * Adds this fragment as delegate before manager.onResume, so callbacks raised during resume
     * reach it. It then calls traceManagerTraceServiceReady directly to connect or refresh status,
     * rather than waiting for the manager to call it.
     */
    private void setupTraceManager() {

        traceManager.addDelegate(this);
        traceManager.onResume();

        // set the views to match the current state
        updateViews(traceManager.getServiceState());
        traceDevice = traceManager.getTraceDevice();
        traceManagerTraceServiceReady(traceManager);

    }

    /**
     * Asks for location first and storage second, one request at a time. Each grant callback calls
     * this method again to check the next permission, so setupTraceManager runs only when both are
     * granted, or at once below API 23, where runtime permissions do not exist.
     */
    private void checkPermissionsThenSetup() {

        // Cleared on every entry, including re-entry from a grant callback; it becomes true again
        // only if another request is sent.
        checkingPermissions = false;

        // Permissions needed for location and external storage
        if(Build.VERSION.SDK_INT>=23) {

            int result = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (result != PackageManager.PERMISSION_GRANTED) {
                checkingPermissions = true;
                getLocationPermission();
                return;
            }

            result = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                checkingPermissions = true;
                getWriteExternalStoragePermission();
                return;
            }

        }

        setupTraceManager();

    }

    /**
     * On a grant the chain starts again. On a denial a non-cancelable dialog offers OK, which
     * restarts the chain and asks again, or Cancel, which leaves the manager unregistered until
     * the next resume.
     */
    private void getLocationPermission() {
        Dexter.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionListener() {
            @Override
            public void onPermissionGranted(String permission) {
                Log.debug("Location permissions granted");
                checkPermissionsThenSetup();
            }

            @Override
            public void onPermissionDenied(String permission) {

                Log.debug("Location permissions denied");

                // set up dialog builder
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Access to Fine Location Needed");
                builder.setMessage("Trace needs to access fine location on your phone in order to sync your Trace Device.");
                builder.setCancelable(false);

                // set up callbacks
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkingPermissions = false;
                        checkPermissionsThenSetup();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clearing the flag lets the next onResume start the permission chain
                        // again.
                        checkingPermissions = false;
                    }
                });

                // create and show the dialog
                builder.show();

            }

            @Override
            public void onPermissionRationaleShouldBeShown(String permission, PermissionToken token) {
                // no rationale is shown, the request simply continues
                token.continuePermissionRequest();
            }
        });
    }

    /**
     * Works the same way as getLocationPermission, but for external storage: a grant restarts the
     * chain, and a denial shows a retry or cancel dialog.
     */
    private void getWriteExternalStoragePermission() {
        Dexter.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionListener() {
            @Override
            public void onPermissionGranted(String permission) {
                Log.debug("Write ext storage permissions granted");
                checkPermissionsThenSetup();
            }
            @Override
            public void onPermissionDenied(String permission) {

                Log.debug("Write ext storage ermissions denied");

                // set up dialog builder
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("External Storage Permission Needed");
                builder.setMessage("Trace needs to access to your external storage in order to sync your Trace device.");
                builder.setCancelable(false);

                // set up callbacks
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkingPermissions = false;
                        checkPermissionsThenSetup();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // As with location, Cancel only clears the flag, so the check runs again
                        // on the next resume.
                        checkingPermissions = false;
                    }
                });

                // create and show the dialog
                builder.show();

                }

            @Override
            public void onPermissionRationaleShouldBeShown(String permission, PermissionToken token) {
                // no rationale is shown, the request simply continues
                token.continuePermissionRequest();
            }
        });
    }


    @Override
    public void onPause() {

        // Removes the delegate before manager.onPause, so no callback reaches this fragment while
        // it is paused.
        logMessage("onPause");

        active = false;
        traceManager.removeDelegate(this);
        traceManager.onPause();

        TRCServiceState state = traceManager.getServiceState();
        // A running download or firmware update keeps its connection. The device search stops only
        // in the other states.
        if (state!=TRCServiceState.TRC_CONNECTED_DOWNLOADING && state!=TRCServiceState.TRC_CONNECTED_UPDATING) {
            traceManager.stopSearchingForDevice();
        }

        // Only the updating dialog is dismissed here; onResume shows a new one if the manager
        // still reports TRC_CONNECTED_UPDATING.
        if (state==TRCServiceState.TRC_CONNECTED_UPDATING) {

            // dismiss the updating dialog
            if (updatingFirmwareDialog!=null) {
                updatingFirmwareDialog.dismiss();
                updatingFirmwareDialog = null;
            }
        }

        super.onPause();

    }

    @Override
    public void onDestroy() {
        // The device manager is destroyed only while the API reports a logged-in user; the pairing
        // manager is disposed in every case.
        logMessage("onDestroy");
        // destroy Trace Manager and release all resources
        if (AppConfig.getApiInstance().loggedIn()) {
            traceDevice = null;
            traceManager.onDestroy();
        }
        pairingManager.dispose();

        try {
            getActivity().isFinishing();
        } catch (Exception e) { e.printStackTrace(); }
        super.onDestroy();
    }

    /**
     * Removes every bound child fragment in one transaction and nulls its field.
     * commitAllowingStateLoss lets the commit go through even when it runs after the activity has
     * saved its state.
     */
    private void removeAll() {

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction t = fm.beginTransaction();

        if (traceStatusFragment!=null) {
            t.remove(traceStatusFragment);
            traceStatusFragment =null;
        }
        if (traceDownloadingFragment!=null) {
            t.remove(traceDownloadingFragment);
            traceDownloadingFragment=null;
        }
        if (traceCompletedFragment!=null) {
            t.remove(traceCompletedFragment);
            traceCompletedFragment=null;
        }
        if (traceStateFragment!=null) {
            t.remove(traceStateFragment);
            traceStateFragment=null;
        }
        if (traceControlsFragment!=null) {
            t.remove(traceControlsFragment);
            traceControlsFragment=null;
        }
        if (traceUploadStatusFragment!=null) {
            t.remove(traceUploadStatusFragment);
            traceUploadStatusFragment=null;
        }

        t.commitAllowingStateLoss();

    }

    // UI METHODS

    public void checkForFirmwareUpdate() {
        // Needs a non-null traceDevice. It runs only after a firmwareVersion property update, and
        // the result comes back through traceFirmwareUpdateAvailable.
        firmwareManager.checkForFirmwareUpdate(getActivity(),traceDevice.getFirmwareVersion(),traceDevice.getHardwareVersion());
    }

    /**
     * Chooses a visibility for each child view from the service state, then refreshes the contents
     * of each view it shows.
     */
    public void updateViews(final TRCServiceState serviceState) {

        // Callbacks can come from manager threads. In that case the method posts itself to the UI
        // thread with the same state and returns, so the view changes below always run on the main
        // thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            getActivity().runOnUiThread(new Runnable(){public void run() {updateViews(serviceState);}});
        } else {

            // A child fragment may be unbound, or its view not yet created, so each view is
            // allowed to be null and is skipped below.
            View traceStateView = (traceStateFragment==null) ? null : traceStateFragment.getView();
            View traceStatusView = (traceStatusFragment==null) ? null : traceStatusFragment.getView();
            View traceDownloadingView = (traceDownloadingFragment==null) ? null : traceDownloadingFragment.getView();
            View traceCompletedView = (traceCompletedFragment==null) ? null : traceCompletedFragment.getView();
            View traceControlsView = (traceControlsFragment==null) ? null : traceControlsFragment.getView();
            View traceUploadView = (traceUploadStatusFragment==null) ? null : traceUploadStatusFragment.getView();

            // set defaults
            int visState = View.GONE;
            int visStatus = View.GONE;
            int visDownloading = View.GONE;
            int visCompleted = View.GONE;
            int visControls = View.GONE;
            int visUpload = View.VISIBLE;

            // show state and then configure view by context
            if (!showingCompletedFragment) {
                // As an example, TRC_CONNECTED shows the state, status, controls and upload
                // panels. TRC_CONNECTED_DOWNLOADING shows only the downloading panel, and
                // TRC_CONNECTED_UPDATING shows only status.
                switch(serviceState) {
                    case TRC_NOCONNECTION:
                        visStatus = View.VISIBLE;
                        break;
                    case TRC_CONNECTING:
                        visStatus = View.VISIBLE;
                        break;
                    case TRC_CONNECTED:
                        visState = View.VISIBLE;
                        visStatus = View.VISIBLE;
                        visControls = View.VISIBLE;
                        break;
                    case TRC_CONNECTED_DOWNLOADING:
                        visDownloading = View.VISIBLE;
                        visUpload = View.GONE;
                        break;
                    case TRC_CONNECTED_UPDATING:
                        visStatus = View.VISIBLE;
                        visUpload = View.GONE;
                        break;
                }
            } else {
                visCompleted = View.VISIBLE;
                visUpload = View.VISIBLE;
            }

            if (traceUploadView!=null) {
                traceUploadView.setVisibility(visUpload);
            }

            if (traceStateView!=null) {

                traceStateView.setVisibility(visState);
                if (visState == View.VISIBLE) updateTraceStateFragment();
            }
            if (traceStatusView!=null) {


                // The analytics page event fires only when a view goes from another visibility to
                // VISIBLE, not on every refresh of a view already shown.
                if (traceStatusView.getVisibility()!=visStatus) {
                    if (visStatus==View.VISIBLE) {
                        ARAnalytics.track(getActivity(),"PAGE_TRACE_STATUS");
                    }
                }
                traceStatusView.setVisibility(visStatus);
                if (visStatus == View.VISIBLE) updateTraceStatusFragment();
            }
            if (traceDownloadingView!=null) {

                if (traceDownloadingView.getVisibility()!=visDownloading ) {
                    if (visDownloading == View.VISIBLE) {
                        ARAnalytics.track(getActivity(), "PAGE_TRACE_SYNCING");
                    }
                }

                traceDownloadingView.setVisibility(visDownloading);
                // Reads the counters from the fields, so callers must update the fields before
                // they call updateViews.
                if (visDownloading == View.VISIBLE) updateTraceDownloadingFragment(progress,downloadedFiles,totalFiles);
            }
            if (traceCompletedView!=null) {

                if (traceCompletedView.getVisibility()!=visCompleted) {
                    if (visCompleted==View.VISIBLE) {
                        ARAnalytics.track(getActivity(),"PAGE_TRACE_SYNC_COMPLETE");
                    }
                }

                traceCompletedView.setVisibility(visCompleted);
                if (visCompleted == View.VISIBLE) updateTraceCompletedFragment();
            }
            if (traceControlsView!=null) {
                traceControlsView.setVisibility(visControls);
                if (visControls == View.VISIBLE) updateTraceControlFragment();
            }
        }

    }

    public void updateTraceStateFragment() {

        // -1 stands for battery level unknown when no device is connected.
        if (traceDevice!=null) {
            traceStateFragment.setBattery(traceDevice.getBatteryLevel());
        } else {
            traceStateFragment.setBattery(-1);
        }

        // Any sport value other than "surf", in any case, gets the snow label.
        if (currentSport.equalsIgnoreCase("surf")) {
            traceStateFragment.setSport(getString(R.string.sport_surf));
        } else {
            traceStateFragment.setSport(getString(R.string.sport_snow));
        }

    }

    public void updateTraceSyncProgressFragment() {
    }

    public void updateTraceControlFragment() {

        // The handlers are set again on every refresh. With no device nothing changes, so the
        // handlers set earlier stay in place.
        if (traceDevice!=null) {

            traceControlsFragment.setTraceStatus(traceDevice.getStatus());
            traceControlsFragment.setStartRecordingButtonHandler(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ARAnalytics.track(getActivity(),"EVENT_CONTROLS_START_RECORDING_PRESSED");
                    traceManager.startRecording();
                }
            });
            traceControlsFragment.setStopRecordingButtonHandler(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ARAnalytics.track(getActivity(),"EVENT_CONTROLS_STOP_RECORDING_PRESSED");
                    // Asks the device for its status again after stopping, so the change comes
                    // back as a "status" property update and the views refresh.
                    traceManager.stopRecording();
                    traceManager.updateTraceStatus();
                }
            });

        }

    }

    public void updateTraceStatusFragment() {

        TRCServiceState serviceState = traceManager.getServiceState();

        // The disconnected states show Bluetooth guidance; every other state shows the device's
        // pending-file summary.
        if (serviceState==TRCServiceState.TRC_NOCONNECTION || serviceState==TRCServiceState.TRC_CONNECTING) {

            // With Bluetooth off, the status panel gets a button that enables the adapter; the
            // reconnect then happens in onBluetoothEnabled.
            if (pairingManager.isBluetoothEnabled()) {
                traceStatusFragment.setTitle(getString(R.string.main_connecting_title));
                traceStatusFragment.setSubTitle(getString(R.string.main_connection_description));
                traceStatusFragment.setBtnBluetoothOnHandler(null);
            } else {
                traceStatusFragment.setTitle(getString(R.string.main_bluetooth_cannot_connect));
                traceStatusFragment.setSubTitle(getString(R.string.main_bluetooth_cannot_connect_sub));
                traceStatusFragment.setBtnBluetoothOnHandler(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        turnBluetoothOn();
                    }
                });
            }

            // A blank title with no handler leaves the main button inert while disconnected.
            traceStatusFragment.setMainButtonTitle("   ");
            traceStatusFragment.setMainButtonHandler(null);

        } else {

            // get trace data
            if (traceDevice !=null) {

                Integer pendingFiles = traceDevice.getPendingFiles();
                // A null pending count counts the same as zero and shows the no-sessions text.
                if (pendingFiles!=null && pendingFiles>0) {

                    // files pending
                    traceStatusFragment.setTitle(getString(R.string.main_files_pending));
                    traceStatusFragment.setSubTitle(getString(R.string.main_tap_to_download));
                    // For example, 3 pending files gives a button labelled "3".
                    traceStatusFragment.setMainButtonTitle(String.format(Locale.US, "%d", pendingFiles));
                    traceStatusFragment.setMainButtonHandler(new View.OnClickListener() {

                        // The instance initializer captures the device at the moment the handler
                        // is built, so a later change to the field does not change which device
                        // this click checks. The status is still read live from that object on
                        // each click.
                        TRCDevice device;
                        {
                            device = traceDevice;
                        }

                        @Override
                        public void onClick(View v) {
                            // sync only when idle, otherwise explain why not
                            if (device.getStatus()== TRCStatus.kTRCTraceStatusIdle) {
                                final SubSportSelectDialog dialog = new SubSportSelectDialog(getContext())
                                        .setListValues(R.array.subsport_keys_upload, R.array.subsport_names_upload);
                                dialog.setSubSportKey(AppConfig.getApiInstance().currentSport().getKey());
                                dialog.setResultCallback(new SubSportSelectDialog.ValueChosen() {
                                    @Override
                                    public void onValueChosen(String value, String key) {
                                        // Stores the chosen sub-sport as the API's current sport.
                                        // It then resets the counters, taking the total from the
                                        // pending count captured when the handler was built.
                                        AppConfig.getApiInstance().setCurrentSport(new Sport(value, key));
                                        progress = 0;
                                        downloadedFiles = 0;
                                        totalFiles = pendingFiles;
                                        // Shows the downloading panel at once, before the manager
                                        // itself reports the downloading state.
                                        updateViews(TRCServiceState.TRC_CONNECTED_DOWNLOADING);
                                        // RemoteCaller lets the sync service send an upload
                                        // command and build the error notification intent without
                                        // holding a reference to this fragment.
                                        traceManager.sync(new RemoteCaller());
                                    }
                                });
                                dialog.show();

                            } else if (device.getStatus()==TRCStatus.kTRCTraceStatusRecording){
                                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.main_stop_recording_before_upload_title)
                                        .setMessage(R.string.main_stop_recording_before_upload_message)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create();
                                dlg.show();

                            } else if (device.getStatus()==TRCStatus.kTRCTraceStatusPluggedIn) {
                                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.main_unplug_usb_before_upload_title)
                                        .setMessage(R.string.main_unplug_usb_before_upload_message)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create();
                                dlg.show();
                            }
                        }
                    });

                } else {
                    // no files!
                    traceStatusFragment.setTitle(getString(R.string.main_no_sessions));
                    traceStatusFragment.setSubTitle(getString(R.string.main_no_sessions_sub));
                    traceStatusFragment.setMainButtonTitle(null);
                    traceStatusFragment.setMainButtonHandler(null);
                }

            }


        }

        traceStatusFragment.setSport(currentSport);

    }

    /**
     * The title is the whole percentage; for example, 42 becomes "42%". The file text shows the
     * downloadedFiles count. The parameter progress shadows the field of the same name.
     */
    public void updateTraceDownloadingFragment(final int progress, int downloadedFiles, int totalFiles) {

        String filesRemainingCountString = String.format(Locale.US, "%d", downloadedFiles);
        traceDownloadingFragment.setTitle(String.format(Locale.US, "%d%%", progress));
        traceDownloadingFragment.setSubTitle(getString(R.string.main_downloading_subtitle));
        traceDownloadingFragment.setFiles(filesRemainingCountString);
        traceDownloadingFragment.setProgress(progress);
    }

    public void updateTraceCompletedFragment() {

        // The detail text follows currentSport, with the same "surf" or snow rule as the state
        // panel.
        traceCompletedFragment.setTitle(getString(R.string.main_synccomplete_title));
        if (currentSport.equalsIgnoreCase("surf")) {
            traceCompletedFragment.setDetails(getString(R.string.main_synccomplete_detail_surf));
        } else {
            traceCompletedFragment.setDetails(getString(R.string.main_synccomplete_detail_snow));
        }

        // Both buttons clear the completed flag and redraw from the live service state; Go Now
        // then also opens the profile screen.
        traceCompletedFragment.setOkButtonHandler(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingCompletedFragment = false;
                updateViews(traceManager.getServiceState());
            }
        });

        traceCompletedFragment.setGoNowButtonHandler(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingCompletedFragment = false;
                updateViews(traceManager.getServiceState());
                ProfileLauncher.launch(getActivity());

            }
        });

    }

    // FIRMWARE & AGPS

    public void startTraceFirmwareUpdate(String newVersion) {

        // Shows the blocking dialog before preparing the firmware. That dialog stays up until
        // traceManagerFirmwareUpdated dismisses it.
        ARAnalytics.track(getActivity(),"EVENT_FIRMWARE_UPDATE_STARTED");
        showFirmwareUpdatingDialog();
        firmwareManager.prepareNewFirmware(getActivity());

    }

    private void showFirmwareUpdatingDialog() {

        // Not cancelable, so the user cannot leave the dialog while the update runs; it is stored
        // so that onPause and the update result can dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.main_firmware_updating_title))
                .setMessage(getString(R.string.main_firmware_updating_body))
                .setCancelable(false);

        updatingFirmwareDialog = builder.create();
        updatingFirmwareDialog.show();

    }

    // FILE RECOVERY DELEGATE
    @Override
    public void onFileRecoveryComplete() {
        // Redraws from the manager's current state once file recovery ends.
        updateViews(traceManager.getServiceState());
    }

    // TRACE DELEGATE EVENTS

    @Override
    public void traceManagerTraceServiceReady(TRCManager manager) {

        // Also called directly from setupTraceManager, so it runs on every resume that passes the
        // permission check, as well as when the manager reports ready.
        logMessage("traceManagerServiceReady");
        traceDevice = traceManager.getTraceDevice();
        TRCServiceState state = traceManager.getServiceState();
        updateViews(state);

        // Only while resumed: it connects when there is no connection, and otherwise asks for the
        // device status, which comes back as property updates.
        if (active) {
            if (state==TRCServiceState.TRC_NOCONNECTION) {
                logMessage("calling connect");
                traceManager.connect();
            } else {
                logMessage("calling updateTraceStatus");
                traceManager.updateTraceStatus();
            }
        } else {
            logMessage("not active, not calling connect or update status");
        }

    }

    @Override
    public void traceManagerDidConnectToTrace(TRCManager manager, TRCDevice traceDevice) {

        // The parameter shadows the field, hence the this. qualifier.
        this.traceDevice = traceDevice;
        updateViews(traceManager.getServiceState());
        traceManager.updateTraceStatus();

    }

    @Override
    public void traceManagerDidDisconnectFromTrace(TRCManager manager, TRCDevice traceDevice) {

        this.traceDevice = null;
        updateViews(traceManager.getServiceState());

        // While the screen is visible, a disconnect leads straight into a new connect attempt.
        if (active) traceManager.connect();

    }

    @Override
    public void traceManagerDidUpdateProperty(TRCManager manager, TRCDevice traceDevice, String property) {

        this.traceDevice = traceDevice;

        // Only status, pending-file and battery changes redraw the views; other properties just
        // update the cached device.
        if (property.equalsIgnoreCase("status") || property.equalsIgnoreCase("pendingFiles") || property.equalsIgnoreCase("batteryLevel")) {
            updateViews(traceManager.getServiceState());
        }

        // The firmware check runs at most once per fragment instance, on the first firmwareVersion
        // update seen while active. An update that arrives while paused leaves the flag false, so
        // a later one can still trigger the check.
        if (!readyToCheckFirmware) {
            if (property.equalsIgnoreCase("firmwareVersion")) {
                if (active) {

                    // check for firmware update
                    final String firmwareVersion = traceDevice.getFirmwareVersion();

                    // save version
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Exceptions are ignored. If saving the setting throws, the flag stays
                            // false and the next firmwareVersion update tries again.
                            try {
                                AppConfig.getApiInstance().setStringSettingForKey("trace_firmware_version", firmwareVersion);
                                readyToCheckFirmware = true;
                                checkForFirmwareUpdate();
                            } catch (Exception e) {}
                        }
                    });

                }
            }
        }

    }

    @Override
    public void traceManagerStartedSync(TRCManager manager) {

        ARAnalytics.track(getActivity(),"EVENT_SYNC_STARTED");

        // disable upload until after sync
        UploadService.setAllowComplete(getActivity(),false);

        progress = 0;
        // Both counters start from the device's pending count until the session callbacks replace
        // them.
        downloadedFiles = traceDevice.getPendingFiles();
        totalFiles = traceDevice.getPendingFiles();

        updateViews(traceManager.getServiceState());
    }

    @Override
    public void traceManagerSyncingSession(TRCManager manager, Integer sessionIndex, Integer totalSessions, double progress) {

        // Redraws only when the whole percentage changes. It compares against the value the
        // downloading fragment holds: for example, 41.2 after 41.0 is skipped, while 42.0 redraws.
        if (traceDownloadingFragment.progress!=(int)progress) {
            // Qualified because the parameter named progress shadows the field.
            SyncFragment.this.progress = (int) progress;
            downloadedFiles = sessionIndex;
            totalFiles = totalSessions;
            updateViews(traceManager.getServiceState());
        }

    }

    @Override
    public void traceManagerDidSyncFile(TRCManager manager, String file) {

    }

    @Override
    public void traceManagerCompletedSync(TRCManager manager, Integer totalSessions) {

        ARAnalytics.track(getActivity(),"EVENT_SYNC_COMPLETE");

        // enable upload and trigger uploader if needed
        UploadService.setAllowComplete(getActivity(), true);
        UploadService.sendUploadCommand(getActivity());

        // Set before updateViews so the redraw shows the completed panel whatever state the
        // manager reports.
        showingCompletedFragment = true;
        this.totalFiles = totalSessions;
        updateViews(traceManager.getServiceState());

    }

    @Override
    public void traceManagerSyncFailed(TRCManager manager) {

        ARAnalytics.track(getActivity(),"EVENT_SYNC_FAILED");

        // enable upload and trigger uploader if needed
        UploadService.setAllowComplete(getActivity(), true);
        UploadService.sendUploadCommand(getActivity());

        updateViews(traceManager.getServiceState());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.main_firmware_sync_failed_title));
        builder.setMessage(getString(R.string.main_firmware_sync_failed_body));
        builder.setPositiveButton(getString(R.string.main_firmware_update_failed_support), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The support button posts a navigation event on the default EventBus instead of
                // starting an activity itself.
                EventBus.getDefault().post(new NavigationEvent().path("contact/support").build());
            }
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void traceManagerFirmwareUpdated(TRCManager manager, final boolean success) {

        // Also called synchronously from traceFirmwareDownloadAvailable with false, so the dialog
        // work is posted to the UI thread whatever the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // send result for diagnostics
                if (success) {
                    ARAnalytics.track(getActivity(),"EVENT_FIRMWARE_UPDATE_SUCCESS");
                    firmwareManager.updateComplete(getActivity());
                } else {
                    ARAnalytics.track(getActivity(),"EVENT_FIRMWARE_UPDATE_FAILED");
                    // clear the last update prompt time
                    AppConfig.getApiInstance().setIntegerSettingForKey("last_prompted_firmware_update",0L);
                }

                updatingFirmwareDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                if (success) {
                    builder.setTitle(getString(R.string.main_firmware_update_complete_title));
                    builder.setMessage(getString(R.string.main_firmware_update_complete_body));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            firmwareUpdatedDialog.dismiss();

                        }
                    });
                } else {
                    builder.setTitle(getString(R.string.main_firmware_update_failed_title));
                    builder.setMessage(getString(R.string.main_firmware_update_failed_body));
                    builder.setPositiveButton(getString(R.string.main_firmware_update_failed_support), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), ContactSupport.class);
                            startActivity(intent);

                        }
                    });
                }
                builder.setCancelable(true);

                // Stored so that the OK handler of this same dialog can dismiss it.
                firmwareUpdatedDialog = builder.create();
                firmwareUpdatedDialog.show();
            }
        });

    }

    @Override
    public void traceManagerStartedAGPS(TRCManager manager) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so the dialog stays up until traceManagerAGPSComplete dismisses
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.main_agps_updating_title))
                        .setMessage(getString(R.string.main_agps_updating_body))
                        .setCancelable(false);

                agpsDialog = builder.create();
                agpsDialog.show();
            }
        });

    }

    @Override
    public void traceManagerAGPSComplete(TRCManager manager, final boolean success) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (success) {
                    ARAnalytics.track(getActivity(),"EVENT_AGPS_SUCCESS");
                } else {
                    ARAnalytics.track(getActivity(),"EVENT_AGPS_FAILED");
                }

                // Dismisses the progress dialog, then reuses the same field for the result dialog,
                // so the OK handler below dismisses the result dialog.
                if (agpsDialog!=null) agpsDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                if (success) {
                    builder.setTitle(getString(R.string.main_agps_update_complete_title));
                    builder.setMessage(getString(R.string.main_agps_update_complete_body));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            agpsDialog.dismiss();
                        }
                    });
                } else {
                    builder.setTitle(getString(R.string.main_agps_update_failed_title));
                    builder.setMessage(getString(R.string.main_agps_update_failed_body));
                }

                builder.setCancelable(true);
                agpsDialog = builder.create();
                agpsDialog.show();
            }
        });

    }

    // TRACE FIRMWARE MANAGER DELEGATE EVENTS

    @Override
    public void traceFirmwareDownloadAvailable(List<File> firmwareFiles) {

        // A null or empty list is treated as a failed update and reported through
        // traceManagerFirmwareUpdated.
        if (firmwareFiles!=null && firmwareFiles.size()>0) {
            traceManager.updateFirmware(firmwareFiles);
        } else {
            traceManagerFirmwareUpdated(traceManager,false);
        }

    }

    @Override
    public void traceFirmwareUpdateAvailable(final String newVersion) {

        // prompt to update firmware
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                long lastPrompt = AppConfig.getApiInstance().getSettingIntegerForKey("last_prompted_firmware_update");
                // Prompts at most once per 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
                // For example, a prompt last answered 23 hours ago is suppressed.
                if (System.currentTimeMillis()-lastPrompt > 86400000L) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.main_firmware_update_available_title))
                            .setMessage(getString(R.string.main_firmware_update_available_body))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.main_update), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    promptFirmwareUpdateDialog.dismiss();
                                    // Both buttons record the prompt time, so choosing Update also
                                    // starts a new 24-hour wait; a failed update resets it to 0.
                                    AppConfig.getApiInstance().setIntegerSettingForKey("last_prompted_firmware_update", System.currentTimeMillis());
                                    startTraceFirmwareUpdate(newVersion);

                                }
                            })
                            .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppConfig.getApiInstance().setIntegerSettingForKey("last_prompted_firmware_update", System.currentTimeMillis());
                                    promptFirmwareUpdateDialog.dismiss();
                                }
                            });

                    promptFirmwareUpdateDialog = builder.create();
                    promptFirmwareUpdateDialog.show();

                }

            }
        });
    }

    @Override
    public void onDevicePaired(BluetoothDevice device) {

    }

    @Override
    public void onDevicePairFailed(BluetoothDevice device) {

    }

    @Override
    public void onBluetoothEnabled() {

        // Reconnects only while resumed. The connect and the redraw are posted to the UI thread
        // together.
        if (active) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ARAnalytics.track(getActivity(), "EVENT_BLUETOOTH_ENABLED");
                    traceManager.connect();
                    updateViews(traceManager.getServiceState());
                }
            });

        }

    }

    // UTILS
    private void logMessage(String msg) {
        try {
            // Logging errors are printed and dropped, so logging can never break a lifecycle
            // method.
            Log.info("SyncFragment"+": "+ msg);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    private void turnBluetoothOn() {
        try {
            // BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth; the
            // catch logs that case, as it does any enable failure.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        } catch (Exception ex) {
            logMessage("bt turn on error: " +  ex);
        }
    }

    /**
     * Static, so it keeps no reference to the fragment and can outlive it inside the sync service.
     */
    private static class RemoteCaller implements TRCService.RemoteCaller {
        @Override
        public void sendUploadCommand(Context ctx) {
            UploadService.sendUploadCommand(ctx);
        }
        @Override
        public PendingIntent getNotificationErrorIntent(Context ctx) {
            Intent intent = new Intent(ctx, ContactSupport.class);
            // Uses request code 0 and no flags, so every call describes the same PendingIntent for
            // the contact-support activity.
            return PendingIntent.getActivity(ctx, 0, intent, 0);
        }
    }


}
