package com.dalsabex.pelnedex.editor3d;

import androidx.lifecycle.ViewModel;

/**
 * Keeps the 3D editor's texture editor and its screen state across a rotation. dirty tells that
 * state already holds a loaded skin; the other fields mirror the activity's fields of the same role.
 */
public class EditorViewModel extends ViewModel {
    public final TextureEditor state = new TextureEditor();
    public boolean dirty;
    public boolean loading;
    public boolean saving;
    public boolean ready;
    public int selectedIndex;
    public boolean visible;
    public int step;
    public boolean enabled;
    public String title;
    public String subtitle;
}
