package com.wellador.tutorial;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of one tutorial run, sent to the tutorial activity and its pages as a Parcelable:
 * the background image, the design size that page coordinates are given in, and whether
 * landscape is allowed.
 */
public class TutorialOptions implements Parcelable {

    public String imageUri;
    public float designWidth;
    public float designHeight;
    public boolean allowLandscape;

    public TutorialOptions() {
    }

    protected TutorialOptions(Parcel in) {
        imageUri = in.readString();
        designWidth = in.readFloat();
        designHeight = in.readFloat();
        allowLandscape = in.readByte() != 0;
    }

    /**
     * Pages divide by the design size to scale their heights and widths, so it must be set.
     */
    public void validateDesignSize() {
        if (designWidth <= 0 || designHeight <= 0) {
            throw new IllegalStateException("Tutorial design size must be positive: " + designWidth + "x" + designHeight);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUri);
        dest.writeFloat(designWidth);
        dest.writeFloat(designHeight);
        dest.writeByte((byte) (allowLandscape ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TutorialOptions> CREATOR = new Creator<TutorialOptions>() {
        @Override
        public TutorialOptions createFromParcel(Parcel in) {
            return new TutorialOptions(in);
        }

        @Override
        public TutorialOptions[] newArray(int size) {
            return new TutorialOptions[size];
        }
    };
}
