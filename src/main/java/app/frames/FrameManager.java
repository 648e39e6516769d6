package app.frames;

import app.util.DebugLog;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FrameManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile FrameManager instance;
    /**
     * Read only in buildFrame, so stored frames keep the flag value they were built with.
     */
    private boolean autoPlayEnabled = true;

    private final Map<String, FrameSource> framesById = new ConcurrentHashMap<String, FrameSource>();
    final String basePackage = "com.dalsabex.skinseedforminecraftfree.frame";

    private FrameManager() {
    }

    private boolean assetExists(Context context, String relPath) {
        try {
            // Splits at the last slash, so frames/a.gif lists frames and looks for a.gif; a path
            // without a slash looks in the asset root, and any exception counts as absent.
            int slash = relPath.lastIndexOf('/');
            String parent = slash >= 0 ? relPath.substring(0, slash) : "";
            String name = slash >= 0 ? relPath.substring(slash + 1) : relPath;
            String[] children = context.getAssets().list(parent);
            if (children == null) return false;
            for (String c : children) {
                if (name.equals(c)) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    private FrameSource buildFrame(Context context, int n) {
        // GIF chỉ 1..5; còn lại dùng PNG
        boolean isGif = n >= 1 && n <= 5;

        String bigRes   = isGif ? String.format("frame%d_gif_big_300.gif",   n)
                : String.format("frame%d_img_big_106.png", n);
        // For PNG frames both names are identical, so the small check passes whenever the big one
        // does and both URLs name the same file; e.g. n=3 uses frame3_gif_small_150.gif, n=7 uses
        // frame7_img_big_106.png.
        String smallRes = isGif ? String.format("frame%d_gif_small_150.gif", n)
                : String.format("frame%d_img_big_106.png", n); // nếu không có small thì dùng big

        String bigAsset  = "frames/" + bigRes;
        String smallAsset= "frames/" + smallRes;

        boolean bigOk = assetExists(context, bigAsset);
        if (!bigOk) {
            DebugLog.logWarning(DebugLog.callerTag(), "[FRAME][ASSET] missing big: " + bigAsset);
            return null; // bỏ frame nếu không có ảnh lớn
        }

        boolean smallOk = assetExists(context, smallAsset);
        String smallUrl = smallOk ? ("asset:///" + smallAsset) : null; // KHÔNG dùng big khi không có small

        String bigUrl = "asset:///" + bigAsset;

        String id = frameIdFor(n);
        // Only GIF frames can autoplay, and only while autoPlayEnabled is true.
        boolean auto = isGif && autoPlayEnabled;

        return new FrameSource(id, smallUrl, bigUrl, auto);
    }

    private String frameIdFor(int n) {
        // Appends the number directly, e.g. n=12 gives basePackage followed by 12.
        return basePackage + n;   
    }

    public static FrameManager getInstance() {
        if (instance == null) {
            synchronized (FrameManager.class) {
                if (instance == null) instance = new FrameManager();
            }
        }
        return instance;
    }

    public void showFrame(String frameId, SimpleDraweeView target, FrameSize size) {
        FrameSource source = framesById.get(frameId);
        if (source == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Unknown frameId: " + frameId);
            clearFrame(target);
            return;
        }

        String uri = source.urlFor(size);
        if (uri == null || uri.isEmpty()) {
            DebugLog.logWarning(DebugLog.callerTag(), "Missing url for " + frameId + " size=" + size);
            clearFrame(target);
            return;
        }

        ImageRequest req = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(uri))
                .setProgressiveRenderingEnabled(!source.autoPlay) // JPEG tiến trình; tắt khi GIF
                .build();

        // Passing the old controller lets Fresco reuse it instead of building a new one from
        // scratch.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(req)
                .setOldController(target.getController())
                .setAutoPlayAnimations(source.autoPlay)
                .build();

        target.setController(controller);
    }

    public void loadFrames(Context context) {
        for (int i = 1; i <= 18; i++) {
            FrameSource src = buildFrame(context, i); // có thể null nếu thiếu big asset
            // Re-running replaces entries with the same id but never removes frames whose assets
            // have since disappeared.
            if (src != null) framesById.put(src.frameId, src);
        }
    }

    public void clearFrame(SimpleDraweeView target) {
        target.setController(null);
    }
}
