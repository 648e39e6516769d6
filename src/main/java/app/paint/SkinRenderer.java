/*
 * Acts as both the GLSurfaceView renderer and the PaintView state source for a PaintRenderer that
 * it creates lazily and calls from the GL callbacks. It holds the six body-part layers and an
 * optional overlay layer, their per-part offsets, and the whole-model rotation, with basePose
 * copied into the body layer's pose. It also tracks face navigation through faceRotation and
 * adjacentFaces, touch picking through touchPoint and pinned, and capture and bounds requests.
 * PaintRenderer reads this state through the PaintView getters and reports back through
 * onColorPicked, onPaintPicked, updateMatrices, onFrameDrawn and notifyTransitionFinished. Most
 * per-part operations do nothing until loadParts has filled parts.
 */
package app.paint;

import app.util.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.SurfaceView;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Only captureLatch, capturedBitmap and pendingRequest are volatile, and only pendingRequest is
 * updated under the object's lock; the other fields are written by public setters and read by
 * PaintRenderer through the PaintView methods below.
 */
public class SkinRenderer implements GLSurfaceView.Renderer, PaintView
{
    /**
     * Read by requestRedraw, which asks for a render only when this holds a GLSurfaceView; null or
     * any other SurfaceView is ignored.
     */
    public SurfaceView surfaceView;
    /**
     * Receives the face name held in currentFace, such as "FRONT" or "TOP".
     */
    public interface FaceListener  { void onFace(String face); }
    /**
     * Held one-shot: notifyViewport and onPaintPicked take the listener out of the field before
     * calling it.
     */
    public interface ViewportListener 	 { void onViewport(int px, int py, int width, int height); }
    public interface VisibilityListener { void onChanged(boolean hasTransparency); }
    /**
     * Called by computeScreenBounds with {minX, minY, maxX, maxY} in view pixels, with y measured
     * from the top.
     */
    public interface BoundsListener
    {
        void onBounds(float[] bounds);
    }

    private VisibilityListener visibilityListener;
    /**
     * Set by capture and captureWithPose and cleared by onCaptured once a bitmap arrives.
     */
    private boolean captureRequested;
    /**
     * Reported to PaintRenderer through canSkipFrame.
     */
    boolean paused;

    /**
     * Face strings are accepted case-insensitively as these names or as the digits "1" to "6" in
     * declaration order.
     */
    public enum Face {
        FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM
    }

    // 1 Complete Rotation Set
    private enum Side {
        /**
         * Order matches the slots of adjacentFaces: 0 top, 1 left, 2 bottom, 3 right; NONE makes
         * updateFaceNeighbors rebuild the neighbors and the base rotation from scratch.
         */
        TOP, LEFT, BOTTOM, RIGHT, NONE
    }

    /**
     * Static, so it is shared by every SkinRenderer instance; faceRotationFor,
     * applyFaceOrientation, updateFaceNeighbors and loadOverlayPart write it.
     */
    private static String currentFace;
    private static String skinName;

    private float fieldOfView = 11.4f;
    private float nearPlane = 0.01f;
    /**
     * -1 means the whole model; 0 to 5 index partNames. Index 1, the body, is treated as
     * whole-model by isWholeView and applyRotation.
     */
    public int activeIndex;
    private boolean freeMode;
    /**
     * Either null or {x, y}, with y flipped to GL's bottom-left origin using surfaceHeight;
     * non-null means a pick is waiting for the next frame.
     */
    public  int[] touchPoint;
    private boolean modelLoaded;
    /**
     * -1 shows every part; 0 to 5 limits visibility and bounds to the layer named
     * partNames[skinIndex].
     */
    private int skinIndex = -1;
    public boolean touchActive;
    public boolean dragging;
    /**
     * A value of zero or less makes getTransitionSpeed fall back to 4.
     */
    private float speed;
    private boolean lockedView;
    private boolean inputEnabled = true;
    private boolean hideBackfaces;

    private Context context;
    private PaintLayer[] parts;

    private PaintLayer bodyPart;
    private boolean fixedView;
    private float zoom = 1.0f;
    private float yOffset = 0;
    private int viewWidth, viewHeight;
    private String activePartName;

    // Touch X-axis inversion (true => invert touch delta X)
    private boolean invertX;
    /**
     * Whole-model rotation; the setters keep bodyPart.pose equal to it so that rendering and saved
     * poses agree.
     */
    private Quaternion basePose;
    private FaceListener faceListener;
    /**
     * Key of the single entry in each inner map of partOffsets; getVariantKey exposes it to
     * PaintRenderer.
     */
    private String transformKey = "Trans";
    /**
     * Maps each part name to a map of transformKey to an {x, y, z} offset. Because it is a
     * HashMap, loadParts builds parts in hash order rather than partNames order, so parts are
     * always looked up by name.
     */
    private HashMap partOffsets;

    /**
     * The index order here is the one used by the pick colors in updateActivePartFromColor, by
     * scaleForIndex and by activeIndex and skinIndex.
     */
    private String[] partNames = {
            "SKIN_HEAD",
            "SKIN_BODY",
            "SKIN_ARM_L",
            "SKIN_ARM_R",
            "SKIN_LEG_L",
            "SKIN_LEG_R"
    };

    public boolean pinned;
    private PaintLayer overlayPart;

    private float blendFactor;
    /**
     * Target orientation of a face transition; while it is non-null, turnHorizontal ignores input
     * and isFrameCallbackPending stays false.
     */
    private Quaternion faceRotation;
    /**
     * One-shot listener fired by consumeFaceCallback once the face transition ends.
     */
    private FaceListener pendingFaceListener;
    /**
     * Installed by newCaptureLatch and counted down after the next drawn frame.
     */
    private volatile CountDownLatch captureLatch;
    private boolean animate;
    private boolean flipped;
    public boolean debugOverlay;
    private boolean outlined;
    private boolean lit;
    private float shadeLevel;
    private ViewportListener viewportListener;
    /**
     * 0 for the "STEVE" model, 1 for any other; buildPartOffsets moves the arms inward by 0.1 for
     * variant 1.
     */
    private int modelVariant;
    private volatile Bitmap capturedBitmap;
    private PaintRenderer renderer;

    private float panX = 0.0f, panY = 0.0f;
    /**
     * Taken from startDrag's barpixel, never below 0; getEdgeTolerancePx raises it to at least 2.
     */
    private int pixelOffset;
    /**
     * The four faces around currentFace in Side order: top, left, bottom, right.
     */
    private String[] adjacentFaces;
    /**
     * Same as viewHeight; used to turn top-origin touch y values into GL bottom-origin rows.
     */
    private int surfaceHeight;

    /**
     * At most one bounds request waits at a time; a new one replaces the old.
     */
    private volatile CaptureRequest pendingRequest;

    // X Y Z of 6 parts
    private float[] basePositions = {
            0.0f,  1.6f,  0.0f,     // head
            0.0f,  0.4f,  0.0f,     // body
            1.2f,  1.2f,  0.0f,     // left arm
            -1.2f,  1.2f,  0.0f,    // right arm
            0.4f, -0.8000001f, 0.0f,      // left leg
            -0.4f, -0.8000001f, 0.0f      // right leg
    };

    /**
     * basePose is always null when the constructor runs, so a fresh Quaternion is created here. A
     * null context leaves backfaces shown.
     */
    public SkinRenderer(Context ctx) {
        this.context = ctx;

        if(this.basePose == null)
        {
            this.basePose = new Quaternion();
        }

        loadBackfacePref(ctx);
    }

    public void setAnimate(boolean animate) { this.animate = animate; }
    boolean isFixedView() { return fixedView; }
    boolean isTouchActive() { return touchActive; }
    boolean isAnimate() { return animate; }
    boolean isOutlined() { return outlined; }
    public boolean isCaptureRequested(){ return captureRequested; }
    boolean isHideBackfaces() { return hideBackfaces; }
    boolean isInvertX(){ return invertX; }
    boolean isDragging() { return dragging; }
    float getShadeLevel() { return shadeLevel; }
    float getBlendFactor() { return blendFactor; }
    String getTransformKey() { return transformKey; }
    boolean isPinned() { return pinned; }
    int getSkinIndex() { return skinIndex; }
    boolean isModelLoaded() { return modelLoaded; }
    PaintLayer getOverlayPart() {  return overlayPart; }
    boolean isDebugOverlay() { return debugOverlay; }

