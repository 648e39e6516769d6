/*
 * Holds an activity result's result code, request code and returned Intent, set once by the
 * constructor and only read afterwards.
 */
package app.util;

import android.content.Intent;

public class ActivityResult2 {

    private int resultCode;
    private int requestCode;
    private Intent data;

    /**
     * The result code comes before the request code, and since both are ints a swapped call still
     * compiles.
     */
    public ActivityResult2(int resultCode, int requestCode, Intent data) {
        this.resultCode = resultCode;
        this.requestCode = requestCode;
        this.data = data;
    }

    public Intent getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
