package com.midania.designcreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds two maps of grid cells, a primary and a secondary one.
 */
public final class DesignPageMaps extends PlaceholderHolder {

    /**
     * Keyed by Integer; each map is copied on construction, so later changes to the caller's maps
     * do not affect it.
     */
    private Map<Integer, ArrayList<GridCell>> secondaryItems = new HashMap<>();
    private Map<Integer, ArrayList<GridCell>> primaryItems = new HashMap<>();

    public DesignPageMaps(final Map<Integer, ArrayList<GridCell>> primaryItems,
                          final Map<Integer, ArrayList<GridCell>> secondaryItems) {
        this.primaryItems.putAll(primaryItems);
        this.secondaryItems.putAll(secondaryItems);
    }

    /**
     * Read-only views; the cell lists inside are still the same mutable ArrayList objects.
     */
    public Map<Integer, ArrayList<GridCell>> getSecondaryItems() {
        return Collections.unmodifiableMap(secondaryItems);
    }

    public Map<Integer, ArrayList<GridCell>> getPrimaryItems() {
        return Collections.unmodifiableMap(primaryItems);
    }
}
