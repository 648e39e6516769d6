// Stand-in for InMobi's native ad asset (never handed out here).
package com.inmobi.ads;

public class NativeAdAsset {
}
