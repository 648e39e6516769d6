/*
 * Static helpers for skin textures, grouped around three jobs. The first cuts textures into
 * rectangles from two layout tables, getPartRects for 64-pixel-high textures and
 * getLegacyPartRects for 32-pixel-high ones, converts between those layouts, and composes avatar,
 * thumbnail and preview images from the rectangles. The second reads and writes an XMP packet in a
 * PNG iTXt chunk through the PNGJ library; buildXmpPacket and parseXmpMetadata are the matching
 * writer and reader of that packet. The third writes PNGs under the app's files or cache
 * directory, with a subfolder picked by StorageFolder through getFolderSuffix, and publishes
 * images through the MediaStore. Remote images come through the Fresco pipeline and are reported
 * through BitmapCallback; the only static data is the FACE_NAMES table, and several methods read
 * Application.getAppContext().
 */
package app.util;

import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.PngjInputException;
import ar.com.hjg.pngj.PngjOutputException;
import ar.com.hjg.pngj.chunks.PngChunkITXT;
import ar.com.hjg.pngj.chunks.PngChunk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.graphics.drawable.DrawableCompat;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.StringResources;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Image utility class
 */
public class BitmapUtils {

    private static BitmapUtils instance = new BitmapUtils();
    /**
     * Face suffixes appended to the size and part prefix in cropPart's key; cropAllParts walks
     * them in this order to build one bitmap per face.
     */
    private static String[] FACE_NAMES = {"TOP", "RIGHT", "FRONT", "LEFT", "BACK", "BOTTOM"};

    /**
     * Private constructor; every helper is static and is called on the class.
     */
    private BitmapUtils() {
    }

    /**
     * Axis selector for flipBitmap: VERTICAL mirrors top to bottom, HORIZONTAL mirrors left to
     * right.
     */
    public enum FlipDirection {VERTICAL, HORIZONTAL}

    /**
     * Receives fetchBitmap's result. success is false with a null bitmap when a local file is
     * missing. It is false with a possibly non-null bitmap when the pipeline fetch failed and the
     * download fallback produced a file.
     */
    public interface BitmapCallback {
        void onResult(boolean success, Bitmap result);
    }

    /**
     * Subfolder selector that getFolderSuffix turns into a path suffix; Normal maps to the base
     * directory itself.
     */
    public enum StorageFolder {Normal, Temp, Wardrobe, Export, Default, Download}

    /**
     * Byte-for-byte copy through a 1 KB buffer; writeXmpString uses it to create its temporary
     * source file. An existing destination is truncated by FileOutputStream and overwritten.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];

            int read;
            // read returns -1 at end of stream, which ends the loop; each pass writes exactly the
            // bytes just read.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Looks up the rectangle {x, y, width, height} under the key size_part, or size_part_2ND for
     * the overlay layer, and cuts it from the skin. On a 128x128 skin all four values are doubled.
     * Example: size SKIN_HEAD and part FRONT give key SKIN_HEAD_FRONT and rect {8, 8, 8, 8}, which
     * a 128x128 skin turns into x 16, y 16, 16x16. parts is expected to be a table from
     * getPartRects; an unknown key leaves rect null and the array access throws
     * NullPointerException.
     */
    private static Bitmap cropPart(Bitmap skin, HashMap parts, String size, String part, boolean secondLayer) {

        Bitmap extractBitmap = null;
        String partKey = size + "_" + part + (secondLayer ? "_2ND" : "");
        int[] rect = (int[]) parts.get(partKey);

        // Scale of the texture relative to the 64-pixel layout the tables describe; only an exact
        // 128x128 size selects 2, and every other size uses the table values as they are.
        int factor = 1;

        // Support Large Skins
        if (skin != null && skin.getHeight() == 128 && skin.getWidth() == 128) {
            DebugLog.logWarning(DebugLog.callerTag(), "Support Large Skin : 128 x 128 transform");
            factor = 2;
        }

        // If the rectangle reaches outside the skin, createBitmap throws IllegalArgumentException.
        // A transparent bitmap of the requested size is then returned, so callers still get the
        // expected dimensions.
        try {
            extractBitmap = Bitmap.createBitmap(skin, rect[0] * factor, rect[1] * factor, rect[2] * factor, rect[3] * factor);
        } catch (IllegalArgumentException exception) {

            extractBitmap = Bitmap.createBitmap(rect[2] * factor, rect[3] * factor, Config.ARGB_8888);

        }

        // Flip bottom faces vertically
        if (partKey.contains("BOTTOM")) {
            // The crop of any face whose key contains BOTTOM, second-layer keys included, is
            // mirrored top to bottom before it is returned.
            extractBitmap = flipBitmap(extractBitmap, FlipDirection.VERTICAL);
        }

        return extractBitmap;
    }

    /**
     * Shrinks proportionally so that the longer side equals maxDimension. A null bitmap returns
     * null, and a smaller image or a non-positive limit returns the same instance. Example:
     * 300x200 with a limit of 100 gives scale 100/300 ≈ 0.333, so 300 becomes 100 and 66.67 rounds
     * to 67, a 100x67 result.
     */
    public static Bitmap scaleDown(Bitmap bitmap, int maxDimension) {

        if (bitmap == null)
            return null;

        if (maxDimension <= 0)
            return bitmap;

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float maxSize = Math.max(width, height);

        if (maxSize <= maxDimension)
            return bitmap;


        float scale = maxDimension / maxSize;

        // Filtering is on, so the reduction is smoothed instead of picking single pixels.
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
    }


    /**
     * Convert dp to px
     */
    public static int dpToPx(int dp) {

        // Uses the system display density, not a particular activity's, and the cast truncates
        // toward zero: 10 dp at density 2.625 is 26.25, returned as 26.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Returns a software ARGB_8888 copy of hardware (or config-less) bitmaps
     * so that they can be processed; other bitmaps are returned unchanged.
     */
    private static Bitmap ensureSoftwareBitmap(Bitmap bitmap) {

        if (bitmap == null)
            return null;

        // Config.HARDWARE exists only from API 26, so older versions skip the check and get the
        // input back as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Config config = bitmap.getConfig();
            if (config == Config.HARDWARE || config == null) {
                // The copy is immutable because of the false flag; the callers here only read
                // regions from it and draw them onto new canvases.
                return bitmap.copy(Config.ARGB_8888, false);
            }
        }

        return bitmap;
    }

