/*
 * The "more" row at the end of a cut-down list: tapping it asks the ExpandHolder carried by its
 * MoreDataStatType to collapse the section and reinsert it without truncation.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;

import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.MoreDataStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatType;

public class MoreDataHolder
    extends BaseStatHolder
    implements View.OnClickListener {

  private View rootView;
  private ExpandHolder expandHolder;

  public MoreDataHolder(View itemView) {
    super(itemView);
    this.rootView = itemView;
  }

  @Override
  public void bind(VisitStatType statType, int pos) {
    rootView.setOnClickListener(this);
    // Rows bound here must be MoreDataStatType; the holder reference is refreshed on every bind,
    // so a recycled view acts on the section it currently shows.
    expandHolder = ((MoreDataStatType) statType).expandHolder;
    // type 18 is the "more" row of the airs list
    if (statType.type == VisitStatType.TYPE_SHOW_MORE_YELL) {
      rootView.findViewById(R.id.more_data_text).setVisibility(View.GONE);
      rootView.findViewById(R.id.more_data_text_yellow).setVisibility(View.VISIBLE);
    } else {
      rootView.findViewById(R.id.more_data_text).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.more_data_text_yellow).setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    if (expandHolder != null) {
      expandHolder.doFullExpand();
    }
  }
}
