/*
 * Supplies the personal-records configuration. For the resolved sub-sport it loads parallel stat
 * type, name, format and lock arrays, formats each row from the progression's personal record
 * value and date, and exposes the same set as StatInfo objects. Unlike the all-time totals, every
 * stat uses the single property "value" and rows carry a date.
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

public class PersonalRecordsHandler extends  AbstractRecordsHandler {

    public PersonalRecordsHandler(Context c)
    {
        super(c);
    }

    @Override
    public void setProgressionTypes ()
    {
        //load stats only for current sport
        //if user navigated to another sport,do the same in our code
        setSubSport(subSport);
        setProgressionTypes(context);

    }

    /**
     * The snow app ignores the sub-sport. Otherwise wind, kite and wake share one set, sup_race,
     * sup_surf and kayak each have their own, and any other key uses surfing; keys are compared
     * ignoring case.
     */
    protected void setProgressionTypes(Context context)
    {
        Resources res = context.getResources();

        if(AppConfig.isSnowApp())
        {
            statTypes = res.getStringArray(R.array.prog_pers_snow_types);
            statNames = res.getStringArray(R.array.prog_pers_snow_names);
            statFormats = res.getStringArray(R.array.prog_pers_snow_formats);
            statLocks = res.getStringArray(R.array.prog_pers_snow_locks);

        }
        else //WS app
            //WIND, KITE and WAKE share the same stats
        if(subSport.equalsIgnoreCase("wind") || subSport.equalsIgnoreCase("kite")|| subSport.equalsIgnoreCase("wake"))
        {
            statTypes = res.getStringArray(R.array.prog_pers_wind_types);
            statNames = res.getStringArray(R.array.prog_pers_wind_names);
            statFormats = res.getStringArray(R.array.prog_pers_wind_formats);
            statLocks = res.getStringArray(R.array.prog_pers_wind_locks);
        }
        else if(subSport.equalsIgnoreCase("sup_race"))
        {
            statTypes = res.getStringArray(R.array.prog_pers_sup_race_types);
            statNames = res.getStringArray(R.array.prog_pers_sup_race_names);
            statFormats = res.getStringArray(R.array.prog_pers_sup_race_formats);
            statLocks = res.getStringArray(R.array.prog_pers_sup_race_locks);
        }
        else if(subSport.equalsIgnoreCase("sup_surf"))
        {
            statTypes = res.getStringArray(R.array.prog_pers_sup_surf_types);
            statNames = res.getStringArray(R.array.prog_pers_sup_surf_names);
            statFormats = res.getStringArray(R.array.prog_pers_sup_surf_formats);
            statLocks = res.getStringArray(R.array.prog_pers_sup_surf_locks);
        }
        else if(subSport.equalsIgnoreCase("kayak"))
        {
            statTypes = res.getStringArray(R.array.prog_pers_kayak_types);
            statNames = res.getStringArray(R.array.prog_pers_kayak_names);
            statFormats = res.getStringArray(R.array.prog_pers_kayak_formats);
            statLocks = res.getStringArray(R.array.prog_pers_kayak_locks);
        }
        else //default: surfing
        {
            statTypes = res.getStringArray(R.array.prog_pers_surfing_types);
            statNames = res.getStringArray(R.array.prog_pers_surfing_names);
            statFormats = res.getStringArray(R.array.prog_pers_surfing_formats);
            statLocks = res.getStringArray(R.array.prog_pers_surfing_locks);
        }
     }

    @Override
    public ArrayList<StatInfo> getStatsForSport(Sport sport)
    {
        // As a side effect, switches the handler's subSport and arrays to this sport, so later
        // rows are drawn with them.
        setSubSport(sport.getKey());

        setProgressionTypes(context);

        //list of type StatInfo
        ArrayList<StatInfo> readerTypes = new ArrayList<>();

        for(int i = 0; i< statTypes.length; i++) {

            // The type is passed twice and the lock string is parsed with Boolean.valueOf; "value"
            // is the fixed property for every personal record.
            StatInfo readerType = new StatInfo(statNames[i],
                    statTypes[i],
                    statTypes[i],
                    statFormats[i],
                    Boolean.valueOf(statLocks[i]),
                    "value"
            );

            readerTypes.add(readerType);
        }
        return readerTypes;
    }

    @Override
    String formatStatValue(StatProgression progression,int index,String statFormat)
    {
        // The index is ignored: the format string from the matching statFormats entry decides the
        // output, with units from the interactor's imperial flag.
        return TraceUnitConverter.formatValue(progression.getPersonalRecordValue(), statFormat, input.isImperial(),true);
    }
    @Override
    String formatDateValue(StatProgression progression,int index,String statFormat)
    {
        // The date is multiplied by 1000 in long arithmetic and formatted with the "date" format
        // passed from getView.
        return TraceUnitConverter.formatValue(progression.getPersonalRecordDate()*1000L, statFormat, input.isImperial(),true);
    }
}
