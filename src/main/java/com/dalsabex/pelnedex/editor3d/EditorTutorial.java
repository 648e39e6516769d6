/*
 * Runs a five-step onboarding tour for the 3D editor on top of a TooltipPopup. Each step inflates
 * a new card, fills it with that step's image, title, body and progress dots, and passes the card
 * to the popup with an anchor view, gap and spotlight settings. The Back and Next buttons move
 * between steps through Step.fromIndex, and the last step's button calls finish. Completion is
 * stored as the "PREF_ONBOARDING_3D_EDITOR" flag in "PREF_PELNEDEX", which start checks. The
 * completing field tells the popup's dismiss callback whether this class closed the popup itself.
 */
package com.dalsabex.pelnedex.editor3d;

import app.util.AnalyticsTracker;
import app.util.BitmapUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsabex.pelnedex.R;

/**
 * 3Dエディター向けのステップ形式チュートリアル。ポップアップの表示と進行状態を管理する。
 */
final class EditorTutorial {

    /**
     * Steps in display order. Each index must equal the step's ordinal, because fromIndex looks it
     * up in values() and bindStep compares it with the positions of the five progress dots.
     */
    enum Step {
        WELCOME(0),
        ROTATE(1),
        LOCK(2),
        SNAP(3),
        VIEW_CUBE(4);

        final int index;

        Step(int index) {
            this.index = index;
        }

        /**
         * Clamps instead of throwing. An index of -1 (Back from WELCOME) gives WELCOME, and 5
         * (past the last step) gives VIEW_CUBE.
         */
        static Step fromIndex(int index) {
            Step[] steps = values();
            if (index < 0) {
                return WELCOME;
            }
            if (index >= steps.length) {
                return VIEW_CUBE;
            }
            return steps[index];
        }
    }

    /**
     * Supplies the editor views that the steps point at. showStep asks for them again on every
     * step. getTargetView uses all five, and getHighlightView uses every one except welcomeView.
     */
    interface StepViews {
        View welcomeView();

        View rotateView();

        View lockView();

        View snapView();

        View viewCubeView();
    }

    private final Activity activity;
    private final StepViews views;
    private final TooltipPopup popup;
    private Step step = Step.WELCOME;
    /**
     * The card inflated most recently. trackShown compares against it to drop analytics for a card
     * that was replaced before its posted callback ran.
     */
    private View currentView;
    private boolean started;
    /**
     * True only while this class dismisses the popup itself. The popup's listener runs
     * synchronously inside dismiss, so this flag makes onPopupDismissed skip notifyFinished for
     * those dismissals.
     */
    private boolean completing;
    private int popupWidth;
    private int popupHeight;
    /**
     * Runs at most once per completion. finish and notifyFinished run it only when the stored flag
     * changes from false to true.
     */
    private Runnable onFinished;

    /**
     * The TooltipPopup constructor adds its overlay to the activity's content view right away, so
     * the activity's content must already be set. detach removes the overlay again.
     */
    EditorTutorial(Activity activity, StepViews views) {
        this.activity = activity;
        this.views = views;
        this.popup = new TooltipPopup(activity);
        popup.setDismissListener(this::onPopupDismissed);
    }

    /**
     * Returns early if the tour was already started, if a card is on screen, or if the flag is
     * stored, so repeated calls never stack cards. started stays true after finishing, so only
     * restart can run the tour again on this instance.
     */
    void start() {
        if (started || popup.isShowing() || hasSeenOnboarding(activity)) {
            return;
        }
        started = true;
        showStep(Step.WELCOME);
    }

    void dismissPopup() {
        if (!popup.isShowing()) {
            return;
        }
        // Without this flag, the dismiss listener would run notifyFinished and mark the tour as
        // seen even though the caller only wanted to hide it.
        completing = true;
        popup.dismiss();
        completing = false;
    }

    boolean isPopupShowing() {
        return popup.isShowing();
    }

    void setOnFinished(Runnable runnable) {
        onFinished = runnable;
    }

    /**
     * Clears the stored flag first, so the next completion counts as a first completion and fires
     * onFinished again. It then closes any visible card without notifying and shows WELCOME,
     * skipping the guards in start.
     */
    void restart() {
        resetOnboarding(activity);
        started = false;
        completing = false;
        if (popup.isShowing()) {
            completing = true;
            popup.dismiss();
            completing = false;
        }
        started = true;
        showStep(Step.WELCOME);
    }

    /**
     * The popup's detach clears its listener before dismissing, so detaching never records the
     * tour as seen.
     */
    void detach() {
        popup.detach();
    }

