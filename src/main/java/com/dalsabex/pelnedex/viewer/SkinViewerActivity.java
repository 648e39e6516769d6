/*
 * Holds the state of a skin-viewing screen: the skin data and where it came from, view references
 * for the pose, background and share controls, and two renderer references. The pose list and the
 * background icon ids are class-wide and loaded once, when the class is initialized, so every
 * instance shares them. Renderers reach the activity only through the two public setters, and each
 * call replaces the stored reference.
 */
package com.dalsabex.pelnedex.viewer;

import app.paint.SkinRenderer;
import app.util.AnalyticsTracker;
import app.util.DebugLog;
import app.util.BitmapUtils;
import app.util.Dialogs;
import app.community.CommunityFeedFragment.GridSpacingDecoration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.AttrIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.ViewIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The lists here use raw types, so their element types are not checked at compile time.
 */
public class SkinViewerActivity extends AppCompatActivity {


    /**
     * Filled during class initialization, before any instance exists, so the application context
     * must already be available when this class first loads.
     */
    private static List poseMaps = SkinPoseStore.getAllPoses(com.dalsabex.pelnedex.Application.getAppContext());

    private Context context;
    private ViewerActivityFragment viewerFragment;

    private String fromView;
    private String skinModel;
    private byte[] skinBytes;
    private String skinUrl;
    private SkinRenderer poseEditor;
    private Handler mainHandler;
    private View headerView;
    private ImageView backgroundImage;

    private ViewGroup posesButton;
    private ViewGroup backgroundsButton;
    private ViewGroup shareButton;
    private AppCompatImageButton layerToggleButton;
    private View posePanel;
    private RecyclerView poseList;
    private PoseAdapter poseAdapter;
    private View backgroundPanel;
    private RecyclerView backgroundList;
    private ThumbnailAdapter backgroundAdapter;
    /**
     * Final, so the list object stays the same for the activity's lifetime and only its contents
     * can change.
     */
    private final ArrayList backgroundBitmaps = new ArrayList();
    /**
     * Static and loaded once per class load, like poseMaps.
     */
    private static final List backgroundResIds = PoseIcons.getIconIds();

    /**
     * Kept separate from poseEditor, and each has its own setter below, so one can be replaced
     * without touching the other.
     */
    private SkinRenderer defaultPoseEditor;
    private String backgroundId;

    private ActivityResultLauncher unusedPlaceholder;

    // The viewer fragments hand their renderers to these fields (see ViewerActivityFragment).
    public void updatePoseThumbnails(SkinRenderer renderer) { defaultPoseEditor = renderer; }
    /**
     * Each call overwrites the previous renderer, and passing null clears it.
     */
    public void setPoseEditor(SkinRenderer renderer) { poseEditor = renderer; }
}
