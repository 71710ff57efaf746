/*
 * Holds the app-wide design state and does all design file and export work. Grid size, shape,
 * color mode and selection sit in static fields, while the instance keeps the PageStore of cells
 * and lines per color, the palette entries, the icon lists and an undo/redo stack. Saving writes a
 * text file (color table, a size and shape line, per-color cell blocks, then line segments) and
 * zips it with palette bitmaps into a .dcz archive; opening unzips into the "current" folder and
 * parses it back. Exporting renders a preview sheet and a palette sheet, then either 70x70-cell
 * tiles (PNG files or PDF pages) or 50x50-cell tiles merged into one PNG. The static helpers reach
 * the instance through appContext and the preferences, so onCreate and setDataDir must run before
 * they are used.
 */
package com.midania.designcreator;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Android creates one instance of this class per process; the static getters in it cast the
 * application context back to this type to reach the palette and design data.
 */
public class DesignCreatorApplication extends Application {

    //color selected for drawing
    private static Integer selectedColorId = 0;
    //picture chosen for import
    private static Uri importUri = Uri.EMPTY;
    //current design title (without extension)
    private static String designName;
    //path to app data
    private static String dataDir;
    //design options that will be saved in the design file
    private static int gridHeight = 100;
    /**
     * Width of the grid in cells, also used as the first index of the [x][y] cell arrays built for
     * export; setGridWidth recomputes scaleFactor.
     */
    private static int gridWidth = 100;
    private static int colorCount = 50;
    private static int squareSize = 16;
    /**
     * Saved by name in the design file and restored with Shape.valueOf, and it decides how many
     * cells fit in one grid square (see getMaxCells).
     */
    private static Shape shape = Shape.SQUARE;
    /**
     * Derived value, recomputed by updateScale whenever a grid dimension changes: 1 for grids up
     * to 1999 cells per side, 2 from 2000 to 3999, and so on.
     */
    private static int scaleFactor = 1;
    /**
     * Only stored and returned here; it is not written into the design file by saveDesign.
     */
    private static ColorTiler.DitherType colorMode = ColorTiler.DitherType.None;

    //signals that user input must not be accepted until the task is finished
    private static volatile boolean busy = false;
    //list of drawables for color icons (default and inverted colors)
    private List<Drawable> defaultIcons = new ArrayList<>();
    /**
     * Built by loadIcons in the same order as defaultIcons, so one icon index picks the matching
     * icon from either list.
     */
    private List<Drawable> invertedIcons = new ArrayList<>();

    //the icons actually used
    private List<Drawable> icons = defaultIcons;
    //color inverting for icons
    private static final float[] INVERT_MATRIX = {
            -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
            0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
            0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f };
    /**
     * Default shared preferences, assigned in onCreate; RenderConfig, resetDesignName and
     * saveDesignName read it directly, so they need onCreate to have run first.
     */
    private SharedPreferences prefs = null;
    /**
     * Non-null only while a PDF export runs: exportDesign creates it, drawPreviewSheet,
     * drawPalette and renderSeparateImages add pages when it is set and write PNG files when it is
     * null.
     */
    private PdfDocument pdfDocument = null;
    /**
     * Small thumbnail made by setPreview; savePreview writes it next to the design archive on
     * every save and skips the write while it is null.
     */
    private Bitmap preview = null;
    //design state: filled during loading from file and manual editing
    private volatile PageStore designData = new PageStore();
    /**
     * Palette in display order; the position of an entry is the color index written in the design
     * file, used in the cell strings of an export and used to pick a paint from DesignView's paint
     * list, and each entry also carries its own icon index.
     */
    private List<PaletteColor> colorEntries = new ArrayList<>();

    /**Stores application Context to access resources from application classes,
     * for purposes like getting global SharedPreferences and resources (icons, messages, etc.).*/
    private static Context appContext;
    //stack for undo/redo actions
    private Stack<PlaceholderHolder> undoStack = new Stack<>();
    /**
     * Number of actions in undoStack that are currently applied: undo steps it down, redo steps it
     * up, 0 means nothing to undo and undoStack.size() means nothing to redo.
     */
    private int undoIndex = 0;
    /**
     * Set through setUndoButton and setRedoButton; updateButtons dereferences both, so they must
     * be set before the first addAction.
     */
    private View undoButton = null;
    private View redoButton = null;
    /**
     * Actions counted since the last autosave; tickAutosave compares it with the preference limit.
     */
    private int autosaveCounter = 0;

    /**
     * @return drawable icon for color
     */
    public Drawable getIconFor(Integer colorId) {
        // The palette entry supplies an icon index, which is then looked up in whichever icon list
        // is active, normal or inverted.
        int iconIndex = indexOfColor(colorId);
        // A color missing from the palette, or an icon index beyond the icon list, yields null so
        // callers simply draw no icon.
        if (iconIndex != -1 && iconIndex >= 0 && iconIndex < icons.size()) {
            return icons.get(iconIndex);
        }

        return null;
    }

    /**
     * Returns the icon index stored in the first palette entry with this color, not its position
     * in the palette, or -1 when no entry matches.
     */
    private int indexOfColor(Integer colorId) {
        for (PaletteColor pc : colorEntries) {
            if (pc.getColor().equals(colorId)) {
                return pc.getIconIndex();
            }
        }
        return -1;
    }

    public static void setGridHeight(int height) {
        gridHeight = height;
        // Keeps scaleFactor in step with the new height.
        updateScale();
    }

    /**
     * @return name of app
     */
    public static final String getAppLabel() {
        ApplicationInfo app = appContext.getApplicationInfo();
        // A labelRes of 0 means the label was given as plain text instead of a string resource, so
        // nonLocalizedLabel is used then.
        int stringId = app.labelRes;
        return stringId == 0 ? app.nonLocalizedLabel.toString() : appContext.getString(stringId);
    }

    /**
     * Replaces the whole page and rebuilds the palette from the keys of its cell map, so palette
     * order follows that map's iteration order and each entry's icon index equals its position.
     */
    public void setDesignData(PageStore data) {
        this.designData = data;

        //clear cache
        colorEntries.clear();
        //update list of colors to use
        int idx = 0;
        Integer color = Color.TRANSPARENT;
        // Entries are created before the ground color key is ensured below, so the ground color
        // gets a palette entry only when the incoming data already held it as a key; each entry's
        // count is the number of its cells.
        for (Integer key : designData.cellsByColor.keySet()) {
            colorEntries.add(new PaletteColor(key, designData.cellsByColor.get(key).size(), idx));
            idx++;
        }
        // Later code calls cellsByColor.get(Color.TRANSPARENT) without a null check, so an empty
        // list is added when the data has none.
        if (!designData.cellsByColor.containsKey(color)) {
            designData.cellsByColor.put(color, new ArrayList<>());
        }
        selectedColorId = color;
        // Stored actions refer to cell lists of the page just replaced, so the history is dropped.
        clearUndo();

    }

