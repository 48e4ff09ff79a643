/*
 * Binds a list of StatsMenuItem rows to views, choosing each row's layout from the item's layout
 * field. getItemViewType and getView branch on the same ids, so the list hands a recycled view
 * back only to the builder that inflated it. Each get*View method reuses that view or inflates its
 * layout, then fills in text, a checkbox, a seek bar or a button from the item. Positions outside
 * the list and null items become an empty StatsMenuItem, which gets type 0 and a bare View.
 */
package com.dorrevex.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrevex.android.common.ARNav;
import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.views.LabeledSeekBar;

public class StatsAdapter extends ArrayAdapter<StatsMenuItem> {
	
	public ImageLoader imageLoader;
	private Context context;
	
	public View.OnClickListener miniLeaderboardClickListener;
	public CompoundButton.OnCheckedChangeListener checkboxClickListener;

	public StatsAdapter(Context context, int resource, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getViewTypeCount() {
		// Every value getItemViewType returns (0 to 12) has to stay below this count for the
		// list's view recycler to accept it.
		return 15;
	}

	@Override
	public int getItemViewType(int position) {
		// The checks run in order and the last match wins; any layout not listed here keeps type
		// 0.
		int vtype = 0;
		// The types have to follow getView's branches: a row typed for another layout would get a
		// recycled view inflated from the wrong XML, and lookups such as
		// findViewById(R.id.cb_setting) would return null.
		int id = getMenuItem(position).layout;
		if(id==R.layout.list_item_stats_menu) vtype = 1;
		if(id==R.layout.list_item_menu_detail) vtype = 3;
		if(id==R.layout.list_item_group_header) vtype = 2;
		if(id==R.layout.list_item_leaderboard_filter) vtype = 7;
		if(id==R.layout.list_item_leaderboard_filter_disabled) vtype = 9;
		// Rows of this type are built by getPremiumHeaderView, which inflates list_item_upgrade
		// rather than this id.
		if(id==R.layout.list_item_premium_header) vtype = 10;
		if (id==R.layout.list_item_checkbox) vtype = 11;
		if (id==R.layout.list_item_seekbar_labeled) vtype = 12;
		return vtype;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		StatsMenuItem item = getMenuItem(position);
		int id = item.layout;
		
		// These are the same ids getItemViewType checks; any other layout, including the 0 of a
		// placeholder item, yields a plain View with no content.
		if(id==R.layout.list_item_menu_detail) view = getMenuDetailView(position, convertView);
		else if(id==R.layout.list_item_stats_menu) view = getMenuView(position, convertView);
		else if(id==R.layout.list_item_group_header) view = getHeaderView(position, convertView);
		else if(id==R.layout.list_item_leaderboard_filter) view = getLeaderboardFilterView(position, convertView);
		else if(id==R.layout.list_item_leaderboard_filter_disabled) view = getLeaderboardFilterDisabledView(position, convertView);
		else if(id==R.layout.list_item_premium_header) view = getPremiumHeaderView(position, convertView);
		else if(id==R.layout.list_item_checkbox) view = getCheckboxView(position, convertView);
		else if(id==R.layout.list_item_seekbar_labeled) view = getSeekbarView(position, convertView);
		else view = new View(getContext());
		
		return view;
	}

	private StatsMenuItem getMenuItem(int position) {
		StatsMenuItem item = null;
		// Out-of-range positions never reach getItem, so they can't throw; they and null entries
		// get a fresh item whose layout 0 matches no row layout, since Android resource ids are
		// never 0.
		if(position>=0 && position<getCount()) item = getItem(position); 
		
		if(item==null) item = new StatsMenuItem();
		return item;
	}
	
	public View getPremiumHeaderView(int position, View convertView) {
		View view = convertView;
		
		// A non-null convertView is reused as is, because the recycler passes only a view from a
		// row of the same type, so it already holds this layout.
		if(view == null){
			LayoutInflater vi =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_upgrade, null);
		}
		
		StatsMenuItem item = getMenuItem(position);
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_upgrade_title);
		txtTitle.setText(item.title);
		
		TextView txtBody = (TextView)view.findViewById(R.id.txt_upgrade_body);
		txtBody.setText(item.value);
		
