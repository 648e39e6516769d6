package com.dalsabex.pelnedex.editor3d;

import app.util.BitmapUtils;

import java.util.HashMap;

/**
 * Maps skin parts and cube faces to their rects in the skin bitmap and converts between face
 * positions and bitmap coordinates. BOTTOM face rows are flipped.
 */
public final class SkinRegionMap {

  /** Part names; the array index is the part index. */
  public static final String[] PART_NAMES = {
    "SKIN_HEAD", "SKIN_BODY", "SKIN_ARM_L", "SKIN_ARM_R", "SKIN_LEG_L", "SKIN_LEG_R"
  };

  /** Face names; the array index is the face index. */
  public static final String[] FACE_NAMES = {
    "FRONT", "LEFT", "BACK", "RIGHT", "BOTTOM", "TOP"
  };

  private final int scale;
  private final HashMap<String, int[]> regions;
  private final String skinName;

  public SkinRegionMap(String skinType, int skinDim) {
    this.skinName = skinType != null ? skinType : "STEVE";
    this.regions = BitmapUtils.getPartRects(skinName);
    // Any size from 128 up uses 2, so rects are doubled once and never scaled further.
    this.scale = skinDim >= 128 ? 2 : 1;
  }

  /** A hit on a part face. Coordinates are in skin bitmap space. */
  public static final class SkinRegion {
    public final String partName;
    public final String faceName;
    public final boolean secondLayer;
    public final int x, y; // skin bitmap coordinates
    public final int partIndex;
    public final int faceIndex;

    public SkinRegion(
        String partName,
        String faceName,
        boolean secondLayer,
        int x,
        int y,
        int partIndex,
        int faceIndex) {
      this.partName = partName;
      this.faceName = faceName;
      this.secondLayer = secondLayer;
      this.x = x;
      this.y = y;
      this.partIndex = partIndex;
      this.faceIndex = faceIndex;
    }
  }

  // Get region rect for a part+face, scaled for high-resolution skins
  public int[] getRect(String partName, String faceName, boolean secondLayer) {
    // Keys look like SKIN_HEAD_FRONT or SKIN_HEAD_FRONT_2ND.
    String key = partName + "_" + faceName + (secondLayer ? "_2ND" : "");
    int[] base = regions.get(key);
    if (base == null) return null;
    // At scale 1 this is the stored array itself, so callers must not modify it. At scale 2, [8,
    // 8, 8, 8] becomes [16, 16, 16, 16].
    if (scale == 1) return base;
    return new int[] {
      base[0] * scale, base[1] * scale, base[2] * scale, base[3] * scale
    };
  }

  /**
   * Convert (partName, faceName, localX, localY) → SkinRegion. Local offsets are relative to the
   * face rect; BOTTOM rows are flipped.
   */
  public SkinRegion resolveRegion(
      String partName, String faceName, boolean secondLayer, int localX, int localY) {
    int[] rect = getRect(partName, faceName, secondLayer);
    if (rect == null || rect[2] <= 0 || rect[3] <= 0) return null;
    // Offsets outside the face rect return null rather than being clamped.
    if (localX < 0 || localY < 0 || localX >= rect[2] || localY >= rect[3]) return null;

    // BOTTOM rows are flipped
    int regionY = "BOTTOM".equals(faceName) ? (rect[3] - 1 - localY) : localY;
    int partIndex = partIndex(partName);
    int faceIndex = faceIndex(faceName);
    // Names must match PART_NAMES and FACE_NAMES exactly, or null is returned.
    if (partIndex < 0 || faceIndex < 0) return null;

    // With an 8-high BOTTOM face, localY 0 lands at rect[1] + 7.
    return new SkinRegion(partName, faceName, secondLayer, rect[0] + localX, rect[1] + regionY, partIndex, faceIndex);
  }

  /** Map a region to the same relative position on the face of the other layer. */
  public SkinRegion toLayer(SkinRegion r, boolean secondLayer) {
    if (r == null) return null;
    // For the same layer, the instance passed in is returned.
    if (r.secondLayer == secondLayer) return r;
    int[] from = getRect(r.partName, r.faceName, r.secondLayer);
    if (from == null || from[2] <= 0 || from[3] <= 0) return null;
    // Pixel centers (+0.5) keep the floor in pointOnFace on the matching pixel. Offset 3 of width
    // 8 gives u 0.4375, which maps back to 3 on another 8-wide face.
    float u = (r.x - from[0] + 0.5f) / (float) from[2];
    float v = (r.y - from[1] + 0.5f) / (float) from[3];
    if ("BOTTOM".equals(r.faceName)) {
      // r.y is stored flipped. Undoing the flip here stops pointOnFace from flipping it a second
      // time. In an 8-high face, stored row 7 gives v = 0.5 / 8.
      int yTop = r.y - from[1];
      v = (from[3] - 1 - yTop + 0.5f) / (float) from[3];
    }
    return pointOnFace(r.partIndex, r.faceIndex, secondLayer, u, v);
  }

