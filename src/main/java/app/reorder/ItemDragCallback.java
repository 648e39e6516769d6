package app.reorder;

import androidx.recyclerview.widget.RecyclerView;

/** Told when a row of a reorderable list is picked up and when it is dropped. */
public interface ItemDragCallback {
    void onDragStart(RecyclerView.ViewHolder viewHolder);

    void onDragEnd(RecyclerView.ViewHolder viewHolder);
}
