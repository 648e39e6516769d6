package CustomItemTouchHelper;

/** A view holder told by ItemTouchHelperCallback when its drag starts and ends. */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
