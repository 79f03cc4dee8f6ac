/*
 * Drives CategoryActivity through Robolectric for the wallpaper and album scopes, against the
 * WallpaperServer that AppTestCase sets up. Each test starts the screen with a scope extra via
 * start. It waits until the adapter, and in some tests every row's icon, is ready, then reads the
 * row labels through names. Offline cases point the service URL at a closed loopback port with
 * serverDown, and use the flag from awaitCategoryAnswer to learn when the failed request was
 * answered. Picking a row must finish the screen with RESULT_OK plus the category id and title
 * extras, which assertPicked checks.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrelor.data.AlbumCategory;
import com.velrelor.data.WallpaperCategory;
import com.velrelor.data.WallpaperItem;
import com.velrelor.services.SimpleVelrelorServiceListener;
import com.velrelor.services.VelrelorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The Categories screen (CategoryActivity) against the wallpaper server stand-in. */
public class CategoryActivityTest extends AppTestCase {

	/**
	 * The first order is popularity as served. A-Z sorts by name, and Popular brings back the
	 * served order.
	 */
	@Test
	public void wallpaperCategoriesSortAndPick() {
		CategoryActivity activity = start("wallpaper").get();
		ListView list = activity.getListView();
		// Waiting for the icons as well as the adapter means the icon loads are done before the
		// list is read.
		waitFor(() -> list.getAdapter() != null && allIconsShown(list));
		assertEquals(Arrays.asList("Swimwear", "Nature", "Cities", "Animals", "Abstract", "Cars"), names(list));

		activity.findViewById(R.id.btn_atoz).performClick();
		assertEquals(Arrays.asList("Abstract", "Animals", "Cars", "Cities", "Nature", "Swimwear"), names(list));
		activity.findViewById(R.id.btn_popular).performClick();
		assertEquals(Arrays.asList("Swimwear", "Nature", "Cities", "Animals", "Abstract", "Cars"), names(list));

		// In popular order position 2 is the third row, Cities, so the result must carry id 5 and
		// that title.
		shadowOf(list).performItemClick(2);
		assertPicked(activity, 5, "Cities");
	}

	@Test
	public void albumCategoriesSortAndPick() {
		// Album scope uses the same sort buttons. Position 1 in popular order is Travel, whose id
		// is 101.
		CategoryActivity activity = start("album").get();
		ListView list = activity.getListView();
		waitFor(() -> list.getAdapter() != null && allIconsShown(list));
		assertEquals(Arrays.asList("Seasons", "Travel", "Art"), names(list));

		activity.findViewById(R.id.btn_atoz).performClick();
		assertEquals(Arrays.asList("Art", "Seasons", "Travel"), names(list));
		activity.findViewById(R.id.btn_popular).performClick();
		assertEquals(Arrays.asList("Seasons", "Travel", "Art"), names(list));

		shadowOf(list).performItemClick(1);
		assertPicked(activity, 101, "Travel");
	}

	@Test
	public void cachedListShowsOffline() throws Exception {
		// The first start, with the server up, fills the cache that the offline start reads later.
		ActivityController<CategoryActivity> first = start("album");
		waitFor(() -> first.get().getListAdapter() != null);
		first.pause().stop().destroy();

		serverDown();
		// With no active network as well as a dead server, the screen shows the cached list with
		// the use-cache toast instead of closing.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Registered before the second start so the failed answer cannot be missed. Once the flag
		// is set, the screen has already reacted to that answer.
		AtomicBoolean failed = awaitCategoryAnswer();
		CategoryActivity second = start("album").get();
		waitFor(failed::get);
		assertEquals(Arrays.asList("Seasons", "Travel", "Art"), names(second.getListView()));
		assertEquals(context().getString(R.string.no_internet_use_cache), ShadowToast.getTextOfLatestToast());
		assertFalse(second.isFinishing());
	}

