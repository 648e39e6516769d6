// Stand-in for RevenueCat's error.
package com.revenuecat.purchases;

public class PurchasesError {
    private final String code;
    private final String message;

    public PurchasesError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    static PurchasesError storeProblem() {
        return new PurchasesError("STORE_PROBLEM", "There was a problem with the store.");
    }

    public String getCode() { return code; }

    public String getMessage() { return message; }

    /**
     * Fixed text here; RevenueCat gives the cause, or null.
     */
    public String getUnderlyingErrorMessage() { return "no store on this host"; }
}
