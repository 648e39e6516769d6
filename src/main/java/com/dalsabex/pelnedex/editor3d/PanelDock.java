package com.dalsabex.pelnedex.editor3d;

/** Where the editor's side panel docks; the activity keeps one Anchor field and reads nothing from it. */
final class PanelDock {
    enum Anchor {
        LEFT,
        RIGHT
    }

    private PanelDock() {
    }
}
