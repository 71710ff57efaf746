package com.midania.designcreator;

import java.util.List;

/**
 * The whole design data before and after an edit; undo and redo copy one of them back.
 */
public final class DataAction extends PlaceholderHolder {
    /**
     * Both snapshots are kept as given, not copied, so neither may be changed after the action is
     * recorded.
     */
    private final PageStore previousData;
    private final PageStore nextData;

    public DataAction(PageStore previousData, PageStore nextData, List<Integer> keys) {
        this.previousData = previousData;
        this.nextData = nextData;
    }

    public PageStore getPreviousData() {
        return previousData;
    }

    public PageStore getNextData() {
        return nextData;
    }
}
