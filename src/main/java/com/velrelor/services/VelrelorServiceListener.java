/*
 * Callbacks of VelrelorService's asynchronous calls. A listener registered twice is still called
 * once per answer. A category list always arrives before the icon callbacks of its categories,
 * which come one per category even when an icon is missing.
 */
package com.velrelor.services;

import com.velrelor.data.AbstractCategory;
import com.velrelor.data.AddOnItem;
import com.velrelor.data.AlbumCategory;
import com.velrelor.data.WallpaperCategory;

import java.util.ArrayList;

/**
 * Answers of VelrelorService's asynchronous calls, delivered on the main thread. A null list means
 * the call failed.
 */
public interface VelrelorServiceListener {
	void onAddOnsReceived(VelrelorService service, ArrayList<AddOnItem> addOns);

	void onWallpaperCategoriesReceived(VelrelorService service, ArrayList<WallpaperCategory> categories);

	void onAlbumCategoriesReceived(VelrelorService service, ArrayList<AlbumCategory> categories);

	/**
	 * The icon of the category is in its file now (success), or could not be downloaded.
	 */
	void onCategoryIconDownloadCompleted(VelrelorService service, AbstractCategory category, boolean success);
}
