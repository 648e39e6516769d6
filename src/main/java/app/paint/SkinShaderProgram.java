/*
 * Compiles and links three OpenGL ES 2.0 programs and keeps their handles and their attribute and
 * uniform locations in package-private fields for a renderer. The first program is textured,
 * overlays a texel grid and tints empty texels, the second colours per vertex, and the third draws
 * a single colour. initPrograms builds them in that order through linkProgram and compileShader,
 * and releasePrograms deletes them. Both need the GL context current on the calling thread, and
 * the handles belong to that context.
 */
package app.paint;

import android.opengl.GLES20;
import android.util.Log;

public final class SkinShaderProgram {
    /**
     * Handle and locations for the textured program. A location is -1 when the shader lacks a name
     * or drops it as unused, and GL ignores glUniform calls on -1.
     */
    int programHandle;
    int aPositionLoc;
    int aTexCoordLoc;
    int uMVPLoc;
    int uTextureLoc;
    int uTexelCountLoc;
    int uGridAlphaLoc;
    int uGridPaintedMulLoc;
    int uGridEmptyMulLoc;
    int uGridColorLoc;
    int uEmptyTintAlphaLoc;
    int uWriteDepthOnEmptyLoc;
    int uLayerVisualAlphaLoc;
    int uFirstLayerDimAmountLoc;

    /**
     * Per-vertex colour program; its positions skip any matrix.
     */
    int colorProgram;
    int colorPositionLoc;
    int colorAttribLoc;

    /**
     * Single-colour program with a matrix.
     */
    int solidProgram;
    int solidMvpLoc;
    int solidColorLoc;
    int solidPositionLoc;

