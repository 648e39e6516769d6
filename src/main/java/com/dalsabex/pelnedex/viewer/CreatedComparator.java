package com.dalsabex.pelnedex.viewer;

import java.util.Comparator;
import java.util.HashMap;

class CreatedComparator implements Comparator {
    final SkinInfoCallback callback;

    CreatedComparator(SkinInfoCallback skinInfoCallback) {
        this.callback = skinInfoCallback;
    }

    /**
     * Orders by CREATED ascending; maps lacking it come first and count as equal to each other.
     * CREATED must be a Double.
     */
    public int compareCreated(HashMap<String, Object> first, HashMap<String, Object> second) {
        if (first.containsKey("CREATED") && second.containsKey("CREATED")) {
            return Double.compare(((Double) first.get("CREATED")).doubleValue(), ((Double) second.get("CREATED")).doubleValue());
        }
        return Boolean.compare(first.containsKey("CREATED"), second.containsKey("CREATED"));
    }

    @Override
    public int compare(Object first, Object second) {
        return compareCreated((HashMap<String, Object>) first, (HashMap<String, Object>) second);
    }
}
