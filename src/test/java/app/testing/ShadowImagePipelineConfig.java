package app.testing;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Fresco's default memory chunks need its Android-only native library; in the JVM it keeps them in Java memory. */
@Implements(ImagePipelineConfig.class)
public class ShadowImagePipelineConfig {
    @Implementation
    protected int getMemoryChunkType() {
        return MemoryChunkType.BUFFER_MEMORY;
    }
}
