package com.dalsabex.pelnedex.editor3d;

/** The 3D view's transform; the activity keeps a State and hands it on through getViewState. */
final class ViewTransform {
    static final class State {
    }

    private ViewTransform() {
    }
}
