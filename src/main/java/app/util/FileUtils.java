/*
 * Collects file and media helpers: writing text files under the app's files directory and copying
 * them into the shared Documents collection through MediaStore, turning content and file URIs into
 * a map of path, size and MIME type, zipping a file or folder, building a device id, requesting
 * storage permission and loading square thumbnails through Fresco. saveTextToFile builds the
 * target folder and name and hands them to writeTextFile. writeTextFile writes the text and then
 * calls insertIntoMediaStore for a shared copy. getFileInfo picks a lookup by URI authority and
 * scheme, then delegates to queryMediaInfo or queryDownloadInfo.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.Application;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class FileUtils {


    /**
     * Android resource names cannot hold dots or dashes, so these become underscores before the
     * lookup. For example, "pack.name-v2" becomes "pack_name_v2". When no string resource has that
     * name, the converted name itself is returned rather than null. A null name returns null.
     */
    public static String resolveStringResource(Context context, String resName) {
        if (resName == null) return null;

        resName = resName.replace(".", "_");
        resName = resName.replace("-", "_");

        int resID = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return resID != 0 ? context.getString(resID) : resName;
    }

    /**
     * Creates <filesDir>/Pelnedex and, if given, a subfolder. When the subfolder already exists, a
     * sibling "<path>.mcpack" file is deleted. Returns true whatever the mkdirs and delete calls
     * report.
     */
    public static boolean ensureAppDir(String path) {
        String directory = Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex";
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (path != null && path.length() > 0) {
            directory += "/" + path;
            dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            } else {
                dir.delete();
                dir.mkdirs();
                String zipFile = directory + ".mcpack";
                File file = new File(zipFile);
                if (file.exists()) file.delete();
            }
        }
        return true;
    }

    /**
     * Copies an existing file into MediaStore's external Files collection under Documents, or
     * Documents/<pack> when pack is non-empty, keeping its name and using a MIME type taken from
     * its extension. Returns null when the file is missing or when any step throws; the exception
     * is printed and not rethrown.
     */
    private static String insertIntoMediaStore(String filePath, String pack) {
        Context context = Application.getAppContext();
        File file = new File(filePath);
        if (!file.exists()) {
            DebugLog.logWarning(DebugLog.callerTag(), "Not exist file..");
            return null;
        }
        String path = null;
        try {
            String filename = file.getName();
            String mime = FileUtils.getMimeType(file);
            DebugLog.logWarning(DebugLog.callerTag(), "StoreExternal DEBUG] " + filename + ", "+ mime);
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE,  mime);
            // For example, pack "maps" gives the relative path "Documents/maps", and a null or
            // empty pack gives plain "Documents".
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + ((pack != null && pack.length() > 0) ? "/" + pack : "") );

            Uri uri = context.getContentResolver().insert( MediaStore.Files.getContentUri("external"), contentValues);

            OutputStream os = context.getContentResolver().openOutputStream(uri);
            InputStream is = new FileInputStream(file);
            byte[] buffer = new byte[2048];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            is.close();
            os.close();
            // This is the path component of the new content URI, not a filesystem path.
            path = uri.getPath();

        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugLog.logWarning(DebugLog.callerTag(), "StoreExternal DEBUG]" + path );
        return path;
    }

    /**
     * Writes body to directory/path in the platform default charset, then copies the file into
     * MediaStore. Returns null if writing throws. Otherwise it returns the MediaStore path, or the
     * local absolute path when the MediaStore copy returns null.
     */
    public static String writeTextFile( File directory, String path, String body) {
        File file = new File(directory, path);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            OutputStreamWriter writerStream = new OutputStreamWriter(fos);

            writerStream.write(body);
            // Closing the writer is what pushes its buffered characters into the file.
            writerStream.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (fos != null) {
                try { fos.close(); } catch (IOException ignore) { }
            }
            return null;
        }

        DebugLog.logWarning(DebugLog.callerTag(),"File.. check.. " + file.exists() + " :: " + file.length());

        String insert = insertIntoMediaStore( file.getAbsolutePath(), null);
        return (insert != null) ? insert : file.getAbsolutePath();
    }

    /**
     * Writes into the app folder under getFilesDir, or its pack subfolder, creating both as
     * needed. The extension works with or without a leading dot and is appended only when missing.
     * For example, ("notes", "txt") and ("notes.txt", ".txt") both give notes.txt. Neither
     * filename nor extension may be null.
     */
    public static String saveTextToFile(String text, String filename, String pack, String extension) {

        String directory = Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex";
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (pack != null && pack.length() > 0) {
            directory += "/" + pack;
            dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        if (extension.startsWith("."))
            extension = extension.substring(1);

        if (!filename.endsWith("." + extension))
            filename += "." + extension;

        return writeTextFile(dir, filename, text);
    }

    /**
     * Hashes the UTF-8 bytes of ANDROID_ID with SHA-1 and passes the 20-byte digest to
     * UUID.nameUUIDFromBytes, which MD5-hashes it into a name-based UUID. The same ANDROID_ID
     * therefore gives the same id on every call. Returns null if any step throws, for example when
     * ANDROID_ID is null and getBytes fails.
     */
    public static String getDeviceId() {
        String unique = Settings.Secure.getString(Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String checksum = unique;

        try {
            MessageDigest hasher = MessageDigest.getInstance("SHA-1");

            byte[] hash = null;
            // this fixed ANDROID_ID value gets a random id instead
            if ("9774d56d682e549c".equals(unique)) {
                // A new random UUID is made on each call, so for this value the id is not stable
                // across calls.
                checksum = UUID.randomUUID().toString();
                DebugLog.logWarning(DebugLog.callerTag(), "ANDROID ID : RANDOM UUID[" + checksum + "]");
                return checksum;
            }
            else {
                hash = hasher.digest(unique.getBytes("UTF-8"));
            }

            if (hash != null) {
                UUID generate = UUID.nameUUIDFromBytes(hash);
                try {
                    DebugLog.logWarning(DebugLog.callerTag(),"ANDROID ID : ["+ unique + "] UUID [" + generate.toString() + "]");
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                if (generate != null) {
                    checksum = generate.toString();
                    return checksum;
                }

                StringBuilder stringBuilder = new StringBuilder();
                for (byte element : hash) {
                    stringBuilder.append(String.format("%02X", element));
                }
                checksum = stringBuilder.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return checksum;
    }

    /**
     * Reads the _data, mime_type and _size columns of the first row only. It returns them as a map
     * with keys path, mime and size, with size stored as an Integer. A null path becomes "" and a
     * null MIME becomes application/octet-stream. Returns null for a null cursor or no rows. The
     * finally closes the cursor on every path. If a column is missing, getColumnIndexOrThrow's
     * exception propagates to the caller.
     */
    private static Hashtable queryMediaInfo(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String sizeColumn = "_size";
        final String mimeColumn = "mime_type";
        final String[] projection = {column, mimeColumn, sizeColumn};

        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                String path = cursor.getString(columnIndex);
                String mime = cursor.getString(cursor.getColumnIndexOrThrow(mimeColumn));
                int size = cursor.getInt(cursor.getColumnIndexOrThrow(sizeColumn));
                Hashtable map = new Hashtable();
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                if (path == null) { path = ""; }
                map.put("path", path);
                map.put("mime", mime);
                map.put("size", size);
                return map;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Same lookup as queryMediaInfo but without mime_type, so the map holds only path and size,
     * and callers get no mime key from the downloads branch.
     */
    private static Hashtable queryDownloadInfo(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String sizeColumn = "_size";
        final String[] projection = {column, sizeColumn};
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                String path = cursor.getString(index);
                int size = cursor.getInt(cursor.getColumnIndexOrThrow(sizeColumn));
                Hashtable map = new Hashtable();
                if (path == null) { path = ""; }
                map.put("path", path);
                map.put("size", size);
                return map;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Scans backward for the last dot and returns the text after it. For example, "a.tar.gz" gives
     * "gz". A dot at index 0 is never checked, so ".hidden" gives "", and "file." or a name
     * without a dot also gives "".
     */
    private static String getFileExtension(String filename) {
        char[] arrChar = filename.toCharArray();
        String result = "";
        for(int i=arrChar.length-1;i>0;i--) {
            if( arrChar[i] == '.' ) {
                result = filename.substring(i+1, filename.length() );
                break;
            }
        }
        return result;
    }

    /**
     * Document URIs are matched by provider authority, then content URIs, then file URIs. Any
     * other scheme, an unrecognized document provider, or a non-primary external storage volume
     * falls through to null. Every non-null map has path and size; mime is absent only for the
     * downloads case.
     */
    public static Hashtable getFileInfo(Context context, Uri uri) {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageUri(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id here has the form "<volume>:<path>" and must contain a colon. For
                // "primary:Download/a.txt" the path becomes <filesDir>/Download/a.txt, inside the
                // app's own files directory. The size is that file's length, or 0 if the file does
                // not exist.
                final String[] split = docId.split(":");
                String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    Hashtable map = new Hashtable();
                    map.put("path", Application.getAppContext().getFilesDir().getAbsolutePath() + "/" + split[1]);
                    File file = new File((String) map.get("path"));
                    map.put("size", (int) file.length());
                    map.put("mime", "application/octet-stream");
                    return map;
                }

            }
            // DownloadsProvider
            else if (isDownloadsUri(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a numeric row id of public_downloads. A non-numeric
                // id throws NumberFormatException out of this method.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return queryDownloadInfo(context, contentUri, null, null);
            }
            // MediaProvider
            else if (isMediaDocumentUri(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // For example, "image:42" selects the Images table and queries the row with _id
                // 42. Types other than image, video or audio return null.
                final String type = split[0];

                Uri mediaUri = null;
                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (mediaUri == null) return null;

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };
                return queryMediaInfo(context, mediaUri, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Copy the picture into a local temp file
            if (isGooglePhotosUri(uri)) {
                // The content is decoded to a Bitmap and passed with a new temp file's path,
                // ending in .png, to BitmapWriter.saveAsBmp. The map's path and size are then
                // replaced with that file's, while mime keeps the provider's value. If the query
                // returned null, map.put throws, the exception is printed, and null is returned.
                Hashtable map = queryMediaInfo(context, uri, null, null);
                try {

                    ContentResolver resolver = context.getContentResolver();
                    InputStream ips = resolver.openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(ips);
                    if (ips != null) ips.close();

                    File cacheFile = File.createTempFile( "temp", ".png" );
                    BitmapWriter writer = new BitmapWriter();
                    writer.saveAsBmp(bitmap, cacheFile.getAbsolutePath() );

                    map.put("path", cacheFile.getAbsolutePath());

                    File cached = new File(cacheFile.getAbsolutePath());
                    map.put("size", (int) cached.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
            // Other content URIs are queried directly. This needs a provider that exposes _data,
            // mime_type and _size.
            return queryMediaInfo(context, uri, null, null);

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // The URI path is used as given. The size comes from the file, or is 0 if it is
            // absent, and the MIME type is a fixed generic one.
            Hashtable map = new Hashtable();
            map.put("path", uri.getPath());
            File file = new File((String) map.get("path"));
            map.put("size", (int) file.length());
            map.put("mime", "application/octet-stream");

            return map;
        }

        return null;
    }

    /**
     * The window token comes from the focused view, so nothing happens when there is no activity
     * or no focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocumentUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
    }

    /**
     * @param file The file to check.
     * @return MIME type for the file's extension, or an empty string if unknown.
     */
    private static String getMimeType(File file) {
        String extension = getFileExtension(file.getName());
        if (MimeTypeMap.getSingleton().hasExtension(extension))
        {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return "";
    }

    /**
     * request storge permission..
     * @param activity  Request activity
     */
    public static boolean ensureStoragePermission(Activity activity) {
        // Returns true when the SDK is 13 or higher, or when both read and write are already
        // granted. Otherwise it requests both in one call with request code 9990 and returns
        // false. The user's answer arrives only in onRequestPermissionsResult under that code.
        // Whichever rationale flag is set, the same request is made. Any exception also yields
        // false.
        try {
            // Android 13 이상은 permission 이 필요하지 않음..
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true;
            if ( ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9990);
                } else if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9990);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9990);
                }
                return false;
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 썸네일 이미지 postprocess
     * @param sdv   Fresco image view
     * @param origin Image url
     */
    public static void loadResizedImage(SimpleDraweeView sdv, String origin) {
        // The URI is set directly first, then the controller is replaced with one whose request
        // runs ResizePostprocessor. Passing the old controller lets Fresco reuse it.
        Uri uri = Uri.parse(origin);
        sdv.setImageURI(uri);

        final ResizePostprocessor postprocessor = new ResizePostprocessor(sdv, uri.toString());
        final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(postprocessor)
                .build();
        final DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(sdv.getController())
                .build();

        sdv.setController(controller);
    }

    /**
     * Copies the decoded image pixel by pixel into a new bitmap, upscaling small images without
     * filtering. Its cache key is the source URI string, so each URI has one cached processed
     * result.
     */
    private static class ResizePostprocessor extends BasePostprocessor {
        private String uri;
        private SimpleDraweeView view;

        public ResizePostprocessor(SimpleDraweeView simpleDraweeView, String uri) {
            this.view = simpleDraweeView;
            this.uri = uri;
        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public CacheKey getPostprocessorCacheKey() {
            return new SimpleCacheKey(uri);
        }

        @Override
        public CloseableReference process(Bitmap source, PlatformBitmapFactory bitmapFactory) {
            // A 48 x 32 image gives edge 48, so size stays 128 and the image is stretched to a
            // square 128 x 128. A 64 x 64 image also becomes 128 x 128. A 200 x 100 image gives
            // size 200, which equals edge, so there is no scaling and the shape is kept.
            int edge = Math.max(source.getWidth(), source.getHeight());
            // images up to 64 pixels are scaled to 128 x 128
            int size = 128;
            if (edge > 32 && edge > 64)
                size = edge;

            if (edge != size)
                source = Bitmap.createScaledBitmap(source, size, size, false);

            CloseableReference<Bitmap> reference = bitmapFactory.createBitmap(
                    source.getWidth(), source.getHeight());

            try {
                Bitmap bitmap = reference.get();
                // Alpha is enabled so that transparent source pixels stay transparent in the copy.
                bitmap.setHasAlpha(true);

                for (int x =0; x < source.getWidth(); x++) {
                    for (int y = 0; y < source.getHeight(); y++) {
                        bitmap.setPixel(x, y, source.getPixel(x, y));
                    }
                }

                // cloneOrNull gives the caller its own reference, and the finally closes the local
                // one. The new bitmap then lives only through the returned reference.
                return CloseableReference.cloneOrNull(reference);
            }
            finally {
                CloseableReference.closeSafely(reference);
            }
        }
    }

    /**
     * Writes sourceFile, a single file or a whole directory tree, into a new zip at zipFile,
     * overwriting any file already there. Returns true on success. On any exception it prints it,
     * closes the stream and returns false; a partly written zip may be left behind.
     */
    public static boolean zipFile(String sourceFile, String zipFile) {
        final int BUFFER_SIZE = 2048;
        File file = new File(sourceFile);
        ZipOutputStream zos = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(new BufferedOutputStream(dest));
            if (file.isDirectory()) {
                // Entry names are cut at the length of the parent path. Zipping /a/b/pack uses
                // startIndex 4, the length of "/a/b", so /a/b/pack/x.json becomes the entry
                // "/pack/x.json", keeping its leading slash.
                addDirectoryToZip(zos, file, file.getParent().length());
            } else {
                byte data[] = new byte[BUFFER_SIZE];

                FileInputStream fi = new FileInputStream(sourceFile);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    // A single file is stored under its last path segment only, with its
                    // modification time kept.
                    ZipEntry entry = new ZipEntry(getFileNameFromPath(sourceFile));
                    entry.setTime(file.lastModified());
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        zos.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
            zos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (zos != null) {
                try { zos.close(); } catch (IOException ignore) { }
            }
        }
        return false;
    }

    /**
     * Recurses through folder and adds one entry for each regular file found. Directories get no
     * entries of their own, so empty folders are not stored. startIndex stays the same through the
     * recursion, so every name is cut against the top folder's parent.
     */
    private static void addDirectoryToZip(ZipOutputStream zos, File folder, int startIndex) throws IOException {
        final int BUFFER_SIZE = 2048;
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                addDirectoryToZip(zos, file, startIndex);
            }
            else {
                byte data[] = new byte[BUFFER_SIZE];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(startIndex);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified());
                zos.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    zos.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Returns the text after the last slash: "/a/b/c.txt" and "c.txt" both give "c.txt". split
     * drops trailing empty strings, so "/a/b/" gives "b". Both "/" and "" give "".
     */
    public static String getFileNameFromPath(String pathString) {
        String[] arrPath = pathString.split("/");
        if (arrPath.length == 0) return "";
        return arrPath[arrPath.length - 1];
    }

}
