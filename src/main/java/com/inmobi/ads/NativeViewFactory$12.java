/*
 * Creates, binds and recycles Button views for native ad assets. Shared work goes to the
 * ViewHandler base methods, and button-specific work goes to static helpers on NativeViewFactory.
 */
package com.inmobi.ads;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.widget.Button;

final class NativeViewFactory$12 extends NativeViewFactory.ViewHandler {
    final NativeViewFactory factory;

    NativeViewFactory$12(NativeViewFactory nativeviewfactory) {
        nativeviewfactory.super();
        this.factory = nativeviewfactory;
    }

    @Override
    protected final View createView(@NonNull Context context) {
        // The button is built on the application context rather than the context passed in.
        return new Button(context.getApplicationContext());
    }

    @Override
    protected final void bindView(@NonNull View view, @NonNull NativeAdAsset nativeadasset, @NonNull ViewBindingParams viewbindingparams) {
        super.bindView(view, nativeadasset, viewbindingparams);
        // The base binding runs first, then the asset is applied to the button.
        NativeViewFactory.access$6700((Button)view, nativeadasset);
    }

    @Override
    public final boolean recycleView(@NonNull View view) {
        boolean flag;
        // A view of any other type is refused with false, and the base recycle step never runs on
        // it.
        if (!(view instanceof Button)) {
            flag = false;
        } else {
            NativeViewFactory.access$7400((Button)view);
            flag = super.recycleView(view);
        }
        return flag;
    }
}
