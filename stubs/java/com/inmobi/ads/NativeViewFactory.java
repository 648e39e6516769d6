// Stand-in for InMobi's native view factory: no ad ever fills, so it builds no ad views; only what the app's two copied view handlers use.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class NativeViewFactory {
    /** Makes, fills and takes back the views of one kind of ad asset. */
    abstract class ViewHandler {
        protected abstract View createView(Context context);

        protected void bindView(View view, NativeAdAsset asset, ViewBindingParams params) {}

        public boolean recycleView(View view) {
            return true;
        }
    }

    /** Fills a call-to-action button from its asset (no asset is ever handed out here). */
    static void access$6700(Button button, NativeAdAsset asset) {}

    /** Clears a call-to-action button before it is used again. */
    static void access$7400(Button button) {
        button.setText(null);
        button.setOnClickListener(null);
    }

    /** Fills a GIF view from its asset (no asset is ever handed out here). */
    static void access$7600(GifView view, NativeAdAsset asset) {}
}
