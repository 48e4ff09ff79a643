/*
 * Callbacks for watch requests: weather, week stats, starting and stopping recording.
 */
package com.dorrevex.android.common.wear;

public interface TRCWearMsgListener
{
	public void onWeatherRequested();
	public void onWeekStatsRequested( String[] info );
	public void onStartRecordingRequested();
	public void onStopRecordingRequested();
}
