package app.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AndroidRuntimeException;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.ColorIds;
import com.dalsabex.pelnedex.webview.SafetyWebviewActivity;

public class UrlClickableSpan extends ClickableSpan {
	String url;
	Context context;

	public UrlClickableSpan(String string, Context context) {
		this.url = string;
		this.context = context;
	}

	@Override
	public void onClick(View widget) {
		widget.playSoundEffect(SoundEffectConstants.CLICK);
		DebugLog.logWarning(DebugLog.callerTag(), "Clicked : " + this.url);

		try {
			String text = this.url;
			if(!text.startsWith("http")) {
				text = "https://" + text;
			}

			Intent webIntent = new Intent(this.context, SafetyWebviewActivity.class);
			webIntent.putExtra("WEBVIEW_TITLE", "");
			webIntent.putExtra("WEBVIEW_URL", text);
			// NEW_TASK lets a non-Activity context start the screen. A failure to start is caught
			// and only printed.
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.context.startActivity(webIntent);
		} catch(AndroidRuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		DebugLog.logWarning(DebugLog.callerTag(), "Updated : " + this.url);

		textPaint.setUnderlineText(false); // this remove the underline
		textPaint.setColor(ContextCompat.getColor(context, ColorIds.accent));
	}

}
