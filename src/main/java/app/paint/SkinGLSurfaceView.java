/*
 * Turns touch input on an RGBA OpenGL ES 2.0 surface, set on top of the window, into calls on a
 * SkinRenderer that setRenderer attaches. In paint mode, events go to a paint listener. In flip
 * mode, a drag past 30 px turns the renderer once along its main axis, and a short tap reports the
 * current face. Otherwise a down has the renderer pick the part under the finger while the UI
 * thread waits, moves rotate the active part or the whole view, and an up over the same part
 * reports it. Taps within the touch slop pair into double taps that clear the face.
 */
package app.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.util.DebugLog;

import com.dalsabex.pelnedex.viewer.ViewerActivityFragment;

public class SkinGLSurfaceView extends GLSurfaceView {
	/**
	 * Filled by the first capture and then returned by every later call to
	 * getCurrentCapturedImage; this class never clears it.
	 */
	private Bitmap cachedBitmap;
	private SkinRenderer renderer;
	private ViewerActivityFragment.OnPartSelectedListener selectedListener;
	private boolean autoRotate;
	private boolean flip;
	private boolean outerVisible;
	private boolean innerVisible = true;
	private boolean partSelectionEnable;
	private boolean flipDragged;
	private boolean paintMode;
	private PaintTouchListener paintTouchListener;

	/**
	 * Finger position at the previous event, advanced on each rotating move so that the
	 * view-rotation path gets per-event steps; zeroed on up.
	 */
	float downX, downY;
	float curX, curY;
	float rotationSpeed = 0.7f;

	/**
	 * Finger position and active-part rotation at the start of a part drag. Each move rotates from
	 * dragQuat by the whole offset since this point instead of adding up per-event steps, and a
	 * null dragQuat means no drag is under way.
	 */
	private float dragStartX;
	private float dragStartY;
	private Quaternion dragQuat;
	/**
	 * Active part index when dragQuat was taken; a change during the drag restarts it from the new
	 * part.
	 */
	private int lastPart;

	public SkinGLSurfaceView(Context context) {
		super(context);
		setZOrderOnTop(true);
		setEGLContextClientVersion(2);
		// Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil, to match the
		// RGBA_8888 surface format set below.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.RGBA_8888);
	}

	private float lastDownX;
	private float lastDownY;
	/**
	 * -1 marks both slop values as not yet read; ensureTouchSlop fills them on the first down.
	 */
	private int touchSlop = -1;
	private int doubleTapSlop;
	private boolean movedBeyondSlop;
	/**
	 * Part index picked at the last down, or -1 for none; the up compares it with the part picked
	 * at the release point.
	 */
	int selectedPart = -1;

	/**
	 * Reads the density-scaled touch and double-tap slops from ViewConfiguration once and caches
	 * them; isDoubleTap relies on this running first.
	 */
	private void ensureTouchSlop() {
		if (touchSlop < 0) {
			ViewConfiguration vc = ViewConfiguration.get(getContext());
			touchSlop = vc.getScaledTouchSlop();
			doubleTapSlop = vc.getScaledDoubleTapSlop();
		}
	}
	/**
	 * State of the last completed tap: tapPending is set by an up that never left the touch slop,
	 * and its time and down position feed isDoubleTap on the next down.
	 */
	private long lastTapTime;
	private float prevTapX, prevTapY;
	private boolean tapPending;

	/**
	 * A down counts as a second tap only while a tap is pending, within the system double-tap
	 * timeout of the previous up, and within doubleTapSlop of the previous down point. Comparing
	 * squared distances avoids a square root. Example: slop 100 and an offset of (60, 70) give
	 * 8500 ≤ 10000, a double tap.
	 */
	private boolean isDoubleTap(MotionEvent event, float x, float y) {
		if (!tapPending) {
			return false;
		}
		if (event.getEventTime() - lastTapTime > android.view.ViewConfiguration.getDoubleTapTimeout()) {
			return false;
		}
		float dx = x - prevTapX;
		float dy = y - prevTapY;
		return dx * dx + dy * dy <= (float) doubleTapSlop * doubleTapSlop;
	}