  /**
   * pointOnFace: (u,v) in [0,1]x[0,1] relative to the face rect, clamped to that range. BOTTOM
   * rows are flipped.
   */
  public SkinRegion pointOnFace(
      int partIdx, int faceIdx, boolean secondLayer, float u, float v) {
    if (partIdx < 0 || partIdx >= PART_NAMES.length) return null;
    if (faceIdx < 0 || faceIdx >= FACE_NAMES.length) return null;

    String partName = PART_NAMES[partIdx];
    String faceName = FACE_NAMES[faceIdx];
    int[] rect = getRect(partName, faceName, secondLayer);
    if (rect == null || rect[2] <= 0 || rect[3] <= 0) return null;

    if (u < 0) u = 0;
    if (u > 1) u = 1;
    if (v < 0) v = 0;
    if (v > 1) v = 1;

    int localX = (int) Math.floor(u * rect[2]);
    int localY = (int) Math.floor(v * rect[3]);
    // u = 1 floors to the width itself, so it is pulled back to the last column: width 8 gives 7.
    if (localX >= rect[2]) localX = rect[2] - 1;
    if (localY >= rect[3]) localY = rect[3] - 1;
    if (localX < 0) localX = 0;
    if (localY < 0) localY = 0;

    // BOTTOM rows are flipped
    int regionY = "BOTTOM".equals(faceName) ? (rect[3] - 1 - localY) : localY;
    return new SkinRegion(partName, faceName, secondLayer, rect[0] + localX, rect[1] + regionY, partIdx, faceIdx);
  }

  /**
   * Decode a packed hit: the low byte of mode holds part * 12 + face * 2 + layer, u and v are
   * 0..255 face coordinates. Returns null if range is below 8.
   */
  public SkinRegion fromPackedIndex(int mode, int u, int v, int range) {
    if (range < 8) return null;

    // For example, 37 decodes to part 3, face 0, second layer. Part indexes past the end of
    // PART_NAMES give null through pointOnFace.
    int compact = mode & 255;
    int partIdx = compact / 12;
    int faceIdx = (compact % 12) / 2;
    int layerVal = (compact % 2);

    // u and v of 255 reach 1.0, the last column or row.
    float texU = (u & 255) / 255.0f;
    float texV = (v & 255) / 255.0f;

    return pointOnFace(partIdx, faceIdx, layerVal == 1, texU, texV);
  }

  /** Hit test skin space point (sx, sy) → which region it lands in. */
  public SkinRegion hitTest(int sx, int sy) {
    SkinRegion hit = null;
    int bestScore = Integer.MIN_VALUE;

    for (int layer = 0; layer < 2; layer++) {
      boolean secondLayer = layer == 1;
      for (int pi = 0; pi < PART_NAMES.length; pi++) {
        for (int fi = 0; fi < FACE_NAMES.length; fi++) {
          int[] rect = getRect(PART_NAMES[pi], FACE_NAMES[fi], secondLayer);
          if (rect == null || rect[2] <= 0 || rect[3] <= 0) continue;
          if (sx < rect[0] || sy < rect[1]) continue;
          if (sx >= rect[0] + rect[2] || sy >= rect[1] + rect[3]) continue;

          // second layer wins over first, head wins over other parts
          int score = secondLayer ? 1000 : 0;
          if ("SKIN_HEAD".equals(PART_NAMES[pi])) score += 10;
          // Scores are 0, 10, 1000 or 1010. The strict comparison keeps the first rect in loop
          // order among equal scores.
          if (score <= bestScore) continue;

          bestScore = score;
          // x and y stay the queried bitmap point, not a face-local offset.
          hit = new SkinRegion(PART_NAMES[pi], FACE_NAMES[fi], secondLayer, sx, sy, pi, fi);
        }
      }
    }
    return hit;
  }

  // Mirror part/face names
  private static String mirrorPart(String part) {
    if ("SKIN_ARM_R".equals(part)) return "SKIN_ARM_L";
    if ("SKIN_ARM_L".equals(part)) return "SKIN_ARM_R";
    if ("SKIN_LEG_R".equals(part)) return "SKIN_LEG_L";
    if ("SKIN_LEG_L".equals(part)) return "SKIN_LEG_R";
    return part;
  }

  private static String mirrorFace(String face) {
    if ("LEFT".equals(face)) return "RIGHT";
    if ("RIGHT".equals(face)) return "LEFT";
    return face;
  }

  // Mirror hit test
  public SkinRegion mirrorHit(int sx, int sy) {
    SkinRegion primary = hitTest(sx, sy);
    if (primary == null) return null;

    int[] rect = getRect(primary.partName, primary.faceName, primary.secondLayer);
    if (rect == null || rect[2] <= 0 || rect[3] <= 0) return null;

    int localX = sx - rect[0];
    int localY = sy - rect[1];
    String mirrPart = mirrorPart(primary.partName);
    String mirrFace = mirrorFace(primary.faceName);
    // Mirrors the column across the primary rect's width. If the mirrored rect is narrower,
    // resolveRegion returns null.
    int mirrLocalX = rect[2] - 1 - localX;
    // Pre-flips BOTTOM so the flip in resolveRegion cancels it. This keeps the same row offset
    // when both rects have the same height.
    int mirrLocalY = "BOTTOM".equals(mirrFace) ? (rect[3] - 1 - localY) : localY;
    return resolveRegion(mirrPart, mirrFace, primary.secondLayer, mirrLocalX, mirrLocalY);
  }

  // Get face index from face name
  private static int faceIndex(String faceName) {
    if (faceName == null) return -1;
    // Strips the _2ND suffix so layer-qualified names resolve to the same index.
    faceName = faceName.replace("_2ND", "");
    for (int i = 0; i < FACE_NAMES.length; i++) {
      if (faceName.contentEquals(FACE_NAMES[i])) {
        return i;
      }
    }
    return -1;
  }

  // Get part index from part name
  private static int partIndex(String partName) {
    if (partName == null) return -1;
    for (int i = 0; i < PART_NAMES.length; i++) {
      if (partName.contentEquals(PART_NAMES[i])) {
        return i;
      }
    }
    return -1;
  }
}