    public void setInputEnabled(boolean value)
    {
        this.inputEnabled = value;
    }

    boolean isInputEnabled()
    {
        return this.inputEnabled;
    }

    public void setLockedView (boolean value) { this.lockedView = value; }
    public void setFixedView (boolean value) { fixedView = value; }

    boolean isLockedView() { return lockedView; }

    boolean isFreeMode() { return freeMode; }
    float getSpeed() { return speed; }
    int getViewWidth() { return viewWidth; }
    int getViewHeight() { return viewHeight; }
    float getNearPlane() { return nearPlane; }
    float getFieldOfView() { return fieldOfView; }
    public float getZoom() { return zoom; }

    public void setFreeMode(boolean b) { this.freeMode = b; }

    int[] getTouchPoint() { return touchPoint; }

    String getActivePartName()
    {
        return activePartName;
    }

    /**
     * Clamps to [0.5, 3.5]; for example 4.0 becomes 3.5 and 0.2 becomes 0.5.
     */
    public void setZoom(float zoom)
    {
        if(zoom < 0.5f) { zoom = .5f; }
        else if(zoom > 3.5f) { zoom = 3.5f; }
        this.zoom = zoom;
    }

    public String getSkinName() { return skinName; }

    int getPixelOffset()
    {
        return pixelOffset;
    }

    public void setHideBackfaces(boolean hide)
    {
        hideBackfaces = hide;
    }

    /**
     * Builds one PaintLayer per entry of partOffsets and remembers the body layer. A null model is
     * treated as "STEVE". Of the per-layer settings, only flip is re-applied to the new layers
     * here; shade, outline, lighting and similar values must be set again after loading. Setting
     * modelLoaded moves the camera farther out, from 5.8 to 11.2.
     */
    public void loadParts(String skinModel, String relativePath, Bitmap baseTexMap)
    {
        String model = skinModel;
        if (model == null) { model = "STEVE"; }

        if (!model.equals("STEVE")) { modelVariant = 1; } else { modelVariant = 0; }

        // modelVariant is set just above and is read by buildPartOffsets, and the size of
        // partOffsets decides the length of parts.
        buildPartOffsets(); // must come first
        int i = 0;
        // The keys come from the six distinct partNames, so parts has six slots.
        parts = new PaintLayer[partOffsets.size()];
        PaintLayer.setLoading(true);
        try {
            // Iterates in HashMap order, so parts[i] is not necessarily partNames[i].
            for (Iterator it = partOffsets.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                String name = (String) e.getKey();
                PaintLayer layer = new PaintLayer(context, name, model, relativePath, baseTexMap, true);

                layer.name = name;
                parts[i] = layer;

                if(layer.name.equals("SKIN_BODY")) {
                    bodyPart = layer;
                }
                i++;
            }
        } finally {
            // The finally block resets the loading flag even if a PaintLayer constructor throws,
            // and in that case parts stays partly filled.
            PaintLayer.setLoading(false);
        }
        markPartsDirty();
        applyFlipToParts();
        modelLoaded = true;
    }

    /**
     * Copies each part's three floats out of basePositions, starting at index i * 3. For variant
     * 1, only the X of the arms changes: the left arm (i = 2) goes from 1.2 to 1.1 and the right
     * arm (i = 3) from -1.2 to -1.1.
     */
    private void buildPartOffsets()
    {
        partOffsets = new HashMap<>();
        int i = 0;
        for (String s : partNames)
        {
            HashMap<String, float[]> xyz = new HashMap<>();
            // 3 consecutive floats per part
            float[] offset = new float[3];
            for (int k = 0; k < 3; k++)
            {
                float basePosition = basePositions[i * 3 + k];
                // (i * 3 + k) % 3 == 0 is the same as k == 0, the X component, and d below equals
                // i, the part index.
                if(modelVariant == 1 && ((i * 3 + k)) % 3 == 0)
                {
                    int d = ((i * 3 + k) / 3);
                    // LEFT || RIGHT
                    boolean isArm = d == 2 || d == 3;
                    if(isArm)
                    {
                        // left
                        if(d == 2)
                        {
                            offset[k] = basePosition - 0.1f;
                        }
                        else
                        {
                            // right
                            offset[k] = basePosition + 0.1f;
                        }
                    }
                    else
                    {
                        offset[k] = basePosition;
                    }
                }
                else
                {
                    offset[k] = basePosition;
                }
            }
            // Each part gets its own inner map and array, so changing one part's offset leaves the
            // others as they are.
            xyz.put(transformKey, offset);
            partOffsets.put(s, xyz);
            i++;
        }
    }

    public void updateActivePartName()
    {
        // Precondition: activeIndex must be 0 to 5; at -1 this indexes outside partNames.
        this.activePartName = partNames[activeIndex];
    }

    // Maps a picking color to the touched part index
    void updateActivePartFromColor(int red, int green, int blue, int alpha)
    {
        if (alpha == 0) {
            activeIndex = -1;
        } else if (red == 255 && green == 0 && blue == 0) {
            activeIndex = 0;
        } else if (red == 0 && green == 255 && blue == 0) {
            activeIndex = 1;
        } else if (red == 0 && green == 0 && blue == 255) {
            activeIndex = 2;
        } else if (red == 255 && green == 255 && blue == 0) {
            activeIndex = 3;
        } else if (red == 255 && green == 0 && blue == 255) {
            activeIndex = 4;
        } else if (red == 0 && green == 255 && blue == 255) {
            activeIndex = 5;
        } else {
            activeIndex = -1;
        }
        // The highlighted name follows the pick only in free mode.
        if (freeMode && activeIndex != -1) {
            activePartName = partNames[activeIndex];
        }
        pinned = false;
    }

    HashMap getPartOffsets(){ return partOffsets; }
    PaintLayer[] getParts () { return parts; }
    String[] getPartNames(){ return partNames; }
    void stopDragging ()
    {
        dragging = false;
    }

    /**
     * Accepts a face name or digit; null or an unknown string gives FRONT. As a side effect it
     * sets the static currentFace. Each aim is given as unnormalized (w, x, y, z) values, the
     * order getPartRotations reads them back in, and the final normalize makes the result unit
     * length after the small X tilt is applied.
     */
    private Quaternion faceRotationFor(String face)
    {
        // ----- Face Selector -----
        Face f = Face.FRONT;
        if(face != null ) {
            if (face.equalsIgnoreCase("FRONT")
                    || face.equalsIgnoreCase("1"))
            {
                f = Face.FRONT;
            } else if (face.equalsIgnoreCase("BACK")
                    || face.equalsIgnoreCase("2")) {
                f = Face.BACK;
            } else if (face.equalsIgnoreCase("LEFT")
                    || face.equalsIgnoreCase("3")) {
                f = Face.LEFT;
            } else if (face.equalsIgnoreCase("RIGHT")
                    || face.equalsIgnoreCase("4")) {
                f = Face.RIGHT;
            } else if (face.equalsIgnoreCase("TOP")
                    || face.equalsIgnoreCase("5")) {
                f = Face.TOP;
            } else if (face.equalsIgnoreCase("BOTTOM")
                    || face.equalsIgnoreCase("6")) {
                f = Face.BOTTOM;
            }
        }
        // ----- Per Face -----
        Quaternion aim;
        switch (f) {
            case FRONT:
                currentFace = "FRONT";
                aim = new Quaternion(1, 0, 0, 0); // identity
                break;
            case TOP:
                currentFace = "TOP";
                aim = new Quaternion(1, -1, 0, 0);
                break;
            case BOTTOM:
                currentFace = "BOTTOM";
                aim = new Quaternion(1, 1, 0, 0);
                break;
            case RIGHT:
                currentFace = "RIGHT";
                aim = new Quaternion(1, 0, -1, 0);
                break;
            case LEFT:
                currentFace = "LEFT";
                aim = new Quaternion(1, 0, 1, 0);
                break;
            case BACK: default:
                currentFace = "BACK";
                aim = new Quaternion(0, 0, -1, 0);
                break;
        }

        // Small X tilt applied to every face orientation
        Quaternion plane = Quaternion.fromEulerAngles(
                +0.00001,
                0.0d,
                0.0d
        ).normalize();

        // Normalizing again keeps the product unit length, since the aim values above are not unit
        // length.
        aim = aim.multiply(plane).normalize();
        return aim;
    }

