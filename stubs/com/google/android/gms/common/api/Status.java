// Stand-in for Google Play services' Status (com.google.android.gms.common.api), which is not
// served outside Google's own repository: the outcome of a call to the stand-in services.
package com.google.android.gms.common.api;

public class Status {
    public static final int SUCCESS = 0;
    /** The call could not be completed, as Play services' CommonStatusCodes.ERROR */
    public static final int ERROR = 13;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
