/*
 * Inflates and looks up the app's packaged resources under Robolectric to check that they match
 * what the app's code expects of them: layouts, view types, menus, format strings, drawables,
 * integers and palette assets. Several checks go through the app's id-holder classes such as
 * ResourceIds, ColorResources and StringResources, proving that the numbers those classes hold
 * name the right resources. setUp wraps the application in AppTheme before each test. inflate
 * parents each layout to a throwaway FrameLayout without attaching it.
 */
package com.dalsabex.pelnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.util.ColorPalette;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain platform Application is used, so the app's own Application class is not started for
 * these checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    private Context context;

    @Before
    public void setUp() {
        // Wraps the application in AppTheme so that theme attributes used by the layouts resolve.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    private View inflate(int layout) {
        // Giving a parent with attachToRoot false lets the root's layout attributes be read
        // without adding the view anywhere.
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    @Test
    public void everyLayoutInflates() {
        // Fresco has to be initialised before any layout holding its drawee views can inflate.
        Fresco.initialize(RuntimeEnvironment.getApplication());
        List<String> failed = new ArrayList<>();
        // The layout folder is read from the source tree, relative to the directory the test runs
        // in.
        File[] layouts = new File("src/main/res/layout").listFiles();
        for (File file : layouts) {
            String name = file.getName().replace(".xml", "");
            try {
                // getIdentifier maps the file name to its layout id. A failure is collected
                // instead of thrown, so one run lists every broken layout.
                inflate(context.getResources().getIdentifier(name, "layout", context.getPackageName()));
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        // Guards against a wrong working directory or a near-empty folder passing with almost
        // nothing inflated.
        assertTrue(layouts.length > 200);
        // Comparing with an empty list prints every collected failure in the assertion message.
        assertEquals(new ArrayList<String>(), failed);
    }

    @Test
    public void screensFindTheViewsTheyLookUpAsTheTypesTheyCastTo() {
        // ViewerFragment inflates ResourceIds2.fragment_viewer and casts anim_like to a Lottie view
        View viewer = inflate(ResourceIds2.fragment_viewer);
        assertTrue(viewer.findViewById(ResourceIds.anim_like) instanceof LottieAnimationView);

        // EditorToolPageFragment reads its palette list and its container through R
        View tools = inflate(R.layout.fragment_page_editor_tools);
        assertTrue(tools.findViewById(R.id.color_list) instanceof RecyclerView);
        assertTrue(tools.findViewById(R.id.layout_color_list) instanceof LinearLayout);

        // UserProfileFragment inflates its menu through ColorResources and looks its items up
        PopupMenu popup = new PopupMenu(context, tools);
        popup.getMenuInflater().inflate(ColorResources.menu_user_profile, popup.getMenu());
        assertNotNull(popup.getMenu().findItem(ResourceIds.action_block));
    }

    @Test
    public void formatStringsTakeTheArgumentsTheirCallersPass() {
        // Editor3DActivity passes an Integer, LoginFragment formats the template with two links
        assertTrue(context.getString(StringResources.opacityPercent, Integer.valueOf(40)).contains("40"));
        // getString returns the raw template here, so both placeholders must be present for the
        // two links to appear.
        String agreement = String.format(context.getString(R.string.signup_agreement_format), "tos-link", "privacy-link");
        assertTrue(agreement.contains("tos-link") && agreement.contains("privacy-link"));
    }

    @Test
    public void idsThatTheCodeHoldsAsNumbersNameThePackagedResources() {
        Resources res = context.getResources();
        // getResourceEntryName turns each stored number back into a name, so a number that no
        // longer matches the packaged resource fails here by name.
        assertEquals("tutorial_layout", res.getResourceEntryName(app.tutorial.LayoutIds.tutorialLayout));
        assertEquals("webView", res.getResourceEntryName(app.tutorial.ViewIds.webView));
        // TutorialFragment plays the frames it sets as the background
        assertTrue(context.getDrawable(app.tutorial.DrawableIds.animationFrames) instanceof AnimationDrawable);
        // Application.getColumnCount divides by these counts
        assertTrue(res.getInteger(IntegerResources.integer_b) > 0 && res.getInteger(IntegerResources.integer_c) > 0);
    }

    @Test
    public void paletteAssetsTakeTheFormTheirReaderParses() {
        // Each palette call parses an asset; an empty list means the reader found nothing in the
        // form it expects.
        ArrayList main = ColorPalette.getMainColors(context);
        assertFalse(main.isEmpty());
        // Sub colours are looked up by the first main colour, cast back out of the raw list.
        assertFalse(ColorPalette.getSubColors(context, (Integer) main.get(0)).isEmpty());
        assertFalse(ColorPalette.getPaletteColumns(context).isEmpty());
    }
}
