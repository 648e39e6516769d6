/*
 * Turns touch gestures on a GL surface into calls on a CharacterRenderer. In rotation mode, drags
 * rotate the model and taps pick a body part: the view asks the renderer for a color-picking pass
 * and busy-waits until that pass clears its flag. In flip mode, swipes longer than 30 px move the
 * view horizontally or vertically, and short taps report the current face. setRenderer must run
 * before touch handling, setRenderMode, setSelectedPart or setSelectMode, since these use the
 * renderer without a null check. Selections reach a SelectListener.
 */
package com.dalsabex.pelnedex.character;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.viewer.ViewerActivityFragment;

public class TouchGLSurfaceView extends GLSurfaceView {
    /**
     * Touch position at ACTION_DOWN. In rotation mode it is updated on each move so rotation is
     * incremental; in flip mode it stays at the down point so the swipe distance is total.
     */
    float prevX;
    float prevY;

    float curX;
    float curY;

    /**
     * Time of the previous ACTION_DOWN in rotation mode, used to detect a double tap.
     */
    long lastTouchedTime;

    private boolean SKIN_PART_SELECTION_ENABLE;
    private boolean SKIN_OUTER_VISIBLE;

    /**
     * Scale from pixel delta to rotation angle, so a 10 px drag gives 7 before the length division
     * below.
     */
    float acc = 0.7f;

    private CharacterRenderer renderer;

    /**
     * isFlipping marks that a swipe already fired in this gesture, so each gesture moves the view
     * at most once.
     */
    private boolean canFlip;
    private boolean isFlipping;

    private boolean bAutoRotate;

    private Bitmap currentCaptured;

    private ViewerActivityFragment.SelectListener listener;

    /**
     * Part picked at the last down or up, with -1 for none. It is compared with the renderer's new
     * pick to confirm that a tap landed on the same part.
     */
    int preSelectedPart = -1;

    /**
     * With true and an attached renderer, this switches the renderer to an orthographic view with
     * borders and reports face taps with index -1. With false, only the flag changes.
     */
    public void setFlip(boolean flip) {
        canFlip = flip;
        if (renderer == null) {
            return;
        }

        if (flip) {
            renderer.orthoView = flip;
            renderer.setBorderEnable();
            renderer.setFaceSelectedListener(new CharacterRenderer.FaceSelectedListener() {

                @Override
                public void onFaceSelected(String s) {
                    if (listener != null) {
                        listener.onSelected(-1, s);
                    }
                }
            });
        }
    }

    public boolean getFlip() {
        return canFlip;
    }

    public void setPartSelectionEnable(boolean enable) {
        SKIN_PART_SELECTION_ENABLE = enable;
        if (renderer != null) {
            renderer.setPartSelectionEnable(enable);
        }
    }
    public boolean getPartSelectionEnable() {
        return SKIN_PART_SELECTION_ENABLE;
    }

    public void setOuterVisible(boolean visible) {
        SKIN_OUTER_VISIBLE = visible;
        if (renderer != null) {
            renderer.setOuterVisible(visible);
        }
    }

    public boolean getOuterVisible() {
        return SKIN_OUTER_VISIBLE;
    }

    public void setPerspective(float perspectiveValue) {
        Logger.W(Logger.getTag(), "LOG set perspective.. " + perspectiveValue + " :: " + renderer);
        if (renderer != null) {
            renderer.setPerspective(perspectiveValue);
        }
    }

    public void setAutoRotate(boolean autoRotate) {
        bAutoRotate = autoRotate;
        if (renderer != null) {
            renderer.setAutoRotate(autoRotate);
        }
    }

    /**
     * Marks the part for highlighting and syncs the renderer's selected-part key.
     */
    public void setSelectedPart(int selectedPart) {
        preSelectedPart = selectedPart;
        renderer.bDrawSelectedPart = true;
        renderer.selectedPart = selectedPart;
        renderer.setPresSelectedPartKeyWithPart();
    }

