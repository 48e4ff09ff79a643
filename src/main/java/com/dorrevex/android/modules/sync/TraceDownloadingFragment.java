/*
 * Download progress fragment showing a title, subtitle, file count text and a progress bar, which
 * the host updates through change-detecting setters. The text fields start as null, so the first
 * call to each setter always writes. Later calls compare case-insensitively with the cached value.
 * The views come from onCreateView and must exist before any setter runs.
 */
package com.dorrevex.android.modules.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class TraceDownloadingFragment extends TraceBaseFragment {
	public TextView txtTitle;
	public TextView txtSubTitle;
	public TextView txtFiles;
	public ProgressBar progressBar;

	public 	String title;
	public 	String subTitle;
	public 	String files;
	/**
	 * Starts at 0 rather than null, so a first setProgress(0) counts as unchanged and leaves the
	 * bar untouched.
	 */
	public 	Integer progress = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_main_downloading, container, false);
		txtTitle = (TextView)view.findViewById(R.id.txt_title);
		txtSubTitle = (TextView) view.findViewById(R.id.txt_subtitle);
		txtFiles = (TextView) view.findViewById(R.id.txt_files);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        return view;
    }

	@Override
	public void updateViews()	{
	}

	public void setTitle(String title)	{
		if (this.title == null || !this.title.equalsIgnoreCase(title)) {
			this.title = title;
			txtTitle.setText(title);
		}
	}

	public void setSubTitle(String subTitle)	{
		if (this.subTitle == null  || !this.subTitle.equalsIgnoreCase(subTitle)) {
			this.subTitle = subTitle;
			txtSubTitle.setText(subTitle);
		}

	}

	public void setFiles(String files)	{
		if (this.files == null  || !this.files.equalsIgnoreCase(files)) {
			this.files = files;
			txtFiles.setText(files);
		}
	}

	/**
	 * A null progress is cached as null and drawn as 0. Because the cache is then null, the next
	 * call always redraws.
	 */
	public void setProgress(Integer progress)	{
		if (this.progress == null || !this.progress.equals(progress)) {
			this.progress = progress;
			if (this.progress == null)
				progressBar.setProgress(0);
			else
				progressBar.setProgress(this.progress);
		}		
	}
}
