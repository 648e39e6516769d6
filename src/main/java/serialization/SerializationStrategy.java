package serialization;

import descriptors.SerialDescriptor;
import encoding.Encoder;

/**
 * Write side only: exposes the shape and encodes one value.
 */
public interface SerializationStrategy {
    SerialDescriptor getDescriptor();
    void serialize(Encoder encoder, Object value);
}
