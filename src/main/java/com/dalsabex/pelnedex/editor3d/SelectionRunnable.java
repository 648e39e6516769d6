/*
 * Handles one renderer result for a selection drag: outside mode 2 it only ends the transform;
 * otherwise a hit on the skin dispatches the stored drag point and re-enables editing, and a miss
 * while loading returns to rotation. Every path ends with the transform flag cleared.
 */
package com.dalsabex.pelnedex.editor3d;

class SelectionRunnable implements Runnable {
    final SelectionCallback callback;
    final int x;
    final int y;
    final int packedFaceIndex;
    final int packedAspect;

    SelectionRunnable(SelectionCallback callback, int x, int y, int packedFaceIndex, int packedAspect) {
        this.callback = callback;
        this.x = x;
        this.y = y;
        this.packedFaceIndex = packedFaceIndex;
        this.packedAspect = packedAspect;
    }

    @Override
    public void run() {
        Editor3DActivity activity = callback.activity;
        // Cleared first, whatever the result.
        Editor3DActivity.setRenderReady(activity, false);
        if (Editor3DActivity.getMode(activity) != 2) {
            Editor3DActivity.setTransformActive(activity, false);
            return;
        }
        SkinRegionMap regionMap = Editor3DActivity.getEditorController(activity).getMap();
        // A missing region map counts as a miss.
        SkinRegionMap.SkinRegion frontRegion = regionMap != null
                ? regionMap.fromPackedIndex(x, y, packedFaceIndex, packedAspect)
                : null;
        if (frontRegion != null) {
            Editor3DActivity.dispatchDrag(activity, callback.dragX, callback.dragY);
            Editor3DActivity.setEditorEnabled(activity, true);
            // While loading, a hit also enables orbiting and leaves rotate mode; otherwise, while
            // previewing, the last focus is written back.
            if (Editor3DActivity.isLoading(activity)) {
                Editor3DActivity.setOrbitEnabled(activity, true);
                Editor3DActivity.setRotateMode(activity, false);
            } else if (Editor3DActivity.getPreviewing(activity)) {
                float[] lastFocus = Editor3DActivity.getLastFocus(activity);
                // The focus must hold at least two values; null leaves the last focus
                // unchanged.
                if (lastFocus != null) {
                    Editor3DActivity.setLastFocus(activity, lastFocus[0], lastFocus[1]);
                }
            }
        } else if (Editor3DActivity.isLoading(activity)) {
            Editor3DActivity.setRotateMode(activity, Editor3DActivity.isShowingSkin(activity));
            if (Editor3DActivity.getBodyModel(activity) != null) {
                Editor3DActivity.getBodyModel(activity).activeIndex = -1;
            }
        }
        Editor3DActivity.setTransformActive(activity, false);
    }
}
