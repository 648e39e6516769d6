/*
 * Chooses between the 2D and 3D editor from a mode string kept in a private SharedPreferences
 * file, and starts the chosen editor for a result from either an Activity or a Fragment. Both
 * launch methods first build a deferred launch task, then take one of three paths. If the choice
 * is still open and remote config puts 3D first on a first install, they save "3d" and launch at
 * once. If a prompt is due, EditorPopup shows it and the picked mode is saved before launching.
 * Otherwise they launch with the saved mode, or the 2D editor when none is saved, and once any
 * mode is saved neither the forced path nor the prompt runs again.
 */
package app.editor;

import app.util.DebugLog;
import app.util.InstanceHolder;
import app.util.RemoteConfigSource;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.dalsabex.pelnedex.editor3d.Editor3DActivity;

/**
 * エディタ起動のゲートウェイ.
 * SharedPreferencesに保存された設定に基づいて2D/3Dエディタを自動起動する.
 * 選択未済（PREF_EDITOR_MODEが未設定）の場合のみ2選択ポップアップを表示する.
 */
public abstract class EditorLauncher {
    /**
     * EditorSatisfactionFlow opens a file of the same name, so both classes share one preferences
     * store.
     */
    private static final String PREF_FILENAME = "PREF_PELNEDEX";
    private static final String PREF_EDITOR_MODE = "PREF_EDITOR_MODE";
    private static final String PREF_EDITOR_MODE_3D_UNSTABLE_SHOWN = "PREF_EDITOR_MODE_3D_UNSTABLE_SHOWN";
    /**
     * These two values are the only modes accepted as saved; comparisons are case-sensitive, so a
     * stored "3D" counts as unset.
     */
    private static final String EDITOR_MODE_2D = "2d";
    private static final String EDITOR_MODE_3D = "3d";

    /**
     * True only with a non-null context, the editorChoiceEnabled switch on and no valid saved
     * mode. It gates both the forced-3D path and the prompt, which is what makes each of them
     * one-shot.
     */
    private static boolean shouldShowEditorChoice(Context context) {
        return context != null
                && AppConfig.editorChoiceEnabled
                && getSavedEditorMode(context) == null;
    }

    /**
     * 指定Contextから保存済みモードに応じたエディタIntentを作成する.
     */
    public static Intent createEditorIntent(Context context) {
        // The target class is read from preferences at call time, so a mode saved just before this
        // call decides which editor opens.
        return new Intent(context, getEditorClass(context));
    }

    /**
     * 保存済みモードに応じたエディタのActivityクラスを返す.
     */
    public static Class getEditorClass(Context context) {
        // A null context, or a missing or unknown saved value, never equals "3d", so the 2D
        // EditorActivity is the default.
        if (isUsing3DEditor(context)) {
            return Editor3DActivity.class;
        }
        return EditorActivity.class;
    }

    /**
     * 保存済みのエディタモード（"2d"/"3d"）を返す.
     * 未保存または不正な値の場合はnullを返す.
     */
    public static String getSavedEditorMode(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        // Any stored string other than the two constants is reported as null, which lets the
        // choice be offered again.
        String mode = pref.getString(PREF_EDITOR_MODE, null);
        if (EDITOR_MODE_2D.equals(mode) || EDITOR_MODE_3D.equals(mode)) {
            return mode;
        }
        return null;
    }

