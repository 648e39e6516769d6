/*
 * Deferred step of a part click; it passes the listener's part name and "SKIN_FULL" to
 * EditorActivity.selectFaceAndPart.
 */
package com.dalsabex.pelnedex.editor;

class SkinFullRunnable implements Runnable {
    final PartSelectListener listener;

    SkinFullRunnable(PartSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        EditorActivity.selectFaceAndPart(listener.activity, listener.partName, "SKIN_FULL");
    }
}
