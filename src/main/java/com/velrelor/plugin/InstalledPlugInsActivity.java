package com.velrelor.plugin;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrelor.util.ObservableArrayList;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;

/**
 * Activity for managing the installed plug-ins.
 * @see PlugIn
 */
public class InstalledPlugInsActivity extends ListActivity {
    /**
     * Context menu item ids. onContextItemSelected switches on them, so each one must be distinct.
     */
    private static final int CONTEXT_MENU_SETTINGS  = 1;
    private static final int CONTEXT_MENU_ENABLED   = 2;
    private static final int CONTEXT_MENU_DISABLE   = 3;
    private static final int CONTEXT_MENU_UNINSTALL = 4;
    private static final int CONTEXT_MENU_START     = 5;
    private static final int CONTEXT_MENU_ABOUT     = 6;

    /**
     * {@inheritDoc}
     * @param savedInstanceState (optional) If the activity is being
     * re-initialized after previously being shut down then this Bundle
     * contains the data it most recently supplied in
     * onSaveInstanceState(Bundle).  Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_plug_ins);
        setupViews();
        fillViews();
    }

    /**
     * Configure the list view and register it for context menus.
     */
    private void setupViews() {
        ListView lstPlugIns = getListView();
        // A cache color hint of 0 is transparent, so the window background shows through the list
        // while it scrolls instead of a solid fill.
        lstPlugIns.setCacheColorHint(Color.TRANSPARENT);
        // Registering the activity makes a long press on a row call onCreateContextMenu for that
        // row.
        lstPlugIns.setOnCreateContextMenuListener(this);
    }

    /**
     * Update the value and update to list view.
     */
    private void fillViews() {
        // The manager may return null; in that case the list below stays empty and the screen
        // shows no plug-ins.
        ObservableArrayList<PlugInProxy> plugInProxies = PlugInManager.getInstance().getUninstallablePlugIns();
        // The adapter observes this filtered list, not the manager's list, so later changes must
        // be made here to refresh the view.
        ObservableArrayList<PlugInProxy> pWithoutWallpaperSet = new ObservableArrayList<PlugInProxy>();
        if(plugInProxies != null)
        {
	        for(PlugInProxy plugInProxy : plugInProxies)
	        {
	        	// The SD card wallpaper set is hidden by name. An unloaded proxy reports its
	        	// package name, so it is compared by that instead.
	        	if(!plugInProxy.getPlugInName().equals(WallpaperSetPlugIn.PLUGIN_NAME))
	        	{
	        		pWithoutWallpaperSet.add(plugInProxy);
	        	}
	        }
        }
        // Custom layout binding: the name goes in text1, the version in text2 and the icon in the
        // icon view.
        ArrayAdapter<PlugInProxy> adapter = new PlugInAdapter(this, pWithoutWallpaperSet,
            R.layout.plug_in_list_item, android.R.id.text1,
            android.R.id.text2, android.R.id.icon);
        setListAdapter(adapter);
    }

    /**
     * Opens the market page of the clicked plug-in.
     * <p/>
     * {@inheritDoc}
     * @param l The ListView where the click happened.
     * @param v The view that was clicked within the ListView.
     * @param position The position of the view in the list.
     * @param id The row id of the item that was clicked.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        PlugInProxy plugInProxy = (PlugInProxy) getListView().getItemAtPosition(position);
        if(plugInProxy != null) {
            PattayaApplication.openMarket(this, plugInProxy.getPackageName());
        }
    }

    /**
     * Adds the items for the selected plug-in, then calls the base
     * implementation.
     * @param menu The context menu that is being built
     * @param v The view for which the context menu is being built
     * @param menuInfo Extra information about the item for which the
     * context menu should be shown.  This information will vary
     * depending on the class of v.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenuInfo menuInfo) {
        // This cast holds because the menu is registered on the ListView, which supplies
        // AdapterContextMenuInfo.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        PlugInProxy plugInProxy =
                (PlugInProxy) getListView().getItemAtPosition(info.position);
        if(plugInProxy != null) {
            menu.setHeaderTitle(plugInProxy.getPlugInName());
            int type = plugInProxy.getPlugInType();
            // 4: application plug-in, 5: license plug-in
            if(PlugInManager.PLUG_IN_APPLICATION == type) {
                menu.add(Menu.NONE, CONTEXT_MENU_START, Menu.NONE,
                     R.string.start);
            } else if(PlugInManager.PLUG_IN_LICENSE == type) {
                menu.add(Menu.NONE, CONTEXT_MENU_ABOUT, Menu.NONE,
                     R.string.about);
            }
            // Settings is offered only when the plug-in has a preferences intent. Unloaded proxies
            // always return null here, so they never get it.
            if(plugInProxy.getPreferencesIntent() != null) {
                menu.add(Menu.NONE, CONTEXT_MENU_SETTINGS, Menu.NONE,
                     R.string.settings);
            }
            plugInProxy.isEnabled();
            // Uninstall is offered for every row, whatever its type.
            menu.add(Menu.NONE, CONTEXT_MENU_UNINSTALL, Menu.NONE,
                 R.string.uninstall);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * {@inheritDoc}
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo menuInfo =
                (AdapterContextMenuInfo) item.getMenuInfo();
        PlugInManager plugInManager = PlugInManager.getInstance();
        PlugInProxy plugInProxy =
                (PlugInProxy) getListView().getItemAtPosition(menuInfo.position);
        if(plugInProxy != null) {
            switch(item.getItemId()) {
                case CONTEXT_MENU_SETTINGS:
                    Intent intent = plugInProxy.getPreferencesIntent();
                    if(intent != null) {
                        // The intent comes from the plug-in, so it is started in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case CONTEXT_MENU_ENABLED:
                    plugInManager.enablePlugIn(plugInProxy);
                    break;
                case CONTEXT_MENU_DISABLE:
                    plugInManager.disablePlugIn(plugInProxy);
                    break;
                case CONTEXT_MENU_UNINSTALL:
                    plugInManager.uninstallPlugIn(plugInProxy);
                    break;
                case CONTEXT_MENU_START:
                    // START is only added for type 4 and ABOUT only for type 5, which keeps these
                    // casts in line with the menu. Any failure, including a bad cast, is swallowed
                    // and the click does nothing.
                    try {
                        ((AbstractApplicationPlugIn) plugInProxy.getPlugIn()).startApplication();
                    } catch(Exception e) {
                    }
                    break;
                case CONTEXT_MENU_ABOUT:
                    try {
                        ((AbstractLicensePlugIn) plugInProxy.getPlugIn()).openLicenseActivity();
                    } catch(Exception e) {
                    }
                    break;
            }
        }
        // The base result is always returned, so the selection is never reported as consumed here.
        return super.onContextItemSelected(item);
    }
}
