/*
 * Runs one pager tab of the 3D editor and picks its panel from the tab position: a reorderable
 * list of recent colors with a preview and add button, a hint text, a row of brightness swatches,
 * or six tool buttons. Colors are loaded from ColorPalette into the colors list, shown by a
 * ColorAdapter in a RecyclerView, and copied back from the adapter after drags and removals. The
 * chosen color is kept in currentColor and passed to the activity, the preview circle and a saved
 * index preference. Item taps are ignored while a drag runs, while the activity's selection
 * overlay is up, and until suppressUntil passes.
 */
package app.editor;

import app.pelnedex.colorpicker.ColorAdapter;

import app.util.DebugLog;
import app.util.BitmapUtils;
import app.util.ColorPalette;
import app.util.RoundedBitmapDrawable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import app.reorder.ItemDragCallback;
import app.reorder.ReorderCallback;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.editor3d.Editor3DActivity;

import java.util.ArrayList;

/**
 * Each selection path keeps the same order: find a list entry for the color, mark it in the
 * adapter, update the activity and preview, then save the entry's index.
 */
public class ColorPaletteFragment extends Fragment {
    /**
     * Set only in setupColorList, so until initColorPicker builds the list the public updaters
     * fall back to rebuilding it or to updating the preview alone.
     */
    private RecyclerView recyclerView;
    /**
     * Detached and dropped before setupColorList attaches a new one, so a rebuilt list never has
     * two drag helpers on it.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Working copy of the recent colors in display order; replaced from ColorPalette by loadColors
     * and overwritten from the adapter after a drag or before a removal.
     */
    private ArrayList<Integer> colors;
    /**
     * Filled by loadBitmapColors with each distinct non-transparent pixel color of the activity's
     * current bitmap.
     */
    private ArrayList<Integer> bitmapColors;
    /**
     * Tab position read in onViewCreated: 0, 1 and 2 show the color options, 3 the hint, 4 the
     * brightness row and 5 the tool buttons.
     */
    private int mode;
    private boolean highlighted;
    /**
     * Starts as opaque black; selection paths and setPreviewColor overwrite it.
     */
    private int currentColor = 0xFF000000;
    /**
     * Item view last marked by applyPickedView, kept so its mark can be undone on the next pick.
     */
    private View pickedView;

    /**
     * Eleven opaque grays from darkest to white; a swatch's index here is the brightness level
     * sent to the activity, and only the last entry gets a border.
     */
    private static final int[] PALETTE_COLORS = {
            0xFF171717, 0xFF2E2E2E, 0xFF454545, 0xFF5C5C5C, 0xFF747474,
            0xFF8B8B8B, 0xFFA2A2A2, 0xFFB9B9B9, 0xFFD0D0D0, 0xFFE8E8E8, 0xFFFFFFFF
    };

    private LinearLayout swatchRow;
    /**
     * Swatch currently drawn with the thick highlight stroke, reset by highlightSwatch when
     * another swatch is picked.
     */
    private View selectedSwatch;
    /**
     * Index into PALETTE_COLORS; bindSwatchRow sets it to 5 and swatch taps replace it with the
     * tapped index.
     */
    private int selectedPosition;
    private Editor3DActivity editor;
    /**
     * Decoded on first use in setPreviewColor and decoded again if it has been recycled.
     */
    private Bitmap checkerBitmap;

    /**
     * Drag state written by onDragStart and always cleared in the finally block of onDragEnd.
     */
    private boolean dragActive = false;
    private int dragStartIndex = -1;
    private int startColor = 0;

    /**
     * Uptime in milliseconds before which item clicks are ignored; Long.MAX_VALUE blocks clicks
     * until suppressClicks or the next drag end writes a finite time.
     */
    private long suppressUntil = 0;

