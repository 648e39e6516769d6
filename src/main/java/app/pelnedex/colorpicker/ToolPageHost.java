package app.pelnedex.colorpicker;

import android.graphics.Bitmap;

/**
 * The editor that hosts ToolPageFragment's pages: EditorActivity for a whole skin or part, and
 * EditorWithPartActivity for one face.
 */
public interface ToolPageHost {
    void selectColor(int color);

    void setTempColor(int color);

    void switchTool(int pageIndex, int toolIndex, boolean fromImport, boolean pasteColor);

    void toggleToolPanel(boolean hide);

    boolean isTranslating();

    void showColorPicker();

    void onMoreAction(int actionIndex);

    void setBrushOpacity(int value);

    Bitmap getCanvasBitmap();

    boolean isSecondLayerEdit();

    void setColorOverlay(boolean visible, int color);

    void updateColorOverlayPosition(int x, int y);
}
