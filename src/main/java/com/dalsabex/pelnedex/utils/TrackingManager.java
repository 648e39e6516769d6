/*
 * Lazily created singleton that forwards view, search and custom events to AnalyzeManager, passing
 * null for the arguments it does not use.
 */
package com.dalsabex.pelnedex.utils;

import java.util.Map;

public class TrackingManager
{
	private static TrackingManager fSingleton;

	/**
	 * Synchronized, so concurrent first calls still create just one instance.
	 */
	public static synchronized TrackingManager instance()
	{
		if (null == fSingleton)
			fSingleton = new TrackingManager();
		return fSingleton;
	}

	public void viewEvent(String viewName)
	{
		AnalyzeManager.instance().viewEvent(viewName, null);
	}

	public void searchEvent(String query)
	{
		AnalyzeManager.instance().searchEvent(query, null, null, null);
	}

	public void customEvent(String eventName, Map<String, String> eventInfo)
	{
		AnalyzeManager.instance().actionEvent(eventName, eventInfo);
	}


}
