// Stand-in for Google Mobile Ads (AdMob): no ad ever fills, so no native ad is ever handed out.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;
import java.util.List;

public abstract class NativeContentAd extends NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract NativeAd.Image getLogo();

    public abstract List<NativeAd.Image> getImages();

    public abstract VideoController getVideoController();
}
