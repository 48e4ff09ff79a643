/*
 * Runs upload commands that arrive as intents. The static send and set helpers put a command code
 * and any extras into an intent and start the service. onHandleIntent then passes each code to the
 * UploadManager built in onCreate. The manager reports back through uploadDelegate, whose
 * callbacks update the uploading flag and post UploadProgressEvent codes on the default EventBus;
 * when the upload completes, the service cancels its notification and stops itself. allowComplete
 * is shared by the set-allow command, TraceSyncEvent delivery and the delegate's completion check,
 * and it is always written under locker.
 */
package com.dorrevex.android.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.UploadProgressEvent;
import com.dorrevex.android.core.R;
import com.sytevel.core.util.ExLog;
import com.sytevel.models.TraceSyncEvent;
import com.sytevel.trace.lib.UploadComment;
import com.sytevel.trace.lib.UploadManager;
import com.sytevel.trace.lib.UploadManagerDelegate;
import com.sytevel.trace.lib.UploadManagerStatus;
import com.sytevel.util.CLogImpl;

import de.greenrobot.event.EventBus;

public class UploadService extends ARIntentService
{
	public final static String TAG = "UploadService";
	// intent extras
	public static final String EXTRA_COMMAND = "EXTRA_COMMAND";
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public static final String EXTRA_DATA    = "EXTRA_DATA";
	public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
	// commands
	public static final int CMD_UPLOAD           = 2;	
	public static final int CMD_GET_UPLOAD_STATUS= 3;
	public static final int CMD_SET_ALLOW_COMPLETE= 4;
	public static final int CMD_UPLOAD_ONLY		 = 5;
	public static final int CMD_ALL_DONE		 = 6;
	public static final int CMD_COMMENT			 = 7;

	// job types
	public static final int JOB_TYPE_UPLOAD_VISIT     = 100;	
	public static final int JOB_TYPE_UPLOAD_COMMENT   = 200;
	public static final int JOB_TYPE_UPLOAD_VIDEO     = 300;
	public static final int JOB_TYPE_SYNC_VISIT       = 400;
	public static final int JOB_TYPE_SYNC_VISITS      = 500;
	
	// state
	private Object locker = new Object();
	/**
	 * Set by the delegate callbacks; while true, a status request reports the stored progress
	 * instead of checking connectivity.
	 */
	private boolean uploading   = false;
	private boolean allowUpload = true;
	/**
	 * Returned to the UploadManager when it asks whether it may complete; written under locker by
	 * CMD_SET_ALLOW_COMPLETE and by onEvent.
	 */
	private boolean allowComplete = true;
	/**
	 * Percentage from 0 to 100, computed in sendProgressChangedEvent and reported by status
	 * requests while uploading.
	 */
	private double progress = 0;
	private boolean processing = false;
	/**
	 * Refreshed by checkConnectivity just before sendGetUploadStatusEvent reads it.
	 */
	private boolean connectionAvailable = true;
	private boolean wifiAvailable = false;
	
	// resources
	private UploadManager uploadManager; 
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	public static final int ONGOING_NOTIFICATION = 1001;
	
	// constructors
	public UploadService() { this("UploadService"); }
	public UploadService(String name) {
		super(name);
		
		AppConfig.isSnowApp();
	}
	
	private int filesTotal = 0;
	private int filesUploaded = 0;
	private int filesFailed = 0;
	private int operations  = 0;
	
	// upload callback
	UploadManagerDelegate uploadDelegate = new UploadManagerDelegate(){	
		public boolean shouldUploadManagerComplete(UploadManagerStatus status)
		{
			// Answers with the flag that onEvent clears on TraceSyncEvent type 1 and sets again on
			// types 3 and 4, or with whatever CMD_SET_ALLOW_COMPLETE last set.
			return allowComplete;
		}
		
		public void uploadingStarted()
		{
			uploading = true;
			// Code 2 marks an upload in progress; the progress callback posts the same code with
			// the current percentage.
			EventBus.getDefault().post(new UploadProgressEvent(2,0));
		}

		public void uploadingProgressChanged(UploadManagerStatus status)
		{
			EventBus.getDefault().post(new UploadProgressEvent(2,status.getUploadProgress()));
		}
		
		public void uploadingCompleted(UploadManagerStatus status)
		{
			// Takes the manager's own flag rather than forcing false, so later status requests
			// follow the manager.
			uploading = status.getIsUploading();
			notificationManager.cancel(ONGOING_NOTIFICATION);
			
			// Checks run in order and each later match overrides the earlier one: 16 (no files)
			// beats 64 (video failures), which beats 32 (failures), which beats 8 (all completed),
			// with 1 as the fallback. For 3 completed, 1 failed and 1 video failed, the value goes
			// 1, then 32, then 64, and 64 is posted.
			int evstatus = 1;
			if( status.getFilesCompleted() != 0 && status.getFilesFailed() == 0) {
				evstatus = 8;
				logMessage("UploadService: status = complete");
			}
			
			if( status.getFilesFailed() > 0 ) {
				evstatus = 32;
				logMessage("UploadService: status = failed");
			}
			
			if( status.getVideosFailed() > 0 ) {
				evstatus = 64;
				logMessage("UploadService: status = needs wifi");
			}
			
			if( status.getFilesTotal() == 0 ) {
				evstatus = 16;
				logMessage("UploadService: status = no visits");
			}

			logMessage("UploadService: sendUploadingCompletedEvent");
			EventBus.getDefault().post(new UploadProgressEvent(evstatus,100));
		
			notificationManager.cancel(ONGOING_NOTIFICATION);
			// Leaves the foreground and stops the service only after the final event is posted;
			// onDestroy then cancels the notification again and unregisters from EventBus.
			stopForeground(true);
			stopSelf();
		}
	};
	
