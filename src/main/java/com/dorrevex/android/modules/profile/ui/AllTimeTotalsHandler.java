/*
 * Supplies the all-time totals configuration. For the resolved sub-sport it loads five parallel
 * resource arrays: the shared stat types, names, formats and locks, plus a per-stat property that
 * chooses which aggregate to show. formatStatValue uses that property to pick the max, average or
 * total of a progression, and no date is ever shown. getStatsForSport exposes the same
 * configuration as StatInfo objects but also switches the handler's current sub-sport and arrays.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.content.res.Resources;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.StatInfo;
import com.sytevel.trace.lib.StatProgression;

import java.util.ArrayList;

public class AllTimeTotalsHandler extends  AbstractRecordsHandler {

    /**
     * Read by index in formatStatValue: "max" and "average", in any case, choose those aggregates,
     * and any other value chooses the total.
     */
    String[] allTimeProperties;

    public AllTimeTotalsHandler(Context c)
    {
        super(c);
    }

    @Override
    public void setProgressionTypes()
    {
        //load stats only for current sport
        //if user navigated to another sport,do the same in our code
        setSubSport(subSport);

        setSportStats(subSport);
    }

    private void setSportStats(String subSport)
    {
        Resources res = context.getResources();

        // The snow app uses one set regardless of sub-sport. Otherwise wind, kite and wake share a
        // set, kayak and sup_race have their own, and any other key falls to surfing; keys are
        // compared ignoring case.
        if(AppConfig.isSnowApp())
        {
            statTypes = res.getStringArray(R.array.prog_all_time_snow_types);
            statNames = res.getStringArray(R.array.prog_all_time_snow_names);
            statFormats = res.getStringArray(R.array.prog_all_time_snow_formats);
            statLocks = res.getStringArray(R.array.prog_all_time_snow_locks);
            allTimeProperties = res.getStringArray(R.array.prog_all_time_snow_properties);

        }
        else //WS app
        if(subSport.equalsIgnoreCase("wind") || subSport.equalsIgnoreCase("kite")|| subSport.equalsIgnoreCase("wake"))
        {
            statTypes = res.getStringArray(R.array.prog_all_time_wind_types);
            statNames = res.getStringArray(R.array.prog_all_time_wind_names);
            statFormats = res.getStringArray(R.array.prog_all_time_wind_formats);
            statLocks = res.getStringArray(R.array.prog_all_time_wind_locks);
            allTimeProperties = res.getStringArray(R.array.prog_all_time_wind_properties);
        }
        else if(subSport.equalsIgnoreCase("kayak"))
        {
            statTypes = res.getStringArray(R.array.prog_all_time_kayak_types);
            statNames = res.getStringArray(R.array.prog_all_time_kayak_names);
            statFormats = res.getStringArray(R.array.prog_all_time_kayak_formats);
            statLocks = res.getStringArray(R.array.prog_all_time_kayak_locks);
            allTimeProperties = res.getStringArray(R.array.prog_all_time_kayak_properties);
        }
        else if(subSport.equalsIgnoreCase("sup_race"))
        {
            statTypes = res.getStringArray(R.array.prog_all_time_sup_race_types);
            statNames = res.getStringArray(R.array.prog_all_time_sup_race_names);
            statFormats = res.getStringArray(R.array.prog_all_time_sup_race_formats);
            statLocks = res.getStringArray(R.array.prog_all_time_sup_race_locks);
            allTimeProperties = res.getStringArray(R.array.prog_all_time_sup_race_properties);
        }
        else //default: surfing
        {
            statTypes = res.getStringArray(R.array.prog_all_time_surfing_types);
            statNames = res.getStringArray(R.array.prog_all_time_surfing_names);
            statFormats = res.getStringArray(R.array.prog_all_time_surfing_formats);
            statLocks = res.getStringArray(R.array.prog_all_time_surfing_locks);
            allTimeProperties = res.getStringArray(R.array.prog_all_time_surfing_properties);
        }
    }

    @Override
    public ArrayList<StatInfo> getStatsForSport(Sport sport)
    {
        // Side effect: the handler's subSport and all its arrays switch to this sport, so a list
        // drawn afterwards uses them too.
        setSubSport(sport.getKey());

        setSportStats(subSport);

        //list of type StatInfo
        ArrayList<StatInfo> readerTypes = new ArrayList<StatInfo>();

        for(int i = 0; i< statTypes.length; i++) {

            // The stat type is passed twice and the lock string is parsed with Boolean.valueOf;
            // the last argument is this stat's aggregate property.
            StatInfo readerType = new StatInfo(statNames[i],
                     statTypes[i],
                     statTypes[i],
                    statFormats[i],
                    Boolean.valueOf(statLocks[i]),
                    allTimeProperties[i]
            );

            readerTypes.add(readerType);
        }
        return readerTypes;
    }

    @Override
    String formatStatValue(StatProgression progression,int index,String statFormat)
    {
        String statValue;

        String statProperty = allTimeProperties[index];

        // Example: property "Average" formats getAverageValue, while "sum" falls through to
        // getTotalValue. Units follow the interactor's imperial flag.
        if(statProperty.equalsIgnoreCase("max"))
            statValue = TraceUnitConverter.formatValue(progression.getMaxValue(),statFormat, input.isImperial(), true);
        else if(statProperty.equalsIgnoreCase("average"))
            statValue = TraceUnitConverter.formatValue(progression.getAverageValue(), statFormat, input.isImperial(), true);
        else
            statValue = TraceUnitConverter.formatValue(progression.getTotalValue(), statFormat, input.isImperial(),true);

        return statValue;
    }

    @Override
    String formatDateValue(StatProgression progression,int index,String statFormat)
    {
        //date not available for the all time totals
        return "";
    }
}
