package com.dalsabex.pelnedex.utils;

import app.util.DensityUtil;

/**
 * The other version's name for app.util.DensityUtil.
 */
public class ResolutionUtils extends DensityUtil {
}
