package app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.settings.FrameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import skin.wardrobe.WardrobeDatabase;

/** The real wardrobe database for one test, a skin entry to store in it, and the screens' waits. */
public final class WardrobeFixture {

    private WardrobeFixture() {
    }

    public static WardrobeDatabase openDatabase() {
        try {
            // A test class that left the singleton open would hand its rows to this one.
            Field field = WardrobeDatabase.class.getDeclaredField("database");
            field.setAccessible(true);
            if (field.get(null) != null) {
                closeDatabase();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        WardrobeDatabase.init(RuntimeEnvironment.getApplication());
        return WardrobeDatabase.getInstance();
    }

    /** Each test has its own application and data folder, so the singleton starts over. */
    public static void closeDatabase() throws Exception {
        Field field = WardrobeDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        // A test class run alone finds no database open yet.
        if (field.get(null) != null) WardrobeDatabase.getInstance().close();
        field.set(null, null);
    }

    /** Another test may have left the other version's database open on its own data folder. */
    public static void closeDatabaseManager() throws Exception {
        Field field = DatabaseManager.class.getDeclaredField("fSingleton");
        field.setAccessible(true);
        if (field.get(null) != null) {
            DatabaseManager.instance().Close();
            field.set(null, null);
        }
    }

    public static HashMap skin(String title, int seq, int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        HashMap map = new HashMap();
        map.put("TITLE", title);
        map.put("SKIN", bitmap);
        map.put("TYPE", "STEVE");
        map.put("SEQ", seq);
        return map;
    }

    public static FrameActivity openFrame(String fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameActivity.class)
                .putExtra("FRAGMENT", fragment).putExtra("TITLE", fragment);
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The view in the activity's window that shows that text, as text or as its description. */
    public static View shown(android.app.Activity activity, CharSequence text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) throw new AssertionError("nothing shows " + text);
        return found.get(0);
    }

    /** Fails unless the view is shown and has a size, as one a user sees and taps; returns it. */
    public static <T extends View> T assertShown(T view) {
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) throw new AssertionError(view + " not shown with a size");
        return view;
    }

    /** From the launcher, a tap on the wardrobe tab's bar item of that title opens its screen. */
    public static FrameActivity openFromWardrobeMenu(int title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shown(main, main.getString(title)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** On the wardrobe tab, a tap on the create tile and then on the choice of that label. */
    public static void create(MainActivity activity, int choice) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        GridView grid = fragment(activity, app.feed.SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        // The wardrobe's skins load on a worker thread; the tile comes first.
        await(() -> ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount() > 0);
        ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getView(0, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wardrobe load that ends after the tap can still show its create-new tooltip over the choices.
        AlertDialog menu = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) if (shown instanceof AlertDialog) menu = (AlertDialog) shown;
        ListView choices = menu.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (activity.getString(choice).equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no choice " + activity.getString(choice));
    }

    /** The first fragment of the type that the activity hosts, at any depth. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T found = find(activity.getSupportFragmentManager(), type);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Runs the main looper until a worker thread's result shows, for at most five seconds. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
