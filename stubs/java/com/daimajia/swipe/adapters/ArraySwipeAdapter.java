// Replacement for daimajia's SwipeLayout (not served): an ArrayAdapter whose rows are SwipeLayouts; in Single mode opening a row closes the others.
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T> {
    private Attributes.Mode mode = Attributes.Mode.Multiple;
    private final List<WeakReference<SwipeLayout>> opened = new ArrayList<>();

    public ArraySwipeAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /** The id of the SwipeLayout in the row at a position. */
    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    /** Called by a row when it has opened. */
    public void onOpened(SwipeLayout layout) {
        if (mode == Attributes.Mode.Single) {
            for (WeakReference<SwipeLayout> ref : opened) {
                SwipeLayout other = ref.get();
                if (other != null && other != layout && other.isOpen()) other.close();
            }
            opened.clear();
        }
        opened.add(new WeakReference<>(layout));
    }
}