    /**
     * Drag callbacks from the adapter: the start shows a tinted paste bubble that follows the
     * item, the end syncs the new order and either offers the bubble or opens a short click grace
     * period.
     */
    private ItemDragCallback reorderListener = new ItemDragCallback() {
        @Override
        public void onDragStart(RecyclerView.ViewHolder viewHolder) {
            DebugLog.logDebug(DebugLog.callerTag(), "ReOrder..Start ");
            try {
                ColorAdapter.ColorViewHolder vh = (ColorAdapter.ColorViewHolder) viewHolder;
                dragActive = true;
                dragStartIndex = viewHolder.getAdapterPosition(); // RecyclerView index
                Object tagObj = vh.container.getTag();
                // The container's tag holds the item's ARGB color; a missing or non-Integer tag
                // gives 0.
                startColor = (tagObj instanceof Integer) ? (Integer) tagObj : 0;
                // Blocks every click for the length of the drag; onDragEnd replaces this with a
                // finite time or keeps it while the bubble shows.
                suppressUntil = Long.MAX_VALUE;

                int[] position = new int[2];
                vh.container.getLocationOnScreen(position);
                DebugLog.logDebug(DebugLog.callerTag(), "ReOrder..loc " + position[0] + ", " + position[1] + ", startIdx=" + dragStartIndex);
                boolean paint = ((Editor3DActivity) getActivity()).isPainting();
                // Outside paint mode the tint is made opaque, so 0x80FF0000 previews as
                // 0xFFFF0000; a fully transparent color is left as it is.
                int bubblePreviewColor = forceOpaque(startColor, paint);
                ((Editor3DActivity) getActivity()).setOverlayTint(true, bubblePreviewColor);
                ((Editor3DActivity) getActivity()).positionPasteBubble(position[0], position[1]);
                // Moves the bubble to the dragged item's current screen position on each touch
                // event and returns false so the RecyclerView still handles the touch and the drag
                // goes on.
                recyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int[] position = new int[2];
                        vh.container.getLocationOnScreen(position);
                        ((Editor3DActivity) getActivity()).positionPasteBubble(position[0], position[1]);
                        return false;
                    }
                });
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onDragEnd(RecyclerView.ViewHolder viewHolder) {
            DebugLog.logDebug(DebugLog.callerTag(), "ReOrder..End ");
            // Ending pending animations first lets the adapter's drag positions and item order
            // settle before they are read below.
            if (recyclerView.getItemAnimator() != null) {
                recyclerView.getItemAnimator().endAnimations();
            }

            try {
                boolean reordered = false;
                int newIndex = dragStartIndex;
                int oldIndex = dragStartIndex;
                if (recyclerView.getAdapter() instanceof ColorAdapter) {
                    ColorAdapter adapter = (ColorAdapter) recyclerView.getAdapter();
                    reordered = adapter.wasReordered();
                    // The adapter reports -1 when it has no position, in which case the index
                    // saved at drag start is kept.
                    newIndex = adapter.getDragStart() != -1 ? adapter.getDragStart() : newIndex;
                    oldIndex = adapter.getDragPosition() != -1 ? adapter.getDragPosition() : oldIndex;
                }

                // The paste bubble is offered only when the item was dropped without reordering
                boolean offerPaste = !reordered && newIndex != -1;
                // Counted before syncing; with no ColorAdapter the size of colors is used, and 0
                // when colors is null.
                int targetSize = (recyclerView.getAdapter() instanceof ColorAdapter) ?
                        recyclerView.getAdapter().getItemCount() : (colors == null ? 0 : colors.size());

                // After this, colors mirrors the adapter's new order, so later removals and index
                // saves match what is on screen.
                syncColorsFromAdapter();
                ((Editor3DActivity) getActivity()).setOverlayTint(false, 0);
                recyclerView.setOnTouchListener(null);
                // Starts from the drag start index and color; the color is replaced by the
                // adapter's item at the reported drag position unless that item is 0.
                int paletteIndex = newIndex,
                        paletteColor = startColor;
                if (recyclerView.getAdapter() instanceof ColorAdapter) {
                    int dropped = ((ColorAdapter) recyclerView.getAdapter()).getItem(oldIndex);
                    if (dropped != 0) paletteColor = dropped;
                }
                // The bubble needs at least two items; a single-item list gets the grace period
                // instead. The bubble is posted so it runs after the current frame, and it is
                // skipped if the fragment has lost its activity by then.
                if (offerPaste && targetSize > 1) {
                    // Suppress taps while the paste bubble is shown
                    suppressUntil = Long.MAX_VALUE;

                    final Editor3DActivity activity = (Editor3DActivity) getActivity();
                    final int pos = paletteIndex;
                    final int col = paletteColor;
                    if (recyclerView != null && activity != null) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment can be detached between posting and running, so the
                                // check is repeated here.
                                if (getActivity() == null) return;
                                activity.showPasteBubble(pos, col);
                            }
                        });
                    }
                } else {
                    // Small grace period to avoid post-drag ghost click on same hole
                    suppressUntil = SystemClock.uptimeMillis() + 400;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } finally {
                // Runs even after a caught exception, so a failed drop never leaves clicks
                // suppressed by dragActive.
                dragActive = false;
                dragStartIndex = -1;
                startColor = 0;
            }
        }
    };
    /**
     * Returning true consumes the long press so the button's click listener, which hides the
     * panel, does not also fire.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ((Editor3DActivity) getActivity()).showColorSwatchPicker();
            return true;
        }
    };
    private View.OnClickListener hideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Editor3DActivity) getActivity()).toggleBottomPanel(false);
        }
    };

    /**
     * Checks run in a fixed order: active drag, visible selection overlay, suppression window;
     * only a tap passing all three changes the selection.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dragActive) {
                DebugLog.logDebug(DebugLog.callerTag(), "Color click suppressed (drag active)");
                return;
            }

            if (getActivity() instanceof Editor3DActivity && ((Editor3DActivity) getActivity()).isSelectionOverlayVisible()) {
                DebugLog.logDebug(DebugLog.callerTag(), "Color click suppressed (delete guide)");
                return;
            }

            if (SystemClock.uptimeMillis() < suppressUntil) {
                DebugLog.logDebug(DebugLog.callerTag(), "Color click suppressed after long-press/drag");
                return;
            }

            DebugLog.logDebug(DebugLog.callerTag(), "Color selected " + v.getTag());
            // The tag holds the item's ARGB color; a null or non-Integer tag would throw here.
            int incomingColor = ((Integer) v.getTag()).intValue();
            // With a ColorAdapter the adapter draws the selection; without one the tapped view is
            // marked directly.
            if (!selectInAdapter(incomingColor)) {
                applyPickedView(v);
            }
            // Saved before the activity is updated, with the raw color, so the stored index
            // matches an entry of colors.
            saveSelectedIndex(incomingColor);
            if (getActivity() != null && getActivity() instanceof Editor3DActivity) {
                // A fully transparent color becomes opaque black; outside paint mode partial alpha
                // is raised to 255.
                int applyColor = displayColor(incomingColor, ((Editor3DActivity) getActivity()).isPainting());
                Editor3DActivity editor3D = (Editor3DActivity) getActivity();
                editor3D.setSelectedColor(applyColor);
                editor3D.notifyExtensionTool();
                // Picking a color leaves paste mode by resetting the activity's tool state.
                if (editor3D.isPasteMode()) {
                    editor3D.resetToolState();
                }
            }
        }
    };
    private View.OnClickListener brighterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.logDebug(DebugLog.callerTag(), "Brighter selected " + v.getTag());
            // The tag of a brightness swatch is its index into PALETTE_COLORS, not a color.
            selectedPosition = (Integer) v.getTag();
            updateSwatchSelection();
        }
    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All six tool buttons share this listener; the view id alone tells the activity which
            // action to run.
            int actionId = v.getId();
            ((Editor3DActivity) getActivity()).onToolbarAction(actionId);
        }
    };

    /**
     * Needs the view to exist; each bind resets the selection to index 5 and pushes that
     * brightness to the activity through updateSwatchSelection.
     */
    private void bindSwatchRow() {
        if (getView() == null) return;
        selectedPosition = 5;
        swatchRow = (LinearLayout) getView().findViewById(ResourceIds.brightness_swatch_row);
        // Both end buttons of the row are turned off so they take no clicks.
        View btn1 = getView().findViewById(ResourceIds.swatch_row_start_button);
        View btn2 = getView().findViewById(ResourceIds.swatch_row_end_button);
        disableView(btn1);
        disableView(btn2);
        // Swatches are built only once; a second bind reuses the existing children.
        if (swatchRow != null && swatchRow.getChildCount() == 0) {
            populateSwatches();
        }
        updateSwatchSelection();
    }

    /**
     * Long press on the color button opens the swatch picker and a plain tap hides the bottom
     * panel; the add button stores the activity's base color.
     */
    private void bindEditControls() {
        getView().findViewById(ResourceIds.color_button).setOnLongClickListener(longClickListener);
        getView().findViewById(ResourceIds.color_button).setOnClickListener(hideClickListener);
        getView().findViewById(ResourceIds.color_button).setVisibility(View.VISIBLE);
        View buttonColor = getView().findViewById(ResourceIds.add_color_button);
        if (buttonColor != null) {
            buttonColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyColorFromActivity();
                }
            });
        }
        // Redraws the preview from currentColor, which setPreviewColor writes back unchanged.
        setPreviewColor(currentColor);
    }

    private void bindActionButtons() {
        getView().findViewById(ResourceIds.tool_action_first).setOnClickListener(actionClickListener);
        getView().findViewById(ResourceIds.tool_action_second).setOnClickListener(actionClickListener);
        getView().findViewById(ResourceIds.tool_action_third).setOnClickListener(actionClickListener);
        getView().findViewById(ResourceIds.tool_action_fourth).setOnClickListener(actionClickListener);
        getView().findViewById(ResourceIds.tool_action_fifth).setOnClickListener(actionClickListener);
        getView().findViewById(ResourceIds.tool_action_sixth).setOnClickListener(actionClickListener);
        // Lets the activity set the paste-related state of the tool buttons just bound.
        if (getActivity() instanceof Editor3DActivity) {
            ((Editor3DActivity) getActivity()).refreshPasteUiState(getView());
        }
    }

    /**
     * Builds the adapter over the colors list itself, so later changes to colors are seen by the
     * adapter once it is told to refresh.
     */
    private void setupColorList(final int currentColor) {
        LinearLayout l = (LinearLayout) getView().findViewById(ResourceIds.palette_container);
        // The plain container filled by populatePalette is hidden; the RecyclerView shows the
        // colors.
        l.setVisibility(View.GONE);
        ColorAdapter adapter = new ColorAdapter(getContext(), reorderListener, colors, LayoutResources.color_item);
        adapter.setOnItemClickListener(colorClickListener);
        // Alpha is ignored in item drawing outside paint mode.
        adapter.setIgnoreAlpha(!(getActivity() instanceof Editor3DActivity && ((Editor3DActivity) getActivity()).isPainting()));
        recyclerView = (RecyclerView) getView().findViewById(ResourceIds.color_list);
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        // Tablet landscape lists vertically; other layouts list horizontally, and on non-tablets a
        // hint chevron is shown.
        if (Application.isTabletLandscape(getContext())) {
            llm.setOrientation(RecyclerView.VERTICAL);
        } else {
            if (!Application.isTablet(getContext())) {
                View chevron = getView().findViewById(ResourceIds.color_list_hint);
                if (chevron != null) chevron.setVisibility(View.VISIBLE);
            }
            llm.setOrientation(RecyclerView.HORIZONTAL);
        }
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        // Added only on the first build so repeated calls do not stack offsets.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                           @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    try {
                        // Forces each item and its inner container to a square of color_item_size
                        // before offsets are given.
                        int px = (int) getResources().getDimension(DimenResources.color_item_size);
                        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                        lp.width = px;
                        lp.height = px;
                        view.setLayoutParams(lp);
                        view.setPadding(0, 0, 0, 0);
                        View colorItem = view.findViewById(ResourceIds.color_item_container);
                        if (colorItem != null) {
                            ViewGroup.LayoutParams cp = colorItem.getLayoutParams();
                            cp.width = px;
                            cp.height = px;
                            colorItem.setLayoutParams(cp);
                        }
                        int gap = (int) getResources().getDimension(DimenResources.color_item_spacing);
                        // At least 1 pixel; with an 8 pixel gap each side gets 4, so neighbours
                        // sit 8 apart.
                        int half = Math.max(1, gap / 2);
                        if (Application.isTabletLandscape(getContext())) {
                            // Centres items across the list width: a 100 pixel list with 48 pixel
                            // items gives 26 on each side; Math.max keeps it at 0 before the list
                            // has a width. The first item gets no top gap.
                            int pad = Math.max(0, (parent.getWidth() - px) / 2);
                            int top = (parent.getChildAdapterPosition(view) <= 0) ? 0 : gap;
                            outRect.set(pad, top, pad, 0);
                        } else {
                            // Centres items vertically in a horizontal list the same way, using
                            // the list height.
                            int pad = Math.max(0, (parent.getHeight() - px) / 2);
                            outRect.set(half, pad, half, pad);
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Scroll to the current color once laid out
        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        // The listener removes itself after the first layout and then scrolls to and selects
        // currentColor.
        vto.addOnGlobalLayoutListener(new ScrollOnLayout(this, currentColor));
        // The drag direction matches the layout manager's orientation chosen above.
        ReorderCallback reorderCallback = Application.isTabletLandscape(getContext()) ? new ReorderCallback(adapter, ReorderCallback.Orientation.VERTICAL) : new ReorderCallback(adapter, ReorderCallback.Orientation.HORIZONTAL);
        itemTouchHelper = new ItemTouchHelper(reorderCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void updateModeViews() {
        if (editor == null && getActivity() != null && getActivity() instanceof Editor3DActivity)
            editor = ((Editor3DActivity) getActivity());
        // Every panel is hidden first so exactly one panel, or none for an unknown mode, is
        // visible afterwards.
        getView().findViewById(ResourceIds.color_options_panel).setVisibility(View.GONE);
        getView().findViewById(ResourceIds.extra_options_panel).setVisibility(View.GONE);
        getView().findViewById(ResourceIds.hint_panel).setVisibility(View.GONE);
        getView().findViewById(ResourceIds.brightness_panel).setVisibility(View.GONE);
        findPaletteView().setVisibility(View.GONE);
        getView().findViewById(ResourceIds.extra_panel).setVisibility(View.GONE);
        getView().findViewById(ResourceIds.secondary_extra_panel).setVisibility(View.GONE);

        if (mode == 0 || mode == 1 || mode == 2) {
            showOptionsPanel();
        } else if (mode == 3) {
            getView().findViewById(ResourceIds.hint_panel).setVisibility(View.VISIBLE);
            setHintText();
        } else if (mode == 4) {
            getView().findViewById(ResourceIds.brightness_panel).setVisibility(View.VISIBLE);
            bindSwatchRow();
        } else if (mode == 5) {
            findPaletteView().setVisibility(View.VISIBLE);
            bindActionButtons();
        }
        getView().invalidate();
    }

    /**
     * Fully transparent base colors are ignored; others are added to the recent list with the
     * limit 100 and the returned flag is passed to the activity.
     */
    private void applyColorFromActivity() {
        if (getActivity() instanceof Editor3DActivity) {
            Editor3DActivity editor3D = (Editor3DActivity) getActivity();
            int selected = editor3D.getBaseColor();
            if (Color.alpha(selected) != 0) {
                boolean persistedColor = ColorPalette.addRecentColorLimited(getContext(), selected, 100);
                editor3D.applyPaletteChoice(persistedColor, selected);
                editor3D.setSelectedColor(selected);
            }
        }
    }

    /**
     * Example: 0x80FF0000 with keepAlpha false gives 0xFFFF0000, with keepAlpha true it stays; any
     * color with alpha 0 becomes 0xFF000000 in both cases.
     */
    private static int displayColor(int color, boolean keepAlpha) {
        if (Color.alpha(color) == 0) return 0xFF000000;
        if (!keepAlpha && Color.alpha(color) < 255) {
            return Color.argb(255,
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color));
        }
        return color;
    }

    /**
     * Builds one swatch per gray with 6 dp corners and a 3 dp gap before every swatch but the
     * first.
     */
    private void populateSwatches() {
        if (getContext() == null || swatchRow == null) return;

        int radiusPx = BitmapUtils.dpToPx(6);
        int sizePx = BitmapUtils.dpToPx(3);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < PALETTE_COLORS.length; i++) {
            View swatch = inflater.inflate(LayoutResources.color_swatch, swatchRow, false);
            swatch.setTag(i);
            swatch.setBackground(createSwatchDrawable(PALETTE_COLORS[i], radiusPx, i == PALETTE_COLORS.length - 1));
            swatch.setOnClickListener(brighterClickListener);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) swatch.getLayoutParams();
            if (i > 0) {
                // In a vertical row the gap goes on top and the start margin is cleared.
                if (swatchRow.getOrientation() == LinearLayout.VERTICAL) {
                    lp.setMarginStart(0);
                    lp.topMargin = sizePx;
                } else {
                    lp.setMarginStart(sizePx);
                }
            }
            swatchRow.addView(swatch, lp);
        }
    }

    /**
     * Rebuilds the plain container from colors, loading them if none are held yet.
     */
    private void populatePalette() {
        LinearLayout l = (LinearLayout) getView().findViewById(ResourceIds.palette_container);

        if (l.getChildCount() > 0) {
            l.removeAllViewsInLayout();
        }
        ArrayList<Object> tmpColors = new ArrayList<Object>();
        if (colors == null) loadColors();
        tmpColors.addAll(colors);

        for (Object c : tmpColors) {
            l.addView(createColorItemView((Integer) c));
        }
    }

    /**
     * Out-of-range positions and a detached fragment leave the swatch unchanged.
     */
    private void resetSwatchBackground(View swatch, int pos) {
        if (swatch == null || getContext() == null || pos < 0 || pos >= PALETTE_COLORS.length) return;
        int radiusPx = BitmapUtils.dpToPx(6);
        int img = PALETTE_COLORS[pos];
        boolean isWhite = pos == PALETTE_COLORS.length - 1;
        swatch.setBackground(createSwatchDrawable(img, radiusPx, isWhite));
    }

    /**
     * Rounded rectangle filled with the color; the border is half a density unit wide, but never
     * under 1 pixel.
     */
    private GradientDrawable createSwatchDrawable(int colorInt, int radiusPx, boolean whiteBorder) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(radiusPx);
        bg.setColor(colorInt);
        if (whiteBorder) {
            int strokePx = Math.max(1, Math.round(getResources().getDisplayMetrics().density * 0.5f));
            bg.setStroke(strokePx, Color.parseColor("#1A000000"));
        }
        return bg;
    }

    private void disableView(View v) {
        if (v == null) return;
        v.setOnClickListener(null);
        v.setClickable(false);
        v.setEnabled(false);
    }

    /**
     * Unlike displayColor, a fully transparent color is returned unchanged rather than turned
     * black.
     */
    private static int forceOpaque(int a, boolean preserveAlpha) {
        if (preserveAlpha || Color.alpha(a) == 0) return a;
        return Color.argb(255, Color.red(a), Color.green(a), Color.blue(a));
    }

    private View findPaletteView() {
        View v = getView().findViewById(ResourceIds.tool_panel);
        return (v != null) ? v : getView().findViewById(ResourceIds.tool_panel_fallback);
    }

    /**
     * Returns desired when it is in the list or when painting, where alpha matters; otherwise
     * returns the first entry with the same RGB. Example: 0x80112233 against a list holding
     * 0xFF112233 returns 0xFF112233. With no match desired comes back unchanged.
     */
    private int findMatchingColor(int desired, boolean preserveAlpha) {
        if (colors == null || colors.isEmpty()) return desired;
        if (colors.contains(desired)) return desired;
        if (preserveAlpha) return desired;

        int desiredOpaque = desired | 0xFF000000;
        for (int each : colors) {
            if ((each | 0xFF000000) == desiredOpaque) {
                return each;
            }
        }
        return desired;
    }

    /**
     * The second child of the item container is tinted with the color and given its alpha; the
     * container's tag carries the color for the click listener.
     */
    private View createColorItemView(int color) {
        View view = getActivity().getLayoutInflater().inflate(LayoutResources.color_item, null);
        RelativeLayout l = (RelativeLayout) view.findViewById(ResourceIds.color_item_container);
        l.getChildAt(1).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        l.getChildAt(1).getBackground().setAlpha(Color.alpha(color));
        l.setTag(color);
        l.setOnClickListener(colorClickListener);
        return view;
    }

    /**
     * Scans column by column; with no bitmap the previous contents of bitmapColors stay as they
     * were.
     */
    private void loadBitmapColors() {
        int x, y, color;
        Bitmap bmp = ((Editor3DActivity) getActivity()).getCurrentBitmap();
        if (bmp == null) return;
        DebugLog.logDebug(DebugLog.callerTag(), "Bitmap infos : " + bmp.getWidth() + ", " + bmp.getHeight());
        if (bitmapColors == null) bitmapColors = new ArrayList<Integer>();
        else bitmapColors.clear();
        for (x = 0; x < bmp.getWidth(); x ++)
            for (y = 0; y < bmp.getHeight(); y ++) {
                color = bmp.getPixel(x, y);
                if (Color.alpha(color) == 0) continue;
                // Keeps first-seen order and drops duplicates.
                if (!bitmapColors.contains(color)) bitmapColors.add(color);
            }
        DebugLog.logDebug(DebugLog.callerTag(), "Bitmap colors : " + bitmapColors.size());
    }

    private void loadColors() {
        try {
            colors = ColorPalette.getRecentColors(getContext(), true);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            // A failure in the recent list falls back to ColorPalette's main colors.
            colors = ColorPalette.getMainColors(getContext());
        }
    }

    private boolean isLight(final int c) {
        return ColorPalette.isLightColor(c);
    }

    private boolean containsOpaqueColor(int color) {
        if (colors == null) return false;
        // Compares with alpha forced to 255, so 0x40AABBCC and 0xFFAABBCC count as the same color.
        int desiredOpaque = color | 0xFF000000;
        for (int each : colors) {
            if ((each | 0xFF000000) == desiredOpaque) return true;
        }
        return false;
    }

    /**
     * Highlights the selected index and resets the others; each call also sends the selected index
     * to the activity as the brightness.
     */
    private void updateSwatchSelection() {
        if (swatchRow == null || swatchRow.getChildCount() <= 0) return;
        for (int i = 0; i < swatchRow.getChildCount(); i ++) {
            View swatch = swatchRow.getChildAt(i);
            if (i == selectedPosition) {
                highlightSwatch(swatch);
                if (getActivity() instanceof Editor3DActivity)
                    ((Editor3DActivity) getActivity()).setBrightness(selectedPosition);
            } else resetSwatchBackground(swatch, i);
        }
    }

    public void setHintText() {
        // Only the hint tab, once its view exists, shows the hint text; the header and its parent
        // are hidden.
        if (mode != 3 || getView() == null) return;
        View header = getView().findViewById(ResourceIds.hint_header);
        if (header != null && header.getParent() instanceof View) {
            ((View) header.getParent()).setVisibility(View.GONE);
            header.setVisibility(View.GONE);
        }
        TextView hint = (TextView) getView().findViewById(ResourceIds.hint_text);
        if (hint != null) hint.setText(StringResources.palette_hint);
    }

    private void saveSelectedIndex(int color) {
        try {
            SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            // The stored value is the first index of the color in colors, or -1 when it is not
            // there; a null context or colors is caught below.
            int idx = colors.indexOf(color);
            // commit writes synchronously, so the index is stored before initColorPicker can read
            // it back.
            pref.edit().putInt("PREF_COLOR_SELECTED_IDX", idx).commit();
            DebugLog.logDebug(DebugLog.callerTag(), "Selected Color Idx : " + idx);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    private void highlightSwatch(View swatch) {
        if (swatch == null || getContext() == null) return;
        // Reset the previously highlighted swatch to its default background
        if (selectedSwatch != null && selectedSwatch != swatch) {
            // The tag is the swatch's index, used to redraw its plain background.
            int prevPos = (int) selectedSwatch.getTag();
            resetSwatchBackground(selectedSwatch, prevPos);
        }

        int pos = (int) swatch.getTag();
        int radius = BitmapUtils.dpToPx(6);
        int img = PALETTE_COLORS[pos];
        boolean isWhite = pos == PALETTE_COLORS.length - 1;

        // Create new highlight
        GradientDrawable bg = createSwatchDrawable(img, radius, isWhite);
        // The highlight replaces the thin border with a dark stroke of 1.5 density units, never
        // under 1 pixel.
        int strokePx = Math.max(1, Math.round(getResources().getDisplayMetrics().density * 1.5f));
        bg.setStroke(strokePx, Color.parseColor("#1A1A1A"));
        swatch.setBackground(bg);
        selectedSwatch = swatch;
    }

    private void applyPickedView(View v) {
        // An untagged or null view gives -1, which as ARGB is opaque white.
        int color = -1;
        if (v != null && v.getTag() != null) {
            color = (int) v.getTag();
        }
        currentColor = color;
        DebugLog.logDebug(DebugLog.callerTag(), "SelectedColor : Color selected from view " + currentColor);
        boolean light = isLight(color);

        // The previous pick is cleared before the null check, so passing null just removes the
        // mark.
        if (pickedView != null) {
            pickedView.getBackground().setColorFilter(ContextCompat.getColor(getContext(), ColorResources.color_item_background), PorterDuff.Mode.SRC_ATOP);
            pickedView.findViewById(ResourceIds.color_check_icon).setVisibility(View.INVISIBLE);
        }
        if (v == null) return;

        // Light colors get the contrast background so the item stays visible.
        int res = light ? ColorResources.color_item_background_contrast : ColorResources.color_item_background;
        v.getBackground().setColorFilter(ContextCompat.getColor(getContext(), res), PorterDuff.Mode.SRC_ATOP);
        ImageView icon = (ImageView) v.findViewById(ResourceIds.color_check_icon);
        ColorPalette.applyColorIcon(icon, color);
        pickedView = v;
    }

    private boolean selectInAdapter(int color) {
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        if (adapter instanceof ColorAdapter) {
            // currentColor is updated only when there is an adapter to select in.
            currentColor = color;
            ((ColorAdapter) adapter).selectColor(color);
            return true;
        }
        return false;
    }

    private void showOptionsPanel() {
        getView().findViewById(ResourceIds.color_options_panel).setVisibility(View.VISIBLE);
        // Tablet landscape stacks the options vertically to match the vertical list.
        if (Application.isTabletLandscape(getContext())) {
            ((LinearLayout) getView().findViewById(ResourceIds.color_options_panel)).setOrientation(LinearLayout.VERTICAL);
        }
        bindEditControls();
    }

    private void syncColorsFromAdapter() {
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        if (adapter instanceof ColorAdapter) {
            ColorAdapter colorAdapter = (ColorAdapter) adapter;
            // The list object is filled in place, so the adapter built over it keeps the same
            // reference.
            if (colors == null) colors = new ArrayList<Integer>();
            colors.clear();
            colors.addAll(colorAdapter.copyItems());
        } else
            loadColors();
    }

    public void setColors(ArrayList<Integer> newColors, int fallbackColor, boolean applySelection) {
        if (newColors == null) return;
        // Copied first because callers such as removeColor pass colors itself, which clear() would
        // empty.
        ArrayList<Integer> copy = new ArrayList<Integer>(newColors);
        if (colors == null) colors = new ArrayList<Integer>();
        colors.clear();
        colors.addAll(copy);

        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        if (adapter instanceof ColorAdapter) {
            ColorAdapter colorAdapter = (ColorAdapter) adapter;
            colorAdapter.setColors(colors);
            // An empty list has nothing to select.
            if (colors.isEmpty()) {
                colorAdapter.clearSelection();
                return;
            }
            boolean preserveAlpha = getActivity() instanceof Editor3DActivity && ((Editor3DActivity) getActivity()).isPainting();
            // The fallback color is used only when the caller asks to apply it; otherwise the
            // current color is kept selected.
            int desired = applySelection ? fallbackColor : currentColor;
            desired = findMatchingColor(desired, preserveAlpha);
            // With no exact or RGB match the selection is cleared and the preview stays as it was.
            if (!colors.contains(desired) && !containsOpaqueColor(desired)) {
                colorAdapter.clearSelection();
                return;
            }
            // When painting, findMatchingColor returns desired unchanged, so this loop still maps
            // it to the first entry with the same RGB.
            if (!colors.contains(desired)) {
                int desiredOpaque = desired | 0xFF000000;
                for (int each : colors) {
                    if ((each | 0xFF000000) == desiredOpaque) {
                        desired = each;
                        break;
                    }
                }
            }
            selectInAdapter(desired);
            // The preview changes only when the fallback was applied.
            if (applySelection) {
                setPreviewColor(displayColor(desired, preserveAlpha));
            }
        }
    }

    /**
     * Must run after the view exists; it collects bitmap colors, loads and draws the colors,
     * chooses the initial color, then builds the list.
     */
    public void initColorPicker() {
        loadBitmapColors();
        loadColors();
        populatePalette();
        int idx, selectedColor = 0xFF000000;
        if (colors != null && colors.size() > 0) {
            // Starts from the first entry and moves to the first non-transparent one, if any.
            selectedColor = colors.get(0);
            for (int i = 0; i < colors.size(); i ++)
                if (Color.alpha(colors.get(i)) != 0) {
                    selectedColor = colors.get(i); break;
                }

            try {
                SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                idx = pref.getInt("PREF_COLOR_SELECTED_IDX", 0);
                // A saved -1 counts as index 0; an index past the end, such as 3 in a two-color
                // list, keeps the color chosen above.
                if (idx < 0) idx = 0;
                if (idx < colors.size()) {
                    // idx is reused to hold the color at the saved index; a transparent one is not
                    // used.
                    idx = colors.get(idx);
                    selectedColor = Color.alpha(idx) == 0 ? selectedColor : idx;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }

            // A fully transparent choice falls back to opaque black.
            currentColor = Color.alpha(selectedColor) == 0 ? 0xFF000000 : selectedColor;
            boolean preserveAlpha = getActivity() instanceof Editor3DActivity && ((Editor3DActivity) getActivity()).isPainting();
            ((Editor3DActivity) getActivity()).setSelectedColor(displayColor(currentColor, preserveAlpha));
            DebugLog.logDebug(DebugLog.callerTag(), "ReOrder SelectedColor Init " + "Color : " + currentColor);

            setupColorList(currentColor);
            return;
        }
        // With no colors no list is built and the activity gets opaque black.
        currentColor = 0xFF000000;
        if (getActivity() instanceof Editor3DActivity)
            ((Editor3DActivity) getActivity()).setSelectedColor(currentColor);
    }

    public void updateColorList(boolean paint, int color) {
        loadColors();
        if (recyclerView != null && (recyclerView.getAdapter() instanceof ColorAdapter)) {
            ColorAdapter adapter = (ColorAdapter) recyclerView.getAdapter();
            if (paint) {
                // Only in paint mode does the adapter receive the reloaded list; otherwise it
                // keeps its current items.
                adapter.setColors(colors);
            }
            // -1 when the color is not in the list; a rejected scroll position is logged below.
            int position = colors.indexOf(color);
            try {
                recyclerView.smoothScrollToPosition(position);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            selectInAdapter(color);
            setPreviewColor(color);
            saveSelectedIndex(color);
        } else {
            setPreviewColor(color);
            saveSelectedIndex(color);
        }
    }

    public boolean isSwatchMode() {
        return mode == 0 || mode == 1 || mode == 2;
    }

    /**
     * Blocks item clicks for the next 200 ms.
     */
    public void suppressClicks() { suppressUntil = SystemClock.uptimeMillis() + 200; }

    /**
     * Needs a context; the list is synced from the adapter first so position refers to the order
     * on screen.
     */
    public void removeColor(int position, int color) {
        if (getContext() == null) return;
        syncColorsFromAdapter();
        if (colors == null || colors.isEmpty()) return;

        // When a nonzero color is given and position does not hold it, the first index of that
        // color is used; if the color is absent the original position is kept and checked below.
        if (color != 0 && (position < 0 || position >= colors.size() || colors.get(position) != color)) {
            int idx = colors.indexOf(color);
            if (idx >= 0) position = idx;
        }
        if (position < 0 || position >= colors.size()) return;
        boolean preserveAlpha = getActivity() instanceof Editor3DActivity && ((Editor3DActivity) getActivity()).isPainting();

        int selectedPos = -1;
        boolean wasSelected = false;
        if (recyclerView != null && (recyclerView.getAdapter() instanceof ColorAdapter)) {
            ColorAdapter adapter = (ColorAdapter) recyclerView.getAdapter();
            selectedPos = adapter.getSelectedPos();
        }

        // The adapter's selected position decides when it has one; otherwise the deleted entry is
        // compared with the list match for currentColor.
        if (selectedPos >= 0) {
            wasSelected = position == selectedPos;
        } else {
            int desired = findMatchingColor(currentColor, preserveAlpha);
            int deletedColor = colors.get(position);
            if (deletedColor == desired && (colors.contains(desired) || containsOpaqueColor(desired))) {
                wasSelected = true;
            }
        }

        // The removal is stored through ColorPalette before the adapter and activity are updated.
        colors.remove(position);
        ArrayList<Integer> tmpColors = new ArrayList<Integer>();
        tmpColors.addAll(colors);
        ColorPalette.saveRecentColors(getContext(), tmpColors);

        int selectedColor = currentColor;
        if (wasSelected && !colors.isEmpty()) {
            // The selection moves to the entry that took the deleted one's place, or to the new
            // last one: deleting index 4 of 5 selects index 3.
            int newIdx = Math.min(position, colors.size() - 1);
            selectedColor = colors.get(newIdx);
            currentColor = selectedColor;
        }

        // Applies the fallback only when the deleted entry was selected.
        setColors(colors, selectedColor, wasSelected);
        if (getActivity() instanceof Editor3DActivity) {
            Editor3DActivity ed = ((Editor3DActivity) getActivity());
            if (wasSelected && !colors.isEmpty()) {
                ed.setSelectedColor(displayColor(selectedColor, preserveAlpha));
            }
            // The activity gets its own copy of the list together with the color that is now
            // selected.
            ed.updateLayers(new ArrayList<Integer>(colors), wasSelected ? selectedColor : currentColor, wasSelected);
        }

        // An empty list stores -1 so no stale index is read on the next initColorPicker.
        if (!colors.isEmpty()) {
            saveSelectedIndex(wasSelected ? selectedColor : currentColor);
        } else {
            try {
                SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                pref.edit().putInt("PREF_COLOR_SELECTED_IDX", -1).commit();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Needs the view and the preview image; currentColor is set to the color as given, even a
     * transformed one.
     */
    public void setPreviewColor(int color) {
        if (getView() == null) return;
        ImageView previewImageview = (ImageView) getView().findViewById(ResourceIds.color_preview);
        if (previewImageview == null) return;
        currentColor = color;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);

        if (checkerBitmap == null || checkerBitmap.isRecycled()) {
            checkerBitmap = BitmapFactory.decodeResource(getResources(), DrawableResources.checkerboard);
        }

        // Partial alpha draws the color over a checkerboard; full transparency shows the
        // checkerboard alone; opaque colors and a missing checkerboard bitmap show the plain
        // circle.
        if (Color.alpha(color) < 255 && Color.alpha(color) > 0) {
            if (checkerBitmap != null) {
                Drawable checker = new RoundedBitmapDrawable(checkerBitmap, 2.1474836E09F);
                LayerDrawable ld = new LayerDrawable(new Drawable[]{checker, drawable});
                previewImageview.setImageDrawable(ld);
            } else {
                previewImageview.setImageDrawable(drawable);
            }
        } else if (Color.alpha(color) == 0) {
            if (checkerBitmap != null) {
                Drawable checker = new RoundedBitmapDrawable(checkerBitmap, 2.1474836E09F);
                previewImageview.setImageDrawable(checker);
            } else {
                previewImageview.setImageDrawable(drawable);
            }
        } else {
            previewImageview.setImageDrawable(drawable);
        }
    }

    public void applyExternalColor(int color) {
        if (getView() == null || getActivity() == null) return;
        loadColors();
        if (colors == null) return;
        boolean preserveAlpha = getActivity() instanceof Editor3DActivity && ((Editor3DActivity) getActivity()).isPainting();
        // currentColor keeps the list match while the activity and preview get the display form of
        // it.
        int candidate = findMatchingColor(color, preserveAlpha);
        int applyColor = displayColor(candidate, preserveAlpha);
        currentColor = candidate;

        if (recyclerView != null && recyclerView.getAdapter() instanceof ColorAdapter) {
            ColorAdapter adapter = (ColorAdapter) recyclerView.getAdapter();
            // Refreshes alpha handling and items in case paint mode or the stored list changed
            // since the adapter was built.
            adapter.setIgnoreAlpha(!preserveAlpha);
            adapter.setColors(colors);
            selectInAdapter(candidate);
            int position = colors.indexOf(candidate);
            if (position >= 0) {
                try {
                    recyclerView.smoothScrollToPosition(position);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no adapter yet the list is built and scrolls to the color after layout.
            setupColorList(candidate);
        }

        if (getActivity() instanceof Editor3DActivity)
            ((Editor3DActivity) getActivity()).setSelectedColor(applyColor);
        setPreviewColor(applyColor);
        saveSelectedIndex(candidate);
    }

    public void setHighlighted(boolean h) {
        if (getView() == null) return;
        highlighted = h;
        // The background is set to the same default color whatever h is.
        getView().findViewById(ResourceIds.color_button).setBackgroundColor(ContextCompat.getColor(getContext(), ColorResources.color_button_background));
    }

    public void onCurrentColorChanged(int color) {
        // The HSV value is used only in the log line.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        DebugLog.logDebug(DebugLog.callerTag(), "Current color changed : " + color + " HSV : " + hsv[2]);
        currentColor = color;
        setPreviewColor(color);
        boolean preserveAlpha = getActivity() instanceof Editor3DActivity && ((Editor3DActivity) getActivity()).isPainting();
        // Outside paint mode an entry with the same RGB also counts as present.
        boolean shouldSelect = colors != null && colors.contains(color);
        if (!shouldSelect && !preserveAlpha && colors != null && containsOpaqueColor(color)) {
            shouldSelect = true;
        }
        if (shouldSelect) {
            selectInAdapter(color);
        } else if (recyclerView != null && recyclerView.getAdapter() instanceof ColorAdapter) {
            ((ColorAdapter) recyclerView.getAdapter()).clearSelection();
        }
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutResources.fragment_palette, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);
        Bundle arguments = getArguments();
        // The pager item position is the mode, so it must be read before any panel is bound.
        mode = FragmentPagerItem.getPosition(arguments);
        updateModeViews();
    }

    public void selectColor(int desired) {
        // Only the color options tabs take this call, and only once their view exists.
        if (getView() == null || !isSwatchMode()) return;
        loadColors();
        if (colors == null) return;

        boolean preserveAlpha = getActivity() instanceof Editor3DActivity && ((Editor3DActivity) getActivity()).isPainting();
        int candidate = findMatchingColor(desired, preserveAlpha);
        // With no exact or RGB match the requested color itself is used.
        if (!colors.contains(candidate) && !containsOpaqueColor(candidate)) {
            candidate = desired;
        }
        int applyColor = displayColor(candidate, preserveAlpha);
        // currentColor keeps the requested color, not the list match, while the preview shows the
        // match's display form.
        currentColor = desired;

        if (recyclerView != null && recyclerView.getAdapter() instanceof ColorAdapter) {
            ColorAdapter adapter = (ColorAdapter) recyclerView.getAdapter();
            adapter.setIgnoreAlpha(!preserveAlpha);
            adapter.setColors(colors);
            if (colors.contains(candidate) || containsOpaqueColor(candidate)) {
                selectInAdapter(candidate);
                int position = colors.indexOf(candidate);
                // For an RGB-only match the first entry with the same RGB gives the scroll
                // position.
                if (position < 0) {
                    int candidateOpaque = candidate | 0xFF000000;
                    for (int i = 0; i < colors.size(); i ++) {
                        if ((colors.get(i) | 0xFF000000) == candidateOpaque) {
                            position = i;
                            break;
                        }
                    }
                }
                if (position >= 0) {
                    try {
                        recyclerView.smoothScrollToPosition(position);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                adapter.clearSelection();
            }
        } else {
            // The list is built around the match when it is an exact entry, otherwise around the
            // requested color.
            setupColorList(colors.contains(candidate) ? candidate : desired);
        }

        setPreviewColor(applyColor);
        // The index is saved only for a color that has an entry in the list.
        if (colors.contains(candidate) || containsOpaqueColor(candidate)) saveSelectedIndex(candidate);
    }

    /**
     * Package-level accessors used by ScrollOnLayout and ScrollTask to reach the list, colors and
     * selection.
     */
    static RecyclerView getRecycler(ColorPaletteFragment fragment) {
        return fragment.recyclerView;
    }

    static ArrayList<Integer> getColors(ColorPaletteFragment fragment) {
        return fragment.colors;
    }

    static boolean trySelectInAdapter(ColorPaletteFragment fragment, int color) {
        return fragment.selectInAdapter(color);
    }

}
