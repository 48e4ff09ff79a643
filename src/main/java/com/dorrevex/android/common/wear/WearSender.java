package com.dorrevex.android.common.wear;

import android.content.Intent;
import android.graphics.Bitmap;

import com.sytevel.core.util.WakeLocker;

public interface WearSender {

	/**
	 * Send a message to the Wear device
	 * 
	 * @param action - the path to send the message over, will be concatenated to Trace standard path
	 * @param payload - the content of the message
	 */
	void sendMessage(String action, byte[] payload);

	/**
	 * Send a bitmap to the Wear device
	 * 
	 * @param action - the path to send the message over, will be concatenated to Trace standard path
	 * @param url - reference URL for the bitmap being sent
	 * @param bitmap - the Bitmap to sent to the Wear device
	 */
	void sendBitmap(Bitmap bitmap, String action, String url);

	/**
	 * Send intent
	 * 
	 * @param intent - the intent to handle on the sender thread
	 */
	void sendIntent(Intent intent);

    /**
     * The lock held from the moment a message is queued until it has been handled.
     */
    WakeLocker getWakeLocker();
}
