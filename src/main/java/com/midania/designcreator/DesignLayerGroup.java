package com.midania.designcreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the front and back cell layers of a group.
 */
public final class DesignLayerGroup extends PlaceholderHolder {

    /**
     * Both lists are copied from the constructor arguments, so passing null lists throws.
     */
    private ArrayList<GridCell> backItems = new ArrayList<>();
    private ArrayList<GridCell> frontItems = new ArrayList<>();
    /**
     * Public and mutable, unlike the item lists, which are exposed only as read-only views.
     */
    public Integer groupId = null;

    public DesignLayerGroup(final Integer groupId,
                            final List<GridCell> frontItems,
                            final List<GridCell> backItems) {
        this.groupId = groupId;
        this.frontItems.addAll(frontItems);
        this.backItems.addAll(backItems);
    }

    public List<GridCell> getBackItems() {
        return Collections.unmodifiableList(backItems);
    }

    public List<GridCell> getFrontItems() {
        return Collections.unmodifiableList(frontItems);
    }
}
