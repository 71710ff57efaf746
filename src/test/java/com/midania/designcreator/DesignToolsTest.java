package com.midania.designcreator;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.midania.designcreator.DesignCreatorApplication.Shape;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The design page: tools, undo and redo, zoom, switches, the tools drawer and its mini map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1200dp")
public class DesignToolsTest {
    private MainActivity activity;
    private DesignCreatorApplication app;
    private DesignView view;
    private Integer red, blue;

    /** Makes a blank size x size design of the shape; the design page opens itself. */
    private void open(Shape shape, int size) {
        // One activity serves the whole test; later calls go back to the Start page and make the
        // new design there.
        if (activity == null) activity = AppDriver.start();
        else AppDriver.openPage(activity, 0);
        AppDriver.makeDesign(activity, null, size, size, 3, shape, false);
        settle();
        app = AppDriver.app(activity);
        view = activity.findViewById(R.id.designView);
        // The first two palette entries play red and blue. The names only label them; the colours
        // come from the app.
        red = app.getColorEntries().get(0).getColor();
        blue = app.getColorEntries().get(1).getColor();
        use(red);
    }

    /** Lets time pass and draws the window, so animations, drawers and the mini map finish. */
    private void settle() {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Ten rounds of 100 ms give one second of looper time. The window is drawn each round, so
        // work that runs on drawing gets done.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(new Canvas(bitmap));
        }
        AppDriver.idle();
    }

    private float px(float x) {
        // Cells to view pixels: with 32 px squares and no padding, x = 1.5 gives 48.
        return view.getPaddingLeft() + x * DesignView.getSquareSize();
    }

    private float py(float y) {
        return view.getPaddingTop() + y * DesignView.getSquareSize();
    }

    /** A finger touches at a point of the grid, in cells. */
    private void at(int action, float x, float y) {
        AppDriver.touch(view, action, px(x), py(y));
    }

    /** A finger goes down on the first cell, moves over each cell in turn and lifts on the last. */
    private void drag(int... xy) {
        // The first point gets both a down and a move, because the loop starts at index 0.
        at(ACTION_DOWN, xy[0] + 0.5f, xy[1] + 0.5f);
        for (int i = 0; i < xy.length; i += 2) at(ACTION_MOVE, xy[i] + 0.5f, xy[i + 1] + 0.5f);
        at(ACTION_UP, xy[xy.length - 2] + 0.5f, xy[xy.length - 1] + 0.5f);
    }

    private void tap(int x, int y) {
        at(ACTION_DOWN, x + 0.5f, y + 0.5f);
        at(ACTION_UP, x + 0.5f, y + 0.5f);
    }

    private void click(int id) {
        AppDriver.click(activity, id);
    }

    private void tool(int fab) {
        click(R.id.fab);
        click(fab);
    }

    /** Taps an overflow menu item as the toolbar does. */
    private void menu(int id) {
        // performIdentifierAction returns false when no item has the id, so a missing menu entry
        // fails here.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0));
        AppDriver.idle();
    }

    private static void use(Integer color) {
        DesignCreatorApplication.setSelectedColorId(color);
    }

    private Set<GridCell> cells(Integer color) {
        // A set ignores the order of the list; membership follows GridCell equality.
        return new HashSet<>(app.getDesignData().cellsByColor.get(color));
    }

    private static Set<GridCell> grid(int... xy) {
        Set<GridCell> set = new HashSet<>();
        for (int i = 0; i < xy.length; i += 2) set.add(new GridCell(xy[i], xy[i + 1]));
        return set;
    }

    /** The design data as text, in a fixed order. */
    private String data() {
        Set<String> text = new TreeSet<>();
        // Sorted strings in a set give one text per state, so two states compare equal only when
        // their contents match.
        app.getDesignData().cellsByColor.forEach((color, cells) -> cells.forEach(c -> text.add(color + " " + c)));
        app.getDesignData().linesByColor.forEach((color, lines) -> lines.forEach(l -> text.add(color + " " + l + l.getRadius())));
        return text.toString();
    }

    /** The undo button gives the data before the edit back, and the redo button the data after it. */
    private void assertUndoRedo(String before) {
        String after = data();
        // The edit must change the data, or undo and redo would prove nothing.
        assertNotEquals(before, after);
        click(R.id.undo_fab);
        assertEquals(before, data());
        click(R.id.redo_fab);
        assertEquals(after, data());
    }

    /** Types a value into a number picker's field and leaves the field, as a user does. */
    private void type(int picker, String value) {
        // The picker's first child is its text field. Leaving the field is what a user does to
        // enter the value.
        EditText field = (EditText) ((ViewGroup) activity.findViewById(picker)).getChildAt(0);
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
        AppDriver.idle();
    }

    @Test
    public void fabMenuOverflowMenuAndToolsDrawer() {
        open(Shape.SQUARE, 10);
        View shapes = activity.findViewById(R.id.tool5_fab);
        click(R.id.fab);
        settle();
        // Opening the fab menu moves the tool buttons out; closing it puts them back with no
        // offset.
        assertTrue(shapes.getTranslationY() != 0 || shapes.getTranslationX() != 0);
        click(R.id.fab);
        settle();
        assertEquals(0f, shapes.getTranslationY() + shapes.getTranslationX(), 0f);
        tool(R.id.tool5_fab);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tool_options_top) instanceof ShapeOptionsFragment);

        // The first visit shows the tools drawer once; its menu item closes and opens it.
        DrawerLayout drawer = activity.findViewById(R.id.tools_drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        menu(R.id.design_tool_other);
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        menu(R.id.design_tool_other);
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.END));
    }

    @Test
    public void pencilAndEyeDropper() {
        open(Shape.SQUARE, 10);
        menu(R.id.design_tool_2);
        String before = data();
        drag(2, 3, 3, 3, 3, 4);
        assertEquals(grid(2, 3, 3, 3, 3, 4), cells(red));
        assertUndoRedo(before);

        // The eye dropper takes a cell's colour; the ground colour is not taken.
        use(blue);
        menu(R.id.design_tool_1);
        // Cell 0,0 is ground, so the colour stays blue.
        tap(0, 0);
        assertEquals(blue, DesignCreatorApplication.getSelectedColorId());
        tap(3, 4);
        assertEquals(red, DesignCreatorApplication.getSelectedColorId());

        // A later gesture that is cancelled adds nothing to undo.
        at(ACTION_DOWN, 0.5f, 0.5f);
        at(MotionEvent.ACTION_CANCEL, 0.5f, 0.5f);
        // One undo goes back to before the pencil drag, and then the button is disabled: the
        // dropper taps and the cancelled gesture added no entries.
        click(R.id.undo_fab);
        assertEquals(before, data());
        assertFalse(activity.findViewById(R.id.undo_fab).isEnabled());
    }

    @Test
    public void areaFillForEveryShape() {
        open(Shape.SQUARE, 10);
        menu(R.id.design_tool_2);
        // A red wall down column 3, from row 0 to row 9.
        drag(3, 0, 3, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3, 6, 3, 7, 3, 8, 3, 9);
        // The fill stops at the red wall: the 30 cells left of it turn blue.
        use(blue);
        menu(R.id.design_tool_3);
        String before = data();
        tap(1, 5);
        // 3 columns x 10 rows = 30 blue cells, 10 red cells, and 100 - 40 = 60 ground cells.
        assertEquals(30, cells(blue).size());
        assertEquals(10, cells(red).size());
        assertEquals(60, cells(0).size());
        assertUndoRedo(before);

        // Each shape's cells reach all their neighbours: a fill on a blank design takes every cell.
        int[] perSquare = {1, 1, 2, 2, 1};
        for (Shape shape : Shape.values()) {
            open(shape, 10);
            menu(R.id.design_tool_3);
            tap(4, 4);
            // 10 x 10 = 100 squares, times the cells per square.
            assertEquals(shape.name(), 100 * perSquare[shape.ordinal()], cells(red).size());
            assertTrue(shape.name(), cells(0).isEmpty());
        }
    }

    @Test
    public void linesWithChosenWidthAndEraser() {
        open(Shape.SQUARE, 10);
        tool(R.id.tool3_fab);
        // A width of 5 is stored as a radius of 0.5 cells, as checked below.
        type(R.id.shape_border_chooser, "5");
        String before = data();
        drag(1, 1, 4, 1);
        List<Line> lines = app.getDesignData().linesByColor.get(red);
        assertEquals(1, lines.size());
        // The line runs between the centres of cells 1,1 and 4,1.
        assertEquals(Arrays.asList(new PointF(1.5f, 1.5f), new PointF(4.5f, 1.5f), 0.5f),
                Arrays.asList(lines.get(0).first, lines.get(0).second, lines.get(0).getRadius()));
        assertUndoRedo(before);

        click(R.id.radio_erasor);
        before = data();
        // Cell 3,1 lies on the line, so the tap erases it.
        tap(3, 1);
        assertTrue(app.getDesignData().linesByColor.get(red).isEmpty());
        assertUndoRedo(before);
    }

    /** Fills the whole blank design blue, so that every cell is coloured; then draws in red. */
    private void fillBlue() {
        use(blue);
        menu(R.id.design_tool_3);
        tap(0, 0);
        use(red);
    }

    @Test
    public void shapesRectangleEllipseBorderFillAndContour() {
        open(Shape.SQUARE, 10);
        fillBlue();
        tool(R.id.tool5_fab);
        click(R.id.rectangle_all_button);
        String before = data();
        drag(1, 1, 3, 2);
        // A drag from 1,1 to 3,2 covers 3 x 2 = 6 cells.
        assertEquals(grid(1, 1, 2, 1, 3, 1, 1, 2, 2, 2, 3, 2), cells(red));
        assertUndoRedo(before);

        click(R.id.rectangle_border_button);
        drag(5, 0, 8, 3);
        // The 4x4 box from 5,0 to 8,3 has a ring of 16 - 4 = 12 cells, so 6 + 12 = 18. Its inside,
        // such as 6,1, stays blue.
        assertEquals(18, cells(red).size());
        assertFalse(cells(red).contains(new GridCell(6, 1)));

        Integer third = app.getColorEntries().get(2).getColor();
        use(third);
        click(R.id.ellipse_all_button);
        drag(0, 4, 4, 8);
        // The 5x5 box from 0,4 to 4,8 loses its 4 corners: 25 - 4 = 21.
        assertEquals(21, cells(third).size());
        assertFalse(cells(third).contains(new GridCell(0, 4)));

        // With a contour width of 2, a drag from one cell corner to another draws a band 2 cells wide.
        use(red);
        click(R.id.rectangle_all_button);
        type(R.id.currentstitchedareavalue, "2");
        // These touches are at cell corners, not centres. The band covers columns 6-7 and rows
        // 6-8, which is 6 cells, so 18 + 6 = 24.
        at(ACTION_DOWN, 6, 6);
        at(ACTION_MOVE, 6, 9);
        at(ACTION_UP, 6, 9);
        assertEquals(24, cells(red).size());
        assertTrue(cells(red).containsAll(grid(6, 6, 7, 6, 6, 7, 7, 7, 6, 8, 7, 8)));
    }

    @Test
    public void copyCutPasteAndPasteNeedsTheSameShape() {
        open(Shape.SQUARE, 10);
        fillBlue();
        menu(R.id.design_tool_2);
        drag(1, 1, 2, 1);
        tool(R.id.tool6_fab);
        click(R.id.menu_copy);
        String before = data();
        // The copied area holds red 1,1 and 2,1 above blue 1,2 and 2,2.
        drag(1, 1, 2, 2);
        // The copied 2x2 area lands centred on the finger.
        click(R.id.menu_paste);
        drag(5, 5);
        // Centred on 5,5, the 2x2 area starts at 4,4: red goes to 4,4 and 5,4, and blue to 4,5 and
        // 5,5.
        assertEquals(grid(1, 1, 2, 1, 4, 4, 5, 4), cells(red));
        assertTrue(cells(blue).containsAll(grid(4, 5, 5, 5)));
        assertUndoRedo(before);

        click(R.id.menu_cut);
        before = data();
        // The cut turns the cells of the area into ground.
        drag(1, 1, 2, 2);
        assertEquals(grid(4, 4, 5, 4), cells(red));
        assertEquals(grid(1, 1, 2, 1, 1, 2, 2, 2), cells(0));
        assertUndoRedo(before);

        // The clipboard still holds square cells, and the new design is hexagonal.
        open(Shape.HEXAGON, 10);
        tool(R.id.tool6_fab);
        click(R.id.menu_paste);
        before = data();
        // The reset means the toast checked below can only come from this drag.
        ShadowToast.reset();
        drag(4, 4);
        assertEquals(before, data());
        assertNotNull(ShadowToast.getLatestToast());
    }

    private Set<GridCell> marked() {
        Set<GridCell> set = new HashSet<>();
        app.getDesignData().cellsByColor.forEach((color, cells) -> cells.forEach(c -> {
            // A copy by position only, so the set compares with grid() whatever the cell's colour.
            if (c.marked) set.add(new GridCell(c.x, c.y));
        }));
        return set;
    }

    @Test
    public void completenessCellsAreaAllAndNone() {
        open(Shape.SQUARE, 10);
        menu(R.id.design_tool_2);
        drag(1, 5, 2, 5, 2, 6);
        tool(R.id.tool7_fab);
        click(R.id.mark_stitch_radio_button);
        String before = data();
        drag(1, 1, 2, 1, 3, 1);
        assertEquals(grid(1, 1, 2, 1, 3, 1), marked());
        assertUndoRedo(before);

        // An area: the touched cell and the same-coloured cells joined to it.
        click(R.id.mark_area_radio_button);
        before = data();
        tap(2, 5);
        // The red group 1,5, 2,5 and 2,6 is added to the three cells marked before.
        assertEquals(grid(1, 1, 2, 1, 3, 1, 1, 5, 2, 5, 2, 6), marked());
        assertUndoRedo(before);
        // The ground is no area, and the drawing colour stays.
        tap(8, 8);
        assertEquals(red, DesignCreatorApplication.getSelectedColorId());
        // So it does when the marking's progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        tap(2, 5);
        ShadowDialog.getLatestDialog().cancel();
        AppDriver.idle();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertEquals(red, DesignCreatorApplication.getSelectedColorId());

        before = data();
        click(R.id.done_all_radio_button);
        // All 100 cells are marked.
        assertEquals(100, marked().size());
        assertUndoRedo(before);
        click(R.id.done_none_radio_button);
        assertTrue(marked().isEmpty());

        // A stitch drag lifted where there is no cell still goes into undo.
        click(R.id.mark_stitch_radio_button);
        // With 5,8 gone from the ground, the drag lifts where there is no cell.
        app.getDesignData().cellsByColor.get(0).remove(new GridCell(5, 8));
        before = data();
        at(ACTION_DOWN, 3.5f, 8.5f);
        at(ACTION_MOVE, 3.5f, 8.5f);
        at(ACTION_MOVE, 4.5f, 8.5f);
        at(ACTION_UP, 5.5f, 8.5f);
        assertUndoRedo(before);
    }

    /** Sends a touch of one or two fingers, span pixels apart, around cell 5,5. */
    private void fingers(int action, int count, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit span pixels apart, centred on the x of cell 5; a single finger sits
            // span / 2 to the left.
            coords[i].x = px(5) + (i == 0 ? -span : span) / 2;
            coords[i].y = py(5);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppDriver.idle();
    }

    @Test
    public void pinchZoomAndZoomReset() {
        open(Shape.SQUARE, 10);
        String before = data();
        fingers(ACTION_DOWN, 1, 300);
        // The pointer index 1 is shifted into the action, so the second finger is the one going
        // down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 300);
        // The span grows from 300 to 600, which spreads the fingers and zooms in.
        for (int span = 400; span <= 600; span += 100) fingers(ACTION_MOVE, 2, span);
        fingers(ACTION_UP, 1, 600);
        assertTrue(DesignView.getSquareSize() > 40);
        click(R.id.action_fab);
        // The zoom reset returns the squares to 32 px, and the pinch changed no data.
        assertEquals(32, DesignView.getSquareSize());
        assertEquals(before, data());
    }

    private Bitmap render() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int pixel(float x, float y) {
        return render().getPixel((int) x, (int) y);
    }

    /** The pixels of the top left coordinate label, in the corner of the visible area. */
    private int[] label() {
        Rect visible = new Rect();
        view.getLocalVisibleRect(visible);
        int[] pixels = new int[60 * 12];
        // A 60x12 block, 6 px in from the top left of the visible area.
        render().getPixels(pixels, 0, 60, visible.left + 6, visible.top + 6, 60, 12);
        return pixels;
    }

    private void flip(int switchId) {
        click(switchId);
        settle();
    }

    @Test
    public void moveSwitchesRulersLabelsAndMiniMap() throws Exception {
        open(Shape.SQUARE, 40);
        menu(R.id.design_tool_2);
        drag(1, 1);
        // Grid and rulers (every tenth line is 3 px wide), the colours and the corner labels.
        float lineX = px(10), cellX = px(1.5f), cellY = py(1.5f);
        assertEquals(Color.BLACK, pixel(lineX, py(0.5f)));
        assertEquals(red.intValue(), pixel(cellX, cellY));
        assertEquals(Color.WHITE, pixel(8, 14));
        int[] label = label();

        flip(R.id.gridSwitch);
        assertNotEquals(Color.BLACK, pixel(lineX, py(0.5f)));
        flip(R.id.colorsSwitch);
        assertEquals(Color.WHITE, pixel(cellX, cellY));
        flip(R.id.colorsSwitch);
        flip(R.id.iconsSwitch);
        int icon = pixel(cellX, cellY);
        assertNotEquals(red.intValue(), icon);
        flip(R.id.iconsInvertSwitch);
        assertNotEquals(icon, pixel(cellX, cellY));
        View fab = activity.findViewById(R.id.fab);
        flip(R.id.currentLinesSwitch);
        assertTrue(fab.getTranslationX() > 0);
        flip(R.id.currentLinesSwitch);
        assertEquals(0f, fab.getTranslationX(), 0f);

        // A drag with the move tool scrolls and leaves the design as it is.
        View scroll = activity.findViewById(R.id.horizontalScroll);
        String before = data();
        tool(R.id.tool0_fab);
        AppDriver.touch(scroll, ACTION_DOWN, 500, 300);
        // The finger moves left from 500 to 200, so scrollX grows.
        for (int x = 400; x >= 200; x -= 100) AppDriver.touch(scroll, ACTION_MOVE, x, 300);
        AppDriver.touch(scroll, ACTION_UP, 200, 300);
        settle();
        assertEquals(before, data());
        assertTrue(scroll.getScrollX() > 100);

        // A tap on the mini map's bottom left scrolls the design there; the labels follow.
        View map = activity.findViewById(R.id.map), vertical = activity.findViewById(R.id.verticalScroll);
        // The tap lands 60 px from the map's left edge and 5 px above its bottom.
        AppDriver.touch(map, ACTION_DOWN, 60, map.getHeight() - 5);
        AppDriver.touch(map, ACTION_UP, 60, map.getHeight() - 5);
        assertTrue(scroll.getScrollX() < 100);
        assertTrue(vertical.getScrollY() > 0);
        // The design's stored scroll position follows both scroll views.
        assertEquals(Pair.create(scroll.getScrollX(), vertical.getScrollY()), DesignView.getScrollPosition());
        assertFalse(Arrays.equals(label, label()));

        // A vertical drag too; once the page is left, its scroll views no longer move the design's scroll position.
        AppDriver.touch(vertical, ACTION_DOWN, 300, 500);
        for (int y = 400; y >= 200; y -= 100) AppDriver.touch(vertical, ACTION_MOVE, 300, y);
        AppDriver.touch(vertical, ACTION_UP, 300, 200);
        AppDriver.openPage(activity, 0);
        Pair<Integer, Integer> position = DesignView.getScrollPosition();
        vertical.scrollTo(0, 0);
        // dispatchOnScrollChanged is not public, so reflection fires the scroll listeners the way
        // a real scroll does.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
        // An unchanged position shows that, once the page is left, scrolling no longer moves the
        // design's scroll position.
        assertEquals(position, DesignView.getScrollPosition());
    }
}
