/*
 * Holds one billing response code. Only OK counts as success, so every other code, including
 * USER_CANCELED, makes isFailure true.
 */
package com.pelmevex.app.iab;

/**
 * A billing service response code; 0 is OK.
 */
public class BillingResult {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ERROR = 6;

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != OK;
    }
}
