/*
 * Queues messages for a paired wearable and sends them from one background HandlerThread.
 * sendMessage, sendBitmap and sendIntent wrap their data in an Intent, take the wake lock and post
 * it to ServiceHandler. On the handler thread, onHandleIntent unpacks send commands, connects a
 * Wearable API client, sends to nodeId under prefix + action, and then releases the wake lock.
 * start must run before any send call (getInstance does this), and setNodeId must be called first
 * or sends are skipped.
 */
package com.dorrevex.android.common.wear;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorrevex.android.core.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.sytevel.core.util.WakeLocker;
import com.sytevel.core.wear.ByteConverter;

import java.util.concurrent.TimeUnit;

public class TRCWearSender implements WearSender {

	private static final String TAG = "TRCWearSender";
	private static final String TRACE_PATH_PREFIX = "/trace/";
	private static TRCWearSender instance;
	/**
	 * Upper bound for the blocking connect on the handler thread, so a missing connection stalls
	 * each queued message by at most 5000 ms.
	 */
	private final int CONNECTION_TIME_OUT_MS = 5000;

	/**
	 * Stays null until start() runs; sendMessage and sendIntent dereference it directly.
	 */
	private volatile ServiceHandler mServiceHandler;
	private volatile Looper mServiceLooper;
	/**
	 * Target wearable node; while it is null or empty, every send is logged and dropped.
	 */
	private String nodeId;
	private String prefix;
	private Context context;
    private WakeLocker wakeLocker = new WakeLocker("wear.sender");

	private static final String EXTRA_COMMAND = "CMD";
	private static final String COMMAND_SEND = "CSEND";

	private static final String EXTRA_ACTION = "EXTRA_ACTION";
	private static final String EXTRA_PAYLOAD = "EXTRA_PAYLOAD";

	/**
	 * Creates and starts the singleton on the first call; the context from that first call is
	 * kept, and contexts passed on later calls are ignored.
	 */
	public static TRCWearSender getInstance(Context context) {
		if (instance == null) {
			synchronized (TAG) {
				if (instance == null) {
					instance = new TRCWearSender(context);
					instance.start();
				}
			}
		}
		return instance;
	}

	private TRCWearSender(Context context) {
		// Built once from a string resource, so action "stats" is sent to "/trace/S/stats", where
		// S is that resource's value.
		prefix = TRACE_PATH_PREFIX + context.getResources().getString(R.string.app_sport_string) + "/";
		this.context = context;
	}

	private void sendMessageToWear(String action, byte[] payload) {
		try {
			if (!TextUtils.isEmpty(this.nodeId)) {
				Log.d(TAG, "sendMessageIntent action=" + action);

                // A new client is built and connected with a blocking wait for every message,
                // which is why this only runs on the handler thread.
                GoogleApiClient client = new GoogleApiClient.Builder(this.context)
                        .addApi(Wearable.API)
                        .build();

                client.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);
                Wearable.MessageApi.sendMessage(client, nodeId, prefix + action, payload);
                client.disconnect();
			} else {
				Log.w(TAG,
						"sendMessageIntent action=" + action
								+ " SKIPPED, no nodeId!");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not send message " + action, e);
			e.printStackTrace();
		}
	}

	protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				String command = intent.getStringExtra(EXTRA_COMMAND);
				if (command != null) {
					// Intents whose command is not CSEND, such as those from sendIntent, send
					// nothing here and only release the wake lock.
					if (command.equals(COMMAND_SEND)) {
						String action = intent.getStringExtra(EXTRA_ACTION);
						byte[] payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
						sendMessageToWear(action, payload);
					}
				}
			}

        // Balances the acquire made for this message in sendMessage or sendIntent; it runs for
        // every intent that reaches this method, whatever its command.
        wakeLocker.release(context, "wear.handleMessage");
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	public void sendMessage(String action, byte[] payload) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_COMMAND, COMMAND_SEND);
		intent.putExtra(EXTRA_ACTION, action);
		intent.putExtra(EXTRA_PAYLOAD, payload);
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = intent;

        // Acquired before posting so the device stays awake until the handler thread finishes and
        // releases it.
        wakeLocker.acquire(context, "wear.sendMessage");

		mServiceHandler.sendMessage(msg);
	}

	/**
	 * Sends the bitmap to the connected wearable.
	 * 
	 * @param action
	 *            - the path to then send the bitmap data
	 * @param url
	 *            - the URL that identifies this data
	 * @param bitmap
	 *            - the bitmap to send
	 */
	@Override
	public void sendBitmap(Bitmap bitmap, String action, String url) {
		// ByteConverter packs the bitmap and url into one payload, which then follows the same
		// queued path as sendMessage.
		byte[] payload = ByteConverter.getBytesFromBitmap(bitmap, url);
		Log.d(TAG, "Sending image data, size=" + payload.length);
		this.sendMessage(action, payload);
	}

	@Override
	public void sendIntent(Intent intent) {
		if (intent != null) {
			Message msg = mServiceHandler.obtainMessage();
			msg.obj = intent;

            wakeLocker.acquire(context, "wear.sendIntent");

			mServiceHandler.sendMessage(msg);
		}
	}

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.obj != null) {
				// msg.obj must be an Intent; both senders in this class only post Intents.
				onHandleIntent((Intent) msg.obj);
			} else {
				Log.d(TAG, "msg for intent is not good");
			}
		}
	}

	/**
	 * getLooper blocks until the new thread's looper exists, so the handler is usable on return;
	 * each further call starts another thread and replaces the handler.
	 */
	public void start() {
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

    @Override
    public WakeLocker getWakeLocker() {
        return wakeLocker;
    }
}
