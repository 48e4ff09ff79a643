package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.sync.sdk.TRCBluetoothLEManager;
import com.sytevel.core.sync.sdk.TRCBluetoothLEManagerDelegate;
import com.sytevel.core.util.ExLog;

import de.greenrobot.event.EventBus;

import java.util.UUID;

/**
 * The LEJob class 
 */
public class LEJob extends Job implements TRCBluetoothLEManagerDelegate {
	
	/*
	 * Members
	 */
	
	protected TRCBluetoothLEManager leManager;
	
	/** 
	 * Creates a new LE job
	 */
	public LEJob(String name, TRCBluetoothLEManager leManager) {
		super(name);
		
		// Subclasses replace this in their constructors after super(); 5000 ms.
		setTimeout(1000 * 5); // set a default 5 second timeout for all LE operations
		
		this.leManager = leManager;
	}

	@Override
	public void run() {
		// Subclasses call super.run() first so the onEventAsync handlers below receive manager
		// events.
		EventBus.getDefault().register(this);
	}

	@Override
	public void cancel() {
		logMessage(getName() + " canceled");
		
		super.cancel();
	}

	@Override
	public void completed() {
		logMessage(getName() + " completed");

        // Checked first so completion works whether or not run() registered this job.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.completed();
	}

    @Override
	public void failed() {
		logMessage(getName() + " failed");

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.failed();
	}

    /**
     * EventBus runs onEventAsync methods on a background thread. Every registered job gets every
     * event, so subclasses filter by characteristic UUID themselves.
     */
    public void onEventAsync(LEWriteCompletedEvent event) {
        bleManagerWriteCompleted(event.getCharacteristicUUID(), event.isSuccess());
    }

    public void onEventAsync(LEReadCompletedEvent event) {
        bleManagerReadCompleted(event.getCharacteristicUUID(), event.getData());
    }

    public void onEventAsync(LEDisconnectedEvent event) {
        bleManagerDisconnected();
    }

    public void onEventAsync(LEConnectedEvent event) {
        bleManagerConnected();
    }
	
	/*
	 * L E   M A N A G E R   D E L E G A T E    M E T H O D S
	 */
	
	@Override
	public void bleManagerStartedSearching() {
		// override me
	}

	@Override
	public void bleManagerStoppedSearching() {
		// override me
	}

	@Override
	public void bleManagerConnected() {
		// override me
	}

	@Override
	public void bleManagerDisconnected() {
		// By default any disconnect during an LE job fails it; the connect and disconnect jobs
		// override this.
		failed();
	}

	@Override
	public void bleManagerReadCompleted(UUID charUUID, byte[] value) {
		// override me
	}

	@Override
	public void bleManagerWriteCompleted(UUID charUUID, boolean success) {
		// override me
	}
	
	/*
	 * U T I L I T Y
	 */

    protected void logMessage (String msg) {
        try {
            // Logging errors are caught so they cannot interrupt a job.
            ExLog.log.info("LEJob: " + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
