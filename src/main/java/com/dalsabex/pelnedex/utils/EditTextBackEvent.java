/*
 * An EditText that tells a listener when the Back key is released before the input method handles
 * it, passing the widget and its current text, then hands the event to the view's normal key
 * dispatch.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText {

    private OnImeBackListener imeBackListener;

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the key-up is matched, so one Back press calls the listener once rather than for
        // both down and up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (imeBackListener != null) {
                imeBackListener.onImeBack(this, this.getText().toString());
            }
        }
        // The listener call never consumes the event: the result is whatever this view's own
        // dispatch returns.
        return super.dispatchKeyEvent(event);
    }

    public interface OnImeBackListener {
        void onImeBack(EditTextBackEvent ctrl, String text);
    }
    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        imeBackListener = listener ;
    }
}
