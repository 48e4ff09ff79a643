/*
 * Ordered states for reading one framed message byte by byte: two header bytes, class id, message
 * id, two length bytes, then the payload.
 */
package com.sytevel.core.sync.sdk;

public enum TRCSatDataState {

        kTRCSatDataStateHeader1,
        kTRCSatDataStateHeader2,
        kTRCSatDataStateClassId,
        kTRCSatDataStateMessageId,
        kTRCSatDataStateMessageLength1,
        kTRCSatDataStateMessageLength2,
        kTRCSatDataStateMessageData

}
