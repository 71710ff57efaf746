/*
 * Collects one edit as an ordered list of color changes: each add appends an item, and getItems
 * hands out the live list, so callers read the items in the order they were added.
 */
package com.midania.designcreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Cells moved from one color to another; undo moves them back from newColor to oldColor.
 */
public final class BatchAction extends PlaceholderHolder {
    public static final class BatchItem {
        public final Integer newColor;
        public final Integer oldColor;
        private final List<GridCell> cells;

        BatchItem(Integer newColor, Integer oldColor, Collection<GridCell> cells) {
            this.newColor = newColor;
            this.oldColor = oldColor;
            // Copies the cells, so later changes to the caller's collection leave the recorded
            // item unchanged.
            this.cells = new ArrayList<>(cells);
        }

        public List<GridCell> getCells() {
            return cells;
        }
    }

    private final List<BatchItem> items = new ArrayList<>();

    public BatchAction() {
    }

    public BatchAction(Integer newColor, Integer oldColor, Collection<GridCell> cells) {
        add(newColor, oldColor, cells);
    }

    public void add(Integer newColor, Integer oldColor, Collection<GridCell> cells) {
        items.add(new BatchItem(newColor, oldColor, cells));
    }

    public List<BatchItem> getItems() {
        return items;
    }
}
