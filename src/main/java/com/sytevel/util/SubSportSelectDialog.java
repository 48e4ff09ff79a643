/*
 * A non-cancelable single-choice list dialog built from two string-array resources: names are
 * shown and keys are returned. Construction inflates the layout, wires the OK button and loads the
 * default arrays; setListValues swaps in other arrays and reloads the list. OK passes the checked
 * name and key to the ValueChosen callback and then dismisses.
 */
package com.sytevel.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.dorrevex.android.core.R;

public class SubSportSelectDialog extends Dialog {
	private String[] subSportKeys;
	private String[] subSportNames;
	private Button okButton;
	private Button cancelButton;
	private ListView listView;
	private ValueChosen resultCallback;
	private int keysResId = R.array.subsport_keys;
	private int namesResId = R.array.subsport_names;

	public SubSportSelectDialog(Context context) {
		super(context);
		init();
	}

	public SubSportSelectDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public SubSportSelectDialog setListValues(int keysResId, int namesResId) {
		this.keysResId = keysResId;
		this.namesResId = namesResId;

		initList();
		return this;
	}

	private void init() {
		setTitle(R.string.choose_subsport_title);
		setContentView(R.layout.subsport_dialog);

		okButton = (Button) findViewById(R.id.subsport_ok_btn);
		cancelButton = (Button) findViewById(R.id.subsport_cancel_btn);
		listView = (ListView) findViewById(R.id.subsport_listview);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pos = listView.getCheckedItemPosition();
				// Returns without dismissing when no row is checked (-1) or the row has no
				// matching key.
				if ((pos < 0) || (pos >= subSportKeys.length))
					return;
				if (resultCallback != null) {
					resultCallback.onValueChosen(subSportNames[pos],
							subSportKeys[pos]);
				}
				dismiss();
			}
		});

		setCancelable(false);
		initList();
	}

	private void initList() {
		// Keys and names are paired by index, so both arrays need the same length.
		Resources r = getContext().getResources();
		subSportKeys = r.getStringArray(keysResId);
		subSportNames = r.getStringArray(namesResId);

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_single_choice, subSportNames));
	}

	public interface ValueChosen {
		void onValueChosen(String chosenName, String chosenKey);
	}

	public void setResultCallback(ValueChosen resultCallback) {
		this.resultCallback = resultCallback;
	}

	public void setSubSportKey(String key) {
		for (int i = 0; i < subSportKeys.length; i++) {
			if (subSportKeys[i].equals(key)) {
				listView.setItemChecked(i, true);
				return;
			}
		}
		// Falls back to row 0 when the key is absent or null, because no key equals null.
		listView.setItemChecked(0, true);
	}

	public void setCancelCallback(View.OnClickListener onClickListener) {
		// A null listener hides the cancel button, leaving OK as the only button that closes the
		// dialog.
		if (onClickListener == null) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(onClickListener);
		}
	}
}
