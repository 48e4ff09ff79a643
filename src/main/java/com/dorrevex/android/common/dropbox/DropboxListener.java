/*
 * Callbacks for a Dropbox sign-in starting, completing with its token, or failing.
 */
package com.dorrevex.android.common.dropbox;

public interface DropboxListener {
	
	public void onAuthorizationStart();
	public void onAuthorizationComplete(String token);
	public void onAuthorizationFailed();
	
}
