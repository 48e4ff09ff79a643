/*
 * Receives messages from a wearable node and stores the id of the last sending node in shared
 * preferences. It passes each message's action and payload to TRCWearProcessor. Any message the
 * processor does not accept is rebroadcast inside this app's package as WEAR_MANAGER_BROADCAST,
 * with the action and payload as extras. onCreate must run first: it builds the sender and
 * processor and restores the saved node id, so replies can go out before any message arrives.
 * Start intents are handed to the sender.
 */
package com.dorrevex.android.common.wear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dorrevex.android.common.AppConfig;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class TRCWearMsgListenerService extends WearableListenerService
{
	String nodeId; 
	private SharedPreferences preferences;
	
	private static final String TAG = "TRCWearService";
	
	private static final String WEAR_MANAGER_BROADCAST = "WEAR_MANAGER_BROADCAST";
	private static final String EXTRA_ACTION = "EXTRA_ACTION";
	private static final String EXTRA_PAYLOAD = "EXTRA_PAYLOAD";
	
	private TRCWearSender sender;
	private TRCWearProcessor processor;

	@Override
	public void onCreate()
	{
		Log.d(TAG, "WearMsgListenerService onCreate");
		super.onCreate();

		AppConfig.getInstance(this);

		sender = TRCWearSender.getInstance( getApplicationContext() );
		processor = TRCWearProcessor.getInstance( this, sender );
		processor.onCreate();
		// Runs after the sender exists, because restoreState passes the stored id to it; an empty
		// string is used when no id was saved.
		restoreState();
	}

	private void restoreState()
	{
	    preferences = getSharedPreferences("wearservice", Context.MODE_PRIVATE);
	    nodeId = preferences.getString("lastNodeId", "");
	    sender.setNodeId(nodeId);
	}

	private void saveState()
	{
		if(preferences==null)
			preferences = getSharedPreferences("wearservice", Context.MODE_PRIVATE);
		
		// commit writes synchronously, so the id is stored before this method returns.
		preferences.edit().putString("lastNodeId",nodeId).commit();
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "WearMsgListenerService onStartCommand");
		sender.sendIntent( intent );

		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
    	// Any exception here is printed and the message is dropped.
    	try{
	        // update nodes with last known id
	        String newNodeId = messageEvent.getSourceNodeId();
	        // Stores the id only when it is non-empty and different, so repeated messages from the
	        // same node don't rewrite preferences.
	        if(!TextUtils.isEmpty(newNodeId) && !newNodeId.equals(nodeId)) {
	            nodeId = newNodeId;
	        	saveState();
	        }
	        
	        TRCWearSender.getInstance(getApplicationContext()).setNodeId(nodeId);
	        
	        String[] parts = messageEvent.getPath().split("/");
	        // The action is the last path segment, so a path ending in "/REC_START" gives
	        // "REC_START".
	        String action = parts[parts.length - 1];
	        byte[] payload = messageEvent.getData();
	        
	        Log.d(TAG, "onMessageReceived action=" + action);
	        if( !processor.processMessageFromWear(action, payload) ) {
	        	Intent intent = new Intent();
		        intent.setAction(WEAR_MANAGER_BROADCAST);
		        intent.setPackage(getPackageName());
		        intent.putExtra(EXTRA_ACTION, action);
		        intent.putExtra(EXTRA_PAYLOAD, payload);
		        sendBroadcast(intent);
		        Log.d(TAG, "sent broadcast");
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        }

    }
 }
