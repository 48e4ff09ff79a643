/*
 * Binds one air or turn row of the stat table: a striped background, the row's sequence number in
 * a colored circle, and the values its converter draws into four value, icon and layout slots.
 * Tapping the row passes the bound row to the presenter.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.AngleVisualizer;
import com.dorrevex.android.modules.visits.logic.RunEventStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;

public class AirTurnStatHolder extends BaseStatHolder implements View.OnClickListener {

  /**
   * Static, so every instance shares these two visualizers, and each constructor re-inits them
   * with its own view's context; slot 0 uses yellow and slot 1 blue.
   */
  private static AngleVisualizer angleVisualizer[] = new AngleVisualizer[]{
      new AngleVisualizer(),
      new AngleVisualizer()
  };
  private View view;
  private TextView[] textViews = new TextView[AirTurnHeaderHolder.MAX_VIEWS_IN_ROW];
  private ImageView[] imageViews = new ImageView[AirTurnHeaderHolder.MAX_VIEWS_IN_ROW];
  private View[] views = new View[AirTurnHeaderHolder.MAX_VIEWS_IN_ROW];
  private TextView textview;
  private VisitStatsPresenter presenter;
  private int colorBg2;
  private int colorBg1;
  private RunEventStatType statType;

  public AirTurnStatHolder(View itemView, VisitStatsPresenter presenter) {
    super(itemView);
    this.view = itemView;
    this.presenter = presenter;
    colorBg1 = view.getResources().getColor(R.color.trace_white);
    colorBg2 = view.getResources().getColor(R.color.trace_off_white);
    textview = (TextView) view.findViewById(R.id.point_num);
    View viewCache = view.findViewById(R.id.half_way_divider);
    viewCache.setVisibility(View.VISIBLE);
    textViews[0] = (TextView) view.findViewById(R.id.point_val1);
    textViews[1] = (TextView) view.findViewById(R.id.point_val2);
    textViews[2] = (TextView) view.findViewById(R.id.point_val3);
    textViews[3] = (TextView) view.findViewById(R.id.point_val4);
    imageViews[0] = (ImageView) view.findViewById(R.id.img_val1);
    imageViews[1] = (ImageView) view.findViewById(R.id.img_val2);
    imageViews[2] = (ImageView) view.findViewById(R.id.img_val3);
    imageViews[3] = (ImageView) view.findViewById(R.id.img_val4);
    views[0] = view.findViewById(R.id.lay_val1);
    views[1] = view.findViewById(R.id.lay_val2);
    views[2] = view.findViewById(R.id.lay_val3);
    views[3] = view.findViewById(R.id.lay_val4);
    angleVisualizer[0].init(view.getContext(), view.getResources().getColor(R.color.trace_yellow));
    angleVisualizer[1].init(view.getContext(), view.getResources().getColor(R.color.trace_blue));
  }

  @Override
  public void bind(VisitStatType statType, int pos) {
    this.statType = (RunEventStatType) statType;
    // Even positions get the off-white background and odd ones white, e.g. rows 0, 2, 4 off-white.
    view.setBackgroundColor(pos % 2 == 0 ? colorBg2 : colorBg1);
    textview.setText(String.valueOf(this.statType.seqNum));
    // group type 8 holds airs, the rest are turns
    textview.setBackgroundResource(statType.groupType == VisitStatType.TYPE_AIR_EXPAND ?
        R.drawable.yellow_circle :
        R.drawable.blue_circle);
    textview.setTextColor(view.getResources().getColor(
        statType.groupType == VisitStatType.TYPE_AIR_EXPAND ? R.color.trace_white : R.color.trace_white
    ));
    // Picks slot 0 for rows in the airs group and slot 1 for any other group.
    this.statType.converter.setAngleVisualizer(angleVisualizer[(
        statType.groupType == VisitStatType.TYPE_AIR_EXPAND ? 0 : 1)]);
    // Loads this row's event into the converter, then fills the four value, icon and layout slots
    // from it.
    this.statType.converter.set(this.statType.event).displayValues(textViews, imageViews, views, null);
    view.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // statType is null until the first bind, so a tap before binding does nothing.
    if (statType != null) presenter.onRunStatClick(statType);
  }
}
