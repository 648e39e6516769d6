/*
 * Declares the log severity scale as ProtoEnumInfo constants, each pairing a wire number with the
 * name string it is written under. The numbers run from 0 to 24 with no gaps, and within a level
 * only the first entry has no digit suffix.
 */
package N7;

import io.opentelemetry.exporter.internal.marshal.ProtoEnumInfo;

/**
 * These numbers go on the wire, so changing them breaks readers of the encoded logs. Larger
 * numbers are more severe. Each level spans four consecutive numbers: TRACE 1 to 4, DEBUG 5 to 8,
 * INFO 9 to 12, WARN 13 to 16, ERROR 17 to 20 and FATAL 21 to 24.
 */
public abstract class SeverityNumber {

    /**
     * Zero means no severity was set.
     */
    public static final ProtoEnumInfo SEVERITY_NUMBER_UNSPECIFIED = ProtoEnumInfo.create(0, "SEVERITY_NUMBER_UNSPECIFIED");
    /**
     * A number n from 1 to 24 maps to its level as (n - 1) / 4, giving 0 for TRACE up to 5 for
     * FATAL, and to its place in the level as (n - 1) % 4 + 1. For example, 14 gives level 3,
     * WARN, and place 2, WARN2.
     */
    public static final ProtoEnumInfo SEVERITY_NUMBER_TRACE = ProtoEnumInfo.create(1, "SEVERITY_NUMBER_TRACE");
    public static final ProtoEnumInfo SEVERITY_NUMBER_TRACE2 = ProtoEnumInfo.create(2, "SEVERITY_NUMBER_TRACE2");
    public static final ProtoEnumInfo SEVERITY_NUMBER_TRACE3 = ProtoEnumInfo.create(3, "SEVERITY_NUMBER_TRACE3");
    public static final ProtoEnumInfo SEVERITY_NUMBER_TRACE4 = ProtoEnumInfo.create(4, "SEVERITY_NUMBER_TRACE4");
    public static final ProtoEnumInfo SEVERITY_NUMBER_DEBUG = ProtoEnumInfo.create(5, "SEVERITY_NUMBER_DEBUG");
    public static final ProtoEnumInfo SEVERITY_NUMBER_DEBUG2 = ProtoEnumInfo.create(6, "SEVERITY_NUMBER_DEBUG2");
    public static final ProtoEnumInfo SEVERITY_NUMBER_DEBUG3 = ProtoEnumInfo.create(7, "SEVERITY_NUMBER_DEBUG3");
    public static final ProtoEnumInfo SEVERITY_NUMBER_DEBUG4 = ProtoEnumInfo.create(8, "SEVERITY_NUMBER_DEBUG4");
    /**
     * Entries after the base one rank finer within a level: INFO2 at 10 is more severe than INFO
     * at 9 but less severe than WARN at 13.
     */
    public static final ProtoEnumInfo SEVERITY_NUMBER_INFO = ProtoEnumInfo.create(9, "SEVERITY_NUMBER_INFO");
    public static final ProtoEnumInfo SEVERITY_NUMBER_INFO2 = ProtoEnumInfo.create(10, "SEVERITY_NUMBER_INFO2");
    public static final ProtoEnumInfo SEVERITY_NUMBER_INFO3 = ProtoEnumInfo.create(11, "SEVERITY_NUMBER_INFO3");
    public static final ProtoEnumInfo SEVERITY_NUMBER_INFO4 = ProtoEnumInfo.create(12, "SEVERITY_NUMBER_INFO4");
    /**
     * WARN starts at 13 = 3 * 4 + 1, since every level starts at a multiple of 4 plus 1.
     */
    public static final ProtoEnumInfo SEVERITY_NUMBER_WARN = ProtoEnumInfo.create(13, "SEVERITY_NUMBER_WARN");
    public static final ProtoEnumInfo SEVERITY_NUMBER_WARN2 = ProtoEnumInfo.create(14, "SEVERITY_NUMBER_WARN2");
    public static final ProtoEnumInfo SEVERITY_NUMBER_WARN3 = ProtoEnumInfo.create(15, "SEVERITY_NUMBER_WARN3");
    public static final ProtoEnumInfo SEVERITY_NUMBER_WARN4 = ProtoEnumInfo.create(16, "SEVERITY_NUMBER_WARN4");
    public static final ProtoEnumInfo SEVERITY_NUMBER_ERROR = ProtoEnumInfo.create(17, "SEVERITY_NUMBER_ERROR");
    public static final ProtoEnumInfo SEVERITY_NUMBER_ERROR2 = ProtoEnumInfo.create(18, "SEVERITY_NUMBER_ERROR2");
    public static final ProtoEnumInfo SEVERITY_NUMBER_ERROR3 = ProtoEnumInfo.create(19, "SEVERITY_NUMBER_ERROR3");
    public static final ProtoEnumInfo SEVERITY_NUMBER_ERROR4 = ProtoEnumInfo.create(20, "SEVERITY_NUMBER_ERROR4");
    /**
     * FATAL4 at 24 is the top value, so a check such as n >= 17 keeps ERROR and FATAL entries
     * alike.
     */
    public static final ProtoEnumInfo SEVERITY_NUMBER_FATAL = ProtoEnumInfo.create(21, "SEVERITY_NUMBER_FATAL");
    public static final ProtoEnumInfo SEVERITY_NUMBER_FATAL2 = ProtoEnumInfo.create(22, "SEVERITY_NUMBER_FATAL2");
    public static final ProtoEnumInfo SEVERITY_NUMBER_FATAL3 = ProtoEnumInfo.create(23, "SEVERITY_NUMBER_FATAL3");
    public static final ProtoEnumInfo SEVERITY_NUMBER_FATAL4 = ProtoEnumInfo.create(24, "SEVERITY_NUMBER_FATAL4");
}
