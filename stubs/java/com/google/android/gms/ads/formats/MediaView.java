// Stand-in for Google Mobile Ads (AdMob): no ad ever fills, so no native ad is ever handed out.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    public MediaView(Context context) { super(context); }

    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setImageScaleType(ImageView.ScaleType type) {}
}
