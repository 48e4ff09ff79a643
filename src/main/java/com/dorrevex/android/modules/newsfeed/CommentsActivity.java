/*
 * Sets up the title and the up button, reads the three ids from the starting intent and puts a
 * fresh CommentsListFragment built from them into comments_container. Up closes the screen and
 * returns to whatever opened it.
 */
package com.dorrevex.android.modules.newsfeed;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.CommentsListFragment;

/**
 * Shows the comments of a session in their own screen, started with the "user_id", "visit_id"
 * and "story_id" extras.
 */
public class CommentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        setTitle(CommentsListFragment.TAG);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(CommentsListFragment.TAG);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // An absent extra reads as 0.
        long userId = getIntent().getLongExtra("user_id", 0);
        long visitId = getIntent().getLongExtra("visit_id", 0);
        long storyId = getIntent().getLongExtra("story_id", 0);

        // The fragment keeps its presenter only as a field, so a restored one would have none:
        // it is always created anew here.
        CommentsListFragment fragment = CommentsListFragment.newInstance(this, userId, visitId, storyId);
        // replace, not add, so a fragment the manager restored after recreation is removed instead
        // of being left under the new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.comments_container, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish rather than navigating to a parent activity, so Up behaves like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
