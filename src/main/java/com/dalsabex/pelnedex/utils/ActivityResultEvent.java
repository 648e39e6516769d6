package com.dalsabex.pelnedex.utils;

import android.content.Intent;

import app.util.ActivityResult2;

/**
 * An activity result posted on the bus, built in onActivityResult's order. Subscribers of
 * ActivityResult2 receive it as well.
 */
public class ActivityResultEvent extends ActivityResult2 {

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        super(resultCode, requestCode, data);
    }
}
