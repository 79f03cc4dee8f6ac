/*
 * Sets up a list screen from the featured_plug_ins layout with a transparent cache color hint, and
 * registers the activity for context menus. fillViews, row clicks and context-menu creation do
 * nothing here, so the list gets no adapter.
 */
package com.velrelor.plugin;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.velrelor.wallpapers.hd.R;

/**
 * Show featured plug-ins activity. 
 */
public class FeaturedPlugInsActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.featured_plug_ins);
        
        setupViews();
        fillViews();
    }
    
    private void setupViews() {
    	final ListView listView = getListView();
    	listView.setCacheColorHint(Color.TRANSPARENT);
    	// Long presses call onCreateContextMenu below, which adds no items.
    	listView.setOnCreateContextMenuListener(this);
    }
    
    private void fillViews() {
    }
    
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
									View v,
									ContextMenu.ContextMenuInfo menuInfo) {
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getItemId();
		// Item selection falls through to the default handling.
		return super.onContextItemSelected(item);
	}
}
