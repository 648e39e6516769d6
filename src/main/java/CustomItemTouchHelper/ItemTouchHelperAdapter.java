package CustomItemTouchHelper;

/** What an adapter does when ItemTouchHelperCallback moves or swipes one of its items. */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
