/*
 * Row type that carries an expand holder; without an explicit type it is a show-more row.
 */
package com.dorrevex.android.modules.visits.logic;

import com.dorrevex.android.modules.visits.holders.ExpandHolder;

public class MoreDataStatType extends VisitStatType {

    public ExpandHolder expandHolder;

    public MoreDataStatType(ExpandHolder expandHolder) {
        super(VisitStatType.TYPE_SHOW_MORE);
        this.expandHolder = expandHolder;
    }

    public MoreDataStatType(ExpandHolder expandHolder, int type) {
        super(type);
        this.expandHolder = expandHolder;
    }
}
