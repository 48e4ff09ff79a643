/*
 * Gives an AppCompat activity the list view and adapter setter of ListActivity by inflating
 * activity_ar_list and keeping its android.R.id.list view. Subclasses call super.onCreate first,
 * then use getListView or setListAdapter.
 */
package com.dorrevex.android.common.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorrevex.android.core.R;

/**
 * An AppCompat activity showing one list, with the list helpers of ListActivity. Its layout also
 * holds a progress_bar and a no_results text for subclasses to show or hide.
 */
public abstract class ARListActivity extends AppCompatActivity {
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_list);
        // The layout must hold a ListView with this id, or mListView stays null or the cast fails.
        mListView = (ListView) findViewById(android.R.id.list);
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * Works only after onCreate, since mListView is null until then.
     */
    public void setListAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }
}
