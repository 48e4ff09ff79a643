/*
 * Shows the state of an upload as one of three banners (uploading, complete, failed) plus a
 * progress bar, driven by an integer status and a progress value. setUploadStatus stores the
 * status and calls updateViews, which shows the matching banner. setUploadProgress posts only the
 * bar update to the UI thread. Tapping the failed banner starts a new upload through
 * UploadService, and tapping the complete banner clears the status and opens the profile screen.
 * The view fields are assigned in onCreateView, so updateViews and setUploadProgress work only
 * after the view exists.
 */
package com.dorrevex.android.modules.sync;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorrevex.android.common.service.UploadService;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.sync.utils.ProfileLauncher;

public class TraceUploadStatusFragment extends Fragment {

    /**
     * Assigned in onCreateView and written by both updateViews and setUploadProgress.
     */
    ProgressBar progressBar;
    ImageView imgCloseFailed;

    /**
     * Status codes that updateViews switches on; any other value takes the default branch and
     * hides all three banners.
     */
    public final static int UPLOAD_STATUS_NONE = 0;
    public final static int UPLOAD_STATUS_UPLOADING = 1;
    public final static int UPLOAD_STATUS_COMPLETE = 2;
    public final static int UPLOAD_STATUS_FAILED = 3;

    /**
     * Starts at NONE, so the first updateViews hides every banner.
     */
    private int uploadStatus = UPLOAD_STATUS_NONE;
    private int uploadProgress = 0;

    /**
     * At most one of these is visible: one each for UPLOADING, COMPLETE and FAILED, and none
     * otherwise.
     */
    RelativeLayout rlUploading, rlUploadComplete, rlUploadFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_upload_progress, container, false);

        rlUploading = (RelativeLayout)rootView.findViewById(R.id.rlUploading);
        rlUploadComplete = (RelativeLayout)rootView.findViewById(R.id.rlUploadComplete);
        rlUploadFailed = (RelativeLayout)rootView.findViewById(R.id.rlUploadFailed);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        ImageView imgCloseComplete = (ImageView)rootView.findViewById(R.id.im_close_complete);
        imgCloseComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imgCloseFailed = (ImageView)rootView.findViewById(R.id.im_close_failed);
        imgCloseFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Tapping the failed banner retries the upload
        rlUploadFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress is set before the status so that updateViews, run by setUploadStatus,
                // redraws the bar at 3 rather than at the old value.
                setUploadProgress(3);
                setUploadStatus(UPLOAD_STATUS_UPLOADING);
                UploadService.sendUploadCommand(getActivity());
            }
        });

        rlUploadComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting to NONE hides the complete banner before the profile screen opens.
                setUploadStatus(UPLOAD_STATUS_NONE);
                ProfileLauncher.launch(getActivity());
            }
        });

        // Hidden from the start; updateViews hides it again on every redraw.
        imgCloseFailed.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Touches the views directly, so it must run on the UI thread after onCreateView;
     * setUploadStatus calls it synchronously.
     */
    public void updateViews() {
        switch (uploadStatus) {
            case UPLOAD_STATUS_UPLOADING:
                rlUploading.setVisibility(View.VISIBLE);
                rlUploadComplete.setVisibility(View.GONE);
                rlUploadFailed.setVisibility(View.GONE);
            break;
            case UPLOAD_STATUS_COMPLETE:
                rlUploading.setVisibility(View.GONE);
                rlUploadComplete.setVisibility(View.VISIBLE);
                rlUploadFailed.setVisibility(View.GONE);
                break;
            case UPLOAD_STATUS_FAILED:
                rlUploading.setVisibility(View.GONE);
                rlUploadComplete.setVisibility(View.GONE);
                rlUploadFailed.setVisibility(View.VISIBLE);
                break;
            case UPLOAD_STATUS_NONE:
            // Unknown status values share the NONE branch.
            default:
                rlUploading.setVisibility(View.GONE);
                rlUploadComplete.setVisibility(View.GONE);
                rlUploadFailed.setVisibility(View.GONE);
                break;
        }

        // Reapplies the stored progress on every redraw, so a value set while a banner was hidden
        // still shows.
        progressBar.setProgress(uploadProgress);
        imgCloseFailed.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public int getUploadStatus() {
        return uploadStatus;
    }

    /**
     * No range check: a value such as 7 is stored and hides all banners through the default
     * branch.
     */
    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
        updateViews();
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    /**
     * Safe to call from a worker thread, because the view update goes through the host activity's
     * runOnUiThread. The fragment must be attached for getActivity to return that activity. The
     * stored value is also used by later updateViews calls.
     */
    public void setUploadProgress(final int uploadProgress) {
        this.uploadProgress = uploadProgress;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(uploadProgress);
            }
        });

    }
}