    /**
     * Check whether a file has valid XMP metadata.
     */
    public static boolean hasXmpMetadata(String filePath) {

        if (filePath == null)
            return false;

        // Declared outside the try so the PngjInputException handler can close a reader that was
        // opened before the failure.
        PngReader metadataReader = null;
        try {

            File sourceFile = new File(filePath);

            if (!sourceFile.exists())
                return false;

            metadataReader = new PngReader(sourceFile);
            // Looks up a text chunk stored under the XMP key; a missing or empty value makes the
            // method return false.
            String metaData = metadataReader.getMetadata().getTxtForKey("XML:com.adobe.xmp");
            // end() finishes reading and releases the file before the result is returned.
            metadataReader.end();

            return (metaData != null && !metaData.isEmpty());

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (PngjInputException exp) {
            exp.printStackTrace();
            if (metadataReader != null)
                metadataReader.close();
        }

        return false;

    }

    /**
     * Mirrors by drawing through a scale of -1 on one axis. Bitmap.createBitmap moves the
     * transformed bounds back to the origin, so the result has the input's size. The final else is
     * reached only for a null direction, because both enum values are handled above; the input
     * then comes back unchanged.
     */
    public static Bitmap flipBitmap(Bitmap bitmap, FlipDirection direction) {

        Matrix matrix = new Matrix();

        if (direction == FlipDirection.VERTICAL) {
            matrix.preScale(1.0f, -1.0f);
        } else if (direction == FlipDirection.HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            // unknown direction
            return bitmap;
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Add an image file to the device gallery
     *
     * @param context
     * @param path
     */
    public static void addImageToGallery(Context context, String path) {

        File file = new File(path);

        if (!file.exists()) {
            return;
        }

        // The file is decoded and re-encoded, so both gallery copies hold new encodings of its
        // pixels, not the original file bytes.
        Bitmap bitmap = BitmapFactory.decodeFile(path, null);

        if (bitmap == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Add to gal failed bitmap null");
            return;
        }

        OutputStream outStream = null;

        String fileName = file.getName();
        // getFileExtension lowercases its result, and a name without a dot yields the whole name,
        // which then matches neither jpg nor jpeg.
        String extension = getFileExtension(file);

        // PNG unless the extension is jpg or jpeg; this format only applies to the MediaStore
        // copy, because saveToPath always writes PNG.
        CompressFormat compressFormat = CompressFormat.PNG;

        // Any exception in this block, such as a refused write to external storage, is only
        // logged, and the MediaStore insert below still runs.
        try {

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
            String dirName = "Pelnedex";

            File noMediaDir = new File(extStorageDirectory + "/" + dirName);

            if (!noMediaDir.exists()) {
                noMediaDir.mkdirs();
            }

            File galleryFile = new File(noMediaDir, fileName);

            // createNewFile does nothing when the file already exists; saveToPath then replaces
            // its contents.
            galleryFile.createNewFile();

            saveToPath(bitmap, galleryFile.getAbsolutePath());

            Uri contentUri = Uri.fromFile(galleryFile);

            intent.setData(contentUri);
            context.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugLog.logWarning(DebugLog.callerTag(), "[DEBUG ] fileName " + fileName + " : " + getFileExtension(file) + " :: " + getMimeType(file));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        // getMimeType returns an empty string for an extension MimeTypeMap does not know; only jpg
        // and jpeg are forced to image/jpeg below.
        String fileMimeType = getMimeType(file);

        if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
            fileMimeType = "image/jpeg";
            compressFormat = CompressFormat.JPEG;
        }

        values.put(MediaStore.MediaColumns.MIME_TYPE, fileMimeType);

        // RELATIVE_PATH exists only from API 29 (Q); on earlier versions the provider chooses
        // where the record's file goes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "[DEBUG ] fileName value " + fileMimeType);

        ContentResolver resolver = Application.getAppContext().getContentResolver();
        Uri imageUri = null;

        try {

            try {
                // A SecurityException leaves imageUri null. The code then asks for storage
                // permission through the current activity, or shows an error alert when there is
                // no activity, and the null check below turns the failure into an IOException that
                // is logged.
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (SecurityException ex) {

                ex.printStackTrace();

                {

                    if (Application.getCurrentActivity() != null) {
                        FileUtils.ensureStoragePermission(Application.getCurrentActivity());
                    } else if (Application.getAppContext() != null) {
                        Dialogs.showAlert(Application.getAppContext(), Application.getAppContext().getString(StringResources.saveErrorTitle),
                                Application.getAppContext().getString(StringResources.saveErrorMessage));
                    }
                }

            }

            if (imageUri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            // openOutputStream can return null, which is turned into an IOException so that the
            // record cleanup below runs.
            outStream = resolver.openOutputStream(imageUri);
            if (outStream == null) {
                throw new IOException("Failed to get output stream.");
            }

            // PNG ignores the quality argument; for JPEG, 100 asks for the highest quality.
            if (!bitmap.compress(compressFormat, 100, outStream)) {
                throw new IOException("Failed to save bitmap.");
            }

        } catch (IOException e) {
            // The record was inserted before the write failed, so it is deleted again. Exceptions
            // other than IOException are only logged.
            if (imageUri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(imageUri, null, null);
            }
            e.printStackTrace();
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            // The MediaStore stream is closed whether compression succeeded or not, and a failing
            // close is only logged.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Load a bitmap from assets
     *
     * @param context
     * @param fileName
     * @return the decoded bitmap, or null if the asset can't be opened
     */
    public static Bitmap loadAssetBitmap(Context context, String fileName) {

        // Assets are read-only files packaged with the app; fileName is relative to the assets
        // root.
        AssetManager assetManager = context.getAssets();

        InputStream is = null;
        try {
            is = assetManager.open(fileName);
            // decodeStream returns null for data it cannot decode, so a null result means either a
            // missing asset or an undecodable one.
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetch the bitmap from a local file or from the network
     *
     * @param context
     * @param url
     * @param callback
     */
    public static void fetchBitmap(Context context, String url, BitmapCallback callback) {

        // A null URL is reported as failure at once, before any logging or file access.
        if (url == null) {
            callback.onResult(false, null);
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Get Cached Bitmap from URI " + url);

        boolean isFile = (!url.startsWith("http://") && !url.startsWith("https://"));

        if (isFile) {

            File avatarFile = new File(url);

            if (avatarFile.exists()) {

                DebugLog.logDebug(DebugLog.callerTag(), "Cached skin is file : " + url);

                // Load the image from cache
                Bitmap bitmap = BitmapFactory.decodeFile(url);

                // Success is reported as true once the file exists; the bitmap is null if decoding
                // fails. The callback runs on the calling thread before fetchBitmap returns.
                callback.onResult(true, bitmap);
            } else {
                callback.onResult(false, null);
            }

            return;
        }

        // Progressive rendering lets a progressive JPEG be decoded in stages as its bytes arrive.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(true)
                .build();

        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(imageRequest, context);

        // The bitmap passed to onNewResultImpl belongs to the pipeline's closeable reference,
        // which the subscriber base class releases after the method returns. A callback that keeps
        // the bitmap should copy it first.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmapResult) {

                DebugLog.logDebug(DebugLog.callerTag(), "Get Bitmap +++++++++++++++++++++++ " + bitmapResult.getWidth() + ", " + bitmapResult.getHeight());

                callback.onResult(true, bitmapResult);

            }

            @Override
            public void onFailureImpl(DataSource dataSource) {

                DebugLog.logDebug(DebugLog.callerTag(), "Failed Get Bitmap +++++++++++++++++++++++ ");

                // On a pipeline failure the URL is fetched again through UserSession.downloadFile
                // with null extra arguments. The callback still reports success = false, but it
                // can carry the bitmap decoded from the downloaded file.
                String cacheFilepath = UserSession.getInstance().downloadFile(url, null, null);
                Bitmap fileBitmap = null;

                if (cacheFilepath != null) {
                    fileBitmap = BitmapFactory.decodeFile(cacheFilepath);
                }

                callback.onResult(false, fileBitmap);

            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Returns the lowercased text after the last dot, or the whole lowercased name when there is
     * no dot: skin.PNG gives png, README gives readme.
     */
    private static String getFileExtension(File file) {
        String name = file.getName();
        return file.getName().substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * Scans from the end for a dot but stops before index 0, so a dot in the first position is
     * ignored. Case is kept, unlike getFileExtension. Examples: a.b.png gives png, while .png and
     * png both give an empty string.
     */
    private static String getExtension(String uri) {
        char[] chars = uri.toCharArray();
        for (int i = chars.length - 1; i > 0; i--) {
            if (chars[i] == '.') {
                return uri.substring(i + 1, uri.length());
            }
        }
        return "";
    }

    /**
     * Crops one face with the getPartRects table. size is the part prefix, such as SKIN_HEAD or
     * SKIN_ARM_L, and part is a face name; a null size returns null before the table is built.
     */
    public static Bitmap cropSkinPart(Bitmap skin, String skinModel, String size, String part, boolean secondLayer) {

        if (size == null) {
            return null;
        }

        HashMap<String, int[]> partRects = getPartRects(skinModel);
        return cropPart(skin, partRects, size, part, secondLayer);
    }

    /**
     * Builds a map from each of the six face names to its crop for one body part, with the same
     * key scheme as cropSkinPart; a null size returns null.
     */
    public static HashMap cropAllParts(Bitmap skin, String skinModel, String size, boolean secondLayer) {

        if (size == null) {
            return null;
        }

        HashMap<String, int[]> partRects = getPartRects(skinModel);

        HashMap<String, Bitmap> result = new HashMap<>();

        for (String face : FACE_NAMES) {
            result.put(face, cropPart(skin, partRects, size, face, secondLayer));
        }

        return result;
    }

    /**
     * Infers the dimensions from the byte count at 4 bytes per pixel: 16384 bytes give 64x64 and
     * 65536 give 128x128. Every other length is treated as 64x32, which needs 8192 bytes. The
     * bytes are copied without conversion in the bitmap's ARGB_8888 memory order, R, G, B, A per
     * pixel with premultiplied color, which is the form bitmapToBytes produces.
     */
    public static Bitmap decodeRawPixels(byte[] bytes) {

        if (bytes == null)
            return null;

        int width = 64;
        int height = 32;

        if (bytes.length == 64 * 64 * 4)
            height = 64;

        // Large (128x128) texture
        if (bytes.length == 128 * 128 * 4) {
            width = 128;
            height = 128;
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);

        // copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap needs, so an
        // input shorter than 8192 bytes fails here.
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));

        return bmp;

    }

    /**
     * Extracts up to four fields from an XMP packet with regular expressions instead of an XML
     * parser, so tag nesting and whitespace must follow buildXmpPacket's layout. Returns null for
     * empty input or when no pattern matches. Otherwise the map can hold username, title and
     * creatortool, plus either the description's key=value pairs or skinid and arm3px.
     */
    public static HashMap parseXmpMetadata(String xmpContent) {

        if (xmpContent == null || xmpContent.length() == 0)
            return null;

        // Newlines and tabs are removed so the leading and trailing .* of each pattern can span
        // the whole packet; '.' does not cross line terminators without DOTALL, and carriage
        // returns are not removed.
        xmpContent = xmpContent.replaceAll("\n", "").replaceAll("\t", "");
        DebugLog.logWarning(DebugLog.callerTag(), "META : " + xmpContent);

        // Each capture group is greedy. If an element appears twice, the group runs from the first
        // opening tag to the last closing tag.
        String patternCreator = ".*<dc:creator>\\s*<rdf:Seq>\\s*<rdf:li>(.*)</rdf:li>\\s*</rdf:Seq>\\s*</dc:creator>.*";
        String patternTitle = ".*<dc:title>\\s*<rdf:Alt>\\s*<rdf:li\\s+xml:lang=\\\"x-default\\\">(.*)</rdf:li>\\s*</rdf:Alt>\\s*</dc:title>.*";
        String patternDescript = ".*<dc:description>\\s*<rdf:Alt>\\s*<rdf:li\\s+xml:lang=\\\"x-default\\\">(.*)</rdf:li>\\s*</rdf:Alt>\\s*</dc:description>.*";
        String patternCreatorTool = ".*<xmp:CreatorTool>(.*)</xmp:CreatorTool>.*";

        // The array order decides the key picked in the switch below: index 0 is username, 1
        // title, 2 description, 3 creatortool.
        String[] patterns = new String[]{patternCreator, patternTitle, patternDescript, patternCreatorTool};

        String pattern = null;

        int index = 0;
        HashMap<String, String> parsedResult = null;

        for (String patternString : patterns) {

            pattern = patternString;

            // Matching ignores case, so tag names in another case still match.
            Pattern xmpMatcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

            DebugLog.logWarning(DebugLog.callerTag(), "META : matcher : " + pattern);

            Matcher matcher = xmpMatcher.matcher(xmpContent);

            // matches() requires the whole string to match, which the surrounding .* makes
            // possible; group(1) is valid only after it returns true.
            boolean isValid = matcher.matches();

            DebugLog.logWarning(DebugLog.callerTag(), "META : match exist " + isValid);

            if (isValid) {

                DebugLog.logWarning(DebugLog.callerTag(), "META : matcher Match...: " + xmpContent + " \n::: " + pattern);

                // The map is created on the first match only, which is how a packet that matches
                // nothing yields null instead of an empty map.
                if (parsedResult == null) {
                    parsedResult = new HashMap<>();
                }

                String key = null;

                switch (index) {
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
                }

                if (key != null) {

                    // description section
                    if (key.equals("description")) {

                        // A description containing '=' is read as comma-separated key=value pairs,
                        // the form buildXmpPacket writes. Example: skinid=42,avatarurl=a%2Fb.png
                        // gives skinid → 42 and avatarurl → a/b.png, because keys ending in url
                        // are URL-decoded.
                        if (matcher.group(1).contains("=")) {

                            DebugLog.logWarning(DebugLog.callerTag(), "DESC : " + (matcher.group(1)));

                            String[] descriptToken = matcher.group(1).split(",");

                            for (String token : descriptToken) {
                                if (token.length() == 0)
                                    continue;
                                // With limit -1 a trailing empty value is kept, so k= gives ["k",
                                // ""] and the empty value is dropped below. a=b=c keeps only b. A
                                // token without '=' gives a one-element array, and reading index 1
                                // throws ArrayIndexOutOfBoundsException.
                                String[] eachElement = token.split("=", -1);
                                String k = eachElement[0];
                                String v = eachElement[1];

                                if (k == null || v == null)
                                    continue;

                                // URL-decoding reverses the encoding buildXmpPacket applies to the
                                // same keys, so ',' and '=' inside a URL never split a pair.
                                if (k.endsWith("url")) {
                                    try {
                                        v = URLDecoder.decode(v, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (v != null && v.length() > 0)
                                    parsedResult.put(k, v);
                            }
                        } else {

                            // Without '=', the description is read by position: the first two
                            // comma fields become skinid and arm3px, so abc,1 gives skinid abc and
                            // arm3px 1. A single field adds nothing.
                            String[] descriptToken = matcher.group(1).split(",");

                            if (descriptToken.length > 1) {

                                String skinId = descriptToken[0];
                                String arm3px = descriptToken[1];

                                parsedResult.put("skinid", skinId);
                                parsedResult.put("arm3px", arm3px);

                            }
                        }

                    } else if (matcher.group(1) != null && matcher.group().length() > 0)
                        parsedResult.put(key, matcher.group(1));

                }

            }

            // index advances for every pattern, matched or not, so it stays equal to the pattern's
            // position in the array.
            index++;

        }

        DebugLog.logWarning(DebugLog.callerTag(), "META : RESULT : " + parsedResult);

        return parsedResult;
    }

    /**
     * Maps the internal model names STEVE and ALEX to classic and slim-armed; any other value is
     * returned unchanged, and a null argument throws NullPointerException in the string switch.
     */
    public static String toSkinModelName(String skinModel) {

        String model = skinModel;

        switch (skinModel) {
            case "STEVE":
                model = "classic";
                break;
            case "ALEX":
                model = "slim-armed";
                break;
        }

        return model;
    }

    /**
     * Serializes extraData into the layout parseXmpMetadata reads back. username goes to
     * dc:creator, title to dc:title, and the package name plus a fixed version string to
     * xmp:CreatorTool. Every other entry goes into dc:description as comma-joined key=value pairs.
     * Values are written without XML escaping, so they must not contain markup characters; outside
     * url keys, description keys and values must not contain ',' or '='. A null map returns an
     * empty string.
     */
    public static String buildXmpPacket(HashMap extraData) {

        if (extraData == null)
            return "";

        // The values are cast to String, so a value of another type under these keys throws
        // ClassCastException.
        String username = extraData.containsKey("username") ? (String) extraData.get("username") : "";
        String title = extraData.containsKey("title") ? (String) extraData.get("title") : "";

        // The package name comes from Application's app context, which must be available when this
        // runs.
        String appName = Application.getAppContext().getPackageName();
        String packageVersion = "6.5.26";
        appName = appName + "/" + packageVersion;

        String descript = "";

        // HashMap iteration order is unspecified, so the order of pairs in the description can
        // differ from the order the entries were added.
        Set keys = extraData.entrySet();

        for (Object ee : keys) {

            Map.Entry e = (Map.Entry) ee;
            String k = (String) e.getKey();

            if (k.equals("username") || k.equals("title"))
                continue;

            Object v = e.getValue();

            // Keys ending in url have their values URL-encoded, which turns ':', '/', '=' and ','
            // into percent escapes so they cannot break the pair syntax; the value must be a
            // String for the cast.
            if (k.endsWith("url")) {
                try {
                    v = URLEncoder.encode((String) v, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }

            // Each pair is prefixed with a comma, and the leading comma is removed below: {a=1,
            // b=2} becomes ,a=1,b=2 and then a=1,b=2.
            descript += "," + k + "=" + v;
        }

        if (descript.startsWith(",")) {
            descript = descript.replaceFirst(",", "");
        }

        String xmpPrefix = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"XMP Core 5.4.0\">";
        xmpPrefix += "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">";
        xmpPrefix += "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">";

        String xmpContentCreator = "<xmp:CreatorTool>" + appName + "</xmp:CreatorTool>";
        String xmpContent = xmpContentCreator;

        // creator and title elements are written only when non-empty, so a packet without them
        // makes parseXmpMetadata leave those keys out.
        if (username != null && username.length() > 0)
            xmpContent += "<dc:creator><rdf:Seq><rdf:li>" + username + "</rdf:li></rdf:Seq></dc:creator>";

        if (title != null && title.length() > 0)
            xmpContent += "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + title + "</rdf:li></rdf:Alt></dc:title>";
        // The description element is always written, even when empty; parseXmpMetadata then takes
        // the positional branch and adds nothing for it.
        xmpContent += "<dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">" + descript + "</rdf:li></rdf:Alt></dc:description>";

        String sufix = "</rdf:Description></rdf:RDF></x:xmpmeta>";

        return xmpPrefix + xmpContent + sufix;
    }

    private static String getMimeType(File file) {
        String ext = getExtension(file.getName());
        if (MimeTypeMap.getSingleton().hasExtension(ext)) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } else
            return "";
    }

    /**
     * The parameters are height first, then width. Each axis is scaled separately to the exact
     * target, and filtering is off, so pixel edges stay sharp. Example: a 64x32 texture with
     * height 256 and width 512 scales by 512/64 = 8 and 256/32 = 8.
     */
    public static Bitmap resizeExact(Bitmap bitmap, int newHeight, int newWidth) {

        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / oldWidth;
        float scaleHeight = ((float) newHeight) / oldHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, false);
    }

    /**
     * Builds, but does not write, a .png path under the files directory plus the folder suffix,
     * creating the directory when needed. Example: skin with Temp gives filesDir/Temp/skin.png,
     * and skin.png stays as it is.
     */
    public static String getStoragePath(String filename, StorageFolder folder) {

        String exportFolder = Application.getAppContext().getFilesDir().getAbsolutePath() + getFolderSuffix(folder);

        File exportDir = new File(exportFolder);

        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        return exportFolder + "/" + (!filename.endsWith(".png") ? filename.concat(".png") : filename);
    }

    /**
     * Returns a suffix starting with '/' to append straight to a base path. Normal and a null
     * folder both give an empty string, so they resolve to the base directory itself.
     */
    public static String getFolderSuffix(StorageFolder folder) {

        String folderSuffix = "";

        if (folder == StorageFolder.Normal) {
            folderSuffix = "";
        } else if (folder == StorageFolder.Temp) {
            folderSuffix = "/Temp";
        } else if (folder == StorageFolder.Wardrobe) {
            folderSuffix = "/Wardrobe";
        } else if (folder == StorageFolder.Export) {
            folderSuffix = "/Pelnedex";
        } else if (folder == StorageFolder.Default) {
            folderSuffix = "/Default";
        } else if (folder == StorageFolder.Download) {
            folderSuffix = "/Download";
        }
        return folderSuffix;
    }

    /**
     * Inverse of dpToPx with the system density, truncated toward zero: 26 px at density 2.625 is
     * 9.9 and comes back as 9, so a round trip can lose a unit.
     */
    public static int pxToDp(int px) {

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Read the metadata from the image file.
     */
    public static HashMap readXmpMetadata(String filePath) {

        // Null or empty paths and missing files return null before any PNG is opened.
        if (filePath == null || filePath.length() == 0)
            return null;

        File sourceFile = new File(filePath);

        if (!sourceFile.exists()) {
            DebugLog.logError("MetadataCheck", "Metadata : Error not found file.." + filePath);
            return null;
        }

        // hasXmpMetadata opens and reads the file on its own, so the file is opened twice: once
        // for that check and once below.
        boolean hasMetadata = BitmapUtils.hasXmpMetadata(filePath);

        if (!hasMetadata) {
            DebugLog.logError("MetadataCheck", "Metadata : Error not found metadata.." + filePath);
            return null;
        }

        PngReader metadataReader = null;
        try {

            metadataReader = new PngReader(sourceFile);
            // The text comes from the metadata view first. When it is empty, an iTXt chunk from
            // the chunk list is used instead, whatever its key.
            String metaData = metadataReader.getMetadata().getTxtForKey("XML:com.adobe.xmp");

            if (metaData == null || (metaData.isEmpty())) {

                // try again with the iTXt chunk

                DebugLog.logDebug("MetadataCheck", "Metadata : Error not found metadata.." + metaData + ", " + metadataReader.getChunksList().toStringFull());

                // getById1 returns a generic chunk; PNGJ reads iTXt chunks as PngChunkITXT, which
                // makes the cast hold.
                PngChunkITXT thisChunk = (PngChunkITXT) metadataReader.getChunksList().getById1("iTXt");

                if (thisChunk == null) {

                    DebugLog.logDebug("MetadataCheck", "Metadata : Error not found metadata..retry " + metaData);

                    metadataReader.end();
                    return null;
                }

                metaData = thisChunk.getVal();
            }

            metadataReader.end();

            DebugLog.logDebug("MetadataCheck", "META : " + metaData);


            // The raw packet goes to parseXmpMetadata, which can still return null when none of
            // its patterns match.
            return parseXmpMetadata(metaData);

        } catch (PngjInputException exp) {
            // Only PngjInputException is caught here; the reader is closed to release the file,
            // and the method returns null.
            exp.printStackTrace();
            DebugLog.logError("MetadataCheck", "read exception : " + exp.getLocalizedMessage());
            if (metadataReader != null)
                metadataReader.close();
        }

        return null;
    }

    /**
     * Scale and center-crop a bitmap to exactly the given dimensions,
     * matching Android's ImageView ScaleType.CENTER_CROP behavior.
     * The image fills the entire target area and overflow is cropped.
     */
    public static Bitmap centerCropScale(Bitmap source, int dstWidth, int dstHeight) {

        // A null source returns null; zero target sizes are not checked.
        if (source == null)
            return null;

        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        // Calculate the scale needed to cover the entire target area
        float scaleX = (float) dstWidth / (float) srcWidth;
        float scaleY = (float) dstHeight / (float) srcHeight;
        // The larger ratio makes both sides reach at least the target. Example: 200x100 to 50x50
        // gives scaleX 0.25 and scaleY 0.5, so scale 0.5 and a 100x50 scaled image; cropX is then
        // 25 and cropY 0.
        float scale = Math.max(scaleX, scaleY);

        int scaledWidth = Math.round(srcWidth * scale);
        int scaledHeight = Math.round(srcHeight * scale);

        // Scale the source image
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);

        // Calculate the crop position (center)
        int cropX = (scaledWidth - dstWidth) / 2;
        // Integer halving puts an odd leftover pixel on the right or bottom edge, outside the
        // crop.
        int cropY = (scaledHeight - dstHeight) / 2;

        // Crop to the exact target dimensions
        Bitmap cropped = Bitmap.createBitmap(scaled, cropX, cropY, dstWidth, dstHeight);

        // Recycle the intermediate bitmap if it's not the same as source
        if (scaled != source) {
            // createScaledBitmap returns the source itself when the size does not change, so the
            // identity check keeps the caller's bitmap from being recycled.
            scaled.recycle();
        }

        return cropped;
    }

    /**
     * Clear all files in a storage directory.
     */
    public static void clearDirectory(StorageFolder folder) {

        // Uses the same base as saveBitmap and getStoragePath, files directory plus folder suffix,
        // so it clears what those write.
        String path = Application.getAppContext().getFilesDir().getAbsolutePath() + getFolderSuffix(folder);
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
            return;
        }

        // Only the direct children are deleted. File.delete fails on a non-empty subdirectory, so
        // such folders and their contents stay.
        if (dir.isDirectory()) {
            String[] children = dir.list();

            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }

    }

    /**
     * Writes a PNG into a subfolder of the context cache directory and returns its absolute path,
     * or null when writing fails. A bitmap named face.png is stored under the SHA-256 of its PNG
     * encoding, so identical encodings share one file name and a changed image gets a new one. If
     * hashing fails, the original name is kept.
     */
    public static String saveToCache(Context context, String parent, String filename, Bitmap bitmap) {
        File directory = new File(context.getCacheDir(), parent);
        // mkdir creates a single level, so a parent made of nested segments needs its upper levels
        // to exist already.
        if (!directory.exists())
            directory.mkdir();

        if ("face.png".equalsIgnoreCase(filename)) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] pngBytes = stream.toByteArray();

                // Create SHA-256 hash
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hashBytes = digest.digest(pngBytes);

                StringBuilder hexString = new StringBuilder();
                for (byte b : hashBytes) {
                    // %02x pads each byte to two lowercase hex digits, so the 32-byte digest gives
                    // a 64-character name.
                    hexString.append(String.format("%02x", b)); // lowercase hex
                }
                filename = hexString.toString() + ".png";
            } catch (Exception e) {
                Log.e("BitmapUtils", "Error computing hash for bitmap", e);
            }
        }

        if (!filename.endsWith(".png"))
            filename = filename.concat(".png");

        File file = new File(directory, filename);

        try {
            // An existing file is deleted and a new File object is created before writing, so the
            // saved file is freshly created.
            if (file.exists()) {
                file.delete();
                file = new File(directory, filename);
            }
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();

        } catch (Exception e) {
            Log.e("BitmapUtils", "Error when saving image to cache. ", e);
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * Reads a PNG from the context cache directory plus the folder suffix, adding .png when
     * missing. Returns null when that folder does not exist or decoding fails; saveToContextCache
     * writes to the same location for a given folder.
     */
    public static Bitmap loadFromCache(Context context, String fileName, BitmapUtils.StorageFolder folder) {

        String exportFolder = context.getCacheDir() + BitmapUtils.getFolderSuffix(folder);


        if (!new File(exportFolder).exists())
            return null;

        String finalPath = exportFolder + File.separator + fileName;

        if (!finalPath.endsWith(".png")) {
            finalPath = finalPath.concat(".png");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(finalPath, options);
    }


    /**
     * Saves a bitmap as a JPEG to the device gallery through the MediaStore
     * so that it is visible in the system gallery app.
     *
     * @param context   application context
     * @param bitmap    the bitmap to save
     * @param fileName  the display name for the file
     * @return true if the image was saved successfully
     */
    public static boolean saveToGallery(Context context, Bitmap bitmap, String fileName) {

        try {
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

            // From API 29 the record also gets a relative path under Pictures and a pending flag,
            // which keeps other apps from seeing it until it is cleared below. Earlier versions
            // let the provider choose the location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Pelnedex");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }

            android.content.ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri == null) {
                DebugLog.logWarning(DebugLog.callerTag(), "Failed to create new MediaStore record.");
                return false;
            }

            OutputStream outputStream = resolver.openOutputStream(uri);
            // When no stream is returned the write is skipped; the method still clears the pending
            // flag and returns true.
            if (outputStream != null) {
                // JPEG has no alpha channel, so any transparency in the bitmap is lost in the
                // saved file.
                bitmap.compress(CompressFormat.JPEG, 95, outputStream);
                outputStream.flush();
                outputStream.close();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished image visible to other apps; the same
                // ContentValues object is reused after clear().
                resolver.update(uri, values, null, null);
            }

            DebugLog.logWarning(DebugLog.callerTag(), "Saved to gallery: " + uri.toString());
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a bitmap the size of the skin that keeps only the rectangles of one body part, each
     * drawn back at its own position; everything else stays transparent. L and R arm or leg names
     * are widened to SKIN_ARM or SKIN_LEG, and the filter is a key prefix, so both sides and the
     * _2ND overlay entries are kept.
     */
    public static Bitmap extractSkinPart(Bitmap skin, String model, String bodyPart) {

        Config config = Config.ARGB_8888;
        Bitmap extractBitmap = Bitmap.createBitmap(skin.getWidth(), skin.getHeight(), config);

        boolean isAlex = model.equalsIgnoreCase("ALEX");

        Canvas canvas = new Canvas(extractBitmap);
        Paint paint = new Paint();

        Map<String, int[]> skinPartRects = null;

        // The table depends on height: exactly 64 selects getPartRects, and any other height
        // selects getLegacyPartRects.
        if (skin.getHeight() == 64)
            skinPartRects = getPartRects(model);
        else
            skinPartRects = getLegacyPartRects(model);

        HashMap<String, int[]> extractPartRects = new HashMap<>();

        Iterator<Map.Entry<String, int[]>> it = skinPartRects.entrySet().iterator();

        //sorting out Body Parts from HashMap
        if (bodyPart.contentEquals("SKIN_ARM_L") || bodyPart.contentEquals("SKIN_ARM_R")) {
            bodyPart = "SKIN_ARM";
        } else if (bodyPart.contentEquals("SKIN_LEG_L") || bodyPart.contentEquals("SKIN_LEG_R")) {
            bodyPart = "SKIN_LEG";
        }

        while (it.hasNext()) {
            Map.Entry<String, int[]> pair = it.next();
            if (pair.getKey().toString().startsWith(bodyPart)) {
                extractPartRects.put(pair.getKey(), pair.getValue());
            }
        }

        Set set = extractPartRects.entrySet();

        for (Object aSet : set) {

            Map.Entry mentry = (Map.Entry) aSet;
            int[] rect = (int[]) mentry.getValue();
            Bitmap extractedPart = Bitmap.createBitmap(skin, rect[0], rect[1], rect[2], rect[3]);

            // Each region is copied into its own bitmap and drawn at the same x and y, so the part
            // keeps its place in the texture.
            canvas.drawBitmap(extractedPart, rect[0], rect[1], paint);
        }

        return extractBitmap;
    }

    public static Drawable tintDrawable(Drawable d, int color) {
        // DrawableCompat.wrap may return the same drawable or a wrapper; the tint is set on what
        // it returns, and callers must use the returned object in place of d.
        Drawable wrappedDrawable = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Returns the texture rectangles {x, y, width, height} of all parts of a 64x64 skin.
     * Slim (ALEX) arms are one pixel narrower.
     **/
    public static HashMap getPartRects(String skinModel) {
        // offset is -1 for ALEX. This makes the arm front, back, top and bottom faces one pixel
        // narrower and moves the faces to their right one pixel left. Example: SKIN_ARM_R_BACK is
        // {52, 20, 4, 12} for other models and {51, 20, 3, 12} for ALEX, while side faces keep
        // width 4. A null model throws NullPointerException here, whereas getLegacyPartRects
        // accepts null.
        int offset = skinModel.equals("ALEX") ? -1 : 0;

        HashMap<String, int[]> partRects = new HashMap<>();

        // Head faces of an 8x8x8 cube laid out in two rows: top and bottom above, then right,
        // front, left and back from x 0.
        partRects.put("SKIN_HEAD_FRONT", new int[]{8, 8, 8, 8});
        partRects.put("SKIN_HEAD_LEFT", new int[]{16, 8, 8, 8});
        partRects.put("SKIN_HEAD_BACK", new int[]{24, 8, 8, 8});
        partRects.put("SKIN_HEAD_RIGHT", new int[]{0, 8, 8, 8});
        partRects.put("SKIN_HEAD_BOTTOM", new int[]{16, 0, 8, 8});
        partRects.put("SKIN_HEAD_TOP", new int[]{8, 0, 8, 8});

        // The body is 8 wide, 12 tall and 4 deep, and its faces use the same cross layout starting
        // at x 16, y 16.
        partRects.put("SKIN_BODY_FRONT", new int[]{20, 20, 8, 12});
        partRects.put("SKIN_BODY_LEFT", new int[]{28, 20, 4, 12});
        partRects.put("SKIN_BODY_BACK", new int[]{32, 20, 8, 12});
        partRects.put("SKIN_BODY_RIGHT", new int[]{16, 20, 4, 12});
        partRects.put("SKIN_BODY_BOTTOM", new int[]{28, 16, 8, 4});
        partRects.put("SKIN_BODY_TOP", new int[]{20, 16, 8, 4});

        // The L arm and L leg sit in the lower half of the texture, rows 48 to 63, which only the
        // 64-high layout has; the R limbs use the upper half the legacy layout also has.
        partRects.put("SKIN_ARM_L_FRONT", new int[]{36, 52, 4 + offset, 12});
        partRects.put("SKIN_ARM_L_LEFT", new int[]{40 + offset, 52, 4, 12});
        partRects.put("SKIN_ARM_L_BACK", new int[]{44 + offset, 52, 4 + offset, 12});
        partRects.put("SKIN_ARM_L_RIGHT", new int[]{32, 52, 4, 12});
        partRects.put("SKIN_ARM_L_BOTTOM", new int[]{40 + offset, 48, 4 + offset, 4});
        partRects.put("SKIN_ARM_L_TOP", new int[]{36, 48, 4 + offset, 4});

        partRects.put("SKIN_ARM_R_FRONT", new int[]{44, 20, 4 + offset, 12});
        partRects.put("SKIN_ARM_R_LEFT", new int[]{48 + offset, 20, 4, 12});
        partRects.put("SKIN_ARM_R_BACK", new int[]{52 + offset, 20, 4 + offset, 12});
        partRects.put("SKIN_ARM_R_RIGHT", new int[]{40, 20, 4, 12});
        partRects.put("SKIN_ARM_R_BOTTOM", new int[]{48 + offset, 16, 4 + offset, 4});
        partRects.put("SKIN_ARM_R_TOP", new int[]{44, 16, 4 + offset, 4});

        partRects.put("SKIN_LEG_L_FRONT", new int[]{20, 52, 4, 12});
        partRects.put("SKIN_LEG_L_LEFT", new int[]{24, 52, 4, 12});
        partRects.put("SKIN_LEG_L_BACK", new int[]{28, 52, 4, 12});
        partRects.put("SKIN_LEG_L_RIGHT", new int[]{16, 52, 4, 12});
        partRects.put("SKIN_LEG_L_BOTTOM", new int[]{24, 48, 4, 4});
        partRects.put("SKIN_LEG_L_TOP", new int[]{20, 48, 4, 4});

        partRects.put("SKIN_LEG_R_FRONT", new int[]{4, 20, 4, 12});
        partRects.put("SKIN_LEG_R_LEFT", new int[]{8, 20, 4, 12});
        partRects.put("SKIN_LEG_R_BACK", new int[]{12, 20, 4, 12});
        partRects.put("SKIN_LEG_R_RIGHT", new int[]{0, 20, 4, 12});
        partRects.put("SKIN_LEG_R_BOTTOM", new int[]{8, 16, 4, 4});
        partRects.put("SKIN_LEG_R_TOP", new int[]{4, 16, 4, 4});

        // The head overlay sits 32 pixels right of the head, while the body and R limb overlays
        // sit 16 rows below their base parts.
        partRects.put("SKIN_HEAD_FRONT_2ND", new int[]{40, 8, 8, 8});
        partRects.put("SKIN_HEAD_LEFT_2ND", new int[]{48, 8, 8, 8});
        partRects.put("SKIN_HEAD_BACK_2ND", new int[]{56, 8, 8, 8});
        partRects.put("SKIN_HEAD_RIGHT_2ND", new int[]{32, 8, 8, 8});
        partRects.put("SKIN_HEAD_BOTTOM_2ND", new int[]{48, 0, 8, 8});
        partRects.put("SKIN_HEAD_TOP_2ND", new int[]{40, 0, 8, 8});

        partRects.put("SKIN_BODY_FRONT_2ND", new int[]{20, 36, 8, 12});
        partRects.put("SKIN_BODY_LEFT_2ND", new int[]{28, 36, 4, 12});
        partRects.put("SKIN_BODY_BACK_2ND", new int[]{32, 36, 8, 12});
        partRects.put("SKIN_BODY_RIGHT_2ND", new int[]{16, 36, 4, 12});
        partRects.put("SKIN_BODY_BOTTOM_2ND", new int[]{28, 32, 8, 4});
        partRects.put("SKIN_BODY_TOP_2ND", new int[]{20, 32, 8, 4});

        // The L arm overlay is 16 pixels right of the L arm, and the L leg overlay is 16 pixels
        // left of the L leg.
        partRects.put("SKIN_ARM_L_FRONT_2ND", new int[]{52, 52, 4 + offset, 12});
        partRects.put("SKIN_ARM_L_LEFT_2ND", new int[]{56 + offset, 52, 4, 12});
        partRects.put("SKIN_ARM_L_BACK_2ND", new int[]{60 + offset, 52, 4 + offset, 12});
        partRects.put("SKIN_ARM_L_RIGHT_2ND", new int[]{48, 52, 4, 12});
        partRects.put("SKIN_ARM_L_BOTTOM_2ND", new int[]{56 + offset, 48, 4 + offset, 4});
        partRects.put("SKIN_ARM_L_TOP_2ND", new int[]{52, 48, 4 + offset, 4});

        partRects.put("SKIN_ARM_R_FRONT_2ND", new int[]{44, 36, 4 + offset, 12});
        partRects.put("SKIN_ARM_R_LEFT_2ND", new int[]{48 + offset, 36, 4, 12});
        partRects.put("SKIN_ARM_R_BACK_2ND", new int[]{52 + offset, 36, 4 + offset, 12});
        partRects.put("SKIN_ARM_R_RIGHT_2ND", new int[]{40, 36, 4, 12});
        partRects.put("SKIN_ARM_R_BOTTOM_2ND", new int[]{48 + offset, 32, 4 + offset, 4});
        partRects.put("SKIN_ARM_R_TOP_2ND", new int[]{44, 32, 4 + offset, 4});

        partRects.put("SKIN_LEG_L_FRONT_2ND", new int[]{4, 52, 4, 12});
        partRects.put("SKIN_LEG_L_LEFT_2ND", new int[]{8, 52, 4, 12});
        partRects.put("SKIN_LEG_L_BACK_2ND", new int[]{12, 52, 4, 12});
        partRects.put("SKIN_LEG_L_RIGHT_2ND", new int[]{0, 52, 4, 12});
        partRects.put("SKIN_LEG_L_BOTTOM_2ND", new int[]{8, 48, 4, 4});
        partRects.put("SKIN_LEG_L_TOP_2ND", new int[]{4, 48, 4, 4});

        partRects.put("SKIN_LEG_R_FRONT_2ND", new int[]{4, 36, 4, 12});
        partRects.put("SKIN_LEG_R_LEFT_2ND", new int[]{8, 36, 4, 12});
        partRects.put("SKIN_LEG_R_BACK_2ND", new int[]{12, 36, 4, 12});
        partRects.put("SKIN_LEG_R_RIGHT_2ND", new int[]{0, 36, 4, 12});
        partRects.put("SKIN_LEG_R_BOTTOM_2ND", new int[]{8, 32, 4, 4});
        partRects.put("SKIN_LEG_R_TOP_2ND", new int[]{4, 32, 4, 4});

        return partRects;
    }

    /**
     * Transform a 64x64 skin to the legacy 64x32 layout
     * @param skin
     * @param skinModel
     * @return the transformed skin, or null if the skin is not 64 pixels high
     */
    public static Bitmap convert64To32(Bitmap skin, String skinModel) {

        if (skin == null || skin.getHeight() != 64) {
            Log.e("Transform", "Not supported format transform to 32 bit.");
            return null;
        }

        Bitmap transformedBitmap = Bitmap.createBitmap(64, 32, Config.ARGB_8888);
        Canvas canvas = new Canvas(transformedBitmap);
        Paint paint = new Paint();

        // Every key of the legacy table also exists in getPartRects, so the lookup by key below
        // finds a rectangle each time.
        HashMap<String, int[]> legacyTextureMap = getLegacyPartRects(skinModel);
        HashMap<String, int[]> textureMap = getPartRects(skinModel);

        // Copies each region from its place in the 64-high layout (textureMap) to its place in the
        // legacy layout. Despite the names, dstRect is the source region here and srcRect the
        // drawing position.
        for (Map.Entry<String, int[]> entry : legacyTextureMap.entrySet()) {

            String key = entry.getKey();
            int[] srcRect = entry.getValue();
            int[] dstRect = textureMap.get(key);

            Bitmap bodyBitmap = Bitmap.createBitmap(skin, dstRect[0], dstRect[1], dstRect[2], dstRect[3]);

            // L parts are skipped, so only the R limbs and the parts shared by both layouts reach
            // the 64x32 result. In the legacy table the L and R limb entries point at the same
            // regions, with only the side faces named the other way round.
            if (key.contains("_L_"))
                continue;

            canvas.drawBitmap(bodyBitmap, srcRect[0], srcRect[1], paint);

        }

        return transformedBitmap;
    }
    /**
     * Returns the texture rectangles {x, y, width, height} of all parts of a legacy 64x32 skin.
     **/
    public static HashMap getLegacyPartRects(String skinModel) {
        // "ALEX".equals accepts a null model and treats it as a non-ALEX model. The table gives L
        // and R limbs the same regions, with LEFT and RIGHT swapped, and only the head has _2ND
        // overlay entries.
        int offset = "ALEX".equals(skinModel) ? -1 : 0;

        HashMap<String, int[]> partRects = new HashMap<>();

        partRects.put("SKIN_HEAD_FRONT", new int[]{8, 8, 8, 8});
        partRects.put("SKIN_HEAD_LEFT", new int[]{16, 8, 8, 8});
        partRects.put("SKIN_HEAD_BACK", new int[]{24, 8, 8, 8});
        partRects.put("SKIN_HEAD_RIGHT", new int[]{0, 8, 8, 8});
        partRects.put("SKIN_HEAD_BOTTOM", new int[]{16, 0, 8, 8});
        partRects.put("SKIN_HEAD_TOP", new int[]{8, 0, 8, 8});

        partRects.put("SKIN_BODY_FRONT", new int[]{20, 20, 8, 12});
        partRects.put("SKIN_BODY_LEFT", new int[]{28, 20, 4, 12});
        partRects.put("SKIN_BODY_BACK", new int[]{32, 20, 8, 12});
        partRects.put("SKIN_BODY_RIGHT", new int[]{16, 20, 4, 12});
        partRects.put("SKIN_BODY_BOTTOM", new int[]{28, 16, 8, 4});
        partRects.put("SKIN_BODY_TOP", new int[]{20, 16, 8, 4});

        partRects.put("SKIN_ARM_L_FRONT", new int[]{44, 20, 4 + offset, 12});
        partRects.put("SKIN_ARM_L_LEFT", new int[]{40, 20, 4, 12});
        // For ALEX, 52 - offset moves the back face to x 53 while its width becomes 3.
        partRects.put("SKIN_ARM_L_BACK", new int[]{52 - offset, 20, 4 + offset, 12});
        partRects.put("SKIN_ARM_L_RIGHT", new int[]{48, 20, 4, 12});
        partRects.put("SKIN_ARM_L_BOTTOM", new int[]{48 - offset, 16, 4 + offset, 4});
        partRects.put("SKIN_ARM_L_TOP", new int[]{44, 16, 4 + offset, 4});

        partRects.put("SKIN_ARM_R_FRONT", new int[]{44, 20, 4 + offset, 12});
        partRects.put("SKIN_ARM_R_LEFT", new int[]{48, 20, 4, 12});
        partRects.put("SKIN_ARM_R_BACK", new int[]{52 - offset, 20, 4 + offset, 12});
        partRects.put("SKIN_ARM_R_RIGHT", new int[]{40, 20, 4, 12});
        partRects.put("SKIN_ARM_R_BOTTOM", new int[]{48 - offset, 16, 4 + offset, 4});
        partRects.put("SKIN_ARM_R_TOP", new int[]{44, 16, 4 + offset, 4});

        partRects.put("SKIN_LEG_L_FRONT", new int[]{4, 20, 4, 12});
        partRects.put("SKIN_LEG_L_RIGHT", new int[]{8, 20, 4, 12});
        partRects.put("SKIN_LEG_L_BACK", new int[]{12, 20, 4, 12});
        partRects.put("SKIN_LEG_L_LEFT", new int[]{0, 20, 4, 12});
        partRects.put("SKIN_LEG_L_BOTTOM", new int[]{8, 16, 4, 4});
        partRects.put("SKIN_LEG_L_TOP", new int[]{4, 16, 4, 4});

        partRects.put("SKIN_LEG_R_FRONT", new int[]{4, 20, 4, 12});
        partRects.put("SKIN_LEG_R_LEFT", new int[]{8, 20, 4, 12});
        partRects.put("SKIN_LEG_R_BACK", new int[]{12, 20, 4, 12});
        partRects.put("SKIN_LEG_R_RIGHT", new int[]{0, 20, 4, 12});
        partRects.put("SKIN_LEG_R_BOTTOM", new int[]{8, 16, 4, 4});
        partRects.put("SKIN_LEG_R_TOP", new int[]{4, 16, 4, 4});

        partRects.put("SKIN_HEAD_FRONT_2ND", new int[]{40, 8, 8, 8});
        partRects.put("SKIN_HEAD_LEFT_2ND", new int[]{48, 8, 8, 8});
        partRects.put("SKIN_HEAD_BACK_2ND", new int[]{56, 8, 8, 8});
        partRects.put("SKIN_HEAD_RIGHT_2ND", new int[]{32, 8, 8, 8});
        partRects.put("SKIN_HEAD_BOTTOM_2ND", new int[]{48, 0, 8, 8});
        partRects.put("SKIN_HEAD_TOP_2ND", new int[]{40, 0, 8, 8});

        return partRects;
    }

    /**
     * Generate a 64x64 pixel skin and save it to the temp folder
     *
     * @param skin
     * @param skinModel
     * @return the path of the generated skin
     */
    public static String convert32To64(Bitmap skin, String skinModel) {

        // The input may be a hardware bitmap, so a software copy is taken before regions are cut
        // from it.
        skin = ensureSoftwareBitmap(skin);

        // Areas no legacy rectangle maps to stay transparent, including the body and limb
        // overlays, which the legacy table does not list.
        Bitmap fullSkin = Bitmap.createBitmap(64, 64, Config.ARGB_8888);
        Canvas canvas = new Canvas(fullSkin);
        Paint paint = new Paint();

        HashMap<String, int[]> legacyTextureMap = getLegacyPartRects(skinModel);

        HashMap<String, int[]> textureMap = getPartRects(skinModel);

        for (Map.Entry<String, int[]> entry : legacyTextureMap.entrySet()) {

            String key = entry.getKey();
            int[] sourceRect = entry.getValue();
            Bitmap sourceBodyBitmap = Bitmap.createBitmap(skin, sourceRect[0], sourceRect[1], sourceRect[2], sourceRect[3]);

            // If left flip..
            if (key.contains("_L_")) {
                sourceBodyBitmap = BitmapUtils.flipBitmap(sourceBodyBitmap, FlipDirection.HORIZONTAL);
            }

            // Keys are shared between the two tables, so each legacy entry finds its position in
            // the 64-high layout.
            int[] newRect = textureMap.get(key);
            Log.d("TRANSFORM", "64 Texture Key " + key + " Points " + newRect[0] + ", " + newRect[1] + ", " + newRect[2] + ", " + newRect[3]);

            canvas.drawBitmap(sourceBodyBitmap, newRect[0], newRect[1], paint);

        }

        BitmapUtils.StorageFolder folder = BitmapUtils.StorageFolder.Temp;

        deleteFilesWithPrefix(folder, "GeneratedToNew-");

        return BitmapUtils.saveBitmap(fullSkin, "GeneratedToNew-" + System.currentTimeMillis(), folder);
    }

    /**
     * Opaque white square used as the placeholder avatar when no usable skin is given.
     */
    private static Bitmap createBitmap(int size) {
        Bitmap temp = Bitmap.createBitmap(size, size, Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        canvas.drawColor(Color.WHITE);
        return temp;
    }

    /**
     * Builds a face image by drawing the head front at (8, 8) and then the hat overlay at (40, 8)
     * over it. The result is 8x8 for most accepted sizes and 16x16 for 128x128 skins. A null
     * bitmap, or any size other than 64x32, 64x64, 128x64 and 128x128, gets a 128x128 white
     * placeholder instead.
     */
    public static Bitmap makeAvatar(Bitmap bitmap) {

        if (bitmap == null)
            return createBitmap(128);

        // small /large
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Support large skins
        if (!((width == 64 && (height == 32 || height == 64))
                || (width == 128 && (height == 64 || height == 128)))) {

            DebugLog.logWarning(DebugLog.callerTag(), "MakeAvatarImage: invalid skin size " + width + "x" + height);
            return createBitmap(128);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.ARGB_8888;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = true;


        // Support large skins
        int multFactor = 1; // small
        // Only an exact 128x128 skin doubles the coordinates; a 128x64 skin is cut at the 64-pixel
        // positions.
        if (width == 128 && height == 128) // large Skins
            multFactor = 2;

        // An empty 8x8 canvas, enlarged to 16x16 for large skins; enlarging a transparent bitmap
        // just gives a larger transparent one.
        Bitmap smallAvatar = Bitmap.createBitmap(8, 8, Config.ARGB_8888);
        smallAvatar = Bitmap.createScaledBitmap(smallAvatar, smallAvatar.getWidth() * multFactor, smallAvatar.getHeight() * multFactor, false);
        Canvas canvas = new Canvas(smallAvatar);
        Paint paint = new Paint();

        Bitmap headBitmap = null;
        Bitmap hatBitmap = null;

        // For a 32-high skin the head and hat are cut at fixed positions, which the else branch
        // gives at multFactor 1 as well.
        if (height == 32) {
            // Now let's extract the rectangles we are concerned with from the skin file
            // both the face and hat parts are 8 x 8 regions in the skin file
            headBitmap = Bitmap.createBitmap(bitmap, 8, 8, 8, 8);
            hatBitmap = Bitmap.createBitmap(bitmap, 40, 8, 8, 8);
        } else {
            headBitmap = Bitmap.createBitmap(bitmap, 8 * multFactor, 8 * multFactor, 8 * multFactor, 8 * multFactor);
            hatBitmap = Bitmap.createBitmap(bitmap, 40 * multFactor, 8 * multFactor, 8 * multFactor, 8 * multFactor);
        }

        //draw raw pixel data on canvas
        canvas.drawBitmap(headBitmap, 0, 0, paint);

        // The default Paint draws with SRC_OVER, so transparent hat pixels let the face underneath
        // show through.
        if (hatBitmap != null)
            canvas.drawBitmap(hatBitmap, 0, 0, paint);

        return smallAvatar;
    }

    /**
     * Performs the same legacy-to-64x64 conversion as convert32To64 but returns the bitmap instead
     * of saving it, and touches no files.
     */
    public static Bitmap buildSkinPreview(Bitmap skin, String skinModel) {

        skin = ensureSoftwareBitmap(skin);

        Bitmap fullSkin = Bitmap.createBitmap(64, 64, Config.ARGB_8888);
        Canvas canvas = new Canvas(fullSkin);
        Paint paint = new Paint();

        HashMap<String, int[]> legacyTextureMap = getLegacyPartRects(skinModel);

        HashMap<String, int[]> textureMap = getPartRects(skinModel);

        for (Map.Entry<String, int[]> entry : legacyTextureMap.entrySet()) {

            String key = entry.getKey();
            int[] sourceRect = entry.getValue();
            Bitmap sourceBodyBitmap = Bitmap.createBitmap(skin, sourceRect[0], sourceRect[1], sourceRect[2], sourceRect[3]);

            // If left flip..
            if (key.contains("_L_")) {
                sourceBodyBitmap = BitmapUtils.flipBitmap(sourceBodyBitmap, FlipDirection.HORIZONTAL);
            }

            int[] newRect = textureMap.get(key);
            Log.d("TRANSFORM", "64 Texture Key " + key + " Points " + newRect[0] + ", " + newRect[1] + ", " + newRect[2] + ", " + newRect[3]);

            canvas.drawBitmap(sourceBodyBitmap, newRect[0], newRect[1], paint);

        }

        return fullSkin;
    }

    /**
     * Generate Avatar from skin file
     *
     * @param skinFilePath
     * @return the avatar, or null if the file can't be decoded
     */
    public static Bitmap makeAvatarFromFile(String skinFilePath) {

        // A null path or missing file returns null rather than a placeholder, unlike makeAvatar's
        // handling of bad sizes.
        if (skinFilePath == null) {
            return null;
        }

        File skinFile = new File(skinFilePath);

        if (!skinFile.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps the alpha channel the hat overlay relies on. inPurgeable is ignored from
        // API 21 and inDither from API 24.
        options.inPreferredConfig = Config.ARGB_8888;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = true;

        Bitmap originalImage = null;

        try {
            // decodeFile reports undecodable data by returning null, which is handled below.
            originalImage = BitmapFactory.decodeFile(skinFilePath, options);
        } catch (Exception ex) {
            DebugLog.logWarning(DebugLog.callerTag(), "MakeAvatarImage Exception..");
        }

        if (originalImage == null) {

            return null;
        }

        return makeAvatar(originalImage);
    }


    /**
     * Write a metadata to a image file and save persistently
     *
     * @param filePath
     * @param extraData
     * @return true on success
     */
    public static boolean writeMetadata(String filePath, HashMap extraData) {

        DebugLog.logWarning("MetadataCheck", "start");

        if (extraData == null) {
            DebugLog.logError("MetadataCheck", "meta info is null");
            return false;
        }

        if (filePath == null)
            return false;

        // The packet is built from extraData and written in place into filePath, which must
        // contain .png for writeXmpString's temporary name.
        return writeXmpString(filePath, buildXmpPacket(extraData));
    }

    /**
     * Draws a front view of the figure and, with shouldDrawSecondLayer, a back view beside it.
     * Parts come from fixed texture coordinates, doubled for 128x128 skins; 32-high skins mirror
     * their single arm and leg for the other side. shouldDrawSecondLayerParts adds the overlay
     * layer to the front view and, when the back view is drawn, to the back as well. size is
     * compared with ALEX to pick the slim arm width; skin must not be null.
     */
    public static Bitmap makeThumbnail(Bitmap skin, String size, boolean shouldDrawSecondLayer, boolean shouldDrawSecondLayerParts) {

        Config config = Config.ARGB_8888;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = true;

        // The canvas is 32x32, or 33x33 when the back view is drawn.
        Bitmap smallAvatar = Bitmap.createBitmap(32 + (shouldDrawSecondLayer ? 1 : 0), 32 + (shouldDrawSecondLayer ? 1 : 0), config);

        // For 128x128 skins the empty canvas is enlarged to twice its size, so all positions below
        // are multiplied by 2.
        if (skin.getWidth() == 128 && skin.getHeight() == 128) {
            smallAvatar = Bitmap.createScaledBitmap(smallAvatar, smallAvatar.getWidth() * 2, smallAvatar.getHeight() * 2, false);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "128 Support " + skin.getWidth() + ", " + skin.getHeight() + " :: " + smallAvatar.getWidth() + ", " + smallAvatar.getHeight());

        Canvas canvas = new Canvas(smallAvatar);
        Paint paint = new Paint();

        Bitmap headBitmap;
        Bitmap bodyBitmap;
        Bitmap leftArmBitmap;
        Bitmap rightArmBitmap;
        Bitmap leftLegBitmap;
        Bitmap rightLegBitmap;

        Bitmap hatBitmap = null;
        Bitmap jacketBitmap = null;
        Bitmap leftSleeveBitmap = null;
        Bitmap rightSleeveBitmap = null;
        Bitmap leftPantBitmap = null;
        Bitmap rightPantsBitmap = null;

        boolean isAlex = size.equalsIgnoreCase("ALEX");

        // offset 1 for ALEX makes each arm 3 pixels wide and moves the front L arm one pixel
        // right, so it still ends where the body starts.
        int offset = isAlex ? 1 : 0;

        if (shouldDrawSecondLayer) {

            // draw the back view on the right side
            Bitmap backHeadBitmap;
            Bitmap backBodyBitmap;
            Bitmap backLeftArmBitmap;
            Bitmap backRightArmBitmap;
            Bitmap backLeftLegBitmap;
            Bitmap backRightLegBitmap;

            int multFactor = 1;

            // Doubles coordinates only for an exact 128x128 skin; other sizes use the 64-pixel
            // positions.
            if (skin.getWidth() == 128 && skin.getHeight() == 128) {
                multFactor = 2;
            }

            // A 32-high skin has one arm and one leg, so the other side is their mirror image.
            if (skin.getHeight() == 32) {

                backHeadBitmap = Bitmap.createBitmap(skin, 24, 8, 8, 8);
                backBodyBitmap = Bitmap.createBitmap(skin, 32, 20, 8, 12);

                backLeftArmBitmap = Bitmap.createBitmap(skin, 52, 20, 4 - offset, 12);
                backRightArmBitmap = flipBitmap(backLeftArmBitmap, FlipDirection.HORIZONTAL);

                backLeftLegBitmap = Bitmap.createBitmap(skin, 12, 20, 4, 12);
                backRightLegBitmap = flipBitmap(backLeftLegBitmap, FlipDirection.HORIZONTAL);

                Bitmap.createBitmap(skin, 56, 8, 8, 8);

            } else {

                backHeadBitmap = Bitmap.createBitmap(skin, 24 * multFactor, 8 * multFactor, 8 * multFactor, 8 * multFactor);
                backBodyBitmap = Bitmap.createBitmap(skin, 32 * multFactor, 20 * multFactor, 8 * multFactor, 12 * multFactor);
                // For ALEX the back arm starts one column earlier, (52 - 1) = 51, matching the
                // narrower layout of getPartRects.
                backLeftArmBitmap = Bitmap.createBitmap(skin, (52 - offset) * multFactor, 20 * multFactor, 4 * multFactor - offset * multFactor, 12 * multFactor);
                backRightArmBitmap = Bitmap.createBitmap(skin, (44 - offset) * multFactor, 52 * multFactor, 4 * multFactor - offset * multFactor, 12 * multFactor);
                backLeftLegBitmap = Bitmap.createBitmap(skin, 12 * multFactor, 20 * multFactor, 4 * multFactor, 12 * multFactor);
                backRightLegBitmap = Bitmap.createBitmap(skin, 28 * multFactor, 52 * multFactor, 4 * multFactor, 12 * multFactor);

                DebugLog.logWarning(DebugLog.callerTag(), "128 Support F&B " + backHeadBitmap.getWidth() + ", " + backHeadBitmap.getHeight());
            }

            // The back view sits right of the front view. At scale 1, its far arm starts at x 29
            // and, 4 pixels wide, ends at x 33, the width of the enlarged canvas.
            canvas.drawBitmap(backHeadBitmap, 21 * multFactor, 0, paint);
            canvas.drawBitmap(backBodyBitmap, 21 * multFactor, 8 * multFactor, paint);
            canvas.drawBitmap(backRightArmBitmap, (17 + offset) * multFactor, 8 * multFactor, paint);
            canvas.drawBitmap(backLeftArmBitmap, 29 * multFactor, 8 * multFactor, paint);
            canvas.drawBitmap(backRightLegBitmap, 21 * multFactor, 20 * multFactor, paint);
            canvas.drawBitmap(backLeftLegBitmap, 25 * multFactor, 20 * multFactor, paint);
        }

        // Front parts come from the same positions for every height; only the second arm and leg
        // differ, mirrored for legacy skins and taken from the lower half otherwise.
        if (skin.getHeight() == 32) {

            headBitmap = Bitmap.createBitmap(skin, 8, 8, 8, 8);
            bodyBitmap = Bitmap.createBitmap(skin, 20, 20, 8, 12);

            leftArmBitmap = Bitmap.createBitmap(skin, 44, 20, 4 - offset, 12);
            rightArmBitmap = flipBitmap(leftArmBitmap, FlipDirection.HORIZONTAL);

            leftLegBitmap = Bitmap.createBitmap(skin, 4, 20, 4, 12);
            rightLegBitmap = flipBitmap(leftLegBitmap, FlipDirection.HORIZONTAL);

            hatBitmap = Bitmap.createBitmap(skin, 40, 8, 8, 8);

        } else {

            // This multFactor is a separate variable scoped to the branch, recomputed with the
            // same 128x128 rule.
            int multFactor = 1;

            if (skin.getWidth() == 128 && skin.getHeight() == 128) {
                multFactor = 2;
            }

            headBitmap = Bitmap.createBitmap(skin, 8 * multFactor, 8 * multFactor, 8 * multFactor, 8 * multFactor);
            bodyBitmap = Bitmap.createBitmap(skin, 20 * multFactor, 20 * multFactor, 8 * multFactor, 12 * multFactor);
            leftArmBitmap = Bitmap.createBitmap(skin, 44 * multFactor, 20 * multFactor, 4 * multFactor - offset * multFactor, 12 * multFactor);
            rightArmBitmap = Bitmap.createBitmap(skin, 36 * multFactor, 52 * multFactor, 4 * multFactor - offset * multFactor, 12 * multFactor);
            leftLegBitmap = Bitmap.createBitmap(skin, 4 * multFactor, 20 * multFactor, 4 * multFactor, 12 * multFactor);
            rightLegBitmap = Bitmap.createBitmap(skin, 20 * multFactor, 52 * multFactor, 4 * multFactor, 12 * multFactor);

            if (shouldDrawSecondLayerParts) {
                hatBitmap = Bitmap.createBitmap(skin, 40 * multFactor, 8 * multFactor, 8 * multFactor, 8 * multFactor);
                jacketBitmap = Bitmap.createBitmap(skin, 20 * multFactor, 36 * multFactor, 8 * multFactor, 12 * multFactor);
                leftSleeveBitmap = Bitmap.createBitmap(skin, 44 * multFactor, 36 * multFactor, 4 * multFactor - offset * multFactor, 12 * multFactor);
                rightSleeveBitmap = Bitmap.createBitmap(skin, 52 * multFactor, 52 * multFactor, 4 * multFactor - offset * multFactor, 12 * multFactor);
                leftPantBitmap = Bitmap.createBitmap(skin, 4 * multFactor, 36 * multFactor, 4 * multFactor, 12 * multFactor);
                rightPantsBitmap = Bitmap.createBitmap(skin, 4 * multFactor, 52 * multFactor, 4 * multFactor, 12 * multFactor);
            }
        }

        // the front view is shifted right when no back view is drawn
        int leftOffset = shouldDrawSecondLayer ? 0 : 8;

        // Recomputed because the earlier copies live only inside their branches. With no back view
        // leftOffset is 8: head and body go to x 12, the arms to 8 and 20, and the legs to 12 and
        // 16, so the 16-wide figure is centered on the 32-wide canvas.
        int multFactor = 1;

        if (skin.getWidth() == 128 && skin.getHeight() == 128)
            multFactor = 2;

        //draw Head
        canvas.drawBitmap(headBitmap, (4 + leftOffset) * multFactor, 0, paint);

        //draw Body
        canvas.drawBitmap(bodyBitmap, (4 + leftOffset) * multFactor, 8 * multFactor, paint);

        //Draw left arm
        canvas.drawBitmap(leftArmBitmap, (0 + leftOffset + offset) * multFactor, 8 * multFactor, paint);

        //Draw right arm
        canvas.drawBitmap(rightArmBitmap, (8 + leftOffset + 4) * multFactor, 8 * multFactor, paint);

        //Draw left leg
        canvas.drawBitmap(leftLegBitmap, (4 + leftOffset) * multFactor, 20 * multFactor, paint);

        //Draw right leg
        canvas.drawBitmap(rightLegBitmap, (8 + leftOffset) * multFactor, 20 * multFactor, paint);

        // Overlays are drawn only after every base part, so they cover them.
        if (shouldDrawSecondLayerParts) {

            if (hatBitmap != null)
                canvas.drawBitmap(hatBitmap, (4 + leftOffset) * multFactor, 0, paint);

            if (jacketBitmap != null)
                canvas.drawBitmap(jacketBitmap, (4 + leftOffset) * multFactor, 8 * multFactor, paint);

            if (leftSleeveBitmap != null)
                canvas.drawBitmap(leftSleeveBitmap, (0 + leftOffset + offset) * multFactor, 8 * multFactor, paint);

            if (rightSleeveBitmap != null)
                canvas.drawBitmap(rightSleeveBitmap, (8 + leftOffset + 4) * multFactor, 8 * multFactor, paint);

            if (leftPantBitmap != null)
                canvas.drawBitmap(leftPantBitmap, (4 + leftOffset) * multFactor, 20 * multFactor, paint);

            if (rightPantsBitmap != null)
                canvas.drawBitmap(rightPantsBitmap, (8 + leftOffset) * multFactor, 20 * multFactor, paint);

            // The back overlays reuse the front overlay variables after the front copies have been
            // drawn. For a 32-high skin only the back hat is cut, and the other variables are
            // still null from the front pass, so only the hat is drawn.
            if (shouldDrawSecondLayer) {

                // draw the second layer of the back view
                Bitmap backHatBitmap;

                if (skin.getHeight() == 32) {
                    backHatBitmap = Bitmap.createBitmap(skin, 56, 8, 8, 8);
                } else {

                    multFactor = 1;

                    if (skin.getWidth() == 128 && skin.getHeight() == 128)
                        multFactor = 2;

                    backHatBitmap = Bitmap.createBitmap(skin, 56 * multFactor, 8 * multFactor, 8 * multFactor, 8 * multFactor);
                    jacketBitmap = Bitmap.createBitmap(skin, 32 * multFactor, 36 * multFactor, 8 * multFactor, 12 * multFactor);

                    leftSleeveBitmap = Bitmap.createBitmap(skin, (52 - offset) * multFactor, 36 * multFactor, 4 * multFactor - offset * multFactor, 12 * multFactor);

                    rightSleeveBitmap = Bitmap.createBitmap(skin, (60 - offset) * multFactor, 52 * multFactor, 4 * multFactor - offset * multFactor, 12 * multFactor);

                    leftPantBitmap = Bitmap.createBitmap(skin, 12 * multFactor, 36 * multFactor, 4 * multFactor, 12 * multFactor);

                    rightPantsBitmap = Bitmap.createBitmap(skin, 12 * multFactor, 52 * multFactor, 4 * multFactor, 12 * multFactor);

                }

                multFactor = 1;

                if (skin.getWidth() == 128 && skin.getHeight() == 128) {
                    multFactor = 2;
                }

                // draw Head
                if (backHatBitmap != null)
                    canvas.drawBitmap(backHatBitmap, 21 * multFactor, 0, paint);

                // draw Body
                if (jacketBitmap != null) {
                    canvas.drawBitmap(jacketBitmap, 21 * multFactor, 8 * multFactor, paint);
                }

                // Draw right arm
                if (rightSleeveBitmap != null)
                    canvas.drawBitmap(rightSleeveBitmap, (17 + offset) * multFactor, 8 * multFactor, paint);

                // Draw left arm
                if (leftSleeveBitmap != null)
                    canvas.drawBitmap(leftSleeveBitmap, 29 * multFactor, 8 * multFactor, paint);

                // Draw right leg
                if (rightPantsBitmap != null)
                    canvas.drawBitmap(rightPantsBitmap, 21 * multFactor, 20 * multFactor, paint);

                // Draw left leg
                if (leftPantBitmap != null)
                    canvas.drawBitmap(leftPantBitmap, 25 * multFactor, 20 * multFactor, paint);

            }
        }

        return smallAvatar;
    }

    /**
     * Rewrites filePath as a PNG with the same image rows and ancillary chunks, plus one
     * compressed iTXt chunk that holds metaData under the XMP key. Returns false when the copy or
     * the PNG read or write fails; a null metaData returns false before the file is touched.
     */
    public static boolean writeXmpString(String filePath, String metaData) {

        if (metaData == null) {
            Log.e("Metadata", "Error null metadata");
            return false;
        }

        // The original is first copied to a sibling "_tmp.png" file, which is the read source
        // while filePath is overwritten. filePath must contain ".png" for the
        // temp name, e.g. "a.png" becomes "a_tmp.png".
        StringBuilder sBuilder = new StringBuilder(filePath);
        // lastIndexOf returns -1 when .png is missing, and replace then throws
        // StringIndexOutOfBoundsException, which the catches here do not handle.
        sBuilder.replace(filePath.lastIndexOf(".png"), filePath.lastIndexOf(".png") + 4, "_tmp.png");
        String tempFile = sBuilder.toString();

        try {
            File sourceFile = new File(filePath);
            File tempFileOut = new File(tempFile);
            copyFile(sourceFile, tempFileOut);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return false;
        }

        PngReader metadataReader = null;
        PngWriter writer = null;
        try {

            File sourceFile = new File(tempFile);
            File outFile = new File(filePath);

            metadataReader = new PngReader(sourceFile);
            // The image info comes from the temporary copy, so size, bit depth and color type stay
            // the same, and true lets the writer overwrite the existing filePath.
            writer = new PngWriter(outFile, metadataReader.imgInfo, true);
            PngChunkITXT metadataChunk = new PngChunkITXT(writer.imgInfo);
            metadataChunk.setKeyVal("XML:com.adobe.xmp", metaData);

            // copy chunks from the source, except header, data, end and an existing XMP packet;
            // pixel data is written later by writeRows, and dropping the old packet makes repeated
            // writes replace it instead of adding a second one
            for (PngChunk chunk : metadataReader.getChunksList().getChunks()) {
                if ("IHDR".equals(chunk.id) || "IDAT".equals(chunk.id) || "IEND".equals(chunk.id)
                        || (chunk instanceof PngChunkITXT && "XML:com.adobe.xmp".equals(((PngChunkITXT) chunk).getKey())))
                    continue;
                writer.queueChunk(chunk);
            }

            // The new chunk is queued before writeRows, so it precedes the image data in the
            // output file.
            metadataChunk.setCompressed(true);
            writer.queueChunk(metadataChunk);

            // readRows loads every row into memory before the writer receives them, so the whole
            // image is held at once.
            writer.writeRows(metadataReader.readRows());
            metadataReader.end();
            writer.end();

            // The temporary copy is deleted only here; after a failed read or write it stays next
            // to the original.
            sourceFile.delete();

            return true;

        } catch (PngjInputException e) {
            e.printStackTrace();
            return false;
        } catch (PngjOutputException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) writer.close();
            if (metadataReader != null) metadataReader.close();
        }

    }

    /**
     * Decodes the file and passes it to makeThumbnail. A null path, missing file or undecodable
     * data returns null, as in makeAvatarFromFile.
     */
    public static Bitmap makeThumbnailFromFile(String skinFilePath, String size, boolean shouldDrawSecondLayer, boolean shouldDrawSecondLayerParts) {

        if (skinFilePath == null) {
            return null;
        }

        File skinFile = new File(skinFilePath);

        if (!skinFile.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.ARGB_8888;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = true;

        Bitmap originalImage = null;

        try {
            originalImage = BitmapFactory.decodeFile(skinFilePath, options);
        } catch (Exception ex) {
            DebugLog.logWarning(DebugLog.callerTag(), "MakeThumbnailImage Exception..");
        }

        if (originalImage == null) {
            return null;
        }

        return makeThumbnail(originalImage, size, shouldDrawSecondLayer, shouldDrawSecondLayerParts);
    }

    /**
     * Draws the figure layout of makeThumbnail at scale 1, but fills each front part's area with
     * light grey and draws only the part named by bodyPart over it. L and R names of a limb select
     * both sides; any other name leaves the grey silhouette plus the back view, when that is
     * drawn. size is compared with ALEX for the slim arm width.
     */
    public static Bitmap renderSkinPreview(Bitmap skin, String size, boolean shouldDrawSecondLayer, boolean shouldDrawSecondLayerParts, String bodyPart) {

        Config config = Config.ARGB_8888;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = true;

        Bitmap smallAvatar = Bitmap.createBitmap(32 + (shouldDrawSecondLayer ? 1 : 0), 32 + (shouldDrawSecondLayer ? 1 : 0), config);

        if (skin == null)
            return null;

        Canvas canvas = new Canvas(smallAvatar);
        Paint paint = new Paint();

        Bitmap headBitmap = null;
        Bitmap bodyBitmap = null;
        Bitmap leftArmBitmap = null;
        Bitmap rightArmBitmap = null;
        Bitmap leftLegBitmap = null;
        Bitmap rightLegBitmap = null;

        Bitmap hatBitmap = null;
        Bitmap jacketBitmap = null;
        Bitmap leftSleeveBitmap = null;
        Bitmap rightSleeveBitmap = null;
        Bitmap leftPantBitmap = null;
        Bitmap rightPantsBitmap = null;

        boolean isAlex = size.equalsIgnoreCase("ALEX");

        int offset = isAlex ? 1 : 0;

        if (shouldDrawSecondLayer) {

            // draw the back view on the right side
            Bitmap backHeadBitmap;
            Bitmap backBodyBitmap;
            Bitmap backLeftArmBitmap;
            Bitmap backRightArmBitmap;
            Bitmap backLeftLegBitmap;
            Bitmap backRightLegBitmap;

            // A skin exactly 64 high takes its second arm and leg from the lower half of the
            // texture; every other height mirrors the single limb.
            if (skin.getHeight() == 64) {

                backHeadBitmap = Bitmap.createBitmap(skin, 24, 8, 8, 8);
                backBodyBitmap = Bitmap.createBitmap(skin, 32, 20, 8, 12);
                backLeftArmBitmap = Bitmap.createBitmap(skin, 52 - offset, 20, 4 - offset, 12);
                backRightArmBitmap = Bitmap.createBitmap(skin, 44 - offset, 52, 4 - offset, 12);
                backLeftLegBitmap = Bitmap.createBitmap(skin, 12, 20, 4, 12);
                backRightLegBitmap = Bitmap.createBitmap(skin, 28, 52, 4, 12);

            } else {

                // Old Skin
                backHeadBitmap = Bitmap.createBitmap(skin, 24, 8, 8, 8);
                backBodyBitmap = Bitmap.createBitmap(skin, 32, 20, 8, 12);
                backLeftArmBitmap = Bitmap.createBitmap(skin, 52, 20, 4 - offset, 12);
                backRightArmBitmap = BitmapUtils.flipBitmap(backLeftArmBitmap, FlipDirection.HORIZONTAL);
                backLeftLegBitmap = Bitmap.createBitmap(skin, 12, 20, 4, 12);
                backRightLegBitmap = BitmapUtils.flipBitmap(backLeftLegBitmap, FlipDirection.HORIZONTAL);
                Bitmap.createBitmap(skin, 56, 8, 8, 8);
            }

            canvas.drawBitmap(backHeadBitmap, 21, 0, paint);
            canvas.drawBitmap(backBodyBitmap, 21, 8, paint);
            canvas.drawBitmap(backRightArmBitmap, 17 + offset, 8, paint);
            canvas.drawBitmap(backLeftArmBitmap, 29, 8, paint);
            canvas.drawBitmap(backRightLegBitmap, 21, 20, paint);
            canvas.drawBitmap(backLeftLegBitmap, 25, 20, paint);
        }

        // Only skins exactly 64 high get the overlay parts; the legacy branch below sets just the
        // hat.
        if (skin.getHeight() == 64) {

            headBitmap = Bitmap.createBitmap(skin, 8, 8, 8, 8);
            bodyBitmap = Bitmap.createBitmap(skin, 20, 20, 8, 12);

            leftArmBitmap = Bitmap.createBitmap(skin, 44, 20, 4 - offset, 12);
            rightArmBitmap = Bitmap.createBitmap(skin, 36, 52, 4 - offset, 12);
            leftLegBitmap = Bitmap.createBitmap(skin, 4, 20, 4, 12);
            rightLegBitmap = Bitmap.createBitmap(skin, 20, 52, 4, 12);

            if (shouldDrawSecondLayerParts) {
                hatBitmap = Bitmap.createBitmap(skin, 40, 8, 8, 8);
                jacketBitmap = Bitmap.createBitmap(skin, 20, 36, 8, 12);
                leftSleeveBitmap = Bitmap.createBitmap(skin, 44, 36, 4 - offset, 12);
                rightSleeveBitmap = Bitmap.createBitmap(skin, 52, 52, 4 - offset, 12);
                leftPantBitmap = Bitmap.createBitmap(skin, 4, 36, 4, 12);
                rightPantsBitmap = Bitmap.createBitmap(skin, 4, 52, 4, 12);
            }

        } else {

            // Old Skin
            headBitmap = Bitmap.createBitmap(skin, 8, 8, 8, 8);
            bodyBitmap = Bitmap.createBitmap(skin, 20, 20, 8, 12);
            leftArmBitmap = Bitmap.createBitmap(skin, 44, 20, 4 - offset, 12);
            rightArmBitmap = BitmapUtils.flipBitmap(leftArmBitmap, FlipDirection.HORIZONTAL);

            leftLegBitmap = Bitmap.createBitmap(skin, 4, 20, 4, 12);
            rightLegBitmap = BitmapUtils.flipBitmap(leftLegBitmap, FlipDirection.HORIZONTAL);

            hatBitmap = Bitmap.createBitmap(skin, 40, 8, 8, 8);

        }

        // the front view is shifted right when no back view is drawn
        int leftOffset = shouldDrawSecondLayer ? 0 : 8;

        // Grey rectangles are sized from the part bitmaps, so they cover exactly the area each
        // part would occupy; the back view gets no grey fill.
        paint.setColor(Color.LTGRAY);

        //draw Head
        canvas.drawRect(4 + leftOffset, 0, (4 + leftOffset) + headBitmap.getWidth(), headBitmap.getHeight(), paint);
        //draw Body
        canvas.drawRect(4 + leftOffset, 8, (4 + leftOffset) + bodyBitmap.getWidth(), 8 + bodyBitmap.getHeight(), paint);
        //Draw left arm
        canvas.drawRect(0 + leftOffset + offset, 8, (0 + leftOffset + offset) + leftArmBitmap.getWidth(), 8 + leftArmBitmap.getHeight(), paint);
        //Draw right arm
        canvas.drawRect(8 + leftOffset + 4, 8, (8 + leftOffset + 4) + rightArmBitmap.getWidth(), 8 + rightArmBitmap.getHeight(), paint);
        //Draw left leg
        canvas.drawRect(4 + leftOffset, 20, (4 + leftOffset) + leftLegBitmap.getWidth(), 20 + leftLegBitmap.getHeight(), paint);
        //Draw right leg
        canvas.drawRect(8 + leftOffset, 20, (8 + leftOffset) + rightLegBitmap.getWidth(), 20 + rightLegBitmap.getHeight(), paint);

        // A switch on a null bodyPart throws NullPointerException.
        switch (bodyPart) {

            case "SKIN_HEAD":
                canvas.drawBitmap(headBitmap, 4 + leftOffset, 0, paint);

                if (shouldDrawSecondLayerParts) {

                    if (hatBitmap != null) {
                        canvas.drawBitmap(hatBitmap, 4 + leftOffset, 0, paint);
                    }

                    // Both branches cut the back hat at (56, 8), the same place in either layout,
                    // and it is drawn at x 21 in the back view.
                    if (shouldDrawSecondLayer) {
                        if (skin.getHeight() == 64) {
                            hatBitmap = Bitmap.createBitmap(skin, 56, 8, 8, 8);
                        } else {
                            hatBitmap = Bitmap.createBitmap(skin, 56, 8, 8, 8);
                        }

                        // draw the second layer

                        if (hatBitmap != null) {
                            canvas.drawBitmap(hatBitmap, 21, 0, paint);
                        }
                    }
                }

                break;

            case "SKIN_BODY":
                canvas.drawBitmap(bodyBitmap, 4 + leftOffset, 8, paint);

                if (shouldDrawSecondLayerParts) {

                    if (jacketBitmap != null) {
                        canvas.drawBitmap(jacketBitmap, 4 + leftOffset, 8, paint);
                    }

                    if (shouldDrawSecondLayer) {
                        // Only skins exactly 64 high have a back jacket here; for others
                        // jacketBitmap is still the front value, null for legacy skins, so nothing
                        // is drawn.
                        if (skin.getHeight() == 64) {
                            jacketBitmap = Bitmap.createBitmap(skin, 32, 36, 8, 12);
                        }

                        // draw the second layer

                        if (jacketBitmap != null) {
                            canvas.drawBitmap(jacketBitmap, 21, 8, paint);
                        }
                    }
                }
                break;

            // Both arm names draw both arms, and the overlays apply only when
            // shouldDrawSecondLayerParts is set.
            case "SKIN_ARM_L":
            case "SKIN_ARM_R":
                canvas.drawBitmap(leftArmBitmap, 0 + leftOffset + offset, 8, paint);
                canvas.drawBitmap(rightArmBitmap, 8 + leftOffset + 4, 8, paint);

                if (shouldDrawSecondLayerParts) {

                    if (leftSleeveBitmap != null) {
                        canvas.drawBitmap(leftSleeveBitmap, 0 + leftOffset + offset, 8, paint);
                    }

                    if (rightSleeveBitmap != null) {
                        canvas.drawBitmap(rightSleeveBitmap, 8 + leftOffset + 4, 8, paint);
                    }

                    if (shouldDrawSecondLayer) {

                        // For legacy skins the sleeve variables stay null, so the back view gets
                        // no sleeves.
                        if (skin.getHeight() == 64) {
                            leftSleeveBitmap = Bitmap.createBitmap(skin, 52 - offset, 36, 4 - offset, 12);
                            rightSleeveBitmap = Bitmap.createBitmap(skin, 60 - offset, 52, 4 - offset, 12);
                        }

                        if (rightSleeveBitmap != null)
                            canvas.drawBitmap(rightSleeveBitmap, 17 + offset, 8, paint);

                        if (leftSleeveBitmap != null)
                            canvas.drawBitmap(leftSleeveBitmap, 29, 8, paint);
                    }

                }
                break;
            // Both leg names draw both legs, mirroring the arm case.
            case "SKIN_LEG_L":
            case "SKIN_LEG_R":

                canvas.drawBitmap(leftLegBitmap, 4 + leftOffset, 20, paint);
                canvas.drawBitmap(rightLegBitmap, 8 + leftOffset, 20, paint);

                if (shouldDrawSecondLayerParts) {

                    if (leftPantBitmap != null)
                        canvas.drawBitmap(leftPantBitmap, 4 + leftOffset, 20, paint);

                    if (rightPantsBitmap != null)
                        canvas.drawBitmap(rightPantsBitmap, 8 + leftOffset, 20, paint);

                    if (shouldDrawSecondLayer) {

                        // As for the sleeves, legacy skins leave both pant variables null and draw
                        // no back pants.
                        if (skin.getHeight() == 64) {
                            leftPantBitmap = Bitmap.createBitmap(skin, 12, 36, 4, 12);
                            rightPantsBitmap = Bitmap.createBitmap(skin, 12, 52, 4, 12);
                        }

                        if (rightPantsBitmap != null)
                            canvas.drawBitmap(rightPantsBitmap, 21, 20, paint);

                        if (leftPantBitmap != null)
                            canvas.drawBitmap(leftPantBitmap, 25, 20, paint);
                    }
                }
                break;

            default:
                break;
        }

        return smallAvatar;
    }

    /**
     * Delete files with a prefix
     *
     * @param folder
     * @param prefix
     */
    public static void deleteFilesWithPrefix(StorageFolder folder, String prefix) {

        try {

            String path = Application.getAppContext().getFilesDir().getAbsolutePath() + getFolderSuffix(folder);
            File dir = new File(path);

            if (!dir.exists()) {
                dir.mkdirs();
                return;
            }

            if (dir.isDirectory()) {
                String[] children = dir.list();

                for (int i = 0; i < children.length; i++) {

                    File f = new File(dir, children[i]);

                    if (f.isDirectory())
                        continue;

                    String name = f.getName();

                    if (name.startsWith(prefix))
                        f.delete();
                }
            }

        } catch (Exception exp) {

            exp.printStackTrace();
        }


    }

    /**
     * Delete a file; returns whether it no longer exists
     */
    public static boolean resetFile(String filePath) {

        // Returns true when the file is gone afterwards, including when it never existed; false
        // means a null path or a delete that left the file in place.
        DebugLog.logWarning(DebugLog.callerTag(), "Reset... " + filePath);

        if (filePath == null)
            return false;

        File jsonFile = new File(filePath);

        if (jsonFile.exists())
            jsonFile.delete();

        if (!jsonFile.exists())
            return true;

        return false;

    }

    /**
     * Export a image to storage and add it to the gallery
     *
     * @param context
     * @param bitmap
     * @param defaultName
     * @return the exported file path, or null on failure
     */
    public static String exportSkin(Context context, ContentResolver contentResolver, Bitmap bitmap, String defaultName, String basePath) {

        // A null or empty name becomes a fixed prefix plus the current time in milliseconds, and
        // .png is appended when missing.
        if (defaultName == null || defaultName.equals("")) {
            defaultName = "PelnedexSkin_" + System.currentTimeMillis();
        }

        if (!defaultName.endsWith(".png")) {
            defaultName = defaultName.concat(".png");
        }

        // saveToExternalDir writes inside the app's files directory; the shared-storage and
        // MediaStore copies come from addImageToGallery, which runs only after a successful save.
        String result = BitmapUtils.saveToExternalDir(bitmap, defaultName, BitmapUtils.StorageFolder.Export);

        if (result != null) {
            addImageToGallery(context, result);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "FileName : " + defaultName + ", " + result);

        return result;
    }

    /**
     * Overlay the non-transparent pixels of skin onto a copy of baseBitmap,
     * within the area both bitmaps cover
     *
     * @param baseBitmap
     * @param skin
     * @return the combined bitmap
     */
    public static Bitmap overlayOpaquePixels(Bitmap baseBitmap, Bitmap skin) {

        // The base is copied as a mutable ARGB_8888 bitmap, so the caller's bitmap is not changed.
        Bitmap resultBitmap = baseBitmap.copy(Config.ARGB_8888, true);

        try {

            // Only the overlapping top-left area is visited, so a 64x64 skin on a 64x32 base
            // changes only the top 32 rows.
            int minWidth = Math.min(skin.getWidth(), baseBitmap.getWidth());
            int minHeight = Math.min(skin.getHeight(), baseBitmap.getHeight());

            for (int i = 0; i < minWidth; i++) {
                for (int j = 0; j < minHeight; j++) {
                    int color = skin.getPixel(i, j);

                    int alpha = Color.alpha(color);

                    // Every pixel with alpha above zero, partly transparent ones included,
                    // replaces the base pixel without blending.
                    if (alpha == 0) {
                        continue;
                    } else {
                        resultBitmap.setPixel(i, j, color);
                    }
                }
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * Copies the rectangles of one body part from skin onto a mutable copy of baseBitmap at the
     * same coordinates. Drawing uses SRC_OVER, so transparent skin pixels keep the base color. The
     * table follows the base's height, and L and R limb names are widened to both sides and
     * layers, as in extractSkinPart.
     */
    public static Bitmap overlaySkinPart(Bitmap baseBitmap, Bitmap skin, String bodyPart, String skinModel) {

        Bitmap canvasBitmap = baseBitmap.copy(Config.ARGB_8888, true);

        Canvas canvas = new Canvas(canvasBitmap);
        Paint paint = new Paint();

        Map<String, int[]> skinPartRects = null;

        // The table is chosen by the base's height, not the skin's, so both bitmaps are expected
        // to share one layout.
        if (canvasBitmap.getHeight() == 64)
            skinPartRects = getPartRects(skinModel);
        else
            skinPartRects = getLegacyPartRects(skinModel);

        HashMap<String, int[]> extractPartRects = new HashMap<>();

        Iterator<Map.Entry<String, int[]>> it = skinPartRects.entrySet().iterator();

        //sorting out Body Parts from HashMap
        if (bodyPart.contentEquals("SKIN_ARM_L") || bodyPart.contentEquals("SKIN_ARM_R")) {
            bodyPart = "SKIN_ARM";
        } else if (bodyPart.contentEquals("SKIN_LEG_L") || bodyPart.contentEquals("SKIN_LEG_R")) {
            bodyPart = "SKIN_LEG";
        }

        while (it.hasNext()) {
            Map.Entry<String, int[]> pair = it.next();
            if (pair.getKey().toString().startsWith(bodyPart)) {
                extractPartRects.put(pair.getKey(), pair.getValue());
            }
        }

        Set set = extractPartRects.entrySet();

        for (Object aSet : set) {

            Map.Entry mentry = (Map.Entry) aSet;
            int[] rect = (int[]) mentry.getValue();
            Bitmap extractedPart = Bitmap.createBitmap(skin, rect[0], rect[1], rect[2], rect[3]);

            canvas.drawBitmap(extractedPart, rect[0], rect[1], paint);
        }

        return canvasBitmap;
    }

    /**
     * Writes a PNG to the files directory plus folder suffix and overwrites any file of that name.
     * It returns the path even when writing failed, because the exception is only logged.
     */
    public static String saveBitmap(Bitmap bitmap, String filename, StorageFolder folder) {

        String exportFolder = Application.getAppContext().getFilesDir().getAbsolutePath() + getFolderSuffix(folder);

        File exportDir = new File(exportFolder);

        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }


        if (!filename.endsWith(".png")) {
            filename = filename.concat(".png");
        }

        File file = new File(exportDir, filename);

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    public static String saveToExternalDir(Bitmap bitmap, String filename, StorageFolder folder) {
        // Writes inside the app's files directory, with the folder suffix nested under an extra
        // fixed subfolder. For Export the suffix repeats that same folder name, giving two nested
        // folders of the same name.
        String exportFolder = Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex" + getFolderSuffix(folder);

        DebugLog.logWarning(DebugLog.callerTag(), "External Dir Path " + exportFolder);

        File exportDir = new File(exportFolder);

        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }


        if (!filename.endsWith(".png")) {
            filename = filename.concat(".png");
        }

        DebugLog.logWarning(DebugLog.callerTag(), "External Dir Path " + exportFolder + " : " + filename + " :: " + exportDir.exists());

        File file = new File(exportDir, filename);

        try {

            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike saveBitmap, a failure here returns null, which exportSkin uses to skip the
            // gallery step.
            return null;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "File.. check.. " + file.exists() + " :: " + file.length() + " :: " + bitmap.getWidth() + ", " + bitmap.getHeight());

        return file.getAbsolutePath();
    }

    /**
     * Writes to an exact path without creating parent directories. A missing parent makes
     * FileOutputStream throw, which is logged, and the path is returned anyway.
     */
    public static String saveToPath(Bitmap bitmap, String path) {

        File file = new File(path);

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Same as saveBitmap but under the application cache directory, deleting any existing file
     * first; Android may remove cache files when storage runs low.
     */
    public static String saveToCacheDir(Bitmap bitmap, String filename, StorageFolder folder) {
        String finalPath = Application.getAppContext().getCacheDir().getAbsolutePath() + getFolderSuffix(folder);

        File exportDir = new File(finalPath);

        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }


        if (!filename.endsWith(".png")) {
            filename = filename.concat(".png");
        }

        File file = new File(exportDir, filename);

        // The old file is deleted and a new File object is made before writing, as in saveToCache.
        if (file.exists()) {
            file.delete();
            file = new File(exportDir, filename);
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Writes to the given context's cache directory plus the folder suffix, the location
     * loadFromCache reads, so the two pair up for the same folder and filename.
     */
    public static String saveToContextCache(Context context, Bitmap skin, String filename, StorageFolder folder) {

        String finalPath = context.getCacheDir() + BitmapUtils.getFolderSuffix(folder);

        DebugLog.logWarning(DebugLog.callerTag(), "DirPath : " + finalPath);

        File exportDir = new File(finalPath);

        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        if (!filename.endsWith(".png")) {
            filename = filename.concat(".png");
        }

        File file = new File(exportDir, filename);

        try {
            FileOutputStream out = new FileOutputStream(file);
            skin.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }


    /**
     * Produces a backgroundWidth by backgroudHeight image with originalBitmap fitted and centered,
     * plus a blurred fillColor shadow near its outline. The shadow shape is the part of the
     * shifted copy that the unshifted original does not cover, so only the crescent on the offset
     * side becomes shadow.
     */
    public static Bitmap createShadow(Bitmap originalBitmap, int backgroudHeight, int backgroundWidth, int fillColor, int shadowSize, float offsetX, float offsetY) {

        Bitmap shadowSrcBitmap;
        Matrix mtx;
        Matrix offsetMtx;
        Canvas canvas;

        // Create mask where shadow will go
        shadowSrcBitmap = Bitmap.createBitmap(backgroundWidth, backgroudHeight, Config.ALPHA_8);
        // Take original bitmap and fit inside my source bitmap
        mtx = new Matrix();
        // ScaleToFit.CENTER keeps the aspect ratio and centers the original inside the background
        // size.
        RectF src = new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        RectF dst = new RectF(0, 0, backgroundWidth, backgroudHeight);
        mtx.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        offsetMtx = new Matrix(mtx);
        // The shift is applied after the fit transform, so offsetX and offsetY are in output
        // pixels, not source pixels.
        offsetMtx.postTranslate(offsetX, offsetY);

        // The mask is ALPHA_8, so it stores only coverage; the shadow color comes from fillColor
        // when the mask is drawn.
        canvas = new Canvas(shadowSrcBitmap);
        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Draw original image
        canvas.drawBitmap(originalBitmap, mtx, tempPaint);

        // Draw original image again using SRC_OUT Xfer mode to remove the shadow inside
        tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // Draw original image again using SRC_OUT xfer mode to make only shadow around edges
        canvas.drawBitmap(originalBitmap, offsetMtx, tempPaint);

        // Create BlurMaskFilter
        BlurMaskFilter blurFilter = new BlurMaskFilter(shadowSize, Blur.INNER);
        // Blur.INNER blurs only inside the mask's edges, with shadowSize as the radius.
        Paint shadowPaint = new Paint();
        shadowPaint.reset();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(fillColor);
        shadowPaint.setMaskFilter(blurFilter);
        shadowPaint.setFilterBitmap(true);

        Bitmap rectImageBP = Bitmap.createBitmap(backgroundWidth, backgroudHeight, Config.ARGB_8888);
        canvas = new Canvas(rectImageBP);
        // Draw shadow mask using shadow paint
        canvas.drawBitmap(shadowSrcBitmap, 0, 0, shadowPaint);
        // Draw the actual image on top
        canvas.drawBitmap(originalBitmap, mtx, null);
        // The mask is recycled once drawn; the returned bitmap is new and belongs to the caller.
        shadowSrcBitmap.recycle();
        return rectImageBP;
    }

    // ── URL Resolution ──────────────────────────────────────────────────────

    /**
     * Resolve a URL to its local file path.
     * If the URL is already a local path it is returned as-is.
     * Otherwise downloads the remote resource via NetworkManager and returns the local file path.
     */
    public static String resolveUrl(String url) {

        if (url == null)
            return null;

        String lower = url.toLowerCase();

        // The scheme test ignores case; whatever downloadFile returns, null included, is passed
        // through unchanged.
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return UserSession.getInstance().downloadFile(url, null, null);
        }

        // Already a local path
        return url;
    }

    /**
     * Returns the path of a 64x64 version of the skin file.
     * Skins that are already 64 pixels high are returned as-is; other skins
     * are converted and saved to the temp folder.
     */
    public static String loadSkinAvatar(String filePath, String model) {

        if (filePath == null)
            return null;

        File file = new File(filePath);
        if (!file.isDirectory() && file.exists()) {

            Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            // A decoded bitmap 64 high, whatever its width, counts as already converted. Any other
            // size goes to convert32To64, which returns a new path in the Temp folder.
            if (bitmap != null && bitmap.getHeight() != 0 && bitmap.getWidth() != 0) {

                if (bitmap.getHeight() == 64) {
                    return filePath;
                }

                return convert32To64(bitmap, model);
            }
        }

        return null;
    }

    /**
     * Convert a Bitmap to a raw byte array (RGBA pixel data).
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        try {
            // Bytes come out in the bitmap's memory order, R, G, B, A per pixel for ARGB_8888 with
            // premultiplied color, which decodeRawPixels reads back. The 4-bytes-per-pixel size
            // matches ARGB_8888 only; a format with more bytes per pixel makes copyPixelsToBuffer
            // throw because the buffer is too small.
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
            bitmap.copyPixelsToBuffer(byteBuffer);
            return byteBuffer.array();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Copy the source file to the destination file.
     */
    public static void copyStream(File src, File dst) throws IOException {

        InputStream in = null;

        try {

            OutputStream out = null;

            try {

                in = new FileInputStream(src);
                out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();

            } finally {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copy an asset file from the APK assets to a destination path on disk.
     */
    public static void copyAsset(Context context, String assetFilename, String targetFilePath) {

        // Streams an asset to targetFilePath in 128-byte chunks and overwrites any existing file.
        // Parent directories are not created, and errors are only logged, so callers cannot tell
        // whether the copy happened.
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        File outFile = null;
        FileOutputStream fos = null;

        try {
            in = assetManager.open(assetFilename);

            outFile = new File(targetFilePath);

            int size = 128;
            byte buffer[] = new byte[128];
            fos = new FileOutputStream(outFile);

            while (true) {
                int read = in.read(buffer, 0, size);
                // Only a negative count ends the loop; a count of zero writes nothing and reads
                // again.
                if (read < 0) {
                    break;
                }
                fos.write(buffer, 0, read);
            }

            fos.flush();
            fos.close();
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The closes in finally cover the error path, where the closes inside the try were
                // skipped.
                if (in != null)
                    in.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