	public static void sendGetUploadStatusCommand(Context context)
	{
		// Each helper only builds an intent and calls startService; the work runs later in
		// onHandleIntent, after onCreate has built the upload manager.
		final Intent cmdIntent = new Intent(context, UploadService.class);
		cmdIntent.putExtra(EXTRA_COMMAND, CMD_GET_UPLOAD_STATUS);
		context.startService(cmdIntent);
	}
	
	public static void sendUploadCommand(Context context)
	{
		final Intent cmdIntent = new Intent(context, UploadService.class);
		cmdIntent.putExtra(EXTRA_COMMAND, CMD_UPLOAD);
		context.startService(cmdIntent);
	}
	
	public static void sendUploadComment(Context context,UploadComment comment)
	{
		final Intent cmdIntent = new Intent(context, UploadService.class);
		cmdIntent.putExtra(EXTRA_COMMAND, CMD_COMMENT);
		
		// These keys must match the ones read back in the CMD_COMMENT case of onHandleIntent.
		cmdIntent.putExtra("data_file",comment.getDataFile());
		cmdIntent.putExtra("image_file",comment.getImageFile());
		cmdIntent.putExtra("comment",comment.getComment());
		cmdIntent.putExtra("equipment",comment.getEquipment());
		cmdIntent.putExtra("facebook",comment.getShareFacebook());
		cmdIntent.putExtra("twitter",comment.getShareTwitter());
		cmdIntent.putExtra("visit_id",comment.getVisitId());
		
		context.startService(cmdIntent);
	}

	public static void sendUploadOnlyCommand(Context context)
	{
		final Intent cmdIntent = new Intent(context, UploadService.class);
		cmdIntent.putExtra(EXTRA_COMMAND, CMD_UPLOAD_ONLY);
		context.startService(cmdIntent);
	}

	public static void sendAllDoneCommand(Context context)
	{
		final Intent cmdIntent = new Intent(context, UploadService.class);
		cmdIntent.putExtra(EXTRA_COMMAND, CMD_ALL_DONE);
		context.startService(cmdIntent);
	}

	public static void setAllowComplete(Context context,boolean allow)
	{
		final Intent cmdIntent = new Intent(context, UploadService.class);
		cmdIntent.putExtra(EXTRA_COMMAND, CMD_SET_ALLOW_COMPLETE);
		// Sent as a boolean extra; onHandleIntent ignores the command if this extra is missing.
		cmdIntent.putExtra(EXTRA_MESSAGE, allow);
		context.startService(cmdIntent);
	}
	@Override 
	public void onCreate()	
	{
		super.onCreate();
		
		// Logging is set up before any logMessage call, because logMessage writes through
		// ExLog.log.
		ExLog.initLog(this, new CLogImpl());
		
		// Must exist before onHandleIntent runs, because every upload command calls it directly.
		uploadManager = AppConfig.getInstance(this).getApi().createUploadManager(uploadDelegate);
		
		logMessage("UploadService.onCreate");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		
		// Guards against registering twice; once registered, onEvent receives TraceSyncEvent
		// posts.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Calling super keeps the intent queued for onHandleIntent; START_STICKY asks the system
		// to recreate the service if it is killed.
		super.onStartCommand(intent, flags, startId);
		logMessage("UploadService.onStartCommand");
		return START_STICKY;		
	}
	
	@Override public void onDestroy()
	{
		logMessage("UploadService.onDestroy");
		notificationManager.cancel(ONGOING_NOTIFICATION);
		
		if(EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);

		super.onDestroy();
	}
		
	public void logMessage(String msg)
	{
		ExLog.log.info( msg );
	}
	
