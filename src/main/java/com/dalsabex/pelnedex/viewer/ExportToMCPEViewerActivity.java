/*
 * Takes an image handed over in the launching intent, shows a shadowed 320x320 preview of it, and
 * copies the image file to a custom.png destination. The image arrives either as a path (a local
 * file, or an http URL that is downloaded first) or as raw pixel bytes that are saved to the
 * export folder when no path is given. On Android 10 and later the destination is the app's
 * private files directory; earlier it is games/com.mojang/minecraftpe on external storage. A
 * granted storage permission reruns the load, and leaving by back or home clears the temp image
 * folder before finishing.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.AnalyticsTracker;
import app.util.DebugLog;
import app.util.BitmapUtils;
import app.util.Dialogs;
import app.util.FileUtils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.LayoutIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ViewIds;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;

public class ExportToMCPEViewerActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate before initialize runs; dialogs and toasts use it.
     */
    private Context context;
    /**
     * Points at the custom.png destination of the latest load; assigned before the copy is
     * attempted, whether or not the copy succeeds.
     */
    private File exportedFile;
    private final String minecraftPackage = "com.mojang.minecraftpe";
    private final String mcpeRelativeDir = "/games/com.mojang/minecraftpe";
    private final String customImageRelativePath = mcpeRelativeDir + "/custom.png";

    /**
     * Called by the back callback registered in onCreate, so every back press clears the temp
     * folder before finishing.
     */
    static void finishFromBack(ExportToMCPEViewerActivity act) {
        act.clearTempAndFinish();
    }

    private void loadImageFromIntent() {
        String imagePath = getIntent().getStringExtra("IMAGE_PATH");
        String type = getIntent().getStringExtra("IMAGE_TYPE");
        byte[] b = getIntent().getByteArrayExtra("IMAGE_BYTE");
        DebugLog.logWarning(DebugLog.callerTag(), "Init : " + type + ", " + ((b!=null)?b.length:"null") + ", " + imagePath);
        // Bytes are used only when the path is null or empty; a non-empty path wins. The decoded
        // pixels are saved as custom.png, and the saved path replaces the missing one.
        if ((imagePath == null || imagePath.length() == 0) && b != null && b.length > 0) {
            imagePath = BitmapUtils.saveToExternalDir(
                    BitmapUtils.decodeRawPixels(b), "custom.png", BitmapUtils.StorageFolder.Export);
            DebugLog.logWarning(DebugLog.callerTag(), "Init : " + type + ", " + b.length + ", " + imagePath);
            // A null save result ends the load with no preview or copy; which dialog appears
            // depends on what ensureStoragePermission returns.
            if (imagePath == null) {
                if (FileUtils.ensureStoragePermission(this)) {
                    Dialogs.showAlert(context,getString(StringResources.storagePermissionTitle),getString(StringResources.storagePermissionMessage));
                } else {
                    Dialogs.showAlertOnUiThread(context,getString(StringResources.exportErrorTitle),getString(StringResources.exportErrorMessage));
                }
                return;
            }
        }
        // With neither a path nor bytes nothing happens, leaving the screen without a preview.
        if (imagePath != null) {
            //http~だったらそれをダウンロード
            if (imagePath.startsWith("http"))imagePath = UserSession.getInstance().downloadFile(imagePath, imagePath, null);
            // Preview failures are only logged, so the copy below still runs even when the
            // thumbnail cannot be built.
            try {
                // The thumbnail is stretched to exactly 320x320 without filtering whatever its
                // aspect ratio, then given a gray shadow sized to that bitmap.
                Bitmap bitmap = Bitmap.createScaledBitmap(
                        BitmapUtils.makeThumbnailFromFile(imagePath,type, true, true), 320, 320, false);
                bitmap = BitmapUtils.createShadow(
                        bitmap,
                        bitmap.getHeight(),
                        bitmap.getWidth(),
                        Color.GRAY,
                        1, 1f, 1f
                );

                ((SimpleDraweeView) findViewById(ViewIds.previewImage)).setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String mcpeDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftpe";
            String mcpeCustomPngPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftpe/custom.png";

            // From Android 10 (Q) the destination becomes the app's files directory, e.g.
            // <filesDir>/custom.png; the legacy-storage value is only logged, not used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DebugLog.logWarning(DebugLog.callerTag(), "DEBUG ] lagacy " + Environment.isExternalStorageLegacy());
                    Environment.isExternalStorageLegacy();
                    mcpeDir = Application.getAppContext().getFilesDir().getAbsolutePath();
                    mcpeCustomPngPath = Application.getAppContext().getFilesDir().getAbsolutePath() + "/custom.png";
            }
            File mcpeDirFile = new File(mcpeDir);
            if (!mcpeDirFile.exists()) {
                mcpeDirFile.mkdirs();
                DebugLog.logWarning(DebugLog.callerTag(), "Not exist mcpe dir.. made directory " + mcpeDir);
            }

            exportedFile = new File(mcpeCustomPngPath);

            // The success toast shows only when copyStream returns; an IOException or
            // NullPointerException is logged and the screen stays silent.
            try {
                BitmapUtils.copyStream(new File(imagePath), exportedFile);
                Toast.makeText(context, getString(StringResources.exportSuccess), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * The toolbar is set before loading; the whole load, including any download, runs
     * synchronously inside onCreate.
     */
    private void initialize() {
        Toolbar myToolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(myToolbar);
        loadImageFromIntent();
    }

    /**
     * Empties the temp storage folder first, then closes the screen.
     */
    private void clearTempAndFinish(){
        BitmapUtils.clearDirectory(BitmapUtils.StorageFolder.Temp);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackSimpleEvent("EXPORT_TO_MCPE");
        context = ExportToMCPEViewerActivity.this;
        // If the layout cannot be set, a toast is shown and finish is requested, but the rest of
        // onCreate still runs.
        try{
            setContentView(LayoutIds.exportActivityLayout);
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(context,"Success to export.", Toast.LENGTH_SHORT).show();
            this.finish();
        }

        // Phones are locked to portrait; tablets keep free rotation.
        if (!Application.isTablet(context)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The callback is enabled from the start and tied to this activity's lifecycle, replacing
        // the default back handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ExportToMCPEViewerActivity.finishFromBack(ExportToMCPEViewerActivity.this);
            }
        });
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No items are inflated, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's home button goes through the back dispatcher, taking the same path as
            // the back key and clearing the temp folder.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array (a cancelled request) goes to the superclass without reading
        // grantResults[0].
        if (grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only the first grant result is checked. Codes 9999 and
        // PERMISSION_REQUEST_READ_WRITE_STORAGE both retry the load when granted and differ only
        // in reporting a denial (toast versus dialog); 10000 only reports the outcome.
        switch(requestCode) {
            case 9999:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(StringResources.permissionGranted), Toast.LENGTH_SHORT).show();
                        loadImageFromIntent();
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(StringResources.permissionDenied), Toast.LENGTH_SHORT).show();
                }
                break;
            case Constants.PERMISSION_REQUEST_READ_WRITE_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(StringResources.permissionGranted), Toast.LENGTH_SHORT).show();
                    loadImageFromIntent();
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showAlert(context,getString(StringResources.storagePermissionTitle),getString(StringResources.storagePermissionMessage));
                }
                break;
            case 10000:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(StringResources.permissionGranted), Toast.LENGTH_SHORT).show();
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(StringResources.permissionDenied), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
