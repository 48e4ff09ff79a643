/*
 * Lists friend suggestions and lets the user search for, follow and unfollow them. An interactor
 * created in onCreate reports back through friendsInteractorListener: suggestion changes and
 * search result changes refill one of two adapters, and loading events toggle the progress bar.
 * onResume recreates both adapters and, once READ_CONTACTS is granted, runs an AsyncTask that
 * reads every contact email and hands them to the interactor; it then shows the suggestions the
 * interactor already holds. Search text switches the list between the suggestions adapter and the
 * search adapter, and the running flag, true only between onResume and onPause, stops callbacks
 * from touching views while paused.
 */
package com.dorrevex.android.modules.friends;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.activities.ARListActivity;
import com.dorrevex.android.common.models.UpdateUserEvent;
import com.dorrevex.android.core.R;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.FindFriendsInteractor;
import com.sytevel.trace.lib.FindFriendsInteractorListener;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.SuggestedFriend;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows list of available friends or allows search of them
 */
public class FindFriendsActivity extends ARListActivity implements AdapterView.OnItemClickListener {

    public final static String TAG = "FindFriendsActivity";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_READ_CONTACTS = 103;

    private FindFriendsAdapter adapter;
    private FindFriendsAdapter searchAdapter;
    /**
     * Last list taken from interactor.suggestedFriends(); the adapter shows only its filtered
     * subset.
     */
    ArrayList<SuggestedFriend> friends = new ArrayList<>();
    ArrayList<SuggestedFriend> searchResults = new ArrayList<>();
    private SearchView searchView;
    private FindFriendsInteractor interactor;
    /**
     * True while searchAdapter is the list adapter; changed by setSearchingMode and reset by
     * setupAdapter.
     */
    private boolean searching = false;
    /**
     * setLoading, setNoResults and both update methods do nothing while this is false, so
     * interactor callbacks that arrive while paused have no effect on the views.
     */
    private boolean running = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Find Friends");
        // friendsInteractorListener is a field initializer, so it is already set when the
        // interactor is created here.
        interactor = AppConfig.getInstance(this).getApi().createFindFriendsInteractor(friendsInteractorListener);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Find Friends");
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            searching = false;
            // Search is only set up when an action bar exists; otherwise searchView stays null.
            searchView = new SearchView(this);
            actionBar.setCustomView(searchView);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

            // SEARCH TEXT
            searchView.setQueryHint(getString(R.string.find_friends_search_hint));
            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setTextColor(getResources().getColor(R.color.white));
            searchEditText.setHintTextColor(getResources().getColor(R.color.trace_off_white));

            // CLOSE BUTTON
            ImageView searchClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
            // Tints the icon opaque white.
            searchClose.setColorFilter(Color.argb(255, 255, 255, 255));
            searchClose.setAlpha(255);

            // SEARCH ENTER BUTTON
            ImageView searchMag = (ImageView) searchView.findViewById(R.id.search_button);
            searchMag.setColorFilter(Color.argb(255, 255, 255, 255));
            searchMag.setAlpha(255);

            // SEARCH MAGNIFYING GLASS
            ImageView searchMag1 = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            searchMag1.setColorFilter(Color.argb(255, 255, 255, 255));
            searchMag1.setAlpha(255);

