/*
 * Device state panel showing battery charge as a percentage, an estimated run time and up to seven
 * dot images. It also shows the current sport, read from the app API. The battery and sport
 * setters cache their value and, on a change, call updateViews with flags that redraw only the
 * matching section, while the base resume hook redraws both. Tapping the sport text or its label
 * opens a sub-sport picker whose choice is saved back to the API and redisplayed. Views are bound
 * in onCreateView, so setters should run after it.
 */
package com.dorrevex.android.modules.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.sytevel.trace.lib.Sport;
import com.sytevel.util.SubSportSelectDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class TraceStateFragment extends TraceBaseFragment {
    public TextView txtBatteryCharge;
    public TextView txtBatteryTime;
    public   ImageView   imgBattery;
    public   ImageView   imgBatteryDots1;
    public   ImageView   imgBatteryDots2;
    public   ImageView   imgBatteryDots3;
    public   ImageView   imgBatteryDots4;
    public   ImageView   imgBatteryDots5;
    public   ImageView   imgBatteryDots6;
    public   ImageView   imgBatteryDots7;

    public TextView txtSport;
    public  TextView  txtSportLabel;

    private ArrayList<String> sportNames;
    private ArrayList<String> sportKeys;
    /**
     * Battery charge as a percentage; null, zero or negative values are drawn as an empty battery
     * area.
     */
    private Integer battery;
    private String sport;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_trace_state, container, false);

        sportNames = new ArrayList<>();
        sportKeys = new ArrayList<>();
        String[] valuesArray = getResources().getStringArray(R.array.subsport_names);
        Collections.addAll(sportNames, valuesArray);
        valuesArray = getResources().getStringArray(R.array.subsport_keys);
        Collections.addAll(sportKeys, valuesArray);

        txtBatteryCharge = (TextView)view.findViewById(R.id.txt_battery_percent);
        txtBatteryTime = (TextView)view.findViewById(R.id.txt_battery_time);
        txtSportLabel = (TextView)view.findViewById(R.id.txt_sport_label);
        txtSport = (TextView)view.findViewById(R.id.txt_sport_value);
        imgBattery         	= (ImageView) view.findViewById(R.id.img_battery);
        imgBatteryDots1    	= (ImageView) view.findViewById(R.id.img_battery_dots_1);
        imgBatteryDots2    	= (ImageView) view.findViewById(R.id.img_battery_dots_2);
        imgBatteryDots3    	= (ImageView) view.findViewById(R.id.img_battery_dots_3);
        imgBatteryDots4    	= (ImageView) view.findViewById(R.id.img_battery_dots_4);
        imgBatteryDots5    	= (ImageView) view.findViewById(R.id.img_battery_dots_5);
        imgBatteryDots6    	= (ImageView) view.findViewById(R.id.img_battery_dots_6);
        imgBatteryDots7    	= (ImageView) view.findViewById(R.id.img_battery_dots_7);

        txtSport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSportPressed();
            }
        });

        txtSportLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSportPressed();
            }
        });

        return view;
    }

    @Override
    public void updateViews()   {
        updateViews(true, true);
    }

    /**
     * The two flags let callers redraw one section without touching the other. Everything runs
     * inside a catch-all, so any exception is printed and the rest of the redraw is skipped.
     */
    public void updateViews(boolean updateBattery, boolean updateSport)   {

        try {
            if (updateBattery) {
                // Null, zero or negative charge takes the else branch, which clears both texts and
                // hides the outline and all dots.
                if (battery != null && battery > 0) {
                    imgBattery.setVisibility(View.VISIBLE);
                    // The dot count rounds up seven times the charge fraction: 50% gives ceil(3.5)
                    // = 4, 100% gives 7, and 1% gives ceil(0.07) = 1. Each later image shows only
                    // when the count passes its position.
                    int dots = (int) Math.ceil(7.0 * (battery / 100.0));
                    imgBatteryDots1.setVisibility(dots >= 0 ? View.VISIBLE : View.INVISIBLE);
                    imgBatteryDots2.setVisibility(dots > 1 ? View.VISIBLE : View.INVISIBLE);
                    imgBatteryDots3.setVisibility(dots > 2 ? View.VISIBLE : View.INVISIBLE);
                    imgBatteryDots4.setVisibility(dots > 3 ? View.VISIBLE : View.INVISIBLE);
                    imgBatteryDots5.setVisibility(dots > 4 ? View.VISIBLE : View.INVISIBLE);
                    imgBatteryDots6.setVisibility(dots > 5 ? View.VISIBLE : View.INVISIBLE);
                    imgBatteryDots7.setVisibility(dots > 6 ? View.VISIBLE : View.INVISIBLE);

                    txtBatteryCharge.setText(String.format(Locale.US, "%d%%", battery));
                    // Run time scales linearly to 10 hours at full charge: 50% gives 5.0 hrs, 5%
                    // gives 0.5 hrs and 6% gives 0.6 hrs.
                    double batteryRemainingHours = 10.0 * (battery / 100.0);
                    txtBatteryTime.setText(String.format(Locale.US, "%.1f hrs", batteryRemainingHours));
                    // Above 0.5 hours, that is above 5% charge, the blue first-dot pattern and
                    // normal outline are used. At 5% or less, everything turns red and only the
                    // first dot stays visible, overriding the visibility set above.
                    if (batteryRemainingHours > 0.5) {
                        txtBatteryCharge.setTextColor(getResources().getColor(R.color.body_text));
                        txtBatteryTime.setTextColor(getResources().getColor(R.color.body_text));
                        imgBatteryDots1.setImageDrawable(getResources().getDrawable(R.drawable.battery_blue_dots_pattern));
                        imgBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery_outline));
                    }
                    else {
                        txtBatteryCharge.setTextColor(getResources().getColor(R.color.negative));
                        txtBatteryTime.setTextColor(getResources().getColor(R.color.negative));
                        imgBatteryDots1.setImageDrawable(getResources().getDrawable(R.drawable.battery_red_dots_pattern));
                        imgBatteryDots2.setVisibility(View.INVISIBLE);
                        imgBatteryDots3.setVisibility(View.INVISIBLE);
                        imgBatteryDots4.setVisibility(View.INVISIBLE);
                        imgBatteryDots5.setVisibility(View.INVISIBLE);
                        imgBatteryDots6.setVisibility(View.INVISIBLE);
                        imgBatteryDots7.setVisibility(View.INVISIBLE);
                        imgBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery_outline_red));
                    }
                }
                else
                {
                    txtBatteryCharge.setText("");
                    txtBatteryTime.setText("");
                    imgBattery.setVisibility(View.INVISIBLE);
                    imgBatteryDots1.setVisibility(View.INVISIBLE);
                    imgBatteryDots2.setVisibility(View.INVISIBLE);
                    imgBatteryDots3.setVisibility(View.INVISIBLE);
                    imgBatteryDots4.setVisibility(View.INVISIBLE);
                    imgBatteryDots5.setVisibility(View.INVISIBLE);
                    imgBatteryDots6.setVisibility(View.INVISIBLE);
                    imgBatteryDots7.setVisibility(View.INVISIBLE);
                }
            }
            if (updateSport)
            {
                // The sport text always comes from the API's current sport, not from the sport
                // field set by setSport.
                txtSport.setText(AppConfig.getApiInstance().currentSport().getName());
            }
        }
        catch (Exception e)   {
            e.printStackTrace();
        }
    }

    /**
     * Opens the picker with the upload key and name arrays, preselecting the current sport's key.
     * The chosen name and key become a new Sport saved to the API, and then only the sport text is
     * redrawn.
     */
    public void chooseSportPressed()   {
        String currentSport = AppConfig.getApiInstance().currentSport().getKey();
        SubSportSelectDialog subSportDialog = new SubSportSelectDialog(getActivity()).setListValues(R.array.subsport_keys_upload, R.array.subsport_names_upload);
        subSportDialog.setSubSportKey(currentSport);
        subSportDialog.setResultCallback(new SubSportSelectDialog.ValueChosen() {
            @Override
            public void onValueChosen(String subSportName, String subSportKey) {
                AppConfig.getApiInstance().setCurrentSport(new Sport(subSportName, subSportKey));
                updateViews(false, true);
            }
        });
        subSportDialog.show();
    }


    /**
     * Redraws only the battery section, and only on a change. Integer equals compares values, so
     * 50 followed by 50 is a no-op. The cache starts as null, so the first call always redraws.
     */
    public void setBattery(Integer battery)  {
        if (this.battery == null || !this.battery.equals(battery)) {
            this.battery = battery;
            updateViews(true, false);
        }
    }

    public Integer getBattery()  {
        return battery;
    }

    /**
     * Stores the sport with a case-insensitive change check and triggers a sport redraw. That
     * redraw displays the API's current sport rather than this value.
     */
    public void setSport(String sport)  {
        if (this.sport == null || !this.sport.equalsIgnoreCase(sport)) {
            this.sport = sport;
            updateViews(false, true);
        }
    }

    public String getSport()  {
        return sport;
    }

}
