/*
 * Bundles a color id with two lists of grid cells, one from before and one from after a change.
 * The constructor copies the given lists into the object's own lists, and the getters return
 * read-only views of them.
 */
package com.midania.designcreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the cells of one color before and after a change.
 */
public final class DesignLayerGroup extends PlaceholderHolder {

    private ArrayList<GridCell> newCells = new ArrayList<>();
    private ArrayList<GridCell> oldCells = new ArrayList<>();
    public Integer colorId = null;

    public DesignLayerGroup(final Integer colorId,
                            final List<GridCell> oldCells,
                            final List<GridCell> newCells) {
        this.colorId = colorId;
        // addAll copies the elements into this object's own lists, so later changes to the
        // caller's lists do not show here. A null list throws NullPointerException.
        this.oldCells.addAll(oldCells);
        this.newCells.addAll(newCells);
    }

    public List<GridCell> getNewCells() {
        return Collections.unmodifiableList(newCells);
    }

    public List<GridCell> getOldCells() {
        return Collections.unmodifiableList(oldCells);
    }
}
