/*
 * Contract for fragments to report a name and title and optionally set up an action bar.
 */
package com.dorrevex.android.common;

import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;

public interface BaseFragmentInterface {
    public String getFragmentName();
    public String getFragmentTitle();
    public boolean setupActionBar(ActionBar actionBar, LayoutInflater inflater);
}
