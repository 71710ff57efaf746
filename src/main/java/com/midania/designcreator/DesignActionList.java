/*
 * Keeps an ordered list of single-cell changes, each built as a DesignLayerGroup from a color ID
 * and one-element old and new cell lists.
 */
package com.midania.designcreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DesignActionList extends PlaceholderHolder {
    private ArrayList<DesignLayerGroup> entries = new ArrayList<DesignLayerGroup>();

    public void addEntry(Integer colorId, GridCell oldCell, GridCell newCell) {
        entries.add(new DesignLayerGroup(colorId, Collections.singletonList(oldCell), Collections.singletonList(newCell)));
    }

    public List<DesignLayerGroup> getEntries() {
        // Callers get a read-only view that still shows entries added later by addEntry.
        return Collections.unmodifiableList(entries);
    }
}
