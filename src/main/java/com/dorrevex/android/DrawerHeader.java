/*
 * Binds a navigation drawer's profile header to a User and routes taps on it to app navigation.
 * The constructor stores the drawer and its view and looks up the child views. update then fills
 * them from the given user and keeps that user for later taps. Each tap closes the drawer at its
 * start edge and posts a NavigationEvent on the default EventBus for whichever subscriber handles
 * navigation. The followers and following rows need update to have run first, since they pass the
 * user's id.
 */
package com.dorrevex.android;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.User;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class DrawerHeader {
    Context               context;
    View                  rootView;
    DrawerLayout          mDrawer;
    CircleImageView       imgAvatar;
    ImageView             imgAvatarBadge;
    ImageView             imgBack;
    TextView              txtUserName;
    TextView              txtResort;
    TextView              txtFollowersCount;
    TextView              txtFollowingCount;
    LinearLayout          llFollowers;
    LinearLayout          llFollowing;
    Button                btnFindFriends;
    /**
     * Set by update; while null, the follower and following rows post nothing.
     */
    User                  user;

    public DrawerHeader(Context context, DrawerLayout drawerLayout, View drawerView) {
        this.context = context;
        rootView       = drawerView;
        mDrawer = drawerLayout;
        initViews();
    }

    /**
     * The button and both rows get listeners without a null check, so the drawer layout must
     * contain them.
     */
    public void initViews() {
        imgBack = (ImageView)rootView.findViewById(R.id.uprof_img_background);
        // The background view may be absent. AppConfig must already exist, because isSnowApp
        // reports true until it is built, which would skip the surf image.
        if(imgBack != null && !AppConfig.isSnowApp()) imgBack.setImageResource(R.drawable.profile_surf);
        imgAvatar = (CircleImageView)rootView.findViewById(R.id.uprof_img_avatar);
        imgAvatarBadge = (ImageView)rootView.findViewById(R.id.uprof_img_avatar_badge);
        txtUserName = (TextView)rootView.findViewById(R.id.uprof_txt_user_name);
        txtResort = (TextView)rootView.findViewById(R.id.uprof_txt_resort);
        txtFollowersCount = (TextView)rootView.findViewById(R.id.uprof_txt_followers_count);
        txtFollowingCount = (TextView)rootView.findViewById(R.id.uprof_txt_following_count);
        btnFindFriends = (Button)rootView.findViewById(R.id.uprof_btn_find_friends);
        llFollowers = (LinearLayout)rootView.findViewById(R.id.uprof_ll_followers);
        llFollowing = (LinearLayout)rootView.findViewById(R.id.uprof_ll_following);

        btnFindFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(GravityCompat.START);
                EventBus.getDefault().post(new NavigationEvent().path("/friends/find").build());
            }
        });

        llFollowers.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(GravityCompat.START);
                // Without a user there is no id to pass, so the drawer still closes but no
                // navigation is posted.
                if(user!=null) EventBus.getDefault().post(new NavigationEvent().path("/friends/followers").param("user_id",user.getUserId()).build());
            }
        } );

        llFollowing.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(GravityCompat.START);
                if(user!=null) EventBus.getDefault().post(new NavigationEvent().path("/friends/following").param("user_id",user.getUserId()).build());
            }
        } );

    }

    public void update(User currentUser) {
        user = currentUser;
        // Rebinding also attaches the click listeners again.
        if (imgAvatar == null) initViews();
        ImageLoader.getInstance().displayImage(currentUser.getAvatarUrl(), imgAvatar);
        imgAvatarBadge.setVisibility(currentUser.getPremium() ? View.VISIBLE : View.GONE);
        // currentUser must be non-null; first name "Ana" and last name "Ruiz" show as "ANA RUIZ".
        txtUserName.setText(String.format(Locale.US, "%s %s", currentUser.getFirstName().toUpperCase(), currentUser.getLastName().toUpperCase()));
        txtResort.setText(ValueHelper.locationString(user.getHomeLocationTitle(), context));
        // Locale.US keeps the digits ASCII, and 1250 followers shows as "1250" with no grouping
        // separator.
        txtFollowersCount.setText(String.format(Locale.US, "%d", currentUser.getFollowerCount()));
        txtFollowingCount.setText(String.format(Locale.US, "%d", currentUser.getFollowingCount()));
    }
}
