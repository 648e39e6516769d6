package N7;

import io.opentelemetry.exporter.internal.marshal.ProtoFieldInfo;

public abstract class ResourceLogs {

    /**
     * Each tag is the field number shifted left 3 plus wire type 2, so field 1 gives 10.
     */
    public static final ProtoFieldInfo RESOURCE = ProtoFieldInfo.create(1, 10, "resource");
    public static final ProtoFieldInfo SCOPE_LOGS = ProtoFieldInfo.create(2, 18, "scopeLogs");
    public static final ProtoFieldInfo SCHEMA_URL = ProtoFieldInfo.create(3, 26, "schemaUrl");
}
