/*
 * Drives the dealer's stock list, its filter form and a car's detail screen under Robolectric,
 * against the stub server held in driver.server, which the tests page, stop and restart. Each test
 * enters through stock, which saves a dealer, launches home and opens the stock list from the
 * dealer menu; after that, screens follow one another through driver.startNext and driver.finish.
 * Views are found by walking the window with find, mostly by the tag of a bar button or by the id
 * shared by result cells, whose tag is the car's HashMap with its objectID. Dialogs are read with
 * latestDialog and answered through pick, pickRange and type.
 */
package nl.brivilio.autoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchAndDetailTest {

	private AppDriver driver;
	private Application app;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void stockListShowsTotalLoadsNextPageAtItsEndSortsAndRetriesAfterError() throws Exception {
		// Pages of at most four, so the six cars need two requests.
		driver.server.setMaxPageSize(4);
		SearchResultsActivity results = stock("autovandijk");
		// The total counts all six cars even though only the first page is shown.
		assertEquals("6 auto's gevonden", text(results, R.id.totalTextView));
		assertEquals(4, ids(results).size());
		// a dealer profile without the recently-added setting still lists the next page
		ObjectContainer.getDealerProfile().remove("recentlyAddedDays");
		scrollToEnd(results, 6);
		// Rows keep the server's order across both pages.
		assertEquals(Arrays.asList("1003", "1006", "1004", "1002", "1005", "1001"), ids(results));

		// The port is kept so that a server restarted on it is reached at the same address.
		int port = driver.server.port();
		driver.server.stop();
		bar(results, ModuleHelper.BTN_SORT).performClick();
		pick(latestDialog(), "Prijs van hoog naar laag");
		// With the server down, the sort's reload ends in the error layout instead of a list.
		AppDriver.waitFor(() -> results.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
		driver.server = StubServer.start(port);
		// Tapping the error layout retries the same sorted request.
		results.findViewById(R.id.errorLayout).performClick();
		waitForRows(results, 6);
		assertEquals(Arrays.asList("1006", "1005", "1003", "1001", "1004", "1002"), ids(results));
	}

	@Test
	@Config(qualifiers = "h300dp") // a short screen, so that a list of one row can be scrolled
	public void sortPlateSearchAndNewFilterStartTheirListAtTheFirstPage() {
		// One car per page, so every row needs its own scroll and request.
		driver.server.setMaxPageSize(1);
		SearchResultsActivity results = stock("autovandijk");
		// All six rows are loaded first, so the shorter lists below show that each action
		// restarted at page one.
		scrollToEnd(results, 6);

		bar(results, ModuleHelper.BTN_SORT).performClick();
		pick(latestDialog(), "Prijs van laag naar hoog");
		// Exactly two rows after scrolling, so the sorted list replaced the six instead of adding
		// to them.
		scrollToEnd(results, 2);
		assertEquals(Arrays.asList("1002", "1004"), ids(results));

		bar(results, ModuleHelper.BTN_SEARCH_KENTEKEN).performClick();
		type(latestDialog(), "p");
		scrollToEnd(results, 2);
		assertEquals(Arrays.asList("1003", "1005"), ids(results));

		SearchFieldsActivity fields = filterForm(results);
		row(fields, SearchFieldsActivity.FILTER_ITEM_TAG_MERK).performClick();
		pick(latestDialog(), "Volkswagen");
		// The brand dialog is confirmed with its positive button before the search runs.
		AppDriver.click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		fields.findViewById(R.id.searchBtn1Layout).performClick();
		driver.finish(fields, results);
		// Four cars of the picked brand, loaded one page at a time.
		scrollToEnd(results, 4);
		assertEquals(Arrays.asList("1006", "1002", "1005", "1001"), ids(results));
	}

	@Test
	public void filterFormStartsFromSavedChoicesAndTheListReloadsWithItsFilter() {
		// Choices left from an earlier visit to the form.
		app.getSharedPreferences("searchDict", Context.MODE_PRIVATE).edit().putString("merk", "Volkswagen")
				.putString("prijs", "€ 10.000-€ 20.000").commit();
		SearchResultsActivity results = stock("autovandijk");
		SearchFieldsActivity fields = filterForm(results);
		// The brand and model choices load in the background; the dialogs below need them.
		AppDriver.waitFor(() -> ObjectContainer.brandModelList != null);
		row(fields, SearchFieldsActivity.FILTER_ITEM_TAG_MERK).performClick();
		assertEquals(Arrays.asList("Ford", "Toyota", "Volkswagen"), items(latestDialog().getListView()));
		latestDialog().dismiss();
		row(fields, SearchFieldsActivity.FILTER_ITEM_TAG_MODEL).performClick();
		// The model choices shown while Volkswagen is the saved brand.
		assertEquals(Arrays.asList("Golf", "ID.3", "Polo", "Tiguan"), items(latestDialog().getListView()));
		latestDialog().dismiss();

		row(fields, SearchFieldsActivity.FILTER_ITEM_TAG_PRIJS).performClick();
		// Only the tot side changes, to its tenth entry; the vanaf value stays as saved.
		pickRange(1, 9);
		assertEquals("€ 10.000-€ 25.000", selected(fields, SearchFieldsActivity.FILTER_ITEM_TAG_PRIJS));
		// Advanced rows are not in the form until the type bar switch is turned on.
		assertEquals(null, row(fields, SearchFieldsActivity.FILTER_ITEM_TAG_CARROSSERIE));
		fields.findViewById(ModuleHelper.BTN_TYPE_BAR_SWITCH).performClick(); // advanced rows on
		assertTrue(row(fields, SearchFieldsActivity.FILTER_ITEM_TAG_CARROSSERIE) != null);
		row(fields, SearchFieldsActivity.FILTER_ITEM_TAG_VESTIGING).performClick();
		pick(latestDialog(), "Van Dijk Amersfoort");
		fields.findViewById(R.id.searchBtn1Layout).performClick();
		driver.finish(fields, results);
		waitForRows(results, 1);
		assertEquals(Arrays.asList("1002"), ids(results));
		// The total line switches to the singular for one car.
		assertEquals("1 auto gevonden", text(results, R.id.totalTextView));

		fields = filterForm(results);
		// The form reopens with the branch chosen for the last search.
		assertEquals("Van Dijk Amersfoort", selected(fields, SearchFieldsActivity.FILTER_ITEM_TAG_VESTIGING));
		fields.findViewById(R.id.searchBtn2Layout).performClick();
		// Clearing asks for confirmation; only the positive button empties the fields.
		AppDriver.click(AppDriver.waitForDialog("Wilt u alle velden leegmaken?"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", selected(fields, SearchFieldsActivity.FILTER_ITEM_TAG_MERK) + selected(fields, SearchFieldsActivity.FILTER_ITEM_TAG_PRIJS)
				+ selected(fields, SearchFieldsActivity.FILTER_ITEM_TAG_VESTIGING));
	}

	@Test
	public void carDetailShowsItsTabsAndOffersNotesShareContactFavouriteAndPriceAlert() {
		SearchResultsActivity results = stock("autovandijk");
		ItemDetailActivity detail = openCar(results, "1002");
		String info = texts(detail.findViewById(R.id.kenmerkenLayout));
		// texts ends each TextView with a newline, so label and value show up as alternate lines.
		assertTrue(info, info.contains("Kenteken\nRT-884-D\nBouwjaar\n2018\n") && info.endsWith("Locatie\nAmersfoort\n"));
		bar(detail, ModuleHelper.BTN_TAB2).performClick();
		((GridView) detail.findViewById(R.id.gridViewPhotos)).performItemClick(null, 1, 1);
		assertEquals("Foto 2 van 2", text(driver.startNext(detail), R.id.pageTitleTextView));
		bar(detail, ModuleHelper.BTN_TAB3).performClick();
		assertEquals("Airconditioning\nBluetooth", text(detail, R.id.tab3TextView));

		bar(detail, ModuleHelper.BTN_NOTES).performClick();
		type(latestDialog(), "Proefrit zaterdag");
		// Notes are kept in the objectNotes preferences under the car's objectID.
		assertEquals("Proefrit zaterdag", app.getSharedPreferences("objectNotes", Context.MODE_PRIVATE).getString("1002", null));
		bar(detail, ModuleHelper.BTN_SHARE).performClick();
		// The share goes out as a chooser; its EXTRA_INTENT is the send itself.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("'Volkswagen Polo 1.0 TSI Comfortline' gevonden. http://autovandijk.dealerhost.example/1002"));
		bar(detail, ModuleHelper.BTN_CONTACT).performClick();
		// The contact button opens a popup window rather than a dialog, so its content view is
		// read.
		String contact = texts(shadowOf(app).getLatestPopupWindow().getContentView());
		assertTrue(contact, contact.contains("Hogeweg 88"));

		// The price alert needs a push token, which the push service has not given yet.
		bar(detail, ModuleHelper.BTN_PRIJS_VOLGEN).performClick();
		AppDriver.click(AppDriver.waitForDialog("De alert kon niet worden ingesteld. Controlleer via instellingen of uw apparaat alerts voor deze app toestaat en probeer het opnieuw."), AlertDialog.BUTTON_POSITIVE);
		// Hands the app a push token the way the push service would.
		AppDriver.register("tok");
		AppDriver.waitFor(() -> ObjectContainer.isPushTokenRegistered(detail));
		// Making a car a favourite is what offers the price alert here.
		detail.findViewById(R.id.bookmarkLayout).performClick();
		assertEquals("Mijn favoriet", text(detail, R.id.bookmarkTextView));
		AppDriver.click(AppDriver.waitForDialog("Wilt u een alert ontvangen wanneer de prijs voor deze auto wijzigt?"), AlertDialog.BUTTON_POSITIVE);
		AppDriver.click(AppDriver.waitForDialog("U ontvangt een alert als de prijs wordt gewijzigd."), AlertDialog.BUTTON_POSITIVE);
		String device = app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceID", null);
		// The server lists the ids this device follows, found by the deviceID stored in settings.
		assertEquals("[1002]", driver.server.objectPushes(device).toString());
		bar(detail, ModuleHelper.BTN_PRIJS_VOLGEN).performClick();
		// A second tap on the same button stops following, and the server list is empty again.
		AppDriver.click(AppDriver.waitForDialog("U ontvangt geen alert meer als de prijs wordt gewijzigd."), AlertDialog.BUTTON_POSITIVE);
		assertEquals("[]", driver.server.objectPushes(device).toString());

		bar(detail, ModuleHelper.BTN_BACK).performClick();
		driver.finish(detail, results);
		bar(results, ModuleHelper.BTN_BOOKMARKS).performClick();
		SearchResultsActivity favourites = driver.startNext(results);
		waitForRows(favourites, 1);
		// The favourites list opens from the stock list and holds only the bookmarked car.
		assertEquals(Arrays.asList("1002"), ids(favourites));
	}

	// ---- the user's way in, and the outside programs the test plays ----

	/** Opens the dealer's stock the way the user does: home, "Mijn dealer", "Aanbod". */
	private SearchResultsActivity stock(String dealer) {
		// The dealer is saved before launch, so home and the dealer menu start with it.
		driver.saveDealer(dealer);
		MainActivity main = driver.launch();
		// The extras the home screen's "Mijn dealer" (MainActivity BTN_MIJN_DEALER) starts the dealer menu with.
		GebruikOnderhoudActivity menu = Robolectric.buildActivity(GebruikOnderhoudActivity.class,
				new Intent(main, GebruikOnderhoudActivity.class).putExtra("type", GebruikOnderhoudActivity.TYPE_MIJN_DEALER)).setup().get();
		menu.findViewById(10).performClick(); // the "Aanbod" icon
		SearchResultsActivity results = driver.startNext(menu);
		// The big progress bar hides once the first page has been shown.
		AppDriver.waitFor(() -> results.findViewById(R.id.progressBarBig).getVisibility() == View.GONE);
		return results;
	}

	private SearchFieldsActivity filterForm(SearchResultsActivity results) {
		bar(results, ModuleHelper.BTN_FILTER).performClick();
		return driver.startNext(results);
	}

	private ItemDetailActivity openCar(SearchResultsActivity results, String id) {
		// Matches the result cell whose tag map has this objectID; get(0) throws if that car is
		// not on screen.
		find(results.findViewById(R.id.resultLayout), v -> v.getId() == ObjectContainer.RESULT_CELL_ID && id.equals(((HashMap<?, ?>) v.getTag()).get("objectID"))).get(0)
				.performClick();
		return driver.startNext(results);
	}

	// ---- views and dialogs ----

	private static List<View> find(View root, Predicate<View> test) {
		List<View> found = new ArrayList<View>();
		// Pre-order walk: a view comes before its children, and a match does not stop the walk
		// into its children.
		if (test.test(root)) found.add(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), test));
		return found;
	}

	private static View bar(Activity activity, String tag) {
		// The first bar button with this tag anywhere in the window; get(0) throws if there is
		// none.
		return find(activity.getWindow().getDecorView(), v -> v.getId() == ModuleHelper.BTN_TYPE_BAR && tag.equals(v.getTag())).get(0);
	}

	private static List<String> ids(Activity activity) {
		List<String> ids = new ArrayList<String>();
		// Ids in screen order, which the ordering assertions depend on.
		for (View row : find(activity.findViewById(R.id.resultLayout), v -> v.getId() == ObjectContainer.RESULT_CELL_ID)) ids.add((String) ((HashMap<?, ?>) row.getTag()).get("objectID"));
		return ids;
	}

	private static void waitForRows(Activity activity, int count) {
		// A row count taken while the progress bar still shows could be stale, so both conditions
		// must hold together.
		AppDriver.waitFor(() -> activity.findViewById(R.id.progressBarBig).getVisibility() == View.GONE && ids(activity).size() == count);
	}

	/** Scrolls the list down, as the user does, until it holds count rows. */
	private static void scrollToEnd(SearchResultsActivity results, int count) {
		ScrollView scrollView = (ScrollView) results.findViewById(R.id.contentLayoutObservableScrollView);
		AppDriver.waitFor(() -> {
			// Stops only once enough rows are there and no page is still loading, so a page in
			// flight cannot be missed.
			if (ids(results).size() >= count && results.findViewById(R.id.loadingLayout).getVisibility() == View.GONE) return true;
			// Each poll scrolls far past the end, which is what makes the list fetch its next
			// page.
			scrollView.scrollBy(0, 10000);
			return false;
		});
		// Must be exact: a list that loaded more rows than expected fails here.
		assertEquals(count, ids(results).size());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		// Text of each TextView in walk order, each followed by a newline.
		for (View v : find(root, v -> v instanceof TextView)) sb.append(((TextView) v).getText()).append('\n');
		return sb.toString();
	}

	private static View row(SearchFieldsActivity fields, int tag) {
		// Filter rows are looked up with their int tag used as a view id, within the filter items
		// layout only; a row that is not shown gives null.
		return fields.findViewById(R.id.filterItemsLayout).findViewById(tag);
	}

	private static String selected(SearchFieldsActivity fields, int tag) {
		return ((TextView) row(fields, tag).findViewById(379)).getText().toString();
	}

	private static AlertDialog latestDialog() {
		// Idles first, so a dialog opened by the last click is already the latest.
		AppDriver.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		// Entries as the adapter holds them, turned to text by String.valueOf.
		for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
		return items;
	}

	/** Taps the list entry with that text. */
	private static void pick(AlertDialog dialog, String item) {
		// Position of the entry with exactly this text, clicked as if tapped.
		int position = items(dialog.getListView()).indexOf(item);
		dialog.getListView().performItemClick(null, position, position);
		AppDriver.idle();
	}

	/** Taps an entry of the "vanaf" (side 0) or "tot" (side 1) list of a range dialog, then OK. */
	private static void pickRange(int side, int position) {
		AlertDialog dialog = latestDialog();
		((ListView) find(dialog.getWindow().getDecorView(), v -> v instanceof ListView && ((ListView) v).getAdapter() instanceof FilterItemListAdapter)
				.get(side)).performItemClick(null, position, position);
		AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** Types text in an input dialog and confirms it. */
	private static void type(AlertDialog dialog, String text) {
		((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText(text);
		// Confirms with the positive button, after the text is set in the first EditText the
		// dialog holds.
		AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
	}
}
