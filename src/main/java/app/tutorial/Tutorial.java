/*
 * Builds the Intent that opens a tutorial screen. A fluent Builder collects one TutorialOptions
 * object and a list of page items, then packs both into the Intent as extras. Setters change the
 * shared options and list in place, so a repeated setter keeps its last value, while addItems
 * keeps appending. createIntentFor validates the design size and returns null when
 * VideoEnabledWebView.isSupported is false. start and show launch only a non-null intent, with
 * request code 1200.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wellador.tutorial.TutorialOptions;
import com.wellador.tutorial.VideoEnabledWebView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Tutorial
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final TutorialOptions options = new TutorialOptions();
        /**
         * A raw ArrayList, so it can be cast to Serializable when the intent is built; each
         * addItems or setPages call appends to it.
         */
        private final List items = new ArrayList<>();

        private Builder()
        {
        }

        public Builder setTitle(String value)
        {
            // The value is stored in options.imageUri; no title field is written.
            options.imageUri = value;
            return this;
        }

        public Builder setPosition(float width, float height)
        {
            options.designWidth = width;
            options.designHeight = height;
            return this;
        }

        public Builder addItems(List data)
        {
            items.addAll(data);
            return this;
        }

        public Builder setCancelable(boolean value)
        {
            // The flag is stored in options.allowLandscape, which setTablet also writes.
            options.allowLandscape = value;
            return this;
        }

        /** The editor's names for setTitle, addItems, setPosition, setCancelable and start. */
        public Builder setBackgroundImage(String uri)
        {
            return setTitle(uri);
        }

        public Builder setPages(List pages)
        {
            return addItems(pages);
        }

        public Builder setContentSize(float width, float height)
        {
            return setPosition(width, height);
        }

        /**
         * Tablets may show the tutorial in landscape.
         */
        public Builder setTablet(boolean tablet)
        {
            return setCancelable(tablet);
        }

        public void show(Activity activity)
        {
            start(activity);
        }

        public Intent createIntent(Context context)
        {
            return createIntentFor(context, TutorialActivity.class);
        }

        public Intent createIntentFor(Context context, Class<?> cls)
        {
            // Runs before the support check, so the design size is validated even when the method
            // ends up returning null.
            options.validateDesignSize();

            if (!VideoEnabledWebView.isSupported(context))
            {
                // Callers must handle null; start skips launching in that case.
                return null;
            }

            Intent intent = new Intent();
            intent.setClass(context, cls);
            intent.putExtra("TUTORIAL_EXTRA_OPTIONS", options);
            intent.putExtra("TUTORIAL_EXTRA_ITEMS", (Serializable) items);
            // With CLEAR_TOP plus SINGLE_TOP, an instance of the target activity that is already
            // in the task is reused: activities above it are cleared and it gets the intent
            // through onNewIntent instead of being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }

        public void start(Activity activity)
        {
            Intent intent = createIntent(activity);
            if (intent != null)
            {
                // 1200 is the request code that comes back to the caller's onActivityResult.
                activity.startActivityForResult(intent, 1200);
            }
        }
    }
}
