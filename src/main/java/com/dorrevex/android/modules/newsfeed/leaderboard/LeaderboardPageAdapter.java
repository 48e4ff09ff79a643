/*
 * Feeds a ViewPager with one leaderboard page per entry in a LeaderboardCollection. Each page
 * shows up to nine LeaderInfoView rows and can collapse to its first row group. setCollection
 * replaces the data, resets the per-position PageHolder cache and calls notifyDataSetChanged.
 * Because getItemPosition returns POSITION_NONE, the pager then rebuilds every page, and
 * instantiateItem reuses cached holders and refills them through setValues. The toggle and
 * user-click callbacks are read when pages are built or clicked, and showFullBoard pushes the
 * display mode to every cached page.
 */
package com.dorrevex.android.modules.newsfeed.leaderboard;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.core.stores.LeaderUtils;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.models.wear.LeaderboardCollection;
import com.sytevel.models.wear.LeaderboardEntry;
import com.sytevel.util.RotateAnimation;

public class LeaderboardPageAdapter extends PagerAdapter {

    /**
     * onUserClick should return true only when the follow state changed. The adapter then redraws
     * that row's badge from the entry's iFollow field, so the callback must update that field.
     */
    public interface UserClickCallback {
        boolean onUserClick(LeaderboardEntry entry); //return true if following state changed
        boolean onUserClickFace(LeaderboardEntry entry);
    }
    private Context context;
    private LeaderboardCollection collection;
    /**
     * Starts in full mode. Only newly created holders read this value; existing ones are updated
     * through showFullBoard.
     */
    private boolean isFullMode = true;
    /**
     * Indexed by page position and sized to the current collection. A null slot means the page has
     * not been built yet.
     */
    private PageHolder[] holders;
    private boolean isImperial;
    private View.OnClickListener toggleViewModeCallback;
    private UserClickCallback userClickCallback;
    private LeaderUtils.SubSportResource subSportResource;
    /**
     * The single observer that the overrides below track, so only one registration is honoured at
     * a time.
     */
    private DataSetObserver observer;

    public LeaderboardPageAdapter(Context context) {
        this.context = context;
    }

    public void setCollection(LeaderboardCollection collection) {
        // The unit system is read only here, so a later change to imperial or metric shows up
        // after the next setCollection.
        isImperial = AppConfig.getApiInstance().isImperial();
        this.collection = collection;
        // A new cache array drops every holder from the previous collection, so the rebuilt pages
        // get fresh views.
        holders = new PageHolder[collection.data.length];
        // Stat names and formats come from the collection's sport type. The app's default
        // sub-sport string is passed as the second argument.
        subSportResource = LeaderUtils.getSubSportResource(collection.sportType, context.getResources().getString(R.string.app_default_sub_sport));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero pages until a collection has been set.
        return collection == null?0:collection.data.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager destroy and re-instantiate every page on each
        // notifyDataSetChanged, which is how new values reach the pages.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String statType = collection.data[position].statType;
        // A page's stat type is mapped to an index, and that index selects the name from the
        // sub-sport's stat name list.
        int idx = subSportResource.getIndexByKey(statType, context);
        return subSportResource.getStatNames(context)[idx];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        PageHolder holder = (PageHolder)object;
        return holder.getPageView() == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view leaves the container. The holder stays cached, so the next instantiateItem
        // for this position reuses it.
        PageHolder holder = (PageHolder)object;
        container.removeView(holder.getPageView());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageHolder pageHolder = holders[position];
        // A new holder gets the current full or compact mode once, when created. Cached holders
        // already follow the mode through showFullBoard.
        if (pageHolder == null) {
            pageHolder = new PageHolder();
            pageHolder.init(context, position);
            holders[position] = pageHolder;
            pageHolder.showFullBoard(isFullMode);
        }
        // Values are refilled on every instantiation, so a reused holder shows the current
        // collection's data.
        pageHolder.setValues(position);
        container.addView(pageHolder.getPageView());
        return pageHolder;
    }

    /**
     * Records the mode for future pages and applies it, with its animation, to every holder built
     * so far.
     */
    public void showFullBoard(boolean isFull) {
        isFullMode = isFull;
        if (holders != null) {
            for (int i = 0; i < holders.length; i++) {
                if (holders[i] != null)
                    holders[i].showFullBoard(isFull);
            }
        }
    }

    public void setToggleViewModeCallback(View.OnClickListener toggleViewModeCallback) {
        this.toggleViewModeCallback = toggleViewModeCallback;
    }

    public void setUserClickCallback(UserClickCallback userClickCallback) {
        this.userClickCallback = userClickCallback;
    }

    /**
     * Skips registering the same observer again when it is already the last registered one.
     * @param observer
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Registers only when the observer differs from the stored one. A repeated registration of
        // the same observer is ignored, while a different observer is registered and replaces the
        // stored reference.
        if (observer != this.observer) {
            super.registerDataSetObserver(observer);
            this.observer = observer;
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Only the stored observer is unregistered. Any other observer passed here is ignored.
        if (observer == this.observer) {
            super.unregisterDataSetObserver(observer);
            this.observer = null;
        }
    }

    /**
     * Owns one page's view tree and fills it from the collection at a given position. It reads the
     * adapter's fields directly.
     */
    private class PageHolder {
        private View pageView;
        private TextView titleText;
        /**
         * Fixed at nine slots, so a page shows at most nine entries even when a stat has more.
         */
        private LeaderInfoView[] leaderInfoViews = new LeaderInfoView[9];
        private View groupRow2;
        private View groupRow3;
        private ImageView arrowButton;

        public View getPageView() {
            return pageView;
        }

