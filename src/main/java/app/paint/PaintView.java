/*
 * Declares the calls PaintRenderer makes on its view: camera and viewport getters, request flags
 * such as isCaptureRequested and isPaintPickRequested, report calls such as onCaptured,
 * onColorPicked and onPaintPicked, and setters that write back rotation and transition state.
 */
package app.paint;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The view state PaintRenderer draws from and reports back to; SkinRenderer is the one that holds
 * it.
 */
interface PaintView {
    /**
     * FrameListener is a nested callback fetched through getFrameListener and dropped with
     * clearFrameListener, and its onFrame gets a single flag.
     */
    interface FrameListener {
        void onFrame(boolean drawn);
    }

    float getCameraDistance();
    boolean isOrthographic();
    float getFovOffset();
    boolean isCaptureRequested();
    boolean isColorPickRequested();
    boolean isPaintPickRequested();
    boolean isPaintStrokePending();
    boolean canSkipFrame();
    void onFrameDrawn();
    int getViewportWidth();
    int getViewportHeight();
    boolean isSceneMode();
    void updateMatrices(float[] projection, float[] view, float[] model);
    Bitmap readBitmap(int x, int y, int width, int height);
    void onCaptured(Bitmap bitmap);
    boolean isFrameCallbackPending();
    void runFrameCallback();
    void onPaintPicked(int x, int y, int packedFace, int packedAspect);
    FrameListener getFrameListener();
    void clearFrameListener();
    boolean isGradientBackground();
    boolean isCullingEnabled();
    float getZoom();
    float getPanX();
    float getPanY();
    float getVerticalOffset();
    /**
     * Rotation comes as two Quaternion values, a current one and a target one, the same split
     * PaintLayer keeps with pose and targetPose. setRotation and clearTargetRotation write them
     * back.
     */
    Quaternion getTargetRotation();
    Quaternion getRotation();
    void setRotation(Quaternion rotation);
    void clearTargetRotation();
    void onSceneTransitionFinished();
    float getTransitionSpeed();
    float getTransitionThreshold();
    boolean isTransitionNotified();
    void notifyTransitionFinished();
    int getActiveScene();
    /**
     * Figurines are PaintLayer objects: isVisible takes one of them, and getSingleFigurine returns
     * one.
     */
    PaintLayer[] getFigurines();
    HashMap<String, HashMap<String, float[]>> getOffsets();
    boolean isVisible(PaintLayer figurine);
    String getVariantKey();
    String[] getSceneKeys();
    boolean isSelectionMode();
    boolean isOutlineEnabled();
    String getSelectedName();
    boolean isDepthPrepassEnabled();
    float getHighlightMix();
    boolean isTranslucentPassEnabled();
    float getTranslucentOffset();
    PaintLayer getSingleFigurine();
    int[] getPickPoint();
    void cancelColorPick();
    void onColorPicked(int red, int green, int blue, int alpha);
    void clearPaintPickRequest();
    boolean isTransparentPaint();
    boolean isOpaquePaintEnabled();
    int getEdgeTolerancePx();
}
