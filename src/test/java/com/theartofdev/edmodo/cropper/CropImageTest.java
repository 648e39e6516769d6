package com.theartofdev.edmodo.cropper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CropImageTest {
    @Test
    public void theCropScreenReturnsTheChosenPartOfThePicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 50; x++) picture.setPixel(x, y, Color.RED);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent intent = new Intent(app, CropImageActivity.class)
                .putExtra(CropImage.EXTRA_SOURCE, Uri.fromFile(file))
                .putExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, true);
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        CropImageView view = (CropImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        view.setCropRect(new Rect(0, 0, 100, 100));
        activity.crop();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = CropImage.getActivityResult(shadowOf(activity).getResultIntent()).getUri();
        Bitmap cropped = BitmapFactory.decodeFile(result.getPath());
        assertEquals(50, cropped.getWidth());
        assertEquals(50, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(10, 10));
        assertEquals(Color.RED, cropped.getPixel(49, 49));
    }

    @Test
    public void draggingInsideTheRectangleMovesItOnTheGrid() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        view.setSnapGrid(20, 0);
        view.setCropRect(new Rect(0, 0, 60, 60));
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 63, 30, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 63, 30, 0));
        assertEquals(new Rect(40, 0, 100, 60), view.getCropRect());
    }
}
