/*
 * Base fragment that records whether it is resumed in active, and calls the overridable
 * updateViews hook on each resume.
 */
package com.dorrevex.android.modules.sync;

import android.support.v4.app.Fragment;

public class TraceBaseFragment extends Fragment {
	public boolean active = false;

	@Override
	public void onResume()	{
		super.onResume();
		active = true;
		updateViews();
	}

	@Override
	public void onPause() {
		active = false;
		super.onPause();
	}

	public void updateViews()	{
	}
}
