// Replacement for Android-Image-Cropper (not served): the crop screen; "Crop" writes the chosen part as a PNG in the cache and returns its file Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int MENU_CROP = 1;

    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) setTitle(title);
        cropView = new CropImageView(this);
        cropView.setFixAspectRatio(intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));
        setContentView(cropView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try (InputStream in = getContentResolver().openInputStream(intent.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            // Decodes at full size on the main thread; the library loads in the background,
            // downsampled.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("Not an image");
            cropView.setImageBitmap(bitmap);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CROP, Menu.NONE, "Crop").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_CROP) return super.onOptionsItemSelected(item);
        crop();
        return true;
    }

    /** Writes the part under the crop rectangle to the cache and finishes with its Uri. */
    void crop() {
        try {
            Bitmap cropped = cropView.getCroppedImage();
            if (cropped == null) throw new IOException("Nothing to crop");
            File out = new File(getCacheDir(), "cropped.png");
            try (OutputStream os = new FileOutputStream(out)) {
                // Always PNG at full quality; the library defaults to JPEG at quality 90.
                cropped.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out)));
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        finish();
    }
}
