/*
 * Forwards each LogInterface call to the static Log library; init loads the app config, then
 * starts the trace log at debug level.
 */
package com.sytevel.util;

import android.content.Context;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.core.util.LogInterface;
import com.sytevel.core.util.SDCardController;
import com.sytevel.trace.lib.Log;

public class CLogImpl implements LogInterface {

	protected String logFilePrefix = "/tracelog";

	@Override
	public void debug(String msg) {
		Log.debug(msg);
	}

	@Override
	public void init(String version, Context context) {
		AppConfig.getInstance(context);
		// The log file path is the logs directory plus logFilePrefix, giving ".../tracelog" unless
		// a subclass changes the protected field before init.
		Log.initLog(version, SDCardController.getLogsDirectoryPath(context) + logFilePrefix);
		Log.setLogLevel(Log.LEVEL_DEBUG);
	}

	@Override
	public void error(String msg) {
		Log.error(msg);
	}

	@Override
	public void warn(String msg) {
		Log.warn(msg);
	}

	@Override
	public void info(String msg) {
		Log.info(msg);
	}
}
