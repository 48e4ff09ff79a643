/*
 * Shows the news feed as a tabbed fragment with its own action bar and a notification-history
 * popup, and hands the feed's work to a NewsFeedPresenter. newInstance or init links the
 * presenter, interactor and fragment in both directions before any view exists. onCreateView then
 * builds a NewsPageAdapter from that presenter and binds it to the tab layout and pager. The
 * lifecycle methods forward resume and pause to the presenter. Refresh calls reach the adapter,
 * and the start call is posted through a handler bound to the main looper, which onCreate creates.
 * The action-bar buttons open the sub-sport dialog and the notification list.
 */
package com.dorrevex.android.modules.newsfeed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ListPopupWindow;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.newsfeed.logic.NewsFeedInteractor;
import com.dorrevex.android.modules.newsfeed.logic.NewsFeedPresenter;
import com.dorrevex.android.modules.newsfeed.logic.NewsPageAdapter;
import com.dorrevex.android.modules.newsfeed.logic.NotificationHistoryAdapter;
import com.sytevel.trace.lib.Notification;
import com.sytevel.util.SubSportSelectDialog;
import com.sytevel.views.LockableViewPager;

public class NewsFeedTabbedFragment extends NewsFeedBaseFragment {

    /**
     * Returned by getFragmentName, so any code that finds this fragment by name depends on this
     * value.
     */
    public static String TAG = "NewsFeed";

    private NewsFeedPresenter presenter;

    private NewsPageAdapter adapter;
    private Handler mainHandler;

    private ImageView notificationButton;

    private View actionBarView;
    private ListPopupWindow notificationPopup;
    private NotificationHistoryAdapter historyAdapter;

    private Button actionBarSportButton;


