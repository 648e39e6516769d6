/*
 * Hosts tutorial cards in a full-screen overlay added to the activity's content view, with a
 * SpotlightView underneath and a container holding the current card on top. show fades the overlay
 * in and positions the card after a posted layout pass, update swaps the card and positions it at
 * once, and dismiss hides everything and calls the listener. position converts screen locations
 * into overlay coordinates and clamps the card within an 8 dp margin. The root is clickable, so it
 * consumes touches before they reach the views beneath.
 */
package com.dalsabex.pelnedex.editor3d;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.util.BitmapUtils;

/**
 * チュートリアル用の半透明オーバーレイとスポットライト付きポップアップ
 */
final class TooltipPopup {

    interface DismissListener {
        void onDismiss();
    }

    /**
     * CENTER centers the card vertically on the target, and BELOW places its top edge below the
     * target.
     */
    enum Anchor {CENTER, BELOW}

    private final Activity activity;
    private final FrameLayout root;
    private final SpotlightView spotlight;
    private final FrameLayout popupContainer;
    private View anchorView;
    /**
     * Tracked separately from the view's visibility. show, dismiss and reopen all rely on this
     * flag.
     */
    private boolean showing;
    private DismissListener dismissListener;
    /**
     * Stores the arguments of the last show call so reopen can repeat it after a dismiss.
     */
    private Runnable lastShow;

