package com.velrelor.plugin;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import com.velrelor.wallpapers.hd.R;

/**
 * Container activity to provide tab interface.
 */
public class PlugInManagementActivity extends TabActivity {
	/**
	 * These tags identify the tabs in the TabHost.
	 */
	static final String TAG_INSTALLED = "installed";
	static final String TAG_FEATURED = "featured";
	static final String TAG_ALL = "Get More Add-ons";

	/**
	 * {@inheritDoc}
	 * @param savedInstanceState (optional) If the activity is being
	 * re-initialized after previously being shut down then this Bundle
	 * contains the data it most recently supplied in
	 * onSaveInstanceState(Bundle).  Note: Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate, or the request throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();
		TabSpec spec;
		Intent intent;
		Resources res = getResources();

		spec = tabHost.newTabSpec(TAG_INSTALLED);
		intent = new Intent(this, InstalledPlugInsActivity.class);
		spec.setContent(intent)
			.setIndicator(res.getString(R.string.installed_add_ons),
				res.getDrawable(R.drawable.ic_tab_installed));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec(TAG_ALL);
		intent = new Intent(this, AllPlugInsActivity.class);
		spec.setContent(intent)
			.setIndicator(res.getString(R.string.all_add_ons),
				res.getDrawable(R.drawable.ic_tab_featured));
		tabHost.addTab(spec);

		// Index 0 is the installed tab because it is added first.
		setDefaultTab(0);
		setupViews();
	}

	/**
	 * Setup the tab widget.
	 */
	private void setupViews() {
		TabWidget tabWidget = getTabWidget();
		int count = tabWidget != null ? tabWidget.getTabCount() : 0;
		// Runs after all tabs are added, so every indicator gets the custom background.
		for(int x = 0; x < count; x++) {
			View tabView = tabWidget.getChildTabViewAt(x);
			tabView.setBackgroundResource(R.drawable.tab_indicator);
		}
	}
}
