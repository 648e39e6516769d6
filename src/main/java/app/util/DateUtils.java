/*
 * Wraps a millisecond epoch timestamp in a java.util.Date.
 */
package app.util;

import java.util.Date;

public abstract class DateUtils {

    public static Date toDate(long time) {
        return new Date(time);
    }
}
