/*
 * Waits for the fragment's palette list to finish one layout, then schedules a delayed scroll to
 * the color passed in.
 */
package app.pelnedex.colorpicker;

import android.view.ViewTreeObserver;

class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener 
{
	
	final ToolPageFragment fragment;
	final int color;
	
	ScrollOnLayoutListener(ToolPageFragment fragment, int color){
		this.fragment = fragment;
		this.color = color;
	}

	@Override
	public void onGlobalLayout()
	{
		
		fragment.getRecyclerView().postDelayed(new ScrollRunnable(this), 300);
		
		// The listener removes itself, so later layouts never trigger another scroll.
		fragment.getRecyclerView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			
	}

}
