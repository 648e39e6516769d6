// Stand-in for Google's Consent SDK: the user is outside the EEA and consent stays as set.
package com.google.ads.consent;

import com.google.gson.annotations.SerializedName;

public class AdProvider {
    @SerializedName("company_id")
    private String id;

    public String getId() { return id; }

    @Override
    public boolean equals(Object o) { return o instanceof AdProvider && java.util.Objects.equals(id, ((AdProvider) o).id); }

    @Override
    public int hashCode() { return java.util.Objects.hashCode(id); }
}
