/*
 * Writes a value through a kotlinx Encoder and describes its shape with a SerialDescriptor.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface SerializationStrategy {
    SerialDescriptor getDescriptor();
    void serialize(Encoder encoder, Object value);
}