		// premium upgrade area
		Button btnUpgrade = (Button)view.findViewById(R.id.btn_upgrade);
		// A new listener is set on every bind, replacing one left on a recycled view; the item's
		// fields play no part in the click.
		btnUpgrade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ARNav.openGetTraceWebPage(getContext());
				
			}
		});
		
		return view;
	}

	public View getMenuDetailView(int position, View convertView) {
		View view = convertView;
		
		if(view == null){
			LayoutInflater vi =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_menu_detail, null);
		}
		
		StatsMenuItem item = getMenuItem(position);
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		// Unlike the other builders, this one skips a missing title or detail view instead of
		// dereferencing it.
		if (txtTitle!=null) {
			txtTitle.setText(item.title);
		}
		
		TextView txtDetail = (TextView)view.findViewById(R.id.txt_details);
		if (txtDetail!=null) {
			txtDetail.setText(item.description);
		}

		return view;
	}
	
	public View getMenuView(int position, View convertView) {
		View view = convertView;
		
		if(view == null){
			LayoutInflater vi =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_stats_menu, null);
		}
		
		StatsMenuItem item = getMenuItem(position);
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		txtTitle.setText(item.title);
		
		return view;
	}
	
	public View getCheckboxView(int position, View convertView){
		View view = convertView;
		
		if(view == null){
			LayoutInflater vi =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_checkbox, null);
		}
		
		StatsMenuItem item = getMenuItem(position);
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		txtTitle.setText(item.title);
		CheckBox checkbox = (CheckBox)view.findViewById(R.id.cb_setting);
		// Clearing the listener first keeps setChecked from firing the previous item's listener
		// when a recycled row is rebound.
		checkbox.setOnCheckedChangeListener(null);
		// Only a value equal to "true", ignoring case, checks the box; the default empty value
		// leaves it unchecked.
		if (item.value.equalsIgnoreCase("true")) {
			checkbox.setChecked(true);
		} else {
			checkbox.setChecked(false);
		}
		// Items without a listener keep the null set above, so toggling such a row reports to no
		// one.
		if (item.checkedChangeListener!=null) {
			checkbox.setOnCheckedChangeListener(item.checkedChangeListener);
		}
		
		return view;
	}
	
	public View getSeekbarView(int position, View convertView){
		View view = convertView;
		
		if(view == null){
			LayoutInflater vi =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_seekbar_labeled, null);
		}
		
		StatsMenuItem item = getMenuItem(position);
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		txtTitle.setText(item.title);
		LabeledSeekBar batteryView = (LabeledSeekBar)view.findViewById(R.id.batteryMgmtView);
		// batteryLevel defaults to 0, and the item's listener is passed unconditionally, null
		// included.
		batteryView.setValue(item.batteryLevel);
		batteryView.setOnSeekbarChangedListener(item.seekbarChangeListener);
		
		return view;
	}

	public View getLeaderboardFilterView(int position, View convertView) {
		View view = convertView;
		
		if(view == null){
			LayoutInflater vi =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_leaderboard_filter, null);
		}
		
		StatsMenuItem item = getMenuItem(position);
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		txtTitle.setText(item.title);
		
		TextView txtValue = (TextView)view.findViewById(R.id.txt_value);
		// Here value is display text, not the "true" flag the checkbox rows read.
		txtValue.setText(item.value);	
		
		return view;
	}
	
	/**
	 * Binds exactly like getLeaderboardFilterView and differs only in the layout it inflates.
	 */
	public View getLeaderboardFilterDisabledView(int position, View convertView) {
		View view = convertView;
		
		if(view == null){
			LayoutInflater vi =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_leaderboard_filter_disabled, null);
		}
		
		StatsMenuItem item = getMenuItem(position);
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		txtTitle.setText(item.title);
		
		TextView txtValue = (TextView)view.findViewById(R.id.txt_value);
		txtValue.setText(item.value);
		
		return view;
	}
	
	public View getHeaderView(int position, View convertView) {
		View view = convertView;
		
		if(view == null){
			LayoutInflater vi =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.list_item_group_header, null);
		}
		
		StatsMenuItem item = getMenuItem(position);
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		// Group headers show only the title; description and value are ignored.
		txtTitle.setText(item.title);

		return view;
	}
}
