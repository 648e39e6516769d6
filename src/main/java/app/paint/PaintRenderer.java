/*
 * Renders the paint view's figurines with OpenGL ES 2.0, reading camera, pan, zoom, rotations,
 * figurines, per-variant offsets and mode flags from the owning PaintView and reporting frames,
 * captures and pick results back to it. drawFrame drives each frame: it runs any requested
 * paint-pick and color-pick passes into the framebuffer first, then clears, draws the optional
 * gradient backdrop, builds a model matrix from the view offset and rotation, and draws either a
 * whole scene or one figurine. The matrix fields are shared scratch state: modelMatrix is rebuilt
 * by every pass, while objectMatrix, tempMatrix and mvpMatrix are overwritten for each figurine,
 * so the methods must run one after another on the GL thread. onSurfaceCreated builds the shader
 * programs and fixed GL state that the draws rely on.
 */
package app.paint;

import app.util.DebugLog;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Owns only scratch matrices and the lazily built backdrop buffers; all other state is read from
 * the PaintView on each call, so view changes take effect on the next frame without notifying the
 * renderer.
 */
final class PaintRenderer {
    private final PaintView view;
    private final SkinShaderProgram shaders = new SkinShaderProgram();

    /**
     * Written by setupCamera on every full frame and read by all draw and pick passes.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    /**
     * Rebuilt from identity by drawFrame and by each pick pass; after drawing it holds the shared
     * scene transform without per-figurine offsets or poses, and is handed to the view in that
     * state.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * Per-figurine copy of modelMatrix plus that figurine's offset and pose, so one figurine's
     * transform never leaks into the next.
     */
    private final float[] objectMatrix = new float[16];
    /**
     * Holds view*object before the final projection multiply, and in drawSelectionOutline also the
     * scaled outline matrices.
     */
    private final float[] tempMatrix = new float[16];
    /**
     * Both stay null until the first gradient frame; ensureBackgroundBuffers fills them once and
     * they are reused afterwards.
     */
    private FloatBuffer backgroundVertices;
    private FloatBuffer backgroundColors;

    PaintRenderer(PaintView view) {
        this.view = view;
    }

    void onSurfaceCreated() {
        shaders.initPrograms();

        // LEQUAL rather than LESS lets a second pass over the same geometry at equal depth, such
        // as the translucent pass after the opaque one, still pass the depth test.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_BLEND);
        applyBlendFunc();
        // Uses the same values applyClearColor sets for gradient mode.
        GLES20.glClearColor(0.145098039f, 0.149019608f, 0.152941176f, 1.0f);
        applyCulling();
    }

