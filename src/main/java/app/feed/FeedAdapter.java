/*
 * Drives a RecyclerView of activity-feed rows built from maps, with native ad rows mixed in and a
 * loading footer always placed after the last item. onCreateViewHolder inflates a layout for each
 * view type and stores its child views in the holder under string keys, which bindItem later reads
 * back by the same keys. bindItem fills each row, attaches shared click listeners and tags views
 * with small maps. The listeners read those tags back to open a skin viewer, a user profile, the
 * messenger app or a follow request. Binding the footer tells the OnLastItemListener that the end
 * was reached, and follow results are written back into the item maps through
 * updateFollowedStatus.
 */
package app.feed;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.frames.FrameManager;
import app.frames.FrameSize;
import app.util.DebugLog;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.FileUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ResourceIds3;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.viewer.UserProfileFragment;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedAdapter extends RecyclerView.Adapter {
	private static double scale;
    private final Context context;
    /**
     * Holds the button from the most recent follow click. FollowClickListener sets it and
     * FollowCallback updates it when the request finishes, so a later click replaces the target of
     * a pending result.
     */
    private ImageButton followButton;
    private final LayoutInflater inflater;
    /**
     * Raw list of HashMap rows; position items.size() is reserved for the footer row.
     */
    private final ArrayList items;
    /**
     * Starts true and decides only whether the footer's progress view is shown the next time the
     * footer is bound.
     */
    private boolean showProgress;
    OnLastItemListener listener;
    private int columnCount;
    private int screenHeight;
    private int screenWidth;
    private int dimensionDp;
    /**
     * These listeners are created once in the constructor and shared by every row; each reads its
     * data from the clicked view's tag rather than from a position.
     */
    private View.OnClickListener skinClickListener;
    private View.OnClickListener messengerClickListener;
    private View.OnClickListener profileClickListener;
    private View.OnClickListener followClickListener;

    /**
     * Called from bindItem every time the footer row is bound, so it can fire more than once for
     * the same end of the list.
     */
    public interface OnLastItemListener {
        void onLastItemViewed();
    }

    /**
     * Keeps a row's child views in a Hashtable keyed by the names registered in
     * onCreateViewHolder, so bindItem looks them up by string instead of by fields.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private Hashtable views;

        public ViewHolder(View itemView) {
            super(itemView);
            this.views = new Hashtable();
        }

        public View findView(String key) {
            // Returns null for a key that was never stored.
            return (View) this.views.get(key);
        }

        public Object getView(String key, Class cls) {
            // Class.cast passes null through but throws ClassCastException if the stored view has
            // another type.
            return cls.cast(findView(key));
        }

        public void putView(String key, View view) {
            // Hashtable rejects null values, so a findViewById that finds nothing makes this throw
            // NullPointerException; every id registered in onCreateViewHolder must exist in its
            // layout.
            this.views.put(key, view);
        }
    }

    /**
     * Fresco postprocessor that turns a downloaded skin image into a square preview sized from the
     * screen width.
     */
    private class SkinPostprocessor extends BasePostprocessor {
        private boolean scaleOnly;
        private String skinModel;
        private String skinUrl;

        /**
         * The alex flag picks the model name handed to BitmapUtils.makeThumbnail: true gives ALEX,
         * false gives STEVE.
         */
        public SkinPostprocessor(boolean scaleOnly, boolean alex, String url) {
            this.scaleOnly = scaleOnly;
            if (alex) {
                this.skinModel = "ALEX";
            } else {
                this.skinModel = "STEVE";
            }
            this.skinUrl = url;
        }

        public String getName() {
            return super.getName();
        }

        /**
         * Processed results are cached under the URL alone; the scaleOnly flag and the model are
         * not part of the key.
         */
        public CacheKey getPostprocessorCacheKey() {
            return new SimpleCacheKey(this.skinUrl);
        }

		@Override
        public CloseableReference process(
            Bitmap sourceBitmap,
            PlatformBitmapFactory bitmapFactory) {
            CloseableReference<Bitmap> bitmapRef = null;
			Bitmap bitmap = null;

			// The whole product is truncated before the offset is subtracted: on a 1080 px wide
			// screen 1080 * 0.15 * 0.95 is 153.9, giving 153, minus 16 dp converted by
			// AppUtils.dpToPx.
			int skinSize = (int)(screenWidth * 0.15f * 0.95f) - AppUtils.dpToPx(16);
			
            // With scaleOnly the source is only resized; otherwise a thumbnail is built for the
            // model, resized to the same square, then given a gray shadow by BitmapUtils.
            if( scaleOnly ) {
				bitmap = Bitmap.createScaledBitmap(sourceBitmap, skinSize, skinSize, false);
            } else {
				bitmap = BitmapUtils.makeThumbnail(sourceBitmap,
                    skinModel, true, true);
				bitmap = Bitmap.createScaledBitmap(bitmap, skinSize, skinSize, false);
	
				bitmap = BitmapUtils.createShadow(bitmap, 
					bitmap.getHeight(), bitmap.getWidth(), Color.GRAY, 1, 1.f, 1.f);
            }

            // The result is copied pixel by pixel into a bitmap from Fresco's factory, with alpha
            // enabled so transparent pixels are kept.
            bitmapRef = bitmapFactory.createBitmap(bitmap.getWidth(), bitmap.getHeight());
			try {
                Bitmap bmp = bitmapRef.get();
                bmp.setHasAlpha(true);
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    for (int y = 0; y < bitmap.getHeight(); y++) {
                        bmp.setPixel(x, y, bitmap.getPixel(x, y));
                    }
                }
                // The pipeline receives the clone; the finally block closes this method's own
                // reference, so only the clone keeps the bitmap alive.
                return CloseableReference.cloneOrNull(bitmapRef);
            } finally {
                CloseableReference.closeSafely(bitmapRef);
            }
        }
    }

    /**
     * context must be an Activity, because the screen size is read from its window manager. The
     * listeners that open fragments act only when it is a MainActivity.
     */
    public FeedAdapter(Context context, int columnCount, OnLastItemListener listener) {
        super();
        this.showProgress = true;
    	this.skinClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
            	// The tag is the whole feed item set by loadSkinImage; a missing key leaves the
            	// matching parameter null.
            	Map v = (Map)((SimpleDraweeView) view).getTag();
				DebugLog.logWarning(DebugLog.callerTag(), "Skin View...... " + v);
            	
            	String id = null;
            	String type = null;
            	String url = null;
            	if( v.containsKey("SKIN_ID") ) {
            		id = String.valueOf(v.get("SKIN_ID"));
            	}
            	if( v.containsKey("SKIN_ARM3PX") ) {
					// SKIN_ARM3PX must be a Boolean when present; true maps to ALEX and false to
					// STEVE, the same mapping SkinPostprocessor uses.
					type = ((Boolean)v.get("SKIN_ARM3PX")) ? 
                        "ALEX" : "STEVE";
            	}
            	if( v.containsKey("SKIN_URL") ) {
            		url = String.valueOf(v.get("SKIN_URL"));
            	}

            	// Outside a MainActivity the click does nothing.
            	if( context instanceof MainActivity ) {
            		Map params = new HashMap();
            		params.put("ID", id);
            		params.put("TYPE", type);
            		params.put("URL", url);
            		ViewerFragment frag = ViewerFragment.newInstance(params,"FROM_COMMUNITY", false);
    				((MainActivity)context).pushFragment(frag);
            	}
            	
            }
        };
        this.messengerClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
            	launchMessengerApp();
            }
        };
        this.profileClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
            	// Reads the USER_ID and USER_NAME map that bindItem tags onto the avatar and the
            	// activity text.
            	Map v = (Map)view.getTag();
				DebugLog.logWarning(DebugLog.callerTag(), "Profile view view : " + v);
            	
            	String id = null;
            	String name = null;
            	if( v.containsKey("USER_ID") ) {
            		id = String.valueOf(v.get("USER_ID"));
            	}
            	if( v.containsKey("USER_NAME") ) {
            		name = String.valueOf(v.get("USER_NAME"));
            	}

            	if( context instanceof MainActivity ) {
            		UserProfileFragment frag = UserProfileFragment.newInstance(id, name);
    				((MainActivity)context).pushFragment(frag);
            	}
            	
            }
        };
        this.followClickListener = new FollowClickListener(this);
        
    	if( listener != null ) {
    		this.listener = listener;
    	}
    	this.context = context;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.items = new ArrayList();
        this.columnCount = columnCount;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
        // The dimension resource is returned in pixels and is converted to dp by pxToDp.
        dimensionDp = (int) this.context.getResources().getDimension(DimenResources.feedItemSize);
        this.dimensionDp = pxToDp(this.dimensionDp);
        FeedAdapter.scale = 0.1;
    }

    // Accessors used by the follow listener, thread and callback classes.
    static ImageButton getFollowButton(FeedAdapter adapter) {
        return adapter.followButton;
    }

    static Context getContext(FeedAdapter adapter) {
        return adapter.context;
    }

    static void setFollowButton(FeedAdapter adapter, ImageButton button) {
        adapter.followButton = button;
    }

    static void syncFollowedStatus(FeedAdapter adapter, String userId, boolean followed) {
        adapter.updateFollowedStatus(userId, followed);
    }

    static void setFollowButtonState(FeedAdapter adapter, boolean selected, ImageButton button) {
        adapter.setButtonSelected(selected, button);
    }

    private void notifyLastItemViewed() {
        if (this.listener != null) {
        	DebugLog.logWarning(DebugLog.callerTag(), "Last Item viewed...... listener called..");
            this.listener.onLastItemViewed();
        }
    }

    private void setButtonSelected(boolean selected, ImageButton button) {
        button.setSelected(selected);
    }

    /**
     * Tries the Play Store app's market: URI first and falls back to the web listing when no
     * activity can handle it. A null id falls back to the first messenger package id.
     */
    private void openStoreListing(String appId) {
        if (appId == null) {
            appId = "com.dalsabex.skinseedmessenger";
        }
        try {
            this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    /**
     * Checks three package ids in order and launches the first one that
     * Application.checkPermission accepts. If none is accepted, or the launch throws
     * ActivityNotFoundException, the install dialog is shown instead.
     */
    private void launchMessengerApp() {
        final String[] ids = new String[]{"com.dalsabex.skinseedmessenger", "com.dalsabex.skinseedmessengerforamazonfree", "com.dalsabex.skinseedmessengerforamazon.underground"};
        String targetId = null;
        int i = 0;
        while (i < ids.length) {
            if (Application.checkPermission(this.context, ids[i])) {
                targetId = ids[i];
                break;
            }
            i++;
        }
        if (targetId != null) {
            try {
                this.context.startActivity(this.context.getPackageManager().getLaunchIntentForPackage(targetId));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // The dialog then links to the store listing of the package that failed to launch.
                showInstallDialog(true, targetId);
            }
        } else {
            // With a null id, the install button leads openStoreListing to its default package.
            showInstallDialog(false, null);
        }
    }

    /**
     * The positive button opens the store listing for targetId, and both buttons dismiss the
     * dialog.
     */
    private void showInstallDialog(boolean launchFailed, String targetId) {
        String message = this.context.getString(StringResources.messengerInstallMessage);
        new MaterialDialog.Builder(this.context).content(message).positiveColorRes(ResourceIds3.dialogPositive).positiveText(StringResources.messengerInstall).onPositive(new MaterialDialog.SingleButtonCallback() {
            public void onClick(MaterialDialog dialog, DialogAction which) {
                openStoreListing(targetId);
                dialog.dismiss();
            }
        }).negativeColorRes(ResourceIds3.dialogNegative).negativeText(StringResources.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Each asset view is registered with the NativeAdView before it is filled, so the getters
     * below return those views.
     */
    private void bindNativeAd(com.google.android.gms.ads.nativead.NativeAd ad, NativeAdView nativeAdView) {
        nativeAdView.setHeadlineView(nativeAdView.findViewById(ResourceIds.adHeadline));
        nativeAdView.setBodyView(nativeAdView.findViewById(ResourceIds.adBody));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(ResourceIds.adCallToAction));
        nativeAdView.setIconView(nativeAdView.findViewById(ResourceIds.adAppIcon));
        nativeAdView.setPriceView(nativeAdView.findViewById(ResourceIds.adPrice));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(ResourceIds.adStars));
        nativeAdView.setStoreView(nativeAdView.findViewById(ResourceIds.adStore));
        // Headline, call-to-action and icon are filled inside try blocks. A missing view, a view
        // of another type or an ad without an icon is skipped rather than ending the bind.
        try {
            ((TextView) nativeAdView.getHeadlineView()).setText(ad.getHeadline());
        } catch (Exception e) {
        }
        if (nativeAdView.getBodyView() != null) {
            ((TextView) nativeAdView.getBodyView()).setText(ad.getBody());
        }
        try {
            ((Button) nativeAdView.getCallToActionView()).setText(ad.getCallToAction());
        } catch (Exception e2) {
        }
        try {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        } catch (Exception e3) {
        }
        // The media view is optional in the layout; when present, its image is cropped to fill it.
        MediaView mediaView = nativeAdView.findViewById(ResourceIds.adMedia);
        if (mediaView != null) {
            nativeAdView.setMediaView(mediaView);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (nativeAdView.getPriceView() != null) {
            if (ad.getPrice() == null) {
                // The price row is hidden when the ad has no price.
                nativeAdView.getPriceView().setVisibility(View.GONE);
            } else {
                nativeAdView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getPriceView()).setText(ad.getPrice());
            }
        }
        // The store row follows the same rule as the price row.
        if (nativeAdView.getStoreView() != null) {
            if (ad.getStore() == null) {
                nativeAdView.getStoreView().setVisibility(View.GONE);
            } else {
                nativeAdView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getStoreView()).setText(ad.getStore());
            }
        }
        // A rating view the layout already set invisible is left untouched.
        if (nativeAdView.getStarRatingView() != null && nativeAdView.getStarRatingView().getVisibility() != View.INVISIBLE) {
            if (ad.getStarRating() == null) {
                nativeAdView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) nativeAdView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
                nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }
        // Attached last, once every asset view is registered and filled.
        nativeAdView.setNativeAd(ad);
    }

    /**
     * Uses the system display density, not the context's, and truncates: 300 px at density 2.0
     * gives 150, and 301 px also gives 150.
     */
    public static int pxToDp(int px) {
        return (int) (((float) px) / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A null URL shows the placeholder drawable and leaves the tag and controller unchanged.
     * Otherwise the new controller replaces the recycled view's old one and sends the request
     * through SkinPostprocessor. The small argument reaches its alex flag, so true selects the
     * ALEX model.
     */
    private void loadSkinImage(SimpleDraweeView view, Map item, String url, boolean useAsIs, boolean small) {
    	if( url == null ) {
    		view.setImageResource(DrawableResources.skinPlaceholder);
    		return;
    	}
        Uri imageUri = Uri.parse(url);
        view.setImageURI(imageUri);
        SkinPostprocessor postprocessor = new SkinPostprocessor(useAsIs, small, imageUri.toString());
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).setPostprocessor(postprocessor).build();
        view.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(view.getController()).build());
        // The item becomes the tag that skinClickListener reads.
        if (item != null) {
            view.setTag(item);
        }
    }

    /**
     * One more than the number of items for the footer row, so an empty list still shows the
     * footer.
     */
    public int getItemCount() {
        return this.items.size() + 1;
    }

    /**
     * Ids are positions, so an item's id changes whenever items shift.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Type 100 is the footer at position items.size(), and type 1 is an ad row whose TYPE is
     * exactly ADS (case-sensitive). Every other row is type 0, and these codes must match the
     * cases in onCreateViewHolder.
     */
    public int getItemViewType(int position) {
    	if( this.items.size() == position ) {
    		return 100;
    	}
    	HashMap item = (HashMap)this.items.get(position);
    	if( item.containsKey("TYPE") && item.get("TYPE").toString().equals("ADS") ) {
    		return 1;
    	}
    	return 0;
    }

    /**
     * Returns null for the footer position.
     */
    public HashMap getItem(int position) {
    	if( this.items.size() == position ) {
    		return null;
    	}
    	return (HashMap) this.items.get(position);
    }

    /**
     * Binds by view type: ad rows get a freshly inflated native ad, the footer shows or hides its
     * spinner, and every other row is an activity entry.
     */
    public void bindItem(ViewHolder viewHolder, int position) {
    	// True only for the footer: with 10 items getItemCount is 11, so position 10 gives 11 <=
    	// 11 and the listener fires.
    	if( getItemCount() <= position + 1 ) {
    		DebugLog.logWarning(DebugLog.callerTag(), "Last Item viewd......");
			notifyLastItemViewed();
    	}
		Map item = getItem(position);
    	
    	int itemViewType = getItemViewType(position);
    	if( itemViewType == 1 ) {
        	if (item.containsKey("TYPE") 
        		&& ! String.valueOf(item.get("TYPE")).equalsIgnoreCase("ADS")) {
        		((FrameLayout)viewHolder.getView("ads_container", FrameLayout.class)).setVisibility(View.GONE);
        		return ;
        	}
    		FrameLayout frameLayout = (FrameLayout)viewHolder.getView("ads_container", FrameLayout.class);
			frameLayout.setVisibility(View.VISIBLE);
			// Emptied first because a recycled holder may still contain a previous ad view.
			frameLayout.removeAllViews();
			Object object = item.get("ADMOB_ITEM");
			// An item without a NativeAd in ADMOB_ITEM leaves the container visible but empty.
			if( object instanceof com.google.android.gms.ads.nativead.NativeAd ) {
                com.google.android.gms.ads.nativead.NativeAd nativeAd = (com.google.android.gms.ads.nativead.NativeAd) object;
                NativeAdView adView = (NativeAdView) this.inflater.inflate(ResourceIds2.nativeAdLayout, frameLayout, false);
                DebugLog.logWarning(DebugLog.callerTag(), "DBG NATIVE ADS " + object + " :: "+adView);
                bindNativeAd(nativeAd, adView);
                frameLayout.addView(adView);
			}
    	 } else if( itemViewType == 100 ) {
			if( ! this.showProgress ) {
				viewHolder.findView("progress").setVisibility(View.GONE);
			} else {
				viewHolder.findView("progress").setVisibility(View.VISIBLE);
			}
		} else {
			// Activity rows share their layout with ad overlay views, which are always hidden
			// here.
			viewHolder.findView("adsSponsored").setVisibility(View.GONE);
			viewHolder.findView("adsLayer").setVisibility(View.GONE);
			viewHolder.findView("adsIcon").setVisibility(View.GONE);
			
			// This tag map feeds profileClickListener; the item key is USERNAME, but the tag key
			// is USER_NAME.
			Map params = new HashMap();
			params.put("USER_ID", item.get("USER_ID"));
			params.put("USER_NAME", item.get("USERNAME"));
			
			SimpleDraweeView avatar = (SimpleDraweeView)viewHolder.getView("ivAvatar", SimpleDraweeView.class);
			SimpleDraweeView frame = (SimpleDraweeView)viewHolder.getView("ivAvatarFrame", SimpleDraweeView.class);
			TextView activityTextView = (TextView)viewHolder.getView("tvActivities", TextView.class);
			SimpleDraweeView skinImage = (SimpleDraweeView)viewHolder.getView("ivSkin", SimpleDraweeView.class);
			ImageButton followButton = (ImageButton)viewHolder.getView("btnFollow", ImageButton.class);

			String avatarUrl = (String) item.get("USER_AVATAR_URL");
			FileUtils.loadResizedImage(avatar, avatarUrl);

			// A recycled frame view must be cleared when the item has no frame id, or the previous
			// row's frame would remain.
			if( item.containsKey("USER_AVATAR_FRAME_ID") ) {
				String frameId =  String.valueOf(item.get("USER_AVATAR_FRAME_ID"));
				FrameManager.getInstance().showFrame(frameId, frame, FrameSize.SMALL_150);
			} else {
				FrameManager.getInstance().clearFrame(frame);
			}

			avatar.setOnClickListener(profileClickListener);
			avatar.setTag(params);

			// TIME must be a Double in seconds; it is scaled to milliseconds before the
			// subtraction, so TIME 1000.5 becomes 1000500 ms.
			long tm = (long) (System.currentTimeMillis() - (Double) item.get("TIME") * 1000);
    		String timeText = AppUtils.formatElapsedShort(tm);
    		// TYPE must be present, since the comparisons below call methods on it.
    		String typeText = (String) item.get("TYPE");
    		String userName = (String) item.get("USERNAME");
    		String count =  String.valueOf(item.get("COUNT"));
    		String text = null;
    		// Each known type picks a format string filled with the user name and the elapsed
    		// time. The messenger type uses COUNT in place of the name, and an unknown type leaves
    		// the text empty.
    		if( typeText.equalsIgnoreCase("comment") ) {
    			text = String.format(context.getString(StringResources.activityComment), userName, timeText);    			
    		} else if(typeText.equalsIgnoreCase("like")) {
    			text = String.format(context.getString(StringResources.activityLike), userName, timeText);    			
    		} else if(typeText.equalsIgnoreCase("mention")) {
    			text = String.format(context.getString(StringResources.activityMention), userName, timeText);    			
    		} else if(typeText.equalsIgnoreCase("follow")) {
    			text = String.format(context.getString(StringResources.activityFollow), userName, timeText);    			
    		} else if(typeText.equalsIgnoreCase("messenger")) {
    			text = String.format(context.getString(StringResources.activityMessenger), count, timeText);    			
    		}
    		
    		if( text == null ) {
    			text = "";
    		}
    		// Rendered through Html.fromHtml, so any markup in the formatted string is applied.
    		activityTextView.setText(Html.fromHtml(text));
    		activityTextView.setClickable(true);
    		if(  typeText.equalsIgnoreCase("messenger")) {
    			activityTextView.setOnClickListener(messengerClickListener);
    		} else {
    			activityTextView.setOnClickListener(profileClickListener);
    		}
    		activityTextView.setTag(params);

    		// Each branch sets the visibility and listener of both the skin image and the follow
    		// button, since a recycled row may still carry settings from another type. INVISIBLE
    		// keeps the button's space; GONE removes the skin's.
    		if( typeText.equalsIgnoreCase("messenger")) {
				avatar.setOnClickListener(messengerClickListener);
				skinImage.setVisibility(View.GONE);
				followButton.setVisibility(View.INVISIBLE);
				followButton.setOnClickListener(null);
				
    		} else if( typeText.equalsIgnoreCase("follow") ) {
				skinImage.setVisibility(View.GONE);
				followButton.setVisibility(View.VISIBLE);
				followButton.setOnClickListener(this.followClickListener);
				// USER_FOLLOWED_BY_ME must be a non-null Boolean. The tag map with USER_ID and
				// FOLLOWED is what FollowClickListener reads.
				Boolean isFollowed = (Boolean)item.get("USER_FOLLOWED_BY_ME");
    			HashMap p = new HashMap();
    			p.put("USER_ID", item.get("USER_ID"));
    			p.put("FOLLOWED", isFollowed);
				followButton.setTag(p);
				setButtonSelected(isFollowed, followButton);
    			
    		} else {
    			skinImage.setVisibility(View.VISIBLE);
				followButton.setVisibility(View.INVISIBLE);				
				followButton.setOnClickListener(null);

				// useAsIs is false, so SkinPostprocessor takes the full thumbnail path;
				// SKIN_ARM3PX must be a non-null Boolean here.
				loadSkinImage(skinImage, item, (String) item.get("SKIN_URL"), 
					false, (Boolean)item.get("SKIN_ARM3PX") );
    			skinImage.setOnClickListener(skinClickListener);
    		}
    	}
    	
    }

    /**
     * Every holder comes from onCreateViewHolder, so the cast to ViewHolder holds.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    /**
     * Registers the keys that bindItem expects for each type. getItemViewType returns only 0, 1
     * and 100, and the default case registers no keys.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	ViewHolder holder = null;
    	View view = null;
        
        switch (viewType) {
	        case 0:
	            view = this.inflater.inflate(ResourceIds2.activityItem, parent, false);
	            holder = new ViewHolder(view);
	            holder.putView("ivAvatar", view.findViewById(ResourceIds.ivAvatar));
	            holder.putView("ivAvatarFrame", view.findViewById(ResourceIds.ivAvatarFrame));
	            holder.putView("ivSkin", view.findViewById(ResourceIds.ivSkin));
	            holder.putView("tvActivities", view.findViewById(ResourceIds.tvActivities));
	            holder.putView("btnFollow", view.findViewById(ResourceIds.btnFollow));
	            holder.putView("adsLayer", view.findViewById(ResourceIds.adsLayer));
	            holder.putView("adsCta", view.findViewById(ResourceIds.adsCta));
	            holder.putView("adsIcon", view.findViewById(ResourceIds.adsIcon));
	            holder.putView("adsSponsored", view.findViewById(ResourceIds.adsSponsored));
	            break;
	        case 1:
	            view = this.inflater.inflate(ResourceIds2.activityAdsItem, parent, false);
	            holder = new ViewHolder(view);
	            holder.putView("ads_container", view.findViewById(ResourceIds.adsContainer));
	            break;
	        case 100:
	            view = this.inflater.inflate(ResourceIds2.loadingFooter, parent, false);
	            holder = new ViewHolder(view);
	            holder.putView("footer", view.findViewById(ResourceIds.footer));
	            holder.putView("progress", view.findViewById(ResourceIds.progress));
	            break;
	        default:
	        	view = this.inflater.inflate(ResourceIds2.activityItem, parent, false);
	        	holder = new ViewHolder(view);
	        	break;
        }
        return holder;
    }

    /**
     * Copies the given elements into the adapter's own list. Neither this method nor
     * setShowProgress notifies the RecyclerView.
     */
    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * Sets USER_FOLLOWED_BY_ME on every item whose USER_ID equals userId, so each row from that
     * user shows the new state on its next bind. The copy is shallow: the maps are changed in
     * place, and the same maps are put back into items under a lock on items.
     */
    private void updateFollowedStatus(String userId, boolean followed) {
    	if (this.items == null) {
    		return ;
    	}
    	
    	List<HashMap> target = new ArrayList();
		target.addAll(this.items);

    	Iterator iterator = target.iterator();
		while ( iterator.hasNext() ) {
			HashMap obj = (HashMap)iterator.next();
			if(obj.containsKey("USER_ID")) {
				// USER_ID must be a String in any item that has it, or this cast throws.
				String id = ( String ) obj.get("USER_ID");
	    		if( id.equals( userId )) {
	    			obj.put("USER_FOLLOWED_BY_ME", followed);
	    		}
			}
		}

		synchronized (this.items) {
			items.clear();
			items.addAll(target);					
		}
    }
}
