/*
 * Keeps one Dropbox session per process. It stores the OAuth2 access token in shared preferences,
 * starts sign-in, and finishes it when the host calls onResume after the Dropbox auth screen
 * returns. On a new token it saves it, builds a client through DropboxClientFactory and fetches
 * the account in a background task, whose result sets dropboxUserId and reports to the
 * DropboxListener. authorize has to come before onResume for the token check to run.
 */
package com.dorrevex.android.common.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class DropboxManager {

	
	private boolean isAuthorized = false;
	private Context context;
	private static DropboxManager instance = null;
	private boolean mAuthStarted = false;
	private DropboxListener listener = null;
	private String dropboxUserId = null;
	private String appKey = null;
	
	private final String ACCOUNT_PREFS_NAME = "prefs";
	private final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	private DropboxManager(Context context, String appToken){
		this.appKey = appToken;
		this.context = context;
		// Any stored non-empty token counts as signed in across restarts, without being checked
		// with Dropbox.
		if(!TextUtils.isEmpty(getUserToken())) this.isAuthorized = true;
	}
	
	public static DropboxManager getInstance(Context context, String appToken){
		// Only the first call's context and app key are kept; later arguments are ignored.
		if(instance==null) instance = new DropboxManager(context, appToken);
		return instance;
	}
	
	public void setDropboxListener(DropboxListener listener){
		this.listener = listener;
	}
	
	public void authorize(){
		Auth.startOAuth2Authentication(context, appKey);
		// This flag tells the next onResume that a sign-in was launched, so ordinary resumes skip
		// the token check.
		this.mAuthStarted = true;
		if(this.listener!=null) listener.onAuthorizationStart();
	}
	
	public void unauthorize(){
		clearKeys();
		isAuthorized = false;
	}
	
	public String getUserToken(){
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		return prefs.getString(ACCESS_SECRET_NAME, null);
	}
	
	public String getAppToken(){
		return this.appKey;
	}
	
	public String getDropboxUserId(){
		return this.dropboxUserId;
	}
	
	public Boolean isAuthorized(){
		return this.isAuthorized;
	}
	
	public void onResume(){		
		if(mAuthStarted){
			// A null or empty token means no sign-in result was obtained, and the listener is told
			// it failed.
			String token = Auth.getOAuth2Token();
			if(!TextUtils.isEmpty(token)){
				try{
					storeAuth(token);
					isAuthorized = true;
					// buildSession reads the token back from preferences, so storeAuth's
					// synchronous commit has to come first.
					GetCurrentAccountTask act = new GetCurrentAccountTask(buildSession());
					act.execute();
				} catch(IllegalStateException e){
					if(this.listener!=null) listener.onAuthorizationFailed();
				}
			}
			else if(this.listener!=null) listener.onAuthorizationFailed();
			
			// The flag is reset on every outcome so a later onResume does not report the same
			// result again.
			mAuthStarted = false;
		}
	}
	
	private DbxClientV2 buildSession(){
		DropboxClientFactory.init(getUserToken());
		return DropboxClientFactory.getClient();
	}
	
	
	private void storeAuth(String oauth2AccessToken) {
		if (oauth2AccessToken!=null) {
			SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
			SharedPreferences.Editor edit = prefs.edit();
			// ACCESS_KEY_NAME gets only a fixed marker; getUserToken reads the token from
			// ACCESS_SECRET_NAME.
			edit.putString(ACCESS_KEY_NAME, "oauth2:");
			edit.putString(ACCESS_SECRET_NAME, oauth2AccessToken);
			edit.commit();
		}
	}
	
	private void clearKeys() {
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		// This removes every entry in the prefs file, not only the two keys storeAuth writes.
		edit.clear();
		edit.commit();
	}
	
	class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {

        private final DbxClientV2 mDbxClient;
        private Exception mException = null;

        GetCurrentAccountTask(DbxClientV2 dbxClient) {
            mDbxClient = dbxClient;
        }

        @Override
        protected void onPostExecute(FullAccount account) {
            super.onPostExecute(account);
            // Runs on the main thread; a failed lookup leaves dropboxUserId as an empty string
            // rather than null.
            dropboxUserId = account != null ? account.getAccountId() : "";
            if(listener!=null){
	            if (mException == null) {
	                listener.onAuthorizationComplete(getUserToken());
	            } else {
	            	listener.onAuthorizationFailed();
	            }
            }
        }

		@Override
		protected FullAccount doInBackground(Void... params) {
			FullAccount account = null;
            try {
                // Network call on the background thread; a DbxException is kept for onPostExecute
                // instead of ending the task, and null is returned.
                account = mDbxClient.users().getCurrentAccount();
            } catch (DbxException e) {
                mException = e;
            }
            return account;
		}
    }

}
