package N7;

import io.opentelemetry.exporter.internal.marshal.ProtoFieldInfo;

public abstract class c_2 {

    /**
     * The same tag rule applies, so field 3, schemaUrl, gives 26.
     */
    public static final ProtoFieldInfo a = ProtoFieldInfo.create(1, 10, "scope");
    public static final ProtoFieldInfo b = ProtoFieldInfo.create(2, 18, "logRecords");
    public static final ProtoFieldInfo c = ProtoFieldInfo.create(3, 26, "schemaUrl");
}
