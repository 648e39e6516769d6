package app.frames;

/**
 * Frames 6..18 resolve both sizes to the same 106 PNG.
 */
public enum FrameSize {
    SMALL_150,   // asset: frames/frame{n}_gif_small_150.gif
    BIG_300      // asset: frames/frame{n}_gif_big_300.gif
}
