/*
 * Common base for the stats list holders: a RecyclerView view holder that also carries the bind
 * contract.
 */
package com.dorrevex.android.modules.visits.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseStatHolder extends RecyclerView.ViewHolder implements
    VisitStatHolderInterface {

  public BaseStatHolder(View itemView) {
    super(itemView);
  }
}
