/*
 * Feeds a RecyclerView of pose thumbnails from a list of bitmaps given to setBitmaps, and reports
 * taps and long presses to a PoseClickListener. getItemCount can report one row more than there
 * are bitmaps. bindItem gives that row a null bitmap, and PoseHolder.bindPose turns it into an add
 * button. How a row is selected and whether it takes a long press depend on how its position
 * compares with the number of preset poses in SkinPoseStore.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.DebugLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

public class PoseAdapter extends RecyclerView.Adapter {
	private final List bitmaps = new ArrayList();
	private final LayoutInflater inflater;
	private final PoseAdapter.PoseClickListener listener;
	/**
	 * The phone layout is the default; the constructor swaps in the tablet layout only when the
	 * context is a SkinViewerActivity on a tablet.
	 */
	private int layoutId = ResourceIds2.item_pose;

	public PoseAdapter(Context context, PoseAdapter.PoseClickListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		if (context instanceof SkinViewerActivity && Application.isTablet(context)) {
			this.layoutId = ResourceIds2.item_pose_tablet;
		}

	}

	public void bindItem(PoseAdapter.PoseHolder holder, int pos) {
		// Positions past the end of the list, such as the extra slot from getItemCount, bind with
		// a null bitmap instead of throwing.
		if (this.bitmaps.size() <= pos) {
			holder.bindPose(null, pos);
		} else {
			holder.bindPose((Bitmap)this.bitmaps.get(pos), pos);
		}

	}

	public PoseAdapter.PoseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = this.inflater.inflate(this.layoutId, parent, false);
		return new PoseAdapter.PoseHolder(view);
	}

	/**
	 * Copies the references into the adapter's own list, so later adds or removals on the caller's
	 * list do not show here; null empties the adapter.
	 */
	public void setBitmaps(List newBitmaps) {
		this.bitmaps.clear();
		if (newBitmaps != null) {
			this.bitmaps.addAll(newBitmaps);
		}

		this.notifyDataSetChanged();
	}

	public int getItemCount() {
		// Without a saved custom pose, one extra slot is shown for adding it
		if (SkinPoseStore.loadCustomPoses(Application.getAppContext()).isEmpty()) {
			DebugLog.logDebug(DebugLog.callerTag(), "CustomPose is empty");
			// Example: with 7 bitmaps and no custom pose this returns 8, and position 7 binds as
			// the add slot.
			return this.bitmaps.size() + 1;
		}
		return this.bitmaps.size();
	}

	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		this.bindItem((PoseAdapter.PoseHolder)holder, pos);
	}

	public interface PoseClickListener {
		void onPoseClick(int position, Bitmap bitmap, boolean longPress);
	}

	class PoseHolder extends RecyclerView.ViewHolder {
		private final ImageView placeholderView;
		private final ImageView imageView;

		PoseHolder(View view) {
			super(view);
			this.placeholderView = (ImageView)view.findViewById(ResourceIds.placeholder_image);
			this.imageView = (ImageView)view.findViewById(ResourceIds.thumbnail_image);
		}

		private void onEmptyClick(int pos, View v) {
			if (listener != null) {
				listener.onPoseClick(pos, null, false);
			}

		}

		private void onPoseSelected(int pos, Bitmap bitmap, View v) {
			if (listener != null) {
				listener.onPoseClick(pos, bitmap, false);
			}

		}

		/**
		 * Returning true consumes the long press, so no click follows it.
		 */
		private boolean onPoseLongPress(int pos, Bitmap bitmap, View v) {
			if (listener != null) {
				listener.onPoseClick(pos, bitmap, true);
			}

			return true;
		}

		void bindPose(Bitmap bitmap, int pos) {
			// Only a missing bitmap after position 0 becomes the add slot; a null bitmap at
			// position 0 falls to the else branch and just shows an empty image view.
			if (bitmap == null && pos > 0) {
				this.placeholderView.setVisibility(View.VISIBLE);
				this.placeholderView.setImageResource(DrawableResources.ic_pose_add);
				this.imageView.setVisibility(View.GONE);
				this.imageView.setImageDrawable(null);
				// Tapping the add slot reports a null bitmap with longPress false; the long-press
				// handler is removed so a recycled view cannot keep one from an earlier pose.
				this.itemView.setOnClickListener((v) -> {
					this.onEmptyClick(pos, v);
				});
				this.itemView.setOnLongClickListener(null);
				this.imageView.setSelected(false);
			} else {
				this.imageView.setVisibility(View.VISIBLE);
				this.placeholderView.setVisibility(View.GONE);
				this.imageView.setImageBitmap(bitmap);
				this.placeholderView.setImageResource(DrawableResources.ic_pose_placeholder);
				this.itemView.setOnClickListener((v) -> {
					this.onPoseSelected(pos, bitmap, v);
				});
				// Only the row at index presetPoses.size() (7 with the presets in SkinPoseStore)
				// is marked selected; other rows are cleared, which matters for recycled holders.
				boolean selected = pos == SkinPoseStore.presetPoses.size();
				this.itemView.setSelected(selected);
				this.imageView.setSelected(selected);
				// Long press is offered only from that index on, so rows 0 to 6 respond to taps
				// only.
				if (pos >= SkinPoseStore.presetPoses.size()) {
					this.itemView.setOnLongClickListener((v) -> {
						return this.onPoseLongPress(pos, bitmap, v);
					});
				} else {
					this.itemView.setOnLongClickListener(null);
				}
			}

		}
	}
}
