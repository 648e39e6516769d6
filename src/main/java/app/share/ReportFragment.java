/*
 * A screen where the user files a report against a user, a skin or a comment. The report type and
 * target ids come from the argument bundle. Once the view exists, a spinner is filled with reason
 * strings filtered by that type. When the chosen reason is the user-report reason, a link row
 * appears; it opens a source-chooser dialog, which starts another activity for a result. That
 * result fills extraInfo and the preview. The send menu item checks the detail text, then submits
 * on a worker thread through UserSession; the callback shows the server message and asks
 * CommunityActivity to pop this screen.
 */
package app.share;

import app.util.ActivityResult2;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.MainThreadBus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.LayoutIds;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ResourceIds3;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.otto.Subscribe;

public class ReportFragment extends Fragment {
	
	/**
	 * Captured from the inflated root in onCreateView; the adapters, the chooser dialog and the
	 * submit callback all use it, so none of them work before onCreateView has run.
	 */
	private Context context;
	
	private EditText subjectField;
	private Spinner reasonSpinner;
	
	/**
	 * Localized reason strings in spinner order; selectedIndex and adapter positions index into
	 * this list, not into reasonIds().
	 */
	private ArrayList reasonList;
	
	/**
	 * Mapped in submitReport: 0 is a user report, 1 a skin report, and any other value a comment
	 * report.
	 */
	private int reportType;
	private String title;
	private String reportId;
	private String commentId;
	
	private TextView linkTitleLabel;
	private TextView linkLabel;
	private ImageView linkIcon;
	/**
	 * Fields of the linked item taken from the chooser result; null means no link is attached, and
	 * submitReport then sends no link table.
	 */
	private HashMap extraInfo;
	/**
	 * Tag sent beside extraInfo; it is reset to "shared" in initViews and overwritten whenever a
	 * source row is tapped.
	 */
	private String sourceType;
	
	private EditText detailField;
	private LinearLayout optionsLayout;
	
