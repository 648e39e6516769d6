package com.dalsabex.pelnedex.viewer;

import java.util.Comparator;
import java.util.HashMap;

class CreatedComparator implements Comparator {
    final SkinInfoCallback callback;

    CreatedComparator(SkinInfoCallback skinInfoCallback) {
        this.callback = skinInfoCallback;
    }

    /**
     * Orders by CREATED ascending; if either map lacks it they count as equal. CREATED must be a
     * Double. The difference is cast to int, so 5.7 - 2.2 gives 3 and 0.4 gives 0.
     */
    public int compareCreated(HashMap<String, Object> hashMap, HashMap<String, Object> hashMap2) {
        if (hashMap.containsKey("CREATED") && hashMap2.containsKey("CREATED")) {
            return (int) (((Double) hashMap.get("CREATED")).doubleValue() - ((Double) hashMap2.get("CREATED")).doubleValue());
        }
        return 0;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareCreated((HashMap<String, Object>) obj, (HashMap<String, Object>) obj2);
    }
}
