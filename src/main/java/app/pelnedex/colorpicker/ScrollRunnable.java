/*
 * Scrolls the fragment's palette list to the listener's color and marks it selected;
 * ScrollOnLayoutListener posts it 300 ms after the list's first layout.
 */
package app.pelnedex.colorpicker;

class ScrollRunnable implements Runnable
{
	final ScrollOnLayoutListener listener;
	
	ScrollRunnable(ScrollOnLayoutListener listener){
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		// indexOf returns -1 when that color left the palette.
		int position = listener.fragment.getPaletteColors().indexOf(listener.color);
		
		// A rejected target, such as -1, is caught so that the selection below still runs.
		try{
			listener.fragment.getRecyclerView().smoothScrollToPosition(position);
		}
		catch(IllegalArgumentException iae){
			iae.printStackTrace();
		}
		
		listener.fragment.selectColorIfPresent(listener.color);
	}
	
}
