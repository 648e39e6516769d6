/*
 * Loads a skin image URL into a Fresco view and reshapes the decoded bitmap through a
 * postprocessor. The postprocessor gets a STEVE or ALEX thumbnail from BitmapUtils, scales it to
 * 90% of the requested size, adds a gray shadow and copies the result into a bitmap from Fresco's
 * factory. The view is tagged with the tag name and is clickable only when a listener is given.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public abstract class ImageLoader {

    public static void load(SimpleDraweeView imageView,
                            String tagName, String url,
                            boolean isAlexSkin, int xSize, boolean scaleCenterOnly, boolean useHatLayer, View.OnClickListener clickListener) {
        Uri imageUri = Uri.parse(url);

        imageView.setImageURI(imageUri);

        DebugLog.logWarning(DebugLog.callerTag(), "Load url " + imageUri);

        SkinPostprocessor postprocessor = new SkinPostprocessor(tagName,
                isAlexSkin,
                xSize,
                scaleCenterOnly,
                useHatLayer);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                .setPostprocessor(postprocessor)
                .build();

        // setImageURI has already set a plain controller, and this one replaces it with a request
        // that carries the postprocessor. Passing the old controller lets Fresco reuse it.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build();
        imageView.setController(controller);

        // A null tag leaves any earlier tag on a reused view in place.
        if (tagName != null) {
            imageView.setTag(tagName);
        }

        if(clickListener != null) {
            imageView.setClickable(true);
            imageView.setOnClickListener(clickListener);
        } else {
            // Turned off so a reused view does not stay clickable, though any old listener remains
            // attached.
            imageView.setClickable(false);
        }
    }

    /**
     * The tag name passed to the constructor is kept in the field tagName.
     */
    private static class SkinPostprocessor extends BasePostprocessor {
        private String tagName;
        /**
         * Holds either "ALEX" or "STEVE", taken from the constructor flag and passed to
         * makeThumbnail.
         */
        private String skinType;
        private int size;
        private boolean scaleCenterOnly;
        private boolean useHatLayer;

        public SkinPostprocessor(String tagName, boolean isAlexSkin, int size, boolean scaleCenterOnly, boolean useHatLayer) {
            this.tagName = tagName;
            if(isAlexSkin) {
                skinType = "ALEX";
            } else {
                skinType = "STEVE";
            }
            this.size = size;
            this.scaleCenterOnly = scaleCenterOnly;
            this.useHatLayer = useHatLayer;

            DebugLog.logWarning(DebugLog.callerTag(), "Post Processor " + skinType + ", " + this.size + ", " + this.scaleCenterOnly + ", " + this.useHatLayer);
        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {

            // A size of 100 gives 90. The cast truncates, so a size of 55 gives 49, not 50.
            float size = 0.9f;
            int sizeInt = (int) ((float) this.size * size);

            DebugLog.logWarning(DebugLog.callerTag(),"Loaded Image " + sourceBitmap);

            Bitmap mutableBitmap = BitmapUtils.makeThumbnail(sourceBitmap, this.skinType, this.scaleCenterOnly, this.useHatLayer);
            // Filtering is off, so pixels are not blended, and the result is square whatever the
            // thumbnail's shape.
            mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, sizeInt, sizeInt, false);

            int shadowColor = Color.GRAY;

            Bitmap shadowedBitmap = BitmapUtils.createShadow(mutableBitmap,
                    mutableBitmap.getHeight(),
                    mutableBitmap.getWidth(),
                    shadowColor,
                    1,
                    1.0f, 1.0f);

            // The output must be a Fresco CloseableReference, so the shadowed pixels are copied
            // into it one at a time.
            CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(
                    shadowedBitmap.getWidth(), shadowedBitmap.getHeight());

            try {
                Bitmap destBitmap = bitmapRef.get();

                destBitmap.setHasAlpha(true);

                for(int i = 0; i < shadowedBitmap.getWidth(); i++) {
                    for(int j = 0; j < shadowedBitmap.getHeight(); j++) {
                        int pixel = shadowedBitmap.getPixel(i, j);
                        destBitmap.setPixel(i, j ,pixel);
                    }
                }
                DebugLog.logWarning(DebugLog.callerTag(),"Loaded Image " + destBitmap.getHeight());
                // The clone goes to the caller while the finally block closes this method's own
                // reference, so the bitmap lives only as long as the clone.
                return CloseableReference.cloneOrNull(bitmapRef);
            } finally {
                CloseableReference.closeSafely(bitmapRef);
            }
        }
    }
}