            // add a class listener for text search
            searchView.setFocusable(true);
            searchView.setIconified(true);
            searchView.requestFocusFromTouch();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String term) {
                    // Submitting runs the same search as typing; returning true marks the submit
                    // as handled.
                    doSearch(term);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String term) {
                    // Every keystroke starts a search; returning false leaves the change to the
                    // default handling.
                    doSearch(term);
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        running = true;
        ARAnalytics.track(this, "PAGE_FIND_FRIENDS");

        // Fresh empty adapters on every resume mean adapter.isEmpty() holds for
        // findFriendsByEmails, so the contact scan runs again; searching is also reset even if the
        // search box still holds text.
        setupAdapter();

        final ListView listView = getListView();
        listView.setDividerHeight(0);

        if (listView != null) {
            // Tapping a row opens the profile, while the row's txt_value button goes to this
            // activity's onItemClick through the adapter.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SuggestedFriend friend = (SuggestedFriend)parent.getItemAtPosition(position);
                    // Posted sticky so a navigation subscriber that registers later still receives
                    // it.
                    EventBus.getDefault().postSticky(new NavigationEvent().path("/profile").
                            param("user_id", friend.getUserId()));
                }
            });
        } else {
            finish();
        }

        // Without the permission, checkContactsPermission asks for it and the scan starts from
        // onRequestPermissionsResult instead.
        if( checkContactsPermission() ) {
            findFriendsByEmails();
        }

        // Shows suggestions the interactor already holds without waiting for the email scan.
        updateFriendsTable();
    }

    @Override
    public void onPause(){
        running = false;
        if( isFindFriendsRunning() ) {
            // cancel(false) lets doInBackground keep running, but it checks isCancelled before
            // reading rows and before sending emails.
            emailQueryTask.cancel(false);
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Reports every item as handled, including ones not matched above.
        return true;
    }

    public boolean checkContactsPermission() {
        // 0 is PackageManager.PERMISSION_GRANTED, so this is true when the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CONTACTS"},
                    PERMISSIONS_REQUEST_ACCESS_READ_CONTACTS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_READ_CONTACTS) {
            // Runs for a grant or a denial; findFriendsByEmails checks the permission again and
            // returns early if it was denied.
            findFriendsByEmails();
        }
    }

    private void setSearchingMode(boolean needSearchMode) {
        // Swaps adapters only when the mode really changes, so typing more letters keeps the
        // current list.
        if( searching != needSearchMode ) {
            searching = needSearchMode;
            setListAdapter(searching ? searchAdapter : adapter);
        }
    }

    public void doSearch(String term) {
        // A null or empty term leaves search mode: clearing "ann" to "" shows the suggestions
        // adapter, hides the spinner, and shows the empty view only if that adapter has no rows.
        setSearchingMode(!TextUtils.isEmpty(term));
        if (searching) {
            interactor.searchForFriends(term);
        } else {
            setLoading(false);
            setNoResults(adapter == null || adapter.isEmpty());
        }
    }

    /**
     * The current contact scan, kept so onPause can cancel it and so a second scan does not start
     * while one runs.
     */
    AsyncTask<Void, Integer, Integer> emailQueryTask;

    private boolean isFindFriendsRunning() {
        // Status is RUNNING from execute until the task finishes.
        return emailQueryTask != null &&
                emailQueryTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void findFriendsByEmails() {
        // Scans only when no scan is running and no suggestions are shown yet.
        if( !isFindFriendsRunning() && adapter.isEmpty() ) {
            if( ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") != 0 ){
                // NO permission
                Log.debug(TAG + " Done email processing, NO PERMISSION");
                return;
            }

            // The spinner is turned off by onPostExecute only when no emails were found; otherwise
            // the interactor's onLoadingCompleted turns it off.
            setLoading(true);

            emailQueryTask = new AsyncTask<Void, Integer, Integer>() {

                WeakReference<ContentResolver> resolver;

                @Override
                protected void onPreExecute(){
                    resolver = new WeakReference<>(getContentResolver());
                }

                @Override
                protected void onPostExecute(Integer foundRecords) {
                    // foundRecords is also 0 when the cursor is null, the task was cancelled, the
                    // permission was revoked, or the loop threw before counting.
                    if( foundRecords.intValue() == 0 ) {
                        setLoading(false);
                    }
                }

                @Override
                protected Integer doInBackground(Void... dummies) {
                    int foundRecs = 0;
                    Log.debug(TAG + " Starting email collection");
                    String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA};
                    // Fetches only the address column and skips rows whose address is an empty
                    // string.
                    String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
                    try {
                        Cursor emailCur = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                projection,
                                filter,
                                null, null);
                        Log.debug(TAG + " Email query executed, collecting results");
                        if (emailCur != null) {
                            if( !isCancelled() ) {
                                try {
                                    int idx = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                                    ArrayList<SuggestedFriend> suggestedFriends = new ArrayList<SuggestedFriend>();
                                    while (emailCur.moveToNext()) {
                                        String email = emailCur.getString(idx);
                                        ArrayList<String> emails = new ArrayList<String>();
                                        emails.add(email);
                                        // Each email becomes its own SuggestedFriend with user id
                                        // 0 and only the email list set, so a contact with two
                                        // addresses gives two entries.
                                        suggestedFriends.add(new SuggestedFriend(0, "", "", false, "", emails, ""));
                                    }
                                    foundRecs = suggestedFriends.size();
                                    Log.debug(TAG + " Collected " + foundRecs + " emails, sending to the server");
                                    if (foundRecs > 0) {
                                        if( !isCancelled() ) {
                                            // Called on the background thread, and only when at
                                            // least one email was found and the task is not
                                            // cancelled.
                                            interactor.findFriendsWithEmails(suggestedFriends);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    // Closes the cursor even when reading rows throws.
                                    emailCur.close();
                                }
                            }
                        }
                    } catch (SecurityException ex) {
                        // contacts permission was revoked, report what was found so far
                    } finally {
                        // Logs the count on every path, including a revoked permission.
                        Log.debug(TAG + " Done email processing, found emails: " + foundRecs );
                    }
                    return foundRecs;
                }
            };

            // This may not realy collect any email addresses but will make the call to the server async
            emailQueryTask.execute();

        }

    }

    private void updateFriendsTable() {
        // Refills only while visible and showing suggestions; it is called from onResume and
        // onFriendsChanged.
        if( running && !searching ) {
            adapter.clear();
            // Entries without a positive user id, and the current user, are left out of the list.
            long meId = AppConfig.getApiInstance().currentUser().getUserId();
            friends = interactor.suggestedFriends();
            for( SuggestedFriend friend: friends ) {
                if( (friend.getUserId()>0) && (friend.getUserId() != meId) ) {
                    adapter.add(friend);
                }
            }
            setNoResults(friends.size()==0);
        }
    }

    private void updateSearchTable() {
        if( running && searching ) {
            searchAdapter.clear();
            searchResults = interactor.searchResults();
            // Search results are shown unfiltered, unlike suggestions.
            searchAdapter.addAll(searchResults);
            setNoResults(searchResults.size()==0);
        }
    }

    private void setLoading(boolean loading) {
        if( running ) {
            ProgressBar progressBar = ((ProgressBar) findViewById(R.id.progress_bar));
            if (progressBar != null) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                if (loading) {
                    // Hides the empty view while loading so it is not shown together with the
                    // spinner.
                    setNoResults(false);
                }
            }
        }
    }

    public void setNoResults(boolean noResults){
        if( running ) {
            TextView noResultsView = ((TextView) findViewById(R.id.no_results));
            if (noResultsView != null) {
                noResultsView.setVisibility(noResults ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Passes this activity as the click listener so each row's button reaches onItemClick.
     */
    private void setupAdapter () {
        adapter = new FindFriendsAdapter(this, 0,
                new ArrayList<SuggestedFriend>(), this);
        searchAdapter = new FindFriendsAdapter(this, 0,
                new ArrayList<SuggestedFriend>(), this);
        setListAdapter(adapter);
        searching = false;
    }

    /**
     * Called by the adapter's row button with a null parent, so only position is used, and looked
     * up in whichever adapter is on screen. It ignores users with no positive id. Follow works in
     * both modes, but unfollow only works outside search, so a followed entry in search results
     * ignores taps.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FindFriendsAdapter aAdapter = searching ? searchAdapter : adapter;

        SuggestedFriend friend = aAdapter.getItem( position );
        if( friend.getUserId() > 0 ) {
            SuggestedFriend friend1;
            if (!friend.getFollowing()) {
                ARAnalytics.track(this, "EVENT_FIND_FRIENDS_FOLLOW");
                // Follow friend
                aAdapter.remove(friend);
                // Insert new friend
                friend1 = new SuggestedFriend(friend.getUserId(), friend.getName(), friend.getAvatarUrl(),
                        true, friend.getHomeResort(), friend.getEmails(), friend.getPhoneNumber());
                aAdapter.insert(friend1, position);
                interactor.followFriend(friend1.getUserId());
            } else {
                if( !searching ) {
                    ARAnalytics.track(this, "EVENT_FIND_FRIENDS_UNFOLLOW");
                    // Unfollow friend
                    aAdapter.remove(friend);
                    // Insert new friend
                    friend1 = new SuggestedFriend(friend.getUserId(), friend.getName(), friend.getAvatarUrl(),
                            false, friend.getHomeResort(), friend.getEmails(), friend.getPhoneNumber());
                    aAdapter.insert(friend1, position);
                    interactor.unfollowFriend(friend1.getUserId());
                }
            }
        }
    }

    /**
     * Each callback forwards to a UI method guarded by running, or posts an event.
     */
    private FindFriendsInteractorListener friendsInteractorListener = new FindFriendsInteractorListener() {
        @Override
        public void onFriendsChanged(ArrayList<SuggestedFriend> friends) {
            updateFriendsTable();
        }

        @Override
        public void onSearchResultsChanged(ArrayList<SuggestedFriend> friendsFound) {
            updateSearchTable();
        }

        @Override
        public void onFollowFriendCompleted(boolean success) {
            // Posted whether or not the follow succeeded, asking for the current user's data to be
            // refreshed.
            EventBus.getDefault().post(new UpdateUserEvent(AppConfig.getApiInstance().currentUser().getUserId()));
        }

        @Override
        public void onUnfollowFriendCompleted(boolean success) {
            EventBus.getDefault().post(new UpdateUserEvent(AppConfig.getApiInstance().currentUser().getUserId()));
        }

        @Override
        public void onLoadingStarted() {
            setLoading(true);
        }

        @Override
        public void onLoadingCompleted() {
            setLoading(false);
        }
    };
}
