/*
 * Starts SearchActivity with Robolectric and drives its text field, search button, history list
 * and options menu, reading started intents and toasts through shadows. The search intent is then
 * opened in Gallery, which loads from the stub server sServer. openGallery waits until the feed is
 * idle, and shownIds reads the ids of the first media set in shown order. SearchHistory is a
 * singleton whose contents are saved; restartApp drops the in-memory instance so the next
 * getInstance reads the saved copy, as after a relaunch. The two id lists fix the order of the
 * same four results under the popular and recent sorts.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.velrelor.util.SearchHistory;
import com.velrelor.views.SearchBar;
import com.velrelor.wallpapers.datasource.pattaya.PattayaDataSource;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search: the search screen's bar and history, and the gallery on the server's results for a
 * keyword, with its Sort menu.
 */
public class SearchActivityTest extends AppTestCase {
	// Titles with "sunset" in stubs/catalogue.txt; popular = views + 3 downloads + 5 sets.
	private static final List<Long> SUNSET_POPULAR = Arrays.asList(1023L, 1002L, 1020L, 1006L);
	/**
	 * The same four ids, in recent order.
	 */
	private static final List<Long> SUNSET_RECENT = Arrays.asList(1002L, 1006L, 1023L, 1020L);

	/**
	 * setup takes the activity through create, start and resume.
	 */
	private static SearchActivity start() {
		return Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	private static EditText field(SearchActivity activity) {
		return (EditText) activity.findViewById(R.id.et_search);
	}

	private static ListView history(SearchActivity activity) {
		return (ListView) activity.findViewById(R.id.lv_search);
	}

	/**
	 * Reads adapter items rather than child views, so no layout is needed.
	 */
	private static List<String> shown(ListView list) {
		final List<String> keywords = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			keywords.add((String) list.getAdapter().getItem(i));
		}
		return keywords;
	}

	/** As after the app is started again: the history is read anew from what was saved. */
	private static void restartApp() {
		// Clears the static instance by reflection, so the next getInstance builds a new one from
		// what was saved.
		ReflectionHelpers.setStaticField(SearchHistory.class, "sInstance", null);
	}

	private static Gallery openGallery(Intent intent) {
		final Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
		waitFor(() -> gallery.getFeed().isIdle());
		return gallery;
	}

	private static List<Long> shownIds(Gallery gallery) {
		final List<Long> ids = new ArrayList<Long>();
		// Only the first media set is read.
		final MediaSet set = gallery.getFeed().getMediaSets().get(0);
		for (MediaItem item : set.getItems()) {
			ids.add(item.mId);
		}
		return ids;
	}

	@Test
	public void searchKeyOpensTheGalleryOnTheServersResults() {
		final SearchActivity activity = start();
		// The keyword has spaces around it: the intent's key is compared after trimming, and the
		// history must hold "sunset" with no spaces.
		field(activity).setText(" sunset ");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		// The intent SearchActivity asked to start; it is not run, so it is opened by hand below.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Gallery.class.getName(), intent.getComponent().getClassName());
		assertEquals(Gallery.ACTION_VIEW_ONLINE_WALLPAPERS, intent.getAction());
		assertTrue(intent.getBooleanExtra("search", false));
		assertEquals("sunset", intent.getStringExtra("key").trim());
		// A search with no chosen order uses the popular sort.
		assertEquals("popular", intent.getStringExtra("sort_order"));
		assertEquals(Arrays.asList("sunset"), SearchHistory.getInstance().getHistory());

		final Gallery gallery = openGallery(intent);
		assertEquals(SUNSET_POPULAR, shownIds(gallery));
		// The request log is the failure message; at least one search request must carry
		// sort=popular.
		assertTrue(sServer.getRequests().toString(), sServer.getRequests().stream()
				.anyMatch(r -> r.startsWith("GET /wallpapers/search?") && r.contains("sort=popular")));
	}