	public ReportFragment() {
		// Without this the framework would not call onCreateOptionsMenu, so the send item would
		// never appear.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Values go into the argument bundle rather than fields, so they survive the fragment being
	 * recreated; onCreate reads them back under the same keys.
	 */
	public static ReportFragment newInstance(String reportID, String commentID, int reportType) {
		ReportFragment fragment = new ReportFragment();
		Bundle args = new Bundle();
		
		args.putInt("REPORT_TYPE", reportType);
		args.putString("REPORT_ID", reportID);
		args.putString("COMMENT_ID", commentID);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the detail text is required; an empty subject is still sent. Returning true in both
		// branches marks the send item as handled.
		if (item.getItemId() == ResourceIds.send_button) {
			if (detailField.getText().length() == 0) {
				Dialogs.showAlertOnUiThread(getContext(), getString(StringResources.ERROR),
						getString(StringResources.ERROR_SHARE_NO_CONTENT));
				
				return true;
			}
			
			DebugLog.logWarning(DebugLog.callerTag(), "Send report..");
			submitReport();
			
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_REPORT");
		
		// Without arguments, reportType stays 0 and reportId, commentId and title stay null.
		if (getArguments() != null) {
			this.reportType = getArguments().getInt("REPORT_TYPE");
			this.reportId = getArguments().getString("REPORT_ID");
			this.commentId = getArguments().getString("COMMENT_ID");
			
			this.title = getString(StringResources.REPORT);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initViews calls getView(), so it must run after onCreateView has returned the root view.
		initViews();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(ResourceIds2.LAYOUT_FRAGMENT_REPORT_EDIT, container, false);
		context = viewRoot.getContext();
		
		return viewRoot;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(ColorResources.MENU_COMMENT_EDIT, menu);
		// Tints only the first item's icon in the accent colour; this assumes the inflated menu
		// has at least one item with an icon.
		menu.getItem(0).getIcon().setColorFilter(ContextCompat.getColor(context, ResourceIds3.COLOR_ACCENT), PorterDuff.Mode.SRC_ATOP);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Initialize views of this fragment
	 */
	private void initViews() {
		try {
			if (getActivity() != null && getActivity() instanceof CommunityActivity) {
				((CommunityActivity) getActivity()).setTitleText(title);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		reasonSpinner = (Spinner) getView().findViewById(ResourceIds.spinner_report_edit);
		
		reasonList = new ArrayList();
		// Filtering by type, counted against the seven ids: type 0 drops USER and CONTENT (5
		// left); type 1 drops PORNOGRAPY, SPAM and HARASSMENT (4 left); type 2 drops USER (6
		// left); any other type keeps all 7. Because types 0 and 2 drop USER, the link row can
		// never be shown for them.
		for (int reason : reasonIds()) {
			if (this.reportType == 0) {
				if (reason != StringResources.COMMUNITY_REPORT_USER &&
						reason != StringResources.COMMUNITY_REPORT_CONTENT) {
					reasonList.add(getString(reason));
				}
			} else if (this.reportType == 1) {
				if (reason != StringResources.COMMUNITY_REPORT_PORNOGRAPY &&
						reason != StringResources.COMMUNITY_REPORT_SPAM &&
						reason != StringResources.COMMUNITY_REPORT_HARASSMENT) {
					reasonList.add(getString(reason));
				}
			} else if (this.reportType == 2) {
				if (reason != StringResources.COMMUNITY_REPORT_USER) {
					reasonList.add(getString(reason));
				}
			} else {
				reasonList.add(getString(reason));
			}
		}
		
		// ArrayAdapter is given a plain String array, so the raw list is copied into one in the
		// same order.
		String[] reasonArray = new String[reasonList.size()];
		int i = 0;
		for (Object s : reasonList) {
			reasonArray[i++] = (String) s;
		}
		
		ReasonSpinnerAdapter adapter = new ReasonSpinnerAdapter(context, ResourceIds2.ITEM_REPORT_REASON, reasonArray);
		
		reasonSpinner.setAdapter(adapter);
		reasonSpinner.setOnItemSelectedListener(itemSelectedListener);
		// selectedIndex is 0 on a fresh fragment; the selection listener then sets the visibility
		// of the link row for that first reason.
		reasonSpinner.setSelection(this.selectedIndex);
		reasonSpinner.getBackground().setColorFilter(ContextCompat.getColor(context, ResourceIds3.COLOR_ACCENT), PorterDuff.Mode.SRC_ATOP);
		
		subjectField = (EditText) getView().findViewById(ResourceIds.field_report_subject);
		detailField = (EditText) getView().findViewById(ResourceIds.field_report_edit);
		optionsLayout = (LinearLayout) getView().findViewById(ResourceIds.layout_report_video);
		linkIcon = (ImageView) getView().findViewById(ResourceIds.icon_report_source_edit);
		linkTitleLabel = (TextView) getView().findViewById(ResourceIds.label_report_link_title);
		linkLabel = (TextView) getView().findViewById(ResourceIds.label_report_link);
		
		// Default link source
		sourceType = "shared";
		
		// The row toggles: with no link shown, it opens the chooser; with a link shown, it clears
		// the link.
		optionsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (linkLabel.getVisibility() == View.GONE) {
					showSourceDialog();
				} else {
					updateLinkPreview(null);
				}
			}
		});
	}
	
	/**
	 * Show dialog to select the content to link
	 */
	private void showSourceDialog() {
		final Dialog popupDialog = new Dialog(context);
		// The window feature must be requested before setContentView, or Android throws.
		popupDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		popupDialog.setCancelable(true);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		popupDialog.setContentView(inflater.inflate(ResourceIds2.LAYOUT_FRAGMENT_REPORT_SOURCE_LIST, null));
		
		// Row order in this string array decides which source each position maps to in the click
		// handler below.
		ArrayList sourceList = new ArrayList(Arrays.asList(getResources().getStringArray(LayoutIds.REPORT_SOURCES)));
		
		ListView sourceListView = (ListView) popupDialog.findViewById(ResourceIds.list_report_source);
		SourceListAdapter adapter = new SourceListAdapter(this.context, ResourceIds2.ITEM_REPORT_SOURCE, sourceList);
		sourceListView.setAdapter(adapter);
		sourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Intent intent = new Intent(getContext(), CommunityReportSkinListActivity.class);
				
				// Position 0 maps to "shared", 1 to "liked" and 2 to "feed"; any higher position
				// maps to "external". sourceType changes here even if the started activity later
				// returns no result.
				intent.putExtra("TYPE", position);
				
				if (position == 0) {
					intent.putExtra("TITLE", getString(StringResources.CURRENT_SKIN));
					sourceType = "shared";
				} else if (position == 1) {
					intent.putExtra("TITLE", getString(StringResources.USER_FAVORITE_LIST));
					sourceType = "liked";
				} else if (position == 2) {
					intent.putExtra("TITLE", getString(StringResources.COMMUNITY));
					sourceType = "feed";
				} else {
					intent.putExtra("TITLE", getString(StringResources.EXTERNAL_SKIN_PAGE));
					sourceType = "external";
				}
				
				// Request code 999 is the only one that onActivityResult acts on.
				startActivityForResult(intent, 999);
				popupDialog.dismiss();
			}
		});
		
		sourceListView.setTag(popupDialog);
		
		Window window = popupDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Lets the dialog size itself to its content width instead of the default window width.
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		
		popupDialog.show();
	}
	