    /**
     * Receives every popup dismissal. Only dismissals made while completing is false are treated
     * as the user leaving the tour, and they mark the tour as seen.
     */
    private void onPopupDismissed() {
        if (!completing) {
            notifyFinished();
        }
    }

    /**
     * Inflates a new card each time, so the click listeners set in bindStep capture this step. For
     * example, LOCK gets a 280x390 dp card placed below the lock view with a 16 dp gap, and a
     * spotlight with radius 20 and insets of -3/-8 dp.
     */
    private void showStep(Step nextStep) {
        step = nextStep;
        currentView = LayoutInflater.from(activity).inflate(R.layout.editor_3d_tutorial_card, null, false);
        bindStep(currentView, nextStep);
        popupWidth = BitmapUtils.dpToPx(nextStep == Step.WELCOME ? 303 : 280);
        // Width is 303 dp for WELCOME and 280 dp otherwise. Height is 420 dp for WELCOME, 414 dp
        // for VIEW_CUBE and 390 dp for the other steps.
        popupHeight = BitmapUtils.dpToPx(nextStep == Step.WELCOME ? 420 : nextStep == Step.VIEW_CUBE ? 414 : 390);
        View target = getTargetView(nextStep);
        // WELCOME is centered on its view with no gap, and getHighlightView gives it no spotlight.
        // The other steps sit below their target.
        TooltipPopup.Anchor anchor = nextStep == Step.WELCOME ? TooltipPopup.Anchor.CENTER : TooltipPopup.Anchor.BELOW;
        int gap = nextStep == Step.WELCOME ? 0 : BitmapUtils.dpToPx(nextStep == Step.LOCK ? 16 : 14);
        View spotlightTarget = getHighlightView(nextStep);
        float spotlightRadius = getHighlightRadius(nextStep);
        int[] spotlightPadding = getHighlightMargins(nextStep);
        // When a card is already visible, update swaps the content and repositions it at once.
        // Otherwise show fades the overlay in and positions the card after a posted layout pass.
        if (popup.isShowing()) {
            popup.update(currentView, popupWidth, popupHeight, target, anchor, gap, spotlightTarget, spotlightRadius, spotlightPadding);
        } else {
            popup.show(currentView, popupWidth, popupHeight, target, anchor, gap, spotlightTarget, spotlightRadius, spotlightPadding);
        }
        // Posting the event to the card delays it until after layout. trackShown then drops it if
        // another step has replaced this card in the meantime.
        scheduleAnalytics(nextStep, currentView);
    }

