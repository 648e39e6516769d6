/*
 * A TextView that starts in the normal text appearance and swaps between the normal and selected
 * appearances each time its selected state is set. If applying a style throws, the error is logged
 * and the view falls back to the default typeface plus the plain color resource for that state.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.ColorIds;
import com.dalsabex.pelnedex.StyleResources;

public class FontChangeTextView extends TextView {

    public FontChangeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultFont();
    }

    private void applyDefaultFont() {
        try {
            setTextAppearance(StyleResources.textAppearanceNormal);
        } catch (Exception e) { e.printStackTrace(); setTypeface(Typeface.DEFAULT); setTextColor(ContextCompat.getColor(getContext(), ColorIds.normalText)); }

    }

    //セレクト状態を受け取るやつ
    @Override public void setSelected(boolean selected) {
        // Selection only changes styling here: true applies the selected appearance, false the
        // normal one, each with its own color fallback.
        if(selected) {try {setTextAppearance(StyleResources.textAppearanceSelected);} catch (Exception e) { e.printStackTrace(); setTypeface(Typeface.DEFAULT); setTextColor(ContextCompat.getColor(getContext(), ColorIds.selectedText)); } }
        else { try {setTextAppearance(StyleResources.textAppearanceNormal);} catch (Exception e) { e.printStackTrace(); setTypeface(Typeface.DEFAULT); setTextColor(ContextCompat.getColor(getContext(), ColorIds.normalText)); } }
    }
}
