/*
 * A row of an event table: the no-argument constructor makes an event row that holds its event,
 * converter and sequence number, and the other makes a header or overview row.
 */
package com.dorrevex.android.modules.visits.logic;

import com.dorrevex.android.common.models.RunEventData;

public class RunEventStatType extends VisitStatType {

    public RunEventData event;
    public RunEventDisplayConverter converter;
    public int seqNum;

    public RunEventStatType() {
        this.type = VisitStatType.TYPE_AIRTURN_STAT;
    }

    public RunEventStatType(int type) {
		super();
		this.type = type;
	}
}
