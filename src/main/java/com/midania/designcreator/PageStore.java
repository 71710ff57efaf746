/*
 * Keeps cells and line segments grouped in two maps keyed by color id. The maps are public and
 * used directly by callers, and the copy constructor builds new lists and new elements so the copy
 * can be changed without touching the original's lists.
 */
package com.midania.designcreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shapes and color lines of a design, keyed by color id.
 */
public final class PageStore {
    public Map<Integer, ArrayList<GridCell>> cellsByColor = new HashMap<Integer, ArrayList<GridCell>>();
    public Map<Integer, ArrayList<Line>> linesByColor = new HashMap<Integer, ArrayList<Line>>();

    public void clear() {
        cellsByColor.clear();
        linesByColor.clear();
    }

    public boolean isEmpty() {
        // A color key with an empty list still counts, so a store built from a map with any color
        // is not empty even if every list is empty.
        return cellsByColor.isEmpty() && linesByColor.isEmpty();
    }

    public PageStore(PageStore original) {
        // Holds the original's monitor while reading, so the copy waits for other code
        // synchronized on the same store.
        synchronized (original) {
            for (Map.Entry<Integer, ArrayList<GridCell>> shapesEntry : original.cellsByColor.entrySet()) {
                ArrayList<GridCell> shapesList = new ArrayList<GridCell>();
                for (GridCell item : shapesEntry.getValue())
                    shapesList.add(new GridCell(item));
                cellsByColor.put(shapesEntry.getKey(), shapesList);
            }
            for (Map.Entry<Integer, ArrayList<Line>> pairsEntry : original.linesByColor.entrySet()) {
                ArrayList<Line> pairsList = new ArrayList<Line>();
                for (Line item : pairsEntry.getValue())
                    pairsList.add(new Line(item));
                linesByColor.put(pairsEntry.getKey(), pairsList);
            }
        }
    }

    public PageStore(Map<Integer, ArrayList<GridCell>> cellsByColor) {
        // Keeps the given map itself, and gives every color an empty line list so both maps have
        // the same colors.
        this.cellsByColor = cellsByColor;
        for (Integer colorId : cellsByColor.keySet())
            linesByColor.put(colorId, new ArrayList<Line>());
    }

    public PageStore() {
    }
}
