/*
 * Creates, binds and recycles GifView views for native ad assets, pairing the ViewHandler base
 * steps with GIF-specific handling.
 */
package com.inmobi.ads;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;

final class NativeViewFactory$9 extends NativeViewFactory.ViewHandler {
    final NativeViewFactory factory;

    NativeViewFactory$9(NativeViewFactory nativeviewfactory) {
        nativeviewfactory.super();
        this.factory = nativeviewfactory;
    }

    @Override
    protected final View createView(@NonNull Context context) {
        // Builds the view on the application context rather than the caller's context.
        return new GifView(context.getApplicationContext());
    }

    @Override
    protected final void bindView(@NonNull View view, @NonNull NativeAdAsset nativeadasset, @NonNull ViewBindingParams viewbindingparams) {
        super.bindView(view, nativeadasset, viewbindingparams);
        // The cast relies on the view having come from createView, so it is a GifView.
        NativeViewFactory.access$7600((GifView)view, nativeadasset);
    }

    @Override
    public final boolean recycleView(@NonNull View view) {
        boolean flag;
        // Non-GifView views return false untouched, so only this handler's own views reach the
        // base recycle step.
        if (!(view instanceof GifView)) {
            flag = false;
        } else {
            ((GifView)view).setGif(null);
            flag = super.recycleView(view);
        }
        return flag;
    }
}
