/*
 * Serializer that also exposes child and type-parameter serializers; the nested Defaults gives a
 * static childSerializers that implementations can delegate to.
 */
package app.serialization;

import serialization.Serializer;

public interface ArrayDescriptorSerializer extends Serializer {
  Serializer[] childSerializers();

  Serializer[] typeParametersSerializers();

  abstract class Defaults {
    /**
     * The receiver arrives as $this and is not read; the shared zero-length array is returned.
     */
    public static Serializer[] childSerializers(ArrayDescriptorSerializer $this) {
      return EmptySerializers.EMPTY;
    }
  }
}
