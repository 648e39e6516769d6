package serialization;

import descriptors.SerialDescriptor;

/**
 * One type that both writes values and, through Decoder, reads them back.
 */
public interface Serializer extends SerializationStrategy, Decoder {
    @Override
    SerialDescriptor getDescriptor();
};
