/*
 * Keeps two maps from an integer key to lists of grid cells, one from before and one from after an
 * edit. The constructor copies the entries into its own maps, and the getters return read-only
 * views of those maps.
 */
package com.midania.designcreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the maps of grid cells before and after an edit.
 */
public final class DesignPageMaps extends PlaceholderHolder {

    private Map<Integer, ArrayList<GridCell>> nextCells = new HashMap<>();
    private Map<Integer, ArrayList<GridCell>> previousCells = new HashMap<>();

    public DesignPageMaps(final Map<Integer, ArrayList<GridCell>> previousCells,
                          final Map<Integer, ArrayList<GridCell>> nextCells) {
        // putAll copies only the map entries. The ArrayList values stay shared with the caller,
        // and the unmodifiable views returned below still allow those lists to be changed.
        this.previousCells.putAll(previousCells);
        this.nextCells.putAll(nextCells);
    }

    public Map<Integer, ArrayList<GridCell>> getNextCells() {
        return Collections.unmodifiableMap(nextCells);
    }

    public Map<Integer, ArrayList<GridCell>> getPreviousCells() {
        return Collections.unmodifiableMap(previousCells);
    }
}
