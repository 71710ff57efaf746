package com.midania.designcreator;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Content being moved: shapes and lines per page, their palette bitmaps, and the drag origin.
 */
public final class DesignState {
    private DesignCreatorApplication.Shape tool = DesignCreatorApplication.Shape.SQUARE;
    private Map<Integer, Bitmap> bitmaps;
    private PointF lastPoint;
    private PointF origin;
    private PageStore pageStore;
    private int column;
    private int row;

    public void addPair(Integer pageId, Line pair) {
        if (!pageStore.pairsByPage.containsKey(pageId))
            pageStore.pairsByPage.put(pageId, new ArrayList<Line>());
        // Stores a copy, so the caller can reuse its pair.
        pageStore.pairsByPage.get(pageId).add(new Line(pair));
    }

    public void addShape(Integer pageId, GridCell value) {
        if (!pageStore.shapesByPage.containsKey(pageId)) {
            pageStore.shapesByPage.put(pageId, new ArrayList<GridCell>());
            // The palette bitmap is looked up only when a page is first seen; a null bitmap is not
            // stored.
            Bitmap bitmap = DesignCreatorApplication.getPaletteBitmapById(pageId);
            if (bitmap != null)
                bitmaps.put(pageId, bitmap);
        }
        pageStore.shapesByPage.get(pageId).add(new GridCell(value));
    }

    public void clear() {
        origin.set(0.0f, 0.0f);
        lastPoint.set(0.0f, 0.0f);
        pageStore.clear();
        column = 0;
        row = 0;
        bitmaps.clear();
    }

    public Map<Integer, ArrayList<Line>> getPairs() {
        return pageStore.pairsByPage;
    }

    public Map<Integer, Bitmap> getBitmaps() {
        return bitmaps;
    }

    public Map<Integer, ArrayList<GridCell>> getShapes() {
        return pageStore.shapesByPage;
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

    public void start(float x, float y, int maxCol, int maxRow, DesignCreatorApplication.Shape drawTool) {
        origin.x = x;
        origin.y = y;
        lastPoint.x = x;
        lastPoint.y = y;
        column = maxCol;
        row = maxRow;
        tool = drawTool;
    }

    /**
     * Lines move by the exact delta; cells move whole columns and rows, and move receives the
     * fractional rest.
     */
    public void moveTo(float x, float y) {
        if (x == lastPoint.x && y == lastPoint.y)
            return;
        float dx = (x - lastPoint.x);
        float dy = (y - lastPoint.y);
        // The cast truncates toward zero, so dx -1.7 gives -1 column and a rest of -0.7.
        int shiftedColumns = (int) dx;
        float fCol = dx - shiftedColumns;
        int shiftedRows = (int) dy;
        float fRow = dy - shiftedRows;
        // Updated before moving the items, so each step moves by the change since the previous
        // call only.
        lastPoint.set(x, y);
        for (Integer pageId : pageStore.pairsByPage.keySet()) {
            for (Pair<PointF, PointF> segment : pageStore.pairsByPage.get(pageId)) {
                segment.first.x += dx;
                segment.first.y += dy;
                segment.second.x += dx;
                segment.second.y += dy;
            }
        }
        for (Integer pageId : pageStore.shapesByPage.keySet()) {
            for (GridCell cell : pageStore.shapesByPage.get(pageId)) {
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
