package com.dalsabex.pelnedex.editor3d;

/** Size of a skin image offered for resizing (promptResize). */
final class SkinInfo {
    int size;
}
