/*
 * Binds each Friend of a list to a row inflated from list_item_friend_follow, showing the
 * title-cased full name and an avatar loaded by ImageLoader. Each row's click listener reads the
 * friend held by its view holder, so a tap after recycling reports the friend now shown. The
 * follow control of the shared row layout is hidden when the holder is made.
 */
package com.dorrevex.android.modules.friends;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.Friend;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Rows of friends with avatar and name. A tap on a row is reported to the FriendListFragment.
 */
public class FriendListRecyclerViewAdapter extends RecyclerView.Adapter<FriendListRecyclerViewAdapter.ViewHolder> {

    /**
     * Used as given, not copied; changes the caller makes show once the adapter is notified.
     */
    private final List<Friend> mValues;
    /**
     * May be null, in which case taps do nothing.
     */
    private final FriendListFragment mListener;

    public FriendListRecyclerViewAdapter(List<Friend> items, FriendListFragment listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_friend_follow, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click listener set below reads the friend bound now, not one
        // from an earlier binding.
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(TraceUnitConverter.titleCasedString(
                holder.mItem.getFirstName() + " " + holder.mItem.getLastName()));
        // Loaded asynchronously into the avatar view by the shared ImageLoader instance, which
        // must be configured before use.
        ImageLoader.getInstance().displayImage(holder.mItem.getAvatarUrl(), holder.mAvatarView);

        // A new listener is set on each bind, replacing the one from the row's previous item.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CircleImageView mAvatarView;
        public final TextView mNameView;
        /**
         * Changes with each bind and is null until the first.
         */
        public Friend mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // Looked up once per row view, so binding only sets values.
            mAvatarView = (CircleImageView) view.findViewById(R.id.img_avatar);
            mNameView = (TextView) view.findViewById(R.id.txt_title);
            // The row's follow button belongs to Find Friends; this list only opens profiles.
            View followView = view.findViewById(R.id.txt_value);
            if (followView != null) {
                followView.setVisibility(View.GONE);
            }
        }

        @Override
        public String toString() {
            // Adds the shown name to the default text, for logs.
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
