package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start command: the home screen as the launcher starts it, printed page by page. */
public class StartHomeScreen extends AppTestCase {
	@Test
	public void showsTheHomeScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		for (int page = 0; page < home.getPageCount(); page++) {
			System.out.println("Page " + (page + 1) + ": " + home.getShortcutNames(page));
		}
		System.out.println("Drawer: " + home.getDrawerPlugIns());
		assertTrue(home.getShortcutNames(0).contains("Settings"));
	}
}
