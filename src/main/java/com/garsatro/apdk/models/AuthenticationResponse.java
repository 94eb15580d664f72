package com.garsatro.apdk.models;

/**
 * Answer of the log-in request: the account on success, the server's message otherwise.
 */
public class AuthenticationResponse {

    private boolean success;
    private String accountId;
    private String mixpanelId;
    private String errorString;

    public boolean wasSuccessful() {
        return success;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getMixpanelId() {
        return mixpanelId;
    }

    public String getErrorString() {
        return errorString;
    }
}
