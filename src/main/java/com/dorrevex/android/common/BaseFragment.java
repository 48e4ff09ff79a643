package com.dorrevex.android.common;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;

/**
 * Support-library fragment that leaves title and name to subclasses.
 */
public abstract class BaseFragment extends Fragment implements BaseFragmentInterface {
    @Override
    public abstract String getFragmentTitle();

    @Override
    public abstract String getFragmentName();

    @Override
    public boolean setupActionBar(ActionBar actionBar, LayoutInflater inflater) {
        return false;
    }
}
