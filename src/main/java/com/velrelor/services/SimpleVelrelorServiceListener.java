/*
 * Lets a caller register with VelrelorService.addAsyncListener and override only the callbacks it
 * needs. Every method here is empty, so all other deliveries, including null lists from failed
 * calls, are ignored.
 */
package com.velrelor.services;

import com.velrelor.data.AbstractCategory;
import com.velrelor.data.AddOnItem;
import com.velrelor.data.AlbumCategory;
import com.velrelor.data.WallpaperCategory;

import java.util.ArrayList;

/**
 * A VelrelorServiceListener that ignores everything; subclasses override what they need.
 */
public class SimpleVelrelorServiceListener implements VelrelorServiceListener {

	public SimpleVelrelorServiceListener() {
	}

	@Override
	public void onAddOnsReceived(VelrelorService service, ArrayList<AddOnItem> addOns) {
	}

	@Override
	public void onWallpaperCategoriesReceived(VelrelorService service, ArrayList<WallpaperCategory> categories) {
	}

	@Override
	public void onAlbumCategoriesReceived(VelrelorService service, ArrayList<AlbumCategory> categories) {
	}

	/**
	 * Comes once per category even when its icon could not be had, so an override must check
	 * success.
	 */
	@Override
	public void onCategoryIconDownloadCompleted(VelrelorService service, AbstractCategory category, boolean success) {
	}
}
