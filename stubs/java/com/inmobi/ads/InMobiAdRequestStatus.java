// Stand-in for InMobi: no ad ever fills.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String message;

    public InMobiAdRequestStatus(String message) { this.message = message; }

    public String getMessage() { return message; }
}