	public Bitmap getCurrentCapturedImage() {
		if (renderer == null) {
			return null;
		}
		if (cachedBitmap == null) {
			cachedBitmap = renderer.capture();
		}
		DebugLog.logWarning(DebugLog.callerTag(),"Current Captured.. " + (cachedBitmap != null ? (cachedBitmap.getWidth() + ", " + cachedBitmap.getHeight()) : "null..."));
		return cachedBitmap;
	}

	public boolean getFlip() {
		return flip;
	}

	public boolean getInnerVisible() {
		return innerVisible;
	}

	public boolean getOuterVisible() {
		return outerVisible;
	}

	public boolean getPartSelectionEnable() {
		return partSelectionEnable;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps parent views such as scrolling containers from taking the gesture over once it
        // starts here.
        getParent().requestDisallowInterceptTouchEvent(true);

		// In paint mode every event goes to the paint listener, and its return value becomes the
		// result.
		if (paintMode && paintTouchListener != null) {
			return paintTouchListener.onPaintTouch(event);
		}

        // getAction() is not masked, so actions of extra pointers match no case, and the method
        // still returns true.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
			// A touch turns renderer input off, which setAutoRotate ties to auto-rotation; a
			// double tap with autoRotate set turns it back on.
			if (renderer != null)
				renderer.setInputEnabled(false);
            downX = event.getX();
            downY = event.getY();
			ensureTouchSlop();
			lastDownX = downX;
			lastDownY = downY;
			movedBeyondSlop = false;
            // Only outside flip mode is the down point picked; in flip mode selectedPart below
            // takes whatever activeIndex the renderer already holds.
            if (!flip) {
                renderer.setTouchPoint(new float[]{event.getX(), event.getY()});
                requestRender();
				// The part under the finger is known once the next frame's colour pick unpins the
				// point, as on the up below.
				while (renderer.pinned) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A double tap clears the renderer's face and uses up the pending tap, so a third
				// tap starts a fresh pair.
				if (isDoubleTap(event, downX, downY)) {
					renderer.setFace(null);
					if (autoRotate) {
						renderer.setInputEnabled(true);
					}
					tapPending = false;
				}
				DebugLog.logWarning(DebugLog.callerTag(), "Selected Part : " + renderer.activeIndex);
            }
            // The overlay is switched on as soon as any part is active and is never switched off
            // here.
            if (!renderer.debugOverlay && renderer.activeIndex >= 0) {
                renderer.debugOverlay = true;
            }
            selectedPart = renderer.activeIndex;
            dragStartX = downX;
            dragStartY = downY;
            dragQuat = renderer != null ? renderer.getActiveRotation() : null;
            lastPart = renderer != null ? renderer.getActiveIndex() : -1;
            break;
        case MotionEvent.ACTION_UP:
        	// In flip mode, a release that never passed the 30 px drag threshold is a tap and
        	// reports the current face with index 0. Example: dx = 20 and dy = -25 stay inside on
        	// both axes, so it reports.
        	if (flip) {
        		if (!flipDragged) {
        			curX = event.getX();
        			curY = event.getY();
        			float dx = curX - downX;
        			float dy = curY - downY;
        			if (Math.abs(dx) > 30f || Math.abs(dy) > 30f) {
        			} else if (selectedListener != null) {
        				selectedListener.onPartSelected(0,  renderer.getCurrentFace());
        			}
        		}
    			// Reset so that the next gesture can turn again.
    			flipDragged = false;
        	} else {
         		// Picks again under the release point and reports only when that matches the part
         		// picked at down, so sliding off a part selects nothing. selectedListener must be
         		// set when part selection is on, because it is called without a null check.
         		if (partSelectionEnable && selectedPart >= 0) {
         			renderer.setTouchPoint(new float[]{event.getX(), event.getY()});
         			requestRender();
         			// Waits for the pick at the release point, just as on down.
         			while (renderer.pinned) {
         				try {
         					Thread.sleep(1);
         				} catch (InterruptedException e) {
         					e.printStackTrace();
         				}
         			}

         			DebugLog.logWarning(DebugLog.callerTag(),"Touch up Selected Part : " + renderer.activeIndex);
         			if (selectedPart == renderer.activeIndex) {
               			selectedListener.onPartSelected(renderer.activeIndex, renderer.getSelectedPartName());
         			}
         			selectedPart = renderer.activeIndex;
         		}
        	}
    	    downX = downY = 0;
    	    dragQuat = null;
    	    // Only a release that stayed within the touch slop arms a double tap, and the stored
    	    // point is where that tap went down, not where it was released.
    	    tapPending = !movedBeyondSlop;
    	    lastTapTime = event.getEventTime();
    	    prevTapX = lastDownX;
    	    prevTapY = lastDownY;
        	break;
        case MotionEvent.ACTION_CANCEL:
    	    // A cancelled gesture can neither pair into a double tap nor keep driving a drag.
    	    tapPending = false;
    	    dragQuat = null;
    	    break;
        case MotionEvent.ACTION_MOVE:
        	curX = event.getX();
        	curY = event.getY();
        	// Latches once per gesture; moving back inside the slop does not clear it.
        	if (!movedBeyondSlop && Math.hypot(curX - lastDownX, curY - lastDownY) > touchSlop) {
		        movedBeyondSlop = true;
    		}
        	// Flip turns happen at most once per gesture: the first move past 30 px on either axis
        	// turns along the larger axis. Example: dx = 40 and dy = 10 call turnHorizontal(40).
        	if (flip) {
        		if (!flipDragged) {
        			float dx = curX - downX;
        			float dy = curY - downY;
        			if (Math.abs(dx) > 30f || Math.abs(dy) > 30f) {
        				flipDragged = true;
        				if (Math.abs(dx) > Math.abs(dy)) {
        					renderer.turnHorizontal((int)dx);
        				} else {
        					renderer.turnVertical((int)dy);
        				}
        			}
        		}
        	} else {
        		// Motion is divided by the view diagonal, so a given fraction of the screen gives
        		// the same rotation on any size. The check skips moves before layout, when width
        		// and height are 0.
        		final float diag = (float) Math.sqrt(getWidth() * getWidth() + getHeight() * getHeight());
        		if (diag > 0.001f) {
        			// In front view with a drag under way, the active part is rotated by the whole
        			// offset since the drag started.
        			if (renderer.isFrontView() && dragQuat != null) {
        				int activeIndex = renderer.getActiveIndex();
        				if (activeIndex != lastPart) {
        					dragQuat = renderer.getActiveRotation();
        					lastPart = activeIndex;
    					    dragStartX = curX;
    					    dragStartY = curY;
    					}
        				final float factor = 6.761f;
        				// Example: a 1080 x 1920 view has a diagonal of about 2202.9, so with
        				// rotationSpeed 0.7 the sensitivity is 0.7 * 6.761 / 2202.9, about 0.00215
        				// per pixel, and a 300 px horizontal drag gives dyaw of about 0.645.
        				float sensitivity = rotationSpeed * factor / diag;
        				float dyaw = (curX - dragStartX) * sensitivity;
        				float dpitch = (curY - dragStartY) * sensitivity;
				    	Quaternion deltaQuat = Quaternion.fromYawPitch(dyaw, dpitch);
        				renderer.applyRelativeRotation(dragQuat, deltaQuat);
        			} else {
        				// Other views rotate by the step since the previous move, because downX
        				// and downY advance below on every move.
        				float dx = curX - downX;
        				float dy = curY - downY;
						float pitchDelta = dy * rotationSpeed / diag;
						float yawDelta = dx * rotationSpeed / diag;
						renderer.setRotation(pitchDelta, yawDelta, 0.0F, 10.0f);
        			}
        		}
        		downX = curX;
        		downY = curY;
        	}
        }
        return true;
    }

	/**
	 * Also sets renderer input to match; without a renderer only the flag is kept.
	 */
	public void setAutoRotate(boolean autoRotate) {
		this.autoRotate = autoRotate;
		if (renderer != null) {
			renderer.setInputEnabled(autoRotate);
		}
	}

	public void setFlip(boolean flip) {
		this.flip = flip;
		// Turning flip off only clears the flag, and the renderer keeps touchActive, the overlay
		// and the face listener. Faces reported by the renderer arrive with index -1, unlike the 0
		// sent on a flip tap.
		if (renderer != null && flip) {
			renderer.touchActive = flip;
			renderer.enableOverlay();
			renderer.setFaceListener(new SkinRenderer.FaceListener() {
				@Override
				public void onFace(String face) {
					if (selectedListener != null) {
						selectedListener.onPartSelected(-1,  face);
					}
				}
			});
		}
	}

	public void setInnerVisible(boolean inner) {
		this.innerVisible = inner;
		if (renderer != null) {
			renderer.setAnimate(inner);
		}
	}

	public void setOuterVisible(boolean outer) {
		this.outerVisible = outer;
		if (renderer != null) {
			renderer.setLockedView(outer);
		}
	}

	@Override
	public void setRenderer(Renderer renderer) {
		// If the renderer is not a SkinRenderer, the cast throws a ClassCastException after super
		// has already taken it. The back reference lets the renderer reach this view. Call this
		// before any touch and before setRenderMode, setSelectMode or setSelectedPart, which use
		// the renderer without a null check.
		super.setRenderer(renderer);
		this.renderer = (SkinRenderer)renderer;
		this.renderer.surfaceView = this;
	}

	public void setPaintMode(boolean enabled) {
		this.paintMode = enabled;
	}

	public void setPaintTouchListener(PaintTouchListener listener) {
		this.paintTouchListener = listener;
	}

	public void setPartSelectionEnable(boolean enabled) {
		partSelectionEnable = enabled;
		if (renderer != null) {
			renderer.setFreeMode(enabled);
		}
	}

	public void setPerspective(float factor) {
		DebugLog.logWarning(DebugLog.callerTag(),"LOG set perspective.. " + factor + " :: " + renderer);
		if (renderer != null) {
			renderer.setSpeed(factor);
		}
	}

    public void setRotationSpeedFactor(float factor) {
        // Replaces the speed rather than compounding it: factor 2 gives 1.4 however often it is
        // called.
        rotationSpeed = 0.7f * factor;
    }

	@Override
	public void setRenderMode(int mode) {
		super.setRenderMode(mode);
		// Rendering only when dirty marks the renderer paused, and continuous rendering unpauses
		// it.
		renderer.setPaused(mode == GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void setSelectMode(boolean enable) {
		renderer.debugOverlay = enable;
	}

	public void setSelectedListener(ViewerActivityFragment.OnPartSelectedListener listener) {
		selectedListener = listener;
	}

	/**
	 * Sets the selection without a pick: the view and the renderer agree on the index, the overlay
	 * shows and the renderer refreshes the part name.
	 */
	public void setSelectedPart(int index) {
		selectedPart = index;
		renderer.debugOverlay = true;
		renderer.activeIndex = index;
		renderer.updateActivePartName();
	}

	/** Receives touch events while paint mode is on. */
	public interface PaintTouchListener {
		/**
		 * Its return value becomes onTouchEvent's result while paint mode is on.
		 */
		boolean onPaintTouch(android.view.MotionEvent event);
	}
}
