/*
 * Clickable span that opens its own text as a URL in SafetyWebviewActivity with an empty title.
 * The span is drawn in the accent color without an underline.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AndroidRuntimeException;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.webview.SafetyWebviewActivity;

public class WebviewSpan extends ClickableSpan
{
	String mClicked;
	Context mContext;

	public WebviewSpan(String clicked, Context context)
	{
		mClicked = clicked;
		mContext = context;
	}

	@Override
	public void onClick(View widget)
	{
		widget.playSoundEffect(SoundEffectConstants.CLICK);

		Logger.W(Logger.getTag(), "Clicked : " + mClicked);

		try
		{
			String url = mClicked;
			Intent mIntentWebView = new Intent(mContext,  SafetyWebviewActivity.class);
			mIntentWebView.putExtra("WEBVIEW_TITLE", "");
			mIntentWebView.putExtra("WEBVIEW_URL", url);
			// NEW_TASK lets startActivity succeed from a non-Activity context such as the
			// application context.
			mIntentWebView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mIntentWebView);
		}
		catch (AndroidRuntimeException ex)
		{
			// A failed launch is only printed, so the click has no visible effect.
			ex.printStackTrace();
		}
	}


	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setUnderlineText(false);
		ds.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
	}
}