    /**
     * On failure, logs the compile log, deletes the shader and returns 0, which is never a valid
     * shader name.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            Log.e("Es2SkinProgram", "compile: " + log);
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * If either stage fails, the other stage is deleted and 0 is returned.
     */
    private static int linkProgram(String vertSrc, String fragSrc) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertSrc);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragSrc);
        if (vs == 0 || fs == 0) {
            if (vs != 0)
                GLES20.glDeleteShader(vs);
            if (fs != 0)
                GLES20.glDeleteShader(fs);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Deleting after the link only flags the shaders; GL frees them when the program is
        // deleted, so the linked program keeps working.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            Log.e("Es2SkinProgram", "link: " + log);
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    boolean initPrograms() {
        // Passes the UV through and transforms the position by uMVP.
        String textureVs =
                "uniform mat4 uMVP;\n" +
                "attribute vec3 aPosition;\n" +
                "attribute vec2 aTexCoord;\n" +
                "varying vec2 vUV;\n" +
                "void main() {\n" +
                "  vUV = aTexCoord;\n" +
                "  gl_Position = uMVP * vec4(aPosition, 1.0);\n" +
                "}\n";
        // The grid marks texel borders: cell is the position inside the current texel, and edge
        // rises to 1 within 0.012 of a cell border, softened over a fwidth-based width that needs
        // the derivatives extension. Example: 64 texels and u = 0.50008 give u * 64 = 32.005, cell
        // about 0.005, inside the line, so edge is 1. Texels below 0.01 alpha draw the white tint
        // if set, else the grid line, else either a fully transparent fragment, which unlike
        // discard still writes depth, or nothing.
        String textureFs =
                "#extension GL_OES_standard_derivatives : enable\n" +
                "precision mediump float;\n" +
                "uniform sampler2D uTexture;\n" +
                "uniform vec2 uTexelCount;\n" +
                "uniform float uGridAlpha;\n" +
                "uniform float uGridPaintedMul;\n" +
                "uniform float uGridEmptyMul;\n" +
                "uniform vec3 uGridColor;\n" +
                "uniform float uEmptyTintAlpha;\n" +
                "uniform float uWriteDepthOnEmpty;\n" +
                "uniform float uLayerVisualAlpha;\n" +
                "uniform float uFirstLayerDimAmount;\n" +
                "varying vec2 vUV;\n" +
                "void main() {\n" +
                "  vec4 tex = texture2D(uTexture, vUV);\n" +
                "  float edge = 0.0;\n" +
                "  if (uGridAlpha > 0.001 && uTexelCount.x > 0.5 && uTexelCount.y > 0.5) {\n" +
                "    vec2 cell = fract(vUV * uTexelCount);\n" +
                "    vec2 distToEdge = min(cell, 1.0 - cell);\n" +
                "    vec2 requestedWidth = vec2(0.012);\n" +
                "    vec2 aa = max(fwidth(cell) * 0.5, vec2(0.002));\n" +
                "    float edgeX = 1.0 - smoothstep(requestedWidth.x, requestedWidth.x + aa.x, distToEdge.x);\n" +
                "    float edgeY = 1.0 - smoothstep(requestedWidth.y, requestedWidth.y + aa.y, distToEdge.y);\n" +
                "    edge = clamp(max(edgeX, edgeY), 0.0, 1.0);\n" +
                "  }\n" +
                "  if (tex.a < 0.01) {\n" +
                "    if (uEmptyTintAlpha > 0.001) {\n" +
                "      float a = uEmptyTintAlpha * uLayerVisualAlpha;\n" +
                "      gl_FragColor = vec4(1.0, 1.0, 1.0, a);\n" +
                "      return;\n" +
                "    }\n" +
                "    if (edge > 0.001) {\n" +
                "      float ga = edge * uGridAlpha * uGridEmptyMul * uLayerVisualAlpha;\n" +
                "      gl_FragColor = vec4(uGridColor, ga);\n" +
                "      return;\n" +
                "    }\n" +
                "    if (uWriteDepthOnEmpty > 0.5) {\n" +
                "      gl_FragColor = vec4(0.0);\n" +
                "      return;\n" +
                "    }\n" +
                "    discard;\n" +
                "  }\n" +
                "  vec3 rgb = tex.rgb;\n" +
                "  if (tex.a > 0.001) {\n" +
                "    rgb = rgb / tex.a;\n" +
                "  }\n" +
                "  rgb = mix(rgb, uGridColor, edge * uGridAlpha * uGridPaintedMul);\n" +
                "  float v = uLayerVisualAlpha;\n" +
                "  float a = tex.a * v * (1.0 - uFirstLayerDimAmount);\n" +
                "  gl_FragColor = vec4(rgb * v, a);\n" +
                "}\n";
        // Returns false at the first program that fails, leaving earlier ones linked;
        // releasePrograms still cleans them up. For covered texels, the fragment shader above
        // divides rgb by alpha, which undoes premultiplied colour, and mixes it toward the grid
        // colour by edge. It then scales the colour by uLayerVisualAlpha and the alpha also by
        // tex.a and 1 - uFirstLayerDimAmount. Example: alpha 0.5, visual alpha 0.8 and dim 0.25
        // give 0.5 * 0.8 * 0.75 = 0.3.
        programHandle = linkProgram(textureVs, textureFs);
        if (programHandle == 0)
            return false;
        aPositionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        aTexCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTexCoord");
        uMVPLoc = GLES20.glGetUniformLocation(programHandle, "uMVP");
        uTextureLoc = GLES20.glGetUniformLocation(programHandle, "uTexture");
        uTexelCountLoc = GLES20.glGetUniformLocation(programHandle, "uTexelCount");
        uGridAlphaLoc = GLES20.glGetUniformLocation(programHandle, "uGridAlpha");
        uGridPaintedMulLoc = GLES20.glGetUniformLocation(programHandle, "uGridPaintedMul");
        uGridEmptyMulLoc = GLES20.glGetUniformLocation(programHandle, "uGridEmptyMul");
        uGridColorLoc = GLES20.glGetUniformLocation(programHandle, "uGridColor");
        uEmptyTintAlphaLoc = GLES20.glGetUniformLocation(programHandle, "uEmptyTintAlpha");
        uWriteDepthOnEmptyLoc = GLES20.glGetUniformLocation(programHandle, "uWriteDepthOnEmpty");
        uLayerVisualAlphaLoc = GLES20.glGetUniformLocation(programHandle, "uLayerVisualAlpha");
        uFirstLayerDimAmountLoc = GLES20.glGetUniformLocation(programHandle, "uFirstLayerDimAmount");

        // Positions go straight to gl_Position, so callers pass clip-space coordinates, and the
        // colour is interpolated across each primitive.
        String colorVs =
                "attribute vec3 aPosition;\n" +
                "attribute vec4 aColor;\n" +
                "varying vec4 vColor;\n" +
                "void main() {\n" +
                "  vColor = aColor;\n" +
                "  gl_Position = vec4(aPosition, 1.0);\n" +
                "}\n";
        String colorFs =
                "precision mediump float;\n" +
                "varying vec4 vColor;\n" +
                "void main() {\n" +
                "  gl_FragColor = vColor;\n" +
                "}\n";
        colorProgram = linkProgram(colorVs, colorFs);
        if (colorProgram == 0)
            return false;
        colorPositionLoc = GLES20.glGetAttribLocation(colorProgram, "aPosition");
        colorAttribLoc = GLES20.glGetAttribLocation(colorProgram, "aColor");

        // Every fragment gets the single uColor value after the uMVP transform.
        String solidVs =
                "uniform mat4 uMVP;\n" +
                "attribute vec3 aPosition;\n" +
                "void main() {\n" +
                "  gl_Position = uMVP * vec4(aPosition, 1.0);\n" +
                "}\n";
        String solidFs =
                "precision mediump float;\n" +
                "uniform vec4 uColor;\n" +
                "void main() {\n" +
                "  gl_FragColor = uColor;\n" +
                "}\n";
        solidProgram = linkProgram(solidVs, solidFs);
        if (solidProgram == 0)
            return false;
        solidPositionLoc = GLES20.glGetAttribLocation(solidProgram, "aPosition");
        solidMvpLoc = GLES20.glGetUniformLocation(solidProgram, "uMVP");
        solidColorLoc = GLES20.glGetUniformLocation(solidProgram, "uColor");

        return true;
    }

    /**
     * Deletes only nonzero handles and zeroes each one, so it can run after a partial initPrograms
     * or twice in a row.
     */
    void releasePrograms() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
        if (colorProgram != 0) {
            GLES20.glDeleteProgram(colorProgram);
            colorProgram = 0;
        }
        if (solidProgram != 0) {
            GLES20.glDeleteProgram(solidProgram);
            solidProgram = 0;
        }
    }
}