	/**
	 * Update link preview box
	 * @param item information of the linked item
	 */
	private void updateLinkPreview(Map item) {
		// Reset
		if (item == null) {
			// The reset path hides the preview and drops extraInfo, so a later submit carries no
			// link.
			linkIcon.setVisibility(View.GONE);
			
			linkLabel.setVisibility(View.GONE);
			linkLabel.setText("");
			
			linkTitleLabel.setText(getString(StringResources.REPORT_LINK));
			
			if (this.extraInfo != null) {
				extraInfo.clear();
				extraInfo = null;
			}
			
			return;
		}
		
		// A non-null item without a "display" key leaves the preview unchanged, even though
		// extraInfo is still kept.
		if (item.containsKey("display")) {
			linkIcon.setVisibility(View.VISIBLE);
			
			linkLabel.setVisibility(View.VISIBLE);
			linkLabel.setText(item.get("display").toString());
			
			linkTitleLabel.setText(getString(StringResources.REPORT_LINK_SELECTED));
		}
	}
	
	/**
	 * Submit report to server
	 */
	private void submitReport() {
		AppUtils.showProgress(getContext(), getString(StringResources.LOADING_CONTENT));
		
		// The report call runs off the UI thread; UI work from the callback is posted back with
		// runOnUiThread.
		new Thread() {
			public void run() {
				UserSession.ReportTarget targetType = UserSession.ReportTarget.SKIN;
				
				if (reportType == 0) {
					targetType = UserSession.ReportTarget.USER;
				} else if (reportType == 1) {
					targetType = UserSession.ReportTarget.SKIN;
				} else {
					targetType = UserSession.ReportTarget.COMMENT;
				}
				
				String subject = subjectField.getText().toString();
				String detail = detailField.getText().toString();
				String reason = reasonList.get(selectedIndex).toString();
				
				DebugLog.logWarning(DebugLog.callerTag(), "Report : " + reason);
				
				// The link is sent only when one was chosen, as a map {"type": sourceType, "item":
				// extraInfo}.
				HashMap table = null;
				if (extraInfo != null) {
					table = new HashMap();
					table.put("type", sourceType);
					table.put("item", extraInfo);
				}
				
				UserSession.getInstance().reportContent(reportId, commentId, targetType, subject, detail, reason,
						table, new UserSession.ApiCallback() {
					@Override
					public void onResult(boolean success, final JSONObject data) {
						AppUtils.dismissProgress(context);
						
						if (success) {
							DebugLog.logWarning(DebugLog.callerTag(), "Report : " + data);
							
							try {
								// Expects a response shaped {"data":{"message":...}}; if that is
								// missing, the JSONException is printed, no toast appears and the
								// fragment stays open.
								final String message = data.getJSONObject("data").getString("message");
								
								// getActivity() is null once the fragment is detached; then the
								// message and the pop are skipped.
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
											if (getActivity() instanceof CommunityActivity) {
												((CommunityActivity) getActivity()).requestPopFragment();
											}
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							AppUtils.showError(context, data);
						}
					}
				});
			}
		}.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		DebugLog.logWarning(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
		
		if (resultCode == android.app.Activity.RESULT_OK && requestCode == 999) {
			String display = data.getStringExtra("DISPLAY");
			String title = data.getStringExtra("TITLE");
			String url = data.getStringExtra("URL");
			String desc = data.getStringExtra("DESC");
			String id = data.getStringExtra("SKINID");
			
			// Only non-empty extras are stored, some under new keys: DESC becomes "description"
			// and SKINID becomes "id".
			extraInfo = new HashMap();
			
			if (display != null && display.length() > 0) {
				extraInfo.put("display", display);
			}
			if (title != null && title.length() > 0) {
				extraInfo.put("title", title);
			}
			if (url != null && url.length() > 0) {
				extraInfo.put("url", url);
			}
			if (desc != null && desc.length() > 0) {
				extraInfo.put("description", desc);
			}
			if (id != null && id.length() > 0) {
				extraInfo.put("id", id);
			}
			
			DebugLog.logWarning(DebugLog.callerTag(), "PASSED INFO..." + extraInfo);
			
			updateLinkPreview(extraInfo);
			
			// "display" is used only for the preview; removing it keeps it out of the item map
			// that submitReport sends.
			if (extraInfo.containsKey("display")) {
				extraInfo.remove("display");
			}
		}
	}
	
	/**
	 * Results posted to the bus as ActivityResult2 events go through the same handling as results
	 * the framework delivers directly.
	 */
	private Object resultListener = new Object() {
		@Subscribe
		public void onActivityResultReceived(ActivityResult2 result) {
			int requestCode = result.getRequestCode();
			int resultCode = result.getResultCode();
			Intent data = result.getData();
			
			onActivityResult(requestCode, resultCode, data);
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Registered only while started; onStop unregisters it, so bus events that arrive while
		// stopped are not handled here.
		MainThreadBus.getInstance().register(resultListener);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		MainThreadBus.getInstance().unregister(resultListener);
	}
	
	/**
	 * The array order is the order the reasons appear in the spinner after filtering.
	 */
	private static int[] reasonIds() {
		return new int[] {
			StringResources.COMMUNITY_REPORT_USER,
			StringResources.COMMUNITY_REPORT_COPYRIGHT_INFRINGEMENT,
			StringResources.COMMUNITY_REPORT_CONTENT,
			StringResources.COMMUNITY_REPORT_PORNOGRAPY,
			StringResources.COMMUNITY_REPORT_SPAM,
			StringResources.COMMUNITY_REPORT_HARASSMENT,
			StringResources.COMMUNITY_REPORT_OTHER
		};
	}
	
	/**
	 * Position in reasonList, shared by the selection listener, the drop-down highlight and
	 * submitReport.
	 */
	private int selectedIndex;
	
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parentView, View selectedItemView, int position, long id) {
			selectedIndex = position;
			
			// The list holds strings, so the user reason is found by comparing text. Any other
			// reason hides the link row and clears a chosen link.
			if (reasonList.get(position).toString().contentEquals(getString(StringResources.COMMUNITY_REPORT_USER))) {
				optionsLayout.setVisibility(View.VISIBLE);
			} else {
				optionsLayout.setVisibility(View.GONE);
				updateLinkPreview(null);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
			
		}
		
	};
	
	/**
	 * Adapter class for displaying spinner choices
	 */
	private class ReasonSpinnerAdapter extends ArrayAdapter {
		
		public ReasonSpinnerAdapter(Context context, int layout, String[] arrays) {
			super(context, layout, arrays);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
		
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drop-down rows use the same view as the closed spinner; only the row at
			// selectedIndex gets the accent text and checked background, and every other row is
			// reset so that recycled views lose the highlight.
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView) view.findViewById(ResourceIds.label_spinner);
			if (position == selectedIndex) {
				textView.setTextColor(ContextCompat.getColor(context, ResourceIds3.COLOR_ACCENT));
				view.setBackgroundColor(ContextCompat.getColor(context, ResourceIds3.COLOR_CHECKED_HINT));
				
			} else {
				textView.setTextColor(ContextCompat.getColor(context, ResourceIds3.COLOR_TEXT));
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return view;
		}
	}
	
	private class SourceListAdapter extends ArrayAdapter {
		
		public SourceListAdapter(Context context, int resId, List list) {
			super(context, resId, list);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// Inflation and the findViewById lookup happen only for new rows; recycled rows reuse
			// the holder stored in their tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(ResourceIds2.ITEM_REPORT_SOURCE, parent, false);
				
				viewHolder = new ViewHolder();
				
				viewHolder.label = (TextView) convertView.findViewById(ResourceIds.label_source);
				
				convertView.setTag(viewHolder);
			}
			
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.label.setText((String) getItem(position));
			
			return convertView;
		}
	}
	
	/**
	 * Caches the label view of a source row so recycled rows skip the lookup.
	 */
	private static class ViewHolder {
		public TextView label;
	}
}
