/*
 * Connection step of the tutorial: it shows a looping frame animation and a status text, and asks
 * an externally supplied TRCManager to connect. It completes the page with "trace_connected" true
 * or fails it with false, depending on which callback runs. On resume it starts the connect flow
 * at once if Bluetooth is enabled; otherwise it hides the action button. Pausing disposes the
 * BluetoothPairingManager instance. Callback results reach the Tutorial on the UI thread through
 * getTutorial().
 */
package com.dorrevex.android.modules.tutorial;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.core.R;
import com.sytevel.core.sync.sdk.BluetoothPairingManager;
import com.sytevel.core.sync.sdk.TRCManager;
import com.sytevel.core.sync.sdk.TRCServiceState;

public class TutorialConnectToTrace extends TutorialPage {
	/**
	 * Set from outside the class and never assigned here. While it is null, onActionButtonClicked
	 * only animates and shows "searching" and never connects.
	 */
	public TRCManager traceManager;
	private Handler handler;
	private ImageView imageView;
	private TextView txtStatus;
	private AnimationDrawable animation;
	private final int SPEED = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bound to the main looper, so timeoutRunnable and the removeCallbacks calls below act on
		// UI-thread callbacks. It needs getActivity(), so the fragment must already be attached.
		handler = new Handler(getActivity().getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = createView(R.layout.fragment_tutorial_connect_to_trace,
				container, inflater);

		imageView = (ImageView) rootView.findViewById(R.id.imageView);
		txtStatus = (TextView) rootView.findViewById(R.id.txt_status);
		txtStatus.setText("");

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resets to the first static frame, so a resumed page does not show a leftover animation.
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.intro_connecting0));

		// With Bluetooth off the connect flow is not started and the button is made INVISIBLE, so
		// it still takes up its space in the layout.
		if (!BluetoothPairingManager.getInstance(getActivity()).isBluetoothEnabled()) {
			actionButton.setVisibility(View.INVISIBLE);
		} else {
			onActionButtonClicked();
		}
	}

	@Override
	public void onPause() {
		// Releases the pairing manager before super.onPause(). onResume fetches it again through
		// getInstance.
		BluetoothPairingManager.getInstance(getActivity()).dispose();
		super.onPause();
	}

	@Override
	public void onActionButtonClicked() {
		// start ani
		animation = new AnimationDrawable();
		// Builds seven frames of 200 ms each, 1400 ms per loop. The last frame repeats frame 0, so
		// each cycle shows the start image once more before it loops.
		animation.addFrame(getResources().getDrawable(R.drawable.intro_connecting0), SPEED);
		animation.addFrame(getResources().getDrawable(R.drawable.intro_connecting1), SPEED);
		animation.addFrame(getResources().getDrawable(R.drawable.intro_connecting2), SPEED);
		animation.addFrame(getResources().getDrawable(R.drawable.intro_connecting3), SPEED);
		animation.addFrame(getResources().getDrawable(R.drawable.intro_connecting4), SPEED);
		animation.addFrame(getResources().getDrawable(R.drawable.intro_connecting5), SPEED);
		animation.addFrame(getResources().getDrawable(R.drawable.intro_connecting0), SPEED);
		animation.setOneShot(false); // loop animation

		imageView.setImageDrawable(animation);

		// Posted instead of started directly, so start() runs once the view has processed its
		// pending work and the drawable is attached.
		imageView.post(animate);

		hideActionButton();

		txtStatus.setText(getString(R.string.tutorial_connect_to_trace_searching));

		if (traceManager != null) {
			// An already-connected manager skips the connect call and completes the page at once.
			if (traceManager.getServiceState() == TRCServiceState.TRC_CONNECTED) {
				traceConnected();
			} else {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Pending jobs are reset before connect(), so the new attempt starts
						// without earlier queued work.
						traceManager.resetJobs();
						traceManager.connect();
					}

				});
			}
		}
	}

	/**
	 * Shared by the post above. It starts whatever drawable the animation field holds when it
	 * runs.
	 */
	Runnable animate = new Runnable() {

		@Override
		public void run() {
			animation.start();
		}

	};

	/**
	 * Public callback that moves the status text to "connecting". An exception, for example from
	 * getString on a detached fragment, is printed and not rethrown.
	 */
	public void traceFound() {
		try {
			txtStatus.setText(getString(R.string.tutorial_connect_to_trace_connecting));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void traceConnected() {
		try {
			// Cancels a pending timeout before reporting success, so timeoutRunnable cannot also
			// report failure after completion.
			handler.removeCallbacks(timeoutRunnable);

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					txtStatus.setText(getString(R.string.tutorial_connect_to_trace_connected));

					Bundle bundle = new Bundle();
					bundle.putBoolean("trace_connected", true);
					getTutorial().tutorialPageCompleted(TutorialConnectToTrace.this, bundle);
				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the "searching" text, then reports failure through traceNotFound. Any pending
	 * timeout is removed first.
	 */
	public void traceConnectionFailed() {
		try {
			handler.removeCallbacks(timeoutRunnable);

			txtStatus.setText(getString(R.string.tutorial_connect_to_trace_searching));

			traceNotFound();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void traceNotFound() {
		try {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putBoolean("trace_connected", false);

					// Hands the page and a bundle with "trace_connected" false to the Tutorial,
					// which decides what follows.
					getTutorial().tutorialPageFailed(TutorialConnectToTrace.this, bundle);
				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When run, it disconnects the manager and reports failure. It is only removed from the
	 * handler, never posted, in this class.
	 */
	Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			traceManager.disconnect();

			traceNotFound();
		}

	};

}
