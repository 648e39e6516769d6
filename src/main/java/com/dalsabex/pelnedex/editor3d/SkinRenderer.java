package com.dalsabex.pelnedex.editor3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.paint.Quaternion;

/**
 * Stand-in for the guide cube's GL renderer (CubeView): it is not a rebuilt renderer. It draws no
 * cube, only clears the surface, but it keeps the cube's rotation and visibility and picks the face
 * under a point in Java: the unit cube, turned by the rotation, seen straight on.
 */
class SkinRenderer implements GLSurfaceView.Renderer {
    /** Outward normal, then the two edge directions of each face, in CubeFace order. */
    private static final float[][][] FACES = {
        {{0, 0, 1}, {1, 0, 0}, {0, 1, 0}},
        {{-1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
        {{0, 0, -1}, {1, 0, 0}, {0, 1, 0}},
        {{1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
        {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}},
        {{0, 1, 0}, {1, 0, 0}, {0, 0, 1}},
    };

    private Quaternion rotation = new Quaternion();
    private boolean cubeVisible = true;
    private int width = 1;
    private int height = 1;
    private CubeFaces.CubeFace pickedFace;

    SkinRenderer(Context context) {
    }

    void setRotation(Quaternion rotation) {
        this.rotation = rotation != null ? rotation : new Quaternion();
    }

    void setCubeVisible(boolean visible) {
        this.cubeVisible = visible;
    }

    CubeFaces.CubeFace getPickedFace() {
        return pickedFace;
    }

    /**
     * The face under view point (x, y), or null when the cube is hidden or the point misses it.
     * The cube fills 60% of the shorter side of the view, centred.
     */
    CubeFaces.CubeFace pickFace(float x, float y) {
        if (!cubeVisible) {
            return null;
        }
        float half = Math.min(width, height) * 0.3f;
        float px = (x - width / 2f) / half;
        float py = (height / 2f - y) / half;
        CubeFaces.CubeFace best = null;
        float bestDepth = -Float.MAX_VALUE;
        for (int i = 0; i < FACES.length; i++) {
            float[] n = rotate(FACES[i][0]);
            if (n[2] <= 0) {
                continue;
            }
            float[] u = rotate(FACES[i][1]);
            float[] v = rotate(FACES[i][2]);
            // Solve (px, py) = n.xy + a * u.xy + b * v.xy for the face coordinates a and b.
            float det = u[0] * v[1] - u[1] * v[0];
            if (Math.abs(det) < 1e-6f) {
                continue;
            }
            float dx = px - n[0];
            float dy = py - n[1];
            float a = (dx * v[1] - dy * v[0]) / det;
            float b = (u[0] * dy - u[1] * dx) / det;
            if (Math.abs(a) > 1 || Math.abs(b) > 1) {
                continue;
            }
            float depth = n[2] + a * u[2] + b * v[2];
            if (depth > bestDepth) {
                bestDepth = depth;
                best = CubeFaces.CubeFace.values()[i];
            }
        }
        pickedFace = best;
        return best;
    }

    /** v turned by the rotation quaternion: q * v * q^-1. */
    private float[] rotate(float[] v) {
        float w = rotation.getW(), qx = rotation.getX(), qy = rotation.getY(), qz = rotation.getZ();
        float tx = 2 * (qy * v[2] - qz * v[1]);
        float ty = 2 * (qz * v[0] - qx * v[2]);
        float tz = 2 * (qx * v[1] - qy * v[0]);
        return new float[] {
            v[0] + w * tx + (qy * tz - qz * ty),
            v[1] + w * ty + (qz * tx - qx * tz),
            v[2] + w * tz + (qx * ty - qy * tx)
        };
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
