/*
 * A ClickableSpan that opens its URL with an ACTION_VIEW intent when tapped and is drawn in the
 * accent color without an underline. setSpannableWithKeywords finds each keyword in the text,
 * ignoring case, and attaches a BrowseSpan over its first match. It then installs a link movement
 * method so taps reach the spans; if no keyword matches, the plain text is set instead.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.R;

import java.util.Map;

public class BrowseSpan extends ClickableSpan {
    String mClicked;
    Context mContext;
    String mUrl;

    public BrowseSpan(Context context, String text, String url) {
        mClicked = text;
        mContext = context;
        mUrl = url;
    }


    @Override
    public void onClick(View widget) {
        widget.playSoundEffect(SoundEffectConstants.CLICK);
        Logger.W(Logger.getTag(), "Clicked : " + mClicked);
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        // Starts the activity from mContext; on Android a non-Activity context without
        // FLAG_ACTIVITY_NEW_TASK makes startActivity throw.
        mContext.startActivity(browse);
    }


    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        ds.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
    }


    public static void setSpannableWithKeywords(Context context, TextView textView, String text, Map<String, String> keywords) {
        // Spans are laid over the TextView's current text, but positions come from the text
        // argument, so both must hold the same characters. Only the first occurrence of each
        // keyword is linked.
        Spannable spans = new SpannableString(textView.getText());
        Logger.W(Logger.getTag(), "SPANNABLE :: text :: " + textView.getText());
        boolean hasLink = false;
        String lowerText = text.toLowerCase();
        for (Map.Entry<String, String> entry : keywords.entrySet()) {
            String keyword = entry.getKey();
            String url = entry.getValue();
            if (lowerText.contains(keyword.toLowerCase())) {
                hasLink = true;
                int index = lowerText.indexOf(keyword.toLowerCase());
                int endIndex = keyword.toLowerCase().length() + index;
                spans.setSpan(new BrowseSpan(context, keyword, url), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (!hasLink) {
            textView.setText(text);
            return;
        }
        textView.setText(spans);
        // Without this movement method, taps would not reach the ClickableSpans.
        textView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());

    }

}
