/*
 * Handles skin textures held as Android bitmaps. It validates them, converts between the 64 x 32
 * and 64 x 64 layouts, cuts faces and draws thumbnails and avatars, and loads, stores and
 * publishes the PNG files, including reading and writing an XMP packet inside them. Two rectangle
 * tables, GetTextureMap for 64 x 64 and GetTextureMap32 for 64 x 32, map keys such as
 * SKIN_ARM_R_FRONT to {x, y, width, height}, and most image operations use those tables or the
 * same coordinates written inline. Storage paths are the app files or cache directory plus a
 * StoreType suffix, with ".png" appended when missing, and images are written as PNG at quality
 * 100. Publishing writes a private copy first and then pushes it to MediaStore; metadata is built
 * by getMetaString, written by rewriting the PNG through a temporary copy, and parsed back with
 * regular expressions.
 */
package com.dalsabex.pelnedex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.graphics.drawable.DrawableCompat;

import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.PngjInputException;
import ar.com.hjg.pngj.PngjOutputException;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkITXT;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitmapUtils {
    /**
     * Eagerly created singleton; every method of the class is static, so the instance carries no
     * state of its own.
     */
    private static BitmapUtils ourInstance = new BitmapUtils();

    public static BitmapUtils getInstance() {
        return ourInstance;
    }

    private BitmapUtils() {
    }

    /**
     * Face suffixes that getFacesWithPart appends to a part prefix, so "SKIN_HEAD" yields the keys
     * SKIN_HEAD_TOP through SKIN_HEAD_BOTTOM; the result map is keyed by these same words.
     */
    private static String[] faceKey = {
            "TOP", "RIGHT", "FRONT", "LEFT", "BACK", "BOTTOM"
    };

    /**
     * Checks that the bitmap is opaque wherever a reference template is opaque. A 64-pixel-wide,
     * 32-high input is first converted to 64 x 64 so the pixel grids line up. The template is
     * copied from assets into a file and decoded; STEVE, which is also used when skinModel is
     * null, and ALEX pick different templates. The method returns false for a null bitmap or at
     * the first template pixel with nonzero alpha whose input pixel has zero alpha, so extra
     * opaque pixels in the input never affect the result.
     */
    public static boolean isSkinImage(Context context, Bitmap bitmap, String skinModel) {
        if (bitmap == null)
            return false;

        if (bitmap.getHeight() == 32) {
            bitmap = transformTo64Image(bitmap, skinModel);
        }

        String templatePath = null;
        Bitmap answerImg = null;

        Logger.W(Logger.getTag(), "Check.. " + bitmap + " :: " + skinModel);

        skinModel = skinModel == null ? "STEVE" : skinModel;
        if (skinModel.equalsIgnoreCase("STEVE")) {
            templatePath = app.util.AssetCopier.copyAssetToFiles(context, "skins/sample_p4_first.png");
            Logger.W(Logger.getTag(), "Check.." + templatePath);
            answerImg = BitmapFactory.decodeFile(templatePath);
        } else if (skinModel.equalsIgnoreCase("ALEX")) {
            templatePath = app.util.AssetCopier.copyAssetToFiles(context, "skins/sample_p3_first.png");
            Logger.W(Logger.getTag(), "Check.." + templatePath);
            answerImg = BitmapFactory.decodeFile(templatePath);
        }

        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p1 = answerImg.getPixel(x, y);
                int p2 = bitmap.getPixel(x, y);

                // Only the alpha byte is compared: masking with 0xff000000 keeps the top 8 bits of
                // the ARGB int, so a1 is zero exactly when the template pixel is fully
                // transparent. Colour channels play no part in the check.
                int a1 = p1 & 0xff000000;

                if (a1 != 0) {
                    int a2 = p2 & 0xff000000;
                    if (a2 == 0) {
                        // Not found
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Wraps the drawable with DrawableCompat so tinting goes through the compat layer, then tints
     * the wrapper; the caller has to use the returned drawable rather than d for the tint to show.
     */
    public static Drawable setTint(Drawable d, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Postprocessor 1으로 Get Image Pixel 가져오는 부분, Profile 용
     */

    private static class OperationPostprocessorForProfile extends BasePostprocessor {
        /**
         * key is the image URI string and size the requested square edge in pixels; together they
         * form the postprocessor cache key returned below.
         */
        private String key;
        private int size;
        private SimpleDraweeView view;

        public OperationPostprocessorForProfile(SimpleDraweeView view, String key, int size) {
            this.view = view;
            this.key = key;
            this.size = size;
        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public CacheKey getPostprocessorCacheKey() {
            // Fresco caches postprocessed results under this key, which combines the URI and the
            // requested size, so each size gets its own cached result.
            return new SimpleCacheKey(key + "#" + size);
        }

        /**
         * Scales the decoded image to a thumbSize x thumbSize square with filtering off, so
         * pixel-art edges stay hard instead of blurring. It then copies the pixels one by one into
         * a bitmap allocated from Fresco's factory, which owns that memory. The returned clone
         * goes to Fresco, and the finally block closes only this method's own reference, so the
         * bitmap lives on through the clone alone.
         */
        @Override
        public CloseableReference<Bitmap> process(final Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
            int thumbSize = size;

            // A size of 0 means 10% of the shorter screen side, truncated: a 1080 x 2340 screen
            // gives (int) (1080 * 0.1) = 108 pixels.
            if (thumbSize == 0) {
                thumbSize = (int) (Math.min(Application.getAppContext().getResources().getDisplayMetrics().widthPixels, Application.getAppContext().getResources().getDisplayMetrics().heightPixels) * 0.1);
            }

            Bitmap lowResBitmap = Bitmap.createScaledBitmap(sourceBitmap, thumbSize, thumbSize, false);

            CloseableReference<Bitmap> bitmapRef =
                    bitmapFactory.createBitmap(lowResBitmap.getWidth(), lowResBitmap.getHeight());

            try {
                Bitmap bitmap = bitmapRef.get();

                // Marks the target as having alpha so the transparent pixels copied in below stay
                // transparent when the thumbnail is drawn.
                bitmap.setHasAlpha(true);

                for (int x = 0; x < lowResBitmap.getWidth(); x++) {
                    for (int y = 0; y < lowResBitmap.getHeight(); y++) {
                        int pixel = lowResBitmap.getPixel(x, y);
                        bitmap.setPixel(x, y, pixel);
                    }
                }
                return CloseableReference.cloneOrNull(bitmapRef);
            } finally {
                CloseableReference.closeSafely(bitmapRef);
            }
        }
    }

    /**
     * Shows url in the view through a Fresco controller whose request carries the profile
     * postprocessor, so the view displays the squared, sharp-edged thumbnail. setOldController
     * lets Fresco reuse the view's existing controller when the view is rebound, and the
     * postprocessor cache key keeps different sizes of the same URI apart in the cache.
     */
    public static void setImageWithInfoForProfile(SimpleDraweeView view, String url, int size) {
        Uri uri = Uri.parse(url);

        // The plain URI set here is replaced by the controller installed below, which adds the
        // postprocessing step.
        view.setImageURI(uri);

        OperationPostprocessorForProfile operationPostprocessor = new OperationPostprocessorForProfile(view, uri.toString(), size);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(operationPostprocessor)
                .build();

        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(view.getController())
                .build());
    }


    /**
     * Scales through a matrix so the result is newWidth x newHeight; note that the parameters come
     * as height first, then width. Example: a 64 x 32 bitmap with newHeight 128 and newWidth 128
     * gets scale factors 2 horizontally and 4 vertically. Filtering is off, so pixels are
     * repeated, not blended.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Blocking load of a skin bitmap. A non-http string naming an existing file is decoded
     * directly. Otherwise the URI goes through Fresco's decoded-image pipeline with callbacks run
     * on whichever thread delivers them, while this thread polls every 100 ms for at most 10
     * rounds, about one second. If no bitmap has arrived by then, or the fetch failed, it falls
     * back to NetworkManager's skin download and decodes that file; null when both routes come up
     * empty.
     */
    public static Bitmap getCachedImageFromURI(Context context, String strUri) {
        if (strUri == null)
            return null;

        final Uri uri = Uri.parse(strUri);
        File fileName = null;

        if (!strUri.startsWith("http://") && !strUri.startsWith("https://")) {
            fileName = new File(strUri);
            if (fileName.exists()) {
                Logger.D(Logger.getTag(), "Cached skin is file : " + strUri);
                return BitmapFactory.decodeFile(strUri);
            }
        }

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();

        DataSource<CloseableReference<CloseableImage>>
                dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context);

        // Per call, so concurrent calls don't see each other's bitmap; written from the callbacks.
        final Bitmap[] cachedImage = {null};

        // True while the fetch is pending; the callbacks clear it, and so does the polling loop
        // after its tenth round. The AtomicBoolean makes a write from the delivering thread
        // visible to this polling thread.
        final AtomicBoolean bProcessing = new AtomicBoolean(true);
        int retryProcessingCount = 0;

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                Logger.D(Logger.getTag(), "Get Bitmap +++++++++++++++++++++++ " + bitmap.getWidth() + ", " + bitmap.getHeight());

                // The delivered bitmap belongs to Fresco and may be released once the callback
                // returns, so an immutable ARGB_8888 copy is kept instead.
                cachedImage[0] = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bProcessing.set(false);
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                Logger.D(Logger.getTag(), "Failed Get Bitmap +++++++++++++++++++++++ ");
                bProcessing.set(false);
            }
        }, CallerThreadExecutor.getInstance());

        // Polls rather than blocks: each round sleeps 100 ms, and after the tenth round the flag
        // is cleared so the loop ends whether or not the fetch finished. An interrupt is printed
        // and the loop simply continues.
        while (bProcessing.get()) {
            try {
                Thread.sleep(100);
                Logger.D(Logger.getTag(), "Wait ... +++++++++++++++++++++++ " + retryProcessingCount);
                retryProcessingCount++;
                if (retryProcessingCount >= 10) {
                    Logger.D(Logger.getTag(), "No more Wait ... +++++++++++++++++++++++ ");
                    bProcessing.set(false);
                    retryProcessingCount = 0;

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The loop only exits with the flag cleared, so this branch runs exactly when no bitmap
        // was stored, whether the fetch failed or the wait ran out.
        if (bProcessing.get() == false && cachedImage[0] == null) {
            // To try downloading and get minecraft texture through network
            Logger.D(Logger.getTag(), "Cached skin not found.. download start : " + strUri);
            String downPath = NetworkManager.instance().SkinDownloadFromUrl(strUri, null, null);
            if (downPath != null) {
                cachedImage[0] = BitmapFactory.decodeFile(downPath);
            }
            return cachedImage[0];
        }

        Logger.D(Logger.getTag(), "Called+++++++++++++++++++++++ " + cachedImage[0].getWidth() + cachedImage[0].getHeight());
        return cachedImage[0];
    }

    /**
     * cacheExist is true when the bitmap came from a local file or from Fresco, and false when
     * nothing was found locally or the network fallback was used; bmpData may be null in the false
     * case.
     */
    public interface OnLoadListener {
        void onLoadFinished(boolean cacheExist, final Bitmap bmpData);
    }

    /**
     * Callback form of getCachedImageFromURI with no polling. A null URI reports (false, null) at
     * once. A non-http path reports the decoded file when it exists and (false, null) otherwise.
     * An http(s) URI is fetched through Fresco: success reports (true, copy) and failure runs the
     * network download inside the failure callback, reporting (false, bitmap or null). For remote
     * URIs the listener therefore runs on the pipeline's delivering thread, which need not be the
     * caller's.
     */
    public static void getCachedImageFromURIWithListener(Context context, String strUri, OnLoadListener listener) {
        if (strUri == null) {
            listener.onLoadFinished(false, null);
            return;
        }

        Logger.W(Logger.getTag(), "Get Cached Bitmap from URI " + strUri);

        File fileName = null;

        if (!strUri.startsWith("http://") && !strUri.startsWith("https://")) {
            fileName = new File(strUri);
            if (fileName.exists()) {
                Logger.D(Logger.getTag(), "Cached skin is file : " + strUri);
                listener.onLoadFinished(true, BitmapFactory.decodeFile(strUri));
                return;
            }
            listener.onLoadFinished(false, null);
        } else {
            // Try to download online skin file via fresco image pipeline
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(strUri))
                    .setProgressiveRenderingEnabled(true)
                    .build();

            DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context);

            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    Logger.D(Logger.getTag(), "Get Bitmap +++++++++++++++++++++++ " + bitmap.getWidth() + ", " + bitmap.getHeight());

                    // Copied for the same reason as in getCachedImageFromURI: Fresco reclaims the
                    // delivered bitmap after this callback returns.
                    listener.onLoadFinished(true, bitmap.copy(Bitmap.Config.ARGB_8888, false));
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    Logger.D(Logger.getTag(), "Failed Get Bitmap +++++++++++++++++++++++ ");

                    // To try downloading and get minecraft texture through network
                    Bitmap downSkinBitmap = null;

                    String downPath = NetworkManager.instance().SkinDownloadFromUrl(strUri, null, null);
                    if (downPath != null) {
                        downSkinBitmap = BitmapFactory.decodeFile(downPath);
                    }
                    listener.onLoadFinished(false, downSkinBitmap);
                }
            }, CallerThreadExecutor.getInstance());
        }
    }

    /**
     * Axis for flip: VERTICAL mirrors top to bottom, HORIZONTAL mirrors left to right.
     */
    public enum Direction {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * Returns the raw pixel bytes, 4 per pixel, as copyPixelsToBuffer lays them out for the
     * bitmap's config; there is no header, so width and height are not stored and
     * getImageFromByteArray infers them from the length. A 64 x 64 skin gives 64 * 64 * 4 = 16384
     * bytes. A null bitmap is caught and gives null.
     */
    public static byte[] convertBitmapToBytesLoseless(Bitmap bitmap) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
            bitmap.copyPixelsToBuffer(byteBuffer);
            return byteBuffer.array();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inverse of convertBitmapToBytesLoseless that infers the size from the byte count alone:
     * 16384 bytes give 64 x 64, 65536 give 128 x 128, and any other length is taken as 64 x 32,
     * which needs 8192 bytes. The bytes are read as ARGB_8888, so they have to come from an
     * ARGB_8888 bitmap to round-trip.
     */
    public static Bitmap getImageFromByteArray(byte[] imageBytes) {
        if (imageBytes == null)
            return null;

        int height = 32;
        int width = 64;
        if (imageBytes.length == 16384)  // 64*64*4
            height = 64;

        if (imageBytes.length == 65536) {
            height = 128;
            width = 128;
        }

        Bitmap bmpSkin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpSkin.copyPixelsFromBuffer(ByteBuffer.wrap(imageBytes));

        return bmpSkin;
    }

    /**
     * Mirrors with a negative scale; createBitmap moves the mirrored content back into a bitmap of
     * the same size. Example: a 4 x 12 arm strip flipped HORIZONTAL stays 4 x 12 with its columns
     * reversed. A null type returns src itself, not a copy.
     */
    public static Bitmap flip(Bitmap src, Direction type) {
        // create new matrix object
        Matrix matrix = new Matrix();

        if (type == Direction.VERTICAL) {
            // flip vertical(mirror)
            matrix.preScale(1.0f, -1.0f);
        } else if (type == Direction.HORIZONTAL) {
            // flip horizontal
            matrix.preScale(-1.0f, 1.0f);
        } else {
            return src;
        }

        // create new bitmap object
        // and pass bitmap and matrix object
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Decodes with ARGB_8888 preferred so skin pixels keep full 8-bit alpha; returns null when the
     * file cannot be decoded.
     */
    public static Bitmap decodeFile(String path) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * Inserts the bitmap into MediaStore's images collection with strTitle as its title and
     * reports whether insertImage returned a non-null URI string.
     */
    public static boolean SaveImageUri(Context context, Bitmap bitmap, String strTitle) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, strTitle, null);
        return path != null;
    }

    /**
     * Decodes an asset by name; an IOException while opening gives null, and the stream is closed
     * in the finally block either way.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {
        Bitmap bmpReturn = null;
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;

        try {
            istr = assetManager.open(strName);
            bmpReturn = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        } finally {
            try {
                if (istr != null) istr.close();
            } catch (IOException e) {
            }
        }

        return bmpReturn;
    }

    /**
     * Chooses a storage subdirectory through getStoreDirWithType; Normal means the base directory
     * itself, with no suffix.
     */
    public enum StoreType {
        Normal,
        Temp,
        Wardrobe,
        Export,
        Default,
        Download
    }

    /**
     * Returns a suffix starting with "/" to append to a base directory, or "" for Normal. Export
     * maps to "/Pelnedex".
     */
    public static String getStoreDirWithType(StoreType storeType) {
        String szName = "";
        if (storeType != StoreType.Normal) {
            if (storeType == StoreType.Temp) {
                szName = "/Temp";
            } else if (storeType == StoreType.Wardrobe) {
                szName = "/Wardrobe";
            } else if (storeType == StoreType.Export) {
                szName = "/Pelnedex";
            } else if (storeType == StoreType.Default) {
                szName = "/Default";
            } else if (storeType == StoreType.Download) {
                szName = "/Download";
            }
        }
        return szName;
    }

    /**
     * Returns the files directory plus the type suffix, for example files/Wardrobe for Wardrobe,
     * creating the directory first if it is missing; the result of mkdirs is not checked.
     */
    public static String getStoreDirInternal(StoreType storeType) {
        String mInternalPath = Application.getAppContext().getFilesDir().getAbsolutePath() + getStoreDirWithType(storeType);

        File dir = new File(mInternalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return mInternalPath;
    }

    /**
     * Builds files/<suffix>/<fileName>.png and creates only the directory, not the file. A name
     * that already ends in ".png" is kept as it is, so both "a" and "a.png" give .../a.png.
     */
    public static String getStoreAbsolutePath(String fileName, StoreType storeType) {
        String mInternalPath = Application.getAppContext().getFilesDir().getAbsolutePath() + getStoreDirWithType(storeType);

        File directory = new File(mInternalPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        if (!fileName.endsWith(".png")) {
            fileName = fileName.concat(".png");
        }

        // Modified destPath for combination of real file path and relative path.
        mInternalPath = mInternalPath + "/" + fileName;

        return mInternalPath;
    }

    /**
     * Copies src into files/Pelnedex plus the type's suffix (Export gives
     * files/Pelnedex/Pelnedex), then publishes the copy to Documents. Returns the MediaStore path
     * when that works, otherwise the private copy's path. A copy failure is only logged.
     */
    public static String CopyImageExternal(String src, String fileName, StoreType destType) {
        // The base here is files/Pelnedex, so Temp becomes files/Pelnedex/Temp and Normal gives
        // files/Pelnedex.
        String mExternalPath = Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex" + getStoreDirWithType(destType);

        File directory = new File(mExternalPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        if (!fileName.endsWith(".png")) {
            fileName = fileName.concat(".png");
        }

        File sourceLocation = new File(src);
        File targetLocation = new File(directory, fileName);

        // try-with-resources closes both streams on every path. If the copy fails the target may
        // be missing or partial, and the publishing step below decides what path is returned.
        try (InputStream in = new FileInputStream(sourceLocation);
             OutputStream out = new FileOutputStream(targetLocation)) {

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();


        } catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

        // Store to external via ContentResolver
        String filePath = StoreExternal(targetLocation.getAbsolutePath(), null);
        if (filePath == null) {
            return targetLocation.getAbsolutePath();
        }

        return filePath;
    }


    /**
     * Copies the file into the external Files collection of MediaStore under Documents, plus
     * "/relativePath" when given. For example, relativePath "skins" files it under
     * "Documents/skins". Returns the content URI's path, not a filesystem path. Returns null when
     * the source is missing or the MediaStore write throws.
     */
    private static String StoreExternal(String absolutePath, String relativePath) {
        Context context = Application.getAppContext();

        String path = null;

        File file = new File(absolutePath);

        // Nothing to export without the source file
        if (file.exists() == false) {
            Logger.W(Logger.getTag(), "Not exist file..");
            return null;
        }

        try {
            String DISPLAY_NAME = file.getName();
            // The MIME type comes from the file extension through MimeTypeMap, or "" when the
            // extension is unknown.
            String MIME_TYPE = getMimeType(file);

            Logger.W(Logger.getTag(), "StoreExternal DEBUG] " + DISPLAY_NAME + ", " + MIME_TYPE);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, DISPLAY_NAME);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE);
            if (relativePath == null || relativePath.length() <= 0)
                relativePath = "";
            else
                relativePath = "/" + relativePath;
            // The entry is filed under Documents, or Documents/<relativePath> when a non-empty
            // relative path was given; "skins" becomes "Documents/skins".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + relativePath);

            // insert creates the record first, and the file's bytes are then streamed into it in 1
            // KB chunks; any exception on the way is printed and leaves path null.
            Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            try (OutputStream os = context.getContentResolver().openOutputStream(uri);
                 InputStream is = new FileInputStream(file)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            }

            // getPath returns the path part of the content URI, such as /external/file/123, not a
            // location on disk.
            path = uri.getPath();

        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.W(Logger.getTag(), "StoreExternal DEBUG]" + path);

        return path;
    }

    /**
     * Writes files/Pelnedex[/subDir]/fileName.png, then publishes it to Documents under the same
     * subDir. Returns null only if the local write fails; if publishing fails, the local path is
     * returned.
     */
    public static String StoreBitmapExternal(Bitmap bmp, String fileName, String subDir) {
        String mExternalPath = Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex";

        File file = new File(mExternalPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        // subDir is applied to the private directory here and, through StoreExternal, to the
        // Documents relative path, so "skins" gives files/Pelnedex/skins and Documents/skins.
        if (subDir != null && subDir.length() > 0) {
            mExternalPath += "/" + subDir;
            file = new File(mExternalPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        if (!fileName.endsWith(".png")) {
            fileName = fileName.concat(".png");
        }

        FileOutputStream out = null;
        String filePath = null;

        File targetLocation = new File(file, fileName);

        try {

            // Any exception while writing returns null before the publishing step is attempted.
            out = new FileOutputStream(targetLocation);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Logger.W(Logger.getTag(), "File.. check.. " + targetLocation.exists() + " :: " + targetLocation.length() + " :: " + bmp.getWidth() + ", " + bmp.getHeight());

        // Store to external via ContentResolver
        filePath = StoreExternal(targetLocation.getAbsolutePath(), subDir);
        if (filePath == null) {
            return targetLocation.getAbsolutePath();
        }

        return filePath;
    }


    /**
     * Local only, with no MediaStore step. Writes to files/Pelnedex plus the type's suffix and
     * returns that path, or null on any write error.
     */
    public static String StoreBitmapExternal(Bitmap bmp, String fileName, StoreType destType) {
        String mExternalPath = Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex" + getStoreDirWithType(destType);

        Logger.W(Logger.getTag(), "External Dir Path " + mExternalPath);

        File file = new File(mExternalPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        if (!fileName.endsWith(".png")) {
            fileName = fileName.concat(".png");
        }

        Logger.W(Logger.getTag(), "External Dir Path " + mExternalPath + " : " + fileName + " :: " + file.exists());

        FileOutputStream out = null;

        File targetLocation = new File(file, fileName);

        try {
            // createNewFile does nothing when the file already exists; the FileOutputStream then
            // truncates it, so an existing file of that name is overwritten.
            targetLocation.createNewFile();

            out = new FileOutputStream(targetLocation);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        Logger.W(Logger.getTag(), "File.. check.. " + targetLocation.exists() + " :: " + targetLocation.length() + " :: " + bmp.getWidth() + ", " + bmp.getHeight());

        return targetLocation.getAbsolutePath();
    }


    /**
     * Writes files/<suffix>/<name>.png and returns that path in every case, even after a failed
     * write, because the exception is only printed. transformTo32 and transformTo64 return this
     * path to their callers.
     */
    public static String StoreBitmap(Bitmap bmp, String fileName, StoreType storeType) {

        String mInternalPath = Application.getAppContext().getFilesDir().getAbsolutePath() + getStoreDirWithType(storeType);

        File file = new File(mInternalPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        if (!fileName.endsWith(".png")) {
            fileName = fileName.concat(".png");
        }

        FileOutputStream out = null;
        String filePath = null;

        File targetLocation = new File(file, fileName);
        try {
            out = new FileOutputStream(targetLocation);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        filePath = targetLocation.getAbsolutePath();

        return filePath;
    }


    /**
     * Same as StoreBitmap but under the given context's cache directory; GetBitmapFromSandbox
     * reads the file back with the same name and type. The path also comes back when writing
     * failed.
     */
    public static String StoreBitmapToSandbox(Context context, Bitmap bmp, String fileName, StoreType storeType) {
        String mDirPath = context.getCacheDir() + getStoreDirWithType(storeType);

        Logger.W(Logger.getTag(), "DirPath : " + mDirPath);

        File file = new File(mDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        if (!fileName.endsWith(".png")) {
            fileName = fileName.concat(".png");
        }

        FileOutputStream out = null;
        String filePath = null;

        File targetLocation = new File(file, fileName);
        try {
            out = new FileOutputStream(targetLocation);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        filePath = targetLocation.getAbsolutePath();

        return filePath;
    }

    /**
     * Returns null when the type directory does not exist; otherwise decodes
     * <cache>/<suffix>/<fileName>.png, which is also null when the file itself is absent.
     */
    public static Bitmap GetBitmapFromSandbox(Context context, String fileName, StoreType storeType) {
        Bitmap bmp = null;
        String mDirPath = context.getCacheDir() + getStoreDirWithType(storeType);

        File file = new File(mDirPath);
        if (!file.exists()) {
            return null;
        }

        String path = mDirPath + File.separator + fileName;

        String filePath = path;
        if (!filePath.endsWith(".png")) {
            filePath = filePath.concat(".png");
        }

        BitmapFactory.Options infos = new BitmapFactory.Options();
        infos.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmp = BitmapFactory.decodeFile(filePath, infos);

        return bmp;
    }

    /**
     * Returns the path of a skin that is 64 pixels high: the input path when the image already is,
     * otherwise the path of a converted copy that transformTo64 writes under files/Temp. Null for
     * a null path, a directory, a missing file, or an image that cannot be decoded or has a zero
     * side.
     */
    public static String checkSkinImage(String filePath, String skinModel) {
        String returnName = null;

        if (filePath == null) {
            return null;
        }

        File mFile = new File(filePath);

        if (mFile.isDirectory() || mFile.exists() == false) {
            return null;
        }

        Bitmap inputBmp = BitmapFactory.decodeFile(filePath);

        if (inputBmp == null || inputBmp.getHeight() == 0 || inputBmp.getWidth() == 0) {
            return null;
        }

        if (inputBmp.getHeight() == 64)
            return filePath;

        // Convert the older 64 x 32 layout to 64 x 64 and store it
        return transformTo64(inputBmp, skinModel);
    }

    /**
     * Cache-directory variant that deletes an existing file of the same name before writing; like
     * StoreBitmap, it returns the path even when writing failed.
     */
    public static String StoreBitmapTemp(Bitmap bmp, String fileName, StoreType storeType) {
        String mDirPath = Application.getAppContext().getCacheDir().getAbsolutePath() + getStoreDirWithType(storeType);
        File file = new File(mDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        if (!fileName.endsWith(".png")) {
            fileName = fileName.concat(".png");
        }

        FileOutputStream out = null;
        String filePath = null;

        File targetLocation = new File(file, fileName);

        // If file exists, delete it
        if (targetLocation.exists()) {
            targetLocation.delete();
            targetLocation = new File(file, fileName);
        }

        try {
            out = new FileOutputStream(targetLocation);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        filePath = targetLocation.getAbsolutePath();

        return filePath;
    }

    /**
     * Cache the given bitmap in the app cache directory as a .png file.
     *
     * @param context  - application's context.
     * @param dirname  - directory to store cached image. It will be created under the cache root of application(under /data/data/<packagename>/cache)
     * @param filename - filename to store cache image.
     * @param bitmap   - bitmap image that will be cached under given category.
     * @return - Absolute path of cached image. null if error occurred.
     */
    public static String saveBitmapInDiskCache(Context context, String dirname, String filename, Bitmap bitmap) {
        // mkdir creates one level only, so when a parent of dirname is missing the directory is
        // not created, the write below throws, and null is returned.
        File cachedir = new File(context.getCacheDir(), dirname);
        if (!cachedir.exists())
            cachedir.mkdir();

        String target = filename;
        if (!filename.endsWith(".png"))
            target = filename.concat(".png");

        File targetFile = new File(cachedir, target);
        try {
            if (targetFile.exists()) {
                targetFile.delete();
                targetFile = new File(cachedir, target);
            }

            targetFile.createNewFile();

            FileOutputStream out = new FileOutputStream(targetFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            Log.e("BitmapUtils", "Error when saving image to cache. ", e);
            return null;
        }
        return targetFile.getAbsolutePath();
    }

    /**
     * Writes to exactly the path given, with no extension handling or directory creation, and
     * returns its absolute path whether or not the write succeeded.
     */
    public static String StoreBitmapFullPath(Bitmap bmp, String filePath) {
        FileOutputStream out = null;

        File targetLocation = new File(filePath);
        try {

            out = new FileOutputStream(targetLocation);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return targetLocation.getAbsolutePath();
    }

    /**
     * Copies src to dst only when files/Wardrobe exists and returns silently otherwise; dst is a
     * full path and need not lie inside that directory. Errors are logged, not thrown.
     */
    public static void copyFileToWardrobe(String src, String dst) {
        String mDirPath = Application.getAppContext().getFilesDir().getAbsolutePath() + getStoreDirWithType(StoreType.Wardrobe);

        File file = new File(mDirPath);
        if (!file.exists()) {
            return;
        }

        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Copies an asset to toFile in 128-byte chunks. Each stream is set to null after closing so
     * the finally block does not close it again; after an IOException the finally block closes
     * whatever is still open.
     */
    public static void copyFileFromAssets(Context context, String filename, String toFile) {
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            File destLocation = new File(toFile);

            int read = 0;
            byte[] bytes = new byte[128];

            out = new FileOutputStream(destLocation);
            while ((read = in.read(bytes, 0, 128)) >= 0) {
                out.write(bytes, 0, read);
            }
            out.flush();
            out.close();
            out = null;

            in.close();
            in = null;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns true when the file is absent afterwards, whether it was just deleted or never
     * existed; false for a null path or a file that still exists after the delete.
     */
    public static boolean RemoveFileWithAbsolutePath(String filePath) {
        Logger.W(Logger.getTag(), "Reset... " + filePath);

        if (filePath == null)
            return false;

        File targetFile = new File(filePath);

        if (targetFile.exists())
            targetFile.delete();

        if (targetFile.exists())
            return false;
        else
            return true;
    }

    /**
     * Deletes the regular files in files/<suffix> whose names start with prefix, skipping
     * subdirectories; with an empty prefix every file matches. A missing directory is created and
     * nothing is deleted. transformTo32 and transformTo64 call it to keep only their newest
     * generated file.
     */
    public static void RemoveFile(StoreType storetype, String prefix) {
        try {
            String mDirPath = Application.getAppContext().getFilesDir().getAbsolutePath() + getStoreDirWithType(storetype);
            File file = new File(mDirPath);
            if (!file.exists()) {
                file.mkdirs();
                return;
            }

            File destLocation = null;

            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    destLocation = new File(file, children[i]);
                    if (destLocation.isDirectory())
                        continue;

                    if (destLocation.getName().startsWith(prefix))
                        destLocation.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each direct child of files/<suffix>; File.delete fails on a non-empty subdirectory,
     * so such folders remain. For Normal this clears the files directory itself.
     */
    public static void ClearDirectory(StoreType storeType) {
        String mDirPath = Application.getAppContext().getFilesDir().getAbsolutePath() + getStoreDirWithType(storeType);
        File file = new File(mDirPath);
        if (!file.exists()) {
            file.mkdirs();
            return;
        }

        File destLocation = null;

        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                destLocation = new File(file, children[i]);
                destLocation.delete();
            }
        }
    }

    /**
     * Decodes the file as ARGB_8888 and hands it to the bitmap overload; null for a null path, a
     * missing file or a failed decode. A decode exception is logged and treated like a failed
     * decode.
     */
    public static Bitmap MakeThumbnailImage(String filePath, String skinModel, boolean bLayer1, boolean bLayer2) {
        if (filePath == null)
            return null;

        File mFile = new File(filePath);
        if (mFile.exists() == false)
            return null;

        BitmapFactory.Options infos = new BitmapFactory.Options();
        infos.inPreferredConfig = Bitmap.Config.ARGB_8888;
        infos.inSampleSize = 1;
        infos.inPurgeable = true;
        infos.inDither = true;

        Bitmap srcBmp = null;

        try {
            srcBmp = BitmapFactory.decodeFile(
                    filePath,
                    infos
            );
        } catch (Exception e) {
            Logger.W(Logger.getTag(), "MakeThumbnailImage Exception..");
        }


        if (srcBmp == null) {
            return null;
        }

        return MakeThumbnailImage(srcBmp, skinModel, bLayer1, bLayer2);
    }

    /**
     * Returns a copy of Originalbitmap in which every face rectangle of the chosen part is
     * replaced by the same rectangle from replacebitmap. Rectangles come from the 64 x 64 table
     * when the original is 64 high, and from the 64 x 32 table otherwise. Matching is by key
     * prefix, so "SKIN_HEAD" covers the six head faces and also the six second-layer head faces,
     * whose keys share that prefix.
     */
    public static Bitmap SetImageReplace(Bitmap Originalbitmap, Bitmap replacebitmap, String part, String skinModel) {
        Bitmap mutableBitmap = Originalbitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        Map<String, int[]> map = new HashMap<String, int[]>();

        if (mutableBitmap.getHeight() == 64)
            map = GetTextureMap(skinModel);
        else
            map = GetTextureMap32(skinModel);

        HashMap<String, int[]> matchTexture = new HashMap<String, int[]>();

        Set<Map.Entry<String, int[]>> set = map.entrySet();
        Iterator<Map.Entry<String, int[]>> iterator = set.iterator();


        // Left and right limbs collapse into one prefix, so asking for either arm replaces both
        // arms, and either leg both legs, in both layers.
        if (part.contentEquals("SKIN_ARM_L") || part.contentEquals("SKIN_ARM_R")) {
            part = "SKIN_ARM";
        } else if (part.contentEquals("SKIN_LEG_L") || part.contentEquals("SKIN_LEG_R")) {
            part = "SKIN_LEG";
        }

        while (iterator.hasNext()) {
            Map.Entry<String, int[]> ns = iterator.next();

            if (ns.getKey().toString().startsWith(part)) {
                matchTexture.put(ns.getKey(), ns.getValue());
            }
        }

        // Copy each matching face from the replacement image
        Set<Map.Entry<String, int[]>> subSet = matchTexture.entrySet();
        for (Map.Entry<String, int[]> ns : subSet) {
            int[] partMap = ns.getValue();
            // The patch is read from replacebitmap at the same coordinates, so replacebitmap must
            // use the same layout and be at least as large; a rectangle outside it makes
            // createBitmap throw IllegalArgumentException.
            Bitmap patchBitmap = Bitmap.createBitmap(replacebitmap, partMap[0], partMap[1], partMap[2], partMap[3]);

            // The default paint draws with SRC_OVER, so transparent pixels in the patch leave the
            // original pixel underneath instead of clearing it.
            canvas.drawBitmap(patchBitmap, partMap[0], partMap[1], paint);
        }

        return mutableBitmap;
    }

    /**
     * Copies every pixel of the overlay with nonzero alpha onto a mutable copy of the original,
     * limited to the area both share. Pixels are replaced, not blended, so a half-transparent
     * overlay pixel overwrites the target completely. Example: a 64 x 32 overlay on a 64 x 64
     * original touches only the upper 64 x 32 region.
     */
    public static Bitmap SetImageOverlay(Bitmap Originalbitmap, Bitmap overlaybitmap) {
        Bitmap mutableBitmap = Originalbitmap.copy(Bitmap.Config.ARGB_8888, true);
        try {
            int width = Math.min(overlaybitmap.getWidth(), Originalbitmap.getWidth());
            int height = Math.min(overlaybitmap.getHeight(), Originalbitmap.getHeight());
            int newW = width;
            int newH = height;

            for (int i = 0; i < newW; i++) {
                for (int j = 0; j < newH; j++) {
                    int pixel = overlaybitmap.getPixel(i, j);
                    if (Color.alpha(pixel) != 0) {
                        mutableBitmap.setPixel(i, j, pixel);
                    }
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return mutableBitmap;
    }

    // For transparent image
    public static Bitmap GetImageWithPart(Bitmap inputImg, String skinModel, String part) {
        // Works like SetImageReplace but copies the part's faces from inputImg onto a fully
        // transparent bitmap of the same size, so everything outside the part stays transparent.
        Bitmap result = Bitmap.createBitmap(inputImg.getWidth(), inputImg.getHeight(), Bitmap.Config.ARGB_8888);

        if (skinModel.equalsIgnoreCase("ALEX")) {
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        Map<String, int[]> map = new HashMap<String, int[]>();

        if (inputImg.getHeight() == 64)
            map = GetTextureMap(skinModel);
        else
            map = GetTextureMap32(skinModel);

        HashMap<String, int[]> matchTexture = new HashMap<String, int[]>();

        Set<Map.Entry<String, int[]>> set = map.entrySet();
        Iterator<Map.Entry<String, int[]>> iterator = set.iterator();


        if (part.contentEquals("SKIN_ARM_L") || part.contentEquals("SKIN_ARM_R")) {
            part = "SKIN_ARM";
        } else if (part.contentEquals("SKIN_LEG_L") || part.contentEquals("SKIN_LEG_R")) {
            part = "SKIN_LEG";
        }

        while (iterator.hasNext()) {
            Map.Entry<String, int[]> ns = iterator.next();

            if (ns.getKey().toString().startsWith(part)) {
                matchTexture.put(ns.getKey(), ns.getValue());
            }
        }

        // Copy each matching face into the transparent result
        Set<Map.Entry<String, int[]>> subSet = matchTexture.entrySet();
        for (Map.Entry<String, int[]> ns : subSet) {
            int[] partMap = ns.getValue();
            Bitmap patchBitmap = Bitmap.createBitmap(inputImg, partMap[0], partMap[1], partMap[2], partMap[3]);

            canvas.drawBitmap(patchBitmap, partMap[0], partMap[1], paint);
        }

        return result;
    }

    /**
     * Draws a 32 x 32 front view, or 33 x 33 with a back view beside it when bLayer1 is set, in
     * which the whole body is a light-grey silhouette and only the chosen part shows its texture.
     * With bLayer1 the front starts at x 0 and the back view fills x 17 to 33; without it the
     * front is shifted right by 8. For 64 x 32 skins the left limbs are mirrored copies of the
     * right ones. 128 x 128 skins are not scaled here.
     */
    public static Bitmap MakeThumbnailImageWithPart(Bitmap bmp, String skinModel, boolean bLayer1, boolean bLayer2, String part) {
        BitmapFactory.Options infos = new BitmapFactory.Options();
        infos.inPreferredConfig = Bitmap.Config.ARGB_8888;
        infos.inSampleSize = 1;
        infos.inPurgeable = true;
        infos.inDither = true;

        // The extra pixel with bLayer1 holds the back view's right arm, drawn at x 29 with width 4
        // and so ending at 33.
        Bitmap result = Bitmap.createBitmap(32 + (bLayer1 ? 1 : 0), 32 + (bLayer1 ? 1 : 0), Bitmap.Config.ARGB_8888);


        if (bmp == null) {
            return null;
        }

        Canvas paintCanvas = new Canvas(result);
        Paint paint = new Paint();

        // ALEX skins have 3-pixel arms, so arm widths below drop by 1 and some arm x positions
        // shift by 1.
        int mAlexSkin = 0;
        if (skinModel.equalsIgnoreCase("ALEX")) {
            mAlexSkin = 1;
        }

        // back view, drawn on the right side
        if (bLayer1) {
            Bitmap headBack, bodyBack, armRightBack, armLeftBack, legRightBack, legLeftBack;

            // In the 64 x 64 layout the left limbs have their own area in the lower quarter,
            // starting at y 52.
            if (bmp.getHeight() == 64) {
                headBack = Bitmap.createBitmap(bmp, 24, 8, 8, 8);
                bodyBack = Bitmap.createBitmap(bmp, 32, 20, 8, 12);
                armRightBack = Bitmap.createBitmap(bmp, 52 - mAlexSkin, 20, 4 - mAlexSkin, 12);
                armLeftBack = Bitmap.createBitmap(bmp, 44 - mAlexSkin, 52, 4 - mAlexSkin, 12);
                legRightBack = Bitmap.createBitmap(bmp, 12, 20, 4, 12);
                legLeftBack = Bitmap.createBitmap(bmp, 28, 52, 4, 12);
            } else {
                // 64 x 32 skin: left limbs mirror the right ones
                headBack = Bitmap.createBitmap(bmp, 24, 8, 8, 8);
                bodyBack = Bitmap.createBitmap(bmp, 32, 20, 8, 12);
                armRightBack = Bitmap.createBitmap(bmp, 52, 20, 4 - mAlexSkin, 12);
                armLeftBack = flip(armRightBack, Direction.HORIZONTAL);
                legRightBack = Bitmap.createBitmap(bmp, 12, 20, 4, 12);
                legLeftBack = flip(legRightBack, Direction.HORIZONTAL);
                Bitmap.createBitmap(bmp, 56, 8, 8, 8);
            }

            // The back view is laid out as seen from behind, so left and right trade sides
            // compared with the front: left arm at x 17 (18 for ALEX), right arm at 29, left leg
            // at 21 and right leg at 25.
            paintCanvas.drawBitmap(headBack, 16 + 5, 0, paint);
            paintCanvas.drawBitmap(bodyBack, 16 + 5, 8, paint);
            paintCanvas.drawBitmap(armLeftBack, mAlexSkin + 17, 8, paint);
            paintCanvas.drawBitmap(armRightBack, 29, 8, paint);
            paintCanvas.drawBitmap(legLeftBack, 16 + 5, 20, paint);
            paintCanvas.drawBitmap(legRightBack, 25, 20, paint);
        }

        Bitmap headFront, bodyFront, armRightFront, armLeftFront, legRightFront, legLeftFront;

        // second outer layer
        Bitmap head2ndLayer = null;
        Bitmap body2ndLayer = null;
        Bitmap arm2ndLayer = null;
        Bitmap arm2ndLayer_L = null;
        Bitmap leg2ndLayer = null;
        Bitmap leg2ndLayer_L = null;

        // Front faces are read at the 64 x 64 table's FRONT rectangles; for example the right arm
        // front is {44, 20, 4, 12}, or 3 wide for ALEX.
        if (bmp.getHeight() == 64) {
            headFront = Bitmap.createBitmap(bmp, 8, 8, 8, 8);
            bodyFront = Bitmap.createBitmap(bmp, 20, 20, 8, 12);
            armRightFront = Bitmap.createBitmap(bmp, 44, 20, 4 - mAlexSkin, 12);
            armLeftFront = Bitmap.createBitmap(bmp, 36, 52, 4 - mAlexSkin, 12);
            legRightFront = Bitmap.createBitmap(bmp, 4, 20, 4, 12);
            legLeftFront = Bitmap.createBitmap(bmp, 20, 52, 4, 12);

            if (bLayer2) {
                head2ndLayer = Bitmap.createBitmap(bmp, 40, 8, 8, 8);
                body2ndLayer = Bitmap.createBitmap(bmp, 20, 36, 8, 12);
                arm2ndLayer = Bitmap.createBitmap(bmp, 44, 36, 4 - mAlexSkin, 12);
                arm2ndLayer_L = Bitmap.createBitmap(bmp, 52, 52, 4 - mAlexSkin, 12);
                leg2ndLayer = Bitmap.createBitmap(bmp, 4, 36, 4, 12);
                leg2ndLayer_L = Bitmap.createBitmap(bmp, 4, 52, 4, 12);
            }
        } else {
            headFront = Bitmap.createBitmap(bmp, 8, 8, 8, 8);
            bodyFront = Bitmap.createBitmap(bmp, 20, 20, 8, 12);
            armRightFront = Bitmap.createBitmap(bmp, 44, 20, 4 - mAlexSkin, 12);
            armLeftFront = flip(armRightFront, Direction.HORIZONTAL);
            legRightFront = Bitmap.createBitmap(bmp, 4, 20, 4, 12);
            legLeftFront = flip(legRightFront, Direction.HORIZONTAL);

            // The 64 x 32 layout still has a head overlay area, so it is loaded here even without
            // bLayer2, but it is drawn only when bLayer2 is set.
            head2ndLayer = Bitmap.createBitmap(bmp, 40, 8, 8, 8);
        }

        // Front offsets: with bLayer1 the front starts at x 0, otherwise everything moves right by
        // 8. Example without bLayer1: body_offset 8, head and body and right leg at x 12, right
        // arm at 8 (9 for ALEX), left arm at 20 and left leg at 16.
        int body_offset = bLayer1 ? 0 : 8;

        int drawBitmapOffset = body_offset + 4;
        int armRightOffset = mAlexSkin + body_offset;
        int armLeftOffset = body_offset + 12;
        int legLeftOffset = body_offset + 8;

        // gray silhouette of the whole front view
        paint.setColor(Color.LTGRAY);

        // The grey bars take the sizes of the front pieces, so an ALEX arm gives a 3-pixel bar;
        // the chosen part's texture is then drawn over its own bar, and its transparent pixels let
        // the grey show through.
        paintCanvas.drawRect(drawBitmapOffset, 0, drawBitmapOffset + headFront.getWidth(), headFront.getHeight(), paint);
        paintCanvas.drawRect(drawBitmapOffset, 8, drawBitmapOffset + bodyFront.getWidth(), 8 + bodyFront.getHeight(), paint);

        paintCanvas.drawRect(armRightOffset, 8, armRightOffset + armRightFront.getWidth(), 8 + armRightFront.getHeight(), paint);

        paintCanvas.drawRect(armLeftOffset, 8, armLeftOffset + armLeftFront.getWidth(), 8 + armLeftFront.getHeight(), paint);

        paintCanvas.drawRect(drawBitmapOffset, 8 + 12, drawBitmapOffset + legRightFront.getWidth(), 8 + 12 + legRightFront.getHeight(), paint);
        paintCanvas.drawRect(legLeftOffset, 8 + 12, legLeftOffset + legLeftFront.getWidth(), 8 + 12 + legLeftFront.getHeight(), paint);

        // A part name matching no case leaves only the silhouette and back view. Either arm key
        // draws both arms and either leg key draws both legs, matching the prefix collapse in
        // SetImageReplace.
        switch (part) {
            case "SKIN_HEAD": {
                paintCanvas.drawBitmap(headFront, drawBitmapOffset, 0, paint);
                if (bLayer2) {
                    if (head2ndLayer != null) {
                        paintCanvas.drawBitmap(head2ndLayer, drawBitmapOffset, 0, paint);
                    }

                    // With the back view shown, the back head overlay at (56, 8) is added as well;
                    // that area exists in both layouts.
                    if (bLayer1) {
                        Bitmap head2ndBack = Bitmap.createBitmap(bmp, 56, 8, 8, 8);

                        if (head2ndBack != null) {
                            paintCanvas.drawBitmap(head2ndBack, 16 + 5, 0, paint);
                        }
                    }
                }
            }
            break;
            case "SKIN_BODY": {
                paintCanvas.drawBitmap(bodyFront, drawBitmapOffset, 8, paint);

                if (bLayer2) {
                    if (body2ndLayer != null) {
                        paintCanvas.drawBitmap(body2ndLayer, drawBitmapOffset, 8, paint);
                    }

                    if (bLayer1) {
                        // body2ndLayer is reused for the back overlay. In a 64 x 32 skin it was
                        // never loaded and stays null, so nothing is drawn.
                        if (bmp.getHeight() == 64) {
                            body2ndLayer = Bitmap.createBitmap(bmp, 32, 36, 8, 12);
                        }

                        if (body2ndLayer != null) {
                            paintCanvas.drawBitmap(body2ndLayer, 16 + 5, 8, paint);
                        }
                    }
                }

            }
            break;
            case "SKIN_ARM_L":
            case "SKIN_ARM_R": {
                paintCanvas.drawBitmap(armRightFront, armRightOffset, 8, paint);
                paintCanvas.drawBitmap(armLeftFront, armLeftOffset, 8, paint);
                if (bLayer2) {
                    if (arm2ndLayer != null) {
                        paintCanvas.drawBitmap(arm2ndLayer, armRightOffset, 8, paint);
                    }
                    if (arm2ndLayer_L != null) {
                        paintCanvas.drawBitmap(arm2ndLayer_L, armLeftOffset, 8, paint);
                    }

                    if (bLayer1) {
                        // The arm overlay variables are reloaded with the back rectangles only
                        // after the front overlays were drawn above; in a 64 x 32 skin both stay
                        // null and the checks below skip them.
                        if (bmp.getHeight() == 64) {
                            arm2ndLayer = Bitmap.createBitmap(bmp, 52 - mAlexSkin, 36, 4 - mAlexSkin, 12);
                            arm2ndLayer_L = Bitmap.createBitmap(bmp, 60 - mAlexSkin, 52, 4 - mAlexSkin, 12);
                        }

                        if (arm2ndLayer_L != null) {
                            paintCanvas.drawBitmap(arm2ndLayer_L, mAlexSkin + 17, 8, paint);
                        }

                        if (arm2ndLayer != null) {
                            paintCanvas.drawBitmap(arm2ndLayer, 29, 8, paint);
                        }
                    }
                }
            }
            break;
            case "SKIN_LEG_L":
            case "SKIN_LEG_R": {
                paintCanvas.drawBitmap(legRightFront, drawBitmapOffset, 8 + 12, paint);
                paintCanvas.drawBitmap(legLeftFront, legLeftOffset, 8 + 12, paint);
                if (bLayer2) {
                    if (leg2ndLayer != null) {
                        paintCanvas.drawBitmap(leg2ndLayer, drawBitmapOffset, 8 + 12, paint);
                    }
                    if (leg2ndLayer_L != null) {
                        paintCanvas.drawBitmap(leg2ndLayer_L, legLeftOffset, 8 + 12, paint);
                    }

                    if (bLayer1) {
                        if (bmp.getHeight() == 64) {
                            leg2ndLayer = Bitmap.createBitmap(bmp, 12, 36, 4, 12);
                            leg2ndLayer_L = Bitmap.createBitmap(bmp, 12, 52, 4, 12);
                        }

                        if (leg2ndLayer_L != null) {
                            paintCanvas.drawBitmap(leg2ndLayer_L, 16 + 5, 8 + 12, paint);
                        }

                        if (leg2ndLayer != null) {
                            paintCanvas.drawBitmap(leg2ndLayer, 25, 8 + 12, paint);
                        }
                    }
                }
            }
            break;
        }

        return result;
    }

    /**
     * Builds a full-colour front view, optionally with the back view to its right and with
     * second-layer overlays, in the same arrangement as MakeThumbnailImageWithPart but without the
     * grey silhouette. A 128 x 128 skin doubles every source rectangle and destination offset,
     * giving a 66 x 66 canvas with bLayer1 or 64 x 64 without. A 64 x 32 skin mirrors the right
     * limbs to draw the left ones.
     */
    public static Bitmap MakeThumbnailImage(Bitmap bmp, String skinModel, boolean bLayer1, boolean bLayer2) {
        BitmapFactory.Options infos = new BitmapFactory.Options();
        infos.inPreferredConfig = Bitmap.Config.ARGB_8888;
        infos.inSampleSize = 1;
        infos.inPurgeable = true;
        infos.inDither = true;

        Bitmap result = Bitmap.createBitmap(32 + (bLayer1 ? 1 : 0), 32 + (bLayer1 ? 1 : 0), Bitmap.Config.ARGB_8888);

        // Support for 128 texture
        if (bmp.getWidth() == 128 && bmp.getHeight() == 128) {
            // Scaling an empty bitmap only produces a larger empty one: 33 x 33 becomes 66 x 66.
            result = Bitmap.createScaledBitmap(result, result.getWidth() * 2, result.getHeight() * 2, false);
        }

        if (bmp == null) {
            return null;
        }

        Logger.W(Logger.getTag(), "128 Support " + bmp.getWidth() + ", " + bmp.getHeight() + " :: " + result.getWidth() + ", " + result.getHeight());

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        int mAlexSkin = 0;
        if (skinModel.equalsIgnoreCase("ALEX")) {
            mAlexSkin = 1;
        }

        // Factor applied to every source rectangle and destination offset: 2 for 128 x 128 and 1
        // otherwise. Example: the 128 x 128 head front is read at (16, 16) with size 16 x 16 and
        // drawn at x 2 * drawBitmapOffset.
        int mMultipleWidth = 1;
        if (bmp.getWidth() == 128 && bmp.getHeight() == 128) {
            mMultipleWidth = 2;
        }

        // back view, drawn on the right side
        if (bLayer1) {
            Bitmap headBack, bodyBack, armRightBack, armLeftBack, legRightBack, legLeftBack;

            // The test is on height 32, so 64-high and 128-high skins both take the scaled branch.
            if (bmp.getHeight() == 32) {
                // 64 x 32 skin: left limbs mirror the right ones
                headBack = Bitmap.createBitmap(bmp, 24, 8, 8, 8);
                bodyBack = Bitmap.createBitmap(bmp, 32, 20, 8, 12);
                armRightBack = Bitmap.createBitmap(bmp, 52, 20, 4 - mAlexSkin, 12);
                armLeftBack = flip(armRightBack, Direction.HORIZONTAL);
                legRightBack = Bitmap.createBitmap(bmp, 12, 20, 4, 12);
                legLeftBack = flip(legRightBack, Direction.HORIZONTAL);
                Bitmap.createBitmap(bmp, 56, 8, 8, 8);
            } else {
                headBack = Bitmap.createBitmap(bmp, mMultipleWidth * 24, mMultipleWidth * 8, mMultipleWidth * 8, mMultipleWidth * 8);
                bodyBack = Bitmap.createBitmap(bmp, mMultipleWidth * 32, mMultipleWidth * 20, mMultipleWidth * 8, mMultipleWidth * 12);
                armRightBack = Bitmap.createBitmap(bmp, (52 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 20, (4 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 12);
                armLeftBack = Bitmap.createBitmap(bmp, (44 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 52, (4 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 12);
                legRightBack = Bitmap.createBitmap(bmp, mMultipleWidth * 12, mMultipleWidth * 20, mMultipleWidth * 4, mMultipleWidth * 12);
                legLeftBack = Bitmap.createBitmap(bmp, mMultipleWidth * 28, mMultipleWidth * 52, mMultipleWidth * 4, mMultipleWidth * 12);
                Logger.W(Logger.getTag(), "128 Support F&B " + headBack.getWidth() + ", " + headBack.getHeight());
            }

            canvas.drawBitmap(headBack, mMultipleWidth * (16 + 5), 0, paint);
            canvas.drawBitmap(bodyBack, mMultipleWidth * (16 + 5), mMultipleWidth * 8, paint);
            canvas.drawBitmap(armLeftBack, (mAlexSkin + 17) * mMultipleWidth, mMultipleWidth * 8, paint);
            canvas.drawBitmap(armRightBack, mMultipleWidth * 29, mMultipleWidth * 8, paint);
            canvas.drawBitmap(legLeftBack, mMultipleWidth * (16 + 5), mMultipleWidth * 20, paint);
            canvas.drawBitmap(legRightBack, mMultipleWidth * 25, mMultipleWidth * 20, paint);
        }

        Bitmap headFront, bodyFront, armRightFront, armLeftFront, legRightFront, legLeftFront;

        // second outer layer
        Bitmap head2ndLayer = null;
        Bitmap body2ndLayer = null;
        Bitmap arm2ndLayer = null;
        Bitmap arm2ndLayer_L = null;
        Bitmap leg2ndLayer = null;
        Bitmap leg2ndLayer_L = null;

        if (bmp.getHeight() == 32) {
            headFront = Bitmap.createBitmap(bmp, 8, 8, 8, 8);
            bodyFront = Bitmap.createBitmap(bmp, 20, 20, 8, 12);
            armRightFront = Bitmap.createBitmap(bmp, 44, 20, 4 - mAlexSkin, 12);
            armLeftFront = flip(armRightFront, Direction.HORIZONTAL);
            legRightFront = Bitmap.createBitmap(bmp, 4, 20, 4, 12);
            legLeftFront = flip(legRightFront, Direction.HORIZONTAL);
            // In a 64 x 32 skin the head overlay is loaded regardless of bLayer2 but drawn only
            // when bLayer2 is set.
            head2ndLayer = Bitmap.createBitmap(bmp, 40, 8, 8, 8);
        } else {
            headFront = Bitmap.createBitmap(bmp, mMultipleWidth * 8, mMultipleWidth * 8, mMultipleWidth * 8, mMultipleWidth * 8);
            bodyFront = Bitmap.createBitmap(bmp, mMultipleWidth * 20, mMultipleWidth * 20, mMultipleWidth * 8, mMultipleWidth * 12);
            armRightFront = Bitmap.createBitmap(bmp, mMultipleWidth * 44, mMultipleWidth * 20, (4 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 12);
            armLeftFront = Bitmap.createBitmap(bmp, mMultipleWidth * 36, mMultipleWidth * 52, (4 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 12);
            legRightFront = Bitmap.createBitmap(bmp, mMultipleWidth * 4, mMultipleWidth * 20, mMultipleWidth * 4, mMultipleWidth * 12);
            legLeftFront = Bitmap.createBitmap(bmp, mMultipleWidth * 20, mMultipleWidth * 52, mMultipleWidth * 4, mMultipleWidth * 12);

            if (bLayer2) {
                head2ndLayer = Bitmap.createBitmap(bmp, mMultipleWidth * 40, mMultipleWidth * 8, mMultipleWidth * 8, mMultipleWidth * 8);
                body2ndLayer = Bitmap.createBitmap(bmp, mMultipleWidth * 20, mMultipleWidth * 36, mMultipleWidth * 8, mMultipleWidth * 12);
                arm2ndLayer = Bitmap.createBitmap(bmp, mMultipleWidth * 44, mMultipleWidth * 36, (4 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 12);
                arm2ndLayer_L = Bitmap.createBitmap(bmp, mMultipleWidth * 52, mMultipleWidth * 52, (4 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 12);
                leg2ndLayer = Bitmap.createBitmap(bmp, mMultipleWidth * 4, mMultipleWidth * 36, mMultipleWidth * 4, mMultipleWidth * 12);
                leg2ndLayer_L = Bitmap.createBitmap(bmp, mMultipleWidth * 4, mMultipleWidth * 52, mMultipleWidth * 4, mMultipleWidth * 12);
            }
        }

        int body_offset = bLayer1 ? 0 : 8;

        int drawBitmapOffset = body_offset + 4;
        int armRightOffset = mAlexSkin + body_offset;
        int armLeftOffset = body_offset + 12;
        int legLeftOffset = body_offset + 8;

        // Base faces are drawn before any overlay, and overlays use SRC_OVER, so transparent
        // overlay pixels show the base face beneath them.
        canvas.drawBitmap(headFront, mMultipleWidth * drawBitmapOffset, 0, paint);
        canvas.drawBitmap(bodyFront, mMultipleWidth * drawBitmapOffset, mMultipleWidth * 8, paint);

        canvas.drawBitmap(armRightFront, mMultipleWidth * armRightOffset, mMultipleWidth * 8, paint);
        canvas.drawBitmap(armLeftFront, mMultipleWidth * armLeftOffset, mMultipleWidth * 8, paint);

        canvas.drawBitmap(legRightFront, mMultipleWidth * drawBitmapOffset, mMultipleWidth * 20, paint);
        canvas.drawBitmap(legLeftFront, mMultipleWidth * legLeftOffset, mMultipleWidth * 20, paint);

        if (bLayer2) {
            if (head2ndLayer != null) {
                canvas.drawBitmap(head2ndLayer, mMultipleWidth * drawBitmapOffset, 0, paint);
            }
            if (body2ndLayer != null) {
                canvas.drawBitmap(body2ndLayer, mMultipleWidth * drawBitmapOffset, mMultipleWidth * 8, paint);
            }
            if (arm2ndLayer != null) {
                canvas.drawBitmap(arm2ndLayer, mMultipleWidth * armRightOffset, mMultipleWidth * 8, paint);
            }
            if (arm2ndLayer_L != null) {
                canvas.drawBitmap(arm2ndLayer_L, mMultipleWidth * armLeftOffset, mMultipleWidth * 8, paint);
            }
            if (leg2ndLayer != null) {
                canvas.drawBitmap(leg2ndLayer, mMultipleWidth * drawBitmapOffset, mMultipleWidth * 20, paint);
            }
            if (leg2ndLayer_L != null) {
                canvas.drawBitmap(leg2ndLayer_L, mMultipleWidth * legLeftOffset, mMultipleWidth * 20, paint);
            }

            // second layer of the back view
            if (bLayer1) {
                // Back overlays: a 64 x 32 skin has only the head one. In the other layouts the
                // front overlay variables are reloaded with back rectangles, which is why the
                // front overlays have to be drawn first.
                Bitmap head2ndBack;
                if (bmp.getHeight() == 32) {
                    head2ndBack = Bitmap.createBitmap(bmp, 56, 8, 8, 8);
                } else {
                    head2ndBack = Bitmap.createBitmap(bmp, mMultipleWidth * 56, mMultipleWidth * 8, mMultipleWidth * 8, mMultipleWidth * 8);
                    body2ndLayer = Bitmap.createBitmap(bmp, mMultipleWidth * 32, mMultipleWidth * 36, mMultipleWidth * 8, mMultipleWidth * 12);
                    arm2ndLayer = Bitmap.createBitmap(bmp, (52 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 36, (4 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 12);
                    arm2ndLayer_L = Bitmap.createBitmap(bmp, (60 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 52, (4 - mAlexSkin) * mMultipleWidth, mMultipleWidth * 12);
                    leg2ndLayer = Bitmap.createBitmap(bmp, mMultipleWidth * 12, mMultipleWidth * 36, mMultipleWidth * 4, mMultipleWidth * 12);
                    leg2ndLayer_L = Bitmap.createBitmap(bmp, mMultipleWidth * 12, mMultipleWidth * 52, mMultipleWidth * 4, mMultipleWidth * 12);
                }

                if (head2ndBack != null) {
                    canvas.drawBitmap(head2ndBack, mMultipleWidth * (16 + 5), 0, paint);
                }
                if (body2ndLayer != null) {
                    canvas.drawBitmap(body2ndLayer, mMultipleWidth * (16 + 5), mMultipleWidth * 8, paint);
                }
                if (arm2ndLayer_L != null) {
                    canvas.drawBitmap(arm2ndLayer_L, (mAlexSkin + 17) * mMultipleWidth, mMultipleWidth * 8, paint);
                }
                if (arm2ndLayer != null) {
                    canvas.drawBitmap(arm2ndLayer, mMultipleWidth * 29, mMultipleWidth * 8, paint);
                }
                if (leg2ndLayer_L != null) {
                    canvas.drawBitmap(leg2ndLayer_L, mMultipleWidth * (16 + 5), mMultipleWidth * 20, paint);
                }
                if (leg2ndLayer != null) {
                    canvas.drawBitmap(leg2ndLayer, mMultipleWidth * 25, mMultipleWidth * 20, paint);
                }
            }
        }

        return result;
    }

    /**
     * Returns the image with a band of borderColor along the edge of its non-transparent shape,
     * drawn over the outer pixels rather than enlarging the image. A copy shrunk by borderSize on
     * each side is tinted solid through the SRC_ATOP colour filter and drawn inset; the full-size
     * copy is then drawn with SRC_OUT, which keeps it only where the inset shape is empty, leaving
     * the edge band. Example: an opaque 100 x 100 square with borderSize 5 gets a 5-pixel frame.
     * bmp itself is not changed.
     */
    public static Bitmap addBorder(Bitmap bmp, int borderSize, int borderColor) {
        Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(result);

        Bitmap alpha_bitmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth() - borderSize * 2, bmp.getHeight() - borderSize * 2, false);
        Bitmap alpha_bitmap_a = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), false);

        Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColorFilter(new PorterDuffColorFilter(borderColor, PorterDuff.Mode.SRC_ATOP));

        canvas.drawBitmap(alpha_bitmap, borderSize, borderSize, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        canvas.drawBitmap(alpha_bitmap_a, 0, 0, paint);

        alpha_bitmap.recycle();
        alpha_bitmap_a.recycle();

        alpha_bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        canvas = new Canvas(alpha_bitmap);
        canvas.drawBitmap(bmp, 0, 0, null);
        canvas.drawBitmap(result, 0, 0, null);

        result.recycle();

        return alpha_bitmap;
    }

    /**
     * Make shadow and glow effects
     *
     * @param bitmap       with original image
     * @param dstHeight    height of target image
     * @param dstWidth     width of target image
     * @param color        shadow color
     * @param size         shadow blur radius
     * @param dx           shadow offset x
     * @param dy           shadow offset y
     * @return image with the shadow drawn behind it
     */
    public static Bitmap addShadow(final Bitmap bitmap, int dstHeight,
                                   int dstWidth, int color, int size, float dx, float dy) {

        /**
         * First, generate an mask from alpha channel
         */

        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight,
                Bitmap.Config.ALPHA_8);

        // Fits the source into dstWidth x dstHeight, centred and keeping its aspect ratio.
        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = new RectF(0, 0, dstWidth, dstHeight);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        // The same fit moved by (dx, dy) gives the position of the shadow.
        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);

        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskCanvas.drawBitmap(bitmap, scaleToFit, paint);

        // SRC_OUT keeps the shifted shape only where the fitted shape is empty, so the mask is the
        // part of the shadow that sticks out. Example: an opaque square with dx = dy = 4 leaves a
        // 4-pixel strip along the right and bottom edges.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bitmap, dropShadow, paint);

        // The INNER blur softens the mask only inside its own outline, so the shadow does not
        // spread past the shifted shape.
        BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.INNER);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        /**
         * To create the shadow, we'll take the original bitmap content, blur
         * it, and then cut out the original too leave just the shadow.
         */

        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        // Drawing the ALPHA_8 mask with this paint colours it in the shadow colour; the fitted
        // original is then drawn on top of it.
        retCanvas.drawBitmap(mask, 0, 0, paint);
        retCanvas.drawBitmap(bitmap, scaleToFit, null);

        mask.recycle();

        return ret;
    }

    /**
     * Decodes the file as ARGB_8888 and hands it to the bitmap overload; null for a null path, a
     * missing file or a failed decode.
     */
    public static Bitmap MakeAvatarImage(String filePath) {
        if (filePath == null)
            return null;

        File mFile = new File(filePath);
        if (mFile.exists() == false)
            return null;

        BitmapFactory.Options infos = new BitmapFactory.Options();
        infos.inPreferredConfig = Bitmap.Config.ARGB_8888;
        infos.inSampleSize = 1;
        infos.inPurgeable = true;
        infos.inDither = true;

        Bitmap srcBmp = null;

        try {
            srcBmp = BitmapFactory.decodeFile(
                    filePath,
                    infos
            );
        } catch (Exception e) {
            Logger.W(Logger.getTag(), "MakeAvatarImage Exception..");
        }


        if (srcBmp == null) {
            return null;
        }

        return MakeAvatarImage(srcBmp);
    }

    /**
     * Returns the head's front face with its overlay drawn on top: 8 x 8, or 16 x 16 for a 128 x
     * 128 skin. The overlay at (40, 8) is drawn for every layout, including 64 x 32, where that
     * area exists too.
     */
    public static Bitmap MakeAvatarImage(Bitmap bmp) {
        BitmapFactory.Options infos = new BitmapFactory.Options();
        infos.inPreferredConfig = Bitmap.Config.ARGB_8888;
        infos.inSampleSize = 1;
        infos.inPurgeable = true;
        infos.inDither = true;

        Bitmap result = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        int mMultipleWidth = 1;

        // Support for 128 texture
        if (bmp.getWidth() == 128 && bmp.getHeight() == 128) {
            mMultipleWidth = 2;
        } else {
            mMultipleWidth = 1;
        }

        // Scaling an empty 8 x 8 bitmap only enlarges it; with factor 1 the size stays unchanged.
        result = Bitmap.createScaledBitmap(result, result.getWidth() * mMultipleWidth, result.getHeight() * mMultipleWidth, false);

        if (bmp == null) {
            return null;
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        Bitmap frontSide = null;
        Bitmap front2ndSide = null;

        if (bmp.getHeight() == 32) {
            // 64 x 32 skin
            frontSide = Bitmap.createBitmap(bmp, 8, 8, 8, 8);
            front2ndSide = Bitmap.createBitmap(bmp, 40, 8, 8, 8);
        } else {
            if (bmp.getWidth() == 128 && bmp.getHeight() == 128) {
                mMultipleWidth = 2;
            } else {
                mMultipleWidth = 1;
            }

            frontSide = Bitmap.createBitmap(bmp, mMultipleWidth * 8, mMultipleWidth * 8, mMultipleWidth * 8, mMultipleWidth * 8);
            front2ndSide = Bitmap.createBitmap(bmp, mMultipleWidth * 40, mMultipleWidth * 8, mMultipleWidth * 8, mMultipleWidth * 8);
        }

        canvas.drawBitmap(frontSide, 0, 0, paint);
        if (front2ndSide != null) {
            canvas.drawBitmap(front2ndSide, 0, 0, paint);
        }

        return result;
    }

    /**
     * Byte copy used by writeImageWithMetaString, which catches both exception types declared here
     * and returns false for either.
     */
    private static void copyFileUsingFileStreams(File source, File dest) throws IOException, NullPointerException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Copies source to dest and rethrows any failure after trying to close both streams; reading
     * stops once read returns 0 or -1. Java's precise rethrow lets the Throwable caught here be
     * rethrown while only IOException is declared, since the try body can throw nothing else
     * checked.
     */
    public static void copyFile(File source, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (Throwable e) {
            try {
                in.close();
                out.close();
            } catch (NullPointerException npe) {
                // a stream was never opened; the original failure is still thrown
                npe.printStackTrace();
            }
            throw e;
        }

        try {
            in.close();
            out.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the XMP fields of a PNG as a map, or null for an empty path, a missing file, a file
     * without the packet or a read error. The file is opened twice: existMetadata checks that the
     * packet is present, then this reader extracts it, and parsing happens in
     * getMetaFromMetaString after the reader has finished.
     */
    public static HashMap<String, Object> readImageMetadata(String filePath) {
        if (filePath != null && filePath.length() != 0) {
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.D(Logger.getTag(), "Metadata : Error not found file.." + filePath);
                return null;
            }

            if (!existMetadata(filePath)) {
                Logger.D(Logger.getTag(), "Metadata : Error not found metadata.." + filePath);
                return null;
            }

            String xmpString;
            PngReader reader = null;
            try {
                reader = new PngReader(file);
                // The text keyword used here is the same one writeImageWithMetaString stores the
                // packet under.
                xmpString = reader.getMetadata().getTxtForKey("XML:com.adobe.xmp");
                if (xmpString == null || xmpString.isEmpty()) {
                    Logger.D(Logger.getTag(), "Metadata : Error not found metadata.." + xmpString + ", " + reader.getChunksList().toStringFull());

                    // Fall back to the first iTXt chunk
                    if (reader.getChunksList().getById1("iTXt") == null) {
                        Logger.D(Logger.getTag(), "Metadata : Error not found metadata..retry " + xmpString);
                        reader.end();
                        return null;
                    }
                    xmpString = ((PngChunkITXT) reader.getChunksList().getById1("iTXt")).getVal();
                }
                // end finishes reading and releases the file; the error path below uses close
                // instead.
                reader.end();
                Logger.D(Logger.getTag(), "META : " + xmpString);
            } catch (PngjInputException e) {
                e.printStackTrace();
                if (reader != null) reader.close();
                return null;
            }

            return getMetaFromMetaString(xmpString);
        }
        return null;
    }

    /**
     * True only when the PNG has a non-empty text entry under the XMP keyword; a null path, a
     * missing file or a read error gives false.
     */
    public static boolean existMetadata(String filePath) {
        boolean exist = false;
        if (filePath == null) {
            return false;
        }

        PngReader reader = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }

            reader = new PngReader(file);
            String xmpString = reader.getMetadata().getTxtForKey("XML:com.adobe.xmp");
            reader.end();

            if (xmpString != null && !xmpString.isEmpty()) {
                exist = true;
            }
            return exist;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (PngjInputException e) {
            e.printStackTrace();
            if (reader != null) reader.close();
            return false;
        }
    }

    /**
     * Maps model names to the metadata wording: STEVE becomes "classic" and ALEX becomes
     * "slim-armed"; any other value, including other capitalisations, is returned unchanged.
     */
    public static String getMetaSkinModel(String skinModel) {
        if (skinModel.equals("STEVE")) {
            return "classic";
        }
        return skinModel.equals("ALEX") ? "slim-armed" : skinModel;
    }

    /**
     * Builds the XMP packet from the map. username becomes dc:creator and title becomes dc:title,
     * each omitted when missing or empty. Every other entry is joined into dc:description as
     * comma-separated key=value pairs in the map's iteration order, with values of keys ending in
     * "url" URL-encoded so their own commas and equals signs cannot break the split in
     * getMetaFromMetaString. Example: {username: A, skinid: 7} gives creator A and description
     * "skinid=7". A null map gives "".
     */
    public static String getMetaString(HashMap<String, Object> meta) {
        String empty = "";
        if (meta == null) {
            return "";
        }

        String userName;
        if (meta.containsKey("username")) {
            userName = (String) meta.get("username");
        } else {
            userName = "";
        }

        String title;
        if (meta.containsKey("title")) {
            title = (String) meta.get("title");
        } else {
            title = "";
        }

        // CreatorTool is the app's package name followed by a fixed version suffix.
        String creatorTool = Application.getAppContext().getPackageName() + "/6.4.3";

        // Every other entry goes into the description as key=value pairs
        String description = "";
        for (Map.Entry<String, Object> entry : meta.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("username") && !key.equals("title")) {
                Object value = entry.getValue();
                if (key.endsWith("url")) {
                    try {
                        value = URLEncoder.encode((String) value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                description = description + "," + key + "=" + value;
            }
        }

        // Each pair was prefixed with a comma, so the leading one is removed: ",a=1,b=2" becomes
        // "a=1,b=2".
        if (description.startsWith(",")) {
            description = description.replaceFirst(",", "");
        }

        return new StringBuilder()
                .append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"XMP Core 5.4.0\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><xmp:CreatorTool>")
                .append(creatorTool).append("</xmp:CreatorTool>")
                .append(userName != null && userName.length() > 0
                        ? "<dc:creator><rdf:Seq><rdf:li>" + userName + "</rdf:li></rdf:Seq></dc:creator>" : "")
                .append(title != null && title.length() > 0
                        ? "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + title + "</rdf:li></rdf:Alt></dc:title>" : empty)
                .append("<dc:description>").append("<rdf:Alt>").append("<rdf:li xml:lang=\"x-default\">").append(description)
                .append("</rdf:li>").append("</rdf:Alt>").append("</dc:description>").append("</rdf:Description>")
                .append("</rdf:RDF>").append("</x:xmpmeta>").toString();
    }

    /**
     * Rewrites the PNG in place with the XMP packet in an iTXt chunk. Returns false for null
     * arguments, a failed copy, a failed read or a failed write.
     */
    public static boolean writeImageWithMeta(String filePath, HashMap<String, Object> meta) {
        if (meta == null) {
            Log.e("Metadata", "Error null metadata");
            return false;
        }

        if (filePath == null) {
            return false;
        }

        return writeImageWithMetaString(filePath, getMetaString(meta));
    }

    /**
     * Rewrites the PNG in place with a prepared XMP packet in an iTXt chunk. Returns false for a
     * null packet, a failed copy, a failed read or a failed write. filePath must not be null here.
     */
    public static boolean writeImageWithMetaString(String filePath, String metaString) {
        if (metaString == null) {
            Log.e("Metadata", "Error null metadata");
            return false;
        }

        // The temporary name replaces the last ".png": "/x/skin.png" becomes "/x/skin_tmp.png".
        // filePath must contain the lower-case ".png" for this step.
        StringBuilder builder = new StringBuilder(filePath);
        builder.replace(filePath.lastIndexOf(".png"), filePath.lastIndexOf(".png") + 4, "_tmp.png");
        String tmpPath = builder.toString();

        try {
            // The original is copied aside so it can be read while its own path is rewritten; the
            // copy is deleted only after a successful write and is left behind after a failure.
            copyFileUsingFileStreams(new File(filePath), new File(tmpPath));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

        PngReader reader = null;
        PngWriter writer = null;
        try {
            File tmpFile = new File(tmpPath);
            File destFile = new File(filePath);
            reader = new PngReader(tmpFile);
            // The third argument lets the writer overwrite the existing file; the image info comes
            // from the source, so dimensions and colour type are kept.
            writer = new PngWriter(destFile, reader.imgInfo, true);
            PngChunkITXT itxt = new PngChunkITXT(writer.imgInfo);
            itxt.setKeyVal("XML:com.adobe.xmp", metaString);
            // copy chunks from the source, except header, data, end and an existing XMP packet
            for (PngChunk chunk : reader.getChunksList().getChunks()) {
                // The writer produces IHDR, IDAT and IEND itself, and any earlier XMP iTXt chunk
                // is dropped so the rewritten file carries a single packet under that keyword.
                if ("IHDR".equals(chunk.id) || "IDAT".equals(chunk.id) || "IEND".equals(chunk.id)
                        || (chunk instanceof PngChunkITXT && "XML:com.adobe.xmp".equals(((PngChunkITXT) chunk).getKey())))
                    continue;
                writer.queueChunk(chunk);
            }
            // Priority asks PNGJ to write the new chunk as early as it can, ahead of the image
            // data.
            itxt.setPriority(true);
            writer.queueChunk(itxt);
            // Rows are copied unchanged from the temporary file, so the pixel data of the
            // rewritten PNG matches the original.
            writer.writeRows(reader.readRows());
            reader.end();
            writer.end();
            tmpFile.delete();
            return true;
        } catch (PngjInputException e) {
            e.printStackTrace();
            return false;
        } catch (PngjOutputException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) writer.close();
            if (reader != null) reader.close();
        }
    }

    /**
     * Parses a packet in the form getMetaString writes back into a map: "username", "title",
     * "creatortool", and each key=value pair of the description as its own entry, with url values
     * decoded. Newlines and tabs are removed first so the patterns can run over a single line.
     * Returns null for a null or empty string and also when no pattern matches.
     */
    public static HashMap getMetaFromMetaString(String metaString) {
        if (metaString != null && metaString.length() != 0) {
            String meta = metaString.replaceAll("\n", "").replaceAll("\t", "");
            Logger.W(Logger.getTag(), "META : " + meta);

            // Each pattern must match the whole string. The first three allow any number of spaces,
            // including none, between adjacent nested tags.
            String[] patterns = {".*<dc:creator> *<rdf:Seq> *<rdf:li>(.*)</rdf:li> *</rdf:Seq> *</dc:creator>.*",
                    ".*<dc:title> *<rdf:Alt> *<rdf:li +xml:lang=\"x-default\">(.*)</rdf:li> *</rdf:Alt> *</dc:title>.*",
                    ".*<dc:description> *<rdf:Alt> *<rdf:li xml:lang=\"x-default\">(.*)</rdf:li> *</rdf:Alt> *</dc:description>.*",
                    ".*<xmp:CreatorTool>(.*)</xmp:CreatorTool>.*"};

            HashMap<String, Object> result = null;
            // Each of the 4 patterns is tried separately against the whole string; the index of a
            // matching pattern picks the key that its group 1 feeds.
            for (int i = 0; i < 4; i++) {
                String regex = patterns[i];
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Logger.W(Logger.getTag(), "META : matcher : " + regex);
                Matcher matcher = pattern.matcher(meta);
                Logger.W(Logger.getTag(), "META : match exist " + matcher.matches());
                if (matcher.matches()) {
                    Logger.W(Logger.getTag(), "META : matcher Match...: " + meta + " \n::: " + regex);
                    if (result == null) {
                        result = new HashMap<>();
                    }

                    String key;
                    switch (i) {
                        case 0:
                            key = "username";
                            break;
                        case 1:
                            key = "title";
                            break;
                        case 2:
                            key = "description";
                            break;
                        case 3:
                            key = "creatortool";
                            break;
                        default:
                            key = null;
                            break;
                    }

                    if (key != null) {
                        if (key.equals("description")) {
                            if (matcher.group(1).contains("=")) {
                                Logger.W(Logger.getTag(), "DESC : " + matcher.group(1));
                                // Pairs are split on "," and then "="; only the first two pieces
                                // are used, so "a=b=c" stores a as b, and a pair with a missing or
                                // empty value is skipped. Encoded url values contain no raw "," or
                                // "=", which keeps this split working for them.
                                for (String item : matcher.group(1).split(",")) {
                                    if (item.length() != 0) {
                                        String[] pair = item.split("=");
                                        if (pair.length < 2) {
                                            continue;
                                        }
                                        String name = pair[0];
                                        String value = pair[1];
                                        if (name != null && value != null) {
                                            if (name.endsWith("url")) {
                                                try {
                                                    value = URLDecoder.decode(value, "UTF-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (value != null && value.length() > 0) {
                                                result.put(name, value);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Older description: "skinid,arm3px"
                                String[] values = matcher.group(1).split(",");
                                // Older packets hold "skinid,arm3px" by position; fields after the
                                // second are ignored and a single value adds nothing.
                                if (values.length > 1) {
                                    String skinId = values[0];
                                    String arm3px = values[1];
                                    result.put("skinid", skinId);
                                    result.put("arm3px", arm3px);
                                }
                            }
                        } else if (matcher.group(1) != null && matcher.group().length() > 0) {
                            result.put(key, matcher.group(1));
                        }
                    }
                }
            }

            Logger.W(Logger.getTag(), "META : RESULT : " + result);
            return result;
        }
        return null;
    }

    /**
     * Without a name, "PelnedexSkin_" plus the current millis is used. Stores the image in the
     * Export folder, then copies it into the gallery. Returns the stored path, or null.
     */
    public static String SaveImageToGallery(Context context, ContentResolver resolver, Bitmap bmp, String fileName,
                                            String description) {
        if (fileName == null || fileName.equals("")) {
            fileName = "PelnedexSkin_" + System.currentTimeMillis();
        }

        if (!fileName.endsWith(".png")) {
            fileName = fileName.concat(".png");
        }

        // The Export suffix under the Pelnedex base gives files/Pelnedex/Pelnedex/<name>.png;
        // galleryAddPic then publishes that file.
        String filePath = StoreBitmapExternal(bmp, fileName, StoreType.Export);
        if (filePath != null) {
            galleryAddPic(context, filePath);
        }

        Logger.W(Logger.getTag(), "FileName : " + fileName + ", " + filePath);
        return filePath;
    }

    /**
     * Local paths come back unchanged with no existence check; http and https URLs, matched
     * case-insensitively, are downloaded and the downloaded path, possibly null, is returned.
     */
    public static String checkImageWithPath(String path) {
        if (path == null) {
            return null;
        }

        // Remote images are downloaded first
        String lowerPath = path.toLowerCase();
        if (!lowerPath.startsWith("http://") && !lowerPath.startsWith("https://")) {
            return path;
        }
        return NetworkManager.instance().SkinDownloadFromUrl(path, null, null);
    }

    /**
     * Returns the text after the last dot in lower case. Without a dot, lastIndexOf gives -1, the
     * index becomes 0 and the whole name comes back: "skin" gives "skin".
     */
    private static String getExtFromFile(File file) {
        int index = file.getName().lastIndexOf('.') + 1;
        return file.getName().substring(index).toLowerCase();
    }

    /**
     * Scans from the end for a dot and returns what follows it with its case kept. The loop stops
     * before index 0, so a name whose only dot is its first character, such as ".png", gives "".
     */
    private static String getExtension(String fileName) {
        char[] chars = fileName.toCharArray();
        for (int i = chars.length - 1; i > 0; i--) {
            if (chars[i] == '.') {
                i++;
                return fileName.substring(i, fileName.length());
            }
        }
        return "";
    }

    /**
     * Known extensions map through MimeTypeMap, for example "png" to image/png; an unknown
     * extension gives "".
     */
    private static String getMimeType(File file) {
        String extension = getExtension(file.getName());
        return MimeTypeMap.getSingleton().hasExtension(extension)
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : "";
    }

    /**
     * Publishes the image twice. First it writes a copy to the external "Pelnedex" folder and
     * announces it with a media-scan broadcast. Then it writes a MediaStore image record from the
     * decoded bitmap. A failure in the first step is only printed and does not stop the second.
     */
    public static void galleryAddPic(Context context, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        OutputStream out = null;
        // The file is decoded once and re-encoded for both destinations below, so neither
        // published copy is a byte copy of the original file.
        Bitmap bmp = BitmapFactory.decodeFile(filePath, null);
        if (bmp == null) {
            Logger.W(Logger.getTag(), "Add to gal failed bitmap null");
            return;
        }

        String fileName = file.getName();
        String extension = getExtFromFile(file);

        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // First destination: a Pelnedex folder at the root of external storage, announced with
            // a media-scan broadcast; any exception in this step is printed and the MediaStore
            // step still runs.
            String galleryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pelnedex";
            File galleryDir = new File(galleryPath);
            if (!galleryDir.exists()) {
                galleryDir.mkdirs();
            }
            File galleryFile = new File(galleryDir, fileName);
            galleryFile.createNewFile();
            StoreBitmapFullPath(bmp, galleryFile.getAbsolutePath());
            intent.setData(Uri.fromFile(galleryFile));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.W(Logger.getTag(), "[DEBUG ] fileName " + fileName + " : " + getExtFromFile(file) + " :: " + getMimeType(file));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        String mimeType = getMimeType(file);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        // Only jpg and jpeg switch to JPEG encoding with a fixed image/jpeg type; every other
        // extension is encoded as PNG under the MIME type of its extension.
        if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
            mimeType = "image/jpeg";
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // The RELATIVE_PATH column exists from Android 10 (API 29), so on older versions
        // MediaStore picks its default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        Logger.W(Logger.getTag(), "[DEBUG ] fileName value " + mimeType);

        ContentResolver resolver = Application.getAppContext().getContentResolver();
        Uri uri = null;
        try {
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try {
                // A SecurityException from insert leads to a permission request when an activity
                // is current, or an alert otherwise; uri then stays null and the check below ends
                // this step with an IOException.
                uri = resolver.insert(collection, values);
            } catch (SecurityException e) {
                e.printStackTrace();
                if (Application.getCurrentActivity() != null) {
                    app.util.FileUtils.ensureStoragePermission(Application.getCurrentActivity());
                } else if (Application.getAppContext() != null) {
                    Alert.showAlertDialog(Application.getAppContext(),
                            Application.getAppContext().getString(R.string.error_not_exist_permission_title),
                            Application.getAppContext().getString(R.string.error_create_new_from_photo_not_exist_permission));
                }
                uri = null;
            }

            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Failed to get output stream.");
            }

            // PNG is lossless, so the quality argument matters only for JPEG; a false return means
            // nothing usable was written and the record is removed in the catch.
            if (!bmp.compress(format, 100, out)) {
                throw new IOException("Failed to save bitmap.");
            }
        } catch (IOException e) {
            // Drop the half-written MediaStore record
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cuts the six faces of one part from a 64 x 64 skin, or a 128 x 128 skin with coordinates
     * doubled, into a map keyed TOP, RIGHT, FRONT, LEFT, BACK and BOTTOM. part must be a full key
     * prefix such as "SKIN_ARM_L", and secondLayer picks the _2ND rectangles. Returns null for a
     * null part.
     */
    public static HashMap<String, Bitmap> getFacesWithPart(Bitmap bmp, String skinModel, String part, boolean secondLayer) {
        HashMap<String, Bitmap> faces = new HashMap<>();
        HashMap<String, int[]> textureMap = GetTextureMap(skinModel);
        if (part == null) {
            return null;
        }

        for (String face : faceKey) {
            // Example: part "SKIN_ARM_R", face "FRONT" and secondLayer true give
            // "SKIN_ARM_R_FRONT_2ND", whose rectangle is {44, 36, armWidth, 12}.
            String key = part + "_" + face + (secondLayer ? "_2ND" : "");
            int[] rect = textureMap.get(key);

            int mMultipleWidth;
            if (bmp != null && bmp.getHeight() == 128 && bmp.getWidth() == 128) {
                Logger.W(Logger.getTag(), "Support Large Skin : 128 x 128 transform");
                mMultipleWidth = 2;
            } else {
                mMultipleWidth = 1;
            }

            Bitmap faceBitmap;
            try {
                // A 128 x 128 skin doubles every value: the head front {8, 8, 8, 8} is read at
                // (16, 16) with size 16 x 16.
                faceBitmap = Bitmap.createBitmap(bmp, rect[0] * mMultipleWidth, rect[1] * mMultipleWidth, rect[2] * mMultipleWidth, rect[3] * mMultipleWidth);
            } catch (IllegalArgumentException e) {
                // Out of the image bounds: use an empty face
                faceBitmap = Bitmap.createBitmap(rect[2] * mMultipleWidth, rect[3] * mMultipleWidth, Bitmap.Config.ARGB_8888);
            }

            // Bottom faces are flipped vertically; every other face keeps the texture's
            // orientation.
            if (key.contains("BOTTOM")) {
                faceBitmap = flip(faceBitmap, Direction.VERTICAL);
            }
            faces.put(face, faceBitmap);
        }
        return faces;
    }

    /**
     * Converts a 64 x 64 skin to the 64 x 32 layout: for each key of the 64 x 32 table, the
     * rectangle at that key's 64 x 64 position is drawn at its 64 x 32 position. Only keys in the
     * 64 x 32 table are copied, so body and limb second layers are dropped. A null input or one
     * not 64 high gives null.
     */
    public static Bitmap transformTo32Image(Bitmap bmp, String skinModel) {
        if (bmp != null && bmp.getHeight() == 64) {
            Bitmap result = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            HashMap<String, int[]> map32 = GetTextureMap32(skinModel);
            HashMap<String, int[]> map64 = GetTextureMap(skinModel);

            for (Map.Entry<String, int[]> entry : map32.entrySet()) {
                String key = entry.getKey();
                int[] dstRect = entry.getValue();
                int[] srcRect = map64.get(key);
                Bitmap patchBitmap = Bitmap.createBitmap(bmp, srcRect[0], srcRect[1], srcRect[2], srcRect[3]);
                // The 64 x 32 layout has no separate left limbs
                if (key.contains("_L_")) {
                    continue;
                }
                canvas.drawBitmap(patchBitmap, dstRect[0], dstRect[1], paint);
            }
            return result;
        }

        Log.e("Transform", "Not supported format transform to 32 bit.");
        return null;
    }

    /**
     * Converts a 64 x 32 skin to the 64 x 64 layout: each 64 x 32 rectangle is drawn at its key's
     * 64 x 64 position. Left limbs are read from the shared limb area and mirrored horizontally
     * into their own area, so SKIN_ARM_L_FRONT is read at (44, 20), flipped and drawn at (36, 52).
     * Second-layer areas other than the head stay transparent. The input is expected to be 64 x
     * 32; its height is not checked.
     */
    public static Bitmap transformTo64Image(Bitmap bmp, String skinModel) {
        Bitmap result = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        HashMap<String, int[]> map32 = GetTextureMap32(skinModel);
        HashMap<String, int[]> map64 = GetTextureMap(skinModel);

        for (Map.Entry<String, int[]> entry : map32.entrySet()) {
            String key = entry.getKey();
            int[] srcRect = entry.getValue();
            Bitmap patchBitmap = Bitmap.createBitmap(bmp, srcRect[0], srcRect[1], srcRect[2], srcRect[3]);
            // Left limbs are mirrored from the right ones
            if (key.contains("_L_")) {
                patchBitmap = flip(patchBitmap, Direction.HORIZONTAL);
            }
            int[] dstRect = map64.get(key);
            Log.d("TRANSFORM", "64 Texture Key " + key + " Points " + dstRect[0] + ", " + dstRect[1] + ", " + dstRect[2] + ", " + dstRect[3]);
            canvas.drawBitmap(patchBitmap, dstRect[0], dstRect[1], paint);
        }
        return result;
    }

    /**
     * Same conversion as transformTo32Image, then the result is stored in the files directory as
     * "GeneratedToOld-<millis>.png" after earlier files with that prefix are deleted, and its path
     * is returned.
     */
    public static String transformTo32(Bitmap bmp, String skinModel) {
        if (bmp != null && bmp.getHeight() == 64) {
            Bitmap result = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            HashMap<String, int[]> map32 = GetTextureMap32(skinModel);
            HashMap<String, int[]> map64 = GetTextureMap(skinModel);

            for (Map.Entry<String, int[]> entry : map32.entrySet()) {
                String key = entry.getKey();
                int[] dstRect = entry.getValue();
                int[] srcRect = map64.get(key);
                Bitmap patchBitmap = Bitmap.createBitmap(bmp, srcRect[0], srcRect[1], srcRect[2], srcRect[3]);
                // The 64 x 32 layout has no separate left limbs
                if (key.contains("_L_")) {
                    continue;
                }
                canvas.drawBitmap(patchBitmap, dstRect[0], dstRect[1], paint);
            }

            // Deleting before storing leaves only the newly written file with this prefix in the
            // directory.
            RemoveFile(StoreType.Normal, "GeneratedToOld-");
            return StoreBitmap(result, "GeneratedToOld-" + System.currentTimeMillis(), StoreType.Normal);
        }

        Log.e("Transform", "Not supported format transform to 32 bit.");
        return null;
    }

    /**
     * Same conversion as transformTo64Image, stored as files/Temp/GeneratedToNew-<millis>.png
     * after older files with that prefix are cleared; checkSkinImage returns this path.
     */
    public static String transformTo64(Bitmap bmp, String skinModel) {
        Bitmap result = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        HashMap<String, int[]> map32 = GetTextureMap32(skinModel);
        HashMap<String, int[]> map64 = GetTextureMap(skinModel);

        for (Map.Entry<String, int[]> entry : map32.entrySet()) {
            String key = entry.getKey();
            int[] srcRect = entry.getValue();
            Bitmap patchBitmap = Bitmap.createBitmap(bmp, srcRect[0], srcRect[1], srcRect[2], srcRect[3]);
            // Left limbs are mirrored from the right ones
            if (key.contains("_L_")) {
                patchBitmap = flip(patchBitmap, Direction.HORIZONTAL);
            }
            int[] dstRect = map64.get(key);
            Log.d("TRANSFORM", "64 Texture Key " + key + " Points " + dstRect[0] + ", " + dstRect[1] + ", " + dstRect[2] + ", " + dstRect[3]);
            canvas.drawBitmap(patchBitmap, dstRect[0], dstRect[1], paint);
        }

        RemoveFile(StoreType.Temp, "GeneratedToNew-");
        return StoreBitmap(result, "GeneratedToNew-" + System.currentTimeMillis(), StoreType.Temp);
    }

    /**
     * Uses the system display density and truncates: 10 dp at density 2.75 gives (int) 27.5 = 27.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Truncating inverse: 27 px at density 2.75 gives (int) 9.8 = 9, so a round trip through
     * dpToPx can lose a unit.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Table for the 64 x 64 layout: keys are "SKIN_<PART>_<FACE>" with "_2ND" added for the outer
     * layer, and values are {x, y, width, height} in pixels. A fresh map is built on each call, so
     * callers may change it freely. Only the exact string "ALEX" selects slim arms.
     */
    public static HashMap<String, int[]> GetTextureMap(String skinModel) {
        // Slim (ALEX) arms are one pixel narrower
        int mAlexSkin = "ALEX".equals(skinModel) ? -1 : 0;
        int armWidth = 4 + mAlexSkin;

        // 64x64
        HashMap<String, int[]> map = new HashMap<String, int[]>();


        map.put("SKIN_HEAD_FRONT", new int[]{8, 8, 8, 8});
        map.put("SKIN_HEAD_LEFT", new int[]{16, 8, 8, 8});
        map.put("SKIN_HEAD_BACK", new int[]{24, 8, 8, 8});
        map.put("SKIN_HEAD_RIGHT", new int[]{0, 8, 8, 8});
        map.put("SKIN_HEAD_BOTTOM", new int[]{16, 0, 8, 8});
        map.put("SKIN_HEAD_TOP", new int[]{8, 0, 8, 8});

        map.put("SKIN_BODY_FRONT", new int[]{20, 20, 8, 12});
        map.put("SKIN_BODY_LEFT", new int[]{28, 20, 4, 12});
        map.put("SKIN_BODY_BACK", new int[]{32, 20, 8, 12});
        map.put("SKIN_BODY_RIGHT", new int[]{16, 20, 4, 12});
        map.put("SKIN_BODY_BOTTOM", new int[]{28, 16, 8, 4});
        map.put("SKIN_BODY_TOP", new int[]{20, 16, 8, 4});

        map.put("SKIN_ARM_L_FRONT", new int[]{36, 52, armWidth, 12});
        map.put("SKIN_ARM_L_LEFT", new int[]{40 + mAlexSkin, 52, 4, 12});
        map.put("SKIN_ARM_L_BACK", new int[]{44 + mAlexSkin, 52, armWidth, 12});
        map.put("SKIN_ARM_L_RIGHT", new int[]{32, 52, 4, 12});
        map.put("SKIN_ARM_L_BOTTOM", new int[]{40 + mAlexSkin, 48, armWidth, 4});
        map.put("SKIN_ARM_L_TOP", new int[]{36, 48, armWidth, 4});

        map.put("SKIN_ARM_R_FRONT", new int[]{44, 20, armWidth, 12});
        map.put("SKIN_ARM_R_LEFT", new int[]{48 + mAlexSkin, 20, 4, 12});
        map.put("SKIN_ARM_R_BACK", new int[]{52 + mAlexSkin, 20, armWidth, 12});
        map.put("SKIN_ARM_R_RIGHT", new int[]{40, 20, 4, 12});
        map.put("SKIN_ARM_R_BOTTOM", new int[]{48 + mAlexSkin, 16, armWidth, 4});
        map.put("SKIN_ARM_R_TOP", new int[]{44, 16, armWidth, 4});

        map.put("SKIN_LEG_L_FRONT", new int[]{20, 52, 4, 12});
        map.put("SKIN_LEG_L_LEFT", new int[]{24, 52, 4, 12});
        map.put("SKIN_LEG_L_BACK", new int[]{28, 52, 4, 12});
        map.put("SKIN_LEG_L_RIGHT", new int[]{16, 52, 4, 12});
        map.put("SKIN_LEG_L_BOTTOM", new int[]{24, 48, 4, 4});
        map.put("SKIN_LEG_L_TOP", new int[]{20, 48, 4, 4});

        map.put("SKIN_LEG_R_FRONT", new int[]{4, 20, 4, 12});
        map.put("SKIN_LEG_R_LEFT", new int[]{8, 20, 4, 12});
        map.put("SKIN_LEG_R_BACK", new int[]{12, 20, 4, 12});
        map.put("SKIN_LEG_R_RIGHT", new int[]{0, 20, 4, 12});
        map.put("SKIN_LEG_R_BOTTOM", new int[]{8, 16, 4, 4});
        map.put("SKIN_LEG_R_TOP", new int[]{4, 16, 4, 4});

        // Second skin layers
        map.put("SKIN_HEAD_FRONT_2ND", new int[]{40, 8, 8, 8});
        map.put("SKIN_HEAD_LEFT_2ND", new int[]{48, 8, 8, 8});
        map.put("SKIN_HEAD_BACK_2ND", new int[]{56, 8, 8, 8});
        map.put("SKIN_HEAD_RIGHT_2ND", new int[]{32, 8, 8, 8});
        map.put("SKIN_HEAD_BOTTOM_2ND", new int[]{48, 0, 8, 8});
        map.put("SKIN_HEAD_TOP_2ND", new int[]{40, 0, 8, 8});

        map.put("SKIN_BODY_FRONT_2ND", new int[]{20, 36, 8, 12});
        map.put("SKIN_BODY_LEFT_2ND", new int[]{28, 36, 4, 12});
        map.put("SKIN_BODY_BACK_2ND", new int[]{32, 36, 8, 12});
        map.put("SKIN_BODY_RIGHT_2ND", new int[]{16, 36, 4, 12});
        map.put("SKIN_BODY_BOTTOM_2ND", new int[]{28, 32, 8, 4});
        map.put("SKIN_BODY_TOP_2ND", new int[]{20, 32, 8, 4});

        map.put("SKIN_ARM_L_FRONT_2ND", new int[]{52, 52, armWidth, 12});
        map.put("SKIN_ARM_L_LEFT_2ND", new int[]{56 + mAlexSkin, 52, 4, 12});
        map.put("SKIN_ARM_L_BACK_2ND", new int[]{60 + mAlexSkin, 52, armWidth, 12});
        map.put("SKIN_ARM_L_RIGHT_2ND", new int[]{48, 52, 4, 12});
        map.put("SKIN_ARM_L_BOTTOM_2ND", new int[]{56 + mAlexSkin, 48, armWidth, 4});
        map.put("SKIN_ARM_L_TOP_2ND", new int[]{52, 48, armWidth, 4});

        map.put("SKIN_ARM_R_FRONT_2ND", new int[]{44, 36, armWidth, 12});
        map.put("SKIN_ARM_R_LEFT_2ND", new int[]{48 + mAlexSkin, 36, 4, 12});
        map.put("SKIN_ARM_R_BACK_2ND", new int[]{52 + mAlexSkin, 36, armWidth, 12});
        map.put("SKIN_ARM_R_RIGHT_2ND", new int[]{40, 36, 4, 12});
        map.put("SKIN_ARM_R_BOTTOM_2ND", new int[]{48 + mAlexSkin, 32, armWidth, 4});
        map.put("SKIN_ARM_R_TOP_2ND", new int[]{44, 32, armWidth, 4});

        map.put("SKIN_LEG_L_FRONT_2ND", new int[]{4, 52, 4, 12});
        map.put("SKIN_LEG_L_LEFT_2ND", new int[]{8, 52, 4, 12});
        map.put("SKIN_LEG_L_BACK_2ND", new int[]{12, 52, 4, 12});
        map.put("SKIN_LEG_L_RIGHT_2ND", new int[]{0, 52, 4, 12});
        map.put("SKIN_LEG_L_BOTTOM_2ND", new int[]{8, 48, 4, 4});
        map.put("SKIN_LEG_L_TOP_2ND", new int[]{4, 48, 4, 4});

        map.put("SKIN_LEG_R_FRONT_2ND", new int[]{4, 36, 4, 12});
        map.put("SKIN_LEG_R_LEFT_2ND", new int[]{8, 36, 4, 12});
        map.put("SKIN_LEG_R_BACK_2ND", new int[]{12, 36, 4, 12});
        map.put("SKIN_LEG_R_RIGHT_2ND", new int[]{0, 36, 4, 12});
        map.put("SKIN_LEG_R_BOTTOM_2ND", new int[]{8, 32, 4, 4});
        map.put("SKIN_LEG_R_TOP_2ND", new int[]{4, 32, 4, 4});

        return map;
    }

    /**
     * Table for the 64 x 32 layout with the same keys. There is one arm area and one leg area: the
     * L and R keys both point into it, with LEFT and RIGHT swapped for the L keys, and only the
     * head has second-layer entries. For ALEX the arm back and bottom x values become 52 - (-1) =
     * 53 and 48 - (-1) = 49.
     */
    public static HashMap<String, int[]> GetTextureMap32(String skinModel) {
        int mAlexSkin = "ALEX".equals(skinModel) ? -1 : 0;
        int armWidth = 4 + mAlexSkin;

        HashMap<String, int[]> map = new HashMap<String, int[]>();

        map.put("SKIN_HEAD_FRONT", new int[]{8, 8, 8, 8});
        map.put("SKIN_HEAD_LEFT", new int[]{16, 8, 8, 8});
        map.put("SKIN_HEAD_BACK", new int[]{24, 8, 8, 8});
        map.put("SKIN_HEAD_RIGHT", new int[]{0, 8, 8, 8});
        map.put("SKIN_HEAD_BOTTOM", new int[]{16, 0, 8, 8});
        map.put("SKIN_HEAD_TOP", new int[]{8, 0, 8, 8});

        map.put("SKIN_BODY_FRONT", new int[]{20, 20, 8, 12});
        map.put("SKIN_BODY_LEFT", new int[]{28, 20, 4, 12});
        map.put("SKIN_BODY_BACK", new int[]{32, 20, 8, 12});
        map.put("SKIN_BODY_RIGHT", new int[]{16, 20, 4, 12});
        map.put("SKIN_BODY_BOTTOM", new int[]{28, 16, 8, 4});
        map.put("SKIN_BODY_TOP", new int[]{20, 16, 8, 4});

        map.put("SKIN_ARM_L_FRONT", new int[]{44, 20, armWidth, 12});
        map.put("SKIN_ARM_L_LEFT", new int[]{40, 20, 4, 12});
        map.put("SKIN_ARM_L_BACK", new int[]{52 - mAlexSkin, 20, armWidth, 12});
        map.put("SKIN_ARM_L_RIGHT", new int[]{48, 20, 4, 12});
        map.put("SKIN_ARM_L_BOTTOM", new int[]{48 - mAlexSkin, 16, armWidth, 4});
        map.put("SKIN_ARM_L_TOP", new int[]{44, 16, armWidth, 4});

        map.put("SKIN_ARM_R_FRONT", new int[]{44, 20, armWidth, 12});
        map.put("SKIN_ARM_R_RIGHT", new int[]{40, 20, 4, 12});
        map.put("SKIN_ARM_R_BACK", new int[]{52 - mAlexSkin, 20, armWidth, 12});
        map.put("SKIN_ARM_R_LEFT", new int[]{48, 20, 4, 12});
        map.put("SKIN_ARM_R_BOTTOM", new int[]{48 - mAlexSkin, 16, armWidth, 4});
        map.put("SKIN_ARM_R_TOP", new int[]{44, 16, armWidth, 4});

        map.put("SKIN_LEG_L_FRONT", new int[]{4, 20, 4, 12});
        map.put("SKIN_LEG_L_RIGHT", new int[]{8, 20, 4, 12});
        map.put("SKIN_LEG_L_BACK", new int[]{12, 20, 4, 12});
        map.put("SKIN_LEG_L_LEFT", new int[]{0, 20, 4, 12});
        map.put("SKIN_LEG_L_BOTTOM", new int[]{8, 16, 4, 4});
        map.put("SKIN_LEG_L_TOP", new int[]{4, 16, 4, 4});

        map.put("SKIN_LEG_R_FRONT", new int[]{4, 20, 4, 12});
        map.put("SKIN_LEG_R_LEFT", new int[]{8, 20, 4, 12});
        map.put("SKIN_LEG_R_BACK", new int[]{12, 20, 4, 12});
        map.put("SKIN_LEG_R_RIGHT", new int[]{0, 20, 4, 12});
        map.put("SKIN_LEG_R_BOTTOM", new int[]{8, 16, 4, 4});
        map.put("SKIN_LEG_R_TOP", new int[]{4, 16, 4, 4});

        // Second skin layers
        map.put("SKIN_HEAD_FRONT_2ND", new int[]{40, 8, 8, 8});
        map.put("SKIN_HEAD_LEFT_2ND", new int[]{48, 8, 8, 8});
        map.put("SKIN_HEAD_BACK_2ND", new int[]{56, 8, 8, 8});
        map.put("SKIN_HEAD_RIGHT_2ND", new int[]{32, 8, 8, 8});
        map.put("SKIN_HEAD_BOTTOM_2ND", new int[]{48, 0, 8, 8});
        map.put("SKIN_HEAD_TOP_2ND", new int[]{40, 0, 8, 8});

        return map;
    }
}
