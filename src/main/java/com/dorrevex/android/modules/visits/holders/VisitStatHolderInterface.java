/*
 * Contract for filling a row view from a stat type and its list position.
 */
package com.dorrevex.android.modules.visits.holders;

import com.dorrevex.android.modules.visits.logic.VisitStatType;

public interface VisitStatHolderInterface {
    void bind(VisitStatType statType, int pos);
}
