/*
 * Plain data holder for one StatsAdapter row: layout picks the row kind, and each row view reads
 * only the fields it shows. Its string fields default to empty.
 */
package com.dorrevex.android.common.adapters;

import android.widget.CompoundButton;

import com.sytevel.views.OnLabeledSeekBarChangeListener;

public class StatsMenuItem {

	/**
	 * Zero by default, which matches no row layout, so the adapter renders a bare empty view.
	 */
	public int layout;
	public String title = "";
	public String description = "";
	public String value = "";
	public int batteryLevel;
	
	// leaderboard fields
	public String leaderTitle = "";
	public String leaderAvatar = "";
	public String leaderValue = "";
	public String leaderRank = "";
	public int runs;
	public int days;
	public int challenges;
	
	public Object context;
	public String userName;
	public String avatarUrl;
	public OnLabeledSeekBarChangeListener seekbarChangeListener;
	public CompoundButton.OnCheckedChangeListener checkedChangeListener;
}
