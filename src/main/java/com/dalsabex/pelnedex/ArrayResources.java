package com.dalsabex.pelnedex;

/**
 * Resource ids under the readable names that callers read, mapped to the resources aapt generates.
 */
public abstract class ArrayResources {
    public static int export_options = R.array.export_options;
    public static int export_options_128 = R.array.export_options_128;
    public static int settings_menu_titles = R.array.settings_menu_titles;
    public static int settings_section_titles = R.array.settings_section_titles;
}