	@Test
	public void closesWithoutCacheOrScope() throws Exception {
		// No cached wallpaper list exists in this test, so the failed load leaves the screen
		// nothing to show. It finishes with the load-failed toast.
		serverDown();
		AtomicBoolean failed = awaitCategoryAnswer();
		CategoryActivity offline = start("wallpaper").get();
		waitFor(failed::get);
		assertTrue(offline.isFinishing());
		assertEquals(context().getString(R.string.category_load_failed), ShadowToast.getTextOfLatestToast());

		// A scope other than wallpaper or album finishes the screen as soon as it is set up.
		assertTrue(start("video").get().isFinishing());
	}

	@Test
	public void familyFilterLeavesOutFlaggedItems() {
		ActivityController<CategoryActivity> unfiltered = start("wallpaper");
		waitFor(() -> unfiltered.get().getListAdapter() != null);
		assertTrue(names(unfiltered.get().getListView()).contains("Swimwear"));
		unfiltered.pause().stop().destroy();

		// Turns the content filter on. The next start must drop the flagged Swimwear category and
		// still ask the server for level-1 wallpaper categories.
		PattayaApplication.updateContentFilter(true);
		CategoryActivity filtered = start("wallpaper").get();
		waitFor(() -> filtered.getListAdapter() != null);
		assertEquals(Arrays.asList("Nature", "Cities", "Animals", "Abstract", "Cars"), names(filtered.getListView()));
		assertTrue(sServer.getRequests().contains("GET /categories?scope=wallpaper&level=1"));

		// the gallery's own call: wallpaper 1028 of Nature is flagged
		List<Long> ids = new ArrayList<Long>();
		// The filter also applies to the service's wallpaper listing, not only to the categories:
		// an unflagged id stays while the flagged one is left out.
		for (WallpaperItem item : VelrelorService.getInstance().retrieveWallpapers("recent", 1, 1, 60)) {
			ids.add(item.getId());
		}
		assertTrue(ids.contains(1001L));
		assertFalse(ids.contains(1028L));
	}

	private static ActivityController<CategoryActivity> start(String scope) {
		Intent intent = new Intent(context(), CategoryActivity.class).putExtra("scope", scope);
		return Robolectric.buildActivity(CategoryActivity.class, intent).setup();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Points the client at a port of the loopback address that nothing listens on. */
	private static void serverDown() throws Exception {
		// Port 0 lets the system choose a free port. Closing the socket at once leaves nothing
		// listening there, so connections to it fail.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		System.setProperty(VelrelorService.SERVICE_URL_PROPERTY,
				"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
	}

	/** Set once the service has delivered a categories answer (after the screen's own listener). */
	private static AtomicBoolean awaitCategoryAnswer() {
		final AtomicBoolean answered = new AtomicBoolean();
		VelrelorService.getInstance().addAsyncListener(new SimpleVelrelorServiceListener() {
			@Override
			public void onWallpaperCategoriesReceived(VelrelorService service, ArrayList<WallpaperCategory> c) {
				answered.set(true);
			}

			@Override
			public void onAlbumCategoriesReceived(VelrelorService service, ArrayList<AlbumCategory> c) {
				answered.set(true);
			}
		});
		return answered;
	}

	/**
	 * Reads labels from the adapter items' toString, so every item is seen, not only the rows laid
	 * out on screen.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).toString());
		}
		return names;
	}

	/** Every row on screen has its category icon on the left. */
	private static boolean allIconsShown(ListView list) {
		// populateItems lays out the rows so that children exist. A child count below the adapter
		// count means some rows are not laid out yet.
		shadowOf(list).populateItems();
		if (list.getChildCount() != list.getAdapter().getCount()) {
			return false;
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			// Index 0 of getCompoundDrawables is the left drawable; null means that row's icon has
			// not been set yet.
			if (((TextView) list.getChildAt(i)).getCompoundDrawables()[0] == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The category id is read with -1 as the default, so a missing extra can never match a real
	 * id.
	 */
	private static void assertPicked(Activity activity, int id, String title) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertNotNull(result);
		assertEquals(id, result.getIntExtra("category", -1));
		assertEquals(title, result.getStringExtra("category_title"));
	}
}
