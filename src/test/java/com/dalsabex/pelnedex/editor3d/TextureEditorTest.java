/*
 * Exercises the 3D editor's texture model on a plain white 64×64 skin loaded as the "STEVE" type.
 * Each test turns a face-local coordinate into a texel through the editor's region map, paints or
 * fills through the editor, commits the pending change, and then reads pixels back from the
 * editor's bitmap. JUnit runs setUp before every test, so each test starts with a new editor and
 * map and an empty history.
 */
package com.dalsabex.pelnedex.editor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the 3D editor's painting rests on: history, fill scopes, and the skin's face map. */
@RunWith(RobolectricTestRunner.class)
public class TextureEditorTest {
    /**
     * Both fields are rebuilt by setUp before each test; map is the editor's own map, so regions
     * resolved from it address the editor's bitmap.
     */
    private TextureEditor editor;
    private SkinRegionMap map;

    @Before
    public void setUp() {
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        skin.eraseColor(Color.WHITE);
        editor = new TextureEditor();
        editor.loadBitmap(skin, "STEVE");
        map = editor.getMap();
    }

    /**
     * Reads through getBitmap on every call, so it sees whatever bitmap the editor holds at that
     * moment, including after undo or redo.
     */
    private int pixel(int x, int y) {
        return editor.getBitmap().getPixel(x, y);
    }

    @Test
    public void undoRevertsAStrokeRedoReappliesItAndANewStrokeDropsTheRedo() {
        // resolveRegion takes part, face, second-layer flag and face-local x and y; the returned
        // region's x and y are texel coordinates in the skin bitmap.
        SkinRegionMap.SkinRegion hit = map.resolveRegion("SKIN_HEAD", "FRONT", false, 4, 4);
        editor.paintPoint(hit, Color.BLACK);
        // The paint stays pending until commitPending, which must report true here for the stroke
        // to become one undoable step.
        assertTrue(editor.commitPending());
        assertTrue(editor.canUndo());

        assertTrue(editor.undo());
        assertEquals(Color.WHITE, pixel(hit.x, hit.y));
        assertTrue(editor.canRedo());

        assertTrue(editor.redo());
        assertEquals(Color.BLACK, pixel(hit.x, hit.y));

        // Undo leaves a redo step; a new stroke committed after it must drop that step, which the
        // canRedo check below proves.
        editor.undo();
        editor.paintPoint(map.resolveRegion("SKIN_HEAD", "FRONT", false, 1, 1), Color.RED);
        editor.commitPending();
        assertFalse(editor.canRedo());
    }

    @Test
    public void fillScopesStopWhereTheirRuleSays() {
        // A black column splits the head's front face.
        for (int y = 8; y < 16; y++) {
            editor.getBitmap().setPixel(12, y, Color.BLACK);
        }
        // Face-local (1, 1) on the head front is the texel that the assertions read as (9, 9),
        // left of the black column at x 12.
        SkinRegionMap.SkinRegion left = map.resolveRegion("SKIN_HEAD", "FRONT", false, 1, 1);

        // With tolerance 0 only texels equal to the seed's white join the fill, and CONNECTED
        // spreads only through touching ones, so the column stops it: (14, 9) beyond the column
        // and (17, 9) stay white.
        editor.fill(Editor3DActivity.FaceMode.CONNECTED, left, Color.RED, 0f);
        editor.commitPending();
        assertEquals(Color.RED, pixel(9, 9));
        assertEquals(Color.WHITE, pixel(14, 9));
        assertEquals(Color.WHITE, pixel(17, 9));

        // Face-local (6, 1) lands on (14, 9), right of the column; REPLACE recolours the seed's
        // white there, while the red at (9, 9) and the black column keep their colours.
        editor.fill(Editor3DActivity.FaceMode.REPLACE, map.resolveRegion("SKIN_HEAD", "FRONT", false, 6, 1), Color.BLUE, 0f);
        editor.commitPending();
        assertEquals(Color.BLUE, pixel(14, 9));
        assertEquals(Color.RED, pixel(9, 9));
        assertEquals(Color.BLACK, pixel(12, 9));
    }

    @Test
    public void aFillInTheSeedsOwnColourStillTakesTheShadesWithinTolerance() {
        // A near-white texel on the white head front; the fill colour is the seed's white.
        editor.getBitmap().setPixel(10, 9, 0xFFF0F0F0);
        SkinRegionMap.SkinRegion seed = map.resolveRegion("SKIN_HEAD", "FRONT", false, 1, 1);

        // The fill colour equals the seed colour, yet the near-white texel at (10, 9) must still
        // become pure white: with tolerance 0.5 it counts as a shade of the seed and is written,
        // so a fill in the same colour is not skipped.
        editor.fill(Editor3DActivity.FaceMode.CONNECTED, seed, Color.WHITE, 0.5f);
        editor.commitPending();
        assertEquals(Color.WHITE, pixel(10, 9));

        // The near-white shade is put back so the REPLACE scope is checked from the same start as
        // CONNECTED.
        editor.getBitmap().setPixel(10, 9, 0xFFF0F0F0);
        editor.fill(Editor3DActivity.FaceMode.REPLACE, seed, Color.WHITE, 0.5f);
        editor.commitPending();
        assertEquals(Color.WHITE, pixel(10, 9));
    }

    @Test
    public void mapFlipsBottomRowsPrefersTheSecondLayerAndMirrorsArms() {
        // The rect's [1] + [3] - 1 is taken as its last row, so face-local row 0 of the head's
        // bottom face must resolve to the bottom row: that face is stored flipped vertically.
        int[] bottom = map.getRect("SKIN_HEAD", "BOTTOM", false);
        assertEquals(bottom[1] + bottom[3] - 1, map.resolveRegion("SKIN_HEAD", "BOTTOM", false, 0, 0).y);
        // Face-local column 8 lies outside the head front, and resolveRegion answers null there
        // instead of a texel of a neighbouring face.
        assertNull(map.resolveRegion("SKIN_HEAD", "FRONT", false, 8, 0));

        int[] hat = map.getRect("SKIN_HEAD", "FRONT", true);
        // hitTest at the top-left corner of the second-layer head front must report the second
        // layer, so where both layers map a point the second one is chosen.
        assertTrue(map.hitTest(hat[0], hat[1]).secondLayer);

        SkinRegionMap.SkinRegion arm = map.pointOnFace(2, 0, false, 0f, 0.5f);
        SkinRegionMap.SkinRegion mirrored = map.mirrorHit(arm.x, arm.y);
        // Mirroring the texel of this face point must land on the part named SKIN_ARM_R.
        assertEquals("SKIN_ARM_R", mirrored.partName);
    }
}