	@Test
	public void emptyKeywordShowsAnErrorForTwoSecondsOrUntilTheNextEdit() {
		final SearchActivity activity = start();
		final EditText field = field(activity);
		final String error = activity.getString(R.string.error_message_empty_keyword_search);
		// A keyword of spaces only counts as empty.
		field.setText("   ");
		activity.findViewById(R.id.ib_search).performClick();

		assertEquals(error, String.valueOf(field.getError()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(SearchHistory.getInstance().getHistory().isEmpty());
		// After 1900 ms the error is still shown; 100 ms more reaches 2000 ms and clears it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(error, String.valueOf(field.getError()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(field.getError());

		// The keyboard's search action on an empty field shows the same error, and the next edit
		// clears it before the timeout.
		field.setText("");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(error, String.valueOf(field.getError()));
		field.append("o");
		assertNull(field.getError());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void historyLastsAcrossRunsSearchesAgainAndClearsForGood() {
		final ActivityController<SearchActivity> first = Robolectric.buildActivity(SearchActivity.class).setup();
		field(first.get()).setText("owl");
		first.get().findViewById(R.id.ib_search).performClick();
		field(first.get()).setText("lion");
		first.get().findViewById(R.id.ib_search).performClick();
		// The first activity is taken through pause, stop and destroy before the restart.
		first.pause().stop().destroy();

		restartApp();
		final SearchActivity second = start();
		// Newest first: lion was searched after owl.
		assertEquals(Arrays.asList("lion", "owl"), shown(history(second)));
		// Tapping history position 1 runs the search for owl again.
		shadowOf(history(second)).performItemClick(1);
		assertEquals("owl", shadowOf(second).getNextStartedActivity().getStringExtra("key"));

		second.openOptionsMenu();
		// Clear history is the first item in the options menu.
		final android.view.MenuItem clear = shadowOf(second).getOptionsMenu().getItem(0);
		assertEquals(second.getString(R.string.clear_history), String.valueOf(clear.getTitle()));
		second.onOptionsItemSelected(clear);
		assertEquals(0, history(second).getAdapter().getCount());

		restartApp();
		// Still empty after another restart, so clearing also removed the saved copy.
		assertEquals(0, history(start()).getAdapter().getCount());
	}

	@Test
	public void withoutNetworkASearchShowsTheToastAndStartsNothing() {
		// Seeded before the activity starts, so owl sits at position 0 of its history list.
		SearchHistory.getInstance().add("owl");
		final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as disconnected Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		final SearchActivity activity = start();
		final String toast = activity.getString(R.string.toast_wallpapers_network_not_available);

		field(activity).setText("lion");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());

		// A history tap while offline shows the toast a second time and starts nothing.
		shadowOf(history(activity)).performItemClick(0);
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The failed lion search was not added to the history.
		assertEquals(Arrays.asList("owl"), SearchHistory.getInstance().getHistory());
	}

	@Test
	public void sortInSearchResultsReloadsThemInTheChosenOrder() {
		// Builds the search intent for the keyword and sort order without going through the search
		// screen.
		final Intent intent = SearchBar.setupSearchIntent(new Intent(RuntimeEnvironment.getApplication(), Gallery.class),
				"sunset", "popular");
		final Gallery gallery = openGallery(intent);
		assertEquals(SUNSET_POPULAR, shownIds(gallery));

		// Item 0 of the bottom selection menu opens the sort dialog.
		gallery.getGridLayer().getHud().getSelectionMenuBottom().selectMenu(0);
		final Dialog sort = ShadowDialog.getLatestDialog();
		assertTrue(sort.isShowing());
		// Position 1 of the dialog's list is the recent order.
		shadowOf((ListView) sort.findViewById(android.R.id.list)).performItemClick(1);

		// The data source keeps the search and its key and only changes the order.
		final PattayaDataSource source = (PattayaDataSource) gallery.getDataSource();
		assertTrue(source.isSearch());
		assertEquals("sunset", source.getSearchKey());
		assertEquals("recent", source.getSortOrder());
		// The reload is done once the feed is idle again.
		waitFor(() -> gallery.getFeed().isIdle());
		assertEquals(SUNSET_RECENT, shownIds(gallery));
	}
}
