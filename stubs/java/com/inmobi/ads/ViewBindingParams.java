// Stand-in for InMobi's view binding parameters (never handed out here).
package com.inmobi.ads;

public class ViewBindingParams {
}
