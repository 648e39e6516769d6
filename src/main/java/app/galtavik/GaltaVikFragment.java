/*
 * Shows a grid of skins from a discover feed and lets the user make a new skin from either a text
 * prompt or a picked photo. onCreate registers the two image pickers, onCreateView captures
 * hostContext, and onActivityCreated builds the header and the grid adapter. onTabShown reloads
 * the feed on a worker thread. Tapping a cell downloads that image on another thread, turns it
 * into RGBA bytes and opens the viewer. The generate button checks premium and then branches on
 * the shared photoPath field: with a photo it uploads and generates from the uploaded URL,
 * otherwise it generates from the prompt. Both paths end in applyGeneratedSkin, which stores a
 * wardrobe item.
 */
package app.galtavik;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.PngChunkITXT;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.AssetCopier;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.DensityUtil;
import app.util.PurchaseManager;
import skin.wardrobe.WardrobeDatabase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.viewer.ViewerDetailActivity;
import com.dalsabex.pelnedex.viewer.ViewerFlags;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.DiskCachesStore;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a MainActivity, because onAttach and onActivityCreated cast to it without a
 * check.
 */
public class GaltaVikFragment extends Fragment {

	/**
	 * Set from the inflated root view in onCreateView and null before that. Pickers, dialogs,
	 * progress and downloads all use it, and downloadImage casts it to Activity to post back to
	 * the UI thread.
	 */
	private Context hostContext;

	/**
	 * Argument keys written by newInstance and read back in both onCreate and onAttach.
	 */
	private static final String SECTION_NUMBER = "section_number";
	private static final String SECTION_TITLE = "section_title";

	private SwipeRefreshLayout swipeRefresh;

	private GridViewWithHeaderAndFooter gridView;
	private ItemAdapter adapter;
	/**
	 * Raw list of HashMaps. reloadFeed swaps in a new list, loadDiscoverFeed appends to whichever
	 * list the field holds, and the click listener looks positions up in it.
	 */
	private ArrayList items;
	/**
	 * pickImageLauncher serves API 33 and above, pickContentLauncher older versions. Both are
	 * registered in onCreate.
	 */
	private ActivityResultLauncher pickImageLauncher;
	private ActivityResultLauncher pickContentLauncher;
	private View photoButton;
	private EditText promptInput;
	private ViewGroup photoContainer;
	private SimpleDraweeView photoPreview;
	/**
	 * A non-null value means a photo is selected, and it then wins over the typed prompt. Only
	 * showPhotoPreview writes it.
	 */
	private String photoPath;

	private int sectionNumber;
	private String sectionTitle;

