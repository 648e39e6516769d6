package app.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter base: holds the context and the item list that its subclasses draw in getView.
 * The column count is the grid's; subclasses size their cells from it.
 */
public abstract class BaseItemAdapter extends BaseAdapter {

    private final Context context;
    private List items;

    public BaseItemAdapter(Context context, List items, int columnCount) {
        this.context = context;
        this.items = items != null ? items : new ArrayList();
    }

    public Context getContext() {
        return context;
    }

    public Context getAdapterContext() {
        return context;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public List getItems() {
        return items;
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
