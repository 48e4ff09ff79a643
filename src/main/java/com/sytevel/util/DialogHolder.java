/*
 * Shows and hides dialogs for an Activity: one static progress dialog that either
 * showProgressDialog variant sets and hideProgressDialog dismisses and clears, plus alerts for low
 * storage space, storage not mounted and location turned off. Alert button presses reach the
 * caller's IDorreVexAction callbacks through DialogOnClickListener. Exceptions from show or
 * dismiss are printed and swallowed, so callers never see them.
 */
package com.sytevel.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;

import com.dorrevex.android.core.R;

public class DialogHolder {

	public static final String TAG = DialogHolder.class.getSimpleName();

	/**
	 * Holds only the latest progress dialog; showing another replaces this reference, so
	 * hideProgressDialog reaches only the newer one.
	 */
	private static Dialog progressDialog;
	
	public static void showProgressDialog(Activity activity, int title,
			int message) {
		try {
			// The final true makes the progress indeterminate; if show throws, the assignment
			// never happens and the field keeps its earlier value.
			progressDialog = ProgressDialog.show(activity,
					activity.getText(title), activity.getText(message), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showProgressDialog(Activity activity) {
		progressDialog = new Dialog(activity);
		progressDialog.setTitle("Just a Second");
		progressDialog.setContentView(activity.getLayoutInflater().inflate(
				R.layout.dialog_progress, null));
		// Back presses do not close this dialog; it stays up until hideProgressDialog dismisses
		// it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared after dismissing, so a repeated hide call does nothing; a dialog that is no
			// longer showing keeps its reference.
			progressDialog = null;
		}
	}
	
	/**
	 * Either callback may be null; DialogOnClickListener then ignores that button press.
	 */
	public static void showSDCardNotEnoughSpaceDialog(Activity activity,
			IDorreVexAction onPositiveEventAction,
			IDorreVexAction onNegativeEventAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.sdcard_not_enough_space_title);
		builder.setMessage(R.string.sdcard_not_enough_space_message);
		builder.setPositiveButton(android.R.string.ok, new DialogOnClickListener(
				onPositiveEventAction));
		builder.setNegativeButton(android.R.string.cancel,
				new DialogOnClickListener(onNegativeEventAction));
		Dialog dialog = builder.create();

		dialog.setOwnerActivity(activity);
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("InlinedApi")
	public static void showEnableGPSDialog(final Activity activity,
			IDorreVexAction onNegativeEventAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.gps_disabled_title);
		builder.setMessage(R.string.gps_disabled_message);
		// Not cancelable, so the user must answer with one of the two buttons.
		builder.setCancelable(false);
		// The positive action ignores editedValue and opens the system location settings screen
		// from the owning activity.
		builder.setPositiveButton(android.R.string.yes,
				new DialogOnClickListener(new IDorreVexAction() {
					@Override
					public void run(String editedValue) {
						Intent prefIntent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(prefIntent);
					}
				}));
		builder.setNegativeButton(android.R.string.no, new DialogOnClickListener(
				onNegativeEventAction));

		Dialog dialog = builder.create();
		dialog.setOwnerActivity(activity);
		
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showSDCardNotMountedDialog(
			Activity activity,
			IDorreVexAction onPositiveEventAction,
			IDorreVexAction onNegativeEventAction) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.sdcard_not_mounted_title);
		builder.setMessage(R.string.sdcard_not_mounted_message);
		builder.setPositiveButton(android.R.string.ok, new DialogOnClickListener(
				onPositiveEventAction));
		builder.setNegativeButton(android.R.string.cancel,
				new DialogOnClickListener(onNegativeEventAction));
		Dialog dialog = builder.create();

		dialog.setOwnerActivity(activity);
		
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
