/*
 * Abstract contract for an index-addressed item list: subclasses supply the count, lookup by
 * position, swap, move, removal and undo of the last removal, and hold the item state themselves.
 */
package advrecyclerview.common.data;

import java.util.HashMap;

public abstract class AbstractDataProvider {


    /**
     * Item type returned by getItem; the pinned flag is the only state it lets callers change.
     */
    public abstract static class Data {
        // unique id
        public abstract long getId();

        public abstract boolean isSectionHeader();

        public abstract int getViewType();

        public abstract HashMap getData();

        public abstract boolean isPinned();

        public abstract void setPinned(boolean pinned);
    }

    public abstract int getCount();

    public abstract Data getItem(int index);

    public abstract int undoLastRemoval();

    public abstract void swapItem(int fromPosition, int toPosition);

    public abstract void moveItem(int fromPosition, int toPosition);

    public abstract void removeItem(int position);
}
