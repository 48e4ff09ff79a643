/*
 * Holds the large stats header; the item view must itself be a BigStatsHeaderView, and each bind
 * only asks it to refresh its values, ignoring the row and position.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;

import com.dorrevex.android.modules.visits.BigStatsHeaderView;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;

public class BigHeaderHolder
    extends BaseStatHolder
    implements VisitStatHolderInterface {

  BigStatsHeaderView headerView;
  VisitStatsPresenter presenter;

  public BigHeaderHolder(View itemView, VisitStatsPresenter presenter) {
    super(itemView);
    this.headerView = (BigStatsHeaderView) itemView;
    this.presenter = presenter;
  }

  @Override
  public void bind(VisitStatType statType, int pos) {
    headerView.updateValues();
  }
}