    public TouchGLSurfaceView(Context context) {
        super(context);

        // Draws above other views on an RGBA surface with alpha and a 16-bit depth buffer.
        setZOrderOnTop(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void setRenderMode(int renderMode) {
        super.setRenderMode(renderMode);

        // RENDERMODE_WHEN_DIRTY tells the renderer to stop drawing.
        renderer.stopDraw(renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps parent views from intercepting the rest of this gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        int action = event.getAction();

        if(action == MotionEvent.ACTION_DOWN) {
            if(renderer != null) {
                renderer.setAutoRotate(false);
            }

            prevX = event.getX();
            prevY = event.getY();

            if (!canFlip) {
                float[] xy = {prevX, prevY};
                // The pick runs on the GL thread after requestRender. The loop blocks this thread
                // until bDrawColor is cleared, after which selectedPart holds the result.
                renderer.setSelectedPart(xy);

                requestRender();

                // wait until the renderer has finished the color-picking pass
                while  (renderer.bDrawColor) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // time is in milliseconds, so the check below holds when the taps are less than
                // 250 ms apart.
                long time = System.currentTimeMillis();
                // For taps at 1000 ms and 1200 ms, the gap is 200 < 250. If both taps hit the same
                // part, the position is reset. Auto-rotate restarts only when it is enabled and
                // the part is -1 or 1.
                if (time - lastTouchedTime < 250) {
                    if (preSelectedPart == renderer.selectedPart) {
                        renderer.resetPosition(null);

                        if (bAutoRotate && (preSelectedPart == -1 || preSelectedPart == 1)) {
                            renderer.setAutoRotate(true);
                        }
                    }
                }
                lastTouchedTime = time;
                Logger.W(Logger.getTag(), "Selected Part : " + renderer.selectedPart);
            }

            // A hit on part 0 or above turns on highlighting.
            if (!renderer.bDrawSelectedPart && renderer.selectedPart >= 0) {
                renderer.bDrawSelectedPart = true;
            }

            preSelectedPart = renderer.selectedPart;
        }
        else if (action == MotionEvent.ACTION_UP) {
            if (canFlip) {
                if (!isFlipping) {
                    curX = event.getX();
                    curY = event.getY();

                    float diffX = curX - prevX;
                    float diffY = curY - prevY;

                    // An up within 30 px of the down point, with no swipe, counts as a tap on the
                    // current face.
                    if (Math.abs(diffX) <= 30 && Math.abs(diffY) <= 30) {

                        if (listener != null) {
                            listener.onSelected(0, renderer.getCurrentFace());
                        }
                    }
                }
                isFlipping = false;

            }
            else {
                // A second pick at the up point. The listener is called only if down and up hit
                // the same part, so a drag that starts on a part is not a selection.
                if (SKIN_PART_SELECTION_ENABLE && preSelectedPart >= 0) {
                    float[] xy = {event.getX(), event.getY()};
                    renderer.setSelectedPart(xy);

                    requestRender();

                    while  (renderer.bDrawColor) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Logger.W(Logger.getTag(), "Touch up Selected Part : " + renderer.selectedPart);

                    if (preSelectedPart == renderer.selectedPart && listener != null) {
                        listener.onSelected(renderer.selectedPart, renderer.getSelectedPartKey());
                    }
                    preSelectedPart = renderer.selectedPart;
                }
            }

            prevX = prevY = 0;
        }
        else if(action == MotionEvent.ACTION_MOVE) {
            curX = event.getX();
            curY = event.getY();

            if (canFlip) {
                if (!isFlipping) {
                    float diffX = curX - prevX;
                    float diffY = curY - prevY;

                    // For a diff of (40, 10), |40| > 30 and 40 > 10, so the view moves
                    // horizontally by 40.
                    if (Math.abs(diffX) > 30 || Math.abs(diffY) > 30) {
                        isFlipping = true;

                        if (Math.abs(diffX) > Math.abs(diffY)) {
                            renderer.moveHorizontal((int)diffX);
                        }
                        else {
                            renderer.moveVertical((int)diffY);
                        }
                    }
                }
            }
            else {
                float angleX = acc * (curX - prevX);
                float angleY = acc * (curY - prevY);

                // Parts 1 and below get half the vertical angle.
                if(renderer.selectedPart <= 1) {
                    angleY /= 2f;
                }

                // lenV is the distance of the current point from the view's top-left, not the drag
                // length. At (300, 400), lenV is 500, so a 10 px drag right gives 7 / 500 = 0.014.
                float lenV = (float)Math.sqrt(curX * curX + curY * curY);
                renderer.rotate(angleY / lenV, angleX / lenV, 0f, 10f);

                prevX = curX;
                prevY = curY;
            }
        }

        return true;
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        // The renderer must be a CharacterRenderer; it gets a back-reference to this view.
        this.renderer = (CharacterRenderer) renderer;
        this.renderer.surfaceView = this;
    }

    public void setSelectMode(boolean mode) {
        renderer.bDrawSelectedPart = mode;
    }

    public void setSelectedListener(ViewerActivityFragment.SelectListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null without a renderer. The first capture is cached, so later calls return that
     * same bitmap.
     */
    public Bitmap getCurrentCapturedImage() {
        if (renderer == null) {
            return null;
        }
        if (currentCaptured == null) {
            currentCaptured = renderer.getCurrentCapturedBitmap();
        }
        Logger.W(Logger.getTag(), "Current Captured.. " + (currentCaptured != null ? currentCaptured.getWidth() + ", " + currentCaptured.getHeight() : "null..."));
        return currentCaptured;
    }
}
