/*
 * Process-wide front end for the background TRCService. It starts and binds to the service,
 * forwards each command to it, and fans results out to registered delegates. Every forwarding
 * method first checks that the service reference is set, so calls made before binding completes
 * are dropped, some with only a log line. The expected order is getInstance, onCreate to start the
 * service, onResume to bind and register on the EventBus, then onPause and onDestroy. Sync
 * progress arrives as EventBus events and is turned into delegate callbacks on the main thread.
 */
package com.sytevel.core.sync.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sytevel.core.util.ExLog;
import com.sytevel.models.TraceSyncEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TRCManager {

    /**
     * Only the first call since the last onDestroy creates the manager and records the three
     * directories; later calls return that instance and ignore their arguments. The application
     * context is kept, so the singleton does not hold on to the caller's own context.
     */
    public static TRCManager getInstance(Context context,
                                         String downloadsDirectory,
                                         String processDirectory,
                                         String outboxDirectory) {
        if (instance == null) {
            instance = new TRCManager(context.getApplicationContext());
            instance.downloadsDirectory = downloadsDirectory;
            instance.processDirectory = processDirectory;
            instance.outboxDirectory = outboxDirectory;
        }
        return instance;
    }

    private TRCManager(Context context) {
        this.context = context;
        boundToService = false;
        delegates = new ArrayList<TRCManagerDelegate>();
        ExLog.log.info("TraceManager created new instance");
    }

    /**
     * TraceManager lifecycle
     */
    public void onCreate() {
        ExLog.log.info("TraceManager onCreate");
        // The directories travel to the service as intent extras. startService keeps the service
        // running independently of the binding made later in onResume.
        Intent sppServiceIntent = new Intent(context, com.sytevel.core.sync.sdk.TRCService.class);
        sppServiceIntent.putExtra("process_dir", processDirectory);
        sppServiceIntent.putExtra("outbox_dir", outboxDirectory);
        sppServiceIntent.putExtra("downloads_dir", downloadsDirectory);
        context.startService(sppServiceIntent);
    }

    public void onResume() {
        if (traceService != null) {
            ExLog.log.info("TraceManager onResume adding listener");
            for (TRCManagerDelegate delegate : delegates) {
                traceService.addListener(delegate);
            }
        } else {
            ExLog.log.info("TraceManager onResume binding to service");
            // On the first resume the service reference does not exist yet, so listeners are added
            // later in onServiceConnected. BIND_ABOVE_CLIENT marks the service as more important
            // than this client's own process.
            Intent sppServiceIntent = new Intent(context, TRCService.class);
            context.bindService(sppServiceIntent, serviceConnection, Context.BIND_ABOVE_CLIENT);
        }

        // The guard is needed because EventBus throws if the same subscriber is registered twice,
        // and onResume may run repeatedly.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void onPause() {
        if (traceService != null) {
            ExLog.log.info("TraceManager onPause removing listener");
            // Delegates stay in the list, so the next onResume can add them back as listeners.
            for (TRCManagerDelegate delegate : delegates) {
                traceService.removeListener(delegate);
            }
        }

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    public void onDestroy() {
        ExLog.log.info("TraceManager onDestroy");
        // resetJobs runs first, while the service reference is still valid.
        resetJobs();
        if (boundToService) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A service in the foreground is left running and traceService stays set. The instance is
        // cleared in every case, so the next getInstance builds a new manager.
        if (traceService != null && !traceService.isForeground()) {
            ExLog.log.info("TraceManager stopping service safely");
            traceService.stopServiceSafely();
            traceService = null;
            boundToService = false;
        }
        instance = null;
    }

    /**
     * Delegates
     */
    public void addDelegate(TRCManagerDelegate delegate) {
        // The list is an ArrayList, so adding the same delegate twice makes it receive each
        // callback twice; removeDelegate drops only one entry.
        delegates.add(delegate);
        if (traceService != null) {
            traceService.addListener(delegate);
        }
    }

    public void removeDelegate(TRCManagerDelegate delegate) {
        delegates.remove(delegate);
        if (traceService != null) {
            traceService.removeListener(delegate);
        }
    }

    /**
     * Connection
     */
    public TRCServiceState getServiceState() {
        // Reports TRC_NOCONNECTION whenever no service is bound, whatever state the device is
        // actually in.
        return traceService != null ? traceService.getServiceState() : TRCServiceState.TRC_NOCONNECTION;
    }

    public void connect() {
        if (traceService != null) {
            ExLog.log.info("TraceManager connect");
            traceService.connect(true);
        } else {
            ExLog.log.info("TraceManager connect (traceService = null)");
        }
    }

    /**
     * Differs from connect only by passing false instead of true to the service's connect.
     */
    public void connectWithoutLED() {
        if (traceService != null) {
            ExLog.log.info("TraceManager connect");
            traceService.connect(false);
        } else {
            ExLog.log.info("TraceManager connect (traceService = null)");
        }
    }

    public void disconnect() {
        if (traceService != null) {
            ExLog.log.info("TraceManager disconnect");
            traceService.disconnect();
        } else {
            ExLog.log.info("TraceManager disconnect (traceService = null)");
        }
    }

    public void stopSearchingForDevice()
    {
        if (traceService!=null) {
            traceService.stopSearchingForDevice();
        }
    }

    public void updateEdr() {
        if (traceService != null) {
            traceService.updateEdrStatus();
        }
    }

    public void resetJobs() {
        if (traceService != null) {
            traceService.resetJobs();
        }
    }

    /**
     * Status
     */
    public void updateTraceStatus() {
        if (traceService != null) {
            ExLog.log.info("TraceManager updateTraceStatus");
            traceService.updateTraceStatus();
        }
    }

    public void updateTraceRecordingStatus()
    {
        if (traceService!=null) {
            traceService.updateTraceRecordingStatus();
        }
    }

    public void updateTraceBatteryStatus()
    {
        if (traceService!=null) {
            traceService.updateTraceBattery();
        }
    }

    public void updateTraceMaxSpeed()
    {
        if (traceService!=null) {
            traceService.updateTraceMaxSpeed();
        }
    }

    public void updateTraceAltitude()
    {
        if (traceService!=null) {
            traceService.updateTraceAltitude();
        }
    }

    public void updateTraceGPSSignalStrength()
    {
        if (traceService!=null) {
            traceService.updateTraceGPSSignalStrength();
        }
    }

    public void updateTraceSessionLength()
    {
        ExLog.log.debug("TPROP:Asking Trace for session length");

        if (traceService!=null) {
            traceService.updateTraceSessionLength();
        }
    }

    /**
     * Record/Sync
     */
    public void sync(TRCService.RemoteCaller remoteCaller) {
        if (traceService != null) {
            ExLog.log.info("TraceManager downloadFiles");
            traceService.sync(remoteCaller);
        }
    }

    public void startRecording() {
        if (traceService != null) {
            ExLog.log.info("TraceManager startRecording");
            traceService.startRecording();
        }
    }

    public void stopRecording() {
        if (traceService != null) {
            ExLog.log.info("TraceManager stopRecording");
            traceService.stopRecording();
        }
    }

    public void resetMaxVelocity()
    {
        if (traceService!=null) {
            ExLog.log.info("TraceManager resetMaxVelocity");
            traceService.resetMaxVelocity();
        }
    }

    public void requestGPSSatelliteInfo(byte prn)
    {
        if (traceService!=null) {
            ExLog.log.info("TraceManager requestGPSSatelliteInfo");
            traceService.requestGPSSatelliteInfo(prn);
        }
    }

    public void setLED(int ledStatus, int duration)
    {
        if (traceService!=null) {
            ExLog.log.info("TraceManager setLED " + ledStatus);
            traceService.setLED(ledStatus, duration);
        }
    }

    /**
     * Firmware update
     */
    public void updateFirmware(List<File> updateFiles) {
        if (traceService != null) {
            ExLog.log.info("TraceManager updateFirmware with files: " + updateFiles.size());
            traceService.updateFirmware(updateFiles);
        }
    }

    public void enabledEdr() {
        if (traceService != null) {
            ExLog.log.info("TraceManager enabledEdr");
            traceService.enabledEdr();
        }
    }

    public TRCDevice getTraceDevice() {
        TRCDevice td = null;

        if (traceService!=null) {
            // Reads the service class's static device, but returns it only while this manager
            // holds a service reference; otherwise it returns null.
            td= TRCService.getTraceDevice();
        }

        return td;
    }

    public void setTraceDevice(TRCDevice td) {

        if (traceService!=null) {
            traceService.setTraceDevice(td);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to TRCService.LocalBinder, which works only when the service runs
            // in this process.
            boundToService = true;
            traceService = ((TRCService.LocalBinder) service).getService();
            // If initialize fails, delegates are neither added as listeners nor told the service
            // is ready. traceService stays set, so later forwarding calls still reach the service.
            if (traceService.initialize(instance, downloadsDirectory, processDirectory, outboxDirectory)) {
                for (TRCManagerDelegate delegate : delegates) {
                    traceService.addListener(delegate);
                    delegate.traceManagerTraceServiceReady(instance);
                }
                ExLog.log.info("TraceManager trace service connected");
            } else {
                ExLog.log.error("TraceManager Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Listeners are removed before the reference is cleared. boundToService is left true,
            // so onDestroy still calls unbindService.
            for (TRCManagerDelegate delegate : delegates) {
                traceService.removeListener(delegate);
            }
            traceService = null;
            ExLog.log.info("TraceManager trace service disconnected");
        }
    };

    /**
     * EventBus delivers onEventMainThread on the main thread. Event types map to callbacks as 1
     * started, 2 session progress, 3 completed with total sessions, 4 failed, and 5 one file
     * synced; any other type is ignored.
     */
    public void onEventMainThread(TraceSyncEvent event) {
        if (event.getEventType() == 2) {
            // Actualiza el progreso del session
            for (TRCManagerDelegate delegate : delegates) {
                delegate.traceManagerSyncingSession(this, event.getSessionsRemaining(), event.getTotalSessions(), event.getProgress());
            }
        } else if (event.getEventType() == 1) {
            for (TRCManagerDelegate delegate : delegates) {
                delegate.traceManagerStartedSync(this);
            }
        } else if (event.getEventType() == 3) {
            for (TRCManagerDelegate delegate : delegates) {
                delegate.traceManagerCompletedSync(this, event.getTotalSessions());
            }
        } else if (event.getEventType() == 4) {
            for (TRCManagerDelegate delegate : delegates) {
                delegate.traceManagerSyncFailed(this);
            }
        } else if (event.getEventType() == 5) {
            for (TRCManagerDelegate delegate : delegates) {
                delegate.traceManagerDidSyncFile(this, event.getFile());
            }
        }
    }

    private String downloadsDirectory;
    private String processDirectory;
    private String outboxDirectory;
    private Context context;
    private Boolean boundToService;
    private TRCService traceService;
    private List<TRCManagerDelegate> delegates;
    private static TRCManager instance;
    private static final String TAG = "TRCManager";
}
