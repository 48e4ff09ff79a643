/*
 * Adapts a list of SettingsItem rows to a RecyclerView, choosing one of four holder types from
 * each item's view type and reporting taps to a SettingsFragment. Each holder's onBind fills the
 * title and the optional second title, and the header, checkbox and subtitle holders then add
 * their own behavior. Taps and long presses on non-checkbox rows, and taps on a header's second
 * title, go to onSettingsItemSelected; the flag is true for long presses and header taps. Checkbox
 * rows write the new checked state back into their item and forward it to the item's own listener.
 */
package com.dorrevex.android.modules.settings;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrevex.android.core.R;

import java.util.List;

public class SettingsListRecyclerViewAdapter extends RecyclerView.Adapter<SettingsListRecyclerViewAdapter.ViewHolder> {

    /**
     * The list is held as passed, not copied; changes to it appear only after the usual notify
     * calls.
     */
    private final List<SettingsItem> mItems;
    /**
     * May be null; each use checks for null first.
     */
    private final SettingsFragment mListener;

    public SettingsListRecyclerViewAdapter(List<SettingsItem> items, SettingsFragment listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        SettingsItem item = mItems.get(position);
        return item.getViewType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        // Unmatched view types, including VIEW_TYPE_NORMAL, get the plain row layout and the base
        // holder.
        if (viewType == SettingsItem.VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else if (viewType == SettingsItem.VIEW_TYPE_CHECKBOX) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checkbox, parent, false);
            viewHolder = new CheckboxViewHolder(view);
        } else if (viewType == SettingsItem.VIEW_TYPE_SUBTITLE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_menu_detail, parent, false);
            viewHolder = new SubtitleViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stats_menu, parent, false);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final SettingsItem item = mItems.get(position);

        holder.onBind(item);

        // Checkbox rows get no row click handlers, so taps reach only the checkbox.
        if (!(holder instanceof CheckboxViewHolder)) {
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // holder.mItem is read at click time, so a recycled holder reports the item it
                    // was last bound to.
                    if (null != mListener) {
                        // Notify the settings fragment that an item has been selected.
                        mListener.onSettingsItemSelected(holder.mItem, false);
                    }
                }
            });
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != mListener) {
                        mListener.onSettingsItemSelected(holder.mItem, true);
                    }
                    // Returning true consumes the long press, so the plain click does not also
                    // fire.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mTitleView2;

        /**
         * Each subclass constructor overwrites this with its own view type.
         */
        public int mType = SettingsItem.VIEW_TYPE_NORMAL;
        public SettingsItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.txt_title);
            mTitleView2 = (TextView) view.findViewById(R.id.txt_title2);
        }

        public void onBind(SettingsItem item) {

            mItem = item;

            mTitleView.setText(item.getTitle());
            // Layouts without a txt_title2 view leave this null; an empty or null second title
            // hides the view, so recycled rows do not show stale text.
            if (null != mTitleView2) {
                if (!TextUtils.isEmpty(item.getTitle2())) {
                    mTitleView2.setVisibility(View.VISIBLE);
                    mTitleView2.setText(item.getTitle2());
                } else {
                    mTitleView2.setVisibility(View.GONE);
                }
            }
        }


        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

    public class HeaderViewHolder extends ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
            mType = SettingsItem.VIEW_TYPE_HEADER;
        }

        @Override
        public void onBind(final SettingsItem item) {
            super.onBind(item);

            // The second title is tappable only when it is present, and the tap reports the item
            // with the same true flag as a long press.
            if (!TextUtils.isEmpty(item.getTitle2()) && mTitleView2 != null) {
                mTitleView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the settings fragment that the header's secondary title was tapped.
                            mListener.onSettingsItemSelected(item, true);
                        }
                    }
                });
            }

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

    public class CheckboxViewHolder extends ViewHolder {

        CheckBox checkBox;

        public CheckboxViewHolder(View view) {
            super(view);
            mType = SettingsItem.VIEW_TYPE_CHECKBOX;

            checkBox = (CheckBox) view.findViewById(R.id.cb_setting);
        }

        @Override
        public void onBind(final SettingsItem item) {
            super.onBind(item);

            // Cleared first so that setting the checked state on a recycled holder does not fire
            // the previous item's listener.
            checkBox.setOnCheckedChangeListener(null);

            checkBox.setChecked(item.isValueBool()); // inits the value without doing anything

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // mItem is the item from this bind; its state is stored before the item's own
                    // listener runs.
                    mItem.setValueBool(isChecked);
                    if (mItem.getOnCheckedChangeListener() != null) {
                        mItem.getOnCheckedChangeListener().onCheckedChanged(buttonView, isChecked);
                    }
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

    public class SubtitleViewHolder extends ViewHolder {

        TextView detailsText;

        public SubtitleViewHolder(View view) {
            super(view);
            mType = SettingsItem.VIEW_TYPE_SUBTITLE;

            detailsText = (TextView) view.findViewById(R.id.txt_details);
        }

        @Override
        public void onBind(SettingsItem item) {
            super.onBind(item);

            // A null value string leaves the details line empty.
            detailsText.setText(mItem.getValueString());
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

}
