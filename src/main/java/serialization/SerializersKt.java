/*
 * A static facade in which every method passes its arguments unchanged to the same-named method of
 * SerializersInternal and returns that result. This class adds no logic of its own.
 */
package serialization;

import java.util.List;

import reflect.KClass;
import reflect.KType;
import modules.SerializersModule;
import kotlin.jvm.functions.Function0;

/**
 * Abstract with only static members, so it is used through its static methods rather than through
 * instances.
 */
public abstract class SerializersKt {
    public static final Serializer buildDescriptorSerializer(KClass kClass, List fields, Function0 decode) {
        return SerializersInternal.buildDescriptorSerializer(kClass, fields, decode);
    }
    public static final Serializer serializerOf(SerializersModule module, KType type) {
        return SerializersInternal.serializerOf(module, type);
    }
    public static final Serializer serializerOfType(KClass kClass) {
        return SerializersInternal.serializerOfType(kClass);
    }
    public static final Serializer serializerOfDescriptor(SerializersModule module, KType returnType) {
        return SerializersInternal.serializerOfDescriptor(module, returnType);
    }
    /**
     * isNullable is forwarded as given, along with the module and the type arguments.
     */
    public static final List typeArgumentsSerializers(SerializersModule module, List arguments, boolean isNullable) {
        return SerializersInternal.typeArgumentsSerializers(module, arguments, isNullable);
    }
};
