/*
 * Success screen fragment showing a title, details text and two buttons. The host sets the
 * buttons' click handlers after the view is created. The text setters compare case-insensitively
 * with the cached strings, so they write to the views only on a real change.
 */
package com.dorrevex.android.modules.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class TraceCompletedFragment extends TraceBaseFragment {
	public TextView txtTitle;
	public TextView txtDetails;
	public Button btnOk;
	public Button btnGoNow;

	public String title = "";
	public String details = "";

	public View.OnClickListener okButtonHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_main_success, container, false);

		txtTitle 	= (TextView)rootView.findViewById(R.id.txt_title);
		txtDetails 	= (TextView)rootView.findViewById(R.id.txt_details);
		btnOk		= (Button)rootView.findViewById(R.id.btn_ok);
		btnGoNow	= (Button)rootView.findViewById(R.id.btn_now);

        return rootView;
    }

	/**
	 * Must run after onCreateView, since txtTitle is only assigned there. A title that differs
	 * only in letter case counts as unchanged and is not applied.
	 */
	public void setTitle(String title)	{
		if (this.title == null || !this.title.equalsIgnoreCase(title)) {
			this.title = title;
			txtTitle.setText(this.title);
		}
	}

	public void setDetails(String details)	{
		if (this.details == null || !this.details.equalsIgnoreCase(details)) {
			this.details = details;
			txtDetails.setText(this.details);
		}

	}

	/**
	 * Binds straight to btnOk, so onCreateView must have run first.
	 */
	public void setOkButtonHandler(View.OnClickListener handler)	{
		btnOk.setOnClickListener(handler);
	}

	public void setGoNowButtonHandler(View.OnClickListener handler)	{
		btnGoNow.setOnClickListener(handler);
	}

	@Override
	public void updateViews()	{
	}

}
