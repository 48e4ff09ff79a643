/*
 * Runs a Looper on its own thread; backgroundHandler is null until run has prepared the Looper,
 * and after that it posts work onto this thread.
 */
package com.sytevel.core.sync.sdk;

import android.os.Handler;
import android.os.Looper;

class BackgroundThread extends Thread
{
	public Handler backgroundHandler;

	@Override
	public void run()
	{
		Looper.prepare();
		backgroundHandler = new Handler();
		Looper.loop();
	}
}
