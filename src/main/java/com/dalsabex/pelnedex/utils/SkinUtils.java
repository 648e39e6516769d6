/*
 * Loads a skin image into a Fresco SimpleDraweeView and, through a postprocessor, swaps the
 * downloaded bitmap for a processed version before display. setImageWithInfo builds an
 * ImageRequest carrying an OperationPostprocessor and installs it through a controller, then sets
 * the view's tag and click state. The postprocessor passes the bitmap to
 * BitmapUtils.MakeThumbnailImage with the skin type and flags, scales the result, adds a gray
 * shadow, and copies it into a bitmap owned by the pipeline.
 */
package com.dalsabex.pelnedex.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.dalsabex.pelnedex.viewer.ViewerConstants;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class SkinUtils
{
	private static class OperationPostprocessor extends BasePostprocessor
	{
		private String id,type;
		private int imageSize;
		private boolean bFrontBack, bSecondLayer;

		public OperationPostprocessor(String id, boolean bAlex, int imageSize, boolean bFrontBack, boolean bSecondLayer)
		{
			this.id = id;
			// bAlex picks the slim-arm type string, and false picks classic, so the type is never
			// UNKNOWN here.
			if (bAlex)
				type = ViewerConstants.SKIN_TYPE_SLIM_ARM;
			else
				type = ViewerConstants.SKIN_TYPE_CLASSIC;
			this.imageSize = imageSize;
			this.bFrontBack = bFrontBack;
			this.bSecondLayer = bSecondLayer;
			Logger.W(Logger.getTag(), "Post Processor " + type + ", " + imageSize + ", " + bFrontBack + ", " + bSecondLayer);
		}

		@Override
		public String getName()
		{
			return super.getName();
		}

		@Override
		public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory)
		{
			// The square side is 90% of imageSize, truncated: 200 gives (int)180.0f = 180, and 15
			// gives (int)13.5f = 13.
			int size = (int)(imageSize*0.9f);
			Logger.W(Logger.getTag(), "Loaded Image " + sourceBitmap);
			Bitmap mSkinImage = BitmapUtils.MakeThumbnailImage(sourceBitmap, type, bFrontBack, bSecondLayer);

			// Filtering is off, so pixels are copied without blending and sharp texel edges stay
			// intact.
			Bitmap dstBitmap = Bitmap.createScaledBitmap(mSkinImage, size, size, false);
			Bitmap addShadowBitmap = BitmapUtils.addShadow(dstBitmap, dstBitmap.getHeight(), dstBitmap.getWidth(), Color.GRAY, 1, 1.0f, 1.0f);

			// Allocate a pipeline bitmap matching the shadowed image.
			final CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(addShadowBitmap.getWidth(), addShadowBitmap.getHeight());

			try
			{
				// Alpha is enabled so the transparent areas of the shadowed image keep their
				// transparency after the copy.
				final Bitmap cachedBitmap = bitmapRef.get();
				cachedBitmap.setHasAlpha(true);

				// y walks the width and x the height, and both are passed to getPixel and setPixel
				// in the same order, so each pixel keeps its position.
				for(int y=0;y<addShadowBitmap.getWidth();++y)
					for(int x=0;x<addShadowBitmap.getHeight();++x)
						cachedBitmap.setPixel(y,x,addShadowBitmap.getPixel(y,x));

				Logger.W(Logger.getTag(), "Loaded Image " + cachedBitmap.getHeight());
				return CloseableReference.cloneOrNull(bitmapRef);
			}
			finally
			{
				// Release our own reference; the caller receives a clone.
				CloseableReference.closeSafely(bitmapRef);
			}
		}
	}

	public static void setImageWithInfo(SimpleDraweeView draweeView, String id, String url , boolean bAlex, int imageSize, boolean bFrontBack, boolean bSecondLayer, View.OnClickListener onClickListener)
	{
		Uri uri = Uri.parse(url);
		// The controller set below replaces the one this call installs, so the postprocessed
		// request is the one that is shown.
		draweeView.setImageURI(uri);
		Logger.W(Logger.getTag(), "Load url " + uri);
		OperationPostprocessor myPost = new OperationPostprocessor(id,bAlex, imageSize, bFrontBack, bSecondLayer);
		ImageRequest request = ImageRequestBuilder
				.newBuilderWithSource(uri)
				.setPostprocessor(myPost)
				.build();

		// Passing the old controller lets Fresco reuse it where it can instead of building a new
		// one for each call.
		DraweeController controller =
				Fresco.newDraweeControllerBuilder()
						.setImageRequest(request)
						.setOldController(draweeView.getController())
				.build();
		draweeView.setController(controller);

		// With a null id the tag is left untouched, so a reused view keeps whatever tag it had
		// before.
		if(id!=null)
		{
			draweeView.setTag(id);
		}

		if(onClickListener!=null)
		{
			//set image click thumbnail
			draweeView.setClickable(true);
			draweeView.setOnClickListener(onClickListener);
		}
		else
		{
			draweeView.setClickable(false);
		}
	}
}
