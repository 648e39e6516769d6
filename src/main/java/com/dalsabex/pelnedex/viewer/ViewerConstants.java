/*
 * Shared keys and codes for the skin viewer: source screens, face names, skin model types,
 * thumbnail list modes, body-part names and argument keys. It also holds a few mutable static
 * flags that act as process-wide state.
 */
package com.dalsabex.pelnedex.viewer;

public class ViewerConstants
{
	public static final String VIEW_FROM_WARDROBE = "FROM_WARDROBE";
	public static final String VIEW_FROM_COMMUNITY = "FROM_COMMUNITY";
	public static final String VIEW_FROM_SEARCH = "FROM_SEARCH";
	public static final String VIEW_FROM_SKIN_STEALER = "FROM_SKIN_STEALER";

	public static final String SKIN_FACES_TOP = "TOP";
	public static final String SKIN_FACES_BOTTOM = "BOTTOM";
	public static final String SKIN_FACES_LEFT = "LEFT";
	public static final String SKIN_FACES_RIGHT = "RIGHT";
	public static final String SKIN_FACES_FRONT = "FRONT";
	public static final String SKIN_FACES_BACK = "BACK";

	/**
	 * SkinUtils maps its bAlex flag to SLIM_ARM and anything else to CLASSIC, so these strings
	 * travel with a skin as its model type.
	 */
	public static final String SKIN_TYPE_CLASSIC = "STEVE";
	public static final String SKIN_TYPE_SLIM_ARM = "ALEX";
	public static final String SKIN_TYPE_UNKNOWN = "UNKNOWN";


	/**
	 * The int codes are only unique within their own group; 0 appears in several groups, so a code
	 * means something only when read with its group.
	 */
	public static final int SKIN_THUMBNAIL_TYPE_WARDROBE = 0;
	public static final int SKIN_THUMBNAIL_TYPE_SKIN_SEARCH = 1;
	public static final int SKIN_THUMBNAIL_TYPE_COMMUNITY = 2;
	public static final int SKIN_THUMBNAIL_TYPE_ACTIVITY = 3;

	public static final int SKIN_THUMBNAIL_TYPE_COMMUNITY_POPULAR = 0;
	public static final int SKIN_THUMBNAIL_TYPE_COMMUNITY_RECENT = 1;
	public static final int SKIN_THUMBNAIL_TYPE_COMMUNITY_FEEDS = 2;

	public static final int SKIN_SEARCH_COMMUNITY_TYPE_SKIN = 0;
	public static final int SKIN_SEARCH_COMMUNITY_TYPE_USER = 1;

	public static final int SKIN_THUMBNAIL_TYPE_PROFILE_SHARED = 0;
	public static final int SKIN_THUMBNAIL_TYPE_PROFILE_LIKED = 1;
	public static final int SKIN_THUMBNAIL_TYPE_PROFILE_ACTIVITY = 2;

	/**
	 * Not final and with no initializer, so this starts false and any code can change it for the
	 * whole process.
	 */
	public static boolean SKIN_PART_SELECTION_ENABLE;
	public static final String SKIN_PART_HEAD = "SKIN_HEAD";
	public static final String SKIN_PART_BODY = "SKIN_BODY";
	public static final String SKIN_PART_ARM_L	= "SKIN_ARM_L";
	public static final String SKIN_PART_ARM_R = "SKIN_ARM_R";
	public static final String SKIN_PART_ARM = "SKIN_ARM";
	public static final String SKIN_PART_LEG_L = "SKIN_LEG_L";
	public static final String SKIN_PART_LEG_R = "SKIN_LEG_R";
	public static final String SKIN_PART_LEG = "SKIN_LEG";
	public static final String SKIN_PART_FULL = "SKIN_FULL";
	/**
	 * SKIN_OUTER_VISIBLE is also mutable and starts false. The two UPDATED flags are set to false
	 * explicitly, which is the same as their default value.
	 */
	public static boolean SKIN_OUTER_VISIBLE;
	public static boolean SKIN_UPDATED = false;
	public static boolean SKIN_DATA_UPDATED = false;

	public static final int INTENT_EDIT_SKIN = 999;

	public static final String ARG_SAVE_WARDROBE_WHEN_VIEWER_OPEN = "SAVE_WARDROBE_WHEN_VIEWER_OPEN";
	/**
	 * Several key values differ from their constant names, for example ARG_FRAGMENT_VIEWER_FROM
	 * holds "community_viewer_mode". Code that reads these keys should use the constants rather
	 * than retyping the strings.
	 */
	public static final String ARG_FRAGMENT_IMAGE = "fragment_image";
	public static final String ARG_FRAGMENT_IMAGE_FACE = "fragment_image_face";
	public static final String ARG_FRAGMENT_IMAGE_TITLE = "fragment_image_title";
	public static final String ARG_FRAGMENT_VIEWER_FROM = "community_viewer_mode";
	public static final String ARG_FRAGMENT_VIEWER_SELECTION_PART = "viewer_select_part";
	public static final String ARG_FRAGMENT_VIEWER_SKIN_INFO = "community_viewer_skininfo";
	public static final String ARG_FRAGMENT_VIEWER_PROFILE_INFO = "community_viewer_profileinfo";
	public static final String ARG_FRAGMENT_SELECTION_MODE = "selection_mode";
	public static final String ARG_FRAGMENT_SELECT_PART = "select_part";

}