    /**
     * @param titleSize  text size of the title line
     * @param rowSize    text size of the following lines
     * @param linesCount lines count
     * @return height of the text block
     */
    private int measureLineHeight(int titleSize, int rowSize, int linesCount) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        p.setTextSize(titleSize);
        int lineSize = (int) p.getFontSpacing();
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        p.setTextSize(rowSize);
        return lineSize + linesCount * (int) p.getFontSpacing();
    }

    /**
     * The preference holds the displayed string, not a number, so it is compared with the first
     * four strings of the resource array and mapped to 1, 20, 30 or 50; a missing preference or
     * any other text gives 1.
     */
    public static final byte getColorReduceStrength() {
        String[] dominants = appContext.getResources().getStringArray(R.array.dominantArray);
        //load and parse preference string value into byte
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Without preferences the first option is assumed, which maps to strength 1.
        String option = prefs == null ? dominants[0] : prefs.getString("colorReduceStrength", dominants[0]);
        if (option.equals(dominants[0])) {
            return 1;
        } else if (option.equals(dominants[1])) {
            return 20;
        } else if (option.equals(dominants[2])) {
            return 30;
        } else if (option.equals(dominants[3])) {
            return 50;
        }
        return 1;
    }

    public static void setDataDir(String dir) {
        // Root folder of all designs; path helpers join to it and resolveDesignName strips it from
        // paths, so it must be set before any save, open or export.
        dataDir = dir;
    }

    /**
     * @return square cell size
     */
    public static int getSquareSize() {
        return squareSize;
    }

    public static void setGridWidth(int width) {
        gridWidth = width;
        updateScale();
    }

    /**
     * @return application Context to access resources and settings
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static void setColorMode(ColorTiler.DitherType mode) {
        colorMode = mode;
    }

    /**
     * Reads the palette through the application instance, so the list index of a color equals its
     * palette position and matches getPaletteBitmap(index).
     */
    public static final List<Integer> getColorIds() {
        //convert palette into list of RGB Integers
        List<Integer> ints = new ArrayList<>();
        DesignCreatorApplication app = (DesignCreatorApplication) appContext.getApplicationContext();
        List<PaletteColor> colorEntries = app.getColorEntries();
        for (PaletteColor entry : colorEntries) {
            ints.add(entry.getColor());
        }
        return ints;
    }

    /**
     * @return bitmap of the color entry at given index, if any
     */
    public static Bitmap getPaletteBitmap(int index) {
        DesignCreatorApplication app = (DesignCreatorApplication) appContext.getApplicationContext();
        // Indexes past the end of the palette give null instead of throwing.
        return index < app.getColorEntries().size() ? app.getColorEntries().get(index).getBitmap() : null;
    }

    /**
     * @return bitmap of the color entry with given color, if any
     */
    public static Bitmap getPaletteBitmapById(Integer colorId) {
        // Compares by reference first, which also matches two nulls, then by value; the first
        // palette position that matches supplies the bitmap.
        List<Integer> ids = getColorIds();
        for (int i = 0; i < ids.size(); i++) {
            if (colorId == ids.get(i) || (colorId != null && colorId.equals(ids.get(i)))) {
                return getPaletteBitmap(i);
            }
        }
        return null;
    }

    /**
     * @return bitmaps of all color entries that have one, by color
     */
    public static final Map<Integer, Bitmap> getColorBitmaps() {
        // Entries without a bitmap are left out, so the map can hold fewer colors than the
        // palette.
        DesignCreatorApplication app = (DesignCreatorApplication) appContext.getApplicationContext();
        Map<Integer, Bitmap> bitmaps = new HashMap<>();
        for (PaletteColor entry : app.getColorEntries()) {
            if (entry.getBitmap() != null) {
                bitmaps.put(entry.getColor(), entry.getBitmap());
            }
        }
        return bitmaps;
    }

    /**
     * @return path to design zip file
     */
    public static String designFilePath(String name) {
        // Each design lives in a folder of its own name; for "rose" this gives
        // dataDir/rose/rose.dcz.
        return DesignCreatorApplication.getDataDirPath() + File.separator + name
                + File.separator + name + ".dcz";
    }

    public static void setImportUri(Uri uri) {
        importUri = uri;
    }

    public static Uri getImportUri() {
        return importUri;
    }

    public static int getGridHeight() {
        return gridHeight;
    }

    public static void setColorCount(int count) {
        colorCount = count;
    }

    public static int getColorCount() {
        return colorCount;
    }

    public static void setSelectedColorId(Integer colorId) {
        selectedColorId = colorId;
    }

    /**
     * Sets shape for cell painting
     */
    public static void setShape(Shape value) {
        shape = value;
    }

    /**
     * @param destZipFile design zip file
     * @return zip comment, or grid width, height and colors count read from the design file
     */
    public static String readDesignInfo(String destZipFile) {
        int colors = 0, h = 0, w = 0;
        // ZipFile.getComment needs API 19, so newer systems read the "WxHxC" comment that
        // saveDesign stores; any failure returns an empty string, and an archive without a comment
        // returns whatever ZipFile gives for a missing comment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try (ZipFile zipFile = new ZipFile(destZipFile)) {
                return zipFile.getComment();
            } catch (Exception e) {
                return "";
            }
        }
        //older systems: read the design file itself
        String content = null;
        try {
            // The text file inside the archive is named after the design folder, so the entry
            // looked for is "<name>.dct".
            String designName = resolveDesignName(destZipFile);
            FileInputStream is = new FileInputStream(destZipFile);
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                // Only the design text entry is read; palette bitmaps and other entries are passed
                // over.
                if (ze.getName().equals(designFileName(designName, null))) {
                    //design file found
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    zis.closeEntry();
                    content = new String(baos.toByteArray());
                    break;
                }
            }
            zis.close();
        } catch (Exception ignored) {
        }

        if (content != null) {
            String[] lines;
            String[] sizePart;
            // The part before the marker is the color table: for "#COLOR TABLE\nA 0\nB 1\n\n"
            // split on newlines drops trailing empty strings and leaves 3 items, so colors becomes
            // 2 once the heading is subtracted.
            lines = content.split("#DESIGN CONTENT\n");
            if (lines.length == 2) {
                colors = lines[0].split("\n").length - 1;
                // The first line after the marker is "W H SHAPE"; only the first two numbers are
                // used.
                sizePart = lines[1].split("\n")[0].split(" ");
                if (sizePart.length > 1) {
                    w = Integer.parseInt(sizePart[0]);
                    h = Integer.parseInt(sizePart[1]);
                }
            }
        }
        // Width, height and color count stay 0 when the file cannot be read or parsed, giving
        // "0x0x0".
        return String.valueOf(w) + "x" + String.valueOf(h) + "x" + String.valueOf(colors);
    }

    /**
     * @param reason dialog title
     * @param icon   icon from list of possible system icons
     */
    private void showErrorDialog(String reason, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_message))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                })
                .setTitle(reason)
                .setIcon(icon);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * @return selected color
     */
    public static Integer getSelectedColorId() {
        return selectedColorId;
    }

    /**
     * @return application status when can operate with user input
     */
    public static boolean isIdle() {
        // Reads the volatile busy flag, so a change made by setBusy on another thread is seen
        // here.
        return !busy;
    }

    /**
     * @param what what should be shown in toast
     */
    public static void showToast(int gravity, String what) {
        // A null message shows nothing; the application context lets any component call this
        // without an activity.
        if (what == null) {
            return;
        }
        Toast helper = Toast.makeText(appContext.getApplicationContext(), what, Toast.LENGTH_SHORT);
        helper.setGravity(gravity, 0, 0);
        helper.show();
    }

    /**
     * @return rect of a single cell
     */
    public static Rect getCellRect() {
        // Hexagon cells are 4/3 as wide as tall; with a base size of 30 this gives a 40x30 rect,
        // while other shapes give 30x30.
        float dilate = getShape() == Shape.HEXAGON ? (float) 4 / 3 : 1;
        return new Rect(0, 0, (int) (DesignView.getSquareSizeBase() * dilate), DesignView.getSquareSizeBase());
    }

    /**
     * @return set value as a shape for stitches
     */
    public static Shape getShape() {
        return shape;
    }

    /**
     * @return number of actions after which the design is autosaved
     */
    public static int getUnsavedLimit() {
        // The first entry of the autosave array is the default; a stored preference replaces it
        // and must be a decimal string, because Integer.parseInt throws otherwise.
        String[] values = appContext.getResources().getStringArray(R.array.autosaveArray);
        int defaultLimit = Integer.parseInt(values[0]);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (prefs != null) {
            String unsavedActions = prefs.getString("unsavedActions", String.valueOf(defaultLimit));
            //parse string to number
            defaultLimit = Integer.parseInt(unsavedActions);
        }
        return defaultLimit;
    }

    /**
     * Clears undo history
     */
    private void clearUndo() {
        // Resetting the index together with the stack keeps undoIndex within 0..undoStack.size().
        undoStack.clear();
        undoIndex = 0;
    }

    /**
     * Deletes files of the folder or creates it if it does not exist
     *
     * @param path path to the folder (or a file in it)
     */
    public static void clearFolder(String path) {
        try {
            File f = new File(path);
            // A path that does not exist yet is not a directory either, so a destination file of a
            // design not yet saved resolves to its folder, which the else branch then creates.
            if (!f.isDirectory()) {
                f = f.getParentFile();
            }
            if (f.exists()) {
                File[] files = f.listFiles();
                for (File file : files) {
                    file.delete();
                }
            } else {
                f.mkdirs();
            }
        } catch (Exception ex) {
            Log.e("Exception", "Clear folder failed: " + ex.toString());
        }
    }

    public static void runGc() {
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Simple memory check (24 bytes per cell)
     *
     * @param w width
     * @param h height
     * @return result of checking for given size and grid shape
     */
    public static boolean hasMemoryFor(final int w, final int h, Shape shape) {
        // Rhombus and triangle grids hold two cells per square, so the estimate doubles for them.
        int factor = shape == Shape.RHOMBUS || shape == Shape.TRIANGLE ? 2 : 1;
        // The 24L literal makes the product long, so large grids cannot overflow int here.
        long size = w * 24L * h * factor;
        final long vmHeapSize = Runtime.getRuntime().maxMemory();
        Log.i("Memory", "VM heap size,  bytes: " + vmHeapSize);
        Log.i("Memory", "Design size,   bytes: " + size);
        // Requires a fourfold margin: a 250x250 square grid is 1,500,000 bytes and needs a maximum
        // heap above 6,000,000 bytes.
        return vmHeapSize > size * 4;
    }

    /**
     * @param text  small text for which you have to fit size limits
     * @param width horizontal space available for text
     * @return the smallest text size at which the text reaches the width
     */
    private int fitTextSize(String text, float width) {
        // Grows the size one step at a time from 1 and stops at the first size whose measured
        // width reaches the given width, so the result is the smallest size at least that wide.
        int tryTextSize = 0;
        Paint p = new Paint();
        do {
            p.setTextSize(++tryTextSize);
        }
        while (p.measureText(text) < width);
        return tryTextSize;
    }

    /**
     * @param which    index of color entry
     * @param cellRect bounds of the icon
     * @param canvas   canvas
     */
    private final void drawIcon(Canvas canvas, int which, Rect cellRect) {
        // which is a palette position here, as passed by drawCellShapes, not an icon index.
        Drawable icon = null;
        //the icon for exact color will be drawn only if available
        if (which < colorEntries.size()) {
            Integer color = colorEntries.get(which).getColor();
            icon = getIconFor(color);
        }
        if (icon != null) {
            icon.setBounds(cellRect);
            icon.draw(canvas);
        }
    }

    /**
     * Draws lines for given rectangle region
     */
    private final void drawLines(Canvas canvas, int tileX, int tileY, int width, int height, int scale, int left, int top, List<Integer> colors) {
        //cloned to change color locally
        Paint p = DesignView.getLinePaint();
        Paint tmp = new Paint(p);
        // Region in grid coordinates used to pick only the segments that touch this tile.
        RectF cellsRegion = new RectF(tileX, tileY, tileX + width, tileY + height);
        canvas.save();
        //clipping to limit drawing when lines cross border
        canvas.clipRect(left, top, left + width * scale, top + height * scale);
        for (Integer color : colors) {
            if (color == Color.TRANSPARENT) {
                //skip transparent lines
                continue;
            }
            List<Line> pairs = designData.linesByColor.get(color);
            // The wrapper only prevents changes to the list while it is iterated here.
            pairs = Collections.unmodifiableList(pairs);
            tmp.setColor(color);
            for (Line sm : pairs) {
                RectF line = new RectF(sm.first.x, sm.first.y, sm.second.x, sm.second.y);
                // sort orders left/right and top/bottom, since a segment may run from right to
                // left or bottom to top and intersects needs ordered edges.
                line.sort();
                if (cellsRegion.intersects(line.left, line.top, line.right, line.bottom)) {
                    // The radius is in cells, so the stroke scales with the cell size.
                    tmp.setStrokeWidth(sm.getRadius() * scale);
                    // Grid to canvas mapping: with tileX 70, scale 30 and left 96, a point at x
                    // 72.5 lands at 96 + 2.5 * 30 = 171 px.
                    float x1 = left + (sm.first.x - tileX) * scale, y1 = top + (sm.first.y - tileY) * scale;
                    float x2 = left + (sm.second.x - tileX) * scale, y2 = top + (sm.second.y - tileY) * scale;
                    canvas.drawLine(x1, y1, x2, y2, tmp);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Draws the cells described by value and returns the paths of their color areas
     */
    private final Map<Integer, Path> drawCellShapes(int x, int y, String value, Canvas workCanvas, RenderConfig config, int left, int top) {
        Map<Integer, Path> areas = new HashMap<>();
        String[] strings = value.split(";");
        for (int i = 0; i < strings.length; i++) {
            //color index and fraction of each cell
            String[] items = strings[i].split(",");
            // Items that do not have exactly three parts are ignored.
            if (items.length == 3) {
                int color = Integer.parseInt(items[0]);
                // An index of -1 comes from a color without a palette entry, usually the ground
                // color, and draws nothing.
                if (color != -1) {
                    Rect cell;
                    int cx;
                    int cy;
                    // The fraction moves a cell within its square: cell size 30, x 3 and fraction
                    // 0.5 give left + 105.
                    cell = new Rect(left + (int) (config.cellSize * (x + Float.parseFloat(items[1]))),
                            top + (int) (config.cellSize * (y + Float.parseFloat(items[2]))),
                            0, 0);
                    cx = cell.left;
                    cy = cell.top;
                    // The rect is built from its corner first and then given its full size, since
                    // the offsets and the fraction decide the corner.
                    cell.set(cx, cy, cx + config.cellSize, cy + config.cellSize);

                    if (config.showColors) {
                        Path px = new Path();
                        //calculate path with coordinates shift
                        DesignView.addShape(cell, px, left, top, config.cellSize);

                        if (!px.isEmpty()) {
                            // The paint list is indexed by palette position, matching the color
                            // index in the cell string.
                            Paint fillPaint = DesignView.getPaintList().get(color);
                            Shader shader = fillPaint.getShader();
                            // Pattern shaders are moved to the corner of each shape, so a textured
                            // color starts its pattern at every cell instead of at the canvas
                            // origin.
                            if (shader != null) {
                                RectF bounds = new RectF();
                                px.computeBounds(bounds, true);
                                Matrix translationMatrix = new Matrix();
                                translationMatrix.postTranslate(bounds.left, bounds.top);
                                shader.setLocalMatrix(translationMatrix);
                            }
                            workCanvas.drawPath(px, fillPaint);

                            // Squares and circles get their grid from ruler lines, so only the
                            // other shapes draw their own outline here.
                            if (config.showGrid && shape != Shape.SQUARE && shape != Shape.CIRCLE) {
                                //shared paint object
                                workCanvas.drawPath(px, DesignView.getStrokePaint());
                            }

                            // Path.op needs API 19, so area outlines are collected only on such
                            // systems.
                            if (config.markColorAreas && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                //add each shape and then merge paths for one color area
                                if (shape == Shape.CIRCLE) {
                                    px = new Path();
                                    px.addRect(new RectF(cell), Path.Direction.CW);
                                }

                                // Union with the shapes already collected for this color in the
                                // same value, so one path per color is returned.
                                if (areas.containsKey(color)) {
                                    px.op(areas.get(color), Path.Op.UNION);
                                }
                                areas.put(color, px);
                            }
                        }
                    }

                    if (config.showIcons) {
                        // The shared iconRect is moved for each cell, centred in it by iconOffset,
                        // before the icon is drawn.
                        config.iconRect.offsetTo(cell.left + config.iconOffset, cell.top + config.iconOffset);
                        drawIcon(workCanvas, color, config.iconRect);
                    }
                }
            }
        }
        return areas;
    }

    /**
     * @return full path to preview file stored in each design folder
     */
    public static String getPreviewPath(String design) {
        // Each design folder keeps a preview.jpeg next to its archive.
        return DesignCreatorApplication.getDataDirPath() + File.separator + design + File.separator + "preview.jpeg";
    }

    /**
     * @param target string to find matches
     * @return path to specified design file if exists
     */
    public static String findDesignFile(String target) {
        // Searches only the direct subfolders of the data folder, one level deep, for a file whose
        // name equals target exactly, and returns its canonical path or an empty string.
        File files = new File(getDataDirPath());
        File[] list = files.listFiles();
        if (list == null) {
            return "";
        }
        for (File file : list) {
            if (!file.isDirectory()) {
                continue;
            }
            File[] sublist = file.listFiles();
            for (File f : sublist) {
                if (target.equals(f.getName())) {
                    try {
                        return f.getCanonicalPath();
                    } catch (Exception e) {
                        return "";
                    }
                }
            }
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private final void addPdfPage(Bitmap toBeDrawn, int pageIndex, int pageWidth, int pageHeight) {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                Math.max(pageWidth, toBeDrawn.getHeight()),
                Math.max(toBeDrawn.getHeight(), pageHeight), pageIndex).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        page.getCanvas().drawBitmap(toBeDrawn, Math.max((pageWidth - toBeDrawn.getWidth()) / 2, 0), 0, null);
        pdfDocument.finishPage(page);
    }

    public static void setSquareSize(int size) {
        squareSize = size;
    }

    public static int getGridWidthValue() {
        return gridWidth;
    }

    public final void resetDesignName() {
        // commit writes synchronously, so the stored name is updated before this returns.
        designName = "current";
        prefs.edit().putString("DesignName", designName).commit();
    }

    /**
     * Keeps a small copy of the bitmap as design preview
     */
    public final void setPreview(Bitmap bitmap) {
        // Fits the bitmap inside 50x50 and keeps its aspect ratio: a 400x200 bitmap gets scale
        // 0.125 and becomes 50x25.
        float scale = Math.min(50.0f / bitmap.getWidth(), 50.0f / bitmap.getHeight());
        preview = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(scale * bitmap.getHeight()), false);
    }

    public static ColorTiler.DitherType getColorModeValue() {
        return colorMode;
    }

    /**
     * Synchronized only against other calls of this method; most code in this class reads the
     * volatile field directly.
     */
    public synchronized PageStore getDesignData() {
        return designData;
    }

    public static final ExportOption getExportOption() {
        // As with the color reduce strength, the preference holds a displayed string compared with
        // the resource array.
        String[] formats = appContext.getResources().getStringArray(R.array.export_array);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String option = prefs == null ? formats[0] : prefs.getString("exportOption", formats[0]);
        if (option.equals(formats[0])) {
            return ExportOption.IMAGE_ARRAY;
        } else if (option.equals(formats[1])) {
            return ExportOption.IMAGE_UNITED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && option.equals(formats[2])) {
            return ExportOption.FILE_PDF;
        }
        return ExportOption.IMAGE_ARRAY;
    }

    /**
     * Starts connecting as soon as it is created, scans the file once the connection is up and
     * disconnects when the scan ends, so exported files show up in media apps without keeping the
     * connection.
     */
    private class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection connection;
        private File file;

        public MediaScanClient(Context context, File input) {
            file = input;
            connection = new MediaScannerConnection(context, this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String s, Uri uri) {
            connection.disconnect();
        }
    }

    /**
     * Shape for painting tile
     */
    public enum Shape {
        /**
         * Only RHOMBUS and TRIANGLE count two cells per grid square in getMaxCells and
         * hasMemoryFor.
         */
        SQUARE, CIRCLE, TRIANGLE, RHOMBUS, HEXAGON
    }

    /**
     * Image type for design preview and export results
     */
    public enum ExportOption {
        /**
         * IMAGE_ARRAY and FILE_PDF both render 70-cell tiles; only IMAGE_UNITED renders 50-cell
         * tiles merged into one image.
         */
        IMAGE_ARRAY, IMAGE_UNITED, FILE_PDF
    }

    /**
     * Snapshot of the tile layout and display preferences taken once per export, so every tile is
     * drawn with the same settings.
     */
    private final class RenderConfig {
        public final int cellCount;
        public final int rows;
        public final int columns;
        public final int cellSize;
        public final int iconSize;
        public final int iconOffset;
        public final boolean showColors;
        public final boolean showGrid;
        public final boolean showIcons;
        public final boolean markColorAreas;
        public final Rect iconRect;
        public final Paint textPaint;
        public final Paint strokePaint;

        /**
         * parts is the tile side in cells; rows counts tiles along the grid width and columns
         * tiles along the height: a 150x100 grid with parts 70 gives rows 3, columns 2 and 6
         * tiles.
         */
        public RenderConfig(double parts) {
            textPaint = new Paint();
            strokePaint = new Paint(DesignView.getStrokePaint());
            columns = (int) Math.ceil(gridHeight / parts);
            rows = (int) Math.ceil(gridWidth / parts);
            cellCount = columns * rows;
            cellSize = DesignView.getSquareSizeBase();
            // Icons take half a cell, or 0.4 for triangles: cell size 30 gives a 15 px icon offset
            // by 7, a triangle gives 12 px offset by 9.
            double dilate = Shape.TRIANGLE == getShape() ? 0.4 : 0.5;
            iconSize = (int) (dilate * cellSize);
            iconOffset = (cellSize - iconSize) / 2;
            iconRect = new Rect(0, 0, iconSize, iconSize);
            // Read from prefs, so a preference change affects the next export only.
            showColors = prefs.getBoolean("colorsSwitch", true);
            showGrid = prefs.getBoolean("gridSwitch", true);
            markColorAreas = prefs.getBoolean("markColorAreas", true);
            showIcons = prefs.getBoolean("iconsSwitch", true);

            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(iconSize);

            // Outlines of merged color areas are drawn with this wider copy, leaving the shared
            // stroke paint unchanged.
            strokePaint.setStrokeWidth(4);
        }

    }

    /**
     * Starts autosave after the configured number of unsaved actions
     */
    final void tickAutosave() {
        if (autosaveCounter < getUnsavedLimit()) {
            autosaveCounter++;
        } else {
            autosaveCounter = 0;
            AutosaveService.startSave(getApplicationContext());
        }
    }

    /**
     * @return max number of cells according to grid size and shape
     */
    public int getMaxCells() {
        // A 100x100 triangle grid gives 20000; open and save use this as the 100 % mark of their
        // progress.
        return gridWidth * gridHeight * (shape == Shape.RHOMBUS || shape == Shape.TRIANGLE ? 2 : 1);
    }

    /**
     * Keeps the entry's palette position, count and icon index, and moves its cell and line lists
     * to the new color key, so the cells themselves are untouched.
     */
    public void replaceColor(int entryIndex, Integer replaceColor) {
        // A colour already in the design keeps its own cells and lines: the replacement is refused.
        if (designData.cellsByColor.containsKey(replaceColor)) {
            return;
        }
        // Values are read before the entry is replaced, since the old color is needed to move the
        // lists below.
        int iconIndex = colorEntries.get(entryIndex).getIconIndex();
        int cells = colorEntries.get(entryIndex).getCount();
        Integer color = colorEntries.get(entryIndex).getColor();
        colorEntries.set(entryIndex, new PaletteColor(replaceColor, cells, iconIndex));
        // The cell and line lists move to the new key.
        designData.cellsByColor.put(replaceColor, designData.cellsByColor.remove(color));
        designData.linesByColor.put(replaceColor, designData.linesByColor.remove(color));
        // Paints are rebuilt because the paint list follows palette colors.
        DesignView.initPaints(this);
        //reset selection in Palette
        selectedColorId = Color.TRANSPARENT;
    }

    /**
     * The icon is looked up in the currently active list; an icon not from that list gives index
     * -1, which getIconFor treats as no icon.
     */
    public void setEntryIcon(int position, Drawable icon) {
        int which = icons.indexOf(icon);
        Integer color = colorEntries.get(position).getColor();
        int cells = colorEntries.get(position).getCount();
        colorEntries.set(position, new PaletteColor(color, cells, which));
    }

    /**
     * @param data action to be undone later
     */
    public final void addAction(PlaceholderHolder data) {
        // Actions above undoIndex were undone; a new action drops them, so redo is no longer
        // possible past this point.
        while (undoStack.size() > undoIndex) {
            undoStack.pop();
        }

        undoStack.push(data);

        // The history keeps at most 50 actions: with 50 stored, pushing one more removes the
        // oldest, leaving 50 and undoIndex 50.
        if (undoStack.size() > 50) {
            undoStack.remove(undoStack.firstElement());
        }

        undoIndex = undoStack.size();

        // Every recorded action counts toward autosave, and the buttons are refreshed, which
        // requires both buttons to be set.
        tickAutosave();
        updateButtons();
    }

    public boolean isEntryLocked(Integer colorId) {
        // Answers for the first palette entry with this color; a color not in the palette is never
        // locked.
        for (PaletteColor entry : colorEntries) {
            if (entry.getColor().equals(colorId)) {
                return entry.isSelected();
            }
        }
        return false;
    }

    /**
     * @return true if any color entry is selected
     */
    public final boolean allEntriesLocked() {
        // True as soon as any entry is selected, false for an empty palette.
        boolean locked = false;
        for (PaletteColor pc : colorEntries) {
            locked = locked || pc.isSelected();
        }
        return locked;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, since static helpers used below and from other classes read resources and
        // preferences through it.
        appContext = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //returns name of design or empty string
        designName = prefs.getString("DesignName", "");

        //Android 7+: allow sharing file:// URIs
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Icons are loaded before the inverted or normal list is chosen from the saved preference.
        loadIcons();
        setIconsInverted(prefs.getBoolean("iconsInvertSwitch", false));

        // Initialises the ads SDK with the app id from resources.
        MobileAds.initialize(getApplicationContext(),
                getString(R.string.id_ad_app));

    }

    /**
     * Opens archive with compressed design and additional information,
     * notifies about opening progress
     *
     * @param source   path to design file, from which opening starts
     * @param progress task where progress should be notified
     */
    public void openDesign(String source, MainActivity.DesignTask progress) {
        // Opening the current design's own archive leaves the folder alone, since that archive
        // lives inside it; any other design starts from an emptied folder.
        if (!source.equals(designFilePath("current"))) {
            clearFolder(getCurrentDir());
        }

        unzip(source, getCurrentDir());
        long elapsed = System.currentTimeMillis();
        BufferedReader fin = null;

        try {
            // The text file is taken from the current folder under the design's name, for example
            // dataDir/current/rose.dct for a source in the rose folder.
            File design = new File(designFileName(resolveDesignName(source), "current"));
            if (!design.exists()) {
                throw new Exception();
            }
            FileInputStream fis = new FileInputStream(design);
            fin = new BufferedReader(new InputStreamReader(fis));
            //restore colors
            String header = fin.readLine();
            // State is reset only after the first line confirms the format, so a file of another
            // kind throws before the loaded design is cleared.
            if (header.startsWith("#COLOR TABLE")) {
                designData.clear();
                colorEntries.clear();
                clearUndo();
                selectedColorId = Color.TRANSPARENT;
                // Left empty until saveDesignName runs at the end, so a failed open does not keep
                // the old name.
                designName = "";
                //default
                ClipboardFragment.setClipMode(ClipboardFragment.ClipMode.COPY);
            } else {
                throw new Exception();
            }

            String line;
            Long rgb;
            //palette lines: rgb value and icon index
            while (true) {
                line = fin.readLine();
                if (line.startsWith("#DESIGN CONTENT")) {
                    break;
                }
                try {
                    // Colors are stored unsigned, so Long is used and intValue restores the signed
                    // value: 4294901760 becomes -65536, which is Color.RED.
                    rgb = Long.parseLong(line.split(" ")[0]);
                    int flag = Integer.parseInt(line.split(" ")[1]);
                    PaletteColor newColor = new PaletteColor(rgb.intValue(), 0, flag);
                    colorEntries.add(newColor);
                    designData.cellsByColor.put(rgb.intValue(), new ArrayList<>());
                    designData.linesByColor.put(rgb.intValue(), new ArrayList<>());
                } catch (NumberFormatException nf) {
                    //not a palette line
                }
            }
            //ground color
            designData.cellsByColor.put(Color.TRANSPARENT, new ArrayList<>());
            designData.linesByColor.put(Color.TRANSPARENT, new ArrayList<>());
            //general design information
            String metaLine = fin.readLine();
            String[] buffer = metaLine.split(" ");
            //restore previous design size and shape
            if (buffer.length > 2) {
                int designWidth = Integer.parseInt(buffer[0]);
                int designHeight = Integer.parseInt(buffer[1]);
                Shape designShape = Shape.valueOf(buffer[2]);
                boolean hasMemory = hasMemoryFor(designWidth, designHeight, designShape);
                boolean belowLimit = designWidth <= 250 && designHeight <= 250;
                if (!hasMemory || !belowLimit) {
                    designData.clear();
                    colorEntries.clear();
                    String message = null;
                    if (!hasMemory) {
                        message = getAppContext().getString(R.string.low_memory);
                    } else if (!belowLimit) {
                        message = getAppContext().getString(R.string.exceeds_limits);
                    }
                    // Without a task the toast is shown at once; with one, the message waits until
                    // background work ends.
                    if (progress == null) {
                        showToast(Gravity.CENTER, message);
                    } else {
                        //to be shown after background work completion
                        progress.setErrorMessage(message);
                    }
                    // Throwing jumps to the catch below, skipping cell parsing and saveDesignName.
                    throw new Exception();
                }
                // Grid size and shape are set before getMaxCells, which reads them.
                setGridWidth(designWidth);
                setGridHeight(designHeight);
                setShape(designShape);
            }
            int all = getMaxCells();
            //actual data content
            line = fin.readLine();
            int done = 0;
            while (line != null) {
                String[] items = line.split("\t");
                // A line with two tab-separated values starts a cell block "colorIndex\tcount";
                // any other line is a line segment.
                if (items.length == 2) {
                    //color index followed by count of its cells
                    int colorIndex = Integer.valueOf(items[0]);
                    int parts = Integer.valueOf(items[1]);
                    // Index -1 marks cells of a color without a palette entry, stored under 0,
                    // which is Color.TRANSPARENT.
                    Integer colorId = colorIndex == -1 ? 0 : colorEntries.get(colorIndex).getColor();
                    int read = 0;
                    // Cell lines hold up to ten tab-separated cells each, so reading stops once
                    // the cells read reach the announced count.
                    while (read < parts) {
                        String cellLine = fin.readLine();
                        // A file that ends before all announced cells are read ends the loop.
                        if (cellLine == null) {
                            break;
                        }
                        try {
                            String[] cells = cellLine.split("\t");
                            read += cells.length;
                            done += cells.length;
                            // Progress is sent only when the running count is an exact multiple of
                            // 1 % of all cells: with 10000 cells, at 100, 200 and so on.
                            if (progress != null && done % (all * 0.01) == 0) {
                                progress.reportProgress(done * 100 / all);
                            }
                            for (String cellValue : cells) {
                                designData.cellsByColor.get(colorId).add(GridCell.parse(cellValue));
                            }
                        } catch (Exception e) {
                            //broken line is skipped
                        }
                    }
                } else {
                    String[] strings = line.split(" ");
                    // Segment lines are "x1 y1 x2 y2 colorIndex radius"; lines with fewer than six
                    // fields are ignored.
                    if (strings.length >= 6) {
                        float x1 = Float.parseFloat(strings[0]);
                        float y1 = Float.parseFloat(strings[1]);
                        float x2 = Float.parseFloat(strings[2]);
                        float y2 = Float.parseFloat(strings[3]);
                        float r = Float.parseFloat(strings[5]);
                        Line segment = new Line(new PointF(x1, y1), new PointF(x2, y2), r);
                        try {
                            // An index of -1 or one past the palette throws, and the segment then
                            // goes to the ground color's list.
                            int colorIndex = Integer.parseInt(strings[4]);
                            Integer color = colorEntries.get(colorIndex).getColor();
                            designData.linesByColor.get(color).add(segment);
                        } catch (Exception none) {
                            designData.linesByColor.get(Color.TRANSPARENT).add(segment);
                        }
                    }
                }
                line = fin.readLine();
            }
            // Selection state belongs to the previous design, so it is reset before the name is
            // stored.
            DesignView.clearSelectionOrigin();
            saveDesignName(source);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ignored) {
            }
        }
        // Only logs the duration, and does so whether opening succeeded or not.
        elapsed = System.currentTimeMillis() - elapsed;
        Log.i("Open design, seconds", String.valueOf(elapsed / 1000d));
    }

    public void updateButtons() {
        // Undo needs at least one applied action; redo needs undone actions above the index.
        undoButton.setEnabled(undoIndex != 0);
        redoButton.setEnabled(undoIndex != undoStack.size());
        if (redoButton.isEnabled()) {
            redoButton.getBackground().setColorFilter(null);
        } else {
            // Disabled buttons get a gray SRC_IN tint over their background; enabled ones have the
            // filter cleared.
            redoButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        if (undoButton.isEnabled()) {
            undoButton.getBackground().setColorFilter(null);
        } else {
            undoButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Extracts each file entry into dir under its entry name; only one level of folder is created
     * for directory entries, and errors are printed, leaving whatever was written so far.
     */
    public void unzip(String zipFile, String dir) {
        try {
            ZipInputStream zis;
            FileInputStream fin = new FileInputStream(zipFile);
            zis = new ZipInputStream(fin);
            ZipEntry ze;
            // The trailing separator makes the prefix check match only this folder, not a sibling
            // such as "current2".
            String targetDir = new File(dir).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                String pathToFile = dir + File.separator + ze.getName();
                File f = new File(pathToFile);
                //skip entries that would land outside the target folder
                if (!f.getCanonicalPath().startsWith(targetDir)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    if (!f.exists()) {
                        f.mkdir();
                    }
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(pathToFile);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                    fout.write(buffer, 0, len);
                }
                zis.closeEntry();
                fout.close();
            }
            zis.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Saves design into a zip file, notifies about saving progress
     *
     * @param destZipFile path to design
     * @param progress    task for reporting progress
     */
    public void saveDesign(String destZipFile, MainActivity.DesignTask progress) {
        //nothing to write or no file to write to
        if (designData.isEmpty() || destZipFile == null) {
            return;
        }
        long elapsed = System.currentTimeMillis();
        try {
            //clear folder of recent design before resaving
            clearFolder(getCurrentDir());
            String designFile = resolveDesignName(destZipFile);
            // The text file is written into the current folder under the destination's design name
            // and zipped from there.
            String designPath = designFileName(designFile, "current");
            File file = new File(designPath);
            file.createNewFile();
            FileOutputStream fout = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fout);
            osw.append("#COLOR TABLE\n");

            //unsigned rgb value and icon index of each color
            List<Integer> colors = new ArrayList<>();
            for (int i = 0; i < colorEntries.size(); i++) {
                Integer color = colorEntries.get(i).getColor();
                colors.add(color);
                // Masking with 0xFFFFFFFFL writes the color unsigned: Color.RED, -65536, becomes
                // 4294901760; the second value is the icon index.
                osw.append(String.valueOf(color & 0xFFFFFFFFL) + " " + String.valueOf(indexOfColor(color)) + "\n");
            }
            // Blank line read back by openDesign as a non-number and skipped.
            osw.append("\n");
            osw.append("#DESIGN CONTENT" + "\n");
            osw.append(String.valueOf(gridWidth) + " " + String.valueOf(gridHeight) + " " + getShape().toString() + "\n");
            //actual data
            int all = getMaxCells();
            int parts = 0;
            // Colors without a palette entry, such as the ground color when it has none, are
            // written with index -1.
            for (Integer key : designData.cellsByColor.keySet()) {
                int i = colors.indexOf(key);
                List<GridCell> values = designData.cellsByColor.get(key);
                //color index followed by count of cells
                osw.append(String.valueOf(i) + "\t" + values.size() + "\n");

                //up to 10 cells per line
                String cell = "";
                String sub;
                for (int v = 0; v < values.size(); v++) {
                    sub = values.get(v).toString();

                    // Cells are grouped ten to a line: index 0 of a group starts a new line and
                    // index 9 writes it, so 23 cells give lines of 10, 10 and 3.
                    if (v % 10 == 0) {
                        cell = sub;
                    } else {
                        cell += "\t" + sub;

                        if (v % 10 == 9) {
                            osw.append(cell + "\n");
                        }
                    }

                    parts++;
                    if (progress != null && parts % (all * 0.01) == 0) {
                        progress.reportProgress(parts * 100 / all);
                    }
                }
                // Writes the last, shorter group; a color without cells writes only its header.
                if (!cell.isEmpty()) {
                    osw.append(cell + "\n");
                }
            }

            //start x, start y, end x, end y, color index, stroke width
            for (Integer key : designData.linesByColor.keySet()) {
                List<Line> data = designData.linesByColor.get(key);

                for (Line z : data) {
                    osw.append(String.valueOf(z.first.x) + " " + String.valueOf(z.first.y)
                            + " " + String.valueOf(z.second.x) + " " + String.valueOf(z.second.y)
                            + " " + String.valueOf(colors.indexOf(key))
                            + " " + String.valueOf(z.getRadius()) + "\n");
                }
            }
            osw.append("\n");
            osw.close();
            fout.close();

            List<String> inputFiles = new ArrayList<>();
            inputFiles.add(designPath);

            //save color bitmaps
            Bitmap bitmap;
            for (int i = 0; i < colors.size(); i++) {
                bitmap = getPaletteBitmap(i);
                if (bitmap != null) {
                    // Each palette bitmap is written as a PNG under a path derived from its color
                    // and added to the archive.
                    String path = PaletteColor.filePath(colors.get(i));
                    FileOutputStream bitmapOut = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapOut);
                    bitmapOut.close();
                    inputFiles.add(path);
                }
            }
            //clear the folder of a named design before writing
            if (!designFile.equals("current")) {
                clearFolder(destZipFile);
            }
            // The name is stored before savePreview, which builds its path from getDesignName.
            saveDesignName(destZipFile);
            savePreview();
            //summary stored as zip comment
            String comment = gridWidth + "x" + gridHeight + "x" + colorEntries.size();
            zipFiles(inputFiles, destZipFile, comment);
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        elapsed = System.currentTimeMillis() - elapsed;
        Log.i("Save design, seconds", String.valueOf(elapsed / 1000d));
    }

    /**
     * Builds a [gridWidth][gridHeight] array where each square holds the "paletteIndex,fx,fy"
     * strings of its cells joined by ";", for example "2,0.0,0.0;5,0.5,0.0" for two triangles.
     */
    private String[][] buildCellStrings() {
        //cells of the whole grid as strings
        String[][] array2d = new String[gridWidth][gridHeight];
        int cell;
        List<Integer> colors = new ArrayList<>();
        for (PaletteColor entry : colorEntries) {
            colors.add(entry.getColor());
        }
        //each cell holds color index and fraction, separated by ";"
        for (Integer color : designData.cellsByColor.keySet()) {
            // indexOf gives -1 for colors outside the palette, which drawCellShapes skips.
            cell = colors.indexOf(color);
            List<GridCell> points = designData.cellsByColor.get(color);
            for (GridCell p : points) {
                String fraction = String.valueOf(cell) + "," + p.getFraction().x + "," + p.getFraction().y;
                try {
                    String piece = array2d[p.x][p.y];
                    if (piece == null) {
                        piece = fraction;
                    } else {
                        piece += ";" + fraction;
                    }
                    array2d[p.x][p.y] = piece;
                } catch (ArrayIndexOutOfBoundsException index) {
                    index.printStackTrace();
                }
            }
        }
        return array2d;
    }

    private Uri writeImage(String fileName, ByteArrayOutputStream bas) {
        if (fileName == null) {
            return null;
        }
        File file = new File(fileName);
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bas.toByteArray());
            fileOutputStream.close();
        } catch (IOException ex) {
            return null;
        }
        new MediaScanClient(getApplicationContext(), file);
        return Uri.fromFile(file);
    }

    /**
     * Progress steps are fixed at 1, 15, 30 and 90 around the stages, whatever the design size.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void exportDesign(MainActivity.DesignTask progress) {
        if (progress != null) {
            progress.reportProgress(1);
        }
        ByteArrayOutputStream bas;
        ExportOption option = getExportOption();
        // Created before the sheets are drawn, since they add pages to it when it is set.
        pdfDocument = option == ExportOption.FILE_PDF ? new PdfDocument() : null;

        drawPreviewSheet();
        if (progress != null) {
            progress.reportProgress(15);
        }
        drawPalette();
        if (progress != null) {
            progress.reportProgress(30);
        }
        // Both the image array and PDF options use the 70-cell tiles.
        if (option != ExportOption.IMAGE_UNITED) {
            renderSeparateImages();
        } else {
            renderUnitedImages();
        }
        if (progress != null) {
            progress.reportProgress(90);
        }

        // The whole PDF is written to memory first, then to dataDir/name/name.pdf.
        if (pdfDocument != null) {
            bas = new ByteArrayOutputStream();
            try {
                pdfDocument.writeTo(bas);
            } catch (IOException ex) {
            }
            pdfDocument.close();
            writeImage(getDataDirPath() + File.separator + designName + File.separator + designName + ".pdf", bas);
        }

    }

    /**
     * JPEG quality 25 keeps the small preview file light; write errors are printed and the stream
     * closed in any case.
     */
    private void savePreview() {
        if (preview == null) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(getPreviewPath(getDesignName()));
            preview.compress(Bitmap.CompressFormat.JPEG, 25, fileOutputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the whole design on one 1200 px wide sheet with a header, and for tiled exports marks
     * where each tile starts.
     */
    private void drawPreviewSheet() {
        Bitmap bitmap;
        ByteArrayOutputStream bas;
        int width = 1200;
        int height = 1200;
        int margin = 48;
        int titleSize = 40;
        String title = getString(R.string.design_location);
        String value = designFilePath(getDesignName());
        String info = title + ": " + value;
        //the location line must fit into the sheet width
        int rowHeight = Math.min(fitTextSize(info, width - 2 * margin), 30);
        // Room for the title and three text rows plus the margin.
        int headerHeight = measureLineHeight(titleSize, rowHeight, 3) + margin;
        // ARGB_4444 uses two bytes per pixel, half of ARGB_8888, for these large sheets.
        bitmap = Bitmap.createBitmap(width, headerHeight + height + margin, Bitmap.Config.ARGB_4444);
        Canvas fixedCanvas = new Canvas(bitmap);
        fixedCanvas.drawColor(Color.WHITE);

        String label = getAppLabel();
        Rect textRect = new Rect();
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        p.setTextSize(titleSize);
        p.getTextBounds(label, 0, label.length(), textRect);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), (int) p.getFontSpacing());
        // Centres the label by subtracting its bounds' centre from the centre of the title band.
        int xCrd = rect.centerX() - textRect.centerX();
        fixedCanvas.drawText(label, xCrd, rect.centerY() - textRect.centerY(), p);
        //draw app icon left of the label
        Drawable icon = getPackageManager().getApplicationIcon(DesignCreatorApplication.getAppContext().getApplicationInfo());
        // The app icon is a titleSize square placed 5 px left of the label and sitting on the
        // first line's baseline band.
        icon.setBounds(xCrd - titleSize - 5, (int) p.getFontSpacing() - titleSize, xCrd - 5, (int) p.getFontSpacing());
        icon.draw(fixedCanvas);

        //multiline text with additional information
        int y1 = (int) p.getFontSpacing();
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        p.setTextSize(rowHeight);
        int y2 = y1 + (int) p.getFontSpacing();
        fixedCanvas.drawText(getString(R.string.design_name) + ": " + designName, margin, y2, p);
        y2 += (int) p.getFontSpacing();
        fixedCanvas.drawText(getString(R.string.design_title) + ": " + String.valueOf(gridWidth) + "x" + String.valueOf(gridHeight), margin, y2, p);
        y2 += (int) p.getFontSpacing();
        fixedCanvas.drawText(getString(R.string.design_location) + ": " + designFilePath(getDesignName()), margin, y2, p);

        final List<Paint> paintList = DesignView.getPaintList();
        //fit the whole grid into the sheet
        int cellSize = Math.min((width - 2 * margin) / gridWidth, (width - 2 * margin) / gridHeight);
        List<Integer> colors = getColorIds();
        //frame around the pattern
        p.setColor(Color.DKGRAY);
        // Paint fills by default, so this draws a dark gray area 10 px larger than the grid on
        // each side, on which cells are then painted.
        fixedCanvas.drawRect(new Rect(margin - 10, headerHeight - 10, margin + gridWidth * cellSize + 10, headerHeight + gridHeight * cellSize + 10), p);
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        int id = 0;
        Rect cellRect = new Rect(0, 0, cellSize, cellSize);
        // The paint index follows the palette position, also past a ground color entry.
        for (Integer color : colors) {
            if (color == Color.TRANSPARENT) {
                //skip ground color
                id++;
                continue;
            }
            List<GridCell> shapes = designData.cellsByColor.get(color);
            Path total = new Path();

            // All cells of one color go into one path and are filled with a single draw call.
            for (GridCell p2 : shapes) {
                cellRect.offsetTo((int) (margin + cellSize * (p2.x + p2.getFraction().x)), (int) (headerHeight + cellSize * (p2.y + p2.getFraction().y)));
                DesignView.addShape(cellRect, total, margin, headerHeight, cellSize);
            }
            fillPaint.setColor(paintList.get(id).getColor());
            fixedCanvas.drawPath(total, fillPaint);
            id++;
        }
        Paint tmp = new Paint(DesignView.getLinePaint());
        for (Integer color : colors) {
            List<Line> pairs = designData.linesByColor.get(color);
            pairs = Collections.unmodifiableList(pairs);
            tmp.setColor(color);
            for (Line sm : pairs) {
                float x1 = margin + cellSize * sm.first.x, ly1 = cellSize * sm.first.y;
                float x2 = margin + cellSize * sm.second.x, ly2 = cellSize * sm.second.y;
                // Strokes never get thinner than 1 px, even on small sheets.
                tmp.setStrokeWidth(Math.max(1, cellSize * sm.getRadius()));
                fixedCanvas.drawLine(x1, ly1 + headerHeight, x2, ly2 + headerHeight, tmp);
            }

        }

        // White lines every 70 cells show the tile split used by renderSeparateImages.
        if (getExportOption() != ExportOption.IMAGE_UNITED) {
            //divide chart into parts 70x70
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2);
            int factor = 70 * cellSize;
            width = cellSize * gridWidth;
            height = cellSize * gridHeight;

            for (int x = margin + factor; x < margin + width; x += factor) {
                fixedCanvas.drawLine(x, headerHeight, x, headerHeight + height, paint);
            }
            for (int y = headerHeight + factor; y < headerHeight + height; y += factor) {
                fixedCanvas.drawLine(margin, y, margin + width, y, paint);
            }
            //label each part with its position or its PDF page number

            p.setColor(Color.BLACK);
            // PDF page numbers start at 3, after the preview sheet and the palette; tiles are
            // labelled x-outer, y-inner, the same order as the tile index in renderSeparateImages,
            // so each label is that tile's page k + 3.
            int last = 3;
            for (int x = margin; x < margin + width; x += factor) {
                for (int y = headerHeight; y < headerHeight + height; y += factor) {
                    String col;
                    if (pdfDocument == null) {
                        // Without a PDF the label is the tile's cell origin, as in the tile file
                        // names.
                        col = String.valueOf((x - margin) / cellSize) + "x" + String.valueOf((y - headerHeight) / cellSize);
                    } else {
                        col = String.valueOf(last++);
                    }
                    p.getTextBounds(col, 0, col.length(), textRect);
                    // A white rounded box with 4 px padding goes under each label so it stays
                    // readable on the pattern.
                    textRect.offsetTo(x + 5 + 2, (int) (y + p.getFontSpacing() - textRect.height()));
                    textRect.inset(-4, -4);
                    fixedCanvas.drawRoundRect(new RectF(textRect), 3, 3, paint);
                    fixedCanvas.drawText(col, x + 5, y + p.getFontSpacing(), p);
                }
            }
        }

        if (pdfDocument != null) {
            // The preview sheet is page 1 of the PDF.
            addPdfPage(bitmap, 1, 2400, 2400);
        } else {
            bas = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);
            String fileName = getDataDirPath() + File.separator + designName + File.separator + designName + "-preview.png";
            writeImage(fileName, bas);
        }

        // Bitmaps are freed right away because the next stage allocates another large one.
        bitmap.recycle();
        runGc();
    }

    /**
     * Lists every palette entry with icon, swatch, label and count in two columns below a title.
     */
    private void drawPalette() {
        Bitmap bitmap;
        ByteArrayOutputStream bas;
        int width, height;
        int cellSize = DesignView.getSquareSizeBase();

        width = 1144;
        int margin = 48;
        int titleSize = 40;
        int rowHeight = 30;
        // Room for the title and one text row plus the margin.
        int headerHeight = measureLineHeight(titleSize, rowHeight, 2) + margin;
        // One cell of height per entry, though entries are laid out two per row on every second
        // row, so 5 entries at 30 px give 150 px with rows at 0, 60 and 120.
        height = cellSize * colorEntries.size();
        bitmap = Bitmap.createBitmap(width, headerHeight + height + margin, Bitmap.Config.ARGB_4444);
        Canvas fixedCanvas = new Canvas(bitmap);
        fixedCanvas.drawColor(Color.WHITE);

        //centered title
        String label = getString(R.string.color_reference_sheet);
        Rect textRect = new Rect();
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        p.setTextSize(titleSize);
        p.getTextBounds(label, 0, label.length(), textRect);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), (int) p.getFontSpacing());
        fixedCanvas.drawText(label, rect.centerX() - textRect.centerX(), rect.centerY() - textRect.centerY(), p);

        int y1 = (int) p.getFontSpacing();
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        p.setTextSize(rowHeight);
        int y2 = y1 + (int) p.getFontSpacing();
        fixedCanvas.drawText(getString(R.string.grid_color_count) + ": " + String.valueOf(colorEntries.size()), margin, y2, p);

        // Counts include both cells and lines.
        refreshCellCounts();
        // Uses the smallest size among all labels, fitted into the width left in a column, so all
        // labels share one size.
        int minTextSize = 500;
        for (PaletteColor color : colorEntries) {
            int fit = fitTextSize(color.getLabel() + " (" + String.valueOf(color.getCount()) + ")", 500 - 2 * cellSize - 5 - margin);
            if (fit < minTextSize) {
                minTextSize = fit;
            }
        }
        // Text also stays no larger than the size at which "W9" fills one cell.
        int pasteLabelTextSize = fitTextSize("W9", cellSize);
        p.setTextSize(minTextSize < pasteLabelTextSize ? minTextSize : pasteLabelTextSize);
        //use cached paints
        List<Paint> paintList = DesignView.getPaintList();
        Rect cellRect = getCellRect();
        for (int i = 0; i < colorEntries.size(); i++) {
            PaletteColor color = colorEntries.get(i);
            //two columns
            int left = (i % 2 == 0 ? margin : 596);
            // Entry pairs share a row and every second row is left blank: with cell size 30, entry
            // 3 gets r = (626, header + 60, 656, header + 90).
            Rect r = new Rect(left + cellSize, headerHeight + (i / 2 * 2) * cellSize, left + 2 * cellSize, headerHeight + (i / 2 * 2 + 1) * cellSize);

            // Shaders are built for the shape's cell rect, so they are rescaled to the square
            // swatch: a hexagon at base 30 has a 40x30 rect, giving scaleX 0.75.
            float scaleX = (float) cellSize / cellRect.width();
            float scaleY = (float) cellSize / cellRect.height();
            // Entries beyond the paint list fall back to a plain Paint.
            Paint iconPaint = i < paintList.size() ? paintList.get(i) : new Paint();
            Shader shader = iconPaint.getShader();
            if (shader != null) {
                //rescaling bitmap shader
                Matrix translationMatrix = new Matrix();
                translationMatrix.setScale(scaleX, scaleY);
                translationMatrix.postTranslate(r.left, r.top);
                shader.setLocalMatrix(translationMatrix);
            }
            fixedCanvas.drawRect(r, iconPaint);
            Drawable icon = getIconFor(color.getColor());
            if (icon != null) {
                Rect drawableRect = new Rect(r);
                // The icon sits one cell to the left of the swatch.
                drawableRect.offset(-cellSize, 0);
                icon.setBounds(drawableRect);
                icon.draw(fixedCanvas);
            }

            String text = color.getLabel() + " (" + String.valueOf(color.getCount()) + ")";
            // Baseline at three quarters of the cell height.
            fixedCanvas.drawText(text, r.right + 5, r.top + (int) (0.75 * cellSize), p);
        }

        if (pdfDocument != null) {
            // The palette is page 2 of the PDF.
            addPdfPage(bitmap, 2, 2400, 2400);
        } else {
            bas = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);
            String fileName = getDataDirPath() + File.separator + designName + File.separator + designName + "-palette.png";
            writeImage(fileName, bas);
        }
        bitmap.recycle();
        runGc();
    }

    /**
     * Splits the grid into 70x70-cell tiles, numbered xi * columns + yi so tiles go down each
     * column first; a 150x100 grid gives columns 2, and the tile covering x 140..149, y 70..99 is
     * index 5.
     */
    private final void renderSeparateImages() {
        Bitmap tile;

        String[][] array2d = buildCellStrings();

        ByteArrayOutputStream bas;
        final RenderConfig config = new RenderConfig(70);
        // Each tile gets a 70x70 slot array; squares outside the grid stay null and are not drawn.
        String[][][] arrays = new String[config.cellCount][70][70];
        List<Pair<Integer, Integer>> areaCoordinates = new ArrayList<>();
        //area sizes for fine edges
        List<Pair<Integer, Integer>> areaSizes = new ArrayList<>();
        for (int i = 0; i < config.cellCount; i++) {
            areaSizes.add(Pair.create(0, 0));
        }
        int x, y;
        int index;
        int xi, yi;
        int dx, dy;
        //split the grid into 70x70 parts
        for (x = 0; x < gridWidth; x++) {
            xi = x / 70;
            for (y = 0; y < gridHeight; y++) {
                yi = y / 70;
                index = xi * config.columns + yi;
                dx = x % 70;
                dy = y % 70;
                arrays[index][dx][dy] = array2d[x][y];
                //collect (x,y)
                if (dx == 0 && dy == 0) {
                    areaCoordinates.add(Pair.create(x, y));
                }
                // The last square visited in a tile is its largest x and y, so the final value is
                // the tile's size: 10x30 for the 150x100 grid's last tile.
                areaSizes.set(index, Pair.create(dx + 1, dy + 1));
            }
        }

        List<Integer> colors = getColorIds();
        for (int k = 0; k < config.cellCount; k++) {
            // Every tile has room for 70 cells plus 192 px across and 96 px down, also when its
            // grid part is smaller.
            tile = Bitmap.createBitmap(70 * config.cellSize + 3 * 64, 70 * config.cellSize + 96, Bitmap.Config.ARGB_4444);
            Canvas workCanvas = new Canvas(tile);
            workCanvas.drawColor(Color.WHITE);
            //store all clipped paths
            Map<Integer, Path> areas = new HashMap<>();
            for (x = 0; x < areaSizes.get(k).first; x++) {
                for (y = 0; y < areaSizes.get(k).second; y++) {
                    // Null means no cell in this square; each value is drawn with the tile's 96 px
                    // left and 48 px top offsets.
                    String value = arrays[k][x][y];
                    if (value != null) {
                        //left border (96) and top border (48)
                        String[] strings = value.split(";");
                        for (int i = 0; i < strings.length; i++) {
                            String[] items = strings[i].split(",");
                            if (items.length == 3) {
                                Map<Integer, Path> px = drawCellShapes(x, y, value, workCanvas, config, 3 * 32, 48);
                                if (config.markColorAreas) {
                                    mergePaths(areas, px);
                                }
                            }
                        }
                    }
                }
            }
            //draw lines according to current x and y shifts
            int xShift = areaCoordinates.get(k).first;
            int yShift = areaCoordinates.get(k).second;
            int xSize = areaSizes.get(k).first;
            int ySize = areaSizes.get(k).second;
            drawLines(workCanvas, xShift, yShift, xSize, ySize, config.cellSize, 3 * 32, 48, colors);
            if (config.showGrid) {
                // Rulers get 48 px top and bottom and 96 px left and right borders on every tile.
                DesignView.drawRulerLines(workCanvas, Color.BLACK, xSize, ySize, areaCoordinates.get(k), config.cellSize, 48, 48, 96, 96);
                if (config.markColorAreas) {
                    //draw merged color areas
                    for (Path px : areas.values()) {
                        workCanvas.drawPath(px, config.strokePaint);
                    }
                }
            }
            if (pdfDocument != null) {
                // Tile k is page k + 3, matching the labels on the preview sheet.
                addPdfPage(tile, 2 + k + 1, tile.getWidth(), tile.getHeight());
            } else {
                bas = new ByteArrayOutputStream();
                tile.compress(Bitmap.CompressFormat.PNG, 100, bas);
                // Files are named by tile origin, for example rose-70x0.png.
                writeImage(getDataDirPath() + File.separator + designName + File.separator + designName + "-" + areaCoordinates.get(k).first + "x" + areaCoordinates.get(k).second + ".png", bas);
            }
            tile.recycle();
            runGc();
        }
    }

    /**
     * Unites each color's new path with the one already collected; it needs Path.op from API 19,
     * so older systems collect nothing.
     */
    private final void mergePaths(Map<Integer, Path> total, Map<Integer, Path> additional) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (Integer key : additional.keySet()) {
                Path px = additional.get(key);
                if (total.containsKey(key)) {
                    px.op(total.get(key), Path.Op.UNION);
                }
                total.put(key, px);
            }
        }
    }

    /**
     * Splits the grid into 50x50-cell tiles numbered row by row, yi * rows + xi, where rows is the
     * tile count along the width; a 120x60 grid gives rows 3 and 6 tiles, the one at x 100, y 50
     * being index 5.
     */
    private final void renderUnitedImages() {
        Bitmap tile;
        String[][] array2d = buildCellStrings();
        ByteArrayOutputStream bas = null;
        final RenderConfig config = new RenderConfig(50);
        String fileName;
        //paths of all tiles
        String[] paths = new String[config.cellCount];
        String[][][] arrays = new String[config.cellCount][50][50];
        List<Pair<Integer, Integer>> areaCoordinates = new ArrayList<>();
        //area sizes for fine edges
        List<Pair<Integer, Integer>> areaSizes = new ArrayList<>();
        for (int i = 0; i < config.cellCount; i++) {
            areaSizes.add(Pair.create(0, 0));
        }
        int x, y;
        int index;
        int xi, yi;
        int dx, dy;
        //split the grid into 50x50 parts
        for (y = 0; y < gridHeight; y++) {
            yi = y / 50;
            for (x = 0; x < gridWidth; x++) {
                xi = x / 50;
                index = yi * config.rows + xi;
                dx = x % 50;
                dy = y % 50;
                arrays[index][dx][dy] = array2d[x][y];
                //collect (x,y)
                if (dx == 0 && dy == 0) {
                    areaCoordinates.add(Pair.create(x, y));
                }
                areaSizes.set(index, Pair.create(dx + 1, dy + 1));
            }
        }
        List<Integer> colors = getColorIds();
        for (int k = 0; k < config.cellCount; k++) {
            //only tiles at the outer edges get borders
            int width = areaCoordinates.get(k).first, height = areaCoordinates.get(k).second;
            // Only outer edges get borders so the merged image has one frame: a tile spanning the
            // full width gets 192 px, a tile touching only the left or right edge 96, an inner
            // tile none; for width 120 the tiles are 50 cells + 96, 50 cells, and 20 cells + 96.
            int w = (width == 0 && areaSizes.get(k).first == gridWidth
                    ? config.cellSize * areaSizes.get(k).first + 64 * 3
                    : width != 0 && width + areaSizes.get(k).first != gridWidth
                    ? config.cellSize * areaSizes.get(k).first
                    : config.cellSize * areaSizes.get(k).first + 32 * 3);
            // Heights follow the same rule with 96 px for a tile spanning the full height, 48 for
            // one touching the top or bottom, and none for inner tiles.
            int h = (height == 0 && areaSizes.get(k).second == gridHeight
                    ? config.cellSize * areaSizes.get(k).second + 48 * 2
                    : height != 0 && height + areaSizes.get(k).second != gridHeight
                    ? config.cellSize * areaSizes.get(k).second
                    : config.cellSize * areaSizes.get(k).second + 48);
            tile = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            Canvas workCanvas = new Canvas(tile);
            workCanvas.drawColor(Color.WHITE);
            //store all clipped paths
            Map<Integer, Path> areas = new HashMap<>();

            //draw tiles together with the cells of neighbouring tiles
            for (x = -1; x < areaSizes.get(k).first + 1; x++) {
                //special handling for left and right edges
                if (x == -1 && k % config.rows == 0) {
                    continue;
                }
                // The last tile of each row has no right neighbour.
                if (x == areaSizes.get(k).first && k % config.rows == config.rows - 1) {
                    continue;
                }
                for (y = -1; y < areaSizes.get(k).second; y++) {
                    // Tiles in the first row have nothing above them.
                    if (y == -1 && k < config.rows) {
                        continue;
                    }
                    //index of the neighbouring tile
                    int ik = k;
                    if (y == -1) {
                        ik = ik - config.rows;
                    }
                    if (x == -1) {
                        ik = ik - 1;
                    }
                    if (x == areaSizes.get(k).first) {
                        ik = ik + 1;
                    }
                    int ix = x, iy = y;
                    // Neighbour cells come from the neighbour's last column or row, or its first
                    // column.
                    if (x == -1) {
                        ix = areaSizes.get(ik).first - 1;
                    } else if (x == areaSizes.get(k).first) {
                        ix = 0;
                    }
                    if (y == -1) {
                        iy = areaSizes.get(ik).second - 1;
                    }

                    String value = arrays[ik][ix][iy];
                    if (value != null) {
                        Map<Integer, Path> px = drawCellShapes(x, y, value, workCanvas, config,
                                areaCoordinates.get(k).first == 0 ? 96 : 0, areaCoordinates.get(k).second == 0 ? 48 : 0);
                        if (config.markColorAreas) {
                            mergePaths(areas, px);
                        }
                    }
                }
            }
            // Offsets appear only on tiles at the left or top edge, matching the borders sized
            // above.
            int left = areaCoordinates.get(k).first == 0 ? 96 : 0;
            int top = areaCoordinates.get(k).second == 0 ? 48 : 0;
            drawLines(workCanvas, areaCoordinates.get(k).first, areaCoordinates.get(k).second, areaSizes.get(k).first, areaSizes.get(k).second, config.cellSize, left, top, colors);
            if (config.showGrid) {
                //borders only at the outer edges of the design
                int leftBorder = areaCoordinates.get(k).first == 0 ? 96 : 0;
                int rightBorder = areaCoordinates.get(k).first + areaSizes.get(k).first == gridWidth ? 96 : 0;
                int topBorder = areaCoordinates.get(k).second == 0 ? 48 : 0;
                int downBorder = areaCoordinates.get(k).second + areaSizes.get(k).second == gridHeight ? 48 : 0;
                DesignView.drawRulerLines(workCanvas, Color.BLACK, areaSizes.get(k).first, areaSizes.get(k).second, areaCoordinates.get(k), config.cellSize, topBorder, downBorder, leftBorder, rightBorder);
                if (config.markColorAreas) {
                    //draw merged color areas
                    for (Path px : areas.values()) {
                        workCanvas.drawPath(px, config.strokePaint);
                    }
                }
            }
            // Compressed before the bitmap is recycled, and each tile is written as name + k.png.
            bas = new ByteArrayOutputStream();
            tile.compress(Bitmap.CompressFormat.PNG, 100, bas);
            tile.recycle();
            runGc();

            fileName = getDataDirPath() + File.separator + designName
                    + File.separator + designName + String.valueOf(k) + ".png";
            writeImage(fileName, bas);

            paths[k] = fileName;
        }
        //unite tiles into single one
        String resultName = getDataDirPath() + File.separator + designName + File.separator + designName + ".png";
        // Joins the tiles into name.png, with rows telling the merger how many tiles make one row.
        TileMerger.merge(paths, resultName, config.rows);

        //remove tiles from storage
        for (String s : paths) {
            File file = new File(s);
            file.delete();
        }
    }

    /**
     * Returns the live list, so changes by callers change the palette.
     */
    public List<PaletteColor> getColorEntries() {
        return colorEntries;
    }

    public void setRedoButton(View redoButton) {
        this.redoButton = redoButton;
    }

    public void setUndoButton(View undoButton) {
        this.undoButton = undoButton;
    }

    public void setBusy(boolean busy) {
        // The flag is static and volatile, so isIdle sees it from any thread.
        DesignCreatorApplication.busy = busy;
    }

    /**
     * Loads color icons and their inverted copies
     */
    private void loadIcons() {
        Resources res = getResources();
        // The error dialog ends the app when confirmed.
        if (res == null) {
            showErrorDialog(getString(R.string.error_no_resources), android.R.drawable.stat_sys_warning);
        }
        TypedArray arr;
        arr = res.obtainTypedArray(R.array.markupDrawables);
        for (int i = 0; i < arr.length(); i++) {
            defaultIcons.add(arr.getDrawable(i));
            // mutate gives the inverted copy its own state, so the color filter does not also
            // change the normal icon; the invert matrix turns each of red, green and blue into 255
            // minus its value and keeps alpha.
            Drawable drawable = arr.getDrawable(i).mutate();
            drawable.setColorFilter(new ColorMatrixColorFilter(INVERT_MATRIX));
            invertedIcons.add(drawable);
        }
        arr.recycle();
    }

    public void setIconsInverted(boolean invert) {
        //set the needed set of icons
        icons = invert ? invertedIcons : defaultIcons;
    }

    public final String getDesignSummary() {
        // A design without data shows only its name.
        if (designData.isEmpty()) {
            return designName;
        }
        StringBuilder sb = new StringBuilder();
        int cells = 0;
        try {
            for (List<GridCell> points : designData.cellsByColor.values()) {
                for (GridCell point : points) {
                    if (point.marked) {
                        cells++;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Percentage of marked cells over all grid squares, with integer division: 2500 marked in
        // a 100x100 grid gives 25 %; a zero area is turned into 1 to avoid division by zero.
        int max = gridWidth * gridHeight;
        max = max == 0 ? max + 1 : max;
        sb.append(designName + "\n" + String.valueOf(gridWidth) + "x" + String.valueOf(gridHeight)
                + "x" + String.valueOf(colorEntries.size()) + " " + String.valueOf(cells * 100 / max)
                + "%");
        return sb.toString();
    }

    public Bitmap getPreview() {
        return preview;
    }

    /**
     * Updates cell counts of all color entries
     */
    public final void refreshCellCounts() {
        // Count is cells plus lines of the color; a color missing from either map throws and gets
        // 0.
        for (PaletteColor entry : colorEntries) {
            try {
                entry.setCount(designData.cellsByColor.get(entry.getColor()).size()
                        + designData.linesByColor.get(entry.getColor()).size());
            } catch (Exception e) {
                entry.setCount(0);
            }
        }
    }

    public List<Drawable> getIcons() {
        return icons;
    }

    /**
     * Adds new colors to the palette, each with a free icon index
     *
     * @param colors colors to add
     */
    public void addColors(List<Integer> colors) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 999; i++) {
            ids.add(i);
        }
        //free icon indices
        for (PaletteColor c : colorEntries) {
            // Indices already used by palette entries are removed, leaving only free ones.
            ids.remove(c.getIconIndex());
        }
        List<Integer> freeIndices = new ArrayList<>(ids);
        Integer key;
        Iterator<Integer> it = colors.iterator();
        // Stops when the input ends, no free index is left or the palette is full.
        while (it.hasNext() && freeIndices.size() != 0 && colorEntries.size() < 999) {
            key = it.next();
            // Colors already present in either map are skipped, so duplicates in the input are
            // added once.
            if (!designData.cellsByColor.containsKey(key) && !designData.linesByColor.containsKey(key)) {
                designData.cellsByColor.put(key, new ArrayList<GridCell>());
                designData.linesByColor.put(key, new ArrayList<Line>());
                PaletteColor newColor = new PaletteColor(key, 0, freeIndices.get(0));
                colorEntries.add(newColor);
                freeIndices.remove(0);
            }
        }
        // Warns once the palette has reached its limit.
        if (colorEntries.size() == 999) {
            showToast(Gravity.CENTER, getString(R.string.palette_alert));
        }
        // Paints are rebuilt so new colors have entries in the paint list.
        DesignView.initPaints(this);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    private static void updateScale() {
        // Integer division: a larger side of 2500 gives 2500 / 2000 + 1 = 2.
        scaleFactor = Math.max(gridHeight, gridWidth) / 2000 + 1;
    }

    public static int getScaleFactor() {
        return scaleFactor;
    }

    /**
     * @return abs path to temporary working directory for current design
     */
    public static String getCurrentDir() {
        // Working folder into which designs are unzipped and from which they are zipped.
        return getDataDirPath() + File.separator + "current";
    }

    /**
     * Reverts the last action
     */
    public final void undo() {
        if (undoIndex > 0) {
            undoIndex--;
            PlaceholderHolder placeholder = undoStack.get(undoIndex);
            if (placeholder instanceof BatchAction) {
                for (BatchAction.BatchItem item : ((BatchAction) placeholder).getItems()) {
                    // Cells go back from the new color to the old one.
                    moveCellsBetween(item.newColor, item.oldColor, item.getCells());
                }
            } else if (placeholder instanceof DesignLayerGroup) {
                DesignLayerGroup pair = (DesignLayerGroup) placeholder;
                replaceCells(pair.colorId, pair.getNewCells(), pair.getOldCells());
            } else if (placeholder instanceof DesignPageMaps) {
                DesignPageMaps data = (DesignPageMaps) placeholder;
                // The previous map is copied, so later edits do not change the stored action.
                designData.cellsByColor = new HashMap<>(data.getPreviousCells());
            } else if (placeholder instanceof DesignActionList) {
                for (DesignLayerGroup pair : ((DesignActionList) placeholder).getEntries()) {
                    replaceCells(pair.colorId, pair.getNewCells(), pair.getOldCells());
                }
            } else if (placeholder instanceof DesignAction) {
                DesignAction lineAction = (DesignAction) placeholder;
                if (lineAction.getKind() == DesignAction.ActionKind.ADD) {
                    // An added line is removed again; a removed line is put back.
                    designData.linesByColor.get(lineAction.getColorId()).remove(lineAction.getLine());
                } else {
                    designData.linesByColor.get(lineAction.getColorId()).add(lineAction.getLine());
                }
            } else if (placeholder instanceof DataAction) {
                DataAction data = (DataAction) placeholder;
                // A copy of the whole previous page replaces the data.
                designData = new PageStore(data.getPreviousData());
            }
        }
    }

    public final void redo() {
        // Applies the action at the index, then moves the index up, mirroring undo.
        if (undoIndex < undoStack.size()) {
            PlaceholderHolder placeholder = undoStack.get(undoIndex);
            if (placeholder instanceof BatchAction) {
                for (BatchAction.BatchItem item : ((BatchAction) placeholder).getItems()) {
                    moveCellsBetween(item.oldColor, item.newColor, item.getCells());
                }
            } else if (placeholder instanceof DesignLayerGroup) {
                DesignLayerGroup pair = (DesignLayerGroup) placeholder;
                replaceCells(pair.colorId, pair.getOldCells(), pair.getNewCells());
            } else if (placeholder instanceof DesignPageMaps) {
                DesignPageMaps data = (DesignPageMaps) placeholder;
                designData.cellsByColor = new HashMap<>(data.getNextCells());
            } else if (placeholder instanceof DesignActionList) {
                for (DesignLayerGroup pair : ((DesignActionList) placeholder).getEntries()) {
                    replaceCells(pair.colorId, pair.getOldCells(), pair.getNewCells());
                }
            } else if (placeholder instanceof DesignAction) {
                DesignAction lineAction = (DesignAction) placeholder;
                if (lineAction.getKind() == DesignAction.ActionKind.ADD) {
                    designData.linesByColor.get(lineAction.getColorId()).add(lineAction.getLine());
                } else {
                    designData.linesByColor.get(lineAction.getColorId()).remove(lineAction.getLine());
                }
            } else if (placeholder instanceof DataAction) {
                DataAction data = (DataAction) placeholder;
                designData = new PageStore(data.getNextData());
            }
            undoIndex++;
        }
    }

    /**
     * A color missing from the map makes get return null, and the exception is swallowed, so the
     * move is skipped.
     */
    private final void moveCellsBetween(Integer from, Integer to, List<GridCell> data) {
        try {
            designData.cellsByColor.get(from).removeAll(data);
            designData.cellsByColor.get(to).addAll(data);
        } catch (Exception e) {
            //most of times is safe to suppress here
        }
    }

    /**
     * Swaps cell set was for dest inside one color's list; a missing color is skipped the same
     * way.
     */
    private final void replaceCells(Integer color, List<GridCell> was, List<GridCell> dest) {
        try {
            designData.cellsByColor.get(color).removeAll(was);
            designData.cellsByColor.get(color).addAll(dest);
        } catch (Exception e) {
            //most of times is safe to suppress here
        }
    }

    /**
     * Moves the color's cells and lines to the ground color, then removes its palette entry; the
     * history is cleared because stored actions can refer to the removed color.
     */
    public void removeColor(Integer color) {
        //move cells and lines of the color to ground color
        ArrayList<GridCell> removedCells = getDesignData().cellsByColor.remove(color);
        ArrayList<GridCell> groundCells = getDesignData().cellsByColor.get(Color.TRANSPARENT);
        if (removedCells != null) {
            if (groundCells != null) {
                // The ground color's existing cells are appended to the removed list, which then
                // becomes the ground list.
                removedCells.addAll(groundCells);
            }
            getDesignData().cellsByColor.put(Color.TRANSPARENT, removedCells);
        }
        ArrayList<Line> removedLines = getDesignData().linesByColor.remove(color);
        ArrayList<Line> groundLines = getDesignData().linesByColor.get(Color.TRANSPARENT);
        if (removedLines != null) {
            if (groundLines != null) {
                removedLines.addAll(groundLines);
            }
            getDesignData().linesByColor.put(Color.TRANSPARENT, removedLines);
        }

        // Only the first entry with this color is removed, and the loop stops right after the
        // removal.
        for (PaletteColor pc : colorEntries) {
            if (pc.getColor().equals(color)) {
                colorEntries.remove(pc);
                break;
            }
        }

        // Paints are rebuilt because palette positions after the removed entry shift down.
        DesignView.initPaints(this);
        //reset selection in Palette
        selectedColorId = Color.TRANSPARENT;
        clearUndo();
    }

    /**
     * Writes each file as a flat entry named after its last path part, then sets the archive
     * comment before closing; errors are printed and leave a partial archive.
     */
    private void zipFiles(List<String> files, String outFile, String comment) {
        int BUFFER = 1024;
        try {
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(outFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.size(); i++) {
                Log.v("Compress", "Adding: " + files.get(i));
                FileInputStream fi = new FileInputStream(files.get(i));
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(files.get(i).substring(files.get(i).lastIndexOf(File.separator) + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            //write design summary
            out.setComment(comment);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * @param path path to current design
     */
    private void saveDesignName(String path) {
        // An empty name keeps the previously stored one.
        String name = resolveDesignName(path);
        if (name.isEmpty()) {
            return;
        }
        designName = name;
        prefs.edit().putString("DesignName", designName).commit();
    }

    /**
     * Parse design name from path to saved file
     *
     * @param path path to saved design
     * @return design name or empty string
     */
    public static String resolveDesignName(String path) {
        if (path == null) {
            return "";
        }
        String name = "";
        if (path.equals(designFilePath("current"))) {//temporary storage
            name = "current";
        } else if (path.startsWith(getCurrentDir())) {
            name = designFileName(null, "current").replace(".dct", "");
        } else {
            //folder of the design: .../name/name.dcz
            name = new File(path).getParent();
            String key = dataDir + File.separator;
            name = name.replace(key, "");
        }

        return name;
    }

    /**
     * @param dir design folder name
     * @return design file name or path
     */
    private static String designFileName(String given, String dir) {
        if (given == null && dir == null) {
            return "";
        }
        if (dir == null) {
            return given + ".dct";
        }
        if (given == null) {
            try {
                File folder = new File(dataDir + File.separator + dir);
                String[] data = folder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".dct");
                    }
                });
                return data[0];
            } catch (Exception e) {
                return "";
            }
        }
        return dataDir + File.separator + dir + File.separator + given + ".dct";
    }

    public static String getDesignName() {
        return designName;
    }

    /**
     * @return absolute data directory of app
     */
    public static String getDataDirPath() {
        return dataDir;
    }

}
