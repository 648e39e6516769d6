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
    public int compareCreated(HashMap<String, Object> hashMap, HashMap<String, Object> hashMap2) {
        if (hashMap.containsKey("CREATED") && hashMap2.containsKey("CREATED")) {
            return Double.compare(((Double) hashMap.get("CREATED")).doubleValue(), ((Double) hashMap2.get("CREATED")).doubleValue());
        }
        return Boolean.compare(hashMap.containsKey("CREATED"), hashMap2.containsKey("CREATED"));
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareCreated((HashMap<String, Object>) obj, (HashMap<String, Object>) obj2);
    }
}
