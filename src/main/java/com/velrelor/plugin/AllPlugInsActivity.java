/*
 * Shows the add-ons from VelrelorService in a list. An ObservableArrayList backs the list, and
 * each change to it makes the adapter redraw. Loading is gated by mInitialized, mRequesting and
 * mHasMore, and mStale covers a refresh made while a request is running. Row icons load lazily
 * through LoadIconTask, at most one per package hash at a time, and are cached as files. Tapping a
 * row opens the market page for that package.
 */
package com.velrelor.plugin;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velrelor.data.AddOnItem;
import com.velrelor.services.CacheManager;
import com.velrelor.services.VelrelorService;
import com.velrelor.services.SimpleVelrelorServiceListener;
import com.velrelor.util.HttpClient;
import com.velrelor.util.Log;
import com.velrelor.util.ObservableArrayList;
import com.velrelor.util.Shared;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists add-ons from VelrelorService page by page; scrolling to the last row loads the next page.
 */
public class AllPlugInsActivity extends ListActivity implements AbsListView.OnScrollListener {
	public final static String TAG = AllPlugInsActivity.class.getSimpleName();
	
	private static final int MENU_ITEM_REFRESH = Menu.FIRST;
	
	/**
	 * Page size. A reply with fewer items than this marks the end of the list.
	 */
	private static final int DEFAULT_MORE_COUNT = 10;

