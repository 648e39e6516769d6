/*
 * Click handler for one part entry in a list. It first greys every label and first icon and resets
 * each icon to the bitmap stored in its tag. It then highlights the chosen label and the first
 * icon and restores the chosen icon's tagged bitmap. After 100 ms it posts SkinFullRunnable, which
 * selects "SKIN_FULL" for this part name.
 */
package com.dalsabex.pelnedex.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.ColorIds;

class PartSelectListener implements View.OnClickListener {
    final EditorActivity activity;
    final String[] labels;
    final LinearLayout container;
    final int[] labelIds;
    final int[] iconIds;
    final ImageView firstIcon;
    final TextView selectedLabel;
    final ImageView selectedIcon;
    final String partName;

    PartSelectListener(EditorActivity activity, String[] labels, LinearLayout container,
                       int[] labelIds, int[] iconIds, ImageView firstIcon,
                       TextView selectedLabel, ImageView selectedIcon, String partName) {
        this.activity = activity;
        this.labels = labels;
        this.container = container;
        this.labelIds = labelIds;
        this.iconIds = iconIds;
        this.firstIcon = firstIcon;
        this.selectedLabel = selectedLabel;
        this.selectedIcon = selectedIcon;
        this.partName = partName;
    }

    @Override
    public void onClick(View v) {
        int index = 0;
        // Only the number of labels matters here. labelIds and iconIds need at least that many
        // entries, or the indexing throws.
        for (String part : labels) {
            TextView textView = container.findViewById(labelIds[index]);
            ImageView imageView = container.findViewById(iconIds[index]);
            textView.setTextColor(Color.parseColor("#a5a5a5"));
            // Each icon's tag must hold a Bitmap, or the cast throws.
            imageView.setImageBitmap((Bitmap) imageView.getTag());
            firstIcon.setColorFilter(Color.parseColor("#a5a5a5"));
            index++;
        }

        // The highlight colours applied after the loop override the grey set inside it.
        selectedLabel.setTextColor(ContextCompat.getColor(EditorActivity.getAppContext(activity), ColorIds.highlight));
        Bitmap bitmap = (Bitmap) selectedIcon.getTag();
        firstIcon.setColorFilter(ContextCompat.getColor(EditorActivity.getAppContext(activity), ColorIds.highlight));
        selectedIcon.setImageBitmap(bitmap);
        // The follow-up selection runs 100 ms later on the activity's handler, after this click
        // returns.
        EditorActivity.getHandler(activity).postDelayed(new SkinFullRunnable(this), 100);
    }
}
