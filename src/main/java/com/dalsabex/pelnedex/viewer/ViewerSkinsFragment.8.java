package com.dalsabex.pelnedex.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nex3z.flowlayout.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class    ViewerSkinsFragment extends Fragment {

  public interface OnLoadInfoListener {
    void onComplete(boolean bSuccess, Map mapResult);
  }

  private Context mContext;

  private boolean b128Skin = false;
  private String SKIN_TYPE;

  private TextView mTxtDesc;
  private TextView mTxtMore;

  private String mViewFrom;
  private boolean bLoadingComments;
  private boolean bDescExpanded;
  private String mStrDesc;

  /**
   * Menu adapter that colours destructive entries differently from the rest.
   */
  private class CustomListAdapter extends ArrayAdapter<String> {

    private Context mContext;

    public CustomListAdapter(Context context, int textViewResourceId, List<String> objects) {
      super(context, textViewResourceId, objects);

      mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      if (v == null) {
        LayoutInflater vi;
        vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.item_list_create_new, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.tvTitle1 = (TextView) v.findViewById(R.id.list_item_text);

        v.setTag(holder);
      }

      ViewHolder holder = (ViewHolder) v.getTag();
      String item = getItem(position);

      holder.tvTitle1.setText(item);

      // Destructive menu entries are highlighted
      if (item.equals(getString(R.string.viewer_more_menu_unshare_community)) ||
          item.equals(getString(R.string.viewer_more_menu_report)) ||
          item.equals(getString(R.string.viewer_more_menu_delete))) {

        holder.tvTitle1.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_peach));
      } else {
        holder.tvTitle1.setTextColor(ContextCompat.getColor(getContext(), R.color.warm_grey));
      }

      return v;
    }
  }

  private static class ViewHolder {
    public TextView tvTitle1;
  }

  /**
   * Feeds the viewer list: one detail row and one comment row built from a shared skin-info map,
   * plus empty spacer rows.
   */
  private class ItemAdapter extends BaseAdapter {

    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_DETAIL = 1;
    private static final int TYPE_COMMENT = 2;
    /**
     * Three view types: empty, detail and comment.
     */
    private static final int TYPE_MAX = TYPE_COMMENT + 1;

    private ArrayList mItems;
    private LayoutInflater inflater;
    private Map mMapSkinInfo;

    public ItemAdapter(Context context) {
      inflater = LayoutInflater.from(context);
      mItems = new ArrayList();
    }

    public void setSkinInfo(Map mapSkinInfo) {
      mMapSkinInfo = mapSkinInfo;
    }

    public void addAll(List list) {
      mItems.addAll(list);
    }

    public void clear() {
      if (mItems != null) {
        mItems.clear();
      }
    }

    @Override
    public int getCount() {
      return mItems.size();
    }

    @Override
    public Object getItem(int position) {
      return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      Map mapItem = (Map) mItems.get(position);

      // Items must be Maps. A missing TYPE becomes the string "null" and falls through to
      // TYPE_EMPTY.
      if (String.valueOf(mapItem.get("TYPE")).contentEquals("DETAIL")) {
        return TYPE_DETAIL;
      } else if (String.valueOf(mapItem.get("TYPE")).contentEquals("COMMENT")) {
        return TYPE_COMMENT;
      }

      return TYPE_EMPTY;
    }

    @Override
    public int getViewTypeCount() {
      return TYPE_MAX;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      // Rebuild the row when the recycled view was built for another type. Only then is the
      // holder's key set guaranteed to match the keys the bind step below reads.
      if (v == null || ((ViewHolder) v.getTag()).getViewType() != getItemViewType(position)) {

        ViewHolder holder = new ViewHolder();
        holder.setViewType(getItemViewType(position));

        switch (getItemViewType(position)) {
          case TYPE_DETAIL:
            // mViewFrom must be set before binding, because contentEquals on a null receiver
            // throws. Wardrobe and search rows use the compact layout; search also hides the share
            // button.
            if (mViewFrom.contentEquals("FROM_WARDROBE") || mViewFrom.contentEquals("FROM_SEARCH")) {
              v = inflater.inflate(R.layout.item_skin_viewer_details_wardrobe, parent, false);
              holder.setView("btn_share_to_community", v.findViewById(R.id.btn_share_to_community));

              if (mViewFrom.contentEquals("FROM_SEARCH")) {
                v.findViewById(R.id.btn_share_to_community).setVisibility(View.GONE);
              }
            } else {
              v = inflater.inflate(R.layout.item_skin_viewer_details, parent, false);
              holder.setView("user", v.findViewById(R.id.layout_user));
              holder.setView("txt_updated", v.findViewById(R.id.txt_updated));
              holder.setView("txt_downloaded", v.findViewById(R.id.txt_downloaded));

              holder.setView("txt_username", v.findViewById(R.id.txt_username));
              holder.setView("txt_desc", v.findViewById(R.id.txt_desc));
              holder.setView("txt_more", v.findViewById(R.id.txt_more));
              holder.setView("img_avatar", v.findViewById(R.id.img_avatar));

              holder.setView("layout_top", v.findViewById(R.id.layout_top));

              holder.setView("credit_container", v.findViewById(R.id.layout_credit_container));
              holder.getView("credit_container").setVisibility(View.VISIBLE);
              // With attachToRoot true, inflate returns the container itself, so the lookups below
              // search the whole container.
              View crView=inflater.inflate(R.layout.credit_layout, holder.getView("credit_container", LinearLayout.class),true);
              holder.setView("txt_credit", crView.findViewById(R.id.txt_credit));
              holder.setView("layout_credit", crView.findViewById(R.id.layout_credit));

            }
            holder.setView("txt_skin_type", v.findViewById(R.id.txt_skin_type));

            v.setTag(holder);


            break;
          case TYPE_COMMENT:

            if (mViewFrom.contentEquals("FROM_WARDROBE") || mViewFrom.contentEquals("FROM_SEARCH")) {
              // Wardrobe and search rows get a bare placeholder; their holder has no keys, and the
              // comment bind below skips these modes.
              v = new View(inflater.getContext());
            } else {

              v = inflater.inflate(R.layout.item_skin_viewer_comments, parent, false);

              holder.setView("load_more_progress", v.findViewById(R.id.load_more_progress));

              holder.setView("comment_1", v.findViewById(R.id.comment_1));
              holder.setView("txt_comment_1", v.findViewById(R.id.txt_comment_1));
              holder.setView("comment_2", v.findViewById(R.id.comment_2));
              holder.setView("txt_comment_2", v.findViewById(R.id.txt_comment_2));

              holder.setView("comments", v.findViewById(R.id.comments));
            }


            v.setTag(holder);

            break;
          case TYPE_EMPTY:
          default:
            v = new View(inflater.getContext());
            // Transparent spacer row.
            v.setBackgroundColor(0);
            v.setTag(holder);
            break;
        }

      }

      ViewHolder holder = (ViewHolder) v.getTag();

      // Works on a copy, so the click and layout listeners created during this bind keep this
      // snapshot even if setSkinInfo swaps the map later. setSkinInfo must have been called first,
      // because the HashMap copy constructor throws on null.
      Map mapSkinInfo = new HashMap(mMapSkinInfo);

      switch (getItemViewType(position)) {
        case TYPE_DETAIL:

          if (!mViewFrom.contentEquals("FROM_WARDROBE") && !mViewFrom.contentEquals("FROM_SEARCH")) {
            // Hide the leading separator of items that wrapped onto a new row
            try {
              // The FlowLayout is taken to be the grandparent of txt_updated. The first child's
              // window top marks the first row. Any later child that sits lower has wrapped, so
              // its first child, the separator, is hidden. Before layout every top reads 0, so
              // nothing is hidden.
              FlowLayout flowLayout = (FlowLayout) holder.getView("txt_updated").getParent().getParent();

              int nRowTop = 0;
              for (int i = 0; i < flowLayout.getChildCount(); i++) {
                View childView = flowLayout.getChildAt(i);

                int[] position1 = new int[2];
                childView.getLocationInWindow(position1);

                if (nRowTop == 0) {
                  nRowTop = position1[1];
                }

                if (nRowTop < position1[1]) {
                  ((LinearLayout) childView).getChildAt(0).setVisibility(View.GONE);
                  nRowTop = position1[1];
                }
              }


            } catch (ClassCastException e) {
              e.printStackTrace();
            } catch (NullPointerException e) {
              e.printStackTrace();
            }

            FlowLayout flowLayoutTop = holder.getView("layout_top", FlowLayout.class);

            if (mapSkinInfo.containsKey("CREATED")) {
              // CREATED and DOWNLOADED must be stored as Long; any other boxed number fails the
              // cast.
              long ts = (Long) mapSkinInfo.get("CREATED");
              holder.getView("txt_updated", TextView.class).setText(CommUtils.getMedeumDateTime(ts));
            } else {
              holder.getView("txt_updated", TextView.class).setText(getString(R.string.progress_loading));
            }

            if (mapSkinInfo.containsKey("DOWNLOADED")) {
              long downloaded = (Long) mapSkinInfo.get("DOWNLOADED");
              holder.getView("txt_downloaded", TextView.class).setText(CommUtils.getCountString(downloaded, true));
            } else {
              holder.getView("txt_downloaded", TextView.class).setText(getString(R.string.progress_loading));
            }

            if (mapSkinInfo.containsKey("TYPE")) {
              // Any TYPE other than "STEVE" is shown as slim-armed.
              String strSkin = String.valueOf(mapSkinInfo.get("TYPE")).contentEquals("STEVE") ?
                  getString(R.string.skin_type_classic) :
                  getString(R.string.skin_type_slim_armed);

              Logger.W(Logger.getTag(), "Load.. renderer... check.. " + b128Skin);
              if (b128Skin) {
                // The font markup is only parsed in the Html.fromHtml branches below, which is why
                // the non-128 case sets plain text.
                strSkin += "<font color=#fe8663> (128x128)</font>";
              }

              if (b128Skin) {
                // The flags overload of Html.fromHtml exists only from API 24.
                if (Build.VERSION.SDK_INT >= 24) {
                  holder.getView("txt_skin_type", TextView.class).setText(Html.fromHtml(strSkin, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
                } else {
                  holder.getView("txt_skin_type", TextView.class).setText(Html.fromHtml(strSkin));
                }
              } else {
                holder.getView("txt_skin_type", TextView.class).setText(strSkin);
              }

            } else {
              holder.getView("txt_skin_type", TextView.class).setText(getString(R.string.progress_loading));
            }
            TextView txtCredit = holder.getView("txt_credit", TextView.class);
            View vCredit = holder.getView("credit_container");

            if (mapSkinInfo.containsKey("CREDIT")) {
              try {
                // CREDIT is stored as a JSON string. A malformed value hides the whole credit
                // container.
                JSONObject credit = new JSONObject(String.valueOf(mapSkinInfo.get("CREDIT")));
                final String strUserName = credit.optString("username");
                final String strUserId = credit.optString("userid");

                if (strUserName != null) {
                  vCredit.setVisibility(View.VISIBLE);
                  txtCredit.setVisibility(View.VISIBLE);

                  txtCredit.setText("@" + strUserName);

                  txtCredit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                      // Inside MainActivity the profile opens as a sub-fragment with both id and
                      // name. Elsewhere CommunityActivity is started with the name only.
                      if (getActivity() instanceof MainActivity) {
                        final ViewerProfileFragment profileFragment =
                            ViewerProfileFragment.newInstance(strUserId, strUserName);

                        ((MainActivity) getActivity()).AddSubFragment(profileFragment);
                      } else {
                        Intent intent = new Intent(mContext, CommunityActivity.class);
                        intent.putExtra("EXTRA_USER_NAME", strUserName);
                        intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");

                        startActivity(intent);
                      }
                    }
                  });


                } else {
                  txtCredit.setVisibility(View.GONE);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                vCredit.setVisibility(View.GONE);
              }

            } else {
              vCredit.setVisibility(View.GONE);
            }



            flowLayoutTop.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
              @Override
              public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                         int oldLeft, int oldTop, int oldRight, int oldBottom) {

                int[] position = new int[2];

                // Float.MIN_VALUE is the smallest positive float, not the most negative one. No
                // int pixel position can equal it, so it works as the "unset" marker.
                float nRowTop = Float.MIN_VALUE;
                for (int i = 0; i < flowLayoutTop.getChildCount(); i++) {
                  View childView = flowLayoutTop.getChildAt(i);
                  childView.getLocationInWindow(position);

                  if (nRowTop == Float.MIN_VALUE) {
                    nRowTop = position[1];
                  }

                  if (nRowTop < position[1]) {

                    Logger.W(Logger.getTag(), "@@@@@@@@ CREDIT " + i + " :: " + childView + " :: " + position[0] + ", " + position[1]);
                    if (childView instanceof LinearLayout) {
                      ((LinearLayout) childView).getChildAt(0).setVisibility(View.GONE);
                      break;
                    }
                  }
                }

                // One-shot: the listener removes itself after the first layout, and every bind
                // adds a new one. Only the first wrapped LinearLayout loses its separator.
                v.removeOnLayoutChangeListener(this);
              }
            });


            if (mapSkinInfo.containsKey("UPLOADER_USER_NAME")) {
              String strUserName = String.valueOf(mapSkinInfo.get("UPLOADER_USER_NAME"));

              if (Build.VERSION.SDK_INT >= 24) {
                holder.getView("txt_username", TextView.class).setText(Html.fromHtml(strUserName, Html.FROM_HTML_MODE_LEGACY));
              } else {
                holder.getView("txt_username", TextView.class).setText(Html.fromHtml(strUserName));
              }

              // The uploader link only acts inside MainActivity, and the profile id may be null
              // when UPLOADER_USER_ID is absent.
              holder.getView("user").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                  if (getActivity() instanceof MainActivity) {
                    ViewerProfileFragment profileFragment =
                        ViewerProfileFragment.newInstance(mapSkinInfo.containsKey("UPLOADER_USER_ID") ? String.valueOf(mapSkinInfo.get("UPLOADER_USER_ID")) : null,
                            strUserName);

                    ((MainActivity) getActivity()).AddSubFragment(profileFragment);
                  }
                }
              });

            } else {
              holder.getView("txt_username", TextView.class).setText(getString(R.string.progress_loading));
            }

            if (mapSkinInfo.containsKey("UPLOADER_AVATAR_URL")) {
              String strAvatarUrl = String.valueOf(mapSkinInfo.get("UPLOADER_AVATAR_URL"));
              BitmapUtils.setImageWithInfoForProfile(holder.getView("img_avatar", SimpleDraweeView.class),
                  strAvatarUrl, BitmapUtils.dpToPx(16));
            }

            if (mapSkinInfo.containsKey("DESCRIPTION")) {
              final String strDesc = String.valueOf(mapSkinInfo.get("DESCRIPTION"));

              final TextView tvDescription = holder.getView("txt_desc", TextView.class);
              final TextView tvMore = holder.getView("txt_more", TextView.class);

              // Fragment fields keep the most recently bound description views and text.
              mStrDesc = strDesc;
              mTxtDesc = tvDescription;
              mTxtMore = tvMore;

              setDescription(mTxtDesc, strDesc);

              tvDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  setDescription(tvDescription, strDesc);
                  bDescExpanded = true;
                  tvMore.setVisibility(View.GONE);
                }
              });

              // Converts the pixel dimension back to a plain number. For example, a 5dp resource
              // on a density-3 screen is 15px, and 15 / 3 gives 5 rows.
              final int valueInRows =
                  (int) (getResources().getDimension(R.dimen.viewer_renderer_description_rows) /
                      getResources().getDisplayMetrics().density);

              // Truncate the description to the available rows once it has been laid out
              tvDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  // Removed before the text is changed, because setDescription triggers another
                  // layout pass that would otherwise re-enter here.
                  tvDescription.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                  // For example, 5 rows minus 1 for a credit row plus 2 for the pro version gives
                  // 6 lines.
                  int nMaxLine = valueInRows;
                  nMaxLine += mapSkinInfo.containsKey("CREDIT") ? -1 : 0;
                  nMaxLine += Constants.PRO_VERSION ? 2 : 0;

                  Logger.W(Logger.getTag(), "MAX LINE>.. " + nMaxLine);

                  // Once the description has been expanded, whether by a click or because it
                  // already fit, it is never truncated again for this fragment.
                  if (!bDescExpanded && tvDescription.getLineCount() > nMaxLine) {
                    // getLineEnd is zero-based, so this ends at the close of line index nMaxLine.
                    // The last 3 characters make room for "...". lineCount > nMaxLine keeps that
                    // index valid.
                    int lineEnd = tvDescription.getLayout().getLineEnd(nMaxLine) - 3;
                    String strEllipsis = tvDescription.getText().subSequence(0, lineEnd) + "...";
                    setDescription(tvDescription, strEllipsis);
                    tvMore.setVisibility(View.VISIBLE);
                  } else {
                    bDescExpanded = true;
                    tvMore.setVisibility(View.GONE);
                  }
                }
              });

              tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  setDescription(tvDescription, strDesc);
                  bDescExpanded = true;
                  tvMore.setVisibility(View.GONE);
                }
              });
            } else {
              holder.getView("txt_desc", TextView.class).setText(getString(R.string.progress_loading));
            }

          } else {
            holder.getView("btn_share_to_community", Button.class).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                ShareToCommunity();
              }
            });

            // SKIN_TYPE must be non-null for wardrobe and search rows. Anything other than "STEVE"
            // reads as slim-armed.
            String strSkin = SKIN_TYPE.contentEquals("STEVE") ?
                getString(R.string.skin_type_classic) :
                getString(R.string.skin_type_slim_armed);

            if (b128Skin) {
              strSkin += "<font color=#fe8663> (128x128)</font>";
            }

            if (b128Skin) {
              if (Build.VERSION.SDK_INT >= 24) {
                holder.getView("txt_skin_type", TextView.class).setText(Html.fromHtml(strSkin, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
              } else {
                holder.getView("txt_skin_type", TextView.class).setText(Html.fromHtml(strSkin));
              }
            } else {
              holder.getView("txt_skin_type", TextView.class).setText(strSkin);
            }
          }

          break;
        case TYPE_COMMENT:
          if (!mViewFrom.contentEquals("FROM_WARDROBE") && !mViewFrom.contentEquals("FROM_SEARCH")) {

            // While comments load, only the progress indicator shows.
            if (bLoadingComments) {
              holder.getView("load_more_progress").setVisibility(View.VISIBLE);

              holder.getView("comment_1").setVisibility(View.GONE);
              holder.getView("comment_2").setVisibility(View.GONE);
            } else {

              Logger.W(Logger.getTag(), "COMMENTS... " + mapSkinInfo);

              if (mapSkinInfo.containsKey("COMMENT_LIST")) {
                List items = (List) mapSkinInfo.get("COMMENT_LIST");

                if (null != items && items.size() != 0) {
                  holder.getView("load_more_progress").setVisibility(View.GONE);

                  holder.getView("comment_1").setVisibility(View.GONE);
                  holder.getView("comment_2").setVisibility(View.GONE);

                  // The layout holds exactly two comment slots, and only HashMap entries consume a
                  // slot. The list is expected to contain at most two such entries.
                  int nCommentCount = 1;
                  for (Object item : items) {
                    if (item instanceof HashMap) {
                      Map mapComment = (Map) item;
                      String strViewKey = "txt_comment_" + nCommentCount;

                      String strUserName = String.valueOf(mapComment.get("USERNAME"));
                      String strComment = String.valueOf(mapComment.get("COMMENT"));

                      String strNameAndComment;
                      // A separate format string is used below API 21.
                      if (Build.VERSION.SDK_INT >= 21) {
                        strNameAndComment = String.format(getString(R.string.viewer_comment_text_format),
                            strUserName,
                            strComment);
                      } else {
                        strNameAndComment = String.format(getString(R.string.viewer_comment_text_format_low_api),
                            strUserName,
                            strComment);
                      }

                      if (Build.VERSION.SDK_INT >= 24) {
                        holder.getView(strViewKey, TextView.class).setText(Html.fromHtml(strNameAndComment, Html.FROM_HTML_MODE_LEGACY));
                      } else {
                        holder.getView(strViewKey, TextView.class).setText(Html.fromHtml(strNameAndComment));
                      }

                      holder.getView("comment_" + nCommentCount).setVisibility(View.VISIBLE);

                      nCommentCount++;
                    }
                  }
                } else {
                  holder.getView("comments").setVisibility(View.GONE);
                }
              } else {
                holder.getView("comments").setVisibility(View.GONE);
              }

              if (!bLoadingComments) {
                holder.getView("comments").setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                    OpenComment();
                  }
                });
              }
            }
          }
          break;
        case TYPE_EMPTY:
          break;
        default:
          break;
      }

      return v;
    }

    /**
     * Per-row registry of child views keyed by name, tagged with the view type it was built for.
     */
    class ViewHolder {
      /**
       * Hashtable rejects null values, so every id passed to setView must exist in the inflated
       * layout or binding throws.
       */
      private Hashtable<String, View> holder;

      private int type;

      public ViewHolder() {
        holder = new Hashtable<>();
      }

      public int getViewType() {
        return type;
      }

      public void setViewType(int type) {
        this.type = type;
      }

      public void setView(String key, View v) {
        holder.put(key, v);
      }

      public View getView(String key) {
        return holder.get(key);
      }

      /**
       * Returns null for a key that was never set. Throws ClassCastException when the stored view
       * is not of the requested class.
       */
      public <T> T getView(String key, Class<T> type) {
        return type.cast(getView(key));
      }
    }


  }

}
