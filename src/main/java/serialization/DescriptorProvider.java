/*
 * Exposes the kotlinx SerializersModule that an implementing format supplies.
 */
package serialization;

import kotlinx.serialization.modules.SerializersModule;

public interface DescriptorProvider {
    SerializersModule getSerializersModule();
};
