package com.dalsabex.pelnedex.editor3d;

/**
 * The six faces of the guide cube. viewerFace is the face name the skin renderer and the 2D face
 * editor take; id is the face's index in SkinRegionMap.FACE_NAMES.
 */
public final class CubeFaces {

    public enum CubeFace {
        FRONT("FRONT", 0),
        LEFT("LEFT", 1),
        BACK("BACK", 2),
        RIGHT("RIGHT", 3),
        BOTTOM("BOTTOM", 4),
        TOP("TOP", 5);

        public final String viewerFace;
        public final int id;

        CubeFace(String viewerFace, int id) {
            this.viewerFace = viewerFace;
            this.id = id;
        }
    }

    private CubeFaces() {
    }
}