    void onSurfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        setupCamera(width, height);
    }

    /**
     * Orthographic mode uses a fixed box from -1.5 to 2.5 on both axes and ignores aspect, so a
     * non-square viewport stretches the view; perspective mode uses a vertical field of view of 42
     * degrees plus the view's offset, e.g. offset 8 gives 50 degrees, with near and far planes at
     * 0.1 and 50.
     */
    private void setupCamera(int width, int height) {
        // Guards against division by zero before the surface has a height; e.g. 1080x1920 gives
        // aspect 0.5625.
        float aspect = height == 0 ? 1f : (float) width / (float) height;
        float distance = view.getCameraDistance();
        if (view.isOrthographic()) {
            Matrix.orthoM(projectionMatrix, 0, -1.5f, 2.5f, -1.5f, 2.5f, -20f, 20f);
            Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, distance, -0.5f, -0.5f, 0f, 0f, 1f, 0f);
        } else {
            float fov = 42f + view.getFovOffset();
            Matrix.perspectiveM(projectionMatrix, 0, fov, aspect, 0.1f, 50f);
            // The eye sits on the z axis at the camera distance and looks at y = 0.4, the same
            // height drawScene lifts an active scene to.
            Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, distance, 0f, 0.4f, 0f, 0f, 1f, 0f);
        }
    }

    /**
     * The four request flags are read once at the start, so a request raised while this frame is
     * drawing is served on a later frame.
     */
    void drawFrame() {
        boolean savePng = view.isCaptureRequested();
        boolean pickColor = view.isColorPickRequested();
        boolean pickPaintHit = view.isPaintPickRequested();
        boolean paintStroke = view.isPaintStrokePending();

        // Skipping is allowed only when no capture, pick or stroke is pending; the skip path still
        // clears both buffers, so a skipped frame shows only the clear color.
        if (view.canSkipFrame() && !savePng && !pickColor && !pickPaintHit && !paintStroke) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            view.onFrameDrawn();
            return;
        }

        // Reapplied every frame because the view's culling flag can change between frames.
        applyCulling();

        int viewportWidth = view.getViewportWidth();
        int viewportHeight = view.getViewportHeight();
        // The camera is recomputed every frame so changes to distance, field of view or projection
        // mode apply at once; with no known viewport size the previous matrices are kept.
        if (viewportWidth > 0 && viewportHeight > 0) {
            setupCamera(viewportWidth, viewportHeight);
        }

        int[] pickedPaintHit = null;
        // Both pick passes draw into the same framebuffer and clear it, so they must run before
        // the visible frame; the clear below then wipes their output. The paint-pick result is
        // held and delivered only after the visible frame is drawn.
        if (pickPaintHit) {
            pickedPaintHit = pickPaint();
        }

        if (pickColor) {
            pickColor();
        }

        // The pick passes leave the clear color at transparent black, so the mode's clear color
        // must be set again before clearing.
        applyClearColor();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        drawBackground();

        // The pick passes leave their own transform in modelMatrix, so it is reset here.
        Matrix.setIdentityM(modelMatrix, 0);
        applyViewOffset(modelMatrix);
        if (view.isSceneMode()) {
            drawScene();
        } else {
            drawSingleFigurine();
        }

        // The view receives the matrices only after the frame's offsets and rotations have been
        // applied, so they describe what was just drawn.
        view.updateMatrices(projectionMatrix, viewMatrix, modelMatrix);

        // glFinish makes the frame complete before the readback; when readBitmap returns null no
        // capture callback is made.
        if (savePng && viewportWidth > 0 && viewportHeight > 0) {
            GLES20.glFinish();
            Bitmap bitmap = view.readBitmap(0, 0, viewportWidth, viewportHeight);
            if (bitmap != null) {
                view.onCaptured(bitmap);
            }
        }
        if (view.isFrameCallbackPending()) {
            view.runFrameCallback();
        }
        if (pickedPaintHit != null) {
            view.onPaintPicked(pickedPaintHit[0], pickedPaintHit[1], pickedPaintHit[2], pickedPaintHit[3]);
        }

        // The frame listener fires once and is then cleared, after the capture, frame callback and
        // paint-pick result have been delivered.
        if (view.getFrameListener() != null) {
            view.getFrameListener().onFrame(true);
            view.clearFrameListener();
        }

        view.onFrameDrawn();
    }

    /**
     * Without the gradient the clear is fully transparent black, so pixels not covered by geometry
     * read back with alpha 0.
     */
    private void applyClearColor() {
        if (view.isGradientBackground()) {
            GLES20.glClearColor(0.145098039f, 0.149019608f, 0.152941176f, 1.0f);
        } else {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
        }
    }

    private void applyCulling() {
        if (view.isCullingEnabled()) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
        } else {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    /**
     * Color uses ordinary source-alpha blending, but the alpha channel adds source alpha to
     * destination alpha scaled by one minus source alpha; e.g. source alpha 0.5 gives 0.5 over a
     * transparent clear and 0.5 + 1*0.5 = 1.0 over an opaque pixel, so alpha never exceeds 1.
     */
    private void applyBlendFunc() {
        GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE,
                GLES20.GL_ONE_MINUS_SRC_ALPHA
        );
    }

    /**
     * Applies zoom and pan as a translation of the model instead of changing the camera; in
     * orthographic mode neither is applied.
     */
    private void applyViewOffset(float[] modelMatrix) {
        if (view.isOrthographic()) {
            return;
        }

        float zoom = view.getZoom();
        float zTranslation;
        // Zoom within 0.001 of 1 counts as no zoom, which avoids a tiny z drift from rounding.
        if (Math.abs(zoom - 1.0f) >= 0.001f) {
            float currentCameraDist = view.getCameraDistance();
            // Moves the model toward the camera so its effective distance becomes distance/zoom;
            // e.g. distance 5 and zoom 2 give 5*(1-0.5) = 2.5, leaving the model 2.5 units from
            // the eye.
            zTranslation = currentCameraDist * (1.0f - (1.0f / zoom));
        } else {
            zTranslation = 0f;
        }

        int viewportWidth = view.getViewportWidth();
        int viewportHeight = view.getViewportHeight();
        float screenOffsetX = view.getPanX();
        float screenOffsetY = view.getPanY();
        float totalOffsetX = 0f;
        float totalOffsetY = 0f;

        // Pan under half a pixel is ignored, and nothing is computed until the viewport size is
        // known.
        if (viewportWidth > 0 && viewportHeight > 0 && (Math.abs(screenOffsetX) >= 0.5f || Math.abs(screenOffsetY) >= 0.5f)) {
            float currentCameraDist = view.getCameraDistance();
            float clampedZoom = Math.max(zoom, 0.01f);
            // Visible world height at the zoomed distance is 2*(distance/zoom)*tan(fov/2); zoom is
            // floored at 0.01. E.g. distance 5, zoom 1 and fov 42 give 10*tan(21 deg), about 3.84
            // units.
            float heightAtZero = currentCameraDist / clampedZoom * 2.0f * (float) Math.tan((float) Math.toRadians(42.0f + view.getFovOffset()) * 0.5f);
            float aspect = (float) viewportWidth / (float) viewportHeight;

            // Pan in pixels is scaled by world units per pixel; with that 3.84-unit height on a
            // 1080x1920 viewport, a 100 px pan moves x by 100/1080*0.5625*3.84, about 0.2 units.
            totalOffsetX = screenOffsetX / (float) viewportWidth * (aspect * heightAtZero);
            // Screen y grows downward while world y grows upward, hence the negated pan; 100 px
            // down on 1920 rows moves y by about -0.2 units.
            totalOffsetY = heightAtZero * (-screenOffsetY / (float) viewportHeight);
        }

        float yTranslation = view.getVerticalOffset();
        // modelMatrix is still identity here and translateM multiplies on the right, so this
        // translation ends up outermost: later rotations turn the model about its own origin and
        // then the pan and zoom shift it as a whole.
        if (Math.abs(zTranslation) >= 0.0001f || Math.abs(yTranslation) >= 0.0001f || Math.abs(totalOffsetX) >= 0.0001f || Math.abs(totalOffsetY) >= 0.0001f) {
            Matrix.translateM(modelMatrix, 0, totalOffsetX, yTranslation + totalOffsetY, zTranslation);
        }
    }

    /**
     * Eases the scene rotation toward the target by slerping 1/t of the remaining arc each frame;
     * e.g. t = 4 covers a quarter of what is left per frame, so the approach is geometric and its
     * duration depends on frame rate. Within the threshold it snaps to the target exactly and ends
     * the transition.
     */
    private void updateSceneRotation() {
        Quaternion start = view.getTargetRotation();
        Quaternion current = view.getRotation();
        if (start == null || current == null) {
            return;
        }

        float t = view.getTransitionSpeed();
        if (Quaternion.isAlmostEqual(current, start, view.getTransitionThreshold())) {
            // Close enough: snap to the target and finish the transition
            view.setRotation(start);
            view.clearTargetRotation();
            view.onSceneTransitionFinished();
        } else {
            view.setRotation(Quaternion.slerp(current, start, 1.0f / t));
        }
    }

    /**
     * Same easing as updateSceneRotation; the finish notice is sent only if the view has not
     * already been notified.
     */
    private void updateSingleRotation() {
        Quaternion start = view.getTargetRotation();
        Quaternion current = view.getRotation();
        if (start == null || current == null) {
            return;
        }

        float t = view.getTransitionSpeed();
        if (Quaternion.isAlmostEqual(current, start, view.getTransitionThreshold())) {
            view.setRotation(start);
            view.clearTargetRotation();
            if (!view.isTransitionNotified()) {
                view.notifyTransitionFinished();
            }
        } else {
            view.setRotation(Quaternion.slerp(current, start, 1.0f / t));
        }
    }

    /**
     * Per-figurine version of the easing: the pose moves 1/t of the way to targetPose each call
     * and snaps when within the threshold, clearing targetPose. Both drawDepthPrepass and
     * drawFigurinesHighlighted call it, so with the prepass on a pose takes two steps per frame;
     * the pick passes do not call it and use the pose as last drawn.
     */
    private void updateFigurineRotation(PaintLayer figurine) {
        if (figurine.targetPose == null || figurine.pose == null) {
            return;
        }

        float t = view.getTransitionSpeed();
        float threshold = view.getTransitionThreshold();

        if (Quaternion.isAlmostEqual(figurine.pose, figurine.targetPose, threshold)) {
            figurine.pose = figurine.targetPose;
            figurine.targetPose = null;
        } else {
            figurine.pose = Quaternion.slerp(figurine.pose, figurine.targetPose, 1.0f / t);
        }
    }

    /**
     * The first visible figurine in array order is the reference. Because this translation comes
     * after the scene rotation in the matrix, the rotation pivots around that figurine's center;
     * e.g. variant offset (1,0,0) and center offset (0,0.5,0) give a translation of (-1,-0.5,0).
     * With no active scene, no visible figurine or no offset for the current variant the matrix is
     * left as is.
     */
    private void centerOnReference(float[] modelMatrix) {
        int activeScene = view.getActiveScene();
        PaintLayer[] figurines = view.getFigurines();
        HashMap<String, HashMap<String, float[]>> offsets = view.getOffsets();
        if (activeScene < 0 || figurines == null || offsets == null) {
            return;
        }

        PaintLayer refFigurine = null;
        for (PaintLayer figurine : figurines) {
            if (!view.isVisible(figurine)) {
                continue;
            }
            refFigurine = figurine;
            break;
        }
        if (refFigurine == null) {
            return;
        }

        HashMap<String, float[]> refOffsets = offsets.get(refFigurine.name);
        if (refOffsets == null) {
            return;
        }
        float[] refVertOffset = refOffsets.get(view.getVariantKey());
        if (refVertOffset == null) {
            return;
        }

        float[] refOffset = refFigurine.getCenterOffset();
        float offX = refVertOffset[0] + refOffset[0];
        float offY = refVertOffset[1] + refOffset[1];
        float offZ = refVertOffset[2] + refOffset[2];
        Matrix.translateM(modelMatrix, 0, -offX, -offY, -offZ);
    }

    /**
     * Drawn with depth test and depth writes off so the full-screen quad never hides the figurines
     * drawn after it; the vertices are already in the -1..1 range and no matrix is set for this
     * draw.
     */
    private void drawBackground() {
        if (!view.isGradientBackground()) {
            return;
        }

        ensureBackgroundBuffers();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        GLES20.glUseProgram(shaders.colorProgram);
        // glVertexAttribPointer reads from a buffer's current position, so both are rewound before
        // binding.
        backgroundVertices.position(0);
        backgroundColors.position(0);

        GLES20.glEnableVertexAttribArray(shaders.colorPositionLoc);
        GLES20.glEnableVertexAttribArray(shaders.colorAttribLoc);
        GLES20.glVertexAttribPointer(shaders.colorPositionLoc, 3, GLES20.GL_FLOAT, false, 0, backgroundVertices);
        GLES20.glVertexAttribPointer(shaders.colorAttribLoc, 4, GLES20.GL_FLOAT, false, 0, backgroundColors);

        // The four vertices run bottom-left, bottom-right, top-left, top-right, which a triangle
        // strip turns into two triangles covering the screen.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(shaders.colorPositionLoc);
        GLES20.glDisableVertexAttribArray(shaders.colorAttribLoc);

        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Restores the blend state the figurine passes expect.
        GLES20.glEnable(GLES20.GL_BLEND);
        applyBlendFunc();
    }

    /**
     * Because Matrix calls multiply on the right, vertices are first centered on the reference
     * figurine, then turned by the scene rotation, then lifted 0.4 and offset by pan and zoom.
     */
    private void drawScene() {
        PaintLayer[] figurines = view.getFigurines();
        if (figurines == null) {
            return;
        }

        // The 0.4 lift matches the perspective camera's look-at height, putting the rotation pivot
        // on the line of sight; orthographic mode skips it.
        if (view.getActiveScene() >= 0 && !view.isOrthographic()) {
            Matrix.translateM(modelMatrix, 0, 0f, 0.4f, 0f);
        }

        updateSceneRotation();

        Quaternion activeCurrent = view.getRotation();
        if (activeCurrent != null && activeCurrent.hasRotationAxis()) {
            Matrix.rotateM(modelMatrix, 0, activeCurrent.getAngleDegrees(), activeCurrent.getX(), activeCurrent.getY(), activeCurrent.getZ());
        }

        if (!view.isOrthographic()) {
            centerOnReference(modelMatrix);
        }

        // The figurine whose name equals the second scene key is drawn at its offset but never
        // rotated by its own pose, in this and every other pass.
        String lightBackground = view.getSceneKeys()[1];
        // Selection mode with the outline on and a selected name draws only the selected figurine;
        // selection mode otherwise draws no figurines at all.
        if (view.isSelectionMode() && view.isOutlineEnabled() && view.getSelectedName() != null) {
            drawSelectionOutline(figurines, lightBackground);
            return;
        }

        if (view.isSelectionMode()) {
            return;
        }

        boolean opaquePassFiltered = false;
        // The prepass writes depth only; the colour pass then draws with depth writes off, and
        // with LEQUAL only the nearest surface at each pixel passes, so hidden surfaces are not
        // blended in.
        if (view.isDepthPrepassEnabled()) {
            opaquePassFiltered = drawDepthPrepass(figurines, lightBackground);
        }

        if (opaquePassFiltered) {
            GLES20.glDepthMask(false);
        }
        drawFigurinesHighlighted(figurines, false, lightBackground, 1.0f, 0.0f, false, view.getHighlightMix());
        if (opaquePassFiltered) {
            GLES20.glDepthMask(true);
        }

        if (view.isTranslucentPassEnabled()) {
            // The translucent pass draws without highlight, with the view's depth offset and
            // lighting forced to the camera.
            drawFigurines(figurines, true, lightBackground, 1.0f, view.getTranslucentOffset(), true);
        }
    }

    /**
     * Single-figurine mode applies only the view rotation: no lift, no reference centering and no
     * per-figurine offset or pose. The translucent pass also runs when the static
     * PaintLayer.forceTranslucent flag is set.
     */
    private void drawSingleFigurine() {
        PaintLayer drawFigurine = view.getSingleFigurine();
        if (drawFigurine == null) {
            return;
        }

        updateSingleRotation();
        Quaternion drawWorld = view.getRotation();
        if (drawWorld != null && drawWorld.hasRotationAxis()) {
            Matrix.rotateM(modelMatrix, 0, drawWorld.getAngleDegrees(), drawWorld.getX(), drawWorld.getY(), drawWorld.getZ());
        }

        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
        drawFigurine.drawWithHighlight(shaders, mvpMatrix, false, 1.0f, 0.0f, false, view.getHighlightMix());

        if (view.isTranslucentPassEnabled() || PaintLayer.forceTranslucent) {
            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
            float translateZ = view.getTranslucentOffset();
            drawFigurine.draw(shaders, mvpMatrix, true, 1.0f, translateZ, true);
        }
    }

    private void drawFigurines(PaintLayer[] figurines, boolean translucent, String lightBackground, float alpha, float translateZ, boolean forceLightAtCamera) {
        drawFigurinesHighlighted(figurines, translucent, lightBackground, alpha, translateZ, forceLightAtCamera, 0f);
    }

    /**
     * For each figurine that is non-null, visible and has an offset for the current variant key:
     * copy the shared model matrix, translate by that offset, ease and apply its pose, and draw
     * with projection*view*object. Any figurine missing one of these is skipped without error.
     */
    private void drawFigurinesHighlighted(PaintLayer[] figurines, boolean translucent, String lightBackground, float alpha, float translateZ, boolean forceLightAtCamera, float highlightMix) {
        HashMap<String, HashMap<String, float[]>> offsets = view.getOffsets();
        if (offsets == null) {
            return;
        }

        for (PaintLayer figurine : figurines) {
            if (figurine == null || !view.isVisible(figurine)) {
                continue;
            }

            HashMap<String, float[]> figurineOffsets = offsets.get(figurine.name);
            if (figurineOffsets == null) {
                continue;
            }

            float[] vertOffset = figurineOffsets.get(view.getVariantKey());
            if (vertOffset == null) {
                continue;
            }

            System.arraycopy(modelMatrix, 0, objectMatrix, 0, 16);
            Matrix.translateM(objectMatrix, 0, vertOffset[0], vertOffset[1], vertOffset[2]);
            if (!figurine.name.equals(lightBackground)) {
                updateFigurineRotation(figurine);
                Quaternion animWorld = figurine.pose;
                if (animWorld != null && animWorld.hasRotationAxis()) {
                    Matrix.rotateM(objectMatrix, 0, animWorld.getAngleDegrees(), animWorld.getX(), animWorld.getY(), animWorld.getZ());
                }
            }

            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, objectMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
            figurine.drawWithHighlight(shaders, mvpMatrix, translucent, alpha, translateZ, forceLightAtCamera, highlightMix);
        }
    }

    /**
     * Uses the same transform as the visible pass but does not advance poses, so the pick geometry
     * matches the last drawn frame.
     */
    private void drawColorPickPass(PaintLayer[] figurines, boolean transparentPass, String lightBackground) {
        HashMap<String, HashMap<String, float[]>> offsets = view.getOffsets();
        if (offsets == null) {
            return;
        }

        for (PaintLayer figurine : figurines) {
            if (figurine == null || !view.isVisible(figurine)) {
                continue;
            }

            HashMap<String, float[]> figurineOffsets = offsets.get(figurine.name);
            if (figurineOffsets == null) {
                continue;
            }

            float[] vertOffset = figurineOffsets.get(view.getVariantKey());
            if (vertOffset == null) {
                continue;
            }

            System.arraycopy(modelMatrix, 0, objectMatrix, 0, 16);
            Matrix.translateM(objectMatrix, 0, vertOffset[0], vertOffset[1], vertOffset[2]);
            if (!figurine.name.equals(lightBackground)) {
                Quaternion animWorld = figurine.pose;
                if (animWorld != null && animWorld.hasRotationAxis()) {
                    Matrix.rotateM(objectMatrix, 0, animWorld.getAngleDegrees(), animWorld.getX(), animWorld.getY(), animWorld.getZ());
                }
            }

            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, objectMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
            figurine.drawPickColors(shaders, mvpMatrix, transparentPass);
        }
    }

    /**
     * Same transform as drawColorPickPass, drawing the paint-pick colors instead.
     */
    private void drawPaintPickPass(PaintLayer[] figurines, boolean transparentPass, String lightBackground) {
        HashMap<String, HashMap<String, float[]>> offsets = view.getOffsets();
        if (offsets == null) {
            return;
        }

        for (PaintLayer figurine : figurines) {
            if (figurine == null || !view.isVisible(figurine)) {
                continue;
            }

            HashMap<String, float[]> figurineOffsets = offsets.get(figurine.name);
            if (figurineOffsets == null) {
                continue;
            }

            float[] vertOffset = figurineOffsets.get(view.getVariantKey());
            if (vertOffset == null) {
                continue;
            }

            System.arraycopy(modelMatrix, 0, objectMatrix, 0, 16);
            Matrix.translateM(objectMatrix, 0, vertOffset[0], vertOffset[1], vertOffset[2]);
            if (!figurine.name.equals(lightBackground)) {
                Quaternion animWorld = figurine.pose;
                if (animWorld != null && animWorld.hasRotationAxis()) {
                    Matrix.rotateM(objectMatrix, 0, animWorld.getAngleDegrees(), animWorld.getX(), animWorld.getY(), animWorld.getZ());
                }
            }

            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, objectMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
            figurine.drawPaintPick(shaders, mvpMatrix, transparentPass);
        }
    }

    /**
     * The target is the first figurine with the selected name, whether or not it is visible. A
     * solid cyan copy scaled 8% about the figurine's own origin is drawn with blending off, then
     * the figurine is drawn normally at full size, so the shell shows as an outline.
     */
    private void drawSelectionOutline(PaintLayer[] figurines, String lightBackground) {
        String selectedFigurine = view.getSelectedName();
        HashMap<String, HashMap<String, float[]>> offsets = view.getOffsets();
        if (offsets == null || selectedFigurine == null) {
            return;
        }

        PaintLayer target = null;
        for (PaintLayer figurine : figurines) {
            if (figurine == null || !selectedFigurine.equals(figurine.name)) {
                continue;
            }
            target = figurine;
            break;
        }
        if (target == null) {
            return;
        }

        HashMap<String, float[]> outlineOffsets = offsets.get(target.name);
        if (outlineOffsets == null) {
            return;
        }

        float[] outlineVertOffset = outlineOffsets.get(view.getVariantKey());
        if (outlineVertOffset == null) {
            return;
        }

        System.arraycopy(modelMatrix, 0, objectMatrix, 0, 16);
        Matrix.translateM(objectMatrix, 0, outlineVertOffset[0], outlineVertOffset[1], outlineVertOffset[2]);
        if (!target.name.equals(lightBackground)) {
            Quaternion animWorld = target.pose;
            if (animWorld != null && animWorld.hasRotationAxis()) {
                Matrix.rotateM(objectMatrix, 0, animWorld.getAngleDegrees(), animWorld.getX(), animWorld.getY(), animWorld.getZ());
            }
        }

        // tempMatrix starts as a copy of the object matrix, mvpMatrix briefly holds view*scaled,
        // and tempMatrix ends as the full outline matrix.
        System.arraycopy(objectMatrix, 0, tempMatrix, 0, 16);
        float outlineScale = 1.08f;
        Matrix.scaleM(tempMatrix, 0, outlineScale, outlineScale, outlineScale);
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, tempMatrix, 0);
        Matrix.multiplyMM(tempMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);

        GLES20.glDisable(GLES20.GL_BLEND);
        float red = 0.00f;
        float green = 0.78f;
        float blue = 0.85f;
        float fillAlpha = 1.0f;
        target.drawSolid(shaders, tempMatrix, true, red, green, blue, fillAlpha);
        target.drawSolid(shaders, tempMatrix, false, red, green, blue, fillAlpha);
        GLES20.glEnable(GLES20.GL_BLEND);
        applyBlendFunc();

        // The unscaled matrix is rebuilt from objectMatrix, since tempMatrix still holds the
        // scaled one.
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, objectMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
        target.drawSelected(shaders, mvpMatrix, true);
        target.drawSelected(shaders, mvpMatrix, false);
    }

    /**
     * Returns true once depth has been written for every drawable figurine; it returns false only
     * when there are no offsets, and then the color mask is never changed.
     */
    private boolean drawDepthPrepass(PaintLayer[] figurines, String lightBackground) {
        HashMap<String, HashMap<String, float[]>> offsets = view.getOffsets();
        if (offsets == null) {
            return false;
        }

        // Color writes are masked so this pass fills only the depth buffer.
        GLES20.glColorMask(false, false, false, false);
        for (PaintLayer figurine : figurines) {
            if (figurine == null || !view.isVisible(figurine)) {
                continue;
            }

            HashMap<String, float[]> figurineOffsets = offsets.get(figurine.name);
            if (figurineOffsets == null) {
                continue;
            }

            float[] vertOffset = figurineOffsets.get(view.getVariantKey());
            if (vertOffset == null) {
                continue;
            }

            System.arraycopy(modelMatrix, 0, objectMatrix, 0, 16);
            Matrix.translateM(objectMatrix, 0, vertOffset[0], vertOffset[1], vertOffset[2]);
            if (!figurine.name.equals(lightBackground)) {
                updateFigurineRotation(figurine);
                Quaternion animWorld = figurine.pose;
                if (animWorld != null && animWorld.hasRotationAxis()) {
                    Matrix.rotateM(objectMatrix, 0, animWorld.getAngleDegrees(), animWorld.getX(), animWorld.getY(), animWorld.getZ());
                }
            }

            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, objectMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
            figurine.draw(shaders, mvpMatrix, false, 1f, 0f, true);
        }

        GLES20.glColorMask(true, true, true, true);
        return true;
    }

    // Full-screen triangle strip for the background gradient, darker at the bottom edge.
    private void ensureBackgroundBuffers() {
        // 48 bytes hold 4 vertices of 3 floats and 64 bytes hold 4 colors of 4 floats, at 4 bytes
        // per float; GL needs direct buffers in native byte order.
        if (backgroundVertices != null) {
            return;
        }

        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(48);
        vertexBytes.order(ByteOrder.nativeOrder());
        backgroundVertices = vertexBytes.asFloatBuffer();
        // put leaves the position at the end of the data, so it is rewound just after; the cast to
        // Buffer calls the base-class position method, avoiding the covariant FloatBuffer override
        // added in newer Java versions.
        backgroundVertices.put(new float[]{-1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f});
        ((Buffer) backgroundVertices).position(0);

        ByteBuffer colorBytes = ByteBuffer.allocateDirect(64);
        colorBytes.order(ByteOrder.nativeOrder());
        backgroundColors = colorBytes.asFloatBuffer();
        backgroundColors.put(new float[]{0.14509805f, 0.14901961f, 0.15294118f, 1.0f, 0.14509805f, 0.14901961f, 0.15294118f,
                1.0f, 0.27450982f, 0.27450982f, 0.2784314f, 1.0f, 0.27450982f, 0.27450982f, 0.2784314f, 1.0f});
        ((Buffer) backgroundColors).position(0);
    }

    /**
     * Reads one RGBA pixel; coordinates are GL window coordinates with the origin at the
     * bottom-left, and each byte is masked with 0xFF to give 0..255 instead of a signed value.
     */
    private int[] readPixel(int x, int y) {
        int[] pixel = new int[]{0, 0, 0, 0};
        ByteBuffer capture = ByteBuffer.allocateDirect(4);
        capture.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, capture);
        pixel[0] = capture.get(0) & 0xFF;
        pixel[1] = capture.get(1) & 0xFF;
        pixel[2] = capture.get(2) & 0xFF;
        pixel[3] = capture.get(3) & 0xFF;
        return pixel;
    }

    // Scans an axis-aligned (2*radiusPx+1)^2 block centered on the tap and
    // returns the opaque texel with the smallest squared distance to the tap.
    // The block is clamped to the viewport so sampling near a screen edge
    // cannot read outside the framebuffer. Returns null when no opaque texel
    // (alpha >= 8) is found inside the radius.
    //
    // A single GL_RGBA / GL_UNSIGNED_BYTE glReadPixels reads the whole block.
    // Returns {r, g, b, a, dx, dy, distSq} in screen pixel units so debug logs
    // can distinguish a direct hit from an edge-rescued hit.
    private int[] findNearestPaintedTexel(int x, int y, int radiusPx) {
        // Clamping example: tap (2,10), radius 4 on a 100x100 viewport gives x 0..6 and y 6..14, a
        // 7x9 block of 63 pixels; the block is empty only when the tap lies more than the radius
        // outside the viewport.
        int viewportWidth = view.getViewportWidth();
        int viewportHeight = view.getViewportHeight();
        int minX = Math.max(0, x - radiusPx);
        int maxX = Math.min(viewportWidth - 1, x + radiusPx);
        int minY = Math.max(0, y - radiusPx);
        int maxY = Math.min(viewportHeight - 1, y + radiusPx);
        if (minX > maxX || minY > maxY) {
            return null;
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;

        // Four bytes per RGBA pixel keep every row a multiple of the default pack alignment, so
        // rows are tightly packed and (row*w+col)*4 indexes them directly.
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
        buffer.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(minX, minY, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        int[] best = null;
        int bestDistSq = Integer.MAX_VALUE;
        // glReadPixels returns the lowest row first, so row r is window row minY+r; on equal
        // distances the first texel found, bottom-up and left to right, wins because the
        // comparison is strict.
        for (int row = 0; row < h; row++) {
            int worldY = minY + row;
            for (int col = 0; col < w; col++) {
                int worldX = minX + col;
                // Skip the exact tap pixel; the direct read already determined it.
                if (worldX == x && worldY == y) {
                    continue;
                }
                int idx = (row * w + col) * 4;
                int alpha = buffer.get(idx + 3) & 0xFF;
                if (alpha < 8) {
                    continue;
                }
                int dx = worldX - x;
                int dy = worldY - y;
                int distSq = dx * dx + dy * dy;
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    best = new int[]{
                        buffer.get(idx) & 0xFF,
                        buffer.get(idx + 1) & 0xFF,
                        buffer.get(idx + 2) & 0xFF,
                        alpha,
                        dx,
                        dy,
                        distSq
                    };
                }
            }
        }
        return best;
    }

    /**
     * Draws pick colors with blending off over a transparent black clear, so the read pixel holds
     * the pick color unchanged and alpha 0 means nothing was hit. The model matrix is rebuilt the
     * way drawScene does it, but rotations are not eased here. A scene-mode view with no figurines
     * falls back to the single-figurine path.
     */
    private void pickColor() {
        int[] pickPoint = view.getPickPoint();
        // A missing or short pick point cancels the request without drawing.
        if (pickPoint == null || pickPoint.length < 2) {
            view.cancelColorPick();
            return;
        }

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        Matrix.setIdentityM(modelMatrix, 0);
        applyViewOffset(modelMatrix);

        PaintLayer[] figurines = view.getFigurines();
        if (view.isSceneMode() && figurines != null) {
            if (view.getActiveScene() >= 0 && !view.isOrthographic()) {
                Matrix.translateM(modelMatrix, 0, 0f, 0.4f, 0f);
            }

            Quaternion activeCurrent = view.getRotation();
            if (activeCurrent != null && activeCurrent.hasRotationAxis()) {
                Matrix.rotateM(modelMatrix, 0, activeCurrent.getAngleDegrees(), activeCurrent.getX(), activeCurrent.getY(), activeCurrent.getZ());
            }
            if (!view.isOrthographic()) {
                centerOnReference(modelMatrix);
            }

            String lightBackground = view.getSceneKeys()[1];
            drawColorPickPass(figurines, false, lightBackground);
            if (view.isTranslucentPassEnabled()) {
                drawColorPickPass(figurines, true, lightBackground);
            }
        } else {
            PaintLayer drawFigurine = view.getSingleFigurine();
            if (drawFigurine != null) {
                Quaternion drawWorld = view.getRotation();
                if (drawWorld != null && drawWorld.hasRotationAxis()) {
                    Matrix.rotateM(modelMatrix, 0, drawWorld.getAngleDegrees(), drawWorld.getX(), drawWorld.getY(), drawWorld.getZ());
                }
                Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
                drawFigurine.drawPickColors(shaders, mvpMatrix, false);
            }
        }

        // Make sure the pick pass has landed in the framebuffer before reading it back.
        GLES20.glFinish();
        ByteBuffer capture = ByteBuffer.allocateDirect(4);
        capture.order(ByteOrder.nativeOrder());
        // The pick point is used as given, in GL window coordinates.
        GLES20.glReadPixels(pickPoint[0], pickPoint[1], 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, capture);
        int alpha = capture.get(3) & 0xFF;
        int red = capture.get(0) & 0xFF;
        int green = capture.get(1) & 0xFF;
        int blue = capture.get(2) & 0xFF;
        view.onColorPicked(red, green, blue, alpha);

        // The clear color is left as set above; drawFrame sets it again before the visible clear.
        GLES20.glEnable(GLES20.GL_BLEND);
        applyBlendFunc();
    }

    /**
     * Always returns a four-element {r, g, b, a} array, so drawFrame always reports a result; an
     * invalid pick point, non-scene mode or no figurines give all zeros. Depth test is turned on
     * explicitly so only the nearest surface's pick color survives.
     */
    private int[] pickPaint() {
        int[] pickPoint = view.getPickPoint();
        if (pickPoint == null || pickPoint.length < 2 || !view.isSceneMode()) {
            view.clearPaintPickRequest();
            return new int[]{0, 0, 0, 0};
        }

        PaintLayer[] figurines = view.getFigurines();
        if (figurines == null) {
            view.clearPaintPickRequest();
            return new int[]{0, 0, 0, 0};
        }

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        Matrix.setIdentityM(modelMatrix, 0);
        applyViewOffset(modelMatrix);

        if (view.getActiveScene() >= 0 && !view.isOrthographic()) {
            Matrix.translateM(modelMatrix, 0, 0f, 0.4f, 0f);
        }

        Quaternion activeCurrent = view.getRotation();
        if (activeCurrent != null && activeCurrent.hasRotationAxis()) {
            Matrix.rotateM(modelMatrix, 0, activeCurrent.getAngleDegrees(), activeCurrent.getX(), activeCurrent.getY(), activeCurrent.getZ());
        }
        if (!view.isOrthographic()) {
            centerOnReference(modelMatrix);
        }

        String lightBackground = view.getSceneKeys()[1];
        boolean transparentPaint = view.isTransparentPaint();
        // With transparent paint only the transparent pass is drawn; otherwise the opaque pass
        // runs if enabled and the transparent pass runs if the translucent pass is on, in that
        // order.
        if (!transparentPaint && view.isOpaquePaintEnabled()) {
            drawPaintPickPass(figurines, false, lightBackground);
        }
        if (transparentPaint || view.isTranslucentPassEnabled()) {
            drawPaintPickPass(figurines, true, lightBackground);
        }

        // Make sure the pick pass has landed in the framebuffer before reading it back.
        GLES20.glFinish();
        int[] pixel = readPixel(pickPoint[0], pickPoint[1]);
        int edgeTolerancePx = view.getEdgeTolerancePx();
        // If the tapped texel is empty, substitute the closest opaque texel
        // within the edge tolerance radius; otherwise the miss stays a miss.
        if (pixel[3] < 8 && edgeTolerancePx > 0) {
            int[] rescue = findNearestPaintedTexel(pickPoint[0], pickPoint[1], edgeTolerancePx);
            if (rescue != null) {
                // Only the color and alpha of the rescued texel are kept; its offset and distance
                // are used for the log line alone.
                pixel = new int[]{rescue[0], rescue[1], rescue[2], rescue[3]};
                DebugLog.logDebug(
                    "PaintPick",
                    "edge-tolerance rescue: tap=(" + pickPoint[0] + "," + pickPoint[1]
                        + ") radiusPx=" + edgeTolerancePx
                        + " -> neighbor offset=(" + rescue[4] + "," + rescue[5]
                        + ") distPx=" + rescue[6]
                );
            } else {
                DebugLog.logDebug(
                    "PaintPick",
                    "edge-tolerance miss: tap=(" + pickPoint[0] + "," + pickPoint[1]
                        + ") radiusPx=" + edgeTolerancePx
                        + " -> no valid texel in radius, staying miss"
                );
            }
        }
        // The request is cleared here on the normal path, as on both early returns, so one request
        // yields one pick.
        view.clearPaintPickRequest();

        GLES20.glEnable(GLES20.GL_BLEND);
        applyBlendFunc();
        return pixel;
    }
}