    /**
     * The overlay is added at once but starts hidden. The activity's content view must already
     * exist, or adding the overlay fails.
     */
    TooltipPopup(Activity activity) {
        this.activity = activity;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        root = new FrameLayout(activity);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setClickable(true);
        root.setFocusable(true);

        spotlight = new SpotlightView(activity);
        root.addView(spotlight, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        popupContainer = new FrameLayout(activity);
        root.addView(popupContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(root);
        root.setVisibility(View.GONE);
    }

    void show(View tooltipContent, int tooltipWidthPx, int tooltipHeightPx,
              View target, Anchor anchor, int gapPx, View spotlightTarget, float radiusDp, int[] padding) {
        // Captured before anything else, so reopen repeats this exact call.
        lastShow = () -> show(tooltipContent, tooltipWidthPx, tooltipHeightPx, target, anchor, gapPx, spotlightTarget, radiusDp, padding);
        setContent(tooltipContent, tooltipWidthPx, tooltipHeightPx);
        // Only a hidden overlay fades in. Calling show again while visible just replaces the card.
        if (!showing) {
            root.setVisibility(View.VISIBLE);
            showing = true;
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(220).start();
        }
        // Posted because a root that has just become visible may not be laid out yet. position
        // returns early while its size is zero.
        root.post(() -> positionLater(tooltipWidthPx, tooltipHeightPx, target, anchor, gapPx, spotlightTarget, radiusDp, padding));
    }

    /**
     * Positions the card synchronously and expects the overlay to be laid out already. If the root
     * still has no size, the card keeps the plain size set by setContent.
     */
    void update(View tooltipContent, int tooltipWidthPx, int tooltipHeightPx,
                View target, Anchor anchor, int gapPx, View spotlightTarget, float radiusDp, int[] padding) {
        setContent(tooltipContent, tooltipWidthPx, tooltipHeightPx);
        position(tooltipWidthPx, tooltipHeightPx, target, anchor, gapPx, spotlightTarget, radiusDp, padding);
    }

    /** Shows the last content again after a dismiss. */
    void reopen() {
        if (!showing && lastShow != null) {
            lastShow.run();
        }
    }

    boolean isShowing() {
        return showing;
    }

    /**
     * Resets alpha in case a fade was still running. The listener is called last, after the state
     * is cleared, so it sees isShowing return false.
     */
    void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        spotlight.hide();
        popupContainer.removeAllViews();
        anchorView = null;
        root.setVisibility(View.GONE);
        root.setAlpha(1f);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Clears the listener first so this final dismiss notifies no one, then removes the overlay
     * from its parent.
     */
    void detach() {
        dismissListener = null;
        dismiss();
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
    }

    /**
     * Puts the card in with plain FrameLayout params. position later edits these same params to
     * set the final size and margins.
     */
    private void setContent(View tooltipContent, int tooltipWidthPx, int tooltipHeightPx) {
        popupContainer.removeAllViews();
        anchorView = tooltipContent;
        anchorView.setLayoutParams(new FrameLayout.LayoutParams(tooltipWidthPx, tooltipHeightPx));
        popupContainer.addView(anchorView);
    }

    private void positionLater(int tooltipWidthPx, int tooltipHeightPx, View target, Anchor anchor, int gapPx,
                               View spotlightTarget, float radiusDp, int[] padding) {
        position(tooltipWidthPx, tooltipHeightPx, target, anchor, gapPx, spotlightTarget, radiusDp, padding);
    }

    /**
     * Centers the card horizontally on the target and clamps it inside the margin. For example,
     * with a 1080 px root, an 800 px card and a 22 px margin, a target centered at x 150 gives
     * left -250, which is clamped to 22. A target at x 1000 gives 600, which is clamped to 258.
     */
    private void position(int tooltipWidthPx, int tooltipHeightPx, View target, Anchor anchor, int gapPx,
                          View spotlightTarget, float radiusDp, int[] padding) {
        int rootWidth = root.getWidth();
        int rootHeight = root.getHeight();
        if (rootWidth <= 0 || rootHeight <= 0) {
            return;
        }
        int margin = BitmapUtils.dpToPx(8);
        int outerMargin = margin * 2;
        // The card shrinks to fit inside the margins. Math.max(1, …) keeps the size positive on
        // very small roots.
        int popupWidth = Math.min(tooltipWidthPx, Math.max(1, rootWidth - outerMargin));
        int popupHeight = Math.min(tooltipHeightPx, Math.max(1, rootHeight - outerMargin));

        Rect targetRect = new Rect();
        // A null target, or one with no width yet, becomes a 1-pixel point 34 dp above the center
        // of the root.
        if (target != null && target.getWidth() > 0) {
            int[] targetLocation = new int[2];
            int[] rootLocation = new int[2];
            target.getLocationOnScreen(targetLocation);
            root.getLocationOnScreen(rootLocation);
            targetRect.set(
                    targetLocation[0] - rootLocation[0],
                    targetLocation[1] - rootLocation[1],
                    targetLocation[0] - rootLocation[0] + target.getWidth(),
                    targetLocation[1] - rootLocation[1] + target.getHeight());
        } else {
            int cx = rootWidth / 2;
            int cy = rootHeight / 2 - BitmapUtils.dpToPx(34);
            targetRect.set(cx, cy, cx + 1, cy + 1);
        }

        int left = targetRect.centerX() - popupWidth / 2;
        left = Math.max(margin, Math.min(left, rootWidth - margin - popupWidth));
        int top = anchor == Anchor.BELOW
                ? targetRect.bottom + gapPx
                : targetRect.centerY() - popupHeight / 2 + gapPx;
        // If a card placed below its target would run past the bottom, it is moved up and may
        // cover the target.
        top = Math.max(margin, Math.min(top, rootHeight - margin - popupHeight));

        if (anchorView != null) {
            // Assumes FrameLayout params, which setContent always sets. The null check covers a
            // posted call that runs after dismiss has cleared the card.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) anchorView.getLayoutParams();
            lp.width = popupWidth;
            lp.height = popupHeight;
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.leftMargin = left;
            lp.topMargin = top;
            anchorView.setLayoutParams(lp);
        }

        // The spotlight rectangle uses root coordinates. Insets with four or more entries are
        // applied per side. The radius is truncated to whole dp before conversion, so any fraction
        // is lost.
        if (spotlightTarget != null && spotlightTarget.getWidth() > 0) {
            int[] spotLoc = new int[2];
            int[] rootLoc = new int[2];
            spotlightTarget.getLocationOnScreen(spotLoc);
            root.getLocationOnScreen(rootLoc);
            float sl = spotLoc[0] - rootLoc[0];
            float st = spotLoc[1] - rootLoc[1];
            float sr = sl + spotlightTarget.getWidth();
            float sb = st + spotlightTarget.getHeight();
            if (padding != null && padding.length >= 4) {
                sl += padding[0];
                st += padding[1];
                sr -= padding[2];
                sb -= padding[3];
            }
            spotlight.highlight(new RectF(sl, st, sr, sb), BitmapUtils.dpToPx((int) radiusDp));
        } else {
            // Without a laid-out spotlight view, only the dimming is shown.
            spotlight.hide();
        }
    }
}
