// Stand-in for Google Play Billing: result of a billing call (response code + debug message).
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() { return responseCode; }
    public String getDebugMessage() { return debugMessage; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingResult result = new BillingResult();
        public Builder setResponseCode(int code) { result.responseCode = code; return this; }
        public Builder setDebugMessage(String message) { result.debugMessage = message == null ? "" : message; return this; }
        public BillingResult build() {
            BillingResult r = new BillingResult();
            r.responseCode = result.responseCode;
            r.debugMessage = result.debugMessage;
            return r;
        }
    }

    @Override
    public String toString() { return "Response Code: " + responseCode + ", Debug Message: " + debugMessage; }
}
