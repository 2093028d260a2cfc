/*
 * Static helpers that build an activity's on-screen bars at runtime: the menu bar logo and its
 * background, the toolbar with back, info and icon buttons, the bottom tab bar, and a small inline
 * loading spinner. Each fill method looks up its container by resource id in the given activity,
 * clears out views left from an earlier call, then adds freshly built views, so it can be called
 * again when the screen changes. Buttons are told apart by one shared click listener through their
 * view id (BTN_TYPE_BAR or BTN_TYPE_BAR_SWITCH) plus a tag taken from the BTN_ string constants.
 * Styling branches on ObjectContainer's type checks and dealer profile, and some tab and switch
 * buttons are handed back to the calling activity, which must then be of the matching activity
 * class.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class ModuleHelper {
	
	/**
	 * View id given to every spinner added by startLoading; stopLoading finds the spinner to
	 * remove by this id.
	 */
	private static final int VIEW_PROGRESS_BAR_ID = 349304;
	
	/**
	 * Tag values set on the bar buttons built below; together with the view id they let a click
	 * listener work out which button was pressed.
	 */
	protected static String BTN_HOME = "btn_home";
	protected static String BTN_BACK = "btn_back";
	protected static String BTN_INFO = "btn_info";
	protected static String BTN_SEARCH = "btn_search";
	protected static String BTN_SEARCH_SWITCH = "btn_search_switch";
	protected static String BTN_ZOEKPROFIEL = "btn_zoekprofiel";
	protected static String BTN_SORT = "btn_sort";
	protected static String BTN_BOOKMARKS = "btn_bookmarks";
	protected static String BTN_SEARCH_KENTEKEN = "btn_search_kenteken";
	protected static String BTN_FILTER = "btn_filter";
	protected static String BTN_TAB1 = "btn_tab1";
	protected static String BTN_TAB2 = "btn_tab2";
	protected static String BTN_TAB3 = "btn_tab3";
	protected static String BTN_TAB4 = "btn_tab4";
	protected static String BTN_TAB5 = "btn_tab5";
	protected static String BTN_TAB1_GARAGE = "btn_tab1_garage";
	protected static String BTN_TAB2_GARAGE = "btn_tab2_garage";
	protected static String BTN_TAB3_GARAGE = "btn_tab3_garage";
	protected static String BTN_CONTACT = "btn_contact";
	protected static String BTN_BIEDEN = "btn_bieden";
	protected static String BTN_AUCTION_REMINDER = "btn_auction_reminder";
	protected static String BTN_SHARE = "btn_share";
	protected static String BTN_EXPORT = "btn_export";
	protected static String BTN_TOTALS = "btn_totals";
	protected static String BTN_SAVE = "btn_save";
	protected static String BTN_DELETE = "btn_delete";
	protected static String BTN_QR = "btn_qr";
	protected static String BTN_ADD = "btn_add";
	protected static String BTN_FLEETSELECT = "btn_fleetselect";
	protected static String BTN_NOTES = "btn_notes";
	protected static String BTN_CONTENT_TYPE = "btn_content_type";
	protected static String BTN_ONDERHOUD = "btn_onderhoud";
	protected static String BTN_RESULTS = "btn_results";
	protected static String BTN_REPARATIE = "btn_reparatie";
	protected static String BTN_PRIJS_VOLGEN = "btn_prijs_volgen";
	protected static String BTN_CUSTOMERS = "btn_customers";
	protected static String BTN_SEND_LINK = "btn_send_link";
	protected static String BTN_ALERT_VEILING = "btn_alert_veiling";
	protected static String BTN_MIJN_AUTO = "btn_mijn_auto";
	protected static String BTN_MIJN_DEALER = "btn_mijn_dealer";
	protected static String BTN_GEGEVENS = "btn_gegevens";
	protected static String BTN_GEBRUIK = "btn_gebruik";
	protected static String BTN_MIJN_GARAGE = "btn_mijn_garage";
	
	/**
	 * View ids for bar buttons: 400 for plain buttons, whose tag is a String, and 401 for switch
	 * buttons, whose tag is a Hashtable built in addIconInBar.
	 */
	protected static int BTN_TYPE_BAR = 400;
	protected static int BTN_TYPE_BAR_SWITCH = 401;
	
	/**
	 * Id of the LinearLayout that fillTabBar places inside the tab bar to hold its buttons.
	 */
	protected static int BAR_ICON_LAYOUT_ID = 70;
	
	private static int pathTextViewId = 301;
	private static int contentTypeTextViewId = 302;
	
	/**
	 * Id set on the background image of a footer tab bar button, so it can be found inside that
	 * button's layout.
	 */
	protected static int BTN_BG_IMAGE_VIEW_ID = 303;
	
	//RETURN RESULTS CONSTANT
	protected static int RESULT_GO_HOME = 20;
	
	/**
	 * When the layout has a backgroundImageView, it is set to stretch its image to the view's
	 * bounds (FIT_XY) and gets a light grey (#F5F5F5) background colour; layouts without that view
	 * are left alone.
	 */
	@SuppressWarnings("deprecation")
	protected static void initContentView(Activity activity){
		
		if (activity.findViewById(R.id.contentLayout) == null) {
			ObservableScrollView mScrollView = (ObservableScrollView)activity.findViewById(R.id.contentLayoutObservableScrollView);
		}
        
        if (activity.findViewById(R.id.backgroundImageView) != null) {
        	Display display = activity.getWindowManager().getDefaultDisplay();
        	DisplayMetrics metrics = new DisplayMetrics();
        	display.getMetrics(metrics);
        	ImageView backgroundImageView = (ImageView) activity.findViewById(R.id.backgroundImageView);
        	backgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        	
        	backgroundImageView.setBackgroundColor(Color.parseColor("#F5F5F5"));
		}
	}
	
	/**
	 * Same as the full overload with noLabel false, so the logo is added and the bar background is
	 * set.
	 */
	protected static void fillMenuBar(Activity activity,View.OnClickListener clickListener, String path){
		fillMenuBar(activity,clickListener,path,false);
	}
	
	/**
	 * Rebuilds the menu bar: all children but the two progress bars are removed, and unless
	 * noLabel is true a logo ImageView is added, centred at the top, with id BTN_TYPE_BAR and tag
	 * BTN_HOME. An empty path marks the home screen, which gets the larger banner image and the
	 * banner colour background. With noLabel true the bar is left empty and its background is not
	 * touched.
	 */
	protected static void fillMenuBar(Activity activity,View.OnClickListener clickListener, String path, boolean noLabel){
		boolean isHome = false;
		RelativeLayout menuBar = (RelativeLayout)activity.findViewById(R.id.menuBar);
		
		// Runs from the last child down because removeViewAt shifts the later children left; going
		// downward keeps the index of every child not yet visited unchanged.
		for (int i=menuBar.getChildCount()-1; i>=0; i--) 
		{
			if (menuBar.getChildAt(i).getId() != R.id.webViewProgressBar && menuBar.getChildAt(i).getId() != R.id.progressBar) {
				menuBar.removeViewAt(i);
			}
		}
		
		// Only the empty string counts as home; a null path is treated as a normal page.
		if (path != null && path.equals("")) {
			isHome = true;
		}
		
		// The logo's id BTN_TYPE_BAR with tag BTN_HOME lets fillToolBar tell it apart from its own
		// back and info buttons, which it removes from this same bar.
		if (!noLabel) {
			ImageView logoImageView = new ImageView(activity);
			logoImageView.setOnClickListener(clickListener);
			logoImageView.setId(ModuleHelper.BTN_TYPE_BAR);
			logoImageView.setPadding(0, ObjectContainer.dpiToPx(isHome ? 4 : 4), 0, ObjectContainer.dpiToPx(isHome ? 4 : 5));
			logoImageView.setTag(ModuleHelper.BTN_HOME);
			logoImageView.setAdjustViewBounds(true);
			
			// A remote image is used only when both a dealer and a dealer profile exist; otherwise
			// the launcher icon is shown.
			String dealer = ObjectContainer.getDealer(activity);
			
			if (dealer != null && ObjectContainer.getDealerProfile() != null) {
				JSONObject dealerProfile = ObjectContainer.getDealerProfile();
				
				if (ObjectContainer.getUserType() == ObjectContainer.USER_TYPE_DEALER) {
				}
				
				// Home loads the profile's banner image, other pages its logo; optString yields an
				// empty string when the key is absent, and the request is still made with that
				// empty name.
				String filename = dealerProfile.optString(isHome ? "bannerImageUrl" : "logoImageUrl");
				int height;
				
				// Pixel height asked of the resize service: 88dp on home, 44dp elsewhere, and 69dp
				// on home when the screen is small and typeIsOnlyFS() holds. The view itself is
				// laid out 8dp, 4dp and 8dp taller in those three cases (96, 48, 77).
				if (isHome) {
					height = ObjectContainer.dpiToPx(88);
				}
				else {
					height = ObjectContainer.dpiToPx(44);
				}
				
				if (isHome && ObjectContainer.isSmallScreen() && ObjectContainer.typeIsOnlyFS()) {
					height = ObjectContainer.dpiToPx(69);
				}
				
				// The request goes to the "resize" entry of configUrlMap, with the file name and
				// the pixel height appended as query parameters.
				String imageUrl = ObjectContainer.configUrlMap.get("resize")+"?imageUrl="+filename+"&height="+height;
				
				
				// Both callbacks are empty, so nothing happens when loading finishes or fails; the
				// launcher icon resource is passed as the loader's last argument.
				ObjectContainer.getImageLoader(activity).DisplayImage(imageUrl, logoImageView, new OnImageLoadingDoneListener() {
					
					@Override
					public void onImageLoadingFailed() {
					}
					
					@Override
					public void onImageLoadingDone() {
					}
				},R.drawable.ic_launcher);
			}
			else {
				// No dealer or no profile: the bundled launcher icon is shown directly and no
				// network request is made.
				logoImageView.setImageResource(R.drawable.ic_launcher);
			}
			
			// View height in pixels, chosen with the same three cases as the request height above.
			int height;
			
			if (isHome) {
				height = ObjectContainer.dpiToPx(96);
			}
			else {
				height = ObjectContainer.dpiToPx(48);
			}
			
			if (isHome && ObjectContainer.isSmallScreen() && ObjectContainer.typeIsOnlyFS()) {
				height = ObjectContainer.dpiToPx(77);
			}
			
			// Width wraps the image (adjustViewBounds is on) while the height is fixed, so the
			// loaded image scales to the bar height.
			RelativeLayout.LayoutParams logoImageViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					height
					);
			logoImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			logoImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			// Side margins are 10dp on home but 100dp elsewhere, leaving room on the left and
			// right for the back and info buttons that fillToolBar adds to this bar.
			logoImageViewParams.leftMargin = ObjectContainer.dpiToPx(isHome ? 10 : 100);
			logoImageViewParams.rightMargin = ObjectContainer.dpiToPx(isHome ? 10 : 100);
			menuBar.addView(logoImageView, logoImageViewParams);
			
			
			// With typeIsOnlyRuttchen() off the page, the bar takes the non-white colour; pages
			// that are neither home nor that type keep their layout background.
			if (ObjectContainer.typeIsOnlyRuttchen() && !isHome) {
				menuBar.setBackgroundColor(ObjectContainer.getNonWhiteColor());
			}
			else {
				// In this else branch typeIsOnlyRuttchen() can only be true when isHome is also
				// true, so the condition comes down to isHome.
				if (isHome || ObjectContainer.typeIsOnlyRuttchen()) {
					String bannerColor = null;
					
					if (ObjectContainer.getDealerProfile() != null) {
						bannerColor = ObjectContainer.getDealerProfile().optString("bannerColor");	
					}
					
					// A missing profile or an empty bannerColor falls back to white.
					if (bannerColor == null || bannerColor.equals(""))  {
						menuBar.setBackgroundColor(android.graphics.Color.WHITE);
					}
					else {
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// read, so bannerColor must hold a valid colour such as #RRGGBB.
						menuBar.setBackgroundColor(android.graphics.Color.parseColor(bannerColor));
					}
				}
			}
		}
	}
	
	/**
	 * Short form: no activity name, back button shown, info button hidden.
	 */
	protected static LinearLayout fillToolBar(Activity activity,View.OnClickListener clickListener,ArrayList<String> iconList){
		return fillToolBar(activity, null, clickListener, iconList, true, false);
	}
	
	/**
	 * Rebuilds the toolbar and the back and info buttons in the menu bar, then adds a
	 * right-aligned row with one button per entry of iconList and returns that row. Tab entries
	 * hand their image and label views to the activity, so BTN_TAB1 to BTN_TAB5 need an
	 * ItemDetailActivity and the garage tabs a GarageDetailActivity; any other activity makes the
	 * cast throw ClassCastException.
	 */
	protected static LinearLayout fillToolBar(Activity activity,String activityName, View.OnClickListener clickListener,ArrayList<String> iconList,boolean showBackBtn,boolean showInfoBtn){
		
		// A null name becomes empty so the later equals checks need no null test.
		if (activityName == null) {
			activityName = "";
		}
		
		RelativeLayout toolBar = (RelativeLayout) activity.findViewById(R.id.toolBar);
		// The grey or non-white background is set first, then PhotoViewer overrides it with white.
		toolBar.setBackgroundColor((ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.getNonWhiteColor() : Color.parseColor("#f5f5f5")));
		if (activityName.equals("PhotoViewer")) {
			toolBar.setBackgroundColor(android.graphics.Color.WHITE);
			
		}
		
		// Counts down for the same index reason as in fillMenuBar; the five layout-defined views
		// are kept and everything this method added before, including the icon row, is removed.
		for (int i=toolBar.getChildCount()-1; i>=0; i--) 
		{
			if (toolBar.getChildAt(i).getId() != R.id.button1 && toolBar.getChildAt(i).getId() != R.id.button2 && toolBar.getChildAt(i).getId() != R.id.button3 && toolBar.getChildAt(i).getId() != R.id.btnClose && toolBar.getChildAt(i).getId() != R.id.pageTitleTextView) {
				toolBar.removeViewAt(i);
			}
		}
		
		int iconColor = ObjectContainer.getNonWhiteColor();
		
		// Back and info buttons from an earlier call are taken out of the menu bar so repeated
		// calls do not stack duplicates; the logo stays because its tag is BTN_HOME.
		RelativeLayout menuBar = (RelativeLayout)activity.findViewById(R.id.menuBar);
		
		if (menuBar != null) {
			for (int i = menuBar.getChildCount()-1; i >= 0; i--) {
				// getTag().equals is called on every child with id BTN_TYPE_BAR, so each such
				// child in the menu bar must carry a non-null tag.
				if (menuBar.getChildAt(i).getId() == ModuleHelper.BTN_TYPE_BAR && (menuBar.getChildAt(i).getTag().equals(ModuleHelper.BTN_INFO) || menuBar.getChildAt(i).getTag().equals(ModuleHelper.BTN_BACK))) {
					menuBar.removeViewAt(i);
				}
			}
		}
		
		// The back button first takes iconColor; PhotoViewer then sets the same non-white colour
		// again, while typeIsOnlyRuttchen() replaces it with white to stand out on the coloured
		// bar.
		if (showBackBtn) {
			ImageView backBtn = new ImageView(activity);
			backBtn.setColorFilter(iconColor);
			
			backBtn.setImageResource((ObjectContainer.typeIsOnlyRuttchen() ? R.drawable.back : R.drawable.back_btn));
			
			if (activityName.equals("PhotoViewer")) {
				backBtn.setColorFilter(ObjectContainer.getNonWhiteColor()); 
			}
			else if (ObjectContainer.typeIsOnlyRuttchen()) {
				backBtn.setColorFilter(android.graphics.Color.WHITE);  
			}
			
			
			backBtn.setOnClickListener(clickListener);
			backBtn.setId(ModuleHelper.BTN_TYPE_BAR);
			backBtn.setTag(ModuleHelper.BTN_BACK);
			RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			// Only the top padding differs by type: 10dp when typeIsOnlyRuttchen() holds, 0dp
			// otherwise; left is 5dp either way.
			backBtn.setPadding(
					(ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.dpiToPx(5) : ObjectContainer.dpiToPx(5)), 
					(ObjectContainer.typeIsOnlyRuttchen() ? ObjectContainer.dpiToPx(10) : ObjectContainer.dpiToPx(0)), 
					ObjectContainer.dpiToPx(10),
					ObjectContainer.dpiToPx(5)
					);
	        
			
			
	        // PhotoViewer places the button in the toolbar; every other screen needs a menu bar,
	        // and without one the back button is built but never added.
	        if (activityName.equals("PhotoViewer")) {
	        	toolBar.addView(backBtn, backBtnParams);
	        }
	        else if (menuBar != null) {
				menuBar.addView(backBtn, backBtnParams);
			}
		}
		
		// The info button is tinted with iconColor and pinned top right with a 10dp top margin,
		// the same menu bar slot the logo's 100dp margin keeps free.
		if (showInfoBtn) {
			ImageView infoBtn = new ImageView(activity);
			infoBtn.setImageResource(R.drawable.info);
			infoBtn.setColorFilter(iconColor);
			infoBtn.setOnClickListener(clickListener);
			infoBtn.setId(ModuleHelper.BTN_TYPE_BAR);
			infoBtn.setTag(ModuleHelper.BTN_INFO);
			RelativeLayout.LayoutParams infoBtnParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			
			infoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			infoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			infoBtnParams.topMargin = ObjectContainer.dpiToPx(10);
			infoBtnParams.rightMargin = ObjectContainer.dpiToPx(5);
			
			// Like the back button, it is skipped when the layout has no menu bar.
			if (menuBar != null) {
				menuBar.addView(infoBtn, infoBtnParams);
			}
		}
		
		// Container for the icon buttons, pinned to the right and centred vertically in the
		// toolbar; it is added only after all icons are in it.
		LinearLayout barIconLayout = new LinearLayout(activity);
		RelativeLayout.LayoutParams barIconLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
           );
		
		barIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		barIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		// A null list still adds the empty row; entries matching none of the tags below are
		// skipped without error.
		if (iconList != null) {
			for (int i = 0; i < iconList.size(); i++) {
				String iconType = iconList.get(i);
				
				// The search switch is the only entry built as a switch, so addIconInBar also
				// hands it to the activity as a SearchFieldsActivity.
				if (iconType.equals(ModuleHelper.BTN_SEARCH_SWITCH)) {
					addIconInBar(activity, barIconLayout, clickListener , iconType, "uitgebreid zoeken", R.drawable.search_advanced_icon, true, true);
				}
				else if (iconType.equals(ModuleHelper.BTN_SORT)) {
					// Under typeIsOnlyRuttchen() the title is empty, and addIconInBar then adds no
					// text label.
					addIconInBar(activity, barIconLayout, clickListener , iconType, (ObjectContainer.typeIsOnlyRuttchen() ? "" : "Sorteren"), R.drawable.sort_btn, false, true);
				}
				else if (iconType.equals(ModuleHelper.BTN_FILTER)) {
					addIconInBar(activity, barIconLayout,  clickListener, iconType, (ObjectContainer.typeIsOnlyRuttchen() ? "" : "Filteren"), (ObjectContainer.typeIsOnlyRuttchen() ? R.drawable.search_icn : R.drawable.filter_btn), false, true);
				}
				else if (iconType.equals(ModuleHelper.BTN_BOOKMARKS)) {
					addIconInBar(activity, barIconLayout,  clickListener, iconType, (ObjectContainer.typeIsOnlyRuttchen() ? "" : "Favorieten"), (ObjectContainer.typeIsOnlyRuttchen() ? R.drawable.icn_favo_active : R.drawable.favo_btn), false, true);
				}
				else if (iconType.equals(ModuleHelper.BTN_SEARCH_KENTEKEN)) {
					addIconInBar(activity, barIconLayout,  clickListener, iconType, "Zoek op kenteken", R.drawable.kenteken_btn, false, true);
				}
				else if (iconType.equals(ModuleHelper.BTN_TAB1)) {
					Hashtable<String, Object> returnHashtable;
					
					if (ObjectContainer.typeIsOnlyRuttchen()) {
						// Under typeIsOnlyRuttchen() this tab passes 0 as the icon resource and
						// relies on its "info" label.
						returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "info", 0, false, true);
					}
					else {
						returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "Informatie", R.drawable.tabicon_informatie, false, true);
					}
					// Because tabs are built with isTab true, "imageView" here is the tab
					// background image, not the icon, and "textView" is the label.
					ItemDetailActivity itemDetailActivity = (ItemDetailActivity) activity;
					itemDetailActivity.setTab1ImageView((ImageView) returnHashtable.get("imageView"));
					itemDetailActivity.setTab1TextView((TextView)returnHashtable.get("textView"));
				}
				else if (iconType.equals(ModuleHelper.BTN_TAB2)) {
					Hashtable<String, Object> returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "Media", R.drawable.tabicon_media, false, true);
					
					ItemDetailActivity itemDetailActivity = (ItemDetailActivity) activity;
					itemDetailActivity.setTab2ImageView((ImageView) returnHashtable.get("imageView"));
					itemDetailActivity.setTab2TextView((TextView)returnHashtable.get("textView"));
				}
				else if (iconType.equals(ModuleHelper.BTN_TAB3)) {
					Hashtable<String, Object> returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "Opties", R.drawable.tabicon_options, false, true);
					
					ItemDetailActivity itemDetailActivity = (ItemDetailActivity) activity;
					itemDetailActivity.setTab3ImageView((ImageView) returnHashtable.get("imageView"));
					itemDetailActivity.setTab3TextView((TextView)returnHashtable.get("textView"));
				}
				else if (iconType.equals(ModuleHelper.BTN_TAB4)) {
					Hashtable<String, Object> returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "Schade", R.drawable.tabicon_damage, false, true);
					
					ItemDetailActivity itemDetailActivity = (ItemDetailActivity) activity;
					itemDetailActivity.setTab4ImageView((ImageView) returnHashtable.get("imageView"));
					itemDetailActivity.setTab4TextView((TextView)returnHashtable.get("textView"));
				}
				else if (iconType.equals(ModuleHelper.BTN_TAB5)) {
					Hashtable<String, Object> returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "Techniek", R.drawable.tabicon_tech, false, true);
					
					ItemDetailActivity itemDetailActivity = (ItemDetailActivity) activity;
					itemDetailActivity.setTab5ImageView((ImageView) returnHashtable.get("imageView"));
					itemDetailActivity.setTab5TextView((TextView)returnHashtable.get("textView"));
				}
				else if (iconType.equals(ModuleHelper.BTN_TAB1_GARAGE)) {
					Hashtable<String, Object> returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "Informatie", R.drawable.tabicon_inforit, false, true);
					
					GarageDetailActivity garageDetailActivity = (GarageDetailActivity) activity;
					garageDetailActivity.setTab1ImageView((ImageView) returnHashtable.get("imageView"));
					garageDetailActivity.setTab1TextView((TextView)returnHashtable.get("textView"));
				}
				else if (iconType.equals(ModuleHelper.BTN_TAB2_GARAGE)) {
					Hashtable<String, Object> returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "Verbruik", R.drawable.tabbar_verbruik, false, true);
					
					GarageDetailActivity garageDetailActivity = (GarageDetailActivity) activity;
					garageDetailActivity.setTab2ImageView((ImageView) returnHashtable.get("imageView"));
					garageDetailActivity.setTab2TextView((TextView)returnHashtable.get("textView"));
				}
				else if (iconType.equals(ModuleHelper.BTN_TAB3_GARAGE)) {
					Hashtable<String, Object> returnHashtable = addIconInBar(activity, barIconLayout,  clickListener, iconType, "Mijn gegevens", R.drawable.tabicon_informatie, false, true);
					
					GarageDetailActivity garageDetailActivity = (GarageDetailActivity) activity;
					garageDetailActivity.setTab3ImageView((ImageView) returnHashtable.get("imageView"));
					garageDetailActivity.setTab3TextView((TextView)returnHashtable.get("textView"));
				}
			}
		}
		
		toolBar.addView(barIconLayout, barIconLayoutParams);
		
		return barIconLayout;
		
	}
	
	/**
	 * Public form for toolbar and other rows: not a footer tab bar item, and -1 for iconColor so
	 * no extra tint is applied.
	 */
	protected static Hashtable<String, Object> addIconInBar(Activity activity,LinearLayout linearLayout,View.OnClickListener clickListener,String tag,String title, int imageResourceId,boolean isSwitch, boolean isToolBarItem){
		return addIconInBar(activity, linearLayout, clickListener, tag, title, imageResourceId, isSwitch, isToolBarItem, false, -1);
	}
	
	/**
	 * Builds one button as a RelativeLayout holding an optional background image, the icon, an
	 * optional label and, for the search switch, an "uit" text; it is appended to linearLayout.
	 * Returns a Hashtable whose "imageView" is the tab background for tabs or the icon otherwise,
	 * plus "textView" when a label was made.
	 */
	private static Hashtable<String, Object> addIconInBar(Activity activity,LinearLayout linearLayout,View.OnClickListener clickListener,String tag,String title, int imageResourceId,boolean isSwitch, boolean isToolBarItem, boolean isTabBarItem, int iconColor){
		
		RelativeLayout btnLayout = new RelativeLayout(activity);
		// The id tells a click listener whether getTag() will return the String tag (BTN_TYPE_BAR)
		// or the Hashtable set for switches (BTN_TYPE_BAR_SWITCH).
		btnLayout.setId(isSwitch ? ModuleHelper.BTN_TYPE_BAR_SWITCH : ModuleHelper.BTN_TYPE_BAR);
		btnLayout.setOnClickListener(clickListener);
		int paddingTop;
		
		boolean isTab = false;
		
		// Tags are matched with ==, against the constant String objects themselves, both here and
		// in the later tag checks of this method.
		if (tag == ModuleHelper.BTN_TAB1 || tag == ModuleHelper.BTN_TAB2 || tag == ModuleHelper.BTN_TAB3 || tag == ModuleHelper.BTN_TAB4 || tag == ModuleHelper.BTN_TAB5 || tag == ModuleHelper.BTN_TAB1_GARAGE || tag == ModuleHelper.BTN_TAB2_GARAGE || tag == ModuleHelper.BTN_TAB3_GARAGE) {
			isTab = true;
		}
		
		// Top padding is 0dp for toolbar items and 3dp otherwise, raised to 10dp for bookmarks and
		// filter under typeIsOnlyRuttchen(); bottom is always 3dp.
		if (isToolBarItem) {
			paddingTop = ObjectContainer.dpiToPx(0);
		} else {
			paddingTop = ObjectContainer.dpiToPx(3);
		}
		
		if ((tag == ModuleHelper.BTN_BOOKMARKS || tag == ModuleHelper.BTN_FILTER) && ObjectContainer.typeIsOnlyRuttchen()) {
			paddingTop = ObjectContainer.dpiToPx(10);
		}
		
        // Tabs get 2dp side padding so several fit in a row; all other buttons get 10dp.
        btnLayout.setPadding(
        		isTab ? ObjectContainer.dpiToPx(2) : ObjectContainer.dpiToPx(10), 
        		paddingTop, 
        		isTab ? ObjectContainer.dpiToPx(2) : ObjectContainer.dpiToPx(10), 
        		ObjectContainer.dpiToPx(3)
        );
        
        ImageView btnBgImageView = null;
        
        // Tabs are at least 55dp wide and get a background image 7dp from the top; the icon gets
        // the same 7dp margin below, so it sits over that background.
        if (isTab) {
			btnLayout.setMinimumWidth(ObjectContainer.dpiToPx(55));
			
			btnBgImageView = new ImageView(activity);
			btnBgImageView.setImageResource(R.drawable.tabicon_bg);
			
			RelativeLayout.LayoutParams btnBgImageViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			
			btnBgImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			btnBgImageViewParams.topMargin = ObjectContainer.dpiToPx(7);
			btnLayout.addView(btnBgImageView, btnBgImageViewParams);
		}
        
        //FOR FOOTER TAB BAR
        if (isTabBarItem) {
			btnBgImageView = new ImageView(activity);
			btnBgImageView.setId(ModuleHelper.BTN_BG_IMAGE_VIEW_ID);
			btnBgImageView.setImageResource(R.drawable.footertabicon_bg_default);
			
			RelativeLayout.LayoutParams btnBgImageViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			
			btnBgImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			btnLayout.addView(btnBgImageView, btnBgImageViewParams);
		}
        
        // Every button's icon uses id 1, so the id is only unique within a single button layout.
        int btnImageViewId = 1;
       
		ImageView btnImageView = new ImageView(activity);
		btnImageView.setId(btnImageViewId);
		btnImageView.setImageResource(imageResourceId);
		RelativeLayout.LayoutParams btnImageViewParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		btnImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		if (tag == ModuleHelper.BTN_SEARCH_SWITCH) {
			btnImageViewParams.topMargin = ObjectContainer.dpiToPx(15);
		}
		else if (isTab) {
			btnImageViewParams.topMargin = ObjectContainer.dpiToPx(7);
		}
		
		// Icons are tinted white under typeIsOnlyRuttchen(); a given iconColor then replaces that
		// tint, multiplied with the image's own colours.
		if (ObjectContainer.typeIsOnlyRuttchen()) {
			btnImageView.setColorFilter( android.graphics.Color.WHITE);
		}
		
		// -1 means no colour was given; as -1 is also Color.WHITE, a white tint cannot be asked
		// for through this parameter.
		if (iconColor != -1) {
			
			btnImageView.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
		}
		
		btnLayout.addView(btnImageView, btnImageViewParams);
		
		TextView btnText = null;
		
		// A label is added only for a non-empty title, in grey at 11sp, aligned to the top and
		// pushed below the icon by its margin.
		if (title != null && !title.equals("")) {
			btnText = new TextView(activity);
			btnText.setText(title);
			btnText.setTextColor(Color.parseColor("#666666"));
			btnText.setTextSize(11);
			RelativeLayout.LayoutParams btnTextParams = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT,
		            RelativeLayout.LayoutParams.WRAP_CONTENT
	        );
			btnTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			btnTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			// Label top margin: 35dp for tabs, 33dp for toolbar items, 40dp for everything else,
			// such as footer tab bar items.
			if (isTab) {
				btnTextParams.topMargin = ObjectContainer.dpiToPx(35);
			}
			else {
				btnTextParams.topMargin = (isToolBarItem ? ObjectContainer.dpiToPx(33) : ObjectContainer.dpiToPx(40));
			}
			
			
			btnLayout.addView(btnText, btnTextParams);
		}
		
		LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
		
		// Switch buttons carry a Hashtable tag with "tag" and "imageView", so the listener can
		// reach the icon directly.
		if (isSwitch) {
			Hashtable<String, Object> tagHashtable = new Hashtable<String, Object>();
			tagHashtable.put("tag", tag);
			tagHashtable.put("imageView", btnImageView);
			btnLayout.setTag(tagHashtable);
			
			// The search switch also gets an "uit" text, stored as "textView", and the whole
			// Hashtable is passed to the activity, which must be a SearchFieldsActivity or the
			// cast throws ClassCastException.
			if (tag == ModuleHelper.BTN_SEARCH_SWITCH) {
				TextView switchText = new TextView(activity);
				switchText.setText("uit");
				switchText.setTextColor(Color.parseColor("#666666"));
				switchText.setTextSize(11);
				RelativeLayout.LayoutParams switchTextParams = new RelativeLayout.LayoutParams(
			            RelativeLayout.LayoutParams.WRAP_CONTENT,
			            RelativeLayout.LayoutParams.WRAP_CONTENT
		        );
				// 15dp from the top and 65dp from the left puts the text level with the icon,
				// which also has a 15dp top margin for this tag, and to its right.
				switchTextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				switchTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				switchTextParams.topMargin = ObjectContainer.dpiToPx(15);
				switchTextParams.leftMargin = ObjectContainer.dpiToPx(65);
				btnLayout.addView(switchText, switchTextParams);
				tagHashtable.put("textView", switchText);
				SearchFieldsActivity searchFieldsActivity = (SearchFieldsActivity)activity;
				searchFieldsActivity.setSwitchHashtable(tagHashtable);
			}
		}
		else {
			btnLayout.setTag(tag);
		}
		
		linearLayout.addView(btnLayout,btnLayoutParams);
		
		Hashtable<String, Object> returnHashtable = new Hashtable<String, Object>();
		
		// For tabs the caller receives the background image, for all other buttons the icon.
		if (isTab) {
			returnHashtable.put("imageView", btnBgImageView);
		}
		else {
			returnHashtable.put("imageView", btnImageView);
		}
		
		if (btnText != null) {
			returnHashtable.put("textView", btnText);
		}
		
		
		
		return returnHashtable;
	}
	
	/**
	 * Builds a text-only bar button with id BTN_TYPE_BAR and the given tag, in the non-white
	 * colour at font size 13, centred, at least 50dp wide; fillTabBar uses it for each entry under
	 * typeIsOnlyRuttchen().
	 */
	protected static TextView getBtnWithProperty(Activity activity,View.OnClickListener clickListener,String tag,String title, boolean isTabBarItem, boolean isHome){
		TextView textView = new TextView(activity);
		textView.setText(title);
		textView.setId(ModuleHelper.BTN_TYPE_BAR);
		textView.setOnClickListener(clickListener);
		
		textView.setTextColor(ObjectContainer.getNonWhiteColor());
		
		textView.setMinimumWidth(ObjectContainer.dpiToPx(50));
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(ObjectContainer.dpiToPx(9), ObjectContainer.dpiToPx(5), ObjectContainer.dpiToPx(9), ObjectContainer.dpiToPx(5));
		ObjectContainer.setFontWithSize(activity, textView, 13);
		textView.setTag(tag);
		
		return textView;
	}
	
	
	/**
	 * Passes 0 for the background resource, which leaves the tab bar's background as it is unless
	 * typeIsOnlyRuttchen() applies.
	 */
	protected static void fillTabBar(Activity activity,View.OnClickListener clickListener,ArrayList<Hashtable<String, Object>> btnArrayList){
		fillTabBar(activity,clickListener,btnArrayList,0);
	}
	
	/**
	 * Rebuilds the bottom tab bar from btnArrayList, whose entries hold "tag" and "title",
	 * "imageResourceId" for icon buttons and an optional Integer "iconColor". The bar is hidden
	 * when the list is null or empty and shown otherwise, and the button row is added in every
	 * case.
	 */
	protected static void fillTabBar(Activity activity,View.OnClickListener clickListener,ArrayList<Hashtable<String, Object>> btnArrayList, int tabBarBackgroundResource){
		
		//TAB BAR BOTTOM LAYOUT
		RelativeLayout tabBar = (RelativeLayout) activity.findViewById(R.id.tabBar);
		// Everything inside the tab bar is removed, so all views from an earlier call are
		// replaced.
		tabBar.removeAllViews();
		LinearLayout barIconLayout = new LinearLayout(activity);
		barIconLayout.setId(ModuleHelper.BAR_ICON_LAYOUT_ID);
		RelativeLayout.LayoutParams barIconLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		
		barIconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		barIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		if (btnArrayList != null) {
			
			for (int i = 0; i < btnArrayList.size(); i++) {
				
				Hashtable<String, Object> btnHashtable = btnArrayList.get(i);
				
				// Under typeIsOnlyRuttchen() each entry becomes a coloured text button with white
				// text instead of an icon.
				if (ObjectContainer.typeIsOnlyRuttchen()) {
					TextView textView = ModuleHelper.getBtnWithProperty(activity,clickListener,(String)btnHashtable.get("tag"),(String)btnHashtable.get("title"),true, false);
					textView.setBackgroundColor(ObjectContainer.getNonWhiteColor());
					textView.setTextColor(android.graphics.Color.WHITE);
					LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
			                0,
			                LinearLayout.LayoutParams.WRAP_CONTENT
		            );
					// Width 0 with weight 1 shares the row evenly: with four entries, each button
					// takes a quarter of the width.
					textViewParams.weight=1;
					
					barIconLayout.addView(textView, textViewParams);
				}
				else {
					int iconColor = -1;
					
					if (btnHashtable.containsKey("iconColor")) {
						// The value must be an Integer, or the cast throws ClassCastException; a
						// missing key keeps -1, meaning no tint.
						iconColor = (Integer) btnHashtable.get("iconColor");
					}
					
					// The "imageResourceId" value is unboxed here, so an entry without it throws
					// NullPointerException on this path.
					ModuleHelper.addIconInBar(activity, barIconLayout, clickListener, (String)btnHashtable.get("tag"), (String)btnHashtable.get("title"), (Integer) btnHashtable.get("imageResourceId"), false, false, true, iconColor);
				}
			}
			
			// Visibility is set after the loop, so an empty list still leaves an empty row that is
			// hidden.
			if (btnArrayList.size() == 0) {
				tabBar.setVisibility(View.GONE);
			}
			else {
				tabBar.setVisibility(View.VISIBLE);
			}
				
		}
		else {
			tabBar.setVisibility(View.GONE);
		}
		
		if (ObjectContainer.typeIsOnlyRuttchen()) {
			tabBar.setBackgroundColor(ObjectContainer.getNonWhiteColor());
		}
		else {
			// 0 means no resource was given, and the existing background is kept.
			if (tabBarBackgroundResource != 0) {
				tabBar.setBackgroundResource(tabBarBackgroundResource);
			}
		}
		
		// The row is added last, after all its buttons are in place.
		tabBar.addView(barIconLayout, barIconLayoutParams);
	}
	
	/**
	 * Short form for a light background, which uses the inverse small spinner style.
	 */
	protected static void startLoading(Activity activity, LinearLayout inLinearLayout) {
		startLoading(activity, inLinearLayout, false);
	}
	/**
	 * Each call appends one more small spinner, centred with 10dp above and below, to the end of
	 * inLinearLayout; the style depends on whether the background is dark. Calls should pair with
	 * stopLoading, which removes only one spinner each time.
	 */
	protected static void startLoading(Activity activity, LinearLayout inLinearLayout, boolean onDarkBackground) {		
		ProgressBar progressBar = new ProgressBar(activity,null, onDarkBackground ? android.R.attr.progressBarStyleSmall : android.R.attr.progressBarStyleSmallInverse);
		progressBar.setId(VIEW_PROGRESS_BAR_ID);
		LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
		);
		progressBarParams.topMargin = ObjectContainer.dpiToPx(10);
		progressBarParams.bottomMargin = ObjectContainer.dpiToPx(10);
		progressBarParams.gravity = Gravity.CENTER;
		inLinearLayout.addView(progressBar, progressBarParams);
	}
	
	/**
	 * Removes the first direct child of inLinearLayout with the spinner id; if none is found
	 * nothing changes.
	 */
	protected static void stopLoading(LinearLayout inLinearLayout) {
		for(int i=0; i< inLinearLayout.getChildCount(); i++) {
			if (inLinearLayout.getChildAt(i).getId() == VIEW_PROGRESS_BAR_ID) {
				inLinearLayout.removeViewAt(i);
				// Stopping at the first match removes exactly one spinner and avoids reading
				// indices that shifted after removeViewAt.
				break;
			}
		}
	}
}
