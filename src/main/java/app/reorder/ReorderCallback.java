/*
 * Adapts ItemTouchHelper's callback protocol to the small ItemTouchAdapter and ItemTouchViewHolder
 * interfaces. The helper asks this class for movement flags, reports each crossing of one row over
 * another as a move, and brackets every drag with a selection call and a clear call. The adapter
 * and the orientation are fixed at construction and are never replaced.
 */
package app.reorder;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets ItemTouchHelper drag the rows of an ItemTouchAdapter along the list's orientation, with no
 * swipe. The picked-up row gets onItemSelected and the released row onItemClear.
 */
public class ReorderCallback extends ItemTouchHelper.Callback {

    public enum Orientation { VERTICAL, HORIZONTAL }

    private final ItemTouchAdapter adapter;
    private final Orientation orientation;

    public ReorderCallback(ItemTouchAdapter adapter, Orientation orientation) {
        this.adapter = adapter;
        this.orientation = orientation;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A vertical list drags rows up and down; a horizontal one drags them left and right.
        int dragFlags = orientation == Orientation.VERTICAL
                ? ItemTouchHelper.UP | ItemTouchHelper.DOWN
                : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // The swipe flags are 0, so the helper never starts a swipe gesture and onSwiped is not
        // reached through it.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Positions are read at the moment of each crossing. The adapter's return value tells the
        // helper whether the row actually moved.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag notifies the row. The end of a drag arrives here as the idle
        // state with a null holder, which fails instanceof; the release is reported through
        // clearView instead.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first, so the helper resets the view before the row's own onItemClear runs.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
