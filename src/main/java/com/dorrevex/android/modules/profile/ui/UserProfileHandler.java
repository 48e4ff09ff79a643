/*
 * Sits between a profile fragment and an interactor. It receives the loaded user, recent visits
 * and stat progressions through the UserProfileInteractorOutput callbacks and writes them into the
 * fragment's widgets. It turns button presses into interactor calls or NavigationEvents posted on
 * the default EventBus. The chosen sub-sport, from setSubSport or detectSubSport, decides which
 * parallel stat arrays setStatTypes loads, and currentTabIndex picks one of those stats for the
 * bar chart. setInput and setFragment must be called first, since nearly every method dereferences
 * both.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.DataMapper;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.logic.PersonalRecordsProvider;
import com.dorrevex.android.modules.profile.logic.UserProfileInteractor;
import com.dorrevex.android.modules.profile.logic.UserProfileInteractorOutput;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.StatInfo;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.StatProgressionValue;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.Visit;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserProfileHandler  implements UserProfileInteractorOutput {

    /**
     * Stays null until setStatTypes first runs with an attached fragment; chart captions, badges
     * and loadStatProgressions read it afterwards.
     */
    private PersonalRecordsProvider personalRecordsProvider;

    private UserProfileInteractor input;
    private UserProfileFragment fragment;

    /**
     * Visit ids in the same order as the visible rows of fragment.visitViews, so a row index maps
     * straight to its visit.
     */
    private long[] visitIds;
    /**
     * statTypes, statNames and statFormats are parallel: one index means the same stat in all
     * three, and the four tab buttons use indexes 0 to 3.
     */
    private String[] statTypes;
    private String[] statNames;
    private String[] statFormats;
    private List<Visit> recentVisits;


    /**
     * Holds one slot per entry of statTypes, filled by statProgressionsLoaded; a slot stays null
     * when no progression of that type arrived.
     */
    private StatProgression[] progressions;


    /**
     * Starts at 3 * 30 = 90 and is passed unchanged to the interactor;
     * selectedStateProgressionTimeRangeChanged replaces it.
     */
    private int statProgressionTimeRange = 3 * 30;
    private String statProgressionSelectedType = null;
    private String statProgressionSelectedFormat =  "integer";

    /**
     * The index into statTypes and statFormats of the selected progression tab.
     */
    private int currentTabIndex =0;



    /**
     * Builds the leading part of each recent-visit line, a short month and day followed by " : ",
     * using the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd : ");

    /**
     * Stays null until detectSubSport or setSubSport sets it; getSubSportKey falls back to the app
     * default while it is null.
     */
    private Sport subSport;


    /**
     * One button serves three roles, matching the labels that userLoaded puts on btnFindFriends.
     */
    public void friendButtonPressed ()
    {
        if (input.isMe()) {
            presentFindFriends();
        } else {
            if (input.isFollowedByCurrentUser()) {
                unfollowFriend();
            } else {
                followFriend();
            }
        }
    }


    public void presentFindFriends ()
    {
        // Friend search takes no user id, unlike the other list screens.
        EventBus.getDefault().post(new NavigationEvent()
                .path("/friends/find")
                .build());
    }


    public void followFriend ()
    {
        input.followFriend();
    }

    public void unfollowFriend ()
    {
        input.unfollowFriend();
    }

    public void presentFollowersList ()
    {
        EventBus.getDefault().post(new NavigationEvent()
        .path("/friends/followers")
            .param("user_id", input.getUserId()).build()
        );
    }

    public void presentFollowingList ()
    {
        EventBus.getDefault().post(new NavigationEvent()
                .path("/friends/following")
                .param("user_id", input.getUserId()).build()
        );
    }


    public void presentVisitsList ()
    {
        EventBus.getDefault().post(new NavigationEvent()
                .path("/visits")
                .param("user_id", input.getUserId()).build()
        );
    }


    /**
     * Only starts loading; the results come back later through the interactor-output callbacks
     * below.
     */
    public void loadAll ()
    {
        input.loadAll();
    }

    @Override
    public void userLoaded(User user) {
        // With no context the fragment is not attached, so the whole update is skipped.
        if (fragment.getContext() != null) {
            ImageLoader.getInstance().displayImage(user.getAvatarUrl(), fragment.imgAvatar);
            fragment.imgAvatarBadge.setVisibility(user.getPremium() ? View.VISIBLE : View.GONE);
            // The header shows both names upper-cased, while the activity and action bar titles
            // below keep the original case.
            fragment.txtUserName.setText(String.format(Locale.US, "%s %s", user.getFirstName().toUpperCase(), user.getLastName().toUpperCase()));
            fragment.txtResort.setText(ValueHelper.locationString(user.getHomeLocationTitle(), fragment.getContext()));

            fragment.txtFollowersCount.setText(String.format(Locale.US, "%d", user.getFollowerCount()));
            fragment.txtFollowingCount.setText(String.format(Locale.US, "%d", user.getFollowingCount()));

            fragment.getActivity().setTitle(String.format(Locale.US, "%s %s", user.getFirstName(), user.getLastName()));
            // Assumes the host is an AppCompatActivity; getSupportActionBar can still return null,
            // for example with a theme that has no action bar.
            ActionBar actionBar = ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(String.format(Locale.US, "%s %s", user.getFirstName(), user.getLastName()));

            // The label follows the same three branches as friendButtonPressed, so the text
            // matches the action the button will take.
            if (input.isMe()) {
                fragment.btnFindFriends.setText(R.string.profile_find_friends);
            } else {
                if (input.isFollowedByCurrentUser()) {
                    fragment.btnFindFriends.setText(R.string.profile_following);
                } else {
                    fragment.btnFindFriends.setText(R.string.profile_follow);
                }
            }
        }
    }

    /**
     * Returns the sub-sport's own key unless the sub-sport is null, its key is empty or the key is
     * "default". In those cases it reads the app default sub-sport string, which needs the
     * fragment's context.
     */
    public String getSubSportKey ()
    {
        String key;
        if (subSport != null && !TextUtils.isEmpty(subSport.getKey()) && !"default".equals(subSport.getKey())) {
            key = subSport.getKey();
        } else {
            // fall back to the app's default sub sport
            Resources resources = fragment.getContext().getResources();
            key = resources.getString(R.string.app_default_sub_sport);
        }

        return key;
    }

    /**
     * Sets the sub-sport button label, loads the stat arrays for the current key and labels the
     * four tab buttons. The stat arrays must have at least four entries.
     */
    public void init ()
    {
        Resources resources = fragment.getContext().getResources();
        String subSport = getSubSportKey();
        Log.info("Prof init: Using profile subsport = " + subSport);

        String[] sportTypes = resources.getStringArray(R.array.subsport_keys);
        String[] sportNames = resources.getStringArray(R.array.subsport_names);

        // The matching is case-insensitive and does not stop at the first hit, so the last
        // matching name wins; with no match the label stays as it was.
        for (int i=0; i< sportTypes.length; i++) {
            if (sportTypes[i].equalsIgnoreCase(subSport)) {
                fragment.btnSubSport.setText(sportNames[i]);
            }
        }

        setStatTypes(subSport);


        fragment.btnProgressionStat1.setText(statNames[0]);
        fragment.btnProgressionStat2.setText(statNames[1]);
        fragment.btnProgressionStat3.setText(statNames[2]);
        fragment.btnProgressionStat4.setText(statNames[3]);
    }

    /**
     * Maps a sub-sport key to one of five groups of resource arrays. "wind", "kite" and "wake"
     * share one group, "sup_race" and "kayak" share another, and any unlisted key gets the surfing
     * arrays. For example, "KAYAK" loads the sup_race arrays. When the fragment is detached
     * nothing changes, and the previous arrays stay.
     */
    private void setStatTypes(String subSport) {
        if (fragment.getContext() != null) {
            Resources resources = fragment.getContext().getResources();
            if (TextUtils.isEmpty(subSport))
                subSport = resources.getString(R.string.app_default_sub_sport);

            if (subSport.equalsIgnoreCase("snow")) {
                statTypes = resources.getStringArray(R.array.prog_chart_snow_types);
                statFormats = resources.getStringArray(R.array.prog_chart_snow_formats);
                statNames = resources.getStringArray(R.array.prog_chart_snow_names);
            } else if (subSport.equalsIgnoreCase("wind") || subSport.equalsIgnoreCase("kite") || subSport.equalsIgnoreCase("wake")) {
                statTypes = resources.getStringArray(R.array.prog_chart_wind_types);
                statFormats = resources.getStringArray(R.array.prog_chart_wind_formats);
                statNames = resources.getStringArray(R.array.prog_chart_wind_names);
            } else if (subSport.equalsIgnoreCase("sup_race") || subSport.equalsIgnoreCase("kayak")) {
                statTypes = resources.getStringArray(R.array.prog_chart_sup_race_types);
                statFormats = resources.getStringArray(R.array.prog_chart_sup_race_formats);
                statNames = resources.getStringArray(R.array.prog_chart_sup_race_names);
            } else if (subSport.equalsIgnoreCase("sup_surf")) {
                statTypes = resources.getStringArray(R.array.prog_chart_sup_surf_types);
                statFormats = resources.getStringArray(R.array.prog_chart_sup_surf_formats);
                statNames = resources.getStringArray(R.array.prog_chart_sup_surf_names);
            } else {
                statTypes = resources.getStringArray(R.array.prog_chart_surfing_types);
                statFormats = resources.getStringArray(R.array.prog_chart_surfing_formats);
                statNames = resources.getStringArray(R.array.prog_chart_surfing_names);
            }

            // The provider is built only on the first attached call, with that call's arrays;
            // later calls for another sub-sport change statTypes but reuse this provider.
            if (personalRecordsProvider ==  null) {
                personalRecordsProvider = new PersonalRecordsProvider(fragment.getContext());
                personalRecordsProvider.setUseCache(input.isMe());
                personalRecordsProvider.addEntries(statTypes, statNames, statFormats);
                personalRecordsProvider.setProgressionTypes();
            }
        }
    }


    /**
     * Besides building the list, this replaces the handler's statTypes, statNames and statFormats
     * with those for the given sport. Each StatInfo passes the stat type both as its second and
     * third argument.
     */
    @Override
    public ArrayList<StatInfo> getStatsForSport (Sport sport)
    {
        ArrayList<StatInfo> ret = new ArrayList<>();
        setStatTypes(sport.getKey());

        for (int i=0; i< statTypes.length; i++) {
            StatInfo inf = new StatInfo(statNames[i], statTypes[i], statTypes[i], statFormats[i], false, "value");
            ret.add(inf);
        }
        return ret;
    }


    /**
     * init runs first so the arrays match the current sub-sport before the selected tab's type and
     * format are read. The request lists the provider's stat types, not statTypes.
     */
    public void loadStatProgressions ()
    {
        init();

        statProgressionSelectedType = statTypes[currentTabIndex];
        statProgressionSelectedFormat = statFormats[currentTabIndex];
        input.loadStatProgressions(statProgressionTimeRange, personalRecordsProvider.getStatTypes());
    }

    /**
     * With isAll false the data feeds the per-tab chart; with isAll true it goes to the records
     * provider and drives the visit badges.
     */
    @Override
    public void statProgressionsLoaded (StatProgression[] progressions, boolean isAll)
    {
        init();

        if (!isAll) {
            // Reorders the incoming array to follow statTypes, and a later duplicate overwrites an
            // earlier one. For example, with statTypes [a,b,c,d] and progressions [c,a], the
            // result is [a, null, c, null].
            this.progressions = new StatProgression[statTypes.length];
            for (int i = 0; i < statTypes.length; i++) {
                for (int j = 0; j < progressions.length; j++) {
                    if (statTypes[i].equals(progressions[j].getStatType())) {
                        this.progressions[i] = progressions[j];
                    }
                }
            }
            updateProgressionChart();
        } else {
            personalRecordsProvider.setProgressions(progressions);
            updateBadges();
        }
    }

    public void updateProgressionChart()
    {
        StatProgression statProgression;

        if (progressions != null) {
            statProgressionSelectedType = statTypes[currentTabIndex];
            statProgressionSelectedFormat = statFormats[currentTabIndex];
            statProgression = null;
            // The type match ignores case and skips the null slots left by statProgressionsLoaded.
            for (StatProgression p : progressions) {
                if (p != null && p.getStatType().equalsIgnoreCase(statProgressionSelectedType)) {
                    statProgression = p;
                    break;
                }
            }

            // The chart is hidden when the tab has no progression or its range total is 0.
            if (statProgression == null || statProgression.getRangeTotal() == 0) {
                fragment.setProgressionChartVisibility(false);
                return;
            } else {
                fragment.setProgressionChartVisibility(true);
            }

            // Turns the stat name into sentence case: "TOP SPEED" becomes "Top speed", a
            // one-letter name is only lower-cased, and a type unknown to the provider gives "".
            int idx = personalRecordsProvider.getStatIndex(statProgressionSelectedType);
            String caption = (idx < 0 ) ? "" : personalRecordsProvider.getStatNames()[idx];
            caption = caption.toLowerCase();
            caption = (caption.length() > 1) ? caption.substring(0,1).toUpperCase() + caption.substring(1) : caption;
            fragment.setCharTitle(caption);


            // The unit factor for this stat's format and unit system, taken at 1.1 times the range
            // maximum.
            float maxFactor = (float) TraceUnitConverter.valueFactor(statProgression.getRangeMax() * 1.1, statProgressionSelectedFormat, input.isImperial());

            // Leaves 1.21 times headroom over the scaled maximum. For example, a rangeMax of 100
            // with factor 1 gives maxY 121 and minY 2.42. If maxY is 0, it falls back to 10 and
            // 0.2.
            float maxY = (float) statProgression.getRangeMax() * maxFactor * 1.1f * 1.1f;
            float minY = maxY * 0.02f;
            if (maxY == 0.0f) {
                maxY = 10.0f;
                minY = 0.2f;
            }
            SimpleDateFormat df;
            // With more than 27 points, each bar is labelled by day ("M/d"); otherwise it is
            // labelled by month abbreviation.
            if (statProgression.getValues().size() > 27)
                df = new SimpleDateFormat("M/d", Locale.US);
            else
                df = new SimpleDateFormat("MMM", Locale.US);

            ArrayList<String> xVals = new ArrayList<>();

            ArrayList<BarEntry> yVals = new ArrayList<>();


            int i=0, maxIdx=-1;
            double maxValue = 0.0;
            for (StatProgressionValue value : statProgression.getValues()) {
                // The stored date is in seconds; the long multiplier 1000L turns it into
                // milliseconds without int overflow.
                xVals.add(df.format(new Date( value.getDate() * 1000L)));
                // Values not above minY are drawn at minY so their bars stay visible. maxIdx
                // records the first bar holding the largest raw value, because the comparison is
                // strict.
                if (value.getValue() > minY) {
                    if (value.getValue() > maxValue) {
                        maxValue = value.getValue();
                        maxIdx = i;
                    }
                    // The bar height is scaled by maxFactor so it matches the axis limit set from
                    // maxY.
                    yVals.add(new BarEntry((float) value.getValue() * maxFactor, i));
                } else {
                    yVals.add(new BarEntry(minY, i));
                }

                i++;
            }



            // highlight the bar holding the highest value
            int[] colors = new int[i];
            // There is one colour per bar. These are resource ids, which setColors resolves with
            // the context. If no value passed minY, maxIdx stays -1 and every bar is blue.
            for (i=0; i<colors.length; i++) {
                colors[i] = (maxIdx == i) ? R.color.trace_yellow : R.color.trace_blue;
            }


            BarDataSet set1 = new BarDataSet(yVals, "DataSet");


            set1.setBarSpacePercent(35f);
            set1.setDrawValues(false);
            set1.setColors(colors, fragment.getContext());


            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(xVals, dataSets);
            data.setHighlightEnabled(false);
            data.setValueTextSize(10f);

            // The summary texts use the unscaled range values, and formatValue applies the unit
            // conversion.
            fragment.txtProgressionMaxValue.setText(TraceUnitConverter.formatValue(statProgression.getRangeMax(), statProgressionSelectedFormat, input.isImperial(), true));
            fragment.txtProgressionAvgValue.setText(TraceUnitConverter.formatValue(statProgression.getRangeAverage(), statProgressionSelectedFormat, input.isImperial(), true));
            fragment.txtProgressionTotalValue.setText(TraceUnitConverter.formatValue(statProgression.getRangeTotal(), statProgressionSelectedFormat, input.isImperial(), true));

            BarChart barChart = fragment.progressionChart;



            // no borders, no description text
            barChart.setDrawBorders(false);
            barChart.setDescription("");

            barChart.setDrawGridBackground(false);
            barChart.getLegend().setEnabled(false);

            barChart.getXAxis().setDrawGridLines(false);
            barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            barChart.getAxisRight().setEnabled(false);
            barChart.getAxisLeft().setDrawGridLines(true);
            barChart.getAxisLeft().setGridColor(fragment.getResources().getColor(R.color.trace_off_white2));
            // Asks for about three left-axis labels without forcing that exact count.
            barChart.getAxisLeft().setLabelCount(3, false);

            barChart.getAxisLeft().setDrawTopYLabelEntry(true);

            // Fixing the axis top at maxY keeps the tallest bar below the top edge.
            barChart.getAxisLeft().setAxisMaxValue(maxY);

            barChart.setData(data);

            // Starts a 500 ms vertical animation, then forces a redraw with the new data.
            barChart.animateY(500);
            barChart.invalidate();

        } else {
            // No progressions have arrived yet, so the chart stays hidden.
            fragment.setProgressionChartVisibility(false);
            return;
        }

    }

    /**
     * A new range means new data, so this triggers a full reload through the interactor rather
     * than a redraw.
     */
    public void selectedStateProgressionTimeRangeChanged (int timeRange)
    {
        statProgressionTimeRange = timeRange;
        loadStatProgressions();
    }

    /**
     * The index must lie within the stat arrays. Only the sender stays selected, and the chart is
     * redrawn from the progressions already cached, with no reload.
     */
    public void selectedStatProgressionChanged (int index, Button sender)
    {
        currentTabIndex = index;
        statProgressionSelectedType = statTypes[index];
        statProgressionSelectedFormat = statFormats[index];

        fragment.btnProgressionStat1.setSelected(false);
        fragment.btnProgressionStat2.setSelected(false);
        fragment.btnProgressionStat3.setSelected(false);
        fragment.btnProgressionStat4.setSelected(false);

        sender.setSelected(true);

        updateProgressionChart();
    }


    public void personalRecordsSelected ()
    {
        // Records, totals and leaderboards all carry the profile's user id and the resolved
        // sub-sport key, including its fallback.
        EventBus.getDefault().post(new NavigationEvent()
                .path("/personal/records")
                .param("user_id", input.getUserId())
                .param("sub_sport", getSubSportKey())
        );
    }

    public void allTimeTotalsSelected ()
    {
        EventBus.getDefault().post(new NavigationEvent()
                .path("/personal/totals")
                .param("user_id", input.getUserId())
                .param("sub_sport", getSubSportKey())
        );
    }

    public void leaderboardSelected ()
    {
        EventBus.getDefault().post(new NavigationEvent()
                .path("/leaderboards")
                .param("user_id", input.getUserId())
                .param("sub_sport", getSubSportKey())
        );
    }


    /**
     * The sub-sport is taken from the interactor's current sport.
     */
    private void detectSubSport(List<Visit> visits, int maxEntries) {

        subSport = input.getSport();
        Log.info("Prof: Detected sub sport: "+subSport);
    }


    /**
     * Hides every row first, so rows left from an earlier, longer list do not stay visible. Then
     * it shows at most as many visits as there are views; for example, 7 visits and 5 views show
     * 5.
     */
    @Override
    public void visitsLoaded(List<Visit> visits) {
        if (fragment.getContext() != null) {
            for (RichVisitView v : fragment.visitViews) {
                v.setVisibility(View.GONE);
            }

            fragment.setRecentSessionsVisibility(!visits.isEmpty());

            recentVisits = visits;

            int max = visits.size();
            if (max > fragment.visitViews.size())
                max = fragment.visitViews.size();


            // This must come before getProfileBackImage, which reads the sub-sport it sets.
            detectSubSport(visits, max);

            fragment.setProfileBackImage(getProfileBackImage());


            // Rebuilt on each load so visitSelectedAtIndex maps rows to the visits now shown.
            visitIds = new long[max];
            for (int i = 0; i < max; i++) {
                Visit visit = visits.get(i);
                visitIds[i] = visit.getVisitId();
                RichVisitView v = fragment.visitViews.get(i);
                v.setVisibility(View.VISIBLE);
                v.setResort(visit.getLocationName());
                v.setSubInfo(getSubInfo(visit));
                // Badges start disabled. If records are already loaded, updateBadges below fills
                // them in; otherwise a later statProgressionsLoaded with isAll true does.
                v.disableBadges();
                ImageLoader.getInstance().displayImage(visit.getSessionSheetUrl(), v.getImgSessionSheet());
            }

            if (personalRecordsProvider != null && !personalRecordsProvider.isEmpty())
                updateBadges();
        }
    }

    /**
     * Returns, as getSubInfo reads it, a stat key and its format, then a second key and format.
     * With no context, hard-coded defaults are used. Snow apps ignore the sport.
     */
    private String[] getRecentStatParams(String sport)
    {
        String ret[];
        Context appContext  = fragment.getContext();
        if (appContext == null) {
            if (AppConfig.isSnowApp())
                ret = new String[] {"runs_num", "runs", "vertical_drop", "vertical"};
            else
                ret = new String[] {"runs_num", "waves", "longest_ride", "distance"};
        } else {
            Resources resources = appContext.getResources();

            if (AppConfig.isSnowApp())
                ret = resources.getStringArray(R.array.recent_session_snow_stats);
            else {
                switch (sport) {
                    case "kite":
                        ret = resources.getStringArray(R.array.recent_session_kite_stats);
                        break;
                    case "wind":
                        ret = resources.getStringArray(R.array.recent_session_wind_stats);
                        break;
                    case "wake":
                        ret = resources.getStringArray(R.array.recent_session_wake_stats);
                        break;
                    case "sup_race":
                        ret = resources.getStringArray(R.array.recent_session_sup_race_stats);
                        break;
                    case "sup_surf":
                        ret = resources.getStringArray(R.array.recent_session_sup_surf_stats);
                        break;

                    case "kayak":
                        ret = resources.getStringArray(R.array.recent_session_kayak_stats);
                        break;
                    default:
                        ret = resources.getStringArray(R.array.recent_session_surf_stats);
                        break;
                }
            }
        }

        return ret;
    }

    /**
     * Produces "date : first value : second value". A missing stat reads as 0.0, and imperial
     * units come from the global API instance rather than the interactor.
     */
    private String getSubInfo (Visit visit)
    {
        VisitData vd = new VisitData();
        vd.setVisit(visit);
        vd.init();
        DataMapper visitStats = vd.getVisitStats();
        boolean imperial = AppConfig.getApiInstance().isImperial();

        String ret = dateFormat.format(visit.getVisitDate());
        String[] stats = getRecentStatParams(visit.getSport());
        ret += TraceUnitConverter.formatValue(visitStats.getDValue(stats[0], 0.0), stats[1], imperial, true);
        ret += " : ";
        ret += TraceUnitConverter.formatValue(visitStats.getDValue(stats[2], 0.0), stats[3], imperial, true);

        return ret;
    }

    /**
     * Caps the rows the same way visitsLoaded does, so each visit lines up with its view.
     */
    private void updateBadges ()
    {
        if (recentVisits != null) {
            int max = recentVisits.size();
            if (max > fragment.visitViews.size())
                max = fragment.visitViews.size();

            for (int i = 0; i < max; i++) {
                Visit visit = recentVisits.get(i);
                RichVisitView v = fragment.visitViews.get(i);
                setBadges(visit, v);
            }
        }
    }

    /**
     * The index must be below visitIds.length, so it can only refer to a row shown by the last
     * visitsLoaded.
     */
    public void visitSelectedAtIndex (int index)
    {
        long visitId = visitIds[index];
        EventBus.getDefault().post(new NavigationEvent()
                .path("/session")
                .param("user_id", input.getUserId())
                .param("visit_id", visitId)
                .build()
        );
    }

    /**
     * Clears the view's badges, then adds one badge for each progression whose personal record was
     * set on this visit, so a visit can get several. Stats unknown to the provider are skipped.
     */
    private void setBadges(Visit visit, RichVisitView visitView) {
        StatProgression[] progressions = personalRecordsProvider.getStatProgressions();
        if (progressions != null) {
            visitView.clearBadges();
            for (StatProgression progression : progressions) {
                if (progression.getPersonalRecordVisitId() == visit.getVisitId()) {
                    int idx = personalRecordsProvider.getStatIndex(progression.getStatType());
                    if (idx >= 0)
                        visitView.addBadge(new PersonalRecordBadgeView(fragment.getActivity())
                                .setBadgeText(personalRecordsProvider.getStatNames()[idx])
                                .setBackColor(personalRecordsProvider.getColorResource(progression.getStatType())));
                }
            }
        } else {
            // Records are not loaded yet, so badges are turned off instead of cleared.
            visitView.disableBadges();
        }

    }

    public UserProfileInteractor getInput() {
        return input;
    }

    public void setInput(UserProfileInteractor input) {
        this.input = input;
    }

    public UserProfileFragment getFragment() {
        return fragment;
    }

    public void setFragment(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void startLoading() {
        fragment.startRefreshing();
    }

    @Override
    public void stopLoading() {
        fragment.stopRefreshing();
    }

    /**
     * Passes the new sport to the interactor, then reloads progressions; the init call inside
     * refreshes the button label and the stat arrays.
     */
    public void setSubSport(String name, String type) {
        subSport = new Sport(name, type);
        input.setSport(subSport);
        loadStatProgressions();
    }

    /**
     * Unlisted keys, such as "wind" or "kayak", use the default branch, which picks the snow image
     * only when the app default sub-sport is "snow" and the surf image otherwise.
     */
    public int getProfileBackImage() {
        int ret;

        switch (getSubSportKey()) {
            case "snow":
                ret = R.drawable.profile_snow;
                break;

            case "wake_surf":
                ret = R.drawable.profile_wakesurf;
                break;

            case "kite":
                ret = R.drawable.profile_kite;
                break;

            case "wake":
                ret = R.drawable.profile_wake;
                break;

            case "sup_surf":
                ret = R.drawable.profile_supsurf;
                break;

            case "sup_race":
                ret = R.drawable.profile_suprace;
                break;

            default:
                String defaultSubSport = fragment.getResources().getString(R.string.app_default_sub_sport);
                ret =  ("snow".equals(defaultSubSport))
                        ? R.drawable.profile_snow : R.drawable.profile_surf;
                break;
        }
        return ret;
    }

}
