/*
 * Holds the visit overview view: the constructor requires the item view to be a VisitOverview and
 * hands it to the control once; bind is empty, so rebinding changes nothing here.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;

import com.dorrevex.android.modules.visits.VisitOverview;
import com.dorrevex.android.modules.visits.logic.VisitOverviewControl;
import com.dorrevex.android.modules.visits.logic.VisitStatType;

public class OverviewHolder extends BaseStatHolder {

  VisitOverview overview;
  VisitOverviewControl control;

  public OverviewHolder(View itemView, VisitOverviewControl control) {
    super(itemView);
    overview = (VisitOverview) itemView;
    this.control = control;
    control.setOverview(overview);
  }

  @Override
  public void bind(VisitStatType statType, int pos) {
  }
}
