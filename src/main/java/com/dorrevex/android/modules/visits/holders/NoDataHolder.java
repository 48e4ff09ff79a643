/*
 * Placeholder row for a run with no entries: the message reads no turns when the row belongs to
 * the turns group and no airs for any other group.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;
import android.widget.TextView;

import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.VisitStatType;

public class NoDataHolder extends BaseStatHolder {
  private TextView textView;

  public NoDataHolder(View itemView) {
    super(itemView);
    textView = (TextView)itemView.findViewById(R.id.no_data_text);
  }

  @Override
  public void bind(VisitStatType statType, int pos) {
    textView.setText(statType.groupType == VisitStatType.TYPE_TURN_EXPAND ?
        R.string.no_turns_for_run :
        R.string.no_airs_for_run);
  }
}
