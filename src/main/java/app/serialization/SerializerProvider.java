/*
 * Looks up the Serializer that handles a given TypeRef.
 */
package app.serialization;

import serialization.Serializer;
import types.TypeRef;

public interface SerializerProvider {
    Serializer serializerFor(TypeRef type);
}
