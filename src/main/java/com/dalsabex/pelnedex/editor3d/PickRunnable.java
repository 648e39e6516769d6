/*
 * Applies one renderer pick result: it maps the packed face index to a skin region on the chosen
 * layer, then starts a paint action on a hit or switches to rotating on a miss. Outside mode 9,
 * press results start or reject a stroke and later results extend a paste or a running stroke; in
 * mode 9 only press results act, dispatching the action and setting the preview bitmap. Results
 * for a selection that has changed since the request are dropped.
 */
package com.dalsabex.pelnedex.editor3d;

import app.util.DebugLog;

class PickRunnable implements Runnable {
    final PickCallback callback;
    final int x;
    final int y;
    final int packedFaceIndex;
    final int packedAspect;

    PickRunnable(PickCallback callback, int x, int y, int packedFaceIndex, int packedAspect) {
        this.callback = callback;
        this.x = x;
        this.y = y;
        this.packedFaceIndex = packedFaceIndex;
        this.packedAspect = packedAspect;
    }

    @Override
    public void run() {
        Editor3DActivity activity = callback.activity;
        // Cleared before the stale check, so even a dropped result resets the flag.
        Editor3DActivity.setRenderReady(activity, false);
        if (callback.selectedIndex != Editor3DActivity.getSelectedIndex(activity)) {
            return;
        }
        SkinRegionMap regionMap = Editor3DActivity.getEditorController(activity).getMap();
        if (regionMap != null) {
            SkinRegionMap.SkinRegion frontRegion = regionMap.fromPackedIndex(x, y, packedFaceIndex, packedAspect);
            // A miss stays null; a hit is moved to the first or second layer as the activity's
            // layer flag says.
            SkinRegionMap.SkinRegion layerRegion = frontRegion != null
                    ? regionMap.toLayer(frontRegion, Editor3DActivity.isSecondLayer(activity))
                    : frontRegion;
            if (Editor3DActivity.getMode(activity) != 9) {
                if (callback.down) {
                    // A press that misses the model turns the gesture into rotation and clears the
                    // model's active index.
                    if (layerRegion == null) {
                        Editor3DActivity.setRotateMode(activity, Editor3DActivity.isShowingSkin(activity));
                        Editor3DActivity.setGestureActive(activity, false);
                        Editor3DActivity.getBodyModel(activity).activeIndex = -1;
                        DebugLog.logDebug("PaintPick", "down-pick decision: ROTATE (miss) at (" + callback.startX + "," + callback.startY + ")");
                        return;
                    }
                    Editor3DActivity.setGestureActive(activity, true);
                    // The action is begun with the current source and colour before the first
                    // region is dispatched.
                    Editor3DActivity.getEditorController(activity).beginAction(Editor3DActivity.accessCurrentSource(activity), Editor3DActivity.getCurrentColor(activity));
                    Editor3DActivity.setCurrentRegion(activity, layerRegion);
                    Editor3DActivity.setSelectedFace(activity, layerRegion);
                    Editor3DActivity.dispatchAction(activity, layerRegion);
                    DebugLog.logDebug("PaintPick", "down-pick decision: DRAW (hit) at (" + callback.startX + "," + callback.startY + ")");
                    return;
                }
                // Results that are not from a down event apply only while pasting or to a stroke
                // that started on a hit, and only on a hit.
                if (Editor3DActivity.isPasting(activity) && layerRegion != null) {
                    Editor3DActivity.applyRegionAt(activity, Editor3DActivity.getCapture(activity), layerRegion);
                    Editor3DActivity.setSelectedFace(activity, layerRegion);
                } else if (Editor3DActivity.getEditorController(activity).isStroking() && layerRegion != null) {
                    // A move of a stroke that started on a hit goes on to the new texel.
                    Editor3DActivity.dispatchAction(activity, layerRegion);
                }
                return;
            }
            // In mode 9 only press results act; other results are ignored.
            if (callback.down) {
                if (layerRegion == null) {
                    Editor3DActivity.setRotateMode(activity, Editor3DActivity.isShowingSkin(activity));
                    Editor3DActivity.setGestureActive(activity, false);
                    Editor3DActivity.getBodyModel(activity).activeIndex = -1;
                    return;
                }
                Editor3DActivity.dispatchAction(activity, layerRegion);
                // The preview is refreshed only when an upload is pending; the preview bitmap is
                // set either way.
                if (Editor3DActivity.hasPendingUpload(activity)) {
                    Editor3DActivity.refreshPreview(activity);
                }
                Editor3DActivity.setPreviewBitmap(activity, Editor3DActivity.getEditorController(activity).getBitmap());
            }
        }
    }
}
