/*
 * Main status fragment with a title, subtitle, a main action button, a Bluetooth-on button and a
 * default sport image. Setters cache their values and update views only when the new value differs
 * ignoring case. A null or empty main button title dims the button and shows the default image in
 * its place.
 */
package com.dorrevex.android.modules.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class TraceStatusFragment extends TraceBaseFragment {
	public TextView txtTitle;
	public TextView txtSubTitle;

	public String title;
	public String subTitle;
	public String mainButtonTitle = "";
	public Button btnMain;
    public Button btnBluetoothOn;
	public ImageView imgDefault;
    /**
     * Defaults to surf, so on a fresh fragment setSport("surf") or setSport("SURF") changes
     * nothing and the layout's own image stays.
     */
    public String sport = "surf";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
		txtTitle = (TextView)view.findViewById(R.id.txt_title);
		txtSubTitle = (TextView)view.findViewById(R.id.txt_subtitle);
		imgDefault = (ImageView)view.findViewById(R.id.img_default);
		btnMain = (Button)view.findViewById(R.id.btn_main);
        btnBluetoothOn = (Button)view.findViewById(R.id.btn_bluetooth_on);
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

	public void setSubTitle(String subTitle) {
		if (this.subTitle == null || !this.subTitle.equalsIgnoreCase(subTitle)) {
			this.subTitle = subTitle;
			txtSubTitle.setText(subTitle);
		}
	}

    /**
     * Any sport other than surf, compared ignoring case, shows the snow image.
     */
    public void setSport(String sport) {
        if (this.sport == null || !this.sport.equalsIgnoreCase(sport)) {
            this.sport = sport;
            if (this.sport.equalsIgnoreCase("surf"))
                imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.surf_default));
            else
                imgDefault.setImageDrawable(getResources().getDrawable(R.drawable.snow_default));
        }
    }

	/**
	 * Because mainButtonTitle starts as "", a first call with "" is a no-op and leaves the button
	 * as the layout defined it.
	 */
	public void setMainButtonTitle(String btnTitle)	{
		if (mainButtonTitle == null || !mainButtonTitle.equalsIgnoreCase(btnTitle)) {
			mainButtonTitle = btnTitle;
            // A null or empty title sets the button to 25% opacity with no text and shows the
            // default image.
            if (mainButtonTitle == null || mainButtonTitle.isEmpty())   {
                btnMain.setAlpha((float)0.25);
                btnMain.setText("");
                imgDefault.setVisibility(View.VISIBLE);
            }
            else    {
                // Whitespace-only titles are shown dimmed
                if (mainButtonTitle.matches("^\\s+$"))  {
                    btnMain.setAlpha((float)0.25);
                }
                else    {
                    btnMain.setAlpha(1);
                }
                // Any text, including whitespace-only text, is shown on the button, and the
                // default image is removed from layout with GONE.
                btnMain.setText(mainButtonTitle);
                imgDefault.setVisibility(View.GONE);
            }
		}
	}

	public void setMainButtonHandler(View.OnClickListener handler)	{
		btnMain.setOnClickListener(handler);
	}
	/**
	 * A null handler both clears the listener and removes the button from layout, so passing a
	 * non-null handler is what reveals it.
	 */
	public void setBtnBluetoothOnHandler(View.OnClickListener handler)	{
		btnBluetoothOn.setOnClickListener(handler);
        if (handler != null)
            btnBluetoothOn.setVisibility(View.VISIBLE);
        else
            btnBluetoothOn.setVisibility(View.GONE);
	}

}
