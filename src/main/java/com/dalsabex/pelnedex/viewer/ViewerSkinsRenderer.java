/*
 * Shows a character skin in a rotating OpenGL view placed inside a host-supplied editor layout.
 * The host calls setEditor and setParent, then setSkinData, which stores the incoming bytes,
 * source and parameter map and hands off to applyParams. That method either asks UserSession for
 * the skin by ID or goes straight to loadSkinImage, which decodes the bitmap on a worker thread
 * and posts back to the main looper. measureLayout then waits for a non-zero width before
 * buildCharacter creates the GL view and renderer. The fields path, image, imageBytes and model
 * are written from worker threads and later read on the main thread.
 */
package com.dalsabex.pelnedex.viewer;

import app.paint.SkinGLSurfaceView;

import app.paint.SkinRenderer;

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;

import skin.wardrobe.WardrobeDatabase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ViewIds;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerSkinsRenderer extends FrameLayout {

    /**
     * Set in buildCharacter to whether the loaded image is 128 pixels wide; it stays false when no
     * image was loaded.
     */
    public Boolean hdSkin = false;

    /**
     * Captured from this view's own size in measureLayout and used as the exact layout size of the
     * GL view.
     */
    private int width;
    private int height;
    private SkinGLSurfaceView glView;

    private int layoutCallCount;

    /**
     * Told through onRendererReady once a renderer exists with an image; null when the parent is
     * not a ViewerFragment.
     */
    private ViewerFragment host;

    /**
     * Receives the GL view in buildCharacter, so setEditor must be called before the layout pass
     * that builds the character.
     */
    private FrameLayout editor;
    private SkinRenderer renderer;

    /**
     * Passed to loadParts and used to pick the bundled template; a missing TYPE parameter leaves
     * the STEVE default.
     */
    private String model = "STEVE";
    /**
     * File path or URL of the skin; it may later be replaced by an avatar path, a temp preview
     * file or the template file.
     */
    private String path;
    private Bitmap image;

    private String title;
    private String skinId;
    private String source;
    private Map params;

    private boolean dataFlag;

    /**
     * Raw pixel bytes of the skin; getImageByte returns these first instead of re-encoding the
     * bitmap.
     */
    private byte[] imageBytes;

    private ProgressBar progressBar;
    private Context context;

    private boolean fromCommunity;

    /**
     * Bound to the main looper so worker threads can hand UI work back to the main thread.
     */
    private Handler handler;

    public ViewerSkinsRenderer(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Decoding from the file happens only when image is still null, so an image already decoded
     * from bytes or fetched from the server skips that step.
     */
    private void loadSkinImage() {

        progressBar.setVisibility(VISIBLE);
        new Thread() {
            @Override
            public void run() {
                if (image == null) {
                    String url = BitmapUtils.resolveUrl(path);
                    image = BitmapFactory.decodeFile(url);
                    if (image != null) {
                        DebugLog.logWarning(DebugLog.callerTag(), "Init Fragment " + image.getWidth() + ", " + image.getHeight());
                    } else if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
                        // A failed decode falls back to the bundled template for the current
                        // model.
                        resetTemplate();
                    }
                    // Kept in step with image so that getImageByte returns these bytes without
                    // encoding again.
                    imageBytes = BitmapUtils.bitmapToBytes(image);
                }
                // With no path, the image came from raw bytes; writing it to a temp PREVIEW.png
                // gives later avatar lookup and the renderer a file path.
                if (path == null) {
                    path = BitmapUtils.saveBitmap(image, "PREVIEW.png", BitmapUtils.StorageFolder.Temp);
                }

                // Measuring, adding views and changing visibility must run on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        measureLayout();
                        progressBar.setVisibility(GONE);
                    }
                });

            }
        }.start();
    }

    private void navigateBack() {
        if (context instanceof ComponentActivity) {
            ((ComponentActivity) context).getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Builds at once if the view already has a width; otherwise it registers a layout listener
     * that calls back here once a size exists.
     */
    private void measureLayout() {
        width = getWidth();
        height = getHeight();

        if (width > 0) {
            DebugLog.logDebug(DebugLog.callerTag(), "Fragment Width: " + String.valueOf(width) + " Height: " + String.valueOf(height));
            DebugLog.logDebug(DebugLog.callerTag(), "Calls to onGlobalLayout: " + String.valueOf(layoutCallCount));

            buildCharacter();

        } else {
            // Not laid out yet: retry once the view has a size
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getWidth() > 0) {
                        // Removing the listener first keeps later layout passes from building a
                        // second GL view.
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        measureLayout();
                    }
                }
            });
        }
    }

    private void applyParams() {

        // Decoding the supplied bytes here leaves image non-null, so loadSkinImage skips reading a
        // file.
        if (imageBytes != null) {
            image =BitmapUtils.decodeRawPixels(imageBytes);
        }

        // source must be non-null because this call sits outside the try block below.
        fromCommunity = source.equals("FROM_COMMUNITY");

        // A null params map throws at the first containsKey; the catch shows the invalid-data
        // message and goes back.
        try {
            // PATH wins over URL; for example, when both keys are present, URL is ignored.
            if (params.containsKey("PATH")) {
                path = String.valueOf(params.get("PATH"));
            } else if (params.containsKey("URL")) {
                path = String.valueOf(params.get("URL"));
            }

            if (params.containsKey("TYPE"))
                model = String.valueOf(params.get("TYPE"));
            if (params.containsKey("TITLE"))
                title = String.valueOf(params.get("TITLE"));
            if (params.containsKey("ID"))
                skinId = String.valueOf(params.get("ID"));
        } catch (NullPointerException e) {
            e.printStackTrace();
            AppUtils.showMessageWithCallback(getContext(), context.getString(StringResources.invalidDataMessage), new AppUtils.OnCompleteListener() {
                @Override
                public void onComplete() {
                    navigateBack();
                }
            });
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Viewer " + source + " ] " + path + ", Model " + model + ", Title " + title + ",  SkinID " + skinId);

        // A server fetch happens only when there is an ID but no path; every other case loads
        // locally.
        if (path == null && skinId != null) {
            fetchSkinFromServer();
            return;
        }

        loadSkinImage();
    }

    /**
     * Shows a modal progress message and calls getSkin from a new thread; every failure path
     * dismisses the progress, shows the load-failed message and goes back on confirmation.
     */
    private void fetchSkinFromServer() {
        AppUtils.showProgress(getContext(), context.getString(StringResources.loadingMessage));
        new Thread() {
            @Override
            public void run() {

                UserSession.getInstance().getSkin(skinId, new UserSession.ApiCallback(){

                    @Override
                    public void onResult(boolean success, JSONObject response) {
                        if (!success) {
                            AppUtils.dismissProgress(getContext());
                            AppUtils.showMessageWithCallback(getContext(), context.getString(StringResources.loadFailedMessage), new AppUtils.OnCompleteListener() {
                                @Override
                                public void onComplete() {
                                    navigateBack();
                                }
                            });
                            return;
                        }

                        DebugLog.logWarning(DebugLog.callerTag(), "Data : " + response);

                        try {
                            // Expects a data object holding url, arm3px and title; any missing key
                            // throws JSONException, which is handled by the catch below.
                            JSONObject data = response.getJSONObject("data");
                            path = data.getString("url");
                            String url = BitmapUtils.resolveUrl(path);
                            image = BitmapFactory.decodeFile(url);
                            // A true arm3px selects ALEX, false selects STEVE, and this also
                            // decides which template resetTemplate copies.
                            model = data.getBoolean("arm3px") ? "ALEX" : "STEVE";
                            title = data.getString("title");

                            if (context != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.dismissProgress(getContext());
                                        // If the decode above failed, image is null, so
                                        // loadSkinImage tries again from path.
                                        loadSkinImage();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.dismissProgress(getContext());
                            AppUtils.showMessageWithCallback(getContext(), context.getString(StringResources.loadFailedMessage), new AppUtils.OnCompleteListener() {
                                @Override
                                public void onComplete() {
                                    navigateBack();
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Runs on the main thread after measuring; each call creates a new GL view and renderer.
     */
    private void buildCharacter() {

        if (model == null) {
            model = "STEVE";
        }

        if (path != null) {
            // The path is swapped only when the avatar lookup returns a different non-null path.
            String tempAvatarPath = BitmapUtils.loadSkinAvatar(path, model);
            DebugLog.logWarning(DebugLog.callerTag(), "Make character : " + tempAvatarPath + ", Old : " + path);

            if (tempAvatarPath != null && !path.equals(tempAvatarPath)) {
                path = tempAvatarPath;
            }
        }

        glView = new SkinGLSurfaceView(context);
        renderer = new SkinRenderer(context);
        renderer.loadParts(model, path, image);
        renderer.setLayerDebugOverlay(true);

        glView.setRenderer(renderer);
        glView.setOuterVisible(true);
        glView.setAutoRotate(true);
        DebugLog.logWarning(DebugLog.callerTag(), "Make Character : " + path + " :: " + editor);

        if (image != null) {
            // For example, a 128×128 skin gives true and a 64×64 skin gives false; the host is
            // only notified when an image exists.
            hdSkin = image.getWidth() == 128;

            DebugLog.logWarning(DebugLog.callerTag(), "Load.. renderer..." + hdSkin + " :: " + host);
            if (host != null)
                host.onRendererReady(this);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        glView.setLayoutParams(lp);
        editor.addView(glView);
        editor.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                DebugLog.logWarning(DebugLog.callerTag(), "On Touch........." + e);
                // Returning false leaves the touch unconsumed, so normal event handling continues.
                return false;
            }

        });

        // findViewById can return null, hence the check.
        if (progressBar != null)
            progressBar.setVisibility(GONE);
    }

    /**
     * Does nothing until buildCharacter has created a renderer, then reloads the skin stored in
     * the wardrobe under the current title.
     */
    private void refreshCharacter() {

        if (renderer == null) {
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Refresh Character : " + title + ", " + image + ", " + model + ", " + path);

        Map wardrobe = WardrobeDatabase.getInstance().getWardrobeItem(title);
        if (wardrobe != null && wardrobe.containsKey("SKIN")) {
            byte[] raw = (byte[]) wardrobe.get("SKIN");
            // If SKIN is present but null, the parts are reloaded with the current image
            // unchanged.
            if (raw != null) {
                image = BitmapUtils.decodeRawPixels(raw);
                imageBytes = raw;
            }
            renderer.loadParts(model, path, image);
        }
    }

    // Falls back to the bundled reference skin for the current model
    private void resetTemplate() {
        // The template is always written to the same temp Template path; STEVE gets the 4px
        // reference and any other model gets the 3px one.
        String path = BitmapUtils.getStoragePath("Template", BitmapUtils.StorageFolder.Temp);
        if (model.equals("STEVE")) {
            BitmapUtils.copyAsset(getContext(), "skins/reference_4px.png", path);
        } else {
            BitmapUtils.copyAsset(getContext(), "skins/reference_3px.png", path);
        }

        // Updating the field makes the renderer and later loads use the template file.
        this.path = path;
        try {
            image = BitmapFactory.decodeFile(path);
        }catch (OutOfMemoryError e){
            // When decoding runs out of memory, the viewer navigates back and image keeps its
            // earlier value.
            navigateBack();
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Reset....... to default ");
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Falls back to encoding the bitmap on each call, since the result is not cached.
     */
    public byte[] getImageByte() {

        if (imageBytes != null) {
            return imageBytes;
        }

        return BitmapUtils.bitmapToBytes(image);
    }

    public void setSurfaceVisible(boolean v) {
    }

    public void setProgress(View progress) {
    }

    public void setEditor(View editor) {
        // The view must be a FrameLayout; any other type throws ClassCastException here.
        this.editor = (FrameLayout) editor;
    }

    public void setParent(Fragment parent) {
        // The other version's ViewerSkinsFragment hands itself in too; only the program's viewer
        // is told when the skin is loaded.
        host = parent instanceof ViewerFragment ? (ViewerFragment) parent : null;
    }

    /**
     * Does nothing before a GL view exists; hiding switches to on-demand rendering plus one
     * requestRender, so a final frame is drawn and continuous drawing stops.
     */
    protected void setVisibleCharacter(boolean flag) {

        if (glView == null)
            return;

        DebugLog.logWarning(DebugLog.callerTag(), "Character VISIBLE..." + flag);

        DebugLog.logWarning(DebugLog.callerTag(), "onDraw....  with call " + flag);

        if (flag) {

            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        } else {

            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.requestRender();
        }
    }

    public void onActivityResult() {

        DebugLog.logWarning(DebugLog.callerTag(), "Activity Result.... reload.... ");
        // Picks up a skin that may have been saved to the wardrobe while another screen was open.
        refreshCharacter();
    }

    /**
     * Entry point that starts loading; the progress bar is looked up before applyParams because
     * loadSkinImage sets its visibility straight away.
     */
    public void setSkinData(boolean success, byte[] data, String source, Map params) {
        this.dataFlag = success;
        this.imageBytes = data;
        this.source = source;
        this.params = params;

        progressBar = findViewById(ViewIds.progress);

        applyParams();
    }

}
