/*
 * Feeds a RecyclerView with the rows of a visit's statistics. Each row is a VisitStatType whose
 * type picks the holder built in onCreateViewHolder and whose groupType marks its section. init
 * lays out the big header and the section expanders and sets which section starts expanded.
 * Expander and header holders receive the adapter and can change the rows through the insert,
 * delete and replace methods, each of which sends its change notice. Expand state lives in a
 * three-slot array indexed by type minus 7.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.holders.AirTurnHeaderHolder;
import com.dorrevex.android.modules.visits.holders.AirTurnStatHolder;
import com.dorrevex.android.modules.visits.holders.BaseStatHolder;
import com.dorrevex.android.modules.visits.holders.BigHeaderHolder;
import com.dorrevex.android.modules.visits.holders.ExpandHolder;
import com.dorrevex.android.modules.visits.holders.MoreDataHolder;
import com.dorrevex.android.modules.visits.holders.NoDataHolder;
import com.dorrevex.android.modules.visits.holders.OverviewHolder;
import com.dorrevex.android.modules.visits.holders.SurflineHolder;
import com.dorrevex.android.modules.visits.holders.TableHeaderHolder;
import com.dorrevex.android.modules.visits.holders.VisitStatHolder;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CombinedStatAdapter extends RecyclerView.Adapter<BaseStatHolder> {

	boolean inited = false;
	Context context = null;
	VisitStatsPresenter presenter = null;
	List<VisitStatType> itemsList = new ArrayList<VisitStatType>();
	Handler mainHandler;
	LayoutInflater inflater;
	/**
	 * Expander holders keyed by view type. A newer holder of the same type replaces the older one,
	 * and reinit refreshes every stored holder.
	 */
	Map<Integer, ExpandHolder> expandHolderMap = new HashMap<Integer, ExpandHolder>();
	boolean[] expandMode = new boolean[3];

	String statTag;
    /**
     * One sort setting per table column. The first init resets all four to 0, and callers reach
     * them through getColumnSortTypes.
     */
    int[] columnSortTypes = new int[4];

	public CombinedStatAdapter(Context context, VisitStatsPresenter presenter) {
		this.presenter = presenter;
		this.context = context;

		inflater = LayoutInflater.from(context);
		// Lets code running off the main thread post UI work through getMainHandler.
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	public void init(boolean needAir, boolean needTurn) {
		if(inited) {
			// A second init keeps the current rows, ignores needAir and needTurn, and only
			// refreshes expander contents.
			reinit();
			return;
		}

        // Reset sort type of all columns
        for(int i=0;i < columnSortTypes.length;i++)
            columnSortTypes[i] = 0;

        // Clear past presentations
		itemsList.clear();
		
		// STATS: Fill screen with all needed elements

			// Big header
			itemsList.add(new VisitStatType(VisitStatType.TYPE_BIG_HEADER));

			// Expander Airtime
			itemsList.add(new VisitStatType(VisitStatType.TYPE_STAT_EXPAND));
			// Resulting state: without turn or air, 7 expanded. Turn only: 9 expanded. Both:
			// 8 and 9 expanded. Air only: 7 collapsed and 8 expanded.
			setExpandMode(VisitStatType.TYPE_STAT_EXPAND, true);

			// Expander Turn
			if (needTurn) {
				itemsList.add(new VisitStatType(VisitStatType.TYPE_TURN_EXPAND));
				// Each later expander overrides the expanded state set before it, so the order of
				// these blocks decides the result.
				setExpandMode(VisitStatType.TYPE_STAT_EXPAND, false);
				setExpandMode(VisitStatType.TYPE_TURN_EXPAND, true);
			}


        // Expander Jumps
        if (needAir) {
            itemsList.add(new VisitStatType(VisitStatType.TYPE_AIR_EXPAND));
            setExpandMode(VisitStatType.TYPE_STAT_EXPAND, false);
            setExpandMode(VisitStatType.TYPE_AIR_EXPAND, true);
        }
		
		inited = true;
		
		notifyDataSetChanged();
	}

	public void reinit() {
		// We just reset values of every holder

		for(ExpandHolder holder: expandHolderMap.values()) {
			holder.replaceContents();
		}
		// Row 0 is the big header, since init always adds it first.
		notifyItemChanged(0);
	}

	public void addItemsAtPos(final List<VisitStatType> items, final int pos) {
		// pos must lie between 0 and the list size, as List.addAll requires.
		this.itemsList.addAll(pos, items);
		this.notifyItemRangeInserted(pos, items.size());
	}
	
	public void delItemsAtPos(int type, int pos) {
		int oldSize = this.itemsList.size();
		
		// Removes only the unbroken run of rows at pos with this group type. Example: group types
		// 8, 8, 8, 9 from pos remove three rows and report a range of three.
		while((this.itemsList.size() > pos) && (this.itemsList.get(pos).groupType == type)) {
			this.itemsList.remove(pos);
		}
		
		this.notifyItemRangeRemoved(pos, oldSize - this.itemsList.size());
	}

	@Override
	public int getItemCount() {
		return itemsList.size();
	}

	@Override
	public int getItemViewType(int position) {
		return itemsList.get(position).type;
	}

	@Override
	public BaseStatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		switch(viewType) {
		case VisitStatType.TYPE_STAT: {
			view = new VisitStatView(context);
			
			return new VisitStatHolder(view, presenter);
		}
		case VisitStatType.TYPE_BIG_HEADER: {
			view = inflater.inflate(R.layout.stat_big_header2, parent, false);

            BigStatsHeaderView bigStatsHeaderView = (BigStatsHeaderView) view;
            bigStatsHeaderView.setStatPresenter(presenter);
            // Hands the header view to the presenter as well as to the holder.
            presenter.setBigStatsHeaderView(bigStatsHeaderView);
			return new BigHeaderHolder(bigStatsHeaderView, presenter);
		}
		case VisitStatType.TYPE_STAT_EXPAND:
		case VisitStatType.TYPE_AIR_EXPAND:
		case VisitStatType.TYPE_TURN_EXPAND:
		{
			view = inflater.inflate(R.layout.expand_item, parent, false);
			ExpandHolder eholder = new ExpandHolder(view, presenter.getSubSportKey(), presenter, this);
			
			// The airtime expander is always shown without the expand control
			if (viewType == VisitStatType.TYPE_STAT_EXPAND)
				eholder.setUseExpander(false);
			// Registers the holder so reinit can refresh it.
			addExpander(viewType, eholder); 
			return eholder;
		}
		case VisitStatType.TYPE_STAT_HEAD:
		case VisitStatType.TYPE_AIR_HEAD:
		case VisitStatType.TYPE_TURN_HEAD: {
			view = inflater.inflate(R.layout.stat_table_header_item, parent, false);
			return new TableHeaderHolder(view, presenter);
		}
		case VisitStatType.TYPE_STAT_HEAD2:
		case VisitStatType.TYPE_AIR_HEAD2:
		case VisitStatType.TYPE_TURN_HEAD2: {
			view = inflater.inflate(R.layout.jumps_stat_header, parent, false);
			
			return new AirTurnHeaderHolder(view, viewType, presenter, this);
		}
		case VisitStatType.TYPE_AIRTURN_STAT: {
			view = inflater.inflate(R.layout.jumps_stat_item, parent, false);
			return new AirTurnStatHolder(view, presenter);
		}		
		case VisitStatType.TYPE_SHOW_MORE:
		case VisitStatType.TYPE_SHOW_MORE_YELL:
			view = inflater.inflate(R.layout.more_data_item, parent, false);
			return new MoreDataHolder(view);
		case VisitStatType.TYPE_SURFLINE:
			view = inflater.inflate(R.layout.stat_surfline, parent, false);
			return new SurflineHolder(view, presenter);
		case VisitStatType.TYPE_OVERVIEW:
			view = inflater.inflate(R.layout.visit_overview_item2, parent, false);
			return new OverviewHolder(view, presenter.getVisitOverviewControl());
		case VisitStatType.TYPE_NO_DATA_ROW:
			view = inflater.inflate(R.layout.no_run_data_item, parent, false);
			return new NoDataHolder(view);
		}

        // Reached only for a view type that none of the cases handle.
        throw new RuntimeException("Unknown VisitStatType for the list, check your code");
	}
	
	public int getItemPos(VisitStatType item) {
		for(int i=0;i < this.itemsList.size();i++) {
			// Compares by identity, not equals. With no match, a non-empty list gives 0 and an
			// empty one gives -1.
			if(this.itemsList.get(i) == item) return i;
		}
		
		return this.itemsList.isEmpty() ? -1 : 0;
	}
	
	public void replaceAtPosSameSize(final int position, final List<VisitStatType> items, int len, int groupType) {
		// Clamps len so writes stay inside the list. With 10 rows, position 8 and len 5, only 2
		// rows are replaced.
		if(len + position > itemsList.size()) {
			len = itemsList.size() - position;
		}
		for(int i=0;i < len; i++) {
			VisitStatType vsType = items.get(i);
			// Each new row takes the given group type, so later delete or replace calls by type
			// find it.
			vsType.setGroupType(groupType);
			
			itemsList.set(position + i, vsType);
		}
		notifyItemRangeChanged(position, len);
	}
	
	public void replaceByType(final List<VisitStatType> items, int type) {
		int startIdx = -1;
		int endIdx = -1;
		for(int i=0; i < itemsList.size(); i++) {
			if(itemsList.get(i).groupType == type) {
				if(startIdx == -1) {
					startIdx = i;
				}
				endIdx = i;
			}
		}
		
		if(startIdx != -1) {
			// Removes the whole span from the first to the last matching row, including other
			// groups' rows inside it. Group types 0, 8, 9, 8 with type 8 remove three rows from
			// index 1. With no match, nothing is added, but a full refresh is still sent.
			for(int i=startIdx;i <= endIdx;i++)
				itemsList.remove(startIdx);
			itemsList.addAll(startIdx, items);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(BaseStatHolder holder, int position) {
		holder.bind(itemsList.get(position), position);
	}
	
	void addExpander(int type, ExpandHolder holder) {
		expandHolderMap.put(type, holder);
	}
	
	public void setExpandMode(int type, boolean isExpanded) {
		// Valid only for types 7 to 9. Other types index outside the array and throw.
		expandMode[type - 7] = isExpanded;
	}
	
	public boolean getExpandMode(int type) {
		return expandMode[type - 7];
	}
	
	public Handler getMainHandler() {
		return mainHandler;
	}
	
	public boolean isInited() {
		return inited;
	}
	
	public List<VisitStatType> getItemsList() {
		// Returns the adapter's own list, not a copy, so changes made through it are not signalled
		// to the RecyclerView.
		return itemsList;
	}
	
	public void setStatTag(String tag) {
		statTag = tag;
	}

    public int[] getColumnSortTypes() {
        return columnSortTypes;
    }
}
