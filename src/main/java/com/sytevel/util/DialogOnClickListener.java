package com.sytevel.util;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Bridges a dialog button to an IDorreVexAction, passing the text of the optional EditText, or
 * null without one.
 */
public class DialogOnClickListener implements DialogInterface.OnClickListener {

	private IDorreVexAction action;
	private EditText view;
	
	public DialogOnClickListener(IDorreVexAction eventAction) {
		this.action = eventAction;
		view = null;
	}
	
	public DialogOnClickListener(IDorreVexAction eventAction, EditText eventView) {
		this.action = eventAction;
		this.view = eventView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With a null action the click does nothing beyond the dialog's own handling.
		if (action != null) {
			String editedValue = null;
			
			if (view != null) {
				editedValue = view.getText().toString();
			}
			action.run(editedValue);
		}
	}
}
