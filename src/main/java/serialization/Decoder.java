package serialization;

/**
 * Read side of a serializer: Serializer joins it with SerializationStrategy, and SerialFormat
 * reads values back through it.
 */
public interface Decoder {
}
