/*
 * Shows a small popup next to an anchor view, with a caret pointing at the anchor, and hides it
 * after a delay or when the anchor leaves its window. The static factories inflate the tooltip
 * layout, set the message and show only the caret for the chosen side, then build an instance and
 * call showPopup. showPopup places the popup at the root window's origin, registers layout, scroll
 * and attach listeners on the anchor, and runs updatePosition. updatePosition measures the
 * content, computes screen coordinates clamped to the system-bar insets, moves the caret under the
 * anchor's center and calls PopupWindow.update. dismiss undoes all of this by cancelling the
 * pending hide, unregistering every listener and closing the popup.
 */
package app.pelnedex.colorpicker;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;

/**
 * Popup with a caret pointing at an anchor view. Use {@link #create}, {@link #showBelow} or {@link #showAbove}.
 */
public class ArrowTooltip {

    /**
     * Side of the popup that carries the caret: TOP places the popup below the anchor with the
     * caret pointing up, and BOTTOM places it above with the caret pointing down.
     */
    public enum ArrowSide {
        BOTTOM,
        TOP
        }

    private final View anchor;
    private final View content;
    private final PopupWindow popup;
    /**
     * Offsets are in dp and are used only when centered is false; updatePosition converts them
     * with dp() and subtracts offsetY, so a positive value moves the popup up.
     */
    private final int offsetX;
    private final int offsetY;
    private final boolean centered;
    private final ArrowSide side;
    /**
     * Gap in pixels between the anchor edge and the popup edge on the caret side.
     */
    private final int arrowGap;
    /**
     * Main-thread handler that runs the delayed hide.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a timed hide is pending.
     */
    private Runnable hideRunnable;
    /**
     * Listener instances are kept so that removeListeners can unregister exactly the objects that
     * were added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private View.OnLayoutChangeListener layoutChangeListener;
    private View.OnAttachStateChangeListener attachListener;

    private ArrowTooltip(View anchor, View content, int offsetX, int offsetY, boolean centered,
            ArrowSide side, int arrowGapPx) {
        this.anchor = anchor;
        this.content = content;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.centered = centered;
        this.side = side;
        this.arrowGap = arrowGapPx;
        // The popup is not focusable, so the underlying window keeps focus and key input; with
        // outside touch disabled, taps elsewhere reach the views beneath instead of closing the
        // popup.
        this.popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.popup.setOutsideTouchable(false);
        this.popup.setTouchable(true);
        // Clipping is disabled so the window keeps the coordinates chosen by updatePosition, which
        // does its own clamping.
        this.popup.setClippingEnabled(false);
        this.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        this.popup.setElevation(8f);
    }

    /**
     * Shows only the caret view that matches the side and hides the other with GONE so it takes no
     * space; a caret missing from the layout is skipped.
     */
    private static void updateArrowVisibility(View root, ArrowSide side) {
        View topArrow = root.findViewById(ResourceIds.tooltip_arrow_top);
        View bottomArrow = root.findViewById(ResourceIds.tooltip_arrow_bottom);
        if (topArrow != null) {
            topArrow.setVisibility(side == ArrowSide.TOP ? View.VISIBLE : View.GONE);
        }
        if (bottomArrow != null) {
            bottomArrow.setVisibility(side == ArrowSide.BOTTOM ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Slides the visible caret sideways so its center sits under the anchor's center (given in
     * popup coordinates), while keeping it at least 12dp from either popup edge. Example at
     * density 1 with a 14px caret in a 200px popup: maxStart is 200-12-14 = 174, so an anchor
     * center of 100 gives start 93, and a center of 5 gives -2, which is raised to 12.
     */
    private void positionArrow(int anchorCenterXInPopup, int popupWidth) {
        int arrowId = side == ArrowSide.TOP ? ResourceIds.tooltip_arrow_top : ResourceIds.tooltip_arrow_bottom;
        ImageView arrow = content.findViewById(arrowId);
        if (arrow == null || arrow.getVisibility() != View.VISIBLE) {
            return;
        }

        // Before the caret has been measured, its width is taken as 14dp.
        int arrowWidth = arrow.getMeasuredWidth() > 0 ? arrow.getMeasuredWidth() : dp(14);
        int inset = dp(12);
        int minStart = inset;
        // Math.max keeps maxStart no smaller than minStart when the popup is narrower than two
        // insets plus the caret.
        int maxStart = Math.max(minStart, popupWidth - inset - arrowWidth);
        int targetStart = Math.max(minStart, Math.min(anchorCenterXInPopup - (arrowWidth / 2), maxStart));

        ViewGroup.LayoutParams params = arrow.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;

        // Both the start margin and the left margin are written, and the layout params are
        // reapplied only when one of them differs, so repeated position updates don't request a
        // new layout each time.
        if (margins.getMarginStart() != targetStart || margins.leftMargin != targetStart) {
            margins.setMarginStart(targetStart);
            margins.leftMargin = targetStart;
            arrow.setLayoutParams(margins);
            }
        }

    /**
     * Each event that can move the anchor (a global layout, a scroll, or a change in the anchor's
     * bounds) reruns updatePosition, and detaching the anchor from its window dismisses the
     * tooltip.
     */
    private void addListeners() {
        ViewTreeObserver observer = anchor.getViewTreeObserver();
        layoutListener = this::updatePosition;
        scrollListener = this::updatePosition;
        layoutChangeListener =
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

        // Adding a listener to an observer that is no longer alive throws, so these two listeners
        // are added only when it is alive.
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(layoutListener);
            observer.addOnScrollChangedListener(scrollListener);
            }
        anchor.addOnLayoutChangeListener(layoutChangeListener);

        attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                }

            @Override
            public void onViewDetachedFromWindow(View v) {
                dismiss();
            }
            };
        anchor.addOnAttachStateChangeListener(attachListener);
        }

    /**
     * Removes a pending timed hide, if any, so the dismiss runnable cannot fire later.
     */
    private void cancelHide() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
            }
        }

    /**
     * Converts dp to whole pixels with the anchor's display metrics, rounding to the nearest
     * pixel.
     */
    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                anchor.getResources().getDisplayMetrics()));
            }

    private void onLayoutChanged(
            View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updatePosition();
            }

    /**
     * Reads the anchor's observer again and removes listeners from it only if it is alive; all
     * listener fields are set to null, so a second call does nothing.
     */
    private void removeListeners() {
        ViewTreeObserver observer = anchor.getViewTreeObserver();
        if (observer.isAlive() && layoutListener != null) {
            observer.removeOnGlobalLayoutListener(layoutListener);
            }
        if (observer.isAlive() && scrollListener != null) {
            observer.removeOnScrollChangedListener(scrollListener);
            }
        if (layoutChangeListener != null) {
            anchor.removeOnLayoutChangeListener(layoutChangeListener);
            }
        if (attachListener != null) {
            anchor.removeOnAttachStateChangeListener(attachListener);
            attachListener = null;
            }
        layoutListener = null;
        scrollListener = null;
        layoutChangeListener = null;
            }

    /**
     * Replaces any earlier pending hide, so only the latest duration counts.
     */
    private void scheduleHide(long durationMs) {
        cancelHide();
        hideRunnable = this::dismiss;
        handler.postDelayed(hideRunnable, durationMs);
    }

    /**
     * The popup sits above the anchor, so the caret is on its bottom edge.
     */
    public static ArrowTooltip showAbove(View anchor, int messageRes, long durationMs) {
        return create(anchor, messageRes, ArrowSide.BOTTOM, durationMs);
            }

    /**
     * The popup sits below the anchor, with the caret on its top edge.
     */
    public static ArrowTooltip showBelow(View anchor, int messageRes, long durationMs) {
        return create(anchor, messageRes, ArrowSide.TOP, durationMs);
            }

    /**
     * A duration of zero or less leaves the tooltip up until dismiss is called or the anchor is
     * detached; no hide is scheduled when showPopup did not manage to show the popup.
     */
    public static ArrowTooltip create(
            View anchor,
            int messageRes,
            ArrowSide side,
            long durationMs) {
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View tooltip = inflater.inflate(ResourceIds2.tooltip_arrow, null, false);
        TextView text = tooltip.findViewById(ResourceIds.tooltip_text);
        if (text != null) {
            text.setText(messageRes);
            // The weighted Typeface.create overload (weight 500) exists from API 28; older
            // releases fall back to the medium sans-serif family.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                text.setTypeface(Typeface.create(Typeface.DEFAULT, 500, false));
            } else {
                text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    }
                }
        updateArrowVisibility(tooltip, side);
        // Always created centered on the anchor, with no offsets and a 4dp gap.
        ArrowTooltip result = new ArrowTooltip(
                anchor,
                tooltip,
                0,
                0,
                true,
                side,
                dpToPx(anchor, 4));
        result.showPopup();
        if (durationMs > 0L && result.isShowing()) {
            result.scheduleHide(durationMs);
        }
        return result;
            }

    public static int dpToPx(View anchor, int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                anchor.getResources().getDisplayMetrics()));
    }

    /**
     * Recomputes the popup's screen position from the anchor's location in the window; returns
     * without moving anything when the popup is not showing or the content measures to zero size.
     */
    private void updatePosition() {
        if (!popup.isShowing()) {
            return;
        }
        int[] anchorPos = new int[2];
        anchor.getLocationInWindow(anchorPos);

        // Without root insets, all four insets stay 0 and only the 16dp margin limits placement.
        WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(anchor.getRootView());
        int leftInset = 0;
        int topInset = 0;
        int rightInset = 0;
        int bottomInset = 0;
        if (insetsCompat != null) {
            androidx.core.graphics.Insets bars = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
            leftInset = bars.left;
            topInset = bars.top;
            rightInset = bars.right;
            bottomInset = bars.bottom;
        }

        DisplayMetrics displayMetrics = anchor.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        int margin = dp(16);
        int minLeft = leftInset + margin;
        int maxRight = screenWidth - rightInset - margin;
        int minTop = topInset + margin;
        int maxBottom = screenHeight - bottomInset - margin;

        // Measured with the display size as an upper bound; the larger of the measured size and
        // the current size is used.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));
        int toolTipWidth = Math.max(content.getMeasuredWidth(), content.getWidth());
        int toolTipHeight = Math.max(content.getMeasuredHeight(), content.getHeight());
        if (toolTipWidth <= 0 || toolTipHeight <= 0) {
            return;
        }

        int toolTipX;
        int toolTipY;
        if (centered) {
            int anchorCenter = anchorPos[0] + Math.max(anchor.getWidth(), 1) / 2;
            toolTipX = anchorCenter - (toolTipWidth / 2);
            // Example at density 1 on a 1080px-wide screen with no insets: the limits are 16 and
            // 1064, so a 300px tooltip over an anchor centered at x 50 starts at -100 and is
            // clamped to 16, and the caret then targets 50-16 = 34 in popup coordinates.
            toolTipX = Math.max(minLeft, Math.min(toolTipX, maxRight - toolTipWidth));

            int anchorTop = anchorPos[1];
            // Math.max with 1 gives a zero-sized anchor a usable center and edges.
            int anchorBottom = anchorTop + Math.max(anchor.getHeight(), 1);

            if (side == ArrowSide.TOP) {
                toolTipY = anchorBottom + arrowGap;
                } else {
                toolTipY = anchorTop - toolTipHeight - arrowGap;
                }

            int anchorCenterInPopup = anchorCenter - toolTipX;
            positionArrow(anchorCenterInPopup, toolTipWidth);
        } else {
            toolTipX = anchorPos[0] + dp(offsetX);
            toolTipY = anchorPos[1] - dp(offsetY);
        }

        // Vertical clamping keeps the popup inside the top and bottom limits but never swaps the
        // side; when the tooltip is taller than the available space, minTop wins.
        if (toolTipY < minTop) {
            toolTipY = minTop;
        }
        if (toolTipY + toolTipHeight > maxBottom) {
            toolTipY = Math.max(minTop, maxBottom - toolTipHeight);
            }

        // update moves and resizes the window that is already showing.
        popup.update(toolTipX, toolTipY, toolTipWidth, toolTipHeight);
    }

    /**
     * Can be called more than once; a RuntimeException from the popup's own dismiss is swallowed.
     */
    public void dismiss() {
        cancelHide();
        removeListeners();
        if (popup.isShowing()) {
            try {
                popup.dismiss();
            } catch (RuntimeException ignored) {
                // dismiss failures are ignored
                }
                }
            }

    public boolean isShowing() {
        return popup.isShowing();
            }

    /**
     * Does nothing when the popup is already showing or the anchor has no window; if showing the
     * popup throws, it returns before registering any listeners.
     */
    public void showPopup() {
        if (popup.isShowing() || !anchor.isAttachedToWindow()) {
            return;
                }
        try {
            View root = anchor.getRootView();
            // Shown at the root's origin first, then updatePosition moves it to its real place.
            popup.showAtLocation(root != null ? root : anchor, Gravity.NO_GRAVITY, 0, 0);
        } catch (RuntimeException e) {
            return;
                }
        addListeners();
        updatePosition();
        // Queued on the content view so the position is computed again once the popup content has
        // had a layout pass.
        content.post(this::updatePosition);
            }
            }
