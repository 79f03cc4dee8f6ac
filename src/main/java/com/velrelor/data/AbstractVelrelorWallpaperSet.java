/*
 * Supplies wallpaper bitmaps for subclasses, which only choose the next WallpaperItem.
 * getNextWallpaper first tries to get the device onto a network, then asks the subclass for an
 * item. It downloads the item's file only when it is not already on disk, decodes it, and raises
 * the item's download and set counters. getNextWallpaperWidgetItem returns the subclass's item
 * directly, with no network or file work.
 */
package com.velrelor.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velrelor.util.HttpClient;
import com.velrelor.util.Log;

import java.io.File;

public abstract class AbstractVelrelorWallpaperSet extends AbstractWallpaperSet {
	private final static String TAG = AbstractVelrelorWallpaperSet.class.getSimpleName();
	
	private static final long serialVersionUID = 6196023850968961602L;
	
	/**
	 * Milliseconds the calling thread sleeps after asking Wi-Fi to reconnect, so the link has time
	 * to come up before a download starts.
	 */
	private final static int WAIT_CONNECT_DURATION = 5000;
	
	private final Context mContext;
	
	protected AbstractVelrelorWallpaperSet(Context context) {
		if (context == null) throw new IllegalArgumentException("context may not be null.");
		mContext = context;
	}
	
	@Override
	public Bitmap getNextWallpaper() {
		// Its result is not checked, so a file already cached on disk still decodes when no
		// network comes up.
		ensureNetwork();
		
		Bitmap bitmap = null;
		final WallpaperItem item = getNextWallpaperItem();
		
		if (item != null) {
			try {
				System.gc();
				final File file = item.getWallpaperFile();
				if (!file.exists()) HttpClient.downloadFile(item.getWallpaperUrl(), file);
				bitmap = BitmapFactory.decodeFile(file.toString());
				item.increaseDownloads();
				item.increaseSets();
			}
			catch (Exception e) {
			}
		}
		
		return bitmap;
	}
	
	protected final boolean ensureNetwork() {
		final ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;
		
		final NetworkInfo[] infos = connManager.getAllNetworkInfo();
		// Stops at the first connected network; with none connected, connected ends false.
		for (NetworkInfo info : infos) {
			connected = info.isConnected();
			if (connected) break;
		}
		
		// Reconnect is tried only when nothing is connected and Wi-Fi is switched on. connected
		// then reports whether the reconnect request succeeded, not whether a link is up.
		if (!connected) {
			final WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {
				try { 
					connected = wifiManager.reconnect(); 
					Thread.sleep(WAIT_CONNECT_DURATION);
				}
				catch (Exception e) {
					Log.e(TAG, "Failed to resume Wi-Fi?");
					e.printStackTrace();
				}
			}
		}
		
		return connected;	
	}
	
	@Override
	public WallpaperItem getNextWallpaperWidgetItem() {
		return getNextWallpaperItem();
	}
	
	protected abstract WallpaperItem getNextWallpaperItem();
}
