/*
 * Mutable event pairing a success flag with an int job type code, both set by the constructor and
 * exposed through getters and setters.
 */
package com.sytevel.models;

public class NetworkJobEvent {
    private boolean success;
    private int jobType;

    public NetworkJobEvent(boolean success, int jobType) {
        this.success = success;
        this.jobType = jobType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getJobType() {
        return jobType;
    }

    public void setJobType(int jobType) {
        this.jobType = jobType;
    }
}
