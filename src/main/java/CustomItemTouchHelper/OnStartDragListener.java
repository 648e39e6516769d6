package CustomItemTouchHelper;

import androidx.recyclerview.widget.RecyclerView;

/** Told when a view holder's drag starts and ends. */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onEndDrag(RecyclerView.ViewHolder viewHolder);
}
