/*
 * Converts values to strings and back, and also supplies a serializers module.
 */
package serialization;

public interface SerialFormat extends DescriptorProvider {
    Object deserialize(Decoder decoder, String string);
    String serialize(SerializationStrategy strategy, Object value);
};
