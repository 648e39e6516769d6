/*
 * Holds a fixed, ordered list of twelve pose icon drawable ids, filled once when the class loads,
 * and lets callers read them by index.
 */
package com.dalsabex.pelnedex.viewer;

import com.dalsabex.pelnedex.DrawableResources;

import java.util.ArrayList;
import java.util.List;

public abstract class PoseIcons {
    private static final ArrayList iconIds;

    static {
        iconIds = new ArrayList();
        iconIds.add(DrawableResources.ic_pose_1);
        iconIds.add(DrawableResources.ic_pose_2);
        iconIds.add(DrawableResources.ic_pose_3);
        iconIds.add(DrawableResources.ic_pose_4);
        iconIds.add(DrawableResources.ic_pose_5);
        iconIds.add(DrawableResources.ic_pose_6);
        iconIds.add(DrawableResources.ic_pose_7);
        iconIds.add(DrawableResources.ic_pose_8);
        iconIds.add(DrawableResources.ic_pose_9);
        iconIds.add(DrawableResources.ic_pose_10);
        iconIds.add(DrawableResources.ic_pose_11);
        iconIds.add(DrawableResources.ic_pose_12);
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List getIconIds() {
        return iconIds;
    }

    /**
     * Unboxes the stored Integer; an index outside 0 to 11 throws, so check it with isValidIndex
     * first.
     */
    public static int getIconId(int index) {
        return (Integer) iconIds.get(index);
    }

    public static boolean isValidIndex(int index) {
        return index >= 0 && index < iconIds.size();
    }
}
