// Stand-in for Play Integrity: it always refuses (no Play Store here).
package com.google.android.play.core.integrity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class IntegrityManager {
    /** Play Integrity's PLAY_STORE_NOT_FOUND. */
    static final int PLAY_STORE_NOT_FOUND = -2;

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return Tasks.forException(new ApiException(PLAY_STORE_NOT_FOUND, "Integrity API error: Play Store not found"));
    }
}
