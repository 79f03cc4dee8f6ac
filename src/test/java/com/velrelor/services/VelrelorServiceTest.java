/*
 * Checks the web-service client's paging and failure rules by calling its singleton
 * retrieveWallpapers for category 4 and comparing the ids returned. The last two arguments act as
 * an inclusive 1-based range. Both a server rejection and an unreachable server must give null
 * rather than an exception.
 */
package com.velrelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrelor.data.WallpaperItem;
import com.velrelor.wallpapers.hd.AppTestCase;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The web-service client's paging and failure rules, against the wallpaper server stand-in. */
public class VelrelorServiceTest extends AppTestCase {

	/** Cars (category 4) holds 1014, 1015 and 1016, newest first. */
	@Test
	public void pagesAreOneBasedAndInclusive() {
		VelrelorService service = VelrelorService.getInstance();
		// Range 1..60 covers all three items; 2..3 gives the second and third, 2..2 only the
		// second, and 4..6 starts past the end and gives an empty list, not null.
		assertEquals(Arrays.asList(1014L, 1015L, 1016L), ids(service.retrieveWallpapers("recent", 4, 1, 60)));
		assertEquals(Arrays.asList(1015L, 1016L), ids(service.retrieveWallpapers("recent", 4, 2, 3)));
		assertEquals(Arrays.asList(1015L), ids(service.retrieveWallpapers("recent", 4, 2, 2)));
		assertEquals(Arrays.asList(), ids(service.retrieveWallpapers("recent", 4, 4, 6)));
	}

	@Test
	public void failuresGiveNull() throws Exception {
		VelrelorService service = VelrelorService.getInstance();
		// the server refuses a 0-based range
		assertNull(service.retrieveWallpapers("recent", 4, 0, 2));

		// Port 0 lets the system choose a free port; closing the socket leaves that port with no
		// listener, so a connection to it is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		// The property is set on the service already obtained above, and it is not cleared here.
		System.setProperty(VelrelorService.SERVICE_URL_PROPERTY,
				"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
		assertNull(service.retrieveWallpapers("recent", 4, 1, 60));
	}

	private static List<Long> ids(List<WallpaperItem> items) {
		List<Long> ids = new ArrayList<Long>();
		for (WallpaperItem item : items) {
			ids.add(item.getId());
		}
		return ids;
	}
}
