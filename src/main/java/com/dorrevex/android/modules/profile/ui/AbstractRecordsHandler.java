/*
 * Base presenter for a list of stat progressions. Subclasses choose parallel arrays of stat types,
 * names, formats and lock flags for the current sub-sport, and this class turns interactor results
 * into ListView rows. The usual path is setSubSport, then loadStatProgressions, which asks the
 * interactor for data. The interactor answers through statProgressionsLoaded, which keeps only
 * configured types and calls updatePersonalRecordsList to filter by lock and premium state and
 * bind an adapter. The arrays, the kept progressions and the list view are shared state, so
 * setProgressionTypes must have run before rows are drawn. Loading callbacks are passed on to an
 * optional ProgressIndicator.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.logic.PersonalRecordsInteractor;
import com.dorrevex.android.modules.profile.logic.PersonalRecordsInteractorOutput;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.User;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRecordsHandler implements PersonalRecordsInteractorOutput {
    protected Context context;
    protected String subSport;
    /**
     * Progressions kept from the last load, already reduced to the configured stat types. It stays
     * null until the first statProgressionsLoaded call, which is what setListView checks before
     * rebuilding.
     */
    protected StatProgression progressions[];
    protected PersonalRecordsInteractor input;
    protected ListView listView;
    /**
     * Rows currently bound to the adapter. It is rebuilt on every updatePersonalRecordsList call
     * and read by position in getView.
     */
    protected ArrayList<StatProgression> progressionsToShow;
    /**
     * Parallel arrays filled by setProgressionTypes, where index i of each describes the same
     * stat. statLocks holds strings parsed with Boolean.valueOf, so only a case-insensitive "true"
     * counts as locked.
     */
    protected String[] statTypes,statNames,statFormats, statLocks;
    protected ProgressIndicator progressIndicator;
    /**
     * Time range passed to the interactor on each load.
     */
    protected int statProgressionTimeRange = 30;
    /**
     * Premium flag of the user delivered through userLoaded, kept separate from the current user
     * read from AppConfig.
     */
    protected boolean userIsPremium;


    public interface ProgressIndicator
    {
        public void onLoadingStarted();

        public void onLoadingCompleted();
    }

    public AbstractRecordsHandler(Context c)
    {
        context = c;
    }

    /**
     * Resolves the key with two fallbacks: a null or empty argument takes the current sport's key,
     * and if that is empty too the default from resources is used.
     */
    public void setSubSport(String sport)
    {
        subSport = sport;

        if(TextUtils.isEmpty(subSport))
            subSport = AppConfig.getApiInstance().currentSport().getKey();

        //empty subsport is not supported
        //use a default
        if(TextUtils.isEmpty(subSport)) {
            Resources res = context.getResources();
            subSport = res.getString(R.string.app_default_sub_sport);
        }
    }

    public String getSubSport()
    {
        return this.subSport;
    }

    /**
     * The arrays are refreshed first so that the result callback filters against the current
     * sub-sport.
     */
    public void loadStatProgressions()
    {
        //set stats for given sport
        setProgressionTypes();
        input.loadStatProgressions(statProgressionTimeRange);
    }

    @Override
    public void statProgressionsLoaded(StatProgression loadedProgressions [])
    {
        // Covers a result that arrives before any setProgressionTypes call.
        if(statTypes == null)
            setProgressionTypes();

        //put all stats in a arraylist, by filtering out things that we don't need
        List<StatProgression> tempList = new ArrayList<StatProgression>(Math.min(statTypes.length,loadedProgressions.length));

        //load from loadedprogressions the ones that we are showing to our view, and leave
        //the rest of the loaded values in our db and use only those that are needed
        for(StatProgression sp: loadedProgressions)
        {
            // A progression is kept when its type equals any configured type exactly,
            // case-sensitively, and break stops it being added twice. Example: configured types
            // [a, b] and loaded types [b, c] keep only the b progression.
            for(String s : statTypes)
                if(s.equals(sp.getStatType()))
                {
                    tempList.add(sp);
                    break;
                }
        }
        // Replaces the previous result entirely; an empty load leaves an empty array, not null.
        progressions = tempList.toArray(new StatProgression[]{});

        updatePersonalRecordsList();
    }

    public abstract void setProgressionTypes();

    abstract String formatStatValue(StatProgression progression,int index,String statFormat);
    abstract String formatDateValue(StatProgression progression,int index,String statFormat);


    /**
     * Builds a fresh adapter on each call, so it can run again whenever data or the list view
     * changes. Rows are drawn from progressionsToShow, the lookup arrays and the premium flag
     * captured once at the start.
     */
    public void updatePersonalRecordsList()
    {
        final boolean currentUserFromDBisPremium = AppConfig.getApiInstance().currentUser().getPremium();

        progressionsToShow = new ArrayList<StatProgression>();
        filterProgressions(progressionsToShow);

        // The stock adapter fills txt_title with the item's toString; getView then overwrites it
        // with the configured name when a type matches.
        ArrayAdapter<StatProgression> adapter = new ArrayAdapter<StatProgression>(context, R.layout.list_item_personal_record, R.id.txt_title, progressionsToShow) {

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = super.getView(pos, convertView, parent);

                //set zebra color
                v.setBackgroundColor(v.getResources().getColor(pos % 2 == 0 ? R.color.trace_white : R.color.trace_off_white));

                final TextView txtTitle = (TextView) v.findViewById(R.id.txt_title);
                final TextView txtValue = (TextView) v.findViewById(R.id.txt_value);
                final TextView txtDate = (TextView) v.findViewById(R.id.txt_date);
                String statFormat;
                Boolean statLock = false;
                String statDate = "";
                String statValue = "";
                final StatProgression current = progressionsToShow.get(pos);

                // Finds the configuration index by a case-insensitive type match. If nothing
                // matches, the title keeps the adapter's text, the value and date stay empty, and
                // the row is treated as unlocked.
                for(int i=0; i< statTypes.length; i++) {
                    if (current.getStatType().equalsIgnoreCase(statTypes[i])) {
                        //set title:value
                        txtTitle.setText(statNames[i]);
                        statFormat = statFormats[i];
                        statLock = Boolean.valueOf(statLocks[i]);
                        statValue = formatStatValue(current,i,statFormat);
                        statDate = formatDateValue(current,i,"date");
                        break;
                    }
                }

                // A locked stat for a non-premium current user shows the get-trace text instead of
                // the value. The item click listener below recognizes such a row by that text.
                if(statLock && !currentUserFromDBisPremium)
                {
                    //show get trace button
                    txtValue.setText(R.string.personal_records_get_trace);
                    txtDate.setVisibility(View.GONE);
                }
                else
                {
                    txtValue.setText(statValue);

                    // An empty formatted date hides the date view.
                    if(statDate.length() > 0)
                    {
                        txtDate.setText(statDate);
                        txtDate.setVisibility(View.VISIBLE);
                    }
                    else
                        txtDate.setVisibility(View.GONE);
                }


                //set visit IF we have it!
                v.setOnClickListener(null);
                // Rows are reused through convertView, so the previous listener is cleared.
                // setOnClickListener(null) still leaves the view clickable, so clickability is
                // cleared explicitly; without this, a recycled row could keep an earlier row's
                // visit link.
                v.setClickable(false);
                // Only a positive visit id links to the session screen, passing that id and the
                // interactor's user id.
                if(current.getPersonalRecordVisitId() > 0)
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new NavigationEvent()
                                            .path("/session")
                                            .param("visit_id", current.getPersonalRecordVisitId())
                                            .param("user_id",input.getUserId())
                                            .build()
                            );
                        }
                    });

                return v;
            }
        };

        // With no list view the adapter is dropped; setListView calls this method again once a
        // view is attached and progressions exist.
        if(listView!=null)
        {
            ListView lv = listView;
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    TextView txtValue = (TextView) v.findViewById(R.id.txt_value);

                    String getTrace = v.getContext().getResources().getString(R.string.personal_records_get_trace);

                    // Compares against the localized get-trace string, so only rows rendered as
                    // locked open the get-trace page.
                    if (txtValue.getText().toString().equalsIgnoreCase(getTrace)) {
                        //go to get trace screen

                        EventBus.getDefault().post(new NavigationEvent().path("/webpage/gettrace").build());
                    }
                }
            });
        }
    }

    /**
     * Appends to the given list rather than returning one. A progression is dropped only when its
     * lock flag is true, the current user from AppConfig is premium, the loaded user is not, and
     * the build is not debug. Every other combination keeps it, and locked rows for non-premium
     * users are then shown with the get-trace prompt.
     */
    void filterProgressions(List<StatProgression> validProgressions)
    {
        final boolean currentUserFromDBisPremium = AppConfig.getApiInstance().currentUser().getPremium();

        boolean isDebug = AppConfig.isDebug();

        int lockIndex = 0;
        for (StatProgression current : progressions) {
           Boolean statLock = Boolean.valueOf(statLocks[lockIndex]);

            //do not add locked stats, if user is not premium!!
            //cheat a bit, if we have debug app flavor, avoid filtering locks
            if(!statLock
                    || !currentUserFromDBisPremium
                    || userIsPremium == true
                    || isDebug)
            {
                validProgressions.add(current);
            }

            lockIndex++;
        }
    }

    /* USER */
    public void loadUser()
    {
        input.loadUser();
    }

    @Override
    public void userLoaded(User u)
    {
        // Only stores the flag; it affects the rows the next time updatePersonalRecordsList runs.
        userIsPremium = u.getPremium();
    }

    /* GETTERS & SETTERS*/
    public PersonalRecordsInteractor getInput() {
        return input;
    }

    public void setInput(PersonalRecordsInteractor input) {
        this.input = input;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Attaching a view after data has already arrived rebuilds the adapter at once. With no data
     * yet, the later statProgressionsLoaded call does it.
     */
    public void setListView(ListView listView) {
        this.listView = listView;

        if(listView!=null && progressions!=null)
            updatePersonalRecordsList();
    }

    @Override
    public void onLoadingCompleted() {
        if(progressIndicator!=null)
            progressIndicator.onLoadingCompleted();
    }

    @Override
    public void onLoadingStarted() {
        if(progressIndicator!=null)
            progressIndicator.onLoadingStarted();
    }

    public ProgressIndicator getProgressIndicator() {
        return progressIndicator;
    }

    public void setProgressIndicator(ProgressIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
    }
}
