package com.wellador.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for starting the tutorial. It has only static members and cannot be instantiated.
 */
public final class Tutorial {

    /**
     * Constant to identify the Activity result for the {@link TutorialActivity}
     */
    public static final int TUTORIAL_ACTIVITY_REQUEST_CODE = 200;

    /**
     * Intent Extra statics
     */
    public static final String TUTORIAL_EXTRA_OPTIONS = "TUTORIAL_EXTRA_OPTIONS";
    /**
     * TutorialActivity must read the extras under these same keys.
     */
    public static final String TUTORIAL_EXTRA_ITEMS = "TUTORIAL_EXTRA_ITEMS";

    /**
     * Hidden Constructor
     */
    private Tutorial() {

    }

    /**
     * Start a new {@link ActivityBuilder}
     *
     * @return The {@link ActivityBuilder}
     */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * The {@link ActivityBuilder} class is used to create and start a new Tutorial Activity
     */
    public final static class ActivityBuilder {

        private final TutorialOptions mOptions;

        /**
         * Raw list of scene maps, each becoming one page. The list is sent as a Serializable
         * extra, so its elements must be serializable. SceneFragment uses an item only when it is
         * a HashMap.
         */
        private final List mItems;

        private ActivityBuilder() {
            mOptions = new TutorialOptions();
            mItems = new ArrayList();
        }

        /**
         * Group of fragment data
         *
         * @param items List of fragment data in Map
         * @return {@link ActivityBuilder}
         */
        public ActivityBuilder items(List items) {
            // Calls accumulate. Items from earlier calls are kept, and their order is the page
            // order.
            mItems.addAll(items);
            return this;
        }

        /**
         * Path of background image
         *
         * @param uri The background path
         * @return {@link ActivityBuilder}
         */
        public ActivityBuilder backgroundUri(String uri) {
            mOptions.backgroundUri = uri;
            return this;
        }

        /**
         * Design-space size that scene widths and heights are measured against. SceneFragment
         * divides by these values when scaling.
         */
        public ActivityBuilder size(float width, float height) {
            mOptions.defaultWidth = width;
            mOptions.defaultHeight = height;
            return this;
        }

        public ActivityBuilder supportLandscape(boolean enabled) {
            mOptions.supportLandscape = enabled;
            return this;
        }

        /**
         * Constructs and returns the {@link Intent} which can be used to launch {@link TutorialActivity}
         *
         * @param context The Context used to build the Intent
         * @return an {@link Intent} which can be used to launch {@link TutorialActivity}
         */
        public Intent getIntent(Context context) {
            return getIntent(context, TutorialActivity.class);
        }

        /**
         * Constructs and returns the {@link Intent} which can be used to launch the given activity
         *
         * @param context  The Context used to build the Intent
         * @param activity The class of the activity to launch
         * @return an {@link Intent} which can be used to launch the activity
         */
        public Intent getIntent(Context context, Class<?> activity) {
            // Runs on every intent built, including from each start overload.
            mOptions.validate();

            final Intent intent = new Intent();
            intent.setClass(context, activity);
            intent.putExtra(TUTORIAL_EXTRA_OPTIONS, mOptions);
            intent.putExtra(TUTORIAL_EXTRA_ITEMS, (Serializable) mItems);

            return intent;
        }

        /**
         * Start the {@link TutorialActivity}
         *
         * @param activity The Activity that receives the result
         */
        public void start(Activity activity) {
            // Every start variant uses request code 200, so onActivityResult should match
            // TUTORIAL_ACTIVITY_REQUEST_CODE.
            activity.startActivityForResult(getIntent(activity), TUTORIAL_ACTIVITY_REQUEST_CODE);
        }

        /**
         * Start the given activity
         *
         * @param activity The Activity that receives the result
         * @param cls      The class of the activity to launch
         */
        public void start(Activity activity, Class<?> cls) {
            activity.startActivityForResult(getIntent(activity, cls), TUTORIAL_ACTIVITY_REQUEST_CODE);
        }

        /**
         * Start the {@link TutorialActivity}
         *
         * @param context  The Context used to build the Intent
         * @param fragment The Fragment that receives the result
         */
        public void start(Context context, Fragment fragment) {
            // The result goes to this fragment's onActivityResult, not the activity's. The context
            // is used only to build the intent.
            fragment.startActivityForResult(getIntent(context), TUTORIAL_ACTIVITY_REQUEST_CODE);
        }

        /**
         * Start the given activity
         *
         * @param context  The Context used to build the Intent
         * @param fragment The Fragment that receives the result
         * @param cls      The class of the activity to launch
         */
        public void start(Context context, Fragment fragment, Class<?> cls) {
            fragment.startActivityForResult(getIntent(context, cls), TUTORIAL_ACTIVITY_REQUEST_CODE);
        }
    }
}
