/*
 * Shows skin items from an AbstractDataProvider in a RecyclerView grid whose items can be
 * reordered by drag and drop. The mode string is kept in a static field that the view holder also
 * reads, and it chooses the image source. "0" decodes raw bytes from each item's "SKIN" entry, and
 * any other value loads the "URL" entry through Fresco with a postprocessor. "2" also fills the
 * like and comment counts. Both image paths end in makeThumbnailImage, which turns the picture
 * into a fixed-size shadowed square, and the drag-and-drop callbacks apply moves or swaps to the
 * provider and then notify the RecyclerView.
 */
package com.dalsabex.pelnedex.pages;

import advrecyclerview.common.data.AbstractDataProvider;
import advrecyclerview.common.utils.DrawableUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitTextView;

class GridAdapterSkinItem
  extends RecyclerView.Adapter<GridAdapterSkinItem.MyViewHolder>
  implements DraggableItemAdapter<GridAdapterSkinItem.MyViewHolder>
{
  private static final String TAG = "MyDraggableItemAdapter";
  
  private View.OnClickListener mItemEditClickListener;
  private boolean bEditMode;
  /**
   * Static, so every adapter instance shares it, and the constructor must set it before any
   * MyViewHolder is built, because the holder constructor reads it.
   */
  private static String mSkinViewType;
  private AbstractDataProvider mProvider;
  private Context mContext;
  /**
   * Chooses in onMoveItem between moving one item (the default) and swapping two items.
   */
  private int mItemMoveMode = RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT;
  /**
   * Positions of the items selected in edit mode; onBindViewHolder tests it with
   * contains(position), so it must hold Integer positions to match.
   */
  private ArrayList<Object> mSelectedPages;
  /**
   * Target width and height in pixels of the decode-time resize for URL images, set to 15% of the
   * screen width; a screen 1080 px wide gives 162.
   */
  private int scaledDraweeViewSize;
  
  /**
   * Holds the views of one item_skin layout; its constructor hides the edit checker and the
   * like/comment layer, and onBindViewHolder shows the checker again only in edit mode.
   */
  public static class MyViewHolder
    extends AbstractDraggableItemViewHolder
  {
    public FrameLayout mContainer;
    public SimpleDraweeView image;
    public TextView title;
    public ImageView check;
    public LinearLayout commLayer;
    public AutofitTextView like, comment;
    
    public MyViewHolder(View v) {
      super(v);
      mContainer = ((FrameLayout) v.findViewById( R.id.container ));
      image = ( SimpleDraweeView ) v.findViewById( R.id.item_skin_image );
      title = (TextView) v.findViewById( R.id.item_skin_text );
      check  = (ImageView) v.findViewById( R.id.item_skin_edit_checker );
      commLayer = (LinearLayout) v.findViewById(R.id.item_skin_comm_layer);
      like = (AutofitTextView) v.findViewById( R.id.item_skin_like_count );
      comment = (AutofitTextView) v.findViewById( R.id.item_skin_comment_count );
  
      commLayer.setVisibility(View.GONE);
      check.setVisibility(View.GONE);
      ((LinearLayout)commLayer.getParent()).setBackgroundColor(Color.TRANSPARENT);
      if (mSkinViewType.equals(0)) {
        commLayer.setVisibility(View.GONE);
      } else {
        check.setVisibility(View.GONE);
      }
    }
  }
  
  public void setItemEditClickListener( View.OnClickListener listener ) {
    mItemEditClickListener = listener;
  }
  
  /**
   * Replaces the selection with a new list holding the given elements, so later changes to the
   * caller's list don't affect binding.
   */
  public void setSelectedEditSkin( List list ) {
    mSelectedPages = new ArrayList<>();
    mSelectedPages.addAll( list );
  }
  
  public void setItemMoveMode( int mode ) {
    mItemMoveMode = mode;
  }
  
  /**
   * type goes into the static mode field, so creating another adapter changes the mode for this
   * one as well.
   */
  public GridAdapterSkinItem( AbstractDataProvider pData, String type, Context context ) {
    mProvider = pData;
    mSkinViewType = type;
    mContext = context;
    scaledDraweeViewSize = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.15f);
    
    // Item ids come from getItemId through the provider, so the provider's ids must be unique
    // within the list.
    setHasStableIds(true);
  }
  
  @Override
  public long getItemId( int position ) {
    return mProvider.getItem( position ).getId();
  }
  
  @Override
  public int getItemViewType( int position ) {
    // The view type comes from the provider item, but onCreateViewHolder inflates the same layout
    // for every type.
    return mProvider.getItem( position ).getViewType();
  }
  
  @Override
  public MyViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skin, parent, false);
    
    MyViewHolder vh = new MyViewHolder(v);
    return vh;
  }
  
  /**
   * Fresco postprocessor that turns each decoded URL image into the same thumbnail the byte path
   * produces, cached under the image URL.
   */
  private class OperationPostprocessor extends BasePostprocessor {
  
    private String type;
    private String key;
  
    public OperationPostprocessor( String type, String key ) {
      this.type = type;
      this.key = key;
    }
  
    @Override
    public String getName() {
      return super.getName();
    }
  
    @Override
    public CacheKey getPostprocessorCacheKey() {
      // The key holds only the URL, so two requests for the same URL with different type values
      // share one cached result.
      return new SimpleCacheKey(key);
    }
  
    @Override
    public CloseableReference<Bitmap> process( Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory ) {
      Bitmap thumb = makeThumbnailImage(sourceBitmap, type);
      // Fresco supplies the destination bitmap, so the thumbnail's pixels are copied into it one
      // at a time, column by column.
      CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(thumb.getWidth(), thumb.getHeight());
      try {
        Bitmap destBitmap = bitmapRef.get();
        destBitmap.setHasAlpha(true);
        for (int x = 0; x < thumb.getWidth(); x++) {
          for (int y = 0; y < thumb.getHeight(); y++) {
            destBitmap.setPixel(x, y, thumb.getPixel(x, y));
          }
        }
        // The caller gets its own cloned reference; the finally block then releases the local one,
        // leaving the bitmap alive only through the clone.
        return CloseableReference.cloneOrNull(bitmapRef);
      } finally {
        CloseableReference.closeSafely(bitmapRef);
      }
    }
  }
  
  @Override
  public void onBindViewHolder( MyViewHolder holder, int position ) {
    AbstractDataProvider.Data item = mProvider.getItem(position);
    final SimpleDraweeView image = holder.image;  //미리 저장된 정보를 얻음
    final TextView title = holder.title;
    
    // In mode "0" the checker is reset first, because a recycled holder may still show the
    // selection of another position.
    if (mSkinViewType.equals("0")) {
      if (holder.check != null) {
        if ( holder.check.isSelected() ) {
          holder.check.setSelected( false );
        }
      }
      
      if (bEditMode) {
        holder.check.setVisibility(View.VISIBLE);
        ((LinearLayout)holder.check.getParent()).setOnClickListener(mItemEditClickListener);
        holder.check.setTag(position);
        
        // A null selection list means nothing is selected.
        if ((mSelectedPages != null) && (mSelectedPages.contains(position))) {
          holder.check.setSelected( true );
        } else {
          holder.check.setSelected( false );
        }
      } else { //편집 모드가 아님.... 아님 끄기
        holder.check.setVisibility(View.GONE);
        ((LinearLayout)holder.image.getParent()).setBackgroundColor(Color.TRANSPARENT);
      }
    }
    
    HashMap info = item.getData();
    // Loads the picture and stores the info map as the image view's tag.
    setImageWithInfo(image, info);
    
    if ( info.containsKey("TITLE") ) {
      // Replacing "<" first makes any tags in the title show as text, while entities such as &amp;
      // are still decoded.
      title.setText(Html.fromHtml(info.get("TITLE").toString().replaceAll("<", "&lt;")));
    } else {
      title.setText("");
    }
  
    // Counts appear only in mode "2"; the values must be Integers, or the cast fails, and a
    // missing key leaves the text the recycled holder already showed.
    if (mSkinViewType.equals("2")) {
      if (info.containsKey("LIKES")) {
        final int count = (int) info.get("LIKES");
        holder.like.setText(CommUtils.getCountString(count, true));
      }
    
      if (info.containsKey("COMMENTS")) {
        final int count = (int) info.get("COMMENTS");
        holder.comment.setText(CommUtils.getCountString(count, true));
      }
    }
    
    // set dragging state
    final int dragState = holder.getDragStateFlags();
    
    // The background changes only when the drag manager marks the state as updated; an active drag
    // takes priority over the plain dragging flag.
    if (((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0) ) {
      int bgResId;
      
      if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
        bgResId = R.drawable.advrecyclerview_bg_item_dragging_active_state;
        
        // clear the foreground drawable state
        DrawableUtils.clearState(holder.mContainer.getForeground());
      } else if ((dragState & Draggable.STATE_FLAG_DRAGGING) != 0) {
        bgResId = R.drawable.advrecyclerview_bg_item_dragging_state;
      } else {
        bgResId = R.drawable.advrecyclerview_bg_item_normal_state;
      }
      
      holder.mContainer.setBackgroundResource(bgResId);
    }
  }
  
  private void setImageWithInfo( SimpleDraweeView image, HashMap info ) {
    // Thumbnail style passed on to BitmapUtils.MakeThumbnailImage; it is null when the map has no
    // TYPE entry.
    String type = (String)info.get("TYPE");  //종류 정보 획득
    
    if (mSkinViewType.equals("0")) {
      //  스킨 이미지를 바로 로딩함...
      byte[] buff = (byte[])info.get("SKIN");
      Bitmap img = BitmapUtils.getImageFromByteArray(buff);
      // When decoding yields null, nothing is set, so the view keeps whatever image it showed
      // before.
      if (img != null) {
        image.setImageBitmap(makeThumbnailImage(img, type));
      }
    } else { //img.. url 사용해야 함.
      Uri uri = Uri.parse( (String)info.get("URL") );
      image.setImageURI(uri);
      OperationPostprocessor operation = new OperationPostprocessor(type, uri.toString());
      
      ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
          .setPostprocessor(operation)
          .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
          .build();
      // Passing the old controller lets Fresco reuse it when the view is rebound to another item.
      DraweeController controller = Fresco.newDraweeControllerBuilder()
          .setImageRequest(request)
          .setOldController(image.getController())
          .build();
      
      image.setController(controller);
    }
  
    // Keeps the info map on the view so it can be read back from the view itself.
    image.setTag(info);
  }
  
  private Bitmap makeThumbnailImage( Bitmap img, String type ) {  //썸네일 생성 처리
    final int DEFAULT_THUMBNAIL_SIZE = 99;
    
    // The side length is 33 dp in pixels but never less than 99: density 2.0 gives 66, which is
    // raised to 99, and density 4.0 gives 132.
    int s = (int) (33 * ResolutionUtils.getDensity(mContext));  //흠, 적당한 크기
    if (s < DEFAULT_THUMBNAIL_SIZE) s = DEFAULT_THUMBNAIL_SIZE;
    
    Bitmap sizeThumb = BitmapUtils.MakeThumbnailImage(img, type, true, true);
    // Scales to an s by s square without filtering, so a thumbnail that isn't square is stretched.
    sizeThumb = Bitmap.createScaledBitmap(sizeThumb, s, s, false);
    // Adds a gray shadow; the size of the result comes from addShadow, not from s.
    sizeThumb = BitmapUtils.addShadow(sizeThumb, sizeThumb.getHeight(), sizeThumb.getWidth(), Color.GRAY, 1, 1f, 1f);
    
    return sizeThumb;
  }
  
  @Override
  public int getItemCount() {
    return mProvider.getCount();
  }
  
  @Override
  public void onMoveItem( int fromPosition, int toPosition ) {
    Log.d("MyDraggableItemAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");
    
    // Dropping an item on its own position changes nothing.
    if ( fromPosition == toPosition ) { //같은 값
      return;
    }
    
    // The default mode moves the item and lets RecyclerView animate the move; the other mode swaps
    // two items, so the whole list is refreshed.
    if (mItemMoveMode == RecyclerViewDragDropManager.ITEM_MOVE_MODE_DEFAULT) {
      mProvider.moveItem(fromPosition, toPosition);
      notifyItemMoved(fromPosition, toPosition);
    } else {
      mProvider.swapItem(fromPosition, toPosition);
      notifyDataSetChanged();
    }
  }
  
  @Override
  public boolean onCheckCanStartDrag( MyViewHolder holder, int position, int x, int y ) {
    // x, y --- relative from the itemView's top-left
    return true;
  }
  
  @Override
  public ItemDraggableRange onGetItemDraggableRange( MyViewHolder holder, int position ) {
    // no drag-sortable range specified
    return null;
  }
  
  @Override
  public boolean onCheckCanDrop( int draggingPosition, int dropPosition ) {
    // Any drop position is accepted.
    return true;
  }
  
  /**
   * Gives the drag state flags the short prefix Draggable for use in onBindViewHolder.
   */
  private interface Draggable extends DraggableItemConstants {
  }
}
