/*
 * Draws SuggestedFriend rows with one of two layouts chosen by follow state, and sends taps on
 * each row's txt_value button to the listener it was given. getItemViewType maps followed to 0 and
 * not followed to 1, so ListView only hands getFollowingView or getUnfollowingView a recycled view
 * of its own layout. Both fill the avatar through the shared ImageLoader and show the name
 * title-cased.
 */
package com.dorrevex.android.modules.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.SuggestedFriend;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Adapter with separate row layouts for followed and not yet followed friends.
 */
public class FindFriendsAdapter extends ArrayAdapter<SuggestedFriend> {
    private Context context;
    private ImageLoader imageLoader;
    private AdapterView.OnItemClickListener onItemClickListener;

    public FindFriendsAdapter(Context context, int textViewResourceId,
                              final List<SuggestedFriend> objects, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Return following or unfollowing
        SuggestedFriend friend = getItem( position );
        // Drives recycling: ListView reuses a view only for rows of the same type, so each
        // layout's inflate-if-null path stays consistent.
        return friend.getFollowing() ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SuggestedFriend friend = getItem( position );
        View view = friend.getFollowing() ?
                getFollowingView( position, convertView, friend ):
                getUnfollowingView( position, convertView, friend );
        // Set again on every getView because recycled rows change position; the listener captures
        // this call's position.
        View buttonView = view.findViewById(R.id.txt_value);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Passes a null parent and id 0, so the receiver must rely on position alone.
                    onItemClickListener.onItemClick(null, v, position, 0);
                }
            }
        });
        return view;
    }

    public View getFollowingView(int position, View convertView, SuggestedFriend friend ) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Followed friends use the list_item_friend_unfollow layout.
            view = inflater.inflate(R.layout.list_item_friend_unfollow,
                    null);
        }

        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.img_avatar);
        // imageLoader is the shared instance taken in the constructor.
        this.imageLoader.displayImage(friend.getAvatarUrl(), imageView);

        TextView txtName = (TextView) view.findViewById(R.id.txt_title);
        txtName.setText(TraceUnitConverter.titleCasedString(friend.getName()));

        return view;
    }

    public View getUnfollowingView(int position, View convertView, SuggestedFriend friend ) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Friends not yet followed use the list_item_friend_follow layout.
            view = inflater.inflate(R.layout.list_item_friend_follow,
                    null);
        }

        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.img_avatar);
        this.imageLoader.displayImage(friend.getAvatarUrl(), imageView);

        TextView txtName = (TextView) view.findViewById(R.id.txt_title);
        txtName.setText(TraceUnitConverter.titleCasedString(friend.getName()));

        return view;
    }
}
