/*
 * Names the string actions exchanged with a wearable, covering recording control, speed reset,
 * data resort, echo, and the state, stats, leaderboard, weather, toast and tool data that travel
 * between phone and watch.
 */
package com.dorrevex.android.common.wear;

/**
 * Holds only constants, each a short code. TRCWearMsgListenerService splits every incoming message
 * path on '/' and uses the last segment as the action name. These values must therefore stay
 * distinct and must not contain '/', or the name the processor sees would no longer match.
 */
public class TRCWearAction
{
	    //--------------------------------------------------
		// Record mode
	    public static final String RECORD_MODE = "REC_MODE";
		
		//--------------------------------------------------
		// Start recording
	    public static final String START_RECORDING = "REC_START";

		//--------------------------------------------------
		// Stop recording
	    public static final String STOP_RECORDING = "REC_STOP";

		//--------------------------------------------------
		// Pause recording
	    public static final String PAUSE_RECORDING = "REC_PAUSE";
	    		
		//--------------------------------------------------
		// Resume recording
	    public static final String RESUME_RECORDING = "REC_RESUME";
	    

	    //--------------------------------------------------
	    // reset max speed
	    public static final String RESET_MAX_SPEED = "RESET_SPEED";
	    
	    
	    //--------------------------------------------------
	    // resort data
	    public static final String RESORT_DATA = "RESORT";
	    
	    //--------------------------------------------------
	    // echo
	    public static final String ECHO = "ECHO";
	    
	    //--------------------------------------------------
	    // recording state
	    public static final String RECORDING_STATE = "REC_STATE";
	    
	    //--------------------------------------------------
	    // live stats info
	    public static final String LIVE_DATA = "LIVE_DATA";
	    
	    //--------------------------------------------------
	    // last known session stats
	    public static final String LATEST_KNOWN_SESSION_STATS = "LAST_SESSION";
	    
	    //--------------------------------------------------
	    // week stats info
	    public static final String WEEK_STATS = "WEEK_STATS";
	    
	    //--------------------------------------------------
	    // year stats info
	    public static final String YEAR_STATS = "YEAR_STATS";
	    
	    //--------------------------------------------------
	    // leader board
	    public static final String LEADERBOARDS = "LEADER";
	    
	    //--------------------------------------------------
	    // leader avatar
	    public static final String LEADER_AVATAR = "LEADER_AVA";
	    
	    //--------------------------------------------------
	    // weather
	    public static final String WEATHER = "WEATHER";
	    
	    //--------------------------------------------------
	    // show toast
	    public static final String TOAST = "TOAST";
	    
	    //--------------------------------------------------
	    // tool stats
	    public static final String TRTOOL_STATS = "TRTOOL_STATS";
	    
}
