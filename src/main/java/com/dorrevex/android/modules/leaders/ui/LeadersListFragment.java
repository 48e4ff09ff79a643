/*
 * Shows the season leaderboard as a ListView with a header that holds a stat pager, three filter
 * buttons and the current user's own entry, plus an action bar with the season title, today's date
 * and a sport button. A LeadersPresenter supplies the adapter, stat names and filter interactor,
 * and calls back through LeadersPage (filterChanged, statsChanged, setLoading, setNoResults,
 * leadersChanged) to update the view. Each filter button opens a single-choice dialog through
 * changeFilterPressed. setFilterType then writes the picked item to the filter builder and the
 * interactor and saves the builder. newInstance supplies the builder and presenter; when neither
 * was set, onCreateView restores a builder and creates a presenter itself.
 */
package com.dorrevex.android.modules.leaders.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevex.android.common.ARNav;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.BaseFragmentInterface;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.leaders.logic.LeaderboardFilterBuilder;
import com.dorrevex.android.modules.leaders.logic.LeadersPage;
import com.dorrevex.android.modules.leaders.logic.LeadersPresenter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.core.stores.LeaderUtils;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.ChoiceItem;
import com.sytevel.trace.lib.Leader;
import com.sytevel.trace.lib.LeaderboardInteractor;
import com.sytevel.views.AutoFitTextView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class LeadersListFragment extends ListFragment implements LeadersPage, AdapterView.OnItemClickListener, BaseFragmentInterface {

    /**
     * Returned as the fragment name.
     */
    public static final String TAG = "LeaderboardList";

    private View listHeader;
    private LeaderboardFilterBuilder filterBuilder;
    private Button filterButton1;
    private Button filterButton2;
    private Button filterButton3;
    private Button sportButton;

    private ViewPager viewPager;
    private CircleIndicator indicator;
    private LeaderStatPageAdapter pagerAdapter;
    private LeadersPresenter presenter;

    public LeadersListFragment() {
    }

    /**
     * The fragment and the presenter are given the same filter builder object.
     */
    public static LeadersListFragment newInstance(Context context, long userId, LeaderboardFilterBuilder filterBuilder) {
        LeadersListFragment fragment = new LeadersListFragment();

        fragment.setFilterBuilder(filterBuilder);
        LeadersPresenter presenter = new LeadersPresenter(context, fragment, userId, filterBuilder);
        fragment.setPresenter(presenter);

        return fragment;
    }

    public void setFilterBuilder(LeaderboardFilterBuilder filterBuilder) {
        this.filterBuilder = filterBuilder;
    }

    public void setPresenter(LeadersPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return "Leaderboards";
    }

    @Override
    public boolean setupActionBar(ActionBar actionBar, LayoutInflater inflater) {
        // Stays false only when inflating the action bar layout gives null.
        boolean result = false;

        View actionBarView = inflater.inflate(R.layout.action_bar_filter, null);
        if (actionBarView != null) {
            TextView textView = (TextView)actionBarView.findViewById(R.id.abar_title);
            // One Calendar instance supplies both the title year and the subtitle date.
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);

            if (AppConfig.isSnowApp()) {
                // Snow seasons span two years; before July the season started last year
                int month = calendar.get(Calendar.MONTH);
                // Calendar.MONTH is zero-based and compared against the JULY constant, so January
                // to June take the two-year title.
                if (month < Calendar.JULY) {
                    StringBuilder buf = new StringBuilder();
                    // year % 2000 keeps only the digits past the century, so the title reads as
                    // the previous full year, a dash and the short current year, e.g. a year
                    // ending in 31 gives the suffix 31.
                    buf.append (year - 1).append('-').append(year % 2000);
                    buf.append(" TOP ATHLETES");
                    textView.setText(buf.toString());
                } else {
                    textView.setText(year + " TOP ATHLETES");
                }
            } else {
                textView.setText (year + " TOP ATHLETES");
            }

            TextView subTextView = (TextView)actionBarView.findViewById(R.id.abar_subtitle);
            // Gives the weekday name, the month name and a two-digit day in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd");
            subTextView.setText(dateFormat.format(calendar.getTime()));

            actionBar.setDisplayShowTitleEnabled(false);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(actionBarView, layout);
            actionBar.setDisplayShowCustomEnabled(true);

            // The sport button lives only in the action bar, so it stays null until this method
            // runs; setValues checks for that.
            sportButton = (Button)actionBarView.findViewById(R.id.abar_title_sport);
            sportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choices and the current sport are read from the interactor at each
                    // click, so the dialog reflects the latest filter.
                    changeFilterPressed("Sport", presenter.getInteractor().availableSports(), presenter.getInteractor().filter().getSport());
                }
            });

            // Labels the buttons now that the sport button exists.
            filterChanged();
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The presenter is null when the fragment was built by the plain constructor rather than
        // newInstance; a restored filter builder and the current user's id are used instead.
        if (presenter == null) {
            filterBuilder = new LeaderboardFilterBuilder().restore();
            presenter = new LeadersPresenter(getContext(), this, AppConfig.getApiInstance().currentUser().getUserId(), filterBuilder);
        }

        View view = inflater.inflate(R.layout.fragment_default_list, null, false);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        // Turns off the swipe-to-refresh gesture for this list.
        refreshLayout.setEnabled(false);

        // The header is inflated on its own and added to the list; it holds the pager, indicator,
        // filter buttons and the user's entry.
        listHeader = getActivity().getLayoutInflater().inflate(R.layout.leaderboard_list_header, null, false);

        this.indicator = (CircleIndicator)listHeader.findViewById(R.id.lead_pager_indicator);
        this.viewPager = (ViewPager)listHeader.findViewById(R.id.lead_pager);
        pagerAdapter = new LeaderStatPageAdapter(getContext());
        // Names are set before setAdapter, so the pager's first getCount sees the right page
        // count.
        pagerAdapter.setNames(presenter.getStatNames());
        this.viewPager.setAdapter(pagerAdapter);
        this.indicator.setViewPager(this.viewPager);
        // Lets the indicator follow changes to the pager's data; the adapter keeps just one
        // remembered observer.
        this.pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping to a page makes the presenter switch to that stat.
                presenter.setCurrentStat(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Jumps without animation to the stat the presenter already holds.
        this.viewPager.setCurrentItem(presenter.getCurrentStatIndex(), false);

        ListView listView = (ListView)view.findViewById(android.R.id.list);
        // The header takes list position 0, so positions in onItemClick are one higher than
        // adapter indices.
        listView.addHeaderView(listHeader);
        listView.setDividerHeight(0);

        setListAdapter(presenter.getAdapter());
        listView.setOnItemClickListener(this);

        filterButton1 = (Button)listHeader.findViewById(R.id.lead_filter_but1);
        filterButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFilterPressed("Users", presenter.getInteractor().availableUserFilters(), presenter.getInteractor().filter().getFollowing());
            }
        });
        filterButton2 = (Button)listHeader.findViewById(R.id.lead_filter_but2);
        filterButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ChoiceItem> resorts = presenter.allLocales();
                changeFilterPressed("Resorts", resorts, presenter.getInteractor().filter().getLocationId());
            }
        });

        filterButton3 = (Button)listHeader.findViewById(R.id.lead_filter_but3);
        filterButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The age filter opens only for premium users or debug builds; other users are
                // sent to a web page.
                if (AppConfig.getApiInstance().currentUser().getPremium() || AppConfig.isDebug()) {
                    changeFilterPressed("Age", presenter.getInteractor().availableAges(), presenter.getInteractor().filter().getAge());
                } else {
                    ARNav.openGetTraceWebPage(getContext());
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ARAnalytics.track(getContext(), "PAGE_SEASON_LEADERBOARD");
        // The item click listener is set again on each resume, as well as in onCreateView.
        getListView().setOnItemClickListener(this);
        presenter.onResume();
        // Refreshes the button labels from the interactor after the presenter resumes.
        filterChanged();
    }

    @Override
    public void onPause() {
        presenter.onPause();
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the list header
        if (position < 1) {
            return;
        }
        // Subtracts one for the header, e.g. list position 1 is adapter item 0.
        Leader leader = presenter.getAdapter().getItem(position - 1);
        // Placeholder rows (non-positive ids) and the user's own row do nothing when tapped.
        if (leader.getUserId() > 0 && leader.getUserId() != presenter.getUserId()) {
            EventBus.getDefault().post(
                    new NavigationEvent().param("user_id", leader.getUserId()).path("/profile").build());
            ARAnalytics.track(getActivity(), "EVENT_SEASON_LEADERS_LEADER_PRESSED");
        }
    }

    /**
     * Hides the user's block first and shows it only after a non-null leader with a positive id
     * was filled without an exception.
     */
    private void fillUserLeaderEntry(Leader leader, View view) {
        ImageView imgAvatar = (ImageView)view.findViewById(R.id.img_avatar);
        AutoFitTextView txtRank = (AutoFitTextView)view.findViewById(R.id.txt_rank);
        TextView txtName = (TextView)view.findViewById(R.id.txt_name);
        TextView txtResort = (TextView)view.findViewById(R.id.txt_resort);
        TextView txtValue = (TextView)view.findViewById(R.id.txt_value);
        View userLay = view.findViewById(R.id.lead_header_user_lay);
        userLay.setVisibility(View.GONE);
        if (leader != null) {
            long userId = leader.getUserId();
            try {
                if (userId > 0) {
                    imgAvatar.setImageResource(android.R.color.transparent);
                    ImageLoader.getInstance().displayImage(leader.getAvatarUrl(), imgAvatar);
                    txtRank.setText(LeaderUtils.rankString(leader.getRank()));

                    if (leader.getUserName() != null)
                        txtName.setText(leader.getUserName());
                    else
                        txtName.setText("--");

                    txtResort.setText(ValueHelper.locationString(leader.getLocationName(), getContext()));
                    boolean isImperial = AppConfig.getApiInstance().isImperial();
                    txtValue.setText(TraceUnitConverter.formatValue(leader.getStatValue(), presenter.getStatFormat(), isImperial, true));

                    userLay.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void filterChanged() {
        // Only runs while the fragment is added, since setValues labels header buttons.
        if (isAdded())
            setValues(filterBuilder);
    }

    @Override
    public void statsChanged() {
        // The pager is built anew with the names, and shows the presenter's stat.
        if (getView() != null) {
            // setNames drops the cached pages, and calling setAdapter again makes the pager
            // rebuild them from the new names.
            pagerAdapter.setNames(presenter.getStatNames());
            viewPager.setAdapter(pagerAdapter);
            indicator.setViewPager(viewPager);
            viewPager.setCurrentItem(presenter.getCurrentStatIndex(), false);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        View v = getView();
        if (v != null) {
            ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
            progressBar.setVisibility(loading? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setNoResults(boolean noResults) {
        View v = getView();
        if (v != null) {
            TextView txtNoResults = (TextView)v.findViewById(R.id.no_results);
            txtNoResults.setVisibility(noResults? View.VISIBLE : View.GONE);
        }
        // Passing null only hides the user's entry in the header.
        fillUserLeaderEntry(null, listHeader);
    }

    @Override
    public void leadersChanged(ArrayList<Leader> leaders) {
        // The header's own-user entry is filled from the presenter's view of the current user.
        Leader leader = presenter.getUserAsLeader();
        fillUserLeaderEntry(leader, listHeader);
    }

    /**
     * Labels come from the interactor's selected items and the presenter's location title, not
     * from the builder argument.
     */
    private void setValues (LeaderboardFilterBuilder filterBuilder) {
        LeaderboardInteractor interactor = presenter.getInteractor();
        String resortName = presenter.getLocationTitle();
        this.filterButton2.setText(resortName);

        this.filterButton1.setText(interactor.selectedUserFilterItem().getName());
        this.filterButton3.setText(interactor.selectedAgeFilterItem().getName());

        if (sportButton != null)
            this.sportButton.setText(interactor.selectedSport().getName());
    }

    /**
     * Does nothing when the fragment has no context; otherwise the item whose string value equals
     * filterCurrentValue is preselected, and a null or unmatched value leaves selected at -1, so
     * no item is checked.
     */
    public void changeFilterPressed(final String filter, final List<ChoiceItem> items, String filterCurrentValue) {
        if (getContext() != null) {
            String[] names = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                names[i] = items.get(i).getName();
            }

            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());

            final ArrayAdapter<String> dlgAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice, names);
            int selected = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getStringValue().equals(filterCurrentValue)) {
                    selected = i;
                    break;
                }
            }

            // Set the onClick handler  for the list
            dlg.setSingleChoiceItems(dlgAdapter, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog yields the chosen name, and setFilterType maps it back to an item
                    // by name.
                    String type = dlgAdapter.getItem(which);
                    setFilterType(filter, items, type);
                    dialog.dismiss();
                }
            });
            dlg.setTitle("Choose " + filter);
            dlg.show();
        }
    }

    /**
     * Takes the first item whose name matches, so duplicate names resolve to the earliest; with no
     * match nothing changes and nothing is saved.
     */
    public void setFilterType(String filter, List<ChoiceItem> items, String selectedName) {
        ChoiceItem selectedType = null;
        for (ChoiceItem item : items) {
            if (item.getName().equals(selectedName)) {
                selectedType = item;
                break;
            }
        }
        if (selectedType != null) {
            // Each branch updates the builder, the button label and the interactor's filter; the
            // filter string must equal one of the titles passed by the click handlers.
            if (filter.equals("Resorts")) {
                filterButton2.setText(selectedType.getName());
                filterBuilder.setLocationId(selectedType.getStringValue());
                presenter.getInteractor().setLocationFilter(selectedType);
            } else if (filter.equals("Users")) {
                filterBuilder.setFollowing(selectedType.getStringValue());
                filterButton1.setText(selectedType.getName());
                presenter.getInteractor().setUserFilter(selectedType);
            } else if (filter.equals("Sport")) {
                filterBuilder.setSport(selectedType.getStringValue());
                sportButton.setText(selectedType.getName());

                presenter.getInteractor().setSportFilter(selectedType);
                // A new sport can change the current stat index, so the pager is moved to it
                // without animation.
                viewPager.setCurrentItem(presenter.getCurrentStatIndex(), false);
            } else if (filter.equals("Age") ) {
                filterButton3.setText(selectedType.getName());
                filterBuilder.setAge(selectedType.getStringValue());
                presenter.getInteractor().setAgeFilter(selectedType);
            }
            // Saves the builder once for any of the four filters.
            filterBuilder.save();
        }
    }
}
