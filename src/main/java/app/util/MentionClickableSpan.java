/*
 * Clickable span for @mentions and #hashtags that opens the matching user profile or tagged-skins
 * list. Inside MainActivity it pushes a fragment, and from any other context it starts
 * CommunityActivity with the name and a view type as extras. The link is drawn in the accent
 * colour without an underline.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.ColorIds;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.viewer.UserProfileFragment;
import app.share.TaggedSkinsFragment;

public class MentionClickableSpan extends ClickableSpan {
	String text;
	Context context;

	public MentionClickableSpan(String string, Context context) {
		this.text = string;
		this.context = context;
	}

	@Override
	public void onClick(View widget) {
		widget.playSoundEffect(SoundEffectConstants.CLICK);
		DebugLog.logWarning(DebugLog.callerTag(), "Clicked : " + text);

		// "@" is checked first, so text holding both signs counts as a mention. Every "@" is
		// stripped, not just a leading one. Text with neither sign only plays the sound and logs.
		if(text.contains("@")) {
			String userName = text.replace("@", "");

			if(context instanceof MainActivity) {
				UserProfileFragment profileFragment = UserProfileFragment.newInstance(null, userName);
				((MainActivity) context).pushFragment(profileFragment);
			} else {
				// Started without FLAG_ACTIVITY_NEW_TASK, so the context must be an Activity here.
				Intent activityIntent = new Intent(context, CommunityActivity.class);

				activityIntent.putExtra("EXTRA_USER_NAME", userName);
				activityIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");

				context.startActivity(activityIntent);
			}

		}
		else if(text.contains("#")) {
			String tag = text.replace("#", "");

			if(context instanceof MainActivity) {
				TaggedSkinsFragment tagsFragment = TaggedSkinsFragment.newInstance(tag);
				((MainActivity) context).pushFragment(tagsFragment);
			} else {
				Intent activityIntent = new Intent(context, CommunityActivity.class);

				activityIntent.putExtra("EXTRA_HASHTAG", tag);
				activityIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_HASHTAG");

				context.startActivity(activityIntent);
			}

		}
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		textPaint.setUnderlineText(false); // this remove the underline
		textPaint.setColor(ContextCompat.getColor(context, ColorIds.accent));
	}

}