    /**
     * Camera distance: 5.8 before loadParts and 5.8 + 5.4 = 11.2 after; PaintRenderer reads it
     * through getCameraDistance.
     */
    private float computeZoomDistance()
    {
        float dist = 5.8f;
        if(modelLoaded)
        {
            dist += 5.4f;
        }
        return dist;
    }

    public void setFaceListener(FaceListener listener) { this.faceListener = listener; }
    public String getCurrentFace() { return currentFace; }

    /**
     * A missing preference counts as backfaces shown, so hideBackfaces becomes false;
     * isCullingEnabled reports hideBackfaces.
     */
    public void loadBackfacePref(Context ctx)
    {
        if (ctx == null)
        {
            setHideBackfaces(false);
            return;
        }

        SharedPreferences p = ctx.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean visible = p.getBoolean("PREF_SHOW_BACKFACES", true);

        // backfaces on -> hideBackfaces false
        // backfaces off  -> hideBackfaces true
        setHideBackfaces(!visible);
    }

    // ====== GLSurfaceView.Renderer methods (delegate) ======
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        // The renderer is created on the first callback and reused afterward, but its
        // onSurfaceCreated is called on every callback.
        if (renderer == null)
        {
            renderer = new PaintRenderer(this);
        }
        renderer.onSurfaceCreated();
    }

    /**
     * Side effect: whenever the body layer has a pose, basePose is replaced by it before being
     * returned.
     */
    Quaternion getBodyRotation() {
        if(bodyPart != null)
        {
            Quaternion pose = bodyPart.pose;
            if(pose != null)
            {
                basePose = pose;
            }
        }
        return basePose;
    }

    float getYOffset(){ return yOffset; }
    Quaternion getFaceRotation() { return faceRotation; }

    void clearFaceRotation()
    {
        faceRotation = null;
    }

    /**
     * Looks the layer up by name because parts is in hash order. Null stands for the whole model,
     * or for parts not yet loaded.
     */
    private PaintLayer findActivePart()
    {
        if (parts != null && activeIndex >= 0 && activeIndex < partNames.length)
        {
            for (PaintLayer l : parts) {
                if (l.name.equals(partNames[activeIndex])) return l;
            }
        }
        return null; // means whole model
    }

    @Override
    public void onDrawFrame(GL10 unused)
    {
        // Covers a frame drawn before the surface callbacks by replaying creation and, when a size
        // is already known, the size change.
        if (renderer == null)
        {
            renderer = new PaintRenderer(this);
            renderer.onSurfaceCreated();
            if(viewWidth > 0 && viewHeight > 0)
            {
                renderer.onSurfaceChanged(viewWidth, viewHeight);
            }
        }
        renderer.drawFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        // Height 0 is replaced by 1, so the later viewHeight > 0 checks pass and the y flip has a
        // real height.
        if (height == 0) { height = 1; }
        viewWidth = width;
        viewHeight = height;
        surfaceHeight = height;
        if (renderer == null) {
            renderer = new PaintRenderer(this);
            renderer.onSurfaceCreated();
        }
        renderer.onSurfaceChanged(width, height);
    }

    /**
     * Returns -1 in free mode and for the body as well, because isWholeView treats both as the
     * whole model.
     */
    public int getActiveIndex()
    {
        if (isWholeView()) return -1;
        return activeIndex;
    }

    /**
     * Unlike getActiveIndex, this reports the body as "SKIN_BODY".
     */
    public String getSelectedPartName()
    {
        if (activeIndex < 0) return null;
        return partNames[activeIndex];
    }

    /**
     * The zero-angle rotation passes through applyRotation with activeIndex -1, so basePose keeps
     * its orientation but is normalized and copied into the body layer.
     */
    public void resetView()
    {
        activeIndex = -1;
        setRotation(0, 0.01f, 0, 1f);
    }

    void resetViewInternal()
    {
        resetView();
    }

    /**
     * Scales zoom by a factor; for example 1.2 times 0.5 gives 0.6. Factors of zero or less are
     * ignored.
     */
    public void zoomBy(float f)
    {
        if (f <= 0) return; // ignore invalid
        setZoom(zoom * f);
    }

    /**
     * True for the head and in whole-model view.
     */
    public boolean isFrontView() {
        return activeIndex == 0 || isWholeView();
    }

    /**
     * Free mode, no selection and the body index all count as viewing the whole model.
     */
    public boolean isWholeView()
    {
        return (freeMode || activeIndex == -1 || activeIndex == 1);
    }

    /**
     * A null bitmap changes nothing; otherwise every part and the overlay get the same bitmap.
     */
    public void setAllTextures(Bitmap bmp) {
        if (bmp != null)
        {
            if (parts != null) for (PaintLayer l : parts)
            {
                if (l != null) {
                    l.setBitmap(bmp);
                }
            }
            if (overlayPart != null)
            {
                overlayPart.setBitmap(bmp);
            }
        }
    }

    /**
     * partIndex indexes partNames, and partNames has as many entries as parts, so the bounds check
     * against parts.length covers both. The layer is then found by name.
     */
    public void setPartTexture(Bitmap texture, int partIndex, int level, boolean override) {
        if (texture == null || parts == null) return;
        // Bounds check
        if (partIndex < 0 || partIndex >= parts.length) {
            return;
        }

        // Get the target part
        String partName = partNames[partIndex];
        PaintLayer targetLayer = null;

        for (PaintLayer layer : parts) {
            if (layer != null && partName.equals(layer.name)) {
                targetLayer = layer;
                break;
            }
        }

        if (targetLayer != null) {
            targetLayer.setTexture(texture, level, override);
        }
    }

    /**
     * The field is cleared before the listener runs, so a listener that registers a new pending
     * listener keeps it. Returns whether a listener fired.
     */
    private boolean consumeFaceCallback()
    {
        FaceListener listener = pendingFaceListener;

        if(listener == null)
        {
            return false;
        }

        pendingFaceListener = null;
        DebugLog.logWarning(DebugLog.callerTag(), "Selected Face.. SLERP complete :: " + getCurrentFace());
        listener.onFace(getCurrentFace());
        return true;
    }

    /**
     * Reads the volatile field once so that the null check and countDown act on the same latch.
     * Clearing it makes later frames do nothing until newCaptureLatch installs another.
     */
    private void releaseCaptureLatch()
    {
        CountDownLatch latch = captureLatch;
        if(latch != null)
        {
            captureLatch = null;
            latch.countDown();
        }
    }

    void releaseCapture()
    {
        releaseCaptureLatch();
    }

    /**
     * The caller awaits the returned latch, and the next onFrameDrawn releases it. An earlier
     * latch still in the field is replaced without being counted down.
     */
    public CountDownLatch newCaptureLatch()
    {
        return captureLatch = new CountDownLatch(1);
    }

    private void requestRedraw()
    {
        SurfaceView view = surfaceView;
        if(view instanceof GLSurfaceView)
        {
            ((GLSurfaceView) view).requestRender();
        }
    }

    /**
     * Used by isVisible to apply the skinIndex filter.
     */
    boolean matchesActive(PaintLayer layer)
    {
        return isActivePart(layer);
    }

    /**
     * With skinIndex -1, or a null layer, every layer passes.
     */
    private boolean isActivePart(PaintLayer mesh)
    {
        if(skinIndex >= 0 && mesh != null)
        {
            return partNames[skinIndex].equals(mesh.name);
        }
        return true;
    }

    /**
     * An explicit part name other than "SKIN_FULL" must match the layer name exactly; for example
     * "SKIN_HEAD" selects only the head. A null name or "SKIN_FULL" falls back to the skinIndex
     * filter.
     */
    private boolean matchesPart(String targetPart, PaintLayer mesh)
    {
        if(mesh == null)
        {
            return false;
        }
        if(targetPart != null && !targetPart.contentEquals("SKIN_FULL"))
        {
            String name = mesh.name;
            return name != null && name.contentEquals(targetPart);
        }
        return skinIndex < 0 || isActivePart(mesh);
    }

    void finishSlerp()
    {
        consumeFaceCallback();
    }

    boolean completeSlerp()
    {
        return consumeFaceCallback();
    }

    /**
     * The request is serviced on the GL thread in the next updateMatrices call. The returned latch
     * is released whether or not bounds were found.
     */
    public CountDownLatch queueBoundsRequest(String face, String skin, BoundsListener listener)
    {
        CaptureRequest request = new CaptureRequest(face, skin, listener);
        synchronized (this)
        {
            pendingRequest = request;
        }
        return request.latch;
    }

    void resetActive()
    {
        activeIndex = -1;
        pinned = false;
    }

    /**
     * Clears only if the field still holds this request, so a newer request queued meanwhile is
     * not dropped.
     */
    private synchronized void clearPendingRequest(CaptureRequest request)
    {
        if(pendingRequest == request)
        {
            pendingRequest = null;
        }
    }

    /**
     * Projects the vertices of each matching part to screen space and reports their bounding box.
     * The request is removed before the projection work, so a request queued during that work
     * waits for the next frame. Each exit counts the latch down, including the early ones. For
     * example, vertices projecting to (100, 300) and (180, 220) with viewHeight 480 give sy values
     * 180 and 260, so the bounds are {100, 180, 180, 260}.
     */
    void computeScreenBounds(float[] proj, float[] view, float[] modelBase)
    {
        CaptureRequest request = pendingRequest;
        if(request == null)
        {
            return;
        }
        if(parts == null || viewWidth <= 0 || viewHeight <= 0)
        {
            clearPendingRequest(request);
            request.latch.countDown();
            return;
        }
        if(proj == null || view == null || modelBase == null)
        {
            clearPendingRequest(request);
            request.latch.countDown();
            return;
        }
        clearPendingRequest(request);
        float[] modelMatrix = new float[16];
        float[] modelViewMatrix = new float[16];
        int[] viewport = new int[]{0, 0, viewWidth, viewHeight};
        float[] tmp = new float[3];

        // partNames[1] is the body; its pose is left out below.
        String bodyTarget = partNames != null && partNames.length > 1
                ? partNames[1]
                : null;

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        boolean found = false;

        for(PaintLayer mesh : parts)
        {
            if(!matchesPart(request.face, mesh))
            {
                continue;
            }

            HashMap partMap = (HashMap) partOffsets.get(mesh.name);
            if(partMap == null)
            {
                continue;
            }

            float[] offset = (float[]) partMap.get(transformKey);
            if(offset == null)
            {
                continue;
            }

            float[][] quads = mesh.getQuadsFor(request.skin);
            if(quads == null)
            {
                continue;
            }

            // Each part starts again from a copy of the model matrix, then is moved to its offset
            // and turned by its own pose.
            System.arraycopy(modelBase, 0, modelMatrix, 0, 16);
            Matrix.translateM(modelMatrix, 0, offset[0], offset[1], offset[2]);

            boolean skipPartPose = bodyTarget != null && mesh.name.equals(bodyTarget);
            Quaternion pose = mesh.pose;
            // A pose whose x, y and z sum to zero is not applied as a rotation.
            if(!skipPartPose && pose != null && pose.getX() + pose.getY() + pose.getZ() != 0)
            {
                Matrix.rotateM(modelMatrix, 0,
                        pose.getAngleDegrees(),
                        pose.getX(), pose.getY(), pose.getZ());
            }

            Matrix.multiplyMM(modelViewMatrix, 0, view, 0, modelMatrix, 0);

            for(float[] vertex : quads)
            {
                // gluProject returns 1 (GL_TRUE) on success; vertices it cannot project are
                // skipped.
                boolean projected = GLU.gluProject(
                        vertex[0], vertex[1], vertex[2],
                        modelViewMatrix, 0,
                        proj, 0,
                        viewport, 0,
                        tmp, 0) == 1;
                if(!projected)
                {
                    continue;
                }
                float sx = tmp[0];
                // gluProject gives y from the bottom; subtracting from viewHeight puts the origin
                // at the top-left.
                float sy = viewHeight - tmp[1];
                minX = Math.min(minX, sx);
                maxX = Math.max(maxX, sx);
                minY = Math.min(minY, sy);
                maxY = Math.max(maxY, sy);
                found = true;
            }
        }

        // The listener runs only if at least one vertex projected; otherwise only the latch
        // signals the end.
        if(found && request.boundsListener != null)
        {
            float[] bounds = new float[]{minX, minY, maxX, maxY};
            request.resultReady = true;
            request.boundsListener.onBounds(bounds);
        }

        request.latch.countDown();
    }

    boolean hasPendingRequest()
    {
        return pendingRequest != null;
    }

    void clearVisibilityListener()
    {
        this.visibilityListener = null;
    }

    public void setVisibilityListener(VisibilityListener listener)
    {
        this.visibilityListener = listener;
    }

    VisibilityListener getVisibilityListener()
    {
        return this.visibilityListener;
    }

    /**
     * Unlike pendingFaceListener, this listener stays registered after it is called.
     */
    void notifyFaceListener()
    {
        FaceListener listener = this.faceListener;
        if(listener != null)
        {
            listener.onFace(getCurrentFace());
        }
    }

    /**
     * The listener is cleared before it is called, so each drag registration is used for one
     * report.
     */
    void notifyViewport(int px, int py, int width, int height)
    {
        ViewportListener listener = viewportListener;
        viewportListener = null;
        if(listener != null)
        {
            listener.onViewport(px, py, width, height);
        }
    }

    public void setSpeed(float v)
    {
        speed = v;
    }

    float getDepthOffset()
    {
        return computeZoomDistance();
    }

    public float getPanXAmount() { return this.panX; }
    public float getPanYAmount() { return this.panY; }
    public float getPanX() { return panX; }
    public float getPanY() { return panY; }

    public void enableOverlay()
    {
       if(overlayPart != null)
       {
           overlayPart.setEnabled(true);
       }
    }
    /**
     * The overlay is built with a null bitmap and a false final flag, while the part layers get
     * the base texture and true. Setting currentFace to FRONT changes no rotation here.
     */
    public void loadOverlayPart(String name, String modelType, String partName){
        PaintLayer.setLoading(true);
        try
        {
            overlayPart = new PaintLayer(context, name, modelType, partName, null, false);
        }
        finally { PaintLayer.setLoading(false); }

        skinName = name;
        currentFace = "FRONT";
        markPartsDirty();
        applyFlipToParts();
    }

    /**
     * Applied at once to every existing layer, and again by loadParts and loadOverlayPart for
     * layers they create.
     */
    public void setFlipped(boolean flipped)
    {
        this.flipped = flipped;
        applyFlipToParts();
    }

    private void applyFlipToParts(){
        if (parts != null)
        {
            for (PaintLayer l : parts) {
                if (l != null) l.setFlipped(flipped);
            }
        }
        if (overlayPart != null)
        {
            overlayPart.setFlipped(flipped);
        }
    }
    /**
     * Flags every layer, and the overlay, as needing a redraw or reload.
     */
    private void markPartsDirty(){
        if (parts != null) {
            for (PaintLayer l : parts) {
                if (l != null) l.setDirty(true);
            }
        }
        if (overlayPart != null) overlayPart.setDirty(true);
    }

    // Reads RGBA pixels, flips rows and swaps red/blue for an ARGB bitmap
    Bitmap readPixelsToBitmap(int x, int y, int width, int height)
    {
        if (width > 0 && height > 0)
        {
            int size = width * height;
            int[] source = new int[size];
            int[] pixels = new int[size];
            IntBuffer buffer = IntBuffer.wrap(source);
            ((Buffer) buffer).position(0);
            try
            {
                GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                for (int row = 0; row < height; row++)
                {
                    int srcRow = row * width;
                    int dstRow = (height - row - 1) * width;
                    for (int col = 0; col < width; col++)
                    {
                        int p = source[srcRow + col];
                        // For example 0xFF332211 (R 0x11, G 0x22, B 0x33) keeps 0xFF002200, adds
                        // 0x110000 and 0x33, giving 0xFF112233.
                        pixels[dstRow + col] = p & ~0xff00ff | p << 16 & 0xff0000 | p >> 16 & 0xff;
                    }
                }
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                return null;
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        return null;
    }

    /**
     * Sets a static flag on PaintLayer, so it affects every layer; this object's own debugOverlay
     * field is not touched.
     */
    public void setLayerDebugOverlay(boolean b)
    {
        PaintLayer.debugOverlay = b;
    }

    /**
     * The level is stored and pushed to every part and to the overlay; layers created later by
     * loadParts do not receive it.
     */
    public void setShadeLevel(float level)
    {
        this.shadeLevel = level;
        if(parts != null)
        {
            for (PaintLayer m : parts)
            {
                if(m != null)
                {
                    m.setShadeLevel(level);
                }
            }
        }
        if(overlayPart != null)
        {
            overlayPart.setShadeLevel(level);
        }
    }
   /**
    * Same pattern: stored for isOutlineEnabled and pushed to all layers.
    */
   public void setOutlined(boolean outlined) {
        this.outlined = outlined;
       if (parts != null) for (PaintLayer l : parts) if (l != null) l.setOutlined(outlined);
       if (overlayPart != null) overlayPart.setOutlined(outlined);
    }

    public void setLit(boolean lit) {
        this.lit = lit;
        if (parts != null) {
            for (PaintLayer l : parts) {
                if (l != null) l.setLit(lit);
            }
        }
        if (overlayPart != null) overlayPart.setLit(lit);
    }

    /**
     * Passed straight to the layers and not stored here, so it must be set again after loadParts.
     */
    public void setAlphaLevel(int level)
    {
        if (parts != null) {
            for (PaintLayer l : parts) {
                if (l != null) l.setAlphaLevel(level);
            }
        }
        if (overlayPart != null) overlayPart.setAlphaLevel(level);
    }

    public void setPartFlags(boolean outlined, boolean lit)
    {
        if (parts != null)
        {
            for (PaintLayer l : parts) {
                if (l != null) l.setFlags(outlined, lit);
            }
        }
        if (overlayPart != null) overlayPart.setFlags(outlined, lit);
    }

    /**
     * Every layer gets the same offset; this is separate from the fixed per-part offsets in
     * partOffsets.
     */
    public void setPartOffset(float dx, float dy)
    {
        if (parts != null)
        {
            for (PaintLayer l : parts)
            {
                if (l != null) l.setOffset(dx, dy);
            }
        }
        if (overlayPart != null) overlayPart.setOffset(dx, dy);
    }

    public void setPartScale(float scale)
    {
        if (parts != null) {
            for (PaintLayer l : parts) {
                if (l != null) l.setScale(scale);
            }
        }
        if (overlayPart != null) overlayPart.setScale(scale);
    }

    public void setPartVisibility(boolean outer, boolean inner)
    {
        if (parts != null)
        {
            for (PaintLayer l : parts) {
                if (l != null) {
                    l.setOuterVisible(outer);
                    l.setInnerVisible(inner);
                }
            }
        }
        if (overlayPart != null) {
            overlayPart.setOuterVisible(outer);
            overlayPart.setInnerVisible(inner);
        }
    }

    /**
     * Clears every part's own target and stores the face aim in faceRotation. faceRotationFor has
     * already set currentFace, so passing currentFace rebuilds adjacentFaces for the new face
     * without touching basePose.
     */
    public void selectFace(String name)
    {
        activeIndex = -1;
        // ----- Face Selector -----
        Quaternion aim = faceRotationFor(name);
        if (this.parts != null)
        {
            for (PaintLayer l : this.parts)
            {
                l.targetPose = null;
            }
        }
        faceRotation = aim;
        applyFaceOrientation(currentFace, false);
    }

    /**
     * The listener is set before selectFace so that the end of the transition can fire it through
     * consumeFaceCallback.
     */
    public void selectFaceAndNotify(String name, FaceListener listener)
    {
        this.pendingFaceListener = listener;
        selectFace(name);
    }

    /**
     * Sets the four neighbors of a face in top, left, bottom, right order; for example LEFT gives
     * TOP, BACK, BOTTOM, FRONT. An unrecognized face leaves adjacentFaces as it was. With
     * setBaseRot, basePose jumps straight to the same aim faceRotationFor would give, so face must
     * then be non-null, since a switch on a null string throws.
     */
    public void applyFaceOrientation(String face, boolean setBaseRot)
    {
        if(face == null || face.contentEquals("FRONT"))
        {
            adjacentFaces = new String[]{"TOP", "LEFT", "BOTTOM", "RIGHT"};
        }
        else if(face.contentEquals("LEFT"))
        {
            adjacentFaces = new String[]{"TOP", "BACK", "BOTTOM", "FRONT"};
        }
        else if(face.contentEquals("BACK"))
        {
            adjacentFaces = new String[]{"TOP", "RIGHT", "BOTTOM", "LEFT"};
        }
        else if(face.contentEquals("RIGHT"))
        {
            adjacentFaces = new String[]{"TOP", "FRONT", "BOTTOM", "BACK"};
        }
        else if(face.contentEquals("TOP"))
        {
            adjacentFaces = new String[]{"BACK", "LEFT", "FRONT", "RIGHT"};
        }
        else if(face.contentEquals("BOTTOM"))
        {
            adjacentFaces = new String[]{"FRONT", "LEFT", "BACK", "RIGHT"};
        }
        if(setBaseRot)
        {
            switch (face)
            {
                case "TOP":{
                    basePose = new Quaternion(1, -1, 0, 0);
                    break;
                }
                case "BOTTOM":{
                    basePose = new Quaternion(1, 1, 0, 0);
                    break;
                }
                case "LEFT":{
                    basePose = new Quaternion(1, 0, 1, 0);
                    break;
                }
                case "RIGHT":{
                    basePose = new Quaternion(1, 0, -1, 0);
                    break;
                }
                case "BACK":
                {
                    basePose = new Quaternion(0, 0, -1, 0);
                    break;
                }
                default:
                {
                    basePose = new Quaternion(1, 0,0,0);
                }
            }
            Quaternion pPlane = Quaternion.fromEulerAngles(
                    +0.00001,
                    0.0d,
                    0.0d
            ).normalize();
            basePose = basePose.multiply(pPlane).normalize();
        }
        // Stored even when the face was not recognized above.
        currentFace = face;
    }

    /**
     * Precondition: the map must hold at least four floats in (w, x, y, z) order, the layout
     * getPartRotations produces, for every loaded part name; a missing entry throws. The body pose
     * is also copied into basePose as a separate object.
     */
    public void applyPose(Map map)
    {
        if(this.parts == null || this.parts.length == 0)
        {
            return;
        }
        if(map == null)
        {
            return;
        }
        for (PaintLayer l : this.parts)
        {
            String name = l.name;
            float[] pose = (float[]) map.get(name);
            l.pose = new Quaternion(pose[0], pose[1], pose[2], pose[3]);
            if(name.equals("SKIN_BODY"))
            {
                basePose = new Quaternion(pose[0], pose[1], pose[2], pose[3]);
            }
        }
    }

    /**
     * Layers without a pose are left out; without parts the map is empty. Feeding the result to
     * applyPose restores the same poses.
     */
    public Map getPartRotations()
    {
        HashMap<String, float[]> rotations = new HashMap<>();

        if (this.parts == null || this.parts.length == 0) {
            return rotations; // empty map
        }

        for (PaintLayer part : this.parts)
        {
            String name = part.name;
            Quaternion pose = part.pose;

            if (pose == null) continue;

            float[] arr = new float[]{
                    pose.getW(),
                    pose.getX(),
                    pose.getY(),
                    pose.getZ()
            };

            rotations.put(name, arr);
            DebugLog.logDebug("RendererPose", name + " -> [" +
                    arr[0] + ", " + arr[1] + ", " + arr[2] + ", " + arr[3] + "]");
        }
        return rotations;
    }

    /**
     * Applies the poses, asks for a frame, then blocks the calling thread and polls every
     * millisecond until onCaptured stores a non-null bitmap. An interrupt is printed and the wait
     * goes on.
     */
    public Bitmap captureWithPose(Map map)
    {
        applyPose(map);
        captureRequested = true;
        capturedBitmap = null;
        requestRedraw();
        while (capturedBitmap == null)
        {
            try {
                Thread.sleep(1);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        DebugLog.logWarning(DebugLog.callerTag(), "Captured : " + capturedBitmap);
        return capturedBitmap;
    }

    /**
     * The bitmap is stored before the request flag is cleared; the waiting loop only checks the
     * bitmap.
     */
    public void onCaptured(Bitmap bmp)
    {
        this.capturedBitmap = bmp;
        captureRequested = false;
    }

    /**
     * Same wait as captureWithPose, without changing any pose.
     */
    public Bitmap capture()
    {
        captureRequested = true;
        capturedBitmap = null;
        requestRedraw();
        while (capturedBitmap == null)
        {
           try {
             Thread.sleep(1);
           }
           catch (InterruptedException e) {
               e.printStackTrace();
            }
        }
        DebugLog.logWarning(DebugLog.callerTag(), "Captured : " + capturedBitmap);
        return capturedBitmap;
    }

    protected void setPaused(boolean b)
    {
        this.paused = b;
    }

    boolean isPaused() { return this.paused; }

    /**
     * Starts a paint pick: the one-shot listener and touchPoint together make isPaintPickRequested
     * true, and dragging makes isPaintStrokePending true. y is flipped to the bottom origin, so y
     * = 100 on a 1920-pixel surface becomes 1820. A negative barpixel is stored as 0.
     */
    public void startDrag(float x, float y, boolean invertx, int barpixel, ViewportListener viewportListener) {
        this.viewportListener = viewportListener;
        this.invertX = invertx;
        this.pixelOffset = Math.max(0, barpixel);
        this.touchPoint = new int[]{ (int) x, (int) (surfaceHeight - y) };
        dragging = true;
        requestRedraw();
    }

    public void startDragDefault(float x, float y, boolean invertx, ViewportListener viewportListener) {
        startDrag(x, y, invertx, /*barpixel=*/0, viewportListener);
    }

    /**
     * Starts a color pick: pinned plus touchPoint makes isColorPickRequested true, and
     * onColorPicked later clears pinned. point needs at least two entries.
     */
    public void setTouchPoint(float[] point)
    {
        activeIndex = -1;
        pinned = true;
        this.touchPoint = new int[]{ (int) point[0], (int) (surfaceHeight - point[1]) };
    }

    public void setYOffset(float yOffset)
    {
        this.yOffset = yOffset;
    }

    public void setPan(float dx, float dy)
    {
        panX = dx; panY = dy;
    }

    /**
     * Only the digits "1" to "6" are recognized here; null becomes "1", and any other string,
     * names included, gives FRONT. That is why setFaceAndNotify turns names into digits first. In
     * whole-model mode every part targets the aim; with the body selected only faceRotation is
     * set; otherwise only the selected part's target changes.
     */
    public void setFace(String string)
    {
        Face direction = Face.FRONT;
        if(string == null){ string = "1"; }
        if (string.equalsIgnoreCase("1")) {
            direction = Face.FRONT;
        } else if (string.equalsIgnoreCase("2")) {
            direction = Face.BACK;
        } else if (string.equalsIgnoreCase("3")) {
            direction = Face.LEFT;
        } else if (string.equalsIgnoreCase("4")) {
            direction = Face.RIGHT;
        } else if (string.equalsIgnoreCase("5")) {
            direction = Face.TOP;
        } else if (string.equalsIgnoreCase("6")) {
            direction = Face.BOTTOM;
        }
        String currDir = "FRONT";
        if (direction == Face.FRONT) {
            currDir = "FRONT";
        } else if (direction == Face.BACK) {
            currDir = "BACK";
        } else if (direction == Face.LEFT) {
            currDir = "LEFT";
        } else if (direction == Face.RIGHT) {
            currDir = "RIGHT";
        } else if (direction == Face.TOP) {
            currDir = "TOP";
        } else if (direction == Face.BOTTOM) {
            currDir = "BOTTOM";
        }

        // faceRotationFor sets currentFace, so the next line rebuilds the neighbors for the new
        // face.
        Quaternion aim = faceRotationFor(currDir);
        applyFaceOrientation(currentFace, false);
        if(activeIndex == -1 || activeIndex == 1)
        {
            DebugLog.logWarning(DebugLog.callerTag(), "SLERP reset.. ");
            this.faceRotation = aim;
            if(activeIndex == -1)
            {
                // slerp all
                if (this.parts != null)
                {
                    for (PaintLayer l : this.parts) {
                        l.targetPose = aim;
                    }
                }
            }
        }

        else
        {
            // Slerp current only
            if (this.parts != null)
            {
                PaintLayer target = null;
                for (PaintLayer l : this.parts)
                {
                    if (l.name.equals(partNames[activeIndex]))
                    {
                        target = l;
                        break;
                    }
                }
                target.targetPose = aim;
            }
        }
        // A zero-angle rotation that only normalizes and re-copies the current pose, in the same
        // way as in resetView.
        setRotation(0,0,0,10);
    }

    /**
     * string must be non-null. Names are turned into digits and digits pass through unchanged.
     * activeIndex is set to -1 so that setFace takes the whole-model branch.
     */
    public void setFaceAndNotify(String string, FaceListener listener)
    {
        this.pendingFaceListener = listener;
        activeIndex = -1;
            if (string.equalsIgnoreCase("FRONT")) {
                string = "1";
            } else if (string.equalsIgnoreCase("BACK")) {
                string = "2";
            } else if (string.equalsIgnoreCase("LEFT")) {
                string = "3";
            } else if (string.equalsIgnoreCase("RIGHT")) {
                string = "4";
            } else if (string.equalsIgnoreCase("TOP")) {
                string = "5";
            } else if (string.equalsIgnoreCase("BOTTOM")) {
                string = "6";
            }
        setFace(string);
    }

    /**
     * setFace(null) aims at FRONT; applying FRONT again leaves currentFace and adjacentFaces at
     * FRONT.
     */
    public void resetFace()
    {
        activeIndex = -1;
        setFace(null);
        applyFaceOrientation("FRONT", false);
    }

    /**
     * Prefers the body layer's pose over basePose. It returns a new Quaternion so callers do not
     * hold the stored instance.
     */
    public Quaternion getCurrentRotation()
    {
        Quaternion currentRotation = basePose;
        if (bodyPart != null) {
            if (bodyPart.pose != null) {
                currentRotation = bodyPart.pose;
            }
        }
        if (currentRotation == null) {
            currentRotation = new Quaternion();
            return currentRotation;
        }
        // A *new* object with the same component values:
        return new Quaternion(
                currentRotation.getW(),
                currentRotation.getX(),
                currentRotation.getY(),
                currentRotation.getZ()
        );

    }

    /**
     * Index 7 becomes -1, which gives zoom 0.75 and yOffset 0; index 0 gives zoom 1.35 and yOffset
     * -0.28. Any selection and the debug overlay flag are also cleared.
     */
    public void setSkinIndex(int index)
    {
        // Guard: allowed -1 (whole) or 0..partNames.length-1
        if (index < -1 || index >= partNames.length)
        {
            index = -1; // clamp to whole if invalid
        }
        this.skinIndex = index;
        this.activeIndex = -1;
        debugOverlay = false;
        setZoom(scaleForIndex(index)); // scales
        setYOffset(index >= 0 ? -0.280f : 0.0f);
    }

    /**
     * All values fall inside setZoom's [0.5, 3.5] range, so none is clamped.
     */
    public static float scaleForIndex(int index) {
        switch (index) {
            case 0: return 1.35f; // SKIN_HEAD
            case 1: return 1.20f; // SKIN_BODY
            case 2: return 1.20f; // SKIN_ARM_L
            case 3: return 1.20f; // SKIN_ARM_R
            case 4: return 1.20f; // SKIN_LEG_L
            case 5: return 1.20f; // SKIN_LEG_R
            default: return 0.75f; // whole
        }
    }

    /**
     * Uses the whole-model pose in whole view, and otherwise the pose of the selected part. A
     * missing layer or pose gives a fresh default Quaternion, and a found pose is returned as a
     * copy.
     */
    public Quaternion getActiveRotation()
    {
        // Default: full body / whole-model pose
        Quaternion currentRotation = null;
        if (isWholeView())
        {
            currentRotation = (bodyPart != null && bodyPart.pose != null)
                    ? bodyPart.pose
                    : basePose;
        }
        else
        {
            PaintLayer activeLayer = findActivePart();
            if (activeLayer != null) {
                currentRotation = activeLayer.pose;
            }
        }
        if (currentRotation == null) {
            currentRotation = new Quaternion();
            return currentRotation;
        }
        // A *new* object with the same component values:
        return new Quaternion(
                currentRotation.getW(),
                currentRotation.getX(),
                currentRotation.getY(),
                currentRotation.getZ()
        );
    }

    public float getZoomValue()
    {
        return zoom;
    }

    /**
     * For example 1.7 becomes 1 and -0.2 becomes 0.
     */
    public void setBlendFactor(float factor)
    {
        // clamp to sane range
        this.blendFactor = Math.max(0f, Math.min(1f, factor));
    }

    /**
     * Copies the pose into basePose and shares that instance with the body layer. It also drops
     * any selection and cancels the face transition.
     */
    public void setPoseFrom(Quaternion pose)
    {
        if (pose == null) return;
        this.activeIndex = -1;
        this.faceRotation = null;   // cancel face slerp
        this.basePose = new Quaternion(pose.getW(), pose.getX(), pose.getY(), pose.getZ());
        // and mirror to body part so rendering uses it
        if (this.bodyPart != null) {
            this.bodyPart.pose = this.basePose;
        }
    }

    /**
     * Unlike setPoseFrom, this stores the given instance without copying it and keeps faceRotation
     * and activeIndex.
     */
    void setBodyRotation(Quaternion pose)
    {
        this.basePose = pose;
        if (this.bodyPart != null) {
            this.bodyPart.pose = pose;
        }
    }

    public void setRotation(float angle, float x, float y, float z)
    {
        Quaternion toApply = Quaternion.fromAxisAngle(angle, x, y, z);
        applyRotation(toApply);
    }

    /**
     * In whole-model mode basePose is multiplied by the rotation, normalized and copied into the
     * body layer. Otherwise the selected part's pose is rotated, which needs activeIndex 0 to 5
     * and a non-null pose on that layer.
     */
    public void applyRotation(Quaternion rotationQuaternion)
    {
        if(freeMode || activeIndex == -1 || activeIndex == 1)
        {
            // @ Drag
            this.basePose = this.basePose.multiply(rotationQuaternion).normalize();
            if (this.bodyPart != null) {
                this.bodyPart.pose = this.basePose;
            }
        }
        else
        {
            // @ Part
            if (this.parts != null)
            {
                PaintLayer target = null;
                for (PaintLayer l : this.parts) {
                    if (l.name.equals(partNames[activeIndex]))
                    {
                        target = l;
                        break;
                    }
                }
                target.pose = target.pose.multiply(rotationQuaternion);
                target.pose = target.pose.normalize();
            }
        }
    }

    /**
     * Replaces the pose with previous × current instead of adding to the current pose. In whole
     * view this also cancels the face transition; for a part it cancels that part's target.
     */
    public void applyRelativeRotation(Quaternion previous, Quaternion current)
    {
        if (previous == null || current == null) {
            return;
        }

        Quaternion relative = previous.multiply(current).normalize();

        if (isWholeView()) {
            this.faceRotation = null;
            this.basePose = relative;

            if (this.bodyPart != null) {
                this.bodyPart.pose = relative;
            }
        } else {
            PaintLayer activeLayer = findActivePart();
            if (activeLayer != null) {
                activeLayer.targetPose = null;
                activeLayer.pose = relative;
            }
        }
    }


    /**
     * A negative direction turns toward the bottom neighbor (slot 2); zero or positive turns
     * toward the top (slot 0). The target is basePose times a quarter turn on the second Euler
     * angle. Unlike turnHorizontal, it also runs while a face transition is pending.
     */
    public void turnVertical(int direction) {
        ensureAdjacentFaces();
        String update;
        if (direction < 0) {
            update = adjacentFaces[2];
            updateFaceNeighbors(update, Side.BOTTOM);
            Quaternion quarterTurn = Quaternion.fromEulerAngles(
                    0d,
                    +90.0d,
                    0.0d
            );

            this.faceRotation = this.basePose.multiply(quarterTurn).normalize();
        } else {
            update = adjacentFaces[0];
            updateFaceNeighbors(update, Side.TOP);
            Quaternion quarterTurn = Quaternion.fromEulerAngles(
                    0d,
                    -90.0d,
                    0.0d
            );
            this.faceRotation = this.basePose.multiply(quarterTurn).normalize();
        }
    }

    /**
     * Ignored while a face transition is pending. A positive direction turns toward the right
     * neighbor (slot 3); zero or negative turns toward the left (slot 1).
     */
    public void turnHorizontal(int direction) {
        if (faceRotation != null) {
            return;
        }
        ensureAdjacentFaces();
        String update;
        if (direction > 0) {
            // Go RIGHT
            update = adjacentFaces[3];
            updateFaceNeighbors(update, Side.RIGHT);
            Quaternion quarterTurn = Quaternion.fromEulerAngles(
                    -90d,
                    0.0d,
                    0.0d
            );
            this.faceRotation = this.basePose.multiply(quarterTurn).normalize();
        } else {
            update = adjacentFaces[1];
            updateFaceNeighbors(update, Side.LEFT);
            // Go LEFT
            Quaternion quarterTurn = Quaternion.fromEulerAngles(
                    90d,
                    0.0d,
                    0.0d
            );
            this.faceRotation = this.basePose.multiply(quarterTurn).normalize();
        }
    }

    /**
     * Makes sure the neighbor slots exist before a turn reads them.
     */
    private void ensureAdjacentFaces() {
        if (adjacentFaces == null) {
            applyFaceOrientation(currentFace != null ? currentFace : "FRONT", false);
        }
    }

    /**
     * After a turn the face behind the new face is the opposite of the old one. For example, from
     * FRONT with {TOP, LEFT, BOTTOM, RIGHT}, turning RIGHT gives {TOP, FRONT, BOTTOM, BACK} and
     * currentFace RIGHT, matching what applyFaceOrientation lists for RIGHT. The old values are
     * copied into c first because a new array replaces adjacentFaces.
     */
    private void updateFaceNeighbors(String newFace, Side side) {
        if (this.adjacentFaces == null || side == Side.NONE) {
            applyFaceOrientation(newFace, true); // set base faces
        } else {
            String c[] = {
                    adjacentFaces[0],
                    adjacentFaces[1],
                    adjacentFaces[2],
                    adjacentFaces[3],
            };

            this.adjacentFaces = new String[4];
            if (side == Side.LEFT || side == Side.RIGHT) {
                // Change Horizontal / const Vertical
                adjacentFaces[0] = c[0];
                adjacentFaces[2] = c[2];
                if (side == Side.LEFT) {
                    adjacentFaces[1] = oppositeFace(currentFace);
                    adjacentFaces[3] = currentFace;
                } else {
                    adjacentFaces[3] = oppositeFace(currentFace);
                    adjacentFaces[1] = currentFace;
                }

            } else if (side == Side.TOP || side == Side.BOTTOM) {
                // Change Vertical / const Horizontal
                adjacentFaces[1] = c[1];
                adjacentFaces[3] = c[3];
                if (side == Side.TOP) {
                    adjacentFaces[0] = oppositeFace(currentFace);
                    adjacentFaces[2] = currentFace;
                } else {
                    adjacentFaces[2] = oppositeFace(currentFace);
                    adjacentFaces[0] = currentFace;
                }
            }
            currentFace = newFace;
        }
        // Builds a comma-separated list of the neighbors for the log line.
        String facesTxt = "";
        for (String s : adjacentFaces) {
            facesTxt = facesTxt + s + ", ";
        }
        DebugLog.logWarning(DebugLog.callerTag(), "face Direction [" + newFace + "] LEFT faces :: " + facesTxt);
    }

    /**
     * Any face not among the first five names, BOTTOM included, yields TOP; curr must be non-null.
     */
    private String oppositeFace(String curr) {
        String result;
        if (curr.contentEquals("FRONT")) {
            result = "BACK";
        } else if (curr.contentEquals("BACK")) {
            result = "FRONT";
        } else if (curr.contentEquals("LEFT")) {
            result = "RIGHT";
        } else if (curr.contentEquals("RIGHT")) {
            result = "LEFT";
        } else if (curr.contentEquals("TOP")) {
            result = "BOTTOM";
        } else {
            result = "TOP";
        }
        return result;
    }

    /**
     * One bounds request: face is the part name checked by matchesPart, skin is passed to
     * getQuadsFor, and the latch releases exactly once when the request is served. resultReady is
     * set only if the listener was called.
     */
    private static final class CaptureRequest
    {
        final String face;
        final String skin;
        final BoundsListener boundsListener;
        final CountDownLatch latch = new CountDownLatch(1);
        boolean resultReady;

        CaptureRequest(String face, String skin, BoundsListener boundsListener)
        {
            this.face = face;
            this.skin = skin;
            this.boundsListener = boundsListener;
        }
    }

    // ====== PaintView: the view state PaintRenderer draws from ======
    private boolean transitionNotified;

    /**
     * 5.8 before parts load and 11.2 after.
     */
    @Override
    public float getCameraDistance() { return getDepthOffset(); }

    /**
     * fixedView selects the orthographic camera.
     */
    @Override
    public boolean isOrthographic() { return fixedView; }

    @Override
    public float getFovOffset() { return getFieldOfView(); }

    /**
     * Set by setTouchPoint and cleared by onColorPicked, which resets pinned, or by
     * cancelColorPick.
     */
    @Override
    public boolean isColorPickRequested() { return isPinned() && touchPoint != null; }

    /**
     * Set by startDrag and cleared through clearPaintPickRequest.
     */
    @Override
    public boolean isPaintPickRequested() { return touchPoint != null && viewportListener != null; }

    @Override
    public boolean isPaintStrokePending() { return isDragging(); }

    @Override
    public boolean canSkipFrame() { return paused; }

    /**
     * Releases the latch from newCaptureLatch once the frame is done.
     */
    @Override
    public void onFrameDrawn() { releaseCaptureLatch(); }

    @Override
    public int getViewportWidth() { return viewWidth; }

    @Override
    public int getViewportHeight() { return viewHeight; }

    /**
     * True from the start of loadParts on.
     */
    @Override
    public boolean isSceneMode() { return parts != null; }

    /**
     * Each frame's matrices serve any pending bounds request.
     */
    @Override
    public void updateMatrices(float[] projection, float[] view, float[] model) { computeScreenBounds(projection, view, model); }

    /**
     * Reads into a direct native-order buffer; ARGB_8888 pixels are stored in memory as R, G, B, A
     * bytes, so the GL bytes copy in without a channel swap, unlike readPixelsToBitmap. The -1
     * vertical scale then turns the bottom-up GL rows upright. width and height must be positive.
     */
    @Override
    public Bitmap readBitmap(int x, int y, int width, int height)
    {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocateDirect(width * height * 4).order(java.nio.ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        upsideDown.copyPixelsFromBuffer(buffer);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1f, -1f);
        return Bitmap.createBitmap(upsideDown, 0, 0, width, height, flip, false);
    }

    /**
     * A listener is waiting and no face rotation is outstanding.
     */
    @Override
    public boolean isFrameCallbackPending() { return pendingFaceListener != null && faceRotation == null; }

    @Override
    public void runFrameCallback() { consumeFaceCallback(); }

    /**
     * The listener is read before clearPaintPickRequest nulls it. The packed face and aspect
     * values arrive in onViewport's width and height slots.
     */
    @Override
    public void onPaintPicked(int x, int y, int packedFace, int packedAspect)
    {
        ViewportListener listener = viewportListener;
        clearPaintPickRequest();
        if (listener != null) listener.onViewport(x, y, packedFace, packedAspect);
    }

    /**
     * Adapts VisibilityListener to FrameListener through a method reference; null when no listener
     * is set.
     */
    @Override
    public FrameListener getFrameListener()
    {
        VisibilityListener listener = getVisibilityListener();
        return listener == null ? null : listener::onChanged;
    }

    @Override
    public void clearFrameListener() { clearVisibilityListener(); }

    @Override
    public boolean isGradientBackground() { return true; }

    @Override
    public boolean isCullingEnabled() { return hideBackfaces; }

    @Override
    public float getVerticalOffset() { return yOffset; }

    /**
     * Only the body layer's target counts; null before loadParts.
     */
    @Override
    public Quaternion getTargetRotation() { return bodyPart != null ? bodyPart.targetPose : null; }

    @Override
    public Quaternion getRotation() { return bodyPart != null ? bodyPart.pose : basePose; }

    /**
     * Updates only the body layer's pose, not basePose. Clearing transitionNotified lets the next
     * finished transition notify again.
     */
    @Override
    public void setRotation(Quaternion rotation)
    {
        if (bodyPart != null) bodyPart.pose = rotation;
        transitionNotified = false;
    }

    @Override
    public void clearTargetRotation() { if (bodyPart != null) bodyPart.targetPose = null; }

    @Override
    public void onSceneTransitionFinished() { consumeFaceCallback(); }

    /**
     * For example speed 0 gives 4 and speed 2.5 gives 2.5.
     */
    @Override
    public float getTransitionSpeed() { return speed > 0f ? speed : 4f; }

    @Override
    public float getTransitionThreshold() { return 0.0001f; }

    @Override
    public boolean isTransitionNotified() { return transitionNotified; }

    /**
     * Sets the flag first, then fires any pending face listener once.
     */
    @Override
    public void notifyTransitionFinished()
    {
        transitionNotified = true;
        consumeFaceCallback();
    }

    /**
     * The raw index; unlike getActiveIndex, the body and free mode are not turned into -1.
     */
    @Override
    public int getActiveScene() { return activeIndex; }

    @Override
    public PaintLayer[] getFigurines() { return parts; }

    /**
     * buildPartOffsets fills the raw map with exactly these key and value types.
     */
    @Override
    @SuppressWarnings("unchecked")
    public HashMap<String, HashMap<String, float[]>> getOffsets() { return (HashMap<String, HashMap<String, float[]>>) partOffsets; }

    /**
     * Combines the layer's own visibility with the skinIndex filter.
     */
    @Override
    public boolean isVisible(PaintLayer figurine) { return figurine.isVisible() && matchesActive(figurine); }

    @Override
    public String getVariantKey() { return transformKey; }

    @Override
    public String[] getSceneKeys() { return partNames; }

    @Override
    public boolean isSelectionMode() { return freeMode; }

    @Override
    public boolean isOutlineEnabled() { return outlined; }

    @Override
    public String getSelectedName() { return activePartName; }

    @Override
    public boolean isDepthPrepassEnabled() { return false; }

    @Override
    public float getHighlightMix() { return blendFactor; }

    @Override
    public boolean isTranslucentPassEnabled() { return overlayPart != null; }

    @Override
    public float getTranslucentOffset() { return 0.001f; }

    @Override
    public PaintLayer getSingleFigurine() { return bodyPart; }

    /**
     * In GL bottom-origin coordinates, as stored by startDrag and setTouchPoint.
     */
    @Override
    public int[] getPickPoint() { return touchPoint; }

    /**
     * Drops the pick point and clears the selection and pin.
     */
    @Override
    public void cancelColorPick() { touchPoint = null; resetActive(); }

    @Override
    public void onColorPicked(int red, int green, int blue, int alpha) { updateActivePartFromColor(red, green, blue, alpha); }

    /**
     * Ends a paint pick; after this both touchPoint and the listener are null.
     */
    @Override
    public void clearPaintPickRequest()
    {
        touchPoint = null;
        viewportListener = null;
    }

    @Override
    public boolean isTransparentPaint() { return debugOverlay; }

    @Override
    public boolean isOpaquePaintEnabled() { return true; }

    /**
     * At least 2 pixels; for example pixelOffset 0 gives 2 and 5 gives 5.
     */
    @Override
    public int getEdgeTolerancePx() { return Math.max(2, pixelOffset); }
}
