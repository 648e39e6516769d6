/*
 * Scrolls the fragment's list to the first index of the remembered color, logging a rejected
 * position, then selects that color in the adapter.
 */
package app.editor;

class ScrollTask implements Runnable {
    final ScrollOnLayout listener;

    ScrollTask(ScrollOnLayout o) { listener = o; }

    @Override public void run() {
        int idx = (ColorPaletteFragment.getColors(listener.fragment)).indexOf(listener.color);
        try { (ColorPaletteFragment.getRecycler(listener.fragment)).smoothScrollToPosition(idx); }
        catch (IllegalArgumentException e) { e.printStackTrace(); }
        ColorPaletteFragment.trySelectInAdapter(listener.fragment, listener.color);
    }
}