    /**
     * The parameter named popup is the inflated card, not the TooltipPopup. The card layout must
     * contain all seven ids with these widget types, or the casts and lookups fail.
     */
    private void bindStep(View popup, Step step) {
        ImageView image = (ImageView) popup.findViewById(R.id.tutorial_image);
        TextView title = (TextView) popup.findViewById(R.id.tutorial_title);
        TextView body = (TextView) popup.findViewById(R.id.tutorial_body);
        TextView hint = (TextView) popup.findViewById(R.id.tutorial_hint);
        LinearLayout progress = (LinearLayout) popup.findViewById(R.id.tutorial_progress);
        TextView back = (TextView) popup.findViewById(R.id.tutorial_back);
        TextView next = (TextView) popup.findViewById(R.id.tutorial_next);

        ViewGroup.LayoutParams imageParams = image.getLayoutParams();
        // The image height comes from getImageHeight in dp, for example 242 dp for WELCOME and 168
        // dp for SNAP and VIEW_CUBE.
        imageParams.height = BitmapUtils.dpToPx(getImageHeight(step));
        image.setLayoutParams(imageParams);
        image.setImageResource(getImageRes(step));
        title.setText(getTitleRes(step));
        body.setText(getBodyRes(step));
        boolean finalStep = step == Step.VIEW_CUBE;
        hint.setVisibility(finalStep ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progress.getLayoutParams();
        progressParams.topMargin = BitmapUtils.dpToPx(16);
        progress.setLayoutParams(progressParams);
        // The dots are rebuilt on every bind. The count of five matches the number of steps, and
        // the dot whose position equals step.index gets the active drawable, so SNAP (index 3)
        // lights the fourth dot.
        progress.removeAllViews();
        int dotSize = BitmapUtils.dpToPx(7);
        int dotGap = BitmapUtils.dpToPx(6);
        for (int index = 0; index < 5; index++) {
            View dot = new View(activity);
            LinearLayout.LayoutParams dotParams =
                    new LinearLayout.LayoutParams(dotSize, dotSize);
            // Only the dots after the first get a start margin, so the gaps fall between dots and
            // not before the row.
            if (index > 0) {
                dotParams.setMarginStart(dotGap);
            }
            dot.setLayoutParams(dotParams);
            dot.setBackgroundResource(index == step.index ? R.drawable.tutorial_dot_active : R.drawable.tutorial_dot_inactive);
            progress.addView(dot);
        }

        // WELCOME has no Back button. Every later step goes back one index.
        if (step == Step.WELCOME) {
            back.setVisibility(View.GONE);
        } else {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(view -> goBack(step, view));
        }
        // On the final step the button shows the completion label, and goNext calls finish instead
        // of advancing.
        next.setText(finalStep ? R.string.tutorial_complete_a1 : R.string.tutorial_next_a1);
        next.setOnClickListener(view -> goNext(finalStep, step, view));
    }

    /**
     * Shows the step one index earlier. No analytics event is sent when going back.
     */
    private void goBack(Step step, View view) {
        showStep(Step.fromIndex(step.index - 1));
    }

    /**
     * Before advancing, logs the step being left under "editor_3d_tutorial_next" with its name in
     * lowercase, for example "rotate". On the final step it only calls finish.
     */
    private void goNext(boolean finalStep, Step step, View view) {
        if (finalStep) {
            finish();
            return;
        }
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("step", step.name().toLowerCase(java.util.Locale.US));
        AnalyticsTracker.getInstance().trackEvent("editor_3d_tutorial_next", params);
        showStep(Step.fromIndex(step.index + 1));
    }

    private void finish() {
        // completing stays true across popup.dismiss so the listener does not also run
        // notifyFinished. The flag is read before it is written so that onFinished fires only on
        // the first completion.
        completing = true;
        AnalyticsTracker.getInstance().trackEvent("editor_3d_tutorial_completed", null);
        SharedPreferences preferences = activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean wasFirstCompletion = !preferences.getBoolean("PREF_ONBOARDING_3D_EDITOR", false);
        preferences.edit().putBoolean("PREF_ONBOARDING_3D_EDITOR", true).apply();
        popup.dismiss();
        completing = false;
        // Posting to the decor view runs onFinished after the current click and dismissal have
        // finished. If there is no window, the callback runs inline.
        if (wasFirstCompletion && onFinished != null) {
            View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (root != null) {
                root.post(onFinished);
            } else {
                onFinished.run();
            }
        }
    }

    /**
     * Uses the same storage and callback logic as finish but sends no completion event. It runs
     * when the popup is dismissed while completing is false.
     */
    private void notifyFinished() {
        SharedPreferences preferences = activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        boolean wasFirstCompletion = !preferences.getBoolean("PREF_ONBOARDING_3D_EDITOR", false);
        preferences.edit().putBoolean("PREF_ONBOARDING_3D_EDITOR", true).apply();
        if (wasFirstCompletion && onFinished != null) {
            View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (root != null) {
                root.post(onFinished);
            } else {
                onFinished.run();
            }
        }
    }

    /**
     * Each step maps to its own view from StepViews. The default branch is never reached for the
     * five steps.
     */
    private View getTargetView(Step step) {
        switch (step) {
            case WELCOME:
                return views.welcomeView();
            case ROTATE:
                return views.rotateView();
            case LOCK:
                return views.lockView();
            case SNAP:
                return views.snapView();
            case VIEW_CUBE:
                return views.viewCubeView();
            default:
                return null;
        }
    }

    /**
     * WELCOME falls through to null, so TooltipPopup hides the spotlight for that step.
     */
    private View getHighlightView(Step step) {
        switch (step) {
            case ROTATE:
                return views.rotateView();
            case LOCK:
                return views.lockView();
            case SNAP:
                return views.snapView();
            case VIEW_CUBE:
                return views.viewCubeView();
            default:
                return null;
        }
    }

    /**
     * Returns pixel insets in the order left, top, right, bottom. TooltipPopup adds them to the
     * left and top edges and subtracts them from the right and bottom, so negative values enlarge
     * the hole. ROTATE's -7 dp on each side makes it 14 dp wider and taller. VIEW_CUBE and WELCOME
     * get null, so the hole matches the view exactly.
     */
    private static int[] getHighlightMargins(Step step) {
        int margin = BitmapUtils.dpToPx(1);
        switch (step) {
            case ROTATE:
                return new int[]{margin * -7, margin * -7, margin * -7, margin * -7};
            case LOCK:
                return new int[]{margin * -3, margin * -8, margin * -3, margin * -8};
            case SNAP:
                return new int[]{margin * -10, margin * -8, margin * -10, margin * -8};
            default:
                return null;
        }
    }

    /**
     * The value is in dp. TooltipPopup truncates it to an int and converts it to pixels. WELCOME
     * gets 0, but it has no spotlight view anyway.
     */
    private static float getHighlightRadius(Step step) {
        switch (step) {
            case ROTATE:
                return 24f;
            case LOCK:
            case SNAP:
            case VIEW_CUBE:
                return 20f;
            default:
                return 0f;
        }
    }

    /**
     * VIEW_CUBE shares the default branch, so any unexpected value falls back to the last step's
     * text. The body and image lookups follow the same pattern.
     */
    private static int getTitleRes(Step step) {
        switch (step) {
            case WELCOME:
                return R.string.tutorial_welcome_title_a1;
            case ROTATE:
                return R.string.tutorial_rotate_title_a1;
            case LOCK:
                return R.string.tutorial_lock_title_a1;
            case SNAP:
                return R.string.tutorial_snap_title_a1;
            case VIEW_CUBE:
            default:
                return R.string.tutorial_view_cube_title_a1;
        }
    }

    private static int getBodyRes(Step step) {
        switch (step) {
            case WELCOME:
                return R.string.tutorial_welcome_body_a1;
            case ROTATE:
                return R.string.tutorial_rotate_body_a1;
            case LOCK:
                return R.string.tutorial_lock_body_a1;
            case SNAP:
                return R.string.tutorial_snap_body_a1;
            case VIEW_CUBE:
            default:
                return R.string.tutorial_view_cube_body_a1;
        }
    }

    /**
     * Heights are in dp. SNAP and VIEW_CUBE both reach the default value of 168.
     */
    private static int getImageHeight(Step step) {
        switch (step) {
            case WELCOME:
                return 242;
            case ROTATE:
                return 196;
            case LOCK:
                return 192;
            default:
                return 168;
        }
    }

    private static int getImageRes(Step step) {
        switch (step) {
            case WELCOME:
                return R.drawable.tutorial_hero_3d_a1;
            case ROTATE:
                return R.drawable.tutorial_rotate_3d_a1;
            case LOCK:
                return R.drawable.tutorial_lock_3d_a1;
            case SNAP:
                return R.drawable.tutorial_snap_3d_a1;
            case VIEW_CUBE:
            default:
                return R.drawable.tutorial_view_cube_3d_a1;
        }
    }

    private void scheduleAnalytics(Step step, View popup) {
        popup.post(() -> trackShown(popup, step));
    }

    /**
     * Skips the event if the card is no longer current or the popup has closed. The screen size is
     * the content view's measured pixels divided by density, for example 1080 px at density 2.75
     * gives 393 dp. Before layout, the size falls back to the configuration values.
     */
    private void trackShown(View popup, Step step) {
        if (currentView != popup || !this.popup.isShowing()) {
            return;
        }
        View contentRoot = activity.findViewById(android.R.id.content);
        float density = activity.getResources().getDisplayMetrics().density;
        int widthDp = contentRoot != null && contentRoot.getWidth() > 0
                ? Math.round(contentRoot.getWidth() / density)
                : activity.getResources().getConfiguration().screenWidthDp;
        int heightDp = contentRoot != null && contentRoot.getHeight() > 0
                ? Math.round(contentRoot.getHeight() / density)
                : activity.getResources().getConfiguration().screenHeightDp;
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("step", step.name().toLowerCase(java.util.Locale.US));
        params.put("width_dp", String.valueOf(widthDp));
        params.put("height_dp", String.valueOf(heightDp));
        params.put("font_scale", String.valueOf(activity.getResources().getConfiguration().fontScale));
        AnalyticsTracker.getInstance().trackEvent("editor_3d_tutorial_shown", params);
    }

    /**
     * Static so callers can check the flag without an instance. finish, notifyFinished and
     * resetOnboarding all use the same file and key.
     */
    static boolean hasSeenOnboarding(Context context) {
        return context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                .getBoolean("PREF_ONBOARDING_3D_EDITOR", false);
    }

    /**
     * apply writes to disk in the background, but the in-memory value changes immediately, so a
     * following hasSeenOnboarding already returns false.
     */
    static void resetOnboarding(Context context) {
        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_ONBOARDING_3D_EDITOR", false)
                .apply();
    }
}
