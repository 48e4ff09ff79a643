/*
 * Carries one camera HTTP result from the background request to its callback. It holds the status
 * (0 when no reply arrived), the camera's Date header time, the NTP time read right after the
 * headers, and the body, which is filled only for status 200.
 */
package com.dorrevex.android.common.gopro;

public class CameraSyncResponse {
    private int mHttpStatus;
    private long mHttpDate;
    private long mNtpDate;
    private String mBody;

    /**
     * systemTime is stored as the NTP date.
     */
    public CameraSyncResponse(int status, long date, long systemTime, String body) {
        mHttpStatus = status;
        mHttpDate = date;
        mNtpDate = systemTime;
        mBody = body;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        mHttpStatus = httpStatus;
    }

    public long getHttpDate() {
        return mHttpDate;
    }

    public void setHttpDate(long httpDate) {
        mHttpDate = httpDate;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public long getNtpDate() {
        return mNtpDate;
    }

    public void setNtpDate(long ntpDate) {
        mNtpDate = ntpDate;
    }
}
