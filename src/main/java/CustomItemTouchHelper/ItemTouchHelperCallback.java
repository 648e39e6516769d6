/*
 * Connects a RecyclerView's ItemTouchHelper to an ItemTouchHelperAdapter: the helper reads the
 * allowed directions from getMovementFlags, calls onMove as a dragged item passes another, and
 * that move goes to the adapter by adapter position. Holders that implement
 * ItemTouchHelperViewHolder are told when a drag starts and, through clearView, when it ends.
 */
package CustomItemTouchHelper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Drags items along one direction and hands each move to the adapter; no swipe. */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    public enum Direction { VERTICAL, HORIZONTAL }

    private final ItemTouchHelperAdapter mAdapter;
    private final Direction mDirection;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter, Direction direction) {
        mAdapter = adapter;
        mDirection = direction;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Any direction other than VERTICAL, null included, falls to the LEFT and RIGHT branch.
        int drag = mDirection == Direction.VERTICAL ? ItemTouchHelper.UP | ItemTouchHelper.DOWN
                : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(drag, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter's boolean goes back to ItemTouchHelper as whether the move took place.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state is skipped because it marks the end of a drag, which clearView reports
        // instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder)
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder)
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
    }
}
