/*
 * Joins a SerializationStrategy and a Decoder in one type, restating getDescriptor.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;

public interface Serializer extends SerializationStrategy, Decoder {
    @Override
    SerialDescriptor getDescriptor();
};
