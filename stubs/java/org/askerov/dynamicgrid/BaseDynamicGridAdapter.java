// Replacement for DynamicGrid (not served): the grid's adapter, holding its own list of items that a drag reorders.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<Object> items = new ArrayList<>();

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        set(items);
    }

    public Context getContext() {
        return context;
    }

    /** The adapter's own items, in the order shown. */
    public List<Object> getItems() {
        return items;
    }

    /** Replaces the items with a copy of the given list. */
    public void set(List<?> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Moves the item at {@code from} to {@code to}, shifting the items between. */
    public void reorderItems(int from, int to) {
        if (from < 0 || from >= items.size() || to < 0 || to >= items.size()) return;
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