	/**
	 * Waits 1000 ms, then reloads. setRefreshing(false) follows at once because reloadFeed only
	 * starts a thread and returns, so the spinner does not track the network request.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {

			// Refresh items
			swipeRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					swipeRefresh.setRefreshing(true);
					reloadFeed();
					swipeRefresh.setRefreshing(false);
				}
			}, 1000);
		}
	};

	/**
	 * Generation entry point, wired to the header's generate button in setupViews.
	 */
	View.OnClickListener generateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Users without premium generate nothing. They only log one of two events, chosen by
			// whether a photo is selected, and are sent to the subscribe screen when the host is a
			// MainActivity.
			if (PurchaseManager.getInstance().hasPremium() == false) {

				if (photoPath != null) {
					AnalyticsTracker.getInstance().trackEvent("skin_generate_with_photo_locked", null);
				} else {
					AnalyticsTracker.getInstance().trackEvent("skin_generate_locked", null);
				}

				if (getActivity() instanceof MainActivity) {

					MainActivity activity = (MainActivity)getActivity();
					activity.openSubscribe(true, "ai_skin");
				}
			} else {

				// The photo takes priority over the prompt. The suggestion listener and
				// applyGeneratedSkin clear it so the prompt path can run again.
				if (photoPath != null) {

					AnalyticsTracker.getInstance().trackEvent("skin_generate_with_photo", null);

					uploadPhoto(photoPath);

				} else {

					String prompt = String.valueOf(promptInput.getText());
					// Validate input
					if (prompt.isEmpty()) {
						// An empty prompt is silently ignored. A prompt of only spaces is not
						// empty and goes through.
						return;
					}


					AnalyticsTracker.getInstance().trackEvent("skin_generate", null);

					// let's generate
					generateSkin(prompt);
				}
			}
		}
	};

	/**
	 * Stops feed loads from overlapping. It is set in loadDiscoverFeed and cleared in its callback
	 * on both success and failure.
	 */
	private boolean loading = false;

	/**
	 * Needs getView() to be non-null, so it runs from onActivityCreated, after onCreateView. The
	 * header row holds the prompt, the photo button and preview, three suggestions and the
	 * generate button, and it scrolls with the grid.
	 */
	private void setupViews() {

		swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(refreshListener);

		gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gridView);
		ViewCompat.setNestedScrollingEnabled(gridView, true);

		items = new ArrayList();

		// The same count sets the grid columns and the adapter's cell width (screen width divided
		// by the count).
		int columnCount = Application.getColumnCount(getContext());

		// Setup header
		LayoutInflater inflater = LayoutInflater.from(hostContext);
		View headerView = inflater.inflate(R.layout.header_ai_search, null);

		promptInput = (EditText) headerView.findViewById(R.id.promptInput);

		photoButton = headerView.findViewById(R.id.photoButton);
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Open image picker
				openImagePicker();
			}
		});

		photoContainer = (ViewGroup) headerView.findViewById(R.id.photoPreviewContainer);
		photoPreview = (SimpleDraweeView) headerView.findViewById(R.id.photoPreview);
		// Tapping the preview removes the selected photo and shows the prompt field again.
		photoPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPhotoPreview(null);
			}
		});


		// Copies the suggestion text into the prompt and drops any photo. Without that, photoPath
		// would win in the generate listener and the suggestion would be ignored.
		View.OnClickListener promptSuggestionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get prompt from the view
				if (v instanceof TextView)
				{
					String prompt = String.valueOf(((TextView) v).getText());
					promptInput.setText(prompt);

					// And clear the selected photo if any
					showPhotoPreview(null);
				}
			}
		};

		// Link click listeners to suggestions. once user clicks it will fill the prompt with text from that suggestion
		headerView.findViewById(R.id.aiSuggestion1).setOnClickListener(promptSuggestionListener);
		headerView.findViewById(R.id.aiSuggestion2).setOnClickListener(promptSuggestionListener);
		headerView.findViewById(R.id.aiSuggestion3).setOnClickListener(promptSuggestionListener);

		// Link generate button
		headerView.findViewById(R.id.galtaVikGenerate).setOnClickListener(generateClickListener);

		gridView.addHeaderView(headerView);
		gridView.setNumColumns(columnCount);

		adapter = new ItemAdapter(getContext(), items, columnCount);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});
	}

	/**
	 * On a worker thread, asks UserSession.generateSkins with discover=1. Each entry of the "data"
	 * array that has a "url" becomes a map {"URL": url}, appended to items, and the list is then
	 * handed to the adapter. For example, [{"url":"a"},{"id":3}] adds one item.
	 */
	private void loadDiscoverFeed()
	{
		if (loading) return;
		loading = true;

		new Thread()
		{
			public void run ()
			{
				HashMap<String, String> requestParams = new HashMap<>();
				requestParams.put("discover", "1");

				UserSession.getInstance().generateSkins(requestParams, new UserSession.ApiCallback() {
					@Override
					public void onResult(boolean success, JSONObject data) {

						// Cleared before parsing so that a later refresh can start even if parsing
						// throws.
						loading = false;

						DebugLog.logWarning(DebugLog.callerTag(), "Loaded :: "+success+" :: "+data);

						if (success) {
							// Parse and show in a list or inform user of success
							DebugLog.logWarning(DebugLog.callerTag(), "Result " + data.toString());
							try {
								// isNull is true both for a missing key and for JSON null. In that
								// case nothing is appended, but replaceItems still runs with the
								// current list.
								if (data.isNull("data") == false) {
									JSONArray dataList = data.getJSONArray("data");

									for (int i = 0; i < dataList.length(); i++) {

										JSONObject item = dataList.getJSONObject(i);
										// Create skin item
										if (item.has("url")) {

											HashMap skinItem = new HashMap();
											skinItem.put("URL", item.getString("url"));
											items.add(skinItem);
										}
									}
								}

								// Update gridview
								adapter.replaceItems(items);

							} catch (JSONException e) {
								e.printStackTrace();
							} catch (NullPointerException npe) {
								npe.printStackTrace();
							}

						} else {

							DebugLog.logWarning(DebugLog.callerTag(), "Search Failed");
							// Show error message
							if (data != null) {

								DebugLog.logWarning(DebugLog.callerTag(), "Error " + data.toString());

								try {
									String errorMessage = data.getJSONObject("error").getString("message");
									Dialogs.showAlertOnUiThread(getContext(), errorMessage, null);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}
		}.start();
	}

	private void openImagePicker()
	{
		try
		{
			// Android 13 or above: use the photo picker with images only
			// Below Android 13: use GetContent
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

				// Photo picker implementation
				PickVisualMediaRequest pickerRequest = (new PickVisualMediaRequest.Builder())
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
						.build();

				// Open image picker
				pickImageLauncher.launch(pickerRequest);
			}
			else {

				// GetContent takes the MIME type as its launch input.
				pickContentLauncher.launch("image/*");
			}

		}
		catch (ActivityNotFoundException ex)
		{
			ex.printStackTrace();
			// Show alert
			Toast.makeText(hostContext, getString(StringResources.picker_unavailable), Toast.LENGTH_SHORT).show();
		}
		catch (SecurityException exc)
		{
			exc.printStackTrace();
			Toast.makeText(hostContext, exc.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A fresh list makes the next result replace the grid rather than add to it. If a load is
	 * already running, loadDiscoverFeed returns early. The running callback reads the items field
	 * when it fires, so it fills this new list.
	 */
	private void reloadFeed()
	{
		items = new ArrayList();

		loadDiscoverFeed();
	}

	/**
	 * Reads XMP metadata only for a URL whose image is already in the disk cache. It looks up the
	 * main file cache with a key built from the URL string. It first tries the PNG text entry
	 * "XML:com.adobe.xmp", then the first iTXt chunk. It returns null when the image is not
	 * cached, when no metadata is found, when the text is "null" in any case, or when anything
	 * throws.
	 */
	private Map readXmpMetadata(String url) {


        Map metaDataCache = null;

        if (Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(url))) {
            // Already cached
            DiskCachesStore diskStore = Fresco.getImagePipelineFactory().getDiskCachesStoreSupplier().get();
            BinaryResource resource = diskStore.getMainFileCache().getResource(new SimpleCacheKey(url));
            String xmpText = null;
            PngReader pngReader = null;

            try {
                pngReader = new PngReader(resource.openStream(), true);
                xmpText = pngReader.getMetadata().getTxtForKey("XML:com.adobe.xmp");

                if ((xmpText == null || xmpText.isEmpty())) {

                    DebugLog.logDebug(DebugLog.callerTag(), "Metadata : Error not found metadata.."+xmpText+", "+pngReader.getChunksList().toStringFull());

                    if (pngReader.getChunksList().getById1("iTXt") == null) {

                        DebugLog.logDebug(DebugLog.callerTag(), "Metadata : Error not found metadata..retry "+xmpText);
                    } else {
                        PngChunkITXT itxt = (PngChunkITXT) pngReader.getChunksList().getById1("iTXt");
                        xmpText = itxt.getVal();
                    }
                }

                // The reader is ended before parsing. On an exception it is closed in the catch
                // instead.
                pngReader.end();

                // The literal text "null" is treated as no metadata.
                if (xmpText != null && xmpText.equalsIgnoreCase("null") == false) {

                    DebugLog.logDebug(DebugLog.callerTag(), "META : "+xmpText);

                    metaDataCache = BitmapUtils.parseXmpMetadata(xmpText);

                    DebugLog.logWarning(DebugLog.callerTag(), "META DATA : "+metaDataCache);
                }

            } catch (Exception ex) {
                ex.printStackTrace();

                if (pngReader != null) {
                    pngReader.close();
                }
            }

        }

		return metaDataCache;
    }

	/**
	 * Decodes the picked image, shrinks it with a limit of 512, saves it under its hash in the
	 * temp cache folder and shows it as the selected photo. Decode or save errors, and a null
	 * bitmap after scaling, end in an alert, and the previous selection is kept.
	 */
	private void handlePickedImage(Uri uri)
	{
		String tempPath;

		try {
			Bitmap imageBitmap;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

				// For Android P (API level 28) and higher
				ImageDecoder.Source source = ImageDecoder.createSource(hostContext.getContentResolver(), uri);
				imageBitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
					// Forces a software-backed bitmap so its pixels can be read for scaling,
					// hashing and saving, which a hardware bitmap would not allow.
					decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
				});
			} else {

				// For Android versions below P
				try (InputStream inputStream = hostContext.getContentResolver().openInputStream(uri)) {
					imageBitmap = BitmapFactory.decodeStream(inputStream);
				}
			}

			// Scale down the image
			imageBitmap = BitmapUtils.scaleDown(imageBitmap, 512);

			if (imageBitmap == null) {
				Dialogs.showAlertOnUiThread(hostContext, null, getString(StringResources.image_load_failed));
				return;
			}

			DebugLog.logWarning(DebugLog.callerTag(), "imageBitmap : "+imageBitmap.getWidth()+" , "+imageBitmap.getHeight());

			// First we clear cache from folder Temp
			BitmapUtils.clearDirectory(BitmapUtils.StorageFolder.Temp);

			String tempHash = AppUtils.bitmapHash(imageBitmap);
			tempPath = BitmapUtils.saveToCache(hostContext, "temp", tempHash, imageBitmap);

			DebugLog.logWarning(DebugLog.callerTag(), "image path : "+tempPath);

		} catch (IOException | NullPointerException exception) {
			exception.printStackTrace();

			Dialogs.showAlertOnUiThread(hostContext, null, getString(StringResources.image_load_failed));
			return;
		}

		// If saving returned no path, no preview is shown and photoPath keeps its old value.
		if (tempPath != null) {

			// Show preview of the selected image
			showPhotoPreview(tempPath);
		}
	}

	/**
	 * A null URI means the picker was closed without a choice. It is only logged.
	 */
	private void onPhotoPicked(Uri uri)
	{
		if (uri != null) {

			handlePickedImage(uri);
		} else {

			DebugLog.logWarning(DebugLog.callerTag(), "PhotoPicker canceled");
		}
	}

	/**
	 * Same cancel handling as onPhotoPicked, for the GetContent picker used below API 33.
	 */
	private void onContentPicked(Uri uri)
	{
		if (uri != null) {

			handlePickedImage(uri);
		} else {

			DebugLog.logWarning(DebugLog.callerTag(), "GetContent canceled");
		}
	}

	/**
	 * Positions at or past the end of items are ignored. A cell whose photo is still marked
	 * "LOADING" by loadThumbnail is also ignored. A missing or foreign tag is caught and the click
	 * goes on.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        /** Handle grid item click */
        @Override
        public void onItemClick(AdapterView<?> gridView, View view, int position, long id) {

			if (position >= items.size())
				return;

            try {
                ViewHolder viewHolder = (ViewHolder) view.getTag();

                if (viewHolder.photo.getContentDescription() != null && viewHolder.photo.getContentDescription().equals("LOADING")) {

                    DebugLog.logWarning(DebugLog.callerTag(), "TEST DEBUG Image Loading..." + viewHolder.photo.getContentDescription());
                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();

            } catch (ClassCastException e) {
                e.printStackTrace();
            }

			// Each item from loadDiscoverFeed carries a "URL" key, so this lookup relies on every
			// item having one.
			String imageUrl = ((HashMap)items.get(position)).get("URL").toString();

			startDownload(imageUrl);
        }
    };

	/**
	 * Called from onTabShown, after a delay, the first time the tab is shown.
	 */
	private void showGuide()
	{
		showGuideDialog();
	}

	/**
	 * Runs on the UI thread, posted by downloadImage. It closes the progress opened in
	 * startDownload and passes the RGBA bytes to the viewer with the fixed source "FROM_SEARCH"
	 * and model "STEVE".
	 */
	private void openViewer(byte[] skinData)
	{
		// Dismiss downloading... dialog
		AppUtils.dismissProgress(hostContext);

		// Open viewer
		Intent viewIntent = new Intent(hostContext, ViewerDetailActivity.class);
		viewIntent.putExtra("FULL_VIEW_FROM", "FROM_SEARCH");
		viewIntent.putExtra("FULL_VIEW_MODEL", "STEVE");
		viewIntent.putExtra("FULL_VIEW_BYTE", skinData);

		hostContext.startActivity(viewIntent);
	}


	/**
	 * Failure path of downloadImage. It closes the same progress and shows the exception message
	 * in a toast.
	 */
	private void showDownloadError(Exception ex)
	{
		// Dismiss downloading... dialog
		AppUtils.dismissProgress(hostContext);

		Toast.makeText(hostContext, "Download failed: "+ex.getMessage(), Toast.LENGTH_SHORT).show();

	}

    private void downloadImage(String imageUrl) {

        HttpURLConnection httpURLConnection = null;

		try {
			// Replace HTTP with HTTPS
			if (imageUrl.startsWith("http://")) {
				imageUrl = imageUrl.replaceFirst("^http://", "https://");
			}

			URL url = new URL(imageUrl);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.connect();

			try (InputStream input = httpURLConnection.getInputStream()) {

				// ARGB_8888 keeps 8 bits per channel including alpha, so transparent skin pixels
				// survive the RGBA conversion.
				Bitmap originalBitmap = BitmapFactory.decodeStream(input, null, new BitmapFactory.Options() {{
					inPreferredConfig = Bitmap.Config.ARGB_8888; // Ensures alpha is preserved
				}});

				byte[] rgbaPixels = AppUtils.bitmapToRgbaBytes(originalBitmap);
				// Open viewer in the main thread
				((Activity) hostContext).runOnUiThread(() -> openViewer(rgbaPixels));

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			((Activity) hostContext).runOnUiThread(() -> showDownloadError(ex));
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
    }

	/**
	 * Standard factory. The section number and title travel in the arguments so that onCreate and
	 * onAttach can read them after re-creation.
	 */
	public static GaltaVikFragment newInstance(int sectionNumber, String sectionTitle) {
		GaltaVikFragment fragment = new GaltaVikFragment();
		Bundle args = new Bundle();
		args.putInt(SECTION_NUMBER, sectionNumber);
		args.putString(SECTION_TITLE, sectionTitle);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Full-screen guide with a transparent window background. Only the close button dismisses it,
	 * because back and outside touches are disabled.
	 */
	private void showGuideDialog()
	{

		// Style = NoTitle
		final Dialog alertDialog = new Dialog(hostContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		// Window features must be requested before setContentView adds content, so this order
		// cannot change.
		alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		alertDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_guide_ai_search, null));

		// Link event listener
		View closeButton = alertDialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Same dialog pattern as the guide, with the info layout. It is shown after a generated skin
	 * is stored.
	 */
	private void showInfoDialog()
	{
		// Style = NoTitle
		final Dialog alertDialog = new Dialog(hostContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		alertDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_info_ai_search, null));

		// Link event listener
		View closeButton = alertDialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

    /**
     * Shows progress on the calling thread, then downloads on a new thread. openViewer or
     * showDownloadError closes that progress.
     */
    private void startDownload(String imageUrl)
	{
		// Show loading
		AppUtils.showProgress(hostContext, "Loading");

		// Invoke with runnable
		new Thread(() -> downloadImage(imageUrl)).start();
	}

	/**
	 * Stores the result as a new wardrobe item. The skin bitmap is decoded from the copied
	 * reference asset, the server's JSON goes into "DESC" as a string, and the title is made
	 * unique starting from "AI Skin". After that it shows the info dialog, clears the prompt and
	 * photo, and raises the two static change flags.
	 */
	private void applyGeneratedSkin(JSONObject jsonData)
	{
		// Append skin into the wardrobe
		// First read the reference skin
		if (PurchaseManager.getInstance().hasNoAds()) {

			AnalyticsTracker.getInstance().trackEvent("noads_user_skin_generate", null);
		}


		String fileRef = AssetCopier.copyAssetToFiles(hostContext, "skins/reference_4px.png");
		Bitmap bitmap = BitmapFactory.decodeFile(fileRef);

		// Uniqueness comes from the wardrobe database, so repeated generations get distinct
		// titles.
		String skinTitle = WardrobeDatabase.getInstance().findUniqueWardrobeTitle("AI Skin");

		HashMap wardrobeItem = new HashMap();
		wardrobeItem.put("TITLE", skinTitle);
		wardrobeItem.put("TYPE", "STEVE");
		wardrobeItem.put("SKIN", bitmap);
		wardrobeItem.put("DESC", jsonData.toString());
		wardrobeItem.put("SEQ", 0);

		WardrobeDatabase.getInstance().insertWardrobeItem(wardrobeItem);

		// Show confirm dialog so the user knows the skin was added
		showInfoDialog();

		// Reset AI Prompt
		promptInput.setText("");
		showPhotoPreview(null);

		// Set update flags
		ViewerFlags.wardrobeSkinChanged = true;
		AppConfig.skinGenerated = true;
	}

	/**
	 * On failure, passes the response to AppUtils.showError. On success, a "data" object goes to
	 * applyGeneratedSkin, and a missing "data" shows a message. A "data" value that is not an
	 * object becomes a RuntimeException.
	 */
	private void generateSkin(String prompt)
	{
		UserSession.getInstance().generateSkinFromPrompt(prompt, new UserSession.ApiCallback() {
			@Override
			public void onResult(boolean success, JSONObject data) {

				// Dismiss progress dialog
				AppUtils.dismissProgress(hostContext);

				if (success == false) {

					// Show error dialog
					AppUtils.showError(hostContext, data);
					return;
				}

				DebugLog.logWarning(DebugLog.callerTag(), "Success to generate skin : "+data.toString());

				if (data.has("data") == true) {

					try {
						JSONObject skinInfo = data.getJSONObject("data");

						applyGeneratedSkin(skinInfo);


					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}

				} else {

					AppUtils.showMessage(hostContext, "Failed to skin generate");
				}


			}
		});
	}

	/**
	 * Second step of the photo path, fed by uploadPhoto's URL. Dismissing progress here closes the
	 * upload progress, which stays open across both requests.
	 */
	private void generateSkinFromPhoto(String imageUrl)
	{
		UserSession.getInstance().generateSkinFromImage(imageUrl, new UserSession.ApiCallback() {

			@Override
			public void onResult(boolean success, JSONObject data) {

				// Dismiss progress dialog
				AppUtils.dismissProgress(hostContext);

				if (success == false) {

					// Show error dialog
					AppUtils.showError(hostContext, data);
					return;
				}

				DebugLog.logWarning(DebugLog.callerTag(), "Success to photo generate skin : "+data.toString());

				if (data.has("data") == true) {

					try {
						JSONObject skinInfo = data.getJSONObject("data");

						applyGeneratedSkin(skinInfo);


					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}

				} else {

					AppUtils.showMessage(hostContext, "Failed to skin generate");
				}
			}
		});
	}

	/**
	 * Uploads the file to the "temp" location under its own file name, reads the returned URL from
	 * "RESULT" and chains to generateSkinFromPhoto. An upload failure or a missing "RESULT" closes
	 * the progress and shows a message.
	 */
	private void uploadPhoto(String imagePath)
	{
		// Show progress dialog while uploading, then generate skin
		AppUtils.showProgress(hostContext, getString(StringResources.uploading_image));

		String filename = new File(imagePath).getName();

		try {
			UserSession.getInstance().uploadToS3(imagePath, "temp", filename, new UserSession.ApiCallback() {

				@Override
				public void onResult(boolean success, JSONObject data) {

					if (success == false) {

						AppUtils.dismissProgress(hostContext);
						AppUtils.showMessage(hostContext, "Failed to upload image");
					} else {

						try {
							String imageUrl = data.getString("RESULT");
							DebugLog.logWarning(DebugLog.callerTag(), "Success to upload image : " + imageUrl);

							// Continue to generate skin
							generateSkinFromPhoto(imageUrl);
						} catch (JSONException e) {
							e.printStackTrace();

							AppUtils.dismissProgress(hostContext);

							AppUtils.showMessage(hostContext, e.getLocalizedMessage());
						}
					}
				}
			});
		}
		catch (JSONException e) {
			e.printStackTrace();

			AppUtils.showMessage(hostContext, e.getLocalizedMessage());
		}
	}

	/**
	 * The single writer of photoPath. A non-null path shows the preview, selects the button and
	 * hides the prompt with INVISIBLE, which keeps its layout space. Null reverses all three.
	 */
	private void showPhotoPreview(String imagePath)
	{
		if (imagePath != null) {

			// Show preview
			Uri photoUri = Uri.fromFile(new File(imagePath));
			photoPreview.setImageURI(photoUri);

			photoContainer.setVisibility(View.VISIBLE);
			photoButton.setSelected(true);
			promptInput.setVisibility(View.INVISIBLE);
		} else {

			photoContainer.setVisibility(View.GONE);
			photoButton.setSelected(false);

			promptInput.setVisibility(View.VISIBLE);
		}

		photoPath = imagePath;
	}

	/**
	 * Public entry point. Each call reloads the feed. The guide appears 500 ms later, but only
	 * while the "AiUsageDialogShown" preference is false. The flag is saved at once, so the guide
	 * is shown once per install even if the user leaves before it appears.
	 */
	public void onTabShown()
	{
		// Each showing loads the feed afresh rather than adding it again to what is shown.
		reloadFeed();

		SharedPreferences sharedPreferences = hostContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
		boolean isDialogShown = sharedPreferences.getBoolean("AiUsageDialogShown", false);

		if (isDialogShown == false) {

			// Show guide dialog after a short delay
			getView().postDelayed(() -> showGuide(), 500);

			sharedPreferences.edit().putBoolean("AiUsageDialogShown", true).apply();
		}
	}

	/**
	 * setupViews runs here because it needs getView(), and updatePageTitle uses the title read in
	 * onCreate.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupViews();


		// Set title
		((MainActivity) getActivity()).updatePageTitle(sectionTitle);
	}

	/**
	 * Reports the section to the host. Unlike onCreate, it reads the arguments without a null
	 * check, so the fragment must be built through newInstance.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		((MainActivity) context).onTabDataChanged(getArguments().getInt(SECTION_NUMBER), getArguments().getString(SECTION_TITLE));
	}

	/**
	 * Activity result launchers must be registered before the fragment is started, and registering
	 * them in onCreate meets that rule.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			sectionNumber = getArguments().getInt(SECTION_NUMBER);
			sectionTitle = getArguments().getString(SECTION_TITLE);
		}

		pickImageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onPhotoPicked(uri));
		pickContentLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onContentPicked(uri));

	}

	/**
	 * The root view's context becomes hostContext, which the rest of the fragment relies on.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		View rootView = inflater.inflate(
				R.layout.fragment_ai_search, container, false);
		hostContext = rootView.getContext();

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onResume() {
		super.onResume();

		DebugLog.logWarning(DebugLog.callerTag(), "resumed..");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		DebugLog.logWarning(DebugLog.callerTag(), "VISIBLE TAB :: "+isVisibleToUser);
	}

	/**
	 * Builds grid cells. Maps with TYPE "ADS" become ad cells. Other maps become skin thumbnails,
	 * from "PATH" or "URL".
	 */
	private class ItemAdapter extends BaseDynamicGridAdapter {

		private int itemWidth;
		private int accentColor;
		private int mutedColor;

		/**
		 * The Constructor
		 *
		 * @param context The application context
		 * @param objects The objects in the list
		 */
		public ItemAdapter(Context context, List objects, int columnCount) {

			super(context, objects, columnCount);

			// For example, 1080 px across 3 columns gives 360. That value is the decode resize
			// target for each thumbnail.
			itemWidth = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;
			accentColor = ContextCompat.getColor(context, R.color.TextAccent);
			mutedColor = ContextCompat.getColor(context, R.color.Text2);
		}


		/**
		 * Marks the view "LOADING" until Fresco sets the final image, and the click listener
		 * checks that mark. onFailure does nothing, so a cell whose load fails stays "LOADING" and
		 * taps on it are ignored.
		 */
		private void loadThumbnail(SimpleDraweeView previewHolder, HashMap itemInfo, String imageUrl, String skinType)
		{
			Uri imageUri = Uri.parse(imageUrl);
			previewHolder.setImageURI(imageUri);
			previewHolder.setContentDescription("LOADING");

			ThumbnailPostprocessor thumbPostProc = new ThumbnailPostprocessor(skinType, imageUri.toString());
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
					.setPostprocessor(thumbPostProc)
					.setResizeOptions(new ResizeOptions(itemWidth, itemWidth))
					.build();

			DraweeController controller = Fresco.newDraweeControllerBuilder()
					.setImageRequest(imageRequest)
					.setOldController(previewHolder.getController())
					.setControllerListener(new ControllerListener() {
						@Override
						public void onSubmit(String id, Object callerContext) {

						}

						@Override
						public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
							markLoaded(id, (ImageInfo)imageInfo, anim);
						}

						public void markLoaded(String id, ImageInfo imageInfo, Animatable anim) {

							previewHolder.setContentDescription("LOADED");
						}

						public void markIntermediate(String id, ImageInfo imageInfo) {

						}

						@Override
						public void onIntermediateImageSet(String id, Object imageInfo) {
							markIntermediate(id, (ImageInfo)imageInfo);
						}

						@Override
						public void onIntermediateImageFailed(String id, Throwable throwable) {

						}

						@Override
						public void onFailure(String id, Throwable throwable) {

						}

						@Override
						public void onRelease(String id) {

						}
					})
					.build();

			previewHolder.setController(controller);
			// Update current tag
			previewHolder.setTag(itemInfo);
		}

		/**
		 * Turns a skin texture into a shadowed preview. It resolves an "UNKNOWN" type from XMP
		 * metadata first.
		 */
		private class ThumbnailPostprocessor extends BasePostprocessor
		{
			private String imageUrl;
			private String skinType;

			public ThumbnailPostprocessor(String skinType, String imageUrl)
			{
				this.skinType = skinType;

				this.imageUrl = imageUrl;
			}

			@Override
			public String getName() {
				return super.getName();
			}

			@Override
			public CacheKey getPostprocessorCacheKey()
			{
				// Post-processed results are cached per image URL, whatever the skin type.
				return new SimpleCacheKey(imageUrl);
			}

			@Override
			public CloseableReference process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory)
			{

				// Define the target thumbnail size
				int thumbnailSize = (int)(33 * DensityUtil.getDensity(getContext()));
				thumbnailSize = (thumbnailSize < 99) ? 99 : thumbnailSize;

				// Compares references. It matches the literal "UNKNOWN" passed by getView, because
				// equal string literals share one instance.
				if (skinType == "UNKNOWN") {

					// Read XMP meta data to know model type
					Map meta = readXmpMetadata(imageUrl);

					if (meta != null && meta.containsKey("model"))
					{
						String modelValue = String.valueOf(meta.get("model"));

						// "slim-armed", in any case, maps to ALEX. Any other value, or no
						// metadata, maps to STEVE. The field keeps the answer, so later calls skip
						// the lookup.
						if (modelValue.equalsIgnoreCase("slim-armed"))
						{
							skinType = "ALEX";
						} else {
							skinType = "STEVE";
						}

					} else {
						skinType = "STEVE";
					}
				}

				Bitmap src = BitmapUtils.makeThumbnail(sourceBitmap, skinType, true, true);

				// No filtering when scaling, so the pixel-art edges stay hard.
				Bitmap thumbnail = Bitmap.createScaledBitmap(src, thumbnailSize, thumbnailSize, false);
				thumbnail = BitmapUtils.createShadow(thumbnail, thumbnail.getHeight(), thumbnail.getWidth(), Color.GRAY, 1, 1f, 1f);

				// Copies the pixels into a bitmap owned by the pipeline, one call per pixel, so a
				// 99 by 99 bitmap costs 9801 calls. cloneOrNull hands the caller its own
				// reference, and finally closes the local one.
				CloseableReference<Bitmap> closeableBitmap = bitmapFactory.createBitmap(thumbnail.getWidth(), thumbnail.getHeight());

				try {
					Bitmap targetBitmap = closeableBitmap.get();
					targetBitmap.setHasAlpha(true); // Important for transparency
					for (int x = 0; x < thumbnail.getWidth(); x++) {
						for (int y = 0; y < thumbnail.getHeight(); y++) {
							// Copy pixels one by one
							targetBitmap.setPixel(x, y, thumbnail.getPixel(x, y));
						}
					}
					return CloseableReference.cloneOrNull(closeableBitmap);
				} finally {
					CloseableReference.closeSafely(closeableBitmap);
				}
			}
		}

		/**
		 * Ad cells are inflated fresh and returned without a ViewHolder tag. Skin cells reuse a
		 * recycled view only when its tag is set.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			HashMap item = (HashMap) getItem(position);

			// A native AdMob ad whose ADMOB_NATIVE flag is true is rendered entirely by AdManager.
			if (item != null && item.containsKey("TYPE") == true && item.get("TYPE").toString().equalsIgnoreCase("ADS") == true) {

				if (item.containsKey("ADMOB_NATIVE")) {

					if ((boolean)item.get("ADMOB_NATIVE") == true) {

						return AdManager.getInstance().inflateNativeAdView(0, parent, item.get("ADMOB_ITEM"));

					}
				}

				DebugLog.logWarning(DebugLog.callerTag(), position+"] ADS info : "+item);

				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.item_list_base, parent, false);

				SimpleDraweeView	photo = (SimpleDraweeView)convertView.findViewById(R.id.photo);
				TextView	title = (TextView)convertView.findViewById(R.id.title);
				ImageView	badge = (ImageView)convertView.findViewById(R.id.badge);
				badge.setVisibility(View.GONE);
				LinearLayout footer = (LinearLayout)convertView.findViewById(R.id.footer);
				footer.setVisibility(View.GONE);

				AutofitTextView ctaText = (AutofitTextView)convertView.findViewById(R.id.ctaText);
				SimpleDraweeView choiceIcon = (SimpleDraweeView)convertView.findViewById(R.id.choiceIcon);
				TextView choiceText = (TextView)convertView.findViewById(R.id.choiceText);
				View accentBar = convertView.findViewById(R.id.accentBar);

				photo.setImageURI(Uri.parse((String)item.get("URL")));

				accentBar.setBackgroundColor(accentColor);

				Drawable ctaBackground = ctaText.getBackground();
				Drawable tintedDrawable = BitmapUtils.tintDrawable(ctaBackground, Color.parseColor("#6acbde"));

				ctaText.setBackground(tintedDrawable);

				// Facebook native ads show the CTA and the choice icon and label when those keys
				// exist. Other ads hide an empty or missing CTA and never show the choice views.
				if (item.containsKey("FACEBOOK_NATIVE") && (boolean)item.get("FACEBOOK_NATIVE") == true) {

					if (item.containsKey("CTA")) {
						ctaText.setVisibility(View.VISIBLE);
						ctaText.setText((String)item.get("CTA"));
					} else {
						ctaText.setVisibility(View.INVISIBLE);
					}

					if (item.containsKey("CHOICE_ICON") == true) {

						choiceIcon.setVisibility(View.VISIBLE);
						choiceIcon.setImageURI(Uri.parse((String)item.get("CHOICE_ICON")));

						choiceText.setVisibility(View.VISIBLE);
					} else {
						choiceIcon.setVisibility(View.GONE);
					}
				} else {

					choiceText.setVisibility(View.GONE);

					if (item.containsKey("CTA")) {
						ctaText.setVisibility(View.VISIBLE);
						ctaText.setText(String.valueOf(item.get("CTA")));
						if (ctaText.getText().length() == 0) {

							ctaText.setVisibility(View.INVISIBLE);
						}
					} else {
						ctaText.setVisibility(View.INVISIBLE);
					}

					choiceIcon.setVisibility(View.GONE);
				}

				if (item.containsKey("TITLE")) {

					title.setText((String)item.get("TITLE"));
				} else {

					title.setText(null);
				}


				return convertView;
			}

			// Ad views carry no tag, so a recycled ad view is inflated again here rather than
			// reused as a skin cell.
			if (convertView == null || convertView.getTag() == null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.item_list_base, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.photo = (SimpleDraweeView)convertView.findViewById(R.id.photo);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.divider = convertView.findViewById(R.id.divider);
				holder.divider.setVisibility(View.GONE);
				holder.badge = (ImageView)convertView.findViewById(R.id.badge);
				holder.footer = (LinearLayout)convertView.findViewById(R.id.footer);
				holder.likesText = (AutofitTextView)convertView.findViewById(R.id.likes);
				holder.commentsText = (AutofitTextView)convertView.findViewById(R.id.comments);

				holder.badge.setVisibility(View.GONE);

				((LinearLayout)holder.footer.getParent()).setBackgroundColor(Color.TRANSPARENT);
				holder.title.setVisibility(View.GONE);
				holder.footer.setVisibility(View.GONE);

				holder.ctaText = (AutofitTextView)convertView.findViewById(R.id.ctaText);
				holder.choiceIcon = (SimpleDraweeView)convertView.findViewById(R.id.choiceIcon);
				holder.choiceLabel = (TextView)convertView.findViewById(R.id.choiceText);

				holder.ctaText.setVisibility(View.GONE);
				holder.choiceIcon.setVisibility(View.GONE);

				holder.accentBar = convertView.findViewById(R.id.accentBar);

				convertView.setTag(holder);
			}

			// Views are reset on every bind because recycled cells may carry state from another
			// item.
			if (items.size()  > position && item != null)
			{
				ViewHolder tag = (ViewHolder)convertView.getTag();
				SimpleDraweeView photo = tag.photo;
				TextView title = tag.title;

				tag.accentBar.setBackgroundColor(accentColor);
				tag.choiceLabel.setVisibility(View.GONE);
				tag.ctaText.setVisibility(View.GONE);
				tag.choiceIcon.setVisibility(View.GONE);

				// "PATH" takes priority over "URL", and "PATH" items must also have "TYPE", since
				// it is read without a check. URL items without "TYPE" are resolved later from
				// metadata.
				if (item.containsKey("PATH")) {

					String imagePath = item.get("PATH").toString();

					loadThumbnail(photo, item, imagePath, item.get("TYPE").toString());

				} else if (item.containsKey("URL")) {

					if (item.containsKey("TYPE")) {
						loadThumbnail(photo, item, item.get("URL").toString(), item.get("TYPE").toString());
					} else {
						loadThumbnail(photo, item, item.get("URL").toString(), "UNKNOWN");
					}
				}

				if (item.containsKey("TITLE")) {
					// Escaping "<" first keeps titles as literal text. "<b>Hi</b>" displays as
					// typed, while entities such as &amp; still decode.
					title.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
				} else {
					title.setText("");
				}


				// The counts must be Integer values. A cell without them keeps whatever text its
				// recycled view last showed.
				if (item.containsKey("COMMENTS") == true) {
					tag.commentsText.setText(AppUtils.formatCount((int)item.get("COMMENTS"), true));
				}

				if (item.containsKey("LIKES") == true) {
					tag.likesText.setText(AppUtils.formatCount((int)item.get("LIKES"), true));
				}
			}

			return convertView;

		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Replaces the adapter's contents with the given list and redraws. A
		 * ConcurrentModificationException is only logged, which can leave the list partly filled.
		 */
		public void replaceItems(List items)
		{
			try {
				getItems().clear();
				getItems().addAll(items);
				notifyDataSetChanged();
			}
			catch (ConcurrentModificationException exception)
			{
				exception.printStackTrace();
			}
		}
	}

	// Store references to the views inside the item
	static class ViewHolder {

		/**
		 * Filled once when getView inflates a skin cell and stored as the cell's tag. The click
		 * listener reads photo's content description through it.
		 */
		public SimpleDraweeView	photo;
		public TextView title;
		public View divider;
		public ImageView badge;
		public LinearLayout footer;
		public AutofitTextView likesText;
		public AutofitTextView commentsText;

		public AutofitTextView ctaText;
		public SimpleDraweeView choiceIcon;
		public TextView choiceLabel;

		public View accentBar;

	}
}
