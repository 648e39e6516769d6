/*
 * Clickable text span that opens a user profile for text containing "@" or a hashtag listing for
 * text containing "#". Inside MainActivity it pushes the matching fragment through AddSubFragment.
 * From any other context it starts CommunityActivity with the name or tag and a view-type extra.
 * The span is drawn in the accent color without an underline.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunitySkinsHashTagFragment;
import com.dalsabex.pelnedex.viewer.ViewerProfileFragment;

public class UsernameSpan extends ClickableSpan
{
	String mClicked;
	Context mContext;

	public UsernameSpan(String clicked, Context context)
	{
		mClicked = clicked;
		mContext = context;
	}

	@Override
	public void onClick(@NonNull View widget)
	{
		widget.playSoundEffect(SoundEffectConstants.CLICK);

		Logger.W(Logger.getTag(), "Clicked : " + mClicked);
		// "@" is checked first, so text holding both symbols opens a profile, and text holding
		// neither does nothing.
		if(mClicked.contains("@"))
		{
			//user name mode
			String username = mClicked.replace("@","");
			// replace drops every "@", so "@steve" becomes "steve" before it reaches the fragment
			// or the intent.
			if (mContext instanceof MainActivity)
			{
				ViewerProfileFragment mProfileFragment = ViewerProfileFragment.newInstance(null,username);
				((MainActivity) mContext).AddSubFragment(mProfileFragment);
			}
			else
			{
				Intent startViewer = new Intent(mContext, CommunityActivity.class);
				startViewer.putExtra("EXTRA_USER_NAME", username);
				startViewer.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
				mContext.startActivity(startViewer);
			}
		}
		else if(mClicked.contains("#"))
		{
			//hashtag mode
			String hashtag = mClicked.replace("#", "");
			// Same split as the username branch: an in-app fragment when hosted by MainActivity,
			// otherwise a separate activity.
			if (mContext instanceof MainActivity)
			{
				CommunitySkinsHashTagFragment mHashtagFragment = CommunitySkinsHashTagFragment.newInstance(hashtag);
				((MainActivity) mContext).AddSubFragment(mHashtagFragment);
			}
			else
			{
				//open in another activity
				Intent startViewer = new Intent(mContext, CommunityActivity.class);
				startViewer.putExtra("EXTRA_HASHTAG", hashtag);
				startViewer.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_HASHTAG");
				mContext.startActivity(startViewer);
			}
		}
	}


	@Override
	public void updateDrawState(@NonNull TextPaint ds)
	{
		// The color is resolved from mContext each time the span is drawn.
		ds.setUnderlineText(false);
		ds.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
	}
}
