/*
 * Shows a search bar above a list of earlier search keywords taken from the shared SearchHistory
 * instance, so a search can start from typed text or from a tapped history entry. onCreate finds
 * the views first and then binds the history list to an adapter, which is the order fillViews
 * needs. The adapter is built on the list that getHistory returns, so onResume and the
 * clear-history menu only call notifyDataSetChanged to show changes. History is saved whenever the
 * activity pauses and straight after it is cleared.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrelor.util.SearchHistory;
import com.velrelor.util.Shared;
import com.velrelor.views.SearchBar;

import java.util.List;

public class SearchActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Item id that onOptionsItemSelected matches to clear the history.
     */
    private static final int MENU_CLEAR_HISTORY = Menu.FIRST;

    private SearchBar mSearchBar;
    private ListView mListView;
    private ArrayAdapter<String> mHistoryAdapter;

    /**
     * Static entry point; a null context is rejected here before any Intent is built.
     */
    public static void show(Context context)
    {
        if (context == null) throw new IllegalArgumentException("context may not be null.");
        final Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        // setupViews must run before fillViews, because fillViews calls methods on mListView.
        setupViews();
        fillViews();
    }

    private void fillViews() {
        // Later refreshes only call notifyDataSetChanged, so they rely on this list being the one
        // SearchHistory changes.
        ArrayAdapter<String> adapter = new SearchHistoryAdapter(this, SearchHistory.getInstance().getHistory());
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(adapter);
        // Kept in a field so onResume, the menu handler and onItemClick can reach the same
        // adapter.
        mHistoryAdapter = adapter;
    }

    private void setupViews() {
        mSearchBar = (SearchBar) findViewById(R.id.searchBar);
        mListView = (ListView) findViewById(R.id.lv_search);
    }

    @Override
    protected void onPause() {
        // Writes the history out each time the activity leaves the foreground.
        SearchHistory.getInstance().save();
        mSearchBar.clearError();
        super.onPause();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        PattayaApplication.getTracker().trackEvent("Search", "Menu", "", 0);
        menu.add(0, MENU_CLEAR_HISTORY, 0, R.string.clear_history)
            .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
            ;
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list so any history entries that changed while the activity was paused are
        // shown.
        mHistoryAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_CLEAR_HISTORY:
            // Clear first, then redraw the list, then save at once rather than waiting for
            // onPause.
            SearchHistory.getInstance().clear();
            mHistoryAdapter.notifyDataSetChanged();
            SearchHistory.getInstance().save();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onSearchRequested() {
        final String keyword = mSearchBar.getKeyword();
        if (TextUtils.isEmpty(keyword)) {
            mSearchBar.beginEdit();
        } else {
            PattayaApplication.getTracker().trackEvent("Search", "Do Search", "Key", 0);
            mSearchBar.performSearch();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // If the item lookup throws, for example on a position past the end of the list, the
            // catch below drops the click.
            final String keyword = mHistoryAdapter.getItem(position);
            // With no network it shows a toast and runs no search.
            if (!Shared.checkNetworkState()) {
                Shared.showToast(R.string.toast_wallpapers_network_not_available);
                return;
            }
            PattayaApplication.getTracker().trackEvent("Search", "Do search", "History", 0);
            mSearchBar.performSearch(keyword);
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Each history keyword is shown in the text1 view of the search_history_item layout.
     */
    public class SearchHistoryAdapter extends ArrayAdapter<String> {

        public SearchHistoryAdapter(Context context, List<String> objects) {
            super(context, R.layout.search_history_item, android.R.id.text1, objects);
        }
    }
}
