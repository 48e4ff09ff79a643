/*
 * A mutable record for one queued device request, pairing a task type and optional subtype with
 * request bytes, the response bytes, retry count, timeout and sent flag.
 */
package com.sytevel.core.sync.sdk;

import java.util.UUID;

public class TRCTask {


    public TRCTaskType taskType;
    public TRCTaskSubType taskSubType;
    public byte[] requestData;
    public byte[] responseData;
    public int taskAttempt;
    public int taskTimeout;
    public Boolean sent;
    public UUID commandcode;

    /**
     * The subtype is left null, the response is null until filled in, -1 marks no timeout, and the
     * data array is stored as given rather than copied.
     */
    public TRCTask(TRCTaskType taskType, byte[] data) {
        this.taskType = taskType;
        this.requestData = data;
        this.responseData = null;
        this.taskAttempt = 0;
        this.taskTimeout = -1;
        this.commandcode = null;
        sent = false;
    }
}