	private Notification getNotification(double progress)
	{
		String prefix = getString(R.string.app_intent_prefix);
		Intent notificationIntent = new Intent(prefix + ".Main.action.launch");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		// A new builder is made on every call and replaces the one from onCreate, so no earlier
		// progress or text carries over.
		notificationBuilder = new NotificationCompat.Builder(this);		
		
		notificationBuilder.setSmallIcon(R.drawable.ar_actionbar_icon);
		notificationBuilder.setTicker("Uploading Session...");
		notificationBuilder.setContentTitle("Uploading Session...");
		// Progress is cut to an int against a maximum of 100, so 75.9 shows as 75.
		notificationBuilder.setProgress(100,(int)progress, false);
		notificationBuilder.setContentIntent(pendingIntent);
				
		return notificationBuilder.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without a command gets -1, matches no case and is ignored.
		final int command = intent.getIntExtra(EXTRA_COMMAND, -1);
		
		switch( command ) {
		case CMD_UPLOAD:
			uploadManager.startUpload();
			break;
		case CMD_GET_UPLOAD_STATUS:
			sendGetUploadStatusEvent();
			break;
		case CMD_SET_ALLOW_COMPLETE:
			if( intent.hasExtra(EXTRA_MESSAGE) ) {
				synchronized( locker ) {
					allowComplete = intent.getBooleanExtra(EXTRA_MESSAGE, true);
				}
				logMessage("setting allow complete: " + allowComplete);
			}
			break;
		// Makes the same manager call as CMD_UPLOAD.
		case CMD_UPLOAD_ONLY:
			uploadManager.startUpload();
			break;
		case CMD_COMMENT:
			{
				// Missing extras fall back to null strings, false for both sharing flags and 0 for
				// the visit id.
				UploadComment comment = new UploadComment (
						0,
						intent.getStringExtra("data_file"),
						intent.getStringExtra("image_file"),
						intent.getStringExtra("comment"),
						intent.getStringExtra("equipment"),
						intent.getBooleanExtra("facebook", false),
						intent.getBooleanExtra("twitter", false),
						intent.getLongExtra("visit_id", 0));
				uploadManager.addComment(comment);
				break;
			}
		case CMD_ALL_DONE:
			uploadManager.completeUpload();
			break;
		}	
		
	}
	
	private void sendGetUploadStatusEvent()
	{
		logMessage("UploadService.sendGetUploadStatusEvent");
		// While uploading, posts code 2 with the last stored progress. Otherwise it posts 256 when
		// there is no connection and the manager still holds files, and code 1 with progress 0 in
		// every other case.
		if( uploading ) {
			EventBus.getDefault().post(new UploadProgressEvent(2,progress));
		} else {
			checkConnectivity();
			if( !connectionAvailable && uploadManager.getStatus().getFilesTotal()>0 ) {
				sendProcessingNoInternetEvent();
			} else {
				EventBus.getDefault().post(new UploadProgressEvent(1,0));
			}
		}
	}
	
	private void sendUploadingStartedEvent()
	{
		logMessage("Sending foreground uploading notification");
		EventBus.getDefault().post(new UploadProgressEvent(2,0));
	}

	
	private void sendProgressChangedEvent()
	{
		// The counts are widened to double so the division is not integer division: 2 uploaded and
		// 1 failed out of 4 gives 75.0. With filesTotal at 0 the result is NaN rather than an
		// exception.
		double total     = filesTotal;
		double uploaded  = filesUploaded;
		double failed    = filesFailed;
		progress = (uploaded + failed) / total * 100.0;
		EventBus.getDefault().post(new UploadProgressEvent(2,progress));
	}
	
	private void sendProcessingStartedEvent()
	{
		EventBus.getDefault().post(new UploadProgressEvent(128,100));
	}
	
	private void sendProcessingNoInternetEvent()
	{
		EventBus.getDefault().post(new UploadProgressEvent(256,100));		
	}
	
	private void checkConnectivity()
	{
		logMessage("UploadService.checkConnectivity");
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		
		// With no active network both flags are false; otherwise wifi is judged only from the
		// active network's type.
		if( net!=null ) {
			connectionAvailable = net.isConnected();
			wifiAvailable = (net.getType() == ConnectivityManager.TYPE_WIFI);
		} else {
			connectionAvailable = false;
			wifiAvailable = false;			
		}
		
		logMessage( "UploadService.checkConnectivity end" );
	}
	
	public void onEvent(TraceSyncEvent event) {		
	    synchronized( locker ) {
	    	// Any other event type leaves the flag unchanged.
	    	if( event.getEventType() == 1) {
	    		allowComplete = false;
	    	} else if( event.getEventType() == 3 ) {
	    		allowComplete = true;
	    	} else if( event.getEventType() == 4 ) {
	    		allowComplete = true;
	    	}
	    }
	}
	
	private void uploadCompleted(boolean success)
	{
		// Only the counters change under locker; the progress event and notification update follow
		// outside the lock.
		synchronized( locker ) {
			if( success ) {
				logMessage("file uploaded successfully");
				filesUploaded++;
			} else {
				logMessage("file upload failed");
				filesFailed++;
			}
		}
		sendProgressChangedEvent();
		updateNotification(progress);
	}

	private void updateNotification(double progress)
	{
		notificationManager.notify(ONGOING_NOTIFICATION, getNotification(progress));
	}
}
