package app.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts (Application.onCreate, through the library stand-ins) and Fresco, as it sets it up, decodes a real PNG. */
@RunWith(RobolectricTestRunner.class)
public class FrescoDecodeTest {
    @Test
    public void fetchDecodesAPngFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap source = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        DataSource<CloseableReference<CloseableImage>> data =
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.fromFile(file)), null);
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!data.isFinished() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue("fetch failed: " + data.getFailureCause(), data.hasResult());
        Bitmap decoded = ((CloseableBitmap) data.getResult().get()).getUnderlyingBitmap();
        assertEquals(8, decoded.getWidth());
        assertEquals(4, decoded.getHeight());
        assertEquals(Color.RED, decoded.getPixel(3, 2));
    }
}
