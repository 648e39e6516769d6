package com.wang.avi;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AVLoadingIndicatorViewTest {
    private static Bitmap draw(View view) {
        Bitmap frame = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    @Test
    public void theDotsChangeAsTimePasses() {
        AVLoadingIndicatorView view = new AVLoadingIndicatorView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 120, 60);
        Bitmap first = draw(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(first.sameAs(draw(view)));
    }
}