    /**
     * Builds the presenter first, because the interactor takes it in its constructor, and only
     * then sets the presenter's interactor and fragment. The fragment therefore has a fully wired
     * presenter before onCreateView runs, and init is skipped.
     */
    public static NewsFeedBaseFragment newInstance(Context context) {
        NewsFeedPresenter presenter = new NewsFeedPresenter(context);
        NewsFeedInteractor interactor = new NewsFeedInteractor(presenter);
        NewsFeedTabbedFragment fragment = new NewsFeedTabbedFragment();
        presenter.setInteractor(interactor);
        presenter.setFragment(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return "News Feed";
    }

    @Override
    public boolean setupActionBar(ActionBar actionBar, LayoutInflater inflater) {
        // Inflated with no parent, because the action bar attaches the view itself through
        // setCustomView.
        actionBarView = inflater.inflate(R.layout.news_title, null);
        // The return value tells the caller whether a custom action bar was installed. When
        // inflation yields nothing, none of the button fields are assigned.
        boolean hasView = actionBarView != null;
        if (hasView) {
            actionBarSportButton = (Button)actionBarView.findViewById(R.id.news_title_sport);
            notificationButton = (ImageView)actionBarView.findViewById(R.id.news_alert_but);
            notificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNotificationHistory(notificationButton);
                }
            });
            TextView titleView = (TextView)actionBarView.findViewById(R.id.news_title);
            titleView.setText(getFragmentTitle());
            actionBar.setDisplayShowTitleEnabled(false);
            final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(actionBarView, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBarSportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens on the sport key the presenter currently holds, so the
                    // present choice is preselected each time.
                    chooseSubSport(presenter.getCurrentSport().getKey());
                }
            });
            // The sport button is hidden on snow builds, so the sub-sport dialog cannot be reached
            // from the action bar there.
            if (AppConfig.isSnowApp()) {
                actionBarSportButton.setVisibility(View.GONE);
            }

        }
        return hasView;
    }


    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Bound to the main looper so that startRefreshing can be called from any thread and still
        // touch the adapter's views on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Repeats the wiring done in newInstance, using this fragment and its current context. It is
     * used when the fragment exists without a presenter, for example when it was built through its
     * no-argument constructor rather than newInstance.
     */
    private void init() {
        presenter = new NewsFeedPresenter(getContext());
        NewsFeedInteractor interactor = new NewsFeedInteractor(presenter);
        presenter.setInteractor(interactor);
        presenter.setFragment(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (presenter == null) {
            // presenter may not be set at this time, so create it
            init();
        }
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container.
        View result = inflater.inflate(
                R.layout.fragment_news, container, false);


        final TabLayout tabLayout = (TabLayout)result.findViewById(R.id.news_tab_layout);

        LockableViewPager viewPager = (LockableViewPager)result.findViewById(R.id.news_pager);
        // Swiping is locked, so the user changes pages only by tapping the tabs that
        // setupWithViewPager creates.
        viewPager.setSwipeLocked(true);
        adapter = new NewsPageAdapter(presenter, getActivity());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Opens on the second page (index 1) rather than the first. This assumes the adapter
        // reports at least two pages.
        viewPager.setCurrentItem(1);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is only forwarded resume and pause. It is never replaced here, so it lives
        // as long as the fragment instance.
        presenter.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    public NewsFeedPresenter getPresenter() {
        return presenter;
    }

    public void setPresenter(NewsFeedPresenter presenter) {
        this.presenter = presenter;
    }

    public void startRefreshing() {
        // The adapter call is deferred to the main thread through the handler. This makes the
        // method callable from background work, and it requires onCreate to have run first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.startRefreshing();
            }
        });
    }

    public void stopRefreshing() {
        // Unlike startRefreshing, this calls the adapter directly on the caller's thread.
        adapter.stopRefreshing();
    }

    /**
     * Overrides the base no-op. The key passed in is the one the dialog preselects.
     */
    public void chooseSubSport(String subSportType) {
        final SubSportSelectDialog dialog = new SubSportSelectDialog(getActivity());
        dialog.setSubSportKey(subSportType);
        // Cancelling only closes the dialog. The presenter and the button label keep their
        // previous values.
        dialog.setCancelCallback(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setResultCallback(new SubSportSelectDialog.ValueChosen() {

            @Override
            public void onValueChosen(String subSportName, String key) {
                // The presenter receives both the key and the display name, and the same name
                // becomes the action-bar button label, so the label follows the chosen sub-sport.
                presenter.setViewSportKey(key, subSportName);
                actionBarSportButton.setText(subSportName);
            }
        });
        dialog.show();
    }

    /**
     * Builds the popup fresh on every call, while the history adapter is created once and
     * refreshed on each later call.
     */
    private void showNotificationHistory(View anchorView) {
        boolean notifyAvailable = false;
        // An open popup is dismissed and dropped before a new one is built, so at most one popup
        // is held at a time.
        if (notificationPopup != null && notificationPopup.isShowing()) {
            notificationPopup.dismiss();
            notificationPopup = null;
        }
        // The first call creates the adapter and loads it with init. Later calls reuse it through
        // update. Both return whether any notifications are available.
        if (historyAdapter == null) {
            historyAdapter = new NotificationHistoryAdapter(getContext(), 0);
            notifyAvailable = historyAdapter.init();
        } else {
            notifyAvailable = historyAdapter.update();
        }

        // With nothing to show, a short toast appears and no popup is built.
        if (!notifyAvailable) {
            Toast.makeText(getActivity(), R.string.main_no_notifications, Toast.LENGTH_SHORT).show();
        }
        else {
            notificationPopup = new ListPopupWindow(getContext());
            notificationPopup.setAnchorView(anchorView);
            notificationPopup.setAdapter(historyAdapter);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Width is 90% of the screen width in integer pixels. For example, 1080 px gives 90 ×
            // 1080 / 100 = 972 px.
            notificationPopup.setWidth(90 * displayMetrics.widthPixels / 100);
            // Height is capped at 85% of the screen height only when there are more than 5 rows;
            // with 5 or fewer, the popup keeps its default height. For example, 1920 px gives 1632
            // px.
            if (historyAdapter.getCount() > 5)
                notificationPopup.setHeight(85 * displayMetrics.heightPixels / 100);

            // The popup is dismissed before the presenter opens the chosen notification, so it
            // does not stay on top of what opens.
            notificationPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    notificationPopup.dismiss();
                    Notification history = historyAdapter.getItem(position);
                    presenter.openNotification(history);
                }
            });
            notificationPopup.show();

        }
    }

}