        public void init(Context context, final int idx) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pageView = inflater.inflate(R.layout.leaderboard_page, null, false);
            titleText = (TextView)pageView.findViewById(R.id.lipg_title);
            leaderInfoViews[0] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader1);
            leaderInfoViews[1] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader2);
            leaderInfoViews[2] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader3);
            leaderInfoViews[3] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader4);
            leaderInfoViews[4] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader5);
            leaderInfoViews[5] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader6);
            leaderInfoViews[6] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader7);
            leaderInfoViews[7] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader8);
            leaderInfoViews[8] = (LeaderInfoView)pageView.findViewById(R.id.lipg_leader9);
            groupRow2 = pageView.findViewById(R.id.lipg_row2);
            groupRow3 = pageView.findViewById(R.id.lipg_row3);
            arrowButton = (ImageView)pageView.findViewById(R.id.lipg_arrow_but);
            // The listener is read at creation time, so setToggleViewModeCallback must be called
            // before pages are instantiated.
            arrowButton.setOnClickListener(toggleViewModeCallback);
            // The starting angle matches the mode: 180 in full mode and 0 in compact mode.
            arrowButton.setRotation(isFullMode?180:0);
        }

        public void setValues(final int position) {
            String statType = collection.data[position].statType;
            int idx = subSportResource.getIndexByKey(statType, context);
            CharSequence title = subSportResource.getStatNames(context)[idx];
            // Each stat's display format is read with the same index as its title and is later
            // passed to TraceUnitConverter for every value.
            final String format = subSportResource.getStatFormats(context)[idx];
            titleText.setText(title);
            final LeaderboardEntry[] entries = collection.data[position].entries;
            // The handler finds the tapped row by comparing the view's tag with each slot. It then
            // re-reads the entries at click time, so it uses whatever collection is current then.
            // Bounds and null checks skip empty slots.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LeaderboardPageAdapter.this.collection != null) {
                        if (LeaderboardPageAdapter.this.userClickCallback != null) {
                            for (int i = 0; i < leaderInfoViews.length; i++) {
                                if (leaderInfoViews[i] == v.getTag()) {
                                    LeaderboardEntry[] entries = LeaderboardPageAdapter.this.collection.data[position].entries;
                                    if (entries.length > i && entries[i] != null) {
                                        LeaderboardEntry entry = entries[i];
                                        boolean changed = LeaderboardPageAdapter.this.userClickCallback.onUserClick(entry);
                                        // The badge is redrawn only when the callback reports a
                                        // change, and it uses the entry's updated iFollow value.
                                        if (changed)
                                            leaderInfoViews[i].setFollowing(entry.iFollow);
                                    }
                                }
                            }
                        }
                    }
                }
            };
            // Works like the listener above for avatar, name, resort and value taps, but ignores
            // the callback's result because these taps change nothing on screen.
            View.OnClickListener onClickListenerFace = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LeaderboardPageAdapter.this.collection != null) {
                        if (LeaderboardPageAdapter.this.userClickCallback != null) {
                            for (int i = 0; i < leaderInfoViews.length; i++) {
                                if (leaderInfoViews[i] == v.getTag()) {
                                    LeaderboardEntry[] entries = LeaderboardPageAdapter.this.collection.data[position].entries;
                                    if (entries.length > i && entries[i] != null) {
                                        LeaderboardEntry entry = entries[i];
                                        LeaderboardPageAdapter.this.userClickCallback.onUserClickFace(entry);
                                    }
                                }
                            }
                        }
                    }
                }
            };
            // Slots with an entry are shown and filled. For example, with 4 entries, slots 0 to 3
            // are filled and slots 4 to 8 take the else branch.
            for (int i = 0; i < leaderInfoViews.length; i++) {
                if (entries.length > i) {
                    leaderInfoViews[i].setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(entries[i].picUrl, leaderInfoViews[i].getAvatar());
                    leaderInfoViews[i].setUserNameText(entries[i].userName);
                    leaderInfoViews[i].setResortNameText(entries[i].resortName);
                    // The last argument to formatValue is true, and the unit system comes from
                    // isImperial.
                    leaderInfoViews[i].setValueText(TraceUnitConverter.formatValue(entries[i].value, format, isImperial, true));
                    leaderInfoViews[i].setFollowing(entries[i].iFollow);
                    // Each row is passed itself as the tag, which the two handlers match against
                    // leaderInfoViews.
                    leaderInfoViews[i].setClickListener(onClickListener, onClickListenerFace, leaderInfoViews[i]);
                } else {
                    // Empty slots get blank text and the default profile icon. The empty resort
                    // string is shown as the unknown-resort text by LeaderInfoView.
                    leaderInfoViews[i].setUserNameText("");
                    leaderInfoViews[i].setResortNameText("");
                    leaderInfoViews[i].setValueText("");
                    leaderInfoViews[i].getAvatar().setImageResource(R.drawable.icon_profile);
                }
            }
        }

        /**
         * Full mode shows row groups 2 and 3; compact mode hides them with GONE so they take no
         * space. The arrow gets a 400 ms rotation, from 180 to 0 when expanding and from 0 to 180
         * when collapsing.
         */
        public void showFullBoard(boolean isFull) {
            Animation animation;
            if (isFull) {
                groupRow2.setVisibility(View.VISIBLE);
                groupRow3.setVisibility(View.VISIBLE);
                animation = new RotateAnimation(arrowButton, 180, 0);
            }
            else {
                groupRow2.setVisibility(View.GONE);
                groupRow3.setVisibility(View.GONE);
                animation = new RotateAnimation(arrowButton, 0, 180);
            }
            animation.setDuration(400);
            arrowButton.startAnimation(animation);

        }
    }

}
