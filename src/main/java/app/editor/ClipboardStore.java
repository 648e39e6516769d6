/*
 * Keeps a list of up to 20 clipboard images, each stored as a PNG in an app-private directory,
 * plus a JSON array index file that records each item's id, creation time, sizes and filename. The
 * first call to a public instance method goes through ensureLoaded, which reads the list from the
 * index and skips entries whose PNG is gone. addItem writes the PNG, inserts the item at the
 * front, trims the list to the limit and rewrites the index. removeItems drops matching entries
 * and their files. Every index rewrite also deletes any item-*.png the list no longer references.
 * All public instance methods are synchronized on the store.
 */
package app.editor;

import app.util.DebugLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClipboardStore {
    /**
     * The most items kept: addItem trims the list to this size, and formatCountOfLimit prints it
     * as the denominator.
     */
    private static final int limit = 20;

    private final Context context;
    /**
     * Holds ClipboardItem objects, newest first: addItem inserts at index 0 and trimming removes
     * from the end.
     */
    private final ArrayList items = new ArrayList();
    /**
     * Set at the start of the first ensureLoaded call, so a failed load is not retried and the
     * list stays empty.
     */
    private boolean initialized;
    /**
     * Reset to 0 by addItem and kept within the list's range by removeItems, ensureLoaded and
     * setSelectedIndex.
     */
    private int selectedIndex;

    public ClipboardStore(Context context) {
        // Only the application context is kept, which lives as long as the process rather than as
        // long as one Activity.
        this.context = context.getApplicationContext();
    }

    private File getStorageDir() {
        // Uses the no-backup files directory and falls back to the regular files directory when
        // that is null.
        File base = context.getNoBackupFilesDir();
        if (base == null) base = context.getFilesDir();
        return new File(base, "editor3d-clipboard");
    }

    private void deleteItemFile(ClipboardItem item) {
        // Items without a filename are ignored, and a failed delete is not reported.
        if (item == null || item.imageFilename == null) return;
        File legacy = new File(getStorageDir(), item.imageFilename);
        if (legacy.exists()) legacy.delete();
    }

    private static ClipboardItem parseItem(JSONObject jObject) {
        // A missing or empty id or filename makes this return null, and callers then skip the
        // entry; missing numeric fields default to 0.
        String id = jObject.optString("id", null);
        String imageFilename = jObject.optString("imageFilename", null);
        if (id == null || id.length() == 0 || imageFilename == null || imageFilename.length() == 0) return null;
        ClipboardItem item = new ClipboardItem();
        item.id = id;
        item.createdAt = jObject.optDouble("createdAt", 0.0);
        item.sourceWidth = jObject.optInt("sourceWidth", 0);
        item.sourceHeight = jObject.optInt("sourceHeight", 0);
        item.sourceSkinSizeWidth = jObject.optInt("sourceSkinSizeWidth", 0);
        item.sourceSkinSizeHeight = jObject.optInt("sourceSkinSizeHeight", 0);
        item.imageFilename = imageFilename;
        return item;
    }

    public static String formatNumber(int value) {
        // Locale.US gives ASCII digits on every device locale, so formatCountOfLimit(7) gives
        // "7/20".
        return String.format(Locale.US, "%d", value);
    }

    public static String formatCountOfLimit(int count) {
        return String.format(Locale.US, "%d/%d", count, limit);
    }

    // Writes the index through a temp file and removes item images no longer referenced.
    private void writeIndex() {
        File dir = getStorageDir();
        // If the directory cannot be created, neither the index nor the file cleanup runs.
        if (!dir.exists() && !dir.mkdirs()) return;
        try {
            JSONArray indexObject = new JSONArray();
            HashSet keepFilenames = new HashSet();
            for (Object entry : items) {
                ClipboardItem item = (ClipboardItem) entry;
                // Items without an id or filename are left out of the index, and their file is not
                // kept.
                if (item.id == null || item.imageFilename == null) continue;
                JSONObject jObject = new JSONObject();
                jObject.put("id", item.id);
                jObject.put("createdAt", item.createdAt);
                jObject.put("sourceWidth", item.sourceWidth);
                jObject.put("sourceHeight", item.sourceHeight);
                jObject.put("sourceSkinSizeWidth", item.sourceSkinSizeWidth);
                jObject.put("sourceSkinSizeHeight", item.sourceSkinSizeHeight);
                jObject.put("imageFilename", item.imageFilename);
                indexObject.put(jObject);
                keepFilenames.add(item.imageFilename);
            }
            // Any file named item-*.png that is not in keepFilenames is deleted, including the
            // files of trimmed or removed items. The index file and its temp file do not match
            // that pattern, so they are left alone.
            File[] existing = dir.listFiles();
            if (existing != null) {
                for (File file : existing) {
                    String name = file.getName();
                    if (name.startsWith("item-") && name.endsWith(".png") && !keepFilenames.contains(name)) {
                        file.delete();
                    }
                }
            }
            // The index is first written to a temp file and then renamed over the old one. If the
            // rename fails, the index is written in place and the temp file is removed.
            File indexTmp = new File(dir, "clipboard-index.json.tmp");
            File indexReal = new File(dir, "clipboard-index.json");
            writeFile(indexTmp, indexObject.toString());
            if (indexReal.exists() && !indexReal.delete()) DebugLog.logWarning(DebugLog.callerTag(), "clipboard index delete failed");
            if (!indexTmp.renameTo(indexReal)) {
                writeFile(indexReal, indexObject.toString());
                indexTmp.delete();
            }
        } catch (Exception ex) {
            // JSON and I/O errors are printed and swallowed, and the in-memory list is left
            // unchanged.
            ex.printStackTrace();
        }
    }

    private static String readFile(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);
        try {
            // The length is capped at Integer.MAX_VALUE so the cast cannot overflow. Reading stops
            // at end of stream, and only the bytes actually read are decoded.
            int length = (int) Math.min(file.length(), 2147483647L);
            byte[] bytes = new byte[length];
            int offset = 0;
            while (offset < length) {
                int n = is.read(bytes, offset, length - offset);
                if (n < 0) break;
                offset += n;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    // Nearest-neighbour scaling into a new mutable ARGB_8888 bitmap.
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        // A scale within 0.001 of 1 returns a mutable ARGB_8888 copy, never the input itself.
        if (Math.abs(scale - 1f) < 0.001f) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Each side is rounded and kept at least 1 px. For example, 64x32 at scale 0.5 gives
        // 32x16, and target pixel (x,y) reads source pixel (2x,2y). The min clamps keep source
        // indices in bounds when rounding enlarges the target.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            int sourceY = Math.min(bitmap.getHeight() - 1, (int) (y / scale));
            for (int x = 0; x < width; x++) {
                int sourceX = Math.min(bitmap.getWidth() - 1, (int) (x / scale));
                scaled.setPixel(x, y, bitmap.getPixel(sourceX, sourceY));
            }
        }
        return scaled;
    }

    private static void writeFile(File file, String contents) throws IOException {
        // If writing throws, the finally block still closes the underlying stream.
        FileOutputStream os = new FileOutputStream(file);
        try {
            OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            writer.write(contents);
            writer.flush();
            writer.close();
        } finally {
            os.close();
        }
    }

    public synchronized ClipboardItem addItem(Bitmap image, int sourceSkinWidth, int sourceSkinHeight) {
        // Null, recycled or zero-size images are rejected before the index is loaded or any file
        // is touched.
        if (image == null || image.isRecycled() || image.getWidth() <= 0 || image.getHeight() <= 0) return null;
        ensureLoaded();
        File dir = getStorageDir();
        if (!dir.exists() && !dir.mkdirs()) return null;
        String id = UUID.randomUUID().toString();
        // A random UUID gives a unique id and a filename that matches the item-*.png pattern
        // writeIndex keeps or sweeps.
        String filename = "item-" + id + ".png";
        File file = new File(dir, filename);
        try {
            FileOutputStream os = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value has no effect; a failed compress returns
                // null.
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, os)) return null;
                os.flush();
            } finally {
                os.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On an I/O error, the partly written file is removed before returning null.
            file.delete();
            return null;
        }
        // createdAt is in seconds with a millisecond fraction, and both skin sizes are clamped to
        // at least 1.
        ClipboardItem item = new ClipboardItem(id, System.currentTimeMillis() / 1000.0, image.getWidth(), image.getHeight(), Math.max(1, sourceSkinWidth), Math.max(1, sourceSkinHeight), filename);
        items.add(0, item);
        // Drop the oldest entries beyond the limit.
        while (items.size() > limit) {
            // Each trimmed item's PNG is deleted at once, before the index is rewritten.
            deleteItemFile((ClipboardItem) items.remove(items.size() - 1));
        }
        selectedIndex = 0;
        writeIndex();
        return item;
    }

    public synchronized boolean removeItems(Set ids) {
        // A null or empty set returns false without loading the index.
        if (ids == null || ids.isEmpty()) return false;
        ensureLoaded();
        boolean changed = false;
        // The loop runs backwards so that removing at i does not shift entries not yet visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            ClipboardItem item = (ClipboardItem) items.get(i);
            if (item.id == null || !ids.contains(item.id)) continue;
            items.remove(i);
            deleteItemFile(item);
            changed = true;
        }
        if (!changed) return false;
        // The selection moves to the new last item, or to 0 when the list is empty. The index is
        // rewritten only when something was removed.
        if (selectedIndex >= items.size()) selectedIndex = Math.max(0, items.size() - 1);
        writeIndex();
        return true;
    }

    public synchronized void ensureLoaded() {
        if (initialized) return;
        initialized = true;
        items.clear();
        File dir = getStorageDir();
        // If the directory cannot be created, the store stays empty but counts as loaded.
        if (!dir.exists() && !dir.mkdirs()) {
            DebugLog.logWarning(DebugLog.callerTag(), "clipboard dir create failed " + dir);
            return;
        }
        File index = new File(dir, "clipboard-index.json");
        if (!index.exists()) return;
        try {
            String raw = readFile(index);
            // An empty index file gives an empty list.
            if (raw == null || raw.length() == 0) return;
            JSONArray indexObject = new JSONArray(raw);
            for (int i = 0; i < indexObject.length(); i++) {
                JSONObject root = indexObject.optJSONObject(i);
                if (root == null) continue;
                ClipboardItem item = parseItem(root);
                // Entries whose PNG is missing are dropped from memory, so the next writeIndex
                // drops them from the index too.
                if (item == null || item.id == null || item.imageFilename == null) continue;
                File png = new File(dir, item.imageFilename);
                if (!png.exists()) {
                    DebugLog.logWarning(DebugLog.callerTag(), "clipboard skip missing png " + item.imageFilename);
                    continue;
                }
                items.add(item);
            }
            // A selection still inside the loaded list is kept; otherwise it becomes 0.
            if (selectedIndex < 0 || selectedIndex >= items.size()) selectedIndex = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A read or parse error discards any items loaded so far, so the store starts empty
            // instead of partly loaded.
            items.clear();
        }
    }

    public synchronized List getItems() {
        ensureLoaded();
        // Callers get a read-only snapshot; later adds or removes do not show through it.
        return Collections.unmodifiableList(new ArrayList(items));
    }

    public synchronized boolean isEmpty() {
        // Goes through size(), so it also triggers loading.
        return size() == 0;
    }

    public synchronized Bitmap loadBitmap(ClipboardItem item) {
        if (item == null || item.imageFilename == null) return null;
        ensureLoaded();
        File file = new File(getStorageDir(), item.imageFilename);
        if (!file.exists()) return null;
        // A missing file or an OutOfMemoryError returns null; decodeFile itself also returns null
        // for data it cannot decode.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public synchronized void setSelectedIndex(int index) {
        ensureLoaded();
        // Clamps into 0..size-1. For example, index 25 with 3 items becomes 2, and -4 becomes 0.
        selectedIndex = items.isEmpty() ? 0 : Math.max(0, Math.min(index, items.size() - 1));
    }

    public synchronized int size() {
        ensureLoaded();
        return items.size();
    }
}
