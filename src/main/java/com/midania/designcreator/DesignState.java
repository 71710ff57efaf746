/*
 * Holds a selection of colored cells and line segments and moves it as a drag proceeds. start
 * records the touch point, addShape and addPair fill the content, and each moveTo shifts all
 * stored content by the step since the previous point. The content lives in a PageStore whose maps
 * are handed out directly by getShapes and getPairs, so callers see and change the live data.
 */
package com.midania.designcreator;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Content being moved: shapes and lines per color, their palette bitmaps, and the drag origin.
 */
public final class DesignState {
    private DesignCreatorApplication.Shape tool = DesignCreatorApplication.Shape.SQUARE;
    private Map<Integer, Bitmap> bitmaps;
    private PointF lastPoint;
    private PointF origin;
    /**
     * Holds the moved content; its maps are returned as they are by getPairs and getShapes.
     */
    private PageStore pageStore;
    private int column;
    private int row;

    public void addPair(Integer colorId, Line pair) {
        if (!pageStore.linesByColor.containsKey(colorId))
            pageStore.linesByColor.put(colorId, new ArrayList<Line>());
        // Stores a new Line built from pair instead of pair itself.
        pageStore.linesByColor.get(colorId).add(new Line(pair));
    }

    public void addShape(Integer colorId, GridCell value) {
        if (!pageStore.cellsByColor.containsKey(colorId)) {
            pageStore.cellsByColor.put(colorId, new ArrayList<GridCell>());
            // The palette bitmap is looked up only when a color is first seen; a null bitmap is not
            // stored.
            Bitmap bitmap = DesignCreatorApplication.getPaletteBitmapById(colorId);
            if (bitmap != null)
                bitmaps.put(colorId, bitmap);
        }
        pageStore.cellsByColor.get(colorId).add(new GridCell(value));
    }

    /**
     * Resets points, content, counts and bitmaps but keeps the current tool.
     */
    public void clear() {
        origin.set(0.0f, 0.0f);
        lastPoint.set(0.0f, 0.0f);
        pageStore.clear();
        column = 0;
        row = 0;
        bitmaps.clear();
    }

    public Map<Integer, ArrayList<Line>> getPairs() {
        return pageStore.linesByColor;
    }

    public Map<Integer, Bitmap> getBitmaps() {
        return bitmaps;
    }

    public Map<Integer, ArrayList<GridCell>> getShapes() {
        return pageStore.cellsByColor;
    }

    public int getRows() {
        return row;
    }

    public  DesignState() {
        tool = DesignCreatorApplication.Shape.SQUARE;
        lastPoint = new PointF();
        origin = new PointF();
        column = 0;
        row = 0;
        pageStore = new PageStore();
        bitmaps = new HashMap<Integer, Bitmap>();
    }

    /**
     * Both points start at the touch point: origin keeps it for getOriginX and getOriginY, while
     * lastPoint advances with each moveTo.
     */
    public void start(float x, float y, int maxCol, int maxRow, DesignCreatorApplication.Shape drawTool) {
        origin.x = x;
        origin.y = y;
        lastPoint.x = x;
        lastPoint.y = y;
        column = maxCol;
        row = maxRow;
        tool = drawTool;
    }

    public void moveTo(float x, float y) {
        // A repeated point would give a zero step, so nothing moves.
        if (x == lastPoint.x && y == lastPoint.y)
            return;
        float dx = (x - lastPoint.x);
        float dy = (y - lastPoint.y);
        // The step is split into a whole part, cast toward zero, and the rest: dx 2.7 gives 2
        // columns and 0.7, dx -1.3 gives -1 and about -0.3.
        int shiftedColumns = (int) dx;
        float fCol = dx - shiftedColumns;
        int shiftedRows = (int) dy;
        float fRow = dy - shiftedRows;
        // Later steps are measured from here, so each call moves content by the change since the
        // last call, not since the origin.
        lastPoint.set(x, y);
        for (Integer colorId : pageStore.linesByColor.keySet()) {
            for (Pair<PointF, PointF> segment : pageStore.linesByColor.get(colorId)) {
                // Line ends move by the full step, fraction included.
                segment.first.x += dx;
                segment.first.y += dy;
                segment.second.x += dx;
                segment.second.y += dy;
            }
        }
        for (Integer colorId : pageStore.cellsByColor.keySet()) {
            for (GridCell cell : pageStore.cellsByColor.get(colorId)) {
                // Cells get the whole part added to x and y, and the fractional rest goes to move.
                cell.x += shiftedColumns;
                cell.y += shiftedRows;
                cell.move(fCol, fRow);
            }
        }
    }

    public float getOriginX() {
        return origin.x;
    }

    public float getOriginY() {
        return origin.y;
    }

    public DesignCreatorApplication.Shape getTool() {
        return tool;
    }
    public int getColumns() {
        return column;
    }
}
