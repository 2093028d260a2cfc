/*
 * Shows the damage photos of one car in a swipeable pager, together with the damage rows and
 * acceptability label of the group that the current photo belongs to. The groups come sorted from
 * ObjectContainer.sortDamage, and each group's imageArray is flattened in order into one path
 * list, so a pager position is a running index across groups. Each page change reruns
 * setViewState, which finds the group holding that index; when the group changes,
 * currentGroupUpdated redraws its rows. getStatistics supplies the counts for the header, the
 * photo label and the arrows. Placeholder pages (NO_IMAGE_URL) are not counted as photos.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DamageDetailActivity extends Activity implements View.OnClickListener {

	private String licenceNr;
	/**
	 * Groups in display order; every index calculation here walks it the same way, summing
	 * imageArray lengths, so it must stay unchanged after onCreate.
	 */
	private ArrayList<JSONObject> damageItemList;
	/**
	 * Index into damageItemList of the group holding the current page; it is 0 until the group
	 * search or a page change sets it.
	 */
	private int currentGroup;

	private final String STATS_KEY_IMAGES = "STATS_KEY_IMAGES";
	private final String STATS_KEY_INCIDENTS = "STATS_KEY_INCIDENTS";
	private final String STATS_KEY_REAL_IMAGES = "STATS_KEY_REAL_IMAGES";
	private final String STATS_KEY_CURRENT_REAL_IMAGE = "STATS_KEY_CURRENT_REAL_IMAGE";
	private final String STATS_KEY_CURRENT_GROUP_IMAGE = "STATS_KEY_CURRENT_INCIDENT_IMAGE";
	private final String STATS_KEY_CURRENT_GROUP_IMAGES_TOTAL = "STATS_KEY_CURRENT_INCIDENT_IMAGES_TOTAL";
	/**
	 * Passed to sortDamage and compared against page paths: pages with this path get no "foto N"
	 * label and are left out of the photo counts.
	 */
	private final String NO_IMAGE_URL = "file:///android_asset/no_image_800x600.png";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the app state check fails, this returns before setContentView, so the activity
		// shows no content.
		if (!ObjectContainer.isAppStateValid(this)) {
			return;
		}

		ObjectContainer.checkOrientation(this);
		ObjectContainer.setAnimation(this);

		setContentView(R.layout.damage_detail_activity);

		HashMap<String, Object> object = (HashMap<String, Object>) getIntent().getExtras().getSerializable("object");
		licenceNr = (String) object.get("licenceNrForDisplay");

		findViewById(R.id.closeTextView).setOnClickListener(this);

		ImageViewPager imageViewPager = (ImageViewPager) findViewById(R.id.imageViewPager);
		ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter();
		final ArrayList<String> imagePathList = new ArrayList<String>();
		// Flattening in group order makes page i the i-th image overall; for example, groups with
		// 2 and 3 images give pages 0-1 and 2-4.
		damageItemList = ObjectContainer.sortDamage(object, NO_IMAGE_URL);
		for (int cntDamageItem = 0; cntDamageItem < damageItemList.size(); cntDamageItem++) {
			JSONObject damageItemGroup = damageItemList.get(cntDamageItem);
			JSONArray imageArray = damageItemGroup.optJSONArray("imageArray");
			for (int cntImage = 0; cntImage < imageArray.length(); cntImage++) {
				String imagePath = imageArray.optString(cntImage);
				imagePathList.add(imagePath);
			}
		}

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int widthPx = displayMetrics.widthPixels;
		// The viewer area is half the screen height, reduced by 33dp except on small screens; for
		// example, 1920px high gives 960px less 33dp.
		int heightPx = displayMetrics.heightPixels / 2;

		heightPx -= ObjectContainer.dpiToPx(ObjectContainer.isSmallScreen() ? 0 : 33); // afhankelijk van schermgrootte

		AssetManager mgr = getAssets();

		String htmlChanged = "";
		try {
			InputStream is = mgr.open("photo_viewer.html");
			BufferedInputStream in = new BufferedInputStream(is);

			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			// Reads the asset one byte at a time into memory; toString then decodes the bytes with
			// the platform default charset.
			int result = in.read();
			while (result != -1) {
				byte b = (byte) result;
				buf.write(b);
				result = in.read();
			}
			in.close();

			htmlChanged = buf.toString();

			// A viewer narrower than it is tall fits images to full width with automatic height;
			// otherwise it fits them to full height. The patterns are case-sensitive, so
			// widthInput does not match inside winWidthInput.
			if (widthPx < heightPx) {
				htmlChanged = htmlChanged.replaceAll("widthInput", "100%");
				htmlChanged = htmlChanged.replaceAll("heightInput", "auto");
			} else {
				htmlChanged = htmlChanged.replaceAll("widthInput", "auto");
				htmlChanged = htmlChanged.replaceAll("heightInput", "100%");
			}

			// The window size placeholders get dp values converted from the pixel sizes computed
			// above.
			htmlChanged = htmlChanged.replaceAll("winHeightInput", String.valueOf(ObjectContainer.pxToDpi(heightPx)));
			htmlChanged = htmlChanged.replaceAll("winWidthInput", String.valueOf(ObjectContainer.pxToDpi(widthPx)));
		} catch (IOException e) {
			e.printStackTrace();
		}

		imagePagerAdapter.init(this, imagePathList, htmlChanged);
		imageViewPager.setAdapter(imagePagerAdapter);

		imageViewPager.setPageMargin(ObjectContainer.dpiToPx(5));
		imageViewPager.setOffscreenPageLimit(0);
		// setViewState runs on every scroll callback as well as on selection, and each time it
		// recomputes everything from getCurrentItem.
		imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				setViewState();
			}

			@Override
			public void onPageSelected(int position) {
				setViewState();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		SpannableString previousContent = new SpannableString("<");
		findViewById(R.id.previousTextView).setOnClickListener(this);
		((TextView) findViewById(R.id.previousTextView)).setText(previousContent);

		SpannableString nextContent = new SpannableString(">");
		((TextView) findViewById(R.id.nextTextView)).setText(nextContent);
		findViewById(R.id.nextTextView).setOnClickListener(this);

		String activeGroupNo = getIntent().getExtras().getString("activeGroupNo");
		int imageCounter = 0;
		// Finds the group named by activeGroupNo and sums the images of the groups before it,
		// which gives that group's first page. With groups of 2 and 3 images and the third group
		// active, imageCounter is 5. If no group matches, currentGroup keeps its value and
		// imageCounter becomes the total image count.
		for (int cntDamageItem = 0; cntDamageItem < damageItemList.size(); cntDamageItem++) {
			JSONObject damageItemGroup = damageItemList.get(cntDamageItem);
			if (damageItemGroup.optString("groupNo").equals(activeGroupNo)) {
				currentGroup = cntDamageItem;
				break;
			} else {
				JSONArray imageArray = damageItemGroup.optJSONArray("imageArray");
				imageCounter += imageArray.length();
			}
		}

		TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
		HashMap<String,Integer> statsMap = getStatistics();
		String incidentString = "";
		// The counts come from getStatistics: distinct incident numbers, and pages that are not
		// the placeholder.
		if (statsMap.get(STATS_KEY_INCIDENTS) == 1) {
			incidentString = "1 incident";
		} else {
			incidentString = String.valueOf(statsMap.get(STATS_KEY_INCIDENTS)) + " incidenten";
		}

		String imageString = "";
		int imageCount = statsMap.get(STATS_KEY_REAL_IMAGES);
		if (imageCount == 0) {
			imageString = "geen foto's";
		} else if (imageCount == 1) {
			imageString = "1 foto";
		} else {
			imageString = imageCount + " foto's";
		}

		headerTextView.setText(licenceNr + " - " + incidentString + ", " + imageString);

		// Jumps to the first page of the active group. currentGroup was already set by the search
		// above, so its rows are drawn directly.
		imageViewPager.setCurrentItem(imageCounter);

		currentGroupUpdated();

		// Selecting page 0 while the pager is already there reports no page selection, so the
		// labels and arrows are set here instead.
		if (imageCounter == 0) {
			setViewState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ObjectContainer.trackPage(this, "schade detailscherm");
	}

	/**
	 * Walks the flattened pages to find which group holds getCurrentItem, and redraws the rows
	 * only when that group differs from currentGroup. It then sets the photo label and hides an
	 * arrow at either end.
	 */
	private void setViewState() {
		ImageViewPager imageViewPager = (ImageViewPager) findViewById(R.id.imageViewPager);
		int imageCounter = 0;
		for (int cntDamageItem = 0; cntDamageItem < damageItemList.size(); cntDamageItem++) {
			JSONObject damageItemGroup = damageItemList.get(cntDamageItem);
			JSONArray imageArray = damageItemGroup.optJSONArray("imageArray");

			for (int cntImage = 0; cntImage < imageArray.length(); cntImage++) {
				if (imageViewPager.getCurrentItem() == imageCounter) {
					boolean currentGroupUpdated = false;
					if (currentGroup != cntDamageItem) {
						currentGroupUpdated = true;
					}
					currentGroup = cntDamageItem;

					if (currentGroupUpdated) {
						currentGroupUpdated();
					}
				}
				imageCounter++;
			}
		}

		HashMap<String,Integer> statsMap = getStatistics();

		TextView imageCurrentTextView = (TextView) findViewById(R.id.imageCurrentTextView);
		ArrayList<String> imagePathList = ((ImagePagerAdapter) imageViewPager.getAdapter()).getImagePathList();
		// The label shows the 1-based position among real photos; for example, paths [photo,
		// placeholder, photo] on page 2 give "foto 2", and page 1 shows nothing.
		if (imagePathList.get(imageViewPager.getCurrentItem()).equals(NO_IMAGE_URL)) {
			imageCurrentTextView.setText("");
		} else {
			imageCurrentTextView.setText("foto " + (statsMap.get(STATS_KEY_CURRENT_REAL_IMAGE) + 1));
		}

		// The previous arrow hides only when no real photo comes before the current page and that
		// page lies in the first group.
		if ((statsMap.get(STATS_KEY_CURRENT_REAL_IMAGE) == 0) && (currentGroup == 0)) {
			findViewById(R.id.previousTextView).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.previousTextView).setVisibility(View.VISIBLE);
		}

		// The next arrow hides when the current page is at or past the last real photo and lies in
		// the last group; with 4 real photos, it hides at real index 3 in the last group.
		if (((statsMap.get(STATS_KEY_CURRENT_REAL_IMAGE) + 1) >= statsMap.get(STATS_KEY_REAL_IMAGES)) && ((currentGroup + 1) == damageItemList.size())) {
			findViewById(R.id.nextTextView).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.nextTextView).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears and refills damageRowsLayout with one row per itemArray entry of currentGroup, then
	 * writes the incident label. It passes 10dp as the last argument for the first row and 0 for
	 * the rest; missing fields become empty strings.
	 */
	private void currentGroupUpdated() {
		LinearLayout damageRowsLayout = (LinearLayout) findViewById(R.id.damageRowsLayout);
		damageRowsLayout.removeAllViews();

		String incidentNo = "";
		String isAcceptable = "";

		for (int cntDamageItem = 0; cntDamageItem < damageItemList.size(); cntDamageItem++) {
			JSONObject damageItemGroup = damageItemList.get(cntDamageItem);
			if (cntDamageItem == currentGroup) {
				incidentNo = damageItemGroup.optString("incidentNo");
				isAcceptable = damageItemGroup.optString("isAcceptable");

				JSONArray damageItemGroupItemArray = damageItemGroup.optJSONArray("itemArray");

				for (int cntItem = 0; cntItem < damageItemGroupItemArray.length(); cntItem++) {
					JSONObject damageItemJSON = damageItemGroupItemArray.optJSONObject(cntItem);
					String partName = damageItemJSON.optString("partName", "");
					String damageType = damageItemJSON.optString("damageType", "");
					String remarks = damageItemJSON.optString("remarks", "");
					ObjectContainer.addDamageRow(this, R.id.damageRowsLayout, partName, damageType, remarks, null, cntItem == 0 ? ObjectContainer.dpiToPx(10) : 0);
				}
			}
		}

		TextView incidentCurrentTextView = (TextView) findViewById(R.id.incidentCurrentTextView);
		TextView incidentCurrentTextView2 = (TextView) findViewById(R.id.incidentCurrentTextView2);

		String incidentCurrentText = " #" + incidentNo;
		// Only the exact string "true" counts as acceptable; any other value, including an empty
		// one, gives the "niet acceptabele" text.
		if (isAcceptable.equals("true")) {
			incidentCurrentText = "acceptabele schade" + incidentCurrentText;
		} else {
			incidentCurrentText = "niet acceptabele schade" + incidentCurrentText;
		}

		incidentCurrentTextView.setText(incidentCurrentText);

		// second label fades out to draw attention to the group change
		incidentCurrentTextView2.setText(incidentCurrentText);
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		// fillAfter keeps the second label fully transparent once the one-second fade ends.
		animation.setFillAfter(true);
		animation.setDuration(1000);
		animation.setInterpolator(new AccelerateInterpolator(2.0f));
		animation.setRepeatCount(0);
		incidentCurrentTextView2.startAnimation(animation);
	}

	/**
	 * Recomputes every count from damageItemList and the pager position on each call; nothing is
	 * cached between calls.
	 */
	private HashMap<String,Integer> getStatistics() {
		HashMap<String,Integer> statsMap = new HashMap<String,Integer>();

		ImageViewPager imageViewPager = (ImageViewPager) findViewById(R.id.imageViewPager);
		int currentGroupImageIndex = 0;
		int currentGroupImagesTotal = 0;
		int imageCounter = 0;
		ArrayList<String> incidentNoList = new ArrayList<String>();

		for (int cntDamageItem = 0; cntDamageItem < damageItemList.size(); cntDamageItem++) {
			JSONObject damageItemGroup = damageItemList.get(cntDamageItem);
			JSONArray imageArray = damageItemGroup.optJSONArray("imageArray");

			String incidentNo = damageItemGroup.optString("incidentNo");
			if (!incidentNoList.contains(incidentNo)) {
				incidentNoList.add(incidentNo);
			}

			for (int cntImage = 0; cntImage < imageArray.length(); cntImage++) {
				if (cntDamageItem == currentGroup) {
					// Counts the current group's images on pages before the current one, which
					// gives the page's index inside its group.
					if (imageViewPager.getCurrentItem() > imageCounter) {
						currentGroupImageIndex++;
					}
					currentGroupImagesTotal++;
				}
				imageCounter++;
			}
		}

		ArrayList<String> imagePathList = ((ImagePagerAdapter) imageViewPager.getAdapter()).getImagePathList();
		int currentRealImageCounter = 0;
		int realImagesCounter = 0;
		// currentRealImageCounter takes the number of real photos before the current page; on a
		// placeholder page that equals the index the next real photo would have.
		for (int cntImage = 0; cntImage < imagePathList.size(); cntImage++) {
			String imagePath = imagePathList.get(cntImage);
			if (cntImage == imageViewPager.getCurrentItem()) {
				currentRealImageCounter = realImagesCounter;
			}
			if (!imagePath.equals(NO_IMAGE_URL)) {
				realImagesCounter++;
			}
		}

		statsMap.put(STATS_KEY_CURRENT_REAL_IMAGE, currentRealImageCounter);
		statsMap.put(STATS_KEY_REAL_IMAGES, realImagesCounter);
		statsMap.put(STATS_KEY_INCIDENTS, incidentNoList.size());
		statsMap.put(STATS_KEY_IMAGES, imageCounter);
		statsMap.put(STATS_KEY_CURRENT_GROUP_IMAGE, currentGroupImageIndex);
		statsMap.put(STATS_KEY_CURRENT_GROUP_IMAGES_TOTAL, currentGroupImagesTotal);
		return statsMap;
	}

	@Override
	public void onClick(View v) {
		// Closing returns RESULT_OK with an empty extras bundle, then finishes through
		// ObjectContainer.
		if (v.getId() == R.id.closeTextView) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			ObjectContainer.finishAndSetAnimation(DamageDetailActivity.this);
		}
		else if (v.getId() == R.id.previousTextView) {
			ImageViewPager imageViewPager = (ImageViewPager) findViewById(R.id.imageViewPager);
			// Moving the pager fires the page change listener, which then updates the group, label
			// and arrows.
			imageViewPager.setCurrentItem(imageViewPager.getCurrentItem() - 1);
		}
		else if (v.getId() == R.id.nextTextView) {
			ImageViewPager imageViewPager = (ImageViewPager) findViewById(R.id.imageViewPager);
			imageViewPager.setCurrentItem(imageViewPager.getCurrentItem() + 1);
		}
	}

}