	/**
	 * Shared by the adapter, which listens to it, and by the loaders that append to it.
	 */
	private final ObservableArrayList<AddOnSpec> mAddOns = new ObservableArrayList<AddOnSpec>();
	private final SimpleVelrelorServiceListener mListener = new SimpleVelrelorServiceListener() {
		@Override
		public void onAddOnsReceived(VelrelorService service, ArrayList items) {
			if (items != null && !mStale) addAddOns(items);
			// endLoading clears mRequesting first, so the requestMore below is not blocked.
			endLoading();
			// A page asked for before a refresh is dropped; the refresh asks for the first page now.
			if (mStale) { mStale = false; requestMore(); }
		}
	};
	/**
	 * Running icon tasks, keyed by the package name's hash. Two packages with the same hash share
	 * a slot, so the second waits until the first task ends.
	 */
	private final SparseArray<LoadIconTask> mTask = new SparseArray<LoadIconTask>();
	
	
	/**
	 * Set only once the listener is registered, so scroll callbacks before that request nothing.
	 */
	private boolean mInitialized;
	private boolean mHasMore = true;
	private boolean mRequesting;
	private boolean mStale;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Only a standalone activity requests the progress feature; inside a group the parent shows it.
        if (getParent() == null) requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.all_plug_ins);
        
        setupViews();
        fillViews();
    }
    
    protected void requestIcon(AddOnSpec addon) {
    	// A task is started only if none is running for this hash. If no icon results, later row
    	// binds start a new one.
    	synchronized(mTask) {
	    	final int hash = addon.hashCode();
	    	LoadIconTask task = mTask.get(hash);
	    	if (task == null) {
	    		task = new LoadIconTask(addon);
	    		mTask.put(hash, task);
	    		task.execute();
	    	}
    	}
    }
    
    protected void finishRequestIcon(AddOnSpec addon) {
    	synchronized(mTask) {
	    	final int hash = addon.hashCode();
	    	// Frees the slot, so a failed icon can be requested again on the next bind.
	    	mTask.remove(hash);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	final VelrelorService service = VelrelorService.getInstance();
    	// Unregisters so the service stops calling back into this destroyed activity.
    	service.removeAsyncListener(mListener);
    	
    	super.onDestroy();
    }
    
    private void setupViews() {
    	final ListView listView = getListView();
    	listView.setCacheColorHint(Color.TRANSPARENT);
    	listView.setOnScrollListener(this);
    }
    
    private void fillViews() {
    	final ListAdapter adapter = new PlugInListAdapter(getApplicationContext(), mAddOns);
    	setListAdapter(adapter);
    	
    	//Listen to the data service provider.
    	final VelrelorService service = VelrelorService.getInstance();
    	// The listener is added before the first request so that its reply is not missed.
    	service.addAsyncListener(mListener);
    	mInitialized = true;
    	
    	requestMore(); //Start requesting data.
    }
    
    private void requestMore() {
    	// requestMore is called from every scroll to the end, so these gates keep it to one
    	// request in flight, only after setup, and stop once a short page arrived.
    	if (!mRequesting && mInitialized && mHasMore) {
    		beginLoading();
	    	final VelrelorService service = VelrelorService.getInstance();
	    	// The start index is 1-based: with 20 add-ons loaded, this asks for 21 to 30.
	    	final int start = mAddOns.size() + 1;
	    	service.retrieveAddOnsAsync("score", start, start + DEFAULT_MORE_COUNT - 1);
    	}
    }
    
    protected void addAddOns(ArrayList<AddOnItem> items) {
		// Counted on the raw reply, before conversion. 10 items with one bad item still leaves
		// mHasMore true, while 9 items sets it false.
		mHasMore = items.size() >= DEFAULT_MORE_COUNT;
		
		final ArrayList<AddOnSpec> addons = new ArrayList<AddOnSpec>();
		for (AddOnItem item : items) {
			// Items whose conversion throws are skipped without notice.
			try { addons.add(new AddOnSpec(item)); }
			catch (Exception e) { continue; }
		}
		mAddOns.addAll(addons);
    }
    
    protected void requestTestData(final int count) {
    	if (!mRequesting) {
    		beginLoading();
    		
    		// Posted to the list view, so it runs on the UI thread after a random delay of 0 to
    		// 1999 ms. Unlike requestMore, it ignores mInitialized and mHasMore.
    		final Runnable runnable = new Runnable() { 
	    		@Override
	    		public void run() {
	    			synchronized(mAddOns) {
			    		final int offset = mAddOns.size();
			    		final List<AddOnSpec> addons = new ArrayList<AddOnSpec>();
			    		// Indices continue from the current size: with 5 rows and count 3, the
			    		// items are numbered 5, 6 and 7.
			    		for (int i=offset; i<count+offset; i++) {
			    			final AddOnSpec addon = new AddOnSpec();
			    			addon.generateTestItem(i);
			    			addons.add(addon);
			    		}
		
			    		mAddOns.addAll(addons); 
	    			}
		    		
		    		endLoading();
	    		}
	    	};
	    	
	    	final int delay = Shared.RAND.nextInt(2000);
	    	getListView().postDelayed(runnable, delay);
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	final AddOnSpec addon = (AddOnSpec)l.getItemAtPosition(position);
    	addon.searchOnMarket(this);
    }

	@Override
	public void onScroll(AbsListView view, 
						 int first, 
						 int visibleCount, 
						 int totalCount) {
		// True when the last row is visible, and also for an empty list (0 == 0 + 0), so an empty
		// list keeps asking, within requestMore's gates.
		if (totalCount == first + visibleCount) {
			//All items are filled, and now scroll to the end, demanding more.
			requestMore();
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The platform refresh icon is looked up by name at runtime.
		menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, R.string.refresh)
			.setIcon(Resources.getSystem().getIdentifier(
				"ic_menu_refresh", "drawable", "android"));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_REFRESH: 
			// Clearing fires onClear, so the list empties at once. mHasMore is reset because the
			// previous page may have ended paging.
			mAddOns.clear();
			mHasMore = true;
			// A request still running is for the old list: its reply is dropped and the first
			// page asked for then, as requestMore does nothing until that reply.
			mStale = mRequesting;
			requestMore();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void beginLoading() {
		mRequesting = true;
		
		final Activity parent = getParent();
		// Inside an activity group, the progress indicator belongs to the parent window.
		if (parent != null) parent.setProgressBarIndeterminateVisibility(true);
		else setProgressBarIndeterminateVisibility(true);
		
		final ListView listView = getListView();
		final TextView text = (TextView)listView.getEmptyView();
		// The empty view reads as loading while a request is out and as no plug-ins afterwards.
		if (text != null) text.setText(R.string.loading);
	}
	
	protected void endLoading() {
		final Activity parent = getParent();
		if (parent != null) parent.setProgressBarIndeterminateVisibility(false);
		else setProgressBarIndeterminateVisibility(false);
		mRequesting = false;
		
		final ListView listView = getListView();
		final TextView text = (TextView)listView.getEmptyView();
		if (text != null) text.setText(R.string.no_featured_plug_ins);
	}
	
	private class PlugInListAdapter extends ArrayAdapter<AddOnSpec> 
									implements ObservableArrayList.ListListener<AddOnSpec> {
		
    	public PlugInListAdapter(Context context, ObservableArrayList<AddOnSpec> addons) { 
			super(context, R.layout.plugin_list_item, R.id.title, addons);
			addons.addListener(this);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ArrayAdapter inflates plugin_list_item and fills R.id.title from toString. The title
			// is set again below.
			final View view = super.getView(position, convertView, parent);
			ViewHolder holder = (ViewHolder)view.getTag();
			// The holder is stored in the view's tag, so findViewById runs once per inflated row
			// and not again when it is recycled.
			if (holder == null) {
				holder = new ViewHolder();
				holder.icon = (ImageView)view.findViewById(R.id.icon);
				holder.title = (TextView)view.findViewById(R.id.title);
				holder.description = (TextView)view.findViewById(R.id.description);
				holder.status = (TextView)view.findViewById(R.id.status);
				holder.score = (RatingBar)view.findViewById(R.id.score);
				view.setTag(holder);
			}
			
			final AddOnSpec addon = getItem(position);
			// Status is recomputed on every bind, so installs made since loading show up.
			addon.updateStatus(PlugInManager.getInstance());
			
			final Drawable icon = addon.getIconImage();
			if (icon != null) holder.icon.setImageDrawable(icon);
			else {
				// A placeholder shows until LoadIconTask finishes and redraws the list.
				requestIcon(addon);
				holder.icon.setImageResource(
						android.R.drawable.sym_def_app_icon);
			}
			
			holder.title.setText(addon.title);
			holder.description.setText(addon.description);
			holder.status.setText(addon.status);
			holder.score.setRating(addon.score);
			
			return view;
		}
		
		@Override
		public void onChange(Collection<AddOnSpec> collection, 
							 int index, 
							 AddOnSpec newItem, 
							 AddOnSpec oldItem) {
			notifyDataSetChanged();
		}
		
		@Override
		public void onInsert(Collection<AddOnSpec> collection, 
							 int index, 
							 AddOnSpec newItem) {
			notifyDataSetChanged();
		}
		
		@Override
		public void onInsertAll(Collection<AddOnSpec> collection, 
								int index, 
								Collection<? extends AddOnSpec> newItems) {
			notifyDataSetChanged();
		}

		@Override
		public void onAdd(Collection<AddOnSpec> collection, 
						  AddOnSpec newItem) {
			notifyDataSetChanged();
		}
		
		@Override
		public void onAddAll(Collection<AddOnSpec> collection, 
							 Collection<? extends AddOnSpec> newItems) {
			notifyDataSetChanged();
		}
		
		@Override
		public void onClear() {
			notifyDataSetChanged();
		}
		
		@Override
		public void onRemove(Collection<AddOnSpec> collection, 
							 AddOnSpec removedItem) {
			notifyDataSetChanged();
		}
		
		@Override
		public void onRemoveAll(Collection<AddOnSpec> collection, 
								Collection<?> removedItems) {
			notifyDataSetChanged();
		}
	}
	
	private static final class ViewHolder {
		ImageView icon;
		TextView title;
		TextView description;
		TextView status;
		RatingBar score;
	}
	
	/**
	 * One listed add-on. Its hashCode comes from packageName, so a null package name throws
	 * wherever it is hashed, as in requestIcon.
	 */
	private final static class AddOnSpec {
		String title;
		String description;
		String iconUrl;
		String status;
		String packageName;
		int version;
		float score;
		private Drawable icon;
		
		AddOnSpec() {}
		
		AddOnSpec(AddOnItem item) {
			title = item.getTitle();
			description = item.getDescription();
			packageName = item.getPackageName();
			score = item.getScore();
			iconUrl = item.getIconUrl();
			version = item.getVersionCode();
			
			updateStatus(PlugInManager.getInstance());
		}
		
		/**
		 * Update add-on status. This methods should be called
		 * right before accessing {@link #status} field.
		 * @param pm {@link PlugInManager} instance.
		 */
		public void updateStatus(PlugInManager pm) {
			// With no local plug-in, the status is available. An installed version at or above the
			// listed one counts as installed. For example, installed 3 against listed 5 gives
			// update available.
			PlugInProxy plugIn = pm.getPlugIn(packageName);
			if (plugIn == null) status = pm.getString(R.string.plug_in_status_available);
			else {
				int plugInVersion = plugIn.getPlugInVersionCode();
				if (plugInVersion >= version) {
					status = pm.getString(R.string.plug_in_status_installed);
				}
				else {
					status = pm.getString(R.string.plug_in_status_update_available);
				}
			}
		}
		
		public Drawable getIconImage() {
			return icon;
		}
		
		void generateTestItem(int index) {
			title = String.valueOf(index) + ". " + Shared.nextStringWithMaxLength(6);
			description = Shared.nextStringWithMaxLength(100);
			packageName = Shared.nextPackageName();
			
			final VelrelorService service = VelrelorService.getInstance();
			icon = Shared.nextIcon(service);
			
			// Score falls in [0, 5) and version in 0 to 29.
			score = Shared.RAND.nextFloat() * 5;
			version = Shared.RAND.nextInt(30);
			
			//Initialize local plug-in status.
			final PlugInManager pm = PlugInManager.getInstance();
			if (pm.getPlugIn(packageName) != null) {
				status = pm.getString(R.string.plug_in_status_installed);
			}
			else status = pm.getString(R.string.plug_in_status_available);
		}

		void searchOnMarket(Context context) {
			PattayaApplication.openMarket(context, packageName);
		}
		
		boolean loadIcon(File file) {
			// Any Throwable, including running out of memory, leaves the icon unset or null. The
			// return value says whether an icon now exists.
			try { icon = Drawable.createFromPath(file.toString()); } 
			catch (Throwable t) { /* Intentionally ignored. */ }
			
			return icon != null;
		}
		
		boolean downloadIcon(File file) {
			// Fails if either the download or the decode fails.
			boolean success = HttpClient.downloadFile(iconUrl, file);
			if (success) {
				success = loadIcon(file);
			}
			return success;
		}
		
		@Override
		public int hashCode() {
			return packageName.hashCode();
		}
	}
	
	
	
	/**
	 * Loads one add-on's icon off the UI thread, then redraws the list on it.
	 */
	private final class LoadIconTask extends AsyncTask<Void, Void, Boolean> {
		private final AddOnSpec mAddOn;
		
		LoadIconTask(AddOnSpec addon) {
			mAddOn = addon;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			
			final AddOnSpec addon = mAddOn;
			final CacheManager cache = CacheManager.getInstance();
			// Icons are cached per package under the Velrelor temp directory and reused across
			// runs.
			final File dir = new File(cache.getVelrelorTempDir(), "images/addon_icons");
			if (!dir.exists()) dir.mkdirs();
			
			final File file = new File(dir, addon.packageName + ".png");
			// A cached file is decoded without downloading again.
			if (file.exists()) success = addon.loadIcon(file);
			else {
				Log.d(TAG, "Downloading add-on icon for %s from %s.", addon.title, addon.iconUrl);
				success = addon.downloadIcon(file);
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The slot is freed before the result check, so failures can be retried.
			finishRequestIcon(mAddOn);
			
			if (result) {
				final ListAdapter adapter = getListAdapter();
				if (adapter != null) {
					// The adapter set in fillViews is an ArrayAdapter, which is a BaseAdapter.
					final BaseAdapter baseAdapter = (BaseAdapter)adapter;
					baseAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
