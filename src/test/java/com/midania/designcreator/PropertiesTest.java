/*
 * Builds a 6x4 two-color design, opens page 3 and checks its palette list. Each row shows a color
 * and its cell count, choosing a row sets the color the pencil paints with, and the icon picker
 * offers only icons no color currently holds. designPage sets up the shared starting state.
 * rowText and offeredIcons build fresh row views from the palette adapter instead of reading the
 * ones on screen.
 */
package com.midania.designcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {
    /**
     * RED is rgb(200, 20, 20), written as #C81414, and BLUE is rgb(20, 20, 200), written as
     * #1414C8, since 200 is C8 and 20 is 14 in hex.
     */
    private static final int RED = Color.rgb(200, 20, 20), BLUE = Color.rgb(20, 20, 200);

    /** A 6x4 design: four red columns, two blue ones. */
    private static MainActivity designPage() throws Exception {
        Bitmap picture = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 6; x++) {
            // Four red columns of four rows give 16 red cells, and two blue columns give 8 blue
            // cells, the counts the palette rows show.
            for (int y = 0; y < 4; y++) picture.setPixel(x, y, x < 4 ? RED : BLUE);
        }
        MainActivity activity = AppDriver.start();
        AppDriver.makeDesign(activity, AppDriver.pictureFile(picture), 6, 4, 5, DesignCreatorApplication.Shape.SQUARE, false);
        AppDriver.openPage(activity, 3);
        return activity;
    }

    private static String rowText(ListView palette, int position) {
        // Asks the adapter for a new row view instead of using a child of the list, so the
        // position need not be on screen.
        View row = palette.getAdapter().getView(position, null, palette);
        return ((TextView) row.findViewById(R.id.text_title)).getText().toString();
    }

    private static List<Drawable> offeredIcons(ListView palette, int position) {
        // Tapping the row's icon opens the picker; the offered icons are read as Drawables from
        // its grid adapter.
        palette.getAdapter().getView(position, null, palette).findViewById(R.id.img).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListAdapter icons = ((GridView) picker.findViewById(R.id.IconGrid)).getAdapter();
        List<Drawable> offered = new ArrayList<>();
        for (int i = 0; i < icons.getCount(); i++) offered.add((Drawable) icons.getItem(i));
        return offered;
    }

    @Test
    public void paletteListsEveryColorWithItsCountAndChoosingOneDrawsWithIt() throws Exception {
        MainActivity activity = designPage();
        ListView palette = activity.findViewById(R.id.preview_list);
        // One row for each distinct color; the rows' order is not fixed, so they are matched by
        // text below.
        assertEquals(2, palette.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) rows.add(rowText(palette, i));
        assertTrue(rows.contains("#C81414 (16)"));
        assertTrue(rows.contains("#1414C8 (8)"));

        int blue = rows.indexOf("#1414C8 (8)");
        // Clicking the blue row makes BLUE the selected color held by DesignCreatorApplication.
        palette.performItemClick(palette.getAdapter().getView(blue, null, palette), blue, blue);
        assertEquals(Integer.valueOf(BLUE), DesignCreatorApplication.getSelectedColorId());

        // Paint cell 0,0 (red) with the pencil on the design page.
        AppDriver.openPage(activity, 2);
        AppDriver.click(activity, R.id.tool2_fab);
        DesignView view = activity.findViewById(R.id.designView);
        // The centre of cell 0,0: the view's padding plus half a cell in each direction.
        float x = view.getPaddingLeft() + DesignView.getSquareSize() / 2f;
        float y = view.getPaddingTop() + DesignView.getSquareSize() / 2f;
        AppDriver.touch(view, MotionEvent.ACTION_DOWN, x, y);
        AppDriver.touch(view, MotionEvent.ACTION_UP, x, y);
        // The pencil tap must have moved cell 0,0 from red into the blue set of the design data.
        assertTrue(AppDriver.app(activity).getDesignData().cellsByColor.get(BLUE).contains(new GridCell(0, 0)));
    }

    @Test
    public void choosingAnIconGivesItToTheColorAndTakesItFromThePicker() throws Exception {
        MainActivity activity = designPage();
        DesignCreatorApplication app = AppDriver.app(activity);
        ListView palette = activity.findViewById(R.id.preview_list);
        // Takes the first palette color and the icon it holds before the change.
        Integer color = app.getColorEntries().get(0).getColor();
        Drawable old = app.getIconFor(color);

        List<Drawable> offered = offeredIcons(palette, 0);
        // The picker offers every icon except two, and the color's own icon is not among those
        // offered.
        assertEquals(app.getIcons().size() - 2, offered.size());
        assertFalse(offered.contains(old));
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.IconGrid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        // assertSame checks identity: the color now holds the exact Drawable offered first, and
        // picking it closes the picker.
        assertSame(offered.get(0), app.getIconFor(color));
        assertFalse(picker.isShowing());
        // When the picker is reopened, the newly taken icon is no longer offered and the icon the
        // color gave up is offered again.
        List<Drawable> offeredAfter = offeredIcons(palette, 0);
        assertFalse(offeredAfter.contains(offered.get(0)));
        assertTrue(offeredAfter.contains(old));
    }
}
