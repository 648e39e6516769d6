/*
 * Shows the skin renderer on an OpenGL ES 2 surface drawn above other views with a translucent
 * background. Touches are sorted into a tap or a drag by the system touch slop. A tap asks the
 * renderer which cube face lies under the finger and reports it to FaceTapListener. A drag takes
 * its starting rotation from OrbitDragListener, rotates it by the finger's offset from the
 * touch-down point, and pushes each result to both the renderer and the listener.
 */
package com.dalsabex.pelnedex.editor3d;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.paint.Quaternion;

public class CubeView extends GLSurfaceView {
  public interface FaceTapListener {
    void onFaceTap(CubeFaces.CubeFace face);
  }

  public interface OrbitDragListener {
    /** Called when a drag starts. Returns the starting rotation, or null to ignore. */
    Quaternion beginDrag();

    void endDrag();

    void updateRotation(Quaternion rotation);
  }

  private final SkinRenderer renderer;
  private FaceTapListener faceTapListener;
  private OrbitDragListener orbitDragListener;
  private float touchDownX;
  private float touchDownY;
  private boolean tapPending;
  private boolean dragging;
  private final float touchSlop;
  private Quaternion dragRotation;
  private boolean cubeEnabled = true;

  public CubeView(Context context) {
    this(context, null);
  }

  public CubeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // RGBA 8888 with a 16-bit depth buffer, so the alpha channel exists for the translucent
    // surface set next.
    setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    getHolder().setFormat(PixelFormat.TRANSLUCENT);
    setZOrderOnTop(true);
    setEGLContextClientVersion(2);
    renderer = new SkinRenderer(context);
    setRenderer(renderer);
    // Frames are drawn only on requestRender, which is why rotation and visibility changes call
    // it.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    setClickable(true);
  }

  public void setFaceTapListener(FaceTapListener listener) {
    this.faceTapListener = listener;
  }

  public void setOrbitDragListener(OrbitDragListener listener) {
    this.orbitDragListener = listener;
  }

  public void setBodyRotation(Quaternion rotation) {
    renderer.setRotation(rotation);
  }

  public void setCubeEnabled(boolean enabled) {
    this.cubeEnabled = enabled;
    renderer.setCubeVisible(enabled);
    requestRender();
  }

  public CubeFaces.CubeFace getSelectedFace() {
    return renderer.getPickedFace();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        touchDownX = event.getX();
        touchDownY = event.getY();
        tapPending = true;
        dragging = false;
        dragRotation = null;
        return true;

      case MotionEvent.ACTION_MOVE:
        if (!dragging && tapPending) {
          float dx = event.getX() - touchDownX;
          float dy = event.getY() - touchDownY;
          // Squared distances are compared to avoid a square root. Once the slop is passed,
          // tapPending is cleared, so a later release never picks a face even if no drag started.
          if (dx * dx + dy * dy > touchSlop * touchSlop) {
            tapPending = false;
            if (!cubeEnabled) {
              // ignore drag when cube rotation is disabled
            } else if (orbitDragListener != null) {
              // A null start rotation from the listener leaves dragging false, and this gesture
              // then does nothing until release.
              dragRotation = orbitDragListener.beginDrag();
              dragging = dragRotation != null;
            }
          }
        }
        if (dragging && dragRotation != null && orbitDragListener != null) {
          dragRotate(event.getX(), event.getY());
        }
        return true;

      case MotionEvent.ACTION_UP:
        // A finished drag only ends the drag; face picking happens only for a release that stayed
        // within the slop.
        if (dragging) {
          if (orbitDragListener != null) {
            orbitDragListener.endDrag();
          }
        } else if (tapPending && faceTapListener != null) {
          CubeFaces.CubeFace picked = renderer.pickFace(event.getX(), event.getY());
          if (picked != null) {
            faceTapListener.onFaceTap(picked);
          }
        }
        tapPending = false;
        dragging = false;
        dragRotation = null;
        return true;

      case MotionEvent.ACTION_CANCEL:
        // Cancel ends an active drag but never reports a tap.
        if (dragging && orbitDragListener != null) {
          orbitDragListener.endDrag();
        }
        tapPending = false;
        dragging = false;
        dragRotation = null;
        return true;

      default:
        return super.onTouchEvent(event);
    }
  }

  private void dragRotate(float touchX, float touchY) {
    float w = Math.max(1f, getWidth());
    float h = Math.max(1f, getHeight());
    // The offset is measured from touch-down, not the previous move, so each spin is the total
    // offset applied to the fixed starting rotation. Example: a drag across the full width gives
    // deltaYaw 1.6.
    float deltaYaw = (touchX - touchDownX) / w * 1.6f;
    float deltaPitch = (touchY - touchDownY) / h * 1.6f;
    Quaternion spin = Quaternion.fromYawPitch(deltaYaw, deltaPitch);
    // Normalizing keeps the product a unit quaternion before it reaches the renderer and the
    // listener.
    Quaternion result = dragRotation.multiply(spin).normalize();
    renderer.setRotation(result);
    requestRender();

    orbitDragListener.updateRotation(result);
  }
}
