package com.dorrevex.android.common;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Lets a fragment pass an interaction on to the activity that contains it.
 */
public interface OnFragmentInteractionListener {
    /**
     * The fragment passes itself so the activity knows which one sent the uri.
     */
    public void onFragmentInteraction(Fragment fragment, Uri uri);
}
