/*
 * Shows the detail screen for one vehicle map passed in the launching intent, with up to five
 * content tabs, a bottom bar of action buttons and a bookmark control. onCreate reads the extras,
 * builds the top toolbar and the bottom tab bar, and loads tab 1. From then on didTouchTab hides
 * every tab area and fills the chosen one. Server actions (price alerts, favorites when
 * RESULT_TYPE_FS is set, the accessory list) start a background thread with an integer tag. Their
 * results come back through onParsingDone or onParsingFailed, which branch on that tag and dismiss
 * the shared loading dialog pd. Per-object state lives in the SharedPreferences files for
 * bookmarks, objectNotes, objectPush and alertsAgenda, and the object map, whose isFavorite may
 * change, is handed back to the caller in goBack.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailActivity extends Activity implements OnClickListener, OnItemClickListener, OnParsingDoneListener, OnPushTokenChangedListener {
	/**
	 * The vehicle map from the "object" extra. Tabs read it, the favorite callbacks write
	 * "isFavorite" into it, and goBack returns it to the caller.
	 */
	private HashMap<String, Object> object;
	/**
	 * Bit flags tested with & against ObjectContainer.RESULT_TYPE_* constants, so several modes
	 * can be set at once. It falls back to RESULT_TYPE_DEFAULT when the extra is absent.
	 */
	private int type;
	/**
	 * Taken from the fillScrollView result in loadTab1Content. The bidding listener in onClick
	 * looks up the row layout here by objectID to redraw its bids, and skips the redraw while this
	 * is still null.
	 */
	private HashMap<String, Object> rowHashMap;
	
	/**
	 * Request tags for the four requests. onParsingDone and onParsingFailed compare the returned
	 * tag against these, so the four values must stay distinct.
	 */
	private int TAG_ADD_OBJECT_PUSH = 4;
	private int TAG_REMOVE_OBJECT_PUSH = 5;
	private int TAG_SET_FS_FAVORITE = 6;
	private int TAG_ACCESSORIES = 7;
	
	/**
	 * Created lazily in onResume and reused on later resumes. onDestroy stops it when it exists.
	 */
	private PushTokenHelper pushTokenHelper;
	
	private RelativeLayout popupContentLayout;
	private ProgressBar progressBarPopup;
	
	/**
	 * The BiddingView shown most recently, from showBidding or the bid button. onDestroy forwards
	 * to its onDestroy, and a newer view replaces the reference.
	 */
	private BiddingView currentBiddingView;
	
	/**
	 * Tab icon views, set only through the setters below. didTouchTab tints them and checks each
	 * one for null, so a tab without an icon is allowed.
	 */
	private ImageView tab1ImageView;
	private ImageView tab2ImageView;
	private ImageView tab3ImageView;
	private ImageView tab4ImageView;
	private ImageView tab5ImageView;

	/**
	 * In typeIsOnlyRuttchen() mode onCreate fills tabs 1 to 3 with text buttons. didTouchTab
	 * recolours them without null checks, but only in that mode.
	 */
	private TextView tab1TextView;
	private TextView tab2TextView;
	private TextView tab3TextView;
	private TextView tab4TextView;
	private TextView tab5TextView;

	/**
	 * The toolbar bookmark icon that onCreate creates only in typeIsOnlyRuttchen() mode. In other
	 * modes it stays null, and setBookmarkEnabled/Disabled check for that.
	 */
	private ImageView bookmarkImageView;
	/**
	 * The one loading dialog shared by every request starter. Its button sets it to null, and the
	 * result callbacks dismiss it only while it is set. Starting a new request overwrites the
	 * reference.
	 */
	private AlertDialog pd;
 
	/**
	 * Protected accessors for the tab views. didTouchTab reads the fields directly.
	 */
	protected ImageView getTab5ImageView() {
		return tab5ImageView;
	}
	protected void setTab5ImageView(ImageView tab5ImageView) {
		this.tab5ImageView = tab5ImageView;
	}
	protected TextView getTab5TextView() {
		return tab5TextView;
	}
	protected void setTab5TextView(TextView tab5TextView) {
		this.tab5TextView = tab5TextView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// When the app state is invalid the method returns before setContentView, so no layout or
    	// extras are read. The later lifecycle callbacks still run.
    	if (!ObjectContainer.isAppStateValid(this)) return;
    	
		ObjectContainer.checkOrientation(this);
		ObjectContainer.setAnimation(this);
		
		setContentView(R.layout.item_detail_activity);

		// The extras are used without a null check, and "object" is cast straight to a map. The
		// activity therefore has to be started with these extras.
		Bundle extras = getIntent().getExtras();
		String path = extras.getString("path");
		object = (HashMap<String, Object>) extras.getSerializable("object");
		boolean noLabel = extras.getBoolean("noLabel", false);
		type = extras.getInt("type", ObjectContainer.RESULT_TYPE_DEFAULT);
		
		// These content areas are forced to a white background in code, whatever the layout sets.
		findViewById(R.id.mediaTabLayout).setBackgroundColor(Color.WHITE);
		findViewById(R.id.omschrijvingTextView).setBackgroundColor(Color.WHITE);
		findViewById(R.id.kenmerkenLayout).setBackgroundColor(Color.WHITE);
		findViewById(R.id.tab3Layout).setBackgroundColor(Color.WHITE);
		findViewById(R.id.tab3TextView).setBackgroundColor(Color.WHITE);
		
		// A tap on a photo goes to onItemClick, which opens the full-size photo viewer.
		GridView gridViewPhotos = (GridView) findViewById(R.id.gridViewPhotos);
		gridViewPhotos.setOnItemClickListener(this);

		// The content view has to be set up before fillMenuBar adds to it. The menu label is the
		// path extra with "detail" appended, for example "/Aanbod" becomes "/Aanbod detail".
		ModuleHelper.initContentView(ItemDetailActivity.this);
		findViewById(R.id.contentLayout).setBackgroundColor(Color.WHITE);
		ModuleHelper.fillMenuBar(this, ItemDetailActivity.this, path + "detail", noLabel);
    	
		// The first three content tabs are always listed, unless the typeIsOnlyRuttchen() check
		// below clears them. RESULT_TYPE_FS adds tab 4 (damage) and tab 5 (tyres and technical
		// state).
		ArrayList<String> toolBarIconList = new ArrayList<String>();
		toolBarIconList.add(ModuleHelper.BTN_TAB1);
		toolBarIconList.add(ModuleHelper.BTN_TAB2);
		toolBarIconList.add(ModuleHelper.BTN_TAB3);
		
		// With RESULT_TYPE_FS set, two more tabs are added and the favorite state comes from the object
		// and the shared favoriteList, not from local preferences.
		if ((type & ObjectContainer.RESULT_TYPE_FS) != 0) {
			toolBarIconList.add(ModuleHelper.BTN_TAB4);
			toolBarIconList.add(ModuleHelper.BTN_TAB5);

			// ObjectContainer.favoriteList maps carId to the last favoriteSet value the server
			// returned, and onParsingDone fills it. An entry there replaces the isFavorite the
			// object arrived with, so this screen shows the latest known state.
			HashMap<String, String> favoriteList = ObjectContainer.favoriteList;
			if (favoriteList != null) {
				if (object.containsKey("carId")) {
					if (favoriteList.containsKey((String) object.get("carId"))) {
						object.put("isFavorite", favoriteList.get((String) object.get("carId")));
					}
				}
			}
			
			// Only the exact string "1" counts as a favorite. A missing key, "0" or anything else
			// shows the not-saved state.
			if (object.containsKey("isFavorite") && object.get("isFavorite").equals("1")) {
				setBookmarkEnabled();
			} else {
				setBookmarkDisabled();
			}
		} else {
			// Without RESULT_TYPE_FS the layout starts out showing the not-bookmarked state, so only the
			// bookmarked case needs a call.
			if (isCurrentItemABookmark()) {
				setBookmarkEnabled();
			}
		}
		
		// In this mode the icon toolbar stays empty, and the block below appends three text tabs
		// and its own bookmark icon to it instead.
		if (ObjectContainer.typeIsOnlyRuttchen()) {
			toolBarIconList.clear();
		}
		
		// Returns the toolbar layout, which the typeIsOnlyRuttchen() block below needs to append
		// its text buttons.
		LinearLayout barIconLayout = ModuleHelper.fillToolBar(ItemDetailActivity.this, this, toolBarIconList);

		if (ObjectContainer.typeIsOnlyRuttchen()) {
			// Each text tab carries tag BTN_TAB1 to BTN_TAB3, so onClick sends it to didTouchTab.
			// The references are kept so didTouchTab can invert the colours of the selected tab.
			TextView textView = ModuleHelper.getBtnWithProperty(ItemDetailActivity.this, this, ModuleHelper.BTN_TAB1,
					"info", false, false);
			tab1TextView = textView;
    		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);
    		barIconLayout.addView(textView, textViewParams);
			
			textView = ModuleHelper.getBtnWithProperty(ItemDetailActivity.this, this, ModuleHelper.BTN_TAB2,
					"foto's", false, false);
			tab2TextView = textView;

    		LinearLayout.LayoutParams textViewParams1 = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);
    		barIconLayout.addView(textView, textViewParams1);

			textView = ModuleHelper.getBtnWithProperty(ItemDetailActivity.this, this, ModuleHelper.BTN_TAB3,
					"opties", false, false);
			tab3TextView = textView;

    		LinearLayout.LayoutParams textViewParams2 = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);
    		barIconLayout.addView(textView, textViewParams2);
    		findViewById(R.id.splitLayout).setBackgroundColor(ObjectContainer.getNonWhiteColor());
    		
			ImageView bookmarkImageView = new ImageView(ItemDetailActivity.this);
			bookmarkImageView.setOnClickListener(ItemDetailActivity.this);
			// The id BTN_TYPE_BAR together with the tag BTN_BOOKMARKS sends a tap to the toggle
			// branch in onClick. That branch removes an existing bookmark or adds a new one.
			bookmarkImageView.setId(ModuleHelper.BTN_TYPE_BAR);
			bookmarkImageView.setTag(ModuleHelper.BTN_BOOKMARKS);
						
			RelativeLayout.LayoutParams bookmarkImageViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			bookmarkImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			bookmarkImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			
			// typeIsOnlyRuttchen() is true inside this block, so the padding works out to 5, 10,
			// 10 and 5 dp for left, top, right and bottom.
			bookmarkImageView.setPadding( ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.dpiToPx(5) : ObjectContainer.dpiToPx(5),
					ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.dpiToPx(10) : ObjectContainer.dpiToPx(0),
					ObjectContainer.dpiToPx(10),
					ObjectContainer.dpiToPx(5));
			
			// When the layout has no menuBar the icon is not attached, but it is still stored in
			// the field, so the bookmark state calls keep working on a detached view.
			RelativeLayout menuBar = (RelativeLayout) findViewById(R.id.menuBar);
        	if (menuBar != null) {
        		menuBar.addView(bookmarkImageView, bookmarkImageViewParams);
        	}
			
			this.bookmarkImageView = bookmarkImageView;
			
			if (isCurrentItemABookmark()) {
				setBookmarkEnabled();
			} else {
				setBookmarkDisabled();
			}
		}
		
		// The bottom bar is built before the first tab loads. fillTabBar is also called again
		// whenever notes, a price alert or a reminder change, to refresh the icon tints.
		fillTabBar();
		
		// Tab 1 is opened first. That clears all five tab areas and builds the summary row and the
		// property list.
		didTouchTab(ModuleHelper.BTN_TAB1);
		
		// A tap on the bookmark row goes to the R.id.bookmarkLayout branch of onClick, which calls
		// addBookmark. That call toggles when RESULT_TYPE_FS is set and only adds in other modes.
		findViewById(R.id.bookmarkLayout).setOnClickListener(this);
		
		WebView mapWebView = (WebView) findViewById(R.id.mapWebView);
		mapWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		final ProgressBar webViewProgressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
		// The spinner over the map web view is hidden as soon as the web view reports its first
		// rendered picture.
		mapWebView.setPictureListener(new WebView.PictureListener() {
			public void onNewPicture(WebView view, Picture picture) {
				webViewProgressBar.setVisibility(View.INVISIBLE);
		    }
		});
		
		ObjectContainer.log(this, "ObjectDetailView", "Object",
				ObjectContainer.getTitleForDisplay(object, true, true));
		
		// With showBiddingInDetailView the bidding view opens immediately, on top of the screen
		// just built.
		if (extras.getBoolean("showBiddingInDetailView", false)) {
			showBidding();
		}
	}
	
	/**
	 * Local bookmarks live in a preferences file named "bookmarks_" plus a fixed suffix when bit
	 * RESULT_TYPE_FS is set, otherwise plus the dealer. A missing key counts as not bookmarked.
	 */
	private boolean isCurrentItemABookmark() {
		// The same file-name expression appears again in addBookmark and removeBookmark. All three
		// have to agree, or the toggle would read a different file than the one written.
		SharedPreferences prefs = getSharedPreferences("bookmarks_" + (((type & ObjectContainer.RESULT_TYPE_FS) != 0) ? "autoblox" : ObjectContainer.getDealer(this)),
				Context.MODE_PRIVATE);
		return prefs.getBoolean((String) object.get("objectID"), false);
	}
	
	/**
	 * Creates and shows a bidding view for the current object, and keeps it so onDestroy can
	 * release it.
	 */
	private void showBidding() {
		BiddingView biddingView = new BiddingView(this, object);
		biddingView.showBidding();

		currentBiddingView = biddingView;
	}
	
	/**
	 * Builds the bottom action bar as a list of Hashtables with the keys tag, title and
	 * imageResourceId, plus an optional iconColor that marks an active state (note present,
	 * reminder set, price alert on). The order in which entries are added is the order on screen.
	 * For example, a customer with no flags gets Contact, Notities, Prijswijziging and Delen.
	 */
	private void fillTabBar() {
		// Fill tabbar
		ArrayList<Hashtable<String, Object>> tabBarIconList = new ArrayList<Hashtable<String, Object>>();

		// check notes
		SharedPreferences prefs = getSharedPreferences("objectNotes", Context.MODE_PRIVATE);
		// A note counts as present only when the stored text is not empty. A missing objectID key
		// returns the "" default and so counts as no note.
		boolean containsNotes = !prefs.getString((String) object.get("objectID"), "").equals("") ? true : false;
		int iconColor = ObjectContainer.getNonWhiteColor();

		// RESULT_TYPE_MATCHES without RESULT_TYPE_FS gets Contact, Notes and Customers. With
		// RESULT_TYPE_FS set, the next branch applies, where RESULT_TYPE_MATCHES only adds Customers
		// at the end.
		if (((type & ObjectContainer.RESULT_TYPE_MATCHES) != 0) && ((type & ObjectContainer.RESULT_TYPE_FS) == 0)) {
			Hashtable<String, Object> tabBarIcon1 = new Hashtable<String, Object>();
			tabBarIcon1.put("tag", ModuleHelper.BTN_CONTACT);
			tabBarIcon1.put("title", "Contact");
			tabBarIcon1.put("imageResourceId", new Integer(R.drawable.footertabicon_contact));
			tabBarIconList.add(tabBarIcon1);

			Hashtable<String, Object> tabBarIcon3 = new Hashtable<String, Object>();
			tabBarIcon3.put("tag", ModuleHelper.BTN_NOTES);
			tabBarIcon3.put("title", "Notities");
			if (containsNotes) {
				tabBarIcon3.put("iconColor", iconColor);
			}
			tabBarIcon3.put("imageResourceId", new Integer(R.drawable.footertabicon_notitie));
			tabBarIconList.add(tabBarIcon3);

			Hashtable<String, Object> tabBarIcon2 = new Hashtable<String, Object>();
			tabBarIcon2.put("tag", ModuleHelper.BTN_CUSTOMERS);
			tabBarIcon2.put("title", "Klanten");
			tabBarIcon2.put("imageResourceId", new Integer(R.drawable.footertabicon_delen));
			tabBarIconList.add(tabBarIcon2);
		} else if ((type & ObjectContainer.RESULT_TYPE_FS) != 0) {
			// This entry is created first but added only for a hammer auction, so in that case the
			// reminder button sits right after Contact.
			Hashtable<String, Object> tabBarIcon3 = new Hashtable<String, Object>();

			Hashtable<String, Object> tabBarIcon1 = new Hashtable<String, Object>();
			tabBarIcon1.put("tag", ModuleHelper.BTN_CONTACT);
			tabBarIcon1.put("title", "Contact");
			tabBarIcon1.put("imageResourceId", new Integer(R.drawable.footertabicon_contact));
			tabBarIconList.add(tabBarIcon1);

			// The reminder button needs both a veilingTimeForDisplay key and isHamerVeiling equal
			// to "1". A null isHamerVeiling is checked first, so the equals call never runs on
			// null.
			if (object.containsKey("veilingTimeForDisplay")) {
				if (object.get("isHamerVeiling") != null) {
					if (object.get("isHamerVeiling").equals("1")) {
						tabBarIcon3.put("tag", ModuleHelper.BTN_AUCTION_REMINDER);
						tabBarIcon3.put("title", "Herinner mij");

						SharedPreferences prefs2 = getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);

						String veilingID = (String) object.get("veilingId");
						// A reminder counts as active when alertsAgenda holds the auction id with
						// any value other than "0". onClick and onParsingDone use the same test.
						if (veilingID != null && prefs2.contains(veilingID) && !prefs2.getString(veilingID, "").equals("0")) {
							tabBarIcon3.put("iconColor", iconColor);
						}
						tabBarIcon3.put("imageResourceId", new Integer(R.drawable.footertabicon_prijsvolgen));
						tabBarIconList.add(tabBarIcon3);
					}
				}
			}

			// Only users of type USER_TYPE_FLEETSELECT get the QR button in this branch.
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_FLEETSELECT) {
				Hashtable<String, Object> tabBarIcon2 = new Hashtable<String, Object>();
				tabBarIcon2.put("tag", ModuleHelper.BTN_QR);
				tabBarIcon2.put("title", "QR-code");
				tabBarIcon2.put("imageResourceId", new Integer(R.drawable.footertabicon_qr));
				tabBarIconList.add(tabBarIcon2);
			}

			if ((type & ObjectContainer.RESULT_TYPE_MATCHES) != 0) {
				Hashtable<String, Object> tabBarIcon2 = new Hashtable<String, Object>();
				tabBarIcon2.put("tag", ModuleHelper.BTN_CUSTOMERS);
				tabBarIcon2.put("title", "Klanten");
				tabBarIcon2.put("imageResourceId", new Integer(R.drawable.footertabicon_delen));
				tabBarIconList.add(tabBarIcon2);
			}

		} else {
			// Dealer users get QR-code, the BTN_FLEETSELECT button and Delen, and no Contact or
			// notes.
			if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_DEALER) {
				Hashtable<String, Object> tabBarIcon3 = new Hashtable<String, Object>();
				tabBarIcon3.put("tag", ModuleHelper.BTN_QR);
				tabBarIcon3.put("title", "QR-code");
				tabBarIcon3.put("imageResourceId", new Integer(R.drawable.footertabicon_qr));
				tabBarIconList.add(tabBarIcon3);

				Hashtable<String, Object> tabBarIcon5 = new Hashtable<String, Object>();
				tabBarIcon5.put("tag", ModuleHelper.BTN_FLEETSELECT);
				tabBarIcon5.put("title", "FleetSelect");
				tabBarIcon5.put("imageResourceId", new Integer(R.drawable.footertabicon_fs));
				tabBarIconList.add(tabBarIcon5);

				Hashtable<String, Object> tabBarIcon2 = new Hashtable<String, Object>();
				tabBarIcon2.put("tag", ModuleHelper.BTN_SHARE);
				tabBarIcon2.put("title", "Delen");
				tabBarIcon2.put("imageResourceId", new Integer(R.drawable.footertabicon_delen));
				tabBarIconList.add(tabBarIcon2);
			} else {
				// In this mode the two entries carry only a tag and a lowercase title, with no
				// imageResourceId.
				if (ObjectContainer.typeIsOnlyRuttchen()) {
					Hashtable<String, Object> tabBarIcon1 = new Hashtable<String, Object>();
					tabBarIcon1.put("tag", ModuleHelper.BTN_CONTACT);
					tabBarIcon1.put("title", "contact");
					tabBarIconList.add(tabBarIcon1);

					Hashtable<String, Object> tabBarIcon2 = new Hashtable<String, Object>();
					tabBarIcon2.put("tag", ModuleHelper.BTN_SHARE);
					tabBarIcon2.put("title", "doorsturen");
					tabBarIconList.add(tabBarIcon2);
				} else {
					// RESULT_TYPE_GARAGE removes Contact and swaps the price-alert button for the
					// maintenance button.
					if ((type & ObjectContainer.RESULT_TYPE_GARAGE) == 0) {
						// Contact is left out only when RESULT_TYPE_GARAGE is set. With
						// RESULT_TYPE_GARAGE the bar is Notities, Onderhoud and Delen.
						Hashtable<String, Object> tabBarIcon1 = new Hashtable<String, Object>();
						tabBarIcon1.put("tag", ModuleHelper.BTN_CONTACT);
						tabBarIcon1.put("title", "Contact");
						tabBarIcon1.put("imageResourceId", new Integer(R.drawable.footertabicon_contact));
						tabBarIconList.add(tabBarIcon1);
					}

					Hashtable<String, Object> tabBarIcon3 = new Hashtable<String, Object>();
					tabBarIcon3.put("tag", ModuleHelper.BTN_NOTES);
					tabBarIcon3.put("title", "Notities");
					if (containsNotes) {
						tabBarIcon3.put("iconColor", iconColor);
					}
					tabBarIcon3.put("imageResourceId", new Integer(R.drawable.footertabicon_notitie));
					tabBarIconList.add(tabBarIcon3);

					// Prijswijziging (alert)
					if ((type & ObjectContainer.RESULT_TYPE_GARAGE) == 0) {
						Hashtable<String, Object> tabBarIcon4 = new Hashtable<String, Object>();
						tabBarIcon4.put("tag", ModuleHelper.BTN_PRIJS_VOLGEN);
						tabBarIcon4.put("title", "Prijswijziging");
						tabBarIcon4.put("imageResourceId", new Integer(R.drawable.footertabicon_prijsvolgen));
						
						// objectPush stores true under the objectID once the server has confirmed
						// a price alert, and false after a confirmed removal. That stored state
						// decides the tint of this button.
						SharedPreferences prefs2 = getSharedPreferences("objectPush", Context.MODE_PRIVATE);
						String objectId = (String) object.get("objectID");		
						
						if (prefs2.getBoolean(objectId, false)) {
							tabBarIcon4.put("iconColor", iconColor);
						}
						tabBarIconList.add(tabBarIcon4);
					} else {
						Hashtable<String, Object> tabBarIcon4 = new Hashtable<String, Object>();
						tabBarIcon4.put("tag", ModuleHelper.BTN_ONDERHOUD);
						tabBarIcon4.put("title", "Onderhoud");
						tabBarIcon4.put("imageResourceId", new Integer(R.drawable.footertabicon_onderhoud));
						tabBarIconList.add(tabBarIcon4);
					}

					Hashtable<String, Object> tabBarIcon2 = new Hashtable<String, Object>();
					tabBarIcon2.put("tag", ModuleHelper.BTN_SHARE);
					tabBarIcon2.put("title", "Delen");
					tabBarIcon2.put("imageResourceId", new Integer(R.drawable.footertabicon_delen));
					tabBarIconList.add(tabBarIcon2);
				}
			}
		}

		// ModuleHelper renders the list. Each call builds the whole bar again from the current
		// preferences.
		ModuleHelper.fillTabBar(ItemDetailActivity.this, ItemDetailActivity.this, tabBarIconList);
	}
	
	protected ImageView getTab1ImageView() {
		return tab1ImageView;
	}

	protected void setTab1ImageView(ImageView tab1ImageView) {
		this.tab1ImageView = tab1ImageView;
	}

	protected ImageView getTab2ImageView() {
		return tab2ImageView;
	}

	protected void setTab2ImageView(ImageView tab2ImageView) {
		this.tab2ImageView = tab2ImageView;
	}

	protected ImageView getTab3ImageView() {
		return tab3ImageView;
	}

	protected void setTab3ImageView(ImageView tab3ImageView) {
		this.tab3ImageView = tab3ImageView;
	}

	protected ImageView getTab4ImageView() {
		return tab4ImageView;
	}

	protected void setTab4ImageView(ImageView tab4ImageView) {
		this.tab4ImageView = tab4ImageView;
	}

	protected TextView getTab4TextView() {
		return tab4TextView;
	}

	protected void setTab4TextView(TextView tab4TextView) {
		this.tab4TextView = tab4TextView;
	}

	protected TextView getTab1TextView() {
		return tab1TextView;
	}

	protected void setTab1TextView(TextView tab1TextView) {
		this.tab1TextView = tab1TextView;
	}

	protected TextView getTab2TextView() {
		return tab2TextView;
	}

	protected void setTab2TextView(TextView tab2TextView) {
		this.tab2TextView = tab2TextView;
	}

	protected TextView getTab3TextView() {
		return tab3TextView;
	}

	protected void setTab3TextView(TextView tab3TextView) {
		this.tab3TextView = tab3TextView;
	}
	
	/**
	 * Empties and hides every part of tab 1: the summary row, the description, the bookmark row
	 * and the property list. Each loadTabN calls all five clear methods first, so only the chosen
	 * tab stays visible.
	 */
	private void clearTab1Content() {
		LinearLayout resultLayout = (LinearLayout) findViewById(R.id.resultLayout);
		resultLayout.removeAllViews();
		
		TextView omschrijvingTextView = (TextView) findViewById(R.id.omschrijvingTextView);
		omschrijvingTextView.setVisibility(View.GONE);
		
		findViewById(R.id.bookmarkLayout).setVisibility(View.GONE);
		
		findViewById(R.id.kenmerkenLayout).setVisibility(View.GONE);

		LinearLayout kenmerkenLayout = (LinearLayout) findViewById(R.id.kenmerkenLayout);
		kenmerkenLayout.removeAllViews();
	}
	
	/**
	 * Only hides the media area. The grid adapter stays until loadTab2Content sets a new one.
	 */
	private void clearTab2Content() {
		findViewById(R.id.mediaTabLayout).setVisibility(View.GONE);
	}
	
	private void clearTab3Content() {
		findViewById(R.id.mapWebView).setVisibility(View.GONE);
		
		findViewById(R.id.tab3Layout).setVisibility(View.GONE);
	}
	
	/**
	 * Hides the damage area and its loading view, and removes every row built by loadTab4Content.
	 */
	private void clearTab4Content() {
		findViewById(R.id.tab4Layout).setVisibility(View.GONE);
        
		findViewById(R.id.tab4LoadingView).setVisibility(View.GONE);
        
		LinearLayout tab4InnerLayout = (LinearLayout) findViewById(R.id.tab4InnerLayout);
		tab4InnerLayout.removeAllViews();
	}
	
	/**
	 * Hides tab 5 and removes its tyre and technical rows so that a reload does not add them
	 * twice.
	 */
	private void clearTab5Content() {
		findViewById(R.id.tab5Layout).setVisibility(View.GONE);

		LinearLayout tab5InnerLayout = (LinearLayout) findViewById(R.id.tab5InnerLayout);
		tab5InnerLayout.removeAllViews();
	}
	
	/**
	 * Adds an empty full-width TextView of the given pixel height as a vertical spacer.
	 */
	private void addEmptyRow(LinearLayout linearLayout, int height) {
        TextView emptyTextView = new TextView(ItemDetailActivity.this);
        
		LinearLayout.LayoutParams emptyTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				height);
		linearLayout.addView(emptyTextView, emptyTextViewParams);
	}
	
	/**
	 * The default spacer is 15 dp, converted to pixels.
	 */
	private void addEmptyRow(LinearLayout linearLayout) {
		addEmptyRow(linearLayout, ObjectContainer.dpiToPx(15));
	}
	
	private void loadTab1Content() {
		ObjectContainer.log(this, "detailscherm", "navigatie", "informatie");
		
		clearTab1Content();
		clearTab2Content();
		clearTab3Content();
		clearTab4Content();
		clearTab5Content();
		
		// contentLayout hosts the tab 1 views. loadTab2Content hides it again and shows the media
		// layout instead.
		findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
	
		// The bookmark row appears only when neither RESULT_TYPE_GARAGE nor RESULT_TYPE_MATCH_DEALERS
		// is set, and not in the text-tab mode.
		if (((type & ObjectContainer.RESULT_TYPE_GARAGE) == 0) && (type & ObjectContainer.RESULT_TYPE_MATCH_DEALERS) == 0 && !ObjectContainer.typeIsOnlyRuttchen()) {
			// Only here is the bookmark row shown again, because clearTab1Content has just hidden
			// it.
			findViewById(R.id.bookmarkLayout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.bookmarkLayout).setVisibility(View.GONE);
		}
		
		// fillScrollView takes a list, so the single object is wrapped in a list of one.
		ArrayList<HashMap<String, Object>> objectList = new ArrayList<HashMap<String, Object>>();
		objectList.add(object);
		
		// Renders the single object as a list row. Without RESULT_TYPE_FS the type is passed with
		// RESULT_TYPE_ITEM_DETAIL added; for example 2 becomes 10. With RESULT_TYPE_FS set it is
		// passed unchanged.
		Hashtable<String, Object> fillResults = ObjectContainer.fillScrollView(ItemDetailActivity.this,
				ItemDetailActivity.this, R.id.resultLayout, objectList, false, 0,
				1, 0, ((type & ObjectContainer.RESULT_TYPE_FS) != 0) ? type
						: (type | ObjectContainer.RESULT_TYPE_ITEM_DETAIL), true);
		// This map keys row layouts by objectID. The bid button listener in onClick uses it to
		// find the row it has to redraw.
		rowHashMap = (HashMap<String, Object>) fillResults.get("rowHashMap");
		
		// "opmerkingen" is assumed to be present, because equals is called on it without a null
		// check. Empty text hides the description, and any other text is parsed as HTML.
		String aanbiedingsTekst = (String) object.get("opmerkingen");
		TextView omschrijvingTextView = (TextView) findViewById(R.id.omschrijvingTextView);
		if (aanbiedingsTekst.equals("")) {
			omschrijvingTextView.setVisibility(View.GONE);
		} else {
			omschrijvingTextView.setVisibility(View.VISIBLE);
		}
		omschrijvingTextView.setText(Html.fromHtml(aanbiedingsTekst));
		ObjectContainer.setFont(this, omschrijvingTextView);
		
		LinearLayout kenmerkenLayout = (LinearLayout) findViewById(R.id.kenmerkenLayout);

		boolean isBuyNow;
		
		// A buy-now row appears only when priceBuyNow is present and is neither "" nor "0". For
		// example, "0" leaves the row out and "12500" shows it.
		if ((type & ObjectContainer.RESULT_TYPE_FS) != 0) {
			String priceBuyNow = (String) object.get("priceBuyNow");
			if (priceBuyNow == null || priceBuyNow.equals("") || priceBuyNow.equals("0")) {
				isBuyNow = false;
			} else {
				isBuyNow = true;
			}
			
			if (isBuyNow) {
				ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Direct kopen voor", "priceBuyNow",
						"", true);
			}
			
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Veiling", "veilingName");
			// The label of this row is not fixed: it is read from the object's
			// veilingTimeIndexText.
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, (String) object.get("veilingTimeIndexText"),
					"veilingTimeForDisplay");

			addEmptyRow(kenmerkenLayout, ObjectContainer.dpiToPx(20));
			
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Kenteken", "licenceNrForDisplay");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Afgelezen km stand", "kmstand");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Eerste toelating", "datumEersteToelatingForDisplay");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Eerste afgifte NL", "datumEersteToelatingNLForDisplay");
			
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Transmissie", "transmission");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Brandstof", "fuel");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Cilinders", "EngineCylinders");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Motorinhoud", "EngineVolumeCc", " cc");
			
			addEmptyRow(kenmerkenLayout);
			
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Gewicht", "WeightKg", " kg");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Deuren", "NumberOfDoors");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Vermogen", "EnginePowerKw", " kW");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Emissiecode", "EmissionCode");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Energielabel", "EnergyLabel");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Wielbasis", "WheelbaseCm", " cm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Hoogte laadruimte", "ContainerHeightCm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Laadvermogen", "CargoCapacityKg", " kg");
			
			addEmptyRow(kenmerkenLayout);
			
			// The price rows (Inzet, BPM, Rest BPM, and Direct kopen above) pass the same trailing
			// "" and true arguments to addInfoRow.
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Inzet", "priceStart", "", true);
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "BPM", "BPM", "", true);
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Rest BPM", "RestBPM", "", true);
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Fiscaal", "Fiscaal");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Parallel import", "IsParallelImport");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Kleur", "ExtColor");

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Land van registratie", "countryRegistration");
			
			addEmptyRow(kenmerkenLayout);
			
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Herkomst", "Herkomst");
			
			addEmptyRow(kenmerkenLayout);
			
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Conditie exterieur", "ExteriorCondition");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Conditie interieur", "InteriorCondition");
			
			addEmptyRow(kenmerkenLayout);

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "APK vervaldatum", "datumAPKVerval");
			
			// accessoriesReport is a JSON string. optString returns "" for a missing key, so each
			// row appears only when its field has a value. If parsing fails, the trace is printed
			// and none of these rows is added.
			if (object.containsKey("accessoriesReport")) {
				JSONObject accessoriesReportJSON;
				try {
					accessoriesReportJSON = new JSONObject((String) object.get("accessoriesReport"));
		
					String maintBookPresent = accessoriesReportJSON.optString("maintBookPresent");
					if (!maintBookPresent.equals("")) {
						ObjectContainer.addInfoRow(ItemDetailActivity.this, "Onderhoudsboekje", maintBookPresent);
					}
					String onderhoudTotKm = accessoriesReportJSON.optString("onderhoudTotKm");
					if (!onderhoudTotKm.equals("")) {
						ObjectContainer.addInfoRow(ItemDetailActivity.this, "Onderhoud tot", onderhoudTotKm);
					}
					String distributorReplacedKm = accessoriesReportJSON.optString("distributorReplacedKm");
					if (!distributorReplacedKm.equals("")) {
						ObjectContainer.addInfoRow(ItemDetailActivity.this, "Distr. vervangen", distributorReplacedKm);
					}
					String numberOfKeys = accessoriesReportJSON.optString("numberOfKeys");
					if (!numberOfKeys.equals("")) {
						ObjectContainer.addInfoRow(ItemDetailActivity.this, "Aantal sleutels", numberOfKeys);
					}
					String navCDPresent = accessoriesReportJSON.optString("navCDPresent");
					if (!navCDPresent.equals("")) {
						ObjectContainer.addInfoRow(ItemDetailActivity.this, "Navigatie CD", navCDPresent);
					}
					String spareTyrePresent = accessoriesReportJSON.optString("spareTyrePresent");
					if (!spareTyrePresent.equals("")) {
						ObjectContainer.addInfoRow(ItemDetailActivity.this, "Reservewiel", spareTyrePresent);
					}
					String wheelLockPresent = accessoriesReportJSON.optString("wheelLockPresent");
					if (!wheelLockPresent.equals("")) {
						ObjectContainer.addInfoRow(ItemDetailActivity.this, "Wielsloten", wheelLockPresent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
	        // Spacer at the top of the property list without RESULT_TYPE_FS, with wrap_content height
	        // instead of the fixed dp used above.
	        TextView emptyTextView = new TextView(ItemDetailActivity.this);
	        
			// Inserts a spacer ahead of the first property row.
			LinearLayout.LayoutParams emptyTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			kenmerkenLayout.addView(emptyTextView, emptyTextViewParams);			
			// In typeIsOnlyRuttchen() mode Locatie comes first. In other modes the check at the
			// end of this branch adds it last.
			if (ObjectContainer.typeIsOnlyRuttchen()) {
				ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Locatie", "locatie");
			}

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Kenteken", "kenteken");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Bouwjaar", "bouwjaar");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Carrosserie", "carrosserievorm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Transmissie", "transmissie");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Brandstof", "brandstof");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Versnellingen", "aantal_versnellingen");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Deuren", "aantal_deuren");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Sleutels", "sleutels");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Datum eerste registratie", "datum_eerste_registratie");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Datum deel 1", "datum_deel_1");

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "BTW Marge", "btw_marge");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Prijs BTW", "prijs_btw");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Prijs BPM", "prijs_bpm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Bruto BPM", "bruto_bpm", "", true);
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Bijtellingspercentage", "bijtellingspercentage", "%");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Kosten rijklaar maken", "kosten_rijklaarmaken", "", true);

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Datum APK", "datum_apk");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "APK bij aflevering", "apk_bij_aflevering");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Dealer onderhouden", "dealeronderhouden");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Vermogen", "vermogen");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Cilinder", "cilinderinhoud", " cc");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Aantal cilinders", "aantal_cilinders");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Kleur", "kleur");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Interieurkleur", "interieurkleur");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Bekleding", "bekleding");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Bovag garantie", "bovag_garantie");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Vetos garantie", "vetos_garantie");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "BCS garantie", "bcs_garantie");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Garantie", "garantie_tekst");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Fabrieksgarantie tot", "fabrieksgarantie_tot");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Lengte", "lengte", " cm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Breedte", "breedte", " cm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Hoogte", "hoogte", " cm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Laad lengte", "laad_lengte", " cm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Laad breedte", "laad_breedte", " cm");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Laad hoogte", "laad_hoogte", " cm");

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Energielabel", "energielabel");

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Laadruimte", "inhoud_laadruimte", " liter");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object,	"Laadruimte met banken weggeklapt", "inhoud_laadruimte_banken_weggeklapt", " liter");

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Gewicht", "ledig_gewicht", " kg");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Trekgewicht geremd", "trekgewicht_geremd", " kg");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Trekgewicht ongeremd", "trekgewicht_ongeremd", " kg");

			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Verbruik gemiddeld", "verbruik");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Verbruik in stad", "verbruik_stad");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Verbruik op snelweg", "verbruik_snelweg");
			ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Occasion", "occasion");
			if (!ObjectContainer.typeIsOnlyRuttchen()) {
				ObjectContainer.addInfoRow(ItemDetailActivity.this, object, "Locatie", "locatie");
			}
		}
		
		// The property list becomes visible again only after all rows have been added, because
		// clearTab1Content hid it.
		findViewById(R.id.kenmerkenLayout).setVisibility(View.VISIBLE);
	}
	
	private void loadTab2Content() {
		ObjectContainer.log(this, "detailscherm", "navigatie", "media");

		clearTab1Content();
		clearTab2Content();
		clearTab3Content();
		clearTab4Content();
		clearTab5Content();
		
		findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);

		// Each entry is an image reference that urlForImage turns into a URL at grid size: 200x150
		// in typeIsOnlyRuttchen() mode, 264x198 otherwise. Entries that resolve to null are
		// skipped.
		ArrayList<String> imageList = (ArrayList<String>) object.get("images");

		ImageView noImageView = (ImageView) findViewById(R.id.noImageView);
		GridView gridViewPhotos = (GridView) findViewById(R.id.gridViewPhotos);

		// A null list and an empty list both show the placeholder image instead of the grid.
		if (imageList != null && imageList.size() > 0) {
			ArrayList<String> imageFullUrlList = new ArrayList<String>();
			
			for (int i = 0; i < imageList.size(); i++) {
				String imageUrl = imageList.get(i);
				String imageFullUrl;
				
				if (ObjectContainer.typeIsOnlyRuttchen()) {
					imageFullUrl = ObjectContainer.urlForImage(imageUrl, object, 200, 150, type);
				} else {
					imageFullUrl = ObjectContainer.urlForImage(imageUrl, object, 264, 198, type);
				}
				
				if (imageFullUrl != null) {
					imageFullUrlList.add(imageFullUrl);
				}
			}
			
			GridViewAdapter gridViewAdapter = new GridViewAdapter(this);
			gridViewAdapter.setImagePathList(imageFullUrlList);
			gridViewPhotos.setAdapter(gridViewAdapter);
			
			
			noImageView.setVisibility(View.GONE);
			gridViewPhotos.setVisibility(View.VISIBLE);
		} else {
			// The placeholder bitmap is picked by screen size, 132x99 on small screens and 264x198
			// otherwise.
			if (ObjectContainer.isSmallScreen()) {
				noImageView.setImageResource(R.drawable.no_image_132x99);
			} else {
				noImageView.setImageResource(R.drawable.no_image_264x198);
			}
			
			noImageView.setVisibility(View.VISIBLE);
			gridViewPhotos.setVisibility(View.GONE);
		}
		
		// The media tab uses its own layout, so the general content layout made visible above is
		// hidden again.
		findViewById(R.id.contentLayout).setVisibility(View.GONE);
		findViewById(R.id.mediaTabLayout).setVisibility(View.VISIBLE);
	}
	
	private void loadTab3Content() {
		ObjectContainer.log(this, "detailscherm", "navigatie", "opties");
		
		clearTab1Content();
		clearTab2Content();
		clearTab3Content();
		clearTab4Content();
		clearTab5Content();
		
		findViewById(R.id.tab3Layout).setVisibility(View.VISIBLE);
		
		TextView tab3TextView = (TextView) findViewById(R.id.tab3TextView);
		ObjectContainer.setFont(this, tab3TextView);
		
		LinearLayout resultLayout = (LinearLayout) findViewById(R.id.accessoriesList);
		
		if ((type & ObjectContainer.RESULT_TYPE_FS) != 0) {
			tab3TextView.setVisibility(View.GONE);
			resultLayout.setVisibility(View.VISIBLE);
			resultLayout.removeAllViews();
			
			// A list shared through ObjectContainer.accessoryList. While it is null this tab shows
			// a spinner, and onParsingDone stores the list and redraws the tab if tab 3 is still
			// showing.
			ArrayList<HashMap<String, Object>> accessoryList = ObjectContainer.accessoryList;
			if (accessoryList == null) {
				ModuleHelper.startLoading(ItemDetailActivity.this, resultLayout);

				new Thread(new Runnable() {
					public void run() {
						// Get accessory list
						String fileName = "accessories.xml";
						// Runs off the main thread. It fetches the accessories URL from
						// configUrlMap and parses "accessory" elements under TAG_ACCESSORIES, with
						// accessories.xml as the file name.
						ObjectContainer.getXML(ItemDetailActivity.this, ItemDetailActivity.this,
								ObjectContainer.configUrlMap.get("accessories"), "accessory",
								TAG_ACCESSORIES, fileName);
					}
				}).start();
			} else {
				// One accessory per row on small screens, otherwise two per row.
				int totalColumns;
				if (ObjectContainer.isSmallScreen()) {
					totalColumns = 1;
				} else {
					totalColumns = 2;
				}

				int rowCounter = 0;
				int columnCounter = 0;
				LinearLayout row = null;
				ImageLoader imageLoader = ObjectContainer.getImageLoader(this);
				try {
					JSONObject accessoriesReportJSON;

					// Without a report the method returns after "Geen data", so no remarks are
					// shown.
					if (!object.containsKey("accessoriesReport")) {
						addTextViewToLinearLayout(R.id.accessoriesList, "Geen data");
						return;
					}
					accessoriesReportJSON = new JSONObject((String) object.get("accessoriesReport"));
					String accessoriesIds = accessoriesReportJSON.optString("accessoriesIds");

					if (accessoriesIds.equals("")) {
						addTextViewToLinearLayout(R.id.accessoriesList, "Geen data");
					} else {
						// The ids are split on exactly ", " and compared as strings with each
						// accessory's "id". For example "3, 7, 12" gives ["3", "7", "12"]. The
						// display order follows accessoryList, not the report.
						List<String> accessoiresIdsList = Arrays.asList(accessoriesIds.split(", "));

						for (int i = 0; i < accessoryList.size(); i++) {
							HashMap<String, Object> objectToRetrieve = accessoryList.get(i);
							String accessoryID = (String) objectToRetrieve.get("id");

							if (accessoiresIdsList.contains(accessoryID)) {
								// A new row starts whenever columnCounter is back at 0. With two
								// columns and matches a, b and c, a and b share row 1 and c starts
								// row 2. Only the first row gets the 6 dp top padding.
								if (columnCounter == 0 || row == null) {
									row = new LinearLayout(ItemDetailActivity.this);
									row.setOrientation(LinearLayout.HORIZONTAL);
									if (rowCounter == 0) {
										row.setPadding(0, ObjectContainer.dpiToPx(6), 0, 0);
									}

									LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									resultLayout.addView(row, rowParams);
									rowCounter++;
								}

								LinearLayout cell = new LinearLayout(ItemDetailActivity.this);
								cell.setOrientation(LinearLayout.HORIZONTAL);
								cell.setPadding(
										ObjectContainer.dpiToPx(8),
										ObjectContainer.dpiToPx(4),
										ObjectContainer.dpiToPx(2),
										ObjectContainer.dpiToPx(4));

								LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								// Each cell has weight 1, so the cells in a row split its width
								// equally.
								cellParams.weight = 1;
								row.addView(cell, cellParams);

								ImageView iconImageView = new ImageView(ItemDetailActivity.this);

								// The image loader fills the icon when it can. Both callbacks are
								// empty, so success and failure look the same here.
								imageLoader.DisplayImage((String) objectToRetrieve.get("imageURL"), iconImageView,
										new OnImageLoadingDoneListener() {
											public void onImageLoadingFailed() {
											}

											public void onImageLoadingDone() {
											}
										}, 0);
								LinearLayout.LayoutParams iconImageViewParams = new LinearLayout.LayoutParams(
										ObjectContainer.dpiToPx(35), ObjectContainer.dpiToPx(25));

								cell.addView(iconImageView, iconImageViewParams);

								// Add text
								TextView textView = new TextView(ItemDetailActivity.this);
								textView.setText((String) objectToRetrieve.get("name"));
								textView.setTextColor(Color.parseColor("#222222"));
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
								textView.setIncludeFontPadding(false);

								LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								textViewParams.weight = 1.0f;
								textViewParams.setMargins(ObjectContainer.dpiToPx(5), 0, 0, 0);
								textViewParams.gravity = Gravity.BOTTOM;
								cell.addView(textView, textViewParams);

								// The counter cycles through 0 to totalColumns - 1. With one
								// column it returns to 0 after every cell, so each accessory gets
								// its own row.
								columnCounter++;
								if (columnCounter > totalColumns - 1) {
									columnCounter = 0;
								}
							}
						}
					}

					// The remarks follow the accessory list and appear even when no ids matched.
					String remarks = accessoriesReportJSON.optString("remarks");
					if (!remarks.equals("")) {
						ObjectContainer.addSubHeader(ItemDetailActivity.this, R.id.accessoriesList, "Opmerkingen");
						addTextViewToLinearLayout(R.id.accessoriesList, remarks);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			resultLayout.setVisibility(View.GONE);
			tab3TextView.setVisibility(View.VISIBLE);

			// Without RESULT_TYPE_FS the options come from the object's "accessoires" field
			// instead of the shared list.
			String accessoires = (String) object.get("accessoires");
			
			// Without RESULT_TYPE_FS the options are a plain comma-separated string. Each ", " becomes a
			// line break.
			if (accessoires == null) {
				accessoires = "Er zijn geen opties opgegeven";
			}
			accessoires = accessoires.replaceAll(", ", "\n");
			tab3TextView.setText(accessoires);
		}
	}
	
	/**
	 * Uses the default size of 11 sp.
	 */
	private void addTextViewToLinearLayout(int linearLayoutId, String text) {
		addTextViewToLinearLayout(linearLayoutId, text, 11);
	}
	
	/**
	 * Appends a text row with fixed colour and margins to the layout with the given id. The
	 * damage, technical and accessory tabs use it for "Geen data" and remarks.
	 */
	private void addTextViewToLinearLayout(int linearLayoutId, String text, int fontSize) {
		LinearLayout linearLayout = (LinearLayout) findViewById(linearLayoutId);
		
		// Add text
		TextView textView = new TextView(ItemDetailActivity.this);
		textView.setText(text);
		textView.setTextColor(Color.parseColor("#08253f"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textViewParams.setMargins(ObjectContainer.dpiToPx(18), ObjectContainer.dpiToPx(3),
				ObjectContainer.dpiToPx(18), ObjectContainer.dpiToPx(5));
		linearLayout.addView(textView, textViewParams);
	}
	
	/**
	 * Opens the detail screen for one damage group, passing the group number and the whole object.
	 * Its result matters only when it is RESULT_GO_HOME, which onActivityResult passes on.
	 */
	private void showDamageDetailActivity(String groupNo) {
		ObjectContainer.log(this, "detailscherm", "navigatie", "schade detailscherm");

		Intent myIntent = new Intent(ItemDetailActivity.this, DamageDetailActivity.class);
    	Bundle bundle = new Bundle();
		bundle.putString("activeGroupNo", groupNo);
		bundle.putSerializable("object", object);
    	myIntent.putExtras(bundle);            	
    	startActivityForResult(myIntent, 0);
	}
	
	private void loadTab4Content() {
		ObjectContainer.log(this, "detailscherm", "navigatie", "schade");

		clearTab1Content();
		clearTab2Content();
		clearTab3Content();
		clearTab4Content();
		clearTab5Content();
		
		findViewById(R.id.tab4Layout).setVisibility(View.VISIBLE);

		// Draw damage
		String noImageURL = "empty";
		// "empty" marks a group with no image, so the image count below can skip those slots. The
		// method returns groups with the keys isAcceptable, groupNo, imageArray, incidentNo and
		// itemArray.
		ArrayList<JSONObject> newDamageItemList = ObjectContainer.sortDamage(object, noImageURL);

		if (newDamageItemList.size() == 0) {
			addTextViewToLinearLayout(R.id.tab4InnerLayout, "Geen data");
		} else {
			// Each sub-header is added once, before the first group of its kind, so the list order
			// decides where the headers appear. A group whose isAcceptable is neither "true" nor
			// "false" gets no header.
			boolean headerAccIncidentAdded = false;
			boolean headerNotAccIncidentAdded = false;

			for (int i = 0; i < newDamageItemList.size(); i++) {
				JSONObject damageItemGroup = newDamageItemList.get(i);

				if (damageItemGroup.optString("isAcceptable").equals("true")) {
					if (!headerAccIncidentAdded) {
						ObjectContainer.addSubHeader(ItemDetailActivity.this, R.id.tab4InnerLayout, "Acceptabele schade");
						headerAccIncidentAdded = true;
					}
				} else if (damageItemGroup.optString("isAcceptable").equals("false")) {
					if (!headerNotAccIncidentAdded) {
						ObjectContainer.addSubHeader(ItemDetailActivity.this, R.id.tab4InnerLayout, "Niet acceptabele schade");
						headerNotAccIncidentAdded = true;
					}
				}

				// One listener per group is shared by that group's header and all its damage rows,
				// so a tap anywhere in the group opens that group.
				final String groupNo = damageItemGroup.optString("groupNo");
				OnClickListener onClickListener = new OnClickListener() {
					public void onClick(View v) {
						showDamageDetailActivity(groupNo);
					}
				};
				
				// Counts only real images. For example, ["a.jpg", "empty", "b.jpg"] gives an
				// imageCounter of 2.
				JSONArray imageArray = damageItemGroup.optJSONArray("imageArray");
				int imageCounter = 0;
				for (int j = 0; j < imageArray.length(); j++) {
					if (!imageArray.optString(j).equals(noImageURL)) {
						imageCounter++;
					}
				}
				
				ObjectContainer.addIncidentHeader(ItemDetailActivity.this, R.id.tab4InnerLayout,
						damageItemGroup.optString("incidentNo"), imageCounter, onClickListener);

				JSONArray damageItemGroupItemArray = damageItemGroup.optJSONArray("itemArray");
				for (int j = 0; j < damageItemGroupItemArray.length(); j++) {
					JSONObject damageItemJSON = damageItemGroupItemArray.optJSONObject(j);
					String partName = damageItemJSON.optString("partName", "");
					String damageType = damageItemJSON.optString("damageType", "");
					String remarks = damageItemJSON.optString("remarks", "");

					ObjectContainer.addDamageRow(ItemDetailActivity.this, R.id.tab4InnerLayout, partName, damageType, remarks,
							onClickListener, 0);
				}
			}

			// The free-text damage remarks are read from the separate "damage" JSON and appear
			// only when there is at least one group.
			String damageString = (String) object.get("damage");

			if (damageString != null) {
				JSONObject damageJSON;

				try {
					damageJSON = new JSONObject(damageString);

					String remarks = damageJSON.optString("remarks");
					if (!remarks.equals("")) {
						ObjectContainer.addSubHeader(ItemDetailActivity.this, R.id.tab4InnerLayout, "Opmerkingen");
						addTextViewToLinearLayout(R.id.tab4InnerLayout, remarks);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void loadTab5Content() {
		ObjectContainer.log(this, "detailscherm", "navigatie", "techniek");

		clearTab1Content();
		clearTab2Content();
		clearTab3Content();
		clearTab4Content();
		clearTab5Content();
		
		findViewById(R.id.tab5Layout).setVisibility(View.VISIBLE);
		
		// One try block covers both sections, so a JSON error in the tyre report also skips the
		// technical section.
		try {
			// The Banden section counts the rows it adds. With none it shows "Geen data",
			// otherwise the legend for W and Z.
			ObjectContainer.addSubHeader(ItemDetailActivity.this, R.id.tab5InnerLayout, "Banden");
			if (!object.containsKey("accessoriesReport")) {
				addTextViewToLinearLayout(R.id.tab5InnerLayout, "Geen data");
			} else {
				JSONObject accessoriesReportJSON;
	
				accessoriesReportJSON = new JSONObject((String) object.get("accessoriesReport"));
				
				int itemsAdded = 0;
				
				String wheelRimSize = accessoriesReportJSON.optString("wheelRimSize");
				if (!wheelRimSize.equals("")) {
					// The rim size gets an inch mark appended, so "16" becomes 16".
					ObjectContainer.addTextRow(ItemDetailActivity.this, R.id.tab5InnerLayout, "Velggrootte", wheelRimSize + "\"", null, 0, 0);
					itemsAdded++;
				}
				
				String tireLF = accessoriesReportJSON.optString("tireLF");
				if (!tireLF.equals("")) {
					ObjectContainer.addTextRow(ItemDetailActivity.this, R.id.tab5InnerLayout, "Linksvoor", tireLF, null, 0, 0);
					itemsAdded++;
				}
				
				String tireRF = accessoriesReportJSON.optString("tireRF");
				if (!tireRF.equals("")) {
					ObjectContainer.addTextRow(ItemDetailActivity.this, R.id.tab5InnerLayout, "Rechtsvoor", tireRF, null, 0, 0);
					itemsAdded++;
				}
				
				String tireLB = accessoriesReportJSON.optString("tireLB");
				if (!tireLB.equals("")) {
					ObjectContainer.addTextRow(ItemDetailActivity.this, R.id.tab5InnerLayout, "Linksachter", tireLB, null, 0, 0);
					itemsAdded++;
				}
				
				String tireRB = accessoriesReportJSON.optString("tireRB");
				if (!tireRB.equals("")) {
					ObjectContainer.addTextRow(ItemDetailActivity.this, R.id.tab5InnerLayout, "Rechtsachter", tireRB, null, 0, 0);
					itemsAdded++;
				}
				
				String tireSpare = accessoriesReportJSON.optString("tireSpare");
				if (!tireSpare.equals("")) {
					ObjectContainer.addTextRow(ItemDetailActivity.this, R.id.tab5InnerLayout, "Reservewiel", tireSpare, null, 0, 0);
					itemsAdded++;
				}
				
				String tireSpareState = accessoriesReportJSON.optString("tireSpareState");
				if (!tireSpareState.equals("")) {
					ObjectContainer.addTextRow(ItemDetailActivity.this, R.id.tab5InnerLayout, "Staat reservewiel", tireSpareState, null, 0, 0);
					itemsAdded++;
				}
				
				if (itemsAdded == 0) {
					addTextViewToLinearLayout(R.id.tab5InnerLayout, "Geen data");
				} else {
					addTextViewToLinearLayout(R.id.tab5InnerLayout, "W = winterband   Z = zomerband", 10);
				}
			}		
			
			ObjectContainer.addSubHeader(ItemDetailActivity.this, R.id.tab5InnerLayout, "Technische staat");
			
			if (!object.containsKey("technical")) {
				addTextViewToLinearLayout(R.id.tab5InnerLayout, "Geen data");
			} else {
				// "technical" is a JSON string. An array of length 0 shows "Geen data", but the
				// remarks below are still checked.
				JSONObject technicalJSON = new JSONObject((String) object.get("technical"));
				
				JSONArray technicalItemsJSON = technicalJSON.optJSONArray("technicalItems");
				if (technicalItemsJSON.length() == 0) {
					addTextViewToLinearLayout(R.id.tab5InnerLayout, "Geen data");
				} else {
					for (int i = 0; i < technicalItemsJSON.length(); i++) {
						// getJSONObject throws when an entry is not an object, which ends the tab
						// at the catch below.
						JSONObject technicalItemJSON = technicalItemsJSON.getJSONObject(i);
						
						String apkGroup = technicalItemJSON.optString("apkGroup", "");
						String apkItem = technicalItemJSON.optString("apkItem", "");
						String remarks = technicalItemJSON.optString("remarks", "");

						ObjectContainer.addTechnicalRow(ItemDetailActivity.this, R.id.tab5InnerLayout, apkGroup, apkItem, remarks);
					}
				}
				
				String remarks = technicalJSON.optString("remarks");
				if (!remarks.equals("")) {
					ObjectContainer.addSubHeader(ItemDetailActivity.this, R.id.tab5InnerLayout, "Opmerkingen");
					addTextViewToLinearLayout(R.id.tab5InnerLayout, remarks);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Deletes Staat.pdf from the Downloads folder, stops the push token lookup and releases the
     * last bidding view.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();

        // Delete pdf file
        File pdfFile = getPdfFile();
        if (pdfFile.exists()) {
        	pdfFile.delete();
        }
        
        if (pushTokenHelper != null) {
        	pushTokenHelper.stopRetrievingPushToken();
        }
        
        if (currentBiddingView != null) {
        	currentBiddingView.onDestroy();
        }
    }
    
    /**
     * Every resume outside typeIsOnlyRuttchen() mode starts a push token lookup, reusing one
     * helper. The page view is tracked on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (!ObjectContainer.typeIsOnlyRuttchen()) {
	        if (pushTokenHelper == null) {
				pushTokenHelper = new PushTokenHelper(this, this);
			}
			pushTokenHelper.retrievePushToken(false);
        }
        
        ObjectContainer.trackPage(ItemDetailActivity.this, "detailscherm");		
    }
    
    /**
     * Returns the same fixed file, Staat.pdf, in the public Downloads directory, and creates the
     * directory first when it is missing.
     */
    private static File getPdfFile() {
    	File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    	if (!folder.exists()) {
    		folder.mkdirs();
    	}
    	
    	File pdfFile = new File(folder, "Staat.pdf");
    	
    	return pdfFile;
    }
	
	/**
	 * Removes the tint from every tab icon, tints the chosen one and loads its content. An unknown
	 * tag only clears the tints.
	 */
	private void didTouchTab(String tab) {
		int iconColor = ObjectContainer.getNonWhiteColor();

		if (tab1ImageView != null) {
			tab1ImageView.setColorFilter(Color.TRANSPARENT);
		}
		if (tab2ImageView != null) {
			tab2ImageView.setColorFilter(Color.TRANSPARENT);
		}
		if (tab3ImageView != null) {
			tab3ImageView.setColorFilter(Color.TRANSPARENT);
		}
		if (tab4ImageView != null) {
			tab4ImageView.setColorFilter(Color.TRANSPARENT);
		}
		if (tab5ImageView != null) {
			tab5ImageView.setColorFilter(Color.TRANSPARENT);
		}

		if (tab.equals(ModuleHelper.BTN_TAB1)) {
			if (tab1ImageView != null) {
				tab1ImageView.setColorFilter(iconColor);
			}
			// In this mode the selected text tab is shown inverted, with coloured text on white,
			// while the other two have white text on the colour.
			if (ObjectContainer.typeIsOnlyRuttchen()) {
				tab1TextView.setTextColor(ObjectContainer.getNonWhiteColor());
				tab2TextView.setTextColor(Color.WHITE);
				tab3TextView.setTextColor(Color.WHITE);
				tab1TextView.setBackgroundColor(Color.WHITE);
				tab2TextView.setBackgroundColor(ObjectContainer.getNonWhiteColor());
				tab3TextView.setBackgroundColor(ObjectContainer.getNonWhiteColor());
			}
			loadTab1Content();
		} else if (tab.equals(ModuleHelper.BTN_TAB2)) {
			if (tab2ImageView != null) {
				tab2ImageView.setColorFilter(iconColor);
			}
			if (ObjectContainer.typeIsOnlyRuttchen()) {
				tab1TextView.setTextColor(Color.WHITE);
				tab2TextView.setTextColor(ObjectContainer.getNonWhiteColor());
				tab3TextView.setTextColor(Color.WHITE);
				tab1TextView.setBackgroundColor(ObjectContainer.getNonWhiteColor());
				tab2TextView.setBackgroundColor(Color.WHITE);
				tab3TextView.setBackgroundColor(ObjectContainer.getNonWhiteColor());
			}
			loadTab2Content();
		} else if (tab.equals(ModuleHelper.BTN_TAB3)) {
			if (tab3ImageView != null) {
				tab3ImageView.setColorFilter(iconColor);
			}
			if (ObjectContainer.typeIsOnlyRuttchen()) {
				tab1TextView.setTextColor(Color.WHITE);
				tab2TextView.setTextColor(Color.WHITE);
				tab3TextView.setTextColor(ObjectContainer.getNonWhiteColor());
				tab1TextView.setBackgroundColor(ObjectContainer.getNonWhiteColor());
				tab2TextView.setBackgroundColor(ObjectContainer.getNonWhiteColor());
				tab3TextView.setBackgroundColor(Color.WHITE);
			}
			loadTab3Content();
		} else if (tab.equals(ModuleHelper.BTN_TAB4)) {
			if (tab4ImageView != null) {
				tab4ImageView.setColorFilter(iconColor);
			}
			loadTab4Content();
		} else if (tab.equals(ModuleHelper.BTN_TAB5)) {
			if (tab5ImageView != null) {
				tab5ImageView.setColorFilter(iconColor);
			}
			loadTab5Content();
		}
	}
	
	/**
	 * Returns the possibly changed object, including isFavorite, with RESULT_OK so the caller can
	 * update its list before this screen closes.
	 */
	private void goBack() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("object", object);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
    	ObjectContainer.finishAndSetAnimation(this);
	}
	
	@Override
	public void onClick(View v) {
		// Module buttons
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			// The BTN_TYPE_BAR id covers all toolbar and tab bar buttons, and the tag decides the
			// action. Home finishes with RESULT_GO_HOME, which parent screens handle as this one
			// does in onActivityResult.
			if (v.getTag().equals(ModuleHelper.BTN_HOME)) {
				Intent intent = new Intent();
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
		    	ObjectContainer.finishAndSetAnimation(this);
			} else if (v.getTag().equals(ModuleHelper.BTN_BACK)) {
				goBack();
			} else if (v.getTag().equals(ModuleHelper.BTN_BOOKMARKS)) {
				// The toolbar icon toggles, based on the local bookmark file.
				if (isCurrentItemABookmark()) {
					removeBookmark();
				} else {
					addBookmark();
				}
			} else if (v.getTag().equals(ModuleHelper.BTN_SHARE)) {
				ObjectContainer.log(this, "detailscherm", "navigatie", "delen");

				// Shares plain text made of the app title, the title for sharing and a deep link,
				// through the system chooser.
				Intent share = new Intent(android.content.Intent.ACTION_SEND); 
				share.setType("text/plain");
				String shareText = "Via de "
						+ ObjectContainer.getFullAppTitle(ItemDetailActivity.this)
						+ " heb ik een '" + ObjectContainer.getTitleForSharing(object)
						+ "' gevonden. " + ObjectContainer.getDeepLink(ItemDetailActivity.this, object);
				share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(share, ObjectContainer.typeIsOnlyRuttchen() ? "Doorsturen via:" : "Delen via:"));
				
				ObjectContainer.log(this, "ObjectDetailView", "Tapped share button",
						ObjectContainer.getTitleForDisplay(object, true, true));
			} else if (v.getTag().equals(ModuleHelper.BTN_QR)) {
				ObjectContainer.log(this, "detailscherm", "navigatie", "qr-code");
				ObjectContainer.log(this, "detailscherm", "actie", "qr-code mailen");
				// zxing's IntentIntegrator.shareText asks a barcode app to show the deep link as a
				// QR code.
				IntentIntegrator intentIntegrator = new IntentIntegrator(this);
				intentIntegrator.shareText(ObjectContainer.getDeepLink(ItemDetailActivity.this, object));
			} else if (v.getTag().equals(ModuleHelper.BTN_NOTES)) {
				ObjectContainer.log(this, "detailscherm", "actie", "notities");

				// The dialog opens with the stored note. On OK the text is stored under the
				// objectID, an empty text included, and the tab bar is rebuilt so the notes tint
				// follows the new text.
				EditTextDialogBuilder builder = new EditTextDialogBuilder(this);
				
				final SharedPreferences prefs = getSharedPreferences("objectNotes", Context.MODE_PRIVATE);
				
				builder.onDialogOKListener = new OnDialogOKListener() {
					public void onDialogOK(String editTextText) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString((String) object.get("objectID"), editTextText);
						editor.commit();
						
						fillTabBar();
					}
				};
				
				builder.setTitle("Notities")
						.setPositiveButton("OK", null)
				        .setNegativeButton("Annuleren", null);
				builder.createAndShow(prefs.getString((String) object.get("objectID"), ""), 4);
			} else if (v.getTag().equals(ModuleHelper.BTN_ONDERHOUD)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
				builder.setMessage("Onderhoud aanvragen is in deze versie nog niet beschikbaar.")
				.setTitle("")
				.setPositiveButton("OK", null);
				AlertDialog dialog = builder.create();
				dialog.show();				
			} else if (v.getTag().equals(ModuleHelper.BTN_REPARATIE)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
				builder.setMessage("Reparatie aanvragen is in deze versie nog niet beschikbaar.")
				.setTitle("")
				.setPositiveButton("OK", null);
				AlertDialog dialog = builder.create();
				dialog.show();				
			} else if (v.getTag().equals(ModuleHelper.BTN_PRIJS_VOLGEN)) {
				ObjectContainer.log(this, "detailscherm", "navigatie", "prijs volgen");

				// Prijswijziging (alert)
				SharedPreferences prefs = getSharedPreferences("objectPush", Context.MODE_PRIVATE);
				// The local objectPush flag decides the direction. It changes only after the
				// server answers "ok" in onParsingDone.
				final String objectId = (String) object.get("objectID");		
				if (prefs.getBoolean(objectId, false)) {
					ObjectContainer.log(this, "detailscherm", "actie", "prijs volgen uitgezet");

					Thread thread = new Thread(new Runnable(){
						public void run(){
							HashMap<String, String> hashMap = new HashMap<String, String>(); 
							hashMap.put("function", "removeObjectPush");
							hashMap.put("objectID", objectId);
							hashMap.put("dealer", ObjectContainer.getDealer(ItemDetailActivity.this));
							ObjectContainer.sendRequest(ItemDetailActivity.this, ItemDetailActivity.this, hashMap,
									TAG_REMOVE_OBJECT_PUSH, null);
						}
					});
					// The dialog is assigned to pd before the thread starts, so the result
					// callback finds it to dismiss.
					pd = ObjectContainer.showLoadingDialog(this, "", "Bezig met verwijderen...", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	pd = null;
	                    }
	                });
					thread.start();
				} else {
					ObjectContainer.log(this, "detailscherm", "actie", "prijs volgen aangezet");

					// A new price alert needs a registered push token. Without one only a message
					// is shown and no request is sent.
					if (!ObjectContainer.isPushTokenRegistered(this)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("De alert kon niet worden ingesteld. Controlleer via instellingen of uw apparaat alerts voor deze app toestaat en probeer het opnieuw.")
						.setTitle("")
						.setPositiveButton("OK", null);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						addObjectPush(objectId);
					}			
					
				}
			} else if (v.getTag().equals(ModuleHelper.BTN_AUCTION_REMINDER)) {
				ObjectContainer.log(this, "detailscherm", "navigatie", "herinnering");

				String veilingID = (String) object.get("veilingId");
				boolean alertActive = false;
				
				SharedPreferences prefs2 = getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);

				// alertActive only chooses the log label. The reminder call and the tab bar
				// refresh happen in both cases.
				if (prefs2.contains(veilingID) && !prefs2.getString(veilingID, "").equals("0")) {
					alertActive = true;
				}

				ObjectContainer.log(this, "detailscherm", "actie", (alertActive ? "herinnering uitgezet" : "herinnering aangezet"));
				
				ObjectContainer.setAuctionReminder(this, veilingID, true);

				fillTabBar();
				
			} else if (v.getTag().equals(ModuleHelper.BTN_BIEDEN)) {
				showBidding();
			} else if (v.getTag().equals(ModuleHelper.BTN_CUSTOMERS)) {
				// Opens the matches screen limited to search profiles, with the object and its
				// shareUrl.
				Intent myIntent = new Intent(this, MatchesActivity.class);
				
		    	Bundle bundle = new Bundle();
		    	bundle.putString("path", "/Vraag & aanbod/detail/klanten");
				bundle.putInt("type", MatchesActivity.TYPE_ONLY_SEARCH_PROFILES);
				bundle.putString("shareUrl", (String) object.get("shareUrl"));
		    	bundle.putSerializable("object", object);
		    	myIntent.putExtras(bundle);       
		    	startActivityForResult(myIntent, 0);		
			} else if (v.getTag().equals(ModuleHelper.BTN_FLEETSELECT)) {
				// Asks for a limit price in a numeric field, then opens a mailto link whose body
				// describes the car and the first global branch.
				EditTextDialogBuilder builder = new EditTextDialogBuilder(this);
				
				builder.onDialogOKListener = new OnDialogOKListener() {
					public void onDialogOK(String editTextText) {
				        Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
    					String priceForDisplay = ObjectContainer.getPriceForDisplay(object);
						JSONObject vestiging = getVestiging(false);
						String limietPrijs = editTextText;

						// An empty entry becomes "geen". Anything else is formatted by euroSign
						// with 2 and true.
						if (limietPrijs.equals("")) {
							limietPrijs = "geen";
						} else {
							limietPrijs = ObjectContainer.euroSign(limietPrijs, 2, true);
						}
						
						String kenteken = (String) object.get("kenteken");
						if (kenteken == null || kenteken.equals("")) {
							kenteken = "onbekend";
						}
						
						// A missing km reading becomes "onbekend". Otherwise " km" is appended, so
						// "45000" becomes "45000 km".
						String kmstand = (String) object.get("kmstand");
						if (kmstand == null || kmstand.equals("")) {
							kmstand = "onbekend";
						} else {
							kmstand += " km";
						}
						
						String mailText = "Wilt u contact met mij opnemen over onderstaande auto:\n\n"
								+ ObjectContainer.getDeepLink(ItemDetailActivity.this, object)
								+ "\n" + ObjectContainer.getTitleForDisplay(object, true, true)
								+ "\nKenteken: " + kenteken
								+ "\nKilometerstand: " + kmstand
								+ "\n" + priceForDisplay
								+ "\n\nMijn limietprijs is: " + limietPrijs;
						
						// The branch block appears only when a global branch exists. Tel and fax
						// lines are added only when not empty.
						if (vestiging != null) {
							String tel = vestiging.optString("tel");
							String fax = vestiging.optString("fax");
							String email = vestiging.optString("email");
							
							String vestigingText = vestiging.optString("naam")	+ "\n\n"
									+ vestiging.optString("straat") + " " + vestiging.optString("huisnummer") + "\n"
									+ vestiging.optString("postcode") + " " + vestiging.optString("plaats")
									+ "\nE-mail: " + email;

							if (tel != null && !tel.equals("")) {
								vestigingText += "\nTel: " + tel;
							}
							if (fax != null && !fax.equals("")) {
								vestigingText += "\nFax: " + fax;
							}
							mailText += "\n\nMet vriendelijke groet,\n\n" + vestigingText;
						}
						
				        // The body is encoded, so an & or # in it stays part of the text.
				        Uri data = Uri.parse("mailto:info@dealer.example?subject=Aanvraag contact&body=" + Uri.encode(mailText));
				        emailIntent.setData(data);        
				        startActivity(emailIntent);
					}
				};
				
				builder.setTitle("Wat is uw limietprijs?")
						.setPositiveButton("OK", null)
				        .setNegativeButton("Annuleren", null);
				builder.createAndShow("", 1, InputType.TYPE_CLASS_NUMBER);
			} else if (v.getTag().equals(ModuleHelper.BTN_CONTACT)) {
				ObjectContainer.log(this, "detailscherm", "navigatie", "contact");

				LayoutInflater inflater = (LayoutInflater) ItemDetailActivity.this
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				// The contact layout variant depends on the mode, and its inner panel takes the
				// app's non-white colour.
				View layout = inflater.inflate(ObjectContainer.typeIsOnlyRuttchen() ? R.layout.item_detail_contact_v2 : R.layout.item_detail_contact, null);

				layout.findViewById(R.id.popupWindowInnerLayout).setBackgroundColor(ObjectContainer.getNonWhiteColor());
				
				// Prefers the dealer JSON stored on the object over the first global branch. A dealer
				// that does not parse matches no branch, so no branch details are filled in.
				JSONObject vestiging = getVestiging();

				// loadVestiging gets the dealer id, or "" when there is no dealer JSON, and fills
				// the contact popup.
				ObjectContainer.loadVestiging(ItemDetailActivity.this, vestiging != null ? vestiging.optString("id") : "", layout,
						ObjectContainer.typeIsOnlyRuttchen(), object, type);

				// A focusable popup with a background drawable set can be dismissed with a touch
				// outside or with Back. It is centred on the detail layout.
				final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAtLocation((View) findViewById(R.id.itemDetailLayout), Gravity.CENTER, 0, 0);
				popupWindow.update();
			} else if (v.getTag().equals(ModuleHelper.BTN_TAB1)) {
				// The five tab tags all go to didTouchTab with the tag itself.
				didTouchTab((String) v.getTag());
			} else if (v.getTag().equals(ModuleHelper.BTN_TAB2)) {
				didTouchTab((String) v.getTag());
			} else if (v.getTag().equals(ModuleHelper.BTN_TAB3)) {
				didTouchTab((String) v.getTag());
			} else if (v.getTag().equals(ModuleHelper.BTN_TAB4)) {
				didTouchTab((String) v.getTag());
			} else if (v.getTag().equals(ModuleHelper.BTN_TAB5)) {
				didTouchTab((String) v.getTag());
			}
		} else if (v.getId() == R.id.bookmarkLayout) {
			// The bookmark row goes to addBookmark, not the toggle. Without RESULT_TYPE_FS a
			// bookmarked item is not written again, but the log and the broadcast still happen.
			addBookmark();
		} else if (v.getId() == ObjectContainer.RESULT_CELL_ID) {
			// A tap on the summary row in tab 1 opens the photo tab.
			didTouchTab(ModuleHelper.BTN_TAB2);
		} else if (v.getId() == ObjectContainer.RESULT_BIED_BTN_ID) {
			ObjectContainer.log(this, "detailscherm", "navigatie", "biedscherm");
			
			// This local map, taken from the button tag, shadows the field. The bidding view works
			// on this map.
			HashMap<String, Object> object = (HashMap<String, Object>) v.getTag();
			
			BiddingView biddingView = new BiddingView(this, object);
			
			biddingView.onBiddingChangedListener = new OnBiddingChangeListener() {
				
				@Override
				public void onBiddingChange(HashMap<String, Object> object) {
					// When bids change, the row for that objectID is redrawn through rowHashMap.
					// Nothing is redrawn while rowHashMap is still null.
					if (rowHashMap != null) {
						ObjectContainer.addBiedingenLayout(ItemDetailActivity.this, object,
								(LinearLayout) rowHashMap.get(object.get("objectID")));
					}
				}
			};
			
			biddingView.showBidding();

			currentBiddingView = biddingView;
		}
    }
	
	/**
	 * With RESULT_TYPE_FS this toggles the server favorite: a current "1" sends "0", anything else sends
	 * "1". Otherwise it adds a local bookmark.
	 */
	private void addBookmark() {
		if ((type & ObjectContainer.RESULT_TYPE_FS) != 0) {
			boolean setFavoriteEnabled = true;
			if (object.containsKey("isFavorite") && object.get("isFavorite").equals("1")) {
				setFavoriteEnabled = false;
			}
			
			final boolean setFavoriteEnabledFinal = setFavoriteEnabled;
			
			// Sends the car's carSaleStatusID and carId with the wanted state. onParsingDone for
			// TAG_SET_FS_FAVORITE then updates the object, the shared favoriteList and the icon.
			Thread thread = new Thread(new Runnable(){
				public void run(){
					HashMap<String, String> dict = new HashMap<String, String>(); 
					dict.put("function", "setFavorite");
					dict.put("carSaleStatusID", (String) object.get("carSaleStatusID"));
					dict.put("carID", (String) object.get("carId"));
					dict.put("isFavorite", setFavoriteEnabledFinal ? "1" : "0");
					ObjectContainer.sendRequestFS(ItemDetailActivity.this, ItemDetailActivity.this,
							dict, TAG_SET_FS_FAVORITE);
				}
			});
			pd = ObjectContainer.showLoadingDialog(this, "", (setFavoriteEnabled ?
					"Bezig met opslaan..." : "Bewaard object wordt verwijderd..."), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	pd = null;
                }
            });
			thread.start();
		} else {
			// The FS bit is clear in this branch, so the file name is "bookmarks_" plus the
			// dealer.
			SharedPreferences prefs = getSharedPreferences("bookmarks_" + (((type & ObjectContainer.RESULT_TYPE_FS) != 0) ? "autoblox" : ObjectContainer.getDealer(this)),
					Context.MODE_PRIVATE);
			
			if (!isCurrentItemABookmark()) {
			    SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean((String) object.get("objectID"), true);
				editor.commit();
				
				setBookmarkEnabled();
				
				// Customers outside typeIsOnlyRuttchen() mode are also offered a price alert, but
				// only when none is on yet and a push token is registered. Everyone else gets a
				// toast.
				if (!ObjectContainer.typeIsOnlyRuttchen() && (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_CUSTOMER)) {
					SharedPreferences prefs2 = getSharedPreferences("objectPush", Context.MODE_PRIVATE);
					final String objectId = (String) object.get("objectID");		
					if (prefs2.getBoolean(objectId, false)) {
						Toast.makeText(this, "Favoriet opgeslagen", Toast.LENGTH_SHORT).show();
					} else if (!ObjectContainer.isPushTokenRegistered(this)) {
						Toast.makeText(this, "Favoriet opgeslagen", Toast.LENGTH_SHORT).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Wilt u een alert ontvangen wanneer de prijs voor deze auto wijzigt?")
						.setTitle("Favoriet opgeslagen")
						.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
						    	addObjectPush(objectId);
						    }
						})
						.setNegativeButton("Nee", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					Toast.makeText(this, "Favoriet opgeslagen", Toast.LENGTH_SHORT).show();
				}
			}
			
			ObjectContainer.log(this, "ObjectDetailView", "Added bookmark", ObjectContainer.getTitleForDisplay(object, true, true));

			// Local broadcasts with the objectID reach only receivers registered through
			// LocalBroadcastManager in this app process.
			Intent newIntent = new Intent("objectAddedToBookmarks");
			newIntent.putExtra("objectID", (String) object.get("objectID"));
			LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
		}
	}
	
	/**
	 * Writes false rather than removing the key. isCurrentItemABookmark treats false and a missing
	 * key the same. This is only reached from the toolbar toggle when a bookmark exists.
	 */
	private void removeBookmark() {
		SharedPreferences prefs = getSharedPreferences("bookmarks_" + (((type & ObjectContainer.RESULT_TYPE_FS) != 0) ? "autoblox" : ObjectContainer.getDealer(this)),
				Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean((String) object.get("objectID"), false);
		editor.commit();
		
		setBookmarkDisabled();
		
		Toast.makeText(this, "Favoriet verwijderd", Toast.LENGTH_SHORT).show();
 
		Intent newIntent = new Intent("objectRemovedFromBookmarks");
		newIntent.putExtra("objectID", (String) object.get("objectID"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
	}
	
	/**
	 * Same order as the removal in onClick: the dialog is shown, then the request thread starts.
	 * The result comes back under TAG_ADD_OBJECT_PUSH.
	 */
	private void addObjectPush(final String objectId) {
		Thread thread = new Thread(new Runnable(){
			public void run(){
				HashMap<String, String> hashMap = new HashMap<String, String>(); 
				hashMap.put("function", "addObjectPush");
				hashMap.put("dealer", ObjectContainer.getDealer(ItemDetailActivity.this));
				hashMap.put("objectID", objectId);
				ObjectContainer.sendRequest(ItemDetailActivity.this, ItemDetailActivity.this, hashMap, TAG_ADD_OBJECT_PUSH, null);
			}
		});
		pd = ObjectContainer.showLoadingDialog(this, "", "Bezig met opslaan...", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	pd = null;
            }
        });
		thread.start();
	}
	
	private JSONObject getVestiging() {
		return getVestiging(true);
	}
	
	/**
	 * With forCurrentItem and a "dealer" key the object's dealer JSON is parsed, and a parse error
	 * returns null. Without that key, or with false, the first entry of the global branch array is
	 * used, which is null when the array is empty.
	 */
	private JSONObject getVestiging(boolean forCurrentItem) {
		JSONObject vestiging = null;
		if (forCurrentItem && object.containsKey("dealer")) {
			try {
				vestiging = new JSONObject((String) object.get("dealer"));
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		} else {
			vestiging = ObjectContainer.getVestigingenArray().optJSONObject(0);
		}
		
		return vestiging;
	}
	
	/**
	 * Three display modes: RESULT_TYPE_FS swaps text and image in the bookmark row; text-tab mode swaps
	 * the toolbar image, always tinted white; the rest changes the text and the tint.
	 */
	private void setBookmarkEnabled() {
		// With RESULT_TYPE_FS the bookmark row's image is replaced by the active icon and the text
		// changes.
		if ((type & ObjectContainer.RESULT_TYPE_FS) != 0) {
			((TextView) findViewById(R.id.bookmarkTextView)).setText("Bewaar niet meer");
			((ImageView) findViewById(R.id.bookmarkImageView)).setImageResource(R.drawable.icon_fs_bewaard_active);
        } else {
        	if (ObjectContainer.typeIsOnlyRuttchen()) {
        		if (bookmarkImageView != null) {
        			bookmarkImageView.setImageResource(R.drawable.icn_favo_active);
        			bookmarkImageView.setColorFilter(Color.WHITE);
        		}
        	} else {
        		((TextView) findViewById(R.id.bookmarkTextView)).setText("Mijn favoriet");
            	int iconColor = ObjectContainer.getNonWhiteColor();
            	((ImageView) findViewById(R.id.bookmarkImageView)).setColorFilter(iconColor);
        	}
		}
	}
	
	/**
	 * This undoes setBookmarkEnabled mode by mode. In the last mode a null colour filter removes
	 * the tint.
	 */
	private void setBookmarkDisabled() {
		if ((type & ObjectContainer.RESULT_TYPE_FS) != 0) {
			((TextView) findViewById(R.id.bookmarkTextView)).setText("Bewaar");
			((ImageView) findViewById(R.id.bookmarkImageView)).setImageResource(R.drawable.icon_fs_bewaard_inactive);
        } else {
        	if (ObjectContainer.typeIsOnlyRuttchen()) {
        		if (bookmarkImageView != null) {
        			bookmarkImageView.setImageResource(R.drawable.icn_favo_inactive);
        			bookmarkImageView.setColorFilter(Color.WHITE);
        		}
        	} else {
        		((TextView) findViewById(R.id.bookmarkTextView)).setText("Aan favorieten toevoegen");
        		((ImageView) findViewById(R.id.bookmarkImageView)).setColorFilter(null);
        	}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_GO_HOME is acted on: it is passed to this screen's caller and the screen
		// finishes. Other results are ignored.
		if (resultCode == ModuleHelper.RESULT_GO_HOME) {
			Intent intent = new Intent();
			setResult(resultCode, intent);
	    	ObjectContainer.finishAndSetAnimation(this);
		}
	}
	
	/**
	 * The position indexes the full-size list rebuilt here at 1024x768. It matches the grid only
	 * when the same images produce non-null URLs at both sizes. With RESULT_TYPE_MATCH_CUSTOMER every
	 * entry becomes the same avatar image.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The full list is rebuilt at 1024x768 for the viewer, and the tapped position is passed
		// as the start index.
		Intent myIntent = new Intent(ItemDetailActivity.this, PhotoViewerActivity.class);
    	Bundle bundle = new Bundle();		
		ArrayList<String> imagesList = (ArrayList<String>) object.get("images");
		ArrayList<String> imagesFullUrlList = new ArrayList<String>();
		
		for (int i = 0; i < imagesList.size(); i++) {
			String imageUrl = imagesList.get(i);
			String imageFullUrl = ObjectContainer.urlForImage(imageUrl, object, 1024, 768, type);
			
			if ((type & ObjectContainer.RESULT_TYPE_MATCH_CUSTOMER) != 0) {
				imageFullUrl = ObjectContainer.getImageBase(object) + "match_avatar.png";
			}
			
			if (imageFullUrl != null) {
				imagesFullUrlList.add(imageFullUrl);
			}
		}
		
		bundle.putStringArrayList("images", imagesFullUrlList);
		bundle.putInt("initialPosition", position);
	    myIntent.putExtras(bundle);            	
        startActivityForResult(myIntent, 0);
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On key release without repeat the Back key finishes with RESULT_OK. This result has no
        // "object" extra, unlike the one set by goBack.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
        		 && (event.getRepeatCount() == 0)) {
 	       	Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		   	ObjectContainer.finishAndSetAnimation(this);
			return true;
	    }
	    return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Runs only when the activity handles the configuration change itself, and rebuilds the
	 * content view through ModuleHelper.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
      ModuleHelper.initContentView(ItemDetailActivity.this);
	}
	
	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		// After finishing, results are dropped. Otherwise the loading dialog is closed before the
		// tag is checked.
		if (isFinishing()) return;

		if (pd != null) {
			pd.dismiss();
		}
		
		if (tag == TAG_ADD_OBJECT_PUSH) {
			setProgressPopup(false);

			// Only the first returned map is read, and its status is used without a null check.
			// The local flag is written only when status is "ok".
			String status = (String) objectList.get(0).get("status");
			
			if (status.equals("ok")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("U ontvangt een alert als de prijs wordt gewijzigd.")
				.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();		
				
				SharedPreferences prefs = getSharedPreferences("objectPush", Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean((String) object.get("objectID"), true);
				editor.commit();
				fillTabBar();
			} else {
				String message = "Er is een fout opgetreden bij het aanvragen van het volgen van prijswijzigingen. Probeer het later nog eens.";
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
				.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();				
			}
		} else if (tag == TAG_REMOVE_OBJECT_PUSH) {
			setProgressPopup(false);
			String status = (String) objectList.get(0).get("status");
			
			if (status.equals("ok")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("U ontvangt geen alert meer als de prijs wordt gewijzigd.")
				.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();		
				
				SharedPreferences prefs = getSharedPreferences("objectPush", Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean((String) object.get("objectID"), false);
				editor.commit();
				fillTabBar();
			} else {
				String message = "Er is een fout opgetreden bij het verwijderen van het volgen van prijswijzigingen. Probeer het later nog eens.";
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
				.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();				
			}
		} else if (tag == TAG_ACCESSORIES) {
			ImageLoader imageLoader = ObjectContainer.getImageLoader(this);
			
			// The list is stored even when it is null, so the next opening of tab 3 fetches it
			// again.
			ObjectContainer.accessoryList = objectList;
			
			if (objectList == null) {
				String message = "Er trad een probleem op bij het ophalen van de opties. Probleem het later nog eens";
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
				.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
				
				didTouchTab(ModuleHelper.BTN_TAB1);
			} else {
				// Each accessory icon is requested through the image loader into a view that is
				// never shown, before the tab is redrawn.
				for (int i = 0; i < objectList.size(); i++) {
					HashMap<String, Object> objectToRetrieve = objectList.get(i);
					
					ImageView iconImageView = new ImageView(ItemDetailActivity.this);
					imageLoader.DisplayImage((String) objectToRetrieve.get("imageURL"), iconImageView,
							new OnImageLoadingDoneListener() {
								public void onImageLoadingFailed() {
								}

								public void onImageLoadingDone() {
								}
							}, 0);
				}
				
				// The tab is redrawn only while tab 3 is still showing, so switching away during
				// the fetch does not bring it back.
				if (findViewById(R.id.tab3Layout).getVisibility() == View.VISIBLE) {
					loadTab3Content();
				}
			}
		} else if (tag == TAG_SET_FS_FAVORITE) {
			setProgressPopup(false);
			
			HashMap<String, Object> returnedObject = objectList.get(0);

			if (((String) returnedObject.get("status")).equals("ok")) {
				// The server's favoriteSet value is stored on the object and in the shared
				// favoriteList under carId, which onCreate checks next time.
				object.put("isFavorite", returnedObject.get("favoriteSet"));

				HashMap<String, String> favoriteList = ObjectContainer.favoriteList;
				if (favoriteList == null) {
					favoriteList = new HashMap<String, String>();
				}
				favoriteList.put((String) object.get("carId"), (String) returnedObject.get("favoriteSet"));
				ObjectContainer.favoriteList = favoriteList;
				
				if (returnedObject.get("favoriteSet").equals("1")) {
					SharedPreferences prefs2 = getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);

					String veilingID = (String) object.get("veilingId");
					// A reminder prompt appears only for a hammer auction with a display time and
					// no active reminder. In all other cases a "Bewaard" toast is shown.
					if (((veilingID != null) && (prefs2.contains(veilingID) && !prefs2.getString(veilingID, "").equals("0")))
							|| !object.containsKey("veilingTimeForDisplay")
							|| object.get("isHamerVeiling") == null
							|| !object.get("isHamerVeiling").equals("1")) {
						Toast.makeText(ItemDetailActivity.this, "Bewaard", Toast.LENGTH_SHORT).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Wilt u een herinnering wanneer deze auto wordt geveild?")
							.setTitle("Bewaard")
							.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int id) {
						    		ObjectContainer.setAuctionReminder(ItemDetailActivity.this,
						    				(String) object.get("veilingId"), true);
						    		
						    		fillTabBar();
						        }
						    })
							.setNegativeButton("Nee", null);
						AlertDialog alert = builder.create();
						alert.show();
					}

					setBookmarkEnabled();
				} else {
					Toast.makeText(ItemDetailActivity.this, "Verwijderd", Toast.LENGTH_SHORT).show();
					setBookmarkDisabled();
				}
			} else {
				String message = "Er is een fout opgetreden bij het opslaan van de instellingen. Probeer het later nog eens.";
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
				.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();				
			}
		}
	}
	
	@Override
	public void onParsingFailed(int tag) {
		// Same pattern as onParsingDone: drop results after finishing, and dismiss the loading
		// dialog first.
		if (isFinishing()) return;
		
		if (pd != null) {
			pd.dismiss();
		}
		if (tag == TAG_REMOVE_OBJECT_PUSH) {
			setProgressPopup(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Er is een fout opgetreden bij het verwijderen van het volgen van prijswijzigingen. Probeer het later nog eens.")
			.setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();				
		} else if (tag == TAG_ADD_OBJECT_PUSH) {
			setProgressPopup(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Er is een fout opgetreden bij het aanvragen van het volgen van prijswijzigingen. Probeer het later nog eens.")
			.setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();				
		} else if (tag == TAG_SET_FS_FAVORITE) {
			setProgressPopup(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Er is een fout opgetreden bij het opslaan van de instellingen. Probeer het later nog eens.")
			.setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();				
		} else if (tag == TAG_ACCESSORIES) {
			// An accessory failure is shown only while tab 3 is showing. loadTab1Content then
			// swaps the content but leaves the tab tints unchanged, and the shared list stays null
			// so a later visit tries again.
			if (findViewById(R.id.tab3Layout).getVisibility() == View.VISIBLE) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Er trad een probleem op bij het ophalen van de opties. Probleem het later nog eens.")
				.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
				
				loadTab1Content();
			}
		}
	}
	
	/**
	 * Shows the spinner and hides the content while loading, and the reverse afterwards. Both
	 * views may be null, and each is checked.
	 */
	private void setProgressPopup(boolean loading) {
		if (progressBarPopup != null) {
			progressBarPopup.setVisibility(loading ? View.VISIBLE : View.GONE);			
		}
		if (popupContentLayout != null) {
			popupContentLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);			
		}		
	}
    
	@Override
	public void onBackPressed() {
		// goBack sets the result before the base call finishes the activity.
		goBack();
		// The base call finishes the activity.
		super.onBackPressed();
	}
	
	/**
	 * Left empty because no change is made when the token changes. isPushTokenRegistered is
	 * checked at the moment an alert is requested.
	 */
	@Override
	public void onPushTokenChanged(boolean success) {
	}
}
