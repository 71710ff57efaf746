package com.midania.designcreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records cell moves as layer groups, one group for each call to addEntry.
 */
public final class DesignActionList extends PlaceholderHolder {
    private ArrayList<DesignLayerGroup> entries = new ArrayList<DesignLayerGroup>();

    public void addEntry(Integer fromTileSet, GridCell fromCell, GridCell toCell) {
        // Each entry wraps a single source cell and a single target cell.
        entries.add(new DesignLayerGroup(fromTileSet, Collections.singletonList(fromCell), Collections.singletonList(toCell)));
    }

    public List<DesignLayerGroup> getEntries() {
        // Callers get a read-only view, so only addEntry can change the list.
        return Collections.unmodifiableList(entries);
    }
}
