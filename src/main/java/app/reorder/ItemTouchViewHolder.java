package app.reorder;

/** A row that is told when a drag picks it up and when it is released. */
public interface ItemTouchViewHolder {
    void onItemSelected();

    void onItemClear();
}
