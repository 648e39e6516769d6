package N7;

import io.opentelemetry.exporter.internal.marshal.ProtoFieldInfo;

public abstract class ScopeLogs {

    /**
     * The same tag rule applies, so field 3, schemaUrl, gives 26.
     */
    public static final ProtoFieldInfo SCOPE = ProtoFieldInfo.create(1, 10, "scope");
    public static final ProtoFieldInfo LOG_RECORDS = ProtoFieldInfo.create(2, 18, "logRecords");
    public static final ProtoFieldInfo SCHEMA_URL = ProtoFieldInfo.create(3, 26, "schemaUrl");
}
