package app.paint;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for one body-part mesh of the GL skin model; it is not a rebuilt renderer. It keeps
 * what SkinRenderer and PaintRenderer set and read on a part (name, pose, target pose, texture,
 * display flags), but builds no mesh and draws nothing: there is no GL under the JVM host.
 */
class PaintLayer {
    static boolean debugOverlay;
    static boolean forceTranslucent;
    private static boolean loading;

    String name;
    final String model;
    final String relativePath;
    final boolean basePart;
    Quaternion pose = new Quaternion();
    Quaternion targetPose;

    private Bitmap bitmap;
    private boolean enabled = true;
    private boolean flipped;
    private boolean dirty;
    private boolean outlined;
    private boolean lit;
    private boolean outerVisible = true;
    private boolean innerVisible = true;
    private float shadeLevel;
    private int alphaLevel = 255;
    private float offsetX;
    private float offsetY;
    private float scale = 1.0f;

    PaintLayer(Context context, String name, String model, String relativePath, Bitmap texture, boolean basePart) {
        this.name = name;
        this.model = model;
        this.relativePath = relativePath;
        this.bitmap = texture;
        this.basePart = basePart;
    }

    static void setLoading(boolean value) {
        loading = value;
    }

    static boolean isLoading() {
        return loading;
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        dirty = true;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    /** A texture for one detail level; override replaces one that is already set. */
    void setTexture(Bitmap texture, int level, boolean override) {
        if (override || bitmap == null) {
            setBitmap(texture);
        }
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    void setShadeLevel(float level) {
        this.shadeLevel = level;
    }

    void setOutlined(boolean outlined) {
        this.outlined = outlined;
    }

    void setLit(boolean lit) {
        this.lit = lit;
    }

    void setAlphaLevel(int level) {
        this.alphaLevel = level;
    }

    void setFlags(boolean outlined, boolean lit) {
        this.outlined = outlined;
        this.lit = lit;
    }

    void setOffset(float dx, float dy) {
        this.offsetX = dx;
        this.offsetY = dy;
    }

    void setScale(float scale) {
        this.scale = scale;
    }

    void setOuterVisible(boolean visible) {
        this.outerVisible = visible;
    }

    void setInnerVisible(boolean visible) {
        this.innerVisible = visible;
    }

    boolean isVisible() {
        return enabled && (outerVisible || innerVisible);
    }

    /** The part's screen quads for a face; the stand-in builds no mesh, so there are none. */
    float[][] getQuadsFor(String face) {
        return null;
    }

    float[] getCenterOffset() {
        return new float[] {offsetX, offsetY, 0.0f};
    }

    void draw(SkinShaderProgram shaders, float[] mvp, boolean translucent, float alpha, float translateZ,
            boolean lightAtCamera) {
    }

    void drawWithHighlight(SkinShaderProgram shaders, float[] mvp, boolean translucent, float alpha, float translateZ,
            boolean lightAtCamera, float highlightMix) {
    }

    void drawPickColors(SkinShaderProgram shaders, float[] mvp, boolean transparentPass) {
    }

    void drawPaintPick(SkinShaderProgram shaders, float[] mvp, boolean transparentPass) {
    }

    void drawSolid(SkinShaderProgram shaders, float[] matrix, boolean outer, float red, float green, float blue,
            float alpha) {
    }

    void drawSelected(SkinShaderProgram shaders, float[] mvp, boolean outer) {
    }
}
