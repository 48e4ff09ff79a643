/*
 * Pairs a fragment with an optional URL name so both travel as one object; the one-argument
 * constructor leaves the URL name null.
 */
package com.dorrevex.android.common.models;

import com.dorrevex.android.common.BaseFragmentInterface;

public class FragmentOpenEvent {
    private BaseFragmentInterface fragment;
    private String urlName;

    public FragmentOpenEvent(BaseFragmentInterface fragment) {
        this.fragment = fragment;
    }

    public FragmentOpenEvent(BaseFragmentInterface fragment, String urlName) {
        this.fragment = fragment;
        this.urlName = urlName;
    }

    public BaseFragmentInterface getFragment() {
        return fragment;
    }

    public String getUrlName() {
        return urlName;
    }
}