    /**
     * 3D不安定警告を表示済みかを返す.
     */
    public static boolean hasShownUnstableWarning(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_EDITOR_MODE_3D_UNSTABLE_SHOWN, false);
    }

    /**
     * 保存済みモードが"3d"かどうかを返す.
     */
    public static boolean isUsing3DEditor(Context context) {
        String mode = getSavedEditorMode(context);
        return EDITOR_MODE_3D.equals(mode);
    }

    /**
     * 3Dを既定エディタとして優先するかを返す.
     *
     * <p>RC の {@code enable_3d_first} が true の場合に true を返す。</p>
     */
    private static boolean isEnable3dFirst(RemoteConfigSource config) {
        return config != null && config.getBoolean("enable_3d_first", false);
    }

    /**
     * 選択ダイアログを有効にしてエディタを起動する.
     *
     * @param activity    起動元Activity
     * @param requestCode startActivityForResultに渡すリクエストコード
     */
    public static void launchEditor(Activity activity, int requestCode, IntentListener listener) {
        // askOption is true and no cancel callback is given, so dismissing the popup does nothing
        // further.
        launchEditorForResult(activity, requestCode, listener, true, null);
    }

    /**
     * エディタを起動する.
     *
     * @param activity    起動元Activity
     * @param requestCode startActivityForResultに渡すリクエストコード
     * @param askOption   2D/3D未選択時に選択ダイアログを表示する場合はtrue
     * @param cancelled   ダイアログ選択なしでキャンセルされた場合に実行するRunnable
     */
    public static void launchEditorForResult(Activity activity,
                                             int requestCode,
                                             IntentListener listener,
                                             boolean askOption,
                                             Runnable cancelled) {
        // For a missing or finishing Activity nothing is started and the cancel callback is not
        // run either.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Activity targetActivity = activity;
        final Runnable launchRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because it may run later, after the popup is
                // answered, when the Activity may already be finishing.
                if (targetActivity.isFinishing()) {
                    return;
                }
                Intent intent = createEditorIntent(targetActivity);
                if (null != listener) {
                    listener.onIntentReady(intent);
                }
                targetActivity.startActivityForResult(intent, requestCode);
            }
        };
        // Only callers that allow asking can be forced into 3D; with askOption false the saved
        // mode, or the 2D default, is used unchanged.
        boolean shouldForce3dFirst = askOption && shouldForce3dFirst(targetActivity);
        if (0 != (shouldForce3dFirst ? 1 : 0)) {
            // The save must come before the run, because the task reads the preference when it
            // builds the Intent; this launch opens Editor3DActivity and later launches skip the
            // choice.
            saveEditorMode(targetActivity, EDITOR_MODE_3D);
            launchRunnable.run();
            return;
        }

        // Reached only when the forced path did not apply. With enable_3d_first on and not a first
        // install this returns true, so returning users are asked rather than switched.
        if (askOption && shouldAskEditorOption(targetActivity)) {
            askEditorOption(targetActivity, launchRunnable, cancelled);
            return;
        }

        launchRunnable.run();
    }

    /**
     * エディタを開始して{@code onActivityResult}を受け取る.
     */
    public static void launchEditorFromFragment(Fragment fragment,
                                                int requestCode,
                                                IntentListener listener,
                                                boolean askOption,
                                                Runnable cancelled) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        // The host Activity serves only preferences and the popup; the result goes to the Fragment
        // through its own startActivityForResult.
        Activity hostActivity = fragment.getActivity();
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }
        final Activity targetActivity = hostActivity;
        final Fragment targetFragment = fragment;
        final Runnable launchRunnable = new Runnable() {
            @Override
            public void run() {
                // The Fragment may be detached while the popup is open, in which case the launch
                // is dropped.
                if (!targetFragment.isAdded()) {
                    return;
                }
                Context context = targetFragment.getContext();
                if (context == null) {
                    return;
                }
                Intent intent = createEditorIntent(context);
                if (null != listener) {
                    listener.onIntentReady(intent);
                }
                targetFragment.startActivityForResult(intent, requestCode);
            }
        };
        boolean shouldForce3dFirst = askOption && shouldForce3dFirst(targetActivity);
        if (0 != (shouldForce3dFirst ? 1 : 0)) {
            saveEditorMode(targetActivity, EDITOR_MODE_3D);
            launchRunnable.run();
            return;
        }

        if (askOption && shouldAskEditorOption(targetActivity)) {
            askEditorOption(targetActivity, launchRunnable, cancelled);
            return;
        }

        launchRunnable.run();
    }

    /**
     * エディタモードを保存する.
     */
    public static void saveEditorMode(Context context, String mode) {
        if (context == null) {
            return;
        }
        // Unknown modes are ignored rather than stored, so the preference holds only "2d", "3d" or
        // nothing.
        if (!EDITOR_MODE_2D.equals(mode) && !EDITOR_MODE_3D.equals(mode)) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        // apply() writes to disk later, but the in-memory value is visible to getSavedEditorMode
        // at once, which the launch task that follows relies on.
        pref.edit().putString(PREF_EDITOR_MODE, mode).apply();
    }

    /**
     * 3D不安定警告の表示記録を更新する.
     */
    public static void setUnstableWarningShown(Context context, boolean shown) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        pref.edit().putBoolean(PREF_EDITOR_MODE_3D_UNSTABLE_SHOWN, shown).apply();
    }

    /**
     * 2D/3D選択ダイアログを表示するかを返す.
     *
     * <p>保存済み選択があれば表示しない。</p>
     */
    public static boolean shouldAskEditorOption(Context context) {
        if (!shouldShowEditorChoice(context)) {
            return false;
        }
        // A null config makes both remote flags read false.
        RemoteConfigSource config = InstanceHolder.getInstance();
        boolean ask = config != null && config.getBoolean("enable_ask_editor_option", false);
        boolean isFirstInstall = Application.isFirstInstall(context);
        boolean isEnable3dFirst = isEnable3dFirst(config);
        DebugLog.logWarning(DebugLog.callerTag(), "RC ask=" + ask + " enable_3d_first=" + isEnable3dFirst
                + " firstInstall=" + isFirstInstall);
        // With enable_3d_first on, this result is the complement of shouldForce3dFirst: a first
        // install gives false here and true there, a returning install gives the reverse. With it
        // off, enable_ask_editor_option alone decides; for example ask=true with no saved mode
        // shows the prompt.
        if (isEnable3dFirst) {
            return !isFirstInstall;
        }
        return ask;
    }

    /**
     * 初回起動時だけ保存済みエディタモードを3Dに固定するかを返す.
     */
    public static boolean shouldForce3dFirst(Context context) {
        if (!shouldShowEditorChoice(context)) {
            return false;
        }
        RemoteConfigSource config = InstanceHolder.getInstance();
        boolean isEnable3dFirst = isEnable3dFirst(config);
        boolean isFirstInstall = Application.isFirstInstall(context);
        DebugLog.logWarning(DebugLog.callerTag(), "RC enable_3d_first=" + isEnable3dFirst
                + " firstInstall=" + isFirstInstall);
        // True only while the choice is open, enable_3d_first is set and the application reports a
        // first install.
        return isEnable3dFirst && isFirstInstall;
    }

    /**
     * 2D/3D選択ポップアップを表示し、選択されたらonLaunchを実行する.
     */
    private static void askEditorOption(Activity activity,
                                        final Runnable onLaunch,
                                        final Runnable onDismissed) {
        // Each selection saves its mode before running onLaunch, so the task picks the matching
        // editor. Dismissal saves nothing, so the prompt can appear again on the next launch.
        EditorPopup.show(activity, new EditorPopup.Listener() {
            @Override
            public void onSelect3d() {
                saveEditorMode(activity, EDITOR_MODE_3D);
                if (null != onLaunch) {
                    onLaunch.run();
                }
            }

            @Override
            public void onSelect2d() {
                saveEditorMode(activity, EDITOR_MODE_2D);
                if (null != onLaunch) {
                    onLaunch.run();
                }
            }

            @Override
            public void onDismissed() {
                if (null != onDismissed) {
                    onDismissed.run();
                }
            }
        });
    }

    /**
     * Receives the editor Intent just before it is started, so extras added here reach the editor.
     */
    public interface IntentListener {
        void onIntentReady(Intent intent);
    }
}
