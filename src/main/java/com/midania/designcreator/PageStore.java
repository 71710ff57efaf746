package com.midania.designcreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shapes and color lines of a design, keyed by page id.
 */
public final class PageStore {
    public Map<Integer, ArrayList<GridCell>> shapesByPage = new HashMap<Integer, ArrayList<GridCell>>();
    public Map<Integer, ArrayList<Line>> pairsByPage = new HashMap<Integer, ArrayList<Line>>();

    public void clear() {
        shapesByPage.clear();
        pairsByPage.clear();
    }

    public boolean isEmpty() {
        return shapesByPage.isEmpty() && pairsByPage.isEmpty();
    }

    public PageStore(PageStore original) {
        // Locks the source while copying so it is not changed in the middle of the copy.
        synchronized (original) {
            for (Map.Entry<Integer, ArrayList<GridCell>> shapesEntry : original.shapesByPage.entrySet()) {
                ArrayList<GridCell> shapesList = new ArrayList<GridCell>();
                for (GridCell item : shapesEntry.getValue())
                    shapesList.add(new GridCell(item));
                shapesByPage.put(shapesEntry.getKey(), shapesList);
            }
            for (Map.Entry<Integer, ArrayList<Line>> pairsEntry : original.pairsByPage.entrySet()) {
                ArrayList<Line> pairsList = new ArrayList<Line>();
                for (Line item : pairsEntry.getValue())
                    pairsList.add(new Line(item));
                pairsByPage.put(pairsEntry.getKey(), pairsList);
            }
        }
    }

    public PageStore(Map<Integer, ArrayList<GridCell>> shapesByPage) {
        // Keeps the given map itself, and gives every page an empty line list so both maps have
        // the same pages.
        this.shapesByPage = shapesByPage;
        for (Integer pageId : shapesByPage.keySet())
            pairsByPage.put(pageId, new ArrayList<Line>());
    }

    public PageStore() {
    }
}
