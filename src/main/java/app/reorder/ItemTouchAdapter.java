package app.reorder;

/** An adapter whose rows ReorderCallback moves. */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
