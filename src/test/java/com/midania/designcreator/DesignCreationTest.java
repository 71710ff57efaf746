/*
 * Checks how settings, and optionally a picture, become a grid of cells grouped by colour in
 * PageStore.cellsByColor. The tests cover flat picture colours kept as the palette, the cell count
 * and in-square fractions of each shape, dithering that regroups cells, blank designs in the
 * transparent ground colour, and refusal of bad settings. Each test drives the real activity
 * through AppDriver, then reads the resulting PageStore and the static grid settings of
 * DesignCreatorApplication.
 */
package com.midania.designcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DesignCreationTest {
    /**
     * Three colours far apart, so the test can expect each one to come back as its own palette
     * colour.
     */
    private static final int RED = Color.rgb(200, 20, 20), BLUE = Color.rgb(20, 20, 200), GREEN = Color.rgb(20, 160, 20);

    /** The color of the cell at x, y (fraction 0, 0), or null. */
    private static Integer colorAt(PageStore data, int x, int y) {
        // Returns the first colour whose list holds a cell equal to a new GridCell(x, y). If one
        // cell appeared under two colours, the map's iteration order would decide which colour is
        // returned.
        for (Map.Entry<Integer, ArrayList<GridCell>> entry : data.cellsByColor.entrySet()) {
            if (entry.getValue().contains(new GridCell(x, y))) return entry.getKey();
        }
        return null;
    }

    private static int cellCount(PageStore data) {
        int n = 0;
        // A cell listed under two colours would be counted twice, so a total equal to width times
        // height also shows that no cell is repeated.
        for (List<GridCell> cells : data.cellsByColor.values()) n += cells.size();
        return n;
    }

    @Test
    public void pictureWithFlatColorsBecomesDesignOfThoseColors() throws Exception {
        // 40x20 picture: left half red, right half blue with a green bottom-right quarter.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                // Example: pixel (10, 15) is red because x < 20, pixel (30, 5) is blue and pixel
                // (30, 15) is green.
                picture.setPixel(x, y, x < 20 ? RED : y < 10 ? BLUE : GREEN);
            }
        }
        MainActivity activity = AppDriver.start();
        AppDriver.openSettings(activity, AppDriver.pictureFile(picture));
        // A drag over the red left quarter, then a tap near its start: the tap clears the crop.
        ImageViewSelectable image = activity.findViewById(R.id.image_view);
        // The bounds of the picture as drawn in the view, so the touches below land inside the
        // picture whatever its scale.
        Rect shown = ImageViewSelectable.getImageBounds(image);
        AppDriver.touch(image, MotionEvent.ACTION_DOWN, shown.left + 2, shown.top + 2);
        AppDriver.touch(image, MotionEvent.ACTION_MOVE, shown.left + shown.width() / 4, shown.bottom - 2);
        AppDriver.touch(image, MotionEvent.ACTION_UP, shown.left + shown.width() / 4, shown.bottom - 2);
        // Without this tap the crop would keep only the red quarter, and the blue and green
        // asserted below could not appear.
        AppDriver.touch(image, MotionEvent.ACTION_DOWN, shown.left + 2, shown.top + 2);
        AppDriver.touch(image, MotionEvent.ACTION_UP, shown.left + 2, shown.top + 2);
        // 20 by 10 cells over the 40 by 20 picture gives 2 by 2 pixels per cell. Cell (3, 8)
        // covers x 6 to 7, which is red; cell (15, 2) covers x 30 to 31 and y 4 to 5, which is
        // blue; cell (15, 8) covers y 16 to 17, which is green. Five colours are asked for, but
        // the asserted palette holds only the three colours of the picture.
        AppDriver.confirmSettings(activity, 20, 10, 5, DesignCreatorApplication.Shape.SQUARE, false);

        assertTrue(AppDriver.page(activity) instanceof DesignToolsFragment);
        PageStore data = AppDriver.app(activity).getDesignData();
        assertEquals(20, DesignCreatorApplication.getGridWidthValue());
        assertEquals(10, DesignCreatorApplication.getGridHeight());
        assertEquals(new HashSet<>(Arrays.asList(RED, BLUE, GREEN)), new HashSet<>(DesignCreatorApplication.getColorIds()));
        // 20 times 10 cells, each in exactly one colour list.
        assertEquals(200, cellCount(data));
        assertEquals(Integer.valueOf(RED), colorAt(data, 3, 8));
        assertEquals(Integer.valueOf(BLUE), colorAt(data, 15, 2));
        assertEquals(Integer.valueOf(GREEN), colorAt(data, 15, 8));
    }

    @Test
    public void eachShapeGivesItsCellsAndFractions() {
        MainActivity activity = AppDriver.start();
        Map<DesignCreatorApplication.Shape, List<PointF>> fractions = new HashMap<>();
        fractions.put(DesignCreatorApplication.Shape.SQUARE, Arrays.asList(new PointF(0, 0)));
        fractions.put(DesignCreatorApplication.Shape.CIRCLE, Arrays.asList(new PointF(0, 0)));
        fractions.put(DesignCreatorApplication.Shape.HEXAGON, Arrays.asList(new PointF(0, 0), new PointF(0, 0.5f)));
        fractions.put(DesignCreatorApplication.Shape.RHOMBUS, Arrays.asList(new PointF(0, 0), new PointF(0.5f, 0.5f)));
        fractions.put(DesignCreatorApplication.Shape.TRIANGLE, Arrays.asList(new PointF(0, 0), new PointF(0.5f, 0)));
        for (DesignCreatorApplication.Shape shape : DesignCreatorApplication.Shape.values()) {
            // Returns to page 0 before each new design, because a finished design leaves the
            // activity on another page.
            AppDriver.openPage(activity, 0);
            // A null picture makes a blank design, so every cell is stored under the ground
            // colour, Color.TRANSPARENT.
            AppDriver.makeDesign(activity, null, 4, 3, 2, shape, false);
            List<GridCell> cells = AppDriver.app(activity).getDesignData().cellsByColor.get(Color.TRANSPARENT);
            // Rhombus and triangle split each grid square into two cells: 4 times 3 times 2 gives
            // 24, while the other shapes give 12.
            boolean twoPerSquare = shape == DesignCreatorApplication.Shape.RHOMBUS || shape == DesignCreatorApplication.Shape.TRIANGLE;
            assertEquals(shape.name(), twoPerSquare ? 24 : 12, cells.size());
            for (GridCell cell : cells) {
                assertTrue(shape.name(), fractions.get(shape).contains(cell.getFraction()));
                if (shape == DesignCreatorApplication.Shape.HEXAGON) {
                    // Odd columns are shifted down by half a cell.
                    assertEquals(cell.x % 2 == 1 ? 0.5f : 0f, cell.getFraction().y, 0f);
                }
            }
        }
    }

    @Test
    public void ditheringChangesTheCellsOfAGradient() throws Exception {
        Bitmap gradient = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            // The grey level x * 4 runs from 0 to 252 across the width, so 32 cells on 64 pixels
            // see a smooth ramp with no flat areas.
            for (int y = 0; y < 16; y++) gradient.setPixel(x, y, Color.rgb(x * 4, x * 4, x * 4));
        }
        Uri picture = AppDriver.pictureFile(gradient);
        MainActivity activity = AppDriver.start();
        AppDriver.makeDesign(activity, picture, 32, 8, 2, DesignCreatorApplication.Shape.SQUARE, false);
        // A new map, so the second design cannot change what is compared. The lists inside it are
        // the same objects, not copies.
        Map<Integer, ArrayList<GridCell>> plain = new HashMap<>(AppDriver.app(activity).getDesignData().cellsByColor);
        AppDriver.openPage(activity, 0);
        AppDriver.makeDesign(activity, picture, 32, 8, 2, DesignCreatorApplication.Shape.SQUARE, true);
        Map<Integer, ArrayList<GridCell>> dithered = AppDriver.app(activity).getDesignData().cellsByColor;

        // Dithering keeps the same colours but must place at least some cells differently.
        assertEquals(plain.keySet(), dithered.keySet());
        assertTrue(!plain.equals(dithered));
    }

    @Test
    public void blankDesignHasAllCellsInGroundColorAndChosenColors() {
        MainActivity activity = AppDriver.start();
        AppDriver.makeDesign(activity, null, 7, 5, 6, DesignCreatorApplication.Shape.SQUARE, false);
        PageStore data = AppDriver.app(activity).getDesignData();
        // 7 times 5 gives 35 cells, all of them in the ground colour.
        assertEquals(35, data.cellsByColor.get(Color.TRANSPARENT).size());
        assertEquals(35, cellCount(data));
        assertEquals(6, new HashSet<>(DesignCreatorApplication.getColorIds()).size());
        // The ground colour is not one of the six chosen colours.
        assertTrue(!DesignCreatorApplication.getColorIds().contains(Color.TRANSPARENT));
    }

    @Test
    public void invalidSettingsShowToastAndMakeNothing() {
        MainActivity activity = AppDriver.start();
        String invalid = activity.getString(2131755111);
        // A width of 0, then a single colour: both must be refused.
        int[][] settings = {{0, 5, 5}, {5, 5, 1}};
        for (int[] s : settings) {
            AppDriver.makeDesign(activity, null, s[0], s[1], s[2], DesignCreatorApplication.Shape.SQUARE, false);
            assertEquals(invalid, ShadowToast.getTextOfLatestToast());
            assertTrue(AppDriver.page(activity) instanceof ImageSettingsFragment);
            assertTrue(AppDriver.app(activity).getDesignData().isEmpty());
            // Back to page 0, so that the next setting starts from the same page.
            AppDriver.openPage(activity, 0);
        }
    }
}
