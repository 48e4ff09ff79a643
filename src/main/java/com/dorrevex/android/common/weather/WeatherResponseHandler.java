/*
 * Callback receiving either a parsed Weather or a failure message.
 */
package com.dorrevex.android.common.weather;

public interface WeatherResponseHandler {

	public void onComplete(Weather w);
	public void onFailure(String message);
	
}
