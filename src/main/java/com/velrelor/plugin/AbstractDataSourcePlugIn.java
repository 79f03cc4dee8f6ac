/*
 * Base for plug-ins that also act as a DataSource. It keeps the Gallery given to initialize and an
 * initialized flag. Its desireMore ignores requests, and it supplies the default input
 * interceptor. Subclasses must build the menu.
 */
package com.velrelor.plugin;

import android.content.Context;

import com.velrelor.wallpapers.datasource.DataSource;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.InputIntercepter;
import com.velrelor.wallpapers.layer.MenuBuilder;

public abstract class AbstractDataSourcePlugIn extends AbstractPlugIn implements DataSource {
	private Gallery mGallery;
	private boolean mInitialized;
	
	protected AbstractDataSourcePlugIn(Context context) {
		super(context);
	}
	
	@Override
	public void desireMore(int count) {
	}
	
	public Gallery getGallery() {
		return mGallery;
	}

	public void initialize(Gallery gallery) {
		mInitialized = true;
		mGallery = gallery;
	}
	
	public boolean isInitialized() {
		return mInitialized;
	}
	
	/**
	 * Lets a subclass clear the flag again; the stored gallery is kept.
	 */
	protected void setInitialized(boolean value) {
		mInitialized = value;
	}
	
	@Override
	public InputIntercepter getInputInterceptor() {
		return InputIntercepter.getDefault();
	}
	
	@Override
	public abstract MenuBuilder getMenuBuilder(HudLayer hudLayer);
}
