/*
 * Counts editor exits in shared preferences and, once a remote-configured threshold is reached,
 * asks on the current Activity whether the user enjoys the editor. A yes permanently turns the
 * prompt off and asks for a rating. That means the Amazon store page when the package name
 * contains "amazon", and otherwise the Play in-app review reached through reflection, with the
 * Play store page as fallback. A no opens a feedback text dialog: a successful send turns the
 * prompt off, while skipping or cancelling counts as a skip, and the second skip turns it off too.
 * The exit count is reset each time the prompt is actually shown, so each showing needs another
 * full run of exits.
 */
package app.editor;

import app.util.InstanceHolder;
import app.util.RemoteConfigSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.StringResources;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * エディタ終了回数に基づいて満足度確認ダイアログを表示する.
 *
 * <p>満足している場合のみアプリ評価へ進む。Amazon ビルドでは Amazon ストアページを開き、それ以外では
 * Play の In-App Review を呼び出す。Play Review ライブラリが無い場合や失敗した場合は Play ストアページへ
 * フォールバックする。満足していない場合はフィードバック入力ダイアログを表示する。</p>
 *
 * <p>カウントは SharedPreferences に保存する:</p>
 * <ul>
 *   <li>{@code PREF_EDITOR_3D_SATISFACTION_EXIT_COUNT}: エディタ終了回数</li>
 *   <li>{@code PREF_EDITOR_3D_FEEDBACK_SKIP_COUNT}: フィードバックスキップ回数</li>
 *   <li>{@code PREF_EDITOR_3D_SATISFACTION_DISABLED}: 以後のダイアログ表示を抑制</li>
 * </ul>
 *
 * <p>しきい値はRemote Configの {@code editor_3d_satisfaction_exit_threshold} で上書き可能
 * （既定 {@value #DEFAULT_EXIT_THRESHOLD}）。{@code 0} 以下でフロー無効。</p>
 */
public abstract class EditorSatisfactionFlow {

    /**
     * Log tag for every message in this class.
     */
    private static final String TAG = "3DSatisfactionFlow";

    /** Remote Configの値が無いか不正な場合のフォールバック. */
    private static final int DEFAULT_EXIT_THRESHOLD = 3;

    /**
     * EditorLauncher uses the same file name, so the editor mode and these counters live in one
     * preferences file.
     */
    private static final String PREF_FILENAME = "PREF_PELNEDEX";
    /**
     * Exits since the prompt was last shown or reset; it keeps growing past the threshold while no
     * host Activity can be found.
     */
    private static final String PREF_EXIT_COUNT = "PREF_EDITOR_3D_SATISFACTION_EXIT_COUNT";
    /**
     * Once true, recordEditorExit returns before counting. It is set by a yes answer, by a
     * successful send or by reaching the skip limit, and nothing in this class sets it back to
     * false.
     */
    private static final String PREF_DISABLED = "PREF_EDITOR_3D_SATISFACTION_DISABLED";
    /**
     * Cumulative skips across showings, cleared only by a successful send.
     */
    private static final String PREF_FEEDBACK_SKIP_COUNT = "PREF_EDITOR_3D_FEEDBACK_SKIP_COUNT";
    /**
     * With 2, the first skip only restarts the exit count and the second turns the prompt off.
     */
    private static final int MAX_FEEDBACK_SKIPS_BEFORE_DISABLE = 2;

    /**
     * エディタ終了回数を記録し、しきい値に達したら現在のホストActivityへのプロンプト表示を予約する。
     *
     * <p>{@code context} が null の場合は {@link Application#getCurrentActivity()} を使う。</p>
     */
    public static void recordEditorExit(Context context) {
        if (context == null) {
            // Falls back to the foreground Activity tracked by Application; if there is none, the
            // exit is not counted.
            context = Application.getCurrentActivity();
        }
        if (context == null) {
            Log.d(TAG, "recordEditorExit skipped: context=null");
            return;
        }
        // Read on every exit, so a remote change applies from the next exit on. Zero or a negative
        // value stops counting and leaves the stored counts untouched.
        int threshold = getExitThreshold(context);
        if (threshold <= 0) {
            Log.d(TAG, "recordEditorExit disabled by threshold=" + threshold);
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_DISABLED, false)) {
            Log.d(TAG, "recordEditorExit skipped: permanently disabled");
            return;
        }

        // Read, increment, write back. With threshold 3, stored 0 becomes 1 and 1 becomes 2, which
        // both wait; stored 2 becomes 3 and schedules the prompt.
        int count = prefs.getInt(PREF_EXIT_COUNT, 0) + 1;
        prefs.edit().putInt(PREF_EXIT_COUNT, count).apply();
        Log.d(TAG, "recordEditorExit count=" + count
                + " threshold=" + threshold
                + " currentActivity=" + Application.getCurrentActivity()
                + " context=" + context.getClass().getSimpleName());

        // The count is reset only when the prompt is presented. If scheduling gives up, the next
        // exit arrives with a count at or above the threshold and schedules again.
        if (count < threshold) {
            Log.d(TAG, "recordEditorExit waiting for threshold");
            return;
        }
        Log.d(TAG, "recordEditorExit threshold reached; scheduling prompt");
        // Eight tries 250 ms apart give the next host Activity about two seconds to reach the
        // foreground after the editor closes.
        schedulePromptPresentation(8);
    }

    /**
     * {@code attemptsRemaining} 回まで250msおきに有効なActivityを探し、見つけたら満足度ダイアログを表示する。
     * Activityがずっと検出できない場合はカウントだけを残し、次回以降に再試行する。
     */
    private static void schedulePromptPresentation(final int attemptsRemaining) {
        // Posting to the main looper runs the dialog code on the main thread, whatever thread
        // recordEditorExit was called from.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity host = Application.getCurrentActivity();
                // Subtracting from 9 numbers the tries 1 to 8 when started with 8.
                Log.d(TAG, "schedulePromptPresentation attempt=" + (9 - attemptsRemaining)
                        + " host=" + host
                        + " finishing=" + (host != null && host.isFinishing()));
                if (host != null && !host.isFinishing()) {
                    // Reset before showing, so an exit while the dialog is up starts a new count
                    // instead of scheduling a second prompt.
                    resetExitCount(host);
                    presentEnjoyingDialog(host);
                } else if (attemptsRemaining > 1) {
                    schedulePromptPresentation(attemptsRemaining - 1);
                } else {
                    Log.w(TAG, "schedulePromptPresentation gave up waiting for a valid host");
                }
            }
        }, 250L);
    }

    /** 満足度確認ダイアログ。行き先は結果に応じて評価またはフィードバックになる. */
    private static void presentEnjoyingDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "presentEnjoyingDialog skipped: invalid host=" + activity);
            return;
        }
        Log.d(TAG, "presentEnjoyingDialog showing on " + activity.getClass().getSimpleName());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringResources.enjoyingTitle);
        // The prompt is turned off before the rating is requested, so it stays off whether or not
        // the rating flow succeeds.
        builder.setPositiveButton(StringResources.enjoyingPositive,
                (dialog, which) -> {
                    Log.d(TAG, "presentEnjoyingDialog positive clicked");
                    dialog.dismiss();
                    disableSatisfactionPrompt(activity);
                    rateApp(activity);
                });
        // A no changes no counters by itself; the feedback dialog's outcome decides them.
        builder.setNegativeButton(StringResources.enjoyingNegative,
                (dialog, which) -> {
                    Log.d(TAG, "presentEnjoyingDialog negative clicked");
                    dialog.dismiss();
                    presentFeedbackDialog(activity);
                });
        builder.setCancelable(true);
        // A back press or outside tap counts as a skip. A button's dismiss() does not trigger this
        // listener, so a button choice is never counted twice.
        builder.setOnCancelListener(dialog -> {
            Log.d(TAG, "presentEnjoyingDialog canceled");
            handleFeedbackSkip(activity);
        });
        builder.show();
    }

    /** 絵文字選択なしのテキスト送信ダイアログ. */
    private static void presentFeedbackDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "presentFeedbackDialog skipped: invalid host=" + activity);
            return;
        }
        Log.d(TAG, "presentFeedbackDialog showing on " + activity.getClass().getSimpleName());

        // The input is built in code and wrapped in a FrameLayout so margins can inset it from the
        // dialog edges.
        final EditText input = new EditText(activity);
        input.setHint(StringResources.feedbackHint);
        input.setMinLines(4);
        input.setGravity(Gravity.TOP);
        input.setBackgroundResource(DrawableResources.feedbackInputBackground);
        // Padding and margins are in dp and converted by dpToPx for the screen density.
        input.setPadding(dpToPx(activity, 12), dpToPx(activity, 10), dpToPx(activity, 12), dpToPx(activity, 10));
        input.setTextColor(ContextCompat.getColor(activity, ColorResources.feedbackInputText));
        input.setHintTextColor(ContextCompat.getColor(activity, ColorResources.feedbackInputHint));

        int hInset = dpToPx(activity, 16);
        FrameLayout container = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(hInset, dpToPx(activity, 8), hInset, 0);
        container.addView(input, lp);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringResources.feedbackTitle);
        builder.setMessage(StringResources.feedbackMessage);
        builder.setView(container);
        // setPositiveButtonのデフォルトhandlerは即座に閉じるため, AlertDialogの表示後に差し替えて
        // バリデーションNG時にダイアログを維持する.
        builder.setPositiveButton(StringResources.feedbackSend, null);
        // Skip and cancel both hide the keyboard and go through handleFeedbackSkip, so they count
        // the same.
        builder.setNegativeButton(StringResources.feedbackSkip, (dialog, which) -> {
            Log.d(TAG, "presentFeedbackDialog skip clicked");
            dialog.dismiss();
            hideKeyboard(input);
            handleFeedbackSkip(activity);
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> {
            Log.d(TAG, "presentFeedbackDialog canceled");
            hideKeyboard(input);
            handleFeedbackSkip(activity);
        });

        final AlertDialog dialog = builder.create();
        // Focus and keyboard are requested only once the dialog window is showing, since the input
        // has no window before that.
        dialog.setOnShowListener(d -> {
            input.requestFocus();
            showKeyboard(input);
        });
        dialog.show();
        // The button exists only after show(). This listener closes the dialog itself, and only
        // for non-empty text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The text is trimmed, so input of only spaces counts as empty and opens a notice
            // while the feedback dialog stays open.
            String content = input.getText() != null ? input.getText().toString().trim() : "";
            if (content.length() == 0) {
                Log.d(TAG, "presentFeedbackDialog blocked empty feedback");
                new AlertDialog.Builder(activity)
                        .setTitle(StringResources.emptyFeedbackTitle)
                        .setMessage(StringResources.emptyFeedbackMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            Log.d(TAG, "presentFeedbackDialog sending feedback length=" + content.length());
            hideKeyboard(input);
            // The dialog closes before the request completes; success or failure is handled later
            // in sendFeedback's callback.
            dialog.dismiss();
            sendFeedback(activity, content);
        });
    }

    /**
     * SHOW_IMPLICIT requests the soft keyboard without forcing it; a missing input service is
     * skipped.
     */
    private static void showKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager) input.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides by the input's window token; flag 0 adds no extra conditions.
     */
    private static void hideKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager) input.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private static void sendFeedback(final Activity activity, String content) {
        // The text is sent with the source tag "3d_editor", and the callback decides what is
        // stored.
        UserSession.getInstance().sendFeedback(content, "3d_editor", new UserSession.ApiCallback() {
            @Override
            public void onResult(boolean success, JSONObject data) {
                if (!success) {
                    // The response's "message" field is preferred; a missing response or field
                    // uses the fallback string. A failure leaves every counter as it is, so the
                    // prompt can return after another full run of exits.
                    String msg = data != null ? data.optString("message", null) : null;
                    if (msg == null) {
                        msg = activity.getString(StringResources.sendFailedFallback);
                    }
                    Log.w(TAG, "sendFeedback failed message=" + msg + " response=" + data);
                    new AlertDialog.Builder(activity)
                            .setTitle(StringResources.sendFailedTitle)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                SharedPreferences mainPrefs = activity
                        .getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
                Log.d(TAG, "sendFeedback success");
                // Success turns the prompt off and clears both counters; the disabled flag is
                // written in its own edit before this one.
                disableSatisfactionPrompt(activity);
                mainPrefs.edit()
                        .putInt(PREF_FEEDBACK_SKIP_COUNT, 0)
                        .putInt(PREF_EXIT_COUNT, 0)
                        .apply();
            }
        });
    }

    /**
     * Only the exit count is cleared; the skip count and the disabled flag are kept.
     */
    private static void resetExitCount(Context context) {
        context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_EXIT_COUNT, 0)
                .apply();
        Log.d(TAG, "resetExitCount applied");
    }

    /**
     * Sets the flag that recordEditorExit checks first.
     */
    private static void disableSatisfactionPrompt(Context context) {
        context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_DISABLED, true)
                .apply();
        Log.d(TAG, "setDisabled applied");
    }

    private static void handleFeedbackSkip(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        // Stored 0 becomes 1, below the limit, so the exit count is reset and the prompt can
        // return after another threshold of exits. Stored 1 becomes 2, reaching the limit, and the
        // prompt is turned off.
        int skipCount = prefs.getInt(PREF_FEEDBACK_SKIP_COUNT, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit()
                .putInt(PREF_FEEDBACK_SKIP_COUNT, skipCount);
        if (skipCount >= MAX_FEEDBACK_SKIPS_BEFORE_DISABLE) {
            editor.putBoolean(PREF_DISABLED, true);
        } else {
            editor.putInt(PREF_EXIT_COUNT, 0);
        }
        editor.apply();
        Log.d(TAG, "handleFeedbackSkip skip=" + skipCount
                + " disabled=" + (skipCount >= MAX_FEEDBACK_SKIPS_BEFORE_DISABLE));
    }

    /**
     * The value is read as a string and parsed as a decimal int. A null config, an empty value or
     * text such as "3.5" all give the default 3, while "0" or "-1" parse and turn the flow off in
     * recordEditorExit.
     */
    private static int getExitThreshold(Context context) {
        RemoteConfigSource config = InstanceHolder.getInstance();
        if (config == null) {
            return DEFAULT_EXIT_THRESHOLD;
        }
        String raw = config.getString("editor_3d_satisfaction_exit_threshold", null);
        if (TextUtils.isEmpty(raw)) {
            return DEFAULT_EXIT_THRESHOLD;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignore) {
            return DEFAULT_EXIT_THRESHOLD;
        }
    }

    private static void rateApp(Activity activity) {
        // Checked again because rateApp runs from a dialog click, when the Activity may be
        // finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isAmazonBuild(activity)) {
            openAmazonStorePage(activity);
            return;
        }
        requestPlayReview(activity);
    }

    private static boolean isAmazonBuild(Context context) {
        // The build is judged only by the package name containing the lower-case text "amazon".
        return context != null && context.getPackageName().contains("amazon");
    }

    /**
     * Every Play Review and Tasks type is looked up by name, so this code runs even when that
     * library is absent; a missing class leads to the store page instead.
     */
    private static void requestPlayReview(Activity activity) {
        try {
            Class<?> factoryClass = Class.forName("com.google.android.play.core.review.ReviewManagerFactory");
            Object reviewManager = factoryClass
                    .getMethod("create", Context.class)
                    .invoke(null, activity);
            Log.d(TAG, "requestPlayReview manager created");

            Class<?> managerClass = Class.forName("com.google.android.play.core.review.ReviewManager");
            Object task = managerClass
                    .getMethod("requestReviewFlow")
                    .invoke(reviewManager);
            Log.d(TAG, "requestPlayReview requestReviewFlow invoked");

            Class<?> listenerClass = Class.forName("com.google.android.gms.tasks.OnCompleteListener");
            // A dynamic proxy stands in for the Tasks OnCompleteListener and forwards its calls to
            // ReviewCompleteHandler, which holds the task and manager needed to continue.
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[] { listenerClass },
                    new ReviewCompleteHandler(task, reviewManager, activity));
            Class<?> taskClass = Class.forName("com.google.android.gms.tasks.Task");
            taskClass.getMethod("addOnCompleteListener", listenerClass)
                    .invoke(task, listener);
        } catch (ClassNotFoundException ignored) {
            Log.d(TAG, "requestPlayReview skipped: Play Review library not available");
            openPlayStorePage(activity);
        } catch (Exception e) {
            // Any other reflective failure, such as a missing method or an exception thrown inside
            // an invoked call, also falls back to the store page.
            Log.w(TAG, "requestPlayReview failed", e);
            openPlayStorePage(activity);
        }
    }

    /**
     * Second half of the review flow: when the requestReviewFlow task completes, it reads the
     * ReviewInfo result and passes it to launchReviewFlow with the host Activity.
     */
    private static final class ReviewCompleteHandler implements InvocationHandler {

        private final Object task;
        private final Object reviewManager;
        private final Activity activity;

        ReviewCompleteHandler(Object task, Object reviewManager, Activity activity) {
            this.task = task;
            this.reviewManager = reviewManager;
            this.activity = activity;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Every method called on the proxy reaches this handler; all but onComplete return
            // null without acting.
            if (!"onComplete".equals(method.getName())) {
                return null;
            }
            try {
                Boolean successful = (Boolean) task.getClass()
                        .getMethod("isSuccessful")
                        .invoke(task);
                Log.d(TAG, "requestPlayReview onComplete successful=" + successful);
                // An unsuccessful task or a null flag ends the flow here; nothing falls back to
                // the store page at this stage.
                if (successful != null && successful) {
                    Object reviewInfo = task.getClass()
                            .getMethod("getResult")
                            .invoke(task);
                    Class<?> reviewInfoClass = Class.forName("com.google.android.play.core.review.ReviewInfo");
                    Class.forName("com.google.android.play.core.review.ReviewManager")
                            .getMethod("launchReviewFlow", Activity.class, reviewInfoClass)
                            .invoke(reviewManager, activity, reviewInfo);
                    Log.d(TAG, "requestPlayReview launchReviewFlow invoked");
                }
            } catch (Exception e) {
                // Exceptions are only logged, since this runs in a callback with no caller to
                // report to.
                Log.w(TAG, "launchReviewFlow failed", e);
            }
            return null;
        }
    }

    /**
     * Tries the appstore deep link first. Only an ActivityNotFoundException, meaning no app
     * handles that link, leads to the web page; any other exception is logged and no fallback is
     * tried.
     */
    private static void openAmazonStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("amzn://apps/android?p=" + packageName)));
            Log.d(TAG, "openAmazonStorePage opened appstore deeplink");
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + packageName)));
                Log.d(TAG, "openAmazonStorePage opened web fallback");
            } catch (Exception webError) {
                Log.w(TAG, "openAmazonStorePage failed", webError);
            }
        } catch (Exception e) {
            Log.w(TAG, "openAmazonStorePage failed", e);
        }
    }

    /**
     * Follows the same two-step pattern as openAmazonStorePage, with the market link first and the
     * Play web page second.
     */
    private static void openPlayStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
            Log.d(TAG, "openPlayStorePage opened market deeplink");
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                Log.d(TAG, "openPlayStorePage opened web fallback");
            } catch (Exception webError) {
                Log.w(TAG, "openPlayStorePage failed", webError);
            }
        } catch (Exception e) {
            Log.w(TAG, "openPlayStorePage failed", e);
        }
    }

    private static int dpToPx(Context context, int dp) {
        // Multiplies dp by screen density and rounds to the nearest pixel; 12 dp at density 2.625
        // is 31.5, which rounds to 32.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
