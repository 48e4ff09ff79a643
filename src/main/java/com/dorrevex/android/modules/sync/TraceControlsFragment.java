/*
 * Recording controls fragment holding start, stop and camera-sync buttons plus a spacer. Their
 * visibility switches with the trace status the host pushes in through setTraceStatus. The host
 * supplies the start and stop handlers through setters once the view exists. The sync button is
 * wired here to log an analytics event and then sync camera time.
 */
package com.dorrevex.android.modules.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrevex.android.common.gopro.CameraSyncManager;
import com.dorrevex.android.core.R;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.core.sync.sdk.TRCStatus;

public class TraceControlsFragment extends TraceBaseFragment {
    public View spacerView;
	public Button btnRecording;
	public Button btnStopRecording;
	public LinearLayout btnGoPro;

	public TRCStatus traceStatus;

	public View.OnClickListener stopRecordingButtonHandler = null;
	public View.OnClickListener recordingButtonHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_trace_controls, container, false);

        spacerView = view.findViewById(R.id.spacer);
		btnRecording = (Button)view.findViewById(R.id.btn_recording);
		btnStopRecording = (Button)view.findViewById(R.id.btn_stop_recording);
		btnGoPro = (LinearLayout)view.findViewById(R.id.btn_sync_go_pro);
		// The event is tracked before the sync call, so the press is recorded whatever the sync
		// does.
		btnGoPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ARAnalytics.track(getActivity(), 	"EVENT_CONTROLS_SYNC_GOPRO_PRESSED");
				CameraSyncManager.syncCameraTime(getActivity());
			}
		});
        return view;
    }

	@Override
	public void updateViews() {
	}

	public void setStartRecordingButtonHandler(View.OnClickListener handler) {
		btnRecording.setOnClickListener(handler);		
	}
	
	public void setStopRecordingButtonHandler(View.OnClickListener handler) {
		btnStopRecording.setOnClickListener(handler);
	}

	/**
	 * Passing the same status again skips the layout changes. A null status is stored as null but
	 * laid out as unknown. Because the stored value is then null, the next call always reapplies
	 * the layout.
	 */
	public void setTraceStatus(TRCStatus traceStatus) {
		if (this.traceStatus == null || !this.traceStatus.equals(traceStatus)) {
			this.traceStatus = traceStatus;
			TRCStatus ts = TRCStatus.kTRCTraceStatusUnknown;
			if (traceStatus != null) ts = traceStatus;
			// Idle shows start, Recording shows stop, and PluggedIn shows neither but keeps sync.
			// Each case sets all four views, so no visibility carries over from the previous
			// status.
			switch (ts) {
				case kTRCTraceStatusIdle:
					spacerView.setVisibility(View.GONE);
					btnRecording.setVisibility(View.VISIBLE);
					btnStopRecording.setVisibility(View.GONE);
					btnGoPro.setVisibility(View.VISIBLE);
					break;
				case kTRCTraceStatusRecording:
					spacerView.setVisibility(View.GONE);
					btnRecording.setVisibility(View.GONE);
					btnStopRecording.setVisibility(View.VISIBLE);
					btnGoPro.setVisibility(View.VISIBLE);
					break;
				case kTRCTraceStatusPluggedIn:
					spacerView.setVisibility(View.VISIBLE);
					btnRecording.setVisibility(View.GONE);
					btnStopRecording.setVisibility(View.GONE);
					btnGoPro.setVisibility(View.VISIBLE);
					break;
				// Any other status, including unknown, hides all three buttons and shows only the
				// spacer.
				default :
					spacerView.setVisibility(View.VISIBLE);
					btnRecording.setVisibility(View.GONE);
					btnStopRecording.setVisibility(View.GONE);
					btnGoPro.setVisibility(View.GONE);
		  }
	  }
	}
}
